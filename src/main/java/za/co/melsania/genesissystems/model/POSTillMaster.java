/*
 * Holds one till's state as mutable public fields: floats, open and close times, tender totals and
 * their counts, flag strings and the last document. Three constructors build an empty row, a
 * key-only probe, or a key plus NAME; the probe works because equals and hashCode ignore every
 * non-key field. The key fields must not change while an instance is in a HashSet or used as a
 * HashMap key, or its hash moves and the entry can no longer be found.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Till/cash-up master (floats, tender totals, status).
 *
 * Equality and hashing use CO, Branch and TILLNO only, so a key-only instance finds its row in a
 * list with indexOf.
 */
public class POSTillMaster implements Serializable {
    /**
     * RecID takes no part in equals or hashCode. Two rows with different RecID but the same CO,
     * Branch and TILLNO compare equal, so a set keeps only one of them.
     */
    public     int        RecID            = 0;
    public     String     CO               = "";
    public     String     Branch           = "";
    public     int        VOIDCOUNT        = 0;
    public     String     TILLNO           = "";
    public     int        CASHUPNO         = 0;
    public     String     OTLLICKEY        = "";
    public     String     DATEOPEN         = "";
    public     String     TIMEOPEN         = "";
    public     double     OPENFLOAT        = 0;
    public     String     NAME             = "";
    public     double     PAYOUTS          = 0;
    public     double     CASH             = 0;
    public     double     CREDITCARDS      = 0;
    public     double     CHEQUES          = 0;
    public     double     TRANSFERS        = 0;
    public     double     Wallets          = 0;
    public     double     VOUCHERS         = 0;
    public     double     TENDERAMOUNT1    = 0;
    public     double     TENDERAMOUNT2    = 0;
    public     double     TENDERAMOUNT3    = 0;
    public     double     TENDERAMOUNT4    = 0;
    public     String     COFTILLNO        = "";
    public     String     STATUS           = "";
    public     String     DefaultName      = "";
    public     String     ExpressTill      = "";
    public     String     SysLock          = "";
    public     String     AdminTill        = "";
    public     String     RETURNTILL       = "";
    public     String     RETURNVOUCHERS   = "";
    public     String     ParkSalesOnly    = "";
    public     String     TellerTill       = "";
    public     String     RELIEFTILL       = "";
    public     String     CASHDEVICE       = "";
    public     String     OFFLINETILL      = "";
    public     String     LASTDOCNO        = "";
    public     String     LASTTXTP         = "";
    public     String     DTODATE          = "";
    public     String     DTOTIME          = "";
    public     String     DTOUSER          = "";
    public     String     DTOMACID         = "";
    public     double     ROUNDINGUP       = 0;
    public     double     ROUNDINGDOWN     = 0;
    /**
     * The count fields are doubles like the amounts, so a caller that needs a whole number has to
     * round or cast the value.
     */
    public     double     TRANSFERSCOUNT   = 0;
    public     double     CREDITCARDSCOUNT = 0;
    public     double     WalletsCount     = 0;
    public     double     TENDER1COUNT     = 0;
    public     double     TENDER2COUNT     = 0;
    public     double     TENDER3COUNT     = 0;
    public     double     TENDER4COUNT     = 0;
    public     double     CHEQUESCOUNT     = 0;
    public     double     PICKUPS          = 0;
    public     double     CASHCOUNT        = 0;
    public     double     CLOSEFLOAT       = 0;
    public     String     DATECLOSE        = "";
    public     String     TIMECLOSE        = "";

    /**
     * Leaves every field at its default. Default-built instances all share the empty key, so they
     * equal each other until a key is set.
     */
    public POSTillMaster() {
    }

    /**
     * Sets only the key; totals stay 0 and flags stay empty. Null key parts are accepted:
     * Objects.equals treats two nulls as equal, and Objects.hash counts null as 0.
     */
    public POSTillMaster(String CO, String Branch, String TILLNO) {
        this.CO = CO;
        this.Branch = Branch;
        this.TILLNO = TILLNO;
    }

    /**
     * Also fills NAME, which has no effect on equality.
     */
    public POSTillMaster(String CO, String Branch, String TILLNO, String NAME) {
        this.CO = CO;
        this.Branch = Branch;
        this.TILLNO = TILLNO;
        this.NAME = NAME;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass test, a subclass instance never equals a POSTillMaster, even
        // when the key is the same.
        if (o == null || getClass() != o.getClass()) return false;
        POSTillMaster that = (POSTillMaster) o;
        // The key strings are compared by value, and null differs from "". For example, a row
        // whose Branch is null does not match a probe built with Branch "".
        return Objects.equals(CO, that.CO) &&
                Objects.equals(Branch, that.Branch) &&
                Objects.equals(TILLNO, that.TILLNO);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects share a hash. A field added
        // to one method must be added to the other.
        return Objects.hash(CO, Branch, TILLNO);
    }
}
