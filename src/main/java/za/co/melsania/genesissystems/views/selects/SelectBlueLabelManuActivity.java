/*
 * Lets the user search and page through Blue Label manufacturers held in the local hub database,
 * then open the voucher picker for the one tapped. onCreate opens both databases, reads the
 * launching extras, and wires the header, empty view and main controls; putting the saved word
 * into the search box fires the text watcher, which runs the first search. Each search goes
 * through RefreshMethod: it queries myDB on an RxJava io thread and, when an empty search finds
 * nothing, downloads the voucher list and searches again. Back on the main thread it rebuilds the
 * page buttons, the grid adapter and the empty view. Results from the voucher screen come back
 * through launchActivity, and both databases are closed on pause and on destroy.
 */
package za.co.melsania.genesissystems.views.selects;

import android.app.Activity;
import android.content.Context;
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

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.disposables.Disposable;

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
import za.co.melsania.genesissystems.model.BlueLabelManufacturer;
import za.co.melsania.genesissystems.model.DOCHeader;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.GridBlueLabelManuAdapter;

public class SelectBlueLabelManuActivity extends MyAppActivity {
    TextView txtFooter;
    private TextInputEditText edtWords;
    private GridView listDoc;
    private stockDB STKDB;
    private MyAppActivity curActivity;
    private TextView MessageEmpty;
    private View EmptyView;
    private LinearLayout vwPager;
    DOCHeader curDocument;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionMenu vwActions;
    hubDB myDB;
    private GridBlueLabelManuAdapter objAdapter;

    private DisplayManager displayManager;
    private SubDisplayActivity presentation;
    private DisplayManager.DisplayListener displayListener;

    /**
     * Search text passed to searchBlueLabelManufacturer. It starts empty and can be set by the
     * "WORD" extra, by typing, or by the full keyboard. ServerSetup clears it after a successful
     * download.
     */
    private String query = "";
    /**
     * Page most recently asked of RefreshMethod, so pull-to-refresh reloads the page on screen
     * rather than jumping back to page 1.
     */
    private int last_page = 1;
    /**
     * Rows per page for the database search. This is not the same as the local pagemax of 3 in
     * ShowPagination, which limits how many numbered page buttons are drawn.
     */
    private final int pagemax = 50;

    private final boolean activate_secondary_screen = true;

    /**
     * Hands Status "0" and PIN "Y" back to the caller with RESULT_OK and closes the screen. The
     * power button, onBackPressed and the Android 13+ back callback all end here.
     */
    void Out() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status","0");
        returnIntent.putExtra("PIN","Y");
        curActivity.setResult(Activity.RESULT_OK, returnIntent);
        curActivity.finish();
    }

    /**
     * Reads the optional "WORD" and "DOCUMENT" extras. It must run before loadMain_Controls, which
     * copies query into the search box; curDocument is later forwarded unchanged to the voucher
     * screen. When GENESIS reports that it needs a restart, it is re-initialised with its current
     * app id and module.
     */
    void INI() {
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null) {
            if (bundle.containsKey("WORD")) {
                query = bundle.getString("WORD");
            }

            if (bundle.containsKey("DOCUMENT"))
                curDocument = (DOCHeader) bundle.get("DOCUMENT");
        }
        if (GENESIS.NeedsRestart()) GENESIS.ini(curActivity,GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
    }

    /**
     * Manages a presentation on a second screen. When more than one display exists, it registers a
     * listener that refreshes the shown content whenever a display is added, removed or changed.
     * It then shows SubDisplayActivity on the display at index 1, replacing an existing
     * presentation only if that one sits on a different display id. With one display, any open
     * presentation is dismissed and dropped.
     */
    void SetupSecondaryDisplay(){
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager!=null) {
            Display[] displays = displayManager.getDisplays();
            if (displays.length>1) {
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
                // A null handler means the listener callbacks arrive on the calling thread's
                // looper, here the main thread, so updateDisplays can touch views directly.
                displayManager.registerDisplayListener(displayListener, null);
                Display display = displays[1];
                if (presentation==null) {
                    presentation = new SubDisplayActivity(this, display);
                    presentation.show();
                } else {
                    if (presentation.getDisplay().getDisplayId()!= display.getDisplayId()){
                        presentation.dismiss();
                        presentation = new SubDisplayActivity(this, display);
                        presentation.show();
                    }
                }
            } else {
                if (presentation!=null) {
                    presentation.dismiss();
                    presentation = null;
                }
            }
        }
    }

    /**
     * Each step has its own try, so a failure while dismissing the presentation still lets the
     * display listener be unregistered.
     */
    void CloseSecondaryDisplay(){
        try {
            if (presentation != null) presentation.dismiss();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        try {
            if (displayManager != null) displayManager.unregisterDisplayListener(displayListener);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Pushes a welcome message to the presentation and to the customer LCD. With a current
     * profile, the message adds the profile name and shop code; without one it is just "Welcome".
     * Setting 905 equal to "Y" also shows the 360 image on the presentation. The presentation and
     * the LCD are updated in separate try blocks, so a failure on one still updates the other.
     */
    private void updateDisplays() {
        try {
            if (GENESIS.CurrentProfile != null) {
                try {
                    if (presentation != null) {
                        String txtto = "Welcome To " + GENESIS.CurrentProfile.Name;
                        txtto += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                        presentation.updateTitle(Utils.fromHtml(txtto));
                        if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y"))
                            presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                        presentation.show();
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
                try {
                    String[] lines = {"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE};
                    curActivity.lcd.SetLCDTextLines(lines);
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            } else {
                try {
                    if (presentation != null) {
                        String txtto = "Welcome";
                        presentation.updateTitle(Utils.fromHtml(txtto));
                        if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y"))
                            presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                        presentation.show();
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
                try {
                    String[] lines = {"Welcome"};
                    curActivity.lcd.SetLCDTextLines(lines);
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Fills the fixed header title and makes the power icon leave the screen the same way Back
     * does.
     */
    void loadHeader_Controls() {
        ImageView btnPower = findViewById(R.id.btnPower);

        TextView txtHeader = findViewById(R.id.txtHeader);

        String txtto = "<b>Blue Label's Manufacturers</b>";
        txtHeader.setText(Utils.fromHtml(txtto));

        btnPower.setOnClickListener(view -> {
            Out();
        });
    }
    /**
     * Must run before any ShowRecords call, which writes into MessageEmpty and toggles EmptyView.
     */
    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }

    /**
     * Switches between the grid and the empty message: true shows the grid and hides the empty
     * view, false does the reverse. The "No Manufacturer Found" text is reset on every call.
     */
    private void ShowRecords(boolean cond){
        String txtS = "No Manufacturer Found!!";
        MessageEmpty.setText(Utils.fromHtml(txtS));
        if(cond)
        {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the search box, grid, pager strip, footer and floating menu, then attaches their
     * listeners. It ends by putting the initial query into the box, which triggers the first load.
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
        // The swipe spinner is switched off at once because RefreshMethod shows its own status
        // view. The reload uses last_page, so the current page is refreshed.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        subSetup.setOnClickListener(v -> {
            CloseActions();
            ServerSetup();
        });
        subAccountInfo.setOnClickListener(v -> {
            CloseActions();
            AccountInfo();
        });

        // Every change to the text re-reads the trimmed field and searches again from page 1, so
        // each keystroke starts its own background query.
        edtWords.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s) {}
        });
        // The watcher is already attached at this point, so this setText fires onTextChanged and
        // produces the screen's first search. With an empty query, that first search can also
        // trigger the server download in RefreshMethod.
        edtWords.setText(query);
        // Tapping the box opens the full on-screen keyboard. Its result uses slot 0 for the code,
        // slot 1 for the message and slot 2 for the typed value. Code "0" puts the value into the
        // box and the query and searches page 1; any other code shows the message as an error.
        edtWords.setOnClickListener(view -> {
            try {
                Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> result) {
                        String CODE = Utils.Number_Map_String(result,0);
                        String MSG = Utils.Number_Map_String(result,1);
                        String VALUE = Utils.Number_Map_String(result,2);
                        if (CODE.equalsIgnoreCase("0")) {
                            edtWords.setText(VALUE);
                            query = VALUE;
                            RefreshMethod(1);
                            edtWords.requestFocus();
                        } else {
                            curActivity.dlg.ErrorDialog(MSG);
                        }
                    }

                    @Override
                    public void onActionError(Throwable th) {
                        curActivity.dlg.ErrorDialog(th.getMessage());
                    }
                });
            } catch (Exception e) {
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });
        edtWords.requestFocus();
    }
    /**
     * Collapses the floating action menu with its animation before a sub-action runs.
     */
    void CloseActions(){
        vwActions.close(true);
    }

    /**
     * Created as a field initialiser so the launcher is registered before the activity starts, as
     * the Activity Result API requires. It handles results from the voucher screen: "Status" gives
     * the code, and "MSG" overrides "Message" when both keys are present. Code "0" shows a success
     * dialog and "1" an error dialog, but only when the message is non-empty. "XX" passes "XX" on
     * to this screen's own caller and finishes; any other code is ignored.
     */
    final protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            String MSG = "";
                            String CODE = "";
                            Bundle bundle = data.getExtras();
                            if (bundle!=null) {
                                if (bundle.containsKey("Text")) {
                                    String text = bundle.getString("Text");
                                }
                                if (bundle.containsKey("Status")) {
                                    CODE = bundle.getString("Status");
                                }
                                if (bundle.containsKey("Message")) {
                                    MSG = bundle.getString("Message");
                                }
                                if (bundle.containsKey("MSG")) {
                                    MSG = bundle.getString("MSG");
                                }
                                if (bundle.containsKey("PIN")) {
                                    String PIN = bundle.getString("PIN");
                                }
                            }
                            // CODE starts as "", so a result without a "Status" key trims to ""
                            // and reaches the default branch.
                            CODE = Objects.requireNonNull(CODE).trim();
                            switch (CODE) {
                                case "0": {
                                    if (!Objects.requireNonNull(MSG).isEmpty()) curActivity.dlg.SuccessDialog(MSG);
                                    break;
                                }
                                case "1":
                                    if (!Objects.requireNonNull(MSG).isEmpty()) curActivity.dlg.ErrorDialog(MSG);
                                    break;

                                case "XX": {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("Status","XX");
                                    returnIntent.putExtra("Message","");
                                    curActivity.setResult(Activity.RESULT_OK, returnIntent);
                                    curActivity.finish();
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    }
                }
            }
    );


    /**
     * Closes the stock and hub databases in separate try blocks, so a failure closing one still
     * closes the other.
     */
    void CloseAllDB() {
        try {
            if (STKDB!=null) STKDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        try {
            if (myDB!=null) myDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Opens hubDB and stockDB before the setup methods run, because loadMain_Controls can already
     * start a search against myDB. Any exception during setup is shown as an error dialog instead
     * of ending the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_blue_label_manu);
        // Hides the status bar so the list gets the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try{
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

        try { // from Android 13 on, handle back through the back-invoked callback
            if (Build.VERSION.SDK_INT >= 33) {
                // The registered callback is Out, so on newer versions Back returns the same
                // Status "0" result as the power button.
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::Out
                );
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Back path for versions that still deliver onBackPressed; it returns the same result as the
     * power button.
     */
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
     * Closes both databases whenever the screen leaves the foreground, for example when the
     * voucher screen is launched. onDestroy repeats the call.
     */
    @Override
    public void onPause() {
        super.onPause();
        CloseAllDB();
    }

    /**
     * Builds the footer and the page buttons from PAGE_NUM and TOTAL_PAGES, which the latest
     * search left on myDB. When TOTAL_PAGES is 0, the footer shows the record count and the pager
     * is emptied. For page 5 of 9, pm is 7 and the strip reads "<<", "4", a highlighted "5", "6",
     * ">>". For page 1 of 9 it reads a highlighted "1", "2", ">>". For page 9 of 9 it reads "<<",
     * "8", a highlighted "9".
     */
    private void ShowPagination(int page,List<BlueLabelManufacturer> resultList) {
        if (myDB.TOTAL_PAGES>0) {
            String txtMSG = "<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>";
            txtFooter.setText(Utils.fromHtml(txtMSG));
            vwPager.removeAllViews();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp.setMargins(5, 5, 5, 5);
            // Buttons are drawn only when there are at least two pages and the requested page is
            // within range; with a single page the footer shows just "1/1".
            if ((myDB.TOTAL_PAGES > 0) && ((myDB.TOTAL_PAGES != 1) && (page <= myDB.TOTAL_PAGES))) {
                boolean highlighted = false;
                // This local pagemax hides the field of the same name. With 3, pm = page + 2, so
                // at most one page after the current one gets a numbered button.
                int pagemax = 3;
                int pm = page + pagemax - 1;
                if (page > 1) {
                    Button btnPage = new Button(curActivity);
                    btnPage.setLayoutParams(lp);
                    btnPage.setTag(1);
                    btnPage.setText("<<");
                    btnPage.setHint("First Page");
                    btnPage.setOnClickListener(view -> {
                        RefreshMethod((Integer) view.getTag());
                    });
                    vwPager.addView(btnPage);
                    int pmen = page - 1;
                    // The range runs from page minus 1 to just below page, so only the immediately
                    // previous page gets a button. The i > 0 guard skips page 0.
                    for (int i = pmen; i < page; i++) {
                        if (i > 0) {
                            Button btnPageF = new Button(curActivity);
                            btnPageF.setLayoutParams(lp);
                            btnPageF.setTag(i);
                            btnPageF.setText(String.valueOf(i));
                            btnPageF.setHint("Page " + i);
                            btnPageF.setOnClickListener(view -> {
                                RefreshMethod((Integer) view.getTag());
                            });
                            vwPager.addView(btnPageF);
                        }
                    }
                } else {
                    highlighted = true;
                }
                // In all three branches the current page is drawn with the buttonAccent style and
                // no click listener, so tapping it does nothing.
                int highlight = R.style.buttonAccent;
                if (highlighted) {
                    final Button btnPage = new Button(new ContextThemeWrapper(curActivity, highlight), null, highlight);
                    btnPage.setLayoutParams(lp);
                    btnPage.setTag(page);
                    btnPage.setText(String.valueOf(page));
                    btnPage.setHint("Page " + page);
                    vwPager.addView(btnPage);
                } else {
                    if (page == myDB.TOTAL_PAGES) {
                        final Button btnPage = new Button(new ContextThemeWrapper(curActivity, highlight), null, highlight);
                        btnPage.setLayoutParams(lp);
                        btnPage.setTag(page);
                        btnPage.setText(String.valueOf(page));
                        btnPage.setHint("Page " + page);

                        vwPager.addView(btnPage);
                    } else {
                        final Button btnPage = new Button(new ContextThemeWrapper(curActivity, highlight), null, highlight);
                        btnPage.setLayoutParams(lp);
                        btnPage.setTag(page);
                        btnPage.setText(String.valueOf(page));
                        btnPage.setHint("Page " + page);
                        vwPager.addView(btnPage);
                    }
                }
                int pmen = page + 1;
                // The upper bound pm is exclusive, and i <= TOTAL_PAGES stops buttons past the
                // last page.
                for (int i = pmen; i < pm; i++) {
                    if (i <= myDB.TOTAL_PAGES) {
                        Button btnPageF = new Button(curActivity);
                        btnPageF.setLayoutParams(lp);
                        btnPageF.setTag(i);
                        btnPageF.setText(String.valueOf(i));
                        btnPageF.setHint("Page " + i);
                        btnPageF.setOnClickListener(view -> {
                            RefreshMethod((Integer) view.getTag());
                        });
                        vwPager.addView(btnPageF);
                    }
                }
                // The ">>" button is tagged with TOTAL_PAGES, so tapping it loads the last page;
                // it is left out when the current page is already the last.
                if (page < myDB.TOTAL_PAGES) {
                    Button btnPage = new Button(curActivity);
                    btnPage.setLayoutParams(lp);
                    btnPage.setTag(myDB.TOTAL_PAGES);
                    btnPage.setText(">>");
                    btnPage.setHint("Last Page");
                    btnPage.setOnClickListener(view -> {
                        RefreshMethod((Integer) view.getTag());
                    });
                    vwPager.addView(btnPage);
                }
            }
        } else {
            String txtMSG = "Records <b>" + resultList.size() + "</b>";
            txtFooter.setText(Utils.fromHtml(txtMSG));
            vwPager.removeAllViews();
        }
    }
    /**
     * Fetches the Blue Label account on an io thread and reports it on the main thread. An
     * exception inside the callable becomes a map with CODE "Ex" and MSG, so it reaches onNext as
     * an ordinary failure rather than onError. CODE "0" shows the account number, balances,
     * overdraft, deposit and reserved amounts in an info dialog. Any other code shows MSG, or a
     * fixed message when MSG is empty.
     */
    private void AccountInfo(){
        dlg.StatusView(true,"Loading Records...");
        io.reactivex.rxjava3.core.Observable<HashMap<String,String>> observable = io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
            HashMap<String,String> map = new HashMap<>();
            try {
                return GENESIS.connection.GetBlueLabelAccountInfo();
            } catch (Exception ex) {
                ex.fillInStackTrace();
                map.put("CODE","Ex");
                map.put("MSG",ex.getMessage());
                return map;
            }
        });
        observable.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.rxjava3.core.Observer<HashMap<String,String>>(){
            @Override
            public void onSubscribe(@NonNull Disposable d) {}

            @Override
            public void onNext(HashMap<String,String> res) {
                dlg.StatusView(false,"");
                String txtMSG;
                try {
                    String CODE = Utils.Map_String(res,"CODE");
                    String MSG = Utils.Map_String(res,"MSG");
                    if (CODE.equalsIgnoreCase("0")) {
                        txtMSG = "Account Number: <b>"+ Utils.Map_String(res,"ACCOUNTNR") +"</b><br/>";
                        txtMSG += "Total Balance: <b>"+ Utils.Map_String(res,"TOTALBALANCE") +"</b><br/>";
                        txtMSG += "Overdraft Limit: <b>"+ Utils.Map_String(res,"OVERDRAFTLIMIT") +"</b><br/>";
                        txtMSG += "Security Deposit: <b>"+ Utils.Map_String(res,"SECURITYDEPOSIT") +"</b><br/>";
                        txtMSG += "Reserved Amount: <b>"+ Utils.Map_String(res,"RESERVEDAMOUNT") +"</b><br/>";
                        txtMSG += "Available Balance: <b>"+ Utils.Map_String(res,"AVAILABLEBALANCE") +"</b><br/>";
                        dlg.InfoDialog("Account Info", txtMSG, new DialogUtils.DialogListenerCallback() {
                            @Override
                            public void onClose() {

                            }

                            @Override
                            public void onError(Throwable th) {

                            }
                        });
                    } else {
                        txtMSG = "Failed To Get Blue Label Account Info";
                        if (!MSG.isEmpty()) txtMSG = MSG;
                        dlg.ErrorDialog(txtMSG);
                    }
                } catch (Exception e) {
                    ShowRecords(false);
                    dlg.StatusView(false,"");
                    dlg.ErrorDialog(e.getMessage());
                }
            }
            @Override
            public void onError(@NonNull Throwable e) {
                dlg.ErrorDialog(e.getMessage());
            }
            @Override
            public void onComplete() {}
        });
    }
    /**
     * Downloads the voucher list into myDB on an io thread. On code "0" it clears the query and
     * reloads page 1 so the new data is shown; otherwise it shows MSG or a fixed failure text.
     * Slot 0 holds the code and slot 1 the message, and an exception is turned into code "Ex" in
     * that same layout.
     */
    private void ServerSetup(){
        dlg.StatusView(true,"Loading Records...");
        io.reactivex.rxjava3.core.Observable<SparseArray<String>> observable = io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
            SparseArray<String> dataIN = new SparseArray<>();
            try {
                return GENESIS.connection.GetBlueLabelVoucherList(myDB);
            } catch (Exception ex) {
                ex.fillInStackTrace();
                dataIN.put(0,"Ex");
                dataIN.put(1,ex.getMessage());
                return dataIN;
            }
        });
        observable.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.rxjava3.core.Observer<SparseArray<String>>(){
            @Override
            public void onSubscribe(@NonNull Disposable d) {}
            @Override
            public void onNext(SparseArray<String> res) {
                dlg.StatusView(false,"");
                try {
                    String CODE = Utils.Number_Map_String(res,0);
                    String MSG = Utils.Number_Map_String(res,1);
                    if (CODE.equalsIgnoreCase("0")) {
                        query = "";
                        RefreshMethod(1);
                    } else {
                        if (MSG.isEmpty()) MSG = "Failed To Setup Blue Label VAS";
                        dlg.ErrorDialog(MSG);
                    }
                } catch (Exception e) {
                    ShowRecords(false);
                    dlg.StatusView(false,"");
                    dlg.ErrorDialog(e.getMessage());
                }
            }
            @Override
            public void onError(@NonNull Throwable e) {
                dlg.ErrorDialog(e.getMessage());
            }
            @Override
            public void onComplete() {}
        });
    }

    /**
     * Stores the page in last_page and shows the busy view, then runs the search on an io thread
     * and hands the list to the main thread. Exceptions in the callable are swallowed and whatever
     * list was already assigned is returned, so a failed first search still produces an empty
     * grid.
     */
    private void RefreshMethod(final int page){
        last_page = page;
        dlg.StatusView(true,"Loading Records...");
        io.reactivex.rxjava3.core.Observable<List<BlueLabelManufacturer>> observable = io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
            List<BlueLabelManufacturer> resultList = new ArrayList<>();
            try {
                resultList = myDB.searchBlueLabelManufacturer(query,page,pagemax);
                // nothing stored locally yet: download the voucher list and search again
                if (query.isEmpty()) {
                    if (resultList.isEmpty()) {
                        SparseArray<String> currencyResult = GENESIS.connection.GetBlueLabelVoucherList(myDB);
                        String res = Utils.Number_Map_String(currencyResult,0);
                        if (res.equalsIgnoreCase("0")) {
                            resultList = myDB.searchBlueLabelManufacturer(query,page,pagemax);
                        } else {
                            // The server message is kept on myDB.DBERROR; onNext shows it after
                            // drawing the list, which stays empty in this case.
                            myDB.DBERROR = Utils.Number_Map_String(currencyResult,1);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }
            return resultList;
        });
        observable.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.rxjava3.core.Observer<List<BlueLabelManufacturer>>(){
            @Override
            public void onSubscribe(@NonNull Disposable d) {}
            @Override
            public void onNext(List<BlueLabelManufacturer> resultList) {
                dlg.StatusView(false,"");
                try {
                    ShowPagination(page,resultList);
                    objAdapter = new GridBlueLabelManuAdapter(curActivity,resultList);
                    listDoc.setAdapter(objAdapter);
                    // The listener captures this page's list, so a tapped position maps to the
                    // matching manufacturer. The manufacturer and curDocument are passed to the
                    // voucher screen, and its result comes back through launchActivity.
                    listDoc.setOnItemClickListener((parent, view, position, id) -> {
                        try {
                            BlueLabelManufacturer voucher = resultList.get(position);
                            if (voucher!=null) {
                                Intent intent = new Intent(curActivity, SelectBlueLabelVoucherActivity.class);
                                intent.putExtra("BLUEMANUFACTURER", voucher);
                                intent.putExtra("DOCUMENT", curDocument);

                                launchActivity.launch(intent);
                            } else {
                                curActivity.dlg.ErrorDialog("Invalid Voucher!!");
                            }
                        } catch (Exception e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                    // An empty page shows the empty view instead of the grid.
                    ShowRecords(!resultList.isEmpty());
                    if (!myDB.DBERROR.isEmpty()) dlg.ErrorDialog(myDB.DBERROR);
                } catch (Exception e) {
                    ShowRecords(false);
                    dlg.StatusView(false,"");
                    dlg.ErrorDialog(e.getMessage());
                }
            }
            @Override
            public void onError(@NonNull Throwable e) {
                dlg.ErrorDialog(e.getMessage());
            }
            @Override
            public void onComplete() {}
        });
    }

}
