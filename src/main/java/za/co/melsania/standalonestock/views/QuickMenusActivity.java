/*
 * Shows the quick-scan menu items for the current company and branch as a paged grid read from the
 * local stock database. From there the user can add, edit, delete, import or pick stock for those
 * items. onCreate opens the two local databases and the session, then loads the header, the
 * empty-state views and the main controls, and the main controls trigger the first
 * RefreshMethod(1). RefreshMethod runs the search on an IO thread and then, on the main thread,
 * rebuilds the page buttons, the grid adapter and the empty view. A successful save, delete,
 * import or stock pick calls it again, usually for last_page. Results from the screens started
 * here come back through launchActivity, which can add a stock item or close this screen.
 */
package za.co.melsania.standalonestock.views;

import static za.co.melsania.genesissystems.control.Utils.Number_Map_String;
import static za.co.melsania.genesissystems.control.Utils.OpenFullKeyboard;
import static za.co.melsania.genesissystems.control.Utils.OpenNumberKeyboard;
import static za.co.melsania.genesissystems.control.Utils.String2Float;
import static za.co.melsania.genesissystems.control.Utils.String2Int;
import static za.co.melsania.genesissystems.control.Utils.formatWeight;
import static za.co.melsania.genesissystems.control.Utils.fromHtml;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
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
import androidx.annotation.NonNull;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKQuickScan;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.views.selects.SelectStockActivity;
import za.co.melsania.standalonestock.views.stk.QuickStkSubMenuActivity;
import za.co.melsania.standalonestock.views.stk.StockViewActivity;
import za.co.melsania.standalonestock.views.widgets.GridQuickMenuAdapter;

public class QuickMenusActivity extends MyAppActivity{
    /**
     * Set to this in onCreate. Every dialog, intent, toast and button built here goes through it,
     * so each method assumes onCreate has already run.
     */
    private MyAppActivity curActivity;
    private View EmptyView;
    private TextView MessageEmpty;
    private TextInputEditText edtWords;
    private GridView listDoc;
    private LinearLayout vwPager;
    TextView txtFooter;
    private FloatingActionMenu vwActions;
    /**
     * The hub database. Here it is used only to record STKQCKMENU triggers after a save or delete,
     * and it is closed in onDestroy.
     */
    hubDB mDB;
    /**
     * The stock database. It holds the quick-scan, sub-menu and stock master records. It also
     * exposes PAGE_NUM, TOTAL_PAGES and DBERROR, which are read right after each search.
     */
    stockDB myDB;
    LOCAL_SESSION session;
    /**
     * Replaced on every refresh. The grid click handler reads items from it, so a tapped position
     * always maps to the page currently shown.
     */
    GridQuickMenuAdapter objAdapter;
    /**
     * The page most recently asked for through RefreshMethod. Saves, deletes and stock picks
     * reload this page so the user stays where they were, while a new search and an import go back
     * to page 1.
     */
    int last_page = 1;
    /**
     * The row count per page passed to searchSTKQuickScan. Together with the current query, it
     * decides how many page buttons ShowPagination can draw.
     */
    int page_max = 50;
    /**
     * The search text, kept across refreshes. It is set by Enter in the search box or by the
     * on-screen keyboard, and every later RefreshMethod call reuses it, page buttons included.
     */
    String query = "";

    /**
     * Finishes without setting a result, so a caller waiting for a result gets the default
     * cancelled one. Both the power button and the back key come here.
     */
    void Out() {
        curActivity.finish();
    }
    void loadHeader_Controls() {
        ImageView btnPower = findViewById(za.co.melsania.genesissystems.R.id.btnPower);
        TextView txtHeader = findViewById(za.co.melsania.genesissystems.R.id.txtHeader);
        // onCreate sets the title to "Quick Menu" before calling this method, so the header shows
        // that text. Calling it earlier would show the manifest or default title.
        txtHeader.setText(fromHtml(curActivity.getTitle().toString()));
        btnPower.setOnClickListener(v -> {
            Out();
        });
    }
    void loadEmpty_Controls() {
        // ShowRecords toggles these views against the grid, so they must be found before the first
        // refresh. onCreate therefore runs this method before loadMain_Controls.
        EmptyView = findViewById(za.co.melsania.genesissystems.R.id.EmptyForm);
        MessageEmpty = findViewById(za.co.melsania.genesissystems.R.id.txtEmpty);
    }
    /**
     * Finds the search box, grid, pager bar, footer and floating action menu. It wires New to
     * DocEdit(null), Import to actImportRecord and Select to SelectStock, then loads page 1 with
     * the current query.
     */
    void loadMain_Controls() {
        try{
            edtWords = findViewById(R.id.edtWords);
            listDoc = findViewById(R.id.lstEvents);
            vwPager = findViewById(R.id.pagePager);
            txtFooter = findViewById(R.id.txtFooter);

            vwActions = findViewById(za.co.melsania.genesissystems.R.id.vwActions);
            FloatingActionButton aNew = findViewById(za.co.melsania.genesissystems.R.id.subNew);
            FloatingActionButton aImport = findViewById(za.co.melsania.genesissystems.R.id.subImport);
            FloatingActionButton aSelect  = findViewById(R.id.subSelect);

            aNew.setOnClickListener(view -> {
                DocEdit(null);
            });
            aImport.setOnClickListener(view -> {
                actImportRecord();
            });
            aSelect.setOnClickListener(view -> {
                SelectStock();
            });
            // Only a key-down of Enter, numeric-pad Enter or Search commits the search. It stores
            // the trimmed text as query, jumps to page 1 and returns true to consume the event.
            // Any other key returns false and keeps its normal editing behaviour.
            edtWords.setOnKeyListener((view, i, keyEvent) -> {
                boolean enter_key_press =( keyEvent.getAction() == KeyEvent.ACTION_DOWN && (i == KeyEvent.KEYCODE_ENTER || i == KeyEvent.KEYCODE_NUMPAD_ENTER || i == KeyEvent.KEYCODE_SEARCH));
                if (enter_key_press){
                    query =Objects.requireNonNull(edtWords.getText()).toString().trim();
                    RefreshMethod(1);
                    return true;
                }
                return false;
            });
            // Puts the saved query back into the box. On first load the query is still the empty
            // string, so the box starts blank.
            edtWords.setText(query);
            edtWords.setOnClickListener(v->{
                try {
                    // The keyboard hands back slot 0 as a status code, slot 1 as a message and
                    // slot 2 as the typed value. Only code "0" is taken as accepted. Here the
                    // value becomes the query as it stands, without the trim done on the Enter
                    // path, and the grid goes back to page 1.
                    OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> objList) {
                            String code = Number_Map_String(objList,0);
                            String msg = Number_Map_String(objList,1);
                            String val = Number_Map_String(objList,2);
                            if (code.equalsIgnoreCase("0")){
                                edtWords.setText(val);
                                query = val;
                                RefreshMethod(1);
                                edtWords.requestFocus();
                            }else{
                                // Any code other than "0" shows the keyboard's message as an error
                                // and leaves the query and the grid unchanged.
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }
                        @Override
                        public void onActionError(Throwable $e) {
                            curActivity.dlg.ErrorDialog($e.getMessage());
                        }
                    });
                }catch (Exception e){
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            // The first load of the screen. It also clears the "Please wait..." status that
            // onCreate showed, because RefreshMethod's onNext hides the status when it finishes.
            RefreshMethod(1);
            edtWords.requestFocus();
        }catch(Exception e){
            e.fillInStackTrace();
            // A failure while wiring the controls is reported as a long toast prefixed "Window
            // Error:". The activity stays open in whatever partial state it reached.
            Toast.makeText(curActivity, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    @SuppressLint("SetTextI18n")
    private void ShowRecords(boolean SHOWING) {
        MessageEmpty.setText(fromHtml("No Stock Found!!"));
        if (SHOWING){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }
    @SuppressLint("SetTextI18n")
    private void ShowPagination(int PAGE, List<STKQuickScan> $records) {

        if(myDB.TOTAL_PAGES > 0){
            // Footer shows current/total, for example "3/5". The old buttons are removed first, so
            // buttons from the previous page never pile up.
            txtFooter.setText(fromHtml("<b>"+ myDB.PAGE_NUM +"/"+ myDB.TOTAL_PAGES +"</b>"));
            vwPager.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
            // Buttons are added only with more than one page and a PAGE inside the range. With a
            // single page the footer reads "1/1" and the bar stays empty. A PAGE above TOTAL_PAGES
            // also leaves the bar empty.
            if ((myDB.TOTAL_PAGES) > 0 && myDB.TOTAL_PAGES != 1 && PAGE <= myDB.TOTAL_PAGES) {
                int max_page_num = (PAGE+2);
                String page_name;
                // "<<" and a previous-page button appear only past page 1. Example: PAGE 3 of 5
                // gives "<<", 2, 3, 4, ">>"; PAGE 1 of 5 gives 1, 2, ">>"; PAGE 5 of 5 gives "<<",
                // 4, 5.
                if (PAGE > 1) {
                    Button btnB = new Button(curActivity);
                    btnB.setLayoutParams(params);
                    btnB.setTag(1);
                    btnB.setText("<<");
                    btnB.setHint("First Page");
                    btnB.setOnClickListener(view -> {
                        RefreshMethod((int) view.getTag());
                    });
                    vwPager.addView(btnB);
                    // The loop starts at PAGE-1 and stops before PAGE, so it runs exactly once.
                    // The y>0 check keeps a page 0 button from appearing.
                    for (int y=(PAGE-1);(y<PAGE);y++){
                        if (y > 0){
                            page_name = "Page " + y;
                            Button btnPrev = new Button(curActivity);
                            btnPrev.setLayoutParams(params);
                            btnPrev.setTag(y);
                            btnPrev.setText(String.valueOf(y));
                            btnPrev.setHint(page_name);
                            btnPrev.setOnClickListener(view -> {
                                RefreshMethod((int) view.getTag());
                            });
                            vwPager.addView(btnPrev);
                        }

                    }

                    // The current page button is built with the buttonStyle attribute and gets no
                    // click listener. Tapping it does nothing instead of reloading the same page.
                    if (PAGE == myDB.TOTAL_PAGES ) {
                        page_name = "Page " + PAGE;
                        Button btnActive = new Button(curActivity, null, R.attr.buttonStyle);
                        btnActive.setLayoutParams(params);
                        btnActive.setTag(PAGE);
                        btnActive.setText(String.valueOf(PAGE));
                        btnActive.setHint(page_name);
                        vwPager.addView(btnActive);
                    }else{
                        page_name = "Page " + PAGE;
                        Button btnActive = new Button(curActivity, null, R.attr.buttonStyle);
                        btnActive.setLayoutParams(params);
                        btnActive.setTag(PAGE);
                        btnActive.setText(String.valueOf(PAGE));
                        btnActive.setHint(page_name);
                        vwPager.addView(btnActive);
                    }
                }else {
                    page_name = "Page " + PAGE;
                    Button btnActive = new Button(curActivity, null, R.attr.buttonStyle);
                    btnActive.setLayoutParams(params);
                    btnActive.setTag(PAGE);
                    btnActive.setText(String.valueOf(PAGE));
                    btnActive.setHint(page_name);
                    vwPager.addView(btnActive);
                }

                // max_page_num is PAGE+2 and the loop stops before it, so at most one next-page
                // button is added (PAGE+1). The check against TOTAL_PAGES drops it on the last
                // page.
                for (int y=(PAGE+1);y < max_page_num;y++){
                    if (y<=myDB.TOTAL_PAGES){
                        page_name = "Page " + y;
                        Button btnNext = new Button(curActivity);
                        btnNext.setLayoutParams(params);
                        btnNext.setTag(y);
                        btnNext.setText(String.valueOf(y));
                        btnNext.setHint(page_name);
                        btnNext.setOnClickListener(view -> {
                            RefreshMethod((int) view.getTag());
                        });
                        vwPager.addView(btnNext);
                    }
                }

                // The tag of ">>" is TOTAL_PAGES as it was when the bar was built. A later change
                // in the total is only picked up on the next refresh.
                if (PAGE < myDB.TOTAL_PAGES) {
                    Button btnN = new Button(curActivity);
                    btnN.setLayoutParams(params);
                    btnN.setTag(myDB.TOTAL_PAGES);
                    btnN.setText(">>");
                    btnN.setHint("Last Page");
                    btnN.setOnClickListener(view -> {
                        RefreshMethod((int) view.getTag());
                    });
                    vwPager.addView(btnN);
                }

            }

        }else{
            // With TOTAL_PAGES zero or below, there is no paging bar and the footer shows how many
            // rows this fetch returned.
            txtFooter.setText(fromHtml("Records <b>"+ $records.size() +"</b>"));
            vwPager.removeAllViews();
        }
    }
    /**
     * Records the page before querying, so later saves and deletes reload it even if this fetch
     * fails. The search runs on Schedulers.io() and the UI work runs in onNext on the main thread.
     * The page argument is captured by the callbacks, so ShowPagination gets the same page that
     * was searched.
     */
    private void RefreshMethod(int page) {
        last_page = page;
        curActivity.dlg.StatusView(true, "Loading Records...");

        Observable.fromCallable(() -> {
            curActivity.dlg.StatusView(true, "Loading Records...");
            List<STKQuickScan> $default =  new ArrayList<STKQuickScan>();
            // Any exception from the search is swallowed and the empty $default list is returned
            // instead. The screen then shows "No Stock Found!!", and the cause can only surface
            // through myDB.DBERROR.
            try {
                return myDB.searchSTKQuickScan(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,query, page, page_max);
            }catch (Exception e){
                e.fillInStackTrace();
            }
            return $default;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<STKQuickScan>>() {
                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onNext(@NonNull List<STKQuickScan> $records) {

                        try {
                            // Must run after the search, because it reads the paging counters the
                            // search set on myDB.
                            ShowPagination(page,$records);

                            objAdapter = new GridQuickMenuAdapter(curActivity, $records);
                            listDoc.setAdapter(objAdapter);

                            // The listener is attached again on each refresh and reads from the
                            // new adapter. A null item shows "Invalid Quick Menu", and other
                            // exceptions from the options popup are dropped.
                            listDoc.setOnItemClickListener((parent, view, position, id) -> {
                                try {
                                    STKQuickScan $doc = objAdapter.getItem(position);
                                    if ($doc != null){
                                        DocOptions($doc);
                                    }else{
                                        curActivity.dlg.ErrorDialog("Invalid Quick Menu");
                                    }

                                }catch(Exception e){
                                    e.fillInStackTrace();
                                }
                            });

                            ShowRecords(!$records.isEmpty());

                            // A database error message is shown on top of whatever list was
                            // rendered, so an error and a partial or empty grid can appear
                            // together.
                            if (!myDB.DBERROR.isEmpty()){
                                curActivity.dlg.ErrorDialog(myDB.DBERROR);
                            }
                        }catch (Exception $e){
                            // Any exception while building the page hides the grid and shows its
                            // message. Because the status hide comes after the try/catch, the
                            // loading indicator clears on both paths.
                            ShowRecords(false);
                            curActivity.dlg.ErrorDialog($e.getMessage());
                        }
                        curActivity.dlg.StatusView(false,"");
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Errors that escape the callable's own try block, such as one from the
                        // status call inside it, arrive here and are shown as a dialog.
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() { }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) { }
                });


    }


    /**
     * Collapses the floating action menu with animation. Each action started from the menu calls
     * it first, so the menu never stays open behind a dialog or another screen.
     */
    void CloseActions(){
        vwActions.close(true);
    }
    /**
     * Copies the STKQuickScan and then the STKQuickScanSubMenu tables from the remote SQL
     * connection into the local database, in batches of 1000 rows. The work runs on an IO thread
     * and returns a SparseArray of code and message. Code "0" means success, "X" means the server
     * returned an error message, and "E-0006" means there is no profile or an exception was
     * thrown. On success, page 1 is reloaded when the dialog closes.
     */
    void actImportRecord(){
        CloseActions();
        try {
            curActivity.dlg.StatusView(true, "Please wait...");
            Observable.fromCallable(() -> {
                        SparseArray<String> RecordArray = new SparseArray<>();
                        try {
                            // Without a registered profile, the method returns before touching
                            // API_LICENSE_SKIP or the connection.
                            if (GENESIS.CurrentProfile == null) {
                                RecordArray.put(0, "E-0006");
                                RecordArray.put(1, "Sorry, App is Not Registered!");
                                return RecordArray;
                            }

                            // The current API_LICENSE_SKIP value is saved and forced to "Y" for
                            // the whole import. It is put back only after both tables have been
                            // processed.
                            String PREV_PROCESS_TYPE = GENESIS.API_LICENSE_SKIP;
                            GENESIS.API_LICENSE_SKIP = "Y";

                            String WHERE_COND = "";

                            // The profile company and branch are upper-cased once. They are used
                            // both in the WHERE clause and to fill in records that come back with
                            // an empty CO.
                            String CLEAN_CO = GENESIS.CurrentProfile.CO.toUpperCase();
                            String CLEAN_BRANCH = GENESIS.CurrentProfile.BRANCH.toUpperCase();
                            StringBuilder ProcessMsg = new StringBuilder();

                            StringBuilder Result = new StringBuilder();
                            // The filter is applied only when both values are present. If either
                            // is empty, the whole remote table is counted and fetched.
                            if (!CLEAN_CO.isEmpty() && !CLEAN_BRANCH.isEmpty()){
                                WHERE_COND = " WHERE [CO]="+Utils.QuotedStr(CLEAN_CO)+" AND [BRANCH]="+ Utils.QuotedStr(CLEAN_BRANCH)+" ";
                            }
                            String $query ;
                            JsonArray $ARR;

                            String tableName = "STKQuickScan";
                            $query = "SELECT COUNT([RecID]) AS 'TOT'" +
                                    "   FROM ["+ tableName +"] WITH(NOLOCK)"+WHERE_COND;
                            // The response is expected to be JSON with CODE "0" and a RESULT
                            // array. If the row TOT is found it becomes TOT_ROWS, with the last
                            // row winning. A null response, a non-zero code or a missing array
                            // leaves TOT_ROWS at 0, which yields no batches.
                            JsonObject $REC_ROW = GENESIS.connection.GetSQLResultJson($query,"T");
                            int TOT_ROWS = 0;
                            if ($REC_ROW != null) {
                                if (Utils.JSON_String($REC_ROW, "CODE").equalsIgnoreCase("0")) {
                                    if ($REC_ROW.get("RESULT") instanceof JsonArray) {
                                        $ARR = $REC_ROW.getAsJsonArray("RESULT");
                                        for (int ID = 0; ID < $ARR.size(); ID++) {
                                            JsonObject $IMP_ROW = $ARR.get(ID).getAsJsonObject();
                                            if ($IMP_ROW != null) {
                                                TOT_ROWS = Utils.JSON_Int($IMP_ROW, "TOT");
                                            }
                                        }
                                    }
                                }
                            }
                            int MAX_ROWS = 1000;
                            // Integer division is avoided so a partial last batch still counts.
                            // Example: 2500 rows / 1000 = 2.5, ceil gives 3 batches; 1000 rows
                            // gives 1; 0 rows gives 0 and the loop is skipped.
                            int BATCH_AMT = (int) Math.ceil((double) TOT_ROWS/(double) MAX_ROWS);

                            for (int X=1;(X <= BATCH_AMT);X++){
                                curActivity.dlg.StatusView(true,"Importing <strong>Quick Scans"+ "[" +X+"/"+ BATCH_AMT + "]*"+ MAX_ROWS +"</strong>...");

                                // The offset expression is computed by the SQL server. For X=3 it
                                // is (3-1)*1000, so the query skips 2000 rows and fetches the next
                                // 1000. ORDER BY [RECID] gives OFFSET/FETCH a fixed order, so
                                // consecutive batches neither overlap nor skip rows.
                                $query = "SELECT "+
                                        " [CO], [BRANCH], [STOCKCODE], [LINKCODE],[BUTTONSEQ],[SPLITCODE], [SHORTNAME],[DESCRIPTION1],[MENUCODE],[ITEMTYPE],[QUANTITY]"+
                                        "   FROM ["+ tableName +"] WITH(NOLOCK)"+ WHERE_COND+
                                        " ORDER BY [RECID]  OFFSET ("+X+"-1)*"+ MAX_ROWS +" ROWS FETCH NEXT " + MAX_ROWS + " ROWS ONLY;";
                                JsonObject $IMP_ROW = GENESIS.connection.GetSQLResultJson($query, "T");
                                if ($IMP_ROW != null) {
                                    if (Utils.JSON_String($IMP_ROW, "CODE").equalsIgnoreCase("0")) {
                                        if ($IMP_ROW.get("RESULT") instanceof JsonArray) {
                                            $ARR = $IMP_ROW.getAsJsonArray("RESULT");
                                            for (int ID = 0; ID < $ARR.size(); ID++) {
                                                JsonObject $T = $ARR.get(ID).getAsJsonObject();
                                                if ($T != null) {
                                                    STKQuickScan $DOC_OBJ = JSONObjectConvert.JSON2QUICKSCAN($T);
                                                    // Rows with an empty CO take the upper-cased profile
                                                    // CO and BRANCH. A row that has a CO keeps its own
                                                    // BRANCH, even if that BRANCH is empty.
                                                    if ($DOC_OBJ.CO.isEmpty()){
                                                        $DOC_OBJ.CO = CLEAN_CO;
                                                        $DOC_OBJ.BRANCH = CLEAN_BRANCH;
                                                    }
                                                    // Each row is written whether or not earlier rows
                                                    // succeeded. The boolean returned by
                                                    // updateSTKQuickScan is not used here, so one
                                                    // failing row does not stop the batch.
                                                    myDB.updateSTKQuickScan($DOC_OBJ);
                                                }
                                            }

                                            // One line is added per successful batch, with that
                                            // batch's row count. Three batches of 1000, 1000 and
                                            // 500 give three lines in the success dialog.
                                            Result.append("Quick Scans<strong>").append($ARR.size()).append("</strong>").append(" Imported!<br/>");
                                        }
                                    }else{
                                        // A server-side failure adds its MESSAGE and the loop
                                        // moves on to the next batch. Once any message is
                                        // collected, the final code becomes "X", even if other
                                        // batches imported rows.
                                        ProcessMsg.append(Utils.JSON_String($IMP_ROW, "MESSAGE"));
                                    }

                                }
                            }

                            // The sub-menu table goes through the same count, batch and fill-in
                            // steps. Its rows are stored with updateSTKQuickScanSubMenu and
                            // reported under "Quick Scans Sub".
                            tableName = "STKQuickScanSubMenu";
                            $query = "SELECT COUNT([RecID]) AS 'TOT'" +
                                    "   FROM ["+ tableName +"] WITH(NOLOCK)"+WHERE_COND;
                            $REC_ROW = GENESIS.connection.GetSQLResultJson($query,"T");
                            // TOT_ROWS keeps the previous count unless the sub-menu count succeeds
                            if ($REC_ROW != null) {
                                if (Utils.JSON_String($REC_ROW, "CODE").equalsIgnoreCase("0")) {
                                    if ($REC_ROW.get("RESULT") instanceof JsonArray) {
                                        $ARR = $REC_ROW.getAsJsonArray("RESULT");
                                        for (int ID = 0; ID < $ARR.size(); ID++) {
                                            JsonObject $IMP_ROW = $ARR.get(ID).getAsJsonObject();
                                            if ($IMP_ROW != null) {
                                                TOT_ROWS = Utils.JSON_Int($IMP_ROW, "TOT");
                                            }
                                        }
                                    }
                                }
                            }
                             // BATCH_AMT is recomputed from whatever TOT_ROWS holds after the
                             // sub-menu count.
                             BATCH_AMT = (int) Math.ceil((double) TOT_ROWS/(double) MAX_ROWS);

                            for (int X=1;(X <= BATCH_AMT);X++){
                                curActivity.dlg.StatusView(true,"Importing <strong>Quick Scans Sub"+ "[" +X+"/"+ BATCH_AMT + "]*"+ MAX_ROWS +"</strong>...");

                                $query = "SELECT "+
                                        " [CO], [BRANCH], [STOCKCODE], [LINKCODE],[BUTTONSEQ],[SPLITCODE], [SHORTNAME],[DESCRIPTION1],[MENUCODE],[ITEMTYPE],[QUANTITY]"+
                                        "   FROM ["+ tableName +"] WITH(NOLOCK)"+ WHERE_COND+
                                        " ORDER BY [RECID]  OFFSET ("+X+"-1)*"+ MAX_ROWS +" ROWS FETCH NEXT " + MAX_ROWS + " ROWS ONLY;";
                                JsonObject $IMP_ROW = GENESIS.connection.GetSQLResultJson($query, "T");
                                if ($IMP_ROW != null) {
                                    if (Utils.JSON_String($IMP_ROW, "CODE").equalsIgnoreCase("0")) {
                                        if ($IMP_ROW.get("RESULT") instanceof JsonArray) {
                                            $ARR = $IMP_ROW.getAsJsonArray("RESULT");
                                            for (int ID = 0; ID < $ARR.size(); ID++) {
                                                JsonObject $T = $ARR.get(ID).getAsJsonObject();
                                                if ($T != null) {
                                                    STKQuickScan $DOC_OBJ = JSONObjectConvert.JSON2QUICKSCAN($T);
                                                    if ($DOC_OBJ.CO.isEmpty()){
                                                        $DOC_OBJ.CO = CLEAN_CO;
                                                        $DOC_OBJ.BRANCH = CLEAN_BRANCH;
                                                    }
                                                    myDB.updateSTKQuickScanSubMenu($DOC_OBJ);
                                                }
                                            }

                                            Result.append("Quick Scans  Sub<strong>").append($ARR.size()).append("</strong>").append(" Imported!<br/>");
                                        }
                                    }else{
                                        ProcessMsg.append(Utils.JSON_String($IMP_ROW, "MESSAGE"));
                                    }

                                }
                            }

                            GENESIS.API_LICENSE_SKIP = PREV_PROCESS_TYPE;
                            // Server messages take precedence over results. With no messages the
                            // code is "0", and the message is either the collected batch lines or
                            // a fixed notice when nothing was imported.
                            if (!ProcessMsg.toString().isEmpty()){
                                RecordArray.put(0,"X");
                                RecordArray.put(1,ProcessMsg.toString());
                            }else{
                                RecordArray.put(0,"0");
                                if (Result.toString().isEmpty()){
                                    RecordArray.put(1,"Done, Noting Found To Imported");
                                }else{
                                    RecordArray.put(1,Result.toString());
                                }

                            }
                        }catch (Exception ex){
                            // Any exception in the import becomes code "E-0006" with the exception
                            // message. Slot 2 is set to an empty string.
                            ex.fillInStackTrace();
                            RecordArray.put(0,"E-0006");
                            RecordArray.put(1,ex.getMessage());
                            RecordArray.put(2,"");
                        }
                        return RecordArray;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onNext(@NonNull SparseArray<String> integerStringSparseArray) {
                            try {
                                curActivity.dlg.StatusView(false,"");
                                String code = Number_Map_String(integerStringSparseArray, 0);
                                String msg = Number_Map_String(integerStringSparseArray, 1);

                                if (!code.isEmpty()) {
                                    if (code.equalsIgnoreCase("0")) {
                                        curActivity.dlg.SuccessDialog(msg, new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onClose() {
                                                RefreshMethod(1);
                                            }
                                            @Override
                                            public void onError(Throwable $e) {
                                                RefreshMethod(1);
                                            }
                                        });
                                    } else {
                                        curActivity.dlg.ErrorDialog(msg);

                                    }
                                } else {
                                    curActivity.dlg.ErrorDialog(msg);
                                }
                            } catch (Exception $e) {
                                curActivity.dlg.ErrorDialog($e.getMessage());
                            }
                        }
                        @Override
                        public void onError(@NonNull Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                        @Override
                        public void onComplete() { }
                        @Override
                        public void onSubscribe(@NonNull Disposable d) { }
                    });
        }catch (Exception ex){
            // Catches only exceptions thrown while the stream is being set up. Failures inside the
            // import are reported through the returned SparseArray instead.
            curActivity.dlg.ErrorDialog(ex.getMessage());
        }
    }

    /**
     * Shows a popup with three actions for a tapped item; the fourth button is hidden. The first
     * button's label and target depend on STOCKCODE: a stock item shows "Stock View", and an item
     * without a stock code shows "Products" and opens its sub-menu screen. Both screens start
     * through launchActivity, so their results reach the shared result handler.
     */
    protected void DocOptions(STKQuickScan $doc) {
        try {
            final GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dlg_profile_tasks);
            TextView txtHeader = dialog.findViewById(R.id.title);
            ImageButton dialogButton = dialog.findViewById(R.id.btnClose);
            dialogButton.setOnClickListener(view -> dialog.dismiss());
            final Button btn1 = dialog.findViewById(R.id.btn1);
            final Button btn2 = dialog.findViewById(R.id.btn2);
            final Button btn3 = dialog.findViewById(R.id.btn3);
            final Button btn4 = dialog.findViewById(R.id.btn4);
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);
            btn3.setVisibility(View.VISIBLE);
            btn4.setVisibility(View.GONE);

            if (!$doc.STOCKCODE.isEmpty()){
                btn1.setText(fromHtml("Stock View"));
            }else{
                btn1.setText(fromHtml("Products"));
            }
            btn2.setText(fromHtml("Edit"));
            btn3.setText(fromHtml("Delete"));

            btn1.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.open_link_50), null, null);
            btn2.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.edit_50), null, null);
            btn3.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(curActivity, R.drawable.delete_50), null, null);
            btn1.setOnClickListener(v -> {
                if (!$doc.STOCKCODE.isEmpty()){
                    // The stock record is looked up with the session CO and BRANCH, not the
                    // profile values. It is keyed by the item's STOCKCODE and LINKCODE and passed
                    // to StockViewActivity as the STKMASTER extra.
                    STKMaster $STK = myDB.getSTKMaster(session.CO, session.BRANCH, $doc.STOCKCODE, $doc.LINKCODE);
                    Intent $intent = new Intent(curActivity, StockViewActivity.class);
                    $intent.putExtra("STKMASTER", $STK);
                    launchActivity.launch($intent);
                }else{
                    Intent $intent = new Intent(curActivity, QuickStkSubMenuActivity.class);
                    $intent.putExtra("STKQUICKMENU",$doc);
                    launchActivity.launch($intent);
                }
                dialog.dismiss();
            });
            btn2.setOnClickListener(v -> {
                DocEdit($doc);
                dialog.dismiss();
            });
            btn3.setOnClickListener(v -> {
                // Deletes by RECID. Only on success does it record a REMOVE trigger in the hub
                // database, delete the sub-menu rows that share the item's CO, BRANCH and
                // MENUCODE, and reload the same page. A failed delete leaves the sub-menu rows
                // alone.
                if(myDB.deleteSTKQuickScan($doc.RECID)){
                    mDB.createAppTrigger($doc.CO,$doc.BRANCH,"STKQCKMENU",
                            "REMOVE","","",$doc.STOCKCODE,$doc.LINKCODE,
                            $doc.MENUCODE,"","");

                    myDB.deleteSTKQuickScanSubMenu($doc.CO,$doc.BRANCH,$doc.MENUCODE);
                    RefreshMethod(last_page);
                }else{
                    curActivity.dlg.ErrorDialog("Whoops, Failed To Remove Quick Menu!");
                }
                dialog.dismiss();
            });
            // The header prefers LINKCODE over STOCKCODE and uses MENUCODE only when both are
            // empty. Example: STOCKCODE "A1" and LINKCODE "" show "#A1"; STOCKCODE "A1" and
            // LINKCODE "L9" show "#L9"; both empty with MENUCODE "M5" show "#M5".
            String $NAME = $doc.STOCKCODE;
            if (!$doc.LINKCODE.isEmpty()){
                $NAME = $doc.LINKCODE;
            }
            if ($NAME.isEmpty()  && !$doc.MENUCODE.isEmpty()){
                $NAME = $doc.MENUCODE;
            }
            txtHeader.setText(fromHtml("<b>#"+ $NAME +"</b>"));
            dialog.show();

        } catch (Exception $e){
            curActivity.dlg.ErrorDialog($e.getMessage());
        }
    }
    /**
     * Opens the add or edit form. A null $doc means a new item, built on save with the profile CO
     * and BRANCH. Otherwise the same object is filled from the inputs and saved back. Each text
     * field opens the on-screen keyboard, and a keyboard result with code "0" writes the value
     * into that field.
     */
    protected void DocEdit(STKQuickScan $doc) {
        try {
            CloseActions();
            final GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_quickscan);
            TextView txtHeader = dialog.findViewById(R.id.title);
            ImageButton dialogButton = dialog.findViewById(R.id.btnClose);
            dialogButton.setOnClickListener(view -> dialog.dismiss());
            Button btnSave = dialog.findViewById(R.id.button);

            View vwLinkCode = dialog.findViewById(R.id.vwLinkCode);
            View vwStockCode = dialog.findViewById(R.id.vwStockCode);
            View vwMenuCode = dialog.findViewById(R.id.vwMenuCode);
            View vwQuantity= dialog.findViewById(R.id.vwQuantity);
            View vwDescription1 = dialog.findViewById(R.id.vwDescription1);

            TextInputEditText edtQuantity = dialog.findViewById(R.id.edtQuantity);
            TextInputEditText edtShortName = dialog.findViewById(R.id.edtShortName);
            TextInputEditText edtDescription1 = dialog.findViewById(R.id.edtDescription1);
            TextInputEditText edtMenuCode = dialog.findViewById(R.id.edtMenuCode);
            TextInputEditText edtLinkCode = dialog.findViewById(R.id.edtLinkCode);
            TextInputEditText edtStockCode= dialog.findViewById(R.id.edtStockCode);
            TextInputEditText edtSeq= dialog.findViewById(R.id.edtSeq);


            Spinner spType = dialog.findViewById(R.id.spType);

            // All type-specific sections start hidden. They are revealed only when the spinner's
            // selection listener fires, which happens after setSelection below.
            vwLinkCode.setVisibility(View.GONE);
            vwStockCode.setVisibility(View.GONE);
            vwMenuCode.setVisibility(View.GONE);
            vwQuantity.setVisibility(View.GONE);
            vwDescription1.setVisibility(View.GONE);

            spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selected entry is reduced with StripCode. "M" (menu type) shows only the
                    // menu code section. Anything else counts as stock type and shows the link
                    // code, stock code, quantity and description. The short name and sequence
                    // fields are never hidden.
                    if (Utils.StripCode(spType.getSelectedItem().toString()).equalsIgnoreCase("M")){
                        vwLinkCode.setVisibility(View.GONE);
                        vwStockCode.setVisibility(View.GONE);
                        vwMenuCode.setVisibility(View.VISIBLE);
                        vwQuantity.setVisibility(View.GONE);
                        vwDescription1.setVisibility(View.GONE);
                    }else{
                        vwLinkCode.setVisibility(View.VISIBLE);
                        vwStockCode.setVisibility(View.VISIBLE);
                        vwMenuCode.setVisibility(View.GONE);
                        vwQuantity.setVisibility(View.VISIBLE);
                        vwDescription1.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            edtDescription1.setOnClickListener(v->{
                try{
                    OpenFullKeyboard(curActivity, edtDescription1, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> objList) {
                            String code = Number_Map_String(objList,0);
                            String msg = Number_Map_String(objList,1);
                            String val = Number_Map_String(objList,2);
                            if (code.equalsIgnoreCase("0")){
                                edtDescription1.setText(val);
                            }else{
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }
                        @Override
                        public void onActionError(Throwable $e) {
                            curActivity.dlg.ErrorDialog($e.getMessage());
                        }
                    });
                }catch (Exception e){
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            edtShortName.setOnClickListener(v->{
                try{
                    OpenFullKeyboard(curActivity, edtShortName, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> objList) {
                            String code = Number_Map_String(objList,0);
                            String msg = Number_Map_String(objList,1);
                            String val = Number_Map_String(objList,2);
                            if (code.equalsIgnoreCase("0")){
                                edtShortName.setText(val);
                            }else{
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }
                        @Override
                        public void onActionError(Throwable $e) {
                            curActivity.dlg.ErrorDialog($e.getMessage());
                        }
                    });
                }catch (Exception e){
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            edtMenuCode.setOnClickListener(v->{
                // A new item's menu code can be typed. For an existing item the keyboard is not
                // offered, and the field is also disabled further down, so MENUCODE stays as
                // loaded.
                if ($doc==null){
                    try{
                        OpenFullKeyboard(curActivity, edtMenuCode, true, new ActionListenerCallback() {
                            @Override
                            public void onActionComplete(SparseArray<String> objList) {
                                String code = Number_Map_String(objList,0);
                                String msg = Number_Map_String(objList,1);
                                String val = Number_Map_String(objList,2);
                                if (code.equalsIgnoreCase("0")){
                                    edtMenuCode.setText(val);
                                }else{
                                    curActivity.dlg.ErrorDialog(msg);
                                }
                            }
                            @Override
                            public void onActionError(Throwable $e) {
                                curActivity.dlg.ErrorDialog($e.getMessage());
                            }
                        });
                    }catch (Exception e){
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                }
            });
            edtLinkCode.setOnClickListener(v->{
                try{
                    OpenFullKeyboard(curActivity, edtLinkCode, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> objList) {
                            String code = Number_Map_String(objList,0);
                            String msg = Number_Map_String(objList,1);
                            String val = Number_Map_String(objList,2);
                            if (code.equalsIgnoreCase("0")){
                                edtLinkCode.setText(val);
                            }else{
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }
                        @Override
                        public void onActionError(Throwable $e) {
                            curActivity.dlg.ErrorDialog($e.getMessage());
                        }
                    });
                }catch (Exception e){
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            edtStockCode.setOnClickListener(v->{
                try{
                    OpenFullKeyboard(curActivity, edtStockCode, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> objList) {
                            String code = Number_Map_String(objList,0);
                            String msg = Number_Map_String(objList,1);
                            String val = Number_Map_String(objList,2);
                            if (code.equalsIgnoreCase("0")){
                                edtStockCode.setText(val);
                            }else{
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }
                        @Override
                        public void onActionError(Throwable $e) {
                            curActivity.dlg.ErrorDialog($e.getMessage());
                        }
                    });
                }catch (Exception e){
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            edtSeq.setOnClickListener(v->{
                try{
                    // Opens the number keyboard. The field hint is its title and the current text,
                    // parsed with String2Float, is its starting value. The quantity field below
                    // does the same with its own hint and value.
                    OpenNumberKeyboard(curActivity, 10, Objects.requireNonNull(edtSeq.getHint()).toString(), true, String2Float(Objects.requireNonNull(edtSeq.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> objList) {
                            String code = Number_Map_String(objList,0);
                            String msg = Number_Map_String(objList,1);
                            String val = Number_Map_String(objList,2);
                            if (code.equalsIgnoreCase("0")){
                                edtSeq.setText(val);
                            }else{
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }
                        @Override
                        public void onActionError(Throwable $e) {
                            curActivity.dlg.ErrorDialog($e.getMessage());
                        }
                    });
                }catch (Exception e){
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            edtQuantity.setOnClickListener(v->{
                try{
                    OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(edtQuantity.getHint()).toString(), true, String2Float(Objects.requireNonNull(edtQuantity.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> objList) {
                            String code = Number_Map_String(objList,0);
                            String msg = Number_Map_String(objList,1);
                            String val = Number_Map_String(objList,2);
                            if (code.equalsIgnoreCase("0")){
                                edtQuantity.setText(val);
                            }else{
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }
                        @Override
                        public void onActionError(Throwable $e) {
                            curActivity.dlg.ErrorDialog($e.getMessage());
                        }
                    });
                }catch (Exception e){
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            // Loads the item into the form. Setting position 1 for ITEMTYPE "M" and 0 otherwise
            // means the spinner must list the stock entry at position 0 and the menu entry at
            // position 1 for the sections to match.
            if ($doc != null){
                String $NAME = $doc.STOCKCODE;
                if (!$doc.LINKCODE.isEmpty()){
                    $NAME = $doc.LINKCODE;
                }
                if ($NAME.isEmpty() && !$doc.MENUCODE.isEmpty()){
                    $NAME = $doc.MENUCODE;
                }
                txtHeader.setText(fromHtml("EDIT <b>#"+ $NAME +"</b>"));
                if ( $doc.ITEMTYPE.equalsIgnoreCase("M")){
                    spType.setSelection(1);
                } else {
                    spType.setSelection(0);
                }

                // Quantity is shown through formatWeight. On save it is parsed back with
                // String2Float.
                edtQuantity.setText(formatWeight($doc.QUANTITY));
                edtShortName.setText($doc.ShortName);
                edtDescription1.setText($doc.DESCRIPTION1);
                edtMenuCode.setText($doc.MENUCODE);
                edtLinkCode.setText($doc.LINKCODE);
                edtStockCode.setText($doc.STOCKCODE);
                edtSeq.setText(String.valueOf($doc.BUTTONSEQ));
                edtMenuCode.setEnabled(false);
            }else{
                // A new item starts at spinner position 1, the menu entry by the mapping above.
                // Its menu code field is enabled.
                spType.setSelection(1);
                edtMenuCode.setEnabled(true);
                txtHeader.setText(fromHtml("<b>NEW</b>"));
            }

            // Builds the record from every input, hidden ones included, so a menu-type item still
            // keeps any stock or link code left in those fields. A sequence of zero or less
            // becomes the last stored sequence for the profile plus one. For example, if the last
            // one is 7, the item gets 8.
            btnSave.setOnClickListener(v -> {
                STKQuickScan myDoc = $doc;
                try{
                    if (myDoc == null){
                        myDoc = new STKQuickScan();
                        myDoc.CO = GENESIS.CurrentProfile.CO;
                        myDoc.BRANCH = GENESIS.CurrentProfile.BRANCH;
                    }
                    myDoc.BUTTONSEQ = String2Int(Objects.requireNonNull(edtSeq.getText()).toString());
                    myDoc.QUANTITY = String2Float(Objects.requireNonNull(edtQuantity.getText()).toString());
                    myDoc.STOCKCODE = Objects.requireNonNull(edtStockCode.getText()).toString();
                    myDoc.LINKCODE = Objects.requireNonNull(edtLinkCode.getText()).toString();
                    myDoc.MENUCODE = Objects.requireNonNull(edtMenuCode.getText()).toString();
                    myDoc.ShortName = Objects.requireNonNull(edtShortName.getText()).toString();
                    myDoc.DESCRIPTION1 = Objects.requireNonNull(edtDescription1.getText()).toString();
                    myDoc.ITEMTYPE = Utils.StripCode(spType.getSelectedItem().toString());

                    if (myDoc.BUTTONSEQ <= 0){
                        myDoc.BUTTONSEQ = myDB.LAST_STKQuickScan_SEQ(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,"");
                        myDoc.BUTTONSEQ+=1;
                    }

                    // A non-empty stock code must match a stock master record for the item's CO,
                    // BRANCH, STOCKCODE and LINKCODE. If none is found, an error is shown and the
                    // handler returns early, which skips dismiss so the dialog stays open for
                    // correction.
                    if (!myDoc.STOCKCODE.isEmpty()){
                        STKMaster $STK = myDB.getSTKMaster(myDoc.CO, myDoc.BRANCH, myDoc.STOCKCODE, myDoc.LINKCODE);
                        if ($STK == null){
                            curActivity.dlg.ErrorDialog("Whoops, Stock["+ myDoc.STOCKCODE +"/"+ myDoc.LINKCODE +"] Not Found!");
                            return;
                        }
                    }

                    // updateSTKQuickScan is used for both new and existing items. On success an
                    // UPDATE trigger is recorded and the current page is reloaded.
                    if(myDB.updateSTKQuickScan(myDoc)){
                        mDB.createAppTrigger(myDoc.CO,myDoc.BRANCH,"STKQCKMENU",
                                "UPDATE","","",myDoc.STOCKCODE,myDoc.LINKCODE,
                                myDoc.MENUCODE,"","");

                        RefreshMethod(last_page);
                    }else{
                        curActivity.dlg.ErrorDialog("Whoops, Failed To Save Quick Menu!");
                    }
                } catch (Exception $e) {
                    curActivity.dlg.ErrorDialog($e.getMessage());
                }
                // Reached after a successful save, a failed save or an exception, so the dialog
                // closes in all of these cases. Only the missing-stock case above keeps it open.
                dialog.dismiss();
            });

            dialog.show();

        } catch (Exception $e){
            curActivity.dlg.ErrorDialog($e.getMessage());
        }
    }
    /**
     * Opens the stock picker with the session user code and SELECTABLE=true. A picked item comes
     * back to launchActivity as an STKMASTER extra and is turned into a new quick-scan item there.
     */
    protected void SelectStock() {
        CloseActions();
        Intent $intent = new Intent(curActivity, SelectStockActivity.class);
        $intent.putExtra("USERCODE", session.USERCODE);
        $intent.putExtra("SELECTABLE", true);
        launchActivity.launch($intent);

    }
    /**
     * Registered in a field initializer, so registration happens while the activity is being
     * constructed, before it is started, as the Activity Result API requires. One handler serves
     * the stock view, sub-menu and stock picker screens. Results other than RESULT_OK, and results
     * with no data intent, are ignored.
     */
    protected final ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent $intent = result.getData();
                        if ($intent != null) {
                            Bundle $bundle = $intent.getExtras();
                            String Status = "";
                            String MSG = "";
                            if ($bundle != null) {
                                // Status and message default to empty strings. When both keys are
                                // present, "MSG" overrides "Message".
                                if ($bundle.containsKey("Status")) {
                                    Status = $bundle.getString("Status");
                                }

                                if ($bundle.containsKey("Message")) {
                                    MSG = $bundle.getString("Message");
                                }

                                if ($bundle.containsKey("MSG")) {
                                    MSG = $bundle.getString("MSG");
                                }
                            }
                            // Status "0" is success, "1" is failure with a message, and "XX" is
                            // passed on to this screen's caller. Any other value, including the
                            // empty default, does nothing.
                            switch (Objects.requireNonNull(Status).trim()) {
                                case "0":
                                    if (!Objects.requireNonNull(MSG).isEmpty()) {
                                        curActivity.dlg.SuccessDialog(MSG);
                                    }

                                    // Reaching case "0" means the bundle was non-null, because
                                    // Status stays empty without one. A returned STKMASTER becomes
                                    // a new stock-type item with quantity 1, no menu code, and the
                                    // stock description used as both description and short name.
                                    if ($bundle.containsKey("STKMASTER")) {
                                        STKMaster $STK = (STKMaster) $bundle.get("STKMASTER");
                                        if ($STK != null) {
                                            STKQuickScan $doc = new STKQuickScan();
                                            $doc.CO = GENESIS.CurrentProfile.CO;
                                            $doc.BRANCH = GENESIS.CurrentProfile.BRANCH;
                                            $doc.STOCKCODE = $STK.STOCKCODE;
                                            $doc.LINKCODE = $STK.LINKCODE;
                                            $doc.DESCRIPTION1 = $STK.DESCRIPTION1;
                                            $doc.ShortName = $STK.DESCRIPTION1;
                                            $doc.QUANTITY=1;
                                            $doc.MENUCODE="";
                                            $doc.ITEMTYPE="S";

                                            // The next free sequence is assigned when the new
                                            // object's BUTTONSEQ is zero or below. As with manual
                                            // saves, this is the last sequence for the profile
                                            // plus one.
                                            if ($doc.BUTTONSEQ<=0){
                                                $doc.BUTTONSEQ=myDB.LAST_STKQuickScan_SEQ(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"");
                                                $doc.BUTTONSEQ+=1;
                                            }
                                            if(myDB.updateSTKQuickScan($doc)){
                                                mDB.createAppTrigger($doc.CO,$doc.BRANCH,"STKQCKMENU",
                                                        "UPDATE","","",
                                                        $doc.STOCKCODE,$doc.LINKCODE,$doc.MENUCODE,
                                                        "","");


                                                RefreshMethod(last_page);
                                            }else{
                                                curActivity.dlg.ErrorDialog("Whoops, Failed To Save Quick Menu!");
                                            }

                                        }
                                    }

                                    break;
                                case "1":

                                    if (!Objects.requireNonNull(MSG).isEmpty()) {
                                        curActivity.dlg.ErrorDialog(MSG);
                                    }
                                    break;
                                case "XX":
                                    // Passes "XX" with an empty message back to whoever started
                                    // this screen, then closes it, so a chain of screens can close
                                    // together.
                                    Intent data = new Intent();
                                    data.putExtra("Status", "XX");
                                    data.putExtra("Message", "");
                                    curActivity.setResult(RESULT_OK, data);
                                    curActivity.finish();
                                    break;
                            }
                        }
                    }

                }
            });

    /**
     * Each database is closed in its own try with a null check. A failure closing one does not
     * skip the other, and a create that failed partway in onCreate leaves nothing to close.
     */
    void CloseAllDB(){
        try{
            if(mDB != null)
            mDB.close();
        }catch(Exception e){
            e.fillInStackTrace();
        }
        try{
            if(myDB != null)
                myDB.close();
        }catch(Exception e){
            e.fillInStackTrace();
        }
    }

    /**
     * The order matters here. dlg must exist before any status or error dialog, and both databases
     * and the session must exist before loadMain_Controls starts the first RefreshMethod and wires
     * actions that use them. The "Please wait..." status stays up until that first refresh's
     * onNext clears it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_menus);
        try {
            curActivity = this;
            this.Binding();
            curActivity.setTitle("Quick Menu");
            curActivity.dlg = new DialogUtils(curActivity);

            myDB = new stockDB(curActivity);
            mDB = new hubDB(curActivity);
            session =  new LOCAL_SESSION(this);

            curActivity.dlg.StatusView(true, "Please wait...");
            loadHeader_Controls();
            loadEmpty_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
        }
    }
    @Override
    public void onBackPressed() {
        Out();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // Databases are closed only when the activity is destroyed, so they stay open across pause
        // and resume.
        super.onDestroy();
        CloseAllDB();
    }
}
