/*
 * Serializable holder of one sales document line with many public fields; strings start empty and
 * numbers at 0. It holds both excl and incl totals, cost and profit, and quantity in several
 * forms: Quantity, QtyInvoice, Cases, Units and LinkQty. None of these is derived from another
 * here, so the code that fills a line keeps them consistent.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Sales document line.
 */
public class DOCDetails implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     int        DispatchID       = 0;
    public     String     Description2     = "";
    public     String     Text1            = "";
    public     String     Text2            = "";
    public     String     Text3            = "";
    public     String     Text4            = "";
    public     String     LineNotes        = "";
    public     String     TXTP             = "";
    public     String     DocNo            = "";
    public     String     Account          = "";
    public     String     TranDate         = "";
    public     String     TillNo           = "";
    public     String     VATIndicator     = "";
    public     int        AP               = 0;
    public     int        LineNo           = 0;
    public     String     Status           = "";
    public     String     DRCR             = "";
    public     String     BASEREF          = "";
    public     String     BASETYPE         = "";
    public     double     BasePrice        = 0;
    /**
     * LoyaltyPnts, Cases and Units are ints, while Quantity, QtyInvoice and LinkQty are doubles,
     * so only the double fields can hold part quantities.
     */
    public     int        LoyaltyPnts      = 0;
    public     String     BasePriceCode    = "";
    public     double     QtyInvoice       = 0;
    public     String     FabricItem       = "";
    public     String     DispatchItem     = "";
    public     double     Profit           = 0;
    /**
     * LineTotalExcl, LineVAT and LineTotalIncl are stored separately, and no code here checks that
     * excl plus VAT equals incl. For example, a writer setting 100.00 and 15.00 must also set
     * 115.00 itself.
     */
    public     double     LineTotalExcl    = 0;
    public     double     TotalCostExcl    = 0;
    public     double     Quantity         = 0;
    public     double     RebAvgAmnt       = 0;
    public     double     LineVAT          = 0;
    public     double     LineTotalIncl    = 0;
    public     double     TotalCostIncl    = 0;
    public     double     Weight           = 0;
    public     String     StockType        = "";
    public     double     VATRate          = 0;
    public     double     LinkQty          = 0;
    public     int        Cases            = 0;
    public     String     StockCode        = "";
    public     String     Wh               = "";
    public     int        Units            = 0;
    public     String     LinkCode         = "";
    public     double     RebAmnt          = 0;
    public     String     Promotion        = "";
    public     double     PriceExcl        = 0;
    public     String     Supervisor       = "";
    public     String     Description1     = "";
    public     String     BarCode          = "";
    public     double     Price            = 0;
    /**
     * Price, LineTotal and LineDiscount sit beside the Excl and Incl pairs with no rule here tying
     * them to either.
     */
    public     double     LineTotal        = 0;
    public     double     LineDiscount     = 0;
}
