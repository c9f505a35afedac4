/*
 * Shows one stock item, received as the "STKMASTER" intent extra, and lets the user edit its
 * details, prices, costs, alternative barcodes and alternative stock codes in the local stockDB,
 * hubDB and accountDB stores. onCreate binds the views and ends in SetupPage, which loads the VAT
 * rate, balances, sizes and cost parameter on an io thread and then has RefreshMethod redraw every
 * panel on the main thread. RefreshPrices, RefreshAltCodes and RefreshBarcodes re-read their own
 * lists from stockDB each time they run. A successful save writes the local row and then records
 * an app trigger through hubDB.createAppTrigger, and price and detail saves also call
 * Utils.RegisterOnceServerWork. actImportRecord pulls this item's rows from the server in pages of
 * 1000, and actExtractPFIFile writes one price as I1 and M1 files and copies them to a network
 * share whose settings actSettingPFI tests and stores; the STOCK field and the shared dialog_ are
 * the state most methods read and replace.
 */
package za.co.melsania.standalonestock.views.stk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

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
import za.co.melsania.genesissystems.model.STKCprDet;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKMstSize;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;
import android.util.SparseArray;
import android.widget.Spinner;
import com.google.android.material.textfield.TextInputEditText;
import java.util.Date;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.SysAudit;
import za.co.melsania.genesissystems.model.SysCodeMaster;
import za.co.melsania.standalonestock.views.widgets.spSysCodeMasterAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.model.STKDailyStats;
import za.co.melsania.genesissystems.model.STKKitMaster;
import za.co.melsania.genesissystems.model.STKTxan;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import org.json.JSONArray;
import org.json.JSONObject;
import za.co.melsania.standalonestock.control.Samba2FileSystem;
import za.co.melsania.standalonestock.views.widgets.StkPriceAdapter;
import android.widget.Switch;
import za.co.melsania.genesissystems.model.CRDMaster;
import za.co.melsania.genesissystems.model.STKBrand;
import za.co.melsania.genesissystems.model.STKCategory0;
import za.co.melsania.genesissystems.model.STKCategory1;
import za.co.melsania.genesissystems.model.STKCategory2;
import za.co.melsania.genesissystems.model.STKDEPT;
import za.co.melsania.genesissystems.model.STKSUBDEPT;
import za.co.melsania.genesissystems.model.SysTax;
import za.co.melsania.genesissystems.widgets.adapter.spCRDMasterAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spSTKBrandsAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spSTKCategory0Adapter;
import za.co.melsania.genesissystems.widgets.adapter.spSTKCategory1Adapter;
import za.co.melsania.genesissystems.widgets.adapter.spSTKCategory2Adapter;
import za.co.melsania.genesissystems.widgets.adapter.spSTKDEPTAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spSTKSUBDEPTAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spVATadapter;
import android.widget.Toast;
import za.co.melsania.standalonestock.views.widgets.STKPriceItemAdapter;
import android.content.IntentFilter;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;
import za.co.melsania.genesissystems.model.STKEnquiryHistory;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.standalonestock.views.widgets.AltCodesAdapter;
import za.co.melsania.standalonestock.views.widgets.BarcodeAdapter;
import za.co.melsania.standalonestock.views.widgets.ImageAdapter;

/**
 * Screen for one STKMaster record; the action handlers, dialogs and refresh methods read STOCK, so
 * DB_INI must have set it before loadMain_Controls wires the buttons and starts SetupPage.
 */
public class StockViewActivity extends MyAppActivity {

    /**
     * Cloud icon in the header. NetStatus sets it once when the header is bound and
     * networkStatusReceiver updates it while registered; a click opens the about screen.
     */
    private ImageView imgLogo;
    /** Header Text View */
    TextView txtHeader;

    /**
     * Local database helpers, created in onCreate before DB_INI runs; the io-thread lambdas in
     * SetupPage, actImportRecord and the PFI methods use these same instances.
     */
    hubDB myDB;
    stockDB stockDB;
    accountDB ACCDB;
    /**
     * Single dialog reused by the price, cost, barcode, alternative code, details and share-setup
     * screens; each call replaces its content with setContentView, so only one of them can be open
     * at a time. It is built by whichever of those methods runs first, and that call's gravity and
     * size arguments stay in force for the rest of the activity's life.
     */
    GenesisDialog dialog_;

    /**
     * Lists for alternative stock codes, alternative barcodes and price rows; each refresh builds
     * a new adapter and attaches new click handlers.
     */
    private ListView lstAltCodes,lstBarcodes,lstPrices;
    private TextView lblInfo,lblSize,lblBalances,lblPrices;
    /**
     * Panels are hidden at the start of RefreshMethod and shown again only when their section has
     * data; pnlPrices always ends up visible because RefreshPrices always writes the cost heading
     * into its text.
     */
    private View pnlSize,pnlAltCodes,pnlBarcodes,pnlBalances,pnlPrices;
    /** Main Image View */
    private ImageView picMain;
    /**
     * Floating menus; each action calls CloseActions or CloseTools first so the menu folds away
     * before a dialog opens over it.
     */
    private FloatingActionMenu vwActions,vwTools;
    /**
     * Chooses the cost CalcPrice measures markup and GP against: "L" means last cost excl, "A"
     * average cost excl, and any other value leaves that cost at zero. SetupPage overwrites this
     * default from entry 3 of GENESIS.CO_Param.
     */
    private String cost_parameter = "A";

    /**
     * Set to this in onCreate and used inside callbacks and io-thread lambdas as the context and
     * as the owner of the shared status and message dialogs.
     */
    private MyAppActivity curActivity = null;

    /**
     * Read by DB_INI for APP_ID and APP_MODULE and by the PFI export for USERCODE; onCreate
     * creates it before DB_INI for that reason.
     */
    private LOCAL_SESSION session;
    /**
     * The stock item on screen. DB_INI takes it from the intent, actImportRecord replaces it with
     * the freshly stored row, and the cost and details dialogs change its fields in place before
     * saving it.
     */
    private STKMaster STOCK;
    /**
     * Filled by SetupPage from stockDB and turned into the size panel text by RefreshMethod.
     */
    List<STKMstSize> stocksize = new ArrayList<>();
    /**
     * Replaced by RefreshBarcodes; the delete button looks rows up in this list by adapter
     * position, so it must be the same list the adapter was given.
     */
    List<STKAltBarcode> barcodes = new ArrayList<>();
    /**
     * Replaced by RefreshAltCodes and indexed by adapter position in the same way as barcodes.
     */
    List<STKAltStockCode> altStockCodes = new ArrayList<>();
    /** Stock Balance details */
    List<STKBalance> balance = new ArrayList<>();
    /** Stock Price details */
    List<STKPrice> prices = new ArrayList<>();
    /** Stock Promotions  details */
    List<STKCprDet> promos_CPR = new ArrayList<>();
    /**
     * VAT percentage for STOCK.VATCODE, for example 15.0 for 15%, loaded by SetupPage and used as
     * (VATRATE / 100) + 1 in CalcPrice; it stays 0 until SetupPage's io work has finished.
     */
    double VATRATE = 0.00;

    /**
     * Receives "network_status" broadcasts while registered between onResume and onPause and picks
     * the header icon from two boolean extras.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Both the intent and its action are checked before the string compare so a null
                // action cannot throw.
                if (intent != null && intent.getAction() != null) {
                    if (intent.getAction().equalsIgnoreCase("network_status")) {
                        boolean server_reachable = intent.getBooleanExtra("server_reachable", false);
                        boolean connected = intent.getBooleanExtra("connected", false);
                        Drawable icon = ContextCompat.getDrawable(context, za.co.melsania.genesissystems.R.drawable.cloud_error_32);
                        // Not connected gives the error icon whatever the server flag says,
                        // connected but unreachable gives the plain cloud, and connected and
                        // reachable gives the ok cloud. Missing extras default to false, so a
                        // broadcast without extras shows the error icon.
                        icon = connected ? server_reachable ? ContextCompat.getDrawable(context, za.co.melsania.genesissystems.R.drawable.cloud_ok_32) : ContextCompat.getDrawable(context, za.co.melsania.genesissystems.R.drawable.cloud_32) : icon;
                        imgLogo.setImageDrawable(icon);
                    }
                }
            } catch (Exception e) {
                // Exceptions only get a fresh stack trace and are otherwise dropped, leaving the
                // previous icon in place.
                e.fillInStackTrace();
            }
        }
    };

    /**
     * Shared launcher for child screens such as the transactions list. The child reports back
     * through a "Status" extra whose value picks one of the cases below; results other than
     * RESULT_OK are ignored.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    session = new LOCAL_SESSION(curActivity);
                    Intent data = result.getData();
                    if (result.getResultCode() == RESULT_OK) {
                        session = new LOCAL_SESSION(curActivity);
                        // A RESULT_OK without a data Intent throws here, and the callback does not
                        // catch it.
                        Bundle bn = Objects.requireNonNull(data).getExtras();
                        String status = "";
                        String msg = "";
                        if (bn != null) {
                            status = bn.containsKey("Status") ? bn.getString("Status") : "";
                            if (bn.containsKey("Message")) {
                                msg = bn.getString("Message");
                            }
                            // "MSG" is read after "Message", so when a child sends both keys the
                            // "MSG" text is the one shown.
                            if (bn.containsKey("MSG")) {
                                msg = bn.getString("MSG");
                            }
                        }
                        // The status is lower-cased, so "X" and "XX" match the same cases as "x"
                        // and "xx"; an unknown or empty status does nothing at all.
                        switch (Objects.requireNonNull(status).toLowerCase()) {
                            // Success shows the optional message and then redraws with
                            // RefreshMethod, which uses the fields already loaded rather than
                            // reloading balances or sizes.
                            case "0": {
                                if (!Objects.requireNonNull(msg).isEmpty()) {
                                    dlg.SuccessDialog(msg);
                                }
                                RefreshMethod();
                            }
                            break;
                            case "1": {
                                if (!Objects.requireNonNull(msg).isEmpty()) {
                                    dlg.ErrorDialog(msg);
                                }
                            }
                            break;
                            // "x" means the child wants this screen closed as well.
                            case "x": {
                                curActivity.finish();
                            }
                            break;
                            // "xx" re-reads the intent extra and re-initialises GENESIS if it
                            // needs a restart, without redrawing the screen.
                            case "xx": {
                                DB_INI();
                            }
                            break;
                            // "x-1" relays a success status and the child's message to this
                            // screen's own caller and then closes.
                            case "x-1": {
                                // pass the result back to the calling screen and close
                                Intent intent = new Intent();
                                intent.putExtra("Status", "0");
                                intent.putExtra("MSG", msg);
                                setResult(RESULT_OK, intent);
                                curActivity.finish();
                            }
                            break;
                        }
                    }
                }
            });

    /**
     * Works out the network state on an io thread and sets the header icon on the main thread. The
     * callable returns 0 for no network, 1 for network but server not online, 2 for both and -1 if
     * the check throws; the switch maps 1 and 2 to their icons and leaves both 0 and -1 on the
     * error icon. Nothing happens when imgLogo has not been bound yet.
     */
    void NetStatus() {
        if (imgLogo != null) {
            Observable.fromCallable(() -> {
                int result = 0;
                try {
                    if (Utils.isNetworkConnected(curActivity)) {
                        // A null GENESIS.connection counts as server unreachable rather than as an
                        // error.
                        boolean server_reached = GENESIS.connection != null && GENESIS.connection.IsOnline();
                        if (server_reached) {
                            result = 2;
                        }else result = 1;
                    }
                }catch (Exception ex){
                    result = -1;
                    ex.fillInStackTrace();
                }
                return result;
            }).
                    subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Observer<Integer>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(Integer integer) {
                            // Clears any status overlay before the icon is set.
                            curActivity.dlg.StatusView(false,"");
                            try {
                                Drawable icon =ContextCompat.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_error_32);
                                switch (integer){
                                    case 1: {
                                        icon =ContextCompat.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_32);
                                    }
                                    break;
                                    case 2: {
                                        icon = ContextCompat.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_ok_32);
                                    }
                                    break;
                                }
                                imgLogo.setImageDrawable(icon);
                            } catch (Exception e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        }
    }

    /**
     * Closing goes through here for the power button, the back key and a missing stock record,
     * always without setting a result.
     */
    void Out() {
        curActivity.finish();
    }

    /**
     * Reads the STKMaster extra into STOCK and, when GENESIS reports it needs a restart,
     * re-initialises it from the session and reloads local parameters. It runs from onCreate and
     * again from the "xx" child result.
     */
    void DB_INI(){

        Bundle bn = this.getIntent().getExtras();
        if (bn != null) {
            if(bn.containsKey("STKMASTER")){

                // The extra is read with the untyped Bundle.get and cast, so the caller must put
                // an STKMaster under this key, as ViewSTKTxan does for the transactions screen.
                STOCK=(STKMaster) bn.get("STKMASTER");

            }
        }

        // Out() only asks the activity to finish; the rest of this method and of onCreate still
        // run afterwards.
        if(STOCK == null) Out();

        if (GENESIS.NeedsRestart()) {

            // Uses session, which is why onCreate creates the LOCAL_SESSION before calling DB_INI.
            GENESIS.ini(curActivity,session.APP_ID,session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);

        }

    }

    /**
     * Binds the header: title text, power button and the network icon, whose first state comes
     * from NetStatus.
     */
    void loadHeader_Controls() {

        final ImageButton btnPower = findViewById(R.id.btnPower);
        txtHeader = findViewById(R.id.txtHeader);
        // Placeholder title; RefreshMethod replaces it with the stock description once data has
        // loaded.
        txtHeader.setText(Utils.fromHtml("<b>Stock</b> - <b>" + getResources().getString(R.string.app_name) + "</b>"));
        btnPower.setOnClickListener(v -> Out());
        //NET
        imgLogo = findViewById(R.id.imgLogo);
        NetStatus();
        imgLogo.setOnClickListener(v -> Utils.OpenAbout(curActivity,""));
    }

    /**
     * Finds the body views, attaches each floating-menu button to its action method and then
     * starts SetupPage; it must run after DB_INI because SetupPage and the handlers read STOCK.
     */
    void loadMain_Controls(){

        lblInfo = findViewById(R.id.lblInfo);
        picMain = findViewById(R.id.picMain);

        pnlAltCodes = findViewById(R.id.pnlAltCodes);
        lstAltCodes = findViewById(R.id.lstAltCodes);
        pnlBarcodes = findViewById(R.id.pnlBarcodes);
        lstBarcodes = findViewById(R.id.lstBarcodes);
        pnlBalances = findViewById(R.id.pnlBalances);
        lblBalances = findViewById(R.id.lblBalances);
        pnlPrices = findViewById(R.id.pnlPrices);
        lblPrices = findViewById(R.id.lblPrices);
        lstPrices = findViewById(R.id.lstPrices);
        Button btnEdit = findViewById(R.id.btnEdit);
        pnlSize = findViewById(R.id.pnlSize);
        lblSize = findViewById(R.id.lblSize);

        //ACTIONS MENU
        vwActions = findViewById(R.id.vwActions);
        FloatingActionButton subHistory = findViewById(R.id.btnHistory);
        FloatingActionButton subChangePrice = findViewById(R.id.subChangePrice);
        FloatingActionButton subChangeCost = findViewById(R.id.subChangeCost);
        FloatingActionButton subPFIFile = findViewById(R.id.subPFIFile);

        FloatingActionButton subTransactions = findViewById(R.id.subTransactions);
        FloatingActionButton subSync = findViewById(R.id.subSync);

        FloatingActionButton subNewAltBarcode = findViewById(R.id.subAddAltBarcode);
        FloatingActionButton subNewAltStockCode = findViewById(R.id.subAddAltStockCode);
        //TOOLS MENU
        vwTools = findViewById(R.id.vwTools);
        FloatingActionButton subSharedPFIFolder = findViewById(R.id.subSharedPFIFolder);

        subTransactions.setOnClickListener(v -> ViewSTKTxan());
        subSync.setOnClickListener(v-> actImportRecord());
        subNewAltBarcode.setOnClickListener(v-> actNewAltBarcode());
        subNewAltStockCode.setOnClickListener(v-> actNewAltStockCode());


        subSharedPFIFolder.setOnClickListener(v-> actSettingPFI());

        // A null argument tells actEditPrice to create a new price rather than edit a row.
        subChangePrice.setOnClickListener(v-> actEditPrice(null));
        subChangeCost.setOnClickListener(v-> actChangeCost());
        btnEdit.setOnClickListener(v -> actEditDetails());
        subPFIFile.setOnClickListener(v -> actExtractPFIFile());
        // The history button only folds the actions menu.
        subHistory.setOnClickListener(v-> CloseActions());

        // Called last so the panels RefreshMethod fills are already bound when the background load
        // completes.
        SetupPage();

    }

    /**
     * Closes the actions menu with animation; the action entry points call it before opening their
     * dialog.
     */
    void CloseActions(){

        vwActions.close(true);

    }


    /**
     * Opens the price dialog for a new price (null) or an existing row. Tapping Incl or Excl opens
     * the number keyboard, and each accepted value runs CalcPrice so the other field follows. Save
     * copies the stock keys into the price, runs CalcPrice once more, stores it with
     * stockDB.updateSTKPrice and then writes an audit row and an app trigger and reloads the price
     * list. Without the access flag the dialog is not shown at all.
     */
    void actEditPrice(STKPrice old_price) {
        // Entry 72 of the user's STK access map must be "Y"; the error message below names it as
        // the price update permission.
        if (Utils.Number_Map_String(GENESIS.USER_STK_Access, 72).equalsIgnoreCase("Y")) {
            // 17 is the value of Gravity.CENTER, which the other dialog methods pass by name.
            if (dialog_ == null)dialog_ = new GenesisDialog(curActivity, 17);
            final StringBuilder t = new StringBuilder();
            // Captured before any edit because p below may be the very same object as old_price,
            // whose EXCL the keyboard callbacks overwrite; the audit row needs the value from
            // before the dialog opened.
            final double oldExcl = old_price == null ? 0.00 : old_price.EXCL;
            dialog_.setContentView(R.layout.dialog_change_price);
            TextView title = dialog_.findViewById(R.id.title);
            final TextInputEditText txtIncl = dialog_.findViewById(R.id.txtIncl);
            final TextInputEditText txtExcl = dialog_.findViewById(R.id.txtExcl);
            final Spinner spPriceCode = dialog_.findViewById(R.id.spPriceCode);
            TextView message = dialog_.findViewById(R.id.message);
            ImageButton btnClose = dialog_.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(view -> dialog_.dismiss());
            message.setText(Utils.fromHtml(""));
            Button saveButton = dialog_.findViewById(R.id.button);
            // Price codes come from the system code table under type "SYSPRC" for the current
            // company.
            List<SysCodeMaster> items = myDB.getSysCodeMasters(GENESIS.CurrentProfile.CO, "SYSPRC");
            spSysCodeMasterAdapter spAdapter = new spSysCodeMasterAdapter(curActivity, R.layout.combo_item, R.id.txtTitle, items);
            spPriceCode.setAdapter(spAdapter);

            if (old_price != null) {
                // The GP and mark-up shown are the stored values of the existing row, not values
                // recalculated here.
                t.append("GP <strong>").append(Utils.formatDecimal(old_price.GP)).append("%</strong>").append("<br/>").append("Mark Up <strong>").append(Utils.formatDecimal(old_price.MUP)).append("%</strong>");
                txtIncl.setText(Utils.formatDecimal(old_price.INCL));
                txtExcl.setText(Utils.formatDecimal(old_price.EXCL));
                // The selection is found by building a new SysCodeMaster from the row's price code
                // and calling items.indexOf, so the match depends on SysCodeMaster.equals.
                spPriceCode.setSelection(items.indexOf(new SysCodeMaster(GENESIS.CurrentProfile.CO, "SYSPRC", old_price.PRICECODE)));
            } else {
                t.append("New Price");
            }
            message.setText(Utils.fromHtml(t.toString()));
            txtIncl.setOnClickListener(view -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtIncl.getHint()).toString(), true, Utils.String2Float(Objects.requireNonNull(txtIncl.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> item) {
                            // Keyboard results arrive as a SparseArray: key 0 is the status, with
                            // "0" meaning accepted, key 1 a message and key 2 the entered number
                            // as text.
                            String ERROR_REASON = Utils.Number_Map_String(item, 0);
                            String ERROR_MSG = Utils.Number_Map_String(item, 1);
                            String ERROR_NUMBER_VALUE = Utils.Number_Map_String(item, 2);
                            if (ERROR_REASON.equalsIgnoreCase("0")) {
                                // For an existing row p is the same object as old_price, so the
                                // row in the prices list changes now, before Save is pressed; for
                                // a new price a throwaway STKPrice is filled only to work out the
                                // display values.
                                STKPrice p = old_price;
                                if (p == null)p = new STKPrice();
                                SysCodeMaster pr_code = (SysCodeMaster) spPriceCode.getSelectedItem();
                                if (pr_code != null)p.PRICECODE = pr_code.CODE;
                                p.INCL = Utils.String2Float(ERROR_NUMBER_VALUE);
                                // Zeroing EXCL makes CalcPrice take its first branch and derive
                                // EXCL from the new INCL.
                                p.EXCL = 0.00;
                                p = CalcPrice(p);
                                txtIncl.setText(Utils.formatDecimal(p.INCL));
                                txtExcl.setText(Utils.formatDecimal(p.EXCL));
                            } else {
                                curActivity.dlg.ErrorDialog(ERROR_MSG);
                            }
                        }

                        @Override
                        public void onActionError(Throwable throwable) {
                            curActivity.dlg.ErrorDialog(throwable.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtExcl.setOnClickListener(view -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtExcl.getHint()).toString(), true, Utils.String2Float(Objects.requireNonNull(txtExcl.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> item) {
                            String ERROR_REASON = Utils.Number_Map_String(item, 0);
                            String ERROR_MSG = Utils.Number_Map_String(item, 1);
                            String ERROR_NUMBER_VALUE = Utils.Number_Map_String(item, 2);
                            if (ERROR_REASON.equalsIgnoreCase("0")) {
                                STKPrice p = old_price;
                                if (p == null)p = new STKPrice();
                                SysCodeMaster pr_code = (SysCodeMaster) spPriceCode.getSelectedItem();
                                if (pr_code != null)p.PRICECODE = pr_code.CODE;
                                // Zeroing INCL sends CalcPrice to the branch that derives INCL
                                // from EXCL.
                                p.INCL = 0.00;
                                p.EXCL = Utils.String2Float(ERROR_NUMBER_VALUE);
                                p = CalcPrice(p);
                                txtIncl.setText(Utils.formatDecimal(p.INCL));
                                txtExcl.setText(Utils.formatDecimal(p.EXCL));
                            } else {
                                curActivity.dlg.ErrorDialog(ERROR_MSG);
                            }
                        }

                        @Override
                        public void onActionError(Throwable throwable) {
                            curActivity.dlg.ErrorDialog(throwable.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            // Builds the final price from the two text fields, the selected code and the stock
            // keys, then saves it. Any exception shows its message and closes the dialog.
            saveButton.setOnClickListener(view -> {
                STKPrice p = old_price;
                try {
                    if (old_price == null)p = new STKPrice();
                    SysCodeMaster pr_code = (SysCodeMaster) spPriceCode.getSelectedItem();
                    if (pr_code != null) {
                        p.PRICECODE = pr_code.CODE;
                        p.DESCRIPTION = pr_code.DESCRIPTION;
                    }

                    // New rows start with the price rule, rounding, default markup and default GP
                    // from STK_Param entries 193 to 196; existing rows keep their own values.
                    if (old_price == null) {
                        p.PriceRule = Utils.Number_Map_String(GENESIS.STK_Param, 193);
                        p.Rounding = Utils.Number_Map_String(GENESIS.STK_Param, 194);
                        p.DEFAULTMUP = p.MUP = Utils.String2Double(Utils.Number_Map_String(GENESIS.STK_Param, 195));
                        p.DEFAULTGP = p.GP = Utils.String2Double(Utils.Number_Map_String(GENESIS.STK_Param, 196));
                    }

                    p.CO = STOCK.CO;
                    p.BRANCH = STOCK.BRANCH;
                    p.STOCKCODE = STOCK.STOCKCODE;
                    p.LINKCODE = STOCK.LINKCODE;

                    // Both fields normally hold non-zero values by now, so CalcPrice's first
                    // branch applies and the inclusive text decides the result; the exclusive
                    // figure is recomputed from it.
                    p.EXCL = Utils.String2Float(Objects.requireNonNull(txtExcl.getText()).toString());
                    p.INCL = Utils.String2Float(Objects.requireNonNull(txtIncl.getText()).toString());
                    // Empty FROMDATE, PriceRule or Rounding are filled in so an imported or older
                    // row still saves with values CalcPrice and the server can use.
                    if (p.FROMDATE.isEmpty()) p.FROMDATE = GENESIS.dateFormat.format(new Date());
                    if (p.PriceRule.isEmpty()) p.PriceRule = Utils.Number_Map_String(GENESIS.STK_Param, 193);
                    if (p.Rounding.isEmpty()) p.Rounding = Utils.Number_Map_String(GENESIS.STK_Param, 194);
                    // Runs the same calculation as the keyboard callbacks so the stored markup and
                    // GP match the final prices.
                    p = CalcPrice(p);

                    // Only a successful local save produces the audit row, the app trigger and the
                    // server work; on failure the dialog stays open behind the error.
                    if (stockDB.updateSTKPrice(p)) {
                        SysAudit a = new SysAudit();
                        a.CO = p.CO;
                        a.BRANCH = p.BRANCH;
                        a.ModCode = "STK";
                        a.FormCode = "STKPRC";
                        a.Account = p.PRICECODE;
                        a.FieldName = "SELLPRICE";
                        a.FieldDesc = "Price Rule [" + p.PriceRule + "] AUTO Update Price - " + p.PRICECODE;
                        a.StockCode = p.STOCKCODE;
                        a.LinkCode = p.LINKCODE;
                        a.Description1 = STOCK.DESCRIPTION1;
                        a.OldText = "Price Changes";
                        a.NewText = "Prices Shown: " + "Inclusive";
                        // Zero for a new price, since oldExcl falls back to 0.00 when old_price is
                        // null.
                        a.OldValue = oldExcl;
                        a.NewValue = p.EXCL;
                        myDB.createSysAudit(a);

                        dialog_.dismiss();

                        // Trigger type "STKPRICE" with "UPDATE", keyed by price code, stock code
                        // and link code; the delete in RefreshPrices sends the same keys with
                        // "DELETE".
                        myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "STKPRICE", "UPDATE", "", p.PRICECODE, p.STOCKCODE, p.LINKCODE, "", "", "");
                        // Reloads prices from stockDB so the list shows the saved row.
                        RefreshPrices();
                        // The work name joins a fixed prefix with the current app id, the same
                        // name actEditDetails uses.
                        Utils.RegisterOnceServerWork(curActivity, "ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);
                    } else {
                        dlg.ErrorDialog("Whoops, Failed to save price");
                    }
                } catch (Exception ex) {
                    dlg.ErrorDialog(ex.getMessage());
                    dialog_.dismiss();
                }

            });

            title.setText(Utils.fromHtml("Edit Price:"));
            dlg.StatusView(false, "");
            dialog_.show();
        } else dlg.ErrorDialog("You Don't Have Permission To Update Prices." + "\n" + "Access No: 72" + "\n" + "Module: STK");
    }

    /**
     * Fills in whichever of EXCL and INCL is missing, applies the price rounding rule, and derives
     * markup and GP against the cost chosen by cost_parameter. With VATRATE 15, an INCL of 115.00
     * and SELLDECIMAL 2, EXCL becomes 115 / 1.15 = 100.00; with an average cost of 80.00 the
     * difference is 20, so MUP = 20 / 80 × 100 = 25 and GP = 20 / 100 × 100 = 20, provided the
     * rounding rule leaves 115.00 unchanged. The object passed in is changed and returned, and any
     * exception makes it return null.
     */
    STKPrice CalcPrice(STKPrice p) {
        try {
            // Despite its name this holds the cost the margins are measured against; it stays 0
            // when cost_parameter is neither "L" nor "A".
            double SELLPRICE = 0.00;
            // Cost Parameter
            if (cost_parameter.equalsIgnoreCase("L")) SELLPRICE = STOCK.LastCostExcl;
            if (cost_parameter.equalsIgnoreCase("A")) SELLPRICE = STOCK.AvgCostExcl;


            // Calculate INCL and EXCL
            if (p.INCL > 0)
                p.EXCL = Utils.sg_RoundTo(p.INCL / ((VATRATE / 100.0) + 1), STOCK.SELLDECIMAL);
            // Inclusive wins: whenever INCL is above zero the exclusive price is recalculated from
            // it, and the line that multiplies EXCL by the VAT factor only runs when there was no
            // inclusive price.
            if (p.EXCL > 0 && p.INCL == 0)
                p.INCL = Utils.sg_RoundTo(p.EXCL * ((VATRATE / 100.0) + 1), STOCK.SELLDECIMAL);
            // With no prices at all, a positive markup prices the item from cost: cost 80.00 and
            // MUP 25 give EXCL 80 × 125 / 100 = 100.00 and, at 15% VAT, INCL 100.00 + 15.00 =
            // 115.00.
            if (p.EXCL == 0 && p.INCL == 0 && p.MUP > 0) {
                p.EXCL = SELLPRICE * ((p.MUP + 100) / 100);
                p.EXCL = Utils.sg_RoundTo(p.EXCL, 2);
                p.INCL = p.EXCL + Utils.sg_RoundTo(p.EXCL * VATRATE / 100, STOCK.SELLDECIMAL);
            }
            // GP is used only when there is no markup: cost 80.00 and GP 20 give EXCL 80 / 80 ×
            // 100 = 100.00. A GP of exactly 100 divides by zero, which for doubles gives infinity
            // or NaN rather than an exception.
            if (p.EXCL == 0 && p.INCL == 0 && p.MUP == 0 && p.GP > 0) {
                p.EXCL = SELLPRICE / (100 - p.GP) * 100;
                p.EXCL = Utils.sg_RoundTo(p.EXCL, 2);
                p.INCL = p.EXCL + Utils.sg_RoundTo(p.EXCL * VATRATE / 100, STOCK.SELLDECIMAL);
            }
            // Utils.sld_Price_Rounding applies the row's Rounding code to the inclusive price, and
            // EXCL is then rebuilt from that rounded INCL, so the two stay consistent with VATRATE
            // whatever branch ran above.
            p.INCL = Utils.sld_Price_Rounding(Utils.sg_RoundTo(p.INCL, 2), p.Rounding);
            p.EXCL = Utils.sg_RoundTo(p.INCL / ((VATRATE / 100.0) + 1), STOCK.SELLDECIMAL);
            // Positive when selling above cost. MUP is this difference as a share of cost and is
            // only updated when the cost is above zero.
            double dif = p.EXCL - SELLPRICE;
            // End Calculate INCL and EXCL
            if (SELLPRICE > 0 && dif != 0)
                p.MUP = Utils.sg_RoundTo((dif / SELLPRICE) * 100, STOCK.SELLDECIMAL);
            // GP is the same difference as a share of the selling price. When the price equals
            // cost, dif is 0 and both MUP and GP keep their previous values.
            if (dif != 0 && p.EXCL > 0)
                p.GP = Utils.sg_RoundTo((dif / p.EXCL) * 100, STOCK.SELLDECIMAL);
            return p;
        } catch (Exception ex) {
            // Callers receive null and get no message about the cause.
            return null;
        }
    }

    //region ViewSTKTxan
    void ViewSTKTxan() {
        // Opens the transactions screen for this item through launchActivity, so its "Status"
        // result is handled by the callback above.
        CloseActions();
        Intent it = new Intent(curActivity, STKTransactionsActivity.class);
        // Same key DB_INI reads, so the child screen can pick up the record the same way.
        it.putExtra("STKMASTER", STOCK);
        launchActivity.launch(it);
    }
    //endregion

    void actImportRecord() {
        // Refreshes this one stock item from the server. On an io thread it counts and then pages
        // through, in order, STKMaster, STKPrice, STKMstSizes, STKKitMaster, STKAltBarcodes,
        // STKAltStockCodes, a seven-day transaction view and the current daily stats, writing each
        // row through the matching stockDB update call. Section errors are collected instead of
        // stopping the run. The main-thread observer then shows either the success summary, after
        // which SetupPage reloads the screen, or the collected errors; the result SparseArray uses
        // key 0 for the status and key 1 for the message.
        CloseActions();
        try {
            curActivity.dlg.StatusView(true,"Please wait...");

            // The lambda's SparseArray is named R, which obscures this app's R class inside the
            // lambda, so layout and id references cannot be written by the short name R within
            // this block.
            Observable.fromCallable(() -> {
                SparseArray<String> R = new SparseArray<>();
                try {
                    // Without a registered profile there is no company or branch to filter by, so
                    // the import stops before any query.
                    if( GENESIS.CurrentProfile == null ) {
                        R.put(0, "E-0006");
                        R.put(1, "Sorry, App is Not Registered!");
                        return R;
                    }

                    // The skip flag is forced to "Y" for the server calls below and set back to
                    // the saved value once all sections have run.
                    String OldLicSkip=GENESIS.API_LICENSE_SKIP;
                    GENESIS.API_LICENSE_SKIP="Y";

                    String CO =  GENESIS.CurrentProfile.CO.toUpperCase();
                    String BRANCH =  GENESIS.CurrentProfile.BRANCH.toUpperCase();

                    // Transactions dated on or after this day, seven days back from now, are
                    // imported row by row; older ones arrive only as per-warehouse summaries.
                    Date iniDate=  Utils.IncrementDay(new Date(),-7);


                    StringBuilder errResult=new StringBuilder();
                    StringBuilder successResult=new StringBuilder();

                    // No network means no queries at all; the same "E-0006" code as the
                    // unregistered case is returned.
                    if( !Utils.isNetworkConnected(curActivity)  ) {
                        R.put(0, "E-0006");
                        R.put(1, "Sorry, No Network Connection Found!");
                        return R;
                    }


                    // [MASTER] //
                    String wMaster= " WHERE ISNULL([STATUS],'')='A' AND [STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+" ";
                    // The master query takes only rows whose STATUS is 'A'. Company and branch are
                    // added only when both profile values are non-empty, so with either one empty
                    // the search is not limited by company or branch.
                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wMaster += " AND [CO]=" + Utils.QuotedStr(CO) +
                                " AND [BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }


                    String sql="SELECT COUNT([RecID]) AS 'TOT'   FROM [STKMaster] WITH(NOLOCK)"+ wMaster ;
                    JsonObject jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                    // The count is shared by all sections: a failed count query keeps the previous value
                    int iCnt=0;
                    if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                 iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    // Page size for every section. A count of 2,500 gives 2.5, rounded up to 3
                    // pages read at offsets 0, 1000 and 2000; a count of 0 gives no pages and no
                    // success line for that section.
                    int maxCnt=1000;
                    double iLoop=iCnt / (double) maxCnt;
                    int numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        // Page progress text: "[2/3]*1000" means page two of three with up to 1000
                        // rows per page.
                        dlg.StatusView(true, "Importing <strong>Stocks[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        // The offset is written as an SQL expression, so for page 3 the server
                        // computes (3-1)*1000 = 2000 rows to skip; ordering by RECID gives the
                        // pages a fixed order.
                        sql = "SELECT [CO], [BRANCH], [STOCKTYPE], [STOCKCODE], [LINKCODE], [DESCRIPTION1], [DESCRIPTION2], [VATCODE], [DEPTCODE], [SUBDEPT], [CATEGORY1], [CATEGORY2], [CATEGORY3], [CATEGORY4], [SUPPLIER], [SUPPCODE], [BARCODE], [VARIANT], [UNITS], [SINGLES], [PACKCASE], [CASEPALL], [WEIGHT], [BINLOCATION], [ITEMLENGTH], [ITEMBREADTH], [ITEMHEIGHT], [SERIALTRACK], [LINKEDSERIAL], [KITFUNCTION], [NEGATIVEQTY], [PURCHASEITEM], [SALEITEM], [INVENTORYITEM], [PRINTLABEL], [MISCGP], [QTYDECIMAL], [COSTDECIMAL], [SELLDECIMAL], [SCTEMPLATE], [LENGTHCOLOR], [LENGTHSIZE], [DESCRIPTIONS], [FOOD], [KVI], [DIVERTCODE], [SCALETYPE], [STATUS], [WTCASESTART], [WTCASELENGTH], [WTCASEFACTOR], [LASTCOSTEXCL], [LASTCOSTINCL], [AVGCOSTEXCL], [AVGCOSTINCL], [BUYCOSTEXCL], [BUYCOSTINCL], [REBATEAVGEXCL], [REBATELASTEXCL], [COSTCODE], [TILEITEM], [TILEBATCHTRACK], [TILESIZE], [TILEGRADE], [SQMBOX], [PROPERTY01], [PROPERTY02], [PROPERTY03], [PROPERTY04], [PROPERTY05], [PROPERTY06], [PROPERTY07], [PROPERTY08], [PROPERTY09], [PROPERTY10], [PROMFDATE], [PROMTDATE], [PROMFTIME], [PROMTTIME], [PROMMAXQTY], [PROMQTYSOLD], [PROMMCUST], [PROMPERM], [SUGSELL], [MINQTY], [MAXQTY], [REORDERTYPE], [DTODATE], [DTOTIME], [DTOUSER], [DTOMACID], [CREATEDATE], [CREATETIME], [CREATEUSER], [CREATEMACID], [CUSTOMSGROUP], [CUSTOMSRATE], [DEFAULTWH], [FOREIGNBUYCOST], [FOREIGNCCY], [MANUFACTURER], [LASTCOUNTEDDATE], [LASTSALEDATE], [LEADTIMEDAYS], [GLSALESACC], [GLEXPENSEACC], [PACKSIZE], [PURCARDPRTY], [AVERAGESTK], [COSTPLUSEXCL], [COSTPLUSINCL], [DCITEM], [TDSS], [SEASONCODE], [CHANGESELLING], [PURCARDRULE], [KITPRINT], [KITBUILDPER], [ITEMID], [FREQUENCY], [STOCKTAKEDATE], [ORDCASE], [SCALEITEM], [EXPRESS], [EXPRESSITEM], [IGNOREPALLET], [SELLBELOWCOST], [EXCLGRVDISC], [TEMPLATE], [VERSION], [BCADJFACTOR], [BCADJFROM], [BCADJTO], [BCPRICEINCR], [BASECOSTEXCL], [BASECOSTINCL], [BCADJFACTORPERC], [BCADJFACTORVAL], [DESCRIPTION3], [OUTSESNORD], [DEFAULTGP], [ALLOWRETURNS], [VIRTUALCARD], [KITCOSTDESC1], [KITCOSTDESC2], [KITCOSTDESC3], [KITCOST1], [KITCOST2], [KITCOST3], [KITWASTEPERC], [BINLOCMAX], [BINLOCRATE], [REPORTINGITEM], [SALEGROUP], [LASTRECVSUPP], [AVGSALESQTY], [SCALEPRICE], [KITWEIGHTTOL], [GLPOSTGROUP], [ONLINERANGE], [FABRICITEM], [WEIGHTEDITEM], [BESTBEFORECODE], [PALLETITEM], [SPLITCODEITEM], [TAREWEIGHT], [LOYALTYPNTS], [KITCOSTFACTOR], [SELLBYDAYS], [UNIPIN], [DISPATCHITEM], [DISPATCHWH], [SHELFLIFEDAYS], [LISTCOSTEXCL], [LISTCOSTINCL], [CUSTOMVATRATE], [NOTES], [SIZEITEM], [OEMNUMBER], [WOOID], [ONLINEURL], [AUTOPURORDER], [BOMITEM], [BEVERAGEITEM], [ALCOHOLVOLUME], [BRANDID], [CASINGTEMPLATE], [CONTAINERID], [COUNTRYOFORIGIN], [DEFAULTLANGUAGE], [BRIEFDESCRIPTION], [ISENABLED], [ISHIDDEN], [ISALCOHOLIC], [ISNARCOTIC], [FRIENDLYNAME], [PACKAGEID], [PALLETQUANTITY], [SUBBRANDID], [VARIABLEWEIGHT], [ISVARIANT], [INTEGRATIONFLAGS], [MISCCOSTINPUT], [MISCRESERVED], [FABRICGRAMSSQM], [FABRICWIDTH], [FABRICGRAMSMETER], [FABRICCOREWEIGHT] , [BRANDID]   FROM [STKMaster] WITH(NOLOCK)" + wMaster + " ORDER BY [RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    List<STKMaster> dList=new ArrayList<>();
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            // Rows with an empty STOCKCODE are skipped, and rows
                                            // without a company get the profile's company and
                                            // branch before being stored.
                                            STKMaster data= JSONObjectConvert.JSON2STOCK(line);
                                            if( !data.STOCKCODE.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.BRANCH = BRANCH;
                                                }
                                                stockDB.updateSTKMaster( data );
                                            }
                                        }
                                    }
                                    // The number reported is how many rows the page returned,
                                    // including any skipped above.
                                    successResult.append("Stocks <strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                // A failed page adds the server message to the error text, and the
                                // loop carries on with the next page and then the next section.
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // [PRICE] //
                    String wPrice= " WHERE "+
                            " T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    // Child tables take rows whose master is not marked 'X', a wider test than the
                    // master query's STATUS = 'A'; the same EXISTS clause is repeated for sizes,
                    // kits, barcodes, alternative codes and transactions.
                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wPrice += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }

                    sql="SELECT COUNT(T0.[RecID]) AS 'TOT'   FROM [STKPrice] T0 WITH(NOLOCK)"+ wPrice;
                    jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                    if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    iLoop=iCnt / (double) maxCnt;
                    numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Stock Prices[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql =  "SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[PRICECODE], T0.[DESCRIPTION], T0.[FROMDATE], T0.[TODATE], T0.[EXCL], T0.[INCL], T0.[MUP], T0.[GP], T0.[DISCP], T0.[DISCV], T0.[MAXDISCP], T0.[MAXDISCV], T0.[MINGP], T0.[PRICERULE], T0.[ROUNDING], T0.[DEFAULTMUP], T0.[DEFAULTGP], T0.[DTODATE], T0.[DTOTIME], T0.[DTOUSER], T0.[DTOMACID], T0.[VERSION], T0.[CCYEXCL], T0.[CCYINCL], T0.[CCYCODE], T0.[CCYRATEDATE], T0.[CCYRATE]   FROM [STKPrice] T0 WITH(NOLOCK)" +wPrice + " ORDER BY T0.[RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    List<STKPrice> dList=new ArrayList<>();
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKPrice data= JSONObjectConvert.JSON2STOCKPRICE(line);
                                            // Price rows are keyed by price code; rows without one
                                            // are skipped.
                                            if( !data.PRICECODE.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.BRANCH = BRANCH;
                                                }
                                                stockDB.updateSTKPrice( data );
                                            }
                                        }
                                    }
                                    successResult.append("Stock Prices <strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // [STKMstSizes] //
                    String wSize= " WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wSize += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }

                    // Sizes use the same filter shape, and rows without a SIZECODE are skipped
                    // before storing.
                    sql="SELECT COUNT(T0.[RecID]) AS 'TOT'   FROM [STKMstSizes] T0 WITH(NOLOCK)"+ wSize;
                    jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                    if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    iLoop=iCnt / (double) maxCnt;
                    numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Stock Sizes[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql =  "SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[SIZECODE], T0.[SEQ], T0.[QUANTITY], T0.[COSTEXCL], T0.[COSTINCL], T0.[SELLEXCL], T0.[SELLINCL]   FROM [STKMstSizes] T0 WITH(NOLOCK)" +wSize + " ORDER BY T0.[RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKMstSize data= JSONObjectConvert.JSON2STOCKSIZE(line);
                                            if( !data.SIZECODE.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.BRANCH = BRANCH;
                                                }
                                                stockDB.updateSTKMstSizes( data );
                                            }
                                        }
                                    }
                                    successResult.append("Stock Sizes <strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // [STKKitMaster] //
                    String wKit= " WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wKit += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }

                    // Kit rows are checked only for a non-empty STOCKCODE.
                    sql="SELECT COUNT(T0.[RecID]) AS 'TOT'   FROM [STKKitMaster] T0 WITH(NOLOCK)"+ wKit;
                    jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                    if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    iLoop=iCnt / (double) maxCnt;
                    numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Stock Kit Master[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql =  "SELECT  T0.[CO], T0.[Branch], T0.[StockCode], T0.[KitStockCode], T0.[KitLinkCode], T0.[KitQty], T0.[KitLinkQty], T0.[KitUnits], T0.[DTODate], T0.[DTOTime], T0.[DTOUser], T0.[DTOMacID], T0.[KitFixedCost], T0.[KitWaste], T0.[KitProdItem], T0.[KitPrintPrice], T0.[KitPriceExcl], T0.[KitPriceIncl]   FROM [STKKitMaster] T0 WITH(NOLOCK)" +wKit + " ORDER BY T0.[RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKKitMaster data= JSONObjectConvert.JSON2KITMST(line);
                                            if( !data.STOCKCODE.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.BRANCH = BRANCH;
                                                }
                                                stockDB.updateSTKKitMaster( data );
                                            }
                                        }
                                    }
                                    successResult.append("Stock Kits <strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // [ALT-BARCODE] //
                    String wBarcode= " WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wBarcode += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }

                    // Alternative barcode rows need a non-empty BARCODE to be stored.
                    sql="SELECT COUNT(T0.[RecID]) AS 'TOT'   FROM [STKAltBarcodes] T0 WITH(NOLOCK)"+ wBarcode;
                    jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                    if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    iLoop=iCnt / (double) maxCnt;
                    numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Alternative Barcodes[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql =  "SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[BARCODE], T0.[DESCRIPTION1]   FROM [STKAltBarcodes] T0 WITH(NOLOCK)" +wBarcode + " ORDER BY T0.[RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    List<STKAltBarcode> dList=new ArrayList<>();
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKAltBarcode data= JSONObjectConvert.JSON2ALTBARCDOE(line);
                                            if( !data.BARCODE.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.BRANCH = BRANCH;
                                                }
                                                stockDB.updateSTKAltBarcodes( data );
                                            }
                                        }
                                    }
                                    successResult.append("Alternative Barcodes <strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // [ALT-CODE] //
                    String wAltCode= " WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";
                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wAltCode += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }

                    // Alternative code rows need a non-empty ALTCODE on the converted object.
                    sql="SELECT COUNT(T0.[RecID]) AS 'TOT'   FROM [STKAltStockCodes] T0 WITH(NOLOCK)"+ wAltCode;
                    jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                    if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    iLoop=iCnt / (double) maxCnt;
                    numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Alternative Stock Codes[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql =  "SELECT  T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE],T0.[ALTSTOCKCODE], T0.[ALTLINKCODE],T0.[DESCRIPTION1]   FROM [STKAltStockCodes] T0 WITH(NOLOCK)" +wAltCode + " ORDER BY T0.[RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJson(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    List<STKAltStockCode> dList=new ArrayList<>();
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKAltStockCode data= JSONObjectConvert.JSON2ALTCDOE(line);
                                            if( !data.ALTCODE.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.BRANCH = BRANCH;
                                                }
                                                stockDB.updateSTKAltStockCodes( data );
                                            }
                                        }
                                    }
                                    successResult.append("Alternative Stock Codes<strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // [ST-TXAN] //
                    String sqlTran=" WITH STOCK_TXAN AS ( " +
                            "( SELECT   '' AS [LINE]," +
                            "T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[LINKCODE], T0.[TXTP], T0.[TRANDATE], T0.[AP], T0.[DOCNO], T0.[REFNO], T0.[QTY], T0.[LINKQTY], T0.[PRICE], T0.[AMOUNT], T0.[DRCR], T0.[TAXAMOUNT], T0.[TAXRATE], T0.[TAXINDICATOR], T0.[LASTCOSTEXCL], T0.[LASTCOSTINCL], T0.[AVGCOSTEXCL], T0.[AVGCOSTINCL], T0.[ADJUSTMENT], T0.[DETAILS], T0.[ONHAND], T0.[WH], T0.[REBATEAMNT], T0.[SUPERVISOR], T0.[BATCHNO], T0.[DTODATE], T0.[DTOTIME], T0.[DTOUSER], T0.[DTOMACID], T0.[KITQTY], T0.[VERSION], T0.[UNITS], T0.[REBATEAVGEXCL], T0.[LINENO], T0.[CASES] " +
                            " FROM [STKTxan] T0 WITH(NOLOCK) ";
                    // The transaction source is a common table expression, STOCK_TXAN, built from
                    // three parts joined by UNION ALL: each row of this item dated on or after
                    // iniDate with LINE '', one 'OLD CREDIT' summary row per company, branch,
                    // stock code and warehouse for older credits, and a matching 'OLD DEBIT'
                    // summary for older debits.
                    sqlTran += " WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";

                    sqlTran+= " AND T0.[TranDate]>="+ Utils.QuotedStr( GENESIS.dateFormat.format(iniDate) )+" ";

                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        sqlTran += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }
                    sqlTran+= ") ";

                        sqlTran+="UNION ALL";
                        // [OLD-CREDIT] //
                        sqlTran += "(SELECT  'CREDIT' AS [LINE]," +
                                "T0.[CO], T0.[BRANCH], T0.[STOCKCODE], '' AS [LINKCODE], 'OLD CREDIT' AS [TXTP], MAX(T0.[TRANDATE]) AS [TRANDATE], MAX(T0.[AP]) AS [AP], ' ' AS [DOCNO], ' ' AS [REFNO], SUM(T0.[QTY]) AS [QTY], SUM(T0.[LINKQTY]) AS [LINKQTY], AVG(T0.[PRICE]) AS [PRICE], AVG(T0.[AMOUNT]) AS [AMOUNT], 'C' AS [DRCR], AVG(T0.[TAXAMOUNT]) AS [TAXAMOUNT], AVG(T0.[TAXRATE]) AS [TAXRATE], ' ' AS [TAXINDICATOR],  0 AS [LASTCOSTEXCL],  0 AS [LASTCOSTINCL],  0 AS [AVGCOSTEXCL],  0 AS [AVGCOSTINCL],' ' AS [ADJUSTMENT], 'OLD CREDIT' AS [DETAILS], 0 AS [ONHAND], T0.[WH], 0 AS [REBATEAMNT], ' ' AS [SUPERVISOR], ' ' AS [BATCHNO], MAX(T0.[DTODATE]) AS [DTODATE], MAX(T0.[DTOTIME]) AS [DTOTIME], ' ' AS [DTOUSER], ' ' AS [DTOMACID],  0 AS [KITQTY], ' ' AS [VERSION], 0 AS [UNITS],  0 AS [REBATEAVGEXCL],  0 AS [LINENO],  0 AS [CASES] " +
                                " FROM [STKTxan] T0 WITH(NOLOCK) ";
                        sqlTran += " WHERE T0.[STOCKCODE]=" + Utils.QuotedStr(STOCK.STOCKCODE) +
                                " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";

                        // Only credit rows older than iniDate go into this summary; quantities are
                        // summed, price, amount and tax are averaged, dates take their maximum and
                        // cost fields are set to 0.
                        sqlTran += " AND T0.[DRCR]='C'"
                                + " AND T0.[TranDate]<" + Utils.QuotedStr( GENESIS.dateFormat.format(iniDate) ) + " ";

                        if (!CO.isEmpty() && !BRANCH.isEmpty()) {
                            sqlTran += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                    " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                        }
                        // Grouping by warehouse gives one summary row per warehouse that had older
                        // credits.
                        sqlTran += " GROUP BY T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[WH] ";
                        sqlTran += ") ";

                    sqlTran+="UNION ALL";
                                // DEBIT //
                                sqlTran+= "(SELECT  'DEBIT' AS [LINE]," +
                                        "T0.[CO], T0.[BRANCH], T0.[STOCKCODE], '' AS [LINKCODE], 'OLD DEBIT' AS [TXTP], MAX(T0.[TRANDATE]) AS [TRANDATE], MAX(T0.[AP]) AS [AP], ' ' AS [DOCNO], ' ' AS [REFNO], SUM(T0.[QTY]) AS [QTY], SUM(T0.[LINKQTY]) AS [LINKQTY], AVG(T0.[PRICE]) AS [PRICE], AVG(T0.[AMOUNT]) AS [AMOUNT], 'D' AS [DRCR], AVG(T0.[TAXAMOUNT]) AS [TAXAMOUNT], AVG(T0.[TAXRATE]) AS [TAXRATE], ' ' AS [TAXINDICATOR],  0 AS [LASTCOSTEXCL],  0 AS [LASTCOSTINCL],  0 AS [AVGCOSTEXCL],  0 AS [AVGCOSTINCL],' ' AS [ADJUSTMENT], 'OLD DEBIT' AS [DETAILS], 0 AS [ONHAND], T0.[WH], 0 AS [REBATEAMNT], ' ' AS [SUPERVISOR], ' ' AS [BATCHNO],  MAX(T0.[DTODATE]) AS [DTODATE], MAX(T0.[DTOTIME]) AS [DTOTIME], ' ' AS [DTOUSER], ' ' AS [DTOMACID],  0 AS [KITQTY], ' ' AS [VERSION], 0 AS [UNITS],  0 AS [REBATEAVGEXCL],  0 AS [LINENO],  0 AS [CASES]  " +
                                        " FROM [STKTxan] T0 WITH(NOLOCK) ";
                                sqlTran+=" WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                                        " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";

                                // Same summary built from debit rows older than iniDate.
                                sqlTran+= " AND T0.[DRCR]='D'"+
                                          " AND T0.[TranDate]<"+ Utils.QuotedStr( GENESIS.dateFormat.format(iniDate) )+" ";

                                if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                                    sqlTran += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                            " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                                }
                                sqlTran+= " GROUP BY T0.[CO], T0.[BRANCH], T0.[STOCKCODE], T0.[WH] ";
                        sqlTran+= ") ";
                    // Closes the expression; each statement below is appended after it and sent
                    // together, because a common table expression exists only for the statement
                    // that immediately follows it.
                    sqlTran+=")";

                        // Get Count //
                        sql=" SELECT COUNT(1) AS 'TOT'   FROM [STOCK_TXAN] Z0 WITH(NOLOCK)";

                        // Counted as one statement with the expression text in front; the same
                        // prefix goes in front of every page query.
                        jObj= GENESIS.connection.GetSQLResultJsonBody(sqlTran+ sql,"T");
                        if( jObj!=null && Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                            JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                            for( int i=0; i < jsonArray.size(); ++i) {
                                JsonObject line = jsonArray.get(i).getAsJsonObject();
                                if( line!=null ) {
                                    iCnt= Utils.JSON_Int(line,"TOT");
                                }
                            }
                        }
                        iLoop=iCnt / (double) maxCnt;
                        numLoop= (int)Math.ceil(iLoop);
                        for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                            dlg.StatusView(true, "Importing <strong>Stock Transactions[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                            // Pages are ordered newest transaction date first, then by DTODATE and
                            // DTOTIME. The summary rows carry the latest date before iniDate, so
                            // they sort after every recent row.
                            sql ="SELECT Z0.[LINE], Z0.[CO], Z0.[BRANCH], Z0.[STOCKCODE], Z0.[LINKCODE], Z0.[TXTP], Z0.[TRANDATE], Z0.[AP], Z0.[DOCNO], Z0.[REFNO], Z0.[QTY], Z0.[LINKQTY], Z0.[PRICE], Z0.[AMOUNT], Z0.[DRCR], Z0.[TAXAMOUNT], Z0.[TAXRATE], Z0.[TAXINDICATOR], Z0.[LASTCOSTEXCL], Z0.[LASTCOSTINCL], Z0.[AVGCOSTEXCL], Z0.[AVGCOSTINCL], Z0.[ADJUSTMENT], Z0.[DETAILS], Z0.[ONHAND], Z0.[WH], Z0.[REBATEAMNT], Z0.[SUPERVISOR], Z0.[BATCHNO], Z0.[DTODATE], Z0.[DTOTIME], Z0.[DTOUSER], Z0.[DTOMACID], Z0.[KITQTY], Z0.[VERSION], Z0.[UNITS], Z0.[REBATEAVGEXCL], Z0.[LINENO], Z0.[CASES] ";
                            sql+= "  FROM [STOCK_TXAN] Z0 WITH(NOLOCK)";
                            sql+= " ORDER BY ";
                            sql+= "Z0.[TRANDATE] DESC,";
                            sql+= "Z0.[DTODATE] DESC, Z0.[DTOTIME] DESC ";
                            sql+= " OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                            jObj= GENESIS.connection.GetSQLResultJsonBody(sqlTran+ sql,"T");
                            if( jObj!=null ) {
                                if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                    if( jObj.get( "RESULT") instanceof JsonArray) {
                                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                        List<STKTxan> dList=new ArrayList<>();
                                        for( int i=0; i < jsonArray.size(); ++i) {
                                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                                            if( line!=null ) {
                                                // LINE is '' for recent rows and 'CREDIT' or 'DEBIT'
                                                // for the summaries, which are the rows marked
                                                // OldTxan "Y".
                                                String OldTxn=Utils.JSON_String(line,"LINE");
                                                STKTxan data= JSONObjectConvert.JSON2STOCKTXAN(line);
                                                if( !data.STOCKCODE.isEmpty() ) {
                                                    if( data.CO.isEmpty() ) {
                                                        data.CO = CO;
                                                        data.BRANCH = BRANCH;
                                                    }
                                                    data.OldTxan = "N";
                                                    if( !OldTxn.isEmpty() ) {
                                                        data.OldTxan = "Y";
                                                    }
                                                    // Rows that arrive without DRCR get one from their
                                                    // type code: POSCSH, POSASL and STKRTD become
                                                    // credits and STKGRV, POSCSR and POSART debits;
                                                    // other types stay blank.
                                                    if( data.DRCR.isEmpty() ) {
                                                        if( data.TXTP.equalsIgnoreCase("POSCSH") ||
                                                                data.TXTP.equalsIgnoreCase("POSASL") ||
                                                                data.TXTP.equalsIgnoreCase("STKRTD")  ) {
                                                            // Credit //
                                                            data.DRCR = "C";
                                                        } else if( data.TXTP.equalsIgnoreCase("STKGRV") ||
                                                                data.TXTP.equalsIgnoreCase("POSCSR") ||
                                                                data.TXTP.equalsIgnoreCase("POSART")  ) {
                                                            // Debit //
                                                            data.DRCR = "D";
                                                        }
                                                    }
                                                    stockDB.updateSTKTxan( data );
                                                }
                                            }
                                        }
                                        successResult.append("Stock Transactions <strong>");
                                        successResult.append(jsonArray.size());
                                        successResult.append("</strong> Imported!<br/>");
                                    }
                                } else {
                                    errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                                }
                            }

                        }


                    // [DAILY-STATS] //
                    String wStats= " WHERE T0.[STOCKCODE]="+ Utils.QuotedStr( STOCK.STOCKCODE)+
                            " AND EXISTS(SELECT S0.[RECID] FROM [STKMaster] S0 WITH(NOLOCK) WHERE S0.[CO]=T0.[CO] AND S0.[BRANCH]=T0.[BRANCH] AND S0.[STOCKCODE]=T0.[STOCKCODE] AND ISNULL(S0.[STATUS],'')<>'X') ";

                            // Daily stats are limited to the current period as formatted by
                            // APFormat and to day numbers from today on as formatted by
                            // dayNoFormat; both go into the SQL as quoted strings.
                            wStats+= " AND T0.[Period]="+ Utils.QuotedStr( GENESIS.APFormat.format(new Date()) ) +
                                "  AND T0.[DayNo]>="+ Utils.QuotedStr( GENESIS.dayNoFormat.format(new Date()) ) +" ";

                    if( !CO.isEmpty() && !BRANCH.isEmpty() ) {
                        wStats += " AND T0.[CO]=" + Utils.QuotedStr(CO) +
                                " AND T0.[BRANCH]=" + Utils.QuotedStr(BRANCH) + " ";
                    }

                    sql="SELECT COUNT(T0.[RecID]) AS 'TOT'   FROM [STKDailyStats] T0 WITH(NOLOCK)"+ wStats;
                    jObj= GENESIS.connection.GetSQLResultJsonBody(sql,"T");
                    if( jObj!=null && Utils.JSON_String(jObj,"CODE").equalsIgnoreCase("0") && jObj.get( "RESULT") instanceof JsonArray) {
                        JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                        for( int i=0; i < jsonArray.size(); ++i) {
                            JsonObject line = jsonArray.get(i).getAsJsonObject();
                            if( line!=null ) {
                                iCnt= Utils.JSON_Int(line,"TOT");
                            }
                        }
                    }
                    iLoop=iCnt / (double) maxCnt;
                    numLoop= (int)Math.ceil(iLoop);
                    for(int lCnt=1; lCnt<=numLoop; ++lCnt)  {
                        dlg.StatusView(true, "Importing <strong>Stock Daily Stats[" + lCnt + "/" + numLoop + "]*" + maxCnt + "</strong>...");

                        sql =  "SELECT  T0.[RecID], T0.[CO], T0.[Branch], T0.[StockCode], T0.[LinkCode], T0.[Period], T0.[DayNo], T0.[SaleQty], T0.[SaleCostex], T0.[SaleExcl], T0.[RebateExcl], T0.[LinkQty], T0.[Onhand], T0.[GrvQty], T0.[GrvLinkQty], T0.[GrvTotalExcl], T0.[GrvRebAmnt], T0.[ReturnQty], T0.[ReturnCostex], T0.[ReturnExcl], T0.[PromoQty], T0.[PromoLinkQty], T0.[PromoCost], T0.[PromoSale], T0.[InterQty], T0.[InterLinkQty], T0.[InterCost], T0.[InterSale], T0.[Units]   FROM [STKDailyStats] T0 WITH(NOLOCK)" +wStats + " ORDER BY T0.[RECID]  OFFSET ("+ lCnt +"-1)*"+maxCnt+" ROWS FETCH NEXT "+maxCnt+" ROWS ONLY;";

                        jObj= GENESIS.connection.GetSQLResultJsonBody(sql,"T");
                        if( jObj!=null ) {
                            if( Utils.JSON_String(jObj, "CODE").equalsIgnoreCase("0") ) {
                                if( jObj.get( "RESULT") instanceof JsonArray) {
                                    JsonArray jsonArray = jObj.getAsJsonArray("RESULT");
                                    List<STKDailyStats> dList=new ArrayList<>();
                                    for( int i=0; i < jsonArray.size(); ++i) {
                                        JsonObject line = jsonArray.get(i).getAsJsonObject();
                                        if( line!=null ) {
                                            STKDailyStats data= JSONObjectConvert.JSON2DAILYSTATS(line);
                                            if( !data.StockCode.isEmpty() ) {
                                                if( data.CO.isEmpty() ) {
                                                    data.CO = CO;
                                                    data.Branch = BRANCH;
                                                }
                                                stockDB.updateSTKDailyStats(data,false);
                                            }
                                        }
                                    }
                                    successResult.append("Stock Daily Stats <strong>");
                                    successResult.append(jsonArray.size());
                                    successResult.append("</strong> Imported!<br/>");
                                }
                            } else {
                                errResult.append( Utils.JSON_String(jObj, "MESSAGE") );
                            }
                        }

                    }

                    // Restores the flag saved before the first query.
                    GENESIS.API_LICENSE_SKIP=OldLicSkip;

                    // Any collected error message turns the whole run into status "X" even when
                    // other sections imported rows; the local writes already made stay in place.
                    if( errResult.toString().isEmpty() ) {
                        // Done //
                        STOCK = stockDB.getSTKMaster(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE);
                        R.put(0, "0");
                        if( successResult.toString().isEmpty() ) {
                            // Status stays "0" when nothing came back, with a message saying
                            // nothing was found.
                            R.put(1, "Done, Noting Found To Imported");
                            return R;
                        }
                        R.put(1, successResult.toString());
                        return R;
                    }

                    R.put(0, "X");
                    R.put(1, errResult.toString() );
                    return R;

                } catch (Exception e) {
                    // Unexpected exceptions return "E-0006" with the exception message; key 2 is
                    // set to an empty string only on this path.
                    e.fillInStackTrace();
                    R.put(0, "E-0006");
                    R.put(1, e.getMessage());
                    R.put(2, "");
                    return R;
                }

            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        // Runs on the main thread: status "0" shows the summary and reloads the
                        // page with SetupPage when the dialog closes or fails, while any other
                        // status, or an empty one, shows the message as an error.
                        @Override
                        public void onNext(SparseArray<String> R) {
                            try {
                                curActivity.dlg.StatusView(false,"");
                                String stRes= Utils.Number_Map_String(R,0);
                                String stMsg= Utils.Number_Map_String(R,1);

                                if( !stRes.isEmpty() ) {
                                    if( stRes.equalsIgnoreCase("0") ) {
                                        curActivity.dlg.SuccessDialog(stMsg,
                                                new DialogUtils.DialogListenerCallback() {
                                                    @Override
                                                    public void onClose() {
                                                        SetupPage();
                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        SetupPage();
                                                    }
                                                });
                                    } else {
                                        curActivity.dlg.ErrorDialog(stMsg);
                                    }
                                } else {
                                    curActivity.dlg.ErrorDialog(stMsg);
                                }
                            } catch (Exception e) {
                                curActivity.dlg.ErrorDialog(e.getMessage() );
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage() );
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage() );
        }

    }



    /**
     * Lets the user add an alternative barcode for STOCK. Submit builds an STKAltBarcode from the
     * field text and STOCK's keys and description, stores it, sends a "STKALTBAR" update trigger
     * keyed by the barcode and reloads the barcode list.
     */
    void actNewAltBarcode(){
        CloseActions();

        // Built only when no earlier dialog exists; otherwise the existing dialog_ is reused with
        // a new layout.
        if(dialog_==null)
            dialog_ = new GenesisDialog(curActivity,Gravity.CENTER);

        StringBuilder message = new StringBuilder();
        // The message line shows only the stock's description in bold.
        message.append("<b>").append(STOCK.DESCRIPTION1).append("</b><br>");
        dialog_.setContentView(R.layout.dialog_change_barcode);
        TextView title = dialog_.findViewById(R.id.title);
        TextInputEditText txtCode = dialog_.findViewById(R.id.txtCode);
        TextView txtMessage = dialog_.findViewById(R.id.message);
        ImageButton btnClose = dialog_.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(V-> dialog_.dismiss());
        txtMessage.setText(Utils.fromHtml(message.toString()));
        Button btnSubmit = dialog_.findViewById(R.id.button);

        txtMessage.setText(Utils.fromHtml(message.toString()));

        // Accepting a value on the full keyboard writes it into the field and presses Submit, so a
        // typed code is saved at once without a second tap.
        txtCode.setOnClickListener(V->{
            try{
                Utils.OpenFullKeyboard(curActivity,txtCode,true,new ActionListenerCallback(){
                    @Override
                    public void onActionComplete(SparseArray<String> results) {
                        String status  = Utils.Number_Map_String(results,0);
                        String message = Utils.Number_Map_String(results,1);
                        String text  = Utils.Number_Map_String(results,2);

                        if(status.equalsIgnoreCase("0")){
                            txtCode.setText(text);
                            btnSubmit.performClick();
                        }
                        else
                            curActivity.dlg.ErrorDialog(message);
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        curActivity.dlg.ErrorDialog(error.getMessage());
                    }
                });
            }
            catch(Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });



        btnSubmit.setOnClickListener(V->{
            try {
                STKAltBarcode altBar = new STKAltBarcode();
                altBar.CO = STOCK.CO;
                altBar.BRANCH = STOCK.BRANCH;
                altBar.BARCODE = Objects.requireNonNull(txtCode.getText()).toString();
                altBar.STOCKCODE  = STOCK.STOCKCODE;
                altBar.LINKCODE = STOCK.LINKCODE;
                altBar.DESCRIPTION1 = STOCK.DESCRIPTION1;

                // A failed save does not close the dialog, so the user can change the code and try
                // again.
                if (stockDB.updateSTKAltBarcodes(altBar)) {
                    dialog_.dismiss();

                    myDB.createAppTrigger(
                            GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,
                            "STKALTBAR",
                            "UPDATE",
                            "",
                            altBar.BARCODE,
                            altBar.STOCKCODE,
                            altBar.LINKCODE,
                            "",
                            "",
                            ""
                    );

                    RefreshBarcodes();

                } else
                    dlg.ErrorDialog("Whoops, Failed to save barcode");
            }
            catch(Exception e){
                // An exception shows its message and closes the dialog as well.
                dlg.ErrorDialog(e.getMessage());
                dialog_.dismiss();
            }
        });



        title.setText(Utils.fromHtml("New Barcode:"));
        dlg.StatusView(false,"");
        dialog_.show();

    }

    /**
     * Same flow as actNewAltBarcode but for an alternative stock code: it reuses the barcode
     * dialog layout, stores an STKAltStockCode through updateSTKAltStockCodes, sends a
     * "STKALTCODE" trigger keyed by the code and reloads the alternative codes list.
     */
    void actNewAltStockCode(){
        CloseActions();

        if(dialog_==null)
            dialog_ = new GenesisDialog(curActivity,Gravity.CENTER);

        StringBuilder message = new StringBuilder();
        message.append("<b>").append(STOCK.DESCRIPTION1).append("</b><br>");
        dialog_.setContentView(R.layout.dialog_change_barcode);
        TextView title = dialog_.findViewById(R.id.title);
        final TextInputEditText txtCode = dialog_.findViewById(R.id.txtCode);
        TextView txtMessage = dialog_.findViewById(R.id.message);
        ImageButton btnClose = dialog_.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(V-> dialog_.dismiss());

        txtMessage.setText(Utils.fromHtml(message.toString()));
        final Button btnSubmit = dialog_.findViewById(R.id.button);


        txtCode.setOnClickListener(V->{
            try{
                Utils.OpenFullKeyboard(curActivity,txtCode,true,new ActionListenerCallback(){
                    @Override
                    public void onActionComplete(SparseArray<String> results) {
                        String status  = Utils.Number_Map_String(results,0);
                        String message = Utils.Number_Map_String(results,1);
                        String text  = Utils.Number_Map_String(results,2);

                        if(status.equalsIgnoreCase("0")){
                            txtCode.setText(text);
                            btnSubmit.performClick();
                        }
                        else
                            curActivity.dlg.ErrorDialog(message);
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        curActivity.dlg.ErrorDialog(error.getMessage());
                    }
                });
            }
            catch(Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });

        txtMessage.setText(Utils.fromHtml(message.toString()));

        btnSubmit.setOnClickListener(V->{
            try {
                STKAltStockCode altStk = new STKAltStockCode();
                altStk.CO = STOCK.CO;
                altStk.BRANCH = STOCK.BRANCH;
                altStk.ALTCODE = Objects.requireNonNull(txtCode.getText()).toString();
                altStk.STOCKCODE = STOCK.STOCKCODE;
                altStk.LINKCODE = STOCK.LINKCODE;
                altStk.DESCRIPTION1 = STOCK.DESCRIPTION1;

                if (stockDB.updateSTKAltStockCodes(altStk)) {
                    dialog_.dismiss();

                    myDB.createAppTrigger(
                            GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,
                            "STKALTCODE",
                            "UPDATE",
                            "",
                            altStk.ALTCODE,
                            altStk.STOCKCODE,
                            altStk.LINKCODE,
                            "",
                            "",
                            ""
                    );

                    RefreshAltCodes();
                } else
                    dlg.ErrorDialog("Whoops, Failed to save alternative code");
            }
            catch(Exception e){
                dlg.ErrorDialog(e.getMessage());
                dialog_.dismiss();
            }
        });



        title.setText(Utils.fromHtml("New Alternative Code:"));
        dlg.StatusView(false,"");
        dialog_.show();

    }

    /**
     * Edits one of three costs on STOCK. It reuses the price dialog, relabels the price-code
     * spinner as "Cost Type" and fills it with buy, last and supplier list cost; choosing one
     * loads that cost into the two fields. Submit writes the fields back into the chosen pair of
     * STOCK fields, saves the master, sends a "STKMST" trigger and redraws the price panel; prices
     * themselves are not recalculated from the new cost.
     */
    void actChangeCost(){
        CloseActions();

        if(dialog_==null)
            dialog_ = new GenesisDialog(curActivity,Gravity.CENTER);

        StringBuilder message = new StringBuilder();
        message.append("<b>").append(STOCK.DESCRIPTION1).append("</b><br>");
        dialog_.setContentView(R.layout.dialog_change_price);
        TextView title = dialog_.findViewById(R.id.title);
        final TextInputEditText txtIncl = dialog_.findViewById(R.id.txtIncl);
        final TextInputEditText txtExcl = dialog_.findViewById(R.id.txtExcl);
        final Spinner spPriceCode = dialog_.findViewById(R.id.spPriceCode);

        TextView txtMessage = dialog_.findViewById(R.id.message);

        TextView lblPriceCode = dialog_.findViewById(R.id.lblPriceCode);
        lblPriceCode.setText("Cost Type");

        ImageButton btnClose = dialog_.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(V-> dialog_.dismiss());

        txtMessage.setText(Utils.fromHtml(message.toString()));
        Button btnSubmit = dialog_.findViewById(R.id.button);

        txtMessage.setText(Utils.fromHtml(message.toString()));

        // Only the leading letter of each entry matters; the switches below compare the code
        // Utils.StripCode takes from the entry text.
        String[] arrayCosts = {"B - BUY COST","C - LAST COST","S - SUPPLIER LIST COST" };
        ArrayAdapter<String> priceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arrayCosts );
        priceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
        spPriceCode.setAdapter(priceAdapter);

        // Selecting an entry, including the one the spinner selects when it is first shown,
        // overwrites both text fields with that stock cost.
        spPriceCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int i, long lg) {
                String Select = arrayCosts[i];
                if (Select != null) {
                    String CODE = Utils.StripCode(Select);
                    switch (CODE) {
                        case "B":
                            txtIncl.setText(Utils.formatDecimal(STOCK.BuyCostIncl));
                            txtExcl.setText(Utils.formatDecimal(STOCK.BuyCostExcl));
                            break;
                        case "C":
                            txtIncl.setText(Utils.formatDecimal(STOCK.LastCostIncl));
                            txtExcl.setText(Utils.formatDecimal(STOCK.LastCostExcl));
                            break;
                        case "S":
                            txtIncl.setText(Utils.formatDecimal(STOCK.ListCostIncl));
                            txtExcl.setText(Utils.formatDecimal(STOCK.ListCostExcl));
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });

        txtIncl.setOnClickListener(V->{
            try{
                Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtIncl.getHint()).toString(), true, Utils.String2Float(Objects.requireNonNull(txtIncl.getText()).toString()), new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> results) {
                        String status  = Utils.Number_Map_String(results,0);
                        String message = Utils.Number_Map_String(results,1);
                        String value  = Utils.Number_Map_String(results,2);

                        if(status.equalsIgnoreCase("0")){

                            // The entry is accepted only when VATRATE is non-zero or the VAT code
                            // is "Z"; otherwise both fields keep their earlier values and no
                            // message appears. Utils.CalculateExcl derives the exclusive figure
                            // from the entered inclusive one and VATRATE.
                            if(VATRATE!= 0 || STOCK.VATCODE.equalsIgnoreCase("Z")){
                                double Incl = Utils.String2Float(value);
                                double Excl = Utils.CalculateExcl(Incl,VATRATE);
                                txtIncl.setText(Utils.formatDecimal(Incl));
                                txtExcl.setText(Utils.formatDecimal(Excl));
                            }



                        }
                        else
                            curActivity.dlg.ErrorDialog(message);
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        curActivity.dlg.ErrorDialog(error.getMessage());
                    }
                });
            }
            catch(Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });

        txtExcl.setOnClickListener(V->{
            try{
                Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtExcl.getHint()).toString(), true, Utils.String2Float(Objects.requireNonNull(txtExcl.getText()).toString()), new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> results) {
                        String status  = Utils.Number_Map_String(results,0);
                        String message = Utils.Number_Map_String(results,1);
                        String value  = Utils.Number_Map_String(results,2);

                        if(status.equalsIgnoreCase("0")){

                            // Same rule for the exclusive field, with Utils.CalculateIncl deriving
                            // the inclusive figure.
                            if(VATRATE!= 0 || STOCK.VATCODE.equalsIgnoreCase("Z")) {
                                double Excl = Utils.String2Float(value);
                                double Incl = Utils.CalculateIncl(Excl, VATRATE);
                                txtExcl.setText(Utils.formatDecimal(Excl));
                                txtIncl.setText(Utils.formatDecimal(Incl));
                            }



                        }
                        else
                            curActivity.dlg.ErrorDialog(message);
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        curActivity.dlg.ErrorDialog(error.getMessage());
                    }
                });
            }
            catch(Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });

        // The spinner's selected String picks which STOCK pair is overwritten; STOCK is changed in
        // memory before the save, so it holds the new cost even when updateSTKMaster returns
        // false.
        btnSubmit.setOnClickListener(V->{
            try{
                String Select = (String) spPriceCode.getSelectedItem();
                if(Select!=null){
                    double Incl= Utils.String2Float(Objects.requireNonNull(txtIncl.getText()).toString());
                    double Excl = Utils.String2Float(Objects.requireNonNull(txtExcl.getText()).toString());
                    String CODE = Utils.StripCode(Select);
                    switch (CODE) {
                        case "B":
                            STOCK.BuyCostExcl = Excl;
                            STOCK.BuyCostIncl = Incl;
                            break;
                        case "C":
                            STOCK.LastCostExcl = Excl;
                            STOCK.LastCostIncl = Incl;
                            break;
                        case "S":
                            STOCK.ListCostExcl = Excl;
                            STOCK.ListCostIncl = Incl;
                            break;
                    }
                    if(stockDB.updateSTKMaster(STOCK)) {
                        // The trigger carries the description, DEFAULT_INCL and the last inclusive
                        // cost as text after the stock and link codes.
                        myDB.createAppTrigger(
                                STOCK.CO,
                                STOCK.BRANCH,
                                "STKMST",
                                "UPDATE",
                                "STKMST",
                                "",
                                STOCK.STOCKCODE,
                                STOCK.LINKCODE,
                                STOCK.DESCRIPTION1,
                                String.valueOf(STOCK.DEFAULT_INCL),
                                String.valueOf(STOCK.LastCostIncl)
                        );
                        dialog_.dismiss();


                        // Redraws only the price panel, where the cost lines are shown; the info,
                        // balance and size panels are left as they were.
                        RefreshPrices();

                    }
                    else {
                        dlg.ErrorDialog("Whoops, Failed to save cost");
                    }
                    // Runs after both branches, so after a failed save the error appears with the
                    // cost dialog already closed.
                    dialog_.dismiss();
                }
                else
                    dlg.ErrorDialog("Please Select Valid Cost Type");
            }
            catch(Exception e){
                dlg.ErrorDialog(e.getMessage());
                dialog_.dismiss();
            }
        });

        title.setText(Utils.fromHtml("Change Cost:"));
        dlg.StatusView(false,"");
        dialog_.show();

    }

    /**
     * Shows the price list to extract PFI files to the configured network share,
     * or the share setup dialog when host or share name are not configured yet.
     */
    void actExtractPFIFile() {
        CloseActions();

        // Share settings are read from SYSTEM_SETTINGS entries 60 to 64 as host, user name,
        // password, domain and share name, each passed through Utils.ValidateValue with "" as the
        // fallback.
        String host = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 60),"");
        String username = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 61),"");
        String pass = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 62),"");
        String domain = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 63),"");
        String shareName = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 64),"");

        // Host and share name are the two values required; user name, password and domain may be
        // empty.
        if(!host.isEmpty() && !shareName.isEmpty()){
            // Files are written locally first, in the app-private "genesis_logs" directory, and
            // then copied to the share.
            final String m_Path = curActivity.getDir("genesis_logs", Context.MODE_PRIVATE).getAbsolutePath();
            Utils.check_dir(m_Path, true);

            final GenesisDialog browserDialog = new GenesisDialog(curActivity, Gravity.CENTER);
            browserDialog.setContentView(R.layout.dialog_list);
            final TextView title = browserDialog.findViewById(R.id.title);
            final ListView result_view = browserDialog.findViewById(R.id.lstResults);
            ImageButton btnClose = browserDialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> browserDialog.dismiss());

            // The list is the prices field as last filled by RefreshPrices, and the export button
            // uses the row at the tapped position.
            final StkPriceAdapter adapter = new StkPriceAdapter(curActivity, prices);
            result_view.setAdapter(adapter);
            adapter.setOnBtnClickListener((view, position) -> {
                try {
                    final STKPrice price = prices.get(position);
                    if (price != null) {
                        Date date = new java.util.Date();

                        //Moving PFI Price to Pricer
                        String TimeString = Utils.FullSizeString(String.valueOf(Utils.getTimeInSeconds(GENESIS.timeFormat.format(date))), "0", 6);
                        // The three file names share one stem, "PS" plus the value
                        // Utils.getTimeInSeconds gives for the current time, sized to six
                        // characters with '0', so two exports in the same second use the same
                        // names and the local pair is replaced. The R1 name only appears inside
                        // the M1 text; no R1 file is written here.
                        String mFileName = "PS" + TimeString + ".M1";
                        String iFileName = "PS" + TimeString + ".I1";
                        String rFileName = "PS" + TimeString + ".R1";

                        dlg.StatusView(true, "Please Wait...");
                        Observable.fromCallable(() -> {
                            SparseArray<String> result = new SparseArray<>();
                            try {
                                //Get Onhand
                                dlg.publishStatus("Getting Onhand...");
                                // Sums the balance columns for this company, branch and stock code
                                // across all warehouses; only Onhand is used afterwards. Single
                                // quotes in the values are doubled before they go into the SQL
                                // text.
                                String Onhand = "SELECT  SUM(Onhand) AS Onhand,  SUM(PurOrder) AS PurOrder,  SUM(SalesOrder) AS SalesOrder,  SUM(Dispatch) AS Dispatch, " +
                                        " SUM(Laybye) AS Laybye ";
                                Onhand += " FROM STKBalance WITH (NOLOCK) ";
                                Onhand += " WHERE CO = '" + String.valueOf(STOCK.CO).replace("'", "''") + "' ";
                                Onhand += " AND Branch = '" + String.valueOf(STOCK.BRANCH).replace("'", "''") + "' ";
                                Onhand += " AND StockCode = '" + String.valueOf(STOCK.STOCKCODE).replace("'", "''") + "'";

                                double ONHAND = 0.0;
                                // This call returns org.json objects, unlike the Gson objects used
                                // by the import.
                                JSONObject uobj = GENESIS.connection.GetSQLResult(Onhand, session.USERCODE);
                                if (uobj != null) {
                                    if (uobj.getString("CODE").equalsIgnoreCase("0")) {
                                        if (uobj.get("RESULT") instanceof JSONArray) {
                                            JSONArray dobj = (JSONArray) uobj.getJSONArray("RESULT");
                                            for (int l = 0; l < dobj.length(); l++) {
                                                JSONObject row = (JSONObject) dobj.getJSONObject(l);
                                                if (row != null) {
                                                    // A SUM without GROUP BY yields one row, so the loop
                                                    // ends with that row's Onhand.
                                                    ONHAND = Utils.JSON_Float(row, "Onhand");
                                                }
                                            }
                                        }
                                    }
                                }

                                // Negative stock is sent as zero.
                                if (ONHAND < 0) {
                                    ONHAND = 0.0;
                                }

                                dlg.publishStatus("Getting Paths...");
                                Utils.check_dir(m_Path, true);
                                // Default target paths, used when BR_Param entries 125 and 126 are
                                // empty; they only appear inside the M1 text.
                                String DataFilePath = "C:\\Pricer\\PFIFiles\\DataFiles\\";
                                if (!Utils.Number_Map_String(GENESIS.BR_Param, 125).isEmpty()) {
                                    DataFilePath = Utils.Number_Map_String(GENESIS.BR_Param, 125);
                                }

                                String ResultFilePath = "C:\\Pricer\\PFIFiles\\Resultfiles\\";
                                if (!Utils.Number_Map_String(GENESIS.BR_Param, 126).isEmpty()) {
                                    ResultFilePath = Utils.Number_Map_String(GENESIS.BR_Param, 126);
                                }

                                //Get Pfi Document Sign
                                dlg.publishStatus("Getting PFI Sign...");
                                // Next number from the "STK"/"STKPFI" sequence through
                                // GENERATE_NUMBER. Above 9999 it no longer fits four digits, so
                                // the server counter is set back to 0 and this file uses 1.
                                String PFI_SIGN = GENESIS.connection.GENERATE_NUMBER(myDB, STOCK.CO, STOCK.BRANCH, "STK", "STKPFI");
                                int SIGN = Utils.String2Int(PFI_SIGN);
                                if (SIGN > 9999) {
                                    String sql = "UPDATE SysNumbers SET ";
                                    sql += " [Number] = 0 ";
                                    sql += " WHERE CO = '" + String.valueOf(STOCK.CO).replace("'", "''") + "' ";
                                    sql += " AND Branch = '" + String.valueOf(STOCK.BRANCH).replace("'", "''") + "' ";
                                    sql += " AND ModCode = 'STK'";
                                    sql += " AND TxTp = 'STKPFI'";
                                    GENESIS.connection.ExecuteSQLResult(sql, session.USERCODE);
                                    SIGN = 1;
                                }

                                // Local paths for the two files inside the private directory.
                                String M_Path = new File(m_Path, mFileName).getAbsolutePath();
                                String I_Path = new File(m_Path, iFileName).getAbsolutePath();

                                StringBuilder errors = new StringBuilder();

                                dlg.publishStatus("Getting Pricer Contents...");
                                StringBuilder PFI_Content = new StringBuilder();

                                // Prices go out in whole cents after rounding to two places. For
                                // example, 10.50 becomes "1050.0", with the ".0" coming from
                                // String.valueOf on a double.
                                String Price = String.valueOf((double) Math.round(Utils.sg_RoundTo(price.EXCL, 2) * 100.0));
                                // Same cents conversion for the inclusive price.
                                String FullPrice = String.valueOf((double) Math.round(Utils.sg_RoundTo(price.INCL, 2) * 100.0));
                                // The difference between inclusive and exclusive in cents: 11.50
                                // incl and 10.00 excl give "150.0".
                                String Promotion = String.valueOf((double) Math.round(Utils.sg_RoundTo(price.INCL - price.EXCL, 2) * 100.0));
                                // The link code, when present, identifies the item in the file
                                // instead of the stock code.
                                String Stk_Code = STOCK.STOCKCODE;
                                if (!STOCK.LINKCODE.isEmpty()) {
                                    Stk_Code = STOCK.LINKCODE;
                                }

                                // A single record: the four-character sign, the item code, then
                                // numbered fields written as " n 0 |value|" holding description,
                                // barcode, department, pack size, rounded on-hand, inclusive
                                // price, the difference figure, the from-date, exclusive price and
                                // a fixed "NORMAL", closed by " ,". Text fields are trimmed before
                                // they are written.
                                PFI_Content
                                        .append(Utils.FullSizeString(String.valueOf(SIGN), "0", 4)).append(" ").append(Stk_Code).append(" ")
                                        .append(" 7 0 |").append(STOCK.DESCRIPTION1.trim()).append("|")
                                        .append(" 4 0 |").append(STOCK.BARCODE.trim()).append("|")
                                        .append(" 6 0 |").append(STOCK.DEPTCODE.trim()).append("|")
                                        .append(" 12 0 |").append(STOCK.PACKSIZE.trim()).append("|")
                                        .append(" 44 0 |").append(Math.round(ONHAND)).append("|")
                                        .append(" 23 0 |").append(FullPrice).append("|")
                                        .append(" 28 0 |").append(Promotion).append("|")
                                        .append(" 81 0 |").append(price.FROMDATE).append("|")
                                        .append(" 85 0 |").append(Price).append("|")
                                        .append(" 121 0 |NORMAL|")
                                        .append(" ,");

                                //Creating I1 File
                                dlg.publishStatus("Writing I1 File...");
                                File i_File = new File(I_Path);
                                // An earlier local file with the same name is deleted before
                                // writing.
                                if (i_File.exists()) {
                                    i_File.delete();
                                }
                                OutputStream fooutputStream = new FileOutputStream(i_File);
                                PrintWriter PrintWriter = new PrintWriter(fooutputStream);
                                PrintWriter.write(PFI_Content.toString());
                                PrintWriter.flush();
                                PrintWriter.close();
                                fooutputStream.close();

                                //Creating M1 File
                                dlg.publishStatus("Writing M1 File...");
                                File m_File = new File(M_Path);
                                if (m_File.exists()) {
                                    m_File.delete();
                                }
                                fooutputStream = new FileOutputStream(m_File);
                                PrintWriter = new PrintWriter(fooutputStream);
                                // The M1 file is one line: "UPDATE", the same four-character sign,
                                // an empty field, the data path plus the I1 name and the result
                                // path plus the R1 name, each followed by a comma.
                                PrintWriter.write("UPDATE," + Utils.FullSizeString(String.valueOf(SIGN), "0", 4) + ",," + DataFilePath + iFileName + "," + ResultFilePath + rFileName + ",");
                                PrintWriter.flush();
                                PrintWriter.close();
                                fooutputStream.close();

                                //Send M1 & I1 Files
                                Samba2FileSystem samba = new Samba2FileSystem(host, domain, username, pass, shareName);
                                samba.open();

                                //Sending I1 File
                                String content = Utils.getFileContent(new File(I_Path), "");
                                fooutputStream = samba.createFile(iFileName);
                                PrintWriter = new PrintWriter(fooutputStream);
                                PrintWriter.write(content);
                                PrintWriter.flush();
                                PrintWriter.close();
                                fooutputStream.close();

                                // Each copy is confirmed with samba.exists; a missing file is
                                // recorded as an error rather than stopping the export.
                                if (!samba.exists(iFileName)) {
                                    errors.append("Failed To Create File[").append(iFileName).append("].<br/>");
                                }

                                //Sending M1 File
                                content = Utils.getFileContent(new File(M_Path), "");
                                // The I1 file is copied first, so the M1 file that names it
                                // reaches the share after it.
                                fooutputStream = samba.createFile(mFileName);
                                PrintWriter = new PrintWriter(fooutputStream);
                                PrintWriter.write(content);
                                PrintWriter.flush();
                                PrintWriter.close();
                                fooutputStream.close();

                                if (!samba.exists(mFileName)) {
                                    errors.append("Failed To Create File[").append(mFileName).append("].<br/>");
                                }

                                samba.close();

                                // Success requires both files to be found on the share.
                                if (errors.toString().isEmpty()) {
                                    result.put(0, "0");
                                    result.put(1, "PFI Files Extracted To " + host + "/" + shareName);
                                } else {
                                    result.put(0, "E-0006");
                                    result.put(1, errors.toString());
                                }

                            } catch (Exception e) {
                                // Any exception, including a failed connection, ends the export
                                // with "E-0006" and its message.
                                e.fillInStackTrace();
                                result.put(0, "E-0006");
                                result.put(1, e.getMessage());
                            }
                            return result;
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(SparseArray<String> result) {
                                dlg.StatusView(false, "");
                                try {
                                    String RESULT_CODE = Utils.Number_Map_String(result, 0);
                                    String RESULT_MSG = Utils.Number_Map_String(result, 1);

                                    // Success closes the price list; an error leaves it open so
                                    // another row can be tried.
                                    if (RESULT_CODE.equalsIgnoreCase("0")) {
                                        browserDialog.dismiss();
                                        dlg.SuccessDialog(RESULT_MSG);
                                    } else {
                                        dlg.ErrorDialog(RESULT_MSG);
                                    }
                                } catch (Exception e) {
                                    dlg.ErrorDialog(e.getMessage());
                                }

                            }

                            @Override
                            public void onError(Throwable e) {
                                dlg.ErrorDialog(e.getMessage());
                            }

                            @Override
                            public void onComplete() {

                            }
                        });

                    }
                } catch (Exception e) {
                    // Exceptions while reading the tapped row only get a fresh stack trace; no
                    // message is shown.
                    e.fillInStackTrace();

                }
            });

            title.setText(Utils.fromHtml("Prices:"));
            dlg.StatusView(false, "");
            browserDialog.show();
        }else{
            //Check PFI files path for values
            if (dialog_ == null) {
                dialog_ = new GenesisDialog(curActivity, Gravity.CENTER);
            }
            // Without host and share the same setup form as actSettingPFI is shown, prefilled with
            // whatever settings exist.
            dialog_.setContentView(R.layout.dialog_samba_setup);

            final TextView title = dialog_.findViewById(R.id.title);
            final TextInputEditText txtHost = dialog_.findViewById(R.id.txtHost);
            final TextInputEditText txtShare = dialog_.findViewById(R.id.txtShareName);
            final TextInputEditText txtUname = dialog_.findViewById(R.id.txtUsername);
            final TextInputEditText txtPassword = dialog_.findViewById(R.id.txtPassword);
            final TextInputEditText txtDomain = dialog_.findViewById(R.id.txtDomain);
            final TextView message = dialog_.findViewById(R.id.message);
            ImageButton btnClose = dialog_.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dialog_.dismiss());
            message.setText(Utils.fromHtml("Setup PFI Network Folder:"));

            final Button button = dialog_.findViewById(R.id.button);
            txtHost.setText(host);
            txtShare.setText(shareName);
            txtUname.setText(username);
            txtPassword.setText(pass);
            txtDomain.setText(domain);

            // The local names do not follow the fields: userName holds the host text and password
            // the user name text. They still reach Samba2FileSystem and settings 60 to 64 in the
            // same order actSettingPFI uses.
            button.setOnClickListener(v -> {
                try {
                    String userName = Objects.requireNonNull(txtHost.getText()).toString();
                    String password = Objects.requireNonNull(txtUname.getText()).toString();
                    String passParam = Objects.requireNonNull(txtPassword.getText()).toString();
                    String domainParam = Objects.requireNonNull(txtDomain.getText()).toString();
                    String shardParam = Objects.requireNonNull(txtShare.getText()).toString();
                    dlg.StatusView(true, "Testing Connections..");
                    Observable.fromCallable(() -> {
                        SparseArray<String> result = new SparseArray<>();
                        try {
                            // Opening and closing the share is the connection test; the settings
                            // are stored only when both succeed.
                            Samba2FileSystem samba = new Samba2FileSystem(userName, domainParam, password, passParam, shardParam);
                            samba.open();
                            samba.close();

                            //Update App Parameters Here
                            myDB.updateAppParam("SYS", "SYS", 60, userName);
                            myDB.updateAppParam("SYS", "SYS", 61, password);
                            myDB.updateAppParam("SYS", "SYS", 62, passParam);
                            myDB.updateAppParam("SYS", "SYS", 63, domainParam);
                            myDB.updateAppParam("SYS", "SYS", 64, shardParam);
                            // Re-runs GENESIS.ini, as actSettingPFI does to reload the settings,
                            // so the following call to actExtractPFIFile reads the new host and
                            // share.
                            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                            result.put(0, "0");
                            result.put(1, "Ready For " + host + "/" + shareName);

                        } catch (Exception e) {
                            e.fillInStackTrace();
                            result.put(0, "E-0006");
                            result.put(1, e.getMessage());
                        }
                        return result;
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(SparseArray<String> result) {
                            dlg.StatusView(false, "");
                            try {
                                String RESULT_CODE = Utils.Number_Map_String(result, 0);
                                String RESULT_MSG = Utils.Number_Map_String(result, 1);

                                if (RESULT_CODE.equalsIgnoreCase("0")) {
                                    dialog_.dismiss();
                                    // The method calls itself again; with host and share now set
                                    // it takes the export branch and opens the price list.
                                    actExtractPFIFile();
                                } else {
                                    dlg.ErrorDialog(RESULT_MSG);
                                }
                            } catch (Exception e) {
                                dlg.ErrorDialog(e.getMessage());
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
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
            dlg.StatusView(false, "");
            dialog_.show();
        }
    }

    /**
     * Edits the main descriptive fields of STOCK. Text fields open the on-screen keyboards, and
     * the spinners are filled from local lookup tables with an empty first entry, with the
     * department and category spinners cascading into their sub-lists through selection listeners.
     * Save copies the choices into STOCK, applies defaults, requires a description, stores the
     * master and sends a "STKMST" trigger before reloading the page.
     */
    void actEditDetails(){

        CloseActions();

        // TOP gravity and the -1 arguments apply only when this is the first method to create
        // dialog_.
        if (dialog_ == null) dialog_ = new GenesisDialog(curActivity, Gravity.TOP, -1, -1);

        dialog_.setContentView(R.layout.dialog_edit_stock);
        TextView title          = dialog_.findViewById(R.id.title);
        final TextInputEditText txtBarcode          = dialog_.findViewById(R.id.txtBarcode);
        final TextInputEditText txtDesc          = dialog_.findViewById(R.id.txtDesc);
        final TextInputEditText txtVariant          = dialog_.findViewById(R.id.txtVariant);
        final TextInputEditText txtPackSize          = dialog_.findViewById(R.id.txtPackSize);
        final TextInputEditText txtUnits          = dialog_.findViewById(R.id.txtUnits);
        final TextInputEditText txtWeight          = dialog_.findViewById(R.id.txtWeight);
        final Spinner spStatus          = dialog_.findViewById(R.id.spStatus);
        final Spinner spVAT          = dialog_.findViewById(R.id.spVAT);
        final Spinner spDepartment          = dialog_.findViewById(R.id.spDepartment);
        final Spinner spSubDepartment          = dialog_.findViewById(R.id.spSubDepartment);
        final Spinner spCategory0          = dialog_.findViewById(R.id.spCategory0);
        final Spinner spCategory1          = dialog_.findViewById(R.id.spCategory1);
        final Spinner spCategory2          = dialog_.findViewById(R.id.spCategory2);
        final Spinner spBrand          = dialog_.findViewById(R.id.spBrand);
        final Spinner spSupplier          = dialog_.findViewById(R.id.spSupplier);
        Spinner spScaleType          = dialog_.findViewById(R.id.spScaleType);
        View vwScaleType          = dialog_.findViewById(R.id.vwScaleType);
        Switch swtScaleItem          = dialog_.findViewById(R.id.swtScaleItem);
        ImageButton btnClose          = dialog_.findViewById(R.id.btnClose);

        btnClose.setOnClickListener((View clickedView) -> dialog_.dismiss());

        // Description, variant and pack size use the full keyboard; accepted text replaces the
        // field and a refused result shows its message.
        txtDesc.setOnClickListener((View clickedView) ->{

            try{

                Utils.OpenFullKeyboard(curActivity,
                        txtDesc,
                        true,
                        new ActionListenerCallback(){

                            @Override
                            public void onActionComplete(SparseArray<String> result) {
                                String procResult, procResultMsg, procResultCode;

                                procResult= Utils.Number_Map_String(result, 0);
                                procResultMsg= Utils.Number_Map_String(result, 1);
                                procResultCode= Utils.Number_Map_String(result, 2);

                                if(procResult.equalsIgnoreCase("0")){
                                    txtDesc.setText(procResultCode);
                                }
                                else curActivity.dlg.ErrorDialog(procResultMsg);

                            }

                            @Override
                            public void onActionError(Throwable e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        });
            }
            catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

        });

        txtVariant.setOnClickListener((View clickedView) ->{

            try{

                Utils.OpenFullKeyboard(curActivity,
                        txtVariant,
                        true,
                        new ActionListenerCallback(){

                            @Override
                            public void onActionComplete(SparseArray<String> result) {
                                String procResult, procResultMsg, procResultCode;

                                procResult= Utils.Number_Map_String(result, 0);
                                procResultMsg= Utils.Number_Map_String(result, 1);
                                procResultCode= Utils.Number_Map_String(result, 2);

                                if(procResult.equalsIgnoreCase("0")){
                                    txtVariant.setText(procResultCode);
                                }
                                else curActivity.dlg.ErrorDialog(procResultMsg);

                            }

                            @Override
                            public void onActionError(Throwable e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        });
            }
            catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

        });

        txtPackSize.setOnClickListener((View clickedView) ->{

            try{

                Utils.OpenFullKeyboard(curActivity,
                        txtPackSize,
                        true,
                        new ActionListenerCallback(){

                            @Override
                            public void onActionComplete(SparseArray<String> result) {
                                String procResult, procResultMsg, procResultCode;

                                procResult= Utils.Number_Map_String(result, 0);
                                procResultMsg= Utils.Number_Map_String(result, 1);
                                procResultCode= Utils.Number_Map_String(result, 2);

                                if(procResult.equalsIgnoreCase("0")){
                                    txtPackSize.setText(procResultCode);
                                }
                                else curActivity.dlg.ErrorDialog(procResultMsg);

                            }

                            @Override
                            public void onActionError(Throwable e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        });
            }
            catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

        });

        // Units and weight use the number keyboard, starting from the current field value.
        txtUnits.setOnClickListener((View clickedView) ->{

            try{
                Utils.OpenNumberKeyboard(curActivity,
                        10,
                        Objects.requireNonNull(txtUnits.getHint()).toString(),
                        true,
                        Utils.String2Float(Objects.requireNonNull(txtUnits.getText()).toString()),
                        new ActionListenerCallback() {
                            @Override
                            public void onActionComplete(SparseArray<String> result) {

                                String procResult, procResultMsg, procResultCode;

                                procResult= Utils.Number_Map_String(result, 0);
                                procResultMsg= Utils.Number_Map_String(result, 1);
                                procResultCode= Utils.Number_Map_String(result, 2);

                                if(procResult.equalsIgnoreCase("0")){
                                    txtUnits.setText(procResultCode);
                                }
                                else curActivity.dlg.ErrorDialog(procResultMsg);
                            }

                            @Override
                            public void onActionError(Throwable e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        });
            }
            catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

        });

        txtWeight.setOnClickListener((View clickedView) ->{

            try{
                Utils.OpenNumberKeyboard(curActivity,
                        18,
                        Objects.requireNonNull(txtWeight.getHint()).toString(),
                        true,
                        Utils.String2Float(Objects.requireNonNull(txtWeight.getText()).toString()),
                        new ActionListenerCallback() {
                            @Override
                            public void onActionComplete(SparseArray<String> result) {

                                String procResult, procResultMsg, procResultCode;

                                procResult= Utils.Number_Map_String(result, 0);
                                procResultMsg= Utils.Number_Map_String(result, 1);
                                procResultCode= Utils.Number_Map_String(result, 2);

                                if(procResult.equalsIgnoreCase("0")){
                                    txtWeight.setText(procResultCode);
                                }
                                else curActivity.dlg.ErrorDialog(procResultMsg);
                            }

                            @Override
                            public void onActionError(Throwable e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        });
            }
            catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

        });

        Button button          = dialog_.findViewById(R.id.button);

        // The barcode field has no keyboard handler here; it is prefilled and read back on save.
        txtBarcode.setText(STOCK.BARCODE);
        txtDesc.setText(STOCK.DESCRIPTION1);
        txtVariant.setText(STOCK.VARIANT);
        txtPackSize.setText(STOCK.PACKSIZE);
        txtUnits.setText(Utils.formatDecimal(STOCK.UNITS));
        txtWeight.setText(Utils.formatWeight(STOCK.WEIGHT));

        // The listener is attached before setChecked so the loaded scale flag also decides whether
        // the scale type row is visible.
        swtScaleItem.setOnCheckedChangeListener((buttonView, isChecked) ->{
            vwScaleType.setVisibility(isChecked?View.VISIBLE:View.GONE);
        });

        swtScaleItem.setChecked(STOCK.SCALEITEM.equalsIgnoreCase("Y"));

        // Maps the stored scale code to a spinner position, so the spinner entries must be in the
        // order N, P, Q, R, W, S, V, U; an unknown code selects position 0.
        switch (STOCK.SCALETYPE){
            case "N":
                spScaleType.setSelection(0);
                break;
            case "P":
                spScaleType.setSelection(1);
                break;
            case "Q":
                spScaleType.setSelection(2);
                break;
            case "R":
                spScaleType.setSelection(3);
                break;
            case "W":
                spScaleType.setSelection(4);
                break;
            case "S":
                spScaleType.setSelection(5);
                break;
            case "V":
                spScaleType.setSelection(6);
                break;
            case "U":
                spScaleType.setSelection(7);
                break;
            default:
                spScaleType.setSelection(0);
                break;
        }

        // Only "X" selects the second status entry; any other stored status shows the first.
        if(STOCK.STATUS.equalsIgnoreCase("X")){
            spStatus.setSelection(1);
        }
        else spStatus.setSelection(0);

        // An empty SysTax is inserted at the top as the blank choice; the stored code is selected
        // through indexOf, which depends on SysTax.equals.
        final List<SysTax> vatCodes = myDB.getSysTAXes();
        vatCodes.add(0, new SysTax(""));
        spVAT.setAdapter(new spVATadapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, vatCodes));
        spVAT.setSelection(vatCodes.indexOf(new SysTax(STOCK.VATCODE)));

        // Suppliers are read for the current company and branch and the period formatted by
        // APFormat, with empty filter arrays.
        final List<CRDMaster> supList = ACCDB.searchCRDMasters(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,
                new String[]{}, new String[]{}, Utils.String2Int(GENESIS.APFormat.format(new Date())), "", 0, 0);
        supList.add(0, new CRDMaster(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, ""));

        // A code missing from its lookup list is appended as a bare entry so the current value can
        // still be shown selected; departments, categories and brands follow the same pattern.
        int supIndex = supList.indexOf(new CRDMaster(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, STOCK.SUPPLIER));

        if (supIndex < 0 && !STOCK.SUPPLIER.isEmpty()) {
            supList.add(new CRDMaster(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, STOCK.SUPPLIER));
            supIndex = supList.indexOf(new CRDMaster(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, STOCK.SUPPLIER));
        }

        spSupplier.setAdapter(new spCRDMasterAdapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, supList));
        spSupplier.setSelection(supIndex);

        final List<STKDEPT> stkdepts = stockDB.searchSTKDEPT(GENESIS.CurrentProfile.CO, "", 0, 0);
        stkdepts.add(0, new STKDEPT(GENESIS.CurrentProfile.CO, ""));

        int index = stkdepts.indexOf(new STKDEPT(GENESIS.CurrentProfile.CO, STOCK.DEPTCODE));

        if (index < 0 && !STOCK.DEPTCODE.isEmpty()) {
            stkdepts.add(new STKDEPT(GENESIS.CurrentProfile.CO, STOCK.DEPTCODE));
            index = stkdepts.indexOf(new STKDEPT(GENESIS.CurrentProfile.CO, STOCK.DEPTCODE));
        }

        spSTKDEPTAdapter arrStkdeptAdapter = new spSTKDEPTAdapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, stkdepts);
        spDepartment.setAdapter(arrStkdeptAdapter);
        // Selecting a department reloads the sub-department spinner with that department's
        // sub-departments and selects STOCK.SUBDEPT, appending it under the selected department
        // when it is missing.
        spDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try{

                    STKDEPT dept = (STKDEPT)spDepartment.getSelectedItem();

                    if(dept != null){

                        final List<STKSUBDEPT> subDepts = stockDB.searchSTKSUBDEPT(GENESIS.CurrentProfile.CO, dept.DEPTCODE,"", 0, 0);
                        subDepts.add(0, new STKSUBDEPT(GENESIS.CurrentProfile.CO, dept.DEPTCODE,""));

                        int subdeptindex = subDepts.indexOf(new STKSUBDEPT(GENESIS.CurrentProfile.CO, dept.DEPTCODE, STOCK.SUBDEPT));
                        if(subdeptindex < 0 && !STOCK.SUBDEPT.isEmpty()){
                            subDepts.add(new STKSUBDEPT(GENESIS.CurrentProfile.CO, dept.DEPTCODE, STOCK.SUBDEPT));
                            subdeptindex = subDepts.indexOf(new STKSUBDEPT(GENESIS.CurrentProfile.CO, dept.DEPTCODE, STOCK.SUBDEPT));
                        }

                        spSTKSUBDEPTAdapter arrSubDepartmentAdapter = new spSTKSUBDEPTAdapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, subDepts);
                        spSubDepartment.setAdapter(arrSubDepartmentAdapter);

                        spSubDepartment.setSelection(subdeptindex);
                    }

                }
                catch (Exception e){

                    e.fillInStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Set after the listener is attached so the initial department selection also fills the
        // sub-department spinner.
        spDepartment.setSelection(index);

        final List<STKCategory0> categories0 = stockDB.searchSTKCategory0(GENESIS.CurrentProfile.CO, "", 0, 0);
        categories0.add(0, new STKCategory0(GENESIS.CurrentProfile.CO, ""));

        index = categories0.indexOf(new STKCategory0(GENESIS.CurrentProfile.CO, STOCK.CATEGORY0));

        if (index < 0 && !STOCK.CATEGORY0.isEmpty()) {
            categories0.add(new STKCategory0(GENESIS.CurrentProfile.CO, STOCK.CATEGORY0));
            index = categories0.indexOf(new STKCategory0(GENESIS.CurrentProfile.CO, STOCK.CATEGORY0));
        }

        spSTKCategory0Adapter arrCategory0Adapter = new spSTKCategory0Adapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, categories0);
        spCategory0.setAdapter(arrCategory0Adapter);

        // Category 0 selection rebuilds category 1 for it and selects STOCK.CATEGORY1 in the same
        // way.
        spCategory0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try{

                    STKCategory0 cat = (STKCategory0)spCategory0.getSelectedItem();

                    if(cat != null){

                        final List<STKCategory1> categories1 = stockDB.searchSTKCategory1(GENESIS.CurrentProfile.CO, cat.Category0,"", 0, 0);
                        categories1.add(0, new STKCategory1(GENESIS.CurrentProfile.CO, cat.Category0,""));

                        int index = categories1.indexOf(new STKCategory1(GENESIS.CurrentProfile.CO, cat.Category0, STOCK.CATEGORY1));
                        if(index < 0 && !STOCK.CATEGORY1.isEmpty()){
                            categories1.add(new STKCategory1(GENESIS.CurrentProfile.CO, cat.Category0, STOCK.CATEGORY1));
                            index = categories1.indexOf(new STKCategory1(GENESIS.CurrentProfile.CO, cat.Category0, STOCK.CATEGORY1));
                        }

                        spSTKCategory1Adapter arrCategory1Adapter = new spSTKCategory1Adapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, categories1);
                        spCategory1.setAdapter(arrCategory1Adapter);

                        spCategory1.setSelection(index);
                    }

                }
                catch (Exception e){

                    e.fillInStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Category 1 selection in turn rebuilds category 2, so setting category 0 ripples down
        // through both lists.
        spCategory1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try{

                    STKCategory1 cat = (STKCategory1)spCategory1.getSelectedItem();

                    if(cat != null){


                        final List<STKCategory2> categories2 = stockDB.searchSTKCategory2(GENESIS.CurrentProfile.CO, cat.Category1,"", 0, 0);
                        categories2.add(0, new STKCategory2(GENESIS.CurrentProfile.CO, cat.Category1,""));

                        int index = categories2.indexOf(new STKCategory2(GENESIS.CurrentProfile.CO, cat.Category1, STOCK.CATEGORY2));
                        if(index < 0 && !STOCK.CATEGORY2.isEmpty()){
                            categories2.add(new STKCategory2(GENESIS.CurrentProfile.CO, cat.Category1, STOCK.CATEGORY2));
                            index = categories2.indexOf(new STKCategory2(GENESIS.CurrentProfile.CO, cat.Category1, STOCK.CATEGORY2));
                        }

                        spSTKCategory2Adapter arrCategory2Adapter = new spSTKCategory2Adapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, categories2);
                        spCategory2.setAdapter(arrCategory2Adapter);

                        spCategory2.setSelection(index);

                    }

                }
                catch (Exception e){

                    e.fillInStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // index here is the category 0 position found above; both category listeners are attached
        // before this call so the cascade starts from the loaded values.
        spCategory0.setSelection(index);

        final List<STKBrand> stkBrands = stockDB.searchSTKBrands(GENESIS.CurrentProfile.CO, "", 0, 0);
        stkBrands.add(0, new STKBrand(GENESIS.CurrentProfile.CO, ""));

        index = stkBrands.indexOf(new STKBrand(GENESIS.CurrentProfile.CO, STOCK.BRANDID));

        if (index < 0 && !STOCK.BRANDID.isEmpty()) {

            stkBrands.add(new STKBrand(GENESIS.CurrentProfile.CO, STOCK.BRANDID));
            index = stkBrands.indexOf(new STKBrand(GENESIS.CurrentProfile.CO, STOCK.BRANDID));
        }

        spSTKBrandsAdapter arrBrandAdapter = new spSTKBrandsAdapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, stkBrands);
        spBrand.setAdapter(arrBrandAdapter);
        spBrand.setSelection(index);

        // Reads all dialog values into STOCK and saves. A blank spinner choice leaves the stored
        // code unchanged, so department, categories, brand, supplier and VAT can be replaced but
        // not cleared from this dialog.
        button.setOnClickListener((View clickedView) -> {

            try{

                // Utils.StripCode takes the code from the selected text; when the scale switch is
                // off the type is forced to "N".
                String scaleType =Utils.StripCode(spScaleType.getSelectedItem().toString());

                boolean scaleitem = swtScaleItem.isChecked();

                scaleType = scaleitem?scaleType:"N";

                STKDEPT dept = (STKDEPT)spDepartment.getSelectedItem();

                if(dept != null && !dept.DEPTCODE.isEmpty()) STOCK.DEPTCODE = dept.DEPTCODE;

                STKSUBDEPT subdept = (STKSUBDEPT)spSubDepartment.getSelectedItem();

                if(subdept != null && !subdept.SUBDEPT.isEmpty()) STOCK.SUBDEPT = subdept.SUBDEPT;

                STKCategory0 cat0 = (STKCategory0)spCategory0.getSelectedItem();

                if(cat0 != null && !cat0.Category0.isEmpty()) STOCK.CATEGORY0 = cat0.Category0;

                STKCategory1 cat1 = (STKCategory1)spCategory1.getSelectedItem();

                if(cat1 != null && !cat1.Category1.isEmpty()) STOCK.CATEGORY1 = cat1.Category1;

                STKCategory2 cat2 = (STKCategory2)spCategory2.getSelectedItem();

                if(cat2 != null && !cat2.Category2.isEmpty()) STOCK.CATEGORY2 = cat2.Category2;

                STKBrand brand = (STKBrand)spBrand.getSelectedItem();

                if(brand != null && !brand.BrandID.isEmpty()) STOCK.BRANDID = brand.BrandID;

                CRDMaster crd = (CRDMaster)spSupplier.getSelectedItem();

                if(crd != null && !crd.Account.isEmpty()) STOCK.SUPPLIER = crd.Account;

                SysTax vat = (SysTax)spVAT.getSelectedItem();

                if(vat != null && !vat.taxCode.isEmpty()) STOCK.VATCODE = vat.taxCode;

                // Status comes from the spinner text in the same way, and an empty code becomes
                // "A".
                String status =Utils.StripCode(Objects.requireNonNull(spStatus.getSelectedItem()).toString());

                STOCK.STATUS = status;

                if(STOCK.STATUS.isEmpty()){
                    STOCK.STATUS="A";
                }

                STOCK.BARCODE = Objects.requireNonNull(txtBarcode.getText()).toString();
                STOCK.DESCRIPTION1 = Objects.requireNonNull(txtDesc.getText()).toString();
                STOCK.VARIANT  = Objects.requireNonNull(txtVariant.getText()).toString();
                STOCK.PACKSIZE = Objects.requireNonNull(txtPackSize.getText()).toString();
                // Units and weight are parsed from the field text with Utils.String2Int and
                // Utils.String2Float.
                STOCK.UNITS =  Utils.String2Int(Objects.requireNonNull(txtUnits.getText()).toString());
                STOCK.WEIGHT =  Utils.String2Float(Objects.requireNonNull(txtWeight.getText()).toString());
                STOCK.SCALEITEM = swtScaleItem.isChecked()?"Y":"N";
                STOCK.SCALETYPE = scaleType;

                // Units of zero or less become 1, the value RefreshMethod divides balances by;
                // SELLDECIMAL at 2 or below is set to 2, and an empty pack size becomes "EACH".
                if(STOCK.UNITS <= 0) STOCK.UNITS =1;
                if(STOCK.SELLDECIMAL <= 2) STOCK.SELLDECIMAL =2;
                if(STOCK.PACKSIZE.isEmpty()) STOCK.PACKSIZE ="EACH";

                // The description check comes after the fields above are copied, so STOCK already
                // holds the dialog's values in memory when this returns.
                if(STOCK.DESCRIPTION1.isEmpty()){

                    dlg.ErrorDialog("Whoops, Description Is Required!");
                    return;
                }

                // Only a successful save sends the trigger, closes the dialog, registers the
                // server work and reloads the page through SetupPage; a failure keeps the dialog
                // open behind the error.
                boolean stockUpdate = stockDB.updateSTKMaster(STOCK);

                if(stockUpdate){

                    myDB.createAppTrigger(STOCK.CO, STOCK.BRANCH, "STKMST", "UPDATE", "STKMST", "", STOCK.STOCKCODE, STOCK.LINKCODE, STOCK.DESCRIPTION1, String.valueOf(STOCK.DEFAULT_INCL), String.valueOf(STOCK.LastCostIncl));

                    dialog_.dismiss();

                    Utils.RegisterOnceServerWork(curActivity, "ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);

                    SetupPage();

                }
                else dlg.ErrorDialog("Whoops, failed to save stock!");


            }catch (Exception e){

                dlg.ErrorDialog(e.getMessage());

            }


        });

        title.setText(Utils.fromHtml("Edit Details:"));

        dlg.StatusView(false, "");

        dialog_.show();

    }


    /**
     * Redraws the screen from STOCK and the lists SetupPage loaded: header, image, info text,
     * sizes, barcodes, alternative codes, balances and prices. Each panel is hidden first and
     * shown again only when it has content, so a section that became empty disappears. It does not
     * reload balances or sizes itself; callers that need fresh data go through SetupPage.
     */
    void RefreshMethod(){
        pnlBarcodes.setVisibility(View.GONE);
        pnlPrices.setVisibility(View.GONE);
        pnlBalances.setVisibility(View.GONE);
        pnlSize.setVisibility(View.GONE);
        pnlAltCodes.setVisibility(View.GONE);

        if(STOCK != null) {

            // The header shows the stock description in place of the title set by
            // loadHeader_Controls.
            txtHeader.setText(Utils.fromHtml("<b>"+ STOCK.DESCRIPTION1 +"</b>"));


            // The image URL joins the server URL, app id, stock code and link code with the fixed
            // query "?h=300", then adds the profile's server code, company and branch as further
            // query values.
            String ext = "?h=300";
            String mURL = GENESIS.connection.ServerURL + "V2/LOCAL-IMAGE/"+ GENESIS.CURRENT_APPID +"/STK/" + STOCK.STOCKCODE + "/"+ STOCK.LINKCODE + ext;
            String url = mURL + "&client=" + GENESIS.CurrentProfile.ServerCode +"&co="+ GENESIS.CurrentProfile.CO +"&branch="+ GENESIS.CurrentProfile.BRANCH;

            // Tapping the image asks the server for all image URLs of this item through
            // ViewStockImages.
            picMain.setOnClickListener(v -> {ViewStockImages(STOCK.STOCKCODE,STOCK.LINKCODE);});

            Utils.DisplayImage(curActivity, url, picMain);

            //Construct info text
            StringBuilder i_str = new StringBuilder();

            // Each of these sections adds "<br/>" first only when something came before, so the
            // text never starts with a blank line; the tile, box, units, weight and scale sections
            // further down always start with "<br>".
            if(!STOCK.STOCKCODE.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Stock Code
                i_str.append("Stock Code:<br>  \t\t<b>");
                i_str.append(STOCK.STOCKCODE);
                i_str.append("</b>");
            }

            if(!STOCK.LINKCODE.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Link Code
                i_str.append("Link Code:<br>  \t\t<b>");
                i_str.append(STOCK.LINKCODE);
                i_str.append("</b>");
            }

            if(!STOCK.BARCODE.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Barcode
                i_str.append("Barcode:<br>  \t\t<b>");
                i_str.append(STOCK.BARCODE);
                i_str.append("</b>");
            }


            if(!STOCK.DESCRIPTION1.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Description1
                i_str.append("Description #01:<br>  \t\t<b>");
                i_str.append(STOCK.DESCRIPTION1);
                i_str.append("</b>");
            }

            if(!STOCK.DESCRIPTION2.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Description2
                i_str.append("Description #02:<br>  \t\t<b>");
                i_str.append(STOCK.DESCRIPTION2);
                i_str.append("</b>");
            }

            if(!STOCK.SUPPLIER.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                // Get the desciptive name for the supplier
                CRDMaster curSpp = ACCDB.getCRDMaster(STOCK.CO, STOCK.BRANCH, STOCK.SUPPLIER, Utils.String2Int(GENESIS.APFormat.format(new Date())));
                if (curSpp != null) {
                    //*** Supplier ***
                    i_str.append("Supplier:<br>  \t\t<b>");
                    i_str.append(curSpp.Name);
                    i_str.append(" [");
                    i_str.append(curSpp.Account);
                    i_str.append("]</b>");
                } else {
                    //*** Supplier ***
                    i_str.append("Supplier:<br>  \t\t<b>");
                    i_str.append(STOCK.SUPPLIER);
                    i_str.append("</b>");
                }
            }

            if(!STOCK.SUPPCODE.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Supplier Code
                i_str.append("Supplier Code:<br>  \t\t<b>");
                i_str.append(STOCK.SUPPCODE);
                i_str.append("</b>");
            }

            if(!STOCK.VARIANT.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Variant Code
                i_str.append("Variant Code:<br>  \t\t<b>");
                i_str.append(STOCK.VARIANT);
                i_str.append("</b>");
            }

            if(!STOCK.STOCKTAKEDATE.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Last Stock Take Date
                i_str.append("Last Stock Take Date:<br>  \t\t<b>");
                i_str.append(STOCK.STOCKTAKEDATE);
                i_str.append("</b>");
            }

            if(!STOCK.PACKSIZE.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Pack Size
                i_str.append("Pack Size:<br>  \t\t<b>");
                i_str.append(STOCK.PACKSIZE);
                i_str.append("</b>");
            }

            if(!STOCK.TILESIZE.isEmpty())
            {
                //Tile Size
                i_str.append("<br>Tile Size: <br>  \t\t<b>");
                i_str.append(STOCK.TILESIZE);
                i_str.append("</b>");

                // Utils.NumberOfTiles works out tiles per box from the box area and tile size
                // text; nothing is shown when it returns 0 or less.
                int tps = Utils.NumberOfTiles(STOCK.SQMBOX,STOCK.TILESIZE,"");
                if(tps > 0){
                    //Tiles per Sqmbox
                    i_str.append("<br>Est. Tiles Per Box: <br>  \t\t<b>");
                    i_str.append(tps);
                    i_str.append("</b>");
                }
            }

            if(STOCK.SQMBOX > 0)
            {
                //SqmBox
                i_str.append("<br>Sqm. Box: <br>  \t\t<b>");
                i_str.append(STOCK.SQMBOX);
                i_str.append("</b>");
            }


            if(STOCK.UNITS > 0)
            {
                //Units
                i_str.append("<br>Units: <br>  \t\t<b>");
                i_str.append(STOCK.UNITS);
                i_str.append("</b>");
            }

            if(STOCK.WEIGHT > 0)
            {
                //Weight
                i_str.append("<br>Weight: <br>  \t\t<b>");
                i_str.append(STOCK.WEIGHT);
                i_str.append("</b>");
            }

            if(!STOCK.SCALEITEM.isEmpty())
            {
                //Scale Item
                i_str.append("<br>Scale Item: <br>  \t\t<b>");
                // Any value other than "Y" shows as "NO".
                i_str.append(STOCK.SCALEITEM.equalsIgnoreCase("Y") ? "YES" : "NO");
                i_str.append("</b>");
            }

            if(!STOCK.SCALETYPE.isEmpty())
            {
                String s_str = STOCK.SCALETYPE;
                // Known scale codes are shown as text; an unknown code is shown as the raw code.
                switch (STOCK.SCALETYPE)
                {
                    case "N":
                        s_str = "Non-Scale Item";
                        break;

                    case "W":
                        s_str = "Weight Embedded [Calc.Price]";
                        break;

                    case "S":
                        s_str = "Weight Embedded [Pre-Pack]";
                        break;

                    case "Q":
                        s_str = "Price Embedded [Fixed.Price]";
                        break;

                    case "P":
                        s_str = "Price Embedded [Calc.Price]";
                        break;

                    case "R":
                        s_str = "Price Embedded [Pre-Pack]";
                        break;

                    case "V":
                        s_str = "Fixed Weight by Cases";
                        break;

                    case "U":
                        s_str = "Variable Weight by Cases";
                        break;
                }
                //Scale Type
                i_str.append("<br>Scale Type: <br>  \t\t<b>");
                i_str.append(s_str);
                i_str.append("</b>");
            }

            lblInfo.setText(Utils.fromHtml(i_str.toString()));


            //Construct size info
            if(!stocksize.isEmpty())
            {
                // One block per size row; a row with an empty SIZECODE adds only a line break when
                // earlier rows produced text.
                StringBuilder s_str = new StringBuilder();

                for (STKMstSize curSize : stocksize)
                {
                    if(!s_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                        s_str.append("<br/>");

                    if(!curSize.SIZECODE.isEmpty())
                    {
                        //Size Code
                        s_str.append("<b>");
                        s_str.append(curSize.SIZECODE);
                        s_str.append("</b>");

                        //Quantity
                        s_str.append("<br/>\t\t Quantity    \t:  \t\t<b>");
                        s_str.append(Utils.formatWeight(curSize.Quantity));
                        s_str.append("</b>");

                        //SellIncl
                        s_str.append("<br/>\t\t Sell Incl.  \t:  \t\t<b>");
                        s_str.append(Utils.formatDecimal(curSize.SellIncl));
                        s_str.append("</b>");

                        //SellExcl
                        s_str.append("<br/>\t\t Sell Excl.  \t:  \t\t<b>");
                        s_str.append(Utils.formatDecimal(curSize.SellExcl));
                        s_str.append("</b>");

                        //CostIncl
                        s_str.append("<br/>\t\t Cost Incl.  \t:  \t\t<b>");
                        s_str.append(Utils.formatDecimal(curSize.CostIncl));
                        s_str.append("</b>");

                        //CostExcl
                        s_str.append("<br/>\t\t Cost Excl.  \t:  \t\t<b>");
                        s_str.append(Utils.formatDecimal(curSize.CostExcl));
                        s_str.append("</b>");
                    }
                }
                lblSize.setText(Utils.fromHtml(s_str.toString()));
                pnlSize.setVisibility(View.VISIBLE);
            }


            // Refresh for Barcodes
            RefreshBarcodes();


            // Refresh for AltCodes
            RefreshAltCodes();


            //Construct balance STRING
            if(!balance.isEmpty())
            {
                StringBuilder b_str = new StringBuilder();

                for (STKBalance curBal : balance)
                {
                    if(!b_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                        b_str.append("<br/>");

                    if(!curBal.WH.isEmpty())
                    {
                        //WH
                        b_str.append("<b>Warehouse - ");
                        b_str.append(curBal.WH);
                        b_str.append("</b>");

                        //OnHand
                        b_str.append("<br/>\t OnHand        \t :  \t\t<b>");
                        // Balance quantities are divided by STOCK.UNITS and rounded to QTYDECIMAL:
                        // Onhand 24 with UNITS 6 shows as 4.
                        b_str.append(Utils.formatWeight(Utils.sg_RoundTo(curBal.Onhand / STOCK.UNITS, STOCK.QTYDECIMAL)));
                        b_str.append("</b>");

                        //SalesOrder
                        b_str.append("<br/>\t Sales Order:  \t\t<b>");
                        b_str.append(Utils.formatWeight(Utils.sg_RoundTo(curBal.SalesOrder / STOCK.UNITS, STOCK.QTYDECIMAL)));
                        b_str.append("</b>");

                        //Available
                        double avail = Utils.sg_RoundTo(curBal.Onhand / STOCK.UNITS, STOCK.QTYDECIMAL);
                        // Available starts from on-hand and subtracts sales orders, lay-byes,
                        // in-transit and dispatch stock, each only when STK_Param entries 138,
                        // 139, 140 and 142 respectively are "Y". With Onhand 24, SalesOrder 6,
                        // UNITS 6 and only 138 set, available is 4 − 1 = 3.
                        if(Utils.Number_Map_String(GENESIS.STK_Param, 138).equalsIgnoreCase("Y"))
                            avail -= (curBal.SalesOrder / STOCK.UNITS);
                        if(Utils.Number_Map_String(GENESIS.STK_Param, 139).equalsIgnoreCase("Y"))
                            avail -= (curBal.Laybye / STOCK.UNITS);
                        if(Utils.Number_Map_String(GENESIS.STK_Param, 140).equalsIgnoreCase("Y"))
                            avail -= (curBal.Intransit / STOCK.UNITS);
                        if(Utils.Number_Map_String(GENESIS.STK_Param, 142).equalsIgnoreCase("Y"))
                            avail -= (curBal.Dispatch / STOCK.UNITS);

                        // Zero or negative availability is shown in the orange colour, positive in
                        // green.
                        if(avail <= 0 )
                        {
                            b_str.append("<br/><h3><font color='#EB6E45'>");
                            b_str.append("Available\t\t:  \t\t<b>");
                            b_str.append(Utils.formatWeight(Utils.sg_RoundTo(avail, STOCK.QTYDECIMAL)));
                            b_str.append("</b></font></h3>");
                        }
                        else
                        {
                            b_str.append("<br/><h3><font color='#57B455'>");
                            b_str.append("Available\t\t:  \t\t<b>");
                            b_str.append(Utils.formatWeight(Utils.sg_RoundTo(avail, STOCK.QTYDECIMAL)));
                            b_str.append("</b></font></h3>");
                        }
                    }
                }
                lblBalances.setText(Utils.fromHtml(b_str.toString()));
                pnlBalances.setVisibility(View.VISIBLE);
            }


            //Construct prices string
            RefreshPrices();
        }
    }

    /**
     * Reloads prices and contract promotions for STOCK from stockDB and rebuilds the price panel:
     * cost lines, then promotions, then the price list, whose rows can be edited by tapping or
     * deleted through their button. It runs on its own after price and cost changes and as the
     * last step of RefreshMethod.
     */
    void RefreshPrices(){

        // Replacing the prices field here also changes what a later actExtractPFIFile list shows.
        prices = stockDB.getSTKPrices(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE);
        promos_CPR = stockDB.getPROMO_CONTRACT_PRICE(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE);

        StringBuilder p_str = new StringBuilder();


        //*** Costs ***
        p_str.append("<h3><font color='#0A2645'>Costs:</font></h3>"); // Add Heading
        p_str.append("AVG. COST         \t:<br>  \t\t<b>");
        p_str.append(Utils.formatDecimal(STOCK.AvgCostExcl));
        p_str.append("</b> excl. <font color='#57B455'><b>");
        p_str.append(Utils.formatDecimal(STOCK.AvgCostIncl));
        p_str.append("</b> incl.</font><br/> ");


        p_str.append("LAST COST         \t:<br>  \t\t<b>");
        p_str.append(Utils.formatDecimal(STOCK.LastCostExcl));
        p_str.append("</b> excl. <font color='#57B455'><b>");
        p_str.append(Utils.formatDecimal(STOCK.LastCostIncl));
        p_str.append("</b> incl.</font><br/> ");

        // Buy and list cost lines appear only when their inclusive cost is above zero; average and
        // last cost are always shown.
        if(STOCK.BuyCostIncl > 0){
            p_str.append("BUY COST         \t:<br>  \t\t<b>");
            p_str.append(Utils.formatDecimal(STOCK.BuyCostExcl));
            p_str.append("</b> excl. <font color='#57B455'><b>");
            p_str.append(Utils.formatDecimal(STOCK.BuyCostIncl));
            p_str.append("</b> incl.</font><br/> ");
        }

        if(STOCK.ListCostIncl > 0){
            p_str.append("LIST COST         \t:<br>  \t\t<b>");
            p_str.append(Utils.formatDecimal(STOCK.ListCostExcl));
            p_str.append("</b> excl. <font color='#57B455'><b>");
            p_str.append(Utils.formatDecimal(STOCK.ListCostIncl));
            p_str.append("</b> incl.</font><br/> ");
        }


        //*** Contract Prices/Promotions ***
        if(!promos_CPR.isEmpty()) {
            p_str.append("<h3><font color='#EB6E45'>Promotions:</font></h3>"); // Add Heading

            for (STKCprDet cPrice : promos_CPR) {
                // A promotion is labelled by its name, or by its number when the name is empty.
                p_str.append(cPrice.CPRNONAME.isEmpty() ? cPrice.CPRNO : cPrice.CPRNONAME);
                p_str.append(":<br> \t\t<b>");
                p_str.append(Utils.formatDecimal(cPrice.PRICEEXCL));
                p_str.append("</b> excl. <b>");
                p_str.append(Utils.formatDecimal(cPrice.PRICEINCL));
                p_str.append("</b> incl. <br/>");
            }
        }


        //*** Prices ***
        if(!prices.isEmpty())
        {
            STKPriceItemAdapter priceList = new STKPriceItemAdapter(curActivity, prices);

            lstPrices.setAdapter(priceList);
            // The adapter reports the row index; both handlers look the row up in prices, the same
            // list the adapter was given.
            priceList.setOnBtnClickListener(new STKPriceItemAdapter.BtnClickListener() {
                @Override
                public void OnBtnClickListener(View v, final int index) {
                    try {
                        final STKPrice curPrice = prices.get(index);
                        if (curPrice != null) {
                            if(!curPrice.PRICECODE.isEmpty()) {
                                // Create dialog
                                final GenesisDialog dlg = new GenesisDialog(curActivity, Gravity.CENTER);
                                // This local dialog is named dlg and hides the activity's dlg
                                // inside this handler, which is why the catch blocks below use
                                // StockViewActivity.this.dlg.
                                dlg.setContentView(za.co.melsania.genesissystems.R.layout.dialog_query);

                                // Find components
                                final TextView d_title = dlg.findViewById(za.co.melsania.genesissystems.R.id.title);
                                final TextView d_msg = dlg.findViewById(za.co.melsania.genesissystems.R.id.message);
                                ImageButton d_close = dlg.findViewById(za.co.melsania.genesissystems.R.id.btnClose);
                                final Button d_yes = dlg.findViewById(za.co.melsania.genesissystems.R.id.btnYes);
                                final Button d_no = dlg.findViewById(za.co.melsania.genesissystems.R.id.btnNo);


                                d_close.setOnClickListener(closeView -> dlg.dismiss());


                                d_no.setOnClickListener(noView -> {
                                    dlg.dismiss();
                                });

                                d_yes.setOnClickListener(yesView -> {
                                    try {
                                        // The confirmation closes first, then the row is deleted
                                        // by RECID, a "STKPRICE"/"DELETE" trigger is sent and the
                                        // panel reloads.
                                        dlg.dismiss();

                                        // Delete the price
                                        stockDB.deleteSTKPrice(curPrice.RECID);


                                        // Create Trigger
                                        myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,
                                                "STKPRICE",
                                                "DELETE",
                                                "",
                                                curPrice.PRICECODE,
                                                curPrice.STOCKCODE,
                                                curPrice.LINKCODE,
                                                "",
                                                "",
                                                ""
                                        );

                                        RefreshPrices();
                                    } catch (Exception e) {
                                        // Failures during the delete show as a long toast.
                                        Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });


                                d_no.setText(za.co.melsania.standalonestock.R.string.no);
                                d_yes.setText(za.co.melsania.standalonestock.R.string.yes);
                                d_title.setText(Utils.fromHtml("Delete"));
                                d_msg.setText(Utils.fromHtml("Are you sure you want to delete Price <b>" + curPrice.PRICECODE + " - "+ curPrice.DESCRIPTION +"</b>?"));

                                // Show dialog
                                dlg.show();
                            }
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        StockViewActivity.this.dlg.ErrorDialog("Whoops, failed to remove price!");
                    }
                }

                @Override
                public void OnItemClickListener(View v, final int index) {
                    try {
                        final STKPrice curPrice = prices.get(index);
                        if (curPrice != null) {
                            if(!curPrice.PRICECODE.isEmpty()) {
                                // Rows with a price code open actEditPrice on that same object;
                                // rows without one ignore the tap.
                                actEditPrice(curPrice);
                            }
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        StockViewActivity.this.dlg.ErrorDialog("Whoops, failed to remove price!");
                    }
                }
            });

            // The list view is hidden when there are no prices, but the panel stays visible for
            // the cost lines.
            lstPrices.setVisibility(View.VISIBLE);
        }
        else
            lstPrices.setVisibility(View.GONE);



        //Append Prices text to pricing panel
        if(!p_str.toString().isEmpty()) {
            lblPrices.setText(Utils.fromHtml(p_str.toString()));
            pnlPrices.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads alternative stock codes for STOCK, shows them with a delete button per row, and
     * hides the panel when there are none.
     */
    void RefreshAltCodes() {

        altStockCodes = stockDB.getSTKAltStockCodes(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE);

        if (!altStockCodes.isEmpty()) {
            AltCodesAdapter adapter = new AltCodesAdapter(curActivity, altStockCodes);
            lstAltCodes.setAdapter(adapter);

            adapter.setOnBtnClickListener((btn, position) -> {

                try {

                    STKAltStockCode item = altStockCodes.get(position);

                    if (item != null && !item.ALTCODE.isEmpty()) {

                        // Deletes by RECID, sends a "STKALTCODE"/"DELETE" trigger keyed by the
                        // alternative code and reloads the list, which rebuilds the adapter and
                        // its handler.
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

                        RefreshAltCodes();

                    }

                } catch (Exception ex) {
                    ex.fillInStackTrace();
                    dlg.ErrorDialog("Whoops, failed to remove alternative code!");
                }

            });

            pnlAltCodes.setVisibility(View.VISIBLE);

        } else
            pnlAltCodes.setVisibility(View.GONE);
    }

    /**
     * Same pattern as RefreshAltCodes for alternative barcodes, with "STKALTBAR" triggers keyed by
     * the barcode.
     */
    void RefreshBarcodes() {

        barcodes = stockDB.getSTKAltBarcodes(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE);

        if (!barcodes.isEmpty()) {

            BarcodeAdapter adapter = new BarcodeAdapter(curActivity, barcodes);
            lstBarcodes.setAdapter(adapter);

            adapter.setOnBtnClickListener((btn, position) -> {

                try {

                    STKAltBarcode item = barcodes.get(position);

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
     * Fetches the item's image URLs on an io thread and shows them in a paged dialog titled with
     * the link code, or with the stock code when there is no link code.
     */
    private void ViewStockImages(String StockCode, String LinkCode) {
        //ViewSTKAttachments
        dlg.StatusView(true, "Loading <b>Images</b>...");
        Observable.fromCallable(() -> {

            List<String> STK_ATTACHMENTS = new ArrayList<>();

            try {
                // Any failure leaves the list empty, which the observer reports as no images
                // found.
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

    /**
     * Counterpart of CloseActions for the tools menu.
     */
    void CloseTools() {
        vwTools.close(true);
    }

    /**
     * Form for the network share used by the PFI export. It is prefilled from SYSTEM_SETTINGS
     * entries 60 to 64, and the button opens and closes a connection with the typed values on an
     * io thread; only if that works are the values stored in those entries and GENESIS
     * re-initialised, after which the form closes with a success message.
     */
    void actSettingPFI() {

        CloseTools();

        String host = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 60), "");
        String username = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 61), "");
        String password = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 62), "");
        String domain = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 63), "");
        String sharename = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 64), "");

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
                String newHost = Objects.requireNonNull(txtHost.getText()).toString();
                String newUsername = Objects.requireNonNull(txtUsername.getText()).toString();
                String newPassword = Objects.requireNonNull(txtPassword.getText()).toString();
                String newDomain = Objects.requireNonNull(txtDomain.getText()).toString();
                String newSharename = Objects.requireNonNull(txtShareName.getText()).toString();

                // The typed values are captured on the main thread before the background work
                // starts.
                dlg.StatusView(true, "Testing Connections..");

                Observable.fromCallable(() -> {

                    SparseArray<String> data = new SparseArray<>();

                    try {

                        Samba2FileSystem FileSystem =
                                new Samba2FileSystem(newHost, newDomain, newUsername, newPassword, newSharename);

                        FileSystem.open();

                        FileSystem.close();

                        myDB.updateAppParam("SYS", "SYS", 60, newHost);
                        myDB.updateAppParam("SYS", "SYS", 61, newUsername);
                        myDB.updateAppParam("SYS", "SYS", 62, newPassword);
                        myDB.updateAppParam("SYS", "SYS", 63, newDomain);
                        myDB.updateAppParam("SYS", "SYS", 64, newSharename);

                        //Reload settings
                        GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);

                        data.put(0, "0");
                        data.put(1, "Ready For " + newHost + "/" + newSharename);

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

                                    // On failure the form stays open with the error so the values
                                    // can be corrected.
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
                // Exceptions before the background work starts show the message and close the
                // form.
                dlg.ErrorDialog(e.getMessage());
                dialog_.dismiss();
            }

        });

        title.setText(Utils.fromHtml("PFI Folder:"));

        dlg.StatusView(false, "");
        dialog_.show();

    }

    //Setup activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Layout first, then Binding, then the shared objects; DB_INI needs session, and
        // loadMain_Controls ends in SetupPage, which needs STOCK and the database helpers, so the
        // order of these calls matters. Any exception shows its message but leaves the activity
        // open.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_view);

        try {

            Binding();

            // Set before anything that might hand curActivity to a dialog or a callback.
            curActivity = this;
            session = new LOCAL_SESSION(this);
            myDB = new hubDB(this);
            stockDB = new stockDB(this);
            ACCDB = new accountDB(this);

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
        // Back closes the screen through Out, like the power button, without setting a result.
        Out();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on every resume and unregistered in onPause, both only while
        // SYSTEM_SETTINGS entry 70 is "Y".
        RegisterNetworkCheck();
    }

    void RegisterNetworkCheck() {

        try {

            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                IntentFilter intentFilter = new IntentFilter("network_status");
                // From Android 13 (TIRAMISU) a receiver is registered with an explicit exported
                // flag, and this one is registered as exported; older versions use the plain call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(networkStatusReceiver, intentFilter, RECEIVER_EXPORTED);
                } else
                    registerReceiver(networkStatusReceiver, intentFilter);

                // NetworkCheckService is started alongside the receiver and stopped again in
                // onPause.
                startService(new Intent(this, NetworkCheckService.class));
            }

        } catch (Exception ex) {
            ex.fillInStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {

            // Uses the same setting check as RegisterNetworkCheck so the receiver is only
            // unregistered when it was registered; the catch also absorbs the exception Android
            // throws when unregistering a receiver that is not registered.
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                unregisterReceiver(networkStatusReceiver);
                stopService(new Intent(this, NetworkCheckService.class));
            }

        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Loads, on an io thread, what RefreshMethod needs that the Refresh methods do not read
     * themselves: VAT rate, balances, sizes and the cost parameter. On the main thread a "0"
     * status redraws through RefreshMethod and anything else shows the message. It is the path
     * used at start-up, after an import and after saving details.
     */
    protected void SetupPage() {
        //SetupPage
        dlg.StatusView(true, "Please Wait...");

        Observable.fromCallable(() -> {

            SparseArray<String> data = new SparseArray<>();

            try {

                // Utils.sld_GetVATRate turns STOCK.VATCODE into the percentage CalcPrice and the
                // cost dialog use.
                VATRATE = Utils.sld_GetVATRate(myDB, STOCK.VATCODE);

                balance = stockDB.getSTKBalances(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE);

                stocksize = stockDB.getSTKMstSizes(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE);

                // Entry 3 of the company parameters chooses the cost base; the field's "A" default
                // only applies until this runs.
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
     * Sends an enquiry header to the server with SavePOSDeviceTxans and records the outcome
     * locally: status "9" after a "0" reply and "0" otherwise, after which updateSTKEnquiryHistory
     * stores the header either way.
     */
    protected void SaveRecord(STKEnquiryHistory HEADER) {
        //SaveRecord
        dlg.StatusView(true, "Please Wait...");

        Observable.fromCallable(() -> {

            SparseArray<String> data = new SparseArray<>();

            try {

                // The server reply map is passed to the observer as it is, so its key 0 and key 1
                // must follow the same status and message layout as the local error map.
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
