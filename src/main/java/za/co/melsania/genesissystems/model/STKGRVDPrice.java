/*
 * Holds one GRV price-update row as public fields. The Old fields and their unprefixed partners
 * sit side by side, so both sets can be kept on one row; nothing here computes either set.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * GRV price-update row.
 */
public class STKGRVDPrice implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     TXTP             = "";
    public     String     GRVNO            = "";
    public     String     ACCOUNT          = "";
    public     String     PriceCode        = "";
    public     String     StockCode        = "";
    public     String     LinkCode         = "";
    public     String     Description      = "";
    public     int        LineNo           = 0;
    /**
     * FreeItem and UpdateVariants are text flags, not booleans; both start empty, so code testing
     * them compares strings.
     */
    public     String     FreeItem         = "";
    public     String     UpdateVariants   = "";
    public     double     GP               = 0;
    public     double     MUP              = 0;
    public     double     OldExcl          = 0;
    public     double     OldIncl          = 0;
    public     double     OldMUP           = 0;
    public     double     OldGP            = 0;
    public     double     Excl             = 0;
    public     double     Incl             = 0;
}
