package za.co.melsania.standalonestock.views.selects;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.CheckItem;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.control.SQLliteDB;

/**
 * Stock picker (QuickMenusActivity, QuickStkSubMenuActivity, DOCTerminalActivity). Lists the
 * company and branch's stock by search words or a scan, with price code PRICECODE and warehouse WH
 * when the caller gives them (else the session's, branch parameters 6 and 1, then "01").
 * Tapping an item returns RESULT_OK with Status "0" and STKMASTER. With SELECTABLE, items can also
 * be ticked: the ticks are kept in SQLliteDB (cleared when the picker opens) and "Add Selected"
 * returns Status "0" with STKMASTERS (the ticked CheckItems), and the caller reads the ticked items
 * back from SQLliteDB. Closing returns Status "" so the caller only refreshes.
 */
public class SelectStockActivity extends MyAppActivity {

    private final int page_max = 50;
    private int last_page = 1;
    private String query = "";
    private String USERCODE = "";
    private String PRICECODE = "";
    private String WH = "";
    private boolean SELECTABLE = false;

    private MyAppActivity curActivity;
    private LOCAL_SESSION session;
    private stockDB myDB;
    private SQLliteDB sDB;
    private final Set<String> checked = new HashSet<>();

    private ListView listDoc;
    private View EmptyView;
    private TextView MessageEmpty;
    private TextView txtFooter;
    private Button btnPrev, btnNext, btnAddSelected;
    private TextInputEditText edtWords;

    void Out() {
        Intent data = new Intent();
        data.putExtra("Status", "");
        curActivity.setResult(RESULT_OK, data);
        curActivity.finish();
    }

    private static String Key(String STOCKCODE, String LINKCODE) {
        return STOCKCODE + "\u0001" + LINKCODE;
    }

    void DB_INI() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("USERCODE")) USERCODE = b.getString("USERCODE", "");
            if (b.containsKey("SELECTABLE")) SELECTABLE = b.getBoolean("SELECTABLE");
            if (b.containsKey("PRICECODE")) PRICECODE = b.getString("PRICECODE", "");
            if (b.containsKey("WH")) WH = b.getString("WH", "");
        }
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);
        }
        if (USERCODE == null || USERCODE.isEmpty()) USERCODE = session.USERCODE;
        if (PRICECODE == null || PRICECODE.isEmpty()) PRICECODE = session.PRICECODE;
        if (PRICECODE == null || PRICECODE.isEmpty()) PRICECODE = Utils.Number_Map_String(GENESIS.BR_Param, 6);
        if (PRICECODE.isEmpty()) PRICECODE = "01";
        if (WH == null || WH.isEmpty()) WH = session.DEFWH;
        if (WH == null || WH.isEmpty()) WH = Utils.Number_Map_String(GENESIS.BR_Param, 1);
        if (SELECTABLE) {
            // A new selection starts with nothing ticked.
            sDB.clearCheckedItems();
            checked.clear();
        }
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("<b>Select Stock</b>"));
        ImageView btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        ImageView btnScan = findViewById(R.id.btnScan);
        btnScan.setOnClickListener(v -> ScanBarcode());
    }

    void loadMain_Controls() {
        listDoc = findViewById(R.id.lstEvents);
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        txtFooter = findViewById(R.id.txtFooter);
        btnPrev = findViewById(R.id.btnPrevPage);
        btnNext = findViewById(R.id.btnNextPage);
        btnAddSelected = findViewById(R.id.btnAddSelected);
        edtWords = findViewById(R.id.edtWords);

        btnPrev.setOnClickListener(v -> RefreshMethod(last_page - 1));
        btnNext.setOnClickListener(v -> RefreshMethod(last_page + 1));
        btnAddSelected.setVisibility(SELECTABLE ? View.VISIBLE : View.GONE);
        btnAddSelected.setOnClickListener(v -> AddSelected());

        edtWords.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
                return true;
            }
            return false;
        });

        listDoc.setOnItemClickListener((parent, view, position, id) -> {
            STKMaster item = (STKMaster) parent.getItemAtPosition(position);
            Intent data = new Intent();
            data.putExtra("Status", "0");
            data.putExtra("Message", "");
            data.putExtra("STKMASTER", item);
            curActivity.setResult(RESULT_OK, data);
            curActivity.finish();
        });

        setOnScanListener((scanResult, format) -> runOnUiThread(() -> {
            edtWords.setText(scanResult);
            query = scanResult == null ? "" : scanResult.trim();
            RefreshMethod(1);
        }));
        UpdateSelectedButton();
    }

    void UpdateSelectedButton() {
        btnAddSelected.setText(Utils.fromHtml("Add Selected (" + checked.size() + ")"));
    }

    /** Returns the ticked items; the caller reads them from SQLliteDB. */
    void AddSelected() {
        List<CheckItem> items = sDB.getCheckedItems();
        if (items.isEmpty()) {
            dlg.ErrorDialog("No Stock Items Ticked!");
            return;
        }
        Intent data = new Intent();
        data.putExtra("Status", "0");
        data.putExtra("Message", "");
        data.putExtra("STKMASTERS", new ArrayList<>(items));
        curActivity.setResult(RESULT_OK, data);
        curActivity.finish();
    }

    private void ShowRecords(boolean ok) {
        MessageEmpty.setText(Utils.fromHtml("No Stock Found!"));
        listDoc.setVisibility(ok ? View.VISIBLE : View.GONE);
        EmptyView.setVisibility(ok ? View.GONE : View.VISIBLE);
    }

    void RefreshMethod(int page) {
        if (page < 1) page = 1;
        final int current_page = page;
        final String words = query;
        dlg.StatusView(true, "Loading Records...");
        Observable.fromCallable(() -> {
            List<STKMaster> list = myDB.searchSTKMasters(session.CO, session.BRANCH, PRICECODE, WH, words, current_page, page_max);
            if (SELECTABLE) {
                checked.clear();
                for (CheckItem c : sDB.getCheckedItems()) checked.add(Key(c.STOCKCODE, c.LINKCODE));
            }
            return list;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<STKMaster>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<STKMaster> list) {
                dlg.StatusView(false, "");
                last_page = current_page;
                listDoc.setAdapter(new StockAdapter(curActivity, list));
                ShowRecords(!list.isEmpty());
                if (myDB.TOTAL_PAGES > 0) {
                    txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
                } else {
                    txtFooter.setText(Utils.fromHtml("Records <b>" + list.size() + "</b>"));
                }
                btnPrev.setEnabled(current_page > 1);
                btnNext.setEnabled(current_page < myDB.TOTAL_PAGES);
                UpdateSelectedButton();
                if (!myDB.DBERROR.isEmpty()) dlg.ErrorDialog(myDB.DBERROR);
            }

            @Override
            public void onError(Throwable e) {
                dlg.StatusView(false, "");
                dlg.ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /** Stock rows: description, codes, price, on hand and (with SELECTABLE) a tick box. */
    private class StockAdapter extends BaseAdapter {
        private final List<STKMaster> items;
        private final LayoutInflater inflater;

        StockAdapter(Context context, List<STKMaster> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public STKMaster getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            View vi = view == null ? inflater.inflate(R.layout.item_select_stock, parent, false) : view;
            final STKMaster item = getItem(i);
            TextView txtDesc = vi.findViewById(R.id.txtStockDesc);
            TextView txtCode = vi.findViewById(R.id.txtStockCode);
            TextView txtPrice = vi.findViewById(R.id.txtStockPrice);
            TextView txtOnhand = vi.findViewById(R.id.txtStockOnhand);
            CheckBox chk = vi.findViewById(R.id.chkSelectStock);

            txtDesc.setText(Utils.fromHtml(item.DESCRIPTION1));
            String code = item.STOCKCODE;
            if (!item.LINKCODE.isEmpty() && !item.LINKCODE.equals(item.STOCKCODE)) code += " / " + item.LINKCODE;
            if (!item.BARCODE.isEmpty()) code += " &#8226; " + item.BARCODE;
            txtCode.setText(Utils.fromHtml(code));
            txtPrice.setText(Utils.format2Decimal(item.DEFAULT_INCL));
            int units = item.UNITS == 0 ? 1 : item.UNITS;
            txtOnhand.setText(Utils.fromHtml("On hand " + Utils.formatWeight(Utils.sg_RoundTo((item.DEFAULT_ONHAND - item.DEFAULT_ONSALES) / units, item.QTYDECIMAL))));

            if (SELECTABLE) {
                chk.setVisibility(View.VISIBLE);
                chk.setOnCheckedChangeListener(null);
                chk.setChecked(checked.contains(Key(item.STOCKCODE, item.LINKCODE)));
                chk.setOnCheckedChangeListener((button, isChecked) -> {
                    sDB.setChecked(item.STOCKCODE, item.LINKCODE, isChecked);
                    if (isChecked) checked.add(Key(item.STOCKCODE, item.LINKCODE));
                    else checked.remove(Key(item.STOCKCODE, item.LINKCODE));
                    UpdateSelectedButton();
                });
            } else {
                chk.setVisibility(View.GONE);
            }
            return vi;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_stock);
        try {
            curActivity = this;
            Binding();
            session = new LOCAL_SESSION(curActivity);
            myDB = new stockDB(curActivity);
            sDB = new SQLliteDB(curActivity);
            DB_INI();
            loadHeader_Controls();
            loadMain_Controls();
            RefreshMethod(1);
        } catch (Exception ex) {
            dlg.ErrorDialog(ex.getMessage());
        }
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
            if (myDB != null) myDB.close();
            if (sDB != null) sDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }
}
