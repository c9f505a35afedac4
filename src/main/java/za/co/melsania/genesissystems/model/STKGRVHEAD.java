/*
 * Carries one GRV header as public fields with no behaviour; the money fields are independent
 * doubles, so no total is derived from the others, and every String starts empty. With no equals
 * override, two headers with the same GRVNO are distinct objects to list lookups.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * GRV header.
 */
public class STKGRVHEAD implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     TXTP             = "";
    public     String     GRVNO            = "";
    public     String     GRVDATE          = "";
    public     String     Account          = "";
    /**
     * AP is an int while GRVNO and DocNo are text; STKDocHdr keeps DocNo as a long, so moving it
     * between the two needs parsing or String.valueOf.
     */
    public     int        AP               = 0;
    public     String     WH               = "";
    public     String     GRVSTATUS        = "";
    public     String     TAXINDICATOR     = "";
    public     String     FreeStockGRV     = "";
    public     String     DocNo            = "";
    public     String     SUBAccount       = "";
    public     String     SAPDOCNO         = "";
    public     String     VERSION          = "";
    public     String     InterCO          = "";
    public     double     GRVReturnsExcl   = 0;
    public     double     GRVReturnsVAT    = 0;
    public     double     GRVTOTALEXCL     = 0;
    public     double     GRVTOTALINCL     = 0;
    public     double     GRVTAX           = 0;
    public     String     Name             = "";
    public     String     DOCTYPE          = "";
    public     String     AUTHDATE         = "";
    public     String     AUTHTIME         = "";
    public     String     AUTHUSER         = "";
    public     String     AUTHMACID        = "";
    public     String     POSTDATE         = "";
    public     String     DOCDATE          = "";
    public     String     DOCREFERENCE     = "";
}
