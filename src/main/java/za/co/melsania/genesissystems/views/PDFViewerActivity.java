/*
 * Shows one PDF in a viewer widget, alongside a network-status icon, a share button and an
 * optional welcome screen on a second display. onCreate runs a fixed chain: it requests storage
 * permission, then calls Binding, sets curActivity and runs DB_INI, which reads the PDF source
 * from the intent extras and loads GENESIS settings if none are loaded. Setting 904 then decides
 * the second display, and the header and main controls are built, the last of which renders the
 * PDF. When setting 70 is "Y", each resume registers a "network_status" receiver and starts
 * NetworkCheckService, and each pause undoes both. The power button, back press and the API 33
 * back callback all leave through Out.
 */
package za.co.melsania.genesissystems.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rajat.pdfviewer.HeaderData;
import com.rajat.pdfviewer.PdfRendererView;
import com.rajat.pdfviewer.util.CacheStrategy;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import kotlin.coroutines.CoroutineContext;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

public class PDFViewerActivity extends MyAppActivity {
    /**
     * Always this same activity, assigned in onCreate before any setup method dereferences it; it
     * serves as the Context and as the way to reach the inherited dlg and lcd helpers.
     */
    private MyAppActivity curActivity;
    private ImageView imgLogo;
    private TextView txtHeader;
    /**
     * Only one of the four sources is filled from the extras; LoadPDF can later fill pdfFILE too,
     * when it copies a stream to disk.
     */
    private Uri pdfURI;
    private String pdfURL;
    private File pdfFILE;
    private InputStream pdfSTREAM;
    private CacheStrategy pdfCache;
    private FloatingActionButton btnShare;
    private PdfRendererView pdfView;

    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    private SubDisplayActivity presentation;


    /**
     * Only the write permission is checked; when it is missing, onCreate asks for both the read
     * and the write permission together.
     */
    private boolean hasFilePermission() {
         return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Registered in RegisterNetworkCheck and unregistered in onPause, so it only updates imgLogo
     * while the activity is resumed and setting 70 is "Y".
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent!=null && intent.getAction()!=null) {
                    if (intent.getAction().equalsIgnoreCase("network_status")) {
                        boolean isInternetAvailable = intent.getBooleanExtra("server_reachable", false);
                        boolean isReachable = intent.getBooleanExtra("connected", false);
                        Drawable netError = ContextCompat.getDrawable(context, R.drawable.cloud_error_32);
                        Drawable netOK = ContextCompat.getDrawable(context, R.drawable.cloud_ok_32);
                        Drawable net = ContextCompat.getDrawable(context, R.drawable.cloud_32);
                        // The "connected" extra picks the error icon when false; otherwise
                        // "server_reachable" picks the OK icon when true and the plain cloud when
                        // false. Missing extras default to false, which shows the error icon.
                        Drawable newState = isReachable ? (isInternetAvailable ? netOK : net) : netError;
                        imgLogo.setImageDrawable(newState);
                    }
                }
            } catch(Exception e){
                // The exception is swallowed, so a bad broadcast or a null imgLogo cannot crash
                // the activity.
                e.fillInStackTrace();
            }
        }
    };


    /**
     * Defaults to true but is overwritten from setting 904 in onCreate before
     * SetupSecondaryDisplay reads it.
     */
    private boolean activate_secondary_screen = true;

    @SuppressLint("UseCompatLoadingForDrawables")
    void NetStatus() {
        // Does nothing until loadHeader_Controls has assigned imgLogo, which is why it is called
        // only after that assignment.
        if (imgLogo != null) {
            Observable.fromCallable(() -> {
                        // Do some work in the background
                        try{
                            // Runs on an io thread and encodes the state as an int: 0 means no
                            // network, 1 means network but GENESIS.connection is null or not
                            // online, 2 means online, and -1 means an exception. For example, a
                            // device on Wi-Fi whose connection reports offline yields 1.
                            if (Utils.isNetworkConnected(curActivity)) {
                                if (GENESIS.connection != null) {
                                    if (GENESIS.connection.IsOnline()) return 2;
                                }
                                return 1;
                            } else return 0;
                        } catch(Exception e){
                            e.fillInStackTrace();
                            return -1;
                        }
                    })
                    .subscribeOn(Schedulers.io()) // Run the work on a background thread
                    .observeOn(AndroidSchedulers.mainThread()) // Update the UI on the main thread
                    .subscribe(new Observer<Integer>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                        }

                        @Override
                        public void onNext(@NonNull Integer result) {
                            // Runs on the main thread, first hiding any status view, then mapping
                            // 2 to the OK icon, 1 to the plain cloud, and 0 or -1 to the error
                            // icon.
                            curActivity.dlg.StatusView(false, "");
                            try {
                                Drawable netError = ContextCompat.getDrawable(curActivity, R.drawable.cloud_error_32);
                                Drawable netOK = ContextCompat.getDrawable(curActivity, R.drawable.cloud_ok_32);
                                Drawable net = ContextCompat.getDrawable(curActivity, R.drawable.cloud_32);
                                Drawable newState = switch (result) {
                                    case 2 -> netOK;
                                    case 1 -> net;
                                    default -> netError;
                                };
                                imgLogo.setImageDrawable(newState);
                            } catch (Exception e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        // Errors are ignored, but the callable already turns its own exceptions
                        // into -1, so the icon still gets a value.
                        @Override
                        public void onError(@NonNull Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * Keys are checked in priority order URI, URL, FILE, STREAM, MANUAL, and only the first
     * present key is used; extras carrying both URI and FILE load only the URI.
     */
    void DB_INI(){
        Bundle extras = getIntent().getExtras();
        if (extras!= null){
            if (extras.containsKey("URI")){
                pdfURI = (Uri)extras.get("URI");
            } else
            if (extras.containsKey("URL")){
                pdfURL = extras.getString("URL");
            } else
            if (extras.containsKey("FILE")){
                pdfFILE = (File)extras.get("FILE");
            } else
            if (extras.containsKey("STREAM")){
                pdfSTREAM = (InputStream) extras.get("STREAM");
            } else
            if (extras.containsKey("MANUAL")){
                try {
                    // MANUAL reads the bundled asset MANUAL.pdf as a stream, so LoadPDF treats it
                    // like any other stream source.
                    this.pdfSTREAM = curActivity.getAssets().open("MANUAL.pdf");
                } catch (IOException e) {
                    // finish only schedules the close; onCreate still runs its remaining setup
                    // with no source set, so LoadPDF shows the missing-path toast.
                    curActivity.finish();
                }
            }
        }
        // Loads settings when the map is empty, because onCreate reads settings 904, 905 and 70
        // through Number_Map_String straight after this call.
        if (GENESIS.SYSTEM_SETTINGS.size()==0) {
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
        }
    }


    /**
     * Acts only when there is more than one display, and it always uses displays[1]. The listener
     * is created and registered in that case alone.
     */
    void SetupSecondaryDisplay(){
        if (this.activate_secondary_screen) {
            displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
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
                    // A null handler makes the callbacks run on the calling thread's looper, here
                    // the main thread, so updateDisplays may touch views directly.
                    displayManager.registerDisplayListener(displayListener, null);
                    Display display = displays[1];
                    // An existing presentation is kept when it is already on the chosen display
                    // and rebuilt when the display id differs. For example, the same id 2 keeps
                    // it, while a move from 2 to 3 dismisses the old one and shows a new one.
                    if (presentation == null) {              // no subscreen activity has yet been opened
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

    void CloseSecondaryDisplay(){
        // Each step has its own try block, so a failure to dismiss still lets the listener be
        // unregistered.
        try {
            if (presentation != null) {
                presentation.dismiss();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        try {
            if (displayManager!=null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @SuppressLint("UnsafeIntentLaunch")
    private void updateDisplays() {
        try {
            if (GENESIS.CurrentProfile!=null) {
                if (this.activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            String defaultTitle = "Welcome To " + GENESIS.CurrentProfile.Name;
                            defaultTitle += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE +"</b>";
                            presentation.updateTitle(Utils.fromHtml(defaultTitle));
                            // Setting 905 set to "Y" adds the 360 image to the second screen in
                            // either branch.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE});
            } else {
                if (this.activate_secondary_screen) {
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
            e.fillInStackTrace();
        }
    }


    /**
     * The single exit path: it returns RESULT_OK with Status "9" to the caller before finishing.
     */
    void Out() {
        Intent intent = new Intent();
        intent.putExtra("Status", "9");
        setResult(Activity.RESULT_OK, intent);
        curActivity.finish();
    }

    @SuppressLint({"SetTextI18n", "Recycle"})
    void LoadPDF(){
        if (pdfView != null) {
            if (pdfURI != null) {
                txtHeader.setText(Utils.fromHtml(curActivity.getResources().getString(R.string.app_name)));
                pdfView.initWithUri(pdfURI);
                btnShare.setVisibility(View.VISIBLE);
            } else  if (pdfURL != null) {
                txtHeader.setText(pdfURL);
                final HeaderData headerData = new HeaderData();
                // The activity's lifecycle scope and lifecycle are handed to the library so the
                // download runs within them; the empty HeaderData adds no request headers.
                pdfView.initWithUrl(
                        pdfURL, headerData, LifecycleOwnerKt.getLifecycleScope(this),
                        getLifecycle()
                        , pdfCache
                );
                btnShare.setVisibility(View.VISIBLE);
            }
            else if (pdfFILE != null) {
                txtHeader.setText(pdfFILE.getName());
                pdfView.initWithFile(pdfFILE, pdfCache);
                btnShare.setVisibility(View.VISIBLE);
            }
            else if (pdfSTREAM != null) {
                txtHeader.setText(Utils.fromHtml(curActivity.getResources().getString(R.string.app_name)));
                // The stream is copied to a fixed name in GENESIS.PDF_DIR, replacing any earlier
                // copy, and then rendered as a file. Because pdfFILE is now set, the share button
                // takes its file branch.
                pdfFILE = new File(GENESIS.PDF_DIR, "TEMP_PDF.pdf");
                writeStreamToFile(pdfSTREAM, pdfFILE);
                pdfView.initWithFile(pdfFILE, pdfCache);
                btnShare.setVisibility(View.VISIBLE);
            }
            else {
                txtHeader.setText(Utils.fromHtml(curActivity.getResources().getString(R.string.app_name)));
                Toast.makeText(curActivity, "Oops..Missing File Path", Toast.LENGTH_LONG).show();
                btnShare.setVisibility(View.GONE);
            }
            pdfView.setStatusListener(new PdfRendererView.StatusCallBack() {
                            @Override
                            public void onPdfLoadStart() {
                                Log.i("PDF Status", "Loading started");
                            }

                            @Override
                            public void onPdfLoadProgress(int progress, long downloadedBytes, Long totalBytes) {
                                Log.i("PDF Status", "Download progress: " + progress + "%");
                            }

                            @Override
                            public void onPdfLoadSuccess(String absolutePath) {
                                Log.i("PDF Status", "Load successful: " + absolutePath);
                            }

                            @Override
                            public void onError(Throwable error) {
                                Log.e("PDF Status", "Error loading PDF: " + error.getMessage());
                                // dlg here is the inherited helper on this same activity,
                                // identical to curActivity.dlg.
                                dlg.ErrorDialog(error.getMessage());
                            }

                            @Override
                            public void onPageChanged(int currentPage, int totalPage) {
                                Log.i("PDF Status", "Page changed: " + currentPage + " / " + totalPage);
                            }

                            @Override
                            public void onPdfRenderStart() {
                                Log.i("PDF Status", "Render started");
                            }

                            @Override
                            public void onPdfRenderSuccess() {
                                Log.i("PDF Status", "Render successful");
                            }
                        }
            );
            try {
                // setFocusedByDefault exists only from API 26, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pdfView.setFocusedByDefault(true);
                }
                pdfView.setSaveEnabled(true);
            } catch (Exception e){
                e.fillInStackTrace();
            }
        } else {
            txtHeader.setText(Utils.fromHtml(curActivity.getResources().getString(R.string.app_name)));
            Toast.makeText(curActivity, "Oops..CODE ERROR", Toast.LENGTH_LONG).show();
            btnShare.setVisibility(View.GONE);
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. FileNotFoundException is caught before
     * IOException because it is a subclass. Errors show as toasts tagged [FILE] or [IO], and
     * nothing is returned.
     */
    void writeStreamToFile(InputStream inputStream, @NonNull File outputFile) {
        try (OutputStream outputStream = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[4096]; // Adjust the buffer size as needed
            int bytesRead;

            // Read from the InputStream and write to the OutputStream
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            // Flush the OutputStream to ensure all data is written
            outputStream.flush();
        } catch (FileNotFoundException e) {
            // Handle file not found error
            Toast.makeText(this, "[FILE]" +e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // Handle other IO errors
            Toast.makeText(this, "[IO]" +e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // Close the InputStream to release system resources
            if (inputStream != null) {
                // The caller's stream is closed here whatever the outcome, so once LoadPDF has
                // copied pdfSTREAM, that stream cannot be read again.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Handle IO error while closing the InputStream
                    Toast.makeText(this, "[IO]" +e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    void loadHeader_Controls() {
        // The power button is the on-screen exit; it shares Out with the back handlers.
        @SuppressLint({"NonConstantResourceId", "LocalSuppress"}) ImageButton btnOK = findViewById(R.id.btnPower);
        this.txtHeader =  findViewById(R.id.txtHeader);
        this.txtHeader.setText(Utils.fromHtml(curActivity.getResources().getString(R.string.app_name)));

        btnOK.setOnClickListener(view -> {
            Out();
        });

        imgLogo =  findViewById(R.id.imgLogo);
        // Must come after imgLogo is assigned, since NetStatus returns at once while imgLogo is
        // null.
        NetStatus();

        imgLogo.setOnClickListener((view) -> {
            Utils.OpenAbout(curActivity, "");
        });
    }


    void loadMain_Controls() {
        this.btnShare = findViewById(R.id.btnShare);
        this.pdfView = findViewById(R.id.pdfView);
        // Must be set before LoadPDF, because both the URL and the file paths pass pdfCache to the
        // viewer.
        this.pdfCache = CacheStrategy.MAXIMIZE_PERFORMANCE;
        LoadPDF();
        btnShare.setOnClickListener(view -> {
            try {
                // Shares whichever source is set, checked in the order URI, file, stream. Any
                // exception, including requireNonNull on a file with no parent directory, ends in
                // a toast.
                if (this.pdfURI != null) {
                    if (!Utils.ShareFile(curActivity, ".pdf", this.pdfURI)) {
                        curActivity.dlg.ErrorDialog("Failed To Share File, No Activity/App Found Supporting Sharing Of Files");
                    }
                } else
                if (this.pdfFILE != null) {
                    if (!Utils.ShareFile(curActivity, this.pdfFILE)) {
                        // When no app can take the shared file, its parent folder is opened
                        // instead.
                        Utils.OpenFolder(curActivity, Objects.requireNonNull(this.pdfFILE.getParentFile()).getAbsolutePath());
                    }
                } else
                if (this.pdfSTREAM != null) {
                    // A relative temp.pdf is written, shared and then deleted, so no copy is kept
                    // after the share call returns.
                    File file = new File("temp.pdf");
                    Utils.copyInputStreamToFile(this.pdfSTREAM, file);
                    if (!Utils.ShareFile(curActivity, ".pdf", file)) {
                        curActivity.dlg.ErrorDialog("Failed To Share File, No Activity/App Found Supporting Sharing Of Files");
                    }
                    try {
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @SuppressLint("WrongThread")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfviewer);

        try {
            // Request code 1 identifies this permission request.
            String[] permissions = new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
            };
            if (!hasFilePermission()) {
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
        }catch(Exception e) {
            e.fillInStackTrace();
        }
        try {
            Binding();
            // Set before DB_INI, loadHeader_Controls and loadMain_Controls, all of which
            // dereference curActivity.
            this.curActivity = this;

            // load up the db
            this.DB_INI();
            // Read after DB_INI so the settings map has been loaded; anything but "Y" turns the
            // second screen off.
            this.activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y");


            this.SetupSecondaryDisplay();

            this.loadHeader_Controls();

            this.loadMain_Controls();

        } catch (Exception e) {
            // Any failure in this chain skips the remaining setup steps and only shows its
            // message.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        //API 33 and above
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later, the system back gesture goes to Out through this callback;
                // older releases use onBackPressed.
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::Out);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Out();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Registers on every resume, balanced by the unregister in onPause, with both gated by the
        // same setting 70.
        RegisterNetworkCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the presentation and removes the display listener before the renderer and
        // stream are released.
        CloseSecondaryDisplay();
        try {
            if (pdfView!=null) {pdfView.closePdfRender();}
        } catch (Exception e) {e.fillInStackTrace();}
        try {
            // Closes a stream that LoadPDF never copied; a stream that was copied has already been
            // closed by writeStreamToFile.
            if (pdfSTREAM!=null) {pdfSTREAM.close();}
        } catch (Exception e) {e.fillInStackTrace();}
        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                // Stops the service again on destroy, in addition to the stop in onPause.
                this.stopService(new Intent(this, NetworkCheckService.class));
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    void RegisterNetworkCheck(){
        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                IntentFilter filter = new IntentFilter("network_status");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and later an export flag must be passed; older releases use the
                    // two-argument form.
                    registerReceiver(networkStatusReceiver, filter, RECEIVER_EXPORTED);
                } else {
                    registerReceiver(networkStatusReceiver, filter);
                }
                startService(new Intent(this, NetworkCheckService.class));
            }
        }
        catch(Exception e){
            e.fillInStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")) {
                // unregisterReceiver throws when the receiver is not registered, and that is
                // caught here.
                unregisterReceiver(networkStatusReceiver);
                this.stopService(new Intent(this, NetworkCheckService.class));
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires; its result callback does nothing.
     */
    final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        result -> {
            // handle intent result
        });
}
