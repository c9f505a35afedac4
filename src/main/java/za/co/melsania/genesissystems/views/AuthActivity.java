package za.co.melsania.genesissystems.views;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.SERVER_RELATION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.control.printers.MyPrinter;
import za.co.melsania.genesissystems.model.AppNote;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.model.POSPayout;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.SysBranch;
import za.co.melsania.genesissystems.model.SysTillReg;
import za.co.melsania.genesissystems.model.SysUser;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.SpAppProfiles;
import za.co.melsania.genesissystems.widgets.adapter.SpSysBranch;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * dlg, lcd, updateUtil, update_apk, BARCODE_FORMATS, Binding() and RegisterRabbitMQ() are used
 * here but not declared, so they come from MyAppActivity. Every exit path calls
 * setResult(RESULT_OK, ...) with a "Status" extra: "0" after sign-in, "X" when the user closes,
 * and "XX" after unlinking or when a child screen asks to exit.
 */
public class AuthActivity extends MyAppActivity {

    /**
     * Window shown on the second display. It stays null when only one display exists or
     * activate_secondary_screen is false, and it is replaced when the second display's id changes.
     */
    private SubDisplayActivity presentation;

    /**
     * Starts with the app name and is overwritten with the profile's name when there is only a
     * single profile to choose from.
     */
    TextView txtHeader;

    /**
     * Both input fields are emptied after every server_auth response, success or failure, and
     * after unlinking, so a retry always starts from blank fields.
     */
    private TextInputEditText edUser;
    private TextInputEditText edPassword;

    /**
     * Holds AppProfile items. Its selection listener rebuilds spBranch, so the branch list always
     * belongs to the selected profile's CO.
     */
    private Spinner spProfiles;

    /**
     * Visible only when two or more profiles are loaded. With one or none, the profile is applied
     * without asking.
     */
    private View vwProfiles;

    /**
     * Hidden when the app id is GENONLINEORDERS, where the user code is filled from the profile's
     * Account instead of being typed.
     */
    private View vwUser;

    /**
     * Filled per profile even while its row is hidden. SignIn still refuses to continue when it
     * has no selected item.
     */
    private Spinner spBranch;

    /**
     * Written from two places: IniStatus once at start-up, and networkStatusReceiver on each
     * broadcast. Both use the same three looks: offline, connected and online.
     */
    private TextView vwNetworkStatus;

    /**
     * Created once in onCreate and closed in onPause and onDestroy. The profile, branch, user,
     * till and parameter reads and writes in this activity all go through it.
     */
    hubDB myDB;
    /**
     * Re-created on every loadProfiles call. Only PrintingTIllReport reads from it, to fetch
     * payouts.
     */
    documentDB DOCDB;

    /**
     * Set to this activity at the very start of onCreate. Anonymous listeners and background
     * callables use it as the Context and to reach dlg and lcd, so every method here assumes
     * onCreate has already run.
     */
    private MyAppActivity curActivity;
    /**
     * Kept so CloseSecondaryDisplay can unregister the same listener that SetupSecondaryDisplay
     * registered.
     */
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;

    NfcAdapter mAdapter;

    PendingIntent mPendingIntent;

    /**
     * Created in loadProfiles and closed through closeAll in onDestroy. PrintingTIllReport uses it
     * both to build the till report and to send it.
     */
    private MyPrinter myPrinter;
    /**
     * Read from system setting 30 in loadProfiles. PrintingTIllReport upper-cases it before
     * matching a case, so "usb" and "USB" behave the same, and a value with no matching case sends
     * nothing.
     */
    private String PRINTER_DEVICE = "";
    /**
     * True only when system setting 40 is "Y" in any case. After a successful print it adds a
     * prompt asking the user to cut the slip.
     */
    private boolean ASK_TO_CUT_SLIP = false;

    /**
     * Shared by all printer branches for the cut prompt; each print replaces the previous
     * reference.
     */
    GenesisDialog dialog_view;
    /**
     * Taken from the CUSTOMER_NO extra. When non-empty, loadProfiles asks hubDB only for that
     * customer number's profiles.
     */
    private String DEFAULT_CUSTOMER_NO = "";
    /**
     * Comes from the BY_PASS_LIC extra and is handed unchanged to the server sign-in calls. It
     * stays "N" when the extra is absent and is reset to "N" when the extra is empty.
     */
    private String BY_PASS_LIC = "N";
    /**
     * Drives three things: whether the branch row is shown, whether the local user lookup searches
     * all branches, and which record counts decide that a server import is needed. DB_INI turns it
     * off after a restart when the profile group is not GENESIS.
     */
    private boolean SELECT_BRANCH = false;
    /**
     * When false, loadMain_Controls skips the new-version check and only shows WhatsNew.
     */
    private boolean INI_UPDATE = true;

    /**
     * Overwritten in onCreate from system setting 904 before SetupSecondaryDisplay runs. The
     * initial true only affects updateDisplays if onCreate throws before that assignment.
     */
    private boolean activate_secondary_screen = true;

    /**
     * Looks at the displays once. With two or more, it registers a listener that refreshes the
     * content through updateDisplays and shows a SubDisplayActivity on the second entry of
     * getDisplays(). With one, it dismisses any existing window. The listener is only registered
     * in the multi-display case, so a display attached later, when only one existed at start-up,
     * is not picked up here.
     */
    void SetupSecondaryDisplay(){
        if (activate_secondary_screen) {
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();
                if (displays.length > 1) {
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
                    // A null handler makes the callbacks arrive on the calling thread's looper,
                    // which is the main thread here because onCreate calls this method.
                    displayManager.registerDisplayListener(displayListener, null);
                    Display secondaryDisplay = displays[1];
                    if (presentation == null) {
                        presentation = new SubDisplayActivity(this, secondaryDisplay);
                        presentation.show();
                    } else {
                        // Recreates the window only when the second display is a different one.
                        // Calling again with the same display keeps the current window and its
                        // content.
                        if (presentation.getDisplay().getDisplayId() != secondaryDisplay.getDisplayId()) {
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, secondaryDisplay);
                            presentation.show();
                        }
                    }
                } else {
                    // With a single display, any old window is closed and the field cleared, so
                    // updateDisplays has nothing to refresh.
                    if (presentation != null) {
                        presentation.dismiss();
                        presentation = null;
                    }
                }
            }
        }
    }

    /**
     * Called from onDestroy. Each step sits in its own try, so a failure while dismissing still
     * lets the listener be unregistered. fillInStackTrace only refreshes the stack trace, so both
     * failures are effectively ignored.
     */
    void CloseSecondaryDisplay(){
        try {
            if (presentation != null) {
                presentation.dismiss();
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        try {
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Refreshes the welcome text on the second display and on the inherited LCD. With a profile
     * whose Name is "Main" and S2SCODE is "A1", the HTML is "Welcome To Main<br/>Shop Code:
     * <b>A1</b>" and the LCD lines are "Welcome" and "Shop: A1"; without a profile both just say
     * "Welcome". Runs from the display listener and from onResume, so it must tolerate a missing
     * window, which the null check on presentation covers.
     */
    private void updateDisplays() {
        try {
            if (GENESIS.CurrentProfile != null) {
                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            String CURRENT_ACTIVE_DISPLAY = "Welcome To " + GENESIS.CurrentProfile.Name;
                            CURRENT_ACTIVE_DISPLAY += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                            presentation.updateTitle(Utils.fromHtml(CURRENT_ACTIVE_DISPLAY));
                            // The image is only pushed when system setting 905 is "Y"; otherwise
                            // the window keeps whatever image it had.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    } catch(Exception ex){
                        ex.fillInStackTrace();
                    }
                }
                // The LCD lines are written even when the second display is disabled, because this
                // call sits outside the activate_secondary_screen check.
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE});
            } else {
                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            presentation.updateTitle(Utils.fromHtml("Welcome"));
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    } catch(Exception ex){
                        ex.fillInStackTrace();
                    }
                }
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
            }
        }catch (Exception ex){
            // The outer catch also covers an unusable curActivity.lcd, so a display event never
            // takes the activity down.
            ex.fillInStackTrace();
        }
    }

    /**
     * Works out a status code off the main thread and paints vwNetworkStatus with it. The code is
     * 2 when the device has a network and GENESIS.connection reports IsOnline, 1 when there is a
     * network but no connection object or it is not online, 0 with no network, and -1 if the check
     * throws. The observer runs on the main thread, where view updates are allowed.
     */
    void IniStatus(){
        try {
            // The plain Thread only checks vwNetworkStatus and subscribes. The check itself runs
            // on Schedulers.io and the painting on the main thread, so nothing here blocks
            // onCreate.
            new Thread(() -> {
                if (vwNetworkStatus != null) {
                    Observable.fromCallable(() -> {
                        try {
                            if (Utils.isNetworkConnected(curActivity)) {
                                if (GENESIS.connection != null) {
                                    if (GENESIS.connection.IsOnline()) {
                                        return 2;
                                    }
                                }
                                return 1;
                            } else {
                                return 0;
                            }
                        } catch (Exception ex) {
                            ex.fillInStackTrace();
                            return -1;
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
                        @Override
                        public void onSubscribe(Disposable d) { }

                        @Override
                        public void onNext(Integer status) {
                            // Every result also hides the inherited status view, which clears any
                            // "Please wait" text left from start-up.
                            curActivity.dlg.StatusView(false, "");
                            try {
                                switch(status){
                                    // default covers both 0 (no network) and -1 (check failed), so
                                    // a failed check shows as Offline.
                                    default://offline
                                        vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds( null, Utils.getDrawable(curActivity, R.drawable.cloud_error_32), null, null);
                                        vwNetworkStatus.setText("Offline");
                                        vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorRed));
                                        break;
                                    case 1://connected, server not reachable
                                        vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_32), null, null);
                                        vwNetworkStatus.setText("Connected");
                                        vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorAccent));
                                        break;
                                    case 2://online
                                        vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_ok_32), null, null);
                                        vwNetworkStatus.setText("* Online *");
                                        vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorGreen));
                                        break;
                                }
                            }catch (Exception ex){
                                curActivity.dlg.ErrorDialog(ex.getMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {  }
                    });
                }
            }).start();
        }catch (Exception ex){
            ex.fillInStackTrace();
        }
    }

    /**
     * Reads the launch extras and brings GENESIS up to date before any view is loaded. A
     * BY_PASS_LIC extra is also saved under API_LICENSE_SKIP, in the shared preferences named
     * after the app_name string. SELECT_BRANCH, CUSTOMER_NO and INI_UPDATE only change fields.
     * Needs curActivity set, which onCreate does first.
     */
    void DB_INI(){
        Bundle myExtra = getIntent().getExtras();

        if (myExtra != null) {
            if (myExtra.containsKey("BY_PASS_LIC")) {
                BY_PASS_LIC = myExtra.getString("BY_PASS_LIC");

                SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE).edit();
                editor.putString("API_LICENSE_SKIP", BY_PASS_LIC);
                editor.apply();
            }
            if (myExtra.containsKey("SELECT_BRANCH")) SELECT_BRANCH = myExtra.getBoolean("SELECT_BRANCH");
            if (myExtra.containsKey("CUSTOMER_NO")) DEFAULT_CUSTOMER_NO = myExtra.getString("CUSTOMER_NO");
            if (myExtra.containsKey("INI_UPDATE")) INI_UPDATE = myExtra.getBoolean("INI_UPDATE");
        }

        // An extra that carried an empty value is replaced with "N" before the value reaches the
        // sign-in calls.
        if(BY_PASS_LIC.isEmpty()) BY_PASS_LIC = "N";

        // Re-applies the current app id, module, user code and user id to GENESIS before asking
        // whether a restart is needed.
        GENESIS.SetAuth(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE, GENESIS.CURRENT_USERCODE, GENESIS.CURRENT_USERID);
        // When GENESIS reports it needs a restart, it is initialised again for the same app and
        // module. If that yields a profile, its local parameters are reloaded, and branch
        // selection is dropped for any profile group other than GENESIS (compared ignoring case).
        if(GENESIS.NeedsRestart()){
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
            if(GENESIS.CurrentProfile != null) {
                if(!GENESIS.CurrentProfile.PROFILE_GROUP.equalsIgnoreCase("GENESIS")){
                    SELECT_BRANCH = false;
                }

                GENESIS.LoadLocalParameters(curActivity);
            }
        }
    }

    /**
     * Validates the form and starts server_auth. Checks run in order: profile, branch, user code,
     * then password; the first failure stops the method and moves focus back. The user code check
     * is skipped for GENONLINEORDERS, where the field is filled from the profile's Account. The
     * empty till number tells server_auth to fall back to the user's default till.
     */
    void SignIn(){
        try{
            // requireNonNull throws when the field's Editable is null, and the catch below turns
            // that into a toast instead of a crash.
            String myUser = Objects.requireNonNull(edUser.getText()).toString();
            String myPwd = Objects.requireNonNull(edPassword.getText()).toString();

            AppProfile mProfile = (AppProfile)spProfiles.getSelectedItem();
            SysBranch mBranch = (SysBranch) spBranch.getSelectedItem();

            if(mProfile == null) {
                dlg.ErrorDialog("Please select profile!!");
                spProfiles.requestFocus();
                return;
            }

            if(mBranch == null) {
                dlg.ErrorDialog("Please select branch!!");
                spProfiles.requestFocus();
                return;
            }

            if(!GENESIS.CURRENT_APPID.equalsIgnoreCase("GENONLINEORDERS")) {
                if (myUser.isEmpty()) {
                    edUser.setError("Please enter user-code!!");
                    edUser.requestFocus();
                    return;
                }
            }

            if(myPwd.isEmpty()){
                edPassword.setError("Please enter password!!");
                edPassword.requestFocus();
                return;
            }

            dlg.StatusView(true, "<b>Please wait...</b>");
            server_auth( mProfile, mBranch, myUser, myPwd,"");

        }catch (Exception ex) {
            Toast.makeText(AuthActivity.this, "Oops: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation before closing. Yes returns RESULT_OK with Status "X" and an empty
     * Message, then finishes; No and the close icon just dismiss. The power button, onBackPressed
     * and the API 33+ back callback all call this, so every way out goes through this dialog.
     */
    void Out(){
        final GenesisDialog myDialog = new GenesisDialog(AuthActivity.this, Gravity.CENTER);
        myDialog.setContentView(R.layout.dialog_query);
        TextView dlg_title = myDialog.findViewById(R.id.title);
        TextView dlg_msg = myDialog.findViewById(R.id.message);
        ImageButton dlg_close = myDialog.findViewById(R.id.btnClose);
        Button dlg_yes = myDialog.findViewById(R.id.btnYes);
        Button dlg_no = myDialog.findViewById(R.id.btnNo);

        dlg_close.setOnClickListener(v -> myDialog.dismiss());

        dlg_no.setOnClickListener(v -> myDialog.dismiss());
        dlg_yes.setOnClickListener(v -> {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("Status", "X");
            returnIntent.putExtra("Message", "");
            setResult(RESULT_OK, returnIntent);
            finish();
            myDialog.dismiss();
        });

        dlg_title.setText(Utils.fromHtml("Closing"));
        dlg_msg.setText(Utils.fromHtml("Are you sure you want to close this application?"));

        myDialog.show();
    }

    /**
     * Sets up the title bar. It must run before loadMain_Controls, because loadProfiles may write
     * the profile name into txtHeader, which is bound here.
     */
    void loadHeader_Controls(){
        ImageView btnPower = findViewById(R.id.btnPower);
        ImageView btnSetup = findViewById(R.id.btnSettings);
        txtHeader = findViewById(R.id.txtHeader);

        txtHeader.setText(Utils.fromHtml(curActivity.getResources().getString(R.string.app_name)));

        btnPower.setOnClickListener(v -> Out());

        // Opening settings first clears the current user code, user id and temporary user code on
        // GENESIS, so no signed-in identity carries into the settings screen. Its result comes
        // back through launchActivity, which reloads the profiles afterwards.
        btnSetup.setOnClickListener(v -> {
            GENESIS.CURRENT_USERCODE = "";
            GENESIS.CURRENT_USERID = "";
            GENESIS.TEMP_USER_USERCODE = "";

            Intent returnIntent = new Intent(curActivity, SettingsActivity.class);
            returnIntent.putExtra("SHOW_RESET", true);
            launchActivity.launch(returnIntent);
        });
    }

    /**
     * Fills the profile spinner and sets up per-profile branch lists. It also recreates DOCDB and
     * myPrinter and re-reads the two printer settings, so a call after an activity result picks up
     * new settings. Requires the views bound in loadMain_Controls and the txtHeader bound in
     * loadHeader_Controls.
     */
    void loadProfiles(){
        DOCDB = new documentDB(curActivity);
        myPrinter = new MyPrinter(curActivity);
        PRINTER_DEVICE = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 30);
        ASK_TO_CUT_SLIP = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 40).equalsIgnoreCase("Y");

        List<AppProfile> myData;
        // A non-empty DEFAULT_CUSTOMER_NO narrows the list to that customer's profiles; otherwise
        // all profiles of the current app id are listed.
        if(DEFAULT_CUSTOMER_NO.isEmpty())
            myData = myDB.getAppProfiles(GENESIS.CURRENT_APPID);
        else
            myData = myDB.getAppProfiles(GENESIS.CURRENT_APPID, DEFAULT_CUSTOMER_NO);

        SpAppProfiles mAdapter = new SpAppProfiles(curActivity, R.layout.combo_item, R.id.txtTitle, myData);
        spProfiles.setAdapter(mAdapter);
        // On every profile change the branch adapter is rebuilt from hubDB for that profile's CO,
        // so the previous company's branches are dropped.
        spProfiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                AppProfile mProfile = (AppProfile) spProfiles.getSelectedItem();
                if(mProfile != null) {
                    List<SysBranch> myData = myDB.getSysBranches(mProfile.CO);
                    SpSysBranch mBAdapter = new SpSysBranch(curActivity, R.layout.combo_item, R.id.txtTitle, myData);
                    spBranch.setAdapter(mBAdapter);

                    if(GENESIS.CURRENT_APPID.equalsIgnoreCase("GENONLINEORDERS"))
                        edUser.setText(mProfile.Account);

                    try {
                        // Preselects the profile's stored branch by building a SysBranch with the
                        // same CO and Branch and asking indexOf for it, which relies on
                        // SysBranch's equals. When no match is found indexOf gives -1. Any
                        // exception from the selection is swallowed and the spinner keeps its
                        // default.
                        if (!mProfile.BRANCH.isEmpty()) {
                            SysBranch mBranch = new SysBranch();
                            mBranch.CO = mProfile.CO;
                            mBranch.Branch = mProfile.BRANCH;
                            spBranch.setSelection(myData.indexOf(mBranch));
                        }
                    }catch (Exception ex){
                        ex.fillInStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // With two or more profiles the picker is shown and the listener does the branch work.
        // With one profile the picker is hidden, the same steps run inline, and the header shows
        // the profile's name. With none, getSelectedItem is null, so only the picker is hidden and
        // the branch spinner is left as it was.
        if(myData.size() > 1)
            vwProfiles.setVisibility(View.VISIBLE);
        else {
            spProfiles.setSelection(0);
            AppProfile mProfile = (AppProfile) spProfiles.getSelectedItem();
            if(mProfile != null) {
                txtHeader.setText(Utils.fromHtml(mProfile.Name));

                if(GENESIS.CURRENT_APPID.equalsIgnoreCase("GENONLINEORDERS"))
                    edUser.setText(mProfile.Account);


                List<SysBranch> mData = myDB.getSysBranches(mProfile.CO);
                SpSysBranch mBAdapter = new SpSysBranch(curActivity, R.layout.combo_item, R.id.txtTitle, mData);
                spBranch.setAdapter(mBAdapter);

                if(GENESIS.CURRENT_APPID.equalsIgnoreCase("GENONLINEORDERS"))
                    edUser.setText(mProfile.Account);

                try {
                    if (!mProfile.BRANCH.isEmpty()) {
                        SysBranch mBranch = new SysBranch();
                        mBranch.CO = mProfile.CO;
                        mBranch.Branch = mProfile.BRANCH;
                        spBranch.setSelection(mData.indexOf(mBranch));
                    }
                }catch (Exception ex){
                    ex.fillInStackTrace();
                }
            }

            vwProfiles.setVisibility(View.GONE);
        }

        // The user row is hidden only for GENONLINEORDERS. Each call sets visibility explicitly,
        // so a reload always ends in the right state.
        if("GENONLINEORDERS".equalsIgnoreCase(GENESIS.CURRENT_APPID))
            vwUser.setVisibility(View.GONE);
        else
            vwUser.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the main form and wires its inputs. It then decides whether the user must first choose
     * a server relationship or import data, shows the version or what's-new dialog, and finally
     * starts the network status check. loadProfiles is called right after binding because it needs
     * these views.
     */
    void loadMain_Controls(){
        Button btnOk = findViewById(R.id.btnOk);
        Button btnUnlink = findViewById(R.id.btnUnlink);
        edUser = findViewById(R.id.edtUser);
        edPassword = findViewById(R.id.edtPassword);
        spProfiles = findViewById(R.id.spProfiles);
        vwProfiles = findViewById(R.id.vwProfiles);
        vwUser = findViewById(R.id.vwUsername);
        vwNetworkStatus = findViewById(R.id.vwNetworkStatus);
        spBranch = findViewById(R.id.spBranch);
        View vwBranch = findViewById(R.id.vwBranch);

        loadProfiles();

        btnUnlink.setOnClickListener(v -> UnlinkDevice());

        btnOk.setOnClickListener(v -> SignIn());

        // Only the ACTION_DOWN of the Enter key submits, so one press signs in once. Returning
        // false for every other key leaves normal typing to the field.
        edPassword.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                int btnPressed = keyCode;
                switch(btnPressed) {
                    case KeyEvent.KEYCODE_ENTER:
                        SignIn();
                        return true;
                }
            }
            return false;
        });

        // Tapping the user field opens the app's full keyboard. Its response uses key 0 for
        // status, key 1 for a message and key 2 for the typed value. On status "0" the value is
        // written, and performClick on the password field opens the password keyboard, which in
        // turn calls SignIn, so the whole sign-in can be done by tapping alone.
        edUser.setOnClickListener(v -> {
            try {
                Utils.OpenFullKeyboard(curActivity, edUser, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> mResponse) {
                        final String Status = Utils.Number_Map_String(mResponse, 0);
                        final String Message = Utils.Number_Map_String(mResponse, 1);
                        final String myVal = Utils.Number_Map_String(mResponse, 2);

                        if(Status.equalsIgnoreCase("0")){
                            edUser.setText(myVal);
                            edPassword.performClick();
                        }else
                            dlg.ErrorDialog(Message);
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }
                });
            } catch (Exception ex) {
                dlg.ErrorDialog(ex.getMessage());
            }
        });

        edPassword.setOnClickListener(v -> {
            try {
                // The password field's hint is passed to the keyboard, so requireNonNull throws if
                // the layout gives the field no hint, and the catch shows an error. On status "0"
                // the value is written and SignIn runs straight away.
                Utils.OpenPasswordKeyboard(curActivity, 20, Objects.requireNonNull(edPassword.getHint()).toString(), true, "", new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> mResponse) {
                        final String Status = Utils.Number_Map_String(mResponse, 0);
                        final String Message = Utils.Number_Map_String(mResponse, 1);
                        final String myVal = Utils.Number_Map_String(mResponse, 2);

                        if(Status.equalsIgnoreCase("0")){
                            edPassword.setText(myVal);
                            SignIn();
                        }else
                            dlg.ErrorDialog(Message);
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }
                });
            } catch (Exception ex) {
                dlg.ErrorDialog(ex.getMessage());
            }
        });

        // Runs only when GENESIS already has a current profile. With no server relationship chosen
        // yet, the user must pick one before going further; otherwise hubDB is checked for the
        // minimum data, and a server import is opened when something is missing.
        if(GENESIS.CurrentProfile != null){
            if(GENESIS.SERVER_RELATIONSHIP == SERVER_RELATION.None){
                GenesisDialog myDialog = new GenesisDialog(AuthActivity.this, Gravity.CENTER);
                myDialog.setContentView(R.layout.dialog_change_status);
                TextView dlg_title = myDialog.findViewById(R.id.title);
                TextView dlg_msg = myDialog.findViewById(R.id.message);
                ImageButton dlg_close = myDialog.findViewById(R.id.btnClose);
                Button dlg_btn = myDialog.findViewById(R.id.button);
                TextView dlg_lbl = myDialog.findViewById(R.id.lblStatus);
                Spinner dlg_status = myDialog.findViewById(R.id.spStatus);

                dlg_close.setOnClickListener(v -> myDialog.dismiss());

                dlg_lbl.setText("Method:");
                String[] processed = {"0-Offline(Manual Sync)","1-Offline(Auto Sync)","2-Online(Local DB Is Backup)"};
                ArrayAdapter<String> myAd = new ArrayAdapter<String>(curActivity,
                        android.R.layout.simple_spinner_item, processed);
                myAd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                dlg_status.setAdapter(myAd);

                dlg_btn.setOnClickListener(v -> {
                    String myCode = dlg_status.getSelectedItem() != null ? dlg_status.getSelectedItem().toString() : "";
                    // The selected label goes through Utils.StripCode, and the result is written
                    // as app parameter 13 of SYS/SYS. A failed write stops here with an error and
                    // leaves the dialog open.
                    myCode = Utils.StripCode(myCode);
                    if(!myDB.updateAppParam("SYS", "SYS", 13, myCode)){
                        dlg.ErrorDialog("Failed To Update Server Relationship!");
                        return;
                    }

                    // Codes "0" and "1", the two offline choices in the list, also open the server
                    // import. GENESIS.ini runs before the dismiss, so the dismiss check below sees
                    // whatever relationship ini has loaded.
                    if(myCode.equalsIgnoreCase("0") || myCode.equalsIgnoreCase("1")){
                        Utils.OpenServerImport(curActivity, true, SELECT_BRANCH, launchActivity);
                    }

                    GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);

                    myDialog.dismiss();
                });

                dlg_title.setText(Utils.fromHtml("Genesis Server's Relationship"));
                dlg_msg.setText(Utils.fromHtml("How do you want interact with Genesis Server?"));

                myDialog.show();
                // Closing the dialog while the relationship is still None finishes the activity,
                // so the sign-in screen closes without a chosen method. The listener is attached
                // after show and covers every later dismiss, including the close icon and the
                // button.
                myDialog.setOnDismissListener(dialog -> {
                    if(GENESIS.SERVER_RELATIONSHIP == SERVER_RELATION.None){
                        curActivity.finish();
                    }
                });
            }else{
                // Per-branch mode opens the import when the profile's CO and BRANCH have no users
                // or no till masters, or when its CO has no branches. The nesting checks them in
                // that order and opens the import at most once.
                if(!SELECT_BRANCH) {
                    int totalUsers = myDB.Total_SysUsers(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH);
                    int totalTills = myDB.Total_POSTillMasters(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH);
                    int totalBranches = myDB.Total_SysBranches(GENESIS.CurrentProfile.CO);
                    if (totalUsers <= 0) {
                        Utils.OpenServerImport(curActivity, true, SELECT_BRANCH, launchActivity);
                    } else {
                        if (totalTills <= 0) {
                            Utils.OpenServerImport(curActivity, true, SELECT_BRANCH, launchActivity);
                        } else {
                            if (totalBranches <= 0) {
                                Utils.OpenServerImport(curActivity, true, SELECT_BRANCH, launchActivity);
                            }
                        }
                    }
                }else{
                    // Branch-selection mode counts users and branches across the whole database
                    // and does not look at till masters at all.
                    int totalUsers = myDB.Total_SysUsersAll();
                    int totalBranches = myDB.Total_SysBranches();
                    if (totalUsers <= 0) {
                        Utils.OpenServerImport(curActivity, true, SELECT_BRANCH, launchActivity);
                    } else {
                        if (totalBranches <= 0) {
                            Utils.OpenServerImport(curActivity, true, SELECT_BRANCH, launchActivity);
                        }
                    }
                }
            }
        }

        // With INI_UPDATE on and system setting 102 "Y", the version in setting 101 is compared
        // with GENESIS.APP_VERSION. When compareVersions reports it as newer, a dialog offers the
        // store page for this package along with the forced notes from hubDB. With 102 not "Y", or
        // with INI_UPDATE off, WhatsNew is shown instead. With 102 "Y" and no newer version,
        // nothing is shown.
        if(GENESIS.CurrentProfile != null){
            if(INI_UPDATE) {
                if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 102).equalsIgnoreCase("Y")) {
                    String myVsn = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 101);
                    List<AppNote> allNotes = myDB.getAppNotes_Force(GENESIS.CURRENT_APPID, myVsn, "0");
                    if(Utils.compareVersions(myVsn, GENESIS.APP_VERSION) > 0){
                        // The store link is built from getPackageName(), so it follows the
                        // installed package id.
                        String myUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
                        String notes = "New Version Is Available <b>" + myVsn + "</b>.";
                        notes += "<br/><br/><br/><b>NOTE: Google Is Recommended!</b>";
                        dlg.NewVersionDialog(Objects.requireNonNull(AuthActivity.this), myDB, notes, allNotes, myUrl, GENESIS.CURRENT_APPID, update_apk, new DialogUtils.DialogListenerCallback() {
                            @Override
                            public void onError(Throwable e) {
                                dlg.ErrorDialog(e.getMessage());
                            }

                            @Override
                            public void onClose() {

                            }
                        });
                    }
                }else{
                    GENESIS.WhatsNew(AuthActivity.this, myDB, GENESIS.CURRENT_APPID, GENESIS.CURRENT_APPID);
                }
            }else {
                GENESIS.WhatsNew(AuthActivity.this, myDB, GENESIS.CURRENT_APPID, GENESIS.CURRENT_APPID);
            }
        }

        // The branch row is shown only in branch-selection mode. In per-branch mode the branch
        // comes from the profile's stored BRANCH, preselected in the hidden spinner.
        if(SELECT_BRANCH){
            vwBranch.setVisibility(View.VISIBLE);
        }else{
            vwBranch.setVisibility(View.GONE);
        }

        // Started last, after earlier steps may have shown the status view; its result hides that
        // view again.
        IniStatus();
    }

    /**
     * curActivity must be set before anything that uses it, and Binding must run before the form
     * is wired. DB_INI must precede the read of setting 904, because DB_INI may call GENESIS.ini
     * first. Any exception in that block ends in an error dialog, yet RegisterRabbitMQ and
     * RegisterOnceService still run because they sit outside it.
     */
    @Override
    protected void onCreate(Bundle GENESISdInstances) {
        super.onCreate(GENESISdInstances);
        setContentView(R.layout.activity_auth);

        try {
            // Sets the inherited scan format to QR for this screen.
            BARCODE_FORMATS = "QR";
            curActivity = AuthActivity.this;

            if(myDB == null) myDB = new hubDB(curActivity);

            Binding();

            DB_INI();

            activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y");

            SetupSecondaryDisplay();

            loadHeader_Controls();
            loadMain_Controls();
        }catch (Exception ex){
            dlg.ErrorDialog(ex.getMessage());
        }

        RegisterRabbitMQ();
        RegisterOnceService();

        try {
            // Back gestures on API 33+ go through the OnBackInvokedDispatcher callback. Older
            // versions reach onBackPressed below, and both paths end in Out.
            if (Build.VERSION.SDK_INT >= 33) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::Out);
            }
        }catch (Exception ex){
            ex.fillInStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        Out();
    }

    /**
     * Listens for "network_status" broadcasts while RegisterNetworkCheck has it registered. The
     * "connected" and "server_reachable" booleans map to the same three looks as IniStatus. A
     * missing extra counts as false, so a broadcast without extras shows Offline. Exceptions are
     * swallowed, so a malformed broadcast cannot end the screen.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if (intent != null && intent.getAction() != null
                        && intent.getAction().equalsIgnoreCase("network_status")) {
                    boolean isConnected = intent.getBooleanExtra("connected", false);
                    boolean serverReachable = intent.getBooleanExtra("server_reachable", false);

                    // Update UI based on network status
                    if (vwNetworkStatus != null) {
                        if (isConnected) {
                            if (serverReachable) {
                                // Fully online - connected and server reachable
                                vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null,
                                        Utils.getDrawable(curActivity, R.drawable.cloud_ok_32),
                                        null, null);
                                vwNetworkStatus.setText("* Online *");
                                vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorGreen));
                            } else {
                                // Connected but server not reachable
                                vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null,
                                        Utils.getDrawable(curActivity, R.drawable.cloud_32),
                                        null, null);
                                vwNetworkStatus.setText("Connected");
                                vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorAccent));
                            }
                        } else {
                            // Offline - no connection
                            vwNetworkStatus.setText("Offline");
                            vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorRed));
                            vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null,
                                    Utils.getDrawable(curActivity, R.drawable.cloud_error_32),
                                    null, null);
                        }
                    }
                }
            }catch (Exception ex){
                ex.fillInStackTrace();
            }
        }
    };

    /**
     * Registers the app's one-off server work on a new thread, keyed by "ONCE_GENESIS-SYSTEMS-"
     * plus the app id; for example, "ONCE_GENESIS-SYSTEMS-POS" when CURRENT_APPID is "POS". It is
     * called again after activity results, failed sign-ins, X-RELOAD and unlinking, so the same
     * name is registered many times; failures are ignored.
     */
    void RegisterOnceService(){
        try{
            new Thread(() -> {
                try{
                    Utils.RegisterOnceServerWork(curActivity, "ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);
                }catch (Exception ex){ ex.fillInStackTrace(); }
            }).start();
        }catch (Exception ex){
            ex.fillInStackTrace();
        }
    }

    /**
     * Registered as a field initializer, so registration happens while the activity is being
     * constructed and before it starts, as the Activity Result API requires. One callback serves
     * the settings, server-import and password screens. It re-registers the one-off work first and
     * reloads the profiles at the end, unless something throws before that.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        RegisterOnceService();
                        // Only RESULT_OK with a data Intent is read. When both "Message" and "MSG"
                        // are present, "MSG" wins because it is read last.
                        if(result.getResultCode() == RESULT_OK) {
                            Intent data = result.getData();
                            String Status = "";
                            String Message = "";
                            if(data != null) {
                                Bundle b = data.getExtras();
                                if(b != null) {
                                    if(b.containsKey("Status"))
                                        Status = b.getString("Status");
                                    if(b.containsKey("Message"))
                                        Message = b.getString("Message");
                                    if(b.containsKey("MSG"))
                                        Message = b.getString("MSG");
                                }

                                // Status "0" means the child screen finished its work. GENESIS is
                                // reinitialised, an optional message is shown, and the extras then
                                // decide whether to hand a password change back to the caller or
                                // to sign in again. "1" only shows the message, "XX" passes an
                                // exit request up to this activity's caller, and any other status
                                // is ignored.
                                switch (Objects.requireNonNull(Status).trim()) {
                                    case "0":
                                        GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                                        if(!Objects.requireNonNull(Message).isEmpty()) {
                                            dlg.SuccessDialog(Message);
                                        }

                                        // CHANGE_PWD "Y" comes back after PasswordActivity and
                                        // forwards the signed-in details to this activity's
                                        // caller, sending every missing key as an empty string.
                                        // finish() only schedules closing, so the till and profile
                                        // checks below still run afterwards.
                                        if(b.containsKey("CHANGE_PWD")){
                                            if(Objects.requireNonNull(b.getString("CHANGE_PWD")).equalsIgnoreCase("Y")) {

                                                // Module OCO returns the debtor set, which adds
                                                // account, name, VAT indicator, type, debtor group
                                                // and account type. The other branch returns the
                                                // user set, with till number, till MAC, port and
                                                // scale.
                                                boolean DEBTOR = "OCO".equals(GENESIS.CURRENT_MODULE);

                                                if (DEBTOR) {
                                                    String DEFWH = "";
                                                    String ACCOUNTTYPE = "";
                                                    String DEBGROUPCODE = "";
                                                    String ACCOUNT = "";
                                                    String NAME = "";
                                                    String VATINDICATOR = "";
                                                    String TYPE = "";
                                                    String CO = "";
                                                    String BRANCH = "";
                                                    String USERCODE = "";
                                                    String USERNAME = "";
                                                    String USERGROUP = "";
                                                    String USERSUPER = "";
                                                    String TILLNO = "";
                                                    String TILLMAC = "";
                                                    String TILLPORTNO = "";
                                                    String TILLATTACHSCALE = "";
                                                    String DEFACCOUNT = "";
                                                    String PRICECODE = "";
                                                    String DEFSALESREP = "";

                                                    if (b.containsKey("DEFWH"))
                                                        DEFWH = b.getString("DEFWH");

                                                    if (b.containsKey("ACCOUNTTYPE"))
                                                        ACCOUNTTYPE = b.getString("ACCOUNTTYPE");

                                                    if (b.containsKey("DEBGROUPCODE"))
                                                        DEBGROUPCODE = b.getString("DEBGROUPCODE");

                                                    if (b.containsKey("ACCOUNT"))
                                                        ACCOUNT = b.getString("ACCOUNT");

                                                    if (b.containsKey("NAME"))
                                                        NAME = b.getString("NAME");

                                                    if (b.containsKey("VATINDICATOR"))
                                                        VATINDICATOR = b.getString("VATINDICATOR");

                                                    if (b.containsKey("TYPE"))
                                                        TYPE = b.getString("TYPE");

                                                    if (b.containsKey("CO"))
                                                        CO = b.getString("CO");

                                                    if (b.containsKey("BRANCH"))
                                                        BRANCH = b.getString("BRANCH");

                                                    if (b.containsKey("USERCODE"))
                                                        USERCODE = b.getString("USERCODE");

                                                    if (b.containsKey("USERNAME"))
                                                        USERNAME = b.getString("USERNAME");

                                                    if (b.containsKey("USERGROUP"))
                                                        USERGROUP = b.getString("USERGROUP");

                                                    if (b.containsKey("USERSUPER"))
                                                        USERSUPER = b.getString("USERSUPER");

                                                    if (b.containsKey("TILLNO"))
                                                        TILLNO = b.getString("TILLNO");

                                                    if (b.containsKey("TILLMAC"))
                                                        TILLMAC = b.getString("TILLMAC");

                                                    if (b.containsKey("TILLPORTNO"))
                                                        TILLPORTNO = b.getString("TILLPORTNO");

                                                    if (b.containsKey("TILLATTACHSCALE"))
                                                        TILLATTACHSCALE = b.getString("TILLATTACHSCALE");

                                                    if (b.containsKey("DEFACCOUNT"))
                                                        DEFACCOUNT = b.getString("DEFACCOUNT");

                                                    if (b.containsKey("PRICECODE"))
                                                        PRICECODE = b.getString("PRICECODE");

                                                    if (b.containsKey("DEFSALESREP"))
                                                        DEFSALESREP = b.getString("DEFSALESREP");

                                                    //prepare Response:
                                                    Intent returnIntent = new Intent();
                                                    returnIntent.putExtra("Status", "0");
                                                    returnIntent.putExtra("ACCOUNT", ACCOUNT);
                                                    returnIntent.putExtra("NAME", NAME);
                                                    returnIntent.putExtra("VATINDICATOR", VATINDICATOR);
                                                    returnIntent.putExtra("TYPE", TYPE);
                                                    returnIntent.putExtra("CO", CO);
                                                    returnIntent.putExtra("BRANCH", BRANCH);

                                                    returnIntent.putExtra("USERCODE", USERCODE);
                                                    returnIntent.putExtra("USERNAME", USERNAME);
                                                    returnIntent.putExtra("USERGROUP", USERGROUP);
                                                    returnIntent.putExtra("USERSUPER", USERSUPER);
                                                    returnIntent.putExtra("TILLNO", TILLNO);
                                                    returnIntent.putExtra("DEFACCOUNT", DEFACCOUNT);
                                                    returnIntent.putExtra("PRICECODE", PRICECODE);
                                                    returnIntent.putExtra("DEFSALESREP", DEFSALESREP);
                                                    returnIntent.putExtra("DEBGROUPCODE", DEBGROUPCODE);
                                                    returnIntent.putExtra("ACCOUNTTYPE", ACCOUNTTYPE);
                                                    returnIntent.putExtra("DEFWH", DEFWH);

                                                    returnIntent.putExtra("TILLMAC", TILLMAC);
                                                    returnIntent.putExtra("TILLPORTNO", TILLPORTNO);
                                                    returnIntent.putExtra("TILLATTACHSCALE", TILLATTACHSCALE);

                                                    curActivity.setResult(RESULT_OK, returnIntent);
                                                    curActivity.finish();
                                                } else {
                                                    //user:
                                                    String DEFWH = "";
                                                    String USERCODE = "";
                                                    String USERNAME = "";
                                                    String USERGROUP = "";
                                                    String USERSUPER = "";
                                                    String CO = "";
                                                    String BRANCH = "";
                                                    String TILLNO = "";
                                                    String TILLMAC = "";
                                                    String TILLPORTNO = "";
                                                    String TILLATTACHSCALE = "";
                                                    String DEFACCOUNT = "";
                                                    String PRICECODE = "";
                                                    String DEFSALESREP = "";


                                                    if (b.containsKey("DEFWH"))
                                                        DEFWH = b.getString("DEFWH");

                                                    if (b.containsKey("USERCODE"))
                                                        USERCODE = b.getString("USERCODE");

                                                    if (b.containsKey("USERNAME"))
                                                        USERNAME = b.getString("USERNAME");

                                                    if (b.containsKey("USERGROUP"))
                                                        USERGROUP = b.getString("USERGROUP");

                                                    if (b.containsKey("USERSUPER"))
                                                        USERSUPER = b.getString("USERSUPER");

                                                    if (b.containsKey("CO"))
                                                        CO = b.getString("CO");

                                                    if (b.containsKey("BRANCH"))
                                                        BRANCH = b.getString("BRANCH");

                                                    if (b.containsKey("TILLNO"))
                                                        TILLNO = b.getString("TILLNO");

                                                    if (b.containsKey("TILLMAC"))
                                                        TILLMAC = b.getString("TILLMAC");

                                                    if (b.containsKey("TILLPORTNO"))
                                                        TILLPORTNO = b.getString("TILLPORTNO");

                                                    if (b.containsKey("TILLATTACHSCALE"))
                                                        TILLATTACHSCALE = b.getString("TILLATTACHSCALE");

                                                    if (b.containsKey("DEFACCOUNT"))
                                                        DEFACCOUNT = b.getString("DEFACCOUNT");

                                                    if (b.containsKey("PRICECODE"))
                                                        PRICECODE = b.getString("PRICECODE");

                                                    if (b.containsKey("DEFSALESREP"))
                                                        DEFSALESREP = b.getString("DEFSALESREP");

                                                    //prepare Response:
                                                    Intent returnIntent = new Intent();
                                                    returnIntent.putExtra("Status", "0");
                                                    returnIntent.putExtra("USERCODE", USERCODE);
                                                    returnIntent.putExtra("USERNAME", USERNAME);
                                                    returnIntent.putExtra("USERGROUP", USERGROUP);
                                                    returnIntent.putExtra("USERSUPER", USERSUPER);
                                                    returnIntent.putExtra("TILLNO", TILLNO);

                                                    returnIntent.putExtra("TILLMAC", TILLMAC);
                                                    returnIntent.putExtra("TILLPORTNO", TILLPORTNO);
                                                    returnIntent.putExtra("TILLATTACHSCALE", TILLATTACHSCALE);

                                                    returnIntent.putExtra("DEFACCOUNT", DEFACCOUNT);
                                                    returnIntent.putExtra("PRICECODE", PRICECODE);
                                                    returnIntent.putExtra("CO", CO);
                                                    returnIntent.putExtra("BRANCH", BRANCH);
                                                    returnIntent.putExtra("DEFSALESREP", DEFSALESREP);
                                                    returnIntent.putExtra("DEFWH", DEFWH);

                                                    curActivity.setResult(RESULT_OK, returnIntent);
                                                    curActivity.finish();
                                                }
                                            }
                                        }

                                        // A POSTILLMASTER extra means a till was picked elsewhere.
                                        // Sign-in is repeated with that till's TILLNO, the
                                        // APP_PROFILE profile and the returned USERCODE and
                                        // USERPWD. No branch is passed, so the profile's own CO
                                        // and BRANCH are used; a profile and a non-empty user code
                                        // are required.
                                        if(b.containsKey("POSTILLMASTER")){
                                            POSTillMaster myTill = (POSTillMaster)b.get("POSTILLMASTER");
                                            if(myTill != null){
                                                String myPwd = b.getString("USERPWD");
                                                String myUser = b.getString("USERCODE");
                                                AppProfile mProfile = (AppProfile)b.get("APP_PROFILE");
                                                if(mProfile != null && (myUser != null && !myUser.isEmpty())) {
                                                    // Shows the wait text first; server_auth then
                                                    // replaces it with "Authenticating...".
                                                    dlg.StatusView(true, "<b>Please wait...</b>");
                                                    server_auth(mProfile, null, myUser, myPwd, myTill.TILLNO);
                                                }
                                            }
                                        } else if(b.containsKey("APP_PROFILE")) {
                                            // Without a till, an APP_PROFILE extra repeats the
                                            // sign-in with an empty till number, so server_auth
                                            // falls back to the user's default till. This path
                                            // also requires a non-null password.
                                            AppProfile myProfile = (AppProfile)b.get("APP_PROFILE");
                                            if(myProfile != null){
                                                String myPwd = b.getString("USERPWD");
                                                String myUser = b.getString("USERCODE");
                                                if(myPwd != null && (myUser != null && !myUser.isEmpty())) {
                                                    dlg.StatusView(true, "<b>Please wait...</b>");
                                                    server_auth(myProfile, null, myUser, myPwd, "");
                                                }
                                            }
                                        }
                                        break;
                                    case "1":
                                        if(!Objects.requireNonNull(Message).isEmpty())
                                            dlg.ErrorDialog(Message);
                                        break;
                                    case "XX":
                                        //Exit:
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("Status", "XX");
                                        returnIntent.putExtra("Message", "");
                                        curActivity.setResult(RESULT_OK, returnIntent);
                                        curActivity.finish();
                                        break;
                                }
                            }
                        }

                        // Reloading the profiles after each result makes profiles that the child
                        // screen imported or cleared show up at once.
                        loadProfiles();
                    }catch (Exception ex){
                        ex.fillInStackTrace();
                    }
                }
            }
    );
    /**
     * Registers the network check, refreshes the second display and resumes in-app update work. An
     * update flow started earlier is continued with request code 999, and an already downloaded
     * update triggers the prompt to complete it. Both update checks run only when the inherited
     * updateUtil has an AppUpdateManager.
     */
    @Override
    protected void onResume() {
        super.onResume();

        RegisterNetworkCheck();

        updateDisplays();

        try {
            if (updateUtil.mAppUpdateManager != null) {
                updateUtil.mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                        appUpdateInfo -> {
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                try {
                                    updateUtil.mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateUtil.inAppUpdateType, AuthActivity.this,999);
                                } catch (IntentSender.SendIntentException e) {
                                    e.fillInStackTrace();
                                }
                            }
                        });
                updateUtil.mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                        appUpdateInfo -> {
                            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                                updateUtil.popupSnackBarForCompleteUpdate();
                            }
                        });
            }
        }catch (Exception ex){
            ex.fillInStackTrace();
        }
    }
    /**
     * Active only when system setting 70 is "Y"; onPause and onDestroy test the same setting, so
     * they undo exactly what was set up here. From API 33 on, the three-argument registerReceiver
     * with RECEIVER_EXPORTED is used; older versions use the two-argument form. The receiver is
     * registered on every onResume and removed on every onPause, which keeps the pair balanced.
     */
    void RegisterNetworkCheck(){
        try{
            if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                // Register broadcast receiver:
                IntentFilter filter = new IntentFilter("network_status");
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
                } else
                    registerReceiver(networkStatusReceiver, filter);
                startService(new Intent(this, NetworkCheckService.class));

            }
        }catch (Exception ex){
            ex.fillInStackTrace();
        }
    }
    /**
     * Closes both databases. When the network check is on, it also unregisters the receiver and
     * stops the service, so nothing updates the screen while it is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try{ if(myDB != null) myDB.close(); }catch (Exception ex){ ex.fillInStackTrace(); }
        try{ if(DOCDB != null) DOCDB.close(); }catch (Exception ex){ ex.fillInStackTrace(); }

        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                unregisterReceiver(networkStatusReceiver);
                stopService(new Intent(this, NetworkCheckService.class));
            }
        }catch (Exception ex){
            ex.fillInStackTrace();
        }
    }
    /**
     * Final cleanup of the databases, the update listener, the printer connections, the network
     * service and the second display window. The receiver is not unregistered here because onPause
     * has already done it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try{ if(myDB != null) myDB.close(); }catch (Exception ex){ ex.fillInStackTrace(); }
        try{ if(DOCDB != null) DOCDB.close(); }catch (Exception ex){ ex.fillInStackTrace(); }

        try{
            if(updateUtil.mAppUpdateManager != null) updateUtil.mAppUpdateManager.unregisterListener(updateUtil.installStateUpdatedListener);
        }catch (Exception ex){ ex.fillInStackTrace(); }

        try{ if(myPrinter != null) myPrinter.closeAll(); }catch (Exception ex){ ex.fillInStackTrace(); }

        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                stopService(new Intent(this, NetworkCheckService.class));
            }
        }catch (Exception ex){
            ex.fillInStackTrace();
        }

        CloseSecondaryDisplay();
    }

    /**
     * Authenticates one user for one profile and acts on the outcome. It does nothing at all for
     * an empty user code, not even set the status text. The callable runs on Schedulers.io and
     * returns a SparseArray keyed by number, which onNext reads on the main thread. When a branch
     * is given, the profile's CO and BRANCH are replaced with it and saved first, so everything
     * after works on the chosen branch.
     */
    private void server_auth(AppProfile mProfile, SysBranch mBranch, String myUser, String myPwd, String TillNo) {
        if(!myUser.isEmpty()) {
            dlg.StatusView(true, "Authenticating...");

            Observable
                    .fromCallable(() -> {
                        // Starts empty. The local paths fill at least keys 0 and 1, while the
                        // server calls replace the array with their own.
                        SparseArray<String> mRespData = new SparseArray<>();
                        if(mProfile != null){
                            //update:
                            if(mBranch != null) {
                                mProfile.CO = mBranch.CO;
                                mProfile.BRANCH = mBranch.Branch;
                                myDB.updateAppProfile_ID(mProfile);
                            }
                            // SERVER_RELATIONSHIP picks the path: Offline_Manual and Offline_Auto
                            // check the local tables, and every other value goes to
                            // GENESIS.connection. Module OCO uses DebtorSignIn, other modules use
                            // UserSignIn, and each reports progress by updating the status text.
                            switch(GENESIS.SERVER_RELATIONSHIP){
                                default:
                                    if("OCO".equals(GENESIS.CURRENT_MODULE)){
                                        mRespData = GENESIS.connection.DebtorSignIn(myDB, mProfile, myUser, myPwd, BY_PASS_LIC,
                                                title -> dlg.StatusView(true, title));
                                    }else{
                                        mRespData = GENESIS.connection.UserSignIn(myDB, mProfile, myUser, myPwd, BY_PASS_LIC,
                                                title -> dlg.StatusView(true, title));
                                    }
                                    break;
                                case Offline_Manual:
                                case Offline_Auto:
                                    // Debtor sign-in has no local path, so module OCO in an
                                    // offline mode is answered with X-NULL.
                                    if("OCO".equals(GENESIS.CURRENT_MODULE)){
                                        mRespData.put(0, "X-NULL");
                                        mRespData.put(1, "Sorry, Invalid Module!!");
                                    }else {
                                        SysUser myUsr;
                                        // In branch-selection mode the user is looked up across
                                        // all branches. When the password matches, the user's
                                        // default CO and BRANCH are moved to the chosen profile
                                        // and saved. Otherwise the lookup is limited to the
                                        // profile's CO and BRANCH.
                                        if(SELECT_BRANCH){
                                            myUsr = myDB.getSysUser_All(myUser);
                                            if (myUsr != null && !myUsr.USERPSWD.isEmpty() && myUsr.USERPSWD.equalsIgnoreCase(myPwd)) {
                                                myUsr.DEFCO = mProfile.CO;
                                                myUsr.DEFBRANCH = mProfile.BRANCH;
                                                myDB.updateSysUser(myUsr);
                                            }
                                        }else{
                                            myUsr = myDB.getSysUser(mProfile.CO, mProfile.BRANCH, myUser);
                                        }
                                        if (myUsr != null) {
                                            // STATUS must be exactly "A"; anything else, including
                                            // "a", gives the not-active message.
                                            if (myUsr.STATUS.equals("A")) {
                                                String CO = mProfile.CO;
                                                String BRANCH = mProfile.BRANCH;

                                                // An explicit till number wins over the user's
                                                // default. With TillNo "" and DEFTILLNO "03" the
                                                // till is "03", while a repeat after till "05" was
                                                // picked uses "05".
                                                String myTILLNO = TillNo.isEmpty() ? myUsr.DEFTILLNO : TillNo;

                                                // Till checks run only for modules TIL and POS (any
                                                // case), and only once the password matches. They
                                                // always run when GENESIS.CurrentProfile's group is
                                                // not GENESIS; for the GENESIS group they run only
                                                // when system setting 14 is "Y".
                                                if((GENESIS.CURRENT_MODULE.equalsIgnoreCase("TIL") || GENESIS.CURRENT_MODULE.equalsIgnoreCase("POS")) && !myUsr.USERPSWD.isEmpty() && myUsr.USERPSWD.equalsIgnoreCase(myPwd)){
                                                    boolean mCheckCode = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 14).equalsIgnoreCase("Y");
                                                    if(!GENESIS.CurrentProfile.PROFILE_GROUP.equalsIgnoreCase("GENESIS") ? true : mCheckCode) {
                                                        // TILL_PROFILE is this device's till registration
                                                        // for the CO and BRANCH, and mTill is the
                                                        // registration for the requested till number. Which
                                                        // of them exists decides whether the device already
                                                        // owns a till.
                                                        GENESIS.TILL_PROFILE = myDB.getSysTillReg_Me(mProfile.CO, mProfile.BRANCH);
                                                        SysTillReg mTill = myDB.getSysTillReg_Till(mProfile.CO, mProfile.BRANCH, myTILLNO);
                                                        // The device already has a registered till. The
                                                        // requested till is refused when its master belongs
                                                        // to another device key and has a non-zero CASHUPNO.
                                                        // Otherwise the device's registration is switched to
                                                        // the requested till and the change is logged as a
                                                        // TILLREG trigger.
                                                        if (GENESIS.TILL_PROFILE != null && !GENESIS.TILL_PROFILE.TillNo.isEmpty()) {
                                                            //Reject possible overwrite:
                                                            if (mTill != null) {
                                                                POSTillMaster myTillMaster = myDB.getPOSTillMaster(mProfile.CO, mProfile.BRANCH, myTILLNO);
                                                                if (myTillMaster != null) {
                                                                    // Refusal needs both conditions: a different device
                                                                    // key in OTLLICKEY and a non-zero CASHUPNO. A till
                                                                    // owned elsewhere with CASHUPNO 0 is taken over. Key
                                                                    // 6 carries the till number, so onNext can show that
                                                                    // till.
                                                                    if (!myTillMaster.OTLLICKEY.equalsIgnoreCase(GENESIS.DEVICE_ID) && myTillMaster.CASHUPNO != 0) {
                                                                        mRespData.put(0, "X-TILL");
                                                                        mRespData.put(1, "TILL Is Used By Other Device(<b>" + myTillMaster.OTLLICKEY + "</b>)!!");
                                                                        mRespData.put(6, myTILLNO);
                                                                        return mRespData;
                                                                    }
                                                                }
                                                            }

                                                            //overwrite:
                                                            GENESIS.TILL_PROFILE.TillNo = myTILLNO;
                                                            myDB.updateSysTillReg(GENESIS.TILL_PROFILE);
                                                            //log:
                                                            myDB.createAppTrigger(mProfile.CO, mProfile.BRANCH, "TILLREG", "UPDATE", "", myTILLNO, "", "", "", GENESIS.DEVICE_ID, "");
                                                        } else {
                                                            // The device has no till yet. An unregistered till
                                                            // gets a new registration for this device with empty
                                                            // scale and port, and it also becomes the user's
                                                            // default till. An already registered till goes
                                                            // through the same ownership check before the
                                                            // device's registration is pointed at it.
                                                            if (mTill == null) {
                                                                GENESIS.TILL_PROFILE = new SysTillReg();
                                                                GENESIS.TILL_PROFILE.CO = mProfile.CO;
                                                                GENESIS.TILL_PROFILE.Branch = mProfile.BRANCH;
                                                                GENESIS.TILL_PROFILE.TillNo = myTILLNO;
                                                                GENESIS.TILL_PROFILE.AttachScale = "";
                                                                GENESIS.TILL_PROFILE.PortNo = "";
                                                                GENESIS.TILL_PROFILE.TillMacID = GENESIS.DEVICE_ID;
                                                                myDB.updateSysTillReg(GENESIS.TILL_PROFILE);
                                                                //log:
                                                                myDB.createAppTrigger(mProfile.CO, mProfile.BRANCH, "TILLREG", "UPDATE", "", myTILLNO, "", "", "", GENESIS.DEVICE_ID, "");

                                                                //Assign till also to user:
                                                                myUsr.DEFTILLNO = myTILLNO;
                                                                myDB.updateSysUser(myUsr);
                                                            } else {
                                                                POSTillMaster myTillMaster = myDB.getPOSTillMaster(mProfile.CO, mProfile.BRANCH, myTILLNO);
                                                                if (myTillMaster != null) {
                                                                    if (!myTillMaster.OTLLICKEY.equalsIgnoreCase(GENESIS.DEVICE_ID) && myTillMaster.CASHUPNO != 0) {
                                                                        mRespData.put(0, "X-TILL");
                                                                        mRespData.put(1, "TILL Is Used By Other Device(<b>" + myTillMaster.OTLLICKEY + "</b>)!!");
                                                                        mRespData.put(6, myTILLNO);
                                                                        return mRespData;
                                                                    }
                                                                }

                                                                GENESIS.TILL_PROFILE.TillNo = myTILLNO;
                                                                myDB.updateSysTillReg(GENESIS.TILL_PROFILE);
                                                                //log:
                                                                myDB.createAppTrigger(mProfile.CO, mProfile.BRANCH, "TILLREG", "UPDATE", "", myTILLNO, "", "", "", GENESIS.DEVICE_ID, "");
                                                            }
                                                        }
                                                        // A different user whose till is this number also
                                                        // blocks the sign-in, but only while the till's
                                                        // master has a non-zero CASHUPNO. The message names
                                                        // that user.
                                                        SysUser myOtherUsr = myDB.getSysUser_ByTill(myTILLNO);
                                                        if (myOtherUsr != null) {
                                                            if (!myOtherUsr.USERCODE.equalsIgnoreCase(myUsr.USERCODE)) {
                                                                POSTillMaster myTillMaster = myDB.getPOSTillMaster(mProfile.CO, mProfile.BRANCH, myTILLNO);
                                                                if (myTillMaster != null) {
                                                                    if (myTillMaster.CASHUPNO != 0) {
                                                                        mRespData.put(0, "X-TILL");
                                                                        mRespData.put(1, "TILL Is Used By Other User(<b>" + myOtherUsr.USERCODE + "</b>)!!");
                                                                        mRespData.put(6, myTILLNO);
                                                                        return mRespData;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // The till must have a master record in hubDB for
                                                        // this CO and BRANCH. Without one, sign-in stops
                                                        // with a not-found X-TILL, for which onNext finds no
                                                        // master and only shows the message.
                                                        POSTillMaster myTillMaster = myDB.getPOSTillMaster(mProfile.CO, mProfile.BRANCH, myTILLNO);
                                                        if (myTillMaster == null) {
                                                            mRespData.put(0, "X-TILL");
                                                            mRespData.put(1, "TILL(<b>" + myTILLNO + "</b>) Not Found!!");
                                                            mRespData.put(6, myTILLNO);
                                                            return mRespData;
                                                        }
                                                    }
                                                }
                                                // The stored password must be non-empty and equal to
                                                // the entered one, ignoring case. On success the
                                                // user's last sign-in date, time, device and app are
                                                // saved and logged as a USER trigger that carries
                                                // recID.
                                                if (!myUsr.USERPSWD.isEmpty() && myUsr.USERPSWD.equalsIgnoreCase(myPwd)) {
                                                    // When the stored password equals the fixed value on
                                                    // this line (ignoring case), key 101 becomes "Y",
                                                    // and onNext sends the user to PasswordActivity
                                                    // instead of finishing.
                                                    boolean ROTATE_PWD = myUsr.USERPSWD.equalsIgnoreCase("ABC123");

                                                    myUsr.LastLogDate = GENESIS.dateFormat.format(new Date());
                                                    myUsr.LastLogTime = GENESIS.timeFormat.format(new Date());
                                                    myUsr.LastLogMacID = GENESIS.DEVICE_ID;
                                                    myUsr.LastLogEXE = GENESIS.CURRENT_APPID;
                                                    myDB.updateSysUser(myUsr);
                                                    //log:
                                                    myDB.createAppTrigger(mProfile.CO, mProfile.BRANCH, "USER", "UPDATE", "", myUsr.USERCODE, "", "", "", String.valueOf(myUsr.recID), "");

                                                    // Local success layout: 0 "0", 1 message, 2 user
                                                    // code, 3 name, 4 group, 5 supervisor flag, 6 till,
                                                    // 10 default account, 11 price code (always empty
                                                    // here), 12 CO, 13 BRANCH, 14 sales rep, 15
                                                    // warehouse, 101 password-change flag. Keys 7 to 9
                                                    // and 16, which onNext reads as till MAC, port,
                                                    // scale and user id, are not set on this path.
                                                    mRespData.put(0, "0");
                                                    mRespData.put(1, "Welcome");
                                                    mRespData.put(2, myUsr.USERCODE);
                                                    mRespData.put(3, myUsr.USERNAME);
                                                    mRespData.put(4, myUsr.USERGROUP);
                                                    mRespData.put(5, myUsr.SUPERVISOR);
                                                    mRespData.put(6, myTILLNO);
                                                    mRespData.put(10, myUsr.DEFACCOUNT);
                                                    mRespData.put(11, "");
                                                    //SELECT_BRANCH:
                                                    mRespData.put(12, CO);
                                                    mRespData.put(13, BRANCH);
                                                    mRespData.put(14, myUsr.DEFSALESREP);
                                                    mRespData.put(15, myUsr.DEFWH);
                                                    //RESET:
                                                    mRespData.put(101, ROTATE_PWD ? "Y" : "N");

                                                    return mRespData;
                                                } else {
                                                    mRespData.put(0, "X-NULL");
                                                    mRespData.put(1, "Sorry, Invalid User/Password...Please Enter Valid Credentials!!");
                                                }
                                            } else {
                                                mRespData.put(0, "X-NULL");
                                                mRespData.put(1, "Sorry, User Not <b>Active</b>...Please Contact Administrator To Help With Your Profile!!");
                                            }
                                        } else {
                                            mRespData.put(0, "X-NULL");
                                            mRespData.put(1, "Sorry, User Not Found...Please Enter Valid Credentials!!");
                                        }
                                    }
                                    break;
                            }
                        }else{
                            mRespData.put(0, "X-NULL");
                            mRespData.put(1, "Sorry, App Not Registered");
                        }
                        // The local failure paths fall through to here with only keys 0 and 1 set.
                        return mRespData;
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) { }

                        // Reads key 0 as status and key 1 as message. The rest of the layout
                        // depends on the module: OCO reads account, name, VAT, type, CO, BRANCH
                        // and user fields from keys 2 to 19, and other modules read the user
                        // layout from keys 2 to 16. Both read key 101 for a password change and
                        // keys 198 and 199 for supervisor values.
                        @Override
                        public void onNext(SparseArray<String> mRespData) {
                            try {
                                String Status = Utils.Number_Map_String(mRespData, 0);
                                String Message = Utils.Number_Map_String(mRespData, 1);

								if("OCO".equals(GENESIS.CURRENT_MODULE)) {
                                    String ACCOUNT = Utils.Number_Map_String(mRespData, 2);
                                    String NAME = Utils.Number_Map_String(mRespData, 3);
                                    String VATINDICATOR = Utils.Number_Map_String(mRespData, 4);
                                    String TYPE = Utils.Number_Map_String(mRespData, 5);
                                    String CO = Utils.Number_Map_String(mRespData, 6);
                                    String BRANCH = Utils.Number_Map_String(mRespData, 7);
                                    String USERCODE = Utils.Number_Map_String(mRespData, 8);
                                    String USERNAME = Utils.Number_Map_String(mRespData, 9);

                                    String USERGROUP = Utils.Number_Map_String(mRespData, 10);
                                    String USERSUPER = Utils.Number_Map_String(mRespData, 11);
                                    String TILLNO = Utils.Number_Map_String(mRespData, 12);
                                    String DEFACCOUNT = Utils.Number_Map_String(mRespData, 13);
                                    String PRICECODE = Utils.Number_Map_String(mRespData, 14);

                                    String DEFSALESREP = Utils.Number_Map_String(mRespData, 15);
                                    String DEBGROUPCODE = Utils.Number_Map_String(mRespData, 16);
                                    String ACCOUNTTYPE = Utils.Number_Map_String(mRespData, 17);
                                    String DEFWH = Utils.Number_Map_String(mRespData, 18);
                                    String USERID = Utils.Number_Map_String(mRespData, 19);

                                    String ROTATE_PWD = Utils.Number_Map_String(mRespData, 101);

                                    String SUPERVISOR = Utils.Number_Map_String(mRespData, 198);
                                    String SUPERCARDNO = Utils.Number_Map_String(mRespData, 199);

                                    // Only "0" counts as success for debtors. Any other non-empty
                                    // status just shows its message; this path has no reload or
                                    // till handling.
                                    if (!Status.isEmpty()) {
                                        switch (Status) {
                                            case "0":
                                                // On success, the profile's ServerCode, CO and
                                                // BRANCH are written in that order as SYS parameters
                                                // 2, 4 and 5. The first failed write shows its error
                                                // and stops, leaving the later parameters unchanged
                                                // and the activity open.
                                                GENESIS.UpdateSignTime(curActivity, USERCODE);

                                                if(!myDB.updateAppParam("SYS", "SYS", 2, mProfile.ServerCode)){
                                                    dlg.ErrorDialog("Failed To Update Server Number!");
                                                    return;
                                                }
                                                if(!myDB.updateAppParam("SYS", "SYS", 4, mProfile.CO)){
                                                    dlg.ErrorDialog("Failed To Update Server Company!");
                                                    return;
                                                }
                                                if(!myDB.updateAppParam("SYS", "SYS", 5, mProfile.BRANCH)){
                                                    dlg.ErrorDialog("Failed To Update Server Branch!");
                                                    return;
                                                }

                                                // A required password change goes to
                                                // PasswordActivity with every field from the
                                                // response. Its result arrives in launchActivity,
                                                // which forwards the fields to this activity's
                                                // caller when CHANGE_PWD is "Y".
                                                if(ROTATE_PWD.equalsIgnoreCase("Y")) {
                                                    //force password change:
                                                    Intent passIntent = new Intent(curActivity, PasswordActivity.class);
                                                    passIntent.putExtra("SIGN_TIME", GENESIS.DTO.format(new Date()));
                                                    passIntent.putExtra("PROFILE", mProfile);
                                                    passIntent.putExtra("USER_TYPE", "DEBTOR");
                                                    passIntent.putExtra("IS_NEW", "Y");
                                                    passIntent.putExtra("SUPERVISOR", SUPERVISOR);
                                                    passIntent.putExtra("SUPERCARDNO", SUPERCARDNO);
                                                    passIntent.putExtra("ACCOUNT", ACCOUNT);
                                                    passIntent.putExtra("NAME", NAME);
                                                    passIntent.putExtra("VATINDICATOR", VATINDICATOR);
                                                    passIntent.putExtra("TYPE", TYPE);
                                                    passIntent.putExtra("CO", CO);
                                                    passIntent.putExtra("BRANCH", BRANCH);
                                                    passIntent.putExtra("USERID", USERID);
                                                    passIntent.putExtra("USERCODE", USERCODE);
                                                    passIntent.putExtra("USERNAME", USERNAME);
                                                    passIntent.putExtra("USERGROUP", USERGROUP);
                                                    passIntent.putExtra("USERSUPER", USERSUPER);
                                                    passIntent.putExtra("TILLNO", TILLNO);
                                                    passIntent.putExtra("DEFACCOUNT", DEFACCOUNT);
                                                    passIntent.putExtra("PRICECODE", PRICECODE);
                                                    passIntent.putExtra("DEFSALESREP", DEFSALESREP);
                                                    passIntent.putExtra("DEBGROUPCODE", DEBGROUPCODE);
                                                    passIntent.putExtra("ACCOUNTTYPE", ACCOUNTTYPE);
                                                    passIntent.putExtra("DEFWH", DEFWH);
                                                    launchActivity.launch(passIntent);
                                                }else {
                                                    // The result Intent carries only Status "0". The
                                                    // details reach the rest of the app through the
                                                    // shared preferences and GENESIS.SetAuth, which are
                                                    // written only when user code, name and group are
                                                    // all non-empty.
                                                    Intent returnIntent = new Intent();
                                                    returnIntent.putExtra("Status", "0");
                                                    if (!Objects.requireNonNull(USERCODE).isEmpty() && !Objects.requireNonNull(USERNAME).isEmpty() && !Objects.requireNonNull(USERGROUP).isEmpty()) {
                                                        //save for next:
                                                        SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE).edit();
                                                        editor.putString("SIGN_TIME", GENESIS.DTO.format(new Date()));
                                                        editor.putString("ACCOUNT", ACCOUNT);

                                                        if(!GENESIS.CURRENT_APPID.isEmpty()) {
                                                            editor.putString("APP_ID", GENESIS.CURRENT_APPID);
                                                            editor.putString("APP_MODULE", GENESIS.CURRENT_MODULE);
                                                        }

                                                        editor.putString("SUPERVISOR", SUPERVISOR);
                                                        editor.putString("SUPERCARDNO", SUPERCARDNO);

                                                        editor.putString("NAME", NAME);
                                                        editor.putString("USERID", USERID);

                                                        editor.putString("USERCODE", USERCODE);
                                                        editor.putString("USERNAME", USERNAME);
                                                        editor.putString("USERGROUP", USERGROUP);
                                                        editor.putString("USERSUPER", USERSUPER);
                                                        editor.putString("TILLNO", TILLNO);
                                                        editor.putString("TYPE", TYPE);
                                                        editor.putString("ACCOUNTTYPE", ACCOUNTTYPE);
                                                        editor.putString("DEFWH", DEFWH);

                                                        editor.putString("DEFACCOUNT", DEFACCOUNT);
                                                        editor.putString("PRICECODE", PRICECODE);
                                                        //SELECT_BRANCH:
                                                        editor.putString("CO", CO);
                                                        editor.putString("BRANCH", BRANCH);
                                                        editor.putString("DEFSALESREP", DEFSALESREP);
                                                        editor.putString("DEBGROUPCODE", DEBGROUPCODE);
                                                        editor.putString("VATINDICATOR", VATINDICATOR);

                                                        editor.apply();

                                                        GENESIS.SetAuth(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE, USERCODE, USERID);
                                                    }

                                                    curActivity.setResult(RESULT_OK, returnIntent);
                                                    curActivity.finish();
                                                }
                                                break;
                                            default: dlg.ErrorDialog(Message); break;
                                        }
                                    } else {
                                        dlg.ErrorDialog(Message);
                                    }
                                }else{ //user:
                                    String USERCODE = Utils.Number_Map_String(mRespData, 2);
                                    String USERNAME = Utils.Number_Map_String(mRespData, 3);
                                    String USERGROUP = Utils.Number_Map_String(mRespData, 4);
                                    String USERSUPER = Utils.Number_Map_String(mRespData, 5);
                                    String TILLNO = Utils.Number_Map_String(mRespData, 6);
                                    String TILLMAC = Utils.Number_Map_String(mRespData, 7);
                                    String TILLPORTNO = Utils.Number_Map_String(mRespData, 8);
                                    String TILLATTACHSCALE = Utils.Number_Map_String(mRespData, 9);

                                    String DEFACCOUNT = Utils.Number_Map_String(mRespData, 10);
                                    String PRICECODE = Utils.Number_Map_String(mRespData, 11);
                                    String CO = Utils.Number_Map_String(mRespData, 12);
                                    String BRANCH = Utils.Number_Map_String(mRespData, 13);
                                    String DEFSALESREP = Utils.Number_Map_String(mRespData, 14);
                                    String DEFWH = Utils.Number_Map_String(mRespData, 15);

                                    String USERID = Utils.Number_Map_String(mRespData, 16);

                                    String ROTATE_PWD = Utils.Number_Map_String(mRespData, 101);

                                    String SUPERVISOR = Utils.Number_Map_String(mRespData, 198);
                                    String SUPERCARDNO = Utils.Number_Map_String(mRespData, 199);

                                    // User-path statuses: "0" is success, "X-RELOAD" repeats the
                                    // same sign-in, and "X-TILL" offers to deal with a till left
                                    // open. Anything else shows the message and re-registers the
                                    // one-off work.
                                    if (!Status.isEmpty()) {
                                        switch (Status) {
                                            case "0":
                                                // The same three SYS parameter writes as on the
                                                // debtor path; any failure ends the handler before
                                                // preferences are written.
                                                GENESIS.UpdateSignTime(curActivity, USERCODE);

                                                if(!myDB.updateAppParam("SYS", "SYS", 2, mProfile.ServerCode)){
                                                    dlg.ErrorDialog("Failed To Update Server Number!");
                                                    return;
                                                }
                                                if(!myDB.updateAppParam("SYS", "SYS", 4, mProfile.CO)){
                                                    dlg.ErrorDialog("Failed To Update Server Company!");
                                                    return;
                                                }
                                                if(!myDB.updateAppParam("SYS", "SYS", 5, mProfile.BRANCH)){
                                                    dlg.ErrorDialog("Failed To Update Server Branch!");
                                                    return;
                                                }

                                                if(ROTATE_PWD.equalsIgnoreCase("Y")) {
                                                    //force password change:
                                                    Intent passIntent = new Intent(curActivity, PasswordActivity.class);
                                                    passIntent.putExtra("PROFILE", mProfile);
                                                    passIntent.putExtra("SIGN_TIME", GENESIS.DTO.format(new Date()));
                                                    passIntent.putExtra("USER_TYPE", "USER");
                                                    passIntent.putExtra("IS_NEW", "Y");
                                                    passIntent.putExtra("SUPERVISOR", SUPERVISOR);
                                                    passIntent.putExtra("SUPERCARDNO", SUPERCARDNO);
                                                    passIntent.putExtra("USERID", USERID);
                                                    passIntent.putExtra("USERCODE", USERCODE);
                                                    passIntent.putExtra("USERNAME", USERNAME);
                                                    passIntent.putExtra("USERGROUP", USERGROUP);
                                                    passIntent.putExtra("USERSUPER", USERSUPER);
                                                    passIntent.putExtra("TILLNO", TILLNO);
                                                    passIntent.putExtra("TILLMAC", TILLMAC);
                                                    passIntent.putExtra("TILLPORTNO", TILLPORTNO);
                                                    passIntent.putExtra("TILLATTACHSCALE", TILLATTACHSCALE);
                                                    passIntent.putExtra("DEFACCOUNT", DEFACCOUNT);
                                                    passIntent.putExtra("PRICECODE", PRICECODE);
                                                    passIntent.putExtra("CO", CO);
                                                    passIntent.putExtra("BRANCH", BRANCH);
                                                    passIntent.putExtra("DEFSALESREP", DEFSALESREP);
                                                    passIntent.putExtra("DEFWH", DEFWH);
                                                    launchActivity.launch(passIntent);
                                                }else {
                                                    // As with debtors, the caller receives only Status
                                                    // "0". The user, till and branch details are stored
                                                    // in the shared preferences, and GENESIS.SetAuth is
                                                    // called with the new user code and id.
                                                    Intent returnIntent = new Intent();
                                                    returnIntent.putExtra("Status", "0");
                                                    if (!Objects.requireNonNull(USERCODE).isEmpty() && !Objects.requireNonNull(USERNAME).isEmpty() && !Objects.requireNonNull(USERGROUP).isEmpty()) {
                                                        //save for next:
                                                        SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE).edit();
                                                        editor.putString("USERCODE", USERCODE);

                                                        if(!GENESIS.CURRENT_APPID.isEmpty()) {
                                                            editor.putString("APP_ID", GENESIS.CURRENT_APPID);
                                                            editor.putString("APP_MODULE", GENESIS.CURRENT_MODULE);
                                                        }

                                                        editor.putString("SIGN_TIME", GENESIS.DTO.format(new Date()));
                                                        editor.putString("SUPERVISOR", SUPERVISOR);
                                                        editor.putString("SUPERCARDNO", SUPERCARDNO);
                                                        editor.putString("USERID", USERID);
                                                        editor.putString("USERNAME", USERNAME);
                                                        editor.putString("USERGROUP", USERGROUP);
                                                        editor.putString("USERSUPER", USERSUPER);
                                                        editor.putString("TILLNO", TILLNO);
                                                        editor.putString("TILLMAC", TILLMAC);
                                                        editor.putString("TILLPORTNO", TILLPORTNO);
                                                        editor.putString("TILLATTACHSCALE", TILLATTACHSCALE);
                                                        editor.putString("DEFACCOUNT", DEFACCOUNT);
                                                        editor.putString("PRICECODE", PRICECODE);
                                                        editor.putString("CO", CO);
                                                        editor.putString("BRANCH", BRANCH);
                                                        editor.putString("DEFSALESREP", DEFSALESREP);

                                                        editor.apply();

                                                        GENESIS.SetAuth(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE, USERCODE, USERID);
                                                    }
                                                    curActivity.setResult(RESULT_OK, returnIntent);
                                                    curActivity.finish();
                                                }
                                                break;
                                            // Calls server_auth again with the original arguments
                                            // after re-registering the one-off work, so a response
                                            // that asks for a reload retries immediately.
                                            case "X-RELOAD":
                                                dlg.StatusView(true, "<b>Please wait...</b>");
                                                RegisterOnceService();
                                                server_auth(mProfile, mBranch, myUser, myPwd, TillNo);
                                                break;
                                            case "X-TILL":
                                                // The till number comes from key 6 of the response,
                                                // and the master is read for
                                                // GENESIS.CurrentProfile's CO and BRANCH. When no
                                                // master is found, only the message is shown.
                                                String myTILLNO = Utils.Number_Map_String(mRespData, 6);
                                                POSTillMaster myTill = myDB.getPOSTillMaster(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, myTILLNO);
                                                if(myTill != null) {
                                                    GenesisDialog myDialog = new GenesisDialog(curActivity, Gravity.CENTER);
                                                    myDialog.setContentView(R.layout.dlg_till_system);
                                                    TextView dlg_title = myDialog.findViewById(R.id.title);
                                                    TextView dlg_msg = myDialog.findViewById(R.id.message);
                                                    TextView dlg_TILL = myDialog.findViewById(R.id.lblTillNo);
                                                    TextView dlg_DateLastOpened = myDialog.findViewById(R.id.lblDateLastOpened);
                                                    TextView dlg_TimeLastOpened = myDialog.findViewById(R.id.lblTimeLastOpened);
                                                    TextView dlg_CashUpNo = myDialog.findViewById(R.id.lblCashUpNo);
                                                    TextView dlg_OpenFloat = myDialog.findViewById(R.id.lblOpenFloat);
                                                    TextView lblPreviousClosingFloat = myDialog.findViewById(R.id.lblPreviousClosingFloat);
                                                    TextView dlg_TillValues = myDialog.findViewById(R.id.lblTillValues);
                                                    TextView lblCashier = myDialog.findViewById(R.id.lblCashier);
                                                    TextView dlg_PayOuts = myDialog.findViewById(R.id.lblPayOuts);
                                                    ImageButton dlg_dismiss = myDialog.findViewById(R.id.btnClose);
                                                    dlg_dismiss.setOnClickListener(v -> myDialog.dismiss());

                                                    dlg_TILL.setText(Utils.fromHtml("<strong>" + myTill.TILLNO + "</strong>"));
                                                    dlg_DateLastOpened.setText(Utils.fromHtml("<strong>" + myTill.DATEOPEN + "</strong>"));
                                                    dlg_CashUpNo.setText(Utils.fromHtml("<strong>" + myTill.CASHUPNO + "</strong>"));
                                                    dlg_TimeLastOpened.setText(Utils.fromHtml("<strong>" + myTill.TIMEOPEN + "</strong>"));
                                                    dlg_OpenFloat.setText(Utils.fromHtml("<strong>" + Utils.formatDecimal(myTill.OPENFLOAT) + "</strong>"));
                                                    lblPreviousClosingFloat.setText(Utils.fromHtml("<strong>" + Utils.formatDecimal(myTill.OPENFLOAT) + "</strong>"));
                                                    lblCashier.setText(Utils.fromHtml("<strong>" + myTill.NAME + "</strong>"));
                                                    dlg_PayOuts.setText(Utils.fromHtml("<strong>" + Utils.formatDecimal(myTill.PAYOUTS) + "</strong>"));
                                                    // The shown till value is the opening float plus
                                                    // every tender total. For example, OPENFLOAT 100,
                                                    // CASH 250.50 and CREDITCARDS 40 with the rest zero
                                                    // give 390.50, which formatDecimal then formats.
                                                    dlg_TillValues.setText(Utils.fromHtml("<strong>" + Utils.formatDecimal(myTill.OPENFLOAT + myTill.CASH + myTill.CREDITCARDS + myTill.CHEQUES + myTill.TRANSFERS + myTill.Wallets + myTill.VOUCHERS + myTill.TENDERAMOUNT1 + myTill.TENDERAMOUNT2 + myTill.TENDERAMOUNT3 + myTill.TENDERAMOUNT4) + "</strong>"));
                                                    Button btnAutoClose = myDialog.findViewById(R.id.btnAutoClose);
                                                    String CurrentMessage = "This Till was not <strong>closed</strong> for the previous trading.<br/><br/>";
                                                    CurrentMessage += Message;

                                                    AppProfile myProfile = mProfile;
                                                    SysBranch myBranch = mBranch;
                                                    String myUserCode = myUser;
                                                    String myPWD = myPwd;
                                                    String myCurrentTillNo = TillNo;

                                                    // Auto-close prints the till report and then calls
                                                    // Utils.AutoClose. Printing runs asynchronously, so
                                                    // AutoClose starts before the report is sent. When
                                                    // AutoClose returns status "0", the dialog closes
                                                    // and the original sign-in is repeated with the
                                                    // captured arguments, so the till checks run again.
                                                    btnAutoClose.setOnClickListener(v -> {
                                                        PrintingTIllReport(myTill);

                                                        SparseArray<String> myStatus = Utils.AutoClose(myTill, myDB);

                                                        if(Utils.Number_Map_String(myStatus, 0).equalsIgnoreCase("0")){
                                                            myDialog.dismiss();
                                                            //refresh TILL status:
                                                            RegisterOnceService();
                                                            server_auth(myProfile, myBranch, myUserCode, myPWD, myCurrentTillNo);
                                                        }else{
                                                            dlg.ErrorDialog(Utils.Number_Map_String(myStatus, 1));
                                                        }
                                                    });

                                                    // System setting 104 "Y" titles the dialog "Cash
                                                    // Up", and any other value titles it "Continue
                                                    // Trading". The message is a fixed explanation
                                                    // followed by the message from the response.
                                                    if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 104).equalsIgnoreCase("Y")){
                                                        dlg_title.setText(Utils.fromHtml("Cash Up"));
                                                    }else {
                                                        dlg_title.setText(Utils.fromHtml("Continue Trading"));
                                                    }

                                                    dlg_msg.setText(Utils.fromHtml(CurrentMessage));

                                                    myDialog.setOnDismissListener(dialog -> { });

                                                    myDialog.show();
                                                }else{
                                                    dlg.ErrorDialog(Message);
                                                    RegisterOnceService();
                                                }
                                                break;
                                            default:
                                                dlg.ErrorDialog(Message);
                                                RegisterOnceService();
                                                break;
                                        }
                                    }else {
                                        dlg.ErrorDialog(Message);
                                        //refresh user-profiles:
                                        RegisterOnceService();
                                    }
                                }
                                // The fields are cleared after every response, including when the
                                // handler throws; onError does the same.
                                edUser.setText("");
                                edPassword.setText("");
                            }catch (Exception ex) {
                                edUser.setText("");
                                edPassword.setText("");
                                //refresh user-profiles:
                                RegisterOnceService();
                            }
                            // Hides the status text once the response has been handled.
                            dlg.StatusView(false, "");
                        }

                        // A failure in the callable ends here: the fields are cleared, the one-off
                        // work is re-registered, the status text is hidden and the error's message
                        // is shown.
                        @Override
                        public void onError(Throwable e) {
                            edUser.setText("");
                            edPassword.setText("");
                            //refresh user-profiles:
                            RegisterOnceService();
                            dlg.StatusView(false, "");
                            dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Builds the till report on an io thread from the till, its branch and the payouts of its
     * cash-up, then sends it on the main thread to the printer chosen by PRINTER_DEVICE. A null
     * till, or a failure while building, leaves an empty buffer, and an empty buffer prints
     * nothing.
     */
    private void PrintingTIllReport(POSTillMaster myDOC) {
        curActivity.dlg.StatusView(true, "Printing Till Report...");
        //BG-TASK:
        Observable
                .fromCallable(() -> {
                    StringBuilder buffer = new StringBuilder();

                    if(myDOC != null) {
                        try {
                            SysBranch mBranch = myDB.getSysBranch(myDOC.CO, myDOC.Branch);
                            // Payouts are selected by CO, branch, till number and the till's
                            // CASHUPNO, so only the current cash-up's payouts go into the report.
                            List<POSPayout> payouts = DOCDB.searchPOSPayouts(myDOC.CO, myDOC.Branch, myDOC.TILLNO, myDOC.CASHUPNO, new HashMap<>(), "", 0, 0);


                            return myPrinter.MyTillReport(myDB, myDOC, mBranch, payouts);
                        } catch (Exception ex) {
                            ex.fillInStackTrace();
                        }
                    }
                    return buffer;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StringBuilder>() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onNext(StringBuilder bill_buffer) {
                        curActivity.dlg.StatusView(false, "");
                        if(bill_buffer != null) {
                            if(!bill_buffer.toString().isEmpty()) {
                                try {
                                    // There is one case per printer kind. Each prints the same
                                    // text and, when the printer returns status "0" and
                                    // ASK_TO_CUT_SLIP is set, shows the same cut prompt. A failed
                                    // print shows nothing, and a thrown exception shows its
                                    // message.
                                    switch (PRINTER_DEVICE.toUpperCase()) {
                                        case "NET":
                                            SparseArray<String> mStatus_net = myPrinter.Print_Raw_Slip(bill_buffer.toString());

                                            if(Utils.Number_Map_String(mStatus_net, 0).equalsIgnoreCase("0")){
                                                if(ASK_TO_CUT_SLIP){
                                                    dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                                    dialog_view.setContentView(R.layout.dialog_icon_button1);
                                                    TextView dlg_msg = dialog_view.findViewById(R.id.message);
                                                    TextView dlg_title = dialog_view.findViewById(R.id.title);
                                                    ImageButton dlg_close = dialog_view.findViewById(R.id.btnClose);
                                                    Button dlg_yes = dialog_view.findViewById(R.id.btnYes);
                                                    dlg_yes.setText("[OK]");

                                                    dlg_close.setOnClickListener(v -> dialog_view.dismiss());

                                                    dlg_yes.setOnClickListener(v -> dialog_view.dismiss());

                                                    dlg_title.setText(Html.fromHtml("Receipt!!"));
                                                    dlg_msg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                                    dialog_view.show();
                                                }
                                            }
                                            break;
                                        case "USB":
                                            // USB printing names the job "CASH_" followed by the
                                            // till's COFTILLNO.
                                            SparseArray<String> myStatus = myPrinter.printUsb("CASH_" + myDOC.COFTILLNO, bill_buffer.toString());
                                            if(Utils.Number_Map_String(myStatus, 0).equalsIgnoreCase("0")){
                                                if(ASK_TO_CUT_SLIP){
                                                    dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                                    dialog_view.setContentView(R.layout.dialog_icon_button1);
                                                    TextView dlg_msg = dialog_view.findViewById(R.id.message);
                                                    TextView dlg_title = dialog_view.findViewById(R.id.title);
                                                    ImageButton dlg_close = dialog_view.findViewById(R.id.btnClose);
                                                    Button dlg_yes = dialog_view.findViewById(R.id.btnYes);
                                                    dlg_yes.setText("[OK]");

                                                    dlg_close.setOnClickListener(v -> dialog_view.dismiss());

                                                    dlg_yes.setOnClickListener(v -> dialog_view.dismiss());

                                                    dlg_title.setText(Html.fromHtml("Receipt!!"));
                                                    dlg_msg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                                    dialog_view.setOnDismissListener(dialog -> { });
                                                    dialog_view.show();
                                                }
                                            }
                                            break;
                                        case "SERIAL":
                                            SparseArray<String> mStatus = myPrinter.printSerial(bill_buffer.toString());
                                            if(Utils.Number_Map_String(mStatus, 0).equalsIgnoreCase("0")){
                                                if(ASK_TO_CUT_SLIP){
                                                    dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                                    dialog_view.setContentView(R.layout.dialog_icon_button1);
                                                    TextView dlg_msg = dialog_view.findViewById(R.id.message);
                                                    TextView dlg_title = dialog_view.findViewById(R.id.title);
                                                    ImageButton dlg_close = dialog_view.findViewById(R.id.btnClose);
                                                    Button dlg_yes = dialog_view.findViewById(R.id.btnYes);
                                                    dlg_yes.setText("[OK]");

                                                    dlg_close.setOnClickListener(v -> dialog_view.dismiss());

                                                    dlg_yes.setOnClickListener(v -> dialog_view.dismiss());

                                                    dlg_title.setText(Html.fromHtml("Receipt!!"));
                                                    dlg_msg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                                    dialog_view.setOnDismissListener(dialog -> { });
                                                    dialog_view.show();
                                                }
                                            }
                                            break;
                                        case "BT":
                                            // getBytes() without a charset encodes the text for
                                            // the Bluetooth printer in the platform default
                                            // encoding.
                                            byte[] bill_buffer_BT = bill_buffer.toString().getBytes();
                                            SparseArray<String> printStatus = myPrinter.BTPrintData(bill_buffer_BT);
                                            if(Utils.Number_Map_String(printStatus, 0).equalsIgnoreCase("0")){
                                                if(ASK_TO_CUT_SLIP){
                                                    dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                                    dialog_view.setContentView(R.layout.dialog_icon_button1);
                                                    TextView dlg_msg = dialog_view.findViewById(R.id.message);
                                                    TextView dlg_title = dialog_view.findViewById(R.id.title);
                                                    ImageButton dlg_close = dialog_view.findViewById(R.id.btnClose);
                                                    Button dlg_yes = dialog_view.findViewById(R.id.btnYes);
                                                    dlg_yes.setText("[OK]");

                                                    dlg_close.setOnClickListener(v -> dialog_view.dismiss());

                                                    dlg_yes.setOnClickListener(v -> dialog_view.dismiss());

                                                    dlg_title.setText(Html.fromHtml("Receipt!!"));
                                                    dlg_msg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                                    dialog_view.setOnDismissListener(dialog -> { });
                                                    dialog_view.show();
                                                }
                                            }
                                            break;
                                        case "SUNMI":
                                            SparseArray<String> mStatus_SUNMI = myPrinter.Print_woyou_raw(bill_buffer.toString());
                                            if(Utils.Number_Map_String(mStatus_SUNMI, 0).equalsIgnoreCase("0")){
                                                if(ASK_TO_CUT_SLIP){
                                                    dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                                    dialog_view.setContentView(R.layout.dialog_icon_button1);
                                                    TextView dlg_msg = dialog_view.findViewById(R.id.message);
                                                    TextView dlg_title = dialog_view.findViewById(R.id.title);
                                                    ImageButton dlg_close = dialog_view.findViewById(R.id.btnClose);
                                                    Button dlg_yes = dialog_view.findViewById(R.id.btnYes);
                                                    dlg_yes.setText("[OK]");

                                                    dlg_close.setOnClickListener(v -> dialog_view.dismiss());

                                                    dlg_yes.setOnClickListener(v -> dialog_view.dismiss());

                                                    dlg_title.setText(Html.fromHtml("Receipt!!"));
                                                    dlg_msg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                                    dialog_view.setOnDismissListener(dialog -> { });
                                                    dialog_view.show();
                                                }
                                            }
                                            break;
                                    }
                                }catch (Exception ex){
                                    curActivity.dlg.ErrorDialog(ex.getMessage());
                                }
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
     * Removes this device's local setup and returns Status "XX" to the caller, the same exit code
     * that launchActivity passes on. The clearing runs on an io thread, and any exception becomes
     * an X-NULL response carrying its message.
     */
    void UnlinkDevice(){
        dlg.StatusView(true, "Unlinking...");
        //BG-TASK:
        Observable
            .fromCallable(() -> {
            SparseArray<String> mRespData = new SparseArray<>();

            try {
                // Only when there is a current profile are its CO's parameters, the users, logs,
                // notifications and triggers cleared and the device's till registration reset.
                // Profiles are cleared last, after the one-off work is re-registered.
                if(GENESIS.CurrentProfile != null) {
                    //clear parameters:
                    myDB.clearAppParams(GENESIS.CurrentProfile.CO);
                    //clear users:
                    myDB.clearSysUser();
                    //[SYSTEM RELEATED] clear logs:
                    myDB.clearAppLogs();
                    //[SYSTEM RELEATED] clear notifications:
                    myDB.clearAppNotifications();
                    //[SYSTEM RELEATED] clear trigger:
                    myDB.clearAppTriggers();
                    //clear till:
                    if (GENESIS.TILL_PROFILE == null || GENESIS.TILL_PROFILE.TillNo.isEmpty()) {
                        // Reached only when there is no registration or its till number is empty;
                        // otherwise the existing object is reused. Either way the till, scale and
                        // port are then emptied while CO, branch and device id are kept, and the
                        // result is saved and logged.
                        GENESIS.TILL_PROFILE = new SysTillReg();
                    }
                    GENESIS.TILL_PROFILE.CO = GENESIS.CurrentProfile.CO;
                    GENESIS.TILL_PROFILE.Branch = GENESIS.CurrentProfile.BRANCH;
                    GENESIS.TILL_PROFILE.TillNo = "";
                    GENESIS.TILL_PROFILE.AttachScale = "";
                    GENESIS.TILL_PROFILE.PortNo = "";
                    GENESIS.TILL_PROFILE.TillMacID = GENESIS.DEVICE_ID;
                    myDB.updateSysTillReg(GENESIS.TILL_PROFILE);
                    //log:
                    myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "TILLREG", "UPDATE", "", "", "", "", "", GENESIS.DEVICE_ID, "");
                    //refresh user-profiles:
                    RegisterOnceService();
                    //[SYSTEM RELEATED] clear user-profiles:
                    myDB.clearAppProfiles();
                }
                // CurrentProfile is cleared even when there was none, so GENESIS no longer points
                // at the unlinked profile.
                GENESIS.CurrentProfile = null;

                mRespData.put(0, "0");
                mRespData.put(1, "Done");

                return mRespData;
            }catch (Exception ex){
                mRespData.put(0, "X-NULL");
                mRespData.put(1, ex.getMessage());

                return mRespData;
            }
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) { }

            @Override
            public void onNext(SparseArray<String> mRespData) {
                try {
                    String Status = Utils.Number_Map_String(mRespData, 0);
                    String Message = Utils.Number_Map_String(mRespData, 1);

                    if(!Status.isEmpty()) {
                        switch (Status) {
                            // Only "0" finishes the activity. Any other status shows the message
                            // and leaves the sign-in form open with empty fields.
                            case "0":
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("Status", "XX");
                                curActivity.setResult(RESULT_OK, returnIntent);
                                curActivity.finish();
                                break;
                            default:
                                dlg.ErrorDialog(Message);
                                break;
                        }
                    }else{
                        dlg.ErrorDialog(Message);
                    }
                    edUser.setText("");
                    edPassword.setText("");
                    dlg.StatusView(false, "");
                }catch (Exception ex){
                    dlg.StatusView(false, "");

                    edUser.setText("");
                    edPassword.setText("");
                    dlg.ErrorDialog(ex.getMessage());
                    dlg.StatusView(false, "");
                }
            }

            // An error from the callable itself hides the status text, clears the fields and shows
            // the message without finishing.
            @Override
            public void onError(Throwable e) {
                dlg.StatusView(false, "");
                edUser.setText("");
                edPassword.setText("");
                dlg.ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
