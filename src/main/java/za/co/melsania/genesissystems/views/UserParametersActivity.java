/*
 * Shows one user's parameter rows or access rows, filtered by the module chosen in a spinner and
 * by typed search text, ten rows per page with a pager row of page buttons. The launching intent
 * picks the mode through TYPE ("PARAM" or "ACCESS"), and it also supplies the user and the first
 * query. Any other TYPE closes the screen as soon as the first load is requested. Each filter
 * change, page click or swipe goes through RefreshMethod, which queries hubDB on a background
 * thread and rebuilds the adapter, the pager and the empty view on the main thread. When a second
 * display is present, a presentation on it and the customer LCD show a welcome text for the
 * current shop profile.
 */
package za.co.melsania.genesissystems.views;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.control.printers.MyPrinter;
import za.co.melsania.genesissystems.model.SysAccess;
import za.co.melsania.genesissystems.model.SysModule;
import za.co.melsania.genesissystems.model.SysParameter;
import za.co.melsania.genesissystems.model.SysUser;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerAccessAdapter;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerParametersAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spSysModuleAdapter;

public class UserParametersActivity extends MyAppActivity {
    private DisplayManager.DisplayListener displayListener; // manage detection of secondary display(s)
    private DisplayManager displayManager;
    /**
     * Set to this activity in onCreate before any other setup, because the listeners, dialogs and
     * result handling below all reach the activity through it.
     */
    private MyAppActivity curActivity;
    private SubDisplayActivity presentation;
    private LinearLayout vwPager;
    private RecyclerView listDoc;
    hubDB myDB;
    TextView txtFooter;
    /**
     * Page most recently requested; a swipe-to-refresh reloads this page instead of going back to
     * page 1.
     */
    int last_page = 1;
    /**
     * Number of the load most recently started by RefreshMethod.
     */
    private int loadSeq;
    private TextInputEditText edtWords;
    private String query,module;
    private View EmptyView;
    private MyPrinter myPrinter;
    private TextView MessageEmpty;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Spinner spTypes;
    /**
     * Rows per page passed to the search calls; together with the database helper's page fields it
     * decides how many pager buttons exist.
     */
    final int page_max = 10;
    private RecyclerParametersAdapter objAdapterParam;
    /**
     * Defaults to empty, so an intent without TYPE matches neither mode, and RefreshMethod then
     * ends the activity through Out().
     */
    private String TYPE = "";
    private RecyclerAccessAdapter objAdapterAccess;
    private SysUser USER;
    /**
     * Overwritten in onCreate from system setting 904 before SetupSecondaryDisplay runs, so this
     * initial true never decides anything on its own.
     */
    private boolean activate_secondary_screen = true;

    // Handles the status/message returned by activities started from here
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Only a RESULT_OK with a non-null data intent is handled; a cancelled or dataless
            // result is ignored without any dialog.
            if(result.getResultCode() == Activity.RESULT_OK){
                Intent data = result.getData();
                if(data!=null){
                    Bundle ob = data.getExtras();
                    String sStatus = "";
                    String sMessage = "";
                    if(ob!=null){
                        if(ob.containsKey("Status")){sStatus = ob.getString("Status");}
                        if(ob.containsKey("Message")){sMessage = ob.getString("Message");}
                        // Checked after "Message", so when a result carries both keys, "MSG" is
                        // the text shown.
                        if(ob.containsKey("MSG")){sMessage = ob.getString("MSG");}
                    }
                    // Status "0" shows a success dialog and "1" shows an error dialog, each only
                    // when the message is non-empty; any other status is ignored.
                    // Objects.requireNonNull throws if the Status or message key is present but
                    // holds null.
                    switch (Objects.requireNonNull(sStatus).trim()){
                        case "0":
                            if(!Objects.requireNonNull(sMessage).isEmpty()){dlg.SuccessDialog(sMessage);}
                            break;
                        case "1":
                            if(!Objects.requireNonNull(sMessage).isEmpty()){dlg.ErrorDialog(sMessage);}
                            break;
                        // "XX" is passed on unchanged to this activity's own caller and this
                        // screen finishes, so a chain of screens can all close together.
                        case "XX":
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("Status", "XX");
                            returnIntent.putExtra("Message", "");
                            curActivity.setResult(Activity.RESULT_OK, returnIntent);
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
     * Used by the power button, the back gesture and the unknown-TYPE case. The caller always gets
     * RESULT_OK with Status "0" and no message, so it shows no dialog for a normal exit.
     */
    void Out(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status", "0");
        curActivity.setResult(Activity.RESULT_OK, returnIntent);
        curActivity.finish();
    }
    /**
     * Must run before loadHeader_Controls and loadMain_Controls, since those read TYPE, USER and
     * query. Keys absent from the extras leave the field defaults in place: an empty TYPE, a null
     * query and a null USER.
     */
    void INI(){
        Bundle ob = getIntent().getExtras();
        if(ob!=null){
            if(ob.containsKey("WORD")){query = ob.getString("WORD");}
            if(ob.containsKey("TYPE")){TYPE = ob.getString("TYPE");}
            if(ob.containsKey("USER")){USER = (SysUser) ob.get("USER");}
        }
        // Re-initialises the global GENESIS state with its current app id and module when it
        // reports that a restart is needed, before any profile or settings value is read.
        if(GENESIS.NeedsRestart()){GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);}
    }
    /**
     * Acts only when the device reports more than one display at this moment. It then registers a
     * listener and presents on displays[1], the second display in the returned array. With a
     * single display, any existing presentation is dismissed and cleared instead, and no listener
     * is registered.
     */
    void SetupSecondaryDisplay(){
        if(activate_secondary_screen) {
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
                    // The null handler makes callbacks arrive on the calling thread's looper, here
                    // the main thread, so updateDisplays can touch views directly.
                    displayManager.registerDisplayListener(displayListener, null);
                    Display mainDisplay = displays[1];
                    if (presentation == null) {
                        presentation = new SubDisplayActivity(this, mainDisplay);
                        presentation.show();
                    } else {
                        // A presentation already bound to a different display is dismissed and
                        // rebuilt on the new one; one on the same display is reused.
                        int oldDisplayId = presentation.getDisplay().getDisplayId();
                        int newDisplayId = mainDisplay.getDisplayId();
                        if (oldDisplayId != newDisplayId) {
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, mainDisplay);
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
    }
    /**
     * The two teardown steps sit in separate try blocks, so a failure dismissing the presentation
     * still lets the display listener be unregistered.
     */
    void CloseSecondaryDisplay(){
        try{
            if(presentation!=null){presentation.dismiss();}
        }catch (Exception e){
            e.fillInStackTrace();
        }
        try{
            if(displayManager!=null){displayManager.unregisterDisplayListener(displayListener);}
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }
    /**
     * Called from onResume and from every display add, remove or change event. It refreshes the
     * text on the existing presentation but never creates or moves one. With a profile, the title
     * is "Welcome To <Name>" with the shop code in bold on a second line, and the LCD gets two
     * lines; without a profile, both show only "Welcome".
     */
    private void updateDisplays(){
        try {
            if (GENESIS.CurrentProfile!=null) {
                if(activate_secondary_screen) {
                    try {
                        if (this.presentation != null) {
                            String welcome_message = "Welcome To " + GENESIS.CurrentProfile.Name;
                            String code_shop = welcome_message + "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                            this.presentation.updateTitle(Utils.fromHtml(code_shop));
                            // Setting 905 equal to "Y" (case-insensitive) adds the shared image
                            // URL to the presentation; any other value leaves the image untouched.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                this.presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            this.presentation.show();
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                }
                // Runs even when the secondary screen is disabled; the outer catch absorbs any
                // failure here so onResume is not interrupted.
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE});
            } else {
                if(activate_secondary_screen) {
                    try {
                        if (this.presentation != null) {
                            String code_shop = "Welcome";
                            this.presentation.updateTitle(Utils.fromHtml(code_shop));
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                this.presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            this.presentation.show();
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                }
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }
    /**
     * The header names the user from the USER extra, so USER must be set for either mode. With any
     * other TYPE the header text is left as it is.
     */
    void loadHeader_Controls(){
        //Header
        ImageView btnPower = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);
        if(TYPE.equalsIgnoreCase("PARAM")) {
            txtHeader.setText(Utils.fromHtml(USER.USERNAME + "'s Parameters"));
        }else if(TYPE.equalsIgnoreCase("ACCESS")){
            txtHeader.setText(Utils.fromHtml(USER.USERNAME + "'s Access"));
        }

        btnPower.setOnClickListener((view -> Out()));
    }
    void loadEmpty_Controls(){
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }
    /**
     * True shows the list and hides the empty panel; false does the reverse. The empty message is
     * reset on every call.
     */
    private void ShowRecords(boolean boo){
        MessageEmpty.setText(Utils.fromHtml("No records found!!"));
        if(boo){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Wires the search box, module spinner, list and pager, then runs the first load. Setup()
     * fills the spinner before any RefreshMethod call because RefreshMethod reads the spinner's
     * selected module; with no adapter that would be null and the module filter would be empty.
     */
    void loadMain_Controls(){
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        txtFooter = findViewById(R.id.txtFooter);
        spTypes = findViewById(R.id.spModule);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // The swipe spinner is stopped at once because loading progress is shown by dlg.StatusView
        // in RefreshMethod. The reload keeps the current page.
        swipeRefreshLayout.setOnRefreshListener(()->{
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });
        edtWords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke restarts from page 1 with the trimmed text. Quick typing starts
                // several loads, and loadSeq keeps only the newest result on screen.
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
            }
        });
        Setup();
        // Putting the intent's WORD into the box can itself fire the text watcher and trigger a
        // load. The explicit RefreshMethod(1) that follows makes sure one load runs even if it
        // does not; any earlier result is discarded by the sequence check.
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
        // Tapping the box opens the full on-screen keyboard. Its callback returns a SparseArray
        // where key 0 is a reason code, key 1 a message and key 2 the entered text.
        edtWords.setOnClickListener(view -> {
            try {
                Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> Message) {
                        String sReason = Utils.Number_Map_String(Message, 0);
                        String sMessage = Utils.Number_Map_String(Message, 1);
                        String data = Utils.Number_Map_String(Message, 2);
                        // Reason "0" accepts the text, sets the query and reloads page 1; any
                        // other reason shows key 1 as an error.
                        if (sReason.equalsIgnoreCase("0")) {
                            edtWords.setText(data);
                            query = data;
                            RefreshMethod(1);
                            edtWords.requestFocus();
                        }else{
                            curActivity.dlg.ErrorDialog(sMessage);
                        }
                    }
                    @Override
                    public void onActionError(Throwable Error) {
                        curActivity.dlg.ErrorDialog(Error.getMessage());
                    }
                });
            }catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });
        // Choosing a module re-reads the search text and reloads from page 1; RefreshMethod picks
        // up the new selection itself.
        spTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
    /**
     * Fills the module spinner from hubDB.searchSysModule with an empty filter and zero paging
     * arguments. The returned modules become the spinner's items, and RefreshMethod reads their
     * MODCODE.
     */
    void Setup(){
        List<SysModule> list = myDB.searchSysModule("",0,0);
        spSysModuleAdapter objAdapter = new spSysModuleAdapter(curActivity, R.layout.combo_item, R.id.txtTitle,list);
        spTypes.setAdapter(objAdapter);
    }
    /**
     * The order matters: curActivity and myDB exist before any helper uses them, and INI reads
     * TYPE and USER before the header and main controls need them. Setting 904 decides the
     * secondary screen before SetupSecondaryDisplay reads the flag. Any exception in this block
     * stops the remaining setup steps and shows its message in an error dialog, but the steps
     * after the block still run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_parameters);
        try{
            curActivity = this;
            if(myDB==null){myDB = new hubDB(curActivity);}
            myPrinter = new MyPrinter(curActivity);
            Binding();
            INI();
            this.activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,904).equalsIgnoreCase("Y");
            SetupSecondaryDisplay();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadMain_Controls();
        }catch (Exception e){
            dlg.ErrorDialog(e.getMessage());
        }
        RegisterRabbitMQ();
        try{
            // From Android 13 (TIRAMISU) the back gesture goes through the
            // OnBackInvokedDispatcher, so Out is registered there as well. Older versions reach
            // Out through onBackPressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::Out);
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }
    /**
     * Back never pops normally; it always goes through Out, so the caller receives Status "0".
     */
    @Override
    public void onBackPressed(){
        Out();
    }
    /**
     * Refreshes the secondary display and LCD text each time the screen returns to the foreground,
     * since the profile may have changed while it was away.
     */
    @Override
    protected void onResume(){
        super.onResume();
        updateDisplays();
    }
    @Override
    protected void onPause(){
        super.onPause();
    }
    /**
     * Each resource is closed in its own try, so a failure closing the database still lets the
     * printer and secondary display be released.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        try{
            if(myDB!=null){myDB.close();}
        }catch (Exception e){e.fillInStackTrace();}
        try{
            if(myPrinter!=null){myPrinter.closeAll();}
        }catch (Exception e){e.fillInStackTrace();}
        CloseSecondaryDisplay();
    }
    /**
     * Builds the pager from myDB.TOTAL_PAGES and myDB.PAGE_NUM, fields on the shared database
     * helper that are read right after the search. With more than one page it shows at most one
     * page on each side of the current one, plus first and last jumps. Page 3 of 5 gives "<< 2 [3]
     * 4 >>", page 1 of 5 gives "[1] 2 >>", and page 5 of 5 gives "<< 4 [5]". The list is used only
     * for the record count when there are no pages.
     */
    private void ShowPaginationParam(int page_num, List<SysParameter> list){
        // The footer shows the helper's PAGE_NUM, while the buttons are built from the page_num
        // argument.
        if  (myDB.TOTAL_PAGES>0) {
            txtFooter.setText(Utils.fromHtml("<b>"+myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES+"</b>"));
            vwPager.removeAllViews();
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
            boolean start;
            // A single page, or a requested page past the total, leaves the pager empty after
            // removeAllViews; only the "n/total" footer remains.
            if (myDB.TOTAL_PAGES>0 && myDB.TOTAL_PAGES!=1 && page_num<=myDB.TOTAL_PAGES) {
                start = true;
                // The exclusive bound page_num + 2 means the loop after the current page adds
                // exactly one button, page_num + 1, if that page exists.
                int max = page_num + 2;
                // The "<<" jump and the previous-page button appear only after page 1. The loop
                // runs exactly once, for page_num - 1, which is at least 1 here.
                if (page_num>1) {
                    start = false;
                    Button btnLabelFirst = new Button(curActivity);
                    btnLabelFirst.setLayoutParams(params);
                    btnLabelFirst.setTag(1);
                    btnLabelFirst.setText("<<");
                    btnLabelFirst.setHint("First Page");
                    btnLabelFirst.setOnClickListener((view -> {
                        RefreshMethod((Integer) view.getTag());
                    }));
                    vwPager.addView(btnLabelFirst);
                    for (int id = page_num - 1; id < page_num; id++) {
                        if (id>0) {
                            Button btnLabel = new Button(curActivity);
                            btnLabel.setLayoutParams(params);
                            btnLabel.setTag(id);
                            btnLabel.setText(String.valueOf(id));
                            btnLabel.setHint("Page " + id);
                            btnLabel.setOnClickListener((view -> {
                                RefreshMethod((Integer) view.getTag());
                            }));
                            vwPager.addView(btnLabel);
                        }
                    }

                }
                //Add Current Selected Page
                if(start) {
                    // The current page is drawn in the accent style and gets no click listener, so
                    // tapping it does nothing. All three branches build the same button.
                    Button btnLabel = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                    btnLabel.setLayoutParams(params);
                    btnLabel.setTag(page_num);
                    btnLabel.setText(String.valueOf(page_num));
                    btnLabel.setHint("Page " + page_num);
                    vwPager.addView(btnLabel);
                }else{
                    if(page_num==myDB.TOTAL_PAGES){
                        Button btnLabel = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                        btnLabel.setLayoutParams(params);
                        btnLabel.setTag(page_num);
                        btnLabel.setText(String.valueOf(page_num));
                        btnLabel.setHint("Page " + page_num);
                        vwPager.addView(btnLabel);
                    }else{
                        Button btnLabel = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                        btnLabel.setLayoutParams(params);
                        btnLabel.setTag(page_num);
                        btnLabel.setText(String.valueOf(page_num));
                        btnLabel.setHint("Page " + page_num);
                        vwPager.addView(btnLabel);
                    }
                }
                //Add Next Page
                int min = page_num + 1;
                // Each button stores its page number as its tag, and its click listener passes
                // that tag to RefreshMethod.
                for (int id = min; id < max; id++) {
                    if(id<=myDB.TOTAL_PAGES) {
                        Button btnLabel = new Button(curActivity);
                        btnLabel.setLayoutParams(params);
                        btnLabel.setTag(id);
                        btnLabel.setText(String.valueOf(id));
                        btnLabel.setHint("Page " + id);
                        btnLabel.setOnClickListener((view -> {
                            RefreshMethod((Integer) view.getTag());
                        }));
                        vwPager.addView(btnLabel);
                    }
                }
                // ">>" is tagged with the total page count and is left out when the user is
                // already on the last page.
                if (page_num<myDB.TOTAL_PAGES) {
                    Button btnLabelLast = new Button(curActivity);
                    btnLabelLast.setLayoutParams(params);
                    btnLabelLast.setTag(myDB.TOTAL_PAGES);
                    btnLabelLast.setText(">>");
                    btnLabelLast.setHint("Last Page");
                    btnLabelLast.setOnClickListener((view -> {
                        RefreshMethod((Integer) view.getTag());
                    }));
                    vwPager.addView(btnLabelLast);
                }
            }
        }else {
            //Total Records
            txtFooter.setText(Utils.fromHtml("Records <b>"+list.size()+"</b>"));
            // When TOTAL_PAGES is zero or less, the footer instead shows the number of rows in
            // this result, e.g. "Records 7", and no buttons appear.
            vwPager.removeAllViews();
        }
    }
    /**
     * Builds the same pager as ShowPaginationParam for access rows, with identical rules and
     * examples. Only the list element type differs, and the list is used only for the record
     * count.
     */
    private void ShowPaginationAccess(int page_num, List<SysAccess> list){
        if  (myDB.TOTAL_PAGES>0) {
            txtFooter.setText(Utils.fromHtml("<b>"+myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES+"</b>"));
            vwPager.removeAllViews();
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
            boolean start;
            if (myDB.TOTAL_PAGES>0 && myDB.TOTAL_PAGES!=1 && page_num<=myDB.TOTAL_PAGES) {
                start = true;
                int max = page_num + 2;
                if (page_num>1) {
                    start = false;
                    Button btnLabelFirst = new Button(curActivity);
                    btnLabelFirst.setLayoutParams(params);
                    btnLabelFirst.setTag(1);
                    btnLabelFirst.setText("<<");
                    btnLabelFirst.setHint("First Page");
                    btnLabelFirst.setOnClickListener((view -> {
                        RefreshMethod((Integer) view.getTag());
                    }));
                    vwPager.addView(btnLabelFirst);
                    for (int id = page_num - 1; id < page_num; id++) {
                        if (id>0) {
                            Button btnLabel = new Button(curActivity);
                            btnLabel.setLayoutParams(params);
                            btnLabel.setTag(id);
                            btnLabel.setText(String.valueOf(id));
                            btnLabel.setHint("Page " + id);
                            btnLabel.setOnClickListener((view -> {
                                RefreshMethod((Integer) view.getTag());
                            }));
                            vwPager.addView(btnLabel);
                        }
                    }

                }
                //Add Current Selected Page
                if(start) {
                    Button btnLabel = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                    btnLabel.setLayoutParams(params);
                    btnLabel.setTag(page_num);
                    btnLabel.setText(String.valueOf(page_num));
                    btnLabel.setHint("Page " + page_num);
                    vwPager.addView(btnLabel);
                }else{
                    if(page_num==myDB.TOTAL_PAGES){
                        Button btnLabel = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                        btnLabel.setLayoutParams(params);
                        btnLabel.setTag(page_num);
                        btnLabel.setText(String.valueOf(page_num));
                        btnLabel.setHint("Page " + page_num);
                        vwPager.addView(btnLabel);
                    }else{
                        Button btnLabel = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                        btnLabel.setLayoutParams(params);
                        btnLabel.setTag(page_num);
                        btnLabel.setText(String.valueOf(page_num));
                        btnLabel.setHint("Page " + page_num);
                        vwPager.addView(btnLabel);
                    }
                }
                //Add Next Page
                int min = page_num + 1;
                for (int id = min; id < max; id++) {
                    if(id<=myDB.TOTAL_PAGES) {
                        Button btnLabel = new Button(curActivity);
                        btnLabel.setLayoutParams(params);
                        btnLabel.setTag(id);
                        btnLabel.setText(String.valueOf(id));
                        btnLabel.setHint("Page " + id);
                        btnLabel.setOnClickListener((view -> {
                            RefreshMethod((Integer) view.getTag());
                        }));
                        vwPager.addView(btnLabel);
                    }
                }
                if (page_num<myDB.TOTAL_PAGES) {
                    Button btnLabelLast = new Button(curActivity);
                    btnLabelLast.setLayoutParams(params);
                    btnLabelLast.setTag(myDB.TOTAL_PAGES);
                    btnLabelLast.setText(">>");
                    btnLabelLast.setHint("Last Page");
                    btnLabelLast.setOnClickListener((view -> {
                        RefreshMethod((Integer) view.getTag());
                    }));
                    vwPager.addView(btnLabelLast);
                }
            }
        }else {
            //Total Records
            txtFooter.setText(Utils.fromHtml("Records <b>"+list.size()+"</b>"));
            vwPager.removeAllViews();
        }
    }
    /**
     * Loads one page of rows for the current TYPE, module and query on a background thread, one
     * load at a time, and shows it on the main thread. A result that arrives after a newer load has
     * started is dropped, so only the latest load replaces the adapter and pager.
     */
    private void RefreshMethod(int page){
        // Each call takes a new number. Results that come back while a newer call has already
        // started compare unequal here and are dropped, so a slow earlier query cannot overwrite a
        // newer one.
        final int seq = ++loadSeq;
        // Remembered so a swipe-to-refresh can reload this same page later.
        last_page = page;
        module = "";
        // The module filter is the selected spinner item's MODCODE. It is empty when nothing is
        // selected, for example if the spinner has no items.
        SysModule obj = (SysModule) spTypes.getSelectedItem();
        if(obj!=null){module = obj.MODCODE;}
        if(TYPE.equalsIgnoreCase("PARAM")){
            // The loading overlay is hidden only by the onNext of the load that is still current;
            // a dropped stale result leaves it for the newer load to clear.
            dlg.StatusView(true,"Loading Records...");
            // Schedulers.single() runs every load on one shared background thread, so queries run
            // one after another in the order they were started, never at the same time.
            Observable.fromCallable(() -> {
                List<SysParameter> list = new ArrayList<>();
                try{
                    // Any exception here, including one from a missing profile or user, is
                    // swallowed and leaves an empty list, which shows the "No records found!!"
                    // panel instead of an error.
                    list = myDB.searchSysUserParams(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,USER.USERCODE,module,query,page,page_max);
                }catch (Exception e){e.fillInStackTrace();}
                return list;
            }).subscribeOn(Schedulers.single())//Background Thread
                    .observeOn(AndroidSchedulers.mainThread())//UI Thread
                    .subscribe(new Observer<List<SysParameter>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {}
                        @Override
                        public void onNext(@NonNull List<SysParameter> list) {
                            // Stale result: a newer RefreshMethod call has started since this one,
                            // so nothing on screen is touched.
                            if (seq != loadSeq) return;
                            curActivity.dlg.StatusView(false,"");
                            try{
                                ShowPaginationParam(page,list);
                                // A new adapter is created for each page rather than updating the
                                // old one; its click callbacks are all empty, so rows do not react
                                // to taps.
                                objAdapterParam = new RecyclerParametersAdapter(false,list);
                                listDoc.setAdapter(objAdapterParam);
                                objAdapterParam.setOnClickListener(new RecyclerParametersAdapter.ClickListener() {
                                    @Override
                                    public void onItemClick(View v, int position) {}

                                    @Override
                                    public void onItemLongClick(View v, int position) {}

                                    @Override
                                    public void onEditClick(View v, int position) {}

                                    @Override
                                    public void onDeleteClick(View v, int position) {}
                                });
                                // Called last, after the adapter is set, so the list is visible
                                // only when this page has rows.
                                ShowRecords(!list.isEmpty());
                            }catch (Exception e){
                                ShowRecords(false);
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }
                        // Reached only if the stream itself fails, since query errors were already
                        // turned into an empty list. The loading overlay is not hidden on this
                        // path.
                        @Override
                        public void onError(@NonNull Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                        @Override
                        public void onComplete() {}
                    });
        }else if(TYPE.equalsIgnoreCase("ACCESS")) {
            // Same flow as the PARAM branch, but it queries access rows and fills
            // RecyclerAccessAdapter and the access pager.
            dlg.StatusView(true, "Loading Records...");
            Observable.fromCallable(() -> {
                List<SysAccess> list = new ArrayList<>();
                try {
                    list = myDB.searchSysUserAccess(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, USER.USERCODE, module, query, page, page_max);
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
                return list;
            }).subscribeOn(Schedulers.single())//Background Thread
                    .observeOn(AndroidSchedulers.mainThread())//UI Thread
                    .subscribe(new Observer<List<SysAccess>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                        }

                        @Override
                        public void onNext(@NonNull List<SysAccess> list) {
                            // Stale access result; dropped for the same reason as in the PARAM
                            // branch.
                            if (seq != loadSeq) return;
                            curActivity.dlg.StatusView(false, "");
                            try {
                                ShowPaginationAccess(page, list);
                                objAdapterAccess = new RecyclerAccessAdapter(false, list);
                                listDoc.setAdapter(objAdapterAccess);
                                objAdapterAccess.setOnClickListener(new RecyclerAccessAdapter.ClickListener() {
                                    @Override
                                    public void onItemClick(View v, int position) {
                                    }

                                    @Override
                                    public void onItemLongClick(View v, int position) {
                                    }

                                    @Override
                                    public void onEditClick(View v, int position) {
                                    }

                                    @Override
                                    public void onDeleteClick(View v, int position) {
                                    }
                                });
                                ShowRecords(!list.isEmpty());
                            } catch (Exception e) {
                                ShowRecords(false);
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }else{
            // Reached when TYPE is neither "PARAM" nor "ACCESS" (compared case-insensitively),
            // including the empty default. The screen closes with Status "0" on the first load
            // instead of showing a list.
            Out();
        }
    }
}
