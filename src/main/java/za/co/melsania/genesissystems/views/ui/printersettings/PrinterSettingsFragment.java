/*
 * Provides a printer settings screen that loads the SYS/SYS application parameters numbered 30 to
 * 48 from hubDB into spinners, text fields and a switch, and writes them back. onCreateView
 * creates the dialog, database and printer-connection helpers. SetupControls then binds every
 * view, attaches the listeners and calls reset() to fill the controls from the database. Choosing
 * a printer type changes which option groups are visible, and for BT and USB it also refreshes the
 * device list. Connection settings are saved through GeneralSave and PrintTest, which runs a test
 * first and stores the values only when the test reports status "0". PrintParamSave stores the
 * layout options directly, and the Reset button reloads this parameter range from a bundled XML
 * asset before calling reset() again.
 */
package za.co.melsania.genesissystems.views.ui.printersettings;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
import za.co.melsania.genesissystems.control.printers.MyPrinter;
import za.co.melsania.genesissystems.control.printers.bluetooth.BluetoothConnection;
import za.co.melsania.genesissystems.control.printers.bluetooth.BluetoothPrintersConnections;
import za.co.melsania.genesissystems.control.printers.usb.UsbConnection;
import za.co.melsania.genesissystems.control.printers.usb.UsbPrintersConnections;
import za.co.melsania.genesissystems.control.serialports.SerialPortFinder;
import za.co.melsania.genesissystems.model.AppParam;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.spBTDevices;
import za.co.melsania.genesissystems.widgets.adapter.spFileAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spUsbDevices;

public class PrinterSettingsFragment extends Fragment {
    /**
     * Host activity, cast in onCreateView. It supplies the assets, resources, title and its own
     * dlg, and it is finished when a launched activity returns status "XX".
     */
    MyAppActivity curActivity;
    /**
     * Container views whose visibility the printer-type listener switches, so that only the fields
     * for the chosen connection are shown.
     */
    private View vwSlipPrinterWidth, vwSlipPrinterDpi, vwSerialPrinters, vwSerialBaudrate, vwBTPrinters, vwUSBPrinters;
    private View vwCPCLPaperSize, vwCPCLPaperType;
    private TextInputEditText edtPrinterPort, edtPrinterHost, edtSlipPrinterWidth, edtSlipPrinterDpi;
    private TextInputEditText edtReceiptTotals, edtReceiptLineChar;
    private Switch swtCutReceipt;
    private Spinner spPrinterType, spPrinterLanguage, spPrinterMethod, spPrintOrientation, spPrintDensity;
    /**
     * Despite the edt prefix these are spinners. The Bluetooth and USB ones hold device lists that
     * start with a null entry, the serial one holds File objects, and the rest hold string lists
     * built from FieldDetails.
     */
    private Spinner edtUSBPrinters, edtBTPrinters, edtCPCLPaperType, edtCPCLPaperSize, edtSerialPrinters, edtSerialBaudrate;
    /**
     * Dialog helper built from curActivity in onCreateView. It shows the busy status, success and
     * error messages for this screen.
     */
    DialogUtils dlg;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Connection helpers created in onCreateView. Their getList results fill the Bluetooth and USB
     * device spinners in reset(), in the printer-type listener and after a permission result.
     */
    BluetoothPrintersConnections btPrintersConnections;
    UsbPrintersConnections usbPrintersConnections;
    /**
     * Wrappers around the host and port fields. Only the NET printer type shows them.
     */
    private View vwPrinterHost_Cover;
    private View vwPrinterPort_Cover;
    /**
     * Database handle opened in onCreateView and closed in onDestroy. Every read and write of the
     * SYS/SYS printer parameters on this screen goes through it.
     */
    hubDB myDB;
    /**
     * Printer helper whose getAutoPrinter result the Reset button logs. PrintTest creates its own
     * MyPrinter for the actual test.
     */
    MyPrinter mPRINT;

    /**
     * Leaves the screen by popping the parent fragment manager's back stack. The header's power
     * button calls it.
     */
    void Out() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Shows the host activity's title, passed through Utils.fromHtml, as the header text.
     * onCreateView sets that title to "Printer Settings" before calling this method.
     */
    void loadHeader_Controls(View view) {
        ImageView btnPower = view.findViewById(R.id.btnPower);
        TextView txtHeader = view.findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));
        btnPower.setOnClickListener(item -> Out());
    }

    /**
     * Looks up every view and attaches the button and spinner listeners, then calls reset() last
     * so that all listeners exist before the initial selections are set. It reads myDB, dlg,
     * mPRINT and both connection helpers, so onCreateView must create them first.
     */
    void SetupControls(View view) {
        vwSlipPrinterWidth = view.findViewById(R.id.vwSlipPrinterWidth);
        vwSlipPrinterDpi = view.findViewById(R.id.vwSlipPrinterDpi);
        vwSerialBaudrate = view.findViewById(R.id.vwSerialBaudrate);
        vwSerialPrinters = view.findViewById(R.id.vwSerialPrinters);
        edtSerialPrinters = view.findViewById(R.id.edtSerialPrinters);
        edtSerialBaudrate = view.findViewById(R.id.edtSerialBaudrate);
        spPrintDensity = view.findViewById(R.id.spPrintDensity);
        spPrintOrientation = view.findViewById(R.id.spPrintOrientation);
        spPrinterMethod = view.findViewById(R.id.spPrinterMethod);
        spPrinterLanguage = view.findViewById(R.id.spPrinterLanguage);
        swtCutReceipt = view.findViewById(R.id.swtCutReceipt);
        edtReceiptLineChar = view.findViewById(R.id.edtReceiptLineChar);
        edtReceiptTotals = view.findViewById(R.id.edtReceiptTotals);
        edtSlipPrinterDpi = view.findViewById(R.id.edtSlipPrinterDpi);
        edtSlipPrinterWidth = view.findViewById(R.id.edtSlipPrinterWidth);
        edtPrinterPort = view.findViewById(R.id.edtPrinterPort);
        edtPrinterHost = view.findViewById(R.id.edtPrinterIP);
        spPrinterType = view.findViewById(R.id.spPrinterTypes);
        vwPrinterHost_Cover = view.findViewById(R.id.vwPrinterIP);
        vwPrinterPort_Cover = view.findViewById(R.id.vwPrinterPort);
        edtBTPrinters = view.findViewById(R.id.edtBTPrinters);
        edtUSBPrinters = view.findViewById(R.id.edtUSBPrinters);
        vwBTPrinters = view.findViewById(R.id.vwBTPrinters);
        vwUSBPrinters = view.findViewById(R.id.vwUSBPrinters);
        vwCPCLPaperType = view.findViewById(R.id.vwCPCLPaperType);
        vwCPCLPaperSize = view.findViewById(R.id.vwCPCLPaperSize);
        edtCPCLPaperSize = view.findViewById(R.id.edtCPCLPaperSize);
        edtCPCLPaperType = view.findViewById(R.id.edtCPCLPaperType);
        Button btnReset = view.findViewById(R.id.btnReset);
        // Restores the printer parameters from the bundled asset db/coredb.xml. Only existing
        // database rows for params 30 to 48 are overwritten, after which the controls are
        // reloaded.
        btnReset.setOnClickListener(v -> {
            try {
                InputStream input = curActivity.getAssets().open("db/coredb.xml"); // Get Stream from Assets
                // Create DocumentBuilderFactory
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // Create DocumentBuilder
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                // Parse XML file
                Document document = documentBuilder.parse(input);
                // Create XPath
                XPathFactory xpathFactory = XPathFactory.newInstance();
                XPath xpath = xpathFactory.newXPath();

                // XPath Query
                String expression = "//DATABASE/RECORDS";
                // The query returns every RECORDS node under a DATABASE element. Each element
                // child of a RECORDS node is treated as a table, named by its tag, and each
                // element child of that table is treated as one row whose attributes hold the
                // column values.
                NodeList nodeList = (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);

                // Iterate over XML nodes
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node rowRecord = nodeList.item(i);
                    NodeList recordList = rowRecord.getChildNodes();
                    for (int j = 0; j < recordList.getLength(); j++) {
                        Node item = recordList.item(j);
                        if (item != null) {
                            // Children that are not elements, such as text between tags, are
                            // skipped both here and one level further down.
                            if (item.getNodeType() == Node.ELEMENT_NODE) {
                                String tableName = item.getNodeName();
                                if (tableName != null) {
                                    NodeList nodeData = item.getChildNodes();
                                    for (int jj = 0; jj < nodeData.getLength(); jj++) {
                                        Node itemJJ = nodeData.item(jj);
                                        if (itemJJ != null) {
                                            if (itemJJ.getNodeType() == Node.ELEMENT_NODE) {
                                                Element eElement = (Element) itemJJ;
                                                // Only rows under TEMP_PARAMS are applied. Rows
                                                // under any other table name are walked but ignored.
                                                switch (tableName) {
                                                    case "TEMP_PARAMS":
                                                        // The row number is parsed from the num attribute
                                                        // with Utils.String2Int. The other attributes are
                                                        // read as raw strings and are copied unchanged.
                                                        int PARAMNUM = Utils.String2Int(eElement.getAttribute("num"));
                                                        String PARAMNAME = eElement.getAttribute("name");
                                                        String PARAMVALUE = eElement.getAttribute("value");
                                                        String FIELDTYPE = eElement.getAttribute("fieldtype");
                                                        String FIELDDETAILS = eElement.getAttribute("fielddetails");
                                                        String ISSYSTEM = eElement.getAttribute("issystem");
                                                        // Limits the reset to the printer parameter range.
                                                        // For example, a row with num "33" passes this test
                                                        // and overwrites the value, name, field type,
                                                        // details and system flag of stored SYS/SYS param
                                                        // 33, while a row with num "29" leaves the database
                                                        // untouched.
                                                        if (Utils.containsValue(new int[]{30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48}, PARAMNUM)) {
                                                            // A row missing from the database is skipped.
                                                            AppParam myParam = myDB.getAppParam("SYS", "SYS", PARAMNUM);
                                                            if (myParam == null) continue;
                                                            myParam.ParamValue = PARAMVALUE;
                                                            myParam.ParamName = PARAMNAME;
                                                            myParam.FieldType = FIELDTYPE;
                                                            myParam.FieldDetails = FIELDDETAILS;
                                                            myParam.IsSystem = ISSYSTEM;
                                                            // Each matching row is written as soon as it is
                                                            // read, so the rows are applied one at a time rather
                                                            // than all at once.
                                                            myDB.updateAppParam(myParam);
                                                        }
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Logs the printer that getAutoPrinter picks from the updated rows. GENESIS.ini is
                // then re-run with the current app id and module.
                Log.v("GENESIS-SYSTEMS", "NEW PRINTER: " + mPRINT.getAutoPrinter(myDB));
                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                // Both the close callback and the error callback call reset(), so the controls are
                // refilled from the updated rows however the dialog ends.
                dlg.SuccessDialog("Reset was successful!!", new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        reset();
                    }

                    @Override
                    public void onError(Throwable error) {
                        reset();
                    }
                });
            } catch (Exception e) {
                curActivity.dlg.ErrorDialog(e.getMessage());
                e.fillInStackTrace();
            }
        });
        // There are two save buttons. The general one tests the connection settings and saves them
        // through GeneralSave. The other saves the layout options through PrintParamSave without
        // any test print.
        Button btnOkPrinterParam = view.findViewById(R.id.btnOkPrinterParam);
        Button btnOkPrinterGeneral = view.findViewById(R.id.btnOkPrinter);
        btnOkPrinterGeneral.setOnClickListener(item -> GeneralSave());
        btnOkPrinterParam.setOnClickListener(item -> PrintParamSave());


        // Slip width and DPI start hidden. Only the USB branch of the printer-type listener shows
        // them.
        vwSlipPrinterDpi.setVisibility(View.GONE);
        vwSlipPrinterWidth.setVisibility(View.GONE);

        // Shows only the fields that the chosen printer type needs. The selected item is passed
        // through Utils.StripCode and compared with codes such as NET, BT and USB. A code not
        // listed in the switch leaves the visibility as it was.
        spPrinterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    String printType = Utils.StripCode(spPrinterType.getSelectedItem().toString());
                    switch (printType) {
                        case "NET":
                            vwSlipPrinterDpi.setVisibility(View.GONE);
                            vwSlipPrinterWidth.setVisibility(View.GONE);
                            vwPrinterHost_Cover.setVisibility(View.VISIBLE);
                            vwPrinterPort_Cover.setVisibility(View.VISIBLE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            vwSerialPrinters.setVisibility(View.GONE);
                            vwSerialBaudrate.setVisibility(View.GONE);
                            // A default port and a default host are filled in only when the fields
                            // are empty, so values loaded by reset() or typed by the user are
                            // kept.
                            if (edtPrinterPort.getText().toString().isEmpty()) {
                                edtPrinterPort.setText("9100");
                            }
                            if (edtPrinterHost.getText().toString().isEmpty()) {
                                edtPrinterHost.setText("192.168.100.206");
                            }
                            break;
                        // WEB, AP80, SUNMI and A4 need no connection details, so each of these
                        // branches hides every optional group.
                        case "WEB":
                            vwSlipPrinterDpi.setVisibility(View.GONE);
                            vwSlipPrinterWidth.setVisibility(View.GONE);
                            vwPrinterHost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            vwSerialPrinters.setVisibility(View.GONE);
                            vwSerialBaudrate.setVisibility(View.GONE);
                            break;
                        case "AP80":
                            vwSlipPrinterDpi.setVisibility(View.GONE);
                            vwSlipPrinterWidth.setVisibility(View.GONE);
                            vwPrinterHost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            vwSerialPrinters.setVisibility(View.GONE);
                            vwSerialBaudrate.setVisibility(View.GONE);
                            break;
                        case "SUNMI":
                            vwSlipPrinterDpi.setVisibility(View.GONE);
                            vwSlipPrinterWidth.setVisibility(View.GONE);
                            vwPrinterHost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            vwSerialPrinters.setVisibility(View.GONE);
                            vwSerialBaudrate.setVisibility(View.GONE);
                            break;
                        case "A4":
                            vwSlipPrinterDpi.setVisibility(View.GONE);
                            vwSlipPrinterWidth.setVisibility(View.GONE);
                            vwPrinterHost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            vwSerialPrinters.setVisibility(View.GONE);
                            vwSerialBaudrate.setVisibility(View.GONE);
                            break;
                        // BT shows the device spinner and rebuilds it from
                        // btPrintersConnections.getList each time this type is selected. It then
                        // reselects the address stored in param 33.
                        case "BT":
                            vwSlipPrinterDpi.setVisibility(View.GONE);
                            vwSlipPrinterWidth.setVisibility(View.GONE);
                            vwPrinterHost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.VISIBLE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            vwSerialPrinters.setVisibility(View.GONE);
                            vwSerialBaudrate.setVisibility(View.GONE);
                            // Permission
                            try {
                                // Requests Bluetooth permissions when they are missing. The list
                                // is built straight away without waiting for the answer.
                                if (!MyPrinter.hasBluetoothPermissions(curActivity)) {
                                    MyPrinter.checkBluetoothPermissions(curActivity);
                                }
                                List<BluetoothDevice> deviceList = new ArrayList<>();
                                BluetoothConnection[] blDevices = btPrintersConnections.getList(curActivity);
                                // Index 0 holds null as a blank choice, so device i from getList
                                // sits at index i + 1. GeneralSave reads this blank entry as no
                                // device.
                                deviceList.add(null);
                                for (BluetoothConnection item : blDevices) {
                                    deviceList.add(item.getDevice());
                                }
                                spBTDevices adapter = new spBTDevices(curActivity, R.layout.combo_item, R.id.txtTitle, deviceList);
                                edtBTPrinters.setAdapter(adapter);
                                // Param 33 holds the address that PrintTest saves from
                                // bt.getAddress().
                                AppParam bt_address = myDB.getAppParam("SYS", "SYS", 33);
                                if (bt_address != null) {
                                    BluetoothDevice btDevice = Utils.getBT_Device(curActivity, bt_address.ParamValue);
                                    // lastIndexOf compares entries with equals. If
                                    // Utils.getBT_Device yields null, it matches the leading null
                                    // and the blank entry at 0 is selected.
                                    int index = deviceList.lastIndexOf(btDevice);
                                    edtBTPrinters.setSelection(index);
                                }
                            } catch (Exception e) {
                                e.fillInStackTrace();
                            }
                            break;
                        // USB is the only type that shows the slip width and DPI fields, alongside
                        // the USB device spinner.
                        case "USB":
                            vwPrinterHost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.VISIBLE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            vwSerialPrinters.setVisibility(View.GONE);
                            vwSerialBaudrate.setVisibility(View.GONE);
                            vwSlipPrinterDpi.setVisibility(View.VISIBLE);
                            vwSlipPrinterWidth.setVisibility(View.VISIBLE);
                            try {
                                List<UsbDevice> deviceList = new ArrayList<>();
                                // As in the BT list, a null at index 0 keeps a blank choice in
                                // front of the devices from usbPrintersConnections.getList.
                                deviceList.add(null);
                                UsbConnection[] usbDevices = usbPrintersConnections.getList();
                                for (UsbConnection item : usbDevices) {
                                    deviceList.add(item.getDevice());
                                }
                                spUsbDevices adapter = new spUsbDevices(curActivity, R.layout.combo_item, R.id.txtTitle, deviceList);
                                edtUSBPrinters.setAdapter(adapter);
                                // The stored device is rebuilt from param 34, the product id, and
                                // param 35, the vendor id. It is looked up only when both rows
                                // exist.
                                AppParam usb_product = myDB.getAppParam("SYS", "SYS", 34);
                                AppParam usb_vendor = myDB.getAppParam("SYS", "SYS", 35);
                                if (usb_product != null && usb_vendor != null) {
                                    UsbDevice usbDevice = Utils.getUSB_Device(curActivity, usb_product.ParamValue, usb_vendor.ParamValue);
                                    // The match uses equals against the freshly listed devices. A
                                    // null from Utils.getUSB_Device selects the blank entry at 0.
                                    int index = deviceList.lastIndexOf(usbDevice);
                                    edtUSBPrinters.setSelection(index);
                                }
                            } catch (Exception e) {
                                e.fillInStackTrace();
                            }
                            break;
                        // SERIAL shows the port and baud-rate spinners that reset() fills. Unlike
                        // BT and USB, nothing is reloaded here when this type is chosen.
                        case "SERIAL":
                            vwSlipPrinterDpi.setVisibility(View.GONE);
                            vwSlipPrinterWidth.setVisibility(View.GONE);
                            vwPrinterHost_Cover.setVisibility(View.GONE);
                            vwPrinterPort_Cover.setVisibility(View.GONE);
                            vwBTPrinters.setVisibility(View.GONE);
                            vwUSBPrinters.setVisibility(View.GONE);
                            vwSerialPrinters.setVisibility(View.VISIBLE);
                            vwSerialBaudrate.setVisibility(View.VISIBLE);
                            vwCPCLPaperType.setVisibility(View.GONE);
                            vwCPCLPaperSize.setVisibility(View.GONE);
                            break;
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Whenever a CPCL paper size is selected, this listener rebuilds the paper type spinner
        // and preselects the type stored in param 44. Each position used below must match the
        // order of the chosen string-array resource: papertype_4inch for 4INCH and papertype for
        // every other size.
        edtCPCLPaperSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    AppParam papertype = myDB.getAppParam("SYS", "SYS", 44);//CPCL_PaperType
                    // The item text is upper-cased before StripCode, so the comparison with
                    // "4INCH" ignores the case of the list item.
                    String paperSizeTitle = Utils.StripCode(edtCPCLPaperSize.getSelectedItem().toString().toUpperCase());
                    if (paperSizeTitle.equals("4INCH")) {
                        ArrayList<String> list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.papertype_4inch)));
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(curActivity, android.R.layout.simple_spinner_item, list);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        edtCPCLPaperType.setAdapter(dataAdapter);
                        // The stored value is upper-cased before matching. For example, a stored
                        // "4 inch bm paper" becomes "4 INCH BM PAPER" and selects position 4,
                        // while an unknown or empty value selects position 0.
                        switch (papertype.ParamValue.toUpperCase()) {
                            case "3 INCH BM PAPER":
                                edtCPCLPaperType.setSelection(3);
                                break;
                            case "4 INCH BM PAPER":
                                edtCPCLPaperType.setSelection(4);
                                break;
                            case "2 INCH BM PAPER":
                                edtCPCLPaperType.setSelection(2);
                                break;
                            case "LABEL PAPER":
                                edtCPCLPaperType.setSelection(1);
                                break;
                            default:
                                edtCPCLPaperType.setSelection(0);
                                break;
                        }
                    } else {
                        // Sizes other than 4INCH use the papertype array, so the same stored text
                        // can map to a different position. LABEL PAPER is position 1 in both
                        // arrays.
                        ArrayList<String> list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.papertype)));
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(curActivity, android.R.layout.simple_spinner_item, list);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        edtCPCLPaperType.setAdapter(dataAdapter);
                        switch (papertype.ParamValue.toUpperCase()) {
                            case "3 INCH LEFT TOP BM PAPER":
                                edtCPCLPaperType.setSelection(2);
                                break;
                            case "3 INCH LEFT BEL BM PAPER":
                                edtCPCLPaperType.setSelection(3);
                                break;
                            case "RIGHT TOP BM PAPER":
                                edtCPCLPaperType.setSelection(4);
                                break;
                            case "RIGHT BEL BM PAPER":
                                edtCPCLPaperType.setSelection(5);
                                break;
                            case "CENTRAL TOP BM PAPER":
                                edtCPCLPaperType.setSelection(6);
                                break;
                            case "CENTRAL BEL BM PAPER":
                                edtCPCLPaperType.setSelection(7);
                                break;
                            case "2 INCH LEFT TOP BM PAPER":
                                edtCPCLPaperType.setSelection(8);
                                break;
                            case "2 INCH LEFT BEL BM PAPER":
                                edtCPCLPaperType.setSelection(9);
                                break;
                            case "LABEL PAPER":
                                edtCPCLPaperType.setSelection(1);
                                break;
                            default:
                                edtCPCLPaperType.setSelection(0);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Runs last, after every listener is attached, so the selections it sets on the
        // printer-type and paper-size spinners reach those listeners.
        reset();
    }

    /**
     * Rebuilds the Bluetooth device list when a permission request with code 1 to 4 returns and
     * its first result is granted. Other codes, a denial and an empty result array do nothing. The
     * rebuild repeats the BT branch of the printer-type listener: a leading null entry, the listed
     * devices, then a reselection of the address in param 33.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        try {
                            List<BluetoothDevice> deviceList = new ArrayList<>();
                            BluetoothConnection[] blDevices = btPrintersConnections.getList(curActivity);
                            deviceList.add(null);
                            for (BluetoothConnection item : blDevices) {
                                deviceList.add(item.getDevice());
                            }
                            spBTDevices adapter = new spBTDevices(curActivity, R.layout.combo_item, R.id.txtTitle, deviceList);
                            edtBTPrinters.setAdapter(adapter);
                            AppParam bt_address = myDB.getAppParam("SYS", "SYS", 33);
                            if (bt_address != null) {
                                BluetoothDevice btDevice = Utils.getBT_Device(curActivity, bt_address.ParamValue);
                                int index = deviceList.lastIndexOf(btDevice);
                                edtBTPrinters.setSelection(index);
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Copies the stored SYS/SYS printer parameters into the controls. Text fields get their input
     * type from the row's FieldDetails. Spinners get their items by splitting FieldDetails on ";",
     * and Utils.getIndex finds the position of the stored ParamValue. Rows that are missing are
     * skipped, but an exception at any step ends the method and leaves the later controls as they
     * were.
     */
    void reset() {
        try {
            // The printer-type row and each row below are fetched once up front. The trailing
            // comments give the parameter each number is used as.
            AppParam paramPrinter_Type = myDB.getAppParam("SYS", "SYS", 30);//PRINTER_TYPE
            AppParam paramPrinter_IP = myDB.getAppParam("SYS", "SYS", 31);//PRINTER_IP
            AppParam paramPrinter_PORT = myDB.getAppParam("SYS", "SYS", 32);//PRINTER_PORT
            AppParam paramPrinter_USB_BT = myDB.getAppParam("SYS", "SYS", 33);//PRINTER_USB_BT
            AppParam paramPrinter_USB_PRODUCT = myDB.getAppParam("SYS", "SYS", 34);//PRINTER_USB_PRODUCT
            AppParam paramPrinter_USB_VENDOR = myDB.getAppParam("SYS", "SYS", 35);//PRINTER_USB_VENDOR
            AppParam paramPrinter_DPI = myDB.getAppParam("SYS", "SYS", 36);
            AppParam paramPrint_Language = myDB.getAppParam("SYS", "SYS", 37);//PRINT_LANGUAGE
            AppParam paramPrint_Method = myDB.getAppParam("SYS", "SYS", 38);//PRINT_METHOD
            AppParam paramPrint_Orientation = myDB.getAppParam("SYS", "SYS", 39);//PRINT_ORIENTATION
            AppParam paramPrint_AskTo_Cut = myDB.getAppParam("SYS", "SYS", 40);//ASKTO_CUT
            AppParam paramPrint_NumOfSlips = myDB.getAppParam("SYS", "SYS", 41);//SLIP_PRINTER_TOTALS
            AppParam paramLine_Char = myDB.getAppParam("SYS", "SYS", 42);//SLIP_PRINTER_LINE_CHAR
            AppParam paramPrint_Density = myDB.getAppParam("SYS", "SYS", 43);//PRINT_Density
            AppParam paramSerial_Path = myDB.getAppParam("SYS", "SYS", 45);//PRINTER_SERIAL_PATH
            AppParam paramSerial_Baudrate = myDB.getAppParam("SYS", "SYS", 46);//PRINTER_SERIAL_BAUDRATE
            AppParam paramSlip_Printer_Width = myDB.getAppParam("SYS", "SYS", 47);//SLIP_PRINTER_WIDTH
            AppParam paramSlip_Printer_DPI = myDB.getAppParam("SYS", "SYS", 48);//SLIP_PRINTER_DPI
            // The slip width and DPI rows, params 47 and 48, feed the two fields that are visible
            // only for USB. PrintParamSave writes them back.
            if (paramSlip_Printer_Width != null) {
                Utils.SetInputType(edtSlipPrinterWidth, paramSlip_Printer_Width.FieldDetails);
                edtSlipPrinterWidth.setText(paramSlip_Printer_Width.ParamValue);
            }
            if (paramSlip_Printer_DPI != null) {
                Utils.SetInputType(edtSlipPrinterDpi, paramSlip_Printer_DPI.FieldDetails);
                edtSlipPrinterDpi.setText(paramSlip_Printer_DPI.ParamValue);
            }
            if (paramPrinter_IP != null) {
                Utils.SetInputType(edtPrinterHost, paramPrinter_IP.FieldDetails);
                edtPrinterHost.setText(paramPrinter_IP.ParamValue);
            }
            if (paramPrinter_PORT != null) {
                Utils.SetInputType(edtPrinterPort, paramPrinter_PORT.FieldDetails);
                edtPrinterPort.setText(paramPrinter_PORT.ParamValue);
            }
            if (paramPrinter_Type != null) {
                // For example, FieldDetails "NET=Network;BT=Bluetooth" has no item starting with
                // "AP80=", so "AP80=AP80 Service" is appended and the spinner gets three items. A
                // list that already has an AP80= item is used as it is.
                String[] arrayType = paramPrinter_Type.FieldDetails.split(";");
                if (!Utils.hasStringStartingWith(arrayType, "AP80=")) {
                    arrayType = (paramPrinter_Type.FieldDetails + ";AP80=AP80 Service").split(";");
                }
                // Setting the selection after the items are set lets the printer-type listener
                // switch the visible groups for the stored type.
                Utils.SetInputType(curActivity, spPrinterType, arrayType);
                int index = Utils.getIndex(arrayType, paramPrinter_Type.ParamValue);
                spPrinterType.setSelection(index);
            }
            // Both device spinners are rebuilt here whatever printer type is stored, each with a
            // null at index 0 as the blank choice.
            List<BluetoothDevice> deviceList = new ArrayList<>();
            BluetoothConnection[] blDevices = btPrintersConnections.getList(curActivity);
            deviceList.add(null);
            for (BluetoothConnection item : blDevices) {
                deviceList.add(item.getDevice());
            }
            spBTDevices adapter = new spBTDevices(curActivity, R.layout.combo_item, R.id.txtTitle, deviceList);
            edtBTPrinters.setAdapter(adapter);
            List<UsbDevice> deviceListUSB = new ArrayList<>();
            deviceListUSB.add(null);
            UsbConnection[] usbDevices = usbPrintersConnections.getList();
            for (UsbConnection item : usbDevices) {
                deviceListUSB.add(item.getDevice());
            }
            spUsbDevices adapterUSB = new spUsbDevices(curActivity, R.layout.combo_item, R.id.txtTitle, deviceListUSB);
            edtUSBPrinters.setAdapter(adapterUSB);
            // The stored Bluetooth address is turned back into a device with Utils.getBT_Device
            // and selected by equality with the listed devices. A null device selects the blank
            // entry.
            if (paramPrinter_USB_BT != null) {
                BluetoothDevice blDevice = Utils.getBT_Device(curActivity, paramPrinter_USB_BT.ParamValue);
                int iDx = deviceList.lastIndexOf(blDevice);
                edtBTPrinters.setSelection(iDx);
            }
            // The USB device is reselected only when both the product row and the vendor row
            // exist, matching the pair that PrintTest saves into params 34 and 35.
            if (paramPrinter_USB_PRODUCT != null && paramPrinter_USB_VENDOR != null) {
                UsbDevice usbDevice = Utils.getUSB_Device(curActivity, paramPrinter_USB_PRODUCT.ParamValue, paramPrinter_USB_VENDOR.ParamValue);
                int iDx = deviceListUSB.lastIndexOf(usbDevice);
                edtUSBPrinters.setSelection(iDx);
            }
            // Param 36 feeds the CPCL paper size spinner. Its selection triggers the paper-size
            // listener, which fills the paper type spinner from param 44.
            if (paramPrinter_DPI != null) {
                String[] CPCL_PaperSize = paramPrinter_DPI.FieldDetails.split(";");
                Utils.SetInputType(curActivity, edtCPCLPaperSize, CPCL_PaperSize);
                int index = Utils.getIndex(CPCL_PaperSize, paramPrinter_DPI.ParamValue);
                edtCPCLPaperSize.setSelection(index);
            }
            // Language, method, density and orientation all follow the same pattern: split
            // FieldDetails into items, then select the stored value. PrintParamSave writes these
            // four back.
            if (paramPrint_Language != null) {
                String[] Print_Language = paramPrint_Language.FieldDetails.split(";");
                Utils.SetInputType(curActivity, spPrinterLanguage, Print_Language);
                int index = Utils.getIndex(Print_Language, paramPrint_Language.ParamValue);
                spPrinterLanguage.setSelection(index);
            }
            if (paramPrint_Method != null) {
                String[] Print_Method = paramPrint_Method.FieldDetails.split(";");
                Utils.SetInputType(curActivity, spPrinterMethod, Print_Method);
                int index = Utils.getIndex(Print_Method, paramPrint_Method.ParamValue);
                spPrinterMethod.setSelection(index);
            }
            if (paramPrint_Density != null) {
                String[] PrintDensity = paramPrint_Density.FieldDetails.split(";");
                Utils.SetInputType(curActivity, spPrintDensity, PrintDensity);
                int index = Utils.getIndex(PrintDensity, paramPrint_Density.ParamValue);
                spPrintDensity.setSelection(index);
            }
            if (paramPrint_Orientation != null) {
                String[] PrintOrientation = paramPrint_Orientation.FieldDetails.split(";");
                Utils.SetInputType(curActivity, spPrintOrientation, PrintOrientation);
                int index = Utils.getIndex(PrintOrientation, paramPrint_Orientation.ParamValue);
                spPrintOrientation.setSelection(index);
            }
            // The slip count (param 41) and the line character (param 42) are plain text fields
            // whose input type comes from FieldDetails.
            if (paramPrint_NumOfSlips != null) {
                Utils.SetInputType(edtReceiptTotals, paramPrint_NumOfSlips.FieldDetails);
                edtReceiptTotals.setText(String.valueOf(paramPrint_NumOfSlips.ParamValue));
            }
            if (paramLine_Char != null) {
                Utils.SetInputType(edtReceiptLineChar, paramLine_Char.FieldDetails);
                edtReceiptLineChar.setText(String.valueOf(paramLine_Char.ParamValue));
            }
            // Only "Y", in any case, turns the switch on. PrintParamSave writes back "Y" or "N".
            if (paramPrint_AskTo_Cut != null) {
                swtCutReceipt.setChecked(paramPrint_AskTo_Cut.ParamValue.equalsIgnoreCase("Y"));
            }

            // A failure while scanning for serial devices is ignored and leaves the list empty, so
            // the spinner has no ports to offer.
            List<File> devices = new ArrayList<>();
            SerialPortFinder portFinder = new SerialPortFinder();
            try {
                devices = portFinder.getAllDevices();
            } catch (Exception ignore) {
            }
            spFileAdapter serialAdapter = new spFileAdapter(curActivity, R.layout.combo_item, R.id.txtTitle, devices);
            edtSerialPrinters.setAdapter(serialAdapter);
            if (paramSerial_Path != null) {
                // Utils.getIndex matches the stored path from param 45 against the found File
                // list. PrintTest saves the chosen File's getAbsolutePath into that row.
                int iDx = Utils.getIndex(devices, paramSerial_Path.ParamValue);
                edtSerialPrinters.setSelection(iDx);
            }
            // Baud rates come from FieldDetails of param 46, like the other string spinners, and
            // PrintTest saves the chosen text back there.
            if (paramSerial_Baudrate != null) {
                String[] arrayType = paramSerial_Baudrate.FieldDetails.split(";");
                Utils.SetInputType(curActivity, edtSerialBaudrate, arrayType);
                int index = Utils.getIndex(arrayType, paramSerial_Baudrate.ParamValue);
                edtSerialBaudrate.setSelection(index);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Registered as a field initialiser, so registration happens while the fragment is being
     * constructed, as the Activity Result API requires. It handles results from activities started
     * through this launcher, such as the file chooser that the A4 test opens.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(@NonNull ActivityResult result) {
                    // Results that are not RESULT_OK, or that carry no Intent, are ignored.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            String STATUS = "", MESSAGE = "";
                            Bundle extra = data.getExtras();
                            if (extra != null) {
                                // Message is read before MSG, so when both extras exist the MSG
                                // value wins.
                                if (extra.containsKey("Status"))
                                    STATUS = extra.getString("Status");
                                if (extra.containsKey("Message"))
                                    MESSAGE = extra.getString("Message");
                                if (extra.containsKey("MSG"))
                                    MESSAGE = extra.getString("MSG");
                            }
                            // An absent Status extra leaves STATUS as "", which matches no case,
                            // so nothing is shown for such results.
                            switch (Objects.requireNonNull(STATUS).trim()) {
                                // Status "0" shows the message as a success and status "1" shows
                                // it as an error. In both cases an empty message shows nothing.
                                case "0":
                                    if (!Objects.requireNonNull(MESSAGE).isEmpty()) {
                                        curActivity.dlg.SuccessDialog(MESSAGE);
                                    }
                                    break;
                                case "1":
                                    if (!Objects.requireNonNull(MESSAGE).isEmpty()) {
                                        curActivity.dlg.ErrorDialog(MESSAGE);
                                    }
                                    break;
                                case "XX":
                                    // Pass the close status back to the caller and finish
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("Status", "XX");
                                    returnIntent.putExtra("Message", "");
                                    curActivity.setResult(Activity.RESULT_OK, returnIntent);
                                    curActivity.finish();
                                    break;
                            }
                        }
                    }
                }
            });

    /**
     * Reads the connection settings from the controls and hands them to PrintTest, which tests the
     * printer and saves the settings only if the test succeeds. A spinner with nothing selected
     * yields "" for the string values. The Bluetooth and USB spinners yield null for their blank
     * first entry.
     */
    void GeneralSave() {
        try {
            String paper_serial_path, paper_serial_baudrate;
            // Language and method are passed along to PrintTest with the connection settings.
            String pramLanguage = Utils.StripCode(spPrinterLanguage.getSelectedItem() != null ? spPrinterLanguage.getSelectedItem().toString() : "");
            String pramMethod = Utils.StripCode(spPrinterMethod.getSelectedItem() != null ? spPrinterMethod.getSelectedItem().toString() : "");
            String port = Objects.requireNonNull(edtPrinterPort.getText()).toString();
            String host = Objects.requireNonNull(edtPrinterHost.getText()).toString();
            String printer = Utils.StripCode(spPrinterType.getSelectedItem() != null ? spPrinterType.getSelectedItem().toString() : "");
            String paper_size = Utils.StripCode(edtCPCLPaperSize.getSelectedItem() != null ? edtCPCLPaperSize.getSelectedItem().toString() : "");
            String paper_type = Utils.StripCode(edtCPCLPaperType.getSelectedItem() != null ? edtCPCLPaperType.getSelectedItem().toString() : "");
            // The serial spinner holds File objects, so the path comes from getAbsolutePath rather
            // than from the item's text.
            paper_serial_path = edtSerialPrinters.getSelectedItem() != null ? ((File) edtSerialPrinters.getSelectedItem()).getAbsolutePath() : "";
            paper_serial_baudrate = edtSerialBaudrate.getSelectedItem() != null ? edtSerialBaudrate.getSelectedItem().toString() : "";
            UsbDevice usb = null;
            // If the selected item is not of the expected device type, the cast fails and the
            // catch leaves usb or bt as null.
            try {
                usb = (UsbDevice) edtUSBPrinters.getSelectedItem();
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            BluetoothDevice bt = null;
            try {
                bt = (BluetoothDevice) edtBTPrinters.getSelectedItem();
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            PrintTest(paper_serial_path, paper_serial_baudrate, port, host, usb, bt, printer, paper_size, paper_type, pramLanguage, pramMethod);
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Saves the layout options without any test print. The params are written one at a time in the
     * order shown. The first update that fails shows its own error and returns, which leaves the
     * earlier writes saved, records no triggers and skips GENESIS.ini.
     */
    void PrintParamSave() {
        try {
            String pramLanguage = Utils.StripCode(spPrinterLanguage.getSelectedItem() != null ? spPrinterLanguage.getSelectedItem().toString() : "");
            String pramMethod = Utils.StripCode(spPrinterMethod.getSelectedItem() != null ? spPrinterMethod.getSelectedItem().toString() : "");
            String pramOrianteation = Utils.StripCode(spPrintOrientation.getSelectedItem() != null ? spPrintOrientation.getSelectedItem().toString() : "");
            String pramDensity = Utils.StripCode(spPrintDensity.getSelectedItem() != null ? spPrintDensity.getSelectedItem().toString() : "");
            String pramSlipTotal = Objects.requireNonNull(edtReceiptTotals.getText()).toString();
            String pramSlipLineChar = Objects.requireNonNull(edtReceiptLineChar.getText()).toString();
            // The switch is stored as "Y" or "N", the form that reset() reads back.
            String pramAskToCutSlip = swtCutReceipt.isChecked() ? "Y" : "N";
            String pramPrinterDPI = Objects.requireNonNull(edtSlipPrinterDpi.getText()).toString();
            String pramPrinterWidth = Objects.requireNonNull(edtSlipPrinterWidth.getText()).toString();
            if (!myDB.updateAppParam("SYS", "SYS", 37, pramLanguage)) {
                dlg.ErrorDialog("Failed To Update Printer Language!");
                return;
            }
            if (!myDB.updateAppParam("SYS", "SYS", 38, pramMethod)) {
                dlg.ErrorDialog("Failed To Update Printer Method!");
                return;
            }
            if (!myDB.updateAppParam("SYS", "SYS", 39, pramOrianteation)) {
                dlg.ErrorDialog("Failed To Update Printer Orientation!");
                return;
            }
            if (!myDB.updateAppParam("SYS", "SYS", 43, pramDensity)) {
                dlg.ErrorDialog("Failed To Update Printer Density!");
                return;
            }
            if (!myDB.updateAppParam("SYS", "SYS", 41, pramSlipTotal)) {
                dlg.ErrorDialog("Failed To Update Slip Line Char Total!");
                return;
            }
            if (!myDB.updateAppParam("SYS", "SYS", 42, pramSlipLineChar)) {
                dlg.ErrorDialog("Failed To Update Slip Line Char!");
                return;
            }
            if (!myDB.updateAppParam("SYS", "SYS", 47, pramPrinterWidth)) {
                dlg.ErrorDialog("Failed To Update Slip Printer Width!");
                return;
            }
            if (!myDB.updateAppParam("SYS", "SYS", 48, pramPrinterDPI)) {
                dlg.ErrorDialog("Failed To Update Slip Printer DPI!");
                return;
            }
            if (!myDB.updateAppParam("SYS", "SYS", 40, pramAskToCutSlip)) {
                dlg.ErrorDialog("Failed To Update Ask To Cut Slip!");
                return;
            }
            //Update Trigger Profile
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "", String.valueOf(37), "");
            // With the call above and those that follow, this records an APP_PARAM UPDATE trigger
            // for the current profile's company and branch for params 37, 38, 40 to 43, 47 and 48.
            // The triggers are recorded only after every write has succeeded.
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "", String.valueOf(38), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "", String.valueOf(40), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "", String.valueOf(41), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "", String.valueOf(42), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "", String.valueOf(43), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "", String.valueOf(47), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "", String.valueOf(48), "");
            // GENESIS.ini runs only after the writes and triggers are done, followed by the
            // success message.
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
            dlg.SuccessDialog("Printer's Parameters are saved!!");
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, then creates the helpers that SetupControls and reset() rely on before
     * wiring the views. If there is no host activity, it shows a toast and returns the view
     * without wiring it, and every helper stays null.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_printer_settings, container, false);
        // The cast requires the host to be a MyAppActivity, because the code uses its dlg field.
        curActivity = (MyAppActivity) getActivity();
        if (curActivity != null) {
            curActivity.setTitle("Printer Settings");
            dlg = new DialogUtils(curActivity);
            myDB = new hubDB(curActivity);
            mPRINT = new MyPrinter(curActivity);
            usbPrintersConnections = new UsbPrintersConnections(curActivity);
            btPrintersConnections = new BluetoothPrintersConnections();
            loadHeader_Controls(view);
            SetupControls(view);
        } else
            Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();
        return view;
    }

    /**
     * Closes the database opened in onCreateView. If onCreateView never opened it, the resulting
     * exception is swallowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            myDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Runs a test for the chosen printer type off the main thread, then saves the settings on the
     * main thread when the test reports status "0". Results travel as a SparseArray with the
     * status at key 0 and a message at key 1. NET, WEB and SUNMI are tested inside the background
     * callable. BT, USB and SERIAL return "Ready" there and are tested in onNext. A4 and AP80 are
     * saved without any print.
     */
    private void PrintTest(String paper_serial_path, String paper_serial_baudrate, String port, String host, UsbDevice usb, BluetoothDevice bt, String printer, String paper_size, String paper_type, String pramLanguage, String pramMethod) {
        MyPrinter myPrinter = new MyPrinter(getContext());
        // The logo bitmap is decoded once on the calling thread and shared by the NET, USB and
        // serial tests.
        Bitmap bmp = BitmapFactory.decodeResource(curActivity.getResources(), R.drawable.power_logo);
        try {
            // The busy status is shown before the work is subscribed, and onNext hides it before
            // handling the result.
            dlg.StatusView(true, "Printing Test...");
            Observable.fromCallable(() -> {
                        SparseArray<String> x = new SparseArray<>();
                        try {
                            // printer is the StripCode form of the type spinner's item, so it must
                            // match these codes exactly.
                            switch (printer) {
                                case "BT":
                                case "USB":
                                case "SERIAL":
                                case "AP80":
                                    x.put(0, "0");
                                    x.put(1, "Ready");
                                    break;
                                case "NET":
                                    // These three cases return the SparseArray from MyPrinter
                                    // directly, so its key 0 decides whether onNext saves the
                                    // settings.
                                    return myPrinter.testPrint_RAW(host, port, bmp);
                                case "WEB":
                                    return myPrinter.testPrint_Web();
                                case "SUNMI":
                                    return myPrinter.TestPrint();
                                case "A4":
                                    Intent intent = new Intent()
                                            .setType("*/*")
                                            .setAction(Intent.ACTION_GET_CONTENT);
                                    // A4 only opens a file chooser through launchActivity, and the
                                    // chooser's outcome goes to that launcher's callback. This
                                    // path reports "Ready" at once, so the A4 type is saved
                                    // regardless of what is picked.
                                    launchActivity.launch(Intent.createChooser(intent, "Select a file"));
                                    x.put(0, "0");
                                    x.put(1, "Ready");
                                    break;
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                            x.put(0, "1");
                            x.put(1, e.getMessage());
                        }
                        // Types not handled above return an empty array.
                        return x;
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull SparseArray<String> i) {
                            dlg.StatusView(false, "");
                            try {
                                // Utils.Number_Map_String reads the status and message keys. Any
                                // status other than "0" simply shows the message.
                                String status = Utils.Number_Map_String(i, 0);
                                String message = Utils.Number_Map_String(i, 1);
                                if (status.equalsIgnoreCase("0")) {
                                    // Device details default to "". For example, saving BT while
                                    // the blank USB entry is selected leaves usb null, so "" is
                                    // written to params 34 and 35. A chosen USB device contributes
                                    // its product and vendor ids as decimal strings.
                                    String sBT = "", vendor = "", product = "";
                                    if (bt != null) {
                                        sBT = bt.getAddress();
                                    }
                                    if (usb != null) {
                                        product = String.valueOf(usb.getProductId());
                                    }
                                    if (usb != null) {
                                        vendor = String.valueOf(usb.getVendorId());
                                    }
                                    switch (printer) {
                                        case "BT":
                                            // The Bluetooth test runs here in onNext, after the
                                            // background step has returned "Ready". A null bt
                                            // throws at this call, and the Throwable catch below
                                            // shows the message.
                                            SparseArray<String> j = myPrinter.BTPrintTest(bt.getAddress());
                                            String statusBT = Utils.Number_Map_String(j, 0);
                                            String messageBT = Utils.Number_Map_String(j, 1);
                                            if (statusBT.equalsIgnoreCase("0")) {
                                                // On success, params 30, 31, 32, 36, 44, 33, 34 and
                                                // 35 are written in this order. The first write that
                                                // fails shows its error and returns before
                                                // GENESIS.ini, and the earlier writes stay saved.
                                                if (!myDB.updateAppParam("SYS", "SYS", 30, printer)) {
                                                    dlg.ErrorDialog("Failed To Update Printer Type!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 31, host)) {
                                                    dlg.ErrorDialog("Failed To Update Printer Host!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 32, port)) {
                                                    dlg.ErrorDialog("Failed To Update Printer Port!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 36, paper_size)) {
                                                    dlg.ErrorDialog("Failed To Update Paper Size!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 44, paper_type)) {
                                                    dlg.ErrorDialog("Failed To Update Paper Type!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 33, sBT)) {
                                                    dlg.ErrorDialog("Failed To Update Bluetooth Device!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 34, product)) {
                                                    dlg.ErrorDialog("Failed To Update USB Device!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 35, vendor)) {
                                                    dlg.ErrorDialog("Failed To Update USB Device!");
                                                    return;
                                                }
                                                // GENESIS.ini is re-run with the current app id and
                                                // module only after all eight writes succeed, and
                                                // then the success message is shown.
                                                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                                                dlg.SuccessDialog("Printer Settings are saved!!");
                                            } else {
                                                dlg.ErrorDialog(messageBT);
                                            }
                                            break;
                                        case "USB":
                                            // USB repeats the BT sequence, but tests with
                                            // printUsbTest using the chosen device's product id,
                                            // vendor id and the shared logo. A null usb throws
                                            // here and is reported by the catch below.
                                            SparseArray<String> results = myPrinter.printUsbTest(usb.getProductId(), usb.getVendorId(), bmp);
                                            String status_usb = Utils.Number_Map_String(results, 0);
                                            String message_usb = Utils.Number_Map_String(results, 1);
                                            if (status_usb.equalsIgnoreCase("0")) {
                                                if (!myDB.updateAppParam("SYS", "SYS", 30, printer)) {
                                                    dlg.ErrorDialog("Failed To Update Printer Type!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 31, host)) {
                                                    dlg.ErrorDialog("Failed To Update Printer Host!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 32, port)) {
                                                    dlg.ErrorDialog("Failed To Update Printer Port!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 36, paper_size)) {
                                                    dlg.ErrorDialog("Failed To Update Paper Size!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 44, paper_type)) {
                                                    dlg.ErrorDialog("Failed To Update Paper Type!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 33, sBT)) {
                                                    dlg.ErrorDialog("Failed To Update Bluetooth Device!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 34, product)) {
                                                    dlg.ErrorDialog("Failed To Update USB Device!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 35, vendor)) {
                                                    dlg.ErrorDialog("Failed To Update USB Device!");
                                                    return;
                                                }
                                                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                                                dlg.SuccessDialog("Printer Settings are saved!!");
                                            } else {
                                                dlg.ErrorDialog(message_usb);
                                            }
                                            break;
                                        case "SERIAL":
                                            // Serial tests with the chosen path and the baud rate
                                            // parsed by String2Int. It saves only params 30, 45
                                            // and 46, leaving the host, port, paper and device
                                            // params unchanged.
                                            SparseArray<String> j_Serial = myPrinter.printSerialDemo(paper_serial_path, Utils.String2Int(paper_serial_baudrate), bmp);
                                            String status_Serial = Utils.Number_Map_String(j_Serial, 0);
                                            String message_Serial = Utils.Number_Map_String(j_Serial, 1);
                                            if (status_Serial.equalsIgnoreCase("0")) {
                                                if (!myDB.updateAppParam("SYS", "SYS", 30, printer)) {
                                                    dlg.ErrorDialog("Failed To Update Printer Type!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 45, paper_serial_path)) {
                                                    dlg.ErrorDialog("Failed To Update Serial Port Printer Path!");
                                                    return;
                                                }
                                                if (!myDB.updateAppParam("SYS", "SYS", 46, paper_serial_baudrate)) {
                                                    dlg.ErrorDialog("Failed To Update Serial Port Baud Rate!");
                                                    return;
                                                }
                                                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                                                dlg.SuccessDialog("Printer Settings are saved!!");
                                            } else {
                                                dlg.ErrorDialog(message_Serial);
                                            }
                                            break;
                                        // For these types, the background step either ran the test
                                        // or reported "Ready", so status "0" leads straight to
                                        // saving params 30, 31, 32, 36 and 44. The Bluetooth and
                                        // USB params are left unchanged.
                                        case "A4":
                                        case "NET":
                                        case "WEB":
                                        case "AP80":
                                        case "ZEB_NET":
                                        case "SUNMI":
                                            if (!myDB.updateAppParam("SYS", "SYS", 30, printer)) {
                                                dlg.ErrorDialog("Failed To Update Printer Type!");
                                                return;
                                            }
                                            if (!myDB.updateAppParam("SYS", "SYS", 31, host)) {
                                                dlg.ErrorDialog("Failed To Update Printer Host!");
                                                return;
                                            }
                                            if (!myDB.updateAppParam("SYS", "SYS", 32, port)) {
                                                dlg.ErrorDialog("Failed To Update Printer Port!");
                                                return;
                                            }
                                            if (!myDB.updateAppParam("SYS", "SYS", 36, paper_size)) {
                                                dlg.ErrorDialog("Failed To Update Paper Size!");
                                                return;
                                            }
                                            if (!myDB.updateAppParam("SYS", "SYS", 44, paper_type)) {
                                                dlg.ErrorDialog("Failed To Update Paper Type!");
                                                return;
                                            }
                                            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                                            dlg.SuccessDialog("Printer Settings are saved!!");
                                            break;
                                    }
                                } else if (status.equalsIgnoreCase("2")) {
                                    dlg.ErrorDialog(message);
                                } else {
                                    dlg.ErrorDialog(message);
                                }
                            } catch (Throwable e) {
                                dlg.ErrorDialog(e.getMessage());
                            }
                            // closeAll is called after the result has been handled, and any
                            // failure it raises is ignored.
                            try {
                                myPrinter.closeAll();
                            } catch (Exception e) {
                                e.fillInStackTrace();
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            dlg.ErrorDialog(e.getMessage());
                            try {
                                myPrinter.closeAll();
                            } catch (Exception e1) {
                                e1.fillInStackTrace();
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Throwable e) {
            dlg.ErrorDialog(e.getMessage());
        }
    }
}
