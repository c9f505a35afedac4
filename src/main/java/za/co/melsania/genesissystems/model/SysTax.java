/*
 * Pairs a tax code with its rate; the one-argument constructor builds a lookup key whose rate
 * stays 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * VAT code.
 *
 * Equality and hashing use taxCode only, so a key-only instance finds its row in a list with
 * indexOf.
 */
public class SysTax implements Serializable {
    public     String     taxCode          = "";
    public     double     taxRate          = 0;

    public SysTax() {
    }

    public SysTax(String taxCode) {
        this.taxCode = taxCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SysTax that = (SysTax) o;
        // The rate is ignored, so a code-only key equals the stored row whatever its taxRate, e.g.
        // a key with rate 0 matches a row with rate 15.
        return Objects.equals(taxCode, that.taxCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taxCode);
    }
}
