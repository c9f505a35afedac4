package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Sales document header (totals, tenders, till, VAT).
 */
public class DOCHeader implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     SourceBranch     = "";
    public     String     TranTime         = "";
    public     String     DrCr             = "";
    public     double     TotalIncl        = 0;
    public     String     TranDate         = "";
    public     String     TXTP             = "";
    public     String     DocNo            = "";
    public     String     TillNo           = "";
    public     double     Cash             = 0;
    public     String     ServerStatus     = "";
    public     String     ServerDate       = "";
    public     String     ServerTime       = "";
    public     String     DEBGROUPCODE     = "";
    public     long       PREAUTHRECID     = 0;
    public     String     EMPTY_TILL       = "";
    public     String     Version          = "";
    public     String     DTOUser          = "";
    public     String     Account          = "";
    public     String     VATIndicator     = "";
    public     int        AP               = 0;
    public     String     Details          = "";
    public     String     WH               = "";
    public     String     DTODate          = "";
    public     String     DTOTime          = "";
    public     String     DTOMacID         = "";
    public     int        DetailLines      = 0;
    public     int        LoyaltyPnts      = 0;
    public     double     TotalExcl        = 0;
    public     double     TotalCostExcl    = 0;
    public     double     TotalCostIncl    = 0;
    public     double     ManProfit        = 0;
    public     double     Profit           = 0;
    public     double     TotalVAT         = 0;
    public     double     TotalExempt      = 0;
    public     double     TotalTaxable     = 0;
    public     double     Weight           = 0;
    public     double     TotalRebAmnt     = 0;
    public     String     DocOrigin        = "";
    public     String     ExportDoc        = "";
    public     String     Name             = "";
    public     double     DocDiscount      = 0;
    public     double     DocDiscVAT       = 0;
    public     String     Reference        = "";
    public     double     Balance          = 0;
    public     double     Paid             = 0;
    public     String     Vipno            = "";
    public     String     Status           = "";
    public     int        CashUpnumber     = 0;
    public     double     Cheques          = 0;
    public     double     CreditCards      = 0;
    public     double     Vouchers         = 0;
    public     double     Transfers        = 0;
    public     double     TenderAmount1    = 0;
    public     double     TenderAmount2    = 0;
    public     double     TenderAmount3    = 0;
    public     double     TenderAmount4    = 0;
    public     double     RoundingUp       = 0;
    public     double     RoundingDown     = 0;
    public     double     Wallets          = 0;
    public     String     CellPhone        = "";
    public     String     Address1         = "";
    public     String     Address2         = "";
    public     String     Address3         = "";
    public     String     Address4         = "";
    public     String     RefInv           = "";
    public     String     ReturnInvoice    = "";
    public     double     Tendered         = 0;
    public     double     TenderChange     = 0;
}
