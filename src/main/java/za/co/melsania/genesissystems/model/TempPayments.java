/*
 * Holds one payment line of a document as public fields: company, branch, document number, payment
 * code, transaction type, amount and voucher details, plus the card, terminal and EMV values of a
 * card payment.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Tender/payment line incl. card EMV data.
 */
public class TempPayments implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     DocNo            = "";
    public     String     PAYCODE          = "";
    public     String     VOUCHERTYPE      = "";
    /**
     * AMOUNT is the only numeric field, a double starting at 0; every other field is a string
     * starting empty, so an unset card value reads as "" rather than null.
     */
    public     double     AMOUNT           = 0;
    public     String     VOUCHNAME        = "";
    public     String     TXTP             = "";
    public     String     VOUCHERNO        = "";
    public     String     CCMerchantID     = "";
    public     String     CCTerminalID     = "";
    public     String     CARDNO           = "";
    public     String     CARDNAME         = "";
    public     String     CARDCVC          = "";
    public     String     CCSessionID      = "";
    public     String     CCAcceptorID     = "";
    public     String     CCRRN            = "";
    public     String     CCUUID           = "";
    public     String     CCPOSEntry       = "";
    public     String     CCEMVAppLabel    = "";
    public     String     CCEMVAID         = "";
    public     String     CCEMVTVR         = "";
    public     String     CCEMVTSI         = "";
    public     String     CCEMVTC          = "";
    public     String     CCAuthID         = "";
    public     String     CCPinStatement   = "";
    public     String     CCMerchantRef    = "";
}
