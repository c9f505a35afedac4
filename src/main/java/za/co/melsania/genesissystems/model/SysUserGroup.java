/*
 * One user group of a company with its description; the two-argument constructor builds a key of
 * company and group, leaving GROUPDESC empty.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * User group.
 *
 * Equality and hashing use CO and USERGROUP only, so a key-only instance finds its row in a list
 * with indexOf.
 */
public class SysUserGroup implements Serializable {
    public     String     CO               = "";
    public     String     USERGROUP        = "";
    public     String     GROUPDESC        = "";

    public SysUserGroup() {
    }

    public SysUserGroup(String CO, String USERGROUP) {
        this.CO = CO;
        this.USERGROUP = USERGROUP;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SysUserGroup that = (SysUserGroup) o;
        // Both CO and USERGROUP must match, so the same group name in two companies gives two
        // distinct groups; GROUPDESC is ignored.
        return Objects.equals(CO, that.CO) &&
                Objects.equals(USERGROUP, that.USERGROUP);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares.
        return Objects.hash(CO, USERGROUP);
    }
}
