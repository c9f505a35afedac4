package za.co.melsania.standalonestock.views;

import android.app.Activity;
import android.content.Intent;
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

public class StockListActivity extends MyAppActivity {
    private MyAppActivity curActivity;
    DocumentUtil documentUtil = new DocumentUtil();
    private final ServerSTKConnection serverSTKConnection = new ServerSTKConnection();
    private FloatingActionMenu vwActions;
    private GridView listDoc;
    TextView txtFooter;
    private LinearLayout vwPager;
    stockDB myDB;
    hubDB mDB;
    LOCAL_SESSION session;
    GenesisDialog dialog_new;
    private TextInputEditText edtWords;
    private View EmptyView;
    private TextView MessageEmpty;

    /**
     * This is the page shown by the latest RefreshMethod call, reused to reload after a child
     * screen returns. page_max is the row count per page.
     */
    int last_page =1;
    int page_max = 25;
    boolean searching = false;
    String query = "";

    /**
     * Seeds query from the WORD extra and reinitialises GENESIS when it needs a restart. session
     * must already be assigned, since its APP_ID and APP_MODULE are read here.
     */
    void DB_INI() {
        Bundle arguments = getIntent().getExtras();

        if (arguments != null) {
            if (arguments.containsKey("WORD"))
                query = arguments.getString("WORD");
        }

        //if RESTART OR STARTUP
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);
        }
    }

    void Out() {
        curActivity.finish();
    }

    void loadHeader_Controls() {
        ImageView btnExit = findViewById(za.co.melsania.genesissystems.R.id.btnPower);
        TextView txtHeader = findViewById(za.co.melsania.genesissystems.R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));
        btnExit.setOnClickListener(v -> Out());
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(za.co.melsania.genesissystems.R.id.EmptyForm);
        MessageEmpty = findViewById(za.co.melsania.genesissystems.R.id.txtEmpty);
    }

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
            subNew.setOnClickListener(view -> PromptBarcode());
            subQuickMenu.setOnClickListener(View -> NewStockOptions());
            subTobacco.setOnClickListener(view -> actImportRecord());
            subQuickMenuExport.setOnClickListener(View -> DocAllOptions());
            subQuickMenuExportCSV.setOnClickListener(View -> actExportCSVRecord());
            vwPager = findViewById(za.co.melsania.standalonestock.R.id.pagePager);
            txtFooter = findViewById(za.co.melsania.standalonestock.R.id.txtFooter);
            // A scan replaces the query and searches from page 1 with the lookup enabled, so an
            // unknown numeric barcode goes to CheckGlobal.
            curActivity.setOnScanListener((text, barcode) -> {
                query = text;
                RefreshMethod(1, false);
            });
            edtWords.setOnKeyListener((view, keyCode, event) -> {
                // Only the key-down event acts, so one Enter press runs one search. Returning true
                // keeps the key from reaching the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        case KeyEvent.KEYCODE_SEARCH:
                            query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                            RefreshMethod(1, false);
                            return true;
                    }
                }
                return false;
            });
            edtWords.setText(query);
            edtWords.setOnClickListener(View -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> map) {
                            String
                                    RESPONSE = Utils.Number_Map_String(map, 0),
                                    ERRORM = Utils.Number_Map_String(map, 1),
                                    MESSAGE = Utils.Number_Map_String(map, 2);

                            // The keyboard result map holds the status at 0, the error text at 1
                            // and the typed text at 2. A status of "0" means the text was
                            // accepted.
                            if (RESPONSE.equalsIgnoreCase("0")) {
                                edtWords.setText(MESSAGE);
                                query = MESSAGE;
                                RefreshMethod(1, false);
                                edtWords.requestFocus();
                            } else {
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
            // Passing query.isEmpty() means a startup with no WORD extra never runs the lookup,
            // while a numeric WORD that matches nothing does.
            RefreshMethod(1, query.isEmpty());
            edtWords.requestFocus();
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void OpenScanner() {
        // Posted to the UI thread so the dialog and the scanner can be opened from any thread.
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


    ServerSTKConnection conSTK = new ServerSTKConnection();

    /**
     * The empty message is reset on every call. A status of true shows the grid and false shows
     * the empty view.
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
     * Builds the pager from TOTAL_PAGES and PAGE_NUM, which searchSTKMasters leaves on myDB, so it
     * must run after that search. With zero pages the footer shows the record count. With one page
     * only the footer is set. Otherwise at most one neighbour is shown on each side: page 5 of 9
     * gives "<< 4 5 6 >>", page 1 gives "1 2 >>" and page 9 gives "<< 8 9".
     */
    private void ShowPagination(int current_page, List<STKMaster> objects) {
        if (myDB.TOTAL_PAGES > 0) {
            txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
            vwPager.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
            // A current_page above TOTAL_PAGES adds no buttons at all.
            if (myDB.TOTAL_PAGES > 0 && myDB.TOTAL_PAGES != 1) {
                if (current_page <= myDB.TOTAL_PAGES) {
                    // This is the exclusive upper bound for the next-page loop, so only
                    // current_page + 1 is offered.
                    int next = current_page + 2;
                    if (current_page > 1) {
                        Button button = new Button(curActivity);
                        button.setLayoutParams(params);
                        // Each button carries its target page as an Integer tag, which the click
                        // handler reads back. The current-page button gets no listener.
                        button.setTag(1);
                        button.setText("<<");
                        button.setHint("First Page");
                        button.setOnClickListener(v -> {
                            int page = (int) v.getTag();
                            RefreshMethod(page, true);
                        });
                        vwPager.addView(button);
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
            txtFooter.setText(Utils.fromHtml("Records <b>" + objects.size() + "</b>"));
            vwPager.removeAllViews();
        }
    }

    String PRICECODE;
    String WH = "";

    /**
     * Loads one page of stock matching query into the grid. A call made while a load is running is
     * dropped rather than queued, though last_page is still updated. ignore_new true suppresses
     * the automatic barcode lookup when nothing is found. Paging and returning from a child screen
     * pass true; typed or scanned searches pass false.
     */
    private void RefreshMethod(final int current_page, final boolean ignore_new) {
        last_page = current_page;
        if (!searching) {
            curActivity.dlg.StatusView(true, "Loading Records...");
            Observable.fromCallable(() -> {
                // The flag is raised on the io thread and lowered only in onNext or onError, so
                // every path out of a load must reach one of them or later searches stay blocked.
                this.searching = true;
                curActivity.dlg.StatusView(true, "Loading Records...");
                List<STKMaster> objects = new ArrayList<>();
                try {
                    PRICECODE = session.PRICECODE;
                    WH = session.DEFWH;

                    // The price code falls back from the session value to branch parameter 6 and
                    // then to "01". The warehouse falls back from the session default to branch
                    // parameter 1, with no further default. Both are kept in fields because
                    // CheckGlobal and the adapter use the values from the latest load.
                    if(PRICECODE.isEmpty())
                        PRICECODE = Utils.Number_Map_String(GENESIS.BR_Param, 6);
                    if(PRICECODE.isEmpty())
                        PRICECODE = "01";

                    if (WH.isEmpty())
                        WH = Utils.Number_Map_String(GENESIS.BR_Param, 1);

                    // A thrown exception leaves objects empty. Database faults are reported
                    // afterwards through myDB.DBERROR instead.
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
                    searching = false;
                    try {
                        ShowPagination(current_page, objects);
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
                        ShowRecords(!objects.isEmpty());
                        if (!myDB.DBERROR.isEmpty()) {
                            curActivity.dlg.ErrorDialog(myDB.DBERROR);
                        } else {
                            // The remote lookup runs only when the search raised no database
                            // error, returned no rows, was not a paging or refresh call, and the
                            // text is numeric. A word that matches nothing just shows the empty
                            // view.
                            if (!query.isEmpty() && objects.isEmpty()) {
                                edtWords.setText(query);
                                if (!ignore_new) {
                                    if (!query.isEmpty() && Utils.isNumber(query)) {
                                        CheckGlobal(query);
                                    }
                                }
                            }
                        }
                        curActivity.dlg.StatusView(false, "");
                    } catch (Exception e) {
                        ShowRecords(false);
                        curActivity.dlg.ErrorDialog(e.getMessage());
                        curActivity.dlg.StatusView(false, "");
                    }
                }

                @Override
                public void onError(Throwable e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                    searching = false;
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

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
            // RxJava 3 does not allow a callable to return null, so a miss on both masters, or an
            // exception during the lookup, reaches onError rather than onNext.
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
                        // A found record is rebound to the current profile's company and branch,
                        // and to the barcode that was searched, whatever the server returned.
                        obj.CO = GENESIS.CurrentProfile.CO;
                        obj.BRANCH = GENESIS.CurrentProfile.BRANCH;
                        obj.BARCODE = barcode;
                        if (obj.GSM) {
                            NewStock(obj);
                        } else {
                            UpdateStock(obj, "STKMST", false);
                        }
                    } else {
                        QueryStock(barcode);
                    }
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            }

            // Any failure of the lookup, including no match on either master, opens the new-stock
            // screen with the barcode filled in.
            @Override
            public void onError(Throwable e) {
                curActivity.dlg.StatusView(false, "");
                QueryStock(barcode);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    void QueryStock(String barcode) {
        //QUERY STOCK
        CloseActions();
        Intent intent = new Intent(curActivity, NewStockActivity.class);
        intent.putExtra("BARCODE", barcode);
        launchActivity.launch(intent);
    }
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    protected final ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // The grid is reloaded on every return, including a cancel, at the
                            // page last shown, with the automatic lookup suppressed.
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
                                        // "MSG" takes precedence over "Message" when both are
                                        // present.
                                        if (extras.containsKey("MSG"))
                                            msg = extras.getString("MSG");
                                    }

                                    switch (Objects.requireNonNull(rs).trim()) {
                                        case "1":
                                            if (!Objects.requireNonNull(msg).isEmpty())
                                                curActivity.dlg.ErrorDialog(msg);
                                            break;
                                        // "XX" from the child is passed up to this activity's
                                        // caller and closes this screen too.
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
                                            // With both extras present, the saved stock item is
                                            // appended to the chosen quick menu as a
                                            // single-quantity stock entry. The trigger is recorded
                                            // only when the save succeeds. Status values other
                                            // than "0", "1" and "XX" are ignored.
                                            if (extras.containsKey("STKQUICKSCAN") && extras.containsKey("STKMASTER")) {
                                                STKQuickScan quickScan = (STKQuickScan) extras.get("STKQUICKSCAN");
                                                STKMaster stockItem = (STKMaster) extras.get("STKMASTER");
                                                if (quickScan != null && stockItem != null) {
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
    GridStockAdapter objAdapter;

}
