/*
 * Links a TxTp and AmountType under a CO to a DrCr side and an int GLAccNo. The strings default to
 * empty and GLAccNo to 0, so an unset link points at account 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Txn-type -> GL account link (CO, TxTp, AmountType, DrCr, GLAccNo).
 */
public class GLGTxTpLinks implements Serializable {
    public     String     CO               = "";
    public     String     TxTp             = "";
    public     String     AmountType       = "";
    public     String     DrCr             = "";
    public     int        GLAccNo          = 0;
}
