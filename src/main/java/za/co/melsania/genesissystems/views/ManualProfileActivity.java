/*
 * Lets the user type or scan the connection details for an app profile, save them to the local
 * database and return a status to the calling activity. onCreate binds the layout and reads an
 * optional AppProfile from the launching intent. It fills the form from that profile and can show
 * a welcome title and image on a second display and the lcd line display. A QR scan, or a JSON
 * "Text" result from an activity started through launchActivity, fills the same fields and calls
 * Setup, which checks the form, writes the profile through hubDB and finishes with status "XX".
 * Leaving through back or the power button finishes with status "0". IniStatus shows network
 * status once at start on a background thread; when a system setting allows it, "network_status"
 * broadcasts then keep it current while the activity is resumed.
 */
package za.co.melsania.genesissystems.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Objects;

import org.json.JSONObject;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

/**
 * Extends MyAppActivity, which supplies dlg, lcd, BARCODE_FORMATS, ScanBarcode, setOnScanListener,
 * Binding and RegisterRabbitMQ, all used here without being declared in this class.
 */
public class ManualProfileActivity extends MyAppActivity
{
    /**
     * Set to this at the start of onCreate and used afterwards as the Context and as the owner of
     * the inherited dialog, lcd and scanner members, so nothing that reads it may run before
     * onCreate.
     */
    private MyAppActivity curActivity;
    /**
     * Created in onCreate only when still null and closed in onDestroy; Setup writes the profile
     * through it.
     */
    hubDB myDB;
    /**
     * Only created when more than one display exists at startup, so it can stay null;
     * CloseSecondaryDisplay unregisters it.
     */
    private DisplayManager.DisplayListener displayListener;
    /**
     * The presentation window on the second display, or null when none is shown; updateDisplays
     * only refreshes it when non-null.
     */
    private SubDisplayActivity presentation;
    private DisplayManager displayManager;
    /**
     * Maps the two boolean extras to three states that match IniStatus: connected and reachable
     * gives "* Online *", connected alone gives "Connected", and not connected gives "Offline"
     * whatever the reachability flag says. A missing extra reads as false, so a broadcast without
     * extras shows Offline.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (intent != null)
                {
                    if (intent.getAction() != null)
                    {
                        // Compared without regard to case, against the same action string that
                        // RegisterNetworkCheck puts in its IntentFilter.
                        if (intent.getAction().equalsIgnoreCase("network_status"))
                        {
                            final boolean sessionStatus = intent.getBooleanExtra("connected", false);
                            final boolean networkStatus = intent.getBooleanExtra("server_reachable", false);
                            // The receiver is registered in onResume even if onCreate threw before
                            // loadMain_Controls bound this view, so the view can still be null
                            // here.
                            if (vwNetworkStatus != null)
                            {
                                if (sessionStatus)
                                {
                                    if (networkStatus)
                                    {
                                        vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_ok_32), null, null);
                                        vwNetworkStatus.setText("* Online *");
                                        vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorGreen));
                                    }
                                    else
                                    {
                                        vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_32), null, null);
                                        vwNetworkStatus.setText("Connected");
                                        vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorAccent));
                                    }
                                }
                                else
                                {
                                    vwNetworkStatus.setText("Offline");
                                    vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorRed));
                                    vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_error_32), null, null);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ignored)
            {
              ignored.fillInStackTrace();
            }
        }
    };
    /**
     * Form fields bound in loadMain_Controls, filled from PROFILE or a scanned JSON payload, and
     * read back by Setup; they must be bound before OK or a scan can reach Setup.
     */
    private TextInputEditText edtClient;
    private TextInputEditText edtCO;
    private TextInputEditText edtBranch;
    private TextInputEditText edtDebtorAccount;
    private TextInputEditText edtLocalServer;
    private TextInputEditText edtCompanyName;
    private TextInputEditText edtPrimary_DB_HOST;
    private TextInputEditText edtPrimary_DB_PORT;
    private TextInputEditText edtPrimary_DB_USER;
    private TextInputEditText edtPrimary_DB_PWD;
    private TextInputEditText edtPrimary_DB_NAME;
    private Spinner spProtocol;
    /**
     * Taken from the launching intent's "PROFILE" extra when present; otherwise null until Setup
     * creates a new AppProfile.
     */
    private AppProfile PROFILE;
    private TextView vwNetworkStatus;
    /**
     * The default of true is replaced in onCreate by system setting 904 before
     * SetupSecondaryDisplay reads it.
     */
    private boolean activate_secondary_screen = true;

    /**
     * Order matters: INI must run before loadMain_Controls so the form can be prefilled from
     * PROFILE, and loadMain_Controls binds vwNetworkStatus before IniStatus uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_profile);

        try
        {
            // Sets the inherited BARCODE_FORMATS to "QR" before the scan button can call
            // ScanBarcode.
            BARCODE_FORMATS = "QR";

            // Keeps the screen on when system setting 918 is "Y"; this runs before INI, so it sees
            // only settings already loaded.
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 918).equalsIgnoreCase("Y"))
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            curActivity = this;
            if (myDB == null) myDB = new hubDB(curActivity);

            Binding();
            // INI may load GENESIS.SYSTEM_SETTINGS when the map is empty, so the 904 setting below
            // is read after it.
            INI();

            activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y");
            SetupSecondaryDisplay();

            loadHeader_Controls();

            loadMain_Controls();
        }
        catch (Exception ex)
        {
            // Any exception in the steps above shows its message and skips the remaining steps;
            // RegisterRabbitMQ still runs because it sits outside this try.
            dlg.ErrorDialog(ex.getMessage());
        }
        RegisterRabbitMQ();

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                // On Android 13 and later the back callback is registered with priority 0 and
                // routed to Out; onBackPressed below gives the same result on older versions.
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, this::Out);
            }
        }
        catch (Exception ignored)
        {
          ignored.fillInStackTrace();
        }

    }

    @Override
    public void onBackPressed()
    {
       Out();
    }

    @Override
    protected void onPause()
    {
        // Unregisters the receiver and stops the service only when system setting 70 is "Y", the
        // same condition RegisterNetworkCheck uses, so each resume's registration is paired with a
        // pause.
        super.onPause();
        try
        {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y"))
            {
                unregisterReceiver(networkStatusReceiver);
                stopService(new Intent(this, NetworkCheckService.class));
            }
        }
        catch (Exception ex)
        {
          ex.fillInStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers the receiver on every resume because onPause removes it.
        RegisterNetworkCheck();

        // Refreshes the second-display and lcd text from GENESIS.CurrentProfile on every resume.
        updateDisplays();
    }

    @Override
    protected void onDestroy()
    {
        // Closes the database, tears down the second display and stops the network service; each
        // step has its own guard so a failure in one does not skip the others.
        super.onDestroy();
        try
        {
            if (myDB != null) myDB.close();
        }
        catch (Exception ignored){ }

        CloseSecondaryDisplay();

        try
        {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y"))
            {
                stopService(new Intent(this, NetworkCheckService.class));
            }
        }
        catch (Exception ignored){ }
    }

    /**
     * Registers for "network_status" broadcasts and starts NetworkCheckService, only when system
     * setting 70 is "Y". The receiver is registered before the service starts, so broadcasts sent
     * once the service is running have a listener.
     */
    void RegisterNetworkCheck()
    {
        try
        {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y"))
            {
                IntentFilter filter = new IntentFilter("network_status");
                // Android 13 and later need an explicit exported flag when a receiver is
                // registered at runtime; older versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
                } else
                {
                    registerReceiver(networkStatusReceiver, filter);
                }
                startService(new Intent(this, NetworkCheckService.class));
            }
        }
        catch (Exception ex)
        {
          ex.fillInStackTrace();
        }
    }

    /**
     * Reads the profile under the "PROFILE" extra; when there are no extras or no such key,
     * PROFILE stays null and Setup later creates a new one.
     */
    void INI()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            if (extras.containsKey("PROFILE"))
            {
                PROFILE = (AppProfile) extras.get("PROFILE");
            }
        }

        // Loads the global settings for the current app id and module only when the map is empty,
        // so a map already loaded is kept.
        if (GENESIS.SYSTEM_SETTINGS.size() == 0)
        {
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
        }
    }

    /**
     * Shows the presentation on the second display when the secondary-screen setting is on. With
     * one display it dismisses any existing presentation instead.
     */
    void SetupSecondaryDisplay()
    {
        if (activate_secondary_screen)
        {
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

            if (displayManager != null)
            {
                Display[] displays = displayManager.getDisplays();

                // Index 1 is used as the external display; with three or more displays only index
                // 1 is shown.
                if (displays.length > 1)
                {
                    // Listen for display changes
                    displayListener = new DisplayManager.DisplayListener()
                    {
                        @Override
                        public void onDisplayAdded(int displayId)
                        {
                            updateDisplays();
                        }

                        @Override
                        public void onDisplayRemoved(int displayId)
                        {
                            updateDisplays();
                        }

                        @Override
                        public void onDisplayChanged(int displayId)
                        {
                            updateDisplays();
                        }
                    };

                    // A null handler makes the callbacks run on the calling thread's looper, here
                    // the main thread.
                    displayManager.registerDisplayListener(displayListener, null);

                    // Get the second display (external display)
                    Display secondDisplay = displays[1];
                    if (presentation == null)
                    {
                        presentation = new SubDisplayActivity(this, secondDisplay);
                        presentation.show();
                    } else
                    {
                        // An existing presentation is replaced only when it sits on a different
                        // display id than index 1; otherwise it is kept as is.
                        if (presentation.getDisplay().getDisplayId() != secondDisplay.getDisplayId())
                        {
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, secondDisplay);
                            presentation.show();
                        }
                    }
                } else
                {
                    if (presentation != null)
                    {
                        presentation.dismiss();
                        presentation = null;
                    }
                }
            }
        }
    }
    /**
     * Dismissing and unregistering sit in separate try blocks so a failure in the first does not
     * skip the second; presentation keeps its reference after dismissal.
     */
    void CloseSecondaryDisplay()
    {

        try
        {
            if(presentation != null) presentation.dismiss();
        }
        catch (Exception ex)
        {
           ex.fillInStackTrace();
        }

        try
        {
            if(displayManager != null) displayManager.unregisterDisplayListener(displayListener);
        }
        catch (Exception ex)
        {
           ex.fillInStackTrace();
        }
    }
    /**
     * Builds a welcome title for the second display and lines for the lcd from
     * GENESIS.CurrentProfile, falling back to a plain "Welcome" when no profile is current. The
     * lcd update runs whether or not the secondary screen is enabled.
     */
    private void updateDisplays()
    {
        try
        {
            if (GENESIS.CurrentProfile != null)
            {
                //TEXT
                if (activate_secondary_screen)
                {
                    try
                    {
                        if (presentation != null)
                        {
                            // For a profile named "Demo" with S2SCODE "A01" the HTML becomes
                            // "Welcome To Demo<br/>Shop Code: <b>A01</b>", which Utils.fromHtml
                            // turns into two lines with the code in bold.
                            String title = "Welcome To " + GENESIS.CurrentProfile.Name;
                            title = title + "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                            presentation.updateTitle(Utils.fromHtml(title));

                            //IMAGE
                            boolean displayImages = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y");
                            if (displayImages)
                            {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }

                            // show() is called on every update, so a presentation is shown again
                            // each time its content is refreshed.
                            presentation.show();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.fillInStackTrace();
                    }
                }



                // For the same profile the lcd gets two lines, "Welcome" and "Shop: A01".
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE});
            } else
            {
                //TEXT
                if (activate_secondary_screen)
                {
                    try
                    {
                        if (presentation != null)
                        {
                            String title = "Welcome";

                            presentation.updateTitle(Utils.fromHtml(title));

                            //IMAGE
                            boolean displayImages = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y");
                            if (displayImages)
                            {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }

                            presentation.show();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.fillInStackTrace();
                    }
                }

                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
            }
        }
        catch (Exception ex)
        {
          ex.fillInStackTrace();
        }
    }

    /**
     * Sets the header to the app_name string read as HTML and wires the power button to Out.
     */
    void loadHeader_Controls()
    {
        final ImageView btnPower = findViewById(R.id.btnPower);
        final TextView txtHeader = findViewById(R.id.txtHeader);

        String strHeaderName = curActivity.getResources().getString(R.string.app_name);
        txtHeader.setText(Utils.fromHtml(strHeaderName));

        btnPower.setOnClickListener(view -> Out());
    }

    /**
     * Returns RESULT_OK with Status "0", which tells the caller the screen closed without saving,
     * in contrast to Setup's "XX".
     */
    void Out()
    {
        Intent intent = new Intent();
        intent.putExtra("Status", "0");
        curActivity.setResult(Activity.RESULT_OK, intent);
        curActivity.finish();
    }

    /**
     * Binds the form, prefills it from PROFILE and wires the OK button, the scan button and the
     * scan listener; IniStatus runs last because it needs vwNetworkStatus bound.
     */
    void loadMain_Controls()
    {
        final FloatingActionButton btnOk = findViewById(R.id.btnOk);
        final FloatingActionButton btnScanQR = findViewById(R.id.btnScanQR);

        edtClient = findViewById(R.id.edtClient);
        edtBranch = findViewById(R.id.edtBranch);
        edtCO = findViewById(R.id.edtCO);
        edtDebtorAccount = findViewById(R.id.edtDebtorAccount);
        edtLocalServer = findViewById(R.id.edtLocalServer);
        edtCompanyName = findViewById(R.id.edtCompanyName);
        edtPrimary_DB_HOST = findViewById(R.id.edtPrimary_DB_HOST);
        edtPrimary_DB_PORT = findViewById(R.id.edtPrimary_DB_PORT);
        edtPrimary_DB_USER = findViewById(R.id.edtPrimary_DB_USER);
        edtPrimary_DB_PWD = findViewById(R.id.edtPrimary_DB_PWD);
        edtPrimary_DB_NAME = findViewById(R.id.edtPrimary_DB_NAME);
        spProtocol = findViewById(R.id.spProtocol);
        vwNetworkStatus = findViewById(R.id.vwNetworkStatus);

        if (PROFILE != null)
        {
            edtCO.setText(PROFILE.CO);
            edtBranch.setText(PROFILE.BRANCH);
            edtClient.setText(PROFILE.ServerCode);
            edtDebtorAccount.setText(PROFILE.Account);
            edtLocalServer.setText(PROFILE.ServerHost);
            edtCompanyName.setText(PROFILE.Name);
            edtPrimary_DB_HOST.setText(PROFILE.Primary_DB_HOST);
            edtPrimary_DB_PORT.setText(PROFILE.Primary_DB_PORT);
            edtPrimary_DB_USER.setText(PROFILE.Primary_DB_USER);
            edtPrimary_DB_PWD.setText(PROFILE.Primary_DB_PWD);
            edtPrimary_DB_NAME.setText(PROFILE.Primary_DB_NAME);

            final String protocol = PROFILE.ServerProtocol;
            // The constant is compared first, so a null ServerProtocol selects position 0 rather
            // than throwing.
            if ("https://".equalsIgnoreCase(protocol))
            {
                spProtocol.setSelection(1);
            }
            else
            {
                spProtocol.setSelection(0);
            }
        }

        btnOk.setOnClickListener(view -> Setup());

        btnScanQR.setOnClickListener(view ->
        {
            curActivity.ScanBarcode();
        });

        // Handles the scanned text as a JSON profile payload; an empty code is ignored with no
        // message.
        curActivity.setOnScanListener((BarcodeCode, BarcodeFormat) ->
        {
            if (!BarcodeCode.isEmpty())
            {
                // Text that is not valid JSON is rejected with "Not Supported".
                if(Utils.isJSONValid(BarcodeCode))
                {
                    try
                    {
                        final JSONObject obj = new JSONObject(BarcodeCode);

                        String SERVER_CODE = Utils.JSON_String(obj, "SERVER_CODE");
                        String ACCOUNT = Utils.JSON_String(obj, "ACCOUNT");
                        String APPID = Utils.JSON_String(obj, "APPID");
                        String LOCALPROTOCOL = Utils.JSON_String(obj, "LOCALPROTOCOL");
                        String LOCALSERVER = Utils.JSON_String(obj, "LOCALSERVER");
                        String COMPANYNAME = Utils.JSON_String(obj, "COMPANYNAME");
                        String PRIMARY_DB_HOST = Utils.JSON_String(obj, "PRIMARY_DB_HOST");
                        String PRIMARY_DB_PORT = Utils.JSON_String(obj, "PRIMARY_DB_PORT");
                        String PRIMARY_DB_USER = Utils.JSON_String(obj, "PRIMARY_DB_USER");
                        String PRIMARY_DB_PWD = Utils.JSON_String(obj, "PRIMARY_DB_PWD");
                        String PRIMARY_DB_NAME = Utils.JSON_String(obj, "PRIMARY_DB_NAME");
                        String CO = Utils.JSON_String(obj, "CO");
                        String BRANCH = Utils.JSON_String(obj, "BRANCH");

                        // Accepts a payload meant for the current app id, or one with an empty
                        // APPID, which is treated as valid for any app.
                        if (APPID.equalsIgnoreCase(GENESIS.CURRENT_APPID) || APPID.isEmpty())
                        {
                            edtCO.setText(CO);
                            edtBranch.setText(BRANCH);
                            edtClient.setText(SERVER_CODE);
                            edtDebtorAccount.setText(ACCOUNT);
                            edtLocalServer.setText(LOCALSERVER);
                            edtCompanyName.setText(COMPANYNAME);
                            edtPrimary_DB_HOST.setText(PRIMARY_DB_HOST);
                            edtPrimary_DB_PORT.setText(PRIMARY_DB_PORT);
                            edtPrimary_DB_USER.setText(PRIMARY_DB_USER);
                            edtPrimary_DB_PWD.setText(PRIMARY_DB_PWD);
                            edtPrimary_DB_NAME.setText(PRIMARY_DB_NAME);

                            if ("https://".equalsIgnoreCase(LOCALPROTOCOL))
                            {
                                spProtocol.setSelection(1);
                            }
                            else
                            {
                                spProtocol.setSelection(0);
                            }

                            // Saves at once; Setup still checks the form, so a payload without
                            // SERVER_CODE stops with a field error instead of saving.
                            Setup();
                        }
                        else
                        {
                            dlg.ErrorDialog("Sorry, Code Is Not For The App.");
                        }
                    }
                    catch (Exception ex)
                    {
                        dlg.ErrorDialog(ex.getMessage());
                    }
                }
                else
                {
                    dlg.ErrorDialog("Not Supported");
                }
            }
        });

        // Runs after vwNetworkStatus is bound so the first status check has a view to update.
        IniStatus();

    }

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started. A result with a JSON "Text" extra is handled like a scanned code;
     * otherwise the "Status" extra picks the action.
     */
    final protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    // Results other than RESULT_OK, and results with no data, are ignored.
                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        Intent data = result.getData();
                        if (data != null)
                        {
                            final String RESULT_TEXT;
                            final String RESULT_STATUS;
                            final String RESULT_MSG;
                            Bundle bundle = data.getExtras();
                            if (bundle != null)
                            {
                                RESULT_TEXT = bundle.containsKey("Text") ? bundle.getString("Text") : "";
                                RESULT_STATUS = bundle.containsKey("Status") ? bundle.getString("Status") : "";
                                // "MSG" takes precedence over "Message"
                                RESULT_MSG = bundle.containsKey("MSG") ? bundle.getString("MSG")
                                        : (bundle.containsKey("Message") ? bundle.getString("Message") : "");
                            }
                            else
                            {
                                RESULT_TEXT = "";
                                RESULT_STATUS = "";
                                RESULT_MSG = "";
                            }

                            // A non-empty "Text" takes priority; the status switch below runs only
                            // when no text came back.
                            if (!Objects.requireNonNull(RESULT_TEXT).isEmpty())
                            {
                                if (Utils.isJSONValid(RESULT_TEXT))
                                {
                                    try
                                    {
                                        final JSONObject obj = new JSONObject(RESULT_TEXT);

                                        String SERVER_CODE = Utils.JSON_String(obj, "SERVER_CODE");
                                        String ACCOUNT = Utils.JSON_String(obj, "ACCOUNT");
                                        String APPID = Utils.JSON_String(obj, "APPID");
                                        String LOCALPROTOCOL = Utils.JSON_String(obj, "LOCALPROTOCOL");
                                        String LOCALSERVER = Utils.JSON_String(obj, "LOCALSERVER");
                                        String COMPANYNAME = Utils.JSON_String(obj, "COMPANYNAME");
                                        String PRIMARY_DB_HOST = Utils.JSON_String(obj, "PRIMARY_DB_HOST");
                                        String PRIMARY_DB_PORT = Utils.JSON_String(obj, "PRIMARY_DB_PORT");
                                        String PRIMARY_DB_USER = Utils.JSON_String(obj, "PRIMARY_DB_USER");
                                        String PRIMARY_DB_PWD = Utils.JSON_String(obj, "PRIMARY_DB_PWD");
                                        String PRIMARY_DB_NAME = Utils.JSON_String(obj, "PRIMARY_DB_NAME");
                                        String CO = Utils.JSON_String(obj, "CO");
                                        String BRANCH = Utils.JSON_String(obj, "BRANCH");

                                        if (APPID.equalsIgnoreCase(GENESIS.CURRENT_APPID) || APPID.isEmpty())
                                        {
                                            edtClient.setText(SERVER_CODE);
                                            edtCO.setText(CO);
                                            edtBranch.setText(BRANCH);
                                            edtDebtorAccount.setText(ACCOUNT);
                                            edtLocalServer.setText(LOCALSERVER);
                                            edtCompanyName.setText(COMPANYNAME);
                                            edtPrimary_DB_HOST.setText(PRIMARY_DB_HOST);
                                            edtPrimary_DB_PORT.setText(PRIMARY_DB_PORT);
                                            edtPrimary_DB_USER.setText(PRIMARY_DB_USER);
                                            edtPrimary_DB_PWD.setText(PRIMARY_DB_PWD);
                                            edtPrimary_DB_NAME.setText(PRIMARY_DB_NAME);

                                            if ("https://".equalsIgnoreCase(LOCALPROTOCOL))
                                            {
                                                spProtocol.setSelection(1);
                                            }
                                            else
                                            {
                                                spProtocol.setSelection(0);
                                            }

                                            Setup();
                                        }
                                        else
                                        {
                                            dlg.ErrorDialog("Sorry, Code Is Not For The App.");
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        dlg.ErrorDialog(ex.getMessage());
                                    }
                                }
                                else
                                {
                                    dlg.ErrorDialog("Not Supported");
                                }
                            }
                            else
                            {
                                // Status "0" shows the message as a success, "1" shows it as an
                                // error, "XX" passes straight back to the caller, and any other
                                // value does nothing.
                                switch (Objects.requireNonNull(RESULT_STATUS).trim())
                                {
                                    case "0":
                                        if (!Objects.requireNonNull(RESULT_MSG).isEmpty())
                                        {
                                            dlg.SuccessDialog(RESULT_MSG);
                                        }
                                        break;
                                    case "XX":
                                        // Forwards status "XX" to this activity's caller with an
                                        // empty "Message" and finishes, the same status Setup
                                        // returns after saving.
                                        Intent intent = new Intent();
                                        intent.putExtra("Status", "XX");
                                        intent.putExtra("Message", "");
                                        curActivity.setResult(Activity.RESULT_OK, intent);
                                        curActivity.finish();
                                        break;
                                    case "1":
                                        if (!Objects.requireNonNull(RESULT_MSG).isEmpty())
                                        {
                                            dlg.ErrorDialog(RESULT_MSG);
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            });

    /**
     * Copies the trimmed form values into PROFILE and saves it. On success it clears the cache and
     * finishes with Status "XX"; otherwise it shows an error and stays open.
     */
    void Setup()
    {
        try
        {
            final String sCO = Objects.requireNonNull(edtCO.getText()).toString().trim();
            final String sBRANCH = Objects.requireNonNull(edtBranch.getText()).toString().trim();
            final String sClient = Objects.requireNonNull(edtClient.getText()).toString().trim();
            final String sDebtorAccount = Objects.requireNonNull(edtDebtorAccount.getText()).toString().trim();
            final String sLocalServer = Objects.requireNonNull(edtLocalServer.getText()).toString().trim();
            final String sCompanyName = Objects.requireNonNull(edtCompanyName.getText()).toString().trim();
            final String sPrimary_DB_HOST = Objects.requireNonNull(edtPrimary_DB_HOST.getText()).toString().trim();
            final String sPrimary_DB_PORT = Objects.requireNonNull(edtPrimary_DB_PORT.getText()).toString().trim();
            final String sPrimary_DB_USER = Objects.requireNonNull(edtPrimary_DB_USER.getText()).toString().trim();
            final String sPrimary_DB_PWD = Objects.requireNonNull(edtPrimary_DB_PWD.getText()).toString().trim();
            final String sPrimary_DB_NAME = Objects.requireNonNull(edtPrimary_DB_NAME.getText()).toString().trim();
            // The protocol is taken from the spinner item's text after Utils.StripCode, not from
            // its position.
            final String protocol = Utils.StripCode(spProtocol.getSelectedItem().toString());

            // The server code is the only required field; when it is empty the error is shown on
            // that field, focus moves there and nothing is saved.
            if (sClient.isEmpty())
            {
                edtClient.setError("Please enter Server Code!!");
                edtClient.requestFocus();
                return;
            }

            // A profile passed in through the intent is updated in place; a new AppProfile is
            // created only when none was passed.
            if (PROFILE == null) PROFILE = new AppProfile();

            PROFILE.AppID = GENESIS.CURRENT_APPID;
            PROFILE.CO = sCO;
            PROFILE.BRANCH = sBRANCH;
            PROFILE.ServerCode = sClient;
            PROFILE.Account = sDebtorAccount;
            PROFILE.Name = sCompanyName;
            PROFILE.ServerHost = sLocalServer;
            PROFILE.ServerProtocol = protocol;
            PROFILE.Primary_DB_HOST = sPrimary_DB_HOST;
            PROFILE.Primary_DB_PORT = sPrimary_DB_PORT;
            PROFILE.Primary_DB_USER = sPrimary_DB_USER;
            PROFILE.Primary_DB_PWD = sPrimary_DB_PWD;
            PROFILE.Primary_DB_NAME = sPrimary_DB_NAME;
            // Every profile saved from this screen is stamped with the user "SYS".
            PROFILE.DTOUSER = "SYS";

            // Utils.deleteCache runs only after a successful save; a failed save keeps the cache
            // and the screen open.
            if (myDB.updateAppProfile(PROFILE))
            {
                Utils.deleteCache(curActivity);

                Intent intent = new Intent();
                intent.putExtra("Status", "XX");
                curActivity.setResult(Activity.RESULT_OK, intent);
                curActivity.finish();
            }
            else
            {
                dlg.ErrorDialog("Failed To Save App Profile!!");
            }

        }
        catch (Exception ex)
        {
            dlg.ErrorDialog(ex.getMessage());
        }
    }

    /**
     * Works out the starting network state off the main thread: 0 when the device has no network,
     * 1 when it has a network but GENESIS.connection is null or not online, and 2 when that
     * connection reports online. The result is applied to vwNetworkStatus on the main thread.
     */
    void IniStatus()
    {
        if (vwNetworkStatus != null)
        {
            Observable.fromCallable(() ->
                    {
                       try
                       {
                           if(Utils.isNetworkConnected(curActivity))
                           {
                                if (GENESIS.connection != null)
                                {
                                    if (GENESIS.connection.IsOnline())
                                    {
                                        return 2;
                                    }

                                    return 1;
                                }

                               return 1;
                           }
                           return 0;
                       }
                       catch (Exception ex)
                       {
                         ex.fillInStackTrace();
                         // An exception during the check gives -1, which falls to the default
                         // branch below and shows Offline.
                         return -1;
                       }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Integer>()
                    {
                        @Override
                        public void onSubscribe(Disposable d)
                        {

                        }

                        @Override
                        public void onNext(Integer result)
                        {
                            // Calls the inherited StatusView(false, "") before the status view is
                            // updated.
                            curActivity.dlg.StatusView(false,"");
                           try
                           {
                               // The default branch shares case 0, so -1 or any other unexpected
                               // value shows Offline.
                               switch (result)
                               {
                                   case 0:
                                   default:
                                       vwNetworkStatus.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.cloud_error_32), null, null);
                                       vwNetworkStatus.setText("Offline");
                                       vwNetworkStatus.setTextColor(ContextCompat.getColor(curActivity, R.color.colorRed));
                                       break;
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
                               }
                           }
                           catch (Exception ex)
                           {
                              curActivity.dlg.ErrorDialog(ex.getMessage());
                           }
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            // An error from the check itself is shown as an error dialog and
                            // leaves the status view unchanged.
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete()
                        {

                        }
                    });
        }

    }
}
