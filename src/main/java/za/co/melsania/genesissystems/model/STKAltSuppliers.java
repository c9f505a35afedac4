/*
 * Links a STOCKCODE and LINKCODE under CO and BRANCH to an ACCOUNT and a SUPPCODE. All six are
 * strings that default to empty.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Alternate supplier link.
 */
public class STKAltSuppliers implements Serializable {
    public     String     STOCKCODE        = "";
    public     String     LINKCODE         = "";
    public     String     ACCOUNT          = "";
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     SUPPCODE         = "";
}
