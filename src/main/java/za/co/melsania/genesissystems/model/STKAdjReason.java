/*
 * Pairs a Code with its Description; both start as empty strings.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Stock adjustment reason (Code, Description).
 */
public class STKAdjReason implements Serializable {
    public     String     Code             = "";
    public     String     Description      = "";
}
