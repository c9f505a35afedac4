package za.co.melsania.standalonestock.views.stk;
import android.util.SparseArray;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKDailyStats;
import za.co.melsania.genesissystems.model.STKKitMaster;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKMstSize;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.STKTxan;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

public class StockViewActivity extends MyAppActivity {


    private MyAppActivity curActivity=null;

    stockDB stockDB;
    private STKMaster STOCK;

    void actImportRecord() {
        CloseActions();
        try {
            curActivity.dlg.StatusView(true,"Please wait...");

            Observable.fromCallable(() -> {
                SparseArray<String> R = new SparseArray<>();
                try {
                    if( GENESIS.CurrentProfile == null ) {
                        R.put(0, "E-0006");
                        R.put(1, "Sorry, App is Not Registered!");
                        return R;
                    }

                    String OldLicSkip=GENESIS.API_LICENSE_SKIP;
                    GENESIS.API_LICENSE_SKIP="Y";

                    String CO =  GENESIS.CurrentProfile.CO.toUpperCase();
                    String BRANCH =  GENESIS.CurrentProfile.BRANCH.toUpperCase();

                    Date iniDate=  Utils.IncrementDay(new Date(),-7);


                    StringBuilder errResult=new StringBuilder();
                    StringBuilder successResult=new StringBuilder();

                    if( !Utils.isNetworkConnected(curActivity)  ) {
                        R.put(0, "E-0006");
                        R.put(1, "Sorry, No Network Connection Found!");
                        return R;
                    }


                    // [MASTER] //
                    String wMaster= " WHERE ISNULL([STATUS],'')='A' AND [STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+" ";
                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wMaster += " AND [CO]=" + Utils.QuotedStr(CO) +
                                " AND [BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }


                    String sql="SELECT COUNT([RecID]) AS 'TOT'   FROM [STKMaster] WITH(NOLOCK)"+ wMaster ;
                    JsonObject jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                    // The count is shared by all sections: a failed count query keeps the previous value
                    int iCnt=0;
                    if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                 iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    int maxCnt=1000;
                    double iLoop=iCnt / (double) maxCnt;
                    int numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Stocks[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql = "SELECT [CO], [BRANCH], [STOCKTYPE], [STOCKCODE], [LINKCODE], [DESCRIPTION1], [DESCRIPTION2], [VATCODE], [DEPTCODE], [SUBDEPT], [CATEGORY1], [CATEGORY2], [CATEGORY3], [CATEGORY4], [SUPPLIER], [SUPPCODE], [BARCODE], [VARIANT], [UNITS], [SINGLES], [PACKCASE], [CASEPALL], [WEIGHT], [BINLOCATION], [ITEMLENGTH], [ITEMBREADTH], [ITEMHEIGHT], [SERIALTRACK], [LINKEDSERIAL], [KITFUNCTION], [NEGATIVEQTY], [PURCHASEITEM], [SALEITEM], [INVENTORYITEM], [PRINTLABEL], [MISCGP], [QTYDECIMAL], [COSTDECIMAL], [SELLDECIMAL], [SCTEMPLATE], [LENGTHCOLOR], [LENGTHSIZE], [DESCRIPTIONS], [FOOD], [KVI], [DIVERTCODE], [SCALETYPE], [STATUS], [WTCASESTART], [WTCASELENGTH], [WTCASEFACTOR], [LASTCOSTEXCL], [LASTCOSTINCL], [AVGCOSTEXCL], [AVGCOSTINCL], [BUYCOSTEXCL], [BUYCOSTINCL], [REBATEAVGEXCL], [REBATELASTEXCL], [COSTCODE], [TILEITEM], [TILEBATCHTRACK], [TILESIZE], [TILEGRADE], [SQMBOX], [PROPERTY01], [PROPERTY02], [PROPERTY03], [PROPERTY04], [PROPERTY05], [PROPERTY06], [PROPERTY07], [PROPERTY08], [PROPERTY09], [PROPERTY10], [PROMFDATE], [PROMTDATE], [PROMFTIME], [PROMTTIME], [PROMMAXQTY], [PROMQTYSOLD], [PROMMCUST], [PROMPERM], [SUGSELL], [MINQTY], [MAXQTY], [REORDERTYPE], [DTODATE], [DTOTIME], [DTOUSER], [DTOMACID], [CREATEDATE], [CREATETIME], [CREATEUSER], [CREATEMACID], [CUSTOMSGROUP], [CUSTOMSRATE], [DEFAULTWH], [FOREIGNBUYCOST], [FOREIGNCCY], [MANUFACTURER], [LASTCOUNTEDDATE], [LASTSALEDATE], [LEADTIMEDAYS], [GLSALESACC], [GLEXPENSEACC], [PACKSIZE], [PURCARDPRTY], [AVERAGESTK], [COSTPLUSEXCL], [COSTPLUSINCL], [DCITEM], [TDSS], [SEASONCODE], [CHANGESELLING], [PURCARDRULE], [KITPRINT], [KITBUILDPER], [ITEMID], [FREQUENCY], [STOCKTAKEDATE], [ORDCASE], [SCALEITEM], [EXPRESS], [EXPRESSITEM], [IGNOREPALLET], [SELLBELOWCOST], [EXCLGRVDISC], [TEMPLATE], [VERSION], [BCADJFACTOR], [BCADJFROM], [BCADJTO], [BCPRICEINCR], [BASECOSTEXCL], [BASECOSTINCL], [BCADJFACTORPERC], [BCADJFACTORVAL], [DESCRIPTION3], [OUTSESNORD], [DEFAULTGP], [ALLOWRETURNS], [VIRTUALCARD], [KITCOSTDESC1], [KITCOSTDESC2], [KITCOSTDESC3], [KITCOST1], [KITCOST2], [KITCOST3], [KITWASTEPERC], [BINLOCMAX], [BINLOCRATE], [REPORTINGITEM], [SALEGROUP], [LASTRECVSUPP], [AVGSALESQTY], [SCALEPRICE], [KITWEIGHTTOL], [GLPOSTGROUP], [ONLINERANGE], [FABRICITEM], [WEIGHTEDITEM], [BESTBEFORECODE], [PALLETITEM], [SPLITCODEITEM], [TAREWEIGHT], [LOYALTYPNTS], [KITCOSTFACTOR], [SELLBYDAYS], [UNIPIN], [DISPATCHITEM], [DISPATCHWH], [SHELFLIFEDAYS], [LISTCOSTEXCL], [LISTCOSTINCL], [CUSTOMVATRATE], [NOTES], [SIZEITEM], [OEMNUMBER], [WOOID], [ONLINEURL], [AUTOPURORDER], [BOMITEM], [BEVERAGEITEM], [ALCOHOLVOLUME], [BRANDID], [CASINGTEMPLATE], [CONTAINERID], [COUNTRYOFORIGIN], [DEFAULTLANGUAGE], [BRIEFDESCRIPTION], [ISENABLED], [ISHIDDEN], [ISALCOHOLIC], [ISNARCOTIC], [FRIENDLYNAME], [PACKAGEID], [PALLETQUANTITY], [SUBBRANDID], [VARIABLEWEIGHT], [ISVARIANT], [INTEGRATIONFLAGS], [MISCCOSTINPUT], [MISCRESERVED], [FABRICGRAMSSQM], [FABRICWIDTH], [FABRICGRAMSMETER], [FABRICCOREWEIGHT] , [BRANDID]   FROM [STKMaster] WITH(NOLOCK)" + wMaster + " ORDER BY [RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    List<STKMaster> dList=new ArrayList<>();
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKMaster data= JSONObjectConvert.JSON2STOCK(line);
                                            if( !data.STOCKCODE.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.BRANCH = BRANCH;
                                                }
                                                stockDB.updateSTKMaster( data );
                                            }
                                        }
                                    }
                                    successResult.append("Stocks <strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // [PRICE] //
                    String wPrice= " WHERE "+
                            " T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wPrice += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }

                    sql="SELECT COUNT(T0.[RecID]) AS 'TOT'   FROM [STKPrice] T0 WITH(NOLOCK)"+ wPrice;
                    jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                    if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    iLoop=iCnt / (double) maxCnt;
                    numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Stock Prices[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql =  "SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[PRICECODE], T0.[DESCRIPTION], T0.[FROMDATE], T0.[TODATE], T0.[EXCL], T0.[INCL], T0.[MUP], T0.[GP], T0.[DISCP], T0.[DISCV], T0.[MAXDISCP], T0.[MAXDISCV], T0.[MINGP], T0.[PRICERULE], T0.[ROUNDING], T0.[DEFAULTMUP], T0.[DEFAULTGP], T0.[DTODATE], T0.[DTOTIME], T0.[DTOUSER], T0.[DTOMACID], T0.[VERSION], T0.[CCYEXCL], T0.[CCYINCL], T0.[CCYCODE], T0.[CCYRATEDATE], T0.[CCYRATE]   FROM [STKPrice] T0 WITH(NOLOCK)" +wPrice + " ORDER BY T0.[RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    List<STKPrice> dList=new ArrayList<>();
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKPrice data= JSONObjectConvert.JSON2STOCKPRICE(line);
                                            if( !data.PRICECODE.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.BRANCH = BRANCH;
                                                }
                                                stockDB.updateSTKPrice( data );
                                            }
                                        }
                                    }
                                    successResult.append("Stock Prices <strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // [STKMstSizes] //
                    String wSize= " WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wSize += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }

                    sql="SELECT COUNT(T0.[RecID]) AS 'TOT'   FROM [STKMstSizes] T0 WITH(NOLOCK)"+ wSize;
                    jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                    if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    iLoop=iCnt / (double) maxCnt;
                    numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Stock Sizes[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql =  "SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[SIZECODE], T0.[SEQ], T0.[QUANTITY], T0.[COSTEXCL], T0.[COSTINCL], T0.[SELLEXCL], T0.[SELLINCL]   FROM [STKMstSizes] T0 WITH(NOLOCK)" +wSize + " ORDER BY T0.[RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKMstSize data= JSONObjectConvert.JSON2STOCKSIZE(line);
                                            if( !data.SIZECODE.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.BRANCH = BRANCH;
                                                }
                                                stockDB.updateSTKMstSizes( data );
                                            }
                                        }
                                    }
                                    successResult.append("Stock Sizes <strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // [STKKitMaster] //
                    String wKit= " WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wKit += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }

                    sql="SELECT COUNT(T0.[RecID]) AS 'TOT'   FROM [STKKitMaster] T0 WITH(NOLOCK)"+ wKit;
                    jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                    if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    iLoop=iCnt / (double) maxCnt;
                    numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Stock Kit Master[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql =  "SELECT  T0.[CO], T0.[Branch], T0.[StockCode], T0.[KitStockCode], T0.[KitLinkCode], T0.[KitQty], T0.[KitLinkQty], T0.[KitUnits], T0.[DTODate], T0.[DTOTime], T0.[DTOUser], T0.[DTOMacID], T0.[KitFixedCost], T0.[KitWaste], T0.[KitProdItem], T0.[KitPrintPrice], T0.[KitPriceExcl], T0.[KitPriceIncl]   FROM [STKKitMaster] T0 WITH(NOLOCK)" +wKit + " ORDER BY T0.[RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKKitMaster data= JSONObjectConvert.JSON2KITMST(line);
                                            if( !data.STOCKCODE.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.BRANCH = BRANCH;
                                                }
                                                stockDB.updateSTKKitMaster( data );
                                            }
                                        }
                                    }
                                    successResult.append("Stock Kits <strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // [ALT-BARCODE] //
                    String wBarcode= " WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wBarcode += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }

                    sql="SELECT COUNT(T0.[RecID]) AS 'TOT'   FROM [STKAltBarcodes] T0 WITH(NOLOCK)"+ wBarcode;
                    jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                    if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    iLoop=iCnt / (double) maxCnt;
                    numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Alternative Barcodes[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql =  "SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[BARCODE], T0.[DESCRIPTION1]   FROM [STKAltBarcodes] T0 WITH(NOLOCK)" +wBarcode + " ORDER BY T0.[RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    List<STKAltBarcode> dList=new ArrayList<>();
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKAltBarcode data= JSONObjectConvert.JSON2ALTBARCDOE(line);
                                            if( !data.BARCODE.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.BRANCH = BRANCH;
                                                }
                                                stockDB.updateSTKAltBarcodes( data );
                                            }
                                        }
                                    }
                                    successResult.append("Alternative Barcodes <strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // [ALT-CODE] //
                    String wAltCode= " WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wAltCode += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }

                    sql="SELECT COUNT(T0.[RecID]) AS 'TOT'   FROM [STKAltStockCodes] T0 WITH(NOLOCK)"+ wAltCode;
                    jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                    if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    iLoop=iCnt / (double) maxCnt;
                    numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Alternative Stock Codes[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql =  "SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE],T0.[ALTSTOCKCODE], T0.[ALTLINKCODE],T0.[DESCRIPTION1]   FROM [STKAltStockCodes] T0 WITH(NOLOCK)" +wAltCode + " ORDER BY T0.[RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    List<STKAltStockCode> dList=new ArrayList<>();
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKAltStockCode data= JSONObjectConvert.JSON2ALTCDOE(line);
                                            if( !data.ALTCODE.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.BRANCH = BRANCH;
                                                }
                                                stockDB.updateSTKAltStockCodes( data );
                                            }
                                        }
                                    }
                                    successResult.append("Alternative Stock Codes<strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // [ST-TXAN] //
                    String sqlTran=" WITH STOCK_TXAN AS ( " +
                            "( SELECT   '' AS [LINE]," +
                            "T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[TXTP], T0.[TRANDATE], T0.[AP], T0.[DOCNO], T0.[REFNO], T0.[QTY], T0.[LINKQTY], T0.[PRICE], T0.[AMOUNT], T0.[DRCR], T0.[TAXAMOUNT], T0.[TAXRATE], T0.[TAXINDICATOR], T0.[LASTCOSTEXCL], T0.[LASTCOSTINCL], T0.[AVGCOSTEXCL], T0.[AVGCOSTINCL], T0.[ADJUSTMENT], T0.[DETAILS], T0.[ONHAND], T0.[WH], T0.[REBATEAMNT], T0.[SUPERVISOR], T0.[BATCHNO], T0.[DTODATE], T0.[DTOTIME], T0.[DTOUSER], T0.[DTOMACID], T0.[KITQTY], T0.[VERSION], T0.[UNITS], T0.[REBATEAVGEXCL], T0.[LINENO], T0.[CASES] " +
                            " FROM [STKTxan] T0 WITH(NOLOCK) ";
                    sqlTran += " WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";

                    sqlTran+= " AND T0.[TranDate]>="+ Utils.QuotedStr( GENESIS.dateFormat.format(iniDate) )+" ";

                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        sqlTran += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }
                    sqlTran+= ") ";

                        sqlTran+="UNION ALL";
                        // [OLD-CREDIT] //
                        sqlTran += "(SELECT  'CREDIT' AS [LINE]," +
                                "T0.[CO], T0.[BRANCH], T0.[STOCKCODE], '' AS [LINKCODE], 'OLD CREDIT' AS [TXTP], MAX(T0.[TRANDATE]) AS [TRANDATE], MAX(T0.[AP]) AS [AP], ' ' AS [DOCNO], ' ' AS [REFNO], SUM(T0.[QTY]) AS [QTY], SUM(T0.[LINKQTY]) AS [LINKQTY], AVG(T0.[PRICE]) AS [PRICE], AVG(T0.[AMOUNT]) AS [AMOUNT], 'C' AS [DRCR], AVG(T0.[TAXAMOUNT]) AS [TAXAMOUNT], AVG(T0.[TAXRATE]) AS [TAXRATE], ' ' AS [TAXINDICATOR],  0 AS [LASTCOSTEXCL],  0 AS [LASTCOSTINCL],  0 AS [AVGCOSTEXCL],  0 AS [AVGCOSTINCL],' ' AS [ADJUSTMENT], 'OLD CREDIT' AS [DETAILS], 0 AS [ONHAND], T0.[WH], 0 AS [REBATEAMNT], ' ' AS [SUPERVISOR], ' ' AS [BATCHNO], MAX(T0.[DTODATE]) AS [DTODATE], MAX(T0.[DTOTIME]) AS [DTOTIME], ' ' AS [DTOUSER], ' ' AS [DTOMACID],  0 AS [KITQTY], ' ' AS [VERSION], 0 AS [UNITS],  0 AS [REBATEAVGEXCL],  0 AS [LINENO],  0 AS [CASES] " +
                                " FROM [STKTxan] T0 WITH(NOLOCK) ";
                        sqlTran += " WHERE T0.[STOCKCODE]=" + Utils.QuotedStr(STOCK.STOCKCODE) +
                                " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";

                        sqlTran += " AND T0.[DRCR]='C'"
                                + " AND T0.[TranDate]<" + Utils.QuotedStr( GENESIS.dateFormat.format(iniDate) ) + " ";

                        if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                            sqlTran += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                    " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                        }
                        sqlTran += " GROUP BY T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[WH] ";
                        sqlTran += ") ";

                    sqlTran+="UNION ALL";
                                // DEBIT //
                                sqlTran+= "(SELECT  'DEBIT' AS [LINE]," +
                                        "T0.[CO], T0.[BRANCH], T0.[STOCKCODE], '' AS [LINKCODE], 'OLD DEBIT' AS [TXTP], MAX(T0.[TRANDATE]) AS [TRANDATE], MAX(T0.[AP]) AS [AP], ' ' AS [DOCNO], ' ' AS [REFNO], SUM(T0.[QTY]) AS [QTY], SUM(T0.[LINKQTY]) AS [LINKQTY], AVG(T0.[PRICE]) AS [PRICE], AVG(T0.[AMOUNT]) AS [AMOUNT], 'D' AS [DRCR], AVG(T0.[TAXAMOUNT]) AS [TAXAMOUNT], AVG(T0.[TAXRATE]) AS [TAXRATE], ' ' AS [TAXINDICATOR],  0 AS [LASTCOSTEXCL],  0 AS [LASTCOSTINCL],  0 AS [AVGCOSTEXCL],  0 AS [AVGCOSTINCL],' ' AS [ADJUSTMENT], 'OLD DEBIT' AS [DETAILS], 0 AS [ONHAND], T0.[WH], 0 AS [REBATEAMNT], ' ' AS [SUPERVISOR], ' ' AS [BATCHNO],  MAX(T0.[DTODATE]) AS [DTODATE], MAX(T0.[DTOTIME]) AS [DTOTIME], ' ' AS [DTOUSER], ' ' AS [DTOMACID],  0 AS [KITQTY], ' ' AS [VERSION], 0 AS [UNITS],  0 AS [REBATEAVGEXCL],  0 AS [LINENO],  0 AS [CASES]  " +
                                        " FROM [STKTxan] T0 WITH(NOLOCK) ";
                                sqlTran+=" WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                                        " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";

                                sqlTran+= " AND T0.[DRCR]='D'"+
                                          " AND T0.[TranDate]<"+ Utils.QuotedStr( GENESIS.dateFormat.format(iniDate) )+" ";

                                if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                                    sqlTran += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                            " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                sqlTran+= " GROUP BY T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[WH] ";
                        sqlTran+= ") ";
                    sqlTran+=")";

                        // Get Count //
                        sql=" SELECT COUNT(1) AS 'TOT'   FROM [STOCK_TXAN] Z0 WITH(NOLOCK)";

                        jObj= GENESIS.connection.GetSQLResultJsonBody(sqlTran+ sql,"T");
                        if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                            JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                            for( int i=0; i < jsonArray.size(); ++i) {
                                JsonObject line = jsonArray.get(i).getAsJsonObject();
                                if( line!=null ) {
                                    iCnt= Utils.JSON_Int(line,"TOT");
                                }
                            }
                        }
                        iLoop=iCnt / (double) maxCnt;
                        numLoop= (int)Math.ceil(iLoop);
                        for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                            dlg.StatusView(true, "Importing <strong>Stock Transactions[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                            sql ="SELECT Z0.[LINE], Z0.[CO], Z0.[BRANCH], Z0.[STOCKCODE], Z0.[LINKCODE], Z0.[TXTP], Z0.[TRANDATE], Z0.[AP], Z0.[DOCNO], Z0.[REFNO], Z0.[QTY], Z0.[LINKQTY], Z0.[PRICE], Z0.[AMOUNT], Z0.[DRCR], Z0.[TAXAMOUNT], Z0.[TAXRATE], Z0.[TAXINDICATOR], Z0.[LASTCOSTEXCL], Z0.[LASTCOSTINCL], Z0.[AVGCOSTEXCL], Z0.[AVGCOSTINCL], Z0.[ADJUSTMENT], Z0.[DETAILS], Z0.[ONHAND], Z0.[WH], Z0.[REBATEAMNT], Z0.[SUPERVISOR], Z0.[BATCHNO], Z0.[DTODATE], Z0.[DTOTIME], Z0.[DTOUSER], Z0.[DTOMACID], Z0.[KITQTY], Z0.[VERSION], Z0.[UNITS], Z0.[REBATEAVGEXCL], Z0.[LINENO], Z0.[CASES] ";
                            sql+= "  FROM [STOCK_TXAN] Z0 WITH(NOLOCK)";
                            sql+= " ORDER BY ";
                            sql+= "Z0.[TRANDATE] DESC,";
                            sql+= "Z0.[DTODATE] DESC, Z0.[DTOTIME] DESC ";
                            sql+= " OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                            jObj= GENESIS.connection.GetSQLResultJsonBody(sqlTran+ sql,"T");
                            if( jObj!=null ) {
                                if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                    if( jObj.get( "RESULT") instanceof JsonArray) {
                                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                        List<STKTxan> dList=new ArrayList<>();
                                        for( int i=0; i < jsonArray.size(); ++i) {
                                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                                            if( line!=null ) {
                                                String OldTxn=Utils.JSON_String(line,"LINE");
                                                STKTxan data= JSONObjectConvert.JSON2STOCKTXAN(line);
                                                if( !data.STOCKCODE.isEmpty() ) {
                                                    if( data.CO.isEmpty() ) {
                                                        data.CO = CO;
                                                        data.BRANCH = BRANCH;
                                                    }
                                                    data.OldTxan = "N";
                                                    if( !OldTxn.isEmpty() ) {
                                                        data.OldTxan = "Y";
                                                    }
                                                    if( data.DRCR.isEmpty() ) {
                                                        if( data.TXTP.equalsIgnoreCase("POSCSH") ||
                                                                data.TXTP.equalsIgnoreCase("POSASL") ||
                                                                data.TXTP.equalsIgnoreCase("STKRTD")  ) {
                                                            // Credit //
                                                            data.DRCR = "C";
                                                        } else if( data.TXTP.equalsIgnoreCase("STKGRV") ||
                                                                data.TXTP.equalsIgnoreCase("POSCSR") ||
                                                                data.TXTP.equalsIgnoreCase("POSART")  ) {
                                                            // Debit //
                                                            data.DRCR = "D";
                                                        }
                                                    }
                                                    stockDB.updateSTKTxan( data );
                                                }
                                            }
                                        }
                                        successResult.append("Stock Transactions <strong>");
                                        successResult.append(jsonArray.size());
                                        successResult.append("</strong> Imported!<br/>");
                                    }
                                } else {
                                    errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                                }
                            }

                        }


                    // [DAILY-STATS] //
                    String wStats= " WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";

                            wStats+= " AND T0.[Period]="+ Utils.QuotedStr( GENESIS.APFormat.format(new Date()) ) +
                                "  AND T0.[DayNo]>="+ Utils.QuotedStr( GENESIS.dayNoFormat.format(new Date()) ) +" ";

                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wStats += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }

                    sql="SELECT COUNT(T0.[RecID]) AS 'TOT'   FROM [STKDailyStats] T0 WITH(NOLOCK)"+ wStats;
                    jObj= GENESIS.connection.GetSQLResultJsonBody(sql,"T");
                    if( jObj!=null && Utils.JSON_String(jObj,"CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    iLoop=iCnt / (double) maxCnt;
                    numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Stock Daily Stats[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql =  "SELECT  T0.[RecID], T0.[CO], T0.[Branch], T0.[StockCode], T0.[LinkCode], T0.[Period], T0.[DayNo], T0.[SaleQty], T0.[SaleCostex], T0.[SaleExcl], T0.[RebateExcl], T0.[LinkQty], T0.[Onhand], T0.[GrvQty], T0.[GrvLinkQty], T0.[GrvTotalExcl], T0.[GrvRebAmnt], T0.[ReturnQty], T0.[ReturnCostex], T0.[ReturnExcl], T0.[PromoQty], T0.[PromoLinkQty], T0.[PromoCost], T0.[PromoSale], T0.[InterQty], T0.[InterLinkQty], T0.[InterCost], T0.[InterSale], T0.[Units]   FROM [STKDailyStats] T0 WITH(NOLOCK)" +wStats + " ORDER BY T0.[RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJsonBody(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    List<STKDailyStats> dList=new ArrayList<>();
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKDailyStats data= JSONObjectConvert.JSON2DAILYSTATS(line);
                                            if( !data.StockCode.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.Branch = BRANCH;
                                                }
                                                stockDB.updateSTKDailyStats(data,false);
                                            }
                                        }
                                    }
                                    successResult.append("Stock Daily Stats <strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    GENESIS.API_LICENSE_SKIP=OldLicSkip;

                    if( errResult.toString().isEmpty() ) {
                        // Done //
                        R.put(0, "0");
                        if( successResult.toString().isEmpty() ) {
                            R.put(1, "Done, Noting Found To Imported");
                            return R;
                        }
                        R.put(1, successResult.toString());
                        return R;
                    }

                    R.put(0, "X");
                    R.put(1, errResult.toString() );
                    return R;

                } catch (Exception e) {
                    e.fillInStackTrace();
                    R.put(0, "E-0006");
                    R.put(1, e.getMessage());
                    R.put(2, "");
                    return R;
                }

            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(SparseArray<String> R) {
                            try {
                                curActivity.dlg.StatusView(false,"");
                                String stRes= Utils.Number_Map_String(R,0);
                                String stMsg= Utils.Number_Map_String(R,1);

                                if( !stRes.isEmpty() ) {
                                    if( stRes.equalsIgnoreCase("0") ) {
                                        curActivity.dlg.SuccessDialog(stMsg,
                                                new DialogUtils.DialogListenerCallback() {
                                                    @Override
                                                    public void onClose() {
                                                        SetupPage();
                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        SetupPage();
                                                    }
                                                });
                                    } else {
                                        curActivity.dlg.ErrorDialog(stMsg);
                                    }
                                } else {
                                    curActivity.dlg.ErrorDialog(stMsg);
                                }
                            } catch (Exception e) {
                                curActivity.dlg.ErrorDialog(e.getMessage() );
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage() );
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage() );
        }

    }


}
