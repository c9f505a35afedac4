/*
 * Sends slip text to whichever printer the device is set up for, by one of several routes: the
 * Sunmi printer SDKs, Bluetooth, USB, raw network sockets, serial ports or the Android print
 * framework. It also builds printable text with PrinterCommands for test pages, slip titles,
 * company and branch headers and till cash-up reports. The constructor reads the connection
 * settings from GENESIS.SYSTEM_SETTINGS once into final fields and starts the Sunmi binding, so a
 * later settings change needs a new instance. Print() picks a route by type name. Each route
 * returns a SparseArray with a status code at key 0 ("0" on success) and usually a message at key
 * 1. Several routes finish asynchronously: Sunmi printer lookups, web print jobs, and USB jobs,
 * which wait in PRINT_JOBS until the permission broadcast reaches usbReceiver.
 */
package za.co.melsania.genesissystems.control.printers;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.api.PrintResult;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.BluetoothUtil;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.devices.DeviceConnection;
import za.co.melsania.genesissystems.control.printers.bluetooth.AsyncBluetoothEscPosPrint;
import za.co.melsania.genesissystems.control.printers.bluetooth.BluetoothConnection;
import za.co.melsania.genesissystems.control.printers.bluetooth.BluetoothPrintersConnections;
import za.co.melsania.genesissystems.control.printers.usb.AsyncUsbEscPosPrint;
import za.co.melsania.genesissystems.control.printers.usb.UsbConnection;
import za.co.melsania.genesissystems.control.printers.usb.UsbPrintersConnections;
import za.co.melsania.genesissystems.control.serialports.SerialPort;
import za.co.melsania.genesissystems.model.MyPrintJob;
import za.co.melsania.genesissystems.model.POSPayout;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.SysBranch;
import za.co.melsania.genesissystems.model.SysCompany;
import za.co.melsania.genesissystems.model.SysTender;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

public class MyPrinter {
    /**
     * Millimetres per inch, used only by mmToPx; it is written as a float literal, so the stored
     * double is the float value of 25.4.
     */
    public static final double INCH_TO_MM = 25.4f;
    /**
     * Connection values read once in the constructor by numeric settings key; being final, they
     * keep those values for the life of this object.
     */
    private final String PRINTER_MACID;
    private final String PRINTER_IP;
    private final String PRINTER_PORT;
    private final int PRINTER_PRODUCT_ID;
    private final int PRINTER_VENDOR_ID;
    private final String PRINTER_SERIAL_PATH;
    private final int PRINTER_SERIAL_BAUDRATE;
    private final String SLIP_LINE_CHAR;
    /**
     * Characters per printed line; it sizes separator lines, centred text and the three report
     * columns, and is handed to AsyncEscPosPrinter as its per-line character count.
     */
    private final int SLIP_LINE_CHAR_TOTALS;
    /**
     * Paper width and dots per inch passed to AsyncEscPosPrinter and used by mmToPx; the
     * constructor replaces a zero setting with 48 and 203 respectively.
     */
    private float SLIP_PRINTER_WIDTH;
    private int SLIP_PRINTER_DPI;
    /**
     * The single USB connection kept open; usbReceiver replaces it when permission is granted and
     * closeAll disconnects it.
     */
    private UsbConnection USB_CON;
    private DataOutputStream outToServer;
    /**
     * Queue of USB jobs waiting for the permission broadcast; printUsbTest and both printUsb
     * overloads add to it, and usbReceiver prints the matching entries and then clears it.
     */
    private final List<MyPrintJob> PRINT_JOBS = new ArrayList<>();
    final String TAG = "MY-PRINTER";
    /**
     * SDK instance from PrinterSdk.getInstance, set by iniSunmi or by the SdkException fallbacks;
     * CloseSunmi destroys it but does not set this field to null.
     */
    public PrinterSdk sunmiPrinter;
    /**
     * Set only from the bind callback in iniSunmi, so it stays null until the service connects;
     * every Sunmi print method tries it first.
     */
    public SunmiPrinterService woyouService;
    /**
     * Result callback shared by every woyouService call; all four handlers are empty, so outcomes
     * reported by that service never reach the callers of this class.
     */
    public final InnerResultCallback callback = new InnerResultCallback() {
        @Override
        public void onRunResult(boolean isSuccess) {

        }

        @Override
        public void onReturnString(String result) {

        }

        @Override
        public void onRaiseException(int code, String msg) {

        }

        @Override
        public void onPrintResult(int code, String msg) {

        }
    };
    /**
     * Default printer delivered asynchronously by onDefPrinter; the Sunmi print methods use it as
     * their second choice, and the cash drawer needs it.
     */
    public PrinterSdk.Printer SunmiDefPrinter;
    /**
     * Bluetooth target of BTPrintData and BTPrintTest; the constructor, openBT and BTPrintTest may
     * each overwrite it, and a lookup that finds nothing leaves the previous device in place.
     */
    public BluetoothDevice mmDevice;
    /**
     * Every PrintJob returned by PrintManager in createWebPrintJob is appended here; nothing in
     * this class removes entries.
     */
    public final List<PrintJob> printJobs = new ArrayList<>();
    /**
     * WebView being loaded for Print_Web or testPrint_Web until onPageFinished clears it; a second
     * call before the first page finishes replaces the reference.
     */
    private WebView mWebView;
    private final Context context;

    /**
     * Reads settings by numeric key and converts text to numbers with Utils, then tries to pick up
     * a Bluetooth device and the Sunmi SDK. Both attempts swallow their exceptions. A device
     * without Bluetooth permission or without the Sunmi SDK still gets a usable object, with
     * mmDevice or the Sunmi fields left null.
     */
    public MyPrinter(Context applicationContext) {
        context = applicationContext;
        PRINTER_MACID = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 33);
        PRINTER_IP = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 31);
        PRINTER_PORT = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 32);
        PRINTER_PRODUCT_ID = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 34));
        PRINTER_VENDOR_ID = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 35));
        PRINTER_SERIAL_PATH = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 45);
        PRINTER_SERIAL_BAUDRATE = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 46));
        SLIP_LINE_CHAR = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 42);
        SLIP_LINE_CHAR_TOTALS = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 41));
        float printer_width = Utils.String2Float(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 47));
        SLIP_PRINTER_WIDTH = printer_width;
        int printer_dpi = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 48));
        SLIP_PRINTER_DPI = printer_dpi;
        // Zero means unset here. For example, an empty DPI setting that converts to 0 becomes 203,
        // and a zero width becomes 48 mm.
        if (printer_dpi == 0) {
            SLIP_PRINTER_DPI = 203;
        }
        if (printer_width == 0.0f) {
            SLIP_PRINTER_WIDTH = 48.0f;
        }
        try {
            // Before Android 12 (API 31, VERSION_CODES.S) there is no runtime BLUETOOTH_CONNECT
            // grant, so the lookup always runs there. On later versions it is skipped unless the
            // grant is held.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                BluetoothAdapter btAdapter = BluetoothUtil.getBTAdapter();
                if (btAdapter != null) {
                    mmDevice = BluetoothUtil.getDevice(applicationContext, btAdapter);
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        try {
            // iniSunmi already sets this flag whenever it finds an SDK instance, so this repeats
            // it from the returned value.
            if (iniSunmi()) {
                GENESIS.IS_SUNMI_DEVICE = "Y";
            }
        } catch (Exception e2) {
            e2.fillInStackTrace();
        }
    }

    /**
     * Converts millimetres to printer dots as DPI × mm / 25.4, rounded to the nearest dot. With
     * the default 203 DPI and 48 mm: 203 × 48 = 9744, and 9744 / 25.4 ≈ 383.6, which gives 384.
     */
    public int mmToPx(double mm) {
        return (int) Math.round((((double) SLIP_PRINTER_DPI) * mm) / INCH_TO_MM);
    }

    /**
     * Releases the Sunmi SDK, the serial port, the USB receiver and the USB connection, in that
     * order. The receiver and USB steps have their own try blocks, so a failure in one does not
     * skip the next. unregisterReceiver throws when usbReceiver was never registered; that
     * exception is caught here.
     */
    public void closeAll() {
        try {
            CloseSunmi();
            closeSerialPort();
            try {
                this.context.unregisterReceiver(this.usbReceiver);
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            try {
                if (USB_CON != null) {
                    USB_CON.disconnect();
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Detects a printer in a fixed order: Sunmi default printer, then the first Bluetooth
     * connection, then the first USB connection. It stores the choice with myDB.updateAppParam:
     * key 30 gets the type name, Bluetooth also writes the address at 33, and USB writes product
     * and vendor IDs at 34 and 35. These are the same numbers the constructor reads from
     * GENESIS.SYSTEM_SETTINGS. When nothing is found or an exception occurs, it returns "" without
     * writing a type.
     */
    public String getAutoPrinter(hubDB myDB) {
        String val = "";
        try {
            // SunmiDefPrinter arrives asynchronously. A call made right after construction can
            // therefore skip this branch even on a Sunmi device and fall through to Bluetooth and
            // USB.
            if (GENESIS.IS_SUNMI_DEVICE.equalsIgnoreCase("Y") && SunmiDefPrinter != null) {
                val = "SUNMI";
                myDB.updateAppParam("SYS", "SYS", 30, val);
            } else {
                BluetoothPrintersConnections bTPCs = new BluetoothPrintersConnections();
                BluetoothConnection[] connections = bTPCs.getList(context);
                // Only element 0 is examined. If that entry or its device is null, Bluetooth is
                // skipped even when later entries exist.
                if (connections != null && connections.length > 0 && connections[0] != null && connections[0].getDevice() != null) {
                    val = "BT";
                    myDB.updateAppParam("SYS", "SYS", 33, connections[0].getDevice().getAddress());
                    myDB.updateAppParam("SYS", "SYS", 30, val);
                    return val;
                }
                UsbConnection[] usbConnections = new UsbPrintersConnections(context).getList();
                if (usbConnections != null && usbConnections.length > 0 && usbConnections[0] != null && usbConnections[0].getDevice() != null) {
                    val = "USB";
                    myDB.updateAppParam("SYS", "SYS", 34, String.valueOf(usbConnections[0].getDevice().getProductId()));
                    myDB.updateAppParam("SYS", "SYS", 35, String.valueOf(usbConnections[0].getDevice().getVendorId()));
                    myDB.updateAppParam("SYS", "SYS", 30, val);
                }
                return val;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return val;
    }

    /**
     * Runs closeAll when the runtime finalizes this object, so the resources are released even if
     * no caller invoked closeAll; when that happens is up to the garbage collector.
     */
    @Override
    protected void finalize() {
        try {
            closeAll();
            super.finalize();
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Builds the printer test page as text: app name, a bordered centred line sized to
     * SLIP_LINE_CHAR_TOTALS, the device MAC in bold, a QR code, then feed and cut commands. Byte
     * commands from PrinterCommands become chars through new String(...) with the platform
     * charset. The Sunmi, Bluetooth and serial test paths then encode the whole text as Cp1252
     * before sending.
     */
    public StringBuilder testData(final Bitmap logo) {
        StringBuilder data = new StringBuilder();
        data.append(PrinterCommands.RESET());
        data.append(PrinterCommands.MASTER_SELECT(16));
        data.append(PrinterCommands.V_ALIGN(1));
        data.append(Utils.FullSizeString(this.context.getResources().getString(R.string.app_name), "", 28));
        data.append(new String(PrinterCommands.nextLine(1)));
        data.append(PrinterCommands.V_ALIGN(0));
        data.append(PrinterCommands.RESET());
        data.append(PrinterCommands.V_ALIGN(1));
        data.append("");
        data.append(PrinterCommands.V_ALIGN(0));
        data.append("\n");
        data.append(PrinterCommands.RESET());
        data.append(new String(PrinterCommands.nextLine(1)));
        // The two border characters take two columns, so the centred text gets
        // SLIP_LINE_CHAR_TOTALS − 2. With 48 columns the word is centred in 46.
        data.append("|").append(Utils.FullSizeString_CENTER("THOBELA", " ", SLIP_LINE_CHAR_TOTALS - 2)).append("|");
        data.append(new String(PrinterCommands.nextLine(1)));
        data.append("Hello Human: \n");
        data.append("Android Device: \n");
        data.append(new String(PrinterCommands.boldOn())).append(Utils.getMAC_Address(this.context)).append(new String(PrinterCommands.boldOff())).append(new String(PrinterCommands.nextLine(1)));
        data.append(PrinterCommands.V_ALIGN(1));
        data.append(new String(PrinterCommands.nextLine(1)));
        String QR_tbPrint = "Even me i don't know";
        data.append(new String(PrinterCommands.getPrintQRCode(QR_tbPrint, 16, 0)));
        data.append(new String(PrinterCommands.nextLine(3)));
        data.append(PrinterCommands.V_ALIGN(0)).append(PrinterCommands.RESET());
        data.append(PrinterCommands.CARRIAGE_RETURN()).append(PrinterCommands.chr(27)).append("P").append(PrinterCommands.chr(1));
        data.append(PrinterCommands.RESET());
        data.append(PrinterCommands.CUT_PAPER()).append(PrinterCommands.RESET());
        return data;
    }

    /**
     * Wraps one string as the only text block of an AsyncEscPosPrinter set up with this object's
     * DPI, paper width and characters per line. The warning logs echo the values the printer
     * object ends up holding. BT_ESC_PrintTest and usbReceiver build their printers here.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection device, String PrintData) {
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(device, SLIP_PRINTER_DPI, SLIP_PRINTER_WIDTH, SLIP_LINE_CHAR_TOTALS);
        Log.w("PRINTER SET", printer.printerNbrCharactersPerLine + " CHARS");
        Log.w("PRINTER SET", printer.printerWidthMM + " WIDTH");
        return printer.setTextsToPrint(new String[]{PrintData});
    }

    /**
     * Chooses a Sunmi barcode symbology code from the length alone: under 12 characters gives 7,
     * 12 or more gives 2. A null argument throws inside the try and gives 4. Example: "12345"
     * returns 7 and "123456789012" returns 2.
     */
    public int getSumniBarcodeSymbology(String sym) {
        try {
            if (sym.length() < 12) {
                return 7;
            }
            return 2;
        } catch (Exception e) {
            e.fillInStackTrace();
            return 4;
        }
    }

    /**
     * Starts two independent Sunmi connections. The service bind's onConnected later fills
     * woyouService, and the PrinterSdk lookup's onDefPrinter later fills SunmiDefPrinter. Neither
     * callback has run when this returns, so true only means an SDK instance exists. Any Throwable
     * from either step is swallowed, and the method returns false.
     */
    protected boolean iniSunmi() {
        try {
            InnerPrinterManager.getInstance().bindService(this.context, new InnerPrinterCallback() {
                @Override
                protected void onConnected(SunmiPrinterService service) {
                    if (service != null) {
                        woyouService = service;
                    }
                }

                @Override
                protected void onDisconnected() {
                }
            });
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
        boolean found = false;
        try {
            sunmiPrinter = PrinterSdk.getInstance();
            if (sunmiPrinter != null) {
                // The global flag is set as soon as an instance exists, before any printer has
                // been reported.
                GENESIS.IS_SUNMI_DEVICE = "Y";
                sunmiPrinter.getPrinter(this.context, new PrinterSdk.PrinterListen() {
                    @Override
                    public void onDefPrinter(PrinterSdk.Printer printer) {
                        SunmiDefPrinter = printer;
                    }

                    @Override
                    public void onPrinters(List<PrinterSdk.Printer> printers) {

                    }
                });
            }
            if (sunmiPrinter != null) {
                found = true;
            }
        } catch (Throwable e2) {
        }
        return found;
    }

    /**
     * Prints the test page through Sunmi. It tries woyouService first, then an already known
     * SunmiDefPrinter, then a fresh default-printer request. In the third case "0" only means the
     * request was made: the bytes are sent later in onDefPrinter, and failures there are only
     * logged. E-0001 is returned when no SDK instance exists, E-0003 for other failures.
     */
    public SparseArray<String> TestPrint() {
        final String TAG = "MY-PRINTER";
        SparseArray<String> res = new SparseArray<>();
        final StringBuilder testData = testData(null);
        PrinterSdk printerSdkTemp;
        try {
            byte[] rawBytes = testData.toString().getBytes("Cp1252");
            if (woyouService != null) {
                // The raw bytes are sent inside a printer buffer that is opened before them and
                // committed after them, so these calls must keep this order.
                woyouService.printerInit(callback);
                woyouService.enterPrinterBuffer(true);
                woyouService.sendRAWData(rawBytes, callback);
                woyouService.commitPrinterBuffer();
                Log.e("MY-PRINTER", "SERVICE SUNMI PRINTER SEND");
                res.put(0, "0");
            } else if (SunmiDefPrinter != null) {
                SunmiDefPrinter.commandApi().sendEscCommand(rawBytes);
                Log.e("MY-PRINTER", "LIVE SUNMI PRINTER SEND");
                res.put(0, "0");
            } else {
                if (sunmiPrinter == null) {
                    res.put(0, "E-0001");
                    res.put(1, "Printer Not Supported!!");
                    return res;
                }
                GENESIS.IS_SUNMI_DEVICE = "Y";
                // The reported printer is stored first, so later calls take the direct second
                // branch instead of asking again.
                sunmiPrinter.getPrinter(this.context, new PrinterSdk.PrinterListen() {
                    @Override
                    public void onDefPrinter(PrinterSdk.Printer printer) {
                        SunmiDefPrinter = printer;
                        try {
                            byte[] rawBytes2 = testData.toString().getBytes("Cp1252");
                            SunmiDefPrinter.commandApi().sendEscCommand(rawBytes2);
                            Log.e(TAG, "SUB LIVE SUNMI PRINTER SEND");
                        } catch (Exception e) {
                            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                        }
                    }

                    @Override
                    public void onPrinters(List<PrinterSdk.Printer> printers) {

                    }
                });
                res.put(0, "0");
            }
            return res;
        } catch (SdkException e) {
            // Fallback for an SdkException: use woyouService if it has connected since, otherwise
            // ask a new SDK instance for its default printer. A failure inside that callback
            // writes E-0003 into res, which may already have been returned to the caller by then.
            try {
                Log.e(TAG, "SDK SUNMI ERROR:" + Objects.requireNonNull(e.getMessage()));
                if (woyouService != null) {
                    byte[] rawBytes2 = testData.toString().getBytes("Cp1252");
                    woyouService.printerInit(callback);
                    woyouService.enterPrinterBuffer(true);
                    woyouService.sendRAWData(rawBytes2, callback);
                    woyouService.commitPrinterBuffer();
                    res.put(0, "0");
                } else {
                    printerSdkTemp = PrinterSdk.getInstance();
                    sunmiPrinter = printerSdkTemp;
                    if (printerSdkTemp != null) {
                        GENESIS.IS_SUNMI_DEVICE = "Y";
                        printerSdkTemp.getPrinter(context, new PrinterSdk.PrinterListen() {
                            @Override
                            public void onDefPrinter(PrinterSdk.Printer printer) {
                                SunmiDefPrinter = printer;
                                try {
                                    byte[] rawBytes = testData.toString().getBytes("Cp1252");
                                    SunmiDefPrinter.commandApi().sendEscCommand(rawBytes);
                                } catch (Exception e) {
                                    res.put(0, "E-0003");
                                    res.put(1, e.getMessage());
                                }
                            }

                            @Override
                            public void onPrinters(List<PrinterSdk.Printer> printerSdkPrinterList) {

                            }
                        });
                    }
                }
            } catch (Exception err) {
                err.fillInStackTrace();
                res.put(0, "E-0003");
                res.put(1, err.getMessage());
            }
        } catch (Throwable e2) {
            e2.fillInStackTrace();
            res.put(0, "E-0003");
            res.put(1, e2.getMessage());
        }
        return res;
    }

    /**
     * Applies TestPrint's three-step Sunmi fallback to caller-supplied text; Print() routes type
     * SUNMI here. The same caveat applies: "0" from the third branch only means the default
     * printer was requested.
     */
    public SparseArray<String> Print_woyou_raw(final String data) {
        final String TAG = "MY-PRINTER";
        SparseArray<String> res = new SparseArray<>();
        try {
            final byte[] rawBytes = data.getBytes("Cp1252");
            if (woyouService != null) {
                woyouService.printerInit(callback);
                woyouService.enterPrinterBuffer(true);
                woyouService.sendRAWData(rawBytes, callback);
                woyouService.commitPrinterBuffer();
                Log.e(TAG, "SERVICE SUNMI PRINTER SEND");
                res.put(0, "0");
            } else if (SunmiDefPrinter != null) {
                SunmiDefPrinter.commandApi().sendEscCommand(rawBytes);
                Log.e(TAG, "LIVE SUNMI PRINTER SEND");
                res.put(0, "0");
            } else {
                // Reached when neither the service nor the default printer has arrived yet; E-0001
                // is returned only when no SDK instance exists at all.
                if (sunmiPrinter == null) {
                    res.put(0, "E-0001");
                    res.put(1, "Printer Not Supported!!");
                    return res;
                }
                GENESIS.IS_SUNMI_DEVICE = "Y";
                sunmiPrinter.getPrinter(this.context, new PrinterSdk.PrinterListen() {
                    @Override
                    public void onDefPrinter(PrinterSdk.Printer printer) {
                        SunmiDefPrinter = printer;
                        try {
                            byte[] rawBytes2 = data.getBytes("Cp1252");
                            SunmiDefPrinter.commandApi().sendEscCommand(rawBytes2);
                            Log.e(TAG, "SUB LIVE SUNMI PRINTER SEND");
                        } catch (Exception e) {
                            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                        }
                    }

                    @Override
                    public void onPrinters(List<PrinterSdk.Printer> printers) {

                    }
                });
                // Set before onDefPrinter runs; an exception inside the callback is logged and
                // never changes this result.
                res.put(0, "0");
            }
            return res;
        } catch (SdkException e) {
            try {
                Log.e(TAG, "SDK SUNMI ERROR:" + Objects.requireNonNull(e.getMessage()));
                if (woyouService != null) {
                    byte[] rawBytes2 = data.getBytes("Cp1252");
                    woyouService.printerInit(callback);
                    woyouService.enterPrinterBuffer(true);
                    woyouService.sendRAWData(rawBytes2, callback);
                    woyouService.commitPrinterBuffer();
                    res.put(0, "0");
                } else {
                    PrinterSdk printerSdkTemp = PrinterSdk.getInstance();
                    sunmiPrinter = printerSdkTemp;
                    if (printerSdkTemp != null) {
                        GENESIS.IS_SUNMI_DEVICE = "Y";
                        printerSdkTemp.getPrinter(context, new PrinterSdk.PrinterListen() {
                            @Override
                            public void onDefPrinter(PrinterSdk.Printer printer) {
                                SunmiDefPrinter = printer;
                                try {
                                    byte[] rawBytes = data.getBytes("Cp1252");
                                    SunmiDefPrinter.commandApi().sendEscCommand(rawBytes);
                                } catch (Exception e) {
                                    res.put(0, "E-0003");
                                    res.put(1, e.getMessage());
                                }
                            }

                            @Override
                            public void onPrinters(List<PrinterSdk.Printer> printerSdkPrinterList) {

                            }
                        });
                    }
                }
            } catch (Exception err) {
                err.fillInStackTrace();
                res.put(0, "E-0003");
                res.put(1, err.getMessage());
            }
        } catch (Throwable e2) {
            e2.fillInStackTrace();
            res.put(0, "E-0003");
            res.put(1, e2.getMessage());
        }
        return res;
    }

    /**
     * List form that sends each job's PRINT_BODY separately. Through woyouService each job gets
     * its own init, buffer, send and commit cycle; through SunmiDefPrinter the bodies go back to
     * back. An exception part-way stops the remaining jobs.
     */
    public SparseArray<String> Print_woyou_raw(final List<MyPrintJob> Jobs) {
        final String TAG = "MY-PRINTER";
        SparseArray<String> res = new SparseArray<>();
        try {
            if (woyouService != null) {
                for (final MyPrintJob data : Jobs) {
                    byte[] rawBytes = data.PRINT_BODY.getBytes("Cp1252");
                    woyouService.printerInit(callback);
                    woyouService.enterPrinterBuffer(true);
                    woyouService.sendRAWData(rawBytes, callback);
                    woyouService.commitPrinterBuffer();

                }

                Log.e(TAG, "SERVICE SUNMI PRINTER SEND");
                res.put(0, "0");
            } else if (SunmiDefPrinter != null) {
                for (final MyPrintJob data : Jobs) {
                    byte[] rawBytes = data.PRINT_BODY.getBytes("Cp1252");
                    SunmiDefPrinter.commandApi().sendEscCommand(rawBytes);
                }
                Log.e(TAG, "LIVE SUNMI PRINTER SEND");
                res.put(0, "0");
            } else {
                if (sunmiPrinter == null) {
                    res.put(0, "E-0001");
                    res.put(1, "Printer Not Supported!!");
                    return res;
                }
                GENESIS.IS_SUNMI_DEVICE = "Y";
                sunmiPrinter.getPrinter(this.context, new PrinterSdk.PrinterListen() {
                    @Override
                    public void onDefPrinter(PrinterSdk.Printer printer) {
                        SunmiDefPrinter = printer;
                        try {
                            // Jobs is captured by the callback, so changes the caller makes to the
                            // list before the default printer arrives affect what is printed.
                            for (final MyPrintJob data : Jobs) {
                                byte[] rawBytes2 = data.PRINT_BODY.getBytes("Cp1252");
                                SunmiDefPrinter.commandApi().sendEscCommand(rawBytes2);
                            }
                            Log.e(TAG, "SUB LIVE SUNMI PRINTER SEND");
                        } catch (Exception e) {
                            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                        }
                    }

                    @Override
                    public void onPrinters(List<PrinterSdk.Printer> printers) {

                    }
                });
                res.put(0, "0");
            }
            return res;
        } catch (SdkException e) {
            try {
                Log.e(TAG, "SDK SUNMI ERROR:" + Objects.requireNonNull(e.getMessage()));
                if (woyouService != null) {
                    for (MyPrintJob data : Jobs) {
                        byte[] rawBytes2 = data.PRINT_BODY.getBytes("Cp1252");
                        woyouService.printerInit(callback);
                        woyouService.enterPrinterBuffer(true);
                        woyouService.sendRAWData(rawBytes2, callback);
                        woyouService.commitPrinterBuffer();
                    }
                    res.put(0, "0");
                } else {
                    final PrinterSdk printerSdkTemp = PrinterSdk.getInstance();
                    sunmiPrinter = printerSdkTemp;
                    if (printerSdkTemp != null) {
                        GENESIS.IS_SUNMI_DEVICE = "Y";
                        printerSdkTemp.getPrinter(this.context, new PrinterSdk.PrinterListen() {
                            @Override
                            public void onDefPrinter(PrinterSdk.Printer printer) {
                                SunmiDefPrinter = printer;
                                try {
                                    for (final MyPrintJob data : Jobs) {
                                        byte[] rawBytes = data.PRINT_BODY.getBytes("Cp1252");
                                        SunmiDefPrinter.commandApi().sendEscCommand(rawBytes);
                                    }
                                } catch (Exception e) {
                                    res.put(0, "E-0003");
                                    res.put(1, e.getMessage());
                                }
                            }

                            @Override
                            public void onPrinters(List<PrinterSdk.Printer> printerSdkPrinterList) {

                            }
                        });
                    }
                }
            } catch (Exception err) {
                err.fillInStackTrace();
                res.put(0, "E-0003");
                res.put(1, err.getMessage());
            }
        } catch (Throwable e2) {
            e2.fillInStackTrace();
            res.put(0, "E-0003");
            res.put(1, e2.getMessage());
        }
        return res;
    }

    /**
     * Destroys the SDK instance. sunmiPrinter keeps its reference, so later Sunmi print calls
     * still treat an instance as present.
     */
    public void CloseSunmi() {
        try {
            if (sunmiPrinter != null) {
                sunmiPrinter.destroy();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Opens the drawer only through SunmiDefPrinter. If that printer has not been reported yet
     * nothing happens, and the result callback ignores the outcome.
     */
    public void SunmiOpenCashDrawer() {
        try {
            if (SunmiDefPrinter != null) {
                SunmiDefPrinter.cashDrawerApi().open(new PrintResult() {
                    @Override
                    public void onResult(int i, String s) {

                    }
                });
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Gives the loaded WebView to Android's PrintManager as a document adapter. print() starts the
     * system print flow and returns a PrintJob, which is kept in printJobs. The default
     * PrintAttributes leave paper and margins to the print flow. Runs on the main thread, since it
     * is reached only from onPageFinished.
     */
    private void createWebPrintJob(final String jobName, WebView mWebView) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter(jobName);
        PrintJob printJob = printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
        printJobs.add(printJob);
    }

    /**
     * Builds a small HTML test page and prints it through the Android print framework. All WebView
     * work is posted to the main looper, because WebView must be created and used on that thread.
     * The method therefore returns "0"/"Done" before the page loads, and exceptions inside the
     * posted block never reach the returned array.
     */
    public SparseArray<String> testPrint_Web() {
        SparseArray<String> array = new SparseArray<>();
        final StringBuilder content = new StringBuilder();
        try {
            Handler handler = new Handler(Looper.getMainLooper());

            // content is filled inside the posted lambda, so it stays empty until the main thread
            // runs this block.
            handler.post(() -> {
                final String jobName = context.getString(R.string.app_name) + " Document";
                content.append("<html><body>");
                content.append("<h1>Test Content</h1>");
                content.append("<p>Testing, testing, testing...</p>");
                content.append("</body></html>");
                mWebView = new WebView(context);
                // Printing waits for onPageFinished so the adapter sees the loaded page; returning
                // false from shouldOverrideUrlLoading lets the WebView handle any navigation
                // itself.
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        createWebPrintJob(jobName,view);
                        mWebView = null;
                    }
                });
                // With null base and history URLs, the string is loaded as a standalone document.
                mWebView.loadDataWithBaseURL(null, content.toString(), "text/HTML", "UTF-8", null);

            });
            array.put(0, "0");
            array.put(1, "Done");
            return array;
        } catch (Exception e) {
            e.fillInStackTrace();
            array.put(0, "E-0001");
            array.put(1, e.getMessage());
            return array;
        }
    }

    /**
     * Prints caller-supplied HTML under jobName, posted and asynchronous like testPrint_Web; the
     * "0" result only confirms that the work was queued.
     */
    public SparseArray<String> Print_Web(final String jobName, final String html) {
        SparseArray<String> array = new SparseArray<>();
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                mWebView = new WebView(context);
                        mWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                return false;
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                createWebPrintJob(jobName,view);
                                mWebView = null;
                            }
                        });
                        mWebView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);

                    }
            );
            array.put(0, "0");
            array.put(1, "Done");
            return array;
        } catch (Exception e) {
            e.fillInStackTrace();
            array.put(0, "E-0001");
            array.put(1, e.getMessage());
            return array;
        }
    }

    /**
     * Sends the test page to a raw TCP printer at host:port after a reachability check with a
     * timeout of 2000. An empty host or a failed check returns E-0001 without opening a socket.
     * Any exception during the send is reported as E-0001 with the host in the message.
     */
    public SparseArray<String> testPrint_RAW(String host, String port, Bitmap logo) {
        SparseArray<String> Mesage = new SparseArray();
        Socket Skt = null;
        PrintWriter out = null;
        StringBuilder SlipText = testData(logo);
        try {
            if (!host.isEmpty()) {
                if (Utils.serverAvailable_Network(this.context, host, Utils.String2Int(port), 2000)) {
                    // A permit-all thread policy stops Android from rejecting network calls on the
                    // calling thread, which may be the main thread. The relaxed policy stays in
                    // force on that thread after the method returns.
                    StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build());
                    Skt = new Socket(host, Utils.String2Int(port));
                    out = new PrintWriter(Skt.getOutputStream());
                    // println writes the text plus the platform line separator, encoded with
                    // PrintWriter's default charset. PrintWriter records write errors instead of
                    // throwing them, so only the socket calls can turn a failed send into an error
                    // result.
                    out.println(SlipText);
                    out.close();
                    Skt.close();
                    Mesage.put(0, "0");
                    Mesage.put(1, "Done!!");
                } else {
                    Mesage.put(0, "E-0001");
                    Mesage.put(1, "Can Not Connect To Printer[" + host + ":" + port + "]!!");
                }
            } else {
                Mesage.put(0, "E-0001");
                Mesage.put(1, "Host Address Not Found!!");
            }
        } catch (Throwable e3) {
            e3.fillInStackTrace();
            Mesage.put(0, "E-0001");
            Mesage.put(1, "[PRINTER/" + host + "]" + e3.getMessage());
        } finally {
            // On success both were already closed above, and closing them again is harmless; this
            // block matters when an exception left them open.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            }
            if (Skt != null) {
                try {
                    Skt.close();
                } catch (Exception e2) {
                    e2.fillInStackTrace();
                }
            }
        }
        return Mesage;
    }

    /**
     * Sends one slip to the configured PRINTER_IP and PRINTER_PORT; Print() routes type NET here.
     * Unlike testPrint_RAW there is no reachability check first, so an unreachable host shows up
     * as a socket exception and E-0001.
     */
    public SparseArray<String> Print_Raw_Slip(String slipString) {
        SparseArray<String> Mesage = new SparseArray();
        Socket Skt = null;
        PrintWriter out = null;
        try {
            if (!PRINTER_IP.isEmpty()) {
                StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build());
                Skt = new Socket(PRINTER_IP, Utils.String2Int(PRINTER_PORT));
                out = new PrintWriter(Skt.getOutputStream());
                out.println(slipString);
                out.close();
                Skt.close();
                Mesage.put(0, "0");
                Mesage.put(1, "Done!!");
            } else {
                Mesage.put(0, "E-0001");
                Mesage.put(1, "Host Address Not Found!!");
            }
        } catch (Throwable e3) {
            e3.fillInStackTrace();
            Mesage.put(0, "E-0001");
            Mesage.put(1, "[PRINTER/" + PRINTER_IP + "]" + e3.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            }
            if (Skt != null) {
                try {
                    Skt.close();
                } catch (Exception e2) {
                    e2.fillInStackTrace();
                }
            }
        }
        return Mesage;
    }

    /**
     * Sends each job over its own new socket, so one failing job does not stop the others. Errors
     * are collected as "ERROR:<message>" lines. The result is "0" only when no error occurred,
     * otherwise E-0001 with every line; an empty list gives "0".
     */
    public SparseArray<String> Print_Raw_Slip(List<MyPrintJob> slipStrings) {
        SparseArray<String> Mesage = new SparseArray();
        Socket Skt = null;
        PrintWriter out = null;
        try {
            if (!PRINTER_IP.isEmpty()) {
                StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build());
                // Despite its name, this builder collects error text, and whether it is empty
                // decides the status.
                StringBuilder SlipStrings = new StringBuilder();
                for (MyPrintJob PrintJob : slipStrings) {
                    Log.w(TAG, "Printing: " + PrintJob.JOB_ID);
                    try {
                        Skt = new Socket(PRINTER_IP, Utils.String2Int(PRINTER_PORT));
                        out = new PrintWriter(Skt.getOutputStream());
                        out.println(PrintJob.PRINT_BODY);
                        out.close();
                        Skt.close();
                    } catch (Throwable e) {
                        SlipStrings.append("ERROR:");
                        SlipStrings.append(e.getMessage());
                        SlipStrings.append("\n");
                    }
                }
                if (SlipStrings.toString().isEmpty()) {
                    Mesage.put(0, "0");
                } else {
                    Mesage.put(0, "E-0001");
                    Mesage.put(1, SlipStrings.toString());
                }
            } else {
                Mesage.put(0, "E-0001");
                Mesage.put(1, "Host Address Not Found!!");
            }
        } catch (Throwable e222) {
            e222.fillInStackTrace();
            Mesage.put(0, "E-0001");
            Mesage.put(1, "[PRINTER/" + PRINTER_IP + "]" + e222.getMessage());
        } finally {
            // At this point Skt and out refer only to the last job's socket and writer.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e2) {
                    e2.fillInStackTrace();
                }
            }
            if (Skt != null) {
                try {
                    Skt.close();
                } catch (Exception e22) {
                    e22.fillInStackTrace();
                }
            }
        }
        return Mesage;
    }

    /**
     * Requests at most one missing permission per call because of the else-if chains. Before
     * Android 12 it asks for BLUETOOTH first, then BLUETOOTH_ADMIN; from Android 12
     * BLUETOOTH_CONNECT first, then BLUETOOTH_SCAN. With both CONNECT and SCAN missing, the first
     * call asks only for CONNECT, and a later call must ask for SCAN. The request codes come back
     * in the activity's onRequestPermissionsResult.
     */
    public static void checkBluetoothPermissions(Activity a) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(a, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
            } else if (ContextCompat.checkSelfPermission(a, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_BLUETOOTH_ADMIN);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(a, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT);
            } else if (ContextCompat.checkSelfPermission(a, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_BLUETOOTH_SCAN);
            }
        }
    }

    /**
     * True only when both permissions for the running version are granted: BLUETOOTH and
     * BLUETOOTH_ADMIN before Android 12, BLUETOOTH_CONNECT and BLUETOOTH_SCAN from Android 12 on.
     * On older versions the last check returns true at once, because the first two checks have
     * already passed.
     */
    public static boolean hasBluetoothPermissions(Activity a) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(a, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(a, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(a, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(a, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Request codes passed to requestPermissions, one per permission, so the result callback can
     * tell which request is being answered.
     */
    public static final int PERMISSION_BLUETOOTH = 1;

    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;

    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;

    public static final int PERMISSION_BLUETOOTH_SCAN = 4;

    /**
     * Looks for the bonded device whose address equals PRINTER_MACID, using an exact,
     * case-sensitive comparison, and stores it in mmDevice. If no device matches or there is no
     * adapter, mmDevice keeps what it held before, such as the device found by the constructor or
     * BTPrintTest.
     */
    private void openBT() {
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                // From Android 12, listing bonded devices without the connect grant throws a
                // SecurityException, so the method shows a toast and returns early.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this.context, "[Permissions] Missing Bluetooth Permissions", Toast.LENGTH_LONG).show();
                    return;
                }
                Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
                for (BluetoothDevice bl : pairedDevices) {
                    if (bl.getAddress().equals(PRINTER_MACID)) {
                        mmDevice = bl;
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Errors on close are swallowed, so a failed close never replaces the result of the send.
     */
    private void closeBT(BluetoothSocket mmSocket) {
        if (mmSocket != null) {
            try {
                mmSocket.close();
            } catch (Throwable e) {
                e.fillInStackTrace();
            }
        }
    }

    /**
     * Writes the whole array, then flushes and closes the socket's output stream. Every failure,
     * including the null-socket case, is rethrown wrapped in a new IOException. The null case
     * therefore arrives with the message "java.io.IOException: Socket Can Not Be NUll", because a
     * wrapping exception takes its cause's toString as its message.
     */
    private void sendDataBT(byte[] data, BluetoothSocket mmSocket) throws IOException {
        try {
            if (mmSocket != null) {
                OutputStream mmOutputStream = mmSocket.getOutputStream();
                mmOutputStream.write(data, 0, data.length);
                mmOutputStream.flush();
                mmOutputStream.close();
                return;
            }
            throw new IOException("Socket Can Not Be NUll");
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Prints raw bytes over Bluetooth: refresh mmDevice from PRINTER_MACID, open an RFCOMM socket
     * with the fixed service UUID, connect, send, close. connect blocks until it succeeds or
     * fails, so a caller on the main thread waits for it. Print() routes type BT here.
     */
    public SparseArray<String> BTPrintData(byte[] drawCashSequence) {
        SparseArray<String> Mesage = new SparseArray();
        openBT();
        // Null only when no device was ever found by the constructor, openBT or BTPrintTest.
        if (mmDevice != null) {
            try {
                String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
                BluetoothSocket mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                mmSocket.connect();
                sendDataBT(drawCashSequence, mmSocket);
                closeBT(mmSocket);
                Mesage.put(0, "0");
            } catch (Exception e) {
                Mesage.put(0, "E-0001");
                Mesage.put(1, e.getMessage());
            }
        } else {
            Mesage.put(0, "E-0001");
            Mesage.put(1, "Please Make Sure Bluetooth Is On On The Printer And Device!");
        }
        return Mesage;
    }

    /**
     * Prints each job over a fresh connection and repeats the device lookup each time. Failures
     * are collected per job as "ERROR:" lines, so later jobs still run. Any error makes the result
     * E-0001 with all messages, and an empty list gives "0".
     */
    public SparseArray<String> BTPrintData(List<MyPrintJob> Jobs) {
        SparseArray<String> Mesage = new SparseArray();
        StringBuilder ERROR_REPORT = new StringBuilder();
        for (MyPrintJob data : Jobs) {
            Log.w(TAG, "Printing: " + data.JOB_ID);
            openBT();
            if (mmDevice != null) {
                try {
                    String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
                    BluetoothSocket mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                    mmSocket.connect();
                    // Each body is encoded as Cp1252 before sending.
                    sendDataBT(data.PRINT_BODY.getBytes("Cp1252"), mmSocket);
                    closeBT(mmSocket);
                } catch (Exception e) {
                    ERROR_REPORT.append("ERROR:");
                    ERROR_REPORT.append(e.getMessage());
                    ERROR_REPORT.append("\n");
                }
            } else {
                ERROR_REPORT.append("ERROR:Please Make Sure Bluetooth Is On On The Printer And Device!\n");
            }
        }
        if (ERROR_REPORT.toString().isEmpty()) {
            Mesage.put(0, "0");
        } else {
            Mesage.put(0, "E-0001");
            Mesage.put(1, ERROR_REPORT.toString());
        }
        return Mesage;
    }

    /**
     * Prints the test page to the bonded device whose address equals MACID. The match is stored in
     * mmDevice, so it also becomes the target of later BTPrintData calls. If no device matches,
     * the previous mmDevice is used instead. A missing Android 12 connect grant shows a toast and
     * returns E-0001.
     */
    public SparseArray<String> BTPrintTest(String MACID) {
        SparseArray<String> Mesage = new SparseArray();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null) {
                    for (BluetoothDevice bl : btAdapter.getBondedDevices()) {
                        if (bl.getAddress().equals(MACID)) {
                            mmDevice = bl;
                            break;
                        }
                    }
                }
            } else {
                Toast.makeText(this.context, "[Permissions] Missing Bluetooth Permissions", Toast.LENGTH_LONG).show();
                Mesage.put(0, "E-0001");
                Mesage.put(1, "[Permissions] Missing Bluetooth Permissions");
                return Mesage;
            }
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
        if (mmDevice != null) {
            try {
                StringBuilder printData = testData(null);
                String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
                BluetoothSocket mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                mmSocket.connect();
                sendDataBT(printData.toString().getBytes("Cp1252"), mmSocket);
                Mesage.put(0, "0");
            } catch (Exception e) {
                Mesage.put(0, "E-0001");
                Mesage.put(1, e.getMessage());
            }
        } else {
            Mesage.put(0, "E-0001");
            Mesage.put(1, "Please Make Sure Bluetooth Is On On The Printer And Device!");
        }
        return Mesage;
    }

    /**
     * Bluetooth connection picked by BT_ESC_PrintTest. It is kept across calls, so an unmatched
     * MACID prints to the printer chosen earlier.
     */
    private BluetoothConnection SELECTED_BT;

    /**
     * Test print through the asynchronous ESC/POS Bluetooth printer instead of a raw socket. The
     * matched bonded device is wrapped in a BluetoothConnection and the test text in an
     * AsyncEscPosPrinter, then the task runs. "0" means the task was started; OnPrintFinished only
     * logs the outcome. Unlike BTPrintTest, no toast is shown when permission is missing.
     */
    public SparseArray<String> BT_ESC_PrintTest(String MACID) {
        SparseArray<String> Mesage = new SparseArray();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null) {
                    for (BluetoothDevice bl : btAdapter.getBondedDevices()) {
                        if (bl.getAddress().equals(MACID)) {
                            SELECTED_BT = new BluetoothConnection(bl, context);
                            break;
                        }
                    }
                }
            } else {
                Mesage.put(0, "E-0001");
                Mesage.put(1, "[Permissions] Missing Bluetooth Permissions");
                return Mesage;
            }
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
        if (SELECTED_BT != null) {
            try {
                StringBuilder printData = testData(null);
                new AsyncBluetoothEscPosPrint(this.context, new AsyncEscPosPrint.OnPrintFinished() {
                    @Override
                    public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                        Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                    }

                    @Override
                    public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                        Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                    }
                }).execute(getAsyncEscPosPrinter(SELECTED_BT, printData.toString()));
                Mesage.put(0, "0");
            } catch (Exception e) {
                Mesage.put(0, "E-0001");
                Mesage.put(1, e.getMessage());
            }
        } else {
            Mesage.put(0, "E-0001");
            Mesage.put(1, "Please Make Sure Bluetooth Is On On The Printer And Device!");
        }
        return Mesage;
    }

    /**
     * Action of the package-private broadcast that carries UsbManager's permission answer. The
     * same string builds both the PendingIntent and the receiver's filter, so the two must stay
     * equal.
     */
    private static final String ACTION_USB_PERMISSION = "za.co.melsania.genesissystems.USB_PERMISSION";
    // Prints the queued jobs once USB permission has been granted for the matching printer
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        // Every queued job is checked against the device named in the broadcast. A job prints only
        // if its vendor and product IDs match and the grant extra is true, each on its own
        // AsyncUsbEscPosPrint task sharing USB_CON. The queue is then cleared in every case, so
        // jobs for another device, or jobs queued when permission was denied, are dropped.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.w(TAG, "Printing action: " + action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver instance, so overlapping onReceive runs cannot interleave
                // their use of PRINT_JOBS and USB_CON.
                synchronized (this) {
                    try {
                        UsbConnection grantedCon = null;
                        if (!PRINT_JOBS.isEmpty()) {
                            for (MyPrintJob data : PRINT_JOBS) {
                                if (data != null) {
                                    Log.w(TAG, "Printing: " + data.JOB_ID);
                                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                    // The device comes from the broadcast extras, not from the
                                    // connection chosen when permission was requested. Example: a
                                    // job tagged vendor 10 / product 20 is skipped if the granted
                                    // device reports any other pair.
                                    if (usbDevice != null && usbManager != null && usbDevice.getVendorId() == data.USB_VendorId && usbDevice.getProductId() == data.USB_ProductId) {
                                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                            if (grantedCon == null) {
                                                try {
                                                    // Only one USB connection is kept open; the previous
                                                    // one is dropped once per broadcast before connecting
                                                    // to the granted device.
                                                    if (USB_CON != null) {
                                                        USB_CON.disconnect();
                                                        Log.e(TAG, "USB Disconnect");
                                                    }
                                                } catch (Exception err) {
                                                    err.fillInStackTrace();
                                                }
                                                USB_CON = new UsbConnection(usbManager, usbDevice);
                                                grantedCon = USB_CON;
                                            }
                                            Log.e(TAG, "USB Printing Start...");
                                            AsyncUsbEscPosPrint asyncUsbEscPosPrint = new AsyncUsbEscPosPrint(context, new AsyncEscPosPrint.OnPrintFinished() {

                                                @Override
                                                public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                                    Log.e(TAG, "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                                                }

                                                @Override
                                                public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                                    Log.i(TAG, "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                                                }
                                            });
                                            // Tasks are started in queue order, one per matching
                                            // job, all writing through the same USB_CON.
                                            asyncUsbEscPosPrint.execute(getAsyncEscPosPrinter(USB_CON, data.PRINT_BODY));
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "invalid print job");
                                }
                            }
                        } else {
                            Log.e(TAG, "Nothing found to print");
                        }
                        PRINT_JOBS.clear();
                    } catch (Exception err2) {
                        err2.fillInStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Registers usbReceiver for the permission action and asks UsbManager for permission on the
     * connection's device; the answer arrives later as a broadcast. The intent is limited to this
     * package. From Android 12 the PendingIntent is marked mutable, because the system adds the
     * device and grant extras to it. true only means the request was issued. The receiver is
     * registered again on every call.
     */
    private boolean RegisterUSBPrinter(UsbManager usbManager, UsbConnection usbConnection) {
        try {
            Intent usbPermission = new Intent(ACTION_USB_PERMISSION);
            usbPermission.setPackage(this.context.getPackageName());
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this.context, 0, usbPermission, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            ContextCompat.registerReceiver(this.context, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
            return true;
        }catch (Throwable e){
            e.fillInStackTrace();
        }
        return false;
    }

    /**
     * Queues the test page as a USB job tagged with the given product and vendor IDs, then
     * requests permission for the first connected USB printer. Printing happens in usbReceiver,
     * and only if that printer reports the same IDs. Status "1" means no printer or UsbManager,
     * "X" means the request could not be made, and "0"/"Connected" means the request was sent.
     */
    public SparseArray<String> printUsbTest(int PRODUCT_ID, int VENDOR_ID, Bitmap logo) {
        SparseArray<String> Mesage = new SparseArray();
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this.context);
        UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        if (usbConnection == null || usbManager == null) {
            Mesage.put(0, "1");
            Mesage.put(1, "No USB printer found.");
        } else {
            MyPrintJob PJb = new MyPrintJob();
            PJb.JOB_ID = Utils.createTransactionID();
            PJb.USB_ProductId = PRODUCT_ID;
            PJb.USB_VendorId = VENDOR_ID;
            PJb.PRINT_BODY = testData(logo).toString();
            Log.i(TAG, "USB Connecting: P->" + PJb.USB_ProductId + " | V->" + PJb.USB_VendorId);
            PRINT_JOBS.add(PJb);
            if (RegisterUSBPrinter(usbManager, usbConnection)) {
                Mesage.put(0, "0");
                Mesage.put(1, "Connected");
            } else {
                Mesage.put(0, "X");
                Mesage.put(1, "Failed to connect");
            }
        }
        return Mesage;
    }

    /**
     * Same flow for real slip text, tagged with the configured PRINTER_PRODUCT_ID and
     * PRINTER_VENDOR_ID; Print() routes type USB here. An empty JobID is replaced by a generated
     * transaction ID, which appears in the logs.
     */
    public SparseArray<String> printUsb(String JobID, String PrintBody) {
        SparseArray<String> Mesage = new SparseArray();
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this.context);
        UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        if (usbConnection == null || usbManager == null) {
            Mesage.put(0, "1");
            Mesage.put(1, "No USB printer found.");
        } else {
            MyPrintJob PJb = new MyPrintJob();
            PJb.JOB_ID = JobID.isEmpty() ? Utils.createTransactionID() : JobID;
            PJb.USB_ProductId = PRINTER_PRODUCT_ID;
            PJb.USB_VendorId = PRINTER_VENDOR_ID;
            PJb.PRINT_BODY = PrintBody;
            PRINT_JOBS.add(PJb);
            if (RegisterUSBPrinter(usbManager, usbConnection)) {
                Mesage.put(0, "0");
                Mesage.put(1, "Connected");
            } else {
                Mesage.put(0, "X");
                Mesage.put(1, "Failed to connect");
            }
        }
        return Mesage;
    }

    /**
     * Queues all jobs at once and overwrites each job's product and vendor IDs with the configured
     * ones, so the caller's MyPrintJob objects change. One permission request serves every queued
     * job.
     */
    public SparseArray<String> printUsb(List<MyPrintJob> Jobs) {
        SparseArray<String> Mesage = new SparseArray();
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this.context);
        UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        if (usbConnection == null || usbManager == null) {
            Mesage.put(0, "1");
            Mesage.put(1, "No USB printer found.");
        } else {
            for (MyPrintJob job : Jobs) {
                job.USB_ProductId = PRINTER_PRODUCT_ID;
                job.USB_VendorId = PRINTER_VENDOR_ID;
            }
            PRINT_JOBS.addAll(Jobs);
            if (RegisterUSBPrinter(usbManager, usbConnection)) {
                Mesage.put(0, "0");
                Mesage.put(1, "Connected");
            } else {
                Mesage.put(0, "X");
                Mesage.put(1, "Failed to connect");
            }
        }
        return Mesage;
    }

    /**
     * Returns the cached port. On first use it creates one with the fixed path, baud rate,
     * flow-control value and flag shown here, not with PRINTER_SERIAL_PATH or
     * PRINTER_SERIAL_BAUDRATE. Within this class it is reached only through initSerial.
     */
    public SerialPort getPrintSerialPort()
            throws SecurityException, InvalidParameterException {
        if (mSerialPort == null) {
            String path = "/dev/ttyS1";
            int baudrate = 115200;
            int mFlowCon = 0;
            boolean IS_485 = true;

            mSerialPort = new SerialPort(new File(path), baudrate, mFlowCon, IS_485);
        }
        return mSerialPort;
    }

    /**
     * Port opened by the print methods; their finally blocks close it and set it to null only when
     * Serial_Port_Ready is true.
     */
    private SerialPort mSerialPort = null;
    /**
     * Stream written by serialWrite; each print method sets it after opening the port, then closes
     * it and sets it to null in finally.
     */
    protected OutputStream mOutputStream_Serial;

    /**
     * Gets the port through getPrintSerialPort and refreshes mOutputStream_Serial. It returns the
     * port's own error code and message when the port is not ready, or "99999" with the exception
     * text.
     */
    private SparseArray<String> initSerial() {
        SparseArray<String> Mesage = new SparseArray();
        try {
            mSerialPort = getPrintSerialPort();
            if (mSerialPort.Serial_Port_Ready) {
                mOutputStream_Serial = mSerialPort.getOutputStream();
                Mesage.put(0, "0");
                Mesage.put(1, "Done");
            } else {
                Mesage.put(0, mSerialPort.ERROR_CODE);
                Mesage.put(1, mSerialPort.ERROR_MESSAGE);
            }
        } catch (Throwable e) {
            Mesage.put(0, "99999");
            Mesage.put(1, e.getMessage());
        }
        return Mesage;
    }

    /**
     * Writes one command buffer; on any failure it reinitialises through initSerial and tries once
     * more. The result is false whenever the first write fails, whatever the retry does, and no
     * caller in this class reads it. During the print methods mSerialPort is already the port they
     * opened, so the retry reuses that port rather than the fixed one.
     */
    private boolean serialWrite(byte[] command) {
        try {
            mOutputStream_Serial.write(command);
            return true;
        } catch (Throwable e) {
            e.fillInStackTrace();
            initSerial();
            try {
                mOutputStream_Serial.write(command);
            } catch (Throwable err) {
                e.fillInStackTrace();
            }
            return false;
        }
    }

    /**
     * Closes only a port that reports ready; a port that never became ready keeps its reference.
     */
    public void closeSerialPort() {
        if (mSerialPort != null && mSerialPort.Serial_Port_Ready) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    /**
     * Opens a port with the given path and baud rate, writes the test page as Cp1252 bytes, then
     * closes the stream and port in finally, so nothing stays open between calls. A port that is
     * not ready returns its own ERROR_CODE and ERROR_MESSAGE. An exception returns "99999", with a
     * generated message naming path and baud rate when the exception has none.
     */
    public SparseArray<String> printSerialDemo(String serialPATH, int serialBaudrate, Bitmap logo) {
        SparseArray<String> Mesage = new SparseArray();
        try {
            String path = serialPATH;
            int baudrate = serialBaudrate;
            int mFlowCon = 0;
            boolean IS_485 = true;

            mSerialPort = new SerialPort(new File(path), baudrate, mFlowCon, IS_485);
            if (mSerialPort.Serial_Port_Ready) {
                mOutputStream_Serial = mSerialPort.getOutputStream();
                serialWrite(testData(logo).toString().getBytes("Cp1252"));
                Mesage.put(0, "0");
                Mesage.put(1, "Done");
            } else {
                Mesage.put(0, mSerialPort.ERROR_CODE);
                Mesage.put(1, mSerialPort.ERROR_MESSAGE);
            }
        } catch (Throwable e) {
            Mesage.put(0, "99999");
            String errMessage = e.getMessage();
            if (errMessage == null || errMessage.isEmpty()) {
                errMessage = "Failed to connect to serial[" + serialPATH + "] on baudrate[" + serialBaudrate + "]";
            }
            Mesage.put(1, errMessage);
        } finally {
            if (mOutputStream_Serial != null) {
                try {
                    mOutputStream_Serial.close();
                    mOutputStream_Serial = null;
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            }
            if (mSerialPort != null && mSerialPort.Serial_Port_Ready) {
                try {
                    mSerialPort.close();
                    mSerialPort = null;
                } catch (Throwable e) {
                    e.fillInStackTrace();
                }
            }
        }
        return Mesage;
    }

    /**
     * Same as the other printSerialDemo, but with the configured path and baud rate. An empty path
     * or a baud rate of -1 throws an InvalidParameterException with a null message, so the result
     * is "99999" with "Failed to connect to serial[<path>] on baudrate[<rate>]". A baud rate of 0
     * passes this check.
     */
    public SparseArray<String> printSerialDemo(Bitmap logo) {
        SparseArray<String> Mesage = new SparseArray();
        try {
            String path = PRINTER_SERIAL_PATH;
            int baudrate = PRINTER_SERIAL_BAUDRATE;
            int mFlowCon = 0;
            boolean IS_485 = true;
            if ((path.length() == 0) || (baudrate == -1)) {
                throw new InvalidParameterException();
            }
            mSerialPort = new SerialPort(new File(path), baudrate, mFlowCon, IS_485);
            if (mSerialPort.Serial_Port_Ready) {
                mOutputStream_Serial = mSerialPort.getOutputStream();
                serialWrite(testData(logo).toString().getBytes("Cp1252"));
                Mesage.put(0, "0");
                Mesage.put(1, "Done");
            } else {
                Mesage.put(0, mSerialPort.ERROR_CODE);
                Mesage.put(1, mSerialPort.ERROR_MESSAGE);
            }
        } catch (Throwable e) {
            Mesage.put(0, "99999");
            String errMessage = e.getMessage();
            if (errMessage == null || errMessage.isEmpty()) {
                errMessage = "Failed to connect to serial[" + PRINTER_SERIAL_PATH + "] on baudrate[" + PRINTER_SERIAL_BAUDRATE + "]";
            }
            Mesage.put(1, errMessage);
        } finally {
            if (mOutputStream_Serial != null) {
                try {
                    mOutputStream_Serial.close();
                    mOutputStream_Serial = null;
                } catch (Throwable e) {
                    e.fillInStackTrace();
                }
            }
            if (mSerialPort != null && mSerialPort.Serial_Port_Ready) {
                try {
                    mSerialPort.close();
                    mSerialPort = null;
                } catch (Throwable e) {
                    e.fillInStackTrace();
                }
            }
        }
        return Mesage;
    }

    /**
     * Prints one slip over the configured serial port, opening and closing the port around the
     * write; Print() routes type SERIAL here. Checks run in order: an empty path gives "999", a
     * baud rate of 0 or below gives "998", then the port's own error or "99999". This overload
     * catches Exception only, so an Error from SerialPort propagates to the caller.
     */
    public SparseArray<String> printSerial(String Printdata) {
        SparseArray<String> Mesage = new SparseArray();
        try {
            if (!PRINTER_SERIAL_PATH.isEmpty()) {
                if (PRINTER_SERIAL_BAUDRATE > 0) {
                    String path = PRINTER_SERIAL_PATH;
                    int baudrate = PRINTER_SERIAL_BAUDRATE;
                    int mFlowCon = 0;
                    boolean IS_485 = true;
                    mSerialPort = new SerialPort(new File(path), baudrate, mFlowCon, IS_485);
                    if (mSerialPort.Serial_Port_Ready) {
                        mOutputStream_Serial = mSerialPort.getOutputStream();
                        serialWrite(Printdata.getBytes("Cp1252"));
                        Mesage.put(0, "0");
                        Mesage.put(1, "Done");
                    } else {
                        Mesage.put(0, mSerialPort.ERROR_CODE);
                        Mesage.put(1, mSerialPort.ERROR_MESSAGE);
                    }
                } else {
                    Mesage.put(0, "998");
                    Mesage.put(1, "Serial Printer's BAUDRATE Can Not Be Zero.");
                }
            } else {
                Mesage.put(0, "999");
                Mesage.put(1, "Serial Printer Not Found.");
            }
        } catch (Exception e) {
            Mesage.put(0, "99999");
            String errMessage = e.getMessage();
            if (errMessage == null || errMessage.isEmpty()) {
                errMessage = "Failed to connect to serial[" + PRINTER_SERIAL_PATH + "] on baudrate[" + PRINTER_SERIAL_BAUDRATE + "]";
            }
            Mesage.put(1, errMessage);
        } finally {
            if (mOutputStream_Serial != null) {
                try {
                    mOutputStream_Serial.close();
                    mOutputStream_Serial = null;
                } catch (Throwable e) {
                    e.fillInStackTrace();
                }
            }
            if (mSerialPort != null && mSerialPort.Serial_Port_Ready) {
                try {
                    mSerialPort.close();
                    mSerialPort = null;
                } catch (Throwable e) {
                    e.fillInStackTrace();
                }
            }
        }
        return Mesage;
    }

    /**
     * Writes every job's body in turn over a single opening of the port, then closes it once. A
     * failed write is retried inside serialWrite and neither stops later jobs nor changes the "0"
     * result.
     */
    public SparseArray<String> printSerial(List<MyPrintJob> Jobs) {
        SparseArray<String> Mesage = new SparseArray();
        try {
            if (!PRINTER_SERIAL_PATH.isEmpty()) {
                if (PRINTER_SERIAL_BAUDRATE > 0) {
                    String path = PRINTER_SERIAL_PATH;
                    int baudrate = PRINTER_SERIAL_BAUDRATE;
                    int mFlowCon = 0;
                    boolean IS_485 = true;

                    mSerialPort = new SerialPort(new File(path), baudrate, mFlowCon, IS_485);
                    if (mSerialPort.Serial_Port_Ready) {
                        mOutputStream_Serial = mSerialPort.getOutputStream();
                        for (MyPrintJob data : Jobs) {
                            Log.w(TAG, "Printing: " + data.JOB_ID);
                            serialWrite(data.PRINT_BODY.getBytes("Cp1252"));
                        }
                        Mesage.put(0, "0");
                        Mesage.put(1, "Done");
                    } else {
                        Mesage.put(0, mSerialPort.ERROR_CODE);
                        Mesage.put(1, mSerialPort.ERROR_MESSAGE);
                    }
                } else {
                    Mesage.put(0, "998");
                    Mesage.put(1, "Serial Printer's BAUDRATE Can Not Be Zero.");
                }
            } else {
                Mesage.put(0, "999");
                Mesage.put(1, "Serial Printer Not Found.");
            }
        } catch (Throwable e) {
            Mesage.put(0, "99999");
            String errMessage = e.getMessage();
            if (errMessage == null || errMessage.isEmpty()) {
                errMessage = "Failed to connect to serial[" + PRINTER_SERIAL_PATH + "] on baudrate[" + PRINTER_SERIAL_BAUDRATE + "]";
            }
            Mesage.put(1, errMessage);
        } finally {
            if (mOutputStream_Serial != null) {
                try {
                    mOutputStream_Serial.close();
                    mOutputStream_Serial = null;
                } catch (Throwable e) {
                    e.fillInStackTrace();
                }
            }
            if (mSerialPort != null && mSerialPort.Serial_Port_Ready) {
                try {
                    mSerialPort.close();
                    mSerialPort = null;
                } catch (Throwable e) {
                    e.fillInStackTrace();
                }
            }
        }
        return Mesage;
    }

    /**
     * Sends the drawer-open command through the configured serial port, wrapped in resets and
     * followed by a paper cut. It uses the same validation as printSerialDemo(Bitmap): an empty
     * path or a baud rate of -1 gives "99999".
     */
    public SparseArray<String> openSerialCashBox() {
        SparseArray<String> Mesage = new SparseArray();
        try {
            String path = PRINTER_SERIAL_PATH;
            int baudrate = PRINTER_SERIAL_BAUDRATE;
            int mFlowCon = 0;
            boolean IS_485 = true;
            if ((path.length() == 0) || (baudrate == -1)) {
                throw new InvalidParameterException();
            }

            mSerialPort = new SerialPort(new File(path), baudrate, mFlowCon, IS_485);
            if (mSerialPort.Serial_Port_Ready) {
                mOutputStream_Serial = mSerialPort.getOutputStream();

                String DRAW_CASH = PrinterCommands.RESET()
                        + PrinterCommands.OPEN_CASHDRAWER()
                        + PrinterCommands.RESET()
                        + PrinterCommands.CUT_PAPER()
                        + PrinterCommands.RESET();
                // Encoded with the platform default charset, whereas the slip-printing serial
                // methods encode as Cp1252.
                serialWrite(DRAW_CASH.getBytes());
                Mesage.put(0, "0");
                Mesage.put(1, "Done");
            } else {
                Mesage.put(0, mSerialPort.ERROR_CODE);
                Mesage.put(1, mSerialPort.ERROR_MESSAGE);
            }
        } catch (Throwable e) {
            Mesage.put(0, "99999");
            String errMessage = e.getMessage();
            if (errMessage == null || errMessage.isEmpty()) {
                errMessage = "Failed to connect to serial[" + PRINTER_SERIAL_PATH + "] on baudrate[" + PRINTER_SERIAL_BAUDRATE + "]";
            }
            Mesage.put(1, errMessage);
        } finally {
            if (mOutputStream_Serial != null) {
                try {
                    mOutputStream_Serial.close();
                    mOutputStream_Serial = null;
                } catch (Throwable e) {
                    e.fillInStackTrace();
                }
            }
            if (mSerialPort != null && mSerialPort.Serial_Port_Ready) {
                try {
                    mSerialPort.close();
                    mSerialPort = null;
                } catch (Throwable e) {
                    e.fillInStackTrace();
                }
            }
        }
        return Mesage;
    }

    /**
     * Static, so it reads the line character (key 42) and line width (key 41) from
     * GENESIS.SYSTEM_SETTINGS on each call instead of using the instance fields. Output: the
     * centred title, an optional bold centred subtitle, and a separator of SplitLine copies of
     * LineChar; an empty subTitle omits the subtitle block. On an exception it returns whatever
     * was built so far.
     */
    public static StringBuilder MySlipTitle(String Title, String subTitle) {
        StringBuilder Print = new StringBuilder();
        try {
            String LineChar = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 42);
            int SplitLine = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 41));
            Print.append(PrinterCommands.RESET());
            Print.append(PrinterCommands.MASTER_SELECT(16));
            Print.append(PrinterCommands.V_ALIGN(1));
            Print.append(Utils.FullSizeString_CENTER(Title, " ", SplitLine));
            Print.append("\n");
            Print.append(PrinterCommands.V_ALIGN(0));
            Print.append(PrinterCommands.RESET());
            Print.append(Utils.Cp1252String(PrinterCommands.nextLine(1)));
            if (!subTitle.isEmpty()) {
                Print.append(PrinterCommands.V_ALIGN(1));
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append(Utils.FullSizeString_CENTER(subTitle, " ", SplitLine));
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append("\n");
                Print.append(PrinterCommands.V_ALIGN(0));
            }
            Print.append(Utils.CharReplicate(LineChar, SplitLine));
            Print.append("\n");
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return Print;
    }

    /**
     * Static company header. The name and up to four address lines are joined with ", " into one
     * "Address : " line. Labelled phone, fax, email, registration and VAT lines follow for
     * non-empty values, then a separator. Example: name "Shop", address1 "1 Main Rd", address3
     * "Town" gives "Address : Shop, 1 Main Rd, Town". A null company gives only the two resets,
     * and a null text field ends the block early with partial output.
     */
    public static StringBuilder MyCompanyInfo(SysCompany mySysComp) {
        StringBuilder Print = new StringBuilder();
        try {
            String LineChar = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 42);
            int SplitLine = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 41));
            Print.append(PrinterCommands.RESET());
            if (mySysComp != null) {
                Print.append(PrinterCommands.V_ALIGN(1));
                String Address = "";
                if (!mySysComp.CONAME.trim().isEmpty()) {
                    Address = Address + mySysComp.CONAME;
                }
                if (!mySysComp.COBUSADDRESS1.trim().isEmpty()) {
                    // The trimmed text decides whether a separator is needed, so the joined
                    // address never starts with ", ".
                    if (Address.trim().isEmpty()) {
                        Address = Address + mySysComp.COBUSADDRESS1.trim();
                    } else {
                        Address = Address + ", " + mySysComp.COBUSADDRESS1.trim();
                    }
                }
                if (!mySysComp.COBUSADDRESS2.trim().isEmpty()) {
                    if (Address.trim().isEmpty()) {
                        Address = Address + mySysComp.COBUSADDRESS2.trim();
                    } else {
                        Address = Address + ", " + mySysComp.COBUSADDRESS2.trim();
                    }
                }
                if (!mySysComp.COBUSADDRESS3.trim().isEmpty()) {
                    if (Address.trim().isEmpty()) {
                        Address = Address + mySysComp.COBUSADDRESS3.trim();
                    } else {
                        Address = Address + ", " + mySysComp.COBUSADDRESS3.trim();
                    }
                }
                if (!mySysComp.COBUSADDRESS4.trim().isEmpty()) {
                    if (Address.trim().isEmpty()) {
                        Address = Address + mySysComp.COBUSADDRESS4.trim();
                    } else {
                        Address = Address + ", " + mySysComp.COBUSADDRESS4.trim();
                    }
                }
                if (!Address.trim().isEmpty()) {
                    Print.append("Address : ");
                    Print.append(Address.trim());
                    Print.append("\n");
                }
                if (!mySysComp.COPHONE.trim().isEmpty()) {
                    Print.append("Phone : ");
                    Print.append(mySysComp.COPHONE.trim());
                    Print.append("\n");
                }
                if (!mySysComp.COFAX.trim().isEmpty()) {
                    Print.append("Fax : ");
                    Print.append(mySysComp.COFAX.trim());
                    Print.append("\n");
                }
                if (!mySysComp.COEMAIL.trim().isEmpty()) {
                    Print.append("Email : ");
                    Print.append(mySysComp.COEMAIL.trim());
                    Print.append("\n");
                }
                if (!mySysComp.COREGNO.trim().isEmpty()) {
                    Print.append("Reg No : ");
                    Print.append(mySysComp.COREGNO.trim());
                    Print.append("\n");
                }
                if (!mySysComp.COVATNO.trim().isEmpty()) {
                    Print.append("VAT No : ");
                    Print.append(mySysComp.COVATNO.trim());
                    Print.append("\n");
                }
                Print.append(Utils.CharReplicate(LineChar, SplitLine));
                Print.append("\n");
                Print.append(PrinterCommands.V_ALIGN(0));
            }
            Print.append(PrinterCommands.RESET());
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return Print;
    }

    /**
     * Branch header like MyCompanyInfo, but the address is wrapped to SplitLine. Before each
     * address line is added, if the current text plus the new line would exceed SplitLine, the
     * current text is printed on its own line and a new one starts. The closing separator is
     * printed even for a null branch.
     */
    public static StringBuilder MyBranchInfo(SysBranch mySysBranch) {
        StringBuilder Print = new StringBuilder();
        try {
            String LineChar = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 42);
            int SplitLine = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 41));
            Print.append(PrinterCommands.RESET());
            if (mySysBranch != null) {
                Print.append(PrinterCommands.V_ALIGN(1));
                String Address = "";
                if (!mySysBranch.BRName.trim().isEmpty()) {
                    Address = Address + mySysBranch.BRName;
                }
                if (!mySysBranch.BRBusAddress1.trim().isEmpty()) {
                    // Example with SplitLine 32: the current "Main Branch" (11) plus "12 Long
                    // Industrial Road" (23) is 34, which exceeds 32. So "Main Branch" is printed
                    // alone, and the road starts the next line.
                    if ((Address.length() + mySysBranch.BRBusAddress1.length()) > SplitLine) {
                        Print.append(Utils.FullSizeString_END(Address.trim(), " ", SplitLine));
                        Print.append("\n");
                        Address = "";
                    }
                    if (Address.trim().isEmpty()) {
                        Address = Address + mySysBranch.BRBusAddress1.trim();
                    } else {
                        Address = Address + ", " + mySysBranch.BRBusAddress1.trim();
                    }
                }
                if (!mySysBranch.BRBusAddress2.trim().isEmpty()) {
                    if ((Address.length() + mySysBranch.BRBusAddress2.length()) > SplitLine) {
                        Print.append(Utils.FullSizeString_END(Address.trim(), " ", SplitLine));
                        Print.append("\n");
                        Address = "";
                    }
                    if (Address.trim().isEmpty()) {
                        Address = Address + mySysBranch.BRBusAddress2.trim();
                    } else {
                        Address = Address + ", " + mySysBranch.BRBusAddress2.trim();
                    }
                }
                if (!mySysBranch.BRBusAddress3.trim().isEmpty()) {
                    if ((Address.length() + mySysBranch.BRBusAddress3.length()) > SplitLine) {
                        Print.append(Utils.FullSizeString_END(Address.trim(), " ", SplitLine));
                        Print.append("\n");
                        Address = "";
                    }
                    if (Address.trim().isEmpty()) {
                        Address = Address + mySysBranch.BRBusAddress3.trim();
                    } else {
                        Address = Address + ", " + mySysBranch.BRBusAddress3.trim();
                    }
                }
                if (!mySysBranch.BRBusAddress4.trim().isEmpty()) {
                    if ((Address.length() + mySysBranch.BRBusAddress4.length()) > SplitLine) {
                        Print.append(Utils.FullSizeString_END(Address.trim(), " ", SplitLine));
                        Print.append("\n");
                        Address = "";
                    }
                    if (Address.trim().isEmpty()) {
                        Address = Address + mySysBranch.BRBusAddress4.trim();
                    } else {
                        Address = Address + ", " + mySysBranch.BRBusAddress4.trim();
                    }
                }
                if (!Address.trim().isEmpty()) {
                    Print.append(Utils.FullSizeString_END(Address.trim(), " ", SplitLine));
                    Print.append("\n");
                }
                if (!mySysBranch.BRTel.trim().isEmpty()) {
                    // Each contact line is passed through FullSizeString_END at SplitLine width;
                    // MyCompanyInfo appends its contact lines unchanged.
                    Print.append(Utils.FullSizeString_END("Phone : " + mySysBranch.BRTel.trim(), " ", SplitLine));
                    Print.append("\n");
                }
                if (!mySysBranch.BRFax.trim().isEmpty()) {
                    Print.append(Utils.FullSizeString_END("Fax : " + mySysBranch.BRFax.trim(), " ", SplitLine));
                    Print.append("\n");
                }
                if (!mySysBranch.BREmail.trim().isEmpty()) {
                    Print.append(Utils.FullSizeString_END("Email : " + mySysBranch.BREmail.trim(), " ", SplitLine));
                    Print.append("\n");
                }
                if (!mySysBranch.BRRegNo.trim().isEmpty()) {
                    Print.append(Utils.FullSizeString_END("Reg No : " + mySysBranch.BRRegNo.trim(), " ", SplitLine));
                    Print.append("\n");
                }
                if (!mySysBranch.BRVATNo.trim().isEmpty()) {
                    Print.append(Utils.FullSizeString_END("VAT No : " + mySysBranch.BRVATNo.trim(), " ", SplitLine));
                    Print.append("\n");
                }
                Print.append(PrinterCommands.V_ALIGN(0));
            }
            Print.append(PrinterCommands.RESET());
            Print.append(Utils.CharReplicate(LineChar, SplitLine));
            Print.append("\n");
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return Print;
    }

    /**
     * Builds the till cash-up report: title and branch header, till details, a float, cash, payout
     * and pickup summary, a three-column Expected/Counted/Variance table per tender, a total row,
     * payout details, a balance status, then feed and cut. Before anything is computed, the count
     * fields for transfers, cards, wallets, tenders 1–4 and cheques are set equal to their
     * expected amounts, so only cash can differ. The tillReport passed in is modified.
     */
    public StringBuilder MyTillReport(hubDB myDB, POSTillMaster tillReport, SysBranch mySysBranch, List<POSPayout> myPayouts) {
        StringBuilder Print = new StringBuilder();
        try {
            // Three equal columns of the line width, truncated: 48 characters gives 16 per column,
            // 32 gives 10.
            int Splits = (int) (SLIP_LINE_CHAR_TOTALS / 3.0);
            tillReport.TRANSFERSCOUNT = tillReport.TRANSFERS;
            tillReport.CREDITCARDSCOUNT = tillReport.CREDITCARDS;
            tillReport.WalletsCount = tillReport.Wallets;
            tillReport.TENDER1COUNT = tillReport.TENDERAMOUNT1;
            tillReport.TENDER2COUNT = tillReport.TENDERAMOUNT2;
            tillReport.TENDER3COUNT = tillReport.TENDERAMOUNT3;
            tillReport.TENDER4COUNT = tillReport.TENDERAMOUNT4;
            tillReport.CHEQUESCOUNT = tillReport.CHEQUES;
            double ROUNDING = tillReport.ROUNDINGUP + tillReport.ROUNDINGDOWN;
            double PICKUPS = tillReport.PICKUPS;
            double EXPECTED = tillReport.CASH + tillReport.CHEQUES + tillReport.CREDITCARDS + tillReport.Wallets + tillReport.VOUCHERS + tillReport.TENDERAMOUNT1 + tillReport.TENDERAMOUNT2 + tillReport.TENDERAMOUNT3 + tillReport.TENDERAMOUNT4;
            double COUNTED = tillReport.CASHCOUNT + tillReport.CHEQUESCOUNT + tillReport.CREDITCARDSCOUNT + tillReport.WalletsCount + tillReport.VOUCHERS + tillReport.TENDER1COUNT + tillReport.TENDER2COUNT + tillReport.TENDER3COUNT + tillReport.TENDER4COUNT;
            // Because the counts equal the amounts, COUNTED − EXPECTED reduces to CASHCOUNT −
            // CASH, so VARIANCE = CASHCOUNT − CASH + PICKUPS − PAYOUTS − OPENFLOAT. Example: CASH
            // 500, CASHCOUNT 620, PICKUPS 10, PAYOUTS 30 and OPENFLOAT 100 give 620 − 500 + 10 −
            // 30 − 100 = 0, so the till balances.
            double VARIANCE = (COUNTED + PICKUPS) - (EXPECTED + tillReport.PAYOUTS + tillReport.OPENFLOAT);
            // Only the cash variance adds rounding. Example: CASHCOUNT 99.5 with ROUNDINGUP 0.5
            // and ROUNDINGDOWN 0 against CASH 100 gives 0.
            double C_VARIANCE = (tillReport.CASHCOUNT + ROUNDING) - tillReport.CASH;
            double CC_VARIANCE = tillReport.CREDITCARDSCOUNT - tillReport.CREDITCARDS;
            double T_VARIANCE = tillReport.TRANSFERSCOUNT - tillReport.TRANSFERS;
            double W_VARIANCE = tillReport.WalletsCount - tillReport.Wallets;
            double T1_VARIANCE = tillReport.TENDER1COUNT - tillReport.TENDERAMOUNT1;
            double T2_VARIANCE = tillReport.TENDER2COUNT - tillReport.TENDERAMOUNT2;
            double T3_VARIANCE = tillReport.TENDER3COUNT - tillReport.TENDERAMOUNT3;
            double T4_VARIANCE = tillReport.TENDER4COUNT - tillReport.TENDERAMOUNT4;
            String TillStatus;
            // Compared exactly against 0.0, so any nonzero residue counts as over or short; the
            // final branch is reached only when VARIANCE is NaN.
            if (VARIANCE == 0.0d) {
                TillStatus = "BALANCES";
            } else if (VARIANCE > 0.0d) {
                TillStatus = "OVER By " + Utils.format2Decimal(VARIANCE);
            } else if (VARIANCE < 0.0d) {
                TillStatus = "SHORT By " + Utils.format2Decimal(VARIANCE);
            } else {
                TillStatus = "SHORT";
            }
            double floatOPEN = tillReport.OPENFLOAT;
            double floatCLOSE = tillReport.CLOSEFLOAT;
            Print.append(MySlipTitle("TILL CASH-UP REPORT", ""));
            Print.append(MyBranchInfo(mySysBranch));

            if (!tillReport.TILLNO.isEmpty()) {
                Print.append("Till : ");
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append(tillReport.TILLNO);
                Print.append("/");
                Print.append(tillReport.NAME);
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append(new String(PrinterCommands.nextLine(1)));
            }

            if (tillReport.CASHUPNO > 0) {
                Print.append("Cash up No. : ");
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append(tillReport.CASHUPNO);
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append(new String(PrinterCommands.nextLine(1)));
            }

            if (!tillReport.DATEOPEN.isEmpty()) {
                Print.append("Open Time : ");
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append(tillReport.DATEOPEN);
                Print.append(" ");
                Print.append(tillReport.TIMEOPEN);
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append(new String(PrinterCommands.nextLine(1)));
            }

            if (!tillReport.DATECLOSE.isEmpty()) {
                Print.append("Close Time : ");
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append(tillReport.DATECLOSE);
                Print.append(" ");
                Print.append(tillReport.TIMECLOSE);
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append(new String(PrinterCommands.nextLine(1)));
            }

            Print.append("Today : ");
            Print.append(new String(PrinterCommands.boldOn()));
            Print.append(GENESIS.DTO.format(new Date()));
            Print.append(new String(PrinterCommands.boldOff()));
            Print.append(new String(PrinterCommands.nextLine(1)));

            Print.append(PrinterCommands.V_ALIGN(1));
            Print.append(Utils.CharReplicate(SLIP_LINE_CHAR, SLIP_LINE_CHAR_TOTALS));
            Print.append("\n");
            Print.append(PrinterCommands.V_ALIGN(0));
            Print.append(PrinterCommands.RESET());
            // Summary labels are padded by hand to 17 characters and values are fitted to 12, so
            // these rows line up whatever the line width; the 17-space line below aligns its
            // underscores with the values.
            Print.append("Opening float  : ");
            Print.append(Utils.FullSizeString(Utils.format2Decimal(tillReport.OPENFLOAT), " ", 12));
            Print.append("\n");
            Print.append("CASH COUNT     : ");
            Print.append(Utils.FullSizeString("+" + Utils.format2Decimal(tillReport.CASHCOUNT), " ", 12));
            Print.append("\n");
            Print.append("PAYOUTS        : ");
            Print.append(Utils.FullSizeString("-" + Utils.format2Decimal(tillReport.PAYOUTS), " ", 12));
            Print.append("\n");
            Print.append("PICKUPS        : ");
            Print.append(Utils.FullSizeString("-" + Utils.format2Decimal(tillReport.PICKUPS), " ", 12));
            Print.append("\n");
            Print.append("Closing float  : ");
            Print.append(Utils.FullSizeString(Utils.format2Decimal(tillReport.CLOSEFLOAT), " ", 12));
            Print.append("\n");
            Print.append(new String(PrinterCommands.nextLine(1)));
            Print.append("                 ");
            Print.append(Utils.CharReplicate("_", 12));
            Print.append("\n");
            Print.append(PrinterCommands.V_ALIGN(1));
            Print.append(Utils.CharReplicate("-", SLIP_LINE_CHAR_TOTALS));
            Print.append("\n");
            Print.append(PrinterCommands.V_ALIGN(0));

            // Prints only when a count is positive; since the counts were copied from the amounts,
            // that means when any card, transfer or wallet amount is positive.
            if (tillReport.CREDITCARDSCOUNT > 0 || tillReport.TRANSFERSCOUNT > 0 || tillReport.WalletsCount > 0) {

                if (tillReport.CREDITCARDSCOUNT > 0) {
                    Print.append("CREDIT CARDS   : ");
                    Print.append(Utils.FullSizeString(Utils.format2Decimal(tillReport.CREDITCARDSCOUNT), " ", 12));
                    Print.append("\n");
                }

                if (tillReport.TRANSFERSCOUNT > 0) {
                    Print.append("TRANSFERS      : ");
                    Print.append(Utils.FullSizeString(Utils.format2Decimal(tillReport.TRANSFERSCOUNT), " ", 12));
                    Print.append("\n");
                }

                if (tillReport.WalletsCount > 0) {
                    Print.append("WALLET         : ");
                    Print.append(Utils.FullSizeString(Utils.format2Decimal(tillReport.WalletsCount), " ", 12));
                    Print.append("\n");
                }

                Print.append("                 ");
                Print.append(Utils.FullSizeString("_", " ", 12));
                Print.append("\n");
                Print.append("TOTAL COUNTED  : ");
                Print.append(Utils.FullSizeString(Utils.format2Decimal(COUNTED), " ", 12));
                Print.append("\n");
                Print.append(Utils.CharReplicate("-", SLIP_LINE_CHAR_TOTALS));
                Print.append("\n");
            }

            Print.append(new String(PrinterCommands.boldOn()));
            Print.append(Utils.FullSizeString_END("Expected", " ", Splits));
            Print.append(Utils.FullSizeString_END("Counted", " ", Splits));
            Print.append(Utils.FullSizeString_END("Variance", " ", Splits));
            Print.append("\n");
            Print.append(new String(PrinterCommands.boldOff()));
            Print.append(new String(PrinterCommands.boldOn()));
            Print.append("CASH :-");
            Print.append("\n");
            Print.append(new String(PrinterCommands.boldOff()));
            Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.CASH), " ", Splits));
            Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.CASHCOUNT), " ", Splits));
            Print.append(Utils.FullSizeString_END(Utils.format2Decimal(C_VARIANCE), " ", Splits));
            Print.append("\n");

            // The count is set from the amount again, which it already equals. So the Counted
            // column repeats Expected and the variance is 0; the wallet and transfer rows below
            // work the same way.
            if (tillReport.CREDITCARDS > 0) {
                tillReport.CREDITCARDSCOUNT = tillReport.CREDITCARDS;
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append("CREDIT CARDS :-");
                Print.append("\n");
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.CREDITCARDS), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.CREDITCARDSCOUNT), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(CC_VARIANCE), " ", Splits));
                Print.append("\n");
            }

            if (tillReport.Wallets > 0) {
                tillReport.WalletsCount = tillReport.Wallets;
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append("WALLETS :-");
                Print.append("\n");
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.Wallets), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.WalletsCount), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(W_VARIANCE), " ", Splits));
                Print.append("\n");
            }

            if (tillReport.TRANSFERS > 0) {
                tillReport.TRANSFERSCOUNT = tillReport.TRANSFERS;
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append("TRANSFERS :-");
                Print.append("\n");
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.TRANSFERS), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.TRANSFERSCOUNT), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(T_VARIANCE), " ", Splits));
                Print.append("\n");
            }

            // The caption is the description of the tender whose code is in GENESIS.BR_Param key
            // 10 (keys 11–13 for tenders 2–4). When myDB returns null, a numbered caption is used
            // instead.
            if (tillReport.TENDERAMOUNT1 > 0) {
                SysTender tender01 = myDB.getSysTender(tillReport.CO, Utils.Number_Map_String(GENESIS.BR_Param, 10));
                String CAPTION;
                if (tender01 != null) {
                    CAPTION = tender01.TENDERDESC;
                } else {
                    CAPTION = "TENDER #1 :-";
                }
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append(CAPTION.toUpperCase());
                Print.append("\n");
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.TENDERAMOUNT1), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.TENDER1COUNT), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(T1_VARIANCE), " ", Splits));
                Print.append("\n");
            }

            if (tillReport.TENDERAMOUNT2 > 0) {
                SysTender tender02 = myDB.getSysTender(tillReport.CO, Utils.Number_Map_String(GENESIS.BR_Param, 11));
                String CAPTION;
                if (tender02 != null) {
                    CAPTION = tender02.TENDERDESC;
                } else {
                    CAPTION = "TENDER #2 :-";
                }
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append(CAPTION.toUpperCase());
                Print.append("\n");
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.TENDERAMOUNT2), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.TENDER2COUNT), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(T2_VARIANCE), " ", Splits));
                Print.append("\n");
            }

            if (tillReport.TENDERAMOUNT3 > 0) {
                SysTender tender03 = myDB.getSysTender(tillReport.CO, Utils.Number_Map_String(GENESIS.BR_Param, 12));
                String CAPTION;
                if (tender03 != null) {
                    CAPTION = tender03.TENDERDESC;
                } else {
                    CAPTION = "TENDER #3 :-";
                }
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append(CAPTION.toUpperCase());
                Print.append("\n");
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.TENDERAMOUNT3), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.TENDER3COUNT), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(T3_VARIANCE), " ", Splits));
                Print.append("\n");
            }

            if (tillReport.TENDERAMOUNT4 > 0) {
                SysTender tender04 = myDB.getSysTender(tillReport.CO, Utils.Number_Map_String(GENESIS.BR_Param, 13));
                String CAPTION;
                if (tender04 != null) {
                    CAPTION = tender04.TENDERDESC;
                } else {
                    CAPTION = "TENDER #4 :-";
                }
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append(CAPTION.toUpperCase());
                Print.append("\n");
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.TENDERAMOUNT4), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(tillReport.TENDER4COUNT), " ", Splits));
                Print.append(Utils.FullSizeString_END(Utils.format2Decimal(T4_VARIANCE), " ", Splits));
                Print.append("\n");
            }
            Print.append(PrinterCommands.V_ALIGN(1));
            Print.append(Utils.CharReplicate("_", SLIP_LINE_CHAR_TOTALS));
            Print.append("\n");
            Print.append(PrinterCommands.V_ALIGN(0));
            Print.append(new String(PrinterCommands.boldOn()));
            Print.append("TOTAL");
            Print.append("\n");
            Print.append(new String(PrinterCommands.boldOff()));
            Print.append(Utils.FullSizeString_END(Utils.format2Decimal(EXPECTED), " ", Splits));
            Print.append(Utils.FullSizeString_END(Utils.format2Decimal(COUNTED), " ", Splits));
            // The total variance column is COUNTED − EXPECTED, which leaves out pickups, payouts
            // and float. With the example figures above it shows 120 while the status line says
            // the till balances.
            Print.append(Utils.FullSizeString_END(Utils.format2Decimal(COUNTED - EXPECTED), " ", Splits));
            Print.append("\n");
            Print.append(PrinterCommands.V_ALIGN(1));
            Print.append(Utils.CharReplicate(SLIP_LINE_CHAR, SLIP_LINE_CHAR_TOTALS));
            Print.append("\n");
            Print.append(PrinterCommands.V_ALIGN(0));
            Print.append(PrinterCommands.RESET());

            // myPayouts must not be null: a null list throws, is caught, and the report is
            // returned cut off before this section.
            if (!myPayouts.isEmpty()) {
                Print.append(new String(PrinterCommands.boldOn()));
                Print.append("EXPENSE DETAILS :-");
                Print.append("\n");
                Print.append(new String(PrinterCommands.boldOff()));
                Print.append(PrinterCommands.RESET());
                for (POSPayout paying : myPayouts) {
                    String DESC = paying.DETAILS;
                    String GLD = "[" + paying.PAYOUTCODE;
                    if (!paying.REFERENCE.isEmpty()) {
                        GLD = GLD + "/" + paying.REFERENCE;
                    }
                    GLD = GLD + "] " + DESC;
                    String AMT = Utils.format2Decimal(paying.AMOUNT);
                    // A payout goes on two lines, the label and then the amount after V_ALIGN(2),
                    // if label plus amount exceed the line width, the label is over 29 characters,
                    // or 29 plus the amount exceeds the width. Otherwise the label fitted to 29
                    // and the amount fitted to 16 share one line. Example at width 48: "[P01]
                    // Fuel" (10) and "150.00" (6) pass every check and print on one line.
                    if ((GLD.length() + AMT.length()) > SLIP_LINE_CHAR_TOTALS) {
                        Print.append(GLD);
                        Print.append("\n");
                        Print.append(PrinterCommands.V_ALIGN(2));
                        Print.append(AMT);
                        Print.append("\n");
                    } else {
                        if (GLD.length() > 29 || (29 + AMT.length()) > SLIP_LINE_CHAR_TOTALS) {
                            Print.append(GLD);
                            Print.append("\n");
                            Print.append(PrinterCommands.V_ALIGN(2));
                            Print.append(AMT);
                            Print.append("\n");
                        } else {
                            Print.append(Utils.FullSizeString_END(GLD, " ", 29));
                            Print.append(Utils.FullSizeString(AMT, " ", 16));
                            Print.append("\n");
                        }
                    }
                    Print.append(PrinterCommands.V_ALIGN(1));
                    Print.append(Utils.CharReplicate("*", SLIP_LINE_CHAR_TOTALS));
                    Print.append("\n");
                    Print.append(PrinterCommands.V_ALIGN(0));
                }
                Print.append(Utils.CharReplicate(SLIP_LINE_CHAR, SLIP_LINE_CHAR_TOTALS));
                Print.append("\n");
            }
            Print.append(new String(PrinterCommands.nextLine(1)));
            Print.append(PrinterCommands.V_ALIGN(1));
            // TillStatus from the variance check is centred across the full width, giving for
            // example "Till BALANCES".
            Print.append(Utils.FullSizeString_CENTER("Till " + TillStatus, " ", SLIP_LINE_CHAR_TOTALS));
            Print.append("\n");
            Print.append(PrinterCommands.V_ALIGN(0));
            Print.append(new String(PrinterCommands.nextLine(1)));
            Print.append(PrinterCommands.RESET());
            Print.append(PrinterCommands.V_ALIGN(1));
            Print.append(Utils.CharReplicate(SLIP_LINE_CHAR, SLIP_LINE_CHAR_TOTALS));
            Print.append("\n");
            Print.append(PrinterCommands.V_ALIGN(0));
            Print.append(PrinterCommands.V_ALIGN(1));
            Print.append("** END OF REPORT **");
            Print.append("\n");
            Print.append(PrinterCommands.V_ALIGN(0));
            Print.append(new String(PrinterCommands.nextLine(5)));
            Print.append(PrinterCommands.RESET());
            Print.append(PrinterCommands.CARRIAGE_RETURN()).append(PrinterCommands.chr(27)).append("P").append(PrinterCommands.chr(1));
            Print.append(PrinterCommands.CUT_PAPER());
            Print.append(PrinterCommands.RESET());
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return Print;
    }

    /**
     * Routes one slip to the transport named by PrinterTYPE, compared without regard to case:
     * SERIAL, BT, NET, USB or SUNMI, each returning its own status array. An unknown non-empty
     * type returns EX with a "Not Supported" message, and an empty type returns EX asking for
     * printer setup. A null type or slip throws inside the try and returns EX with the exception
     * message.
     */
    public SparseArray<String> Print(MyAppActivity APP, String PrinterTYPE, String PrintJOB_ID, StringBuilder SlipData) {
        try {
            switch (PrinterTYPE.toUpperCase()) {
                case "SERIAL":
                    return printSerial(SlipData.toString());
                case "BT":
                    // Bluetooth gets the slip bytes in the platform default charset, whereas the
                    // list form of BTPrintData encodes each job as Cp1252.
                    return BTPrintData(SlipData.toString().getBytes());
                case "NET":
                    return Print_Raw_Slip(SlipData.toString());
                case "USB":
                    return printUsb(PrintJOB_ID, SlipData.toString());
                case "SUNMI":
                    return Print_woyou_raw(SlipData.toString());
            }
            if (!PrinterTYPE.isEmpty()) {
                SparseArray<String> MES = new SparseArray<>();
                MES.put(0, "EX");
                MES.put(1, "Printer[" + PrinterTYPE + "] Not Supported!!");
                return MES;
            }
            SparseArray<String> MES = new SparseArray<>();
            MES.put(0, "EX");
            MES.put(1, "Please Setup Printer");
            return MES;
        } catch (Exception err) {
            SparseArray<String> MES = new SparseArray<>();
            MES.put(0, "EX");
            MES.put(1, err.getMessage());
            return MES;
        }
    }

}
