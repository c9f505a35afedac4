/*
 * Shows a searchable, paged list of stored app notifications read from the local database, and
 * marks each fetched row as seen. onCreate opens the database, mirrors a welcome message to a
 * secondary display and an LCD when enabled, wires the header, empty view, search box and action
 * buttons, then loads page 1. Every load goes through RefreshMethod, which queries on an io thread
 * and then, on the main thread, rebuilds the adapter, the pager buttons and the empty-state view.
 * The query and last_page fields carry the search state between loads, and leaving by back or the
 * power button returns Status "0" to the caller.
 */
package za.co.melsania.genesissystems.views;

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
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.AppNotifications;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerNotificationAdapter;

public class NotificationListActivity extends MyAppActivity {

    //region Declarations

    private MyAppActivity curActivity;
    private View EmptyView;
    private TextView MessageEmpty;
    /**
     * Database helper created in onCreate and closed in onDestroy; besides running queries, its
     * PAGE_NUM and TOTAL_PAGES fields are read by ShowPagination after each search.
     */
    hubDB myDB;

    private FloatingActionMenu vwActions;

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextInputEditText edtWords;
    private RecyclerView listDoc;
    private LinearLayout vwPager;
    TextView txtFooter;

    private RecyclerNotificationAdapter objAdapter;

    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    /**
     * Presentation shown on the second display; null while none is shown.
     */
    private SubDisplayActivity presentation;

    /**
     * Current search text; it starts empty, so the first load passes an empty query to
     * searchAppNotifications.
     */
    private String query = "";
    /**
     * Page most recently requested; swipe-to-refresh reloads this page rather than going back to
     * page 1.
     */
    private int last_page = 1;

    /**
     * Rows per page, passed with the page number to searchAppNotifications.
     */
    private final int pagemax = 10;

    /**
     * Overwritten in onCreate from system setting 904 before SetupSecondaryDisplay reads it, so
     * the initial true only matters until then.
     */
    private boolean activate_secondary_screen = true;

    //endregion

    //region OutMethod INI Setup

    void Out() {
        // Prepare data intent
        Intent data = new Intent();
        // The "Status" extra "0" is what the caller receives when the user leaves normally; the
        // "XX" case in launchActivity sends a different status through the same key.
        data.putExtra("Status", "0");
        // Activity finished ok
        curActivity.setResult(Activity.RESULT_OK, data);
        curActivity.finish();
    }
    void INI() {
        // Re-initialises the shared GENESIS state with the current app and module ids, but only
        // when it reports that a restart is needed.
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
        }
    }
    /**
     * Does nothing unless the setting is on. With two or more displays it registers a listener and
     * shows the presentation on displays[1], keeping an existing one when its display id matches
     * and replacing it otherwise; with a single display it dismisses and clears any presentation.
     */
    void SetupSecondaryDisplay() {
        if (activate_secondary_screen) {
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();
                // Check if there is a secondary display
                if (displays.length > 1) {
                    // Set up a DisplayListener to detect display changes
                    displayListener = new DisplayManager.DisplayListener() {
                        // Each callback ignores the display id and only refreshes the presentation
                        // and LCD content through updateDisplays; none of them chooses a new
                        // display.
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

                    // Register the DisplayListener
                    displayManager.registerDisplayListener(displayListener, null);

                    //Display metrics
                    Display secondaryDisplay = displays[1];
                    if (presentation == null) {
                        // Display presentation on the secondary display
                        presentation = new SubDisplayActivity(this, secondaryDisplay);
                        presentation.show();
                    } else {
                        // Example: a presentation created on display 2 while displays[1] is now
                        // display 3 gives differing ids, so the old one is dismissed and a new one
                        // is shown on display 3.
                        if (presentation.getDisplay().getDisplayId() != secondaryDisplay.getDisplayId()) {
                            // Destroy the existing presentation and create a new one with the new display.
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, secondaryDisplay);
                            presentation.show();
                        }
                    }
                } else {
                        //Close Secondary Display
                        if (presentation != null) {
                            presentation.dismiss();
                            presentation = null;
                        }
                }
            }
        }
    }
    /**
     * Called from onDestroy. Each step has its own try, so an exception while dismissing does not
     * stop the listener from being unregistered; the presentation field itself is left as it is.
     */
    void CloseSecondaryDisplay() {
        //Release Presentation
        try {
            //dismiss presentation
            if (presentation != null) {
                presentation.dismiss();
            }
        } catch (Exception e) {e.fillInStackTrace();}
        //Release displayManager
        try {
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        } catch (Exception e) {e.fillInStackTrace();}
    }
    /**
     * Builds the welcome text from the current profile, or a plain "Welcome" when there is none,
     * and sends it to the presentation when one exists and the setting is on, then to the LCD.
     * Called from onResume and from every display event, so the content is rebuilt each time.
     */
    private void updateDisplays() {
        try {
            String DISPLAY_TITLE = "";
            if (GENESIS.CurrentProfile != null) {
                    if (activate_secondary_screen) {
                        //Send data to Secondary Screen
                        try {
                            if (presentation != null) {
                                //Refresh Presentation Text
                                DISPLAY_TITLE = "Welcome To " + GENESIS.CurrentProfile.Name;
                                DISPLAY_TITLE += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                                // The title goes through Utils.fromHtml, so the br tag splits the
                                // lines and the shop code is shown in bold.
                                presentation.updateTitle(Utils.fromHtml(DISPLAY_TITLE));
                                //Refresh Presentation Image
                                if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                    presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                                }
                                // show is called after every update so the presentation is visible
                                // after each refresh.
                                presentation.show();
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                    //LCD
                    {
                        //Refresh LCD Text
                        DISPLAY_TITLE = "Shop: " + GENESIS.CurrentProfile.S2SCODE;
                        // The LCD gets two plain lines, "Welcome" and "Shop: " followed by the
                        // shop code; without a profile it gets the single line "Welcome".
                        curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", DISPLAY_TITLE});
                    }
            } else {
                    if (activate_secondary_screen) {
                        //Send data to Secondary Screen
                        try {
                            if (presentation != null) {
                                //Refresh Presentation Text
                                DISPLAY_TITLE = "Welcome";
                                presentation.updateTitle(Utils.fromHtml(DISPLAY_TITLE));
                                //Refresh Presentation Image
                                if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                    presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                                }
                                presentation.show();
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                    //LCD
                    {
                        //Refresh LCD Text
                        curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
                    }
            }
        } catch (Exception e) {e.fillInStackTrace();}
   }

    //endregion

    //region Top Toolbar

    void loadHeader_Controls() {
        // The power button leaves through Out, the same path used by back.
        ImageView btnPower = findViewById(R.id.btnPower);
        //Screen Title
        String TITLE = "Notification Board";
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml(TITLE));
        //Button Events
        btnPower.setOnClickListener(v -> Out());
    }

    //endregion

    //region EmptyForm

    void loadEmpty_Controls() {
        //Form View
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
    }
    /**
     * The list and the empty form are shown one at a time, never both; the empty message text is
     * reset on every call.
     */
    private void ShowRecords(boolean showrec) {
        MessageEmpty.setText(Utils.fromHtml("No Notification Found!!"));
        if (showrec) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            //Hide List and show form
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    //endregion

    //region Fab buttons - Clear/Delete Old - and List

    void loadMain_Controls() {
        // Floating menu holding the clear and delete-old sub-buttons; CloseActions collapses it
        // before either action runs.
        vwActions = findViewById(R.id.vwActions);
            FloatingActionButton subDeleteOld = findViewById(R.id.subDeleteOld);
            FloatingActionButton subClear = findViewById(R.id.subClear);

        //Form values
        edtWords = findViewById(R.id.edtWords);
        // listDoc, vwPager and txtFooter must be bound here, before the first RefreshMethod call
        // below, because its result callback writes to all three.
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        txtFooter = findViewById(R.id.txtFooter);

        //Linear recyclerView
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        listDoc.setLayoutManager(mLayoutManager);
        listDoc.setItemAnimator(new DefaultItemAnimator());

        //Refresh
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The swipe indicator is cleared at once; progress during the reload is shown by
            // dlg.StatusView inside RefreshMethod.
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        //Search
        edtWords.addTextChangedListener(new TextWatcher() {
            // Every text change re-reads the field, stores the trimmed text in query and loads
            // page 1, so each keystroke starts a new database search.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void afterTextChanged(Editable s) { }
        });
        // Puts the stored query back into the field.
        edtWords.setText(query);

        // Tapping the field opens the full keyboard. Its result map holds the status at index 0, a
        // message at 1 and the typed text at 2; status "0" applies the text as the query and
        // reloads page 1, any other status shows the message in an error dialog.
        edtWords.setOnClickListener(v -> {
            try {
                Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> result) {
                        String Status = Utils.Number_Map_String(result,0);
                        String Message = Utils.Number_Map_String(result,1);
                        String Input = Utils.Number_Map_String(result,2);
                        if (Status.equalsIgnoreCase("0")) {
                            // setText also notifies the text watcher above, which sets query from
                            // the trimmed field text and loads page 1 on its own.
                            edtWords.setText(Input);
                            query = Input;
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

        //Load List
        RefreshMethod(1);
        edtWords.requestFocus();

        // Clearing removes the stored notifications through hubDB and then reloads page 1, so the
        // list, footer and pager reflect the change.
        subClear.setOnClickListener(view -> {
            CloseActions();
            myDB.clearAppNotifications();
            RefreshMethod(1);
        });
        subDeleteOld.setOnClickListener(view -> {
            CloseActions();
            // Passes 7 to deleteAppNotifications_InDays, then reloads page 1 so the page count and
            // footer are rebuilt from the remaining rows.
            myDB.deleteAppNotifications_InDays(7);
            RefreshMethod(1);
        });
        
    }
    void CloseActions () {
        // Collapses the floating menu with animation.
        vwActions.close(true);
    }

    //endregion

    //region ActivityResultLauncher

    //Handle onActivityResult Callback
    protected final ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only a RESULT_OK result that carries data is handled; any other result is
                    // ignored.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            // There are no request codes
                            Bundle extras = data.getExtras();
                            String Status = "";
                            String Message = "";
                            if (extras != null) {
                                if (extras.containsKey("Status")) {
                                    Status = extras.getString("Status");
                                }
                                if (extras.containsKey("Message")) {
                                    Message = extras.getString("Message");
                                }
                                // "MSG" is read after "Message", so it wins when both are present.
                                if (extras.containsKey("MSG")) {
                                    Message = extras.getString("MSG");
                                }
                            }

                            // Status "0" with a message shows a success dialog, "1" an error
                            // dialog, and "XX" passes "XX" back to this screen's caller and
                            // finishes; any other status, including the default empty one, does
                            // nothing. A key holding a null value makes requireNonNull throw.
                            switch (Objects.requireNonNull(Status).trim()) {
                                case "0": {
                                    if (!Objects.requireNonNull(Message).isEmpty()) {
                                        dlg.SuccessDialog(Message);
                                    }
                                    break;
                                }
                                case "1": {
                                    if (!Objects.requireNonNull(Message).isEmpty()) {
                                        dlg.ErrorDialog(Message);
                                    }
                                    break;
                                }
                                case "XX": {
                                    Intent intent = new Intent();
                                    intent.putExtra("Status", "XX");
                                    intent.putExtra("Message", "");
                                    // Activity finished ok
                                    curActivity.setResult(Activity.RESULT_OK, intent);
                                    curActivity.finish();
                                    break;
                                }
                            }
                        }
                    }
                }
            });

    //endregion

    //region Main Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        // An exception anywhere in setup is shown in an error dialog, and the RabbitMQ
        // registration and back callback below still run afterwards.
        try {
            //Start The Configuration
            curActivity = NotificationListActivity.this;

            //DB Starter
            if (myDB == null) {
                // The helper is created only once; onDestroy closes it.
                myDB = new hubDB(curActivity);
            }

            Binding();
            INI();

            //Setup Secondary Display
            activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y");
            // The setting has to be read before SetupSecondaryDisplay runs, because that method
            // does nothing when the flag is off.
            SetupSecondaryDisplay();

            //Setup views
            loadHeader_Controls();
            //Secondary Indirect Pages
            loadEmpty_Controls();

            //Search
            loadMain_Controls();

        } catch (Exception e) {
            //Error Out
            dlg.ErrorDialog(e.getMessage());
        }

        //region Rabbit MQ - Realtime
        RegisterRabbitMQ();
        //endregion

        //region On Android 13 - "API 33"
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the back gesture is delivered through OnBackInvokedDispatcher, so
                // Out is registered there; older versions reach Out through onBackPressed below.
                this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::Out
                );
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        //endregion
    }

    //region Actual Button Events

    @Override
    public void onBackPressed() {
        //Default Back Button
        Out();
    }
    //endregion

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the presentation and LCD text each time the activity comes back to the
        // foreground.
        updateDisplays();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Close Database
        try {
            // The database is closed before the presentation is dismissed and the display listener
            // unregistered.
            if (myDB != null) {
                myDB.close();
            }
        } catch (Exception e) { e.fillInStackTrace(); }

        //Close Presentation
        CloseSecondaryDisplay();
    }

    //endregion

    //region Refresh Method

    private void RefreshMethod(final int page) {
        // The requested page is stored before the search starts, so a swipe-to-refresh repeats the
        // same page. The query runs on an io thread and its result is delivered on the main
        // thread, where the views are updated.
        last_page = page;

        // Start loading events
        dlg.StatusView(true,"Loading...");
        //Search Function
        Observable.fromCallable(() -> myDB.searchAppNotifications("", query, page, pagemax))
            .subscribeOn(Schedulers.io()) // schedules the whole lambda on io thread
            .observeOn(AndroidSchedulers.mainThread()) // observing on UI thread
            .subscribe(new Observer<List<AppNotifications>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    // capture "d" here it to cancel the operation in the future
                }

                @Override
                public void onNext(List<AppNotifications> result) {
                    // Runs on the main thread. It hides the loading status, rebuilds the pager,
                    // and sets a new adapter for every load; the item, edit and delete callbacks
                    // are empty, so taps on rows do nothing.
                    dlg.StatusView(false,"");
                    //Do Immediate Refresh
                    try {
                        //Pagination
                        ShowPagination(page, result);
                        //=================================================
                        //Resultset Values
                        objAdapter = new RecyclerNotificationAdapter(result);
                        listDoc.setAdapter(objAdapter);
                        objAdapter.setOnClickListener(new RecyclerNotificationAdapter.ClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                            }
                            @Override
                            public void onEditClick(View v, int position) {
                                //Nothing
                            }
                            @Override
                            public void onDeleteClick(View v, int position) {
                            }
                        });
                        //================================================
                        for (AppNotifications Var : result) {
                            //Update as Read
                            Var.SEEN = "Y";
                            // Each fetched notification is marked seen with the current date and
                            // time in the GENESIS formats and written back through
                            // updateAppNotifications, so simply listing a page marks its rows as
                            // read. These writes run on the main thread.
                            Var.SEEN_DTODATE = GENESIS.dateFormat.format(new Date());
                            Var.SEEN_DTOTIME = GENESIS.timeFormat.format(new Date());
                            myDB.updateAppNotifications(Var);
                        }
                        // An empty result hides the list and shows the empty form.
                        ShowRecords(!result.isEmpty());
                    } catch (Exception e) {
                        // If building the page fails, the list is hidden, the loading status is
                        // cleared and the exception message is shown.
                        ShowRecords(false);
                        dlg.StatusView(false,"");
                        dlg.ErrorDialog(e.getMessage());
                    }
                }

                @Override
                public void onError(Throwable error) {
                    // Exceptions thrown by searchAppNotifications on the io thread arrive here.
                    dlg.ErrorDialog(error.getMessage());
                }

                @Override
                public void onComplete() {
                }
            });

    }

    /**
     * When TOTAL_PAGES is above 0 the footer shows PAGE_NUM/TOTAL_PAGES and, when there is more
     * than one page and page is in range, adds buttons: "<<" to page 1, the previous page, the
     * current page, the next page and ">>" to the last page. Otherwise the footer shows only the
     * number of rows returned.
     */
    private void ShowPagination(final int page, List<AppNotifications> result) {
        if (myDB.TOTAL_PAGES > 0) {
            txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));

            //Horizontal Linear Pager - Pagination
            vwPager.removeAllViews();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(5,5,5,5);
            //Pages
            if ((myDB.TOTAL_PAGES > 0) && (myDB.TOTAL_PAGES != 1) && (page <= myDB.TOTAL_PAGES)) {
                //Create a pager button for the range of records fetched
                int current_page = page;
                // This local last_page hides the field of the same name and only bounds the
                // forward loop; with page + 2 that loop adds just page + 1. Example: page 3 of 5
                // yields "<<", 2, 3, 4, ">>"; page 1 of 3 yields 1, 2, ">>".
                int last_page = page + 2;
                //Back Arrow and the page before the current one
                if (current_page > 1) {
                    //Back Arrow
                    Button btn = new Button(curActivity);
                    btn.setLayoutParams(lp);
                    // The tag holds the target page, and the click handler reads it back, so "<<"
                    // always loads page 1.
                    btn.setTag(1);
                    btn.setText("<<");
                    btn.setHint("First Page");
                    btn.setOnClickListener(view -> {
                        int send_page = (int) view.getTag();
                        RefreshMethod(send_page);
                    });
                    vwPager.addView(btn);

                    // Runs once, with x = page - 1, adding a single button for the previous page.
                    for (int x = (page-1); x < page; x++) {
                        if (x > 0) {
                            Button btnare = new Button(curActivity);
                            btnare.setLayoutParams(lp);
                            btnare.setTag(x);
                            btnare.setText(String.valueOf(x));
                            btnare.setHint("Page " + x);
                            btnare.setOnClickListener(view -> {
                                int send_page = (int) view.getTag();
                                RefreshMethod(send_page);
                            });
                            vwPager.addView(btnare);
                        }
                    }

                    if (page == myDB.TOTAL_PAGES) {
                        // The current page's button is built with the app-compat button style and
                        // gets no click listener, so tapping it does not reload.
                        Button btnim = new Button(curActivity, null, androidx.appcompat.R.attr.buttonStyle);
                        btnim.setLayoutParams(lp);
                        btnim.setTag(page);
                        btnim.setText(String.valueOf(page));
                        btnim.setHint("Page " + page);
                        vwPager.addView(btnim);
                    } else {
                        Button btnim = new Button(curActivity, null, androidx.appcompat.R.attr.buttonStyle);
                        btnim.setLayoutParams(lp);
                        btnim.setTag(page);
                        btnim.setText(String.valueOf(page));
                        btnim.setHint("Page " + page);
                        vwPager.addView(btnim);
                    }

                } else {
                    Button btnim = new Button(curActivity, null, androidx.appcompat.R.attr.buttonStyle);
                    btnim.setLayoutParams(lp);
                    btnim.setTag(page);
                    btnim.setText(String.valueOf(page));
                    btnim.setHint("Page " + page);
                    vwPager.addView(btnim);
                }

                //Button for the page after the fetched one
                for (int x = current_page + 1; x < last_page; x++) {
                    // Pages past TOTAL_PAGES are skipped, so on the last page no forward page
                    // button is added.
                    if (x <= myDB.TOTAL_PAGES) {
                        Button btnare = new Button(curActivity);
                        btnare.setLayoutParams(lp);
                        btnare.setTag(x);
                        btnare.setText(String.valueOf(x));
                        btnare.setHint("Page " + x);
                        btnare.setOnClickListener(view -> {
                            int send_page = (int) view.getTag();
                            RefreshMethod(send_page);
                        });
                        vwPager.addView(btnare);
                    }
                }
                if (current_page < myDB.TOTAL_PAGES) {
                    //Forward Arrow
                    Button btn = new Button(curActivity);
                    btn.setLayoutParams(lp);
                    // The tag holds TOTAL_PAGES, so ">>" passes the last page number to
                    // RefreshMethod.
                    btn.setTag(myDB.TOTAL_PAGES);
                    btn.setText(">>");
                    btn.setHint("Last Page");
                    btn.setOnClickListener(view -> {
                        //This page holds the correct page for the last page number
                        int send_page = (int) view.getTag();
                        RefreshMethod(send_page);
                    });
                    vwPager.addView(btn);
                }
            }
        } else {
            // With no page count from the database, the footer shows the size of the returned list
            // and the pager is emptied.
            txtFooter.setText(Utils.fromHtml("Records <b>" + result.size() + "</b>"));
            vwPager.removeAllViews();
        }
    }

    //endregion

}
