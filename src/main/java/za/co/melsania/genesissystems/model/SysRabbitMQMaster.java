/*
 * Groups the payment, card payment, token and VAS endpoint URLs with the token client credentials
 * and a VAS API key under one profile NAME.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * RabbitMQ/payment-endpoint config profile.
 *
 * Equality and hashing use NAME only, so a key-only instance finds its row in a list with
 * indexOf.
 */
public class SysRabbitMQMaster implements Serializable {
    public     String     DEF_Payment_URL  = "";
    public     String     DEF_Payment_Card_URL = "";
    public     String     DEF_Token_URL    = "";
    public     String     DEF_VAS_URL      = "";
    public     String     DEF_Token_Client_Secret = "";
    public     String     DEF_Token_Client_ID = "";
    public     String     DEF_VAS_API_Key  = "";
    public     String     NAME             = "";

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SysRabbitMQMaster that = (SysRabbitMQMaster) o;
        // Profiles with the same NAME compare equal even when every URL and key differs, so
        // indexOf or contains treats them as one.
        return Objects.equals(NAME, that.NAME);
    }

    @Override
    public int hashCode() {
        // Hashes NAME alone, in step with equals.
        return Objects.hash(NAME);
    }
}
