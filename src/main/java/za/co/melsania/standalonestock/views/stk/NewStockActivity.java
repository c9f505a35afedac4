/*
 * Builds a stock-inquiry entry for a new product from a barcode, description, units, price, cost,
 * VAT code and one or more photos, then sends it with the photos through GENESIS.connection.
 * onCreate binds the views and ends in SetupPage, which calls clearImages on the local image store
 * and loads the photo settings off the main thread; RefreshMethod then fills the VAT spinner, the
 * barcode and the photo grid. Photos come from TakePic through the shared launchActivity launcher,
 * are previewed and rotated in ManipulateImage, and are stored in localIMGDB before the grid is
 * redrawn. SaveRecord checks the fields and images, generates an unused stock code and submits
 * everything in the background; the images are cleared and the screen closes only after a success
 * reply.
 */
package za.co.melsania.standalonestock.views.stk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.BitmapDesc;
import za.co.melsania.genesissystems.model.STKEnquiryHistory;
import za.co.melsania.genesissystems.model.SysTax;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.GridImageAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spVATadapter;
import za.co.melsania.genesissystems.widgets.camera.Camera2Activity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.control.LocalIMGDB;

/**
 * Screen for entering a new stock item; each text field is filled through popup keyboards opened
 * on click, not by typing into it directly.
 */
public class NewStockActivity extends MyAppActivity {
    /**
     * Input fields bound in loadMain_Controls; SaveRecord reads them back as strings and parses
     * the numeric ones.
     */
    private TextInputEditText txtBarcode, txtDescription, txtUnits, txtPrice, txtCost;
    /**
     * Empty-state message and panel, bound in loadEmpty_Controls and toggled by ShowRecords
     * against the photo grid.
     */
    private TextView MessageEmpty;
    private View EmptyView;
    /**
     * Set to this in onCreate after Binding(); the listeners, dialogs and DB_INI all go through
     * it, so it is null before that point.
     */
    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;
    private GridView listDoc;
    private Spinner spVAT;
    TextView txtHeader;
    hubDB myDB;
    /**
     * Barcode passed in the "BARCODE" intent extra, read by DB_INI and copied into txtBarcode by
     * RefreshMethod; it stays empty when the extra is absent.
     */
    String DEF_BARCODE = "";
    /**
     * False until SetupPage sets it from system setting 51 being "Y"; the file-image and plain
     * camera or gallery result paths check it before resizing.
     */
    boolean COMPRESS_IMAGE;
    /**
     * Defaults used until SetupPage replaces them with system settings 53, 54 and 55; the width
     * and height are passed to Utils.resizeImage and the quality to Bitmap.compress.
     */
    int COMPRESS_QUALITY = 90, PHOTO_WIDTH = 1920, PHOTO_HEIGHT=1080;
    /**
     * Holds the photos taken for this item; ManipulateImage writes to it, MainDisplay lists it and
     * SaveRecord sends its contents.
     */
    LocalIMGDB localIMGDB;
    /**
     * Used only in SaveRecord, to test whether a generated stock code already exists.
     */
    stockDB STKDB;

    /**
     * Shared exit path for the header back button, the system back key and the save-success
     * dialog.
     */
    void Out() {
        curActivity.finish();
    }

    /**
     * Sets the fixed header title and makes the header back button close the screen.
     */
    void loadHeader_Controls(){
        Button btnBack = findViewById(za.co.melsania.standalonestock.R.id.btnBack);
        txtHeader=findViewById(za.co.melsania.standalonestock.R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("<b>Stock Inquiry</b>"));
        btnBack.setOnClickListener(vw -> Out());
    }

    /**
     * Must run after session and curActivity are set, since the GENESIS start-up calls use both;
     * onCreate keeps that order, and the result callback recreates session before its "xx" branch
     * calls this again.
     */
    void DB_INI(){
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // A key that is present but maps to no string would give a null here, which
            // RefreshMethod then writes into txtBarcode.
            if (extras.containsKey("BARCODE")) {
                DEF_BARCODE = extras.getString("BARCODE");
            }
        }

        // GENESIS is started and its local parameters loaded only when NeedsRestart reports it is
        // required, so repeated calls do no extra work otherwise.
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);
        }
    }

    void loadEmpty_Controls(){
        EmptyView = findViewById(za.co.melsania.standalonestock.R.id.EmptyForm);
        MessageEmpty = findViewById(za.co.melsania.standalonestock.R.id.txtEmpty);
    }

    /**
     * Shows the grid when true and the empty panel when false; the empty message text is set on
     * every call whichever way it goes.
     */
    private void ShowRecords(boolean visibility){
        MessageEmpty.setText(Utils.fromHtml("No Images Found!!"));
        if (visibility){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the main fields and wires each one to its popup keyboard; description, units and price
     * each open the next field on success, giving the chain description, units, price, cost.
     * SetupPage is called last, so every view it and RefreshMethod touch is bound first.
     */
    void loadMain_Controls(){
        FloatingActionButton btnAdd = findViewById(za.co.melsania.standalonestock.R.id.btnAdd);
        txtBarcode = findViewById(za.co.melsania.standalonestock.R.id.txtBarcode);
        txtDescription = findViewById(za.co.melsania.standalonestock.R.id.txtDescription);
        txtUnits = findViewById(za.co.melsania.standalonestock.R.id.txtUnits);
        txtPrice = findViewById(za.co.melsania.standalonestock.R.id.txtPrice);
        txtCost = findViewById(za.co.melsania.standalonestock.R.id.txtCost);
        spVAT = findViewById(za.co.melsania.standalonestock.R.id.spVAT);
        Button btnDone = findViewById(za.co.melsania.standalonestock.R.id.btnDone);
        btnAdd.setOnClickListener(vw -> TakePic());
        btnDone.setOnClickListener(vw -> SaveRecord());
        listDoc = findViewById(za.co.melsania.standalonestock.R.id.lstRecords);
        // Every keyboard callback reads a result map with status at key 0, message at key 1 and
        // the entered value at key 2; only status "0" writes the value, anything else shows the
        // message.
        txtBarcode.setOnClickListener(vw -> {
            try {
                Utils.OpenFullKeyboard(curActivity, txtBarcode,true , new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(@Nullable SparseArray<String> result) {
                        String status = Utils.Number_Map_String(result,0);
                        String message = Utils.Number_Map_String(result,1);
                        String strVal = Utils.Number_Map_String(result,2);
                        // Barcode entry does not move on to another field, unlike description,
                        // units and price.
                        if(status.equalsIgnoreCase("0")){
                            txtBarcode.setText(strVal);
                        }else{
                            curActivity.dlg.ErrorDialog(message);
                        }
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                });
            }catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });
        txtDescription.setOnClickListener(vw -> {
            try {
                Utils.OpenFullKeyboard(curActivity, txtDescription,true , new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(@Nullable SparseArray<String> result) {
                        String status = Utils.Number_Map_String(result,0);
                        String message = Utils.Number_Map_String(result,1);
                        String strVal = Utils.Number_Map_String(result,2);
                        if(status.equalsIgnoreCase("0")){
                            txtDescription.setText(strVal);
                            // Simulated click that opens the units keyboard straight after a
                            // description is accepted.
                            txtUnits.performClick();
                        }else{
                            curActivity.dlg.ErrorDialog(message);
                        }
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                });
            }catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });
        txtPrice.setOnClickListener(vw -> {
            try {

                // The hint becomes the keyboard caption and the current text, parsed as a float,
                // its starting value; a field with no hint makes requireNonNull throw, which the
                // catch below turns into an error dialog.
                Utils.OpenNumberKeyboard(curActivity,18, Objects.requireNonNull(txtPrice.getHint()).toString(),true ,
                        Utils.String2Float(Objects.requireNonNull(txtPrice.getText()).toString()), new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(@Nullable SparseArray<String> result) {
                        String status = Utils.Number_Map_String(result,0);
                        String message = Utils.Number_Map_String(result,1);
                        String strVal = Utils.Number_Map_String(result,2);
                        if(status.equalsIgnoreCase("0")){
                            txtPrice.setText(strVal);
                            // Opens the cost keyboard next; cost is the end of the chain, so its
                            // callback does not move on.
                            txtCost.performClick();
                        }else{
                            curActivity.dlg.ErrorDialog(message);
                        }
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                });
            }catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });
        txtCost.setOnClickListener(vw -> {
            try {
                Utils.OpenNumberKeyboard(curActivity,18, Objects.requireNonNull(txtCost.getHint()).toString(),true,
                        Utils.String2Float(Objects.requireNonNull(txtCost.getText()).toString()), new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(@Nullable SparseArray<String> result) {
                        String status = Utils.Number_Map_String(result,0);
                        String message = Utils.Number_Map_String(result,1);
                        String strVal = Utils.Number_Map_String(result,2);
                        if(status.equalsIgnoreCase("0")){
                            txtCost.setText(strVal);
                        }else{
                            curActivity.dlg.ErrorDialog(message);
                        }
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                });
            }catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });
        txtUnits.setOnClickListener(vw -> {
            try {
                // Same pattern as price and cost, with 10 in place of 18 as the second argument;
                // SaveRecord later parses this field as an int.
                Utils.OpenNumberKeyboard(curActivity,10,Objects.requireNonNull(txtUnits.getHint()).toString(),true,
                        Utils.String2Float(Objects.requireNonNull(txtUnits.getText()).toString()), new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(@Nullable SparseArray<String> result) {
                        String status = Utils.Number_Map_String(result,0);
                        String message = Utils.Number_Map_String(result,1);
                        String strVal = Utils.Number_Map_String(result,2);
                        if(status.equalsIgnoreCase("0")){
                            txtUnits.setText(strVal);
                            // Opens the price keyboard next, continuing the entry chain.
                            txtPrice.performClick();
                        }else{
                            curActivity.dlg.ErrorDialog(message);
                        }
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                });
            }catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });
        SetupPage();
    }

    /**
     * Offers the two photo sources in a small dialog; both dismiss it before launching, and both
     * results arrive in the launchActivity callback.
     */
    private void TakePic(){
        final GenesisDialog dialog = new GenesisDialog(curActivity,Gravity.CENTER);
        dialog.setContentView(za.co.melsania.standalonestock.R.layout.dialog_browser_options);

        ImageButton btnClose = dialog.findViewById(za.co.melsania.standalonestock.R.id.btnClose);
        TextView txtTitle = dialog.findViewById(za.co.melsania.standalonestock.R.id.title);
        Button btnSelect = dialog.findViewById(za.co.melsania.standalonestock.R.id.btnSelect) ;
        Button btnCapture = dialog.findViewById(za.co.melsania.standalonestock.R.id.btnCapture) ;

        txtTitle.setText("Take Photo");

        btnClose.setOnClickListener(vw -> dialog.dismiss());

        btnCapture.setOnClickListener(v -> {
            dialog.dismiss();
            try{
                // StartCamera may only request permission and return; nothing is launched until
                // the user taps capture again after granting.
                StartCamera();
            }catch (Exception e){
                dlg.ErrorDialog(e.getMessage());
                e.fillInStackTrace();
            }
        });

        btnSelect.setOnClickListener(v -> {
            dialog.dismiss();
            try{
                Intent getIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                getIntent.setAction(Intent.ACTION_GET_CONTENT);
                getIntent.addCategory(Intent.CATEGORY_OPENABLE);
                getIntent.setType("image/*");
                Intent chooserIntent = getIntent;
                // A picked image usually comes back with no extras, so the callback finds no
                // status, falls to its default branch and decodes the returned content URI.
                launchActivity.launch(chooserIntent);
            }catch (Exception e){
                dlg.ErrorDialog(e.getMessage());
            }
        });

        dialog.show();
    }

    /**
     * Preview dialog for a newly obtained photo with an editable title; each rotation closes it
     * and opens a fresh copy with the rotated bitmap, and save stores the image as a new
     * BitmapDesc.
     */
    private void ManipulateImage(final Bitmap resized, String title){
        final GenesisDialog dialog = new GenesisDialog(curActivity,Gravity.CENTER);
        dialog.setContentView(za.co.melsania.standalonestock.R.layout.dialog_result_image);

        ImageButton btnClose = dialog.findViewById(za.co.melsania.standalonestock.R.id.btnClose);
        TextView txtTitle = dialog.findViewById(za.co.melsania.standalonestock.R.id.title);
        ImageView imgFile = dialog.findViewById(za.co.melsania.standalonestock.R.id.imgFile);
        Button btnRecapture = dialog.findViewById(za.co.melsania.standalonestock.R.id.btnRecapture);
        Button btnSave = dialog.findViewById(za.co.melsania.standalonestock.R.id.btnSave);
        Button btn90 = dialog.findViewById(za.co.melsania.standalonestock.R.id.btn90);
        Button btn180 = dialog.findViewById(za.co.melsania.standalonestock.R.id.btn180);
        Button btn270 = dialog.findViewById(za.co.melsania.standalonestock.R.id.btn270);
        TextInputEditText edtDesc = dialog.findViewById(za.co.melsania.standalonestock.R.id.edtDesc);

        txtTitle.setText(Utils.fromHtml("Product Photo"));
        imgFile.setImageBitmap(resized);
        edtDesc.setText(title);

        btnClose.setOnClickListener(vw -> dialog.dismiss());

        btn90.setOnClickListener(vw -> {
            try {
                // The typed title is read before the dialog closes so it carries over to the
                // reopened preview.
                String newTitle = Objects.requireNonNull(edtDesc.getText()).toString();
                // Rotations add up because the reopened dialog starts from the rotated bitmap: 90
                // then 180 leaves the image turned 270 degrees from the original.
                Bitmap bitmap = Utils.RotateBitmap(resized, 90);
                dialog.dismiss();
                ManipulateImage(bitmap,newTitle);
            }catch (Exception e){
                dlg.ErrorDialog(e.getMessage());
            }
        });

        btn180.setOnClickListener(vw -> {
            try {
                String newTitle = Objects.requireNonNull(edtDesc.getText()).toString();
                Bitmap bitmap = Utils.RotateBitmap(resized, 180);
                dialog.dismiss();
                ManipulateImage(bitmap,newTitle);
            }catch (Exception e){
                dlg.ErrorDialog(e.getMessage());
            }
        });

        btn270.setOnClickListener(vw -> {
            try {
                String newTitle = Objects.requireNonNull(edtDesc.getText()).toString();
                Bitmap bitmap = Utils.RotateBitmap(resized, 270);
                dialog.dismiss();
                ManipulateImage(bitmap,newTitle);
            }catch (Exception e){
                dlg.ErrorDialog(e.getMessage());
            }
        });

        // Recapture drops this bitmap without storing it and starts the source choice again.
        btnRecapture.setOnClickListener(v -> {
            dialog.dismiss();
            try{
                TakePic();
            }catch (Exception e){
                Toast.makeText(curActivity,"Button Close: "+e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        btnSave.setOnClickListener(v -> {
            try{
                String desc = Objects.requireNonNull(edtDesc.getText()).toString();
                BitmapDesc bmpDesc = new BitmapDesc();
                bmpDesc.DATA = resized;
                bmpDesc.DESC = desc;
                // An empty title is saved as "unknown"; the other overload has no such default.
                if(bmpDesc.DESC.isEmpty()){
                    bmpDesc.DESC = "unknown";
                }
                localIMGDB.updateImage(bmpDesc);
                // Redraws the grid from localIMGDB before closing so the new photo shows at once.
                MainDisplay();
                dialog.dismiss();
            }catch (Exception e){
                dlg.ErrorDialog(e.getMessage());
            }
        });

        edtDesc.requestFocus();
        dialog.show();
    }

    /**
     * Variant that edits a BitmapDesc object in place: rotations replace its DATA and its DESC and
     * reopen with the same object, so the caller's instance holds the rotated bitmap and last
     * typed title even if the dialog is closed without saving.
     */
    private void ManipulateImage(final BitmapDesc bmpDesc){
        final GenesisDialog dialog = new GenesisDialog(curActivity,Gravity.CENTER);
        dialog.setContentView(za.co.melsania.standalonestock.R.layout.dialog_result_image);

        ImageButton btnClose = dialog.findViewById(za.co.melsania.standalonestock.R.id.btnClose);
        TextView txtTitle = dialog.findViewById(za.co.melsania.standalonestock.R.id.title);
        ImageView imgFile = dialog.findViewById(za.co.melsania.standalonestock.R.id.imgFile);
        Button btnRecapture = dialog.findViewById(za.co.melsania.standalonestock.R.id.btnRecapture);
        Button btnSave = dialog.findViewById(za.co.melsania.standalonestock.R.id.btnSave);
        Button btn90 = dialog.findViewById(za.co.melsania.standalonestock.R.id.btn90);
        Button btn180 = dialog.findViewById(za.co.melsania.standalonestock.R.id.btn180);
        Button btn270 = dialog.findViewById(za.co.melsania.standalonestock.R.id.btn270);
        TextInputEditText edtDesc = dialog.findViewById(za.co.melsania.standalonestock.R.id.edtDesc);

        txtTitle.setText(Utils.fromHtml("Product Photo"));
        imgFile.setImageBitmap(bmpDesc.DATA);
        edtDesc.setText(bmpDesc.DESC);

        btnClose.setOnClickListener(vw -> dialog.dismiss());

        btn90.setOnClickListener(vw -> {
            try {
                // The title is stored on the object before rotating so the reopened dialog shows
                // what was typed.
                bmpDesc.DESC = Objects.requireNonNull(edtDesc.getText()).toString();
                bmpDesc.DATA = Utils.RotateBitmap(bmpDesc.DATA, 90);
                dialog.dismiss();
                ManipulateImage(bmpDesc);
            }catch (Exception e){
                dlg.ErrorDialog(e.getMessage());
            }
        });

        btn180.setOnClickListener(vw -> {
            try {
                bmpDesc.DESC = Objects.requireNonNull(edtDesc.getText()).toString();
                bmpDesc.DATA = Utils.RotateBitmap(bmpDesc.DATA, 180);
                dialog.dismiss();
                ManipulateImage(bmpDesc);
            }catch (Exception e){
                dlg.ErrorDialog(e.getMessage());
            }
        });

        btn270.setOnClickListener(vw -> {
            try {
                bmpDesc.DESC = Objects.requireNonNull(edtDesc.getText()).toString();
                bmpDesc.DATA = Utils.RotateBitmap(bmpDesc.DATA, 270);
                dialog.dismiss();
                ManipulateImage(bmpDesc);
            }catch (Exception e){
                dlg.ErrorDialog(e.getMessage());
            }
        });

        btnRecapture.setOnClickListener(v -> {
            dialog.dismiss();
            try{
                TakePic();
            }catch (Exception e){
                Toast.makeText(curActivity,"Button Close: "+e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        btnSave.setOnClickListener(v -> {
            try{
                // Unlike the new-photo save, an empty title is stored as it is.
                bmpDesc.DESC = Objects.requireNonNull(edtDesc.getText()).toString();
                // Passes the same object that was shown, carrying any rotations made in earlier
                // dialogs.
                localIMGDB.updateImage(bmpDesc);
                MainDisplay();
                dialog.dismiss();
            }catch (Exception e){
                dlg.ErrorDialog(e.getMessage());
            }
        });

        edtDesc.requestFocus();

        dialog.show();
    }

    /**
     * Checks camera permission and, if it is missing, asks for it with request code 1, which
     * onRequestPermissionsResult handles along with code 100; with permission present, system
     * setting 50 picks the source.
     */
    void StartCamera() {
        boolean granted;
        String[] PERMISSION = {
                Manifest.permission.CAMERA,
        };
        String[] PERMISSION2 = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        granted = hasPermissions(this, PERMISSION);
        if (granted) {
            granted = hasPermissions(this, PERMISSION);
            if (!granted) {
                ActivityCompat.requestPermissions(this, PERMISSION2, 100);
            }else{
                // "INTERNAL" starts the in-app Camera2Activity, any other value the system capture
                // intent; both report back through launchActivity.
                if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,50).equalsIgnoreCase("INTERNAL")){
                    Intent i = new Intent(curActivity, Camera2Activity.class);
                    launchActivity.launch(i);
                }else{
                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    launchActivity.launch(i);
                }
            }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION, 1);
        }
    }

    /**
     * One launcher serves the system camera, the in-app camera and the image picker, and the
     * callback tells them apart by what the result carries: an "IMAGE" byte array first, then a
     * "FILE_IMAGE" file, then a Status code, and finally a plain bitmap or content URI.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try{
                        // The session is rebuilt before anything else so that the "xx" branch,
                        // which calls DB_INI, has a current one.
                        session = new LOCAL_SESSION(curActivity);
                        Intent data = result.getData();
                        // Cancelled or failed results are dropped without any message.
                        if(result.getResultCode() == RESULT_OK){
                            Bundle extras;
                            if (data == null) {
                                extras = null;
                            } else {
                                // A result with no data intent leaves extras null, so every later
                                // key lookup is skipped.
                                extras = data.getExtras();
                            }
                            // Starts as an empty array so that when the "IMAGE" key is missing the
                            // byte-array branch is skipped; getByteArray can also return null,
                            // which the check below handles.
                            byte[] imgData = new byte[0];
                            String status = "", message="";
                            File myfile = null;
                            if (extras != null) {
                                if (extras.containsKey("Status")) {
                                    status = extras.getString("Status");
                                }
                                if (extras.containsKey("Message")) {
                                    message = extras.getString("Message");
                                }
                                if (extras.containsKey("MSG")) {
                                    // Read after "Message", so when both keys are present "MSG"
                                    // wins.
                                    message = extras.getString("MSG");
                                }
                                if (extras.containsKey("IMAGE")) {
                                    imgData = extras.getByteArray("IMAGE");
                                }
                                if (extras.containsKey("FILE_IMAGE")) {
                                    myfile = (File) extras.get("FILE_IMAGE");
                                }
                            }
                            if(imgData != null && imgData.length > 0){
                                Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                                String desc = "";

                                // Tests system setting 51 directly; SetupPage stores the same test
                                // in COMPRESS_IMAGE, which the other branches use.
                                if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,51).equalsIgnoreCase("Y")) {
                                    // Resizing, PNG encoding to memory and decoding back gives a
                                    // bitmap produced by the same steps the other branches use.
                                    final Bitmap resized = Utils.resizeImage(bitmap,PHOTO_WIDTH,PHOTO_HEIGHT);
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    resized.compress(Bitmap.CompressFormat.PNG, COMPRESS_QUALITY, byteArrayOutputStream);
                                    byte[] byteArray = byteArrayOutputStream .toByteArray();

                                    Bitmap compressedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
                                    // extras cannot be null here, because imgData is only
                                    // non-empty when it was read from extras.
                                    if(extras.containsKey("TITLE")) {
                                        desc = extras.getString("TITLE");
                                    }
                                    ManipulateImage(compressedBitmap,desc);
                                }else {
                                    if(extras.containsKey("TITLE")) {
                                        desc = extras.getString("TITLE");
                                    }
                                    ManipulateImage(bitmap,desc);
                                }
                            }else if(myfile != null){
                                // decodeFile returns null for a file it cannot read; the later
                                // resize or the preview then receives that null.
                                final Bitmap resized = BitmapFactory.decodeFile(myfile.getAbsolutePath());
                                Bitmap compressedBitmap = resized;
                                if(COMPRESS_IMAGE) {
                                    final Bitmap resizedBitmap = Utils.resizeImage(resized,PHOTO_WIDTH,PHOTO_HEIGHT);

                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    resizedBitmap.compress(Bitmap.CompressFormat.PNG, COMPRESS_QUALITY, byteArrayOutputStream);
                                    byte[] byteArray = byteArrayOutputStream .toByteArray();

                                    compressedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
                                }

                                String desc = "";
                                // extras is again non-null here, since myfile is only set from it.
                                if(extras.containsKey("TITLE")) {
                                    desc = extras.getString("TITLE");
                                }
                                ManipulateImage(compressedBitmap,desc);
                            }else {
                                // Handles replies that carry a status but no image; a missing
                                // Status key leaves status as the empty string, which goes to the
                                // default branch, while a key mapped to null makes requireNonNull
                                // throw into the outer catch.
                                switch (Objects.requireNonNull(status).toLowerCase()) {
                                    case "0":
                                        // A null message throws into the outer catch; an empty one
                                        // skips the dialog but "0" still redraws the grid.
                                        if (!Objects.requireNonNull(message).isEmpty()) {
                                            dlg.SuccessDialog(message);
                                        }
                                        MainDisplay();
                                        break;
                                    case "1":
                                        if (!Objects.requireNonNull(message).isEmpty()) {
                                            dlg.ErrorDialog(message);
                                        }
                                        break;
                                    // "x" closes the screen and "xx" reruns DB_INI, which may
                                    // start GENESIS again.
                                    case "x":
                                        curActivity.finish();
                                        break;
                                    case "xx":
                                        DB_INI();
                                        break;
                                    default:
                                        // errors while reading a plain camera/gallery result are ignored
                                        try {
                                            if (Objects.requireNonNull(data).getExtras() != null) {
                                                // The system capture intent returns its bitmap under
                                                // the "data" extra.
                                                Bitmap bmpCAFileServer = (Bitmap) Objects.requireNonNull(Objects.requireNonNull(data).getExtras()).get("data");
                                                if (bmpCAFileServer != null) {
                                                    if(COMPRESS_IMAGE) {
                                                        // Create a resized Bitmap
                                                        final Bitmap resized = Utils.resizeImage(bmpCAFileServer,PHOTO_WIDTH,PHOTO_HEIGHT);

                                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                        resized.compress(Bitmap.CompressFormat.PNG, COMPRESS_QUALITY, byteArrayOutputStream);
                                                        byte[] byteArray = byteArrayOutputStream .toByteArray();

                                                        Bitmap compressedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
                                                        String desc = "";
                                                        // Unlike the earlier branches, extras may be null on
                                                        // this path, hence the explicit null check.
                                                        if(extras != null && extras.containsKey("TITLE")) {
                                                            desc = extras.getString("TITLE");
                                                        }
                                                        ManipulateImage(compressedBitmap, desc);
                                                    }else{
                                                        String desc = "";
                                                        if(extras != null && extras.containsKey("TITLE")) {
                                                            desc = extras.getString("TITLE");
                                                        }
                                                        ManipulateImage(bmpCAFileServer,desc);
                                                    }
                                                }
                                            }else if(data.getData() != null){
                                                final Bitmap resized = BitmapFactory.decodeStream(curActivity.getContentResolver().openInputStream(data.getData()));
                                                if (resized != null) {
                                                    if(COMPRESS_IMAGE) {
                                                        final Bitmap resizedBitmap = Utils.resizeImage(resized,PHOTO_WIDTH,PHOTO_HEIGHT);
                                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                        resizedBitmap.compress(Bitmap.CompressFormat.PNG, COMPRESS_QUALITY, byteArrayOutputStream);
                                                        byte[] byteArray = byteArrayOutputStream.toByteArray();

                                                        Bitmap compressedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
                                                        String desc = "";
                                                        if(extras != null && extras.containsKey("TITLE")) {
                                                            desc = extras.getString("TITLE");
                                                        }
                                                        ManipulateImage(compressedBitmap,desc);
                                                    }else{
                                                        String desc = "";
                                                        if(extras != null && extras.containsKey("TITLE")) {
                                                            desc = extras.getString("TITLE");
                                                        }
                                                        ManipulateImage(resized,desc);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.fillInStackTrace();
                                        }
                                        break;
                                }
                            }
                        }
                    }catch (Exception e){
                        // Any failure outside the default branch, including a null from
                        // requireNonNull, ends up here as an error dialog.
                        dlg.ErrorDialog(e.getMessage());
                    }
                }
            });

    /**
     * Reports true without checking when the SDK is below N or when context or permissions is
     * null; otherwise returns false at the first permission not granted, so a denied CAMERA gives
     * false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs on the main thread after SetupPage reports "0": fills the VAT spinner from the tax list
     * in myDB, puts the default barcode into the field and redraws the photo grid.
     */
    void RefreshMethod(){
        try {
            List<SysTax> SysTaxes = myDB.getSysTAXes();
            spVATadapter sysTaxAdapter = new spVATadapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item,
                    za.co.melsania.genesissystems.R.id.txtTitle,
                    SysTaxes);
            spVAT.setAdapter(sysTaxAdapter);
            txtBarcode.setText(DEF_BARCODE);
            MainDisplay();
        }catch (Exception e){
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Builds a new adapter from the full image list on each call; an empty list switches to the
     * empty panel.
     */
    void MainDisplay() {
        List<BitmapDesc> records = localIMGDB.getImages();

        GridImageAdapter adapter = new GridImageAdapter(curActivity,records);
        listDoc.setAdapter(adapter);

        ShowRecords(!records.isEmpty());
    }

    /**
     * Order matters here: curActivity and session must be set before DB_INI uses them, and
     * localIMGDB before loadMain_Controls, whose final SetupPage call uses it on a background
     * thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(za.co.melsania.standalonestock.R.layout.activity_new_stock);

        try{
            Binding();
            curActivity = this;
            session = new LOCAL_SESSION(this);
            myDB = new hubDB(this);
            localIMGDB = new LocalIMGDB(this);
            STKDB = new stockDB(this);
            DB_INI();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadMain_Controls();
        }catch (Exception e){
            e.fillInStackTrace();
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Handles both request codes from StartCamera; when every permission is granted it does
     * nothing, so the user has to tap capture again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);
        if (requestCode == 1 || requestCode == 100) {
            try {
                StringBuilder rejected = new StringBuilder();
                boolean granted = true;
                int count = 0;
                // Each denied permission is added as a numbered HTML line; one denied CAMERA gives
                // "1 - <b>android.permission.CAMERA</b><br>".
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    } else {
                        count++;
                        rejected.append(count).append(" - <b>").append(permissions[i]).append("</b><br>");
                        granted = false;
                    }
                }

                if(!granted) {
                    dlg.ErrorDialog("<h2><font color='#ff0000'>Permission Required!</font></h2><br/>"+
                                    rejected,
                            new DialogUtils.DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    // Closing the error dialog opens this app's system settings
                                    // page and finishes the screen, so a denial cannot be retried
                                    // here.
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                    curActivity.finish();
                                }

                                @Override
                                public void onError(Throwable e) {
                                }
                            });
                }
            } catch (Exception e) {
                dlg.ErrorDialog(e.getMessage());
            }
        }
    }

    /**
     * Back closes the screen through the same Out path the header button uses.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Out();
    }

    /**
     * Shows a wait status, then on an io thread calls clearImages on the image store and reads the
     * photo settings into the fields; the result comes back on the main thread, where status "0"
     * leads to RefreshMethod and anything else to an error.
     */
    protected void SetupPage(){
        dlg.StatusView(true, "Please Wait...");
        Observable<SparseArray<String>> observable = Observable
                .fromCallable(() -> {
                    SparseArray<String> result = new SparseArray<>();
                    try {
                        // Runs before the settings are read, so a failure while reading them still
                        // leaves this call already made.
                        localIMGDB.clearImages();
                        // The fields are written on the io thread and read later on the main
                        // thread by the result callback and SaveRecord.
                        COMPRESS_QUALITY = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,53));
                        PHOTO_WIDTH =  Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,54));
                        PHOTO_HEIGHT = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,55));
                        COMPRESS_IMAGE = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,51).equalsIgnoreCase("Y");
                        result.put(0, "0");
                        result.put(1, "Ready!!");
                        return result;
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        // Any exception becomes status "E-0006" with its message, which onNext
                        // shows as an error.
                        result.put(0, "E-0006");
                        result.put(1, e.getMessage());
                        return result;
                    }
                });

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SparseArray<String> vals) {
                dlg.StatusView(false, "");
                try {
                    String mResult = Utils.Number_Map_String(vals, 0);
                    String mDetail = Utils.Number_Map_String(vals, 1);
                    // An empty status and any status other than "0" both show the detail as an
                    // error; only "0" continues to RefreshMethod.
                    if (!mResult.isEmpty()) {
                        if (mResult.equalsIgnoreCase("0")) {
                            RefreshMethod();
                        } else {
                            dlg.ErrorDialog(mDetail);
                        }
                    } else {
                        dlg.ErrorDialog(mDetail);
                    }
                } catch (Exception e) {
                    dlg.ErrorDialog(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable error) {
                dlg.ErrorDialog(error.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Checks run in the order images, barcode, description, and the first failure shows its
     * message and returns before anything is built or sent.
     */
    protected void SaveRecord(){
        // The spinner can have no selection, in which case the tax code falls back to "Z" further
        // down.
        SysTax sysTAX = (SysTax) spVAT.getSelectedItem();
        final List<BitmapDesc> IMAGES = localIMGDB.getImages();
        if(IMAGES.isEmpty()){
            dlg.ErrorDialog("Product Image(s) Missing!");
            return;
        }

        STKEnquiryHistory inDET = new STKEnquiryHistory();
        inDET.BRANCH = GENESIS.CurrentProfile.BRANCH;
        inDET.CO = GENESIS.CurrentProfile.CO;
        inDET.MODCODE = "STK";
        inDET.TXTP = "NEWSTK";

        inDET.Description1 = Objects.requireNonNull(txtDescription.getText()).toString();
        inDET.Description2 = "";
        // The barcode is sent in the Account field of the inquiry record.
        inDET.Account = Objects.requireNonNull(txtBarcode.getText()).toString();

        if(inDET.Account.isEmpty()){
            dlg.ErrorDialog("Product Barcode Missing!");
            return;
        }

        if(inDET.Description1.isEmpty()){
            dlg.ErrorDialog("Product Description Missing!");
            return;
        }

        // generate document numbers until one is not yet used as a stock code
        do{
            inDET.STOCKCODE = myDB.GenerateDocNo(inDET.CO, inDET.BRANCH, "NEWSTK", "STK", 10000);
        }while (STKDB.checkSTKMasterCode(inDET.CO, inDET.BRANCH, inDET.STOCKCODE));

        // The record's action is the same "NEWSTK" transaction type set above.
        inDET.ACTION = inDET.TXTP;

        float PRICE = Utils.String2Float(Objects.requireNonNull(txtPrice.getText()).toString());
        float COST = Utils.String2Float(Objects.requireNonNull(txtCost.getText()).toString());
        // Price and cost are parsed as floats, units as an int, and they fill VALUE1, VALUE2 and
        // VALUE3 in that order.
        int UNITS = Utils.String2Int(Objects.requireNonNull(txtUnits.getText()).toString());

        inDET.VALUE1 = PRICE;
        inDET.VALUE2 = COST;
        inDET.VALUE3 = UNITS;
        inDET.VALUE4 = 0;
        inDET.VALUE5 = 0;

        // The selected tax code goes in TEXT1, or "Z" when nothing is selected.
        inDET.TEXT1 = sysTAX != null ? sysTAX.taxCode:"Z";
        inDET.TEXT2 = "";
        inDET.TEXT3 = "";
        inDET.TEXT4 = "";
        inDET.TEXT5 = "";

        // Stamped with the session user code and the current time formatted by GENESIS.DTO, with
        // status "0".
        inDET.DTOUSER = session.USERCODE;
        inDET.DTO = GENESIS.DTO.format(new Date());
        inDET.STATUS = "0";
        inDET.PriceCode = "";

        dlg.StatusView(true,"Please wait...");
        Observable<SparseArray<String>> observable = Observable
                .fromCallable(() -> {
                    SparseArray<String> result = new SparseArray<>();
                    try {
                        // The reply map uses key 0 for status and key 1 for detail; an exception
                        // gives "E-0006" with its message, as in SetupPage.
                        result = GENESIS.connection.SaveSTKEnquiry(inDET,IMAGES);
                        return result;
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        result.put(0, "E-0006");
                        result.put(1, e.getMessage());
                        return result;
                    }
                });

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> vals) {
                        dlg.StatusView(false,"");
                        try {
                            String mResult = Utils.Number_Map_String(vals, 0);
                            String mDetail = Utils.Number_Map_String(vals, 1);

                            // On failure the images and fields are kept so the user can try again;
                            // only status "0" shows the success dialog.
                            if (mResult.equalsIgnoreCase("0")) {
                                dlg.SuccessDialog(mDetail, new DialogUtils.DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        // Both ways of closing the success dialog call clearImages
                                        // on the image store and leave the screen.
                                        localIMGDB.clearImages();
                                        Out();
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        localIMGDB.clearImages();
                                        Out();
                                    }
                                });
                            } else {
                                dlg.ErrorDialog(mDetail);
                            }
                        } catch (Exception e) {
                            dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        dlg.ErrorDialog(error.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
