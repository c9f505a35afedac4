/*
 * Pairs a document given by CO, BRANCH, TXTP and DOCNO with an imported document given by ImpTxTp
 * and ImpDocNo. Every field starts as an empty string, so an unset field reads as empty, never
 * null.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Document import link (ImpTxTp/ImpDocNo).
 */
public class DOCImports implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     TXTP             = "";
    public     String     DOCNO            = "";
    public     String     ImpTxTp          = "";
    public     String     ImpDocNo         = "";
}
