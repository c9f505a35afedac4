/*
 * Holds one candidate price row: the price excl and incl, a quantity band and MinBuy, discount
 * limits, free-goods terms, validity dates and times, and the deal fields. Rows are ordered by
 * Prty alone.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Effective price/promo grid row (held in GENESIS.PRICEGRID).
 *
 * Rows sort by Prty, lowest first ("0" forced or preferred prices before "9", the base price).
 * Collections.sort is stable, so rows of equal priority keep the order they were added in.
 */
public class PriceGrid implements Serializable, Comparable<PriceGrid> {
    /**
     * Prty is compared as text, not as a number. "" sorts before "0", and "0" before "9", but "10"
     * would also sort before "9", so priorities order numerically only while each is one
     * character.
     */
    public     String     Prty             = "";
    public     String     Description      = "";
    public     double     PriceExcl        = 0;
    public     double     PriceIncl        = 0;
    public     double     FromQty          = 0;
    public     double     ToQty            = 0;
    public     double     MinBuy           = 0;
    public     String     DebDeal          = "";
    public     String     PromoCode        = "";
    public     String     PriceCode        = "";
    public     String     ValidFrom        = "";
    public     String     ValidTo          = "";
    public     double     DiscP            = 0;
    public     double     DiscV            = 0;
    public     double     MaxDiscP         = 0;
    public     double     MaxDiscV         = 0;
    public     String     FreeStCode       = "";
    public     String     FreeLCode        = "";
    public     String     FreeDescr        = "";
    public     double     FreeQty          = 0;
    public     double     FreePer          = 0;
    public     String     PromoNo          = "";
    public     String     BranchPrice      = "";
    public     double     Max_Cust         = 0;
    public     double     SaleQty          = 0;
    public     String     FromTime         = "";
    public     String     ToTime           = "";
    public     String     Code             = "";
    public     String     DealDate         = "";
    public     String     DealTime         = "";
    public     String     DealUser         = "";
    /**
     * Effective_Price_Excl is stored as given; nothing here computes it from PriceExcl, DiscP or
     * DiscV.
     */
    public     double     Effective_Price_Excl = 0;
    public     String     Scale_Contract   = "";

    @Override
    public int compareTo(PriceGrid o) {
        // Uses String.compareTo, so a null Prty on either side throws NullPointerException during
        // a sort. equals is left as identity, so a TreeSet or TreeMap keyed on PriceGrid would
        // keep only one row per Prty value.
        return Prty.compareTo(o.Prty);
    }
}
