package za.co.melsania.genesissystems.control;

import android.util.SparseArray;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.AppTrigger;
import za.co.melsania.genesissystems.model.DOCDetails;
import za.co.melsania.genesissystems.model.DOCHeader;
import za.co.melsania.genesissystems.model.DOCImports;
import za.co.melsania.genesissystems.model.DOCSizes;
import za.co.melsania.genesissystems.model.TempSerials;
import za.co.melsania.genesissystems.model.TrolleyImports;
import za.co.melsania.genesissystems.model.TrolleyItem;

/**
 * Builds and stores a parked sale locally from trolley data, then queues it for upload to the
 * server.
 */
public class DocumentUtil {

    /**
     * Returns a SparseArray: key 0 holds the status ("0" when saved locally, "X" or "X-0013" on
     * failure) and key 1 the message. Key 2 is set only on an exception. docHeader and the
     * TrolleyItem DRCR fields are changed in place.
     */
    public SparseArray<String> SaveParkSale(hubDB hDB, documentDB dDB,
                                            DOCHeader docHeader,
                                            List<TrolleyItem> itemList,
                                            List<TempSerials> serialList,
                                            List<TrolleyImports> importList,
                                            List<DOCSizes> sizesList,
                                            String debGrpCode, int PreAuthRecId, String EmptyTill, String Version, String DTOUser) {

        SparseArray<String> MyReturn = new SparseArray<>();
        MyReturn.put(0,"X-000");
        MyReturn.put(1,"Failed To Connect");

        try{
            //---------------------------------------------------------------------
            // Read The Rounding Parameters
            //---------------------------------------------------------------------
            int NumDec = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 41));
            // A missing or non-positive parameter falls back to 2 decimals for money and 5 for
            // cost. The weight decimals get no fallback, so 0 rounds weight to whole units.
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
                String SeriesPrefix = docHeader.TXTP;
                //------------------------------------------------
                // Check Cash Sale Series And Cash Against
                //------------------------------------------------
                String CashSaleSER = Utils.Number_Map_String(GENESIS.BR_Param, 78);
                // Under parameter 78, account sales and returns share the cash series: POSASL
                // numbers come from POSCSH and POSART numbers from POSCSR.
                if(CashSaleSER.equalsIgnoreCase("Y")){
                    if(docHeader.TXTP.equalsIgnoreCase("POSCSH") || docHeader.TXTP.equalsIgnoreCase("POSASL")){
                        SeriesPrefix = "POSCSH";
                    }
                    if(docHeader.TXTP.equalsIgnoreCase("POSCSR") || docHeader.TXTP.equalsIgnoreCase("POSART")){
                        SeriesPrefix = "POSCSR";
                    }
                }

                String CashSaleCshACC = Utils.Number_Map_String(GENESIS.BR_Param, 76);
                // Under parameter 76, cash sales or returns with Cash of 0 move to the POSCCS or
                // POSCCR series. The debtor group check runs after the Cash check, so a group
                // matching parameter 77 always wins and keeps POSCSH or POSCSR. POSASL and POSART
                // also map to those series on a group match, even when parameter 78 is off.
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

                boolean DocNoFound = false;
                String TillPrefix = Utils.Number_Map_String(GENESIS.BR_Param, 62);

                //---------------------------------------------------------------------------------------------
                // Generate Doc Numbers Until One Is Not Yet Used By A Parked Header
                //---------------------------------------------------------------------------------------------
                String BranchWide = Utils.Number_Map_String(GENESIS.BR_Param, 70);
                do{
                    // The loop retries while the number already belongs to a parked header of this
                    // TXTP. The check uses docHeader.TXTP, not SeriesPrefix, so two types sharing
                    // one series only clash within their own type. A generator result of "0" is
                    // blanked, so the DOCNO check below rejects the save.
                    docHeader.DocNo = hDB.GenerateDocNo(docHeader.CO, docHeader.BRANCH, SeriesPrefix, docHeader.TillNo, TillPrefix, BranchWide);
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

            // The upload state is reset on every save, so a re-saved parked document is sent
            // again.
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
            // There is no null test here because a null or empty number was regenerated above.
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

            // The header is saved once before the lines are built so the number is taken in the
            // park table. An exception later in this method leaves this header stored with its
            // earlier totals and no new lines.
            boolean InsLOCHeader = dDB.updateParkDOCHeader(docHeader, false);
            if(!InsLOCHeader){
                MyReturn.put(0,"X");
                MyReturn.put(1,"Failed To Save Park Document Header[LOCAL]!");
                return MyReturn;
            }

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

            // Sales are debits and returns are credits. Other types default to "D".
            String DRCR = "D";
            if(docHeader.TXTP.equalsIgnoreCase("POSCSH") || docHeader.TXTP.equalsIgnoreCase("POSASL")){
                DRCR = "D";
            }
            if(docHeader.TXTP.equalsIgnoreCase("POSCSR") || docHeader.TXTP.equalsIgnoreCase("POSART")){
                DRCR = "C";
            }

            List<DOCDetails> detailList = new ArrayList<>();
            for(TrolleyItem titem: itemList){

                // GetDOCDetails copies the trolley line, and the header keys below then override
                // whatever the line carried.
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
                    document.DispatchID = Utils.String2Int(hDB.GenerateDocNo(docHeader.CO, docHeader.BRANCH, "DEBDID", "DEB", 10000));
                }
                //------------------------------------------------------
                // PIN Request Used For VAS
                //-----------------------------------------------------
                if(!titem.PinRequestID.isEmpty()){
                    document.Description2 = "VAS";
                    document.Text1 = titem.PinRequestID;
                    document.Text2 = titem.Pin;
                    document.Text3 = titem.PinQR;
                    document.Text4 = titem.PinCallCenter;
                    document.LineNotes = titem.PinBody;
                }

                document.CO = docHeader.CO;
                document.BRANCH = docHeader.BRANCH;
                document.TXTP = docHeader.TXTP;
                document.DocNo = docHeader.DocNo;
                document.Account = docHeader.Account;
                document.TranDate = docHeader.TranDate;
                document.TillNo = docHeader.TillNo;
                document.VATIndicator = docHeader.VATIndicator;
                document.AP = docHeader.AP;
                document.LineNo = 0;
                document.Status = "0";

                // A line keeps its own DRCR when set. Otherwise it takes the document direction,
                // and that value is written back to the trolley item.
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

                // Empty fabric and dispatch flags are stored as "N".
                if(document.FabricItem.isEmpty()){
                    document.FabricItem = "N";
                }
                if(document.DispatchItem.isEmpty()){
                    document.DispatchItem = "N";
                }

                // Profit excludes VAT: a LineTotalExcl of 100 with a TotalCostExcl of 70 gives 30.
                document.Profit = document.LineTotalExcl - document.TotalCostExcl;

                //---------------------------------------------------------------------
                // Totals Process
                //---------------------------------------------------------------------
                if(Utils.Number_Map_String(GENESIS.USER_TIL_Param, 82).equalsIgnoreCase("Y")){ //Deduct Exchange Items On Cash Sales
                    // With till parameter 82 on, cash sale lines with StockType "E" are
                    // subtracted. A 100 line plus an exchanged 40 line gives a TotalIncl of 60.
                    // Returns and account returns always add.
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

                // The exempt and taxable buckets split on VATRate alone. They always add
                // LineTotalIncl, whatever the exchange setting above.
                if(document.VATRate == 0){
                    DocTotalExempt += document.LineTotalIncl;
                }else{
                    DocTotalTaxable += document.LineTotalIncl;
                }

                detailList.add(document);

            }

            docHeader.DetailLines = 0;
            docHeader.LoyaltyPnts = DocLoyPnts;
            // Money totals round to NumDec places. Cost, profit and rebate totals round to NumCost
            // places, and weight to NumWGT places. Lines keep their unrounded values.
            docHeader.TotalIncl = Utils.sg_RoundTo(DocTotalIncl, NumDec);
            docHeader.TotalExcl = Utils.sg_RoundTo(DocTotalExcl, NumDec);
            docHeader.TotalCostExcl = Utils.sg_RoundTo(DocTotalCostExcl, NumCost);
            docHeader.TotalCostIncl = Utils.sg_RoundTo(DocTotalCostIncl, NumCost);
            docHeader.Profit = Utils.sg_RoundTo(DocProfit, NumCost);
            // The manual profit starts equal to the calculated profit.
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
            docHeader.ExportDoc = "N";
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
                dDB.createParkDOCDetails(detailList);
                //-------------------------
                // Check If it Had Serials
                //-------------------------
                dDB.clearParkDOCSerials(docHeader.CO, docHeader.BRANCH, docHeader.TXTP, docHeader.DocNo);
                // serialList and sizesList are stored as passed. Unlike imports, they get no
                // header keys here.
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
                // Imports are stamped with the header keys so the clear below can find them on the
                // next save.
                for(TrolleyImports timp: importList){
                    final DOCImports myimp = Utils.GetDOCImport(timp);
                    myimp.CO = docHeader.CO;
                    myimp.BRANCH = docHeader.BRANCH;
                    myimp.TXTP = docHeader.TXTP;
                    myimp.DOCNO = docHeader.DocNo;

                    myImportList.add(myimp);
                }
                dDB.clearParkDOCImports(docHeader.CO, docHeader.BRANCH, docHeader.TXTP, docHeader.DocNo);
                dDB.createParkDOCImports(myImportList);
                //------------------------------------------------------
                // Queue A Trigger To Upload To The Server
                //------------------------------------------------------
                AppTrigger sTrigger = new AppTrigger();
                sTrigger.CO = docHeader.CO;
                sTrigger.BRANCH = docHeader.BRANCH;
                sTrigger.TASK_ACTION = "UPLOAD";
                sTrigger.TASK = "PARKSALES";
                sTrigger.TXTP = docHeader.TXTP;
                sTrigger.DOCNO = docHeader.DocNo;
                sTrigger.REQ_DATE = GENESIS.dateFormat.format(new Date());
                sTrigger.REQ_TIME = GENESIS.timeFormat.format(new Date());
                sTrigger.REQ_USER = docHeader.DTOUser;
                sTrigger.STATUS = "0";

                boolean CreateTigger = hDB.createAppTrigger(sTrigger);
                // The status stays "0" because the document is already saved locally. Only the
                // upload trigger is missing, and the message says so.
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
            // Any exception returns "X-0013" with the exception message. Changes written before
            // the exception are not undone.
            MyReturn.put(0,"X-0013");
            MyReturn.put(1, ex.getMessage());
            MyReturn.put(2, "");
            return MyReturn;
        }
    }

}
