/*
 * Lets the user search and pick a till record from a paged list, then returns the chosen till to
 * the calling screen as an activity result. onCreate opens hubDB, reads the launch extras in INI,
 * and builds the header, empty-state and list controls; building the list controls starts the
 * first search. Every search goes through RefreshMethod, which queries hubDB off the main thread
 * and then rebuilds the footer, pager buttons and adapter on the main thread. A shared sequence
 * counter makes sure only the newest search updates the screen. Picking a row returns the till
 * along with the credentials and profile that came in, while the power button and back return
 * Status "0" with no till.
 */
package za.co.melsania.genesissystems.views.selects;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerTillMasterAdapter;

/**
 * Uses members inherited from MyAppActivity, such as dlg for dialogs and status, lcd for the
 * customer display, Binding and RegisterRabbitMQ.
 */
public class SelectTillActivity extends MyAppActivity {
    // Global Vars
    //********************************************************************//
    private MyAppActivity curActivity;
    private RecyclerView listDoc;
    /**
     * Opened in onCreate and closed in onDestroy. Besides running the query, it exposes PAGE_NUM
     * and TOTAL_PAGES, which onNext reads after each search to draw the pager.
     */
    hubDB myDB;
    private SwipeRefreshLayout swipeRefreshLayout;

    private TextInputEditText edtWords;
    private LinearLayout vwPager;
    private RecyclerTillMasterAdapter objAdapter;
    /**
     * query is the search text sent with every search. status starts as an empty array and holds
     * at most one entry, taken from the STATUS extra. USERCODE has no default and stays null
     * unless the caller passes it.
     */
    private String query = "", USERCODE,
            status[] = {},
            USERPWD = "";
    /**
     * Page of the latest search, so pull-to-refresh reloads the page on screen rather than page 1.
     */
    private int last_page = 1;
    /**
     * Bumped by each RefreshMethod call and captured as seq. When a result arrives and its seq no
     * longer matches, it is discarded, so only the last search started draws the list.
     */
    private int searchSeq;
    /**
     * Rows per page passed to the query.
     */
    private final int pagemax = 10;
    private AppProfile APP_PROFILE;
    // Global Components
    //********************************************************************//
    private View EmptyView;
    private TextView MessageEmpty;
    TextView txtFooter;

    /**
     * Closes with RESULT_OK and Status "0", the same code and status a selection uses. Only a
     * selection adds the POSTILLMASTER extra.
     */
    void Out() {
        Intent intent = new Intent();
        intent.putExtra("Status", "0");
        curActivity.setResult(RESULT_OK, intent);
        curActivity.finish();
    }

    /**
     * Each extra is optional, so a missing key leaves the field's default. WORD pre-fills the
     * search, while USERPWD, USERCODE and APP_PROFILE are only handed back when a row is picked.
     * This must run before loadMain_Controls, which puts query into the box and fires the first
     * search.
     */
    void INI() {
        Bundle pos = this.getIntent().getExtras();
        if (pos != null) {
            if (pos.containsKey("WORD")) {
                query = pos.getString("WORD");
            }
            if (pos.containsKey("USERPWD")) {
                USERPWD = pos.getString("USERPWD");
            }
            if (pos.containsKey("USERCODE")) {
                SelectTillActivity.this.USERCODE = pos.getString("USERCODE");
            }
            if (pos.containsKey("STATUS")) {
                status = new String[]{pos.getString("STATUS")};
            }
            if(pos.containsKey("APP_PROFILE")){
                APP_PROFILE = (AppProfile) pos.get("APP_PROFILE");
            }
        }
        // Shared GENESIS state is rebuilt here when it reports a restart is needed, before the
        // first query reads GENESIS.CurrentProfile.
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
        }
    }

    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    private final boolean activate_secondary_screen = true;
    private SubDisplayActivity presentation;

    /**
     * When more than one display exists, shows a SubDisplayActivity presentation on the display at
     * index 1, replacing it if it sits on a different display. With a single display, any existing
     * presentation is dismissed and cleared. The listener is registered with a null handler, so
     * its callbacks arrive on the calling thread's looper; they only refresh content through
     * updateDisplays and do not move the presentation.
     */
    void SetupSecondaryDisplay() {
        displayManager = (DisplayManager) this.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null) {
            Display[] displays = displayManager.getDisplays();
            if (displays.length > 1) {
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
                displayManager.registerDisplayListener(displayListener, null);
                Display display = displays[1];
                if (presentation == null) {
                    presentation = new SubDisplayActivity(this, display);
                    presentation.show();
                } else {
                    if (presentation.getDisplay().getDisplayId() != display.getDisplayId()) {
                        presentation.dismiss();
                        presentation = new SubDisplayActivity(this, display);
                        presentation.show();
                    }
                }
            } else {
                if (presentation != null) {
                    presentation.dismiss();
                    presentation = null;
                }
            }
        }
    }

    /**
     * Each step has its own try, so a failing dismiss still lets the listener be unregistered. The
     * presentation field keeps its reference afterwards.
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
     * Writes a welcome to the presentation and the LCD. With a current profile, the title shows
     * the profile Name and shop code and the LCD gets two lines; without one, both show just
     * "Welcome". System setting 905 equal to "Y" in any case also pushes the 360 image URL. The
     * presentation and LCD parts sit in separate try blocks, so a failure in one does not skip the
     * other.
     */
    private void updateDisplays() {
        try {
            try {
                if (GENESIS.CurrentProfile != null) {
                    if (presentation != null) {
                        String msg = "Welcome To " + GENESIS.CurrentProfile.Name;
                        msg += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                        presentation.updateTitle(Utils.fromHtml(msg));
                        if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                            presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                        }
                        presentation.show();
                    }
                } else {
                    if (presentation != null) {
                        presentation.updateTitle(Utils.fromHtml("Welcome"));
                        if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                            presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                        }
                        presentation.show();
                    }
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            try {
                if (GENESIS.CurrentProfile != null) {
                    curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE});
                } else {
                    curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    // Head_Controls
//*********************************************************************************************
    void loadHeader_Controls() {
        // Init Vars
        //----------
        ImageView btnPower = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);

        //Control Events
        //---------------
        txtHeader.setText(Utils.fromHtml("Till Master"));
        // The power button leaves through Out, the same path as back.
        btnPower.setOnClickListener(view -> Out());

    }

    // Empty_Controls
//*********************************************************************************************
    void loadEmpty_Controls() {
        // Init Vars
        //----------
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }

    /**
     * true shows the list and hides the empty view, false does the reverse. The empty message is
     * reset on every call.
     */
    private void ShowRecords(boolean result) {
        EmptyView.setVisibility(result ? View.GONE : View.VISIBLE);
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        listDoc.setVisibility(result ? View.VISIBLE : View.GONE);
    }

    // Items_Controls
//*********************************************************************************************
    void loadMain_Controls() {
        // Init Vars
        //----------
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        txtFooter = findViewById(R.id.txtFooter);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // The swipe spinner stops at once because RefreshMethod shows its own loading status. The
        // reload uses last_page, not page 1.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        edtWords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-reads the whole trimmed box and restarts at page 1. With fast
                // typing, searchSeq keeps all but the last of these searches from drawing.
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Control Events
        //---------------
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
        edtWords.setOnClickListener(view -> {
            try {
                // Opens the app's full keyboard. The callback list holds a result code at key 0, a
                // message at key 1 and the typed words at key 2. Code "0" puts the words into the
                // box and searches from page 1; any other code shows the message as an error.
                Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> list) {
                        String ResultValue = Utils.Number_Map_String(list, 0);
                        String msg = Utils.Number_Map_String(list, 1);
                        String keyedwords = Utils.Number_Map_String(list, 2);
                        if (ResultValue.equalsIgnoreCase("0")) {
                            edtWords.setText(keyedwords);
                            query = keyedwords;
                            RefreshMethod(1);
                            edtWords.requestFocus();
                        } else {
                            curActivity.dlg.ErrorDialog(msg);
                        }
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                });
            } catch (Exception ex) {
                curActivity.dlg.ErrorDialog(ex.getMessage());
            }
        });
    }

    public SelectTillActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_till);
        try {
            // Must be set first, because INI, the header button and the keyboard and row callbacks
            // all reach the activity through curActivity.
            curActivity = this;

            // Opened before loadMain_Controls, whose first search calls into it.
            if (myDB == null) {
                myDB = new hubDB(curActivity);
            }
            Binding();
            INI();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadMain_Controls();
        } catch (Exception ex) {
            // A setup failure is shown as a dialog and the screen stays open; RegisterRabbitMQ
            // still runs after it.
            dlg.ErrorDialog(ex.getMessage());
        }
        RegisterRabbitMQ();

        try {
            // On Android 13 and later, back navigation reaches Out through this callback. Older
            // versions reach it through onBackPressed below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::Out);
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        this.Out();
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
        // Closes the helper opened in onCreate. Any error from close is swallowed.
        super.onDestroy();
        try {
            if (myDB != null) {
                myDB.close();
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Loads one page of tills for the current profile's CO and BRANCH, filtered by status and
     * query, with pagemax rows per page. Schedulers.single() runs the queries one at a time in
     * call order, and results are handled on the main thread. The loading status shown here is
     * cleared by whichever current search finishes or fails.
     */
    private void RefreshMethod(int page) {
        last_page = page;
        final int seq = ++searchSeq;
        dlg.StatusView(true, "Loading Records...");
        // GENESIS.CurrentProfile is dereferenced on a background thread. A null profile or a failing
        // query arrives in onError as an error dialog, not as a crash.
        Observable.fromCallable(() -> myDB.searchPOSTillMasters(GENESIS.CurrentProfile.CO,
                        GENESIS.CurrentProfile.BRANCH, status,query, page, pagemax
                        ))
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<POSTillMaster>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull List<POSTillMaster> result) {
                        // A newer call has bumped searchSeq, so this page is stale. The loading
                        // status is left for the newer search to clear.
                        if (seq != searchSeq) return;
                        dlg.StatusView(false, "");
                        try {
                            // The query sets TOTAL_PAGES and PAGE_NUM on myDB. Zero pages gives a
                            // plain record-count footer and no pager buttons.
                            if (myDB.TOTAL_PAGES > 0) {
                                txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
                                vwPager.removeAllViews();
                                LinearLayout.LayoutParams ViewLayOut = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                ViewLayOut.setMargins(5, 5, 5, 5);
                                // Pager buttons only when there is more than one page
                                if (myDB.TOTAL_PAGES > 0 && myDB.TOTAL_PAGES != 1 && page <= myDB.TOTAL_PAGES) {
                                    // Pager example with TOTAL_PAGES 5: page 3 shows "<<", 2, 3,
                                    // 4, ">>"; page 1 shows 1, 2, ">>"; page 5 shows "<<", 4, 5.
                                    // The current page's button never gets a click listener.
                                    if (page > 1) {
                                        Button btnPeriod = new Button(curActivity);
                                        btnPeriod.setLayoutParams(ViewLayOut);
                                        // The tag holds the target page, and the shared click
                                        // lambda reads it back to call RefreshMethod.
                                        btnPeriod.setTag(1);
                                        btnPeriod.setText("<<");
                                        btnPeriod.setHint("First Page");
                                        btnPeriod.setOnClickListener(view -> {
                                            int tag = (Integer) view.getTag();
                                            RefreshMethod(tag);
                                        });
                                        vwPager.addView(btnPeriod);
                                        // Runs exactly once and adds only the previous page. p > 0
                                        // always holds here, since page > 1.
                                        for (int p = page - 1; p < page; p++) {
                                            if (p > 0) {
                                                Button btnPg = new Button(curActivity);
                                                btnPg.setLayoutParams(ViewLayOut);
                                                btnPg.setTag(p);
                                                btnPg.setText(String.valueOf(p));
                                                btnPg.setHint("Page " + p);
                                                btnPg.setOnClickListener(view -> {
                                                    int tag = (Integer) view.getTag();
                                                    RefreshMethod(tag);
                                                });
                                                vwPager.addView(btnPg);
                                            }
                                        }
                                        // Either branch adds the current page's button without a
                                        // click listener.
                                        if (page == myDB.TOTAL_PAGES) {
                                            Button btnPg = new Button(curActivity);
                                            btnPg.setLayoutParams(ViewLayOut);
                                            btnPg.setTag(page);
                                            btnPg.setText(String.valueOf(page));
                                            btnPg.setHint("Page " + page);
                                            vwPager.addView(btnPg);
                                        } else {
                                            Button btnPg = new Button(curActivity);
                                            btnPg.setLayoutParams(ViewLayOut);
                                            btnPg.setTag(page);
                                            btnPg.setText(String.valueOf(page));
                                            btnPg.setHint("Page " + page);
                                            vwPager.addView(btnPg);
                                        }
                                    } else {
                                        Button btnPg = new Button(curActivity);
                                        btnPg.setLayoutParams(ViewLayOut);
                                        // Only on page 1 does the current page's button get the
                                        // button_normal background.
                                        btnPg.setBackground(getDrawable(R.drawable.button_normal));
                                        btnPg.setTag(page);
                                        btnPg.setText(String.valueOf(page));
                                        btnPg.setHint("Page " + page);
                                        vwPager.addView(btnPg);
                                    }
                                    // Runs exactly once and adds the next page only if it exists.
                                    for (int i = (page + 1); i < (page + 2); i++) {
                                        if (i <= myDB.TOTAL_PAGES) {
                                            Button btnPg = new Button(curActivity);
                                            btnPg.setLayoutParams(ViewLayOut);
                                            btnPg.setTag(i);
                                            btnPg.setText(String.valueOf(i));
                                            btnPg.setHint("Page " + i);
                                            btnPg.setOnClickListener(view -> {
                                                int tag = (Integer) view.getTag();
                                                RefreshMethod(tag);
                                            });
                                            vwPager.addView(btnPg);
                                        }
                                    }
                                    if (page < myDB.TOTAL_PAGES) {
                                        Button btnPeriod = new Button(curActivity);
                                        btnPeriod.setLayoutParams(ViewLayOut);
                                        // ">>" jumps straight to the last page, using TOTAL_PAGES
                                        // as its tag.
                                        btnPeriod.setTag(myDB.TOTAL_PAGES);
                                        btnPeriod.setText(">>");
                                        btnPeriod.setHint("Last Page");
                                        btnPeriod.setOnClickListener(view -> {
                                            int tag = (Integer) view.getTag();
                                            RefreshMethod(tag);
                                        });
                                        vwPager.addView(btnPeriod);
                                    }
                                }
                            } else {
                                // With no paging information, the footer shows the number of rows
                                // returned instead.
                                txtFooter.setText(Utils.fromHtml("Records <b>" + result.size() + "</b>"));
                                vwPager.removeAllViews();
                            }
                            // A new adapter is built for each result. The row listener captures
                            // this result list, so position indexes into the page currently shown.
                            objAdapter = new RecyclerTillMasterAdapter(false, false, result);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListener(new RecyclerTillMasterAdapter.ClickListener() {//onclick
                                @Override
                                public void onItemClick(View v, int position) {
                                    // A pick returns Status "0", the till, and the caller's
                                    // USERPWD, USERCODE and APP_PROFILE unchanged, then closes the
                                    // screen.
                                    POSTillMaster pcheck = result.get(position);
                                    if (pcheck != null) {
                                        try {
                                            Intent intent = new Intent();
                                            intent.putExtra("Status", "0");
                                            intent.putExtra("POSTILLMASTER", pcheck);
                                            intent.putExtra("USERPWD", USERPWD);
                                            intent.putExtra("USERCODE", SelectTillActivity.this.USERCODE);
                                            intent.putExtra("APP_PROFILE",APP_PROFILE);
                                            setResult(RESULT_OK, intent);
                                            curActivity.finish();
                                        } catch (Exception e) {
                                            dlg.ErrorDialog(e.getMessage());
                                        }
                                    }
                                }

                                @Override
                                public void onItemLongClick(View v, int position) {
                                }

                                @Override
                                public void onPrintClick(View v, POSTillMaster pcheck) {
                                    
                                }

                                @Override
                                public void onHistoryClick(View v, POSTillMaster pcheck) {

                                }

                                @Override
                                public void onEditClick(View v, int position) {
                                }

                                @Override
                                public void onDeleteClick(View v, int position) {
                                }


                            });
                            // An empty page switches to the empty view with its "No Record Found"
                            // message.
                            ShowRecords(!result.isEmpty());
                        } catch (Exception ex) {
                            // A failure while drawing hides the list, clears the loading status
                            // and shows the error.
                            ShowRecords(false);
                            dlg.StatusView(false, "");
                            dlg.ErrorDialog(ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // The list and pager keep the contents from the previous search.
                        dlg.StatusView(false, "");
                        dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Reads Status and a message from a returned screen; when both are present, MSG overrides
     * Message. Status "0" shows a success dialog and "1" an error dialog, each only when the
     * message is non-empty. "XX" passes Status "XX" with an empty message on to this screen's
     * caller and closes. Any other status, or a non-OK result, is ignored.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        if (data != null) {
                            String statusCode = "", msg = "";
                            Bundle dPos = data.getExtras();
                            if (dPos != null) {
                                if (dPos.containsKey("Status")) {
                                    statusCode = dPos.getString("Status");
                                }
                                if (dPos.containsKey("Message")) {
                                    msg = dPos.getString("Message");
                                }
                                if (dPos.containsKey("MSG")) {
                                    msg = dPos.getString("MSG");
                                }
                            }
                            switch (Objects.requireNonNull(statusCode).trim()) {
                                case "0":
                                   
                                    if (!Objects.requireNonNull(msg).isEmpty()) {
                                        dlg.SuccessDialog(msg);
                                    }
                                    break;
                                case "1":
                                    
                                    if (!Objects.requireNonNull(msg).isEmpty()) {
                                        dlg.ErrorDialog(msg);
                                    }
                                    break;
                                case "XX":
                                    Intent intent = new Intent();
                                    intent.putExtra("Status", "XX");
                                    intent.putExtra("Message", "");
                                    curActivity.setResult(RESULT_OK, intent);
                                    curActivity.finish();
                                    break;
                            }
                            }
                        }
                }
            });
}
