/*
 * Shows a searchable, paged list of system users stored in the local hubDB database. A floating
 * action menu creates, imports and exports users, and dialogs edit a user or reset their password.
 * onCreateView builds the view in a fixed order: dialogs and myDB first, then the header, the
 * empty-state views and the main controls. The main controls load tender labels and request page
 * 1, so myDB must exist before they run. Every slow step runs on the RxJava io scheduler and
 * returns a SparseArray to the main thread: key 0 holds the status code, key 1 the message and key
 * 2 any extra text. The shared fields query and last_page decide which page each reload shows.
 */
package za.co.melsania.genesissystems.views.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.SysAccess;
import za.co.melsania.genesissystems.model.SysAudit;
import za.co.melsania.genesissystems.model.SysParameter;
import za.co.melsania.genesissystems.model.SysTender;
import za.co.melsania.genesissystems.model.SysUser;
import za.co.melsania.genesissystems.model.SysUserGroup;
import za.co.melsania.genesissystems.views.UserParametersActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerTenderTypeAdapter;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerUsersAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spPOSTillMasterAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spUserGroupAdapter;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

public class UsersFragment extends Fragment {

    /**
     * Host activity, cast in onCreateView. Almost every handler shows its progress and errors
     * through this activity's dlg field, so those handlers only work after onCreateView has found
     * a MyAppActivity host.
     */
    private MyAppActivity curActivity;
    private FloatingActionMenu vwActions;
    /**
     * Local database helper. It is created in onCreateView and closed in onDestroy. ShowPagination
     * reads its PAGE_NUM and TOTAL_PAGES fields after searchSysUsers has run.
     */
    hubDB myDB;
    private View EmptyView;
    private TextView MessageEmpty;
    private TextInputEditText edtWords;
    /**
     * Page that RefreshMethod last requested. Swipe-to-refresh and successful saves reload this
     * page, so the list stays where the user was instead of jumping back to page 1.
     */
    int last_page = 1;
    /**
     * Rows per page, passed to searchSysUsers as the page size.
     */
    final int page_max = 10;
    private RecyclerView listDoc;
    RecyclerUsersAdapter objAdapter;
    TextView txtFooter;

    /**
     * Tender records looked up once in loadMain_Controls. EditItem only uses them to label the
     * four extra tender switches, and falls back to "TENDER #n" when a lookup returned null.
     */
    SysTender tender1,tender2,tender3,tender4;

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout vwPager;

    /**
     * Current search text. It is set by the Enter/Search key or by the on-screen keyboard and sent
     * to every searchSysUsers call. onCreateView may run again while the fragment instance lives
     * on, so loadMain_Controls writes this value back into edtWords and the filter is kept.
     */
    String query = "";

    /**
     * Pops this fragment off the parent back stack, which returns to the previous screen. Wired to
     * the header power button.
     */
    void Out(){
        getParentFragmentManager().popBackStack();
    }

    /**
     * Builds a six-character password. Each character is drawn uniformly by SecureRandom from 36
     * symbols (A–Z and 0–9), giving 36^6 = 2,176,782,336 possible values. EditItem uses it when a
     * user has no password, and ResetItem uses it for every reset.
     */
    private static String newUserPassword(){
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(6);
        for(int i = 0; i < 6; i++){
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * The header shows the activity title as HTML. onCreateView sets that title to "Users" just
     * before this method runs.
     */
    void loadHeader_Controls(View T){
        ImageView btnPower = T.findViewById(R.id.btnPower);
        TextView txtHeader = T.findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));
        btnPower.setOnClickListener(v -> Out());
    }

    /**
     * Caches the empty-state container and its message. ShowRecords needs both, so this must run
     * before the first RefreshMethod result reaches the main thread.
     */
    void loadEmpty_Controls(View T)
    {
        EmptyView = T.findViewById(R.id.EmptyForm);
        MessageEmpty = T.findViewById(R.id.txtEmpty);
    }
    /**
     * Binds the list, search box, pager, footer and the three menu actions, then loads the tender
     * labels and requests page 1. Any exception raised while wiring is shown twice, as an error
     * dialog and as a long toast.
     */
    void loadMain_Controls(View T){
        try {
            vwActions = T.findViewById(R.id.vwActions);
            FloatingActionButton subNew = T.findViewById(R.id.subNew);
            FloatingActionButton subImport = T.findViewById(R.id.subImport);
            FloatingActionButton subExport = T.findViewById(R.id.subExportCSV);

            edtWords = T.findViewById(R.id.edtWords);
            listDoc = T.findViewById(R.id.lstEvents);
            swipeRefreshLayout = T.findViewById(R.id.swiperefresh);
            vwPager = T.findViewById(R.id.pagePager);
            txtFooter = T.findViewById(R.id.txtFooter);

            //Definition
            listDoc.setLayoutManager(new LinearLayoutManager(getContext()));
            listDoc.setItemAnimator(new DefaultItemAnimator());

            // Drag handling only: movement flags allow up and down dragging and give 0 for swipe,
            // so rows can be reordered but never swiped away.
            new ItemTouchHelper(new ItemTouchHelper.Callback() {
                @Override
                public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView,@NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                    // Only adjacent moves are applied. For example, a drag from position 3 to 4
                    // swaps those two items in the adapter and returns true. A jump from 3 to 5
                    // returns false, and the helper keeps waiting for a one-step move. Nothing in
                    // this callback writes to myDB, so the new order lives only in the adapter.
                    final int fromPos = source.getAdapterPosition();
                    final int toPos = target.getAdapterPosition();
                    //move item in `fromPos` to `toPos` in adapter.
                    if(Math.abs(fromPos - toPos)==1)
                    {
                        final RecyclerUsersAdapter adapter = (RecyclerUsersAdapter) Objects.requireNonNull(recyclerView.getAdapter());
                        adapter.swapItems(fromPos, toPos);
                        return true;
                    }
                    return false;
                }

                @Override
                public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    super.clearView(recyclerView, viewHolder);
                    // Resets the row's alpha to 1 when the drag ends, so a finished drag never
                    // leaves the row with a changed opacity.
                    viewHolder.itemView.setAlpha(1.0f);
                }

                // The swipe flags above are 0, so the helper never reports a swipe and this body
                // can stay empty.
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                }
            }).attachToRecyclerView(listDoc);

            // The refresh spinner is hidden at once, and RefreshMethod's status view shows
            // progress instead. It reloads last_page rather than page 1.
            swipeRefreshLayout.setOnRefreshListener(
                    () -> {
                        swipeRefreshLayout.setRefreshing(false);
                        RefreshMethod(last_page);
                    }
            );


            //Click
            subNew.setOnClickListener(v -> {
                EditItem(null);
            });
            subImport.setOnClickListener(v -> {
                actImportRecord();
            });
            subExport.setOnClickListener(v -> {
                actExportCSVRecord();
            });
            // Enter, numpad Enter and Search each trigger a search on key-down only, so one key
            // press searches once. Returning true consumes the key so the field gets no new line.
            // A new search always starts at page 1, because the old page number may be past the
            // new page count.
            edtWords.setOnKeyListener((v, keyCode, event) -> {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                    RefreshMethod(1);
                    return true;
                }
                return false;
            });
            // Puts the kept query back into the box after the view is rebuilt, so the box matches
            // the filter RefreshMethod will use.
            edtWords.setText(query);
            // Tapping the box opens the full on-screen keyboard. A status of "0" at key 0 means
            // the text at key 2 was accepted. That text becomes the query and page 1 is reloaded;
            // any other status shows the message at key 1.
            edtWords.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> P) {
                            String status = Utils.Number_Map_String(P, 0);
                            String msg = Utils.Number_Map_String(P, 1);
                            String data = Utils.Number_Map_String(P, 2);
                            if (status.equalsIgnoreCase("0")) {
                                edtWords.setText(data);
                                query = data;
                                RefreshMethod(1);
                                edtWords.requestFocus();
                            } else {
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }

                        @Override
                        public void onActionError(Throwable T) {
                            curActivity.dlg.ErrorDialog(T.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            edtWords.requestFocus();
            //postProcessing
            tender1 = myDB.getSysTender(GENESIS.CurrentProfile.CO,Utils.Number_Map_String(GENESIS.BR_Param,10));
            // The four tender lookups read entries 10 to 13 of GENESIS.BR_Param for the current
            // company. A lookup that finds nothing leaves its field null, which EditItem handles.
            tender2 = myDB.getSysTender(GENESIS.CurrentProfile.CO,Utils.Number_Map_String(GENESIS.BR_Param,11));
            tender3 = myDB.getSysTender(GENESIS.CurrentProfile.CO,Utils.Number_Map_String(GENESIS.BR_Param,12));
            tender4 = myDB.getSysTender(GENESIS.CurrentProfile.CO,Utils.Number_Map_String(GENESIS.BR_Param,13));

            // First load of the list, made only after every view reference above has been
            // assigned.
            RefreshMethod(1);
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
            e.fillInStackTrace();
            Toast.makeText(getContext(), "Window Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Collapses the floating action menu with animation. Each menu action calls it first so the
     * menu is closed before a dialog or progress view appears.
     */
    void CloseActions(){
        vwActions.close(true);
    }

    /**
     * Imports users, user groups and their access and parameter rows from the server connection
     * into myDB, on the io thread. Order matters: the access and parameter stages build their IN
     * lists from what is stored locally after the user and group imports. The outcome goes back to
     * the main thread as a status/message SparseArray.
     */
    void actImportRecord(){
        CloseActions();
        try{
            // Progress text is shown before the background work starts and is updated at each
            // import stage.
            curActivity.dlg.StatusView(true,"Please wait...");
            Observable.fromCallable(() -> {
                // Perform a database query, file operation, or some other time-consuming process

                SparseArray<String> P = new SparseArray<>();
                try{
                    if(GENESIS.CurrentProfile!=null){
                        // The current API_LICENSE_SKIP value is kept in bkpLicense, the flag is
                        // set to "Y" for the import, and the old value is written back after the
                        // last stage.
                        String bkpLicense = GENESIS.API_LICENSE_SKIP;
                        GENESIS.API_LICENSE_SKIP = "Y";
                        // Company and branch are upper-cased once. They filter every query and are
                        // stamped onto each imported row.
                        String  CO = GENESIS.CurrentProfile.CO.toUpperCase(),
                                curBranch = GENESIS.CurrentProfile.BRANCH.toUpperCase();
                        List<SysParameter> mysysParams = new ArrayList<>();

                        //region "Users"
                        curActivity.dlg.StatusView(true,"Importing <strong>Users</strong>...");
                        // Only users with STATUS 'A' are requested. USERCODE is also selected a
                        // second time as TECHCODE.
                        StringBuilder sb = new StringBuilder();
                        sb.append("SELECT [RECID],[USERCODE] AS [TECHCODE], [USERCODE], [USERPSWD], [USERNAME], [STATUS], [DEFCO], [PSWDDATE], [DEFBRANCH], [DEFSALESREP], [DEFACCOUNT], [DEFTILLNO], [INUSE], [USERGROUP], [SUPERVISOR], [SUPERCARDNO], [ALLOWCASH], [ALLOWCHEQUES], [ALLOWCREDITCARDS], [ALLOWVOUCHERS], [ALLOWTRANSFERS], [ALLOWTENDERTYPE1], [ALLOWTENDERTYPE2], [ALLOWTENDERTYPE3], [ALLOWTENDERTYPE4], [TENDERTYPE1], [TENDERTYPE2], [TENDERTYPE3], [TENDERTYPE4], [LIMITCASH], [LIMITCHEQUES], [LIMITCREDITCARDS], [LIMITVOUCHERS], [LIMITTRANSFERS], [LIMITTENDERTYPE1], [LIMITTENDERTYPE2], [LIMITTENDERTYPE3], [LIMITTENDERTYPE4], [DEFWH], [TENDERFORM1], [TENDERFORM2], [TENDERFORM3], [TENDERFORM4], [LICENSE], [DEFAULTPRINTER], [ALLOWVIEWCOST], [ALLOWVIEWPROFIT], [LASTLOGDATE], [LASTLOGTIME], [LASTLOGMACID], [LASTLOGEXE], [USESESSION], [EMAIL], [CELLNO], [USERID], [PROFITCALCCOST]   ");
                        sb.append("FROM [SYSUser] WITH(NOLOCK) ");
                        sb.append("WHERE [STATUS]='A' ");

                        // When both company and branch are known, a user matches if its DEFCO and
                        // DEFBRANCH equal them or are blank. If either is empty, no filter is
                        // added and every active user is fetched.
                        if(!CO.isEmpty() && !curBranch.isEmpty()){
                            sb.append(" AND [DEFCO] IN (").append(Utils.QuotedStr(CO)).append(",'') AND [DEFBRANCH] IN (").append(Utils.QuotedStr(curBranch)).append(",'') ");
                        }

                        // Each stage treats a response as usable only when it is non-null, CODE is
                        // "0" and RESULT is a JSON array. Any other response adds no rows for that
                        // stage.
                        JsonObject myResponse = GENESIS.connection.GetSQLResultJson(sb.toString(),"T");
                        if(myResponse!=null){
                            if(Utils.JSON_String(myResponse,"CODE").equalsIgnoreCase("0")){
                                if(myResponse.get("RESULT") instanceof JsonArray){
                                    JsonArray myJSONOBJ = myResponse.getAsJsonArray("RESULT");
                                    for(int i = 0; i< myJSONOBJ.size(); i++){
                                        JsonObject c = myJSONOBJ.get(i).getAsJsonObject();
                                        if(c!=null){
                                            SysUser obj = JSONObjectConvert.JSON2USER(c);
                                            // Rows without a USERCODE are skipped. Kept rows get
                                            // the current company and branch as their defaults,
                                            // even when the server row held blanks, so they match
                                            // local searches for this profile.
                                            if(!obj.USERCODE.isEmpty()){
                                                obj.DEFCO = CO;
                                                obj.DEFBRANCH = curBranch;

                                                String Code = obj.USERNAME, Desc = obj.USERCODE;

                                               // Each user is written with updateSysUser, one row
                                               // at a time, on the io thread.
                                               myDB.updateSysUser(obj) ;
                                            }
                                        }
                                    }
                                }
                            }else{
                                String Message = Utils.JSON_String(myResponse,"MESSAGE");
                            }
                        }
                        //endregion

                        //region "User Groups"
                        curActivity.dlg.StatusView(true,"Importing <strong>User Group</strong>...");
                        // Same pattern for user groups. The company filter on groups is added only
                        // when both company and branch are non-empty.
                        sb = new StringBuilder();
                        sb.append("SELECT [RECID], [CO], [USERGROUP], [GROUPDESC], [GROUPTYPE], [ALLOWCASH], [ALLOWCHEQUES], [ALLOWCREDITCARDS], [ALLOWVOUCHERS], [ALLOWTRANSFERS], [ALLOWTENDERTYPE1], [ALLOWTENDERTYPE2], [ALLOWTENDERTYPE3], [ALLOWTENDERTYPE4], [TENDERTYPE1], [TENDERTYPE2], [TENDERTYPE3], [TENDERTYPE4], [TENDERFORM1], [TENDERFORM2], [TENDERFORM3], [TENDERFORM4], [LIMITCASH], [LIMITCHEQUES], [LIMITCREDITCARDS], [LIMITVOUCHERS], [LIMITTRANSFERS], [LIMITTENDERTYPE1], [LIMITTENDERTYPE2], [LIMITTENDERTYPE3], [LIMITTENDERTYPE4], [ALLOWSALEGROUP], [BLOCKSALEGROUP], [ALLOWVIEWCOST], [ALLOWVIEWPROFIT], [PSWDEXP], [PSWDEXPDAYS], [PROFITCALCCOST]   ");
                        sb.append(" FROM [SYSUSERGROUP] WITH(NOLOCK) ");
                        if(!CO.isEmpty() && !curBranch.isEmpty())
                        { sb.append(" WHERE [CO]=").append(Utils.QuotedStr(CO)).append(" "); }

                        myResponse = GENESIS.connection.GetSQLResultJson(sb.toString(),"T");
                        if(myResponse!=null){
                            if(Utils.JSON_String(myResponse,"CODE").equalsIgnoreCase("0")){
                                if(myResponse.get("RESULT") instanceof JsonArray){
                                    JsonArray myJSONOBJ = myResponse.getAsJsonArray("RESULT");
                                    for(int i = 0; i< myJSONOBJ.size(); i++){
                                        JsonObject c = myJSONOBJ.get(i).getAsJsonObject();
                                        if(c!=null){
                                            SysUserGroup obj = JSONObjectConvert.JSON2USERGROUP(c);
                                            if(!obj.USERGROUP.isEmpty()){
                                                obj.CO = CO;

                                                String Code = obj.GROUPDESC, Desc = obj.USERGROUP;

                                                myDB.updateSysUserGroup(obj) ;
                                            }
                                        }
                                    }
                                }
                            }else{
                                String Message = Utils.JSON_String(myResponse,"MESSAGE");
                            }
                        }
                        //endregion

                        //region "User Access"
                        StringBuilder ErrorLOGs = new StringBuilder(), ResultLOGs = new StringBuilder();
                        // Builds a quoted, comma-separated list of every user code now stored
                        // locally. For users A and B this gives 'A','B' through QuotedStr. Users
                        // that were stored before this import are included too.
                        List<SysUser> myUsers = myDB.getSysUsers();
                        List<SysAccess> SysAccess = new ArrayList<>();
                        StringBuilder UserCodes = new StringBuilder();
                        for(SysUser user : myUsers){
                            if(UserCodes.length() > 0){ UserCodes.append(","); }
                            UserCodes.append(Utils.QuotedStr(user.USERCODE));
                        }

                        // With no local users, both the user access stage and the user parameter
                        // stage are skipped, including their clear calls, so the existing local
                        // rows stay as they are.
                        if(UserCodes.length() > 0){
                            curActivity.dlg.StatusView(true,"Importing <strong>User Access</strong>...");
                            sb = new StringBuilder();
                            sb.append("SELECT T2.[USERCODE] , T2.[MODCODE] ,T2.[ACCESSNO],T2.[OPTIONS] AS 'G_OPTION' ");
                            sb.append("  FROM [SYSUSERACCESS] T2 WITH (NOLOCK) ");
                            sb.append(" WHERE ");
                            sb.append(" T2.[USERCODE] IN (").append(UserCodes).append(") ");
                            if(!CO.isEmpty() && !curBranch.isEmpty()){ sb.append(" AND T2.[CO]=").append(Utils.QuotedStr(CO)).append(" AND T2.[BRANCH]=").append(Utils.QuotedStr(curBranch)).append(" ");}
                            // The GROUP BY lists every selected column plus CO and BRANCH, so
                            // identical rows come back once.
                            sb.append(" GROUP BY T2.[CO],T2.[BRANCH],T2.[USERCODE] ,T2.[MODCODE],T2.[ACCESSNO],T2.[OPTIONS]");
                            myResponse = GENESIS.connection.GetSQLResultJson(sb.toString(),"T");
                            if(myResponse!=null){
                                if(Utils.JSON_String(myResponse,"CODE").equalsIgnoreCase("0")){
                                    if(myResponse.get("RESULT") instanceof JsonArray){
                                        JsonArray myJSONOBJ = myResponse.getAsJsonArray("RESULT");
                                        for(int i = 0; i< myJSONOBJ.size(); i++){
                                            JsonObject c = myJSONOBJ.get(i).getAsJsonObject();
                                            if(c!=null){
                                                SysAccess obj = new SysAccess();
                                                obj.CO = CO;
                                                obj.Branch = curBranch;
                                                obj.MODCODE = Utils.JSON_String(c, "MODCODE");
                                                obj.USERCODE = Utils.JSON_String(c, "USERCODE");
                                                obj.USERGROUP = "";
                                                obj.AccessNO = Utils.JSON_Int(c, "ACCESSNO");
                                                obj.AccessValue = Utils.JSON_String(c,"G_OPTION");

                                                // Only rows with a positive ACCESSNO are kept.
                                                if(obj.AccessNO>0){
                                                    SysAccess.add(obj);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The company's user access rows are cleared and then replaced with
                            // the rows collected here. The clear runs whatever the response was,
                            // so a response with no usable rows leaves the table empty for this
                            // company.
                            myDB.clearSysUserAccess(CO);
                            myDB.createSysUserAccess(SysAccess);

                            //region "User Parameter"
                            curActivity.dlg.StatusView(true,"Importing <strong>User Parameter</strong>...");
                            // User parameters follow the same fetch, filter, clear and recreate
                            // steps as user access. They are collected into mysysParams, declared
                            // at the top of the import, and only rows with a positive PARAMNO are
                            // kept.
                            sb = new StringBuilder();
                            sb.append("SELECT T2.[USERCODE] , T2.[MODCODE] ,T2.[PARAMNO],T2.[PARAMVALUE] ");
                            sb.append("  FROM [SysUserParam] T2 WITH (NOLOCK) ");
                            sb.append(" WHERE ");
                            sb.append(" T2.[USERCODE] IN (").append(UserCodes).append(") ");
                            if(!CO.isEmpty() && !curBranch.isEmpty()){ sb.append(" AND T2.[CO]=").append(Utils.QuotedStr(CO)).append(" AND T2.[BRANCH]=").append(Utils.QuotedStr(curBranch)).append(" ");}
                            sb.append(" GROUP BY T2.[CO],T2.[BRANCH],T2.[USERCODE] ,T2.[MODCODE],T2.[PARAMNO],T2.[PARAMVALUE]");
                            myResponse = GENESIS.connection.GetSQLResultJson(sb.toString(),"T");
                            if(myResponse!=null){
                                if(Utils.JSON_String(myResponse,"CODE").equalsIgnoreCase("0")){
                                    if(myResponse.get("RESULT") instanceof JsonArray){
                                        JsonArray myJSONOBJ = myResponse.getAsJsonArray("RESULT");
                                        for(int i = 0; i< myJSONOBJ.size(); i++){
                                            JsonObject c = myJSONOBJ.get(i).getAsJsonObject();
                                            if(c!=null){
                                                SysParameter obj = new SysParameter();
                                                obj.CO = CO;
                                                obj.Branch = curBranch;
                                                obj.MODCODE = Utils.JSON_String(c, "MODCODE");
                                                obj.USERCODE = Utils.JSON_String(c, "USERCODE");
                                                obj.USERGROUP = "";
                                                obj.paramNO = Utils.JSON_Int(c, "PARAMNO");
                                                obj.paramValue = Utils.JSON_String(c,"PARAMVALUE");

                                                if(obj.paramNO>0){
                                                    mysysParams.add(obj);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Clear-then-create, as with access: the company's user parameters are
                            // replaced by exactly the rows collected above.
                            myDB.clearSysUserParam(CO);
                            myDB.createSysUserParam(mysysParams);
                            //endregion
                        }
                        //endregion

                        List<SysUserGroup> myUserGroup = myDB.getSysUserGroups(CO);
                        // Group access and group parameters are built from the groups now stored
                        // locally for the company, in the same way user codes were built from
                        // local users.
                        List<SysAccess> SysGrpAccess = new ArrayList<>();
                        List<SysParameter> SysGrpParam = new ArrayList<>();
                        StringBuilder UserGroups = new StringBuilder();
                        for(SysUserGroup UserGroup : myUserGroup){
                            if(UserGroups.length() > 0){ UserGroups.append(","); }
                            UserGroups.append(Utils.QuotedStr(UserGroup.USERGROUP));
                        }

                        // With no local groups, both group stages and their clear calls are
                        // skipped.
                        if(UserGroups.length() > 0){
                            //region "Group Access"
                            curActivity.dlg.StatusView(true,"Importing <strong>User Group Access</strong>...");
                            sb = new StringBuilder();
                            sb.append("SELECT T2.[USERGROUP] , T2.[MODCODE] ,T2.[ACCESSNO],T2.[ACCESSNAME],T2.[OPTIONS] AS 'G_OPTION' ");
                            sb.append("  FROM [SYSGrpAccess] T2 WITH (NOLOCK) ");
                            sb.append(" WHERE ");
                            sb.append(" T2.[USERGROUP] IN (").append(UserGroups).append(") ");
                            // This stage filters by company whenever the company is non-empty. The
                            // group parameter stage below adds the same filter only when the
                            // branch is also non-empty.
                            if(!CO.isEmpty())
                            { sb.append(" AND T2.[CO]=").append(Utils.QuotedStr(CO)).append(" ");}
                            sb.append(" GROUP BY T2.[CO],T2.[USERGROUP] ,T2.[MODCODE],T2.[ACCESSNO],T2.[ACCESSNAME],T2.[OPTIONS]");
                            myResponse = GENESIS.connection.GetSQLResultJson(sb.toString(),"T");
                            if(myResponse!=null){
                                if(Utils.JSON_String(myResponse,"CODE").equalsIgnoreCase("0")){
                                    if(myResponse.get("RESULT") instanceof JsonArray){
                                        JsonArray myJSONOBJ = myResponse.getAsJsonArray("RESULT");
                                        for(int i = 0; i< myJSONOBJ.size(); i++){
                                            JsonObject c = myJSONOBJ.get(i).getAsJsonObject();
                                            if(c!=null){
                                                SysAccess obj = new SysAccess();
                                                obj.CO = CO;
                                                obj.Branch = curBranch;
                                                obj.MODCODE = Utils.JSON_String(c, "MODCODE");
                                                obj.USERCODE = "";
                                                obj.USERGROUP = Utils.JSON_String(c, "USERGROUP");
                                                obj.AccessName = Utils.JSON_String(c, "ACCESSNAME");
                                                obj.AccessNO = Utils.JSON_Int(c, "ACCESSNO");
                                                obj.AccessValue = Utils.JSON_String(c,"G_OPTION");

                                                if(obj.AccessNO>0){
                                                    SysGrpAccess.add(obj);
                                                }
                                            }
                                        }

                                        // The count is the number of rows returned, before rows
                                        // with a non-positive ACCESSNO are dropped. For example,
                                        // 12 returned rows with 2 zero ACCESSNO values report 12
                                        // while 10 are stored.
                                        ResultLOGs.append("User Group Access <strong>").append(myJSONOBJ.size()).append("</strong> Imported!<br/>");
                                    }

                                }else{
                                    // Only the two group stages write to ErrorLOGs and ResultLOGs,
                                    // so the final message reflects those stages alone.
                                    ErrorLOGs.append(Utils.JSON_String(myResponse,"MESSAGE"));
                                }
                            }
                            // Group access rows for the company are replaced by the collected
                            // list, in the same clear-then-create order as the user stages.
                            myDB.clearSysUserGroupAccess(CO);
                            myDB.createSysUserGroupAccess(SysGrpAccess);
                            //endregion

                            //region "Group Parameter"
                            curActivity.dlg.StatusView(true,"Importing <strong>User Group Parameter</strong>...");
                            sb = new StringBuilder();
                            sb.append("SELECT T2.[USERGROUP] , T2.[MODCODE] ,T2.[PARAMNO],T2.[PARAMVALUE] ");
                            sb.append("  FROM [SYSGRPPARAM] T2 WITH (NOLOCK) ");
                            sb.append(" WHERE ");
                            sb.append(" T2.[USERGROUP] IN (").append(UserGroups).append(") ");
                            // Group parameters are filtered by company only when both company and
                            // branch are non-empty, unlike group access above.
                            if(!CO.isEmpty() && !curBranch.isEmpty())
                            {sb.append(" AND T2.[CO]=").append(Utils.QuotedStr(CO)).append("  ");}
                            sb.append(" GROUP BY T2.[CO],T2.[USERGROUP] ,T2.[MODCODE],T2.[PARAMNO],T2.[PARAMVALUE]");
                            myResponse = GENESIS.connection.GetSQLResultJson(sb.toString(),"T");
                            if(myResponse!=null){
                                if(Utils.JSON_String(myResponse,"CODE").equalsIgnoreCase("0")){
                                    if(myResponse.get("RESULT") instanceof JsonArray){
                                        JsonArray myJSONOBJ = myResponse.getAsJsonArray("RESULT");
                                        for(int i = 0; i< myJSONOBJ.size(); i++){
                                            JsonObject c = myJSONOBJ.get(i).getAsJsonObject();
                                            if(c!=null){
                                                SysParameter obj = new SysParameter();
                                                obj.CO = CO;
                                                obj.Branch = curBranch;
                                                obj.MODCODE = Utils.JSON_String(c, "MODCODE");
                                                obj.USERCODE = "";
                                                obj.USERGROUP = Utils.JSON_String(c, "USERGROUP");

                                                obj.paramNO = Utils.JSON_Int(c, "PARAMNO");
                                                obj.paramValue = Utils.JSON_String(c,"PARAMVALUE");

                                                if(obj.paramNO>0){
                                                    SysGrpParam.add(obj);
                                                }
                                            }
                                        }

                                        // As with group access, this count includes rows later
                                        // dropped for a non-positive PARAMNO.
                                        ResultLOGs.append("User Group Parameter <strong>").append(myJSONOBJ.size()).append("</strong> Imported!<br/>");
                                    }

                                }else{
                                    ErrorLOGs.append(Utils.JSON_String(myResponse,"MESSAGE"));
                                }
                            }
                            // Group parameters for the company are cleared and recreated from
                            // SysGrpParam.
                            myDB.clearSysUserGroupParam(CO);
                            myDB.createSysUserGroupParam(SysGrpParam);
                            //endregion
                        }
                        // The license skip flag gets its earlier value back here. The restore is
                        // on the normal path only; an exception jumps straight to the catch below.
                        GENESIS.API_LICENSE_SKIP = bkpLicense;

                        // No error text gives status "0", with either the collected results or a
                        // fixed message when no group stage ran or reported. Any error text gives
                        // status "X" with the errors joined together.
                        if(ErrorLOGs.toString().isEmpty()){
                            P.put(0,"0");
                            if(ResultLOGs.toString().isEmpty()){
                                P.put(1, "Done, Noting Found To Imported");
                            }else{
                                P.put(1, ResultLOGs.toString());
                            }
                        }else{
                            P.put(0,"X");
                            P.put(1, ErrorLOGs.toString());
                        }
                    }else{
                        // Without a current profile nothing is imported and status E-0006 is
                        // returned.
                        P.put(0,"E-0006");
                        P.put(1,"Sorry, App is Not Registered!");
                    }
                }catch (Exception e){
                    // Any exception thrown during the import also gives status E-0006, with the
                    // exception text at key 1.
                    e.fillInStackTrace();
                    P.put(0,"E-0006");
                    P.put(1,e.getMessage());
                    P.put(2,"");
                }
                // Return the SparseArray to the main thread
                return P;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(Disposable result) {

                        }

                        @Override
                        public void onNext(SparseArray<String> P) {
                            // Called when the background process ends, and the result is posted

                            try {
                                // Back on the main thread the progress view is hidden first, so it
                                // never stays up behind the result dialog.
                                curActivity.dlg.StatusView(false,"");

                                String Code = Utils.Number_Map_String(P,0);
                                String Message = Utils.Number_Map_String(P,1);

                                if(!Code.isEmpty()){
                                    // On status "0", closing the success dialog reloads page 1,
                                    // and so does a dialog error. Any other status, or an empty
                                    // one, shows the message as an error.
                                    if (Code.equalsIgnoreCase("0")) {
                                        curActivity.dlg.SuccessDialog(Message, new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onClose() {
                                                RefreshMethod(1);
                                            }

                                            @Override
                                            public void onError(Throwable T) {
                                                RefreshMethod(1);
                                            }
                                        });
                                    } else {
                                        curActivity.dlg.ErrorDialog(Message);
                                    }
                                }else{
                                    curActivity.dlg.ErrorDialog(Message);
                                }
                            }catch (Exception e){
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable T) {
                            // Called if an error occurs during the background process

                            curActivity.dlg.ErrorDialog(T.getMessage());
                        }

                        @Override
                        public void onComplete() {
                        }
                    });

        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * On Android 11 (API level R) and later this returns true without any check. On earlier
     * versions it needs WRITE_EXTERNAL_STORAGE to be granted.
     */
    private boolean hasFilePermission(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || ContextCompat.checkSelfPermission(curActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Exports users for the current company and branch to CSV on the io thread. Closing the
     * success dialog opens the exports folder.
     */
    void actExportCSVRecord(){
        CloseActions();
        try{
            String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            // Without permission, this asks for write and read storage access with request code 1
            // and returns without exporting. The export only runs on a later call, once permission
            // holds.
            if (!hasFilePermission()) {
                Toast.makeText(curActivity, "[FILE] Permission Required", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(curActivity, permissions, 1);
                return;
            }

            curActivity.dlg.StatusView(true,"Please wait...");
            Observable.fromCallable(() -> {
                // Perform a database query, file operation, or some other time-consuming process

                SparseArray<String> P = new SparseArray<>();
                try{
                    String[] Modcodes = new String[]{};
                    // exportSysUsersToCSV's own SparseArray replaces P, so its keys follow the
                    // same convention: status at 0, message at 1. An empty module-code array, an
                    // empty string and 1000 are passed through as given.
                    P = myDB.exportSysUsersToCSV(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, Modcodes,"",1000);
                }catch (Exception e){
                    e.fillInStackTrace();
                    P.put(0,"E-0006");
                    P.put(1,e.getMessage());
                    P.put(2,"");
                }
                // Return the SparseArray to the main thread
                return P;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(Disposable result) {

                        }

                        @Override
                        public void onNext(SparseArray<String> P) {
                            // Called when the background process ends, and the result is posted

                            try {
                                curActivity.dlg.StatusView(false,"");

                                String Code = Utils.Number_Map_String(P,0);
                                String Message = Utils.Number_Map_String(P,1);

                                if(!Code.isEmpty()){
                                    if (Code.equalsIgnoreCase("0")) {
                                        // On success, closing the dialog, or a dialog error, opens
                                        // GENESIS.EXPORTS_DIR. A failure only shows the message.
                                        curActivity.dlg.SuccessDialog(Message, new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onClose() {
                                                Utils.OpenFolder(curActivity, GENESIS.EXPORTS_DIR.getAbsolutePath());
                                            }

                                            @Override
                                            public void onError(Throwable T) {
                                                Utils.OpenFolder(curActivity, GENESIS.EXPORTS_DIR.getAbsolutePath());
                                            }
                                        });
                                    } else {
                                        curActivity.dlg.ErrorDialog(Message);
                                    }
                                }else{
                                    curActivity.dlg.ErrorDialog(Message);
                                }
                            }catch (Exception e){
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable T) {
                            // Called if an error occurs during the background process

                            curActivity.dlg.ErrorDialog(T.getMessage());
                        }

                        @Override
                        public void onComplete() {
                        }
                    });

        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Shows the list or the empty-state view, never both, and moves focus back to the search box
     * so typing can go on after each load.
     */
    private void ShowRecords(boolean hasRecords){
        MessageEmpty.setText(Utils.fromHtml("No users found!!"));
        if(hasRecords){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
        edtWords.requestFocus();
    }

    /**
     * Fills the footer and the pager from the paging state myDB holds after the search. When there
     * is more than one page, the pager shows: a "<<" button to page 1 and the previous page, when
     * not on page 1; then the current page in accent style with no click handler; then the next
     * page; then ">>" to the last page, when not on it. Example with PAGE_NUM 3 and 7 pages: <<,
     * 2, 3, 4, >>.
     */
    private void ShowPagination(int PAGE_NUM, List<SysUser> results)
    {
        //Pagination
        if(myDB.TOTAL_PAGES>0){
            // Footer text is "page/total" in bold, using myDB's own PAGE_NUM rather than the
            // argument.
            txtFooter.setText(Utils.fromHtml("<b>"+ myDB.PAGE_NUM +"/"+ myDB.TOTAL_PAGES+"</b>"));
            vwPager.removeAllViews();
            LinearLayout.LayoutParams buttonpage = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonpage.setMargins(5,5,5,5);
            // Buttons are built only when there are at least two pages and the requested page is
            // not past the total. With a single page the footer still shows 1/1 but the pager
            // stays empty.
            if(myDB.TOTAL_PAGES>0 && myDB.TOTAL_PAGES!=1 && (PAGE_NUM <= myDB.TOTAL_PAGES)){
                // maxVisible of 2 means the forward loop below adds just one page after the
                // current one.
                int maxVisible = 2;
                // CurPAGE is the previous page number. For example, PAGE_NUM 3 gives 2, and
                // PAGE_NUM 1 gives 0, which skips the back buttons.
                int CurPAGE = (PAGE_NUM-1);
                boolean allowCurrent = true;
                if(CurPAGE>0){
                    //First Page
                    Button btnPages = new Button(curActivity);
                    btnPages.setLayoutParams(buttonpage);
                    // Every navigation button stores its target page in its tag, and its click
                    // handler reads the tag back and passes it to RefreshMethod.
                    btnPages.setTag(1);
                    btnPages.setText("<<");
                    btnPages.setHint("First Page");
                    btnPages.setOnClickListener(v -> {
                        int PAGE_NO = (int)v.getTag();
                        RefreshMethod(PAGE_NO);
                    });
                    vwPager.addView(btnPages);
                    // The loop runs once, for paging equal to CurPAGE, so only the previous page
                    // gets a button. The guard inside never excludes that value, because paging
                    // stays below PAGE_NUM and CurPAGE is at least 1 here.
                    for (int paging=CurPAGE; paging<PAGE_NUM; paging++){
                        if(paging>0 && paging!=PAGE_NUM){
                            btnPages = new Button(curActivity);
                            btnPages.setLayoutParams(buttonpage);
                            btnPages.setTag(paging);
                            btnPages.setText(String.valueOf(paging));
                            btnPages.setHint("Page "+paging);
                            btnPages.setOnClickListener(v -> {
                                int PAGE_NO = (int)v.getTag();
                                RefreshMethod(PAGE_NO);
                            });
                            vwPager.addView(btnPages);
                        }
                    }
                    allowCurrent = false;
                }
                // Both outcomes, and both inner branches of the else, add the same accent-styled
                // current-page button.
                if (allowCurrent){
                    Button btnPages = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                    btnPages.setLayoutParams(buttonpage);
                    btnPages.setTag(PAGE_NUM);
                    btnPages.setText(String.valueOf(PAGE_NUM));
                    btnPages.setHint("Page "+PAGE_NUM);
                    vwPager.addView(btnPages);
                }else{
                    if(PAGE_NUM==myDB.TOTAL_PAGES){
                        Button btnPages = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                        btnPages.setLayoutParams(buttonpage);
                        btnPages.setTag(PAGE_NUM);
                        btnPages.setText(String.valueOf(PAGE_NUM));
                        btnPages.setHint("Page "+PAGE_NUM);
                        vwPager.addView(btnPages);
                    }else{
                        Button btnPages = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                        btnPages.setLayoutParams(buttonpage);
                        btnPages.setTag(PAGE_NUM);
                        btnPages.setText(String.valueOf(PAGE_NUM));
                        btnPages.setHint("Page "+PAGE_NUM);
                        vwPager.addView(btnPages);
                    }
                }

                // Adds the page after the current one, unless the current page is the last. For
                // example, PAGE_NUM 7 of 7 adds nothing.
                for (int paging=PAGE_NUM+1; paging<(PAGE_NUM+maxVisible); paging++){
                    if(paging<=myDB.TOTAL_PAGES){
                        Button btnPages = new Button(curActivity);
                        btnPages.setLayoutParams(buttonpage);
                        btnPages.setTag(paging);
                        btnPages.setText(String.valueOf(paging));
                        btnPages.setHint("Page "+paging);
                        btnPages.setOnClickListener(v -> {
                            int PAGE_NO = (int)v.getTag();
                            RefreshMethod(PAGE_NO);
                        });
                        vwPager.addView(btnPages);
                    }
                }

                // The ">>" button is tagged with TOTAL_PAGES and only appears before the last
                // page.
                if(PAGE_NUM < myDB.TOTAL_PAGES){
                    Button btnPages = new Button(curActivity);
                    btnPages.setLayoutParams(buttonpage);
                    btnPages.setTag(myDB.TOTAL_PAGES);
                    btnPages.setText(">>");
                    btnPages.setHint("Last Page");
                    btnPages.setOnClickListener(v -> {
                        int PAGE_NO = (int)v.getTag();
                        RefreshMethod(PAGE_NO);
                    });
                    vwPager.addView(btnPages);
                }
            }
        }else{
            txtFooter.setText(Utils.fromHtml("Records <b>" + results.size()+"</b>"));
            vwPager.removeAllViews();
        }
    }

    /**
     * Loads one page of users matching query on the io thread and rebuilds the list on the main
     * thread.
     */
    private void RefreshMethod(int PAGE_NO){
        // last_page is stored before the search, so a later refresh or save reloads this page even
        // if this load fails.
        last_page = PAGE_NO;
        curActivity.dlg.StatusView(true,"Loading Records...");

        Observable.fromCallable(() -> {
            // Perform a database query, file operation, or some other time-consuming process

            List<SysUser> results = new ArrayList<>();
            try{
                String[] Modcodes = new String[]{};
                // A search that throws returns the empty list, so the screen shows the empty state
                // instead of an error.
                return myDB.searchSysUsers(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,Modcodes,query,PAGE_NO, page_max);
            }catch (Exception e){
                e.fillInStackTrace();
                return results;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SysUser>>() {
                    @Override
                    public void onSubscribe(Disposable result) {
                    }

                    @Override
                    public void onNext(List<SysUser> results) {
                        // The progress view is hidden before any other UI work, so it closes even
                        // if building the list fails.
                        curActivity.dlg.StatusView(false,"");
                        try {
                            // Pagination is drawn from the state the search just left in myDB.
                            ShowPagination(PAGE_NO, results);

                            // A new adapter is made for every load, and the click handlers close
                            // over this load's results. A position therefore always indexes into
                            // the page currently shown.
                            objAdapter = new RecyclerUsersAdapter(true, results);
                            listDoc.setAdapter(objAdapter);

                            objAdapter.setOnClickListener(new RecyclerUsersAdapter.ClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {

                                }

                                @Override
                                public void onItemLongClick(View view, int position) {

                                }

                                @Override
                                public void onEditClick(View view, int Pos) {
                                    // Pos indexes results directly, matching the rows the adapter
                                    // shows.
                                    SysUser obj = results.get(Pos);

                                    if (obj != null) {
                                        try {
                                            EditItem(obj);
                                        } catch (Exception e) {
                                            curActivity.dlg.ErrorDialog(e.getMessage());
                                        }
                                    }
                                }

                                @Override
                                public void onResetClick(View view, int Pos) {
                                    // Password reset goes through a yes/no confirmation in
                                    // ResetItem.
                                    SysUser obj = results.get(Pos);
                                    if (obj != null) {
                                        try {
                                            ResetItem(obj);
                                        } catch (Exception e) {
                                            curActivity.dlg.ErrorDialog(e.getMessage());
                                        }
                                    }
                                }

                                @Override
                                public void onSysParamsClick(View view, SysUser obj) {
                                    if (obj != null) {
                                        try {
                                            // Parameter and access editing both open
                                            // UserParametersActivity with the user as an extra.
                                            // The TYPE extra ("PARAM" or "ACCESS") picks the mode,
                                            // and the result comes back through launchActivity.
                                            Intent intent = new Intent(curActivity, UserParametersActivity.class);
                                            intent.putExtra("TYPE", "PARAM");
                                            intent.putExtra("USER", obj);

                                            launchActivity.launch(intent);
                                        } catch (Exception e) {
                                            Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }

                                @Override
                                public void onSysAccessClick(View view, SysUser obj) {
                                    if (obj != null) {
                                        try {
                                            Intent intent = new Intent(curActivity, UserParametersActivity.class);
                                            intent.putExtra("TYPE", "ACCESS");
                                            intent.putExtra("USER", obj);

                                            launchActivity.launch(intent);
                                        } catch (Exception e) {
                                            Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }

                                @Override
                                public void onDeleteClick(View view, int position) {

                                }
                            });

                            // The empty state shows whenever this page returned no rows.
                            ShowRecords(!results.isEmpty());

                        } catch (Exception e) {
                            // If building the list throws, the empty state is shown and the error
                            // is reported.
                            ShowRecords(false);
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable T) {
                        // Called if an error occurs during the background process

                        curActivity.dlg.ErrorDialog(T.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View T = inflater.inflate(R.layout.fragment_users, container, false);
        // The steps below only run with a host activity; otherwise a toast is shown and the bare
        // view is returned with no listeners attached.
        curActivity = (MyAppActivity)getActivity();
        if(curActivity!=null){
            curActivity.setTitle("Users");
            //region "Load UI"
            curActivity.dlg = new DialogUtils(curActivity);
            // A fresh dialog helper is set on the host and the database helper is opened before
            // any control is loaded, because loadMain_Controls reads tenders from myDB and starts
            // the first refresh.
            myDB = new hubDB(curActivity);

            // Local parameters are reloaded when needed before the main controls read
            // GENESIS.BR_Param for tender codes.
            if(GENESIS.NeedsParamRestart()){
                GENESIS.LoadLocalParameters(curActivity);
            }

            //Controls
            loadHeader_Controls(T);
            // The empty-state views must be bound before loadMain_Controls, since it triggers the
            // first RefreshMethod, and its result calls ShowRecords.
            loadEmpty_Controls(T);
            loadMain_Controls(T);
            //endregion
        }else{
            Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();
        }
        return T;
    }

    //region "ActivityResult"
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // launchActivity is registered as a field, at construction, which the Activity
                // Result API requires before the fragment starts. Only RESULT_OK with a non-null
                // Intent is handled. Text, Status and message extras are read from its Bundle.
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK){
                        Intent data = result.getData();
                        if(data!=null){
                            //region "Request"
                            String value = "", status = "", msg = "";

                            Bundle bundle = data.getExtras();
                            if(bundle!=null){
                                // Missing keys leave the empty defaults. When both "Message" and
                                // "MSG" are present, "MSG" is read second and wins.
                                if(bundle.containsKey("Text")){value = bundle.getString("Text");}
                                if(bundle.containsKey("Status")){status = bundle.getString("Status");}
                                if(bundle.containsKey("Message")){msg = bundle.getString("Message");}
                                if(bundle.containsKey("MSG")){msg = bundle.getString("MSG");}
                            }

                            // Status "0" shows a success dialog and "1" an error dialog, each only
                            // when there is a message. "XX" passes a Status XX, RESULT_OK result
                            // up and finishes the host activity. Any other status is ignored. A
                            // key present with a null value makes requireNonNull throw.
                            switch ((Objects.requireNonNull(status)).trim()){
                                case "0":
                                    if(!Objects.requireNonNull(msg).isEmpty()){
                                        curActivity.dlg.SuccessDialog(msg);
                                    }
                                    break;
                                case "1":
                                    if(!Objects.requireNonNull(msg).isEmpty()){
                                        curActivity.dlg.ErrorDialog(msg);
                                    }
                                    break;
                                case "XX":
                                    Intent wrk = new Intent();
                                    wrk.putExtra("Status", "XX");
                                    wrk.putExtra("Message", "");
                                    curActivity.setResult(Activity.RESULT_OK, wrk);
                                    curActivity.finish();
                                    break;
                                default:

                                    break;
                            }
                            //endregion
                        }
                    }
                }
            });
    //endregion

    //region "Edit"
    void EditItem(SysUser obj){
        // Opens the add or edit dialog for a user; a null obj means a new user. The save handler
        // checks codes and defaults on the main thread, may create a till, and writes the user on
        // the io thread.
        try{
            CloseActions();
            // The dialog is pinned to the top, full width and as tall as its content.
            GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.TOP, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setContentView(R.layout.dialog_edit_user);
            //Form
            TextView txtTitle = dialog.findViewById(R.id.title);

            //buttons
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            Button btnSave = dialog.findViewById(R.id.button);

            //Controls
            TextInputEditText txtCode = dialog.findViewById(R.id.txtCode);
            TextInputEditText txtDesc = dialog.findViewById(R.id.txtDesc);
            TextInputEditText txtPhone = dialog.findViewById(R.id.txtPhone);
            TextInputEditText txtEmail = dialog.findViewById(R.id.txtEmail);
            // Each text field opens the full keyboard when tapped and takes its text only when the
            // keyboard reports status "0". Any other status shows the message.
            txtCode.setOnClickListener(v -> {
                try{
                    Utils.OpenFullKeyboard(curActivity, txtCode, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> P) {
                            String status = Utils.Number_Map_String(P, 0);
                            String msg = Utils.Number_Map_String(P, 1);
                            String data = Utils.Number_Map_String(P, 2);
                            if (status.equalsIgnoreCase("0")) {
                                txtCode.setText(data);
                            } else {
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }

                        @Override
                        public void onActionError(Throwable T) {
                            curActivity.dlg.ErrorDialog(T.getMessage());
                        }
                    });
                }catch (Exception e){
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtDesc.setOnClickListener(v -> {
                try{
                    Utils.OpenFullKeyboard(curActivity, txtDesc, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> P) {
                            String status = Utils.Number_Map_String(P, 0);
                            String msg = Utils.Number_Map_String(P, 1);
                            String data = Utils.Number_Map_String(P, 2);
                            if (status.equalsIgnoreCase("0")) {
                                txtDesc.setText(data);
                            } else {
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }

                        @Override
                        public void onActionError(Throwable T) {
                            curActivity.dlg.ErrorDialog(T.getMessage());
                        }
                    });
                }catch (Exception e){
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            txtPhone.setOnClickListener(v -> {
                try{
                    Utils.OpenFullKeyboard(curActivity, txtPhone, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> P) {
                            String status = Utils.Number_Map_String(P, 0);
                            String msg = Utils.Number_Map_String(P, 1);
                            String data = Utils.Number_Map_String(P, 2);
                            if (status.equalsIgnoreCase("0")) {
                                txtPhone.setText(data);
                            } else {
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }

                        @Override
                        public void onActionError(Throwable T) {
                            curActivity.dlg.ErrorDialog(T.getMessage());
                        }
                    });
                }catch (Exception e){
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            txtEmail.setOnClickListener(v -> {
                try{
                    Utils.OpenFullKeyboard(curActivity, txtEmail, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> P) {
                            String status = Utils.Number_Map_String(P, 0);
                            String msg = Utils.Number_Map_String(P, 1);
                            String data = Utils.Number_Map_String(P, 2);
                            if (status.equalsIgnoreCase("0")) {
                                txtEmail.setText(data);
                            } else {
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }

                        @Override
                        public void onActionError(Throwable T) {
                            curActivity.dlg.ErrorDialog(T.getMessage());
                        }
                    });
                }catch (Exception e){
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            Spinner spnType = dialog.findViewById(R.id.spStatus);
            Spinner spnDefTill = dialog.findViewById(R.id.spDefTill);
            Spinner spnGroup = dialog.findViewById(R.id.spUserGroup);

            Switch swtAllowCreditCards = dialog.findViewById(R.id.swtAllowCardTender);
            Switch swtAllowCash = dialog.findViewById(R.id.swtAllowCashTender);
            Switch swtAllowVoucher = dialog.findViewById(R.id.swtAllowVoucherTender);

            Switch swtAllowT1 = dialog.findViewById(R.id.swtAllowTender1);
            Switch swtAllowT2 = dialog.findViewById(R.id.swtAllowTender2);
            Switch swtAllowT3 = dialog.findViewById(R.id.swtAllowTender3);
            Switch swtAllowT4 = dialog.findViewById(R.id.swtAllowTender4);

            Switch swtSupervisor = dialog.findViewById(R.id.swtSupervisor);

            btnClose.setOnClickListener(v -> {
                dialog.dismiss();
            });

            // Group choices are the company's local user groups.
            List<SysUserGroup> sysUserGroups = myDB.getSysUserGroups(GENESIS.CurrentProfile.CO);
            spUserGroupAdapter groupAdapter = new spUserGroupAdapter(curActivity, R.layout.combo_item, R.id.txtTitle, sysUserGroups);
            spnGroup.setAdapter(groupAdapter);

            // Till choices come from getPOSTillMastersWithNoUser for the company and branch, given
            // the edited user's code (empty for a new user).
            List<POSTillMaster> TillsMaster = myDB.getPOSTillMastersWithNoUser(
                    GENESIS.CurrentProfile.CO,
                    GENESIS.CurrentProfile.BRANCH,
                    obj !=null?obj.USERCODE:"");
            // An "N/A" entry with an empty till number is put first. Choosing it leaves DEFTILLNO
            // empty, which makes the save create a new till.
            TillsMaster.add(0, new POSTillMaster(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "","N/A"));

            spPOSTillMasterAdapter tillMasterAdapter = new spPOSTillMasterAdapter(curActivity, R.layout.combo_item, R.id.txtTitle, TillsMaster);
            spnDefTill.setAdapter(tillMasterAdapter);

            //Labels
            swtAllowT1.setText("Allow "+(tender1!=null?tender1.TENDERDESC:"TENDER #1"));
            // The four extra tender switches are labelled with the descriptions of the tenders
            // loaded in loadMain_Controls.
            swtAllowT2.setText("Allow "+(tender2!=null?tender2.TENDERDESC:"TENDER #2"));
            swtAllowT3.setText("Allow "+(tender3!=null?tender3.TENDERDESC:"TENDER #3"));
            swtAllowT4.setText("Allow "+(tender4!=null?tender4.TENDERDESC:"TENDER #4"));

            // For an existing user the form is filled from the record. Flags hold "Y" or "N", and
            // a switch is on only for "Y", in any case.
            if(obj!=null){
                txtDesc.setText(obj.USERNAME);
                txtCode.setText(obj.USERCODE);
                txtPhone.setText(obj.PHONE);
                txtEmail.setText(obj.EMAIL);

                swtAllowCreditCards.setChecked(obj.AllowCreditCards.equalsIgnoreCase("Y"));
                swtAllowCash.setChecked(obj.AllowCash.equalsIgnoreCase("Y"));
                swtAllowVoucher.setChecked(obj.AllowVouchers.equalsIgnoreCase("Y"));

                swtAllowT1.setChecked(obj.AllowTenderType1.equalsIgnoreCase("Y"));
                swtAllowT2.setChecked(obj.AllowTenderType2.equalsIgnoreCase("Y"));
                swtAllowT3.setChecked(obj.AllowTenderType3.equalsIgnoreCase("Y"));
                swtAllowT4.setChecked(obj.AllowTenderType4.equalsIgnoreCase("Y"));

                swtSupervisor.setChecked(obj.SUPERVISOR.equalsIgnoreCase("Y"));

                // The spinners are selected by indexOf on freshly built group and till objects, so
                // the match depends on those model classes' equals. A miss gives -1.
                spnGroup.setSelection(sysUserGroups.indexOf(new SysUserGroup(GENESIS.CurrentProfile.CO, obj.USERGROUP)));
                spnDefTill.setSelection(TillsMaster.indexOf(new POSTillMaster(
                        GENESIS.CurrentProfile.CO,
                        GENESIS.CurrentProfile.BRANCH,
                        obj.DEFTILLNO)));

                // Status codes map to spinner positions A→0, H→1 and X→2. Any other status passes
                // -1. These positions assume the status spinner lists those three in that order.
                boolean isActive = obj.STATUS.equalsIgnoreCase("A");
                if(isActive){
                    spnType.setSelection(0);
                }else if(obj.STATUS.equalsIgnoreCase("H")){
                    spnType.setSelection(1);
                }else if(obj.STATUS.equalsIgnoreCase("X")){
                    spnType.setSelection(2);
                }else{
                    spnType.setSelection(-1);
                }
            }

            btnSave.setOnClickListener(v -> {
                // The code is upper-cased and then run through CodeFormat. Everything after this
                // compares and saves this formatted value.
                String Code = Utils.CodeFormat(Objects.requireNonNull(txtCode.getText()).toString().toUpperCase());
                boolean doCreate = false;
                // The reserved-code and duplicate checks only run for a new user or when the code
                // was changed, so saving an unchanged user never trips its own record.
                if(obj == null || (!obj.USERCODE.equalsIgnoreCase(Code))){
                    //Check for reserved codes
                    String[] reservedCodes = {"ROOT","MARLOWE", "TAVISH","SYSADMIN", "ADMIN","BRENNA", "SYS"};
                    // Both branches test the reserved list case-insensitively: the stream form on
                    // API level N and later, a plain loop before that.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

                        if(Arrays.stream(reservedCodes).anyMatch(SysCode -> SysCode.equalsIgnoreCase(Code))){
                            curActivity.dlg.ErrorDialog("Please use different usercode..usercode provided not allowed!");
                            return;
                        }else{
                            doCreate =  true;
                        }
                    }else{
                        for (String sysCode : reservedCodes) {
                            if (sysCode.equalsIgnoreCase(Code)) {
                                curActivity.dlg.ErrorDialog("Please use different usercode..usercode provided not allowed!");
                                return;
                            }
                        }
                        doCreate = true;
                    }
                    if(doCreate){
                        // A code already held by a user for this company and branch blocks the
                        // save.
                        SysUser my1 = myDB.getSysUser(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, Code);
                        if(my1!=null){
                            curActivity.dlg.ErrorDialog("Usercode already exists");
                            return;
                        }
                    }

                }

                // An existing user object is updated in place; otherwise a new SysUser is filled.
                SysUser user = obj !=null?obj:new SysUser();
                user.DEFCO = GENESIS.CurrentProfile.CO;
                user.DEFBRANCH = GENESIS.CurrentProfile.BRANCH;
                user.USERNAME = Objects.requireNonNull(txtDesc.getText()).toString();
                user.USERCODE = Code;
                user.PHONE = Objects.requireNonNull(txtPhone.getText()).toString();
                user.EMAIL = Objects.requireNonNull(txtEmail.getText()).toString();

                // Each switch is stored as "Y" when on and "N" when off.
                user.AllowCreditCards = swtAllowCreditCards.isChecked()?"Y":"N";
                user.AllowCash = swtAllowCash.isChecked()?"Y":"N";

                user.AllowVouchers = swtAllowVoucher.isChecked()?"Y":"N";
                user.AllowTenderType1 = swtAllowT1.isChecked()?"Y":"N";
                user.AllowTenderType2 = swtAllowT2.isChecked()?"Y":"N";
                user.AllowTenderType3 = swtAllowT3.isChecked()?"Y":"N";

                user.AllowTenderType4 = swtAllowT4.isChecked()?"Y":"N";
                user.SUPERVISOR = swtSupervisor.isChecked()?"Y":"N";

                //Validate
                if(user.USERCODE.isEmpty()){ curActivity.dlg.ErrorDialog("Code Missing!"); return; }
                // Code and name must be non-empty; each check returns before anything is written.
                if(user.USERNAME.isEmpty()){ curActivity.dlg.ErrorDialog("Name Missing!"); return; }

                // For a new user these fields get fixed defaults after the switches are read, so a
                // new user is saved with these values.
                if(obj == null){
                    user.AllowCheques = "N";
                    user.AllowTenderType1 = "N";
                    user.AllowTenderType2 = "N";
                    user.AllowTenderType3 = "N";
                    user.AllowTenderType4 = "N";
                    user.AllowViewCost = "N";
                    user.AllowViewProfit = "N";
                    user.AllowVouchers = "N";
                    user.AllowTransfers = "N";
                    user.SUPERCARDNO = "";
                    user.SUPERVISOR = "N";
                    user.ProfitCalcCost = "D";
                    user.TenderForm1 = "";
                    user.TenderForm2 = "";
                    user.TenderForm3 = "";
                    user.TenderForm4 = "";
                }
                //POS Defaults
                if(spnDefTill.getSelectedItem()!=null){
                    // The chosen till's number becomes DEFTILLNO. The "N/A" entry or no selection
                    // leaves it empty.
                    user.DEFTILLNO = "";
                    POSTillMaster grp = (POSTillMaster)spnDefTill.getSelectedItem(); // get selected item from spinner
                    if(grp!=null){
                        user.DEFTILLNO = grp.TILLNO;
                    }
                }else{
                    user.DEFTILLNO = "";
                }

                // With no till chosen, a new till is created for this user before saving.
                if(user.DEFTILLNO.isEmpty()){
                    int MAX_TILL = myDB.LAST_POSTillMaster_TILLNO(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH);
                    // Numbering starts after the company and branch's last till number, or after
                    // 100 when that is 0.
                    MAX_TILL = (MAX_TILL == 0)?100:MAX_TILL;

                    // Candidates are tried upward until checkTillNoExist reports a free one. For
                    // example, a last number of 105 tries 106 first and moves to 107 if 106 is
                    // taken; a last number of 0 makes 101 the first try.
                    while (true){
                        MAX_TILL++;
                        boolean exists = myDB.checkTillNoExist(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH, String.valueOf(MAX_TILL));
                        if (!exists) {
                            break;
                        }
                    }

                    //region "Create POS Terminal"
                    POSTillMaster obj2 = new POSTillMaster();
                    // The new till is named after the user, with the flag values set below.
                    obj2.CO = GENESIS.CurrentProfile.CO;
                    obj2.Branch = GENESIS.CurrentProfile.BRANCH;
                    obj2.NAME = user.USERNAME+" - TILL";
                    obj2.DefaultName = user.USERNAME+" - TILL";
                    if(MAX_TILL>0){
                        obj2.TILLNO = String.valueOf(MAX_TILL);
                    }else{
                        obj2.TILLNO = "";
                    }
                    obj2.STATUS = "C";
                    obj2.ExpressTill = "N";
                    obj2.SysLock = "N";
                    obj2.AdminTill = "N";
                    obj2.RETURNTILL = "N";
                    obj2.RETURNVOUCHERS = "N";
                    obj2.ParkSalesOnly = "N";
                    obj2.TellerTill = "N";
                    obj2.RELIEFTILL = "N";
                    obj2.CASHDEVICE = "N";
                    obj2.OFFLINETILL = "Y";

                    POSTillMaster TillUp = (POSTillMaster) obj2;
                    if(TillUp.TILLNO.isEmpty()){
                        curActivity.dlg.ErrorDialog("Missing Till Number!");
                        return;
                    }
                    // The till is written and then an app trigger of type TILL/UPDATE is created
                    // for it. If the write fails, the save stops and the dialog stays open.
                    boolean tillCreate = myDB.updatePOSTillMaster(TillUp);
                    if(tillCreate){
                        myDB.createAppTrigger(TillUp.CO, TillUp.Branch, "TILL", "UPDATE", "", TillUp.TILLNO, "", "",  "", "", "");
                        user.DEFTILLNO = TillUp.TILLNO;
                    }else{
                        curActivity.dlg.ErrorDialog("Failed To Update Till Master!");
                        return;
                    }
                    //endregion

                    //RefreshUserTillSpinner
                    try {
                        // The till spinner is rebuilt for the user's code. Any failure here is
                        // swallowed, since the till already exists and DEFTILLNO is set.
                        List<POSTillMaster> TillsMasterUp = myDB.getPOSTillMastersWithNoUser(
                                GENESIS.CurrentProfile.CO,
                                GENESIS.CurrentProfile.BRANCH,
                                user.USERCODE);

                        spPOSTillMasterAdapter tillMasterAdapterUp = new spPOSTillMasterAdapter(curActivity, R.layout.combo_item, R.id.txtTitle, TillsMasterUp);
                        spnDefTill.setAdapter(tillMasterAdapterUp);
                    }catch (Exception E){
                        E.fillInStackTrace();
                    }
                }

                //User Group
                if(spnGroup.getSelectedItem()!=null){
                    // The selected group's code becomes the user's group. With no selection the
                    // user keeps its previous group.
                    SysUserGroup grp = (SysUserGroup)spnGroup.getSelectedItem(); // get selected item from spinner
                    if(grp!=null){
                        user.USERGROUP = grp.USERGROUP;
                    }
                }

                // Status is read from the spinner text through StripCode and becomes "A" when
                // empty.
                if(spnType.getSelectedItem()!=null){
                    user.STATUS = Utils.StripCode(spnType.getSelectedItem().toString());
                }
                user.STATUS = user.STATUS.isEmpty()?"A":user.STATUS;

                //Other Info
                user.DEFWH = user.DEFWH.isEmpty()?Utils.Number_Map_String(GENESIS.BR_Param,1):user.DEFWH;
                // Blank warehouse and sales rep get defaults: entry 1 of GENESIS.BR_Param and
                // "GEN".
                user.DEFSALESREP = user.DEFSALESREP.isEmpty()?"GEN":user.DEFSALESREP;

                //Validation
                if(user.DEFTILLNO.isEmpty()){ curActivity.dlg.ErrorDialog("Till Number Is Required"); return; }

                // All checks passed; the rest of the save runs on the io thread behind a progress
                // view.
                curActivity.dlg.StatusView(true,"Please Wait...");
                SysUser finalUser = user;
                Observable.fromCallable(() -> {
                    // Perform a database query, file operation, or some other time-consuming process

                    SparseArray<String> P = new SparseArray<>();
                    try{
                        boolean firstPass = false;
                        // A user with no password gets a generated one. firstPass makes the
                        // success path return it at key 2, so it is shown once.
                        if(finalUser.USERPSWD.isEmpty()){
                            finalUser.USERPSWD = newUserPassword();
                            firstPass = true;
                        }
                        if(finalUser.DEFACCOUNT.isEmpty()){
                            finalUser.DEFACCOUNT = "CASH";
                        }

                        // A user without a positive USERID gets one built from
                        // GenerateRandomNumbersKeys(4), retried until checkSysUser_UserExist finds
                        // no match.
                        if(finalUser.USERID<=0){
                            while (true){
                                finalUser.USERID = Utils.String2Int(Utils.GenerateRandomNumbersKeys(4));
                                boolean exists = myDB.checkSysUser_UserExist(finalUser.USERID);
                                if (!exists) {
                                    break;
                                }
                            }
                        }

                        // If the till is already assigned to a different user code, the save fails
                        // with status EX naming that user. The same user keeping its own till
                        // passes.
                        SysUser prev = myDB.getSysUser_ByTill(finalUser.DEFTILLNO);
                        if(prev!=null){
                            if(!prev.USERCODE.equalsIgnoreCase(finalUser.USERCODE)){
                                P.append(0,"EX");
                                P.append(1,"Till Number <strong>"+finalUser.DEFTILLNO+"</strong> is used by User <strong>"+prev.USERCODE+" - "+prev.USERNAME+"</strong>!");
                                return P;
                            }
                        }

                        // After a successful write, a USER/UPDATE app trigger carrying the record
                        // id is created.
                        if(myDB.updateSysUser(finalUser)){
                            myDB.createAppTrigger(
                                    finalUser.DEFCO,
                                    "", "USER", "UPDATE", "", finalUser.USERCODE, "", "", "",
                                    String.valueOf(finalUser.recID),
                                    "");

                            P.append(0,"0");
                            P.append(1,"Done");

                            if(firstPass){
                                P.append(2,"Password is <strong>"+finalUser.USERPSWD+"</strong>");
                            }
                        }else{
                            P.append(0,"EX");
                            P.append(1,"Failed To Update User!");
                        }

                    }catch (Exception e){
                        P.append(0,"EX");
                        P.append(1,e.getMessage());
                    }
                    // Return the SparseArray to the main thread
                    return P;
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>() {
                            @Override
                            public void onSubscribe(Disposable result) {

                            }

                            @Override
                            public void onNext(SparseArray<String> P) {
                                // Called when the background process ends, and the result is posted

                                curActivity.dlg.StatusView(false,"");
                                try {
                                    String Code = Utils.Number_Map_String(P,0);
                                    String Message = Utils.Number_Map_String(P,1);
                                    String Data = Utils.Number_Map_String(P,2);

                                    // Status "0" closes the edit dialog and reloads last_page. Any
                                    // other status keeps the dialog open so the input can be
                                    // corrected.
                                    if(!Code.isEmpty()){
                                        if (Code.equalsIgnoreCase("0")) {
                                            // A success dialog appears only when key 2 has text,
                                            // which here means a new password was generated.
                                            if(!Data.isEmpty()){
                                                curActivity.dlg.SuccessDialog(Data);
                                            }
                                            try{
                                                // A failure in the reload or in
                                                // RegisterOnceServerWork is swallowed, so the edit
                                                // dialog is still dismissed after a successful save.
                                                RefreshMethod(last_page);
                                                Utils.RegisterOnceServerWork(curActivity,"ONCE_GENESIS-SYSTEMS-"+GENESIS.CURRENT_APPID);
                                            }catch (Exception e){
                                                e.fillInStackTrace();
                                            }
                                            dialog.dismiss();
                                        } else {
                                            curActivity.dlg.ErrorDialog(Message);
                                        }
                                    }else{
                                        curActivity.dlg.ErrorDialog(Message);
                                    }

                                }catch (Exception e){
                                    curActivity.dlg.ErrorDialog(e.getMessage());
                                }
                            }

                            @Override
                            public void onError(Throwable T) {
                                // Called if an error occurs during the background process

                                curActivity.dlg.ErrorDialog(T.getMessage());
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            });

            if(obj!=null){
                txtTitle.setText(Utils.fromHtml("Edit User: "+obj.USERCODE));
            }else{
                txtTitle.setText(Utils.fromHtml("New User"));
            }
            dialog.show();
        } catch (Exception e) {
            curActivity.dlg.StatusView(false,"");
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }
    //endregion

    //region "Reset"
    void ResetItem(SysUser obj){
        // Asks for confirmation, then on the io thread stamps PSWDDATE with the current time in
        // GENESIS.dateFormat and sets a new generated password. It writes the user, adds a
        // USER/UPDATE app trigger and writes an audit record.
        try{
            CloseActions();

            //region "Dialog"
            GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_query);

            //Labels
            TextView txtTitle = dialog.findViewById(R.id.title);
            TextView txtMessage = dialog.findViewById(R.id.message);

            //buttons
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            Button btnYes = dialog.findViewById(R.id.btnYes);
            Button btnNo = dialog.findViewById(R.id.btnNo);

            btnClose.setOnClickListener(v -> dialog.dismiss());
            btnNo.setOnClickListener(v -> dialog.dismiss());
            // Nothing is written until Yes is pressed. Close and No only dismiss the dialog.
            btnYes.setOnClickListener(v -> {
                try {
                    curActivity.dlg.StatusView(true,"Please Wait...");
                    Observable.fromCallable(() -> {
                        // Perform a database query, file operation, or some other time-consuming process

                        SparseArray<String> P = new SparseArray<>();
                        try{
                            obj.PSWDDATE = GENESIS.dateFormat.format(new Date());
                            obj.USERPSWD = newUserPassword();

                            // The trigger and audit record are created only when updateSysUser
                            // succeeds. On failure, status EX is returned.
                            if(myDB.updateSysUser(obj)){
                                myDB.createAppTrigger(obj.DEFCO, "", "USER", "UPDATE", "", obj.USERCODE, "", "", "", String.valueOf(obj.recID), "");

                                // The audit record is filed under module code UTL, with the user
                                // code as account and USERPSWD as field name.
                                SysAudit my221 = new SysAudit();
                                my221.FieldDesc = "UPDATE PASSWORD: "+obj.USERCODE;
                                my221.CO = GENESIS.CurrentProfile.CO;
                                my221.BRANCH = GENESIS.CurrentProfile.BRANCH;
                                my221.ModCode = "UTL";
                                my221.FormCode = "";
                                my221.Account = obj.USERCODE;
                                my221.FieldName = "USERPSWD";
                                my221.StockCode = "";
                                my221.LinkCode = "";
                                my221.Description1 = "UPDATE PASSWORD: "+obj.USERCODE;
                                // Passwords are masked in the audit trail
                                my221.OldText = "********";
                                my221.NewText = "********";
                                my221.OldValue = 0;
                                my221.NewValue = 0;
                                myDB.createSysAudit(my221);

                                P.append(0,"0");
                                P.append(1,"Done");

                                // The new password is returned at key 2, and the success path
                                // shows it in a dialog.
                                P.append(2,"Password is <strong>"+obj.USERPSWD+"</strong>");
                            }else{
                                P.append(0,"EX");
                                P.append(1,"Failed To Update User!");
                            }

                        }catch (Exception e){
                            P.append(0,"EX");
                            P.append(1,e.getMessage());
                        }
                        // Return the SparseArray to the main thread
                        return P;
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<SparseArray<String>>() {
                                @Override
                                public void onSubscribe(Disposable result) {

                                }

                                @Override
                                public void onNext(SparseArray<String> P) {
                                    // Called when the background process ends, and the result is posted

                                    curActivity.dlg.StatusView(false,"");
                                    try {
                                        String Code = Utils.Number_Map_String(P,0);
                                        String Message = Utils.Number_Map_String(P,1);
                                        String Data = Utils.Number_Map_String(P,2);

                                        if(!Code.isEmpty()){
                                            if (Code.equalsIgnoreCase("0")) {
                                                // On success the reset's result dialog shows the new
                                                // password, then last_page is reloaded and the
                                                // confirmation dialog is dismissed. Any other status
                                                // leaves it open.
                                                if(!Data.isEmpty()){
                                                    curActivity.dlg.SuccessDialog(Data);
                                                }
                                                try{
                                                    RefreshMethod(last_page);
                                                    Utils.RegisterOnceServerWork(curActivity,"ONCE_GENESIS-SYSTEMS-"+GENESIS.CURRENT_APPID);
                                                }catch (Exception e){
                                                    e.fillInStackTrace();
                                                }
                                                dialog.dismiss();
                                            } else {
                                                curActivity.dlg.ErrorDialog(Message);
                                            }
                                        }else{
                                            curActivity.dlg.ErrorDialog(Message);
                                        }

                                    }catch (Exception e){
                                        curActivity.dlg.ErrorDialog(e.getMessage());
                                    }
                                }

                                @Override
                                public void onError(Throwable T) {
                                    // Called if an error occurs during the background process

                                    curActivity.dlg.ErrorDialog(T.getMessage());
                                }

                                @Override
                                public void onComplete() {
                                }
                            });
                }catch (Exception E){
                    Toast.makeText(curActivity,"Button Close: "+E.getMessage(),Toast.LENGTH_LONG).show();
                }
            });
            btnNo.setText("[NO]");
            btnYes.setText("[YES]");
            txtTitle.setText(Utils.fromHtml("Are You Sure!"));
            // The prompt names the user by USERNAME.
            txtMessage.setText(Utils.fromHtml("Are you sure you want ro reset password for <b>"+obj.USERNAME+"</b>?"));

            dialog.show();
            //endregion

        } catch (Exception e) {
            curActivity.dlg.StatusView(false,"");
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    //endregion

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // No setup happens here; views, dialogs and myDB are all created in onCreateView.
        super.onCreate(savedInstanceState);

    }

    //region "Destroy core"
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing myDB is wrapped in a catch. If onCreateView never found a host activity, myDB is
        // still null and the close throws, and the catch absorbs it.
        try{
            //Clear mem
            myDB.close();

        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }
    //endregion

}
