/*
 * Holds one contract-price line: prices excl and incl with VATCode, DISCOUNTPERC, a FROMQTY to
 * TOQTY band and MAXQTY, free-goods codes with FREEQTY and FREEPER, and CPRNO, CPRNONAME, CPRTYPE,
 * PriceRule and Scale strings.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Contract-price detail.
 */
public class STKCprDet implements Serializable {
    public     String     PriceRule        = "";
    public     double     PRICEEXCL        = 0;
    public     double     PRICEINCL        = 0;
    public     String     VATCode          = "";
    public     String     PRCODE           = "";
    /**
     * PRICEEXCL, PRICEINCL and DISCOUNTPERC sit side by side. This class never derives one from
     * another or applies the discount.
     */
    public     double     DISCOUNTPERC     = 0;
    public     String     FREESTOCKCODE    = "";
    public     String     FREELINKCODE     = "";
    public     String     CPRTYPE          = "";
    public     double     FROMQTY          = 0;
    public     double     TOQTY            = 0;
    public     String     FREEDESCRIPTION1 = "";
    public     double     FREEQTY          = 0;
    public     double     FREEPER          = 0;
    public     String     CPRNO            = "";
    public     double     MAXQTY           = 0;
    public     String     Scale            = "";
    public     String     CPRNONAME        = "";
}
