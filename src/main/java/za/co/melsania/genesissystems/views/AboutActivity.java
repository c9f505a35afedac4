/*
 * Shows an About screen: an HTML summary of app, profile, settings, device and local network
 * details, plus a logo icon that reflects connectivity. onCreate first makes sure GENESIS settings
 * are loaded. It then reads setting 904 to decide whether to drive a secondary display, and builds
 * the header and body; the header sets imgLogo before the first background status check. While the
 * activity is resumed, and only when setting 70 is "Y", it listens for "network_status" broadcasts
 * from NetworkCheckService and runs that service. onPause stops both. Leaving by the power button
 * or back navigation returns RESULT_OK with Status "9".
 */
package za.co.melsania.genesissystems.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

public class AboutActivity extends MyAppActivity {
    private MyAppActivity curActivity;
    private ImageView imgLogo;
    private TextView txtInfo;

    /**
     * Maps a "network_status" broadcast to the logo icon: connected and reachable gives
     * cloud_ok_32, connected but unreachable gives cloud_32, and not connected gives
     * cloud_error_32 whatever server_reachable says. Missing extras default to false, so they show
     * the error icon.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if (intent != null) {
                    if (intent.getAction() != null) {
                        if(intent.getAction().equalsIgnoreCase("network_status")){
                            boolean server_reachable = intent.getBooleanExtra("server_reachable",false);
                            boolean connected = intent.getBooleanExtra("connected",false);

                            Drawable drawable=ContextCompat.getDrawable(context, R.drawable.cloud_error_32);

                            if(connected){
                                drawable = server_reachable?ContextCompat.getDrawable(context, R.drawable.cloud_ok_32): ContextCompat.getDrawable(context, R.drawable.cloud_32);
                            }

                            imgLogo.setImageDrawable(drawable);
                        }
                    }
                }
            }catch (Exception e){
                e.fillInStackTrace();
            }
        }
    };

    /**
     * One-off status check, used until broadcasts arrive. The callable runs on an io thread and
     * returns 2 when the network is up and GENESIS.connection reports online, 1 when the network
     * is up but the connection is absent or offline, 0 when there is no network, and -1 if the
     * check throws. The result is delivered on the main thread, where 2 and 1 pick their icons and
     * 0 and -1 both fall through to the error icon.
     */
    void NetStatus(){
        if(this.imgLogo!=null){
            Observable.fromCallable(()->{
                try{
                    if(Utils.isNetworkConnected(this.curActivity)){
                        return (GENESIS.connection!=null && GENESIS.connection.IsOnline())?2:1;
                    }else{
                        return 0;
                    }
                }catch (Exception e){
                    e.fillInStackTrace();
                    return -1;
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Integer>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(Integer status) {
                            // StatusView(false, "") is called on the activity's dlg before the
                            // icon is chosen, and any drawable failure is shown through dlg's
                            // ErrorDialog.
                            curActivity.dlg.StatusView(false,"");
                            try{
                                Drawable drawable=ContextCompat.getDrawable(curActivity, R.drawable.cloud_error_32);

                                switch(status){
                                    case 1:
                                        drawable=ContextCompat.getDrawable(curActivity, R.drawable.cloud_32);
                                        break;
                                    case 2:
                                        drawable=ContextCompat.getDrawable(curActivity, R.drawable.cloud_ok_32);
                                        break;
                                }

                                imgLogo.setImageDrawable(drawable);
                            }catch (Exception e){
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * Loads GENESIS with the current app ID and module when no settings are present, because
     * onCreate and the later lifecycle methods read settings 904, 905 and 70 from
     * GENESIS.SYSTEM_SETTINGS.
     */
    void DB_INI(){
        if(GENESIS.SYSTEM_SETTINGS.size()==0){
            GENESIS.ini(this.curActivity,GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
        }
    }

    /**
     * Shared exit path for the power button, onBackPressed and the Android 13+ back callback; the
     * caller receives RESULT_OK with Status "9".
     */
    void Out(){
        Intent intent = new Intent();
        intent.putExtra("Status","9");
        setResult(RESULT_OK, intent);

        curActivity.finish();
    }

    private SubDisplayActivity presentation;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    /**
     * Overwritten in onCreate from setting 904 ("Y" means true) before SetupSecondaryDisplay and
     * updateDisplays read it.
     */
    private boolean activate_secondary_screen = true;

    /**
     * Acts only when more than one display exists at setup time, and then always targets the
     * second entry of getDisplays(). The display listener is registered only in that case, with a
     * null handler, so its callbacks run on the calling thread's looper. An existing presentation
     * is kept when it is already on the target display and is replaced otherwise; with a single
     * display, any existing presentation is dismissed.
     */
    void SetupSecondaryDisplay(){
        if(activate_secondary_screen){
            this.displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if(this.displayManager!=null){
                Display[] displays = this.displayManager.getDisplays();

                if(displays.length>1){
                    this.displayListener = new DisplayManager.DisplayListener() {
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
                    this.displayManager.registerDisplayListener(this.displayListener, null);

                    Display target = displays[1];

                    if(this.presentation==null){
                        this.presentation = new SubDisplayActivity(this,target);
                        this.presentation.show();
                    }else{
                        if(this.presentation.getDisplay().getDisplayId()!=target.getDisplayId()){
                            this.presentation.dismiss();
                            this.presentation = new SubDisplayActivity(this,target);
                            this.presentation.show();
                        }
                    }
                }else{
                    if(this.presentation!=null){
                        this.presentation.dismiss();
                        this.presentation=null;
                    }
                }

            }
        }
    }

    /**
     * The dismiss and the unregister sit in separate try blocks, so a failure in one still lets
     * the other run.
     */
    void CloseSecondaryDisplay(){
        try{
            if(this.presentation!=null){
                this.presentation.dismiss();
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }

        try {
            if(this.displayManager!=null){
                this.displayManager.unregisterDisplayListener(this.displayListener);
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    /**
     * Refreshes the secondary display and the lcd text from the current profile; it is called from
     * every display-listener event and from onResume. Example: a profile with Name "Main" and
     * S2SCODE "A1" gives the title "Welcome To Main<br/>Shop Code: <b>A1</b>" and lcd lines
     * "Welcome" and "Shop: A1". With no profile, both show just "Welcome". The image URL is pushed
     * only when setting 905 is "Y", and the presentation is touched only when the feature is on
     * and a presentation exists.
     */
    private void updateDisplays() {
        try{
            if(GENESIS.CurrentProfile!=null){
                if(this.activate_secondary_screen){
                    try{
                        if(this.presentation!=null){
                            String prt_title="Welcome To "+GENESIS.CurrentProfile.Name;
                            prt_title=prt_title+ "<br/>Shop Code: <b>"+GENESIS.CurrentProfile.S2SCODE+"</b>";
                            this.presentation.updateTitle(Utils.fromHtml(prt_title));

                            if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,905).equalsIgnoreCase("Y")){
                                this.presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }

                            this.presentation.show();
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                }

                // Runs even when the secondary screen is off or absent, so the lcd text is set on
                // every call.
                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome","Shop: "+GENESIS.CurrentProfile.S2SCODE});
            }else{
                if(this.activate_secondary_screen){
                    try{
                        if(this.presentation!=null){
                            this.presentation.updateTitle(Utils.fromHtml("Welcome"));

                            if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,905).equalsIgnoreCase("Y")){
                                this.presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }

                            this.presentation.show();
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                }

                curActivity.lcd.SetLCDTextLines(new String[]{"Welcome"});
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    /**
     * imgLogo must be assigned before NetStatus, because NetStatus does nothing while it is null.
     */
    void loadHeader_Controls(){
        ImageButton btnPower = findViewById(R.id.btnPower);
        TextView txtHeader = findViewById(R.id.txtHeader);

        String headertxt= "About Us";
        txtHeader.setText(Utils.fromHtml(headertxt));

        btnPower.setOnClickListener(view -> {
            Out();
        });

        this.imgLogo = findViewById(R.id.imgLogo);

        NetStatus();
    }

    /**
     * txtInfo is assigned before InfoDisplay, which skips all work while it is null.
     */
    void loadMain_Controls(){
        FloatingActionButton btnLiveChats = findViewById(R.id.btnLiveChats);
        this.txtInfo = findViewById(R.id.txtInfo);
        InfoDisplay();

        btnLiveChats.setOnClickListener(view -> {
            Intent targetActivity=new Intent(this.curActivity, LiveChatActivity.class);
            // Opened through the result launcher, whose callback ignores the returned result.
            launchActivity.launch(targetActivity);
        });
    }

    /**
     * Builds one HTML string and hands it to Utils.fromHtml for the TextView. Sections come in
     * this order: app, profile (only when a profile is set, with the URL made by joining
     * ServerProtocol and ServerHost with no separator), settings 17 and 9 under the server-check
     * and sync labels, device, then network.
     */
    void InfoDisplay(){
        if(this.txtInfo!=null){
            StringBuilder builder = new StringBuilder();

            /////////// APP //////////
            builder.append("<h3>App Info</h3>");
            builder.append("App Name: <strong>");
            builder.append(curActivity.getResources().getString(R.string.app_name));
            builder.append("</strong>");

            builder.append("<br/>App ID: <strong>");
            builder.append(GENESIS.CURRENT_APPID);
            builder.append("</strong>");

            builder.append("<br/>App Version: <strong>");
            builder.append(GENESIS.APP_VERSION);
            builder.append("</strong>");

            builder.append("<br/>App Module: <strong>");
            builder.append(GENESIS.CURRENT_MODULE);
            builder.append("</strong>");

            builder.append("<br/>Cloud Host: <strong>");
            builder.append("api.cloud-host.example</strong><br/>");

            if(GENESIS.CurrentProfile!=null){
                builder.append("<hr/>");

                /////////// PROFILE //////////
                builder.append("<h3>Profile Info</h3>");
                builder.append("CURRENT PROFILE SERVER CODE: <strong>");
                builder.append(GENESIS.CurrentProfile.ServerCode);
                builder.append("</strong>");

                builder.append("<br/>CURRENT PROFILE DATABASE: <strong>");
                builder.append(GENESIS.CurrentProfile.Primary_DB_NAME);
                builder.append("</strong>");

                builder.append("<br/>CURRENT PROFILE URL: <strong>");
                builder.append(GENESIS.CurrentProfile.ServerProtocol);
                builder.append(GENESIS.CurrentProfile.ServerHost);
                builder.append("</strong><br/>");
            }

            builder.append("Last Server Check: <strong>");
            builder.append(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,17));
            builder.append("</strong>");

            builder.append("<br/>Last Sync Time: <strong>");
            builder.append(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,9));
            builder.append("</strong><br/>");

            builder.append("<hr/><h3>Device Info</h3>");

            builder.append("DEVICE ID: <strong>");
            builder.append(GENESIS.DEVICE_ID);
            builder.append("</strong>");

            builder.append("<br/>DEVICE NAME: <strong>");
            builder.append(GENESIS.DEVICE_NAME);
            builder.append("</strong>");

            builder.append("<br/>MANUFACTURER: <strong>");
            builder.append(android.os.Build.MANUFACTURER);
            builder.append("</strong>");

            builder.append("<br/>MODEL: <strong>");
            builder.append(android.os.Build.MODEL);
            builder.append("</strong>");

            builder.append("<br/>SDK VERSION: <strong>");
            builder.append(Build.VERSION.SDK_INT);
            builder.append("</strong>");

            builder.append("<br/>SDK VERSION RELEASE: <strong>");
            builder.append(Build.VERSION.RELEASE);
            builder.append("</strong><br/>");

            // Numbers the listed addresses from 1 across all interfaces; for example, two
            // site-local addresses on different interfaces appear as "IP ADDRESS #1" and "IP
            // ADDRESS #2".
            int counter=0;

            builder.append("<hr/><h3>Network Info</h3>");
            try{
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

                while (en.hasMoreElements()) {
                    NetworkInterface anInterface =  en.nextElement();
                    Enumeration<InetAddress> enumIpAddr = anInterface.getInetAddresses();

                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress mInetAddress = enumIpAddr.nextElement();

                        // Only site-local addresses are listed (IPv4 10/8, 172.16/12 and
                        // 192.168/16, and IPv6 fec0::/10), so loopback, link-local and public
                        // addresses are skipped; if none match, the section has just its heading.
                        if(mInetAddress.isSiteLocalAddress()){
                            counter++;

                            builder.append("IP ADDRESS #"+counter+": <strong>");
                            builder.append(mInetAddress.getHostAddress());
                            builder.append("</strong>");
                            builder.append("<br/>");
                        }
                    }
                }
            }catch(Exception e){
                // The ERR line is appended after any addresses already written before the failure.
                e.fillInStackTrace();
                builder.append("IP ADDRESS: <strong>");
                builder.append("ERR");
                builder.append("</strong>");
                builder.append("<br/>");
            }

            this.txtInfo.setText(Utils.fromHtml(builder.toString()));
        }
    }

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity reaches STARTED, which the Activity Result API requires.
     */
    final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
            });

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            Binding();
            // curActivity is set before DB_INI and the control loaders, all of which use it.
            curActivity=this;

            DB_INI();

            activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,904).equalsIgnoreCase("Y");
            SetupSecondaryDisplay();

            this.loadHeader_Controls();
            this.loadMain_Controls();
        }catch (Exception e){
            // Any failure in setup stops the remaining setup steps and is shown as a toast, while
            // RegisterRabbitMQ below still runs.
            Toast.makeText(this,e.getMessage(), Toast.LENGTH_LONG).show();
        }

        RegisterRabbitMQ();

        try{
            // On Android 13 and later, back navigation is also routed to Out through the platform
            // back dispatcher.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::Out);
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    @Override
    public void onBackPressed(){
        Out();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver and service are started on each resume and stopped in onPause, so status
        // broadcasts only update the icon while the activity is in the foreground.
        RegisterNetworkCheck();

        updateDisplays();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CloseSecondaryDisplay();

        try{
            // Stops the network check service again on destroy under the same setting-70 check
            // that RegisterNetworkCheck uses.
            if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,70).equalsIgnoreCase("Y")){
                stopService(new Intent(this, NetworkCheckService.class));
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    void RegisterNetworkCheck(){
        try{
            if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,70).equalsIgnoreCase("Y")){
                IntentFilter filter = new IntentFilter("network_status");
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                    // The Android 13+ overload takes an explicit export flag; the receiver is
                    // registered as exported so it receives the "network_status" broadcasts.
                    registerReceiver(this.networkStatusReceiver,filter,Context.RECEIVER_EXPORTED);
                }else{
                    registerReceiver(this.networkStatusReceiver,filter);
                }

                startService(new Intent(this, NetworkCheckService.class));
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try{
            if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,70).equalsIgnoreCase("Y")){
                // Uses the same setting-70 check as RegisterNetworkCheck, so the receiver is only
                // unregistered when it was registered; a failure here is caught, so the service
                // stop after it can be skipped.
                unregisterReceiver(this.networkStatusReceiver);
                stopService(new Intent(this, NetworkCheckService.class));
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }
}
