/*
 * Plain serializable holder of four public String fields, CO, BRANCH, TXTP and DocNo. Each starts
 * as an empty string, so an unset field reads as empty rather than null.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Document size-matrix line.
 *
 * No present caller reads a member; the fields are the row key and columns its DB and adapter
 * code work with.
 */
public class DOCSizes implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     TXTP             = "";
    public     String     DocNo            = "";
}
