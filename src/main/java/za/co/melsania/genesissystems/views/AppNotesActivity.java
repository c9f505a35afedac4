/*
 * Shows a searchable, paged list of AppNote records read from the local hubDB database under the
 * header "What's New?". When enabled, it also shows a welcome message on a second screen and on
 * the LCD. onCreate binds the views, takes an optional starting search word from the launching
 * intent, sets up the second screen when system setting 904 is "Y", and then loads page 1. Every
 * load goes through RefreshMethod: the text box, pull-to-refresh and the page buttons all call it.
 * It searches on an I/O thread, then rebuilds the footer, the page buttons and the list adapter on
 * the main thread. The query and last_page fields carry the current search between those calls,
 * and every way out returns RESULT_OK with Status "0".
 */
package za.co.melsania.genesissystems.views;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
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
import za.co.melsania.genesissystems.model.AppNote;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerAppNoteAdapter;

/**
 * The dlg dialog helper, the lcd field reached through curActivity, Binding() and
 * RegisterRabbitMQ() are not declared here; they come from the MyAppActivity side of the
 * hierarchy.
 */
public class AppNotesActivity extends MyAppActivity {

    /**
     * Window on the second display. It stays null until SetupSecondaryDisplay finds more than one
     * display, and it is set back to null when setup finds only one.
     */
    private SubDisplayActivity presentation;
    private DisplayManager displayManager;
    /**
     * Starts as true, but onCreate overwrites it from system setting 904 before
     * SetupSecondaryDisplay reads it.
     */
    private boolean activate_secondary_screen = true;
    /**
     * Only created when setup sees more than one display; CloseSecondaryDisplay unregisters it on
     * destroy.
     */
    private DisplayManager.DisplayListener displayListener;
    private LinearLayout vwPager;
    TextView txtFooter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerAppNoteAdapter objAdapter;
    /**
     * Current search text. It starts empty, may be seeded from the "WORD" extra in INI, and is
     * replaced by the trimmed text box contents on every edit.
     */
    private String query = "";
    /**
     * Passed unchanged as the note-type argument of every search, and it holds no entries.
     */
    private final String[] note_type = new String[]{};
    /**
     * Page size: each search asks the database for at most 10 rows of the requested page.
     */
    private final int pagemax = 10;
    /**
     * Page most recently requested by RefreshMethod; pull-to-refresh reloads this page with the
     * current query.
     */
    private int last_page = 1;
    private View EmptyView;
    private TextView MessageEmpty;
    private TextInputEditText edtWords;
    private RecyclerView listDoc;
    /**
     * Created in onCreate before any search runs and closed in onDestroy. After each search its
     * PAGE_NUM and TOTAL_PAGES fields drive the footer and the page buttons.
     */
    hubDB myDB;
    /**
     * Set to this at the very start of onCreate; result callbacks, Out and the keyboard helper all
     * go through it, so it must be set before any of them can run.
     */
    private MyAppActivity curActivity;
    /**
     * Handles the result of any screen started through this launcher. It reads the "Status" extra
     * plus a message from either "Message" or "MSG", and reacts by status code.
     */
    protected final ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Cancelled results and results carrying no Intent are ignored entirely.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // There are no request codes
                            Intent data = result.getData();
                            if (data != null) {
                                String Xstatus = "";
                                String Xmessage = "";
                                Bundle bundle = data.getExtras();
                                // Use a regular if statement to check if the key exists
                                if (bundle != null) {
                                    if (bundle.containsKey("Status")) {
                                        Xstatus = bundle.getString("Status");
                                    }

                                    if (bundle.containsKey("Message")) {
                                        Xmessage = bundle.getString("Message");
                                    }
                                    // Checked after "Message", so when both keys are present the
                                    // "MSG" text wins.
                                    if (bundle.containsKey("MSG")) {
                                        Xmessage = bundle.getString("MSG");
                                    }

                                }
                                // Status values other than "XX", "1" and "0", including the empty
                                // default when no Status key was sent, fall through and do
                                // nothing.
                                switch (Objects.requireNonNull(Xstatus).trim()) {
                                    // "XX" is passed on: this screen also finishes with Status
                                    // "XX" and an empty message, so whatever started it receives
                                    // the same close request.
                                    case "XX":
                                        Intent resultIntent = new Intent();
                                        resultIntent.putExtra("Status", "XX");
                                        resultIntent.putExtra("Message", "");
                                        curActivity.setResult(Activity.RESULT_OK, resultIntent);
                                        curActivity.finish();
                                        break;
                                    // "1" shows the message as an error and "0" as a success; in
                                    // both cases an empty message shows no dialog.
                                    case "1":
                                        if (!Objects.requireNonNull(Xmessage).isEmpty()) {
                                            dlg.ErrorDialog(Xmessage);
                                        }
                                        break;
                                    case "0":
                                        if (!Objects.requireNonNull(Xmessage).isEmpty()) {
                                            dlg.SuccessDialog(Xmessage);
                                        }
                                        break;
                                }
                            }
                        }
                    }
                });

    /**
     * Every exit path uses this: the header back arrow, onBackPressed and the API 33+ back
     * callback. The caller always receives RESULT_OK with Status "0" and no message.
     */
    void Out() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("Status", "0");
        curActivity.setResult(Activity.RESULT_OK, resultIntent);
        curActivity.finish();
    }

    /**
     * Must run before loadMain_Controls, which copies query into the text box and loads page 1. It
     * also re-runs GENESIS.ini with the current app id and module when GENESIS.NeedsRestart()
     * reports it; that call needs curActivity to be set already.
     */
    void INI() {
        Bundle gExtras = getIntent().getExtras();
        if (gExtras != null) {
            if (gExtras.containsKey("WORD")) {
                query = gExtras.getString("WORD");
            }
        }
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
        }
    }

    /**
     * Does nothing unless setting 904 enabled the second screen. With two or more displays it
     * registers a listener, so that any display being added, removed or changed refreshes the
     * shown text, and it puts the window on displays[1]. With only one display it dismisses any
     * window still open. Example: with displays of ids 0 and 2 and a window already on id 2, the
     * window is kept as it is.
     */
    void SetupSecondaryDisplay() {
        if (activate_secondary_screen) {
            displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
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

                    // A null handler makes the listener callbacks run on the looper of the calling
                    // thread, here the main thread.
                    displayManager.registerDisplayListener(displayListener, null);

                    // If a second screen is connected, set up the presentation
                    Display secondDisplay = displays[1];



                    if (presentation == null) {
                        presentation = new SubDisplayActivity(this, secondDisplay);
                        presentation.show();
                    } else {
                        // A window already on a different display is dismissed and rebuilt on the
                        // new one, so only one window is kept.
                        if(presentation.getDisplay().getDisplayId()!=secondDisplay.getDisplayId()){
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, secondDisplay);
                            presentation.show();
                        }
                    }
                } else {
                    // If only the main screen is available, dismiss the presentation
                    if (presentation != null) {
                        presentation.dismiss();
                        presentation = null;
                    }
                }
            }
        }
    }

    /**
     * Each step has its own try so that a failure while dismissing the window still lets the
     * listener be unregistered; exceptions in either step are absorbed.
     */
    void CloseSecondaryDisplay() {
        try {
            if (presentation != null) {
                presentation.dismiss(); // Dismiss the presentation if active
            }

        } catch (Exception e) {
            e.fillInStackTrace();
        }
        try {
            // Unregister display listener
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Refreshes the second-screen title and the LCD lines from GENESIS.CurrentProfile. It only
     * updates a window that already exists and never creates one. It runs from onResume and from
     * every display listener callback, and any exception is absorbed.
     */
    private void updateDisplays() {
        try {
            // Check if there's an active profile
            if (GENESIS.CurrentProfile != null) {
                // Update Subdisplay with profile details
                    if (activate_secondary_screen) {
                        try {
                            if(presentation!=null) {
                                // With a profile the title reads "Welcome To <Name>", followed on
                                // a new line by the shop code in bold, built as HTML and passed
                                // through Utils.fromHtml.
                                String msg = "Welcome To " + GENESIS.CurrentProfile.Name;
                                msg += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                                presentation.updateTitle(Utils.fromHtml(msg));

                                // The image is pushed only when system setting 905 is "Y";
                                // otherwise the window keeps whatever image it had.
                                if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                    presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                                }
                                presentation.show();
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }

                    }


                // Update LCD display with appropriate info
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE});
            } else {
                // Update Subdisplay for no active profile
                    if (activate_secondary_screen) {
                        try {
                            if (presentation != null) {
                                String msg = "Welcome";
                                presentation.updateTitle(Utils.fromHtml(msg));

                                if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                    presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                                }
                                presentation.show();
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }

                // Update LCD display for no active profile
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
            }
        } catch (Exception e) {
            // Handle any errors gracefully
            e.fillInStackTrace();
        }
    }

    /**
     * Sets the header title; the btnPower image acts as the back arrow and leaves through Out.
     */
    void loadHeader_Controls() {
        ImageView back_arrow = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("What's New?"));
        back_arrow.setOnClickListener(action -> Out());
    }

    void loadEmpty_Controls() {
        // Load the controls
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);

    }

    /**
     * Needs loadEmpty_Controls and loadMain_Controls to have bound EmptyView, MessageEmpty and
     * listDoc first. Exactly one of the list and the empty view is visible afterwards.
     */
    private void ShowRecords(boolean SHOW) {
        MessageEmpty.setText(Utils.fromHtml("No Notes Found!!"));
        if (SHOW) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the list, the pager row, the footer and the search box, and attaches their listeners.
     * Because the text watcher is already attached when setText(query) runs, that call fires
     * onTextChanged and loads page 1 as well. The explicit RefreshMethod(1) below then loads it
     * again.
     */
    void loadMain_Controls() {
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        txtFooter = findViewById(R.id.txtFooter);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        //onRefresh
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The swipe spinner is stopped at once; dlg.StatusView shows progress instead while
            // the same page reloads.
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });
        edtWords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change sends the search back to page 1 with the trimmed text. For
                // example, typing "ab" runs two searches, for "a" and then "ab".
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the box opens the full keyboard helper. Its callback returns status, message and
        // value at keys 0, 1 and 2 of the SparseArray.
        edtWords.setOnClickListener(v -> {
            try {
                boolean show_keyboard = true;
                Utils.OpenFullKeyboard(curActivity, edtWords, show_keyboard, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> params) {
                        //process your result
                        String xstatus = Utils.Number_Map_String(params, 0);
                        String xmessage = Utils.Number_Map_String(params, 1);
                        String Value = Utils.Number_Map_String(params, 2);
                        // On status "0" the value replaces the box text; setText also fires the
                        // text watcher, so page 1 is searched both from there and from the
                        // explicit call below.
                        if (xstatus.equalsIgnoreCase("0")) {
                            edtWords.setText(Value);
                            query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                            RefreshMethod(1);
                        } else {
                            // Any other status shows the helper's message as an error and leaves
                            // the search unchanged.
                            dlg.ErrorDialog(xmessage);
                        }
                    }

                    @Override
                    public void onActionError(Throwable msg) {
                        dlg.ErrorDialog(msg.getMessage());
                    }
                });
            } catch (Exception e) {
                dlg.ErrorDialog(e.getMessage());
            }
        });

        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
    }

    /**
     * Order matters here: curActivity and myDB must exist before INI and loadMain_Controls, since
     * the first search reads myDB. An exception anywhere in this block shows an error and skips
     * the remaining setup steps, but RegisterRabbitMQ still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_notes);

        try {
            curActivity = this;
            if (myDB == null) {
                myDB = new hubDB(curActivity);
            }
            Binding();
            INI();

            // Setting 904 must equal "Y", in any letter case, for the second screen to be used.
            activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y");
            SetupSecondaryDisplay();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
        }
        RegisterRabbitMQ();
        //Handle the back button
        try {
            // From API 33 the back gesture goes through OnBackInvokedDispatcher; on older versions
            // onBackPressed below handles it. Both paths end in Out.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                OnBackInvokedDispatcher dispatcher = this.getOnBackInvokedDispatcher();

                OnBackInvokedCallback callback = () -> {
                    Out();
                };

                dispatcher.registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        callback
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

    /**
     * Closes the database first and then tears down the second-screen window and the display
     * listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (myDB != null) {
                myDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        CloseSecondaryDisplay();
    }

    /**
     * Refreshes the second-screen and LCD text each time the screen returns to the foreground, for
     * example after the active profile changes elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateDisplays();
    }

    /**
     * Records the page, shows the loader and runs searchAppNotes on an I/O thread with the current
     * app id, an empty second argument, note_type, query, the page and pagemax. The result is
     * handled on the main thread. onSubscribe keeps no Disposable, so each call is an independent
     * search and earlier ones are not cancelled.
     */
    private void RefreshMethod(int PAGE_NUM) {
        //An on the fly search is done hence the query would be updated on the fly
        //The Query it self will reflect in the query field
        last_page = PAGE_NUM;
        //1. Showing the Loader
        dlg.StatusView(true, "Loading Records...");

        //2. Creating an Observable from a Callable

        Observable<List<AppNote>> observable = Observable.fromCallable(() -> myDB.searchAppNotes(GENESIS.CURRENT_APPID, "", note_type, query, PAGE_NUM, pagemax));
        //3. Now Subscribe to the Observable to execute the task
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull List<AppNote> lst) {
                        //when the background tast completes
                        dlg.StatusView(false, "");
                        try {
                            // When the database reports pages, the footer shows "page/total" in
                            // bold, for example "2/7". Otherwise it shows the record count and the
                            // pager row is emptied.
                            if (myDB.TOTAL_PAGES > 0) {
                                txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));

                                vwPager.removeAllViews();
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                lp.setMargins(5, 5, 5, 5);

                                // Buttons are only built when there is more than one page and the
                                // requested page is within range. Example: page 3 of 5 gives "<<",
                                // "2", "3", "4", ">>"; page 1 of 5 gives "1", "2", ">>"; page 5 of
                                // 5 gives "<<", "4", "5".
                                if (myDB.TOTAL_PAGES > 0 && myDB.TOTAL_PAGES != 1 && PAGE_NUM <= myDB.TOTAL_PAGES) {

                                    // Exclusive upper bound, so at most one page after the current
                                    // one gets its own button.
                                    int pg_right_limit = PAGE_NUM + 2;

                                    if (PAGE_NUM > 1) {
                                        // Button << for first page
                                        Button btnPage = new Button(curActivity);
                                        btnPage.setLayoutParams(lp);
                                        // The tag holds the target page number; each click handler
                                        // reads the tag back and reloads that page.
                                        btnPage.setTag(1);
                                        btnPage.setText("<<");
                                        btnPage.setHint("First Page");
                                        btnPage.setOnClickListener(view -> {
                                            int tag = (int) view.getTag();
                                            RefreshMethod(tag);
                                        });
                                        vwPager.addView(btnPage);

                                        // Button for the previous page
                                        int cnt = PAGE_NUM - 1;
                                        // Starting at PAGE_NUM - 1, this loop runs exactly once
                                        // and adds the single preceding page. The cnt > 0 check
                                        // holds here because PAGE_NUM > 1.
                                        while (cnt < PAGE_NUM) {
                                            if (cnt > 0) {
                                                btnPage = new Button(curActivity);
                                                btnPage.setLayoutParams(lp);
                                                btnPage.setTag(cnt);
                                                btnPage.setText(String.valueOf(cnt));
                                                btnPage.setHint("Page " + cnt);
                                                btnPage.setOnClickListener(view -> {
                                                    int tag = (int) view.getTag();
                                                    RefreshMethod(tag);
                                                });
                                                vwPager.addView(btnPage);
                                            }
                                            cnt++;
                                        }

                                        // Button for the current page; it gets no click listener,
                                        // so tapping it does not reload.
                                        if (cnt == myDB.TOTAL_PAGES) {
                                            Button btnNext = new Button(curActivity);
                                            btnNext.setLayoutParams(lp);
                                            btnNext.setTag(PAGE_NUM);
                                            btnNext.setText(String.valueOf(PAGE_NUM));
                                            btnNext.setHint("Page " + PAGE_NUM);
                                            vwPager.addView(btnNext);
                                        } else {
                                            Button btnNext = new Button(curActivity);
                                            btnNext.setLayoutParams(lp);
                                            btnNext.setTag(PAGE_NUM);
                                            btnNext.setText(String.valueOf(PAGE_NUM));
                                            btnNext.setHint("Page " + PAGE_NUM);
                                            vwPager.addView(btnNext);
                                        }

                                    } else {
                                        // On page 1 the current-page button is given the
                                        // button_normal background instead.
                                        Button btnNext = new Button(curActivity);
                                        btnNext.setLayoutParams(lp);
                                        btnNext.setBackground(getDrawable(R.drawable.button_normal));
                                        btnNext.setTag(PAGE_NUM);
                                        btnNext.setText(String.valueOf(PAGE_NUM));
                                        btnNext.setHint("Page " + PAGE_NUM);
                                        vwPager.addView(btnNext);
                                    }

                                    // Buttons for the following pages
                                    int cnt = PAGE_NUM + 1;
                                    while (cnt < pg_right_limit) {
                                        // Skips page numbers beyond the last page; for example, on
                                        // page 5 of 5 page 6 gets no button.
                                        if (cnt <= myDB.TOTAL_PAGES) {
                                            Button btnPage = new Button(curActivity);
                                            btnPage.setLayoutParams(lp);
                                            btnPage.setTag(cnt);
                                            btnPage.setText(String.valueOf(cnt));
                                            btnPage.setHint("Page " + cnt);
                                            btnPage.setOnClickListener(view -> {
                                                int tag = (int) view.getTag();
                                                RefreshMethod(tag);
                                            });
                                            vwPager.addView(btnPage);
                                        }
                                        cnt++;
                                    }

                                    // Button >> for last page
                                    if (PAGE_NUM < myDB.TOTAL_PAGES) {
                                        Button btnPage = new Button(curActivity);
                                        btnPage.setLayoutParams(lp);
                                        btnPage.setTag(myDB.TOTAL_PAGES);
                                        btnPage.setText(">>");
                                        btnPage.setHint("Last Page");
                                        btnPage.setOnClickListener(view -> {
                                            int tag = (int) view.getTag();
                                            RefreshMethod(tag);
                                        });
                                        vwPager.addView(btnPage);
                                    }
                                }

                            } else {
                                txtFooter.setText(Utils.fromHtml("Records <b>" + lst.size() + "</b>"));
                                vwPager.removeAllViews();
                            }

                            // A new adapter is built on every load. Its click handler indexes this
                            // call's lst, so positions always match the page currently shown.
                            objAdapter = new RecyclerAppNoteAdapter(lst);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListener(new RecyclerAppNoteAdapter.ClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    AppNote cur_rec = lst.get(position);
                                    if (cur_rec != null) {
                                        try {
                                            // Tapping a row opens an info dialog with that note's
                                            // NOTES text. Long-click, delete and edit events are
                                            // received but do nothing.
                                            curActivity.dlg.InfoDialog("What's New", cur_rec.NOTES, new DialogUtils.DialogListenerCallback() {
                                                @Override
                                                public void onClose() {

                                                }

                                                @Override
                                                public void onError(Throwable msg) {

                                                }
                                            });
                                        } catch (Exception e) {
                                            dlg.ErrorDialog(e.getMessage());
                                        }
                                    }
                                }

                                @Override
                                public void onItemLongClick(View view, int position) {

                                }

                                @Override
                                public void onDeleteClick(View view, int position) {

                                }

                                @Override
                                public void onEditClick(View view, int position) {

                                }
                            });
                            // An empty result hides the list and shows "No Notes Found!!" in the
                            // empty view.
                            ShowRecords(!lst.isEmpty());
                        } catch (Exception e) {
                            // Any failure while building the pager or the list hides the list,
                            // stops the loader and shows the exception message.
                            ShowRecords(false);
                            dlg.StatusView(false, "");
                            dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                        // A failed search shows the exception message; the list and the pager keep
                        // whatever they showed before.
                        dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
