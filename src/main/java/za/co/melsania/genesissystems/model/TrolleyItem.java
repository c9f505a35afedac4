/*
 * Holds one basket line as public fields: stock identity and descriptions, prices and costs excl
 * and incl, quantity and line total, VAT code and rate, promotion and free-stock details, prepaid
 * pin request data, debit/credit and base reference, loyalty points and supervisor codes. It has
 * no methods, so its totals agree only as far as the code setting them keeps them in step.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * POS basket line (price, promo, VAT, prepaid pin).
 */
public class TrolleyItem implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     PriceCode        = "";
    public     String     WH               = "";
    public     String     StockCode        = "";
    public     String     LinkCode         = "";
    public     double     Incl             = 0;
    public     double     Excl             = 0;
    public     double     onHand           = 0;
    public     double     Price            = 0;
    /**
     * Units and SellDecimal are ints, while Quantity is a double, so only Quantity can hold a
     * fractional amount.
     */
    public     int        Units            = 0;
    public     String     SizeItem         = "";
    public     String     SizeCode         = "";
    public     int        SellDecimal      = 0;
    public     String     Supplier         = "";
    public     double     AvgCostExcl      = 0;
    public     double     AvgCostIncl      = 0;
    public     String     Barcode          = "";
    public     String     Description1     = "";
    public     String     Description2     = "";
    public     double     CostExcl         = 0;
    public     double     CostIncl         = 0;
    /**
     * LineTotal is stored, not worked out here from Price and Quantity.
     */
    public     double     LineTotal        = 0;
    public     double     Quantity         = 0;
    public     double     VATRate          = 0;
    public     String     VATCode          = "";
    public     String     StockType        = "";
    public     String     UUID             = "";
    public     String     DEBDeal          = "";
    public     String     PromotionNo      = "";
    public     String     PromotionCode    = "";
    public     String     FreeStockCode    = "";
    public     String     FreeLinkCode     = "";
    public     String     FreeDescription01 = "";
    /**
     * FreePerQty and FreeQuantity are doubles kept beside the free stock and link codes and the
     * free item's description.
     */
    public     double     FreePerQty       = 0;
    public     double     FreeQuantity     = 0;
    public     String     Promotion        = "";
    public     String     PromotionType    = "";
    public     String     PinRequestID     = "";
    public     String     Pin              = "";
    public     String     PinQR            = "";
    public     String     PinCallCenter    = "";
    public     String     PinBody          = "";
    public     String     DRCR             = "";
    public     String     BASEREF          = "";
    public     String     BASETYPE         = "";
    /**
     * LoyaltyPnts is an int starting at 0, so only whole points are held.
     */
    public     int        LoyaltyPnts      = 0;
    public     String     SUPERVISOR       = "";
    public     String     Supervisor2      = "";
    /**
     * The line total costs are stored beside the unit costs, and nothing in this class derives one
     * from the other.
     */
    public     double     LineTotalCostExcl = 0;
    public     double     LineTotalCostIncl = 0;
}
