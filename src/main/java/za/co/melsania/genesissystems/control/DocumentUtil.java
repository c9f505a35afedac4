/*
 * Saves documents captured on the device into the local stores and queues each one for upload: POS
 * sales, orders, parked sales, stock documents, goods received (GRV) documents and purchase
 * orders. SaveSale also issues and redeems vouchers through GenerateVoucher and UpdatePaidVoucher.
 * Each save method follows the same order: read rounding and behaviour flags from the GENESIS
 * parameter maps, generate a document number when none is set, reject headers with an empty key
 * field, stamp header keys onto every line while summing totals, write the header, clear and
 * rewrite the rows that belong to that document, then add an "UPLOAD" AppTrigger. Results come
 * back as a SparseArray of strings: key 0 holds a status code ("0" once the header is saved,
 * "X..." otherwise) and key 1 a message. All methods read shared static state from GENESIS, such
 * as parameter maps, the current profile, the device id and the date formats, and most of them
 * change the header and line objects passed in.
 */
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
import za.co.melsania.genesissystems.model.POSVoucher;
import za.co.melsania.genesissystems.model.STKDocDet;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.CRDMaster;
import za.co.melsania.genesissystems.model.CRDTxan;
import za.co.melsania.genesissystems.model.PURORDDET;
import za.co.melsania.genesissystems.model.STKGLOG;
import za.co.melsania.genesissystems.model.STKGRVDAvgCosts;
import za.co.melsania.genesissystems.model.STKGRVDETL;
import za.co.melsania.genesissystems.model.STKGRVDPrice;
import za.co.melsania.genesissystems.model.STKGRVHCHG;
import za.co.melsania.genesissystems.model.STKGRVHEAD;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.SysAudit;
import za.co.melsania.genesissystems.model.PURORDHDR;

/**
 * Has no fields. Every method works only through the database handles passed in and the GENESIS
 * statics, so a single instance can serve any number of saves, one after another.
 */
public class DocumentUtil {

    /**
     * Saves a POS sale or credit. For each trolley item it builds a detail line and applies that
     * line to stock balances, stock transactions, daily stats and kit sales, adding a free-issue
     * line where the item carries one. It then writes the header, details, payments, GL posting,
     * debtor entries, VIP points, serials, sizes, imports, vouchers and till totals, and finally
     * the upload trigger. Key 0 is "0" when the header was saved; keys 12 to 18 carry the details
     * of the last voucher generated.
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

        // These defaults are returned unchanged only if no later branch writes a status. The outer
        // catch replaces them with "X-0013" and the exception message.
        SparseArray<String> Result = new SparseArray<>();
        Result.put(0, "X-000");
        Result.put(1, "Failed To Connect");

        try {
            // When company parameter 20 is "Y", the block after the header save posts POSART and
            // POSASL documents to the GL through GLGPosting.
            boolean AutoGLPost = Utils.Number_Map_String(GENESIS.CO_Param, 20).equalsIgnoreCase("Y");

            String AccTurn = Utils.Number_Map_String(GENESIS.CO_Param, 3);
            String Integration = Utils.Number_Map_String(GENESIS.CO_Param, 73);

            String VIPPointsProgram = Utils.Number_Map_String(GENESIS.VIP_Param, 1);
            int VIPGold = Utils.String2Int(Utils.Number_Map_String(GENESIS.VIP_Param, 2));
            int VIPSilver = Utils.String2Int(Utils.Number_Map_String(GENESIS.VIP_Param, 3));
            int VIPBronze = Utils.String2Int(Utils.Number_Map_String(GENESIS.VIP_Param, 4));

            String VIPRedeemSuspense = Utils.Number_Map_String(GENESIS.VIP_Param, 5);
            String VIPAdjustmentSuspense = Utils.Number_Map_String(GENESIS.VIP_Param, 6);

            // Decimal places for price totals such as TotalIncl, TotalExcl, VAT, exempt and
            // taxable. A value of zero or less falls back to 2.
            int PriceDP = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 41));
            if (PriceDP <= 0) {
                PriceDP = 2;
            }
            // Decimal places for cost totals, profit and rebate, and for the component costs
            // stamped on kit transactions. A value of zero or less falls back to 5.
            int CostDP = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 40));
            if (CostDP <= 0) {
                CostDP = 5;
            }

            // Used only to round the header weight. It has no fallback, so a zero or negative
            // setting is passed straight to sg_RoundTo.
            int QtyDP = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 39));

            // May be null when no SysTxTp row exists for this TXTP. Later uses check for null and
            // then fall back to the header Details text.
            SysTxTp mTX = Local_HUB.getSysTxtp("POS", mHeaderIN.TXTP);

            // The day number comes from TranDate parsed as yyyy/MM/dd and formatted by
            // dayNoFormat. When the date is empty or cannot be parsed, DayNo stays 0, and every
            // daily-stats and kit-sales summary update below is skipped because each one requires
            // DayNo > 0.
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

            // DocDrCr becomes the DocType of the debtor entries: "I" for POSCSH and POSASL, "C"
            // for POSCSR and POSART, and empty for any other type. NetDrcr is "C" only for the two
            // credit types and "D" for everything else.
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

            // ServerDate is taken from the device clock, not from TranDate. It fills PaymentDue
            // and PaymentDate on the debtor entries.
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
                // A number is generated only when the header arrives without one, so a re-save of
                // an existing DocNo keeps its number and overwrites its rows. The call uses the
                // header TXTP, the till, the debtor's group code and the cash amount. An empty
                // result leaves DocNo empty, and the DOCNO check below then rejects the header.
                String nNewDocNo = Local_HUB.GenerateDocNo(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.TillNo, mDebMaster.GroupCode, mHeaderIN.Cash);
                if (!nNewDocNo.isEmpty()) {
                    mHeaderIN.DocNo = nNewDocNo;
                }
                /*Checks if Exists*/
                while (Local_DOC.checkDOCHeader_CodeExist(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo)) {
                    nNewDocNo = Local_HUB.GenerateDocNo(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.TillNo, mDebMaster.GroupCode, mHeaderIN.Cash);
                    if (!nNewDocNo.isEmpty()) {
                        mHeaderIN.DocNo = nNewDocNo;
                    }
                }
            }

            // These stamps are applied on every save, including re-saves. ServerStatus is reset to
            // "N" and the server date and time are cleared, whatever they held before.
            mHeaderIN.ServerStatus = "N";
            mHeaderIN.ServerDate = "";
            mHeaderIN.ServerTime = "";
            mHeaderIN.DEBGROUPCODE = DEBGROUPCODE;
            mHeaderIN.PREAUTHRECID = PREAUTHRECID;
            mHeaderIN.EMPTY_TILL = EmptyTill;
            mHeaderIN.Version = Version;
            mHeaderIN.DTOUser = DTOUser;


            // The key-field checks run after number generation, so an empty DocNo at this point
            // means generation failed. Each check uses isEmpty, so a null field throws, and the
            // outer catch turns that into "X-0013".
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

            // Filled inside the line loop but written only after the header save succeeds, so they
            // hold both the trolley lines and any free-issue lines.
            List<DOCDetails> LocalDetailList = new ArrayList<>();
            List<STKTxan> LocalTXNList = new ArrayList<>();

            /*ADD LINES*/
            if (!mTrolley.isEmpty()) {
                // These accumulators exist only inside the non-empty branch. An empty trolley
                // therefore leaves the header totals exactly as they arrived.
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

                // Stock balances, daily stats and kit sales are written to the database inside
                // this loop, one line at a time, before the header itself is saved.
                for (TrolleyItem mTrolleyItem : mTrolley) {
                    // DetailLines counts every line, free lines included. LineNo steps by 10 and
                    // free lines take their own step. For example, item A with a free line
                    // followed by item B gives line numbers 10, 20 and 30 and DetailLines 3.
                    DetailLines = DetailLines + 1;
                    LineNo = LineNo + 10;

                    // Builds the detail from the trolley item. The header keys, line number,
                    // status and direction are filled in below.
                    DOCDetails mDetail = Utils.GetDOCDetails(mTrolleyItem);

                    // Lines that arrive without a positive DispatchID draw a number from the
                    // "DEBDID" series and convert it to an int with String2Int.
                    if (mDetail.DispatchID <= 0) {
                        mDetail.DispatchID = Utils.String2Int(Local_HUB.GenerateDocNo(mHeaderIN.CO, mHeaderIN.BRANCH, "DEBDID", "DEB", 10000));
                    }

                    // A non-empty PinRequestID marks the line "VAS" and copies the PIN, QR,
                    // call-centre and body text into the free-text fields of the detail.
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
                    // Every line takes its keys and period from the header, so a line never keeps
                    // a CO, TXTP or DocNo of its own.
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

                    // A missing DRCR on the trolley item is set to NetDrcr on the item itself, not
                    // only on the detail, so the caller's list is changed.
                    if(mTrolleyItem.DRCR == null){ mTrolleyItem.DRCR= NetDrcr;
                    } else { if(mTrolleyItem.DRCR.isEmpty()){ mTrolleyItem.DRCR = NetDrcr;} }
                    mDetail.DRCR = mTrolleyItem.DRCR;
                    mDetail.BASEREF = mTrolleyItem.BASEREF;
                    mDetail.BASETYPE = mTrolleyItem.BASETYPE;
                    mDetail.BasePrice = mTrolleyItem.Price;
                    mDetail.LoyaltyPnts= mTrolleyItem.LoyaltyPnts;

                    mDetail.BasePriceCode = mTrolleyItem.PriceCode;
                    mDetail.QtyInvoice = mTrolleyItem.Quantity;
                    // An empty FabricItem or DispatchItem flag is stored as "N".
                    if(mDetail.FabricItem.isEmpty()){ mDetail.FabricItem ="N";}
                    if(mDetail.DispatchItem.isEmpty()){ mDetail.DispatchItem ="N";}


                    // Line profit is exclusive value minus exclusive cost. For example,
                    // LineTotalExcl 100 and TotalCostExcl 60 give a profit of 40.
                    mDetail.Profit = mDetail.LineTotalExcl - mDetail.TotalCostExcl;
                    // When user/till parameter 82 is not "Y", every line adds to the totals. When
                    // it is "Y", StockType "E" lines on POSCSH and POSASL invoices subtract
                    // instead. For example, a sale line of 100 plus an E line of 20 gives TotExcl
                    // 80.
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
                        TotTaxable = TotTaxable + mDetail.LineTotalIncl;
                    } else {
                        TotExempt = TotExempt + mDetail.LineTotalIncl;
                    }

                    /*STOCK BALANCE*/
                    if ((!mDetail.StockType.equalsIgnoreCase("S")) && (!mDetail.StockType.equalsIgnoreCase("M"))) {
                        if ((!mDetail.StockType.equalsIgnoreCase("K")) && (!mDetail.StockType.equalsIgnoreCase("X"))) {
                            // The default sign adds the quantity. POSCSH, DEBAPC and POSASL lines
                            // negate LinkQty, cases and weight, so a POSCSH line with LinkQty 12
                            // gives -12.
                            double UPDATE_DAILY_QTY = mDetail.LinkQty;
                            int UPDATE_DAILY_CASES = (int) mDetail.Cases;
                            double UPDATE_DAILY_WEIGHT = mDetail.Weight;
                            if ((mDetail.TXTP.equalsIgnoreCase("POSCSH")) || (mDetail.TXTP.equalsIgnoreCase("DEBAPC")) || (mDetail.TXTP.equalsIgnoreCase("POSASL"))) {
                                UPDATE_DAILY_QTY = -1 * mDetail.LinkQty;
                                UPDATE_DAILY_CASES = -1 * (int) mDetail.Cases;
                                UPDATE_DAILY_WEIGHT = -1 * mDetail.Weight;
                            }

                            // With parameter 82 set to "Y", E lines on invoices flip the sign
                            // again, so the empty adds to stock rather than leaving it.
                            if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                    if(mDetail.StockType.equalsIgnoreCase("E")){
                                        UPDATE_DAILY_QTY = -1 * UPDATE_DAILY_QTY;
                                        UPDATE_DAILY_CASES = -1 * UPDATE_DAILY_CASES;
                                        UPDATE_DAILY_WEIGHT = -1 * UPDATE_DAILY_WEIGHT;
                                    }
                                }
                            }

                            // CalcSTKBalance returns null when no balance row exists for this
                            // stock code and warehouse. A new row is then started with only its
                            // keys set, and all its quantities begin at their default values.
                            STKBalance mBALANCE = Local_STK.CalcSTKBalance(mDetail.CO, mDetail.BRANCH, mDetail.StockCode, mDetail.Wh);
                            if(mBALANCE == null){
                                mBALANCE = new STKBalance();
                                mBALANCE.STOCKCODE = mDetail.StockCode;
                                mBALANCE.CO = mDetail.CO;
                                mBALANCE.BRANCH = mDetail.BRANCH;
                                mBALANCE.WH = mDetail.Wh;
                            }

                            // Cases and weight always move. Which quantity bucket moves depends on
                            // the line TXTP: Onhand for the four POS types, Consignment for DEBAPI
                            // and DEBAPC, SalesOrder for DEBSOR. Any other type moves no quantity.
                            mBALANCE.LastInvoiceNo = mHeaderIN.DocNo;
                            mBALANCE.Cases = mBALANCE.Cases + UPDATE_DAILY_CASES;
                            mBALANCE.Weight = mBALANCE.Weight + UPDATE_DAILY_WEIGHT;
                            if ((mDetail.TXTP.equalsIgnoreCase("POSCSH")) || (mDetail.TXTP.equalsIgnoreCase("POSCSR")) || (mDetail.TXTP.equalsIgnoreCase("POSART") || (mDetail.TXTP.equalsIgnoreCase("POSASL")))) {
                                mBALANCE.Onhand = mBALANCE.Onhand + UPDATE_DAILY_QTY;
                            }
                            if ((mDetail.TXTP.equalsIgnoreCase("DEBAPI")) || (mDetail.TXTP.equalsIgnoreCase("DEBAPC"))) {
                                mBALANCE.Consignment = mBALANCE.Consignment + UPDATE_DAILY_QTY;
                            }
                            if ((mDetail.TXTP.equalsIgnoreCase("DEBSOR"))) {
                                mBALANCE.SalesOrder = mBALANCE.SalesOrder + UPDATE_DAILY_QTY;
                            }

                            // The balance is written straight away, and an STKBAL trigger keyed by
                            // the stock code is added for each line.
                            Local_STK.updateSTKBalance(mBALANCE);
                            Local_HUB.createAppTrigger(mDetail.CO, mDetail.BRANCH, "STKBAL", "UPDATE", "", "", mBALANCE.STOCKCODE, "", "", "", "");
                        }
                    }

                    /*STOCKTXAN*/
                    if ((!mDetail.StockType.equalsIgnoreCase("K")) && (!mDetail.StockType.equalsIgnoreCase("X"))) {
                        STKTxan mTX_Range = Utils.GetSTKTxan(mDetail);

                        // When the converted transaction has no UNITS, it takes the line's Units.
                        // A LINKQTY below QTY is then rebuilt as QTY × UNITS: QTY 2 with UNITS 6
                        // and LINKQTY 0 gives 12.
                        if(mTX_Range.UNITS <= 0){
                            mTX_Range.UNITS = mDetail.Units;
                        }
                        if(mTX_Range.LINKQTY < mTX_Range.QTY){
                            mTX_Range.LINKQTY = mTX_Range.QTY * mTX_Range.UNITS;
                        }

                        mTX_Range.DETAILS = mHeaderIN.Details;
                        mTX_Range.TRANTIME = mHeaderIN.TranTime;
                        mTX_Range.WH = mHeaderIN.WH;
                        mTX_Range.REFNO = "";

                        // The value read from the header DrCr is always overwritten. The stock
                        // direction is the opposite of NetDrcr, so a "D" sale writes "C" stock
                        // transactions.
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
                    if ((!mDetail.StockType.equalsIgnoreCase("K")) && (!mDetail.StockType.equalsIgnoreCase("M")) && (!mDetail.StockType.equalsIgnoreCase("X"))) {
                        if (mDetail.TXTP.equalsIgnoreCase("DEBSOR")) {
                            // do not UPDATE
                        } else if ((mDetail.TXTP.equalsIgnoreCase("DEBQOT")) || (mDetail.TXTP.equalsIgnoreCase("DEBAPI"))) {
                            //do not UPDATE
                        } else if ((!mDetail.TXTP.equalsIgnoreCase("DEBAPC")) && (DayNo > 0)) {
                            // The stats row is keyed by stock code, link code, header AP and day
                            // number. When it is missing, a new one is started and its keys are
                            // filled in below.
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
                            // The rebate uses RebAmnt rounded to 2 places, while the header total
                            // uses RebAvgAmnt. LinkQty is Quantity × Units: 3 packs of 6 give 18.
                            double UPDATE_DAILY_Rebate = Utils.sg_RoundTo(mDetail.Quantity * mDetail.RebAmnt, 2);
                            double UPDATE_DAILY_QTY = mDetail.Quantity * mDetail.Units;
                            double UPDATE_DAILY_COST_QTY = mDetail.Quantity;
                            double UPDATE_DAILY_COST = mDetail.TotalCostExcl;
                            double UPDATE_DAILY_VAL = mDetail.LineTotalExcl;

                            // Credits negate quantity, cost and value but leave the rebate
                            // positive.
                            if((mDetail.TXTP.equalsIgnoreCase("POSCSR")) || (mDetail.TXTP.equalsIgnoreCase("POSART"))){
                                UPDATE_DAILY_QTY = -1 * UPDATE_DAILY_QTY;
                                UPDATE_DAILY_COST_QTY = -1 * UPDATE_DAILY_COST_QTY;
                                UPDATE_DAILY_COST = -1 * UPDATE_DAILY_COST;
                                UPDATE_DAILY_VAL = -1 * UPDATE_DAILY_VAL;
                            }
                            // Invoice E lines flip quantity, cost and value when parameter 82 is
                            // "Y". The rebate is again left unchanged here.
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
                            // Any Promotion value other than "N" also adds the same signed figures
                            // to the promo fields.
                            if(!mDetail.Promotion.equalsIgnoreCase("N")){
                                mDS.PromoQty = mDS.PromoQty + UPDATE_DAILY_COST_QTY;
                                mDS.PromoCost = mDS.PromoCost + UPDATE_DAILY_COST;
                                mDS.PromoSale = mDS.PromoSale + UPDATE_DAILY_VAL;
                                mDS.PromoLinkQty = mDS.PromoLinkQty + UPDATE_DAILY_QTY;
                            }

                            // The row is written and an STKMST trigger for the stock and link code
                            // is added, once per line.
                            Local_STK.updateSTKDailyStats(mDS, false);
                            Local_HUB.createAppTrigger(mDetail.CO, mDetail.BRANCH, "STKMST", "UPDATE", "", "", mDS.StockCode, mDS.LinkCode, "", "", "");
                        }
                    }

                    /*Kit sales update the balances, stats and transactions of their components*/
                    if (mDetail.StockType.equalsIgnoreCase("K")) {
                        // Kits on DEBSOR and DEBQOT are not expanded. Every other type applies the
                        // kit's effects to its components.
                        if ((!mDetail.TXTP.equalsIgnoreCase("DEBSOR")) && (!mDetail.TXTP.equalsIgnoreCase("DEBQOT"))) {
                            // Returns the component rows of the kit, each with a component stock
                            // code, a link code, KITQTY and KITUNITS.
                            List<STKKitMaster> mKitItems = Local_STK.searchSTKKitMaster(mDetail.CO, mDetail.BRANCH, mDetail.StockCode, "", 0, 0);
                            STKMaster mKITSTOCK;
                            /*Cost of all components in the kit*/
                            double nKitCOS = 0;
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
                            // The second pass looks each component up again and applies its share
                            // of the kit line to stock, stats, transactions and kit sales.
                            for (STKKitMaster mChild : mKitItems) {
                                mKITSTOCK = Local_STK.getSTKMaster(mChild.CO, mChild.BRANCH, mChild.KITSTOCKCODE, mChild.KITLINKCODE);
                                if (mKITSTOCK != null) {
                                    // The component's VAT percentage is worked out from its own
                                    // costs. AvgCostIncl 11.5 against AvgCostExcl 10 gives 15.
                                    // When the two are equal, the rate is 0.
                                    double mCostExcl = mKITSTOCK.AvgCostExcl;
                                    double mCostIncl = mKITSTOCK.AvgCostIncl;
                                    double mKitVAT = 0;
                                    if ((mCostIncl - mCostExcl) != 0) {
                                        mKitVAT = Utils.sg_RoundTo((mCostIncl - mCostExcl) / mCostExcl * 100, 5);
                                    }

                                    /*Share of the component in the kit cost*/
                                    double mComponentPerc = 0;
                                    if (mCostExcl != 0) {
                                        mComponentPerc = Utils.sg_RoundTo(mChild.KITQTY * mCostExcl / nKitCOS * 100, 5);
                                    }
                                    // Both quantities scale with the kit line quantity. Selling 3
                                    // kits with KITQTY 2 and KITUNITS 1 gives 6 and 6.
                                    double mKitNewQTY = mDetail.Quantity * mChild.KITQTY;
                                    double mKitLinkQTY = mDetail.Quantity * (mChild.KITUNITS * mChild.KITQTY);
                                    double mKitLineCOS;
                                    double mKitLineValExcl;
                                    // The component cost and value are its share of the kit: 80%
                                    // of 25 is 20, and 80% of a LineTotalExcl of 300 is 240. With
                                    // a share of 0, the component takes the whole kit cost and
                                    // value.
                                    if (mComponentPerc != 0) {
                                        mKitLineCOS = (mComponentPerc / 100) * nKitCOS;
                                        mKitLineValExcl = mDetail.LineTotalExcl * (mComponentPerc / 100);
                                    } else {
                                        mKitLineCOS = nKitCOS;
                                        mKitLineValExcl = mDetail.LineTotalExcl;
                                    }
                                    // Worked out from the component's own average cost, KITQTY and
                                    // the kit quantity. It feeds the component's daily-stats
                                    // rebate.
                                    double mKitLineRebate = mChild.KITQTY * mCostExcl * mDetail.Quantity;
                                    // VAT is the component's derived rate applied to its share of
                                    // the line value, rounded to 5 places. The price is the kit
                                    // PriceExcl scaled by the same share.
                                    double mKitLineVAT = Utils.sg_RoundTo(mKitVAT / 100 * mKitLineValExcl, 5);
                                    double mKitLineVALUE = Utils.sg_RoundTo(mDetail.PriceExcl * (mComponentPerc / 100), 5);

                                    /*Kit Component Stock Updates*/
                                    if ((!mKITSTOCK.STOCKTYPE.equalsIgnoreCase("M")) && (!mKITSTOCK.STOCKTYPE.equalsIgnoreCase("K")) && (!mKITSTOCK.STOCKTYPE.equalsIgnoreCase("X"))) {
                                        // For POSCSH, DEBAPC and POSASL the quantity is negated,
                                        // and cases and weight come from the kit line. Otherwise
                                        // they come from the component's CasePall and WEIGHT.
                                        double UPDATE_QTY = mKitLinkQTY;
                                        int Update_Cases = mKITSTOCK.CasePall;
                                        double UPDATE_DAILY_WEIGHT = mKITSTOCK.WEIGHT;

                                        if ((mDetail.TXTP.equalsIgnoreCase("POSCSH")) || (mDetail.TXTP.equalsIgnoreCase("DEBAPC")) || ( mDetail.TXTP.equalsIgnoreCase("POSASL"))) {
                                            UPDATE_QTY = -1 * mKitLinkQTY;
                                            Update_Cases = -1 * (int) mDetail.Cases;
                                            UPDATE_DAILY_WEIGHT = -1 * mDetail.Weight;
                                        }
                                        // The E flip for components looks at the component's
                                        // STOCKTYPE, not the kit line's.
                                        if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){
                                            if ((mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) || (mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) { /*ARE INVOICES*/
                                                if(mKITSTOCK.STOCKTYPE.equalsIgnoreCase("E")){
                                                    UPDATE_QTY = -1 * UPDATE_QTY;
                                                    Update_Cases = -1 * Update_Cases;
                                                    UPDATE_DAILY_WEIGHT = -1 * UPDATE_DAILY_WEIGHT;
                                                }
                                            }
                                        }
                                        // The balance is keyed by the component stock code but by
                                        // the kit line's warehouse.
                                        STKBalance mBALANCE = Local_STK.CalcSTKBalance(mKITSTOCK.CO, mKITSTOCK.BRANCH, mKITSTOCK.STOCKCODE, mDetail.Wh);
                                        if(mBALANCE == null){
                                            mBALANCE = new STKBalance();
                                            mBALANCE.STOCKCODE = mKITSTOCK.STOCKCODE;
                                            mBALANCE.CO = mKITSTOCK.CO;
                                            mBALANCE.BRANCH = mKITSTOCK.BRANCH;
                                            mBALANCE.WH = mDetail.Wh;
                                        }
                                        // The same bucket rules apply as for ordinary lines:
                                        // Onhand for POS types, Consignment for DEBAPI and DEBAPC,
                                        // SalesOrder for DEBSOR.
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
                                        // Loaded by component stock code and link code and written
                                        // back under those keys with the component's KITUNITS.
                                        STKDailyStats mDSK = Local_STK.getSTKDailyStats(mDetail.CO, mDetail.BRANCH, mChild.KITSTOCKCODE, mChild.KITLINKCODE, mHeaderIN.AP, DayNo);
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
                                        // SaleQty receives the component pack quantity and LinkQty
                                        // the unit quantity. Cost and value are the component's
                                        // share worked out above.
                                        double UPDATE_DAILY_QTY = mKitNewQTY;
                                        double UPDATE_DAILY_NEWQTY = mKitLinkQTY;
                                        double UPDATE_DAILY_COST = mKitLineCOS;
                                        double UPDATE_DAILY_VAL = mKitLineValExcl;

                                        // Credits negate all four component figures. The rebate
                                        // added below is never negated.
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

                                        // This rebate is the cost-based figure worked out earlier,
                                        // added without any sign change.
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
                                        // The details text names the parent kit code so the
                                        // component movement can be traced back to the sale.
                                        mTx1.DETAILS = "KIT SALE ON CODE : " + mDetail.StockCode;
                                        mTx1.WH = mDetail.Wh;
                                        mTx1.QTY = mKitNewQTY;
                                        mTx1.LINKQTY = mKitLinkQTY;
                                        mTx1.KITQTY = mKitNewQTY;
                                        mTx1.PRICE = mKitLineVALUE;
                                        mTx1.AMOUNT = mKitLineValExcl;

                                        // The direction is the opposite of NetDrcr, as for
                                        // ordinary lines. It flips again for E components on
                                        // invoices when parameter 82 is "Y".
                                        String vDrCr = mHeaderIN.DrCr;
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

                                        // These cost snapshots are the component master's current
                                        // costs, rounded to CostDP.
                                        mTx1.LastCostExcl = Utils.sg_RoundTo(mKITSTOCK.LastCostExcl, CostDP);
                                        mTx1.LastCostIncl = Utils.sg_RoundTo(mKITSTOCK.LastCostIncl, CostDP);
                                        mTx1.AVGCostExcl = Utils.sg_RoundTo(mKITSTOCK.AvgCostExcl, CostDP);
                                        mTx1.AVGCostIncl = Utils.sg_RoundTo(mKITSTOCK.AvgCostIncl, CostDP);

                                        // Uses the same fallbacks as the main line: UNITS from the
                                        // master when it is not positive, and LINKQTY rebuilt from
                                        // QTY × UNITS when it is smaller than QTY.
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
                                    mKSlsHdr.CO = mDetail.CO;
                                    mKSlsHdr.Branch = mDetail.BRANCH;
                                    mKSlsHdr.StockCode = mDetail.StockCode;
                                    mKSlsHdr.DayNo = DayNo;
                                    mKSlsHdr.Period = mHeaderIN.AP;

                                    // Uses RebAvgAmnt unrounded, while the summary below uses
                                    // RebAmnt rounded to 2.
                                    double KU_DAILY_Rebate = mDetail.Quantity * mDetail.RebAvgAmnt;
                                    double KU_DAILY_QTY = mDetail.Quantity ;
                                    double KU_DAILY_COS = mDetail.TotalCostExcl;
                                    double KU_DAILY_VAL = mDetail.LineTotalExcl;
                                    // Credits negate all four figures, the rebate included.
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
                                    // The device id and the time of this save are stamped here,
                                    // rather than the header's DTO fields.
                                    mKSlsHdr.DTOMacID = GENESIS.DEVICE_ID;
                                    mKSlsHdr.DTOTime = GENESIS.timeFormat.format(mDate);
                                    mKSlsHdr.DTODate = GENESIS.dateFormat.format(mDate);
                                    Local_STK.updateSTKKitSales(mKSlsHdr, false);
                                    Local_HUB.createAppTrigger(mDetail.CO, mDetail.BRANCH, "STKMST", "UPDATE", "", "", mDetail.StockCode, mDetail.LinkCode, "", "", "");

                                } else {
                                    // When a component is missing from STKMaster, the kit still
                                    // saves. The missing child is written to the app log with HTML
                                    // bold markup in the message body.
                                    Local_HUB.createAppLogs("KIT-ERR", "Kit Child Item NOT Found", "Parent Stock Code: <b>" + mChild.STOCKCODE + "</b>",
                                            "Kit Child Item NOT Found" +
                                                    "<br>Parent Stock Code: <b>" + mChild.STOCKCODE + "</b>" +
                                                    "<br>Child Stock Code: <b>" + mChild.KITSTOCKCODE + "</b>" +
                                                    "<br>Child Link Code: <b>" + mChild.KITLINKCODE + "</b>",
                                            "", "");
                                }

                            }

                            // The parent summary is loaded, updated and saved once per kit line,
                            // and only when a valid DayNo exists.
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
                                // The rebate is RebAmnt × Quantity rounded to 2 places.
                                double KS_DAILY_Rebate = Utils.sg_RoundTo(mDetail.Quantity * mDetail.RebAmnt, 2);
                                double KS_DAILY_QTY = mDetail.Quantity;
                                double KS_DAILY_COS = mDetail.TotalCostExcl;
                                double KS_DAILY_VAL = mDetail.LineTotalExcl;

                                // On credits, the negated figures go into both the Return fields
                                // and the Sale fields. For example, crediting 2 kits gives
                                // ReturnQty -2 and SaleQty -2. ReturnRebate receives the positive
                                // rebate.
                                if((mDetail.TXTP.equalsIgnoreCase("POSCSR")) || (mDetail.TXTP.equalsIgnoreCase("POSART"))){
                                    KS_DAILY_QTY = -1 * KS_DAILY_QTY;
                                    KS_DAILY_COS = -1 * KS_DAILY_COS;
                                    KS_DAILY_VAL = -1 * KS_DAILY_VAL;
                                    mKSlsPrnt.ReturnRebate = mKSlsPrnt.ReturnRebate + KS_DAILY_Rebate;
                                    mKSlsPrnt.ReturnQty = mKSlsPrnt.ReturnQty + KS_DAILY_QTY;
                                    mKSlsPrnt.ReturnCostex = mKSlsPrnt.ReturnCostex + KS_DAILY_COS;
                                    mKSlsPrnt.ReturnExcl = mKSlsPrnt.ReturnExcl + KS_DAILY_VAL;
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
                                // The Sale fields always receive the signed figures, whether the
                                // line is a sale or a credit.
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
                        // A free issue needs both a free stock code and a positive FreeQuantity.
                        // The free item must also exist in STKMaster with a non-empty code.
                        STKMaster mSTKMST = Local_STK.getSTKMaster(mTrolleyItem.CO, mTrolleyItem.Branch, mTrolleyItem.FreeStockCode, mTrolleyItem.FreeLinkCode);
                        if (mSTKMST != null) {
                            if(!mSTKMST.STOCKCODE.isEmpty()){
                                // Without FreePerQty, the free quantity is FreeQuantity ×
                                // Quantity. With it, the quantity is scaled per block:
                                // FreeQuantity 1, FreePerQty 6 and Quantity 12 give 2, while
                                // FreePerQty 0 gives 12.
                                double nFreeQTY = mTrolleyItem.FreeQuantity * mDetail.Quantity;
                                if(mTrolleyItem.FreePerQty != 0){
                                    nFreeQTY = mTrolleyItem.FreeQuantity * (mDetail.Quantity / mTrolleyItem.FreePerQty);
                                }

                                // Builds a normal trolley item for the free stock using the
                                // header's VAT indicator and TXTP. Its prices are then zeroed
                                // while its costs are kept.
                                TrolleyItem mFreeItem = Utils.GetTrolleyItem(Local_HUB, mSTKMST, Utils.Number_Map_String(GENESIS.CO_Param, 3),
                                        mHeaderIN.VATIndicator, mHeaderIN.TXTP, nFreeQTY);
                                mFreeItem.Price = 0;
                                mFreeItem.Excl = 0;
                                mFreeItem.Incl = 0;
                                mFreeItem.AvgCostExcl = mSTKMST.AvgCostExcl;
                                mFreeItem.AvgCostIncl = mSTKMST.AvgCostIncl;
                                mFreeItem.SUPERVISOR = "";
                                mFreeItem.Supervisor2 = "";
                                // The line cost is recomputed from the item's unit cost and the
                                // free quantity, so the free line carries cost with no sales
                                // value.
                                mFreeItem.LineTotalCostExcl = mFreeItem.CostExcl * mFreeItem.Quantity;
                                mFreeItem.LineTotalCostIncl = mFreeItem.CostIncl * mFreeItem.Quantity;

                                // A null or empty StockCode on the built item means no free line
                                // is added. The parent line is already in the list at this point.
                                if(mFreeItem.StockCode != null){
                                    if(!mFreeItem.StockCode.isEmpty()){
                                        DOCDetails mFreeLine = Utils.GetDOCDetails(mFreeItem);

                                        // The free line takes the next LineNo step after its
                                        // parent line.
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
                                        // The direction of a free line is always NetDrcr, with no
                                        // per-item override.
                                        mFreeLine.DRCR = NetDrcr;
                                        mFreeLine.BASEREF = mFreeItem.BASEREF;
                                        mFreeLine.BASETYPE = mFreeItem.BASETYPE;
                                        mFreeLine.BasePrice = mFreeItem.Price;
                                        mFreeLine.BasePriceCode = mFreeItem.PriceCode;
                                        mFreeLine.QtyInvoice = mFreeItem.Quantity;
                                        if(mFreeLine.FabricItem.isEmpty()){ mFreeLine.FabricItem ="N"; }
                                        if(mFreeLine.DispatchItem.isEmpty()){ mFreeLine.DispatchItem ="N";}

                                        // Free lines follow the same add or subtract rule as
                                        // ordinary lines, but they add no loyalty points. Their
                                        // taxable and exempt split is signed along with the other
                                        // totals.
                                        mFreeLine.Profit = mFreeLine.LineTotalExcl - mFreeLine.TotalCostExcl;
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
                                            // The transaction details are prefixed "FREE: ". The
                                            // direction rule is the same as for ordinary lines.
                                            STKTxan mTX_Range = Utils.GetSTKTxan(mFreeLine);

                                            if(mTX_Range.UNITS <= 0){
                                                mTX_Range.UNITS = mFreeLine.Units;
                                            }
                                            if(mTX_Range.LINKQTY < mTX_Range.QTY){
                                                mTX_Range.LINKQTY = mTX_Range.QTY * mTX_Range.UNITS;
                                            }

                                            mTX_Range.WH = mHeaderIN.WH;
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
                                                            // Unlike ordinary lines, the E flip on free lines
                                                            // also negates the rebate.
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

                                        // The free line is collected and counted in DetailLines,
                                        // but it gets no kit expansion.
                                        LocalDetailList.add(mFreeLine);
                                        DetailLines = DetailLines + 1;
                                    }
                                }
                            }
                        }
                    }
                    /*END OF "FREE ISSUE" - as separate Line Item*/

                }

                // The header totals are written only when the trolley had lines. Prices are
                // rounded to PriceDP, cost, profit and rebate to CostDP, and weight to QtyDP.
                mHeaderIN.DetailLines = DetailLines;
                mHeaderIN.LoyaltyPnts = DetailLoyalty;
                mHeaderIN.TotalIncl = Utils.sg_RoundTo(TotIncl, PriceDP);
                mHeaderIN.TotalExcl = Utils.sg_RoundTo(TotExcl, PriceDP);
                mHeaderIN.TotalCostExcl = Utils.sg_RoundTo(TotCostExcl, CostDP);
                mHeaderIN.TotalCostIncl = Utils.sg_RoundTo(TotCostIncl, CostDP);
                // ManProfit and Profit receive the same rounded value.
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
            // Every save marks the header as originating on the device and as not yet exported.
            mHeaderIN.ExportDoc = "N";
            // Everything after this depends on the header write succeeding. When it fails, the
            // method returns "X" with no details, payments or triggers written. Stock balances and
            // stats were already written during the line loop.
            if (Local_DOC.updateDOCHeader(mHeaderIN, false)) {
                // Deleting and then recreating the transactions and details for this CO, BRANCH,
                // TXTP and DocNo means a re-save replaces its rows rather than adding to them.
                Local_STK.deleteSTKTxan(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);
                Local_DOC.clearDOCDetails(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);

                /*Saves New TXNs*/
                Local_STK.createSTKTxan(LocalTXNList);

                /*Save NewDetails*/
                Local_DOC.createDOCDetails(LocalDetailList);

                // Payment rows are replaced with mPayList exactly as given. The payments are not
                // stamped with the header keys here.
                Local_DOC.clearDOCPayments(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);
                Local_DOC.createDOCPayments(mPayList);

                /*POST TO GL*/
                if ((AutoGLPost) && (mHeaderIN.TXTP.equalsIgnoreCase("POSART") || mHeaderIN.TXTP.equalsIgnoreCase("POSASL"))) {
                    if(!(Utils.Number_Map_String(GENESIS.CO_Param, 66).equalsIgnoreCase("Y"))) {
                        GLGPosting mPostMaster = new GLGPosting();
                        mPostMaster.CO = mHeaderIN.CO;
                        mPostMaster.TxTp = mHeaderIN.TXTP;
                        mPostMaster.TranDate = mHeaderIN.TranDate;
                        mPostMaster.Details = mHeaderIN.Name;
                        mPostMaster.AmntIncl = mHeaderIN.TotalIncl;
                        // The exclusive amount leaves out exempt sales. For example, TotalExcl 200
                        // with TotalExempt 50 posts 150, with 50 passed separately as AmntExempt.
                        mPostMaster.AmntExcl = mHeaderIN.TotalExcl - mHeaderIN.TotalExempt;
                        mPostMaster.AmntCost = mHeaderIN.TotalCostExcl;
                        mPostMaster.AmntTax = mHeaderIN.TotalVAT;
                        mPostMaster.AmntExempt = mHeaderIN.TotalExempt;
                        mPostMaster.SourceBranch = mHeaderIN.BRANCH;
                        mPostMaster.Account = mHeaderIN.Account;
                        mPostMaster.DocNo = mHeaderIN.DocNo;
                        mPostMaster.DocTxTp = mHeaderIN.TXTP;
                        // Details is assigned a second time, with the header Details wrapped at
                        // 50. This replaces the name set a few fields above.
                        mPostMaster.Details = Utils.WrapText(mHeaderIN.Details, 50);
                        String mRemarks = mHeaderIN.Details;
                        if (mTX != null) {
                            mRemarks = mTX.TxTpDesc;
                        }
                        mPostMaster.Remarks = Utils.WrapText(mRemarks, 50);
                        // The document discount, its VAT and the discount account from GLG
                        // parameter 7 are passed only when DocDiscount is positive.
                        if (mHeaderIN.DocDiscount > 0) {
                            mPostMaster.DocDiscount = mHeaderIN.DocDiscount;
                            mPostMaster.DiscAccNo = Utils.String2Int(Utils.Number_Map_String(GENESIS.GLG_Param, 7));
                            mPostMaster.DocDiscVAT = mHeaderIN.DocDiscVAT;
                        }

                        // A GL trigger carrying the GLTrace is added only when PostGL returns "0".
                        // A failed posting does not stop the save.
                        SparseArray<String> PostGLResult = mPostMaster.PostGL(Local_HUB, Local_DOC);
                        if (Utils.Number_Map_String(PostGLResult, 0).equalsIgnoreCase("0")) {
                            Local_HUB.createAppTrigger(mHeaderIN.CO, mHeaderIN.BRANCH, "GL", "UPDATE", mHeaderIN.TXTP, mHeaderIN.DocNo, "", "", "", String.valueOf(mPostMaster.GLTrace), "");
                        }
                    }
                }

                /*DEBTOR TRANSACTION*/
                DEBTxan mDebTxan = new DEBTxan();
                // A debtor entry is written for every sale type, including cash sales. POSCSH
                // additionally gets an offsetting payment entry below.
                mDebTxan.CO = mDebMaster.CO;
                mDebTxan.Branch = mDebMaster.Branch;
                mDebTxan.DebtorType = mDebMaster.DebtorType;
                // An empty DebtorType on the debtor master is stored as "D".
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
                // Account payment types get fixed details. Other types use the SysTxTp description
                // when one was found, and the header Details otherwise.
                if (mHeaderIN.TXTP.equalsIgnoreCase("DEBPMX") || mHeaderIN.TXTP.equalsIgnoreCase("DEBPMT")) {
                    mDebTxan.Details = "Account Payment";
                } else {
                    if (mTX != null) {
                        mDebTxan.Details = mTX.TxTpDesc;
                    } else {
                        mDebTxan.Details = mHeaderIN.Details;
                    }
                }
                // The reference is cut to its first 50 characters. A null reference leaves the
                // field unset.
                if (mHeaderIN.Reference != null) {
                    if (mHeaderIN.Reference.length() > 50) {
                        mDebTxan.Reference = mHeaderIN.Reference.substring(0, 50);
                    } else {
                        mDebTxan.Reference = mHeaderIN.Reference;
                    }
                }
                // Amounts here are rounded to 2 places, not to PriceDP.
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
                // For account sales and returns, PaymentDate is blanked, while cash documents keep
                // ServerDate.
                if (mHeaderIN.TXTP.equalsIgnoreCase("POSASL") || mHeaderIN.TXTP.equalsIgnoreCase("POSART")) {
                    mDebTxan.PaymentDate = "";
                    mDebTxan.PostingDate = mHeaderIN.TranDate;
                }
                Local_ACC.updateDEBTxan(mDebTxan);

                /*Payment for cash sales*/
                if (mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) {
                    // Cash sales post a "POSPMC" entry with the opposite DrCr and the same amount,
                    // so the sale and its payment balance on the account. A "D" sale gets a "C"
                    // payment.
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
                    // This test can never pass inside the POSCSH branch, so the payment keeps
                    // ServerDate as its PaymentDate.
                    if (mHeaderIN.TXTP.equalsIgnoreCase("POSASL") || mHeaderIN.TXTP.equalsIgnoreCase("POSART")) {
                        mDebPayment.PaymentDate = "";
                        mDebPayment.PostingDate = mHeaderIN.TranDate;
                    }
                    Local_ACC.updateDEBTxan(mDebPayment);
                }
                if (mHeaderIN.TXTP.equalsIgnoreCase("POSASL") || mHeaderIN.TXTP.equalsIgnoreCase("POSART")) {
                    // The debtor balance is recalculated for the period only after account sales
                    // and returns.
                    Local_ACC.GenerateDEBBalance(mDebMaster.CO, mDebMaster.Branch, mDebMaster.Account, mHeaderIN.AP);
                }

                /*VIP CUSTOMERS AND PROGRAM*/
                try {
                    // VIP records are written only when the summed line points are positive. The
                    // block has its own try, so a VIP failure does not change the save result.
                    if (mHeaderIN.LoyaltyPnts > 0) {
                        // GP percent is profit over exclusive total. Profit 30 on TotalExcl 120
                        // gives 25.00. It stays 0 when either value is 0.
                        double mGPPercent = 0;
                        if ((mHeaderIN.Profit != 0) && (mHeaderIN.TotalExcl != 0)) {
                            mGPPercent = (mHeaderIN.Profit / mHeaderIN.TotalExcl) * 100;
                            mGPPercent = Utils.sg_RoundTo(mGPPercent, 2);
                        }
                        POSVIPDocs mPOSVIPHeader = new POSVIPDocs();
                        mPOSVIPHeader.CO = mHeaderIN.CO;
                        mPOSVIPHeader.SourceBranch = mHeaderIN.BRANCH;
                        mPOSVIPHeader.TxTp = mHeaderIN.TXTP;
                        mPOSVIPHeader.DocNo = mHeaderIN.DocNo;
                        // Vipno is a string on the header and is converted with String2Int.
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

                        // A VIPTxan is written only after the POSVIPDocs row saves. Both triggers
                        // use the current profile's CO and BRANCH rather than the header's.
                        if (Local_DOC.updatePOSVIPDocs(mPOSVIPHeader, false)) {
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
                            // Points earned are recorded with DrCr "D", and the sale DocNo is used
                            // as the reference.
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
                // Serials and sizes are cleared for this document and then recreated from the
                // lists exactly as passed in.
                Local_DOC.createDOCSerials(mSerialList);
                Local_DOC.clearDOCSizes(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);
                Local_DOC.createDOCSizes(mSizesList);
                List<DOCImports> mImports = new ArrayList<>();
                /*POSImports*/
                for(TrolleyImports mImport : mParkedSales){
                    // Each imported sale is linked to this document. POSPRK imports also mark
                    // their parked header with status "I" and queue a PARKSALES trigger.
                    DOCImports mDTEMP = Utils.GetDOCImport(mImport);
                    mDTEMP.CO = mHeaderIN.CO;
                    mDTEMP.BRANCH = mHeaderIN.BRANCH;
                    mDTEMP.TXTP = mHeaderIN.TXTP;
                    mDTEMP.DOCNO = mHeaderIN.DocNo;
                    mImports.add(mDTEMP);

                    if(mImport.TxTp.equalsIgnoreCase("POSPRK")){
                        // The parked header is found through the ImpTxTp and ImpDocNo carried by
                        // the converted import, not through this sale's keys.
                        DOCHeader mParked = Local_DOC.getParkDOCHeader_DOCNO(mDTEMP.CO, mDTEMP.BRANCH, mDTEMP.ImpTxTp, mDTEMP.ImpDocNo);
                        if(mParked != null){
                            mParked.Status = "I";
                            Local_DOC.updateParkDOCHeader(mParked, false);
                            Local_HUB.createAppTrigger(mDTEMP.CO, mDTEMP.BRANCH, "PARKSALES", "UPDATE", mParked.TXTP, mParked.DocNo, "", "", "", "", "");
                        }
                    }
                }

                // Imports are cleared and rewritten only after the loop, so the parked headers are
                // updated first.
                Local_DOC.clearDOCImports(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TXTP, mHeaderIN.DocNo);
                Local_DOC.createDOCImports(mImports);
                // These hold the details of the last voucher generated in the payment loop. If
                // several vouchers are generated, the later ones overwrite the earlier ones before
                // being returned as keys 12 to 18.
                String mVoucherCode = "";
                String mVoucherDesc = "";
                String mVPName = "";
                String mVPLastName = "";
                String mVPNAU = "";
                String mVoucherDate = "";
                String mVoucherExp = "";
                for (TempPayments mPayItem : mPayList) {
                    // Only payments with PAYCODE "VC" touch vouchers. All other payment codes are
                    // ignored here.
                    if(mPayItem.PAYCODE.equalsIgnoreCase("VC")){

                        // On a POSCSR credit a new voucher is issued for the payment amount, of
                        // the payment's VOUCHERTYPE or "R" when that is empty.
                        if(mHeaderIN.TXTP.equalsIgnoreCase("POSCSR")){
                            String mVoucherType = mPayItem.VOUCHERTYPE;
                            if(mVoucherType.isEmpty()){
                                mVoucherType = "R";
                            }
                            SparseArray<String> mResult = GenerateVoucher(Local_HUB, Local_DOC, mHeaderIN, mVoucherType, mPayItem.AMOUNT, 0);
                            // Copies GenerateVoucher's keys 2 to 8 in order: the voucher number,
                            // then refno and retinvno (set for R and E), cash number and type (set
                            // for C), and job number and type (set for J). For an R voucher, keys
                            // 3 and 4 hold the number and "R", and keys 5 to 8 are empty.
                            mVoucherCode = Utils.Number_Map_String(mResult, 2);
                            mVoucherDesc = Utils.Number_Map_String(mResult, 3);
                            mVPName = Utils.Number_Map_String(mResult, 4);
                            mVPLastName = Utils.Number_Map_String(mResult, 5);
                            mVPNAU = Utils.Number_Map_String(mResult, 6);
                            mVoucherDate = Utils.Number_Map_String(mResult, 7);
                            mVoucherExp = Utils.Number_Map_String(mResult, 8);
                        }
                        // A payment named *CHANGE* issues a "C" voucher. On a POSCSR with such a
                        // payment, two vouchers are generated and the details of the second one
                        // are kept.
                        if(mPayItem.VOUCHNAME.equalsIgnoreCase("*CHANGE*")){
                            /*Generate (C)hange Voucher*/
                            SparseArray<String> mResult = GenerateVoucher(Local_HUB, Local_DOC, mHeaderIN, "C", mPayItem.AMOUNT, 0);
                            // For a C voucher, keys 3 and 4 are empty and keys 5 and 6 hold the
                            // number and "C".
                            mVoucherCode = Utils.Number_Map_String(mResult, 2);
                            mVoucherDesc = Utils.Number_Map_String(mResult, 3);
                            mVPName = Utils.Number_Map_String(mResult, 4);
                            mVPLastName = Utils.Number_Map_String(mResult, 5);
                            mVPNAU = Utils.Number_Map_String(mResult, 6);
                            mVoucherDate = Utils.Number_Map_String(mResult, 7);
                            mVoucherExp = Utils.Number_Map_String(mResult, 8);

                        }

                        // Any other voucher payment redeems the voucher given by VOUCHERNO. The
                        // check uses the payment's own TXTP, not the header's.
                        if(!mPayItem.TXTP.equalsIgnoreCase("POSCSR")) {
                            if (!mPayItem.VOUCHNAME.equalsIgnoreCase("*CHANGE*")) {
                                UpdatePaidVoucher(Local_HUB, Local_DOC, mHeaderIN, mPayItem.VOUCHERNO);
                            }
                        }
                    }
                }


                /*Update Till*/
                POSTillMaster tillMaster = null;
                // The till is loaded only for POS types other than POSASL and POSART, and never
                // for DEB types. It is keyed by till number and cash-up number. When no till is
                // found, nothing is updated.
                if ((!mHeaderIN.TXTP.equalsIgnoreCase("POSASL")) && (!mHeaderIN.TXTP.equalsIgnoreCase("POSART")) && (!mHeaderIN.TXTP.equalsIgnoreCase("DEBSOR"))
                        && (!mHeaderIN.TXTP.equalsIgnoreCase("DEBQOT")) && (!mHeaderIN.TXTP.equalsIgnoreCase("DEBAPI"))
                        && (!mHeaderIN.TXTP.equalsIgnoreCase("DEBAPC"))) {
                    tillMaster = Local_HUB.getPOSTillMaster(mHeaderIN.CO, mHeaderIN.BRANCH, mHeaderIN.TillNo, mHeaderIN.CashUpnumber);
                }
                if (tillMaster != null) {
                    // The last-document stamps are applied for any type that reaches here, even
                    // types that move no tender totals.
                    tillMaster.LASTDOCNO = mHeaderIN.DocNo;
                    tillMaster.LASTTXTP = mHeaderIN.TXTP;
                    tillMaster.DTODATE = mHeaderIN.DTODate;
                    tillMaster.DTOTIME = mHeaderIN.DTOTime;
                    tillMaster.DTOUSER = mHeaderIN.DTOUser;
                    tillMaster.DTOMACID = mHeaderIN.DTOMacID;
                    //Invoice
                    if (mHeaderIN.TXTP.equalsIgnoreCase("POSCSH")) {
                        // A POSCSH adds every tender, rounding and wallet amount from the header
                        // to the till.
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
                        // A POSCSR subtracts the same fields, so a refund of 50 cash lowers CASH
                        // by 50.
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
                    // The till trigger carries the till number, the cash-up number and this
                    // device's id.
                    Local_HUB.updatePOSTillMaster(tillMaster);
                    Local_HUB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "TILL", "UPDATE", "", tillMaster.TILLNO, String.valueOf(tillMaster.CASHUPNO), "", "", GENESIS.DEVICE_ID, "");
                }

                // The upload trigger is the last step. Whether it saves decides the message, but
                // the status is "0" in both cases because the document is already saved.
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
                if (Local_HUB.updateAppTrigger(mSalesTrigger)) {
                    // BlueStock and BlueMeterStock rows for this document are marked PAID "Y" only
                    // after the trigger saves.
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

                    // append adds keys above those already present. These keys are read back by
                    // callers as the voucher details.
                    Result.append(12, mVoucherCode); Result.append(13, mVoucherDesc); Result.append(14, mVPName);
                    Result.append(15, mVPLastName); Result.append(16, mVPNAU); Result.append(17, mVoucherDate);
                    Result.append(18, mVoucherExp);

                } else {
                    // The status stays "0" because all data is saved. Only the message reports
                    // that the trigger is missing.
                    Result.put(0, "0");
                    Result.put(1, "Failed To Create Trigger!");
                }


            } else {
                // Reached only when the header write fails. The stock updates made during the line
                // loop have already been written.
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

    /**
     * Creates a POSVoucher for the current profile and the given document. vType "R", "E", "C" or
     * "J" decides which result keys carry the number and type and what status the voucher gets.
     * Returns key 0 "0" with keys 2 to 8 filled, "EX" when the save fails, or "X-0013" on an
     * exception.
     */
    public SparseArray<String> GenerateVoucher(hubDB db, documentDB ndb, DOCHeader docHeader, String vType, double Amt, double VAT)
    {

        // The defaults remain only if no branch below writes a result.
        SparseArray<String> result = new SparseArray<>();
        result.put(0, "X-000");
        result.put(1, "Failed To Connect");

        try
        {
            // One Date supplies the creation date, the expiry base and the DTO stamps, so all of
            // them agree.
            Date date = new Date();
            String vNo, vDesc;
            // Each slot stays empty unless the voucher type selects it below, so the caller always
            // gets all of keys 3 to 8.
            String refno = "", retinvno = "", cashNo = "", cashType = "", jobNo = "", jobType = "";
            String voucherkey;

            /**
             * Get VNumber
             */
            do
            {
                // Draws numbers from the "POSVNO" series under the current profile until no
                // voucher in that company uses the number. The header's CO is not used.
                vNo = db.GenerateDocNo(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "POSVNO", "POS");
            } while (ndb.checkPOSVoucher_CodeExist(GENESIS.CurrentProfile.CO, vNo));

            // The description defaults to the document's Details. Only E vouchers replace it.
            vDesc = docHeader.Details;
            voucherkey = vNo;

            // When company parameter 22 is "Y", the key is a random value from
            // GenerateRandomNumbersKeys(8). Otherwise the key is the voucher number.
            if (Utils.Number_Map_String(GENESIS.CO_Param, 22).equalsIgnoreCase("Y"))
            {
                voucherkey = Utils.GenerateRandomNumbersKeys(8);
            }

            // The expiry is company parameter 4 days after today. For example, 30 days from a 10
            // March voucher gives 9 April. A setting of zero or less makes the voucher expire on
            // its creation date.
            String vDate = GENESIS.dateFormat.format(date);
            int NoDaysE = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 4));
            String dExDate = vDate;
            if (NoDaysE > 0)
            {
                dExDate = GENESIS.dateFormat.format(Utils.IncrementDay(date, NoDaysE));
            }

            // The voucher number and type are returned in different result slots depending on the voucher type
            if (vType.equalsIgnoreCase("R"))
            {
                // R and E vouchers return their number and type in keys 3 and 4.
                refno = vNo;
                retinvno = vType;
            } else if (vType.equalsIgnoreCase("E"))
            {
                // E vouchers also carry a fixed description.
                vDesc = "Generated Empties Voucher from Till";
                refno = vNo;
                retinvno = vType;
            } else if (vType.equalsIgnoreCase("C"))
            {
                // C vouchers use keys 5 and 6.
                cashNo = vNo;
                cashType = vType;
            } else if (vType.equalsIgnoreCase("J"))
            {
                // J vouchers use keys 7 and 8. Any other type leaves keys 3 to 8 empty.
                jobNo = vNo;
                jobType = vType;
            }


            // The fields below are filled from the current profile, the given document and the
            // values worked out above.
            POSVoucher model = new POSVoucher();

            model.CO = GENESIS.CurrentProfile.CO;
            model.VOUCHERBRANCH = GENESIS.CurrentProfile.BRANCH;
            model.VOUCHERNO = vNo;
            // On a POSCSR, with user/till parameter 46 set to "Y", the stored type is forced to
            // "E". The result keys and description still follow the vType that was passed in.
            if (docHeader.TXTP.equalsIgnoreCase("POSCSR") && Utils.Number_Map_String(GENESIS.USER_TIL_Param, 46).equalsIgnoreCase("Y"))
            {
                model.VOUCHERTYPE = "E";
            } else
            {
                model.VOUCHERTYPE = vType;
            }
            model.DATECREATED = GENESIS.dateFormat.format(date);
            model.VOUCHEREXPDATE = dExDate;
            model.AMOUNT = Amt;
            model.VAT = VAT;
            // J vouchers are stored against "POSBYC" with status "P". All other types are stored
            // against the document TXTP with status "U".
            if (vType.equalsIgnoreCase("J"))
            {
                model.VOUCHERTXTP = "POSBYC";
                model.STATUS = "P";
            } else
            {
                model.VOUCHERTXTP = docHeader.TXTP;
                model.STATUS = "U";
            }

            model.DOCTXTP = docHeader.TXTP;
            model.DOCNO = docHeader.DocNo;
            model.TILLNO = docHeader.TillNo;
            model.ACCOUNT = docHeader.Account;
            model.NAME = docHeader.Name;
            model.PHONE = docHeader.CellPhone;
            model.ADDRESS1 = docHeader.Address1;
            model.ADDRESS2 = docHeader.Address2;
            model.ADDRESS3 = docHeader.Address3;
            model.ADDRESS4 = docHeader.Address4;
            model.DESCRIPTION = vDesc;
            // Links the voucher to the header's referenced invoice and return invoice.
            model.OrigInvoiceNo = docHeader.RefInv;
            model.RetnCounterNo = docHeader.ReturnInvoice;
            model.VOUCHERKEY = voucherkey;
            model.DTODATE = GENESIS.dateFormat.format(date);
            model.DTOTIME = GENESIS.timeFormat.format(date);
            // The creator is the logged-in user in GENESIS, not the document's DTOUser.
            model.DTOUSER = GENESIS.CURRENT_USERCODE;
            model.DTOMACID = GENESIS.DEVICE_ID;

            // The save flag is false, and a trigger is added only on success.
            if (ndb.updatePOSVoucher(model, false))
            {
                db.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "POSVOUCHER", "UPDATE", model.VOUCHERTXTP, model.VOUCHERNO, "", "", "", "", "");
                // append falls back to put for a key that is already present, so keys 0 and 1
                // replace the defaults.
                result.append(0, "0");
                result.append(1, "Voucher Generated");
                result.append(2, model.VOUCHERNO);
                result.append(3, refno);
                result.append(4, retinvno);
                result.append(5, cashNo);
                result.append(6, cashType);
                result.append(7, jobNo);
                result.append(8, jobType);
            } else
            {
                // An "EX" status means the save returned false. The exception path uses "X-0013"
                // instead.
                result.append(0, "EX");
                result.append(1, "Failed To Generate Voucher");
            }
        } catch (Exception e)
        {
            e.fillInStackTrace();
            result.put(0, "X-0013");
            result.put(1, e.getMessage());
            result.put(2, "");
        }

        return result;
    }


    /**
     * Marks the voucher VNo as redeemed by the given document and queues a POSVOUCHER trigger.
     * Returns "0" on success, "EX" when the save fails, or "X-0013" on an exception.
     */
    public SparseArray<String> UpdatePaidVoucher(hubDB db, documentDB ndb, DOCHeader docHeader, String VNo)
    {

        SparseArray<String> result = new SparseArray<>();
        result.put(0, "X-000");
        result.put(1, "Failed To Connect");

        try
        {

            Date date = new Date();
            String voucherkey;
            // The lookup uses the current profile's CO and BRANCH. A voucher issued at another
            // branch is therefore not found, and a new record is started with its number.
            POSVoucher v = ndb.getPOSVoucher(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, VNo);

            if (v == null)
            {
                v = new POSVoucher();

                v.CO = GENESIS.CurrentProfile.CO;
                v.VOUCHERBRANCH = GENESIS.CurrentProfile.BRANCH;
                v.VOUCHERNO = VNo;
            }

            // An empty key is replaced by the voucher number.
            voucherkey = v.VOUCHERKEY;

            if (voucherkey.isEmpty())
                voucherkey = v.VOUCHERNO;

            // When the key contains a hyphen, it is rebuilt from VOUCHERNO with every hyphen
            // removed and then cut to 12 characters. For example, "V-0001-0002-0003" becomes
            // "V000100020003" and then "V00010002000".
            if (voucherkey.contains("-"))
            {
                voucherkey = v.VOUCHERNO.replaceAll("(?i)-", "");
                if (voucherkey.length() > 12)
                    voucherkey = voucherkey.substring(0, 12);
            }


            // Status "P" and the paid fields record the redeeming document's date, till, number,
            // type and branch.
            v.STATUS = "P";
            v.PAIDDATE = docHeader.TranDate;
            v.PAIDTILLNO = docHeader.TillNo;
            v.PAIDDOCNO = docHeader.DocNo;
            v.PAIDTXTP = docHeader.TXTP;
            v.BASEBRANCH = docHeader.BRANCH;
            v.VOUCHERKEY = voucherkey;


            v.DTODATE = GENESIS.dateFormat.format(date);
            v.DTOTIME = GENESIS.timeFormat.format(date);
            v.DTOUSER = GENESIS.CURRENT_USERCODE;
            v.DTOMACID = GENESIS.DEVICE_ID;

            // The save flag is false. The trigger reuses the voucher's stored VOUCHERTXTP, which
            // is empty for a newly started record.
            if (ndb.updatePOSVoucher(v, false))
            {
                db.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "POSVOUCHER", "UPDATE", v.VOUCHERTXTP, v.VOUCHERNO, "", "", "", "", "");

                result.append(0, "0");
                result.append(1, "Voucher Paid");

            } else
            {
                // The failure message matches the one from GenerateVoucher, but the "EX" status
                // here comes from the paid update.
                result.append(0, "EX");
                result.append(1, "Failed To Generate Voucher");
            }
        } catch (Exception e)
        {
            e.fillInStackTrace();
            result.put(0, "X-0013");
            result.put(1, e.getMessage());
            result.put(2, "");
        }

        return result;
    }

    /**
     * Below methods are for Documents
     */
    public SparseArray<String> SaveOrder (hubDB hubDatabase, documentDB docDatabase, stockDB stkDatabase, DOCHeader OrdHeader, List<TrolleyItem> OrdLines, List<TempSerials> OrderSerials, List<TrolleyImports> OrderImports, List<DOCSizes> OrderSizes, String DebtorGroupCode, long PreAuthRecID, String emptyTill, String GenesisVersion, String RepCode) {

        // Saves an order into the ORD tables. It generates the number from a series chosen by
        // branch settings, checks the key fields, builds detail lines with totals and stock
        // balance updates, and then rewrites the order's details, serials, sizes and imports
        // before queuing an "ORDERS" upload. Unlike SaveSale, it writes no stock transactions,
        // daily stats, kit expansion, payments or ledger entries.
        SparseArray<String> sparseResponse = new SparseArray<>();
        sparseResponse.put(0, "X-000");
        sparseResponse.put(1, "Failed To Connect");

        try {

            // The same rounding settings as SaveSale: price decimals default to 2 and cost
            // decimals to 5 when zero or less, and weight decimals have no fallback.
            int rounding_places_trn = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 41));
            if (rounding_places_trn <= 0) {
                rounding_places_trn = 2;
            }

            int rounding_places_costing = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 40));
            if (rounding_places_costing <= 0) {
                rounding_places_costing = 5;
            }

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

                // The series starts as the order's own TXTP and may be replaced by the branch
                // settings below. The stored TXTP is never changed, only the series the number is
                // drawn from.
                String posDocType = OrdHeader.TXTP;

                // When branch parameter 78 is "Y", the account types share the cash series: POSASL
                // draws from POSCSH and POSART from POSCSR.
                if (Utils.Number_Map_String(GENESIS.BR_Param, 78).equalsIgnoreCase("Y")) {

                    if (OrdHeader.TXTP.equalsIgnoreCase("POSCSH") || OrdHeader.TXTP.equalsIgnoreCase("POSASL")) {
                        posDocType = "POSCSH";
                    }

                    if (OrdHeader.TXTP.equalsIgnoreCase("POSCSR") || OrdHeader.TXTP.equalsIgnoreCase("POSART")) {
                        posDocType = "POSCSR";
                    }
                }

                // When branch parameter 76 is "Y", cash documents with no cash amount move to the
                // POSCCS or POSCCR series. A debtor whose group code equals branch parameter 77 is
                // returned to the POSCSH or POSCSR series.
                if (Utils.Number_Map_String(GENESIS.BR_Param, 76).equalsIgnoreCase("Y")) {

                    if (OrdHeader.TXTP.equalsIgnoreCase("POSCSH")) {

                        // For example, a POSCSH with Cash 0 uses POSCCS unless the debtor's group
                        // code equals parameter 77, in which case it goes back to POSCSH.
                        if (OrdHeader.Cash == 0) {
                            posDocType = "POSCCS";
                        }

                        if (!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()) {

                            if (Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(DebtorGroupCode)) {
                                posDocType = "POSCSH";
                            }

                        }

                    }

                    // POSASL and POSART change series only when the group code matches, with no
                    // cash test.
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

                // The till number and branch parameters 62 and 70 also go into number generation.
                String rep = Utils.Number_Map_String(GENESIS.BR_Param, 62);
                String counter = Utils.Number_Map_String(GENESIS.BR_Param, 70);

                // Unlike SaveSale, there is no loop to check whether the number is already taken.
                OrdHeader.DocNo = hubDatabase.GenerateDocNo(OrdHeader.CO, OrdHeader.BRANCH, posDocType, OrdHeader.TillNo, rep, counter);

                // A "0" result is treated as failure and cleared, so the DOCNO check below rejects
                // the order.
                if (OrdHeader.DocNo.equalsIgnoreCase("0")) {
                    OrdHeader.DocNo = "";
                }

            }

            // These stamps are applied on every save. The rep code becomes DTOUser, and the upload
            // trigger later uses it as REQ_USER.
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
                // Checks stop at the first empty key field and return "X" with its name. A null
                // field throws instead and ends in "X-0013".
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

            // The line processing and all saving happen only in this else branch, after every key
            // check has passed.
            if (OrdHeader.TillNo.isEmpty()) {
                sparseResponse.put(0, "X");
                sparseResponse.put(1, "Missing [TILLNO] On Header!");
                return sparseResponse;
            } else {

                //DETAILS
                List<DOCDetails> docDets = new ArrayList<DOCDetails>();

                // An empty line list leaves the header totals as they arrived and still saves the
                // header.
                if (!OrdLines.isEmpty()) {

                    // lineNo steps by 10 per line, free lines included. lineCount counts every
                    // line saved.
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
                        lineNo = lineNo + 10;

                        // Builds the detail from the trolley item. The header keys and numbering
                        // are set below.
                        DOCDetails docDets_TMP = Utils.GetDOCDetails(line);

                        // A DispatchID that is not positive is drawn from the "DEBDID" series.
                        if (docDets_TMP.DispatchID <= 0) {
                            docDets_TMP.DispatchID = Utils.String2Int(hubDatabase.GenerateDocNo(OrdHeader.CO, OrdHeader.BRANCH, "DEBDID", "DEB", 10000));
                        }

                        // VAS lines carry their PIN fields into the free-text fields, as in
                        // SaveSale.
                        if (!line.PinRequestID.isEmpty()) {
                            docDets_TMP.Description2 = "VAS";
                            docDets_TMP.Text1 = line.PinRequestID;
                            docDets_TMP.Text2 = line.Pin;
                            docDets_TMP.Text3 = line.PinQR;
                            docDets_TMP.Text4 = line.PinCallCenter;
                            docDets_TMP.LineNotes = line.PinBody;
                        }

                        // Header keys, date, till, VAT indicator and period are copied onto each
                        // line.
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
                        // Order lines are always "D", whatever the order type.
                        docDets_TMP.DRCR = "D";
                        docDets_TMP.BASEREF = line.BASEREF;
                        docDets_TMP.BASETYPE = line.BASETYPE;
                        docDets_TMP.BasePrice = line.Price;
                        docDets_TMP.LoyaltyPnts = line.LoyaltyPnts;

                        docDets_TMP.BasePriceCode = line.PriceCode;
                        docDets_TMP.QtyInvoice = line.Quantity;

                        // An empty FabricItem or DispatchItem flag is stored as "N".
                        if (docDets_TMP.FabricItem.isEmpty()) {
                            docDets_TMP.FabricItem = "N";
                        }

                        if (docDets_TMP.DispatchItem.isEmpty()) {
                            docDets_TMP.DispatchItem = "N";
                        }

                        //ADD PROFIT
                        docDets_TMP.Profit = docDets_TMP.LineTotalExcl - docDets_TMP.TotalCostExcl;

                        // Every line adds to the totals. Orders have no returned-empties rule, so
                        // E lines are not subtracted.
                        TotalRebAmnt = TotalRebAmnt + (docDets_TMP.Quantity * docDets_TMP.RebAvgAmnt);

                        TotalVAT = TotalVAT + docDets_TMP.LineVAT;
                        TotalExcl = TotalExcl + docDets_TMP.LineTotalExcl;
                        TotalIncl = TotalIncl + docDets_TMP.LineTotalIncl;
                        TotalCostExcl = TotalCostExcl + docDets_TMP.TotalCostExcl;
                        TotalCostIncl = TotalCostIncl + docDets_TMP.TotalCostIncl;
                        TotalProfit = TotalProfit + docDets_TMP.Profit;

                        totalWeight = totalWeight + docDets_TMP.Weight;

                        pointsEarned = pointsEarned + docDets_TMP.LoyaltyPnts;

                        // A zero VATRate counts the inclusive total as exempt. Anything else
                        // counts as taxable.
                        if (docDets_TMP.VATRate == 0) {
                            totalExempt = totalExempt + docDets_TMP.LineTotalIncl;
                        } else {
                            totalTaxable = totalTaxable + docDets_TMP.LineTotalIncl;
                        }

                        // S, M, K and X lines leave stock untouched. Kits are not expanded into
                        // components here.
                        if (!docDets_TMP.StockType.equalsIgnoreCase("S")) {
                            if (!docDets_TMP.StockType.equalsIgnoreCase("M")) {
                                if (!docDets_TMP.StockType.equalsIgnoreCase("K")) {

                                    if (!docDets_TMP.StockType.equalsIgnoreCase("X")) {

                                        //REMOVE / ADD STOCK
                                        double qty = docDets_TMP.LinkQty;
                                        // Cases are truncated to an int before any sign change, so
                                        // 2.5 cases count as 2.
                                        int cases = (int) docDets_TMP.Cases;
                                        double weight = docDets_TMP.Weight;

                                        // POSCSH, DEBAPC and POSASL negate the movement, so a
                                        // POSCSH line with LinkQty 12 takes 12 off.
                                        if (docDets_TMP.TXTP.equalsIgnoreCase("POSCSH") || docDets_TMP.TXTP.equalsIgnoreCase("DEBAPC") || docDets_TMP.TXTP.equalsIgnoreCase("POSASL")) {
                                            qty = docDets_TMP.LinkQty * -1;
                                            cases = ((int) docDets_TMP.Cases) * -1;
                                            weight = docDets_TMP.Weight * -1;
                                        }

                                        // When no balance row exists, a new one is started with
                                        // only its keys set.
                                        STKBalance stkBal = stkDatabase.CalcSTKBalance(docDets_TMP.CO, docDets_TMP.BRANCH, docDets_TMP.StockCode, docDets_TMP.Wh);
                                        if (stkBal == null) { //RECORD DOES NOT EXIST

                                            //CREATE BALANCE RECORD
                                            stkBal = new STKBalance();
                                            stkBal.STOCKCODE = docDets_TMP.StockCode;
                                            stkBal.CO = docDets_TMP.CO;
                                            stkBal.BRANCH = docDets_TMP.BRANCH;
                                            stkBal.WH = docDets_TMP.Wh;

                                        }

                                        // Only the four POS types move cases, weight and Onhand
                                        // and set LastInvoiceNo. Other types move only their own
                                        // bucket.
                                        if (docDets_TMP.TXTP.equalsIgnoreCase("POSCSH") || docDets_TMP.TXTP.equalsIgnoreCase("POSCSR") || docDets_TMP.TXTP.equalsIgnoreCase("POSART") || docDets_TMP.TXTP.equalsIgnoreCase("POSASL")) {

                                            stkBal.LastInvoiceNo = OrdHeader.DocNo;
                                            stkBal.Cases = stkBal.Cases + cases;
                                            stkBal.Weight = stkBal.Weight + weight;
                                            stkBal.Onhand = stkBal.Onhand + qty;

                                        }

                                        // DEBAPI and DEBAPC move Consignment, and DEBSOR moves
                                        // SalesOrder, each by the signed quantity.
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

                        // The main line is added to the list before its free line, so the free
                        // line follows it.
                        docDets.add(docDets_TMP);

                        //CHECK IF WE HAVE FREE STOCK TO ADD
                        if (!line.FreeStockCode.isEmpty() && line.FreeQuantity > 0) {

                            // A free issue needs a free stock code, a positive FreeQuantity and an
                            // STKMaster with a non-empty code.
                            STKMaster masFZ = stkDatabase.getSTKMaster(line.CO, line.Branch, line.FreeStockCode, line.FreeLinkCode);
                            if (masFZ != null) {
                                if (!masFZ.STOCKCODE.isEmpty()) {

                                    // The same formula as SaveSale: Quantity 12 with FreePerQty 6
                                    // and FreeQuantity 1 gives 2. Without FreePerQty, the result
                                    // is FreeQuantity × Quantity.
                                    double TFreeQuantity = line.FreeQuantity * docDets_TMP.Quantity;

                                    if (line.FreePerQty != 0) {
                                        TFreeQuantity = docDets_TMP.Quantity / line.FreePerQty * line.FreeQuantity;
                                    }

                                    //GET FREE TROLLEY ITEM
                                    TrolleyItem trlFZ = Utils.GetTrolleyItem(hubDatabase, masFZ, Utils.Number_Map_String(GENESIS.CO_Param, 3), OrdHeader.VATIndicator, OrdHeader.TXTP, TFreeQuantity);

                                    // The free line has zero price but keeps the master's average
                                    // costs. The line cost is recomputed from the item's unit cost
                                    // and quantity.
                                    trlFZ.Price = 0;
                                    trlFZ.Excl = 0;
                                    trlFZ.Incl = 0;
                                    trlFZ.AvgCostExcl = masFZ.AvgCostExcl;
                                    trlFZ.AvgCostIncl = masFZ.AvgCostIncl;
                                    trlFZ.SUPERVISOR = "";
                                    trlFZ.Supervisor2 = "";
                                    trlFZ.LineTotalCostExcl = trlFZ.CostExcl * trlFZ.Quantity;
                                    trlFZ.LineTotalCostIncl = trlFZ.CostIncl * trlFZ.Quantity;

                                    // A free item with a null or empty StockCode produces no free
                                    // line.
                                    if (trlFZ.StockCode != null) {

                                        if (!trlFZ.StockCode.isEmpty()) { //CHECK IF ITEM IS VALID

                                            DOCDetails docDetsFZ_TMP = Utils.GetDOCDetails(trlFZ);

                                            // The free line takes the next step of 10.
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
                                            // Free lines are also always "D".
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

                                            // Free lines are counted and add to every total except
                                            // loyalty points.
                                            lineCount = lineCount + 1;
                                            TotalRebAmnt = TotalRebAmnt + (docDetsFZ_TMP.Quantity * docDetsFZ_TMP.RebAvgAmnt);

                                            TotalVAT = TotalVAT + docDetsFZ_TMP.LineVAT;
                                            TotalExcl = TotalExcl + docDetsFZ_TMP.LineTotalExcl;
                                            TotalIncl = TotalIncl + docDetsFZ_TMP.LineTotalIncl;
                                            TotalCostExcl = TotalCostExcl + docDetsFZ_TMP.TotalCostExcl;
                                            TotalCostIncl = TotalCostIncl + docDetsFZ_TMP.TotalCostIncl;
                                            TotalProfit = TotalProfit + docDetsFZ_TMP.Profit;

                                            totalWeight = totalWeight + docDetsFZ_TMP.Weight;

                                            // The free line's inclusive value goes to exempt or
                                            // taxable by its VAT rate, as for main lines.
                                            if (docDetsFZ_TMP.VATRate == 0) {
                                                totalExempt = totalExempt + docDetsFZ_TMP.LineTotalIncl;
                                            } else {
                                                totalTaxable = totalTaxable + docDetsFZ_TMP.LineTotalIncl;
                                            }

                                            // Free lines skip only M, K and X, so free S items do
                                            // update stock.
                                            if (!docDetsFZ_TMP.StockType.equalsIgnoreCase("M")) {
                                                if (!docDetsFZ_TMP.StockType.equalsIgnoreCase("K")) {

                                                    if (!docDetsFZ_TMP.StockType.equalsIgnoreCase("X")) {

                                                        //REMOVE / ADD STOCK
                                                        double qty = docDetsFZ_TMP.LinkQty;
                                                        int cases = (int) docDetsFZ_TMP.Cases;
                                                        double weight = docDetsFZ_TMP.Weight;

                                                        // The same sign and bucket rules as the main line.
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

                                            // Free lines are added after their parent line.
                                            docDets.add(docDetsFZ_TMP);

                                        }

                                    }

                                }
                            }

                        }

                    }

                    // Header totals are written only when lines exist. Prices are rounded to the
                    // transaction decimals, costs, profit and rebate to the costing decimals, and
                    // weight to the weight decimals.
                    OrdHeader.DetailLines = lineCount;
                    OrdHeader.LoyaltyPnts = pointsEarned;

                    // Each total is rounded once, after all lines have been summed.
                    OrdHeader.TotalIncl = Utils.sg_RoundTo(TotalIncl, rounding_places_trn);
                    OrdHeader.TotalExcl = Utils.sg_RoundTo(TotalExcl, rounding_places_trn);
                    OrdHeader.TotalCostExcl = Utils.sg_RoundTo(TotalCostExcl, rounding_places_costing);
                    OrdHeader.TotalCostIncl = Utils.sg_RoundTo(TotalCostIncl, rounding_places_costing);
                    OrdHeader.ManProfit = OrdHeader.Profit = Utils.sg_RoundTo(TotalProfit, rounding_places_costing);
                    OrdHeader.TotalVAT = Utils.sg_RoundTo(TotalVAT, rounding_places_trn);
                    OrdHeader.TotalExempt = Utils.sg_RoundTo(totalExempt, rounding_places_trn);
                    OrdHeader.TotalTaxable = Utils.sg_RoundTo(totalTaxable, rounding_places_trn);

                    OrdHeader.Weight = Utils.sg_RoundTo(totalWeight, weightRoundingValue);

                    OrdHeader.TotalRebAmnt = Utils.sg_RoundTo(TotalRebAmnt, rounding_places_costing);

                }

                //SAVE HEADER DETAILS
                OrdHeader.DocOrigin = "ANDROID";
                // Every save marks the order as originating on the device and not yet exported.
                OrdHeader.ExportDoc = "N";

                // When the order header fails to save, the method returns "X" before touching any
                // lines.
                boolean updateORDHeader = docDatabase.updateORDHeader(OrdHeader, false);
                if (updateORDHeader) {

                    //SAVE DETAIL LINE ITEMS BUT FIRST REMOVE ALL DETAILS SAVED FOR ORDER
                    docDatabase.clearORDDetails(OrdHeader.CO, OrdHeader.BRANCH, OrdHeader.TXTP, OrdHeader.DocNo);
                    // clearORDDetails has just removed every detail stored under this CO, BRANCH,
                    // TXTP and DocNo, so a re-save replaces the lines.
                    docDatabase.createORDDetails(docDets);

                    //SAVE SERIALS BUT FIRST REMOVE ALL SERIALS SAVED FOR ORDER
                    docDatabase.clearORDSerials(OrdHeader.CO, OrdHeader.BRANCH, OrdHeader.TXTP, OrdHeader.DocNo);
                    // Serials and sizes are replaced with the lists exactly as given.
                    docDatabase.createORDSerials(OrderSerials);

                    //SAVE SIZES BUT FIRST REMOVE ALL SIZES SAVED FOR ORDER
                    docDatabase.clearORDSizes(OrdHeader.CO, OrdHeader.BRANCH, OrdHeader.TXTP, OrdHeader.DocNo);
                    docDatabase.createORDSizes(OrderSizes);

                    //SAVE IMPORTS BUT FIRST REMOVE ALL IMPORTS SAVED FOR ORDER
                    List<DOCImports> docImports = new ArrayList<DOCImports>();
                    // Each import is converted and given the order's keys. A POSPRK import also
                    // marks its parked header with status "I".
                    for (TrolleyImports line : OrderImports) {

                        DOCImports docImportss_TMP = Utils.GetDOCImport(line);
                        docImportss_TMP.CO = OrdHeader.CO;
                        docImportss_TMP.BRANCH = OrdHeader.BRANCH;
                        docImportss_TMP.TXTP = OrdHeader.TXTP;
                        docImportss_TMP.DOCNO = OrdHeader.DocNo;
                        docImports.add(docImportss_TMP);

                        if (line.TxTp.equalsIgnoreCase("POSPRK")) {

                            // Uses the import's ImpTxTp and ImpDocNo to find the parked header. A
                            // missing one is skipped.
                            DOCHeader docHeaderParked = docDatabase.getParkDOCHeader_DOCNO(docImportss_TMP.CO, docImportss_TMP.BRANCH, docImportss_TMP.ImpTxTp, docImportss_TMP.ImpDocNo);

                            if (docHeaderParked != null) {

                                docHeaderParked.Status = "I";
                                docDatabase.updateParkDOCHeader(docHeaderParked, false);

                                //CREATE TRIGGER
                                hubDatabase.createAppTrigger(docImportss_TMP.CO, docImportss_TMP.BRANCH, "PARKSALES", "UPDATE", docHeaderParked.TXTP, docHeaderParked.DocNo, "", "", "", "", "");

                            }

                        }

                    }

                    // Imports are cleared and rewritten once, after all parked headers have been
                    // updated.
                    docDatabase.clearORDImports(OrdHeader.CO, OrdHeader.BRANCH, OrdHeader.TXTP, OrdHeader.DocNo);
                    docDatabase.createORDImports(docImports);

                    //CREATE UPLOAD TRIGGER FOR ORDER
                    AppTrigger appTrigger = new AppTrigger();
                    appTrigger.CO = OrdHeader.CO;
                    appTrigger.BRANCH = OrdHeader.BRANCH;
                    appTrigger.TASK_ACTION = "UPLOAD";
                    // The ORDERS trigger is stored through updateAppTrigger, as in SaveSale.
                    appTrigger.TASK = "ORDERS";
                    appTrigger.TXTP = OrdHeader.TXTP;
                    appTrigger.DOCNO = OrdHeader.DocNo;
                    appTrigger.REQ_DATE = GENESIS.dateFormat.format(new Date());
                    appTrigger.REQ_TIME = GENESIS.timeFormat.format(new Date());
                    appTrigger.REQ_USER = OrdHeader.DTOUser;
                    appTrigger.STATUS = "0";

                    boolean isCreated = hubDatabase.updateAppTrigger(appTrigger);

                    if (isCreated) {
                        // Status "0" is returned whether or not the trigger saved. Only the
                        // message differs.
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

    /**
     * Saves a parked sale into the park tables. The number comes from a series chosen by branch
     * settings, the header is written before and after its lines are summed, and the details,
     * serials, sizes and imports are rewritten before a "PARKSALES" upload trigger is added.
     * Stock, transactions and stats are not touched, and parked lines are stored with LineNo 0.
     */
    public SparseArray<String> SaveParkSale(hubDB hDB, documentDB dDB,
                                            DOCHeader docHeader,
                                            List<TrolleyItem> itemList,
                                            List<TempSerials> serialList,
                                            List<TrolleyImports> importList,
                                            List<DOCSizes> sizesList,
                                            String debGrpCode, int PreAuthRecId, String EmptyTill, String Version, String DTOUser) {

        // These defaults are replaced on every path, because each branch writes its own status
        // before returning.
        SparseArray<String> MyReturn = new SparseArray<>();
        MyReturn.put(0,"X-000");
        MyReturn.put(1,"Failed To Connect");

        try{
            //---------------------------------------------------------------------
            // Read The Rounding Parameters
            //---------------------------------------------------------------------
            int NumDec = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 41));
            if(NumDec <= 0){
                NumDec = 2;
            }
            int NumCost = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 40));
            if(NumCost <= 0){
                NumCost = 5;
            }
            int NumWGT = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 39));

            Date currentDT = new Date();
            Calendar mycal = Calendar.getInstance();
            try{
                mycal.setTime(currentDT);
            }catch (Exception ex){
                ex.fillInStackTrace();
            }

            //----------------------
            // Get the Doc No
            //----------------------
            if(docHeader.DocNo == null || docHeader.DocNo.isEmpty()){
                // A null or empty DocNo triggers generation. The series prefix starts as the TXTP
                // and may be replaced below.
                String SeriesPrefix = docHeader.TXTP;
                //------------------------------------------------
                // Check Cash Sale Series And Cash Against
                //------------------------------------------------
                String CashSaleSER = Utils.Number_Map_String(GENESIS.BR_Param, 78);
                // Branch parameter 78 "Y" sends POSASL to the POSCSH series and POSART to the
                // POSCSR series.
                if(CashSaleSER.equalsIgnoreCase("Y")){
                    if(docHeader.TXTP.equalsIgnoreCase("POSCSH") || docHeader.TXTP.equalsIgnoreCase("POSASL")){
                        SeriesPrefix = "POSCSH";
                    }
                    if(docHeader.TXTP.equalsIgnoreCase("POSCSR") || docHeader.TXTP.equalsIgnoreCase("POSART")){
                        SeriesPrefix = "POSCSR";
                    }
                }

                // Branch parameter 76 "Y" sends cash documents with Cash 0 to the POSCCS or POSCCR
                // series, unless the debtor group equals branch parameter 77.
                String CashSaleCshACC = Utils.Number_Map_String(GENESIS.BR_Param, 76);
                if(CashSaleCshACC.equalsIgnoreCase("Y")){
                    if(docHeader.TXTP.equalsIgnoreCase("POSCSH")){
                        if(docHeader.Cash == 0){
                            SeriesPrefix = "POSCCS";
                        }
                        if(!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()){
                            if(Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(debGrpCode)){
                                SeriesPrefix = "POSCSH";
                            }
                        }
                    }
                    if(docHeader.TXTP.equalsIgnoreCase("POSASL")){
                        if(!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()){
                            if(Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(debGrpCode)){
                                SeriesPrefix = "POSCSH";
                            }
                        }
                    }
                    if(docHeader.TXTP.equalsIgnoreCase("POSCSR")){
                        if(docHeader.Cash == 0){
                            SeriesPrefix = "POSCCR";
                        }
                        if(!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()){
                            if(Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(debGrpCode)){
                                SeriesPrefix = "POSCSR";
                            }
                        }
                    }
                    if(docHeader.TXTP.equalsIgnoreCase("POSART")){
                        if(!Utils.Number_Map_String(GENESIS.BR_Param, 77).isEmpty()){
                            if(Utils.Number_Map_String(GENESIS.BR_Param, 77).equalsIgnoreCase(debGrpCode)){
                                SeriesPrefix = "POSCSR";
                            }
                        }
                    }
                }

                // Set on each pass of the loop below, so it always reflects the latest number
                // tested.
                boolean DocNoFound = false;
                String TillPrefix = Utils.Number_Map_String(GENESIS.BR_Param, 62);

                //---------------------------------------------------------------------------------------------
                // Generate Doc Numbers Until One Is Not Yet Used By A Parked Header
                //---------------------------------------------------------------------------------------------
                String BranchWide = Utils.Number_Map_String(GENESIS.BR_Param, 70);
                // Keeps generating until the number is not in use by a parked header. The check
                // uses the header's TXTP, not the series prefix.
                do{
                    docHeader.DocNo = hDB.GenerateDocNo(docHeader.CO, docHeader.BRANCH, SeriesPrefix, docHeader.TillNo, TillPrefix, BranchWide);
                    // A "0" from the generator is cleared to empty, which the DOCNO check rejects
                    // if the loop ends on it.
                    if(docHeader.DocNo.equalsIgnoreCase("0")){
                        docHeader.DocNo = "";
                    }
                    if(dDB.checkParkDOCHeader_CodeExist(docHeader.CO, docHeader.BRANCH, docHeader.TXTP, docHeader.DocNo)){
                        DocNoFound = true;
                    }else{
                        DocNoFound = false;
                    }
                }while(DocNoFound);
            }

            // These stamps are applied on every park save, like SaveSale's.
            docHeader.ServerStatus = "N";
            docHeader.ServerDate = "";
            docHeader.ServerTime = "";
            docHeader.DEBGROUPCODE = debGrpCode;
            docHeader.PREAUTHRECID = PreAuthRecId;
            docHeader.EMPTY_TILL = EmptyTill;
            docHeader.Version = Version;
            docHeader.DTOUser = DTOUser;

            //---------------------------------------------------------------------
            // Run Checks Before saving locally
            //---------------------------------------------------------------------
            if(docHeader.CO == null  || docHeader.CO.isEmpty()){
                // These checks include null tests, so a missing field returns "X" rather than
                // throwing.
                MyReturn.put(0,"X");
                MyReturn.put(1,"Missing [CO] On Header!");
                return MyReturn;
            }
            if(docHeader.BRANCH == null  || docHeader.BRANCH.isEmpty()){
                MyReturn.put(0,"X");
                MyReturn.put(1,"Missing [BRANCH] On Header!");
                return MyReturn;
            }
            if(docHeader.SourceBranch == null  || docHeader.SourceBranch.isEmpty()){
                MyReturn.put(0,"X");
                MyReturn.put(1,"Missing [SourceBranch] On Header!");
                return MyReturn;
            }
            if(docHeader.TXTP == null  || docHeader.TXTP.isEmpty()){
                MyReturn.put(0,"X");
                MyReturn.put(1,"Missing [TXTP] On Header!");
                return MyReturn;
            }
            // DocNo is not null at this point, because it was either given or generated above.
            if(docHeader.DocNo.isEmpty()){
                MyReturn.put(0,"X");
                MyReturn.put(1,"Missing [DOCNO] On Header!");
                return MyReturn;
            }
            if(docHeader.Account == null  || docHeader.Account.isEmpty()){
                MyReturn.put(0,"X");
                MyReturn.put(1,"Missing [ACCOUNT] On Header!");
                return MyReturn;
            }
            if(docHeader.TillNo == null  || docHeader.TillNo.isEmpty()){
                MyReturn.put(0,"X");
                MyReturn.put(1,"Missing [TILLNO] On Header!");
                return MyReturn;
            }

            // The first write stores the header before any line is processed, with the totals it
            // arrived with. The second write below carries the recomputed totals.
            boolean InsLOCHeader = dDB.updateParkDOCHeader(docHeader, false);
            if(!InsLOCHeader){
                MyReturn.put(0,"X");
                MyReturn.put(1,"Failed To Save Park Document Header[LOCAL]!");
                return MyReturn;
            }

            // Totals are always rebuilt from the lines, so an empty item list stores zero totals.
            double DocTotalExcl = 0;
            double DocTotalIncl = 0;
            double DocTotalCostExcl = 0;
            double DocTotalCostIncl = 0;
            double DocProfit = 0;
            double DocTotalVAT = 0;
            double DocTotalExempt = 0;
            double DocTotalTaxable = 0;
            double DocWGT = 0;
            double DocReb = 0;
            int DocLoyPnts = 0;

            // Default line direction: "C" for POSCSR and POSART and "D" otherwise.
            String DRCR = "D";
            if(docHeader.TXTP.equalsIgnoreCase("POSCSH") || docHeader.TXTP.equalsIgnoreCase("POSASL")){
                DRCR = "D";
            }
            if(docHeader.TXTP.equalsIgnoreCase("POSCSR") || docHeader.TXTP.equalsIgnoreCase("POSART")){
                DRCR = "C";
            }

            List<DOCDetails> detailList = new ArrayList<>();
            // Each item becomes a parked detail line. Nothing here changes stock.
            for(TrolleyItem titem: itemList){

                // Builds the parked detail from the trolley item before the keys are stamped.
                final DOCDetails document = Utils.GetDOCDetails(titem);

                document.CO = docHeader.CO;
                document.BRANCH = docHeader.BRANCH;
                document.TXTP = docHeader.TXTP;
                document.DocNo = docHeader.DocNo;
                document.Account = docHeader.Account;

                //---------------------------------------------------------------------
                // Check If Dispatch ID Has Been Loaded
                //---------------------------------------------------------------------
                if(document.DispatchID <= 0){
                    // Parked lines also draw a DispatchID from the "DEBDID" series when they have
                    // none.
                    document.DispatchID = Utils.String2Int(hDB.GenerateDocNo(docHeader.CO, docHeader.BRANCH, "DEBDID", "DEB", 10000));
                }
                //------------------------------------------------------
                // PIN Request Used For VAS
                //-----------------------------------------------------
                if(!titem.PinRequestID.isEmpty()){
                    // VAS PIN data is carried into the free-text fields, as in the other save
                    // methods.
                    document.Description2 = "VAS";
                    document.Text1 = titem.PinRequestID;
                    document.Text2 = titem.Pin;
                    document.Text3 = titem.PinQR;
                    document.Text4 = titem.PinCallCenter;
                    document.LineNotes = titem.PinBody;
                }

                // The keys are assigned a second time, along with the date, till, VAT indicator
                // and period.
                document.CO = docHeader.CO;
                document.BRANCH = docHeader.BRANCH;
                document.TXTP = docHeader.TXTP;
                document.DocNo = docHeader.DocNo;
                document.Account = docHeader.Account;
                document.TranDate = docHeader.TranDate;
                document.TillNo = docHeader.TillNo;
                document.VATIndicator = docHeader.VATIndicator;
                document.AP = docHeader.AP;
                // Parked lines all keep LineNo 0 and status "0".
                document.LineNo = 0;
                document.Status = "0";

                // A missing DRCR on the trolley item is filled with the default direction on the
                // item itself.
                if(titem.DRCR == null || titem.DRCR.isEmpty()){
                    titem.DRCR = DRCR;
                }
                document.DRCR = titem.DRCR;
                document.BASEREF = titem.BASEREF; //Base Document No
                document.BASETYPE = titem.BASETYPE;
                document.BasePrice = titem.Price;
                document.LoyaltyPnts = titem.LoyaltyPnts;
                document.BasePriceCode = titem.PriceCode;
                document.QtyInvoice = titem.Quantity;

                if(document.FabricItem.isEmpty()){
                    document.FabricItem = "N";
                }
                if(document.DispatchItem.isEmpty()){
                    document.DispatchItem = "N";
                }

                // Profit is exclusive value minus exclusive cost. For example, 100 minus 60 gives
                // 40.
                document.Profit = document.LineTotalExcl - document.TotalCostExcl;

                //---------------------------------------------------------------------
                // Totals Process
                //---------------------------------------------------------------------
                if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){ //Deduct Exchange Items On Cash Sales
                    // With user/till parameter 82 set to "Y", E lines on POSCSH and POSASL
                    // subtract from every total, loyalty points included. For example, a sale of
                    // 100 with an E line of 20 stores TotalExcl 80.
                    if(docHeader.TXTP.equalsIgnoreCase("POSCSH") || docHeader.TXTP.equalsIgnoreCase("POSASL")){
                        if(document.StockType.equalsIgnoreCase("E")){
                            DocReb -= (document.Quantity * document.RebAvgAmnt);
                            DocTotalVAT -= document.LineVAT;
                            DocTotalExcl -= document.LineTotalExcl;
                            DocTotalIncl -= document.LineTotalIncl;
                            DocTotalCostExcl -= document.TotalCostExcl;
                            DocTotalCostIncl -= document.TotalCostIncl;
                            DocProfit -= document.Profit;
                            DocWGT -= document.Weight;
                            DocLoyPnts -= document.LoyaltyPnts;
                        }else{
                            DocReb += (document.Quantity * document.RebAvgAmnt);
                            DocTotalVAT += document.LineVAT;
                            DocTotalExcl += document.LineTotalExcl;
                            DocTotalIncl += document.LineTotalIncl;
                            DocTotalCostExcl += document.TotalCostExcl;
                            DocTotalCostIncl += document.TotalCostIncl;
                            DocProfit += document.Profit;
                            DocWGT += document.Weight;
                            DocLoyPnts += document.LoyaltyPnts;
                        }
                    }else{
                        DocReb += (document.Quantity * document.RebAvgAmnt);
                        DocTotalVAT += document.LineVAT;
                        DocTotalExcl += document.LineTotalExcl;
                        DocTotalIncl += document.LineTotalIncl;
                        DocTotalCostExcl += document.TotalCostExcl;
                        DocTotalCostIncl += document.TotalCostIncl;
                        DocProfit += document.Profit;
                        DocWGT += document.Weight;
                        DocLoyPnts += document.LoyaltyPnts;
                    }
                }else{
                    DocReb += (document.Quantity * document.RebAvgAmnt);
                    DocTotalVAT += document.LineVAT;
                    DocTotalExcl += document.LineTotalExcl;
                    DocTotalIncl += document.LineTotalIncl;
                    DocTotalCostExcl += document.TotalCostExcl;
                    DocTotalCostIncl += document.TotalCostIncl;
                    DocProfit += document.Profit;
                    DocWGT += document.Weight;
                    DocLoyPnts += document.LoyaltyPnts;
                }

                // The taxable and exempt split always adds, even for subtracted E lines.
                if(document.VATRate == 0){
                    DocTotalExempt += document.LineTotalIncl;
                }else{
                    DocTotalTaxable += document.LineTotalIncl;
                }

                detailList.add(document);

            }

            // DetailLines is stored as 0 for parked headers, whatever the number of lines.
            docHeader.DetailLines = 0;
            // Loyalty points are stored as summed, without rounding.
            docHeader.LoyaltyPnts = DocLoyPnts;
            docHeader.TotalIncl = Utils.sg_RoundTo(DocTotalIncl, NumDec);
            docHeader.TotalExcl = Utils.sg_RoundTo(DocTotalExcl, NumDec);
            docHeader.TotalCostExcl = Utils.sg_RoundTo(DocTotalCostExcl, NumCost);
            docHeader.TotalCostIncl = Utils.sg_RoundTo(DocTotalCostIncl, NumCost);
            // ManProfit copies the rounded Profit.
            docHeader.Profit = Utils.sg_RoundTo(DocProfit, NumCost);
            docHeader.ManProfit = docHeader.Profit;
            docHeader.TotalVAT = Utils.sg_RoundTo(DocTotalVAT, NumDec);
            docHeader.TotalExempt = Utils.sg_RoundTo(DocTotalExempt, NumDec);
            docHeader.TotalTaxable = Utils.sg_RoundTo(DocTotalTaxable, NumDec);
            docHeader.Weight = Utils.sg_RoundTo(DocWGT, NumWGT);
            docHeader.TotalRebAmnt = Utils.sg_RoundTo(DocReb, NumCost);

            //------------------------------------------------------------------
            // Save Details
            //-----------------------------------------------------------------
            docHeader.DocOrigin = "ANDROID"; //Document Originated From Mobile
            // Every park save marks the header as originating on the device and not yet exported.
            docHeader.ExportDoc = "N";
            // The second write must succeed before any lines are replaced. On failure the first
            // version of the header remains.
            boolean UpdateDocument = dDB.updateParkDOCHeader(docHeader, false);
            if(!UpdateDocument){
                MyReturn.put(0,"X");
                MyReturn.put(1,"Failed To Save Document Header[LOCAL]!");
                return MyReturn;
            }else{
                //-------------------------------------------------
                // Clear Detail Lines & Serials First If Any
                //-------------------------------------------------
                dDB.clearParkDOCDetails(docHeader.CO, docHeader.BRANCH, docHeader.TXTP, docHeader.DocNo);
                // clearParkDOCDetails has just removed every detail stored under this document's
                // keys, so the list replaces them.
                dDB.createParkDOCDetails(detailList);
                //-------------------------
                // Check If it Had Serials
                //-------------------------
                dDB.clearParkDOCSerials(docHeader.CO, docHeader.BRANCH, docHeader.TXTP, docHeader.DocNo);
                // Serials and sizes are replaced with the lists as given.
                dDB.createParkDOCSerials(serialList);
                //-------------------------
                // Check If it Had Sizez
                //-------------------------
                dDB.clearParkDOCSizes(docHeader.CO, docHeader.BRANCH, docHeader.TXTP, docHeader.DocNo);
                dDB.createParkDOCSizes(sizesList);
                //-------------------------
                // Check If it Imports
                //-------------------------
                List<DOCImports> myImportList = new ArrayList<>();
                // Imports are converted and keyed to this parked sale. Unlike a full sale, a
                // parked sale does not mark the source headers as imported.
                for(TrolleyImports timp: importList){
                    final DOCImports myimp = Utils.GetDOCImport(timp);
                    myimp.CO = docHeader.CO;
                    myimp.BRANCH = docHeader.BRANCH;
                    myimp.TXTP = docHeader.TXTP;
                    myimp.DOCNO = docHeader.DocNo;

                    myImportList.add(myimp);
                }
                // Clears and rewrites the imports once all of them have been converted.
                dDB.clearParkDOCImports(docHeader.CO, docHeader.BRANCH, docHeader.TXTP, docHeader.DocNo);
                dDB.createParkDOCImports(myImportList);
                //------------------------------------------------------
                // Queue A Trigger To Upload To The Server
                //------------------------------------------------------
                AppTrigger sTrigger = new AppTrigger();
                sTrigger.CO = docHeader.CO;
                sTrigger.BRANCH = docHeader.BRANCH;
                sTrigger.TASK_ACTION = "UPLOAD";
                // The task "PARKSALES" is queued through createAppTrigger.
                sTrigger.TASK = "PARKSALES";
                sTrigger.TXTP = docHeader.TXTP;
                sTrigger.DOCNO = docHeader.DocNo;
                sTrigger.REQ_DATE = GENESIS.dateFormat.format(new Date());
                sTrigger.REQ_TIME = GENESIS.timeFormat.format(new Date());
                sTrigger.REQ_USER = docHeader.DTOUser;
                sTrigger.STATUS = "0";

                boolean CreateTigger = hDB.createAppTrigger(sTrigger);
                // A missing trigger still returns status "0", because the parked data is already
                // saved.
                if(!CreateTigger){
                    MyReturn.put(0,"0");
                    MyReturn.put(1,"Failed To Create Trigger!");
                    return MyReturn;
                }

                MyReturn.put(0,"0");
                MyReturn.put(1,"Saved!");
                return MyReturn;

            }

        }catch (Exception ex){
            // This catch returns at once with "X-0013" and the exception message.
            MyReturn.put(0,"X-0013");
            MyReturn.put(1, ex.getMessage());
            MyReturn.put(2, "");
            return MyReturn;
        }
    }
    // Saves a stock document header and its detail lines, updates stock balances and
    // transaction records, and creates an upload trigger.
    public SparseArray<String> SaveSTKDoc(hubDB hub_db, documentDB doc_db, stockDB stk_db, STKDocHdr doc_hdr, List<STKDocDet> doc_detail, String login_user)
    {
        // These defaults are replaced on every path, because each branch writes its own status.
        SparseArray<String> result = new SparseArray<>();
        result.put(0, "X-000");
        result.put(1, "Failed To Connect");

        try
        {
            // Price decimals, with a fallback of 2, are used to round each line's price and totals
            // and the header totals.
            int priceDecDigits = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 41));
            if (priceDecDigits <= 0)
                priceDecDigits = 2;

            // Used only to round the adjustment quantity added to Onhand.
            int qtyDecDigits = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 39));

            // Passed unchanged as the flag of updateSTKDocHdr.
            boolean is_update = false;

            // Supplies TRANTIME and the fallback TRANDATE for every adjustment transaction in this
            // save.
            Date now = new Date();

            Calendar cal = Calendar.getInstance();
            try
            {
                cal.setTime(now);
            }
            catch (Exception ex)
            {
                ex.fillInStackTrace();
            }

            // An exception from this inner block produces the same "X-0013" result as the outer
            // catch.
            try
            {
                //If the Document Does Not Have A New Doc No Generate New One
                if (doc_hdr.DocNo <= 0)
                {
                    // A DocNo of zero or less is replaced by numbers from the TxTp series under
                    // "STK" until no header uses the number.
                    boolean doc_exist;
                    do
                    {
                        // The generated string is converted with String2Long, because stock
                        // document numbers are numeric.
                        doc_hdr.DocNo = Utils.String2Long(hub_db.GenerateDocNo(doc_hdr.CO, doc_hdr.BRANCH, doc_hdr.TxTp, "STK"));

                        doc_exist = doc_db.checkSTKDocHdr_CodeExist(doc_hdr.CO, doc_hdr.BRANCH, doc_hdr.TxTp, doc_hdr.DocNo);
                    }
                    while (doc_exist);
                }

                // The checks test for null first, so a missing field returns "X" rather than
                // throwing.
                if (doc_hdr.CO == null || doc_hdr.CO.isEmpty())
                {
                    result.put(0, "X");
                    result.put(1, "Missing [CO] On Header!");
                    return result;
                }

                if (doc_hdr.BRANCH == null || doc_hdr.BRANCH.isEmpty())
                {
                    result.put(0, "X");
                    result.put(1, "Missing [BRANCH] On Header!");
                    return result;
                }

                if (doc_hdr.TxTp == null || doc_hdr.TxTp.isEmpty())
                {
                    result.put(0, "X");
                    result.put(1, "Missing [TXTP] On Header!");
                    return result;
                }

                // Only zero is rejected, because a non-positive number was already regenerated
                // above.
                if (doc_hdr.DocNo == 0)
                {
                    result.put(0, "X");
                    result.put(1, "Missing [DocNo] On Header!");
                    return result;
                }

                // Adjustment transactions collected here are written only after the header is
                // saved.
                List<STKTxan> doc_stktxans = new ArrayList<>();
                double running_total_vat = 0, running_total_exl = 0, running_total_incl = 0;

                // Stock document lines are numbered 1, 2, 3 rather than in steps of 10.
                int line_no = 0;
                for (STKDocDet docdet: doc_detail)
                {
                    line_no = line_no + 1;

                    docdet.CO = doc_hdr.CO;
                    docdet.BRANCH = doc_hdr.BRANCH;
                    docdet.DocNo = doc_hdr.DocNo;
                    // Each line takes the header's CO, BRANCH and DocNo.
                    docdet.LineNo = line_no;

                    // Line price and totals are rounded before they are summed. For example, lines
                    // of 10.004 and 10.004 become 10.00 each and sum to 20.00.
                    docdet.Price = Utils.sg_RoundTo(docdet.Price, priceDecDigits);
                    docdet.TotalVAT = Utils.sg_RoundTo(docdet.TotalVAT, priceDecDigits);
                    docdet.TotalExcl = Utils.sg_RoundTo(docdet.TotalExcl, priceDecDigits);
                    docdet.TotalIncl = Utils.sg_RoundTo(docdet.TotalIncl, priceDecDigits);

                    running_total_exl = running_total_exl + docdet.TotalExcl;
                    running_total_incl = running_total_incl + docdet.TotalIncl;
                    running_total_vat = running_total_vat + docdet.TotalVAT;

                    // Each line is saved whatever the document status, and before the header.
                    doc_db.updateSTKDocDet_ID(docdet);

                    //Insert The Document In Transactions Table
                    if (doc_hdr.Status.equalsIgnoreCase("9") || (doc_hdr.Status.equalsIgnoreCase("C")))
                    {
                        //ADJUSTMENT DOCUMENTS
                        if (doc_hdr.TxTp.equalsIgnoreCase("STKADJ"))
                        {
                            // Stock moves only for headers with status "9" or "C" whose TxTp is
                            // "STKADJ". Other stock documents save their lines without any
                            // movement.
                            STKTxan stktxan;
                            // The direction comes from each line's own TxTp: "STKADD" is "D", and
                            // every other value is "C".
                            String drcr = "C";

                            if (docdet.TxTp.equalsIgnoreCase("STKADD"))
                                drcr = "D";

                            // A "C" line takes its quantity and cases off. For example, LinkQty 5
                            // removes 5.
                            double balance_qty = docdet.LinkQty;
                            double cases = docdet.Cases;
                            if (!drcr.equalsIgnoreCase("D"))
                            {
                                balance_qty = docdet.LinkQty * -1.0;
                                cases = docdet.Cases * -1.0;
                            }

                            // Adjustments apply to the header's FromWH, whatever warehouse the
                            // line carries.
                            STKBalance stkbal = stk_db.CalcSTKBalance(docdet.CO, docdet.BRANCH, docdet.StockCode, doc_hdr.FromWH);
                            if (stkbal == null)
                            {
                                stkbal = new STKBalance();
                                stkbal.STOCKCODE = docdet.StockCode;
                                stkbal.CO = docdet.CO;
                                stkbal.BRANCH = docdet.BRANCH;
                                stkbal.WH = doc_hdr.FromWH;
                            }

                            // Cases are truncated to an int when added, and the quantity is
                            // rounded to the quantity decimals first.
                            stkbal.Cases = stkbal.Cases + (int) cases;
                            stkbal.Onhand = stkbal.Onhand + Utils.sg_RoundTo(balance_qty, qtyDecDigits);

                            // The balance is written and an STKBAL trigger queued for each
                            // adjusted line.
                            stk_db.updateSTKBalance(stkbal);

                            //SEND BAL FOR DOWNLOAD
                            hub_db.createAppTrigger(stkbal.CO, stkbal.BRANCH, "STKBAL", "UPDATE", "", "", stkbal.STOCKCODE, "", "", "", "");

                            // NOW CREATE THE TRANSACTION DETAILS
                            stktxan = Utils.GetSTKTxan(docdet, doc_hdr);
                            // The transaction takes the header Details, today's date when it has
                            // none, the time of this save and the line's direction.
                            stktxan.DETAILS = doc_hdr.Details;
                            if (stktxan.TRANDATE == null || stktxan.TRANDATE.isEmpty())
                                stktxan.TRANDATE = GENESIS.dateFormat.format(now);
                            stktxan.TRANTIME = GENESIS.timeFormat.format(now);
                            stktxan.DRCR = drcr;
                            // The version and DTO fields come from the app and device, not from
                            // the document.
                            stktxan.VersionNo = GENESIS.APP_VERSION;
                            stktxan.DTODate = GENESIS.dateFormat.format(new Date());
                            stktxan.DTOTime = GENESIS.timeFormat.format(new Date());
                            stktxan.DTOUser = login_user;
                            stktxan.DTOMacID = GENESIS.DEVICE_ID;

                            doc_stktxans.add(stktxan);
                        }
                    }
                }

                // Header totals are the sum of the already rounded lines, rounded once more.
                doc_hdr.DocVAT = Utils.sg_RoundTo(running_total_vat, priceDecDigits);
                doc_hdr.TotalExcl = Utils.sg_RoundTo(running_total_exl, priceDecDigits);
                doc_hdr.TotalIncl = Utils.sg_RoundTo(running_total_incl, priceDecDigits);
                doc_hdr.Version = GENESIS.APP_VERSION;

                // Authorisation is stamped with the login user and device only when the status is
                // "9" or "C".
                if (doc_hdr.Status.equalsIgnoreCase("9") || doc_hdr.Status.equalsIgnoreCase("C"))
                {
                    doc_hdr.AuthDate = GENESIS.dateFormat.format(new Date());
                    doc_hdr.Authtime = GENESIS.timeFormat.format(new Date());
                    doc_hdr.AuthUser = login_user;
                    doc_hdr.AuthMacID = GENESIS.DEVICE_ID;
                }

                // The header is saved after its lines. A failure returns "X", with the lines
                // already written.
                boolean success = doc_db.updateSTKDocHdr(doc_hdr, is_update);
                if (!success)
                {
                    result.put(0, "X");
                    result.put(1, "Failed To Save Document Header[LOCAL]!");
                    return result;
                }

                // The transactions stored for this document are replaced, using the numeric DocNo
                // converted to a string.
                stk_db.deleteSTKTxan(doc_hdr.CO, doc_hdr.BRANCH, doc_hdr.TxTp, String.valueOf(doc_hdr.DocNo));
                stk_db.createSTKTxan(doc_stktxans);

                AppTrigger appTrigger = new AppTrigger();
                appTrigger.CO = doc_hdr.CO;
                appTrigger.BRANCH = doc_hdr.BRANCH;
                appTrigger.TASK_ACTION = "UPLOAD";
                // A "STKDOC" upload trigger keyed by the document number is added.
                appTrigger.TASK = "STKDOC";
                appTrigger.TXTP = doc_hdr.TxTp;
                appTrigger.DOCNO = String.valueOf(doc_hdr.DocNo);
                appTrigger.REQ_DATE = GENESIS.dateFormat.format(new Date());
                appTrigger.REQ_TIME = GENESIS.timeFormat.format(new Date());
                appTrigger.REQ_USER = login_user;
                appTrigger.STATUS = "0";

                success = hub_db.createAppTrigger(appTrigger);
                if (success)
                {
                    result.put(0, "0");
                    result.put(1, "Saved!");
                    // Key 2 returns the document number, which may have been generated in this
                    // call.
                    result.put(2, String.valueOf(doc_hdr.DocNo));
                }
                else
                {
                    // Status "0" is returned even without a trigger, because the document is
                    // saved.
                    result.put(0, "0");
                    result.put(1, "Failed To Create Trigger!");
                }
            }
            catch (Exception ex)
            {
                // Covers failures after the calendar setup, with the same result layout as the
                // outer catch.
                result.put(0, "X-0013");
                result.put(1, ex.getMessage());
                result.put(2, "");
            }
        }
        catch (Exception ex)
        {
            result.put(0, "X-0013");
            result.put(1, ex.getMessage());
            result.put(2, "");
        }

        return result;
    }

    // Saves a goods received note: fills in the header and lines, updates stock, costs, prices and
    // ledgers, and returns a result array (0 = status code, 1 = message, 2 = GRV number).
    public SparseArray<String> SaveGRV(hubDB HubDb, documentDB DocDb, stockDB StockDb, accountDB AccountDb, CRDMaster CRDMaster, String DocPrefix, STKGRVHEAD GRV, List<STKGRVDETL> GRVDetails, String DEFAULTSAPUSER) {

        // Counts the GRV lines so they are numbered 1, 2, 3.
        int i;
        SparseArray<String> Result =  new SparseArray<String>();
        Result.put(0, "X-000");
        Result.put(1, "Failed To Connect");

        // Transactions gathered during line posting are written after the GRV header saves.
        List<STKTxan> STKTxans = new ArrayList<STKTxan>();
        List<STKGRVHCHG> STKGRVHCHGs = new ArrayList<STKGRVHCHG>();

        // Set from company parameter 20, the same flag SaveSale uses for automatic GL posting. It
        // gates the revaluation postings and the ledger posting.
        boolean GLPostingEnabled = false;

        try {

            //region GET CO PARAM

            GLPostingEnabled = Utils.Number_Map_String(GENESIS.CO_Param, 20).equalsIgnoreCase("Y");

            // The two account codes that receive the debit and credit sides of the average-cost
            // revaluation postings.
            int StockGRVDebitCodes = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 14));
            int StockGRVCreditCodes = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 15));

            // Decimal places for transaction price, amount and tax, read from parameter 41 with a
            // fallback of 2.
            int CostDecimal = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 41));
            if (CostDecimal <= 0) CostDecimal = 2;

            // Used to round the transaction quantities, with no fallback.
            int QtyDecimal = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 39));

            // Looked up under module "STK". Its description, when present, replaces "Receiving" in
            // the transaction details and ledger remarks.
            SysTxTp TXTP = HubDb.getSysTxtp("STK", GRV.TXTP);

            Date CurrentDate = new Date();
            // Transactions are "D" only for STKGRV. Every other GRV type writes "C".
            String DC = "D";

            if (GRV.TXTP.equalsIgnoreCase("STKGRV"))
            {
                DC = "D";
            }
            else
            {
                DC = "C";
            }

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

                // A null or empty GRVNO is generated from the TXTP series with DocPrefix. A "0"
                // result is cleared, and the loop regenerates while a GRV header with that number
                // exists.
                GRV.GRVNO = HubDb.GenerateDocNo(GRV.CO, GRV.Branch, GRV.TXTP, DocPrefix, "", "");
                if (GRV.GRVNO.equalsIgnoreCase("0")) {
                    GRV.GRVNO = "";
                }

                while (DocDb.checkSTKGRVHEAD_CodeExist(GRV.CO, GRV.Branch, GRV.TXTP, GRV.GRVNO)) {
                    GRV.GRVNO = HubDb.GenerateDocNo(GRV.CO, GRV.Branch, GRV.TXTP, DocPrefix, "", "");
                }
            }

            //FINISHING TOUCHES
            int DayNo = 0;
            // DayNo and Period both come from GRVDATE parsed as yyyy/MM/dd. When the date is
            // missing or bad, both stay 0, so the header AP becomes 0 and the daily stats are
            // skipped.
            int Period = 0;

            try {

                Date DocDate = Utils.String2Date("yyyy/MM/dd", GRV.GRVDATE);
                if (DocDate != null) {
                    String sDay = GENESIS.dayNoFormat.format(DocDate);
                    DayNo = Utils.String2Int(sDay);

                    // The accounting period is read from APFormat applied to the same date.
                    String sPeriod = GENESIS.APFormat.format(DocDate);
                    Period = Utils.String2Int(sPeriod);
                }
            } catch (Exception ex2) {
                ex2.fillInStackTrace();
            }

            //endregion
            //region CHECKING

            if (GRV.CO == null || GRV.CO.isEmpty()) {
                // Checks run after number generation and use null tests, so each missing field
                // returns "X" with its name.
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

            // Each line is stamped with the header keys, the account, status "A", the period and
            // the next line number before it is saved.
            i = 0;
            for (STKGRVDETL STKGRVDETL : GRVDetails) {
                i = i + 1;

                STKGRVDETL.CO = GRV.CO;
                STKGRVDETL.Branch = GRV.Branch;
                STKGRVDETL.Account = GRV.Account;
                STKGRVDETL.SubAccount = GRV.Account;
                // The DTO stamps use the default user passed in and this device's id.
                STKGRVDETL.DTODate = GENESIS.dateFormat.format(new Date());
                STKGRVDETL.DTOTime = GENESIS.timeFormat.format(new Date());
                STKGRVDETL.DTOUser = DEFAULTSAPUSER;
                STKGRVDETL.DTOMacID = GENESIS.DEVICE_ID;
                STKGRVDETL.Status = "A";
                STKGRVDETL.LINENO = i;

                STKGRVDETL.TXTP = GRV.TXTP;
                STKGRVDETL.GRVNO = GRV.GRVNO;
                STKGRVDETL.AP = GRV.AP;

                // Lines without their own warehouse take the header's.
                if(STKGRVDETL.WH == null || STKGRVDETL.WH.isEmpty()){
                    STKGRVDETL.WH = GRV.WH;
                }

                documentDB DocDB = DocDb;
                // Every line is saved, whatever the GRV status, before any posting happens.
                DocDB.updateSTKGRVDETL_ID(STKGRVDETL);


                // Stock, costs, prices and the daily stats change only when the GRV status is "9"
                // or "C". Other statuses save the lines only.
                if (GRV.GRVSTATUS.equalsIgnoreCase("9") || GRV.GRVSTATUS.equalsIgnoreCase("C")) {


                    //region POSTING

                    stockDB STKDB = StockDb;
                    // A missing master is replaced by a blank STKMaster, so its costs and decimals
                    // start at their defaults.
                    STKMaster master = STKDB.getSTKMaster(STKGRVDETL.CO, STKGRVDETL.Branch, STKGRVDETL.STOCKCODE, STKGRVDETL.LINKCODE);

                    if (master == null) {
                        master = new STKMaster();
                    }

                    // Looked up from the master's VATCODE. It is used only to derive the inclusive
                    // prices in the price rules.
                    double TaxRate = Utils.sld_GetVATRate(HubDb, master.VATCODE);

                    // A PackCase or CasePall of zero is set to 1 in memory so the cases division
                    // below cannot divide by zero.
                    if (master.PackCase == 0)
                        master.PackCase = 1;
                    if (master.CasePall == 0)
                        master.CasePall = 1;

                    STKGRVDETL.CostDecimal = master.COSTDECIMAL;
                    STKGRVDETL.QtyDecimal = master.QTYDECIMAL;

                    // The received quantity includes free stock. For example, 10 paid plus 2 free
                    // gives 12.
                    double RecvQty = STKGRVDETL.RECVQTY + STKGRVDETL.RECVFREEQTY;
                    double RecvPrice = STKGRVDETL.RECVPRICE;

                    double DocDiscounts = STKGRVDETL.DocDiscounts;
                    double DocCharges = STKGRVDETL.DocCharges;

                    double BaseCost = RecvPrice;
                    // The line discount sums for this stock and link code come back in a
                    // SparseArray. Key 3 is used when the GRV TAXINDICATOR is not "I", and key 4
                    // when it is.
                    SparseArray<Double> LineDiscountSums = DocDb.sagrv_Sum_LineDiscounts(STKGRVDETL.CO, STKGRVDETL.Branch, STKGRVDETL.TXTP, STKGRVDETL.GRVNO, STKGRVDETL.STOCKCODE, STKGRVDETL.LINKCODE);
                    double LineDiscounts;
                    if (GRV.TAXINDICATOR != null && !GRV.TAXINDICATOR.equalsIgnoreCase("I")) {
                        LineDiscounts = Utils.Number_Map_Double(LineDiscountSums, 3);
                    } else {
                        LineDiscounts = Utils.Number_Map_Double(LineDiscountSums, 4);
                    }

                    // The base cost is the received price less line discounts. Lines with no
                    // BASETYPE also take off the document discounts and add the document charges.
                    // For example, 100 less 5 less 2 plus 1 gives 94.
                    BaseCost = BaseCost - LineDiscounts;

                    if(STKGRVDETL.BASETYPE == null || STKGRVDETL.BASETYPE.isEmpty())
                    {
                        BaseCost = BaseCost - DocDiscounts + DocCharges;
                    }

                    // AvgCost is the exclusive unit cost, InclCost the inclusive one
                    double InclCost;
                    // For a tax indicator other than "I", the price is exclusive: 94 at 15% gives
                    // InclCost 108.1. For "I", the price is inclusive: 115 gives AvgCost 100.
                    double AvgCost;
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
                        // A line tied to a purchase order updates that order's line. Any failure
                        // here is swallowed by the inner catch so the GRV continues.
                        if (STKGRVDETL.ORDERNO > 0) {

                            PURORDDET PURORDDET = DocDb.getPURORDDET(STKGRVDETL.CO, STKGRVDETL.Branch, STKGRVDETL.ORDERNO, STKGRVDETL.STOCKCODE, STKGRVDETL.LINKCODE);
                            if (PURORDDET != null) {

                                // The order line records what was received, and the GRV line
                                // records what was ordered.
                                PURORDDET.GRVQUANTITY = STKGRVDETL.RECVQTY;
                                PURORDDET.RECVQTY = STKGRVDETL.RECVQTY;
                                PURORDDET.RECFREEQTY = STKGRVDETL.RECVFREEQTY;
                                PURORDDET.LinkRecvFreeQty = STKGRVDETL.RECVFreeLinkQty;

                                STKGRVDETL.ORDERQTY = PURORDDET.QUANTITY;
                                STKGRVDETL.ORDERFREEQTY = PURORDDET.FREEQTY;
                                STKGRVDETL.ORDERPRICE = PURORDDET.PRICE;

                                DocDb.updatePURORDDET(PURORDDET);

                                // A PURORD trigger is queued with the order number for each
                                // updated order line.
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

                    // When no balance row exists for the stock code and warehouse, a new one is
                    // started with only its keys.
                    STKBalance STKBAL = STKDB.CalcSTKBalance(STKGRVDETL.CO, STKGRVDETL.Branch, STKGRVDETL.STOCKCODE, STKGRVDETL.WH);
                    if (STKBAL == null) {
                        STKBAL = new STKBalance();
                        STKBAL.STOCKCODE = STKGRVDETL.STOCKCODE;
                        STKBAL.CO = STKGRVDETL.CO;
                        STKBAL.BRANCH = STKGRVDETL.Branch;
                        STKBAL.WH = STKGRVDETL.WH;
                    }

                    // The on-hand figure before this movement. It feeds the transaction's Onhand
                    // and the revaluation below.
                    double BookedQty = STKBAL.Onhand;

                    // The last GRV, supplier and exclusive price received are recorded on the
                    // balance.
                    STKBAL.LastGRVNo = GRV.GRVNO;
                    STKBAL.LastCostExcl = STKGRVDETL.RECVPRICE;
                    STKBAL.LastSupplier = GRV.Account;
                    // Cases are truncated to an int when added.
                    STKBAL.Cases = STKBAL.Cases + (int) Cases;
                    STKBAL.Weight = STKBAL.Weight + Weight;
                    STKBAL.Onhand = STKBAL.Onhand + MovementQty;

                    // Receiving against an order reduces the outstanding purchase order, but never
                    // below zero. For example, PurOrder 10 less 12 gives 0.
                    if (STKGRVDETL.ORDERNO > 0) {
                        STKBAL.PurOrder = STKBAL.PurOrder - MovementQty;

                        if (STKBAL.PurOrder < 0.00)
                            STKBAL.PurOrder = 0.00;
                    }

                    // The balance is saved and an STKBAL trigger queued for each posted line.
                    StockDb.updateSTKBalance(STKBAL);

                    HubDb.createAppTrigger(STKBAL.CO, STKBAL.BRANCH, "STKBAL", "UPDATE", "", "", STKBAL.STOCKCODE, "", "", "", "");

                    // The amounts use RECVQTY, which leaves out the free quantity. For example, 10
                    // × 94 gives 940 exclusive, and 10 × 108.1 gives 1081 inclusive, so the tax is
                    // 141.
                    double AmountExcl = Utils.sg_RoundTo((STKGRVDETL.RECVQTY * AvgCost) , 2);
                    double AmountTax = Utils.sg_RoundTo(Utils.sg_RoundTo((STKGRVDETL.RECVQTY * InclCost) , 2) - AmountExcl, 2);
                    // The transaction starts from the line and the GRV. Quantity, link quantity,
                    // price, amount and tax are then overwritten with the values worked out here.
                    STKTxan STKTXAN = Utils.GetSTKTxan(STKGRVDETL, GRV);
                    STKTXAN.QTY = Utils.sg_RoundTo(RecvQty, QtyDecimal);
                    // The link quantity is UNITS × received quantity. For example, 12 packs of 6
                    // give 72.
                    STKTXAN.LINKQTY = Utils.sg_RoundTo(STKGRVDETL.UNITS * RecvQty, QtyDecimal);
                    STKTXAN.PRICE = Utils.sg_RoundTo(AvgCost, CostDecimal);
                    STKTXAN.AMOUNT = Utils.sg_RoundTo(AmountExcl, CostDecimal);
                    STKTXAN.TAXAMOUNT = Utils.sg_RoundTo(AmountTax, CostDecimal);
                    // The cost snapshots are the master's costs before this GRV changes them.
                    STKTXAN.LastCostExcl = master.LastCostExcl;
                    STKTXAN.LastCostIncl = master.LastCostIncl;
                    STKTXAN.AVGCostExcl = master.AvgCostExcl;
                    STKTXAN.AVGCostIncl = master.AvgCostIncl;
                    // Records the on-hand figure from before this GRV.
                    STKTXAN.Onhand = BookedQty;
                    STKTXAN.DETAILS = GLDescription;

                    // An empty TRANDATE falls back to today.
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

                    // Daily stats skip K and X stock, and only STKGRV lines with a valid DayNo
                    // update them.
                    if (!STKGRVDETL.STOCKTYPE.equalsIgnoreCase("K") &&
                            !STKGRVDETL.STOCKTYPE.equalsIgnoreCase("X")) {
                        if (STKGRVDETL.TXTP.equalsIgnoreCase("STKGRV") && DayNo > 0) {
                            // The stats row is keyed by stock code, link code, GRV period and day
                            // number, and a new one is started when it is missing.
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

                            // The rebate is REBATECOST × received quantity, rounded to 2 places.
                            // The link quantity is UNITS × received quantity.
                            double CalculateCost = BaseCost;
                            double CalcRebateAmnt = Utils.sg_RoundTo(STKGRVDETL.REBATECOST * RecvQty, 2);
                            double CalculateQty = RecvQty;
                            double CalculateLinkQty = STKGRVDETL.UNITS * RecvQty;

                            // The enclosing test admits only STKGRV, so the negating branch is the
                            // one taken. Receiving 10 adds -10 to GrvQty.
                            if (STKGRVDETL.TXTP.equalsIgnoreCase("STKGRV")) {
                                CalculateQty = RecvQty * -1;
                                CalculateCost = BaseCost * -1;
                                CalculateLinkQty = CalculateLinkQty * -1;
                            } else {
                                CalculateQty = RecvQty;
                                CalculateCost = BaseCost;
                            }

                            // The rebate is added unsigned. GrvTotalExcl receives the negated unit
                            // BaseCost.
                            DailyStats.GrvRebAmnt += CalcRebateAmnt;
                            DailyStats.GrvQty = DailyStats.GrvQty + CalculateQty;
                            DailyStats.GrvLinkQty = DailyStats.GrvLinkQty + CalculateLinkQty;
                            DailyStats.GrvTotalExcl = DailyStats.GrvTotalExcl + CalculateCost;
                            StockDb.updateSTKDailyStats(DailyStats, false);
                        }
                    }


                    // Average cost is recalculated only when a positive quantity is received.
                    if (RecvQty > 0) {

                        //REVALUE ONHAND
                        double EnteredQty = STKGRVDETL.RECVQTY * STKGRVDETL.UNITS;
                        // The paid and free quantities are converted to units with UNITS. For
                        // example, 10 packs of 6 give 60.
                        double GRVFreeQty = STKGRVDETL.RECVFREEQTY * STKGRVDETL.UNITS;

                        // The exclusive cost received per pack. A free-stock GRV costs the stock
                        // at 0.
                        double GRVCostExcl = AvgCost;
                        double GRVRebExcl = 0.00;

                        if (GRV.FreeStockGRV.equalsIgnoreCase("Y")) {
                            GRVCostExcl = 0.00;
                        }
                        if (GRVCostExcl == 0.00) {
                            GRVCostExcl = 0.00;
                        }

                        // Extends the pack cost over the paid packs and rounds to the master's
                        // cost decimals: 10 × 94 gives 940.
                        double TotalGRVCostExcl = STKGRVDETL.RECVQTY * GRVCostExcl;
                        TotalGRVCostExcl = Utils.sg_RoundTo(TotalGRVCostExcl, master.COSTDECIMAL);

                        // GRVRebExcl is fixed at 0, so this total and the per-item rebate stay 0.
                        double TotalRebAmntExcl = STKGRVDETL.RECVQTY * GRVRebExcl;
                        TotalRebAmntExcl = Utils.sg_RoundTo(TotalRebAmntExcl, master.COSTDECIMAL);

                        double PerItemGRVCostExcl = 0.00;
                        double PerItemRebExcl = 0.00;

                        // The cost per unit spreads the paid cost over paid and free units. For
                        // example, 940 over 60 units gives 15.66667.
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

                        // The value of the stock already on hand, at the master's average per
                        // unit. For example, an average of 90 per pack of 6 is 15 per unit, and 30
                        // units on hand give 450.
                        double CurrentStockValue = (master.AvgCostExcl / STKGRVDETL.UNITS) * BookedQty;
                        CurrentStockValue = Utils.sg_RoundTo(CurrentStockValue, master.COSTDECIMAL);

                        double CurrentRebValue = (master.RebateAvgExcl / STKGRVDETL.UNITS) * BookedQty;
                        CurrentRebValue = Utils.sg_RoundTo(CurrentRebValue, master.COSTDECIMAL);

                        // Stays 0 and is stored with the cost audit below.
                        double CostedRebate = 0.00;

                        // The difference between the new pack cost and the old average, per unit.
                        // It is applied only when the booked on-hand, rounded to 2 places, is
                        // negative.
                        double PerItemAvgAdj = (GRVCostExcl - master.AvgCostExcl) / STKGRVDETL.UNITS;
                        double Revalue = 0.00;
                        PerItemAvgAdj = Utils.sg_RoundTo(PerItemAvgAdj, master.COSTDECIMAL);
                        double Qtys = Utils.sg_RoundTo(BookedQty, 2);
                        // For example, 94 against 90 on packs of 6 gives 0.66667 per unit, and an
                        // on-hand of -6 gives a revaluation of about -4.
                        if(Qtys < 0) {
                            if (PerItemAvgAdj != 0.00) {
                                Revalue = PerItemAvgAdj * BookedQty;
                            }
                        }

                        double NewOnhand = 0.00;
                        double NewValue = 0.00;
                        double NewRebValue = 0.00;

                        // STKGRV and STKIBI add the received units, value and rebate. Every other
                        // type takes them off.
                        if (GRV.TXTP.equalsIgnoreCase("STKGRV"))
                        {
                            // In the example, 30 plus 60 gives a new on-hand of 90, and 450 plus
                            // 940 gives a new value of 1390.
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

                        // When the new on-hand is positive, the average is the value over the
                        // on-hand, so 1390 over 90 gives 15.44444. Otherwise the per-unit cost of
                        // this receipt is used.
                        double NewAvgCostExcl = PerItemGRVCostExcl;
                        double NewRebateAvg = PerItemRebExcl;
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

                        // Any average that comes out zero or negative falls back to this receipt's
                        // per-unit figure.
                        if (NewAvgCostExcl <= 0.00) {
                            NewAvgCostExcl = PerItemGRVCostExcl;
                        }
                        if (NewRebateAvg <= 0.00) {
                            NewRebateAvg = PerItemRebExcl;
                        }

                        // The inclusive average uses the line's TAXRATE.
                        double NewAvgCostIncl = NewAvgCostExcl * ((STKGRVDETL.TAXRATE / 100.0) + 1);
                        NewAvgCostIncl = Utils.sg_RoundTo(NewAvgCostIncl, master.COSTDECIMAL);

                        boolean Updated = true;

                        // Records the inputs and results of the average-cost calculation for this
                        // line, including the master's costs from before the GRV.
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

                        // Stores the on-hand figure from before this movement, matching the
                        // transaction.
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
                        // The revaluation amount stored here is the value the GL postings below
                        // use.
                        GRVDAvgCosts.AvgCostAdjValue = Revalue;

                        // The revaluation is posted to the GL only when this record saves and GL
                        // posting is enabled.
                        Updated = DocDb.updateSTKGRVDAvgCosts(GRVDAvgCosts);
                        if (Updated && GLPostingEnabled) {

                            // A GL trace number is drawn from the "GLGTRC" series until no GL
                            // account transaction uses it. Both revaluation legs share that
                            // number.
                            int GL = 0;
                            boolean Checked = false;
                            do {

                                String GLTrac = HubDb.GenerateDocNo(GRV.CO, GRV.Branch, "GLGTRC", "GLG");
                                GL = Utils.String2Int(GLTrac);
                                Checked = DocDb.checkGLGAccTxans_CodeExist(GRV.CO, GRV.Branch, GL);

                            } while (Checked);

                            //GENERATE GL POSTINGS
                            double Rev = GRVDAvgCosts.AvgCostAdjValue;
                            // A negative revaluation is posted as a positive amount, with the
                            // debit-codes account credited and the credit-codes account debited. A
                            // zero or positive revaluation posts the other way round.
                            String Description = "";
                            String DebitCR = "";
                            String GLDC = "";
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

                            // The two postGL calls form a pair with opposite sides and the same
                            // amount, type "STKCPV" and GRV references.
                            DocDb.postGL(StockGRVDebitCodes, GL, GRV.AP, GRV.CO, GRV.Branch, GLDC, GRV.GRVDATE, "STKCPV", GRV.TXTP, GRV.GRVNO,
                                    GRV.Account, Description, GRVDAvgCosts.StockCode, Rev);
                            DocDb.postGL(StockGRVCreditCodes, GL, GRV.AP, GRV.CO, GRV.Branch, DebitCR, GRV.GRVDATE, "STKCPV", GRV.TXTP, GRV.GRVNO,
                                    GRV.Account, Description, GRVDAvgCosts.StockCode, Rev);

                            // The GL trigger is keyed by the GRV's DocNo and the trace number.
                            HubDb.createAppTrigger(GRV.CO, GRV.Branch, "GL", "UPDATE", GRV.TXTP, GRV.DocNo, "", "", "", String.valueOf(GL), "");

                        }
                        //GLPostingEND


                        //PRICES
                        SysAudit Audit = new SysAudit();

                        // The audit description is set only for STKGRV and STKIBI. Other types
                        // leave it at its default.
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
                        // Records the old master average and the newly calculated average for this
                        // stock and link code.
                        Audit.OldText = String.valueOf(master.AvgCostExcl);
                        Audit.NewText = String.valueOf(NewAvgCostExcl);
                        Audit.OldValue = master.AvgCostExcl;
                        Audit.NewValue = NewAvgCostExcl;
                        HubDb.createSysAudit(Audit);

                        // The last costs per unit come from this receipt: 94 over 6 gives 15.66667
                        // exclusive.
                        double CostExcl = AvgCost / STKGRVDETL.UNITS;
                        CostExcl = Utils.sg_RoundTo(CostExcl, master.COSTDECIMAL);

                        double CostIncl = InclCost / STKGRVDETL.UNITS;
                        CostIncl = Utils.sg_RoundTo(CostIncl, master.COSTDECIMAL);

                        // The rebate per unit is fixed at 0, so the family's last rebate is stored
                        // as 0.
                        double RebAmnt = 0.00;
                        double RebateExcl = RebAmnt / STKGRVDETL.UNITS;
                        RebateExcl = Utils.sg_RoundTo(RebateExcl, master.COSTDECIMAL);

                        boolean RevaluePriceRules = false;
                        // When stock parameter 17 is "Y", every sell price of this item is
                        // recalculated from its price rule.
                        String PriceCalcRule = Utils.Number_Map_String(GENESIS.STK_Param, 17);

                        RevaluePriceRules = PriceCalcRule.equalsIgnoreCase("Y");

                        if (RevaluePriceRules) {

                            // The base for markup and GP is the master's last cost. When company
                            // parameter 3 is "A", the average cost is used instead. Both are the
                            // values from before this GRV, because the masters are updated
                            // afterwards.
                            double DefaultPrice = master.LastCostExcl;

                            if (Utils.Number_Map_String(GENESIS.CO_Param, 3).equalsIgnoreCase("A")) {
                                DefaultPrice = master.AvgCostExcl;
                            }

                            STKDB = StockDb;
                            // Each price code of this stock and link code is processed and saved
                            // separately.
                            List<STKPrice> STOCKPrices = STKDB.getSTKPrices(master.CO, master.BRANCH, master.STOCKCODE, master.LINKCODE);
                            for (STKPrice STOCKPrice : STOCKPrices) {

                                // Records the old and new price for each price code against this
                                // GRV line.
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
                                GRVDPrice.Excl = STOCKPrice.EXCL;
                                GRVDPrice.Incl = STOCKPrice.INCL;

                                // Markup and GP are recalculated from the current exclusive price.
                                // For example, price 120 against base 90 gives MUP 33.33 and GP
                                // 25. Both stay 0 when the price equals the base.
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

                                // Rules "I" and "E" keep the current prices.
                                if (STOCKPrice.PriceRule.equalsIgnoreCase("I") ||
                                        STOCKPrice.PriceRule.equalsIgnoreCase("E")) {
                                    GRVDPrice.Excl = STOCKPrice.EXCL;
                                    GRVDPrice.Incl = STOCKPrice.INCL;
                                }

                                // Rule "M" with no default markup reapplies the markup just
                                // calculated, which gives back the current price: 90 × 1.3333
                                // rounds to 120.00. A default markup of 50 gives 135.00, and the
                                // inclusive price adds VAT rounded to the sell decimals.
                                if (STOCKPrice.PriceRule.equalsIgnoreCase("M")) {

                                    if (STOCKPrice.DEFAULTMUP == 0.00) {
                                        if (GRVDPrice.MUP > 0) {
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

                                        // Unless stock parameter 233 is "Y", a default-markup
                                        // price that would fall below the old exclusive price is
                                        // held at the old price.
                                        String PricingRulePriceIncrease = Utils.Number_Map_String(GENESIS.STK_Param, 233);

                                        if (!PricingRulePriceIncrease.equalsIgnoreCase("Y")) {
                                            if (GRVDPrice.Excl < GRVDPrice.OldExcl) {
                                                GRVDPrice.Excl = GRVDPrice.OldExcl;
                                            }
                                        }
                                    }
                                }

                                // Rule "G" grosses the base up by the GP: with a default GP of 25,
                                // 90 / 75 × 100 gives 120.00. Without a default GP, the GP
                                // calculated above is used when it is positive.
                                if (STOCKPrice.PriceRule.equalsIgnoreCase("G")) {

                                    if (STOCKPrice.DEFAULTGP == 0.00) {
                                        if (GRVDPrice.GP > 0) {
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

                                // A Rounding code other than "0" rounds the inclusive price
                                // through sld_Price_Rounding. The exclusive price is then worked
                                // back from it at the VAT rate.
                                if (!STOCKPrice.Rounding.equalsIgnoreCase("0")) {
                                    double InclPrice = Utils.sg_RoundTo(GRVDPrice.Incl, 2);
                                    InclPrice = Utils.sld_Price_Rounding(InclPrice, STOCKPrice.Rounding);
                                    GRVDPrice.Incl = InclPrice;
                                    GRVDPrice.Excl = Utils.sg_RoundTo(InclPrice / ((TaxRate / 100) + 1), master.SELLDECIMAL);
                                }

                                // The GRV price record is saved first, and then the live STKPrice
                                // is overwritten with the new prices, markup and GP.
                                DocDb.updateSTKGRVDPrice(GRVDPrice);

                                //SAVE PRICES BACK
                                STOCKPrice.EXCL = GRVDPrice.Excl;
                                STOCKPrice.INCL = GRVDPrice.Incl;
                                STOCKPrice.MUP = GRVDPrice.MUP;
                                STOCKPrice.GP = GRVDPrice.GP;
                                StockDb.updateSTKPrice(STOCKPrice);

                                // Each price change is audited with the old and new exclusive
                                // price and the GRV number.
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

                                // The price trigger uses the current profile's CO and BRANCH.
                                HubDb.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "STKPRICE", "UPDATE", "", STOCKPrice.PRICECODE, STOCKPrice.STOCKCODE, STOCKPrice.LINKCODE, "", "", "");

                            }

                        }


                        //UPDATE STOCK COSTS
                        List<STKMaster> Masters = StockDb.getSTKMasters_Family(STKGRVDETL.CO, STKGRVDETL.Branch, STKGRVDETL.STOCKCODE);

                        // Every master sharing this STOCKCODE is updated, each scaled by its own
                        // UNITS. A new average of 15.44444 per unit gives 15.44444 on a unit item
                        // and 92.66664 on a pack of 6.
                        for (STKMaster Stock : Masters) {

                            double RebateLast = Utils.sg_RoundTo((Stock.UNITS) * RebateExcl, Stock.COSTDECIMAL);
                            double RebateAvg = Utils.sg_RoundTo((Stock.UNITS) * NewRebateAvg, Stock.COSTDECIMAL);
                            double LastCostExcl = Utils.sg_RoundTo((Stock.UNITS) * (CostExcl), Stock.COSTDECIMAL);
                            double LastCostIncl = Utils.sg_RoundTo((Stock.UNITS) * (CostIncl), Stock.COSTDECIMAL);
                            double AvgCostExcl = Utils.sg_RoundTo((Stock.UNITS) * (NewAvgCostExcl), Stock.COSTDECIMAL);
                            double AvgCostIncl = Utils.sg_RoundTo((Stock.UNITS) * (NewAvgCostIncl), Stock.COSTDECIMAL);

                            // The COSTCODE comes from the inclusive average, or from the inclusive
                            // last cost when company parameter 3 is "L".
                            String CostCodeValue = Utils.sld_CostCode(AvgCostIncl);
                            String CostCode;
                            if (Utils.Number_Map_String(GENESIS.CO_Param, 3).equalsIgnoreCase("L")) {
                                CostCode = Utils.sld_CostCode(LastCostIncl);
                            } else {
                                CostCode = CostCodeValue;
                            }

                            // Free-stock GRVs leave the last costs unchanged but still update the
                            // averages.
                            if (!GRV.FreeStockGRV.equalsIgnoreCase("Y")) {
                                Stock.LastCostIncl = LastCostIncl;
                                Stock.LastCostExcl = LastCostExcl;
                            }

                            Stock.AvgCostExcl = AvgCostExcl;
                            Stock.AvgCostIncl = AvgCostIncl;

                            // The rebates, cost code, supplier and supplier code are stored on
                            // each family member.
                            Stock.RebateLastExcl = RebateLast;
                            Stock.RebateAvgExcl = RebateAvg;
                            Stock.COSTCODE = CostCode;
                            Stock.SUPPLIER = GRV.Account;
                            Stock.SUPPCODE = STKGRVDETL.SUPPCODE;

                            Stock.DTODate = GENESIS.dateFormat.format(new Date());
                            Stock.DTOTime = GENESIS.timeFormat.format(new Date());
                            Stock.DTOUser = DEFAULTSAPUSER;
                            Stock.DTOMacID = GENESIS.DEVICE_ID;

                            // Each master is saved and an STKMST trigger queued for it.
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
                // An empty sub-account takes the GRV account.
                GRV.SUBAccount = GRV.Account;
            }

            // These flags are set on every GRV save before the header is written.
            GRV.SAPDOCNO = "N";
            GRV.VERSION = GENESIS.APP_VERSION;
            GRV.InterCO = "N";

            //UPDATE TABLE: STKGRVHEAD
            documentDB DocDB = DocDb;
            // The header is saved after all line posting. On failure "X" is returned, but the
            // stock, cost and price changes above are already written.
            boolean Saved = DocDB.updateSTKGRVHEAD(GRV, false);

            if (Saved) {
                //SAVE STK TXANS
                StockDb.deleteSTKTxan(GRV.CO, GRV.Branch, GRV.TXTP, GRV.GRVNO);
                // The transactions stored for this GRV are deleted and then replaced with those
                // collected from the lines.
                StockDb.createSTKTxan(STKTxans);

                // The costed-charge totals feed the ledger amounts below.
                double GRVCostedChargesExcl = 0.00;
                double GRVCostedChargesIncl = 0.00;
                double GRVCostedChargesVat = 0.00;

                if (GRV.GRVSTATUS.equalsIgnoreCase("9") || GRV.GRVSTATUS.equalsIgnoreCase("C")) {
                    for (STKGRVHCHG STKGRVHCHG : STKGRVHCHGs) {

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

                    // A confirmed GRV with GL posting enabled posts its totals. Free-stock GRVs
                    // post nothing.
                    if (!GRV.FreeStockGRV.equalsIgnoreCase("Y"))
                    {
                        // Returns are taken off the GRV totals: the exclusive amount uses the
                        // returns excl, and the inclusive amount adds back their VAT.
                        double GRVRTN_INCL = GRV.GRVReturnsExcl + GRV.GRVReturnsVAT;
                        double GRVRTN = GRV.GRVReturnsExcl;

                        // Ledger amounts are the totals less returns plus costed charges, rounded
                        // to 2 places. For example, 940 less 40 gives 900.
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
                        // The cost amount leaves out the charges: it is the exclusive total less
                        // returns.
                        Posting.AmntCost = Utils.sg_RoundTo((GRV.GRVTOTALEXCL - GRVRTN), 2);
                        Posting.AmntTax = RecLedgerAmountVat;
                        Posting.SourceBranch = GRV.Branch;
                        Posting.Account = GRV.Account;
                        Posting.DocNo = GRV.DocNo;
                        Posting.DocTxTp = GRV.TXTP;
                        // Details and Remarks combine the supplier account with the name or the
                        // transaction description, wrapped at 50 characters.
                        Posting.Details = Utils.WrapText(GRV.Account + " - " + GRV.Name, 50);
                        Posting.Remarks = Utils.WrapText(GRV.Account + " : " + GLDescription, 50);
                        Posting.Ref1 = GRV.GRVNO;

                        // A GL trigger is added only when PostGL returns "0".
                        if (Utils.Number_Map_String(Posting.PostGL(HubDb, DocDb), 0).equalsIgnoreCase("0")) {
                            HubDb.createAppTrigger(GRV.CO, GRV.Branch, "GL", "UPDATE", GRV.TXTP, GRV.DocNo, "", "", "", String.valueOf(Posting.GLTrace), "");
                        }
                    }
                }

                //UPDATE: STKGLOG
                if (GRV.GRVSTATUS.equalsIgnoreCase("9") || GRV.GRVSTATUS.equalsIgnoreCase("C")) {

                    // The GRV log row is loaded and updated, or created new when missing. Its
                    // received and posted stamps reuse the header's authorisation stamps.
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
                    // POSTDATE comes from the header. The post time, user and device reuse the
                    // authorisation values.
                    STKGLOG.POSTDATE = GRV.POSTDATE;
                    STKGLOG.POSTTIME = GRV.AUTHTIME;
                    STKGLOG.POSTUSER = GRV.AUTHUSER;
                    STKGLOG.POSTMACID = GRV.AUTHMACID;
                    // GRVTYPE is always "G" in this method.
                    STKGLOG.GRVTYPE = "G";

                    DocDB.updateSTKGLOG(STKGLOG);
                }

                //UPDATE CRDTxan
                if (GRV.GRVSTATUS.equalsIgnoreCase("9") || GRV.GRVSTATUS.equalsIgnoreCase("C")) {

                    // A confirmed GRV writes a supplier invoice entry "CRDINV" for the full
                    // inclusive total as a credit.
                    CRDTxan CRDTxan = new CRDTxan();
                    CRDTxan.CO = CRDMaster.CO;
                    CRDTxan.Branch = CRDMaster.Branch;
                    CRDTxan.Account = CRDMaster.Account;
                    CRDTxan.SubAccount = CRDMaster.Account;
                    CRDTxan.SourceBranch = GRV.Branch;
                    CRDTxan.TranDate = GRV.GRVDATE;
                    CRDTxan.AP = GRV.AP;
                    CRDTxan.DocNo = GRV.GRVNO;
                    // GRVNO is stored again as an int through String2Int.
                    CRDTxan.GRVNO = Utils.String2Int(GRV.GRVNO);
                    CRDTxan.GRVDATE = GRV.GRVDATE;
                    CRDTxan.TxTp = "CRDINV";
                    CRDTxan.BaseDocType = "I";
                    CRDTxan.BaseDocNo = GRV.DocNo;
                    CRDTxan.BaseDocDate = GRV.DOCDATE;
                    CRDTxan.Details = "INVOICE (GRV) - " + CRDMaster.Name;
                    // The reference is cut to its first 50 characters. A null reference leaves the
                    // field unset.
                    if (GRV.DOCREFERENCE != null) {
                        if (GRV.DOCREFERENCE.length() > 50) {
                            CRDTxan.Reference = GRV.DOCREFERENCE.substring(0, 50);
                        } else {
                            CRDTxan.Reference = GRV.DOCREFERENCE;
                        }
                    }

                    // Amount, currency amount and open balance all start at the GRV's inclusive
                    // total.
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

                // The supplier balance is recalculated for the period on every saved GRV, whatever
                // its status.
                AccountDb.GenerateCRDBalance(CRDMaster.CO, CRDMaster.Branch, CRDMaster.Account, GRV.AP);

                AppTrigger AppT = new AppTrigger();
                AppT.CO = GRV.CO;
                AppT.BRANCH = GRV.Branch;
                AppT.TASK_ACTION = "UPLOAD";
                // An "STKGRV" upload trigger keyed by GRVNO is queued through createAppTrigger.
                AppT.TASK = "STKGRV";
                AppT.TXTP = GRV.TXTP;
                AppT.DOCNO = GRV.GRVNO;
                AppT.REQ_DATE = GENESIS.dateFormat.format(new Date());
                AppT.REQ_TIME = GENESIS.timeFormat.format(new Date());
                AppT.REQ_USER = DEFAULTSAPUSER;
                AppT.STATUS = "0";

                boolean TriggerSaved = HubDb.createAppTrigger(AppT);
                if (TriggerSaved) {
                    // Key 2 returns the GRV number, which may have been generated in this call.
                    Result.put(0, "0");
                    Result.put(1, "Saved!");
                    Result.put(2, GRV.GRVNO);
                } else {
                    // Status "0" is returned even when the trigger fails, because the GRV is
                    // saved.
                    Result.put(0, "0");
                    Result.put(1, "Failed To Create Trigger!");
                }

            } else {
                // Only a failed header save reports "X". The line-level effects were already
                // written.
                Result.put(0, "X");
                Result.put(1, "Failed To Save Document Header[LOCAL]!");
            }

        } catch (Exception Ex) {

            // Any exception, including those from null fields tested with isEmpty or
            // equalsIgnoreCase, ends here.
            Result.put(0, "X-0013");
            Result.put(1, Ex.getMessage());
            Result.put(2, "");
        }

        return Result;
    }


	//PURORDER
	public SparseArray<String> SavePURORDER(hubDB hubdb, documentDB documentdb, stockDB stockdb, accountDB accountdb, CRDMaster userdata, String usr, PURORDHDR newPURORDHDR, List<PURORDDET> newPURORDDET, String task){

		// These defaults remain only if validation passes and nothing else writes a status.
		SparseArray<String> sysResult = new SparseArray<>();
		sysResult.put(0,"X-000");
		sysResult.put(1,"Failed To Connect");

		try	{

			// The flag drives the checks and the labelled block below. Once it is false, nothing
			// else is saved.
			boolean ValidForm = true;

			hubdb.getSysTxtp("PUR","PURORD");

			Date today = new Date();
			Calendar cal = Calendar.getInstance();
			try	{
				cal.setTime(today);
			}	catch(Exception io)	{
				io.fillInStackTrace();	
			}


			// A non-positive order number is generated from the "PURORD" series with the user
			// passed in. A negative result is stored as 0.
			if (newPURORDHDR.ORDERNO<=0)	{

				//Generate New Docnum
				newPURORDHDR.ORDERNO = Utils.String2Int(hubdb.GenerateDocNo(newPURORDHDR.CO, newPURORDHDR.BRANCH, "PURORD", usr, "", ""));
				if (newPURORDHDR.ORDERNO<0)	{
					newPURORDHDR.ORDERNO = 0;
				}

				//Regenerate while the number is already taken
				while (documentdb.checkPURORDHDR_CodeExist(newPURORDHDR.CO,newPURORDHDR.BRANCH,newPURORDHDR.ORDERNO)){
					// Regenerates while a purchase order with this number exists in the company
					// and branch.
					newPURORDHDR.ORDERNO = Utils.String2Int(hubdb.GenerateDocNo(newPURORDHDR.CO, newPURORDHDR.BRANCH, "PURORD", usr, "", ""));
				}

			}	
			
		if (ValidForm)	{

			// Checks stop at the first empty field. Only CO, BRANCH, ORDERNO and ACCOUNT are
			// required.
			if (newPURORDHDR.CO.isEmpty()){
				sysResult.put(0,"X");
				sysResult.put(1,"Missing [CO] On Header!");
				ValidForm = false;
			}	else if (newPURORDHDR.BRANCH.isEmpty())	{
				sysResult.put(0,"X");
				sysResult.put(1,"Missing [BRANCH] On Header!");
				ValidForm = false;
			}	else if (newPURORDHDR.ORDERNO==0)	{
				sysResult.put(0,"X");
				sysResult.put(1,"Missing [ORDERNO] On Header!");
				ValidForm = false;
			}	else if (newPURORDHDR.ACCOUNT.isEmpty())	{
				sysResult.put(0,"X");
				sysResult.put(1,"Missing [ACCOUNT] On Header!");
				ValidForm = false;
			}

		}
			
			// The labelled block lets a failed header save skip the lines and the trigger through
			// break.
			backup:
			if (ValidForm)	{

				// The header is written before its lines. A failure returns "X" and writes nothing
				// else.
				if (!documentdb.updatePURORDHDR(newPURORDHDR, false))	{
					sysResult.put(0,"X");
					sysResult.put(1,"Failed To Save Document Header[LOCAL]!");
					ValidForm = false;
					break backup;
				}
				
				//UPDATE THE LINES
				//SAVE PURORDDET
				for (PURORDDET pURORDDET : newPURORDDET)	{
					// Each line is tied to the header's company, branch and order number before it
					// is saved.
					pURORDDET.CO = newPURORDHDR.CO;
					pURORDDET.BRANCH = newPURORDHDR.BRANCH;
					pURORDDET.ORDERNO = newPURORDHDR.ORDERNO;
					
					//Lines without a WH take the header's WH
					if (pURORDDET.WH.isEmpty()) {
						pURORDDET.WH = newPURORDHDR.WH;
					}
					
					// Lines are saved whatever the order status.
					documentdb.updatePURORDDET(pURORDDET);
					
					
					//UPDATE PURORDERED
					if (newPURORDHDR.STATUS.equalsIgnoreCase("9") || newPURORDHDR.STATUS.equalsIgnoreCase("C")) {
						// Orders with status "9" or "C" add each line's LinkQty to PurOrder on the
						// balance. This happens on every call made with that status. SaveGRV later
						// reduces PurOrder when stock is received.
						double linkqty = pURORDDET.LinkQty;
						
						// The balance is keyed by the line's stock code and warehouse. When none
						// exists, a new one is started with its keys.
						STKBalance stkbal = stockdb.CalcSTKBalance(pURORDDET.CO, pURORDDET.BRANCH, 
								pURORDDET.STOCKCODE,
								pURORDDET.WH);					
						if (stkbal == null)	{
							stkbal = new STKBalance();
							stkbal.STOCKCODE = pURORDDET.STOCKCODE;
							stkbal.CO = pURORDDET.CO;
							stkbal.BRANCH = pURORDDET.BRANCH;
							stkbal.WH = pURORDDET.WH;
						}
						
						stkbal.PurOrder= stkbal.PurOrder + linkqty;
						
						// Only the balance is saved here. No STKBAL trigger is queued in this
						// method.
						stockdb.updateSTKBalance(stkbal);	
					}
					
					
				}


				//=======(Insert Trigger:Upload)=======//
				AppTrigger appTrigger = new AppTrigger();
				// A "PURORD" upload trigger with an empty TXTP, keyed by the order number, is
				// queued after all lines.
				appTrigger.CO = newPURORDHDR.CO;
				appTrigger.BRANCH = newPURORDHDR.BRANCH;
				appTrigger.TASK_ACTION = "UPLOAD";
				appTrigger.TASK = "PURORD";
				appTrigger.TXTP = "";
				appTrigger.DOCNO = String.valueOf(newPURORDHDR.ORDERNO);
				appTrigger.REQ_DATE = GENESIS.dateFormat.format(new Date());
				appTrigger.REQ_TIME = GENESIS.timeFormat.format(new Date());
				// REQ_USER takes the task argument, not the user passed in.
				appTrigger.REQ_USER = task;
				appTrigger.STATUS = "0";

				// Key 2 returns the order number on success. A failed trigger still returns status
				// "0".
				if (hubdb.createAppTrigger(appTrigger))	{
					sysResult.put(0,"0");
					sysResult.put(1,"Saved!");
					sysResult.put(2,String.valueOf(newPURORDHDR.ORDERNO));	
				}	else	{
					sysResult.put(0,"0");
					sysResult.put(1,"Failed To Create Trigger!");
				}	

			}				

		}	catch (Exception e)	{
			// Any exception replaces the result with "X-0013" and its message, including one
			// raised partway through the lines.
			sysResult.put(0,"X-0013");
			sysResult.put(1,e.getMessage());
			sysResult.put(2,"");
		} 

		// Also returns the validation or header-save failure, because those branches skip the
		// trigger without returning early.
		return sysResult;

	}
}
