/*
 * Holds a level-2 category as CO, Category1 and Category2, with an empty constructor, a key
 * constructor, and value equality on those three fields.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Category level 2.
 *
 * Equality and hashing use CO, Category1 and Category2 only, so a key-only instance finds its row
 * in a list with indexOf.
 */
public class STKCategory2 implements Serializable {
    public     String     CO               = "";
    public     String     Category2        = "";
    public     String     Category1        = "";

    public STKCategory2() {
    }

    /**
     * Takes Category1 before Category2. For example, new STKCategory2(co, "A", "B") and new
     * STKCategory2(co, "B", "A") are different keys.
     */
    public STKCategory2(String CO, String Category1, String Category2) {
        this.CO = CO;
        this.Category1 = Category1;
        this.Category2 = Category2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass test, a subclass instance never equals an STKCategory2 with the
        // same key.
        if (o == null || getClass() != o.getClass()) return false;
        STKCategory2 that = (STKCategory2) o;
        // The class has no Category0 field, so two rows with the same CO, Category1 and Category2
        // are always equal. null and "" are different keys.
        return Objects.equals(CO, that.CO) &&
                Objects.equals(Category1, that.Category1) &&
                Objects.equals(Category2, that.Category2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(CO, Category1, Category2);
    }
}
