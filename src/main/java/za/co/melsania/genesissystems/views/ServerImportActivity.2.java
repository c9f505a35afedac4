package za.co.melsania.genesissystems.views;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.printers.MyPrinter;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.SpAppProfiles;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

public class ServerImportActivity extends MyAppActivity {
    hubDB myDB;
    MyPrinter mPRINT;
    private MyAppActivity curActivity;
    private TextView vwCompany;
    private TextView vwUsers;
    private TextView vwAccess;
    private TextView vwOthers;
    private TextView vwAccounts;
    private TextView vwStocks;
    private boolean isAllChecked = true;
    /**
     * Runs parallel to import_items: entry i holds the tick state of row i in the checklist. btnOk
     * reads this array, not the ListView's own checked state.
     */
    final boolean[] checked_imports = new boolean[import_items.length];
    boolean optCompanyAndBranches;
    boolean optUsers;
    boolean optParametersAndAccess;
    boolean optDebtors;
    boolean optDebtorHistory;
    boolean optCreditors;
    boolean optCreditorHistory;
    boolean optStocks;
    boolean optStockHistory;
    boolean optStockQuickMenu;
    boolean optTransactionTypes;
    boolean optTax;
    boolean optTenders;
    boolean optCardDevices;
    boolean optWarehouse;
    boolean optCodeMaster;
    boolean optCashiers;
    boolean optSalesReps;
    boolean optGL;
    boolean optGLHistory;
    boolean optVIP;
    boolean optVIPHistory;
    boolean optDocuments;

    boolean optTillMasters = false;

    boolean remove_old_data = false;
    private Drawable success = null;
    private Drawable error = null;
    String company_success_msg = "";
    String company_error_msg = "";
    String user_success_msg = "";
    String user_error_msg = "";
    String access_success_msg = "";
    String access_error_msg = "";
    String other_success_msg = "";
    String other_error_msg = "";
    String accounts_success_msg = "";
    String accounts_error_msg = "";
    String stocks_success_msg = "";
    String stocks_error_msg = "";

    documentDB DOCDB;
    accountDB accDB;
    stockDB STKDB;
    TextView lblSubTitle;

    boolean has_errors = false;

    private boolean activate_secondary_screen = true;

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
