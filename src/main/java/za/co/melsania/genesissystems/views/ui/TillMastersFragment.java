/*
 * Lists, adds, edits, closes, prints, imports and exports POS till master records for the current
 * profile's company and branch. onCreateView sets up the dialog helper, both databases and the
 * printer first, then builds the views; loadMain_Controls ends by loading page 1 through
 * RefreshMethod. Each list load, import, export, save and report build runs inside an RxJava
 * Observable.fromCallable on an I/O thread, and its result is handled on the main thread. Results
 * pass back as a SparseArray<String> with a code at key 0 ("0" means success) and a message at key
 * 1. The search text, the last loaded page and the printer settings are kept in fields, so later
 * refreshes and prints reuse them.
 */
package za.co.melsania.genesissystems.views.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.control.printers.MyPrinter;
import za.co.melsania.genesissystems.model.POSPayout;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.SysBranch;
import za.co.melsania.genesissystems.views.TillHistoryActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerTenderTypeAdapter;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerTillMasterAdapter;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * Holds its state in fields filled by onCreateView. The list, pager, footer and empty view are
 * rebuilt on every RefreshMethod call; the search text and last page stay in fields between calls.
 */
public class TillMastersFragment extends Fragment {
    /**
     * The host activity, cast to MyAppActivity in onCreateView. Its dlg field gives the status
     * overlay and the success and error dialogs that every action here uses.
     */
    private MyAppActivity curActivity;
    /**
     * Local database that holds the till masters. It does the searching, paging, saving, CSV
     * export and branch lookup. After each search, ShowPagination reads its PAGE_NUM and
     * TOTAL_PAGES fields.
     */
    hubDB myDB;
    /**
     * Second database, used here only to fetch the payouts printed on a till report.
     */
    documentDB DOCDB;
    TextView txtFooter;
    /**
     * Cut-the-receipt prompt. Each successful print builds a new dialog and stores it here, and
     * the dismiss lambdas read this field.
     */
    GenesisDialog dialog_view;
    private FloatingActionMenu vwActions;
    private RecyclerView listDoc;
    /**
     * Replaced with a new adapter on every RefreshMethod result, so it always wraps the most
     * recently loaded page.
     */
    RecyclerTillMasterAdapter objAdapter;
    private LinearLayout vwPager;
    private TextInputEditText edtWords;
    private TextView MessageEmpty;
    private View EmptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created in onCreateView and released with closeAll in onDestroy. It both builds the till
     * report text and sends it to the device.
     */
    private MyPrinter myPrinter;
    /**
     * True when system setting 40 equals "Y", ignoring case. After any successful print, the user
     * is then told to cut the receipt.
     */
    private boolean ASK_TO_CUT_SLIP;
    /**
     * Page of the most recent RefreshMethod call. Swipe-to-refresh, a successful save and a till
     * close reload this page instead of page 1.
     */
    int last_page = 1;
    /**
     * Rows per page passed to searchPOSTillMasters.
     */
    final int page_max = 10;
    /**
     * Current search text. Enter or search on the keyboard sets it, and so does the on-screen
     * keyboard. Every RefreshMethod call reads it.
     */
    String query = "";
    /**
     * Printer type from system setting 30, compared upper-cased in PrintingTIllReport. If it stays
     * empty, printing shows "Please Setup Printer!!".
     */
    private String PRINTER_DEVICE = "";

    /**
     * Registered as a field initializer because the AndroidX result API must be registered before
     * the fragment is started. It handles whatever TillHistoryActivity returns from
     * onHistoryClick.
     */
    protected final ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Cancelled or failed returns are ignored entirely, and so is a RESULT_OK with
                    // no data intent.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            // All three start empty, so a reply without a "Status" extra matches
                            // no case below and nothing happens.
                            String STATUS = "", MESSAGE = "", TEXT = "";
                            Bundle extras = data.getExtras();
                            if (extras != null) {
                                if (extras.containsKey("Text"))
                                    TEXT = extras.getString("Text");

                                if (extras.containsKey("Status"))
                                    STATUS = extras.getString("Status");

                                if (extras.containsKey("Message"))
                                    MESSAGE = extras.getString("Message");

                                // "MSG" is checked after "Message", so when a reply carries both
                                // keys, the "MSG" value is the one shown.
                                if (extras.containsKey("MSG"))
                                    MESSAGE = extras.getString("MSG");
                            }
                            // getString returns null when a key is present but holds null.
                            // requireNonNull then throws here rather than letting a null reach the
                            // switch.
                            switch (Objects.requireNonNull(STATUS).trim()) {
                                // Status "0" means success. An empty message shows no dialog at
                                // all.
                                case "0":
                                    if (!Objects.requireNonNull(MESSAGE).isEmpty())
                                        curActivity.dlg.SuccessDialog(MESSAGE);
                                    break;
                                // "XX" is passed upward: the host activity itself finishes with
                                // RESULT_OK and Status "XX". Whatever launched the host sees the
                                // same signal.
                                case "XX": {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("Status", "XX");
                                    returnIntent.putExtra("Message", "");
                                    curActivity.setResult(Activity.RESULT_OK, returnIntent);
                                    curActivity.finish();
                                }
                                break;
                                // Status "1" shows the message as an error, and again only when it
                                // is not empty.
                                case "1":
                                    if (!Objects.requireNonNull(MESSAGE).isEmpty())
                                        curActivity.dlg.ErrorDialog(MESSAGE);
                                    break;
                            }
                        }
                    }
                }
            });

    public TillMastersFragment() {
        // Required empty public constructor
    }

    /**
     * Pops the parent fragment manager's back stack, which leaves this screen. It is wired to the
     * power button in the header.
     */
    void Out() {
        getParentFragmentManager().popBackStack();
    }

    void loadHeader_Controls(View view) {
        ImageView btnPower = view.findViewById(R.id.btnPower);
        TextView txtHeader = view.findViewById(R.id.txtHeader);
        // onCreateView sets the activity title to "Till Masters" before calling this method. The
        // title goes through fromHtml because other titles may carry markup.
        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));
        btnPower.setOnClickListener(view1 -> Out());
    }

    /**
     * Keeps references to the empty-state view and its text. ShowRecords uses them to swap between
     * the list and the message.
     */
    void loadEmpty_Controls(View view) {
        EmptyView = view.findViewById(R.id.EmptyForm);
        MessageEmpty = view.findViewById(R.id.txtEmpty);
    }

    /**
     * Wires the list, drag handling, pull-to-refresh, action buttons and search box, then loads
     * page 1. Any exception during setup is shown as a long "Window Error" toast and does not
     * crash the view.
     */
    void loadMain_Controls(View view) {
        try {
            vwActions = view.findViewById(R.id.vwActions);
            FloatingActionButton btnNew = view.findViewById(R.id.subNew);
            FloatingActionButton btnImport = view.findViewById(R.id.subImport);
            FloatingActionButton btnExportCsv = view.findViewById(R.id.subExportCSV);
            edtWords = view.findViewById(R.id.edtWords);
            listDoc = view.findViewById(R.id.lstEvents);
            swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
            vwPager = view.findViewById(R.id.pagePager);
            txtFooter = view.findViewById(R.id.txtFooter);

            listDoc.setLayoutManager(new LinearLayoutManager(getContext()));
            listDoc.setItemAnimator(new DefaultItemAnimator());
            // Rows can be dragged but not swiped. The swipe flags passed to makeMovementFlags are
            // 0, so onSwiped is never triggered.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
                //defines the enabled move directions in each state (idle, swiping, dragging).
                @Override
                public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    // Only vertical drag directions are enabled, which suits a single-column
                    // vertical list.
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    // Both positions are the adapter positions at the moment of the move. A drag
                    // across several rows arrives as a series of one-step moves.
                    int fromPosition = viewHolder.getAdapterPosition();
                    int toPosition = target.getAdapterPosition();
                    // only neighbouring items may be swapped
                    if (Math.abs(fromPosition - toPosition) == 1) {
                        ((RecyclerTillMasterAdapter) Objects.requireNonNull(recyclerView.getAdapter())).swapItems(fromPosition, toPosition);
                        // Returning true tells ItemTouchHelper the move happened, so the dragged
                        // holder keeps following the finger. For a non-neighbour target the method
                        // returns false and the row stays where it was.
                        return true;
                    }
                    return false;
                }

                @Override
                public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    super.clearView(recyclerView, viewHolder);
                    // Resets the row's opacity when the drag ends, so a row faded during the drag
                    // does not stay faded.
                    viewHolder.itemView.setAlpha(1.0f);
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                }
            });
            itemTouchHelper.attachToRecyclerView(listDoc);

            // Stops the pull spinner at once. RefreshMethod then shows its own "Loading
            // Records..." overlay and reloads the page that was last shown.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                swipeRefreshLayout.setRefreshing(false);
                RefreshMethod(last_page);
            });
            // Passing null to EditItem opens the dialog in "New Till Master" mode.
            btnNew.setOnClickListener(view1 -> EditItem(null));
            btnImport.setOnClickListener(view1 -> actImportRecord());
            btnExportCsv.setOnClickListener(view1 -> actExportCSVRecord());
            edtWords.setOnKeyListener((view1, keyCode, event) -> {
                // Reacts only to ACTION_DOWN. One press of Enter, numpad Enter or Search therefore
                // runs one search instead of two.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                    // A new search always starts again from page 1, because the old page number
                    // may not exist in the filtered results.
                    RefreshMethod(1);
                    // Returning true consumes the key, so the Enter key does not also add a
                    // newline or move focus.
                    return true;
                }
                return false;
            });
            // query is a field, so the box shows the last search again when the view is rebuilt
            // while the same fragment instance lives on.
            edtWords.setText(query);
            edtWords.setOnClickListener(view1 -> {
                try {
                    // Opens the app's full on-screen keyboard. Its callback gives a code at key 0,
                    // a message at key 1 and the typed value at key 2.
                    Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> result) {
                            String CODE = Utils.Number_Map_String(result, 0);
                            String MESSAGE = Utils.Number_Map_String(result, 1);
                            String VALUE = Utils.Number_Map_String(result, 2);
                            // Only code "0" applies the typed text and reloads page 1. Any other
                            // code shows the keyboard's message as an error and leaves the query
                            // unchanged.
                            if (CODE.equalsIgnoreCase("0")) {
                                edtWords.setText(VALUE);
                                query = VALUE;
                                RefreshMethod(1);
                                edtWords.requestFocus();
                            } else {
                                curActivity.dlg.ErrorDialog(MESSAGE);
                            }
                        }

                        @Override
                        public void onActionError(Throwable throwable) {
                            curActivity.dlg.ErrorDialog(throwable.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            // First load of the list, page 1 with the current query. It needs myDB and
            // curActivity.dlg, so onCreateView must set them before calling this method.
            RefreshMethod(1);
            edtWords.requestFocus();
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(getContext(), "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Collapses the floating action menu with animation. Each menu action calls this first, so the
     * menu does not stay open over the dialog or overlay it starts.
     */
    void CloseActions() {
        vwActions.close(true);
    }

    /**
     * Pulls the branch's till masters from the server with a SQL query and saves each row into
     * myDB. Progress text and the final success or error dialog are shown through curActivity.dlg.
     */
    void actImportRecord() {
        CloseActions();
        try {
            curActivity.dlg.StatusView(true, "Please wait...");
            // The callable never throws. Every outcome, including exceptions, is packed into
            // resultMap, so onNext receives failures too.
            Observable.fromCallable(() -> {
                SparseArray<String> resultMap = new SparseArray<>();
                try {
                    // Without a current profile there is no company or branch to import for, so
                    // the code falls through to error E-0006.
                    if (GENESIS.CurrentProfile != null) {
                        // The previous API_LICENSE_SKIP value is saved. It is set to "Y" for the
                        // query and restored after the result has been processed.
                        String SKIP_LICENSE = GENESIS.API_LICENSE_SKIP;
                        GENESIS.API_LICENSE_SKIP = "Y";
                        // CO and BRANCH are upper-cased before they go into the WHERE clause and
                        // onto records that lack a company.
                        String CO = GENESIS.CurrentProfile.CO.toUpperCase();
                        String Branch = GENESIS.CurrentProfile.BRANCH.toUpperCase();
                        StringBuilder ERROR_MAP = new StringBuilder();
                        StringBuilder SUCCESS_MAP = new StringBuilder();
                        curActivity.dlg.StatusView(true, "Importing <strong>Till Masters</strong>...");

                        // Selects every till master column from POSTillMaster with NOLOCK.
                        // JSONObjectConvert.JSON2TILL maps each returned row back into a
                        // POSTillMaster.
                        StringBuilder processSQL = new StringBuilder();
                        processSQL.append("SELECT [RECID], [CO], [BRANCH], [TILLNO], [CASHUPNO], [NAME], [STATUS],");
                        processSQL.append(" [DOCPREFIX], [OPENFLOAT], [CLOSEFLOAT], [CASH], [CHEQUES], [CREDITCARDS], [VOUCHERS], [TRANSFERS],");
                        processSQL.append(" [TENDERAMOUNT1], [TENDERAMOUNT2], [TENDERAMOUNT3], [TENDERAMOUNT4], [CASHCOUNT], [CHEQUESCOUNT],");
                        processSQL.append(" [CREDITCARDSCOUNT], [VOUCHERSCOUNT], [TRANSFERSCOUNT], [TENDER1COUNT], [TENDER2COUNT], [TENDER3COUNT],");
                        processSQL.append(" [TENDER4COUNT], [TENDERCODE1], [TENDERCODE2], [TENDERCODE3], [TENDERCODE4], [PICKUPS], [PAYOUTS],");
                        processSQL.append(" [LASTCASHUPDATE], [LASTCASHUPTIME], [LASTTXTP], [LASTDOCNO], [DTODATE], [DTOTIME], [DTOUSER],");
                        processSQL.append(" [DTOMACID], [TILLMESSAGE], [SEALNO], [SEALSECURITY], [DEFAULTFLOAT], [VOIDCOUNT], [ROUNDINGUP],");
                        processSQL.append(" [ROUNDINGDOWN], [CASHCOUNTGROSS], [UNLOCKKEY], [RELIEFTILL], [TENDERFORM1], [TENDERFORM2],");
                        processSQL.append(" [TENDERFORM3], [TENDERFORM4], [MANDISCOUNT], [MANTOTAL], [RETURNTILL], [RETURNVOUCHERS], [ADMINTILL],");
                        processSQL.append(" [UNDEROVER], [SYSLOCK], [DEFAULTNAME], [PARKSALESONLY], [EXPRESSTILL], [EXPRESSSTATUS], [TELLERTILL], [EXPRESSCALLTIME], [EXPRESSCALLTILL],");
                        processSQL.append(" [WALLETS], [WALLETSCOUNT], [WALLETKEY], [WALLETPIN], [COFTILLNO], [OFFLINETILL], [CASHIERID], [CASHDEVICE], [PARKSALESMAXLIMIT],");
                        processSQL.append(" [CCYAMOUNT1], [CCYAMOUNT2], [CCYAMOUNT3], [CCYAMOUNT4], [CCYAMOUNT5], [CCYCOUNT1], [CCYCOUNT2], [CCYCOUNT3], [CCYCOUNT4], [CCYCOUNT5],");
                        processSQL.append(" [CCYCODE1], [CCYCODE2], [CCYCODE3], [CCYCODE4], [CCYCODE5], [ENDPOINTURL], [BIOID], [OTLLICKEY] ");
                        processSQL.append(" FROM [POSTillMaster] WITH(NOLOCK) ");
                        // The filter is added only when both CO and BRANCH are non-empty. If
                        // either is empty, the query returns every till in the table.
                        if (!CO.isEmpty() && !Branch.isEmpty()) {
                            processSQL.append(" WHERE ");
                            // Both values are wrapped by Utils.QuotedStr before they are appended
                            // to the SQL text.
                            processSQL.append("[CO]=").append(Utils.QuotedStr(CO));
                            processSQL.append(" AND [BRANCH]=").append(Utils.QuotedStr(Branch));
                            processSQL.append(" ");
                        }

                        // A null result adds nothing to either map, so the import then reports
                        // "Done, Noting Found To Imported".
                        JsonObject Rslt = GENESIS.connection.GetSQLResultJson(processSQL.toString(), "T");
                        if (Rslt != null) {
                            // Only a CODE of "0" counts as success, ignoring case. Otherwise the
                            // server's MESSAGE becomes the whole error text.
                            if (Utils.JSON_String(Rslt, "CODE").equalsIgnoreCase("0")) {
                                // A successful reply whose RESULT is not a JSON array is treated
                                // as having nothing to import.
                                if (Rslt.get("RESULT") instanceof JsonArray) {
                                    JsonArray data = Rslt.getAsJsonArray("RESULT");
                                    for (int i = 0; i < data.size(); i++) {
                                        JsonObject json_array = data.get(i).getAsJsonObject();
                                        if (json_array != null) {
                                            POSTillMaster record = JSONObjectConvert.JSON2TILL(json_array);
                                            // Rows without a till number are skipped and never
                                            // saved.
                                            if (!record.TILLNO.isEmpty()) {
                                                // A row with no company gets the profile's CO and
                                                // BRANCH, so it is stored under this branch. A row
                                                // that has a company keeps its own Branch too.
                                                if (record.CO.isEmpty()) {
                                                    record.CO = CO;
                                                    record.Branch = Branch;
                                                }
                                                // A failed local save does not stop the loop. Each
                                                // failure adds one line, with the name and till
                                                // number, to ERROR_MAP.
                                                if (!myDB.updatePOSTillMaster(record)) {
                                                    ERROR_MAP.append("Failed Local Save <strong>").append(record.NAME).append("(").append(record.TILLNO).append(")").append("</strong>!<br/>");
                                                }
                                            }
                                        }
                                    }
                                    // Written once after the loop. The count is the size of the
                                    // returned array, so rows skipped for an empty TILLNO, or
                                    // whose save failed, are still counted. For example, 5 rows
                                    // with 1 failure reports 5 imported and also gives an error.
                                    SUCCESS_MAP.append("Till Masters <strong>").append(data.size()).append("</strong> Imported!<br/>");

                                }
                            } else {
                                ERROR_MAP.append(Utils.JSON_String(Rslt, "MESSAGE"));
                            }
                        }

                        GENESIS.API_LICENSE_SKIP = SKIP_LICENSE;

                        // One or more failed saves make the whole import code "X", and only the
                        // error list is shown. Code "0" comes only with an empty ERROR_MAP.
                        if (ERROR_MAP.toString().isEmpty()) {
                            resultMap.put(0, "0");
                            if (SUCCESS_MAP.toString().isEmpty()) {
                                resultMap.put(1, "Done, Noting Found To Imported");
                            } else {
                                resultMap.put(1, SUCCESS_MAP.toString());
                            }
                        } else {
                            resultMap.put(0, "X");
                            resultMap.put(1, ERROR_MAP.toString());
                        }
                    } else {
                        resultMap.put(0, "E-0006");
                        resultMap.put(1, "Sorry, App is Not Registered!");
                    }
                } catch (Exception e) {
                    // Any exception becomes code E-0006 with the exception text, and an empty key
                    // 2 for the shared result layout.
                    e.fillInStackTrace();
                    resultMap.put(0, "E-0006");
                    resultMap.put(1, e.getMessage());
                    resultMap.put(2, "");
                }
                return resultMap;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(SparseArray<String> result) {
                    try {
                        // The overlay is hidden before the code is checked, so it is cleared on
                        // both success and failure.
                        curActivity.dlg.StatusView(false, "");
                        String CODE = Utils.Number_Map_String(result, 0);
                        String MESSAGE = Utils.Number_Map_String(result, 1);
                        if (!CODE.isEmpty()) {
                            if (CODE.equalsIgnoreCase("0")) {

                                // The list reloads from page 1 whether the success dialog closes
                                // normally or fails, so newly imported tills show up either way.
                                curActivity.dlg.SuccessDialog(MESSAGE, new DialogUtils.DialogListenerCallback() {
                                    @Override
                                    public void onError(Throwable e) {
                                        RefreshMethod(1);
                                    }

                                    @Override
                                    public void onClose() {
                                        RefreshMethod(1);
                                    }
                                });
                            } else {
                                curActivity.dlg.ErrorDialog(MESSAGE);
                            }
                        } else {
                            // An empty code means the result map had no key 0. The message,
                            // possibly empty, is then shown as an error.
                            curActivity.dlg.ErrorDialog(MESSAGE);
                        }
                    } catch (Exception e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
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
     * Storage permission is only checked below Android 11 (API level 30). From that level up, this
     * method returns true without looking at the grant.
     */
    private boolean hasFilePermission() {
        int locationperm = ContextCompat.checkSelfPermission(curActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || locationperm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes the branch's till masters to a CSV file. On success it opens GENESIS.EXPORTS_DIR, and
     * it asks for storage permission first where that is needed.
     */
    void actExportCSVRecord() {
        CloseActions();
        try {
            String[] requestForQuery = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            // Without permission, the code requests both storage permissions with request code 1
            // and returns. The export does not resume by itself; the user has to start it again.
            if (!hasFilePermission()) {
                Toast.makeText(curActivity, "[FILE] Permission Required", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(curActivity, requestForQuery, 1);
                return;
            }

            curActivity.dlg.StatusView(true, "Please wait...");
            Observable.fromCallable(() -> {
                SparseArray<String> resultMap = new SparseArray<>();
                try {
                    // Exports with an empty column list, an empty filter and 1000 as the last
                    // argument. The returned SparseArray follows the same code and message layout
                    // that onNext reads.
                    return myDB.exportPOSTillMastersToCSV(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, new String[]{}, "", 1000);
                } catch (Exception e) {
                    e.fillInStackTrace();
                    resultMap.put(0, "E-0006");
                    resultMap.put(1, e.getMessage());
                    resultMap.put(2, "");
                }
                // Reached only after an exception, and then carries code E-0006 with the exception
                // message.
                return resultMap;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(SparseArray<String> result) {
                    try {
                        curActivity.dlg.StatusView(false, "");
                        String CODE = Utils.Number_Map_String(result, 0);
                        String MESSAGE = Utils.Number_Map_String(result, 1);
                        if (!CODE.isEmpty()) {
                            if (CODE.equalsIgnoreCase("0")) {

                                // Closing the success dialog, or a dialog error, opens the exports
                                // folder so the user can find the new file.
                                curActivity.dlg.SuccessDialog(MESSAGE, new DialogUtils.DialogListenerCallback() {
                                    @Override
                                    public void onError(Throwable e) {
                                        Utils.OpenFolder(curActivity, GENESIS.EXPORTS_DIR.getAbsolutePath());
                                    }

                                    @Override
                                    public void onClose() {
                                        Utils.OpenFolder(curActivity, GENESIS.EXPORTS_DIR.getAbsolutePath());
                                    }
                                });
                            } else {
                                curActivity.dlg.ErrorDialog(MESSAGE);
                            }
                        } else {
                            curActivity.dlg.ErrorDialog(MESSAGE);
                        }
                    } catch (Exception e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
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
     * Toggles between the list and the empty-state view. status is true when the loaded page has
     * at least one row. The empty message is set on every call, which keeps it current.
     */
    private void ShowRecords(boolean status) {
        MessageEmpty.setText(Utils.fromHtml("No till masters found!!"));
        if (status) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the page buttons from myDB.PAGE_NUM and myDB.TOTAL_PAGES, read just after
     * searchPOSTillMasters returns. Example with curPage 3 of 6: "<<" (to 1), "2", the
     * accent-styled "3", "4", then ">>" (to 6). With 0 pages the footer shows the row count
     * instead.
     */
    private void ShowPagination(int curPage, List<POSTillMaster> recList) {
        // Any positive page count switches the footer to "page/total" and clears the old buttons
        // before building new ones.
        if (myDB.TOTAL_PAGES > 0) {
            txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
            vwPager.removeAllViews();
            boolean LastUsed;
            int i, L;
            LastUsed = false;
            // Upper bound, not included, for the pages after the current one. curPage + 2
            // therefore allows only curPage + 1; for curPage 3 the loop tries page 4 only.
            L = (curPage + 2);
            LinearLayout.LayoutParams pButtons = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pButtons.setMargins(5, 5, 5, 5);
            Button btn;
            // A single page gets the footer text and no buttons, since there is nowhere else to
            // go.
            if (myDB.TOTAL_PAGES > 0 && myDB.TOTAL_PAGES != 1) {
                if (curPage <= myDB.TOTAL_PAGES) {
                    // On any page after the first, a "<<" button is added that jumps to page 1
                    // through the Integer tag read back in its listener.
                    if (curPage > 1) {
                        btn = new Button(curActivity);
                        btn.setLayoutParams(pButtons);
                        btn.setTag(1);
                        btn.setText("<<");
                        btn.setHint("First Page");
                        btn.setOnClickListener(v -> {
                            RefreshMethod((int) v.getTag());
                        });
                        vwPager.addView(btn);
                        // Runs once, for i = curPage - 1. It adds one button for the previous
                        // page; the i > 0 check keeps page 0 out.
                        for (i = curPage - 1; i < curPage; i++) {
                            if (i > 0) {
                                btn = new Button(curActivity);
                                btn.setLayoutParams(pButtons);
                                btn.setTag(i);
                                btn.setText(String.valueOf(i));
                                btn.setHint("Page " + i);
                                btn.setOnClickListener(v -> {
                                    RefreshMethod((int) v.getTag());
                                });
                                vwPager.addView(btn);
                            }
                        }
                        LastUsed = false;
                    } else {
                        // On page 1 there is nothing before the current page, so no "<<" or
                        // previous button is added.
                        LastUsed = true;
                    }

                    // Whichever branch runs, the current page gets a button styled with
                    // buttonAccent and no click listener, so it marks the page but reloads
                    // nothing.
                    int themeId = R.style.buttonAccent;
                    if (!LastUsed) {
                        btn = new Button(new ContextThemeWrapper(curActivity, themeId), null, themeId);
                        btn.setLayoutParams(pButtons);
                        btn.setTag(curPage);
                        btn.setText(String.valueOf(curPage));
                        btn.setHint("Page " + curPage);
                        vwPager.addView(btn);
                    } else {
                        if (curPage == myDB.TOTAL_PAGES) {
                            btn = new Button(new ContextThemeWrapper(curActivity, themeId), null, themeId);
                            btn.setLayoutParams(pButtons);
                            btn.setTag(curPage);
                            btn.setText(String.valueOf(curPage));
                            btn.setHint("Page " + curPage);
                            vwPager.addView(btn);
                        } else {
                            btn = new Button(new ContextThemeWrapper(curActivity, themeId), null, themeId);
                            btn.setLayoutParams(pButtons);
                            btn.setTag(curPage);
                            btn.setText(String.valueOf(curPage));
                            btn.setHint("Page " + curPage);
                            vwPager.addView(btn);
                        }

                    }

                    // Adds the next page only if it is within TOTAL_PAGES. On the last page
                    // nothing is added here.
                    for (i = curPage + 1; i < L; i++) {
                        if (i <= myDB.TOTAL_PAGES) {
                            btn = new Button(curActivity);
                            btn.setLayoutParams(pButtons);
                            btn.setTag(i);
                            btn.setText(String.valueOf(i));
                            btn.setHint("Page " + i);
                            btn.setOnClickListener(v -> {
                                RefreshMethod((int) v.getTag());
                            });
                            vwPager.addView(btn);
                        }
                    }
                    // A ">>" button tagged with TOTAL_PAGES appears on every page except the last
                    // one.
                    if (curPage < myDB.TOTAL_PAGES) {
                        btn = new Button(curActivity);
                        btn.setLayoutParams(pButtons);
                        btn.setTag(myDB.TOTAL_PAGES);
                        btn.setText(">>");
                        btn.setHint("Last Page");
                        btn.setOnClickListener(v -> {
                            RefreshMethod((int) v.getTag());
                        });
                        vwPager.addView(btn);
                    }
                }
            }
        } else {
            // With no page count from the database, the footer shows how many records this load
            // returned, and no pager is shown.
            txtFooter.setText(Utils.fromHtml("Records <b>" + recList.size() + "</b>"));
            vwPager.removeAllViews();
        }
    }

    /**
     * Loads one page of till masters matching query on an I/O thread. On the main thread it then
     * rebuilds the pager, adapter, row actions and empty view. It records curPage first, so later
     * refreshes return to this page.
     */
    private void RefreshMethod(int curPage) {
        // Stored before the load starts, so a refresh asked for while this load is still running
        // targets the same page.
        last_page = curPage;
        curActivity.dlg.StatusView(true, "Loading Records...");
        Observable.fromCallable(() -> {
            List<POSTillMaster> data = new ArrayList<>();
            try {
                String[] cols = {};
                // An empty cols array is passed together with the current query, page number and
                // page_max.
                return myDB.searchPOSTillMasters(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, cols, query, curPage, page_max);
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            // Reached only if the search throws. The screen then shows the empty view instead of
            // an error dialog.
            return data;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<POSTillMaster>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<POSTillMaster> result) {
                // Hides the "Loading Records..." overlay first, so it is cleared even if building
                // the list throws below.
                curActivity.dlg.StatusView(false, "");
                try {
                    // Runs before the adapter is set, so the page buttons match this load even if
                    // adapter setup fails.
                    ShowPagination(curPage, result);
                    // A fresh adapter is created per load. The row listeners below close over this
                    // load's result list, and p indexes into that list.
                    objAdapter = new RecyclerTillMasterAdapter(true, false, result);
                    listDoc.setAdapter(objAdapter);
                    objAdapter.setOnClickListener(new RecyclerTillMasterAdapter.ClickListener() {
                        @Override
                        public void onItemClick(View v, int p) {

                        }

                        @Override
                        public void onItemLongClick(View v, int p) {

                        }

                        @Override
                        public void onEditClick(View view, int p) {
                            // p is a position within the current page's list, not a position
                            // across all pages.
                            POSTillMaster item = result.get(p);
                            if (item != null) {
                                try {
                                    // Only tills with STATUS "C" open the edit dialog. Tills with
                                    // any other status ignore the edit tap.
                                    if (item.STATUS.equalsIgnoreCase("C")) {
                                        EditItem(item);
                                    }
                                } catch (Exception e) {
                                    curActivity.dlg.ErrorDialog(e.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onHistoryClick(View view, POSTillMaster item) {
                            // The selected till is put in the intent under "POSTILLMASTER". The
                            // reply comes back through the launchActivity callback above.
                            Intent resultIntent = new Intent(curActivity, TillHistoryActivity.class);
                            resultIntent.putExtra("POSTILLMASTER", item);
                            launchActivity.launch(resultIntent);
                        }

                        @Override
                        public void onPrintClick(View view, POSTillMaster item) {
                            // A tap prints the till report without any other change to the till.
                            if (item != null) {
                                PrintingTIllReport(item);
                            }
                        }

                        @Override
                        public void onDeleteClick(View view, int p) {
                            // The delete action closes the till instead of removing it. Tills
                            // already at STATUS "C" are left alone.
                            POSTillMaster item = result.get(p);
                            if (item != null) {
                                try {
                                    if (!item.STATUS.equalsIgnoreCase("C")) {
                                        // PrintingTIllReport only queues the report build on an
                                        // I/O thread and returns. Utils.AutoClose then runs right
                                        // away on the main thread, without waiting for the slip.
                                        PrintingTIllReport(item);
                                        // The result map follows the usual layout: code "0" for
                                        // success, otherwise the message at key 1 is shown as an
                                        // error.
                                        SparseArray<String> resultMap = Utils.AutoClose(item, myDB);
                                        if (Utils.Number_Map_String(resultMap, 0).equalsIgnoreCase("0")) {
                                            // After a successful close, the page that was last
                                            // shown is reloaded so the row's new state appears.
                                            RefreshMethod(last_page);
                                            // Registers one-time background server work under a
                                            // name built from the app id. This is the same call
                                            // made after a successful save in EditItem.
                                            Utils.RegisterOnceServerWork(curActivity, "ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);
                                        } else {
                                            curActivity.dlg.ErrorDialog(Utils.Number_Map_String(resultMap, 1));
                                        }
                                    }
                                } catch (Exception e) {
                                    curActivity.dlg.ErrorDialog(e.getMessage());
                                }
                            }
                        }
                    });
                    // Runs only after the adapter and listeners are in place. An empty page swaps
                    // the list for the "No till masters found!!" view.
                    ShowRecords(!result.isEmpty());
                } catch (Exception e) {
                    // If setting up the page throws, the empty view is shown and the error is
                    // displayed.
                    ShowRecords(false);
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Opens the create or edit dialog. A null item means a new till; otherwise the item's name and
     * number are loaded into the dialog. Saving runs on an I/O thread and refreshes the last page
     * on success.
     */
    void EditItem(POSTillMaster item) {
        try {
            CloseActions();
            GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_edit_till_master);
            TextView title = dialog.findViewById(R.id.title);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            Button button = dialog.findViewById(R.id.button);
            TextInputEditText txtCode = dialog.findViewById(R.id.txtCode);
            TextInputEditText txtDesc = dialog.findViewById(R.id.txtDesc);
            txtCode.setOnClickListener(view -> {
                try {
                    // Opens the numeric keyboard with 3 as its second argument and the field's
                    // hint as its label. The current text is parsed with String2Int as the start
                    // value; code "0" writes the value back into the field.
                    Utils.OpenNumberKeyboard(curActivity, 3, Objects.requireNonNull(txtCode.getHint()).toString(), true, Utils.String2Int(Objects.requireNonNull(txtCode.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> result) {
                            String CODE = Utils.Number_Map_String(result, 0);
                            String MESSAGE = Utils.Number_Map_String(result, 1);
                            String VALUE = Utils.Number_Map_String(result, 2);
                            if (CODE.equalsIgnoreCase("0")) {
                                txtCode.setText(VALUE);
                            } else {
                                curActivity.dlg.ErrorDialog(MESSAGE);
                            }
                        }

                        @Override
                        public void onActionError(Throwable throwable) {
                            curActivity.dlg.ErrorDialog(throwable.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            // The description uses the full keyboard with the same code, message and value
            // callback layout as the search box.
            txtDesc.setOnClickListener(view -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtDesc, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> result) {
                            String CODE = Utils.Number_Map_String(result, 0);
                            String MESSAGE = Utils.Number_Map_String(result, 1);
                            String VALUE = Utils.Number_Map_String(result, 2);
                            if (CODE.equalsIgnoreCase("0")) {
                                txtDesc.setText(VALUE);
                            } else {
                                curActivity.dlg.ErrorDialog(MESSAGE);
                            }
                        }

                        @Override
                        public void onActionError(Throwable throwable) {
                            curActivity.dlg.ErrorDialog(throwable.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            // Closing the dialog saves nothing. Any edits in the fields are dropped.
            btnClose.setOnClickListener(view -> {
                dialog.dismiss();
            });
            // Fields are filled only when editing. A new till starts with both fields blank.
            if (item != null) {
                txtDesc.setText(item.NAME);
                txtCode.setText(item.TILLNO);
            }
            button.setOnClickListener(view -> {
                // The highest till number is read when Save is pressed, not when the dialog opens,
                // so tills added in the meantime are taken into account.
                int LAST_TILL = myDB.LAST_POSTillMaster_TILLNO(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH);
                // When editing, obj is the same object shown in the list, so the fields below are
                // written to the listed item itself before the save runs.
                POSTillMaster obj = item;
                if (item == null) {
                    obj = new POSTillMaster();
                }
                // Company and branch always come from the current profile, even for an existing
                // till.
                obj.CO = GENESIS.CurrentProfile.CO;
                obj.Branch = GENESIS.CurrentProfile.BRANCH;
                obj.NAME = Objects.requireNonNull(txtDesc.getText()).toString();
                obj.DefaultName = Objects.requireNonNull(txtDesc.getText()).toString();
                // Utils.CodeFormat formats the entered code before any check. The auto-number step
                // below runs only if the formatted result is empty.
                obj.TILLNO = Utils.CodeFormat(Objects.requireNonNull(txtCode.getText()).toString());
                // A blank till number gets the next free number after LAST_TILL. When no tills
                // exist, LAST_TILL is 0 and is raised to 100, so the first till gets 101. If 101
                // already exists, checkTillNoExist sends the loop on to 102.
                if (obj.TILLNO.isEmpty()) {
                    if (LAST_TILL == 0) {
                        LAST_TILL = 100;
                    }
                    do {
                        LAST_TILL += 1;
                    } while (myDB.checkTillNoExist(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, String.valueOf(LAST_TILL)));
                    if (LAST_TILL > 0) {
                        obj.TILLNO = String.valueOf(LAST_TILL);
                    }
                }
                // Both checks return before anything is saved. The dialog stays open so the user
                // can fix the field.
                if (obj.TILLNO.isEmpty()) {
                    curActivity.dlg.ErrorDialog("Till Number Missing!");
                    return;
                }
                if (obj.NAME.isEmpty()) {
                    curActivity.dlg.ErrorDialog("Till Name Missing!");
                    return;
                }
                // A till with no status gets "C". That is the status the list allows to be edited
                // and that onDeleteClick skips.
                if (obj.STATUS.isEmpty()) {
                    obj.STATUS = "C";
                }
                // Only a brand-new till gets these flag defaults: every flag "N" except
                // OFFLINETILL, which is "Y". An existing till keeps its stored flags.
                if (item == null) {
                    obj.ExpressTill = "N";
                    obj.SysLock = "N";
                    obj.AdminTill = "N";
                    obj.RETURNTILL = "N";
                    obj.RETURNVOUCHERS = "N";
                    obj.ParkSalesOnly = "N";
                    obj.TellerTill = "N";
                    obj.RELIEFTILL = "N";
                    obj.CASHDEVICE = "N";
                    obj.OFFLINETILL = "Y";
                }
                curActivity.dlg.StatusView(true, "Please Wait...");
                // A final copy of obj for the lambda below, since obj itself is reassigned above
                // and cannot be captured.
                POSTillMaster finalObj = obj;
                Observable.fromCallable(() -> {
                    SparseArray<String> resultMap = new SparseArray<>();
                    try {
                        // An app trigger of type "TILL"/"UPDATE", carrying the till number and
                        // RecID, is created only after updatePOSTillMaster succeeds.
                        if (myDB.updatePOSTillMaster(finalObj)) {
                            myDB.createAppTrigger(finalObj.CO,
                                    finalObj.Branch,
                                    "TILL", "UPDATE",
                                    "",
                                    finalObj.TILLNO,
                                    "",
                                    "",
                                    "",
                                    String.valueOf(finalObj.RecID),
                                    "");
                            resultMap.append(0, "0");
                            resultMap.append(1, "Done");
                        } else {
                            // Both a failed save and an exception report code "EX", which onNext
                            // shows as an error dialog.
                            resultMap.append(0, "EX");
                            resultMap.append(1, "Failed To Update Till Master!");
                        }
                    } catch (Exception e) {
                        resultMap.append(0, "EX");
                        resultMap.append(1, e.getMessage());
                    }
                    return resultMap;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        curActivity.dlg.StatusView(false, "");
                        try {
                            String CODE = Utils.Number_Map_String(result, 0);
                            String MESSAGE = Utils.Number_Map_String(result, 1);
                            if (!CODE.isEmpty()) {
                                if (CODE.equalsIgnoreCase("0")) {
                                    //Let's refresh current list here!!
                                    try {
                                        // On success the page last shown is reloaded and one-time
                                        // server work is registered. Any exception here is
                                        // swallowed, because the save itself already succeeded.
                                        RefreshMethod(last_page);
                                        Utils.RegisterOnceServerWork(curActivity, "ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                } else {
                                    curActivity.dlg.ErrorDialog(MESSAGE);
                                }
                            } else {
                                curActivity.dlg.ErrorDialog(MESSAGE);
                            }
                        } catch (Exception e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
                // The dialog is dismissed as soon as the save has been queued. Any save error
                // appears later as a separate dialog.
                dialog.dismiss();
            });
            // The title shows the till number when editing, and "New Till Master" for a new till.
            if (item != null) {
                title.setText(Utils.fromHtml("Edit Till Master: " + item.TILLNO));
            } else {
                title.setText(Utils.fromHtml("New Till Master"));
            }
            dialog.show();
        } catch (Exception ex) {
            // Hides any overlay left showing when building the dialog fails, then shows the error.
            curActivity.dlg.StatusView(false, "");
            curActivity.dlg.ErrorDialog(ex.getMessage());
        }
    }

    /*Printer*/
    private void PrintingTIllReport(POSTillMaster item) {
        // Builds a till report on an I/O thread, then sends it to the device type in
        // PRINTER_DEVICE on the main thread. The overlay is hidden when the result arrives,
        // whether or not anything prints.
        curActivity.dlg.StatusView(true, "Printing Till Report...");
        Observable.fromCallable(() -> {
            // An empty builder is returned when item is null or the build throws. onNext treats
            // empty text as nothing to print, and shows no error.
            StringBuilder slip1 = new StringBuilder();
            try {
                if (item != null) {
                    // The branch record and the payouts go into the report together with the till
                    // itself.
                    SysBranch SYSBRANCH = myDB.getSysBranch(item.CO, item.Branch);
                    // Payouts are selected by company, branch, till number and cash-up number. An
                    // empty map, an empty string and 0, 0 are passed for the remaining arguments.
                    List<POSPayout> POSPAYOUTS = DOCDB.searchPOSPayouts(item.CO, item.Branch, item.TILLNO, item.CASHUPNO, new HashMap<>(), "", 0, 0);
                    return myPrinter.MyTillReport(myDB, item, SYSBRANCH, POSPAYOUTS);
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            return slip1;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<StringBuilder>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull StringBuilder COF_SLIP) {
                curActivity.dlg.StatusView(false, "");
                if (COF_SLIP != null) {
                    try {
                        if (!COF_SLIP.toString().isEmpty()) {
                            // PRINTER_DEVICE is upper-cased, so "usb" and "USB" both reach the USB
                            // branch. Each device branch reads code "0" at key 0 of the printer's
                            // result as success.
                            switch (PRINTER_DEVICE.toUpperCase()) {
                                case "USB": {
                                    // Sends the report text to the USB printer with an empty first
                                    // argument.
                                    SparseArray<String> resultMap = myPrinter.printUsb("", COF_SLIP.toString());
                                    if (Utils.Number_Map_String(resultMap, 0).equalsIgnoreCase("0")) {
                                        // After a successful print, and only when setting 40 is
                                        // "Y", a one-button dialog asks the user to cut the
                                        // receipt.
                                        if (ASK_TO_CUT_SLIP) {
                                            // A new dialog replaces whatever dialog_view held
                                            // before. Both dismiss lambdas read the field, so they
                                            // close the dialog just built.
                                            dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                            dialog_view.setContentView(R.layout.dialog_icon_button1);
                                            TextView txtContents = dialog_view.findViewById(R.id.message);
                                            TextView title = dialog_view.findViewById(R.id.title);
                                            ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                            Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                            btnYes.setText("[OK]");

                                            // if button is clicked, close the custom dialog
                                            btnClose.setOnClickListener(view -> dialog_view.dismiss());
                                            btnYes.setOnClickListener(view -> dialog_view.dismiss());
                                            title.setText(Html.fromHtml("Receipt!!"));
                                            txtContents.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                            //object to handle what happen when we dismiss the dialog
                                            dialog_view.setOnDismissListener(dialog -> {

                                            });
                                            dialog_view.show(); //let's show our dialog
                                        }
                                    } else {
                                        // The printer's message at key 1 is joined directly after
                                        // "Oops", and the dialog's callbacks do nothing.
                                        curActivity.dlg.ErrorDialog("Oops" + Utils.Number_Map_String(resultMap, 1), new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onClose() {

                                            }
                                        });
                                    }
                                }
                                break;
                                case "BT": {
                                    // Bluetooth takes raw bytes. getBytes without a charset uses
                                    // the platform default encoding.
                                    byte[] data = COF_SLIP.toString().getBytes();
                                    SparseArray<String> resultMap = myPrinter.BTPrintData(data);
                                    if (Utils.Number_Map_String(resultMap, 0).equalsIgnoreCase("0")) {
                                        if (ASK_TO_CUT_SLIP) {
                                            dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                            dialog_view.setContentView(R.layout.dialog_icon_button1);
                                            TextView txtContents = dialog_view.findViewById(R.id.message);
                                            TextView title = dialog_view.findViewById(R.id.title);
                                            ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                            Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                            btnYes.setText("[OK]");

                                            // if button is clicked, close the custom dialog
                                            btnClose.setOnClickListener(view -> dialog_view.dismiss());
                                            btnYes.setOnClickListener(view -> dialog_view.dismiss());
                                            title.setText(Html.fromHtml("Receipt!!"));
                                            txtContents.setText(Html.fromHtml("Please Cut The Receipt!!"));

                                            //object to handle what happen when we dismiss the dialog
                                            dialog_view.setOnDismissListener(dialog -> {
                                            });
                                            dialog_view.show(); //let's show our dialog
                                        }
                                    } else {
                                        curActivity.dlg.ErrorDialog("Oops" + Utils.Number_Map_String(resultMap, 1), new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onClose() {

                                            }
                                        });
                                    }
                                }
                                break;
                                case "SUNMI": {
                                    // The SUNMI branch sends the report text through
                                    // Print_woyou_raw.
                                    SparseArray<String> resultMap = myPrinter.Print_woyou_raw(COF_SLIP.toString());
                                    if (Utils.Number_Map_String(resultMap, 0).equalsIgnoreCase("0")) {
                                        if (ASK_TO_CUT_SLIP) {
                                            dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                            dialog_view.setContentView(R.layout.dialog_icon_button1);
                                            TextView txtContents = dialog_view.findViewById(R.id.message);
                                            TextView title = dialog_view.findViewById(R.id.title);
                                            ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                            Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                            btnYes.setText("[OK]");

                                            // if button is clicked, close the custom dialog
                                            btnClose.setOnClickListener(view -> dialog_view.dismiss());
                                            btnYes.setOnClickListener(view -> dialog_view.dismiss());
                                            title.setText(Html.fromHtml("Receipt!!"));
                                            txtContents.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                            //object to handle what happen when we dismiss the dialog
                                            dialog_view.setOnDismissListener(dialog -> {
                                            });
                                            dialog_view.show(); //let's show our dialog
                                        }
                                    } else {
                                        curActivity.dlg.ErrorDialog("Oops" + Utils.Number_Map_String(resultMap, 1), new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onClose() {

                                            }
                                        });
                                    }
                                }
                                break;
                                // Network printers get the report text through Print_Raw_Slip.
                                // This branch sets no dismiss listener on the cut prompt, unlike
                                // the others.
                                case "NET": {
                                    //Networked Printer
                                    SparseArray<String> resultMap = myPrinter.Print_Raw_Slip(COF_SLIP.toString());
                                    if (Utils.Number_Map_String(resultMap, 0).equalsIgnoreCase("0")) {
                                        if (ASK_TO_CUT_SLIP) {
                                            dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                            dialog_view.setContentView(R.layout.dialog_icon_button1);
                                            TextView txtContents = dialog_view.findViewById(R.id.message);
                                            TextView title = dialog_view.findViewById(R.id.title);
                                            ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                            Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                            btnYes.setText("[OK]");

                                            // if button is clicked, close the custom dialog
                                            btnClose.setOnClickListener(view -> dialog_view.dismiss());
                                            btnYes.setOnClickListener(view -> dialog_view.dismiss());
                                            title.setText(Html.fromHtml("Receipt!!"));
                                            txtContents.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                            dialog_view.show(); //let's show our dialog
                                        }
                                    } else {
                                        curActivity.dlg.ErrorDialog("Oops" + Utils.Number_Map_String(resultMap, 1), new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onClose() {

                                            }
                                        });
                                    }
                                }
                                break;
                                case "SERIAL": {
                                    // Serial printers get the report text through printSerial,
                                    // with the same cut prompt and "Oops" error handling.
                                    SparseArray<String> resultMap = myPrinter.printSerial(COF_SLIP.toString());
                                    if (Utils.Number_Map_String(resultMap, 0).equalsIgnoreCase("0")) {
                                        if (ASK_TO_CUT_SLIP) {
                                            dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                                            dialog_view.setContentView(R.layout.dialog_icon_button1);
                                            TextView txtContents = dialog_view.findViewById(R.id.message);
                                            TextView title = dialog_view.findViewById(R.id.title);
                                            ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                            Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                            btnYes.setText("[OK]");

                                            // if button is clicked, close the custom dialog
                                            btnClose.setOnClickListener(view -> dialog_view.dismiss());
                                            btnYes.setOnClickListener(view -> dialog_view.dismiss());
                                            title.setText(Html.fromHtml("Receipt!!"));
                                            txtContents.setText(Html.fromHtml("Please Cut The Receipt!!"));

                                            //object to handle what happen when we dismiss the dialog
                                            dialog_view.setOnDismissListener(dialog -> {
                                            });
                                            dialog_view.show(); //let's show our dialog
                                        }
                                    } else {
                                        curActivity.dlg.ErrorDialog("Oops" + Utils.Number_Map_String(resultMap, 1), new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onClose() {

                                            }
                                        });
                                    }
                                }
                                break;
                                // Any other non-empty type is reported as not supported. An empty
                                // PRINTER_DEVICE asks the user to set up a printer.
                                default:
                                    if (!PRINTER_DEVICE.isEmpty())
                                        curActivity.dlg.ErrorDialog("Printer[" + PRINTER_DEVICE + "] Not Supported!!", new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onClose() {

                                            }
                                        });
                                    else
                                        curActivity.dlg.ErrorDialog("Please Setup Printer!!", new DialogUtils.DialogListenerCallback() {
                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onClose() {

                                            }
                                        });
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Does nothing beyond the base call. All setup happens in onCreateView, once the host activity
     * is known.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, then initialises shared state in a set order. dlg, the databases and
     * the printer must exist before the load* methods run, because loadMain_Controls loads the
     * first page straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_till_masters, container, false);
        // A plain cast: the host activity must be a MyAppActivity.
        curActivity = (MyAppActivity) getActivity();
        if (curActivity != null) {
            curActivity.setTitle("Till Masters");
            // A new DialogUtils is assigned to the host's dlg field, so every dialog and overlay
            // here goes through a helper created with this activity.
            curActivity.dlg = new DialogUtils(curActivity);
            myDB = new hubDB(curActivity);
            DOCDB = new documentDB(curActivity);
            myPrinter = new MyPrinter(curActivity);
            // Printer type and the cut-slip option come from system settings keys 30 and 40, read
            // once here. A settings change needs the view to be recreated before it is used.
            PRINTER_DEVICE = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 30);
            ASK_TO_CUT_SLIP = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 40).equalsIgnoreCase("Y");
            // Local parameters are reloaded only when GENESIS reports a restart is needed, before
            // any control reads them.
            if (GENESIS.NeedsParamRestart()) {
                GENESIS.LoadLocalParameters(curActivity);
            }
            // Header and empty-state views are wired before the main controls, because the first
            // load in loadMain_Controls may call ShowRecords.
            loadHeader_Controls(view);
            loadEmpty_Controls(view);
            loadMain_Controls(view);
        } else {
            // With no host activity nothing is set up, and only the inflated layout is returned.
            Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();
        }
        return view;
    }

    /**
     * Releases myDB and the printer when the fragment is destroyed. Each release has its own try,
     * so a failure in the first does not skip the second.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // myDB is closed without a null check; any exception, including one from a
            // never-created database, is caught and ignored.
            myDB.close();
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        try {
            if (myPrinter != null) {
                myPrinter.closeAll();
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

}
