package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Live price/promo row used to build GENESIS price grids.
 */
public class STKLIVE implements Serializable {
    /**
     * Carries one live price or promotion row as public fields with no behaviour. Base pricing,
     * discount limits, quantity and time windows, promotion identity, and free-stock and deal
     * details sit side by side, and nothing here derives one from another. Strings start empty and
     * numbers at 0.
     */
    public     int        RecID            = 0;
    public     String     CO               = "";
    public     String     Branch           = "";
    public     int        LINE             = 0;
    public     double     ONHAND           = 0;
    public     String     StockCode        = "";
    public     String     LinkCode         = "";
    /**
     * Several names match STKPrice only up to case, such as Excl and EXCL, FromDate and FROMDATE,
     * DefaultMUP and DEFAULTMUP, and RecID and RECID, so copying by exact field name between the
     * two misses them.
     */
    public     String     PriceCode        = "";
    public     String     Description      = "";
    /**
     * FromDate, ToDate, FromTime and ToTime are plain text, so comparing two of them orders them
     * character by character, which matches time order only when every value uses the same
     * fixed-width format.
     */
    public     String     FromDate         = "";
    public     String     ToDate           = "";
    public     double     Excl             = 0;
    public     double     Incl             = 0;
    public     double     MUP              = 0;
    public     double     GP               = 0;
    public     double     DiscP            = 0;
    public     double     DiscV            = 0;
    public     double     MaxDiscP         = 0;
    public     double     MaxDiscV         = 0;
    public     double     MinGP            = 0;
    public     String     PriceRule        = "";
    public     String     Rounding         = "";
    public     double     DefaultMUP       = 0;
    public     double     DefaultGP        = 0;
    public     String     DTODate          = "";
    public     String     DTOTime          = "";
    public     String     DTOUser          = "";
    public     String     DTOMacID         = "";
    public     String     Version          = "";
    public     double     FromQty          = 0;
    public     double     ToQty            = 0;
    public     double     SaleQty          = 0;
    public     double     MaxCust          = 0;
    public     double     MinimumBuy       = 0;
    public     String     ScaleContract    = "";
    public     String     FromTime         = "";
    public     String     ToTime           = "";
    public     String     PromoNo          = "";
    public     String     PromoCode        = "";
    public     String     PromoType        = "";
    public     String     DebDeal          = "";
    public     String     BranchPrice      = "";
    /**
     * EffectivePrice is a separate stored field; nothing in this class calculates it from Excl,
     * DiscP or DiscV.
     */
    public     double     EffectivePrice   = 0;
    public     String     FreeStockCode    = "";
    public     String     FreeLinkCode     = "";
    public     String     FreeDescription  = "";
    public     double     FreeQty          = 0;
    public     double     FreePer          = 0;
    public     String     DealDate         = "";
    public     String     DealTime         = "";
    public     String     DealUser         = "";
    public     String     SizeCode         = "";
}
