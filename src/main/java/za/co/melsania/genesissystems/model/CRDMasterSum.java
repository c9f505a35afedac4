/*
 * Serializable pair of a Name and a double TOTAL that starts at 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Report row: creditor name + total.
 */
public class CRDMasterSum implements Serializable {
    public     String     Name             = "";
    public     double     TOTAL            = 0;
}
