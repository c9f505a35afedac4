/*
 * Holds one rule as a FORCEPRICE flag string and four doubles, COSTPLUS, SELLMINUS, SELLPLUS and
 * DISCOUNT, that default to 0. It has no key fields of its own.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Supplier contract-pricing rule.
 */
public class PROMO_CONTRACT_SUPPLIER implements Serializable {
    public     String     FORCEPRICE       = "";
    public     double     COSTPLUS         = 0;
    public     double     SELLMINUS        = 0;
    public     double     SELLPLUS         = 0;
    public     double     DISCOUNT         = 0;
}
