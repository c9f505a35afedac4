/*
 * Lets the operator link this device to a server profile by typing a shop code or customer number,
 * scanning a JSON QR code, or using a manual-entry screen, and then saves the resulting
 * AppProfile. onCreate must call INI before loadMain_Controls, because INI sets the flags
 * (askforDebtor, use_shopcode, PROFILE) that decide which input rows are shown and prefilled.
 * Typed input goes through Setup, which validates the fields and hands off to server_register.
 * server_register runs the network work on an RxJava io thread and returns a SparseArray keyed by
 * small integers, which onNext reads on the main thread to build and store the profile. Every
 * success path deletes the cache and finishes with result extra "Status" = "XX", while Out
 * finishes with "x". The network status label is drawn once by IniStatus and then kept current by
 * networkStatusReceiver, and a second screen, if present, mirrors the current profile through
 * updateDisplays.
 */
package za.co.melsania.genesissystems.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.model.SysCardDevice;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

public class SetupActivity extends MyAppActivity {
    private static final Logger log = LoggerFactory.getLogger(SetupActivity.class);

    /**
     * Created in onCreate and closed in onDestroy; used both for saving the AppProfile and for
     * storing the card devices fetched during shop-code registration.
     */
    hubDB myDB;
    /**
     * Non-null only once SetupSecondaryDisplay has found more than one display;
     * CloseSecondaryDisplay unregisters it.
     */
    private DisplayManager.DisplayListener displayListener;
    /**
     * Profile handed in through the "PROFILE" intent extra and used to prefill the form; a scanned
     * or manual JSON code with database details creates it when it is null and overwrites its
     * fields.
     */
    private AppProfile PROFILE;
    private DisplayManager displayManager;
    private TextView vwNetworkStatus;
    /**
     * Set to this in onCreate before anything else runs, so every callback below reaches the
     * activity's dlg, lcd and result methods through it.
     */
    private MyAppActivity curActivity;

    /**
     * Form fields read by Setup; they are assigned in loadMain_Controls, so Setup must not run
     * before that method has completed.
     */
    private TextInputEditText edtClient, edtCO, edtBranch, edtS2SCode, edtDebtorAccount;
    private Spinner spProtocol;
    /**
     * Fallback profile group: it is passed to shop-code validation and replaces an empty key 13 in
     * the server response.
     */
    String DEF_PROFILE_GROUP = "";
    /**
     * True only when GENESIS.CURRENT_APPID equals "GENONLINEORDERS" (case-insensitive); it shows
     * the debtor row and makes that field mandatory in Setup.
     */
    private boolean askforDebtor = false;
    /**
     * Chooses the mode: true asks for a shop code and validates with ValidateClientShopCode, false
     * asks for a customer number and validates with ValidateClient. The caller can override it
     * with the "USE_SHOPCODE" extra.
     */
    private boolean use_shopcode = true;
    /**
     * The default true is replaced in onCreate by whether system setting 904 reads "Y", before
     * SetupSecondaryDisplay checks it.
     */
    private boolean activate_secondary_screen = true;

    /**
     * Presentation on the external display; SetupSecondaryDisplay replaces it when the target
     * display id changes and clears it when only one display remains.
     */
    private SubDisplayActivity presentation;

    /**
     * Works out a one-off status code off the main thread and paints vwNetworkStatus from it.
     * Later changes come from networkStatusReceiver, which uses the same three looks.
     */
    void IniStatus() {
        if (vwNetworkStatus != null) {
            // Result codes: 0 means no network, 1 means a network but GENESIS.connection is
            // missing or not online, 2 means the connection reports online, and -1 means the check
            // threw.
            Observable.fromCallable(() -> {
                        boolean proceed;
                        try {
                            proceed = Utils.isNetworkConnected(curActivity);

                            if (proceed) {
                                // A null connection still counts as "Connected" (1), because only
                                // the device network was confirmed.
                                if (GENESIS.connection == null) {
                                    return 1;
                                } else {
                                    if (GENESIS.connection.IsOnline()) {
                                        return 2;
                                    } else {
                                        return 1;
                                    }
                                }
                            } else {
                                return 0;
                            }
                        } catch (Exception e) {
                            // The exception is not shown to the user; -1 falls into the default
                            // branch below and is painted as Offline.
                            e.fillInStackTrace();
                            return -1;
                        }
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Integer>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull Integer result) {
                            // Clears any status overlay first, so a pending "Connecting..." view
                            // does not stay over the result.
                            curActivity.dlg.StatusView(false, "");
                            try {
                                switch (result) {
                                    case 1:
                                        vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_32), null, null);
                                        vwNetworkStatus.setText("Connected");
                                        vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorAccent));
                                        break;
                                    case 2:
                                        vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_ok_32), null, null);
                                        vwNetworkStatus.setText("* Online *");
                                        vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorGreen));
                                        break;
                                    // Covers both 0 (no network) and -1 (check failed), so any
                                    // error shows as Offline.
                                    default:
                                        vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_error_32), null, null);
                                        vwNetworkStatus.setText("Offline");
                                        vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorRed));
                                        break;
                                }
                            } catch (Exception e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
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
        }
    }

    /**
     * Cancel path: finishes with RESULT_OK and "Status" = "x", which callers can tell apart from
     * the "XX" that every successful save returns.
     */
    void Out() {
        Intent intent = new Intent();
        intent.putExtra("Status", "x");
        curActivity.setResult(RESULT_OK, intent);
        curActivity.finish();
    }

    void DebtorCheck() {
        // Recomputed each time INI runs; it must run before loadMain_Controls, which reads the
        // flag to show or hide the debtor row.
        askforDebtor = "GENONLINEORDERS".equalsIgnoreCase(GENESIS.CURRENT_APPID);
    }

    /**
     * Reads the launch extras into fields, re-initialises GENESIS when it reports a restart is
     * needed, then sets askforDebtor. Keys that are absent leave the field defaults in place.
     */
    void INI() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("PROFILE")) {
                PROFILE = (AppProfile) extras.get("PROFILE");
            }

            if (extras.containsKey("USE_SHOPCODE")) {
                use_shopcode = extras.getBoolean("USE_SHOPCODE");
            }

            if (extras.containsKey("PROFILE_GROUP")) {
                DEF_PROFILE_GROUP = extras.getString("PROFILE_GROUP");
            }
        }

        // Re-initialising with the current app id and module restores global state before the
        // settings and connection are used further down.
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
        }

        DebtorCheck();
    }

    /**
     * Opens a presentation on the second display when one exists and registers a listener that
     * refreshes its content when displays come, go or change.
     */
    void SetupSecondaryDisplay() {

        if (activate_secondary_screen) {
            displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();
                // With one display the method only tears down an old presentation; no listener is
                // registered in that case.
                if (displays.length > 1) {
                    // Register a DisplayListener to handle changes to the displays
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
                    // A null handler makes the listener callbacks run on the looper of the calling
                    // thread, which here is the main thread, so updateDisplays can touch views.
                    displayManager.registerDisplayListener(displayListener, null);

                    // Index 1 is taken as the external display; when three or more displays exist,
                    // the others are ignored.
                    Display display = displays[1]; // Assume external display is the second one

                    // The presentation is kept when it already targets the same display id, and is
                    // dismissed and rebuilt only when the id differs.
                    if (presentation == null) {
                        presentation = new SubDisplayActivity(this, display);
                        presentation.show();
                    } else if (presentation.getDisplay().getDisplayId() != display.getDisplayId()) {
                        presentation.dismiss();
                        presentation = new SubDisplayActivity(this, display);
                        presentation.show();
                    }
                } else if (presentation != null) {
                    presentation.dismiss();
                    presentation = null;
                }
            }
        }
    }

    /**
     * Each teardown step has its own try, so a failure while dismissing the presentation still
     * lets the listener be unregistered.
     */
    void CloseSecondaryDisplay() {
        try {
            if (presentation != null) {
                presentation.dismiss();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        try {
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    // Refreshes the secondary display and the LCD with the current profile
    private void updateDisplays() {
        try {
            // Two cases: with a current profile the title shows its name and shop code, without
            // one only "Welcome" is shown, on both the presentation and the LCD.
            if (GENESIS.CurrentProfile != null) {
                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            String strTitle, strS2SCode;

                            // Example: Name "Main St" and S2SCODE "A1" give the HTML "Welcome To
                            // Main St<br/>Shop Code: <b>A1</b>" before it is rendered by
                            // Utils.fromHtml.
                            strTitle = "Welcome To " + GENESIS.CurrentProfile.Name;
                            strS2SCode = strTitle + "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";

                            presentation.updateTitle(Utils.fromHtml(strS2SCode));

                            // The image URL is pushed only when system setting 905 reads "Y";
                            // otherwise the presentation keeps whatever image it already had.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }

                            // show is called again after each update, so a presentation that was
                            // hidden becomes visible whenever the displays are refreshed.
                            presentation.show();
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }

                // The LCD gets two lines with a profile, for example {"Welcome", "Shop: A1"}, and
                // a single "Welcome" line without one.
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
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }

                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
            }
        } catch (Exception e) {
            // Any failure here, including a null lcd, is caught, so onResume and the display
            // callbacks never crash on it.
            e.fillInStackTrace();
        }
    }

    /**
     * Header title comes from the app_name string rendered as HTML; the power button leaves
     * through Out, the same cancel path as Back.
     */
    void loadHeader_Controls() {
        ImageView btnPower = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);

        txtHeader.setText(Utils.fromHtml(curActivity.getResources().getString(R.string.app_name)));

        btnPower.setOnClickListener(view -> Out());
    }

    /**
     * Binds the form, shows either the shop-code row or the client/protocol rows, prefills from
     * PROFILE, and wires the scan, manual-entry and submit actions. It depends on INI having set
     * PROFILE, use_shopcode and askforDebtor.
     */
    void loadMain_Controls() {
        Button btnOk = findViewById(R.id.btnOk);

        FloatingActionButton btnScanQr = findViewById(R.id.btnScanQR), btnManual = findViewById(R.id.btnManual);

        vwNetworkStatus = findViewById(R.id.vwNetworkStatus);

        edtClient = findViewById(R.id.edtClient);
        // Tapping the field opens the app's full-screen keyboard; its callback returns key 0 =
        // result code, 1 = error message, 2 = the text entered.
        edtClient.setOnClickListener(view -> {
            try {
                Utils.OpenFullKeyboard(curActivity, edtClient, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> response) {

                        String code = Utils.Number_Map_String(response, 0);
                        String msg = Utils.Number_Map_String(response, 1);
                        String strValue = Utils.Number_Map_String(response, 2);

                        // Only code "0" writes the value back; any other code shows the message
                        // from key 1 and leaves the field unchanged.
                        if (code.equalsIgnoreCase("0")) {
                            edtClient.setText(strValue);
                        } else {
                            dlg.ErrorDialog(msg);
                        }
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }
                });
            } catch (Exception e) {
                dlg.ErrorDialog(e.getMessage());
            }
        });

        // Same keyboard pattern as edtClient, but this row is hidden in both modes and is filled
        // only from PROFILE or a scan.
        edtCO = findViewById(R.id.edtCO);
        edtCO.setOnClickListener(view -> {
            try {
                Utils.OpenFullKeyboard(curActivity, edtCO, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> response) {

                        String code = Utils.Number_Map_String(response, 0);
                        String msg = Utils.Number_Map_String(response, 1);
                        String strValue = Utils.Number_Map_String(response, 2);

                        if (code.equalsIgnoreCase("0")) {
                            edtCO.setText(strValue);
                        } else {
                            dlg.ErrorDialog(msg);
                        }
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }
                });
            } catch (Exception e) {
                dlg.ErrorDialog(e.getMessage());
            }
        });

        // Same keyboard pattern; the branch row is also hidden in both modes.
        edtBranch = findViewById(R.id.edtBranch);
        edtBranch.setOnClickListener(view -> {
            try {
                Utils.OpenFullKeyboard(curActivity, edtBranch, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> response) {

                        String code = Utils.Number_Map_String(response, 0);
                        String msg = Utils.Number_Map_String(response, 1);
                        String strValue = Utils.Number_Map_String(response, 2);

                        if (code.equalsIgnoreCase("0")) {
                            edtBranch.setText(strValue);
                        } else {
                            dlg.ErrorDialog(msg);
                        }
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }
                });
            } catch (Exception e) {
                dlg.ErrorDialog(e.getMessage());
            }
        });

        // Name field is local; its row is visible only when a PROFILE was passed in.
        TextInputEditText edtName = findViewById(R.id.edtName);
        edtName.setOnClickListener(view -> {
            try {
                Utils.OpenFullKeyboard(curActivity, edtName, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> response) {

                        String code = Utils.Number_Map_String(response, 0);
                        String msg = Utils.Number_Map_String(response, 1);
                        String strValue = Utils.Number_Map_String(response, 2);

                        if (code.equalsIgnoreCase("0")) {
                            edtName.setText(strValue);
                        } else {
                            dlg.ErrorDialog(msg);
                        }
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }
                });
            } catch (Exception e) {
                dlg.ErrorDialog(e.getMessage());
            }
        });

        // The keyboard listener for this field is attached further down, after prefilling, because
        // its callback calls Setup straight away.
        edtS2SCode = findViewById(R.id.edtS2SCode);

        // ---------------------------------------------------
        View vwDebtorAccount = findViewById(R.id.vwDebtorAccount);
        View vwName = findViewById(R.id.vwName);
        View vwS2SCode = findViewById(R.id.vwS2SCode);
        View vwCO = findViewById(R.id.vwCO);
        View vwBranch = findViewById(R.id.vwBranch);
        View vwProtocol = findViewById(R.id.vwProtocol);
        View vwClient = findViewById(R.id.vwClient);
        // ---------------------------------------------------
        edtDebtorAccount = findViewById(R.id.edtDebtorAccount);
        // ---------------------------------------------------
        spProtocol = findViewById(R.id.spProtocol);
        spProtocol.setSelection(1);
        // ---------------------------------------------------

        if (askforDebtor) {
            vwDebtorAccount.setVisibility(View.VISIBLE);
        } else {
            vwDebtorAccount.setVisibility(View.GONE);
        }

        // Shop-code mode shows only the shop-code row; client mode shows the customer number and
        // protocol rows. Company and branch rows stay hidden either way.
        if (use_shopcode) {
            vwS2SCode.setVisibility(View.VISIBLE);
            vwClient.setVisibility(View.GONE);
            vwProtocol.setVisibility(View.GONE);
            vwBranch.setVisibility(View.GONE);
            vwCO.setVisibility(View.GONE);

            edtS2SCode.requestFocus();
        } else {
            vwS2SCode.setVisibility(View.GONE);
            vwClient.setVisibility(View.VISIBLE);
            vwProtocol.setVisibility(View.VISIBLE);
            vwBranch.setVisibility(View.GONE);
            vwCO.setVisibility(View.GONE);

            edtClient.requestFocus();
        }

        if (PROFILE != null) {
            edtClient.setText(PROFILE.ServerCode);
            edtS2SCode.setText(PROFILE.S2SCODE);
            edtCO.setText(PROFILE.CO);
            edtBranch.setText(PROFILE.BRANCH);
            edtDebtorAccount.setText(PROFILE.Account);

            if ("https://".equalsIgnoreCase(PROFILE.ServerProtocol)) {
                spProtocol.setSelection(1);
            } else {
                spProtocol.setSelection(0);
            }

            edtName.setText(PROFILE.Name);
            vwName.setVisibility(View.VISIBLE);
        } else {
            vwName.setVisibility(View.GONE);
        }

        // Unlike the other fields, confirming a shop code on the keyboard submits at once by
        // calling Setup, so one entry is enough to register.
        edtS2SCode.setOnClickListener(view -> {
            try {
                Utils.OpenFullKeyboard(curActivity, edtS2SCode, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> response) {

                        String code = Utils.Number_Map_String(response, 0);
                        String msg = Utils.Number_Map_String(response, 1);
                        String strValue = Utils.Number_Map_String(response, 2);

                        if (code.equalsIgnoreCase("0")) {
                            edtS2SCode.setText(strValue);
                            Setup();
                        } else {
                            dlg.ErrorDialog(msg);
                        }
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }
                });
            } catch (Exception e) {
                dlg.ErrorDialog(e.getMessage());
            }
        });

        btnOk.setOnClickListener(view -> Setup());

        // A hardware Enter key press on the customer number field also submits; returning true
        // stops the key from reaching other handlers.
        edtClient.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                Setup();
                return true;
            }

            return false;
        });

        // Manual entry hands over the current PROFILE (possibly null); its reply is handled by
        // launchActivity below, which accepts the same JSON as a QR scan.
        btnManual.setOnClickListener(view -> {
            Intent intent = new Intent(curActivity, ManualProfileActivity.class);
            intent.putExtra("PROFILE", PROFILE);
            launchActivity.launch(intent);
        });

        // Scanning is limited to QR by BARCODE_FORMATS set in onCreate; results arrive in the scan
        // listener below.
        btnScanQr.setOnClickListener(view -> curActivity.ScanBarcode());

        // A scan must be a JSON object; empty scans are ignored. An empty APPID is accepted as
        // matching the current app.
        curActivity.setOnScanListener((strValue, strCode) -> {
            if (!strValue.isEmpty()) {
                if (Utils.isJSONValid(strValue)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(strValue);
                        String strS2SCode, strPROFILE_GROUP, strCO, strServerCode, strClient, strAppID, strBranch, strProtocol, strName, strLocalServer, strPrimary_DB_HOST, strPrimary_DB_PORT, strPrimary_DB_USER, strPrimary_DB_PWD, strPrimary_DB_NAME;

                        strS2SCode = Utils.JSON_String(jsonResponse, "SHOP_CODE");
                        strCO = Utils.JSON_String(jsonResponse, "CO");
                        strBranch = Utils.JSON_String(jsonResponse, "BRANCH");
                        strPROFILE_GROUP = Utils.JSON_String(jsonResponse, "PROFILE_GROUP");
                        strServerCode = Utils.JSON_String(jsonResponse, "SERVER_CODE");
                        strClient = Utils.JSON_String(jsonResponse, "ACCOUNT");
                        strAppID = Utils.JSON_String(jsonResponse, "APPID");
                        strProtocol = Utils.JSON_String(jsonResponse, "LOCALPROTOCOL");
                        strName = Utils.JSON_String(jsonResponse, "NAME");
                        strLocalServer = Utils.JSON_String(jsonResponse, "LOCALSERVER");

                        strPrimary_DB_HOST = Utils.JSON_String(jsonResponse, "PRIMARY_DB_HOST");
                        strPrimary_DB_PORT = Utils.JSON_String(jsonResponse, "PRIMARY_DB_PORT");
                        strPrimary_DB_USER = Utils.JSON_String(jsonResponse, "PRIMARY_DB_USER");
                        strPrimary_DB_PWD = Utils.JSON_String(jsonResponse, "PRIMARY_DB_PWD");
                        strPrimary_DB_NAME = Utils.JSON_String(jsonResponse, "PRIMARY_DB_NAME");

                        if (strAppID.equalsIgnoreCase(GENESIS.CURRENT_APPID) || strAppID.isEmpty()) {
                            // Without both a database host and a name the code only carries server
                            // details: the form is filled and Setup validates online. With both,
                            // the profile is saved directly without contacting the server.
                            if ((strPrimary_DB_HOST.isEmpty()) || (strPrimary_DB_NAME.isEmpty())) {
                                edtClient.setText(strServerCode);
                                edtDebtorAccount.setText(strClient);

                                if ("https://".equalsIgnoreCase(strProtocol)) {
                                    spProtocol.setSelection(1);
                                } else {
                                    spProtocol.setSelection(0);
                                }

                                Setup();
                            } else {
                                // An existing PROFILE is reused rather than replaced, so its RecID
                                // decides below whether the save inserts or updates by id.
                                if (PROFILE == null) {
                                    PROFILE = new AppProfile();
                                }

                                PROFILE.AppID = GENESIS.CURRENT_APPID;
                                PROFILE.CO = strCO;
                                PROFILE.BRANCH = strBranch;
                                PROFILE.S2SCODE = strS2SCode;
                                PROFILE.PROFILE_GROUP = strPROFILE_GROUP;
                                PROFILE.ServerCode = strServerCode;
                                PROFILE.Account = strClient;
                                PROFILE.Name = strName;
                                PROFILE.ServerHost = strLocalServer;
                                PROFILE.ServerProtocol = strProtocol;
                                PROFILE.Primary_DB_HOST = strPrimary_DB_HOST;
                                PROFILE.Primary_DB_PORT = strPrimary_DB_PORT;
                                PROFILE.Primary_DB_USER = strPrimary_DB_USER;
                                PROFILE.Primary_DB_PWD = strPrimary_DB_PWD;
                                PROFILE.Primary_DB_NAME = strPrimary_DB_NAME;
                                PROFILE.DTOUSER = "SYS";

                                // A RecID of zero or less goes through updateAppProfile; a
                                // positive one goes through updateAppProfile_ID.
                                if (PROFILE.RecID <= 0) {
                                    if (myDB.updateAppProfile(PROFILE)) {
                                        // Success clears the cache and finishes with "XX", the
                                        // same result as an online registration.
                                        Utils.deleteCache(curActivity);
                                        Intent intent = new Intent();
                                        intent.putExtra("Status", "XX");
                                        curActivity.setResult(RESULT_OK, intent);
                                        curActivity.finish();
                                    } else {
                                        // On a failed save the scanned server code, account and
                                        // protocol are left in the form, so the user can retry
                                        // through Setup.
                                        edtClient.setText(strServerCode);
                                        edtDebtorAccount.setText(strClient);

                                        if ("https://".equalsIgnoreCase(strProtocol)) {
                                            spProtocol.setSelection(1);
                                        } else {
                                            spProtocol.setSelection(0);
                                        }

                                        dlg.ErrorDialog("Failed To Save App Profile!!");
                                    }
                                } else {
                                    if (myDB.updateAppProfile_ID(PROFILE)) {
                                        Utils.deleteCache(curActivity);
                                        Intent intent = new Intent();
                                        intent.putExtra("Status", "XX");
                                        curActivity.setResult(RESULT_OK, intent);
                                        curActivity.finish();
                                    } else {
                                        edtClient.setText(strServerCode);
                                        edtDebtorAccount.setText(strClient);

                                        if ("https://".equalsIgnoreCase(strProtocol)) {
                                            spProtocol.setSelection(1);
                                        } else {
                                            spProtocol.setSelection(0);
                                        }

                                        dlg.ErrorDialog("Failed To Save App Profile!!");
                                    }
                                }
                            }
                        } else {
                            dlg.ErrorDialog("Sorry, Code Is Not For The App.");
                        }
                    } catch (Exception e) {
                        dlg.ErrorDialog(e.getMessage());
                    }
                } else {
                    dlg.ErrorDialog("Sorry, Invalid QR Code");
                }
            }
        });

        // Draws the initial network label now that vwNetworkStatus is bound; IniStatus does
        // nothing while that view is null.
        IniStatus();

        // Focus is set again at the end because the prefill and listener setup above can move it
        // away from the mode's main field.
        if (use_shopcode) {
            edtS2SCode.requestFocus();
        } else {
            edtClient.requestFocus();
        }
    }

    /**
     * Reads and trims every field, checks the mode's required field and the debtor account when
     * askforDebtor is set, and then starts server_register. A failed check marks the field and
     * returns without any network call.
     */
    void Setup() {
        try {
            String strValue, strProtocol, strClient, strCO, strBranch, strDebtorAccount;

            // requireNonNull throws when a field has no Editable; the catch below turns that into
            // an error dialog.
            strValue = Objects.requireNonNull(edtS2SCode.getText()).toString().trim();
            strClient = Objects.requireNonNull(edtClient.getText()).toString().trim();
            strCO = Objects.requireNonNull(edtCO.getText()).toString().trim();
            strBranch = Objects.requireNonNull(edtBranch.getText()).toString().trim();
            strDebtorAccount = Objects.requireNonNull(edtDebtorAccount.getText()).toString().trim();
            // The protocol is taken from the spinner's selected label through Utils.StripCode,
            // whatever it yields, and is sent to the server unchanged.
            strProtocol = Utils.StripCode(spProtocol.getSelectedItem().toString());

            // Only the field for the current mode is required; for example, in shop-code mode an
            // empty customer number is allowed.
            if (use_shopcode) {
                if (strValue.isEmpty()) {
                    edtS2SCode.setError("Please enter Shop Code!!");
                    edtS2SCode.requestFocus();
                    return;
                }
            } else {
                if (strClient.isEmpty()) {
                    edtClient.setError("Please enter Customer Number!!");
                    edtClient.requestFocus();
                    return;
                }
            }

            if (askforDebtor) {
                if (strDebtorAccount.isEmpty()) {
                    edtDebtorAccount.setError("Please enter Debtor Account!!");
                    edtDebtorAccount.requestFocus();
                    return;
                }
            }

            // server_register replaces this text with "Authenticating..." right away; onNext or
            // onError of that call hides the overlay.
            dlg.StatusView(true, "<b>Connecting...</b>");

            server_register(strProtocol, strValue, strClient, strCO, strBranch, strDebtorAccount);
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        try {

            // Restricts the shared scanner to QR codes, which the scan listener expects to hold
            // JSON.
            BARCODE_FORMATS = "QR";

            curActivity = this;

            if (myDB == null) {
                myDB = new hubDB(curActivity);
            }

            Binding();
            INI();

            activate_secondary_screen = (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y"));
            SetupSecondaryDisplay();

            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }

        // Called outside the try above, so it runs even when the screen setup failed partway.
        RegisterRabbitMQ();

        // Handle back button press
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later Back is also routed through the dispatcher to Out, which gives
            // the same "x" result as onBackPressed.
            try {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::Out);
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the setup screen with status "x"
        Out();
    }

    @Override
    protected void onResume() {
        super.onResume();

        RegisterNetworkCheck();
        updateDisplays();
    }

    /**
     * Listens for "network_status" broadcasts and starts NetworkCheckService, which
     * networkStatusReceiver depends on for updates to the label.
     */
    void RegisterNetworkCheck() {
        try {
            // Register the receiver with the action "network_status"
            IntentFilter filter = new IntentFilter("network_status");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the receiver is registered with RECEIVER_EXPORTED, so
                // broadcasts from outside the app are delivered too.
                registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, filter);
            }

            // Start the NetworkCheckService
            Intent serviceIntent = new Intent(this, NetworkCheckService.class);
            startService(serviceIntent);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    // Define BroadcastReceiver to handle network status updates
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    if ((intent.getAction() != null) && (intent.getAction().equalsIgnoreCase("network_status"))) {

                        boolean isConnected, serverReachable;
                        // Missing extras count as false, so a broadcast without them shows
                        // Offline.
                        isConnected = intent.getBooleanExtra("connected", false);
                        serverReachable = intent.getBooleanExtra("server_reachable", false);

                        // Same three looks as IniStatus: connected and reachable is "* Online *",
                        // connected alone is "Connected", anything else is "Offline".
                        if (vwNetworkStatus != null) {
                            if (isConnected) {
                                if (serverReachable) {
                                    vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_ok_32), null, null);
                                    vwNetworkStatus.setText("* Online *");
                                    vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorGreen));
                                } else {
                                    vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_32), null, null);
                                    vwNetworkStatus.setText("Connected");
                                    vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorAccent));
                                }
                            } else {
                                vwNetworkStatus.setText("Offline");
                                vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorRed));
                                vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_error_32), null, null);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // The receiver is unregistered and the service stopped only when system setting 70
            // reads "Y"; otherwise both stay active while the screen is paused.
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                // Unregister the receiver
                unregisterReceiver(networkStatusReceiver);

                // Stop the NetworkCheckService
                Intent serviceIntent = new Intent(this, NetworkCheckService.class);
                stopService(serviceIntent);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The database is closed before the display and service cleanup; each step is guarded,
            // so one failure does not stop the rest.
            myDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        CloseSecondaryDisplay();

        try {
            // The service is stopped here whatever setting 70 says, so it does not outlive the
            // screen.
            Intent serviceIntent = new Intent(this, NetworkCheckService.class);
            stopService(serviceIntent);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    // Volume keys are consumed and, on release, open a PIN prompt
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handles only the two volume keys; every other key goes to the normal dispatch.
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume Up press events are consumed. On release there is no break, so control
                // falls into the Volume Down case and both keys open the PIN prompt on release.
                if (action != KeyEvent.ACTION_UP) {
                    return true;
                }

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume Down press events skip the dialog and reach the return true below, so
                // presses of either key never change the volume.
                if (action == KeyEvent.ACTION_UP) {
                    GenesisDialog dlg = new GenesisDialog(this, Gravity.CENTER);
                    dlg.setContentView(R.layout.dialog_input);

                    TextView title, message;
                    title = dlg.findViewById(R.id.title);
                    message = dlg.findViewById(R.id.message);
                    ImageButton btnClose = dlg.findViewById(R.id.btnClose);
                    TextInputEditText txtInput = dlg.findViewById(R.id.txtInput);
                    Button btnOk = dlg.findViewById(R.id.button);

                    btnClose.setOnClickListener(view -> dlg.dismiss());

                    // The input is masked. An accepted PIN only closes the dialog; nothing else
                    // happens on success.
                    txtInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    txtInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    txtInput.requestFocus();

                    btnOk.setOnClickListener(view -> {
                        try {
                            txtInput.setError(null);

                            String strPin = Objects.requireNonNull(txtInput.getText()).toString();

                            if (!strPin.isEmpty()) {
                                // The expected PIN is today's date formatted with
                                // GENESIS.PinFormat and compared ignoring case, so the valid value
                                // changes whenever the formatted date does.
                                if (GENESIS.PinFormat.format(new Date()).equalsIgnoreCase(strPin)) {
                                    txtInput.setText("");

                                    dlg.dismiss();
                                } else {
                                    txtInput.setText("");
                                    txtInput.setError("Invalid PIN!");
                                    txtInput.requestFocus();
                                }
                            } else {
                                txtInput.setText("");
                                txtInput.setError("Please Enter PIN!");
                                txtInput.requestFocus();
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    });

                    // Enter on the PIN field runs the same check as the OK button and returns
                    // true, so the key does not reach other handlers.
                    txtInput.setOnKeyListener((v, keyCode1, event1) -> {
                        if ((event1.getAction() == KeyEvent.ACTION_DOWN) && (keyCode1 == KeyEvent.KEYCODE_ENTER)) {
                            try {
                                txtInput.setError(null);

                                String strPin = Objects.requireNonNull(txtInput.getText()).toString();

                                if (!(strPin.isEmpty())) {
                                    if (GENESIS.PinFormat.format(new Date()).equalsIgnoreCase(strPin)) {
                                        dlg.dismiss();

                                        txtInput.setText("");
                                    } else {
                                        txtInput.setText("");
                                        txtInput.setError("Invalid PIN!");
                                        txtInput.requestFocus();
                                    }
                                } else {
                                    txtInput.setText("");
                                    txtInput.setError("Please Enter PIN!");
                                    txtInput.requestFocus();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            return true;
                        }

                        return false;
                    });

                    message.setText(Utils.fromHtml("Please Enter <b>PIN</b>"));

                    title.setText(Utils.fromHtml(getResources().getString(R.string.app_name)));

                    dlg.show();
                }
                // Reached for both volume keys on every event, which is why neither is passed on
                // to the system.
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }

    }

    /**
     * Runs the server validation for the current mode on an io thread, collects the results into a
     * SparseArray, and lets onNext on the main thread check the fields and save the profile.
     */
    private void server_register(String strProtocol, String strS2SCode, String strClient, String strCO, String strBranch, String _DEBTOR_ACCOUNT) {
        curActivity.dlg.StatusView(true, "Authenticating...");

        Observable.fromCallable(() -> {
                    SparseArray<String> response = new SparseArray<>();
                    try {

                        // Shop-code mode validates with the shop code, DEF_PROFILE_GROUP and the
                        // debtor account; the customer-number branch below uses company, branch
                        // and client instead.
                        if (use_shopcode) {
                            response = GENESIS.connection.ValidateClientShopCode(myDB, strProtocol, strS2SCode, DEF_PROFILE_GROUP, _DEBTOR_ACCOUNT);

                            String code = Utils.Number_Map_String(response, 0);
                            // Key 13 is read before the terminal sync because the sync may fill it
                            // in; onNext later uses it as the profile group.
                            String source = Utils.Number_Map_String(response, 13);

                            // The terminal sync below runs only after a successful validation
                            // ("0") with a non-empty shop code; its failures are caught locally
                            // and do not change the validation result.
                            if ((code.equalsIgnoreCase("0")) && (!strS2SCode.isEmpty())) {

                                GENESIS.connection.CheckGenChatShops(myDB, strS2SCode);

                                try {
                                    String SERVER_URL, SERVER_TOKEN, strJSON;

                                    // Parameters are reloaded only when GENESIS asks for it, so
                                    // SYS_Param is current before the base URL is read.
                                    if (GENESIS.NeedsParamRestart()) {
                                        GENESIS.LoadLocalParameters(curActivity);
                                    }

                                    // The base URL comes from parameter 224; when it is empty, a
                                    // built-in default address is used instead.
                                    SERVER_URL = Utils.Number_Map_String(GENESIS.SYS_Param, 224);

                                    if (SERVER_URL.isEmpty()) {
                                        SERVER_URL = "https://qa-card-service.example/";
                                    }

                                    if (SERVER_URL.endsWith("api/terminal/")) {
                                        SERVER_URL = SERVER_URL.replace("api/terminal/", "");
                                    }

                                    // Key 2 of the AuthS2S result is used as the bearer token;
                                    // when it is empty the terminal fetch is skipped without any
                                    // error.
                                    strJSON = Utils.Number_Map_String(Utils.AuthS2S(myDB,true), 2);

                                    if (!strJSON.isEmpty()) {

                                        SERVER_TOKEN = strJSON;

                                        OkHttpClient client = Utils.getOkHttpClient(GENESIS.NET_TIMEOUT);

                                        Call call = client.newCall(new Request.Builder()
                                                .url(SERVER_URL + "api/pos/shopcode/" + strS2SCode + "/terminals")
                                                .addHeader("Authorization", "Bearer " + SERVER_TOKEN)
                                                .build());

                                        // The blocking execute is acceptable because this callable
                                        // runs on Schedulers.io, not the main thread.
                                        Response server_response = call.execute();

                                        // Only HTTP 200 is processed. It also sets key 13 to "S2S"
                                        // when validation left it empty, and that value then
                                        // becomes the profile group in onNext.
                                        if (server_response.code() == 200) {
                                            if (source.isEmpty()) {
                                                response.put(13, "S2S");
                                            }

                                            JsonElement jsonElement = JsonParser.parseString(Objects.requireNonNull(server_response.body()).string());

                                            // Only a JSON array body is handled; any other shape
                                            // is ignored after the 200 check.
                                            if (jsonElement instanceof JsonArray) {
                                                JsonArray jsonArray = jsonElement.getAsJsonArray();

                                                for (int i = 0; i < jsonArray.size(); i++) {
                                                    SysCardDevice CARDDEVICE;

                                                    JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                                                    if (jsonObject != null) {
                                                        CARDDEVICE = JSONObjectConvert.JSON2CARDDEVICE_S2S(jsonObject);

                                                        // Entries with an empty DEVICEID are skipped. The
                                                        // others take the company and branch typed in the
                                                        // form and this device's id before being stored.
                                                        if (!CARDDEVICE.DEVICEID.isEmpty()) {
                                                            CARDDEVICE.CO = strCO;
                                                            CARDDEVICE.BRANCH = strBranch;
                                                            CARDDEVICE.DEFAULTMACID = GENESIS.DEVICE_ID;

                                                            myDB.updateSysCardDevice(CARDDEVICE);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.fillInStackTrace();
                                }
                            }
                        } else {
                            // Customer-number mode. When the server gives no key 13, it is set to
                            // "GENESIS", so onNext never falls back to DEF_PROFILE_GROUP on this
                            // path.
                            response = GENESIS.connection.ValidateClient(myDB, strProtocol, strCO, strBranch, strClient, _DEBTOR_ACCOUNT);
                            if (Utils.Number_Map_String(response, 13).isEmpty()) {
                                response.put(13, "GENESIS");
                            }
                        }

                        // Runs after either branch inside the same try. If it throws, the catch
                        // below overwrites keys 0–2, turning an otherwise successful validation
                        // into error "E-0006".
                        GENESIS.connection.getSysRabbitMQMaster(myDB);
                    } catch (Exception e) {
                        e.fillInStackTrace();

                        // Failures, including a null GENESIS.connection, are reported as code
                        // "E-0006" with the exception message in key 1, which onNext shows as the
                        // error.
                        response.put(0, "E-0006");
                        response.put(1, e.getMessage());
                        response.put(2, "");
                    }

                    return response;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull SparseArray<String> response) {
                        // The overlay is hidden before any dialog, so error dialogs appear on a
                        // clear screen.
                        curActivity.dlg.StatusView(false, "");

                        try {
                            String code, errMsg, msg, profile_group, ServerCode, ServerHost, ServerProtocol,
                                    Primary_DB_HOST, Primary_DB_PORT, Primary_DB_USER, Primary_DB_PWD, Primary_DB_NAME,
                                    CO, BRANCH, responseS2SCode;

                            // Response layout: 0 code, 1 error text, 2 display name, 3 server
                            // host, 4–8 database host, port, name, user and password, 9 protocol,
                            // 10 company, 11 branch, 12 customer number, 13 profile group, 14 shop
                            // code echoed by the server.
                            code = Utils.Number_Map_String(response, 0);
                            errMsg = Utils.Number_Map_String(response, 1);
                            ServerHost = Utils.Number_Map_String(response, 3);
                            Primary_DB_HOST = Utils.Number_Map_String(response, 4);
                            Primary_DB_PORT = Utils.Number_Map_String(response, 5);
                            Primary_DB_NAME = Utils.Number_Map_String(response, 6);
                            Primary_DB_USER = Utils.Number_Map_String(response, 7);
                            Primary_DB_PWD = Utils.Number_Map_String(response, 8);
                            ServerProtocol = Utils.Number_Map_String(response, 9);
                            CO = Utils.Number_Map_String(response, 10);
                            BRANCH = Utils.Number_Map_String(response, 11);
                            msg = Utils.Number_Map_String(response, 2);
                            ServerCode = Utils.Number_Map_String(response, 12);
                            profile_group = Utils.Number_Map_String(response, 13);
                            responseS2SCode = Utils.Number_Map_String(response, 14);

                            // An empty profile group falls back to DEF_PROFILE_GROUP, which may
                            // itself be empty.
                            if (profile_group.isEmpty()) {
                                profile_group = DEF_PROFILE_GROUP;
                            }

                            // Logs the server's shop code when it sent one, otherwise the typed
                            // one, together with the group, name and customer number.
                            Log.e("GENESIS-SYSTEMS", (responseS2SCode.isEmpty() ? strS2SCode : responseS2SCode) + "|" + profile_group + "|" + msg + "|" + ServerCode);

                            // An empty code and any code other than "0" are both treated as
                            // failure and show the error text from key 1.
                            if (!code.isEmpty()) {
                                if (code.equalsIgnoreCase("0")) {
                                    // Device defaults are applied as soon as validation reports
                                    // success, even if one of the field checks below then stops
                                    // the save.
                                    curActivity.SetDeviceDefaults(myDB);

                                    // Required fields are checked in a fixed order (database host,
                                    // database name, customer number, company, branch), and only
                                    // the first missing one is reported.
                                    if (Primary_DB_HOST.isEmpty()) {
                                        curActivity.dlg.ErrorDialog("No Database Host Found");
                                    } else if (Primary_DB_NAME.isEmpty()) {
                                        curActivity.dlg.ErrorDialog("No Database Name Found");
                                    } else {

                                        if (ServerCode.isEmpty()) {
                                            curActivity.dlg.ErrorDialog("No Customer Number Found");
                                        } else {
                                            if (CO.isEmpty()) {
                                                curActivity.dlg.ErrorDialog("No Company Code Found");
                                            } else {
                                                if (BRANCH.isEmpty()) {
                                                    curActivity.dlg.ErrorDialog("No Branch Code Found");
                                                } else {
                                                    // A fresh profile is built here and PROFILE is
                                                    // ignored. The stored shop code is the typed one,
                                                    // not key 14, and Account is the debtor account from
                                                    // the form.
                                                    AppProfile profile = new AppProfile();

                                                    profile.CO = CO;
                                                    profile.BRANCH = BRANCH;
                                                    profile.AppID = GENESIS.CURRENT_APPID;
                                                    profile.S2SCODE = strS2SCode;
                                                    profile.PROFILE_GROUP = profile_group;
                                                    profile.ServerCode = ServerCode;
                                                    profile.Account = _DEBTOR_ACCOUNT;
                                                    profile.Name = msg;
                                                    profile.ServerHost = ServerHost;
                                                    profile.ServerProtocol = ServerProtocol;
                                                    profile.Primary_DB_HOST = Primary_DB_HOST;
                                                    profile.Primary_DB_PORT = Primary_DB_PORT;
                                                    profile.Primary_DB_USER = Primary_DB_USER;
                                                    profile.Primary_DB_PWD = Primary_DB_PWD;
                                                    profile.Primary_DB_NAME = Primary_DB_NAME;
                                                    profile.DTOUSER = "SYS";

                                                    // Same rule as the scan path: a RecID of zero or
                                                    // less goes through updateAppProfile, otherwise
                                                    // updateAppProfile_ID.
                                                    if (profile.RecID <= 0) {
                                                        if (myDB.updateAppProfile(profile)) {
                                                            Utils.deleteCache(curActivity);

                                                            Intent intent = new Intent();
                                                            intent.putExtra("Status", "XX");
                                                            curActivity.setResult(RESULT_OK, intent);
                                                            curActivity.finish();
                                                        } else {
                                                            curActivity.dlg.ErrorDialog("Failed to save app profile!!");
                                                        }
                                                    } else {
                                                        if (myDB.updateAppProfile_ID(profile)) {
                                                            Utils.deleteCache(curActivity);
                                                            Intent intent = new Intent();
                                                            intent.putExtra("Status", "XX");
                                                            curActivity.setResult(RESULT_OK, intent);
                                                            curActivity.finish();
                                                        } else {
                                                            curActivity.dlg.ErrorDialog("Failed to update App profile!!");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    curActivity.dlg.ErrorDialog(errMsg);
                                }
                            } else {
                                curActivity.dlg.ErrorDialog(errMsg);
                            }
                        } catch (Exception e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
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
    }

    /**
     * Registered as a field initialiser, so it is created before the activity starts, as
     * ActivityResult registration requires; it handles the reply from the manual-entry screen.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK replies with data are handled; a cancelled or empty reply is
                    // ignored.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();

                        if (data != null) {
                            Bundle b = data.getExtras();

                            String strText = "", strStatus = "", strMsg = "";
                            if (b != null) {
                                // All three strings start empty. When both "Message" and "MSG" are
                                // present, "MSG" wins because it is read last.
                                if (b.containsKey("Text"))
                                    strText = b.getString("Text");
                                if (b.containsKey("Status"))
                                    strStatus = b.getString("Status");
                                if (b.containsKey("Message"))
                                    strMsg = b.getString("Message");
                                if (b.containsKey("MSG")) strMsg = b.getString("MSG");
                            }

                            // A non-empty "Text" extra is handled as the same JSON profile code as
                            // a QR scan; without it, the reply is handled by "Status" instead.
                            if (!Objects.requireNonNull(strText).isEmpty()) {
                                if (Utils.isJSONValid(strText)) {
                                    try {
                                        JSONObject jsonResponse = new JSONObject(strText);
                                        String strS2SCode, strPROFILE_GROUP, strCO, strServerCode, strClient, strAppID, strBranch, strProtocol, strName, strLocalServer, strPrimary_DB_HOST, strPrimary_DB_PORT, strPrimary_DB_USER, strPrimary_DB_PWD, strPrimary_DB_NAME;

                                        strS2SCode = Utils.JSON_String(jsonResponse, "SHOP_CODE");
                                        strCO = Utils.JSON_String(jsonResponse, "CO");
                                        strBranch = Utils.JSON_String(jsonResponse, "BRANCH");
                                        strPROFILE_GROUP = Utils.JSON_String(jsonResponse, "PROFILE_GROUP");
                                        strServerCode = Utils.JSON_String(jsonResponse, "SERVER_CODE");
                                        strClient = Utils.JSON_String(jsonResponse, "ACCOUNT");
                                        strAppID = Utils.JSON_String(jsonResponse, "APPID");
                                        strProtocol = Utils.JSON_String(jsonResponse, "LOCALPROTOCOL");
                                        strName = Utils.JSON_String(jsonResponse, "NAME");
                                        strLocalServer = Utils.JSON_String(jsonResponse, "LOCALSERVER");

                                        strPrimary_DB_HOST = Utils.JSON_String(jsonResponse, "PRIMARY_DB_HOST");
                                        strPrimary_DB_PORT = Utils.JSON_String(jsonResponse, "PRIMARY_DB_PORT");
                                        strPrimary_DB_USER = Utils.JSON_String(jsonResponse, "PRIMARY_DB_USER");
                                        strPrimary_DB_PWD = Utils.JSON_String(jsonResponse, "PRIMARY_DB_PWD");
                                        strPrimary_DB_NAME = Utils.JSON_String(jsonResponse, "PRIMARY_DB_NAME");

                                        // The early return rejects a code meant for another app.
                                        // An empty APPID passes, as in the scan listener.
                                        if (!strAppID.equalsIgnoreCase(GENESIS.CURRENT_APPID) && !strAppID.isEmpty()) {
                                            dlg.ErrorDialog("Sorry, Code Is Not For The App.");
                                            return;
                                        }

                                        // Same split as a scan: without a database host and name
                                        // the form is filled and Setup validates online, otherwise
                                        // the profile is saved directly.
                                        if (strPrimary_DB_HOST.isEmpty() || strPrimary_DB_NAME.isEmpty()) {
                                            edtClient.setText(strServerCode);
                                            edtDebtorAccount.setText(strClient);

                                            if ("https://".equalsIgnoreCase(strProtocol)) {
                                                spProtocol.setSelection(1);
                                            } else {
                                                spProtocol.setSelection(0);
                                            }

                                            Setup();
                                        } else {
                                            // PROFILE is reused when present, so an existing RecID
                                            // sends the save through updateAppProfile_ID.
                                            if (PROFILE == null) {
                                                PROFILE = new AppProfile();
                                            }

                                            PROFILE.AppID = GENESIS.CURRENT_APPID;
                                            PROFILE.CO = strCO;
                                            PROFILE.BRANCH = strBranch;
                                            PROFILE.S2SCODE = strS2SCode;
                                            PROFILE.PROFILE_GROUP = strPROFILE_GROUP;
                                            PROFILE.ServerCode = strServerCode;
                                            PROFILE.Account = strClient;
                                            PROFILE.Name = strName;
                                            PROFILE.ServerHost = strLocalServer;
                                            PROFILE.ServerProtocol = strProtocol;
                                            PROFILE.Primary_DB_HOST = strPrimary_DB_HOST;
                                            PROFILE.Primary_DB_PORT = strPrimary_DB_PORT;
                                            PROFILE.Primary_DB_USER = strPrimary_DB_USER;
                                            PROFILE.Primary_DB_PWD = strPrimary_DB_PWD;
                                            PROFILE.Primary_DB_NAME = strPrimary_DB_NAME;
                                            PROFILE.DTOUSER = "SYS";

                                            if (PROFILE.RecID <= 0) {
                                                if (myDB.updateAppProfile(PROFILE)) {
                                                    Utils.deleteCache(curActivity);

                                                    Intent intent = new Intent();
                                                    intent.putExtra("Status", "XX");
                                                    curActivity.setResult(RESULT_OK, intent);
                                                    curActivity.finish();
                                                } else {
                                                    // A failed save leaves the server details in the
                                                    // form for a retry through Setup.
                                                    edtClient.setText(strServerCode);
                                                    edtDebtorAccount.setText(strClient);

                                                    if ("https://".equalsIgnoreCase(strProtocol)) {
                                                        spProtocol.setSelection(1);
                                                    } else {
                                                        spProtocol.setSelection(0);
                                                    }

                                                    dlg.ErrorDialog("Failed To Save App Profile!!");
                                                }
                                            } else {
                                                if (myDB.updateAppProfile_ID(PROFILE)) {
                                                    Utils.deleteCache(curActivity);

                                                    Intent intent = new Intent();
                                                    intent.putExtra("Status", "XX");
                                                    curActivity.setResult(RESULT_OK, intent);
                                                    curActivity.finish();
                                                } else {
                                                    edtClient.setText(strServerCode);
                                                    edtDebtorAccount.setText(strClient);

                                                    if ("https://".equalsIgnoreCase(strProtocol)) {
                                                        spProtocol.setSelection(1);
                                                    } else {
                                                        spProtocol.setSelection(0);
                                                    }

                                                    dlg.ErrorDialog("Failed To Save App Profile!!");
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        dlg.ErrorDialog(e.getMessage());
                                    }
                                } else {
                                    dlg.ErrorDialog("Sorry, Invalid QR Code");
                                }
                            } else {
                                // The status is trimmed and lowercased before matching. "0" shows
                                // the message as success, "1" shows it as an error, and "XX" in
                                // any case finishes this screen with "XX". Any other value does
                                // nothing.
                                switch (Objects.requireNonNull(strStatus).trim().toLowerCase()) {
                                    case "0":
                                        if (!(Objects.requireNonNull(strMsg).isEmpty())) {
                                            dlg.SuccessDialog(strMsg);
                                        }
                                        break;
                                    case "1":
                                        if (!(Objects.requireNonNull(strMsg).isEmpty())) {
                                            dlg.ErrorDialog(strMsg);
                                        }
                                        break;
                                    // Passes the manual screen's success on as this screen's
                                    // result, with an empty "Message", so the caller sees the same
                                    // "XX" as after an online registration.
                                    case "xx":
                                        Intent intent = new Intent();

                                        intent.putExtra("Status", "XX");
                                        intent.putExtra("Message", "");

                                        curActivity.setResult(RESULT_OK, intent);
                                        curActivity.finish();
                                        break;
                                }
                            }
                        }
                    }
                }
            });
}
