/*
 * Holds one line of a stock document. It carries the document key (CO, BRANCH, DocNo, LineNo,
 * TxTp), the item codes and descriptions, captured and stored quantities, price and VAT totals,
 * on-hand and cost snapshots, rebate amounts, and several flag strings.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Stock document (adjust/transfer/count) line.
 */
public class STKDocDet implements Serializable {
    public     int        RecID            = 0;
    public     String     CO               = "";
    public     String     BRANCH           = "";
    /**
     * DocNo is a long here, while the other rows in this package hold document numbers as Strings,
     * so values passing between them need a conversion.
     */
    public     long       DocNo            = 0;
    public     int        LineNo           = 0;
    public     double     Price            = 0;
    public     double     TotalVAT         = 0;
    /**
     * TotalVAT, TotalExcl and TotalIncl are stored, not computed from Price, Quantity and VATRate.
     * Changing an input means the writer must set the totals again.
     */
    public     double     TotalExcl        = 0;
    public     double     TotalIncl        = 0;
    public     String     TxTp             = "";
    public     double     LinkQty          = 0;
    public     double     Cases            = 0;
    public     String     StockCode        = "";
    public     double     Quantity         = 0;
    public     String     LinkCode         = "";
    public     String     AdjustType       = "";
    public     String     CaptureType      = "";
    public     String     Status           = "";
    public     String     VATCode          = "";
    public     double     VATRate          = 0;
    public     String     Description1     = "";
    public     String     Description2     = "";
    public     String     BarCode          = "";
    /**
     * CaptureQty and Quantity are separate fields, and nothing here converts one into the other.
     */
    public     double     CaptureQty       = 0;
    public     int        Units            = 0;
    /**
     * Onhand and Onhand2 are two independent doubles, filled by whatever code builds the line.
     */
    public     double     Onhand           = 0;
    public     double     Onhand2          = 0;
    public     double     LastCostExcl     = 0;
    public     double     LastCostIncl     = 0;
    public     double     AvgCostExcl      = 0;
    public     double     AvgCostIncl      = 0;
    public     String     SuppCode         = "";
    public     String     StockType        = "";
    public     double     Sqmbox           = 0;
    public     double     RebAmnt          = 0;
    public     double     LineibtRebate    = 0;
    public     double     Rebavgamnt       = 0;
    public     String     Virtualcard      = "";
    public     String     IBTType          = "";
    public     String     SizeItem         = "";
    public     String     SerialTrack      = "";
    public     String     TileItem         = "";
    public     String     TileBatchTrack   = "";
    public     int        AP               = 0;
    public     String     TranDate         = "";
}
