package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Tender type (TENDERDESC).
 */
public class SysTender implements Serializable {
    public     String     TENDERDESC       = "";
}
