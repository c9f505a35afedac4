/*
 * Carries one stock movement as public fields: quantities, prices and amounts, the cost and Onhand
 * figures, and the posting document. It has no behaviour and derives nothing between fields;
 * Strings start empty and numbers at 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Stock transaction row.
 */
public class STKTxan implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     double     QTY              = 0;
    public     double     LINKQTY          = 0;
    public     double     PRICE            = 0;
    public     double     AMOUNT           = 0;
    public     double     TAXAMOUNT        = 0;
    public     double     LastCostExcl     = 0;
    public     double     LastCostIncl     = 0;
    /**
     * AVGCostExcl and AVGCostIncl differ in case from STKMaster's AvgCostExcl and AvgCostIncl, so
     * copying by exact field name between them misses these two.
     */
    public     double     AVGCostExcl      = 0;
    public     double     AVGCostIncl      = 0;
    public     double     Onhand           = 0;
    public     String     DETAILS          = "";
    public     String     TRANDATE         = "";
    public     String     TRANTIME         = "";
    public     String     DRCR             = "";
    public     String     VersionNo        = "";
    public     String     DTODate          = "";
    public     String     DTOTime          = "";
    public     String     DTOUser          = "";
    public     String     DTOMacID         = "";
    /**
     * UNITS is an int beside the double QTY, LINKQTY and KITQTY, so a fractional value taken from
     * STKGRVDETL.UNITS must be cast and is truncated.
     */
    public     int        UNITS            = 0;
    public     String     WH               = "";
    public     String     REFNO            = "";
    public     String     STOCKCODE        = "";
    public     String     LINKCODE         = "";
    public     String     TXTP             = "";
    public     int        AP               = 0;
    public     String     DOCNO            = "";
    public     double     KITQTY           = 0;
    public     double     TAXRATE          = 0;
    public     String     TAXINDICATOR     = "";
    public     String     SUPERVISOR       = "";
    public     String     OldTxan          = "";
}
