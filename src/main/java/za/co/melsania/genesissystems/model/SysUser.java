/*
 * Holds one user's row as public fields with no behaviour: identity and login record, default
 * company, branch, till, account, sales rep and warehouse, supervisor and group, and a set of
 * Allow flags and tender forms.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * System user (rights, defaults).
 */
public class SysUser implements Serializable {
    /**
     * recID and USERID are two separate ints, both starting at 0.
     */
    public     int        recID            = 0;
    public     String     DEFCO            = "";
    public     String     DEFBRANCH        = "";
    public     String     STATUS           = "";
    public     String     DEFTILLNO        = "";
    public     String     USERCODE         = "";
    public     String     USERPSWD         = "";
    /**
     * The last login date and time, MAC id and executable are strings, not date types, so their
     * format is whatever the code filling them writes.
     */
    public     String     LastLogDate      = "";
    public     String     LastLogTime      = "";
    public     String     LastLogMacID     = "";
    public     String     LastLogEXE       = "";
    public     String     USERNAME         = "";
    public     String     USERGROUP        = "";
    public     String     SUPERVISOR       = "";
    public     String     DEFACCOUNT       = "";
    public     String     DEFSALESREP      = "";
    public     String     DEFWH            = "";
    public     String     PSWDDATE         = "";
    public     String     PHONE            = "";
    public     String     EMAIL            = "";
    /**
     * The Allow flags are strings rather than booleans, so any check on them has to compare text.
     */
    public     String     AllowCreditCards = "";
    public     String     AllowCash        = "";
    public     String     AllowVouchers    = "";
    public     String     AllowTenderType1 = "";
    public     String     AllowTenderType2 = "";
    public     String     AllowTenderType3 = "";
    public     String     AllowTenderType4 = "";
    public     String     AllowCheques     = "";
    public     String     AllowViewCost    = "";
    public     String     AllowViewProfit  = "";
    public     String     AllowTransfers   = "";
    public     String     SUPERCARDNO      = "";
    /**
     * ProfitCalcCost, SUPERCARDNO and the TenderForm fields are likewise plain strings starting
     * empty.
     */
    public     String     ProfitCalcCost   = "";
    public     String     TenderForm1      = "";
    public     String     TenderForm2      = "";
    public     String     TenderForm3      = "";
    public     String     TenderForm4      = "";
    public     int        USERID           = 0;
}
