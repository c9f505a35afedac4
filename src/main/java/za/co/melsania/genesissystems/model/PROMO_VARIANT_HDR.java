/*
 * Header of a variant promotion held in public fields: company, branch, status, the VARIANTPROMO
 * number, a description and type, a date range as strings, DTO audit stamps and a CHECKED flag.
 * Equality and hashing use only CO, BRANCH and VARIANTPROMO.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

public class PROMO_VARIANT_HDR implements PromotionHDR, Serializable {
    public     int        RECID           = 0;
    public     String     CO              = "";
    public     String     BRANCH          = "";
    public     String     STATUS          = "";
    public     int        VARIANTPROMO    = 0;
    public     String     DESCRIPTION     = "";
    public     String     VARPROMTYPE     = "";
    public     String     FROMDATE        = "";
    public     String     TODATE          = "";
    public     String     DTODATE         = "";
    public     String     DTOTIME         = "";
    public     String     DTOUSER         = "";
    public     String     DTOMACID        = "";

    public     boolean    CHECKED;


    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        PROMO_VARIANT_HDR that = (PROMO_VARIANT_HDR) o;
        // Example: two headers with CO "01", BRANCH "A" and VARIANTPROMO 5 are equal even when
        // RECID, STATUS or dates differ, so a HashSet keeps one of them. hashCode uses the same
        // three fields, so equal headers always hash alike.
        return VARIANTPROMO   == that.VARIANTPROMO &&
                Objects.equals(CO, that.CO)    &&
                Objects.equals(BRANCH, that.BRANCH);

    }

    @Override
    public int hashCode() {
        return Objects.hash(CO, BRANCH, VARIANTPROMO);
    }



}
