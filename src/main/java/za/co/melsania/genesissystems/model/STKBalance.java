/*
 * Holds one balance row per CO, BRANCH, STOCKCODE and WH. It has Onhand and separate doubles for
 * PurOrder, Consignment, SalesOrder, Laybye, Intransit and Dispatch, plus the last GRV, invoice,
 * supplier and cost, int Cases and Weight.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Stock on-hand balance per WH.
 */
public class STKBalance implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     STOCKCODE        = "";
    public     String     WH               = "";
    /**
     * Onhand is stored apart from the order, laybye and transit quantities. No available figure is
     * derived from them here, so each must be updated on its own.
     */
    public     double     Onhand           = 0;
    public     String     LastGRVNo        = "";
    public     double     LastCostExcl     = 0;
    public     String     LastSupplier     = "";
    public     int        Cases            = 0;
    public     double     Weight           = 0;
    public     double     PurOrder         = 0;
    public     String     LastInvoiceNo    = "";
    public     double     Consignment      = 0;
    public     double     SalesOrder       = 0;
    public     double     Laybye           = 0;
    public     double     Intransit        = 0;
    public     double     Dispatch         = 0;
}
