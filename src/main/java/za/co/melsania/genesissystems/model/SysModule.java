/*
 * Pairs a module code with its name. The constructors build either a full row or a code-only key
 * that can be matched against stored rows.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Module lookup (ctor code[, name.
 *
 * Equality and hashing use MODCODE only, so a key-only instance finds its row in a list with
 * indexOf.
 */
public class SysModule implements Serializable {
    public     String     MODCODE          = "";
    public     String     MODNAME          = "";

    public SysModule() {
    }

    public SysModule(String MODCODE) {
        this.MODCODE = MODCODE;
    }

    public SysModule(String MODCODE, String MODNAME) {
        this.MODCODE = MODCODE;
        this.MODNAME = MODNAME;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SysModule that = (SysModule) o;
        // The name plays no part, so new SysModule("A") equals new SysModule("A", "Any name").
        return Objects.equals(MODCODE, that.MODCODE);
    }

    @Override
    public int hashCode() {
        // Hashes the single field that equals compares, so equal modules land in the same hash
        // bucket.
        return Objects.hash(MODCODE);
    }
}
