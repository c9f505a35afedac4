/*
 * Holds one VIP member: company, member number as an int starting at 0, name, surname and status
 * string.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * VIP loyalty member of a company (VIPMaster in account.db).
 */
public class VIPMaster implements Serializable {
    public     String     CO               = "";
    public     int        VIPNo            = 0;
    public     String     Name             = "";
    public     String     Surname          = "";
    public     String     Status           = "";
}
