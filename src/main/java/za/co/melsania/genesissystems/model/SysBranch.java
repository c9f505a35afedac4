/*
 * Holds one branch's name, address and contact details and matches branches by key.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Branch master (address, VAT no.).
 *
 * Equality and hashing use CO and Branch only, so a key-only instance finds its row in a list
 * with indexOf.
 */
public class SysBranch implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     BRName           = "";
    public     String     ShortName        = "";
    public     String     BRBusAddress1    = "";
    public     String     BRBusAddress2    = "";
    public     String     BRBusAddress3    = "";
    public     String     BRBusAddress4    = "";
    public     String     BREmail          = "";
    public     String     BRTel            = "";
    public     String     BRRegNo          = "";
    public     String     BRVATNo          = "";
    public     String     BRFax            = "";

    /**
     * Name, address and contact fields take no part, so two rows for the same CO and Branch with
     * different addresses compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain SysBranch.
        if (o == null || getClass() != o.getClass()) return false;
        SysBranch that = (SysBranch) o;
        return Objects.equals(CO, that.CO) &&
                Objects.equals(Branch, that.Branch);
    }

    @Override
    public int hashCode() {
        // Hashes only the two key fields, consistent with equals; changing CO or Branch on an
        // instance already held in a hash set or used as a map key makes it unfindable.
        return Objects.hash(CO, Branch);
    }
}
