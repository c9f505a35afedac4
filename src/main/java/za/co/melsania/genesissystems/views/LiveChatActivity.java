/*
 * Runs a live support chat screen: it gets or reuses a chat ticket, shows that ticket's messages
 * in a list, sends typed text and picked files, and opens files the user downloads from the chat.
 * Startup loads settings, binds the header and list, then fetches a background image. When that
 * fetch ends, the ticket flow starts: a registration form when no ticket is stored, otherwise a
 * chat load. Ticket identity and counters are kept in the app's SharedPreferences and in
 * local_session. While the screen is resumed, view_chats and header_chats broadcasts add chats or
 * close the ticket. When enabled and a second display exists, that display shows a welcome
 * presentation.
 */
package za.co.melsania.genesissystems.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.genchat_CHATS;
import za.co.melsania.genesissystems.services.GenChatService;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerChatsAdapter;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

public class LiveChatActivity extends MyAppActivity {

    /**
     * Holds the chat ticket, cell number and name; it is replaced by a new instance whenever
     * stored chat values are cleared, and GenerateTicket writes new values into its fields
     * directly.
     */
    private LOCAL_SESSION local_session;
    /**
     * pageMain receives the downloaded background image; pageBottom holds the input row and is
     * hidden whenever no ticket exists.
     */
    private View pageMain, pageBottom;
    /**
     * Always this activity, set in onCreate; callbacks use it as the Context for dialogs,
     * preferences, the LCD and finishing the screen.
     */
    private MyAppActivity curActivity;
    /**
     * Uses a layout manager that stacks from the end, so new rows appear at the bottom.
     */
    private RecyclerView listDoc;
    /**
     * Stays null until the first chat load finishes; RefreshMethod builds a new adapter on every
     * load, and the broadcast receiver ignores updates while it is null.
     */
    private RecyclerChatsAdapter chatsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Message input; cleared only after a send succeeds, so failed text stays for another try.
     */
    private TextInputEditText txtMSG;
    /**
     * Visible only while a ticket exists; opens the end-conversation confirmation.
     */
    private Button btnEnd;


    /**
     * Ids returned by DownloadManager.enqueue in DownloadFile; the completion receiver reacts only
     * to ids in this list and removes each one once handled, so downloads started elsewhere are
     * ignored.
     */
    private final List<Long> DownloadIDs = new ArrayList<>();
    /**
     * Registered in onResume and unregistered in onPause, so chat updates arrive only while the
     * screen is in front.
     */
    private final BroadcastReceiver chatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                if(chatsAdapter != null) {
                    if(intent != null && intent.getAction() != null){
                        // The action is lowercased before matching, so the case labels must stay
                        // lowercase; they match the actions added to the filter in onResume.
                        switch (intent.getAction().toLowerCase()){
                            case "view_chats":
                                String chatString = intent.getStringExtra("chats");

                                // The chats extra holds a JSON array of chat objects; each element
                                // is converted and passed to updateItem, and the list scrolls to
                                // its last row after every item.
                                JSONArray jArr = new JSONArray(chatString);
                                for (int x = 0; x < jArr.length(); x++) {
                                    final JSONObject jObj = jArr.getJSONObject(x);
                                    if (jObj != null) {
                                        final genchat_CHATS chat = JSONObjectConvert.JSON2GENCHAT_CHAT(jObj);

                                        chatsAdapter.updateItem(chat);
                                        //refresh screen
                                        listDoc.scrollToPosition(chatsAdapter.getItemCount() - 1);
                                    }
                                }
                                break;

                            case "header_chats":
                                // Any status other than O, compared without regard to case, clears
                                // the stored cell, name and ticket and zeroes the last id and last
                                // time counters; with O the stored values stay.
                                if (!intent.getStringExtra("status").equalsIgnoreCase("O")){
                                    //Reset Data
                                    SharedPreferences.Editor editor = getSharedPreferences(context.getResources().getString(R.string.app_name), MODE_PRIVATE).edit();

                                    editor.putString("GENCHAT_CELL", "");
                                    editor.putString("GENCHAT_NAME", "");
                                    editor.putString("GENCHAT_TICKET", "");
                                    editor.putLong("GENCHAT_LASTID", 0L);
                                    editor.putLong("GENCHAT_LAST_TIME", 0L);
                                    editor.apply();
                                }

                                //RE-Load Data
                                local_session = new LOCAL_SESSION(curActivity);

                                // The session is rebuilt after the reset; an empty ticket on the
                                // new instance reopens the registration form through
                                // GenerateTicket.
                                if (local_session.GENCHAT_TICKET.isEmpty()) {
                                    //Start Ticket Process
                                    GenerateTicket();
                                }
                                break;
                        }
                    }
                }

            }catch (Exception e){
                // A failure such as unparsable JSON ends handling silently; chats added before the
                // failing element stay in the list.
                e.fillInStackTrace();
            }

        }
    };

    /**
     * Registered in onCreate for download completion broadcasts, each of which carries the
     * finished download's id.
     */
    final BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id extra reads as -1.
            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The primitive id is boxed for both contains and remove, so remove takes the
            // List.remove(Object) overload and deletes the matching id value rather than an index.
            if (DownloadIDs.contains(downloadID)) {
                // Call the function to handle the download completion
                openDownloadedFile(context, downloadID);
                // Remove the download id from the list
                DownloadIDs.remove(downloadID);
            }
        }
    };

    //Sub Display
    private SubDisplayActivity presentation;
    /**
     * Default only; onCreate overwrites it from setting 904 before SetupSecondaryDisplay runs, and
     * every display method checks it first.
     */
    private boolean activate_secondary_screen = true;
    /**
     * Set whenever the setting is on, even when only one display exists.
     */
    private DisplayManager displayManager;
    /**
     * Created only when more than one display exists; every added, removed or changed event
     * refreshes the presentation's content through updateDisplays.
     */
    private DisplayManager.DisplayListener displayListener;

    /**
     * Uses the second entry of getDisplays when the device reports more than one display, and
     * dismisses any existing presentation when there is only one. A null handler delivers display
     * events on the calling thread's looper, here the main thread.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    void SetupSecondaryDisplay(){
        if (activate_secondary_screen) {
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

                    displayManager.registerDisplayListener(displayListener, null);

                    // Index 1 is the first display after the default one at index 0.
                    Display secondaryDisplay = displays[1];
                    if (presentation == null) {
                        presentation = new SubDisplayActivity(this, secondaryDisplay);
                        presentation.show();
                    } else {
                        // A presentation already on the same display id is left showing; only a
                        // change of display id rebuilds it.
                        if (presentation.getDisplay().getDisplayId() != secondaryDisplay.getDisplayId()) {
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, secondaryDisplay);
                            presentation.show();
                        }
                    }
                } else {
                    // With a single display the presentation is dropped, so a later call builds a
                    // new one.
                    if (presentation != null) {
                        presentation.dismiss();
                        presentation = null;
                    }
                }
            }
        }
    }

    /**
     * Called from onDestroy; each step has its own try, so a failed dismiss still lets the
     * listener be unregistered.
     */
    void CloseSecondaryDisplay(){
        try {
            if (presentation != null) {
                presentation.dismiss();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        try {
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Refreshes content only and never changes which display is used. With a current profile the
     * title reads Welcome To plus the profile name, then a line Shop Code with the S2SCODE in
     * bold, and the LCD gets two lines. Without a profile both show only Welcome.
     */
    private void updateDisplays() {
        try {
            if (GENESIS.CurrentProfile != null) {

                if (activate_secondary_screen){
                    try {
                        // The presentation update has its own try, so a failure there still lets
                        // the LCD lines be written.
                        if (presentation != null){
                            String content1 = "Welcome To " + GENESIS.CurrentProfile.Name;
                            content1 += "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";

                            presentation.updateTitle(Utils.fromHtml(content1));

                            // The image is set only when setting 905 equals Y, compared without
                            // regard to case.
                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")){
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }

                            presentation.show();
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                }

                ///////////////////////////////LCD Display
                curActivity.lcd.SetLCDTextLines(new String[]{
                        "Welcome",
                        "Shop: " + GENESIS.CurrentProfile.S2SCODE
                }) ;

            } else {

                if (activate_secondary_screen){
                    //Update Secondary Display
                    try {
                        if (presentation != null){
                            String content1 = "Welcome";
                            presentation.updateTitle(Utils.fromHtml(content1));

                            if (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")){
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }

                            presentation.show();
                        }
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }
                }

                ///////////////////////////////LCD Display
                curActivity.lcd.SetLCDTextLines(new String[]{
                        "Welcome"
                }) ;

            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    //Page Functions and Methods
    void Out(){
        // Returns Status 9 with RESULT_OK to the caller on every exit that goes through here: the
        // system back action, the header back button and a refresh with no ticket.
        Intent data = new Intent();
        data.putExtra("Status", "9");
        setResult(RESULT_OK,data);
        curActivity.finish();
    }

    void DB_INI(){

        // An empty settings map triggers a reload with the current app id and module, so later
        // setting lookups such as 904 and 905 have data.
        if (GENESIS.SYSTEM_SETTINGS.size() == 0){
            //Reload Settings
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
        }
    }

    /**
     * Must run before loadMain_Controls, because that call leads through SetupPage to
     * GenerateTicket and RefreshMethod, which use btnEnd and txtLogo bound here. The End button
     * stays hidden until a ticket exists.
     */
    void loadHeader_Controls() {
        //Header
        txtLogo = findViewById(R.id.txtHeader);
        txtLogo.setText(Utils.fromHtml("Live Chat: <b>#NEW</b>"));

        btnEnd = findViewById(R.id.btnDone);
        btnEnd.setCompoundDrawablesWithIntrinsicBounds(null, null, Utils.getDrawable(curActivity, R.drawable.close_32), null);
        btnEnd.setVisibility(View.GONE);
        btnEnd.setText("End");
        btnEnd.setOnClickListener(view -> {
            EndTicket();
        });

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            //close the screen with a result
            Out();
        });
    }

    /**
     * Binds the chat list, input, send and attach buttons, then starts the background fetch in
     * SetupPage, which starts the ticket flow when it ends.
     */
    void loadMain_Controls() {
        //Main
        listDoc = findViewById(R.id.lstEvents);
        txtMSG = findViewById(R.id.txtMessage);
        ImageButton btnSend = findViewById(R.id.btnSend);
        ImageButton btnAttach = findViewById(R.id.btnAttach);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        pageBottom = findViewById(R.id.pageBottom);
        pageMain = findViewById(R.id.pageMain);

        // Pull-to-refresh loads nothing; it only stops the spinner at once.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
        });


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages against the bottom when the list is
        // shorter than the screen; reverse layout stays off, so rows run oldest first.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(false);
        listDoc.setLayoutManager(linearLayoutManager);
        listDoc.setItemAnimator(new DefaultItemAnimator());

        btnSend.setOnClickListener(view -> {
            SendTextMessage();
        });

        btnAttach.setOnClickListener(view -> {
            SendFile();
        });

        txtMSG.setOnKeyListener((v, keyCode, event) -> {
            // Enter on key down sends the text and consumes the event, so no newline reaches the
            // field; other keys pass through.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                SendTextMessage();
                return true;
            }

            return false;
        });

        SetupPage();
    }

    /**
     * Loads the whole chat history for the stored ticket on an io thread and installs a new
     * adapter. With no ticket it leaves through Out. It runs after a ticket is created, when the
     * registration dialog closes and after every picker result, so closing the form without a
     * ticket ends the activity.
     */
    void RefreshMethod() {
        //Load Chats of the current ticket
        if (!local_session.GENCHAT_TICKET.isEmpty()) {
            btnEnd.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            pageBottom.setVisibility(View.VISIBLE);

            txtLogo.setText(Utils.fromHtml("Live Chat: <b>#" + local_session.GENCHAT_TICKET + "</b>"));

            dlg.StatusView(true, "Loading...");
            Observable.fromCallable(() -> {
                List<genchat_CHATS> list = new ArrayList<>();

                try {
                    // Globals are reset before the fetch, and ErrorMessage is read in onNext
                    // afterwards so any server message is shown together with the list.
                    GENESIS.connection.ResetGlobals();

                    runOnUiThread(() -> dlg.publishStatus("Loading Chats..."));

                    return GENESIS.connection.Get_GenChat_Chats(local_session.GENCHAT_TICKET, 0, 0, "");
                } catch (Exception e) {
                    // An exception yields an empty list rather than an error, so the screen shows
                    // an empty chat.
                    e.fillInStackTrace();
                    return list;
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<genchat_CHATS>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @SuppressLint("NotifyDataSetChanged")
                        @Override
                        public void onNext(@NonNull List<genchat_CHATS> list) {
                            dlg.StatusView(false, "");
                            try {
                                if (list != null) {
                                    // A new adapter on every load; rows in the previous adapter,
                                    // including placeholder messages, are discarded.
                                    chatsAdapter = new RecyclerChatsAdapter(curActivity, list);
                                    listDoc.setAdapter(chatsAdapter);
                                    chatsAdapter.setOnClickListner(new RecyclerChatsAdapter.ClickListener() {
                                        @Override
                                        public void onItemClick(View v, int position) {
                                            //NO
                                        }

                                        @Override
                                        public void onDownload(String url, String filename) {
                                            // Downloads requested from a chat row go through
                                            // DownloadManager, and onComplete opens the file when
                                            // it finishes.
                                            DownloadFile(url, filename);
                                        }
                                    });

                                    // Jumps to the newest message; for example, row 9 when ten
                                    // chats load.
                                    listDoc.scrollToPosition(chatsAdapter.getItemCount() - 1);

                                    if (!GENESIS.connection.ErrorMessage.toString().isEmpty()) {
                                        dlg.ErrorDialog(GENESIS.connection.ErrorMessage.toString());
                                    }
                                } else {
                                    dlg.StatusView(false, "");
                                    dlg.ErrorDialog("Oops,Record not found!!<br>Retrieving Issue.");
                                }
                            } catch (Exception e) {
                                dlg.StatusView(false, "");
                                dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            Out();
        }
    }
    //Screen Variables

    TextView txtLogo;
    //End Of Page Functions and Methods

    void GenerateTicket(){
        // With no stored ticket the chat area and End button are hidden and a form asks for phone
        // and name. With a ticket the last id and last time counters are zeroed and the chat loads
        // directly.
        if (local_session.GENCHAT_TICKET.isEmpty()){
            btnEnd.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            pageBottom.setVisibility(View.GONE);

            txtLogo.setText(Utils.fromHtml("Live Chat: <b>#NEW</b>"));

            //Popup Form to get cell and name and generate ticket
            final GenesisDialog regDialog = new GenesisDialog(curActivity, Gravity.CENTER);
            regDialog.setContentView(R.layout.dialog_genchat_reg);
            final TextView txtMSG1 = regDialog.findViewById(R.id.message);
            final TextInputEditText txtCell = regDialog.findViewById(R.id.txtCell);
            final TextInputEditText txtName = regDialog.findViewById(R.id.txtName);
            final ImageView logo = regDialog.findViewById(R.id.logo);

            Button btnDone = regDialog.findViewById(R.id.button);

            Button btnClose = regDialog.findViewById(R.id.btnClose);

            // The company logo is fetched from a path built from GENCHAT_API_CO with query h=64.
            String URL = "https://sys.livechat-host.example/FILE/COMPANY/" + GENESIS.connection.GENCHAT_API_CO + "/LOGO?h=64";
            Utils.DisplayImage(curActivity, URL, logo);

            btnClose.setOnClickListener(v -> {
                //close dialog
                regDialog.dismiss();
            });

            // Enter in the name field runs the same validation and request as the Done button;
            // returning false when a value is missing lets the key event continue normally.
            txtName.setOnKeyListener((v, keyCode, event) -> {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    txtCell.setError(null);
                    txtName.setError(null);

                    String cell = Objects.requireNonNull(txtCell.getText()).toString();
                    String name = Objects.requireNonNull(txtName.getText()).toString();


                    // Only the first empty field is flagged: a missing phone stops the check
                    // before the name is examined.
                    if (cell.isEmpty()) {
                        txtCell.setError("Phone Number Required!");
                        return false;
                    }

                    if (name.isEmpty()) {
                        txtName.setError("Name Required!");
                        return false;
                    }

                    dlg.StatusView(true, "Please Wait...");
                    // The request runs on an io thread; on success the ticket, cell and name are
                    // written into local_session and preferences from that thread, before onNext
                    // runs on the main thread.
                    Observable.fromCallable(() -> {
                        SparseArray<String> list = new SparseArray<>();

                        try {
                            list = GENESIS.connection.GenerateGenChatTicket(cell, name);

                            // Index 0 holds the result code, with 0 meaning success; index 1 holds
                            // a message and index 2 the new ticket. Any other code passes through
                            // unchanged.
                            if (Utils.Number_Map_String(list, 0).equalsIgnoreCase("0")) {
                                String ticket = Utils.Number_Map_String(list, 2);

                                // A success code without a ticket is turned into an error code
                                // with the message Ticket Not Found, so onNext shows it and keeps
                                // the form open.
                                if (!ticket.isEmpty()) {
                                    local_session.GENCHAT_TICKET = ticket;
                                    local_session.GENCHAT_CELL = cell;
                                    local_session.GENCHAT_NAME = name;

                                    SharedPreferences.Editor prefsEditor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE).edit();
                                    prefsEditor.putString("GENCHAT_CELL", cell);
                                    prefsEditor.putString("GENCHAT_NAME", name);
                                    prefsEditor.putString("GENCHAT_TICKET", ticket);
                                    prefsEditor.putLong("GENCHAT_LASTID", 0);
                                    prefsEditor.putLong("GENCHAT_LAST_TIME", 0);
                                    // A new ticket starts with cleared last id and last time
                                    // counters and GENCHAT_READY set to false; within this class
                                    // GENCHAT_READY is written only here.
                                    prefsEditor.putBoolean("GENCHAT_READY", false);
                                    prefsEditor.apply();


                                    return list;
                                } else {
                                    list.put(0, "E-0006");
                                    list.put(1, "Ticket Not Found");

                                    return list;
                                }
                            } else {
                                return list;
                            }
                        } catch (Exception e) {
                            // A thrown exception becomes the same shape, with a code at index 0
                            // and a message at index 1, so onNext handles both paths alike.
                            e.fillInStackTrace();
                            list.put(0, "E-0006");
                            list.put(1, e.getMessage());

                            return list;
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<SparseArray<String>>() {
                                @Override
                                public void onSubscribe(@NonNull Disposable d) {

                                }

                                @Override
                                public void onNext(@NonNull SparseArray<String> list) {
                                    dlg.StatusView(false, "");
                                    try {
                                        if (list != null) {
                                            // Success dismisses the form and loads the chat;
                                            // failure keeps the form open and shows the server or
                                            // local message.
                                            if (Utils.Number_Map_String(list, 0).equalsIgnoreCase("0")) {
                                                regDialog.dismiss();

                                                RefreshMethod();
                                            } else {
                                                dlg.ErrorDialog(Utils.Number_Map_String(list, 1));
                                                dlg.StatusView(false, "");
                                            }
                                        } else {
                                            dlg.ErrorDialog("Null Result!!");
                                            dlg.StatusView(false, "");
                                        }
                                    } catch (Exception e) {
                                        dlg.ErrorDialog(e.getMessage());
                                    }
                                }

                                @Override
                                public void onError(@NonNull Throwable e) {
                                    dlg.ErrorDialog(e.getMessage());
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                    // true consumes the Enter press once the request has started.
                    return true;
                }
                return false;
            });

            // Same validation and request as the Enter key path above; a change to one must be
            // made in both.
            btnDone.setOnClickListener(v2 -> {
                        txtCell.setError(null);
                        txtName.setError(null);

                        final String cell = Objects.requireNonNull(txtCell.getText()).toString();
                        final String name = Objects.requireNonNull(txtName.getText()).toString();


                        if (cell.isEmpty()) {
                            txtCell.setError("Phone Number Required!");
                            return;
                        }

                        if (name.isEmpty()) {
                            txtName.setError("Name Required!");
                            return;
                        }

                        dlg.StatusView(true, "Please Wait...");
                        Observable.fromCallable(() -> {
                            SparseArray<String> list = new SparseArray<>();

                            try {
                                list = GENESIS.connection.GenerateGenChatTicket(cell, name);

                                if (Utils.Number_Map_String(list, 0).equalsIgnoreCase("0")) {
                                    String ticket = Utils.Number_Map_String(list, 2);

                                    if (!ticket.isEmpty()) {
                                        local_session.GENCHAT_TICKET = ticket;
                                        local_session.GENCHAT_CELL = cell;
                                        local_session.GENCHAT_NAME = name;

                                        SharedPreferences.Editor prefsEditor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE).edit();
                                        prefsEditor.putString("GENCHAT_CELL", cell);
                                        prefsEditor.putString("GENCHAT_NAME", name);
                                        prefsEditor.putString("GENCHAT_TICKET", ticket);
                                        prefsEditor.putLong("GENCHAT_LASTID", 0);
                                        prefsEditor.putLong("GENCHAT_LAST_TIME", 0);
                                        prefsEditor.putBoolean("GENCHAT_READY", false);
                                        prefsEditor.apply();


                                        return list;
                                    } else {
                                        list.put(0, "E-0006");
                                        list.put(1, "Ticket Not Found");

                                        return list;
                                    }
                                } else {
                                    return list;
                                }
                            } catch (Exception e) {
                                e.fillInStackTrace();
                                list.put(0, "E-0006");
                                list.put(1, e.getMessage());

                                return list;
                            }
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<SparseArray<String>>() {
                                    @Override
                                    public void onSubscribe(@NonNull Disposable d) {

                                    }

                                    @Override
                                    public void onNext(@NonNull SparseArray<String> list) {
                                        dlg.StatusView(false, "");
                                        try {
                                            if (list != null) {
                                                if (Utils.Number_Map_String(list, 0).equalsIgnoreCase("0")) {
                                                    regDialog.dismiss();

                                                    RefreshMethod();
                                                } else {
                                                    dlg.ErrorDialog(Utils.Number_Map_String(list, 1));
                                                    dlg.StatusView(false, "");
                                                }
                                            } else {
                                                dlg.ErrorDialog("Null Result!!");
                                                dlg.StatusView(false, "");
                                            }
                                        } catch (Exception e) {
                                            dlg.ErrorDialog(e.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {
                                        dlg.ErrorDialog(e.getMessage());
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });

                    }
            );

            txtMSG1.setText(Utils.fromHtml("Please Supply With Your Details:"));

            // Any dismissal, whether by Close, after success or otherwise, runs RefreshMethod;
            // without a ticket that reaches Out and closes the activity.
            regDialog.setOnDismissListener(dialog -> RefreshMethod());

            regDialog.show();

        }else{
            btnEnd.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            pageBottom.setVisibility(View.VISIBLE);

            // The existing ticket keeps its cell and name; only last id and last time are zeroed
            // before the chat loads.
            SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE).edit();
            editor.putLong("GENCHAT_LASTID", 0);
            editor.putLong("GENCHAT_LAST_TIME", 0);
            editor.apply();

            RefreshMethod();
        }
    }

    /**
     * Asks for confirmation, then asks the server to close the current ticket; on success the
     * stored chat identity is cleared and the form opens for a new ticket.
     */
    void EndTicket(){
        final GenesisDialog genesisDialog = new GenesisDialog(curActivity, Gravity.CENTER);
        genesisDialog.setContentView(R.layout.dialog_query);
        final TextView ui_title = genesisDialog.findViewById(R.id.title);
        final TextView message = genesisDialog.findViewById(R.id.message);
        ImageButton btnQ = genesisDialog.findViewById(R.id.btnClose);
        btnQ.setOnClickListener(v -> {
            //close dialog
            genesisDialog.dismiss();
        });

        Button btnYes = genesisDialog.findViewById(R.id.btnYes);
        Button btnNo = genesisDialog.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(v -> genesisDialog.dismiss());

        // The confirmation dialog is dismissed right after the request starts, without waiting for
        // its result.
        btnYes.setOnClickListener(view -> {
            try {

                dlg.StatusView(true, "Please Wait...");
                Observable.fromCallable(() -> {
                    SparseArray<String> list = new SparseArray<>();

                    try {
                        // The ticket is read on the io thread from whichever local_session is
                        // current.
                        list = GENESIS.connection.GenChat_EndTicket(local_session.GENCHAT_TICKET);

                        return list;
                    } catch (Exception e) {
                        e.fillInStackTrace();

                        list.put(0, "E-0006");
                        list.put(1, e.getMessage());
                        return list;
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {

                            }

                            @Override
                            public void onNext(@NonNull SparseArray<String> list) {
                                dlg.StatusView(false, "");
                                try {
                                    if (list != null) {
                                        // Same reset as the header_chats broadcast: cell, name and
                                        // ticket cleared, counters zeroed, session rebuilt, and
                                        // the empty ticket reopens the form.
                                        if (Utils.Number_Map_String(list, 0).equalsIgnoreCase("0")) {

                                            dlg.StatusView(false, "");

                                            //Reset Data
                                            SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE).edit();

                                            editor.putString("GENCHAT_CELL", "");
                                            editor.putString("GENCHAT_NAME", "");
                                            editor.putString("GENCHAT_TICKET", "");
                                            editor.putLong("GENCHAT_LASTID", 0);
                                            editor.putLong("GENCHAT_LAST_TIME", 0);
                                            editor.apply();

                                            //RE-Load Data
                                            local_session = new LOCAL_SESSION(curActivity);

                                            if (local_session.GENCHAT_TICKET.isEmpty()) {
                                                //Start Ticket Process
                                                GenerateTicket();
                                            }
                                        } else {
                                            dlg.ErrorDialog(Utils.Number_Map_String(list, 1));
                                            dlg.StatusView(false, "");
                                        }
                                    } else {
                                        dlg.ErrorDialog("Null Result!!");
                                        dlg.StatusView(false, "");
                                    }
                                } catch (Exception e) {
                                    dlg.ErrorDialog(e.getMessage());
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                dlg.ErrorDialog(e.getMessage());
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            } catch (Exception e) {
                Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            //dismiss popup dialog
            genesisDialog.dismiss();
        });

        btnNo.setText("[NO]");
        btnYes.setText("[YES]");

        ui_title.setText(Utils.fromHtml("Closing"));
        message.setText(Utils.fromHtml("Are You Sure You Want To End Conversation?"));

        genesisDialog.show();
    }

    /**
     * Adds the message to the list at once and removes it if the send fails. The input is cleared
     * only on a success code.
     */
    void SendTextMessage(){
        try {
            txtMSG.setError(null);

            // requireNonNull turns a null editable into an exception, which the outer catch shows
            // as an error dialog.
            String msg = Objects.requireNonNull(txtMSG.getText()).toString();
            if (!msg.isEmpty()) {
                final genchat_CHATS new_msg = new genchat_CHATS();
                new_msg.MSG_TEXT = msg;
                new_msg.TICKET = local_session.GENCHAT_TICKET;
                // CODE and FROM both carry the device id.
                new_msg.CODE = GENESIS.DEVICE_ID;
                new_msg.FROM = GENESIS.DEVICE_ID;
                // The timestamp is in seconds and set five seconds back: a clock of
                // 1,700,000,005,000 ms becomes 1,700,000,000,000 ms and then 1,700,000,000 s.
                new_msg.TIMESTAMP = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - 5000);

                // Added before the request; if chatsAdapter is still null because no load has
                // finished, this throws and the outer catch shows the error.
                chatsAdapter.updateItem(new_msg);
                //refresh screen
                listDoc.scrollToPosition(chatsAdapter.getItemCount() - 1);



                dlg.StatusView(true, "Please Wait...");
                Observable.fromCallable(() -> {
                    SparseArray<String> list = new SparseArray<>();

                    try {
                        list = GENESIS.connection.GenChat_SendMessage(new_msg, local_session.GENCHAT_CELL, local_session.GENCHAT_NAME);

                        return list;
                    } catch (Exception e) {
                        e.fillInStackTrace();

                        list.put(0, "E-0006");
                        list.put(1, e.getMessage());

                        return list;
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {

                            }

                            @Override
                            public void onNext(@NonNull SparseArray<String> list) {
                                dlg.StatusView(false, "");
                                try {
                                    if (list != null) {
                                        if (Utils.Number_Map_String(list, 0).equalsIgnoreCase("0")) {

                                            dlg.StatusView(false, "");

                                            txtMSG.setText("");
                                        } else {
                                            // The optimistic entry is removed on every failure
                                            // path: an error code, a null result, an exception
                                            // here, or onError.
                                            chatsAdapter.deleteItem(new_msg);

                                            dlg.ErrorDialog(Utils.Number_Map_String(list, 1));
                                            dlg.StatusView(false, "");
                                        }
                                    } else {
                                        chatsAdapter.deleteItem(new_msg);

                                        dlg.ErrorDialog("Null Result!!");
                                        dlg.StatusView(false, "");
                                    }
                                } catch (Exception e) {

                                    chatsAdapter.deleteItem(new_msg);

                                    dlg.ErrorDialog(e.getMessage());
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                chatsAdapter.deleteItem(new_msg);

                                dlg.ErrorDialog(e.getMessage());
                            }

                            @Override
                            public void onComplete() {

                            }
                        });

            } else {
                txtMSG.setError("Please Enter Something!");
            }
        }catch (Exception e){
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Opens the system picker for any openable file; the chosen file comes back through
     * launchActivity.
     */
    void SendFile(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        launchActivity.launch(intent);
    }

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity starts, as registerForActivityResult requires.
     */
    final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult data) {
                    String Status = "";
                    String MSG = "";
                    Uri uri = null;

                    // Every result, including a cancelled pick, ends with a chat reload after this
                    // block.
                    if (data.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = data.getData();
                        if (null != intent) {
                            // The result is checked for Status and for Message or MSG extras; MSG
                            // is read last and wins when both exist.
                            Bundle b = intent.getExtras();
                            // When a uri is present, the picked file is uploaded through
                            // taskSendFile before the status extras are acted on.
                            uri = intent.getData();

                            if (b != null) {
                                if (b.containsKey("Status")) {
                                    Status = b.getString("Status");
                                }

                                if (b.containsKey("Message")) {
                                    MSG = b.getString("Message");
                                }

                                if (b.containsKey("MSG")) {
                                    MSG = b.getString("MSG");
                                }
                            }

                            //Intent Accessories
                            if (uri != null) {
                                //Send File To Server
                                taskSendFile(uri);
                            }

                            // Status defaults to an empty string, which matches no case, so a
                            // plain picker result skips this switch. 0 shows a success message and
                            // reloads, 1 shows an error, x finishes the activity and xx reloads
                            // settings.
                            switch (Objects.requireNonNull(Status).toLowerCase()) {
                                case "0":
                                    if (!MSG.isEmpty()) {
                                        dlg.SuccessDialog(MSG);
                                    }
                                    RefreshMethod();
                                    break;
                                case "1":
                                    if (!Objects.requireNonNull(MSG).isEmpty()) {
                                        dlg.ErrorDialog(MSG);
                                    }
                                    break;

                                case "x":
                                    //Out
                                    curActivity.finish();
                                    break;
                                case "xx":
                                    //Reload settings
                                    DB_INI();
                                    break;
                            }
                        }
                    }

                    //Continue
                    RefreshMethod();
                }
            }
    );

    /**
     * Queues the file into the public Downloads folder under the given name, with a notification
     * that stays after completion, and records the id so onComplete opens the file. Errors such as
     * a malformed url appear as a toast.
     */
    public void DownloadFile(String url, String fileName) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription("Downloading file...");
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // The id is stored only after enqueue returns, so a failed enqueue leaves the list
            // unchanged.
            DownloadManager manager = (DownloadManager) curActivity.getSystemService(DOWNLOAD_SERVICE);
            long downloadID = manager.enqueue(request);
            DownloadIDs.add(downloadID);
        } catch (Exception e) {
            Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the local uri for the finished download; the manager returns null when the download
     * did not succeed, and that case shows a failure toast. Otherwise a viewer is opened for the
     * file's mime type.
     */
    private void openDownloadedFile(Context context, long downloadID) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri fileUri = manager.getUriForDownloadedFile(downloadID);

        if (fileUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimeType = getMimeType(fileUri);
            intent.setDataAndType(fileUri, mimeType);
            // The viewer gets read access to the uri, and NO_HISTORY keeps it off the back stack
            // once the user leaves it.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);


            // When no installed app handles the type, the Downloads folder opens instead.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                //Show the downloads list
                Utils.OpenFolder(curActivity, Environment.DIRECTORY_DOWNLOADS);
            }
        } else {
            Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Content uris ask the ContentResolver; other schemes map the url's extension, lowercased,
     * through MimeTypeMap. For example, a name ending in .PDF gives pdf and then application/pdf.
     * Either path can return null for an unknown type.
     */
    private String getMimeType(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            return getContentResolver().getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
    }

    /**
     * Uploads a picked file. The mime type is resolved and the stream opened on the main thread, a
     * placeholder message with text ... is shown, and the stream is sent on an io thread with that
     * placeholder's sender and ticket.
     */
    private void taskSendFile(Uri uri){
        try {
            ContentResolver cr = getContentResolver();
            final String type = Utils.getMimeType(curActivity, uri);
            final InputStream in = cr.openInputStream(uri);

            final genchat_CHATS new_msg = new genchat_CHATS();
            // The placeholder text stays until the next full reload replaces the adapter.
            new_msg.MSG_TEXT = "...";
            new_msg.TICKET = local_session.GENCHAT_TICKET;
            new_msg.CODE = GENESIS.DEVICE_ID;
            new_msg.FROM = GENESIS.DEVICE_ID;
            new_msg.TIMESTAMP = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - 5000);

            chatsAdapter.updateItem(new_msg);
            //refresh screen
            listDoc.scrollToPosition(chatsAdapter.getItemCount() - 1);


            dlg.StatusView(true, "Please Wait...");
            Observable.fromCallable(() -> {
                SparseArray<String> list = new SparseArray<>();

                try {
                    list = GENESIS.connection.GenChat_SendFile(in, type, new_msg.FROM, new_msg.TICKET);

                    return list;
                } catch (Exception e) {
                    e.fillInStackTrace();

                    list.put(0, "E-0006");
                    list.put(1, e.getMessage());

                    return list;
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull SparseArray<String> list) {
                            dlg.StatusView(false, "");
                            try {
                                if (list != null) {
                                    if (Utils.Number_Map_String(list, 0).equalsIgnoreCase("0")) {

                                        dlg.StatusView(false, "");

                                        txtMSG.setText("");
                                    } else {
                                        // On failure the placeholder is removed, as for text
                                        // messages.
                                        chatsAdapter.deleteItem(new_msg);

                                        dlg.ErrorDialog(Utils.Number_Map_String(list, 1));
                                        dlg.StatusView(false, "");
                                    }
                                } else {
                                    chatsAdapter.deleteItem(new_msg);

                                    dlg.ErrorDialog("Null Result!!");
                                    dlg.StatusView(false, "");
                                }
                            } catch (Exception e) {

                                chatsAdapter.deleteItem(new_msg);

                                dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            chatsAdapter.deleteItem(new_msg);

                            dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Exception e) {
            // Failures before the request, such as a uri that cannot be opened, are only logged;
            // no placeholder remains, because the adapter call comes after the stream is opened.
            Log.e("TAG", e.toString());
        }
    }

    //Override Functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: settings load before setting 904 is read, activate_secondary_screen
        // is set before SetupSecondaryDisplay, and header controls bind before main controls,
        // whose SetupPage later uses them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_chat);

        //Get Control References
        //Controls
        try{
            Binding();

            //Perform Main Activity Actions
            curActivity = this;

            //Load Local Data
            local_session = new LOCAL_SESSION(curActivity);


            // Settings are reloaded if empty before setting 904 decides whether the second display
            // is used.
            DB_INI();

            activate_secondary_screen = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y");

            //Others
            SetupSecondaryDisplay();
            loadHeader_Controls();
            loadMain_Controls();

            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            // Storage permissions are requested only below Android 13; the answer arrives in
            // onRequestPermissionsResult with request code 1.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Utils.hasPermissions(LiveChatActivity.this, permissions)) {
                ActivityCompat.requestPermissions(LiveChatActivity.this, permissions, 1);
            }

            // From Android 13 a runtime receiver needs an export flag; this one is exported so the
            // completion broadcast from the system download service can reach it, while the chats
            // receiver in onResume is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        }catch (Exception e){
            e.fillInStackTrace();

            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }


        try {
            //Back Button Listener
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later, back navigation goes through this callback to Out;
                // older versions reach Out through onBackPressed.
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback( OnBackInvokedDispatcher.PRIORITY_DEFAULT , this::Out );
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Out();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // Code 1 is the storage request from onCreate. Each denied permission is numbered into the
        // message; two denials give 1 - first name and 2 - second name, each in bold on its own
        // line.
        switch (requestCode){
            case 1:
                try {
                    StringBuilder message = new StringBuilder();
                    boolean failed = false;
                    int pos = 0;
                    for (int x = 0; x < grantResults.length; x++) {
                        if (grantResults[x] != PackageManager.PERMISSION_GRANTED) {
                            message.append(++pos).append(" - <b>").append(permissions[x]).append("</b><br>");

                            failed = true;
                        }
                    }

                    // Closing the dialog opens this app's settings page so the user can grant the
                    // permissions, then finishes the activity.
                    if (failed) {
                        dlg.ErrorDialog(false, "<h2><font color='#ff0000'>Permission Required!</font></h2><br/>" + message, new DialogUtils.DialogListenerCallback() {
                            @Override
                            public void onError(Throwable error) {

                            }

                            @Override
                            public void onClose() {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                curActivity.finish();
                            }
                        });
                    }
                }catch (Exception e){
                    dlg.ErrorDialog(e.getMessage());
                }
                break;

            default:
                break;
        }
    }
    //End Of Override Functions

    //Events
    @Override
    protected void onResume() {
        // Registers the chats receiver and starts GenChatService each time the screen comes
        // forward; onPause undoes both, so they always pair up.
        super.onResume();

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("view_chats");
            intentFilter.addAction("header_chats");

            // Not exported on Android 13 and later, so broadcasts from other apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(chatsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(chatsReceiver, intentFilter);
            }

            //start Service
            startService(new Intent(this, GenChatService.class));
        }catch (Exception e){
            e.fillInStackTrace();

            Toast.makeText(this, "[onResume]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        // Unregistering throws if registration failed in onResume; the catch turns that into a
        // toast instead of a crash.
        super.onPause();
        try {
            unregisterReceiver(chatsReceiver);

            //stop Service
            stopService(new Intent(this, GenChatService.class));
        }catch (Exception e){
            e.fillInStackTrace();

            Toast.makeText(this, "[onPause]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The presentation and display listener are released before the superclass destroys the
        // activity.
        CloseSecondaryDisplay();
        super.onDestroy();
    }
    //End Of Events


    //Processes
    private void SetupPage(){
        // Fetches the company background image on an io thread, then starts the ticket flow and
        // applies the image, so GenerateTicket runs only after this request ends. The path is
        // built from GENCHAT_API_CO.
        String URL = "https://sys.livechat-host.example/FILE/BACKGROUND/" + GENESIS.connection.GENCHAT_API_CO;

        dlg.StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            Drawable res = null;

            try {
                OkHttpClient client = Utils.getOkHttpClient(GENESIS.NET_TIMEOUT);
                InputStream is = null;

                //Normalize Url
                HttpUrl url_obj = Objects.requireNonNull(HttpUrl.parse(URL)).newBuilder().build();
                // HttpUrl parses and rebuilds the url into normalized form. An unparsable url
                // makes requireNonNull throw, which the IOException catch does not cover, so
                // onError shows the message and GenerateTicket is skipped.
                String normalized_url = url_obj.toString();

                // The User-Agent is the app id and app version joined by a slash.
                Request request = new Request.Builder()
                        .url(normalized_url)
                        .header("User-Agent", GENESIS.CURRENT_APPID + "/" + GENESIS.APP_VERSION)
                        .build(); // defaults to GET

                Response response = client.newCall(request).execute();
                is = response.body().byteStream();

                res = Drawable.createFromStream(is, GENESIS.connection.GENCHAT_API_CO + "_BACKGROUND");
            } catch (IOException exception) {
                exception.fillInStackTrace();
            }
            // No background (host unreachable): an empty one, since RxJava 3 refuses a null item and the ticket form would never show.
            return res != null ? res : new ColorDrawable(Color.TRANSPARENT);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Drawable>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull Drawable res) {
                        // GenerateTicket runs before the background is applied; both steps run on
                        // the main thread.
                        dlg.StatusView(false, "");

                        //Setup Start
                        GenerateTicket();

                        //Set Page Design
                        pageMain.setBackground(res);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    //End Of Processes
}
