package za.co.melsania.standalonestock.views;
import android.util.SparseArray;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKMstSize;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.STKTxan;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

/**
 * The import below copies every server row tied to one stock code into the local stockDB: the
 * master record first, then its prices, sizes, alternative barcodes, alternative stock codes,
 * balances and transactions.
 */
public class StockListActivity extends MyAppActivity
{
    private MyAppActivity curActivity;
    stockDB myDB;

    /**
     * Page number handed to RefreshMethod once a successful import's dialog is closed or fails.
     */
    int last_page=1;

    String PRICECODE;

    /**
     * Imports every row for rec.STOCKCODE from the server into myDB. The network work runs on the
     * io scheduler and the outcome is shown on the main thread. The result holds a code at key 0
     * and a message at key 1. "0" means no server error. "X" means at least one query reported an
     * error. "E-0006" covers an unregistered app, no network or an exception. Only rec.STOCKCODE
     * is read from rec.
     */
    void actImportRecordStock(STKMaster rec)
    {
        CloseActions();
        try {
            curActivity.dlg.StatusView(true,"Please wait...");

            // Everything inside this callable runs off the main thread, so its failures come back
            // as result codes rather than as thrown exceptions.
            Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {

                SparseArray<String> curCode_Message = new SparseArray<>();

                try{

                    // Checked before the license flag is changed, so this early return leaves
                    // GENESIS.API_LICENSE_SKIP untouched.
                    if (GENESIS.CurrentProfile==null)
                    {
                        curCode_Message.put(0,"E-0006");
                        curCode_Message.put(1,"Sorry, App is Not Registered!");

                        return curCode_Message;
                    }

                    // Keep the current value so it can be restored after the import
                    String oldLicenseSkip = GENESIS.API_LICENSE_SKIP;
                    // Stays "Y" for every query below and is put back only after the last section
                    // has run.
                    GENESIS.API_LICENSE_SKIP = "Y";


                    String WhereClause="";

                    // Profile values are uppercased once and used both in the query filters and to
                    // fill rows that arrive without a company.
                    String CO = GENESIS.CurrentProfile.CO.toUpperCase();
                    String BRANCH = GENESIS.CurrentProfile.BRANCH.toUpperCase();

                    JsonObject result;
                    JsonArray recs;

                    JsonObject recJson;

                    StringBuilder strRecSQL = new StringBuilder();
                    StringBuilder strErrorResultSQL = new StringBuilder();
                    StringBuilder strImportResult = new StringBuilder();

                    int tot_stock=0;
                    int index=0;
                    // Page size used both to work out the page count and in OFFSET/FETCH. The
                    // loops set it again to 1000, so changing it in only one place would make the
                    // page count disagree with the rows fetched.
                    int step=1000;

                    // Test Connection
                    boolean _isConnected = Utils.isNetworkConnected(curActivity);

                    // The network check runs only after the license flag is set, so this return
                    // leaves the flag at "Y".
                    if (!_isConnected)
                    {
                        curCode_Message.put(0,"E-0006");
                        curCode_Message.put(1,"Sorry, No Network Connection Found!");

                        return curCode_Message;
                    }

                    curActivity.dlg.StatusView(true,"Importing <strong>Stock Master</strong>...");
                    // ISNULL makes a NULL STATUS count as not 'X'. Rows with STATUS 'X' are never
                    // imported.
                    WhereClause =" WHERE ISNULL([STATUS],'')<>'X' AND [STOCKCODE]="+ Utils.QuotedStr(rec.STOCKCODE);
                    // With either profile value empty, the code matches across all companies and
                    // branches.
                    if (!CO.isEmpty() && !BRANCH.isEmpty())
                    {
                        WhereClause+=" AND [CO]="+Utils.QuotedStr(CO)+" AND [BRANCH]="+Utils.QuotedStr(BRANCH)+" ";
                    }

                    // Count Stock Master
                    strRecSQL = new StringBuilder();
                    strRecSQL.append("SELECT COUNT([RecID]) AS 'TOT' ");
                    strRecSQL.append("  FROM [STKMaster] WITH(NOLOCK)");
                    strRecSQL.append(WhereClause);

                    // Only a CODE of "0" with a RESULT array gives a total. Otherwise tot_stock
                    // keeps its current value.
                    result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                    if (result!=null)
                    {
                        if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                        {
                            if (result.get("RESULT") instanceof JsonArray)
                            {
                                recs = result.getAsJsonArray("RESULT");

                                // If more than one row comes back, the last row's TOT is the one
                                // used.
                                for (int k = 0; k < recs.size(); k++)
                                {
                                    recJson = recs.get(k).getAsJsonObject();

                                    if (recJson!=null)
                                    {
                                        tot_stock =Utils.JSON_Int(recJson,"TOT");
                                    }
                                }
                            }
                        }
                    }

                    // Read Stock Master
                    STKMaster recStock;
                    // Rounds up so a partial last page is still fetched. For example, 2500 rows at
                    // 1000 per page give 3 pages, and 0 rows give 0 pages, so no select is sent.
                    int pages = (int)Math.ceil((double)tot_stock / (double)step);
                    for (int i = 1; i <= pages; i++)
                    {
                        index=i;
                        step=1000;

                        strRecSQL = new StringBuilder();
                        strRecSQL.append("SELECT [CO], [BRANCH], [STOCKTYPE], [STOCKCODE], [LINKCODE], [DESCRIPTION1], [DESCRIPTION2], [VATCODE], [DEPTCODE], [SUBDEPT], [CATEGORY1], [CATEGORY2], [CATEGORY3], [CATEGORY4], [SUPPLIER], [SUPPCODE], [BARCODE], [VARIANT], [UNITS], [SINGLES], [PACKCASE], [CASEPALL], [WEIGHT], [BINLOCATION], [ITEMLENGTH], [ITEMBREADTH], [ITEMHEIGHT], [SERIALTRACK], [LINKEDSERIAL], [KITFUNCTION], [NEGATIVEQTY], [PURCHASEITEM], [SALEITEM], [INVENTORYITEM], [PRINTLABEL], [MISCGP], [QTYDECIMAL], [COSTDECIMAL], [SELLDECIMAL], [SCTEMPLATE], [LENGTHCOLOR], [LENGTHSIZE], [DESCRIPTIONS], [FOOD], [KVI], [DIVERTCODE], [SCALETYPE], [STATUS], [WTCASESTART], [WTCASELENGTH], [WTCASEFACTOR], [LASTCOSTEXCL], [LASTCOSTINCL], [AVGCOSTEXCL], [AVGCOSTINCL], [BUYCOSTEXCL], [BUYCOSTINCL], [REBATEAVGEXCL], [REBATELASTEXCL], [COSTCODE], [TILEITEM], [TILEBATCHTRACK], [TILESIZE], [TILEGRADE], [SQMBOX], [PROPERTY01], [PROPERTY02], [PROPERTY03], [PROPERTY04], [PROPERTY05], [PROPERTY06], [PROPERTY07], [PROPERTY08], [PROPERTY09], [PROPERTY10], [PROMFDATE], [PROMTDATE], [PROMFTIME], [PROMTTIME], [PROMMAXQTY], [PROMQTYSOLD], [PROMMCUST], [PROMPERM], [SUGSELL], [MINQTY], [MAXQTY], [REORDERTYPE], [DTODATE], [DTOTIME], [DTOUSER], [DTOMACID], [CREATEDATE], [CREATETIME], [CREATEUSER], [CREATEMACID], [CUSTOMSGROUP], [CUSTOMSRATE], [DEFAULTWH], [FOREIGNBUYCOST], [FOREIGNCCY], [MANUFACTURER], [LASTCOUNTEDDATE], [LASTSALEDATE], [LEADTIMEDAYS], [GLSALESACC], [GLEXPENSEACC], [PACKSIZE], [PURCARDPRTY], [AVERAGESTK], [COSTPLUSEXCL], [COSTPLUSINCL], [DCITEM], [TDSS], [SEASONCODE], [CHANGESELLING], [PURCARDRULE], [KITPRINT], [KITBUILDPER], [ITEMID], [FREQUENCY], [STOCKTAKEDATE], [ORDCASE], [SCALEITEM], [EXPRESS], [EXPRESSITEM], [IGNOREPALLET], [SELLBELOWCOST], [EXCLGRVDISC], [TEMPLATE], [VERSION], [BCADJFACTOR], [BCADJFROM], [BCADJTO], [BCPRICEINCR], [BASECOSTEXCL], [BASECOSTINCL], [BCADJFACTORPERC], [BCADJFACTORVAL], [DESCRIPTION3], [OUTSESNORD], [DEFAULTGP], [ALLOWRETURNS], [VIRTUALCARD], [KITCOSTDESC1], [KITCOSTDESC2], [KITCOSTDESC3], [KITCOST1], [KITCOST2], [KITCOST3], [KITWASTEPERC], [BINLOCMAX], [BINLOCRATE], [REPORTINGITEM], [SALEGROUP], [LASTRECVSUPP], [AVGSALESQTY], [SCALEPRICE], [KITWEIGHTTOL], [GLPOSTGROUP], [ONLINERANGE], [FABRICITEM], [WEIGHTEDITEM], [BESTBEFORECODE], [PALLETITEM], [SPLITCODEITEM], [TAREWEIGHT], [LOYALTYPNTS], [KITCOSTFACTOR], [SELLBYDAYS], [UNIPIN], [DISPATCHITEM], [DISPATCHWH], [SHELFLIFEDAYS], [LISTCOSTEXCL], [LISTCOSTINCL], [CUSTOMVATRATE], [NOTES], [SIZEITEM], [OEMNUMBER], [WOOID], [ONLINEURL], [AUTOPURORDER], [BOMITEM], [BEVERAGEITEM], [ALCOHOLVOLUME], [BRANDID], [CASINGTEMPLATE], [CONTAINERID], [COUNTRYOFORIGIN], [DEFAULTLANGUAGE], [BRIEFDESCRIPTION], [ISENABLED], [ISHIDDEN], [ISALCOHOLIC], [ISNARCOTIC], [FRIENDLYNAME], [PACKAGEID], [PALLETQUANTITY], [SUBBRANDID], [VARIABLEWEIGHT], [ISVARIANT], [INTEGRATIONFLAGS], [MISCCOSTINPUT], [MISCRESERVED], [FABRICGRAMSSQM], [FABRICWIDTH], [FABRICGRAMSMETER], [FABRICCOREWEIGHT] ");
                        strRecSQL.append("  FROM [STKMaster] WITH(NOLOCK)");
                        strRecSQL.append(WhereClause);
                        // OFFSET/FETCH needs an ORDER BY. Ordering on RECID keeps the pages from
                        // overlapping or skipping rows between requests.
                        strRecSQL.append(" ORDER BY [RECID] ");
                        // The server evaluates the offset expression. On page 3 it becomes
                        // (3-1)*1000 = 2000, so rows 2001–3000 are returned.
                        strRecSQL.append(" OFFSET ("+index+"-1)*"+step+" ROWS FETCH NEXT "+step+" ROWS ONLY;");

                        // NOLOCK reads without waiting on locks, so a page can include rows that
                        // are uncommitted on the server.
                        result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                        if (result!=null)
                        {
                            if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                            {
                                if (result.get("RESULT") instanceof JsonArray)
                                {
                                    recs = result.getAsJsonArray("RESULT");

                                    for (int k = 0; k < recs.size(); k++)
                                    {
                                        recJson = recs.get(k).getAsJsonObject();

                                        if (recJson!=null)
                                        {
                                            // Master rows with an empty STOCKCODE are dropped
                                            // without being counted as errors.
                                            recStock=JSONObjectConvert.JSON2STOCK(recJson);
                                            if (!(recStock.STOCKCODE.isEmpty()))
                                            {
                                                // Fill in CO and Branch when CO is empty
                                                if (recStock.CO.isEmpty())
                                                {
                                                    // BRANCH is overwritten together with CO, even when
                                                    // the row already carried a branch.
                                                    recStock.CO = CO;
                                                    recStock.BRANCH = BRANCH;
                                                }

                                                // Each row is written as it arrives and each page is
                                                // stored before the next one is fetched. Nothing
                                                // here undoes pages that were already written if a
                                                // later page or section fails.
                                                myDB.updateSTKMaster(recStock);
                                            }
                                        }
                                    }
                                    // One line is added per page, so a 2500-row import adds three
                                    // lines (1000, 1000, 500). The count is the rows returned,
                                    // including any that were skipped for an empty code.
                                    strImportResult.append("Stocks <strong>");strImportResult.append(recs.size());strImportResult.append("</strong> Imported!<br/>");
                                }
                            }
                            else
                            {
                                // Server messages are appended with no separator. Any text here
                                // makes the final code "X".
                                strErrorResultSQL.append(Utils.JSON_String(result,"MESSAGE"));
                            }
                        }
                    }

                    // Child rows are taken only when a master row with the same CO, BRANCH and
                    // STOCKCODE exists on the server and is not marked 'X'. The local copy is not
                    // consulted.
                    WhereClause ="WHERE T0.[STOCKCODE]="+ Utils.QuotedStr(rec.STOCKCODE)+" AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if (!CO.isEmpty() && !BRANCH.isEmpty())
                    {
                        WhereClause+=" AND T0.[CO]="+Utils.QuotedStr(CO)+" AND T0.[BRANCH]="+Utils.QuotedStr(BRANCH)+" ";
                    }

                    // Count Stock Prices
                    strRecSQL = new StringBuilder();
                    strRecSQL.append("SELECT COUNT(T0.[RecID]) AS 'TOT' ");
                    strRecSQL.append("  FROM [STKPrice] T0 WITH(NOLOCK)");
                    strRecSQL.append(WhereClause);

                    // tot_stock is reused for each section. Its value is replaced only when this
                    // count succeeds.
                    result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                    if (result!=null)
                    {
                        if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                        {
                            if (result.get("RESULT") instanceof JsonArray)
                            {
                                recs = result.getAsJsonArray("RESULT");

                                for (int k = 0; k < recs.size(); k++)
                                {
                                    recJson = recs.get(k).getAsJsonObject();

                                    if (recJson!=null)
                                    {
                                        tot_stock =Utils.JSON_Int(recJson,"TOT");
                                    }
                                }
                            }
                        }
                    }

                    // Read Stock Prices
                    STKPrice recPrice ;

                    // Same rounding as the master pages. A count of 1001 prices gives 2 pages.
                    pages = (int)Math.ceil((double)tot_stock / (double)step);

                    for (int i = 1; i <= pages; i++)
                    {
                        // The progress text shows the page, the page total and the page size, for
                        // example "Stock Prices[2/3]*1000".
                        curActivity.dlg.StatusView(true,"Importing <strong>Stock Prices["+i+"/"+pages+"]*"+step+"</strong>...");
                        index=i;
                        step=1000;

                        strRecSQL = new StringBuilder();
                        strRecSQL.append("SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[PRICECODE], T0.[DESCRIPTION], T0.[FROMDATE], T0.[TODATE], T0.[EXCL], T0.[INCL], T0.[MUP], T0.[GP], T0.[DISCP], T0.[DISCV], T0.[MAXDISCP], T0.[MAXDISCV], T0.[MINGP], T0.[PRICERULE], T0.[ROUNDING], T0.[DEFAULTMUP], T0.[DEFAULTGP], T0.[DTODATE], T0.[DTOTIME], T0.[DTOUSER], T0.[DTOMACID], T0.[VERSION], T0.[CCYEXCL], T0.[CCYINCL], T0.[CCYCODE], T0.[CCYRATEDATE], T0.[CCYRATE] ");

                        strRecSQL.append("  FROM [STKPrice] T0 WITH(NOLOCK)");
                        strRecSQL.append(WhereClause);
                        strRecSQL.append(" ORDER BY T0.[RECID] ");
                        strRecSQL.append(" OFFSET ("+index+"-1)*"+step+" ROWS FETCH NEXT "+step+" ROWS ONLY;");

                        result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                        if (result!=null)
                        {
                            if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                            {
                                if (result.get("RESULT") instanceof JsonArray)
                                {
                                    recs = result.getAsJsonArray("RESULT");

                                    for (int k = 0; k < recs.size(); k++)
                                    {
                                        recJson = recs.get(k).getAsJsonObject();

                                        if (recJson!=null)
                                        {
                                            recPrice=JSONObjectConvert.JSON2STOCKPRICE(recJson);
                                            // Price rows are kept only when PRICECODE is
                                            // non-empty. A price row with an empty STOCKCODE would
                                            // still be written.
                                            if (!(recPrice.PRICECODE.isEmpty()))
                                            {
                                                // Fill in CO and Branch when CO is empty
                                                if (recPrice.CO.isEmpty())
                                                {
                                                    recPrice.CO = CO;
                                                    recPrice.BRANCH = BRANCH;
                                                }

                                                // Prices are written through the same row-by-row
                                                // pattern as the master.
                                                myDB.updateSTKPrice(recPrice);
                                            }
                                        }
                                    }
                                    strImportResult.append("Stock Prices <strong>");strImportResult.append(recs.size());strImportResult.append("</strong> Imported!<br/>");
                                }
                            }
                            else
                            {
                                strErrorResultSQL.append(Utils.JSON_String(result,"MESSAGE"));
                            }
                        }
                    }

                    // The same master-existence filter as for prices, applied to STKMstSizes.
                    WhereClause ="WHERE  T0.[STOCKCODE]="+ Utils.QuotedStr(rec.STOCKCODE)+" AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if (!CO.isEmpty() && !BRANCH.isEmpty())
                    {
                        WhereClause+=" AND T0.[CO]="+Utils.QuotedStr(CO)+" AND T0.[BRANCH]="+Utils.QuotedStr(BRANCH)+" ";
                    }

                    // Count Stock Sizes
                    strRecSQL = new StringBuilder();
                    strRecSQL.append("SELECT COUNT(T0.[RecID]) AS 'TOT' ");
                    strRecSQL.append("  FROM [STKMstSizes] T0 WITH(NOLOCK)");
                    strRecSQL.append(WhereClause);

                    result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                    if (result!=null)
                    {
                        if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                        {
                            if (result.get("RESULT") instanceof JsonArray)
                            {
                                recs = result.getAsJsonArray("RESULT");

                                for (int k = 0; k < recs.size(); k++)
                                {
                                    recJson = recs.get(k).getAsJsonObject();

                                    if (recJson!=null)
                                    {
                                        tot_stock =Utils.JSON_Int(recJson,"TOT");
                                    }
                                }
                            }
                        }
                    }

                    // Read Stock Sizes
                    STKMstSize recSize ;

                    pages = (int)Math.ceil((double)tot_stock / (double)step);

                    for (int i = 1; i <= pages; i++)
                    {
                        curActivity.dlg.StatusView(true,"Importing <strong>Stock Sizes["+i+"/"+pages+"]*"+step+"</strong>...");
                        index=i;
                        step=1000;

                        strRecSQL = new StringBuilder();
                        strRecSQL.append("SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[SIZECODE], T0.[SEQ], T0.[QUANTITY], T0.[COSTEXCL], T0.[COSTINCL], T0.[SELLEXCL], T0.[SELLINCL] ");

                        strRecSQL.append("  FROM [STKMstSizes] T0 WITH(NOLOCK)");
                        strRecSQL.append(WhereClause);
                        strRecSQL.append(" ORDER BY T0.[RECID] ");
                        strRecSQL.append(" OFFSET ("+index+"-1)*"+step+" ROWS FETCH NEXT "+step+" ROWS ONLY;");

                        result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                        if (result!=null)
                        {
                            if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                            {
                                if (result.get("RESULT") instanceof JsonArray)
                                {
                                    recs = result.getAsJsonArray("RESULT");

                                    for (int k = 0; k < recs.size(); k++)
                                    {
                                        recJson = recs.get(k).getAsJsonObject();

                                        if (recJson!=null)
                                        {
                                            recSize=JSONObjectConvert.JSON2STOCKSIZE(recJson);
                                            // Size rows are keyed on SIZECODE. Rows without one
                                            // are skipped.
                                            if (!(recSize.SIZECODE.isEmpty()))
                                            {
                                                // Fill in CO and Branch when CO is empty
                                                if (recSize.CO.isEmpty())
                                                {
                                                    recSize.CO = CO;
                                                    recSize.BRANCH = BRANCH;
                                                }

                                                myDB.updateSTKMstSizes(recSize);
                                            }
                                        }
                                    }
                                    strImportResult.append("Stock Sizes <strong>");strImportResult.append(recs.size());strImportResult.append("</strong> Imported!<br/>");
                                }
                            }
                            else
                            {
                                strErrorResultSQL.append(Utils.JSON_String(result,"MESSAGE"));
                            }
                        }
                    }

                    // The same master-existence filter, applied to STKAltBarcodes.
                    WhereClause ="WHERE  T0.[STOCKCODE]="+ Utils.QuotedStr(rec.STOCKCODE)+" AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if (!CO.isEmpty() && !BRANCH.isEmpty())
                    {
                        WhereClause+=" AND T0.[CO]="+Utils.QuotedStr(CO)+" AND T0.[BRANCH]="+Utils.QuotedStr(BRANCH)+" ";
                    }

                    // Count Stock Alternative Barcodes
                    strRecSQL = new StringBuilder();
                    strRecSQL.append("SELECT COUNT(T0.[RecID]) AS 'TOT' ");
                    strRecSQL.append("  FROM [STKAltBarcodes] T0 WITH(NOLOCK)");
                    strRecSQL.append(WhereClause);

                    result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                    if (result!=null)
                    {
                        if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                        {
                            if (result.get("RESULT") instanceof JsonArray)
                            {
                                recs = result.getAsJsonArray("RESULT");

                                for (int k = 0; k < recs.size(); k++)
                                {
                                    recJson = recs.get(k).getAsJsonObject();

                                    if (recJson!=null)
                                    {
                                        tot_stock =Utils.JSON_Int(recJson,"TOT");
                                    }
                                }
                            }
                        }
                    }

                    // Read Stock Alternative Barcodes
                    STKAltBarcode recAltBarcode ;

                    pages = (int)Math.ceil((double)tot_stock / (double)step);

                    for (int i = 1; i <= pages; i++)
                    {
                        curActivity.dlg.StatusView(true,"Importing <strong>Alternative Barcodes["+i+"/"+pages+"]*"+step+"</strong>...");
                        index=i;
                        step=1000;

                        strRecSQL = new StringBuilder();
                        strRecSQL.append("SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[BARCODE], T0.[DESCRIPTION1] ");

                        strRecSQL.append("  FROM [STKAltBarcodes] T0 WITH(NOLOCK)");
                        strRecSQL.append(WhereClause);
                        strRecSQL.append(" ORDER BY T0.[RECID] ");
                        strRecSQL.append(" OFFSET ("+index+"-1)*"+step+" ROWS FETCH NEXT "+step+" ROWS ONLY;");

                        result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                        if (result!=null)
                        {
                            if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                            {
                                if (result.get("RESULT") instanceof JsonArray)
                                {
                                    recs = result.getAsJsonArray("RESULT");

                                    for (int k = 0; k < recs.size(); k++)
                                    {
                                        recJson = recs.get(k).getAsJsonObject();

                                        if (recJson!=null)
                                        {
                                            recAltBarcode=JSONObjectConvert.JSON2ALTBARCDOE(recJson);
                                            // Alternative barcode rows are kept only when BARCODE
                                            // is non-empty.
                                            if (!(recAltBarcode.BARCODE.isEmpty()))
                                            {
                                                // Fill in CO and Branch when CO is empty
                                                if (recAltBarcode.CO.isEmpty())
                                                {
                                                    recAltBarcode.CO = CO;
                                                    recAltBarcode.BRANCH = BRANCH;
                                                }

                                                myDB.updateSTKAltBarcodes(recAltBarcode);
                                            }
                                        }
                                    }
                                    strImportResult.append("Alternative Barcodes <strong>");strImportResult.append(recs.size());strImportResult.append("</strong> Imported!<br/>");
                                }
                            }
                            else
                            {
                                strErrorResultSQL.append(Utils.JSON_String(result,"MESSAGE"));
                            }
                        }
                    }

                    // The same master-existence filter, applied to STKAltStockCodes.
                    WhereClause ="WHERE  T0.[STOCKCODE]="+ Utils.QuotedStr(rec.STOCKCODE)+" AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if (!CO.isEmpty() && !BRANCH.isEmpty())
                    {
                        WhereClause+=" AND T0.[CO]="+Utils.QuotedStr(CO)+" AND T0.[BRANCH]="+Utils.QuotedStr(BRANCH)+" ";
                    }

                    // Count Alternative Stock Codes
                    strRecSQL = new StringBuilder();
                    strRecSQL.append("SELECT COUNT(T0.[RecID]) AS 'TOT' ");
                    strRecSQL.append("  FROM [STKAltStockCodes] T0 WITH(NOLOCK)");
                    strRecSQL.append(WhereClause);

                    result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                    if (result!=null)
                    {
                        if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                        {
                            if (result.get("RESULT") instanceof JsonArray)
                            {
                                recs = result.getAsJsonArray("RESULT");

                                for (int k = 0; k < recs.size(); k++)
                                {
                                    recJson = recs.get(k).getAsJsonObject();

                                    if (recJson!=null)
                                    {
                                        tot_stock =Utils.JSON_Int(recJson,"TOT");
                                    }
                                }
                            }
                        }
                    }

                    // Read Alternative Stock Codes
                    STKAltStockCode recAltStockCode ;

                    pages = (int)Math.ceil((double)tot_stock / (double)step);

                    for (int i = 1; i <= pages; i++)
                    {
                        curActivity.dlg.StatusView(true,"Importing <strong>Alternative Stock Codes["+i+"/"+pages+"]*"+step+"</strong>...");
                        index=i;
                        step=1000;

                        strRecSQL = new StringBuilder();
                        strRecSQL.append("SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE],T0.[ALTSTOCKCODE], T0.[ALTLINKCODE],T0.[DESCRIPTION1] ");

                        strRecSQL.append("  FROM [STKAltStockCodes] T0 WITH(NOLOCK)");
                        strRecSQL.append(WhereClause);
                        strRecSQL.append(" ORDER BY T0.[RECID] ");
                        strRecSQL.append(" OFFSET ("+index+"-1)*"+step+" ROWS FETCH NEXT "+step+" ROWS ONLY;");

                        result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                        if (result!=null)
                        {
                            if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                            {
                                if (result.get("RESULT") instanceof JsonArray)
                                {
                                    recs = result.getAsJsonArray("RESULT");

                                    for (int k = 0; k < recs.size(); k++)
                                    {
                                        recJson = recs.get(k).getAsJsonObject();

                                        if (recJson!=null)
                                        {
                                            recAltStockCode=JSONObjectConvert.JSON2ALTCDOE(recJson);
                                            // The skip test uses the converted ALTCODE field,
                                            // filled from the ALTSTOCKCODE column selected above.
                                            if (!(recAltStockCode.ALTCODE.isEmpty()))
                                            {
                                                // Fill in CO and Branch when CO is empty
                                                if (recAltStockCode.CO.isEmpty())
                                                {
                                                    recAltStockCode.CO = CO;
                                                    recAltStockCode.BRANCH = BRANCH;
                                                }

                                                myDB.updateSTKAltStockCodes(recAltStockCode);
                                            }
                                        }
                                    }
                                    strImportResult.append("Alternative Stock Codes<strong>");strImportResult.append(recs.size());strImportResult.append("</strong> Imported!<br/>");
                                }
                            }
                            else
                            {
                                strErrorResultSQL.append(Utils.JSON_String(result,"MESSAGE"));
                            }
                        }
                    }

                    // The same master-existence filter, applied to STKBalance.
                    WhereClause ="WHERE  T0.[STOCKCODE]="+ Utils.QuotedStr(rec.STOCKCODE)+" AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if (!CO.isEmpty() && !BRANCH.isEmpty())
                    {
                        WhereClause+=" AND T0.[CO]="+Utils.QuotedStr(CO)+" AND T0.[BRANCH]="+Utils.QuotedStr(BRANCH)+" ";
                    }

                    // Count Stock Balances
                    strRecSQL = new StringBuilder();
                    strRecSQL.append("SELECT COUNT(T0.[RecID]) AS 'TOT' ");
                    strRecSQL.append("  FROM [STKBalance] T0 WITH(NOLOCK)");
                    strRecSQL.append(WhereClause);

                    result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                    if (result!=null)
                    {
                        if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                        {
                            if (result.get("RESULT") instanceof JsonArray)
                            {
                                recs = result.getAsJsonArray("RESULT");

                                for (int k = 0; k < recs.size(); k++)
                                {
                                    recJson = recs.get(k).getAsJsonObject();

                                    if (recJson!=null)
                                    {
                                        tot_stock =Utils.JSON_Int(recJson,"TOT");
                                    }
                                }
                            }
                        }
                    }

                    // Read Stock Balances
                    STKBalance recBalance ;

                    pages = (int)Math.ceil((double)tot_stock / (double)step);

                    for (int i = 1; i <= pages; i++)
                    {
                        curActivity.dlg.StatusView(true,"Importing <strong>Stock Balances["+i+"/"+pages+"]*"+step+"</strong>...");
                        index=i;
                        step=1000;

                        strRecSQL = new StringBuilder();
                        // Balances are selected per warehouse (WH), so one stock code can give
                        // several rows.
                        strRecSQL.append("SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[WH], T0.[ONHAND], T0.[SALESORDER], T0.[PURORDER], T0.[LAYBYE], T0.[DISPATCH], T0.[CONSIGNMENT], T0.[UNPACKED], T0.[INTRANSIT],  T0.[DTODATE], T0.[DTOTIME], T0.[DAMAGED],T0.[SPLITQTY],T0.[CASES], T0.[WEIGHT], T0.[LASTQUANTITY], T0.[LASTCOSTEXCL], T0.[LASTGRVNO], T0.[LASTSUPPLIER], T0.[LASTINVOICENO] ");

                        strRecSQL.append("  FROM [STKBalance] T0 WITH(NOLOCK)");
                        strRecSQL.append(WhereClause);
                        strRecSQL.append(" ORDER BY T0.[RECID] ");
                        strRecSQL.append(" OFFSET ("+index+"-1)*"+step+" ROWS FETCH NEXT "+step+" ROWS ONLY;");

                        result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                        if (result!=null)
                        {
                            if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                            {
                                if (result.get("RESULT") instanceof JsonArray)
                                {
                                    recs = result.getAsJsonArray("RESULT");

                                    for (int k = 0; k < recs.size(); k++)
                                    {
                                        recJson = recs.get(k).getAsJsonObject();

                                        if (recJson!=null)
                                        {
                                            recBalance=JSONObjectConvert.JSON2STOCKBAL(recJson);
                                            // Balance rows are kept only when STOCKCODE is
                                            // non-empty.
                                            if (!(recBalance.STOCKCODE.isEmpty()))
                                            {
                                                // Fill in CO and Branch when CO is empty
                                                if (recBalance.CO.isEmpty())
                                                {
                                                    recBalance.CO = CO;
                                                    recBalance.BRANCH = BRANCH;
                                                }

                                                myDB.updateSTKBalance(recBalance);
                                            }
                                        }
                                    }
                                    strImportResult.append("Stock Balance <strong>");strImportResult.append(recs.size());strImportResult.append("</strong> Imported!<br/>");
                                }
                            }
                            else
                            {
                                strErrorResultSQL.append(Utils.JSON_String(result,"MESSAGE"));
                            }
                        }
                    }

                    // The same master-existence filter, applied to STKTxan. This section can be
                    // the largest, and its page count grows with the transaction history.
                    WhereClause ="WHERE  T0.[STOCKCODE]="+ Utils.QuotedStr(rec.STOCKCODE)+" AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if (!CO.isEmpty() && !BRANCH.isEmpty())
                    {
                        WhereClause+=" AND T0.[CO]="+Utils.QuotedStr(CO)+" AND T0.[BRANCH]="+Utils.QuotedStr(BRANCH)+" ";
                    }

                    // Count Stock Txans
                    strRecSQL = new StringBuilder();
                    strRecSQL.append("SELECT COUNT(T0.[RecID]) AS 'TOT' ");
                    strRecSQL.append("  FROM [STKTxan] T0 WITH(NOLOCK)");
                    strRecSQL.append(WhereClause);

                    result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                    if (result!=null)
                    {
                        if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                        {
                            if (result.get("RESULT") instanceof JsonArray)
                            {
                                recs = result.getAsJsonArray("RESULT");

                                for (int k = 0; k < recs.size(); k++)
                                {
                                    recJson = recs.get(k).getAsJsonObject();

                                    if (recJson!=null)
                                    {
                                        tot_stock =Utils.JSON_Int(recJson,"TOT");
                                    }
                                }
                            }
                        }
                    }

                    // Read Stock Txans
                    STKTxan recTxan ;

                    pages = (int)Math.ceil((double)tot_stock / (double)step);

                    for (int i = 1; i <= pages; i++)
                    {
                        curActivity.dlg.StatusView(true,"Importing <strong>Stock Transactions["+i+"/"+pages+"]*"+step+"</strong>...");
                        index=i;
                        step=1000;

                        strRecSQL = new StringBuilder();
                        strRecSQL.append("SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[TXTP], T0.[TRANDATE], T0.[AP], T0.[DOCNO], T0.[REFNO], T0.[QTY], T0.[LINKQTY], T0.[PRICE], T0.[AMOUNT], T0.[DRCR], T0.[TAXAMOUNT], T0.[TAXRATE], T0.[TAXINDICATOR], T0.[LASTCOSTEXCL], T0.[LASTCOSTINCL], T0.[AVGCOSTEXCL], T0.[AVGCOSTINCL], T0.[ADJUSTMENT], T0.[DETAILS], T0.[ONHAND], T0.[WH], T0.[REBATEAMNT], T0.[SUPERVISOR], T0.[BATCHNO], T0.[DTODATE], T0.[DTOTIME], T0.[DTOUSER], T0.[DTOMACID], T0.[KITQTY], T0.[VERSION], T0.[UNITS], T0.[REBATEAVGEXCL], T0.[LINENO], T0.[CASES] ");

                        strRecSQL.append("  FROM [STKTxan] T0 WITH(NOLOCK)");
                        strRecSQL.append(WhereClause);
                        strRecSQL.append(" ORDER BY T0.[RECID] ");
                        strRecSQL.append(" OFFSET ("+index+"-1)*"+step+" ROWS FETCH NEXT "+step+" ROWS ONLY;");

                        result = GENESIS.connection.GetSQLResultJson(strRecSQL.toString(),"T");

                        if (result!=null)
                        {
                            if (Utils.JSON_String(result,"CODE").equalsIgnoreCase("0"))
                            {
                                if (result.get("RESULT") instanceof JsonArray)
                                {
                                    recs = result.getAsJsonArray("RESULT");

                                    for (int k = 0; k < recs.size(); k++)
                                    {
                                        recJson = recs.get(k).getAsJsonObject();

                                        if (recJson!=null)
                                        {
                                            recTxan=JSONObjectConvert.JSON2STOCKTXAN(recJson);
                                            // Transaction rows are kept only when STOCKCODE is
                                            // non-empty.
                                            if (!(recTxan.STOCKCODE.isEmpty()))
                                            {
                                                // Fill in CO and Branch when CO is empty
                                                if (recTxan.CO.isEmpty())
                                                {
                                                    recTxan.CO = CO;
                                                    recTxan.BRANCH = BRANCH;
                                                }

                                                myDB.updateSTKTxan(recTxan);
                                            }
                                        }
                                    }
                                    strImportResult.append("Stock Transactions <strong>");strImportResult.append(recs.size());strImportResult.append("</strong> Imported!<br/>");
                                }
                            }
                            else
                            {
                                strErrorResultSQL.append(Utils.JSON_String(result,"MESSAGE"));
                            }
                        }
                    }

                    // Reached only after all seven sections have run. An exception thrown earlier
                    // goes to the catch below without this line running.
                    GENESIS.API_LICENSE_SKIP = oldLicenseSkip;

                    // A single server error in any section turns the whole result into "X", and
                    // the import counts are then left out of the message.
                    if (strErrorResultSQL.toString().isEmpty())
                    {
                        curCode_Message.put(0,"0");
                        // Empty import text means every section had zero pages or returned no
                        // RESULT array.
                        if (strImportResult.toString().isEmpty())
                        {
                            curCode_Message.put(1,"Done, Noting Found To Imported");
                        }
                        else
                            curCode_Message.put(1,strImportResult.toString());
                    }
                    else
                    {
                        curCode_Message.put(0,"X");
                        curCode_Message.put(1,strErrorResultSQL.toString());
                    }

                }catch (Exception ex){
                    ex.fillInStackTrace();
                    // An exception thrown partway through leaves the rows already written in myDB,
                    // and the message reports only the exception.
                    curCode_Message.put(0,"E-0006");
                    curCode_Message.put(1,ex.getMessage());
                    curCode_Message.put(2,"");
                }

                return curCode_Message;
            } );

            // The query work runs on the io scheduler. onNext and onError run on the main thread,
            // where the dialogs are shown.
            observable.subscribeOn( Schedulers.io() )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe( new Observer<SparseArray<String>>()
            {
                @Override
                public void onSubscribe(Disposable d) {}

                @Override
                public void onNext(SparseArray<String> resTask) {
                    try {
                        // The busy status is cleared before any result dialog opens.
                        curActivity.dlg.StatusView(false,"");
                        String code = Utils.Number_Map_String(resTask,0);
                        String message = Utils.Number_Map_String(resTask,1);
                        // A missing or empty code is shown as an error with whatever message key 1
                        // holds.
                        if (!code.isEmpty())
                        {
                            if (code.equalsIgnoreCase("0"))
                                curActivity.dlg.SuccessDialog(message, new DialogUtils.DialogListenerCallback() {
                                    @Override
                                    public void onClose() {

                                        RefreshMethod(last_page,true);

                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                        RefreshMethod(last_page,true);

                                    }
                                });
                            else
                                curActivity.dlg.ErrorDialog(message);
                        }
                        else
                            curActivity.dlg.ErrorDialog(message);

                    }catch (Exception e){curActivity.dlg.ErrorDialog(e.getMessage());}
                }

                @Override
                public void onError(Throwable e) {curActivity.dlg.ErrorDialog(e.getMessage());}

                @Override
                public void onComplete() {

                }
            });
        }
        catch (Exception exc)
        {
            // Catches only failures raised while the work is being set up here. Failures during
            // the import arrive through onNext or onError.
            curActivity.dlg.ErrorDialog(exc.getMessage());
        }
    }

}
