/*
 * Holds one day's figures for a stock item: CO, Branch, StockCode and LinkCode with int Period and
 * DayNo, then GRV quantities, totals and rebate, sale quantity, cost and value, and the
 * promotional share of sales.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Per-day stock sales/GRV stats.
 */
public class STKDailyStats implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     StockCode        = "";
    public     String     LinkCode         = "";
    public     int        Period           = 0;
    public     int        DayNo            = 0;
    /**
     * Units is an int while every quantity and value is a double, so Units holds only whole
     * numbers.
     */
    public     int        Units            = 0;
    public     double     GrvRebAmnt       = 0;
    public     double     GrvQty           = 0;
    public     double     GrvLinkQty       = 0;
    public     double     GrvTotalExcl     = 0;
    /**
     * RebateExcl and GrvRebAmnt are separate stored doubles; neither is derived from the other or
     * from GrvTotalExcl here.
     */
    public     double     RebateExcl       = 0;
    public     double     SaleQty          = 0;
    public     double     LinkQty          = 0;
    public     double     SaleCostex       = 0;
    public     double     SaleExcl         = 0;
    public     double     PromoQty         = 0;
    public     double     PromoCost        = 0;
    public     double     PromoSale        = 0;
    public     double     PromoLinkQty     = 0;
}
