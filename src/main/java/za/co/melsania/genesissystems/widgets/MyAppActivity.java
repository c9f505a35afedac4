/*
 * Base activity that screens extend to get shared window setup, message dialogs driven by in-app
 * broadcasts, and barcode scanning by three routes: a bound hardware scanner service, a ZXing
 * camera scan, or MLKITActivity. Binding must run first, because it sets the context fields and
 * creates dlg, lcd and updateUtil, which the receivers and launchers use. onResume registers the
 * "rabbit_trigger" receiver and the hardware scan broadcast receiver, and onPause unregisters
 * both. iniSunmiScanner binds the scanner service and onDestroy unbinds it. Every scan route ends
 * in the one ScanListener given to setOnScanListener, which gets the code and a format name.
 */
package za.co.melsania.genesissystems.widgets;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.sunmi.scanner.IScanInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LCDUtil;
import za.co.melsania.genesissystems.control.UpdateUtil;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.AppNote;
import za.co.melsania.genesissystems.services.RabbitMQConsumer;
import za.co.melsania.genesissystems.views.MLKITActivity;

@SuppressWarnings({"unused"})
public class MyAppActivity extends AppCompatActivity {
    public LCDUtil lcd;
    // Set only by connSumniScanner when the service connects, and cleared on disconnect or unbind.
    // Scanner calls copy it to a local and check that for null, because it can change between the
    // check and the call on the executor thread.
    public IScanInterface Sumni_scanInterface;
    public DialogUtils dlg;
    // All three point at this activity once Binding has run. They are null before that, so the
    // receivers and toasts that use them need Binding first.
    Context context; Activity contextActivity; MyAppActivity contextMyActivity;
    public UpdateUtil updateUtil;
    RabbitMQConsumer consumer;
    public static final String TAG = "Scan-Test";
    // DATA is the extra key that holds the code in a broadcast with ACTION_DATA_CODE_RECEIVED, the
    // action the hardware scanner sends.
    public static final String DATA = "data";
    public static final String ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";

    // Comma-separated format names that a subclass may set. They go unchanged to MLKITActivity
    // and, when non-empty, replace setting 28 for the ZXing route.
    protected String BARCODE_FORMATS = "";

    // There is only one listener: a later setOnScanListener replaces it, and while it is null
    // every scan result is dropped.
    private ScanListener scanListener;

    // Handles broadcasts with action "rabbit_trigger" and uses the ACTION extra to choose what to
    // show. A missing or unknown ACTION does nothing.
    private final BroadcastReceiver RabbitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ((intent!=null)&&(intent.getAction()!=null)&&(intent.getAction().equalsIgnoreCase("rabbit_trigger"))) {
                    String Action = intent.getStringExtra("ACTION");
                    // TITLE and BODY go straight to the dialog. The callbacks are empty, so
                    // closing a dialog triggers nothing further.
                    if (Action != null) switch (Action) {
                        case "SUCCESS": {
                            String TITLE = intent.getStringExtra("TITLE"); String MESSAGE = intent.getStringExtra("BODY");
                            dlg.SuccessDialog( false, TITLE, MESSAGE, new DialogUtils.DialogListenerCallback() {
                                @Override
                                public void onClose() {}
                                @Override
                                public void onError(Throwable error) {}
                            });
                        } break;
                        case "WARNING": {
                            String TITLE = intent.getStringExtra("TITLE"); String MESSAGE = intent.getStringExtra("BODY");
                            dlg.WarningDialog( false, TITLE, MESSAGE, new DialogUtils.DialogListenerCallback() {
                                @Override
                                public void onClose() {}
                                @Override
                                public void onError(Throwable error) {}
                            });
                        } break;
                        case "DANGER": {
                            String TITLE = intent.getStringExtra("TITLE"); String MESSAGE = intent.getStringExtra("BODY");
                            dlg.ErrorDialog( false, TITLE, MESSAGE, new DialogUtils.DialogListenerCallback() {
                                @Override
                                public void onClose() {}
                                @Override
                                public void onError(Throwable error) {}
                            });
                        } break;
                        // Unlike the other three, InfoDialog takes no leading boolean.
                        case "INFO": {
                            String TITLE = intent.getStringExtra("TITLE"); String MESSAGE = intent.getStringExtra("BODY");
                            dlg.InfoDialog(TITLE, MESSAGE, new DialogUtils.DialogListenerCallback() {
                                @Override
                                public void onClose() {}
                                @Override
                                public void onError(Throwable error) {}
                            });
                        } break;
                        // An empty APP_VERSION does nothing. A null APP_VERSION or FORCE_UPDATE
                        // makes requireNonNull throw, which the inner catch shows through
                        // ErrorDialog.
                        case "APPUPDATE": {
                            String FORCE_UPDATE = intent.getStringExtra("FORCE_UPDATE");
                            String APP_VERSION= intent.getStringExtra("APP_VERSION");
                            // Opened per broadcast and closed in the finally block on every path,
                            // including the error path.
                            hubDB db=new hubDB(context);
                            try {
                                Log.i("UPDATE APP","VERSION:"+APP_VERSION);
                                if (!Objects.requireNonNull(APP_VERSION).isEmpty()) {
                                    // FORCE_UPDATE equal to "Y" in any case downloads at once
                                    // through GENESIS.DownloadApp, with update_apk as the
                                    // launcher, and skips the version comparison.
                                    if (Objects.requireNonNull(FORCE_UPDATE).equalsIgnoreCase("Y")) {
                                        GENESIS.DownloadApp(contextMyActivity,GENESIS.CURRENT_APPID,contextMyActivity.update_apk);
                                    } else {
                                        List<AppNote> APPNOTES =db.getAppNotes_Force(GENESIS.CURRENT_APPID,APP_VERSION,"0");
                                        // A result of zero or less from
                                        // Utils.compareVersions(APP_VERSION, GENESIS.APP_VERSION)
                                        // shows the up-to-date toast. Any greater result stores
                                        // the version and opens NewVersionDialog with the notes
                                        // fetched just above.
                                        if (Utils.compareVersions(APP_VERSION, GENESIS.APP_VERSION) <= 0) {
                                            Toast.makeText(contextActivity,"You Are Up To Date!<br/><h3>"+APP_VERSION+"</h3>", Toast.LENGTH_LONG).show();
                                        } else {
                                            db.updateAppParam("SYS","SYS",101,APP_VERSION); //UPDATE LATEST APP VERSION
                                            String DESC="New Version Is Available <b>"+APP_VERSION+"</b>.<br/><br/><br/><b>NOTE: Google Is Recommended!</b>";
                                            dlg.NewVersionDialog(contextMyActivity,db,
                                                    DESC,
                                                    APPNOTES,
                                                    "",GENESIS.CURRENT_APPID,
                                                    contextMyActivity.update_apk,
                                                    new DialogUtils.DialogListenerCallback() {
                                                        @Override
                                                        public void onClose() {}
                                                        @Override
                                                        public void onError(Throwable error) {
                                                            dlg.ErrorDialog(error.getMessage());
                                                        }
                                                    });
                                        }
                                    }
                                }
                            } catch (Exception e){
                                dlg.ErrorDialog(e.getMessage());
                            } finally {
                                db.close();
                            }
                        } break;
                    }
                }
            } catch (Exception ex) {  ex.fillInStackTrace(); }
        }
    };
    // The format is the ZXing format name, the SCAN_FORMAT extra from MLKITActivity, or an empty
    // string for the hardware scanner.
    public interface ScanListener {
        void onScanCompleted(String scanResult, String format);
    }
    // Re-runs GENESIS.ini when a profile exists. If setting 89 is "Y", a profile exists and no
    // connection is flagged, it builds a new consumer, closes it and starts consuming. In every
    // other case it sends UpdateShopDevice with the current queue name and time on a background
    // thread. Any Throwable is swallowed.
    public void RegisterRabbitMQ() {
        try {
            if (GENESIS.CurrentProfile!=null) GENESIS.ini(context,GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,89).equalsIgnoreCase("Y")) {
                if ((GENESIS.CurrentProfile != null) && !GENESIS.IS_RABBIT_CONNECTED) {
                    consumer=new RabbitMQConsumer(context);
                    consumer.close();
                    consumer.consumeTrigger();
                } else {
                    // The network call runs off the main thread; any failure in it stays in that
                    // thread.
                    new Thread(() -> {
                        try {
                            GENESIS.connection.UpdateShopDevice(GENESIS.CURRENT_RABBIT_QUEUE, GENESIS.CURRENT_RABBIT_QUEUE_TIME, GENESIS.CurrentProfile.S2SCODE,"","","");
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }).start();
                }
            } else {
                new Thread(() -> {
                    try {
                        GENESIS.connection.UpdateShopDevice(GENESIS.CURRENT_RABBIT_QUEUE, GENESIS.CURRENT_RABBIT_QUEUE_TIME, GENESIS.CurrentProfile.S2SCODE,"","","");
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }).start();
            }
        } catch (Throwable ex){ ex.fillInStackTrace();  }
    }
    // Registers only when setting 89 is "Y". RECEIVER_NOT_EXPORTED means only broadcasts from
    // inside this app reach RabbitReceiver.
    void RegisterReceiver(){
        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,89).equalsIgnoreCase("Y")) {
                IntentFilter filter = new IntentFilter("rabbit_trigger");
                ContextCompat.registerReceiver(this, RabbitReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception ex) {  ex.fillInStackTrace(); }
    }
    // This no-argument overload is separate from Activity.unregisterReceiver(BroadcastReceiver),
    // which the body calls. It uses the same setting gate as RegisterReceiver, and the exception
    // from unregistering a receiver that was never registered is caught here.
    void unregisterReceiver(){
        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,89).equalsIgnoreCase("Y"))  {
                unregisterReceiver(RabbitReceiver);
            }
        } catch (Exception ex) {  ex.fillInStackTrace(); }
    }
    // Must run before anything that uses dlg, lcd, updateUtil or the context fields. Setting 918
    // set to "Y" keeps the screen on, and setting 939 set to "Y" keeps the soft keyboard hidden.
    // Location lookup and ResetGlobals run on a background thread, so they finish after this
    // method returns.
    public void Binding(){
        context=this; contextActivity=this; contextMyActivity=this; Utils.StatusTextColor(this);
        if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,918).equalsIgnoreCase("Y")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,939).equalsIgnoreCase("Y")) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        dlg = new DialogUtils(contextActivity); lcd = new LCDUtil(contextActivity); updateUtil=new UpdateUtil(contextActivity);
        new Thread(() -> {
            try {
                GENESIS.GetLocation(this);
                if (GENESIS.connection != null) GENESIS.connection.ResetGlobals();
            } catch (Throwable ex) {  ex.fillInStackTrace(); }
        }).start();
    }
    // Same setup as Binding(), but it applies Utils.WindowFlags with statusBar and never checks
    // setting 918 for keep-screen-on.
    public void Binding(boolean statusBar){
        context=this; contextActivity=this; contextMyActivity=this; Utils.StatusTextColor(this); Utils.WindowFlags(this,statusBar); dlg = new DialogUtils(contextActivity);
        lcd = new LCDUtil(contextActivity); updateUtil=new UpdateUtil(contextActivity);
        if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,939).equalsIgnoreCase("Y")) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        new Thread(() -> {
            try {
                GENESIS.GetLocation(this);
                if (GENESIS.connection!=null) GENESIS.connection.ResetGlobals();
            } catch (Throwable ex) {  ex.fillInStackTrace(); }
        }).start();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Releases the scanner binding and any pending polls on mHandler.
        try { unbindScannerService();} catch (Exception e){  e.fillInStackTrace();  }
    }
    // Both volume keys are consumed on down and up, so the volume never changes on these screens.
    // A scan starts only on ACTION_UP, so one press gives one scan. Every other key goes to the
    // default dispatch.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            int act = event.getAction(); int code = event.getKeyCode();
            switch (code) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    if (act == KeyEvent.ACTION_UP) {
                        ScanBarcode();
                    }
                    return true;
                }
                default: {
                    return super.dispatchKeyEvent(event);
                }
            }
        } catch (Exception e) {
            Toast.makeText(contextActivity,e.getMessage(), Toast.LENGTH_LONG).show();
            return super.dispatchKeyEvent(event);
        }
    }
    // Receives the MLKITActivity result. Any result other than RESULT_OK, such as a cancel, is
    // ignored silently. The listener is called only for a non-empty SCAN_CODE. If the key is
    // present but holds null, requireNonNull throws and the catch drops the result.
    final ActivityResultLauncher<Intent> ScannerLauncher= registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>(){
        @Override
        public void onActivityResult(ActivityResult result) {
            try{
                if (result.getResultCode()== Activity.RESULT_OK){
                    Intent data=result.getData();
                    if (data!=null) {
                        Bundle b=data.getExtras();String code="";String format="";
                        if (b!=null) {
                            if (b.containsKey("SCAN_CODE")) code=b.getString("SCAN_CODE");
                            if (b.containsKey("SCAN_FORMAT")) format=b.getString("SCAN_FORMAT");
                        }
                        if ((!Objects.requireNonNull(code).isEmpty())&&(scanListener!=null)) scanListener.onScanCompleted(code,format);
                    }
                }
            }catch (Exception e){
                e.fillInStackTrace();
            }
        }
    });
    // A null content means the user cancelled the ZXing scan, which shows a toast. Otherwise the
    // code and the ZXing format name go to the listener.
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                if (result.getContents() == null) {
                    Toast.makeText(contextActivity, "Scanner Cancelled", Toast.LENGTH_LONG).show();
                } else {
                    if (scanListener!=null) scanListener.onScanCompleted(result.getContents(),result.getFormatName());
                }
            });
    // Passed to GENESIS.DownloadApp and NewVersionDialog for the install step. Its callback is
    // empty, so the result is ignored.
    public final ActivityResultLauncher<Intent> update_apk = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {});
    public void ScanBarcode_zxing(Collection<String> FORMATS){
        try {
            // The prompt comes from setting 24 and defaults to "Scan a Barcode/QRCode". Beep comes
            // from setting 22 and orientation lock from setting 23, both off unless set to "Y".
            String message=Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,24),"Scan a Barcode/QRCode");
            boolean useBeep=Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,22),"N").equalsIgnoreCase("Y");
            boolean useLock=Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,23),"N").equalsIgnoreCase("Y");
            ScanOptions options = new ScanOptions();
            // An empty collection means every code type is accepted. A null FORMATS throws, and
            // the catch turns that into a toast.
            if (!FORMATS.isEmpty()) {
                options.setDesiredBarcodeFormats(FORMATS);
            } else {
                options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
            }
            options.setPrompt(message);
            options.setBeepEnabled(useBeep);
            options.setOrientationLocked(useLock);
            barcodeLauncher.launch(options);
        } catch (Exception e) {
            Toast.makeText(contextActivity,e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    public void ScanBarcode_MLKIT() {
        try {
            Intent intent = new Intent(contextActivity, MLKITActivity.class);
            intent.putExtra("BARCODE_FORMATS",BARCODE_FORMATS);
            // The MLKITActivity result comes back through ScannerLauncher.
            ScannerLauncher.launch(intent);
        } catch (Exception e) {
            Toast.makeText(contextActivity,e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    // Uses the hardware scanner when it is bound, falling back to the camera otherwise. The binder
    // call runs on the single-thread executor so it stays off the main thread, and the result
    // arrives later through brSumniScanner.
    public void ScanBarcode(){
        try {
            if (Sumni_scanInterface!=null) {
                executor.execute(() -> {
                    try {
                        IScanInterface scanner = Sumni_scanInterface;
                        if (scanner != null) {
                            scanner.scan();
                        }
                    } catch (Throwable ex) { ex.fillInStackTrace(); }
                });
            } else {
                ScanCameraBarcode();
            }
        } catch (Exception e) {
            Toast.makeText(contextActivity,e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    public void ScanCameraBarcode() {
        try {
            // Setting 20 defaults to "MLKIT". Only an exact, case-sensitive "ZXING_E" picks ZXing,
            // and every other value goes to MLKITActivity.
            if (Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,20),"MLKIT").equals("ZXING_E")) {
                Collection<String> fmt=new ArrayList<>();
                String sfmt=(BARCODE_FORMATS.isEmpty())?Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,28):BARCODE_FORMATS;
                // Each name is mapped to the ZXing spelling. For example, "ean13,QR,,PDF417" gives
                // ["EAN_13","QR_CODE"], since empty items and unlisted names are dropped. If
                // nothing matches, the empty list makes ZXing accept all types.
                for (String s:sfmt.split(",")) {
                    if (!s.isEmpty()) {
                        if (s.equalsIgnoreCase("EAN13")) {
                            fmt.add("EAN_13");
                        } else if (s.equalsIgnoreCase("CODE128")) {
                            fmt.add("CODE_128");
                        } else if (s.equalsIgnoreCase("CODE93")) {
                            fmt.add("CODE_93");
                        } else if (s.equalsIgnoreCase("CODE39")) {
                            fmt.add("CODE_39");
                        } else if (s.equalsIgnoreCase("QR")) {
                            fmt.add("QR_CODE");
                        }
                    }
                }
                ScanBarcode_zxing(fmt);
            } else {
                ScanBarcode_MLKIT();
            }
        } catch (Exception e) {
            Toast.makeText(contextActivity,e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    public void setOnScanListener(ScanListener listener) {
        this.scanListener = listener;
    }
    //<editor-fold desc="SUNMI SCANNER">
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // One thread, so scan and stop calls reach the service in the order they were submitted.
    private final Executor executor = Executors.newSingleThreadExecutor();

    // Writes the fixed values for params 30, 912 and 913 only when IS_SUNMI_DEVICE is "Y" in any
    // case. A null db is a no-op, and write errors are swallowed.
    public void SetDeviceDefaults(hubDB db){
        try {
            if (db!=null) {
                if (GENESIS.IS_SUNMI_DEVICE.equalsIgnoreCase("Y")) {
                    db.updateAppParam("SYS","SYS",30,"SUNMI");
                    db.updateAppParam("SYS","SYS",912,"120");
                    db.updateAppParam("SYS","SYS",913,"40");
                }
            }
        } catch (Exception e){ e.fillInStackTrace(); }
    }

    // ================== SUNMI SCANNER ==================
    private final BroadcastReceiver brSumniScanner = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (ACTION_DATA_CODE_RECEIVED.equals(intent.getAction())) {
                    final String code = intent.getStringExtra(DATA);
                    Log.d(TAG, "onReceive: " + code);
                    if (scanListener!=null) scanListener.onScanCompleted(code,"");
                }
            } catch (Throwable ex) { ex.fillInStackTrace(); }
        }
    };
    public void iniSunmiScanner(){
        // An empty flag is handled like "Y", so binding is tried until the flag holds some other
        // value.
        if (GENESIS.IS_SUNMI_DEVICE.isEmpty() || GENESIS.IS_SUNMI_DEVICE.equalsIgnoreCase("Y")) {
            bindScannerService();
        }
    }
    // Starts the service and binds to it with an explicit package and action, unless it is already
    // connected. The interface becomes usable only later, in onServiceConnected.
    private void bindScannerService() {
        try {
            if (GENESIS.IS_SUNMI_DEVICE.isEmpty() || GENESIS.IS_SUNMI_DEVICE.equalsIgnoreCase("Y")) {
                if (Sumni_scanInterface == null) {
                    Intent intent = new Intent();
                    intent.setPackage("com.sunmi.scanner");
                    intent.setAction("com.sunmi.scanner.IScanInterface");
                    startService(intent);
                    bindService(intent, connSumniScanner, Context.BIND_AUTO_CREATE);
                }
            }
        } catch (Throwable ex) { ex.fillInStackTrace(); }
    }
    // On connect it sets IS_SUNMI_DEVICE to "Y", so later flag checks keep taking the hardware
    // path, and it wraps the binder. On disconnect, clearing the field sends ScanBarcode back to
    // the camera route.
    private final ServiceConnection connSumniScanner = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                GENESIS.IS_SUNMI_DEVICE="Y";
                Sumni_scanInterface = IScanInterface.Stub.asInterface(service);
                Log.i(TAG, "Scanner Service Connected!");
            } catch (Throwable ex) { ex.fillInStackTrace(); }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                Log.e(TAG, "Scanner Service Disconnected!");
                Sumni_scanInterface = null;
            } catch (Throwable ex) { ex.fillInStackTrace(); }
        }
    };
    private void unbindScannerService() {
        try {
            // Drops every pending post, so a doScanInterface poll stops here as well.
            mHandler.removeCallbacksAndMessages(null);
            try {
                // unbindService is called only after a connection has been made. A bind that was
                // requested but never connected is not unbound here.
                if (Sumni_scanInterface != null) {
                    unbindService(connSumniScanner);
                    Sumni_scanInterface = null;
                }
            } catch (Throwable ex) { ex.fillInStackTrace(); }
        } catch (Throwable ex) { ex.fillInStackTrace(); }
    }
    // Runs the runnable at once when the service is bound. Otherwise it starts binding and
    // re-checks every 200 ms on the main thread, running the runnable once the interface appears.
    // Polling ends only then or when unbindScannerService clears mHandler.
    private void doScanInterface(Runnable runnable){
        // Binding service of the scanner, always scan after the binding is successful
        try {
            if (Sumni_scanInterface == null) {
                bindScannerService();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Sumni_scanInterface != null) {
                                runnable.run();
                            } else {
                                mHandler.postDelayed(this, 200L);
                            }
                        } catch ( Exception ex) {
                            ex.fillInStackTrace();
                        }
                    }
                }, 200L);
            } else {
                runnable.run();
            }
        } catch (Exception ex){
            ex.fillInStackTrace();
        }
    }
    //</editor-fold>
    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps both receivers active only while
        // this screen is in the foreground.
        RegisterReceiver();
        //<editor-fold desc="SUNMI SCANNER">
        try {
            if (GENESIS.IS_SUNMI_DEVICE.isEmpty() || GENESIS.IS_SUNMI_DEVICE.equalsIgnoreCase("Y")) {
                // From API 33 a context-registered receiver must declare an export flag, so the
                // explicit form is needed there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brSumniScanner, new IntentFilter(ACTION_DATA_CODE_RECEIVED), Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(brSumniScanner, new IntentFilter(ACTION_DATA_CODE_RECEIVED));
                }
            }
        } catch (Throwable ex) { ex.fillInStackTrace(); }
        //</editor-fold>
    }
    // Reverses the registrations made in onResume.
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver();
        //<editor-fold desc="SUNMI SCANNER">
        try {
            // Runs even when onResume skipped the registration. The resulting
            // IllegalArgumentException jumps to the catch, and the executor task below is then
            // never submitted.
            unregisterReceiver(brSumniScanner);
            executor.execute(() -> {
                try {
                    IScanInterface scanner = Sumni_scanInterface;
                    if (scanner != null) {
                        scanner.scan();
                        Sumni_scanInterface.stop();
                    }
                } catch (Throwable ex) { ex.fillInStackTrace(); }
            });
        } catch (Throwable ex) { ex.fillInStackTrace(); }
        //</editor-fold>
    }
    // Has the View signature used by layout onClick handlers. It triggers only the hardware
    // scanner, with no camera fallback, and does nothing while unbound.
    public void onScan(View view) {
        try {
            executor.execute(() -> {
                try {
                    IScanInterface scanner = Sumni_scanInterface;
                    if (scanner != null) {
                        scanner.scan();
                    }
                } catch (Throwable ex) { ex.fillInStackTrace(); }
            });
        } catch (Throwable ex) { ex.fillInStackTrace(); }
    }
    // An overload with a View parameter, not the lifecycle onStop(). It asks the bound scanner to
    // stop, and does nothing while unbound.
    public void onStop(View view) {
        try {
            executor.execute(() -> {
                try {
                    IScanInterface scanner = Sumni_scanInterface;
                    if (scanner != null) {
                        scanner.stop();
                    }
                } catch (Throwable ex) { ex.fillInStackTrace(); }
            });
        } catch (Throwable ex) { ex.fillInStackTrace(); }
    }
}
