/*
 * Holds one price row for a stock item under a PRICECODE as public fields with no behaviour; the
 * GP, MUP and default values beside EXCL and INCL are stored, not calculated here.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Stock price per price code.
 */
public class STKPrice implements Serializable {
    /**
     * RECID starts at 0, and with no equals override, two rows with the same RECID are still
     * different objects to list lookups.
     */
    public     int        RECID            = 0;
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     DESCRIPTION      = "";
    public     String     FROMDATE         = "";
    public     String     TODATE           = "";
    public     double     EXCL             = 0;
    public     double     INCL             = 0;
    public     String     PRICECODE        = "";
    public     double     GP               = 0;
    public     double     MUP              = 0;
    public     String     PriceRule        = "";
    public     double     DEFAULTMUP       = 0;
    public     double     DEFAULTGP        = 0;
    public     String     Rounding         = "";
    public     String     STOCKCODE        = "";
    public     String     LINKCODE         = "";
}
