/*
 * Holds the app's process-wide session and configuration in static fields, together with the
 * routines that fill, refresh and clear them. ini runs first: it reads device facts, the stored
 * LOCAL_SESSION and hubDB system settings, picks the current AppProfile, builds the
 * ServerConnection and image URLs, and creates the export folders. SetAuth, SignOut and the two
 * parameter loaders later rewrite the same statics. LoadStockPrice rebuilds the shared PRICEGRID
 * for one trolley item. The remaining methods drive UI flows such as system sign-in, update checks
 * and downloads, doing network and database work on RxJava io threads and reporting back on the
 * main thread.
 */
package za.co.melsania.genesissystems;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import za.co.melsania.genesissystems.control.GPSTracker;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.SERVER_RELATION;
import za.co.melsania.genesissystems.control.ServerConnection;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.AppNote;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.model.DEBMaster;
import za.co.melsania.genesissystems.model.MaxCustGrid;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.PROMO_CONTRACT_SUPPLIER;
import za.co.melsania.genesissystems.model.PriceGrid;
import za.co.melsania.genesissystems.model.PromoFreeGrid;
import za.co.melsania.genesissystems.model.STKCprDet;
import za.co.melsania.genesissystems.model.STKLIVE;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.SYSBRSHARE;
import za.co.melsania.genesissystems.model.SysTillReg;
import za.co.melsania.genesissystems.model.TrolleyItem;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * Every member is static, so all screens share one copy of this state. A value written by one
 * activity, such as CurrentProfile or CURRENT_USERCODE, is what every other caller reads until it
 * is rewritten.
 */
public class GENESIS {

    public static final String CLOUDHOST = "api.vendor.example";
    public static final String API_VERSION = "V2";
    public static final String TAG = "GENESIS-SYSTEMS";
    /**
     * Request code for write-permission prompts. The location prompt in GetLocation uses its own
     * code, 101, so result handlers must tell the two apart.
     */
    public static final int REQUEST_WRITE_PERMISSION = 786;

    /**
     * DTO writes SIGNIN_TIME in UpdateSignTime, and getSignInDuration parses it back with
     * DTO.toPattern(). Changing this pattern changes both sides together, but values already
     * stored in the old pattern would then fail to parse.
     */
    public final static SimpleDateFormat DTO = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    public final static SimpleDateFormat dayNoFormat = new SimpleDateFormat("dd");
    public final static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    public final static SimpleDateFormat APFormat = new SimpleDateFormat("yyyyMM");
    public final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Formats the hour, the day of month and the month as six digits. SystemSignIn compares the
     * typed password with this format of the current device time, so the accepted value changes
     * every hour.
     */
    public final static SimpleDateFormat PinFormat = new SimpleDateFormat("HHddMM");
    public static File VIDEOS_DIR, IMAGES_DIR, EXPORTS_DIR, TEMP_DIR, PDF_DIR;
    /**
     * Built once when the class loads, on the notification stream at maximum volume, and shared by
     * every caller.
     */
    public static ToneGenerator TONE_PLAYER = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    /**
     * ini fills these from system settings 6, 2, 3 and 4, and blanks them when a setting is
     * missing. UpdateSignTime later overwrites SIGNIN_TIME and also writes it back to setting 6.
     */
    public static String SIGNIN_TIME = "", CUSTOMER_NUM = "", PROFILE_DEBTOR_ACCOUNT = "", PROFILE_S2SCODE = "";
    /**
     * SignOut clears the user fields and resets TEMP_USER_USERCODE to "T". CURRENT_SYSUSER becomes
     * non-empty only when the SystemSignIn dialog accepts a code and password.
     */
    public static String CURRENT_USERCODE = "", TEMP_USER_USERCODE = "T", CURRENT_SYSUSER = "", CURRENT_USERID = "";
    public static String CURRENT_APPID = "", CURRENT_MODULE = "";
    public static String DEVICE_ID = "", DEVICE_NAME = "", APP_VERSION = "";
    /**
     * Starts as "N" but is replaced in ini with whatever the stored session holds.
     */
    public static String API_LICENSE_SKIP = "N";
    public static String CURRENCY = "ZAR";
    /**
     * Stay empty until ProfileIni runs with both a connection and a CurrentProfile. Code that
     * builds image requests before that gets blank prefixes.
     */
    public static String Full_IMAGE_URL = "", Full_IMAGE_URL_360 = "";
    /**
     * NET_TIMEOUT comes from system setting 10 with a fallback of "60". audio_select_short holds
     * the id returned by SoundPool.load and stays 0 if sound setup throws.
     */
    public static int NET_TIMEOUT = 60, audio_select_short;
    /**
     * Numbered system settings read from hubDB under "SYS","SYS". ini reads keys 1, 2, 3, 4, 6, 10
     * and 13 from it through Utils.Number_Map_String.
     */
    public static SparseArray<String> SYSTEM_SETTINGS = new SparseArray<>();
    public static SERVER_RELATION SERVER_RELATIONSHIP;
    /**
     * Remain 0 until GetLocation runs with location permission granted and the tracker able to
     * report a fix.
     */
    public static double LONGITUDE = 0, LATITUDE = 0;
    public static boolean IS_TABLET = false, IS_RABBIT_CONNECTED = false;
    public static SoundPool SOUND;
    public static String IS_SUNMI_DEVICE = "";
    public static String CURRENT_RABBIT_QUEUE = "", CURRENT_RABBIT_QUEUE_TIME = "";
    /**
     * Created in ini. LoadLocalParameters may overwrite its ServerURL and ServerHost from
     * CurrentProfile before downloading parameters.
     */
    public static ServerConnection connection;
    public static GPSTracker gpsTracker;
    /**
     * Chosen in ini, SetAuth and the loaders. The profile that matches the customer, debtor and
     * code settings wins; otherwise the first stored profile for the app is used; otherwise it
     * stays null.
     */
    public static AppProfile CurrentProfile;
    public static SysTillReg TILL_PROFILE;
    public static SYSBRSHARE SHARE_BRANCH;
    /**
     * Each of these parameter and access maps is replaced as a whole by LoadLocalParameters or
     * ReLoadLocalParameters rather than merged. An empty SYS_Param is what NeedsParamRestart
     * treats as missing parameters.
     */
    public static SparseArray<String> SYS_Param = new SparseArray<>();
    public static SparseArray<String> CO_Param = new SparseArray<>();
    public static SparseArray<String> GLG_Param = new SparseArray<>();
    public static SparseArray<String> BR_Param = new SparseArray<>();
    public static SparseArray<String> MOD_Param = new SparseArray<>();
    public static SparseArray<String> STK_Param = new SparseArray<>();
    public static SparseArray<String> POS_Param = new SparseArray<>();
    public static SparseArray<String> APP_Param = new SparseArray<>();
    public static SparseArray<String> VIP_Param = new SparseArray<>();
    public static SparseArray<String> USER_TIL_Param = new SparseArray<>();
    public static SparseArray<String> USER_APP_Access = new SparseArray<>();
    public static SparseArray<String> USER_MOD_Access = new SparseArray<>();
    public static SparseArray<String> USER_POS_Access = new SparseArray<>();
    public static SparseArray<String> USER_TIL_Access = new SparseArray<>();
    public static SparseArray<String> USER_UTL_Access = new SparseArray<>();
    public static SparseArray<String> USER_SYS_Access = new SparseArray<>();
    public static SparseArray<String> USER_STK_Access = new SparseArray<>();
    public static SparseArray<String> DEB_Param = new SparseArray<>();
    /**
     * Rebuilt by LoadStockPrice and appended to by AddPriceGrid. The lists are final, so
     * references held by other code stay valid across rebuilds, but their contents change.
     */
    public final static List<PriceGrid> PRICEGRID = new ArrayList<>();
    /**
     * Only PRICEGRID is cleared at the start of LoadStockPrice. Nothing in this class clears these
     * two lists, so their entries build up over calls.
     */
    public final static List<MaxCustGrid> MAXCUSTGRID = new ArrayList<>();
    public final static List<PromoFreeGrid> PROMOFREEGRID = new ArrayList<>();

    /**
     * Startup initialiser that must run before anything else reads these statics. Every exception
     * is swallowed, so a failure partway through leaves the fields set so far and the defaults for
     * the rest. The hubDB opened here is always closed in the finally block.
     */
    public static void ini(Context context, String appid, String appModule) {
        hubDB db = new hubDB(context);
        try {
            DEVICE_ID = Utils.getMAC_Address(context);
            DEVICE_NAME = Utils.getDeviceName(context);
            APP_VERSION = Utils.getMyVersion(context);
            CURRENT_APPID = appid;
            CURRENT_MODULE = appModule;
            IS_TABLET = Utils.isTablet(context);

            // The stored session supplies the user identity and, when the caller passes no app id
            // or module, the app context too.
            LOCAL_SESSION session = new LOCAL_SESSION(context);
            CURRENT_USERCODE = session.USERCODE;
            CURRENT_USERID = session.USERID;

            // With an empty appid both app id and module come from the session. With an appid but
            // no module, only the module comes from the session. For example, ini(ctx, "X", "")
            // keeps "X" and takes the session's module.
            if (CURRENT_APPID == null || CURRENT_APPID.isEmpty()) {
                CURRENT_APPID = session.APP_ID;
                CURRENT_MODULE = session.APP_MODULE;
            } else {
                if (CURRENT_MODULE == null || CURRENT_MODULE.isEmpty()) {
                    CURRENT_MODULE = session.APP_MODULE;
                }
            }

            SYSTEM_SETTINGS = db.getAppParamArray("SYS", "SYS");
            // Setting 1 names the time zone; a built-in zone id is used when it is blank. The
            // value is applied further down only if the SET_TIME_ZONE permission is held.
            String CURRENT_TIME_ZONE = Utils.ValidateValue(Utils.Number_Map_String(SYSTEM_SETTINGS, 1), "Africa/Johannesburg");

            API_LICENSE_SKIP = session.API_LICENSE_SKIP;

            SIGNIN_TIME = Utils.ValidateValue(Utils.Number_Map_String(SYSTEM_SETTINGS, 6), "");
            CUSTOMER_NUM = Utils.ValidateValue(Utils.Number_Map_String(SYSTEM_SETTINGS, 2), "");
            PROFILE_DEBTOR_ACCOUNT = Utils.ValidateValue(Utils.Number_Map_String(SYSTEM_SETTINGS, 3), "");
            PROFILE_S2SCODE = Utils.ValidateValue(Utils.Number_Map_String(SYSTEM_SETTINGS, 4), "");

            // Utils.ValidateValue supplies "60" when setting 10 is missing, so NET_TIMEOUT becomes
            // 60. A stored "30" gives 30.
            String x_nt = Utils.ValidateValue(Utils.Number_Map_String(SYSTEM_SETTINGS, 10), "60");
            NET_TIMEOUT = Utils.String2Int(x_nt);

            // Looks up the profile with the app id passed in, not CURRENT_APPID, so when the id
            // came from the session this query still uses the caller's value.
            CurrentProfile = db.getAppProfile(appid, CUSTOMER_NUM, PROFILE_DEBTOR_ACCOUNT, PROFILE_S2SCODE);
            if (CurrentProfile == null && !db.getAppProfiles(appid).isEmpty())
                CurrentProfile = db.getAppProfiles(appid).get(0);

            // Setting 13 defaults to "-1". Whenever SERVER_RELATION.fromInt yields null the
            // relationship is forced to None, so later code never sees a null here.
            String x_be = Utils.ValidateValue(Utils.Number_Map_String(SYSTEM_SETTINGS, 13), "-1");
            int x_bei = Utils.String2Int(x_be);
            SERVER_RELATIONSHIP = SERVER_RELATION.fromInt(x_bei);
            if (SERVER_RELATIONSHIP == null)
                SERVER_RELATIONSHIP = SERVER_RELATION.None;

            // The connection must exist before ProfileIni, which returns without building image
            // URLs when either the connection or CurrentProfile is null.
            connection = new ServerConnection();
            ProfileIni();
            CreateDir(context);

            // Changes the default zone of this process and of the system alarm clock, but only
            // when the permission is held. Otherwise the device zone stays in force for every
            // SimpleDateFormat above.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.SET_TIME_ZONE) == PackageManager.PERMISSION_GRANTED) {
                TimeZone.setDefault(TimeZone.getTimeZone(CURRENT_TIME_ZONE));
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.setTimeZone(CURRENT_TIME_ZONE);
            }

            // Sound setup has its own try, so a SoundPool failure is contained here rather than in
            // the outer handler.
            try {
                AudioAttributes attr = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                SoundPool.Builder builder = new SoundPool.Builder();
                // Up to three sonification sounds can play at once. load runs asynchronously, so a
                // play request made right after ini may find the sound not ready yet.
                builder.setMaxStreams(3);
                builder.setAudioAttributes(attr);
                SOUND = builder.build();
                audio_select_short = SOUND.load(context, R.raw.select_short, 1);
            } catch (Exception ignore) {
                ignore.fillInStackTrace();
            }

        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Builds five folders under the public Documents directory, named after the app with spaces
     * turned into underscores, so an app name "My App" gives "My_App/EXPORTS" and so on. Any
     * failure is logged, and the File fields assigned before it keep their values.
     */
    public static void CreateDir(Context context) {
        try {
            String dirName = context.getString(R.string.app_name).replaceAll(" ", "_");
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            EXPORTS_DIR = new File(dir, dirName + "/EXPORTS");
            // mkdirs creates missing parents too, and its result is not checked, so a folder may
            // still be absent if storage is unavailable.
            if (!EXPORTS_DIR.exists())
                EXPORTS_DIR.mkdirs();

            PDF_DIR = new File(dir, dirName + "/PDF");
            if (!PDF_DIR.exists())
                PDF_DIR.mkdirs();

            TEMP_DIR = new File(dir, dirName + "/TEMP");
            if (!TEMP_DIR.exists())
                TEMP_DIR.mkdirs();

            IMAGES_DIR = new File(dir, dirName + "/IMAGES");
            if (!IMAGES_DIR.exists())
                IMAGES_DIR.mkdirs();

            VIDEOS_DIR = new File(dir, dirName + "/VIDEOS");
            if (!VIDEOS_DIR.exists())
                VIDEOS_DIR.mkdirs();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "FAILED DIR SETUP:" + e.getMessage());
        }
    }

    /**
     * Builds the two image URL prefixes from the connection's ServerURL, API_VERSION, the app id
     * and the profile's ServerCode, CO and BRANCH. The 360 variant puts h=300 first, so its client
     * parameter follows an "&", while the small variant starts with "client=".
     */
    private static void ProfileIni() {
        if (connection != null && CurrentProfile != null) {
            Full_IMAGE_URL = connection.ServerURL + API_VERSION + "/LOCAL-IMAGE/" + CURRENT_APPID + "/IMAGESMALL?";
            Full_IMAGE_URL += "client=" + CurrentProfile.ServerCode +
                    "&co=" + CurrentProfile.CO + "&branch=" + CurrentProfile.BRANCH;

            Full_IMAGE_URL_360 = connection.ServerURL + API_VERSION + "/LOCAL-IMAGE/" + CURRENT_APPID + "/IMAGESMALL?h=300";
            Full_IMAGE_URL_360 += "&client=" + CurrentProfile.ServerCode + "&co=" + CurrentProfile.CO +
                    "&branch=" + CurrentProfile.BRANCH;
        }
    }

    /**
     * Sets the app context and signed-in user. An empty AppID leaves CURRENT_APPID and
     * CURRENT_MODULE unchanged but still overwrites the user fields; this is how SignOut clears
     * the user. A profile is looked up only when none is held yet.
     */
    public static void SetAuth(Context context, String AppID, String module, String UserCode, String UserID) {
        hubDB db = new hubDB(context);
        try {
            if (!AppID.isEmpty()) {
                CURRENT_MODULE = module;
                CURRENT_APPID = AppID;

                if (CurrentProfile == null) {
                    CurrentProfile = db.getAppProfile(AppID, CUSTOMER_NUM, PROFILE_DEBTOR_ACCOUNT, PROFILE_S2SCODE);
                    if (CurrentProfile == null && !db.getAppProfiles(CURRENT_APPID).isEmpty())
                        CurrentProfile = db.getAppProfiles(CURRENT_APPID).get(0);
                }
            }
            CURRENT_USERCODE = UserCode;
            CURRENT_USERID = UserID;
            // Rebuilds the image URLs in case the profile or app id changed above.
            ProfileIni();
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Clears the saved session preferences and the in-memory user, then reports through callBack.
     * It releases the licence on an io thread when a profile company exists, and reports
     * synchronously otherwise. The db argument is closed in finally on every path, so the caller
     * must not use it afterwards.
     */
    public static void SignOut(Activity context, hubDB db, ActionListenerCallback callBack) {
        DialogUtils dlg = new DialogUtils(context);
        try {
            // A null context skips everything, so callBack is never called at all.
            if (context != null) {
                dlg.StatusView(true, "Signing Out...");
                String PREFS_NAME = context.getResources().getString(R.string.app_name);
                SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefs_editor = sharedPref.edit();
                prefs_editor.putString("SIGN_TIME", "");
                prefs_editor.putString("ACCOUNT", "");
                prefs_editor.putString("USERCODE", "");
                prefs_editor.putString("USERID", "");
                prefs_editor.putString("USERNAME", "");
                prefs_editor.putString("USERGROUP", "");
                prefs_editor.putString("USERSUPER", "");

                prefs_editor.putString("TILLNO", "");
                prefs_editor.putString("TILLMAC", "");
                prefs_editor.putString("TILLPORTNO", "");
                prefs_editor.putString("TILLATTACHSCALE", "");
                prefs_editor.putString("DEFACCOUNT", "");
                prefs_editor.putString("SALESREP", "");
                prefs_editor.putString("ACCOUNT_PRICECODE", "");
                prefs_editor.putString("PRICECODE", "");
                prefs_editor.putString("CO", "");
                prefs_editor.putString("BRANCH", "");
                prefs_editor.putString("DEFSALESREP", "");
                prefs_editor.putString("DEFWH", "");

                prefs_editor.putString("CURRENT_COUNTERNAME", "");
                prefs_editor.putString("CURRENT_BATCHNO", "");
                prefs_editor.putString("CURRENT_LOCALNO", "");
                prefs_editor.putString("CURRENT_PICKER", "");
                prefs_editor.putString("CURRENT_TXTP", "");
                prefs_editor.putString("CURRENT_DOCNO", "");
                // Unlike the other keys, the extract selection is reset to "A" and the counter id
                // to 0 rather than to empty strings.
                prefs_editor.putString("CURRENT_EXTRACT_SELECTION", "A");
                prefs_editor.putInt("CURRENT_COUNTER_ID", 0);

                prefs_editor.putString("ORDER_NO", "");
                prefs_editor.putString("ACCOUNT_NO", "");
                prefs_editor.putString("GRV_NO", "");
                prefs_editor.putString("DOC_NO", "");
                prefs_editor.putString("DOC_REF", "");
                prefs_editor.putString("DOC_FREE", "");
                prefs_editor.putString("DOC_TYPE", "");
                prefs_editor.putString("DOC_WH", "");
                prefs_editor.putFloat("DOC_TOTAL_EXCL", 0);
                prefs_editor.putFloat("DOC_TOTAL_INCL", 0);
                prefs_editor.putFloat("DOC_TAX", 0);
                prefs_editor.putString("DOC_DATE", "");
                prefs_editor.putString("DRIVER", "");
                prefs_editor.putString("TRUCK", "");
                prefs_editor.putString("PROCESS_TYPE", "");
                // apply writes asynchronously, so the values on disk may briefly lag the in-memory
                // clear that follows.
                prefs_editor.apply();

                CURRENT_USERCODE = "";
                TEMP_USER_USERCODE = "T";
                CURRENT_SYSUSER = "";
                CURRENT_USERID = "";

                if (CurrentProfile != null && CurrentProfile.CO != null) {

                    // A background-owned hubDB is opened and closed here rather than reusing db,
                    // because the outer finally closes db as soon as this method returns. The
                    // trigger row is written before the licence release, so it exists even if the
                    // release throws.
                    Observable.fromCallable(() -> {
                                hubDB bgDb = new hubDB(context);
                                try {
                                    bgDb.createAppTrigger(CurrentProfile.CO, CurrentProfile.BRANCH,
                                            "TILLREG", "UPDATE", "", "", "", "",
                                            "", DEVICE_ID, "");
                                } finally {
                                    bgDb.close();
                                }

                                return connection.ReleaseLicense(CurrentProfile);
                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<SparseArray<String>>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onNext(SparseArray<String> Response) {
                                    // Success and failure both clear the user through SetAuth and
                                    // hide the status view, so the screen is signed out even when
                                    // the server release fails.
                                    SetAuth(context, "", "", "", "");
                                    dlg.StatusView(false, "");
                                    callBack.onActionComplete(Response);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    SetAuth(context, "", "", "", "");
                                    dlg.StatusView(false, "");
                                    callBack.onActionError(e);
                                }

                                @Override
                                public void onComplete() {
                                }
                            });
                } else {
                    // With no profile company there is nothing to release, so a local success
                    // response with code "0" and detail "Done" is built to match the server reply
                    // shape.
                    SetAuth(context, "", "", "", "");
                    SparseArray<String> Response = new SparseArray<>();
                    Response.put(0, "0");
                    Response.put(1, "Done");
                    Response.put(2, "");
                    callBack.onActionComplete(Response);
                }
            }
        } catch (Exception e) {
            dlg.StatusView(false, "");
            callBack.onActionError(e);
        } finally {
            db.close();
        }
    }

    /**
     * Shows a modal sign-in dialog and reports the outcome only when the dialog is dismissed.
     * CURRENT_SYSUSER is cleared first, so closing with the close button or an invalid entry
     * reports code "1" "Failed", and an accepted login reports "0" "Success".
     */
    public static void SystemSignIn(Activity context, String code, ActionListenerCallback callBack) {
        DialogUtils dlg = new DialogUtils(context);
        try {
            CURRENT_SYSUSER = "";
            if (context != null) {
                GenesisDialog dialog = new GenesisDialog(context, Gravity.CENTER);
                dialog.setContentView(R.layout.dlg_system_signin);

                TextView title = dialog.findViewById(R.id.title);
                ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                Button button = dialog.findViewById(R.id.button);
                TextInputEditText txtCode = dialog.findViewById(R.id.txtCode);
                TextInputEditText txtPassword = dialog.findViewById(R.id.txtPassword);

                btnClose.setOnClickListener(v -> dialog.dismiss());

                button.setOnClickListener(view -> {
                    //validate
                    txtCode.setError(null);
                    // Both inputs are upper-cased, so the password comparison against PinFormat's
                    // digits is unaffected by case. Any other user code sets an error on the code
                    // field and keeps the dialog open.
                    String usr = Objects.requireNonNull(txtCode.getText()).toString().toUpperCase();
                    String pwd = Objects.requireNonNull(txtPassword.getText()).toString().toUpperCase();

                    if (usr.equalsIgnoreCase("MORGAN") || usr.equalsIgnoreCase("SYSADMIN") || usr.equalsIgnoreCase("ROOT")) {
                        // The password must equal the current device time formatted with
                        // PinFormat. When it does, CURRENT_SYSUSER takes the upper-cased code and
                        // the dialog is dismissed, which triggers the result callback.
                        if (PinFormat.format(new Date()).equalsIgnoreCase(pwd)) {
                            CURRENT_SYSUSER = usr;
                        } else {
                            txtPassword.setError("Enter valid password!");
                            return;
                        }
                    } else {
                        txtCode.setError("Enter valid user code!");
                        return;
                    }
                    dialog.dismiss();
                });

                // Tapping the code field opens a full keyboard. A "0" result fills the field and
                // then taps the password field, which opens the password keyboard; its "0" result
                // taps the sign-in button. One pass through the keyboards therefore runs the
                // validation.
                txtCode.setOnClickListener(view -> {
                    try {
                        // Open a Full Keyboard dialog
                        Utils.OpenFullKeyboard(context, txtCode, true, new ActionListenerCallback() {
                            @Override
                            public void onActionComplete(SparseArray<String> Response) {
                                String rCode = Utils.Number_Map_String(Response, 0);
                                String rDet = Utils.Number_Map_String(Response, 1);
                                String rVal = Utils.Number_Map_String(Response, 2);
                                if (rCode.equalsIgnoreCase("0")) {
                                    txtCode.setText(rVal);
                                    txtPassword.performClick();
                                } else {
                                    dlg.ErrorDialog(rDet);
                                }
                            }

                            @Override
                            public void onActionError(Throwable e) {
                                dlg.ErrorDialog(e.getMessage());
                            }
                        });
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        dlg.ErrorDialog(e.getMessage());
                    }
                });

                txtPassword.setOnClickListener(view -> {
                    try {
                        // Open a Password Keyboard dialog
                        Utils.OpenPasswordKeyboard(context, 20,
                                Objects.requireNonNull(txtPassword.getHint()).toString(), true,
                                Objects.requireNonNull(txtPassword.getText()).toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionComplete(SparseArray<String> Response) {
                                        String rCode = Utils.Number_Map_String(Response, 0);
                                        String rDet = Utils.Number_Map_String(Response, 1);
                                        String rVal = Utils.Number_Map_String(Response, 2);
                                        if (rCode.equalsIgnoreCase("0")) {
                                            txtPassword.setText(rVal);
                                            button.performClick();
                                        } else {
                                            dlg.ErrorDialog(rDet);
                                        }
                                    }

                                    @Override
                                    public void onActionError(Throwable e) {
                                        dlg.ErrorDialog(e.getMessage());
                                    }
                                });
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        dlg.ErrorDialog(e.getMessage());
                    }
                });

                //i. Load Values to Dialog
                txtCode.setText(code);
                String html = "System Sign In";
                title.setText(Utils.fromHtml(html));

                dialog.setOnDismissListener(dialogInterface -> {
                    SparseArray<String> Response = new SparseArray<>();
                    if (!CURRENT_SYSUSER.isEmpty()) {
                        Response.put(0, "0");
                        Response.put(1, "Success");
                    } else {
                        Response.put(0, "1");
                        Response.put(1, "Failed");
                    }

                    callBack.onActionComplete(Response);
                });
                dialog.show();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            dlg.StatusView(false, "");
            callBack.onActionError(e);
        }
    }

    /**
     * Stamps the current time in DTO format into both SIGNIN_TIME and system setting 6, and the
     * screen name into setting 7. ini reads setting 6 back at the next start, so getSignInDuration
     * measures from this moment even across restarts.
     */
    public static void UpdateSignTime(Context context, String screen) {
        hubDB db = new hubDB(context);
        try {
            SIGNIN_TIME = DTO.format(new Date());
            db.updateAppParam("SYS", "SYS", 6, SIGNIN_TIME);
            db.updateAppParam("SYS", "SYS", 7, screen);
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            db.close();
        }
    }

    //Load all required parameters into storage
    public static SparseArray<String> LoadLocalParameters(MyAppActivity context) {
        SparseArray<String> Response = new SparseArray<>();
        hubDB db = new hubDB(context);
        try {
            LOCAL_SESSION session = new LOCAL_SESSION(context);

            if (CurrentProfile == null) {
                CurrentProfile = db.getAppProfile(CURRENT_APPID, CUSTOMER_NUM, PROFILE_DEBTOR_ACCOUNT, PROFILE_S2SCODE);
                if (CurrentProfile == null && !db.getAppProfiles(CURRENT_APPID).isEmpty())
                    CurrentProfile = db.getAppProfiles(CURRENT_APPID).get(0);
            }

            // Session company and branch take precedence over the profile. If the session company
            // is empty and CurrentProfile is still null, the dereference throws, the catch
            // swallows it, and an empty response is returned.
            String c_co = session.CO;
            String c_br = session.BRANCH;
            if (c_co.isEmpty()) {
                c_co = CurrentProfile.CO;
                c_br = CurrentProfile.BRANCH;
            }

            TILL_PROFILE = db.getSysTillReg_Me(c_co, c_br);
            SHARE_BRANCH = db.getSysBrShare(c_co, c_br);
            SYS_Param = db.getSysParams(c_co, c_br, "SYS");
            CO_Param = db.getSysParams(c_co, "", "");
            BR_Param = db.getSysParams(c_co, c_br, "");
            // The module parameters and module access use CURRENT_MODULE as the category. ini or
            // SetAuth must therefore have set the module first, or these maps are loaded for the
            // wrong category.
            MOD_Param = db.getSysParams(c_co, c_br, CURRENT_MODULE);
            DEB_Param = db.getSysParams(c_co, c_br, "DEB");
            STK_Param = db.getSysParams(c_co, c_br, "STK");
            POS_Param = db.getSysParams(c_co, c_br, "POS");
            APP_Param = db.getSysParams(c_co, c_br, "APP");
            GLG_Param = db.getSysParams(c_co, c_br, "GLG");

            //User Parameters Categories
            USER_TIL_Param = db.getSysUserParams(c_co, c_br, session.USERCODE, "TIL");

            //User Access grouped by category code
            USER_MOD_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, CURRENT_MODULE);
            USER_TIL_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, "TIL");
            USER_POS_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, "POS");
            USER_STK_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, "STK");
            USER_SYS_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, "SYS");
            USER_APP_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, "APP");
            USER_UTL_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, "UTL");

            // Company parameter 73 set to "Y" enables VIP parameters. When none are stored, fixed
            // defaults are put in, taking key 1 from the profile name, so VIP screens always see
            // values. Without the flag, VIP_Param keeps whatever it held before.
            String has_vip = Utils.Number_Map_String(CO_Param, 73);
            if (has_vip.equalsIgnoreCase("Y")) {
                VIP_Param = db.getSysParams(c_co, c_br, "VIP");
                if (VIP_Param.size() == 0) {
                    VIP_Param.put(1, CurrentProfile.Name);
                    VIP_Param.put(2, "1");
                    VIP_Param.put(3, "1");
                    VIP_Param.put(4, "5");
                    VIP_Param.put(21, "Y");
                    VIP_Param.put(22, "Y");
                    VIP_Param.put(23, "Y");
                }
            }

            // Missing company or branch parameters, or a missing share-branch record, trigger a
            // download. The connection is first pointed at the profile's protocol and host so the
            // request reaches that profile's server.
            if (CO_Param.size() == 0 || BR_Param.size() == 0 || SHARE_BRANCH == null) {
                connection.ServerURL = CurrentProfile.ServerProtocol + CurrentProfile.ServerHost + "/";
                connection.ServerHost = CurrentProfile.ServerHost;

                Observable.fromCallable(() -> {
                            SparseArray<String> returnValue = new SparseArray<>();
                            hubDB bgDb = new hubDB(context);
                            try {
                                String cocode = session.CO;
                                String branch = session.BRANCH;
                                if (cocode.isEmpty()) {
                                    cocode = CurrentProfile.CO;
                                    branch = CurrentProfile.BRANCH;
                                }
                                // Progress strings from LoadParameters are relayed to the
                                // activity's status view on the UI thread, and an empty string
                                // hides it. The maps loaded above are not re-read when the
                                // download ends; ReLoadLocalParameters does that.
                                return connection.LoadParameters(bgDb, session.USERCODE, cocode, branch, feedback -> {
                                    if (context != null) {
                                        try {
                                            if (!feedback.isEmpty()) {
                                                context.runOnUiThread(() -> context.dlg.publishStatus(feedback));
                                            } else
                                                context.runOnUiThread(() -> context.dlg.StatusView(false, ""));
                                        } catch (Exception ignore) {
                                            ignore.fillInStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.fillInStackTrace();
                                // A failure becomes an "E-0010" response carrying the exception
                                // message. The onNext below ignores the content and only hides the
                                // status, so this error is not shown to the user.
                                returnValue.put(0, "E-0010");
                                returnValue.put(1, e.getMessage());
                            } finally {
                                bgDb.close();
                            }
                            return returnValue;
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(SparseArray<String> Response) {
                                context.dlg.StatusView(false, "");
                            }

                            @Override
                            public void onError(Throwable e) {
                                context.dlg.StatusView(false, "");
                                context.dlg.ErrorDialog(e.getMessage());
                            }

                            @Override
                            public void onComplete() {
                                context.dlg.StatusView(false, "");
                            }
                        });

                Response.put(0, "0");
                Response.put(1, "Download Parameters");
                Response.put(2, "");
            } else {
                Response.put(0, "0");
                Response.put(1, "Done");
                Response.put(2, "");
            }

            //re-initialize share branch if its empty
            if (SHARE_BRANCH == null) {
                SHARE_BRANCH = db.getSysBrShare(c_co, c_br);
                if (SHARE_BRANCH == null) {
                    SHARE_BRANCH = new SYSBRSHARE();
                    SHARE_BRANCH.CO = c_co;
                    SHARE_BRANCH.BRANCH = c_br;
                    SHARE_BRANCH.SHSTK = c_br;
                    SHARE_BRANCH.SHCRD = c_br;
                    SHARE_BRANCH.SHDEB = c_br;
                    SHARE_BRANCH.SHGLG = c_br;
                    SHARE_BRANCH.SHPUR = c_br;
                    SHARE_BRANCH.SHVIP = c_br;
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            db.close();
        }
        return Response;
    }

    //Load all required parameters into storage
    public static SparseArray<String> ReLoadLocalParameters(hubDB db, LOCAL_SESSION session) {
        SparseArray<String> Response = new SparseArray<>();
        try {
            if (CurrentProfile == null) {
                CurrentProfile = db.getAppProfile(CURRENT_APPID, CUSTOMER_NUM, PROFILE_DEBTOR_ACCOUNT, PROFILE_S2SCODE);
                if (CurrentProfile == null && !db.getAppProfiles(CURRENT_APPID).isEmpty())
                    CurrentProfile = db.getAppProfiles(CURRENT_APPID).get(0);
            }
            String c_co = session.CO;
            String c_br = session.BRANCH;
            if (c_co.isEmpty()) {
                c_co = CurrentProfile.CO;
                c_br = CurrentProfile.BRANCH;
            }

            TILL_PROFILE = db.getSysTillReg_Me(c_co, c_br);
            SHARE_BRANCH = db.getSysBrShare(c_co, c_br);
            SYS_Param = db.getSysParams(c_co, c_br, "SYS");
            CO_Param = db.getSysParams(c_co, "", "");
            BR_Param = db.getSysParams(c_co, c_br, "");
            MOD_Param = db.getSysParams(c_co, c_br, CURRENT_MODULE);
            DEB_Param = db.getSysParams(c_co, c_br, "DEB");
            STK_Param = db.getSysParams(c_co, c_br, "STK");
            POS_Param = db.getSysParams(c_co, c_br, "POS");
            APP_Param = db.getSysParams(c_co, c_br, "APP");
            GLG_Param = db.getSysParams(c_co, c_br, "GLG");

            //User Parameters Categories
            USER_TIL_Param = db.getSysUserParams(c_co, c_br, session.USERCODE, "TIL");

            //User Access grouped by category code
            USER_MOD_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, CURRENT_MODULE);
            USER_TIL_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, "TIL");
            USER_POS_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, "POS");
            USER_STK_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, "STK");
            USER_SYS_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, "SYS");
            USER_APP_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, "APP");
            USER_UTL_Access = db.getSysUserAccess(c_co, c_br, session.USERCODE, "UTL");

            // Only refreshes VIP_Param when company parameter 73 is "Y"; otherwise the previous
            // VIP map is left as it is.
            String has_vip = Utils.Number_Map_String(CO_Param, 73);
            if (has_vip.equalsIgnoreCase("Y")) {
                VIP_Param = db.getSysParams(c_co, c_br, "VIP");
            }
            Response.put(0, "0");
            Response.put(1, "Done");
            Response.put(2, "");

            //re-initialize share branch if its empty
            if (SHARE_BRANCH == null) {
                SHARE_BRANCH = db.getSysBrShare(c_co, c_br);
                if (SHARE_BRANCH == null) {
                    SHARE_BRANCH = new SYSBRSHARE();
                    SHARE_BRANCH.CO = c_co;
                    SHARE_BRANCH.BRANCH = c_br;
                    SHARE_BRANCH.SHSTK = c_br;
                    SHARE_BRANCH.SHCRD = c_br;
                    SHARE_BRANCH.SHDEB = c_br;
                    SHARE_BRANCH.SHGLG = c_br;
                    SHARE_BRANCH.SHPUR = c_br;
                    SHARE_BRANCH.SHVIP = c_br;
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
        return Response;
    }

    /**
     * Elapsed time since SIGNIN_TIME as whole seconds at key 0, minutes at key 1 and hours at key
     * 2, each truncated. For example, a difference of 5,400,000 ms gives 5400, 90 and 1. The map
     * is empty when SIGNIN_TIME cannot be turned into a date.
     */
    public static SparseArray<Long> getSignInDuration() {
        SparseArray<Long> Response = new SparseArray<>();
        try {
            // Get current date time
            Date c_date = new Date();
            Date session_date = Utils.String2Date(GENESIS.DTO.toPattern(), GENESIS.SIGNIN_TIME);

            if (session_date != null) {
                // calculate difference in dates
                long diff = c_date.getTime() - session_date.getTime();
                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;

                Response.put(0, diff / secondsInMilli);
                Response.put(1, diff / minutesInMilli);
                Response.put(2, diff / hoursInMilli);

            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return Response;
    }

    /**
     * The first call without permission only asks for it with request code 101 and leaves the
     * coordinates unchanged. A later call creates the tracker once, reuses it after that, and
     * copies its coordinates only when it reports that it can get a location.
     */
    public static void GetLocation(Activity context) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            } else {
                if (gpsTracker == null)
                    gpsTracker = new GPSTracker(context);
                if (gpsTracker.canGetLocation()) {
                    // Get Location
                    LATITUDE = gpsTracker.getLatitude();
                    LONGITUDE = gpsTracker.getLongitude();
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Rebuilds PRICEGRID for one trolley item. The local price comes from the stock master
     * default, then the item's own price, then the first stock price row. Contract and supplier
     * promotions are added when the debtor allows promotions, and the grid is sorted last. The
     * item's onHand, Excl, Incl and Price are reset to 0, and onHand is refilled only through an
     * on-hand line.
     */
    public static void LoadStockPrice(Context context, hubDB myAppDB, stockDB stockDB, TrolleyItem tItem, DEBMaster deb_master) {
        PRICEGRID.clear();
        List<STKLIVE> stkLives = new ArrayList<>();
        // LOAD STOCK PRICE DETAILS
        STKMaster stkMaster = stockDB.getSTKMaster(tItem.CO, tItem.Branch,
                tItem.PriceCode, tItem.WH, tItem.StockCode, tItem.LinkCode);
        STKLIVE pLive = null;
        if (stkMaster != null && stkMaster.DEFAULT_INCL > 0) {
            pLive = new STKLIVE();
            pLive.RecID = 0;
            pLive.LINE = 1;
            pLive.ONHAND = stkMaster.DEFAULT_ONHAND;
            pLive.CO = tItem.CO;
            pLive.Branch = tItem.Branch;
            pLive.StockCode = tItem.StockCode;
            pLive.LinkCode = tItem.LinkCode;
            pLive.PriceCode = tItem.PriceCode;
            pLive.Description = "Local Price";
            pLive.FromDate = "";
            pLive.ToDate = "";
            pLive.Excl = stkMaster.DEFAULT_EXCL;
            pLive.Incl = stkMaster.DEFAULT_INCL;
            pLive.MUP = 0;
            pLive.GP = 0;
            pLive.DiscP = 0;
            pLive.DiscV = 0;
            pLive.MaxDiscP = 0;
            pLive.MaxDiscV = 0;
            pLive.MinGP = 0;
            pLive.PriceRule = "";
            pLive.Rounding = "";
            pLive.DefaultMUP = 0;
            pLive.DefaultGP = 0;
            pLive.DTODate = "";
            pLive.DTOTime = "";
            pLive.DTOUser = "";
            pLive.DTOMacID = "";
            pLive.Version = "";
            pLive.FromQty = 1;
            pLive.ToQty = 999999;
            pLive.SaleQty = 999999;
            pLive.MaxCust = 999999;
            pLive.MinimumBuy = 0;
            pLive.ScaleContract = "N";
            pLive.FromTime = "";
            pLive.ToTime = "";
            pLive.PromoNo = "";
            pLive.PromoCode = "";
            pLive.PromoType = "";
            pLive.DebDeal = "";
            pLive.BranchPrice = "";
            pLive.EffectivePrice = pLive.Excl;
            pLive.FreeStockCode = "";
            pLive.FreeLinkCode = "";
            pLive.FreeDescription = "";
            pLive.FreeQty = 0;
            pLive.FreePer = 0;
            pLive.DealDate = "";
            pLive.DealTime = "";
            pLive.DealUser = "";

            STKLIVE lLive = new STKLIVE();
            lLive.RecID = 0;
            lLive.LINE = 0;
            lLive.ONHAND = stkMaster.DEFAULT_ONHAND;
            lLive.CO = stkMaster.CO;
            lLive.Branch = stkMaster.BRANCH;
            lLive.StockCode = tItem.StockCode;
            lLive.LinkCode = tItem.LinkCode;
            lLive.PriceCode = tItem.PriceCode;
            lLive.Description = "On Hand";
            lLive.FromDate = "";
            lLive.ToDate = "";
            lLive.Excl = 0;
            lLive.Incl = 0;
            lLive.MUP = 0;
            lLive.GP = 0;
            lLive.DiscP = 0;
            lLive.DiscV = 0;
            lLive.MaxDiscP = 0;
            lLive.MaxDiscV = 0;
            lLive.MinGP = 0;
            lLive.PriceRule = "";
            lLive.Rounding = "";
            lLive.DefaultMUP = 0;
            lLive.DefaultGP = 0;
            lLive.DTODate = "";
            lLive.DTOTime = "";
            lLive.DTOUser = "";
            lLive.DTOMacID = "";
            lLive.Version = "";
            lLive.FromQty = 1;
            lLive.ToQty = 999999;
            lLive.SaleQty = 999999;
            lLive.MaxCust = 999999;
            lLive.MinimumBuy = 0;
            lLive.ScaleContract = "N";
            lLive.FromTime = "";
            lLive.ToTime = "";
            lLive.PromoNo = "";
            lLive.PromoCode = "";
            lLive.PromoType = "";
            lLive.DebDeal = "";
            lLive.BranchPrice = "";
            lLive.EffectivePrice = 0;
            lLive.FreeStockCode = "";
            lLive.FreeLinkCode = "";
            lLive.FreeDescription = "";
            lLive.FreeQty = 0;
            lLive.FreePer = 0;
            lLive.DealDate = "";
            lLive.DealTime = "";
            lLive.DealUser = "";

            stkLives.add(lLive);

        } else {
            // Without a usable master price, the item's existing Excl and Incl become the local
            // price, but only when Incl is positive. These fields are read here before the reset
            // below zeroes them, so the order matters.
            if (tItem.Incl > 0) {
                pLive = new STKLIVE();
                pLive.RecID = 0;
                pLive.LINE = 1;
                pLive.ONHAND = 0;
                pLive.CO = tItem.CO;
                pLive.Branch = tItem.Branch;
                pLive.StockCode = tItem.StockCode;
                pLive.LinkCode = tItem.LinkCode;
                pLive.PriceCode = tItem.PriceCode;
                pLive.Description = "Local Price";
                pLive.FromDate = "";
                pLive.ToDate = "";
                pLive.Excl = tItem.Excl;
                pLive.Incl = tItem.Incl;
                pLive.MUP = 0;
                pLive.GP = 0;
                pLive.DiscP = 0;
                pLive.DiscV = 0;
                pLive.MaxDiscP = 0;
                pLive.MaxDiscV = 0;
                pLive.MinGP = 0;
                pLive.PriceRule = "";
                pLive.Rounding = "";
                pLive.DefaultMUP = 0;
                pLive.DefaultGP = 0;
                pLive.DTODate = "";
                pLive.DTOTime = "";
                pLive.DTOUser = "";
                pLive.DTOMacID = "";
                pLive.Version = "";
                pLive.FromQty = 1;
                pLive.ToQty = 999999;
                pLive.SaleQty = 999999;
                pLive.MaxCust = 999999;
                pLive.MinimumBuy = 0;
                pLive.ScaleContract = "N";
                pLive.FromTime = "";
                pLive.ToTime = "";
                pLive.PromoNo = "";
                pLive.PromoCode = "";
                pLive.PromoType = "";
                pLive.DebDeal = "";
                pLive.BranchPrice = "";
                pLive.EffectivePrice = pLive.Excl;
                pLive.FreeStockCode = "";
                pLive.FreeLinkCode = "";
                pLive.FreeDescription = "";
                pLive.FreeQty = 0;
                pLive.FreePer = 0;
                pLive.DealDate = "";
                pLive.DealTime = "";
                pLive.DealUser = "";
            }
        }
        tItem.onHand = 0;
        tItem.Excl = 0;
        tItem.Incl = 0;
        tItem.Price = 0;
        // Last fallback: the first stock price row for the item's price code. The on-hand figure
        // still comes from the master when one was found.
        if (pLive == null) {
            List<STKPrice> stkPrices = stockDB.getSTKPrices(tItem.CO, tItem.Branch, tItem.StockCode, tItem.LinkCode, tItem.PriceCode);
            if (!stkPrices.isEmpty()) {
                STKPrice stkPrice = stkPrices.get(0);
                pLive = new STKLIVE();
                pLive.RecID = 0;
                pLive.LINE = 1;
                pLive.ONHAND = stkMaster != null ? stkMaster.DEFAULT_ONHAND : 0;
                pLive.CO = tItem.CO;
                pLive.Branch = tItem.Branch;
                pLive.StockCode = tItem.StockCode;
                pLive.LinkCode = tItem.LinkCode;
                pLive.PriceCode = tItem.PriceCode;
                pLive.Description = stkPrice.DESCRIPTION;
                pLive.FromDate = stkPrice.FROMDATE;
                pLive.ToDate = stkPrice.TODATE;
                pLive.Excl = stkPrice.EXCL;
                pLive.Incl = stkPrice.INCL;
                pLive.MUP = 0;
                pLive.GP = 0;
                pLive.DiscP = 0;
                pLive.DiscV = 0;
                pLive.MaxDiscP = 0;
                pLive.MaxDiscV = 0;
                pLive.MinGP = 0;
                pLive.PriceRule = "";
                pLive.Rounding = "";
                pLive.DefaultMUP = 0;
                pLive.DefaultGP = 0;
                pLive.DTODate = "";
                pLive.DTOTime = "";
                pLive.DTOUser = "";
                pLive.DTOMacID = "";
                pLive.Version = "";
                pLive.FromQty = 1;
                pLive.ToQty = 999999;
                pLive.SaleQty = 999999;
                pLive.MaxCust = 999999;
                pLive.MinimumBuy = 0;
                pLive.ScaleContract = "N";
                pLive.FromTime = "";
                pLive.ToTime = "";
                pLive.PromoNo = "";
                pLive.PromoCode = "";
                pLive.PromoType = "";
                pLive.DebDeal = "";
                pLive.BranchPrice = "";
                pLive.EffectivePrice = pLive.Excl;
                pLive.FreeStockCode = "";
                pLive.FreeLinkCode = "";
                pLive.FreeDescription = "";
                pLive.FreeQty = 0;
                pLive.FreePer = 0;
                pLive.DealDate = "";
                pLive.DealTime = "";
                pLive.DealUser = "";
            }
        }
        double TLEXCL = 999999995904.0;
        STKLIVE bPrice = null;
        for (STKLIVE stblv : stkLives) {
            try {
                switch (stblv.LINE) {
                    // On hand is converted from stock units to item units and rounded to 5
                    // decimals. For example, 24 on hand with Units 6 gives 4.0. A zero in either
                    // value leaves onHand at 0.
                    case 0://ON HAND
                        if (tItem.Units != 0 && stblv.ONHAND != 0)
                            tItem.onHand = Utils.sg_RoundTo(stblv.ONHAND / tItem.Units, 5);
                        break;
                    case 1:
                        if (!tItem.SizeItem.equalsIgnoreCase("Y")) {
                            if (TLEXCL >= stblv.Incl) {
                                TLEXCL = stblv.Incl;
                                pLive = stblv;
                            }
                        }
                        break;
                    case 2:
                        bPrice = stblv;
                        break;
                    case 11:
                        if (tItem.SizeCode.equalsIgnoreCase(stblv.SizeCode)) {
                            if (TLEXCL >= stblv.Incl) {
                                TLEXCL = stblv.Incl;
                                pLive = stblv;
                            }
                        }
                        break;
                    default:
                        // An unknown line number throws, but the try around each entry swallows
                        // it, so that entry is skipped and the loop carries on.
                        throw new IllegalStateException("Unexpected value: " + stblv.LINE);
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }

        if (pLive != null) {
            PriceGrid priceGrid = new PriceGrid();
            // The local price goes in with priority "9" and code "DEFLT", covering quantities 0.01
            // to 999999. How it ranks against promotions is decided by PriceGrid's own ordering in
            // the final sort.
            priceGrid.Prty = "9";
            priceGrid.Description = pLive.Description;
            priceGrid.PriceExcl = pLive.Excl;
            priceGrid.PriceIncl = pLive.Incl;
            priceGrid.FromQty = 0.01f;
            priceGrid.ToQty = 999999;
            priceGrid.MinBuy = 1;
            priceGrid.DebDeal = "N";
            priceGrid.PromoCode = "";
            priceGrid.PriceCode = tItem.PriceCode;
            priceGrid.ValidFrom = pLive.FromDate;
            priceGrid.ValidTo = pLive.ToDate;
            priceGrid.DiscP = pLive.DiscP;
            priceGrid.DiscV = pLive.DiscV;
            priceGrid.MaxDiscP = pLive.MaxDiscP;
            priceGrid.MaxDiscV = pLive.MaxDiscV;
            priceGrid.FreeStCode = "";
            priceGrid.FreeLCode = "";
            priceGrid.FreeDescr = "";
            priceGrid.FreeQty = 0;
            priceGrid.FreePer = 0;
            priceGrid.PromoNo = "";
            priceGrid.BranchPrice = "";
            priceGrid.Max_Cust = 0;
            priceGrid.SaleQty = 0;
            priceGrid.FromTime = "";
            priceGrid.ToTime = "";
            priceGrid.Code = "DEFLT";
            priceGrid.DealDate = "";
            priceGrid.DealTime = "";
            priceGrid.DealUser = "";
            priceGrid.Effective_Price_Excl = pLive.Excl;
            priceGrid.Scale_Contract = "N";
            PRICEGRID.add(priceGrid);
        }

        if (bPrice != null) {
            PriceGrid priceGrid = new PriceGrid();
            // Company parameter 67 set to "Y" gives the debtor deal priority "0" instead of "1";
            // it is the same entry either way, carrying the deal's dates and user.
            String stk_setting_prty = Utils.Number_Map_String(CO_Param, 67);
            if (stk_setting_prty.equalsIgnoreCase("Y"))
                priceGrid.Prty = "0";
            else
                priceGrid.Prty = "1";
            priceGrid.Description = "Debtors Deal";
            priceGrid.PriceExcl = bPrice.Excl;
            priceGrid.PriceIncl = bPrice.Incl;
            priceGrid.FromQty = 0.01f;
            priceGrid.ToQty = 999999;
            priceGrid.MinBuy = 1;
            priceGrid.DebDeal = "Y";
            priceGrid.PromoCode = "";
            priceGrid.PriceCode = "";
            priceGrid.ValidFrom = bPrice.FromDate;
            priceGrid.ValidTo = bPrice.ToDate;
            priceGrid.DiscP = 0;
            priceGrid.DiscV = 0;
            priceGrid.MaxDiscP = 0;
            priceGrid.MaxDiscV = 0;
            priceGrid.FreeStCode = "";
            priceGrid.FreeLCode = "";
            priceGrid.FreeDescr = "";
            priceGrid.FreeQty = 0;
            priceGrid.FreePer = 0;
            priceGrid.PromoNo = bPrice.PromoNo;
            priceGrid.BranchPrice = "";
            priceGrid.Max_Cust = 0;
            priceGrid.SaleQty = 0;
            priceGrid.FromTime = "";
            priceGrid.ToTime = "";
            priceGrid.Code = "DDEAL";
            priceGrid.DealDate = bPrice.DealDate;
            priceGrid.DealTime = bPrice.DealTime;
            priceGrid.DealUser = bPrice.DealUser;
            priceGrid.Effective_Price_Excl = bPrice.Excl;
            priceGrid.Scale_Contract = "N";
            PRICEGRID.add(priceGrid);
        }

        // Promotions are considered only when the debtor's AllowPromo is "Y". deb_master must not
        // be null, because AllowPromo is read unguarded.
        if (deb_master.AllowPromo.equalsIgnoreCase("Y")) {
            // LOOKUP PROMO
            List<STKCprDet> promo_List =
                    stockDB.getPROMO_CONTRACT_PRICE(tItem.CO, tItem.Branch, tItem.StockCode, tItem.LinkCode);
            for (STKCprDet promo : promo_List) {
                // A promotion whose PriceRule is "D" ends the whole loop, so that row and every
                // promotion listed after it are skipped.
                if (promo.PriceRule.equalsIgnoreCase("D"))
                    break;
                double pProm_Excl = promo.PRICEEXCL;
                double pProm_Incl = promo.PRICEINCL;

                double zProm_Excl = promo.PRICEEXCL;
                double zProm_Incl = promo.PRICEINCL;

                double vat_rate = Utils.sld_GetVATRate(myAppDB, promo.VATCode);
                // A promotion with no inclusive price borrows one from its PRCODE price list, and
                // from the branch default price code in branch parameter 6 if that is still zero.
                // Both lookups are attempted only while the device reports a network connection.
                if (pProm_Incl == 0.0 && !promo.PriceRule.equalsIgnoreCase("D") && !promo.PRCODE.isEmpty()
                        && Utils.isNetworkConnected(context)) {
                    // LOOKUP OTHER PRICE GRID
                    List<STKPrice> prices = stockDB.getSTKPrices(tItem.CO, tItem.Branch,
                            tItem.StockCode, tItem.LinkCode, promo.PRCODE);
                    if (!prices.isEmpty()) {
                        pProm_Excl = prices.get(0).EXCL;
                        pProm_Incl = prices.get(0).INCL;
                        zProm_Excl = prices.get(0).EXCL;
                        zProm_Incl = prices.get(0).INCL;
                    }
                    // IF ZERO LOOKUP DEFAULT BRANCH PRICE
                    if (pProm_Excl == 0.0) {
                        prices = stockDB.getSTKPrices(tItem.CO, tItem.Branch,
                                tItem.StockCode, tItem.LinkCode, Utils.Number_Map_String(BR_Param, 6));
                        if (!prices.isEmpty()) {
                            pProm_Excl = prices.get(0).EXCL;
                            pProm_Incl = prices.get(0).INCL;
                            zProm_Excl = prices.get(0).EXCL;
                            zProm_Incl = prices.get(0).INCL;
                        }
                    }
                }
                // The discount comes off the exclusive price, and the inclusive price is rebuilt
                // with VAT. For example, Excl 100, a 10 percent discount and a 15 percent VAT rate
                // with 2 sell decimals give 90.00 and 103.50. These adjusted figures only set
                // Effective_Price_Excl; the shown prices keep the undiscounted values.
                if (promo.DISCOUNTPERC != 0.0) {
                    zProm_Excl -= Utils.sg_RoundTo((promo.DISCOUNTPERC / 100.0) * zProm_Excl, tItem.SellDecimal);
                    zProm_Incl = zProm_Excl * (1.0 + (vat_rate / 100.0));
                    zProm_Incl = Utils.sg_RoundTo(zProm_Incl, tItem.SellDecimal);
                }

                // For a free-stock promotion, the effective exclusive price becomes the free
                // item's price from the PRCODE list. A negative price there is replaced by one
                // less than the promotion's exclusive price.
                if (!promo.FREESTOCKCODE.isEmpty() && !promo.PRCODE.isEmpty()
                        && Utils.isNetworkConnected(context)) {
                    // LOOKUP OTHER PRICE GRID
                    List<STKPrice> prices = stockDB.getSTKPrices(tItem.CO, tItem.Branch,
                            promo.FREESTOCKCODE, promo.FREELINKCODE, promo.PRCODE);
                    if (!prices.isEmpty()) {
                        zProm_Excl = prices.get(0).EXCL;
                        if (zProm_Excl < 0)
                            zProm_Excl = pProm_Excl - 1.0;
                    }
                }
                String cProm_type = "CONTR";
                // Contract types "V" and "W" are tagged "CONTV"; every other type is tagged
                // "CONTR".
                if (promo.CPRTYPE.equalsIgnoreCase("V") || promo.CPRTYPE.equalsIgnoreCase("W"))
                    cProm_type = "CONTV";

                PriceGrid priceGrid = new PriceGrid();
                priceGrid.Prty = "2";
                priceGrid.Description = "Contract Promotion";
                priceGrid.PriceExcl = Utils.sg_RoundTo(pProm_Excl, tItem.SellDecimal);
                priceGrid.PriceIncl = Utils.sg_RoundTo(pProm_Incl, tItem.SellDecimal);
                priceGrid.FromQty = promo.FROMQTY;
                priceGrid.ToQty = promo.TOQTY;
                priceGrid.MinBuy = promo.FROMQTY;
                priceGrid.DebDeal = "N";
                priceGrid.PromoCode = "Contr";
                priceGrid.PriceCode = "";
                priceGrid.ValidFrom = "";
                priceGrid.ValidTo = "";
                priceGrid.DiscP = promo.DISCOUNTPERC;
                priceGrid.DiscV = 0;
                priceGrid.MaxDiscP = 0;
                priceGrid.MaxDiscV = 0;
                priceGrid.FreeStCode = promo.FREESTOCKCODE;
                priceGrid.FreeLCode = promo.FREELINKCODE;
                priceGrid.FreeDescr = promo.FREEDESCRIPTION1;
                priceGrid.FreeQty = promo.FREEQTY;
                priceGrid.FreePer = promo.FREEPER;
                priceGrid.PromoNo = promo.CPRNO;
                priceGrid.BranchPrice = "";
                priceGrid.Max_Cust = promo.MAXQTY;

                // A positive per-customer maximum below the range's upper bound caps it. For
                // example, MAXQTY 5 with TOQTY 999 makes ToQty 5.
                if (priceGrid.Max_Cust > 0
                        && priceGrid.Max_Cust < priceGrid.ToQty)
                    priceGrid.ToQty = priceGrid.Max_Cust;

                priceGrid.SaleQty = 0;
                priceGrid.FromTime = "";
                priceGrid.ToTime = "";
                priceGrid.Code = cProm_type;
                priceGrid.DealDate = "";
                priceGrid.DealTime = "";
                priceGrid.DealUser = "";
                priceGrid.Effective_Price_Excl = Utils.sg_RoundTo(zProm_Excl, tItem.SellDecimal);
                priceGrid.Scale_Contract = promo.Scale;
                PRICEGRID.add(priceGrid);

                // Promotions with a customer maximum are also recorded in MAXCUSTGRID, along with
                // the chosen local price when there is one, so callers can compare the promotion
                // price with the regular price.
                if (promo.MAXQTY > 0) {
                    MaxCustGrid grid = new MaxCustGrid();
                    grid.StockCode = tItem.StockCode;
                    grid.LinkCode = tItem.LinkCode;
                    grid.MaxQty = promo.MAXQTY;
                    grid.PriceExcl = promo.PRICEEXCL;
                    grid.PriceIncl = promo.PRICEINCL;
                    if (pLive != null) {
                        grid.Original_PriceExcl = pLive.Excl;
                        grid.Original_PriceIncl = pLive.Incl;
                    }
                    MAXCUSTGRID.add(grid);
                }

                if (!promo.FREESTOCKCODE.isEmpty()) {
                    PromoFreeGrid freeGrid = new PromoFreeGrid();
                    freeGrid.StockCode = tItem.StockCode;
                    freeGrid.LinkCode = tItem.LinkCode;
                    freeGrid.FromQty = promo.FROMQTY;
                    freeGrid.ToQty = promo.TOQTY;
                    freeGrid.MinBuy = promo.FROMQTY;
                    freeGrid.PriceExcl = promo.PRICEEXCL;
                    freeGrid.PriceIncl = promo.PRICEINCL;
                    freeGrid.Original_PriceExcl = promo.PRICEEXCL;
                    freeGrid.Original_PriceIncl = promo.PRICEINCL;
                    freeGrid.FreeStockCode = promo.FREESTOCKCODE;
                    freeGrid.FreeLinkCode = promo.FREELINKCODE;
                    freeGrid.FreeQty = promo.FREEQTY;
                    freeGrid.FreePer = promo.FREEPER;
                    PROMOFREEGRID.add(freeGrid);
                }
            }

            // LOOKUP PROMO SUPPLIER
            List<PROMO_CONTRACT_SUPPLIER> promoSupplier_List =
                    stockDB.getPROMO_CONTRACT_SUPPLIERS(tItem.CO, tItem.Branch, tItem.Supplier);
            for (PROMO_CONTRACT_SUPPLIER ps : promoSupplier_List) {
                String prty;
                // A supplier promotion with FORCEPRICE "Y" takes priority "0"; all others take
                // "3".
                if (ps.FORCEPRICE.equalsIgnoreCase("Y")) {
                    prty = "0";
                } else {
                    prty = "3";
                }
                // Supplier promotions are worked from the item's average cost. Each positive
                // percentage adds its own grid entry. For example, AvgCostExcl 50 with COSTPLUS 20
                // and 2 sell decimals adds 10.00, giving an exclusive price of 60.00.
                double pProm_Excl = tItem.AvgCostExcl;
                double pProm_Incl = tItem.AvgCostIncl;

                if (ps.COSTPLUS > 0) {
                    double plusExcl = Utils.sg_RoundTo((ps.COSTPLUS / 100.0) * pProm_Excl, tItem.SellDecimal);
                    double plusIncl = Utils.sg_RoundTo((ps.COSTPLUS / 100.0) * pProm_Incl, tItem.SellDecimal);
                    AddPriceGrid("Suppl.Promo.Cost Plus: " + ps.COSTPLUS + " %", prty, "CONSC",
                            pProm_Excl + plusExcl, pProm_Incl + plusIncl);
                }

                if (ps.SELLMINUS > 0) {
                    double minusExcl = Utils.sg_RoundTo((ps.SELLMINUS / 100.0) * pProm_Excl, tItem.SellDecimal);
                    double minusIncl = Utils.sg_RoundTo((ps.SELLMINUS / 100.0) * pProm_Incl, tItem.SellDecimal);
                    AddPriceGrid("Suppl.Promo.Sell.Minus: " + ps.SELLMINUS + " %", prty, "CONSM",
                            pProm_Excl - minusExcl, pProm_Incl - minusIncl);
                }

                if (ps.SELLPLUS > 0) {
                    double plusExcl = Utils.sg_RoundTo((ps.SELLPLUS / 100.0) * pProm_Excl, tItem.SellDecimal);
                    double plusIncl = Utils.sg_RoundTo((ps.SELLPLUS / 100.0) * pProm_Incl, tItem.SellDecimal);
                    AddPriceGrid("Suppl.Promo.Sell.Plus: " + ps.SELLPLUS + " %", prty, "CONSP",
                            pProm_Excl + plusExcl, pProm_Incl + plusIncl);
                }

                if (ps.DISCOUNT > 0) {
                    double minusExcl = Utils.sg_RoundTo((ps.DISCOUNT / 100.0) * pProm_Excl, tItem.SellDecimal);
                    double minusIncl = Utils.sg_RoundTo((ps.DISCOUNT / 100.0) * pProm_Incl, tItem.SellDecimal);
                    AddPriceGrid("Suppl.Promo.Discount: " + ps.DISCOUNT + " %", prty, "CONSD",
                            pProm_Excl - minusExcl, pProm_Incl - minusIncl);
                }
            }
        }
        // Sorts by PriceGrid's own comparison, so the entry order callers see depends on that
        // class rather than on the order entries were added above.
        Collections.sort(PRICEGRID);
    }

    /**
     * Appends a single-price entry covering quantities 0.01 to 999999, with the effective
     * exclusive price equal to excl. PRICEGRID is not re-sorted, so entries added after
     * LoadStockPrice has sorted stay at the end.
     */
    public static void AddPriceGrid(String Description, String pType, String code,
                                    double excl, double incl) {
        PriceGrid priceGrid = new PriceGrid();
        priceGrid.Prty = pType;
        priceGrid.Description = Description;
        priceGrid.PriceExcl = excl;
        priceGrid.PriceIncl = incl;
        priceGrid.FromQty = 0.01f;
        priceGrid.ToQty = 999999;
        priceGrid.MinBuy = 1;
        priceGrid.DebDeal = "N";
        priceGrid.PromoCode = "";
        priceGrid.PriceCode = "";
        priceGrid.ValidFrom = "";
        priceGrid.ValidTo = "";
        priceGrid.DiscP = 0;
        priceGrid.DiscV = 0;
        priceGrid.MaxDiscP = 0;
        priceGrid.MaxDiscV = 0;
        priceGrid.FreeStCode = "";
        priceGrid.FreeLCode = "";
        priceGrid.FreeDescr = "";
        priceGrid.FreeQty = 0;
        priceGrid.FreePer = 0;
        priceGrid.PromoNo = "";
        priceGrid.BranchPrice = "";
        priceGrid.Max_Cust = 0;
        priceGrid.SaleQty = 0;
        priceGrid.FromTime = "";
        priceGrid.ToTime = "";
        priceGrid.Code = code;
        priceGrid.DealDate = "";
        priceGrid.DealTime = "";
        priceGrid.DealUser = "";
        priceGrid.Effective_Price_Excl = excl;
        priceGrid.Scale_Contract = "N";
        PRICEGRID.add(priceGrid);
    }

    /**
     * Collects the notes stored with status "0" for the app and module into one HTML string and
     * shows it in an info dialog. Each note is marked "9" and saved as it is read, so it appears
     * only once even if the dialog is never seen.
     */
    public static void WhatsNew(MyAppActivity context, hubDB myDB, String AppID, String Module) {
        List<AppNote> _Notes = myDB.getAppNotes(AppID, Module, "0");
        StringBuilder notes = new StringBuilder();
        for (AppNote n : _Notes) {
            // The leading break is added only before the first note. An empty list leaves the
            // builder empty, and then no dialog is shown.
            if (notes.toString().isEmpty()) {
                notes.append("<br/>");
            }
            notes.append("<p>");
            notes.append(n.NOTES);
            notes.append("</p>");
            n.STATUS = "9";
            myDB.updateAppNote(n, true);
        }

        if (!notes.toString().isEmpty()) {
            context.dlg.InfoDialog("What's New", notes.toString(), new DialogUtils.DialogListenerCallback() {
                @Override
                public void onClose() {
                }

                @Override
                public void onError(Throwable e) {

                }
            });
        }
    }

    /**
     * Asks the server for the latest version on an io thread, then on the main thread shows either
     * the new-version dialog or an up-to-date message. Response key 2 holds the version name and
     * key 3 the update notes.
     */
    public static void CheckUpdates(MyAppActivity myAppActivity, hubDB myDB, String AppID) {
        myAppActivity.dlg.StatusView(true, "Checking For Update");

        Observable.fromCallable(() -> connection.CheckVersion(myDB, AppID))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> Response) {
                        myAppActivity.dlg.StatusView(false, "");
                        try {
                            // 2 = VERSION NAME
                            // 3 = UPDATE NOTES

                            String NewVersion = Utils.Number_Map_String(Response, 2);
                            String UpdateNotes = Utils.Number_Map_String(Response, 3);



                            List<AppNote> _Notes = myDB.getAppNotes_Force(AppID, NewVersion, "0");
                            // An empty version name counts as an update too, so a reply without
                            // key 2 still opens the new-version dialog. Utils.compareVersions
                            // decides when the server version is newer than APP_VERSION.
                            if (Utils.compareVersions(NewVersion, APP_VERSION) > 0 || NewVersion.isEmpty()) {
                                String mMessage = "New Version Is Available <b>" + NewVersion + "</b>."
                                        + "<br/><br/><br/><b>NOTE: Google Is Recommended!</b>";

                                myAppActivity.dlg.NewVersionDialog(myAppActivity, myDB,
                                        mMessage, _Notes, UpdateNotes,
                                        AppID, myAppActivity.update_apk, new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onClose() {

                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                myAppActivity.dlg.ErrorDialog(e.getMessage());
                                            }
                                        });
                            } else {
                                String mMessage = "You Are Up To Date!<br/><h3>" + NewVersion + "</h3>";
                                myAppActivity.dlg.SuccessDialog(mMessage);
                            }
                        } catch (Exception e) {
                            myAppActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        myAppActivity.dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Downloads the app's APK, named after the upper-cased AppID, into the public Downloads folder
     * when write permission is held and into the app's own Downloads folder otherwise. It then
     * tries to install it, and opens the public Downloads folder when the install cannot start. A
     * null or empty AppID does nothing.
     */
    public static void DownloadApp(MyAppActivity myAppActivity, String AppID,
                                   ActivityResultLauncher<Intent> launchActivity) {
        if (AppID != null && !AppID.isEmpty()) {
            boolean isExtStore;
            isExtStore = ContextCompat.checkSelfPermission(myAppActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
            String path = (isExtStore ? Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).toString() : myAppActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
                    + "/" + AppID.toUpperCase() + ".apk";

            // The full path is fixed before the background work starts. The install step in onNext
            // uses the same value, so the file written and the file installed always match.
            final String fullName = path;
            //Run the code in background thread
            Observable.fromCallable(() -> {
                        SparseArray<String> Response = new SparseArray<>();

                        try {
                            // Create a new file and delete any old one
                            File toInstall = new File(fullName);

                            try {
                                // Any earlier copy is removed first so the new bytes are not mixed
                                // with an old file. A failed delete is only logged, and the
                                // download still goes ahead.
                                if (toInstall.exists()) {
                                    if (toInstall.delete()) {
                                        Log.i(TAG, "file deleted :" + toInstall.getPath());
                                    } else {
                                        Log.e(TAG, "file not deleted :" + toInstall.getPath());
                                    }
                                }
                            } catch (Exception ignore) {
                                ignore.fillInStackTrace();
                            }
                            URL apkUrl = new URL("https://" + CLOUDHOST
                                    + "/APK/" + AppID.toUpperCase() + ".apk");

                            // Make the HTTP request
                            Call apkCall = new OkHttpClient()
                                    .newCall(new Request.Builder().url(apkUrl).build());
                            Response apkStream = null;

                            // Execute the request
                            apkStream = apkCall.execute();
                            // Any status other than 200, redirects included, returns code "1" with
                            // the HTTP message and writes nothing.
                            if (apkStream.code() != 200) {
                                Response.put(0, "1");
                                Response.put(1, "Oops, Failed to download file." + "<br/>" + apkStream.message());
                                return Response;
                            }

                            double read = 0;
                            double fileLength = Objects.requireNonNull(apkStream.body()).contentLength();
                            try (InputStream is3 = apkStream.body().byteStream();
                                 FileOutputStream fos = new FileOutputStream(toInstall)) {

                                byte[] buffer = new byte[4096];
                                int len3;
                                double downloadPercent = 0;
                                while ((len3 = is3.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len3);
                                    read += len3;
                                    // Progress is bytes read divided by the length the server
                                    // reports. For example, 2048 of 8192 bytes reads 25.00
                                    // percent. Updates stop being posted once the figure reaches
                                    // 100.
                                    downloadPercent = (read / fileLength) * 100;

                                    if (downloadPercent < 100) {
                                        try {
                                            myAppActivity.dlg.StatusView(true, "Downloading <strong>" +
                                                    Utils.formatDecimal(downloadPercent, 2)
                                                    + "%</strong>");
                                        } catch (Exception e) {
                                            e.fillInStackTrace();
                                        }
                                    }
                                }

                                // Success only checks that the file exists after the copy; its
                                // size is not compared with contentLength.
                                if (toInstall.exists()) {
                                    Response.put(0, "0");
                                    Response.put(1, "Done!!");
                                } else {
                                    Response.put(0, "1");
                                    Response.put(1, "Oops, Failed to download file[Tracker]!!");
                                }
                            } catch (IOException e) {
                                Response.put(0, "1");
                                Response.put(1, "Oops, Error saving file." + "<br/>" + apkStream.message());
                                Log.e(TAG, "Error saving file", e);
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                            // Failures outside the file copy, such as a bad URL or a network error
                            // in execute, come back as "E-0010" with the exception message, which
                            // onNext shows in an error dialog.
                            Response.put(0, "E-0010");
                            Response.put(1, e.getMessage());
                        }

                        return Response;
                    })
                    .subscribeOn(Schedulers.io()) // defines that the code block will be executed on a I/O thread (background thread)
                    .observeOn(AndroidSchedulers.mainThread()) // defines that the results will be processed on the main UI thread
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(SparseArray<String> Response) {
                            myAppActivity.dlg.StatusView(false, "");
                            try {
                                if (Response != null) {
                                    String rCode = Utils.Number_Map_String(Response, 0);
                                    String rDet = Utils.Number_Map_String(Response, 1);

                                    if (rCode.equalsIgnoreCase("0")) {
                                        if (!Utils.installApk(myAppActivity, fullName, launchActivity)) {
                                            File dir = Environment.getExternalStoragePublicDirectory(
                                                    Environment.DIRECTORY_DOWNLOADS);
                                            Utils.OpenFolder(myAppActivity, dir.toString());
                                        }
                                    } else {
                                        myAppActivity.dlg.ErrorDialog(rDet);
                                    }
                                } else {
                                    myAppActivity.dlg.ErrorDialog("Failed to download file!!");
                                }
                            } catch (Exception e) {
                                myAppActivity.dlg.ErrorDialog(e.getMessage());
                            }
                            myAppActivity.dlg.StatusView(false, "");
                        }

                        @Override
                        public void onError(Throwable e) {
                            myAppActivity.dlg.StatusView(false, "");
                            myAppActivity.dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                            myAppActivity.dlg.StatusView(false, "");
                        }
                    });
        }
    }

    /**
     * Generic version of DownloadApp for any URL and file name. When isApk is true it installs the
     * file and falls back to opening the folder; otherwise it opens the file through
     * Utils.OpenFile using the text from the path's last dot as the extension. Both Url and SaveAs
     * must be non-empty, or nothing happens.
     */
    public static void DownloadFile(MyAppActivity myAppActivity, boolean isApk, String Url, String SaveAs,
                                    ActivityResultLauncher<Intent> launchActivity) {
        if (Url != null && !Url.isEmpty() &&
                SaveAs != null && !SaveAs.isEmpty()) {
            boolean isExtStore = ContextCompat.checkSelfPermission(myAppActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
            // path is the chosen folder and fName the file inside it. requireNonNull throws on a
            // null app folder here, before any download starts, and that exception goes to this
            // method's caller.
            String path = isExtStore ? Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).toString() :
                    Objects.requireNonNull(myAppActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)).getPath();

            final String fName = (isExtStore ?
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).toString()
                    :
                    myAppActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
                            + "/" + SaveAs;

            //Run the code in background thread
            Observable.fromCallable(() -> {
                        SparseArray<String> Response = new SparseArray<>();
                        try {
                            File toInstall = new File(fName);
                            try {
                                if (toInstall.exists()) {
                                    if (toInstall.delete()) {
                                        Log.i(TAG, "file deleted :" + toInstall.getPath());
                                    } else {
                                        Log.e(TAG, "file not deleted :" + toInstall.getPath());
                                    }
                                }
                            } catch (Exception ignore) {
                                ignore.fillInStackTrace();
                            }
                            URL apkUrl = new URL(Url);

                            // Make the HTTP request
                            Call apkCall = new OkHttpClient()
                                    .newCall(new Request.Builder().url(apkUrl).build());
                            Response apkStream;

                            // Execute the request
                            apkStream = apkCall.execute();
                            if (apkStream.code() != 200) {
                                Response.put(0, "1");
                                Response.put(1, "Oops, Failed to download file." + "<br/>" + apkStream.message());
                                return Response;
                            }

                            double read = 0;
                            double fileLength = Objects.requireNonNull(apkStream.body()).contentLength();
                            try (InputStream is3 = apkStream.body().byteStream();
                                 FileOutputStream fos = new FileOutputStream(toInstall)) {

                                byte[] buffer = new byte[4096];
                                int len3;
                                double downloadPercent = 0;
                                while ((len3 = is3.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len3);
                                    read += len3;
                                    downloadPercent = (read / fileLength) * 100;

                                    if (downloadPercent < 100) {
                                        try {
                                            myAppActivity.dlg.StatusView(true, "Downloading <strong>" +
                                                    Utils.formatDecimal(downloadPercent, 2)
                                                    + "%</strong>");
                                        } catch (Exception e) {
                                            e.fillInStackTrace();
                                        }
                                    }
                                }

                                if (toInstall.exists()) {
                                    Response.put(0, "0");
                                    Response.put(1, "Done!!");
                                } else {
                                    Response.put(0, "1");
                                    Response.put(1, "Oops, Failed to download file[Tracker]!!");
                                }
                            } catch (IOException e) {
                                Response.put(0, "1");
                                Response.put(1, "Oops, Error saving file." + "<br/>" + apkStream.message());
                                Log.e(TAG, "Error saving file", e);
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                            Response.put(0, "E-0010");
                            Response.put(1, e.getMessage());
                        }

                        return Response;
                    })
                    .subscribeOn(Schedulers.io()) // defines that the code block will be executed on a I/O thread (background thread)
                    .observeOn(AndroidSchedulers.mainThread()) // defines that the results will be processed on the main UI thread
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(SparseArray<String> Response) {
                            myAppActivity.dlg.StatusView(false, "");
                            try {
                                if (Response != null) {
                                    String rCode = Utils.Number_Map_String(Response, 0);
                                    String rDet = Utils.Number_Map_String(Response, 1);

                                    if (rCode.equalsIgnoreCase("0")) {
                                        if (isApk) {
                                            if (!Utils.installApk(myAppActivity, fName, launchActivity)) {
                                                Utils.OpenFolder(myAppActivity, path);
                                            }
                                        } else {
                                            File file = new File(fName);
                                            String mime = file.getAbsolutePath();
                                            // The extension includes the dot. For example,
                                            // "/x/report.pdf" gives ".pdf".
                                            String ext = mime.substring(mime.lastIndexOf("."));
                                            Utils.OpenFile(myAppActivity, fName, ext, launchActivity);
                                        }
                                    } else {
                                        myAppActivity.dlg.ErrorDialog(rDet);
                                    }
                                } else {
                                    myAppActivity.dlg.ErrorDialog("Failed to download file!!");
                                }
                            } catch (Exception e) {
                                myAppActivity.dlg.ErrorDialog(e.getMessage());
                            }
                            myAppActivity.dlg.StatusView(false, "");
                        }

                        @Override
                        public void onError(Throwable e) {
                            myAppActivity.dlg.StatusView(false, "");
                            myAppActivity.dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                            myAppActivity.dlg.StatusView(false, "");
                        }
                    });
        }
    }

    /**
     * Reports whether the session must be rebuilt. It checks in order for a missing profile or
     * primary database name, then an empty user code, module or app id, and any exception also
     * answers true.
     */
    public static boolean NeedsRestart() {
        try {
            if (CurrentProfile == null) {
                return true;
            } else {
                if (CurrentProfile.Primary_DB_NAME == null || CurrentProfile.Primary_DB_NAME.isEmpty())
                    return true;
            }
            if (CURRENT_USERCODE == null || CURRENT_USERCODE.isEmpty()) {
                return true;
            }
            if (CURRENT_MODULE == null || CURRENT_MODULE.isEmpty()) {
                return true;
            }
            return CURRENT_APPID == null || CURRENT_APPID.isEmpty();
        } catch (Exception e) {
            e.fillInStackTrace();
            return true;
        }
    }

    /**
     * True when system parameters were never loaded or came back empty, which is the initial state
     * of SYS_Param.
     */
    public static boolean NeedsParamRestart() {
        try {
            return SYS_Param == null ||
                    SYS_Param.size() < 1;
        } catch (Exception e) {
            e.fillInStackTrace();
            return true;
        }
    }

    /**
     * Blanks system settings 899, 5 and 8 in hubDB. Unlike ini's reads, the matching statics are
     * not touched.
     */
    public static void ClearTokens(hubDB db) {
        try {
            db.updateAppParam("SYS", "SYS", 899, "");
            db.updateAppParam("SYS", "SYS", 5, "");
            db.updateAppParam("SYS", "SYS", 8, "");
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Raises the till's void count in memory and saves it. A "TILL" "UPDATE" trigger carrying the
     * till and cash-up numbers is created only when the save succeeds, while the in-memory count
     * stays raised even if the save fails.
     */
    public static void UpdateTillVoid(hubDB myAppDB, POSTillMaster tillMaster) {
        try {
            tillMaster.VOIDCOUNT++;
            if (myAppDB.updatePOSTillMaster(tillMaster)) {
                myAppDB.createAppTrigger(tillMaster.CO, tillMaster.Branch,
                        "TILL", "UPDATE", "", tillMaster.TILLNO,
                        String.valueOf(tillMaster.CASHUPNO), "", "", "", "");
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }
}
