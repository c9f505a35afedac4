/*
 * Serializable pair of a Name and a double TOTAL starting at 0, the same shape as CRDMasterSum.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Report row: debtor name + total.
 */
public class DEBMasterSum implements Serializable {
    public     String     Name             = "";
    public     double     TOTAL            = 0;
}
