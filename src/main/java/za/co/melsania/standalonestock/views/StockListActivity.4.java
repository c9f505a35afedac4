package za.co.melsania.standalonestock.views;
import android.util.SparseArray;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.Date;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKAltSuppliers;
import za.co.melsania.genesissystems.model.STKDailyStats;
import za.co.melsania.genesissystems.model.STKKitMaster;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKMstSize;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.STKTxan;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

public class StockListActivity extends MyAppActivity {
    private MyAppActivity curActivity;
    String PRICECODE;

    stockDB myDB;
    /**
     * Imports server data into the local stockDB in a fixed order. The order is masters, prices,
     * sizes, kits, alternative barcodes, alternative stock codes, alternative suppliers,
     * transactions and then daily stats, followed by removal of duplicate masters. Each section
     * counts its rows first and then reads them in pages of 1000.
     */
    void actImportRecord() {
        CloseActions();
        try {
            // The wait dialog stays up for the whole import and is hidden in onNext before any
            // result dialog is shown.
            curActivity.dlg.StatusView(true, "Please wait...");
            // The whole import runs on an io thread and the result map is handled on the main
            // thread. Errors inside the callable are turned into a result map instead of reaching
            // onError.
            Observable.fromCallable(() -> {
                        SparseArray<String> sa = new SparseArray<>();
                        try {
                            if (GENESIS.CurrentProfile != null) {
                                String currentStatus;
                                JsonObject rx;
                                String stmt,CO,BRANCH;
                                StringBuilder prompt,resultPrompt;

                                currentStatus =GENESIS.API_LICENSE_SKIP;
                                GENESIS.API_LICENSE_SKIP ="Y";
                                // CO and BRANCH are uppercased once. These copies are used for
                                // every server filter and for filling in rows that arrive without
                                // a company.
                                CO =GENESIS.CurrentProfile.CO.toUpperCase();
                                BRANCH =GENESIS.CurrentProfile.BRANCH.toUpperCase();
                                prompt = new StringBuilder();
                                resultPrompt = new StringBuilder();
                                // This starts at 0, so if the first count query fails or returns
                                // nothing, no stock master pages are fetched.
                                int totalRecords = 0;

                                // td is the cutoff shared by the local cleanup on the next line
                                // and by the stock transaction query further down. It is seven
                                // days before the device date, so a run on the 15th gives the 8th.
                                // Transactions on or after td come in one row each, and older ones
                                // only as per-stock totals.
                                Date td = Utils.IncrementDay(new Date(), -7);
                                myDB.deleteSTKTxan_OldTXAN(CO, BRANCH, td);


                                // STKMaster rows are imported only with STATUS 'A'. When CO or
                                // BRANCH is empty, the filter covers every company and branch on
                                // the server.
                                stmt = " WHERE ISNULL([STATUS],'')='A'";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt = " WHERE ISNULL([STATUS],'')='A' AND [CO]=" + Utils.QuotedStr(CO) + " AND [BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                // The count uses the same filter as the page queries, so at the
                                // moment of the count it matches the rows the pages will return.
                                rx = GENESIS.connection.GetSQLResultJson("SELECT COUNT([RecID]) AS 'TOT' " +
                                        "  FROM [STKMaster] WITH(NOLOCK)" + stmt, "T");
                                if (rx != null) {
                                    // The server reports success as CODE "0", compared
                                    // case-insensitively. Any other code is treated as an error,
                                    // and its MESSAGE is kept.
                                    if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                        if (rx.get("RESULT") instanceof JsonArray) {
                                            //get data array
                                            JsonArray x = rx.getAsJsonArray("RESULT");
                                            // A COUNT query returns one row. The loop keeps the
                                            // TOT of the last row read, which is that single row.
                                            for (int i = 0; i < x.size(); i++) {
                                                JsonObject x1 = x.get(i).getAsJsonObject();
                                                if (x1 != null)
                                                    totalRecords = Utils.JSON_Int(x1, "TOT");
                                            }
                                        }
                                    }
                                }

                                int PAGE_SIZE = 1000;
                                // The cast to double keeps the last partial page. 2500 rows give
                                // 2.5, rounded up to 3 pages, where integer division would give 2
                                // and drop 500 rows. A total of 0 gives 0 pages, so the loop does
                                // not run.
                                int PAGES = (int) Math.ceil(((double) totalRecords / PAGE_SIZE));
                                // The number of pages is fixed by the earlier count. Rows added or
                                // removed on the server between the count and the page reads are
                                // not reflected in PAGES.
                                for (int page = 1; page <= PAGES; page++) {
                                    // For example, the status shows "Stocks[2/3]*1000" while the
                                    // second of three pages is read.
                                    curActivity.dlg.StatusView(true, "Importing <strong>Stocks[" + page + "/" + PAGES + "]*" + PAGE_SIZE + "</strong>...");

                                    rx = GENESIS.connection.GetSQLResultJson("SELECT [CO], [BRANCH], [STOCKTYPE], [STOCKCODE], [LINKCODE], [DESCRIPTION1], [DESCRIPTION2], [VATCODE], [DEPTCODE], [SUBDEPT], [CATEGORY1], [CATEGORY2], [CATEGORY3], [CATEGORY4], [SUPPLIER], [SUPPCODE], [BARCODE], [VARIANT], [UNITS], [SINGLES], [PACKCASE], [CASEPALL], [WEIGHT], [BINLOCATION], [ITEMLENGTH], [ITEMBREADTH], [ITEMHEIGHT], [SERIALTRACK], [LINKEDSERIAL], [KITFUNCTION], [NEGATIVEQTY], [PURCHASEITEM], [SALEITEM], [INVENTORYITEM], [PRINTLABEL], [MISCGP], [QTYDECIMAL], [COSTDECIMAL], [SELLDECIMAL], [SCTEMPLATE], [LENGTHCOLOR], [LENGTHSIZE], [DESCRIPTIONS], [FOOD], [KVI], [DIVERTCODE], [SCALETYPE], [STATUS], [WTCASESTART], [WTCASELENGTH], [WTCASEFACTOR], [LASTCOSTEXCL], [LASTCOSTINCL], [AVGCOSTEXCL], [AVGCOSTINCL], [BUYCOSTEXCL], [BUYCOSTINCL], [REBATEAVGEXCL], [REBATELASTEXCL], [COSTCODE], [TILEITEM], [TILEBATCHTRACK], [TILESIZE], [TILEGRADE], [SQMBOX], [PROPERTY01], [PROPERTY02], [PROPERTY03], [PROPERTY04], [PROPERTY05], [PROPERTY06], [PROPERTY07], [PROPERTY08], [PROPERTY09], [PROPERTY10], [PROMFDATE], [PROMTDATE], [PROMFTIME], [PROMTTIME], [PROMMAXQTY], [PROMQTYSOLD], [PROMMCUST], [PROMPERM], [SUGSELL], [MINQTY], [MAXQTY], [REORDERTYPE], [DTODATE], [DTOTIME], [DTOUSER], [DTOMACID], [CREATEDATE], [CREATETIME], [CREATEUSER], [CREATEMACID], [CUSTOMSGROUP], [CUSTOMSRATE], [DEFAULTWH], [FOREIGNBUYCOST], [FOREIGNCCY], [MANUFACTURER], [LASTCOUNTEDDATE], [LASTSALEDATE], [LEADTIMEDAYS], [GLSALESACC], [GLEXPENSEACC], [PACKSIZE], [PURCARDPRTY], [AVERAGESTK], [COSTPLUSEXCL], [COSTPLUSINCL], [DCITEM], [TDSS], [SEASONCODE], [CHANGESELLING], [PURCARDRULE], [KITPRINT], [KITBUILDPER], [ITEMID], [FREQUENCY], [STOCKTAKEDATE], [ORDCASE], [SCALEITEM], [EXPRESS], [EXPRESSITEM], [IGNOREPALLET], [SELLBELOWCOST], [EXCLGRVDISC], [TEMPLATE], [VERSION], [BCADJFACTOR], [BCADJFROM], [BCADJTO], [BCPRICEINCR], [BASECOSTEXCL], [BASECOSTINCL], [BCADJFACTORPERC], [BCADJFACTORVAL], [DESCRIPTION3], [OUTSESNORD], [DEFAULTGP], [ALLOWRETURNS], [VIRTUALCARD], [KITCOSTDESC1], [KITCOSTDESC2], [KITCOSTDESC3], [KITCOST1], [KITCOST2], [KITCOST3], [KITWASTEPERC], [BINLOCMAX], [BINLOCRATE], [REPORTINGITEM], [SALEGROUP], [LASTRECVSUPP], [AVGSALESQTY], [SCALEPRICE], [KITWEIGHTTOL], [GLPOSTGROUP], [ONLINERANGE], [FABRICITEM], [WEIGHTEDITEM], [BESTBEFORECODE], [PALLETITEM], [SPLITCODEITEM], [TAREWEIGHT], [LOYALTYPNTS], [KITCOSTFACTOR], [SELLBYDAYS], [UNIPIN], [DISPATCHITEM], [DISPATCHWH], [SHELFLIFEDAYS], [LISTCOSTEXCL], [LISTCOSTINCL], [CUSTOMVATRATE], [NOTES], [SIZEITEM], [OEMNUMBER], [WOOID], [ONLINEURL], [AUTOPURORDER], [BOMITEM], [BEVERAGEITEM], [ALCOHOLVOLUME], [BRANDID], [CASINGTEMPLATE], [CONTAINERID], [COUNTRYOFORIGIN], [DEFAULTLANGUAGE], [BRIEFDESCRIPTION], [ISENABLED], [ISHIDDEN], [ISALCOHOLIC], [ISNARCOTIC], [FRIENDLYNAME], [PACKAGEID], [PALLETQUANTITY], [SUBBRANDID], [VARIABLEWEIGHT], [ISVARIANT], [INTEGRATIONFLAGS], [MISCCOSTINPUT], [MISCRESERVED], [FABRICGRAMSSQM], [FABRICWIDTH], [FABRICGRAMSMETER], [FABRICCOREWEIGHT]" +
                                            " , [BRANDID] " +
                                            "  FROM [STKMaster] WITH(NOLOCK)" + stmt +
                                            " ORDER BY [RECID] " +
                                            " OFFSET (" + page + "-1)*" + PAGE_SIZE + " ROWS FETCH NEXT " + PAGE_SIZE + " ROWS ONLY;", "T");
                                    // A null response adds nothing to either prompt, so that page
                                    // is skipped silently.
                                    if (rx != null) {
                                        if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                            if (rx.get("RESULT") instanceof JsonArray) {
                                                //get data array
                                                JsonArray x = rx.getAsJsonArray("RESULT");
                                                for (int i = 0; i < x.size(); i++) {
                                                    JsonObject x1 = x.get(i).getAsJsonObject();
                                                    if (x1 != null) {
                                                        STKMaster tx = JSONObjectConvert.JSON2STOCK(x1);
                                                        // Rows without a STOCKCODE are skipped. The count
                                                        // appended below is still the number of rows
                                                        // returned, not the number written.
                                                        if (!tx.STOCKCODE.isEmpty()) {
                                                            // A row with no CO takes the profile's CO and
                                                            // BRANCH. BRANCH is only filled when CO is empty, so
                                                            // a row with a CO but an empty BRANCH keeps the
                                                            // empty BRANCH. The same rule is applied in every
                                                            // section below.
                                                            if(tx.CO.isEmpty()) {tx.CO=CO;tx.BRANCH=BRANCH;}
                                                            myDB.updateSTKMaster(tx);
                                                        }
                                                    }
                                                }
                                                // One line is added per page, so a three-page import
                                                // lists "Stocks ... Imported!" three times.
                                                prompt.append("Stocks <strong>").append(x.size()).append("</strong> Imported!<br/>");
                                            }
                                        } else {
                                            resultPrompt.append(Utils.JSON_String(rx, "MESSAGE"));
                                        }
                                    }

                                }

                                //prices
                                stmt = " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt =  " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') " +
                                            " AND T0.[CO]=" + Utils.QuotedStr(CO) + " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                rx = GENESIS.connection.GetSQLResultJson("SELECT COUNT(T0.[RecID]) AS 'TOT' " +
                                        "  FROM [STKPrice] T0 WITH(NOLOCK)" + stmt, "T");
                                if (rx != null) {
                                    if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                        if (rx.get("RESULT") instanceof JsonArray) {
                                            //get data array
                                            JsonArray x = rx.getAsJsonArray("RESULT");
                                            for (int i = 0; i < x.size(); i++) {
                                                JsonObject x1 = x.get(i).getAsJsonObject();
                                                if (x1 != null)
                                                    totalRecords = Utils.JSON_Int(x1, "TOT");
                                            }
                                        }
                                    }
                                }

                                // PAGES is worked out again from this section's own count before
                                // its pages are read.
                                PAGES = (int) Math.ceil(((double) totalRecords / PAGE_SIZE));
                                for (int page = 1; page <= PAGES; page++) {
                                    curActivity.dlg.StatusView(true, "Importing <strong>Stock Prices[" + page + "/" + PAGES + "]*" + PAGE_SIZE + "</strong>...");

                                    rx = GENESIS.connection.GetSQLResultJson("SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[PRICECODE], T0.[DESCRIPTION], T0.[FROMDATE], T0.[TODATE], T0.[EXCL], T0.[INCL], T0.[MUP], T0.[GP], T0.[DISCP], T0.[DISCV], T0.[MAXDISCP], T0.[MAXDISCV], T0.[MINGP], T0.[PRICERULE], T0.[ROUNDING], T0.[DEFAULTMUP], T0.[DEFAULTGP], T0.[DTODATE], T0.[DTOTIME], T0.[DTOUSER], T0.[DTOMACID], T0.[VERSION], T0.[CCYEXCL], T0.[CCYINCL], T0.[CCYCODE], T0.[CCYRATEDATE], T0.[CCYRATE] " +
                                            "  FROM [STKPrice] T0 WITH(NOLOCK)" + stmt +
                                            " ORDER BY T0.[RECID] " +
                                            " OFFSET (" + page + "-1)*" + PAGE_SIZE + " ROWS FETCH NEXT " + PAGE_SIZE + " ROWS ONLY;", "T");
                                    if (rx != null) {
                                        if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                            if (rx.get("RESULT") instanceof JsonArray) {
                                                //get data array
                                                JsonArray x = rx.getAsJsonArray("RESULT");
                                                for (int i = 0; i < x.size(); i++) {
                                                    JsonObject x1 = x.get(i).getAsJsonObject();
                                                    if (x1 != null) {
                                                        STKPrice tx = JSONObjectConvert.JSON2STOCKPRICE(x1);
                                                        // Price rows need a PRICECODE to be stored.
                                                        if (!tx.PRICECODE.isEmpty()) {
                                                            if(tx.CO.isEmpty()) {tx.CO=CO;tx.BRANCH=BRANCH;}
                                                            myDB.updateSTKPrice(tx);
                                                        }
                                                    }
                                                }
                                                prompt.append("Stock Prices <strong>").append(x.size()).append("</strong> Imported!<br/>");
                                            }
                                        } else {
                                            resultPrompt.append(Utils.JSON_String(rx, "MESSAGE"));
                                        }
                                    }

                                }

                                //sizes
                                stmt = " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt =  " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') " +
                                            " AND T0.[CO]=" + Utils.QuotedStr(CO) + " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                rx = GENESIS.connection.GetSQLResultJson("SELECT COUNT(T0.[RecID]) AS 'TOT' " +
                                        "  FROM [STKMstSizes] T0 WITH(NOLOCK)" + stmt, "T");
                                if (rx != null) {
                                    if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                        if (rx.get("RESULT") instanceof JsonArray) {
                                            //get data array
                                            JsonArray x = rx.getAsJsonArray("RESULT");
                                            for (int i = 0; i < x.size(); i++) {
                                                JsonObject x1 = x.get(i).getAsJsonObject();
                                                if (x1 != null)
                                                    totalRecords = Utils.JSON_Int(x1, "TOT");
                                            }
                                        }
                                    }
                                }

                                PAGES = (int) Math.ceil(((double) totalRecords / PAGE_SIZE));
                                for (int page = 1; page <= PAGES; page++) {
                                    curActivity.dlg.StatusView(true, "Importing <strong>Stock Sizes[" + page + "/" + PAGES + "]*" + PAGE_SIZE + "</strong>...");
                                    StringBuilder sql = new StringBuilder();
                                    sql.append("SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[SIZECODE], T0.[SEQ], T0.[QUANTITY], T0.[COSTEXCL], T0.[COSTINCL], T0.[SELLEXCL], T0.[SELLINCL] ");
                                    sql.append("  FROM [STKMstSizes] T0 WITH(NOLOCK)");
                                    sql.append(stmt);
                                    sql.append(" ORDER BY T0.[RECID] ");
                                    sql.append(" OFFSET (").append(page).append("-1)*").append(PAGE_SIZE).append(" ROWS FETCH NEXT ").append(PAGE_SIZE).append(" ROWS ONLY;");
                                    rx = GENESIS.connection.GetSQLResultJson(sql.toString(), "T");
                                    if (rx != null) {
                                        if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                            if (rx.get("RESULT") instanceof JsonArray) {
                                                //get data array
                                                JsonArray x = rx.getAsJsonArray("RESULT");
                                                for (int i = 0; i < x.size(); i++) {
                                                    JsonObject x1 = x.get(i).getAsJsonObject();
                                                    if (x1 != null) {
                                                        STKMstSize tx = JSONObjectConvert.JSON2STOCKSIZE(x1);
                                                        // Size rows need a SIZECODE to be stored.
                                                        if (!tx.SIZECODE.isEmpty()) {
                                                            if(tx.CO.isEmpty()) {tx.CO=CO;tx.BRANCH=BRANCH;}
                                                            myDB.updateSTKMstSizes(tx);
                                                        }
                                                    }
                                                }
                                                prompt.append("Stock Sizes <strong>").append(x.size()).append("</strong> Imported!<br/>");
                                            }
                                        } else {
                                            resultPrompt.append(Utils.JSON_String(rx, "MESSAGE"));
                                        }
                                    }

                                }

                                //STKKitMaster
                                stmt = " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt =  " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') " +
                                            " AND T0.[CO]=" + Utils.QuotedStr(CO) + " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                rx = GENESIS.connection.GetSQLResultJson("SELECT COUNT(T0.[RecID]) AS 'TOT' " +
                                        "  FROM [STKKitMaster] T0 WITH(NOLOCK)" + stmt, "T");
                                if (rx != null) {
                                    if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                        if (rx.get("RESULT") instanceof JsonArray) {
                                            //get data array
                                            JsonArray x = rx.getAsJsonArray("RESULT");
                                            for (int i = 0; i < x.size(); i++) {
                                                JsonObject x1 = x.get(i).getAsJsonObject();
                                                if (x1 != null)
                                                    totalRecords = Utils.JSON_Int(x1, "TOT");
                                            }
                                        }
                                    }
                                }

                                PAGES = (int) Math.ceil(((double) totalRecords / PAGE_SIZE));
                                for (int page = 1; page <= PAGES; page++) {
                                    curActivity.dlg.StatusView(true, "Importing <strong>Stock Kit Master[" + page + "/" + PAGES + "]*" + PAGE_SIZE + "</strong>...");
                                    StringBuilder sql = new StringBuilder();
                                    sql.append("SELECT  T0.[CO], T0.[Branch], T0.[StockCode], T0.[KitStockCode], T0.[KitLinkCode], T0.[KitQty], T0.[KitLinkQty], T0.[KitUnits], T0.[DTODate], T0.[DTOTime], T0.[DTOUser], T0.[DTOMacID], T0.[KitFixedCost], T0.[KitWaste], T0.[KitProdItem], T0.[KitPrintPrice], T0.[KitPriceExcl], T0.[KitPriceIncl] " );
                                    sql.append("  FROM [STKKitMaster] T0 WITH(NOLOCK)");
                                    sql.append(stmt);
                                    sql.append(" ORDER BY T0.[RECID] ");
                                    sql.append(" OFFSET (").append(page).append("-1)*").append(PAGE_SIZE).append(" ROWS FETCH NEXT ").append(PAGE_SIZE).append(" ROWS ONLY;");
                                    rx = GENESIS.connection.GetSQLResultJson(sql.toString(), "T");
                                    if (rx != null) {
                                        if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                            if (rx.get("RESULT") instanceof JsonArray) {
                                                //get data array
                                                JsonArray x = rx.getAsJsonArray("RESULT");
                                                for (int i = 0; i < x.size(); i++) {
                                                    JsonObject x1 = x.get(i).getAsJsonObject();
                                                    if (x1 != null) {
                                                        STKKitMaster tx = JSONObjectConvert.JSON2KITMST(x1);
                                                        // Kit rows are kept by their parent STOCKCODE, not
                                                        // by the kit component code.
                                                        if (!tx.STOCKCODE.isEmpty()) {
                                                            if(tx.CO.isEmpty()) {tx.CO=CO;tx.BRANCH=BRANCH;}
                                                            myDB.updateSTKKitMaster(tx);
                                                        }
                                                    }
                                                }
                                                prompt.append("Stock Kits <strong>").append(x.size()).append("</strong> Imported!<br/>");
                                            }
                                        } else {
                                            resultPrompt.append(Utils.JSON_String(rx, "MESSAGE"));
                                        }
                                    }

                                }

                                //BARCODES
                                stmt = " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt =  " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') " +
                                            " AND T0.[CO]=" + Utils.QuotedStr(CO) + " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                rx = GENESIS.connection.GetSQLResultJson("SELECT COUNT(T0.[RecID]) AS 'TOT' " +
                                        "  FROM [STKAltBarcodes] T0 WITH(NOLOCK)" + stmt, "T");
                                if (rx != null) {
                                    if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                        if (rx.get("RESULT") instanceof JsonArray) {
                                            //get data array
                                            JsonArray x = rx.getAsJsonArray("RESULT");
                                            for (int i = 0; i < x.size(); i++) {
                                                JsonObject x1 = x.get(i).getAsJsonObject();
                                                if (x1 != null)
                                                    totalRecords = Utils.JSON_Int(x1, "TOT");
                                            }
                                        }
                                    }
                                }

                                PAGES = (int) Math.ceil(((double) totalRecords / PAGE_SIZE));
                                for (int page = 1; page <= PAGES; page++) {
                                    curActivity.dlg.StatusView(true, "Importing <strong>Alternative Barcodes[" + page + "/" + PAGES + "]*" + PAGE_SIZE + "</strong>...");
                                    StringBuilder sql = new StringBuilder();
                                    sql.append("SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[BARCODE], T0.[DESCRIPTION1] ");
                                    sql.append("  FROM [STKAltBarcodes] T0 WITH(NOLOCK)");
                                    sql.append(stmt);
                                    sql.append(" ORDER BY T0.[RECID] ");
                                    sql.append(" OFFSET (").append(page).append("-1)*").append(PAGE_SIZE).append(" ROWS FETCH NEXT ").append(PAGE_SIZE).append(" ROWS ONLY;");
                                    rx = GENESIS.connection.GetSQLResultJson(sql.toString(), "T");
                                    if (rx != null) {
                                        if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                            if (rx.get("RESULT") instanceof JsonArray) {
                                                //get data array
                                                JsonArray x = rx.getAsJsonArray("RESULT");
                                                for (int i = 0; i < x.size(); i++) {
                                                    JsonObject x1 = x.get(i).getAsJsonObject();
                                                    if (x1 != null) {
                                                        STKAltBarcode tx = JSONObjectConvert.JSON2ALTBARCDOE(x1);
                                                        // Barcode rows need a BARCODE to be stored.
                                                        if (!tx.BARCODE.isEmpty()) {
                                                            if(tx.CO.isEmpty()) {tx.CO=CO;tx.BRANCH=BRANCH;}
                                                            myDB.updateSTKAltBarcodes(tx);
                                                        }
                                                    }
                                                }
                                                prompt.append("Alternative Barcodes <strong>").append(x.size()).append("</strong> Imported!<br/>");
                                            }
                                        } else {
                                            resultPrompt.append(Utils.JSON_String(rx, "MESSAGE"));
                                        }
                                    }

                                }

                                //ALTCODES
                                stmt = " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt =  " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') " +
                                            " AND T0.[CO]=" + Utils.QuotedStr(CO) + " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                rx = GENESIS.connection.GetSQLResultJson("SELECT COUNT(T0.[RecID]) AS 'TOT' " +
                                        "  FROM [STKAltStockCodes] T0 WITH(NOLOCK)" + stmt, "T");
                                if (rx != null) {
                                    if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                        if (rx.get("RESULT") instanceof JsonArray) {
                                            //get data array
                                            JsonArray x = rx.getAsJsonArray("RESULT");
                                            for (int i = 0; i < x.size(); i++) {
                                                JsonObject x1 = x.get(i).getAsJsonObject();
                                                if (x1 != null)
                                                    totalRecords = Utils.JSON_Int(x1, "TOT");
                                            }
                                        }
                                    }
                                }

                                PAGES = (int) Math.ceil(((double) totalRecords / PAGE_SIZE));
                                for (int page = 1; page <= PAGES; page++) {
                                    curActivity.dlg.StatusView(true, "Importing <strong>Alternative Stock Codes[" + page + "/" + PAGES + "]*" + PAGE_SIZE + "</strong>...");
                                    StringBuilder sql = new StringBuilder();
                                    sql.append("SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE],T0.[ALTSTOCKCODE], T0.[ALTLINKCODE],T0.[DESCRIPTION1] ");
                                    sql.append("  FROM [STKAltStockCodes] T0 WITH(NOLOCK)");
                                    sql.append(stmt);
                                    sql.append(" ORDER BY T0.[RECID] ");
                                    sql.append(" OFFSET (").append(page).append("-1)*").append(PAGE_SIZE).append(" ROWS FETCH NEXT ").append(PAGE_SIZE).append(" ROWS ONLY;");
                                    rx = GENESIS.connection.GetSQLResultJson(sql.toString(), "T");
                                    if (rx != null) {
                                        if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                            if (rx.get("RESULT") instanceof JsonArray) {
                                                //get data array
                                                JsonArray x = rx.getAsJsonArray("RESULT");
                                                for (int i = 0; i < x.size(); i++) {
                                                    JsonObject x1 = x.get(i).getAsJsonObject();
                                                    if (x1 != null) {
                                                        STKAltStockCode tx = JSONObjectConvert.JSON2ALTCDOE(x1);
                                                        // Alternative code rows are kept only when the
                                                        // converted ALTCODE is non-empty.
                                                        if (!tx.ALTCODE.isEmpty()) {
                                                            if(tx.CO.isEmpty()) {tx.CO=CO;tx.BRANCH=BRANCH;}
                                                            myDB.updateSTKAltStockCodes(tx);
                                                        }
                                                    }
                                                }
                                                prompt.append("Alternative Stock Codes<strong>").append(x.size()).append("</strong> Imported!<br/>");
                                            }
                                        } else {
                                            resultPrompt.append(Utils.JSON_String(rx, "MESSAGE"));
                                        }
                                    }

                                }

                                //ALT SUPPLIERS
                                stmt = " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt =  " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') " +
                                            " AND T0.[CO]=" + Utils.QuotedStr(CO) + " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                rx = GENESIS.connection.GetSQLResultJson("SELECT COUNT(T0.[RecID]) AS 'TOT' " +
                                        "  FROM [STKAltSuppliers] T0 WITH(NOLOCK)" + stmt, "T");
                                if (rx != null) {
                                    if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                        if (rx.get("RESULT") instanceof JsonArray) {
                                            //get data array
                                            JsonArray x = rx.getAsJsonArray("RESULT");
                                            for (int i = 0; i < x.size(); i++) {
                                                JsonObject x1 = x.get(i).getAsJsonObject();
                                                if (x1 != null)
                                                    totalRecords = Utils.JSON_Int(x1, "TOT");
                                            }
                                        }
                                    }
                                }

                                PAGES = (int) Math.ceil(((double) totalRecords / PAGE_SIZE));
                                for (int page = 1; page <= PAGES; page++) {
                                    curActivity.dlg.StatusView(true, "Importing <strong>Alternative Suppliers[" + page + "/" + PAGES + "]*" + PAGE_SIZE + "</strong>...");

                                    rx = GENESIS.connection.GetSQLResultJson("SELECT  T0.[RECID], T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[ACCOUNT], T0.[NAME], T0.[SUPPCODE], T0.[UNITS], T0.[PACKSIZE], T0.[PACKCASE], T0.[CASEPALL], T0.[REORDERTYPE], T0.[PINRULECODE], T0.[DTODATE], T0.[DTOTIME], T0.[DTOUSER], T0.[DTOMACID] " +
                                            "  FROM [STKAltSuppliers] T0 WITH(NOLOCK)" + stmt +
                                            " ORDER BY T0.[RECID] " +
                                            " OFFSET (" + page + "-1)*" + PAGE_SIZE + " ROWS FETCH NEXT " + PAGE_SIZE + " ROWS ONLY;", "T");
                                    if (rx != null) {
                                        if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                            if (rx.get("RESULT") instanceof JsonArray) {
                                                //get data array
                                                JsonArray x = rx.getAsJsonArray("RESULT");
                                                for (int i = 0; i < x.size(); i++) {
                                                    JsonObject x1 = x.get(i).getAsJsonObject();
                                                    if (x1 != null) {
                                                        STKAltSuppliers tx = JSONObjectConvert.JSON2ALTSUPPLIER(x1);
                                                        // Supplier rows need a SUPPCODE to be stored.
                                                        if (!tx.SUPPCODE.isEmpty()) {
                                                            if(tx.CO.isEmpty()) {tx.CO=CO;tx.BRANCH=BRANCH;}
                                                            myDB.updateSTKAltSuppliers(tx);
                                                        }
                                                    }
                                                }
                                                prompt.append("Alternative Suppliers <strong>").append(x.size()).append("</strong> Imported!<br/>");
                                            }
                                        } else {
                                            resultPrompt.append(Utils.JSON_String(rx, "MESSAGE"));
                                        }
                                    }

                                }

                                //TXAN
                                /* -- COMBINE SOURCE -- */
                                stmt = " WITH STOCK_TXAN AS ( " +
                                        "( SELECT   '' AS [LINE],T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[TXTP], T0.[TRANDATE], T0.[AP], T0.[DOCNO], T0.[REFNO], T0.[QTY], T0.[LINKQTY], T0.[PRICE], T0.[AMOUNT], T0.[DRCR], T0.[TAXAMOUNT], T0.[TAXRATE], T0.[TAXINDICATOR], T0.[LASTCOSTEXCL], T0.[LASTCOSTINCL], T0.[AVGCOSTEXCL], T0.[AVGCOSTINCL], T0.[ADJUSTMENT], T0.[DETAILS], T0.[ONHAND], T0.[WH], T0.[REBATEAMNT], T0.[SUPERVISOR], T0.[BATCHNO], T0.[DTODATE], T0.[DTOTIME], T0.[DTOUSER], T0.[DTOMACID], T0.[KITQTY], T0.[VERSION], T0.[UNITS], T0.[REBATEAVGEXCL], T0.[LINENO], T0.[CASES] ";
                                stmt += " FROM [STKTxan] T0 WITH(NOLOCK) ";
                                stmt += " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                                // This date filter is always applied. The company and branch
                                // filter below is added only when both values are set.
                                stmt += " AND T0.[TranDate]>=" + Utils.QuotedStr(GENESIS.dateFormat.format(td)) + " ";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt += " AND T0.[CO]=" + Utils.QuotedStr(CO) + " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                stmt += ") ";
                                stmt += "UNION ALL";
                                /* -- ADD OLD CREDIT DATA -- */
                                stmt += "(SELECT  'CREDIT' AS [LINE],T0.[CO], T0.[BRANCH], T0.[STOCKCODE], '' AS [LINKCODE], 'OLD CREDIT' AS [TXTP], MAX(T0.[TRANDATE]) AS [TRANDATE], MAX(T0.[AP]) AS [AP], ' ' AS [DOCNO], ' ' AS [REFNO], SUM(T0.[QTY]) AS [QTY], SUM(T0.[LINKQTY]) AS [LINKQTY], AVG(T0.[PRICE]) AS [PRICE], AVG(T0.[AMOUNT]) AS [AMOUNT], 'C' AS [DRCR], AVG(T0.[TAXAMOUNT]) AS [TAXAMOUNT], AVG(T0.[TAXRATE]) AS [TAXRATE], ' ' AS [TAXINDICATOR],  0 AS [LASTCOSTEXCL],  0 AS [LASTCOSTINCL],  0 AS [AVGCOSTEXCL],  0 AS [AVGCOSTINCL],' ' AS [ADJUSTMENT], 'OLD CREDIT' AS [DETAILS], 0 AS [ONHAND], T0.[WH], 0 AS [REBATEAMNT], ' ' AS [SUPERVISOR], ' ' AS [BATCHNO], MAX(T0.[DTODATE]) AS [DTODATE], MAX(T0.[DTOTIME]) AS [DTOTIME], ' ' AS [DTOUSER], ' ' AS [DTOMACID],  0 AS [KITQTY], ' ' AS [VERSION], 0 AS [UNITS],  0 AS [REBATEAVGEXCL],  0 AS [LINENO],  0 AS [CASES] ";
                                stmt += " FROM [STKTxan] T0 WITH(NOLOCK) ";
                                stmt += " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                                // The detail part uses >= td and the summary parts use < td with
                                // the same formatted date, so a dated row lands in exactly one of
                                // them. Older rows whose DRCR is neither 'C' nor 'D' are in no
                                // part at all.
                                stmt += " AND T0.[DRCR]='C' AND T0.[TranDate]<" + Utils.QuotedStr(GENESIS.dateFormat.format(td)) + " ";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt += " AND T0.[CO]=" + Utils.QuotedStr(CO) + " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                // Grouping includes WH, so a stock held in two warehouses yields
                                // two credit rows and two debit rows.
                                stmt += " GROUP BY T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[WH] ";
                                stmt += ") ";
                                stmt += "UNION ALL";
                                /* -- ADD OLD DEBIT DATA -- */
                                stmt += "(SELECT  'DEBIT' AS [LINE],T0.[CO], T0.[BRANCH], T0.[STOCKCODE], '' AS [LINKCODE], 'OLD DEBIT' AS [TXTP], MAX(T0.[TRANDATE]) AS [TRANDATE], MAX(T0.[AP]) AS [AP], ' ' AS [DOCNO], ' ' AS [REFNO], SUM(T0.[QTY]) AS [QTY], SUM(T0.[LINKQTY]) AS [LINKQTY], AVG(T0.[PRICE]) AS [PRICE], AVG(T0.[AMOUNT]) AS [AMOUNT], 'D' AS [DRCR], AVG(T0.[TAXAMOUNT]) AS [TAXAMOUNT], AVG(T0.[TAXRATE]) AS [TAXRATE], ' ' AS [TAXINDICATOR],  0 AS [LASTCOSTEXCL],  0 AS [LASTCOSTINCL],  0 AS [AVGCOSTEXCL],  0 AS [AVGCOSTINCL],' ' AS [ADJUSTMENT], 'OLD DEBIT' AS [DETAILS], 0 AS [ONHAND], T0.[WH], 0 AS [REBATEAMNT], ' ' AS [SUPERVISOR], ' ' AS [BATCHNO],  MAX(T0.[DTODATE]) AS [DTODATE], MAX(T0.[DTOTIME]) AS [DTOTIME], ' ' AS [DTOUSER], ' ' AS [DTOMACID],  0 AS [KITQTY], ' ' AS [VERSION], 0 AS [UNITS],  0 AS [REBATEAVGEXCL],  0 AS [LINENO],  0 AS [CASES]  ";
                                stmt += " FROM [STKTxan] T0 WITH(NOLOCK) ";
                                stmt += " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                                stmt += " AND T0.[DRCR]='D' AND T0.[TranDate]<" + Utils.QuotedStr(GENESIS.dateFormat.format(td)) + " ";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt += " AND T0.[CO]=" + Utils.QuotedStr(CO) + " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                stmt += " GROUP BY T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[WH] ";
                                stmt += ") ";
                                // This closes the WITH clause. stmt is sent as the prefix of both
                                // the count query and every page query, so the server rebuilds
                                // STOCK_TXAN on each call.
                                stmt += ")";
                                // The count runs over the combined STOCK_TXAN, so it covers detail
                                // rows plus summary rows.
                                rx = GENESIS.connection.GetSQLResultJsonBody(stmt + " SELECT COUNT(1) AS 'TOT' " +
                                        "  FROM [STOCK_TXAN] Z0 WITH(NOLOCK)", "T");
                                if (rx != null) {
                                    if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                        if (rx.get("RESULT") instanceof JsonArray) {
                                            //get data array
                                            JsonArray x = rx.getAsJsonArray("RESULT");
                                            for (int i = 0; i < x.size(); i++) {
                                                JsonObject x1 = x.get(i).getAsJsonObject();
                                                if (x1 != null)
                                                    totalRecords = Utils.JSON_Int(x1, "TOT");
                                            }
                                        }
                                    }
                                }

                                PAGES = (int) Math.ceil(((double) totalRecords / PAGE_SIZE));
                                for (int page = 1; page <= PAGES; page++) {
                                    curActivity.dlg.StatusView(true, "Importing <strong>Stock Transactions[" + page + "/" + PAGES + "]*" + PAGE_SIZE + "</strong>...");
                                    rx = GENESIS.connection.GetSQLResultJsonBody(stmt +
                                            "SELECT Z0.[LINE], Z0.[CO], Z0.[BRANCH], Z0.[STOCKCODE], Z0.[LINKCODE], Z0.[TXTP], Z0.[TRANDATE], Z0.[AP], Z0.[DOCNO], Z0.[REFNO], Z0.[QTY], Z0.[LINKQTY], Z0.[PRICE], Z0.[AMOUNT], Z0.[DRCR], Z0.[TAXAMOUNT], Z0.[TAXRATE], Z0.[TAXINDICATOR], Z0.[LASTCOSTEXCL], Z0.[LASTCOSTINCL], Z0.[AVGCOSTEXCL], Z0.[AVGCOSTINCL], Z0.[ADJUSTMENT], Z0.[DETAILS], Z0.[ONHAND], Z0.[WH], Z0.[REBATEAMNT], Z0.[SUPERVISOR], Z0.[BATCHNO], Z0.[DTODATE], Z0.[DTOTIME], Z0.[DTOUSER], Z0.[DTOMACID], Z0.[KITQTY], Z0.[VERSION], Z0.[UNITS], Z0.[REBATEAVGEXCL], Z0.[LINENO], Z0.[CASES] " +
                                            "  FROM [STOCK_TXAN] Z0 WITH(NOLOCK)" +
                                            " ORDER BY Z0.[TRANDATE] DESC,Z0.[DTODATE] DESC, Z0.[DTOTIME] DESC " +
                                            " OFFSET (" + page + "-1)*" + PAGE_SIZE + " ROWS FETCH NEXT " + PAGE_SIZE + " ROWS ONLY;", "T");
                                    if (rx != null) {
                                        if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                            if (rx.get("RESULT") instanceof JsonArray) {
                                                //get data array
                                                JsonArray x = rx.getAsJsonArray("RESULT");
                                                for (int i = 0; i < x.size(); i++) {
                                                    JsonObject x1 = x.get(i).getAsJsonObject();
                                                    if (x1 != null) {
                                                        // LINE is read from the raw row because it is not
                                                        // one of the STKTxan fields set by the converter.
                                                        String zline = Utils.JSON_String(x1,"LINE"); // non-empty for summed old rows
                                                        STKTxan tx = JSONObjectConvert.JSON2STOCKTXAN(x1);
                                                        if (!tx.STOCKCODE.isEmpty()) {
                                                            if(tx.CO.isEmpty()) {tx.CO=CO;tx.BRANCH=BRANCH;}
                                                            // Summary rows from the server carry a non-empty
                                                            // LINE. They are stored with OldTxan "Y", and detail
                                                            // rows get "N".
                                                            tx.OldTxan = (zline.isEmpty())? "N":"Y";
                                                            // DRCR is filled in only when the server sent it
                                                            // blank. POSCSH, POSASL and STKRTD become credit,
                                                            // and STKGRV, POSCSR and POSART become debit. Any
                                                            // other TXTP keeps a blank DRCR. Summary rows always
                                                            // arrive with 'C' or 'D'.
                                                            if(tx.DRCR.isEmpty()){
                                                                if(tx.TXTP.equalsIgnoreCase("POSCSH") || tx.TXTP.equalsIgnoreCase("POSASL") || tx.TXTP.equalsIgnoreCase("STKRTD")) {
                                                                    tx.DRCR="C"; // CREDIT
                                                                }
                                                                else if(tx.TXTP.equalsIgnoreCase("STKGRV") || tx.TXTP.equalsIgnoreCase("POSCSR") || tx.TXTP.equalsIgnoreCase("POSART")) {
                                                                    tx.DRCR="D"; // DEBIT
                                                                }
                                                            }
                                                            myDB.updateSTKTxan(tx);
                                                        }
                                                    }
                                                }
                                                prompt.append("Stock Transactions <strong>").append(x.size()).append("</strong> Imported!<br/>");
                                            }
                                        } else {
                                            resultPrompt.append(Utils.JSON_String(rx, "MESSAGE"));
                                        }
                                    }

                                }

                                //DailyStats
                                stmt = " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') " +
                                        " AND T0.[Period]=" + Utils.QuotedStr(GENESIS.APFormat.format(new Date())) + " " +
                                        " AND T0.[DayNo]>=" + Utils.QuotedStr(GENESIS.dayNoFormat.format(new Date())) + " ";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt += " AND T0.[CO]=" + Utils.QuotedStr(CO) + " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                rx = GENESIS.connection.GetSQLResultJsonBody("SELECT COUNT(T0.[RecID]) AS 'TOT' " +
                                        "  FROM [STKDailyStats] T0 WITH(NOLOCK)" + stmt, "T");
                                if (rx != null) {
                                    if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                        if (rx.get("RESULT") instanceof JsonArray) {
                                            //get data array
                                            JsonArray x = rx.getAsJsonArray("RESULT");
                                            for (int i = 0; i < x.size(); i++) {
                                                JsonObject x1 = x.get(i).getAsJsonObject();
                                                if (x1 != null)
                                                    totalRecords = Utils.JSON_Int(x1, "TOT");
                                            }
                                        }
                                    }
                                }

                                PAGES = (int) Math.ceil(((double) totalRecords / PAGE_SIZE));
                                for (int page = 1; page <= PAGES; page++) {
                                    curActivity.dlg.StatusView(true, "Importing <strong>Stock Daily Stats[" + page + "/" + PAGES + "]*" + PAGE_SIZE + "</strong>...");

                                    rx = GENESIS.connection.GetSQLResultJsonBody("SELECT  T0.[RecID], T0.[CO], T0.[Branch], T0.[StockCode], T0.[LinkCode], T0.[Period], T0.[DayNo], T0.[SaleQty], T0.[SaleCostex], T0.[SaleExcl], T0.[RebateExcl], T0.[LinkQty], T0.[Onhand], T0.[GrvQty], T0.[GrvLinkQty], T0.[GrvTotalExcl], T0.[GrvRebAmnt], T0.[ReturnQty], T0.[ReturnCostex], T0.[ReturnExcl], T0.[PromoQty], T0.[PromoLinkQty], T0.[PromoCost], T0.[PromoSale], T0.[InterQty], T0.[InterLinkQty], T0.[InterCost], T0.[InterSale], T0.[Units] " +
                                            "  FROM [STKDailyStats] T0 WITH(NOLOCK)" + stmt +
                                            " ORDER BY T0.[RECID] " +
                                            " OFFSET (" + page + "-1)*" + PAGE_SIZE + " ROWS FETCH NEXT " + PAGE_SIZE + " ROWS ONLY;", "T");
                                    if (rx != null) {
                                        if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                            if (rx.get("RESULT") instanceof JsonArray) {
                                                //get data array
                                                JsonArray x = rx.getAsJsonArray("RESULT");
                                                for (int i = 0; i < x.size(); i++) {
                                                    JsonObject x1 = x.get(i).getAsJsonObject();
                                                    if (x1 != null) {
                                                        STKDailyStats tx = JSONObjectConvert.JSON2DAILYSTATS(x1);
                                                        if (!tx.StockCode.isEmpty()) {
                                                            // Daily stats name the branch field Branch, unlike
                                                            // the BRANCH used by the other models.
                                                            if(tx.CO.isEmpty()) {tx.CO=CO;tx.Branch=BRANCH;}
                                                            myDB.updateSTKDailyStats(tx,false);
                                                        }
                                                    }
                                                }
                                                prompt.append("Stock Daily Stats <strong>").append(x.size()).append("</strong> Imported!<br/>");
                                            }
                                        } else {
                                            resultPrompt.append(Utils.JSON_String(rx, "MESSAGE"));
                                        }
                                    }

                                }

                                //DELETE DUPLICATES
                                try {
                                    // Duplicates are cleared only after every section is written.
                                    // This call passes the profile CO and BRANCH as stored, not
                                    // the uppercased copies used elsewhere. A failure here is
                                    // swallowed and does not change the result reported to the
                                    // user.
                                    myDB.deleteSTKMasters_Duplicates(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH);
                                }catch (Exception e){
                                    e.fillInStackTrace();
                                }

                                // This restores the flag saved at the start, once every section
                                // and the duplicate cleanup have finished.
                                GENESIS.API_LICENSE_SKIP =currentStatus;
                                // Key 0 holds the outcome code and key 1 the text. "0" means no
                                // section reported an error, "X" means at least one did, and
                                // "E-0006" covers a missing profile or an exception.
                                if (resultPrompt.toString().isEmpty()) {
                                    sa.put(0, "0");
                                    // This is reached when every section ran without error but no
                                    // page returned any rows.
                                    if (prompt.toString().isEmpty())
                                        sa.put(1, "Done, Noting Found To Imported");
                                    else
                                        sa.put(1, prompt.toString());
                                } else {
                                    sa.put(0, "X");
                                    sa.put(1, resultPrompt.toString());
                                }

                            } else {
                                // Without a current profile no query or local change is made.
                                sa.put(0, "E-0006");
                                sa.put(1, "Sorry, App is Not Registered!");
                            }
                        } catch (Exception e) {
                            // An exception stops all remaining sections. Rows already written by
                            // earlier pages stay in the local database because each row is saved
                            // as it arrives. Key 2 is set only on this path.
                            e.fillInStackTrace();
                            sa.put(0, "E-0006");
                            sa.put(1, e.getMessage());
                            sa.put(2, "");
                        }
                        return sa;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(SparseArray<String> r) {
                            try {
                                // The wait dialog is closed first so the result dialog is not left
                                // behind it.
                                curActivity.dlg.StatusView(false, "");
                                String err = Utils.Number_Map_String(r, 0);
                                String msg = Utils.Number_Map_String(r, 1);
                                // An empty code falls through to the error dialog, as does any
                                // code other than "0".
                                if (!err.isEmpty()) {
                                    if (err.equalsIgnoreCase("0")) {
                                        curActivity.dlg.SuccessDialog(msg, new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onClose() {
                                                // The list is refreshed with the same arguments
                                                // whether the success dialog closes normally or
                                                // reports an error.
                                                RefreshMethod(1, true);
                                            }
                                            @Override
                                            public void onError(Throwable e) {
                                                RefreshMethod(1, true);
                                            }
                                        });
                                    } else {
                                        curActivity.dlg.ErrorDialog(msg);
                                    }
                                } else {
                                    curActivity.dlg.ErrorDialog(msg);
                                }
                            } catch (Exception e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // This handles failures outside the callable's own try block, since
                            // errors inside it are already turned into a result map.
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Exception e) {
            // This catches failures thrown while setting up the chain, before any background work
            // starts.
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }
}
