/*
 * Hosts the settings screen. onCreate reads the bypass and branch-selection flags and decides
 * whether the user gets admin rights, using the built-in system user names, the app and module
 * access maps or a sign-in prompt. It then builds a navigation drawer whose items are shown or
 * hidden by that flag, and opens the settings dashboard. A header icon shows network state: a
 * background check sets it first, then "network_status" broadcasts keep it current. When setting
 * 904 is "Y" and more than one display exists, a presentation on the second display shows profile
 * details. The static GENESIS state (current profile, system user, settings maps) is read and
 * written throughout, and onDestroy clears the system user and releases the database and the
 * presentation.
 */
package za.co.melsania.genesissystems.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.databinding.ActivitySettingsBinding;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

public class SettingsActivity extends MyAppActivity {
    private MyAppActivity curActivity;
    NavController navController;
    NavigationView navigationView;
    /**
     * Module access map for "UTL", loaded in onCreate only when a current profile exists,
     * otherwise left empty; entry 1 equal to "Y" grants admin rights.
     */
    SparseArray<String> USER_MOD_Access = new SparseArray<>();
    /**
     * Drives which drawer items and which options-menu action are visible; the sign-in callback
     * can set it to true later and then calls ReloadSetup to reapply it.
     */
    boolean admin_user = false;
    /**
     * Taken from intent extras or saved state, then forced false unless the profile group is
     * GENESIS; passed on to the dashboard and to server import.
     */
    private boolean SELECT_BRANCH = false;

    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * activity is started, as the Activity Result API requires; returned results are ignored.
     */
    final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

            });

    private ImageView imgLogo;
    private hubDB  myDB=null ;

    private DisplayManager displayManager;
    private SubDisplayActivity presentation;
    private DisplayManager.DisplayListener displayListener;
    /**
     * Starts as true, but onCreate overwrites it from setting 904 before SetupSecondaryDisplay
     * reads it.
     */
    private boolean activate_secondary_screen=true;

    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The action is compared case-insensitively and other intents are ignored; both
                // extras default to false when absent.
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                    boolean serverReachable = intent.getBooleanExtra("server_reachable", false);
                    boolean connected = intent.getBooleanExtra("connected", false);
                    // The error icon is the default. Example: connected=true and
                    // server_reachable=false gives cloud_32; connected=false keeps the error icon
                    // whatever server_reachable says.
                    Drawable logo = ContextCompat.getDrawable(context, R.drawable.cloud_error_32);
                    if (connected) {
                        logo = serverReachable
                                ? ContextCompat.getDrawable(context, R.drawable.cloud_ok_32)
                                : ContextCompat.getDrawable(context, R.drawable.cloud_32);
                    }
                    // Any exception here, including a logo view that has not been looked up yet,
                    // is swallowed by the catch below, so onReceive does not throw.
                    imgLogo.setImageDrawable(logo);
                }
            } catch (Exception err) {
                err.fillInStackTrace();
            }
        }
    };

    /**
     * Does nothing unless activate_secondary_screen is set. With two or more displays it registers
     * a display listener and shows a presentation on the second display, replacing an existing one
     * only when its display id differs. With a single display it dismisses and clears any
     * presentation. The listener is registered only if a second display exists at the time of this
     * call.
     */
    void SetupSecondaryDisplay(){
        if(activate_secondary_screen) {
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();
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
                    // A null handler makes the callbacks run on the calling thread's looper, which
                    // here is the main thread, because this is called from onCreate.
                    displayManager.registerDisplayListener(displayListener, null);
                    // Only the second entry is used; with three displays the third one gets
                    // nothing.
                    Display presentationDisplay = displays[1];
                    if (presentation == null) {
                        presentation = new SubDisplayActivity(this, presentationDisplay);
                        presentation.show();
                    } else {
                        if (presentation.getDisplay().getDisplayId() != presentationDisplay.getDisplayId()) {
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, presentationDisplay);
                            presentation.show();
                        }
                    }
                } else {
                    //We dont have a second screen
                    if (presentation != null) {
                        presentation.dismiss();
                        presentation = null;
                    }
                }

            }
        }
    }
    /**
     * Each step has its own try, so a failing dismiss does not stop the listener from being
     * unregistered.
     */
    void CloseSecondaryDisplay(){
        try{
            if (presentation!=null){
                presentation.dismiss();
            }
        }catch (Exception err){
            err.fillInStackTrace();
        }
        try{
            if (displayManager!=null){
                displayManager.unregisterDisplayListener(displayListener);
            }
        }catch (Exception err){
            err.fillInStackTrace();
        }
    }
    /**
     * Runs on every display callback. It refreshes the content of an existing presentation and the
     * LCD text, but never creates or moves a presentation. Exceptions from the screen part are
     * caught inside, so the LCD update still runs.
     */
    private void updateDisplays() {
        try {
            if (GENESIS.CurrentProfile != null) {
                //Update the 2nd screen
                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            // Example: Name "Main" and S2SCODE "A01" give "Welcome To
                            // Main<br/>Shop Code: <b>A01</b>", which Utils.fromHtml renders with a
                            // line break and a bold code.
                            String outputTitle = "Welcome To " + GENESIS.CurrentProfile.Name ;
                            outputTitle = outputTitle + "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                            presentation.updateTitle(Utils.fromHtml(outputTitle));
                            // The image is only pushed when setting 905 is "Y"; otherwise the
                            // presentation keeps whatever image it already has.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    } catch (Exception err) {
                        err.fillInStackTrace();
                    }
                }

                //update the LCD
                curActivity.lcd.SetLCDTextLines(new String[]{
                        "Welcome",
                        "Shop: " + GENESIS.CurrentProfile.S2SCODE
                });

            } else {
                //Update the 2nd screen
                if (activate_secondary_screen) {
                    try {
                        if (presentation != null) {
                            presentation.updateTitle(Utils.fromHtml("Welcome"));
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    } catch (Exception err) {
                        err.fillInStackTrace();
                    }
                }

                // Without a profile, both the second screen and the LCD fall back to a plain
                // "Welcome".
                curActivity.lcd.SetLCDTextLines(new String[]{
                        "Welcome"
                });
            }
        } catch (Exception err) {
            err.fillInStackTrace();
        }
    }
    /**
     * Computes a status code on the io scheduler and applies it on the main thread: 0 means no
     * network, 1 means network but no server connection object or the server is offline, 2 means
     * online, and -1 means the check threw. Does nothing when imgLogo was not found.
     */
    void NetStatus(){
        if (imgLogo!=null) {
            Observable<Integer> observable = Observable.fromCallable(() -> {
                try {
                    if (Utils.isNetworkConnected(curActivity)) {
                        if (GENESIS.connection == null) {
                            return 1;
                        } else {
                            return GENESIS.connection.IsOnline() ? 2 : 1;
                        }
                    } else {
                        return 0;
                    }

                } catch (Exception err) {
                    err.fillInStackTrace();
                    // -1 matches no branch in onNext, so it shows the error icon just like 0.
                    return -1;
                }
            });

            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Integer>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull Integer result) {
                            // The status view is hidden before the icon is chosen, whatever the
                            // result.
                            curActivity.dlg.StatusView(false, "");
                            try {
                                // The error icon covers both 0 and -1; only 1 and 2 replace it.
                                Drawable logo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_error_32);
                                if (result == 1) {
                                    logo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_32);
                                } else if (result == 2) {
                                    logo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_ok_32);
                                }

                                imgLogo.setImageDrawable(logo);

                            } catch (Exception err) {
                                curActivity.dlg.ErrorDialog(err.getMessage());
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
    }
    /**
     * Must run after setContentView, because imgLogo is looked up in the inflated layout; if the
     * id is missing, NetStatus skips the check.
     */
    void loadHeader_Controls(){
        try{

            imgLogo=findViewById(R.id.imgLogo);


            NetStatus();

        }catch(Exception err){
            err.fillInStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            curActivity=this;
            if (myDB==null){
                myDB = new hubDB(curActivity);
            }

            boolean bypass=false;
            // Intent extras are read first.
            Bundle extras=getIntent().getExtras();
            if(extras!=null){
                if (extras.containsKey("bypass")){
                    bypass = extras.getBoolean("bypass");
                }
                if (extras.containsKey("SELECT_BRANCH")){
                    this.SELECT_BRANCH=extras.getBoolean("SELECT_BRANCH");
                }
            }

            // Saved state is read second, so its values override intent extras under the same key.
            if(savedInstanceState!=null){
                if (savedInstanceState.containsKey("bypass")){
                    bypass =  savedInstanceState.getBoolean("bypass");
                }
                if (savedInstanceState.containsKey("SELECT_BRANCH")){
                    this.SELECT_BRANCH=savedInstanceState.getBoolean("SELECT_BRANCH");
                }
            }


            // A missing profile also clears the flag, and the group name is compared
            // case-insensitively.
            if (GENESIS.CurrentProfile==null || !GENESIS.CurrentProfile.PROFILE_GROUP.equalsIgnoreCase("GENESIS")){
                this.SELECT_BRANCH=false;//you can only select branches if a genesis profile group is selected
            }


            this.Binding();

            // GENESIS is re-initialised with the current app id and module before the profile and
            // access maps below are read.
            if(GENESIS.NeedsRestart()){
                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
            }
            if (GENESIS.CurrentProfile!=null){
                // Access is keyed by company, branch and current user code.
                USER_MOD_Access = myDB.getSysUserAccess(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, GENESIS.CURRENT_USERCODE, "UTL");
            }
            // App access entry 2 equal to "Y" sets admin; the lookup is skipped when the map is
            // empty.
            if (GENESIS.USER_APP_Access.size() > 0) {
                admin_user = Utils.Number_Map_String(GENESIS.USER_APP_Access, 2).equalsIgnoreCase("Y");
            }

            // Without bypass, the system user becomes the logged-in user code, and admin is
            // granted for the three built-in names or module flag 1. With bypass, admin is granted
            // outright and the system user is set to "ROOT".
            if(!bypass){
                GENESIS.CURRENT_SYSUSER=GENESIS.CURRENT_USERCODE;
                if (GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("MORGAN") || GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("ROOT") ||
                        GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("SYSADMIN") ){
                    admin_user = true;
                }
                //module access flag 1 grants admin rights
                if (Utils.Number_Map_String(USER_MOD_Access, 1).equalsIgnoreCase("Y")) {
                    admin_user = true;
                }
            }else{
                admin_user = true;
                GENESIS.CURRENT_SYSUSER="ROOT";
            }


            // A non-admin who is not a built-in name gets a sign-in prompt. A result whose entry 0
            // is not "0" finishes the activity. Every completed sign-in still sets admin_user and
            // reloads the drawer; an error finishes the activity.
            if(!admin_user) {
                if(!(GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("MORGAN") || GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("ROOT") ||
                        GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("SYSADMIN") )) {
                    GENESIS.SystemSignIn(curActivity, "", new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> result) {
                            if (!Utils.Number_Map_String(result, 0).equalsIgnoreCase("0")) {
                                curActivity.finish();
                            }
                            admin_user = true;
                            ReloadSetup();
                        }

                        @Override
                        public void onActionError(Throwable error) {
                            curActivity.finish();
                        }
                    });
                }
                if (GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("MORGAN") || GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("ROOT") ||
                        GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("SYSADMIN") ){//you are always an admin
                    admin_user = true;
                }
            }


            // The layout is inflated after the admin decision, while a sign-in prompt may still be
            // pending.
            ActivitySettingsBinding binding = ActivitySettingsBinding.inflate(getLayoutInflater());

            setContentView(binding.getRoot());
            loadHeader_Controls();
            navigationView = binding.navView;

            // Looked up after setContentView, because the nav host fragment is part of the
            // inflated layout.
            navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_settings);
            // The drawer's item ids are the navigation graph's destination ids.
            navigationView.setNavigationItemSelectedListener(item -> {
                navController.navigate(item.getItemId());
                // The drawer closes after each navigation, and returning true marks the item as
                // selected.
                binding.drawerLayout.closeDrawers();
                return true;
            });

            // Applies the current admin visibility and opens the dashboard; the sign-in callback
            // calls it again.
            ReloadSetup();

            // Setting 904 decides whether the second screen is used at all.
            activate_secondary_screen=Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y");

            SetupSecondaryDisplay();

        } catch (Exception err) {
            err.fillInStackTrace();
        }

        // Sits outside the try, so it runs even when the setup above throws.
        RegisterRabbitMQ();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try{
            // Clears the shared system user that onCreate set, including the "ROOT" value from
            // bypass.
            GENESIS.CURRENT_SYSUSER ="";
            if(myDB!=null){
                myDB.close();
            }
        }catch ( Exception err){
            err.fillInStackTrace();
        }

        // Runs after the database is closed, in its own method, so a failure there does not stop
        // the display cleanup.
        CloseSecondaryDisplay();
    }

    /**
     * Shows most drawer items according to admin_user. Templates, profiles and card devices stay
     * hidden unless the system user is one of the three built-in names. Then it navigates to
     * nav_set_dash with FROM="DASH" and the branch flag. The navigation sits outside the try, so a
     * failed menu lookup does not stop it, and it is skipped only when navController was never
     * set.
     */
    void ReloadSetup(){
        try{

            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_general).setVisible(admin_user);
            nav_Menu.findItem(R.id.nav_printer).setVisible(admin_user);
            nav_Menu.findItem(R.id.nav_scanners).setVisible(admin_user);
            nav_Menu.findItem(R.id.nav_camera).setVisible(admin_user);
            nav_Menu.findItem(R.id.nav_ui_settings).setVisible(admin_user);
            nav_Menu.findItem(R.id.nav_triggers).setVisible(admin_user);
            if (GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("MORGAN") || GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("ROOT") ||
                    GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("SYSADMIN") ) {
                nav_Menu.findItem(R.id.nav_templates).setVisible(admin_user);
                nav_Menu.findItem(R.id.nav_profiles).setVisible(admin_user);
                nav_Menu.findItem(R.id.nav_card_devices).setVisible(admin_user);
            }else{
                nav_Menu.findItem(R.id.nav_templates).setVisible(false);
                nav_Menu.findItem(R.id.nav_profiles).setVisible(false);
                nav_Menu.findItem(R.id.nav_card_devices).setVisible(false);
            }
            nav_Menu.findItem(R.id.nav_tender_types).setVisible(admin_user);
            nav_Menu.findItem(R.id.nav_till_master).setVisible(admin_user);
            nav_Menu.findItem(R.id.nav_users).setVisible(admin_user);
            nav_Menu.findItem(R.id.nav_codemaster).setVisible(admin_user);

        }catch(Exception err){
            err.fillInStackTrace();
        }
        if(navController!=null) {
            Bundle params = new Bundle();
            params.putString("FROM", "DASH");
            params.putBoolean("SELECT_BRANCH", this.SELECT_BRANCH);
            navController.navigate(R.id.nav_set_dash, params);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Server import is visible and enabled only for a built-in system user who also has admin
        // rights; for everyone else it is hidden and disabled.
        MenuItem itm_imp = menu.findItem(R.id.action_server_import);
        if (GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("MORGAN") || GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("ROOT") ||
                GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("SYSADMIN") ) {
            itm_imp.setVisible(admin_user);
            itm_imp.setEnabled(admin_user);
        }else{
            itm_imp.setVisible(false);
            itm_imp.setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
            Utils.OpenAbout(curActivity,"",launchActivity);
        } else if (id == R.id.action_server_import) {
            Utils.OpenServerImport(curActivity,
                    false,
                    this.SELECT_BRANCH,
                    launchActivity);
        } else if (id == R.id.action_close) {
            this.finish();
        }else if (id == R.id.action_update) {
            // Replaces the myDB field with a new instance before checking for updates, so
            // onDestroy closes this latest instance.
            myDB = new hubDB(curActivity);
            GENESIS.CheckUpdates(curActivity,myDB,GENESIS.CURRENT_APPID);
        }else if (id == R.id.action_api_host) {
            Utils.OpenServerHost(curActivity,false,launchActivity);
        }else if (id == R.id.action_app_notes) {
            Utils.OpenAppNotes(curActivity,launchActivity);
        }else if (id == R.id.action_apps) {
            Utils.OpenServerApps(curActivity,false,launchActivity);
        }else if (id == R.id.action_app_logs) {
            // The log and notification screens go through the same launcher, so their results are
            // ignored as well.
            Intent intent = new Intent(this, LogFileActivity.class);
            launchActivity.launch(intent);
        }else if (id == R.id.action_app_notifications) {
            Intent intent = new Intent(this, NotificationListActivity.class);
            launchActivity.launch(intent);
        }


        // Handled items also fall through to the superclass, so no branch returns true directly.
        return super.onOptionsItemSelected(item);
    }

}
