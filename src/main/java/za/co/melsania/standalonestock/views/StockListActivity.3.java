package za.co.melsania.standalonestock.views;

import android.util.SparseArray;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputEditText;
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
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.DocumentUtil;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKDocDet;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;

public class StockListActivity extends MyAppActivity {

    LOCAL_SESSION session;
    private MyAppActivity curActivity;
    GenesisDialog dialog_new;
    private FloatingActionMenu vwActions;
    String PRICECODE;

    hubDB mDB;
    stockDB myDB;

    DocumentUtil documentUtil = new DocumentUtil();
    int last_page = 1;

    /**
     * Opens the import dialog for a stock item. On confirm, a background task posts a stock
     * adjustment for the on-hand quantity, copies the item's alternative barcodes from the server
     * page by page, and then saves the master on the main thread through UpdateStock. A null stock
     * skips the server work and reports that the item was not found.
     */
    void NewStock(STKMaster stock){
        int ImportTopLimit = 1000;
        CloseActions();
        try{
            dialog_new = new GenesisDialog(curActivity, 17);
            dialog_new.setContentView(R.layout.dialog_new_stock);

            TextView title = dialog_new.findViewById(R.id.title);
            TextView message = dialog_new.findViewById(R.id.message);

            TextInputEditText txtPrice = dialog_new.findViewById(R.id.txtPrice);
            TextInputEditText txtCost = dialog_new.findViewById(R.id.txtCost);
            TextInputEditText txtOnHand = dialog_new.findViewById(R.id.txtOnHand);
            Switch swtIncludeFam = dialog_new.findViewById(R.id.swtIncludeFam);

            ImageButton btnClose = dialog_new.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(view12 -> dialog_new.dismiss());

            Button button = dialog_new.findViewById(R.id.button);

            if (stock != null){
                StringBuilder whereClause = new StringBuilder();

                whereClause.append("Stock Code: ").append("<b>").append(stock.STOCKCODE).append("</b>").append("<br>");

                if (!stock.LINKCODE.isEmpty()){
                    whereClause.append("Link Code: ").append("<b>").append(stock.LINKCODE).append("</b>").append("<br>");
                }

                if (!stock.BARCODE.isEmpty()){
                    whereClause.append("Barcode: ").append("<b>").append(stock.BARCODE).append("</b>").append("<br>");
                }
                final String new_msg = whereClause + "<b>" + stock.DESCRIPTION1 + "</b>";

                message.setText(Utils.fromHtml(new_msg));

                txtPrice.setText(Utils.formatDecimal(stock.DEFAULT_INCL));
                txtCost.setText(Utils.formatDecimal(stock.LastCostIncl));

            }

            button.setOnClickListener(view1 -> {
                try {
                    // On-hand is read through String2Int, while price and cost are read as
                    // doubles.
                    final double qty        = Utils.String2Int(Objects.requireNonNull(txtOnHand.getText()).toString());
                    final double price      = Utils.String2Double(Objects.requireNonNull(txtPrice.getText()).toString());
                    final double cost       = Utils.String2Double(Objects.requireNonNull(txtCost.getText()).toString());

                    curActivity.dlg.StatusView(true, "Importing Stock...");

                    Observable.fromCallable(() -> {
                        final SparseArray<String> mData = new SparseArray<>();

                        try {

                            // This global switch is set before the server calls in this import and
                            // is not reset here.
                            GENESIS.API_LICENSE_SKIP = "Y";
                            // The barcode rows are restamped with upper-cased company and branch
                            // codes. The adjustment header takes the profile values as they are.
                            final String new_co = GENESIS.CurrentProfile.CO.toUpperCase();
                            final String new_branch = GENESIS.CurrentProfile.BRANCH.toUpperCase();

                            if (stock != null){
                                // An adjustment document is posted only for a positive quantity. A
                                // zero or negative entry skips it, but the barcode import and the
                                // master save still run.
                                if(qty > 0) {
                                    STKDocHdr MASTER;
                                    MASTER = new STKDocHdr();
                                    MASTER.CO = GENESIS.CurrentProfile.CO;
                                    MASTER.BRANCH = GENESIS.CurrentProfile.BRANCH;

                                    MASTER.FromBranch			= MASTER.BRANCH;

                                    MASTER.ToBranch	= MASTER.BRANCH;

                                    MASTER.FromWH = Utils.Number_Map_String(GENESIS.BR_Param, 2);
                                    MASTER.ToWH = MASTER.FromWH;

                                    MASTER.TxTp					= "STKADJ";
                                    MASTER.Details				= "Stock Adjustment";
                                    MASTER.Status				= "C";
                                    MASTER.StockTake			= "N";
                                    MASTER.AdjReason			= "STOCKITEM";
                                    MASTER.TranDate				= GENESIS.dateFormat.format(new Date());
                                    MASTER.AP					= Utils.String2Int(GENESIS.APFormat.format(new Date()));
                                    MASTER.CreateDate			= GENESIS.dateFormat.format(new Date());
                                    MASTER.CreateTime			= GENESIS.timeFormat.format(new Date());
                                    MASTER.CreateUser			= session.USERCODE;
                                    MASTER.CreateMacID			= GENESIS.DEVICE_ID;

                                    List<STKDocDet> childTable = new ArrayList<>();
                                    STKDocDet CHILD;

                                    CHILD = new STKDocDet();
                                    CHILD.Quantity = qty;
                                    CHILD.CO = MASTER.CO;
                                    CHILD.BRANCH = MASTER.BRANCH;
                                    CHILD.StockCode = stock.STOCKCODE;
                                    CHILD.LinkCode = stock.LINKCODE;
                                    CHILD.AdjustType = "A";

                                    CHILD.CaptureType = "A";
                                    CHILD.TxTp = "STKADD";
                                    CHILD.Status = "9";

                                    CHILD.VATCode = stock.VATCODE;
                                    CHILD.VATRate = Utils.sld_GetVATRate(mDB, CHILD.VATCode);

                                    CHILD.Description1 = stock.DESCRIPTION1;
                                    CHILD.Description2 = stock.DESCRIPTION2;
                                    CHILD.BarCode = stock.BARCODE;

                                    // The adjustment is valued at the item's current last cost.
                                    // The cost typed in the dialog is applied to the stock only
                                    // after this work succeeds.
                                    CHILD.Price = stock.LastCostIncl;

                                    CHILD.CaptureQty= qty;
                                    CHILD.Units = stock.UNITS;
                                    CHILD.LineNo = 1;

                                    // A zero or negative unit count is treated as 1, so LinkQty is
                                    // never zero. For example, qty 5 with units 0 gives LinkQty 5,
                                    // and with units 12 gives 60.
                                    if(CHILD.Units <= 0){
                                        CHILD.Units = 1;
                                    }

                                    CHILD.LinkQty = CHILD.Quantity * CHILD.Units;

                                    CHILD.Onhand                = 0;
                                    CHILD.Onhand2               = 0;
                                    CHILD.LastCostExcl          = stock.LastCostExcl;
                                    CHILD.LastCostIncl          = stock.LastCostIncl;

                                    // VAT is the difference between incl and excl, so excl plus
                                    // VAT always equals incl. For example, cost 11.50 times qty 4
                                    // gives TotalIncl 46.00.
                                    CHILD.TotalIncl             = CHILD.LastCostIncl  * CHILD.Quantity;
                                    CHILD.TotalExcl             = Utils.CalculateExcl(CHILD.TotalIncl, CHILD.VATRate);
                                    CHILD.TotalVAT              = CHILD.TotalIncl - CHILD.TotalExcl;

                                    CHILD.AvgCostExcl			= stock.AvgCostExcl;
                                    CHILD.AvgCostIncl			= stock.AvgCostIncl;
                                    CHILD.SuppCode				= stock.SUPPCODE;
                                    CHILD.StockType				= stock.STOCKTYPE;
                                    CHILD.Sqmbox				= stock.SQMBOX;
                                    CHILD.RebAmnt				= stock.LastRebateExcl;
                                    CHILD.LineibtRebate			= stock.LastRebateExcl;
                                    CHILD.Rebavgamnt			= stock.AvgRebateExcl;
                                    CHILD.Virtualcard			= stock.VirtualCard;
                                    CHILD.IBTType				= "N";
                                    CHILD.SizeItem				= stock.SizeItem;
                                    CHILD.SerialTrack			= stock.SERIALTRACK;
                                    CHILD.TileItem              = stock.TileItem;
                                    CHILD.TileBatchTrack        = stock.TileBatchTrack;

                                    childTable.add(CHILD);

                                    // The document has one line, so the header totals copy that
                                    // line.
                                    MASTER.DetailLines = 1;
                                    MASTER.TotalIncl = CHILD.TotalIncl;
                                    MASTER.TotalExcl = CHILD.TotalExcl;
                                    MASTER.DocVAT = CHILD.TotalVAT;
                                    MASTER.Reference = "NEW ITEM";

                                    documentUtil.SaveSTKDoc(mDB, new documentDB(curActivity), myDB, MASTER, childTable, session.USERCODE);

                                }

                                String mSQL;

                                // The same WHERE serves the count and every page query, so the
                                // page total matches the rows fetched. It only takes barcodes
                                // whose stock and link code pair exists in GSMMASTER and matches
                                // this item.
                                final String mWHERE = " WHERE "
                                        + "EXISTS(SELECT S0.[RECID] FROM "
                                        + "[GSMMASTER] S0 WITH(NOLOCK) WHERE S0.[STOCKCODE]=T0.[STOCKCODE] AND S0.[LINKCODE]=T0.[LINKCODE]" + " ) "
                                        + " AND T0.[STOCKCODE]=" + Utils.QuotedStr(stock.STOCKCODE) + " "
                                        + "AND T0.[LINKCODE]=" + Utils.QuotedStr(stock.LINKCODE) + "  ";

                                final String mFROM2 = "FROM [GSMALTBARCODES] T0 WITH(NOLOCK)",
                                        mORDER2 = " ORDER BY T0.[RECID] ",
                                        mFIELDS2 = "T0.[STOCKCODE], T0.[LINKCODE], T0.[BARCODE], T0.[DESCRIPTION1] ";

                                int MAX_RECORDS = 0;
                                int pages;
                                int mPageSize = ImportTopLimit;
                                int rec_count = 0;

                                mSQL = "SELECT COUNT(T0.[RecID]) AS 'TOT' "  + "  "
                                        + mFROM2 + mWHERE;

                                JsonObject mData2 = GENESIS.connection.GetSQLResultJson(mSQL, "T");

                                if (mData2 != null){
                                    if(Utils.JSON_String(mData2, "CODE").equalsIgnoreCase("0")){

                                        if (mData2.get("RESULT") instanceof JsonArray){
                                            JsonArray js_result = mData2.getAsJsonArray("RESULT");

                                            // If the count query returns several rows, the last
                                            // row's TOT wins.
                                            for(int i = 0; i < js_result.size(); i++){
                                                final JsonObject js_obj = js_result.get(i).getAsJsonObject();
                                                if (js_obj != null){
                                                    MAX_RECORDS = Utils.JSON_Int(js_obj, "TOT");
                                                }
                                            }
                                        }

                                    }
                                }

                                // Pages are rounded up, so 2500 barcodes at 1000 per page gives 3
                                // pages. A count of 0, or a failed count query, gives 0 pages and
                                // no barcode import, yet the result still reports success.
                                pages = (int) Math.ceil((double)MAX_RECORDS / mPageSize);

                                for (int i = 1; i <= pages; i++) {

                                    curActivity.dlg.StatusView(true, "Importing " + "<strong>Alternative Barcodes[" + i + "/" + pages + "]*" + mPageSize + "</strong>" + "...");

                                    // Paging relies on ORDER BY RECID, because SQL Server needs an
                                    // ORDER BY for OFFSET/FETCH and a stable order keeps pages
                                    // from overlapping. The server works out the offset, so with
                                    // page size 1000 page 3 skips 2000 rows.
                                    mSQL = "SELECT  " + mFIELDS2 + "  " + mFROM2 + mWHERE + mORDER2 + " OFFSET (" + i + "-1)*" + mPageSize + " ROWS FETCH NEXT " + mPageSize + " ROWS ONLY;";

                                    mData2 = GENESIS.connection.GetSQLResultJson(mSQL, "T");

                                    if(mData2 != null){
                                        if(Utils.JSON_String(mData2, "CODE").equalsIgnoreCase("0")){
                                            // all ok...
                                            if (mData2.get("RESULT") instanceof JsonArray){
                                                JsonArray js_result = mData2.getAsJsonArray("RESULT");
                                                rec_count += js_result.size();

                                                for(int iRec = 0; iRec < js_result.size(); iRec++){
                                                    final JsonObject js_obj = js_result.get(iRec).getAsJsonObject();
                                                    if (js_obj != null){

                                                        STKAltBarcode MASTER = JSONObjectConvert.JSON2ALTBARCDOE(js_obj);

                                                        // Barcode rows with a blank barcode are not stored
                                                        // locally.
                                                        if (MASTER.BARCODE.isEmpty()){
                                                            continue;
                                                        }

                                                        MASTER.CO					    = new_co;
                                                        MASTER.BRANCH					= new_branch;

                                                        myDB.updateSTKAltBarcodes(MASTER);

                                                    }
                                                }
                                            }
                                        } else {
                                            final String THE_MESSAGE = Utils.JSON_String(mData2, "MESSAGE");
                                        }
                                    }

                                }

                                // Result codes in slot 0 are "0" for success, "X" for no stock
                                // item and "EX" for an exception. Slot 1 holds the message that
                                // onNext shows.
                                mData.append(0, "0");
                                mData.append(1, "Done");

                            } else{
                                mData.append(0, "X");
                                mData.append(1, "Whoops, Stock Not Found From Global...Contact Administrator!");
                            }

                            return mData;
                        } catch (Exception e) {
                            // Exceptions are caught inside the callable and returned as code "EX"
                            // with the message. They reach onNext, not onError.
                            e.fillInStackTrace();
                            mData.append(0, "EX");
                            mData.append(1, e.getMessage());
                        }
                        return mData;

                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(SparseArray<String> mData) {
                            curActivity.dlg.StatusView(false, "");
                            try {
                                if (Utils.Number_Map_String(mData, 0).equalsIgnoreCase("0")){
                                    //SUCCESS
                                    if (stock != null) {

                                        // The typed price and cost are applied only after the
                                        // background work reports success.
                                        stock.CO = GENESIS.CurrentProfile.CO;
                                        stock.BRANCH = GENESIS.CurrentProfile.BRANCH;
                                        stock.DEFAULT_INCL  = price;
                                        stock.LastCostIncl  = cost;

                                        if (stock.DESCRIPTION1.isEmpty()){
                                            curActivity.dlg.ErrorDialog("Whoops, Stock Description Missing!");
                                            return;
                                        }

                                        // The include-family switch becomes the "Y"/"N" family
                                        // flag on the app trigger.
                                        UpdateStock(stock, "NEWSTKMST", swtIncludeFam.isChecked());

                                    } else {
                                        curActivity.dlg.ErrorDialog("Whoops, Stock Not Found From Global...Contact Administrator!");
                                    }

                                } else {
                                    //ERROR
                                    curActivity.dlg.ErrorDialog(Utils.Number_Map_String(mData, 1));
                                }

                            } catch (Exception e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors that escape the callable only hide the status view. No
                            // message is shown.
                            curActivity.dlg.StatusView(false, "");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }

            });


            /*TITLE*/
            final String title_msg = "Import Stock";
            title.setText(Utils.fromHtml(title_msg));

            // The number keyboard reports "0" in slot 0 on success, and its value in slot 2
            // replaces the field text. Any other code shows the message from slot 1.
            txtPrice.setOnClickListener(view13 -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtPrice.getHint()).toString(), true, Utils.String2Double(Objects.requireNonNull(txtPrice.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> mData) {
                            final String mResult = Utils.Number_Map_String(mData, 0);
                            final String mMsg = Utils.Number_Map_String(mData, 1);
                            final String mOrigValue = Utils.Number_Map_String(mData, 2);

                            if (mResult.equalsIgnoreCase("0")) {

                                txtPrice.setText(mOrigValue);

                            } else {
                                curActivity.dlg.ErrorDialog(mMsg);
                            }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtCost.setOnClickListener(view13 -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtCost.getHint()).toString(), true, Utils.String2Double(Objects.requireNonNull(txtCost.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> mData) {
                            final String mResult = Utils.Number_Map_String(mData, 0);
                            final String mMsg = Utils.Number_Map_String(mData, 1);
                            final String mOrigValue = Utils.Number_Map_String(mData, 2);

                            if (mResult.equalsIgnoreCase("0")) {

                                txtCost.setText(mOrigValue);

                            } else {
                                curActivity.dlg.ErrorDialog(mMsg);
                            }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtOnHand.setOnClickListener(view13 -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtOnHand.getHint()).toString(), true, Utils.String2Double(Objects.requireNonNull(txtOnHand.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> mData) {
                            final String mResult = Utils.Number_Map_String(mData, 0);
                            final String mMsg = Utils.Number_Map_String(mData, 1);
                            final String mOrigValue = Utils.Number_Map_String(mData, 2);

                            if (mResult.equalsIgnoreCase("0")) {

                                txtOnHand.setText(mOrigValue);

                            } else {
                                curActivity.dlg.ErrorDialog(mMsg);
                            }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            dialog_new.show();

            // An item with no default price opens the price keyboard as soon as the dialog
            // appears.
            if (stock != null){
                if (stock.DEFAULT_INCL <= 0){
                    txtPrice.performClick();
                }
            }


        } catch (Exception er) {
            dlg.ErrorDialog(er.getMessage());
        }
    }

    /**
     * Fills defaults, gives a blank item a new code, derives the excl costs and saves the master,
     * the price and then the trigger. It stops at the first failed save with an error dialog, so
     * an earlier save stays in place.
     */
    void UpdateStock(STKMaster stock, String mFLAGS, boolean include_family){

        // Company and branch come from the session, replacing the profile values set by the
        // caller.
        stock.CO = session.CO;
        stock.BRANCH = session.BRANCH;

        if(stock.UNITS <= 0){
            stock.UNITS = 1;
        }

        if (stock.PACKSIZE.isEmpty()){
            stock.PACKSIZE = "EACH";
        }

        // This check runs before code generation, so an item with no description never takes a new
        // code.
        if (stock.DESCRIPTION1.isEmpty()){
            curActivity.dlg.ErrorDialog("Whoops, Stock Description Missing!");
            return;
        }

        double _VAT = Utils.sld_GetVATRate(mDB, stock.VATCODE);

        // Only a new item, one with a blank code, gets these default flags and decimal places. An
        // existing item keeps its own.
        if (stock.STOCKCODE.isEmpty()){
            stock.SALEITEM = "Y";
            stock.NegativeQty = "Y";
            stock.PURCHASEITEM = "Y";
            stock.INVENTORYITEM = "Y";
            stock.ChangeSelling = "Y";
            if(stock.IntegrationFlags.isEmpty()) {
                stock.IntegrationFlags = "NNNNNNNNNNNNNN" + "Y";
            }
            stock.COSTDECIMAL = 5;
            stock.SELLDECIMAL = 2;
            stock.QTYDECIMAL = 0;

            // generate codes until one is not yet in use
            final int num_code = 30000;
            // Each pass takes a fresh number from GenerateDocNo until checkSTKMasterCode no longer
            // finds it in use locally.
            do {
                stock.STOCKCODE = mDB.GenerateDocNo(session.CO, session.BRANCH, "STKMST", "STK", num_code);
            } while (myDB.checkSTKMasterCode(stock.CO, stock.BRANCH, stock.STOCKCODE));

        }

        // A zero average cost falls back to the last cost before the excl values are derived.
        if (stock.AvgCostIncl == 0){
            stock.AvgCostIncl = stock.LastCostIncl;
        }

        // Every excl cost is derived from its incl value at the item's VAT rate.
        stock.AvgCostExcl     = Utils.CalculateExcl(stock.AvgCostIncl, _VAT);
        stock.LastCostExcl    = Utils.CalculateExcl(stock.LastCostIncl, _VAT);
        stock.BuyCostExcl     = Utils.CalculateExcl(stock.BuyCostIncl, _VAT);
        stock.ListCostExcl    = Utils.CalculateExcl(stock.ListCostIncl, _VAT);

        // Sell decimals are raised to at least 2, so 0 becomes 2 while 3 stays 3.
        if (stock.SELLDECIMAL <= 2) {
            stock.SELLDECIMAL = 2;
        }


        if (!stock.STOCKCODE.isEmpty()) {
            STKPrice price = null;

            // The first existing price row for PRICECODE is reused and keeps its date, rule,
            // rounding and description. Without one, a new row is filled with defaults.
            List<STKPrice> prices = myDB.getSTKPrices(stock.CO, stock.BRANCH, stock.STOCKCODE, stock.LINKCODE, PRICECODE);
            if (!prices.isEmpty()){
                price = prices.get(0);
            }

            if (price == null) {
                price = new STKPrice();
            }

            if (price.FROMDATE.isEmpty()){
                price.FROMDATE = GENESIS.dateFormat.format(new Date());
            }

            if (price.PriceRule.isEmpty()){
                price.PriceRule = "I";
            }

            if (price.Rounding.isEmpty()){
                price.Rounding = "0";
            }

            price.CO = stock.CO;
            price.BRANCH = stock.BRANCH;
            price.STOCKCODE = stock.STOCKCODE;
            price.LINKCODE = stock.LINKCODE;
            price.PRICECODE = PRICECODE;

            // Both prices are rounded to the item's sell decimals before the price calculation
            // runs.
            price.INCL          = Utils.sg_RoundTo(stock.DEFAULT_INCL, stock.SELLDECIMAL);
            price.EXCL          = Utils.sg_RoundTo(stock.DEFAULT_EXCL, stock.SELLDECIMAL);

            if (price.DESCRIPTION.isEmpty()){
                price.DESCRIPTION = "DEFAULT PRICE";
            }

            if(stock.UNITS <= 0){
                stock.UNITS = 1;
            }

            Utils.CalculateSTKPrice(price, _VAT, stock.LastCostIncl);

            if (!myDB.updateSTKMaster(stock)){
                curActivity.dlg.ErrorDialog("Failed To Save Stock File!");
                return;
            }

            if (!myDB.updateSTKPrice(price)){
                curActivity.dlg.ErrorDialog("Failed To Save Stock Price!");
                return;
            }

            // The trigger records this change under mFLAGS with the family flag as "Y" or "N".
            if (!mDB.createAppTrigger(stock.CO, stock.BRANCH, mFLAGS, "UPDATE", "STKMST", "", stock.STOCKCODE, stock.LINKCODE, stock.DESCRIPTION1, ((!include_family) ? "N" : "Y"), "")){
                curActivity.dlg.ErrorDialog("Failed To Save Trigger!");
                return;
            }

            curActivity.dlg.SuccessDialog("Stock Saved");

            if (dialog_new != null){
                dialog_new.dismiss();
            }

            // The list reloads the last page shown so the saved item appears.
            RefreshMethod(last_page, true);

            // The work is registered under a name keyed by the current app id.
            Utils.RegisterOnceServerWork(curActivity, "ONCE_" + "GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);


        } else {
            curActivity.dlg.ErrorDialog("Stock Code Missing!");
        }

    }



    void CloseActions() {
        vwActions.close(true);
    }


}
