/*
 * Runs the stock app's home screen. It loads the signed-in user, branch and parameters, shows the
 * user and device details, count badges and a network icon, and opens the stock list, quick menus,
 * stock adjustment documents and the settings dialogs. Every child screen is started through
 * launchActivity, whose callback reloads the session, refreshes the window and acts on the Status
 * the child returns. Startup goes onCreate, DB_INI, the control setup, then SetupPage, whose
 * success ends in RefreshWindow; CheckUserProfile is re-run before refreshes and stock screens and
 * sends a missing or inactive user back to LoaderActivity. Receivers registered in onResume are
 * removed in onPause, and the database helpers made in onCreate are closed on pause, on destroy
 * and on each notification.
 */
package za.co.melsania.standalonestock;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.DocumentUtil;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.control.printers.MyPrinter;
import za.co.melsania.genesissystems.control.printers.bluetooth.BluetoothConnection;
import za.co.melsania.genesissystems.control.printers.bluetooth.BluetoothPrintersConnections;
import za.co.melsania.genesissystems.control.printers.usb.UsbConnection;
import za.co.melsania.genesissystems.control.printers.usb.UsbPrintersConnections;
import za.co.melsania.genesissystems.control.serialports.SerialPortFinder;
import za.co.melsania.genesissystems.model.AppNote;
import za.co.melsania.genesissystems.model.AppParam;
import za.co.melsania.genesissystems.model.CRDMaster;
import za.co.melsania.genesissystems.model.ComboItem;
import za.co.melsania.genesissystems.model.MyPrintJob;
import za.co.melsania.genesissystems.model.POSPayout;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.STKAdjReason;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.STKGRVHEAD;
import za.co.melsania.genesissystems.model.SysBranch;
import za.co.melsania.genesissystems.model.SysUser;
import za.co.melsania.genesissystems.model.SysUserGroup;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.services.TriggerService;
import za.co.melsania.genesissystems.views.MyStoreActivity;
import za.co.melsania.genesissystems.views.NotificationListActivity;
import za.co.melsania.genesissystems.views.SettingsActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.spBTDevices;
import za.co.melsania.genesissystems.widgets.adapter.spFileAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spUsbDevices;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.control.PrintUtil;
import za.co.melsania.standalonestock.control.ThirdPartyUtil;
import za.co.melsania.standalonestock.views.NewGRVActivity;
import za.co.melsania.standalonestock.views.QuickMenusActivity;
import za.co.melsania.standalonestock.views.StockListActivity;
import za.co.melsania.standalonestock.views.terminals.DOCTerminalActivity;
import za.co.melsania.standalonestock.views.terminals.GRVTerminalActivity;
import za.co.melsania.standalonestock.views.widgets.ListAdjustReasonSelectAdapter;
import za.co.melsania.standalonestock.views.widgets.RecyclerMainEventsAdapter;

public class MainActivity extends MyAppActivity {
    hubDB myDB;
    stockDB STKDB;
    documentDB DOCDB;
    accountDB ACCDB;
    ThirdPartyUtil thirdPartyUtil;
    UsbPrintersConnections usbPrintersConnections;
    BluetoothPrintersConnections btPrintersConnections;
    /**
     * Built in RefreshWindow from system setting 897 plus the voucher in setting 896 and the
     * profile's S2S code; it is set to empty whenever the voucher is empty.
     */
    String purchase_url_host;
    /**
     * Price code for the branch; SetupPage replaces it with branch parameter 6 and falls back to
     * "01" when that parameter is empty.
     */
    private String PRICECODE = "01";
    /**
     * Slips waiting to print, keyed by job id. PrintingExpense clears and fills it, and PrintLoop
     * turns each entry into a print job and clears the map once printing ends or fails.
     */
    HashMap<String, StringBuilder> mySlips = new HashMap<>();
    /**
     * Whether RefreshWindow may run the forced update check. It is true unless the starting Intent
     * carries an INI_UPDATE extra, which DB_INI copies in.
     */
    private boolean INI_UPDATE = true;
    boolean VALID_TILL = false;
    /**
     * User code shown in the title; SetupPage sets it from the session only for the offline server
     * relationships, so it stays empty otherwise.
     */
    private String TILL_USER = "";
    /**
     * Printer type code read by RefreshWindow from system setting 30 and handed to PrintUtil when
     * printing; the printer dialog writes the chosen type to SYS parameter 30.
     */
    private String PRINTER_DEVICE = "";
    /**
     * True when system setting 40 is "Y". After a successful print the user is then asked to cut
     * the receipt. The slip dialog stores this flag from its switch.
     */
    private boolean ASK_TO_CUT_SLIP = false;

    /**
     * Printer helper created in SetupPage and again after a successful printer test, so later
     * prints use the settings that test saved.
     */
    private MyPrinter myPrinter;

    private ImageView picMain;
    TextView txtHeader;
    private TextView badgeMenu;
    private RecyclerView lstEvents;

    CardView btnAdjStock;
    CardView btnStockList;
    CardView btnQuickMenuList;

    TextView badgeAdjStock;
    TextView badgeStockList;
    TextView badgeQuickMenu;

    /**
     * Always this activity, set first in onCreate; lambdas and anonymous classes use it as the
     * Context and to reach dlg.
     */
    private MyAppActivity curActivity;

    /**
     * Snapshot of the locally stored session: user code, group and the open document. It is
     * rebuilt after each preference write and after every child screen returns, because the fields
     * are read from it and not from the preferences directly.
     */
    private LOCAL_SESSION session;

    /**
     * Accounting period of today's date as formatted by GENESIS.APFormat and parsed to an int in
     * SetupPage.
     */
    int CURRENT_AP;
    private SysUser curUser;
    private SysUserGroup curUserGroup;
    private SysBranch curBranch;

    GenesisDialog dialog_main;
    GenesisDialog dialog_view;

    private TextView vwNetworkStatus;
    TextView lblVersion;
    TextView txtTitle;

    /**
     * After PrintLoop finishes, holds how many slips the last run had; PrintingExpense resets it
     * to 0 before printing.
     */
    int print_line = 0;

    /**
     * Handles the "network_status" broadcast from NetworkCheckService while registered, which is
     * only when system setting 20 is "Y". It recolours the cloud icon from the connected and
     * server_reachable extras and always clears the text, so only the icon and colour show the
     * state.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The action is compared ignoring case; broadcasts without an action are dropped.
                if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equalsIgnoreCase("network_status"))) {
                    boolean serviceConnected = intent.getBooleanExtra("connected", false);
                    boolean serverReachable = intent.getBooleanExtra("server_reachable", false);
                    if (vwNetworkStatus != null) {
                        // Three states: connected and reachable gives the green ok cloud,
                        // connected but unreachable the accent plain cloud, and not connected the
                        // red error cloud. Missing extras default to false, which counts as not
                        // connected.
                        if (serviceConnected) {
                            if (serverReachable) {
                                vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, Utils.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_ok_32), null);
                                vwNetworkStatus.setText("");
                                vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, za.co.melsania.genesissystems.R.color.colorGreen));
                            } else {
                                vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, Utils.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_32), null);
                                vwNetworkStatus.setText("");
                                vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, za.co.melsania.genesissystems.R.color.colorAccent));
                            }
                        } else {
                            vwNetworkStatus.setText("");
                            vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, za.co.melsania.genesissystems.R.color.colorRed));
                            vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, Utils.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_error_32), null);
                        }
                    }
                }
            }catch (Exception e){e.fillInStackTrace();}
        }
    };

    /**
     * Sets the first network icon when the screen loads, before any broadcast arrives. The check
     * runs on an IO thread and posts a code to the main thread: 2 for network plus an online
     * server connection, 1 for network only, 0 for no network and -1 if the check throws.
     */
    void IniStatus(){
        if (vwNetworkStatus != null) {
            Observable.fromCallable(() -> {
                int Status = 0;
                try{
                    if (Utils.isNetworkConnected(curActivity)) {
                        // GENESIS.connection may be null before initialisation; that case is
                        // treated like an offline server and yields 1.
                        if ((GENESIS.connection != null) && (GENESIS.connection.IsOnline())) {
                            Status = 2;
                        } else {
                            Status = 1;
                        }
                    }
                    return Status;
                }catch (Exception e){
                    e.fillInStackTrace();
                    return -1;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Integer integer) {
                    // Hides the shared status overlay before the icon is drawn.
                    curActivity.dlg.StatusView(false, "");
                    try {
                        switch (integer) {
                            case 2:
                                vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, Utils.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_ok_32), null);
                                vwNetworkStatus.setText("");
                                vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, za.co.melsania.genesissystems.R.color.colorGreen));
                                break;
                            case 1:
                                vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, Utils.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_32), null);
                                vwNetworkStatus.setText("");
                                vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, za.co.melsania.genesissystems.R.color.colorAccent));
                                break;
                            // Covers both 0 (no network) and -1 (check failed) with the red error
                            // cloud.
                            default:
                                vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, Utils.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_error_32), null);
                                vwNetworkStatus.setText("");
                                vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, za.co.melsania.genesissystems.R.color.colorRed));
                                break;
                        }
                    }catch (Exception e){curActivity.dlg.ErrorDialog(e.getMessage());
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
    }

    /**
     * Refreshes the badges: unseen notifications on the menu, stock masters on the stock list
     * button and quick scan entries on the quick menu button. Each badge is hidden when its count
     * is zero. It also may start the version label blinking.
     */
    void DisplayNoti(){
        try{
            // Every count is scoped to the current profile's company and branch, so nothing
            // changes before a profile is loaded; any exception leaves the badges as they were.
            if(GENESIS.CurrentProfile != null){
                int NotiCount = myDB.totAppNotifications_Unseen();
                if (NotiCount > 0) {
                    badgeMenu.setText(Utils.fromHtml(String.valueOf(NotiCount)));
                    badgeMenu.setVisibility(View.VISIBLE);
                } else {
                    badgeMenu.setVisibility(View.GONE);
                }
                int tot = 0;
                LoadEvents();

                // The stock master count is filtered by the status array {"A"}; the quick scan
                // count has no such filter.
                tot = STKDB.Total_STKMasters(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{"A"});
                NotiCount = STKDB.Total_STKQuickScan(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH);
                badgeStockList.setText(Utils.fromHtml(String.valueOf(tot)));
                badgeQuickMenu.setText(Utils.fromHtml(String.valueOf(NotiCount)));
                badgeStockList.setVisibility((tot > 0) ? View.VISIBLE : View.GONE);
                badgeQuickMenu.setVisibility((NotiCount > 0) ? View.VISIBLE : View.GONE);

                try{
                    // Versions are compared part by part, so setting 100 "2.4.1" above the
                    // installed "2.3.9" starts the version label blinking. A null setting 100
                    // throws inside requireNonNull and is caught right below.
                    if(Utils.compareVersions(Objects.requireNonNull(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 100)), GENESIS.APP_VERSION) > 0){
                        // Fades from transparent to full opacity over 50 ms after a 20 ms offset,
                        // reversing and repeating without end, so the label flickers.
                        Animation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(50);
                        anim.setStartOffset(20);
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(Animation.INFINITE);
                        lblVersion.startAnimation(anim);
                    }
                }catch (Exception ee){ee.fillInStackTrace();}
            }
        }catch (Exception e){e.fillInStackTrace();}
    }

    /**
     * Copies the optional INI_UPDATE extra and re-initialises GENESIS with the session's app id
     * and module only when GENESIS reports it needs a restart. loadMain_Controls and the "xx"
     * result path call it again.
     */
    void DB_INI(){
        Bundle extras = getIntent().getExtras();
        // INI_UPDATE changes only when the extra is present; otherwise it keeps its true default
        // or the value set by an earlier call.
        if (extras != null) if (extras.containsKey("INI_UPDATE")) INI_UPDATE = extras.getBoolean("INI_UPDATE");
        if(GENESIS.NeedsRestart()){
            GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);
        }

    }

    /**
     * Handles a notification_trigger broadcast. With no Intent it only re-checks the user; with an
     * ACTION extra it logs it, handles APPUPDATE, then updates the badges and refreshes the window
     * if the user is still valid. An Intent without ACTION does nothing after the databases are
     * closed.
     */
    void ProcessArgs(Intent data){
        try{
            // All four database helpers are closed first, on every call, before any other work
            // here.
            CloseAllDB();
            // A null Intent only re-checks the user, which may sign out.
            if( data == null) {
                CheckUserProfile();
                return;
            }
            String Action = data.getStringExtra("ACTION");
            if( Action != null){
                Log.i("FCM SERVICE", "ACTION:" +  Action);
                // APPUPDATE carries the advertised version in PARAM1; other actions skip straight
                // to the badge and window refresh below.
                if(Action.equals("APPUPDATE")){
                    String Version = data.getStringExtra("PARAM1");
                    try{
                        Log.i("UPDATE APP", "VERSION:" +  Version);
                        // A missing PARAM1 throws in requireNonNull and is caught below with an
                        // error dialog; an empty one is ignored.
                        if(!Objects.requireNonNull(Version).isEmpty()){
                            List<AppNote> AppNotes = myDB.getAppNotes_Force(GENESIS.CURRENT_APPID, Version, "0");
                            // compareVersions returning 0 or less means the advertised version is
                            // not newer, e.g. "2.3.9" against an installed "2.3.9" gives the
                            // up-to-date toast.
                            if(Utils.compareVersions(Version, GENESIS.APP_VERSION) <= 0) Toast.makeText(curActivity, "You Are Up To Date!<br/><h3>" + Version + "</h3>", Toast.LENGTH_LONG).show();
                            else {
                                // Saves the newer version under SYS parameter 101 before the
                                // new-version dialog is shown; here the dialog gets an empty
                                // download link.
                                myDB.updateAppParam("SYS", "SYS", 101, Version);
                                String message = "New Version Is Available <b>" + Version + "</b>.<br/><br/><br/><b>NOTE: Google Is Recommended!</b>";
                                String url = "";
                                dlg.NewVersionDialog(curActivity, myDB, message, AppNotes, url, GENESIS.CURRENT_APPID, curActivity.update_apk, new DialogUtils.DialogListenerCallback() {
                                    @Override
                                    public void onClose() {}

                                    @Override
                                    public void onError(Throwable e) {dlg.ErrorDialog(e.getMessage());}
                                });
                            }
                        }
                    }catch (Exception ee){dlg.ErrorDialog(ee.getMessage());}
                }
                // Runs for every non-null ACTION, including APPUPDATE once its dialog is shown.
                DisplayNoti();
                if(CheckUserProfile()) RefreshWindow();
            }
        }catch (Exception ex){ex.fillInStackTrace();}
    }

    /**
     * Registered in onResume and removed in onPause, so notification triggers are handled only
     * while the screen is in the foreground; the action is checked again here before ProcessArgs
     * runs.
     */
    private final BroadcastReceiver NotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            try{
                if((data != null) && (data.getAction() != null) && (data.getAction().equalsIgnoreCase("notification_trigger"))) {
                    ProcessArgs(data);
                }
            }catch (Exception e){e.fillInStackTrace();}
        }
    };

    /** The workers and TriggerService send "server_trigger" with REFRESH once synced data changed this screen's data. */
    private final BroadcastReceiver ServerTriggerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            try{if((data != null) && data.getBooleanExtra("REFRESH", false)) RefreshWindow();}catch (Exception e){e.fillInStackTrace();}
        }
    };

    /**
     * Single launcher for every child screen and for the Bluetooth enable request. Whatever the
     * result, the callback first rebuilds the session, reloads parameters if GENESIS asks for it,
     * schedules the one-off server work and refreshes the window. Only then, for RESULT_OK with
     * data, does it act on the returned Status.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            session = new LOCAL_SESSION(curActivity);
            if(GENESIS.NeedsParamRestart()) GENESIS.LoadLocalParameters(curActivity);
            RegisterOnceService();
            RefreshWindow();

            if (result.getResultCode() == RESULT_OK) {
                // There are no request codes
                Intent data = result.getData();
                if (data != null) {
                    Bundle bb = data.getExtras();
                    String  RESULT = "", MESSAGE = "";
                    if (bb != null) {
                        // Status selects the branch below. When both Message and MSG are present
                        // MSG wins, because it is read last; missing keys leave both as empty
                        // strings.
                        if(bb.containsKey("Status")){RESULT = bb.getString("Status");}
                        if(bb.containsKey("Message")){MESSAGE = bb.getString("Message");}
                        if(bb.containsKey("MSG")){MESSAGE = bb.getString("MSG");}
                    }
                    // Lower-casing lets a returned "X" or "XX" match the "x" and "xx" cases; an
                    // unknown or missing Status matches no case and nothing more happens.
                    switch(Objects.requireNonNull(RESULT).toLowerCase()){
                        // Both "707" and "7" ask whether to reload: Yes restarts SetupPage with a
                        // fresh attempt count of 0, Close finishes the activity, and the X icon
                        // only dismisses.
                        case "707":
                        case "7":
                            GenesisDialog dlg_main = new GenesisDialog(curActivity, Gravity.CENTER);
                            dlg_main.setContentView(R.layout.dialog_query);
                            TextView txtTitle = dlg_main.findViewById(R.id.title);
                            TextView lblMessage = dlg_main.findViewById(R.id.message);
                            ImageButton button = dlg_main.findViewById(R.id.btnClose);
                            button.setOnClickListener(v -> dlg_main.dismiss());

                            Button btnYes = dlg_main.findViewById(R.id.btnYes);
                            Button btnNo = dlg_main.findViewById(R.id.btnNo);
                            btnNo.setOnClickListener(v -> {
                                dlg_main.dismiss();
                                curActivity.finish();

                            });
                            btnYes.setOnClickListener(v -> {
                                try {
                                    SetupPage(0);
                                } catch (Exception e) {
                                    Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();

                                }

                                dlg_main.dismiss();
                            });

                            btnNo.setText("[Close]");
                            btnYes.setText("[Yes]");
                            txtTitle.setText(Utils.fromHtml("Reload"));
                            lblMessage.setText(Utils.fromHtml("Do You Want To Reload The App?"));
                            dlg_main.show();
                            break;
                        // Status "0" is success: a non-empty message is shown, then the extras may
                        // chain straight into the GRV terminal or into a new GRV for a returned
                        // account.
                        case "0":
                            if(!Objects.requireNonNull(MESSAGE).isEmpty()) dlg.SuccessDialog(MESSAGE);
                            // OPENGRV true opens the GRV terminal; the CRDMASTER check below still
                            // runs afterwards and can launch its own screen too.
                            if(bb.containsKey("OPENGRV")){
                                if(bb.getBoolean("OPENGRV")){
                                    Intent intent = new Intent(curActivity, GRVTerminalActivity.class);
                                    launchActivity.launch(intent);
                                }
                            }
                            if(bb.containsKey("CRDMASTER")){
                                // The CRDMASTER extra becomes the header of a new GRV; an account
                                // whose Status is anything but "O", in any case, is refused before
                                // the header is built.
                                CRDMaster myObjects = (CRDMaster) bb.get("CRDMASTER");
                                if(myObjects != null){
                                    if(!myObjects.Status.equalsIgnoreCase("O")){
                                        dlg.ErrorDialog("Account is not <strong>OPEN</strong>.");
                                        return;
                                    }
                                    STKGRVHEAD myHDR = new STKGRVHEAD();
                                    myHDR.CO = myObjects.CO;
                                    myHDR.Branch = myObjects.Branch;
                                    myHDR.Account = myObjects.Account;
                                    myHDR.Name = myObjects.Name;
                                    // Document type comes from stock parameter 107, defaulting to
                                    // "T" when empty; the tax indicator from stock parameter 13,
                                    // falling back to the account's own VAT indicator.
                                    myHDR.DOCTYPE = Utils.Number_Map_String(GENESIS.STK_Param, 107);
                                    if (myHDR.DOCTYPE.isEmpty()) myHDR.DOCTYPE = "T";
                                    myHDR.TAXINDICATOR = Utils.Number_Map_String(GENESIS.STK_Param, 13);
                                    if (myHDR.TAXINDICATOR.isEmpty()) myHDR.TAXINDICATOR = myObjects.VATIndicator;

                                    // Warehouse prefers stock parameter 104, then branch parameter
                                    // 2; if both are empty the header keeps whatever WH value
                                    // STKGRVHEAD starts with.
                                    String WAREHOUSE = Utils.Number_Map_String(GENESIS.STK_Param, 104);
                                    if (WAREHOUSE.isEmpty()) WAREHOUSE = Utils.Number_Map_String(GENESIS.BR_Param, 2);
                                    if (!WAREHOUSE.isEmpty()) myHDR.WH = WAREHOUSE;

                                    Intent intent = new Intent(curActivity, NewGRVActivity.class);
                                    intent.putExtra("HEADER", myHDR);
                                    // The new GRV is opened with line validation switched off
                                    // through VALIDATE_LINES set to false.
                                    intent.putExtra("VALIDATE_LINES", false);
                                    launchActivity.launch(intent);
                                }
                            }
                            break;
                        case "x":
                            curActivity.finish();
                            break;
                        // Status "xx" re-runs DB_INI and restarts through LoaderActivity with the
                        // current module and app id, closing this screen.
                        case "xx":
                            DB_INI();
                            Intent i = new Intent(curActivity, LoaderActivity.class);
                            i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                            i.putExtra("APPID", GENESIS.CURRENT_APPID);
                            startActivity(i);
                            curActivity.finish();
                            break;
                        // Status "1" only reports the message; an empty message shows nothing.
                        case "1":
                            if(!Objects.requireNonNull(MESSAGE).isEmpty()) dlg.ErrorDialog(MESSAGE);
                            break;
                    }
                }
            }
        }
    });

    /**
     * Wires the header: the menu icon opens StartMainMenu, and the title starts as the library's
     * app name until RefreshWindow replaces it with the branch.
     */
    void loadHeader_Controls(){
        ImageView btnMenu = findViewById(R.id.btnMenu);
        txtHeader = findViewById(za.co.melsania.genesissystems.R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml(curActivity.getResources().getString(za.co.melsania.genesissystems.R.string.app_name)));
        btnMenu.setOnClickListener(v -> StartMainMenu());
    }

    /**
     * Looks up the main views, then starts the load with DB_INI, SetupPage(0) and IniStatus in
     * that order. The views must be found first, because SetupPage's success path ends in
     * RefreshWindow, which writes to them.
     */
    void loadMain_Controls(){
        lstEvents = findViewById(R.id.lstEvents);
        txtTitle = findViewById(R.id.txtTitle);
        picMain = findViewById(R.id.picMain);

        badgeMenu = findViewById(R.id.badgeMenu);
        btnAdjStock = findViewById(R.id.btnAdjStock);
        btnStockList = findViewById(R.id.btnStockList);
        btnQuickMenuList = findViewById(R.id.btnQuickMenuList);

        badgeQuickMenu = findViewById(R.id.badgeQuickMenu);
        badgeStockList = findViewById(R.id.badgeStockList);
        badgeAdjStock = findViewById(R.id.badgeAdjStock);

        FloatingActionButton btnScanner = findViewById(R.id.btnScanner);
        btnScanner.setOnClickListener(v -> OpenScanner());

        vwNetworkStatus = findViewById(za.co.melsania.genesissystems.R.id.vwNetworkStatus);
        lblVersion = findViewById(R.id.lblVersion);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        lstEvents.setLayoutManager(mLayoutManager);
        lstEvents.setItemAnimator(new DefaultItemAnimator());

        DB_INI();
        SetupPage(0);
        IniStatus();
        btnAdjStock.setOnClickListener(v -> StartStockAdjust(false));
        btnQuickMenuList.setOnClickListener(v -> OpenQuickMenus());
        btnStockList.setOnClickListener(v -> OpenStockList(""));
        lblVersion.setOnClickListener(v -> GENESIS.CheckUpdates(curActivity, myDB, GENESIS.CURRENT_APPID));
        // A scanned barcode opens the stock list filtered by it; empty scans are ignored.
        curActivity.setOnScanListener((Barcode, header) -> {if(!Barcode.isEmpty()) OpenStockList(Barcode);});

        // updateUtil comes from MyAppActivity and may be null here, in which case the in-app
        // update setup is skipped.
        if (updateUtil != null) updateUtil.inAppSetup();

    }

    /**
     * Starts the inherited barcode scan on the UI thread after checking for a camera; the result
     * arrives through the scan listener set in loadMain_Controls.
     */
    void OpenScanner(){
        runOnUiThread(() -> {
            try{
                if(!Utils.isCameraAvailable(curActivity)){
                    curActivity.dlg.ErrorDialog("Whoops, no camera found on the device!");
                    return;
                }
                curActivity.ScanBarcode();
            }catch (Throwable e){
                e.fillInStackTrace();
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });

    }

    /**
     * Reloads the session and display settings and redraws the title, version and header. It shows
     * the status overlay first and hides it only when CheckUserProfile passes. The work is posted
     * with runOnUiThread so it runs on the UI thread even when called from a broadcast receiver or
     * another thread.
     */
    void RefreshWindow(){
        try{
            dlg.StatusView(true, "Please wait...");
            runOnUiThread(() -> {
                try{
                    session = new LOCAL_SESSION(curActivity);
                    // The purchase link is the host in setting 897 plus ?c=voucher&s2s=S2S code;
                    // e.g. host "h", voucher "V1" and S2S code "AB" give "h?c=V1&s2s=AB". An empty
                    // voucher in setting 896 blanks the link entirely.
                    purchase_url_host = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 897);
                    String voucher = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 896);
                    if(voucher.isEmpty()) purchase_url_host = "";
                    else purchase_url_host += "?c=" + voucher + "&s2s=" + GENESIS.CurrentProfile.S2SCODE;

                    // Printer type and the cut-slip prompt are re-read on every refresh, so saving
                    // printer or slip settings takes effect the next time this runs.
                    PRINTER_DEVICE = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 30);
                    ASK_TO_CUT_SLIP = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 40).equalsIgnoreCase("Y");

                    String User = "<font>USER:</font> <b>" + TILL_USER + "</b><br/><font>DEVICE:</font> <b>" + GENESIS.DEVICE_ID + "</b><br/><font>DEVICE NAME:</font> <b>" + GENESIS.DEVICE_NAME + "</b>" ;
                    // The 360 image is loaded into picMain only when setting 905 is "Y".
                    if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y"))
                        Utils.DisplayImage(curActivity, GENESIS.Full_IMAGE_URL_360, picMain);
                    txtTitle.setText(Utils.fromHtml(User));
                    lblVersion.setText(Utils.fromHtml("V" + GENESIS.APP_VERSION));
                    // Header shows the branch name with, in brackets, the profile's S2S code, or
                    // the branch code when that code is empty, e.g. "Main[AB]". Without a loaded
                    // branch it falls back to company/branch.
                    txtHeader.setText(Utils.fromHtml("<strong>" + ((curBranch != null) ? curBranch.BRName + "[" + (GENESIS.CurrentProfile.S2SCODE.isEmpty() ? curBranch.Branch : GENESIS.CurrentProfile.S2SCODE) + "]" : GENESIS.CurrentProfile.CO + "/" + GENESIS.CurrentProfile.BRANCH) + "</strong>"));
                    // Only when INI_UPDATE is true and setting 102 is "Y" is the version in
                    // setting 101 compared with the app. A newer one opens the new-version dialog
                    // with the store link, and an equal or older one shows nothing. Every other
                    // case shows the what's-new notes instead.
                    if(INI_UPDATE){
                        if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 102).equalsIgnoreCase("Y")){
                            String APP_VERSION = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 101);
                            List<AppNote> AppNotes = myDB.getAppNotes_Force(GENESIS.CURRENT_APPID, APP_VERSION, "0");
                            if(Utils.compareVersions(APP_VERSION, GENESIS.APP_VERSION) > 0) {
                                String message = "New Version Is Available <b>" + APP_VERSION + "</b>.<br/><br/><br/><b>NOTE: Google Is Recommended!</b>";
                                String url = "https://play.google.com/store/apps/details?id=" + curActivity.getPackageName();
                                dlg.NewVersionDialog(this, myDB, message, AppNotes, url, GENESIS.CURRENT_APPID, curActivity.update_apk, new DialogUtils.DialogListenerCallback() {
                                    @Override
                                    public void onClose() {}

                                    @Override
                                    public void onError(Throwable e) {dlg.ErrorDialog(e.getMessage());}
                                });
                            }
                        }else GENESIS.WhatsNew(this, myDB, GENESIS.CURRENT_APPID, GENESIS.CURRENT_APPID);
                    }else GENESIS.WhatsNew(this, myDB, GENESIS.CURRENT_APPID, GENESIS.CURRENT_APPID);
                    // A failed check returns here while CheckUserProfile signs out and moves to
                    // LoaderActivity.
                    DisplayNoti();
                    if(!CheckUserProfile()) return;
                    dlg.StatusView(false, "");
                }catch (Exception e){e.fillInStackTrace();}
            });
        }catch (Exception ee){ee.fillInStackTrace();}
    }

    /**
     * Loads the session user for the current company and branch and returns true only when the
     * user exists with STATUS "A". A missing user is signed out at once, an inactive one once the
     * error dialog closes. In both cases the LoaderActivity restart happens whether sign-out
     * completes or fails, and false is returned right away, before that asynchronous work ends.
     */
    boolean CheckUserProfile(){
        curUser = myDB.getSysUser(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, session.USERCODE);
        if(curUser == null){
            GENESIS.SignOut(curActivity, myDB, new ActionListenerCallback() {
                @Override
                public void onActionComplete(SparseArray<String> Result) {
                    Intent i = new Intent(curActivity, LoaderActivity.class);
                    i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                    i.putExtra("APPID", GENESIS.CURRENT_APPID);
                    startActivity(i);
                    curActivity.finish();
                }

                @Override
                public void onActionError(Throwable e) {
                    Intent i = new Intent(curActivity, LoaderActivity.class);
                    i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                    i.putExtra("APPID", GENESIS.CURRENT_APPID);
                    startActivity(i);
                    curActivity.finish();
                }
            });
            return false;
        }else{
            if(curUser.STATUS.equalsIgnoreCase("A")) return true;
            else{
                dlg.ErrorDialog("Whoop...User Profile Not <b>Active</b>", new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        GENESIS.SignOut(curActivity, myDB, new ActionListenerCallback() {
                            @Override
                            public void onActionComplete(SparseArray<String> Result) {
                                Intent i = new Intent(curActivity, LoaderActivity.class);
                                i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                                i.putExtra("APPID", GENESIS.CURRENT_APPID);
                                startActivity(i);
                                curActivity.finish();
                            }

                            @Override
                            public void onActionError(Throwable e) {
                                Intent i = new Intent(curActivity, LoaderActivity.class);
                                i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                                i.putExtra("APPID", GENESIS.CURRENT_APPID);
                                startActivity(i);
                                curActivity.finish();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        GENESIS.SignOut(curActivity, myDB, new ActionListenerCallback() {
                            @Override
                            public void onActionComplete(SparseArray<String> Result) {
                                Intent i = new Intent(curActivity, LoaderActivity.class);
                                i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                                i.putExtra("APPID", GENESIS.CURRENT_APPID);
                                startActivity(i);
                                curActivity.finish();
                            }

                            @Override
                            public void onActionError(Throwable e) {
                                Intent i = new Intent(curActivity, LoaderActivity.class);
                                i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                                i.putExtra("APPID", GENESIS.CURRENT_APPID);
                                startActivity(i);
                                curActivity.finish();
                            }
                        });
                    }
                });
                return false;
            }
        }
    }

    /**
     * Builds a fresh events adapter on the UI thread and shows the list only when it has items.
     */
    void LoadEvents(){
        try{
            runOnUiThread(() -> {
                try{
                    List<ComboItem> myItems = new ArrayList<>();
                    RecyclerMainEventsAdapter NEvent = new RecyclerMainEventsAdapter(this, myItems);
                    lstEvents.setAdapter(NEvent);

                    NEvent.setOnItemClickListener(new RecyclerMainEventsAdapter.ItemClickListener() {
                        @Override
                        public void onItemClick(View view, ComboItem obj) {}
                        @Override
                        public void onInfoClick(View view, ComboItem obj) {}
                        @Override
                        public void onDeleteClick(View view, ComboItem obj) {}
                    });
                    lstEvents.setVisibility(myItems.isEmpty() ? View.GONE : View.VISIBLE);
                }catch (Exception ee){ee.fillInStackTrace();}
            });

        }catch (Exception e){e.fillInStackTrace();}
    }

    /**
     * Closing dialog shown on Back. Logout signs out and restarts at LoaderActivity whether or not
     * sign-out succeeds, Close finishes the activity without signing out, and the X icon only
     * dismisses.
     */
    void Out(){
        GenesisDialog dlg_main = new GenesisDialog(curActivity, Gravity.CENTER);
        dlg_main.setContentView(R.layout.dialog_query);
        TextView txtTitle = dlg_main.findViewById(R.id.title);
        TextView lblMessage = dlg_main.findViewById(R.id.message);
        ImageButton button = dlg_main.findViewById(R.id.btnClose);
        button.setOnClickListener(v -> dlg_main.dismiss());

        Button btnYes = dlg_main.findViewById(R.id.btnYes);
        Button btnNo = dlg_main.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(v -> {
            dlg_main.dismiss();
            curActivity.finish();

        });
        btnYes.setOnClickListener(v -> {
            try {
                GENESIS.SignOut(curActivity, myDB, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> Result) {
                        Intent i = new Intent(curActivity, LoaderActivity.class);
                        i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                        i.putExtra("APPID", GENESIS.CURRENT_APPID);
                        startActivity(i);
                        curActivity.finish();
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        Intent i = new Intent(curActivity, LoaderActivity.class);
                        i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                        i.putExtra("APPID", GENESIS.CURRENT_APPID);
                        startActivity(i);
                        curActivity.finish();
                    }
                });

            } catch (Exception e) {
                Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();

            }

            dlg_main.dismiss();
        });

        btnNo.setText("[Close]");
        btnYes.setText("[Logout]");
        txtTitle.setText(Utils.fromHtml("Closing"));
        lblMessage.setText(Utils.fromHtml("Select Closing Method:"));
        dlg_main.show();
    }

    /**
     * Each helper is closed in its own try, so one failing close does not stop the others; null
     * helpers, as before onCreate has made them, are skipped.
     */
    void CloseAllDB(){
        try{
            if (myDB != null) myDB.close();
        }catch (Exception e){e.fillInStackTrace();}
        try{
            if (DOCDB != null) DOCDB.close();
        }catch (Exception e){e.fillInStackTrace();}
        try{
            if (STKDB != null) STKDB.close();
        }catch (Exception e){e.fillInStackTrace();}
        try{
            if (ACCDB != null) ACCDB.close();
        }catch (Exception e){e.fillInStackTrace();}
    }

    /**
     * Fetches the Firebase messaging token and, on an IO thread, sends it with the Firebase
     * project id through GENESIS.connection.UpdateFCM. A failed fetch is only logged, and the
     * upload's result is only logged too.
     */
    private void getFCMToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    // Get new FCM registration token
                    final String FCM_TOKEN = task.getResult();
                    Log.d("FCM", "Fetching FCM TOKEN", task.getException());
                    Observable.fromCallable(() -> {
                        try{
                            FirebaseOptions options = FirebaseApp.getInstance().getOptions();
                            // Number_Map_String(..., 1) takes the message slot of the returned
                            // result for the log; a null GENESIS.connection throws, and the
                            // callable then returns false.
                            Log.i("FCM", "Fetching FCM TOKEN: DB:" +  Utils.Number_Map_String(GENESIS.connection.UpdateFCM(myDB, false, FCM_TOKEN, options.getProjectId(), "N"), 1));
                            return true;
                        }catch (Exception ex){
                            ex.fillInStackTrace();
                            return false;
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {}

                        @Override
                        public void onNext(Boolean b) {}

                        @Override
                        public void onError(Throwable e) {e.fillInStackTrace();}

                        @Override
                        public void onComplete() {}
                    });

                });
    }



    /**
     * Opens the databases and helpers, initialises GENESIS and loads the screen. curActivity must
     * be set before anything else uses it, which is why only Binding() comes before it. Service
     * and RabbitMQ registration sit outside the try, so they run even if the setup threw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try{
            Binding();
            curActivity = this;
            session = new LOCAL_SESSION(this);
            myDB = new hubDB(curActivity);
            ACCDB = new accountDB(curActivity);
            STKDB = new stockDB(curActivity);
            DOCDB = new documentDB(curActivity);
            thirdPartyUtil = new ThirdPartyUtil(curActivity);
            usbPrintersConnections = new UsbPrintersConnections(curActivity);
            btPrintersConnections = new BluetoothPrintersConnections();
            DB_INI();
            loadHeader_Controls();
            loadMain_Controls();

            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
            // the request.
            if ((Build.VERSION.SDK_INT >= 33) && (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED))
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);

            getFCMToken();
        }catch (Exception e){
            e.fillInStackTrace();
            dlg.ErrorDialog(e.getMessage());
        }

        RegisterService();
        RegisterRabbitMQ();
    }

    void RegisterService(){
        try{
            // The server-check interval is system setting 16 converted by Utils.String2Int and
            // passed to RegisterServerWork, the value the log reports in minutes; e.g. "15" gives
            // 15.
            int work_manager_mins = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 16));
            Log.i("GENESIS-SYSTEMS", "Server Check Interval:" + work_manager_mins);
            // The work name includes the app id, so each app gets its own periodic job.
            // TriggerService is started alongside it and stopped in onDestroy.
            Utils.RegisterServerWork(curActivity, "GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID, work_manager_mins);
            startService(new Intent(curActivity, TriggerService.class));
            // End-of-day work is registered only when setting 934 is "Y".
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 934).equalsIgnoreCase("Y")) Utils.RegisterEODWork(curActivity, "EOD-GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);
        }catch (Exception e){e.fillInStackTrace();}
    }

    /**
     * Schedules a single server run under its own name; launchActivity's callback calls this each
     * time a child screen returns.
     */
    void RegisterOnceService(){
        try {
            Utils.RegisterOnceServerWork(curActivity, "ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);
        }catch (Exception e){e.fillInStackTrace();}
    }

    /**
     * Registers both broadcast receivers and optionally the network check, resumes a pending
     * in-app update, then refreshes the badges. Everything registered here is removed in onPause,
     * so the two methods must stay balanced.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try{
            IntentFilter filter = new IntentFilter("notification_trigger");
            // RECEIVER_NOT_EXPORTED, available from API 33 (TIRAMISU), keeps these receivers from
            // getting broadcasts sent by other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(NotificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(NotificationReceiver, filter);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(ServerTriggerReceiver, new IntentFilter("server_trigger"), Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(ServerTriggerReceiver, new IntentFilter("server_trigger"));
        } catch (Exception e){e.fillInStackTrace();}
        // Registers the network receiver and starts NetworkCheckService only when system setting
        // 20 is "Y"; onPause checks the same setting to undo both.
        RegisterNetworkCheck();
        try {
            if (updateUtil.mAppUpdateManager != null) {
                updateUtil.mAppUpdateManager
                        .getAppUpdateInfo()
                        .addOnSuccessListener(
                                appUpdateInfo -> {
                                    // An update the app started earlier that is still in progress
                                    // is resumed with request code 999.
                                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                        try {
                                            updateUtil.mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateUtil.inAppUpdateType, this, 999);
                                        } catch (IntentSender.SendIntentException e) {
                                            e.fillInStackTrace();
                                        }
                                    }
                                });
                updateUtil.mAppUpdateManager
                        .getAppUpdateInfo()
                        .addOnSuccessListener(
                                appUpdateInfo -> {
                                    // A second query shows the prompt to finish an update that has
                                    // already been downloaded.
                                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) updateUtil.popupSnackBarForCompleteUpdate();});
            }
        }catch (Exception e){e.fillInStackTrace();}
        DisplayNoti();
        Utils.ForceGC();
    }

    void RegisterNetworkCheck() {
        try {
            if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 20).equalsIgnoreCase("Y")) {
                IntentFilter networkStatus = new IntentFilter("network_status");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(networkStatusReceiver, networkStatus, Context.RECEIVER_NOT_EXPORTED);
                else registerReceiver(networkStatusReceiver, networkStatus);
                startService(new Intent(this, NetworkCheckService.class));
            }
        }catch (Exception e){e.fillInStackTrace();}
    }

    /**
     * Closes the databases and undoes onResume's registrations. Each unregister has its own try,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {super.onPause();
        CloseAllDB();
        try{if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 20).equalsIgnoreCase("Y")){
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        }}catch (Exception e){e.fillInStackTrace();}
        try {unregisterReceiver(NotificationReceiver);} catch (Exception e){e.fillInStackTrace();}
        try {unregisterReceiver(ServerTriggerReceiver);} catch (Exception e){e.fillInStackTrace();}
    }

    /**
     * Closes the databases, stops TriggerService, removes the update install listener and releases
     * the third-party subLCD if one exists, each step guarded on its own.
     */
    @Override
    protected void onDestroy() {super.onDestroy();
        try{
            CloseAllDB();
            stopService(new Intent(this, TriggerService.class));
        }catch (Exception e){e.fillInStackTrace();}
        try{if (updateUtil.mAppUpdateManager != null) {updateUtil.mAppUpdateManager.unregisterListener(updateUtil.installStateUpdatedListener);}}catch (Exception e){e.fillInStackTrace();}        try{if(thirdPartyUtil.subLCD != null) thirdPartyUtil.subLCD.release();}catch (Exception e){e.fillInStackTrace();}
    }

    /**
     * Back always opens the closing dialog instead of leaving directly.
     */
    @Override
    public void onBackPressed() {Out();}

    /**
     * Loads the user, period and parameters, and for the offline relationships the user group,
     * till user and branch, on an IO thread, then handles the result code on the main thread.
     * tried counts attempts: "E-0006" results retry until tried reaches 5, so at most six runs (0
     * to 5) before an error closes the activity. An exception in the result handler retries until
     * tried reaches 3 and then signs out.
     */
    private void SetupPage(int tried){
        try{
            Log.i("GENESIS-SYSTEMS", "SETUP #" + tried);
            dlg.StatusView(true, "Welcome...");
            // Without a full profile (company and branch) GENESIS is initialised here, since the
            // background work reads both.
            if((GENESIS.CurrentProfile == null) || (GENESIS.CurrentProfile.CO == null) || (GENESIS.CurrentProfile.BRANCH == null)) GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE);
            myPrinter = new MyPrinter(curActivity);
            // Holds the attempt number in an array so the anonymous onError can increment it
            // before passing it on.
            final int[] count = {tried};
            // The subscription is posted to the main looper, so it starts after the current call
            // stack returns.
            new Handler(Looper.getMainLooper()).post(() -> Observable.fromCallable(() -> {
                SparseArray<String> Result = new SparseArray<>();
                try{
                    dlg.StatusView(true, "Welcome...");
                    // An empty session user code yields "X" with "User code missing", which onNext
                    // shows as an error.
                    if(!session.USERCODE.isEmpty()){
                        curUser = myDB.getSysUser(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, session.USERCODE);
                        CURRENT_AP = Utils.String2Int(GENESIS.APFormat.format(new Date()));
                        GENESIS.LoadLocalParameters(curActivity);
                        // Only the offline relationships load these; for any other relationship
                        // curUserGroup, TILL_USER and curBranch keep their earlier values.
                        switch (GENESIS.SERVER_RELATIONSHIP){
                            case Offline_Manual:
                            case Offline_Auto:
                                dlg.publishStatus("Getting User Group...");
                                curUserGroup = myDB.getSysUserGroup(GENESIS.CurrentProfile.CO, session.USERGROUP);
                                if(curUserGroup == null){
                                    // A missing user group returns "707" with a message, which
                                    // onNext shows without retrying.
                                    Result.put(0, "707");
                                    Result.put(1, "User Group[" + session.USERGROUP + "] Not Found!!");
                                    return Result;
                                }
                                dlg.publishStatus("Getting Till Master...");
                                TILL_USER = session.USERCODE;
                                curBranch = myDB.getSysBranch(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH);
                                break;
                        }
                        // Branch parameter 6 sets the price code, with "01" when it is empty.
                        PRICECODE = Utils.Number_Map_String(GENESIS.BR_Param, 6);
                        if(PRICECODE.isEmpty()) PRICECODE = "01";
                        Result.put(0, "0");
                        Result.put(1, "Done!!");
                        return Result;
                    }else{
                        Result.put(0, "X");
                        Result.put(1, "User code missing");
                        return Result;
                    }
                }catch (Exception e){
                    e.fillInStackTrace();
                    Result.put(0, "E-0006");
                    Result.put(1, "Whoops, Something went wrong with page load...try again!");
                }
                return Result;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                @Override
                public void onSubscribe(Disposable d) {}

                @Override
                public void onNext(SparseArray<String> Result) {
                    try{
                        // Slot 0 holds the result code and slot 1 the message; an empty code is
                        // shown as an error.
                        String res = Utils.Number_Map_String(Result, 0);
                        String msg = Utils.Number_Map_String(Result, 1);
                        if(!res.isEmpty()){
                            // Any non-empty result first re-checks the user, which may sign out
                            // and leave here.
                            if(!CheckUserProfile()) return;
                            if(res.equalsIgnoreCase("0")) {
                                dlg.StatusView(false, "");
                                RefreshWindow();
                            }else {
                                if(res.equalsIgnoreCase("E-0006")){
                                    // E-0006 retries: a call with tried 0 retries as 1, and so on;
                                    // at tried 5 the error dialog is shown and closes the activity
                                    // when dismissed.
                                    if(tried >= 5){
                                        dlg.ErrorDialog(msg, new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onClose() {curActivity.finish();}

                                            @Override
                                            public void onError(Throwable e) {curActivity.finish();}
                                        });
                                    } else SetupPage(tried + 1);
                                }else dlg.ErrorDialog(msg);
                            }
                        }else dlg.ErrorDialog(msg);
                        dlg.StatusView(false, "");
                    }catch (Exception e){
                        // An exception while handling the result retries until tried is 3: calls
                        // 0, 1 and 2 retry, and the call with tried 3 shows the error and signs
                        // out once it closes.
                        if(tried >= 3){
                            dlg.StatusView(false, "");
                            dlg.ErrorDialog(e.getMessage(), new DialogUtils.DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    GENESIS.SignOut(curActivity, myDB, new ActionListenerCallback() {
                                        @Override
                                        public void onActionComplete(SparseArray<String> Result) {
                                            Intent i = new Intent(curActivity, LoaderActivity.class);
                                            i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                                            i.putExtra("APPID", GENESIS.CURRENT_APPID);
                                            startActivity(i);
                                            curActivity.finish();
                                        }

                                        @Override
                                        public void onActionError(Throwable e) {
                                            Intent i = new Intent(curActivity, LoaderActivity.class);
                                            i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                                            i.putExtra("APPID", GENESIS.CURRENT_APPID);
                                            startActivity(i);
                                            curActivity.finish();
                                        }
                                    });
                                }

                                @Override
                                public void onError(Throwable e) {
                                    GENESIS.SignOut(curActivity, myDB, new ActionListenerCallback() {
                                        @Override
                                        public void onActionComplete(SparseArray<String> Result) {
                                            Intent i = new Intent(curActivity, LoaderActivity.class);
                                            i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                                            i.putExtra("APPID", GENESIS.CURRENT_APPID);
                                            startActivity(i);
                                            curActivity.finish();
                                        }

                                        @Override
                                        public void onActionError(Throwable e) {
                                            Intent i = new Intent(curActivity, LoaderActivity.class);
                                            i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                                            i.putExtra("APPID", GENESIS.CURRENT_APPID);
                                            startActivity(i);
                                            curActivity.finish();
                                        }
                                    });
                                }
                            });
                        }
                        else SetupPage(tried + 1);
                    }
                }

                @Override

                public void onError(Throwable e) {
                    try{
                        // Observable errors use count[0], which starts at tried; below 5 it is
                        // incremented and passed to a new SetupPage call, otherwise the error
                        // dialog finishes the activity.
                        if(count[0] >= 5){
                            dlg.ErrorDialog("Whoops, Something went wrong...try again!", new DialogUtils.DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    curActivity.finish();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    curActivity.finish();
                                }
                            });
                        } else SetupPage(count[0] += 1);
                    }catch (Throwable ee){ee.fillInStackTrace();}
                }

                @Override
                public void onComplete() {dlg.StatusView(false, "");}
            }));

        }catch (Throwable e){
            e.fillInStackTrace();
        }
    }

    /**
     * Opens the stock list, optionally with a search word. The user must still be valid and have
     * stock access flag 36 set to "Y"; otherwise a dialog names the user group, user code, module
     * and flag number.
     */
    void OpenStockList(String Barcode){
        try{
            if(!CheckUserProfile()) return;
            String res = Utils.Number_Map_String(GENESIS.USER_STK_Access, 36);
            if(!res.equalsIgnoreCase("Y")){
                String ErrorMsg = "You Don't Have Access Rights For <b>TASK</b>" +
                        "<br/>" +
                        "<h2>Access Error</h2>" +
                        "Usergroup: <strong>" + session.USERGROUP + "</strong>" +
                        "<br/>" +
                        "Usercode: <strong>" + session.USERCODE + "</strong>" +
                        "<br/>" +
                        "Module: <strong>STK</strong>" +
                        "<br/>" +
                        "Number: <strong>36</strong>" +
                        "<br/>";
                dlg.ErrorDialog(ErrorMsg);
                return;
            }
            Intent intent = new Intent(curActivity, StockListActivity.class);
            // WORD carries the scanned barcode, or an empty string when opened from the stock list
            // button.
            intent.putExtra("WORD", Barcode);
            launchActivity.launch(intent);
        }catch (Exception e){
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Opens the quick menus with no extras; on return the launcher callback refreshes this screen.
     */
    void OpenQuickMenus(){
        Intent intent = new Intent(curActivity, QuickMenusActivity.class);
        launchActivity.launch(intent);
    }

    /**
     * Starts or resumes a stock adjustment document tracked by LOCAL_DOCNO and LOCAL_TXTP in the
     * session. Confirm is false from the button; the dialog's choices call back with true so the
     * question is not asked twice.
     */
    void StartStockAdjust(boolean Confirm){
        // With no open document the stored number and type are reset to empty before a new one is
        // offered.
        if(session.LOCAL_DOCNO.isEmpty()) {
            SharedPreferences settings = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("LOCAL_DOCNO", "");editor.putString("LOCAL_TXTP", "");
            editor.apply();
        }else{
            // An open document and no confirmation yet: ask whether to continue it or start a new
            // one, and stop here until the user chooses.
            if(!Confirm){
                GenesisDialog dlg_main = new GenesisDialog(curActivity, Gravity.CENTER);
                dlg_main.setContentView(R.layout.dialog_query);
                TextView txtTitle = dlg_main.findViewById(R.id.title);
                TextView lblMessage = dlg_main.findViewById(R.id.message);
                ImageButton button = dlg_main.findViewById(R.id.btnClose);
                button.setOnClickListener(v -> dlg_main.dismiss());

                Button btnYes = dlg_main.findViewById(R.id.btnYes);
                Button btnNo = dlg_main.findViewById(R.id.btnNo);
                // New clears the stored document and reloads the session, so the recursive call
                // sees an empty LOCAL_DOCNO and shows the reason list.
                btnNo.setOnClickListener(v -> {
                    dlg_main.dismiss();
                    SharedPreferences settings = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("LOCAL_DOCNO", "");editor.putString("LOCAL_TXTP", "");
                    editor.apply();
                    session = new LOCAL_SESSION(curActivity);
                    StartStockAdjust(true);
                });
                // Continue keeps the stored document, so the recursive call goes straight to
                // DOCTerminalActivity.
                btnYes.setOnClickListener(v -> {
                    dlg_main.dismiss();
                    StartStockAdjust(true);
                });

                btnNo.setText("[New]");
                btnYes.setText("[Continue]");
                txtTitle.setText(Utils.fromHtml("Open Document"));
                lblMessage.setText(Utils.fromHtml("You have open transaction(<strong>" + session.LOCAL_TXTP + "</strong>) with number <strong>#" + session.LOCAL_DOCNO + "</strong>.<br/><br/>Do you want to <strong>continue</strong> or create <strong>new</strong> transaction?"));
                dlg_main.show();
                return;
            }
        }
        if(session.LOCAL_DOCNO.isEmpty()){
            // Every adjustment reason for the company; the empty search string and the two zeros
            // are passed as they are to searchSTKAdjReasons.
            List<STKAdjReason> myObjects = STKDB.searchSTKAdjReasons(GENESIS.CurrentProfile.CO, "", 0, 0);
            GenesisDialog dlg_main = new GenesisDialog(curActivity, Gravity.CENTER);
            dlg_main.setContentView(R.layout.dialog_select_object);
            ImageButton button = dlg_main.findViewById(R.id.btnClose);
            TextView txtTitle = dlg_main.findViewById(R.id.title);
            TextView lblMessage = dlg_main.findViewById(R.id.message);
            ListView lstResults = dlg_main.findViewById(R.id.lstResults);

            txtTitle.setText(Utils.fromHtml("Adjustment Reason"));
            lblMessage.setText(Utils.fromHtml("Please Select <b>Adjustment Reason</b>"));

            button.setOnClickListener(v -> dlg_main.dismiss());
            ListAdjustReasonSelectAdapter adapter = new ListAdjustReasonSelectAdapter(curActivity, myObjects);
            lstResults.setAdapter(adapter);
            // Picking a reason creates and saves an empty STKADJ header, stores its number and
            // type in the preferences and opens the document terminal.
            adapter.setOnManipulateListener((v, position) -> {
                STKAdjReason obj = myObjects.get(position);
                try{
                    // A reason with an empty code, or a null row, is refused as an invalid record.
                    if((obj != null) && !obj.Code.isEmpty()){
                        STKDocHdr STKHDR = new STKDocHdr();
                        STKHDR.CO = GENESIS.CurrentProfile.CO;
                        STKHDR.BRANCH = GENESIS.CurrentProfile.BRANCH;
                        STKHDR.TxTp = "STKADJ";
                        String txTp = STKHDR.TxTp;

                        //GENERATE DOCNO
                        STKHDR.DocNo = Utils.String2Long(myDB.GenerateDocNo(STKHDR.CO, STKHDR.BRANCH, txTp, "STK"));
                        // GenerateDocNo is called again for as long as the number already exists
                        // for this company, branch and STKADJ type, so the header gets a number
                        // not yet in the document table at the time of the check.
                        while (DOCDB.checkSTKDocHdr_CodeExist(STKHDR.CO, STKHDR.BRANCH, txTp, STKHDR.DocNo))
                            STKHDR.DocNo = Utils.String2Long(myDB.GenerateDocNo(STKHDR.CO, STKHDR.BRANCH, txTp, "STK"));

                        STKHDR.FromBranch = STKHDR.BRANCH;
                        STKHDR.ToBranch = STKHDR.BRANCH;
                        // Source and target are both this branch and the warehouse in branch
                        // parameter 2.
                        STKHDR.FromWH = Utils.Number_Map_String(GENESIS.BR_Param, 2);
                        STKHDR.ToWH = STKHDR.FromWH;
                        STKHDR.Details = obj.Description;
                        STKHDR.Status = "0";
                        STKHDR.StockTake = "N";
                        STKHDR.AdjReason = obj.Code;

                        STKHDR.TranDate = GENESIS.dateFormat.format(new Date());
                        // AP uses the same APFormat as CURRENT_AP, so a document created today
                        // gets the same period number.
                        STKHDR.AP = Utils.String2Int(GENESIS.APFormat.format(new Date()));
                        STKHDR.CreateDate = GENESIS.dateFormat.format(new Date());
                        STKHDR.CreateTime = GENESIS.timeFormat.format(new Date());
                        STKHDR.CreateUser = session.USERCODE;
                        STKHDR.CreateMacID = GENESIS.DEVICE_ID;

                        // The header is saved with no lines; slot 0 of "0" means success, and slot
                        // 1 carries the error text otherwise.
                        SparseArray<String> stkdocres = new DocumentUtil().SaveSTKDoc(myDB, DOCDB, STKDB, STKHDR, new ArrayList<>(), session.USERCODE);
                        if(Utils.Number_Map_String(stkdocres, 0).equalsIgnoreCase("0")){

                            // The preferences file is named by the app_name string and opened in
                            // mode 0 (private), the same file cleared above; LOCAL_SESSION is
                            // rebuilt right after so session.LOCAL_DOCNO holds the new number.
                            SharedPreferences settings = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("LOCAL_DOCNO", String.valueOf(STKHDR.DocNo));editor.putString("LOCAL_TXTP", STKHDR.TxTp);
                            editor.apply();
                            session = new LOCAL_SESSION(curActivity);
                            dlg_main.dismiss();
                            Intent intent = new Intent(curActivity, DOCTerminalActivity.class);
                            intent.putExtra("USERGROUP", curUserGroup);
                            launchActivity.launch(intent);
                        } else dlg.ErrorDialog(Utils.Number_Map_String(stkdocres, 1));
                    } else{
                        dlg.StatusView(false, "");
                        dlg.ErrorDialog("Invalid Record!!");
                    }
                }catch (Exception e){
                    dlg.StatusView(false, "");
                    dlg.ErrorDialog(e.getMessage());
                }
            });
            dlg_main.show();
        } else{
            // The stored document continues; the terminal receives the user group loaded in
            // SetupPage.
            Intent intent = new Intent(curActivity, DOCTerminalActivity.class);
            intent.putExtra("USERGROUP", curUserGroup);
            launchActivity.launch(intent);
        }
    }

    /**
     * Builds the main menu dialog on the UI thread. Dismissing it refreshes the window, so every
     * button that dismisses before opening something also triggers RefreshWindow; Power finishes
     * the activity without dismissing.
     */
    void StartMainMenu(){
        try{
            runOnUiThread(() -> {
                GenesisDialog dlg_main = new GenesisDialog(curActivity, Gravity.CENTER);
                dlg_main.setContentView(R.layout.dialog_main_menu);
                TextView txtTitle = dlg_main.findViewById(R.id.title);
                TextView lblMessage = dlg_main.findViewById(R.id.message);
                ImageButton button = dlg_main.findViewById(R.id.btnClose);
                button.setOnClickListener(v -> dlg_main.dismiss());

                Button btnNotifications = dlg_main.findViewById(R.id.btnNotifications);
                Button btnLogout = dlg_main.findViewById(R.id.btnLogout);
                Button btnPower = dlg_main.findViewById(R.id.btnPower);

                Button btnFullSettings =  dlg_main.findViewById(R.id.btnFullSettings);
                Button btnMyStore =  dlg_main.findViewById(R.id.btnMyStore);


                Button btnPrinterSettings =  dlg_main.findViewById(R.id.btnPrinterSettings);
                Button btnSlipSettings =  dlg_main.findViewById(R.id.btnSlipSettings);

                btnPower.setOnClickListener(v -> {
                    try{
                        curActivity.finish();
                    }catch (Exception e){e.fillInStackTrace();}
                });

                btnLogout.setOnClickListener(v -> {
                    try {
                        GENESIS.SignOut(curActivity, myDB, new ActionListenerCallback() {
                            @Override
                            public void onActionComplete(SparseArray<String> Result) {
                                Intent i = new Intent(curActivity, LoaderActivity.class);
                                i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                                i.putExtra("APPID", GENESIS.CURRENT_APPID);
                                startActivity(i);
                                curActivity.finish();
                            }

                            @Override
                            public void onActionError(Throwable e) {
                                Intent i = new Intent(curActivity, LoaderActivity.class);
                                i.putExtra("MODULE", GENESIS.CURRENT_MODULE);
                                i.putExtra("APPID", GENESIS.CURRENT_APPID);
                                startActivity(i);
                                curActivity.finish();
                            }
                        });

                    } catch (Exception e) {

                        Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();

                    }

                    dlg_main.setOnDismissListener(null); // signed out: no refresh, which would sign out again
                    dlg_main.dismiss();
                });

                // Screens opened from here go through launchActivity, so their return refreshes
                // this screen again.
                btnMyStore.setOnClickListener(v -> {
                    dlg_main.dismiss();
                    Intent intent = new Intent(curActivity, MyStoreActivity.class);
                    launchActivity.launch(intent);
                });
                btnFullSettings.setOnClickListener(v -> {
                    dlg_main.dismiss();
                    Intent intent = new Intent(curActivity, SettingsActivity.class);
                    intent.putExtra("SHOW_RESET", true);
                    intent.putExtra("FULL_SETTINGS", true);
                    launchActivity.launch(intent);
                });
                btnNotifications.setOnClickListener(v -> {
                    dlg_main.dismiss();
                    Intent intent = new Intent(curActivity, NotificationListActivity.class);
                    launchActivity.launch(intent);
                });
                btnSlipSettings.setOnClickListener(v -> {
                    dlg_main.dismiss();
                    actSettingSlip();
                });
                btnPrinterSettings.setOnClickListener(v -> {
                    dlg_main.dismiss();
                    actSettingPrinter();
                });

                dlg_main.setOnDismissListener(dialogInterface -> {
                    RefreshWindow();

                });

                txtTitle.setText(Utils.fromHtml(curActivity.getResources().getString(za.co.melsania.genesissystems.R.string.app_name)));
                lblMessage.setText(Utils.fromHtml("Please select Method:"));
                dlg_main.show();
            });
        }catch (Exception e){
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Printer setup dialog. It fills the type list, address fields and device lists from SYS
     * parameters and system settings, shows only the fields the chosen type uses, and on Test
     * prints a sample where supported and saves the chosen settings when the test passes.
     */
    void actSettingPrinter(){
        try{
            GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_printer_setup);
            TextView title = dialog.findViewById(R.id.title);
            TextInputEditText edtPrinterPort =  dialog.findViewById(R.id.edtPrinterPort);
            edtPrinterPort.setOnClickListener(v -> {
                try{
                    // The port field opens the numeric keyboard with its hint as title and its
                    // current value as start; slot 0 "0" means accepted, and slot 2 holds the
                    // value.
                    Utils.OpenNumberKeyboard(curActivity, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, Objects.requireNonNull(edtPrinterPort.getHint()).toString() , false, Utils.String2Double(Objects.requireNonNull(edtPrinterPort.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> Result) {
                            String res = Utils.Number_Map_String(Result, 0);
                            String msg = Utils.Number_Map_String(Result, 1);
                            String val = Utils.Number_Map_String(Result, 2);
                            if(res.equalsIgnoreCase("0")) edtPrinterPort.setText(val);
                            else dlg.ErrorDialog(msg);
                        }
                        @Override
                        public void onActionError(Throwable e) {}
                    });
                }catch (Exception e){e.fillInStackTrace();}
            });
            TextInputEditText edtPrinterHost =  dialog.findViewById(R.id.edtPrinterIP);
            edtPrinterHost.setOnClickListener(v -> {
                try{
                    Utils.OpenFullKeyboard(curActivity, edtPrinterHost, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> Result) {
                            String res = Utils.Number_Map_String(Result, 0);
                            String msg = Utils.Number_Map_String(Result, 1);
                            String val = Utils.Number_Map_String(Result, 2);
                            if(res.equalsIgnoreCase("0")) edtPrinterHost.setText(val);
                            else dlg.ErrorDialog(msg);
                        }
                        @Override
                        public void onActionError(Throwable e) {}
                    });
                }catch (Exception e){e.fillInStackTrace();}
            });
            Spinner spPrinterTypes =  dialog.findViewById(R.id.spPrinterTypes);
            View vwPrinterHost_Cover =  dialog.findViewById(R.id.vwPrinterIP);
            View vwPrinterPort_Cover =  dialog.findViewById(R.id.vwPrinterPort);
            Spinner edtBTPrinters = dialog.findViewById(R.id.edtBTPrinters);
            Spinner edtUSBPrinters = dialog.findViewById(R.id.edtUSBPrinters);
            View vwBTPrinters = dialog.findViewById(R.id.vwBTPrinters);
            View vwUSBPrinters = dialog.findViewById(R.id.vwUSBPrinters);
            View vwCPCLPaperType = dialog.findViewById(R.id.vwCPCLPaperType);
            View vwCPCLPaperSize = dialog.findViewById(R.id.vwCPCLPaperSize);
            Spinner edtCPCLPaperSize = dialog.findViewById(R.id.edtCPCLPaperSize);
            Spinner edtCPCLPaperType = dialog.findViewById(R.id.edtCPCLPaperType);

            View vwSerialBaudrate = dialog.findViewById(za.co.melsania.genesissystems.R.id.vwSerialBaudrate);
            View vwSerialPrinters = dialog.findViewById(za.co.melsania.genesissystems.R.id.vwSerialPrinters);
            Spinner edtSerialPrinters = dialog.findViewById(za.co.melsania.genesissystems.R.id.edtSerialPrinters);
            Spinner edtSerialBaudrate = dialog.findViewById(za.co.melsania.genesissystems.R.id.edtSerialBaudrate);

            TextView lblMessage = dialog.findViewById(R.id.message);
            ImageButton button = dialog.findViewById(R.id.btnClose);
            button.setOnClickListener(v -> dialog.dismiss());
            lblMessage.setText(Utils.fromHtml("Setup Printer:"));
            lblMessage.setVisibility(View.GONE);
            Button btnTest =  dialog.findViewById(R.id.button);

            // Device lists start with a null entry, so the spinner's first row means no device
            // selected.
            List<BluetoothDevice> btDevices = new ArrayList<>();
            btDevices.add(null);
            try {
                BluetoothConnection[] myDevices = btPrintersConnections.getList(curActivity);
                if (myDevices != null) for (BluetoothConnection device : myDevices) btDevices.add(device.getDevice());
                edtBTPrinters.setAdapter(new spBTDevices(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, btDevices));
            }catch (Exception ee){ee.fillInStackTrace();}

            List<UsbDevice> usbDevices = new ArrayList<>();
            usbDevices.add(null);
            try {
                UsbConnection[] myDevices = usbPrintersConnections.getList();
                if (myDevices != null) for (UsbConnection device : myDevices) usbDevices.add(device.getDevice());
                edtUSBPrinters.setAdapter(new spUsbDevices(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, usbDevices));
            }catch (Exception ee){ee.fillInStackTrace();}

            // SYS parameters 30 (type), 31 (host), 32 (port), 33 (Bluetooth address), 34 and 35
            // (USB product and vendor ids) and 36 (paper size) are read here; the FieldDetails of
            // 30 and 36 hold ';'-separated choices.
            AppParam GENERAL_PRINTER = myDB.getAppParam("SYS", "SYS", 30);
            AppParam PRINTER_IP = myDB.getAppParam("SYS", "SYS", 31);
            AppParam PRINTER_PORT = myDB.getAppParam("SYS", "SYS", 32);

            AppParam PRINTER_BT = myDB.getAppParam("SYS", "SYS", 33);

            AppParam PRINTER_USB_PRODUCT = myDB.getAppParam("SYS", "SYS", 34);
            AppParam PRINTER_USB_VENDOR = myDB.getAppParam("SYS", "SYS", 35);

            AppParam PRINTER_CPCL_PAPER_SIZE = myDB.getAppParam("SYS", "SYS", 36);
            if(GENERAL_PRINTER != null){
                String[] GeneralPrinter = GENERAL_PRINTER.FieldDetails.split(";");
                // AP80 is always offered: e.g. FieldDetails "NET=Network;BT=Bluetooth" has no
                // entry starting "AP80=", so "AP80=AP80 Service" is appended before splitting.
                if(!Utils.hasStringStartingWith(GeneralPrinter, "AP80=")) GeneralPrinter = (GENERAL_PRINTER.FieldDetails + ";" + "AP80=AP80 Service").split(";");
                Utils.SetInputType(curActivity, spPrinterTypes, GeneralPrinter);
                spPrinterTypes.setSelection(Utils.getIndex(GeneralPrinter, GENERAL_PRINTER.ParamValue));
            }

            if(PRINTER_IP != null){
                Utils.SetInputType(edtPrinterHost, PRINTER_IP.FieldDetails);
                edtPrinterHost.setText(PRINTER_IP.ParamValue);
            }

            if(PRINTER_PORT != null){
                Utils.SetInputType(edtPrinterPort, PRINTER_PORT.FieldDetails);
                edtPrinterPort.setText(PRINTER_PORT.ParamValue);
            }


            // The stored Bluetooth address and USB ids are turned back into devices and selected
            // by their last position in the lists built above.
            if(PRINTER_BT != null) edtBTPrinters.setSelection(btDevices.lastIndexOf(Utils.getBT_Device(curActivity, PRINTER_BT.ParamValue)));
            if((PRINTER_USB_PRODUCT != null) && (PRINTER_USB_VENDOR != null)) edtUSBPrinters.setSelection(usbDevices.lastIndexOf(Utils.getUSB_Device(curActivity, PRINTER_USB_PRODUCT.ParamValue, PRINTER_USB_VENDOR.ParamValue)));

            if(PRINTER_CPCL_PAPER_SIZE != null) {
                String[] PaperTypes = PRINTER_CPCL_PAPER_SIZE.FieldDetails.split(";");
                Utils.SetInputType(curActivity, edtCPCLPaperSize, PaperTypes);
                edtCPCLPaperSize.setSelection(Utils.getIndex(PaperTypes, PRINTER_CPCL_PAPER_SIZE.ParamValue));
            }

            // Port and paper size are then taken from the loaded system settings, overriding the
            // values just set from the parameter rows. A paper size equal to "4 INCH", in any
            // case, selects the second entry, and anything else selects the first.
            String PRINTER_PORT_VALUE = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 32), "");
            String PAPER_SIZE_VALUE = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 36), "");
            AppParam PRINTER_SERIAL_DEVICE = myDB.getAppParam("SYS", "SYS", 45);
            AppParam PRINTER_SERIAL_BAUDRATE = myDB.getAppParam("SYS", "SYS", 46);

            edtPrinterPort.setText(PRINTER_PORT_VALUE);
            if(PAPER_SIZE_VALUE.equalsIgnoreCase("4 INCH")) edtCPCLPaperSize.setSelection(1);
            else edtCPCLPaperSize.setSelection(0);

            // Serial devices come from SerialPortFinder; a failure leaves the list empty.
            List<File> allDevices = new ArrayList<>();
            SerialPortFinder serialPortFinder = new SerialPortFinder();
            try{allDevices = serialPortFinder.getAllDevices();}catch (Exception ignored) {}

            edtSerialPrinters.setAdapter(new spFileAdapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, allDevices));
            if(PRINTER_SERIAL_DEVICE != null) edtSerialPrinters.setSelection(Utils.getIndex(allDevices, PRINTER_SERIAL_DEVICE.ParamValue));
            if(PRINTER_SERIAL_BAUDRATE != null){
                String[] baudRates = PRINTER_SERIAL_BAUDRATE.FieldDetails.split(";");
                Utils.SetInputType(curActivity, edtSerialBaudrate, baudRates);
                edtSerialBaudrate.setSelection(Utils.getIndex(baudRates, PRINTER_SERIAL_BAUDRATE.ParamValue));
            }

            // Each type shows only its own fields: network types the host and port, CPCL types the
            // paper rows, Bluetooth and USB their device lists, serial the device and baud rate,
            // and the built-in types none. A type not listed leaves the layout as it was.
            spPrinterTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        String strSelected = spPrinterTypes.getSelectedItem().toString();
                        // StripCode turns the selected row into the code the switch compares, such
                        // as "NET" or "AP80".
                        String PT = Utils.StripCode(strSelected);
                        switch (PT) {
                            case "NET":
                            case "ZEB_NET":
                                vwPrinterHost_Cover.setVisibility(View.VISIBLE);
                                vwPrinterPort_Cover.setVisibility(View.VISIBLE);
                                vwBTPrinters.setVisibility(View.GONE);
                                vwUSBPrinters.setVisibility(View.GONE);
                                vwCPCLPaperType.setVisibility(View.GONE);
                                vwCPCLPaperSize.setVisibility(View.GONE);
                                vwSerialPrinters.setVisibility(View.GONE);
                                vwSerialBaudrate.setVisibility(View.GONE);
                                // Network types get port 9100 only when the port is empty, and a
                                // default host only when the host is empty.
                                if (Objects.requireNonNull(edtPrinterPort.getText()).toString().isEmpty()) edtPrinterPort.setText("9100");
                                if (Objects.requireNonNull(edtPrinterHost.getText()).toString().isEmpty()) edtPrinterHost.setText("192.168.100.206");
                                break;
                            case "CPCL_WIFI":
                                vwPrinterHost_Cover.setVisibility(View.VISIBLE);
                                vwPrinterPort_Cover.setVisibility(View.GONE);
                                vwBTPrinters.setVisibility(View.GONE);
                                vwUSBPrinters.setVisibility(View.GONE);
                                vwCPCLPaperType.setVisibility(View.VISIBLE);
                                vwCPCLPaperSize.setVisibility(View.VISIBLE);
                                vwSerialPrinters.setVisibility(View.GONE);
                                vwSerialBaudrate.setVisibility(View.GONE);
                                // CPCL over Wi-Fi always uses port 9100, replacing whatever was
                                // typed.
                                edtPrinterPort.setText("9100");
                                if (Objects.requireNonNull(edtPrinterHost.getText()).toString().isEmpty()) edtPrinterHost.setText("192.168.100.206");
                                break;
                            case "BT":
                            case "CPCL_BT":
                                vwPrinterHost_Cover.setVisibility(View.GONE);
                                vwPrinterPort_Cover.setVisibility(View.GONE);
                                vwBTPrinters.setVisibility(View.VISIBLE);
                                vwUSBPrinters.setVisibility(View.GONE);
                                vwCPCLPaperType.setVisibility(View.GONE);
                                vwCPCLPaperSize.setVisibility(View.GONE);
                                vwSerialPrinters.setVisibility(View.GONE);
                                vwSerialBaudrate.setVisibility(View.GONE);
                                if (PT.equalsIgnoreCase("CPCL_BT")) {
                                    vwPrinterHost_Cover.setVisibility(View.GONE);
                                    vwPrinterPort_Cover.setVisibility(View.GONE);
                                    vwBTPrinters.setVisibility(View.VISIBLE);
                                    vwCPCLPaperType.setVisibility(View.VISIBLE);
                                    vwCPCLPaperSize.setVisibility(View.VISIBLE);
                                    vwUSBPrinters.setVisibility(View.GONE);
                                }
                                try {
                                    Set<BluetoothDevice> pairedDevices = new HashSet<>();
                                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                                    if (btAdapter != null){
                                        try{
                                            // Paired devices are read only when Bluetooth is on;
                                            // otherwise the enable request is launched, and the
                                            // list holds just the empty row until this listener
                                            // runs again.
                                            if(btAdapter.isEnabled()) pairedDevices = btAdapter.getBondedDevices();
                                            else{
                                                Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                // This goes through launchActivity, so its return
                                                // also runs the common callback that refreshes the
                                                // main window.
                                                launchActivity.launch(btIntent);
                                            }
                                        }catch (Exception e){e.fillInStackTrace();}
                                    }

                                    List<BluetoothDevice> Devices = new ArrayList<>();
                                    Devices.add(null);
                                    Devices.addAll(pairedDevices);
                                    spBTDevices adapter = new spBTDevices(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, Devices);
                                    edtBTPrinters.setAdapter(adapter);

                                    AppParam PRINTER_BT = myDB.getAppParam("SYS", "SYS", 33);
                                    if (PRINTER_BT != null) {
                                        BluetoothDevice DEV = Utils.getBT_Device(curActivity, PRINTER_BT.ParamValue);
                                        edtBTPrinters.setSelection(Devices.lastIndexOf(DEV));
                                    }
                                } catch (Exception ee) {
                                    ee.fillInStackTrace();
                                }
                                break;
                            case "USB":
                            case "CPCL_USB":
                                vwPrinterHost_Cover.setVisibility(View.GONE);
                                vwPrinterPort_Cover.setVisibility(View.GONE);
                                vwBTPrinters.setVisibility(View.GONE);
                                vwUSBPrinters.setVisibility(View.VISIBLE);
                                vwCPCLPaperType.setVisibility(View.GONE);
                                vwCPCLPaperSize.setVisibility(View.GONE);
                                vwSerialPrinters.setVisibility(View.GONE);
                                vwSerialBaudrate.setVisibility(View.GONE);
                                if(PT.equalsIgnoreCase("CPCL_USB")){
                                    vwPrinterHost_Cover.setVisibility(View.GONE);
                                    vwPrinterPort_Cover.setVisibility(View.GONE);
                                    vwBTPrinters.setVisibility(View.GONE);
                                    vwCPCLPaperType.setVisibility(View.VISIBLE);
                                    vwCPCLPaperSize.setVisibility(View.VISIBLE);
                                    vwUSBPrinters.setVisibility(View.VISIBLE);
                                    vwSerialPrinters.setVisibility(View.GONE);
                                    vwSerialBaudrate.setVisibility(View.GONE);
                                }
                                try{
                                    // The USB list is rebuilt from the devices attached now, again
                                    // with a leading null row, and the stored product and vendor
                                    // ids are reselected.
                                    UsbManager usbManager = (UsbManager) curActivity.getSystemService(Context.USB_SERVICE);
                                    HashMap<String, UsbDevice> deviceList = new HashMap<>();
                                    if(usbManager != null)deviceList = usbManager.getDeviceList();
                                    List<UsbDevice> Devices = new ArrayList<>();
                                    Devices.add(null);
                                    for(Map.Entry<String, UsbDevice> myDevice : deviceList.entrySet()) Devices.add(myDevice.getValue());
                                    spUsbDevices adapter = new spUsbDevices(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, Devices);
                                    edtUSBPrinters.setAdapter(adapter);
                                    AppParam PRINTER_USB_PRODUCT = myDB.getAppParam("SYS", "SYS", 34);
                                    AppParam PRINTER_USB_VENDOR = myDB.getAppParam("SYS", "SYS", 35);
                                    if((PRINTER_USB_PRODUCT != null) && (PRINTER_USB_VENDOR != null)){
                                        UsbDevice DEV = Utils.getUSB_Device(curActivity, PRINTER_USB_PRODUCT.ParamValue, PRINTER_USB_VENDOR.ParamValue);
                                        edtUSBPrinters.setSelection(Devices.lastIndexOf(DEV));
                                    }
                                }catch (Exception ee){ee.fillInStackTrace();}
                                break;
                            case "SERIAL":
                                vwPrinterHost_Cover.setVisibility(View.GONE);
                                vwPrinterPort_Cover.setVisibility(View.GONE);
                                vwBTPrinters.setVisibility(View.GONE);
                                vwUSBPrinters.setVisibility(View.GONE);
                                vwSerialPrinters.setVisibility(View.VISIBLE);
                                vwSerialBaudrate.setVisibility(View.VISIBLE);
                                vwCPCLPaperType.setVisibility(View.GONE);
                                vwCPCLPaperSize.setVisibility(View.GONE);
                                break;

                            case "SUNMI":
                            case "HK716":
                            case "AP80":
                            case "A4":
                            case "WEB":
                                vwPrinterHost_Cover.setVisibility(View.GONE);
                                vwPrinterPort_Cover.setVisibility(View.GONE);
                                vwBTPrinters.setVisibility(View.GONE);
                                vwUSBPrinters.setVisibility(View.GONE);
                                vwCPCLPaperType.setVisibility(View.GONE);
                                vwCPCLPaperSize.setVisibility(View.GONE);
                                vwSerialPrinters.setVisibility(View.GONE);
                                vwSerialBaudrate.setVisibility(View.GONE);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception Ex) {
                        Ex.fillInStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            edtCPCLPaperSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    String strSelected = edtCPCLPaperSize.getSelectedItem().toString();
                    strSelected = strSelected.toUpperCase();
                    AppParam PRINTER_CPCL_PAPER_TYPE = myDB.getAppParam("SYS", "SYS", 44);
                    // The 4-inch paper size uses its own paper type array. The stored type in SYS
                    // parameter 44 is matched, upper-cased, to a fixed position in that array, and
                    // any unknown value selects position 0.
                    if(strSelected.equals("4INCH")){
                        Resources res = getResources();
                        String[] PaperTypesSet = res.getStringArray(za.co.melsania.genesissystems.R.array.papertype_4inch);
                        ArrayList<String> PaperTypes = new ArrayList<>(Arrays.asList(PaperTypesSet));
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(curActivity, android.R.layout.simple_spinner_item, PaperTypes);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        edtCPCLPaperType.setAdapter(dataAdapter);

                        switch ((PRINTER_CPCL_PAPER_TYPE == null) ? "" : PRINTER_CPCL_PAPER_TYPE.ParamValue.toUpperCase()){
                            case "3 INCH BM PAPER":
                                edtCPCLPaperType.setSelection(3);
                                break;
                            case "4 INCH BM PAPER":
                                edtCPCLPaperType.setSelection(4);
                                break;
                            case "2 INCH BM PAPER":
                                edtCPCLPaperType.setSelection(2);
                                break;
                            case "LABEL PAPER":
                                edtCPCLPaperType.setSelection(1);
                                break;
                            default:
                                edtCPCLPaperType.setSelection(0);
                                break;
                        }
                    }else{
                        Resources res = getResources();
                        String[] PaperTypesSet = res.getStringArray(za.co.melsania.genesissystems.R.array.papertype);
                        ArrayList<String> PaperTypes = new ArrayList<>(Arrays.asList(PaperTypesSet));
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(curActivity, android.R.layout.simple_spinner_item, PaperTypes);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        edtCPCLPaperType.setAdapter(dataAdapter);

                        // Same mapping for the standard paper type array, e.g. a stored "Right Top
                        // BM Paper" selects position 4.
                        switch ((PRINTER_CPCL_PAPER_TYPE == null) ? "" : PRINTER_CPCL_PAPER_TYPE.ParamValue.toUpperCase()){
                            case "3 INCH LEFT TOP BM PAPER":
                                edtCPCLPaperType.setSelection(2);
                                break;
                            case "3 INCH LEFT BEL BM PAPER":
                                edtCPCLPaperType.setSelection(3);
                                break;
                            case "2 INCH LEFT TOP BM PAPER":
                                edtCPCLPaperType.setSelection(8);
                                break;
                            case "2 INCH LEFT BEL BM PAPER":
                                edtCPCLPaperType.setSelection(9);
                                break;
                            case "CENTRAL TOP BM PAPER":
                                edtCPCLPaperType.setSelection(6);
                                break;
                            case "CENTRAL BEL BM PAPER":
                                edtCPCLPaperType.setSelection(7);
                                break;
                            case "RIGHT TOP BM PAPER":
                                edtCPCLPaperType.setSelection(4);
                                break;
                            case "RIGHT BEL BM PAPER":
                                edtCPCLPaperType.setSelection(5);
                                break;
                            case "LABEL PAPER":
                                edtCPCLPaperType.setSelection(1);
                                break;
                            default:
                                edtCPCLPaperType.setSelection(0);
                                break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });

            // Reads every selection on the main thread, then runs the test on an IO thread. A "0"
            // result closes the dialog, saves the parameters for that type, re-runs GENESIS.ini
            // and recreates myPrinter.
            btnTest.setOnClickListener(v -> {
                try{
                    Bitmap SAMPlE_PIC = BitmapFactory.decodeResource(curActivity.getResources(), R.drawable.power_logo);
                    // These casts take the spinner rows as they are, so the leading null row gives
                    // a null device.
                    UsbDevice USB = (UsbDevice) edtUSBPrinters.getSelectedItem();
                    BluetoothDevice BT = (BluetoothDevice) edtBTPrinters.getSelectedItem();
                    String PORT = Objects.requireNonNull(edtPrinterPort.getText()).toString();
                    String HOST = Objects.requireNonNull(edtPrinterHost.getText()).toString();
                    String PRINTER = Utils.StripCode(spPrinterTypes.getSelectedItem().toString());

                    MyPrinter myTestPrinter = new MyPrinter(curActivity);
                    dlg.StatusView(true, "Testing Printer..");
                    Observable.fromCallable(() -> {
                        SparseArray<String> Result = new SparseArray<>();
                        try{
                            // Only A4, NET, SUNMI and WEB are tested here. BT and USB break out
                            // with "0" so their real test runs in onNext on the main thread, and
                            // AP80 and HK716 so onNext saves them untested. Every other type
                            // returns an empty result, which onNext treats as a failure with an
                            // empty message.
                            switch (PRINTER) {
                                case "A4":
                                    Result.put(0, "X");
                                    Result.put(1, "Not Supported!!");
                                    return Result;
                                case "NET":
                                    return myTestPrinter.testPrint_RAW(HOST, PORT, SAMPlE_PIC);
                                case "BT":
                                    break;
                                case "USB":
                                case "AP80":
                                case "HK716":
                                    break;
                                case "SUNMI":
                                    return myTestPrinter.TestPrint();
                                case "WEB":
                                    dlg.publishStatus("Printing A4 Web Test...");
                                    return myTestPrinter.testPrint_Web();
                                default:
                                    return Result;
                            }
                            Result.put(0, "0");
                            Result.put(1, "Done!!");
                        }catch (Exception e){
                            e.fillInStackTrace();
                            Result.put(0, "E-0006");
                            Result.put(1, e.getMessage());
                        }
                        return Result;
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {}

                        @Override
                        public void onNext(SparseArray<String> Result) {
                            dlg.StatusView(false, "");
                            try {
                                String res = Utils.Number_Map_String(Result, 0);String msg = Utils.Number_Map_String(Result, 1);
                                if (res.equalsIgnoreCase("0")) {
                                    dialog.dismiss();
                                    switch (PRINTER) {
                                        case "NET":
                                            // Network saves type, host and port in parameters 30,
                                            // 31 and 32.
                                            myDB.updateAppParam("SYS", "SYS", 30, PRINTER);myDB.updateAppParam("SYS", "SYS", 31, HOST);myDB.updateAppParam("SYS", "SYS", 32, PORT);
                                            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);dlg.SuccessDialog("Printer Settings are saved!!");
                                            break;
                                        case "BT":
                                            // The Bluetooth test runs here on the main thread;
                                            // only if it returns "0" are the type and the device
                                            // address saved.
                                            dlg.StatusView(true, "Testing Printer..");
                                            SparseArray<String> out = myTestPrinter.BTPrintTest(BT.getAddress());

                                            String OUT_MSG = Utils.Number_Map_String(out, 1);String OUT_RES = Utils.Number_Map_String(out, 0);
                                            dlg.StatusView(false, "");
                                            if(OUT_RES.equalsIgnoreCase("0")){
                                                myDB.updateAppParam("SYS", "SYS", 30, PRINTER);
                                                myDB.updateAppParam("SYS", "SYS", 33, BT.getAddress());
                                                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);dlg.SuccessDialog("Printer Settings are saved!!");
                                            }else dlg.ErrorDialog(OUT_MSG);
                                            break;
                                        case "USB":
                                            // The USB test uses the existing myPrinter, and on "0"
                                            // saves the type plus the product and vendor ids as
                                            // strings.
                                            SparseArray<String> myRESULT = myPrinter.printUsbTest(USB.getProductId(), USB.getVendorId(), SAMPlE_PIC);
                                            String OUT_MESSAGE = Utils.Number_Map_String(myRESULT, 1);String OUT_RESULT = Utils.Number_Map_String(myRESULT, 0);
                                            if (OUT_RESULT.equalsIgnoreCase("0")) {
                                                myDB.updateAppParam("SYS", "SYS", 30, PRINTER);
                                                myDB.updateAppParam("SYS", "SYS", 34, String.valueOf(USB.getProductId()));
                                                myDB.updateAppParam("SYS", "SYS", 35, String.valueOf(USB.getVendorId()));
                                                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);dlg.SuccessDialog("Printer Settings are saved!!");
                                            } else dlg.ErrorDialog(OUT_MESSAGE);
                                            break;
                                        case "SUNMI":
                                            myDB.updateAppParam("SYS", "SYS", 30, PRINTER);
                                            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                                            dlg.SuccessDialog("Printer Settings are saved!!");
                                            break;
                                        case "WEB":
                                            myDB.updateAppParam("SYS", "SYS", 30, PRINTER);
                                            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                                            dlg.SuccessDialog("Printer Settings are saved!!");
                                            break;
                                        case "AP80":
                                            myDB.updateAppParam("SYS", "SYS", 30, PRINTER);
                                            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                                            dlg.SuccessDialog("Printer Settings are saved!!");
                                            break;
                                        case "HK716":
                                            myDB.updateAppParam("SYS", "SYS", 30, PRINTER);
                                            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                                            dlg.SuccessDialog("Printer Settings are saved!!");
                                            break;
                                        case "A4":
                                            myDB.updateAppParam("SYS", "SYS", 30, PRINTER);
                                            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                                            dlg.SuccessDialog("Printer Settings are saved!!");
                                            break;
                                    }

                                    // Rebuilt so later prints pick up the re-initialised settings.
                                    myPrinter = new MyPrinter(curActivity);
                                } else dlg.ErrorDialog(msg);

                            }catch (Throwable e){dlg.ErrorDialog(e.getMessage());}
                        }@Override
                        public void onError(Throwable e) {dlg.ErrorDialog(e.getMessage());}@Override
                        public void onComplete() {}
                    });
                }catch (Exception e){
                    dlg.ErrorDialog(e.getMessage());
                    dialog.dismiss();
                }
            });

            title.setText(Utils.fromHtml("Printer:"));
            // Asks for the soft keyboard to be shown when the dialog opens.
            Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dlg.StatusView(false, "");
            dialog.show();
        }catch (Exception e){
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Slip setup dialog for SYS parameters 40 (ask to cut), 41 (receipt totals) and 42 (line
     * character). Save validates both fields, writes all three, re-runs GENESIS.ini and closes the
     * dialog; the cut flag reaches ASK_TO_CUT_SLIP the next time RefreshWindow runs.
     */
    void actSettingSlip(){
        GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_slip_setup);
        TextView title = dialog.findViewById(R.id.title);
        Switch swtCutReceipt =  dialog.findViewById(R.id.swtCutReceipt);
        TextInputEditText edtReceiptLineChar =  dialog.findViewById(R.id.edtReceiptLineChar);

        edtReceiptLineChar.setOnClickListener(v -> {
            try{
                Utils.OpenFullKeyboard(curActivity, edtReceiptLineChar, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> Result) {
                        String res = Utils.Number_Map_String(Result, 0);
                        String msg = Utils.Number_Map_String(Result, 1);
                        String val = Utils.Number_Map_String(Result, 2);
                        if(res.equalsIgnoreCase("0")) edtReceiptLineChar.setText(val);
                        else dlg.ErrorDialog(msg);
                    }
                    @Override
                    public void onActionError(Throwable e) {}
                });
            }catch (Exception e){e.fillInStackTrace();}
        });

        TextInputEditText edtReceiptTotals =  dialog.findViewById(R.id.edtReceiptTotals);
        edtReceiptTotals.setOnClickListener(v -> {
            try{
                Utils.OpenNumberKeyboard(curActivity, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, Objects.requireNonNull(edtReceiptTotals.getHint()).toString() , false, Utils.String2Double(Objects.requireNonNull(edtReceiptTotals.getText()).toString()), new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> Result) {
                        String res = Utils.Number_Map_String(Result, 0);
                        String msg = Utils.Number_Map_String(Result, 1);
                        String val = Utils.Number_Map_String(Result, 2);
                        if(res.equalsIgnoreCase("0")) edtReceiptTotals.setText(val);
                        else dlg.ErrorDialog(msg);
                    }
                    @Override
                    public void onActionError(Throwable e) {}
                });
            }catch (Exception e){e.fillInStackTrace();}
        });

        TextView lblMessage = dialog.findViewById(R.id.message);
        ImageButton button = dialog.findViewById(R.id.btnClose);
        button.setOnClickListener(v -> dialog.dismiss());
        lblMessage.setText(Utils.fromHtml("Setup Slip:"));
        lblMessage.setVisibility(View.GONE);
        Button btnSave =  dialog.findViewById(R.id.button);

        AppParam PRINT_SLIP_RECEIPT_TOTALS = myDB.getAppParam("SYS", "SYS", 41);
        AppParam PRINT_SLIP_RECEIPT_LINE_CHAR = myDB.getAppParam("SYS", "SYS", 42);
        AppParam PRINT_SLIP_RECEIPT_SLIP_CUT = myDB.getAppParam("SYS", "SYS", 40);

        if(PRINT_SLIP_RECEIPT_TOTALS != null) {
            Utils.SetInputType(edtReceiptTotals, PRINT_SLIP_RECEIPT_TOTALS.FieldDetails);
            edtReceiptTotals.setText(PRINT_SLIP_RECEIPT_TOTALS.ParamValue);
        }

        if(PRINT_SLIP_RECEIPT_LINE_CHAR != null) {
            Utils.SetInputType(edtReceiptLineChar, PRINT_SLIP_RECEIPT_LINE_CHAR.FieldDetails);
            edtReceiptLineChar.setText(PRINT_SLIP_RECEIPT_LINE_CHAR.ParamValue);
        }

        if(PRINT_SLIP_RECEIPT_SLIP_CUT != null) swtCutReceipt.setChecked(PRINT_SLIP_RECEIPT_SLIP_CUT.ParamValue.equalsIgnoreCase("Y"));

        btnSave.setOnClickListener(v -> {
            try{
                String PRINT_SLIP_RECEIPT_TOTALS_VALUE = Objects.requireNonNull(edtReceiptTotals.getText()).toString();
                String PRINT_RECEIPT_SLIP_LINE_CHAR = Objects.requireNonNull(edtReceiptLineChar.getText()).toString();
                // The line character must be exactly one character: an empty value or "--" both
                // fail with a field error, and nothing is saved.
                if(PRINT_RECEIPT_SLIP_LINE_CHAR.isEmpty() | PRINT_RECEIPT_SLIP_LINE_CHAR.length() > 1){
                    edtReceiptLineChar.setError("Please enter valid Value!");
                    edtReceiptLineChar.requestFocus();
                    return;
                }
                // Totals must pass Utils.isNumber before being parsed.
                if(!Utils.isNumber(PRINT_SLIP_RECEIPT_TOTALS_VALUE)) {
                    edtReceiptTotals.setError("Please enter valid Value!");
                    edtReceiptTotals.requestFocus();
                    return;
                }

                myDB.updateAppParam("SYS", "SYS", 40, swtCutReceipt.isChecked() ? "Y" : "N");
                // Integer.parseInt stores the value in plain form, e.g. "03" is saved as "3". A
                // string parseInt rejects throws into the catch, which reports it and closes the
                // dialog; parameter 40 is already written by then, 41 and 42 are not.
                myDB.updateAppParam("SYS", "SYS", 41, String.valueOf(Integer.parseInt(PRINT_SLIP_RECEIPT_TOTALS_VALUE)));
                myDB.updateAppParam("SYS", "SYS", 42, PRINT_RECEIPT_SLIP_LINE_CHAR);

                // GENESIS.ini reloads the parameters so other screens see the new values.
                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                curActivity.dlg.SuccessDialog("Settings are saved!!");
                dialog.dismiss();

            }catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
                dialog.dismiss();
            }
        });

        title.setText(Utils.fromHtml("Slip:"));
        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        curActivity.dlg.StatusView(false, "");
        dialog.show();
    }

    /**
     * Builds a till report for the given till master on an IO thread and prints it on the main
     * thread. The report combines the till's branch with every payout for its till and cash-up
     * number; a null document or an exception yields an empty builder, and nothing is printed.
     */
    private void PrintingTIllReport(POSTillMaster myDOC ){
        curActivity.dlg.StatusView(true, "Printing Till Report...");
        Observable.fromCallable(() -> {
            StringBuilder myPrintReceipt = new StringBuilder();
            if(myDOC != null){
                try{
                    SysBranch curBranch = myDB.getSysBranch(myDOC.CO, myDOC.Branch);
                    HashMap<String, String> criteria = new HashMap<>();
                    List<POSPayout> DOCS = DOCDB.searchPOSPayouts(myDOC.CO, myDOC.Branch, myDOC.TILLNO, myDOC.CASHUPNO, criteria, "", 0,0);
                    myPrintReceipt = myPrinter.MyTillReport(myDB, myDOC, curBranch, DOCS);
                }catch (Exception e){e.fillInStackTrace();}
            }
            return myPrintReceipt;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<StringBuilder>() {
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onNext(StringBuilder myPrintReceipt) {
                curActivity.dlg.StatusView(false, "");
                if(myPrintReceipt != null){
                    if(!myPrintReceipt.toString().isEmpty()){
                        try{
                            // Print uses the device type from the last refresh and is passed the
                            // till number; only a "0" result can lead to the cut prompt.
                            SparseArray<String> Res = PrintUtil.Print(curActivity, myPrinter, PRINTER_DEVICE, myPrintReceipt, myDOC.TILLNO);
                            if(Utils.Number_Map_String(Res, 0).equalsIgnoreCase("0")){
                                if(ASK_TO_CUT_SLIP){
                                    dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                    dialog_view.setContentView(za.co.melsania.genesissystems.R.layout.dialog_icon_button1);
                                    TextView lblMessage = dialog_view.findViewById(za.co.melsania.genesissystems.R.id.message);
                                    TextView title = dialog_view.findViewById(za.co.melsania.genesissystems.R.id.title);
                                    ImageButton button = dialog_view.findViewById(za.co.melsania.genesissystems.R.id.btnClose);
                                    Button btnYes = dialog_view.findViewById(za.co.melsania.genesissystems.R.id.btnYes);
                                    btnYes.setText("[OK]");
                                    button.setOnClickListener(v -> dialog_view.dismiss());
                                    btnYes.setOnClickListener(v -> dialog_view.dismiss());

                                    title.setText(Utils.fromHtml("Receipt!!"));
                                    lblMessage.setText(Utils.fromHtml("Please Cut The Receipt!!"));
                                    dialog_view.setOnDismissListener(dialogInterface -> {});
                                    dialog_view.show();

                                }
                            }
                        }catch (Exception ex){curActivity.dlg.ErrorDialog(ex.getMessage());}
                    }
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
     * When system setting 911 is "Y" the user is asked before the expense slips print; otherwise
     * they print straight away.
     */
    void PromptPrintExpense(POSPayout myObjects){
        try{
            if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 911).equalsIgnoreCase("Y")){
                GenesisDialog dlg_main = new GenesisDialog(curActivity, Gravity.CENTER);
                dlg_main.setContentView(R.layout.dialog_query);
                TextView txtTitle = dlg_main.findViewById(R.id.title);
                TextView lblMessage = dlg_main.findViewById(R.id.message);
                ImageButton button = dlg_main.findViewById(R.id.btnClose);
                button.setOnClickListener(v -> {
                    dlg_main.dismiss();
                    curActivity.finish();
                });

                Button btnYes = dlg_main.findViewById(R.id.btnYes);
                Button btnNo = dlg_main.findViewById(R.id.btnNo);
                btnNo.setOnClickListener(v -> {
                    dlg_main.dismiss();

                });
                btnYes.setOnClickListener(v -> {
                    try {
                        PrintingExpense(myObjects);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    dlg_main.dismiss();
                });
                btnNo.setText("No");
                btnYes.setText("Print");
                txtTitle.setText(Utils.fromHtml("Receipt"));
                lblMessage.setText(Utils.fromHtml("Do you want slip <strong>Print-Out</strong>?"));
                dlg_main.show();
            }else PrintingExpense(myObjects);
        }catch (Exception e){e.fillInStackTrace();}
    }

    /**
     * Clears mySlips, builds the expense slip twice on an IO thread from the payout, its branch
     * and its till master, then hands the slips to PrintLoop on the main thread.
     */
    private void PrintingExpense(POSPayout myObjects ){
        curActivity.dlg.StatusView(true, "Printing The Slip...");
        mySlips.clear();
        Observable.fromCallable(() -> {
            SparseArray<String> Result = new SparseArray<>();
            try{
                // A null payout still returns "0", so PrintLoop runs with no slips.
                if(myObjects != null){
                    SysBranch curBranch = myDB.getSysBranch(myObjects.CO, myObjects.BRANCH);
                    POSTillMaster DOC = myDB.getPOSTillMaster(myObjects.CO, myObjects.BRANCH, myObjects.TILLNO, myObjects.CASHUPNO);
                    // Two copies keyed by type, document number and copy index: TXTP "EXP" and
                    // DocNo 12 give "EXP12_0" and "EXP12_1", so both copies stay in the map.
                    for (int J = 0; J < 2; J++){
                        StringBuilder myPrintReceipt = PrintUtil.Expense_Slip("", curBranch, DOC, myObjects);
                        mySlips.put(myObjects.TXTP + myObjects.DocNo + "_" + J, myPrintReceipt);
                    }
                }
                Result.put(0, "0");
                Result.put(1, "Ready");
            }catch (Exception e){
                e.fillInStackTrace();
                Result.put(0, "E-PRINT");
                Result.put(1, "Exception: " + e.getMessage());
            }
            return Result;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onNext(SparseArray<String> Result) {
                curActivity.dlg.StatusView(false, "");
                try{
                    // print_line is reset to 0 before PrintLoop sets it again to the slip count.
                    if(Utils.Number_Map_String(Result, 0).equalsIgnoreCase("0")){print_line = 0; PrintLoop();}
                    else curActivity.dlg.ErrorDialog(Utils.Number_Map_String(Result, 1), new DialogUtils.DialogListenerCallback() {
                        @Override
                        public void onClose() {
                        }
                        @Override
                        public void onError(Throwable e) {
                        }
                    });
                }catch (Exception e){curActivity.dlg.ErrorDialog(e.getMessage());}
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
     * Turns every slip in mySlips into a print job and sends them all in one PrintUtil.PrintJobs
     * call. Whatever the outcome, print_line ends as the number of slips and the map is cleared;
     * with the cut prompt that happens only when its dialog is dismissed.
     */
    private void PrintLoop(){
        try{
            List<MyPrintJob> printJobs = new ArrayList<>();
            // HashMap iteration order is not defined, so the copies may be queued in any order.
            for (Map.Entry<String, StringBuilder> entry : mySlips.entrySet()) {
                MyPrintJob J = new MyPrintJob();
                J.JOB_ID = entry.getKey();
                J.PRINT_BODY = entry.getValue().toString();
                printJobs.add(J);
            }

            SparseArray<String> Res = PrintUtil.PrintJobs(curActivity, myPrinter, PRINTER_DEVICE, printJobs);
            if(Utils.Number_Map_String(Res, 0).equalsIgnoreCase("0")){
                if(ASK_TO_CUT_SLIP){
                    dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                    dialog_view.setContentView(za.co.melsania.genesissystems.R.layout.dialog_icon_button1);
                    TextView lblMessage = dialog_view.findViewById(za.co.melsania.genesissystems.R.id.message);
                    TextView title = dialog_view.findViewById(za.co.melsania.genesissystems.R.id.title);
                    ImageButton button = dialog_view.findViewById(za.co.melsania.genesissystems.R.id.btnClose);
                    Button btnYes = dialog_view.findViewById(za.co.melsania.genesissystems.R.id.btnYes);
                    btnYes.setText("[OK]");button.setOnClickListener(v -> dialog_view.dismiss());
                    btnYes.setOnClickListener(v -> dialog_view.dismiss());

                    title.setText(Utils.fromHtml("Receipt!!"));
                    lblMessage.setText(Utils.fromHtml("Please Cut The Receipt!!"));
                    dialog_view.setOnDismissListener(dialogInterface -> {print_line = mySlips.size(); mySlips.clear();});
                    dialog_view.show();
                }else {print_line = mySlips.size(); mySlips.clear();}
            }else {
                // A failed print reports the message and clears the slips when the error dialog
                // closes.
                curActivity.dlg.ErrorDialog("Whoops.." + Utils.Number_Map_String(Res, 1), new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        print_line = mySlips.size(); mySlips.clear();
                    }
                    @Override
                    public void onError(Throwable e) {
                        print_line = mySlips.size(); mySlips.clear();
                    }
                });
            }
        }catch (Exception e){curActivity.dlg.ErrorDialog(e.getMessage());}
    }

}
