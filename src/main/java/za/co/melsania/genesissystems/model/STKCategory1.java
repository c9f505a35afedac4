/*
 * Holds a level-1 category under its Category0 parent, with an empty constructor, a parent-first
 * key constructor, and value equality on CO, Category0 and Category1.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Category level 1.
 *
 * Equality and hashing use CO, Category0 and Category1 only, so a key-only instance finds its row
 * in a list with indexOf.
 */
public class STKCategory1 implements Serializable {
    public     String     CO               = "";
    public     String     Category1        = "";
    public     String     Category0        = "";

    public STKCategory1() {
    }

    /**
     * Arguments come parent first, Category0 then Category1, the reverse of the field declaration
     * order. Swapping them builds a different key.
     */
    public STKCategory1(String CO, String Category0, String Category1) {
        this.CO = CO;
        this.Category0 = Category0;
        this.Category1 = Category1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass test, a subclass instance never equals an STKCategory1 with the
        // same key.
        if (o == null || getClass() != o.getClass()) return false;
        STKCategory1 that = (STKCategory1) o;
        // Category0 is part of the key, so the same Category1 under two different Category0 values
        // gives two unequal rows.
        return Objects.equals(CO, that.CO) &&
                Objects.equals(Category0, that.Category0) &&
                Objects.equals(Category1, that.Category1);
    }

    @Override
    public int hashCode() {
        return Objects.hash(CO, Category0, Category1);
    }
}
