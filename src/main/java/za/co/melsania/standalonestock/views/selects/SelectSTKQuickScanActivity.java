/*
 * Sets up the screen in a fixed order in onCreate: DB_INI reads the item and restores GENESIS, the
 * header shows the item, and loadMain_Controls wires the search box and grid before the first
 * RefreshMethod. Every change to the search text stores the trimmed words in query and runs
 * RefreshMethod again. RefreshMethod reads the entries on an io thread and filters them there,
 * then swaps in a new GridQuickMenuAdapter on the main thread. Both the grid tap and Out end the
 * activity with RESULT_OK, so the caller tells them apart by the Status extra.
 */
package za.co.melsania.standalonestock.views.selects;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKQuickScan;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.views.widgets.GridQuickMenuAdapter;

/**
 * Picks the quick menu a stock item is added to (StockListActivity DocOptions). The item comes in
 * the STKMASTER extra. Only menus are offered: quick-menu entries with a menu code and no stock
 * code. Tapping one returns RESULT_OK with Status "0", STKQUICKSCAN (the menu) and STKMASTER (the
 * item), which the caller saves as a product of that menu. Closing returns Status "" so the caller
 * only refreshes.
 */
public class SelectSTKQuickScanActivity extends MyAppActivity {

    /**
     * Set to this in onCreate; the listeners use it to set the result and finish.
     */
    private MyAppActivity curActivity;
    private LOCAL_SESSION session;
    private stockDB myDB;
    /**
     * Stays null when the STKMASTER extra is absent, and is then returned as null on a tap.
     */
    private STKMaster STOCK;
    /**
     * Search words from the box, already trimmed; "" until the user types.
     */
    private String query = "";

    private GridView listDoc;
    private View EmptyView;
    private TextView MessageEmpty;
    private TextView txtFooter;
    private TextInputEditText edtWords;

    void Out() {
        Intent data = new Intent();
        data.putExtra("Status", "");
        curActivity.setResult(RESULT_OK, data);
        curActivity.finish();
    }

    /**
     * Needs session, so onCreate creates it first; STOCK must be read here before
     * loadHeader_Controls shows it.
     */
    void DB_INI() {
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("STKMASTER")) {
            STOCK = (STKMaster) b.get("STKMASTER");
        }
        // Rebuilds GENESIS from the session's app id and module when it needs a restart, so
        // GENESIS.CurrentProfile is usable by RefreshMethod.
        if (GENESIS.NeedsRestart()) {
            GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);
        }
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("<b>Select Quick Menu</b>"));
        ImageView btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        TextView txtStock = findViewById(R.id.txtStockItem);
        // Without an item the line keeps its layout text.
        if (STOCK != null) {
            txtStock.setText(Utils.fromHtml("Add <b>" + STOCK.DESCRIPTION1 + "</b> [" + STOCK.STOCKCODE + "] to:"));
        }
    }

    void loadMain_Controls() {
        listDoc = findViewById(R.id.lstEvents);
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        txtFooter = findViewById(R.id.txtFooter);
        edtWords = findViewById(R.id.edtWords);
        edtWords.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole box rather than s; requireNonNull throws if the box has no text
                // object.
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The grid holds only menus from RefreshMethod, so the cast to STKQuickScan holds for
        // every row.
        listDoc.setOnItemClickListener((parent, view, position, id) -> {
            STKQuickScan menu = (STKQuickScan) parent.getItemAtPosition(position);
            Intent data = new Intent();
            data.putExtra("Status", "0");
            data.putExtra("Message", "");
            data.putExtra("STKQUICKSCAN", menu);
            data.putExtra("STKMASTER", STOCK);
            curActivity.setResult(RESULT_OK, data);
            curActivity.finish();
        });
    }

    private void ShowRecords(boolean ok) {
        // The empty view replaces the grid when ok is false, for example when no menu matches the
        // words.
        MessageEmpty.setText(Utils.fromHtml("No Quick Menus Found!"));
        listDoc.setVisibility(ok ? View.VISIBLE : View.GONE);
        EmptyView.setVisibility(ok ? View.GONE : View.VISIBLE);
    }

    /** Loads the menus matching the search words (every entry is read, then the menus are kept). */
    void RefreshMethod() {
        // The words are copied now, so a later keystroke does not change the search already
        // running.
        final String words = query;
        Observable.fromCallable(() -> {
            List<STKQuickScan> menus = new ArrayList<>();
            // Entries come for the current profile's company and branch.
            for (STKQuickScan q : myDB.searchSTKQuickScan(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, words, 0, 0)) {
                // An entry counts as a menu only with an empty STOCKCODE and a non-empty MENUCODE;
                // for example, an entry with MENUCODE "A" and STOCKCODE "X" is a product of a menu
                // and is dropped.
                if (q.STOCKCODE.isEmpty() && !q.MENUCODE.isEmpty()) menus.add(q);
            }
            return menus;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<STKQuickScan>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<STKQuickScan> menus) {
                // A new adapter replaces the old grid contents on each search.
                listDoc.setAdapter(new GridQuickMenuAdapter(curActivity, menus));
                ShowRecords(!menus.isEmpty());
                txtFooter.setText(Utils.fromHtml("Records <b>" + menus.size() + "</b>"));
            }

            @Override
            public void onError(Throwable e) {
                // A failing search shows only its message; the grid keeps its previous rows.
                dlg.ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_stk_quick_scan);
        // Any exception while building the screen is shown as a dialog instead of ending the
        // activity.
        try {
            curActivity = this;
            Binding();
            session = new LOCAL_SESSION(curActivity);
            myDB = new stockDB(curActivity);
            DB_INI();
            loadHeader_Controls();
            loadMain_Controls();
            RefreshMethod();
        } catch (Exception ex) {
            dlg.ErrorDialog(ex.getMessage());
        }
        // From API 33 the back gesture goes through this callback, which runs Out just like
        // onBackPressed.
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
