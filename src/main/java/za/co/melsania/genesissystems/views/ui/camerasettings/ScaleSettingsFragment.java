/*
 * Lets the user view, save and restore the scale settings kept as application parameters 65 to 69,
 * 75 and 76 under the SYS/SYS keys of the local database. onCreateView builds the dialog, database
 * and USB helpers, wires the header and controls, and reset() then copies the stored values into
 * the spinners and the tare field. One save path writes weight and tare directly. The other passes
 * the chosen scale type, serial port, baud rate and USB device through ScaleTest, which runs a
 * callable on an I/O thread and writes the parameters on the main thread. The reset button
 * overwrites the same parameters with defaults from the bundled db/coredb.xml asset, and each
 * successful write ends by calling GENESIS.ini with the current app id and module.
 */
package za.co.melsania.genesissystems.views.ui.camerasettings;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.printers.usb.UsbConnection;
import za.co.melsania.genesissystems.control.printers.usb.UsbPrintersConnections;
import za.co.melsania.genesissystems.control.serialports.SerialPortFinder;
import za.co.melsania.genesissystems.model.AppParam;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.spFileAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spUsbDevices;

/**
 * All fields are filled in onCreateView, and SetupControls, reset and both save methods read them,
 * so none of those may run before it.
 */
public class ScaleSettingsFragment extends Fragment {

    /**
     * The host activity cast to MyAppActivity; its own dlg shows results in the activity-result
     * callback and errors from the reset button, while the fragment's dlg is used everywhere else.
     */
    MyAppActivity curActivity;
    hubDB myDB;
    DialogUtils dlg;
    /**
     * Source of attached USB devices; reset() and the USB branch of the type listener both turn
     * its getAllList() into spinner entries.
     */
    UsbPrintersConnections usbScaleConnections;

    /**
     * Containers switched as a group by the scale-type listener, so only the USB inputs or only
     * the serial port and baud inputs are visible.
     */
    private View vwSerialBaudrate, vwSerialScales, vwUSBScales;

    private TextInputEditText edtScaleTare;
    private Spinner edtUSBScales, edtSerialScales, edtSerialBaudrate, spScaleType,spScaleWeight;
    private Switch swtCutReceipt;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created; the callback acts only on RESULT_OK with a non-null Intent.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    String l_Status="", l_Message="";
                    Bundle extras;
                    Intent data;
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        data = result.getData();
                        if (data!=null) {
                            extras = data.getExtras();
                            if (extras!=null) {
                                if (extras.containsKey("Status")) l_Status = extras.getString("Status");
                                if (extras.containsKey("Message")) l_Message = extras.getString("Message");
                                // Read after Message, so when both keys are present the MSG text
                                // is the one shown.
                                if (extras.containsKey("MSG")) l_Message = extras.getString("MSG");
                            }
                            // With no extras the status stays empty and no case matches;
                            // requireNonNull throws if the Status key exists but getString finds
                            // no string under it.
                            switch (Objects.requireNonNull(l_Status).trim()){
                                case "1":
                                    if (!Objects.requireNonNull(l_Message).isEmpty()) curActivity.dlg.ErrorDialog(l_Message);
                                    break;

                                case "0":
                                    if (!Objects.requireNonNull(l_Message).isEmpty()) curActivity.dlg.SuccessDialog(l_Message);
                                    break;

                                // Closes the host activity and hands the same XX status, with an
                                // empty message, back to whatever started it.
                                case "XX":
                                    data = new Intent();
                                    data.putExtra("Status", "XX");
                                    data.putExtra("Message", "");
                                    curActivity.setResult(Activity.RESULT_OK, data);
                                    curActivity.finish(); break;
                            }
                        }
                    }
                }
            });

    /**
     * Leaves the screen by popping the parent manager's back stack; nothing entered on the screen
     * is saved.
     */
    void Out(){
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.popBackStack();
    }

    void loadHeader_Controls(View root){
        ImageView btnPower = root.findViewById(R.id.btnPower);
        TextView txtHeader = root.findViewById(R.id.txtHeader);
        // Shows the activity title as HTML; onCreateView sets that title to Scale Settings before
        // this runs.
        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));
        btnPower.setOnClickListener(v -> Out());
    }

    void SetupControls(View root){
        vwSerialBaudrate = root.findViewById(R.id.vwSerialBaudrate);
        vwSerialScales = root.findViewById(R.id.vwSerialScales);
        edtSerialScales = root.findViewById(R.id.edtSerialScales);
        edtSerialBaudrate = root.findViewById(R.id.edtSerialBaudrate);

        spScaleType = root.findViewById(R.id.spScaleTypes);
        edtUSBScales = root.findViewById(R.id.edtUSBScales);
        edtScaleTare =  root.findViewById(R.id.edtScaleTare);
        spScaleWeight =  root.findViewById(R.id.spScaleWeight);

        vwUSBScales = root.findViewById(R.id.vwUSBScales);

        Button btnReset = root.findViewById(R.id.btnReset);
        // Restores the scale parameters from the asset file and then reloads the controls; any
        // exception in opening, parsing or writing is shown as an error dialog.
        btnReset.setOnClickListener((v)-> {
            try {
                InputStream in;
                in = curActivity.getAssets().open("db/coredb.xml");

                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document myDoc = documentBuilder.parse(in);

                XPath xPath = XPathFactory.newInstance().newXPath();
                // Selects every RECORDS element directly under a DATABASE element; its element
                // children are tables, and their element children are the records.
                NodeList nodes = (NodeList) xPath.evaluate("//DATABASE/RECORDS", myDoc, XPathConstants.NODESET);
                for(int iNode=0;iNode<nodes.getLength();iNode++) {
                    Node node = nodes.item(iNode);
                    NodeList childList = node.getChildNodes();

                    for (int iChild = 0; iChild < childList.getLength(); iChild++) {
                        Node childNode = childList.item(iChild);
                        if (childNode == null) continue;
                        // Whitespace text and comments between elements are skipped here and for
                        // records below.
                        if (childNode.getNodeType() != Node.ELEMENT_NODE) continue;
                        String l_TableName = childNode.getNodeName();
                        if (l_TableName == null) continue;
                        NodeList recordsList = childNode.getChildNodes();
                        for (int iRecord = 0; iRecord < recordsList.getLength(); iRecord++) {
                            Node recNode = recordsList.item(iRecord);
                            if (recNode == null) continue;
                            if (recNode.getNodeType() != Node.ELEMENT_NODE) continue;

                            Element elem = (Element) recNode;

                            // Only records under a TEMP_PARAMS table are used; for example a
                            // record with num 76 passes the check below and its value, name, field
                            // type, details and system flag replace those of stored parameter 76,
                            // while a record with num 70 is ignored.
                            if (l_TableName.equals("TEMP_PARAMS")) {
                                int iParamNum =  Utils.String2Int(elem.getAttribute("num"));
                                String sParamName =  elem.getAttribute("name");
                                String sParamValue =  elem.getAttribute("value");
                                String sFieldType =  elem.getAttribute("fieldtype");
                                String sFieldDetails =  elem.getAttribute("fielddetails");
                                String sIsSystem =  elem.getAttribute("issystem");
                                // Only the scale parameters are restored to their defaults
                                if (Utils.containsValue(new int[]{65, 66, 67, 68, 69, 75, 76}, iParamNum)) {
                                    // Nothing here is transactional. A row missing from the
                                    // database is skipped.
                                    AppParam oParam = myDB.getAppParam("SYS", "SYS", iParamNum);
                                    if (oParam == null) continue;
                                    oParam.ParamValue = sParamValue;
                                    oParam.ParamName = sParamName;
                                    oParam.FieldType = sFieldType;
                                    oParam.FieldDetails = sFieldDetails;
                                    oParam.IsSystem = sIsSystem;
                                    myDB.updateAppParam(oParam);
                                }
                            }

                        }
                    }
                }
                // Reached only after every record is handled; if a later row fails, rows already
                // written stay changed and this reload does not happen.
                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
                dlg.SuccessDialog("Reset was successful!!", new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        // reset() runs from both callbacks, so the controls show the restored
                        // values however the dialog ends.
                        reset();
                    }

                    @Override
                    public void onError(Throwable error) {
                        reset();
                    }
                });
            } catch(Exception ex) {
                curActivity.dlg.ErrorDialog(ex.getMessage());
                ex.fillInStackTrace();
            }
        });

        // The button with id btnOkScaleParam saves type and connection through GeneralSave; the
        // one with id btnOkScaleSet below saves weight and tare through ParamSave.
        Button btnOkScaleSet = root.findViewById(R.id.btnOkScaleParam);
        btnOkScaleSet.setOnClickListener((v)-> GeneralSave());

        Button btnOkScaleParam = root.findViewById(R.id.btnOkScaleSet);
        btnOkScaleParam.setOnClickListener((v)-> ParamSave());

        // Shows the inputs for the selected type; for USB it also rebuilds the device list and
        // reselects the stored device. Failures are swallowed and the view stays as it was.
        spScaleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                try {
                    String sVP = Utils.StripCode(spScaleType.getSelectedItem().toString());
                    switch (sVP) {
                        case "USB":

                            vwUSBScales.setVisibility(View.VISIBLE);
                            vwSerialScales.setVisibility(View.GONE);
                            vwSerialBaudrate.setVisibility(View.GONE);

                            try {
                                List<UsbDevice> listDevices = new ArrayList<>();
                                // A leading null entry stands for no device, so position 0 means
                                // none chosen and the list is never empty.
                                listDevices.add(null);

                                for (UsbConnection usbConnection : usbScaleConnections.getAllList()) {
                                    listDevices.add(usbConnection.getDevice());
                                }
                                spUsbDevices adapter = new spUsbDevices(curActivity, R.layout.combo_item, R.id.txtTitle, listDevices);
                                edtUSBScales.setAdapter(adapter);

                                AppParam vid = myDB.getAppParam("SYS", "SYS", 66);
                                AppParam pid = myDB.getAppParam("SYS", "SYS", 67);
                                if (vid != null && pid != null) {
                                    UsbDevice device = Utils.getUSB_Device(curActivity, vid.ParamValue, pid.ParamValue);
                                    // lastIndexOf compares with equals: if getUSB_Device returns
                                    // null the index is 0, the null entry; if stored ids match the
                                    // second attached device the index is 2.
                                    int index = listDevices.lastIndexOf(device);
                                    edtUSBScales.setSelection(index);
                                }
                            } catch (Exception e) {
                                e.fillInStackTrace();
                            }
                            break;

                        // Only visibility changes here; reset() fills the port and baud spinners.
                        case "SERIAL":
                            vwUSBScales.setVisibility(View.GONE);
                            vwSerialScales.setVisibility(View.VISIBLE);
                            vwSerialBaudrate.setVisibility(View.VISIBLE);
                            break;
                    }
                }catch (Exception ex){
                    ex.fillInStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Called after the listener is attached, so setting the stored type inside reset() can
        // trigger the listener.
        reset();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Copies each stored scale parameter into its control, skipping any parameter missing from the
     * database. The first exception ends the method quietly and leaves later controls unfilled.
     */
    void reset(){
        try {
            AppParam oPaperSerialPort = myDB.getAppParam("SYS", "SYS", 65);
            AppParam oPaperUsbVendId = myDB.getAppParam("SYS", "SYS", 66);
            AppParam oPaperUsbProduct = myDB.getAppParam("SYS", "SYS", 67);
            AppParam oPaperSerialPrinterPath = myDB.getAppParam("SYS", "SYS", 68);
            AppParam oPaperSerialPrinterBaudrate = myDB.getAppParam("SYS", "SYS", 69);
            AppParam oScaleWeight = myDB.getAppParam("SYS", "SYS", 75);
            AppParam oScaleTare = myDB.getAppParam("SYS", "SYS", 76);

            String[] options;
            int i;

            if(oScaleWeight != null){
                // FieldDetails holds the choices separated by semicolons; details of A;B give two
                // entries, and getIndex picks the one matching the stored value.
                options = oScaleWeight.FieldDetails.split(";");
                Utils.SetInputType(curActivity, spScaleWeight, options);
                i = Utils.getIndex(options, oScaleWeight.ParamValue);
                spScaleWeight.setSelection(i);
            }

            if(oScaleTare != null){
                Utils.SetInputType(edtScaleTare, oScaleTare.FieldDetails);
                edtScaleTare.setText(oScaleTare.ParamValue);
            }

            if (oPaperSerialPort != null) {
                options = oPaperSerialPort.FieldDetails.split(";");
                Utils.SetInputType(curActivity, spScaleType, options);
                i = Utils.getIndex(options, oPaperSerialPort.ParamValue);
                spScaleType.setSelection(i);
            }

            // Builds the same null-first device list as the USB branch of the type listener, so
            // the device selection holds even if that listener does not run.
            List<UsbDevice> listDevices = new ArrayList<>();
            listDevices.add(null);
            for (UsbConnection usbConnection : usbScaleConnections.getAllList()) {
                listDevices.add(usbConnection.getDevice());
            }
            spUsbDevices adapterUSB = new spUsbDevices(curActivity, R.layout.combo_item, R.id.txtTitle, listDevices);
            edtUSBScales.setAdapter(adapterUSB);
            if (oPaperUsbVendId != null && oPaperUsbProduct != null) {
                UsbDevice device = Utils.getUSB_Device(curActivity, oPaperUsbVendId.ParamValue, oPaperUsbProduct.ParamValue);
                int index = listDevices.lastIndexOf(device);
                edtUSBScales.setSelection(index);
            }

            // Starts empty, so if port enumeration throws the adapter still gets a list and the
            // spinner shows no ports.
            List<File> Serialpersil = new ArrayList<>();
            SerialPortFinder serialPortFinder = new SerialPortFinder();
            try {
                Serialpersil = serialPortFinder.getAllDevices();
            }catch (Exception ignored){}
            spFileAdapter adapterSP = new spFileAdapter(curActivity, R.layout.combo_item, R.id.txtTitle, Serialpersil);
            edtSerialScales.setAdapter(adapterSP);
            if (oPaperSerialPrinterPath != null) {
                // Matches the stored path against the found port files to choose the selection.
                i = Utils.getIndex(Serialpersil, oPaperSerialPrinterPath.ParamValue);
                edtSerialScales.setSelection(i);
            }

            if (oPaperSerialPrinterBaudrate != null) {
                options = oPaperSerialPrinterBaudrate.FieldDetails.split(";");
                Utils.SetInputType(curActivity, edtSerialBaudrate, options);
                i = Utils.getIndex(options, oPaperSerialPrinterBaudrate.ParamValue);
                edtSerialBaudrate.setSelection(i);
            }
        }catch (Exception ex){
            ex.fillInStackTrace();
        }
    }

    /**
     * Reads the selected type, port path, baud rate and device, using empty strings for unselected
     * spinners, and passes them to ScaleTest, which performs the writes.
     */
    void GeneralSave(){
        try {
            String sPrinterType = Utils.StripCode(spScaleType.getSelectedItem()!=null? spScaleType.getSelectedItem().toString() :"");
            String sCamPaperPort = edtSerialScales.getSelectedItem()!=null? ((File) edtSerialScales.getSelectedItem()).getAbsolutePath() : "" ;
            String sCamPaperSerialBaud = edtSerialBaudrate.getSelectedItem()!=null? edtSerialBaudrate.getSelectedItem().toString() : "" ;
            UsbDevice oCamPaperUSB = null;
            try {
                // Kept in its own try so a failed cast leaves the device null and saving still
                // goes on.
                oCamPaperUSB = (UsbDevice) edtUSBScales.getSelectedItem();
            }catch (Exception ex){
                ex.fillInStackTrace();
            }

            ScaleTest(sCamPaperPort, sCamPaperSerialBaud, oCamPaperUSB, sPrinterType);
        }catch (Exception ex){
            dlg.ErrorDialog(ex.getMessage());
        }
    }

    /**
     * Writes weight (75) and then tare (76), stopping at the first failed write, so a failed tare
     * write keeps the new weight. The tare text is saved exactly as typed.
     */
    void ParamSave(){
        try{
            String sScaleWeight = Utils.StripCode(spScaleWeight.getSelectedItem()!=null? spScaleWeight.getSelectedItem().toString() : "");
            String sScaleTare = edtScaleTare.getText().toString();

            if (!myDB.updateAppParam("SYS", "SYS",75,sScaleWeight)){
                dlg.ErrorDialog("Failed To Update Scale Weight!");
                return;
            }
            if (!myDB.updateAppParam("SYS", "SYS",76,sScaleTare)){
                dlg.ErrorDialog("Failed To Update Scale Tare!");
                return;
            }

            // Called only after both writes succeed.
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);

            dlg.SuccessDialog("Scale Parameters are saved!!");
        } catch (Exception ex) {
            dlg.ErrorDialog(ex.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scale_settings, container, false);

        // A host that is not a MyAppActivity makes this cast throw; a null host goes to the else
        // branch.
        curActivity = (MyAppActivity) getActivity();
        if (curActivity != null) {
            curActivity.setTitle("Scale Settings");

            dlg = new DialogUtils(curActivity);
            myDB = new hubDB(curActivity);
            usbScaleConnections = new UsbPrintersConnections(curActivity);

            loadHeader_Controls(root);
            SetupControls(root);
            return root;
        } else {
            // With no host, the helpers are never created and SetupControls is not run, so the
            // bare layout is returned with inactive controls and the close in onDestroy fails
            // inside its try.
            Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // Releases the database opened in onCreateView; any failure, including a never-created
            // helper, is swallowed.
            myDB.close();
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    /**
     * Shows a status view, runs a callable on an I/O thread, and on the main thread saves the
     * settings for the given type when the result code is 0. The callable always puts code 0 and
     * Ready, so the save branch is the one that runs.
     */
    private void ScaleTest(String paper_serial_path, String paper_serial_baudrate, UsbDevice usb, String scale) {
        try {
            dlg.StatusView(true, "Scale Test...");
            Observable.fromCallable(() -> {
                        SparseArray<String> bundleResult = new SparseArray<>();
                        try {
                            // Slot 0 holds the result code and slot 1 the text shown on failure.
                            bundleResult.put(0, "0");
                            bundleResult.put(1, "Ready");
                        } catch (Exception ex) {
                            ex.fillInStackTrace();
                            bundleResult.put(0, "1");
                            bundleResult.put(1, ex.getMessage());
                        }
                        return bundleResult;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(SparseArray<String> bundleResult) {
                            // Hides the status view shown at the start before any dialog appears.
                            dlg.StatusView(false, "");
                            try {
                                String sCode = Utils.Number_Map_String(bundleResult, 0);
                                String sAdditional = Utils.Number_Map_String(bundleResult, 1);
                                switch (sCode) {
                                    case "0":
                                        String vendorProduct="", vendorId="";
                                        // With no device chosen both ids stay empty strings, and
                                        // those empty strings are what the USB branch stores.
                                        if (usb!=null) vendorProduct = String.valueOf(usb.getProductId());
                                        if (usb!=null) vendorId = String.valueOf(usb.getVendorId());
                                        // A type other than SERIAL or USB writes nothing and shows
                                        // no dialog.
                                        switch (scale) {
                                            case "SERIAL":
                                                // Writes type, port path and baud rate in that
                                                // order; a failure stops the rest, and values
                                                // already written stay changed.
                                                if (!myDB.updateAppParam("SYS", "SYS", 65, scale)) {
                                                    dlg.ErrorDialog("Failed To Update Scale Type!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 68, paper_serial_path)) {
                                                    dlg.ErrorDialog("Failed To Update Serial Port Printer Path!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 69, paper_serial_baudrate)) {
                                                    dlg.ErrorDialog("Failed To Update Serial Port Baud Rate!");
                                                    return;
                                                }
                                                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
                                                dlg.SuccessDialog("Scale Settings are saved!!");
                                                break;
                                            case "USB":

                                                // Writes the type, then vendorProduct to 66 and
                                                // vendorId to 67, stopping at the first failed
                                                // write.
                                                if (!myDB.updateAppParam("SYS", "SYS", 65, scale)) {
                                                    dlg.ErrorDialog("Failed To Update Scale Type!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 66, vendorProduct)) {
                                                    dlg.ErrorDialog("Failed To Update USB Device!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 67, vendorId)) {
                                                    dlg.ErrorDialog("Failed To Update USB Device!");
                                                    return;
                                                }
                                                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
                                                dlg.SuccessDialog("Scale Settings are saved!!");
                                                break;
                                        }
                                        break;
                                    // Code 2 and any other code both show the text from slot 1 as
                                    // an error.
                                    case "2":
                                        dlg.ErrorDialog(sAdditional);
                                        break;
                                    default:
                                        dlg.ErrorDialog(sAdditional);
                                }
                            } catch (Throwable error) {
                                dlg.ErrorDialog(error.getMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors thrown by the stream show their message in an error dialog.
                            dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch(Throwable th){
            dlg.ErrorDialog(th.getMessage());
        }
    }
}
