/*
 * Holds one GRV log row as public String fields only, each starting empty; nothing here derives or
 * validates a value.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * GRV log/status row.
 */
public class STKGLOG implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     TXTP             = "";
    public     String     GRVNO            = "";
    public     String     ACCOUNT          = "";
    public     String     SubAccount       = "";
    public     String     GRVDATE          = "";
    public     String     DOCTYPE          = "";
    /**
     * RECV, AUTH and POST each use a DATE, TIME, USER and MACID quartet kept as plain text, so no
     * format is checked and no order of the three steps is enforced.
     */
    public     String     RECVDATE         = "";
    public     String     RECVTIME         = "";
    public     String     RECVUSER         = "";
    public     String     RECVMACID        = "";
    public     String     AUTHDATE         = "";
    public     String     AUTHTIME         = "";
    public     String     AUTHUSER         = "";
    public     String     AUTHMACID        = "";
    public     String     POSTDATE         = "";
    public     String     POSTTIME         = "";
    public     String     POSTUSER         = "";
    public     String     POSTMACID        = "";
    public     String     GRVTYPE          = "";
}
