/*
 * Lets a user pick which data sets to pull from the central server into the device's local stores,
 * runs the pull on a background thread and reports each of six groups on its own tile. onCreate
 * opens the local stores, reads the intent extras, sets up the second screen and header, binds the
 * tiles and then opens the import checklist. Pressing OK copies the ticks into the opt* flags and
 * calls server_import. server_import walks the groups in a fixed order through server_list or
 * server_rows, whose ImportRow callbacks turn server rows into model objects with server_row or
 * server_string and save them. Each group ends in server_import_done, which sends its messages to
 * StatusUpdate; StatusUpdate repaints the tiles on the main thread, and tapping a tile shows the
 * stored messages. Network state is shown once by IniStatus and then kept current by
 * networkStatusReceiver, which onResume and onPause register and unregister.
 */
package za.co.melsania.genesissystems.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.printers.MyPrinter;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.window.OnBackInvokedDispatcher;
import java.util.List;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.widgets.adapter.SpAppProfiles;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import android.util.SparseArray;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.model.CRDMaster;
import za.co.melsania.genesissystems.model.CRDTxan;
import za.co.melsania.genesissystems.model.DEBMaster;
import za.co.melsania.genesissystems.model.DEBTxan;
import za.co.melsania.genesissystems.model.GLGAccMaster;
import za.co.melsania.genesissystems.model.GLGAccTxans;
import za.co.melsania.genesissystems.model.GLGTxTpLinks;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.STKAdjReason;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKAltSuppliers;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKDocDet;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.STKKitMaster;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKMstSize;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.STKQuickScan;
import za.co.melsania.genesissystems.model.STKTxan;
import za.co.melsania.genesissystems.model.SYSBRSHARE;
import za.co.melsania.genesissystems.model.SysAccess;
import za.co.melsania.genesissystems.model.SysBranch;
import za.co.melsania.genesissystems.model.SysCardDevice;
import za.co.melsania.genesissystems.model.SysCodeMaster;
import za.co.melsania.genesissystems.model.SysModule;
import za.co.melsania.genesissystems.model.SysParameter;
import za.co.melsania.genesissystems.model.SysTax;
import za.co.melsania.genesissystems.model.SysTender;
import za.co.melsania.genesissystems.model.SysTillReg;
import za.co.melsania.genesissystems.model.SysTxTp;
import za.co.melsania.genesissystems.model.SysUser;
import za.co.melsania.genesissystems.model.SysUserGroup;
import za.co.melsania.genesissystems.model.VIPMaster;
import za.co.melsania.genesissystems.model.VIPTxan;

public class ServerImportActivity extends MyAppActivity {

    /**
     * Set to this at the start of onCreate. Every dialog, resource lookup, setResult and finish
     * call goes through it, so it must be assigned before any other method here runs.
     */
    private MyAppActivity curActivity;
    /**
     * Read by both SetupSecondaryDisplay and updateDisplays. onCreate overwrites it from system
     * setting 904 before SetupSecondaryDisplay runs, so this initial true only stays in force if
     * setup throws before that read.
     */
    private boolean activate_secondary_screen = true;
    /**
     * Kept as fields so CloseSecondaryDisplay can unregister the same listener that
     * SetupSecondaryDisplay registered.
     */
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;

    /**
     * Result tiles, one per StatusUpdate direction: vwCompany 0, vwUsers 1, vwAccess 2, vwAccounts
     * 3, vwStocks 4, vwOthers 5. vwNetworkStatus is the separate connection indicator.
     */
    private TextView vwNetworkStatus, vwCompany, vwUsers, vwAccess, vwOthers, vwAccounts;
    TextView lblSubTitle;
    private TextView vwStocks;
    /**
     * One flag per checklist entry. The OK handler in PromptOptions clears every flag and sets it
     * again from checked_imports, and server_import then reads them on the io thread.
     */
    boolean optTransactionTypes,optVIP,optDebtors,optTax,optWarehouse,optTenders,optCardDevices,optCashiers,optTillMasters,optDocuments;
    boolean optGL,optGLHistory,optVIPHistory,optDebtorHistory,optCreditorHistory,optStockHistory;
    /**
     * IMPORT_ALL_BRANCHES comes from the intent extra of the same name. When true, server_import
     * drops every branch filter and the header subtitle gets a trailing "*".
     */
    boolean optStocks,optStockQuickMenu,optUsers,optCompanyAndBranches,optCreditors,optParametersAndAccess,IMPORT_ALL_BRANCHES;
    boolean optCodeMaster,optSalesReps;

    /**
     * The second-screen presentation. It is shown on displays[1] when more than one display
     * exists, and stays null otherwise.
     */
    private SubDisplayActivity presentation;
    private TextView lblInfo;

    /**
     * Starts true, so the first checklist opens with every row ticked. The value survives between
     * openings, and each opening resets all rows to it, so a reopened checklist shows the last
     * Select All or Deselect All state rather than the individual ticks made before.
     */
    private boolean isAllChecked = true;

    /**
     * Local stores opened in onCreate. The import callbacks use them from the io thread while the
     * activity is alive.
     */
    hubDB myDB;
    documentDB DOCDB;
    accountDB accDB;
    stockDB STKDB;

    MyPrinter mPRINT;


    /**
     * The 24 labels serve both as list text and as the keys the OK handler matches,
     * case-insensitively, to set the opt* flags. Index i here pairs with checked_imports[i]. A
     * relabelled entry also needs its equalsIgnoreCase branch changed, or ticking it sets no flag.
     */
    final String[] import_items = {
            "Company And Branches", "Users", "Parameters And Access", "GL", "GL History",
            "VIP", "VIP History", "Debtors", "Debtor History",
            "Creditors", "Creditor History", "Stocks",
            "Stock History", "Warehouse", "Stock Quick Menu",
            "Transaction Types", "Tax", "Tenders",
            "Card Devices", "Code Master", "Sales Reps.",
            "Cashiers", "Till Masters", "Documents"
    };

    /**
     * Same length and order as import_items. Row clicks toggle single entries; Select All and each
     * opening of the checklist overwrite all of them.
     */
    final boolean[] checked_imports = new boolean[import_items.length];

    /**
     * remove_old_data is read from the dialog switch when OK is pressed. close_after_import comes
     * from the CLOSE_AFTER_IMPORT extra and makes a clean import finish the activity.
     */
    boolean remove_old_data = false,close_after_import = false;

    /**
     * Icons drawn at the right end of a tile: success for a clean result, error otherwise. Both
     * are loaded in onCreate.
     */
    private Drawable success=null,error=null;
    /**
     * Message pairs per tile, written only by StatusUpdate on the main thread. An empty string
     * means there is nothing to show; the click handlers in loadMain_Controls and the icon choice
     * in StatusUpdate both test emptiness.
     */
    String company_success_msg="",company_error_msg="";
    String user_success_msg="",user_error_msg="";
    String access_success_msg="",access_error_msg="";
    String other_success_msg="",other_error_msg="";
    String accounts_success_msg="",accounts_error_msg="";
    String stocks_success_msg="",stocks_error_msg="";

    /**
     * Recomputed on each StatusUpdate pass. It ends true when any of the six tiles lacks a success
     * message or has an error message.
     */
    boolean has_errors = false;

    /**
     * Sorts the connection into a code on an io thread: 2 when the network is up and
     * GENESIS.connection exists and reports online, 1 when the network is up but the connection is
     * missing or offline, 0 when there is no network, and -1 when the check throws. Back on the
     * main thread, 1 and 2 get their own icon, text and colour; any other code is shown as
     * Offline.
     */
    void IniStatus(){
        // The view is bound in loadMain_Controls, which calls this method at its end; returning
        // early keeps a call made before binding from dereferencing null.
        if (vwNetworkStatus==null){
            return;
        }

        Observable.fromCallable(() -> {
            try {
                if (Utils.isNetworkConnected(curActivity)){
                    if (GENESIS.connection != null && GENESIS.connection.IsOnline()) {
                        return 2;
                    }else{
                        return 1;
                    }
                }else{
                    return 0;
                }
            }catch (Exception e){
                // fillInStackTrace only refreshes the exception's trace and reports nothing, so a
                // failed check surfaces solely as -1, which shows as Offline.
                e.fillInStackTrace();
                return -1;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Integer res_out) {
                        // Hides any progress status still showing before the indicator is
                        // repainted.
                        curActivity.dlg.StatusView(false,"");
                        try {
                            switch (res_out){
                                case 1:
                                    vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity,R.drawable.cloud_32), null, null);
                                    vwNetworkStatus.setText("Connected");
                                    vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity,R.color.colorAccent));
                                    break;
                                case 2:
                                    vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity,R.drawable.cloud_ok_32), null, null);
                                    vwNetworkStatus.setText("* Online *");
                                    vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity,R.color.colorGreen));
                                    break;
                                // The default branch covers both 0 (no network) and -1 (the check
                                // threw).
                                default:
                                    vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity,R.drawable.cloud_error_32), null, null);
                                    vwNetworkStatus.setText("Offline");
                                    vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity,R.color.colorRed));
                            }
                        }catch (Exception e){
                            // A failure while drawing the indicator is shown as an error dialog,
                            // not left to the onError callback.
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Handles "network_status" broadcasts once RegisterNetworkCheck has registered it. Both extras
     * default to false, so a broadcast without them shows Offline; server_reachable is only looked
     * at when connected is true. It produces the same three looks as IniStatus.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The action is compared case-insensitively, and a null intent or action is
                // ignored.
                if (intent != null && intent.getAction() != null) {
                    if (intent.getAction().equalsIgnoreCase("network_status")) {
                        // connection status
                        boolean connected = intent.getBooleanExtra("connected", false);
                        boolean s2swsconnected = intent.getBooleanExtra("server_reachable", false);
                        // The receiver is registered in onResume, after onCreate. This check still
                        // matters when loadMain_Controls threw before binding the view.
                        if (vwNetworkStatus != null) {
                            if (connected) {
                                if (s2swsconnected) {
                                    vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity,R.drawable.cloud_ok_32), null, null);
                                    vwNetworkStatus.setText("* Online *");
                                    vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity,R.color.colorGreen));
                                } else {
                                    vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity,R.drawable.cloud_32), null, null);
                                    vwNetworkStatus.setText("Connected");
                                    vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity,R.color.colorAccent));
                                }
                            } else {
                                vwNetworkStatus.setText("Offline");
                                vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity,R.color.colorRed));
                                vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity,R.drawable.cloud_error_32), null, null);

                            }
                        }
                    }
                }
            }catch (Exception e){
                e.fillInStackTrace();
            }
        }
    };

    /**
     * Used by the power button, onBackPressed and, from API 33, the back-invoked callback. Each
     * returns RESULT_OK with Status "707" to the caller and finishes. A clean import with
     * close_after_import returns Status "0" instead.
     */
    void Out() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status", "707");
        curActivity.setResult(RESULT_OK, returnIntent);
        curActivity.finish();
    }

    /**
     * Reads the two optional extras; a missing key leaves the field false. It then reinitialises
     * GENESIS when it reports needing a restart and reloads local parameters when those need it.
     * This must run before loadHeader_Controls, which reads IMPORT_ALL_BRANCHES.
     */
    void INI(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("CLOSE_AFTER_IMPORT")){
                close_after_import = extras.getBoolean("CLOSE_AFTER_IMPORT");
            }
            if (extras.containsKey("IMPORT_ALL_BRANCHES")){
                IMPORT_ALL_BRANCHES = extras.getBoolean("IMPORT_ALL_BRANCHES");
            }
        }

        if (GENESIS.NeedsRestart()){
            GENESIS.ini(curActivity,GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
        }

        if (GENESIS.NeedsParamRestart()){
            GENESIS.LoadLocalParameters(curActivity);
        }
    }

    /**
     * Returns at once when the second screen is disabled. With one display or none, it dismisses
     * any presentation and returns without registering a listener. Otherwise it registers a
     * listener that calls updateDisplays on every add, remove or change, and shows a
     * SubDisplayActivity on displays[1]. Example: displays with ids 0 and 3 give a presentation on
     * display 3.
     */
    void SetupSecondaryDisplay(){
        if (!activate_secondary_screen){
            return;
        }

        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if(displayManager != null) {
            Display[] displays = displayManager.getDisplays();

            // A single display means there is nothing to mirror to, so any presentation left from
            // before is dismissed and cleared.
            if (displays.length <= 1) {
                if (presentation != null) {
                    presentation.dismiss();
                    presentation = null;
                }

                return;
            }

            displayListener = new DisplayManager.DisplayListener() {
                public void onDisplayAdded(int displayId) {
                    updateDisplays();
                }

                public void onDisplayRemoved(int displayId) {
                    updateDisplays();
                }

                public void onDisplayChanged(int displayId) {
                    updateDisplays();
                }
            };
            // A null handler makes the display callbacks arrive on the calling thread's looper,
            // here the main thread, so updateDisplays touches views safely.
            displayManager.registerDisplayListener(displayListener, null);

            // Index 1 is the first display after the first entry in the array order the manager
            // returns.
            Display secondaryDisplay = displays[1];

            if (presentation == null) {
                presentation = new SubDisplayActivity(this,secondaryDisplay);
                presentation.show();
            }else {
                // An existing presentation is replaced only when it sits on a different display id
                // than the current second display; otherwise it is kept as it is.
                if (presentation.getDisplay().getDisplayId() != secondaryDisplay.getDisplayId()) {
                    presentation.dismiss();
                    presentation = new SubDisplayActivity(this,secondaryDisplay);
                    presentation.show();
                }
            }
        }

    }

    /**
     * Called from onDestroy. Dismissing the presentation and unregistering the listener sit in
     * separate try blocks, so a failure in the first does not stop the second.
     */
    void CloseSecondaryDisplay(){
        try {
            if (presentation != null) {
                presentation.dismiss();
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }

        try {
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    /**
     * Refreshes the second screen and the customer display from GENESIS.CurrentProfile. With a
     * profile, the title is "Welcome To " plus the name and a bold shop code line, and the display
     * shows "Welcome" and "Shop: " plus the code. Without a profile, both show only "Welcome". It
     * is called from onResume and from the display listener.
     */
    private void updateDisplays() {
        try {
            if (GENESIS.CurrentProfile!=null) {
                // The presentation work has its own try block, so a failure there still lets the
                // customer display lines below be set.
                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            String title = "Welcome To " + GENESIS.CurrentProfile.Name;
                            title += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                            presentation.updateTitle(Utils.fromHtml(title));

                            // The image is only set when system setting 905 is "Y", compared
                            // case-insensitively.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }

                            // show() is called on every refresh, so a presentation that was hidden
                            // comes back whenever the title is updated.
                            presentation.show();
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                }

                // Example: S2SCODE "A1" gives the two lines "Welcome" and "Shop: A1".
                curActivity.lcd.SetLCDTextLines(new String[]{
                        "Welcome",
                        "Shop: " + GENESIS.CurrentProfile.S2SCODE
                });
            }else{
                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            presentation.updateTitle(Utils.fromHtml("Welcome"));

                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }

                            presentation.show();
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                }

                curActivity.lcd.SetLCDTextLines(new String[]{
                        "Welcome"
                });
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    /**
     * Shows the app name and wires the power button to Out. The subtitle starts from the profile
     * name, adds "[BRANCH]" when the branch is non-empty, and adds "*" when the profile group is
     * GENESIS or IMPORT_ALL_BRANCHES is set, the same test server_import uses for allBranches.
     * Example: name "Shop", branch "B1", all branches gives "Import: Shop[B1]*".
     */
    void loadHeader_Controls() {
        ImageView btnPower = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);
        lblSubTitle = findViewById(R.id.lblSubTitle);

        String app_title = curActivity.getResources().getString(R.string.app_name);
        txtHeader.setText(Utils.fromHtml(app_title));

        btnPower.setOnClickListener(v -> Out());

        if (GENESIS.CurrentProfile!=null) {
            String co = GENESIS.CurrentProfile.CO;
            String branch = GENESIS.CurrentProfile.BRANCH;

            String curr = GENESIS.CurrentProfile.Name;
            if (!branch.isEmpty()) {
                curr += "[" + branch + "]";
            }

            if (GENESIS.CurrentProfile.PROFILE_GROUP.equalsIgnoreCase("GENESIS") || IMPORT_ALL_BRANCHES){
                curr += "*";
            }

            lblSubTitle.setText(Utils.fromHtml("Import: <strong>" + curr + "</strong>"));

        } else {
            lblSubTitle.setText(Utils.fromHtml("Imports"));
        }
    }

    /**
     * Binds the six tiles, the status line and the refresh button, which reopens the checklist. It
     * then calls IniStatus and PromptOptions, so the checklist appears as soon as the screen
     * opens.
     */
    void loadMain_Controls(){
        lblInfo = findViewById(R.id.lblInfo);
        vwCompany = findViewById(R.id.vwCompany);
        vwUsers = findViewById(R.id.vwUsers);
        vwAccess = findViewById(R.id.vwAccess);
        vwOthers = findViewById(R.id.vwOthers);
        vwAccounts = findViewById(R.id.vwAccounts);
        vwStocks = findViewById(R.id.vwStocks);
        vwNetworkStatus = findViewById(R.id.vwNetworkStatus);

        FloatingActionButton btnRefresh = findViewById(R.id.btnRefresh);

        btnRefresh.setOnClickListener(v -> PromptOptions());

        // When a tile has both an error and a success message, the error dialog is shown first and
        // the success dialog opens from its onClose callback, so the two never overlap. The other
        // five tiles repeat this pattern with their own message pair.
        vwCompany.setOnClickListener(v -> {
            if (!company_error_msg.isEmpty() && !company_success_msg.isEmpty()) {
                dlg.ErrorDialog(true, company_error_msg, new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        dlg.SuccessDialog(company_success_msg);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
            } else {
                // In this branch at most one of the two messages is non-empty, so at most one
                // dialog opens; a tile that was never reported opens none.
                if (!company_error_msg.isEmpty()) {
                    dlg.ErrorDialog(company_error_msg);
                }

                if (!company_success_msg.isEmpty()) {
                    dlg.SuccessDialog(company_success_msg);
                }
            }
        });

        vwUsers.setOnClickListener(v -> {
            if (!user_error_msg.isEmpty() && !user_success_msg.isEmpty()) {
                dlg.ErrorDialog(true, user_error_msg, new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        dlg.SuccessDialog(user_success_msg);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
            } else {
                if (!user_error_msg.isEmpty()) {
                    dlg.ErrorDialog(user_error_msg);
                }

                if (!user_success_msg.isEmpty()) {
                    dlg.SuccessDialog(user_success_msg);
                }
            }
        });

        vwAccess.setOnClickListener(v -> {
            if (!access_error_msg.isEmpty() && !access_success_msg.isEmpty()) {
                dlg.ErrorDialog(true, access_error_msg, new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        dlg.SuccessDialog(access_success_msg);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
            } else {
                if (!access_error_msg.isEmpty()) {
                    dlg.ErrorDialog(access_error_msg);
                }

                if (!access_success_msg.isEmpty()) {
                    dlg.SuccessDialog(access_success_msg);
                }
            }
        });

        vwOthers.setOnClickListener(v -> {
            if (!other_error_msg.isEmpty() && !other_success_msg.isEmpty()) {
                dlg.ErrorDialog(true, other_error_msg, new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        dlg.SuccessDialog(other_success_msg);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
            } else {
                if (!other_error_msg.isEmpty()) {
                    dlg.ErrorDialog(other_error_msg);
                }

                if (!other_success_msg.isEmpty()) {
                    dlg.SuccessDialog(other_success_msg);
                }
            }
        });

        vwAccounts.setOnClickListener(v -> {
            if (!accounts_error_msg.isEmpty() && !accounts_success_msg.isEmpty()) {
                dlg.ErrorDialog(true, accounts_error_msg, new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        dlg.SuccessDialog(accounts_success_msg);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
            } else {
                if (!accounts_error_msg.isEmpty()) {
                    dlg.ErrorDialog(accounts_error_msg);
                }

                if (!accounts_success_msg.isEmpty()) {
                    dlg.SuccessDialog(accounts_success_msg);
                }
            }
        });

        vwStocks.setOnClickListener(v -> {
            if (!stocks_error_msg.isEmpty() && !stocks_success_msg.isEmpty()) {
                dlg.ErrorDialog(true, stocks_error_msg, new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        dlg.SuccessDialog(stocks_success_msg);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
            } else {
                if (!stocks_error_msg.isEmpty()) {
                    dlg.ErrorDialog(stocks_error_msg);
                }

                if (!stocks_success_msg.isEmpty()) {
                    dlg.SuccessDialog(stocks_success_msg);
                }
            }
        });

        // The network indicator is filled in before the checklist opens.
        IniStatus();
        PromptOptions();
    }


    /**
     * Builds the import dialog with a profile spinner, the checklist, the remove-old-data switch,
     * a Select All toggle and OK. OK applies the chosen profile, turns the ticks into opt* flags
     * and starts server_import. The status view is hidden at the start, when the dialog shows and
     * after show(), so no progress overlay sits over the dialog.
     */
    void PromptOptions() {
        curActivity.dlg.StatusView(false, "");
        final GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_import_check);
        TextView title = dialog.findViewById(R.id.title);


        final ListView checklist = dialog.findViewById(R.id.listViewChecklist);
        ImageButton btnCloseMe = dialog.findViewById(R.id.btnClose);
        Spinner spProfiles = dialog.findViewById(R.id.spProfiles);
        View vwProfiles = dialog.findViewById(R.id.vwProfiles);
        btnCloseMe.setOnClickListener(v -> dialog.dismiss());

        Switch swtCheck = dialog.findViewById(R.id.swtCheck);

        Button btnOk = dialog.findViewById(R.id.btnOk);

        Button btnSelectAll = dialog.findViewById(R.id.btnSelectAll);
        btnOk.setOnClickListener(v -> {
            // The spinner's choice replaces GENESIS.CurrentProfile globally, so it also drives the
            // import's company and branch filters. A null selection, as with an empty spinner,
            // keeps the current profile.
            AppProfile o = (AppProfile) spProfiles.getSelectedItem();
            if (o != null) {
                GENESIS.CurrentProfile = o;
            }

            if (GENESIS.CurrentProfile != null) {
                String cmpnyCODE = GENESIS.CurrentProfile.CO;
                String branchCODE = GENESIS.CurrentProfile.BRANCH;
                String ttle = GENESIS.CurrentProfile.Name;
                // Here brackets are added whenever the company code is non-empty, and they hold
                // the branch code; no "*" is added, so after OK the subtitle no longer shows the
                // all-branches mark.
                if (!cmpnyCODE.isEmpty()) {
                    ttle = ttle + "[" + branchCODE + "]";
                }

                lblSubTitle.setText(Utils.fromHtml("Import: <strong>" + ttle + "</strong>"));
            } else {
                lblSubTitle.setText(Utils.fromHtml("Imports"));
            }

            // The dialog is closed before the flags are set, so the progress status that
            // server_import opens is not hidden behind it.
            dialog.dismiss();
            // Every flag is cleared first, so an item ticked in an earlier run but unticked now is
            // not imported again.
            optCompanyAndBranches = false;
            optUsers = false;
            optParametersAndAccess = false;
            optDebtors = false;
            optDebtorHistory = false;
            optCreditors = false;
            optCreditorHistory = false;
            optStocks = false;
            optStockHistory = false;
            optWarehouse = false;
            optStockQuickMenu = false;
            optTransactionTypes = false;
            optTax = false;
            optTenders = false;
            optCardDevices = false;
            optCodeMaster = false;
            optSalesReps = false;
            optCashiers = false;
            optTillMasters = false;
            optGL = false;
            optGLHistory = false;
            optVIP = false;
            optVIPHistory = false;
            optDocuments = false;

            // Maps each ticked row to its flag by label. All 24 labels have a branch here; an
            // unknown label would set nothing.
            for (int i = 0; i < checked_imports.length; i++) {
                if (checked_imports[i] == true) {
                    if (import_items[i].equalsIgnoreCase("Company And Branches")) {
                        optCompanyAndBranches = true;
                    } else if (import_items[i].equalsIgnoreCase("Users")) {
                        optUsers = true;
                    } else if (import_items[i].equalsIgnoreCase("Parameters And Access")) {
                        optParametersAndAccess = true;
                    } else if (import_items[i].equalsIgnoreCase("Debtors")) {
                        optDebtors = true;
                    } else if (import_items[i].equalsIgnoreCase("Debtor History")) {
                        optDebtorHistory = true;
                    } else if (import_items[i].equalsIgnoreCase("GL")) {
                        optGL = true;
                    } else if (import_items[i].equalsIgnoreCase("GL History")) {
                        optGLHistory = true;
                    } else if (import_items[i].equalsIgnoreCase("VIP")) {
                        optVIP = true;
                    } else if (import_items[i].equalsIgnoreCase("VIP History")) {
                        optVIPHistory = true;
                    } else if (import_items[i].equalsIgnoreCase("Documents")) {
                        optDocuments = true;
                    } else if (import_items[i].equalsIgnoreCase("Creditors")) {
                        optCreditors = true;
                    } else if (import_items[i].equalsIgnoreCase("Creditor History")) {
                        optCreditorHistory = true;
                    } else if (import_items[i].equalsIgnoreCase("Stocks")) {
                        optStocks = true;
                    } else if (import_items[i].equalsIgnoreCase("Stock History")) {
                        optStockHistory = true;
                    } else if (import_items[i].equalsIgnoreCase("Warehouse")) {
                        optWarehouse = true;
                    } else if (import_items[i].equalsIgnoreCase("Stock Quick Menu")) {
                        optStockQuickMenu = true;
                    } else if (import_items[i].equalsIgnoreCase("Transaction Types")) {
                        optTransactionTypes = true;
                    } else if (import_items[i].equalsIgnoreCase("Tax")) {
                        optTax = true;
                    } else if (import_items[i].equalsIgnoreCase("Tenders")) {
                        optTenders = true;
                    } else if (import_items[i].equalsIgnoreCase("Card Devices")) {
                        optCardDevices = true;
                    } else if (import_items[i].equalsIgnoreCase("Code Master")) {
                        optCodeMaster = true;
                    } else if (import_items[i].equalsIgnoreCase("Sales Reps.")) {
                        optSalesReps = true;
                    } else if (import_items[i].equalsIgnoreCase("Cashiers")) {
                        optCashiers = true;
                    } else if (import_items[i].equalsIgnoreCase("Till Masters")) {
                        optTillMasters = true;
                    }
                }
            }
            // The switch is read only at OK time; it applies to every group that clears data in
            // this run.
            remove_old_data = swtCheck.isChecked();
            // Starts the background import. The dialog is already dismissed and the opt* flags are
            // final for this run.
            server_import();
        });

        // Profiles for the current app id. The picker row is shown only when there is more than
        // one; with one or none it is hidden and selection 0 is applied.
        List<AppProfile> profiles = myDB.getAppProfiles(GENESIS.CURRENT_APPID);
        SpAppProfiles proAdapter = new SpAppProfiles(curActivity, R.layout.combo_item, R.id.txtTitle, profiles);
        spProfiles.setAdapter(proAdapter);
        if (profiles.size() > 1) {
            vwProfiles.setVisibility(View.VISIBLE);
        } else {
            spProfiles.setSelection(0);
            vwProfiles.setVisibility(View.GONE);
        }

        ArrayAdapter adapter = new ArrayAdapter(this,

                android.R.layout.simple_list_item_multiple_choice, import_items);
        checklist.setAdapter(adapter);
        // A tap flips only the array entry; the list tracks its own checked state. The two stay in
        // step because Select All and the reset loop below update both together.
        checklist.setOnItemClickListener((parent, view, position, id) -> checked_imports[position] = !checked_imports[position]);
        title.setText(Utils.fromHtml("Import Checklist"));
        // Flips isAllChecked, applies it to every array entry and list row, and relabels the
        // button: "Deselect All" while all rows are ticked, "Select All" after clearing.
        btnSelectAll.setOnClickListener(v -> {
            isAllChecked = !isAllChecked;
            for (int i = 0; i < checked_imports.length; i++) {
                checked_imports[i] = isAllChecked;
                checklist.setItemChecked(i, isAllChecked);
            }

            if (isAllChecked) {
                btnSelectAll.setText("Deselect All");
            } else {
                btnSelectAll.setText("Select All");
            }
        });;

        // Each opening resets every row to isAllChecked, so individual ticks from an earlier
        // opening are not carried over.
        for (int i = 0; i < checked_imports.length; i++) {
            checked_imports[i] = isAllChecked;
            checklist.setItemChecked(i, isAllChecked);
        }

        if (isAllChecked) {
            btnSelectAll.setText("Deselect All");
        } else {
            btnSelectAll.setText("Select All");
        }

        // Clears the status view again once the dialog is actually on screen.
        dialog.setOnShowListener(dialog1 -> {
            curActivity.dlg.StatusView(false, "");
        });

        dialog.show();

        curActivity.dlg.StatusView(false, "");
    }

    /**
     * Sets the layout, opens each local store if not already open, loads the tile icons, creates
     * the printer and binds the views. It then runs INI, reads setting 904, sets up the second
     * screen, builds the header and builds the tiles, which opens the checklist. Any exception in
     * that block shows an error dialog and skips the later steps, while the call and the back
     * registration after the try still run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_import);
        try {
            curActivity = this;

            if (myDB == null) {
                myDB = new hubDB(curActivity);
            }

            if (accDB == null) {
                accDB = new accountDB(curActivity);
            }

            if (STKDB == null) {
                STKDB = new stockDB(curActivity);
            }
            if (DOCDB == null) {
                DOCDB = new documentDB(curActivity);
            }

            success = Utils.getDrawable(curActivity, R.drawable.system_information);
            error = Utils.getDrawable(curActivity, R.drawable.system_report);

            mPRINT = new MyPrinter(curActivity);

            Binding();
            INI();

            String vActivateSCSecondScreen="";
            vActivateSCSecondScreen= Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904);
            // Setting 904 enables the second screen only when it is "Y", compared
            // case-insensitively; any other value disables it.
            if(vActivateSCSecondScreen.equalsIgnoreCase("Y"))
            {
                activate_secondary_screen=true;
            }else {
                activate_secondary_screen=false;
            }

            // Must follow the setting read above, since SetupSecondaryDisplay returns at once when
            // activate_secondary_screen is false.
            SetupSecondaryDisplay();
            loadHeader_Controls();
            // Runs after loadHeader_Controls because the checklist it opens writes lblSubTitle,
            // which the header step binds.
            loadMain_Controls();
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
        RegisterRabbitMQ();

        try{
            // From API 33, back gestures go through OnBackInvokedDispatcher; older versions reach
            // onBackPressed. Both paths end in Out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        () -> Out()
                );
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    /**
     * Back never just closes the screen; it always returns Status "707" through Out.
     */
    @Override
    public void onBackPressed() {
        Out();
    }



    /**
     * Registers the network receiver on every resume, matching onPause's unregister, and refreshes
     * the second screen and customer display.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RegisterNetworkCheck();
        updateDisplays();
    }

    /**
     * Only acts when setting 70 is "Y". It registers the receiver for "network_status", passing
     * RECEIVER_EXPORTED on API 33 and later where a flag is required, and starts
     * NetworkCheckService. onPause tests the same setting, so register and unregister pair up
     * while the setting is unchanged between resume and pause.
     */
    void RegisterNetworkCheck() {
        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                IntentFilter filter = new IntentFilter("network_status");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(networkStatusReceiver, filter, RECEIVER_EXPORTED);
                }else{
                    registerReceiver(networkStatusReceiver, filter);
                }
                startService(new Intent(this, NetworkCheckService.class));
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Undoes RegisterNetworkCheck under the same setting test. An unregister failure is caught so
     * the pause still completes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                unregisterReceiver(networkStatusReceiver);
                stopService(new Intent(this, NetworkCheckService.class));
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

    }

    /**
     * Closes three of the local stores, removes the second screen and stops the network service.
     * Each part has its own try, so one failure does not skip the rest.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (myDB != null) {
                myDB.close();
            }

            if (accDB != null) {
                accDB.close();
            }

            if (STKDB != null) {
                STKDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        CloseSecondaryDisplay();


        try {
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Callable from any thread; server_import_done calls it from the io thread. The work is posted
     * to the main looper, so the message fields and views change only on the main thread, in the
     * order the calls were made. A direction outside 0 to 5 stores nothing but still repaints all
     * the tiles.
     */
    public void StatusUpdate(final int direction, final String err_msg, final String success_msg) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                try {
                    // The flag is reset and then set again by the six checks below, so it reflects
                    // every tile, not just the one updated.
                    has_errors = false;
                    switch (direction) {
                        case 0:
                            company_success_msg = success_msg;
                            company_error_msg = err_msg;
                            break;
                        case 1:
                            user_success_msg = success_msg;
                            user_error_msg = err_msg;
                            break;
                        case 2:
                            access_success_msg = success_msg;
                            access_error_msg = err_msg;
                            break;

                        case 3:
                            accounts_success_msg = success_msg;
                            accounts_error_msg = err_msg;
                            break;

                        case 4:
                            stocks_success_msg = success_msg;
                            stocks_error_msg = err_msg;
                            break;
                        case 5:
                            other_success_msg = success_msg;
                            other_error_msg = err_msg;
                            break;
                    }

                    // A tile gets the success icon only when its error is empty and its success is
                    // non-empty. Example: after StatusUpdate(0, "", "Branches 3 Imported!") the
                    // company tile turns green, while tiles not yet reported keep the error icon.
                    if (company_error_msg.isEmpty() && !company_success_msg.isEmpty()) {
                        vwCompany.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(curActivity, R.drawable.company_icon), null, success, null);
                    } else {
                        has_errors = true;
                        vwCompany.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(curActivity, R.drawable.company_icon), null, error, null);
                    }

                    if (user_error_msg.isEmpty() && !user_success_msg.isEmpty()) {
                        vwUsers.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(curActivity, R.drawable.users), null, success, null);
                    } else {
                        has_errors = true;
                        vwUsers.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(curActivity, R.drawable.users), null, error, null);
                    }

                    if (access_error_msg.isEmpty() && !access_success_msg.isEmpty()) {
                        vwAccess.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(curActivity, R.drawable.authorisation), null, success, null);
                    } else {
                        has_errors = true;
                        vwAccess.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(curActivity, R.drawable.authorisation), null, error, null);
                    }

                    if (other_error_msg.isEmpty() && !other_success_msg.isEmpty()) {
                        vwOthers.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(curActivity, R.drawable.cloud_dev), null, success, null);
                    } else {
                        has_errors = true;
                        vwOthers.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(curActivity, R.drawable.cloud_dev), null, error, null);
                    }

                    if (accounts_error_msg.isEmpty() && !accounts_success_msg.isEmpty()) {
                        vwAccounts.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(curActivity, R.drawable.accounts), null, success, null);
                    } else {
                        has_errors = true;
                        vwAccounts.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(curActivity, R.drawable.accounts), null, error, null);
                    }

                    if (stocks_error_msg.isEmpty() && !stocks_success_msg.isEmpty()) {
                        vwStocks.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(curActivity, R.drawable.warehouse), null, success, null);
                    } else {
                        has_errors = true;
                        vwStocks.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(curActivity, R.drawable.warehouse), null, error, null);
                    }


                } catch (Throwable e) {
                    e.fillInStackTrace();
                }
            });
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * One server row to store; true when it was stored or rightly skipped (no key).
     */
    interface ImportRow {
        /**
         * A false return or a thrown exception counts as one failed local save in server_list and
         * server_rows; neither stops the remaining rows.
         */
        boolean save(JsonObject row) throws Exception;
    }

    /**
     * Rows per server page read by server_rows.
     */
    final int IMPORT_PAGE_SIZE = 1000;

    /**
     * Days of history (transactions and documents) brought to the device: the device keeps only
     * this many days in detail, as the end-of-day work does.
     */
    final int IMPORT_HISTORY_DAYS = 7;

    /**
     * The value of key in a server row, whatever the case the server gave the column name; "" when
     * it has none.
     */
    static String server_string(JsonObject row, String key) {
        // Scans the columns in order and returns the first whose name matches key ignoring case.
        // Example: key "RepCode" finds a column named "REPCODE". A JSON null gives "".
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return (e.getValue() == null || e.getValue().isJsonNull()) ? "" : e.getValue().getAsString();
            }
        }
        // A missing column gives "", so callers that test a key with isEmpty skip the row as
        // having no key.
        return "";
    }

    /**
     * A model object filled from a server row: every public field takes the column of the same
     * name (any case); numbers sent as text are parsed. The server's RECID is not taken, so the
     * local store keeps its own row ids.
     */
    static <T> T server_row(JsonObject row, Class<T> cls) throws Exception {
        // The model class needs a public no-argument constructor. Any reflection failure
        // propagates to the ImportRow caller, where the row counts as failed.
        T obj = cls.getDeclaredConstructor().newInstance();
        Map<String, JsonElement> values = new HashMap<>();
        // Column names are upper-cased with Locale.ROOT, so matching does not depend on the
        // device's language. If two columns differ only in case, the later one read replaces the
        // earlier.
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            values.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
        }
        // getFields returns public fields, inherited ones included. Static and final fields are
        // skipped below because they cannot or should not be set per row.
        for (Field f : cls.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            String name = f.getName().toUpperCase(Locale.ROOT);
            if (name.equals("RECID")) continue;
            JsonElement v = values.get(name);
            // A missing, null or nested value leaves the field at the value the constructor gave
            // it.
            if (v == null || !v.isJsonPrimitive()) continue;
            String text = v.getAsString();
            Class<?> t = f.getType();
            // Numbers go through Utils.String2Double and are then cast, so "12.9" becomes int 12
            // and "-3.7" becomes -3. Booleans are true for "Y", "1" or "TRUE" in any case, and
            // false for anything else. Fields of other types are left as constructed.
            if (t == String.class) f.set(obj, text);
            else if (t == int.class) f.setInt(obj, (int) Utils.String2Double(text));
            else if (t == long.class) f.setLong(obj, (long) Utils.String2Double(text));
            else if (t == double.class) f.setDouble(obj, Utils.String2Double(text));
            else if (t == float.class) f.setFloat(obj, (float) Utils.String2Double(text));
            else if (t == boolean.class) f.setBoolean(obj, text.equalsIgnoreCase("Y") || text.equals("1") || text.equalsIgnoreCase("TRUE"));
        }
        return obj;
    }

    /**
     * Runs sql once on the server and hands every row to save. ok gets "title n Imported!"; err
     * gets the server's message, or how many rows the local store refused. True when the server
     * answered with a list.
     */
    boolean server_list(String title, String sql, StringBuilder ok, StringBuilder err, ImportRow save) {
        // Sends one query and feeds each row to save. Example: "Tax" with 5 rows, one refused,
        // gives ok "Tax <strong>5</strong> Imported!<br/>" and err "Failed Local Save
        // <strong>Tax</strong>: 1 Rows!<br/>". The ok count is rows received, including skipped
        // and refused ones.
        curActivity.dlg.StatusView(true, "Importing <strong>" + title + "</strong>...");
        JsonObject rx = GENESIS.connection.GetSQLResultJson(sql, "T");
        if (rx == null) {
            err.append(title).append(": No Response From Server!<br/>");
            return false;
        }
        // CODE "0" is the server's success; any other code adds the server's MESSAGE to err and
        // returns false.
        if (!Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
            err.append(title).append(": ").append(Utils.JSON_String(rx, "MESSAGE")).append("<br/>");
            return false;
        }
        // A success reply whose RESULT is not an array returns false without adding to ok or err.
        // The access and parameter rebuilds in server_import then leave the local rows unchanged.
        if (!(rx.get("RESULT") instanceof JsonArray)) {
            return false;
        }
        JsonArray x = rx.getAsJsonArray("RESULT");
        int failed = 0;
        for (int i = 0; i < x.size(); i++) {
            JsonObject c = x.get(i).getAsJsonObject();
            if (c != null) {
                try {
                    if (!save.save(c)) failed++;
                } catch (Exception e) {
                    e.fillInStackTrace();
                    failed++;
                }
            }
        }
        ok.append(title).append(" <strong>").append(x.size()).append("</strong> Imported!<br/>");
        if (failed > 0) {
            err.append("Failed Local Save <strong>").append(title).append("</strong>: ").append(failed).append(" Rows!<br/>");
        }
        // True means the server answered with a list, even if some rows failed to save locally.
        // The access and parameter rebuilds use this to decide whether to clear and recreate their
        // tables.
        return true;
    }

    /**
     * Reads "SELECT columns" + from (a FROM clause on alias T0 with its WHERE) from the server in
     * pages: the rows are counted first, then fetched IMPORT_PAGE_SIZE at a time in T0.[RECID]
     * order, each handed to save. ok gets one "title n Imported!" line per page; err gets the
     * server's messages and how many rows the local store refused.
     */
    void server_rows(String title, String columns, String from, StringBuilder ok, StringBuilder err, ImportRow save) {
        // First counts the rows, then fetches them in pages. Example: 2500 rows give 3 pages at
        // offsets 0, 1000 and 2000, adding ok lines for 1000, 1000 and 500. A failed page is noted
        // in err and skipped while later pages still load. Local save failures are summed over all
        // pages into one err line.
        curActivity.dlg.StatusView(true, "Importing <strong>" + title + "</strong>...");
        // The count uses the same FROM and WHERE as the fetches, so the page count covers the same
        // rows. Rows added on the server after the count fall beyond the last page and are not
        // fetched.
        JsonObject rx = GENESIS.connection.GetSQLResultJson("SELECT COUNT(T0.[RECID]) AS 'TOT' " + from, "T");
        if (rx == null) {
            err.append(title).append(": No Response From Server!<br/>");
            return;
        }
        if (!Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
            err.append(title).append(": ").append(Utils.JSON_String(rx, "MESSAGE")).append("<br/>");
            return;
        }
        int total = 0;
        // Without an array RESULT, total stays 0 and the table is reported as 0 imported. With
        // several result rows, the last one's TOT wins.
        if (rx.get("RESULT") instanceof JsonArray) {
            JsonArray x = rx.getAsJsonArray("RESULT");
            for (int i = 0; i < x.size(); i++) {
                JsonObject x1 = x.get(i).getAsJsonObject();
                if (x1 != null) total = (int) Utils.String2Double(server_string(x1, "TOT"));
            }
        }
        // Dividing as double keeps a partial last page: 2500 / 1000 = 2.5, rounded up to 3.
        int pages = (int) Math.ceil((double) total / IMPORT_PAGE_SIZE);
        // An empty table still gets a "0 Imported!" line, so its group shows a success message.
        if (pages == 0) {
            ok.append(title).append(" <strong>0</strong> Imported!<br/>");
            return;
        }
        int failed = 0;
        for (int page = 1; page <= pages; page++) {
            // Example status text: "Importing Debtors[2/3]*1000...".
            curActivity.dlg.StatusView(true, "Importing <strong>" + title + "[" + page + "/" + pages + "]*" + IMPORT_PAGE_SIZE + "</strong>...");
            // The server computes the offset from the text, so page 3 sends "(3-1)*1000", which
            // skips 2000 rows. Ordering by T0.[RECID] keeps the pages from overlapping or skipping
            // rows while the table is unchanged.
            rx = GENESIS.connection.GetSQLResultJson("SELECT " + columns + " " + from +
                    " ORDER BY T0.[RECID] OFFSET (" + page + "-1)*" + IMPORT_PAGE_SIZE + " ROWS FETCH NEXT " + IMPORT_PAGE_SIZE + " ROWS ONLY;", "T");
            if (rx == null) {
                err.append(title).append("[").append(page).append("]: No Response From Server!<br/>");
                // A missing reply skips this page only; the loop goes on to the next.
                continue;
            }
            if (!Utils.JSON_String(rx, "CODE").equalsIgnoreCase("0")) {
                err.append(title).append("[").append(page).append("]: ").append(Utils.JSON_String(rx, "MESSAGE")).append("<br/>");
                continue;
            }
            if (rx.get("RESULT") instanceof JsonArray) {
                JsonArray x = rx.getAsJsonArray("RESULT");
                for (int i = 0; i < x.size(); i++) {
                    JsonObject c = x.get(i).getAsJsonObject();
                    if (c != null) {
                        try {
                            if (!save.save(c)) failed++;
                        } catch (Exception e) {
                            e.fillInStackTrace();
                            failed++;
                        }
                    }
                }
                ok.append(title).append(" <strong>").append(x.size()).append("</strong> Imported!<br/>");
            }
        }
        if (failed > 0) {
            err.append("Failed Local Save <strong>").append(title).append("</strong>: ").append(failed).append(" Rows!<br/>");
        }
    }

    /**
     * Imports the data sets ticked in the checklist (the opt* flags) from the server on an io
     * thread, group by group, and reports each group's outcome to its tile through StatusUpdate:
     * 0 company and branches; 1 users, cashiers and sales reps; 2 parameters and access; 3 GL,
     * debtors, creditors and VIP with their histories; 4 stocks, stock history, warehouses and quick
     * menus; 5 transaction types, tax, tenders, card devices, code masters, till masters and
     * documents. Data is limited to the profile's company and, unless every branch is imported, its
     * branch; histories cover the last IMPORT_HISTORY_DAYS days. With remove_old_data the ticked
     * core sets (branches, users, codes, taxes, tenders, transaction types) are cleared first; the
     * others are updated row by row. On a clean run with close_after_import the screen closes with
     * Status "0"; otherwise the summary or the errors are shown.
     */
    void server_import() {
        try {
            // The progress status opens and the summary label is cleared before any background
            // work starts.
            curActivity.dlg.StatusView(true, "Please wait...");
            lblInfo.setText("");
            // Computed on the main thread before the work is queued. It decides whether onNext
            // reloads local parameters once the import ends.
            final boolean reloadParams = optParametersAndAccess || optCompanyAndBranches;
            // Runs on an io thread and returns a SparseArray read in onNext. Key 0 is the result
            // code, key 1 the message, and key 2 the successes when there were errors.
            Observable.fromCallable(() -> {
                SparseArray<String> P = new SparseArray<>();
                try {
                    // Without a profile there is no company or branch to filter by, so the run
                    // stops with code "E-0006" before API_LICENSE_SKIP is touched.
                    if (GENESIS.CurrentProfile == null) {
                        P.put(0, "E-0006");
                        P.put(1, "Sorry, App is Not Registered!");
                        return P;
                    }
                    // API_LICENSE_SKIP is saved and set to "Y" for the whole run. The restore sits
                    // at the end of this try, so the catch path does not run it.
                    String bkpLicense = GENESIS.API_LICENSE_SKIP;
                    GENESIS.API_LICENSE_SKIP = "Y";

                    // Codes are copied and upper-cased once, so a profile change during the run
                    // does not change its filters.
                    final String CO = GENESIS.CurrentProfile.CO.toUpperCase();
                    final String BRANCH = GENESIS.CurrentProfile.BRANCH.toUpperCase();
                    // The header marks these imports with "*": every branch of the company.
                    final boolean allBranches = IMPORT_ALL_BRANCHES || GENESIS.CurrentProfile.PROFILE_GROUP.equalsIgnoreCase("GENESIS");
                    // An empty company code gives no company filter at all. Otherwise every query
                    // using coWhere keeps only rows whose T0.[CO] equals the quoted code.
                    final String coWhere = CO.isEmpty() ? "" : " AND T0.[CO]=" + Utils.QuotedStr(CO) + " ";
                    // Both branch filters are empty when the company or branch code is empty or
                    // allBranches is set. brWhere tests T0.[BRANCH]; srcWhere tests
                    // T0.[SourceBranch] and is used for GL and VIP history.
                    final String brWhere = (CO.isEmpty() || BRANCH.isEmpty() || allBranches) ? "" : " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    final String srcWhere = (CO.isEmpty() || BRANCH.isEmpty() || allBranches) ? "" : " AND T0.[SourceBranch]=" + Utils.QuotedStr(BRANCH) + " ";
                    // The history start is today minus IMPORT_HISTORY_DAYS, formatted with
                    // GENESIS.dateFormat and quoted. Example: a run on day 10 of a month imports
                    // TranDate values from day 3 onward.
                    final String since = Utils.QuotedStr(GENESIS.dateFormat.format(Utils.IncrementDay(new Date(), -IMPORT_HISTORY_DAYS)));
                    // Keeps stock side-table rows only when a stock master with the same CO,
                    // BRANCH and STOCKCODE exists whose STATUS is not 'X'. It relies on the outer
                    // table being aliased T0.
                    final String stockExists = " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";

                    // allOk and allErr collect every group for the final result. ok and err are
                    // recreated at the start of each group, so each tile receives only its own
                    // lines.
                    StringBuilder allOk = new StringBuilder(), allErr = new StringBuilder();
                    StringBuilder ok, err;

                    //region "0: Company And Branches"
                    ok = new StringBuilder();
                    err = new StringBuilder();
                    if (optCompanyAndBranches) {
                        // The local branches are cleared before the server is asked, so if the
                        // request then fails the table is left empty until the next import.
                        if (remove_old_data) {
                            myDB.clearSysBranches(CO);
                        }
                        // Every branch of the company is brought, so sign-in can offer them all.
                        server_list("Branches", "SELECT T0.* FROM [SysBranch] T0 WITH(NOLOCK) WHERE 1=1" + coWhere, ok, err, c -> {
                            SysBranch obj = server_row(c, SysBranch.class);
                            // A row with no branch code is skipped but reported as saved, so it is
                            // not counted as a failure.
                            if (obj.Branch.isEmpty()) return true;
                            // A row without a company takes the profile's company, so it is stored
                            // under the company it was filtered for.
                            if (obj.CO.isEmpty()) obj.CO = CO;
                            return myDB.updateSysBranch(obj);
                        });
                        server_list("Branch Shares", "SELECT T0.* FROM [SYSBRSHARE] T0 WITH(NOLOCK) WHERE 1=1" + coWhere, ok, err, c -> {
                            SYSBRSHARE obj = server_row(c, SYSBRSHARE.class);
                            if (obj.BRANCH.isEmpty()) return true;
                            if (obj.CO.isEmpty()) obj.CO = CO;
                            return myDB.updateSysBrShare(obj);
                        });
                    }
                    // Called whether or not the group was ticked, so every tile gets a report in
                    // every run.
                    server_import_done(0, "Company And Branches", optCompanyAndBranches, ok, err, allOk, allErr);
                    //endregion

                    //region "1: Users, Cashiers, Sales Reps."
                    ok = new StringBuilder();
                    err = new StringBuilder();
                    // Users and cashiers share one query. With Users ticked the till filter is
                    // left off, so cashiers come in as part of all active users, and the title
                    // shows which case ran.
                    if (optUsers || optCashiers) {
                        // Clearing happens only when Users is ticked, so a cashiers-only run adds
                        // to the local users without wiping them.
                        if (remove_old_data && optUsers) {
                            myDB.clearSysUser();
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append("SELECT T0.* FROM [SYSUser] T0 WITH(NOLOCK) WHERE T0.[STATUS]='A' ");
                        if (!CO.isEmpty()) {
                            // A user matches when their default company is this company or blank;
                            // the branch test below accepts blank the same way.
                            sb.append(" AND T0.[DEFCO] IN (").append(Utils.QuotedStr(CO)).append(",'') ");
                        }
                        if (!CO.isEmpty() && !BRANCH.isEmpty() && !allBranches) {
                            sb.append(" AND T0.[DEFBRANCH] IN (").append(Utils.QuotedStr(BRANCH)).append(",'') ");
                        }
                        // Cashiers alone are the users that work a till.
                        if (!optUsers) {
                            sb.append(" AND ISNULL(T0.[DEFTILLNO],'')<>'' ");
                        }
                        server_list(optUsers ? "Users" : "Cashiers", sb.toString(), ok, err, c -> {
                            SysUser obj = JSONObjectConvert.JSON2USER(c);
                            if (obj.USERCODE.isEmpty()) return true;
                            // Unless all branches are imported, every user's default company and
                            // branch are forced to the profile's. Example: DEFBRANCH "B2" with
                            // profile branch "B1" is stored as "B1". With all branches, only blank
                            // values are filled in.
                            if (obj.DEFCO.isEmpty() || !allBranches) obj.DEFCO = CO;
                            if (obj.DEFBRANCH.isEmpty() || !allBranches) obj.DEFBRANCH = BRANCH;
                            return myDB.updateSysUser(obj);
                        });
                        // User groups load only with Users ticked. Every group is stored under the
                        // profile's company whatever the server row says.
                        if (optUsers) {
                            server_list("User Groups", "SELECT T0.* FROM [SYSUSERGROUP] T0 WITH(NOLOCK) WHERE 1=1" + coWhere, ok, err, c -> {
                                SysUserGroup obj = JSONObjectConvert.JSON2USERGROUP(c);
                                if (obj.USERGROUP.isEmpty()) return true;
                                obj.CO = CO;
                                return myDB.updateSysUserGroup(obj);
                            });
                        }
                    }
                    // Sales reps are stored as code masters of type SYSREP, so clearing here
                    // removes only that type.
                    if (optSalesReps) {
                        // Sales reps are kept as code masters of type SYSREP (code, name).
                        if (remove_old_data) {
                            myDB.clearSysCodeMasters(CO, "SYSREP");
                        }
                        server_list("Sales Reps.", "SELECT T0.* FROM [SysSalesRep] T0 WITH(NOLOCK) WHERE 1=1" + coWhere, ok, err, c -> {
                            // The server columns RepCode and RepName do not match SysCodeMaster's
                            // field names, so the object is built from server_string rather than
                            // server_row.
                            SysCodeMaster obj = new SysCodeMaster(server_string(c, "CO"), "SYSREP", server_string(c, "RepCode"));
                            obj.DESCRIPTION = server_string(c, "RepName");
                            if (obj.CODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) obj.CO = CO;
                            return myDB.updateSysCodeMaster(obj);
                        });
                    }
                    // The Users tile counts as selected when any of users, cashiers or sales reps
                    // is ticked.
                    server_import_done(1, "Users", optUsers || optCashiers || optSalesReps, ok, err, allOk, allErr);
                    //endregion

                    //region "2: Parameters And Access"
                    ok = new StringBuilder();
                    err = new StringBuilder();
                    if (optParametersAndAccess) {
                        // The company's and branch's parameters (every module) come through the
                        // server's parameter service, as at start-up.
                        SparseArray<String> R1 = GENESIS.connection.LoadParameters(myDB, GENESIS.CURRENT_USERCODE, CO, BRANCH, feedback -> {
                            if (!feedback.isEmpty()) {
                                curActivity.dlg.StatusView(true, feedback);
                            }
                        });
                        // R1 key 0 is "0" on success, key 2 holds the count shown in the ok line,
                        // and key 1 holds the error text. Duplicate parameters for the company are
                        // removed only after a successful load.
                        if (Utils.Number_Map_String(R1, 0).equalsIgnoreCase("0")) {
                            myDB.deleteSysParams_Duplicates(CO);
                            ok.append("Parameters <strong>").append(Utils.Number_Map_String(R1, 2)).append("</strong> Imported!<br/>");
                        } else {
                            err.append("Parameters: ").append(Utils.Number_Map_String(R1, 1)).append("<br/>");
                        }

                        // Modules carry no company column here, so all of them are imported.
                        server_list("Modules", "SELECT T0.[MODCODE], T0.[MODNAME] FROM [SYSMODULES] T0 WITH(NOLOCK)", ok, err, c -> {
                            SysModule obj = JSONObjectConvert.JSON2MOD(c);
                            if (obj.MODCODE.isEmpty()) return true;
                            return myDB.updateSysModule(obj);
                        });

                        // Access and parameters of the users and groups held on the device: each
                        // kind is rebuilt from the server's rows once the server has answered.
                        StringBuilder UserCodes = new StringBuilder();
                        for (SysUser user : myDB.getSysUsers()) {
                            if (UserCodes.length() > 0) UserCodes.append(",");
                            UserCodes.append(Utils.QuotedStr(user.USERCODE));
                        }
                        // This filter uses alias T2 and applies only when both company and branch
                        // codes are known; otherwise rows from every company and branch are read.
                        String coBranch = (!CO.isEmpty() && !BRANCH.isEmpty()) ? " AND T2.[CO]=" + Utils.QuotedStr(CO) + " AND T2.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " " : "";
                        // With no local users, both user access and user parameters are skipped,
                        // and the existing local rows stay as they are.
                        if (UserCodes.length() > 0) {
                            List<SysAccess> userAccess = new ArrayList<>();
                            // Rows are only collected here and the callback returns true. Entries
                            // with AccessNO 0 or less are dropped. Once the server has answered
                            // with a list, the company's local user access is cleared and rebuilt
                            // from what was collected, even if that list is empty.
                            if (server_list("User Access", "SELECT T2.[USERCODE], T2.[MODCODE], T2.[ACCESSNO], T2.[OPTIONS] AS 'G_OPTION' FROM [SYSUSERACCESS] T2 WITH (NOLOCK) " +
                                    " WHERE T2.[USERCODE] IN (" + UserCodes + ") " + coBranch +
                                    " GROUP BY T2.[CO], T2.[BRANCH], T2.[USERCODE], T2.[MODCODE], T2.[ACCESSNO], T2.[OPTIONS]", ok, err, c -> {
                                SysAccess obj = new SysAccess();
                                obj.CO = CO;
                                obj.Branch = BRANCH;
                                obj.MODCODE = server_string(c, "MODCODE");
                                obj.USERCODE = server_string(c, "USERCODE");
                                obj.USERGROUP = "";
                                obj.AccessNO = (int) Utils.String2Double(server_string(c, "ACCESSNO"));
                                obj.AccessValue = server_string(c, "G_OPTION");
                                if (obj.AccessNO > 0) userAccess.add(obj);
                                return true;
                            })) {
                                myDB.clearSysUserAccess(CO);
                                myDB.createSysUserAccess(userAccess);
                            }

                            // Built the same way as user access: rows with PARAMNO 0 or less are
                            // dropped, and the local table is replaced only after a list answer.
                            List<SysParameter> userParams = new ArrayList<>();
                            if (server_list("User Parameters", "SELECT T2.[USERCODE], T2.[MODCODE], T2.[PARAMNO], T2.[PARAMVALUE] FROM [SysUserParam] T2 WITH (NOLOCK) " +
                                    " WHERE T2.[USERCODE] IN (" + UserCodes + ") " + coBranch +
                                    " GROUP BY T2.[CO], T2.[BRANCH], T2.[USERCODE], T2.[MODCODE], T2.[PARAMNO], T2.[PARAMVALUE]", ok, err, c -> {
                                SysParameter obj = new SysParameter();
                                obj.CO = CO;
                                obj.Branch = BRANCH;
                                obj.MODCODE = server_string(c, "MODCODE");
                                obj.USERCODE = server_string(c, "USERCODE");
                                obj.USERGROUP = "";
                                obj.paramNO = (int) Utils.String2Double(server_string(c, "PARAMNO"));
                                obj.paramValue = server_string(c, "PARAMVALUE");
                                if (obj.paramNO > 0) userParams.add(obj);
                                return true;
                            })) {
                                myDB.clearSysUserParam(CO);
                                myDB.createSysUserParam(userParams);
                            }
                        }

                        // Group codes come from the local store for this company, so groups
                        // imported in region 1 of this run are included.
                        StringBuilder UserGroups = new StringBuilder();
                        for (SysUserGroup group : myDB.getSysUserGroups(CO)) {
                            if (UserGroups.length() > 0) UserGroups.append(",");
                            UserGroups.append(Utils.QuotedStr(group.USERGROUP));
                        }
                        // Group access and parameters are filtered by company only, not branch,
                        // yet each stored row is given the profile's branch.
                        String coOnly = CO.isEmpty() ? "" : " AND T2.[CO]=" + Utils.QuotedStr(CO) + " ";
                        if (UserGroups.length() > 0) {
                            List<SysAccess> groupAccess = new ArrayList<>();
                            if (server_list("User Group Access", "SELECT T2.[USERGROUP], T2.[MODCODE], T2.[ACCESSNO], T2.[ACCESSNAME], T2.[OPTIONS] AS 'G_OPTION' FROM [SYSGrpAccess] T2 WITH (NOLOCK) " +
                                    " WHERE T2.[USERGROUP] IN (" + UserGroups + ") " + coOnly +
                                    " GROUP BY T2.[CO], T2.[USERGROUP], T2.[MODCODE], T2.[ACCESSNO], T2.[ACCESSNAME], T2.[OPTIONS]", ok, err, c -> {
                                SysAccess obj = new SysAccess();
                                obj.CO = CO;
                                obj.Branch = BRANCH;
                                obj.MODCODE = server_string(c, "MODCODE");
                                obj.USERCODE = "";
                                obj.USERGROUP = server_string(c, "USERGROUP");
                                obj.AccessName = server_string(c, "ACCESSNAME");
                                obj.AccessNO = (int) Utils.String2Double(server_string(c, "ACCESSNO"));
                                obj.AccessValue = server_string(c, "G_OPTION");
                                if (obj.AccessNO > 0) groupAccess.add(obj);
                                return true;
                            })) {
                                myDB.clearSysUserGroupAccess(CO);
                                myDB.createSysUserGroupAccess(groupAccess);
                            }

                            List<SysParameter> groupParams = new ArrayList<>();
                            if (server_list("User Group Parameters", "SELECT T2.[USERGROUP], T2.[MODCODE], T2.[PARAMNO], T2.[PARAMVALUE] FROM [SYSGRPPARAM] T2 WITH (NOLOCK) " +
                                    " WHERE T2.[USERGROUP] IN (" + UserGroups + ") " + coOnly +
                                    " GROUP BY T2.[CO], T2.[USERGROUP], T2.[MODCODE], T2.[PARAMNO], T2.[PARAMVALUE]", ok, err, c -> {
                                SysParameter obj = new SysParameter();
                                obj.CO = CO;
                                obj.Branch = BRANCH;
                                obj.MODCODE = server_string(c, "MODCODE");
                                obj.USERCODE = "";
                                obj.USERGROUP = server_string(c, "USERGROUP");
                                obj.paramNO = (int) Utils.String2Double(server_string(c, "PARAMNO"));
                                obj.paramValue = server_string(c, "PARAMVALUE");
                                if (obj.paramNO > 0) groupParams.add(obj);
                                return true;
                            })) {
                                myDB.clearSysUserGroupParam(CO);
                                myDB.createSysUserGroupParam(groupParams);
                            }
                        }
                    }
                    // Parameters are reloaded in onNext whenever this group or Company And
                    // Branches was ticked, through reloadParams.
                    server_import_done(2, "Parameters And Access", optParametersAndAccess, ok, err, allOk, allErr);
                    //endregion

                    //region "3: GL, Debtors, Creditors, VIP and their histories"
                    ok = new StringBuilder();
                    err = new StringBuilder();
                    // GL accounts are keyed by number, so a row with GLAccNo 0 or less is skipped
                    // as having no key.
                    if (optGL) {
                        server_list("GL Accounts", "SELECT T0.* FROM [GLGAccMaster] T0 WITH(NOLOCK) WHERE 1=1" + coWhere, ok, err, c -> {
                            GLGAccMaster obj = server_row(c, GLGAccMaster.class);
                            if (obj.GLAccNo <= 0) return true;
                            if (obj.CO.isEmpty()) obj.CO = CO;
                            return DOCDB.updateGLGAccMaster(obj);
                        });
                        server_list("GL Transaction Links", "SELECT T0.* FROM [GLGTxTpLinks] T0 WITH(NOLOCK) WHERE 1=1" + coWhere, ok, err, c -> {
                            GLGTxTpLinks obj = server_row(c, GLGTxTpLinks.class);
                            if (obj.TxTp.isEmpty()) return true;
                            if (obj.CO.isEmpty()) obj.CO = CO;
                            return DOCDB.updateGLGTxTpLinks(obj);
                        });
                    }
                    // GL history is paged and limited by date, company and, unless all branches
                    // are imported, source branch.
                    if (optGLHistory) {
                        server_rows("GL History", "T0.*", " FROM [GLGAccTxans] T0 WITH(NOLOCK) WHERE T0.[TranDate]>=" + since + coWhere + srcWhere, ok, err, c -> {
                            GLGAccTxans obj = server_row(c, GLGAccTxans.class);
                            // A row without a company takes both the profile's company and its
                            // branch as source branch.
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.SourceBranch = BRANCH;
                            }
                            // A posting already on the device is rewritten; a new one is added.
                            return DOCDB.updateGLGAccTxans(obj, true) || DOCDB.updateGLGAccTxans(obj, false);
                        });
                    }
                    // Debtor masters have no date limit and are paged, filtered by company and
                    // branch.
                    if (optDebtors) {
                        server_rows("Debtors", "T0.*", " FROM [DEBMaster] T0 WITH(NOLOCK) WHERE 1=1" + coWhere + brWhere, ok, err, c -> {
                            DEBMaster obj = server_row(c, DEBMaster.class);
                            if (obj.Account.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.Branch = BRANCH;
                            }
                            return accDB.updateDEBMaster(obj);
                        });
                    }
                    // Debtor history uses the same company and branch filters as the masters plus
                    // the date window, so it only covers the last IMPORT_HISTORY_DAYS days.
                    if (optDebtorHistory) {
                        server_rows("Debtor History", "T0.*", " FROM [DEBTxan] T0 WITH(NOLOCK) WHERE T0.[TranDate]>=" + since + coWhere + brWhere, ok, err, c -> {
                            DEBTxan obj = server_row(c, DEBTxan.class);
                            if (obj.Account.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.Branch = BRANCH;
                            }
                            return accDB.updateDEBTxan(obj);
                        });
                    }
                    // Creditors mirror the debtors: masters with no date limit, then history in
                    // the date window.
                    if (optCreditors) {
                        server_rows("Creditors", "T0.*", " FROM [CRDMaster] T0 WITH(NOLOCK) WHERE 1=1" + coWhere + brWhere, ok, err, c -> {
                            CRDMaster obj = server_row(c, CRDMaster.class);
                            if (obj.Account.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.Branch = BRANCH;
                            }
                            return accDB.updateCRDMaster(obj);
                        });
                    }
                    if (optCreditorHistory) {
                        server_rows("Creditor History", "T0.*", " FROM [CRDTxan] T0 WITH(NOLOCK) WHERE T0.[TranDate]>=" + since + coWhere + brWhere, ok, err, c -> {
                            CRDTxan obj = server_row(c, CRDTxan.class);
                            if (obj.Account.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.Branch = BRANCH;
                            }
                            return accDB.updateCRDTxan(obj);
                        });
                    }
                    // VIP members are filtered by company only, so members from every branch are
                    // imported. A VIPNo of 0 or less counts as having no key.
                    if (optVIP) {
                        server_rows("VIP Members", "T0.*", " FROM [VIPMaster] T0 WITH(NOLOCK) WHERE 1=1" + coWhere, ok, err, c -> {
                            VIPMaster obj = server_row(c, VIPMaster.class);
                            if (obj.VIPNo <= 0) return true;
                            if (obj.CO.isEmpty()) obj.CO = CO;
                            return accDB.updateVIPMaster(obj);
                        });
                    }
                    if (optVIPHistory) {
                        // VIP history filters on source branch through srcWhere, as GL history
                        // does.
                        server_rows("VIP History", "T0.*", " FROM [VIPTxan] T0 WITH(NOLOCK) WHERE T0.[TranDate]>=" + since + coWhere + srcWhere, ok, err, c -> {
                            VIPTxan obj = server_row(c, VIPTxan.class);
                            if (obj.VIPNo <= 0) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.SourceBranch = BRANCH;
                            }
                            return accDB.updateVIPTxan(obj);
                        });
                    }
                    // The Accounts tile counts as selected when any of the eight account flags is
                    // ticked.
                    server_import_done(3, "Accounts", optGL || optGLHistory || optDebtors || optDebtorHistory || optCreditors || optCreditorHistory || optVIP || optVIPHistory,
                            ok, err, allOk, allErr);
                    //endregion

                    //region "4: Stocks, Stock History, Warehouse, Stock Quick Menu"
                    ok = new StringBuilder();
                    err = new StringBuilder();
                    // Only masters with STATUS 'A' are imported. The side tables that follow use
                    // stockExists, which accepts any status except 'X', a wider set than the
                    // masters fetched here.
                    if (optStocks) {
                        server_rows("Stocks", "T0.*", " FROM [STKMaster] T0 WITH(NOLOCK) WHERE ISNULL(T0.[STATUS],'')='A'" + coWhere + brWhere, ok, err, c -> {
                            STKMaster obj = JSONObjectConvert.JSON2STOCK(c);
                            if (obj.STOCKCODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.BRANCH = BRANCH;
                            }
                            return STKDB.updateSTKMaster(obj);
                        });
                        server_rows("Stock Prices", "T0.*", " FROM [STKPrice] T0 WITH(NOLOCK) WHERE 1=1" + stockExists + coWhere + brWhere, ok, err, c -> {
                            STKPrice obj = JSONObjectConvert.JSON2STOCKPRICE(c);
                            if (obj.STOCKCODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.BRANCH = BRANCH;
                            }
                            return STKDB.updateSTKPrice(obj);
                        });
                        server_rows("Stock Sizes", "T0.*", " FROM [STKMstSizes] T0 WITH(NOLOCK) WHERE 1=1" + stockExists + coWhere + brWhere, ok, err, c -> {
                            STKMstSize obj = JSONObjectConvert.JSON2STOCKSIZE(c);
                            if (obj.STOCKCODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.BRANCH = BRANCH;
                            }
                            return STKDB.updateSTKMstSizes(obj);
                        });
                        server_rows("Stock Kits", "T0.*", " FROM [STKKitMaster] T0 WITH(NOLOCK) WHERE 1=1" + stockExists + coWhere + brWhere, ok, err, c -> {
                            STKKitMaster obj = JSONObjectConvert.JSON2KITMST(c);
                            if (obj.STOCKCODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.BRANCH = BRANCH;
                            }
                            return STKDB.updateSTKKitMaster(obj);
                        });
                        server_rows("Alternative Barcodes", "T0.*", " FROM [STKAltBarcodes] T0 WITH(NOLOCK) WHERE 1=1" + stockExists + coWhere + brWhere, ok, err, c -> {
                            STKAltBarcode obj = JSONObjectConvert.JSON2ALTBARCDOE(c);
                            if (obj.STOCKCODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.BRANCH = BRANCH;
                            }
                            return STKDB.updateSTKAltBarcodes(obj);
                        });
                        server_rows("Alternative Stock Codes", "T0.*", " FROM [STKAltStockCodes] T0 WITH(NOLOCK) WHERE 1=1" + stockExists + coWhere + brWhere, ok, err, c -> {
                            STKAltStockCode obj = JSONObjectConvert.JSON2ALTCDOE(c);
                            if (obj.STOCKCODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.BRANCH = BRANCH;
                            }
                            return STKDB.updateSTKAltStockCodes(obj);
                        });
                        server_rows("Alternative Suppliers", "T0.*", " FROM [STKAltSuppliers] T0 WITH(NOLOCK) WHERE 1=1" + stockExists + coWhere + brWhere, ok, err, c -> {
                            STKAltSuppliers obj = JSONObjectConvert.JSON2ALTSUPPLIER(c);
                            if (obj.STOCKCODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.BRANCH = BRANCH;
                            }
                            return STKDB.updateSTKAltSuppliers(obj);
                        });
                        server_rows("Stock Balances", "T0.*", " FROM [STKBalance] T0 WITH(NOLOCK) WHERE 1=1" + stockExists + coWhere + brWhere, ok, err, c -> {
                            STKBalance obj = JSONObjectConvert.JSON2STOCKBAL(c);
                            if (obj.STOCKCODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.BRANCH = BRANCH;
                            }
                            return STKDB.updateSTKBalance(obj);
                        });
                        // The reasons an adjustment document may be raised for (the adjustment terminal's picker).
                        server_list("Adjustment Reasons", "SELECT T0.* FROM [STKAdjReason] T0 WITH(NOLOCK) WHERE 1=1" + coWhere, ok, err, c -> {
                            STKAdjReason obj = server_row(c, STKAdjReason.class);
                            if (obj.Code.isEmpty()) return true;
                            return STKDB.updateSTKAdjReason(server_string(c, "CO").isEmpty() ? CO : server_string(c, "CO"), obj);
                        });
                        // Duplicate stock masters are removed only when both company and branch
                        // codes are known, and only after every stock table has been written.
                        if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                            STKDB.deleteSTKMasters_Duplicates(CO, BRANCH);
                        }
                    }
                    if (optStockHistory) {
                        // Each imported stock transaction gets OldTxan set to "N" before it is
                        // stored.
                        server_rows("Stock Transactions", "T0.*", " FROM [STKTxan] T0 WITH(NOLOCK) WHERE T0.[TranDate]>=" + since + stockExists + coWhere + brWhere, ok, err, c -> {
                            STKTxan obj = JSONObjectConvert.JSON2STOCKTXAN(c);
                            if (obj.STOCKCODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.BRANCH = BRANCH;
                            }
                            obj.OldTxan = "N";
                            return STKDB.updateSTKTxan(obj);
                        });
                    }
                    // Warehouses are stored as code masters of type SYSWH, so clearing removes
                    // only that type.
                    if (optWarehouse) {
                        // Warehouses are kept as code masters of type SYSWH (code, name).
                        if (remove_old_data) {
                            myDB.clearSysCodeMasters(CO, "SYSWH");
                        }
                        server_list("Warehouses", "SELECT T0.* FROM [SYSWH] T0 WITH(NOLOCK) WHERE 1=1" + coWhere + brWhere, ok, err, c -> {
                            SysCodeMaster obj = new SysCodeMaster(server_string(c, "CO"), "SYSWH", server_string(c, "WH"));
                            obj.DESCRIPTION = server_string(c, "WHNAME");
                            if (obj.CODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) obj.CO = CO;
                            return myDB.updateSysCodeMaster(obj);
                        });
                    }
                    if (optStockQuickMenu) {
                        // Quick scan rows are read with a fixed column list and have no key check,
                        // so every row received is passed to the store.
                        server_rows("Quick Scans", "T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[BUTTONSEQ], T0.[SPLITCODE], T0.[SHORTNAME], T0.[DESCRIPTION1], T0.[MENUCODE], T0.[ITEMTYPE], T0.[QUANTITY]",
                                " FROM [STKQuickScan] T0 WITH(NOLOCK) WHERE 1=1" + coWhere + brWhere, ok, err, c -> {
                                    STKQuickScan obj = JSONObjectConvert.JSON2QUICKSCAN(c);
                                    if (obj.CO.isEmpty()) {
                                        obj.CO = CO;
                                        obj.BRANCH = BRANCH;
                                    }
                                    return STKDB.updateSTKQuickScan(obj);
                                });
                        // The sub-menu rows use the same columns and conversion but are written
                        // through the sub-menu store method.
                        server_rows("Quick Scans Sub", "T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[BUTTONSEQ], T0.[SPLITCODE], T0.[SHORTNAME], T0.[DESCRIPTION1], T0.[MENUCODE], T0.[ITEMTYPE], T0.[QUANTITY]",
                                " FROM [STKQuickScanSubMenu] T0 WITH(NOLOCK) WHERE 1=1" + coWhere + brWhere, ok, err, c -> {
                                    STKQuickScan obj = JSONObjectConvert.JSON2QUICKSCAN(c);
                                    if (obj.CO.isEmpty()) {
                                        obj.CO = CO;
                                        obj.BRANCH = BRANCH;
                                    }
                                    return STKDB.updateSTKQuickScanSubMenu(obj);
                                });
                    }
                    // The Stocks tile counts as selected when stocks, stock history, warehouse or
                    // quick menu is ticked.
                    server_import_done(4, "Stocks", optStocks || optStockHistory || optWarehouse || optStockQuickMenu, ok, err, allOk, allErr);
                    //endregion

                    //region "5: Transaction Types, Tax, Tenders, Card Devices, Code Master, Till Masters, Documents"
                    ok = new StringBuilder();
                    err = new StringBuilder();
                    // Transaction types and taxes carry no company filter, and clearing removes
                    // all of them locally.
                    if (optTransactionTypes) {
                        if (remove_old_data) {
                            myDB.clearSysTxTps();
                        }
                        server_list("Transaction Types", "SELECT T0.* FROM [SysTxTp] T0 WITH(NOLOCK)", ok, err, c -> {
                            SysTxTp obj = server_row(c, SysTxTp.class);
                            if (obj.TXTP.isEmpty()) return true;
                            return myDB.updateSysTxTp(obj);
                        });
                    }
                    if (optTax) {
                        if (remove_old_data) {
                            myDB.clearSysTAXes();
                        }
                        server_list("Tax", "SELECT T0.* FROM [SysTAX] T0 WITH(NOLOCK)", ok, err, c -> {
                            SysTax obj = server_row(c, SysTax.class);
                            if (obj.taxCode.isEmpty()) return true;
                            return myDB.updateSysTAX(obj);
                        });
                    }
                    if (optTenders) {
                        if (remove_old_data) {
                            myDB.clearSysTenders(CO);
                        }
                        server_list("Tenders", "SELECT T0.* FROM [SysTender] T0 WITH(NOLOCK) WHERE 1=1" + coWhere, ok, err, c -> {
                            SysTender obj = server_row(c, SysTender.class);
                            if (obj.TENDERCODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) obj.CO = CO;
                            return myDB.updateSysTender(obj);
                        });
                    }
                    // Only devices whose DEFAULTMACID equals this device's GENESIS.DEVICE_ID are
                    // imported, and one issuer value is excluded.
                    if (optCardDevices) {
                        // The devices set up on the server for this device (shop2shop terminals
                        // come from the card devices screen).
                        server_list("Card Devices", "SELECT T0.* FROM [SysCardDevices] T0 WITH(NOLOCK) WHERE T0.[DEFAULTMACID]=" + Utils.QuotedStr(GENESIS.DEVICE_ID) +
                                " AND T0.[ISSUER]<>'SHOP2SHOP' " + coWhere + brWhere, ok, err, c -> {
                            SysCardDevice obj = JSONObjectConvert.JSON2CARDDEVICE(c);
                            if (obj.DEVICEID.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.BRANCH = BRANCH;
                            }
                            return myDB.updateSysCardDevice(obj);
                        });
                    }
                    // With remove_old_data, every local code master type for the company is
                    // cleared except SYSREP and SYSWH, which the sales reps and warehouse imports
                    // manage.
                    if (optCodeMaster) {
                        if (remove_old_data) {
                            for (String type : myDB.getSysCodeMasterTypes(CO)) {
                                if (!type.equals("SYSREP") && !type.equals("SYSWH")) {
                                    myDB.clearSysCodeMasters(CO, type);
                                }
                            }
                        }
                        server_list("Code Master", "SELECT T0.* FROM [SysCodeMaster] T0 WITH(NOLOCK) WHERE 1=1" + coWhere, ok, err, c -> {
                            SysCodeMaster obj = server_row(c, SysCodeMaster.class);
                            if (obj.CODE.isEmpty()) return true;
                            if (obj.CO.isEmpty()) obj.CO = CO;
                            return myDB.updateSysCodeMaster(obj);
                        });
                    }
                    // Tills and till registrations are filtered by company and branch. Rows
                    // without a till number are skipped.
                    if (optTillMasters) {
                        server_list("Till Masters", "SELECT T0.* FROM [POSTillMaster] T0 WITH(NOLOCK) WHERE 1=1" + coWhere + brWhere, ok, err, c -> {
                            POSTillMaster obj = JSONObjectConvert.JSON2TILL(c);
                            if (obj.TILLNO.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.Branch = BRANCH;
                            }
                            return myDB.updatePOSTillMaster(obj);
                        });
                        server_list("Till Registrations", "SELECT T0.* FROM [SysTillReg] T0 WITH(NOLOCK) WHERE 1=1" + coWhere + brWhere, ok, err, c -> {
                            SysTillReg obj = server_row(c, SysTillReg.class);
                            if (obj.TillNo.isEmpty()) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.Branch = BRANCH;
                            }
                            return myDB.updateSysTillReg(obj);
                        });
                    }
                    // Document headers are limited to the date window; a DocNo of 0 or less is
                    // skipped as having no key.
                    if (optDocuments) {
                        server_rows("Stock Documents", "T0.*", " FROM [STKDocHdr] T0 WITH(NOLOCK) WHERE T0.[TranDate]>=" + since + coWhere + brWhere, ok, err, c -> {
                            STKDocHdr obj = server_row(c, STKDocHdr.class);
                            if (obj.DocNo <= 0) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.BRANCH = BRANCH;
                            }
                            return DOCDB.updateSTKDocHdr(obj, false);
                        });
                        // Lines are selected through their header's date rather than their own, so
                        // a header and its lines share the same window.
                        server_rows("Stock Document Lines", "T0.*", " FROM [STKDocDet] T0 WITH(NOLOCK) WHERE EXISTS(SELECT H0.[RECID] FROM [STKDocHdr] H0 WITH(NOLOCK) WHERE H0.[CO]=T0.[CO] AND H0.[BRANCH]=T0.[BRANCH] AND H0.[TxTp]=T0.[TxTp] AND H0.[DocNo]=T0.[DocNo] AND H0.[TranDate]>=" + since + ")" + coWhere + brWhere, ok, err, c -> {
                            STKDocDet obj = server_row(c, STKDocDet.class);
                            if (obj.DocNo <= 0) return true;
                            if (obj.CO.isEmpty()) {
                                obj.CO = CO;
                                obj.BRANCH = BRANCH;
                            }
                            // A line already on the device is written over its own row.
                            STKDocDet prev = DOCDB.getSTKDocDet(obj.CO, obj.BRANCH, obj.TxTp, obj.DocNo, obj.StockCode, obj.LinkCode);
                            if (prev != null) obj.RecID = prev.RecID;
                            // When no local line matches, RecID keeps the default value server_row
                            // left it, since server_row never copies the server's RECID.
                            return DOCDB.updateSTKDocDet_ID(obj);
                        });
                    }
                    server_import_done(5, "Others", optTransactionTypes || optTax || optTenders || optCardDevices || optCodeMaster || optTillMasters || optDocuments,
                            ok, err, allOk, allErr);
                    //endregion

                    GENESIS.API_LICENSE_SKIP = bkpLicense;

                    // Code "0" means no group added an error. The message is the combined success
                    // lines, or the fallback text when nothing was reported.
                    if (allErr.toString().isEmpty()) {
                        P.put(0, "0");
                        P.put(1, allOk.toString().isEmpty() ? "Done, Noting Found To Imported" : allOk.toString());
                    } else {
                        // Code "X" carries the errors at key 1 and whatever did succeed at key 2.
                        P.put(0, "X");
                        P.put(1, allErr.toString());
                        P.put(2, allOk.toString());
                    }
                } catch (Exception e) {
                    // Any exception thrown outside the per-row handlers ends the run with code
                    // "E-0006" and the exception's message; groups that had already finished keep
                    // their tile reports.
                    e.fillInStackTrace();
                    P.put(0, "E-0006");
                    P.put(1, e.getMessage());
                    P.put(2, "");
                }
                return P;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(SparseArray<String> P) {
                            // The progress status is hidden before any result is shown.
                            curActivity.dlg.StatusView(false, "");
                            try {
                                String Code = Utils.Number_Map_String(P, 0);
                                String Message = Utils.Number_Map_String(P, 1);
                                String Done = Utils.Number_Map_String(P, 2);

                                // Parameters are reloaded whatever the outcome, since a partly
                                // failed import may still have written parameters or branches.
                                if (reloadParams) {
                                    GENESIS.LoadLocalParameters(curActivity);
                                }

                                // On a clean run the summary goes into lblInfo. With
                                // close_after_import the activity returns RESULT_OK with Status
                                // "0" and an empty Message; otherwise a success dialog shows the
                                // summary.
                                if (Code.equalsIgnoreCase("0")) {
                                    lblInfo.setText(Utils.fromHtml(Message));
                                    if (close_after_import) {
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("Status", "0");
                                        returnIntent.putExtra("Message", "");
                                        curActivity.setResult(RESULT_OK, returnIntent);
                                        curActivity.finish();
                                    } else {
                                        curActivity.dlg.SuccessDialog(Message);
                                    }
                                } else {
                                    // On failure, lblInfo shows the successes when there were any,
                                    // otherwise the error text, and the error dialog shows the
                                    // errors.
                                    lblInfo.setText(Utils.fromHtml(Done.isEmpty() ? Message : Done));
                                    curActivity.dlg.ErrorDialog(Message);
                                }
                            } catch (Exception e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable T) {
                            // Reached if the background callable itself throws past its own catch;
                            // the status is cleared so the screen does not stay busy.
                            curActivity.dlg.StatusView(false, "");
                            curActivity.dlg.ErrorDialog(T.getMessage());
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } catch (Exception e) {
            // Covers failures while setting up the background work, before any result can arrive.
            curActivity.dlg.StatusView(false, "");
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Reports one group of server_import to its tile and adds its lines to the run's summary. A
     * group with nothing ticked is reported as not selected.
     */
    void server_import_done(int direction, String title, boolean selected, StringBuilder ok, StringBuilder err,
                            StringBuilder allOk, StringBuilder allErr) {
        // An unticked group is sent an empty error and a "Not Selected" success, so by
        // StatusUpdate's rule its tile shows the success icon. Its lines are not added to the
        // totals, so it cannot affect the final code.
        if (!selected) {
            StatusUpdate(direction, "", "<strong>" + title + "</strong> Not Selected For Import.");
            return;
        }
        // A ticked group that produced no success line gets the fallback text, so its tile still
        // shows a success message unless it has errors.
        String success = ok.toString().isEmpty() ? "<strong>" + title + "</strong> Done, Noting Found To Imported" : ok.toString();
        StatusUpdate(direction, err.toString(), success);
        // The group's lines join the run totals, which decide between codes "0" and "X" in
        // server_import.
        allOk.append(ok);
        allErr.append(err);
    }
}
