/*
 * Pairs one stock description with a summed TOTAL for report output; the two start empty and 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Report row: stock description + total.
 */
public class STKMasterSum implements Serializable {
    public     String     DESCRIPTION1     = "";
    public     double     TOTAL            = 0;
}
