package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Transaction type description.
 */
public class SysTxTp implements Serializable {
    public     String     TxTpDesc         = "";
}
