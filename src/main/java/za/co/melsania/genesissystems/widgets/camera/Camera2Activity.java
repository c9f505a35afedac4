/*
 * Runs a camera2 capture screen in stages: onResume starts a background HandlerThread and opens
 * the camera once the preview texture exists, the open callback builds a session that holds the
 * preview surface and a JPEG ImageReader, and a Capture tap sends one still request whose image
 * the reader's listener writes to a file. Camera and image callbacks run on the background thread
 * and post every outcome to the UI thread, where Done, Failed or Out set the result and finish.
 * onPause closes the session, device and reader before it stops that thread.
 */
package za.co.melsania.genesissystems.widgets.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import za.co.melsania.genesissystems.R;

/**
 * The app's own photo screen (NewStockActivity when setting 50 is INTERNAL), on the camera2 API:
 * a preview of the back camera, an optional description and a Capture button. The JPEG is written
 * to the app's pictures folder and returned with RESULT_OK in FILE_IMAGE (a File) and TITLE (the
 * description). A camera failure returns RESULT_OK with Status "1" and the Message; closing the
 * screen returns RESULT_CANCELED.
 */
public class Camera2Activity extends AppCompatActivity {

    /**
     * Request code that ties the permission request in onCreate to its answer in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_REQUEST = 1;
    /** Largest side of the saved photo; NewStockActivity resizes further by its own settings. */
    private static final int MAX_PHOTO_SIDE = 1920;

    private TextureView textureView;
    private EditText edtTitle;
    private Button btnCapture;

    /**
     * Set by OpenCamera; sensorOrientation and frontFacing are kept for the JPEG rotation in
     * TakePicture, and previewSize for the buffer size in StartPreview.
     */
    private String cameraId = "";
    private int sensorOrientation = 0;
    private boolean frontFacing = false;
    private Size previewSize;
    /**
     * Set by the open callback and cleared on close; OpenCamera and TakePicture test it for null
     * to know whether the camera is ready.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Receives the still JPEGs; its surface must be part of the session so that TakePicture can
     * target it.
     */
    private ImageReader imageReader;
    private HandlerThread backgroundThread;
    /**
     * Handler on backgroundThread for the camera, session and image callbacks; it is null while
     * paused, which onRequestPermissionsResult checks before opening.
     */
    private Handler backgroundHandler;
    /**
     * Set on the first Capture tap so that another tap sends no further request; nothing in this
     * class clears it.
     */
    private boolean capturing = false;

    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            // Covers the case where onResume found no texture yet; the camera opens only once
            // there is a surface to draw the preview on.
            OpenCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Returning true lets the system release the texture itself; the camera is closed
            // separately in onPause.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            StartPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            // Errors arrive on the background thread, so the failure is posted to the UI thread,
            // where it sets the result and finishes.
            runOnUiThread(() -> Failed("Camera Error " + error));
        }
    };

    /** Writes the captured JPEG to a file and hands it back to the caller. */
    private final ImageReader.OnImageAvailableListener imageListener = reader -> {
        // acquireLatestImage drops older queued frames, and the try closes the image, which
        // returns its buffer to the reader (the reader holds at most two).
        try (Image image = reader.acquireLatestImage()) {
            if (image == null) return;
            // A JPEG image has a single plane holding the whole encoded file; the bytes are copied
            // out before the image closes.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // getExternalFilesDir returns null when external storage is unavailable, so the
            // internal cache directory is used instead.
            File folder = getExternalFilesDir("Pictures");
            if (folder == null) folder = getCacheDir();
            if (!folder.exists()) folder.mkdirs();
            File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            // Done reads the title view and finishes the activity, so it is posted from this
            // background listener to the UI thread.
            runOnUiThread(() -> Done(file));
        } catch (Exception e) {
            runOnUiThread(() -> Failed(e.getMessage()));
        }
    };

    void Out() {
        setResult(RESULT_CANCELED);
        finish();
    }

    void Done(File file) {
        Intent data = new Intent();
        data.putExtra("FILE_IMAGE", file);
        // The title is trimmed, and a null text becomes an empty string, so TITLE is never null.
        data.putExtra("TITLE", edtTitle.getText() == null ? "" : edtTitle.getText().toString().trim());
        setResult(RESULT_OK, data);
        finish();
    }

    void Failed(String message) {
        Intent data = new Intent();
        data.putExtra("Status", "1");
        data.putExtra("Message", message == null ? "Camera Failed!" : message);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);
        textureView = findViewById(R.id.txvCameraPreview);
        edtTitle = findViewById(R.id.edtPhotoTitle);
        btnCapture = findViewById(R.id.btnCapture);
        ImageView btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        btnCapture.setOnClickListener(v -> TakePicture());

        // Without the permission only the request is made here; OpenCamera returns early until
        // onRequestPermissionsResult reports a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
        // From API 33 back gestures go through this dispatcher, so the callback gives them the
        // same cancelled result as onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::Out);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Opens only when the texture is ready and onResume has created the background
                // thread; otherwise onResume or the surface listener opens the camera later.
                if (textureView.isAvailable() && backgroundHandler != null) OpenCamera();
            } else {
                Failed("Camera permission is needed to take a photo.");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        backgroundThread = new HandlerThread("Camera2");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // A texture that survived a pause is already available, and no surface callback will
        // follow, so the camera opens directly.
        if (textureView.isAvailable()) OpenCamera();
        else textureView.setSurfaceTextureListener(surfaceListener);
    }

    @Override
    protected void onPause() {
        // The camera is closed first so that no callback is posted to the handler after its thread
        // stops; join then waits for that thread to end.
        CloseCamera();
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
            } catch (InterruptedException e) {
                e.fillInStackTrace();
            }
            backgroundThread = null;
            backgroundHandler = null;
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Out();
    }

    /** Largest of the sizes whose sides stay within max; the largest size when none does. */
    private static Size ChooseSize(Size[] sizes, int max) {
        Size best = null, largest = null;
        for (Size s : sizes) {
            long area = (long) s.getWidth() * s.getHeight();
            if (largest == null || area > (long) largest.getWidth() * largest.getHeight()) largest = s;
            // With sizes 4032x3024, 1920x1080 and 1280x720 and max 1920, best ends as 1920x1080;
            // if every size exceeded 1920, the largest by area is returned. Areas are longs so the
            // products cannot overflow.
            if (s.getWidth() <= max && s.getHeight() <= max) {
                if (best == null || area > (long) best.getWidth() * best.getHeight()) best = s;
            }
        }
        return best != null ? best : largest;
    }

    /** Opens the first back camera (or the first camera when there is no back one). */
    void OpenCamera() {
        // Returns at once when a camera is already open, because onResume, the surface listener
        // and the permission answer can all call this.
        if (cameraDevice != null) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                Failed("No Camera Found!");
                return;
            }
            // ids[0] is the fallback, kept when no camera reports LENS_FACING_BACK.
            cameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 0 : orientation;
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // frontFacing can be true only when the fallback camera faces front; TakePicture uses
            // it to choose the rotation formula.
            frontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                Failed("Camera Has No Output Sizes!");
                return;
            }
            // Both sizes are capped at MAX_PHOTO_SIDE by ChooseSize, but they are chosen
            // independently and may differ in aspect.
            Size photoSize = ChooseSize(map.getOutputSizes(ImageFormat.JPEG), MAX_PHOTO_SIDE);
            previewSize = ChooseSize(map.getOutputSizes(SurfaceTexture.class), MAX_PHOTO_SIDE);
            // The reader is created before openCamera because StartPreview, run from onOpened,
            // needs its surface for the session.
            imageReader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            Failed(e.getMessage());
        }
    }

    void CloseCamera() {
        // Session, then device, then reader; each is nulled so that a later OpenCamera starts from
        // scratch and TakePicture sees no camera.
        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /** Shows the camera on the texture view with continuous auto-focus. */
    void StartPreview() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (texture == null || cameraDevice == null) return;
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // A session must list every surface its requests will target, so the reader's surface
            // is added now for the later still capture, while the repeating preview targets only
            // the texture.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // onPause may close the camera while the session is configuring, so a late
                    // session is dropped unused.
                    if (cameraDevice == null) return;
                    captureSession = session;
                    try {
                        session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                    } catch (CameraAccessException e) {
                        runOnUiThread(() -> Failed(e.getMessage()));
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    runOnUiThread(() -> Failed("Camera Preview Failed!"));
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            runOnUiThread(() -> Failed(e.getMessage()));
        }
    }

    /** Takes one still picture, turned to the way the device is held. */
    void TakePicture() {
        // Needs an open camera and a configured session; a tap before onConfigured, or during a
        // capture, does nothing.
        if (cameraDevice == null || captureSession == null || capturing) return;
        try {
            capturing = true;
            btnCapture.setEnabled(false);
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // getRotation returns 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // A back camera subtracts the display rotation and a front camera adds it: with sensor
            // 90 and rotation 1 (90 degrees), back gives (90 - 90 + 360) % 360 = 0 and front gives
            // 180; held upright, both give 90.
            int jpegOrientation = frontFacing ? (sensorOrientation + degrees) % 360 : (sensorOrientation - degrees + 360) % 360;
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            captureSession.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            Failed(e.getMessage());
        }
    }
}
