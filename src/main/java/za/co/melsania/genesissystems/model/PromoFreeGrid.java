/*
 * Holds one buy-and-get-free band for a StockCode and LinkCode: FromQty to ToQty and MinBuy,
 * current and original prices, and the free item's codes with FreeQty and FreePer. Every field
 * starts empty or 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Buy-x-get-free promo grid row.
 */
public class PromoFreeGrid implements Serializable {
    public     String     StockCode        = "";
    public     String     LinkCode         = "";
    public     double     FromQty          = 0;
    public     double     ToQty            = 0;
    public     double     MinBuy           = 0;
    public     double     PriceExcl        = 0;
    public     double     PriceIncl        = 0;
    public     double     Original_PriceExcl = 0;
    public     double     Original_PriceIncl = 0;
    public     String     FreeStockCode    = "";
    public     String     FreeLinkCode     = "";
    public     double     FreeQty          = 0;
    public     double     FreePer          = 0;
}
