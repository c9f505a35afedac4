/*
 * Carries one stock document header as public fields that callers assign and read directly. There
 * are no methods, so no total, status or date is checked or derived here. Strings start empty and
 * numbers start at 0, so a new instance has no null field until a caller stores one.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Stock document header.
 */
public class STKDocHdr implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    /**
     * DocNo is a long here but a String on STKGRVHEAD, so passing a number between the two needs
     * an explicit conversion such as Long.parseLong or String.valueOf.
     */
    public     long       DocNo            = 0;
    public     String     TxTp             = "";
    public     String     Status           = "";
    public     String     FromWH           = "";
    public     String     Details          = "";
    public     double     DocVAT           = 0;
    public     double     TotalExcl        = 0;
    public     double     TotalIncl        = 0;
    public     String     Version          = "";
    public     String     AuthDate         = "";
    public     String     Authtime         = "";
    public     String     AuthUser         = "";
    public     String     AuthMacID        = "";
    public     String     FromBranch       = "";
    public     String     ToBranch         = "";
    public     String     ToWH             = "";
    public     String     StockTake        = "";
    public     String     AdjReason        = "";
    public     String     TranDate         = "";
    public     int        AP               = 0;
    public     String     CreateDate       = "";
    public     String     CreateTime       = "";
    public     String     CreateUser       = "";
    public     String     CreateMacID      = "";
    public     int        DetailLines      = 0;
    public     String     Reference        = "";
}
