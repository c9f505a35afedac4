/*
 * Reads NFC tags while this screen is in the foreground, logs or toasts what it finds, shows a
 * cloud icon for network and server status in the header, and can mirror a welcome presentation
 * onto a second display. onCreate reads settings 904, sets up the secondary display, wires the
 * header and then the NFC adapter, and handles the intent that launched the activity. onResume
 * turns on foreground dispatch and, when setting 70 is "Y", the network status receiver and
 * service; onPause undoes both. Tags that arrive later come in through onNewIntent into
 * processNfcIntent, which dispatches to the NDEF, MIFARE Classic and ISO-DEP readers. Leaving the
 * screen returns RESULT_OK with a Status extra of "9".
 */
package za.co.melsania.genesissystems.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;

public class NFCReaderActivity extends AppCompatActivity {

    //region VARS
    // NFC
    NfcAdapter mAdapter;
    /**
     * Set only when an NFC adapter exists; it points back at this activity with SINGLE_TOP so a
     * delivered tag arrives through onNewIntent rather than a new instance, while onResume builds
     * its own PendingIntent for foreground dispatch.
     */
    PendingIntent mPendingIntent;

    /**
     * Used as the Context inside the Rx lambda and the anonymous observer in NetStatus, where this
     * would refer to the inner object instead of the activity.
     */
    Activity curActivity;
    /**
     * Null until loadHeader_Controls runs, which is why NetStatus checks it first; both NetStatus
     * and the broadcast receiver write the icon here.
     */
    private ImageView imgLogo;
    /**
     * At most one presentation is kept; it is null when no second display is in use and is
     * replaced when the second display's id changes.
     */
    private SubDisplayActivity presentation;
    private DisplayManager displayManager;
    /**
     * Registered only when more than one display existed during setup, and unregistered in
     * CloseSecondaryDisplay.
     */
    private DisplayManager.DisplayListener displayListener;

    /**
     * The default true is overwritten in onCreate from setting 904 before SetupSecondaryDisplay
     * reads it.
     */
    private boolean activate_secondary_screen = true;

    //endregion

    //region Broadcast Receiver
    // Broadcast receiver to listen for status updates from the service
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        // Maps the two extras to one of three icons: connected and reachable gives cloud_ok_32,
        // connected only gives cloud_32, and not connected gives cloud_error_32 whatever
        // server_reachable says; missing extras default to false, so the error icon.
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if (intent == null) return;
                String action = intent.getAction();
                if(action == null) return;

                if (action.equalsIgnoreCase("network_status")) {

                    boolean isConnected = intent.getBooleanExtra("connected", false);
                    boolean isServerReachable = intent.getBooleanExtra("server_reachable", false);

                    Drawable logo = ContextCompat.getDrawable(context, R.drawable.cloud_error_32);

                    if (isConnected) {
                        if(isServerReachable)
                            logo = ContextCompat.getDrawable(context, R.drawable.cloud_ok_32);
                        else
                            logo = ContextCompat.getDrawable(context, R.drawable.cloud_32);
                    }
                    // A receiver registered without a Handler runs on the main thread, so the view
                    // can be updated directly here.
                    imgLogo.setImageDrawable(logo);
                }
            }
            catch (Exception e){
                // Any failure, such as imgLogo not yet set, is swallowed and the icon keeps its
                // previous image.
                e.fillInStackTrace();
            }
        }
    };
    //endregion

    //region Methods
    @SuppressLint("CheckResult")
    void NetStatus(){
        // Computes the same three-state icon as the receiver, but once and by itself: 0 means no
        // network, 1 means a network but no online connection, 2 means online, and -1 means the
        // check threw.
        if(imgLogo == null)
            return;

        Scheduler backgroundScheduler = Schedulers.io();
        Scheduler uiScheduler = AndroidSchedulers.mainThread();

        // The check runs on the I/O scheduler and its result is observed on the Android main
        // thread, where the ImageView may be touched.
        Observable.fromCallable(() -> {
                    try{
                        // Check network connectivity and server reachability
                        if(!Utils.isNetworkConnected(curActivity))
                            return 0;
                        else{
                            if((GENESIS.connection != null) && (GENESIS.connection.IsOnline()))
                                return 2;
                            else
                                return 1;
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                        // -1 has no case in the switch below, so it shows the error icon just as 0
                        // does.
                        return -1;
                    }
                }).subscribeOn(backgroundScheduler)
                .observeOn(uiScheduler)
                .subscribe(new io.reactivex.rxjava3.core.Observer<Integer>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull Integer data) {
                        Drawable logo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_error_32);
                        // Only 1 and 2 change the icon; 0, -1 and any other value keep
                        // cloud_error_32.
                        switch (data){
                            case 1:
                                logo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_32);
                                break;
                            case 2:
                                logo = ContextCompat.getDrawable(curActivity, R.drawable.cloud_ok_32);
                                break;
                        }
                        imgLogo.setImageDrawable(logo);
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
     * Shared exit used by the power button, the API 33+ back callback and onBackPressed, so every
     * way out hands the caller the same "9" status.
     */
    void Out(){

        Intent result = new Intent();
        result.putExtra("Status", "9");
        setResult(Activity.RESULT_OK, result);
        finish();
    }
    //endregion

    //region Secondary Screen

    void SetupSecondaryDisplay(){
        // When enabled, the second entry of getDisplays is treated as the secondary screen; with
        // only one display any existing presentation is dismissed and cleared.
        if(activate_secondary_screen){
            // Get the DisplayManager
            displayManager = (DisplayManager) this.getSystemService(Context.DISPLAY_SERVICE);

            if (displayManager != null) {
                Display[] displays = displayManager.getDisplays();

                // Check if we have a secondary display
                if (displays.length > 1) {

                    // Every display event calls updateDisplays, which refreshes the text and image
                    // of an existing presentation but never creates or moves one.
                    displayListener = new DisplayManager.DisplayListener() {
                        @Override
                        public void onDisplayAdded(int displayId) {
                            // Handle display added
                            updateDisplays();
                        }

                        @Override
                        public void onDisplayRemoved(int displayId) {
                            // Handle display removed
                            updateDisplays();
                        }

                        @Override
                        public void onDisplayChanged(int displayId) {
                            // Handle display changes
                            updateDisplays();
                        }
                    };

                    // A null Handler delivers the callbacks on the calling thread's Looper, here
                    // the main thread.
                    displayManager.registerDisplayListener(displayListener, null); // Register a listener for display changes

                    // Only index 1 is used; with three or more displays the others are ignored.
                    Display display = displays[1]; // Get the secondary display

                    if(presentation == null){
                        presentation = new SubDisplayActivity(this, display);
                        presentation.show();
                    }
                    else{
                        // A presentation already on the same display id is kept; a different id
                        // causes the old one to be dismissed and a new one to be shown on the new
                        // display.
                        if (presentation.getDisplay().getDisplayId() != display.getDisplayId()) {
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, display);
                            presentation.show();
                        }
                    }
                } else {
                    // No secondary display available.
                    if(presentation != null){
                        presentation.dismiss();
                        presentation = null;
                    }
                }
            }
        }
    }

    /**
     * Called from onDestroy; each step has its own try so a failure while dismissing does not skip
     * unregistering the listener.
     */
    void CloseSecondaryDisplay(){
        try {
            if (presentation != null) {
                presentation.dismiss();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        try{
            // displayListener is null if setup never found a second display; any failure from that
            // call is absorbed by the catch.
            if(displayManager != null)
                displayManager.unregisterDisplayListener(displayListener);
        }
        catch (Exception e){
            e.fillInStackTrace();
        }
    }

    /**
     * Builds the title from the current profile, for example Name "Main" and S2SCODE "A1" give
     * "Welcome To Main<br/>Shop Code: <b>A1</b>", or just "Welcome" with no profile; setting 905
     * "Y" also loads the 360 image URL, and show is called again each time.
     */
    private void updateDisplays() {
        try{
            if(GENESIS.CurrentProfile != null){
                if(activate_secondary_screen){
                    // Update the presentation with the current profile
                    try{
                        if(presentation != null) {
                            String title = "Welcome To " + GENESIS.CurrentProfile.Name;
                            String htmlCode = title + "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";

                            presentation.updateTitle(Utils.fromHtml(htmlCode));
                            // The comparison ignores case, so "y" enables the image as well.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y"))
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            presentation.show();
                        }
                    }
                    catch (Exception e){
                        e.fillInStackTrace();
                    }
                }
            }
            else{
                if(activate_secondary_screen){
                    try{
                        if(presentation != null) {
                            String title = "Welcome";
                            presentation.updateTitle(Utils.fromHtml(title));
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")) {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }

                            presentation.show();
                        }
                    }
                    catch (Exception e){
                        e.fillInStackTrace();
                    }
                }
            }
        }
        catch (Exception e){
            e.fillInStackTrace();
        }
    }


    //endregion

    //region Control Handlers

    void loadHeader_Controls(){

        // The layout must already be set, so this runs after setContentView in onCreate.
        ImageButton btnPower = findViewById(R.id.btnPower);
        TextView txtTitle = findViewById(R.id.txtHeader);
        txtTitle.setText(Utils.fromHtml("NFC"));
        btnPower.setOnClickListener(v -> Out());

        // imgLogo is assigned before NetStatus runs, since NetStatus returns at once while it is
        // null.
        imgLogo = findViewById(R.id.imgLogo);
        NetStatus();
    }

    void loadMain_Controls(){

        // Without an adapter the method stops here, and onResume and onPause skip every NFC call
        // because they test mAdapter.
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter == null) {
            return;
        }

        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);

        // Handles the intent that started the activity, so a tag that launched this screen is read
        // too.
        processNfcIntent(getIntent());
    }
    //endregion

    //region Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfcreader);
        try{

            curActivity = this;
            // Read before SetupSecondaryDisplay so the setting decides whether any presentation is
            // created.
            activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y");

            //region Secondary Screen
            SetupSecondaryDisplay();
            //endregion

            loadHeader_Controls();
            loadMain_Controls();

        } catch (Exception e) {
            // A failure anywhere in setup is only shown as a toast; the back callback below is
            // still registered.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        try {
            // On API 33 and later the dispatcher callback routes back navigation to Out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::Out
                );
            }
        }
        catch (Exception ex){
            ex.fillInStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        // On API 33 and above the registered callback handles the back press
        Out();
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (mAdapter != null) {
                // The system fills the tag into this intent's extras, so it must be mutable on API
                // 31 and later; null filters and tech lists send every tag to this activity while
                // it is in front.
                PendingIntent pending = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                mAdapter.enableForegroundDispatch(this, pending, null, null);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Runs on every resume and is paired with the unregister and stopService in onPause.
        RegisterNetworkCheck();
    }
    void RegisterNetworkCheck(){
        try{
            // Both the receiver and the service depend on setting 70 being "Y".
            if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 70).equalsIgnoreCase("Y")){
                IntentFilter filter = new IntentFilter("network_status");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 this overload takes an export flag; EXPORTED lets the receiver
                    // accept the "network_status" broadcast from outside this app as well.
                    registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(networkStatusReceiver, filter);
                }

                // The receiver only changes the icon when a "network_status" broadcast arrives;
                // this service is started here and stopped in onPause.
                Intent serviceIntent = new Intent(this, NetworkCheckService.class);
                startService(serviceIntent);
            }
        }
        catch (Exception e){
            e.fillInStackTrace();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mAdapter != null) {
            // Foreground dispatch has to be turned off before the activity leaves the foreground,
            // matching the enable in onResume.
            mAdapter.disableForegroundDispatch(this);
        }
        try{
            // If setting 70 was not "Y" the receiver was never registered, so unregisterReceiver
            // throws IllegalArgumentException and the catch shows it, which also skips stopService
            // in that case.
            unregisterReceiver(networkStatusReceiver);
            Intent serviceIntent = new Intent(this, NetworkCheckService.class);

            stopService(serviceIntent);
        }
        catch (Exception e){
            e.fillInStackTrace();
            Toast.makeText(this, "[onPause]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With SINGLE_TOP and foreground dispatch, each new tag scanned while this screen is in
        // front arrives here instead of starting a new activity.
        processNfcIntent(intent);
    }
    @Override
    protected void onDestroy() {
        // The presentation and display listener are released before the activity is torn down.
        CloseSecondaryDisplay();
        super.onDestroy();
    }
    //endregion

    //region  NFC Lab

    private String determineTagType(String[] techList) {

        // Returns the label of the first tech in the list that it knows, so the list order
        // decides; for example NfcA followed by MifareClassic gives "Type 1/2 (NFC-A)", and an
        // empty list gives "Unknown".
        for (String tech : techList) {
            switch (tech) {
                case "android.nfc.tech.MifareClassic":
                    return "MIFARE Classic";
                case "android.nfc.tech.MifareUltralight":
                    return "MIFARE Ultralight (Type 2)";
                case "android.nfc.tech.IsoDep":
                    return "ISO-DEP (Type 4A/4B)";
                case "android.nfc.tech.NfcA":
                    return "Type 1/2 (NFC-A)";
                case "android.nfc.tech.NfcB":
                    return "Type 4B (NFC-B)";
                case "android.nfc.tech.NfcF":
                    return "Type 3 (FeliCa)";
                case "android.nfc.tech.NfcV":
                    return "Type 5 (ISO 15693)";
                case "android.nfc.tech.Ndef":
                    return "NDEF-formatted tag";
            }
        }
        return "Unknown";
    }
    /**
     * Each of the three checks compares the tag's tech names with the android.nfc.tech class name.
     */
    private boolean isMifareClassicCompatible(Tag tag) {
        String[] techList = tag.getTechList();
        for (String tech : techList) {
            if (tech.equals(MifareClassic.class.getName())) {
                return true;
            }
        }
        return false;
    }
    private boolean isIsoDepCompatible(Tag tag) {
        String[] techList = tag.getTechList();
        for (String tech : techList) {
            if (tech.equals(IsoDep.class.getName())) {
                return true;
            }
        }
        return false;
    }
    private boolean isNdefCompatible(Tag tag) {
        String[] techList = tag.getTechList();
        for (String tech : techList) {
            if (tech.equals(Ndef.class.getName())) {
                return true;
            }
        }
        return false;
    }
    private void processNfcIntent(Intent intent) {
        // TECH_DISCOVERED is not matched; with null filters in enableForegroundDispatch the system
        // delivers TAG_DISCOVERED, which is handled here.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) ||
                NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (tag != null) {
                String[] techList = tag.getTechList();
                Log.i("GENESIS-SYSTEMS", "TAG TYPE: " + determineTagType(techList));

                // A tag gets either the NDEF reader or the MIFARE Classic reader, and the ISO-DEP
                // reader runs on its own afterwards, so a tag that supports both Ndef and IsoDep
                // is read twice.
                if(isNdefCompatible(tag)){
                    readNdefTag(tag);
                } else {
                    readMifareClassic(tag);
                }
                if(isIsoDepCompatible(tag)){
                    readIsoDepTag(tag);
                }
            }
        }
    }
    private void readNdefTag(Tag tag){

        // try-with-resources closes the connection afterwards and skips closing when Ndef.get
        // returns null, in which case the MIFARE Classic reader is tried.
        try (Ndef ndef = Ndef.get(tag)) {
            try {
                // Read NDEF message
                if (ndef != null) {
                    // connect must come before getNdefMessage, and only one tech may be connected
                    // at a time on a tag.
                    ndef.connect();
                    NdefMessage message = ndef.getNdefMessage();
                    if (message != null) {
                        // Process NDEF records
                        Toast.makeText(this, parseNdefMessage(message), Toast.LENGTH_LONG).show();
                        return;
                    }else
                        Toast.makeText(this, "No NDEF data found!", Toast.LENGTH_SHORT).show();
                } else {
                    // Read MIFARE Classic tag
                    readMifareClassic(tag);
                }

            } catch (IOException | android.nfc.FormatException e) {
                e.fillInStackTrace();
            }
        }
        catch (IOException e) {
            e.fillInStackTrace();
        }
    }
    /**
     * Treats every record as an NDEF text record: the low six bits of the first byte give the
     * language code length, and that many bytes plus the status byte are skipped, so
     * [0x02,'e','n','H','i'] gives "Hi".
     */
    private String parseNdefMessage(NdefMessage message) {
        StringBuilder result = new StringBuilder();

        NdefRecord[] records = message.getRecords();
        for (NdefRecord record : records) {
            byte[] payload = record.getPayload();
            // Skip the text record header (status byte and language code)
            int start = Math.min(payload.length > 0 ? 1 + (payload[0] & 0x3F) : 0, payload.length);
            // The text is always decoded as UTF-8 without checking the encoding bit of the status
            // byte.
            String text = new String(payload, start, payload.length - start, StandardCharsets.UTF_8);
            result.append("NDEF Record: ").append(text).append("\n");
        }
        return result.toString();
    }
    /**
     * Authenticates each sector with Key A using MifareClassic.KEY_DEFAULT and dumps every block
     * as a hex line; sectors that fail authentication are skipped without a message.
     */
    private void readMifareClassic(Tag tag){

        try(MifareClassic mifareClassic = MifareClassic.get(tag)) {

            // Access individual sectors and blocks
            try{
                if (mifareClassic != null) {
                    mifareClassic.connect();

                    int sectorCount = mifareClassic.getSectorCount();
                    StringBuilder sb = new StringBuilder();
                    for (int sectorIndex = 0; sectorIndex < sectorCount; sectorIndex++) {
                        if (mifareClassic.authenticateSectorWithKeyA(sectorIndex, MifareClassic.KEY_DEFAULT)) {
                            int blockCount = mifareClassic.getBlockCountInSector(sectorIndex);
                            for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
                                // sectorToBlock gives the first absolute block of a sector, so on
                                // a 1K card sector 2 with 4 blocks reads blocks 8 to 11.
                                byte[] blockData = mifareClassic.readBlock(mifareClassic.sectorToBlock(sectorIndex) + blockIndex);
                                String hex = bytesToHex(blockData);
                                sb.append(hex).append("\n");
                            }
                        }
                    }
                    Log.e("GENESIS-SYSTEMS", sb.toString());
                }
                else
                    handleNonNdefTag(tag); // Tag doesn't support NDEF
            } catch (IOException e) {
                e.fillInStackTrace();
            }
        }
        catch (IOException e){
            e.fillInStackTrace();
        }
    }
    /**
     * Connects, allows 5000 ms per exchange, sends SELECT and requires status 90 00, then reads 16
     * bytes from address 0 and logs them as hex without the status word.
     */
    private void readIsoDepTag(Tag tag){
        try(IsoDep isoDep = IsoDep.get(tag)) {
            try {
                isoDep.connect();
                isoDep.setTimeout(5000); // Set timeout (adjust as needed)

                // 1. Select the Application (or file)
                String appId = "01"; // Replace with actual ID
                byte[] selectCommand = buildSelectApdu(appId);
                byte[] selectResponse = isoDep.transceive(selectCommand);
                if (!isSuccess(selectResponse)) {
                    // Thrown here so a rejected SELECT reaches the same catch and "Read failed!"
                    // toast as a transport error.
                    throw new IOException("Failed to select application/file");
                }

                // 2. Read Data (Example: Read from a specific address)
                int address = 0x0000; // Replace with actual address
                int length = 16; // Number of bytes to read
                byte[] readCommand = buildReadApdu(address, length);
                byte[] readResponse = isoDep.transceive(readCommand);
                String data = parseResponse(readResponse);
                Log.i("GENESIS-SYSTEMS", "TAG DATA: " + data);

            } catch (IOException e) {
                e.fillInStackTrace();
                Toast.makeText(this, "Read failed!", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.fillInStackTrace();
        }
    }
    /**
     * For appId "01" the command is 00 A4 04 00 02 30 31, with Lc taken from the string length,
     * which equals the byte count only for ASCII text.
     */
    private byte[] buildSelectApdu(String appId) {
        // Construct APDU command for selecting an application or file
        // (Refer to the specific card's documentation)
        // Typically, this involves:
        // - CLA: Class byte (default: 0x00)
        // - INS: Instruction byte (Select command)
        // - P1, P2: Parameters (Application ID)
        // - Lc: Length of the APDU command data
        // - Data: Application ID

        ByteArrayOutputStream apduCommand = new ByteArrayOutputStream();
        apduCommand.write(0x00); // CLA
        apduCommand.write(0xA4); // INS: Select
        apduCommand.write(0x04); // P1: Select by DF name
        apduCommand.write(0x00); // P2
        apduCommand.write(appId.length()); // Lc: Length of data
        try {
            // write(byte[]) is inherited from OutputStream and declares IOException, which is why
            // this call is wrapped.
            apduCommand.write(appId.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e){
            e.fillInStackTrace();
        }

        return apduCommand.toByteArray();
    }
    /**
     * Keeps only the low 8 bits of each value: address 0x1234 with length 16 gives 00 B0 12 34 10,
     * and a length of 256 becomes an Le byte of 00.
     */
    private byte[] buildReadApdu(int address, int length) {
        // Construct APDU command for reading data
        // (Refer to the specific card's documentation)
        // Example for reading a single block (may not be applicable to all cards):
        // - CLA: Class byte (default: 0x00)
        // - INS: Instruction byte (Read Binary)
        // - P1, P2: Address (high and low byte)
        // - Le: Expected length of the response data
        return new byte[]{
                (byte) 0x00, // CLA
                (byte) 0xB0, // INS: Read Binary (example)
                (byte) ((address >> 8) & 0xFF), // P1: MSB of address
                (byte) (address & 0xFF),         // P2: LSB of address
                (byte) length                     // Le: Expected length
        };
    }
    private boolean isSuccess(byte[] apduResponse) {
        // Check if the APDU response status word indicates success (e.g., 0x9000)
        // Adjust based on the specific card's response codes.
        if (apduResponse.length < 2) {
            return false;
        }
        // The & 0xFF keeps the byte unsigned so 0x90 compares as 144 rather than -112; a response
        // ending 6A 82 is a failure.
        int sw1 = apduResponse[apduResponse.length - 2] & 0xFF;
        int sw2 = apduResponse[apduResponse.length - 1] & 0xFF;
        return (sw1 == 0x90) && (sw2 == 0x00); // Success status code
    }
    private String parseResponse(byte[] apduResponse) {
        // Extract data from the APDU response
        // (Format depends on the card's specific data structure)
        if (apduResponse.length < 2) {
            // Any response shorter than a status word gives an empty string, and a bare 90 00 also
            // gives "" after the status word is removed.
            return "";
        }
        // Strip the status word and return the data as hex
        return bytesToHex(Arrays.copyOf(apduResponse, apduResponse.length - 2));
    }
    private String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // Each byte becomes two uppercase hex digits and a space, and the trailing space is
            // trimmed, so {0x0A, 0xFF} gives "0A FF" and an empty array gives "".
            hex.append(String.format("%02X ", b));
        }
        return hex.toString().trim();
    }
    private void handleNonNdefTag(Tag tag){
        // Read the tag ID
        byte[] tagId = tag.getId();
        String hex = bytesToHex(tagId);
        Log.e("GENESIS-SYSTEMS", "Tag ID: " + hex);
        Toast.makeText(this, "Tag ID: " + hex, Toast.LENGTH_SHORT).show();
    }

    //endregion

}
