/*
 * Pairs a warehouse code with its name; both fields start empty.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Warehouse (WH, WHNAME).
 */
public class SYSWH implements Serializable {
    public     String     WHNAME           = "";
    public     String     WH               = "";
}
