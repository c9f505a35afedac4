/*
 * Shows one item's transactions a page at a time. onCreate reads the item in DB_INI and fills the
 * summary header once in ShowStock. It then loads page 1 through RefreshMethod. RefreshMethod runs
 * searchSTKTxan on an io thread and binds the rows to a new TxanAdapter on the main thread. It
 * also records the shown page in last_page, which the Prev and Next buttons step from. The search
 * box only stores the words in query and restarts from page 1, so the words apply to every later
 * page.
 */
package za.co.melsania.standalonestock.views.stk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKTxan;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.standalonestock.R;

/**
 * The stock transactions of one item (extra STKMASTER; StockListActivity DocOptions and
 * StockViewActivity ViewSTKTxan), newest first, a page at a time, filtered by search words. Each
 * row shows the date, type, document, warehouse and details with the quantity signed by its
 * direction (D in, C out). Closing returns Status "" so the caller only refreshes.
 */
public class STKTransactionsActivity extends MyAppActivity {

    /**
     * Rows asked for per page from searchSTKTxan.
     */
    private final int page_max = 50;
    /**
     * Updated only after a page arrives, so Prev and Next step from the page on screen, not from
     * one still loading or one that failed.
     */
    private int last_page = 1;
    private String query = "";

    private MyAppActivity curActivity;
    private LOCAL_SESSION session;
    private stockDB myDB;
    /**
     * Null when the STKMASTER extra is missing; ShowStock and RefreshMethod then show an empty
     * state instead of querying.
     */
    private STKMaster STOCK;

    private ListView listDoc;
    private View EmptyView;
    private TextView MessageEmpty;
    private TextView txtFooter;
    private TextView txtStock;
    private Button btnPrev, btnNext;
    private TextInputEditText edtWords;

    void Out() {
        Intent data = new Intent();
        data.putExtra("Status", "");
        curActivity.setResult(RESULT_OK, data);
        curActivity.finish();
    }

    void DB_INI() {
        Bundle b = getIntent().getExtras();
        // Needs session, which onCreate creates before calling this.
        if (b != null && b.containsKey("STKMASTER")) STOCK = (STKMaster) b.get("STKMASTER");
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);
        }
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("<b>Stock Transactions</b>"));
        ImageView btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        // Kept as a field because ShowStock fills it later; loadHeader_Controls must run before
        // ShowStock.
        txtStock = findViewById(R.id.txtStockItem);
    }

    void loadMain_Controls() {
        listDoc = findViewById(R.id.lstEvents);
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        txtFooter = findViewById(R.id.txtFooter);
        btnPrev = findViewById(R.id.btnPrevPage);
        btnNext = findViewById(R.id.btnNextPage);
        edtWords = findViewById(R.id.edtWords);
        // From page 1 this asks for page 0, which RefreshMethod raises back to 1; the button is
        // disabled there in any case.
        btnPrev.setOnClickListener(v -> RefreshMethod(last_page - 1));
        btnNext.setOnClickListener(v -> RefreshMethod(last_page + 1));
        edtWords.setOnEditorActionListener((v, actionId, event) -> {
            // A search or done key action, or an Enter key press, runs the search; returning true
            // consumes the event, and other keys are left to the box.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
                return true;
            }
            return false;
        });
    }

    /** The item, its on-hand over every warehouse and its number of transactions. */
    void ShowStock() {
        // Both the summary and the list need an item; without one only the message is shown.
        if (STOCK == null) {
            txtStock.setText(Utils.fromHtml("No Stock Item Given!"));
            return;
        }
        double onhand = 0;
        // Balances are summed over every warehouse for the stock code alone, for example 5 and 2.5
        // on hand give 7.5. The count below also filters by LINKCODE.
        for (STKBalance bal : myDB.getSTKBalances(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE)) onhand += bal.Onhand;
        // Both queries run on the calling thread, here the main thread during onCreate.
        int total = myDB.Total_STKTxan(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE);
        txtStock.setText(Utils.fromHtml("<b>" + STOCK.DESCRIPTION1 + "</b><br/>" + STOCK.STOCKCODE
                + (STOCK.LINKCODE.isEmpty() ? "" : " / " + STOCK.LINKCODE)
                + " &nbsp; On hand <b>" + Utils.formatWeight(onhand) + "</b> &nbsp; Transactions <b>" + total + "</b>"));
    }

    private void ShowRecords(boolean ok) {
        MessageEmpty.setText(Utils.fromHtml("No Transactions Found!"));
        listDoc.setVisibility(ok ? View.VISIBLE : View.GONE);
        EmptyView.setVisibility(ok ? View.GONE : View.VISIBLE);
    }

    void RefreshMethod(int page) {
        // Without an item the empty view is shown and no query runs.
        if (STOCK == null) {
            ShowRecords(false);
            return;
        }
        // Any page below 1 becomes 1, so page 0 from Prev loads page 1.
        if (page < 1) page = 1;
        final int current_page = page;
        // The words are copied now, so a later search does not change the query already running.
        final String words = query;
        dlg.StatusView(true, "Loading Transactions...");
        // The search is filtered by company, branch, stock code, link code and words, and returns
        // at most page_max rows for current_page.
        Observable.fromCallable(() -> myDB.searchSTKTxan(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE, words, current_page, page_max))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<STKTxan>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<STKTxan> list) {
                        dlg.StatusView(false, "");
                        // Recorded here rather than before the call, so a failed load leaves
                        // last_page on the page still shown.
                        last_page = current_page;
                        listDoc.setAdapter(new TxanAdapter(curActivity, list));
                        ShowRecords(!list.isEmpty());
                        // myDB's PAGE_NUM and TOTAL_PAGES are read as they stand after the search.
                        // For page 2 of 3 the footer shows "2/3", and both buttons are enabled.
                        // With TOTAL_PAGES 0 the footer shows the row count instead.
                        if (myDB.TOTAL_PAGES > 0) {
                            txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
                        } else {
                            txtFooter.setText(Utils.fromHtml("Records <b>" + list.size() + "</b>"));
                        }
                        btnPrev.setEnabled(current_page > 1);
                        // On the last page, or when TOTAL_PAGES is 0, Next is disabled because
                        // current_page is never below 1.
                        btnNext.setEnabled(current_page < myDB.TOTAL_PAGES);
                        // A database error message is shown after the rows, so whatever rows came
                        // back stay visible.
                        if (!myDB.DBERROR.isEmpty()) dlg.ErrorDialog(myDB.DBERROR);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The loading status is closed on both paths, so it never stays on screen
                        // after a failure.
                        dlg.StatusView(false, "");
                        dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /** Transaction rows. */
    private static class TxanAdapter extends BaseAdapter {
        private final List<STKTxan> items;
        private final LayoutInflater inflater;

        TxanAdapter(Context context, List<STKTxan> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public STKTxan getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Recycled rows are reused as they come, so every field below is set on every call to
            // avoid showing a previous row's text.
            View vi = view == null ? inflater.inflate(R.layout.item_stk_transaction, parent, false) : view;
            STKTxan t = getItem(i);
            TextView txtDoc = vi.findViewById(R.id.txtTxanDoc);
            TextView txtDetails = vi.findViewById(R.id.txtTxanDetails);
            TextView txtQty = vi.findViewById(R.id.txtTxanQty);
            TextView txtAmount = vi.findViewById(R.id.txtTxanAmount);

            // The reference is shown in brackets only when it is not empty.
            txtDoc.setText(Utils.fromHtml(t.TXTP + " " + t.DOCNO + (t.REFNO.isEmpty() ? "" : " (" + t.REFNO + ")")));
            // Each empty part is left out along with its bullet, for example an empty WH gives no
            // "WH" label.
            txtDetails.setText(Utils.fromHtml(t.TRANDATE + " " + t.TRANTIME
                    + (t.WH.isEmpty() ? "" : " &#8226; WH " + t.WH)
                    + (t.DETAILS.isEmpty() ? "" : " &#8226; " + t.DETAILS)
                    + (t.DTOUser.isEmpty() ? "" : " &#8226; " + t.DTOUser)));
            double qty = t.QTY;
            // A C entry is shown negative, whatever its letter case; anything else keeps the
            // stored sign. For example, QTY 3 with C shows as a red -3, and with D as a green +3.
            if (t.DRCR.equalsIgnoreCase("C")) qty = -qty;
            // The plus is added only above zero, so zero shows with no sign and in green.
            txtQty.setText((qty > 0 ? "+" : "") + Utils.formatWeight(qty));
            txtQty.setTextColor(qty < 0 ? Color.parseColor("#C62828") : Color.parseColor("#2E7D32"));
            // Shows price times quantity as the stored AMOUNT, and Onhand after "was".
            txtAmount.setText(Utils.fromHtml("@ " + Utils.format2Decimal(t.PRICE) + " = " + Utils.format2Decimal(t.AMOUNT)
                    + " &#8226; was " + Utils.formatWeight(t.Onhand)));
            return vi;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stk_transactions);
        try {
            curActivity = this;
            Binding();
            session = new LOCAL_SESSION(curActivity);
            myDB = new stockDB(curActivity);
            DB_INI();
            loadHeader_Controls();
            loadMain_Controls();
            // ShowStock needs myDB, STOCK from DB_INI and txtStock from the header, so it runs
            // after all three.
            ShowStock();
            RefreshMethod(1);
        } catch (Exception ex) {
            dlg.ErrorDialog(ex.getMessage());
        }
        // From API 33 the back gesture runs Out, the same as onBackPressed below.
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
        try {
            // A failing close is caught here and not rethrown.
            if (myDB != null) myDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }
}
