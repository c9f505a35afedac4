/*
 * Holds a brand as CO and BrandID, with an empty constructor, a key constructor, and value
 * equality on both fields.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Brand lookup.
 *
 * Equality and hashing use CO and BrandID only, so a key-only instance finds its row in a list
 * with indexOf.
 */
public class STKBrand implements Serializable {
    public     String     CO               = "";
    public     String     BrandID          = "";

    /**
     * Both fields start empty, so two default-built instances are equal and share a hash.
     */
    public STKBrand() {
    }

    public STKBrand(String CO, String BrandID) {
        this.CO = CO;
        this.BrandID = BrandID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass test, a subclass instance never equals an STKBrand with the same
        // fields.
        if (o == null || getClass() != o.getClass()) return false;
        STKBrand that = (STKBrand) o;
        // Objects.equals accepts null fields, but null and "" count as different keys.
        return Objects.equals(CO, that.CO) &&
                Objects.equals(BrandID, that.BrandID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(CO, BrandID);
    }
}
