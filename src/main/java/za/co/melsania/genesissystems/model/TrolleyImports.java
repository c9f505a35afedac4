/*
 * Pairs a transaction type with a document number, both empty strings at first.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Trolley import link (TxTp).
 */
public class TrolleyImports implements Serializable {
    public     String     TxTp             = "";
    public     String     DocNo            = "";
}
