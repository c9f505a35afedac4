/*
 * Lets a user set a new password for the user code passed in the launching intent, then returns
 * the new password, user code and profile to the caller as the activity result. onCreate runs a
 * fixed sequence: database, intent extras, an optional secondary display, then the header and main
 * controls. After that, IniStatus paints the network indicator, and SetupPage either shows the
 * form or closes with an error. The password fields are filled through a chained on-screen
 * keyboard (password, then confirm, then OK), and SavePwd validates the input and writes the user
 * row, a trigger and an audit record. While the activity is resumed and system setting 70 is "Y",
 * a broadcast receiver keeps the indicator in step with NetworkCheckService.
 */
package za.co.melsania.genesissystems.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Display;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.Callable;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.model.SysAudit;
import za.co.melsania.genesissystems.model.SysUser;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

public class PasswordActivity extends MyAppActivity {
    /**
     * Set to this at the start of onCreate and used as the Context inside callbacks and lambdas;
     * it is null before onCreate runs.
     */
    private MyAppActivity curActivity;
    /**
     * Filled from the "PROFILE" extra; when that extra is absent it stays null, and SetupPage then
     * reports "Invalid App Profile" and leaves through Out.
     */
    private AppProfile mProfile;
    /**
     * Created once in onCreate if not already set, and closed in onDestroy.
     */
    hubDB myDB;
    private TextView vwNetworkStatus;
    private TextInputEditText edtConfirm, edtUserCode, edtPWD;
    /**
     * Starts empty and is replaced by the "USERCODE" extra when present; SavePwd uses it as the
     * lookup key and RefreshWindow shows it in edtUserCode.
     */
    private String USERCODE = "";
    /**
     * Handles "network_status" broadcasts by reading the "connected" and "server_reachable" flags,
     * both defaulting to false, and mapping them onto the same three indicator states that
     * IniStatus uses.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Guards against a null intent or action even though the receiver is registered
                // only for this action.
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                    boolean isConnected = intent.getBooleanExtra("connected", false);
                    boolean isServerReachable = intent.getBooleanExtra("server_reachable", false);
                    // The view is bound in loadMain_Controls, so a broadcast that arrives before
                    // binding is ignored.
                    if (vwNetworkStatus != null) {
                        // Update UI based on network status
                        if (isConnected) {
                            // server_reachable is read only when connected is true, so a
                            // disconnected device always shows Offline whatever the second flag
                            // says.
                            if(isServerReachable){
                                vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null,
                                        Utils.getDrawable(curActivity, R.drawable.cloud_ok_32), null, null);
                                vwNetworkStatus.setText("* Online *");
                                vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorGreen));
                            }else {
                                // Device connected to a network but server unreachable
                                vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null,
                                        Utils.getDrawable(curActivity, R.drawable.cloud_32), null, null);
                                vwNetworkStatus.setText("Connected");
                                vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorAccent));
                            }
                        } else {
                            // No Connection (WIFI OR MOBILE)
                            vwNetworkStatus.setText("Offline");
                            vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorRed));
                            vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null,
                                    Utils.getDrawable(curActivity, R.drawable.cloud_error_32), null, null);
                        }
                    }
                }
            } catch (Exception e) {
                // The exception is swallowed, so a failed update leaves the indicator showing its
                // previous state.
                e.fillInStackTrace();
            }
        }
    };
    /**
     * Takes a one-off reading at startup: the network check runs on an io thread and the result
     * code is applied on the main thread. The codes are 2 for a network with GENESIS.connection
     * online, 1 for a network whose connection is null or offline, 0 for no network, and -1 after
     * an exception.
     */
    @SuppressLint("CheckResult")
    void IniStatus() {
        // Skips the check when the status view was not found in the layout.
        if (vwNetworkStatus == null) return;
        Observable.fromCallable(() -> {
                    try {
                        if(Utils.isNetworkConnected(curActivity)){
                            if (GENESIS.connection!=null && GENESIS.connection.IsOnline()) {
                                return 2;
                            }else {
                                return 1;
                            }
                        }
                        return 0;
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                    // Reached only after an exception inside the callable; the default branch
                    // below renders -1 as Offline.
                    return -1;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onNext(@io.reactivex.rxjava3.annotations.NonNull Integer status) {
                        // Hides the status view before the indicator is repainted.
                        curActivity.dlg.StatusView(false, "");
                        try {
                            switch (status){
                                case 1:
                                    // Device connected to a network but server unreachable
                                    vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null,
                                            Utils.getDrawable(curActivity, R.drawable.cloud_32), null, null);
                                    vwNetworkStatus.setText("Connected");
                                    vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorAccent));
                                    break;
                                case 2:
                                    vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null,
                                            Utils.getDrawable(curActivity, R.drawable.cloud_ok_32), null, null);
                                    vwNetworkStatus.setText("* Online *");
                                    vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorGreen));
                                    break;
                                // default sits directly above case 0, so -1 or any other
                                // unexpected code falls through into the Offline rendering.
                                default:
                                case 0:
                                    // No Connection (WIFI OR MOBILE)
                                    vwNetworkStatus.setText("Offline");
                                    vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorRed));
                                    vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_error_32), null, null);
                                    break;
                            }
                        }catch (Exception e){
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    }
                    @Override
                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                    @Override
                    public void onComplete() {}
                    @Override
                    public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {}
                });
    }
    /**
     * Ends the screen without saving. The result is RESULT_OK with Status "0", the same status a
     * successful save returns, but without the USERPWD, USERCODE and APP_PROFILE extras. It is
     * used by the power button, by back navigation and by the setup failure dialogs.
     */
    void Out() {
        Intent intent = new Intent();
        intent.putExtra("Status", "0");
        curActivity.setResult(Activity.RESULT_OK, intent);
        curActivity.finish();
    }
    /**
     * Reads the launch extras and loads the system settings if they are still empty. It must run
     * before onCreate reads setting 904, and before the later lookups of settings 70 and 905. A
     * "PROFILE" value of another type throws a ClassCastException, which reaches onCreate's catch.
     */
    void INI() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("PROFILE"))
                mProfile = (AppProfile) bundle.get("PROFILE");
            if (bundle.containsKey("USERCODE"))
                USERCODE = bundle.getString("USERCODE");
        }
        if (GENESIS.SYSTEM_SETTINGS.size() == 0)
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
    }
    private DisplayManager displayManager;
    private SubDisplayActivity presentation;
    private DisplayManager.DisplayListener displayListener;
    /**
     * Defaults to true but is overwritten in onCreate from setting 904 before
     * SetupSecondaryDisplay runs.
     */
    private boolean activate_secondary_screen = true;
    /**
     * Acts only when the feature is enabled and more than one display exists. In that case it
     * registers a listener and shows the presentation on displays[1], the second entry returned.
     * With a single display no listener is registered, and any leftover presentation is dismissed.
     */
    void SetupSecondaryDisplay(){
        if(activate_secondary_screen){
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();
                if (displays.length > 1) {
                    // All three display events route to updateDisplays, which refreshes the
                    // presentation's content but does not move it to another display.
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
                    // A null handler makes the listener run on the calling thread's looper, which
                    // here is the main thread because onCreate calls this method.
                    displayManager.registerDisplayListener(displayListener, null);
                    Display secondaryDisplay = displays[1];
                    if (presentation == null) {
                        presentation = new SubDisplayActivity(this, secondaryDisplay);
                        presentation.show();
                    } else {
                        // A presentation is rebuilt only when the second display has a different
                        // id; otherwise the existing one is kept.
                        if (presentation.getDisplay().getDisplayId() != secondaryDisplay.getDisplayId()) {
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, secondaryDisplay);
                            presentation.show();
                        }
                    }
                }else {
                    if (presentation != null) {
                        presentation.dismiss();
                        presentation = null;
                    }
                }
            }
        }
    }
    /**
     * Each step has its own try, so a failing dismiss still lets the listener be unregistered. The
     * presentation reference is not cleared here.
     */
    void CloseSecondaryDisplay(){
        try {
            if (presentation != null) {
                presentation.dismiss();
            }
        }catch (Exception e){ e.fillInStackTrace(); }
        try {
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        }catch (Exception e){ e.fillInStackTrace(); }
    }
    /**
     * Refreshes the greeting on the presentation and on the lcd. With a current profile where Name
     * is "Main" and S2SCODE is "001", the title renders "Welcome To Main", then "Shop Code: 001"
     * in bold on a second line. Without a profile, only "Welcome" is shown. Called from onResume
     * and from the display listener.
     */
    private void updateDisplays() {
        try {
            if (GENESIS.CurrentProfile != null) {
                if(activate_secondary_screen){
                    try {
                        if (presentation != null) {
                            String shopName = "Welcome To " + GENESIS.CurrentProfile.Name;
                            String shopCode = shopName + "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                            presentation.updateTitle(Utils.fromHtml(shopCode));
                            // The image URL is pushed only when setting 905 is "Y", compared
                            // case-insensitively.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            // show() is called on every refresh, so a presentation that was hidden
                            // comes back when the greeting is updated.
                            presentation.show();
                        }
                    }catch (Exception e){ e.fillInStackTrace(); }
                }
                // The lcd lines are set whether or not the secondary screen is enabled, because
                // this call sits outside the activate_secondary_screen check.
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE});
            } else {
                if(activate_secondary_screen){
                    try {
                        if (presentation != null) {
                            presentation.updateTitle(Utils.fromHtml("Welcome"));
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    }catch (Exception e){ e.fillInStackTrace(); }
                }
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }
    /**
     * The power icon is the on-screen exit and goes through Out, the same as back navigation.
     */
    void loadHeader_Controls() {
        ImageView btnPower = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml(curActivity.getResources().getString(R.string.app_name)));
        btnPower.setOnClickListener(view -> Out());
    }
    /**
     * Binds the form views and then starts IniStatus and SetupPage. Both depend on the views bound
     * here, so these two calls must stay at the end.
     */
    void loadMain_Controls() {
        Button btnOk = findViewById(R.id.btnOk);
        edtConfirm = findViewById(R.id.edtConfirm);
        edtPWD = findViewById(R.id.edtPWD);
        edtUserCode = findViewById(R.id.edtUserCode);
        vwNetworkStatus = findViewById(R.id.vwNetworkStatus);
        btnOk.setOnClickListener(view -> {
            SavePwd();
        });
        edtPWD.setOnClickListener(view -> {
            try {
                // requireNonNull throws when the field has no hint; that exception is caught below
                // and shown as an error dialog.
                Utils.OpenPasswordKeyboard(curActivity, 20, Objects.requireNonNull(edtPWD.getHint()).toString(), true,  "", new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> res) {
                        // The keyboard reports its result in slots: 0 holds the status, 1 the
                        // message and 2 the typed keys. Only status "0" is accepted.
                        String status = Utils.Number_Map_String(res,0);
                        String msg = Utils.Number_Map_String(res,1);
                        String keys = Utils.Number_Map_String(res,2);
                        if (status.equalsIgnoreCase("0")) {
                            edtPWD.setText(keys);
                            // Clicking the confirm field opens its keyboard straight away, so one
                            // entry flow runs from password to confirm.
                            edtConfirm.performClick();
                        }else {
                            dlg.ErrorDialog(msg);
                        }
                    }
                    @Override
                    public void onActionError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }
                });
            }catch (Exception e){ dlg.ErrorDialog(e.getMessage()); }
        });
        edtConfirm.setOnClickListener(view -> {
            try {
                Utils.OpenPasswordKeyboard(curActivity, 20, Objects.requireNonNull(edtConfirm.getHint()).toString(), true,  "", new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> res) {
                        String status = Utils.Number_Map_String(res,0);
                        String msg = Utils.Number_Map_String(res,1);
                        String keys = Utils.Number_Map_String(res,2);
                        if (status.equalsIgnoreCase("0")) {
                            edtConfirm.setText(keys);
                            // Completing the confirm keyboard clicks OK, which ends the chain in
                            // SavePwd.
                            btnOk.performClick();
                        }else {
                            dlg.ErrorDialog(msg);
                        }
                    }
                    @Override
                    public void onActionError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }
                });
            }catch (Exception e){ dlg.ErrorDialog(e.getMessage()); }
        });
        IniStatus();
        SetupPage();
    }
    /**
     * Runs in a fixed order: look up the user, validate, update the user row, write the trigger,
     * then write the audit record and return the result. An earlier failure stops everything after
     * it, but the user row is already updated if the trigger write fails. A null mProfile throws
     * at the lookup, and the exception message is shown in the error dialog.
     */
    void SavePwd(){
        try {
            // The user is found by the profile's CO and BRANCH plus the USERCODE extra; no match
            // stops the save before anything is written.
            SysUser sysUser = myDB.getSysUser(mProfile.CO, mProfile.BRANCH, USERCODE);
            if (sysUser == null){
                dlg.ErrorDialog("Whoops, Select Valid User");
                return;
            }
            String strUserPWD = Objects.requireNonNull(edtPWD.getText()).toString();
            String strConfirmPWD = Objects.requireNonNull(edtConfirm.getText()).toString();
            // Only the first field is checked for emptiness; the confirmation must then equal it
            // exactly, so "abc" and "ABC" are rejected as a mismatch.
            if (strUserPWD.isEmpty()){
                dlg.ErrorDialog("Whoops, password cannot be EMPTY!");
                return;
            }
            if (!strConfirmPWD.equals(strUserPWD)){
                dlg.ErrorDialog("Whoops, it looks like your passwords do not match!");
                return;
            }
            String strOldPassword = sysUser.USERPSWD;
            sysUser.USERPSWD = strUserPWD;
            // The password date is stamped with the current time, formatted through
            // GENESIS.dateFormat.
            sysUser.PSWDDATE = GENESIS.dateFormat.format(new Date());
            if (!myDB.updateSysUser(sysUser)){
                dlg.ErrorDialog("Failed To Save User Profile!");
                return;
            }
            // The trigger carries the user code and the row's recID as text, so the change can be
            // linked back to this row.
            if(!myDB.createAppTrigger(mProfile.CO, mProfile.BRANCH, "USERPWD", "UPDATE",  "", sysUser.USERCODE, "", "", "", String.valueOf(sysUser.recID), "")){
                dlg.ErrorDialog("Failed To Save Trigger!");
                return;
            }
            SysAudit sysAudit = new SysAudit();
            String errorMessage = "UPDATE PASSWORD: " + sysUser.USERCODE;
            sysAudit.FieldDesc = errorMessage;
            // The audit company and branch come from the global current profile when one exists,
            // and fall back to the profile passed in.
            sysAudit.CO = GENESIS.CurrentProfile != null ? GENESIS.CurrentProfile.CO : mProfile.CO;
            sysAudit.BRANCH = GENESIS.CurrentProfile != null ? GENESIS.CurrentProfile.BRANCH : mProfile.BRANCH;
            sysAudit.ModCode = "UTL";
            sysAudit.FormCode = "";
            sysAudit.Account = sysUser.USERCODE;
            sysAudit.FieldName = "USERPSWD";
            sysAudit.StockCode = "";
            sysAudit.LinkCode = "";
            sysAudit.Description1 = errorMessage;
            // Both the old and new text are written as asterisks, so the audit never holds either
            // password.
            sysAudit.OldText = "********";
            sysAudit.NewText = "********";
            sysAudit.OldValue = 0D;
            sysAudit.NewValue = 0D;
            // The audit result is not checked, so the screen still closes with success if this
            // write fails.
            myDB.createSysAudit(sysAudit);
            Intent intent = new Intent();
            intent.putExtra("Status", "0");
            intent.putExtra("USERPWD", strUserPWD);
            intent.putExtra("USERCODE", USERCODE);
            intent.putExtra("APP_PROFILE", mProfile);
            // setResult is called on this and finish on curActivity; both refer to the same
            // activity.
            setResult(Activity.RESULT_OK, intent);
            curActivity.finish();
        }catch (Exception e){ dlg.ErrorDialog(e.getMessage()); }
    }
    /**
     * Called only when SetupPage reports status "0", which requires a non-null mProfile. The else
     * branch repeats Out's result if it is ever reached without a profile.
     */
    void RefreshWindow(){
        try {
            if(mProfile != null){
                edtUserCode.setText(USERCODE);
                edtPWD.requestFocus();
            }else{
                Intent intent = new Intent();
                intent.putExtra("Status", "0");
                curActivity.setResult(Activity.RESULT_OK, intent);
                curActivity.finish();
            }
        }catch (Exception e){ e.fillInStackTrace();}
    }
    /**
     * Handles results from activities started through this launcher. Status "XX" is passed
     * straight back to this screen's caller and closes the screen. "0" shows a success dialog and
     * "1" an error dialog, each only when the message is non-empty. Any other status is ignored.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if(data != null){
                            Bundle bundle = data.getExtras();
                            String strStatus = "", strMSG = "";
                            if (bundle != null) {
                                if (bundle.containsKey("Status")) strStatus = bundle.getString("Status");
                                if (bundle.containsKey("Message")) strMSG = bundle.getString("Message");
                                // "MSG" is read after "Message", so it wins when both are present.
                                if (bundle.containsKey("MSG")) strMSG = bundle.getString("MSG");
                            }
                            // Trimming lets padded values such as " 0 " still match their case.
                            switch (Objects.requireNonNull(strStatus).trim()) {
                                case "XX": {
                                    Intent intent = new Intent();
                                    intent.putExtra("Status", "XX");
                                    intent.putExtra("Message", "");
                                    curActivity.setResult(Activity.RESULT_OK, intent);
                                    curActivity.finish();
                                    break;
                                }
                                case "0":
                                    if (!Objects.requireNonNull(strMSG).isEmpty()) dlg.SuccessDialog(strMSG);
                                    break;
                                case "1":
                                    if (!Objects.requireNonNull(strMSG).isEmpty()) dlg.ErrorDialog(strMSG);
                                    break;
                            }
                        }
                    }
                }
            });
    /**
     * The order matters. The layout must be set before Binding and any findViewById call, and INI
     * must load the settings before setting 904 is read. If any step throws, the error dialog is
     * shown and the remaining steps are skipped. RegisterRabbitMQ and the back callback sit
     * outside the try, so they still run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        try {
            curActivity = this;
            if (myDB == null) myDB = new hubDB(curActivity);
            Binding();
            INI();
            activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y");
            SetupSecondaryDisplay();
            loadHeader_Controls();
            loadMain_Controls();
        }catch (Exception e){ dlg.ErrorDialog(e.getMessage()); }
        RegisterRabbitMQ();
        // Register the callback
        try {
            // On API 33 and later, back navigation goes through this dispatcher callback;
            // onBackPressed below covers older releases. Both call Out.
            if (Build.VERSION.SDK_INT >= 33) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        () -> Out()); // API level 33 or higher
            }
        }catch (Exception e){ e.fillInStackTrace(); }
    }
    @Override
    public void onBackPressed() {
        Out();
    }
    /**
     * Receiver registration and the service start are repeated on every resume; onPause undoes
     * both, so each resume and pause pair stays balanced.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RegisterNetworkCheck();
        updateDisplays();
    }
    /**
     * Everything here happens only when setting 70 is "Y". Android 13 and later need an explicit
     * export flag, which is why the registerReceiver call differs by version. The receiver is
     * registered before the service starts, so the service's first broadcast can be received.
     */
    void RegisterNetworkCheck(){
        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")){
                IntentFilter filter = new IntentFilter("network_status");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(networkStatusReceiver, filter, RECEIVER_EXPORTED);
                } else {
                    registerReceiver(networkStatusReceiver, filter);
                }
                Intent NetworkCheckServiceIntent = new Intent(PasswordActivity.this, NetworkCheckService.class);
                startService(NetworkCheckServiceIntent);
            }
        }catch (Exception e){ e.fillInStackTrace(); }
    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The same setting check as in RegisterNetworkCheck decides whether to unregister, so
            // unregister is paired with register.
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")){
                unregisterReceiver(networkStatusReceiver);
                Intent stopServiceIntent = new Intent(PasswordActivity.this, NetworkCheckService.class);
                stopService(stopServiceIntent);
            }
        }catch (Exception e){ e.fillInStackTrace(); }
    }
    /**
     * Closes the database, tears down the secondary display, and stops the network service again
     * when setting 70 is "Y".
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (myDB != null) myDB.close();
        }catch (Exception e){ e.fillInStackTrace();}
        CloseSecondaryDisplay();
        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")){
                Intent stopServiceIntent = new Intent(PasswordActivity.this, NetworkCheckService.class);
                stopService(stopServiceIntent);
            }
        }catch (Exception e){ e.fillInStackTrace(); }
    }
    /**
     * Posting to the main looper defers the check until the current onCreate work has finished.
     * The profile check then runs on an io thread and its result is handled on the main thread.
     * Status "0" leads to RefreshWindow. Any other status, an empty status, or an exception shows
     * a dialog whose close handler calls Out, so the screen only stays open with a valid profile.
     */
    @SuppressLint("CheckResult")
    private void SetupPage() {
        // Post to the main looper's message queue
        new Handler(Looper.getMainLooper()).post(() -> {
            // Check the app profile on a background thread
            Callable<SparseArray<String>> callable = () -> {
                SparseArray<String> res = new SparseArray<>();
                try {
                    if (mProfile != null) {
                        res.put(0, "0");
                        res.put(1, "Ready");
                        return res;
                    }
                    // The same code, "E-0006", is returned both for a missing profile and for an
                    // exception; only the message differs.
                    res.put(0, "E-0006");
                    res.put(1, "Invalid App Profile");
                    return res;
                } catch (Exception e) {
                    e.fillInStackTrace();
                    res.put(0, "E-0006");
                    res.put(1, e.getMessage());
                    return res;
                }
            };

            // Execute callable and observe on main thread
            Observable.fromCallable(callable)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onNext(@io.reactivex.rxjava3.annotations.NonNull SparseArray<String> res) {
                            dlg.StatusView(false, "");
                            try {
                                String strStatus = res.get(0);
                                String strMessage = res.get(1);
                                // Slot 0 is filled on every path of the callable, so the status is
                                // never null here.
                                if (!strStatus.isEmpty()) {
                                    switch (strStatus) {
                                        case "0":
                                            RefreshWindow();
                                            break;
                                        // "1" and every unknown code share the default branch,
                                        // which shows the error and then closes the screen.
                                        case "1":
                                        default:
                                            dlg.ErrorDialog(false, strMessage, new DialogUtils.DialogListenerCallback() {
                                                @Override
                                                public void onClose() {
                                                    Out();
                                                }
                                                @Override
                                                public void onError(Throwable e) {}
                                            });
                                            break;
                                    }
                                } else {
                                    dlg.ErrorDialog(false, strMessage, new DialogUtils.DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            Out();
                                        }

                                        @Override
                                        public void onError(Throwable e) {

                                        }
                                    });
                                }
                            } catch (Exception e) {
                                dlg.ErrorDialog(false, e.getMessage(), new DialogUtils.DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        Out();
                                    }
                                    @Override
                                    public void onError(Throwable e) {}
                                });
                            }
                        }

                        @Override
                        public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
                        }

                        @Override
                        public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                            // Errors from the stream only show a dialog and do not call Out, so
                            // the screen stays open with an empty form.
                            dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        });
    }
}
