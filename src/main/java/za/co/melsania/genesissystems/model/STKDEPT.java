/*
 * Holds a department as CO and DEPTCODE, with an empty constructor, a key constructor, and value
 * equality on both fields.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Department.
 *
 * Equality and hashing use CO and DEPTCODE only, so a key-only instance finds its row in a list
 * with indexOf.
 */
public class STKDEPT implements Serializable {
    public     String     CO               = "";
    public     String     DEPTCODE         = "";

    /**
     * Both fields start empty, so default-built instances equal each other and share a hash.
     */
    public STKDEPT() {
    }

    public STKDEPT(String CO, String DEPTCODE) {
        this.CO = CO;
        this.DEPTCODE = DEPTCODE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass test, a subclass instance never equals an STKDEPT with the same
        // fields.
        if (o == null || getClass() != o.getClass()) return false;
        STKDEPT that = (STKDEPT) o;
        // Null fields are accepted by Objects.equals, but null and "" count as different keys.
        return Objects.equals(CO, that.CO) &&
                Objects.equals(DEPTCODE, that.DEPTCODE);
    }

    @Override
    public int hashCode() {
        return Objects.hash(CO, DEPTCODE);
    }
}
