/*
 * Serializable holder of one creditor transaction with public fields. Dates and stamps are
 * strings, money fields are doubles starting at 0, and AP and GRVNO are ints. No field is checked
 * or derived here.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Creditor transaction row.
 */
public class CRDTxan implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     SourceBranch     = "";
    public     String     Account          = "";
    public     String     SubAccount       = "";
    public     String     TranDate         = "";
    public     int        AP               = 0;
    public     String     DocNo            = "";
    public     int        GRVNO            = 0;
    public     String     GRVDATE          = "";
    public     String     TxTp             = "";
    public     String     BaseDocType      = "";
    public     String     BaseDocNo        = "";
    public     String     BaseDocDate      = "";
    public     String     Details          = "";
    public     String     Reference        = "";
    /**
     * Amount, DCurr, Balance, VATAmount and VATRate are doubles, so totals built from them carry
     * binary floating-point rounding.
     */
    public     double     Amount           = 0;
    public     double     DCurr            = 0;
    public     double     Balance          = 0;
    public     String     DrCr             = "";
    public     String     VATCode          = "";
    public     double     VATAmount        = 0;
    public     double     VATRate          = 0;
    /**
     * The DTO fields, like the other dates in the row, are plain strings with no format checked
     * here.
     */
    public     String     DTODate          = "";
    public     String     DTOTime          = "";
    public     String     DTOUser          = "";
    public     String     DTOMacID         = "";
    public     String     Previouspost     = "";
    public     String     PostingDate      = "";
    public     String     PaymentDue       = "";
}
