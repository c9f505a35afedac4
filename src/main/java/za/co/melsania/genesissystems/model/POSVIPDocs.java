/*
 * Summarises one document for a VIP: its CO, SourceBranch, TxTp and DocNo, an int VIPNo and
 * TranDate, cost and document totals, Profit and GP, a parallel set of House figures, and int
 * Points.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * VIP loyalty document summary.
 */
public class POSVIPDocs implements Serializable {
    public     String     CO               = "";
    public     String     SourceBranch     = "";
    public     String     TxTp             = "";
    public     String     DocNo            = "";
    public     int        VIPNo            = 0;
    public     String     TranDate         = "";
    public     double     TotCostExcl      = 0;
    public     double     TotCostIncl      = 0;
    public     double     DocTotalExcl     = 0;
    public     double     DocTotalIncl     = 0;
    /**
     * Profit, GP and the House results are stored values, not derived from the totals here. A
     * writer that changes a total must set them again.
     */
    public     double     Profit           = 0;
    public     double     GP               = 0;
    public     double     HouseExcl        = 0;
    public     double     HouseIncl        = 0;
    public     double     HouseCostExcl    = 0;
    public     double     HouseCostIncl    = 0;
    public     double     HouseProfit      = 0;
    public     double     HouseGP          = 0;
    public     int        Points           = 0;
}
