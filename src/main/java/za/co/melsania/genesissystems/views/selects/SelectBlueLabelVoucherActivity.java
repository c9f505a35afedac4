/*
 * Lets the user browse Blue Label vouchers for the manufacturer passed in the launching intent,
 * narrowed by a category spinner and a search term, and buy one. Results come 50 per page from the
 * local hubDB. When a search with an empty term finds nothing locally, the list is fetched from
 * the server and searched again. Tapping a voucher checks the cached account balance, asks the
 * server for the voucher against the passed document, and on success finishes with Status "0" and
 * PIN "Y". onCreate must open the databases and run INI before the control loaders, because
 * loadMain_Controls reads myDB and MANUFACTURER. The fields query, last_page and CURRENT_BALANCE
 * are shared between the UI callbacks and background Rx work.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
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
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.model.BlueLabelCategory;
import za.co.melsania.genesissystems.model.BlueLabelManufacturer;
import za.co.melsania.genesissystems.model.BlueLabelTransType;
import za.co.melsania.genesissystems.model.BlueLabelVoucher;
import za.co.melsania.genesissystems.model.DOCHeader;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.BlueLabelCategoryAdapter;
import za.co.melsania.genesissystems.widgets.adapter.GridBlueLabelVoucherAdapter;

public class SelectBlueLabelVoucherActivity extends MyAppActivity {
    private MyAppActivity curActivity;
    private stockDB STKDB;
    private View EmptyView;
    private TextView MessageEmpty;
    TextView txtFooter;
    private LinearLayout vwPager;
    hubDB myDB;

    private FloatingActionMenu vwActions;
    private TextInputEditText edtWords;
    private GridView listDoc;
    private GridBlueLabelVoucherAdapter objAdapter;
    /**
     * Current search term. It is seeded from the WORD extra, replaced by the text box or the
     * on-screen keyboard, and read inside the background search when that work runs.
     */
    private String query = "";
    /**
     * Page most recently asked of RefreshMethod, so that swipe-to-refresh reloads the same page
     * rather than page 1.
     */
    private int last_page =1;
    /**
     * Page size handed to searchBlueLabelVoucher together with the page number.
     */
    private final int pagemax=50;
    private Spinner spCat;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Always true here, so updateDisplays always runs its body.
     */
    private final boolean activate_secondary_screen = true;

    BlueLabelTransType TRANSTYPE;
    BlueLabelManufacturer MANUFACTURER;
    /**
     * Written on the io thread after every search and after every voucher request, and read on the
     * main thread when a voucher is tapped.
     */
    double CURRENT_BALANCE;
    /**
     * Comes from the DOCUMENT extra and is passed unchanged to GetBlueLabelVoucher. It stays null
     * when the extra is absent.
     */
    DOCHeader curDocument;

    /**
     * Sends Status "0" with RESULT_OK and closes the screen. Unlike the purchase success path, it
     * adds no PIN extra. The power button, back press and the API 33+ back callback all end here.
     */
    void Out(){
        Intent i = new Intent();
        i.putExtra("Status", "0");
        curActivity.setResult(RESULT_OK, i);
        curActivity.finish();
    }
    /**
     * Copies the optional extras into fields. Each key is checked separately, so a missing key
     * leaves its field at the default (the empty query, or null).
     */
    void INI() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("WORD"))
                query = bundle.getString("WORD");
            if (bundle.containsKey("BLUELABELTYPE"))
                TRANSTYPE = (BlueLabelTransType) bundle.get("BLUELABELTYPE");
            if (bundle.containsKey("BLUEMANUFACTURER"))
                MANUFACTURER = (BlueLabelManufacturer) bundle.get("BLUEMANUFACTURER");
            if (bundle.containsKey("DOCUMENT"))
                curDocument = (DOCHeader) bundle.get("DOCUMENT");
        }

        // Re-initialises the global GENESIS state with its own current app id and module when it
        // reports that a restart is needed.
        if(GENESIS.NeedsRestart())
            GENESIS.ini(curActivity,GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
    }


    /**
     * Acts only when more than one display exists. It then registers a listener and shows the
     * presentation on displays[1]. An existing presentation is reused when it is already on that
     * display id and is otherwise dismissed and rebuilt. With a single display, any presentation
     * is dismissed and cleared.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    void SetupSecondaryDisplay(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();
                if (displays.length > 1) {
                    // Every add, remove or change event only refreshes the content through
                    // updateDisplays; it does not choose the display again.
                    displayListener = new DisplayManager.DisplayListener() {
                        @Override
                        public void onDisplayAdded(int i) {
                            updateDisplays();
                        }

                        @Override
                        public void onDisplayRemoved(int i) {
                            updateDisplays();
                        }

                        @Override
                        public void onDisplayChanged(int id) {
                            updateDisplays();
                        }
                    };
                    // A null handler makes the callbacks run on the calling thread's looper.
                    displayManager.registerDisplayListener(displayListener, null);

                    Display mDisplay = displays[1];
                    if(presentation == null){
                        presentation = new SubDisplayActivity(this, mDisplay);
                        presentation.show();
                    }else{
                        // Comparing display ids avoids tearing down a presentation that is already
                        // on the chosen screen.
                        if(presentation.getDisplay().getDisplayId() != mDisplay.getDisplayId()) {
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, mDisplay);
                            presentation.show();
                        }
                    }
                }else{
                    if(presentation != null){
                        presentation.dismiss();
                        presentation = null;
                    }
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    void CloseSecondaryDisplay(){
        try {
            if (presentation != null)
                presentation.dismiss();
        }catch (Exception ex){
            ex.fillInStackTrace();
        }
        try {
            if(displayManager != null)
                displayManager.unregisterDisplayListener(displayListener);
        }catch (Exception ex){
            ex.fillInStackTrace();
        }
    }
    private SubDisplayActivity presentation;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;

    /**
     * Builds the welcome text for the presentation and the LCD. With a profile, the presentation
     * gets the profile name and shop code as HTML, and the LCD gets two lines. Without one, both
     * show just "Welcome". When system setting 905 equals "Y" (case ignored), the presentation
     * also gets the 360 image URL.
     */
    private void updateDisplays() {
        if(activate_secondary_screen) {
            try {
                AppProfile profile = GENESIS.CurrentProfile;
                if (profile != null) {
                    try {
                        if (presentation != null) {
                            String SMSG = "Welcome To " + (GENESIS.CurrentProfile.Name);
                            SMSG += "<br/>Shop Code: <b>" + (GENESIS.CurrentProfile.S2SCODE) + "</b>";
                            presentation.updateTitle(Utils.fromHtml(SMSG));
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y"))
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            presentation.show();
                        }
                    }catch (Exception ex){
                        ex.fillInStackTrace();
                    }
                    // The LCD update has its own try, so a presentation failure above does not
                    // stop the customer LCD text.
                    try {
                    String[] msg = new String[]{
                            "Welcome",
                            "Shop: " + (GENESIS.CurrentProfile.S2SCODE)
                    };
                    curActivity.lcd.SetLCDTextLines(msg);
                    }catch (Exception ex){
                        ex.fillInStackTrace();
                    }
                } else {
                    try {
                    if (presentation != null) {
                        String SMSG = "Welcome";
                        presentation.updateTitle(Utils.fromHtml(SMSG));
                        if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y"))
                            presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                        presentation.show();
                    }
                    }catch (Exception ex){
                        ex.fillInStackTrace();
                    }
                    try {
                    String[] msg = new String[]{
                            "Welcome"
                    };
                    curActivity.lcd.SetLCDTextLines(msg);
                    }catch (Exception ex){
                        ex.fillInStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }
        }
    }

    /**
     * The title names the transaction type when one was passed, otherwise the manufacturer. With
     * neither, the activity is finished.
     */
    void loadHeader_Controls(){
        ImageView btnOut = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);
        if(TRANSTYPE!=null)
            txtHeader.setText(Utils.fromHtml("<b>Blue Label's " +  TRANSTYPE.NAME +"</b>"));
        else  if( MANUFACTURER!=null)
            txtHeader.setText(Utils.fromHtml("<b>Blue Label's " +  MANUFACTURER.NAME + "</b>"));
        else
            finish();
        btnOut.setOnClickListener(v->{Out();});
    }

    void loadEmpty_Controls(){
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }

    /**
     * Shows the grid or the empty view, never both. The empty message is set on every call, so it
     * is ready whenever the empty view appears.
     */
    private void ShowRecords(boolean _state){
        MessageEmpty.setText(Utils.fromHtml("No Voucher Found!!" ));
        if(_state){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the search box, grid, pager, footer and category spinner, then wires each input so
     * that it reloads results. A new search term or category goes back to page 1, and
     * swipe-to-refresh reloads last_page.
     */
    void loadMain_Controls(){
        vwActions = findViewById(R.id.vwActions);
        FloatingActionButton subSetup = findViewById(R.id.subSetup);

        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        txtFooter = findViewById(R.id.txtFooter);
        spCat = findViewById(R.id.spCat);

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The swipe spinner is stopped at once because RefreshMethod shows its own status
            // dialog while loading.
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        subSetup.setOnClickListener(v->{
            CloseActions();
            ServerSetup();
        });


        edtWords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke takes the trimmed text and restarts at page 1.
                query = (Objects.requireNonNull(edtWords.getText())+"").trim();
                RefreshMethod(1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // This setText fires the watcher above. The spinner has no adapter yet at this point, so
        // getSelectedItem is null and that RefreshMethod call loads nothing. The first real load
        // follows from category selection.
        edtWords.setText(query);
        edtWords.setOnClickListener((v) -> {
            try {
                // The keyboard replies through a SparseArray: index 0 holds the status, 1 the
                // message and 2 the typed term. Status "0" applies the term and reloads page 1;
                // any other status shows the message.
                Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> response) {
                        String STATUS, MSG, SEARCH_TERM;
                        STATUS=Utils.Number_Map_String(response,0);
                        MSG =Utils.Number_Map_String(response,1);
                        SEARCH_TERM =Utils.Number_Map_String(response,2);
                        if(STATUS.equalsIgnoreCase("0")){
                            edtWords.setText(SEARCH_TERM);
                            query = SEARCH_TERM;
                            RefreshMethod(1);
                            edtWords.requestFocus();
                        }else
                            curActivity.dlg.ErrorDialog(MSG);
                    }

                    @Override
                    public void onActionError(Throwable err) {
                        curActivity.dlg.ErrorDialog(err.getMessage());
                    }
                });
            } catch (Exception s1) {
                curActivity.dlg.ErrorDialog(s1.getMessage());
            }
        });

        // Categories are looked up by MANUFACTURER.CODE, so this method relies on INI having found
        // the BLUEMANUFACTURER extra.
        List<BlueLabelCategory> objList = myDB.searchBlueLabelCategory(MANUFACTURER.CODE );
        BlueLabelCategoryAdapter objAdapter = new BlueLabelCategoryAdapter(
                SelectBlueLabelVoucherActivity.this,
                R.layout.combo_item,
                R.id.txtTitle,
                objList
        );
        spCat.setAdapter(objAdapter);
        // Changing the category reloads page 1 with the current trimmed search text.
        spCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View vw, int position, long id) {
                query = (Objects.requireNonNull(edtWords.getText())+"").trim();
                RefreshMethod(1);
                edtWords.requestFocus();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selecting the first category gives RefreshMethod a non-null category to search with.
        if (!objList.isEmpty())
            spCat.setSelection(0);
    }

    /**
     * Closes the floating action menu with animation before the server setup starts.
     */
    void CloseActions(){vwActions.close(true);}
    /**
     * Each close has its own try, so a failure closing stockDB does not stop hubDB from closing.
     */
    void CloseAllDB(){
        try {if (STKDB!=null)STKDB.close();} catch (Exception e) {e.fillInStackTrace();}
        try {if ( myDB!=null) myDB.close();} catch (Exception e) {e.fillInStackTrace();}
    }

    /**
     * Setup order matters: curActivity and both databases exist before Binding and INI, and INI
     * fills MANUFACTURER before loadMain_Controls uses it. Any setup exception is shown in an
     * error dialog rather than ending the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_blue_label_voucher);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try{
            curActivity = this;
            myDB= new hubDB(curActivity);
            STKDB = new stockDB(curActivity);
            Binding();
            INI();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadMain_Controls();
        }catch (Exception ex){dlg.ErrorDialog(ex.getMessage());}
        try{
            // On API 33 and later, the system back gesture is routed to Out, the same as
            // onBackPressed on older versions.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
                this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::Out);
        }catch (Exception ignore){ignore.fillInStackTrace();}
    }
    @Override
    public void onBackPressed() {
        Out();
    }
    @Override
    protected void onResume() {super.onResume(); }
    @Override
    public void onDestroy() {
        super.onDestroy();
        CloseAllDB();
    }
    @Override
    public void onPause(){
        super.onPause();
        CloseAllDB();
    }
    /**
     * Rebuilds the pager row around page pos from myDB.TOTAL_PAGES. The row shows at most a "<<"
     * button, one page before pos, the current page, one page after and a ">>" button. Example
     * with 10 pages and pos 5: i=4, ok=7, giving << 4 5 6 >>. With pos 1: i=0, ok=3, so there is
     * no <<, giving 1 2 >>. With pos 10: << 9 10, and 11 stops the loop.
     */
    private void ShowPagination(int pos,List<BlueLabelVoucher> objList){
        LinearLayout.LayoutParams params;
        // With no page count, the footer shows the record count of the list and the pager is left
        // empty.
        if(myDB.TOTAL_PAGES > 0){
            txtFooter.setText(Utils.fromHtml("<b>"+myDB.PAGE_NUM+"/"+ myDB.TOTAL_PAGES +"</b>"));
            vwPager.removeAllViews();
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
        }else{
            txtFooter.setText(Utils.fromHtml("Records <b>" + objList.size() + "</b>"));
            vwPager.removeAllViews();
            return;
        }
        if(myDB.TOTAL_PAGES >0) {
            // A single page, or a pos beyond the last page, keeps the page footer but adds no
            // buttons.
            if (myDB.TOTAL_PAGES == 1 || pos > myDB.TOTAL_PAGES) {
                return;
            }
            // looks=2 makes ok equal pos+2, so the forward loop below adds only page pos+1.
            int looks = 2;
            boolean _static_first = false;
            int i = pos - 1;
            int ok = i + looks + 1;
            // no "first page" link when already on the first page
            if (i < 1) {
                _static_first = true;
                ok = i + looks + 1;
            }
            if (!_static_first) {
                Button btnCurrent = new Button(curActivity);
                btnCurrent.setLayoutParams(params);
                btnCurrent.setTag(1);
                btnCurrent.setText("<<");
                btnCurrent.setHint("First Page");
                // The target page is kept in the view tag and read back in the listener, because
                // the lambda cannot capture the changing loop variable i.
                btnCurrent.setOnClickListener((View v) -> RefreshMethod((int) v.getTag()));
                vwPager.addView(btnCurrent);
                for (i = pos - 1; i < pos; i++) {
                    if (i > 0) {
                        Button btnLink = new Button(curActivity);
                        btnLink.setLayoutParams(params);
                        btnLink.setTag(i);
                        btnLink.setText(String.valueOf(i));
                        btnLink.setHint("Page " + (i));
                        btnLink.setOnClickListener((View v) -> RefreshMethod((int) v.getTag()));
                        vwPager.addView(btnLink);
                    }
                }
                _static_first = true;
            } else {
                i = pos - 1;
            }
            // The current page gets the accent style and no click listener, so tapping it does
            // nothing. Every branch here builds the same styled button.
            if (_static_first) {
                int buttonAccent = R.style.buttonAccent;
                Button btnCurrent;
                if (i > 1)
                    btnCurrent = new Button(new ContextThemeWrapper(curActivity, buttonAccent), null, buttonAccent);
                else if (pos == myDB.TOTAL_PAGES)
                    btnCurrent = new Button(new ContextThemeWrapper(curActivity, buttonAccent), null, buttonAccent);
                else
                    btnCurrent = new Button(new ContextThemeWrapper(curActivity, buttonAccent), null, buttonAccent);
                btnCurrent.setLayoutParams(params);
                btnCurrent.setTag(pos);
                btnCurrent.setText(String.valueOf(pos));
                btnCurrent.setHint("Page " + pos);
                vwPager.addView(btnCurrent);
            }

            // Forward links stop at TOTAL_PAGES, so no link points past the last page.
            for (i = pos + 1; i < ok; i++) {
                if (i > myDB.TOTAL_PAGES)
                    break;
                Button btnLink ;

                    btnLink = new Button(curActivity);

                btnLink.setLayoutParams(params);
                btnLink.setTag(i);
                btnLink.setText(String.valueOf(i));
                btnLink.setHint("Page "+(i ));
                btnLink.setOnClickListener((View v) -> RefreshMethod((int)v.getTag()));
                vwPager.addView(btnLink);
            }
            // ">>" carries TOTAL_PAGES as its tag and appears only when pos is not already the
            // last page.
            if (pos < myDB.TOTAL_PAGES) {
                Button btnLast = new Button(curActivity);
                btnLast.setLayoutParams(params);
                btnLast.setTag(myDB.TOTAL_PAGES);
                btnLast.setText(">>");
                btnLast.setHint("Last Page");
                btnLast.setOnClickListener((View v)-> {
                    int val = (int)v.getTag();
                    RefreshMethod(val);
                });
                vwPager.addView(btnLast);
            }
        }
    }

    /**
     * Pulls the voucher list from the server on the io thread and reports on the main thread.
     * Exceptions are folded into the result, with "Ex" at index 0 and the message at index 1, so
     * onNext handles both cases. Status "0" clears the query and reloads page 1; otherwise the
     * server message, or a generic text when it is empty, is shown.
     */
    private void ServerSetup(){
        dlg.StatusView(true, "Loading Records...");
        Observable.fromCallable(() -> {
            SparseArray<String> RESULT = new SparseArray<>();
            try {
                RESULT = GENESIS.connection.GetBlueLabelVoucherList(myDB);
            } catch (Exception e) {
                e.fillInStackTrace();
                RESULT.put(0,"Ex");RESULT.put(1,e.getMessage());
            }
            return RESULT;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {}
            @Override
            public void onNext(SparseArray<String> objList) {
                dlg.StatusView(false,"");
                try {
                    String MSG = Utils.Number_Map_String(objList,1);
                    if (Utils.Number_Map_String(objList,0).equalsIgnoreCase("0")) {
                        query="";
                        RefreshMethod(1);
                    } else
                        dlg.ErrorDialog(MSG.isEmpty() ? "Failed To Setup Blue Label VAS" : MSG);
                } catch (Exception w) {
                    ShowRecords(false);
                    dlg.StatusView(false,"");
                    dlg.ErrorDialog(w.getMessage());
                }
            }
            @Override
            public void onError(Throwable e) {dlg.ErrorDialog(e.getMessage());}
            @Override
            public void onComplete() {}
        });
    }
    /**
     * Loads page up on the io thread and redraws on the main thread. Nothing happens, and no
     * dialog appears, unless a manufacturer is known and a category is selected.
     */
    private void RefreshMethod(int up) {
        int pos = up;
        last_page=up;
        // The category is read from the spinner on the main thread, before the background work
        // starts.
        final BlueLabelCategory objCategory = (BlueLabelCategory) spCat.getSelectedItem();
        if(MANUFACTURER!=null && objCategory!=null) {
            dlg.StatusView(true, "Loading Records...");
            Observable.fromCallable(() -> {
                List<BlueLabelVoucher> objList = new ArrayList<>();
                try {
                    objList = myDB.searchBlueLabelVoucher(MANUFACTURER.CODE, objCategory.CATEGORY_CODE, query, pos, pagemax);
                    // On a server failure its message is stored in myDB.DBERROR, and onNext shows
                    // it after drawing the grid.
                    if (query.isEmpty() && objList.isEmpty()) {
                        // nothing stored locally yet: fetch the voucher list from the server and search again
                        SparseArray<String> SERVER_RESULT = GENESIS.connection.GetBlueLabelVoucherList(myDB);
                        if (Utils.Number_Map_String(SERVER_RESULT,0).equalsIgnoreCase("0")) {
                            objList = myDB.searchBlueLabelVoucher(MANUFACTURER.CODE, objCategory.CATEGORY_CODE, query, pos, pagemax);
                        } else
                            myDB.DBERROR = Utils.Number_Map_String(SERVER_RESULT,1);
                    }
                    // The balance is refreshed on every load. Any exception in this block is
                    // swallowed, and the list gathered so far (possibly empty) is still returned,
                    // so the screen falls back to the empty view.
                    CURRENT_BALANCE = GENESIS.connection.GetBlueLabelAccountBalance();
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
                return objList;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<BlueLabelVoucher>>() {
                @Override
                public void onSubscribe(Disposable d) {}
                @Override
                public void onNext(List<BlueLabelVoucher> objList) {
                    dlg.StatusView(false,"");
                    try{
                        ShowPagination(pos,objList);
                        // The grid adapter and its click listener are rebuilt for each page and
                        // bound to this page's list. A tapped position therefore indexes the rows
                        // currently shown.
                        objAdapter = new GridBlueLabelVoucherAdapter(curActivity,objList);
                        listDoc.setAdapter(objAdapter);
                        listDoc.setOnItemClickListener((parent, view, position, id) -> {
                            try {
                                BlueLabelVoucher DOCUMENT = objList.get(position);
                                if(DOCUMENT!=null){
                                    // The check is strictly greater-than. For example, with a
                                    // balance of 50.0, a voucher whose VALUE is 50.0 is refused
                                    // with the insufficient-funds message.
                                    if(CURRENT_BALANCE > DOCUMENT.VALUE){
                                        dlg.StatusView(true, "Generate Voucher...");
                                        // Asks the server for the voucher tied to curDocument,
                                        // then refreshes the balance. Errors become an "Ex" status
                                        // with the exception message.
                                        Observable.fromCallable(() -> {
                                            SparseArray<String> RESULT =new SparseArray<>();
                                            try {
                                                RESULT = GENESIS.connection.GetBlueLabelVoucher(myDB,DOCUMENT,curDocument);
                                                CURRENT_BALANCE = GENESIS.connection.GetBlueLabelAccountBalance();
                                            } catch (Exception e) {
                                                e.fillInStackTrace();
                                                RESULT.put(0,"Ex");RESULT.put(1,e.getMessage());
                                            }
                                            return RESULT;
                                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {}
                                            @Override
                                            public void onNext(SparseArray<String> objList) {
                                                dlg.StatusView(false,"");
                                                try {
                                                    String MSG = Utils.Number_Map_String(objList,1);
                                                    // Success returns Status "0" and PIN "Y" to the
                                                    // caller and closes the screen. Other statuses show
                                                    // the server message, or a generic text when it is
                                                    // empty.
                                                    if (Utils.Number_Map_String(objList,0).equalsIgnoreCase("0")) {
                                                        Intent i = new Intent();
                                                        i.putExtra("Status", "0");
                                                        i.putExtra("PIN", "Y");
                                                        setResult(RESULT_OK, i);
                                                        curActivity.finish();
                                                    } else
                                                        dlg.ErrorDialog(MSG.isEmpty() ? "Failed To Connect To Blue Label VAS" : MSG);
                                                } catch (Exception w) {
                                                    ShowRecords(false);
                                                    dlg.StatusView(false,"");
                                                    dlg.ErrorDialog(w.getMessage());
                                                }
                                            }
                                            @Override
                                            public void onError(Throwable e) {dlg.ErrorDialog(e.getMessage());}
                                            @Override
                                            public void onComplete() {}
                                        });
                                    }else{
                                        dlg.ErrorDialog("Insufficient funds on Blue Label Account!!");
                                    }
                                }else{
                                    dlg.ErrorDialog("Invalid Voucher!!");
                                }
                            }catch (Exception ex){
                                dlg.ErrorDialog(ex.getMessage());
                            }
                        });
                        // The grid is visible only when the page has rows.
                        ShowRecords(!objList.isEmpty());
                        // Any message left in myDB.DBERROR is shown after the list is drawn, even
                        // when rows were found.
                        if(!myDB.DBERROR.isEmpty()){
                            dlg.ErrorDialog(myDB.DBERROR);
                        }
                    }catch (Exception w) {
                        ShowRecords(false);
                        dlg.StatusView(false,"");
                        dlg.ErrorDialog(w.getMessage());
                    }
                }
                @Override
                public void onError(Throwable e) {dlg.ErrorDialog(e.getMessage());}
                @Override
                public void onComplete() {}
            });
        }
    }

    /**
     * Handles RESULT_OK replies from screens launched through this launcher; other result codes
     * and null data are ignored. Status "0" shows the message as a success dialog, "1" shows it as
     * an error, "XX" passes "XX" with an empty message up to this screen's caller and finishes,
     * and anything else is ignored. An empty message shows no dialog.
     */
    protected final ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Intent data = result.getData();
                                // Handle the Intent
                                if (data != null) {
                                    Bundle extras = data.getExtras();
                                    String Main_Status = "";
                                    String Main_Message = "";
                                    if (extras != null) {
                                        if (extras.containsKey("Text")) {
                                            extras.getString("Text");
                                        }
                                        if (extras.containsKey("Status")) {
                                            Main_Status = extras.getString("Status");
                                        }
                                        if (extras.containsKey("Message")) {
                                            Main_Message = extras.getString("Message");
                                        }
                                        // MSG is read after Message, so it wins when both are
                                        // present.
                                        if (extras.containsKey("MSG")) {
                                            Main_Message = extras.getString("MSG");
                                        }
                                    }
                                    // A missing Status stays "" and falls to the default case;
                                    // surrounding spaces are trimmed before matching.
                                    switch(Objects.requireNonNull(Main_Status).trim()){
                                        case "0": {if(!Objects.requireNonNull(Main_Message).isEmpty()){dlg.SuccessDialog(Main_Message);} return;}
                                        case "XX":{
                                            Intent i = new Intent();
                                            i.putExtra("Status", "XX");
                                            i.putExtra("Message", "");
                                            curActivity.setResult(RESULT_OK, i);
                                            curActivity.finish();
                                            return;
                                        }
                                        case "1": {if(!Objects.requireNonNull(Main_Message).isEmpty()){dlg.ErrorDialog(Main_Message);}return;}
                                        default: return;
                                    }
                                }
                            }
                        }
                    }
            );
}
