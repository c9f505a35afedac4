/*
 * Serializable holder of one debtor transaction with public fields; strings start empty and
 * numbers at 0. Compared with CRDTxan, it adds DebtorType, DocType, PaidAmount, PaymentDate and
 * Gltrace. It drops the GRV fields, the base-document fields, VATCode and VATRate.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Debtor transaction row.
 */
public class DEBTxan implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     SourceBranch     = "";
    public     String     DebtorType       = "";
    public     String     Account          = "";
    public     String     SubAccount       = "";
    public     String     TranDate         = "";
    public     int        AP               = 0;
    public     String     DocType          = "";
    public     String     DocNo            = "";
    public     String     TxTp             = "";
    public     String     Details          = "";
    public     String     Reference        = "";
    public     double     Amount           = 0;
    public     String     DrCr             = "";
    public     double     VATAmount        = 0;
    public     double     Balance          = 0;
    /**
     * PaidAmount, Balance and Amount are separate doubles, and nothing here derives one from
     * another.
     */
    public     double     PaidAmount       = 0;
    public     String     PaymentDue       = "";
    public     String     PaymentDate      = "";
    public     double     DCurr            = 0;
    public     int        Gltrace          = 0;
    public     String     DTODate          = "";
    public     String     DTOTime          = "";
    public     String     DTOUser          = "";
    public     String     DTOMacID         = "";
    public     String     Previouspost     = "";
    public     String     PostingDate      = "";
}
