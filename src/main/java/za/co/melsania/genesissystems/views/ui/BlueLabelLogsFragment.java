/*
 * Lists locally stored Blue Label voucher stock records from hubDB with a search box, swipe
 * refresh, numbered page buttons and an action that cancels every stored voucher. onCreateView
 * reads the SELECT_BRANCH flag, creates the DialogUtils and database helper, then wires the
 * header, empty-state and list controls, and the list setup ends by loading page 1. Every load
 * goes through RefreshMethod, which queries on an IO thread and then, on the main thread, rebuilds
 * the pager from the database's PAGE_NUM and TOTAL_PAGES and replaces the adapter. CancelAllLogs
 * deletes paid records locally, asks GENESIS.connection to cancel the rest, then reloads
 * last_page. The fields query and last_page are shared between these paths: a search sets query
 * and restarts at page 1, while refresh and cancel reuse last_page.
 */
package za.co.melsania.genesissystems.views.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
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
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.BlueStock;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerBlueLabelStockAdapter;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerTenderTypeAdapter;

public class BlueLabelLogsFragment extends Fragment {

    /**
     * Page most recently requested through RefreshMethod, starting at 1; swipe refresh and the
     * reload after cancelling reuse it so the user stays on the same page.
     */
    int last_page = 1;
    /**
     * Passed as the third argument to searchBlueStocks on every paged load, while CancelAllLogs
     * passes 0 for both page and size instead.
     */
    final int page_max = 10;
    hubDB myDB;
    /**
     * Current search text, empty at first; RefreshMethod reads it when its background query runs,
     * and it is changed only by the Enter/search keys or the full keyboard callback.
     */
    String query = "";
    /**
     * Defaults to false and keeps that value unless saved state or the launching intent carries
     * the key.
     */
    boolean SELECT_BRANCH = false;
    private MyAppActivity curActivity;
    private LinearLayout vwPager;
    private FloatingActionMenu vwActions;
    private View EmptyView;
    private TextView MessageEmpty;
    private RecyclerView listDoc;
    private TextInputEditText edtWords;
    TextView txtFooter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Replaced by a new adapter on every load rather than updated in place.
     */
    RecyclerBlueLabelStockAdapter objAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_blue_label_logs, container, false);

        // If the fragment is not attached, the inflated view is returned with no control wired, so
        // nothing later in this fragment runs.
        curActivity = (MyAppActivity) getActivity();
        if (curActivity == null) {
            Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();
            return root;
        }
        // Saved instance state takes precedence over the launching intent's extras; the
        // containsKey checks keep the default false when the key is absent.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("SELECT_BRANCH")) {
                SELECT_BRANCH = savedInstanceState.getBoolean("SELECT_BRANCH");
            }
        } else {
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("SELECT_BRANCH")) {
                    SELECT_BRANCH = bundle.getBoolean("SELECT_BRANCH");
                }
            }
        }

        // Set before loadHeader_Controls because the header text is read back from the activity
        // title.
        curActivity.setTitle("Blue Label Vouchers Logs");

        // Every status and error dialog in this fragment goes through curActivity.dlg, so it must
        // exist before loadMain_Controls, whose initial RefreshMethod immediately calls
        // StatusView.
        curActivity.dlg = new DialogUtils(curActivity);
        // Opened here for the life of the fragment and closed in onDestroy.
        myDB = new hubDB(curActivity);

        if (GENESIS.NeedsParamRestart()) {
            GENESIS.LoadLocalParameters(curActivity);
        }
        // Order matters: the empty-state views must be found before loadMain_Controls starts the
        // first load, because that load may call ShowRecords.
        loadHeader_Controls(root);
        loadEmpty_Controls(root);
        loadMain_Controls(root);
        return root;
    }

    /**
     * Leaves this screen by popping the parent fragment manager's back stack; wired to the power
     * button.
     */
    void Out() {
        getParentFragmentManager().popBackStack();
    }

    void loadHeader_Controls(View root) {
        ImageView btnPower;

        btnPower = root.findViewById(R.id.btnPower);
        TextView txtHeader = root.findViewById(R.id.txtHeader);

        // The title goes through Utils.fromHtml, so any markup in it is rendered rather than shown
        // literally.
        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));

        btnPower.setOnClickListener(view -> Out());
    }

    void loadEmpty_Controls(View root) {
        EmptyView = root.findViewById(R.id.EmptyForm);
        MessageEmpty = root.findViewById(R.id.txtEmpty);
    }

    void loadMain_Controls(View root) {
        FloatingActionButton subCancel;

        // Any failure while finding or wiring views is caught here and reported both as an error
        // dialog and a toast, leaving the screen partly wired.
        try {

            vwActions = root.findViewById(R.id.vwActions);
            subCancel = root.findViewById(R.id.subCancel);

            edtWords = root.findViewById(R.id.edtWords);
            listDoc = root.findViewById(R.id.lstEvents);
            swipeRefreshLayout = root.findViewById(R.id.swiperefresh);
            vwPager = root.findViewById(R.id.pagePager);
            txtFooter = root.findViewById(R.id.txtFooter);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            listDoc.setLayoutManager(mLayoutManager);
            listDoc.setItemAnimator(new DefaultItemAnimator());
            // Movement flags allow only vertical dragging and no swipe directions, so onSwiped is
            // never reached and rows cannot be swiped away.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                    //Get old position
                    final int fromPos = source.getAdapterPosition();
                    //Get new position
                    final int toPos = target.getAdapterPosition();

                    // Do not allow data exchanges if the selected rows are not adjacent
                    if (Math.abs(fromPos - toPos) == 1) {
                        // Only adjacent rows are swapped, e.g. positions 3 and 4 swap and return
                        // true, while 3 to 5 returns false so the row is not moved.
                        RecyclerBlueLabelStockAdapter Adapter = (RecyclerBlueLabelStockAdapter) Objects.requireNonNull(recyclerView.getAdapter());
                        Adapter.swapItems(fromPos, toPos);
                        return true;// true if moved, false otherwise
                    }
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                }

                @Override
                public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // After the drag ends the row's transparency is restored to fully opaque.
                    super.clearView(recyclerView, viewHolder);
                    // Reset the item alpha (transparency)
                    viewHolder.itemView.setAlpha(1.0f);
                }

            });
            itemTouchHelper.attachToRecyclerView(listDoc);

            swipeRefreshLayout.setOnRefreshListener(
                    () -> {
                        // The pull indicator is hidden at once because loading progress is shown
                        // through StatusView instead; the current query is reloaded on last_page.
                        swipeRefreshLayout.setRefreshing(false);
                        RefreshMethod(last_page);
                    }
            );
            //on press enter
            edtWords.setOnKeyListener((v, keyCode, event) -> {
                // Acting only on ACTION_DOWN means one key press starts one search rather than one
                // for the press and one for the release.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_SEARCH:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                            // A new query restarts at page 1 because the previous page number may
                            // be beyond the new result's page count.
                            RefreshMethod(1);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            });
            // Puts the current query back into the box; on first creation it is empty.
            edtWords.setText(query);
            edtWords.setOnClickListener(v -> {
                try {
                    // The keyboard callback returns a SparseArray where key 0 is the status, 1 the
                    // message and 2 the typed text; status "0" applies the text as the query and
                    // reloads page 1, any other status shows the message.
                    Utils.OpenFullKeyboard(curActivity, edtWords, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> objReturn) {
                            String Status, Message, RESPONSE;
                            Status = Utils.Number_Map_String(objReturn, 0);
                            Message = Utils.Number_Map_String(objReturn, 1);
                            RESPONSE = Utils.Number_Map_String(objReturn, 2);
                            if (Status.equalsIgnoreCase("0")) {
                                edtWords.setText(RESPONSE);
                                query = RESPONSE;
                                RefreshMethod(1);
                                edtWords.requestFocus();
                            } else
                                curActivity.dlg.ErrorDialog(Message);
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception ex) {
                    // Errors thrown while opening the keyboard are shown as a dialog instead of
                    // escaping the click handler.
                    curActivity.dlg.ErrorDialog(ex.getMessage());
                }
            });
            edtWords.requestFocus();
            // The floating menu's cancel entry cancels every stored voucher, not just the visible
            // page.
            subCancel.setOnClickListener(view -> CancelAllLogs());
            //load Data
            RefreshMethod(1);
        } catch (Exception ex) {
            curActivity.dlg.ErrorDialog(ex.getMessage());
            ex.fillInStackTrace();
            Toast.makeText(getContext(), "Window Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the action menu first, shows a wait status, then does all database and network work
     * on an IO thread and reports back on the main thread.
     */
    void CancelAllLogs() {
        CloseActions();
        try {
            curActivity.dlg.StatusView(true, "Please wait...");

            Observable.fromCallable(() -> {
                SparseArray<String> objReturn = new SparseArray<>();
                try {

                    String Status, Message;
                    StringBuilder builder = new StringBuilder();
                    // An empty query with page and size of 0 is passed here, and the loop treats
                    // the result as the full set of stored records.
                    List<BlueStock> lstBlueStock = myDB.searchBlueStocks("", 0, 0);
                    for (BlueStock item : lstBlueStock) {
                        // Paid vouchers are only removed locally
                        if (item.PAID.equalsIgnoreCase("Y")) {
                            myDB.deleteBlueStock(item.RecID);
                            continue;
                        }
                        // Unpaid vouchers are cancelled remotely by TransRef and Reference; on a
                        // non-"0" status the local row is kept and the failure text appended,
                        // otherwise the row is deleted.
                        SparseArray<String> objCancel = GENESIS.connection.CancelBlueLabelVoucher(item.TransRef, item.Reference);
                        Status = Utils.Number_Map_String(objCancel, 0);
                        Message = Utils.Number_Map_String(objCancel, 1);
                        if (!Status.equalsIgnoreCase("0")) {
                            // Failure messages are appended with no separator between them.
                            builder.append(Message.isEmpty() ? "Failed to cancel voucher[" + item.TransRef + "]" : Message);
                            continue;
                        }
                        myDB.deleteBlueStock(item.RecID);
                    }
                    // Any failure text turns the whole result into "Ex" with a heading prefix;
                    // e.g. three unpaid vouchers with one failure leave two rows deleted, one
                    // kept, and an "Ex" result.
                    if (!builder.toString().isEmpty()) {
                        objReturn.put(0, "Ex");
                        objReturn.put(1, "[BLUE LABEL REVERSAL]<br/>" + builder);
                        return objReturn;
                    }
                    objReturn.put(0, "0");
                    objReturn.put(1, "Done");
                    return objReturn;
                } catch (Exception e) {
                    e.fillInStackTrace();
                    objReturn.put(0, "Ex");
                    objReturn.put(1, e.getMessage());
                    return objReturn;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(SparseArray<String> objReturn) {
                    campaignAbstraction(objReturn);
                }

                @Override
                public void onError(Throwable e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }

                @Override
                public void onComplete() {
                }

                // Hides the wait status and reloads last_page in both outcomes so the list
                // reflects any deletions, then on failure also shows the message or a fallback
                // text when it is empty.
                void campaignAbstraction(SparseArray<String> objReturn) {
                    curActivity.dlg.StatusView(false, "");
                    try {
                        String Status, Message;
                        Status = Utils.Number_Map_String(objReturn, 0);
                        Message = Utils.Number_Map_String(objReturn, 1);
                        if (Status.equalsIgnoreCase("0")) {
                            RefreshMethod(last_page);
                            return;
                        }
                        RefreshMethod(last_page);
                        curActivity.dlg.ErrorDialog(Message.isEmpty() ? "Failed To Get Blue Label Account Info" : Message);
                    } catch (Exception e) {
                        // A failure while handling the result clears the list view to the empty
                        // state before showing the error.
                        ShowRecords(false);
                        curActivity.dlg.StatusView(false, "");
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Closes the floating action menu with animation.
     */
    void CloseActions() {
        vwActions.close(true);
    }

    private void ShowRecords(boolean HasRecords) {
        // The empty-state text is set on every call, whichever view ends up visible.
        MessageEmpty.setText(Utils.fromHtml("No record found!!"));
        if (HasRecords) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);

        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void ShowPagination(int CurPageNo, List<BlueStock> Items) {
        // PAGE_NUM and TOTAL_PAGES are read from myDB as left by the preceding searchBlueStocks
        // call; when TOTAL_PAGES is 0 the footer shows the record count and no page buttons.
        if (myDB.TOTAL_PAGES > 0) {
            txtFooter.setText(Utils.fromHtml("<b>"
                    + myDB.PAGE_NUM
                    + "/"
                    + myDB.TOTAL_PAGES
                    + "</b>"));
            vwPager.removeAllViews();

            //-----------------------------
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,   //This will define text button width
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.setMargins(5, 5, 5, 5);
            Button btnTag;
            int style;
            // Buttons are built only for more than one page with the current page in range: "<<"
            // and the previous page when past page 1, the highlighted current page, the next page,
            // and ">>" when before the last page.
            if (myDB.TOTAL_PAGES > 0 && myDB.TOTAL_PAGES != 1 && CurPageNo <= myDB.TOTAL_PAGES) {
                int which_one = 0;

                // Exclusive upper bound for the following-page loop, so it yields only CurPageNo +
                // 1; e.g. page 4 of 6 gives << 3 [4] 5 >>, and page 1 of 3 gives [1] 2 >>.
                int ni = CurPageNo + 2;

                //setup others
                if (CurPageNo > 1) {
                    //- first button
                    btnTag = new Button(curActivity);
                    //- add params
                    btnTag.setLayoutParams(layoutParam);
                    //- tag
                    btnTag.setTag(1);
                    //- label
                    btnTag.setText("<<");
                    btnTag.setHint("First Page");
                    // Each button reloads the page stored in its tag, read back as an Integer;
                    // "<<" is tagged with 1.
                    btnTag.setOnClickListener(view -> RefreshMethod(((Integer) view.getTag())));
                    //- add to layout
                    vwPager.addView(btnTag);
                    // Runs once, for CurPageNo - 1, which is always at least 1 here because
                    // CurPageNo is above 1.
                    for (int i = (CurPageNo - 1); i < CurPageNo; i++) {
                        if (i > 0) {
                            btnTag = new Button(curActivity);
                            btnTag.setLayoutParams(layoutParam);
                            btnTag.setTag(i);
                            btnTag.setText(String.valueOf(i));
                            btnTag.setHint("Page " + i);
                            btnTag.setOnClickListener(view -> RefreshMethod(((Integer) view.getTag())));
                            //- add to layout
                            vwPager.addView(btnTag);
                        }
                    }
                } else {
                    // Marks the first page, which has no "<<" or previous-page button before the
                    // current one.
                    which_one = 1;
                }
                // The current page uses the buttonAccent style through a ContextThemeWrapper so it
                // stands out from the plain buttons.
                style = R.style.buttonAccent;
                if (which_one == 1) {
                    //- create current button
                    btnTag = new Button(new ContextThemeWrapper(curActivity, style), null, style);
                    //- add params
                    btnTag.setLayoutParams(layoutParam);
                    //- tag
                    btnTag.setTag(CurPageNo);
                    //- label
                    btnTag.setText(String.valueOf(CurPageNo));
                    // All three current-page branches build the same styled button, and none sets
                    // a click listener, so tapping the current page does nothing.
                    btnTag.setHint("Page " + CurPageNo);
                    //- add to layout
                    vwPager.addView(btnTag);
                } else {
                    if (CurPageNo == myDB.TOTAL_PAGES) {
                        //- create current button
                        btnTag = new Button(new ContextThemeWrapper(curActivity, style), null, style);
                        //- add params
                        btnTag.setLayoutParams(layoutParam);
                        //- tag
                        btnTag.setTag(CurPageNo);
                        //- label
                        btnTag.setText(String.valueOf(CurPageNo));
                        btnTag.setHint("Page " + CurPageNo);

                        // Add to linear layout
                        vwPager.addView(btnTag);
                    } else {
                        //- create current button
                        btnTag = new Button(new ContextThemeWrapper(curActivity, style), null, style);
                        //- add params
                        btnTag.setLayoutParams(layoutParam);
                        //- tag
                        btnTag.setTag(CurPageNo);
                        //- label
                        btnTag.setText(String.valueOf(CurPageNo));
                        btnTag.setHint("Page " + CurPageNo);

                        // Add to linear layout
                        vwPager.addView(btnTag);
                    }
                }
                //setup others
                for (int ii = CurPageNo + 1; ii < ni; ii++) {
                    // Following pages past TOTAL_PAGES are skipped, so on the last page no
                    // next-page button is added.
                    if (ii <= myDB.TOTAL_PAGES) {
                        //- create button
                        btnTag = new Button(curActivity);
                        //- add params
                        btnTag.setLayoutParams(layoutParam);
                        //- tag
                        btnTag.setTag(ii);
                        //- label
                        btnTag.setText(String.valueOf(ii));
                        btnTag.setHint("Page " + ii);
                        btnTag.setOnClickListener(view -> RefreshMethod(((Integer) view.getTag())));
                        vwPager.addView(btnTag);
                    }
                }
                //setup others
                if (CurPageNo < myDB.TOTAL_PAGES) {
                    btnTag = new Button(curActivity);
                    //- add params
                    btnTag.setLayoutParams(layoutParam);
                    //- tag
                    btnTag.setTag(myDB.TOTAL_PAGES);
                    //- label
                    btnTag.setText(">>");
                    btnTag.setHint("Last Page");
                    btnTag.setOnClickListener(view -> RefreshMethod(((Integer) view.getTag())));
                    //- add to layout
                    vwPager.addView(btnTag);
                }
            }
        } else {
            // Shown when the database reports no page count, giving the number of records returned
            // instead.
            txtFooter.setText(Utils.fromHtml("Records <b>"
                    + Items.size()
                    + "</b>"));
            vwPager.removeAllViews();
        }
    }

    private void RefreshMethod(int page_num) {
        // Recorded before loading so swipe refresh and the post-cancel reload can reuse it.
        last_page = page_num;
        curActivity.dlg.StatusView(true, "Loading Records...");
        Observable.fromCallable(() -> {
            List<BlueStock> lst = new ArrayList<>();
            try {
                // Any database exception yields an empty list, so the screen shows the empty state
                // rather than an error dialog.
                return myDB.searchBlueStocks(query, page_num, page_max);
            } catch (Exception e) {
                e.fillInStackTrace();
                return lst;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<BlueStock>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<BlueStock> lst) {
                campaignAbstraction(lst);
            }

            @Override
            public void onError(Throwable e) {
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }

            // On the main thread, hides the wait status, rebuilds the pager for the requested
            // page, installs a fresh adapter and switches between list and empty view.
            void campaignAbstraction(List<BlueStock> lst) {
                curActivity.dlg.StatusView(false, "");
                try {
                    ShowPagination(page_num, lst);
                    objAdapter = new RecyclerBlueLabelStockAdapter(true, lst);
                    listDoc.setAdapter(objAdapter);
                    ShowRecords(!lst.isEmpty());
                } catch (Exception e) {
                    // A failure while building the pager or adapter falls back to the empty view
                    // and shows the error.
                    ShowRecords(false);
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Closes the database helper opened in onCreateView; a failure here is swallowed so
            // the fragment still finishes destroying.
            myDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Registered as a field initializer so registration happens while the fragment is constructed,
     * as the Activity Result API requires before the fragment starts.
     */
    protected final ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Only RESULT_OK results are handled; cancelled or other results do
                            // nothing.
                            if (result.getResultCode() == Activity.RESULT_OK) {

                                String Message = "", Status = "", Txt;
                                Intent data = result.getData();
                                if (data != null) {
                                    Bundle bundle = data.getExtras();
                                    if (bundle != null) {
                                        if (bundle.containsKey("Text"))
                                            Txt = bundle.getString("Text");
                                        if (bundle.containsKey("Status"))
                                            Status = bundle.getString("Status");
                                        if (bundle.containsKey("Message"))
                                            Message = bundle.getString("Message");
                                        // "MSG" is read after "Message", so it wins when both
                                        // extras are present.
                                        if (bundle.containsKey("MSG"))
                                            Message = bundle.getString("MSG");
                                    }
                                }
                                assert Status != null;
                                // Status "0" shows a success dialog and "1" an error dialog, each
                                // only for a non-empty message; "XX" passes "XX" back to this
                                // activity's caller and finishes it; any other status is ignored.
                                switch (Status.trim()) {
                                    case "0"://success
                                        if (!Objects.requireNonNull(Message).isEmpty())
                                            curActivity.dlg.SuccessDialog(Message);
                                        break;
                                    case "1"://error
                                        if (!Objects.requireNonNull(Message).isEmpty())
                                            curActivity.dlg.ErrorDialog(Message);
                                        break;
                                    case "XX"://exit
                                        Intent intent = new Intent();
                                        intent.putExtra("Status", "XX");
                                        intent.putExtra("Message", "");
                                        // Forwards the exit request so the activity that started
                                        // this one can also close on "XX".
                                        curActivity.setResult(Activity.RESULT_OK, intent);
                                        curActivity.finish();
                                        break;
                                }
                            }
                        }
                    });
}
