/*
 * Serializable debtor record with public fields. Unlike CRDMaster, it keeps Object's identity
 * equality, so two copies with the same CO, Branch and Account are not equal.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Debtor (customer) master.
 */
public class DEBMaster implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     AllowPromo       = "";
    public     String     GroupCode        = "";
    public     String     DebtorType       = "";
    public     String     Account          = "";
    public     String     Name             = "";
    public     double     CreditLimit      = 0;
}
