/*
 * Lists local stock master records in a paged grid and is the hub for creating, importing,
 * exporting and deleting stock. Searches run on an RxJava I/O thread through stockDB and return to
 * the main thread, where ShowPagination builds the page buttons and a fresh grid adapter is set.
 * An unmatched numeric search falls through to CheckGlobal, which looks the barcode up on the
 * server and opens the import dialog, saves the item, or opens manual capture. UpdateStock is the
 * shared save step and writes master, price and app trigger in that order. The bulk imports page
 * through server tables 1,000 rows at a time with GENESIS.API_LICENSE_SKIP temporarily set to "Y".
 * State shared across methods (query, last_page, PRICECODE, WH, dialog_new) lives in fields, and
 * onCreate must create the dialog helper, both databases and the session before the loaders run.
 */
package za.co.melsania.standalonestock.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.DocumentUtil;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.ServerSTKConnection;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKQuickScan;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.views.stk.NewStockActivity;
import za.co.melsania.standalonestock.views.widgets.GridStockAdapter;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import com.google.android.material.textfield.TextInputLayout;
import za.co.melsania.genesissystems.model.SysTax;
import za.co.melsania.genesissystems.widgets.adapter.spVATadapter;
import za.co.melsania.standalonestock.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.Date;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKDocDet;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKAltSuppliers;
import za.co.melsania.genesissystems.model.STKDailyStats;
import za.co.melsania.genesissystems.model.STKKitMaster;
import za.co.melsania.genesissystems.model.STKMstSize;
import za.co.melsania.genesissystems.model.STKTxan;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import android.Manifest;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.HashMap;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKKitSales;
import za.co.melsania.standalonestock.views.selects.SelectSTKQuickScanActivity;
import za.co.melsania.standalonestock.views.stk.STKTransactionsActivity;
import za.co.melsania.standalonestock.views.stk.StockViewActivity;

/**
 * Screen activity that is also its own curActivity. Every curActivity call therefore reaches this
 * same instance and its dlg helper, so dlg and curActivity.dlg are one object.
 */
public class StockListActivity extends MyAppActivity {
    /**
     * Set to this at the start of onCreate's try block. Every dialog, database helper and child
     * Intent is built from it, so it is null until onCreate has run that far.
     */
    private MyAppActivity curActivity;
    /**
     * Saves the stock adjustment document that NewStock builds when a positive opening quantity is
     * entered.
     */
    DocumentUtil documentUtil = new DocumentUtil();
    /**
     * Used only by the long-press export in DocOptions to push one item and its related rows to
     * the server. Barcode lookups go through conSTK instead.
     */
    private final ServerSTKConnection serverSTKConnection = new ServerSTKConnection();
    /**
     * Views found in loadMain_Controls and loadEmpty_Controls. They stay null until onCreate has
     * called those loaders.
     */
    private FloatingActionMenu vwActions;
    private GridView listDoc;
    TextView txtFooter;
    private LinearLayout vwPager;
    /**
     * Local stock tables. They are searched for the grid and written by every save and import.
     * After each search they expose PAGE_NUM, TOTAL_PAGES and DBERROR, which the observer reads.
     */
    stockDB myDB;
    /**
     * Hub database, used here for the VAT tables, document-number generation and the app triggers
     * written after each change.
     */
    hubDB mDB;
    /**
     * Supplies company, branch, user, price code and default warehouse. DB_INI reads it, so it
     * must be created before DB_INI runs.
     */
    LOCAL_SESSION session;
    /**
     * Holds the dialog currently open from PromptBarcode, EditStock or NewStock. UpdateStock
     * dismisses whatever it holds after a successful save. Each of those methods overwrites it
     * when it opens, so it always points at the newest one.
     */
    GenesisDialog dialog_new;
    private TextInputEditText edtWords;
    private View EmptyView;
    private TextView MessageEmpty;

    /**
     * Page most recently requested from RefreshMethod. Saves, deletes and returning child screens
     * reload this page so the user stays where they were.
     */
    int last_page =1;
    /**
     * Rows per grid page, passed to searchSTKMasters.
     */
    int page_max = 25;
    /**
     * True while a grid search is running. RefreshMethod drops further calls until onNext or
     * onError clears it.
     */
    boolean searching = false;
    /**
     * Current search text, passed unchanged to searchSTKMasters. It is set from the WORD extra,
     * the search box, the keyboard popup or a barcode scan.
     */
    String query = "";

    /**
     * Must run after session exists and before loadMain_Controls, which copies query into the
     * search box and runs the first search. GENESIS is only initialised, and its local parameters
     * loaded, when it reports that a restart is needed.
     */
    void DB_INI() {
        Bundle arguments = getIntent().getExtras();

        if (arguments != null) {
            // A WORD extra pre-fills the search. Because that makes query non-empty, the first
            // search is then allowed to start a global lookup when nothing local matches.
            if (arguments.containsKey("WORD"))
                query = arguments.getString("WORD");
        }

        //if RESTART OR STARTUP
        if (GENESIS.NeedsRestart()) {
            // ini is called before LoadLocalParameters, using the session's app id and module.
            GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);
        }
    }

    /**
     * Finishes the activity without setting a result. It is used by the header power icon and the
     * back key.
     */
    void Out() {
        curActivity.finish();
    }

    void loadHeader_Controls() {
        ImageView btnExit = findViewById(za.co.melsania.genesissystems.R.id.btnPower);
        TextView txtHeader = findViewById(za.co.melsania.genesissystems.R.id.txtHeader);
        // The title passes through Utils.fromHtml, so any HTML in it is rendered. onCreate sets it
        // to "Stock List" before this runs.
        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));
        btnExit.setOnClickListener(v -> Out());
    }

    /**
     * Cached so that ShowRecords can swap between the grid and the empty-state panel.
     */
    void loadEmpty_Controls() {
        EmptyView = findViewById(za.co.melsania.genesissystems.R.id.EmptyForm);
        MessageEmpty = findViewById(za.co.melsania.genesissystems.R.id.txtEmpty);
    }

    /**
     * Wires the search box, the scanner and the floating action menu, then runs the first search.
     * The busy indicator turned on here is turned off by RefreshMethod's observer once results
     * arrive. An exception while binding is shown as a long Toast, not a dialog.
     */
    void loadMain_Controls() {
        try {
            curActivity.dlg.StatusView(true, "Loading Records...");
            edtWords = findViewById(za.co.melsania.standalonestock.R.id.edtWords);
            listDoc = findViewById(za.co.melsania.genesissystems.R.id.lstEvents);
            vwActions = findViewById(za.co.melsania.genesissystems.R.id.vwActions);
            FloatingActionButton subNew = findViewById(za.co.melsania.genesissystems.R.id.subNew);
            FloatingActionButton subTobacco = findViewById(za.co.melsania.genesissystems.R.id.subImport);
            FloatingActionButton subQuickMenu = findViewById(za.co.melsania.standalonestock.R.id.subNewLocal);
            FloatingActionButton subQuickMenuExport = findViewById(za.co.melsania.standalonestock.R.id.subExport);
            FloatingActionButton subQuickMenuExportCSV = findViewById(za.co.melsania.genesissystems.R.id.subExportCSV);
            // Menu wiring: subNew asks for a barcode to check, subNewLocal chooses normal or empty
            // stock, subImport runs the full server import, subExport creates export triggers, and
            // subExportCSV writes a CSV file.
            subNew.setOnClickListener(view -> PromptBarcode());
            subQuickMenu.setOnClickListener(View -> NewStockOptions());
            subTobacco.setOnClickListener(view -> actImportRecord());
            subQuickMenuExport.setOnClickListener(View -> DocAllOptions());
            subQuickMenuExportCSV.setOnClickListener(View -> actExportCSVRecord());
            vwPager = findViewById(za.co.melsania.standalonestock.R.id.pagePager);
            txtFooter = findViewById(za.co.melsania.standalonestock.R.id.txtFooter);
            // A scanned barcode replaces the query and reloads page 1 with global lookup allowed.
            // An unknown numeric barcode therefore leads to CheckGlobal.
            curActivity.setOnScanListener((text, barcode) -> {
                query = text;
                RefreshMethod(1, false);
            });
            // Enter, numpad Enter and the search key all commit the typed text on key-down. Other
            // keys, and key-up events, return false so normal editing still works.
            edtWords.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        case KeyEvent.KEYCODE_SEARCH:
                            // The text is trimmed before searching, so leading or trailing spaces
                            // do not become part of the query.
                            query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                            RefreshMethod(1, false);
                            return true;
                    }
                }
                return false;
            });
            // Shows the WORD extra, or empty text, before the first search runs.
            edtWords.setText(query);
            edtWords.setOnClickListener(View -> {
                try {
                    // Tapping opens the app's full on-screen keyboard. Its callback returns slot 0
                    // as the response code ("0" means accepted), slot 1 as an error message and
                    // slot 2 as the entered text.
                    Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> map) {
                            String
                                    RESPONSE = Utils.Number_Map_String(map, 0),
                                    ERRORM = Utils.Number_Map_String(map, 1),
                                    MESSAGE = Utils.Number_Map_String(map, 2);

                            // On acceptance the text becomes both the box content and the query,
                            // and page 1 reloads with global lookup allowed. Focus then returns to
                            // the box so Enter works next.
                            if (RESPONSE.equalsIgnoreCase("0")) {
                                edtWords.setText(MESSAGE);
                                query = MESSAGE;
                                RefreshMethod(1, false);
                                edtWords.requestFocus();
                            } else {
                                // A non-"0" response shows the keyboard's error text and leaves
                                // the query unchanged.
                                curActivity.dlg.ErrorDialog(ERRORM);
                            }
                        }

                        @Override
                        public void onActionError(Throwable throwable) {
                            curActivity.dlg.ErrorDialog(throwable.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            // ignore_new is query.isEmpty(). A plain launch shows all matches for an empty query.
            // A launch with a WORD extra allows CheckGlobal when that word is numeric and matches
            // nothing locally.
            RefreshMethod(1, query.isEmpty());
            edtWords.requestFocus();
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread. When the device reports no
     * camera it shows an error instead of scanning.
     */
    void OpenScanner() {
        runOnUiThread(() -> {
            try {
                if (!Utils.isCameraAvailable(curActivity)) {
                    curActivity.dlg.ErrorDialog("Whoops, no camera found on the device!");
                } else {
                    curActivity.ScanBarcode();
                }
            } catch (Throwable t) {
                t.fillInStackTrace();
                curActivity.dlg.ErrorDialog(t.getMessage());
            }
        });
    }


    /**
     * Server connection used by CheckGlobal: the server stock master is searched first, then the
     * global stock master.
     */
    ServerSTKConnection conSTK = new ServerSTKConnection();

    /**
     * Toggles between the grid and the empty panel. The empty message is set on every call so it
     * is in place whenever the panel appears.
     */
    private void ShowRecords(boolean status) {
        MessageEmpty.setText(Utils.fromHtml("No Stock Found!!"));
        if (status) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads myDB.PAGE_NUM and TOTAL_PAGES from the search that produced objects, so it must run
     * after that search. With several pages it shows "<<" (page 1) unless on page 1, the previous
     * page, the current page (no click handler), the next page if one exists, and ">>" (last page)
     * unless on the last page. Examples: page 3 of 5 gives << 2 3 4 >>, page 1 of 5 gives 1 2 >>,
     * and page 5 of 5 gives << 4 5.
     */
    private void ShowPagination(int current_page, List<STKMaster> objects) {
        if (myDB.TOTAL_PAGES > 0) {
            // The footer shows, for example, "3/5" in bold.
            txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
            vwPager.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
            // A single page gets only the footer, because the pager was already cleared above.
            if (myDB.TOTAL_PAGES > 0 && myDB.TOTAL_PAGES != 1) {
                // A requested page beyond the last page adds no buttons.
                if (current_page <= myDB.TOTAL_PAGES) {
                    // Exclusive upper bound for the next-page loop, so at most one page after the
                    // current one is offered.
                    int next = current_page + 2;
                    if (current_page > 1) {
                        Button button = new Button(curActivity);
                        button.setLayoutParams(params);
                        // Each button carries its target page in its tag. The click handler reads
                        // the tag back and reloads that page with the global lookup suppressed.
                        button.setTag(1);
                        button.setText("<<");
                        button.setHint("First Page");
                        button.setOnClickListener(v -> {
                            int page = (int) v.getTag();
                            RefreshMethod(page, true);
                        });
                        vwPager.addView(button);
                        // This loop runs once, for current_page - 1. Inside this branch
                        // current_page > 1, so i is at least 1.
                        for (int i = current_page - 1; i < current_page; i++) {
                            if (i > 0) {
                                Button btnPrev = new Button(curActivity);
                                btnPrev.setLayoutParams(params);
                                btnPrev.setTag(i);
                                btnPrev.setText(String.valueOf(i));
                                btnPrev.setHint("Page " + i);
                                btnPrev.setOnClickListener(v -> {
                                    int page = (int) v.getTag();
                                    RefreshMethod(page, true);
                                });
                                vwPager.addView(btnPrev);
                            }
                        }
                        // Both branches add the same non-clickable current-page button, created
                        // with the theme's buttonStyle attribute.
                        if (current_page == myDB.TOTAL_PAGES) {
                            Button btnCurrent = new Button(curActivity, null,
                                    za.co.melsania.standalonestock.R.attr.buttonStyle);
                            btnCurrent.setLayoutParams(params);
                            btnCurrent.setTag(current_page);
                            btnCurrent.setText(String.valueOf(current_page));
                            btnCurrent.setHint("Page " + current_page);
                            vwPager.addView(btnCurrent);
                        } else {
                            Button btnCurrent = new Button(curActivity, null,
                                    za.co.melsania.standalonestock.R.attr.buttonStyle);
                            btnCurrent.setLayoutParams(params);
                            btnCurrent.setTag(current_page);
                            btnCurrent.setText(String.valueOf(current_page));
                            btnCurrent.setHint("Page " + current_page);
                            vwPager.addView(btnCurrent);
                        }
                    } else {
                        Button btnCurrent = new Button(curActivity, null,
                                za.co.melsania.standalonestock.R.attr.buttonStyle);
                        btnCurrent.setLayoutParams(params);
                        btnCurrent.setTag(current_page);
                        btnCurrent.setText(String.valueOf(current_page));
                        btnCurrent.setHint("Page " + current_page);
                        vwPager.addView(btnCurrent);
                    }
                    // Adds current_page + 1 only when it does not pass TOTAL_PAGES.
                    for (int i = current_page + 1; i < next; i++) {
                        if (i <= myDB.TOTAL_PAGES) {
                            Button btnNext = new Button(curActivity);
                            btnNext.setLayoutParams(params);
                            btnNext.setTag(i);
                            btnNext.setText(String.valueOf(i));
                            btnNext.setHint("Page " + i);
                            btnNext.setOnClickListener(v -> {
                                int page = (int) v.getTag();
                                RefreshMethod(page, true);
                            });
                            vwPager.addView(btnNext);
                        }
                    }
                    // ">>" is tagged with TOTAL_PAGES, so it jumps straight to the last page.
                    if (current_page < myDB.TOTAL_PAGES) {
                        Button button = new Button(curActivity);
                        button.setLayoutParams(params);
                        button.setTag(myDB.TOTAL_PAGES);
                        button.setText(">>");
                        button.setHint("Last Page");
                        button.setOnClickListener(v -> {
                            int page = (int) v.getTag();
                            RefreshMethod(page, true);
                        });
                        vwPager.addView(button);
                    }
                }
            }
        } else {
            // With zero total pages the footer shows how many rows came back instead, for example
            // "Records 0" for an empty result, and no page buttons are shown.
            txtFooter.setText(Utils.fromHtml("Records <b>" + objects.size() + "</b>"));
            vwPager.removeAllViews();
        }
    }

    /**
     * Price code and warehouse resolved by the last RefreshMethod or CSV export. UpdateStock and
     * DocAllOptions reuse them, so they depend on a search having run. PRICECODE starts null and
     * WH starts empty.
     */
    String PRICECODE;
    String WH = "";

    /**
     * Loads one page of matching stock in the background, then rebuilds pager, grid and empty
     * state on the main thread. last_page is recorded before the busy check, so a dropped call
     * still updates the page that later reloads return to. ignore_new suppresses the global
     * barcode lookup that an empty result for a numeric query would otherwise start.
     */
    private void RefreshMethod(final int current_page, final boolean ignore_new) {
        last_page = current_page;
        if (!searching) {
            curActivity.dlg.StatusView(true, "Loading Records...");
            // The callable runs on an RxJava I/O thread and sets searching itself. Its list is
            // delivered to onNext on the main thread.
            Observable.fromCallable(() -> {
                this.searching = true;
                curActivity.dlg.StatusView(true, "Loading Records...");
                List<STKMaster> objects = new ArrayList<>();
                try {
                    // Price code fallback order is the session price code, then entry 6 of
                    // GENESIS.BR_Param, then "01". The warehouse falls back once to entry 1 of
                    // BR_Param and may stay empty.
                    PRICECODE = session.PRICECODE;
                    WH = session.DEFWH;

                    if(PRICECODE.isEmpty())
                        PRICECODE = Utils.Number_Map_String(GENESIS.BR_Param, 6);
                    if(PRICECODE.isEmpty())
                        PRICECODE = "01";

                    if (WH.isEmpty())
                        WH = Utils.Number_Map_String(GENESIS.BR_Param, 1);

                    // An exception here leaves objects as the empty list created above, so onNext
                    // still runs and shows the empty panel. Errors reported by the database are
                    // read from myDB.DBERROR in onNext.
                    objects = myDB.searchSTKMasters(session.CO, session.BRANCH, PRICECODE, WH, query, current_page, page_max);
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
                return objects;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<STKMaster>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(final List<STKMaster> objects) {
                    // Cleared first, so a new search can start even if building the views below
                    // throws.
                    searching = false;
                    try {
                        ShowPagination(current_page, objects);
                        // A new adapter is made for every page. The item click handler reads
                        // through the objAdapter field, which points at the newest adapter.
                        objAdapter = new GridStockAdapter(true, myDB, curActivity, WH,objects);
                        listDoc.setAdapter(objAdapter);
                        listDoc.setOnItemClickListener((parent, itemView, position, id) -> {
                            try {
                                STKMaster obj = objAdapter.getItem(position);
                                if (obj != null) {
                                    DocOptions(obj);
                                } else {
                                    curActivity.dlg.ErrorDialog("Invalid Quick Menu");
                                }
                            } catch (Exception e) {
                                e.fillInStackTrace();
                            }
                        });
                        // An empty result shows the "No Stock Found!!" panel, otherwise the grid.
                        ShowRecords(!objects.isEmpty());
                        if (!myDB.DBERROR.isEmpty()) {
                            curActivity.dlg.ErrorDialog(myDB.DBERROR);
                        } else {
                            // Only an empty result for a non-empty query can lead to a global
                            // lookup. The query is written back into the box so a scanned code is
                            // visible.
                            if (!query.isEmpty() && objects.isEmpty()) {
                                edtWords.setText(query);
                                if (!ignore_new) {
                                    // Only numeric queries are treated as barcodes. For example,
                                    // "12345" with no local match goes to CheckGlobal, while
                                    // "cola" just shows the empty panel.
                                    if (!query.isEmpty() && Utils.isNumber(query)) {
                                        CheckGlobal(query);
                                    }
                                }
                            }
                        }
                        // Ends the busy indicator after a successful rebuild. The catch below ends
                        // it when the rebuild throws.
                        curActivity.dlg.StatusView(false, "");
                    } catch (Exception e) {
                        ShowRecords(false);
                        curActivity.dlg.ErrorDialog(e.getMessage());
                        curActivity.dlg.StatusView(false, "");
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Clears searching so later RefreshMethod calls are not blocked.
                    curActivity.dlg.ErrorDialog(e.getMessage());
                    searching = false;
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * Looks a barcode up on the server and routes the result. A server stock master hit is saved
     * locally through UpdateStock, a global stock master hit opens the NewStock import dialog, and
     * no hit opens NewStockActivity for manual capture. The lookup runs with the license check
     * bypassed and, when no user is signed in, user code "T". Both globals are restored in
     * finally, even if the lookup throws.
     */
    void CheckGlobal(final String barcode) {
        curActivity.dlg.StatusView(true, "Looking For Stock <strong>" + barcode + "</strong>");
        Observable.fromCallable(() -> {
            STKMaster result = null;
            //SKIP AUTHORISATION
            String LOCAL_LICENSE = GENESIS.API_LICENSE_SKIP;
            String LOCAl_USER = GENESIS.CURRENT_USERCODE;
            try {
                GENESIS.API_LICENSE_SKIP = "Y";
                if (LOCAl_USER.isEmpty())
                    GENESIS.CURRENT_USERCODE = "T";

                //FIRST CHECK STK MASTER
                result = conSTK.SearchStkMaster(barcode, PRICECODE);
                //AND THEN THE GLOBAL STOCK MASTER
                if (result == null) {
                    // Hits from the global table are flagged GSM so onNext can tell them apart
                    // from server stock master hits.
                    result = conSTK.SearchGSMMaster(barcode, PRICECODE);
                    result.GSM = true;
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            } finally {
                //RESET AUTHORISATION VARS
                GENESIS.API_LICENSE_SKIP = LOCAL_LICENSE;
                GENESIS.CURRENT_USERCODE = LOCAl_USER;
            }
            // RxJava 3's fromCallable cannot emit null. A null result therefore reaches onError as
            // an exception, and onError opens manual capture.
            return result;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<STKMaster>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(final STKMaster obj) {
                curActivity.dlg.StatusView(false, "");
                try {
                    if (obj != null) {
                        // The active profile's company and branch, and the barcode that was
                        // searched, are stamped on the record before either path uses it.
                        // UpdateStock later overwrites company and branch from the session.
                        obj.CO = GENESIS.CurrentProfile.CO;
                        obj.BRANCH = GENESIS.CurrentProfile.BRANCH;
                        obj.BARCODE = barcode;
                        if (obj.GSM) {
                            NewStock(obj);
                        } else {
                            // Server stock master hits are saved immediately under the STKMST
                            // trigger flag, with the family option off.
                            UpdateStock(obj, "STKMST", false);
                        }
                    } else {
                        QueryStock(barcode);
                    }
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                curActivity.dlg.StatusView(false, "");
                // Any failure, including a null lookup result, falls back to manual capture with
                // the barcode pre-filled.
                QueryStock(barcode);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Opens NewStockActivity with the barcode as the BARCODE extra. Its result comes back through
     * launchActivity, like the other child screens.
     */
    void QueryStock(String barcode) {
        //QUERY STOCK
        CloseActions();
        Intent intent = new Intent(curActivity, NewStockActivity.class);
        intent.putExtra("BARCODE", barcode);
        launchActivity.launch(intent);
    }
    /**
     * Shared result handler for every child screen opened here, registered in a field initialiser
     * so it exists before the activity starts. It first reloads last_page, whatever the result. It
     * then reads Status, plus Message or MSG (MSG wins when both exist). Status "1" shows the
     * message as an error. "XX" forwards XX to this screen's caller and finishes. "0" shows any
     * message as success and, when STKQUICKSCAN and STKMASTER extras are both present, adds the
     * item to that quick menu.
     */
    protected final ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // The reload comes before any result handling, so a cancelled child
                            // screen still refreshes the grid.
                            RefreshMethod(last_page, true);
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Intent Data = result.getData();

                                if (Data != null) {
                                    Bundle extras = Data.getExtras();
                                    String rs = "", msg = "";

                                    if (extras != null) {
                                        if (extras.containsKey("Status"))
                                            rs = extras.getString("Status");
                                        if (extras.containsKey("Message"))
                                            msg = extras.getString("Message");
                                        if (extras.containsKey("MSG"))
                                            msg = extras.getString("MSG");
                                    }

                                    // rs is only non-empty when extras were present, so the "0"
                                    // branch can read extras safely. An empty or unknown status
                                    // does nothing beyond the reload.
                                    switch (Objects.requireNonNull(rs).trim()) {
                                        case "1":
                                            if (!Objects.requireNonNull(msg).isEmpty())
                                                curActivity.dlg.ErrorDialog(msg);
                                            break;
                                        // XX makes this screen finish as well, passing the same
                                        // status up to its own caller with an empty message.
                                        case "XX":
                                            Intent intent = new Intent();
                                            intent.putExtra("Status", "XX");
                                            intent.putExtra("Message", "");
                                            curActivity.setResult(Activity.RESULT_OK, intent);
                                            curActivity.finish(); //FORCE QUIT
                                            break;
                                        case "0":
                                            if (!Objects.requireNonNull(msg).isEmpty())
                                                curActivity.dlg.SuccessDialog(msg);
                                            if (extras.containsKey("STKQUICKSCAN") && extras.containsKey("STKMASTER")) {
                                                STKQuickScan quickScan = (STKQuickScan) extras.get("STKQUICKSCAN");
                                                STKMaster stockItem = (STKMaster) extras.get("STKMASTER");
                                                if (quickScan != null && stockItem != null) {
                                                    // Builds a quick menu sub-entry of item type "S"
                                                    // with quantity 1 and button sequence 0. It is keyed
                                                    // by the stock's company, branch, stock code and
                                                    // link code under the chosen menu code, and labelled
                                                    // with the stock description.
                                                    STKQuickScan sub = new STKQuickScan();
                                                    sub.CO = stockItem.CO;
                                                    sub.BRANCH = stockItem.BRANCH;
                                                    sub.BUTTONSEQ = 0;
                                                    sub.QUANTITY = 1;
                                                    sub.STOCKCODE = stockItem.STOCKCODE;
                                                    sub.LINKCODE = stockItem.LINKCODE;
                                                    sub.MENUCODE = quickScan.MENUCODE;
                                                    sub.ShortName = stockItem.DESCRIPTION1;
                                                    sub.DESCRIPTION1 = stockItem.DESCRIPTION1;
                                                    sub.ITEMTYPE = "S";
                                                    // The trigger is written only after the quick menu
                                                    // row saves, so a failed save leaves no trigger.
                                                    if (myDB.updateSTKQuickScanSubMenu(sub)) {
                                                        mDB.createAppTrigger(sub.CO, sub.BRANCH, "STKQCKMENUSUB", "UPDATE", "",
                                                                "", sub.STOCKCODE, sub.LINKCODE, sub.MENUCODE,
                                                                "", "");
                                                        curActivity.dlg.SuccessDialog("Stock[" + stockItem.DESCRIPTION1 + "] added to <strong>Quick Menu[" + quickScan.ShortName + "]</strong>!");
                                                    } else {
                                                        curActivity.dlg.ErrorDialog("Whoops, Failed To Save Quick Menu!");
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    });
    /**
     * Adapter for the page currently shown. Each successful RefreshMethod replaces it.
     */
    GridStockAdapter objAdapter;


    /**
     * Asks for a barcode in a small dialog and hands it to CheckGlobal. An empty entry shows an
     * error and keeps the dialog open. A non-empty entry dismisses the dialog before the lookup
     * starts.
     */
    void PromptBarcode() {
        CloseActions();
        try {
            // Stored in dialog_new, the field UpdateStock dismisses after a save. This dialog is
            // already dismissed before CheckGlobal runs.
            dialog_new = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog_new.setContentView(R.layout.dialog_input);

            TextView title = dialog_new.findViewById(R.id.title);
            TextView message = dialog_new.findViewById(R.id.message);
            TextInputLayout vwInput = dialog_new.findViewById(R.id.vwInput);

            final TextInputEditText txtInput = dialog_new.findViewById(R.id.txtInput);
            ImageButton btnClose = dialog_new.findViewById(R.id.btnClose);
            Button button = dialog_new.findViewById(R.id.button);

            // Only the title and the single input are used, so the message line is hidden.
            message.setVisibility(View.GONE);
            vwInput.setHint("Barcode");

            btnClose.setOnClickListener(v -> dialog_new.dismiss());
            button.setOnClickListener(v -> {
                try {
                    // Read without trimming, so any spaces typed become part of the barcode passed
                    // to CheckGlobal.
                    String Barcode = Objects.requireNonNull(txtInput.getText()).toString();
                    if (Barcode.isEmpty()) {
                        curActivity.dlg.ErrorDialog("Barcode missing!!");
                        return;
                    }

                    dialog_new.dismiss();
                    CheckGlobal(Barcode);
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            title.setText(Utils.fromHtml("Check Barcode"));

            txtInput.setOnClickListener(v -> {
                try {
                    // Uses the same keyboard callback slots as the search box, but only fills the
                    // field. Submitting is left to the button.
                    Utils.OpenFullKeyboard(curActivity, txtInput, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> result) {
                            String Err = Utils.Number_Map_String(result, 0);
                            String Mess = Utils.Number_Map_String(result, 1);
                            String Data = Utils.Number_Map_String(result, 2);

                            if (Err.equalsIgnoreCase("0")) {
                                txtInput.setText(Data);
                            } else {
                                curActivity.dlg.ErrorDialog(Mess);
                            }
                        }

                        @Override
                        public void onActionError(Throwable t) {
                            curActivity.dlg.ErrorDialog(t.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtInput.setFocusable(true);
            // Focus is requested once the dialog is actually showing.
            dialog_new.setOnShowListener(dialog -> txtInput.requestFocus());
            dialog_new.show();
        } catch (Exception e) {
            // dlg here is the same helper as curActivity.dlg, because curActivity is this.
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Dialog for creating a local item of type "N" (normal, can be a scale item) or "E" (empty,
     * scale option hidden and off). Accepting a field's keyboard clicks the next field, so entry
     * runs code, description, units, price, cost, and starts automatically once the dialog shows.
     * Saving checks the code is present and not already used locally, then hands the item to
     * UpdateStock.
     */
    void EditStock(String stockType) {
        try {
            dialog_new = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog_new.setContentView(R.layout.dialog_new_stock_local);

            TextView title = dialog_new.findViewById(R.id.title);
            final TextInputEditText txtPrice = dialog_new.findViewById(R.id.txtPrice);
            final TextInputEditText txtCost = dialog_new.findViewById(R.id.txtCost);
            final TextInputEditText txtDescription = dialog_new.findViewById(R.id.txtDescription);
            final TextInputEditText txtUnits = dialog_new.findViewById(R.id.txtUnits);
            final TextInputEditText txtCode = dialog_new.findViewById(R.id.txtCode);
            final Spinner spVAT = dialog_new.findViewById(R.id.spVAT);
            final Spinner spScaleType = dialog_new.findViewById(R.id.spScaleType);
            final View vwScaleType = dialog_new.findViewById(R.id.vwScaleType);
            final Switch swtScaleItem = dialog_new.findViewById(R.id.swtScaleItem);
            // VAT choices come from the hub database's tax table. A null selection, for example
            // from an empty table, saves with VAT code "Z".
            List<SysTax> stax = mDB.getSysTAXes();
            spVATadapter adapter_vat = new spVATadapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item,
                    za.co.melsania.genesissystems.R.id.txtTitle, stax);
            spVAT.setAdapter(adapter_vat);

            ImageButton btnClose = dialog_new.findViewById(R.id.btnClose);
            Button button = dialog_new.findViewById(R.id.button);

            // The scale type picker is only visible while the item is marked as a scale item.
            swtScaleItem.setOnCheckedChangeListener((compoundButton, checked) -> {
                vwScaleType.setVisibility(checked ? View.VISIBLE : View.GONE);
            });

            btnClose.setOnClickListener(v -> dialog_new.dismiss());
            button.setOnClickListener(v -> {
                try {
                    // getSelectedItem returns null when the spinner has no items, which the VAT
                    // fallback below handles.
                    SysTax vat = (SysTax) spVAT.getSelectedItem();
                    // Stock code is required and checked first. The dialog stays open on this
                    // error.
                    String code = Objects.requireNonNull(txtCode.getText()).toString();
                    if (code.isEmpty()) {
                        curActivity.dlg.ErrorDialog("Sorry, Stock Code is required!");
                        return;
                    }

                    String Desc = Objects.requireNonNull(txtDescription.getText()).toString();
                    // Values are parsed with the Utils converters. For example, units "6", price
                    // "19.99" and cost "12.50" become 6, 19.99 and 12.50. Price is stored as
                    // DEFAULT_INCL and cost as LastCostIncl, and UpdateStock derives the exclusive
                    // values from them.
                    int Units = Utils.String2Int(Objects.requireNonNull(txtUnits.getText()).toString());
                    double Price = Utils.String2Double(Objects.requireNonNull(txtPrice.getText()).toString());
                    double Cost = Utils.String2Double(Objects.requireNonNull(txtCost.getText()).toString());
                    // StripCode reduces the spinner text to its code. When the item is not a scale
                    // item it is replaced by "N", so SCALEITEM "N" always comes with SCALETYPE
                    // "N".
                    String ScaleType = Utils.StripCode(spScaleType.getSelectedItem().toString());
                    if (!swtScaleItem.isChecked()) {
                        ScaleType = "N";
                    }


                    STKMaster item = new STKMaster();
                    item.CO = GENESIS.CurrentProfile.CO;
                    item.BRANCH = GENESIS.CurrentProfile.BRANCH;
                    item.STOCKTYPE = stockType;
                    // An empty type falls back to "N".
                    if (item.STOCKTYPE.isEmpty()) {
                        item.STOCKTYPE = "N";
                    }
                    item.VATCODE = vat != null ? vat.taxCode : "Z";
                    item.STOCKCODE = code;
                    item.SCALEITEM = swtScaleItem.isChecked() ? "Y" : "N";
                    item.SCALETYPE = ScaleType;

                    // Clears any earlier duplicate marker before checking again.
                    txtCode.setError(null);
                    // A code already present for this company and branch is refused. Both a field
                    // error and a dialog show it, and nothing is saved.
                    if (myDB.checkSTKMasterCode(item.CO, item.BRANCH, item.STOCKCODE)) {
                        txtCode.setError("Stock Code Already Exists!");
                        curActivity.dlg.ErrorDialog("Stock Code Already Exists!");
                    } else {
                        // Only reached for a new code. The description may still be empty, and
                        // UpdateStock then refuses the save and leaves the dialog open.
                        item.DESCRIPTION1 = Desc;
                        item.UNITS = Units;
                        item.DEFAULT_INCL = Price;
                        item.LastCostIncl = Cost;

                        // UpdateStock dismisses the dialog itself after a successful save. If it
                        // fails or throws, the error is shown and the entries stay in place.
                        UpdateStock(item, "STKMST", false);
                    }
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            // Empty stock hides and unchecks the scale switch, so it can never be saved as a scale
            // item.
            if (stockType.equalsIgnoreCase("E")) {
                title.setText(Utils.fromHtml("New Empty Stock"));
                swtScaleItem.setVisibility(View.GONE);
                swtScaleItem.setChecked(false);
            } else {
                //Normal Stock
                swtScaleItem.setVisibility(View.VISIBLE);
                title.setText(Utils.fromHtml("New Normal Stock"));
            }

            txtCode.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtCode, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> result) {
                            String Err = Utils.Number_Map_String(result, 0);
                            String Mess = Utils.Number_Map_String(result, 1);
                            String Data = Utils.Number_Map_String(result, 2);

                            if (Err.equalsIgnoreCase("0")) {
                                txtCode.setText(Data);
                                // Moves on to the description field, continuing the entry chain.
                                txtDescription.performClick();
                            } else {
                                curActivity.dlg.ErrorDialog(Mess);
                            }
                        }

                        @Override
                        public void onActionError(Throwable t) {
                            curActivity.dlg.ErrorDialog(t.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtDescription.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtDescription, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> result) {
                            String Err = Utils.Number_Map_String(result, 0);
                            String Mess = Utils.Number_Map_String(result, 1);
                            String Data = Utils.Number_Map_String(result, 2);

                            if (Err.equalsIgnoreCase("0")) {
                                txtDescription.setText(Data);
                                // Description leads on to units.
                                txtUnits.performClick();
                            } else {
                                curActivity.dlg.ErrorDialog(Mess);
                            }
                        }

                        @Override
                        public void onActionError(Throwable t) {
                            curActivity.dlg.ErrorDialog(t.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtPrice.setOnClickListener(v -> {
                try {
                    // Opens the numeric keyboard seeded with the current value parsed as a double,
                    // labelled with the field's hint. The same callback slots as the text keyboard
                    // are used.
                    Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtPrice.getHint()).toString(), true,
                            Utils.String2Double(Objects.requireNonNull(txtPrice.getText()).toString()), new ActionListenerCallback() {
                                @Override
                                public void onActionComplete(SparseArray<String> result) {
                                    String Err = Utils.Number_Map_String(result, 0);
                                    String Mess = Utils.Number_Map_String(result, 1);
                                    String Data = Utils.Number_Map_String(result, 2);

                                    if (Err.equalsIgnoreCase("0")) {
                                        txtPrice.setText(Data);
                                        // Price leads on to cost, the last field. Cost does not
                                        // click anything further.
                                        txtCost.performClick();
                                    } else {
                                        curActivity.dlg.ErrorDialog(Mess);
                                    }
                                }

                                @Override
                                public void onActionError(Throwable t) {
                                    curActivity.dlg.ErrorDialog(t.getMessage());
                                }
                            });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtCost.setOnClickListener(v -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtCost.getHint()).toString(), true,
                            Utils.String2Double(Objects.requireNonNull(txtCost.getText()).toString()), new ActionListenerCallback() {
                                @Override
                                public void onActionComplete(SparseArray<String> result) {
                                    String Err = Utils.Number_Map_String(result, 0);
                                    String Mess = Utils.Number_Map_String(result, 1);
                                    String Data = Utils.Number_Map_String(result, 2);

                                    if (Err.equalsIgnoreCase("0")) {
                                        txtCost.setText(Data);
                                    } else {
                                        curActivity.dlg.ErrorDialog(Mess);
                                    }
                                }

                                @Override
                                public void onActionError(Throwable t) {
                                    curActivity.dlg.ErrorDialog(t.getMessage());
                                }
                            });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtUnits.setOnClickListener(v -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 10, Objects.requireNonNull(txtUnits.getHint()).toString(), true,
                            Utils.String2Double(Objects.requireNonNull(txtUnits.getText()).toString()), new ActionListenerCallback() {
                                @Override
                                public void onActionComplete(SparseArray<String> result) {
                                    String Err = Utils.Number_Map_String(result, 0);
                                    String Mess = Utils.Number_Map_String(result, 1);
                                    String Data = Utils.Number_Map_String(result, 2);

                                    if (Err.equalsIgnoreCase("0")) {
                                        txtUnits.setText(Data);
                                        // Units lead on to price.
                                        txtPrice.performClick();
                                    } else {
                                        curActivity.dlg.ErrorDialog(Mess);
                                    }
                                }

                                @Override
                                public void onActionError(Throwable t) {
                                    curActivity.dlg.ErrorDialog(t.getMessage());
                                }
                            });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            // Shown before the chain starts, so the code keyboard opens over a visible dialog.
            dialog_new.show();
            // Starts the entry chain at the code field.
            txtCode.performClick();
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Import dialog for a record found in the global stock master. It shows the record's codes and
     * description, pre-fills price and cost, and asks for an opening quantity. Confirming runs a
     * background job that records a stock adjustment for a positive quantity and copies the
     * record's alternative barcodes from the global tables. On success, the typed price and cost
     * are set on the record and it is saved with UpdateStock under NEWSTKMST, passing the family
     * switch.
     */
    void NewStock(STKMaster stock){
        // Rows fetched per page when copying alternative barcodes.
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
                // Builds the HTML summary: stock code always, link code and barcode only when
                // non-empty, then the description in bold.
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

                // Shown through Utils.formatDecimal and parsed back from the text when the button
                // is pressed.
                txtPrice.setText(Utils.formatDecimal(stock.DEFAULT_INCL));
                txtCost.setText(Utils.formatDecimal(stock.LastCostIncl));

            }

            button.setOnClickListener(view1 -> {
                try {
                    // Read once on the main thread and captured as finals for the job and onNext.
                    // The quantity goes through String2Int before being held as a double.
                    final double qty        = Utils.String2Int(Objects.requireNonNull(txtOnHand.getText()).toString());
                    final double price      = Utils.String2Double(Objects.requireNonNull(txtPrice.getText()).toString());
                    final double cost       = Utils.String2Double(Objects.requireNonNull(txtCost.getText()).toString());

                    // The busy indicator is cleared in onNext or onError.
                    curActivity.dlg.StatusView(true, "Importing Stock...");

                    Observable.fromCallable(() -> {
                        final SparseArray<String> mData = new SparseArray<>();
                        // Saved so the finally block can restore the previous license-skip value
                        // whether the job returns or throws.
                        final String LOCAL_LICENSE = GENESIS.API_LICENSE_SKIP;

                        try {

                            GENESIS.API_LICENSE_SKIP = "Y";
                            final String new_co = GENESIS.CurrentProfile.CO.toUpperCase();
                            final String new_branch = GENESIS.CurrentProfile.BRANCH.toUpperCase();

                            if (stock != null){
                                // An adjustment document is written only for a positive quantity.
                                // Zero or a negative value goes straight to the barcode copy.
                                if(qty > 0) {
                                    STKDocHdr MASTER;
                                    MASTER = new STKDocHdr();
                                    MASTER.CO = GENESIS.CurrentProfile.CO;
                                    MASTER.BRANCH = GENESIS.CurrentProfile.BRANCH;

                                    MASTER.FromBranch			= MASTER.BRANCH;

                                    MASTER.ToBranch	= MASTER.BRANCH;

                                    // Source and target branch and warehouse are the same, with
                                    // the warehouse taken from entry 2 of GENESIS.BR_Param, so the
                                    // document adjusts stock in place.
                                    MASTER.FromWH = Utils.Number_Map_String(GENESIS.BR_Param, 2);
                                    MASTER.ToWH = MASTER.FromWH;

                                    // A completed (status "C") STKADJ document dated and timed now
                                    // by the session user and device. Its period is parsed from
                                    // GENESIS.APFormat.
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

                                    // The single detail line is valued at the cost carried on the
                                    // global record, stock.LastCostIncl. The cost typed in the
                                    // dialog is only applied to the record in onNext.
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

                                    CHILD.Price = stock.LastCostIncl;

                                    CHILD.CaptureQty= qty;
                                    CHILD.Units = stock.UNITS;
                                    CHILD.LineNo = 1;

                                    // Units below 1 are treated as 1, so a positive quantity never
                                    // gives a zero link quantity.
                                    if(CHILD.Units <= 0){
                                        CHILD.Units = 1;
                                    }

                                    // Example: quantity 3 with 6 units gives a LinkQty of 18.
                                    CHILD.LinkQty = CHILD.Quantity * CHILD.Units;

                                    CHILD.Onhand                = 0;
                                    CHILD.Onhand2               = 0;
                                    CHILD.LastCostExcl          = stock.LastCostExcl;
                                    CHILD.LastCostIncl          = stock.LastCostIncl;

                                    // Example: cost 12.50 times quantity 3 gives TotalIncl 37.50.
                                    // CalculateExcl removes VAT at the line's rate, and TotalVAT
                                    // is the difference between the two totals.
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

                                    // Header totals equal the single line's totals, and the
                                    // reference is "NEW ITEM".
                                    MASTER.DetailLines = 1;
                                    MASTER.TotalIncl = CHILD.TotalIncl;
                                    MASTER.TotalExcl = CHILD.TotalExcl;
                                    MASTER.DocVAT = CHILD.TotalVAT;
                                    MASTER.Reference = "NEW ITEM";

                                    // Saved through DocumentUtil with the hub database, a new
                                    // documentDB, the stock database and the session user.
                                    documentUtil.SaveSTKDoc(mDB, new documentDB(curActivity), myDB, MASTER, childTable, session.USERCODE);

                                }

                                String mSQL;

                                // Selects global alternative barcodes for this stock code and link
                                // code whose pair also exists in GSMMASTER. The same WHERE is used
                                // for the count and for every page.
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

                                // Counts the matching rows first so the number of pages is known.
                                mSQL = "SELECT COUNT(T0.[RecID]) AS 'TOT' "  + "  "
                                        + mFROM2 + mWHERE;

                                JsonObject mData2 = GENESIS.connection.GetSQLResultJson(mSQL, "T");

                                if (mData2 != null){
                                    // A reply counts only when CODE is "0" and RESULT is a JSON
                                    // array. Otherwise MAX_RECORDS stays 0 and no pages are
                                    // fetched.
                                    if(Utils.JSON_String(mData2, "CODE").equalsIgnoreCase("0")){

                                        if (mData2.get("RESULT") instanceof JsonArray){
                                            JsonArray js_result = mData2.getAsJsonArray("RESULT");

                                            for(int i = 0; i < js_result.size(); i++){
                                                final JsonObject js_obj = js_result.get(i).getAsJsonObject();
                                                if (js_obj != null){
                                                    // If several rows came back, the last row's TOT
                                                    // wins.
                                                    MAX_RECORDS = Utils.JSON_Int(js_obj, "TOT");
                                                }
                                            }
                                        }

                                    }
                                }

                                // Example: 2,345 rows at 1,000 per page gives ceil(2.345) = 3
                                // pages, and 0 rows gives 0 pages.
                                pages = (int) Math.ceil((double)MAX_RECORDS / mPageSize);

                                for (int i = 1; i <= pages; i++) {

                                    // Progress text shows page i of pages and the page size, for
                                    // example "Alternative Barcodes[2/3]*1000".
                                    curActivity.dlg.StatusView(true, "Importing " + "<strong>Alternative Barcodes[" + i + "/" + pages + "]*" + mPageSize + "</strong>" + "...");

                                    // The offset arithmetic is left to the server. Page 3 sends
                                    // "OFFSET (3-1)*1000", which is rows 2,001 to 3,000 in RECID
                                    // order.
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

                                                        // Rows without a barcode are skipped.
                                                        if (MASTER.BARCODE.isEmpty()){
                                                            continue;
                                                        }

                                                        // Rows are re-keyed to the active profile's company
                                                        // and branch, upper-cased above, before being saved
                                                        // locally.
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

                                // The job reports "0" once the barcode loop ends, whether or not
                                // every page returned CODE "0". Only an exception ("EX") or a
                                // missing record ("X") gives another code.
                                mData.append(0, "0");
                                mData.append(1, "Done");

                            } else{
                                // "X" tells onNext to show the not-found message.
                                mData.append(0, "X");
                                mData.append(1, "Whoops, Stock Not Found From Global...Contact Administrator!");
                            }

                            // finally still runs after this return, so the license-skip value is
                            // restored on this path too.
                            return mData;
                        } catch (Exception e) {
                            e.fillInStackTrace();
                            mData.append(0, "EX");
                            mData.append(1, e.getMessage());
                        } finally {
                            GENESIS.API_LICENSE_SKIP = LOCAL_LICENSE;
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
                                // Back on the main thread. Only a "0" code goes on to save the
                                // record. Any other code shows slot 1 as an error.
                                if (Utils.Number_Map_String(mData, 0).equalsIgnoreCase("0")){
                                    //SUCCESS
                                    if (stock != null) {

                                        stock.CO = GENESIS.CurrentProfile.CO;
                                        stock.BRANCH = GENESIS.CurrentProfile.BRANCH;
                                        // The dialog's price and cost replace the record's values
                                        // here, after the background work is finished.
                                        stock.DEFAULT_INCL  = price;
                                        stock.LastCostIncl  = cost;

                                        if (stock.DESCRIPTION1.isEmpty()){
                                            curActivity.dlg.ErrorDialog("Whoops, Stock Description Missing!");
                                            return;
                                        }

                                        // NEWSTKMST is the trigger flag for imported items. The
                                        // family switch becomes the trigger's "Y"/"N" family
                                        // argument.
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
                            // An error only clears the busy indicator and shows no message.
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

            // Price, cost and on-hand each open the numeric keyboard. Unlike EditStock, they do
            // not chain to the next field.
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

            // When the global record has no positive default price, the price keyboard opens at
            // once so one can be entered.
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
     * Common save path. It fills defaults, derives VAT-exclusive costs, builds or updates the
     * price row for PRICECODE, then writes stock master, price and app trigger. Each write is
     * checked, and a failure stops with an error while leaving earlier writes in place. Full
     * success shows a message, dismisses dialog_new, reloads last_page and registers one-off
     * server work. mFLAGS becomes the trigger type, and include_family its "Y"/"N" argument.
     */
    void UpdateStock(STKMaster stock, String mFLAGS, boolean include_family){

        // Company and branch always come from the session, overriding whatever the caller set.
        stock.CO = session.CO;
        stock.BRANCH = session.BRANCH;

        // Units below 1 become 1. For example, 0 becomes 1, while 12 stays 12.
        if(stock.UNITS <= 0){
            stock.UNITS = 1;
        }

        // An empty pack size defaults to EACH.
        if (stock.PACKSIZE.isEmpty()){
            stock.PACKSIZE = "EACH";
        }

        // A description is required, and nothing is written without one.
        if (stock.DESCRIPTION1.isEmpty()){
            curActivity.dlg.ErrorDialog("Whoops, Stock Description Missing!");
            return;
        }

        // VAT rate for the item's VAT code, used for every exclusive value below.
        double _VAT = Utils.sld_GetVATRate(mDB, stock.VATCODE);

        // An item without a code gets one here, along with default flags. Sale, negative quantity,
        // purchase, inventory and change-selling are all "Y", with 5 cost decimals, 2 sell
        // decimals and 0 quantity decimals.
        if (stock.STOCKCODE.isEmpty()){
            stock.SALEITEM = "Y";
            stock.NegativeQty = "Y";
            stock.PURCHASEITEM = "Y";
            stock.INVENTORYITEM = "Y";
            stock.ChangeSelling = "Y";
            // Set only when empty, so integration flags already on the record are kept.
            if(stock.IntegrationFlags.isEmpty()) {
                stock.IntegrationFlags = "NNNNNNNNNNNNNN" + "Y";
            }
            stock.COSTDECIMAL = 5;
            stock.SELLDECIMAL = 2;
            stock.QTYDECIMAL = 0;

            // generate codes until one is not yet in use
            final int num_code = 30000;
            // GenerateDocNo is called again until checkSTKMasterCode reports the code unused, so
            // an existing local code is never reused.
            do {
                stock.STOCKCODE = mDB.GenerateDocNo(session.CO, session.BRANCH, "STKMST", "STK", num_code);
            } while (myDB.checkSTKMasterCode(stock.CO, stock.BRANCH, stock.STOCKCODE));

        }

        // With no average cost yet, the last cost becomes the average.
        if (stock.AvgCostIncl == 0){
            stock.AvgCostIncl = stock.LastCostIncl;
        }

        // Exclusive costs are always recomputed from the inclusive ones with the VAT rate,
        // replacing any exclusive values the record already had.
        stock.AvgCostExcl     = Utils.CalculateExcl(stock.AvgCostIncl, _VAT);
        stock.LastCostExcl    = Utils.CalculateExcl(stock.LastCostIncl, _VAT);
        stock.BuyCostExcl     = Utils.CalculateExcl(stock.BuyCostIncl, _VAT);
        stock.ListCostExcl    = Utils.CalculateExcl(stock.ListCostIncl, _VAT);

        // Sell decimals of 2 or fewer become 2. For example, 0 becomes 2, while 3 stays 3.
        if (stock.SELLDECIMAL <= 2) {
            stock.SELLDECIMAL = 2;
        }


        if (!stock.STOCKCODE.isEmpty()) {
            STKPrice price = null;

            // Takes the first existing price row for this stock code, link code and the current
            // PRICECODE, or starts a new row when there is none.
            List<STKPrice> prices = myDB.getSTKPrices(stock.CO, stock.BRANCH, stock.STOCKCODE, stock.LINKCODE, PRICECODE);
            if (!prices.isEmpty()){
                price = prices.get(0);
            }

            if (price == null) {
                price = new STKPrice();
            }

            // Defaults for empty fields are: valid from today, price rule "I", rounding "0" and
            // description "DEFAULT PRICE". Values already on the row are kept.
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

            // INCL is rounded from DEFAULT_INCL to SELLDECIMAL places. EXCL is rounded from
            // stock.DEFAULT_EXCL as it stands and is not derived from INCL here.
            price.INCL          = Utils.sg_RoundTo(stock.DEFAULT_INCL, stock.SELLDECIMAL);
            price.EXCL          = Utils.sg_RoundTo(stock.DEFAULT_EXCL, stock.SELLDECIMAL);

            if (price.DESCRIPTION.isEmpty()){
                price.DESCRIPTION = "DEFAULT PRICE";
            }

            if(stock.UNITS <= 0){
                stock.UNITS = 1;
            }

            // Final price figures are worked out by Utils.CalculateSTKPrice from the row, the VAT
            // rate and the last inclusive cost, before anything is written.
            Utils.CalculateSTKPrice(price, _VAT, stock.LastCostIncl);

            // Write order is master first, then price, then trigger. A failure shows its own
            // message and returns.
            if (!myDB.updateSTKMaster(stock)){
                curActivity.dlg.ErrorDialog("Failed To Save Stock File!");
                return;
            }

            if (!myDB.updateSTKPrice(price)){
                curActivity.dlg.ErrorDialog("Failed To Save Stock Price!");
                return;
            }

            // The trigger carries company, branch, flag, action UPDATE, table STKMST, the codes,
            // the description and the family flag.
            if (!mDB.createAppTrigger(stock.CO, stock.BRANCH, mFLAGS, "UPDATE", "STKMST", "", stock.STOCKCODE, stock.LINKCODE, stock.DESCRIPTION1, ((!include_family) ? "N" : "Y"), "")){
                curActivity.dlg.ErrorDialog("Failed To Save Trigger!");
                return;
            }

            curActivity.dlg.SuccessDialog("Stock Saved");

            // Closes whichever barcode, new-stock or import dialog is held in dialog_new.
            if (dialog_new != null){
                dialog_new.dismiss();
            }

            RefreshMethod(last_page, true);

            // The work name is "ONCE_GENESIS-SYSTEMS-" followed by the current app id.
            Utils.RegisterOnceServerWork(curActivity, "ONCE_" + "GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);


        } else {
            curActivity.dlg.ErrorDialog("Stock Code Missing!");
        }

    }



    /**
     * Collapses the floating action menu with animation. Menu actions call it before opening their
     * own dialogs or jobs.
     */
    void CloseActions() {
        vwActions.close(true);
    }
    /**
     * Full server import for the active profile. Local transactions older than seven days are
     * deleted first. Then masters (status A), prices, sizes, kit masters, alternative barcodes,
     * alternative stock codes, alternative suppliers, recent and summarised transactions, and
     * today's daily stats are each counted and read 1,000 rows per page. Finally, local duplicate
     * masters are removed. Page counts form the summary, any server message makes the result an
     * error, and success reloads page 1 when the dialog closes.
     */
    void actImportRecord() {
        CloseActions();
        try {
            curActivity.dlg.StatusView(true, "Please wait...");
            Observable.fromCallable(() -> {
                        SparseArray<String> sa = new SparseArray<>();
                        try {
                            if (GENESIS.CurrentProfile != null) {
                                String currentStatus;
                                JsonObject rx;
                                String stmt,CO,BRANCH;
                                StringBuilder prompt,resultPrompt;

                                // License checks are bypassed for the import, and the previous
                                // value is restored after the duplicate cleanup.
                                currentStatus =GENESIS.API_LICENSE_SKIP;
                                GENESIS.API_LICENSE_SKIP ="Y";
                                CO =GENESIS.CurrentProfile.CO.toUpperCase();
                                BRANCH =GENESIS.CurrentProfile.BRANCH.toUpperCase();
                                prompt = new StringBuilder();
                                resultPrompt = new StringBuilder();
                                int totalRecords = 0;

                                // td is seven days before now. It drives both the local purge and
                                // the split between detailed and summarised transactions below.
                                Date td = Utils.IncrementDay(new Date(), -7);
                                myDB.deleteSTKTxan_OldTXAN(CO, BRANCH, td);


                                // Only active masters are read. The company and branch filter is
                                // added only when both are known; otherwise the query has no
                                // company or branch condition.
                                stmt = " WHERE ISNULL([STATUS],'')='A'";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt = " WHERE ISNULL([STATUS],'')='A' AND [CO]=" + Utils.QuotedStr(CO) + " AND [BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                rx = GENESIS.connection.GetSQLResultJson("SELECT COUNT([RecID]) AS 'TOT' " +
                                        "  FROM [STKMaster] WITH(NOLOCK)" + stmt, "T");
                                if (rx != null) {
                                    // A count reply is used only when CODE is "0" and RESULT is an
                                    // array. Otherwise totalRecords keeps its current value.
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

                                int PAGE_SIZE = 1000;
                                // Page counts are rounded up. For example, 2,500 rows make 3
                                // pages, and 0 rows make none.
                                int PAGES = (int) Math.ceil(((double) totalRecords / PAGE_SIZE));
                                for (int page = 1; page <= PAGES; page++) {
                                    // Progress text is updated for each page from the I/O thread,
                                    // for example "Stocks[2/3]*1000".
                                    curActivity.dlg.StatusView(true, "Importing <strong>Stocks[" + page + "/" + PAGES + "]*" + PAGE_SIZE + "</strong>...");

                                    // Ordered by RECID so successive OFFSET windows follow one
                                    // fixed order. The offset arithmetic is evaluated by the
                                    // server.
                                    rx = GENESIS.connection.GetSQLResultJson("SELECT [CO], [BRANCH], [STOCKTYPE], [STOCKCODE], [LINKCODE], [DESCRIPTION1], [DESCRIPTION2], [VATCODE], [DEPTCODE], [SUBDEPT], [CATEGORY1], [CATEGORY2], [CATEGORY3], [CATEGORY4], [SUPPLIER], [SUPPCODE], [BARCODE], [VARIANT], [UNITS], [SINGLES], [PACKCASE], [CASEPALL], [WEIGHT], [BINLOCATION], [ITEMLENGTH], [ITEMBREADTH], [ITEMHEIGHT], [SERIALTRACK], [LINKEDSERIAL], [KITFUNCTION], [NEGATIVEQTY], [PURCHASEITEM], [SALEITEM], [INVENTORYITEM], [PRINTLABEL], [MISCGP], [QTYDECIMAL], [COSTDECIMAL], [SELLDECIMAL], [SCTEMPLATE], [LENGTHCOLOR], [LENGTHSIZE], [DESCRIPTIONS], [FOOD], [KVI], [DIVERTCODE], [SCALETYPE], [STATUS], [WTCASESTART], [WTCASELENGTH], [WTCASEFACTOR], [LASTCOSTEXCL], [LASTCOSTINCL], [AVGCOSTEXCL], [AVGCOSTINCL], [BUYCOSTEXCL], [BUYCOSTINCL], [REBATEAVGEXCL], [REBATELASTEXCL], [COSTCODE], [TILEITEM], [TILEBATCHTRACK], [TILESIZE], [TILEGRADE], [SQMBOX], [PROPERTY01], [PROPERTY02], [PROPERTY03], [PROPERTY04], [PROPERTY05], [PROPERTY06], [PROPERTY07], [PROPERTY08], [PROPERTY09], [PROPERTY10], [PROMFDATE], [PROMTDATE], [PROMFTIME], [PROMTTIME], [PROMMAXQTY], [PROMQTYSOLD], [PROMMCUST], [PROMPERM], [SUGSELL], [MINQTY], [MAXQTY], [REORDERTYPE], [DTODATE], [DTOTIME], [DTOUSER], [DTOMACID], [CREATEDATE], [CREATETIME], [CREATEUSER], [CREATEMACID], [CUSTOMSGROUP], [CUSTOMSRATE], [DEFAULTWH], [FOREIGNBUYCOST], [FOREIGNCCY], [MANUFACTURER], [LASTCOUNTEDDATE], [LASTSALEDATE], [LEADTIMEDAYS], [GLSALESACC], [GLEXPENSEACC], [PACKSIZE], [PURCARDPRTY], [AVERAGESTK], [COSTPLUSEXCL], [COSTPLUSINCL], [DCITEM], [TDSS], [SEASONCODE], [CHANGESELLING], [PURCARDRULE], [KITPRINT], [KITBUILDPER], [ITEMID], [FREQUENCY], [STOCKTAKEDATE], [ORDCASE], [SCALEITEM], [EXPRESS], [EXPRESSITEM], [IGNOREPALLET], [SELLBELOWCOST], [EXCLGRVDISC], [TEMPLATE], [VERSION], [BCADJFACTOR], [BCADJFROM], [BCADJTO], [BCPRICEINCR], [BASECOSTEXCL], [BASECOSTINCL], [BCADJFACTORPERC], [BCADJFACTORVAL], [DESCRIPTION3], [OUTSESNORD], [DEFAULTGP], [ALLOWRETURNS], [VIRTUALCARD], [KITCOSTDESC1], [KITCOSTDESC2], [KITCOSTDESC3], [KITCOST1], [KITCOST2], [KITCOST3], [KITWASTEPERC], [BINLOCMAX], [BINLOCRATE], [REPORTINGITEM], [SALEGROUP], [LASTRECVSUPP], [AVGSALESQTY], [SCALEPRICE], [KITWEIGHTTOL], [GLPOSTGROUP], [ONLINERANGE], [FABRICITEM], [WEIGHTEDITEM], [BESTBEFORECODE], [PALLETITEM], [SPLITCODEITEM], [TAREWEIGHT], [LOYALTYPNTS], [KITCOSTFACTOR], [SELLBYDAYS], [UNIPIN], [DISPATCHITEM], [DISPATCHWH], [SHELFLIFEDAYS], [LISTCOSTEXCL], [LISTCOSTINCL], [CUSTOMVATRATE], [NOTES], [SIZEITEM], [OEMNUMBER], [WOOID], [ONLINEURL], [AUTOPURORDER], [BOMITEM], [BEVERAGEITEM], [ALCOHOLVOLUME], [BRANDID], [CASINGTEMPLATE], [CONTAINERID], [COUNTRYOFORIGIN], [DEFAULTLANGUAGE], [BRIEFDESCRIPTION], [ISENABLED], [ISHIDDEN], [ISALCOHOLIC], [ISNARCOTIC], [FRIENDLYNAME], [PACKAGEID], [PALLETQUANTITY], [SUBBRANDID], [VARIABLEWEIGHT], [ISVARIANT], [INTEGRATIONFLAGS], [MISCCOSTINPUT], [MISCRESERVED], [FABRICGRAMSSQM], [FABRICWIDTH], [FABRICGRAMSMETER], [FABRICCOREWEIGHT]" +
                                            " , [BRANDID] " +
                                            "  FROM [STKMaster] WITH(NOLOCK)" + stmt +
                                            " ORDER BY [RECID] " +
                                            " OFFSET (" + page + "-1)*" + PAGE_SIZE + " ROWS FETCH NEXT " + PAGE_SIZE + " ROWS ONLY;", "T");
                                    if (rx != null) {
                                        if (Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                                            if (rx.get("RESULT") instanceof JsonArray) {
                                                //get data array
                                                JsonArray x = rx.getAsJsonArray("RESULT");
                                                for (int i = 0; i < x.size(); i++) {
                                                    JsonObject x1 = x.get(i).getAsJsonObject();
                                                    if (x1 != null) {
                                                        STKMaster tx = JSONObjectConvert.JSON2STOCK(x1);
                                                        // Rows without a stock code are skipped. Rows
                                                        // without a company are given the profile's company
                                                        // and branch.
                                                        if (!tx.STOCKCODE.isEmpty()) {
                                                            if(tx.CO.isEmpty()) {tx.CO=CO;tx.BRANCH=BRANCH;}
                                                            myDB.updateSTKMaster(tx);
                                                        }
                                                    }
                                                }
                                                // One summary line per page. For example, 1,500
                                                // masters give "Stocks 1000 Imported!" followed by
                                                // "Stocks 500 Imported!".
                                                prompt.append("Stocks <strong>").append(x.size()).append("</strong> Imported!<br/>");
                                            }
                                        } else {
                                            // Server messages are collected instead of stopping,
                                            // so later sections still run.
                                            resultPrompt.append(Utils.JSON_String(rx, "MESSAGE"));
                                        }
                                    }

                                }

                                //prices
                                stmt = " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                                // Overrides the WHERE above with the company and branch filter
                                // when both are known. In both forms, only rows whose stock exists
                                // on the server with a status other than X are read.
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
                                                        // Price rows are kept only when they have a price
                                                        // code.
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
                                                        // Size rows are kept only when they have a size
                                                        // code.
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
                                                        // Kit rows are kept when their parent stock code is
                                                        // present.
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
                                                        // Barcode rows are kept only when they have a
                                                        // barcode.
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
                                                        // Alternative code rows are kept only when they have
                                                        // an alternative code.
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
                                                        // Supplier rows are kept only when they have a
                                                        // supplier code.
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
                                // STOCK_TXAN is a common table expression built from three parts
                                // joined by UNION ALL. The first holds each transaction since td,
                                // with an empty LINE. The others hold, per stock and warehouse,
                                // one summed row of older credits (LINE "CREDIT") and one of older
                                // debits (LINE "DEBIT"). Summary rows total the quantities,
                                // average the price, amount and tax, and take the latest dates.
                                stmt += " FROM [STKTxan] T0 WITH(NOLOCK) ";
                                stmt += " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                                stmt += " AND T0.[TranDate]>=" + Utils.QuotedStr(GENESIS.dateFormat.format(td)) + " ";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt += " AND T0.[CO]=" + Utils.QuotedStr(CO) + " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                stmt += ") ";
                                // The text before UNION ALL ends with ") " and the next part
                                // starts with "(", so the joined SQL stays well formed.
                                stmt += "UNION ALL";
                                /* -- ADD OLD CREDIT DATA -- */
                                stmt += "(SELECT  'CREDIT' AS [LINE],T0.[CO], T0.[BRANCH], T0.[STOCKCODE], '' AS [LINKCODE], 'OLD CREDIT' AS [TXTP], MAX(T0.[TRANDATE]) AS [TRANDATE], MAX(T0.[AP]) AS [AP], ' ' AS [DOCNO], ' ' AS [REFNO], SUM(T0.[QTY]) AS [QTY], SUM(T0.[LINKQTY]) AS [LINKQTY], AVG(T0.[PRICE]) AS [PRICE], AVG(T0.[AMOUNT]) AS [AMOUNT], 'C' AS [DRCR], AVG(T0.[TAXAMOUNT]) AS [TAXAMOUNT], AVG(T0.[TAXRATE]) AS [TAXRATE], ' ' AS [TAXINDICATOR],  0 AS [LASTCOSTEXCL],  0 AS [LASTCOSTINCL],  0 AS [AVGCOSTEXCL],  0 AS [AVGCOSTINCL],' ' AS [ADJUSTMENT], 'OLD CREDIT' AS [DETAILS], 0 AS [ONHAND], T0.[WH], 0 AS [REBATEAMNT], ' ' AS [SUPERVISOR], ' ' AS [BATCHNO], MAX(T0.[DTODATE]) AS [DTODATE], MAX(T0.[DTOTIME]) AS [DTOTIME], ' ' AS [DTOUSER], ' ' AS [DTOMACID],  0 AS [KITQTY], ' ' AS [VERSION], 0 AS [UNITS],  0 AS [REBATEAVGEXCL],  0 AS [LINENO],  0 AS [CASES] ";
                                stmt += " FROM [STKTxan] T0 WITH(NOLOCK) ";
                                stmt += " WHERE EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                                stmt += " AND T0.[DRCR]='C' AND T0.[TranDate]<" + Utils.QuotedStr(GENESIS.dateFormat.format(td)) + " ";
                                if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                                    stmt += " AND T0.[CO]=" + Utils.QuotedStr(CO) + " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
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
                                stmt += ")";
                                // GetSQLResultJsonBody sends statements that begin with the WITH
                                // clause. The count and each page both prefix the same expression.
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
                                    // Pages are ordered newest first: by transaction date, then
                                    // DTO date, then DTO time.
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
                                                        String zline = Utils.JSON_String(x1,"LINE"); // non-empty for summed old rows
                                                        STKTxan tx = JSONObjectConvert.JSON2STOCKTXAN(x1);
                                                        if (!tx.STOCKCODE.isEmpty()) {
                                                            if(tx.CO.isEmpty()) {tx.CO=CO;tx.BRANCH=BRANCH;}
                                                            // Summed rows are marked OldTxan "Y" and detail rows
                                                            // "N".
                                                            tx.OldTxan = (zline.isEmpty())? "N":"Y";
                                                            // An empty debit/credit flag is inferred from the
                                                            // type. POSCSH, POSASL and STKRTD become credits,
                                                            // and STKGRV, POSCSR and POSART become debits. Any
                                                            // other type keeps an empty flag.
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
                                // The daily stats WHERE above limits rows to the current period
                                // (APFormat) and to day numbers from today's (dayNoFormat) onward.
                                // This adds the company and branch filter when both are known.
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
                                                        // Daily stats rows are kept only when they have a
                                                        // stock code, and a missing company fills CO and
                                                        // Branch.
                                                        if (!tx.StockCode.isEmpty()) {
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
                                    // Duplicate removal runs last, over the profile's local
                                    // masters. A failure here is swallowed and does not change the
                                    // result.
                                    myDB.deleteSTKMasters_Duplicates(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH);
                                }catch (Exception e){
                                    e.fillInStackTrace();
                                }

                                GENESIS.API_LICENSE_SKIP =currentStatus;
                                // Any collected server message makes the code "X" with those
                                // messages. Otherwise the code is "0" with the page summary, or
                                // with a nothing-found note when no page was read.
                                if (resultPrompt.toString().isEmpty()) {
                                    sa.put(0, "0");
                                    if (prompt.toString().isEmpty())
                                        sa.put(1, "Done, Noting Found To Imported");
                                    else
                                        sa.put(1, prompt.toString());
                                } else {
                                    sa.put(0, "X");
                                    sa.put(1, resultPrompt.toString());
                                }

                            } else {
                                // Without a current profile, nothing is imported and E-0006 is
                                // reported.
                                sa.put(0, "E-0006");
                                sa.put(1, "Sorry, App is Not Registered!");
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                            // An exception ends the import with E-0006 and its message. Rows
                            // already saved stay in the local tables.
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
                                curActivity.dlg.StatusView(false, "");
                                String err = Utils.Number_Map_String(r, 0);
                                String msg = Utils.Number_Map_String(r, 1);
                                // An empty code is treated as an error and its message shown.
                                if (!err.isEmpty()) {
                                    // Success reloads page 1, however the success dialog is
                                    // closed.
                                    if (err.equalsIgnoreCase("0")) {
                                        curActivity.dlg.SuccessDialog(msg, new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onClose() {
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
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * On Android 11 (API 30, R) and later it returns true without checking. Earlier versions need
     * WRITE_EXTERNAL_STORAGE granted.
     */
    private boolean hasFilePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        int status = ContextCompat.checkSelfPermission(curActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes the local stock list to CSV in the background. On success it opens the exports folder
     * once the message is closed. Without storage permission it only shows a Toast and requests
     * write and read storage permissions with request code 1; the export does not run in that
     * call.
     */
    void actExportCSVRecord() {
        CloseActions();
        try {

            /* File Permissions */
            String[] appPerms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

            if (hasFilePermission()) {
                curActivity.dlg.StatusView(true, "Please wait...");
                Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
                    SparseArray<String> result = new SparseArray<>();
                    try {
                        //Load required globals
                        PRICECODE = session.PRICECODE;
                        WH = session.DEFWH;
                        if (PRICECODE.isEmpty()) {
                            PRICECODE = Utils.Number_Map_String(GENESIS.BR_Param, 6);
                        }
                        if (PRICECODE.isEmpty()) {
                            PRICECODE = "01";
                        }
                        if (WH.isEmpty()) {
                            WH = Utils.Number_Map_String(GENESIS.BR_Param, 1);
                        }
                        // Exports for the profile's company and branch with an empty filter map,
                        // an empty string and 1000 as the last argument. The export's own
                        // SparseArray becomes the result.
                        return myDB.exportSTKMastersToCSV(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, PRICECODE, WH, new HashMap<>(), "", 1000);
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        // A failure before or inside the export returns E-0006 with the exception
                        // message.
                        result.put(0, "E-0006");
                        result.put(1, e.getMessage());
                        result.put(2, "");
                        return result;
                    }
                });

                observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> dat) {
                        try {
                            curActivity.dlg.StatusView(false, "");
                            String intCode = Utils.Number_Map_String(dat, 0);
                            String strMsg = Utils.Number_Map_String(dat, 1);
                            if (!intCode.isEmpty()) {
                                // Code "0" means the file was written. Other codes show slot 1 as
                                // an error.
                                if (intCode.equalsIgnoreCase("0")) {
                                    curActivity.dlg.SuccessDialog(strMsg, new DialogUtils.DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            // The folder is opened whether the dialog closes
                                            // normally or with an error.
                                            Utils.OpenFolder(curActivity, GENESIS.EXPORTS_DIR.getAbsolutePath());
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Utils.OpenFolder(curActivity, GENESIS.EXPORTS_DIR.getAbsolutePath());
                                        }
                                    });
                                } else {
                                    curActivity.dlg.ErrorDialog(strMsg);
                                }
                            } else {
                                curActivity.dlg.ErrorDialog(strMsg);
                            }
                        } catch (Exception e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            } else {
                Toast.makeText(curActivity, "[FILE] Permission Required", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(curActivity, appPerms, 1);
            }
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }

    }

    /**
     * Imports one stock code and its related rows from the server, paging like actImportRecord but
     * filtered to rec.STOCKCODE. It covers master, prices, sizes, alternative barcodes,
     * alternative stock codes, balances and every transaction, without the seven-day split. It
     * stops early with E-0006 when there is no profile or no network, before the license skip is
     * touched. Success reloads last_page.
     */
    void actImportRecordStock(STKMaster rec)
    {
        CloseActions();
        try {
            curActivity.dlg.StatusView(true,"Please wait...");

            Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {

                SparseArray<String> curCode_Message = new SparseArray<>();

                try{

                    if (GENESIS.CurrentProfile==null)
                    {
                        curCode_Message.put(0,"E-0006");
                        curCode_Message.put(1,"Sorry, App is Not Registered!");

                        return curCode_Message;
                    }

                    // Keep the current value so it can be restored after the import
                    String oldLicenseSkip = GENESIS.API_LICENSE_SKIP;
                    // Bypassed only after the profile check and before the network check. The
                    // previous value is restored once all sections have run.
                    GENESIS.API_LICENSE_SKIP = "Y";


                    String WhereClause="";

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
                    // step stays 1000 throughout; each page loop reassigns it to the same value.
                    int step=1000;

                    // Test Connection
                    boolean _isConnected = Utils.isNetworkConnected(curActivity);

                    // Checked before any server call, so a missing network sends no request.
                    if (!_isConnected)
                    {
                        curCode_Message.put(0,"E-0006");
                        curCode_Message.put(1,"Sorry, No Network Connection Found!");

                        return curCode_Message;
                    }

                    curActivity.dlg.StatusView(true,"Importing <strong>Stock Master</strong>...");
                    // The master filter accepts any status except X (not only A, as the full
                    // import does), this stock code, and the company and branch when both are
                    // known.
                    WhereClause =" WHERE ISNULL([STATUS],'')<>'X' AND [STOCKCODE]="+ Utils.QuotedStr(rec.STOCKCODE);
                    if (!CO.isEmpty() && !BRANCH.isEmpty())
                    {
                        WhereClause+=" AND [CO]="+Utils.QuotedStr(CO)+" AND [BRANCH]="+Utils.QuotedStr(BRANCH)+" ";
                    }

                    // Count Stock Master
                    strRecSQL = new StringBuilder();
                    strRecSQL.append("SELECT COUNT([RecID]) AS 'TOT' ");
                    strRecSQL.append("  FROM [STKMaster] WITH(NOLOCK)");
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

                    // Read Stock Master
                    STKMaster recStock;
                    // A single code normally fits in one page. For example, 1 row gives 1 page at
                    // offset 0.
                    int pages = (int)Math.ceil((double)tot_stock / (double)step);
                    for (int i = 1; i <= pages; i++)
                    {
                        index=i;
                        step=1000;

                        strRecSQL = new StringBuilder();
                        strRecSQL.append("SELECT [CO], [BRANCH], [STOCKTYPE], [STOCKCODE], [LINKCODE], [DESCRIPTION1], [DESCRIPTION2], [VATCODE], [DEPTCODE], [SUBDEPT], [CATEGORY1], [CATEGORY2], [CATEGORY3], [CATEGORY4], [SUPPLIER], [SUPPCODE], [BARCODE], [VARIANT], [UNITS], [SINGLES], [PACKCASE], [CASEPALL], [WEIGHT], [BINLOCATION], [ITEMLENGTH], [ITEMBREADTH], [ITEMHEIGHT], [SERIALTRACK], [LINKEDSERIAL], [KITFUNCTION], [NEGATIVEQTY], [PURCHASEITEM], [SALEITEM], [INVENTORYITEM], [PRINTLABEL], [MISCGP], [QTYDECIMAL], [COSTDECIMAL], [SELLDECIMAL], [SCTEMPLATE], [LENGTHCOLOR], [LENGTHSIZE], [DESCRIPTIONS], [FOOD], [KVI], [DIVERTCODE], [SCALETYPE], [STATUS], [WTCASESTART], [WTCASELENGTH], [WTCASEFACTOR], [LASTCOSTEXCL], [LASTCOSTINCL], [AVGCOSTEXCL], [AVGCOSTINCL], [BUYCOSTEXCL], [BUYCOSTINCL], [REBATEAVGEXCL], [REBATELASTEXCL], [COSTCODE], [TILEITEM], [TILEBATCHTRACK], [TILESIZE], [TILEGRADE], [SQMBOX], [PROPERTY01], [PROPERTY02], [PROPERTY03], [PROPERTY04], [PROPERTY05], [PROPERTY06], [PROPERTY07], [PROPERTY08], [PROPERTY09], [PROPERTY10], [PROMFDATE], [PROMTDATE], [PROMFTIME], [PROMTTIME], [PROMMAXQTY], [PROMQTYSOLD], [PROMMCUST], [PROMPERM], [SUGSELL], [MINQTY], [MAXQTY], [REORDERTYPE], [DTODATE], [DTOTIME], [DTOUSER], [DTOMACID], [CREATEDATE], [CREATETIME], [CREATEUSER], [CREATEMACID], [CUSTOMSGROUP], [CUSTOMSRATE], [DEFAULTWH], [FOREIGNBUYCOST], [FOREIGNCCY], [MANUFACTURER], [LASTCOUNTEDDATE], [LASTSALEDATE], [LEADTIMEDAYS], [GLSALESACC], [GLEXPENSEACC], [PACKSIZE], [PURCARDPRTY], [AVERAGESTK], [COSTPLUSEXCL], [COSTPLUSINCL], [DCITEM], [TDSS], [SEASONCODE], [CHANGESELLING], [PURCARDRULE], [KITPRINT], [KITBUILDPER], [ITEMID], [FREQUENCY], [STOCKTAKEDATE], [ORDCASE], [SCALEITEM], [EXPRESS], [EXPRESSITEM], [IGNOREPALLET], [SELLBELOWCOST], [EXCLGRVDISC], [TEMPLATE], [VERSION], [BCADJFACTOR], [BCADJFROM], [BCADJTO], [BCPRICEINCR], [BASECOSTEXCL], [BASECOSTINCL], [BCADJFACTORPERC], [BCADJFACTORVAL], [DESCRIPTION3], [OUTSESNORD], [DEFAULTGP], [ALLOWRETURNS], [VIRTUALCARD], [KITCOSTDESC1], [KITCOSTDESC2], [KITCOSTDESC3], [KITCOST1], [KITCOST2], [KITCOST3], [KITWASTEPERC], [BINLOCMAX], [BINLOCRATE], [REPORTINGITEM], [SALEGROUP], [LASTRECVSUPP], [AVGSALESQTY], [SCALEPRICE], [KITWEIGHTTOL], [GLPOSTGROUP], [ONLINERANGE], [FABRICITEM], [WEIGHTEDITEM], [BESTBEFORECODE], [PALLETITEM], [SPLITCODEITEM], [TAREWEIGHT], [LOYALTYPNTS], [KITCOSTFACTOR], [SELLBYDAYS], [UNIPIN], [DISPATCHITEM], [DISPATCHWH], [SHELFLIFEDAYS], [LISTCOSTEXCL], [LISTCOSTINCL], [CUSTOMVATRATE], [NOTES], [SIZEITEM], [OEMNUMBER], [WOOID], [ONLINEURL], [AUTOPURORDER], [BOMITEM], [BEVERAGEITEM], [ALCOHOLVOLUME], [BRANDID], [CASINGTEMPLATE], [CONTAINERID], [COUNTRYOFORIGIN], [DEFAULTLANGUAGE], [BRIEFDESCRIPTION], [ISENABLED], [ISHIDDEN], [ISALCOHOLIC], [ISNARCOTIC], [FRIENDLYNAME], [PACKAGEID], [PALLETQUANTITY], [SUBBRANDID], [VARIABLEWEIGHT], [ISVARIANT], [INTEGRATIONFLAGS], [MISCCOSTINPUT], [MISCRESERVED], [FABRICGRAMSSQM], [FABRICWIDTH], [FABRICGRAMSMETER], [FABRICCOREWEIGHT] ");
                        strRecSQL.append("  FROM [STKMaster] WITH(NOLOCK)");
                        strRecSQL.append(WhereClause);
                        strRecSQL.append(" ORDER BY [RECID] ");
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
                                            recStock=JSONObjectConvert.JSON2STOCK(recJson);
                                            // Skips rows without a stock code and fills a missing
                                            // company and branch from the profile.
                                            if (!(recStock.STOCKCODE.isEmpty()))
                                            {
                                                // Fill in CO and Branch when CO is empty
                                                if (recStock.CO.isEmpty())
                                                {
                                                    recStock.CO = CO;
                                                    recStock.BRANCH = BRANCH;
                                                }

                                                myDB.updateSTKMaster(recStock);
                                            }
                                        }
                                    }
                                    strImportResult.append("Stocks <strong>");strImportResult.append(recs.size());strImportResult.append("</strong> Imported!<br/>");
                                }
                            }
                            else
                            {
                                strErrorResultSQL.append(Utils.JSON_String(result,"MESSAGE"));
                            }
                        }
                    }

                    // Each child section repeats this filter: the stock code, plus a check that
                    // its master exists on the server with a status other than X.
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
                                        // tot_stock is reused as the row count of each section in
                                        // turn.
                                        tot_stock =Utils.JSON_Int(recJson,"TOT");
                                    }
                                }
                            }
                        }
                    }

                    // Read Stock Prices
                    STKPrice recPrice ;

                    pages = (int)Math.ceil((double)tot_stock / (double)step);

                    for (int i = 1; i <= pages; i++)
                    {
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
                                            if (!(recPrice.PRICECODE.isEmpty()))
                                            {
                                                // Fill in CO and Branch when CO is empty
                                                if (recPrice.CO.isEmpty())
                                                {
                                                    recPrice.CO = CO;
                                                    recPrice.BRANCH = BRANCH;
                                                }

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

                    WhereClause ="WHERE  T0.[STOCKCODE]="+ Utils.QuotedStr(rec.STOCKCODE)+" AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if (!CO.isEmpty() && !BRANCH.isEmpty())
                    {
                        WhereClause+=" AND T0.[CO]="+Utils.QuotedStr(CO)+" AND T0.[BRANCH]="+Utils.QuotedStr(BRANCH)+" ";
                    }

                    // Count Stock Balances
                    strRecSQL = new StringBuilder();
                    // Balances are imported only by this single-item import, not by the full
                    // import.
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
                                            // Balance rows without a stock code are skipped. The
                                            // rest are saved with updateSTKBalance.
                                            recBalance=JSONObjectConvert.JSON2STOCKBAL(recJson);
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
                        // Transactions are read in full for this item, with no date limit and no
                        // summarising.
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

                    GENESIS.API_LICENSE_SKIP = oldLicenseSkip;

                    // An empty error buffer gives code "0" with the summary, or the nothing-found
                    // note. Otherwise the code is "X" with the collected server messages.
                    if (strErrorResultSQL.toString().isEmpty())
                    {
                        curCode_Message.put(0,"0");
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
                    curCode_Message.put(0,"E-0006");
                    curCode_Message.put(1,ex.getMessage());
                    curCode_Message.put(2,"");
                }

                return curCode_Message;
            } );

            observable.subscribeOn( Schedulers.io() )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe( new Observer<SparseArray<String>>()
            {
                @Override
                public void onSubscribe(Disposable d) {}

                @Override
                public void onNext(SparseArray<String> resTask) {
                    try {
                        curActivity.dlg.StatusView(false,"");
                        String code = Utils.Number_Map_String(resTask,0);
                        String message = Utils.Number_Map_String(resTask,1);
                        if (!code.isEmpty())
                        {
                            if (code.equalsIgnoreCase("0"))
                                curActivity.dlg.SuccessDialog(message, new DialogUtils.DialogListenerCallback() {
                                    @Override
                                    public void onClose() {

                                        // Success reloads the page the user was on, not page 1.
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
            curActivity.dlg.ErrorDialog(exc.getMessage());
        }
    }

    /**
     * Closes each database in its own try, so a failure closing one still lets the other close.
     * onDestroy calls it.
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
     * Action dialog for one grid item with View, Add To Menu, Transactions and Delete buttons. A
     * long press on the title pushes the item to the server. The first three buttons open child
     * screens through launchActivity, so their results are handled there and the list reloads when
     * they return.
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
                // The record is passed as the STKMASTER extra, which requires the model class to
                // be Parcelable or Serializable.
                intent.putExtra("STKMASTER", oDoc);
                launchActivity.launch(intent);
                dlg2.dismiss();
            });

            btn2.setOnClickListener(v -> {
                Intent intent = new Intent(curActivity, SelectSTKQuickScanActivity.class);
                // When this screen returns STKQUICKSCAN and STKMASTER extras with status "0",
                // launchActivity adds the item to that quick menu.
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
                    // Deletion is allowed only when the item has no local transactions for its
                    // company, branch, stock code and link code.
                    int intTotal = myDB.Total_STKTxan(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.LINKCODE);
                    if (intTotal == 0) {
                        boolean status = myDB.deleteSTKMaster(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.LINKCODE);
                        // A DELETE trigger is written only when the local delete succeeds. The
                        // list reloads and the dialog closes either way.
                        if (status) {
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

            // The title shows the link code when there is one, otherwise the stock code, prefixed
            // with #.
            String TitleStr = "#";
            if (oDoc.LINKCODE.isEmpty()) {
                TitleStr = TitleStr + oDoc.STOCKCODE;
            } else {
                TitleStr = TitleStr + oDoc.LINKCODE;
            }
            title.setText(Utils.fromHtml("<b>" + TitleStr + "</b>"));
            // A long press on the title pushes this item and its related local rows to the server.
            title.setOnLongClickListener(v -> {
                try {
                    curActivity.dlg.StatusView(true, "Exporting to server...");
                    Observable.fromCallable(() -> {
                                SparseArray<String> result = new SparseArray<>();

                                try {
                                    if (GENESIS.CurrentProfile == null) {
                                        result.put(0, "E-0006");
                                        result.put(1, "Sorry, App is Not Registered!");
                                        return result;
                                    }

                                    // Period and day number are parsed from APFormat and
                                    // dayNoFormat. If formatting throws, both stay 0.
                                    int currentdt = 0;
                                    int curr_ddmmyy = 0;
                                    try {
                                        currentdt = Utils.String2Int(GENESIS.dayNoFormat.format(new Date()));
                                        curr_ddmmyy = Utils.String2Int(GENESIS.APFormat.format(new Date()));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }


                                    // When no balance rows exist, one is calculated for the item's
                                    // default warehouse, so the upload always carries a balance.
                                    List<STKBalance> stkBalances = myDB.getSTKBalances(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE);
                                    if (stkBalances.isEmpty()) {
                                        STKBalance stkBalance = myDB.CalcSTKBalance(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.DEFAULTWH);
                                        stkBalances.add(stkBalance);
                                    }
                                    // Kit sales and daily stats are limited to today's period and
                                    // day. Kit master, prices and alternative rows are sent in
                                    // full for this item.
                                    List<STKKitSales> stkKitSales = myDB.searchSTKKitSales(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, curr_ddmmyy, currentdt, "", 0, 0);
                                    List<STKDailyStats> stkDailyStats = myDB.searchSTKDailyStats(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, curr_ddmmyy, currentdt, "", 0, 0);
                                    List<STKKitMaster> stkKitMasters = myDB.searchSTKKitMaster(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, "", 0, 0);
                                    // This overload takes no price code, unlike the one
                                    // UpdateStock calls.
                                    List<STKPrice> stkprices = myDB.getSTKPrices(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.LINKCODE);
                                    List<STKAltBarcode> stkAltBarcodes = myDB.getSTKAltBarcodes(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.LINKCODE);
                                    List<STKAltStockCode> stkAltStockCodes = myDB.getSTKAltStockCodes(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.LINKCODE);
                                    List<STKAltSuppliers> stkAltSuppliers = myDB.getSTKAltSuppliers(oDoc.CO, oDoc.BRANCH, oDoc.STOCKCODE, oDoc.LINKCODE);

                                    // The server call's SparseArray, with slot 0 as the code and
                                    // slot 1 as the message, is the job's result.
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
                // Returning false leaves the long press unconsumed.
                return false;
            });
            dlg2.show();


        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Reuses the task dialog layout with only two buttons visible. Normal opens EditStock("N") and
     * Empty opens EditStock("E"), each after the chooser is dismissed.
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
     * Export chooser that writes an UPDATE app trigger for every local stock master. "Stock
     * (Only)" uses flag STKMST with family "N". "Stock (Family)" uses NEWSTKMST with family "Y".
     * Only triggers are created, and success reloads the current page without a message.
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


            btn1.setOnClickListener(v -> {
                try {
                    // The busy indicator is cleared in onNext. onError shows only the error.
                    curActivity.dlg.StatusView(true, "Creating triggers to export...");
                    Observable.fromCallable(() -> {
                                SparseArray<String> result = new SparseArray<>();
                                try {
                                    if (GENESIS.CurrentProfile == null) {
                                        result.put(0, "E-0006");
                                        result.put(1, "Sorry, App is Not Registered!");
                                        return result;
                                    }
                                    // The search uses the session company and branch, the
                                    // PRICECODE and WH last resolved, an empty query, and 0 for
                                    // both page arguments.
                                    List<STKMaster> oSTKList = myDB.searchSTKMasters(session.CO, session.BRANCH, PRICECODE, WH, "", 0, 0);
                                    for (STKMaster oSTK : oSTKList) {
                                        // Trigger results are not checked; the job reports "Done"
                                        // once the loop finishes.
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
                                        // Same as Stock (Only), but with the NEWSTKMST flag and
                                        // the family argument "Y".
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


    /**
     * Order matters. curActivity, the bindings and the dialog helper come first because later
     * steps use them. The databases and session must exist before DB_INI and loadMain_Controls,
     * which search straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_list);
        try {
            curActivity = this;
            // Init Controls.
            Binding();
            curActivity.setTitle("Stock List");
            // Creates the dialog helper bound to this activity before any status view or dialog is
            // shown.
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
        // Back finishes the activity through Out, the same as the header power icon.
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
        // Both databases are closed after the activity is destroyed.
        CloseAllDB();
    }
}
