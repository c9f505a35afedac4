package za.co.melsania.genesissystems.control;

import android.util.SparseArray;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.AppTrigger;
import za.co.melsania.genesissystems.model.DOCDetails;
import za.co.melsania.genesissystems.model.DOCHeader;
import za.co.melsania.genesissystems.model.DOCImports;
import za.co.melsania.genesissystems.model.DOCSizes;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.TempSerials;
import za.co.melsania.genesissystems.model.TrolleyImports;
import za.co.melsania.genesissystems.model.TrolleyItem;

public class DocumentUtil {

    /**
     * Below methods are for Documents
     */
    public SparseArray<String> SaveOrder (hubDB hubDatabase, documentDB docDatabase, stockDB stkDatabase, DOCHeader OrdHeader, List<TrolleyItem> OrdLines, List<TempSerials> OrderSerials, List<TrolleyImports> OrderImports, List<DOCSizes> OrderSizes, String DebtorGroupCode, long PreAuthRecID, String emptyTill, String GenesisVersion, String RepCode) {

        // Entry 0 holds the status code and entry 1 the message. Every path below overwrites both,
        // and only the exception path sets entry 2.
        SparseArray<String> sparseResponse = new SparseArray<>();
        sparseResponse.put(0, "X-000");
        sparseResponse.put(1, "Failed To Connect");

        try {

            // Parameter 41 sets the decimal places for transaction amounts and parameter 40 for
            // costs. A value of zero or less falls back to 2 and 5.
            int rounding_places_trn = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 41));
            if (rounding_places_trn <= 0) {
                rounding_places_trn = 2;
            }

            int rounding_places_costing = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 40));
            if (rounding_places_costing <= 0) {
                rounding_places_costing = 5;
            }

            // Unlike the two settings above, parameter 39 has no fallback, so a zero or negative
            // value is passed straight to sg_RoundTo for the weight.
            int weightRoundingValue = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 39));

            Date _Date = new Date();
            Calendar calendar = Calendar.getInstance();

            try {
                calendar.setTime(_Date);
            } catch (Exception e) {
                e.fillInStackTrace();
            }

            //CHECK IF NEW OR EDIT ORDER
            if (OrdHeader.DocNo.isEmpty()) {

                // posDocType only chooses which number sequence GenerateDocNo draws from. The
                // header and every detail line keep the original OrdHeader.TXTP.
                String posDocType = OrdHeader.TXTP;

                // With branch parameter 78 set to Y, POSASL shares the POSCSH number sequence and
                // POSART shares the POSCSR sequence.
                if (Utils.Number_Map_String(GENESIS.BR_Param, 78).equalsIgnoreCase("Y")) {

                    if (OrdHeader.TXTP.equalsIgnoreCase("POSCSH") || OrdHeader.TXTP.equalsIgnoreCase("POSASL")) {
                        posDocType = "POSCSH";
                    }

                    if (OrdHeader.TXTP.equalsIgnoreCase("POSCSR") || OrdHeader.TXTP.equalsIgnoreCase("POSART")) {
                        posDocType = "POSCSR";
                    }
                }

                // With branch parameter 76 set to Y, cash-type sales with Cash == 0 move to their
                // own POSCCS or POSCCR sequence. A debtor group equal to parameter 77 forces them
                // back to POSCSH or POSCSR. These checks test OrdHeader.TXTP rather than
                // posDocType, so they can override the parameter 78 mapping above. Example: TXTP
                // POSCSH and Cash 0 gives POSCCS, unless the group matches parameter 77, which
                // gives POSCSH.
                if (Utils.Number_Map_String(GENESIS.BR_Param, 76).equalsIgnoreCase("Y")) {

                    if (OrdHeader.TXTP.equalsIgnoreCase("POSCSH")) {

                        if (OrdHeader.Cash == 0) {
                            posDocType = "POSCCS";
                        }

                        if (!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()) {

                            if (Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(DebtorGroupCode)) {
                                posDocType = "POSCSH";
                            }

                        }

                    }

                    if (OrdHeader.TXTP.equalsIgnoreCase("POSASL")) {

                        if (!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()) {

                            if (Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(DebtorGroupCode)) {
                                posDocType = "POSCSH";
                            }

                        }

                    }

                    if (OrdHeader.TXTP.equalsIgnoreCase("POSCSR")) {

                        if (OrdHeader.Cash == 0) {
                            posDocType = "POSCCR";
                        }

                        if (!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()) {

                            if (Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(DebtorGroupCode)) {
                                posDocType = "POSCSR";
                            }

                        }

                    }

                    if (OrdHeader.TXTP.equalsIgnoreCase("POSART")) {

                        if (!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()) {

                            if (Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(DebtorGroupCode)) {
                                posDocType = "POSCSR";
                            }

                        }

                    }

                }

                String rep = Utils.Number_Map_String(GENESIS.BR_Param, 62);
                String counter = Utils.Number_Map_String(GENESIS.BR_Param, 70);

                OrdHeader.DocNo = hubDatabase.GenerateDocNo(OrdHeader.CO, OrdHeader.BRANCH, posDocType, OrdHeader.TillNo, rep, counter);

                // A generated number of "0" is treated as no number. DocNo is cleared so that the
                // DOCNO check below rejects the save.
                if (OrdHeader.DocNo.equalsIgnoreCase("0")) {
                    OrdHeader.DocNo = "";
                }

            }

            // Server status, date and time are reset on every save, edits included.
            OrdHeader.ServerStatus = "N";
            OrdHeader.ServerDate = "";
            OrdHeader.ServerTime = "";
            OrdHeader.DEBGROUPCODE = DebtorGroupCode;
            OrdHeader.PREAUTHRECID = PreAuthRecID;
            OrdHeader.EMPTY_TILL = emptyTill;
            OrdHeader.Version = GenesisVersion;
            OrdHeader.DTOUser = RepCode;

            //CHECK KEY FIELDS
            if (OrdHeader.CO.isEmpty()) {
                sparseResponse.put(0, "X");
                sparseResponse.put(1, "Missing [CO] On Header!");
                return sparseResponse;
            }

            if (OrdHeader.BRANCH.isEmpty()) {
                sparseResponse.put(0, "X");
                sparseResponse.put(1, "Missing [BRANCH] On Header!");
                return sparseResponse;
            }

            if (OrdHeader.SourceBranch.isEmpty()) {
                sparseResponse.put(0, "X");
                sparseResponse.put(1, "Missing [SourceBranch] On Header!");
                return sparseResponse;
            }

            if (OrdHeader.TXTP.isEmpty()) {
                sparseResponse.put(0, "X");
                sparseResponse.put(1, "Missing [TXTP] On Header!");
                return sparseResponse;
            }

            if (OrdHeader.DocNo.isEmpty()) {
                sparseResponse.put(0, "X");
                sparseResponse.put(1, "Missing [DOCNO] On Header!");
                return sparseResponse;
            }

            if (OrdHeader.Account.isEmpty()) {
                sparseResponse.put(0, "X");
                sparseResponse.put(1, "Missing [ACCOUNT] On Header!");
                return sparseResponse;
            }

            if (OrdHeader.TillNo.isEmpty()) {
                sparseResponse.put(0, "X");
                sparseResponse.put(1, "Missing [TILLNO] On Header!");
                return sparseResponse;
            } else {

                //DETAILS
                List<DOCDetails> docDets = new ArrayList<DOCDetails>();

                // With no lines, the header keeps whatever totals it arrived with, and the saved
                // details are cleared and replaced by an empty list.
                if (!OrdLines.isEmpty()) {

                    int lineNo = 0;
                    int lineCount = 0;
                    double TotalCostExcl = 0;
                    double TotalCostIncl = 0;
                    double TotalExcl = 0;
                    double TotalIncl = 0;
                    double TotalVAT = 0;
                    double TotalRebAmnt = 0;
                    double TotalProfit = 0;
                    double totalWeight = 0;
                    double totalExempt = 0;
                    double totalTaxable = 0;
                    int pointsEarned = 0;

                    for (TrolleyItem line : OrdLines) {

                        lineCount = lineCount + 1;
                        // Line numbers step by 10, giving 10, 20, 30. lineCount counts the lines
                        // themselves.
                        lineNo = lineNo + 10;

                        DOCDetails docDets_TMP = Utils.GetDOCDetails(line);

                        // Lines without a dispatch ID each draw a fresh number from the DEBDID
                        // counter. This happens even for lines that later skip stock updates.
                        if (docDets_TMP.DispatchID <= 0) {
                            docDets_TMP.DispatchID = Utils.String2Int(hubDatabase.GenerateDocNo(OrdHeader.CO, OrdHeader.BRANCH, "DEBDID", "DEB", 10000));
                        }

                        // A line with a PIN request is marked VAS and carries its PIN details in
                        // the text fields and notes.
                        if (!line.PinRequestID.isEmpty()) {
                            docDets_TMP.Description2 = "VAS";
                            docDets_TMP.Text1 = line.PinRequestID;
                            docDets_TMP.Text2 = line.Pin;
                            docDets_TMP.Text3 = line.PinQR;
                            docDets_TMP.Text4 = line.PinCallCenter;
                            docDets_TMP.LineNotes = line.PinBody;
                        }

                        docDets_TMP.CO = OrdHeader.CO;
                        docDets_TMP.BRANCH = OrdHeader.BRANCH;
                        docDets_TMP.TXTP = OrdHeader.TXTP;
                        docDets_TMP.DocNo = OrdHeader.DocNo;
                        docDets_TMP.Account = OrdHeader.Account;
                        docDets_TMP.TranDate = OrdHeader.TranDate;
                        docDets_TMP.TillNo = OrdHeader.TillNo;
                        docDets_TMP.VATIndicator = OrdHeader.VATIndicator;
                        docDets_TMP.AP = OrdHeader.AP;
                        docDets_TMP.LineNo = lineNo;
                        docDets_TMP.Status = "0";
                        docDets_TMP.DRCR = "D";
                        docDets_TMP.BASEREF = line.BASEREF;
                        docDets_TMP.BASETYPE = line.BASETYPE;
                        docDets_TMP.BasePrice = line.Price;
                        docDets_TMP.LoyaltyPnts = line.LoyaltyPnts;

                        docDets_TMP.BasePriceCode = line.PriceCode;
                        docDets_TMP.QtyInvoice = line.Quantity;

                        if (docDets_TMP.FabricItem.isEmpty()) {
                            docDets_TMP.FabricItem = "N";
                        }

                        if (docDets_TMP.DispatchItem.isEmpty()) {
                            docDets_TMP.DispatchItem = "N";
                        }

                        //ADD PROFIT
                        docDets_TMP.Profit = docDets_TMP.LineTotalExcl - docDets_TMP.TotalCostExcl;

                        // The rebate is Quantity times RebAvgAmnt, so 3 units at 1.50 add 4.50.
                        TotalRebAmnt = TotalRebAmnt + (docDets_TMP.Quantity * docDets_TMP.RebAvgAmnt);

                        TotalVAT = TotalVAT + docDets_TMP.LineVAT;
                        TotalExcl = TotalExcl + docDets_TMP.LineTotalExcl;
                        TotalIncl = TotalIncl + docDets_TMP.LineTotalIncl;
                        TotalCostExcl = TotalCostExcl + docDets_TMP.TotalCostExcl;
                        TotalCostIncl = TotalCostIncl + docDets_TMP.TotalCostIncl;
                        TotalProfit = TotalProfit + docDets_TMP.Profit;

                        totalWeight = totalWeight + docDets_TMP.Weight;

                        pointsEarned = pointsEarned + docDets_TMP.LoyaltyPnts;

                        // A line with a zero VAT rate goes to the exempt total and any other rate
                        // to the taxable total. Both totals sum VAT-inclusive amounts.
                        if (docDets_TMP.VATRate == 0) {
                            totalExempt = totalExempt + docDets_TMP.LineTotalIncl;
                        } else {
                            totalTaxable = totalTaxable + docDets_TMP.LineTotalIncl;
                        }

                        // Stock types S, M, K and X leave stock balances untouched.
                        if (!docDets_TMP.StockType.equalsIgnoreCase("S")) {
                            if (!docDets_TMP.StockType.equalsIgnoreCase("M")) {
                                if (!docDets_TMP.StockType.equalsIgnoreCase("K")) {

                                    if (!docDets_TMP.StockType.equalsIgnoreCase("X")) {

                                        //REMOVE / ADD STOCK
                                        double qty = docDets_TMP.LinkQty;
                                        int cases = (int) docDets_TMP.Cases;
                                        double weight = docDets_TMP.Weight;

                                        // Only POSCSH, DEBAPC and POSASL take stock out, as
                                        // negative quantities. Every other type adds. The movement
                                        // uses LinkQty rather than Quantity. Cases is truncated to
                                        // int before the sign is applied, so 2.7 cases becomes -2.
                                        if (docDets_TMP.TXTP.equalsIgnoreCase("POSCSH") || docDets_TMP.TXTP.equalsIgnoreCase("DEBAPC") || docDets_TMP.TXTP.equalsIgnoreCase("POSASL")) {
                                            qty = docDets_TMP.LinkQty * -1;
                                            cases = ((int) docDets_TMP.Cases) * -1;
                                            weight = docDets_TMP.Weight * -1;
                                        }

                                        // Balances are adjusted from their current stored values
                                        // on every save. Saving an existing order again applies
                                        // its movements again.
                                        STKBalance stkBal = stkDatabase.CalcSTKBalance(docDets_TMP.CO, docDets_TMP.BRANCH, docDets_TMP.StockCode, docDets_TMP.Wh);
                                        if (stkBal == null) { //RECORD DOES NOT EXIST

                                            //CREATE BALANCE RECORD
                                            stkBal = new STKBalance();
                                            stkBal.STOCKCODE = docDets_TMP.StockCode;
                                            stkBal.CO = docDets_TMP.CO;
                                            stkBal.BRANCH = docDets_TMP.BRANCH;
                                            stkBal.WH = docDets_TMP.Wh;

                                        }

                                        // Onhand, Cases and Weight change only for the four POS
                                        // types, where POSCSR and POSART add stock back. For any
                                        // type not listed here or below, the balance is still
                                        // written and a trigger is still created with no field
                                        // changed.
                                        if (docDets_TMP.TXTP.equalsIgnoreCase("POSCSH") || docDets_TMP.TXTP.equalsIgnoreCase("POSCSR") || docDets_TMP.TXTP.equalsIgnoreCase("POSART") || docDets_TMP.TXTP.equalsIgnoreCase("POSASL")) {

                                            stkBal.LastInvoiceNo = OrdHeader.DocNo;
                                            stkBal.Cases = stkBal.Cases + cases;
                                            stkBal.Weight = stkBal.Weight + weight;
                                            stkBal.Onhand = stkBal.Onhand + qty;

                                        }

                                        if (docDets_TMP.TXTP.equalsIgnoreCase("DEBAPI") || docDets_TMP.TXTP.equalsIgnoreCase("DEBAPC")) {
                                            stkBal.Consignment = stkBal.Consignment + qty;
                                        }

                                        if (docDets_TMP.TXTP.equalsIgnoreCase("DEBSOR")) {
                                            stkBal.SalesOrder = stkBal.SalesOrder + qty;
                                        }

                                        //UPDATE STKBAL DETAILS
                                        stkDatabase.updateSTKBalance(stkBal);

                                        //CREATE TRIGGER
                                        hubDatabase.createAppTrigger(docDets_TMP.CO, docDets_TMP.BRANCH, "STKBAL", "UPDATE", "", "", stkBal.STOCKCODE, "", "", "", "");

                                    }

                                }
                            }
                        }

                        docDets.add(docDets_TMP);

                        //CHECK IF WE HAVE FREE STOCK TO ADD
                        if (!line.FreeStockCode.isEmpty() && line.FreeQuantity > 0) {

                            STKMaster masFZ = stkDatabase.getSTKMaster(line.CO, line.Branch, line.FreeStockCode, line.FreeLinkCode);
                            if (masFZ != null) {
                                if (!masFZ.STOCKCODE.isEmpty()) {

                                    // Without FreePerQty, the free quantity is FreeQuantity for
                                    // each unit bought. With FreePerQty set, it is Quantity /
                                    // FreePerQty * FreeQuantity. Example: Quantity 10, FreePerQty
                                    // 5 and FreeQuantity 2 give 4. Without FreePerQty they give
                                    // 20.
                                    double TFreeQuantity = line.FreeQuantity * docDets_TMP.Quantity;

                                    if (line.FreePerQty != 0) {
                                        TFreeQuantity = docDets_TMP.Quantity / line.FreePerQty * line.FreeQuantity;
                                    }

                                    //GET FREE TROLLEY ITEM
                                    TrolleyItem trlFZ = Utils.GetTrolleyItem(hubDatabase, masFZ, Utils.Number_Map_String(GENESIS.CO_Param, 3), OrdHeader.VATIndicator, OrdHeader.TXTP, TFreeQuantity);

                                    // The free line sells at zero but keeps the master's average
                                    // cost, so its profit equals minus its cost and lowers the
                                    // order profit.
                                    trlFZ.Price = 0;
                                    trlFZ.Excl = 0;
                                    trlFZ.Incl = 0;
                                    trlFZ.AvgCostExcl = masFZ.AvgCostExcl;
                                    trlFZ.AvgCostIncl = masFZ.AvgCostIncl;
                                    trlFZ.SUPERVISOR = "";
                                    trlFZ.Supervisor2 = "";
                                    trlFZ.LineTotalCostExcl = trlFZ.CostExcl * trlFZ.Quantity;
                                    trlFZ.LineTotalCostIncl = trlFZ.CostIncl * trlFZ.Quantity;

                                    // The free line is dropped when GetTrolleyItem returns no
                                    // stock code.
                                    if (trlFZ.StockCode != null) {

                                        if (!trlFZ.StockCode.isEmpty()) { //CHECK IF ITEM IS VALID

                                            DOCDetails docDetsFZ_TMP = Utils.GetDOCDetails(trlFZ);

                                            // lineNo advances only when the free line is actually
                                            // added. Example: a parent at 20 puts its free line at
                                            // 30, and the next parent lands on 40.
                                            lineNo = lineNo + 10;
                                            docDetsFZ_TMP.CO = OrdHeader.CO;
                                            docDetsFZ_TMP.BRANCH = OrdHeader.BRANCH;
                                            docDetsFZ_TMP.TXTP = OrdHeader.TXTP;
                                            docDetsFZ_TMP.DocNo = OrdHeader.DocNo;
                                            docDetsFZ_TMP.Account = OrdHeader.Account;
                                            docDetsFZ_TMP.TranDate = OrdHeader.TranDate;
                                            docDetsFZ_TMP.TillNo = OrdHeader.TillNo;
                                            docDetsFZ_TMP.VATIndicator = OrdHeader.VATIndicator;
                                            docDetsFZ_TMP.AP = OrdHeader.AP;
                                            docDetsFZ_TMP.LineNo = lineNo;
                                            docDetsFZ_TMP.Status = "0";
                                            docDetsFZ_TMP.DRCR = "D";
                                            docDetsFZ_TMP.BASEREF = trlFZ.BASEREF;
                                            docDetsFZ_TMP.BASETYPE = trlFZ.BASETYPE;
                                            docDetsFZ_TMP.BasePrice = trlFZ.Price;
                                            docDetsFZ_TMP.BasePriceCode = trlFZ.PriceCode;
                                            docDetsFZ_TMP.QtyInvoice = trlFZ.Quantity;

                                            if (docDetsFZ_TMP.FabricItem.isEmpty()) {
                                                docDetsFZ_TMP.FabricItem = "N";
                                            }

                                            if (docDetsFZ_TMP.DispatchItem.isEmpty()) {
                                                docDetsFZ_TMP.DispatchItem = "N";
                                            }

                                            //ADD PROFIT
                                            docDetsFZ_TMP.Profit = docDetsFZ_TMP.LineTotalExcl - docDetsFZ_TMP.TotalCostExcl;

                                            // Free lines count towards DetailLines and every
                                            // total, but their LoyaltyPnts are never added to
                                            // pointsEarned.
                                            lineCount = lineCount + 1;
                                            TotalRebAmnt = TotalRebAmnt + (docDetsFZ_TMP.Quantity * docDetsFZ_TMP.RebAvgAmnt);

                                            TotalVAT = TotalVAT + docDetsFZ_TMP.LineVAT;
                                            TotalExcl = TotalExcl + docDetsFZ_TMP.LineTotalExcl;
                                            TotalIncl = TotalIncl + docDetsFZ_TMP.LineTotalIncl;
                                            TotalCostExcl = TotalCostExcl + docDetsFZ_TMP.TotalCostExcl;
                                            TotalCostIncl = TotalCostIncl + docDetsFZ_TMP.TotalCostIncl;
                                            TotalProfit = TotalProfit + docDetsFZ_TMP.Profit;

                                            totalWeight = totalWeight + docDetsFZ_TMP.Weight;

                                            if (docDetsFZ_TMP.VATRate == 0) {
                                                totalExempt = totalExempt + docDetsFZ_TMP.LineTotalIncl;
                                            } else {
                                                totalTaxable = totalTaxable + docDetsFZ_TMP.LineTotalIncl;
                                            }

                                            // Unlike the main line, a free line with StockType S
                                            // does update stock balances, because only M, K and X
                                            // are excluded here.
                                            if (!docDetsFZ_TMP.StockType.equalsIgnoreCase("M")) {
                                                if (!docDetsFZ_TMP.StockType.equalsIgnoreCase("K")) {

                                                    if (!docDetsFZ_TMP.StockType.equalsIgnoreCase("X")) {

                                                        //REMOVE / ADD STOCK
                                                        double qty = docDetsFZ_TMP.LinkQty;
                                                        int cases = (int) docDetsFZ_TMP.Cases;
                                                        double weight = docDetsFZ_TMP.Weight;

                                                        if (docDetsFZ_TMP.TXTP.equalsIgnoreCase("POSCSH") || docDetsFZ_TMP.TXTP.equalsIgnoreCase("DEBAPC") || docDetsFZ_TMP.TXTP.equalsIgnoreCase("POSASL")) {
                                                            qty = docDetsFZ_TMP.LinkQty * -1;
                                                            cases = ((int) docDetsFZ_TMP.Cases) * -1;
                                                            weight = docDetsFZ_TMP.Weight * -1;
                                                        }

                                                        STKBalance stkBal = stkDatabase.CalcSTKBalance(docDetsFZ_TMP.CO, docDetsFZ_TMP.BRANCH, docDetsFZ_TMP.StockCode, docDetsFZ_TMP.Wh);
                                                        if (stkBal == null) { //RECORD DOES NOT EXIST

                                                            //CREATE BALANCE RECORD
                                                            stkBal = new STKBalance();
                                                            stkBal.STOCKCODE = docDetsFZ_TMP.StockCode;
                                                            stkBal.CO = docDetsFZ_TMP.CO;
                                                            stkBal.BRANCH = docDetsFZ_TMP.BRANCH;
                                                            stkBal.WH = docDetsFZ_TMP.Wh;

                                                        }

                                                        if (docDetsFZ_TMP.TXTP.equalsIgnoreCase("POSCSH") || docDetsFZ_TMP.TXTP.equalsIgnoreCase("POSCSR") || docDetsFZ_TMP.TXTP.equalsIgnoreCase("POSART") || docDetsFZ_TMP.TXTP.equalsIgnoreCase("POSASL")) {

                                                            stkBal.LastInvoiceNo = OrdHeader.DocNo;
                                                            stkBal.Cases = stkBal.Cases + cases;
                                                            stkBal.Weight = stkBal.Weight + weight;
                                                            stkBal.Onhand = stkBal.Onhand + qty;

                                                        }

                                                        if (docDetsFZ_TMP.TXTP.equalsIgnoreCase("DEBAPI") || docDetsFZ_TMP.TXTP.equalsIgnoreCase("DEBAPC")) {
                                                            stkBal.Consignment = stkBal.Consignment + qty;
                                                        }

                                                        if (docDetsFZ_TMP.TXTP.equalsIgnoreCase("DEBSOR")) {
                                                            stkBal.SalesOrder = stkBal.SalesOrder + qty;
                                                        }

                                                        //UPDATE STKBAL DETAILS
                                                        stkDatabase.updateSTKBalance(stkBal);

                                                        //CREATE TRIGGER
                                                        hubDatabase.createAppTrigger(docDets_TMP.CO, docDets_TMP.BRANCH, "STKBAL", "UPDATE", "", "", stkBal.STOCKCODE, "", "", "", "");

                                                    }

                                                }
                                            }

                                            docDets.add(docDetsFZ_TMP);

                                        }

                                    }

                                }
                            }

                        }

                    }

                    OrdHeader.DetailLines = lineCount;
                    OrdHeader.LoyaltyPnts = pointsEarned;

                    // Rounding is applied once, to the unrounded sums, never per line. Transaction
                    // totals use the parameter 41 places, and cost, profit and rebate use the
                    // parameter 40 places.
                    OrdHeader.TotalIncl = Utils.sg_RoundTo(TotalIncl, rounding_places_trn);
                    OrdHeader.TotalExcl = Utils.sg_RoundTo(TotalExcl, rounding_places_trn);
                    OrdHeader.TotalCostExcl = Utils.sg_RoundTo(TotalCostExcl, rounding_places_costing);
                    OrdHeader.TotalCostIncl = Utils.sg_RoundTo(TotalCostIncl, rounding_places_costing);
                    // ManProfit and Profit receive the same rounded value.
                    OrdHeader.ManProfit = OrdHeader.Profit = Utils.sg_RoundTo(TotalProfit, rounding_places_costing);
                    OrdHeader.TotalVAT = Utils.sg_RoundTo(TotalVAT, rounding_places_trn);
                    OrdHeader.TotalExempt = Utils.sg_RoundTo(totalExempt, rounding_places_trn);
                    OrdHeader.TotalTaxable = Utils.sg_RoundTo(totalTaxable, rounding_places_trn);

                    OrdHeader.Weight = Utils.sg_RoundTo(totalWeight, weightRoundingValue);

                    OrdHeader.TotalRebAmnt = Utils.sg_RoundTo(TotalRebAmnt, rounding_places_costing);

                }

                //SAVE HEADER DETAILS
                OrdHeader.DocOrigin = "ANDROID";
                OrdHeader.ExportDoc = "N";

                // Stock balances and their triggers were already written in the line loop. They
                // stay in place when this header save fails.
                boolean updateORDHeader = docDatabase.updateORDHeader(OrdHeader, false);
                if (updateORDHeader) {

                    //SAVE DETAIL LINE ITEMS BUT FIRST REMOVE ALL DETAILS SAVED FOR ORDER
                    docDatabase.clearORDDetails(OrdHeader.CO, OrdHeader.BRANCH, OrdHeader.TXTP, OrdHeader.DocNo);
                    docDatabase.createORDDetails(docDets);

                    //SAVE SERIALS BUT FIRST REMOVE ALL SERIALS SAVED FOR ORDER
                    docDatabase.clearORDSerials(OrdHeader.CO, OrdHeader.BRANCH, OrdHeader.TXTP, OrdHeader.DocNo);
                    docDatabase.createORDSerials(OrderSerials);

                    //SAVE SIZES BUT FIRST REMOVE ALL SIZES SAVED FOR ORDER
                    docDatabase.clearORDSizes(OrdHeader.CO, OrdHeader.BRANCH, OrdHeader.TXTP, OrdHeader.DocNo);
                    docDatabase.createORDSizes(OrderSizes);

                    //SAVE IMPORTS BUT FIRST REMOVE ALL IMPORTS SAVED FOR ORDER
                    List<DOCImports> docImports = new ArrayList<DOCImports>();
                    for (TrolleyImports line : OrderImports) {

                        DOCImports docImportss_TMP = Utils.GetDOCImport(line);
                        docImportss_TMP.CO = OrdHeader.CO;
                        docImportss_TMP.BRANCH = OrdHeader.BRANCH;
                        docImportss_TMP.TXTP = OrdHeader.TXTP;
                        docImportss_TMP.DOCNO = OrdHeader.DocNo;
                        docImports.add(docImportss_TMP);

                        if (line.TxTp.equalsIgnoreCase("POSPRK")) {

                            DOCHeader docHeaderParked = docDatabase.getParkDOCHeader_DOCNO(docImportss_TMP.CO, docImportss_TMP.BRANCH, docImportss_TMP.ImpTxTp, docImportss_TMP.ImpDocNo);

                            if (docHeaderParked != null) {

                                docHeaderParked.Status = "I";
                                docDatabase.updateParkDOCHeader(docHeaderParked, false);

                                //CREATE TRIGGER
                                hubDatabase.createAppTrigger(docImportss_TMP.CO, docImportss_TMP.BRANCH, "PARKSALES", "UPDATE", docHeaderParked.TXTP, docHeaderParked.DocNo, "", "", "", "", "");

                            }

                        }

                    }

                    docDatabase.clearORDImports(OrdHeader.CO, OrdHeader.BRANCH, OrdHeader.TXTP, OrdHeader.DocNo);
                    docDatabase.createORDImports(docImports);

                    //CREATE UPLOAD TRIGGER FOR ORDER
                    AppTrigger appTrigger = new AppTrigger();
                    appTrigger.CO = OrdHeader.CO;
                    appTrigger.BRANCH = OrdHeader.BRANCH;
                    appTrigger.TASK_ACTION = "UPLOAD";
                    appTrigger.TASK = "ORDERS";
                    appTrigger.TXTP = OrdHeader.TXTP;
                    appTrigger.DOCNO = OrdHeader.DocNo;
                    appTrigger.REQ_DATE = GENESIS.dateFormat.format(new Date());
                    appTrigger.REQ_TIME = GENESIS.timeFormat.format(new Date());
                    appTrigger.REQ_USER = OrdHeader.DTOUser;
                    appTrigger.STATUS = "0";

                    boolean isCreated = hubDatabase.updateAppTrigger(appTrigger);

                    // Both outcomes return status "0", so a caller sees success even when the
                    // upload trigger was not created. Only the message differs.
                    if (isCreated) {
                        sparseResponse.put(0, "0");
                        sparseResponse.put(1, "Saved!");
                    } else {
                        sparseResponse.put(0, "0");
                        sparseResponse.put(1, "Failed To Create Trigger!");
                    }

                } else {
                    sparseResponse.put(0, "X");
                    sparseResponse.put(1, "Failed To Save Order Header[LOCAL]!");
                    return sparseResponse;
                }

            }

        } catch (Exception e) {
            e.fillInStackTrace();
            sparseResponse.put(0, "X-0013");
            sparseResponse.put(1, e.getMessage());
            sparseResponse.put(2, "");
        }

        return sparseResponse;

    }

}
