/*
 * Shows a paged, searchable list of card devices from the local database, with dialogs to add,
 * edit, duplicate and delete entries, and an import action that copies devices from a remote
 * terminal service and from a server SQL query into the local database. onCreateView sets up the
 * activity's dialog helper and the database, then loadMain_Controls binds the views and calls
 * RefreshMethod for page 1. RefreshMethod searches on an IO thread and, on the main thread,
 * rebuilds the pager with ShowPagination, swaps in a new adapter and toggles the empty view with
 * ShowRecords. Saves, deletions and imports write on an IO thread and reload the list on success,
 * while the fields last_page and query carry the current page and search text between these calls.
 */
package za.co.melsania.genesissystems.views.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.SysCardDevice;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerCardDeviceAdapter;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

public class CardDevicesFragment extends Fragment {
    private View EmptyView;
    private TextView MessageEmpty;
    private MyAppActivity curActivity;
    /**
     * Opened in onCreateView and closed in onDestroy. Every local read and write of card devices
     * goes through it, and ShowPagination reads its TOTAL_PAGES and PAGE_NUM counters right after
     * each search.
     */
    hubDB myDB;
    /**
     * Replaced on every refresh. The delete handler reads its item through this adapter, while
     * edit and duplicate read from the result list captured by the same refresh, which is the list
     * the adapter was built from.
     */
    RecyclerCardDeviceAdapter objAdapter;
    LOCAL_SESSION session;
    private RecyclerView listDoc;
    private LinearLayout vwPager;
    TextView txtFooter;

    private TextInputEditText edtWords;
    private SwipeRefreshLayout swipeRefreshLayout;

    private FloatingActionMenu vwActions;
    /**
     * Choices for the issuer spinner in EditItem, filled in loadMain_Controls from the profile
     * group; it stays empty if that step never runs.
     */
    private String[] ISSUERS = new String[]{};

    /**
     * last_page holds the page most recently asked of RefreshMethod, so swipe-to-refresh, saves
     * and deletions reload the same page. page_max is the page size passed to the search.
     */
    int last_page = 1,
        page_max = 10; // Items On A Page.
    /**
     * Search text used by every RefreshMethod call. It is set from the search box and written back
     * into the box whenever the controls are rebuilt, so a recreated view keeps the last search.
     */
    String query = "";

    /**
     * Leaves the screen by popping the parent fragment manager's back stack; the header power
     * button calls it.
     */
    void  Out() {
        getParentFragmentManager().popBackStack();
    }

    void loadHeader_Controls(View view){
        ImageView powerButton = view.findViewById(R.id.btnPower);
        TextView titleBar = view.findViewById(R.id.txtHeader);

        // The title is set by onCreateView before this runs and is rendered as HTML.
        titleBar.setText(Utils.fromHtml(curActivity.getTitle().toString()));

        powerButton.setOnClickListener(v -> Out());
    }

    /**
     * Targets of ShowRecords, shown in place of the list when a search returns no rows.
     */
    void loadEmpty_Controls(View view){
        EmptyView = view.findViewById(R.id.EmptyForm);
        MessageEmpty = view.findViewById(R.id.txtEmpty);
    }

    /**
     * Binds the list, search box, swipe refresh and floating action menu, attaches their
     * listeners, loads page 1 and picks the issuer list for the current profile group. Any
     * exception while doing so becomes a toast rather than stopping the screen.
     */
    void loadMain_Controls(View view){
        try {
            FloatingActionButton subNew, subImport;

            vwActions = view.findViewById(R.id.vwActions);
            subNew=view.findViewById(R.id.subNew);
            subImport=view.findViewById(R.id.subImport);

            edtWords = view.findViewById(R.id.edtWords);
            listDoc= view.findViewById(R.id.lstEvents);
            swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
            vwPager = view.findViewById(R.id.pagePager);
            txtFooter=view.findViewById(R.id.txtFooter);

            // Passing null for both the record and the copy source opens a blank dialog whose save
            // creates a new record.
            subNew.setOnClickListener(v -> EditItem(null,null));

            subImport.setOnClickListener(v -> actImportRecord());

            listDoc.setLayoutManager(new LinearLayoutManager(getContext()));
            listDoc.setItemAnimator(new DefaultItemAnimator());

            // The swipe spinner is stopped at once because RefreshMethod shows its own status
            // view; the current page is reloaded rather than page 1.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                swipeRefreshLayout.setRefreshing(false);

                RefreshMethod(last_page);
            });

            edtWords.setOnKeyListener((v, keyCode, event) -> {
                // Only key-down is handled, so one press runs one search. Enter, numpad Enter and
                // Search take the trimmed text as the new query and restart at page 1, since the
                // old page number may exceed the new result's page count. Returning true consumes
                // the key so the box does not also act on it.
                if (event.getAction() == KeyEvent.ACTION_DOWN) { // Get Input
                    if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        query = Objects.requireNonNull(edtWords.getText()).toString().trim();

                        RefreshMethod(1);

                        return true;
                    }
                }
                return false;
            });

            edtWords.setText(query);

            // Tapping opens the app's full keyboard. Its callback packs status in slot 0, message
            // in slot 1 and text in slot 2; status "0" means text was accepted, which becomes the
            // query and reloads from page 1, and any other status shows the message.
            edtWords.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String status = Utils.Number_Map_String(obj, 0),
                                    msg = Utils.Number_Map_String(obj, 1),
                                    text = Utils.Number_Map_String(obj, 2);

                            if (status.equalsIgnoreCase("0")) {
                                edtWords.setText(text);
                                query = text;

                                RefreshMethod(1);

                                edtWords.requestFocus();
                            } else curActivity.dlg.ErrorDialog(msg);
                        }

                        @Override
                        public void onActionError(Throwable error) {
                            curActivity.dlg.ErrorDialog(error.getMessage());
                        }
                    });
                } catch (Exception ex) {
                    curActivity.dlg.ErrorDialog( ex.getMessage());
                }
            });

            // The first load starts here. ISSUERS is set just below, which is enough because it is
            // only read when an edit dialog opens.
            RefreshMethod(1);

            edtWords.requestFocus();

            // Four of the five named groups get two issuers and one gets a single issuer; any
            // group not listed gets all six.
            switch (GENESIS.CurrentProfile.PROFILE_GROUP){
                case "THRIVE":ISSUERS = new String[]{"TJ","WIZZIT"};break;
                case "NEDBANK":ISSUERS = new String[]{"TJ","NEDBANK"};break;
                case "FNB":ISSUERS = new String[]{"TJ","FNB"};break;
                case "S2S":ISSUERS = new String[]{"SHOP2SHOP"};break;
                case "CAPITEC":ISSUERS = new String[]{"TJ","CAPITEC"};break;
                default:ISSUERS = new String[]{"TJ","WIZZIT","SHOP2SHOP","NEDBANK","FNB","CAPITEC"};break;
            }

        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(getContext(), "Window Error: " +  ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Collapses the floating menu with animation. Import and edit call this first so the menu is
     * not left open behind their dialogs.
     */
    void CloseActions(){vwActions.close(true);}

    /**
     * Imports card devices in two steps on an IO thread: for a qualifying profile it first pulls
     * terminals from a remote service, then it pulls rows from the server database, writing each
     * device into the local database. The callable returns slot 0 as status and slot 1 as message;
     * the observer shows a success dialog that reloads page 1 on close, or an error dialog.
     */
    void actImportRecord() {
        CloseActions();
        try{
            // The status view opens on the main thread before the background work and is closed in
            // onNext.
            curActivity.dlg.StatusView(true,"Please wait...");

            Observable.fromCallable(() -> {
                SparseArray<String> msg = new SparseArray<>();

                try {
                    // Without a registered profile there is no company or branch to import for, so
                    // an error status is returned before any network call.
                    if(GENESIS.CurrentProfile == null){
                        msg.put(0,"E-0006");
                        msg.put(1,"Sorry, App is Not Registered!");

                        return msg;
                    }

                    // API_LICENSE_SKIP is saved, forced to "Y" for the import, and set back to the
                    // saved value after both sources have been read.
                    String api_skip = GENESIS.API_LICENSE_SKIP;
                    GENESIS.API_LICENSE_SKIP="Y";

                    String co = GENESIS.CurrentProfile.CO.toUpperCase();
                    String branch = GENESIS.CurrentProfile.BRANCH.toUpperCase();
                    StringBuilder errors = new StringBuilder(),
                            imported = new StringBuilder();
                    int total = 0;

                    // The remote terminal step runs only for a profile in the S2S group with a
                    // non-empty S2SCODE; all others go straight to the server query.
                    if (GENESIS.CurrentProfile != null && !GENESIS.CurrentProfile.S2SCODE.isEmpty() && GENESIS.CurrentProfile.PROFILE_GROUP.equalsIgnoreCase("S2S")) {
                        // The base address comes from the system parameters with a fallback when
                        // empty. A value ending in api/terminal/ loses that suffix so the
                        // api/pos/... path appended below is not doubled.
                        String BaseUrlShop2Shop = Utils.Number_Map_String(GENESIS.SYS_Param, 224);
                        if (BaseUrlShop2Shop.isEmpty()) {
                            BaseUrlShop2Shop="https://qa-card-service.example/";
                        }
                        if (BaseUrlShop2Shop.endsWith("api/terminal/")){
                            BaseUrlShop2Shop=BaseUrlShop2Shop.replace("api/terminal/","");
                        }

                        // AuthS2S returns its token in slot 2; when that is empty, slot 1 supplies
                        // the message appended to the errors.
                        SparseArray<String> S2S = Utils.AuthS2S(myDB, true);
                        String token = Utils.Number_Map_String(S2S, 2);

                        if(!token.isEmpty()){
                            Request api_request;
                            Response api_response;

                            OkHttpClient client = Utils.getOkHttpClient(GENESIS.NET_TIMEOUT);

                            api_request = new Request.Builder()
                                    .url(BaseUrlShop2Shop + "api/pos/shopcode/" + GENESIS.CurrentProfile.S2SCODE + "/terminals")
                                    .addHeader("Authorization", "Bearer " + token)
                                    .build();
                            // execute() blocks until the reply arrives, which is acceptable here
                            // because the callable runs on the IO scheduler.
                            api_response = client.newCall(api_request).execute();

                            // Only HTTP 200 is parsed. Any other code logs the body and adds an
                            // error naming the shop code and the URL that was called.
                            if(api_response.code() == 200) {
                                String data = Objects.requireNonNull(api_response.body()).string();

                                JsonElement items = JsonParser.parseString(data);

                                // The body must be a JSON array of terminal objects; any other
                                // JSON shape imports nothing and adds no error. An element that is
                                // not an object makes getAsJsonObject throw, ending the whole
                                // import through the outer catch.
                                if (items instanceof JsonArray){
                                    JsonArray rows = items.getAsJsonArray();

                                    for(int i = 0; i < rows.size(); i++){
                                        JsonObject detObj = rows.get(i).getAsJsonObject();

                                        if (detObj != null) {
                                            SysCardDevice item = JSONObjectConvert.JSON2CARDDEVICE_S2S(detObj);

                                            // Terminals without a device ID are skipped. The rest
                                            // are stamped with the profile's company and branch
                                            // and with this device's ID as default MAC, then
                                            // saved; total counts them even when the save fails,
                                            // and each failure is listed in errors.
                                            if(!item.DEVICEID.isEmpty()){
                                                item.CO = co;
                                                item.BRANCH = branch;
                                                item.DEFAULTMACID = GENESIS.DEVICE_ID;
                                                if(!myDB.updateSysCardDevice(item)) errors.append("Failed Local Save <strong>").append(item.BANKNAME).append("(").append(item.DEVICEID).append(")").append("</strong>!<br/>");

                                                total++;
                                            }
                                        }
                                    }
                                }
                            }
                            else{
                                Log.e("GENESIS-SYSTEMS", Objects.requireNonNull(api_response.body()).string());

                                errors.append("Failed to get terminals for [").append(GENESIS.CurrentProfile.S2SCODE).append("] from shop2shop.<br><br>").append(BaseUrlShop2Shop).append("api/pos/shopcode/").append(GENESIS.CurrentProfile.S2SCODE).append("/terminals");
                            }
                        }
                        else{
                            errors.append("Failed to get auth token from shop2shop.<br/><br/>").append(Utils.Number_Map_String(S2S, 1));
                        }
                    }

                    curActivity.dlg.StatusView(true,"Importing <strong>Card Devices</strong>...");

                    // Second source: devices held on the server for this device's ID.
                    StringBuilder sqlStmt = new StringBuilder();

                    // Rows are limited to this device's ID and exclude one issuer value; the
                    // company and branch filter is added only when both are non-empty, so a
                    // profile missing either imports rows for every company. Values are quoted
                    // with QuotedStr.
                    sqlStmt.append("SELECT T0.[CO], T0.[BRANCH], T0.[DEVICEID], T0.[BANKNAME], T0.[DEVICETYPE], T0.[REFERENCEID], T0.[DEFAULTMACID], T0.[DEFAULTTILL], T0.[HOSTADDRESS], T0.[UNIQUEID], T0.[SERIALNO], T0.[ISSUER], T0.[STATUS]  ");
                    sqlStmt.append(" FROM [SysCardDevices] T0 WITH(NOLOCK) ");
                    sqlStmt.append(" WHERE T0.[DEFAULTMACID]=").append(Utils.QuotedStr(GENESIS.DEVICE_ID));
                    sqlStmt.append(" AND T0.[ISSUER]<>'SHOP2SHOP' ");
                    if (!co.isEmpty() && !branch.isEmpty()) {
                        sqlStmt.append(" AND T0.[CO]=").append(Utils.QuotedStr(co));
                        sqlStmt.append(" AND T0.[BRANCH]=").append(Utils.QuotedStr(branch)).append(" ");
                    }

                    // The reply carries CODE, MESSAGE and RESULT. CODE "0" with a RESULT array
                    // imports rows; a non-zero CODE adds MESSAGE to errors; a null reply adds
                    // neither an error nor an import count.
                    JsonObject response = GENESIS.connection.GetSQLResultJson(sqlStmt.toString(),"T");
                    if (response != null) {
                        if (Utils.JSON_String(response, "CODE").equalsIgnoreCase("0")) {
                            if(response.get("RESULT") instanceof JsonArray) {
                                JsonArray haList = response.getAsJsonArray("RESULT");

                                for(int i = 0; i < haList.size(); i++){
                                    JsonObject detObj = haList.get(i).getAsJsonObject();

                                    if (detObj != null) {
                                        SysCardDevice item = JSONObjectConvert.JSON2CARDDEVICE(detObj);

                                        if(!item.DEVICEID.isEmpty()) {
                                            // Rows with no company take the profile's company and
                                            // branch; rows that have a company keep their own
                                            // branch as well.
                                            if(item.CO.isEmpty()){
                                                item.CO = co;
                                                item.BRANCH = branch;
                                            }
                                            if(!myDB.updateSysCardDevice(item)) errors.append("Failed Local Save <strong>").append(item.BANKNAME).append("(").append(item.DEVICEID).append(")").append("</strong>!<br/>");
                                        }
                                    }
                                }

                                // The count is every server row plus the terminals counted
                                // earlier, including server rows skipped for an empty device ID.
                                // For example, 3 server rows, one with no ID, plus 2 terminals
                                // reports 5 imported.
                                imported.append("Card Devices <strong>").append(haList.size() + total).append("</strong> Imported!<br/>");
                            }
                        } else {
                            errors.append(Utils.JSON_String(response, "MESSAGE"));
                        }
                    }

                    GENESIS.API_LICENSE_SKIP=api_skip;

                    // Any error text gives status "X" with the errors as message. Otherwise status
                    // is "0", with the import summary, or a fallback message when nothing set it,
                    // for instance when RESULT was not an array.
                    if(errors.toString().isEmpty()){msg.put(0,"0");if (imported.toString().isEmpty()) msg.put(1,"Done, Noting Found To Imported"); else msg.put(1, imported.toString());}
                    else {msg.put(0,"X");msg.put(1, errors.toString());}

                    return msg;
                } catch (Exception ex) {
                    // Any exception ends the import with status "E-0006" and the exception
                    // message, which onNext shows as an error.
                    ex.fillInStackTrace();
                    msg.put(0,"E-0006");
                    msg.put(1,ex.getMessage());
                    msg.put(2,"");
                }

                return msg;
            }) .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>(){
                        @Override
                        public void onSubscribe(Disposable d){}

                        @Override
                        public void onNext(SparseArray<String> obj) {
                            try {
                                curActivity.dlg.StatusView(false,"");

                                String status = Utils.Number_Map_String(obj, 0),
                                        msg = Utils.Number_Map_String(obj, 1);

                                if (!status.isEmpty()) {
                                    if (status.equalsIgnoreCase("0")) {
                                        curActivity.dlg.SuccessDialog(msg,new DialogUtils.DialogListenerCallback(){
                                            @Override
                                            public void onClose() {
                                                RefreshMethod(1);
                                            }
                                            @Override
                                            public void onError(Throwable error) {RefreshMethod(1);}
                                        });
                                    } else curActivity.dlg.ErrorDialog(msg);
                                } else curActivity.dlg.ErrorDialog(msg);
                            } catch (Exception e) {curActivity.dlg.ErrorDialog(e.getMessage());} }
                        @Override
                        public void onError(Throwable ex) {curActivity.dlg.ErrorDialog(ex.getMessage());}
                        @Override
                        public void onComplete() {}
                    });


        }catch (Exception ex) {curActivity.dlg.ErrorDialog(ex.getMessage());}
    }

    /**
     * Toggles between the list and the empty view; the empty message is reset on every call.
     */
    private void ShowRecords(boolean shows) {
        MessageEmpty.setText(Utils.fromHtml("No card devices found!!"));

        if (shows) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the footer and the page buttons for page_number. The footer shows
     * PAGE_NUM/TOTAL_PAGES, or the record count when there are no pages. Buttons are "<<" and the
     * previous page when not on page 1, the current page in accent style, the next page if it
     * exists, and ">>" when not on the last page. Example: page 3 of 5 gives <<, 2, 3, 4, >>; page
     * 1 of 5 gives 1, 2, >>; page 5 of 5 gives <<, 4, 5.
     */
    private void ShowPagination(int page_number, List<SysCardDevice> obj) {
        // A non-positive TOTAL_PAGES after the search means no paging data, so the footer counts
        // the rows in hand and the pager is emptied.
        if(myDB.TOTAL_PAGES > 0){
            txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
        }
        else{
            txtFooter.setText(Utils.fromHtml("Records <b>" + obj.size()+ "</b>"));

            vwPager.removeAllViews(); return;
        }

        vwPager.removeAllViews();

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(5, 5, 5, 5);

        // No buttons are drawn for a single page or for a page beyond the total, as happens when
        // deletions shrink the list below the remembered page.
        if (myDB.TOTAL_PAGES <= 0 || myDB.TOTAL_PAGES == 1 || page_number > myDB.TOTAL_PAGES) return;

        int page_selected = page_number;
        boolean page_is_first = page_number <= 1;
        // Exclusive upper bound for the forward loop, so only one page after the current one is
        // offered.
        int page_start = page_number + 2;

        if(!page_is_first){
            Button button = new Button(curActivity);
            button.setLayoutParams(buttonLayoutParams);
            // Each button stores its target page in its tag and the click reads it back, so every
            // page button shares the same listener shape.
            button.setTag(1);
            button.setText("<<");
            button.setHint("First Page");

            button.setOnClickListener(v -> {
                int no = (int) v.getTag();

                RefreshMethod(no);
            });

            vwPager.addView(button);

            // Runs once, adding the previous page only when it is above 0; on page 2 this adds "1"
            // beside "<<", which also goes to page 1.
            for (int index = page_selected -1; index < page_selected; ++index) {
                if(index > 0){
                    Button newButton = new Button(curActivity);
                    newButton.setLayoutParams(buttonLayoutParams);
                    newButton.setTag(index);
                    newButton.setText(String.valueOf(index));
                    newButton.setHint("Page " + index);

                    newButton.setOnClickListener(v -> {
                        int no = (int) v.getTag();

                        RefreshMethod(no);
                    });

                    vwPager.addView(newButton);
                }
            }
        }

        // The current page gets the accent style and no click listener. All three branches below
        // build the same button.
        int theme_accent = R.style.buttonAccent;

        if(page_is_first){
            Button newButton = new Button(new ContextThemeWrapper(curActivity, theme_accent), null, theme_accent);
            newButton.setLayoutParams(buttonLayoutParams);
            newButton.setTag(page_selected);
            newButton.setText(String.valueOf(page_selected));
            newButton.setHint("Page " + page_selected);

            vwPager.addView(newButton);
        }
        else if (page_selected == myDB.TOTAL_PAGES){
            Button newButton = new Button(new ContextThemeWrapper(curActivity, theme_accent), null, theme_accent);
            newButton.setLayoutParams(buttonLayoutParams);
            newButton.setTag(page_selected);
            newButton.setText(String.valueOf(page_selected));
            newButton.setHint("Page " + page_selected);

            vwPager.addView(newButton);
        }
        else{
            Button newButton = new Button(new ContextThemeWrapper(curActivity, theme_accent), null, theme_accent);
            newButton.setLayoutParams(buttonLayoutParams);
            newButton.setTag(page_selected);
            newButton.setText(String.valueOf(page_selected));
            newButton.setHint("Page " + page_selected);

            vwPager.addView(newButton);
        }

        // Adds the next page only when it does not pass TOTAL_PAGES.
        for (int index = page_selected + 1; index < page_start; ++index) {
            if(index <= myDB.TOTAL_PAGES){
                Button newButton = new Button(curActivity);
                newButton.setLayoutParams(buttonLayoutParams);
                newButton.setTag(index);
                newButton.setText(String.valueOf(index));
                newButton.setHint("Page " + index);

                newButton.setOnClickListener(v -> {
                    int no = (int) v.getTag();

                    RefreshMethod(no);
                });

                vwPager.addView(newButton);
            }
        }

        // ">>" is tagged with TOTAL_PAGES, so it jumps to the last page.
        if(page_selected < myDB.TOTAL_PAGES){
            Button newButton = new Button(curActivity);
            newButton.setLayoutParams(buttonLayoutParams);
            newButton.setTag(myDB.TOTAL_PAGES);
            newButton.setText(">>");
            newButton.setHint("Last Page");

            newButton.setOnClickListener(v -> {
                int no = (int) v.getTag();

                RefreshMethod(no);
            });

            vwPager.addView(newButton);
        }
    }

    /**
     * Records the requested page, shows the status view and runs the search on an IO thread. A
     * search exception is swallowed into an empty list, so the user sees the empty view rather
     * than an error. On the main thread it draws the pager, installs a fresh adapter with edit,
     * duplicate and delete handlers, then picks list or empty view.
     */
    private void RefreshMethod(int page) {
        last_page = page;

        curActivity.dlg.StatusView(true,"Loading Records...");

        Observable.fromCallable(() -> {
            List<SysCardDevice> result = new ArrayList<>();

            try {
                // Filtered by the profile's company and the current query, one page of page_max
                // rows; ShowPagination reads myDB's paging counters right after this returns.
                result = myDB.searchSysCardDevice(GENESIS.CurrentProfile.CO, query, page, page_max);
            } catch (Exception e) {
                e.fillInStackTrace();
            }

            return result;
        }) .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SysCardDevice>>(){
                    @Override
                    public void onSubscribe(Disposable d){}

                    @Override
                    public void onNext(List<SysCardDevice> result) {
                        curActivity.dlg.StatusView(false,"");

                        try{
                            ShowPagination(page,result);

                            // A new adapter per load; the handlers below close over this load's
                            // result list.
                            objAdapter = new RecyclerCardDeviceAdapter(result);
                            listDoc.setAdapter(objAdapter);

                            objAdapter.setOnClickListener(new RecyclerCardDeviceAdapter.ClickListener() {
                                @Override
                                public void onItemClick(View v, int position) {
                                }

                                @Override
                                public void onMovedItem(int initialPosition, int order) {
                                }

                                @Override
                                public void onEditClick(View v,int Pos) {
                                    // Edit reads from the same list the adapter was built from, so
                                    // the position matches the row that was tapped.
                                    SysCardDevice item = result.get(Pos);
                                    if (item != null) {
                                        try {
                                            EditItem(item,null);
                                        } catch (Exception ex) {
                                            curActivity.dlg.ErrorDialog(ex.getMessage());
                                        }
                                    }
                                }

                                @Override
                                public void onDuplicateClick(View v, int position) {
                                    // Duplicate passes the item as the copy source, so the dialog
                                    // is prefilled but saving creates a new record with this
                                    // device's ID as MAC.
                                    SysCardDevice item = result.get(position);
                                    if (item != null) {
                                        try {

                                            EditItem(null,item);
                                        } catch (Exception ex) {
                                            curActivity.dlg.ErrorDialog(ex.getMessage());
                                        }
                                    }
                                }

                                @Override
                                public void onDeleteClick(View v, int Pos) {
                                    // Deletion removes the row by RECID on an IO thread; only a
                                    // successful delete records a REMOVE app trigger with the
                                    // company, device ID and MAC, then the current page is
                                    // reloaded.
                                    SysCardDevice item = objAdapter.getItem(Pos);

                                    curActivity.dlg.StatusView(true,"Please Wait...");
                                    Observable.fromCallable(() -> {
                                        SparseArray<String> msg = new SparseArray<>();

                                        try {
                                            if (myDB.deleteSysCardDevice(item.RECID)) {
                                                myDB.createAppTrigger(item.CO, "","CREDITCARD","REMOVE","",item.DEVICEID,"","","",item.DEFAULTMACID,"");

                                                // append behaves like put here because the keys are
                                                // added in increasing order.
                                                msg.append(0,"0");msg.append(1,"Done");
                                            } else {
                                                msg.append(0,"EX");msg.append(1,"Failed To Remove Card Device!");
                                            }
                                        } catch (Exception ex) {
                                            msg.append(0,"EX");msg.append(1,ex.getMessage());
                                        }

                                        return msg;
                                    }) .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Observer<SparseArray<String>>(){
                                                @Override
                                                public void onSubscribe(Disposable d){}

                                                @Override
                                                public void onNext(SparseArray<String> msg) {
                                                    curActivity.dlg.StatusView(false,"");

                                                    try{
                                                        String status = Utils.Number_Map_String(msg, 0);
                                                        String output = Utils.Number_Map_String(msg, 1);

                                                        if(!status.isEmpty()){
                                                            if (status.equalsIgnoreCase("0")) {
                                                                try {
                                                                    // The reloaded page may now exceed the page count,
                                                                    // in which case ShowPagination draws no page
                                                                    // buttons.
                                                                    RefreshMethod(last_page);
                                                                } catch (Exception ex)  {
                                                                    ex.fillInStackTrace();
                                                                }
                                                            } else curActivity.dlg.ErrorDialog(output);
                                                        }
                                                        else curActivity.dlg.ErrorDialog(output);
                                                    }
                                                    catch (Exception ex) {curActivity.dlg.ErrorDialog(ex.getMessage());}
                                                }

                                                @Override
                                                public void onError(Throwable ex) {
                                                    curActivity.dlg.ErrorDialog(ex.getMessage());
                                                }

                                                @Override
                                                public void onComplete() {}
                                            });
                                }
                            });

                            // An empty page, including one from a swallowed search error, shows
                            // the empty view.
                            ShowRecords(!result.isEmpty());
                        }
                        catch (Exception ex) {ShowRecords(false);curActivity.dlg.ErrorDialog(ex.getMessage());} }
                    @Override
                    public void onError(Throwable ex) {curActivity.dlg.ErrorDialog(ex.getMessage());}
                    @Override
                    public void onComplete() {}
                });
    }

    /**
     * Opens the device dialog in one of three modes: Obj non-null edits that record, fromObj
     * non-null prefills a new record from it, both null start blank. Save copies the fields into
     * the record, validates them, writes with updateSysCardDevice_ID on an IO thread, records an
     * UPDATE app trigger, then reloads the current page and registers one-off server work. Any
     * exception while building the dialog closes the status view and shows an error.
     */
    void EditItem(SysCardDevice Obj,SysCardDevice fromObj){
        try {
            TextView title;
            ImageButton btnClose;
            Button btnSave,btnMe;
            TextInputEditText txtCode, txtDesc, txtMacID, txtHostAddress;
            Spinner spIssuer;

            CloseActions();

            // A centred dialog using the card device edit layout; all views below are found inside
            // it.
            GenesisDialog dlg = new GenesisDialog(curActivity, Gravity.CENTER);
            dlg.setContentView(R.layout.dialog_edit_card_device);

            title = dlg.findViewById(R.id.title);

            btnClose = dlg.findViewById(R.id.btnClose);
            btnSave = dlg.findViewById(R.id.button);
            btnMe = dlg.findViewById(R.id.btnMe);

            txtCode = dlg.findViewById(R.id.txtCode);
            // Each text field opens the app's full keyboard on tap and takes its text back only
            // when the callback's status is "0".
            txtCode.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtCode, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String status = Utils.Number_Map_String(obj, 0),
                                    msg = Utils.Number_Map_String(obj, 1),
                                    text = Utils.Number_Map_String(obj, 2);

                            if (status.equalsIgnoreCase("0")) {
                                txtCode.setText(text);
                            } else curActivity.dlg.ErrorDialog(msg);
                        }

                        @Override
                        public void onActionError(Throwable error) {
                            curActivity.dlg.ErrorDialog(error.getMessage());
                        }
                    });
                } catch (Exception ex) {
                    curActivity.dlg.ErrorDialog( ex.getMessage());
                }
            });

            txtDesc = dlg.findViewById(R.id.txtDesc);
            txtDesc.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtDesc, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String status = Utils.Number_Map_String(obj, 0),
                                    msg = Utils.Number_Map_String(obj, 1),
                                    text = Utils.Number_Map_String(obj, 2);

                            if (status.equalsIgnoreCase("0")) {
                                txtDesc.setText(text);
                            } else curActivity.dlg.ErrorDialog(msg);
                        }

                        @Override
                        public void onActionError(Throwable error) {
                            curActivity.dlg.ErrorDialog(error.getMessage());
                        }
                    });
                } catch (Exception ex) {
                    curActivity.dlg.ErrorDialog( ex.getMessage());
                }
            });

            spIssuer = dlg.findViewById(R.id.spIssuer);

            txtMacID = dlg.findViewById(R.id.txtMacID);
            txtMacID.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtMacID, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String status = Utils.Number_Map_String(obj, 0),
                                    msg = Utils.Number_Map_String(obj, 1),
                                    text = Utils.Number_Map_String(obj, 2);

                            if (status.equalsIgnoreCase("0")) {
                                txtMacID.setText(text);
                            } else curActivity.dlg.ErrorDialog(msg);
                        }

                        @Override
                        public void onActionError(Throwable error) {
                            curActivity.dlg.ErrorDialog(error.getMessage());
                        }
                    });
                } catch (Exception ex) {
                    curActivity.dlg.ErrorDialog( ex.getMessage());
                }
            });

            txtHostAddress = dlg.findViewById(R.id.txtHostAddress);
            txtHostAddress.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtHostAddress, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> obj) {
                            String status = Utils.Number_Map_String(obj, 0),
                                    msg = Utils.Number_Map_String(obj, 1),
                                    text = Utils.Number_Map_String(obj, 2);

                            if (status.equalsIgnoreCase("0")) {
                                txtHostAddress.setText(text);
                            } else curActivity.dlg.ErrorDialog(msg);
                        }

                        @Override
                        public void onActionError(Throwable error) {
                            curActivity.dlg.ErrorDialog(error.getMessage());
                        }
                    });
                } catch (Exception ex) {
                    curActivity.dlg.ErrorDialog( ex.getMessage());
                }
            });

            // The spinner choices are the ISSUERS chosen for the profile group in
            // loadMain_Controls.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(curActivity, android.R.layout.simple_spinner_item, ISSUERS);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spIssuer.setAdapter(adapter);

            btnClose.setOnClickListener(v -> dlg.dismiss());

            if (Obj != null) {
                // indexOf gives -1 for an issuer that is not in this profile's list.
                spIssuer.setSelection(Arrays.asList(ISSUERS).indexOf(Obj.ISSUER));

                txtDesc.setText(Obj.BANKNAME);
                txtCode.setText(Obj.DEVICEID);
                txtMacID.setText(Obj.DEFAULTMACID);
                txtHostAddress.setText(Obj.HOSTADDRESS);
            } else {
                if (fromObj  != null) {
                    spIssuer.setSelection(Arrays.asList(ISSUERS).indexOf(fromObj.ISSUER));

                    txtDesc.setText(fromObj.BANKNAME);
                    txtCode.setText(fromObj.DEVICEID);
                    // A duplicate keeps the source's values except the MAC, which becomes this
                    // device's ID.
                    txtMacID.setText(GENESIS.DEVICE_ID);
                    txtHostAddress.setText(fromObj.HOSTADDRESS);
                }
            }

            // Fills the MAC field with this device's ID.
            btnMe.setOnClickListener(v -> {
                txtMacID.setText(GENESIS.DEVICE_ID);
            });

            btnSave.setOnClickListener(view -> {
                // For edits the record from the list is changed in place, before the write runs;
                // the reload after a successful save replaces the list anyway.
                SysCardDevice item = Obj;
                if(item == null) item = new SysCardDevice();

                // Company and branch always come from the current profile, overwriting whatever
                // the record held.
                item.CO = GENESIS.CurrentProfile.CO;
                item.BRANCH = GENESIS.CurrentProfile.BRANCH;
                item.BANKNAME = Objects.requireNonNull(txtDesc.getText()).toString();
                item.DEVICEID = Objects.requireNonNull(txtCode.getText()).toString();
                item.DEFAULTMACID = Objects.requireNonNull(txtMacID.getText()).toString();
                item.HOSTADDRESS = Objects.requireNonNull(txtHostAddress.getText()).toString();
                Object selIssuer = spIssuer.getSelectedItem();
                // The spinner's selection wins; with nothing selected, as when ISSUERS is empty,
                // the issuer falls back to the copy source, then to the record's own value.
                item.ISSUER = selIssuer != null ? selIssuer.toString() : (fromObj != null ? fromObj.ISSUER : item.ISSUER);
                item.STATUS = "Y";

                // A device ID is required. An empty MAC defaults to this device's ID, and an error
                // is raised only if that is empty too. Returning here leaves the dialog open for
                // correction.
                if(item.DEVICEID.isEmpty()){curActivity.dlg.ErrorDialog( "Please Enter Device ID");return;}
                if(item.DEFAULTMACID.isEmpty()) item.DEFAULTMACID = GENESIS.DEVICE_ID;
                if(item.DEFAULTMACID.isEmpty()){curActivity.dlg.ErrorDialog( "Please Enter Mac ID");return;}

                curActivity.dlg.StatusView(true,"Please Wait...");
                // Effectively final copy so the background lambda can capture the record.
                SysCardDevice finalItem = item;

                Observable.fromCallable(() -> {
                            SparseArray<String> msg = new SparseArray<>();

                            try {
                                // The same call serves both new and existing records; the trigger
                                // carries RECID as a string and is written only when the update
                                // succeeds.
                                if (myDB.updateSysCardDevice_ID(finalItem)) {
                                    myDB.createAppTrigger(finalItem.CO, finalItem.BRANCH,"CREDITCARD","UPDATE","",finalItem.DEVICEID,"","","",finalItem.DEFAULTMACID,String.valueOf(finalItem.RECID));

                                    msg.append(0,"0");
                                    msg.append(1,"Done");
                                } else {
                                    msg.append(0,"EX");
                                    msg.append(1,"Failed To Update Card Device!");
                                }
                            } catch (Exception ex) {
                                msg.append(0,"EX");
                                msg.append(1,ex.getMessage());
                            }

                            return msg;
                        }) .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>(){
                            @Override
                            public void onSubscribe(Disposable d){}

                            @Override
                            public void onNext(SparseArray<String> msg) {
                                curActivity.dlg.StatusView(false,"");

                                try{
                                    String status = Utils.Number_Map_String(msg, 0);
                                    String output = Utils.Number_Map_String(msg, 1);

                                    if(!status.isEmpty()){
                                        if (status.equalsIgnoreCase("0")) {
                                            try {
                                                RefreshMethod(last_page);

                                                // After a successful save the page is reloaded and
                                                // one-off server work is registered under a name
                                                // built from the current app ID.
                                                Utils.RegisterOnceServerWork(curActivity,"ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);
                                            } catch (Exception ex)  {
                                                ex.fillInStackTrace();
                                            }
                                        } else curActivity.dlg.ErrorDialog(output);
                                    }
                                    else curActivity.dlg.ErrorDialog(output);
                                }
                                catch (Exception ex) {curActivity.dlg.ErrorDialog(ex.getMessage());}
                            }

                            @Override
                            public void onError(Throwable ex) {
                                curActivity.dlg.ErrorDialog(ex.getMessage());
                            }

                            @Override
                            public void onComplete() {}
                        });

                // The dialog closes as soon as the save starts, without waiting for the result;
                // success or failure is reported through the activity's dialog helper.
                dlg.dismiss();
            });

            if (Obj != null) title.setText(Utils.fromHtml("Edit Device: " + Obj.DEVICEID));
            else title.setText(Utils.fromHtml("New Card Device"));

            dlg.show();
        } catch (Exception ex) {
            // Closes any status view left open so the error dialog is not hidden behind it.
            curActivity.dlg.StatusView(false,"");
            curActivity.dlg.ErrorDialog(ex.getMessage());
        }
    }

    /**
     * Registered as a field initializer so registration happens before the fragment is started, as
     * the activity result API requires. A RESULT_OK reply with extras is handled by its Status:
     * "XX" passes "XX" back to the host activity's caller and finishes the activity, "0" shows the
     * message as success, "1" as error, and any other status does nothing.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if(result.getResultCode() == Activity.RESULT_OK){ Intent data = result.getData();
                if(data != null){ Bundle extras = data.getExtras();
                    String status = "", msg = "";

                    if(extras != null){
                        if (extras.containsKey("Text")) extras.getString("Text");
                        if (extras.containsKey("Status")) status = extras.getString("Status");
                        if (extras.containsKey("Message")) msg = extras.getString("Message");

                        // When both are present, MSG overrides Message.
                        if (extras.containsKey("MSG")) msg = extras.getString("MSG");
                    }

                    switch (Objects.requireNonNull(status).trim()) {
                        case "XX":
                            Intent retIntent = new Intent();

                            retIntent.putExtra("Status", "XX");
                            retIntent.putExtra("Message","");

                            curActivity.setResult(Activity.RESULT_OK, retIntent);

                            curActivity.finish();
                            break;
                        case "0":
                            if(!Objects.requireNonNull(msg).isEmpty()) curActivity.dlg.SuccessDialog(msg);
                            break;
                        case "1":
                            if(!Objects.requireNonNull(msg).isEmpty()) curActivity.dlg.ErrorDialog(msg);
                            break;
                    }
                }
            }
        }
    });

    public CardDevicesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout and, only if the host activity exists, sets its title, gives it a new
     * dialog helper, opens the database and reloads parameters when GENESIS asks for it. The
     * controls are loaded last because loadMain_Controls starts a refresh that needs the dialog
     * helper and the database. Without a host activity a toast is shown and the unbound view is
     * returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_devices, container, false);

        // The cast throws ClassCastException if the host is not a MyAppActivity.
        curActivity = (MyAppActivity) getActivity();
        if (curActivity != null) {
            curActivity.setTitle("Card Device");

            // Replaces the activity's shared dialog helper; every status and error dialog in this
            // fragment goes through curActivity.dlg.
            curActivity.dlg = new DialogUtils(curActivity);

            myDB = new hubDB(curActivity);
            session = new LOCAL_SESSION(getContext());

            if(GENESIS.NeedsParamRestart()){
                //reload params
                GENESIS.LoadLocalParameters(curActivity);
            }

            loadHeader_Controls(view);
            loadEmpty_Controls(view);
            loadMain_Controls(view);
        } else Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();

        return view;
    }

    /**
     * Closes the database opened in onCreateView. Any exception, including the
     * NullPointerException raised when no database was created because the host activity was
     * missing, is caught and ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            myDB.close();
        }
        catch (Exception ex){ex.fillInStackTrace();}
    }
}
