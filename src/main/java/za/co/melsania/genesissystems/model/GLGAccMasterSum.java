/*
 * Pairs a Description with a double TOTAL for one report line; they start empty and zero.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Report row: GL account + total.
 */
public class GLGAccMasterSum implements Serializable {
    public     String     Description      = "";
    public     double     TOTAL            = 0;
}
