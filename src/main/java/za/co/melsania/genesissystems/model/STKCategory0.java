/*
 * Holds a level-0 category as CO and Category0, with an empty constructor, a key constructor, and
 * value equality on both fields.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Category level 0.
 *
 * Equality and hashing use CO and Category0 only, so a key-only instance finds its row in a list
 * with indexOf.
 */
public class STKCategory0 implements Serializable {
    public     String     CO               = "";
    public     String     Category0        = "";

    /**
     * Both fields start empty, so default-built instances all equal each other.
     */
    public STKCategory0() {
    }

    public STKCategory0(String CO, String Category0) {
        this.CO = CO;
        this.Category0 = Category0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass test, a subclass instance is never equal to this class, even
        // with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        STKCategory0 that = (STKCategory0) o;
        // Compared with Objects.equals, so null fields are allowed, but null and "" are different
        // keys.
        return Objects.equals(CO, that.CO) &&
                Objects.equals(Category0, that.Category0);
    }

    @Override
    public int hashCode() {
        return Objects.hash(CO, Category0);
    }
}
