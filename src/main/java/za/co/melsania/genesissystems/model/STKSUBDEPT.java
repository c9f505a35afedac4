/*
 * Holds one sub-department key and lets it match by value.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Sub-department.
 *
 * Equality and hashing use CO, DEPTCODE and SUBDEPT only, so a key-only instance finds its row in
 * a list with indexOf.
 */
public class STKSUBDEPT implements Serializable {
    public     String     CO               = "";
    public     String     SUBDEPT          = "";
    public     String     DEPTCODE         = "";

    public STKSUBDEPT() {
    }

    /**
     * The argument order is CO, DEPTCODE, SUBDEPT, unlike the field order above, so swapping the
     * last two builds a different key that indexOf will not match.
     */
    public STKSUBDEPT(String CO, String DEPTCODE, String SUBDEPT) {
        this.CO = CO;
        this.DEPTCODE = DEPTCODE;
        this.SUBDEPT = SUBDEPT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        STKSUBDEPT that = (STKSUBDEPT) o;
        return Objects.equals(CO, that.CO) &&
                Objects.equals(DEPTCODE, that.DEPTCODE) &&
                Objects.equals(SUBDEPT, that.SUBDEPT);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals uses, so equal keys land in the same HashSet or
        // HashMap bucket; changing a key field after insertion makes the entry unfindable.
        return Objects.hash(CO, DEPTCODE, SUBDEPT);
    }
}
