/*
 * Shows a searchable, paged list of application log records and can also mirror a welcome screen
 * on a second display. onCreate builds the views and then loads page 1. Each search edit, swipe or
 * pager tap goes through RefreshMethod, which queries hubDB on an RxJava io thread and hands the
 * rows back to the main thread. There they replace the list adapter and rebuild the footer and
 * page buttons. The query, last page and secondary-display state live in fields shared by these
 * steps. Leaving returns a result to the caller, and onDestroy closes the database and the
 * presentation.
 */
package za.co.melsania.genesissystems.views;

import static za.co.melsania.genesissystems.control.Utils.Number_Map_String;
import static za.co.melsania.genesissystems.control.Utils.OpenFullKeyboard;
import static za.co.melsania.genesissystems.control.Utils.fromHtml;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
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
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.AppLogs;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerLogFileAdapter;

public class LogFileActivity extends MyAppActivity {

    /**
     * Presentation shown on the second display; it stays null while there is only one display or
     * the feature is off.
     */
    @SuppressLint("StaticFieldLeak" )
    private SubDisplayActivity presentation;
    /**
     * Kept so that CloseSecondaryDisplay can unregister the same listener that
     * SetupSecondaryDisplay registered.
     */
    private DisplayManager.DisplayListener displayListener;

    private RecyclerView listDoc;
    private RecyclerLogFileAdapter objAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private View EmptyView;
    private TextView MessageEmpty;
    private LinearLayout vwPager;

    /**
     * Database helper, created in onCreate before loadMain_Controls, because that method's first
     * refresh already queries it.
     */
    hubDB myDB;
    private FloatingActionMenu vwActions;
    TextView txtFooter;
    private TextInputEditText edtWords;
    /**
     * Current search text, trimmed; every RefreshMethod call passes it to searchAppLogs, so it
     * must be set before the refresh runs.
     */
    private String query = "";
    /**
     * Page last requested; a swipe refresh reloads this page instead of going back to page 1.
     */
    private int last_page = 1;
    /**
     * Rows per page passed to searchAppLogs.
     */
    private final int pagemax = 10;
    /**
     * Starts true but onCreate overwrites it from setting 904 before SetupSecondaryDisplay reads
     * it.
     */
    private boolean activate_secondary_screen = true;
    private MyAppActivity curActivity;
    private DisplayManager displayManager;

    /**
     * Handles results from screens started through this launcher; a non-OK result code or missing
     * data does nothing.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Bundle extras = data.getExtras();
                            String strStatus = "";
                            String strMessage = "";
                            if (extras != null) {
                                if (extras.containsKey("Status")) {
                                    strStatus = extras.getString("Status");
                                }
                                if (extras.containsKey("Message")) {
                                    strMessage = extras.getString("Message");
                                }
                                // MSG is checked after Message, so when a result carries both keys
                                // the MSG text is the one shown.
                                if (extras.containsKey("MSG")) {
                                    strMessage = extras.getString("MSG");
                                }
                            }
                            // Status "0" shows a success dialog and "1" an error dialog, each only
                            // when the message is non-empty. "XX" passes "XX" on to this screen's
                            // own caller and closes it, so a chain of screens can close back one
                            // level at a time.
                            switch (Objects.requireNonNull(strStatus).trim()) {
                                case "0":
                                    if (!Objects.requireNonNull(strMessage).isEmpty()) {
                                        dlg.SuccessDialog(strMessage);
                                    }
                                    break;
                                case "1":
                                    if (!Objects.requireNonNull(strMessage).isEmpty()) {
                                        dlg.ErrorDialog(strMessage);
                                    }
                                    break;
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
     * Single exit path, used by the power button, onBackPressed and, on API 33 and up, the
     * back-invoked callback. It always reports RESULT_OK with Status "0".
     */
    void Out()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status","0");
        curActivity.setResult(Activity.RESULT_OK,returnIntent);
        curActivity.finish();
    }

    /**
     * Re-runs GENESIS initialisation with the current app id and module only when GENESIS reports
     * it needs a restart; onCreate calls this before reading SYSTEM_SETTINGS.
     */
    void INI()
    {
        if(GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
        }
    }

    /**
     * Does nothing when the secondary screen is disabled. With two or more displays it registers a
     * hotplug listener and shows the presentation on displays[1]. If that display's id differs
     * from the one already in use, the old presentation is replaced. With a single display, any
     * existing presentation is dismissed and cleared.
     */
    void SetupSecondaryDisplay(){
        if(activate_secondary_screen) {
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();

                if (displays.length > 1) {
                    // Set listener for hotplug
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
                    // A null handler means the callbacks run on the calling thread's looper, here
                    // the main thread, so updateDisplays may touch views directly.
                    displayManager.registerDisplayListener(displayListener, null);

                    Display secondExternalDisplay = displays[1];
                    // First call creates the presentation; later calls rebuild it only when the
                    // target display changed, so repeated calls for the same display keep one
                    // instance.
                    if (null == presentation) {
                        presentation = new SubDisplayActivity(this, secondExternalDisplay);
                        presentation.show();
                    } else {
                        if (presentation.getDisplay().getDisplayId() != secondExternalDisplay.getDisplayId()) {
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, secondExternalDisplay);
                            presentation.show();
                        }
                    }
                } else if (null != presentation) {
                    presentation.dismiss();
                    presentation = null;
                }
            }
        }
    }

    /**
     * Dismissal and unregistering sit in separate try blocks, so a failure in the first still lets
     * the listener be removed.
     */
    void CloseSecondaryDisplay()
    {
        //Here we close the secondary screen.
        try{
            if (null != presentation) {
                presentation.dismiss();
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
        try{
            if (null != displayManager) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    /**
     * Refreshes the welcome content on both outputs. The presentation shows the profile name and
     * shop code, or just "Welcome" when no profile is set. Its image is set only when setting 905
     * is "Y". The customer LCD gets one or two text lines. It runs from onResume and from every
     * display add, remove or change event.
     */
    private void updateDisplays(){
        try{
            if(GENESIS.CurrentProfile!= null){
                // The inner try keeps a presentation failure from stopping the LCD update below
                // it.
                if(activate_secondary_screen){
                    try {
                        if (null != presentation) {
                            String text = "Welcome To " + GENESIS.CurrentProfile.Name;
                            text = text + "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                            presentation.updateTitle(fromHtml(text));
                            if(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y"))
                            {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                }

                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome","Shop: "+GENESIS.CurrentProfile.S2SCODE});
            }else{
                if(activate_secondary_screen){
                    try {
                        if (null != presentation) {
                            presentation.updateTitle(fromHtml("Welcome"));
                            if(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y"))
                            {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                }
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
            }
        }catch(Exception e)
        {
            e.fillInStackTrace();
        }
    }

    /**
     * Sets the header title and makes the power icon leave the screen through Out.
     */
    void loadHeader_Controls()
    {
        ImageView btnPower = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(fromHtml("Log File"));
        btnPower.setOnClickListener(view -> {
            Out();
        });
    }

    void loadEmpty_Controls()
    {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty =  findViewById(R.id.txtEmpty);
    }
    
    /**
     * Switches between the list and the empty-state view; the empty message text is set on every
     * call, so it is in place whichever view ends up visible.
     */
    private void ShowRecords(boolean hasContent) {
        MessageEmpty.setText(fromHtml("No Log Found!!"));
        if (hasContent) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the list, search box, pager and action menu, then wires them up. Every path that
     * changes the query or deletes logs calls RefreshMethod(1), because the old page number may no
     * longer exist.
     */
    void loadMain_Controls()
    {
        vwActions = findViewById(R.id.vwActions);
        FloatingActionButton subDeleteOld  = findViewById(R.id.subDeleteOld);
        FloatingActionButton subClear  = findViewById(R.id.subClear);
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        txtFooter = findViewById(R.id.txtFooter);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());

        // The spinner is hidden at once; RefreshMethod shows its own loading status instead.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        //region _Create Text Listener
        edtWords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke changes the query and reloads page 1 right away, so a search
                // triggers one database query per character typed.
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        // Putting the saved query back into the box goes through the watcher above, so the box and
        // the query field agree before the first load.
        edtWords.setText(query);
        //endregion
        RefreshMethod(1);

        edtWords.setOnClickListener(v -> {
            try {

                // Opens the full on-screen keyboard for the search box. The callback's map holds
                // status at key 0, message at 1 and entered text at 2. Status "0" applies the text
                // as the new query and reloads page 1; any other status shows the message as an
                // error.
                OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> mapRet) {
                        String strStatus = Number_Map_String(mapRet,0);
                        String strMessage = Number_Map_String(mapRet,1);
                        String strText = Number_Map_String(mapRet,2);
                        if(strStatus.equalsIgnoreCase("0")) {
                            edtWords.setText(strText);
                            query = strText;
                            RefreshMethod(1);
                            edtWords.requestFocus();
                        }else
                        {
                            curActivity.dlg.ErrorDialog(strMessage);
                        }
                    }

                    @Override
                    public void onActionError(Throwable errorMessage) {
                        curActivity.dlg.ErrorDialog(errorMessage.getMessage());
                    }
                });
            }catch (Exception e)
            {
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });
        edtWords.requestFocus();

        // Clearing and deleting both close the floating action menu first, then change the table,
        // then reload page 1.
        subClear.setOnClickListener(v -> {
            CloseActions();
            myDB.clearAppLogs();
            RefreshMethod(1);
        });
        subDeleteOld.setOnClickListener(v -> {
            CloseActions();
            // Passes 10 to hubDB's day-based delete.
            myDB.deleteAppLogs_InDays(10);
            RefreshMethod(1);
        });
    }

    void CloseActions()
    {
        vwActions.close(true);
    }

    /**
     * Setup order matters: the layout must be set before any findViewById call, and myDB must
     * exist before loadMain_Controls triggers the first query. GENESIS must be initialised before
     * setting 904 is read. All of these share one try, so an exception skips the remaining steps
     * and shows its message in an error dialog.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_file);
        try {
            curActivity = this;
            if (myDB == null) {
                myDB = new hubDB(curActivity);
            }

            Binding();
            INI();
            String screen_789 = Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904);
            activate_secondary_screen = screen_789.equalsIgnoreCase("Y");
            SetupSecondaryDisplay();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
        }

        RegisterRabbitMQ();

        try {
            // OnBackInvokedDispatcher exists only from API 33, so older versions rely on
            // onBackPressed alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::Out);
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
     * Refreshes the secondary display and LCD each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateDisplays();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Closes the database first and then the presentation and display listener; each step has its
     * own error handling, so one failing does not block the other.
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

        //Here we close the secondary screen.
        CloseSecondaryDisplay();
    }

    /**
     * Records the page, shows a loading status and runs searchAppLogs(query, page, pagemax) on an
     * io thread. Results come back on the main thread, where pagination, a new adapter and the
     * empty/list state are applied. Every call builds a fresh adapter rather than updating the old
     * one.
     */
    private void RefreshMethod(int page) {
        last_page = page;
        dlg.StatusView(true, "Loading...");

        Observable.fromCallable(() -> myDB.searchAppLogs(query, page, pagemax))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<AppLogs>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull List<AppLogs> objList) {
                        dlg.StatusView(false, "");
                        try {
                            // Called after the query has run, so the paging fields it reads from
                            // myDB come from this search.
                            ShowPagination(page, objList);
                            objAdapter = new RecyclerLogFileAdapter(objList);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListener(new RecyclerLogFileAdapter.ClickListener() {
                                @Override
                                public void onEditClick(View view, int position) {
                                }

                                @Override
                                public void onDeleteClick(View view, int position) {
                                }

                                @Override
                                public void onItemClick(View view, int position) {
                                }
                            });
                            // An empty page shows the empty-state view; a page with rows shows the
                            // list.
                            ShowRecords(!objList.isEmpty());
                        } catch (Exception e) {
                            ShowRecords(false);
                            dlg.StatusView(false, "");
                            dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * With TOTAL_PAGES above zero, the footer shows myDB's PAGE_NUM/TOTAL_PAGES and page buttons
     * are drawn. Otherwise the footer shows only the row count of the current list and the pager
     * is cleared.
     */
    private void ShowPagination(int current_page, List<AppLogs> objList) {
        if(myDB.TOTAL_PAGES>0) {
            txtFooter.setText(fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
            vwPager.removeAllViews();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 5, 5, 5);
            Button c_page;
            // With exactly one page, the footer is set but no buttons are drawn; a requested page
            // past the last also draws nothing.
            if (myDB.TOTAL_PAGES > 0 && myDB.TOTAL_PAGES != 1) {
                if (current_page > myDB.TOTAL_PAGES) {//Page number exceeding number of pages available
                }else{
                    // Shows at most the previous page, the current page and the next page, plus
                    // first and last links. For example, page 3 of 5 gives << 2 3 4 >>, page 1 of
                    // 5 gives 1 2 >>, and page 5 of 5 gives << 4 5.
                    int p_area = 3;
                    int i_page;
                    int start = current_page, end = current_page + (p_area - 1);

                    // The "<<" link and the previous-page button appear only past page 1; each tag
                    // holds the target page number, which the click handler reads back.
                    if (current_page > 1) {
                        c_page = new Button(curActivity);
                        c_page.setLayoutParams(layoutParams);
                        c_page.setTag(1);
                        c_page.setText("<<");
                        c_page.setHint("First Page");
                        c_page.setOnClickListener(v -> {
                            int i = (Integer) v.getTag();
                            RefreshMethod(i);
                        });
                        vwPager.addView(c_page);//Add <<<

                        start = current_page - 1;

                        // Start is current_page - 1, so this loop adds exactly one button, for the
                        // previous page.
                        for (i_page = start; i_page < current_page; i_page++) {
                            if (i_page > 0) {
                                c_page = new Button(curActivity);
                                c_page.setLayoutParams(layoutParams);
                                c_page.setTag(i_page);
                                c_page.setText(String.valueOf(i_page));
                                c_page.setHint("Page " + i_page);
                                c_page.setOnClickListener(v -> {
                                    int i = (Integer) v.getTag();
                                    RefreshMethod(i);
                                });
                                vwPager.addView(c_page);//Add Prev
                            }
                        }
                        // Both branches add the same button for the current page, with no click
                        // listener, so it shows where the user is rather than acting as a link.
                        if (current_page == myDB.TOTAL_PAGES) {
                            //Case to end
                            c_page = new Button(curActivity, null, androidx.appcompat.R.attr.buttonStyle);
                            c_page.setLayoutParams(layoutParams);
                            c_page.setTag(current_page);
                            c_page.setText(String.valueOf(current_page));
                            c_page.setHint("Page " + current_page);
                            vwPager.addView(c_page);//Add current page
                        } else {
                            c_page = new Button(curActivity, null, androidx.appcompat.R.attr.buttonStyle);
                            c_page.setLayoutParams(layoutParams);
                            c_page.setTag(current_page);
                            c_page.setText(String.valueOf(current_page));
                            c_page.setHint("Page " + current_page);
                            vwPager.addView(c_page);//Add current page
                        }
                    } else//Don't show << and show current page
                    {
                        start = current_page;
                        end = start + (p_area - 1);
                        c_page = new Button(curActivity, null, androidx.appcompat.R.attr.buttonStyle);
                        c_page.setLayoutParams(layoutParams);
                        c_page.setTag(start);
                        c_page.setText(String.valueOf(start));
                        c_page.setHint("Page " + start);
                        vwPager.addView(c_page);//Add Start page
                    }
                    // End is current_page + 2, so this loop adds at most the next page, and only
                    // when that page exists.
                    for (i_page = current_page + 1; i_page < end; i_page++) {
                        if (i_page <= myDB.TOTAL_PAGES) {
                            c_page = new Button(curActivity);
                            c_page.setLayoutParams(layoutParams);
                            c_page.setTag(i_page);
                            c_page.setText(String.valueOf(i_page));
                            c_page.setHint("Page " + i_page);
                            c_page.setOnClickListener(v -> {
                                int i = (Integer) v.getTag();
                                RefreshMethod(i);
                            });
                            vwPager.addView(c_page);//Add subsequent
                        }
                    }
                    // The ">>" link carries TOTAL_PAGES as its tag and is left out when the
                    // current page is already the last one.
                    if (current_page < myDB.TOTAL_PAGES) {
                        c_page = new Button(curActivity);
                        c_page.setLayoutParams(layoutParams);
                        c_page.setTag(myDB.TOTAL_PAGES);
                        c_page.setText(">>");
                        c_page.setHint("Last Page");
                        c_page.setOnClickListener(v -> {
                            int i = (Integer) v.getTag();
                            RefreshMethod(i);
                        });
                        vwPager.addView(c_page);//Add >>>
                    }
                }
            }
        }else {
            // A search with no page count still reports how many rows came back, for example
            // "Records 7".
            txtFooter.setText(fromHtml("Records <b>" + objList.size() + "</b>"));
            vwPager.removeAllViews();
        }
    }
}
