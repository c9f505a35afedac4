/*
 * Holds a purchase-order header with the same CO, BRANCH and int ORDERNO fields that PURORDDET
 * lines carry, plus ACCOUNT, WH and STATUS strings.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Purchase-order header.
 */
public class PURORDHDR implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     int        ORDERNO          = 0;
    public     String     ACCOUNT          = "";
    public     String     WH               = "";
    public     String     STATUS           = "";
}
