/*
 * Serializable pair of STOCKCODE and LINKCODE strings, both starting empty rather than null.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Checked quick-scan item (STOCKCODE, LINKCODE).
 */
public class CheckItem implements Serializable {
    public     String     STOCKCODE        = "";
    public     String     LINKCODE         = "";
}
