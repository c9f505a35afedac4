/*
 * Maps one BARCODE to a STOCKCODE and LINKCODE under CO and BRANCH. It also holds a DESCRIPTION1
 * string and an int RECID that starts at 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Alternate barcode for a stock item.
 */
public class STKAltBarcode implements Serializable {
    public     int        RECID            = 0;
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     BARCODE          = "";
    public     String     STOCKCODE        = "";
    public     String     LINKCODE         = "";
    public     String     DESCRIPTION1     = "";
}
