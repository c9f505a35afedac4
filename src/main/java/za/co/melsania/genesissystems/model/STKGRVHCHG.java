/*
 * Holds one charge line for a GRV header as public fields; the three money fields are independent
 * doubles starting at 0, and COSTED is a text flag that starts empty rather than a boolean.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * GRV header charges.
 */
public class STKGRVHCHG implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     TXTP             = "";
    public     String     GRVNO            = "";
    public     String     CHGCODE          = "";
    public     String     COSTED           = "";
    public     double     CHGINCL          = 0;
    public     double     CHGTOTAL         = 0;
    public     double     CHGVAT           = 0;
}
