/*
 * Holds one prepaid account as account, name, status and join value strings, with the chat rate
 * and balance as doubles and the rate's currency.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * GenChat prepaid account balance.
 */
public class genChatPrepaid implements Serializable {
    public     String     ACCOUNT          = "";
    public     String     NAME             = "";
    public     String     STATUS           = "";
    public     String     JOIN_DTO         = "";
    public     double     CHAT_RATE        = 0;
    public     double     BALANCE          = 0;
    public     String     RATE_CURRENCY    = "";
}
