/*
 * Runs a stock adjustment capture screen for one stored document. The header is found from the
 * document type and number held in the local session, and its lines are listed with totals. Typed,
 * scanned or selected stock codes become lines through ScanRecords, StockBrowser or
 * launchActivity, then EditItem, ValidateTrolleyStock and CalculateLineTotal; each write ends in
 * RefreshMethod rebuilding the list. DocDone totals the lines into curHEADER and saves them
 * through DocumentUtil, then PromptPrint, PrintingSale and PrintLoop print a slip before the
 * activity finishes. Database work runs on RxJava io threads and comes back to the main thread as
 * SparseArray status and message pairs.
 */
package za.co.melsania.standalonestock.views.terminals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.DocumentUtil;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.ServerSTKConnection;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.control.printers.MyPrinter;
import za.co.melsania.genesissystems.model.DEBMaster;
import za.co.melsania.genesissystems.model.MyPrintJob;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKDocDet;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.control.PrintUtil;
import za.co.melsania.standalonestock.views.selects.SelectStockActivity;
import za.co.melsania.standalonestock.views.widgets.RecyclerTrolleyStockDetAdapter;
import za.co.melsania.standalonestock.views.widgets.StockItemAdapter2;

/**
 * Results across the class share one SparseArray shape: index 0 holds a status string, where "0"
 * means success and codes such as "E-0006", "E-0013" or "E-PRINT" mean failure, and index 1 holds
 * the message shown to the user. Keyboard callbacks add the typed text at index 2.
 */
public class DOCTerminalActivity extends MyAppActivity {
    private final boolean ForceValidateInputs;
    /**
     * Kept across searches, so each new multi-match list reuses the same dialog, and every
     * selection path (scan, browser tap or selector result) can dismiss it before opening the
     * quantity dialog.
     */
    private GenesisDialog dialog_browser;
    /**
     * Cut-reminder dialog built by PrintLoop; dismissing it in any way finishes the activity.
     */
    private GenesisDialog dialog_view;

    /**
     * Decimal places for sell values, costs and quantities. SetupPage overwrites them from company
     * parameters 41, 40 and 39, falling back to 2 and 5 when the sell or cost value is zero or
     * less, but keeping whatever the quantity parameter gives.
     */
    int sell_decimal = 2;
    int cost_decimal = 5;
    int qty_decimal = 0;

    TextInputEditText edtStockcode;
    private TextView txtTotal, txtSubTotal;

    /**
     * Database helpers created in onCreate and used by the background tasks and the main-thread
     * handlers; myDB and DOCDB are closed in onDestroy.
     */
    private hubDB myDB;
    private stockDB STKDB;
    private documentDB DOCDB;
    ServerSTKConnection serverSTKConnection = new ServerSTKConnection();
    /**
     * Performs the final save of the header and all lines in DocDone.
     */
    private DocumentUtil docUtil;

    private RecyclerView listDoc;
    TextView txtLogo;

    private View EmptyGridForm;
    private View EmptyView;
    private View HeaderView;
    private TextView txtGridEmpty;

    private GridView lstMenu;
    private TextView MessageEmpty;

    /**
     * Header of the document being captured, loaded by SetupPage. Existing-line lookups, line
     * writes and the final save key on its CO, BRANCH, TxTp and DocNo, and FromWH selects the
     * warehouse for searches and on-hand balances, so it must be set before any input handler
     * runs.
     */
    private STKDocHdr curHEADER;
    private MyPrinter myPrinter;
    /**
     * Slip texts keyed by transaction type plus document number; PrintingSale clears and fills it,
     * and PrintLoop turns each entry into one print job.
     */
    HashMap<String, StringBuilder> mySlips = new HashMap<>();

    /**
     * Set by SetupPage from SYSTEM_SETTINGS: entry 40 equal to "Y" in any case turns on the cut
     * reminder, entry 900 sets ForceLineInput, which is passed to the line adapter, and entry 30
     * gives the device name handed to PrintUtil.PrintJobs.
     */
    private boolean ASK_TO_CUT_SLIP;
    private boolean ForceLineInput;
    private String PRINTER_DEVICE = "";
    /**
     * Reset to 0 before printing starts and set to the slip count once PrintLoop ends, on success
     * and on failure.
     */
    private int print_line = 0;
    /**
     * Price code passed to SelectStockActivity; ScanRecords searches with the same literal "01".
     */
    private final String PRICECODE = "01";
    /**
     * Set to this activity in onCreate before anything else reads it; handlers use it as the
     * Context and to finish the screen.
     */
    private MyAppActivity curActivity = null;
    /**
     * Last entered or scanned code, written by the key listener, the scan listener and the
     * keyboard callback before it is handed to ScanRecords.
     */
    private String query = "";
    /**
     * Lines of the current document. RefreshMethod replaces the whole list from the database, the
     * adapter callbacks index into it by position, and DocDone sums it, so it matches the database
     * only as of the last refresh.
     */
    private List<STKDocDet> resultItems = new ArrayList<>();
    /**
     * Rebuilt from the activity after each preference edit and at the start of every returned
     * activity result.
     */
    private LOCAL_SESSION session;

    /**
     * Binds the top bar: Done opens DocDone's completion prompt and Back opens the Out closing
     * dialog. HeaderView and txtLogo are restyled by RefreshMethod, so this must run before the
     * first refresh.
     */
    void loadHeader_Controls() {
        HeaderView = findViewById(R.id.pageTop);
        txtLogo = findViewById(R.id.txtHeader);
        Button btnDone = findViewById(R.id.btnDone);
        Button btnBack = findViewById(R.id.btnBack);

        btnDone.setOnClickListener(view -> DocDone());
        btnBack.setOnClickListener(view -> Out());
    }

    /**
     * Binds the placeholder that ShowRecords shows when the document has no lines; a failure here
     * is swallowed and leaves the fields null.
     */
    void loadEmpty_Controls() {
        try {
            EmptyView = findViewById(R.id.EmptyForm);
            MessageEmpty =  findViewById(R.id.txtEmpty);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Swaps the line list and the "No Record Found" placeholder so exactly one of them is visible,
     * then puts focus back on the stock-code field so the next scan lands there.
     */
    private void ShowRecords(boolean showRecords ){
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        if(showRecords){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
        edtStockcode.requestFocus();
    }

    /**
     * Does nothing unless both the grid placeholder and its text view are bound; otherwise it
     * toggles the menu grid against that placeholder the same way ShowRecords toggles the list.
     */
    private void ShowGridRecords(boolean showRecords){
        if(txtGridEmpty != null && EmptyGridForm != null) {
            txtGridEmpty.setText(Utils.fromHtml("No Grid Menu!!"));
            if (showRecords) {
                lstMenu.setVisibility(View.VISIBLE);
                EmptyGridForm.setVisibility(View.GONE);
            } else {
                lstMenu.setVisibility(View.GONE);
                EmptyGridForm.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Wires the three input paths that all end in ScanRecords or the stock selector: the hardware
     * Enter or Search key, the scanner listener and the on-screen keyboard. Ends by starting
     * SetupPage, which loads the header those paths read.
     */
    void loadMain_Controls() {
        FloatingActionButton fabScanner = findViewById(R.id.btnScanner);
        edtStockcode = findViewById(R.id.edtStockcode);
        listDoc =  findViewById(R.id.lstEvents);
        txtTotal =  findViewById(R.id.txtTotal);
        txtSubTotal =  findViewById(R.id.txtSubTotal);
        Button btnEdit = findViewById(R.id.btnEdit);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());

        btnEdit.setOnClickListener(view -> DocMenu());

        // Only the key-down of Enter or Search is consumed; its key-up and every other key return
        // false and reach the EditText as usual. The text is read and cleared before the search so
        // the field is empty for the next code.
        edtStockcode.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                query =  Objects.requireNonNull(edtStockcode.getText()).toString().trim();
                edtStockcode.setText("");
                if(!query.isEmpty()) {
                    // A lone "?" or "." opens SelectStockActivity for the header's source
                    // warehouse instead of searching; what it sends back is handled by
                    // launchActivity.
                    if(query.equalsIgnoreCase("?") || query.equalsIgnoreCase(".")){
                        Intent intent = new Intent(curActivity, SelectStockActivity.class);
                        intent.putExtra("USERCODE", session.USERCODE);
                        intent.putExtra("SELECTABLE", true);
                        intent.putExtra("PRICECODE", PRICECODE);
                        intent.putExtra("WH",curHEADER.FromWH);
                        launchActivity.launch(intent);
                    }else{
                        dlg.StatusView(true, "Scanning <strong>" + query + "</strong>..");
                        ScanRecords(query);
                    }
                }
                return true;
            }
            return false;
        });
        fabScanner.setOnClickListener(view -> OpenScanner());
        // Scanner input skips the "?" and "." check, so any non-empty scanned text goes straight
        // to ScanRecords, and the field is cleared first.
        setOnScanListener((query, scanner_type) -> {
            DOCTerminalActivity.this.query = query;
            edtStockcode.setText("");

            if (!DOCTerminalActivity.this.query.isEmpty()) {
                dlg.StatusView(true, "Scanning <strong>" + DOCTerminalActivity.this.query + "</strong>..");
                ScanRecords(DOCTerminalActivity.this.query);
            }
        });
        edtStockcode.setOnClickListener(view ->{
            try {
                // The keyboard callback returns status at index 0, message at 1 and typed text at
                // 2; only status "0" is treated as input, and any other status shows the message
                // as an error.
                Utils.OpenFullKeyboard(curActivity, edtStockcode, false, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> input) {
                        String status = Utils.Number_Map_String(input, 0);
                        String message = Utils.Number_Map_String(input, 1);
                        String key = Utils.Number_Map_String(input, 2);
                        if (status.equalsIgnoreCase("0")) {
                            query = key ;
                            if(!query.isEmpty()) {
                                if(query.equalsIgnoreCase("?") || query.equalsIgnoreCase(".")){
                                    Intent intent = new Intent(curActivity, SelectStockActivity.class);
                                    intent.putExtra("USERCODE", session.USERCODE);
                                    intent.putExtra("SELECTABLE", true);
                                    intent.putExtra("PRICECODE", PRICECODE);
                                    intent.putExtra("WH",curHEADER.FromWH);
                                    launchActivity.launch(intent);
                                }else{
                                    dlg.StatusView(true, "Scanning <strong>" + query + "</strong>..");
                                    ScanRecords(query);
                                }
                                // Cleared only after a non-empty entry; an empty entry leaves the
                                // field as it was.
                                edtStockcode.setText("");
                            }
                        } else {
                            dlg.ErrorDialog(message);
                        }
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        Toast.makeText(curActivity, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }catch (Exception e){
                Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        SetupPage();
    }

    /**
     * Assigns the final flag, which Java requires in the constructor; the rest of the activity's
     * state is built in onCreate.
     */
    public DOCTerminalActivity() {
        ForceValidateInputs = false;
    }

    /**
     * Closing prompt used by the Back button and the system back key. [Back] just finishes; [Void]
     * clears the GRV_NO and GRV_TXTP preferences, rebuilds the session and finishes. Neither
     * button deletes the document or its lines here, and the close icon only dismisses the prompt.
     */
    void Out(){
        try {
            GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_query);

            final TextView title = dialog.findViewById(R.id.title);
            final TextView message = dialog.findViewById(R.id.message);

            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dialog.dismiss());

            Button button1 = dialog.findViewById(R.id.btnYes);
            Button button2 = dialog.findViewById(R.id.btnNo);

            button2.setOnClickListener(v -> {
                dialog.dismiss();
                curActivity.finish();
            });

            button1.setOnClickListener(v -> {
                try {
                    // Preferences live in a private file named after the app, the same file
                    // DocDone and PromptPrint edit.
                    SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
                    editor.putString("GRV_NO", "");
                    editor.putString("GRV_TXTP", "");
                    editor.apply();
                    session = new LOCAL_SESSION(curActivity);
                    curActivity.finish();
                } catch (Exception e) {
                    Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            });

            //Replace Button Names
            button2.setText("[Back]");
            button1.setText("[Void]");

            //Set Messages
            title.setText(Utils.fromHtml("Closing"));
            message.setText(Utils.fromHtml("Select Closing Method:"));

            dialog.show();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Re-initialises the GENESIS globals and local parameters only when GENESIS reports it needs a
     * restart. Called in onCreate before the database helpers are made, and again when a launched
     * activity returns status "xx".
     */
    void DB_INI() {
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);
        }
    }

    /**
     * Totals are put on curHEADER before the prompt, so the header holds them even if the user
     * answers No. Example: two lines with TotalIncl 57.50 and TotalVAT 7.50 each give TotalIncl
     * 115.00, DocVAT 15.00 and TotalExcl 100.00, each rounded with two places from the summed
     * values.
     */
    protected void DocDone() {
        //Complete Current Transaction
        try {
            double total_inc_vat = 0, total_vat = 0;
            for (STKDocDet item : resultItems) {
                total_inc_vat += item.TotalIncl;
                total_vat += item.TotalVAT;
            }

            //Fill in Header
            curHEADER.DetailLines = resultItems.size();
            curHEADER.TotalIncl = Utils.sg_RoundTo(total_inc_vat, 2);
            curHEADER.TotalExcl = Utils.sg_RoundTo(total_inc_vat - total_vat, 2);
            curHEADER.DocVAT = Utils.sg_RoundTo(total_vat, 2);

            //Ask to save
            GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_query);

            final TextView title = dialog.findViewById(R.id.title);
            final TextView message = dialog.findViewById(R.id.message);

            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dialog.dismiss());

            Button button1 = dialog.findViewById(R.id.btnYes);
            Button button2 = dialog.findViewById(R.id.btnNo);

            button2.setOnClickListener(v -> dialog.dismiss());

            button1.setOnClickListener(v -> {
                try {
                    //Complete Transaction
                    curHEADER.AuthDate = GENESIS.dateFormat.format(new Date());
                    curHEADER.Authtime = GENESIS.timeFormat.format(new Date());
                    curHEADER.AuthUser = session.USERCODE;
                    curHEADER.AuthMacID = GENESIS.DEVICE_ID;
                    curHEADER.Status = "C";

                    SparseArray<String> results = (docUtil.SaveSTKDoc(myDB, DOCDB, STKDB, curHEADER, resultItems, session.USERCODE));
                    // Only a "0" save status clears LOCAL_DOCNO and LOCAL_TXTP, which SetupPage
                    // reads to find the header, and moves on to printing; any other status shows
                    // the message at index 1 and keeps the document open.
                    if (Utils.Number_Map_String(results, 0).equalsIgnoreCase("0")) {
                        SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
                        editor.putString("LOCAL_DOCNO", "");
                        editor.putString("LOCAL_TXTP", "");
                        editor.apply();
                        session = new LOCAL_SESSION(curActivity);

                        //Ask To print
                        PromptPrint(curHEADER);
                    } else {
                        dlg.ErrorDialog(Utils.Number_Map_String(results, 1));
                    }
                } catch (Exception e) {
                    dlg.ErrorDialog(e.getMessage());
                }
                dialog.dismiss();
            });

            //Replace Button Names
            button2.setText("[No]");
            button1.setText("[Yes]");

            //Set Messages
            title.setText(Utils.fromHtml("Complete"));
            message.setText(Utils.fromHtml("Are you sure you want to complete transaction?"));

            dialog.show();
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Starts ScanBarcode only when Utils reports a camera; otherwise shows an error and nothing is
     * scanned.
     */
    void OpenScanner() {
        if (Utils.isCameraAvailable(curActivity)) {
            ScanBarcode();
        } else {
            dlg.ErrorDialog("Whoops, no camera found on the device!");
        }
    }

    /**
     * The background step only builds a "0" and "Ready" result, so the visible effect is the wait
     * overlay followed by RefreshMethod on the main thread.
     */
    protected void CleanTransaction() {
        dlg.StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> result = new SparseArray<>();
            try {
                result.put(0, "0");
                result.put(1, "Ready");
            } catch (Exception e) {
                e.fillInStackTrace();
                result.put(0, "E-0006");
                result.put(1, e.getMessage());
            }
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        dlg.StatusView(false, "");
                        try {
                            String status = Utils.Number_Map_String(result, 0);
                            String message = Utils.Number_Map_String(result, 1);
                            if (!status.isEmpty()) {
                                if (status.equalsIgnoreCase("0")) {
                                    RefreshMethod();
                                } else {
                                    dlg.ErrorDialog(message);
                                }
                            } else {
                                dlg.ErrorDialog(message);
                            }
                        } catch (Exception e) {
                            dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Rebuilds the screen from the database: reloads the lines for curHEADER, recomputes the
     * totals in the footer and on the customer display, and attaches a new adapter wired to the
     * edit, update and delete flows. Both line-writing methods end by calling it. Any exception is
     * treated as fatal: status "1" and the message are returned to the caller and the activity
     * finishes.
     */
    protected void RefreshMethod() {
        try {
            txtLogo.setText(Utils.fromHtml("Document: <strong>#"+curHEADER.DocNo+"</strong>"));
            HeaderView.setBackgroundColor(getResources().getColor(R.color.colorBackgroundTop));

            //Load Document Lines
            resultItems = DOCDB.getSTKDocDets(curHEADER.CO, curHEADER.BRANCH, curHEADER.TxTp, curHEADER.DocNo);

            //Add All Items
            double total = 0, total_items = 0;
            // Example: lines with quantities 2 and 3 and TotalIncl 10.00 and 4.50 show Lines: 2,
            // Items: 5 and a total of 14.50; the header's stored totals are not read here.
            for (STKDocDet item : resultItems) {
                total += item.TotalIncl;
                total_items += item.Quantity;
            }
            txtTotal.setText(Utils.formatDecimal(total));
            txtSubTotal.setText(Utils.fromHtml("Lines: <strong>" + resultItems.size() + "</strong>" + "  |  " + "Items: " + " <strong>" + Utils.formatWeight(total_items) + "</strong> "));
            // Shows the same total on the secondary display through curActivity.lcd.
            this.curActivity.lcd.SetLCDTextLines(new String[]{"Total:", Utils.formatDecimal(total)});

            // A new adapter is created on each refresh, so its callbacks always index into the
            // list loaded just above; adapter positions map one to one onto resultItems.
            RecyclerTrolleyStockDetAdapter rcAdapter = new RecyclerTrolleyStockDetAdapter(this.curActivity, resultItems, ForceLineInput, false);
            listDoc.setAdapter(rcAdapter);
            rcAdapter.setOnItemClickListener(new RecyclerTrolleyStockDetAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    //Edit Item
                    STKDocDet item = resultItems.get(position);
                    // Lines with an empty stock code are ignored, and items of StockType "H" are
                    // listed but cannot be reopened in the quantity dialog.
                    if (item != null) {
                        if (!item.StockCode.isEmpty()) {
                            if (!item.StockType.equalsIgnoreCase("H")) {
                                EditItem(item, true);
                            } else {
                                dlg.ErrorDialog("Item Cannot be Edited!!");
                            }
                        }
                    }
                }

                @Override
                public void onUpdateClick(View view, int position, double quantity, int vat_on) {
                    try {
                        //Update Item, or Delete it when Quantity is Zero
                        STKDocDet item = resultItems.get(position);
                        if (item != null) {
                            if (!item.StockCode.isEmpty()) {
                                // An inline quantity above zero replaces CaptureQty and
                                // recalculates the line; zero or less deletes it. Recalculation
                                // follows the line's AdjustType, so for type "U" the stored
                                // quantity comes from Onhand rather than from the value entered.
                                if (quantity > 0) {
                                    item.CaptureQty = quantity;
                                    ValidateTrolleyStock(item);
                                } else {
                                    DeleteTrolley(item, true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        dlg.ErrorDialog(e.getMessage());
                    }
                }

                @Override
                public void onDeleteClick(View view, int position) {
                    try {
                        //Delete Item from List
                        STKDocDet item = resultItems.get(position);
                        if (item != null) {
                            if (!item.StockCode.isEmpty()) {
                                DeleteTrolley(item, false);
                            }
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        dlg.ErrorDialog(e.getMessage());
                    }
                }

                @Override
                public void onInfoClick(View view, int position) {
                    try {
                        STKDocDet item = resultItems.get(position);
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }
            });

            // With no lines the empty placeholder replaces the list.
            ShowRecords(!resultItems.isEmpty());
            edtStockcode.findFocus();
        } catch (Exception e) {
            e.fillInStackTrace();
            Intent intent = new Intent();
            intent.putExtra("Status", "1");
            intent.putExtra("MSG", e.getMessage());
            // RESULT_OK is sent even on this failure, so callers must read the Status extra, which
            // is "1" here.
            setResult(RESULT_OK, intent);
            curActivity.finish();
        }
    }

    /**
     * Registered as a field initialiser because registerForActivityResult must be called before
     * the activity starts. Every return rebuilds the session, but only RESULT_OK with extras is
     * handled; the Status extra picks the branch, and MSG, when present, overrides Message. A
     * missing Status stays empty and matches no case.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    session = new LOCAL_SESSION(curActivity);
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        Bundle bundle = null;
                        STKDocDet __TEMP = null;
                        if (data != null) bundle = data.getExtras();
                        if (bundle != null) {
                            String status = "";
                            String message = "";
                            if (bundle.containsKey("Status")) status = bundle.getString("Status");
                            if (bundle.containsKey("Message")) message = bundle.getString("Message");
                            if (bundle.containsKey("MSG")) message = bundle.getString("MSG");
                            // Matching ignores case, so "Done" and "DONE" also complete the
                            // document; "done" refreshes first so DocDone sums the current lines.
                            switch (Objects.requireNonNull(status).toLowerCase()) {
                                case "done":
                                    RefreshMethod();
                                    DocDone();
                                    break;
                                case "paid":
                                    if (!Objects.requireNonNull(message).isEmpty())
                                        dlg.SuccessDialog(message);
                                    RefreshMethod();
                                    break;
                                // "xx" re-initialises the globals; "x-1" passes status "0" and the
                                // message back to this activity's caller and finishes, while "x"
                                // finishes without setting a result.
                                case "xx":
                                    DB_INI();
                                    break;
                                case "x-1": {
                                    Intent intent = new Intent();
                                    intent.putExtra("Status", "0");
                                    intent.putExtra("MSG", message);
                                    setResult(RESULT_OK, intent);
                                    curActivity.finish();
                                }
                                break;
                                case "x":
                                    curActivity.finish();
                                    break;
                                // "0" carries a selected stock master in the STKMASTER extra; it
                                // passes the same hold, archive, reserved-code and scale checks as
                                // ScanRecords before the quantity dialog opens.
                                case "0":
                                    STKMaster stkObj;
                                    if (bundle.containsKey("STKMASTER")) {
                                        stkObj = (STKMaster) bundle.get("STKMASTER");
                                        boolean _continue = true;
                                        if (stkObj != null) {
                                            if (!stkObj.STOCKCODE.isEmpty()) {
                                                //Check Status
                                                if (stkObj.STATUS.equalsIgnoreCase("H")) {
                                                    edtStockcode.setText("");
                                                    _continue = false;
                                                    dlg.ErrorDialog("The Stock Item[" + stkObj.DESCRIPTION1 + "] is on HOLD. Cannot be Sold!!");
                                                }

                                                if (stkObj.STATUS.equalsIgnoreCase("X")) {
                                                    edtStockcode.setText("");
                                                    _continue = false;
                                                    dlg.ErrorDialog("The Stock Item[" + stkObj.DESCRIPTION1 + "] is ARCHIVED. Cannot be Sold!!");
                                                }

                                                //Check Reserved Airtime Product
                                                if (Utils.Number_Map_String(GENESIS.BR_Param, 101).equalsIgnoreCase("Y") && Utils.Number_Map_String(GENESIS.BR_Param, 107).equalsIgnoreCase(stkObj.STOCKCODE)) {
                                                    edtStockcode.setText("");
                                                    _continue = false;
                                                    dlg.ErrorDialog("This Item Code is reserved for AIRTIME Sales ONLY");
                                                }

                                                // Scale items of SCALETYPE "P" must be scanned by
                                                // barcode; other scale items pass but skip the
                                                // existing-line lookup below and always start from a
                                                // fresh detail.
                                                if (stkObj.SCALEITEM.equalsIgnoreCase("Y") && stkObj.SCALETYPE.equalsIgnoreCase("P")) {
                                                    edtStockcode.setText("");
                                                    _continue = false;
                                                    dlg.ErrorDialog("The Item is Marked As a SCALE Item, Please SCAN its Barcode!!");
                                                }

                                                if (_continue) {
                                                    //Get Transaction Detail
                                                    if (!stkObj.SCALEITEM.equalsIgnoreCase("Y")) {
                                                        // Non-scale items reuse this document's existing
                                                        // line with the same stock and link code, so
                                                        // selecting an item again edits that line instead of
                                                        // adding another; a null lookup falls through to a
                                                        // fresh detail built by Utils.GetDocDetail.
                                                        __TEMP = DOCDB.getSTKDocDet(curHEADER.CO, curHEADER.BRANCH, curHEADER.TxTp, curHEADER.DocNo, stkObj.STOCKCODE, stkObj.LINKCODE);
                                                        if (__TEMP != null && __TEMP.RecID > 0) {
                                                            if (__TEMP.CaptureQty > 0) {
                                                            }
                                                        }
                                                    }

                                                    if (__TEMP == null) {
                                                        //Fill in Object
                                                        __TEMP = Utils.GetDocDetail(myDB, stkObj);
                                                    }

                                                    //Dismiss Browser
                                                    if (dialog_browser != null)
                                                        if (dialog_browser.isShowing())
                                                            dialog_browser.dismiss();

                                                    //Launch Dialog
                                                    EditItem(__TEMP, false);
                                                }
                                            }
                                        }
                                    }
                                    // The success message and refresh run for every "0" result,
                                    // including a rejected item or one without an STKMASTER extra.
                                    if (!Objects.requireNonNull(message).isEmpty())
                                        dlg.SuccessDialog(message);
                                    RefreshMethod();
                                    break;
                                case "1":
                                    if (!Objects.requireNonNull(message).isEmpty())
                                        dlg.ErrorDialog(message);
                                    break;
                            }
                        }
                    }
                }
            });

    /**
     * Looks up the on-hand balance in the header's source warehouse on an io thread, then builds
     * and shows the quantity dialog on the main thread. Confirming the dialog hands the filled
     * line to ValidateTrolleyStock, which calculates and saves it; closing it leaves the line
     * untouched.
     */
    protected void EditItem(STKDocDet stk_temp, boolean processing_trolley) {
        dlg.StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> result = new SparseArray<>();
            try {
                //Lookup Onhand
                STKBalance stkBalance = STKDB.getSTKBalance(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, stk_temp.StockCode, curHEADER.FromWH);
                if (stkBalance != null) {
                    // Onhand is expressed in the line's units: a balance of 24 with Units 6 gives
                    // 4. With no balance record the line keeps whatever Onhand it already had.
                    stk_temp.Onhand = (stkBalance.Onhand / stk_temp.Units);
                }

                result.put(0, "0");
                result.put(1, "Done!!");
            } catch (Exception e) {
                e.fillInStackTrace();
                result.put(0, "E-0006");
                result.put(1, e.getMessage());
            }
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        dlg.StatusView(false, "");
                        try {
                            String status = Utils.Number_Map_String(result, 0);
                            String message = Utils.Number_Map_String(result, 1);
                            if (!status.isEmpty()) {
                                if (status.equalsIgnoreCase("0")) {
                                    //Show Quantity Dialog
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        try {
                                            if (stk_temp != null) {

                                                //Build Description
                                                String codeDescription = stk_temp.StockCode;
                                                // The dialog title shows the link code when one is
                                                // set, otherwise the stock code.
                                                if (stk_temp.LinkCode != null && !stk_temp.LinkCode.isEmpty())
                                                    codeDescription = stk_temp.LinkCode;
                                                StringBuilder Description = new StringBuilder();
                                                Description.append("<b>").append(stk_temp.Description1).append("</b>");
                                                // An on-hand value above zero is shown in green,
                                                // zero or negative in red.
                                                if (stk_temp.Onhand > 0) {
                                                    Description.append("<br/>OnHand: <font color='").append(Utils.getColorHex(curActivity, R.color.colorGreen)).append("'><b>").append(stk_temp.Onhand).append("</b></font>");
                                                } else {
                                                    Description.append("<br/>OnHand: <font color='").append(Utils.getColorHex(curActivity, R.color.colorRed)).append("'><b>").append(stk_temp.Onhand).append("</b></font>");
                                                }

                                                GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
                                                dialog.setContentView(R.layout.dialog_qty_adjust);

                                                final TextView title = dialog.findViewById(R.id.title);
                                                final EditText txtQty = dialog.findViewById(R.id.txtQty);
                                                final Spinner spCode = dialog.findViewById(R.id.spAdjustType);
                                                ImageButton btnPlus = dialog.findViewById(R.id.btnQtyAdd);
                                                ImageButton btnMinus = dialog.findViewById(R.id.btnQtyMinus);
                                                final TextView txtMessage = dialog.findViewById(R.id.message);

                                                ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                                                btnClose.setOnClickListener(v -> dialog.dismiss());
                                                txtMessage.setText(Utils.fromHtml(Description.toString()));

                                                Button button = dialog.findViewById(R.id.button);
                                                btnPlus.setOnClickListener(view -> {
                                                    try {
                                                        String qty_string = Objects.requireNonNull(txtQty.getText()).toString();
                                                        // Plus adds exactly 1 to the parsed text, so 2.5
                                                        // becomes 3.5; minus refuses any step that would go
                                                        // below zero, so 0.5 stays 0.5.
                                                        double numberValue = Utils.String2Double(qty_string) + 1;
                                                        txtQty.setText(String.valueOf(numberValue));
                                                    } catch (Exception e1) {
                                                        dlg.ErrorDialog(e1.getMessage());
                                                    }
                                                });
                                                btnMinus.setOnClickListener(view -> {
                                                    try {
                                                        String qty_string = Objects.requireNonNull(txtQty.getText()).toString();
                                                        double numberValue = Utils.String2Double(qty_string) - 1;
                                                        if (numberValue >= 0) {
                                                            txtQty.setText(String.valueOf(numberValue));
                                                        }
                                                    } catch (Exception e1) {
                                                        dlg.ErrorDialog(e1.getMessage());
                                                    }
                                                });

                                                //Default to 1 when nothing was captured
                                                txtQty.setText(Utils.formatWeight((stk_temp.CaptureQty <= 0) ? 1 : stk_temp.CaptureQty));
                                                txtQty.setSelectAllOnFocus(true);
                                                //Set Adjustment Type
                                                switch (stk_temp.AdjustType) {
                                                    case "A":
                                                        spCode.setSelection(1);
                                                        break;
                                                    case "S":
                                                        spCode.setSelection(2);
                                                        break;
                                                    case "U":
                                                        spCode.setSelection(3);
                                                        break;
                                                    default:
                                                        spCode.setSelection(0);
                                                        break;
                                                }
                                                txtQty.setOnFocusChangeListener((view, has_focus) -> {
                                                    if (has_focus) {
                                                        txtQty.selectAll();
                                                    }
                                                });
                                                txtQty.setOnClickListener(view -> {
                                                    try {
                                                        // Opens the numeric keyboard seeded with the current
                                                        // quantity; a status "0" result replaces the field
                                                        // text with the typed value, and any other status
                                                        // shows its message.
                                                        Utils.OpenNumberKeyboard(curActivity, 18, "Enter Quantity",
                                                                false, Utils.String2Double(txtQty.getText().toString()), new ActionListenerCallback() {
                                                                    @Override
                                                                    public void onActionComplete(SparseArray<String> input) {
                                                                        String status = Utils.Number_Map_String(input, 0);
                                                                        String message = Utils.Number_Map_String(input, 1);
                                                                        String key = Utils.Number_Map_String(input, 2);
                                                                        if (status.equalsIgnoreCase("0")) {
                                                                            txtQty.setText(key);
                                                                        } else {
                                                                            dlg.ErrorDialog(message);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onActionError(Throwable error) {
                                                                        Toast.makeText(curActivity, error.getMessage(), Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                    } catch (Exception e) {
                                                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                });

                                                button.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        //Validate Inputs
                                                        try {
                                                            String qty_string = Objects.requireNonNull(txtQty.getText()).toString();
                                                            double qty = Utils.String2Double(qty_string);
                                                            // The adjustment code is taken from the selected
                                                            // spinner text through Utils.StripCode and stored as
                                                            // both AdjustType and CaptureType;
                                                            // CalculateLineTotal later branches on AdjustType.
                                                            String adjustment_type_code = Utils.StripCode(spCode.getSelectedItem().toString());
                                                            // Zero or negative quantities keep the dialog open
                                                            // with an error on the field.
                                                            if (qty <= 0) {
                                                                txtQty.setError("Please Enter Quantity..");
                                                            } else {
                                                                // Rounded by Utils.sg_RoundTo with qty_decimal
                                                                // places, then the header keys, period and
                                                                // transaction date are copied from curHEADER so the
                                                                // saved line belongs to this document.
                                                                stk_temp.CaptureQty = Utils.sg_RoundTo(qty, qty_decimal);
                                                                stk_temp.AdjustType = adjustment_type_code;
                                                                stk_temp.CaptureType = adjustment_type_code;

                                                                stk_temp.CO = curHEADER.CO;
                                                                stk_temp.BRANCH = curHEADER.BRANCH;
                                                                stk_temp.DocNo = curHEADER.DocNo;
                                                                stk_temp.AP = curHEADER.AP;
                                                                stk_temp.TranDate = curHEADER.TranDate;

                                                                //Validate and Calculate
                                                                dlg.StatusView(true, "Re-Valuate Trolley");
                                                                ValidateTrolleyStock(stk_temp);
                                                                dialog.dismiss();
                                                            }
                                                        } catch (Exception e) {
                                                            dlg.ErrorDialog(e.getMessage());
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                });

                                                //Set Messages
                                                title.setText(Utils.fromHtml("CODE: " + codeDescription));

                                                //Update Status
                                                dlg.StatusView(false, "");

                                                //Refocus on dismiss
                                                dialog.setOnDismissListener(select -> edtStockcode.requestFocus());

                                                dialog.show();
                                                dialog.setOnShowListener(dialog1 -> Utils.showKeyboardFrom(curActivity, txtQty));
                                            } else {
                                                dlg.ErrorDialog("Invalid Stock Selected");
                                                dlg.StatusView(false, "");
                                            }
                                        } catch (Exception e) {
                                            dlg.ErrorDialog(e.getMessage());
                                            dlg.StatusView(false, "");
                                        }
                                    });
                                } else {
                                    dlg.ErrorDialog(message);
                                }
                            } else {
                                dlg.ErrorDialog(message);
                            }
                        } catch (Exception e) {
                            dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Lists several matches for one search in a reused dialog; the content view is reset on each
     * call so old rows and listeners are replaced. Tapping a row's button runs the same checks and
     * existing-line lookup as ScanRecords, closes the browser and opens EditItem. Exceptions from
     * a tap are swallowed without any message.
     */
    protected void StockBrowser(List<STKMaster> pSearch, String searchTXT) {
        try {
            edtStockcode.setText("");
            if (dialog_browser == null) {
                dialog_browser = new GenesisDialog(curActivity, Gravity.CENTER);
            }

            dialog_browser.setContentView(R.layout.dialog_list);
            final TextView title = dialog_browser.findViewById(R.id.title);
            ListView lv = dialog_browser.findViewById(R.id.lstResults);

            ImageButton imgClose = dialog_browser.findViewById(R.id.btnClose);
            // The close icon only dismisses the list; no line is created.
            imgClose.setOnClickListener(arg0 -> dialog_browser.dismiss());

            StockItemAdapter2 stockItemAdapter = new StockItemAdapter2(curActivity, pSearch, true);
            lv.setAdapter(stockItemAdapter);
            stockItemAdapter.setOnBtnClickListener((v, position) -> {
                try {
                    STKMaster stkObj = pSearch.get(position);
                    if (stkObj != null) {
                        if (!stkObj.STOCKCODE.isEmpty()) {
                            boolean _continue = true;
                            STKDocDet stk_temp;
                            //Check Status
                            if (stkObj.STATUS.equalsIgnoreCase("H")) {
                                edtStockcode.setText("");
                                _continue = false;
                                dlg.ErrorDialog("The Stock Item[" + stkObj.DESCRIPTION1 + "] is on HOLD. Cannot be Sold!!");
                            }
                            if (stkObj.STATUS.equalsIgnoreCase("X")) {
                                edtStockcode.setText("");
                                _continue = false;
                                dlg.ErrorDialog("The Stock Item[" + stkObj.DESCRIPTION1 + "] is ARCHIVED. Cannot be Sold!!");
                            }

                            //Check Reserved Airtime Product
                            if (Utils.Number_Map_String(GENESIS.BR_Param, 101).equalsIgnoreCase("Y") && Utils.Number_Map_String(GENESIS.BR_Param, 107).equalsIgnoreCase(stkObj.STOCKCODE)) {
                                edtStockcode.setText("");
                                _continue = false;
                                dlg.ErrorDialog("This Item Code is reserved for AIRTIME Sales ONLY");
                            }

                            //Ignore Scale Items
                            if (stkObj.SCALEITEM.equalsIgnoreCase("Y") && stkObj.SCALETYPE.equalsIgnoreCase("P")) {
                                edtStockcode.setText("");
                                _continue = false;
                                dlg.ErrorDialog("The Item is Marked As a SCALE Item, Please SCAN its Barcode!!");
                            }
                            if (_continue) {
                                //Get Transaction Detail
                                if (!stkObj.SCALEITEM.equalsIgnoreCase("Y")) {

                                    stk_temp = DOCDB.getSTKDocDet(curHEADER.CO, curHEADER.BRANCH, curHEADER.TxTp, curHEADER.DocNo, stkObj.STOCKCODE, stkObj.LINKCODE);
                                    if (stk_temp != null && stk_temp.RecID > 0) {
                                        if (stk_temp.CaptureQty > 0) {
                                        }
                                    }
                                } else {
                                    stk_temp = null;
                                }

                                if (stk_temp == null) {
                                    //Fill in Object
                                    stk_temp = Utils.GetDocDetail(myDB, stkObj);
                                }

                                //Dismiss Browser
                                if (dialog_browser != null)
                                    if (dialog_browser.isShowing()) dialog_browser.dismiss();

                                //Launch Dialog
                                EditItem(stk_temp, false);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            });

            //Set Messages
            title.setText(Utils.fromHtml("Stocks: <b>" + searchTXT + "</b>"));

            dlg.StatusView(false, "");
            dialog_browser.show();
            edtStockcode.requestFocus();
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
            dlg.StatusView(false, "");
            edtStockcode.requestFocus();
        }
    }

    /**
     * Order matters: curActivity is set before the session and DB_INI use it, the database helpers
     * exist before loadMain_Controls starts SetupPage, and the header controls are bound before
     * SetupPage's result calls RefreshMethod. A failure is shown as an error while the activity
     * stays open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docterminal);
        try {
            Binding();
            iniSunmiScanner();

            curActivity = this;
            session = new LOCAL_SESSION(this);

            DB_INI();
            myDB = new hubDB(curActivity);
            STKDB = new stockDB(curActivity);
            DOCDB = new documentDB(curActivity);
            docUtil = new DocumentUtil();
            myPrinter = new MyPrinter(curActivity);

            loadEmpty_Controls();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
            e.fillInStackTrace();
        }
    }

    /**
     * Both volume keys are consumed on press and release, so the system volume does not change;
     * only the release opens the scanner. Every other key takes the normal path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_UP) {
                        OpenScanner();
                    }
                    return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        } catch (Exception e) {
            Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back never finishes directly; it always goes through the Out prompt.
     */
    @Override
    public void onBackPressed() {
        Out();
    }

    /**
     * Each helper is closed in its own try, so a failure closing one does not skip the other.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (myDB != null) {
                myDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        try {
            if (DOCDB != null) {
                DOCDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs on an io thread: reads decimal places and device settings from the GENESIS tables, then
     * loads the header named by the session's LOCAL_TXTP and LOCAL_DOCNO. A missing header, or one
     * with DocNo 0, yields "E-0013", whose dialog on close returns Status "1" with an empty
     * DEBMaster to the caller and finishes; success triggers the first RefreshMethod.
     */
    private void SetupPage() {
        dlg.StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> result = new SparseArray<>();
            try {
                sell_decimal = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 41));
                // A parameter that converts to 0 or less falls back to 2 places; "3" keeps 3.
                if (sell_decimal <= 0) sell_decimal = 2;
                cost_decimal = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 40));
                if (cost_decimal <= 0) cost_decimal = 5;
                // Unlike the two above there is no fallback, so whatever this converts to is kept.
                qty_decimal = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 39));

                PRINTER_DEVICE = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 30);
                ASK_TO_CUT_SLIP = (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 40)).equalsIgnoreCase("Y");
                ForceLineInput = (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 900)).equalsIgnoreCase("Y");


                // Updates the wait overlay text while the header loads.
                dlg.publishStatus("Loading Header...");
                curHEADER = DOCDB.getSTKDocHdr(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, session.LOCAL_TXTP, Utils.String2Long(session.LOCAL_DOCNO));
                if (curHEADER == null || curHEADER.DocNo == 0) {
                    result.put(0, "E-0013");
                    result.put(1, "Header[" + session.LOCAL_DOCNO + "] Record Was Not Found!!");
                    return result;
                }

                result.put(0, "0");
                result.put(1, "Done");
            } catch (Exception e) {
                e.fillInStackTrace();
                result.put(0, "E-0006");
                result.put(1, e.getMessage());
            }
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        dlg.StatusView(false, "");
                        try {
                            String status = Utils.Number_Map_String(result, 0);
                            String message = Utils.Number_Map_String(result, 1);
                            if (!status.isEmpty()) {
                                if (status.equalsIgnoreCase("0")) {
                                    RefreshMethod();
                                } else {
                                    dlg.ErrorDialog(message, new DialogUtils.DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            Intent intent = new Intent();
                                            intent.putExtra("Status", "1");
                                            intent.putExtra("DEBMASTER", new DEBMaster());
                                            curActivity.setResult(RESULT_OK, intent);
                                            curActivity.finish();
                                        }

                                        @Override
                                        public void onError(Throwable error) {
                                        }
                                    });
                                }
                            } else {
                                dlg.ErrorDialog(message);
                            }
                        } catch (Exception e) {
                            dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Searches stock masters for the word with price code "01" in the header's source warehouse,
     * then branches on the number of matches. A search exception is swallowed and the empty list
     * is returned, so it surfaces as the "Not Found" error.
     */
    private void ScanRecords(String Word) {
        dlg.StatusView(true, "Please Wait...");
        long startTime = System.currentTimeMillis();
        Observable.fromCallable(() -> {
            List<STKMaster> results = new ArrayList<>();
            try {
                dlg.publishStatus("Searching '" + Word + "'...");
                results = STKDB.searchSTKMasters(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "01", curHEADER.FromWH, Word, 0, 0);
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            return results;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<STKMaster>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<STKMaster> results) {
                        dlg.StatusView(false, "");
                        try {
                            if (results != null) {
                                results.size();

                                STKDocDet __TEMP;
                                // Exactly one match is checked and opened directly, several go to
                                // StockBrowser, and none shows a not-found error naming the
                                // searched word.
                                if (results.size() == 1) {
                                    //Extract Details
                                    STKMaster stkObj;
                                    stkObj = results.get(0);
                                    boolean _continue = true;
                                    if (stkObj != null) {
                                        if (!stkObj.STOCKCODE.isEmpty()) {
                                            //Check Status
                                            if (stkObj.STATUS.equalsIgnoreCase("H")) {
                                                edtStockcode.setText("");
                                                _continue = false;
                                                dlg.ErrorDialog("The Stock Item[" + stkObj.DESCRIPTION1 + "] is on HOLD. Cannot be Sold!!");
                                            }

                                            if (stkObj.STATUS.equalsIgnoreCase("X")) {
                                                edtStockcode.setText("");
                                                _continue = false;
                                                dlg.ErrorDialog("The Stock Item[" + stkObj.DESCRIPTION1 + "] is ARCHIVED. Cannot be Sold!!");
                                            }

                                            //Check Reserved Airtime Product
                                            if (Utils.Number_Map_String(GENESIS.BR_Param, 101).equalsIgnoreCase("Y") && Utils.Number_Map_String(GENESIS.BR_Param, 107).equalsIgnoreCase(stkObj.STOCKCODE)) {
                                                edtStockcode.setText("");
                                                _continue = false;
                                                dlg.ErrorDialog("This Item Code is reserved for AIRTIME Sales ONLY");
                                            }

                                            if (stkObj.SCALEITEM.equalsIgnoreCase("Y") && stkObj.SCALETYPE.equalsIgnoreCase("P")) {
                                                edtStockcode.setText("");
                                                _continue = false;
                                                dlg.ErrorDialog("The Item is Marked As a SCALE Item, Please SCAN its Barcode!!");
                                            }

                                            if (_continue) {
                                                //Get Transaction Detail
                                                if (!stkObj.SCALEITEM.equalsIgnoreCase("Y")) {
                                                    __TEMP = DOCDB.getSTKDocDet(curHEADER.CO, curHEADER.BRANCH, curHEADER.TxTp, curHEADER.DocNo, stkObj.STOCKCODE, stkObj.LINKCODE);
                                                    if (__TEMP != null && __TEMP.RecID > 0) {
                                                        if (__TEMP.CaptureQty > 0) {
                                                        }
                                                    }
                                                } else {
                                                    __TEMP = null;
                                                }

                                                if (__TEMP == null) {
                                                    //Fill in Object
                                                    __TEMP = Utils.GetDocDetail(myDB, stkObj);
                                                }

                                                //Dismiss Browser
                                                if (dialog_browser != null)
                                                    if (dialog_browser.isShowing()) dialog_browser.dismiss();

                                                //Launch Dialog
                                                EditItem(__TEMP, false);
                                            }
                                        }
                                    }

                                } else if (results.size() > 1) {
                                    //Show Multi-Matches
                                    StockBrowser(results, Word);
                                    edtStockcode.requestFocus();
                                } else {
                                    edtStockcode.setText("");
                                    dlg.ErrorDialog("Sorry, Product[" + Word + "] Not Found!!");
                                }
                            } else {
                                ShowRecords(false);
                                dlg.StatusView(false, "");
                                dlg.ErrorDialog("Oops,Record not found!!<br>Retrieving Issue.");
                            }
                        } catch (Exception e) {
                            dlg.ErrorDialog(e.getMessage());
                        }
                        // Focus returns to the field after every outcome, including the
                        // multi-match browser.
                        edtStockcode.requestFocus();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Stream errors put focus back on the field once the dialog is closed.
                        dlg.ErrorDialog(e.getMessage(), new DialogUtils.DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                edtStockcode.requestFocus();
                            }

                            @Override
                            public void onError(Throwable error) {
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * Fills the header keys and computes quantity and totals off the main thread, then on the main
     * thread writes the line and rebuilds the list. It also closes the overlay shown by the
     * quantity dialog's confirm button.
     */
    private void ValidateTrolleyStock(STKDocDet temp) {
        Observable.fromCallable(() -> {
            SparseArray<String> result = new SparseArray<>();
            try {
                temp.CO = curHEADER.CO;
                temp.BRANCH = curHEADER.BRANCH;
                temp.DocNo = curHEADER.DocNo;

                CalculateLineTotal(temp);

                result.put(0, "0");
                result.put(1, "Done!!");
            } catch (Exception e) {
                e.fillInStackTrace();
                result.put(0, "E-0006");
                result.put(1, e.getMessage());
            }
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        dlg.StatusView(false, "");
                        try {
                            String status = result.get(0);
                            String message = result.get(1);
                            if (status.equalsIgnoreCase("0")) {
                                // The write follows the background calculation and comes before
                                // the refresh, so RefreshMethod reads the saved values.
                                DOCDB.updateSTKDocDet_ID(temp);
                                RefreshMethod();
                            } else {
                                dlg.ErrorDialog(message);
                            }
                        } catch (Exception e) {
                            dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Removes the line by RecID on an io thread and refreshes on success; on failure the message
     * at index 1 is shown. The line stays in resultItems until that refresh replaces the list.
     */
    private void DeleteTrolley(STKDocDet pItem, boolean updateQuantity) {
        dlg.StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> result = new SparseArray<>();
            try {
                //Delete Trolley Item
                DOCDB.deleteSTKDocDet(pItem.RecID);

                // Only index 0 is set on success; the failure path also fills the message.
                result.put(0, "0");
            } catch (Exception e) {
                e.fillInStackTrace();
                result.put(0, "E-0006");
                result.put(1, e.getMessage());
            }
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        dlg.StatusView(false, "");
                        try {
                            if (result != null) {
                                //Get Status
                                String status = Utils.Number_Map_String(result, 0);
                                if (status.equalsIgnoreCase("0")) {
                                    dlg.StatusView(false, "");
                                    RefreshMethod();
                                } else {
                                    dlg.ErrorDialog(Utils.Number_Map_String(result, 1));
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
                    public void onError(Throwable e) {
                        dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Turns the captured count into a movement quantity and transaction type by AdjustType. "A"
     * and "S" move the captured quantity in or out, and "U" records the current on-hand as an
     * addition. Any other type treats the capture as a count and moves the difference: Onhand 10,
     * counted 7 gives STKADC of 3, while Onhand 4, counted 6 gives STKADD of 2.
     */
    void CalculateLineTotal(STKDocDet stock) {
        switch (stock.AdjustType) {
            case "S":
                //Stock Subtraction
                stock.Quantity = stock.CaptureQty;
                stock.TxTp = "STKADC";
                break;
            case "A":
                //Stock Addition
                stock.Quantity = stock.CaptureQty;
                stock.TxTp = "STKADD";
                break;
            case "U":
                stock.Quantity = stock.Onhand;
                stock.TxTp = "STKADD";
                break;
            default:
                //General Adjustment
                double new_quantity = stock.Onhand - stock.CaptureQty;
                if (new_quantity < 0) {
                    stock.Quantity = new_quantity * -1;
                    stock.TxTp = "STKADD";
                } else {
                    stock.Quantity = new_quantity;
                    stock.TxTp = "STKADC";
                }
                break;
        }

        //Quantity
        stock.Quantity = Utils.sg_RoundTo(stock.Quantity, qty_decimal);
        stock.LinkQty = Utils.sg_RoundTo(stock.Quantity * stock.Units, qty_decimal);

        //Line Totals
        stock.TotalExcl = Utils.sg_RoundTo((stock.Price * stock.Quantity), cost_decimal);
        stock.TotalIncl = Utils.sg_RoundTo(Utils.CalculateIncl(stock.TotalExcl, stock.VATRate), cost_decimal);
        stock.TotalVAT = Utils.sg_RoundTo((stock.TotalIncl - stock.TotalExcl), cost_decimal);
    }

    /**
     * System setting 911 equal to "Y" asks before printing; otherwise the slip prints at once.
     * Print runs PrintingSale, No clears GRV_NO and GRV_TXTP and finishes, and the close icon
     * finishes without touching preferences.
     */
    void PromptPrint(STKDocHdr pHeader) {
        try {
            if((Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 911)).equalsIgnoreCase("Y")) {
                GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
                dialog.setContentView(R.layout.dialog_query);

                final TextView title = dialog.findViewById(R.id.title);
                final TextView message = dialog.findViewById(R.id.message);

                ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(v -> {
                    dialog.dismiss();
                    curActivity.finish();
                });

                Button button1 = dialog.findViewById(R.id.btnYes);
                Button button2 = dialog.findViewById(R.id.btnNo);

                button2.setOnClickListener(v -> {
                    dialog.dismiss();
                    SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
                    editor.putString("GRV_NO", "");
                    editor.putString("GRV_TXTP", "");
                    editor.apply();
                    session = new LOCAL_SESSION(curActivity);
                    curActivity.finish();
                });

                button1.setOnClickListener(v -> {
                    try {
                        PrintingSale(pHeader);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                });

                //Replace Button Names
                button2.setText("No");
                button1.setText("Print");

                //Set Messages
                title.setText(Utils.fromHtml("Receipt"));
                message.setText(Utils.fromHtml("Do you want slip <strong>Print-Out</strong>?"));

                dialog.show();
            }
            else{
                PrintingSale(pHeader);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Builds the slip on an io thread from the branch record, the header and its lines read again
     * from the database, with "3" passed as given to PrintUtil.STKDOC_Slip. Success resets
     * print_line and starts PrintLoop; a build failure shows the exception message and leaves the
     * activity open.
     */
    private void PrintingSale(STKDocHdr pHeader) {
        curActivity.dlg.StatusView(true, "Printing The Slip...");
        // Cleared before the background build, so only this document's slip is printed.
        mySlips.clear();
        Observable.fromCallable(() -> {
            SparseArray<String> result = new SparseArray<>();
            try {

                if (pHeader != null) {
                    //Build Slip
                    StringBuilder myStringBuilder = PrintUtil.STKDOC_Slip(myDB.getSysBranch(pHeader.CO, pHeader.BRANCH), pHeader,
                            DOCDB.getSTKDocDets(pHeader.CO, pHeader.BRANCH, pHeader.TxTp, pHeader.DocNo), "3");

                    //Add Print-Line
                    mySlips.put(pHeader.TxTp + pHeader.DocNo, myStringBuilder);
                }

                result.put(0, "0");
                result.put(1, "Ready");
            } catch (Exception e) {
                e.fillInStackTrace();
                result.put(0, "E-PRINT");
                result.put(1, "Exception: " + e.getMessage());
            }
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        curActivity.dlg.StatusView(false, "");
                        try {
                            String status = Utils.Number_Map_String(result, 0);
                            if (status.equalsIgnoreCase("0")) {
                                print_line = 0;
                                PrintLoop();
                            } else {
                                curActivity.dlg.ErrorDialog(Utils.Number_Map_String(result, 1), new DialogUtils.DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                    }
                                });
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
    }

    /**
     * Converts each stored slip into a MyPrintJob and sends the batch to PrintUtil.PrintJobs with
     * the configured device. On success the activity finishes when the cut reminder is dismissed
     * if ASK_TO_CUT_SLIP is on, otherwise at once. A print failure or an exception shows an error
     * and finishes once that dialog is closed.
     */
    private void PrintLoop() {
        try {
            if (myPrinter == null) {
                myPrinter = new MyPrinter(curActivity);
            }

            List<MyPrintJob> mySlipTXT = new ArrayList<>();
            for (Map.Entry<String, StringBuilder> entry : mySlips.entrySet()) {
                MyPrintJob job = new MyPrintJob();
                job.JOB_ID = entry.getKey();
                job.PRINT_BODY = entry.getValue().toString();

                //Add Print-Line
                mySlipTXT.add(job);
            }
            SparseArray<String> result = PrintUtil.PrintJobs(curActivity, myPrinter, PRINTER_DEVICE, mySlipTXT);
            if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("0")) {
                if (ASK_TO_CUT_SLIP) {
                    //Display Dialog Success
                    dialog_view = new GenesisDialog(curActivity, Gravity.CENTER);
                    dialog_view.setContentView(za.co.melsania.genesissystems.R.layout.dialog_icon_button1);
                    final TextView message = dialog_view.findViewById(za.co.melsania.genesissystems.R.id.message);
                    final TextView title = dialog_view.findViewById(za.co.melsania.genesissystems.R.id.title);

                    ImageButton btnClose = dialog_view.findViewById(za.co.melsania.genesissystems.R.id.btnClose);
                    Button btnYes = dialog_view.findViewById(za.co.melsania.genesissystems.R.id.btnYes);
                    btnYes.setText("[OK]");
                    btnClose.setOnClickListener(v -> dialog_view.dismiss());

                    btnYes.setOnClickListener(v -> dialog_view.dismiss());

                    //Set Messages
                    title.setText(Utils.fromHtml("Receipt!!"));
                    message.setText(Utils.fromHtml("Please Cut The Receipt!!"));

                    dialog_view.setOnDismissListener(dialog -> {
                        print_line = mySlips.size();
                        curActivity.finish();
                    });
                    dialog_view.show();
                }
                else{
                    print_line = mySlips.size();
                    curActivity.finish();
                }
            } else {
                //Display Dialog
                curActivity.dlg.ErrorDialog("Whoops.." + Utils.Number_Map_String(result, 1), new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        print_line = mySlips.size();
                        curActivity.finish();
                    }

                    @Override
                    public void onError(Throwable error) {
                        print_line = mySlips.size();
                        curActivity.finish();
                    }
                });
            }
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage(), new DialogUtils.DialogListenerCallback() {
                @Override
                public void onClose() {
                    curActivity.finish();
                }

                @Override
                public void onError(Throwable error) {

                }
            });
        }
    }
    
    void DocMenu() {
    }
}
