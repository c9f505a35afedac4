/*
 * Holds one branch's data-sharing flags as public text fields that start empty, one SH flag per
 * area; being Strings, they are tested by text comparison rather than as booleans.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Branch data-sharing flags (held in GENESIS.SHARE_BRANCH).
 */
public class SYSBRSHARE implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     SHSTK            = "";
    public     String     SHCRD            = "";
    public     String     SHDEB            = "";
    public     String     SHGLG            = "";
    public     String     SHPUR            = "";
    public     String     SHVIP            = "";
}
