/*
 * Holds one max-per-customer row: StockCode, LinkCode, MaxQty and current prices.
 * Original_PriceExcl and Original_PriceIncl are separate fields, so changing PriceExcl or
 * PriceIncl leaves them as they were.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Max-per-customer price grid row (held in GENESIS.MAXCUSTGRID).
 */
public class MaxCustGrid implements Serializable {
    public     String     StockCode        = "";
    public     String     LinkCode         = "";
    public     double     MaxQty           = 0;
    public     double     PriceExcl        = 0;
    public     double     PriceIncl        = 0;
    public     double     Original_PriceExcl = 0;
    public     double     Original_PriceIncl = 0;
}
