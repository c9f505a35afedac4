/*
 * Holds one till payout as public fields: PAYEE, DETAILS, PAYOUTCODE, REFERENCE and AMOUNT, the
 * TILLNO and CASHUPNO it is booked to, the document TXTP and DocNo, and PAYDATE and PAYTIME as
 * strings.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Till payout row.
 */
public class POSPayout implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     DETAILS          = "";
    public     String     PAYOUTCODE       = "";
    public     String     REFERENCE        = "";
    public     double     AMOUNT           = 0;
    public     String     TILLNO           = "";
    /**
     * CASHUPNO is an int defaulting to 0, so a row that is never assigned reads as cash-up 0.
     */
    public     int        CASHUPNO         = 0;
    public     String     TXTP             = "";
    public     String     DocNo            = "";
    public     String     PAYDATE          = "";
    public     String     PAYTIME          = "";
    public     String     PAYEE            = "";
}
