/*
 * Shows a paged, searchable grid of quick-scan stock buttons for the current company and branch.
 * It can list the top level or the entries under one parent menu entry passed in the launch
 * intent, and it lets the user add, edit, delete or open entries. onCreate wires the views, then
 * RefreshMethod loads a page on an io thread and rebuilds the adapter, pager buttons and empty
 * view on the main thread. Results from the stock picker, the stock view and nested copies of this
 * screen all come back through one launcher callback, which saves picked stock as new entries or
 * passes a close-all status up the chain. Each successful save or delete records an app trigger
 * through hubDB, and the grid is then reloaded at last_page, while a network icon is refreshed on
 * start and, when a system setting allows, by broadcasts while the screen is resumed.
 */
package za.co.melsania.standalonestock.views.stk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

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
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.CheckItem;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKQuickScan;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.control.SQLliteDB;
import za.co.melsania.standalonestock.views.selects.SelectStockActivity;
import za.co.melsania.standalonestock.views.widgets.GridQuickMenuAdapter;

/**
 * The activity acts as its own curActivity, and most dialogs are shown through curActivity.dlg, so
 * curActivity must be assigned in onCreate before any helper that uses it runs.
 */
public class QuickStkSubMenuActivity extends MyAppActivity {

    // CLASS
    private MyAppActivity curActivity;
    /**
     * Stock database helper; besides searches and saves it exposes the paging counters TOTAL_PAGES
     * and PAGE_NUM and the DBERROR text that each refresh reads after its search.
     */
    stockDB myDB;
    /**
     * Local SQLite helper, used here only to read back the checked items when several stock
     * records are picked at once.
     */
    private SQLliteDB sDB;
    /**
     * Session values: company, branch, user code, price code, and the app id and module used when
     * the shared global state has to be reinitialised.
     */
    LOCAL_SESSION session;
    /**
     * Hub database, used only to record an app trigger after each successful save or delete of a
     * quick menu entry.
     */
    hubDB mDB;

    // OTHERS
    int last_page = 1;
    /**
     * Rows per page requested from the search; last_page remembers the page last requested so that
     * saves, deletes and imports reload that same page.
     */
    int page_max = 50;
    /**
     * Current search text; it is set from the search box on Enter or from the full keyboard, and
     * it is kept across refreshes, including page changes.
     */
    String query = "";

    // UI
    private ImageView imgLogo;
    /**
     * Empty-state panel shown instead of the grid when a load returns no rows.
     */
    private View EmptyView;
    private TextView MessageEmpty;
    private GridView listDoc;
    private TextInputEditText edtWords;
    /**
     * Row that ShowPagination fills with page buttons; it is cleared and rebuilt on every load.
     */
    private LinearLayout vwPager;
    /**
     * Footer that shows either page/total pages or, when there are no pages, the record count.
     */
    TextView txtFooter;
    /**
     * Floating action menu holding the add and select buttons; it is closed before either the edit
     * dialog or the stock picker opens.
     */
    private FloatingActionMenu vwActions;

    // LISTVIEW
    GridQuickMenuAdapter objAdapter;

    // IMPORTED DATA
    STKQuickScan PARENT_MENU;

    //region WINDOW
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps the two extras of a network_status broadcast to an icon. Not connected shows
            // the error cloud whatever reachable says, connected and reachable shows the OK cloud,
            // and connected but unreachable shows the plain cloud. Missing extras default to
            // false, so a broadcast without them shows the error cloud.
            try {
                if (intent == null || intent.getAction() == null) { return; }
                if (intent.getAction().equalsIgnoreCase("network_status")) {
                    boolean reachable = intent.getBooleanExtra("server_reachable", false);
                    boolean connected = intent.getBooleanExtra("connected", false);
                    Drawable img = ContextCompat.getDrawable(context, za.co.melsania.genesissystems.R.drawable.cloud_error_32);
                    if (connected) {
                        img = reachable ? ContextCompat.getDrawable(context, za.co.melsania.genesissystems.R.drawable.cloud_ok_32) : ContextCompat.getDrawable(context, za.co.melsania.genesissystems.R.drawable.cloud_32);
                    }
                    imgLogo.setImageDrawable(img);
                }
            } catch (Exception e) { e.fillInStackTrace(); }
        }
    };
    /**
     * One launcher serves the stock picker, the stock view and nested copies of this activity, so
     * the callback acts on the returned Status extra alone. Anything other than RESULT_OK with
     * data is ignored, for example a nested copy of this screen closed by its power button or
     * Back, which finishes without setting a result.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    int resultCode = activityResult.getResultCode();
                    Intent data = activityResult.getData();
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Bundle args = data.getExtras();
                        // Status and Message default to empty strings when their extras are
                        // missing; MSG is read after Message, so when both are present MSG wins.
                        String STATUS = "";
                        String MESSAGE = "";
                        if (args != null) {
                            if (args.containsKey("Text")) { args.getString("Text"); }
                            if (args.containsKey("Status")) { STATUS = args.getString("Status"); }
                            if (args.containsKey("Message")) { MESSAGE = args.getString("Message"); }
                            if (args.containsKey("MSG")) { MESSAGE = args.getString("MSG"); }
                        }
                        // A Status key that is present but mapped to null makes requireNonNull
                        // throw here; a missing key leaves the empty string, which falls through
                        // to the default case.
                        STATUS = Objects.requireNonNull(STATUS).trim();
                        switch(STATUS) {
                            // Status 0 means success: any message is shown, then the returned
                            // stock is added either as one record (STKMASTER) or as the checked
                            // set (STKMASTERS).
                            case "0":
                                if (!Objects.requireNonNull(MESSAGE).isEmpty()) { curActivity.dlg.SuccessDialog(MESSAGE); }
                                if (args.containsKey("STKMASTER")) {
                                    STKMaster item = (STKMaster) args.get("STKMASTER");
                                    if (item != null) {
                                        // A picked stock record becomes a stock-type entry
                                        // (ITEMTYPE S) with quantity 1. Its description is copied
                                        // into both the description and the short name, and the
                                        // entry is filed under the parent menu when there is one.
                                        STKQuickScan obj = new STKQuickScan();
                                            obj.CO = GENESIS.CurrentProfile.CO;
                                            obj.BRANCH = GENESIS.CurrentProfile.BRANCH;
                                            obj.STOCKCODE  = item.STOCKCODE;
                                            obj.LINKCODE  = item.LINKCODE;
                                            obj.DESCRIPTION1  = item.DESCRIPTION1;
                                            obj.ShortName  = item.DESCRIPTION1;
                                            obj.QUANTITY  = 1;
                                            if (PARENT_MENU != null) { obj.MENUCODE  = PARENT_MENU.MENUCODE; }
                                            obj.ITEMTYPE  = "S";
                                        // A new entry goes after the current last button in this
                                        // menu: if the last sequence for the company, branch and
                                        // menu is 7, the new entry gets 8. At top level the menu
                                        // code passed is empty.
                                        if (obj.BUTTONSEQ <= 0) {
                                            obj.BUTTONSEQ = myDB.LAST_STKQuickScanSubMenu_SEQ(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, (PARENT_MENU != null) ? PARENT_MENU.MENUCODE : "");
                                            obj.BUTTONSEQ += 1;
                                        }
                                        // Only a successful save records the UPDATE trigger and
                                        // reloads the current page; a failed save leaves the grid
                                        // unchanged and shows an error.
                                        if (myDB.updateSTKQuickScanSubMenu(obj)) {
                                            mDB.createAppTrigger(obj.CO, obj.BRANCH, "STKQCKMENUSUB", "UPDATE", "", "", obj.STOCKCODE, obj.LINKCODE, obj.MENUCODE, "", "");
                                            RefreshMethod(last_page);
                                        } else {
                                            curActivity.dlg.ErrorDialog("Whoops, Failed To Save Quick Menu!");
                                        }
                                    } } else if (args.containsKey("STKMASTERS")) {
                                    // The bulk import runs on an io thread behind a status
                                    // overlay; the overlay is hidden in onNext after a single
                                    // reload for the whole batch, not one reload per item.
                                    curActivity.dlg.StatusView(true, "Importing...");
                                    try {
                                        Observable.fromCallable(() -> {
                                            SparseArray<String> obj = new SparseArray<>();
                                            try {
                                                // The STKMASTERS extra only selects this branch; the
                                                // records themselves come from the checked rows in
                                                // the local SQLite table.
                                                List<CheckItem> items = sDB.getCheckedItems();
                                                // The price code comes from branch parameter 6,
                                                // falling back to 01 when empty, and the VAT rate
                                                // comes from parameter 2; both are passed to each
                                                // stock master lookup.
                                                String PRICE_CODE = Utils.Number_Map_String(GENESIS.BR_Param, 6);
                                                if (PRICE_CODE.isEmpty()) { PRICE_CODE = "01"; }
                                                String VAT_RATE = Utils.Number_Map_String(GENESIS.BR_Param, 2);
                                                STKQuickScan ep;
                                                STKMaster item;
                                                for (CheckItem i : items) {
                                                    item = myDB.getSTKMaster(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, PRICE_CODE, VAT_RATE, i.STOCKCODE, i.LINKCODE);
                                                    // Checked items whose stock master is not found are
                                                    // skipped without a message; the rest are built
                                                    // exactly as in the single-pick case.
                                                    if (item != null) {
                                                        ep = new STKQuickScan();
                                                        ep.CO = GENESIS.CurrentProfile.CO;
                                                        ep.BRANCH = GENESIS.CurrentProfile.BRANCH;
                                                        ep.STOCKCODE  = item.STOCKCODE;
                                                        ep.LINKCODE  = item.LINKCODE;
                                                        ep.DESCRIPTION1  = item.DESCRIPTION1;
                                                        ep.ShortName  = item.DESCRIPTION1;
                                                        ep.QUANTITY  = 1;
                                                        if (PARENT_MENU != null) { ep.MENUCODE  = PARENT_MENU.MENUCODE; }
                                                        ep.ITEMTYPE  = "S";
                                                        // The last sequence is read again for every item, so
                                                        // each new entry is numbered from whatever the
                                                        // database holds at that moment.
                                                        if (ep.BUTTONSEQ <= 0) {
                                                            ep.BUTTONSEQ = myDB.LAST_STKQuickScanSubMenu_SEQ(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, (PARENT_MENU != null) ? PARENT_MENU.MENUCODE : "");
                                                            ep.BUTTONSEQ += 1;
                                                        }
                                                        // When the save fails for one item, that item is
                                                        // skipped without a message and the loop goes on
                                                        // with the next one.
                                                        if (myDB.updateSTKQuickScanSubMenu(ep)) {
                                                            mDB.createAppTrigger(ep.CO, ep.BRANCH, "STKQCKMENUSUB", "UPDATE", "", "", ep.STOCKCODE, ep.LINKCODE, ep.MENUCODE, "", "");
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) { e.fillInStackTrace(); }
                                            return obj;
                                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                                            @Override
                                            public void onSubscribe(Disposable d) { }

                                            @Override
                                            public void onNext(SparseArray<String> obj) {
                                                try {
                                                    // Reloads the page last shown, so the imported
                                                    // entries appear where the user was.
                                                    RefreshMethod(last_page);
                                                } catch (Exception e) { dlg.ErrorDialog(e.getMessage()); }
                                                dlg.StatusView(false, "");
                                            }

                                            @Override
                                            public void onError(Throwable e) { dlg.ErrorDialog(e.getMessage()); }
                                            @Override
                                            public void onComplete() { }
                                        });
                                    } catch (Exception e) { dlg.ErrorDialog(e.getMessage()); }
                                }
                                break;
                            // Status 1 is a failure reported by the child; the message is shown
                            // only when it is non-empty.
                            case "1":
                                if (!Objects.requireNonNull(MESSAGE).isEmpty()) { curActivity.dlg.ErrorDialog(MESSAGE); }
                                break;
                            // XX asks every screen in the chain to close: this activity returns XX
                            // to its own caller and finishes, so a stack of nested sub-menus
                            // unwinds one level per callback.
                            case "XX":
                                Intent return_intent = new Intent();
                                    return_intent.putExtra("Status", "XX");
                                    return_intent.putExtra("Message", "");
                                curActivity.setResult(Activity.RESULT_OK, return_intent);
                                curActivity.finish();
                                break;
                            // Any other status, including an empty one, is ignored.
                            default:
                                break;
                        }
                    }
                }
            });
    //endregion

    //region NETWORK
    void NetStatus() {
        // Works out connectivity off the main thread as a code: 0 for no network, 1 when there is
        // a network but GENESIS.connection is missing or offline, 2 when online, and -1 when the
        // check throws. Codes 0 and -1 both keep the default error cloud. Nothing runs while
        // imgLogo is still null, which is why loadHeader_Controls assigns it first.
        try {
            if (imgLogo != null) {
                Observable.fromCallable(() -> {
                    try {
                        if (Utils.isNetworkConnected(curActivity)) {
                            if (GENESIS.connection != null && GENESIS.connection.IsOnline()) { return 2; }
                             else { return 1; }
                        } else { return 0; }
                    } catch (Exception e) { e.fillInStackTrace(); }
                    return -1;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) { }
                    @Override
                    public void onNext(Integer response) {
                        // This also hides any status overlay that is open at the time.
                        curActivity.dlg.StatusView(false, "");
                        try {
                            Drawable img = ContextCompat.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_error_32);
                            switch (response) {
                                case 1:
                                    img = ContextCompat.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_32);
                                    break;
                                case 2:
                                    img = ContextCompat.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_ok_32);
                                    break;
                            }
                            imgLogo.setImageDrawable(img);
                        } catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
                    }
                    @Override
                    public void onError(Throwable e) { }
                    @Override
                    public void onComplete() { }
                });
            }
        } catch (Exception e) { e.fillInStackTrace(); }
    }
    //endregion

    //region FUNCTIONS
    void Out() { curActivity.finish(); }
    /**
     * Reads the optional parent menu entry from the launch extras; without it the screen lists
     * top-level entries under an empty menu code. When the shared GENESIS state reports that it
     * needs a restart, it is reinitialised from the session app id and module and the local
     * parameters are reloaded.
     */
    void DB_INI() {
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("STKQUICKMENU")) { PARENT_MENU = (STKQuickScan) b.get("STKQUICKMENU"); }
        }
        if (GENESIS.NeedsRestart()) { GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE); GENESIS.LoadLocalParameters(curActivity); }
    }
    /**
     * The header title is the parent's short name followed by 's Menu, or Stock Quick Menu at top
     * level. imgLogo must be assigned before NetStatus, which does nothing while it is null.
     */
    void loadHeader_Controls() {
        TextView hdr = findViewById(R.id.txtHeader);
        if (PARENT_MENU != null) {
            hdr.setText(Utils.fromHtml(PARENT_MENU.ShortName + "'s Menu"));
        } else { hdr.setText(Utils.fromHtml("Stock Quick Menu")); }
        // The power button finishes this screen without setting a result, so the caller's launcher
        // callback ignores it.
        ImageButton mBtn = findViewById(R.id.btnPower); mBtn.setOnClickListener(v -> Out());
        imgLogo = findViewById(R.id.imgLogo);
        NetStatus();
    }
    /**
     * These views must be bound before the first page arrives, because ShowRecords writes to them
     * on every refresh.
     */
    void loadEmpty_Controls() {
        EmptyView = findViewById(za.co.melsania.genesissystems.R.id.EmptyForm);
        MessageEmpty = findViewById(za.co.melsania.genesissystems.R.id.txtEmpty);
    }
    /**
     * Binds the list, pager and search views, hooks up the add and select buttons and the search
     * box, then loads page 1. Any exception here is reported as a long toast rather than as a
     * dialog.
     */
    void loadMain_Controls() {
        try {
            edtWords = findViewById(R.id.edtWords);
            listDoc = findViewById(R.id.lstEvents);
            vwPager = findViewById(R.id.pagePager);
            txtFooter = findViewById(R.id.txtFooter);
            vwActions = findViewById(za.co.melsania.genesissystems.R.id.vwActions);
            FloatingActionButton subAdd = findViewById(R.id.subAdd);
            FloatingActionButton subSelect = findViewById(R.id.subSelect);
            // Add opens the edit dialog with no data, which creates a new entry; Select opens the
            // stock picker, whose result comes back through launchActivity.
            subAdd.setOnClickListener(v -> DocEdit(null));
            subSelect.setOnClickListener(v -> SelectStock());
            edtWords.setOnKeyListener((v, keyCode, event) -> {
                // Only the key-down of Enter, numpad Enter or Search starts a search and is
                // consumed by returning true; every other event returns false and reaches the
                // field normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    // A new search always restarts at page 1, because the old page number may not
                    // exist in the filtered result.
                    query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                    RefreshMethod(1);
                    return true; }
                return false;
            });
            edtWords.setText(query);
            edtWords.setOnClickListener(view -> {
                try {
                    // Tapping the box opens the full on-screen keyboard. Its result array holds
                    // the status at index 0, the message at 1 and the text at 2, and status 0
                    // applies the text as the new query and reloads page 1.
                    Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String Status = Utils.Number_Map_String(obj, 0);
                            String Message = Utils.Number_Map_String(obj, 1);
                            String Result = Utils.Number_Map_String(obj, 2);
                            if (Status.equalsIgnoreCase("0")) {
                                edtWords.setText(Result);
                                query = Result;
                                RefreshMethod(1);
                                edtWords.requestFocus();
                            } else { curActivity.dlg.ErrorDialog(Message); }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
            });
            RefreshMethod(1);
            edtWords.requestFocus();
        } catch (Exception e) { e.fillInStackTrace(); Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
    }
    /**
     * Closes the floating menu with animation.
     */
    void CloseActions() { vwActions.close(true); }
    //endregion

    //region METHODS
    private void ShowRecords(final boolean state) {
        MessageEmpty.setText(Utils.fromHtml("No stock found!!"));
        if (state) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * When myDB reports pages, the footer shows PAGE_NUM/TOTAL_PAGES and the pager is rebuilt. It
     * shows a first-page button when past page 1, then the page before, the current page, the page
     * after, and a last-page button when before the end. For 5 pages: page 3 shows << 2 3 4 >>,
     * page 1 shows 1 2 >>, page 5 shows << 4 5. With no pages the footer shows the record count
     * instead.
     */
    private void ShowPagination(final int PAGINATION, final List<STKQuickScan> OBJ) {
        if (myDB.TOTAL_PAGES > 0) {
            txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
            vwPager.removeAllViews();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(5,5,5,5);
            if (myDB.TOTAL_PAGES > 0) {
                // A single page gets no buttons at all, leaving the pager empty.
                if (myDB.TOTAL_PAGES != 1) {
                    // A requested page beyond the total adds no buttons, leaving the pager empty.
                    if (PAGINATION <= myDB.TOTAL_PAGES) {
                        // END_LIMIT is exclusive, so at most one following page number is shown:
                        // at page 3 the loop below runs only for m = 4.
                        int END_LIMIT = PAGINATION + 2;
                        boolean AddLast = true;
                        // Past page 1, the << button (tag 1) and the preceding page number are
                        // added; AddLast set to false only records that this part ran.
                        if (PAGINATION > 1) {
                            AddLast = false;
                            Button btnF = new Button(curActivity);
                            btnF.setLayoutParams(lp);
                            btnF.setTag(1);
                            btnF.setText("<<");
                            btnF.setHint("First Page");
                            // Each page button carries its target page in its tag, and the
                            // listener reloads that page, which also becomes last_page.
                            btnF.setOnClickListener(v -> RefreshMethod((Integer) v.getTag()));
                            vwPager.addView(btnF);
                            // LOW_START_LIMIT is PAGINATION - 1, so at page 4 the loop adds a
                            // single 3 button.
                            int LOW_START_LIMIT = PAGINATION - 1;
                            for (int n = LOW_START_LIMIT; n < PAGINATION; n++) {
                                if (n > 0) {
                                    Button btnNumN = new Button(curActivity);
                                    btnNumN.setLayoutParams(lp);
                                    btnNumN.setTag(n);
                                    btnNumN.setText(String.valueOf(n));
                                    btnNumN.setHint("Page " + n);
                                    btnNumN.setOnClickListener(v -> RefreshMethod((Integer) v.getTag()));
                                    vwPager.addView(btnNumN);
                                }
                            }
                        }
                        // Whichever branch runs, the current page is drawn in the accent style
                        // with no click listener, so tapping it does nothing.
                        if (AddLast) {
                            Button btnNum = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                            btnNum.setLayoutParams(lp);
                            btnNum.setTag(PAGINATION);
                            btnNum.setText(String.valueOf(PAGINATION));
                            btnNum.setHint("Page " + PAGINATION);
                            vwPager.addView(btnNum);
                        } else {
                            if (PAGINATION == myDB.TOTAL_PAGES) {
                                Button btnNum = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                                btnNum.setLayoutParams(lp);
                                btnNum.setTag(PAGINATION);
                                btnNum.setText(String.valueOf(PAGINATION));
                                btnNum.setHint("Page " + PAGINATION);
                                vwPager.addView(btnNum);
                            } else {
                                Button btnNum = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                                btnNum.setLayoutParams(lp);
                                btnNum.setTag(PAGINATION);
                                btnNum.setText(String.valueOf(PAGINATION));
                                btnNum.setHint("Page " + PAGINATION);
                                vwPager.addView(btnNum);
                            }
                        }
                        for (int m = (PAGINATION + 1); m < END_LIMIT; m++) {
                            if (m <= myDB.TOTAL_PAGES) {
                                Button btnNumM = new Button(curActivity);
                                btnNumM.setLayoutParams(lp);
                                btnNumM.setTag(m);
                                btnNumM.setText(String.valueOf(m));
                                btnNumM.setHint("Page " + m);
                                btnNumM.setOnClickListener(v -> RefreshMethod((Integer) v.getTag()));
                                vwPager.addView(btnNumM);
                            }
                        }
                        // The >> button jumps to TOTAL_PAGES and is shown only before the last
                        // page.
                        if (PAGINATION < myDB.TOTAL_PAGES) {
                            Button btnL = new Button(curActivity);
                            btnL.setLayoutParams(lp);
                            btnL.setTag(myDB.TOTAL_PAGES);
                            btnL.setText(">>");
                            btnL.setHint("Last Page");
                            btnL.setOnClickListener(v -> RefreshMethod((Integer) v.getTag()));
                            vwPager.addView(btnL);
                        }
                    }
                }
            }
        } else {
            // With no page count, the footer shows how many rows came back and the pager is
            // emptied.
            txtFooter.setText(Utils.fromHtml("Records <b>" + OBJ.size() + "</b>"));
            vwPager.removeAllViews();
        }
    }
    /**
     * Records page as last_page, shows a loading overlay and runs the menu search off the main
     * thread. The search uses the company, branch, parent menu code (empty at top level), query,
     * page and page_max. Any exception in the search is swallowed and yields an empty list, which
     * the UI then shows as the empty panel.
     */
    private void RefreshMethod(final int page) {
        last_page = page;
        curActivity.dlg.StatusView(true, "Loading Records...");
        Observable.fromCallable(() -> {
            List<STKQuickScan> obj = new ArrayList<>();
            try {
                String PRICE_CODE = session.PRICECODE;
                if (PRICE_CODE.isEmpty()) { PRICE_CODE = Utils.Number_Map_String(GENESIS.BR_Param, 6); }
                if (PRICE_CODE.isEmpty()) { PRICE_CODE = "01"; }
                String MENU_CODE = "";
                if (PARENT_MENU != null) { MENU_CODE = PARENT_MENU.MENUCODE; }
                obj = myDB.searchSTKQuickScanSubMenu(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, MENU_CODE, query, page, page_max);
            } catch (Exception e) { e.fillInStackTrace(); }
            return obj;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<STKQuickScan>>() {
            @Override
            public void onSubscribe(Disposable d) { }

            @Override
            public void onNext(List<STKQuickScan> obj) {
                curActivity.dlg.StatusView(false, "");
                try {
                    // The pagination buttons are built from the requested page, while the footer
                    // text uses myDB.PAGE_NUM.
                    ShowPagination(page, obj);
                    // A new adapter is built for every load and the click listener is rebound to
                    // it, so item positions always refer to the rows of the current page.
                    objAdapter = new GridQuickMenuAdapter(curActivity, obj);
                    listDoc.setAdapter(objAdapter);
                    listDoc.setOnItemClickListener((adapterView, view, pos, key) -> {
                        try {
                            STKQuickScan item = objAdapter.getItem(pos);
                            if (item != null) { DocOptions(item); }
                            else { curActivity.dlg.ErrorDialog("Invalid Quick Menu"); }
                        } catch (Exception e) { e.fillInStackTrace(); }
                    });
                    // A non-empty DBERROR on myDB is shown after the grid is updated, even when
                    // rows came back.
                    ShowRecords(!obj.isEmpty());
                    if (!myDB.DBERROR.isEmpty()) { curActivity.dlg.ErrorDialog(myDB.DBERROR); }
                } catch (Exception e) { ShowRecords(false); curActivity.dlg.ErrorDialog(e.getMessage()); }
            }
            @Override
            public void onError(Throwable e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
            @Override
            public void onComplete() { }
        });
    }

    /**
     * Opens a small task dialog for one entry with three actions: open, edit and delete. The
     * fourth button of the shared layout is hidden.
     */
    protected void DocOptions(final STKQuickScan obj) {
        try {
            GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
                dialog.setContentView(R.layout.dlg_profile_tasks);
            TextView titlebar = dialog.findViewById(R.id.title);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose); btnClose.setOnClickListener(v -> dialog.dismiss());
            Button btn1 = dialog.findViewById(R.id.btn1);
            Button btn2 = dialog.findViewById(R.id.btn2);
            Button btn3 = dialog.findViewById(R.id.btn3);
            Button btn4 = dialog.findViewById(R.id.btn4);
            {
			    btn1.setVisibility(View.VISIBLE);
                btn2.setVisibility(View.VISIBLE);
                btn3.setVisibility(View.VISIBLE);
                btn4.setVisibility(View.GONE);
            }
            // Entries with a stock code open as stock, and all others open as sub-menus; the same
            // test decides what the first button does below.
            if (!obj.STOCKCODE.isEmpty()) { btn1.setText(Utils.fromHtml("Stock View")); }
             else { btn1.setText(Utils.fromHtml("Sub Menu")); }
            btn2.setText(Utils.fromHtml("Edit"));
            btn3.setText(Utils.fromHtml("Delete"));
            btn1.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.open_link_50), null, null);
            btn2.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.edit_50), null, null);
            btn3.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.delete_50), null, null);
            btn1.setOnClickListener(v -> {
                if (!obj.STOCKCODE.isEmpty()) {
                    // The stock master is looked up with the session company and branch and passed
                    // to the stock view through the same launcher, so the status it returns is
                    // handled like that of any other child.
                    STKMaster item = myDB.getSTKMaster(session.CO, session.BRANCH, obj.STOCKCODE, obj.LINKCODE);
                    Intent intent2 = new Intent(curActivity, StockViewActivity.class);
                        intent2.putExtra("STKMASTER", item);
                    launchActivity.launch(intent2);
                } else {
                    // A sub-menu opens a new copy of this activity with the entry as its parent
                    // menu. That copy lists only the entries under its menu code, and it can nest
                    // further.
                    Intent intent2 = new Intent(curActivity, QuickStkSubMenuActivity.class);
                        intent2.putExtra("STKQUICKMENU", obj);
                    launchActivity.launch(intent2);
                }
                dialog.dismiss();
            });
            btn2.setOnClickListener(v -> { DocEdit(obj); dialog.dismiss(); });
            btn3.setOnClickListener(v -> {
                // Delete works by RECID. Only on success is a REMOVE trigger recorded, with the
                // RECID as text, and the page reloaded; the dialog closes either way.
                if (myDB.deleteSTKQuickScanSubMenus(obj.RECID)) {
                    mDB.createAppTrigger(obj.CO, obj.BRANCH, "STKQCKMENUSUB", "REMOVE", "", "", obj.STOCKCODE, obj.LINKCODE, obj.MENUCODE, String.valueOf(obj.RECID), "");
                    RefreshMethod(last_page);
                } else { curActivity.dlg.ErrorDialog("Whoops, Failed To Remove Quick Menu!"); }
                dialog.dismiss();
            });
            // The title code prefers LINKCODE, then STOCKCODE, then MENUCODE when both are empty:
            // STOCKCODE A1 with no link code shows #A1.
            String STKCODE = obj.STOCKCODE;
            if (!obj.LINKCODE.isEmpty()) { STKCODE = obj.LINKCODE; }
            if ((STKCODE.isEmpty()) && !obj.MENUCODE.isEmpty()) { STKCODE = obj.MENUCODE; }
            titlebar.setText(Utils.fromHtml("<b>#" + STKCODE + "</b>"));
            dialog.show();
        } catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
    }
    /**
     * Shows the entry form. Null Data means a new entry for the session company and branch;
     * otherwise the fields are filled from Data, and saving writes straight into that same object.
     * The menu code and type rows are hidden, but their values are still read on save.
     */
    protected void DocEdit(final STKQuickScan Data) {
        try {
            CloseActions();
            GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
                dialog.setContentView(R.layout.dialog_quickscan);
            TextView titlebar = dialog.findViewById(R.id.title);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose); btnClose.setOnClickListener(v -> dialog.dismiss());
            Button button = dialog.findViewById(R.id.button);
            View vwLinkCode = dialog.findViewById(R.id.vwLinkCode);
            View vwStockCode = dialog.findViewById(R.id.vwStockCode);
            View vwMenuCode = dialog.findViewById(R.id.vwMenuCode);
            View vwQuantity = dialog.findViewById(R.id.vwQuantity);
            View vwDescription1 = dialog.findViewById(R.id.vwDescription1);
            View vwType = dialog.findViewById(R.id.vwType);
            TextInputEditText edtQuantity = dialog.findViewById(R.id.edtQuantity);
            TextInputEditText edtShortName = dialog.findViewById(R.id.edtShortName);
            TextInputEditText edtDescription1 = dialog.findViewById(R.id.edtDescription1);
            TextInputEditText edtMenuCode = dialog.findViewById(R.id.edtMenuCode);
            TextInputEditText edtLinkCode = dialog.findViewById(R.id.edtLinkCode);
            TextInputEditText edtStockCode = dialog.findViewById(R.id.edtStockCode);
            TextInputEditText edtSeq = dialog.findViewById(R.id.edtSeq);
            Spinner spType = dialog.findViewById(R.id.spType);
            {
                vwLinkCode.setVisibility(View.VISIBLE);
                vwStockCode.setVisibility(View.VISIBLE);
                vwMenuCode.setVisibility(View.GONE);
                vwQuantity.setVisibility(View.VISIBLE);
                vwDescription1.setVisibility(View.VISIBLE);
                vwType.setVisibility(View.GONE); }
            button.setOnClickListener(view -> {
                // Without Data, a new entry is created on each tap of save; with Data, the tapped
                // grid item is changed in place before the save is tried.
                STKQuickScan obj = Data;
                try {
                    if (obj == null) {
                        obj = new STKQuickScan();
                            obj.CO = session.CO;
                            obj.BRANCH = session.BRANCH;
                    }
                    // A sequence of 0 or less is replaced below by the next free one: with a last
                    // sequence of 12 the entry becomes 13.
                    obj.BUTTONSEQ = Utils.String2Int(Objects.requireNonNull(edtSeq.getText()).toString());
                    obj.QUANTITY = Utils.String2Float(Objects.requireNonNull(edtQuantity.getText()).toString());
                    obj.STOCKCODE = Objects.requireNonNull(edtStockCode.getText()).toString();
                    obj.LINKCODE = Objects.requireNonNull(edtLinkCode.getText()).toString();
                    obj.MENUCODE = Objects.requireNonNull(edtMenuCode.getText()).toString();
                    // Under a parent menu, the parent's code replaces whatever the hidden menu
                    // code field held.
                    if (PARENT_MENU != null) { obj.MENUCODE  = PARENT_MENU.MENUCODE; }
                    obj.ShortName = Objects.requireNonNull(edtShortName.getText()).toString();
                    obj.DESCRIPTION1 = Objects.requireNonNull(edtDescription1.getText()).toString();
                    // The type comes from the hidden spinner's current selection, passed through
                    // StripCode.
                    obj.ITEMTYPE = Utils.StripCode(spType.getSelectedItem().toString());
                    if (obj.BUTTONSEQ <= 0) {
                        obj.BUTTONSEQ = myDB.LAST_STKQuickScanSubMenu_SEQ(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, (PARENT_MENU != null) ? PARENT_MENU.MENUCODE : "");
                        obj.BUTTONSEQ += 1;
                    }
                    // Saving requires a stock master that matches the stock and link codes. If
                    // none is found, the error is shown and the handler returns before dismiss, so
                    // the form stays open for correction.
                    if (myDB.getSTKMaster(obj.CO, obj.BRANCH, obj.STOCKCODE, obj.LINKCODE) != null) {
                        if (myDB.updateSTKQuickScanSubMenu(obj)) {
                            mDB.createAppTrigger(obj.CO, obj.BRANCH, "STKQCKMENUSUB", "UPDATE", "", "", obj.STOCKCODE, obj.LINKCODE, obj.MENUCODE, "", "");
                            RefreshMethod(last_page);
                        } else { curActivity.dlg.ErrorDialog("Whoops, Failed To Save Quick Menu!"); }
                    } else { curActivity.dlg.ErrorDialog("Whoops, Stock[" + obj.STOCKCODE + "/" + obj.LINKCODE + "] Not Found!"); return; }
                } catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
                // This line is reached after a save attempt or after a caught exception, so the
                // dialog closes in both cases.
                dialog.dismiss();
            });
            // Each text field opens the full on-screen keyboard: status 0 at index 0 writes the
            // text at index 2 into the field, and any other status shows the message at index 1.
            // Nothing is saved until the button is pressed.
            edtDescription1.setOnClickListener(view -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, edtDescription1, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String Status = Utils.Number_Map_String(obj, 0);
                            String Message = Utils.Number_Map_String(obj, 1);
                            String Result = Utils.Number_Map_String(obj, 2);
                            if (Status.equalsIgnoreCase("0")) {
                                edtDescription1.setText(Result);
                            } else { curActivity.dlg.ErrorDialog(Message); }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
            });
            edtShortName.setOnClickListener(view -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, edtShortName, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String Status = Utils.Number_Map_String(obj, 0);
                            String Message = Utils.Number_Map_String(obj, 1);
                            String Result = Utils.Number_Map_String(obj, 2);
                            if (Status.equalsIgnoreCase("0")) {
                                edtShortName.setText(Result);
                            } else { curActivity.dlg.ErrorDialog(Message); }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
            });
            edtMenuCode.setOnClickListener(view -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, edtMenuCode, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String Status = Utils.Number_Map_String(obj, 0);
                            String Message = Utils.Number_Map_String(obj, 1);
                            String Result = Utils.Number_Map_String(obj, 2);
                            if (Status.equalsIgnoreCase("0")) {
                                edtMenuCode.setText(Result);
                            } else { curActivity.dlg.ErrorDialog(Message); }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
            });
            edtLinkCode.setOnClickListener(view -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, edtLinkCode, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String Status = Utils.Number_Map_String(obj, 0);
                            String Message = Utils.Number_Map_String(obj, 1);
                            String Result = Utils.Number_Map_String(obj, 2);
                            if (Status.equalsIgnoreCase("0")) {
                                edtLinkCode.setText(Result);
                            } else { curActivity.dlg.ErrorDialog(Message); }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
            });
            edtStockCode.setOnClickListener(view -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, edtStockCode, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String Status = Utils.Number_Map_String(obj, 0);
                            String Message = Utils.Number_Map_String(obj, 1);
                            String Result = Utils.Number_Map_String(obj, 2);
                            if (Status.equalsIgnoreCase("0")) {
                                edtStockCode.setText(Result);
                            } else { curActivity.dlg.ErrorDialog(Message); }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
            });
            // The numeric fields use the number keyboard, labelled with the field's hint and
            // seeded with the current value parsed as a float.
            edtSeq.setOnClickListener(view -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 10, Objects.requireNonNull(edtSeq.getHint()).toString(), true, Utils.String2Float(Objects.requireNonNull(edtSeq.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String Status = Utils.Number_Map_String(obj, 0);
                            String Message = Utils.Number_Map_String(obj, 1);
                            String Result = Utils.Number_Map_String(obj, 2);
                            if (Status.equalsIgnoreCase("0")) {
                                edtSeq.setText(Result);
                            } else { curActivity.dlg.ErrorDialog(Message); }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
            });
            edtQuantity.setOnClickListener(view -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(edtQuantity.getHint()).toString(), true, Utils.String2Float(Objects.requireNonNull(edtQuantity.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String Status = Utils.Number_Map_String(obj, 0);
                            String Message = Utils.Number_Map_String(obj, 1);
                            String Result = Utils.Number_Map_String(obj, 2);
                            if (Status.equalsIgnoreCase("0")) {
                                edtQuantity.setText(Result);
                            } else { curActivity.dlg.ErrorDialog(Message); }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
            });
            // When editing, the title uses the same code preference as the options dialog. Every
            // field, including the hidden menu code, is filled from Data, and the quantity is
            // shown through formatWeight.
            if (Data != null) {
                String STKCODE = Data.STOCKCODE;
                if (!Data.LINKCODE.isEmpty()) { STKCODE = Data.LINKCODE; }
                if ((STKCODE.isEmpty()) && !Data.MENUCODE.isEmpty()) { STKCODE = Data.MENUCODE; }
                titlebar.setText(Utils.fromHtml("EDIT <b>#" + STKCODE + "</b>"));
                edtQuantity.setText(Utils.formatWeight(Data.QUANTITY));
                edtShortName.setText(Data.ShortName);
                edtDescription1.setText(Data.DESCRIPTION1);
                edtMenuCode.setText(Data.MENUCODE);
                edtLinkCode.setText(Data.LINKCODE);
                edtStockCode.setText(Data.STOCKCODE);
                edtSeq.setText(String.valueOf(Data.BUTTONSEQ));
            } else { titlebar.setText(Utils.fromHtml("<b>NEW</b>")); }
            dialog.show();
        } catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage()); }
    }
    /**
     * Opens the stock picker in selectable mode for the session user; stock returned with status 0
     * is added by the launcher callback.
     */
    protected void SelectStock() {
        CloseActions();
        Intent intent = new Intent(curActivity, SelectStockActivity.class);
            intent.putExtra("USERCODE", session.USERCODE);
            intent.putExtra("SELECTABLE", true);
        launchActivity.launch(intent);
    }
    //endregion

    //region ACTIVITY
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_stk_sub_menu);
        try {
            Binding();
            // Order matters here. curActivity and the database helpers must exist before DB_INI,
            // and DB_INI must load PARENT_MENU before the header title and the first search use
            // it. The empty-state views are bound before loadMain_Controls starts the first load.
            curActivity = this;
            session = new LOCAL_SESSION(this);
            sDB = new SQLliteDB(curActivity);
            myDB = new stockDB(curActivity);
            mDB = new hubDB(curActivity);
            DB_INI();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadMain_Controls();
        } catch (Exception e) { e.fillInStackTrace(); Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
    }
    /**
     * Back behaves like the power button: the screen finishes without setting a result.
     */
    @Override
    public void onBackPressed() { Out(); }
    @Override
    protected void onResume() {
        super.onResume();
        // Network monitoring starts again on every resume and is stopped in onPause.
        RegisterNetworkCheck();
    }
    /**
     * Only when system setting 70 is Y are the network_status receiver registered and
     * NetworkCheckService started.
     */
    void RegisterNetworkCheck() {
        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                IntentFilter filter = new IntentFilter("network_status");
                // From API 33 the receiver is registered with RECEIVER_EXPORTED, which lets
                // broadcasts from outside the app reach it; older versions use the plain overload.
                if (Build.VERSION.SDK_INT >= 33) { registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED); }
                else { registerReceiver(networkStatusReceiver, filter); }
                Intent serviceIntent = new Intent(this, NetworkCheckService.class);
                startService(serviceIntent);
            }
        } catch (Exception e) { e.fillInStackTrace(); }
    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The same setting check as in RegisterNetworkCheck keeps unregister paired with
            // register; if the setting changed in between, the failure from unregister is caught
            // here.
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                unregisterReceiver(networkStatusReceiver);
                Intent serviceIntent = new Intent(this, NetworkCheckService.class);
                stopService(serviceIntent);
            }
        } catch (Exception e) { e.fillInStackTrace(); }
    }
    //endregion
}
