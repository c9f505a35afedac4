package za.co.melsania.genesissystems.control;

import android.util.SparseArray;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.AppTrigger;
import za.co.melsania.genesissystems.model.CRDMaster;
import za.co.melsania.genesissystems.model.CRDTxan;
import za.co.melsania.genesissystems.model.GLGPosting;
import za.co.melsania.genesissystems.model.PURORDDET;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKDailyStats;
import za.co.melsania.genesissystems.model.STKGLOG;
import za.co.melsania.genesissystems.model.STKGRVDAvgCosts;
import za.co.melsania.genesissystems.model.STKGRVDETL;
import za.co.melsania.genesissystems.model.STKGRVDPrice;
import za.co.melsania.genesissystems.model.STKGRVHCHG;
import za.co.melsania.genesissystems.model.STKGRVHEAD;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.STKTxan;
import za.co.melsania.genesissystems.model.SysAudit;
import za.co.melsania.genesissystems.model.SysTxTp;

/**
 * Document posting helpers. SaveGRV writes through the supplied database helpers one call at a
 * time, so earlier writes stay in place when a later step fails or throws.
 */
public class DocumentUtil {

    // Saves a goods received note: fills in the header and lines, updates stock, costs, prices and
    // ledgers, and returns a result array (0 = status code, 1 = message, 2 = GRV number).
    public SparseArray<String> SaveGRV(hubDB HubDb, documentDB DocDb, stockDB StockDb, accountDB AccountDb, CRDMaster CRDMaster, String DocPrefix, STKGRVHEAD GRV, List<STKGRVDETL> GRVDetails, String DEFAULTSAPUSER) {

        int i;
        // Index 2 is filled only on a successful save with trigger, or as an empty string in the
        // catch block.
        SparseArray<String> Result =  new SparseArray<String>();
        Result.put(0, "X-000");
        Result.put(1, "Failed To Connect");

        // Stock transactions are only collected here. They are written in one batch after the
        // header saves.
        List<STKTxan> STKTxans = new ArrayList<STKTxan>();
        List<STKGRVHCHG> STKGRVHCHGs = new ArrayList<STKGRVHCHG>();

        boolean GLPostingEnabled = false;

        try {

            //region GET CO PARAM

            GLPostingEnabled = Utils.Number_Map_String(GENESIS.CO_Param, 20).equalsIgnoreCase("Y");

            int StockGRVDebitCodes = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 14));
            int StockGRVCreditCodes = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 15));

            int CostDecimal = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 41));
            // A missing or non-positive cost precision falls back to 2. Quantity precision has no
            // fallback.
            if (CostDecimal <= 0) CostDecimal = 2;

            int QtyDecimal = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 39));

            SysTxTp TXTP = HubDb.getSysTxtp("STK", GRV.TXTP);

            Date CurrentDate = new Date();
            String DC = "D";

            // A null TXTP throws here, before the header checks, and is reported through the catch
            // block. Only STKGRV is a debit. Every other type, including STKIBI, is a credit.
            if (GRV.TXTP.equalsIgnoreCase("STKGRV"))
            {
                DC = "D";
            }
            else
            {
                DC = "C";
            }

            // Uses the transaction type description when there is one, and "Receiving" otherwise.
            String GLDescription = "Receiving";
            if (TXTP != null)
            {
                if (TXTP.TxTpDesc != null && !TXTP.TxTpDesc.isEmpty()) {
                    GLDescription = TXTP.TxTpDesc;
                }
            }

            Calendar DateCalendar = Calendar.getInstance();
            try {
                DateCalendar.setTime(CurrentDate);
            } catch (Exception Ex1) {
                Ex1.fillInStackTrace();
            }

            //GET DOCNO IF NOT SPECIFIED
            if (GRV.GRVNO == null || GRV.GRVNO.isEmpty()) {

                // A generated number of "0" is blanked. A blank number is then rejected by the
                // GRVNO check below rather than saved.
                GRV.GRVNO = HubDb.GenerateDocNo(GRV.CO, GRV.Branch, GRV.TXTP, DocPrefix, "", "");
                if (GRV.GRVNO.equalsIgnoreCase("0")) {
                    GRV.GRVNO = "";
                }

                // Regenerates until a number not already on file comes back. The loop only ends on
                // an unused number.
                while (DocDb.checkSTKGRVHEAD_CodeExist(GRV.CO, GRV.Branch, GRV.TXTP, GRV.GRVNO)) {
                    GRV.GRVNO = HubDb.GenerateDocNo(GRV.CO, GRV.Branch, GRV.TXTP, DocPrefix, "", "");
                }
            }

            //FINISHING TOUCHES
            int DayNo = 0;
            int Period = 0;

            try {

                // The document date must be yyyy/MM/dd. If it does not parse, DayNo and Period
                // stay 0, so the header and lines get period 0 and daily stats are skipped.
                Date DocDate = Utils.String2Date("yyyy/MM/dd", GRV.GRVDATE);
                if (DocDate != null) {
                    String sDay = GENESIS.dayNoFormat.format(DocDate);
                    DayNo = Utils.String2Int(sDay);

                    String sPeriod = GENESIS.APFormat.format(DocDate);
                    Period = Utils.String2Int(sPeriod);
                }
            } catch (Exception ex2) {
                ex2.fillInStackTrace();
            }

            //endregion
            //region CHECKING

            if (GRV.CO == null || GRV.CO.isEmpty()) {
                Result.put(0, "X");
                Result.put(1, "Missing [CO] On Header!");

                return Result;
            }

            if (GRV.Branch == null || GRV.Branch.isEmpty()) {
                Result.put(0, "X");
                Result.put(1, "Missing [BRANCH] On Header!");

                return Result;
            }

            if (GRV.TXTP == null || GRV.TXTP.isEmpty()) {
                Result.put(0, "X");
                Result.put(1, "Missing [TXTP] On Header!");

                return Result;
            }

            if (GRV.GRVNO == null || GRV.GRVNO.isEmpty()) {
                Result.put(0, "X");
                Result.put(1, "Missing [GRVNO] On Header!");

                return Result;
            }

            if (GRV.Account == null || GRV.Account.isEmpty()) {
                Result.put(0, "X");
                Result.put(1, "Missing [ACCOUNT] On Header!");

                return Result;
            }

            //endregion
            //region GRV DETAILS

            GRV.AP = Period;

            i = 0;
            // Lines are renumbered from 1 in list order, and any incoming LINENO is overwritten.
            for (STKGRVDETL STKGRVDETL : GRVDetails) {
                i = i + 1;

                STKGRVDETL.CO = GRV.CO;
                STKGRVDETL.Branch = GRV.Branch;
                STKGRVDETL.Account = GRV.Account;
                // SubAccount takes the header Account, not the header SUBAccount.
                STKGRVDETL.SubAccount = GRV.Account;
                STKGRVDETL.DTODate = GENESIS.dateFormat.format(new Date());
                STKGRVDETL.DTOTime = GENESIS.timeFormat.format(new Date());
                STKGRVDETL.DTOUser = DEFAULTSAPUSER;
                STKGRVDETL.DTOMacID = GENESIS.DEVICE_ID;
                STKGRVDETL.Status = "A";
                STKGRVDETL.LINENO = i;

                STKGRVDETL.TXTP = GRV.TXTP;
                STKGRVDETL.GRVNO = GRV.GRVNO;
                STKGRVDETL.AP = GRV.AP;

                // A line with no warehouse takes the header warehouse. The stock balance below is
                // keyed by this value.
                if(STKGRVDETL.WH == null || STKGRVDETL.WH.isEmpty()){
                    STKGRVDETL.WH = GRV.WH;
                }

                documentDB DocDB = DocDb;
                DocDB.updateSTKGRVDETL_ID(STKGRVDETL);


                // Only status "9" or "C" posts stock, costs and prices. Other statuses only store
                // the line and header. GRVSTATUS must not be null.
                if (GRV.GRVSTATUS.equalsIgnoreCase("9") || GRV.GRVSTATUS.equalsIgnoreCase("C")) {


                    //region POSTING

                    stockDB STKDB = StockDb;
                    STKMaster master = STKDB.getSTKMaster(STKGRVDETL.CO, STKGRVDETL.Branch, STKGRVDETL.STOCKCODE, STKGRVDETL.LINKCODE);

                    if (master == null) {
                        master = new STKMaster();
                    }

                    double TaxRate = Utils.sld_GetVATRate(HubDb, master.VATCODE);

                    // A zero pack size is forced to 1 so the cases division below cannot divide by
                    // zero. This also covers the blank master used when the item is missing.
                    if (master.PackCase == 0)
                        master.PackCase = 1;
                    if (master.CasePall == 0)
                        master.CasePall = 1;

                    STKGRVDETL.CostDecimal = master.COSTDECIMAL;
                    STKGRVDETL.QtyDecimal = master.QTYDECIMAL;

                    // Free quantity moves stock but is not paid for. Example: 10 paid plus 2 free
                    // moves 12 units, while AmountExcl below uses only the 10.
                    double RecvQty = STKGRVDETL.RECVQTY + STKGRVDETL.RECVFREEQTY;
                    double RecvPrice = STKGRVDETL.RECVPRICE;

                    double DocDiscounts = STKGRVDETL.DocDiscounts;
                    double DocCharges = STKGRVDETL.DocCharges;

                    double BaseCost = RecvPrice;
                    SparseArray<Double> LineDiscountSums = DocDb.sagrv_Sum_LineDiscounts(STKGRVDETL.CO, STKGRVDETL.Branch, STKGRVDETL.TXTP, STKGRVDETL.GRVNO, STKGRVDETL.STOCKCODE, STKGRVDETL.LINKCODE);
                    double LineDiscounts;
                    // A null or "I" tax indicator takes discount sum 4, and any other value takes
                    // sum 3. A null value still throws at the cost split below.
                    if (GRV.TAXINDICATOR != null && !GRV.TAXINDICATOR.equalsIgnoreCase("I")) {
                        LineDiscounts = Utils.Number_Map_Double(LineDiscountSums, 3);
                    } else {
                        LineDiscounts = Utils.Number_Map_Double(LineDiscountSums, 4);
                    }

                    BaseCost = BaseCost - LineDiscounts;

                    // Document-level discounts and charges are folded into the unit cost only when
                    // the line has no BASETYPE.
                    if(STKGRVDETL.BASETYPE == null || STKGRVDETL.BASETYPE.isEmpty())
                    {
                        BaseCost = BaseCost - DocDiscounts + DocCharges;
                    }

                    // AvgCost is the exclusive unit cost, InclCost the inclusive one
                    double InclCost;
                    double AvgCost;
                    // Works out both unit costs from BaseCost and the line tax rate, rounded to 5
                    // places. Exclusive example: 100 at 15% gives InclCost 115. Inclusive example:
                    // 115 at 15% gives AvgCost 100. TAXINDICATOR must not be null here.
                    if (!GRV.TAXINDICATOR.equalsIgnoreCase("I")) {
                        InclCost = BaseCost * ((STKGRVDETL.TAXRATE / 100.0) + 1);
                        InclCost = Utils.sg_RoundTo(InclCost, 5);
                        AvgCost = BaseCost;
                    } else {
                        AvgCost = BaseCost / ((STKGRVDETL.TAXRATE / 100.0) + 1);
                        AvgCost = Utils.sg_RoundTo(AvgCost, 5);
                        InclCost = BaseCost;
                    }

                    //UPDATE PURORDDET
                    try {
                        // The purchase order is updated only for lines with an order number.
                        // Errors are swallowed so a failing order update does not stop stock
                        // posting. Received quantities overwrite the order values and do not add
                        // to them.
                        if (STKGRVDETL.ORDERNO > 0) {

                            PURORDDET PURORDDET = DocDb.getPURORDDET(STKGRVDETL.CO, STKGRVDETL.Branch, STKGRVDETL.ORDERNO, STKGRVDETL.STOCKCODE, STKGRVDETL.LINKCODE);
                            if (PURORDDET != null) {

                                PURORDDET.GRVQUANTITY = STKGRVDETL.RECVQTY;
                                PURORDDET.RECVQTY = STKGRVDETL.RECVQTY;
                                PURORDDET.RECFREEQTY = STKGRVDETL.RECVFREEQTY;
                                PURORDDET.LinkRecvFreeQty = STKGRVDETL.RECVFreeLinkQty;

                                // The ordered quantity and price are copied back onto the GRV line
                                // for reference.
                                STKGRVDETL.ORDERQTY = PURORDDET.QUANTITY;
                                STKGRVDETL.ORDERFREEQTY = PURORDDET.FREEQTY;
                                STKGRVDETL.ORDERPRICE = PURORDDET.PRICE;

                                DocDb.updatePURORDDET(PURORDDET);

                                HubDb.createAppTrigger(STKGRVDETL.CO, STKGRVDETL.Branch, "PURORD", "UPDATE", "", String.valueOf(STKGRVDETL.ORDERNO), "", "", "", "", "");
                            }
                        }
                    } catch (Exception Ex3) {
                        Ex3.fillInStackTrace();
                    }

                    //PROCESS STOCK
                    double Cases = RecvQty / master.PackCase;
                    double Weight = STKGRVDETL.RecvWeight;
                    double MovementQty = RecvQty;
                    boolean IsGRV = STKGRVDETL.TXTP.equalsIgnoreCase("STKGRV");
                    if (!IsGRV) {
                        MovementQty = RecvQty * -1;
                        Cases = STKGRVDETL.RecvCases * -1;
                        Weight = STKGRVDETL.RecvWeight * -1;
                    }

                    STKBalance STKBAL = STKDB.CalcSTKBalance(STKGRVDETL.CO, STKGRVDETL.Branch, STKGRVDETL.STOCKCODE, STKGRVDETL.WH);
                    if (STKBAL == null) {
                        STKBAL = new STKBalance();
                        STKBAL.STOCKCODE = STKGRVDETL.STOCKCODE;
                        STKBAL.CO = STKGRVDETL.CO;
                        STKBAL.BRANCH = STKGRVDETL.Branch;
                        STKBAL.WH = STKGRVDETL.WH;
                    }

                    // On-hand before this line moves. It is the opening quantity for the average
                    // cost below and the snapshot stored on the transaction.
                    double BookedQty = STKBAL.Onhand;

                    STKBAL.LastGRVNo = GRV.GRVNO;
                    STKBAL.LastCostExcl = STKGRVDETL.RECVPRICE;
                    STKBAL.LastSupplier = GRV.Account;
                    // The cast truncates partial cases: 30 units at PackCase 12 gives 2.5, which
                    // adds 2.
                    STKBAL.Cases = STKBAL.Cases + (int) Cases;
                    STKBAL.Weight = STKBAL.Weight + Weight;
                    STKBAL.Onhand = STKBAL.Onhand + MovementQty;

                    // Outstanding order quantity goes down by the movement and is clamped at zero.
                    // For non-GRV types the movement is negative, so it goes up.
                    if (STKGRVDETL.ORDERNO > 0) {
                        STKBAL.PurOrder = STKBAL.PurOrder - MovementQty;

                        if (STKBAL.PurOrder < 0.00)
                            STKBAL.PurOrder = 0.00;
                    }

                    StockDb.updateSTKBalance(STKBAL);

                    HubDb.createAppTrigger(STKBAL.CO, STKBAL.BRANCH, "STKBAL", "UPDATE", "", "", STKBAL.STOCKCODE, "", "", "", "");

                    double AmountExcl = Utils.sg_RoundTo((STKGRVDETL.RECVQTY * AvgCost) , 2);
                    // Tax is the rounded inclusive total minus the exclusive total. Example: 10 ×
                    // 100 = 1000 and 10 × 115 = 1150 gives tax 150.
                    double AmountTax = Utils.sg_RoundTo(Utils.sg_RoundTo((STKGRVDETL.RECVQTY * InclCost) , 2) - AmountExcl, 2);
                    STKTxan STKTXAN = Utils.GetSTKTxan(STKGRVDETL, GRV);
                    STKTXAN.QTY = Utils.sg_RoundTo(RecvQty, QtyDecimal);
                    STKTXAN.LINKQTY = Utils.sg_RoundTo(STKGRVDETL.UNITS * RecvQty, QtyDecimal);
                    STKTXAN.PRICE = Utils.sg_RoundTo(AvgCost, CostDecimal);
                    STKTXAN.AMOUNT = Utils.sg_RoundTo(AmountExcl, CostDecimal);
                    STKTXAN.TAXAMOUNT = Utils.sg_RoundTo(AmountTax, CostDecimal);
                    // These cost fields hold the master values as read at the start of this line,
                    // before the family cost update further down.
                    STKTXAN.LastCostExcl = master.LastCostExcl;
                    STKTXAN.LastCostIncl = master.LastCostIncl;
                    STKTXAN.AVGCostExcl = master.AvgCostExcl;
                    STKTXAN.AVGCostIncl = master.AvgCostIncl;
                    STKTXAN.Onhand = BookedQty;
                    STKTXAN.DETAILS = GLDescription;

                    // A TRANDATE already set on the transaction is kept. Only an empty one is
                    // filled with today.
                    if (STKTXAN.TRANDATE.isEmpty()) {
                        STKTXAN.TRANDATE = GENESIS.dateFormat.format(CurrentDate);
                    }
                    STKTXAN.TRANTIME = GENESIS.timeFormat.format(CurrentDate);
                    STKTXAN.DRCR = DC;
                    STKTXAN.VersionNo = GENESIS.APP_VERSION;
                    STKTXAN.DTODate = GENESIS.dateFormat.format(new Date());
                    STKTXAN.DTOTime = GENESIS.timeFormat.format(new Date());
                    STKTXAN.DTOUser = DEFAULTSAPUSER;
                    STKTXAN.DTOMacID = GENESIS.DEVICE_ID;
                    STKTxans.add(STKTXAN);

                    // Stock types K and X never update daily stats.
                    if (!STKGRVDETL.STOCKTYPE.equalsIgnoreCase("K") &&
                            !STKGRVDETL.STOCKTYPE.equalsIgnoreCase("X")) {
                        if (STKGRVDETL.TXTP.equalsIgnoreCase("STKGRV") && DayNo > 0) {
                            STKDailyStats DailyStats = StockDb.getSTKDailyStats(STKGRVDETL.CO, STKGRVDETL.Branch, STKGRVDETL.STOCKCODE, STKGRVDETL.LINKCODE, GRV.AP, DayNo);
                            if (DailyStats == null) {
                                DailyStats = new STKDailyStats();
                            }

                            DailyStats.CO = STKGRVDETL.CO;
                            DailyStats.Branch = STKGRVDETL.Branch;
                            DailyStats.StockCode = STKGRVDETL.STOCKCODE;
                            DailyStats.LinkCode = STKGRVDETL.LINKCODE;
                            DailyStats.Period = STKGRVDETL.AP;
                            DailyStats.DayNo = DayNo;
                            DailyStats.Units = Utils.String2Int(STKGRVDETL.UNITS + "");

                            double CalculateCost = BaseCost;
                            double CalcRebateAmnt = Utils.sg_RoundTo(STKGRVDETL.REBATECOST * RecvQty, 2);
                            double CalculateQty = RecvQty;
                            double CalculateLinkQty = STKGRVDETL.UNITS * RecvQty;

                            // Only STKGRV reaches this point, so quantity, link quantity and cost
                            // are always stored negated. The rebate amount is added unsigned.
                            if (STKGRVDETL.TXTP.equalsIgnoreCase("STKGRV")) {
                                CalculateQty = RecvQty * -1;
                                CalculateCost = BaseCost * -1;
                                CalculateLinkQty = CalculateLinkQty * -1;
                            } else {
                                CalculateQty = RecvQty;
                                CalculateCost = BaseCost;
                            }

                            DailyStats.GrvRebAmnt += CalcRebateAmnt;
                            DailyStats.GrvQty = DailyStats.GrvQty + CalculateQty;
                            DailyStats.GrvLinkQty = DailyStats.GrvLinkQty + CalculateLinkQty;
                            DailyStats.GrvTotalExcl = DailyStats.GrvTotalExcl + CalculateCost;
                            StockDb.updateSTKDailyStats(DailyStats, false);
                        }
                    }


                    // Cost revaluation, GL revaluation, price rules and master cost updates run
                    // only for a positive received quantity.
                    if (RecvQty > 0) {

                        //REVALUE ONHAND
                        double EnteredQty = STKGRVDETL.RECVQTY * STKGRVDETL.UNITS;
                        double GRVFreeQty = STKGRVDETL.RECVFREEQTY * STKGRVDETL.UNITS;

                        double GRVCostExcl = AvgCost;
                        double GRVRebExcl = 0.00;

                        // A free-stock GRV receives at zero cost, which pulls the average cost
                        // down.
                        if (GRV.FreeStockGRV.equalsIgnoreCase("Y")) {
                            GRVCostExcl = 0.00;
                        }
                        if (GRVCostExcl == 0.00) {
                            GRVCostExcl = 0.00;
                        }

                        // Cost is charged on the paid quantity but spread over paid plus free
                        // units. Example: RECVQTY 10 at 120, RECVFREEQTY 2, UNITS 6 gives total
                        // 1200 over 72 units, which is 16.67 per unit.
                        double TotalGRVCostExcl = STKGRVDETL.RECVQTY * GRVCostExcl;
                        TotalGRVCostExcl = Utils.sg_RoundTo(TotalGRVCostExcl, master.COSTDECIMAL);

                        double TotalRebAmntExcl = STKGRVDETL.RECVQTY * GRVRebExcl;
                        TotalRebAmntExcl = Utils.sg_RoundTo(TotalRebAmntExcl, master.COSTDECIMAL);

                        double PerItemGRVCostExcl = 0.00;
                        double PerItemRebExcl = 0.00;

                        if (TotalGRVCostExcl != 0.00) {
                            double Quantities = EnteredQty + GRVFreeQty;
                            if (Quantities != 0.00) {
                                PerItemGRVCostExcl = TotalGRVCostExcl / Quantities;
                                PerItemGRVCostExcl = Utils.sg_RoundTo(PerItemGRVCostExcl, master.COSTDECIMAL);
                            }
                        }

                        if (TotalRebAmntExcl != 0.00) {
                            double Quantities = EnteredQty + GRVFreeQty;
                            if (Quantities != 0.00) {
                                PerItemRebExcl = TotalRebAmntExcl / Quantities;
                                PerItemRebExcl = Utils.sg_RoundTo(PerItemRebExcl, master.COSTDECIMAL);
                            }
                        }

                        // Existing stock is valued at the master's average per base unit times the
                        // quantity booked before this line.
                        double CurrentStockValue = (master.AvgCostExcl / STKGRVDETL.UNITS) * BookedQty;
                        CurrentStockValue = Utils.sg_RoundTo(CurrentStockValue, master.COSTDECIMAL);

                        double CurrentRebValue = (master.RebateAvgExcl / STKGRVDETL.UNITS) * BookedQty;
                        CurrentRebValue = Utils.sg_RoundTo(CurrentRebValue, master.COSTDECIMAL);

                        double CostedRebate = 0.00;

                        // Revaluation applies only when stock on hand is already negative. The
                        // negative units are re-costed at the new receipt cost. Example: BookedQty
                        // -4, old avg 10, new cost 12, UNITS 1 gives PerItemAvgAdj 2 and Revalue
                        // -8.
                        double PerItemAvgAdj = (GRVCostExcl - master.AvgCostExcl) / STKGRVDETL.UNITS;
                        double Revalue = 0.00;
                        PerItemAvgAdj = Utils.sg_RoundTo(PerItemAvgAdj, master.COSTDECIMAL);
                        double Qtys = Utils.sg_RoundTo(BookedQty, 2);
                        if(Qtys < 0) {
                            if (PerItemAvgAdj != 0.00) {
                                Revalue = PerItemAvgAdj * BookedQty;
                            }
                        }

                        double NewOnhand = 0.00;
                        double NewValue = 0.00;
                        double NewRebValue = 0.00;

                        // STKGRV and STKIBI add to stock and value. Every other type subtracts.
                        if (GRV.TXTP.equalsIgnoreCase("STKGRV"))
                        {
                            NewOnhand = BookedQty + EnteredQty + GRVFreeQty;
                            NewValue = CurrentStockValue + Revalue + TotalGRVCostExcl;
                            NewRebValue = CurrentRebValue + TotalRebAmntExcl;
                        }
                        else if (GRV.TXTP.equalsIgnoreCase("STKIBI"))
                        {
                            NewOnhand = BookedQty + EnteredQty + GRVFreeQty;
                            NewValue = CurrentStockValue + Revalue + TotalGRVCostExcl;
                            NewRebValue = CurrentRebValue + TotalRebAmntExcl;
                        }
                        else
                        {
                            NewOnhand = BookedQty - (EnteredQty + GRVFreeQty);
                            NewValue = CurrentStockValue - Revalue - TotalGRVCostExcl;
                            NewRebValue = CurrentRebValue - TotalRebAmntExcl;
                        }

                        double NewAvgCostExcl = PerItemGRVCostExcl;
                        double NewRebateAvg = PerItemRebExcl;
                        // The blended average is only computed when the new on-hand is positive.
                        // Otherwise, or when the result is zero or below, the per-item receipt
                        // cost is used. Example: 20 on hand at 10 (value 200) plus 10 received at
                        // 16 (160) gives 360 / 30 = 12.
                        if(NewOnhand > 0)
                        {
                            NewAvgCostExcl = 0.00;
                            if (NewValue != 0.00) {
                                NewAvgCostExcl = NewValue / NewOnhand;
                                NewAvgCostExcl = Utils.sg_RoundTo(NewAvgCostExcl, master.COSTDECIMAL);
                            }
                        }

                        if(NewOnhand > 0)
                        {
                            NewRebateAvg = 0.00;
                            if (NewRebValue != 0.00) {
                                NewRebateAvg = NewRebValue / NewOnhand;
                                NewRebateAvg = Utils.sg_RoundTo(NewRebateAvg, master.COSTDECIMAL);
                            }
                        }

                        if (NewAvgCostExcl <= 0.00) {
                            NewAvgCostExcl = PerItemGRVCostExcl;
                        }
                        if (NewRebateAvg <= 0.00) {
                            NewRebateAvg = PerItemRebExcl;
                        }

                        // The inclusive average uses the line tax rate, not the VAT rate looked up
                        // from the master.
                        double NewAvgCostIncl = NewAvgCostExcl * ((STKGRVDETL.TAXRATE / 100.0) + 1);
                        NewAvgCostIncl = Utils.sg_RoundTo(NewAvgCostIncl, master.COSTDECIMAL);

                        boolean Updated = true;

                        STKGRVDAvgCosts GRVDAvgCosts = new STKGRVDAvgCosts();
                        GRVDAvgCosts.CO = STKGRVDETL.CO;
                        GRVDAvgCosts.Branch = STKGRVDETL.Branch;
                        GRVDAvgCosts.TXTP = STKGRVDETL.TXTP;
                        GRVDAvgCosts.GRVNO = STKGRVDETL.GRVNO;
                        GRVDAvgCosts.ACCOUNT = STKGRVDETL.Account;
                        GRVDAvgCosts.SubAccount = STKGRVDETL.Account;

                        GRVDAvgCosts.StockCode = STKGRVDETL.STOCKCODE;
                        GRVDAvgCosts.LinkCode = STKGRVDETL.LINKCODE;
                        GRVDAvgCosts.Description1 = STKGRVDETL.DESCRIPTION1;

                        GRVDAvgCosts.Units = master.UNITS;
                        GRVDAvgCosts.CostDecimal = master.COSTDECIMAL;

                        GRVDAvgCosts.Onhand = BookedQty;

                        GRVDAvgCosts.LastCostExcl = master.LastCostExcl;
                        GRVDAvgCosts.LastCostIncl = master.LastCostIncl;
                        GRVDAvgCosts.AvgCostExcl = master.AvgCostExcl;
                        GRVDAvgCosts.AvgCostIncl = master.AvgCostIncl;
                        GRVDAvgCosts.BuyCostExcl = master.BuyCostExcl;
                        GRVDAvgCosts.BuyCostIncl = master.BuyCostIncl;
                        GRVDAvgCosts.RebateAvgExcl = master.RebateAvgExcl;
                        GRVDAvgCosts.RebateLastExcl = master.RebateLastExcl;
                        GRVDAvgCosts.RecvQty = STKGRVDETL.RECVQTY;
                        GRVDAvgCosts.RecvFreeQty = STKGRVDETL.RECVFREEQTY;
                        GRVDAvgCosts.RecvUnitQty = EnteredQty;
                        GRVDAvgCosts.RecvUnitFreeQty = GRVFreeQty;
                        GRVDAvgCosts.RecvCostExcl = GRVCostExcl;
                        GRVDAvgCosts.RecvRebAmnt = TotalRebAmntExcl;
                        GRVDAvgCosts.RecvUnitCostEx = PerItemGRVCostExcl;
                        GRVDAvgCosts.RecvUnitRebAmnt = PerItemRebExcl;
                        GRVDAvgCosts.RecvTotalExcl = TotalGRVCostExcl;
                        GRVDAvgCosts.CurrStkValue = CurrentStockValue;
                        GRVDAvgCosts.CurrRebValue = CurrentRebValue;
                        GRVDAvgCosts.NewOnhand = NewOnhand;
                        GRVDAvgCosts.NewValue = NewValue;
                        GRVDAvgCosts.NewRebValue = NewRebValue;
                        GRVDAvgCosts.NewUnitAvgCost = NewAvgCostExcl;
                        GRVDAvgCosts.NewUnitRebAmnt = NewRebateAvg;
                        GRVDAvgCosts.CostedRebate = CostedRebate;
                        GRVDAvgCosts.AvgCostAdjValue = Revalue;

                        // GL revaluation is posted only when the average-cost record saved and GL
                        // posting is on.
                        Updated = DocDb.updateSTKGRVDAvgCosts(GRVDAvgCosts);
                        if (Updated && GLPostingEnabled) {

                            int GL = 0;
                            boolean Checked = false;
                            // Draws trace numbers until one is not already used by a GL
                            // transaction.
                            do {

                                String GLTrac = HubDb.GenerateDocNo(GRV.CO, GRV.Branch, "GLGTRC", "GLG");
                                GL = Utils.String2Int(GLTrac);
                                Checked = DocDb.checkGLGAccTxans_CodeExist(GRV.CO, GRV.Branch, GL);

                            } while (Checked);

                            //GENERATE GL POSTINGS
                            double Rev = GRVDAvgCosts.AvgCostAdjValue;
                            String Description = "";
                            String DebitCR = "";
                            String GLDC = "";
                            // The amount is always posted positive, and the sign sets the side. A
                            // negative revalue credits the debit codes and debits the credit
                            // codes, and a positive revalue does the reverse. A zero revalue still
                            // posts two zero-amount entries marked positive.
                            if (Rev < 0)
                            {
                                Rev = Rev * -1;
                                Description = "GRV Avg.Cost Negative Revalue : " + GRVDAvgCosts.StockCode;

                                DebitCR = "D";
                                GLDC = "C";
                            }
                            else
                            {
                                Description = "GRV Avg.Cost Positive Revalue : " + GRVDAvgCosts.StockCode;

                                DebitCR = "C";
                                GLDC = "D";
                            }

                            DocDb.postGL(StockGRVDebitCodes, GL, GRV.AP, GRV.CO, GRV.Branch, GLDC, GRV.GRVDATE, "STKCPV", GRV.TXTP, GRV.GRVNO,
                                    GRV.Account, Description, GRVDAvgCosts.StockCode, Rev);
                            DocDb.postGL(StockGRVCreditCodes, GL, GRV.AP, GRV.CO, GRV.Branch, DebitCR, GRV.GRVDATE, "STKCPV", GRV.TXTP, GRV.GRVNO,
                                    GRV.Account, Description, GRVDAvgCosts.StockCode, Rev);

                            // This trigger carries GRV.DocNo, not the generated GRVNO.
                            HubDb.createAppTrigger(GRV.CO, GRV.Branch, "GL", "UPDATE", GRV.TXTP, GRV.DocNo, "", "", "", String.valueOf(GL), "");

                        }
                        //GLPostingEND


                        //PRICES
                        SysAudit Audit = new SysAudit();

                        // FieldDesc is set only for STKGRV and STKIBI. Other types are audited
                        // without it.
                        if (GRV.TXTP.equalsIgnoreCase("STKGRV")) {
                            Audit.FieldDesc = "Costs Update from GRV :" + GRV.GRVNO;
                        }
                        if (GRV.TXTP.equalsIgnoreCase("STKIBI")) {
                            Audit.FieldDesc = "Costs Update from IBI :" + GRV.GRVNO;
                        }

                        Audit.CO = STKGRVDETL.CO;
                        Audit.BRANCH = STKGRVDETL.Branch;
                        Audit.ModCode = "STK";
                        Audit.FormCode = "STKMSA";
                        Audit.Account = "";
                        Audit.FieldName = "AvgCostExcl";
                        Audit.StockCode = STKGRVDETL.STOCKCODE;
                        Audit.LinkCode = STKGRVDETL.LINKCODE;
                        Audit.Description1 = STKGRVDETL.DESCRIPTION1;
                        Audit.OldText = String.valueOf(master.AvgCostExcl);
                        Audit.NewText = String.valueOf(NewAvgCostExcl);
                        Audit.OldValue = master.AvgCostExcl;
                        Audit.NewValue = NewAvgCostExcl;
                        HubDb.createSysAudit(Audit);

                        // Last cost is per base unit from this receipt's cost, not from the new
                        // average.
                        double CostExcl = AvgCost / STKGRVDETL.UNITS;
                        CostExcl = Utils.sg_RoundTo(CostExcl, master.COSTDECIMAL);

                        double CostIncl = InclCost / STKGRVDETL.UNITS;
                        CostIncl = Utils.sg_RoundTo(CostIncl, master.COSTDECIMAL);

                        double RebAmnt = 0.00;
                        double RebateExcl = RebAmnt / STKGRVDETL.UNITS;
                        RebateExcl = Utils.sg_RoundTo(RebateExcl, master.COSTDECIMAL);

                        boolean RevaluePriceRules = false;
                        // Price rules are recalculated only when stock parameter 17 is "Y".
                        String PriceCalcRule = Utils.Number_Map_String(GENESIS.STK_Param, 17);

                        RevaluePriceRules = PriceCalcRule.equalsIgnoreCase("Y");

                        if (RevaluePriceRules) {

                            // Prices are built on the master's last cost, or on its average when
                            // company parameter 3 is "A". Both values are from before this
                            // receipt's cost update.
                            double DefaultPrice = master.LastCostExcl;

                            if (Utils.Number_Map_String(GENESIS.CO_Param, 3).equalsIgnoreCase("A")) {
                                DefaultPrice = master.AvgCostExcl;
                            }

                            STKDB = StockDb;
                            List<STKPrice> STOCKPrices = STKDB.getSTKPrices(master.CO, master.BRANCH, master.STOCKCODE, master.LINKCODE);
                            for (STKPrice STOCKPrice : STOCKPrices) {

                                STKGRVDPrice GRVDPrice = new STKGRVDPrice();

                                GRVDPrice.CO = STKGRVDETL.CO;
                                GRVDPrice.Branch = STKGRVDETL.Branch;
                                GRVDPrice.TXTP = STKGRVDETL.TXTP;
                                GRVDPrice.GRVNO = STKGRVDETL.GRVNO;
                                GRVDPrice.ACCOUNT = GRV.Account;
                                GRVDPrice.PriceCode = STOCKPrice.PRICECODE;
                                GRVDPrice.StockCode = STKGRVDETL.STOCKCODE;
                                GRVDPrice.LinkCode = STKGRVDETL.LINKCODE;
                                GRVDPrice.Description = STOCKPrice.DESCRIPTION;
                                GRVDPrice.LineNo = STKGRVDETL.LINENO;
                                GRVDPrice.FreeItem = "";
                                GRVDPrice.UpdateVariants = "";
                                GRVDPrice.GP = STOCKPrice.GP;
                                GRVDPrice.MUP = STOCKPrice.MUP;
                                GRVDPrice.OldExcl = STOCKPrice.EXCL;
                                GRVDPrice.OldIncl = STOCKPrice.INCL;
                                GRVDPrice.OldMUP = STOCKPrice.MUP;
                                GRVDPrice.OldGP = STOCKPrice.GP;

                                double Diff = GRVDPrice.Excl - DefaultPrice;
                                double MUP = 0.00;
                                double GP = 0.00;

                                if (DefaultPrice > 0.00 && Diff != 0.00) {
                                    MUP = (Diff / DefaultPrice) * 100;
                                    MUP = Utils.sg_RoundTo(MUP, 2);
                                }

                                if (GRVDPrice.Excl > 0.00 && Diff != 0.00) {
                                    GP = (Diff / GRVDPrice.Excl) * 100;
                                    GP = Utils.sg_RoundTo(GP, (-2));
                                }

                                GRVDPrice.MUP = MUP;
                                GRVDPrice.GP = GP;

                                if (STOCKPrice.PriceRule.equalsIgnoreCase("I") ||
                                        STOCKPrice.PriceRule.equalsIgnoreCase("E")) {
                                    GRVDPrice.Excl = STOCKPrice.EXCL;
                                    GRVDPrice.Incl = STOCKPrice.INCL;
                                }

                                if (STOCKPrice.PriceRule.equalsIgnoreCase("M")) {

                                    if (STOCKPrice.DEFAULTMUP == 0.00) {
                                        if (GRVDPrice.MUP > 0) {
                                            // Markup rule example: DefaultPrice 50 at 20% gives
                                            // 60.00 excl, and at 15% tax gives 69.00 incl.
                                            GRVDPrice.Excl = ((GRVDPrice.MUP + 100) / 100) * DefaultPrice;
                                            GRVDPrice.Excl = Utils.sg_RoundTo(GRVDPrice.Excl, 2);
                                            GRVDPrice.Incl = GRVDPrice.Excl + Utils.sg_RoundTo(GRVDPrice.Excl * TaxRate / 100, master.SELLDECIMAL);
                                        }
                                    } else {
                                        if (STOCKPrice.DEFAULTMUP > 0.00) {
                                            GRVDPrice.Excl = ((STOCKPrice.DEFAULTMUP + 100) / 100) * DefaultPrice;
                                            GRVDPrice.Excl = Utils.sg_RoundTo(GRVDPrice.Excl, 2);
                                            GRVDPrice.Incl = GRVDPrice.Excl + Utils.sg_RoundTo(GRVDPrice.Excl * TaxRate / 100, master.SELLDECIMAL);
                                        }

                                        String PricingRulePriceIncrease = Utils.Number_Map_String(GENESIS.STK_Param, 233);

                                        // Unless stock parameter 233 is "Y", a default-markup
                                        // price is never lowered below its old exclusive value.
                                        // Only Excl is held back.
                                        if (!PricingRulePriceIncrease.equalsIgnoreCase("Y")) {
                                            if (GRVDPrice.Excl < GRVDPrice.OldExcl) {
                                                GRVDPrice.Excl = GRVDPrice.OldExcl;
                                            }
                                        }
                                    }
                                }

                                if (STOCKPrice.PriceRule.equalsIgnoreCase("G")) {

                                    if (STOCKPrice.DEFAULTGP == 0.00) {
                                        if (GRVDPrice.GP > 0) {
                                            // Gross-profit rule example: DefaultPrice 60 at GP 25
                                            // gives 60 / 75 × 100 = 80.00 excl.
                                            GRVDPrice.Excl = (DefaultPrice / (100 - GRVDPrice.GP)) * 100;
                                            GRVDPrice.Excl = Utils.sg_RoundTo(GRVDPrice.Excl, 2);
                                            GRVDPrice.Incl = GRVDPrice.Excl + Utils.sg_RoundTo(GRVDPrice.Excl * TaxRate / 100, master.SELLDECIMAL);
                                        }
                                    } else if (STOCKPrice.DEFAULTGP > 0.00) {
                                        GRVDPrice.Excl = (DefaultPrice / (100 - STOCKPrice.DEFAULTGP)) * 100;
                                        GRVDPrice.Excl = Utils.sg_RoundTo(GRVDPrice.Excl, 2);
                                        GRVDPrice.Incl = GRVDPrice.Excl + Utils.sg_RoundTo(GRVDPrice.Excl * TaxRate / 100, master.SELLDECIMAL);
                                    }
                                }

                                // Any rounding code other than "0" rounds the inclusive price
                                // first. The exclusive price is then derived back from it; for
                                // example, 69.00 at 15% gives 60.00.
                                if (!STOCKPrice.Rounding.equalsIgnoreCase("0")) {
                                    double InclPrice = Utils.sg_RoundTo(GRVDPrice.Incl, 2);
                                    InclPrice = Utils.sld_Price_Rounding(InclPrice, STOCKPrice.Rounding);
                                    GRVDPrice.Incl = InclPrice;
                                    GRVDPrice.Excl = Utils.sg_RoundTo(InclPrice / ((TaxRate / 100) + 1), master.SELLDECIMAL);
                                }

                                DocDb.updateSTKGRVDPrice(GRVDPrice);

                                //SAVE PRICES BACK
                                STOCKPrice.EXCL = GRVDPrice.Excl;
                                STOCKPrice.INCL = GRVDPrice.Incl;
                                STOCKPrice.MUP = GRVDPrice.MUP;
                                STOCKPrice.GP = GRVDPrice.GP;
                                StockDb.updateSTKPrice(STOCKPrice);

                                SysAudit Audit1 = new SysAudit();
                                Audit1.CO = STKGRVDETL.CO;
                                Audit1.BRANCH = STKGRVDETL.Branch;
                                Audit1.ModCode = "STK";
                                Audit1.FormCode = "STKPRC";
                                Audit1.Account = STOCKPrice.PRICECODE;
                                Audit1.FieldName = "SELLPRICE";
                                Audit1.FieldDesc = "GRV Price Rule [" + STOCKPrice.PriceRule + "] AUTO Update Price - " + STOCKPrice.PRICECODE;
                                Audit1.StockCode = STKGRVDETL.STOCKCODE;
                                Audit1.LinkCode = STKGRVDETL.LINKCODE;
                                Audit1.Description1 = STKGRVDETL.DESCRIPTION1;
                                Audit1.OldText = "GRV Number : " + STKGRVDETL.GRVNO;
                                Audit1.NewText = "Prices Shown: Inclusive";
                                Audit1.OldValue = GRVDPrice.OldExcl;
                                Audit1.NewValue = GRVDPrice.Excl;
                                HubDb.createSysAudit(Audit1);

                                // The price trigger uses the current profile's CO and BRANCH, not
                                // the line's.
                                HubDb.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "STKPRICE", "UPDATE", "", STOCKPrice.PRICECODE, STOCKPrice.STOCKCODE, STOCKPrice.LINKCODE, "", "", "");

                            }

                        }


                        //UPDATE STOCK COSTS
                        List<STKMaster> Masters = StockDb.getSTKMasters_Family(STKGRVDETL.CO, STKGRVDETL.Branch, STKGRVDETL.STOCKCODE);

                        for (STKMaster Stock : Masters) {

                            double RebateLast = Utils.sg_RoundTo((Stock.UNITS) * RebateExcl, Stock.COSTDECIMAL);
                            double RebateAvg = Utils.sg_RoundTo((Stock.UNITS) * NewRebateAvg, Stock.COSTDECIMAL);
                            double LastCostExcl = Utils.sg_RoundTo((Stock.UNITS) * (CostExcl), Stock.COSTDECIMAL);
                            double LastCostIncl = Utils.sg_RoundTo((Stock.UNITS) * (CostIncl), Stock.COSTDECIMAL);
                            double AvgCostExcl = Utils.sg_RoundTo((Stock.UNITS) * (NewAvgCostExcl), Stock.COSTDECIMAL);
                            double AvgCostIncl = Utils.sg_RoundTo((Stock.UNITS) * (NewAvgCostIncl), Stock.COSTDECIMAL);

                            String CostCodeValue = Utils.sld_CostCode(AvgCostIncl);
                            String CostCode;
                            // The cost code is derived from the last inclusive cost when company
                            // parameter 3 is "L", and from the average inclusive cost otherwise.
                            if (Utils.Number_Map_String(GENESIS.CO_Param, 3).equalsIgnoreCase("L")) {
                                CostCode = Utils.sld_CostCode(LastCostIncl);
                            } else {
                                CostCode = CostCodeValue;
                            }

                            // A free-stock GRV leaves last costs alone, but the average cost is
                            // still replaced.
                            if (!GRV.FreeStockGRV.equalsIgnoreCase("Y")) {
                                Stock.LastCostIncl = LastCostIncl;
                                Stock.LastCostExcl = LastCostExcl;
                            }

                            Stock.AvgCostExcl = AvgCostExcl;
                            Stock.AvgCostIncl = AvgCostIncl;

                            Stock.RebateLastExcl = RebateLast;
                            Stock.RebateAvgExcl = RebateAvg;
                            Stock.COSTCODE = CostCode;
                            Stock.SUPPLIER = GRV.Account;
                            Stock.SUPPCODE = STKGRVDETL.SUPPCODE;

                            Stock.DTODate = GENESIS.dateFormat.format(new Date());
                            Stock.DTOTime = GENESIS.timeFormat.format(new Date());
                            Stock.DTOUser = DEFAULTSAPUSER;
                            Stock.DTOMacID = GENESIS.DEVICE_ID;

                            StockDb.updateSTKMaster(Stock);

                            HubDb.createAppTrigger(Stock.CO, Stock.BRANCH, "STKMST", "UPDATE", "", "", Stock.STOCKCODE, Stock.LINKCODE, "", "", "");
                        }
                    }
                    //endregion
                }
            }
            //endregion

            //PROCESS SAP
            if (GRV.SUBAccount == null || GRV.SUBAccount.isEmpty()) {
                GRV.SUBAccount = GRV.Account;
            }

            GRV.SAPDOCNO = "N";
            GRV.VERSION = GENESIS.APP_VERSION;
            GRV.InterCO = "N";

            //UPDATE TABLE: STKGRVHEAD
            documentDB DocDB = DocDb;
            // The header is saved only after every line has already updated stock, costs and
            // prices. A failed header save does not undo those writes.
            boolean Saved = DocDB.updateSTKGRVHEAD(GRV, false);

            if (Saved) {
                //SAVE STK TXANS
                StockDb.deleteSTKTxan(GRV.CO, GRV.Branch, GRV.TXTP, GRV.GRVNO);
                StockDb.createSTKTxan(STKTxans);

                double GRVCostedChargesExcl = 0.00;
                double GRVCostedChargesIncl = 0.00;
                double GRVCostedChargesVat = 0.00;

                if (GRV.GRVSTATUS.equalsIgnoreCase("9") || GRV.GRVSTATUS.equalsIgnoreCase("C")) {
                    for (STKGRVHCHG STKGRVHCHG : STKGRVHCHGs) {

                        // Only charges marked COSTED "Y" add to the amounts posted to the ledger
                        // below.
                        if (STKGRVHCHG.COSTED.equalsIgnoreCase("N")) {

                            double LedgerAmntExcl = STKGRVHCHG.CHGINCL;

                        } else if (STKGRVHCHG.COSTED.equalsIgnoreCase("Y")) {

                            //ADD TO STOCK VALUE
                            GRVCostedChargesExcl = GRVCostedChargesExcl + STKGRVHCHG.CHGTOTAL;
                            GRVCostedChargesIncl = GRVCostedChargesIncl + STKGRVHCHG.CHGINCL;
                            GRVCostedChargesVat = GRVCostedChargesVat + STKGRVHCHG.CHGVAT;
                        }

                        DocDB.updateSTKGRVHCHG(STKGRVHCHG);
                    }
                }

                //POST TO LEDGER
                if ((GRV.GRVSTATUS.equalsIgnoreCase("9") || GRV.GRVSTATUS.equalsIgnoreCase("C")) && GLPostingEnabled) {

                    // Free-stock GRVs are never posted to the ledger.
                    if (!GRV.FreeStockGRV.equalsIgnoreCase("Y"))
                    {
                        double GRVRTN_INCL = GRV.GRVReturnsExcl + GRV.GRVReturnsVAT;
                        double GRVRTN = GRV.GRVReturnsExcl;

                        // Returns are removed and costed charges added. Example: total 1000,
                        // returns 100 and charges 50 gives 950.
                        double RecLedgerAmountEXl = Utils.sg_RoundTo(GRV.GRVTOTALEXCL - GRVRTN + GRVCostedChargesExcl + 0.00, 2);
                        double RecLedgerAmountIncl = Utils.sg_RoundTo(GRV.GRVTOTALINCL - GRVRTN_INCL + GRVCostedChargesIncl + 0.00, 2);
                        double RecLedgerAmountVat = Utils.sg_RoundTo(GRV.GRVTAX - GRV.GRVReturnsVAT + GRVCostedChargesVat + 0.00, 2);

                        GLGPosting Posting = new GLGPosting();
                        Posting.CO = GRV.CO;
                        Posting.TxTp = GRV.TXTP;
                        Posting.TranDate = GRV.GRVDATE;
                        Posting.Details = GRV.Name;

                        Posting.AmntIncl = RecLedgerAmountIncl;
                        Posting.AmntExcl = RecLedgerAmountEXl;
                        Posting.AmntCost = Utils.sg_RoundTo((GRV.GRVTOTALEXCL - GRVRTN), 2);
                        Posting.AmntTax = RecLedgerAmountVat;
                        Posting.SourceBranch = GRV.Branch;
                        Posting.Account = GRV.Account;
                        Posting.DocNo = GRV.DocNo;
                        Posting.DocTxTp = GRV.TXTP;
                        Posting.Details = Utils.WrapText(GRV.Account + " - " + GRV.Name, 50);
                        Posting.Remarks = Utils.WrapText(GRV.Account + " : " + GLDescription, 50);
                        Posting.Ref1 = GRV.GRVNO;

                        // The GL trigger is created only when posting returns status "0".
                        if (Utils.Number_Map_String(Posting.PostGL(HubDb, DocDb), 0).equalsIgnoreCase("0")) {
                            HubDb.createAppTrigger(GRV.CO, GRV.Branch, "GL", "UPDATE", GRV.TXTP, GRV.DocNo, "", "", "", String.valueOf(Posting.GLTrace), "");
                        }
                    }
                }

                //UPDATE: STKGLOG
                if (GRV.GRVSTATUS.equalsIgnoreCase("9") || GRV.GRVSTATUS.equalsIgnoreCase("C")) {

                    STKGLOG STKGLOG = DocDb.getSTKGLOG(GRV.CO, GRV.Branch, GRV.TXTP, GRV.GRVNO);
                    if (STKGLOG == null) {
                        STKGLOG = new STKGLOG();
                    }

                    STKGLOG.CO = GRV.CO;
                    STKGLOG.Branch = GRV.Branch;
                    STKGLOG.TXTP = GRV.TXTP;
                    STKGLOG.GRVNO = GRV.GRVNO;
                    STKGLOG.ACCOUNT = GRV.Account;
                    STKGLOG.SubAccount = GRV.SUBAccount;

                    STKGLOG.GRVDATE = GRV.GRVDATE;
                    STKGLOG.DOCTYPE = GRV.DOCTYPE;
                    STKGLOG.RECVDATE = GRV.AUTHDATE;
                    STKGLOG.RECVTIME = GRV.AUTHTIME;
                    STKGLOG.RECVUSER = GRV.AUTHUSER;
                    STKGLOG.RECVMACID = GRV.AUTHMACID;
                    STKGLOG.AUTHDATE = GRV.AUTHDATE;
                    STKGLOG.AUTHTIME = GRV.AUTHTIME;
                    STKGLOG.AUTHUSER = GRV.AUTHUSER;
                    STKGLOG.AUTHMACID = GRV.AUTHMACID;
                    STKGLOG.POSTDATE = GRV.POSTDATE;
                    // Post time, user and device come from the authorisation fields. Only the post
                    // date has its own source.
                    STKGLOG.POSTTIME = GRV.AUTHTIME;
                    STKGLOG.POSTUSER = GRV.AUTHUSER;
                    STKGLOG.POSTMACID = GRV.AUTHMACID;
                    STKGLOG.GRVTYPE = "G";

                    DocDB.updateSTKGLOG(STKGLOG);
                }

                //UPDATE CRDTxan
                if (GRV.GRVSTATUS.equalsIgnoreCase("9") || GRV.GRVSTATUS.equalsIgnoreCase("C")) {

                    CRDTxan CRDTxan = new CRDTxan();
                    CRDTxan.CO = CRDMaster.CO;
                    CRDTxan.Branch = CRDMaster.Branch;
                    CRDTxan.Account = CRDMaster.Account;
                    CRDTxan.SubAccount = CRDMaster.Account;
                    CRDTxan.SourceBranch = GRV.Branch;
                    CRDTxan.TranDate = GRV.GRVDATE;
                    CRDTxan.AP = GRV.AP;
                    CRDTxan.DocNo = GRV.GRVNO;
                    CRDTxan.GRVNO = Utils.String2Int(GRV.GRVNO);
                    CRDTxan.GRVDATE = GRV.GRVDATE;
                    CRDTxan.TxTp = "CRDINV";
                    CRDTxan.BaseDocType = "I";
                    CRDTxan.BaseDocNo = GRV.DocNo;
                    CRDTxan.BaseDocDate = GRV.DOCDATE;
                    CRDTxan.Details = "INVOICE (GRV) - " + CRDMaster.Name;
                    if (GRV.DOCREFERENCE != null) {
                        // The creditor reference is cut to its first 50 characters.
                        if (GRV.DOCREFERENCE.length() > 50) {
                            CRDTxan.Reference = GRV.DOCREFERENCE.substring(0, 50);
                        } else {
                            CRDTxan.Reference = GRV.DOCREFERENCE;
                        }
                    }

                    // The creditor invoice is for the full inclusive total and is not reduced by
                    // returns.
                    CRDTxan.Amount = GRV.GRVTOTALINCL;
                    CRDTxan.DCurr = GRV.GRVTOTALINCL;
                    CRDTxan.Balance = GRV.GRVTOTALINCL;
                    CRDTxan.DrCr = "C";
                    CRDTxan.VATCode = "S";
                    CRDTxan.VATAmount = GRV.GRVTAX;
                    CRDTxan.VATRate = 0.00;
                    CRDTxan.DTODate = GENESIS.dateFormat.format(new Date());
                    CRDTxan.DTOTime = GENESIS.timeFormat.format(new Date());
                    CRDTxan.DTOUser = DEFAULTSAPUSER;
                    CRDTxan.DTOMacID = GENESIS.DEVICE_ID;
                    CRDTxan.Previouspost = "N";
                    CRDTxan.PostingDate = GRV.GRVDATE;
                    CRDTxan.PaymentDue = GRV.GRVDATE;

                    AccountDb.updateCRDTxan(CRDTxan);
                }

                // The creditor balance is regenerated whenever the header saves, whatever the
                // status.
                AccountDb.GenerateCRDBalance(CRDMaster.CO, CRDMaster.Branch, CRDMaster.Account, GRV.AP);

                AppTrigger AppT = new AppTrigger();
                AppT.CO = GRV.CO;
                AppT.BRANCH = GRV.Branch;
                AppT.TASK_ACTION = "UPLOAD";
                AppT.TASK = "STKGRV";
                AppT.TXTP = GRV.TXTP;
                AppT.DOCNO = GRV.GRVNO;
                AppT.REQ_DATE = GENESIS.dateFormat.format(new Date());
                AppT.REQ_TIME = GENESIS.timeFormat.format(new Date());
                AppT.REQ_USER = DEFAULTSAPUSER;
                AppT.STATUS = "0";

                // Status "0" is returned even when the trigger fails. Only the message differs,
                // and the GRV number is returned only when the trigger saves.
                boolean TriggerSaved = HubDb.createAppTrigger(AppT);
                if (TriggerSaved) {
                    Result.put(0, "0");
                    Result.put(1, "Saved!");
                    Result.put(2, GRV.GRVNO);
                } else {
                    Result.put(0, "0");
                    Result.put(1, "Failed To Create Trigger!");
                }

            } else {
                Result.put(0, "X");
                Result.put(1, "Failed To Save Document Header[LOCAL]!");
            }

        } catch (Exception Ex) {

            // Every exception ends here, including a null TXTP, GRVSTATUS, TAXINDICATOR,
            // FreeStockGRV or STOCKTYPE. Lines, stock balances and prices written before the
            // failure stay written.
            Result.put(0, "X-0013");
            Result.put(1, Ex.getMessage());
            Result.put(2, "");
        }

        return Result;
    }

}
