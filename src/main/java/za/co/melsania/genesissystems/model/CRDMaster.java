/*
 * Serializable creditor record with public fields. It has an empty constructor and one that sets
 * only the three key fields. equals() and hashCode() use the same three fields, so they agree for
 * hash-based collections. Changing a key field after the object is put in a HashSet or used as a
 * HashMap key leaves it filed under its old hash.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Creditor (supplier) master.
 *
 * Equality and hashing use CO, Branch and Account only, so a key-only instance finds its row in a
 * list with indexOf.
 */
public class CRDMaster implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     Account          = "";
    public     String     Name             = "";
    public     String     Status           = "";
    public     String     VATIndicator     = "";

    public CRDMaster() {
    }

    public CRDMaster(String CO, String Branch, String Account) {
        this.CO = CO;
        this.Branch = Branch;
        this.Account = Account;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the classes are compared with getClass(), a subclass instance never equals a
        // plain CRDMaster, even with the same keys.
        if (o == null || getClass() != o.getClass()) return false;
        CRDMaster that = (CRDMaster) o;
        // Objects.equals treats two null fields as equal, so keys set to null still compare
        // without throwing.
        return Objects.equals(CO, that.CO) &&
                Objects.equals(Branch, that.Branch) &&
                Objects.equals(Account, that.Account);
    }

    @Override
    public int hashCode() {
        return Objects.hash(CO, Branch, Account);
    }
}
