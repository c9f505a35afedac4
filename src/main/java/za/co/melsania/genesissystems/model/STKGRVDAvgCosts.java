/*
 * Carries the inputs and results of an average-cost recalculation for one GRV line as public
 * fields. The class computes nothing, so the Curr, Recv and New groups hold only what a caller
 * stores, with no link enforced between them; everything starts at empty text or 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * GRV average-cost recalculation row.
 */
public class STKGRVDAvgCosts implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     TXTP             = "";
    public     String     GRVNO            = "";
    public     String     ACCOUNT          = "";
    public     String     SubAccount       = "";
    public     String     StockCode        = "";
    public     String     LinkCode         = "";
    public     String     Description1     = "";
    /**
     * Units and CostDecimal are int, matching STKMaster.UNITS and COSTDECIMAL, while
     * STKGRVDETL.UNITS is a double, so filling Units from a GRV line needs a cast that truncates,
     * e.g. 2.5 becomes 2.
     */
    public     int        Units            = 0;
    public     int        CostDecimal      = 0;
    public     double     Onhand           = 0;
    /**
     * These item-cost fields share their names and double type with STKMaster, so copying the
     * current values across is a plain assignment.
     */
    public     double     LastCostExcl     = 0;
    public     double     LastCostIncl     = 0;
    public     double     AvgCostExcl      = 0;
    public     double     AvgCostIncl      = 0;
    public     double     BuyCostExcl      = 0;
    public     double     BuyCostIncl      = 0;
    public     double     RebateAvgExcl    = 0;
    public     double     RebateLastExcl   = 0;
    public     double     RecvQty          = 0;
    public     double     RecvFreeQty      = 0;
    public     double     RecvUnitQty      = 0;
    public     double     RecvUnitFreeQty  = 0;
    public     double     RecvCostExcl     = 0;
    public     double     RecvRebAmnt      = 0;
    public     double     RecvUnitCostEx   = 0;
    public     double     RecvUnitRebAmnt  = 0;
    public     double     RecvTotalExcl    = 0;
    public     double     CurrStkValue     = 0;
    public     double     CurrRebValue     = 0;
    public     double     NewOnhand        = 0;
    public     double     NewValue         = 0;
    public     double     NewRebValue      = 0;
    public     double     NewUnitAvgCost   = 0;
    public     double     NewUnitRebAmnt   = 0;
    public     double     CostedRebate     = 0;
    public     double     AvgCostAdjValue  = 0;
}
