package za.co.melsania.standalonestock.views;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.Date;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.ServerSTKConnection;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKAltSuppliers;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKDailyStats;
import za.co.melsania.genesissystems.model.STKKitMaster;
import za.co.melsania.genesissystems.model.STKKitSales;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.views.selects.SelectSTKQuickScanActivity;
import za.co.melsania.standalonestock.views.stk.STKTransactionsActivity;
import za.co.melsania.standalonestock.views.stk.StockViewActivity;

/**
 * Stock list screen: option dialogs for a stock item, for new stock and for
 * export actions, plus the activity lifecycle callbacks.
 */
public class StockListActivity extends MyAppActivity {

    String PRICECODE;

    private MyAppActivity curActivity;

    hubDB mDB;

    stockDB myDB;

    LOCAL_SESSION session;

    final private ServerSTKConnection serverSTKConnection = new ServerSTKConnection();

    /**
     * Page handed to RefreshMethod so that the list reloads where the user was after a change.
     */
    int last_page = 1;

    /**
     * Starts empty and is passed as a filter to searchSTKMasters when exporting.
     */
    String WH = "";

    /**
     * Each close has its own try, so a failure closing the first database never skips the second.
     * The null checks cover an onCreate that failed before the databases were opened.
     */
    void CloseAllDB() {
        try {
            if (mDB != null) {
                mDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        try {
            if (myDB != null) {
                myDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Shows the per-item options dialog for oDoc: view, add to the quick-scan menu, transactions
     * and delete. A long-press on the title exports the item.
     */
    protected void DocOptions(STKMaster oDoc) {
        try {

            final GenesisDialog dlg2 = new GenesisDialog(curActivity, Gravity.CENTER);

            dlg2.setContentView(R.layout.dlg_profile_tasks);
            TextView title = dlg2.findViewById(R.id.title);
            ImageButton btnClose = dlg2.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dlg2.dismiss());
            Button btn1 = dlg2.findViewById(R.id.btn1);
            Button btn2 = dlg2.findViewById(R.id.btn2);
            Button btn3 = dlg2.findViewById(R.id.btn3);
            Button btn4 = dlg2.findViewById(R.id.btn4);
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);
            btn3.setVisibility(View.VISIBLE);
            btn4.setVisibility(View.VISIBLE);
            btn1.setText(Utils.fromHtml("View"));
            btn2.setText(Utils.fromHtml("Add To Menu"));
            btn3.setText(Utils.fromHtml("Transactions"));
            btn4.setText(Utils.fromHtml("Delete"));

            // Left, Top, Right, Bottom
            btn1.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.open_link_50), null, null);
            btn2.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.add_50), null, null);
            btn3.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.transaction), null, null);
            btn4.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.delete_50), null, null);

            btn1.setOnClickListener(v -> {
                Intent intent = new Intent(curActivity, StockViewActivity.class);
                // All three screens receive the item under the same "STKMASTER" extra key.
                intent.putExtra("STKMASTER", oDoc);
                launchActivity.launch(intent);
                dlg2.dismiss();
            });

            btn2.setOnClickListener(v -> {
                Intent intent = new Intent(curActivity, SelectSTKQuickScanActivity.class);
                intent.putExtra("STKMASTER", oDoc);
                launchActivity.launch(intent);
                dlg2.dismiss();
            });

            btn3.setOnClickListener(v -> {
                    Intent intent = new Intent(curActivity, STKTransactionsActivity.class);
                    intent.putExtra("STKMASTER", oDoc);
                    launchActivity.launch(intent);
                    dlg2.dismiss();
            });

            btn4.setOnClickListener(v -> {
                try {
                    // Deletion is allowed only when Total_STKTxan returns 0 for this CO, BRANCH,
                    // STOCKCODE and LINKCODE. Any other count shows an error and leaves the
                    // options dialog open.
                    int intTotal = myDB.Total_STKTxan(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.LINKCODE);
                    if (intTotal == 0) {
                        boolean status = myDB.deleteSTKMaster(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.LINKCODE);
                        if (status) {
                            // The DELETE trigger is queued only when deleteSTKMaster reports
                            // success. The list refresh and the dismiss below run whether or not
                            // the row was removed.
                            mDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "STKMST", "DELETE", "", "", oDoc.STOCKCODE, oDoc.LINKCODE, "", "", "");
                        }
                        RefreshMethod(last_page, true);
                        dlg2.dismiss();
                    } else {
                        curActivity.dlg.ErrorDialog("Sorry, You can not delete item with transactions!");
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            String TitleStr = "#";
            // The title shows LINKCODE when present, otherwise STOCKCODE. For example, STOCKCODE
            // "A100" with an empty LINKCODE gives "#A100". A null LINKCODE throws here, and the
            // outer catch then shows an error instead of the dialog.
            if (oDoc.LINKCODE.isEmpty()) {
                TitleStr = TitleStr + oDoc.STOCKCODE;
            } else {
                TitleStr = TitleStr + oDoc.LINKCODE;
            }
            title.setText(Utils.fromHtml("<b>" + TitleStr + "</b>"));
            // A long-press on the title exports this one item to the server with its prices,
            // alternates, balances, kit and daily data. Returning false leaves the long-press
            // unconsumed.
            title.setOnLongClickListener(v -> {
                try {
                    curActivity.dlg.StatusView(true, "Exporting to server...");
                    // The callable runs on an io thread and returns a SparseArray. Key 0 holds the
                    // status, where "0" means success. Key 1 holds the message and key 2 an
                    // optional extra. Exceptions are folded into this map with status "E-0006", so
                    // they arrive in onNext rather than onError.
                    Observable.fromCallable(() -> {
                                SparseArray<String> result = new SparseArray<>();

                                try {
                                    if (GENESIS.CurrentProfile == null) {
                                        result.put(0, "E-0006");
                                        result.put(1, "Sorry, App is Not Registered!");
                                        return result;
                                    }

                                    // If either date format or parse fails, both values stay 0 and
                                    // the kit-sales and daily-stats searches run with 0 in those
                                    // positions.
                                    int currentdt = 0;
                                    int curr_ddmmyy = 0;
                                    try {
                                        currentdt = Utils.String2Int(GENESIS.dayNoFormat.format(new Date()));
                                        curr_ddmmyy = Utils.String2Int(GENESIS.APFormat.format(new Date()));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }


                                    List<STKBalance> stkBalances = myDB.getSTKBalances(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE);
                                    // With no stored balance rows, one balance is calculated
                                    // against the item's DEFAULTWH. This keeps the balance list
                                    // passed to UpdateStkMaster from ever being empty.
                                    if (stkBalances.isEmpty()) {
                                        STKBalance stkBalance = myDB.CalcSTKBalance(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.DEFAULTWH);
                                        stkBalances.add(stkBalance);
                                    }
                                    List<STKKitSales> stkKitSales = myDB.searchSTKKitSales(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, curr_ddmmyy, currentdt, "", 0, 0);
                                    List<STKDailyStats> stkDailyStats = myDB.searchSTKDailyStats(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, curr_ddmmyy, currentdt, "", 0, 0);
                                    List<STKKitMaster> stkKitMasters = myDB.searchSTKKitMaster(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, "", 0, 0);
                                    List<STKPrice> stkprices = myDB.getSTKPrices(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.LINKCODE);
                                    List<STKAltBarcode> stkAltBarcodes = myDB.getSTKAltBarcodes(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.LINKCODE);
                                    List<STKAltStockCode> stkAltStockCodes = myDB.getSTKAltStockCodes(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.LINKCODE);
                                    List<STKAltSuppliers> stkAltSuppliers = myDB.getSTKAltSuppliers(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.LINKCODE);

                                    // The server's map is passed through unchanged and must use
                                    // the same key layout as the local error results.
                                    return serverSTKConnection.UpdateStkMaster(oDoc.CO, oDoc.BRANCH, oDoc, stkprices, stkAltSuppliers, stkAltBarcodes, stkAltStockCodes, stkBalances, stkKitSales, stkDailyStats, stkKitMasters);
                                } catch (Exception e) {
                                    e.fillInStackTrace();
                                    result.put(0, "E-0006");
                                    result.put(1, e.getMessage());
                                    result.put(2, "");
                                    return result;
                                }
                            }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

                                @Override
                                public void onComplete() {
                                }

                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Only failures that escape the callable's own catch reach
                                    // this handler.
                                    curActivity.dlg.ErrorDialog(e.getMessage());
                                }

                                @Override
                                public void onNext(SparseArray<String> smap) {
                                    try {
                                        curActivity.dlg.StatusView(false, "");

                                        String status = Utils.Number_Map_String(smap, 0);
                                        String message = Utils.Number_Map_String(smap, 1);
                                        // A missing or empty status is treated as a failure, the
                                        // same as any non-"0" code.
                                        if (!status.isEmpty()) {
                                            if (status.equalsIgnoreCase("0")) {
                                                // The list is refreshed only after the success
                                                // dialog closes or reports an error.
                                                curActivity.dlg.SuccessDialog(message, new DialogUtils.DialogListenerCallback() {
                                                    @Override
                                                    public void onClose() {
                                                        RefreshMethod(last_page, true);
                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        RefreshMethod(last_page, true);
                                                    }
                                                });
                                            } else {
                                                curActivity.dlg.ErrorDialog(message);
                                            }
                                        } else {
                                            curActivity.dlg.ErrorDialog(message);
                                        }
                                    } catch (Exception e) {
                                        curActivity.dlg.ErrorDialog(e.getMessage());
                                    }
                                }
                            });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
                return false;
            });
            dlg2.show();


        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Offers the two ways to start a new stock item, "Normal" and "Empty", after closing any open
     * actions.
     */
    protected void NewStockOptions() {
        try {
            CloseActions();
            final GenesisDialog dlg2 = new GenesisDialog(curActivity, Gravity.CENTER);

            dlg2.setContentView(R.layout.dlg_profile_tasks);
            TextView title = dlg2.findViewById(R.id.title);
            ImageButton btnClose = dlg2.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dlg2.dismiss());
            Button btn1 = dlg2.findViewById(R.id.btn1);
            Button btn2 = dlg2.findViewById(R.id.btn2);
            Button btn3 = dlg2.findViewById(R.id.btn3);
            Button btn4 = dlg2.findViewById(R.id.btn4);
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);
            // Only two choices are offered here, so the third and fourth buttons stay hidden.
            btn3.setVisibility(View.GONE);
            btn4.setVisibility(View.GONE);
            btn1.setText(Utils.fromHtml("Normal"));
            btn2.setText(Utils.fromHtml("Empty"));
            btn3.setText(Utils.fromHtml("Transactions"));
            btn4.setText(Utils.fromHtml("Delete"));

            // Left, Top, Right, Bottom
            btn1.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.product_64), null, null);
            btn2.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.used_product_64), null, null);

            btn1.setOnClickListener(v -> {
                // The chooser is dismissed before EditStock, passing "N" for Normal or "E" for
                // Empty.
                dlg2.dismiss();
                EditStock("N");

            });
            btn2.setOnClickListener(v -> {
                dlg2.dismiss();
                EditStock("E");
            });

            title.setText(Utils.fromHtml("<b>New</b>"));
            dlg2.show();


        } catch (Exception e) {

            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Export dialog for all listed stock. Each choice queues one app trigger per matching item on
     * an io thread and then refreshes the list.
     */
    protected void DocAllOptions() {
        try {
            CloseActions();
            final GenesisDialog dlg2 = new GenesisDialog(curActivity, Gravity.CENTER);

            dlg2.setContentView(R.layout.dlg_profile_tasks);
            TextView title = dlg2.findViewById(R.id.title);
            ImageButton btnClose = dlg2.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dlg2.dismiss());
            Button btn1 = dlg2.findViewById(R.id.btn1);
            Button btn2 = dlg2.findViewById(R.id.btn2);
            Button btn3 = dlg2.findViewById(R.id.btn3);
            Button btn4 = dlg2.findViewById(R.id.btn4);
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);
            btn3.setVisibility(View.GONE);
            btn4.setVisibility(View.GONE);
            btn1.setText(Utils.fromHtml("Stock\n(Only)"));
            btn2.setText(Utils.fromHtml("Stock\n(Family)"));

            // Left, Top, Right, Bottom
            btn1.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.open_link_50), null, null);
            btn2.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.open_link_50), null, null);


            // "Stock (Only)" queues an STKMST UPDATE trigger for every item that matches the
            // session CO and BRANCH plus the current PRICECODE and WH, with flag "N". An empty
            // search result still reports "Done" without creating any trigger.
            btn1.setOnClickListener(v -> {
                try {
                    curActivity.dlg.StatusView(true, "Creating triggers to export...");
                    Observable.fromCallable(() -> {
                                SparseArray<String> result = new SparseArray<>();
                                try {
                                    if (GENESIS.CurrentProfile == null) {
                                        result.put(0, "E-0006");
                                        result.put(1, "Sorry, App is Not Registered!");
                                        return result;
                                    }
                                    List<STKMaster> oSTKList = myDB.searchSTKMasters(session.CO, session.BRANCH, PRICECODE, WH, "", 0, 0);
                                    for (STKMaster oSTK : oSTKList) {
                                        mDB.createAppTrigger(oSTK.CO, oSTK.BRANCH, "STKMST", "UPDATE", "STKMST", "", oSTK.STOCKCODE, oSTK.LINKCODE, oSTK.DESCRIPTION1, "N", "");
                                    }
                                    result.put(0, "0");
                                    result.put(1, "Done");
                                    return result;
                                } catch (Exception e) {
                                    e.fillInStackTrace();
                                    result.put(0, "E-0006");
                                    result.put(1, e.getMessage());
                                    result.put(2, "");
                                    return result;
                                }
                            }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

                                @Override
                                public void onComplete() {
                                }

                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    curActivity.dlg.ErrorDialog(e.getMessage());
                                }

                                @Override
                                public void onNext(SparseArray<String> smap) {
                                    try {
                                        curActivity.dlg.StatusView(false, "");

                                        String status = Utils.Number_Map_String(smap, 0);
                                        String message = Utils.Number_Map_String(smap, 1);
                                        if (!status.isEmpty()) {
                                            if (status.equalsIgnoreCase("0")) {
                                                // On success the list is refreshed without a
                                                // message, and the export dialog stays open.
                                                RefreshMethod(last_page, true);
                                            } else {
                                                curActivity.dlg.ErrorDialog(message);
                                            }
                                        } else {
                                            curActivity.dlg.ErrorDialog(message);
                                        }
                                    } catch (Exception e) {
                                        curActivity.dlg.ErrorDialog(e.getMessage());
                                    }
                                }
                            });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            btn2.setOnClickListener(v -> {
                try {
                    curActivity.dlg.StatusView(true, "Creating triggers to export...");
                    Observable.fromCallable(() -> {
                                SparseArray<String> result = new SparseArray<>();
                                try {
                                    if (GENESIS.CurrentProfile == null) {
                                        result.put(0, "E-0006");
                                        result.put(1, "Sorry, App is Not Registered!");
                                        return result;
                                    }
                                    List<STKMaster> oSTKList = myDB.searchSTKMasters(session.CO, session.BRANCH, PRICECODE, WH, "", 0, 0);
                                    for (STKMaster oSTK : oSTKList) {
                                        // This differs from the "Stock (Only)" loop only in the
                                        // trigger name NEWSTKMST and the flag "Y".
                                        mDB.createAppTrigger(oSTK.CO, oSTK.BRANCH, "NEWSTKMST", "UPDATE", "STKMST", "", oSTK.STOCKCODE, oSTK.LINKCODE, oSTK.DESCRIPTION1, "Y", "");
                                    }
                                    result.put(0, "0");
                                    result.put(1, "Done");
                                    return result;
                                } catch (Exception e) {
                                    e.fillInStackTrace();
                                    result.put(0, "E-0006");
                                    result.put(1, e.getMessage());
                                    result.put(2, "");
                                    return result;
                                }
                            }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

                                @Override
                                public void onComplete() {
                                }

                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    curActivity.dlg.ErrorDialog(e.getMessage());
                                }

                                @Override
                                public void onNext(SparseArray<String> smap) {
                                    try {
                                        curActivity.dlg.StatusView(false, "");

                                        String status = Utils.Number_Map_String(smap, 0);
                                        String message = Utils.Number_Map_String(smap, 1);
                                        if (!status.isEmpty()) {
                                            if (status.equalsIgnoreCase("0")) {
                                                RefreshMethod(last_page, true);
                                            } else {
                                                curActivity.dlg.ErrorDialog(message);
                                            }
                                        } else {
                                            curActivity.dlg.ErrorDialog(message);
                                        }
                                    } catch (Exception e) {
                                        curActivity.dlg.ErrorDialog(e.getMessage());
                                    }
                                }
                            });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            title.setText(Utils.fromHtml("Export <b>Stock</b>"));
            dlg2.show();


        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_list);
        try {
            // curActivity must be set before Binding and before any dlg use. DialogUtils must
            // exist before StatusView, and both databases and the session must exist before DB_INI
            // and the load calls.
            curActivity = this;
            // Init Controls.
            Binding();
            curActivity.setTitle("Stock List");
            curActivity.dlg = new DialogUtils(curActivity);
            myDB = new stockDB(curActivity);
            mDB = new hubDB(curActivity);
            session = new LOCAL_SESSION(this);
            // Init DB & Views.
            curActivity.dlg.StatusView(true,"Please wait...");
            DB_INI();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
        }


    }

    @Override
    public void onBackPressed() {
        // The back press is handed entirely to Out, and super is not called here.
        Out();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The databases are closed only when the activity is destroyed, not on pause.
        CloseAllDB();
    }
}
