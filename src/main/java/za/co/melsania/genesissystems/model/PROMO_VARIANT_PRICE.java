/*
 * One price band of a variant promotion in public fields. It names the company, branch, promotion
 * number and name, and variant code, with a FROMQTY to TOQTY range, a PERQTY value, original and
 * promotional exclusive and inclusive prices, and a TOTAL_BUY_QTY.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

public class PROMO_VARIANT_PRICE implements Serializable {
    public     int        RECID           = 0;
    public     String     STATUS          = "";
    public     String     CO              = "";
    public     String     BRANCH          = "";
    public     String     VARIANTPROMONAME= "";
    public     int        VARIANTPROMO    = 0;
    public     String     VARIANTCODE     = "";
    /**
     * FROMQTY and TOQTY are plain values; this class neither checks their order nor compares
     * quantities against them.
     */
    public     double     FROMQTY         = 0;
    public     double     TOQTY           = 0;
    public     double     PERQTY          = 0;
    public     double     ORIGSELLEXCL    = 0;
    public     double     ORIGSELLINCL    = 0;
    public     double     PRICEEXCL       = 0;
    public     double     PRICEINCL       = 0;
    public     double     TOTAL_BUY_QTY   = 0;

    public     boolean    CHECKED;



}
