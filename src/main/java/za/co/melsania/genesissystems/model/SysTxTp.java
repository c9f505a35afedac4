/*
 * Plain row pairing a module code and a transaction type code with the type's description.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Transaction type of a module, with its description.
 */
public class SysTxTp implements Serializable {
    public     String     MODCODE          = "";
    public     String     TXTP             = "";
    public     String     TxTpDesc         = "";
}
