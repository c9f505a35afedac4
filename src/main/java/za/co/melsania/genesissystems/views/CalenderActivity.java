/*
 * Shows the profile's diary entries on a month calendar, with a mark on each due date, and lets
 * the user add, edit, delete and import them. onCreate must run its steps in order: it sets
 * curActivity and myDB, loads the global settings, reads the secondary-screen flag, then wires the
 * header and main controls, which loads the module list and builds the calendar through
 * InfoDisplay. Tapping a day lists that day's entries through ViewDiaries. A long press opens
 * EditItem with the date filled in. Saves and imports run on an io thread and write to the local
 * database before the calendar is rebuilt. A cloud icon, an optional presentation on a second
 * display and the LCD lines reflect network and profile state.
 */
package za.co.melsania.genesissystems.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.events.calendar.adapters.MonthsAdapter;
import com.events.calendar.adapters.WeeksAdapter;
import com.events.calendar.views.EventsCalendar;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.SYSDIARY;
import za.co.melsania.genesissystems.model.SysModule;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerDiaryEventsAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spSysModuleAdapter;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * Screen that keeps the calendar, the local database and the edit and list dialogs in step. Every
 * data change goes through myDB first, and only then are the calendar marks rebuilt.
 */
public class CalenderActivity extends MyAppActivity {

    /**
     * Local database helper created in onCreate. Every search, save, delete and trigger call in
     * this class goes through it, so none of them may run before onCreate assigns it.
     */
    hubDB myDB;
    /**
     * Set to this in onCreate, right after Binding(). The background callables and dialogs use it
     * as their context, and it is null until that assignment.
     */
    private MyAppActivity curActivity;
    /**
     * Floating menu that holds the New and Import buttons. CloseActions collapses it before a
     * dialog opens or an import starts.
     */
    private FloatingActionMenu vwActions;
    /**
     * Created lazily on the first ViewDiaries call and reused afterwards. Each call replaces its
     * content view and attaches new listeners.
     */
    private GenesisDialog dialog_browser;
    /**
     * Assigned only when more than one display is found, and unregistered in
     * CloseSecondaryDisplay.
     */
    private DisplayManager.DisplayListener displayListener;
    /**
     * Display service handle, kept so CloseSecondaryDisplay can unregister the listener.
     */
    private DisplayManager displayManager;
    /**
     * Calendar widget. InfoDisplay rebuilds it, GetEvents adds due-date marks to it, and the list
     * dialog reads its month bounds when it closes.
     */
    private EventsCalendar eventsCalendar;
    /**
     * Header icon that shows network state. NetStatus sets it once when the header loads, and the
     * broadcast receiver sets it on every status broadcast after that.
     */
    private ImageView imgLogo;
    /**
     * Options for the module spinner, shared with EditItem. Index 0 is a placeholder with an empty
     * code, so a spinner position maps straight to a list index.
     */
    private List<SysModule> modules;
    /**
     * Turns each network_status broadcast into the header icon. Not connected gives the error
     * cloud. Connected but server not reachable gives the plain cloud. Connected and reachable
     * gives the OK cloud.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only broadcasts whose action matches network_status, ignoring case, change the
                // icon.
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                    boolean isOnline = intent.getBooleanExtra("server_reachable", false);
                    boolean isConnected = intent.getBooleanExtra("connected", false);

                    // The error icon is the default, so connected=false shows it whatever
                    // server_reachable says.
                    Drawable drawable = ContextCompat.getDrawable(context, R.drawable.cloud_error_32);
                    if (isConnected) {
                        if (isOnline) {
                            drawable = ContextCompat.getDrawable(context, R.drawable.cloud_ok_32);
                        } else {
                            drawable = ContextCompat.getDrawable(context, R.drawable.cloud_32);
                        }
                    }
                    // Receivers registered through registerReceiver without a handler run on the
                    // main thread, so the view can be updated directly here.
                    imgLogo.setImageDrawable(drawable);
                }
            } catch (Exception ex) {
                // Any failure while building or setting the icon is caught here, so one bad
                // broadcast stops only that update.
                ex.fillInStackTrace();
            }
        }
    };
    /**
     * Presentation on the second display. It is null when no second display is in use.
     */
    private SubDisplayActivity presentation; // This will hold our secondary display UI

    /**
     * Defaults to true, but onCreate overwrites it from setting 904 before SetupSecondaryDisplay
     * reads it.
     */
    private boolean activate_secondary_screen = true;

    /**
     * Checks connectivity once, off the main thread, and maps the result to a state code. The main
     * thread then picks the icon. It does nothing until loadHeader_Controls has found imgLogo.
     */
    void NetStatus() {
        if (this.imgLogo != null) {
            // The callable runs on the io scheduler, so the device and server checks do not block
            // the UI.
            Observable.fromCallable(() -> {
                        try {
                            if (Utils.isNetworkConnected(curActivity)) {
                                if (GENESIS.connection != null && GENESIS.connection.IsOnline()) {
                                    // State 2 means the device has a network and
                                    // GENESIS.connection exists and reports itself online.
                                    return 2;
                                } else {
                                    // State 1 means the device has a network but there is no
                                    // connection object or it is not online.
                                    return 1;
                                }
                            } else {
                                return 0;
                            }
                        } catch (final Exception ex) {
                            ex.fillInStackTrace();
                        }
                        // -1 is returned only when the checks throw. Like state 0, it falls
                        // through the switch below and keeps the error icon.
                        return -1;
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Integer>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull Integer state) {
                            // Hides any status overlay before the icon changes.
                            curActivity.dlg.StatusView(false, "");
                            try {
                                Drawable drawable = ContextCompat.getDrawable(curActivity, R.drawable.cloud_error_32);
                                // There is no default case, so 0 and -1 both keep the error
                                // drawable chosen above.
                                switch (state) {
                                    case 1:
                                        drawable = ContextCompat.getDrawable(curActivity, R.drawable.cloud_32);
                                        break;
                                    case 2:
                                        drawable = ContextCompat.getDrawable(curActivity, R.drawable.cloud_ok_32);
                                        break;
                                }
                                imgLogo.setImageDrawable(drawable);
                            } catch (final Exception ex) {
                                curActivity.dlg.ErrorDialog(ex.getMessage());
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Loads the global settings only when the map is empty, so settings already loaded for this
     * app are reused. It must run before onCreate reads setting 904.
     */
    void DB_INI() {
        if (GENESIS.SYSTEM_SETTINGS.size() == 0) {
            GENESIS.ini(this.curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
        }
    }

    /**
     * Returns RESULT_OK with extra Status="9" to the caller and finishes. The power button,
     * onBackPressed and the Android 13+ back callback all leave through here.
     */
    void Out() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status", "9");
        setResult(Activity.RESULT_OK, returnIntent);
        this.curActivity.finish();
    }

    /**
     * Runs only when the secondary-screen flag is on. With more than one display it registers a
     * display listener and shows the presentation on the second array entry. With a single display
     * it dismisses and drops any existing presentation.
     */
    void SetupSecondaryDisplay() {

        if (activate_secondary_screen) {
            // Setup Secondary Monitor Presentation
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();
                if (displays.length > 1) { // If there's a secondary display available
                    // Every display event only refreshes the presentation's content through
                    // updateDisplays. Nothing here moves the presentation to a different display.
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

                    // Passing a null handler makes the callbacks arrive on the calling thread's
                    // looper, which is the main thread here.
                    displayManager.registerDisplayListener(displayListener, null);
                    // The second entry of the array is the target display.
                    Display secondaryDisplay = displays[1]; // For now, just pick the first secondary display

                    // The first call creates and shows the presentation. Later calls replace it
                    // only if the chosen display id has changed, so a repeated call on the same
                    // display leaves it alone.
                    if (presentation == null) {
                        presentation = new SubDisplayActivity(this, secondaryDisplay);
                        presentation.show();
                    } else {
                        if (presentation.getDisplay().getDisplayId() != secondaryDisplay.getDisplayId()) {
                            // Secondary display changed
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, secondaryDisplay);
                            presentation.show();
                        }
                    }
                } else {
                    // Ensure presentation is dismissed if secondary display is detached
                    if (presentation != null) {
                        presentation.dismiss();
                        presentation = null;
                    }
                }
            }
        }
    }

    /**
     * Each step has its own try, so a failed dismiss does not stop the listener from being
     * unregistered.
     */
    void CloseSecondaryDisplay() {

        try {
            if (presentation != null) {
                presentation.dismiss();
            }
        } catch (final Exception ex) {
            ex.fillInStackTrace();
        }

        try {
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        } catch (final Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Fills the presentation and the LCD with a welcome text, using the current profile when one
     * is loaded. onResume and all three display events call it. Every exception is caught, so a
     * display problem does not end the activity.
     */
    private void updateDisplays() {
        try {
            if (GENESIS.CurrentProfile != null) {

                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            // For a profile named Main with S2SCODE 001, the markup is "Welcome To
                            // Main<br/>Shop Code: <b>001</b>", which Utils.fromHtml renders with a
                            // line break and bold code.
                            String msg = "Welcome To " + GENESIS.CurrentProfile.Name;
                            msg += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";

                            presentation.updateTitle(Utils.fromHtml(msg));
                            // The image is pushed only when setting 905 is Y. Otherwise the
                            // presentation keeps whatever image it had.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            // show() is called after each content update. This covers a
                            // presentation that was dismissed in the meantime.
                            presentation.show();

                        }
                    } catch (final Exception ex) {
                        ex.fillInStackTrace();
                    }
                }

                // The LCD is written even when the secondary screen is off. With a profile it gets
                // two lines: "Welcome" and "Shop: " plus the shop code.
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE});
            } else {


                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            // Without a profile, the title falls back to a plain welcome with no
                            // shop code.
                            presentation.updateTitle(Utils.fromHtml("Welcome"));
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    } catch (final Exception ex) {
                        ex.fillInStackTrace();
                    }
                }

                // Without a profile, the LCD gets only one line.
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
            }
        } catch (final Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Wires the header. imgLogo must be looked up before NetStatus, because NetStatus returns at
     * once while the field is null.
     */
    void loadHeader_Controls() {
        ImageButton btnPower = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("Calendar"));
        btnPower.setOnClickListener(v -> {
            this.Out();
        });

        imgLogo = findViewById(R.id.imgLogo);
        NetStatus();
    }

    /**
     * Wires the floating menu, loads the module list and builds the calendar. It needs myDB, so
     * onCreate calls it after creating the database.
     */
    void loadMain_Controls() {
        vwActions = findViewById(R.id.vwActions);
        FloatingActionButton subNew, subImport;
        subNew = findViewById(R.id.subNew);
        subImport = findViewById(R.id.subImport);

        try {
            // If the lookup fails, eventsCalendar stays null. InfoDisplay then throws on it and
            // catches its own exception.
            eventsCalendar = findViewById(R.id.eventsCalendar);
        } catch (final Exception ex) {
            ex.fillInStackTrace();
        }

        subNew.setOnClickListener(v -> {
            EditItem(null);
        });

        subImport.setOnClickListener(v -> {
            actImportRecord();
        });

        // Reads the module list from the local database. The import below fills this table, but
        // this list is only read again when the activity is recreated.
        modules = myDB.searchSysModule("", 0, 0);
        // Puts an "N/A" entry with an empty code first. A new diary that keeps spinner position 0
        // is therefore saved with an empty module code.
        modules.add(0, new SysModule("", "N/A"));

        // Runs last because it needs eventsCalendar, found above.
        InfoDisplay();
    }

    /**
     * Collapses the floating menu with animation.
     */
    void CloseActions() {
        vwActions.close(true);
    }

    /**
     * Imports server data into the local store on an io thread. It copies the module table first,
     * then counts the matching diaries and fetches them in pages. The result goes back as a
     * SparseArray: key 0 holds the status and key 1 the message. On status "0" the main thread
     * shows a success dialog and rebuilds the calendar.
     */
    void actImportRecord() {
        CloseActions();
        try {
            curActivity.dlg.StatusView(true, "Please wait...");
            Observable.fromCallable(() -> {
                // Status codes: "0" means no failures, "X" means at least one server or save
                // failure, "E-0006" means no registered profile or an exception.
                SparseArray<String> obj = new SparseArray<>();
                try {

                    // Without a registered profile nothing is sent to the server.
                    if (GENESIS.CurrentProfile == null) {
                        obj.put(0, "E-0006");
                        obj.put(1, "Sorry, App is Not Registered!");
                        return obj;
                    }

                    // Saves the current API_LICENSE_SKIP value and forces it to Y for the server
                    // calls below. The saved value is put back once all pages have been processed.
                    String sSKIP = GENESIS.API_LICENSE_SKIP;
                    GENESIS.API_LICENSE_SKIP = "Y";

                    // Company and branch are upper-cased once. They are used in the server filter
                    // and to fill diary rows that arrive without a company.
                    String CO_FLT = GENESIS.CurrentProfile.CO.toUpperCase(), BRANCH_FLT = GENESIS.CurrentProfile.BRANCH.toUpperCase();

                    // Today's date in GENESIS.dateFormat. The filter compares server completion
                    // dates against it.
                    String CDATE = GENESIS.dateFormat.format(new Date());

                    List<SYSDIARY> records = new ArrayList<>();
                    StringBuilder fail_msg = new StringBuilder(), success_msg = new StringBuilder();

                    // Import Modules Default Records From Server:
                    curActivity.dlg.StatusView(true, "Importing <strong>Modules" + "</strong>...");
                    // Module rows are read from the server's SYSMODULES table and converted one by
                    // one with JSONObjectConvert.JSON2MOD.
                    String sql = "SELECT T0.[RECID], T0.[MODCODE], T0.[MODNAME], T0.[ACCESSNO], T0.[MONTHEND], T0.[DISPLAY], T0.[SWOP], T0.[PARAMNO], T0.[EXENAME] ";
                    sql += " FROM [SYSMODULES] T0 WITH(NOLOCK) ";

                    JsonObject jsonObject = null;
                    jsonObject = GENESIS.connection.GetSQLResultJson(sql, "T");

                    if (jsonObject != null) {
                        // A CODE of "0" means the server query succeeded. Any other code appends
                        // the server's MESSAGE to fail_msg, which makes the final status "X".
                        if (Utils.JSON_String(jsonObject, "CODE").equalsIgnoreCase("0")) {

                            if (jsonObject.get("RESULT") instanceof JsonArray) {

                                JsonArray array = jsonObject.getAsJsonArray("RESULT");
                                for (int index = 0; index < array.size(); index++) {
                                    JsonObject field;
                                    field = array.get(index).getAsJsonObject();
                                    if (field != null) {
                                        SysModule rec = JSONObjectConvert.JSON2MOD(field);
                                        // Rows with an empty module code are skipped. A failed
                                        // local save is listed by name and code in fail_msg.
                                        if (!(rec.MODCODE.isEmpty())) {
                                            if (!(myDB.updateSysModule(rec))) {
                                                fail_msg.append("Failed Local Save <strong>");
                                                fail_msg.append(rec.MODNAME);
                                                fail_msg.append("(");
                                                fail_msg.append(rec.MODCODE);
                                                fail_msg.append(")");
                                                fail_msg.append("</strong>!<br/>");

                                            }
                                        }
                                    }
                                }
                                // Added once the RESULT array has been walked, even when it held
                                // no rows.
                                success_msg.append("Modules Imported!<br/>");
                            }
                        } else {
                            fail_msg.append(Utils.JSON_String(jsonObject, "MESSAGE"));
                        }
                    }


                    // Keeps only diaries whose completion date is greater than today's formatted
                    // date. Company and branch conditions are added only when both are non-empty;
                    // otherwise diaries from every company and branch match.
                    String m_FILTER = (" WHERE [COMPLETEDATE]>" + Utils.QuotedStr(CDATE) + " ");
                    if (!CO_FLT.isEmpty() && !BRANCH_FLT.isEmpty()) {
                        m_FILTER += " AND [CO]=" + Utils.QuotedStr(CO_FLT) + " AND [BRANCH]=" + Utils.QuotedStr(BRANCH_FLT) + " ";
                    }

                    // The count query uses the same filter as the page queries, so the page count
                    // matches the rows that will be fetched.
                    jsonObject = GENESIS.connection.GetSQLResultJson("SELECT COUNT([RecID]) AS 'TOT' " +
                            "  FROM [SYSDIARY] WITH(NOLOCK)" + m_FILTER, "T");

                    // Stays 0 if the count query fails or returns no rows. In that case no pages
                    // are fetched.
                    int TOTAL_RECORDS = 0;
                    if (jsonObject != null) {
                        if (Utils.JSON_String(jsonObject, "CODE").equalsIgnoreCase("0")) {


                            if (jsonObject.get("RESULT") instanceof JsonArray) {

                                JsonArray array = jsonObject.getAsJsonArray("RESULT");
                                for (int index = 0; index < array.size(); index++) {
                                    JsonObject field;
                                    field = array.get(index).getAsJsonObject();
                                    if (field != null) {
                                        // Reads TOT from each row, so the value from the last row
                                        // is the one kept.
                                        TOTAL_RECORDS = Utils.JSON_Int(field, "TOT");
                                    }
                                }
                            }
                        }
                    }

                    int page_size = 2000;
                    int page = 1;
                    // Example: 4500 records with 2000 per page gives ceil(2.25) = 3 pages. 0
                    // records gives 0 pages, and the loop is skipped.
                    int totalPages = (int) Math.ceil(((double) TOTAL_RECORDS) / page_size);

                    while (page <= totalPages) {
                        curActivity.dlg.StatusView(true, "Importing <strong>Diaries[" + page + "/" + totalPages + "]*" + page_size + "</strong>...");
                        sql = "SELECT ";
                        sql += " [CREATEUSER],[CREATETIME],[CREATEDATE],[CREATEMACID],[RECID], [CO], [BRANCH], [MODCODE], [USERCODE], [ACCOUNT], [TITLE], [ENTRYDATE], [DUEDATE], [COMPLETEDATE], [PRIVATE], [NOTEPAD] ";
                        sql += "  FROM [SYSDIARY] WITH(NOLOCK)" + m_FILTER + " ORDER BY [RECID] ";
                        // The offset is computed by the server. For page 3 it is (3-1)*2000 = 4000
                        // rows skipped, then 2000 fetched. The ORDER BY on RECID gives
                        // OFFSET-FETCH a fixed row order, so pages do not overlap.
                        sql += " OFFSET (" + page + "-1)*" + page_size + " ROWS FETCH NEXT " + page_size + " ROWS ONLY;";

                        jsonObject = GENESIS.connection.GetSQLResultJson(sql, "T");
                        if (jsonObject != null) {
                            if (Utils.JSON_String(jsonObject, "CODE").equalsIgnoreCase("0")) {

                                if (jsonObject.get("RESULT") instanceof JsonArray) {

                                    JsonArray array = jsonObject.getAsJsonArray("RESULT");
                                    for (int index = 0; index < array.size(); index++) {
                                        JsonObject field;
                                        field = array.get(index).getAsJsonObject();
                                        if (field != null) {
                                            SYSDIARY rec = JSONObjectConvert.JSON2SYSDIARY(field);
                                            // Rows with no company get the profile's company and
                                            // branch. Local searches by company and branch, as in
                                            // GetEvents, then find them.
                                            if (rec.CO.isEmpty()) {
                                                rec.CO = CO_FLT;
                                                rec.BRANCH = BRANCH_FLT;
                                            }
                                            // The save result is not checked here. The device
                                            // calendar entry below is attempted either way.
                                            myDB.updateSYSDIARY(rec);
                                            try {
                                                // Both dates are parsed as yyyy/MM/dd. If parsing
                                                // fails, only this row's calendar event is skipped;
                                                // the local save has already happened.
                                                Date COMPLETEDATE = Utils.String2Date("yyyy/MM/dd", rec.COMPLETEDATE);
                                                Date DUEDATE = Utils.String2Date("yyyy/MM/dd", rec.DUEDATE);
                                                Utils.addEventToCalendar(curActivity, myDB, COMPLETEDATE, DUEDATE, rec.TITLE, rec.NOTEPAD, rec.MODCODE);
                                            } catch (final Exception e) {
                                                e.fillInStackTrace();
                                            }
                                        }
                                    }

                                    // Adds one line per page. A full page reads "Diaries
                                    // <strong>2000</strong> Imported!".
                                    success_msg.append("Diaries");
                                    success_msg.append(" <strong>");
                                    success_msg.append(array.size());
                                    success_msg.append("</strong> Imported!<br/>");
                                }
                            } else {
                                fail_msg.append(Utils.JSON_String(jsonObject, "MESSAGE"));
                            }
                        }
                        // The page number advances even when a page query fails. A failed page is
                        // recorded and skipped, and the loop still ends.
                        page++;
                    }

                    GENESIS.API_LICENSE_SKIP = sSKIP;

                    // With no failures the status is "0", and the message is either the success
                    // lines or a nothing-found note. Any failure text makes the status "X" and
                    // becomes the message.
                    if (fail_msg.toString().isEmpty()) {
                        obj.put(0, "0");
                        if (success_msg.toString().isEmpty()) {
                            obj.put(1, "Done, Noting Found To Imported");
                        } else {
                            obj.put(1, success_msg.toString());
                        }
                    } else {
                        obj.put(0, "X");
                        obj.put(1, fail_msg.toString());
                    }
                } catch (final Exception ex) {
                    ex.fillInStackTrace();
                    // An unexpected exception is reported as "E-0006" with the exception text, and
                    // an empty key 2.
                    obj.put(0, "E-0006");
                    obj.put(1, ex.getMessage());
                    obj.put(2, "");
                }
                return obj;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull SparseArray<String> obj) {
                            try {
                                curActivity.dlg.StatusView(false, "");
                                // Utils.Number_Map_String reads the values by key. An empty status
                                // is shown as an error, like a non-zero one.
                                String status = Utils.Number_Map_String(obj, 0);
                                String message = Utils.Number_Map_String(obj, 1);
                                if (!status.isEmpty()) {
                                    if (status.equalsIgnoreCase("0")) {
                                        // Both the close and the error callback rebuild the
                                        // calendar, so the imported due dates get their marks
                                        // either way.
                                        curActivity.dlg.SuccessDialog(message, new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onClose() {
                                                InfoDisplay();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                InfoDisplay();
                                            }
                                        });
                                    } else {
                                        // "X" and "E-0006" results show the message without
                                        // rebuilding the calendar.
                                        curActivity.dlg.ErrorDialog(message);
                                    }
                                } else {
                                    curActivity.dlg.ErrorDialog(message);
                                }
                            } catch (final Exception ex) {
                                curActivity.dlg.ErrorDialog(ex.getMessage());
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            // The callable catches Exception itself, so this handler only sees
                            // throwables outside that catch.
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (final Exception ex) {
            curActivity.dlg.ErrorDialog(ex.getMessage());
        }

    }

    /**
     * Opens the diary editor. A null o means a new record. A non-null o is filled into the fields
     * and changed in place when saved. The long press passes a new SYSDIARY with only DUEDATE set,
     * which takes the non-null path.
     */
    void EditItem(final SYSDIARY o) {
        try {
            CloseActions();
            // The dialog sits at the top, full width and as tall as its content.
            GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.TOP, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setContentView(R.layout.dialog_edit_diary);
            TextView lblTitle = dialog.findViewById(R.id.title);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            Button button = dialog.findViewById(R.id.button);
            TextInputEditText txtAccount = dialog.findViewById(R.id.txtAccount);
            TextInputEditText txtUsercode = dialog.findViewById(R.id.txtUsercode);
            TextInputEditText txtTitle = dialog.findViewById(R.id.txtTitle);
            TextInputEditText txtDueDate = dialog.findViewById(R.id.txtDueDate);
            TextInputEditText txtNotepad = dialog.findViewById(R.id.txtNotepad);

            // Tapping a text field opens the app's full keyboard. The callback puts key 2 into the
            // field when key 0 is "0", and otherwise shows key 1 as an error. The next three
            // fields follow the same contract.
            txtAccount.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtAccount, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> array) {
                            String status = Utils.Number_Map_String(array, 0);
                            String message = Utils.Number_Map_String(array, 1);
                            String result = Utils.Number_Map_String(array, 2);

                            if (status.equalsIgnoreCase("0")) {
                                txtAccount.setText(result);
                            } else {
                                curActivity.dlg.ErrorDialog(message);
                            }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (final Exception ex) {
                    curActivity.dlg.ErrorDialog(ex.getMessage());
                }
            });

            txtUsercode.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtUsercode, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> array) {
                            String status = Utils.Number_Map_String(array, 0);
                            String message = Utils.Number_Map_String(array, 1);
                            String result = Utils.Number_Map_String(array, 2);

                            if (status.equalsIgnoreCase("0")) {
                                txtUsercode.setText(result);
                            } else {
                                curActivity.dlg.ErrorDialog(message);
                            }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (final Exception ex) {
                    curActivity.dlg.ErrorDialog(ex.getMessage());
                }
            });

            txtTitle.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtTitle, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> array) {
                            String status = Utils.Number_Map_String(array, 0);
                            String message = Utils.Number_Map_String(array, 1);
                            String result = Utils.Number_Map_String(array, 2);

                            if (status.equalsIgnoreCase("0")) {
                                txtTitle.setText(result);
                            } else {
                                curActivity.dlg.ErrorDialog(message);
                            }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (final Exception ex) {
                    curActivity.dlg.ErrorDialog(ex.getMessage());
                }
            });

            txtNotepad.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtNotepad, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> array) {
                            String status = Utils.Number_Map_String(array, 0);
                            String message = Utils.Number_Map_String(array, 1);
                            String result = Utils.Number_Map_String(array, 2);

                            if (status.equalsIgnoreCase("0")) {
                                txtNotepad.setText(result);
                            } else {
                                curActivity.dlg.ErrorDialog(message);
                            }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (final Exception ex) {
                    curActivity.dlg.ErrorDialog(ex.getMessage());
                }
            });

            // The picker opens on the date already in the field, parsed as yyyy/MM/dd, with the
            // field's hint as its title. The chosen value comes back in key 2 under the same
            // status contract.
            txtDueDate.setOnClickListener(v -> {
                try {
                    Date initialValue = Utils.String2Date("yyyy/MM/dd", txtDueDate.getText().toString());
                    Utils.OpenDatePicker(curActivity, txtDueDate.getHint().toString(), "", initialValue, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> array) {
                            String status = Utils.Number_Map_String(array, 0);
                            String message = Utils.Number_Map_String(array, 1);
                            String result = Utils.Number_Map_String(array, 2);

                            if (status.equalsIgnoreCase("0")) {
                                txtDueDate.setText(result);
                            } else {
                                curActivity.dlg.ErrorDialog(message);
                            }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (final Exception ex) {
                    curActivity.dlg.ErrorDialog(ex.getMessage());
                }
            });


            Spinner spModule = dialog.findViewById(R.id.spModule);
            Switch swtPrivate = dialog.findViewById(R.id.swtPrivate);

            btnClose.setOnClickListener(view -> dialog.dismiss());

            // The adapter shows the shared modules list, so spinner position i is modules.get(i).
            spModule.setAdapter(new spSysModuleAdapter(curActivity, R.layout.combo_item, R.id.txtTitle, modules));

            if (o != null) {
                txtAccount.setText(o.ACCOUNT);
                txtUsercode.setText(o.USERCODE);
                txtTitle.setText(o.TITLE);
                txtDueDate.setText(o.DUEDATE);
                txtNotepad.setText(o.NOTEPAD);
                // The Private switch is on only when PRIVATE equals Y, ignoring case.
                swtPrivate.setChecked(o.PRIVATE.equalsIgnoreCase("Y"));
                // A SysModule built from the code alone is used as the search key. indexOf
                // compares with SysModule's equals method to find the matching position.
                SysModule m = new SysModule(o.MODCODE);
                spModule.setSelection(modules.indexOf(m));
            }

            // Copies the fields into o, or into a new record, then checks the title and due date
            // and saves on an io thread. The dialog stays open until the save reports success.
            button.setOnClickListener(view -> {
                SYSDIARY rec = null;
                if (o != null) {
                    rec = o;
                } else {
                    rec = new SYSDIARY();
                }

                rec.ACCOUNT = Objects.requireNonNull(txtAccount.getText()).toString();
                rec.USERCODE = txtUsercode.getText().toString();
                rec.TITLE = Objects.requireNonNull(txtTitle.getText()).toString();
                rec.NOTEPAD = Objects.requireNonNull(txtNotepad.getText()).toString();
                rec.DUEDATE = Objects.requireNonNull(txtDueDate.getText()).toString();
                rec.PRIVATE = swtPrivate.isChecked() ? "Y" : "N";
                // A non-negative position is mapped back through modules. Position 0 gives the
                // placeholder's empty code.
                if (spModule.getSelectedItemPosition() >= 0) rec.MODCODE = modules.get(spModule.getSelectedItemPosition()).MODCODE;

                // Validation runs after the copy, so an existing record already holds the typed
                // values when a field error is shown.
                if (rec.TITLE.isEmpty()) {
                    txtTitle.setError("Please enter title!");
                    return;
                }

                if (rec.DUEDATE.isEmpty()) {
                    txtDueDate.setError("Please enter due date!");
                    return;
                }

                curActivity.dlg.StatusView(true, "Please Wait...");
                SYSDIARY finalRec = rec;
                Observable.fromCallable(() -> {
                    SparseArray<String> obj = new SparseArray<>();
                    try {

                        // Company and branch always come from the current profile. With no profile
                        // loaded this throws, and the catch below returns EX with the message.
                        finalRec.CO = GENESIS.CurrentProfile.CO;
                        finalRec.BRANCH = GENESIS.CurrentProfile.BRANCH;

                        // RECID 0 marks a record that has never been saved. Only then are the
                        // creator, creation date and time, and device id filled in.
                        if (finalRec.RECID == 0) {
                            finalRec.CREATEUSER = GENESIS.CURRENT_USERCODE;
                            finalRec.CREATEDATE = GENESIS.dateFormat.format(new Date());
                            finalRec.CREATETIME = GENESIS.timeFormat.format(new Date());
                            finalRec.CREATEMACID = GENESIS.DEVICE_ID;
                        }

                        // An existing entry date is kept on edit. Only a blank one is set to
                        // today.
                        if (finalRec.ENTRYDATE.isEmpty()) {
                            finalRec.ENTRYDATE = GENESIS.dateFormat.format(new Date());
                        }

                        // The completion date always mirrors the due date. The import filter and
                        // the device calendar entry both depend on that field.
                        finalRec.COMPLETEDATE = finalRec.DUEDATE;

                        // Only after a successful local save is an UPDATE trigger for SYSDIARY
                        // recorded through hubDB and the device calendar entry added. This happens
                        // for new records too.
                        if (myDB.updateSYSDIARY(finalRec)) {
                            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYSDIARY", "UPDATE",
                                    "", finalRec.USERCODE, "", "",
                                    finalRec.ACCOUNT, finalRec.TITLE, finalRec.ENTRYDATE, finalRec.DUEDATE);

                            try {
                                Date COMPLETEDATE = Utils.String2Date("yyyy/MM/dd", finalRec.COMPLETEDATE);
                                Date DUEDATE = Utils.String2Date("yyyy/MM/dd", finalRec.DUEDATE);
                                Utils.addEventToCalendar(curActivity, myDB, COMPLETEDATE, DUEDATE, finalRec.TITLE, finalRec.NOTEPAD, finalRec.MODCODE);
                            } catch (final Exception e) {
                                e.fillInStackTrace();
                            }

                            // The keys are added in rising order, so append builds the same map as
                            // put.
                            obj.append(0, "0");
                            obj.append(1, "Done");
                        } else {
                            obj.append(0, "EX");
                            obj.append(1, "Failed to save diary");
                        }
                    } catch (final Exception ex) {
                        obj.append(0, "EX");
                        obj.append(1, ex.getMessage());
                    }
                    return obj;
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {

                            }

                            @Override
                            public void onNext(@NonNull SparseArray<String> array) {
                                curActivity.dlg.StatusView(false, "");
                                try {
                                    String status = Utils.Number_Map_String(array, 0);
                                    String message = Utils.Number_Map_String(array, 1);
                                    String errMsg = Utils.Number_Map_String(array, 2);
                                    if (!status.isEmpty()) {
                                        if (status.equalsIgnoreCase("0")) {
                                            if (!errMsg.isEmpty()) {
                                                curActivity.dlg.SuccessDialog(errMsg);
                                            }

                                            try {
                                                // On success the calendar is rebuilt and one-time
                                                // server work is registered under a name built from
                                                // the app id; app id A1 gives
                                                // "ONCE_GENESIS-SYSTEMS-A1". Then the dialog closes.
                                                // On failure it stays open for another try.
                                                InfoDisplay();

                                                Utils.RegisterOnceServerWork(curActivity, "ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);
                                            } catch (final Exception ex) {
                                                ex.fillInStackTrace();
                                            }
                                            dialog.dismiss();

                                        } else {
                                            curActivity.dlg.ErrorDialog(message);
                                        }
                                    } else {
                                        curActivity.dlg.ErrorDialog(message);
                                    }
                                } catch (final Exception ex) {
                                    curActivity.dlg.ErrorDialog(ex.getMessage());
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
            });

            // "Edit Diary: " with the title is shown only when the record has a non-empty title. A
            // long-press record has no title, so it shows "New Diary".
            if (o != null) {
                if (o.TITLE != null && !o.TITLE.isEmpty()) {
                    lblTitle.setText(Utils.fromHtml("Edit Diary: " + o.TITLE));
                } else {
                    lblTitle.setText(Utils.fromHtml("New Diary"));
                }
            } else {
                lblTitle.setText(Utils.fromHtml("New Diary"));
            }
            dialog.show();
        } catch (final Exception ex) {
            curActivity.dlg.StatusView(false, "");
            curActivity.dlg.ErrorDialog(ex.getMessage());
        }
    }

    /**
     * Rebuilds the calendar from scratch: today, paging, month range, Sunday start, cleared marks
     * and callbacks, then build. It then loads marks from today to two months ahead. Import and
     * save call it again so the marks match the database.
     */
    void InfoDisplay() {
        try {
            Calendar currentCalendar = Calendar.getInstance();
            Calendar minDate = Calendar.getInstance();
            minDate.add(Calendar.YEAR, -10);
            Calendar maxDate = Calendar.getInstance();
            maxDate.add(Calendar.YEAR, 20);

            new MonthsAdapter(eventsCalendar, currentCalendar, currentCalendar);
            new WeeksAdapter(eventsCalendar, currentCalendar, currentCalendar);
            eventsCalendar.setToday(currentCalendar);
            eventsCalendar.setPagingEnabled(true);
            // The month range starts at the current month and ends 20 years later.
            eventsCalendar.setMonthRange(currentCalendar, maxDate);
            eventsCalendar.setWeekStartDay(Calendar.SUNDAY, true);
            // Old marks are cleared before the rebuild, so a second call does not keep marks for
            // deleted entries.
            eventsCalendar.clearEvents();
            eventsCalendar.setCallback(new EventsCalendar.Callback() {
                @Override
                public void onDaySelected(Calendar day) {
                    try {
                        ViewDiaries(day.getTime(), day.getTime());
                    } catch (final Exception ex) {
                        ex.fillInStackTrace();
                    }
                }

                @Override
                public void onDayLongPressed(Calendar day) {
                    try {
                        SYSDIARY rec = new SYSDIARY();
                        // The date is written with GENESIS.dateFormat, and EditItem shows it in
                        // the due-date field.
                        rec.DUEDATE = GENESIS.dateFormat.format(day.getTime());
                        EditItem(rec);
                    } catch (final Exception ex) {
                        ex.fillInStackTrace();
                    }
                }

                @Override
                public void onMonthChanged(Calendar monthStartDay) {
                    try {
                        Date startDate = monthStartDay.getTime();
                        Date endDate = Utils.IncrementMonth(startDate, 2);
                        GetEvents(startDate, endDate);
                    } catch (final Exception ex) {
                        ex.fillInStackTrace();
                    }
                }
            });

            // Must follow the setup calls above, since build applies them to the widget.
            eventsCalendar.build();

            Date startDate = new Date();
            Date endDate = Utils.IncrementMonth(startDate, 2);

            GetEvents(startDate, endDate);
        } catch (final Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Reads the profile's diaries with dates in the range from the local database and adds a mark
     * on each due date. It only adds marks and never clears them. A due date that does not parse
     * is skipped alone. With no profile, the search throws and the whole call is caught.
     */
    void GetEvents(Date startDate, Date endDate) {
        try {
            // The range bounds are formatted with GENESIS.dateFormat before the search.
            List<SYSDIARY> diaries = myDB.searchSYSDIARY(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, GENESIS.dateFormat.format(startDate), GENESIS.dateFormat.format(endDate), "", 0, 0);
            Log.i("EVENTS", "TOTAL EVENTS:" + diaries.size());
            for (SYSDIARY diary : diaries) {
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(Utils.String2Date("yyyy/MM/dd", diary.DUEDATE));
                    eventsCalendar.addEvent(cal);
                } catch (final Exception ex) {
                    ex.fillInStackTrace();
                }
            }
        } catch (final Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Shows a list dialog of the profile's diaries in the range. It returns without showing
     * anything when there are none, which also ends the chain of reopens after the last deletion.
     */
    void ViewDiaries(Date startDate, Date endDate) {
        try {
            List<SYSDIARY> diaries = myDB.searchSYSDIARY(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, GENESIS.dateFormat.format(startDate), GENESIS.dateFormat.format(endDate), "", 0, 0);
            if (diaries.isEmpty()) return;

            // The dialog is reused, but setContentView rebuilds its views on every call, so the
            // listeners below are attached fresh each time.
            if (dialog_browser == null) {
                dialog_browser = new GenesisDialog(curActivity, Gravity.CENTER);
            }
            dialog_browser.setContentView(R.layout.dialog_diary_list);
            TextView lblTitle = dialog_browser.findViewById(R.id.title);
            RecyclerView lstResults = dialog_browser.findViewById(R.id.lstResults);
            ImageButton btnClose = dialog_browser.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(view -> dialog_browser.dismiss());

            lstResults.setLayoutManager(new LinearLayoutManager(this));
            lstResults.setItemAnimator(new DefaultItemAnimator());
            RecyclerDiaryEventsAdapter mAdapter = new RecyclerDiaryEventsAdapter(this, diaries);
            lstResults.setAdapter(mAdapter);

            // A row tap opens the editor. Delete asks for confirmation first. Info opens the diary
            // through dlg. The delete and info paths reopen this list for the same range when they
            // finish.
            mAdapter.setOnItemClickListener(new RecyclerDiaryEventsAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, SYSDIARY o) {
                    try {
                        EditItem(o);
                    } catch (Throwable e) {
                        e.fillInStackTrace();
                    }
                }

                @Override
                public void onDeleteClick(View view, SYSDIARY o) {
                    try {
                        GenesisDialog dialog;
                        // The list closes before the confirmation opens. Its dismiss listener
                        // reloads the calendar marks at that point.
                        dialog_browser.dismiss();
                        dialog = new GenesisDialog(curActivity, Gravity.CENTER);

                        dialog.setContentView(R.layout.dialog_query);
                        TextView title = dialog.findViewById(R.id.title);
                        TextView message = dialog.findViewById(R.id.message);
                        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                        btnClose.setOnClickListener(v -> dialog.dismiss());
                        Button btnYes = dialog.findViewById(R.id.btnYes);
                        Button btnNo = dialog.findViewById(R.id.btnNo);
                        btnNo.setOnClickListener(v -> dialog.dismiss());

                        btnYes.setOnClickListener(v -> {
                            try {
                                // The row is deleted by RECID. A DELETE trigger is recorded only
                                // on success. On failure the confirmation stays open and shows the
                                // error.
                                if (myDB.deleteSYSDIARY(o.RECID)) {
                                    myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYSDIARY", "DELETE", "", o.USERCODE, "", "", o.ACCOUNT, o.TITLE, o.ENTRYDATE, o.DUEDATE);
                                    dialog.dismiss();
                                } else {
                                    dlg.ErrorDialog("Failed to delete diary.");
                                }
                            } catch (final Exception ex) {
                                dlg.ErrorDialog(ex.getMessage());
                            }
                        });

                        btnNo.setText("[No]");
                        btnYes.setText("[Yes]");
                        title.setText(Utils.fromHtml("Delete"));
                        message.setText(Utils.fromHtml("Are you sure you want to delete <b>" + o.TITLE + "</b>?"));

                        // Any dismissal of the confirmation, whether Yes succeeded, No or Close,
                        // reopens the list for the same range so it shows the current rows.
                        dialog.setOnDismissListener(dialog1 -> {
                            ViewDiaries(startDate, endDate);
                        });

                        dialog.show();

                    } catch (final Exception ex) {
                        ex.fillInStackTrace();
                    }
                }

                @Override
                public void onInfoClick(View view, SYSDIARY o) {
                    try {

                        // The list closes first. Both callbacks reopen it with the same range.
                        dialog_browser.dismiss();
                        dlg.OpenDiary(o, new DialogUtils.DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                ViewDiaries(startDate, endDate);
                            }

                            @Override
                            public void onError(Throwable e) {
                                ViewDiaries(startDate, endDate);
                            }
                        });
                    } catch (Throwable e) {
                        e.fillInStackTrace();
                    }
                }
            });

            // For a single tapped day both bounds are the same date, so the title reads "Diaries:
            // <b>d</b> to <b>d</b>".
            lblTitle.setText(Utils.fromHtml("Diaries: <b>" + GENESIS.dateFormat.format(startDate) + "</b> to <b>" + GENESIS.dateFormat.format(endDate) + "</b>"));
            dlg.StatusView(false, "");

            // Each time the list closes, marks are reloaded for the calendar's current min and max
            // months.
            dialog_browser.setOnDismissListener(dialog -> {
                try {
                    GetEvents(eventsCalendar.getMMinMonth().getTime(), eventsCalendar.getMMaxMonth().getTime());
                } catch (final Exception ex) {
                    ex.fillInStackTrace();
                }
            });
            dialog_browser.show();
        } catch (final Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * The order matters. Binding runs first and curActivity is set after it. Then myDB is created,
     * DB_INI fills the settings that the 904 flag is read from, and the display setup, header and
     * main controls follow. Any exception skips the remaining steps and shows a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calender);


        try {
            Binding();
            this.curActivity = this;

            myDB = new hubDB(this);
            DB_INI();

            activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y");

            SetupSecondaryDisplay();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (final Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        // This inherited registration runs outside the try, so it runs even when setup failed.
        RegisterRabbitMQ();

        try {
            // From Android 13 the back gesture goes through this callback to Out. Older versions
            // use the onBackPressed override below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, // Priority of the callback
                        this::Out
                );
            }
        } catch (final Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Out();
    }

    /**
     * On every resume the network receiver is registered and the service started, when enabled.
     * The presentation and LCD are refreshed because the profile may have changed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RegisterNetworkCheck();
        updateDisplays();
    }

    /**
     * Dismisses the presentation and unregisters the display listener. It also stops the network
     * service when setting 70 is Y.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CloseSecondaryDisplay();

        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                stopService(new Intent(this, NetworkCheckService.class));
            }
        } catch (final Exception e) {
            e.fillInStackTrace();
        }
    }


    /**
     * Runs only when setting 70 is Y. onResume registers the receiver and starts
     * NetworkCheckService, and onPause undoes both, so the receiver is registered at most while
     * the activity is resumed. From Android 13 the overload with an explicit export flag is used.
     */
    void RegisterNetworkCheck() {
        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                // Register BroadcastReceiver to listen for network status changes
                IntentFilter intentFilter = new IntentFilter("network_status");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(networkStatusReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(networkStatusReceiver, intentFilter);
                }

                // Start the NetworkCheckService
                startService(new Intent(this, NetworkCheckService.class));
            }
        } catch (final Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Mirrors RegisterNetworkCheck under the same setting 70 check. It unregisters the receiver
     * and stops the service on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                unregisterReceiver(networkStatusReceiver);
                stopService(new Intent(this, NetworkCheckService.class));
            }
        } catch (final Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Registered as a field initializer, which satisfies the rule that registerForActivityResult
     * runs before the activity is started. The result callback does nothing.
     */
    final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
            }
    );
}
