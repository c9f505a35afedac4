/*
 * Holds one code lookup row and matches codes by value.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Generic code lookup.
 *
 * Equality and hashing use CO and CODE only, so a key-only instance finds its row in a list with
 * indexOf.
 */
public class SysCodeMaster implements Serializable {
    public     String     CO               = "";
    public     String     CODE             = "";
    public     String     DESCRIPTION      = "";
    public     String     CODETYPE         = "";

    public SysCodeMaster() {
    }

    /**
     * Sets CODETYPE but not DESCRIPTION, which stays empty. Because equals ignores CODETYPE, new
     * SysCodeMaster("A", "T1", "X") equals new SysCodeMaster("A", "T2", "X").
     */
    public SysCodeMaster(String CO, String CODETYPE, String CODE) {
        this.CO = CO;
        this.CODETYPE = CODETYPE;
        this.CODE = CODE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SysCodeMaster that = (SysCodeMaster) o;
        return Objects.equals(CO, that.CO) &&
                Objects.equals(CODE, that.CODE);
    }

    @Override
    public int hashCode() {
        // Hashes only CO and CODE, consistent with equals, so the two instances above share a hash
        // and a HashSet keeps just one of them.
        return Objects.hash(CO, CODE);
    }
}
