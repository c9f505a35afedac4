/*
 * Holds the key of a serial-number line: company, branch, transaction type and document number, as
 * strings starting empty.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Serial-number line.
 *
 * No present caller reads a member; the fields are the row key and columns its DB and adapter
 * code work with.
 */
public class TempSerials implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     TXTP             = "";
    public     String     DocNo            = "";
}
