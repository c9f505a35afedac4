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
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKDocDet;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.STKTxan;

public class DocumentUtil
{
    // Saves a stock document header and its detail lines, updates stock balances and
    // transaction records, and creates an upload trigger.
    public SparseArray<String> SaveSTKDoc(hubDB hub_db, documentDB doc_db, stockDB stk_db, STKDocHdr doc_hdr, List<STKDocDet> doc_detail, String login_user)
    {
        // Key 0 holds the status code, key 1 the message and key 2 the document number on success.
        SparseArray<String> result = new SparseArray<>();
        result.put(0, "X-000");
        result.put(1, "Failed To Connect");

        try
        {
            // Falls back to 2 price decimals when the parameter is missing, zero or negative. The
            // quantity setting below has no such fallback.
            int priceDecDigits = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 41));
            if (priceDecDigits <= 0)
                priceDecDigits = 2;

            int qtyDecDigits = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 39));

            boolean is_update = false;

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

            try
            {
                //If the Document Does Not Have A New Doc No Generate New One
                if (doc_hdr.DocNo <= 0)
                {
                    boolean doc_exist;
                    do
                    {
                        // Keeps drawing numbers until one is not already used locally for this CO,
                        // BRANCH and TxTp, so an existing document is never overwritten.
                        doc_hdr.DocNo = Utils.String2Long(hub_db.GenerateDocNo(doc_hdr.CO, doc_hdr.BRANCH, doc_hdr.TxTp, "STK"));

                        doc_exist = doc_db.checkSTKDocHdr_CodeExist(doc_hdr.CO, doc_hdr.BRANCH, doc_hdr.TxTp, doc_hdr.DocNo);
                    }
                    while (doc_exist);
                }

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

                // Catches a generated number that parsed to 0.
                if (doc_hdr.DocNo == 0)
                {
                    result.put(0, "X");
                    result.put(1, "Missing [DocNo] On Header!");
                    return result;
                }

                List<STKTxan> doc_stktxans = new ArrayList<>();
                double running_total_vat = 0, running_total_exl = 0, running_total_incl = 0;

                int line_no = 0;
                for (STKDocDet docdet: doc_detail)
                {
                    line_no = line_no + 1;

                    // Each line takes the header's keys and is renumbered from 1 in list order,
                    // replacing any LineNo it had.
                    docdet.CO = doc_hdr.CO;
                    docdet.BRANCH = doc_hdr.BRANCH;
                    docdet.DocNo = doc_hdr.DocNo;
                    docdet.LineNo = line_no;

                    // Line values are rounded before they are stored and summed.
                    docdet.Price = Utils.sg_RoundTo(docdet.Price, priceDecDigits);
                    docdet.TotalVAT = Utils.sg_RoundTo(docdet.TotalVAT, priceDecDigits);
                    docdet.TotalExcl = Utils.sg_RoundTo(docdet.TotalExcl, priceDecDigits);
                    docdet.TotalIncl = Utils.sg_RoundTo(docdet.TotalIncl, priceDecDigits);

                    running_total_exl = running_total_exl + docdet.TotalExcl;
                    running_total_incl = running_total_incl + docdet.TotalIncl;
                    running_total_vat = running_total_vat + docdet.TotalVAT;

                    doc_db.updateSTKDocDet_ID(docdet);

                    //Insert The Document In Transactions Table
                    if (doc_hdr.Status.equalsIgnoreCase("9") || (doc_hdr.Status.equalsIgnoreCase("C")))
                    {
                        //ADJUSTMENT DOCUMENTS
                        if (doc_hdr.TxTp.equalsIgnoreCase("STKADJ"))
                        {
                            STKTxan stktxan;
                            String drcr = "C";

                            // Only an STKADD line adds stock (debit). Every other line type is a
                            // credit, and its quantity and cases are negated below.
                            if (docdet.TxTp.equalsIgnoreCase("STKADD"))
                                drcr = "D";

                            double balance_qty = docdet.LinkQty;
                            double cases = docdet.Cases;
                            if (!drcr.equalsIgnoreCase("D"))
                            {
                                balance_qty = docdet.LinkQty * -1.0;
                                cases = docdet.Cases * -1.0;
                            }

                            // A missing balance row for this stock code in FromWH starts as a new
                            // record.
                            STKBalance stkbal = stk_db.CalcSTKBalance(docdet.CO, docdet.BRANCH, docdet.StockCode, doc_hdr.FromWH);
                            if (stkbal == null)
                            {
                                stkbal = new STKBalance();
                                stkbal.STOCKCODE = docdet.StockCode;
                                stkbal.CO = docdet.CO;
                                stkbal.BRANCH = docdet.BRANCH;
                                stkbal.WH = doc_hdr.FromWH;
                            }

                            // The cast truncates toward zero, so -2.7 cases becomes -2.
                            stkbal.Cases = stkbal.Cases + (int) cases;
                            stkbal.Onhand = stkbal.Onhand + Utils.sg_RoundTo(balance_qty, qtyDecDigits);

                            stk_db.updateSTKBalance(stkbal);

                            //SEND BAL FOR DOWNLOAD
                            hub_db.createAppTrigger(stkbal.CO, stkbal.BRANCH, "STKBAL", "UPDATE", "", "", stkbal.STOCKCODE, "", "", "", "");

                            // NOW CREATE THE TRANSACTION DETAILS
                            stktxan = Utils.GetSTKTxan(docdet, doc_hdr);
                            stktxan.DETAILS = doc_hdr.Details;
                            // A transaction date already set on the line is kept. Otherwise the
                            // save time is used.
                            if (stktxan.TRANDATE == null || stktxan.TRANDATE.isEmpty())
                                stktxan.TRANDATE = GENESIS.dateFormat.format(now);
                            stktxan.TRANTIME = GENESIS.timeFormat.format(now);
                            stktxan.DRCR = drcr;
                            stktxan.VersionNo = GENESIS.APP_VERSION;
                            stktxan.DTODate = GENESIS.dateFormat.format(new Date());
                            stktxan.DTOTime = GENESIS.timeFormat.format(new Date());
                            stktxan.DTOUser = login_user;
                            stktxan.DTOMacID = GENESIS.DEVICE_ID;

                            doc_stktxans.add(stktxan);
                        }
                    }
                }

                // Line totals were rounded before summing, so the header matches the stored lines.
                // Rounding again removes double drift: 0.1 + 0.2 sums to 0.30000000000000004 and
                // is stored as 0.3.
                doc_hdr.DocVAT = Utils.sg_RoundTo(running_total_vat, priceDecDigits);
                doc_hdr.TotalExcl = Utils.sg_RoundTo(running_total_exl, priceDecDigits);
                doc_hdr.TotalIncl = Utils.sg_RoundTo(running_total_incl, priceDecDigits);
                doc_hdr.Version = GENESIS.APP_VERSION;

                // Authorisation is stamped only when the document is saved as 9 or C.
                if (doc_hdr.Status.equalsIgnoreCase("9") || doc_hdr.Status.equalsIgnoreCase("C"))
                {
                    doc_hdr.AuthDate = GENESIS.dateFormat.format(new Date());
                    doc_hdr.Authtime = GENESIS.timeFormat.format(new Date());
                    doc_hdr.AuthUser = login_user;
                    doc_hdr.AuthMacID = GENESIS.DEVICE_ID;
                }

                boolean success = doc_db.updateSTKDocHdr(doc_hdr, is_update);
                if (!success)
                {
                    result.put(0, "X");
                    result.put(1, "Failed To Save Document Header[LOCAL]!");
                    return result;
                }

                // Removes any transactions already stored for this document before inserting, so
                // saving again does not duplicate them. When the list is empty (status not 9 or C,
                // or not STKADJ), existing transactions are removed and none are added.
                stk_db.deleteSTKTxan(doc_hdr.CO, doc_hdr.BRANCH, doc_hdr.TxTp, String.valueOf(doc_hdr.DocNo));
                stk_db.createSTKTxan(doc_stktxans);

                AppTrigger appTrigger = new AppTrigger();
                appTrigger.CO = doc_hdr.CO;
                appTrigger.BRANCH = doc_hdr.BRANCH;
                appTrigger.TASK_ACTION = "UPLOAD";
                appTrigger.TASK = "STKDOC";
                appTrigger.TXTP = doc_hdr.TxTp;
                appTrigger.DOCNO = String.valueOf(doc_hdr.DocNo);
                appTrigger.REQ_DATE = GENESIS.dateFormat.format(new Date());
                appTrigger.REQ_TIME = GENESIS.timeFormat.format(new Date());
                appTrigger.REQ_USER = login_user;
                appTrigger.STATUS = "0";

                success = hub_db.createAppTrigger(appTrigger);
                // Key 2 carries the document number only when the trigger was created. A failed
                // trigger still reports code "0".
                if (success)
                {
                    result.put(0, "0");
                    result.put(1, "Saved!");
                    result.put(2, String.valueOf(doc_hdr.DocNo));
                }
                else
                {
                    result.put(0, "0");
                    result.put(1, "Failed To Create Trigger!");
                }
            }
            catch (Exception ex)
            {
                // Any exception reports code X-0013 with the exception message and an empty key 2.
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
}
