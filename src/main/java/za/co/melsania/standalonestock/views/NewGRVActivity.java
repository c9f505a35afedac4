/*
 * Runs the whole capture of one goods received note in memory and saves it at the end. onCreate
 * reads the intent and profile into HEADER through DB_INI, then wires the header text and the
 * entry controls. A typed or scanned code goes through FindStock, which sets curStock and suggests
 * a cost, and AddLine turns it into an entry in LINES. ShowLines recomputes the totals onto HEADER
 * after every change. SaveGRV then hands off to StoreGRV on an io thread, and the result comes
 * back on the main thread to finish the activity or show the error.
 */
package za.co.melsania.standalonestock.views;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.AppTrigger;
import za.co.melsania.genesissystems.model.STKGRVDETL;
import za.co.melsania.genesissystems.model.STKGRVHEAD;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;

/**
 * Captures a goods received note for the supplier header MainActivity builds from a chosen
 * creditor (extra HEADER, a STKGRVHEAD; VALIDATE_LINES makes every line need a cost above 0).
 * Lines are added by stock code or barcode (typed or scanned) with a quantity and a unit cost,
 * exclusive or inclusive of VAT as the header's TAXINDICATOR says ("I" = inclusive). Saving numbers
 * the GRV (TXTP STKGRV, series of the branch), writes the header and lines through documentDB as a
 * parked GRV (GRVSTATUS "P": stock is not posted on the device) and queues the STKGRV upload
 * trigger, then returns Status "0" with the message. Closing returns Status "".
 */
public class NewGRVActivity extends MyAppActivity {

    /**
     * TXTP given to a header that arrives without one; StoreGRV also uses the header's TXTP to
     * draw the document number.
     */
    public static final String GRV_TXTP = "STKGRV";
    public static final String GRV_STATUS_PARKED = "P";

    private MyAppActivity curActivity;
    private LOCAL_SESSION session;
    private hubDB mDB;
    private stockDB STKDB;
    private documentDB DOCDB;

    /**
     * Filled with defaults by DB_INI; ShowLines writes its totals and StoreGRV its number and
     * audit fields.
     */
    private STKGRVHEAD HEADER;
    private boolean VALIDATE_LINES = false;
    /**
     * The only copy of the lines until they are saved, shared with LinesAdapter; AddLine keeps at
     * most one line per stock and link code pair.
     */
    private final List<STKGRVDETL> LINES = new ArrayList<>();
    /**
     * Item last found by FindStock; AddLine uses it only while the code box still names it.
     */
    private STKMaster curStock = null;

    private TextView txtGRVHeader, txtLineInfo, txtTotals, txtEmpty;
    private EditText edtReference, edtStockCode, edtQty, edtPrice;
    private ListView lstLines;
    private LinesAdapter adapter;
    private Button btnSave;

    void Out() {
        // Nothing to lose, so the screen closes without asking.
        if (LINES.isEmpty()) {
            Close();
            return;
        }
        GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        TextView title = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.message);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        Button btnYes = dialog.findViewById(R.id.btnYes);
        Button btnNo = dialog.findViewById(R.id.btnNo);
        title.setText(Utils.fromHtml("Close GRV"));
        message.setText(Utils.fromHtml("The GRV is not saved. Close and lose its <b>" + LINES.size() + "</b> line(s)?"));
        btnYes.setText("[Yes]");
        btnNo.setText("[No]");
        btnClose.setOnClickListener(v -> dialog.dismiss());
        btnNo.setOnClickListener(v -> dialog.dismiss());
        // Only Yes closes the screen; No and the close button just dismiss the dialog.
        btnYes.setOnClickListener(v -> {
            dialog.dismiss();
            Close();
        });
        dialog.show();
    }

    void Close() {
        Intent data = new Intent();
        // An empty Status with RESULT_OK tells the caller nothing was saved; SaveGRV's success
        // sends Status 0 with the same result code.
        data.putExtra("Status", "");
        curActivity.setResult(RESULT_OK, data);
        curActivity.finish();
    }

    void DB_INI() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Intent values come first, and the defaults below fill only fields that are still
            // empty, so anything MainActivity set is kept.
            if (b.containsKey("HEADER")) HEADER = (STKGRVHEAD) b.get("HEADER");
            if (b.containsKey("VALIDATE_LINES")) VALIDATE_LINES = b.getBoolean("VALIDATE_LINES");
        }
        // Reinitialises GENESIS before CurrentProfile, dateFormat and the other GENESIS values are
        // read below and later.
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);
        }
        if (HEADER == null) HEADER = new STKGRVHEAD();
        // isEmpty is called on these header fields, so a header must arrive with them non-null.
        if (HEADER.CO.isEmpty() && GENESIS.CurrentProfile != null) HEADER.CO = GENESIS.CurrentProfile.CO;
        if (HEADER.Branch.isEmpty() && GENESIS.CurrentProfile != null) HEADER.Branch = GENESIS.CurrentProfile.BRANCH;
        if (HEADER.TXTP.isEmpty()) HEADER.TXTP = GRV_TXTP;
        Date now = new Date();
        if (HEADER.GRVDATE.isEmpty()) HEADER.GRVDATE = GENESIS.dateFormat.format(now);
        // The document date defaults to the GRV date, which was itself just defaulted to today.
        if (HEADER.DOCDATE.isEmpty()) HEADER.DOCDATE = HEADER.GRVDATE;
        if (HEADER.FreeStockGRV.isEmpty()) HEADER.FreeStockGRV = "N";
    }

    boolean IsInclusive() {
        // Only "I" in either case means inclusive; any other value, empty included, means
        // exclusive.
        return HEADER.TAXINDICATOR.equalsIgnoreCase("I");
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("<b>New GRV</b>"));
        ImageView btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        ImageView btnScan = findViewById(R.id.btnScan);
        btnScan.setOnClickListener(v -> ScanBarcode());

        txtGRVHeader = findViewById(R.id.txtGRVHeader);
        // Supplier, date, warehouse, doc type and VAT basis do not change while the screen is
        // open, so this text is built once.
        String info = "Supplier: <b>" + HEADER.Account + "</b> " + HEADER.Name
                + "<br/>Date: <b>" + HEADER.GRVDATE + "</b>"
                + " &nbsp; Warehouse: <b>" + HEADER.WH + "</b>"
                + " &nbsp; Doc type: <b>" + HEADER.DOCTYPE + "</b>"
                + "<br/>Costs are <b>" + (IsInclusive() ? "VAT inclusive" : "VAT exclusive") + "</b>";
        txtGRVHeader.setText(Utils.fromHtml(info));
    }

    void loadMain_Controls() {
        edtReference = findViewById(R.id.edtGRVReference);
        edtStockCode = findViewById(R.id.edtGRVStockCode);
        edtQty = findViewById(R.id.edtGRVQty);
        edtPrice = findViewById(R.id.edtGRVPrice);
        txtLineInfo = findViewById(R.id.txtGRVLineInfo);
        txtTotals = findViewById(R.id.txtGRVTotals);
        txtEmpty = findViewById(R.id.txtGRVEmpty);
        lstLines = findViewById(R.id.lstGRVLines);
        btnSave = findViewById(R.id.btnGRVSave);
        Button btnAdd = findViewById(R.id.btnGRVAddLine);

        edtReference.setText(HEADER.DOCREFERENCE);
        edtPrice.setHint(IsInclusive() ? "Cost incl" : "Cost excl");

        // The adapter must exist before ShowLines runs, since ShowLines notifies it.
        adapter = new LinesAdapter(curActivity);
        lstLines.setAdapter(adapter);

        edtStockCode.setOnEditorActionListener((v, actionId, event) -> {
            // Reacts to Next, Done or a hardware Enter on key down only, so one press does not run
            // the lookup twice. Returning true skips the default focus move, because FindStock
            // moves focus itself.
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                FindStock(edtStockCode.getText().toString().trim());
                return true;
            }
            return false;
        });
        btnAdd.setOnClickListener(v -> AddLine());
        btnSave.setOnClickListener(v -> SaveGRV());

        // The scan callback is moved onto the UI thread before any view is touched. A null result
        // becomes an empty code, which FindStock treats as clearing the item.
        setOnScanListener((scanResult, format) -> runOnUiThread(() -> {
            edtStockCode.setText(scanResult);
            FindStock(scanResult == null ? "" : scanResult.trim());
        }));
        // Sets the empty-list state and disables Save before any line exists.
        ShowLines();
    }

    /**
     * The item a code names: the one whose stock, link or barcode equals it, or the only item the
     * stock search finds for it (alternate barcodes and codes included).
     */
    STKMaster LookupStock(String code) {
        // Searches within the header's company, branch and warehouse.
        List<STKMaster> list = STKDB.searchSTKMasters(HEADER.CO, HEADER.Branch, "", HEADER.WH, code, 1, 20);
        // An exact, case-insensitive match on stock code, link code or barcode wins over the other
        // results.
        for (STKMaster m : list) {
            if (m.STOCKCODE.equalsIgnoreCase(code) || m.LINKCODE.equalsIgnoreCase(code) || m.BARCODE.equalsIgnoreCase(code)) return m;
        }
        // Otherwise a single result is accepted; several results give null, so an ambiguous code
        // reports Not Found instead of picking one.
        return list.size() == 1 ? list.get(0) : null;
    }

    /** Looks the code up, shows the item and offers its last cost. */
    void FindStock(String code) {
        // Cleared first so that a failed or empty lookup leaves no stale item for AddLine.
        curStock = null;
        txtLineInfo.setText("");
        if (code.isEmpty()) return;
        STKMaster m = LookupStock(code);
        if (m == null) {
            dlg.ErrorDialog("Stock <b>" + code + "</b> Not Found!");
            edtStockCode.requestFocus();
            return;
        }
        curStock = m;
        txtLineInfo.setText(Utils.fromHtml("<b>" + m.DESCRIPTION1 + "</b> [" + m.STOCKCODE + (m.LINKCODE.isEmpty() ? "" : "/" + m.LINKCODE) + "]"
                + " &nbsp; Last cost " + Utils.format2Decimal(IsInclusive() ? m.LastCostIncl : m.LastCostExcl)));
        // The cost is filled in only when the field is empty, so a cost typed before the lookup is
        // kept.
        if (edtPrice.getText().toString().trim().isEmpty()) {
            // Uses COSTDECIMAL decimal places, or 2 when COSTDECIMAL is 0 or less.
            edtPrice.setText(Utils.formatDecimal(IsInclusive() ? m.LastCostIncl : m.LastCostExcl, m.COSTDECIMAL <= 0 ? 2 : m.COSTDECIMAL));
        }
        edtQty.requestFocus();
    }

    /** Adds the entered item as a line, or adds the quantity to its line when it is already on the GRV. */
    void AddLine() {
        String code = edtStockCode.getText().toString().trim();
        // If the code was edited after the last lookup, it is looked up again; a failed lookup
        // shows the error and adds nothing.
        if (curStock == null || !(curStock.STOCKCODE.equalsIgnoreCase(code) || curStock.LINKCODE.equalsIgnoreCase(code) || curStock.BARCODE.equalsIgnoreCase(code))) {
            FindStock(code);
            if (curStock == null) return;
        }
        // Quantity and cost are read at the moment of adding, so they may differ from what
        // FindStock suggested.
        double qty = Utils.String2Double(edtQty.getText().toString().trim());
        double price = Utils.String2Double(edtPrice.getText().toString().trim());
        if (qty <= 0) {
            edtQty.setError("Quantity Required!");
            return;
        }
        // A zero cost is allowed unless VALIDATE_LINES is set; a negative cost never is.
        if (price < 0 || (VALIDATE_LINES && price <= 0)) {
            edtPrice.setError("Cost Required!");
            return;
        }
        STKMaster m = curStock;
        STKGRVDETL line = null;
        for (STKGRVDETL l : LINES) {
            // Lines match on stock and link code, so scanning an item's barcode again merges into
            // its existing line.
            if (l.STOCKCODE.equalsIgnoreCase(m.STOCKCODE) && l.LINKCODE.equalsIgnoreCase(m.LINKCODE)) {
                line = l;
                break;
            }
        }
        if (line == null) {
            line = new STKGRVDETL();
            line.STOCKCODE = m.STOCKCODE;
            line.LINKCODE = m.LINKCODE;
            line.DESCRIPTION1 = m.DESCRIPTION1;
            line.BARCODE = m.BARCODE;
            line.SUPPCODE = m.SUPPLIER;
            line.STOCKTYPE = m.STOCKTYPE;
            line.UNITS = m.UNITS == 0 ? 1 : m.UNITS;
            line.CostDecimal = m.COSTDECIMAL;
            line.QtyDecimal = m.QTYDECIMAL;
            // VAT rate looked up from the item's VATCODE; LineExcl and LineIncl divide or multiply
            // by it.
            line.TAXRATE = Utils.sld_GetVATRate(mDB, m.VATCODE);
            line.WH = HEADER.WH;
            LINES.add(line);
        }
        // Quantities add up, but the cost is replaced by the latest entry: 5 at 10.00 then 3 at
        // 12.00 gives RECVQTY 8, RECVPRICE 12.00 and RECVTOTAL 96.00.
        line.RECVQTY = line.RECVQTY + qty;
        line.RECVPRICE = price;
        line.RecvCases = line.RECVQTY;
        line.RECVTOTAL = Utils.sg_RoundTo(line.RECVQTY * line.RECVPRICE, 2);

        // Clears the item and the inputs so the next entry starts with a fresh lookup and an empty
        // cost, which lets FindStock suggest a cost again.
        curStock = null;
        edtStockCode.setText("");
        edtQty.setText("");
        edtPrice.setText("");
        txtLineInfo.setText("");
        edtStockCode.requestFocus();
        ShowLines();
    }

    double LineExcl(STKGRVDETL l) {
        // Example, inclusive at 15%: 2 x 115.00 = 230.00, giving 200.00 exclusive; exclusive costs
        // are returned as they are, rounded to cents.
        double total = l.RECVQTY * l.RECVPRICE;
        return Utils.sg_RoundTo(IsInclusive() ? total / (1 + l.TAXRATE / 100.0) : total, 2);
    }

    double LineIncl(STKGRVDETL l) {
        double total = l.RECVQTY * l.RECVPRICE;
        // Example, exclusive at 15%: 2 x 100.00 = 200.00, giving 230.00 inclusive.
        return Utils.sg_RoundTo(IsInclusive() ? total : total * (1 + l.TAXRATE / 100.0), 2);
    }

    /** Redraws the lines and puts the totals on the header. */
    void ShowLines() {
        double excl = 0, incl = 0;
        // Sums the per-line values, each already rounded to cents.
        for (STKGRVDETL l : LINES) {
            excl += LineExcl(l);
            incl += LineIncl(l);
        }
        // Runs after every add and delete, so the HEADER totals are current when StoreGRV saves
        // them; StoreGRV does not recompute them.
        HEADER.GRVTOTALEXCL = Utils.sg_RoundTo(excl, 2);
        HEADER.GRVTOTALINCL = Utils.sg_RoundTo(incl, 2);
        // VAT is taken as inclusive minus exclusive instead of being summed per line, so the three
        // totals always add up.
        HEADER.GRVTAX = Utils.sg_RoundTo(HEADER.GRVTOTALINCL - HEADER.GRVTOTALEXCL, 2);
        txtTotals.setText(Utils.fromHtml("Lines <b>" + LINES.size() + "</b> &nbsp; Excl <b>" + Utils.format2Decimal(HEADER.GRVTOTALEXCL)
                + "</b> &nbsp; VAT <b>" + Utils.format2Decimal(HEADER.GRVTAX) + "</b> &nbsp; Incl <b>" + Utils.format2Decimal(HEADER.GRVTOTALINCL) + "</b>"));
        txtEmpty.setVisibility(LINES.isEmpty() ? View.VISIBLE : View.GONE);
        lstLines.setVisibility(LINES.isEmpty() ? View.GONE : View.VISIBLE);
        btnSave.setEnabled(!LINES.isEmpty());
        adapter.notifyDataSetChanged();
    }

    /** Numbers and stores the GRV with its lines and queues its upload. 0 = code, 1 = message, 2 = GRV number. */
    SparseArray<String> StoreGRV() {
        // Runs on an io thread from SaveGRV, so it reads only fields and never views. Code "0"
        // means success and "1" failure, with the reason in slot 1.
        SparseArray<String> result = new SparseArray<>();
        Date now = new Date();
        String user = session.USERCODE;

        if (HEADER.Account.isEmpty()) {
            result.put(0, "1");
            result.put(1, "Missing [ACCOUNT] On Header!");
            return result;
        }
        // A number that is already set is kept, so a retry after a failed line or header save
        // reuses it.
        if (HEADER.GRVNO.isEmpty()) {
            HEADER.GRVNO = mDB.GenerateDocNo(HEADER.CO, HEADER.Branch, HEADER.TXTP, "", "", "");
            // Draws again while the number is already used locally; an empty number ends the loop
            // and fails the check below.
            while (!HEADER.GRVNO.isEmpty() && DOCDB.checkSTKGRVHEAD_CodeExist(HEADER.CO, HEADER.Branch, HEADER.TXTP, HEADER.GRVNO)) {
                HEADER.GRVNO = mDB.GenerateDocNo(HEADER.CO, HEADER.Branch, HEADER.TXTP, "", "", "");
            }
        }
        if (HEADER.GRVNO.isEmpty() || HEADER.GRVNO.equals("0")) {
            // Reset so that the next attempt draws a new number.
            HEADER.GRVNO = "";
            result.put(0, "1");
            result.put(1, "Failed To Number The GRV!");
            return result;
        }
        // The accounting period comes from the GRV date read as yyyy/MM/dd, or from the current
        // time when that date does not parse.
        Date grvDate = Utils.String2Date("yyyy/MM/dd", HEADER.GRVDATE);
        HEADER.AP = Utils.String2Int(GENESIS.APFormat.format(grvDate == null ? now : grvDate));
        HEADER.DocNo = HEADER.GRVNO;
        HEADER.GRVSTATUS = GRV_STATUS_PARKED;
        if (HEADER.SUBAccount.isEmpty()) HEADER.SUBAccount = HEADER.Account;
        HEADER.SAPDOCNO = "N";
        HEADER.InterCO = "N";
        // Audit fields record the app version, time, user and device of this save.
        HEADER.VERSION = GENESIS.APP_VERSION;
        HEADER.AUTHDATE = GENESIS.dateFormat.format(now);
        HEADER.AUTHTIME = GENESIS.timeFormat.format(now);
        HEADER.AUTHUSER = user;
        HEADER.AUTHMACID = GENESIS.DEVICE_ID;

        int lineNo = 0;
        // Lines are numbered 1 to n in list order and stamped with the header's keys before each
        // is saved.
        for (STKGRVDETL l : LINES) {
            lineNo++;
            l.CO = HEADER.CO;
            l.Branch = HEADER.Branch;
            l.Account = HEADER.Account;
            l.SubAccount = HEADER.Account;
            l.TXTP = HEADER.TXTP;
            l.GRVNO = HEADER.GRVNO;
            l.AP = HEADER.AP;
            l.LINENO = lineNo;
            l.Status = "A";
            if (l.WH.isEmpty()) l.WH = HEADER.WH;
            l.DTODate = GENESIS.dateFormat.format(now);
            l.DTOTime = GENESIS.timeFormat.format(now);
            l.DTOUser = user;
            l.DTOMacID = GENESIS.DEVICE_ID;
            // Lines are written before the header; a failed line stops the save here and the
            // header is not written.
            if (!DOCDB.updateSTKGRVDETL_ID(l)) {
                result.put(0, "1");
                result.put(1, "Failed To Save Line " + lineNo + "! " + DOCDB.DBERROR);
                return result;
            }
        }
        if (!DOCDB.updateSTKGRVHEAD(HEADER, false)) {
            result.put(0, "1");
            result.put(1, "Failed To Save Document Header[LOCAL]! " + DOCDB.DBERROR);
            return result;
        }

        // The trigger is only created after the header and lines are stored, so it never names an
        // unsaved GRV.
        AppTrigger trigger = new AppTrigger();
        trigger.CO = HEADER.CO;
        trigger.BRANCH = HEADER.Branch;
        trigger.TASK = "STKGRV";
        trigger.TASK_ACTION = "UPLOAD";
        trigger.TXTP = HEADER.TXTP;
        trigger.DOCNO = HEADER.GRVNO;
        trigger.REQ_DATE = GENESIS.dateFormat.format(now);
        trigger.REQ_TIME = GENESIS.timeFormat.format(now);
        trigger.REQ_USER = user;
        trigger.STATUS = "0";
        // Success is reported even when the trigger fails, since the GRV itself is saved; only the
        // message differs.
        result.put(0, "0");
        result.put(1, mDB.createAppTrigger(trigger) ? "GRV <b>" + HEADER.GRVNO + "</b> Saved!" : "GRV <b>" + HEADER.GRVNO + "</b> Saved, But Failed To Create Trigger!");
        // Slot 2 is filled only on success.
        result.put(2, HEADER.GRVNO);
        return result;
    }

    void SaveGRV() {
        if (LINES.isEmpty()) {
            dlg.ErrorDialog("Add At Least One Line!");
            return;
        }
        // Checked again before saving when VALIDATE_LINES is set, on top of AddLine's own checks.
        if (VALIDATE_LINES) {
            for (STKGRVDETL l : LINES) {
                if (l.RECVQTY <= 0 || l.RECVPRICE <= 0) {
                    dlg.ErrorDialog("Line <b>" + l.DESCRIPTION1 + "</b> Needs A Quantity And A Cost!");
                    return;
                }
            }
        }
        // Read here on the main thread because StoreGRV runs off it and must not touch views.
        HEADER.DOCREFERENCE = edtReference.getText().toString().trim();
        // Disabled while saving so that a second tap cannot start another save; it is re-enabled
        // on every failure path.
        btnSave.setEnabled(false);
        dlg.StatusView(true, "Saving GRV...");
        Observable.fromCallable(this::StoreGRV)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        dlg.StatusView(false, "");
                        // On success the caller gets Status 0 and the message; the GRV number in
                        // slot 2 is not passed back.
                        if (Utils.Number_Map_String(result, 0).equals("0")) {
                            Intent data = new Intent();
                            data.putExtra("Status", "0");
                            data.putExtra("Message", Utils.Number_Map_String(result, 1));
                            curActivity.setResult(RESULT_OK, data);
                            curActivity.finish();
                        } else {
                            // Failure keeps the screen and its lines so the user can try again.
                            btnSave.setEnabled(true);
                            dlg.ErrorDialog(Utils.Number_Map_String(result, 1));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An exception thrown inside StoreGRV arrives here instead of a result.
                        dlg.StatusView(false, "");
                        btnSave.setEnabled(true);
                        dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /** GRV lines: item, quantity at cost, line total and a remove button. */
    private class LinesAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        LinesAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return LINES.size();
        }

        @Override
        public STKGRVDETL getItem(int i) {
            return LINES.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are list positions, so they change when a line above is removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            View vi = view == null ? inflater.inflate(R.layout.item_new_grv_line, parent, false) : view;
            final STKGRVDETL l = getItem(i);
            TextView txtDesc = vi.findViewById(R.id.txtGRVLineDesc);
            TextView txtCode = vi.findViewById(R.id.txtGRVLineCode);
            TextView txtTotal = vi.findViewById(R.id.txtGRVLineTotal);
            ImageView btnDelete = vi.findViewById(R.id.btnGRVLineDelete);
            txtDesc.setText(Utils.fromHtml(l.DESCRIPTION1));
            txtCode.setText(Utils.fromHtml(l.STOCKCODE + (l.LINKCODE.isEmpty() ? "" : "/" + l.LINKCODE)
                    + " &nbsp; " + Utils.formatWeight(l.RECVQTY) + " x " + Utils.format2Decimal(l.RECVPRICE)));
            txtTotal.setText(Utils.format2Decimal(l.RECVTOTAL));
            // The listener is set again on every bind because a recycled row may now show a
            // different line. Removal is by object, then ShowLines redraws the list and recomputes
            // the totals.
            btnDelete.setOnClickListener(v -> {
                LINES.remove(l);
                ShowLines();
            });
            return vi;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the load methods look up views by id.
        setContentView(R.layout.activity_new_grv);
        try {
            curActivity = this;
            Binding();
            session = new LOCAL_SESSION(curActivity);
            mDB = new hubDB(curActivity);
            STKDB = new stockDB(curActivity);
            DOCDB = new documentDB(curActivity);
            // DB_INI runs after session is created, whose APP_ID and APP_MODULE it may use, and
            // before the load methods, which read HEADER.
            DB_INI();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception ex) {
            // Any setup failure is shown in a dialog and the screen stays open.
            dlg.ErrorDialog(ex.getMessage());
        }
        // From API 33 onward, back gestures reach Out through the dispatcher; older versions reach
        // it through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::Out);
        }
    }

    @Override
    public void onBackPressed() {
        Out();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes each helper that was created; failures are caught so that destruction completes.
        try {
            if (STKDB != null) STKDB.close();
            if (DOCDB != null) DOCDB.close();
            if (mDB != null) mDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }
}
