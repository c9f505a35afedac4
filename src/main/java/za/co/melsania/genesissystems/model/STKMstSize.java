/*
 * Holds one size variant of a stock item as public fields: SIZECODE with its own quantity, cost
 * and sell figures, all doubles starting at 0. STKLIVE names its matching field SizeCode, so
 * copying by exact field name misses it.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Stock size variant.
 */
public class STKMstSize implements Serializable {
    public     String     STOCKCODE        = "";
    public     String     LINKCODE         = "";
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     SIZECODE         = "";
    public     double     Quantity         = 0;
    public     double     SellIncl         = 0;
    public     double     SellExcl         = 0;
    public     double     CostIncl         = 0;
    public     double     CostExcl         = 0;
}
