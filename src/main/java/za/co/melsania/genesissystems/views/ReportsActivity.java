package za.co.melsania.genesissystems.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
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
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.URLParamEncoder;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.CRDMasterSum;
import za.co.melsania.genesissystems.model.DEBMasterSum;
import za.co.melsania.genesissystems.model.DOCHeader;
import za.co.melsania.genesissystems.model.GLGAccMasterSum;
import za.co.melsania.genesissystems.model.STKMasterSum;
import za.co.melsania.genesissystems.model.SysUser;
import za.co.melsania.genesissystems.model.VIPMemberSum;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.componets.tableview.SortableTableView;
import za.co.melsania.genesissystems.widgets.componets.tableview.toolkit.SimpleTableDataAdapter;
import za.co.melsania.genesissystems.widgets.componets.tableview.toolkit.SimpleTableHeaderAdapter;

/**
 * Activity built on MyAppActivity; it uses the inherited dlg helper for status and error dialogs
 * and the inherited lcd helper for welcome text lines.
 */
public class ReportsActivity extends MyAppActivity {
    /**
     * Database helpers created in onCreate from curActivity; every loader below calls them, so
     * they are null until onCreate has reached that point.
     */
    accountDB ACCDB;
    documentDB DOCDB;
    stockDB STKDB;
    hubDB myDB;
    /**
     * Module access flags keyed by number; starts empty and is replaced from hubDB only when a
     * current profile exists, and loadMain_Controls lets the user stay only when key 1 maps to Y.
     */
    SparseArray<String> USER_MOD_Access = new SparseArray<>();
    /**
     * Set to this in onCreate right after Binding; the Rx observer, the click listeners and the
     * colour lookups all read it, so nothing that uses it may run earlier.
     */
    private MyAppActivity curActivity;
    private ImageView imgLogo;
    /**
     * Query-string suffix added to both web report URLs; loadMain_Controls appends the encoded
     * primary and page colours, so each extra call of that method would append them again.
     */
    private String PAGE_URL_SETUP = "";
    /**
     * Today's headline figures, each filled by RefreshMethod with a caption followed by an h2
     * value.
     */
    private TextView lblTotalSales,lblTotalProfits,lblTotalVAT,lblTotalPayoutsValue,lblAccountSalesValue;
    private TextView lblTotalSalesReturnValue, lblTotalAccPaymentValue,lblTotalSalesValue;
    private  TextView lblTotalDiscount,lblTotalVIPPoints,lblTotalTransportFee;
    /**
     * Same figures as above but taken from the _Device queries, filled in the same order by
     * RefreshMethod.
     */
    private TextView lblDeviceTotalSales,lblDeviceTotalProfits,lblDeviceTotalVAT,lblDeviceTotalPayoutsValue,lblDeviceAccountSalesValue;
    private TextView lblDeviceTotalSalesReturnValue, lblDeviceTotalAccPaymentValue,lblDeviceTotalSalesValue;
    private  TextView lblDeviceTotalDiscount,lblDeviceTotalVIPPoints,lblDeviceTotalTransportFee;
    /**
     * Donut charts of tender totals, today and device, both drawn by PieTender.
     */
    private PieChartView pnlPieTenderValue,pnlDevicePieTenderValue;
    /**
     * Line charts of sales per hour and per weekday, drawn by GenericStats from the same maps as
     * the hour and weekday tables.
     */
    private LineChartView pnlHourChart,pnlWeekChart;
    /**
     * Two-column tables filled by GenericStats; each gets its header and data adapters on every
     * refresh.
     */
    private  SortableTableView<String[]> tblHours,tblWeekDays,tblBestSelling, tblTopBuyerDEB,tblTopBuyerVIP,tblTopSellerCRD,tblTopGLAccounts;
/**
 * Container for the VIP table, shown only when company parameter 73 is Y.
 */
private View vwTopBuyerVIP;
    /**
     * Presentation on the second display; null when no second display is in use, and replaced when
     * the target display id changes.
     */
    private SubDisplayActivity presentation;
    private DisplayManager.DisplayListener displayListener;
    private DisplayManager displayManager;
    /**
     * Handles network_status broadcasts once RegisterNetworkCheck has registered it; a missing
     * extra counts as false, so the icon starts as the error cloud, becomes the plain cloud when
     * connected, and the ok cloud only when connected and the server is reachable.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    // Only the network_status action is handled; the comparison ignores case, and
                    // any other action leaves the icon unchanged.
                    if(intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                        boolean isServerReachable = intent.getBooleanExtra("server_reachable", false);
                        boolean connected = intent.getBooleanExtra("connected", false);

                        //Get network icon
                        Drawable logo = ContextCompat.getDrawable(context, R.drawable.cloud_error_32);
                        if (connected) {
                            if (isServerReachable) {
                                logo = ContextCompat.getDrawable(context, R.drawable.cloud_ok_32);
                            } else {
                                logo = ContextCompat.getDrawable(context, R.drawable.cloud_32);
                            }
                        }
                        // imgLogo is assigned in loadHeader_Controls during onCreate, before
                        // onResume registers this receiver, so it is set by the time broadcasts
                        // arrive.
                        imgLogo.setImageDrawable(logo);
                    }
                }
            } catch (Exception ex) {
                // fillInStackTrace only resets the exception's trace and reports nothing, so a
                // failure here leaves the previous icon in place silently.
                ex.fillInStackTrace();
            }
        }
    };
    /**
     * Defaults to true but onCreate overwrites it from system setting 904 before
     * SetupSecondaryDisplay reads it.
     */
    private boolean activate_secondary_screen = true;
/**
 * Works out a connectivity state on an io thread and applies it on the main thread: 2 when the
 * device has a network and GENESIS.connection exists and reports online, 1 when only the network
 * is up, 0 when it is down, and -1 when the check itself throws.
 */
void NetStatus() {
    // imgLogo is null until loadHeader_Controls finds it, and that method calls NetStatus only
    // after the lookup, so this guard covers calls from anywhere else.
    if (imgLogo == null) {
        return;
    }

    Observable.fromCallable(() -> {
                try {
                    if (Utils.isNetworkConnected(curActivity)) {
                        // A null GENESIS.connection is treated like an offline server, giving
                        // state 1 rather than an exception.
                        if (GENESIS.connection != null && GENESIS.connection.IsOnline()) {
                            //Server ok
                            return 2;
                        } else {
                            //Network ok
                            return 1;
                        }
                    } else {
                        //Network error
                        return 0;
                    }
                } catch (Exception e) {
                    // Any exception in the check becomes state -1, which the observer shows with
                    // the error icon.
                    e.fillInStackTrace();
                    //Check failed
                    return -1;
                }
            })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()).subscribe(
            new Observer<Integer>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {
                }

                @Override
                public void onNext(@NonNull Integer state) {
                    //Clear any messages
                    curActivity.dlg.StatusView(false, "");
                    try {
                        //Get network icon
                        Drawable logo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_error_32);
                        switch (state) {
                            case 1:  //Network ok
                                logo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_32);
                                break;
                            case 2: //Server ok
                                logo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_ok_32);
                                break;
                        }
                        imgLogo.setImageDrawable(logo);
                    } catch (Exception ex) {
                        // A failure while loading or setting the icon is shown to the user as an
                        // error dialog rather than swallowed.
                        curActivity.dlg.ErrorDialog(ex.getMessage());
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            });
}
    /**
     * Loads global settings only when SYSTEM_SETTINGS is empty, so settings already loaded by an
     * earlier screen are kept; onCreate calls it before reading setting 904 so that lookup has
     * data.
     */
    void DB_INI()
    {

if(GENESIS.SYSTEM_SETTINGS.size() == 0)
        GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);

    }
/**
 * Single exit used by the power button, back press, the access-denied dialog and the Android 13+
 * back callback; it returns RESULT_OK with Status 9 and finishes the activity.
 */
void Out(){
    Intent returnIntent = new Intent();
    returnIntent.putExtra("Status","9");
    setResult(Activity.RESULT_OK,returnIntent);
    curActivity.finish();
}
    /**
     * Acts only when the secondary-screen flag is set. With more than one display it registers a
     * listener that calls updateDisplays on every add, remove or change, and shows a
     * SubDisplayActivity on display index 1; with a single display it tears down any existing
     * presentation.
     */
    void SetupSecondaryDisplay(){
    if(activate_secondary_screen) {
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null) {
            Display[] presentationDisplays = displayManager.getDisplays();
            // More than one display is required; with just one, the else branch below dismisses
            // and drops any presentation left from an earlier call.
            if (presentationDisplays.length > 1) {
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

                // A null handler makes the listener run on the calling thread's looper, here the
                // main thread during onCreate.
                displayManager.registerDisplayListener(displayListener, null);
                // Index 1 is the first display after the default one in the list getDisplays
                // returns; any further displays are ignored.
                Display presentationDisplay = presentationDisplays[1];
                if (presentation == null) {
                    presentation = new SubDisplayActivity(this, presentationDisplay);
                    presentation.show();
                } else {
                    // A presentation already on this display id is kept as it is; one on another
                    // display is dismissed and rebuilt for the new display.
                    if (presentation.getDisplay().getDisplayId() == presentationDisplay.getDisplayId()) {

                        //Already created on correct display
                    } else {
                        //dismiss current presentation
                        presentation.dismiss();
                        //And create a new one for this new external display
                        presentation = new SubDisplayActivity(this, presentationDisplay);
                        presentation.show();

                    }
                }
            } else {
                //CLose off sub-display when not used
                if (presentation != null) {
                    presentation.dismiss();
                    presentation = null;
                }
            }
        }
    }
    }
    /**
     * Each step has its own try so that a failed dismiss still lets the display listener be
     * unregistered; called from onDestroy.
     */
    void CloseSecondaryDisplay(){
        try {
            if (presentation != null) {
                // presentation is not set to null here, which does not matter because onDestroy is
                // the only caller shown.
                presentation.dismiss();
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        try {

            if (displayManager != null) {
                // displayListener is assigned only when a second display was found, so this may be
                // passed null; the catch keeps whatever that raises from escaping onDestroy.
                displayManager.unregisterDisplayListener(displayListener);
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }
    /**
     * Refreshes the presentation's title, optional image and the lcd welcome lines from the
     * current profile; it runs on every display event and from onResume, with one branch for a
     * profile and one for none.
     */
    private void updateDisplays() {

        try {
            if (GENESIS.CurrentProfile != null) {
                if(activate_secondary_screen) {
                    try {

                        if (presentation != null) {

                            // With a profile named Main and shop code A1 the title becomes
                            // "Welcome To Main<br/>Shop Code: <b>A1</b>", which Utils.fromHtml
                            // turns into styled text.
                            String msg = "Welcome To " + GENESIS.CurrentProfile.Name;
                            msg += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                            presentation.updateTitle(Utils.fromHtml( msg));

                            // The image is pushed only when system setting 905 is Y; otherwise the
                            // presentation keeps whatever image it had.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS ,905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            // show is called on every refresh, so an existing presentation is
                            // shown again after its content is updated.
                            presentation.show();
                        }
                    } catch (Exception ex) {
                        ex.fillInStackTrace();
                    }
                }
                // The lcd lines are set outside the secondary-screen check, so they update even
                // when the presentation is disabled.
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome","Shop: " + GENESIS.CurrentProfile.S2SCODE});
            } else {

                if(activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            presentation.updateTitle(Utils.fromHtml("Welcome"));
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS ,905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    } catch (Exception ex) {
                        ex.fillInStackTrace();
                    }
                }
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
            }

        }
        catch (Exception ex){
            // Any failure here, such as lcd being unavailable, is swallowed so onResume and the
            // display callbacks never throw from this method.
            ex.fillInStackTrace();
        }
    }
    /**
     * Sets the header title, wires the power button to Out, then finds imgLogo and runs NetStatus;
     * NetStatus must come after the lookup or its null guard makes it return without doing
     * anything.
     */
    void loadHeader_Controls(){
        ImageButton btnPower = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("Reports"));
        btnPower.setOnClickListener(view -> {
            Out();
        });
        imgLogo = findViewById(R.id.imgLogo);
        NetStatus();

    }
/**
 * Finds every figure, chart and table view, wires the two web buttons, applies the access check
 * and VIP visibility, and finishes by calling RefreshMethod; onCreate runs it once, after the
 * helpers and header exist.
 */
void loadMain_Controls(){
    // Colours are converted to hex strings and URL-encoded before being appended, because the
    // values go into a query string.
    PAGE_URL_SETUP += "&primary_color=" + URLParamEncoder.encode(Utils.getColorHex(curActivity, R.color.colorPrimary));
    PAGE_URL_SETUP += "&page_color=" + URLParamEncoder.encode(Utils.getColorHex(curActivity, R.color.colorBackground));

    CardView btnDailyUpdates = findViewById(R.id.btnDailyUpdates);
  CardView btnWebDashboard = findViewById(R.id.btnWebDashboard);
    pnlHourChart = findViewById(R.id.pnlHourChart);

    pnlWeekChart = findViewById(R.id.pnlWeekChart);
    vwTopBuyerVIP = findViewById(R.id.vwTopBuyerVIP);
   pnlPieTenderValue = findViewById(R.id.pnlPieTenderValue);

    lblTotalProfits = findViewById(R.id.lblTotalProfits);
    lblTotalSalesValue = findViewById(R.id.lblTotalSalesValue);

    lblTotalSales = findViewById(R.id.lblTotalSales);
    lblTotalVAT = findViewById(R.id.lblTotalVAT);
    lblTotalPayoutsValue = findViewById(R.id.lblTotalPayoutsValue);
    lblAccountSalesValue = findViewById(R.id.lblAccountSalesValue);
    lblTotalSalesReturnValue = findViewById(R.id.lblTotalSalesReturnValue);
    lblTotalAccPaymentValue = findViewById(R.id.lblTotalAccPaymentValue);
    lblTotalDiscount = findViewById(R.id.lblTotalDiscount);
    lblTotalVIPPoints = findViewById(R.id.lblTotalVIPPoints);
    lblTotalTransportFee = findViewById(R.id.lblTotalTransportFee);

    pnlDevicePieTenderValue = findViewById(R.id.pnlDevicePieTenderValue);

    lblDeviceTotalProfits = findViewById(R.id.lblDeviceTotalProfits);
    lblDeviceTotalSalesValue = findViewById(R.id.lblDeviceTotalSalesValue);

    lblDeviceTotalSales = findViewById(R.id.lblDeviceTotalSales);
    lblDeviceTotalVAT = findViewById(R.id.lblDeviceTotalVAT);
    lblDeviceTotalPayoutsValue = findViewById(R.id.lblDeviceTotalPayoutsValue);
    lblDeviceAccountSalesValue = findViewById(R.id.lblDeviceAccountSalesValue);
    lblDeviceTotalSalesReturnValue = findViewById(R.id.lblDeviceTotalSalesReturnValue);
    lblDeviceTotalAccPaymentValue = findViewById(R.id.lblDeviceTotalAccPaymentValue);
    lblDeviceTotalDiscount = findViewById(R.id.lblDeviceTotalDiscount);
    lblDeviceTotalVIPPoints = findViewById(R.id.lblDeviceTotalVIPPoints);
    lblDeviceTotalTransportFee = findViewById(R.id.lblDeviceTotalTransportFee);

// These casts are unchecked; the layout must declare SortableTableView for each id or a
// ClassCastException ends onCreate's try block.
tblHours = (SortableTableView<String[]>)findViewById(R.id.tblHours);
tblWeekDays = (SortableTableView<String[]>)findViewById(R.id.tblWeekDays);
tblBestSelling = (SortableTableView<String[]>)findViewById(R.id.tblBestSelling);

tblTopBuyerDEB = (SortableTableView<String[]>)findViewById(R.id.tblTopBuyerDEB);
tblTopBuyerVIP = (SortableTableView<String[]>)findViewById(R.id.tblTopBuyerVIP);
tblTopSellerCRD= (SortableTableView<String[]>)findViewById(R.id.tblTopSellerCRD);
tblTopGLAccounts= (SortableTableView<String[]>)findViewById(R.id.tblTopGLAccounts);

// Builds the dashboard URL from the profile's protocol and host plus the /Reports path, then the
// app id, client, co, branch and colour suffix, and opens it in WebActivity with tools hidden;
// without a profile nothing happens, and the button is hidden in that case anyway.
btnWebDashboard.setOnClickListener(view -> {
        try {

            if (GENESIS.CurrentProfile != null) {


                    String URL = GENESIS.CurrentProfile.ServerProtocol + GENESIS.CurrentProfile.ServerHost + "/Reports?appid=" + GENESIS.CURRENT_APPID;
                    URL += "&client=" + GENESIS.CurrentProfile.ServerCode;
                URL += "&co=" + GENESIS.CurrentProfile.CO;
                URL += "&branch=" + GENESIS.CurrentProfile.BRANCH;
                URL += PAGE_URL_SETUP;

                        Intent intent = new Intent(curActivity, WebActivity.class);
                        intent.putExtra("URL", URL);
                        intent.putExtra("VIEW_TOOLS", false);
                        // Launched through launchActivity, whose result callback does nothing, so
                        // returning from the web page triggers no refresh.
                        launchActivity.launch(intent);

                }


        } catch (Throwable e) {
            // Throwable rather than Exception is caught, so even errors raised while building the
            // URL end as a toast instead of crashing the click.
            Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    });
    // Same construction as the dashboard button, differing only in the /Reports/DailyUpdates path.
    btnDailyUpdates.setOnClickListener(view -> {
        try {

            if (GENESIS.CurrentProfile != null) {


                    String URL = GENESIS.CurrentProfile.ServerProtocol + GENESIS.CurrentProfile.ServerHost + "/Reports/DailyUpdates?appid=" + GENESIS.CURRENT_APPID;
                    URL += "&client=" + GENESIS.CurrentProfile.ServerCode;
                URL += "&co=" + GENESIS.CurrentProfile.CO;
                URL += "&branch=" + GENESIS.CurrentProfile.BRANCH;
                URL += PAGE_URL_SETUP;

                        Intent intent = new Intent(curActivity, WebActivity.class);
                        intent.putExtra("URL", URL);
                        intent.putExtra("VIEW_TOOLS", false);
                        launchActivity.launch(intent);


            }
        }
         catch (Throwable e) {
            Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    });

    // Without a profile both web buttons are hidden and USER_MOD_Access stays empty, so the access
    // check below decides whether the screen stays open.
    if(GENESIS.CurrentProfile == null) {
        btnWebDashboard.setVisibility(View.GONE);
        btnDailyUpdates.setVisibility(View.GONE);
    }

    else {
        // Loads this user's flags for module REP from hubDB for the profile's CO and BRANCH; key 1
        // of that map gates the whole screen.
        USER_MOD_Access = myDB.getSysUserAccess(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,GENESIS.CURRENT_USERCODE,"REP");
    }
    // When key 1 is not Y an access error dialog is built, and closing or failing it calls Out;
    // this branch does not return, so the VIP visibility and RefreshMethod below still run after
    // ErrorDialog is called.
    if (!Utils.Number_Map_String(USER_MOD_Access,1).equalsIgnoreCase("Y")) {

        String ErrorText = "";
        // With no profile mySysUser is null, so the message falls back to showing only
        // GENESIS.CURRENT_USERCODE.
        SysUser mySysUser = GENESIS.CurrentProfile == null ? null : myDB.getSysUser(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, GENESIS.CURRENT_USERCODE);
        if (mySysUser == null) {
            ErrorText = "You Don't Have Access Rights For Reports Module<br/>";
            ErrorText += "<h2>" + "Access Error" + "</h2>";
            ErrorText += "Usercode: <strong>" +GENESIS.CURRENT_USERCODE + "</strong><br/>";
        } else {
            ErrorText = "You Don't Have Access Rights For Reports Module<br/>";
            ErrorText += "<h2>" + "Access Error" + "</h2>";
            ErrorText += "Usergroup: <strong>" + mySysUser.USERGROUP + "</strong><br/>";
            ErrorText += "Usercode: <strong>" + mySysUser.USERCODE + "</strong><br/>";

        }

        // Module REP and number 1 in the message match the lookup above, so the text tells the
        // user exactly which flag is missing.
        ErrorText += "Module: <strong>" + "REP" + "</strong><br/>";
        ErrorText += "Number: <strong>" + "1" + "</strong><br/>";
        ErrorText += "<br/>" + "<p>**TIP**<br>Sync user records!</p>";

        // Both callbacks end the activity, so the user cannot dismiss the dialog and stay on the
        // screen.
        curActivity.dlg.ErrorDialog(ErrorText, new DialogUtils.DialogListenerCallback() {
            @Override
            public void onError(Throwable e) {
                Out();
            }

            @Override
            public void onClose() {
                Out();
            }
        });
    }
    // Company parameter 73 alone decides whether the VIP buyers table is visible; its data is
    // still loaded by GenericStats either way.
    if(Utils.Number_Map_String(GENESIS.CO_Param ,73).equalsIgnoreCase("Y")){
        vwTopBuyerVIP.setVisibility(View.VISIBLE);
    }
    else {
        vwTopBuyerVIP.setVisibility(View.GONE);

    }
    // Runs last so every view field used by RefreshMethod, PieTender and GenericStats has already
    // been assigned.
    RefreshMethod();
}

/**
 * Does nothing without a profile. Otherwise it queries today's totals and the matching _Device
 * totals for the profile's CO and BRANCH, writes each as a caption with an h2 value, then calls
 * PieTender and GenericStats. The string arrays select which document types each query sums, and
 * an empty array is passed where no type filter is wanted.
 */
@SuppressLint("DefaultLocale")
void RefreshMethod(){
    try {
        if (GENESIS.CurrentProfile != null) {
            int HeadersInv_Total = 0, HeadersInv_Devices_Total = 0;
            double RevenueInv_Total = 0, RevenueCN_Total = 0, RevenueInv_Devices_Total = 0,RevenueCN_Devices_Total = 0;
            double AccountSales_Total = 0, SalesReturn_Total = 0, AccountSales_Devices_Total = 0, SalesReturn_Devices_Total = 0;
            double Profit_Total = 0, Profit_Devices_Total = 0;
            double VAT_Total = 0, VAT_Devices_Total = 0;
            double PaidOut_Total = 0, PaidOut_Devices_Total = 0;
            double Discount_Total = 0, Discount_Devices_Total = 0;
            double VIPPoints_Total = 0, VIPPoints_Devices_Total = 0;
            double TransportFee_Total = 0, TransportFee_Devices_Total = 0;



           // Slip counts are taken with empty type arrays, so they are not limited to the sales
           // types used for revenue.
           HeadersInv_Total = DOCDB.Total_DOCHeaders_Today(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{},new String[]{});
           // Account sales sum POSASL and POSART, while sales return below sums POSCSR and POSART,
           // so POSART documents feed both figures.
           AccountSales_Total = DOCDB.Total_DOCHeaders_Today_Value(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{"POSASL","POSART"},new String[]{});
            SalesReturn_Total = DOCDB.Total_DOCHeaders_Today_Value(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{"POSCSR","POSART"},new String[]{});

            // Invoice revenue sums four POS types: POSCSH, POSASL, POSCSR and POSART.
            RevenueInv_Total = DOCDB.Total_DOCHeaders_Today_Value(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{"POSCSH","POSASL","POSCSR","POSART"},new String[]{});
           // This total is stored negated: if the query returns 150, RevenueCN_Total is -150, so
           // the Revenue label adds -150 and the Account Payment label flips it back to 150.
           RevenueCN_Total = DOCDB.Total_DOCHeaders_Today_Value(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{"DEBPMX","POSASL","DEBPMT","DEBPMR"},new String[]{}) * -1;
           // Profit is shown further down minus the payouts total rather than as returned by this
           // query.
           Profit_Total = DOCDB.Total_DOCHeaders_Today_Profit(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{},new String[]{});
           VAT_Total = DOCDB.Total_DOCHeaders_Today_VAT(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{},new String[]{});
           PaidOut_Total = DOCDB.Total_POSPayouts_Today_Value(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{},new String[]{});
           Discount_Total = DOCDB.Total_Invoice_Discounts_Today(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH);
           VIPPoints_Total = DOCDB.Total_Invoice_VIPPoints_Today(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH);
           TransportFee_Total = DOCDB.Total_TransportFee_Today(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH);

            HeadersInv_Devices_Total = DOCDB.Total_DOCHeaders_Device(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{},new String[]{});
            AccountSales_Devices_Total = DOCDB.Total_DOCHeaders_Device_Value(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{"POSASL","POSART"},new String[]{});
            SalesReturn_Devices_Total = DOCDB.Total_DOCHeaders_Device_Value(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{"POSCSR","POSART"},new String[]{});
            RevenueInv_Devices_Total = DOCDB.Total_DOCHeaders_Device_Value(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{"POSCSH","POSASL","POSCSR","POSART"},new String[]{});
            RevenueCN_Devices_Total = DOCDB.Total_DOCHeaders_Device_Value(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{"DEBPMX","POSASL","DEBPMT","DEBPMR"},new String[]{}) * -1;
            Profit_Devices_Total = DOCDB.Total_DOCHeaders_Device_Profit(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{},new String[]{});
            VAT_Devices_Total = DOCDB.Total_DOCHeaders_Device_VAT(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{},new String[]{});
            PaidOut_Devices_Total = DOCDB.Total_POSPayouts_Device_Value(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,new String[]{},new String[]{});
            Discount_Devices_Total = DOCDB.Total_Invoice_Discounts_Device(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH);
            VIPPoints_Devices_Total = DOCDB.Total_Invoice_VIPPoints_Device(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH);
            TransportFee_Devices_Total = DOCDB.Total_TransportFee_Device(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH);



            // The slip count is an int and is concatenated as is; every other figure goes through
            // Utils.format2Decimal.
            lblTotalSales.setText(Utils.fromHtml("Slips<h2>"+HeadersInv_Total+"</h2>"));
            // Revenue combines the two totals; with 1000 of invoices and an account-payment query
            // of 150 this shows 1000 + (-150) = 850.
            lblTotalSalesValue.setText(Utils.fromHtml("Revenue<h2>"+Utils.format2Decimal(RevenueInv_Total + RevenueCN_Total)+"</h2>"));
            lblTotalPayoutsValue.setText(Utils.fromHtml("Payouts<h2>"+Utils.format2Decimal(PaidOut_Total)+"</h2>"));
            // Payouts are subtracted from profit for display: 400 profit with 50 paid out shows
            // 350.
            lblTotalProfits.setText(Utils.fromHtml("Profit<h2>"+Utils.format2Decimal(Profit_Total - PaidOut_Total)+"</h2>"));
            lblTotalVAT.setText(Utils.fromHtml("V.A.T<h2>"+Utils.format2Decimal(VAT_Total)+"</h2>"));
            lblAccountSalesValue.setText(Utils.fromHtml("Account Sales<h2>"+Utils.format2Decimal(AccountSales_Total)+"</h2>"));
            lblTotalSalesReturnValue.setText(Utils.fromHtml("Sales Return<h2>"+Utils.format2Decimal(SalesReturn_Total)+"</h2>"));
            // Multiplying by -1 undoes the negation applied when the total was read, so the
            // payment appears as a positive figure.
            lblTotalAccPaymentValue.setText(Utils.fromHtml("Account Payment<h2>"+Utils.format2Decimal(RevenueCN_Total * -1)+"</h2>"));
            lblTotalDiscount.setText(Utils.fromHtml("Discounts<h2>"+Utils.format2Decimal(Discount_Total)+"</h2>"));
            lblTotalVIPPoints.setText(Utils.fromHtml("VIP Points<h2>"+Utils.format2Decimal(VIPPoints_Total)+"</h2>"));
            lblTotalTransportFee.setText(Utils.fromHtml("Transport Fee<h2>"+Utils.format2Decimal(TransportFee_Total)+"</h2>"));

            // The device labels repeat the same formulas as the today labels, including payouts
            // subtracted from profit and the double sign flip on account payments.
            lblDeviceTotalSales.setText(Utils.fromHtml("Slips<h2>"+HeadersInv_Devices_Total+"</h2>"));
            lblDeviceTotalSalesValue.setText(Utils.fromHtml("Revenue<h2>"+Utils.format2Decimal(RevenueInv_Devices_Total + RevenueCN_Devices_Total)+"</h2>"));
            lblDeviceTotalPayoutsValue.setText(Utils.fromHtml("Payouts<h2>"+Utils.format2Decimal(PaidOut_Devices_Total)+"</h2>"));
            lblDeviceTotalProfits.setText(Utils.fromHtml("Profit<h2>"+Utils.format2Decimal(Profit_Devices_Total - PaidOut_Devices_Total)+"</h2>"));
            lblDeviceTotalVAT.setText(Utils.fromHtml("V.A.T<h2>"+Utils.format2Decimal(VAT_Devices_Total)+"</h2>"));
            lblDeviceAccountSalesValue.setText(Utils.fromHtml("Account Sales<h2>"+Utils.format2Decimal(AccountSales_Devices_Total)+"</h2>"));
            lblDeviceTotalSalesReturnValue.setText(Utils.fromHtml("Sales Return<h2>"+Utils.format2Decimal(SalesReturn_Devices_Total)+"</h2>"));
            lblDeviceTotalAccPaymentValue.setText(Utils.fromHtml("Account Payment<h2>"+Utils.format2Decimal(RevenueCN_Devices_Total * -1)+"</h2>"));
            lblDeviceTotalDiscount.setText(Utils.fromHtml("Discounts<h2>"+Utils.format2Decimal(Discount_Devices_Total)+"</h2>"));
            lblDeviceTotalVIPPoints.setText(Utils.fromHtml("VIP Points<h2>"+Utils.format2Decimal(VIPPoints_Devices_Total)+"</h2>"));
            lblDeviceTotalTransportFee.setText(Utils.fromHtml("Transport Fee<h2>"+Utils.format2Decimal(TransportFee_Devices_Total)+"</h2>"));

            // PieTender and GenericStats read GENESIS.CurrentProfile without checking it for null,
            // so they rely on the profile check at the top of this method.
            PieTender();
            GenericStats();
        }
    }
    catch (Exception ex){ex.fillInStackTrace();}
}
/**
 * Builds the two tender donut charts, today first and device second, each in its own try so a
 * failure in one still leaves the other drawn. Nine tender keys are queried per chart and only
 * positive totals become slices, so a day with no takings gives a chart with no slices.
 */
void PieTender(){
    try {
        float CASH_Total = 0;
        float CHEQUES_Total = 0;
        float CREDITCARDS_Total = 0;
        float VOUCHERS_Total = 0;
        float TRANSAFERS_Total = 0;
        float TENDERAMOUNT1_Total  = 0;
        float TENDERAMOUNT2_Total  = 0;
        float TENDERAMOUNT3_Total  = 0;
        float TENDERAMOUNT4_Total  = 0;

        // Each call passes empty type arrays and a tender key; the nine keys are spelled exactly
        // as the query expects, including TRANSAFERS.
        CASH_Total = DOCDB.Total_DOCHeaders_Today_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"CASH");
        CHEQUES_Total = DOCDB.Total_DOCHeaders_Today_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"CHEQUES");
        CREDITCARDS_Total = DOCDB.Total_DOCHeaders_Today_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"CREDITCARDS");
        VOUCHERS_Total = DOCDB.Total_DOCHeaders_Today_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"VOUCHERS");
        TRANSAFERS_Total = DOCDB.Total_DOCHeaders_Today_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"TRANSAFERS");
        TENDERAMOUNT1_Total = DOCDB.Total_DOCHeaders_Today_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"TENDERAMOUNT1");
        TENDERAMOUNT2_Total = DOCDB.Total_DOCHeaders_Today_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"TENDERAMOUNT2");
        TENDERAMOUNT3_Total = DOCDB.Total_DOCHeaders_Today_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"TENDERAMOUNT3");
        TENDERAMOUNT4_Total = DOCDB.Total_DOCHeaders_Today_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"TENDERAMOUNT4");

        List<SliceValue> values = new ArrayList<>();
        // Zero and negative totals are skipped; each kept tender gets a fixed colour and a label
        // of its name with the amount formatted by format2Decimal in brackets.
        if (CASH_Total > 0) {SliceValue sliceValue = new SliceValue((float)CASH_Total).setLabel("Cash(" + Utils.format2Decimal(CASH_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorGreen));;values.add(sliceValue);}
        if (CHEQUES_Total > 0) {SliceValue sliceValue = new SliceValue((float)CHEQUES_Total).setLabel("Cheques(" + Utils.format2Decimal(CHEQUES_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorRed));;values.add(sliceValue);}
        if (CREDITCARDS_Total > 0) {SliceValue sliceValue = new SliceValue((float)CREDITCARDS_Total).setLabel("Cards(" + Utils.format2Decimal(CREDITCARDS_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorAccent));;values.add(sliceValue);}
        if (VOUCHERS_Total > 0) {SliceValue sliceValue = new SliceValue((float)VOUCHERS_Total).setLabel("Vouchers(" + Utils.format2Decimal(VOUCHERS_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorVARPromo));;values.add(sliceValue);}
        if (TRANSAFERS_Total > 0) {SliceValue sliceValue = new SliceValue((float)TRANSAFERS_Total).setLabel("Transfers(" + Utils.format2Decimal(TRANSAFERS_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorCPRPromo));;values.add(sliceValue);}
        if (TENDERAMOUNT1_Total > 0) {SliceValue sliceValue = new SliceValue((float)TENDERAMOUNT1_Total).setLabel("Tender #1(" + Utils.format2Decimal(TENDERAMOUNT1_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorOrange));;values.add(sliceValue);}
        if (TENDERAMOUNT2_Total > 0) {SliceValue sliceValue = new SliceValue((float)TENDERAMOUNT2_Total).setLabel("Tender #2(" + Utils.format2Decimal(TENDERAMOUNT2_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorBlue));;values.add(sliceValue);}
        if (TENDERAMOUNT3_Total > 0) {SliceValue sliceValue = new SliceValue((float)TENDERAMOUNT3_Total).setLabel("Tender #3(" + Utils.format2Decimal(TENDERAMOUNT3_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorYellow));;values.add(sliceValue);}
        if (TENDERAMOUNT4_Total > 0) {SliceValue sliceValue = new SliceValue((float)TENDERAMOUNT4_Total).setLabel("Tender #4(" + Utils.format2Decimal(TENDERAMOUNT4_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorYellowLight));;values.add(sliceValue);}

        PieChartData pieChartData = new PieChartData(values);
        // Labels sit on the slices at 12 size with a background coloured automatically from each
        // slice.
        pieChartData.setHasLabels(true).setValueLabelTextSize(12);
        // Axes are attached to the data object, although a pie chart view draws slices rather than
        // axes.
        Axis xAxis = new Axis();
        Axis yAxis = new Axis().setHasLines(true);
        pieChartData.setAxisXBottom(xAxis);
        pieChartData.setAxisYLeft(yAxis);
        pieChartData.setValueLabelBackgroundAuto(true);
        // The centre circle makes the pie a donut with "Tender Types" in the button text colour,
        // parsed from the hex string Utils.getColorHex returns.
        pieChartData.setHasCenterCircle(true).setCenterText1("Tender Types").setCenterText1FontSize(14).
                setCenterText1Color(Color.parseColor(Utils.getColorHex(curActivity, R.color.colorTextBtn)));

        pnlPieTenderValue.setPieChartData(pieChartData);
    }
    catch (Exception ex){ex.fillInStackTrace();}

    // Device block mirrors the today block above, with _Device_Tender queries and the same keys,
    // colours and labels.
    try {
        float CASH_Devices_Total = 0;
        float CHEQUES_Devices_Total = 0;
        float CREDITCARDS_Devices_Total = 0;
        float VOUCHERS_Devices_Total = 0;
        float TRANSAFERS_Devices_Total = 0;
        float TENDERAMOUNT1_Devices_Total  = 0;
        float TENDERAMOUNT2_Devices_Total  = 0;
        float TENDERAMOUNT3_Devices_Total  = 0;
        float TENDERAMOUNT4_Devices_Total  = 0;

        // Same nine tender keys as the today block, read from the device query instead.
        CASH_Devices_Total = DOCDB.Total_DOCHeaders_Device_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"CASH");
        CHEQUES_Devices_Total = DOCDB.Total_DOCHeaders_Device_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"CHEQUES");
        CREDITCARDS_Devices_Total = DOCDB.Total_DOCHeaders_Device_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"CREDITCARDS");
        VOUCHERS_Devices_Total = DOCDB.Total_DOCHeaders_Device_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"VOUCHERS");
        TRANSAFERS_Devices_Total = DOCDB.Total_DOCHeaders_Device_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"TRANSAFERS");
        TENDERAMOUNT1_Devices_Total = DOCDB.Total_DOCHeaders_Device_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"TENDERAMOUNT1");
        TENDERAMOUNT2_Devices_Total = DOCDB.Total_DOCHeaders_Device_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"TENDERAMOUNT2");
        TENDERAMOUNT3_Devices_Total = DOCDB.Total_DOCHeaders_Device_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"TENDERAMOUNT3");
        TENDERAMOUNT4_Devices_Total = DOCDB.Total_DOCHeaders_Device_Tender(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, new String[]{},"TENDERAMOUNT4");

        List<SliceValue> values = new ArrayList<>();
        if (CASH_Devices_Total > 0) {SliceValue sliceValue = new SliceValue((float)CASH_Devices_Total).setLabel("Cash(" + Utils.format2Decimal(CASH_Devices_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorGreen));;values.add(sliceValue);}
        if (CHEQUES_Devices_Total > 0) {SliceValue sliceValue = new SliceValue((float)CHEQUES_Devices_Total).setLabel("Cheques(" + Utils.format2Decimal(CHEQUES_Devices_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorRed));;values.add(sliceValue);}
        if (CREDITCARDS_Devices_Total > 0) {SliceValue sliceValue = new SliceValue((float)CREDITCARDS_Devices_Total).setLabel("Cards(" + Utils.format2Decimal(CREDITCARDS_Devices_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorAccent));;values.add(sliceValue);}
        if (VOUCHERS_Devices_Total > 0) {SliceValue sliceValue = new SliceValue((float)VOUCHERS_Devices_Total).setLabel("Vouchers(" + Utils.format2Decimal(VOUCHERS_Devices_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorVARPromo));;values.add(sliceValue);}
        if (TRANSAFERS_Devices_Total > 0) {SliceValue sliceValue = new SliceValue((float)TRANSAFERS_Devices_Total).setLabel("Transfers(" + Utils.format2Decimal(TRANSAFERS_Devices_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorCPRPromo));;values.add(sliceValue);}
        if (TENDERAMOUNT1_Devices_Total > 0) {SliceValue sliceValue = new SliceValue((float)TENDERAMOUNT1_Devices_Total).setLabel("Tender #1(" + Utils.format2Decimal(TENDERAMOUNT1_Devices_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorOrange));;values.add(sliceValue);}
        if (TENDERAMOUNT2_Devices_Total > 0) {SliceValue sliceValue = new SliceValue((float)TENDERAMOUNT2_Devices_Total).setLabel("Tender #2(" + Utils.format2Decimal(TENDERAMOUNT2_Devices_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorBlue));;values.add(sliceValue);}
        if (TENDERAMOUNT3_Devices_Total > 0) {SliceValue sliceValue = new SliceValue((float)TENDERAMOUNT3_Devices_Total).setLabel("Tender #3(" + Utils.format2Decimal(TENDERAMOUNT3_Devices_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorYellow));;values.add(sliceValue);}
        if (TENDERAMOUNT4_Devices_Total > 0) {SliceValue sliceValue = new SliceValue((float)TENDERAMOUNT4_Devices_Total).setLabel("Tender #4(" + Utils.format2Decimal(TENDERAMOUNT4_Devices_Total) + ")").setColor(ContextCompat.getColor(curActivity,R.color.colorYellowLight));;values.add(sliceValue);}

        PieChartData pieChartData = new PieChartData(values);
        pieChartData.setHasLabels(true).setValueLabelTextSize(12);
        Axis xAxis = new Axis();
        Axis yAxis = new Axis().setHasLines(true);
        pieChartData.setAxisXBottom(xAxis);
        pieChartData.setAxisYLeft(yAxis);
        pieChartData.setValueLabelBackgroundAuto(true);
        pieChartData.setHasCenterCircle(true).setCenterText1("Tender Types").setCenterText1FontSize(14).
                setCenterText1Color(Color.parseColor(Utils.getColorHex(curActivity, R.color.colorTextBtn)));

        // Drawn even when the today pie failed, because each block catches its own exception.
        pnlDevicePieTenderValue.setPieChartData(pieChartData);
    }
    catch (Exception ex){ex.fillInStackTrace();}
}
    /**
     * Collects per-hour and per-weekday sums from POS document headers and ranked figures from the
     * stock, account and GL helpers into TreeMaps, then renders each map into a table or line
     * chart. Every rendering block has its own try, so a failure leaves the other tables and
     * charts drawn, and a failed data load leaves the maps with whatever they held so far.
     */
    void GenericStats() {
        TreeMap<Integer, Float> MapHours = new TreeMap<>();
        TreeMap<Integer, Float> MapWeekDays = new TreeMap<>();

        TreeMap<String, Float> MapBestSelling = new TreeMap<>();
        TreeMap<String, Float> MapTopDEB = new TreeMap<>();
        TreeMap<String, Float> MapTopCRD = new TreeMap<>();
        TreeMap<String, Float> MapTopVIP = new TreeMap<>();

        TreeMap<String, Float> MapTopGL = new TreeMap<>();
        try
        {
            // Department comes from branch parameter 6 and group from branch parameter 1, each
            // falling back to "01" when empty; both only narrow the best-selling query.
            String defaultDepartment = Utils.Number_Map_String(GENESIS.BR_Param,6);

            if (defaultDepartment.isEmpty()) {
                defaultDepartment = "01";
            }
            String defaultGroup = Utils.Number_Map_String(GENESIS.BR_Param,1);

            if (defaultGroup.isEmpty()) {
                defaultGroup = "01";
            }
            // Pre-filling hours 0 to 23 with zero keeps every hour in the table and chart even
            // without sales, and makes the key at position n of the ordered key set equal n.
            for (int i = 0; i < 24; i++) {
                MapHours.put(i,(float)0);
            }
            // Weekday keys 1 to 7 match Calendar.DAY_OF_WEEK, which runs from Sunday as 1 to
            // Saturday as 7.
            for (int i = 1; i <= 7; i++) {
                MapWeekDays.put(i, (float) 0);
            }
            Calendar TD_Calendar = Calendar.getInstance();

            // Headers are searched by CO and the four POS sales types only; the remaining
            // arguments are passed through as an empty string, an empty map and two zeros.
            List<DOCHeader> arrHeaders = DOCDB.searchDOCHeaders(GENESIS.CurrentProfile.CO,new String[]{"POSCSH","POSASL","POSCSR","POSART"},new String[]{}, "",new HashMap<>(),0,0);
            for (DOCHeader item : arrHeaders)
            {
                try {
                    int Hour = Utils.getHour(item.TranTime);

                    // Looks the key up by position; because keys are 0 to 23 in order, position
                    // Hour holds key Hour, and an hour outside that range throws and the catch
                    // skips that header.
                    Integer topHourKey = (Integer) MapHours.keySet().toArray()[Hour];
                    float hourValue = MapHours.get(topHourKey);
                    // DrCr D adds the slip total and any other value subtracts it: with 100 in
                    // hour 14, a D slip of 30 makes 130 and a non-D slip of 30 makes 70.
                    float TOTAL = item.DrCr.equalsIgnoreCase("D") ? hourValue + (float) item.TotalIncl : hourValue - (float) item.TotalIncl;
                    MapHours.put(topHourKey,TOTAL);
                }
                catch (Exception ex){ex.fillInStackTrace();}

                try {

                    // TranDate is parsed with pattern yyyy/MM/dd; a header that fails here only
                    // loses its weekday contribution, since the hour block above has its own try.
                    TD_Calendar.setTime(Utils.String2Date("yyyy/MM/dd",item.TranDate));

                    int dayOfWeek = TD_Calendar.get(Calendar.DAY_OF_WEEK);

                    // Subtracting 1 turns DAY_OF_WEEK into a position: Monday is 2, giving
                    // position 1, which holds key 2.
                    Integer topWeekKey = (Integer) MapWeekDays.keySet().toArray()[dayOfWeek - 1];
                    float weekDayValue = MapWeekDays.get(topWeekKey);
                    float TOTAL = item.DrCr.equalsIgnoreCase("D") ? weekDayValue + (float) item.TotalIncl : weekDayValue - (float) item.TotalIncl;
                    MapWeekDays.put(topWeekKey,TOTAL);
                }
                catch (Exception ex){ex.fillInStackTrace();}
            }
            // Best sellers are read for the profile's CO and BRANCH with the default department
            // and group chosen above.
            List<STKMasterSum> arrBS = STKDB.bestSellingSTKMasters(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,defaultDepartment,defaultGroup,"");
            for (STKMasterSum item : arrBS)
            {
                try {
                    // Items are keyed by DESCRIPTION1, so two items with the same description keep
                    // only the later TOTAL, because put replaces the earlier value.
                    MapBestSelling.put(item.DESCRIPTION1,(float)item.TOTAL);
                }
                catch (Exception ex){ex.fillInStackTrace();}
            }
            List<DEBMasterSum> arrTopDEB = ACCDB.topBuyerDEBMasters(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"");
            for (DEBMasterSum item : arrTopDEB)
            {
                try {
                    // Same rule for debtors: duplicate names collapse to the last total returned.
                    MapTopDEB.put(item.Name,(float)item.TOTAL);
                }
                catch (Exception ex){ex.fillInStackTrace();}
            }
            List<CRDMasterSum> arrTopCRD = ACCDB.topSellerCRDMasters(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"");
            for (CRDMasterSum item : arrTopCRD)
            {
                try {
                    // Creditors are keyed by Name as well, so duplicate names collapse the same
                    // way.
                    MapTopCRD.put(item.Name,(float)item.TOTAL);
                }
                catch (Exception ex){ex.fillInStackTrace();}
            }
            List<VIPMemberSum> arrTopVIP = ACCDB.topBuyerVIPMembers(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"");
            for (VIPMemberSum item : arrTopVIP)
            {
                try {
                    // VIP members are keyed by Name as well; this map is filled even when the VIP
                    // view is hidden.
                    MapTopVIP.put(item.Name,(float)item.TOTAL);
                }
                catch (Exception ex){ex.fillInStackTrace();}
            }


            List<GLGAccMasterSum> arrTopGL = DOCDB.topGLGAccMasters(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"");
            for (GLGAccMasterSum item : arrTopGL)
            {
                try {
                    // GL accounts are keyed by Description, so accounts sharing a description
                    // collapse to the last total.
                    MapTopGL.put(item.Description,(float)item.TOTAL);
                }
                catch (Exception ex){ex.fillInStackTrace();}
            }

        }
        catch (Exception ex){ex.fillInStackTrace();}

        try {

            String[] HEADERS = {"Hours","Value"};
            // One row per map entry, which is always 24 for hours because of the pre-fill.
            String[][] DATA_TO_SHOW = new String[MapHours.size()][2];


            int counter = 0;
            for (Map.Entry<Integer, Float> entry : MapHours.entrySet()) {
                // Both ends are zero-padded to two digits: key 9 gives "09H00 - 10H00" and key 23
                // gives "23H00 - 24H00".
                String HourFrom = String.valueOf(entry.getKey());
                String HourTo = String.valueOf(entry.getKey() + 1);
                if (HourFrom.trim().length() == 1) {
                    HourFrom = "0" + HourFrom;
                }
                if (HourTo.trim().length() == 1) {
                    HourTo = "0" + HourTo;
                }
                DATA_TO_SHOW[counter][0] = HourFrom + "H00 - " + HourTo + "H00";
                // The value is wrapped in b tags; the table shows the string as passed to
                // SimpleTableDataAdapter.
                DATA_TO_SHOW[counter][1] = "<b>" +  Utils.format2Decimal(entry.getValue()) + "</b>";
                counter++;
            }
            // Column count is set to match the two-element rows and the two headers before the
            // adapters are attached.
            tblHours.setColumnCount(2);

            SimpleTableHeaderAdapter simpleTableHeaderAdapter = new SimpleTableHeaderAdapter(this, HEADERS);

            SimpleTableDataAdapter dataAdapter = new SimpleTableDataAdapter(this, DATA_TO_SHOW);

            tblHours.setHeaderAdapter(simpleTableHeaderAdapter);
            tblHours.setDataAdapter(dataAdapter);

        }
        catch(Exception ex){ex.fillInStackTrace();}

        //Line chart per hour
        try {
            // x is the hour key and y its summed value, so points run 0 to 23 in key order; each
            // axis label is the padded hour with H00, e.g. 7 gives "07H00".
            List<AxisValue> xAxisValues = new ArrayList<>();
            List<PointValue> yAxisValues = new ArrayList<>();

            for (Map.Entry<Integer, Float> entry : MapHours.entrySet()) {
                String Hour = String.valueOf(entry.getKey());

                if (Hour.trim().length() == 1) {
                    Hour = "0" + Hour;
                }
                yAxisValues.add(new PointValue(entry.getKey(), entry.getValue()));
                xAxisValues.add(new AxisValue(entry.getKey()).setLabel(Hour + "H00"));
            }

            Line line = new Line(yAxisValues);
            // Cubic lines smooth the curve between hourly points; the colour is the library's
            // green constant.
            line.setColor(ChartUtils.COLOR_GREEN).setCubic(true);

            List<Line> lines = new ArrayList<>();
            lines.add(line);

            LineChartData data = new LineChartData(lines);
            data.setAxisXBottom(new Axis(xAxisValues).setHasLines(true));
            // The Y axis reserves room for labels up to three characters wide.
            data.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(3));

            pnlHourChart.setLineChartData(data);
            // Interactive zoom works in both directions, and horizontal scrolling is handed to the
            // container, so a scrollable parent can still scroll the page.
            pnlHourChart.setInteractive(true);
            pnlHourChart.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
            pnlHourChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);

        }
        catch (Exception ex){ex.fillInStackTrace();}

        try {

            String[] HEADERS = {"Day","Value"};
            // Seven rows, one per weekday key in Sunday-to-Saturday order.
            String[][] DATA_TO_SHOW = new String[MapWeekDays.size()][2];


            int counter = 0;
            for (Map.Entry<Integer, Float> entry : MapWeekDays.entrySet()) {
                // getWeekdays returns names at indexes 1 to 7 for Sunday to Saturday in the
                // default locale, so key 1 shows Sunday; index 0 is never used.
                String topWeek = new DateFormatSymbols().getWeekdays()[entry.getKey()];
                DATA_TO_SHOW[counter][0] = topWeek;
                DATA_TO_SHOW[counter][1] = "<b>" +  Utils.format2Decimal(entry.getValue()) + "</b>";
                counter++;
            }
            tblWeekDays.setColumnCount(2);

            SimpleTableHeaderAdapter simpleTableHeaderAdapter = new SimpleTableHeaderAdapter(this, HEADERS);

            SimpleTableDataAdapter dataAdapter = new SimpleTableDataAdapter(this, DATA_TO_SHOW);

            tblWeekDays.setHeaderAdapter(simpleTableHeaderAdapter);
            tblWeekDays.setDataAdapter(dataAdapter);

        }
        catch(Exception ex){ex.fillInStackTrace();}

        //Line chart per week day
        try {
            // Same layout as the hour chart, with x running from 1 to 7 and each point labelled
            // with its weekday name.
            List<AxisValue> xAxisValues = new ArrayList<>();
            List<PointValue> yAxisValues = new ArrayList<>();

            for (Map.Entry<Integer, Float> entry : MapWeekDays.entrySet()) {
                String topWeekDay = new DateFormatSymbols().getWeekdays()[entry.getKey()];



                yAxisValues.add(new PointValue(entry.getKey(), entry.getValue()));
                xAxisValues.add(new AxisValue(entry.getKey()).setLabel(topWeekDay));
            }

            Line line = new Line(yAxisValues);
            line.setColor(ChartUtils.COLOR_GREEN).setCubic(true);

            List<Line> lines = new ArrayList<>();
            lines.add(line);

            LineChartData data = new LineChartData(lines);
            data.setAxisXBottom(new Axis(xAxisValues).setHasLines(true));
            data.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(3));
            pnlWeekChart.setLineChartData(data);
            pnlWeekChart.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
            pnlWeekChart.setInteractive(true);
            pnlWeekChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);



        }
        catch (Exception ex){ex.fillInStackTrace();}

        try {

            // Best sellers show their value under a Quantity header and go through
            // formatDecimalSmart instead of the two-decimal format used elsewhere.
            String[] HEADERS = {"Stock","Quantity"};

            // Rows follow the iteration order of the map returned by Utils.sortMap with true, not
            // the TreeMap's alphabetical key order.
            Map<String,Float> bsSorted = Utils.sortMap(MapBestSelling,true);
            String[][] DATA_TO_SHOW = new String[bsSorted.size()][2];
            int counter = 0;
            for (Map.Entry<String, Float> entry : bsSorted.entrySet()) {
                DATA_TO_SHOW[counter][0] = entry.getKey();
                DATA_TO_SHOW[counter][1] = "<b>" +  Utils.formatDecimalSmart(entry.getValue()) + "</b>";
                counter++;
            }
            tblBestSelling.setColumnCount(2);

            SimpleTableHeaderAdapter simpleTableHeaderAdapter = new SimpleTableHeaderAdapter(this, HEADERS);

            SimpleTableDataAdapter dataAdapter = new SimpleTableDataAdapter(this, DATA_TO_SHOW);

            tblBestSelling.setHeaderAdapter(simpleTableHeaderAdapter);
            tblBestSelling.setDataAdapter(dataAdapter);

        }
        catch(Exception ex){ex.fillInStackTrace();}

        try {

            String[] HEADERS = {"Account","Value"};

            // Creditor rows use the same sorting and two-decimal values as the other account
            // tables.
            Map<String,Float> bsSorted = Utils.sortMap(MapTopCRD,true);
            String[][] DATA_TO_SHOW = new String[bsSorted.size()][2];
            int counter = 0;
            for (Map.Entry<String, Float> entry : bsSorted.entrySet()) {
                DATA_TO_SHOW[counter][0] = entry.getKey();
                DATA_TO_SHOW[counter][1] = "<b>" +  Utils.format2Decimal(entry.getValue()) + "</b>";
                counter++;
            }
            tblTopSellerCRD.setColumnCount(2);

            SimpleTableHeaderAdapter simpleTableHeaderAdapter = new SimpleTableHeaderAdapter(this, HEADERS);

            SimpleTableDataAdapter dataAdapter = new SimpleTableDataAdapter(this, DATA_TO_SHOW);

            tblTopSellerCRD.setHeaderAdapter(simpleTableHeaderAdapter);
            tblTopSellerCRD.setDataAdapter(dataAdapter);

        }
        catch(Exception ex){ex.fillInStackTrace();}

        try {

            String[] HEADERS = {"Account","Value"};

            // Debtor rows are sorted the same way and shown with two decimals.
            Map<String,Float> bsSorted = Utils.sortMap(MapTopDEB,true);
            String[][] DATA_TO_SHOW = new String[bsSorted.size()][2];
            int counter = 0;
            for (Map.Entry<String, Float> entry : bsSorted.entrySet()) {
                DATA_TO_SHOW[counter][0] = entry.getKey();
                DATA_TO_SHOW[counter][1] = "<b>" +  Utils.format2Decimal(entry.getValue()) + "</b>";
                counter++;
            }
            tblTopBuyerDEB.setColumnCount(2);

            SimpleTableHeaderAdapter simpleTableHeaderAdapter = new SimpleTableHeaderAdapter(this, HEADERS);

            SimpleTableDataAdapter dataAdapter = new SimpleTableDataAdapter(this, DATA_TO_SHOW);

            tblTopBuyerDEB.setHeaderAdapter(simpleTableHeaderAdapter);
            tblTopBuyerDEB.setDataAdapter(dataAdapter);

        }
        catch(Exception ex){ex.fillInStackTrace();}

        try {

            String[] HEADERS = {"Account","Value"};

            // VIP rows are filled even when vwTopBuyerVIP is hidden, so the table is ready if the
            // parameter changes.
            Map<String,Float> bsSorted = Utils.sortMap(MapTopVIP,true);
            String[][] DATA_TO_SHOW = new String[bsSorted.size()][2];
            int counter = 0;
            for (Map.Entry<String, Float> entry : bsSorted.entrySet()) {
                DATA_TO_SHOW[counter][0] = entry.getKey();
                DATA_TO_SHOW[counter][1] = "<b>" +  Utils.format2Decimal(entry.getValue()) + "</b>";
                counter++;
            }
            tblTopBuyerVIP.setColumnCount(2);

            SimpleTableHeaderAdapter simpleTableHeaderAdapter = new SimpleTableHeaderAdapter(this, HEADERS);

            SimpleTableDataAdapter dataAdapter = new SimpleTableDataAdapter(this, DATA_TO_SHOW);

            tblTopBuyerVIP.setHeaderAdapter(simpleTableHeaderAdapter);
            tblTopBuyerVIP.setDataAdapter(dataAdapter);

        }
        catch(Exception ex){ex.fillInStackTrace();}

        try {

            String[] HEADERS = {"Account","Value"};

            // GL rows use the account descriptions as keys, sorted the same way as the other
            // tables.
            Map<String,Float> bsSorted = Utils.sortMap(MapTopGL,true);
            String[][] DATA_TO_SHOW = new String[bsSorted.size()][2];
            int counter = 0;
            for (Map.Entry<String, Float> entry : bsSorted.entrySet()) {
                DATA_TO_SHOW[counter][0] = entry.getKey();
                DATA_TO_SHOW[counter][1] = "<b>" +  Utils.format2Decimal(entry.getValue()) + "</b>";
                counter++;
            }
            tblTopGLAccounts.setColumnCount(2);

            SimpleTableHeaderAdapter simpleTableHeaderAdapter = new SimpleTableHeaderAdapter(this, HEADERS);

            SimpleTableDataAdapter dataAdapter = new SimpleTableDataAdapter(this, DATA_TO_SHOW);

            tblTopGLAccounts.setHeaderAdapter(simpleTableHeaderAdapter);
            tblTopGLAccounts.setDataAdapter(dataAdapter);

        }
        catch(Exception ex){ex.fillInStackTrace();}
    }
    /**
     * Order matters: Binding, then curActivity and the four helpers, then DB_INI so setting 904
     * can be read, then the secondary display, the header (so imgLogo exists for NetStatus) and
     * the main controls. An exception in that chain shows a toast and skips the later steps, but
     * RegisterRabbitMQ and the back callback are outside it and still run.
     */
    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before Binding and the findViewById calls in the loaders.
        setContentView(R.layout.activity_reports);

        try {
            Binding();
            curActivity = this;
            DOCDB = new documentDB(curActivity);
            STKDB = new stockDB(curActivity);
            myDB = new hubDB(curActivity);
            ACCDB = new accountDB(curActivity);
            DB_INI();

            // The secondary screen is enabled only when system setting 904 is Y, read after DB_INI
            // has loaded settings.
            activate_secondary_screen =  Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,904).equalsIgnoreCase("Y");
            SetupSecondaryDisplay();
            loadHeader_Controls();


loadMain_Controls();
        }
        catch(Exception ex){
            Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
        }
        RegisterRabbitMQ();
        try {
            // On Android 13 and later the back callback routes to Out; older versions reach Out
            // through onBackPressed below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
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
       // Back press does not call super, so the activity closes only through Out with its Status 9
       // result.
       Out();
    }

    @Override
    protected void onResume() {
        // Each resume registers the network receiver again and refreshes the presentation and lcd
        // text; onPause undoes the registration.
        super.onResume();
        RegisterNetworkCheck();
        updateDisplays();
    }

    @Override
    protected void onDestroy() {
        // Releases the presentation and the display listener; the network receiver is already
        // removed in onPause.
        super.onDestroy();
        CloseSecondaryDisplay();
    }
    /**
     * Registered as a field initialiser so it exists before the activity starts, as
     * registerForActivityResult requires; the result callback is empty.
     */
    final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

            });
    /**
     * Only when system setting 70 is Y: registers networkStatusReceiver for network_status and
     * starts NetworkCheckService, which feeds that receiver. From Android 13 the call passes
     * RECEIVER_EXPORTED explicitly, while older versions use the two-argument form.
     */
    void RegisterNetworkCheck(){
try {
    if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,70).equalsIgnoreCase("Y")) {
        // Register receiver
        IntentFilter intentFilter = new IntentFilter("network_status");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(networkStatusReceiver, intentFilter,
                    RECEIVER_EXPORTED);
        } else {
            registerReceiver(networkStatusReceiver, intentFilter);
        }
        //Start service
        startService(new Intent(this, NetworkCheckService.class));
    }
}
catch(Exception ex){ex.fillInStackTrace();}
    }
    /**
     * Mirrors RegisterNetworkCheck under the same setting 70 test, unregistering the receiver and
     * stopping the service; if the receiver was never registered, the IllegalArgumentException
     * from unregisterReceiver is absorbed by the catch.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
    if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,70).equalsIgnoreCase("Y")) {
        unregisterReceiver(networkStatusReceiver);
        stopService(new Intent(this, NetworkCheckService.class));
    }
}
catch(Exception ex){ex.fillInStackTrace();}
}

}
