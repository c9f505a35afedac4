/*
 * Lists Blue Label transaction types from the local hubDB in a paged grid, filtered by the search
 * box, and lets the user pick one to open SelectBlueLabelVoucherActivity. onCreate wires the
 * views, INI seeds the query from the WORD extra, and filling the search box starts RefreshMethod.
 * RefreshMethod queries hubDB on an io thread and, on the main thread, ShowPagination, the grid
 * adapter and ShowRecords redraw from that result. When an unfiltered search finds nothing, the
 * types are first downloaded through GENESIS.connection into hubDB and the search is run again.
 * The query and last_page fields, and the paging and error values that myDB holds after each
 * search, are shared by these steps.
 */
package za.co.melsania.genesissystems.views.selects;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.BlueLabelTransType;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.GridBlueTranTypeAdapter;

public class SelectBlueTransTypeActivity extends MyAppActivity {
    /**
     * Current search filter; it starts from the WORD extra and is replaced by the trimmed search
     * text, or cleared after a server setup.
     */
    private String query = "";
    /**
     * Page of the last RefreshMethod call, kept so a swipe refresh reloads the same page instead
     * of going back to page 1.
     */
    private int last_page = 1;
    /**
     * Rows per page passed to searchBlueLabelType.
     */
    private final int pagemax = 50;
    private final boolean activate_secondary_screen = true;

    private MyAppActivity curActivity;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View EmptyView;
    private TextView MessageEmpty;
    private GridBlueTranTypeAdapter objAdapter;
    private LinearLayout vwPager;
    TextView txtFooter;
    private FloatingActionMenu vwActions;
    hubDB myDB;
    private stockDB STKDB;
    private TextInputEditText edtWords;
    private GridView listDoc;
    private SubDisplayActivity presentation;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;

    /**
     * Returns Status "0" to the caller and closes the screen; the power button, the back button
     * and the API 33+ back callback all end here.
     */
    void Out() {
        Intent data = new Intent();
        data.putExtra("Status", "0");
        curActivity.setResult(RESULT_OK, data);
        curActivity.finish();
    }

    /**
     * Reads the optional WORD extra into query before loadMain_Controls puts it into the search
     * box. If GENESIS reports that it needs a restart, it is re-initialised with its current app
     * id and module.
     */
    void INI() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("WORD")) {
                query = bundle.getString("WORD");
            }
        }
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
        }
    }

    /**
     * With two or more displays this shows a SubDisplayActivity on the second display and
     * registers a listener that redraws it on every add, remove or change. With only one display
     * it dismisses any presentation that is still open.
     */
    void SetupSecondaryDisplay() {
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (displayManager != null) {
            Display[] displays = displayManager.getDisplays();
            if (displays.length <= 1) {
                if (presentation != null) {
                    presentation.dismiss();
                    presentation = null;
                }
            } else {
                displayListener = new DisplayManager.DisplayListener() {
                    @Override
                    public void onDisplayAdded(int displayId) {
                        updateDisplays();
                    }

                    @Override
                    public void onDisplayRemoved(int displayId) {
                        updateDisplays();
                    }

                    @Override
                    public void onDisplayChanged(int displayId) {
                        updateDisplays();
                    }
                };
                // A null handler makes the listener run on the calling thread's looper.
                displayManager.registerDisplayListener(displayListener, null);
                // The second entry is used as the customer display; index 0 is treated as the
                // device's own screen.
                Display presentationDisplay = displays[1];
                if (presentation == null) {
                    presentation = new SubDisplayActivity(this, presentationDisplay);
                    presentation.show();
                } else if (presentation.getDisplay().getDisplayId() != presentationDisplay.getDisplayId()) {
                    presentation.dismiss();
                    presentation = new SubDisplayActivity(this, presentationDisplay);
                    presentation.show();
                }
            }
        }
    }

    /**
     * Each step has its own try so that a failed dismiss still lets the display listener be
     * unregistered.
     */
    void CloseSecondaryDisplay() {
        try {
            if (presentation != null) {
                presentation.dismiss();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        try {
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Redraws the customer-facing outputs, the presentation title and image and the LCD lines,
     * from the current profile. Each output is guarded on its own so that a failure on one still
     * updates the other.
     */
    private void updateDisplays() {
        try {
            if (GENESIS.CurrentProfile != null) {
                try {
                    if (presentation != null) {
                        String title = "";
                        // Example: a profile named Alpha with shop code 12 gives "Welcome To
                        // Alpha", a line break, then "Shop Code: 12" in bold.
                        title += "Welcome To " + GENESIS.CurrentProfile.Name;
                        title += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                        presentation.updateTitle(Utils.fromHtml(title));
                        // The image is only sent when system setting 905 is "Y", compared without
                        // regard to case.
                        if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                            presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                        }
                        presentation.show();
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                }

                try {
                    curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE});
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                }
            } else {
                try {
                    if (presentation != null) {
                        presentation.updateTitle(Utils.fromHtml("Welcome"));
                        if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                            presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                        }
                        presentation.show();
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
                try {
                    curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    void loadHeader_Controls() {
        ImageView imgPower = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("<b>Blue Label's Types</b>"));
        imgPower.setOnClickListener(view -> Out());
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }

    /**
     * Shows the grid when ok is true, otherwise the empty view. The empty message is set on every
     * call so it is ready whenever the grid is hidden.
     */
    private void ShowRecords(boolean ok) {
        MessageEmpty.setText(Utils.fromHtml("No Voucher Type Found!!"));
        if (ok) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the grid, pager, footer, search box and action menu, and attaches their listeners. The
     * search text is set only after the watcher is registered so that the initial query goes
     * through onTextChanged and starts the first search.
     */
    void loadMain_Controls() {
        vwActions = findViewById(R.id.vwActions);
        FloatingActionButton subSetup = findViewById(R.id.subSetup);
        FloatingActionButton subAccountInfo = findViewById(R.id.subAccountInfo);
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        txtFooter = findViewById(R.id.txtFooter);

        // The spinner is stopped at once because RefreshMethod shows its own status view while
        // loading.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        // Each menu action closes the floating menu first so it does not stay open behind the
        // dialog that follows.
        subSetup.setOnClickListener(v -> {
            CloseActions();
            ServerSetup();
        });

        subAccountInfo.setOnClickListener(v -> {
            CloseActions();
            AccountInfo();
        });

        edtWords.addTextChangedListener(new TextWatcher() {
            // Every edit restarts the search at page 1 with the trimmed text, because the old page
            // number may not exist for a new filter.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edtWords.setText(query);
        edtWords.setOnClickListener(view -> {
            try {
                // Opens the app's full on-screen keyboard. The callback's result slots are 0 for
                // the status, 1 for the message and 2 for the typed text.
                Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> result_data) {
                        String Status = Utils.Number_Map_String(result_data, 0);
                        String Message = Utils.Number_Map_String(result_data, 1);
                        String Text = Utils.Number_Map_String(result_data, 2);

                        // Status "0" means the text was accepted; it is written to the box and the
                        // query, and the search reloads from page 1. Any other status shows the
                        // returned message as an error.
                        if (Status.equalsIgnoreCase("0")) {
                            edtWords.setText(Text);
                            query = Text;
                            RefreshMethod(1);
                            edtWords.requestFocus();
                        } else {
                            curActivity.dlg.ErrorDialog(Message);
                        }
                    }

                    @Override
                    public void onActionError(Throwable t1) {
                        curActivity.dlg.ErrorDialog(t1.getMessage());
                    }
                });
            } catch (Exception ex) {
                curActivity.dlg.ErrorDialog(ex.getMessage());
            }
        });

        edtWords.requestFocus();
    }

    void CloseActions() {
        vwActions.close(true);
    }

    /**
     * Closes both database helpers independently so that a failure closing one still lets the
     * other close.
     */
    void CloseAllDB() {
        try {
            if (STKDB != null) {
                STKDB.close();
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
     * Handles the result of the voucher screen opened from a grid item. Text is read but not used.
     * When both are present, MSG replaces Message. Status "0" shows a success dialog, "1" an error
     * dialog, and either is shown only when there is a message. "XX" is passed straight back to
     * this screen's caller and this screen closes. Any other status does nothing.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            String Status = "";
                            String Message = "";
                            String Text = "";

                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                if (bundle.containsKey("Text")) {
                                    Text = bundle.getString("Text");
                                }
                                if (bundle.containsKey("Status")) {
                                    Status = bundle.getString("Status");
                                }
                                if (bundle.containsKey("Message")) {
                                    Message = bundle.getString("Message");
                                }
                                if (bundle.containsKey("MSG")) {
                                    Message = bundle.getString("MSG");
                                }
                            }

                            // requireNonNull throws if an extra key is present but holds null;
                            // this happens outside any try here.
                            switch (Objects.requireNonNull(Status).trim()) {
                                case "0":
                                    if (!Objects.requireNonNull(Message).isEmpty()) {
                                        dlg.SuccessDialog(Message);
                                    }
                                    break;
                                case "1":
                                    if (!Objects.requireNonNull(Message).isEmpty()) {
                                        dlg.ErrorDialog(Message);
                                    }
                                    break;
                                case "XX":
                                    Intent data2 = new Intent();
                                    data2.putExtra("Status", "XX");
                                    data2.putExtra("Message", "");
                                    curActivity.setResult(RESULT_OK, data2);
                                    curActivity.finish();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            });

    /**
     * Creates both database helpers before the controls are loaded, since RefreshMethod and
     * ServerSetup read from myDB. Any failure while building the screen is shown in an error
     * dialog instead of ending the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_blue_trans_type);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            curActivity = this;
            myDB = new hubDB(curActivity);
            STKDB = new stockDB(curActivity);

            Binding();
            INI();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadMain_Controls();
        } catch (Exception ex) {
            dlg.ErrorDialog(ex.getMessage());
        }

        try {
            // On API 33 and above the system back gesture is sent to Out through the dispatcher;
            // onBackPressed handles the same action on older versions.
            if (Build.VERSION.SDK_INT >= 33) {
                OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
                dispatcher.registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::Out
                );
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Out();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CloseAllDB();
    }

    /**
     * Closes the databases whenever the screen leaves the foreground, as well as on destroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        CloseAllDB();
    }

    /**
     * Rebuilds the footer and pager from myDB.PAGE_NUM and myDB.TOTAL_PAGES, as left by the last
     * search. With no page count, the footer shows the record count and the pager is emptied. With
     * one page, only the "1/1" footer is shown.
     */
    private void ShowPagination(int page, List<BlueLabelTransType> records) {
        if (myDB.TOTAL_PAGES > 0) {
            final int start_page = 1;
            int j = 0;
            txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));

            vwPager.removeAllViews();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 5, 5, 5);
            // Buttons are drawn only when there is more than one page and the requested page is
            // within range. A page past the end leaves the pager empty.
            if (myDB.TOTAL_PAGES > 0 && myDB.TOTAL_PAGES != 1 && page <= myDB.TOTAL_PAGES) {
                // The window shows at most the page before, the current page and the page after.
                // Example: page 3 of 5 gives "<<", 2, 3, 4, ">>"; page 1 of 5 gives 1, 2, ">>";
                // page 5 of 5 gives "<<", 4, 5.
                int end = page + 2;
                if (page > start_page) {
                    Button btn = new Button(curActivity);
                    btn.setLayoutParams(layoutParams);
                    btn.setTag(start_page);
                    btn.setText("<<");
                    btn.setHint("First Page");
                    // Each pager button keeps its target page in its tag, and the click reads the
                    // tag back to reload that page.
                    btn.setOnClickListener(view -> RefreshMethod((int) view.getTag()));
                    vwPager.addView(btn);
                    // This loop runs once for i = page - 1; the i > 0 check keeps page 0 from
                    // being drawn.
                    for (int i = page - 1; i < page; i++) {
                        if (i > 0) {
                            Button btn2 = new Button(curActivity);
                            btn2.setLayoutParams(layoutParams);
                            btn2.setTag(i);
                            btn2.setText(String.valueOf(i));
                            btn2.setHint("Page " + i);
                            btn2.setOnClickListener(view -> RefreshMethod((int) view.getTag()));
                            vwPager.addView(btn2);
                        }
                    }
                    j = 1;
                }
                // The current page is drawn in the accent style with no click listener, so it
                // shows where the user is but does nothing when tapped.
                if (j != 1) {
                    if (page == myDB.TOTAL_PAGES) {
                        Button btn = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                        btn.setLayoutParams(layoutParams);
                        btn.setTag(page);
                        btn.setText(String.valueOf(page));
                        btn.setHint("Page " + page);
                        vwPager.addView(btn);
                    } else {
                        Button btn = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                        btn.setLayoutParams(layoutParams);
                        btn.setTag(page);
                        btn.setText(String.valueOf(page));
                        btn.setHint("Page " + page);
                        vwPager.addView(btn);
                    }
                } else {
                    Button btn = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                    btn.setLayoutParams(layoutParams);
                    btn.setTag(page);
                    btn.setText(String.valueOf(page));
                    btn.setHint("Page " + page);
                    vwPager.addView(btn);
                }

                // Pages after the current one stop at end, which is page + 2, so only the next
                // page is added, and only if it exists.
                for (int i = page + 1; i < end; i++) {
                    if (i <= myDB.TOTAL_PAGES) {
                        Button btn2 = new Button(curActivity);
                        btn2.setLayoutParams(layoutParams);
                        btn2.setTag(i);
                        btn2.setText(String.valueOf(i));
                        btn2.setHint("Page " + i);
                        btn2.setOnClickListener(view -> RefreshMethod((int) view.getTag()));

                        vwPager.addView(btn2);
                    }
                }

                // The ">>" button carries TOTAL_PAGES as its tag and is left out when already on
                // the last page.
                if (page < myDB.TOTAL_PAGES) {
                    Button btn = new Button(curActivity);
                    btn.setLayoutParams(layoutParams);
                    btn.setTag(myDB.TOTAL_PAGES);
                    btn.setText(">>");
                    btn.setHint("Last Page");
                    btn.setOnClickListener(view -> RefreshMethod((int) view.getTag()));
                    vwPager.addView(btn);
                }
            }
        } else {
            txtFooter.setText(Utils.fromHtml("Records <b>" + records.size() + "</b>"));
            vwPager.removeAllViews();
        }
    }

    /**
     * Fetches the Blue Label account details on an io thread and shows them in an info dialog on
     * the main thread.
     */
    private void AccountInfo() {
        dlg.StatusView(true, "Loading Records...");
        // we are creating a new observable
        Observable<HashMap<String, String>> observable = Observable.fromCallable(() -> {
            HashMap<String, String> results = new HashMap<>();
            // A thrown exception becomes a result with CODE "Ex" and the exception message in MSG,
            // so it reaches onNext as a failure status instead of onError.
            try {

                return GENESIS.connection.GetBlueLabelAccountInfo();
            } catch (Exception ex) {
                ex.fillInStackTrace();
                results.put("CODE", "Ex");
                results.put("MSG", ex.getMessage());
                return results;
            }
        });
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<HashMap<String, String>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(HashMap<String, String> result_data) {
                dlg.StatusView(false, "");
                try {
                    String Status = Utils.Map_String(result_data, "CODE");
                    String Message = Utils.Map_String(result_data, "MSG");

                    // CODE "0" is success. Each field is taken from the result map and placed in a
                    // bold HTML line. Any other code shows MSG, or a fixed message when MSG is
                    // empty.
                    if (Status.equalsIgnoreCase("0")) {
                        String AccountInfo = "";
                        AccountInfo += "Account Number: <b>" + Utils.Map_String(result_data, "ACCOUNTNR") + "</b>";
                        AccountInfo += "<br/>Total Balance: <b>" + Utils.Map_String(result_data, "TOTALBALANCE") + "</b>";
                        AccountInfo += "<br/>Overdraft Limit: <b>" + Utils.Map_String(result_data, "OVERDRAFTLIMIT") + "</b>";
                        AccountInfo += "<br/>Security Deposit: <b>" + Utils.Map_String(result_data, "SECURITYDEPOSIT") + "</b>";
                        AccountInfo += "<br/>Reserved Amount: <b>" + Utils.Map_String(result_data, "RESERVEDAMOUNT") + "</b>";
                        AccountInfo += "<br/>Available Balance: <b>" + Utils.Map_String(result_data, "AVAILABLEBALANCE") + "</b>";
                        AccountInfo += "<br/>";

                        dlg.InfoDialog("Account Info", AccountInfo, new DialogUtils.DialogListenerCallback() {
                            @Override
                            public void onClose() {
                            }

                            @Override
                            public void onError(Throwable e) {
                            }
                        });
                    } else {
                        dlg.ErrorDialog(Message.isEmpty() ? "Failed To Get Blue Label Account Info" : Message);
                    }
                } catch (Exception ex) {
                    ShowRecords(false);
                    dlg.StatusView(false, "");
                    dlg.ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                dlg.ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Downloads the transaction types from the server into myDB on an io thread. On success it
     * clears the query and reloads page 1 so the new data is shown unfiltered.
     */
    private void ServerSetup() {
        dlg.StatusView(true, "Loading Records...");
        // we are creating a new observable
        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> results = new SparseArray<>();
            try {
                // A thrown exception becomes status "Ex" in slot 0 and its message in slot 1,
                // which the main-thread handler reports as an error.
                return GENESIS.connection.GetBlueLabelTransTypes(myDB);
            } catch (Exception ex) {
                ex.fillInStackTrace();
                results.put(0, "Ex");
                results.put(1, ex.getMessage());
                return results;
            }
        });
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SparseArray<String> result_data) {
                dlg.StatusView(false, "");
                try {
                    String Status = Utils.Number_Map_String(result_data, 0);
                    String Message = Utils.Number_Map_String(result_data, 1);

                    if (Status.equalsIgnoreCase("0")) {
                        query = "";
                        RefreshMethod(1);
                    } else {
                        dlg.ErrorDialog(Message.isEmpty() ? "Failed To Setup Blue Label VAS" : Message);
                    }
                } catch (Exception ex) {
                    ShowRecords(false);
                    dlg.StatusView(false, "");
                    dlg.ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                dlg.ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Runs a search for the given page off the main thread and redraws the grid, pager and empty
     * view with the result. The page is stored first so that a later swipe refresh repeats it.
     */
    private void RefreshMethod(int page) {
        last_page = page;
        dlg.StatusView(true, "Loading Records...");
        // we are creating a new observable
        Observable<List<BlueLabelTransType>> observable = Observable.fromCallable(() -> {
            List<BlueLabelTransType> results = new ArrayList<>();
            try {
                results = myDB.searchBlueLabelType(query, page, pagemax);
                // Only an unfiltered search that finds nothing triggers a download; a filtered
                // search with no matches just shows the empty view. After a successful download
                // the same page is searched again.
                if (query.isEmpty() && results.isEmpty()) {
                    SparseArray<String> result_data = GENESIS.connection.GetBlueLabelTransTypes(myDB);
                    if (Utils.Number_Map_String(result_data, 0).equalsIgnoreCase("0")) {
                        return myDB.searchBlueLabelType(query, page, pagemax);
                    } else {
                        // A failed download stores the server message in myDB.DBERROR, and onNext
                        // shows it after the empty view has been drawn.
                        myDB.DBERROR = Utils.Number_Map_String(result_data, 1);
                    }

                }
                return results;
            } catch (Exception ex) {
                ex.fillInStackTrace();
                return results;
            }
        });
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<BlueLabelTransType>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<BlueLabelTransType> results) {
                dlg.StatusView(false, "");
                try {
                    ShowPagination(page, results);
                    objAdapter = new GridBlueTranTypeAdapter(curActivity, results);
                    listDoc.setAdapter(objAdapter);
                    listDoc.setOnItemClickListener((parent, itemView, position, id) -> {
                        try {
                            BlueLabelTransType type = results.get(position);
                            if (type != null) {
                                // The chosen type is passed to the voucher screen as the
                                // BLUELABELTYPE extra, and its result is handled by
                                // launchActivity.
                                Intent intent = new Intent(curActivity, SelectBlueLabelVoucherActivity.class);
                                intent.putExtra("BLUELABELTYPE", type);
                                launchActivity.launch(intent);
                            } else {
                                dlg.ErrorDialog("Invalid Voucher!!");
                            }
                        } catch (Exception ex) {
                            dlg.ErrorDialog(ex.getMessage());
                        }
                    });
                    ShowRecords(!results.isEmpty());
                    // Reports any error that myDB.DBERROR still holds once this search has been
                    // drawn.
                    if (!myDB.DBERROR.isEmpty()) {
                        dlg.ErrorDialog(myDB.DBERROR);
                    }
                } catch (Exception ex) {
                    ShowRecords(false);
                    dlg.StatusView(false, "");
                    dlg.ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                dlg.ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }
}
