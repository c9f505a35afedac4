/*
 * Pairs a member name with a double total that starts at 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Report row: VIP name + total.
 */
public class VIPMemberSum implements Serializable {
    public     String     Name             = "";
    public     double     TOTAL            = 0;
}
