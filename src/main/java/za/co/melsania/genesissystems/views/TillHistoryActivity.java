/*
 * Shows a paged, searchable history of till records for one till, lets the user print a till
 * report for any row, and puts a welcome message on a second screen and a customer LCD. onCreate
 * reads the intent extras and system settings, builds the controls and starts the first load.
 * RefreshMethod queries hubDB off the main thread and rebuilds the list adapter, footer and pager
 * buttons; search edits, swipe refresh and pager buttons all call it again. PrintingTIllReport
 * builds the report text in the background and sends it to the printer type that setting 30 names.
 * Opening a row's history launches this same screen for that record, and a child that finishes
 * with status XX makes its parent finish with XX in turn.
 */
package za.co.melsania.genesissystems.views;

import static za.co.melsania.genesissystems.control.Utils.Number_Map_String;
import static za.co.melsania.genesissystems.control.Utils.fromHtml;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.control.printers.MyPrinter;
import za.co.melsania.genesissystems.model.POSPayout;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.SysBranch;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerTillMasterAdapter;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * Extends MyAppActivity, whose dlg provides the status, error and success dialogs used here and
 * whose lcd receives the customer display text.
 */
public class TillHistoryActivity extends MyAppActivity {
    /**
     * Cut-the-receipt prompt, rebuilt after each successful print when ASK_TO_CUT_SLIP is set; the
     * button lambdas read this field, so they dismiss whichever prompt was built last.
     */
    GenesisDialog dialog_view;
    /**
     * Assigned to this at the start of onCreate; listeners and Rx callbacks reach dlg, lcd,
     * setResult and finish through it.
     */
    private MyAppActivity curActivity;
    /**
     * Source of till history pages and branch data; RefreshMethod reads its PAGE_NUM and
     * TOTAL_PAGES fields after each search to draw the footer and pager. Closed in onDestroy.
     */
    hubDB myDB;
    /**
     * Used here only to fetch the payouts that go into a printed till report.
     */
    documentDB DOCDB;
    private View EmptyView;
    private TextView MessageEmpty;
    private TextInputEditText edtWords;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout vwPager;
    private RecyclerView listDoc;
    private RecyclerTillMasterAdapter objAdapter;

    /**
     * Current search text, seeded from the WORD extra and then replaced by each edit to edtWords
     * or each accepted value from the full keyboard; passed as is to the history search.
     */
    private String query = "";
    /**
     * Page most recently requested from RefreshMethod, kept so a swipe-to-refresh reloads the same
     * page instead of page 1.
     */
    private int last_page = 1;
    /**
     * Rows requested per page from the history search.
     */
    private final int pagemax = 10;
    private MyPrinter myPrinter;
    /**
     * Printer type from setting 30, upper-cased before matching in PrintingTIllReport; an empty
     * value means no printer has been set up.
     */
    private String PRINTER_DEVICE = "";
    /**
     * True when setting 40 is Y; a successful print then asks the user to cut the receipt.
     */
    private boolean ASK_TO_CUT_SLIP;
    TextView txtFooter;
    /**
     * Starts true, but onCreate overwrites it from setting 904 before SetupSecondaryDisplay reads
     * it.
     */
    private boolean activate_secondary_screen = true;
    /**
     * Till record passed in through the POSTILLMASTER extra; its TILLNO filters every history
     * search, so RefreshMethod needs it set.
     */
    private POSTillMaster TILL;
    /**
     * Presentation on the second display; null when none has been shown or after it was dismissed
     * because only one display remained.
     */
    private SubDisplayActivity presentation;
    private DisplayManager.DisplayListener displayListener;
    private DisplayManager displayManager;

 /**
  * Finishes with RESULT_OK and Status 0 and no message, which a parent TillHistoryActivity's
  * launchActivity treats as success without showing any dialog. Used by the power icon and both
  * back paths.
  */
 void Out(){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("Status", "0");
        curActivity.setResult(RESULT_OK, resultIntent);
        curActivity.finish();
    }
    /**
     * Reads the optional WORD and POSTILLMASTER extras; a missing key leaves query or TILL at its
     * current value.
     */
    void INI(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("WORD")) {
                query = extras.getString("WORD");
            }
            if (extras.containsKey("POSTILLMASTER")){
                TILL = (POSTillMaster) extras.get("POSTILLMASTER");
            }
        }
        // When GENESIS reports that it needs a restart, it is re-initialised with the current app
        // id and module, before onCreate goes on to read GENESIS.SYSTEM_SETTINGS.
        if (GENESIS.NeedsRestart()){
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
        }
    }
    /**
     * Runs once from onCreate. With more than one display it registers a listener and shows a
     * presentation on the second entry returned by getDisplays; with a single display it dismisses
     * any presentation still open.
     */
    void SetupSecondaryDisplay(){
        if (!activate_secondary_screen) return;
        //Setup Secondary Display
        displayManager = (DisplayManager)getSystemService(DISPLAY_SERVICE);
        if(displayManager!= null){
            Display[] displays = displayManager.getDisplays();
            // A display listener is created and registered only on this branch, so with one
            // display displayListener stays null.
            if(displays.length > 1){
                // Every add, remove or change event only refreshes the text and image of the
                // existing presentation and the LCD through updateDisplays; none of them picks a
                // new display or creates a presentation.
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
                // A null handler makes the listener run on the calling thread's looper, here the
                // main thread, so updateDisplays may touch the views directly.
                displayManager.registerDisplayListener(displayListener, null);
                // The second entry of the display array is the presentation target.
                Display display = displays[1];
                if (presentation == null) {
                    presentation = new SubDisplayActivity(TillHistoryActivity.this, display);
                    presentation.show();
                } else if (presentation.getDisplay().getDisplayId() != display.getDisplayId()) {
                    presentation.dismiss();
                    presentation = new SubDisplayActivity(TillHistoryActivity.this, display);
                    presentation.show();
                }
            } else {
                if (presentation != null){
                    presentation.dismiss();
                    presentation = null;
                }
            }
        }
    }
    /**
     * Each step sits in its own try, so a failure while dismissing the presentation still lets the
     * display listener be unregistered.
     */
    void CloseSecondaryDisplay(){
        try {
            if(presentation != null){
                presentation.dismiss();
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
        try {
            if(displayManager!= null){
                displayManager.unregisterDisplayListener(displayListener);
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }
    /**
     * Writes the welcome text to the presentation and the LCD; called from onResume and from each
     * display event. The outer catch swallows every exception, so a display problem does not reach
     * the caller.
     */
    private void updateDisplays() {
        try {
            // With a shop profile the title names the shop and its code: a profile named Main with
            // code S01 gives Welcome To Main, then Shop Code: S01 in bold on the next line.
            if (GENESIS.CurrentProfile!= null) {//Shop Profile
                if(activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            //Message
                            String message;
                            message = "Welcome To " + GENESIS.CurrentProfile.Name;
                            message += "<br/>Shop Code: <b>";
                            message += GENESIS.CurrentProfile.S2SCODE + "</b>";
                            presentation.updateTitle(fromHtml(message));
                            //Image
                            if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }
                // The LCD is written even when the secondary screen is disabled, because this call
                // sits outside the activate_secondary_screen check.
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE});
            }else {
                if(activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            //Message
                            String message;
                            message = "Welcome";
                            presentation.updateTitle(fromHtml(message));
                            //Image
                            if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }
    /**
     * Sets the header title and wires the power icon to Out, which closes the screen with Status
     * 0.
     */
    void loadHeader_Controls(){
        //Top Bar
        ImageView imgPower = findViewById(R.id.btnPower);
        TextView txtTitle = findViewById(R.id.txtHeader);
        txtTitle.setText(fromHtml("Till History"));
        imgPower.setOnClickListener(v -> Out());
    }
    void loadEmpty_Controls(){
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }
    /**
     * Switches between the list and the empty view; the empty message is set on every call so it
     * is in place whenever a page comes back with no rows.
     */
    private void ShowRecords(boolean hasrecords){
        MessageEmpty.setText(fromHtml("No History Found!!"));
        if(hasrecords){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Finds the list, pager, footer and search views, wires swipe refresh, the text watcher and
     * the full keyboard, then starts the first load at page 1.
     */
    void loadMain_Controls(){
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        txtFooter = findViewById(R.id.txtFooter);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The spinner is stopped at once because RefreshMethod shows its own status view while
            // it loads.
            swipeRefreshLayout.setRefreshing(false);
            // Reloads last_page so the user stays on the page they were viewing.
            RefreshMethod(last_page);
        });
        edtWords.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit replaces query and goes back to page 1, since the old page number may
                // lie past the end of the new, narrower result set.
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });
        // Puts the WORD extra, or the empty default, into the box before the first load.
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
        edtWords.setOnClickListener(view -> {
            try {
                // Opens the full keyboard for the box; the callback's SparseArray holds the status
                // at index 0, a message at index 1 and the typed text at index 2.
                Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> data) {
                        String Status = Number_Map_String(data, 0);
                        String Message = Number_Map_String(data, 1);
                        String qword = Number_Map_String(data, 2);
                        // Status 0 accepts the text: it becomes both the box content and the
                        // query, and the search restarts at page 1. Any other status shows the
                        // returned message as an error.
                        if (Status.equalsIgnoreCase("0")) {
                            edtWords.setText(qword);
                            query = qword;
                            RefreshMethod(1);
                            edtWords.requestFocus();
                        } else {
                            curActivity.dlg.ErrorDialog(Message);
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
    }

    /**
     * Order matters: curActivity is set before anything that uses it, the databases and printer
     * exist before the first load or print, INI runs before the settings are read, and the
     * controls come last because loadMain_Controls starts the first query.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_till_history);

        try {
            curActivity = this;

            // Each database helper is created only if the field is still null.
            if(myDB == null){
                myDB = new hubDB(curActivity);
            }
            if(DOCDB == null){
                DOCDB = new documentDB(curActivity);
            }
            myPrinter = new MyPrinter(curActivity);
            Binding();

            INI();

            // Setting 30 names the printer type, 40 turns on the cut prompt and 904 turns on the
            // secondary screen; each Y test ignores case.
            PRINTER_DEVICE = Number_Map_String(GENESIS.SYSTEM_SETTINGS,30);
            ASK_TO_CUT_SLIP = Number_Map_String(GENESIS.SYSTEM_SETTINGS,40).equalsIgnoreCase("Y");
            activate_secondary_screen = Number_Map_String(GENESIS.SYSTEM_SETTINGS,904).equalsIgnoreCase("Y");

            //Setup Secondary Display
            SetupSecondaryDisplay();

            loadHeader_Controls();
            // loadEmpty_Controls must run before loadMain_Controls, whose first query ends in
            // ShowRecords, which reads EmptyView and MessageEmpty.
            loadEmpty_Controls();
            loadMain_Controls();

        }catch (Exception e){
            // A failure anywhere in the setup above is shown in an error dialog, and the rest of
            // onCreate still runs.
            dlg.ErrorDialog(e.getMessage());
        }
        RegisterRabbitMQ();
        try{
            // From API 33 the back gesture goes through OnBackInvokedDispatcher, so Out is
            // registered there as well; onBackPressed covers older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        () -> {
                            Out();
                        }
                );
            }
        }catch (Exception e1){
            e1.fillInStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always closes the screen through Out, returning Status 0.
        Out();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the secondary screen and LCD text each time the screen comes back to the
        // foreground.
        updateDisplays();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // myDB and the printer are closed in separate tries so a failure in one does not skip the
        // other; the presentation and display listener are released last.
        super.onDestroy();
        try{
            if (myDB != null){
                myDB.close();
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
        try{
            if(myPrinter != null) myPrinter.closeAll();
        }catch (Exception e){
            e.fillInStackTrace();
        }
        CloseSecondaryDisplay();
    }
    /**
     * Receives the result of a child TillHistoryActivity started from a row's history button. Only
     * RESULT_OK with a non-null intent is looked at; Status and Message default to empty strings
     * when their keys are absent.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    Bundle returned_extras = data.getExtras();
                    String GetStatus = "";
                    String GetMessage = "";
                    if (returned_extras != null) {
                        if (returned_extras.containsKey("Status")) {
                            GetStatus = returned_extras.getString("Status");
                        }
                        if (returned_extras.containsKey("Message")) {
                            GetMessage = returned_extras.getString("Message");
                        }
                        // MSG is read after Message, so when both keys are present the MSG text
                        // wins.
                        if (returned_extras.containsKey("MSG")) {
                            GetMessage = returned_extras.getString("MSG");
                        }
                    }
                    // Status 0 shows a success dialog and 1 an error dialog, each only when a
                    // message came back; XX is passed up by finishing this screen with XX too, so
                    // a stack of nested history screens closes one after another. Any other status
                    // is ignored.
                    switch (Objects.requireNonNull(GetStatus).trim()) {
                        case "0":
                            if (!Objects.requireNonNull(GetMessage).isEmpty()) {
                                dlg.SuccessDialog(GetMessage);
                            }
                            break;
                        case "1":
                            if (!Objects.requireNonNull(GetMessage).isEmpty()) {
                                dlg.ErrorDialog(GetMessage);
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

    /**
     * Builds the till report for one record on an io thread, then prints it on the main thread
     * through the printer type from setting 30.
     */
    private void PrintingTIllReport(POSTillMaster tillmaster){
        curActivity.dlg.StatusView(true, "Printing Till Report...");
        // The report needs the record's branch plus the payouts for its company, branch, till and
        // cash-up number. Errors are swallowed inside, so a failed build or a null tillmaster
        // returns an empty builder and nothing is printed.
        Observable<StringBuilder> observable = Observable.fromCallable(() -> {
            StringBuilder print_data = new StringBuilder();
            if(tillmaster != null){
                try {
                    SysBranch branch = myDB.getSysBranch(tillmaster.CO, tillmaster.Branch);
                    List<POSPayout> payouts = DOCDB.searchPOSPayouts(tillmaster.CO, tillmaster.Branch, tillmaster.TILLNO, tillmaster.CASHUPNO, new HashMap<String, String>(),"", 0,0);
                    print_data = myPrinter.MyTillReport(myDB, tillmaster, branch, payouts);
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            }
            return print_data;
        });
        // fromCallable emits a single value; a null from MyTillReport would reach onError as a
        // NullPointerException rather than reach onNext.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StringBuilder>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                    @Override
                    public void onNext(StringBuilder data) {
                        // The status view is closed first so it is gone whether or not anything is
                        // printed.
                        curActivity.dlg.StatusView(false,"");
                        if (data != null && !data.toString().isEmpty()){
                            try {
                                SparseArray<String> map_array_printer_output;
                                // Each printer call returns a SparseArray whose entry 0 is 0 on
                                // success; otherwise entry 1 holds the error text, shown after
                                // Oops.
                                switch (PRINTER_DEVICE.toUpperCase()) {
                                    case "SERIAL":
                                        map_array_printer_output = myPrinter.printSerial(data.toString());
                                        if (!Number_Map_String(map_array_printer_output, 0).equalsIgnoreCase("0")) {
                                            curActivity.dlg.ErrorDialog("Oops" + Number_Map_String(map_array_printer_output, 1), new DialogUtils.DialogListenerCallback() {
                                                @Override
                                                public void onClose() {
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                }
                                            });
                                        } else {
                                            // After a successful print with ASK_TO_CUT_SLIP set, a
                                            // centred dialog asks the user to cut the receipt and
                                            // both buttons just dismiss it; USB, BT, NET and SUNMI
                                            // repeat the same prompt.
                                            if (ASK_TO_CUT_SLIP) {
                                                dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                                dialog_view.setContentView(R.layout.dialog_icon_button1);
                                                TextView mMessage = dialog_view.findViewById(R.id.message);
                                                TextView title = dialog_view.findViewById(R.id.title);
                                                ImageButton btnrightClose = dialog_view.findViewById(R.id.btnClose);
                                                Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                                btnYes.setText("[OK]");
                                                btnrightClose.setOnClickListener(view -> dialog_view.dismiss());
                                                btnYes.setOnClickListener(view -> dialog_view.dismiss());
                                                title.setText(Html.fromHtml("Receipt!!"));
                                                mMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                                dialog_view.setOnDismissListener(dialog -> {
                                                });
                                                dialog_view.show();
                                            }
                                        }
                                        break;
                                    case "USB":
                                        // USB printing passes an empty first argument ahead of the
                                        // report text.
                                        map_array_printer_output = myPrinter.printUsb("", data.toString());
                                        if (!Number_Map_String(map_array_printer_output, 0).equalsIgnoreCase("0")) {
                                            curActivity.dlg.ErrorDialog("Oops" +Number_Map_String(map_array_printer_output,1), new DialogUtils.DialogListenerCallback() {
                                                @Override
                                                public void onClose() {
                                                }
                                                @Override
                                                public void onError(Throwable e) {
                                                }
                                            });
                                        }else{
                                            if(ASK_TO_CUT_SLIP) {
                                                dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                                dialog_view.setContentView(R.layout.dialog_icon_button1);
                                                TextView mMessage = dialog_view.findViewById(R.id.message);
                                                TextView title = dialog_view.findViewById(R.id.title);
                                                ImageButton btnrightClose = dialog_view.findViewById(R.id.btnClose);
                                                Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                                btnYes.setText("[OK]");
                                                btnrightClose.setOnClickListener(view -> dialog_view.dismiss());
                                                btnYes.setOnClickListener(view -> dialog_view.dismiss());
                                                title.setText(Html.fromHtml("Receipt!!"));
                                                mMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                                dialog_view.setOnDismissListener(dialog -> {
                                                });
                                                dialog_view.show();
                                            }
                                        }
                                        break;
                                    case "BT":
                                        // Bluetooth printing takes raw bytes; getBytes without a
                                        // charset uses the platform default encoding.
                                        byte[] data_bt = data.toString().getBytes();
                                        map_array_printer_output = myPrinter.BTPrintData(data_bt);
                                        if (!Number_Map_String(map_array_printer_output, 0).equalsIgnoreCase("0")) {
                                            curActivity.dlg.ErrorDialog("Oops" + Number_Map_String(map_array_printer_output, 1), new DialogUtils.DialogListenerCallback() {
                                                @Override
                                                public void onClose() {
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                }
                                            });
                                        } else {
                                            if (ASK_TO_CUT_SLIP) {
                                                dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                                dialog_view.setContentView(R.layout.dialog_icon_button1);
                                                TextView mMessage = dialog_view.findViewById(R.id.message);
                                                TextView title = dialog_view.findViewById(R.id.title);
                                                ImageButton btnrightClose = dialog_view.findViewById(R.id.btnClose);
                                                Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                                btnYes.setText("[OK]");
                                                btnrightClose.setOnClickListener(view -> dialog_view.dismiss());
                                                btnYes.setOnClickListener(view -> dialog_view.dismiss());
                                                title.setText(Html.fromHtml("Receipt!!"));
                                                mMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                                dialog_view.setOnDismissListener(dialog -> {
                                                });
                                                dialog_view.show();
                                            }
                                        }
                                        break;
                                    case "NET":
                                        map_array_printer_output = myPrinter.Print_Raw_Slip(data.toString());
                                        if (!Number_Map_String(map_array_printer_output, 0).equalsIgnoreCase("0")) {
                                            // NET and SUNMI use the ErrorDialog overload that
                                            // takes a leading true flag.
                                            curActivity.dlg.ErrorDialog(true, "Oops" + Number_Map_String(map_array_printer_output, 1), new DialogUtils.DialogListenerCallback() {
                                                @Override
                                                public void onClose() {
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                }
                                            });
                                        } else {
                                            if (ASK_TO_CUT_SLIP) {
                                                dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                                dialog_view.setContentView(R.layout.dialog_icon_button1);
                                                TextView mMessage = dialog_view.findViewById(R.id.message);
                                                TextView title = dialog_view.findViewById(R.id.title);
                                                ImageButton btnrightClose = dialog_view.findViewById(R.id.btnClose);
                                                Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                                btnYes.setText("[OK]");
                                                btnrightClose.setOnClickListener(view -> dialog_view.dismiss());
                                                btnYes.setOnClickListener(view -> dialog_view.dismiss());
                                                title.setText(Html.fromHtml("Receipt!!"));
                                                mMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                                dialog_view.show();
                                            }
                                        }
                                        break;
                                    case "SUNMI":
                                        map_array_printer_output = myPrinter.Print_woyou_raw(data.toString());
                                        if (!Number_Map_String(map_array_printer_output, 0).equalsIgnoreCase("0")) {
                                            curActivity.dlg.ErrorDialog(true, "Oops" +Number_Map_String(map_array_printer_output,1), new DialogUtils.DialogListenerCallback() {
                                                @Override
                                                public void onClose() {
                                                }
                                                @Override
                                                public void onError(Throwable e) {
                                                }
                                            });
                                        }else{
                                            if(ASK_TO_CUT_SLIP) {
                                                dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                                dialog_view.setContentView(R.layout.dialog_icon_button1);
                                                TextView mMessage = dialog_view.findViewById(R.id.message);
                                                TextView title = dialog_view.findViewById(R.id.title);
                                                ImageButton btnrightClose = dialog_view.findViewById(R.id.btnClose);
                                                Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                                btnYes.setText("[OK]");
                                                btnrightClose.setOnClickListener(view -> dialog_view.dismiss());
                                                btnYes.setOnClickListener(view -> dialog_view.dismiss());
                                                title.setText(Html.fromHtml("Receipt!!"));
                                                mMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                                dialog_view.setOnDismissListener(dialog -> {
                                                });
                                                dialog_view.show();
                                            }
                                        }
                                        break;
                                    default:
                                        // An unknown type is reported by name, while an empty
                                        // setting asks the user to set up a printer.
                                        if (!PRINTER_DEVICE.isEmpty())
                                            curActivity.dlg.ErrorDialog("Printer["+PRINTER_DEVICE+"] Not Supported!!", new DialogUtils.DialogListenerCallback() {
                                                @Override
                                                public void onClose() {
                                                }
                                                @Override
                                                public void onError(Throwable e) {
                                                }
                                            });
                                        else
                                            curActivity.dlg.ErrorDialog("Please Setup Printer!!", new DialogUtils.DialogListenerCallback() {
                                                @Override
                                                public void onClose() {
                                                }
                                                @Override
                                                public void onError(Throwable e) {
                                                }
                                            });
                                        break;
                                }
                            }catch (Exception e){
                                // Any exception from the printer calls or the prompt is shown as
                                // an error dialog.
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        // Shows the message of any error the background report step signals.
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }
    /**
     * Loads one page of till history for the current profile, the TILL's till number and query,
     * then replaces the footer, pager, adapter and empty view. Search edits, swipe refresh and
     * pager buttons all come through here.
     */
    private void RefreshMethod(int PageNum){
        last_page = PageNum;
        dlg.StatusView(true,"Loading Records...");
        // Runs on an io thread and reads GENESIS.CurrentProfile and TILL, so both must be set
        // before this is called.
        Observable<List<POSTillMaster>> observable = Observable.fromCallable(() -> myDB.searchPOSTillHistories(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, TILL.TILLNO, query, PageNum, pagemax));
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<POSTillMaster>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<POSTillMaster> list) {
                        dlg.StatusView(false, "");
                        try {
                            // With paging info the footer shows current over total pages in bold,
                            // for example 3/5; without it the footer shows the row count.
                            if (myDB.TOTAL_PAGES > 0) {
                                txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
                                //Paging
                                vwPager.removeAllViews();
                                //Populate Pager
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                int margin = 5;
                                params.setMargins(margin, margin, margin, margin);
                                // The pager is drawn only when there is more than one page and the
                                // requested page is in range; a single page leaves the cleared
                                // pager empty.
                                if (myDB.TOTAL_PAGES > 0 && myDB.TOTAL_PAGES != 1 && PageNum <= myDB.TOTAL_PAGES) {
                                    int page_min = PageNum;
                                    // page_max is exclusive and two past the current page, so at
                                    // most one next-page button is drawn; the previous loop
                                    // likewise draws only PageNum - 1.
                                    int page_max = page_min + 2;
                                    boolean less_previous = true;
                                    // Page 1 gets no << or previous button. For page 3 of 5 the
                                    // row reads << 2 [3] 4 >>; for page 1 of 5 it reads [1] 2 >>;
                                    // for page 5 of 5 it reads << 4 [5].
                                    if (PageNum > 1) {
                                        less_previous = false;
                                        //First Button
                                        Button mBtnFirst = new Button(curActivity);
                                        mBtnFirst.setLayoutParams(params);
                                        // Each pager button carries its target page in its tag,
                                        // which the click listener reads back and passes to
                                        // RefreshMethod.
                                        mBtnFirst.setTag(1);
                                        mBtnFirst.setText("<<");
                                        mBtnFirst.setHint("First Page");
                                        mBtnFirst.setOnClickListener(view -> {
                                            int Tag = (int) view.getTag();
                                            RefreshMethod(Tag);
                                        });
                                        vwPager.addView(mBtnFirst);
                                        //Previous
                                        for (int page = (PageNum - 1); page < PageNum; page++) {
                                            if (page > 0) {
                                                Button mBtnPage = new Button(curActivity);
                                                mBtnPage.setLayoutParams(params);
                                                mBtnPage.setTag(page);
                                                mBtnPage.setText(String.valueOf(page));
                                                mBtnPage.setHint("Page " + page);
                                                mBtnPage.setOnClickListener(view -> {
                                                    int Tag = (int) view.getTag();
                                                    RefreshMethod(Tag);
                                                });
                                                vwPager.addView(mBtnPage);
                                            }
                                        }
                                    }
                                    // The current page is always drawn with the accent style and
                                    // no click listener, so tapping it does nothing.
                                    if (less_previous) {
                                        Button mBtnPage = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                                        mBtnPage.setLayoutParams(params);
                                        mBtnPage.setTag(PageNum);
                                        mBtnPage.setText(String.valueOf(PageNum));
                                        mBtnPage.setHint("Page " + PageNum);
                                        vwPager.addView(mBtnPage);
                                    } else {
                                        if (PageNum == myDB.TOTAL_PAGES) {
                                            Button mBtnPage = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                                            mBtnPage.setLayoutParams(params);
                                            mBtnPage.setTag(PageNum);
                                            mBtnPage.setText(String.valueOf(PageNum));
                                            mBtnPage.setHint("Page " + PageNum);
                                            vwPager.addView(mBtnPage);
                                        } else {
                                            Button mBtnPage = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                                            mBtnPage.setLayoutParams(params);
                                            mBtnPage.setTag(PageNum);
                                            mBtnPage.setText(String.valueOf(PageNum));
                                            mBtnPage.setHint("Page " + PageNum);
                                            vwPager.addView(mBtnPage);
                                        }
                                    }
                                    //Next
                                    for (int page = (PageNum + 1); page < page_max; page++) {
                                        // Pages past TOTAL_PAGES are skipped, so on the last page
                                        // no next button appears.
                                        if (page <= myDB.TOTAL_PAGES) {
                                            Button mBtnPage = new Button(curActivity);
                                            mBtnPage.setLayoutParams(params);
                                            mBtnPage.setTag(page);
                                            mBtnPage.setText(String.valueOf(page));
                                            mBtnPage.setHint("Page " + page);
                                            mBtnPage.setOnClickListener(view -> {
                                                int Tag = (int) view.getTag();
                                                RefreshMethod(Tag);
                                            });
                                            vwPager.addView(mBtnPage);
                                        }
                                    }
                                    // The >> button is tagged with TOTAL_PAGES and appears only
                                    // when a later page exists.
                                    if (PageNum < myDB.TOTAL_PAGES) {
                                        //Last Button
                                        Button mBtnPage_Last = new Button(curActivity);
                                        mBtnPage_Last.setLayoutParams(params);
                                        mBtnPage_Last.setTag(myDB.TOTAL_PAGES);
                                        mBtnPage_Last.setText(">>");
                                        mBtnPage_Last.setHint("Last Page");
                                        mBtnPage_Last.setOnClickListener(view -> {
                                            int Tag = (int) view.getTag();
                                            RefreshMethod(Tag);
                                        });
                                        vwPager.addView(mBtnPage_Last);
                                    }
                                }
                            } else {
                                // Without paging info the footer shows the row count and the pager
                                // is emptied.
                                txtFooter.setText(Utils.fromHtml("Records <b>" + list.size() + "</b>"));
                                vwPager.removeAllViews();
                            }
                            // A new adapter is built for each result, so the list holds only the
                            // page just loaded.
                            objAdapter = new RecyclerTillMasterAdapter(true,true, list);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListener(new RecyclerTillMasterAdapter.ClickListener() {
                                @Override
                                public void onItemClick(View v, int position) {
                                }
                                @Override
                                public void onPrintClick(View v, POSTillMaster mData) {
                                    // Print builds and prints the tapped record's till report.
                                    if (mData != null){
                                        PrintingTIllReport(mData);
                                    }
                                }
                                @Override
                                public void onHistoryClick(View v, POSTillMaster mData) {
                                    // History opens another TillHistoryActivity for the tapped
                                    // record; its result comes back through launchActivity.
                                    Intent start_activity = new Intent(curActivity, TillHistoryActivity.class);
                                    start_activity.putExtra("POSTILLMASTER", mData);
                                    launchActivity.launch(start_activity);
                                }
                                @Override
                                public void onEditClick(View v, int position) {
                                }
                                @Override
                                public void onDeleteClick(View v, int position) {
                                }

                                @Override
                                public void onItemLongClick(View v, int position) {
                                }
                            });
                            //Show Records Here
                            ShowRecords(!list.isEmpty());
                        }catch (Exception e){
                            // A failure while building the page hides the list, closes the status
                            // view and reports the error.
                            ShowRecords(false);
                            dlg.StatusView(false, "");
                            dlg.ErrorDialog(e.getMessage());
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        // Errors from the background search, including a null list from
                        // fromCallable, arrive here and are shown in an error dialog.
                        dlg.ErrorDialog(e.getMessage());
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }
}
