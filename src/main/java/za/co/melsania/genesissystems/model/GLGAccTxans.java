/*
 * Holds one GL transaction as public fields with empty-string or zero defaults. Every date and
 * time (TranDate, ReconDate, PostingDate, DTODate, DTOTime) is a String, so no format is checked
 * here, and ordering them as text works only if every writer uses one fixed-width format.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * GL transaction row built by GLGPosting.
 */
public class GLGAccTxans implements Serializable {
    public     String     CO               = "";
    public     String     SourceBranch     = "";
    public     int        GLTrace          = 0;
    public     int        GLAccNo          = 0;
    public     int        GLSubAccNo       = 0;
    public     int        AP               = 0;
    public     String     TranDate         = "";
    public     String     TxTp             = "";
    public     String     Details          = "";
    /**
     * Debit, Credit, Amount and DrCr are four independent fields. The class never derives one from
     * another, so code that changes one must set the others to match itself.
     */
    public     double     Debit            = 0;
    public     double     Credit           = 0;
    public     double     Amount           = 0;
    public     String     DrCr             = "";
    public     String     Remarks          = "";
    public     String     Account          = "";
    public     String     DocNo            = "";
    public     String     Ref1             = "";
    public     String     Ref2             = "";
    public     String     Ref3             = "";
    public     String     DocTxTp          = "";
    public     String     CostCenter       = "";
    public     String     Reversal         = "";
    public     String     Recon            = "";
    public     String     ReconDate        = "";
    public     String     PostingDate      = "";
    public     String     VATCode          = "";
    public     double     VATAmount        = 0;
    public     String     DTODate          = "";
    public     String     DTOTime          = "";
    public     String     DTOUser          = "";
    public     String     DTOMacID         = "";
}
