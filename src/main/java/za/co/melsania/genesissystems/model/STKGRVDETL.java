/*
 * Carries one received GRV line as public fields with no behaviour; Strings start empty and
 * numbers at 0. No equals is defined, so list lookups compare object identity, not CO, GRVNO or
 * LINENO.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * GRV line.
 */
public class STKGRVDETL implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     Account          = "";
    public     String     SubAccount       = "";
    public     String     DTODate          = "";
    public     String     DTOTime          = "";
    public     String     DTOUser          = "";
    public     String     DTOMacID         = "";
    public     String     Status           = "";
    /**
     * LINENO is an int while GRVNO is text, so line numbers compare by value but comparing two
     * GRVNO Strings puts "10" before "9".
     */
    public     int        LINENO           = 0;
    public     String     TXTP             = "";
    public     String     GRVNO            = "";
    public     int        AP               = 0;
    public     String     WH               = "";
    public     String     STOCKCODE        = "";
    public     String     LINKCODE         = "";
    public     int        CostDecimal      = 0;
    public     int        QtyDecimal       = 0;
    public     double     RECVQTY          = 0;
    public     double     RECVFREEQTY      = 0;
    public     double     RECVPRICE        = 0;
    public     double     DocDiscounts     = 0;
    public     double     DocCharges       = 0;
    public     String     BASETYPE         = "";
    public     double     TAXRATE          = 0;
    public     int        ORDERNO          = 0;
    public     double     RECVFreeLinkQty  = 0;
    public     double     ORDERQTY         = 0;
    public     double     ORDERFREEQTY     = 0;
    public     double     ORDERPRICE       = 0;
    public     double     RecvWeight       = 0;
    public     double     RecvCases        = 0;
    /**
     * UNITS is a double here but an int on STKMaster and STKGRVDAvgCosts; copying from STKMaster
     * widens without loss, while copying back needs a cast that drops the fraction.
     */
    public     double     UNITS            = 0;
    public     String     STOCKTYPE        = "";
    public     double     REBATECOST       = 0;
    public     String     DESCRIPTION1     = "";
    public     String     SUPPCODE         = "";
    public     String     BARCODE          = "";
    public     double     RECVTOTAL        = 0;
}
