/*
 * Serializable record of kit sales figures for one stock code, carrying CO, Branch, DayNo and
 * Period alongside sale and return quantity and money totals held as doubles, plus DTO user,
 * device, time and date strings.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Kit sales stats.
 */
public class STKKitSales implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     StockCode        = "";
    public     int        DayNo            = 0;
    public     int        Period           = 0;
    public     double     SaleQty          = 0;
    public     double     SaleCostex       = 0;
    public     double     SaleExcl         = 0;
    public     double     RebateExcl       = 0;
    public     String     DTOUser          = "";
    public     String     DTOMacID         = "";
    public     String     DTOTime          = "";
    /**
     * Time and date are kept as text rather than date types, so their format is whatever the
     * filling code writes; every field starts empty or zero, never null.
     */
    public     String     DTODate          = "";
    public     double     ReturnRebate     = 0;
    public     double     ReturnQty        = 0;
    public     double     ReturnCostex     = 0;
    public     double     ReturnExcl       = 0;
}
