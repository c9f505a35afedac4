/*
 * Hosts a WebView browser screen that opens a URL passed in the launching intent, with an optional
 * address toolbar, back/forward buttons, a network-status icon and a mirrored welcome screen on a
 * second display. onCreate reads the intent extras first, then sets up the second display, the
 * header and the WebView, because later steps read MainURL, VIEW_TOOLS and curActivity. Page loads
 * go through MyBrowser, which downloads files by extension and decides TLS errors against a
 * bundled CA certificate. After each page finishes, injected JavaScript sends the body's CSS back
 * through WebAppInterface to recolour the page frame and status bar. Geolocation prompts are
 * parked in fields until the runtime permission result arrives.
 */
package za.co.melsania.genesissystems.views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.CssColorConverter;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

public class WebActivity extends MyAppActivity {
    ImageView imgLogo;
    private MyAppActivity curActivity;

    private String MainURL;
    private boolean VIEW_TOOLS;

    TextView txtHeader;

    private WebView wv1;
    private ImageButton btnBack, btnForward;
    private TextInputEditText edtURL;
    private View pageFULL;

    private SubDisplayActivity presentation;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;

    /**
     * Overwritten in onCreate from system setting 904 before SetupSecondaryDisplay runs, so this
     * default only matters if onCreate fails earlier.
     */
    private boolean activate_secondary_screen=true;
    /**
     * Holds the WebView's pending geolocation request while the runtime permission dialog is open;
     * onRequestPermissionsResult completes it with the saved origin. Only one request is kept, so
     * a newer prompt replaces an older one.
     */
    GeolocationPermissions.Callback mGeoLocationCallback;
    String mGeoLocationRequestOrigin;

    /**
     * Handles results from activities started through this launcher, including the downloads
     * started in MyBrowser. Status "0" shows a success dialog, "1" an error dialog, and "XX"
     * passes an exit result up to this activity's own caller and closes it. Any other status,
     * including a missing one (left as ""), does nothing.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        try {
            if (result.getResultCode() == RESULT_OK) {
                Intent data1 = result.getData();
                String Status = "", MSG = "";

                if (data1 != null) {
                    Bundle extras = data1.getExtras();

                    if (extras != null) {
                        if (extras.containsKey("Status"))
                            Status = extras.getString("Status");

                        if (extras.containsKey("Message"))
                            MSG = extras.getString("Message");

                        // Checked after "Message", so "MSG" wins when both are present:
                        // Status="1", Message="a", MSG="b" shows an error dialog with "b".
                        if (extras.containsKey("MSG"))
                            MSG = extras.getString("MSG");
                    }

                    // Status is trimmed first, so " 0 " still counts as success.
                    switch (Objects.requireNonNull(Status).trim()) {
                        case "0": //Success
                            if (!Objects.requireNonNull(MSG).isEmpty())
                                dlg.SuccessDialog(MSG);
                            break;
                        case "1": //Error
                            if (!Objects.requireNonNull(MSG).isEmpty())
                                dlg.ErrorDialog(MSG);
                            break;
                        case "XX": //Exit
                            Intent intent = new Intent();
                            intent.putExtra("Status", "XX");
                            intent.putExtra("Message", "");
                            curActivity.setResult(RESULT_OK, intent);
                            curActivity.finish();
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    });

    /**
     * Reads the start URL and toolbar flag from the intent extras. It must run before the toolbar
     * visibility and address field are set in loadMain_Controls.
     */
    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("URL"))
                MainURL = extras.getString("URL");

            if (extras.containsKey("VIEW_TOOLS"))
                VIEW_TOOLS = extras.getBoolean("VIEW_TOOLS");
        }

       // With no URL to open, the toolbar is forced visible so the user can type one, whatever
       // VIEW_TOOLS the caller passed.
       if (MainURL == null || MainURL.isEmpty())
           VIEW_TOOLS = true;

        if (GENESIS.NeedsRestart())
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
    }

    /**
     * Common exit for the power button and both back-press paths; the caller receives Status "9"
     * with RESULT_OK.
     */
    void Out() {
        Intent intent = new Intent();
        intent.putExtra("Status", "9");
        setResult(RESULT_OK, intent);
        curActivity.finish();
    }

    /**
     * Shows a presentation only when more than one display exists, always on the second entry of
     * the display list. With a single display any existing presentation is dismissed and cleared.
     */
    void SetupSecondaryDisplay() {
        if (activate_secondary_screen) {
            displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);

            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();
                // The listener is registered only in this branch, so display changes are tracked
                // only when a second display existed at startup.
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

                    // Every add, remove or change refreshes the presentation's content through
                    // updateDisplays; it does not create or move the presentation.
                    displayManager.registerDisplayListener(displayListener, null);

                    Display display = displays[1];
                    if (presentation == null) {
                        presentation = new SubDisplayActivity(this, display);
                        presentation.show();
                    } else {
                        // A presentation already on the same display is kept; one on a different
                        // display is dismissed and rebuilt on the new one.
                        if (presentation.getDisplay().getDisplayId() != display.getDisplayId()) {
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, display);
                            presentation.show();
                        }
                    }
                } else {
                    // Clearing the field keeps updateDisplays from updating a dismissed
                    // presentation.
                    if (presentation != null){
                        presentation.dismiss();
                        presentation = null;
                    }
                }
            }
        }
    }

    /**
     * Each step has its own try so a failure in dismissing the presentation does not skip
     * unregistering the listener.
     */
    void CloseSecondaryDisplay() {
        try {
            if (presentation != null)
                presentation.dismiss();
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        try {
            if (displayManager != null)
                displayManager.unregisterDisplayListener(displayListener);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Refreshes the presentation title and the customer LCD. With a profile the title shows the
     * profile name and shop code, for example Name "Main" and S2SCODE "12" gives "Welcome To Main"
     * then "Shop Code: 12" in bold; without a profile both show just "Welcome".
     */
    private void updateDisplays() {
        try {
            if (GENESIS.CurrentProfile != null) {
                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            String title = "Welcome To " + GENESIS.CurrentProfile.Name;
                            title += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";

                            presentation.updateTitle(Utils.fromHtml(title));

                            // System setting 905 set to "Y" (any case) also pushes the 360 image
                            // to the presentation.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }

                            presentation.show();
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }

                // The LCD is updated even when the secondary screen is switched off, since this
                // line sits outside the activate_secondary_screen check.
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE});
            } else {
                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            String title = "Welcome";
                            presentation.updateTitle(Utils.fromHtml(title));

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

    void TrustCRT(){
        try {
            // Load CAs from the raw resource
            InputStream caInput = getResources().openRawResource(R.raw.melsania);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(caInput);

// Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

// Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

// Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Returns true only when the server certificate validates against a trust store holding just
     * the bundled certificate; every failure, including a null certificate, a parse error or a
     * rejected chain, ends in false.
     */
    private boolean isIssuedByBundledCa(SslCertificate sslCertificate) {
        if (sslCertificate == null)
            return false;

        // try-with-resources closes the raw resource stream on every path, including the early
        // returns.
        try (InputStream caInput = getResources().openRawResource(R.raw.melsania)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(caInput);

            X509Certificate serverCert;
            // From API 29 the X509Certificate is read directly; older versions rebuild it from the
            // DER bytes that SslCertificate.saveState stores under "x509-certificate".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                serverCert = sslCertificate.getX509Certificate();
            } else {
                byte[] der = SslCertificate.saveState(sslCertificate).getByteArray("x509-certificate");
                serverCert = der == null ? null : (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
            }

            if (serverCert == null)
                return false;

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            // Only the first X509TrustManager is consulted. checkServerTrusted throws when the
            // certificate does not chain to the bundled one, so the return true is reached only on
            // success.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    ((X509TrustManager) tm).checkServerTrusted(new X509Certificate[]{serverCert}, "RSA");
                    return true;
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return false;
    }

    /**
     * Works out connectivity on an IO thread and sets the header logo on the main thread. Codes: 0
     * no network, 1 network but GENESIS.connection missing or offline, 2 both up.
     */
    void NetStatus() {
        if (imgLogo == null)
            return;

        Observable<Integer> observable = Observable.fromCallable(() -> {
            try {
                if (Utils.isNetworkConnected(curActivity)) {
                    if (GENESIS.connection != null && GENESIS.connection.IsOnline()) {
                        return 2; //Good
                    } else {
                        return 1; //Connected, server not reachable
                    }
                } else {
                    return 0; //Offline
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            // An exception gives -1, which matches no case below, so the logo keeps the default
            // error icon.
            return -1;
        });

        // Create an observer
        Observer<Integer> observer = new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Integer status) {
                // Default icon for any status the switch does not name, such as -1.
                Drawable drvLogo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_error_32);

                switch (status) {
                    case 0: //Offline:
                         drvLogo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_error_32);
                        break;
                    case 1://Connected, server not reachable
                         drvLogo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_32);
                        break;
                    case 2: //Good
                         drvLogo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_ok_32);
                        break;
                }

                imgLogo.setImageDrawable(drvLogo);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };

        // The network check runs on the IO scheduler and onNext runs on the main thread, as
        // required for touching imgLogo.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Binds the header, with "..." as the title until the first page finishes. Must run before
     * NetStatus, which returns early while imgLogo is null.
     */
    void loadHeader_Controls(){
        ImageButton btnPower = findViewById(R.id.btnPower);
        txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("..."));

        btnPower.setOnClickListener(view1 -> {
            Out();
        });

        imgLogo = findViewById(R.id.imgLogo);
        NetStatus();
    }

    /**
     * Request code 123 is the one GeoWebChromeClient uses. Only a grant completes the stored
     * geolocation callback; a denial leaves it uninvoked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 123)
            if (mGeoLocationCallback != null) {
                mGeoLocationCallback.invoke(mGeoLocationRequestOrigin, true, false);
            }
    }

    /**
     * Injects a script that waits for the page load (plus 1000 ms) and gathers every declared
     * property of style rules (type 1) whose selectors match body; later rules overwrite earlier
     * ones. Stylesheets that throw on cssRules are logged and skipped. The result goes to
     * AndroidInterface.onStylesExtracted as a JSON string.
     */
    private void extractBodyStyles() {
        wv1.evaluateJavascript(
                "if (document.readyState === 'complete') {" +
                        "    extractStyles();" +
                        "} else {" +
                        "    window.addEventListener('load', function() {" +
                        "        setTimeout(extractStyles, 1000);" +
                        "    });" +
                        "}" +
                        "function extractStyles() {" +
                        "    const body = document.body;" +
                        "    const styles = {};" +
                        "    Array.from(document.styleSheets).forEach(sheet => {" +
                        "        try {" +
                        "            Array.from(sheet.cssRules || []).forEach(rule => {" +
                        "                if (rule.type !== 1) return;" +
                        "                rule.selectorText.split(',').forEach(selector => {" +
                        "                    selector = selector.trim();" +
                        "                    if (body.matches(selector)) {" +
                        "                        Array.from(rule.style).forEach(prop => {" +
                        "                            styles[prop] = rule.style.getPropertyValue(prop);" +
                        "                        });" +
                        "                    }" +
                        "                });" +
                        "            });" +
                        "        } catch (e) {" +
                        "            console.error('Error accessing stylesheet:', e);" +
                        "        }" +
                        "    });" +
                        "    AndroidInterface.onStylesExtracted(JSON.stringify(styles));" +
                        "}",
                null);
    }

    /**
     * Quotes are stripped first so JSON text also matches. The value must end in a semicolon:
     * "background-color: #fff ;" yields "#fff", while the same text without ";" yields null. A
     * null css throws.
     */
    public static String getBackgroundFromCss(String css) {
        css = css.replace("\"", ""); //Remove Double Quotes
        Pattern pattern = Pattern.compile("background-color\\s*:\\s*([^;]+);");
        Matcher matcher = pattern.matcher(css);

        if (matcher.find()) {
            return Objects.requireNonNull(matcher.group(1)).trim();
        }

        return null; // Return null if no background is found
    }

    /**
     * Builds the browser part of the screen. DB_INI runs again here so MainURL and VIEW_TOOLS are
     * set before the toolbar visibility and address field use them.
     */
    void loadMain_Controls(){
        DB_INI();
        wv1 = findViewById(R.id.webView);

        pageFULL = findViewById(R.id.pageFULL);
        pageFULL.setBackgroundColor(getColor(R.color.colorBackground));
        wv1.setBackgroundColor(getColor(R.color.colorBackground));

        View toolbar = findViewById(R.id.pageToolbar);

        edtURL = findViewById(R.id.edtURL);
        btnBack = findViewById(R.id.btnBack);
        btnForward = findViewById(R.id.btnForward);

        if (VIEW_TOOLS)
            toolbar.setVisibility(View.VISIBLE);
        else
            toolbar.setVisibility(View.GONE);

        wv1.setWebViewClient(new MyBrowser());

        wv1.getSettings().setLoadsImagesAutomatically(true);
        wv1.getSettings().setJavaScriptEnabled(true);
        wv1.getSettings().setAllowFileAccess(true);
        wv1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv1.getSettings().setDomStorageEnabled(true);
        wv1.getSettings().setGeolocationEnabled(true);
        wv1.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        wv1.setWebChromeClient(new GeoWebChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wv1.getSettings().setSafeBrowsingEnabled(true);
        }

        wv1.getSettings().setUseWideViewPort(true);
        wv1.getSettings().setSupportZoom(true);
        wv1.getSettings().setJavaScriptEnabled(true);

        // The name "AndroidInterface" must match the object the script in extractBodyStyles calls.
        wv1.addJavascriptInterface(new WebAppInterface(), "AndroidInterface");

        btnBack.setOnClickListener(v -> wv1.goBack());

        btnForward.setOnClickListener(v -> wv1.goForward());

        edtURL.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                LoadURL();
                return true;
            }
            return false;
        });

        // The start URL goes into the address field and LoadURL reads it back from there, so the
        // field is the only source of the URL to load.
        edtURL.setText(MainURL);

        TrustCRT();
        LoadURL();
    }

    /**
     * Loads whatever text is in the address field and keeps it in MainURL; it runs at startup and
     * when Enter is pressed in the field.
     */
    void LoadURL(){
        MainURL = Objects.requireNonNull(edtURL.getText()).toString();
        wv1.loadUrl(MainURL);
    }

    /**
     * Keeps navigation inside this WebView, sends file downloads elsewhere, updates the toolbar
     * after each load, and decides TLS errors.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Extensions are compared in lower case, so "Setup.APK" counts as .apk and is
            // downloaded with the apk flag set to true.
            if (url.toLowerCase().endsWith(".pdf") || url.toLowerCase().endsWith(".apk") || url.toLowerCase().endsWith(".crt") || url.toLowerCase().endsWith(".rar") || url.toLowerCase().endsWith(".zip") || url.toLowerCase().endsWith(".exe")){
                Uri path = Uri.parse(url);
                String fileName = Utils.getFileName(curActivity, path);
                // With a usable file name the download goes through GENESIS.DownloadFile and its
                // result returns to launchActivity; otherwise the URL is handed to another app
                // through ACTION_VIEW.
                if (!fileName.isEmpty()){
                    GENESIS.DownloadFile(curActivity, url.toLowerCase().endsWith(".apk"), url, fileName, launchActivity);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, path);
                    startActivity (intent);
                }

                return true;
            } else {
                // Every other URL is loaded in this same WebView and true is returned, so links
                // never open an outside browser.
                view.loadUrl(url);
                return true;
            }
        }

        /**
         * Copies the page title to the header and activity title, shows back/forward only when
         * history allows, puts the final URL in the address field, sets the favicon, starts style
         * extraction and hides the loading status set in onPageStarted.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            try {
                runOnUiThread(() -> {
                    try {
                        txtHeader.setText(wv1.getTitle());
                        curActivity.setTitle(wv1.getTitle());

                        if (wv1.canGoBack())
                            btnBack.setVisibility(View.VISIBLE);
                        else
                            btnBack.setVisibility(View.GONE);

                        if (wv1.canGoForward())
                            btnForward.setVisibility(View.VISIBLE);
                        else
                            btnForward.setVisibility(View.GONE);

                        edtURL.setText(url);

                        try {
                            BitmapDrawable d = new BitmapDrawable(getResources(), wv1.getFavicon());
                            txtHeader.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }

                        try {
                            // Runs on every finished page, so the frame and status bar colours
                            // follow each new page's body background.
                            extractBodyStyles();

                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }


                        dlg.StatusView(false, ".");
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            try {
                BitmapDrawable d = new BitmapDrawable(getResources(), favicon);
                txtHeader.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            // Paired with the StatusView(false) call in onPageFinished.
            dlg.StatusView(true, "Loading...");
        }

        /**
         * Only an untrusted-issuer error without a host name mismatch, whose certificate checks
         * out against the bundled CA, lets the load continue; any other SSL error cancels it.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (error.getPrimaryError() == SslError.SSL_UNTRUSTED
                    && !error.hasError(SslError.SSL_IDMISMATCH)
                    && isIssuedByBundledCa(error.getCertificate()))
                handler.proceed();
            else
                handler.cancel();
        }
    }

    /**
     * Answers geolocation prompts at once when fine location is already granted; otherwise it
     * saves the callback and origin and asks for the permission with request code 123.
     */
    private class GeoWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            if (ActivityCompat.checkSelfPermission(curActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mGeoLocationCallback = callback;
                mGeoLocationRequestOrigin = origin;
                String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION };
                ActivityCompat.requestPermissions(curActivity, perms, 123);
            } else {
                callback.invoke(origin, true, false);
            }
        }
    }

    private class WebAppInterface {
        /**
         * Called by the injected script off the UI thread, so all view changes are posted to the
         * UI thread. Parses the JSON, takes background-color, paints the page frame with it and
         * updates the status bar.
         */
        @JavascriptInterface
        public void onStylesExtracted(String stylesJson) {
            Log.d("PAGE_CSS_BODY", stylesJson);
            runOnUiThread(() -> {
                try {
                    // Parse the JSON string
                    JsonElement jsonTree = JsonParser.parseString(stylesJson);

                    if (jsonTree != null) {
                        String BG = Utils.JSON_String(jsonTree, "background-color");

                        try {
                            // A colour the converter cannot parse throws here and leaves the frame
                            // and status bar unchanged.
                            int BGColor = CssColorConverter.cssColorToAndroidColor(BG);
                            pageFULL.setBackgroundColor(BGColor);
                            StatusTextColor(BG);
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e("BODY_STYLES", "Error parsing JSON", e);
                }

            });
        }
    }

    /**
     * Sets the status bar colour and picks the icon style from it. Only "rgb..." strings are
     * parsed; any other format, for example "#ffffff", keeps the current status bar colour and
     * chooses the icon style from that colour.
     */
    public void StatusTextColor(String Color) {
        try {
            View decor = curActivity.getWindow().getDecorView();
            int StatusColor = curActivity.getWindow().getStatusBarColor();

            if (Color.startsWith("rgb"))
                StatusColor = Utils.parseRGB(Color);

            boolean darkColorText = Utils.isColorDark(StatusColor);

            // Light status bar icons on dark backgrounds, dark icons otherwise
            if (darkColorText)
                decor.setSystemUiVisibility(0);
            else
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);


            curActivity.getWindow().setStatusBarColor(StatusColor);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Order matters: curActivity must be set before DB_INI and the header, which use it, and the
     * intent extras must be read before the WebView is set up. Any failure in this block is
     * swallowed, and the rest of onCreate still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_web);
            Binding();
            curActivity = this;

            DB_INI();

            // System setting 904 set to "Y" (any case) turns the customer-facing second screen on;
            // any other value leaves it off.
            activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y");
            SetupSecondaryDisplay();

            loadHeader_Controls();
            loadMain_Controls();

        } catch (Exception e) {
            e.fillInStackTrace();
        }

        // Placed outside the try, so it runs even when screen setup failed.
        RegisterRabbitMQ();

        // Register a back press callback if Android Tiramisu and above
        try {
            // From API 33 back gestures go through this callback to Out; older versions reach Out
            // through onBackPressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // 33
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, //0
                        this::Out);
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
        // Refreshes the presentation and LCD text each time the screen comes back, picking up
        // profile changes made elsewhere.
        updateDisplays();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Destroys the WebView first, then dismisses the presentation and unregisters the display
     * listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (wv1 != null)
                wv1.destroy();
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        CloseSecondaryDisplay();
    }
}
