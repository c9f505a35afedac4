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

public class ServerImportActivity extends MyAppActivity {

    private MyAppActivity curActivity;
    private boolean activate_secondary_screen = true;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;

    private TextView vwNetworkStatus, vwCompany, vwUsers, vwAccess, vwOthers, vwAccounts;
    TextView lblSubTitle;
    private TextView vwStocks;
    boolean optTransactionTypes,optVIP,optDebtors,optTax,optWarehouse,optTenders,optCardDevices,optCashiers,optTillMasters,optDocuments;
    boolean optGL,optGLHistory,optVIPHistory,optDebtorHistory,optCreditorHistory,optStockHistory;
    boolean optStocks,optStockQuickMenu,optUsers,optCompanyAndBranches,optCreditors,optParametersAndAccess,IMPORT_ALL_BRANCHES;
    boolean optCodeMaster,optSalesReps;

    private SubDisplayActivity presentation;
    private TextView lblInfo;

    private boolean isAllChecked = true;

    hubDB myDB;
    documentDB DOCDB;
    accountDB accDB;
    stockDB STKDB;

    MyPrinter mPRINT;


    /**
     * Index order matters: checked_imports[i] holds the choice for import_items[i], so an item
     * must be added or removed in both places together.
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
     * Sized from import_items, so it always has one flag per label. All flags start false.
     */
    final boolean[] checked_imports = new boolean[import_items.length];

    boolean remove_old_data = false,close_after_import = false;

    private Drawable success=null,error=null;
    /**
     * These start as "" rather than null so the isEmpty() checks in the tile click handlers never
     * need a null guard.
     */
    String company_success_msg="",company_error_msg="";
    String user_success_msg="",user_error_msg="";
    String access_success_msg="",access_error_msg="";
    String other_success_msg="",other_error_msg="";
    String accounts_success_msg="",accounts_error_msg="";
    String stocks_success_msg="",stocks_error_msg="";

    boolean has_errors = false;

    /**
     * Needs vwNetworkStatus to be bound by loadMain_Controls first. Before that it returns without
     * doing anything.
     */
    void IniStatus(){
        if (vwNetworkStatus==null){
            return;
        }

        // The check runs on an io thread and the views are updated on the main thread. Result
        // codes: 2 means there is a network and GENESIS.connection is online, 1 means there is a
        // network but no live connection, 0 means no network, and -1 means the check threw.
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
                        curActivity.dlg.StatusView(false,"");
                        try {
                            // Codes 0 and -1 both fall to default, so a failed check is shown the
                            // same way as no network.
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
                                default:
                                    vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity,R.drawable.cloud_error_32), null, null);
                                    vwNetworkStatus.setText("Offline");
                                    vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity,R.color.colorRed));
                            }
                        }catch (Exception e){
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
     * Uses the same three display states as IniStatus: Online, Connected and Offline. Only the
     * "network_status" action is handled, and the action is compared without regard to case.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction() != null) {
                    if (intent.getAction().equalsIgnoreCase("network_status")) {
                        // connection status
                        boolean connected = intent.getBooleanExtra("connected", false);
                        // Missing extras default to false, so a broadcast without them shows
                        // Offline.
                        boolean s2swsconnected = intent.getBooleanExtra("server_reachable", false);
                        // Broadcasts can arrive before loadMain_Controls has bound the view.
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
     * The caller gets RESULT_OK with Status "707" whenever the power button closes the screen.
     */
    void Out() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status", "707");
        curActivity.setResult(RESULT_OK, returnIntent);
        curActivity.finish();
    }

    /**
     * An extra only overrides the field's default when its key is present. Without extras,
     * close_after_import stays false and IMPORT_ALL_BRANCHES stays false.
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

        // Each reload runs only when GENESIS reports that it is needed. The full re-init comes
        // before the parameter reload.
        if (GENESIS.NeedsRestart()){
            GENESIS.ini(curActivity,GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
        }

        if (GENESIS.NeedsParamRestart()){
            GENESIS.LoadLocalParameters(curActivity);
        }
    }

    void SetupSecondaryDisplay(){
        if (!activate_secondary_screen){
            return;
        }

        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if(displayManager != null) {
            Display[] displays = displayManager.getDisplays();

            // With fewer than two displays, any existing presentation is dismissed and no listener
            // is registered.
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
            // Passing a null handler means callbacks arrive on the looper of the calling thread.
            // Every change to a display, including its addition or removal, goes to
            // updateDisplays.
            displayManager.registerDisplayListener(displayListener, null);

            // The display at index 1 is taken as the secondary screen. Any further displays are
            // ignored.
            Display secondaryDisplay = displays[1];

            if (presentation == null) {
                presentation = new SubDisplayActivity(this,secondaryDisplay);
                presentation.show();
            }else {
                // The presentation is recreated only when the secondary display's id has changed.
                // Otherwise the existing one is kept.
                if (presentation.getDisplay().getDisplayId() != secondaryDisplay.getDisplayId()) {
                    presentation.dismiss();
                    presentation = new SubDisplayActivity(this,secondaryDisplay);
                    presentation.show();
                }
            }
        }

    }

    /**
     * Each step has its own try block, so a failing dismiss does not stop the listener from being
     * unregistered. The presentation field is not cleared here.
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
     * When presentation is null, only the LCD lines are updated. Every exception is swallowed, so
     * a display failure never reaches the caller.
     */
    private void updateDisplays() {
        try {
            if (GENESIS.CurrentProfile!=null) {
                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            String title = "Welcome To " + GENESIS.CurrentProfile.Name;
                            // The title is HTML. For example, Name "Main" and S2SCODE "A1" render
                            // as "Welcome To Main", then a line break, then "Shop Code: A1" with
                            // the code in bold.
                            title += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                            presentation.updateTitle(Utils.fromHtml(title));

                            // The image is only pushed when system setting 905 equals "Y",
                            // ignoring case.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }

                            presentation.show();
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                }

                // The LCD always gets the welcome text, whether or not a secondary screen is
                // active.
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

    void loadHeader_Controls() {
        ImageView btnPower = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);
        lblSubTitle = findViewById(R.id.lblSubTitle);

        String app_title = curActivity.getResources().getString(R.string.app_name);
        txtHeader.setText(Utils.fromHtml(app_title));

        // The power button leaves through Out, so the caller always receives the Status result.
        btnPower.setOnClickListener(v -> Out());

        if (GENESIS.CurrentProfile!=null) {
            String co = GENESIS.CurrentProfile.CO;
            String branch = GENESIS.CurrentProfile.BRANCH;

            String curr = GENESIS.CurrentProfile.Name;
            // Assumes BRANCH is non-null. An empty branch adds no bracket.
            if (!branch.isEmpty()) {
                curr += "[" + branch + "]";
            }

            // Relies on INI having already read IMPORT_ALL_BRANCHES. For example, Name "Main",
            // branch "01" and all branches selected gives "Main[01]*".
            if (GENESIS.CurrentProfile.PROFILE_GROUP.equalsIgnoreCase("GENESIS") || IMPORT_ALL_BRANCHES){
                curr += "*";
            }

            lblSubTitle.setText(Utils.fromHtml("Import: <strong>" + curr + "</strong>"));

        } else {
            lblSubTitle.setText(Utils.fromHtml("Imports"));
        }
    }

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

        // Every status tile follows the same rule. When both messages are set, the error is shown
        // first and the success appears when that dialog closes. Otherwise whichever message is
        // non-empty is shown, and nothing is shown when both are empty.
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

        // Runs only after vwNetworkStatus is bound above, because IniStatus returns early while it
        // is null.
        IniStatus();
        PromptOptions();
    }


    /**
     * Builds and shows the import checklist dialog. Nothing is imported until OK is pressed, which
     * converts the ticks into the opt* flags and calls server_import.
     */
    void PromptOptions() {
        curActivity.dlg.StatusView(false, "");
        final GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_import_check);
        TextView title = (TextView) dialog.findViewById(R.id.title);


        final ListView checklist = (ListView) dialog.findViewById(R.id.listViewChecklist);
        ImageButton btnCloseMe = (ImageButton) dialog.findViewById(R.id.btnClose);
        Spinner spProfiles = (Spinner) dialog.findViewById(R.id.spProfiles);
        View vwProfiles = dialog.findViewById(R.id.vwProfiles);
        btnCloseMe.setOnClickListener(v -> dialog.dismiss());

        Switch swtCheck = (Switch) dialog.findViewById(R.id.swtCheck);

        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);

        Button btnSelectAll = (Button) dialog.findViewById(R.id.btnSelectAll);
        // A profile picked in the spinner replaces GENESIS.CurrentProfile. With no selection, the
        // existing current profile is kept.
        btnOk.setOnClickListener(v -> {
            AppProfile o = (AppProfile) spProfiles.getSelectedItem();
            if (o != null) {
                GENESIS.CurrentProfile = o;
            }

            if (GENESIS.CurrentProfile != null) {
                String cmpnyCODE = GENESIS.CurrentProfile.CO;
                String branchCODE = GENESIS.CurrentProfile.BRANCH;
                String ttle = GENESIS.CurrentProfile.Name;
                // The branch is appended only when a company code is set. Example: Name "Main", CO
                // "01", BRANCH "B2" gives "Main[B2]". With CO "" it gives just "Main".
                if (!cmpnyCODE.isEmpty()) {
                    ttle = ttle + "[" + branchCODE + "]";
                }

                lblSubTitle.setText(Utils.fromHtml("Import: <strong>" + ttle + "</strong>"));
            } else {
                lblSubTitle.setText(Utils.fromHtml("Imports"));
            }

            dialog.dismiss();
            // Every flag is cleared before the ticks are read, so an option from an earlier run of
            // the dialog never carries into this import.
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

            // Each ticked row is matched to its flag by its label text, ignoring case, so a row at
            // index i counts only if import_items[i] equals one of these labels exactly. A renamed
            // or added label sets no flag, and nothing reports it. "GL" and "GL History" stay
            // separate because the comparison is whole-string. "Sales Reps." must keep its
            // trailing period.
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
            // The switch is read only at confirm time, before server_import starts.
            remove_old_data = swtCheck.isChecked();
            server_import();
        });

        List<AppProfile> profiles = myDB.getAppProfiles(GENESIS.CURRENT_APPID);
        SpAppProfiles proAdapter = new SpAppProfiles(curActivity, R.layout.combo_item, R.id.txtTitle, profiles);
        spProfiles.setAdapter(proAdapter);
        // The profile picker is shown only when there is a choice. With one profile it is
        // pre-selected and hidden.
        if (profiles.size() > 1) {
            vwProfiles.setVisibility(View.VISIBLE);
        } else {
            spProfiles.setSelection(0);
            vwProfiles.setVisibility(View.GONE);
        }

        ArrayAdapter adapter = new ArrayAdapter(this,

                android.R.layout.simple_list_item_multiple_choice, import_items);
        checklist.setAdapter(adapter);
        // A row click flips only the array entry for that position. Select All and the reset loop
        // also call setItemChecked to keep the visible rows in step.
        checklist.setOnItemClickListener((parent, view, position, id) -> checked_imports[position] = !checked_imports[position]);
        title.setText(Utils.fromHtml("Import Checklist"));
        // Each press inverts the select-all state and pushes it to both the array and the rows.
        // The button label then names the next action.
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

        // Each time the dialog opens, every row is reset to the current select-all state.
        // Individual ticks from a previous opening are lost. isAllChecked starts true, so on first
        // open everything is ticked.
        for (int i = 0; i < checked_imports.length; i++) {
            checked_imports[i] = isAllChecked;
            checklist.setItemChecked(i, isAllChecked);
        }

        if (isAllChecked) {
            btnSelectAll.setText("Deselect All");
        } else {
            btnSelectAll.setText("Select All");
        }

        // The status view is hidden again once the dialog is on screen, as well as before and
        // after show().
        dialog.setOnShowListener(dialog1 -> {
            curActivity.dlg.StatusView(false, "");
        });

        dialog.show();

        curActivity.dlg.StatusView(false, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_import);
        try {
            curActivity = this;

            // Each helper is created only if not already set, so a repeated onCreate on the same
            // instance reuses it.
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

            // Setting 904 equal to "Y" (any case) turns the secondary screen on; any other value
            // turns it off. This must be decided before SetupSecondaryDisplay runs.
            String vActivateSCSecondScreen="";
            vActivateSCSecondScreen= Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904);
            if(vActivateSCSecondScreen.equalsIgnoreCase("Y"))
            {
                activate_secondary_screen=true;
            }else {
                activate_secondary_screen=false;
            }

            SetupSecondaryDisplay();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            // A failure anywhere above is shown to the user. RegisterRabbitMQ below still runs
            // afterwards.
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
        RegisterRabbitMQ();

        try{
            // From API 33 the back gesture is routed to Out() through the dispatcher.
            // onBackPressed covers older versions.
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

    @Override
    public void onBackPressed() {
        Out();
    }



    @Override
    protected void onResume() {
        super.onResume();
        RegisterNetworkCheck();
        updateDisplays();
    }

    /**
     * Registers the status receiver and starts the checker only when setting 70 is "Y". onPause
     * undoes both under the same test.
     */
    void RegisterNetworkCheck() {
        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                IntentFilter filter = new IntentFilter("network_status");
                // From API 33 a receiver flag is passed explicitly, because apps targeting Android
                // 14 or later must declare whether a context-registered receiver is exported.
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

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // If setting 70 changed between resume and pause, unregisterReceiver throws for an
            // unregistered receiver. The catch absorbs that.
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                unregisterReceiver(networkStatusReceiver);
                stopService(new Intent(this, NetworkCheckService.class));
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

    }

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


        // The service is stopped here too, regardless of setting 70, so it does not outlive the
        // activity.
        try {
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Records the result of one import group and refreshes all six status icons. direction picks
     * the group: 0 company, 1 users, 2 access, 3 accounts, 4 stocks, 5 others. Any other value
     * changes no messages and only redraws the icons. Both message strings must be non-null, or
     * the isEmpty checks below throw and the remaining icons are left unchanged.
     */
    public void StatusUpdate(final int direction, final String err_msg, final String success_msg) {
        try {
            // The views are touched only on the main thread, so callers may report from a worker
            // thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                try {
                    // has_errors is recomputed over all six groups on every call, not just the
                    // group just reported.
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

                    // A group shows success only when it has no error text and some success text.
                    // A group not yet reported (both empty) shows the error icon and sets
                    // has_errors.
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
}
