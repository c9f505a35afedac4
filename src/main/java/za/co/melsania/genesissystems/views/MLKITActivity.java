/*
 * Sets up a zxing DecoratedBarcodeView in single-decode mode, limits it to the formats picked by
 * GetFormats, and hands the first non-empty result back to the caller. The done flag guards the
 * result: once it is set, later callbacks are ignored and onResume no longer restarts the camera.
 * Camera permission is asked for in onCreate. The preview starts in onResume when permission is
 * already held, or in onRequestPermissionsResult once it is granted; a refusal closes the screen
 * as cancelled. The power button, back press and back gesture all leave through Out.
 */
package za.co.melsania.genesissystems.views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.google.zxing.client.android.BeepManager;

import java.util.ArrayList;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;

/**
 * In-app camera barcode scanner (MyAppActivity.ScanBarcode_MLKIT). The wanted symbologies come in
 * the BARCODE_FORMATS extra as a comma list (EAN13, CODE128, CODE93, CODE39, QR); when it is empty,
 * system setting 28 gives the list, and when that is empty too every format is read. The first
 * code read is returned with RESULT_OK in the extras SCAN_CODE and SCAN_FORMAT (the format name);
 * closing the screen returns RESULT_CANCELED.
 */
public class MLKITActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult to find the camera answer.
     */
    private static final int CAMERA_REQUEST = 1;

    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    /**
     * torchOn mirrors the last state that was set, so the torch button toggles between on and off.
     */
    private boolean torchOn = false;
    private boolean done = false;

    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // A null or empty text is ignored and scanning goes on, and any result after the first
            // is ignored too.
            if (done || result == null || result.getText() == null || result.getText().isEmpty()) return;
            done = true;
            try {
                // The camera is paused before the screen finishes; a failure here or in the beep
                // still lets the result go back.
                barcodeView.pause();
                if (beepManager != null) beepManager.playBeepSoundAndVibrate();
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            Intent data = new Intent();
            data.putExtra("SCAN_CODE", result.getText());
            // SCAN_FORMAT is the zxing enum name, e.g. EAN_13 for an EAN-13 code, or "" when the
            // result has no format.
            data.putExtra("SCAN_FORMAT", result.getBarcodeFormat() == null ? "" : result.getBarcodeFormat().toString());
            setResult(RESULT_OK, data);
            finish();
        }
    };

    /** The zxing formats of a comma list of the app's format names; unknown names are skipped. */
    static List<BarcodeFormat> GetFormats(String list) {
        // A null list gives an empty list, which onCreate takes to mean every format.
        List<BarcodeFormat> formats = new ArrayList<>();
        if (list == null) return formats;
        for (String s : list.split(",")) {
            // Names are trimmed, upper-cased and stripped of underscores before matching; for
            // example, " ean_13 " becomes EAN13 and maps to EAN_13. A name given twice adds its
            // format twice.
            String f = s.trim().toUpperCase().replace("_", "");
            switch (f) {
                case "EAN13": formats.add(BarcodeFormat.EAN_13); break;
                case "EAN8": formats.add(BarcodeFormat.EAN_8); break;
                case "UPCA": formats.add(BarcodeFormat.UPC_A); break;
                case "UPCE": formats.add(BarcodeFormat.UPC_E); break;
                case "CODE128": formats.add(BarcodeFormat.CODE_128); break;
                case "CODE93": formats.add(BarcodeFormat.CODE_93); break;
                case "CODE39": formats.add(BarcodeFormat.CODE_39); break;
                case "ITF": formats.add(BarcodeFormat.ITF); break;
                case "CODABAR": formats.add(BarcodeFormat.CODABAR); break;
                case "PDF417": formats.add(BarcodeFormat.PDF_417); break;
                case "DATAMATRIX": formats.add(BarcodeFormat.DATA_MATRIX); break;
                case "AZTEC": formats.add(BarcodeFormat.AZTEC); break;
                // QR and QRCODE both give QR_CODE, so "QR_CODE" also works once its underscore is
                // removed.
                case "QR":
                case "QRCODE": formats.add(BarcodeFormat.QR_CODE); break;
                // Unknown names are skipped. A list of only unknown names ends up empty, so the
                // view is not limited.
                default: break;
            }
        }
        return formats;
    }

    /**
     * Single cancel path used by the power button, back press and back gesture.
     */
    void Out() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mlkit);
        // When setting 918 is Y, in any case, the screen stays on while scanning.
        if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 918).equalsIgnoreCase("Y")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        String FORMATS = "";
        Bundle extras = getIntent().getExtras();
        // An extra given but empty falls back to setting 28, just as a missing one does.
        if (extras != null && extras.containsKey("BARCODE_FORMATS")) FORMATS = extras.getString("BARCODE_FORMATS", "");
        if (FORMATS == null || FORMATS.isEmpty()) FORMATS = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 28);

        // Setting 24 gives the prompt, passed through ValidateValue with a default text. It is
        // shown as HTML in the header and as the scanner's status text.
        String message = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 24), "Scan a Barcode/QRCode");
        // The beep is on only when setting 22, or ValidateValue's default "N", equals Y.
        boolean useBeep = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 22), "N").equalsIgnoreCase("Y");

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml(message));
        ImageView btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        ImageView btnTorch = findViewById(R.id.btnTorch);
        btnTorch.setOnClickListener(v -> {
            try {
                // A failure shows a toast and leaves torchOn unchanged, since the flip comes after
                // the call.
                if (torchOn) barcodeView.setTorchOff();
                else barcodeView.setTorchOn();
                torchOn = !torchOn;
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        barcodeView = findViewById(R.id.barcodeScanner);
        List<BarcodeFormat> formats = GetFormats(FORMATS);
        // Only a non-empty list replaces the decoder factory; otherwise the view keeps its own.
        if (!formats.isEmpty()) barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.setStatusText(message);
        // decodeSingle asks the view for one result; the done flag still guards the callback.
        barcodeView.decodeSingle(callback);

        beepManager = new BeepManager(this);
        beepManager.setBeepEnabled(useBeep);
        // Vibration is always off, whatever the beep setting.
        beepManager.setVibrateEnabled(false);

        // Without permission, the request goes out and the camera is started only from the result
        // callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }

        // From API 33 the back gesture goes through the dispatcher to Out; older versions reach
        // Out through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::Out);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST) {
            // An empty grant array, as when the request is interrupted, counts as refused and
            // closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeView.resume();
            } else {
                Toast.makeText(this, "Camera permission is needed to scan.", Toast.LENGTH_LONG).show();
                Out();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Not resumed after a result, so the camera is not reopened while the screen finishes, nor
        // before permission is held.
        if (!done && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing on every onPause releases the camera whenever the screen leaves the foreground.
        barcodeView.pause();
    }

    @Override
    public void onBackPressed() {
        // Back press leaves through Out like the other exits, returning RESULT_CANCELED.
        Out();
    }
}
