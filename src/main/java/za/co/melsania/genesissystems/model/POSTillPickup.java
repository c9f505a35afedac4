/*
 * Holds one till pickup as public fields only. It records the company, branch, till, reference and
 * cashup number, the pickup date and time as strings, an amount per tender kind plus four numbered
 * tender amounts, note, coin and wallet figures, a second till number, and DTO audit stamps.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

public class POSTillPickup implements Serializable {
    /**
     * RECID has no initializer and starts at 0, like the numeric fields that set it explicitly.
     */
    public     int        RECID           ;
    public     String     CO              = "";
    public     String     BRANCH          = "";
    public     String     TILLNO          = "";
    public     String     REF             = "";
    public     int        CASHUPNO        = 0;
    public     String     PICKUPDATE      = "";
    public     String     PICKUPTIME      = "";
    public     double     CASH            = 0;
    public     double     CHEQUES         = 0;
    public     double     CREDITCARDS     = 0;
    public     double     VOUCHERS        = 0;
    public     double     TRANSFERS       = 0;
    public     double     TENDERAMOUNT1   = 0;
    public     double     TENDERAMOUNT2   = 0;
    public     double     TENDERAMOUNT3   = 0;
    public     double     TENDERAMOUNT4   = 0;
    public     String     CASHOFFICETILL  = "";
    public     double     PickUpNotes     = 0;
    public     double     PickUpCoins     = 0;
    public     double     Wallets         = 0;
    public     String     COFTILLNO       = "";
    public     String     DTODATE         = "";
    public     String     DTOTIME         = "";
    public     String     DTOUSER         = "";
    public     String     DTOMACID        = "";


    /**
     * CHECKED has no initializer, so it starts false on each new instance.
     */
    public boolean            CHECKED;


}
