/*
 * Header of a combo promotion held in public fields. It carries COMBONO, company and branch, a
 * status, a from and to date as strings, exclusive and inclusive sell and cost prices, default
 * sell prices, a MAXCUST count and DTO audit stamps.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Implements PromotionHDR without adding methods here, and keeps Object identity for equals and
 * hashCode, unlike PROMO_VARIANT_HDR.
 */
public class PROMO_COMBO_HDR implements PromotionHDR, Serializable {
    public     int            RECID           = 0;
    public     String         COMBONO         = "";
    public     String         CO              = "";
    public     String         BRANCH          = "";
    public     String         DESCRIPTION     = "";
    public     String         STATUS          = "";
    public     String         FROMDATE        = "";
    public     String         TODATE          = "";
    public     double         SELLEXCL        = 0;
    public     double         SELLINCL        = 0;
    public     double         COSTEXCL        = 0;
    public     double         COSTINCL        = 0;
    public     double         DEFSELLEXCL     = 0;
    public     double         DEFSELLINCL     = 0;
    public     int            MAXCUST         = 0;
    public     String         DTODATE         = "";
    public     String         DTOTIME         = "";
    public     String         DTOUSER         = "";
    public     String         DTOMACID        = "";

    /**
     * CHECKED starts false on each new instance.
     */
    public     boolean        CHECKED;


}
