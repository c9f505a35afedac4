/*
 * Startup screen that routes the user to registration, sign-in or the main screen. onCreate reads
 * the app id, saves app id, module and license flag to shared preferences, initialises GENESIS,
 * requests network permissions and then calls Refresh. Refresh launches SetupActivity when the
 * device is not registered; otherwise CheckUser opens MainActivity for a signed-in user or
 * AuthActivity for everyone else. Setup and auth results come back through launchActivity, whose
 * Status code decides whether to route again, show an error, re-run sign-in or close. The fields
 * curActivity and session are refreshed at each of these stages.
 */
package za.co.melsania.standalonestock;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.views.AuthActivity;
import za.co.melsania.genesissystems.views.SetupActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

public class LoaderActivity extends MyAppActivity {

    /**
     * Rebuilt in onResume, in the result callback and in CheckUser, so each stage reads a freshly
     * constructed session rather than one made at an earlier stage.
     */
    private LOCAL_SESSION session;
    /**
     * Passed to GENESIS.ini and SetAuth, saved as APP_MODULE, and checked by Utils.isSigned in
     * CheckUser.
     */
    private final String MODULE = "STK";
    /**
     * Stays empty until onCreate reads the app_id resource.
     */
    private String APPID = "";

    /**
     * Null until onCreate assigns this; the GENESIS calls at the end of onCreate and every later
     * path run after that assignment.
     */
    private MyAppActivity curActivity = null;

    /**
     * Repeats GENESIS initialisation; it runs from onCreate, onResume, Refresh and the XX result
     * case, so it runs again on each of those paths.
     */
    void DBini() {

        GENESIS.ini(curActivity, APPID, MODULE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loader);

        // Any Throwable during startup only shows a toast prefixed "Splash:"; the activity stays
        // open on the loader layout.
        try {

            APPID = getString(R.string.app_id);

            Binding();

            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );

            // The screen is kept on only when system setting 918 maps to "Y", compared
            // case-insensitively.
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 918).equalsIgnoreCase("Y")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            curActivity = this;

            session = new LOCAL_SESSION(this);

            SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE).edit();
            editor.putString("APP_ID", APPID);
            editor.putString("APP_MODULE", MODULE);
            // The flag is the inverse of use_license: "N" stores "Y", any other value stores "N".
            editor.putString("API_LICENSE_SKIP", getString(R.string.use_license).equalsIgnoreCase("N")?"Y":"N");
            editor.apply();

            // Uses the session built just above, before DBini runs.
            GENESIS.SetAuth(curActivity, APPID, MODULE, session.USERCODE, session.USERID);

            DBini();

            String[] L_PERMISSIONS = {
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE
            };
            // requestPermissions is asynchronous, so Refresh below runs straight away; if every
            // permission is then granted, onRequestPermissionsResult calls Refresh a second time.
            if (!Utils.hasPermissions(this, L_PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, L_PERMISSIONS, 1);
            }

            Refresh();

            updateUtil.RunInApp_Update();

        } catch (Throwable e) {
            e.fillInStackTrace();
            Toast.makeText(this, "Splash: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Rebinds curActivity and session and re-initialises GENESIS each time the activity comes to
     * the foreground. Only Exception is caught here, unlike the Throwable catch in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {

            curActivity = this;

            session = new LOCAL_SESSION(this);

            DBini();

        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered devices go straight to CheckUser. Otherwise SetupActivity is launched with the
     * profile group and two flags: SELECT_BRANCH is true only when select_branch is "Y", and
     * USE_SHOPCODE is true unless use_shopcode is "N". The setup result returns through
     * launchActivity.
     */
    private void Refresh() {

        DBini();

        if (Utils.is_registered(curActivity, APPID)) {
            CheckUser();
        } else {
            try {

                Intent myIntent = new Intent(this, SetupActivity.class);
                myIntent.putExtra("PROFILE_GROUP", getString(R.string.app_group));
                myIntent.putExtra("SELECT_BRANCH", getString(R.string.select_branch).equalsIgnoreCase("Y"));
                myIntent.putExtra("USE_SHOPCODE", !getString(R.string.use_shopcode).equalsIgnoreCase("N"));
                launchActivity.launch(myIntent);

            } catch (Exception e) {
                e.fillInStackTrace();
                Toast.makeText(curActivity, "[Refresh]" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registered as a field initialiser, so registration happens while the activity is
     * constructed; registerForActivityResult must be called before the activity reaches STARTED.
     * Both SetupActivity and AuthActivity results arrive here, so the same callback handles every
     * stage.
     */
    protected ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    session = new LOCAL_SESSION(curActivity);

                    // A cancelled result or one with no data does nothing and leaves the loader on
                    // screen.
                    if (result.getResultCode() == RESULT_OK) {

                        Intent data = result.getData();

                        if (data != null) {

                            Bundle extras = data.getExtras();

                            // Defaults keep the switch on an empty code when Status is absent, and
                            // an empty code matches no case.
                            String RELOAD = "";
                            String notifyCode = "";
                            String notifyMessage = "";

                            if (extras != null) {
                                if (extras.containsKey("RELOAD")) {
                                    RELOAD = extras.getString("RELOAD");
                                }
                                if (extras.containsKey("Status")) {
                                    notifyCode = extras.getString("Status");
                                }
                                if (extras.containsKey("Message")) {
                                    notifyMessage = extras.getString("Message");
                                }
                                // Read after Message, so when both keys are present MSG wins.
                                if (extras.containsKey("MSG")) {
                                    notifyMessage = extras.getString("MSG");
                                }
                            }

                            // The code is trimmed and upper-cased, so " x " ends the activity like
                            // "X". Both "77" and any unlisted code fall through with no action.
                            switch (notifyCode.trim().toUpperCase()) {
                                case "X":
                                    curActivity.finish();
                                    break;
                                case "0": {

                                    // No Error
                                    if (!RELOAD.isEmpty()) {
                                        // Any non-empty RELOAD value, whatever it is, restarts
                                        // full routing through Refresh, which may launch setup
                                        // again; without it, routing goes straight to the sign-in
                                        // check.
                                        Refresh();
                                    } else {
                                        CheckUser();
                                    }

                                    break;
                                }
                                case "1": {

                                    // Error: show the message (if any) and close

                                    if (!notifyMessage.isEmpty()) {
                                        // Both the close and the error callbacks finish the
                                        // loader, so it does not stay behind a dismissed or failed
                                        // dialog.
                                        dlg.ErrorDialog(notifyMessage, new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onClose() {
                                                curActivity.finish();
                                            }

                                            @Override
                                            public void onError(Throwable err) {
                                                curActivity.finish();
                                            }
                                        });
                                    } else {

                                        curActivity.finish();

                                    }

                                    break;
                                }
                                case "Z": {

                                    Intent myIntent = new Intent(curActivity, AuthActivity.class);
                                    myIntent.putExtra("BY_PASS_LIC", getString(R.string.use_license).equalsIgnoreCase("N")?"Y":"N");
                                    myIntent.putExtra("SELECT_BRANCH", getString(R.string.select_branch).equalsIgnoreCase("Y"));
                                    // AuthActivity is launched through the same launcher, so its
                                    // result comes back into this callback; the cycle continues
                                    // until a status code ends it.
                                    launchActivity.launch(myIntent);

                                    break;
                                }
                                // Repeats Refresh with a different toast prefix, and SetupActivity
                                // is started here without the SELECT_BRANCH extra.
                                case "XX": {

                                    DBini();

                                    if (Utils.is_registered(curActivity, APPID)) {
                                        CheckUser();
                                    } else {
                                        try {

                                            Intent myIntent = new Intent(curActivity, SetupActivity.class);
                                            myIntent.putExtra("PROFILE_GROUP", getString(R.string.app_group));
                                            myIntent.putExtra("USE_SHOPCODE", !getString(R.string.use_shopcode).equalsIgnoreCase("N"));
                                            launchActivity.launch(myIntent);

                                        } catch (Exception e) {
                                            e.fillInStackTrace();
                                            Toast.makeText(curActivity, "Button OK: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    break;
                                }
                                case "77": {

                                    break;
                                }
                            }

                        }

                    }

                }
            });

    /**
     * For a signed-in user, it renews the GENESIS auth with the fresh session values, opens
     * MainActivity and finishes the loader so Back does not return to it. For anyone else it
     * launches AuthActivity, passing BY_PASS_LIC as the inverse of use_license. Exceptions are
     * swallowed without a message.
     */
    void CheckUser() {

        try {

            session = new LOCAL_SESSION(curActivity);
            if (Utils.isSigned(session, MODULE)) {

                GENESIS.SetAuth(curActivity, APPID, MODULE, session.USERCODE, session.USERID);

                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();

            } else {

                Intent myIntent = new Intent(this, AuthActivity.class);
                myIntent.putExtra("BY_PASS_LIC", getString(R.string.use_license).equalsIgnoreCase("N")?"Y":"N");
                myIntent.putExtra("SELECT_BRANCH", getString(R.string.select_branch).equalsIgnoreCase("Y"));
                launchActivity.launch(myIntent);

            }

        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Starts true, so an empty grantResults array counts as all granted and leads to Refresh.
        boolean allgranted = true;

        if (requestCode == 1) {
            int t = 0;

            try {
                for (int i = 0; i < grantResults.length; i++) {

                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                        allgranted = false;

                    }

                }

                if (allgranted) {
                    Refresh();
                } else {
                    // Lists only the denied permissions, numbered by t. For example, if only the
                    // second of three is denied, the list is "1 -
                    // <b>android.permission.ACCESS_WIFI_STATE</b><br>".
                    StringBuilder msg = new StringBuilder();
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            t++;
                            msg.append(t).append(" - <b>").append(permissions[i]).append("</b><br>");
                        }
                    }

                    String xMSG = "<h2><font color='#ff0000'>Permission Required!</font></h2><br/>" + msg;

                    dlg.ErrorDialog(xMSG, new DialogUtils.DialogListenerCallback() {
                        @Override
                        public void onClose() {

                            // Closing the dialog opens this app's system details page so the user
                            // can grant permissions there, then ends the loader; onError does
                            // nothing.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);

                            curActivity.finish();
                        }

                        @Override
                        public void onError(Throwable err) {

                        }
                    });

                }

            } catch (Exception e) {
                // Any exception while processing the results is shown in an error dialog instead
                // of a toast.
                dlg.ErrorDialog(e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
