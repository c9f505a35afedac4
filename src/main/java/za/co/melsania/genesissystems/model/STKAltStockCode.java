/*
 * Maps one ALTCODE to a STOCKCODE and LINKCODE under CO and BRANCH. It also holds a DESCRIPTION1
 * string and an int RECID that starts at 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Alternate stock code.
 */
public class STKAltStockCode implements Serializable {
    public     int        RECID            = 0;
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     ALTCODE          = "";
    public     String     STOCKCODE        = "";
    public     String     LINKCODE         = "";
    public     String     DESCRIPTION1     = "";
}
