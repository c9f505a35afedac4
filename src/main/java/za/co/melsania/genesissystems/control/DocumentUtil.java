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
import za.co.melsania.genesissystems.model.BlueMeterStock;
import za.co.melsania.genesissystems.model.BlueStock;
import za.co.melsania.genesissystems.model.DEBMaster;
import za.co.melsania.genesissystems.model.DEBTxan;
import za.co.melsania.genesissystems.model.DOCDetails;
import za.co.melsania.genesissystems.model.DOCHeader;
import za.co.melsania.genesissystems.model.DOCImports;
import za.co.melsania.genesissystems.model.DOCSizes;
import za.co.melsania.genesissystems.model.GLGPosting;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.POSVIPDocs;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKDailyStats;
import za.co.melsania.genesissystems.model.STKKitMaster;
import za.co.melsania.genesissystems.model.STKKitSales;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKTxan;
import za.co.melsania.genesissystems.model.SysTxTp;
import za.co.melsania.genesissystems.model.TempPayments;
import za.co.melsania.genesissystems.model.TempSerials;
import za.co.melsania.genesissystems.model.TrolleyImports;
import za.co.melsania.genesissystems.model.TrolleyItem;
import za.co.melsania.genesissystems.model.VIPTxan;

/**
 * Saves a point-of-sale document on the device: header, lines, stock movements, debtor entries,
 * loyalty points, vouchers and till totals, and then queues it for upload.
 */
public class DocumentUtil {

    /**
     * Key 0 of the result is "0" when the document was saved and starts with "X" on failure, with
     * the message in key 1. Keys 12 to 18 hold details of the last voucher generated. mHeaderIN is
     * changed in place (document number, totals, status fields). All list arguments must be
     * non-null. Any exception returns "X-0013" with its message.
     */
    public SparseArray<String> SaveSale(hubDB Local_HUB, documentDB Local_DOC,
                                        stockDB Local_STK, accountDB Local_ACC,
                                        DEBMaster mDebMaster, DOCHeader mHeaderIN,
                                        List<TrolleyItem> mTrolley,
                                        List<TempPayments> mPayList,
                                        List<TempSerials> mSerialList,
                                        List<TrolleyImports> mParkedSales,
                                        List<DOCSizes> mSizesList,
                                        String DEBGROUPCODE, long PREAUTHRECID, String EmptyTill,
                                        String Version, String DTOUser) {

        // Starts out as a failure; every exit below overwrites keys 0 and 1.
        SparseArray<String> Result = new SparseArray<>();
        Result.put(0, "X-000");
        Result.put(1, "Failed To Connect");

        try {
            boolean AutoGLPost = Utils.Number_Map_String(GENESIS.CO_Param, 20).equalsIgnoreCase("Y");

            String AccTurn = Utils.Number_Map_String(GENESIS.CO_Param, 3);
            String Integration = Utils.Number_Map_String(GENESIS.CO_Param, 73);

            String VIPPointsProgram = Utils.Number_Map_String(GENESIS.VIP_Param, 1);
            int VIPGold = Utils.String2Int(Utils.Number_Map_String(GENESIS.VIP_Param, 2));
            int VIPSilver = Utils.String2Int(Utils.Number_Map_String(GENESIS.VIP_Param, 3));
            int VIPBronze = Utils.String2Int(Utils.Number_Map_String(GENESIS.VIP_Param, 4));

            String VIPRedeemSuspense = Utils.Number_Map_String(GENESIS.VIP_Param, 5);
            String VIPAdjustmentSuspense = Utils.Number_Map_String(GENESIS.VIP_Param, 6);

            // A price precision of zero or less falls back to 2 places, and a cost precision to 5.
            int PriceDP = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 41));
            if (PriceDP <= 0) {
                PriceDP = 2;
            }
            int CostDP = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 40));
            if (CostDP <= 0) {
                CostDP = 5;
            }

            // Quantity precision has no fallback; whatever the parameter yields is used for header
            // weight.
            int QtyDP = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 39));

            // May be null; later uses fall back to the header details when it is.
            SysTxTp mTX = Local_HUB.getSysTxtp("POS", mHeaderIN.TXTP);

            // DayNo is 0 when TranDate is missing or does not parse as "yyyy/MM/dd". Every
            // daily-stats write and the kit sales summary need DayNo > 0, so such a sale still
            // saves but leaves those statistics untouched.
            int DayNo;
            try {
                Date mTranDate = Utils.String2Date("yyyy/MM/dd", mHeaderIN.TranDate);
                if (mTranDate != null) {
                    DayNo = Utils.String2Int(GENESIS.dayNoFormat.format(mTranDate));
                } else {
                    DayNo = 0;
                }
            } catch (Exception TDateError) {
                TDateError.fillInStackTrace();
                DayNo = 0;
            }

            // DocDrCr is "I" for the invoice types POSCSH and POSASL, "C" for the returns POSCSR
            // and POSART, and stays empty for any other type. NetDrcr is "C" only for the two
            // return types and "D" for everything else, including types not listed here.
            String DocDrCr = "";
            String NetDrcr;
            if (mHeaderIN.TXTP.equalsIgnoreCase("POSCSH") || mHeaderIN.TXTP.equalsIgnoreCase("POSASL")) {
                DocDrCr = "I";
            }
            if (mHeaderIN.TXTP.equalsIgnoreCase("POSCSR") || mHeaderIN.TXTP.equalsIgnoreCase("POSART")) {
                DocDrCr = "C";
                NetDrcr = "C";
            } else {
                NetDrcr = "D";
            }

            // The device clock at the time of the call; it supplies the payment dates on the
            // debtor entries and stamps the kit sales and VIP records.
            Date mDate = new Date();
            Calendar mCalDate = Calendar.getInstance();
            mCalDate.setTime(mDate);
            String ServerDate = GENESIS.dateFormat.format(mCalDate.getTime());

            /*DOCUMENT NUMBER*/
            if( mHeaderIN.DocNo.isEmpty()) {
                String mDNOVirtual = mHeaderIN.TXTP;
                if (Utils.Number_Map_String(GENESIS.BR_Param, 78).equalsIgnoreCase("Y")) {
                    if(mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")){ mDNOVirtual = "INV";}
                    if(mHeaderIN.TXTP.equalsIgnoreCase("POSASL")){mDNOVirtual = "INV";}
                    if(mHeaderIN.TXTP.equalsIgnoreCase("POSCSR")){mDNOVirtual = "CRI";}
                    if(mHeaderIN.TXTP.equalsIgnoreCase("POSART")){mDNOVirtual = "CRI";}
                }
                if (Utils.Number_Map_String(GENESIS.BR_Param, 76).equalsIgnoreCase("Y")) {
                    if(mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")){ if(!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()){if(Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(DEBGROUPCODE)){mDNOVirtual = "QIN";} }}
                    if(mHeaderIN.TXTP.equalsIgnoreCase("POSASL")){ if(!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()){if(Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(DEBGROUPCODE)){mDNOVirtual = "QIN";} }}
                    if(mHeaderIN.TXTP.equalsIgnoreCase("POSCSR")){ if(!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()){if(Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(DEBGROUPCODE)){mDNOVirtual = "QCR";} }}
                    if(mHeaderIN.TXTP.equalsIgnoreCase("POSART")){ if(!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()){if(Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(DEBGROUPCODE)){mDNOVirtual = "QCR";} }}
                }
                // A number is generated only when the caller gives none, so passing an existing
                // DocNo resaves that document.
                String nNewDocNo = Local_HUB.GenerateDocNo(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.TillNo, mDebMaster.GroupCode, mHeaderIN.Cash);
                // An empty generated number leaves DocNo empty, and the check below then rejects
                // the header.
                if (!nNewDocNo.isEmpty()) {
                    mHeaderIN.DocNo = nNewDocNo;
                }
                /*Checks if Exists*/
                while (Local_DOC.checkDOCHeader_CodeExist(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo)) {
                    // Each pass asks the generator for another number. The loop ends only once no
                    // header with this CO, BRANCH, TXTP and DocNo exists.
                    nNewDocNo = Local_HUB.GenerateDocNo(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.TillNo, mDebMaster.GroupCode, mHeaderIN.Cash);
                    if (!nNewDocNo.isEmpty()) {
                        mHeaderIN.DocNo = nNewDocNo;
                    }
                }
            }

            // These fields are reset on every save, including a resave of an existing DocNo.
            mHeaderIN.ServerStatus = "N";
            mHeaderIN.ServerDate = "";
            mHeaderIN.ServerTime = "";
            mHeaderIN.DEBGROUPCODE = DEBGROUPCODE;
            mHeaderIN.PREAUTHRECID = PREAUTHRECID;
            mHeaderIN.EMPTY_TILL = EmptyTill;
            mHeaderIN.Version = Version;
            mHeaderIN.DTOUser = DTOUser;


            // The checks run after the document number is generated and the fields above are
            // stamped, so a rejected header keeps those changes. The first missing field found is
            // the one reported.
            if(mHeaderIN.CO.isEmpty()){Result.put(0, "X"); Result.put(1, "Missing [CO] On Header!");
                return Result;
            }

            if(mHeaderIN.BRANCH.isEmpty()){Result.put(0, "X"); Result.put(1, "Missing [BRANCH] On Header!");
                return Result;
            }

            if(mHeaderIN.SourceBranch.isEmpty()){Result.put(0, "X"); Result.put(1, "Missing [SourceBranch] On Header!");
                return Result;
            }

            if(mHeaderIN.TXTP.isEmpty()){Result.put(0, "X"); Result.put(1, "Missing [TXTP] On Header!");
                return Result;
            }

            if(mHeaderIN.DocNo.isEmpty()){Result.put(0, "X"); Result.put(1, "Missing [DOCNO] On Header!");
                return Result;
            }

            if(mHeaderIN.Account.isEmpty()){Result.put(0, "X"); Result.put(1, "Missing [ACCOUNT] On Header!");
                return Result;
            }

            if(mHeaderIN.TillNo.isEmpty()){Result.put(0, "X"); Result.put(1, "Missing [TILLNO] On Header!");
                return Result;
            }

            // Details and stock transactions are only collected here; they reach the database
            // after the header saves.
            List<DOCDetails> LocalDetailList = new ArrayList<>();
            List<STKTxan> LocalTXNList = new ArrayList<>();

            /*ADD LINES*/
            if (!mTrolley.isEmpty()) {
                // DetailLines counts trolley lines plus any free lines added. LineNo steps by 10,
                // so the first line is 10 and the second 20.
                int DetailLines = 0;
                int LineNo = 0;
                int DetailLoyalty = 0;
                double TotIncl = 0;
                double TotExcl = 0;
                double TotCostExcl = 0;
                double TotCostIncl = 0;
                double TotProfit = 0;
                double TotVAT = 0;
                double TotExempt = 0;
                double TotTaxable = 0;
                double TotWeight = 0;
                double TotRebate = 0;

                for (TrolleyItem mTrolleyItem : mTrolley) {
                    DetailLines = DetailLines + 1;
                    LineNo = LineNo + 10;

                    DOCDetails mDetail = Utils.GetDOCDetails(mTrolleyItem);

                    if (mDetail.DispatchID <= 0) {
                        // A line without a dispatch id draws its own number from the DEBDID
                        // counter, so every such line gets a separate id.
                        mDetail.DispatchID = Utils.String2Int(Local_HUB.GenerateDocNo(mHeaderIN.CO, mHeaderIN.BRANCH, "DEBDID", "DEB", 10000));
                    }

                    // A non-empty PinRequestID marks the line as "VAS" and carries the pin data
                    // into Text1 to Text4 and LineNotes. PinRequestID must not be null.
                    if(!mTrolleyItem.PinRequestID.isEmpty()){
                        mDetail.Description2 = "VAS";
                        mDetail.Text1 = mTrolleyItem.PinRequestID;
                        mDetail.Text2 = mTrolleyItem.Pin;
                        mDetail.Text3 = mTrolleyItem.PinQR;
                        mDetail.Text4 = mTrolleyItem.PinCallCenter;
                        mDetail.LineNotes = mTrolleyItem.PinBody;
                    }

                    /*Add Header Info*/
                    mDetail.CO = mHeaderIN.CO;
                    // Header values replace whatever the trolley line carried, so every detail
                    // shares the document key, date, till, VAT indicator and period.
                    mDetail.BRANCH = mHeaderIN.BRANCH;
                    mDetail.TXTP = mHeaderIN.TXTP;
                    mDetail.DocNo = mHeaderIN.DocNo;
                    mDetail.Account = mHeaderIN.Account;
                    mDetail.TranDate = mHeaderIN.TranDate;
                    mDetail.TillNo = mHeaderIN.TillNo;
                    mDetail.VATIndicator = mHeaderIN.VATIndicator;
                    mDetail.AP = mHeaderIN.AP;

                    mDetail.LineNo = LineNo;
                    mDetail.Status = "0";

                    // A null or empty DRCR falls back to NetDrcr. The fallback is written back
                    // onto the trolley item as well.
                    if(mTrolleyItem.DRCR == null){ mTrolleyItem.DRCR= NetDrcr;
                    } else { if(mTrolleyItem.DRCR.isEmpty()){ mTrolleyItem.DRCR = NetDrcr;} }
                    mDetail.DRCR = mTrolleyItem.DRCR;
                    mDetail.BASEREF = mTrolleyItem.BASEREF;
                    mDetail.BASETYPE = mTrolleyItem.BASETYPE;
                    mDetail.BasePrice = mTrolleyItem.Price;
                    mDetail.LoyaltyPnts= mTrolleyItem.LoyaltyPnts;

                    mDetail.BasePriceCode = mTrolleyItem.PriceCode;
                    mDetail.QtyInvoice = mTrolleyItem.Quantity;
                    // FabricItem and DispatchItem default to "N" when empty; both must be
                    // non-null.
                    if(mDetail.FabricItem.isEmpty()){ mDetail.FabricItem ="N";}
                    if(mDetail.DispatchItem.isEmpty()){ mDetail.DispatchItem ="N";}


                    // Example: LineTotalExcl 100.00 minus TotalCostExcl 65.00 gives Profit 35.00.
                    mDetail.Profit = mDetail.LineTotalExcl - mDetail.TotalCostExcl;
                    // Unless till parameter 82 is "Y", every line adds to the document totals,
                    // empties included. With it set, an "E" line on POSCSH or POSASL subtracts
                    // instead. Example: goods 100.00 excl plus a returned empty of 20.00 excl
                    // gives TotExcl 80.00.
                    if(!Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                        TotRebate = TotRebate + ( mDetail.Quantity * mDetail.RebAvgAmnt);
                        TotVAT = TotVAT + mDetail.LineVAT;
                        TotExcl = TotExcl + mDetail.LineTotalExcl;
                        TotIncl = TotIncl + mDetail.LineTotalIncl;
                        TotCostExcl = TotCostExcl + mDetail.TotalCostExcl;
                        TotCostIncl = TotCostIncl + mDetail.TotalCostIncl;
                        TotProfit =  TotProfit + mDetail.Profit;
                        TotWeight = TotWeight + mDetail.Weight;
                        DetailLoyalty = DetailLoyalty + mDetail.LoyaltyPnts;

                    } else {
                        if(((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) && mDetail.StockType.equalsIgnoreCase("E")){
                            /*Returned empties reduce the document totals*/
                            TotRebate = TotRebate - ( mDetail.Quantity * mDetail.RebAvgAmnt);
                            TotVAT = TotVAT - mDetail.LineVAT;
                            TotExcl = TotExcl - mDetail.LineTotalExcl;
                            TotIncl = TotIncl - mDetail.LineTotalIncl;
                            TotCostExcl = TotCostExcl - mDetail.TotalCostExcl;
                            TotCostIncl = TotCostIncl - mDetail.TotalCostIncl;
                            TotProfit =  TotProfit - mDetail.Profit;
                            TotWeight = TotWeight - mDetail.Weight;
                            DetailLoyalty = DetailLoyalty - mDetail.LoyaltyPnts;
                        } else {
                            TotRebate = TotRebate + ( mDetail.Quantity * mDetail.RebAvgAmnt);
                            TotVAT = TotVAT + mDetail.LineVAT;
                            TotExcl = TotExcl + mDetail.LineTotalExcl;
                            TotIncl = TotIncl + mDetail.LineTotalIncl;
                            TotCostExcl = TotCostExcl + mDetail.TotalCostExcl;
                            TotCostIncl = TotCostIncl + mDetail.TotalCostIncl;
                            TotProfit =  TotProfit + mDetail.Profit;
                            TotWeight = TotWeight + mDetail.Weight;
                            DetailLoyalty = DetailLoyalty + mDetail.LoyaltyPnts;
                        }
                    }
                    /*VAT Calculations*/
                    if(mDetail.VATRate != 0){
                        // Any non-zero VAT rate counts as taxable, and the split uses the
                        // VAT-inclusive line total. Here it always adds, whatever the empties rule
                        // did to the totals above.
                        TotTaxable = TotTaxable + mDetail.LineTotalIncl;
                    } else {
                        TotExempt = TotExempt + mDetail.LineTotalIncl;
                    }

                    /*STOCK BALANCE*/
                    if ((!mDetail.StockType.equalsIgnoreCase("S")) && (!mDetail.StockType.equalsIgnoreCase("M"))) {
                        // Types S and M skip the balance entirely. K and X skip it here because
                        // kit balances move through their components further down.
                        if ((!mDetail.StockType.equalsIgnoreCase("K")) && (!mDetail.StockType.equalsIgnoreCase("X"))) {
                            // Stock balance sign rule: the line quantity is stored positive and
                            // negated for POSCSH, DEBAPC and POSASL, so sales take stock out and
                            // the returns POSCSR and POSART put it back. Example: selling 6 units
                            // gives Onhand -6; returning them gives Onhand +6. The int cast
                            // truncates cases, so 2.7 cases moves the balance by 2.
                            double UPDATE_DAILY_QTY = mDetail.LinkQty;
                            int UPDATE_DAILY_CASES = (int) mDetail.Cases;
                            double UPDATE_DAILY_WEIGHT = mDetail.Weight;
                            if ((mDetail.TXTP.equalsIgnoreCase("POSCSH")) || (mDetail.TXTP.equalsIgnoreCase("DEBAPC")) || (mDetail.TXTP.equalsIgnoreCase("POSASL"))) {
                                UPDATE_DAILY_QTY = -1 * mDetail.LinkQty;
                                UPDATE_DAILY_CASES = -1 * (int) mDetail.Cases;
                                UPDATE_DAILY_WEIGHT = -1 * mDetail.Weight;
                            }

                            // With till parameter 82 set to "Y", an empty (StockType "E") on an
                            // invoice has its sign flipped back, so a returned empty raises
                            // on-hand while the goods on the same invoice lower it.
                            if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                    if(mDetail.StockType.equalsIgnoreCase("E")){
                                        UPDATE_DAILY_QTY = -1 * UPDATE_DAILY_QTY;
                                        UPDATE_DAILY_CASES = -1 * UPDATE_DAILY_CASES;
                                        UPDATE_DAILY_WEIGHT = -1 * UPDATE_DAILY_WEIGHT;
                                    }
                                }
                            }

                            // When no balance row exists for this CO, branch, stock code and
                            // warehouse, a new one is started with just those keys set.
                            STKBalance mBALANCE = Local_STK.CalcSTKBalance(mDetail.CO, mDetail.BRANCH, mDetail.StockCode, mDetail.Wh);
                            if(mBALANCE == null){
                                mBALANCE = new STKBalance();
                                mBALANCE.STOCKCODE = mDetail.StockCode;
                                mBALANCE.CO = mDetail.CO;
                                mBALANCE.BRANCH = mDetail.BRANCH;
                                mBALANCE.WH = mDetail.Wh;
                            }

                            mBALANCE.LastInvoiceNo = mHeaderIN.DocNo;
                            mBALANCE.Cases = mBALANCE.Cases + UPDATE_DAILY_CASES;
                            mBALANCE.Weight = mBALANCE.Weight + UPDATE_DAILY_WEIGHT;
                            // Cases, weight and LastInvoiceNo change for every type that reaches
                            // here, but only the POS types move Onhand. DEBAPI and DEBAPC move
                            // Consignment and DEBSOR moves SalesOrder. DEBAPI is not negated
                            // above, so it adds to Consignment while DEBAPC takes from it.
                            if ((mDetail.TXTP.equalsIgnoreCase("POSCSH")) || (mDetail.TXTP.equalsIgnoreCase("POSCSR")) || (mDetail.TXTP.equalsIgnoreCase("POSART") || (mDetail.TXTP.equalsIgnoreCase("POSASL")))) {
                                mBALANCE.Onhand = mBALANCE.Onhand + UPDATE_DAILY_QTY;
                            }
                            if ((mDetail.TXTP.equalsIgnoreCase("DEBAPI")) || (mDetail.TXTP.equalsIgnoreCase("DEBAPC"))) {
                                mBALANCE.Consignment = mBALANCE.Consignment + UPDATE_DAILY_QTY;
                            }
                            if ((mDetail.TXTP.equalsIgnoreCase("DEBSOR"))) {
                                mBALANCE.SalesOrder = mBALANCE.SalesOrder + UPDATE_DAILY_QTY;
                            }

                            Local_STK.updateSTKBalance(mBALANCE);
                            // The trigger names the stock code only, with no warehouse.
                            Local_HUB.createAppTrigger(mDetail.CO, mDetail.BRANCH, "STKBAL", "UPDATE", "", "", mBALANCE.STOCKCODE, "", "", "", "");
                        }
                    }

                    /*STOCKTXAN*/
                    if ((!mDetail.StockType.equalsIgnoreCase("K")) && (!mDetail.StockType.equalsIgnoreCase("X"))) {
                        // Transactions skip K and X only, so S and M lines still get a stock
                        // transaction even though they moved no balance.
                        STKTxan mTX_Range = Utils.GetSTKTxan(mDetail);

                        // When the unit count is missing, the line's Units are used. When the link
                        // quantity is below the quantity, it is rebuilt as quantity × units.
                        // Example: QTY 3, UNITS 12, LINKQTY 0 gives 36.
                        if(mTX_Range.UNITS <= 0){
                            mTX_Range.UNITS = mDetail.Units;
                        }
                        if(mTX_Range.LINKQTY < mTX_Range.QTY){
                            mTX_Range.LINKQTY = mTX_Range.QTY * mTX_Range.UNITS;
                        }

                        // Details, time and warehouse come from the header. The balance above used
                        // the line's own Wh.
                        mTX_Range.DETAILS = mHeaderIN.Details;
                        mTX_Range.TRANTIME = mHeaderIN.TranTime;
                        mTX_Range.WH = mHeaderIN.WH;
                        mTX_Range.REFNO = "";

                        String nSaleDrCr = mHeaderIN.DrCr;
                        // The value from the header is replaced straight away: a stock transaction
                        // always runs opposite to NetDrcr. A sale line ("D") books stock "C", and
                        // a return line ("C") books stock "D".
                        if(NetDrcr.equalsIgnoreCase("C")){ nSaleDrCr = "D"; } else {nSaleDrCr = "C";}
                        /*Returned empties reverse the direction on invoices*/
                        if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                            if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                if(mDetail.StockType.equalsIgnoreCase("E")){
                                    if(nSaleDrCr.equalsIgnoreCase("C")){nSaleDrCr = "D"; } else {nSaleDrCr = "C";}
                                }
                            }
                        }

                        mTX_Range.DRCR = nSaleDrCr;
                        mTX_Range.VersionNo = mHeaderIN.Version;

                        mTX_Range.DTODate = mHeaderIN.DTODate;
                        mTX_Range.DTOTime = mHeaderIN.DTOTime;
                        mTX_Range.DTOUser = mHeaderIN.DTOUser;
                        mTX_Range.DTOMacID = mHeaderIN.DTOMacID;
                        LocalTXNList.add(mTX_Range);
                    }

                    /*Daily Stats*/
                    if ((!mDetail.StockType.equalsIgnoreCase("K")) && (!mDetail.StockType.equalsIgnoreCase("M")) && (!mDetail.StockType.equalsIgnoreCase("X"))) {
                        // Daily stats skip DEBSOR, DEBQOT, DEBAPI and DEBAPC, as well as any sale
                        // with DayNo 0. S lines are included here although they moved no balance.
                        if (mDetail.TXTP.equalsIgnoreCase("DEBSOR")) {
                            // do not UPDATE
                        } else if ((mDetail.TXTP.equalsIgnoreCase("DEBQOT")) || (mDetail.TXTP.equalsIgnoreCase("DEBAPI"))) {
                            //do not UPDATE
                        } else if ((!mDetail.TXTP.equalsIgnoreCase("DEBAPC")) && (DayNo > 0)) {
                            STKDailyStats mDS = Local_STK.getSTKDailyStats(mDetail.CO, mDetail.BRANCH, mDetail.StockCode, mDetail.LinkCode, mHeaderIN.AP, DayNo);
                            if (mDS == null) {
                                mDS = new STKDailyStats();
                            }
                            mDS.CO = mDetail.CO;
                            mDS.Branch = mDetail.BRANCH;
                            mDS.StockCode = mDetail.StockCode;
                            mDS.LinkCode = mDetail.LinkCode;
                            mDS.Period = mDetail.AP;
                            mDS.DayNo = DayNo;
                            mDS.Units = mDetail.Units;
                            // Rounded to 2 places from RebAmnt and never negated here, for returns
                            // or for empties. Only quantity, cost and value change sign.
                            double UPDATE_DAILY_Rebate = Utils.sg_RoundTo(mDetail.Quantity * mDetail.RebAmnt, 2);
                            // SaleQty counts selling units and LinkQty the base units. Example: 2
                            // × 24 gives LinkQty 48 and SaleQty 2.
                            double UPDATE_DAILY_QTY = mDetail.Quantity * mDetail.Units;
                            double UPDATE_DAILY_COST_QTY = mDetail.Quantity;
                            double UPDATE_DAILY_COST = mDetail.TotalCostExcl;
                            double UPDATE_DAILY_VAL = mDetail.LineTotalExcl;

                            // Stats count sales as positive and returns as negative, the opposite
                            // sign to the stock balance.
                            if((mDetail.TXTP.equalsIgnoreCase("POSCSR")) || (mDetail.TXTP.equalsIgnoreCase("POSART"))){
                                UPDATE_DAILY_QTY = -1 * UPDATE_DAILY_QTY;
                                UPDATE_DAILY_COST_QTY = -1 * UPDATE_DAILY_COST_QTY;
                                UPDATE_DAILY_COST = -1 * UPDATE_DAILY_COST;
                                UPDATE_DAILY_VAL = -1 * UPDATE_DAILY_VAL;
                            }
                            if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                    if(mDetail.StockType.equalsIgnoreCase("E")){
                                        UPDATE_DAILY_QTY = -1 * UPDATE_DAILY_QTY;
                                        UPDATE_DAILY_COST_QTY = -1 * UPDATE_DAILY_COST_QTY;
                                        UPDATE_DAILY_COST = -1 * UPDATE_DAILY_COST;
                                        UPDATE_DAILY_VAL = -1 * UPDATE_DAILY_VAL;
                                    }
                                }
                            }
                            mDS.RebateExcl = mDS.RebateExcl + UPDATE_DAILY_Rebate;
                            mDS.SaleQty = mDS.SaleQty + UPDATE_DAILY_COST_QTY;
                            mDS.LinkQty = mDS.LinkQty + UPDATE_DAILY_QTY;
                            mDS.SaleCostex = mDS.SaleCostex + UPDATE_DAILY_COST;
                            mDS.SaleExcl = mDS.SaleExcl + UPDATE_DAILY_VAL;
                            // Any Promotion value other than "N", an empty one included, counts
                            // the line as a promotion. Promotion must not be null.
                            if(!mDetail.Promotion.equalsIgnoreCase("N")){
                                mDS.PromoQty = mDS.PromoQty + UPDATE_DAILY_COST_QTY;
                                mDS.PromoCost = mDS.PromoCost + UPDATE_DAILY_COST;
                                mDS.PromoSale = mDS.PromoSale + UPDATE_DAILY_VAL;
                                mDS.PromoLinkQty = mDS.PromoLinkQty + UPDATE_DAILY_QTY;
                            }

                            Local_STK.updateSTKDailyStats(mDS, false);
                            Local_HUB.createAppTrigger(mDetail.CO, mDetail.BRANCH, "STKMST", "UPDATE", "", "", mDS.StockCode, mDS.LinkCode, "", "", "");
                        }
                    }

                    /*Kit sales update the balances, stats and transactions of their components*/
                    if (mDetail.StockType.equalsIgnoreCase("K")) {
                        // Kits on sales orders and quotes touch nothing in their components.
                        // DEBAPI and DEBAPC still move component balances, but skip component
                        // daily stats further down.
                        if ((!mDetail.TXTP.equalsIgnoreCase("DEBSOR")) && (!mDetail.TXTP.equalsIgnoreCase("DEBQOT"))) {
                            List<STKKitMaster> mKitItems = Local_STK.searchSTKKitMaster(mDetail.CO, mDetail.BRANCH, mDetail.StockCode, "", 0, 0);
                            STKMaster mKITSTOCK;
                            /*Cost of all components in the kit*/
                            double nKitCOS = 0;
                            // The first pass totals the cost of the whole kit so the second pass
                            // can share the parent's value out by cost. Example: components 2 ×
                            // 5.00 and 1 × 30.00 give nKitCOS 40.00. Children with no stock master
                            // add nothing.
                            for (STKKitMaster mChild : mKitItems) {
                                mKITSTOCK = Local_STK.getSTKMaster(mChild.CO, mChild.BRANCH, mChild.KITSTOCKCODE, mChild.KITLINKCODE);
                                if (mKITSTOCK != null) {

                                    if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                        if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                            if(mDetail.StockType.equalsIgnoreCase("E")){
                                                nKitCOS = nKitCOS - (mKITSTOCK.AvgCostExcl * mChild.KITQTY);
                                            } else {
                                                nKitCOS = nKitCOS + (mKITSTOCK.AvgCostExcl * mChild.KITQTY);
                                            }
                                        } else {
                                            nKitCOS = nKitCOS + (mKITSTOCK.AvgCostExcl * mChild.KITQTY);
                                        }
                                    } else {
                                        nKitCOS = nKitCOS + (mKITSTOCK.AvgCostExcl * mChild.KITQTY);
                                    }
                                }
                            }
                            for (STKKitMaster mChild : mKitItems) {
                                mKITSTOCK = Local_STK.getSTKMaster(mChild.CO, mChild.BRANCH, mChild.KITSTOCKCODE, mChild.KITLINKCODE);
                                if (mKITSTOCK != null) {
                                    double mCostExcl = mKITSTOCK.AvgCostExcl;
                                    double mCostIncl = mKITSTOCK.AvgCostIncl;
                                    double mKitVAT = 0;
                                    if ((mCostIncl - mCostExcl) != 0) {
                                        // VAT rate implied by the component's average costs.
                                        // Example: incl 11.50 and excl 10.00 give (1.50 / 10.00) ×
                                        // 100 = 15.0.
                                        mKitVAT = Utils.sg_RoundTo((mCostIncl - mCostExcl) / mCostExcl * 100, 5);
                                    }

                                    /*Share of the component in the kit cost*/
                                    double mComponentPerc = 0;
                                    // Each component's share of the kit cost, in percent and
                                    // rounded to 5 places. Example: 2 × 5.00 / 40.00 × 100 = 25
                                    // and 1 × 30.00 / 40.00 × 100 = 75.
                                    if (mCostExcl != 0) {
                                        mComponentPerc = Utils.sg_RoundTo(mChild.KITQTY * mCostExcl / nKitCOS * 100, 5);
                                    }
                                    // Component quantities scale with the parent line. Example: 3
                                    // kits with KITQTY 2 and KITUNITS 6 give a quantity of 6 and a
                                    // link quantity of 36.
                                    double mKitNewQTY = mDetail.Quantity * mChild.KITQTY;
                                    double mKitLinkQTY = mDetail.Quantity * (mChild.KITUNITS * mChild.KITQTY);
                                    double mKitLineCOS;
                                    double mKitLineValExcl;
                                    if (mComponentPerc != 0) {
                                        // Example: a 25 % share of a 40.00 kit cost is 10.00, and
                                        // of a 120.00 line total excl is 30.00.
                                        mKitLineCOS = (mComponentPerc / 100) * nKitCOS;
                                        mKitLineValExcl = mDetail.LineTotalExcl * (mComponentPerc / 100);
                                    } else {
                                        mKitLineCOS = nKitCOS;
                                        mKitLineValExcl = mDetail.LineTotalExcl;
                                    }
                                    double mKitLineRebate = mChild.KITQTY * mCostExcl * mDetail.Quantity;
                                    // Example: a 15 % rate on a 30.00 share gives 4.50 VAT.
                                    double mKitLineVAT = Utils.sg_RoundTo(mKitVAT / 100 * mKitLineValExcl, 5);
                                    // Unit price for the component transaction is the parent's
                                    // PriceExcl times the share. Example: 48.00 × 25 % = 12.00.
                                    double mKitLineVALUE = Utils.sg_RoundTo(mDetail.PriceExcl * (mComponentPerc / 100), 5);

                                    /*Kit Component Stock Updates*/
                                    if ((!mKITSTOCK.STOCKTYPE.equalsIgnoreCase("M")) && (!mKITSTOCK.STOCKTYPE.equalsIgnoreCase("K")) && (!mKITSTOCK.STOCKTYPE.equalsIgnoreCase("X"))) {
                                        double UPDATE_QTY = mKitLinkQTY;
                                        int Update_Cases = mKITSTOCK.CasePall;
                                        double UPDATE_DAILY_WEIGHT = mKITSTOCK.WEIGHT;

                                        // Sales and DEBAPC take component stock out, as for plain
                                        // lines.
                                        if ((mDetail.TXTP.equalsIgnoreCase("POSCSH")) || (mDetail.TXTP.equalsIgnoreCase("DEBAPC")) || ( mDetail.TXTP.equalsIgnoreCase("POSASL"))) {
                                            UPDATE_QTY = -1 * mKitLinkQTY;
                                            Update_Cases = -1 * (int) mDetail.Cases;
                                            UPDATE_DAILY_WEIGHT = -1 * mDetail.Weight;
                                        }
                                        if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                            if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                                if(mKITSTOCK.STOCKTYPE.equalsIgnoreCase("E")){
                                                    UPDATE_QTY = -1 * UPDATE_QTY;
                                                    Update_Cases = -1 * Update_Cases;
                                                    UPDATE_DAILY_WEIGHT = -1 * UPDATE_DAILY_WEIGHT;
                                                }
                                            }
                                        }
                                        // The component balance is kept under the parent line's
                                        // warehouse, not one of its own.
                                        STKBalance mBALANCE = Local_STK.CalcSTKBalance(mKITSTOCK.CO, mKITSTOCK.BRANCH, mKITSTOCK.STOCKCODE, mDetail.Wh);
                                        if(mBALANCE == null){
                                            mBALANCE = new STKBalance();
                                            mBALANCE.STOCKCODE = mKITSTOCK.STOCKCODE;
                                            mBALANCE.CO = mKITSTOCK.CO;
                                            mBALANCE.BRANCH = mKITSTOCK.BRANCH;
                                            mBALANCE.WH = mDetail.Wh;
                                        }
                                        mBALANCE.LastInvoiceNo = mHeaderIN.DocNo;
                                        mBALANCE.Cases = mBALANCE.Cases + (Update_Cases);
                                        mBALANCE.Weight = mBALANCE.Weight + UPDATE_DAILY_WEIGHT;
                                        if ((mDetail.TXTP.equalsIgnoreCase("POSCSH")) || (mDetail.TXTP.equalsIgnoreCase("POSCSR")) || (mDetail.TXTP.equalsIgnoreCase("POSART")) || (mDetail.TXTP.equalsIgnoreCase("POSASL"))) {
                                            mBALANCE.Onhand = mBALANCE.Onhand + UPDATE_QTY;
                                        }
                                        if ((mDetail.TXTP.equalsIgnoreCase("DEBAPI")) || (mDetail.TXTP.equalsIgnoreCase("DEBAPC"))) {
                                            mBALANCE.Consignment = mBALANCE.Consignment + UPDATE_QTY;
                                        }
                                        if ((mDetail.TXTP.equalsIgnoreCase("DEBSOR"))) {
                                            mBALANCE.SalesOrder = mBALANCE.SalesOrder + UPDATE_QTY;
                                        }
                                        Local_STK.updateSTKBalance(mBALANCE);

                                        Local_HUB.createAppTrigger(mDetail.CO, mDetail.BRANCH, "STKBAL", "UPDATE", "", "", mBALANCE.STOCKCODE, "", "", "", "");
                                    }

                                    /*UPDATE STOCK DAILY STATS*/
                                    if ((!mDetail.TXTP.equalsIgnoreCase("DEBSOR")) && (!mDetail.TXTP.equalsIgnoreCase("DEBQOT"))
                                            && (!mDetail.TXTP.equalsIgnoreCase("DEBAPI")) && (!mDetail.TXTP.equalsIgnoreCase("DEBAPC")) && (DayNo > 0)) {
                                        STKDailyStats mDSK = Local_STK.getSTKDailyStats(mDetail.CO, mDetail.BRANCH, mDetail.StockCode, mDetail.LinkCode, mHeaderIN.AP, DayNo);
                                        if (mDSK == null) {
                                            mDSK = new STKDailyStats();
                                        }
                                        mDSK.CO = mDetail.CO;
                                        mDSK.Branch = mDetail.BRANCH;
                                        mDSK.StockCode = mChild.KITSTOCKCODE;
                                        mDSK.LinkCode = mChild.KITLINKCODE;
                                        mDSK.Period = mDetail.AP;
                                        mDSK.DayNo = DayNo;
                                        mDSK.Units = mChild.KITUNITS;
                                        // Component stats use the component's share: SaleQty gets
                                        // the component quantity, LinkQty the unit quantity, and
                                        // cost and value the shares computed above.
                                        double UPDATE_DAILY_QTY = mKitNewQTY;
                                        double UPDATE_DAILY_NEWQTY = mKitLinkQTY;
                                        double UPDATE_DAILY_COST = mKitLineCOS;
                                        double UPDATE_DAILY_VAL = mKitLineValExcl;

                                        if((mDetail.TXTP.equalsIgnoreCase("POSCSR")) || (mDetail.TXTP.equalsIgnoreCase("POSART"))){
                                            UPDATE_DAILY_NEWQTY = -1 * UPDATE_DAILY_NEWQTY;
                                            UPDATE_DAILY_QTY = -1 * UPDATE_DAILY_QTY;
                                            UPDATE_DAILY_COST = -1 * UPDATE_DAILY_COST;
                                            UPDATE_DAILY_VAL = -1 * UPDATE_DAILY_VAL;
                                        }
                                        if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                            if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                                if(mKITSTOCK.STOCKTYPE.equalsIgnoreCase("E")){
                                                    UPDATE_DAILY_NEWQTY = -1 * UPDATE_DAILY_NEWQTY;
                                                    UPDATE_DAILY_QTY = -1 * UPDATE_DAILY_QTY;
                                                    UPDATE_DAILY_COST = -1 * UPDATE_DAILY_COST;
                                                    UPDATE_DAILY_VAL = -1 * UPDATE_DAILY_VAL;
                                                }
                                            }
                                        }

                                        mDSK.RebateExcl = mDSK.RebateExcl + mKitLineRebate;
                                        mDSK.SaleQty = mDSK.SaleQty + UPDATE_DAILY_QTY;
                                        mDSK.LinkQty = mDSK.LinkQty + UPDATE_DAILY_NEWQTY;
                                        mDSK.SaleCostex = mDSK.SaleCostex + UPDATE_DAILY_COST;
                                        mDSK.SaleExcl = mDSK.SaleExcl + UPDATE_DAILY_VAL;
                                        if(!mDetail.Promotion.equalsIgnoreCase("N")){
                                            mDSK.PromoQty = mDSK.PromoQty + UPDATE_DAILY_QTY;
                                            mDSK.PromoCost = mDSK.PromoCost + UPDATE_DAILY_COST;
                                            mDSK.PromoSale = mDSK.PromoSale + UPDATE_DAILY_VAL;
                                            mDSK.PromoLinkQty = mDSK.PromoLinkQty + UPDATE_DAILY_NEWQTY;
                                        }
                                        Local_STK.updateSTKDailyStats(mDSK, false);
                                        Local_HUB.createAppTrigger(mDetail.CO, mDetail.BRANCH, "STKMST", "UPDATE", "", "", mDSK.StockCode, mDSK.LinkCode, "", "", "");
                                    }

                                    /*KIT TRANSACTION*/
                                    if ((!mKITSTOCK.STOCKTYPE.equalsIgnoreCase("K")) && (!mKITSTOCK.STOCKTYPE.equalsIgnoreCase("X"))) {
                                        STKTxan mTx1 = new STKTxan();
                                        mTx1.CO = mChild.CO;
                                        mTx1.BRANCH = mChild.BRANCH;
                                        mTx1.STOCKCODE = mKITSTOCK.STOCKCODE;
                                        mTx1.LINKCODE = mKITSTOCK.LINKCODE;
                                        mTx1.TXTP = mDetail.TXTP;
                                        mTx1.TRANDATE = mHeaderIN.TranDate;
                                        mTx1.AP = mDetail.AP;
                                        mTx1.DOCNO = mDetail.DocNo;
                                        mTx1.DETAILS = "KIT SALE ON CODE : " + mDetail.StockCode;
                                        mTx1.WH = mDetail.Wh;
                                        mTx1.QTY = mKitNewQTY;
                                        mTx1.LINKQTY = mKitLinkQTY;
                                        mTx1.KITQTY = mKitNewQTY;
                                        mTx1.PRICE = mKitLineVALUE;
                                        mTx1.AMOUNT = mKitLineValExcl;

                                        String vDrCr = mHeaderIN.DrCr;
                                        // Same direction rule as plain lines: opposite to NetDrcr,
                                        // and flipped again for empties on invoices.
                                        if(NetDrcr.equalsIgnoreCase("C")){ vDrCr = "D"; } else {vDrCr = "C";}

                                        /*Returned empties reverse the direction on invoices*/
                                        if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                            if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                                if(mKITSTOCK.STOCKTYPE.equalsIgnoreCase("E")){
                                                    if(vDrCr.equalsIgnoreCase("C")){vDrCr = "D"; } else {vDrCr = "C";}
                                                }
                                            }
                                        }

                                        mTx1.DRCR =vDrCr;
                                        mTx1.TAXAMOUNT = mKitLineVAT;
                                        mTx1.TAXRATE = mKitVAT;
                                        mTx1.TAXINDICATOR = mDetail.VATIndicator;
                                        mTx1.SUPERVISOR = mDetail.Supervisor;
                                        mTx1.VersionNo = mHeaderIN.Version;
                                        mTx1.UNITS = mChild.KITUNITS;
                                        mTx1.DTODate = mHeaderIN.DTODate;
                                        mTx1.DTOTime = mHeaderIN.DTOTime;
                                        mTx1.DTOUser = mHeaderIN.DTOUser;
                                        mTx1.DTOMacID = mHeaderIN.DTOMacID;

                                        // Costs on component transactions are rounded to CostDP,
                                        // which defaults to 5 places.
                                        mTx1.LastCostExcl = Utils.sg_RoundTo(mKITSTOCK.LastCostExcl, CostDP);
                                        mTx1.LastCostIncl = Utils.sg_RoundTo(mKITSTOCK.LastCostIncl, CostDP);
                                        mTx1.AVGCostExcl = Utils.sg_RoundTo(mKITSTOCK.AvgCostExcl, CostDP);
                                        mTx1.AVGCostIncl = Utils.sg_RoundTo(mKITSTOCK.AvgCostIncl, CostDP);

                                        if(mTx1.UNITS <= 0){
                                            mTx1.UNITS = mKITSTOCK.UNITS;
                                        }
                                        if(mTx1.LINKQTY < mTx1.QTY){
                                            mTx1.LINKQTY = mTx1.QTY * mTx1.UNITS;
                                        }
                                        LocalTXNList.add(mTx1);
                                    }

                                    /*KIT SALES per component*/
                                    STKKitSales mKSlsHdr = new STKKitSales();
                                    // This runs once for every component found, each time carrying
                                    // the parent line's full quantity, cost and value under the
                                    // parent stock code. The DayNo check is not applied here.
                                    mKSlsHdr.CO = mDetail.CO;
                                    mKSlsHdr.Branch = mDetail.BRANCH;
                                    mKSlsHdr.StockCode = mDetail.StockCode;
                                    mKSlsHdr.DayNo = DayNo;
                                    mKSlsHdr.Period = mHeaderIN.AP;

                                    // Unlike the summary below, this rebate uses RebAvgAmnt, is
                                    // not rounded, and is negated for returns.
                                    double KU_DAILY_Rebate = mDetail.Quantity * mDetail.RebAvgAmnt;
                                    double KU_DAILY_QTY = mDetail.Quantity ;
                                    double KU_DAILY_COS = mDetail.TotalCostExcl;
                                    double KU_DAILY_VAL = mDetail.LineTotalExcl;
                                    if((mDetail.TXTP.equalsIgnoreCase("POSCSR")) || (mDetail.TXTP.equalsIgnoreCase("POSART"))){
                                        KU_DAILY_Rebate = -1 * KU_DAILY_Rebate;
                                        KU_DAILY_QTY = -1 * KU_DAILY_QTY;
                                        KU_DAILY_COS = -1 * KU_DAILY_COS;
                                        KU_DAILY_VAL = -1 * KU_DAILY_VAL;
                                    }
                                    if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                        if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                            if(mKITSTOCK.STOCKTYPE.equalsIgnoreCase("E")){
                                                KU_DAILY_Rebate = -1 * KU_DAILY_Rebate;
                                                KU_DAILY_QTY = -1 * KU_DAILY_QTY;
                                                KU_DAILY_COS = -1 * KU_DAILY_COS;
                                                KU_DAILY_VAL = -1 * KU_DAILY_VAL;
                                            }
                                        }
                                    }
                                    mKSlsHdr.SaleQty = mKSlsHdr.SaleQty + KU_DAILY_QTY;
                                    mKSlsHdr.SaleCostex = mKSlsHdr.SaleCostex + KU_DAILY_COS;
                                    mKSlsHdr.SaleExcl = mKSlsHdr.SaleExcl + KU_DAILY_VAL;
                                    mKSlsHdr.RebateExcl = mKSlsHdr.RebateExcl + KU_DAILY_Rebate;
                                    mKSlsHdr.DTOUser = mHeaderIN.DTOUser;
                                    // Stamped with this device and the time of the call, not the
                                    // header's DTO fields.
                                    mKSlsHdr.DTOMacID = GENESIS.DEVICE_ID;
                                    mKSlsHdr.DTOTime = GENESIS.timeFormat.format(mDate);
                                    mKSlsHdr.DTODate = GENESIS.dateFormat.format(mDate);
                                    Local_STK.updateSTKKitSales(mKSlsHdr, false);
                                    Local_HUB.createAppTrigger(mDetail.CO, mDetail.BRANCH, "STKMST", "UPDATE", "", "", mDetail.StockCode, mDetail.LinkCode, "", "", "");

                                } else {
                                    // A component with no stock master is logged as KIT-ERR and
                                    // skipped, with no balance, stats or transaction for it. The
                                    // sale carries on.
                                    Local_HUB.createAppLogs("KIT-ERR", "Kit Child Item NOT Found", "Parent Stock Code: <b>" + mChild.STOCKCODE + "</b>",
                                            "Kit Child Item NOT Found" +
                                                    "<br>Parent Stock Code: <b>" + mChild.STOCKCODE + "</b>" +
                                                    "<br>Child Stock Code: <b>" + mChild.KITSTOCKCODE + "</b>" +
                                                    "<br>Child Link Code: <b>" + mChild.KITLINKCODE + "</b>",
                                            "", "");
                                }

                            }

                            // The summary row is read first and added to, so repeat sales on the
                            // same day and period accumulate in one row per parent stock code.
                            if (DayNo > 0) {
                                /*KIT SALES Summary*/
                                STKKitSales mKSlsPrnt = Local_STK.getSTKKitSales(mDetail.CO, mDetail.BRANCH, mDetail.StockCode, mHeaderIN.AP, DayNo);
                                if (mKSlsPrnt == null) {
                                    mKSlsPrnt = new STKKitSales();
                                }
                                mKSlsPrnt.CO = mDetail.CO;
                                mKSlsPrnt.Branch = mDetail.BRANCH;
                                mKSlsPrnt.StockCode = mDetail.StockCode;
                                mKSlsPrnt.Period = mDetail.AP;
                                mKSlsPrnt.DayNo = DayNo;
                                // Rounded to 2 places from RebAmnt. For returns the rebate is not
                                // negated, but it is also added to ReturnRebate.
                                double KS_DAILY_Rebate = Utils.sg_RoundTo(mDetail.Quantity * mDetail.RebAmnt, 2);
                                double KS_DAILY_QTY = mDetail.Quantity;
                                double KS_DAILY_COS = mDetail.TotalCostExcl;
                                double KS_DAILY_VAL = mDetail.LineTotalExcl;

                                // POS returns negate quantity, cost and value and also collect
                                // them in the Return fields before the general totals are updated
                                // below.
                                if((mDetail.TXTP.equalsIgnoreCase("POSCSR")) || (mDetail.TXTP.equalsIgnoreCase("POSART"))){
                                    KS_DAILY_QTY = -1 * KS_DAILY_QTY;
                                    KS_DAILY_COS = -1 * KS_DAILY_COS;
                                    KS_DAILY_VAL = -1 * KS_DAILY_VAL;
                                    mKSlsPrnt.ReturnRebate = mKSlsPrnt.ReturnRebate + KS_DAILY_Rebate;
                                    mKSlsPrnt.ReturnQty = mKSlsPrnt.ReturnQty + KS_DAILY_QTY;
                                    mKSlsPrnt.ReturnCostex = mKSlsPrnt.ReturnCostex + KS_DAILY_COS;
                                    mKSlsPrnt.RebateExcl = mKSlsPrnt.RebateExcl + KS_DAILY_VAL;
                                }
                                if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                    if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                        if(mDetail.StockType.equalsIgnoreCase("E")){
                                            KS_DAILY_Rebate = -1 * KS_DAILY_Rebate;
                                            KS_DAILY_QTY = -1 * KS_DAILY_QTY;
                                            KS_DAILY_COS = -1 * KS_DAILY_COS;
                                            KS_DAILY_VAL = -1 * KS_DAILY_VAL;
                                        }
                                    }
                                }
                                mKSlsPrnt.RebateExcl = mKSlsPrnt.RebateExcl + KS_DAILY_Rebate;
                                mKSlsPrnt.SaleQty = mKSlsPrnt.SaleQty + KS_DAILY_QTY;
                                mKSlsPrnt.SaleCostex = mKSlsPrnt.SaleCostex + KS_DAILY_COS;
                                mKSlsPrnt.SaleExcl = mKSlsPrnt.SaleExcl + KS_DAILY_VAL;
                                Local_STK.updateSTKKitSales(mKSlsPrnt, false);
                                Local_HUB.createAppTrigger(mDetail.CO, mDetail.BRANCH, "STKMST", "UPDATE", "", "", mKSlsPrnt.StockCode, "", "", "", "");
                            }
                        }
                    }
                    /*END OF UPDATE STOCK BALANCES*/

                    LocalDetailList.add(mDetail);

                    /*"FREE ISSUE" - as separate Line Item*/
                    if((!mTrolleyItem.FreeStockCode.isEmpty()) && (mTrolleyItem.FreeQuantity > 0)){
                        // A free line needs a non-empty FreeStockCode and FreeQuantity > 0. The
                        // stock master is looked up under the trolley item's own CO and Branch.
                        STKMaster mSTKMST = Local_STK.getSTKMaster(mTrolleyItem.CO, mTrolleyItem.Branch, mTrolleyItem.FreeStockCode, mTrolleyItem.FreeLinkCode);
                        if (mSTKMST != null) {
                            if(!mSTKMST.STOCKCODE.isEmpty()){
                                // Free quantity: FreeQuantity for each unit bought, or for each
                                // FreePerQty units when that is non-zero. Example: FreeQuantity 1,
                                // FreePerQty 6, Quantity 12 gives 2. With FreePerQty 0 it gives
                                // 12. The result is not rounded, so 10 bought at 1 per 6 gives
                                // 1.6667.
                                double nFreeQTY = mTrolleyItem.FreeQuantity * mDetail.Quantity;
                                if(mTrolleyItem.FreePerQty != 0){
                                    nFreeQTY = mTrolleyItem.FreeQuantity * (mDetail.Quantity / mTrolleyItem.FreePerQty);
                                }

                                TrolleyItem mFreeItem = Utils.GetTrolleyItem(Local_HUB, mSTKMST, Utils.Number_Map_String(GENESIS.CO_Param, 3),
                                        mHeaderIN.VATIndicator, mHeaderIN.TXTP, nFreeQTY);
                                // Price and values are zeroed so the free line adds cost but no
                                // revenue. Its profit therefore comes out negative by its cost.
                                mFreeItem.Price = 0;
                                mFreeItem.Excl = 0;
                                mFreeItem.Incl = 0;
                                mFreeItem.AvgCostExcl = mSTKMST.AvgCostExcl;
                                mFreeItem.AvgCostIncl = mSTKMST.AvgCostIncl;
                                mFreeItem.SUPERVISOR = "";
                                mFreeItem.Supervisor2 = "";
                                // Line cost uses the CostExcl and CostIncl from GetTrolleyItem
                                // times the free quantity. The average costs set just above are
                                // not part of it.
                                mFreeItem.LineTotalCostExcl = mFreeItem.CostExcl * mFreeItem.Quantity;
                                mFreeItem.LineTotalCostIncl = mFreeItem.CostIncl * mFreeItem.Quantity;

                                // A null or empty stock code from GetTrolleyItem drops the free
                                // line without any log entry.
                                if(mFreeItem.StockCode != null){
                                    if(!mFreeItem.StockCode.isEmpty()){
                                        DOCDetails mFreeLine = Utils.GetDOCDetails(mFreeItem);

                                        LineNo = LineNo + 10;
                                        mFreeLine.CO = mHeaderIN.CO;
                                        mFreeLine.BRANCH = mHeaderIN.BRANCH;
                                        mFreeLine.TXTP = mHeaderIN.TXTP;
                                        mFreeLine.DocNo = mHeaderIN.DocNo;
                                        mFreeLine.Account = mHeaderIN.Account;
                                        mFreeLine.TranDate = mHeaderIN.TranDate;
                                        mFreeLine.TillNo = mHeaderIN.TillNo;
                                        mFreeLine.VATIndicator = mHeaderIN.VATIndicator;
                                        mFreeLine.AP = mHeaderIN.AP;
                                        mFreeLine.LineNo = LineNo;
                                        mFreeLine.Status = "0";
                                        // A free line always takes NetDrcr, ignoring any DRCR on
                                        // the trolley item.
                                        mFreeLine.DRCR = NetDrcr;
                                        mFreeLine.BASEREF = mFreeItem.BASEREF;
                                        mFreeLine.BASETYPE = mFreeItem.BASETYPE;
                                        mFreeLine.BasePrice = mFreeItem.Price;
                                        mFreeLine.BasePriceCode = mFreeItem.PriceCode;
                                        mFreeLine.QtyInvoice = mFreeItem.Quantity;
                                        if(mFreeLine.FabricItem.isEmpty()){ mFreeLine.FabricItem ="N"; }
                                        if(mFreeLine.DispatchItem.isEmpty()){ mFreeLine.DispatchItem ="N";}

                                        mFreeLine.Profit = mFreeLine.LineTotalExcl - mFreeLine.TotalCostExcl;
                                        // Free lines follow the same empties rule as other lines.
                                        // Here the taxable and exempt split takes the same sign as
                                        // the other totals. Free lines add no loyalty points.
                                        if(!Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                            TotRebate = TotRebate + ( mFreeLine.Quantity * mFreeLine.RebAvgAmnt);
                                            TotVAT = TotVAT + mFreeLine.LineVAT;
                                            TotExcl = TotExcl + mFreeLine.LineTotalExcl;
                                            TotIncl = TotIncl + mFreeLine.LineTotalIncl;
                                            TotCostExcl = TotCostExcl + mFreeLine.TotalCostExcl;
                                            TotCostIncl = TotCostIncl + mFreeLine.TotalCostIncl;
                                            TotProfit =  TotProfit + mFreeLine.Profit;
                                            TotWeight = TotWeight + mFreeLine.Weight;
                                            /*VAT Calculations*/
                                            if(mFreeLine.VATRate != 0){
                                                TotTaxable = TotTaxable + mFreeLine.LineTotalIncl;
                                            } else {
                                                TotExempt = TotExempt + mFreeLine.LineTotalIncl;
                                            }

                                        } else {
                                            if(((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) && mFreeLine.StockType.equalsIgnoreCase("E")){
                                                TotRebate = TotRebate - ( mFreeLine.Quantity * mFreeLine.RebAvgAmnt);
                                                TotVAT = TotVAT - mFreeLine.LineVAT;
                                                TotExcl = TotExcl - mFreeLine.LineTotalExcl;
                                                TotIncl = TotIncl - mFreeLine.LineTotalIncl;
                                                TotCostExcl = TotCostExcl - mFreeLine.TotalCostExcl;
                                                TotCostIncl = TotCostIncl - mFreeLine.TotalCostIncl;
                                                TotProfit =  TotProfit - mFreeLine.Profit;
                                                TotWeight = TotWeight - mFreeLine.Weight;
                                                /*VAT Calculations*/
                                                if(mFreeLine.VATRate == 0){
                                                    TotExempt = TotExempt - mFreeLine.LineTotalIncl;
                                                } else {
                                                    TotTaxable = TotTaxable - mFreeLine.LineTotalIncl;
                                                }
                                            } else {
                                                TotRebate = TotRebate + ( mFreeLine.Quantity * mFreeLine.RebAvgAmnt);
                                                TotVAT = TotVAT + mFreeLine.LineVAT;
                                                TotExcl = TotExcl + mFreeLine.LineTotalExcl;
                                                TotIncl = TotIncl + mFreeLine.LineTotalIncl;
                                                TotCostExcl = TotCostExcl + mFreeLine.TotalCostExcl;
                                                TotCostIncl = TotCostIncl + mFreeLine.TotalCostIncl;
                                                TotProfit =  TotProfit + mFreeLine.Profit;
                                                TotWeight = TotWeight + mFreeLine.Weight;
                                                /*VAT Calculations*/
                                                if(mFreeLine.VATRate == 0){
                                                    TotExempt = TotExempt + mFreeLine.LineTotalIncl;
                                                } else {
                                                    TotTaxable = TotTaxable + mFreeLine.LineTotalIncl;
                                                }
                                            }
                                        }

                                        /*STOCK BALANCE*/
                                        if ((!mFreeLine.StockType.equalsIgnoreCase("M")) && (!mFreeLine.StockType.equalsIgnoreCase("K")) && (!mFreeLine.StockType.equalsIgnoreCase("X"))) {
                                            // Only M, K and X are skipped here, so an S type free
                                            // item still moves stock, unlike an S type trolley
                                            // line.
                                            double UPDATE_DAILY_QTY = mFreeLine.LinkQty;
                                            int UPDATE_DAILY_CASES = (int) mFreeLine.Cases;
                                            double UPDATE_DAILY_WEIGHT = mFreeLine.Weight;
                                            if ((mFreeLine.TXTP.equalsIgnoreCase("POSCSH")) || (mFreeLine.TXTP.equalsIgnoreCase("DEBAPC")) || (mFreeLine.TXTP.equalsIgnoreCase("POSASL"))) {
                                                UPDATE_DAILY_QTY = -1 * mFreeLine.LinkQty;
                                                UPDATE_DAILY_CASES = -1 * (int) mFreeLine.Cases;
                                                UPDATE_DAILY_WEIGHT = -1 * mFreeLine.Weight;
                                            }
                                            if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                                if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                                    if(mFreeLine.StockType.equalsIgnoreCase("E")){
                                                        UPDATE_DAILY_QTY = -1 * UPDATE_DAILY_QTY;
                                                        UPDATE_DAILY_CASES = -1 * UPDATE_DAILY_CASES;
                                                        UPDATE_DAILY_WEIGHT = -1 * UPDATE_DAILY_WEIGHT;
                                                    }
                                                }
                                            }

                                            STKBalance mBALANCE = Local_STK.CalcSTKBalance(mFreeLine.CO, mFreeLine.BRANCH, mFreeLine.StockCode, mFreeLine.Wh);
                                            if(mBALANCE == null){
                                                mBALANCE = new STKBalance();
                                                mBALANCE.STOCKCODE = mFreeLine.StockCode;
                                                mBALANCE.CO = mFreeLine.CO;
                                                mBALANCE.BRANCH = mFreeLine.BRANCH;
                                                mBALANCE.WH = mFreeLine.Wh;
                                            }

                                            mBALANCE.LastInvoiceNo = mHeaderIN.DocNo;
                                            mBALANCE.Cases = mBALANCE.Cases + UPDATE_DAILY_CASES;
                                            mBALANCE.Weight = mBALANCE.Weight + UPDATE_DAILY_WEIGHT;
                                            if ((mFreeLine.TXTP.equalsIgnoreCase("POSCSH")) || (mFreeLine.TXTP.equalsIgnoreCase("POSCSR")) || (mFreeLine.TXTP.equalsIgnoreCase("POSART") || (mFreeLine.TXTP.equalsIgnoreCase("POSASL")))) {
                                                mBALANCE.Onhand = mBALANCE.Onhand + UPDATE_DAILY_QTY;
                                            }
                                            if ((mFreeLine.TXTP.equalsIgnoreCase("DEBAPI")) || (mFreeLine.TXTP.equalsIgnoreCase("DEBAPC"))) {
                                                mBALANCE.Consignment = mBALANCE.Consignment + UPDATE_DAILY_QTY;
                                            }
                                            if ((mFreeLine.TXTP.equalsIgnoreCase("DEBSOR"))) {
                                                mBALANCE.SalesOrder = mBALANCE.SalesOrder + UPDATE_DAILY_QTY;
                                            }

                                            Local_STK.updateSTKBalance(mBALANCE);
                                            Local_HUB.createAppTrigger(mDetail.CO, mDetail.BRANCH, "STKBAL", "UPDATE", "", "", mBALANCE.STOCKCODE, "", "", "", "");
                                        }

                                        /*STOCKTXAN*/
                                        if ((!mFreeLine.StockType.equalsIgnoreCase("K")) && (!mFreeLine.StockType.equalsIgnoreCase("X"))) {
                                            STKTxan mTX_Range = Utils.GetSTKTxan(mFreeLine);

                                            if(mTX_Range.UNITS <= 0){
                                                mTX_Range.UNITS = mFreeLine.Units;
                                            }
                                            if(mTX_Range.LINKQTY < mTX_Range.QTY){
                                                mTX_Range.LINKQTY = mTX_Range.QTY * mTX_Range.UNITS;
                                            }

                                            mTX_Range.WH = mHeaderIN.WH;
                                            // The "FREE: " prefix tells these transactions apart
                                            // from the paying line on the same document.
                                            mTX_Range.DETAILS = "FREE: " + mHeaderIN.Details;
                                            mTX_Range.TRANTIME = mHeaderIN.TranTime;
                                            mTX_Range.REFNO = "";
                                            String nSaleDrCr = mHeaderIN.DrCr;
                                            if(NetDrcr.equalsIgnoreCase("C")){ nSaleDrCr = "D"; } else {nSaleDrCr = "C";}
                                            /*Returned empties reverse the direction on invoices*/
                                            if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                                if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                                    if(mDetail.StockType.equalsIgnoreCase("E")){
                                                        if(nSaleDrCr.equalsIgnoreCase("C")){nSaleDrCr = "D"; } else {nSaleDrCr = "C";}
                                                    }
                                                }
                                            }

                                            mTX_Range.DRCR = nSaleDrCr;
                                            mTX_Range.VersionNo = mHeaderIN.Version;

                                            mTX_Range.DTODate = mHeaderIN.DTODate;
                                            mTX_Range.DTOTime = mHeaderIN.DTOTime;
                                            mTX_Range.DTOUser = mHeaderIN.DTOUser;
                                            mTX_Range.DTOMacID = mHeaderIN.DTOMacID;

                                            LocalTXNList.add(mTX_Range);
                                        }

                                        /*Daily Stats*/
                                        if ((!mFreeLine.StockType.equalsIgnoreCase("K")) && (!mFreeLine.StockType.equalsIgnoreCase("X"))) {
                                            // Unlike the paying line, M type free items do get
                                            // daily stats; only K and X are left out.
                                            if (mFreeLine.TXTP.equalsIgnoreCase("DEBSOR")) {
                                                // do not UPDATE
                                            } else if ((mFreeLine.TXTP.equalsIgnoreCase("DEBQOT")) || (mFreeLine.TXTP.equalsIgnoreCase("DEBAPI"))) {
                                                //do not UPDATE
                                            } else if ((!mFreeLine.TXTP.equalsIgnoreCase("DEBAPC")) && (DayNo > 0)) {
                                                STKDailyStats mDS = Local_STK.getSTKDailyStats(mFreeLine.CO, mFreeLine.BRANCH, mFreeLine.StockCode, mFreeLine.LinkCode, mHeaderIN.AP, DayNo);
                                                if (mDS == null) {
                                                    mDS = new STKDailyStats();
                                                }
                                                mDS.CO = mFreeLine.CO;
                                                mDS.Branch = mFreeLine.BRANCH;
                                                mDS.StockCode = mFreeLine.StockCode;
                                                mDS.LinkCode = mFreeLine.LinkCode;
                                                mDS.Period = mFreeLine.AP;
                                                mDS.DayNo = DayNo;
                                                mDS.Units = mFreeLine.Units;
                                                double UPDATE_DAILY_Rebate = Utils.sg_RoundTo(mFreeLine.Quantity * mFreeLine.RebAmnt, 2);
                                                double UPDATE_DAILY_QTY = mFreeLine.Quantity * mFreeLine.Units;
                                                double UPDATE_DAILY_COST_QTY = mFreeLine.Quantity;
                                                double UPDATE_DAILY_COST = mFreeLine.TotalCostExcl;
                                                double UPDATE_DAILY_VAL = mFreeLine.LineTotalExcl;
                                                if((mFreeLine.TXTP.equalsIgnoreCase("POSCSR")) || (mFreeLine.TXTP.equalsIgnoreCase("POSART"))){
                                                    UPDATE_DAILY_QTY = -1 * UPDATE_DAILY_QTY;
                                                    UPDATE_DAILY_COST_QTY = -1 * UPDATE_DAILY_COST_QTY;
                                                    UPDATE_DAILY_COST = -1 * UPDATE_DAILY_COST;
                                                    UPDATE_DAILY_VAL = -1 * UPDATE_DAILY_VAL;
                                                }
                                                if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                                    if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                                        if(mFreeLine.StockType.equalsIgnoreCase("E")){
                                                            // Here the rebate is also negated for empties, which
                                                            // the paying-line stats do not do.
                                                            UPDATE_DAILY_Rebate = -1 * UPDATE_DAILY_Rebate;
                                                            UPDATE_DAILY_QTY = -1 * UPDATE_DAILY_QTY;
                                                            UPDATE_DAILY_COST_QTY = -1 * UPDATE_DAILY_COST_QTY;
                                                            UPDATE_DAILY_COST = -1 * UPDATE_DAILY_COST;
                                                            UPDATE_DAILY_VAL = -1 * UPDATE_DAILY_VAL;
                                                        }
                                                    }
                                                }
                                                mDS.RebateExcl = mDS.RebateExcl + UPDATE_DAILY_Rebate;
                                                mDS.SaleQty = mDS.SaleQty + UPDATE_DAILY_COST_QTY;
                                                mDS.LinkQty = mDS.LinkQty + UPDATE_DAILY_QTY;
                                                mDS.SaleCostex = mDS.SaleCostex + UPDATE_DAILY_COST;
                                                mDS.SaleExcl = mDS.SaleExcl + UPDATE_DAILY_VAL;
                                                if(!mDetail.Promotion.equalsIgnoreCase("N")){
                                                    mDS.PromoQty = mDS.PromoQty + UPDATE_DAILY_COST_QTY;
                                                    mDS.PromoCost = mDS.PromoCost + UPDATE_DAILY_COST;
                                                    mDS.PromoSale = mDS.PromoSale + UPDATE_DAILY_VAL;
                                                    mDS.PromoLinkQty = mDS.PromoLinkQty + UPDATE_DAILY_QTY;
                                                }

                                                Local_STK.updateSTKDailyStats(mDS, false);
                                                Local_HUB.createAppTrigger(mDetail.CO, mDetail.BRANCH, "STKMST", "UPDATE", "", "", mDS.StockCode, mDS.LinkCode, "", "", "");
                                            }
                                        }

                                        // Added straight after its parent, so details keep the
                                        // order parent then free line.
                                        LocalDetailList.add(mFreeLine);
                                        DetailLines = DetailLines + 1;
                                    }
                                }
                            }
                        }
                    }
                    /*END OF "FREE ISSUE" - as separate Line Item*/

                }

                // Header totals are set only when the trolley has lines. With an empty trolley the
                // caller's totals are saved unchanged. Prices and VAT round to PriceDP, costs,
                // profit and rebate to CostDP, and weight to QtyDP.
                mHeaderIN.DetailLines = DetailLines;
                mHeaderIN.LoyaltyPnts = DetailLoyalty;
                mHeaderIN.TotalIncl = Utils.sg_RoundTo(TotIncl, PriceDP);
                mHeaderIN.TotalExcl = Utils.sg_RoundTo(TotExcl, PriceDP);
                mHeaderIN.TotalCostExcl = Utils.sg_RoundTo(TotCostExcl, CostDP);
                mHeaderIN.TotalCostIncl = Utils.sg_RoundTo(TotCostIncl, CostDP);
                // Profit and ManProfit both receive the same rounded value.
                mHeaderIN.ManProfit = mHeaderIN.Profit = Utils.sg_RoundTo(TotProfit, CostDP);
                mHeaderIN.TotalVAT = Utils.sg_RoundTo(TotVAT, PriceDP);
                mHeaderIN.TotalExempt = Utils.sg_RoundTo(TotExempt, PriceDP);
                mHeaderIN.TotalTaxable = Utils.sg_RoundTo(TotTaxable, PriceDP);
                mHeaderIN.Weight = Utils.sg_RoundTo(TotWeight, QtyDP);
                mHeaderIN.TotalRebAmnt = Utils.sg_RoundTo(TotRebate, CostDP);
            }
            /*ADD LINES*/
            /*SAVE DOC HEADER AND ITS DETAILS HERE!!!*/
            mHeaderIN.DocOrigin = "ANDROID";
            mHeaderIN.ExportDoc = "N";
            // The header save gates every document row below: on failure no transactions, details,
            // payments, debtor entries or triggers are written. Stock balances, daily stats and
            // kit sales were already written inside the line loop above, so they do not wait for
            // this save.
            if (Local_DOC.updateDOCHeader(mHeaderIN, false)) {
                // Old transactions and details under the same CO, BRANCH, TXTP and DocNo are
                // removed before the new lists go in. Saving the same document number again
                // therefore replaces its rows rather than adding to them.
                Local_STK.deleteSTKTxan(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);
                Local_DOC.clearDOCDetails(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);

                /*Saves New TXNs*/
                Local_STK.createSTKTxan(LocalTXNList);

                /*Save NewDetails*/
                Local_DOC.createDOCDetails(LocalDetailList);

                // Payments are replaced as given. Entries in mPayList are not stamped with the
                // document key here, so they must already carry it.
                Local_DOC.clearDOCPayments(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);
                Local_DOC.createDOCPayments(mPayList);

                /*POST TO GL*/
                if ((AutoGLPost) && (mHeaderIN.TXTP.equalsIgnoreCase("POSART") || mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) {
                    // GL posting covers the account types POSART and POSASL only, and is skipped
                    // when company parameter 66 is "Y".
                    if(!(Utils.Number_Map_String(GENESIS.CO_Param, 66).equalsIgnoreCase("Y"))) {
                        GLGPosting mPostMaster = new GLGPosting();
                        mPostMaster.CO = mHeaderIN.CO;
                        mPostMaster.TxTp = mHeaderIN.TXTP;
                        mPostMaster.TranDate = mHeaderIN.TranDate;
                        mPostMaster.Details = mHeaderIN.Name;
                        mPostMaster.AmntIncl = mHeaderIN.TotalIncl;
                        // Example: TotalExcl 200.00 with 50.00 exempt posts AmntExcl 150.00.
                        mPostMaster.AmntExcl = mHeaderIN.TotalExcl - mHeaderIN.TotalExempt;
                        mPostMaster.AmntCost = mHeaderIN.TotalCostExcl;
                        mPostMaster.AmntTax = mHeaderIN.TotalVAT;
                        mPostMaster.AmntExempt = mHeaderIN.TotalExempt;
                        mPostMaster.SourceBranch = mHeaderIN.BRANCH;
                        mPostMaster.Account = mHeaderIN.Account;
                        mPostMaster.DocNo = mHeaderIN.DocNo;
                        mPostMaster.DocTxTp = mHeaderIN.TXTP;
                        mPostMaster.Details = Utils.WrapText(mHeaderIN.Details, 50);
                        String mRemarks = mHeaderIN.Details;
                        if (mTX != null) {
                            mRemarks = mTX.TxTpDesc;
                        }
                        mPostMaster.Remarks = Utils.WrapText(mRemarks, 50);
                        // Discount fields are sent only for a positive discount, posted to the
                        // account in GL parameter 7.
                        if (mHeaderIN.DocDiscount > 0) {
                            mPostMaster.DocDiscount = mHeaderIN.DocDiscount;
                            mPostMaster.DiscAccNo = Utils.String2Int(Utils.Number_Map_String(GENESIS.GLG_Param, 7));
                            mPostMaster.DocDiscVAT = mHeaderIN.DocDiscVAT;
                        }

                        SparseArray<String> PostGLResult = mPostMaster.PostGL(Local_HUB, Local_DOC);
                        // A failed posting does not fail the save; it only means no GL trigger is
                        // queued.
                        if (Utils.Number_Map_String(PostGLResult, 0).equalsIgnoreCase("0")) {
                            Local_HUB.createAppTrigger(mHeaderIN.CO, mHeaderIN.BRANCH, "GL", "UPDATE", mHeaderIN.TXTP, mHeaderIN.DocNo, "", "", "", String.valueOf(mPostMaster.GLTrace), "");
                        }
                    }
                }

                /*DEBTOR TRANSACTION*/
                DEBTxan mDebTxan = new DEBTxan();
                mDebTxan.CO = mDebMaster.CO;
                mDebTxan.Branch = mDebMaster.Branch;
                mDebTxan.DebtorType = mDebMaster.DebtorType;
                // An empty debtor type defaults to "D". The master's DebtorType must not be null.
                if (mDebTxan.DebtorType.isEmpty()) {
                    mDebTxan.DebtorType = "D";
                }
                mDebTxan.Account = mDebMaster.Account;
                mDebTxan.SubAccount = mDebMaster.Account;
                mDebTxan.SourceBranch = mHeaderIN.SourceBranch;
                mDebTxan.TranDate = mHeaderIN.TranDate;
                mDebTxan.AP = mHeaderIN.AP;
                mDebTxan.DocType = DocDrCr;
                mDebTxan.DocNo = mHeaderIN.DocNo;
                mDebTxan.TxTp = mHeaderIN.TXTP;
                if (mHeaderIN.TXTP.equalsIgnoreCase("DEBPMX") || mHeaderIN.TXTP.equalsIgnoreCase("DEBPMT")) {
                    mDebTxan.Details = "Account Payment";
                } else {
                    if (mTX != null) {
                        mDebTxan.Details = mTX.TxTpDesc;
                    } else {
                        mDebTxan.Details = mHeaderIN.Details;
                    }
                }
                if (mHeaderIN.Reference != null) {
                    // The reference is cut to 50 characters. A null reference leaves the field at
                    // its default.
                    if (mHeaderIN.Reference.length() > 50) {
                        mDebTxan.Reference = mHeaderIN.Reference.substring(0, 50);
                    } else {
                        mDebTxan.Reference = mHeaderIN.Reference;
                    }
                }
                // Debtor amounts always round to 2 places, whatever PriceDP is.
                mDebTxan.Amount = Utils.sg_RoundTo(mHeaderIN.TotalIncl, 2);
                mDebTxan.DrCr = mHeaderIN.DrCr;
                mDebTxan.VATAmount = Utils.sg_RoundTo(mHeaderIN.TotalVAT, 2);
                mDebTxan.Balance = Utils.sg_RoundTo(mHeaderIN.Balance, 2);
                mDebTxan.PaidAmount = mHeaderIN.Paid;
                mDebTxan.PaymentDue = ServerDate;
                mDebTxan.PaymentDate = ServerDate;
                mDebTxan.DCurr = Utils.sg_RoundTo(mHeaderIN.TotalIncl, 2);
                mDebTxan.Gltrace = 0;
                mDebTxan.DTODate = mHeaderIN.DTODate;
                mDebTxan.DTOTime = mHeaderIN.DTOTime;
                mDebTxan.DTOUser = mHeaderIN.DTOUser;
                mDebTxan.DTOMacID = mHeaderIN.DTOMacID;
                mDebTxan.Previouspost = "N";
                mDebTxan.PostingDate = mHeaderIN.TranDate;
                // Account sales and returns carry no payment date.
                if (mHeaderIN.TXTP.equalsIgnoreCase("POSASL") || mHeaderIN.TXTP.equalsIgnoreCase("POSART")) {
                    mDebTxan.PaymentDate = "";
                    mDebTxan.PostingDate = mHeaderIN.TranDate;
                }
                Local_ACC.updateDEBTxan(mDebTxan);

                /*Payment for cash sales*/
                if (mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) {
                    // A cash sale also books a POSPMC payment for the same amount in the opposite
                    // direction, so the invoice is settled on the account.
                    DEBTxan mDebPayment = new DEBTxan();
                    mDebPayment.CO = mDebMaster.CO;
                    mDebPayment.Branch = mDebMaster.Branch;
                    mDebPayment.DebtorType = mDebMaster.DebtorType;
                    if (mDebPayment.DebtorType.isEmpty()) {
                        mDebPayment.DebtorType = "D";
                    }
                    mDebPayment.Account = mDebMaster.Account;
                    mDebPayment.SubAccount = mDebMaster.Account;
                    mDebPayment.SourceBranch = mHeaderIN.SourceBranch;
                    mDebPayment.TranDate = mHeaderIN.TranDate;
                    mDebPayment.AP = mHeaderIN.AP;
                    mDebPayment.DocType = DocDrCr;
                    mDebPayment.DocNo = mHeaderIN.DocNo;
                    mDebPayment.TxTp = "POSPMC";
                    mDebPayment.Details = "PAYMENT FOR Cash Sales";
                    if (mHeaderIN.Reference != null) {
                        if (mHeaderIN.Reference.length() > 50) {
                            mDebPayment.Reference = mHeaderIN.Reference.substring(0, 50);
                        } else {
                            mDebPayment.Reference = mHeaderIN.Reference;
                        }
                    }
                    mDebPayment.Amount = Utils.sg_RoundTo(mHeaderIN.TotalIncl, 2);
                    // Example: a header DrCr of "D" gives a payment "C". DrCr must not be null.
                    mDebPayment.DrCr = mHeaderIN.DrCr.equalsIgnoreCase("C") ? "D" : "C";
                    mDebPayment.VATAmount = Utils.sg_RoundTo(mHeaderIN.TotalVAT, 2);
                    mDebPayment.Balance = Utils.sg_RoundTo(mHeaderIN.Balance, 2);
                    mDebPayment.PaidAmount = mHeaderIN.Paid;
                    mDebPayment.PaymentDue = ServerDate;
                    mDebPayment.PaymentDate = ServerDate;
                    mDebPayment.DCurr = Utils.sg_RoundTo(mHeaderIN.TotalIncl, 2);
                    mDebPayment.Gltrace = 0;
                    mDebPayment.DTODate = mHeaderIN.DTODate;
                    mDebPayment.DTOTime = mHeaderIN.DTOTime;
                    mDebPayment.DTOUser = mHeaderIN.DTOUser;
                    mDebPayment.DTOMacID = mHeaderIN.DTOMacID;
                    mDebPayment.Previouspost = "N";
                    mDebPayment.PostingDate = mHeaderIN.TranDate;
                    if (mHeaderIN.TXTP.equalsIgnoreCase("POSASL") || mHeaderIN.TXTP.equalsIgnoreCase("POSART")) {
                        mDebPayment.PaymentDate = "";
                        mDebPayment.PostingDate = mHeaderIN.TranDate;
                    }
                    Local_ACC.updateDEBTxan(mDebPayment);
                }
                if (mHeaderIN.TXTP.equalsIgnoreCase("POSASL") || mHeaderIN.TXTP.equalsIgnoreCase("POSART")) {
                    // The debtor balance is rebuilt only for account sales and returns.
                    Local_ACC.GenerateDEBBalance(mDebMaster.CO, mDebMaster.Branch, mDebMaster.Account, mHeaderIN.AP);
                }

                /*VIP CUSTOMERS AND PROGRAM*/
                try {
                    // Only positive points are recorded. Any error in this block is swallowed, so
                    // the sale still counts as saved.
                    if (mHeaderIN.LoyaltyPnts > 0) {
                        double mGPPercent = 0;
                        // Example: a profit of 35.00 on 100.00 excl gives GP 35.00.
                        if ((mHeaderIN.Profit != 0) && (mHeaderIN.TotalExcl != 0)) {
                            mGPPercent = (mHeaderIN.Profit / mHeaderIN.TotalExcl) * 100;
                            mGPPercent = Utils.sg_RoundTo(mGPPercent, 2);
                        }
                        POSVIPDocs mPOSVIPHeader = new POSVIPDocs();
                        mPOSVIPHeader.CO = mHeaderIN.CO;
                        mPOSVIPHeader.SourceBranch = mHeaderIN.BRANCH;
                        mPOSVIPHeader.TxTp = mHeaderIN.TXTP;
                        mPOSVIPHeader.DocNo = mHeaderIN.DocNo;
                        mPOSVIPHeader.VIPNo = Utils.String2Int(mHeaderIN.Vipno);
                        mPOSVIPHeader.TranDate = mHeaderIN.TranDate;

                        mPOSVIPHeader.TotCostExcl = mHeaderIN.TotalCostExcl;
                        mPOSVIPHeader.TotCostIncl = mHeaderIN.TotalCostIncl;
                        mPOSVIPHeader.DocTotalExcl = mHeaderIN.TotalExcl;
                        mPOSVIPHeader.DocTotalIncl = mHeaderIN.TotalIncl;
                        mPOSVIPHeader.Profit = mHeaderIN.Profit;
                        mPOSVIPHeader.GP = mGPPercent;
                        mPOSVIPHeader.HouseExcl = 0;
                        mPOSVIPHeader.HouseIncl = 0;
                        mPOSVIPHeader.HouseCostExcl = 0;
                        mPOSVIPHeader.HouseCostIncl = 0;
                        mPOSVIPHeader.HouseProfit = 0;
                        mPOSVIPHeader.HouseGP = 0;
                        mPOSVIPHeader.Points = mHeaderIN.LoyaltyPnts;

                        if (Local_DOC.updatePOSVIPDocs(mPOSVIPHeader, false)) {
                            // The trigger uses the current profile's CO and branch, not the
                            // header's.
                            Local_HUB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "VIPDOCS", "UPDATE", mPOSVIPHeader.TxTp, mPOSVIPHeader.DocNo, String.valueOf(mPOSVIPHeader.VIPNo), "", "", "", "");

                            VIPTxan mTranItem = new VIPTxan();
                            mTranItem.CO = mHeaderIN.CO;
                            mTranItem.SourceBranch = mHeaderIN.BRANCH;
                            mTranItem.TxTp = mHeaderIN.TXTP;
                            mTranItem.DocNo = mHeaderIN.DocNo;
                            mTranItem.VIPNo = mPOSVIPHeader.VIPNo;
                            mTranItem.TranDate = mHeaderIN.TranDate;
                            mTranItem.Details = "Rewards Earned";
                            mTranItem.Reference = mHeaderIN.DocNo;
                            // Points earned are booked as "D".
                            mTranItem.DrCr = "D";
                            mTranItem.DTOMacID = GENESIS.DEVICE_ID;
                            mTranItem.DTOUser = DTOUser;
                            mTranItem.DTOTime = GENESIS.timeFormat.format(mDate);
                            mTranItem.DTODate = GENESIS.dateFormat.format(mDate);
                            mTranItem.Points = mHeaderIN.LoyaltyPnts;
                            if (Local_ACC.updateVIPTxan(mTranItem)) {
                                Local_HUB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "VIP", "UPDATE", "", String.valueOf(mTranItem.VIPNo), "", "", "", "", "");
                            }
                        }
                    }
                } catch (Exception uVIP) {
                    uVIP.fillInStackTrace();
                }

                /*SERIAL NUMBERs, and SIZES, ETC*/
                Local_DOC.clearDOCSerials(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);
                // Serials and sizes are replaced as given, with no document key stamped on them
                // here.
                Local_DOC.createDOCSerials(mSerialList);
                Local_DOC.clearDOCSizes(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);
                Local_DOC.createDOCSizes(mSizesList);
                List<DOCImports> mImports = new ArrayList<>();
                /*POSImports*/
                for(TrolleyImports mImport : mParkedSales){
                    DOCImports mDTEMP = Utils.GetDOCImport(mImport);
                    mDTEMP.CO = mHeaderIN.CO;
                    mDTEMP.BRANCH = mHeaderIN.BRANCH;
                    mDTEMP.TXTP = mHeaderIN.TXTP;
                    mDTEMP.DOCNO = mHeaderIN.DocNo;
                    mImports.add(mDTEMP);

                    // A parked sale taken into this document is marked "I" so it is not offered
                    // again.
                    if(mImport.TxTp.equalsIgnoreCase("POSPRK")){
                        DOCHeader mParked = Local_DOC.getParkDOCHeader_DOCNO(mDTEMP.CO, mDTEMP.BRANCH, mDTEMP.ImpTxTp, mDTEMP.ImpDocNo);
                        if(mParked != null){
                            mParked.Status = "I";
                            Local_DOC.updateParkDOCHeader(mParked, false);
                            Local_HUB.createAppTrigger(mDTEMP.CO, mDTEMP.BRANCH, "PARKSALES", "UPDATE", mParked.TXTP, mParked.DocNo, "", "", "", "", "");
                        }
                    }
                }

                Local_DOC.clearDOCImports(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);
                Local_DOC.createDOCImports(mImports);
                String mVoucherCode = "";
                String mVoucherDesc = "";
                String mVPName = "";
                String mVPLastName = "";
                String mVPNAU = "";
                String mVoucherDate = "";
                String mVoucherExp = "";
                for (TempPayments mPayItem : mPayList) {
                    if(mPayItem.PAYCODE.equalsIgnoreCase("VC")){

                        // On a POSCSR, a voucher payment generates a new voucher for the refund
                        // amount, of type "R" unless another type is given.
                        if(mHeaderIN.TXTP.equalsIgnoreCase("POSCSR")){
                            String mVoucherType = mPayItem.VOUCHERTYPE;
                            if(mVoucherType.isEmpty()){
                                mVoucherType = "R";
                            }
                            SparseArray<String> mResult = GenerateVoucher(Local_HUB, Local_DOC, mHeaderIN, mVoucherType, mPayItem.AMOUNT, 0);
                            mVoucherCode = Utils.Number_Map_String(mResult, 2);
                            mVoucherDesc = Utils.Number_Map_String(mResult, 3);
                            mVPName = Utils.Number_Map_String(mResult, 4);
                            mVPLastName = Utils.Number_Map_String(mResult, 5);
                            mVPNAU = Utils.Number_Map_String(mResult, 6);
                            mVoucherDate = Utils.Number_Map_String(mResult, 7);
                            mVoucherExp = Utils.Number_Map_String(mResult, 8);
                        }
                        // "*CHANGE*" entries generate a change voucher. Each new voucher
                        // overwrites the fields above, so only the last one reaches the result.
                        if(mPayItem.VOUCHNAME.equalsIgnoreCase("*CHANGE*")){
                            /*Generate (C)hange Voucher*/
                            SparseArray<String> mResult = GenerateVoucher(Local_HUB, Local_DOC, mHeaderIN, "C", mPayItem.AMOUNT, 0);
                            mVoucherCode = Utils.Number_Map_String(mResult, 2);
                            mVoucherDesc = Utils.Number_Map_String(mResult, 3);
                            mVPName = Utils.Number_Map_String(mResult, 4);
                            mVPLastName = Utils.Number_Map_String(mResult, 5);
                            mVPNAU = Utils.Number_Map_String(mResult, 6);
                            mVoucherDate = Utils.Number_Map_String(mResult, 7);
                            mVoucherExp = Utils.Number_Map_String(mResult, 8);

                        }

                        // The voucher is marked as used unless the payment line is a POSCSR or a
                        // change voucher. This check reads the payment's TXTP, not the header's.
                        if(!mPayItem.TXTP.equalsIgnoreCase("POSCSR")) {
                            if (!mPayItem.VOUCHNAME.equalsIgnoreCase("*CHANGE*")) {
                                UpdatePaidVoucher(Local_HUB, Local_DOC, mHeaderIN, mPayItem.VOUCHERNO);
                            }
                        }
                    }
                }


                /*Update Till*/
                POSTillMaster tillMaster = null;
                // The till is updated only for types outside this list; account, order, quote and
                // approval documents leave it alone.
                if ((!mHeaderIN.TXTP.equalsIgnoreCase("POSASL")) && (!mHeaderIN.TXTP.equalsIgnoreCase("POSART")) && (!mHeaderIN.TXTP.equalsIgnoreCase("DEBSOR"))
                        && (!mHeaderIN.TXTP.equalsIgnoreCase("DEBQOT")) && (!mHeaderIN.TXTP.equalsIgnoreCase("DEBAPI"))
                        && (!mHeaderIN.TXTP.equalsIgnoreCase("DEBAPC"))) {
                    tillMaster = Local_HUB.getPOSTillMaster(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TillNo, mHeaderIN.CashUpnumber);
                }
                if (tillMaster != null) {
                    tillMaster.LASTDOCNO = mHeaderIN.DocNo;
                    tillMaster.LASTTXTP = mHeaderIN.TXTP;
                    tillMaster.DTODATE = mHeaderIN.DTODate;
                    tillMaster.DTOTIME = mHeaderIN.DTOTime;
                    tillMaster.DTOUSER = mHeaderIN.DTOUser;
                    tillMaster.DTOMACID = mHeaderIN.DTOMacID;
                    //Invoice
                    if (mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) {
                        // Invoices add their tenders to the till and POSCSR subtracts them. Other
                        // types only update the last-document fields.
                        tillMaster.CASH = tillMaster.CASH + mHeaderIN.Cash;
                        tillMaster.CHEQUES = tillMaster.CHEQUES + mHeaderIN.Cheques;
                        tillMaster.CREDITCARDS = tillMaster.CREDITCARDS + mHeaderIN.CreditCards;
                        tillMaster.VOUCHERS = tillMaster.VOUCHERS + mHeaderIN.Vouchers;
                        tillMaster.TRANSFERS = tillMaster.TRANSFERS + mHeaderIN.Transfers;
                        tillMaster.TENDERAMOUNT1 = tillMaster.TENDERAMOUNT1 + mHeaderIN.TenderAmount1;
                        tillMaster.TENDERAMOUNT2 = tillMaster.TENDERAMOUNT2 + mHeaderIN.TenderAmount2;
                        tillMaster.TENDERAMOUNT3 = tillMaster.TENDERAMOUNT3 + mHeaderIN.TenderAmount3;
                        tillMaster.TENDERAMOUNT4 = tillMaster.TENDERAMOUNT4 + mHeaderIN.TenderAmount4;
                        tillMaster.ROUNDINGUP = tillMaster.ROUNDINGUP + mHeaderIN.RoundingUp;
                        tillMaster.ROUNDINGDOWN = tillMaster.ROUNDINGDOWN + mHeaderIN.RoundingDown;
                        tillMaster.Wallets = tillMaster.Wallets + mHeaderIN.Wallets;
                    }
                    //Credit
                    if (mHeaderIN.TXTP.equalsIgnoreCase("POSCSR")) {
                        tillMaster.CASH = tillMaster.CASH - mHeaderIN.Cash;
                        tillMaster.CHEQUES = tillMaster.CHEQUES - mHeaderIN.Cheques;
                        tillMaster.CREDITCARDS = tillMaster.CREDITCARDS - mHeaderIN.CreditCards;
                        tillMaster.VOUCHERS = tillMaster.VOUCHERS - mHeaderIN.Vouchers;
                        tillMaster.TRANSFERS = tillMaster.TRANSFERS - mHeaderIN.Transfers;
                        tillMaster.TENDERAMOUNT1 = tillMaster.TENDERAMOUNT1 - mHeaderIN.TenderAmount1;
                        tillMaster.TENDERAMOUNT2 = tillMaster.TENDERAMOUNT2 - mHeaderIN.TenderAmount2;
                        tillMaster.TENDERAMOUNT3 = tillMaster.TENDERAMOUNT3 - mHeaderIN.TenderAmount3;
                        tillMaster.TENDERAMOUNT4 = tillMaster.TENDERAMOUNT4 - mHeaderIN.TenderAmount4;
                        tillMaster.ROUNDINGUP = tillMaster.ROUNDINGUP - mHeaderIN.RoundingUp;
                        tillMaster.ROUNDINGDOWN = tillMaster.ROUNDINGDOWN - mHeaderIN.RoundingDown;
                        tillMaster.Wallets = tillMaster.Wallets - mHeaderIN.Wallets;
                    }
                    Local_HUB.updatePOSTillMaster(tillMaster);
                    Local_HUB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "TILL", "UPDATE", "", tillMaster.TILLNO, String.valueOf(tillMaster.CASHUPNO), "", "", GENESIS.DEVICE_ID, "");
                }

                AppTrigger mSalesTrigger = new AppTrigger();
                mSalesTrigger.CO = mHeaderIN.CO;
                mSalesTrigger.BRANCH = mHeaderIN.BRANCH;
                mSalesTrigger.TASK_ACTION = "UPLOAD";
                mSalesTrigger.TASK = "SALES";
                mSalesTrigger.TXTP = mHeaderIN.TXTP;
                mSalesTrigger.DOCNO = mHeaderIN.DocNo;
                mSalesTrigger.REQ_DATE = GENESIS.dateFormat.format(new Date());
                mSalesTrigger.REQ_TIME = GENESIS.timeFormat.format(new Date());
                mSalesTrigger.REQ_USER = mHeaderIN.DTOUser;
                mSalesTrigger.STATUS = "0";
                // Stock records linked to this document are marked paid only after the upload
                // trigger is stored.
                if (Local_HUB.updateAppTrigger(mSalesTrigger)) {
                    List<BlueStock> mB1 = Local_HUB.getBlueStocks(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);
                    List<BlueMeterStock> mB2 = Local_HUB.getBlueMeterStocks(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);
                    for (BlueStock mRec : mB1) {
                        mRec.PAID = "Y";
                        Local_HUB.updateBlueStock_ID(mRec);
                    }
                    for (BlueMeterStock mRec : mB2) {
                        mRec.PAID = "Y";
                        Local_HUB.updateBlueMeterStock_ID(mRec);
                    }
                    Result.put(0, "0");
                    Result.put(1, "Saved!");

                    // Using append is valid here because keys 12 to 18 are larger than every key
                    // already in the map.
                    Result.append(12, mVoucherCode); Result.append(13, mVoucherDesc); Result.append(14, mVPName);
                    Result.append(15, mVPLastName); Result.append(16, mVPNAU); Result.append(17, mVoucherDate);
                    Result.append(18, mVoucherExp);

                } else {
                    Result.put(0, "0");
                    Result.put(1, "Failed To Create Trigger!");
                }


            } else {
                // Nothing else has been written to the document tables at this point, though stock
                // updates from the line loop remain.
                Result.put(0, "X");
                Result.put(1, "Failed To Save Document Header[LOCAL]!");
            }
        } catch (Exception eErr) {
            eErr.fillInStackTrace();
            Result.put(0, "X-0013");
            Result.put(1, eErr.getMessage());
            Result.put(2, "");
        }

        return Result;
    }
}
