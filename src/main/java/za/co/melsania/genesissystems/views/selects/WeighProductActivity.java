/*
 * Weighs a trolley item on a USB HID scale and returns the priced line to the calling screen.
 * onCreate reads the item, debtor and VAT indicator from the launching intent. SetupPage then
 * finds the saved scale by product and vendor ID and asks for USB permission, and the permission
 * broadcast reaches usbReceiver, which opens the device and starts a main-thread poll. Each packet
 * is taken by the first of three parsers that accepts it and becomes grossWeight;
 * updateWeightDisplay derives netWeight, reprices CURRENT_ITEM through CalcItem and redraws the
 * details. SaveRecord asks the user to confirm the weight and returns the item, net weight and
 * tare as the activity result, while a Presentation on a second display and a scale setup dialog
 * run alongside.
 */
package za.co.melsania.genesissystems.views.selects;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.printers.usb.UsbConnection;
import za.co.melsania.genesissystems.control.printers.usb.UsbPrintersConnections;
import za.co.melsania.genesissystems.control.serialports.SerialPortFinder;
import za.co.melsania.genesissystems.model.AppParam;
import za.co.melsania.genesissystems.model.DEBMaster;
import za.co.melsania.genesissystems.model.PriceGrid;
import za.co.melsania.genesissystems.model.TrolleyItem;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.spFileAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spUsbDevices;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * Screen state is spread across the fields below: the USB handles set by openUSBConnection, the
 * weights written by the parsers and tare methods, and the item data read in DB_INI and changed in
 * place by CalcItem.
 */
public class WeighProductActivity extends MyAppActivity {

    /**
     * Both the permission PendingIntent in SetupPage and the receiver filter in setUSBPermissions
     * use this action string, so the two must stay identical or the grant broadcast never reaches
     * usbReceiver.
     */
    private final static String ACTION_USB_PERMISSION = "za.co.melsania.genesissystems.USB_PERMISSION";
    //region Variables
    private MyAppActivity curActivity = null;
    private FloatingActionMenu vwActions;
    private TextView txtNet, txtTare, txtWeight, txtStatus;
    private FloatingActionButton btnScaleRead;

    // USB
    private UsbManager usbManager;
    /**
     * Holds the scale device, resolved from the saved product ID (setting 66) and vendor ID
     * (setting 67) or taken from the permission broadcast.
     */
    private UsbDevice currentUSBScale;
    /**
     * Opened in openUSBConnection; readData only transfers while both this and usbEndpointIn are
     * non-null, and disconnectScale sets it back to null.
     */
    private UsbDeviceConnection usbConnection;
    /**
     * Always interface 0 of the device; released and closed together with usbConnection.
     */
    private UsbInterface usbInterface;
    /**
     * The first IN endpoint found on interface 0; its max packet size sets the read buffer size in
     * readData.
     */
    private UsbEndpoint usbEndpointIn;
    private static final int INTERFACE_NUM = 0;
    private static final int REPORT_LENGTH = 6;
    private static final int MAX_REPORT_LENGTH = 16;
    /**
     * Delay between polls. Because the handler runs on the main looper, each bulkTransfer can hold
     * the UI thread for up to TIMEOUT_MS while it waits for a packet.
     */
    private static final int POLL_INTERVAL_MS = 200;
    private static final int TIMEOUT_MS = 500;

    // Scale Handling Variables
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * currentWeight_gram is always in grams. grossWeight, tareOffset and netWeight are in the
     * display unit: grams when WeightType is "G", otherwise grams divided by 1000. For example,
     * 2500 g gives a gross of 2500 or 2.5.
     */
    private double currentWeight_gram = 0, tareOffset = 0, grossWeight, netWeight;
    /**
     * WeightType comes from setting 75 in onCreate and is shown lowercased as the unit label.
     * VATIndicator "E" makes CalcItem use the exclusive price; any other value uses the inclusive
     * one. An intent extra can replace it.
     */
    private String WeightType = "G", VATIndicator = "I";
    /**
     * ReadData gates parseScaleData; isStable is set by each parser and decides whether the net
     * weight is drawn in the accent colour or in red.
     */
    private boolean isConnected = false, isStable = false, ReadData = true;
    /**
     * Copy of the bytes from the last successful transfer, trimmed to the length the transfer
     * returned.
     */
    private byte[] lastRawData = new byte[0];

    // Database Variables
    hubDB myDB;
    private LOCAL_SESSION session;
    TextView txtHeader;
    private stockDB STKDB;
    private accountDB ACCDB;
    private Button btnDone;
    private View vwDisplay;
    private TextView txtDisplay;
    UsbPrintersConnections usbScaleConnections;
    com.github.clans.fab.FloatingActionButton subSetupTare;
    com.github.clans.fab.FloatingActionButton subResetTare;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    private SubDisplayActivity presentation;
    /**
     * Overwritten in onCreate from setting 904 before SetupSecondaryDisplay runs, so the default
     * only matters if that lookup throws.
     */
    private boolean activate_secondary_screen = true;

    /**
     * Both are read from intent extras in DB_INI and returned as extras on confirmation;
     * CURRENT_ITEM is changed in place by CalcItem on every reading.
     */
    private DEBMaster curDebtor;
    private TrolleyItem CURRENT_ITEM;
    //endregion
    void Out() {
        // Finishes without calling setResult, so the caller receives Android's default
        // RESULT_CANCELED. The back button, the Android 13+ back callback and the header back
        // button all route here.
        curActivity.finish();
    }

    /**
     * Shows a Presentation on the second display when the feature is on. It also keeps that
     * Presentation on the right display and removes it when only the built-in display is left.
     */
    void SetupSecondaryDisplay() {
        if (activate_secondary_screen) {
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();

                // With more than one display, the entry at index 1 is treated as the external
                // screen.
                if (displays.length > 1) {

                    // The listener keeps the Presentation content current when displays are added,
                    // removed or changed after this first setup.
                    registerDisplayListener();

                    Display externalDisplay = displays[1];

                    if (presentation == null) {
                        presentation = new SubDisplayActivity(this, externalDisplay);
                        presentation.show();
                    } else {
                        // A Presentation is tied to the Display it was built for, so a different
                        // display ID means dismissing it and building a new one.
                        Display currentDisplay = presentation.getDisplay();
                        if (currentDisplay.getDisplayId() != externalDisplay.getDisplayId()) {
                            presentation.dismiss();

                            presentation = new SubDisplayActivity(this, externalDisplay);
                            presentation.show();
                        }
                    }
                } else {

                    // Only one display: dismiss and clear the reference so a later call builds a
                    // fresh Presentation.
                    if (presentation != null) {
                        presentation.dismiss();
                        presentation = null;
                    }
                }
            }
        }
    }

    /**
     * Each step has its own try, so a failure while dismissing still lets the listener be
     * unregistered.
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
     * A null handler makes DisplayManager call back on the looper of the registering thread, here
     * the main thread, because onCreate starts this chain.
     */
    private void registerDisplayListener() {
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

        displayManager.registerDisplayListener(displayListener, null);
    }

    /**
     * Only refreshes what is shown: the title, the optional image and the LCD lines. It does not
     * move the Presentation to another display, and it runs on every add, remove or change event.
     */
    private void updateDisplays() {
        try {
            if (GENESIS.CurrentProfile != null) {
                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {

                            // The title carries the profile name and shop code as HTML; the image
                            // is only pushed when setting 905 is "Y".
                            String Title = "Welcome To " + GENESIS.CurrentProfile.Name;
                            Title += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                            presentation.updateTitle(Utils.fromHtml(Title));
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y"))
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            presentation.show();

                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }
                // The LCD gets two lines with the shop code when a profile is loaded, and a single
                // "Welcome" line otherwise.
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE});
            } else {
                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {

                            presentation.updateTitle(Utils.fromHtml("Welcome"));
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y"))
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            presentation.show();

                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Sets the header text and sends the back button to Out.
     */
    void loadHeader_Controls() {
        Button btnBack;
        btnBack = findViewById(R.id.btnBack);

        txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("<b>Weigh Items</b>"));
        btnBack.setOnClickListener(v -> Out());
    }

    /**
     * Needs session and curActivity, so onCreate calls it only after both are set; a result with
     * status "xx" runs it again. A missing extra leaves the field as it was, and a null
     * CURRENT_ITEM makes CalcItem do nothing and RefreshMethod hide the details.
     */
    void DB_INI() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("TROLLEYITEM")) {
                CURRENT_ITEM = (TrolleyItem) extras.get("TROLLEYITEM");
            }
            if (extras.containsKey("DEBTOR")) {
                curDebtor = (DEBMaster) extras.get("DEBTOR");
            }
            if (extras.containsKey("VATINDICATOR")) {
                VATIndicator = extras.getString("VATINDICATOR");
            }
        }
        // When GENESIS reports that it needs a restart, it is initialised again with this
        // session's app ID and module, and local parameters are reloaded.
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);
        }
    }

    void CloseActions() {
        vwActions.close(true);
    }

    /**
     * Finds the views and wires the floating actions and buttons, then ends with SetupPage, which
     * starts the scale lookup.
     */
    void loadMain_Controls() {

        vwActions = findViewById(R.id.vwActions);
        subSetupTare = findViewById(R.id.subSetupTare);
        subSetupTare.setOnClickListener(v -> setTare());
        subResetTare = findViewById(R.id.subResetTare);
        subResetTare.setOnClickListener(v -> resetTare());

        com.github.clans.fab.FloatingActionButton subScaleDevice = findViewById(R.id.subScaleDevice);
        subScaleDevice.setOnClickListener(v -> actSettingScale());

        // Views
        txtStatus = findViewById(R.id.txtStatus);
        txtNet = findViewById(R.id.txtNet);
        txtTare = findViewById(R.id.txtTare);
        txtWeight = findViewById(R.id.txtWeight);
        txtDisplay = findViewById(R.id.txtDisplay);
        vwDisplay = findViewById(R.id.vwDisplay);

        btnScaleRead = findViewById(R.id.btnScaleRead);
        // The read button is shown at the start of openUSBConnection and hidden once the interface
        // is claimed. It sends the init command, then starts polling.
        btnScaleRead.setOnClickListener(v -> {
            CloseActions();
            initializeScale();
            startReading();
        });
        btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(v -> SaveRecord());
        SetupPage();
    }

    /**
     * Builds the detail HTML from CURRENT_ITEM. Empty strings and zero amounts are left out, but
     * Line Total is always shown.
     */
    void RefreshMethod() {
        String Label_Color = Utils.getColorHex(curActivity, R.color.colorAccent);
        if (CURRENT_ITEM != null) {
            vwDisplay.setVisibility(View.VISIBLE);
            StringBuilder DetailsToDisplay = new StringBuilder();

            DetailsToDisplay.append("<font color='").append(Label_Color).append("'>Stock Code:</font> <b>").append(CURRENT_ITEM.StockCode).append("</b><br>");

            if (!CURRENT_ITEM.LinkCode.isEmpty())
                DetailsToDisplay.append("<font color='").append(Label_Color).append("'>Link Code:</font> <b>").append(CURRENT_ITEM.LinkCode).append("</b><br>");

            if (!CURRENT_ITEM.Barcode.isEmpty())
                DetailsToDisplay.append("<font color='").append(Label_Color).append("'>Barcode:</font> <b>").append(CURRENT_ITEM.Barcode).append("</b><br>");

            if (!CURRENT_ITEM.Description1.isEmpty())
                DetailsToDisplay.append("<font color='").append(Label_Color).append("'>Description 1:</font> <b>").append(CURRENT_ITEM.Description1).append("</b><br>");

            if (!CURRENT_ITEM.Description2.isEmpty())
                DetailsToDisplay.append("<font color='").append(Label_Color).append("'>Description 2:</font> <b>").append(CURRENT_ITEM.Description2).append("</b><br>");

            if (CURRENT_ITEM.CostExcl != 0)
                DetailsToDisplay.append("<font color='").append(Label_Color).append("'>Cost Excl.:</font> <b>").append(Utils.format2Decimal(CURRENT_ITEM.CostExcl)).append("</b><br>");

            if (CURRENT_ITEM.CostIncl != 0)
                DetailsToDisplay.append("<font color='").append(Label_Color).append("'>Cost Incl.:</font> <b>").append(Utils.format2Decimal(CURRENT_ITEM.CostIncl)).append("</b><br>");

            if (CURRENT_ITEM.Excl != 0)
                DetailsToDisplay.append("<font color='").append(Label_Color).append("'>Selling Excl.:</font> <b>").append(Utils.format2Decimal(CURRENT_ITEM.Excl)).append("</b><br>");

            if (CURRENT_ITEM.Incl != 0)
                DetailsToDisplay.append("<font color='").append(Label_Color).append("'>Selling Incl.:</font> <b>").append(Utils.format2Decimal(CURRENT_ITEM.Incl)).append("</b><br>");

            DetailsToDisplay.append("<h3><font color='").append(Label_Color).append("'>Line Total:</font> <b>").append(Utils.format2Decimal(CURRENT_ITEM.LineTotal)).append("</h3>");
            txtDisplay.setText(Utils.fromHtml(DetailsToDisplay.toString()));
        } else {
            vwDisplay.setVisibility(View.GONE);
        }
    }

    /**
     * Reprices the item for the current net weight. For example, a net of 1.25 becomes Quantity
     * 1.25, and the price grid is then searched for that quantity.
     */
    void CalcItem() {
        if (CURRENT_ITEM != null) {
            CURRENT_ITEM.Quantity = netWeight;
            // The VAT rate is looked up from the VAT code only when the item carries none.
            if (CURRENT_ITEM.VATRate == 0)
                CURRENT_ITEM.VATRate = Utils.sld_GetVATRate(myDB, CURRENT_ITEM.VATCode);
            // The shared price grid is emptied first, so the lowest-price pick below only sees
            // rows that LoadStockPrice adds for this item. It is emptied even for M and X items.
            GENESIS.PRICEGRID.clear();
            // Stock types M and X skip the price lookup and keep their current Price; only
            // rounding and the line total apply to them.
            if (!(CURRENT_ITEM.StockType.equalsIgnoreCase("M") || CURRENT_ITEM.StockType.equalsIgnoreCase("X"))) {
                // An empty UUID falls back to LinkCode, and to StockCode when LinkCode is empty
                // too.
                if (CURRENT_ITEM.UUID.isEmpty()) {
                    CURRENT_ITEM.UUID = CURRENT_ITEM.LinkCode;
                    if (CURRENT_ITEM.UUID.isEmpty())
                        CURRENT_ITEM.UUID = CURRENT_ITEM.StockCode;
                }
                GENESIS.LoadStockPrice(curActivity, myDB, STKDB, CURRENT_ITEM, curDebtor);
                // The net weight is passed as both quantity bounds, so the grid row chosen is the
                // one that applies to exactly this weight.
                PriceGrid priceGrid = Utils.spg_PickLowestPrice(CURRENT_ITEM.Quantity, CURRENT_ITEM.Quantity);
                if (priceGrid != null) {
                    CURRENT_ITEM.Incl = priceGrid.PriceIncl;
                    CURRENT_ITEM.Excl = priceGrid.PriceExcl;
                    if (VATIndicator.equalsIgnoreCase("E"))
                        CURRENT_ITEM.Price = CURRENT_ITEM.Excl;
                    else
                        CURRENT_ITEM.Price = CURRENT_ITEM.Incl;

                    CURRENT_ITEM.DEBDeal = priceGrid.DebDeal;
                    CURRENT_ITEM.PromotionNo = priceGrid.PromoNo;
                    CURRENT_ITEM.PromotionCode = priceGrid.Code;

                    CURRENT_ITEM.FreeStockCode = priceGrid.FreeStCode;
                    CURRENT_ITEM.FreeLinkCode = priceGrid.FreeLCode;
                    CURRENT_ITEM.FreeDescription01 = priceGrid.FreeDescr;
                    CURRENT_ITEM.FreePerQty = priceGrid.FreePer;
                    CURRENT_ITEM.FreeQuantity = priceGrid.FreeQty;

                    // The checks below run in order with no else, so when more than one matches,
                    // the last match sets PromotionType. A code that matches none leaves Promotion
                    // at "N".
                    CURRENT_ITEM.Promotion = "N";
                    // Prefix checks use regionMatches so short promotion codes do not throw
                    if (CURRENT_ITEM.PromotionCode.equalsIgnoreCase("DDEAL")) {
                        CURRENT_ITEM.PromotionType = "D";
                        CURRENT_ITEM.Promotion = "Y";
                    }
                    if (CURRENT_ITEM.PromotionCode.regionMatches(true, 0, "CONT", 0, 4)) {
                        CURRENT_ITEM.PromotionType = "C";
                        CURRENT_ITEM.Promotion = "Y";
                    }
                    if (CURRENT_ITEM.PromotionCode.equalsIgnoreCase("PROMO")) {
                        CURRENT_ITEM.PromotionType = "P";
                        CURRENT_ITEM.Promotion = "Y";
                    }
                    if (CURRENT_ITEM.PromotionCode.regionMatches(true, 0, "SELL", 0, 4)) {
                        CURRENT_ITEM.PromotionType = "S";
                        CURRENT_ITEM.Promotion = "Y";
                    }
                    if (CURRENT_ITEM.PromotionCode.regionMatches(true, 0, "CSTP", 0, 4)) {
                        CURRENT_ITEM.PromotionType = "T";
                        CURRENT_ITEM.Promotion = "Y";
                    }
                    if (CURRENT_ITEM.PromotionCode.regionMatches(true, 0, "DEP", 0, 3)) {
                        CURRENT_ITEM.PromotionType = "E";
                        CURRENT_ITEM.Promotion = "Y";
                    }
                    if (CURRENT_ITEM.PromotionCode.regionMatches(true, 0, "ITM", 0, 3)) {
                        CURRENT_ITEM.PromotionType = "I";
                        CURRENT_ITEM.Promotion = "Y";
                    }

                }
            }
            // Setting 45 gives the rounding rule, and "4" is used when it is empty; the rounded
            // Price feeds CalcItem's last step, the line total.
            String Rounding = Utils.Number_Map_String(GENESIS.CO_Param, 45);
            if (Rounding.isEmpty()) {
                Rounding = "4";
            }
            CURRENT_ITEM.Price = Utils.sld_Price_Rounding(CURRENT_ITEM.Price, Rounding);
            Utils.CalculateLineTotal_LITE(CURRENT_ITEM);
        }
    }

    /**
     * Registers usbReceiver for ACTION_USB_PERMISSION so the broadcast from requestPermission
     * reaches it; onDestroy unregisters it.
     */
    private void setUSBPermissions() {
        try {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            registerReceiver(usbReceiver, filter);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weigh_product);
        try {
            Binding();
            curActivity = this;
            session = new LOCAL_SESSION(this);

            myDB = new hubDB(this);
            STKDB = new stockDB(this);
            ACCDB = new accountDB(this);

            DB_INI();

            // Used only by the setup dialog to list the USB devices that are currently attached.
            usbScaleConnections = new UsbPrintersConnections(curActivity);
            activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y");

            SetupSecondaryDisplay();
            loadHeader_Controls();
            loadMain_Controls();

            // WeightType and the stored tare are read after loadMain_Controls, but no reading can
            // arrive before onCreate returns, so both are set before the first weight is parsed.
            WeightType = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 75);

            String TareVal = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 76);
            tareOffset = Utils.String2Double(TareVal);

            // SetupPage has already been started above, but its result is delivered through the
            // main thread scheduler after onCreate returns, so usbManager and the receiver
            // registered next are in place when permission is requested.
            usbManager = curActivity.getSystemService(UsbManager.class);
            setUSBPermissions();
         } catch (Exception e) {
            e.fillInStackTrace();
            dlg.ErrorDialog(e.getMessage());
        }
        RegisterRabbitMQ();
        try {
            // On Android 13 and later, predictive back goes through this dispatcher callback
            // rather than onBackPressed, so it is pointed at Out as well.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                OnBackInvokedDispatcher dispatcher = this.getOnBackInvokedDispatcher();
                dispatcher.registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::Out
                );
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Out();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1 || requestCode == 100) {
            try {

                // Initialize flag to check if all perms are granted.
                boolean allPermsGranted = true;
                StringBuilder message = new StringBuilder();
                int deniedCount = 0;
                // Loop through the grant results and number each denied permission.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermsGranted = false;
                        deniedCount++;
                        message.append(deniedCount).append(" - <b>").append(permissions[i]).append("</b><br>");
                    }
                }

                if (!allPermsGranted) {
                    // Closing the dialog opens this app's system settings page and finishes the
                    // screen, so the user can grant the permissions there.
                    dlg.ErrorDialog(false, "<h2><font color='#ff0000'>Permission Required!</font></h2><br/>" + message, new DialogUtils.DialogListenerCallback() {
                        @Override
                        public void onClose() {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            curActivity.finish();
                        }

                        @Override
                        public void onError(Throwable err) {
                        }
                    });
                }
            } catch (Exception ex) {
                dlg.ErrorDialog(ex.getMessage());
            }
        }
    }

    /**
     * Shows a busy view and resolves the scale on an IO thread, then handles the outcome on the
     * main thread.
     */
    protected void SetupPage() {
        dlg.StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> arr = new SparseArray<String>();
            try {
                // Resolves only when no device is held yet; usbReceiver resolves again from the
                // saved IDs once the grant arrives.
                if (currentUSBScale == null)
                    currentUSBScale = Utils.getUSB_Device(curActivity, Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 66), Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 67));
                // Key 0 carries the status ("0" for success or "E-0006" on failure) and key 1 the
                // message to show.
                arr.put(0, "0");
                arr.put(1, "Ready!!");
            } catch (Exception e) {
                e.fillInStackTrace();
                arr.put(0, "E-0006");
                arr.put(1, e.getMessage());
            }
            return arr;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(SparseArray<String> sp) {
                        dlg.StatusView(false, "");
                        try {
                            // Done stays hidden until openUSBConnection claims the interface.
                            btnDone.setVisibility(View.GONE);
                            String status = Utils.Number_Map_String(sp, 0);
                            String msg = Utils.Number_Map_String(sp, 1);

                            if (!status.isEmpty()) {
                                if (status.equalsIgnoreCase("0")) {
                                    if (currentUSBScale != null) {
                                        // The user's answer comes back as an ACTION_USB_PERMISSION
                                        // broadcast, which usbReceiver handles.
                                        PendingIntent permissionIntent = PendingIntent.getBroadcast(curActivity, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                                        usbManager.requestPermission(currentUSBScale, permissionIntent);
                                    } else {
                                        // No saved device matched an attached one, so the setup
                                        // dialog opens to let the user pick a scale.
                                        actSettingScale();
                                    }
                                } else {
                                    dlg.ErrorDialog(msg);
                                }
                            } else {
                                dlg.ErrorDialog(msg);
                            }
                        } catch (Exception ex) {
                            dlg.ErrorDialog(ex.getMessage());
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                        btnDone.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {

                    }

                });
    }

    /**
     * Shows a yes/no confirmation of the net weight.
     */
    protected void SaveRecord() {

        // Parsing is paused here. Only the No or close button, or an exception while building the
        // dialog, sets ReadData back to true.
        ReadData = false;
        try {
            final GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_query);
            TextView title = dialog.findViewById(R.id.title);
            TextView txtMessage = dialog.findViewById(R.id.message);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> {
                dialog.dismiss();
                ReadData = true;
            });

            Button btnYes = dialog.findViewById(R.id.btnYes);
            Button btnNo = dialog.findViewById(R.id.btnNo);

            btnNo.setOnClickListener(v -> {
                dialog.dismiss();
                ReadData = true;
            });
            // Yes puts the status, the repriced item, the debtor, the VAT indicator, the net
            // weight and the tare into the result, sets RESULT_OK and finishes.
            btnYes.setOnClickListener(v -> {
                try {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "0");
                    returnIntent.putExtra("TROLLEYITEM", CURRENT_ITEM);
                    returnIntent.putExtra("DEBTOR", curDebtor);
                    returnIntent.putExtra("VATINDICATOR", VATIndicator);
                    returnIntent.putExtra("NET_WEIGHT", netWeight);
                    returnIntent.putExtra("TARE", tareOffset);
                    setResult(Activity.RESULT_OK, returnIntent);
                    curActivity.finish();
                } catch (Exception e) {
                    Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            });
            btnNo.setText(getString(R.string.no));
            btnYes.setText(getString(R.string.yes));
            title.setText(Utils.fromHtml("Weight"));
            // The unit label is WeightType lowercased, matching the labels drawn by
            // updateWeightDisplay.
            String Message = "<h2>Net weight is <font color='#ff0000'><b>" + Utils.formatWeight(netWeight) + " <small>" + WeightType.toLowerCase() + "</small></b></font></h2><br/><br/>Are you happy with the weight?";
            txtMessage.setText(Utils.fromHtml(Message));
            dialog.show();
        } catch (Exception ex) {
            ex.fillInStackTrace();
            ReadData = true;
        }
    }

    private boolean isScaleDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            int interfaceClass = device.getInterface(i).getInterfaceClass();
            if (interfaceClass == UsbConstants.USB_CLASS_HID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the device, finds its IN endpoint, claims the interface and starts polling. A null
     * device hides the Done, read and tare controls and marks the scale as disconnected.
     */
    private void openUSBConnection(UsbDevice device) {

        try {
            if (device != null) {

                // The read button is shown before the steps that may return early, so the user
                // still has a way to retry.
                btnScaleRead.setVisibility(View.VISIBLE);
                // Open USB connection
                usbConnection = usbManager.openDevice(device);
                if (usbConnection == null) {
                    Log.e("Scan-Test", "Failed to open USB connection");
                    isConnected = false;
                    btnDone.setVisibility(View.VISIBLE);
                    return;
                }

                // Find the IN endpoint on interface 0
                usbInterface = device.getInterface(0);
                int interfaceCount = usbInterface.getEndpointCount();
                for (int i = 0; i < interfaceCount; i++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        usbEndpointIn = endpoint;
                        break;
                    }
                }

                // With no IN endpoint, the connection is closed and the method returns without
                // changing isConnected or any button.
                if (usbEndpointIn == null) {
                    usbConnection.releaseInterface(usbInterface);
                    usbConnection.close();
                    return;
                }

                // Claim interface
                if (!usbConnection.claimInterface(usbInterface, true)) {
                    Log.e("Scan-Test", "Failed to claim interface");
                    usbConnection.close();
                    isConnected = false;
                    btnDone.setVisibility(View.VISIBLE);
                    return;
                }

                // On success, Done and both tare actions appear and the read button hides; the
                // display is drawn once before the first poll.
                isConnected = true;
                btnDone.setVisibility(View.VISIBLE);
                btnScaleRead.setVisibility(View.GONE);

                subResetTare.setVisibility(View.VISIBLE);
                subSetupTare.setVisibility(View.VISIBLE);

                updateWeightDisplay();

                // Start reading
                startReading();
            } else {
                isConnected = false;
                btnDone.setVisibility(View.GONE);
                btnScaleRead.setVisibility(View.GONE);
                subResetTare.setVisibility(View.GONE);
                subSetupTare.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnectScale();
        unregisterReceiver(usbReceiver);
        CloseSecondaryDisplay();
    }

    /**
     * The buffer is sized to the endpoint's max packet size. bulkTransfer returns the byte count,
     * or a negative value on timeout or error, and only positive counts reach the parser.
     */
    private void readData() {

        try {
            if (usbConnection != null && usbEndpointIn != null) {
                byte[] buffer = new byte[usbEndpointIn.getMaxPacketSize()];
                int length = usbConnection.bulkTransfer(usbEndpointIn, buffer,
                        buffer.length, TIMEOUT_MS);
                if (length > 0) {
                    lastRawData = Arrays.copyOf(buffer, length);
                    parseScaleData(lastRawData);
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Formats are tried in a fixed order, and a packet is taken by the first parser that returns
     * true. While ReadData is false, packets are still read but dropped here.
     */
    private void parseScaleData(byte[] rawData) {

        if (ReadData) {
            // Try different parsing methods

            if (!tryStandardFormat(rawData)) {
                if (!tryHidFormat(rawData)) {
                    if (!trySimpleFormat(rawData)) {
                        // No format matched
                        isStable = false;
                        txtStatus.setText(Utils.fromHtml("<small>Unknown data Format</small>"));
                        txtStatus.setTextColor(getColor(R.color.colorRed));

                    }
                }
            }
        }
    }

    /**
     * Needs at least six bytes and a unit byte of 0x02 at index 2; anything else falls through to
     * the HID parser.
     */
    private boolean tryStandardFormat(byte[] data) {
        // Try the standard format
        if (data.length >= 6) {
            try {
                isStable = (data[1] == 0x04); // Stable when status = 0x04
                // Little-endian 16-bit value: data[4]=0x34 and data[5]=0x12 give 0x1234 = 4660 g.
                // The maximum is 65535.
                int rawWeight = ((data[5] & 0xFF) << 8) | (data[4] & 0xFF);
                if (data[2] == 0x02) { // Weight unit field
                    // The raw value is grams. With WeightType "G", 4660 stays 4660; with any other
                    // type it becomes 4.66.
                    currentWeight_gram = rawWeight;
                    if (WeightType.equalsIgnoreCase("G"))
                        grossWeight = currentWeight_gram;
                    else
                        grossWeight = currentWeight_gram / 1000d;

                    // This already runs on the UI thread, and runOnUiThread executes the action at
                    // once in that case.
                    runOnUiThread(this::updateWeightDisplay);
                    txtStatus.setText(Utils.fromHtml("<small>Standard Format</small>"));
                    txtStatus.setTextColor(getColor(R.color.colorGreen));
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Reads the weight big-endian from bytes 2 and 3. For example, 0x01 then 0xF4 gives 500 g.
     */
    private boolean tryHidFormat(byte[] data) {
        // Try the simpler HID format
        if (data.length >= 6) {
            try {
                // Only bit 2 of byte 1 is tested, so a status byte of 0x05 or 0x0C also counts as
                // stable.
                isStable = ((data[1] & 0x04) != 0); // Stable when bit 2 is set
                int rawWeight = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                // Byte 4 must be 0x00 or 0x0B; any other value makes this parser return false.
                if (data[4] == 0x00 || data[4] == 0x0B) {
                    currentWeight_gram = rawWeight;
                    if (WeightType.equalsIgnoreCase("G"))
                        grossWeight = currentWeight_gram;
                    else
                        grossWeight = currentWeight_gram / 1000d;
                    runOnUiThread(this::updateWeightDisplay);
                    txtStatus.setText(Utils.fromHtml("<small>HID Format</small>"));
                    txtStatus.setTextColor(getColor(R.color.colorGreen));
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Returns true whenever no exception is thrown, even when nothing is parsed. The display only
     * changes when both a number and a unit are found.
     */
    private boolean trySimpleFormat(byte[] data) {
        // Try a very simple text format, e.g. "1.234kg"
        try {
            // The bytes are decoded with the platform default charset, and surrounding whitespace
            // is trimmed.
            String str = new String(data).trim();

            // A reading that starts with "U" or "u" is treated as unstable; anything else counts
            // as stable.
            isStable = !str.startsWith("U") && !str.startsWith("u");
            // The stripped string only tests whether any digit, dot or minus is present; the value
            // itself is read again from the full text below.
            str = str.replaceAll("[^0-9.-]", ""); // Remove non-numeric except decimal point and minus
            if (!str.isEmpty()) {
                // The unit letters must directly follow the number. "1.234kg" gives "kg", but
                // "1.234 kg" gives an empty unit, so no weight is taken.
                String measurement_type = getMeasurementUnitFromText(new String(data).trim());
                if (!measurement_type.isEmpty()) {
                    // For "1.234kg" this gives 1.234, which Convert2gram turns into 1234 g.
                    double value = getNumberFromText(new String(data).trim());
                    currentWeight_gram = Convert2gram(value, measurement_type);
                    if (WeightType.equalsIgnoreCase("G"))
                        grossWeight = currentWeight_gram;
                    else
                        grossWeight = currentWeight_gram / 1000d;
                    runOnUiThread(this::updateWeightDisplay);
                    txtStatus.setText(Utils.fromHtml("<small>Simple Format</small>"));
                    txtStatus.setTextColor(getColor(R.color.colorGreen));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first unsigned number in the text, or 0 when there is none. A leading minus is
     * not captured, so "-0.5kg" reads as 0.5.
     */
    private double getNumberFromText(String str) {
        try {
            Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");
            Matcher matcher = pattern.matcher(str);

            if (matcher.find()) {
                return Double.parseDouble(matcher.group());
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return 0;
    }

    /**
     * Group 3 is the run of letters right after the number, lowercased.
     */
    private String getMeasurementUnitFromText(String text) {
        try {
            // Regex pattern: (digits)(optional decimal)(1+ letters)
            Pattern pattern = Pattern.compile("(\\d+(\\.\\d+)?)([a-zA-Z]+)");
            Matcher matcher = pattern.matcher(text);

            if (matcher.find()) {
                return matcher.group(3).toLowerCase();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return "";
    }

    /**
     * Scales the value to grams by unit; "g" and any unknown unit return the value unchanged. For
     * example, 2 lbs gives 907.18474.
     */
    private double Convert2gram(double value, String measurement_type) {
        try {
            double newValue = 0;
            String measure_type = measurement_type.toLowerCase();
            switch (measure_type) {
                case "mg":
                    newValue = value / 1000;
                    break;
                case "cg":
                    newValue = value / 100;
                    break;
                case "dg":
                    newValue = value / 10;
                    break;
                case "kg":
                    newValue = value * 1000;
                    break;
                case "lbs":
                    newValue = value * 453.59237;
                    break;
                case "oz":
                    newValue = value * 28.3495231;
                    break;
                default:
                    newValue = value;
                    break;
            }
            return newValue;
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return value;
    }

    /**
     * Sets the tare to the current gross in the display unit, so the same reading shows a net of
     * 0. Unlike resetTare, it does not write setting 76.
     */
    private void setTare() {
        CloseActions();
        tareOffset = grossWeight;
        updateWeightDisplay();
        Toast.makeText(this, "Tare set to current weight", Toast.LENGTH_SHORT).show();
    }

    /**
     * The in-memory tare is zeroed before setting 76 is written. If the write fails, the error
     * dialog shows and the display is not redrawn.
     */
    private void resetTare() {
        CloseActions();
        tareOffset = 0;
        boolean ok = myDB.updateAppParam("SYS", "SYS", 76, String.valueOf(0.00d));
        if (!ok) {
            dlg.ErrorDialog("Failed To Update Scale Tare!");
        } else {
            updateWeightDisplay();
            Toast.makeText(this, "Tare reset to zero", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Net is gross minus tare; for example, 2.5 gross with 0.3 tare gives 2.2, and a weight below
     * the tare gives a negative net. Every call reprices the item and redraws its details.
     */
    private void updateWeightDisplay() {

        try {
            netWeight = (grossWeight - tareOffset);
            txtWeight.setText(Utils.fromHtml("Gross: <b>" + Utils.formatWeight(grossWeight) + "<b> <small>" + WeightType.toLowerCase() + "</small>"));
            txtNet.setText(Utils.fromHtml("<b>" + Utils.formatWeight(netWeight) + "<b> <small>" + WeightType.toLowerCase() + "</small>"));
            txtTare.setText(Utils.fromHtml("Tare: <b>" + Utils.formatWeight(tareOffset) + "<b> <small>" + WeightType.toLowerCase() + "</small>"));

            if (isStable) {
                txtNet.setTextColor(getColor(R.color.colorTextBtnAccent));
            } else {
                txtNet.setTextColor(getColor(R.color.colorRed));
            }
            CalcItem();
            RefreshMethod();
        } catch (Exception e) {
            e.fillInStackTrace();
        }

    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * Does nothing until openUSBConnection has set both the connection and the interface.
     */
    private void initializeScale() {
        if (usbConnection == null || usbInterface == null) {
            return;
        }
        byte[] initCmd = {0x1B, 0x50}; // ESC P
        int result = usbConnection.controlTransfer(
                0x21, // Request type
                0x09, // HID SET_REPORT
                0x0300, // Report type (Feature)
                usbInterface.getId(), // Interface number
                initCmd, // Command bytes
                initCmd.length,
                1000 // Timeout
        );
        if (result < 0) {
            dlg.ErrorDialog("Init failed: " + result);
        }
    }

    /**
     * Stops polling before closing, so no scheduled read uses the released connection. Resetting
     * the weights and redrawing also reprices the item at quantity 0.
     */
    private void disconnectScale() {
        stopReading();

        if (usbConnection != null) {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
        }
        isConnected = false;
        currentWeight_gram = 0;
        grossWeight = 0;
        tareOffset = 0;
        btnDone.setVisibility(View.GONE);

        updateWeightDisplay();
    }

    /**
     * Handles the permission broadcast by picking a device and then opening it, saving the IDs of
     * a newly chosen device first.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Locks on the receiver instance, so two broadcasts handled at once cannot both
                // change currentUSBScale.
                synchronized (this) {
                    // The device matching the saved IDs is preferred over the one carried in the
                    // broadcast.
                    currentUSBScale = Utils.getUSB_Device(curActivity, Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 66), Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 67));
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (currentUSBScale != null) {
                        openUSBConnection(currentUSBScale);
                    } else {
                        if (device != null) {
                            currentUSBScale = device;

                            // The product ID goes into setting 66 and the vendor ID into setting
                            // 67; a failure on the first write skips the second and does not open
                            // the device.
                            boolean ok = myDB.updateAppParam("SYS", "SYS", 66, String.valueOf(currentUSBScale.getProductId()));
                            if (!ok) {
                                dlg.ErrorDialog("Failed To Update USB Device!");
                                return;
                            }
                            ok = myDB.updateAppParam("SYS", "SYS", 67, String.valueOf(currentUSBScale.getVendorId()));
                            if (!ok) {
                                dlg.ErrorDialog("Failed To Update USB Device!");
                            } else {
                                openUSBConnection(currentUSBScale);
                            }
                        } else {
                            // Neither a saved match nor a broadcast device exists, so the setup
                            // dialog opens.
                            actSettingScale();
                        }
                    }
                }
            }
        }
    };

    /**
     * Reads once at once, then posts the runnable, which keeps polling every POLL_INTERVAL_MS.
     */
    private void startReading() {
        readData();
        handler.post(scaleReaderRunnable);
    }

    /**
     * Removes every pending post of the runnable, which ends the polling chain.
     */
    private void stopReading() {
        handler.removeCallbacks(scaleReaderRunnable);
    }

    /**
     * Each run posts itself again after reading, so the chain continues until stopReading. A
     * second post would start a second chain, which is why onResume stops before starting.
     */
    private final Runnable scaleReaderRunnable = new Runnable() {
        @Override
        public void run() {
            readData();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    /**
     * Polling stops while the screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopReading();
    }

    /**
     * Polling restarts only for an open scale; stopping first keeps a single chain running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isConnected) {
            stopReading();
            startReading();
        }
    }

    /**
     * Handles results from launched screens. Status "x" finishes this screen, "0" shows any
     * message and refreshes, "1" shows any message as an error, and "xx" reloads the extras; other
     * statuses and non-OK results do nothing.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult o) {
                    try {
                        session = new LOCAL_SESSION(curActivity);
                        Intent intent = o.getData();
                        if (o.getResultCode() == Activity.RESULT_OK) {
                            String status = "", Message = "";
                            byte[] image_stream = null;
                            Object FILE_IMAGE = null;
                            Bundle extras = null;
                            if (intent != null)
                                extras = intent.getExtras();

                            if (extras != null) {
                                if (extras.containsKey("Status"))
                                    status = extras.getString("Status");
                                if (extras.containsKey("Message"))
                                    Message = extras.getString("Message");
                                // "MSG" is checked after "Message", so when both are present "MSG"
                                // wins.
                                if (extras.containsKey("MSG"))
                                    Message = extras.getString("MSG");
                                if (extras.containsKey("IMAGE"))
                                    image_stream = extras.getByteArray("IMAGE");
                                if (extras.containsKey("FILE_IMAGE"))
                                    FILE_IMAGE = extras.get("FILE_IMAGE");
                            }

                            switch (Objects.requireNonNull(status).toLowerCase()) {
                                case "x":
                                    curActivity.finish();
                                    break;
                                case "0":
                                    if (!Objects.requireNonNull(Message).isEmpty())
                                        dlg.SuccessDialog(Message);
                                    RefreshMethod();
                                    break;
                                case "1":
                                    if (!Objects.requireNonNull(Message).isEmpty())
                                        dlg.ErrorDialog(Message);
                                    break;
                                case "xx":
                                    DB_INI();
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                        dlg.ErrorDialog(ex.getMessage());
                    }
                }
            });

    /**
     * Builds the scale setup dialog from settings 65 to 69 and saves the user's choice back to
     * them.
     */
    void actSettingScale() {

        try {
            CloseActions();

            final GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_scale_setup);

            TextView title = dialog.findViewById(R.id.title);
            Spinner spScaleTypes = dialog.findViewById(R.id.spScaleTypes);
            Spinner edtUSBScales = dialog.findViewById(R.id.edtUSBScales);
            View vwUSBScales = dialog.findViewById(R.id.vwUSBScales);
            View vwSerialBaudrate = dialog.findViewById(R.id.vwSerialBaudrate);
            View vwSerialScales = dialog.findViewById(R.id.vwSerialScales);
            Spinner edtSerialScales = dialog.findViewById(R.id.edtSerialScales);
            Spinner edtSerialBaudrate = dialog.findViewById(R.id.edtSerialBaudrate);

            TextView txtMessage = dialog.findViewById(R.id.message);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dialog.dismiss());

            txtMessage.setText(Utils.fromHtml("Setup Scale:"));
            txtMessage.setVisibility(View.GONE);

            Button btn = dialog.findViewById(R.id.button);
            // As the save code below shows, 65 holds the scale type, 66 and 67 the USB product and
            // vendor IDs, 68 the serial port path and 69 the baud rate.
            AppParam scaleType = myDB.getAppParam("SYS", "SYS", 65);
            AppParam usbProduct = myDB.getAppParam("SYS", "SYS", 66);
            AppParam usbVendor = myDB.getAppParam("SYS", "SYS", 67);
            AppParam serialport = myDB.getAppParam("SYS", "SYS", 68);
            AppParam baudrate = myDB.getAppParam("SYS", "SYS", 69);

            if (scaleType != null) {
                // FieldDetails lists the choices separated by ";", and ParamValue is the one
                // currently selected.
                String[] data = scaleType.FieldDetails.split(";");

                Utils.SetInputType(curActivity, spScaleTypes, data);

                int spIndex = Utils.getIndex(data, scaleType.ParamValue);
                spScaleTypes.setSelection(spIndex);
            }

            List<UsbDevice> usbDevices = new ArrayList<>();
            // A leading null entry lets the user pick no device; saving that choice stores empty
            // product and vendor IDs.
            usbDevices.add(null);
            UsbConnection[] connections = usbScaleConnections.getAllList();
            for (UsbConnection connection : connections) {
                usbDevices.add(connection.getDevice());
            }
            spUsbDevices adapters = new spUsbDevices(curActivity, R.layout.combo_item, R.id.txtTitle, usbDevices);
            edtUSBScales.setAdapter(adapters);

            if (usbProduct != null && usbVendor != null) {
                UsbDevice device = Utils.getUSB_Device(curActivity, usbProduct.ParamValue, usbVendor.ParamValue);
                int spIndex = usbDevices.lastIndexOf(device);
                edtUSBScales.setSelection(spIndex);
            }

            List<File> serialDevices = new ArrayList<>();
            SerialPortFinder serialPortFinder = new SerialPortFinder();
            // If serial enumeration fails, the list stays empty.
            try {
                serialDevices = serialPortFinder.getAllDevices();
            } catch (Exception ignored) {
            }

            spFileAdapter fileAdapters = new spFileAdapter(curActivity, R.layout.combo_item, R.id.txtTitle, serialDevices);
            edtSerialScales.setAdapter(fileAdapters);
            if (serialport != null) {
                int spIndex = Utils.getIndex(serialDevices, serialport.ParamValue);
                edtSerialScales.setSelection(spIndex);
            }

            if (baudrate != null) {
                String[] data = baudrate.FieldDetails.split(";");

                Utils.SetInputType(curActivity, edtSerialBaudrate, data);

                int spIndex = Utils.getIndex(data, baudrate.ParamValue);
                edtSerialBaudrate.setSelection(spIndex);
            }


            // Switching the type shows only the fields for that type. Picking USB also rebuilds
            // the device list from the devices currently attached.
            spScaleTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // StripCode reduces the spinner text to the type code; only "USB" and
                        // "SERIAL" change the layout.
                        switch (Utils.StripCode(spScaleTypes.getSelectedItem().toString())) {
                            case "USB":
                                vwUSBScales.setVisibility(View.VISIBLE);
                                vwSerialScales.setVisibility(View.GONE);
                                vwSerialBaudrate.setVisibility(View.GONE);

                                try {
                                    List<UsbDevice> usbs = new ArrayList<>();
                                    usbs.add(null);
                                    UsbConnection[] connectionsU = usbScaleConnections.getAllList();
                                    for (UsbConnection connection : connectionsU) {
                                        usbs.add(connection.getDevice());
                                    }
                                    spUsbDevices adaptersU = new spUsbDevices(curActivity, R.layout.combo_item, R.id.txtTitle, usbs);
                                    edtUSBScales.setAdapter(adaptersU);

                                    AppParam usbProduct = myDB.getAppParam("SYS", "SYS", 66);
                                    AppParam usbVendor = myDB.getAppParam("SYS", "SYS", 67);
                                    if (usbProduct != null && usbVendor != null) {
                                        UsbDevice device = Utils.getUSB_Device(curActivity, usbProduct.ParamValue, usbVendor.ParamValue);
                                        int spIndex = usbs.lastIndexOf(device);
                                        edtUSBScales.setSelection(spIndex);
                                    }
                                } catch (Exception ex) {
                                    ex.fillInStackTrace();
                                }
                                break;
                            case "SERIAL":
                                vwUSBScales.setVisibility(View.GONE);
                                vwSerialScales.setVisibility(View.VISIBLE);
                                vwSerialBaudrate.setVisibility(View.VISIBLE);
                                break;
                        }
                    } catch (Exception ex) {
                        ex.fillInStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Writes the settings for the chosen type one by one, each only if the previous write
            // succeeded. Any other type saves nothing.
            btn.setOnClickListener(v -> {
                try {
                    String scale_type = spScaleTypes.getSelectedItem() != null ? spScaleTypes.getSelectedItem().toString() : "";
                    scale_type = Utils.StripCode(scale_type);
                    String serial_port = edtSerialScales.getSelectedItem() != null ? ((File) edtSerialScales.getSelectedItem()).getAbsolutePath() : "";
                    String kBaudrate = edtSerialBaudrate.getSelectedItem() != null ? edtSerialBaudrate.getSelectedItem().toString() : "";
                    UsbDevice selectedUSB = null;
                    try {
                        selectedUSB = (UsbDevice) edtUSBScales.getSelectedItem();
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                    String usbProductId = (selectedUSB != null) ? String.valueOf(selectedUSB.getProductId()) : "";
                    String usbVendorId = (selectedUSB != null) ? String.valueOf(selectedUSB.getVendorId()) : "";

                    // USB writes the type, then the product ID, then the vendor ID.
                    if (scale_type.equals("USB")) {

                        boolean ok = myDB.updateAppParam("SYS", "SYS", 65, scale_type);
                        if (!ok) {
                            dlg.ErrorDialog("Failed To Update Scale Type!");
                        } else {
                            ok = myDB.updateAppParam("SYS", "SYS", 66, usbProductId);
                            if (!ok) {
                                dlg.ErrorDialog("Failed To Update USB Device!");
                            } else {
                                ok = myDB.updateAppParam("SYS", "SYS", 67, usbVendorId);
                                if (!ok) {
                                    dlg.ErrorDialog("Failed To Update USB Device!");
                                } else {
                                    // After a full save, GENESIS is initialised again so the new
                                    // values load; closing the success dialog reruns SetupPage.
                                    GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                                    dlg.SuccessDialog("Scale Settings are saved!!", new DialogUtils.DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            dialog.dismiss();
                                            SetupPage();
                                        }

                                        @Override
                                        public void onError(Throwable err) {
                                            dialog.dismiss();
                                            SetupPage();
                                        }
                                    });
                                }
                            }
                        }
                    } else if (scale_type.equals("SERIAL")) {
                        boolean ok = myDB.updateAppParam("SYS", "SYS", 65, scale_type);
                        if (!ok) {
                            dlg.ErrorDialog("Failed To Update Scale Type!");
                        } else {
                            ok = myDB.updateAppParam("SYS", "SYS", 68, serial_port);
                            if (!ok) {
                                dlg.ErrorDialog("Failed To Update Serial Port Printer Path!");
                            } else {
                                ok = myDB.updateAppParam("SYS", "SYS", 69, kBaudrate);
                                if (!ok) {
                                    dlg.ErrorDialog("Failed To Update Serial Port Baud Rate!");
                                } else {
                                    GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                                    dlg.SuccessDialog("Scale Settings are saved!!", new DialogUtils.DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            dialog.dismiss();
                                            SetupPage();
                                        }

                                        @Override
                                        public void onError(Throwable err) {
                                            dialog.dismiss();
                                            SetupPage();
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // An exception shows its message and closes the setup dialog.
                    dlg.ErrorDialog(ex.getMessage());
                    dialog.dismiss();
                }
            });

            title.setText(Utils.fromHtml("Scale:"));
            Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // Clears the busy view so it does not stay over the dialog when this is opened from
            // SetupPage or usbReceiver.
            dlg.StatusView(false, "");
            dialog.show();
        } catch (Exception ex) {
            dlg.ErrorDialog(ex.getMessage());
        }
    }
}
