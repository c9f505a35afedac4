package za.co.melsania.standalonestock.views.stk;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;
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
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKEnquiryHistory;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKMstSize;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.control.Samba2FileSystem;
import za.co.melsania.standalonestock.views.widgets.AltCodesAdapter;
import za.co.melsania.standalonestock.views.widgets.BarcodeAdapter;
import za.co.melsania.standalonestock.views.widgets.ImageAdapter;

public class StockViewActivity extends MyAppActivity {

    //views
    private View pnlBarcodes;
    private View pnlAltCodes;
    private FloatingActionMenu vwTools;

    //Var
    private String cost_parameter = "A";
    //Controls
    private ListView lstBarcodes;
    private ListView lstAltCodes;

    //Others
    hubDB myDB;
    stockDB stockDB;
    accountDB ACCDB;
    GenesisDialog dialog_;

    private LOCAL_SESSION session;
    private MyAppActivity curActivity = null;

    List<STKMstSize> stocksize = new ArrayList<>();
    List<STKAltBarcode> barcodes = new ArrayList<>();
    List<STKAltStockCode> altStockCodes = new ArrayList<>();
    List<STKBalance> balance = new ArrayList<>();

    //Objects
    private STKMaster STOCK;

    double VATRATE = 0.00;

    /**
     * Reloads the alternative codes of the current STOCK and rebinds a new adapter. The panel is
     * hidden when the list is empty. The click handler reads altStockCodes by position, so the
     * field must be replaced before the adapter is built, keeping both on the same list.
     */
    void RefreshAltCodes() {

        altStockCodes = stockDB.getSTKAltStockCodes(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE);

        if (!altStockCodes.isEmpty()) {
            AltCodesAdapter adapter = new AltCodesAdapter(curActivity, altStockCodes);
            lstAltCodes.setAdapter(adapter);

            adapter.setOnBtnClickListener((btn, position) -> {

                try {

                    STKAltStockCode item = altStockCodes.get(position);

                    // Rows with a null item or an empty ALTCODE are ignored. Nothing is deleted
                    // and no trigger is written for them.
                    if (item != null && !item.ALTCODE.isEmpty()) {

                        // The local row is removed by RECID first. The trigger then records the
                        // delete under the current profile's CO and BRANCH, not STOCK's.
                        stockDB.deleteSTKAltStockCodes(item.RECID);

                        myDB.createAppTrigger(GENESIS.CurrentProfile.CO,
                                GENESIS.CurrentProfile.BRANCH,
                                "STKALTCODE",
                                "DELETE",
                                "",
                                item.ALTCODE,
                                item.STOCKCODE,
                                item.LINKCODE,
                                "",
                                "",
                                "");

                        // Rebuilds the list and adapter from the database. When the last code is
                        // removed the panel goes GONE.
                        RefreshAltCodes();

                    }

                } catch (Exception ex) {
                    // Only the stack trace is refreshed and nothing is logged. The user sees just
                    // the error dialog.
                    ex.fillInStackTrace();
                    dlg.ErrorDialog("Whoops, failed to remove alternative code!");
                }

            });

            pnlAltCodes.setVisibility(View.VISIBLE);

        } else
            pnlAltCodes.setVisibility(View.GONE);
    }

    /**
     * Same flow as RefreshAltCodes, but for alternative barcodes. An empty result hides
     * pnlBarcodes.
     */
    void RefreshBarcodes() {

        barcodes = stockDB.getSTKAltBarcodes(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE);

        if (!barcodes.isEmpty()) {

            BarcodeAdapter adapter = new BarcodeAdapter(curActivity, barcodes);
            lstBarcodes.setAdapter(adapter);

            adapter.setOnBtnClickListener((btn, position) -> {

                try {

                    STKAltBarcode item = barcodes.get(position);

                    // Items with an empty BARCODE are skipped, so only real barcodes are deleted
                    // and reported.
                    if (item != null && !item.BARCODE.isEmpty()) {

                        stockDB.deleteSTKAltBarcodes(item.RECID);

                        myDB.createAppTrigger(GENESIS.CurrentProfile.CO,
                                GENESIS.CurrentProfile.BRANCH,
                                "STKALTBAR",
                                "DELETE",
                                "",
                                item.BARCODE,
                                item.STOCKCODE,
                                item.LINKCODE,
                                "",
                                "",
                                "");

                        // Reloads after the delete so the adapter never keeps a removed row.
                        RefreshBarcodes();

                    }

                } catch (Exception ex) {
                    ex.fillInStackTrace();
                    dlg.ErrorDialog("Whoops, failed to remove alternative barcode!");
                }

            });

            pnlBarcodes.setVisibility(View.VISIBLE);

        } else
            pnlBarcodes.setVisibility(View.GONE);
    }

    /**
     * Fetches image URLs on the io scheduler and shows them on the main thread. A failed fetch is
     * swallowed and yields an empty list, so the user sees "No Images Found!!" rather than the
     * error text.
     */
    private void ViewStockImages(String StockCode, String LinkCode) {
        //ViewSTKAttachments
        dlg.StatusView(true, "Loading <b>Images</b>...");
        Observable.fromCallable(() -> {

            List<String> STK_ATTACHMENTS = new ArrayList<>();

            try {
                STK_ATTACHMENTS = GENESIS.connection.GetStockImages_URL(StockCode, LinkCode, 800);
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }

            return STK_ATTACHMENTS;

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<String>>() {

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull List<String> response) {
                        dlg.StatusView(false, "");

                        try {

                            if (!response.isEmpty()) {

                                GenesisDialog mbox = new GenesisDialog(curActivity, 17);
                                mbox.setContentView(R.layout.dialog_imageslider);

                                TextView title = mbox.findViewById(R.id.title);
                                ViewPager viewPage = mbox.findViewById(R.id.viewPage);
                                ImageButton btnClose = mbox.findViewById(R.id.btnClose);

                                btnClose.setOnClickListener(view -> mbox.dismiss());

                                ImageAdapter pageAdapter = new ImageAdapter(curActivity, response);
                                viewPage.setAdapter(pageAdapter);

                                // The title prefers LinkCode and falls back to StockCode only when
                                // LinkCode is empty.
                                if (!LinkCode.isEmpty()) {
                                    title.setText(Utils.fromHtml("CODE: " + LinkCode));
                                } else {
                                    title.setText(Utils.fromHtml("CODE: " + StockCode));
                                }

                                mbox.show();

                            } else {
                                dlg.ErrorDialog("No Images Found!!");
                            }

                        } catch (Exception ex) {
                            dlg.ErrorDialog(ex.getMessage());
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

    void CloseTools() {
        vwTools.close(true);
    }

    /**
     * Opens the network folder setup, prefilled from SYSTEM_SETTINGS keys 60 to 64 (host,
     * username, password, domain, share name). Missing values show as "".
     */
    void actSettingPFI() {

        CloseTools();

        String host = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 60), "");
        String username = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 61), "");
        String password = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 62), "");
        String domain = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 63), "");
        String sharename = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 64), "");

        // The dialog is created once and reused. Setting the content view again on every call
        // gives fresh views, so the listeners below bind to the current fields.
        if (dialog_ == null) dialog_ = new GenesisDialog(curActivity, 17);

        dialog_.setContentView(R.layout.dialog_samba_setup);

        TextView title = dialog_.findViewById(R.id.title);
        TextInputEditText txtHost = dialog_.findViewById(R.id.txtHost);
        TextInputEditText txtShareName = dialog_.findViewById(R.id.txtShareName);
        TextInputEditText txtUsername = dialog_.findViewById(R.id.txtUsername);
        TextInputEditText txtPassword = dialog_.findViewById(R.id.txtPassword);
        TextInputEditText txtDomain = dialog_.findViewById(R.id.txtDomain);

        TextView message = dialog_.findViewById(R.id.message);
        ImageButton btnClose = dialog_.findViewById(R.id.btnClose);

        btnClose.setOnClickListener(view -> dialog_.dismiss());

        message.setText(Utils.fromHtml("Setup PFI Network Folder:"));

        Button btn = dialog_.findViewById(R.id.button);

        txtHost.setText(host);
        txtShareName.setText(sharename);
        txtUsername.setText(username);
        txtPassword.setText(password);
        txtDomain.setText(domain);

        btn.setOnClickListener(view -> {

            //Test Connection
            try {
                // requireNonNull throws when a field has no text. The outer catch then shows the
                // message and dismisses the dialog.
                String newHost = Objects.requireNonNull(txtHost.getText()).toString();
                String newUsername = Objects.requireNonNull(txtUsername.getText()).toString();
                String newPassword = Objects.requireNonNull(txtPassword.getText()).toString();
                String newDomain = Objects.requireNonNull(txtDomain.getText()).toString();
                String newSharename = Objects.requireNonNull(txtShareName.getText()).toString();

                dlg.StatusView(true, "Testing Connections..");

                Observable.fromCallable(() -> {

                    SparseArray<String> data = new SparseArray<>();

                    try {

                        // Settings are written only after open and close both succeed. A failed
                        // connection leaves the stored values unchanged and returns the exception
                        // message.
                        Samba2FileSystem FileSystem =
                                new Samba2FileSystem(newHost, newDomain, newUsername, newPassword, newSharename);

                        FileSystem.open();

                        FileSystem.close();

                        // Same keys 60 to 64 as read above. GENESIS.ini then reloads so
                        // SYSTEM_SETTINGS holds the new values.
                        myDB.updateAppParam("SYS", "SYS", 60, newHost);
                        myDB.updateAppParam("SYS", "SYS", 61, newUsername);
                        myDB.updateAppParam("SYS", "SYS", 62, newPassword);
                        myDB.updateAppParam("SYS", "SYS", 63, newDomain);
                        myDB.updateAppParam("SYS", "SYS", 64, newSharename);

                        //Reload settings
                        GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);

                        // Key 0 holds "0" on success or an error code otherwise. Key 1 holds the
                        // message shown to the user.
                        data.put(0, "0");
                        data.put(1, "Ready For " + host + "/" + sharename);

                        return data;

                    } catch (Exception e) {
                        e.fillInStackTrace();
                        data.put(0, "E-0006");
                        data.put(1, e.getMessage());
                        return data;
                    }

                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>() {

                            @Override
                            public void onSubscribe(@NonNull Disposable d) {

                            }

                            @Override
                            public void onNext(@NonNull SparseArray<String> response) {
                                dlg.StatusView(false, "");

                                try {
                                    String ret = Utils.Number_Map_String(response, 0);
                                    String msg = Utils.Number_Map_String(response, 1);

                                    // The dialog is dismissed only on success, so after a failure
                                    // the user can edit the fields and test again.
                                    if (ret.equalsIgnoreCase("0")) {
                                        dialog_.dismiss();
                                        dlg.SuccessDialog(msg);
                                    } else
                                        dlg.ErrorDialog(msg);


                                } catch (Exception e) {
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

            } catch (Exception e) {
                dlg.ErrorDialog(e.getMessage());
                dialog_.dismiss();
            }

        });

        title.setText(Utils.fromHtml("PFI Folder:"));

        // Clears any status view still showing before the dialog appears.
        dlg.StatusView(false, "");
        dialog_.show();

    }

    //Setup activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_view);

        // Any setup failure is shown as an error dialog, and the activity stays open.
        try {

            Binding();

            // curActivity is used as the context for the adapters and dialogs created later.
            curActivity = this;
            session = new LOCAL_SESSION(this);
            myDB = new hubDB(this);
            stockDB = new stockDB(this);
            ACCDB = new accountDB(this);

            // DB_INI runs only after all three database helpers exist.
            DB_INI();

            loadHeader_Controls();

            loadMain_Controls();

        } catch (Exception ex) {
            ex.fillInStackTrace();
            dlg.ErrorDialog(ex.getMessage());
        }

    }

    @Override
    public void onBackPressed() {
        // Back press goes through Out() instead of the default finish.
        Out();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RegisterNetworkCheck();
    }

    /**
     * Registers the receiver and starts the service only when setting 70 is "Y". From API 33
     * (TIRAMISU) a runtime receiver must be registered with an explicit export flag.
     */
    void RegisterNetworkCheck() {

        try {

            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                IntentFilter intentFilter = new IntentFilter("network_status");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(networkStatusReceiver, intentFilter, RECEIVER_EXPORTED);
                } else
                    registerReceiver(networkStatusReceiver, intentFilter);

                startService(new Intent(this, NetworkCheckService.class));
            }

        } catch (Exception ex) {
            // Failures are ignored. The screen still works, just without network status updates.
            ex.fillInStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {

            // Uses the same condition as RegisterNetworkCheck, so the receiver and service are
            // removed only when that setting is on. Exceptions are swallowed.
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                unregisterReceiver(networkStatusReceiver);
                stopService(new Intent(this, NetworkCheckService.class));
            }

        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Loads the VAT rate, balances, sizes and cost parameter off the main thread. RefreshMethod
     * runs only when key 0 is "0".
     */
    protected void SetupPage() {
        //SetupPage
        dlg.StatusView(true, "Please Wait...");

        Observable.fromCallable(() -> {

            SparseArray<String> data = new SparseArray<>();

            try {

                // VATRATE stays 0.00 until this completes.
                VATRATE = Utils.sld_GetVATRate(myDB, STOCK.VATCODE);

                balance = stockDB.getSTKBalances(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE);

                stocksize = stockDB.getSTKMstSizes(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE);

                // Replaces the "A" default with company parameter 3.
                cost_parameter = Utils.Number_Map_String(GENESIS.CO_Param, 3);

                data.put(0, "0");
                data.put(1, "Ready!!");
                return data;

            } catch (Exception e) {
                e.fillInStackTrace();
                data.put(0, "E-0006");
                data.put(1, e.getMessage());
            }

            return data;

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull SparseArray<String> response) {

                        dlg.StatusView(false, "");

                        try {

                            String ret = Utils.Number_Map_String(response, 0);
                            String msg = Utils.Number_Map_String(response, 1);

                            // An empty result code is treated as a failure, the same as any
                            // non-"0" code.
                            if (!ret.isEmpty()) {
                                if (ret.equalsIgnoreCase("0"))
                                    RefreshMethod();
                                else
                                    dlg.ErrorDialog(msg);
                            } else
                                dlg.ErrorDialog(msg);

                        } catch (Exception e) {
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
     * Sends the history header to the server. STATUS becomes "9" on a "0" reply and "0" otherwise,
     * and the local history row is updated in both cases. If onError fires instead, the row is not
     * updated.
     */
    protected void SaveRecord(STKEnquiryHistory HEADER) {
        //SaveRecord
        dlg.StatusView(true, "Please Wait...");

        Observable.fromCallable(() -> {

            SparseArray<String> data = new SparseArray<>();

            try {

                // The server's reply is returned as is and read with the same keys 0 and 1 as the
                // local error result.
                return GENESIS.connection.SavePOSDeviceTxans(HEADER);

            } catch (Exception e) {
                e.fillInStackTrace();
                data.put(0, "E-0006");
                data.put(1, e.getMessage());
            }

            return data;

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull SparseArray<String> response) {

                        dlg.StatusView(false, "");

                        try {

                            String ret = Utils.Number_Map_String(response, 0);
                            String msg = Utils.Number_Map_String(response, 1);

                            if (ret.equalsIgnoreCase("0")) {
                                HEADER.STATUS = "9";
                                dlg.SuccessDialog(msg);
                            } else {

                                HEADER.STATUS = "0";
                                dlg.ErrorDialog(msg);
                            }

                            myDB.updateSTKEnquiryHistory(HEADER);

                        } catch (Exception e) {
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

}
