/*
 * Shows the meter sales stored in the local hubDB ten per page, with a search box, a pager and a
 * Cancel action that covers all of them. Every load goes through RefreshMethod. It runs the search
 * on an io thread, then on the main thread rebuilds the pager from the counts the search leaves in
 * myDB and sets a fresh ItemCardAdapter. The swipe refresh, the search box, the pager buttons and
 * Cancel all share last_page and query, so a reload repeats the last search at the last page asked
 * for. onCreateView must run first, because it sets curActivity, its dialog helper and myDB, which
 * every other method uses.
 */
package za.co.melsania.genesissystems.views.ui;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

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
import za.co.melsania.genesissystems.databinding.FragmentBlueLabelMetersBinding;
import za.co.melsania.genesissystems.model.BlueMeterStock;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

/**
 * Paged list of the prepaid-electricity (Blue Label meter) sales kept on this device, with search.
 * Cancel reverses every unpaid sale on the server and removes it here; paid sales are only removed
 * locally.
 */
public class BlueLabelMetersFragment extends Fragment {

    /**
     * Page of the most recent RefreshMethod call. It is written before the query runs, so
     * swipe-to-refresh and the reload after Cancel return to this page, not to page 1.
     */
    int last_page = 1;
    /**
     * Rows fetched per page by RefreshMethod.
     */
    final int page_max = 10;
    hubDB myDB;
    /**
     * Text of the last submitted search. It lives on the fragment, so the setText in
     * loadMain_Controls puts it back into the search box when the view is rebuilt.
     */
    String query = "";
    private MyAppActivity curActivity;
    private FragmentBlueLabelMetersBinding binding;
    /**
     * A new adapter is built on every load rather than updating this one in place.
     */
    ItemCardAdapter<BlueMeterStock> objAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentBlueLabelMetersBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        // Without a MyAppActivity host, the bare layout is returned with nothing wired and myDB
        // left null; the try in onDestroy absorbs the failed close in that case.
        curActivity = (MyAppActivity) getActivity();
        if (curActivity == null) {
            Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();
            return root;
        }

        // The title is set before loadHeader_Controls, which copies it into the header text.
        curActivity.setTitle("Blue Label Meters Logs");
        curActivity.dlg = new DialogUtils(curActivity);
        myDB = new hubDB(curActivity);

        // When GENESIS asks for it, parameters are reloaded before loadMain_Controls starts the
        // first query.
        if (GENESIS.NeedsParamRestart()) {
            GENESIS.LoadLocalParameters(curActivity);
        }
        loadHeader_Controls(root);
        loadMain_Controls();
        return root;
    }

    void Out() {
        // Leaves the screen by popping this fragment off the parent's back stack.
        getParentFragmentManager().popBackStack();
    }

    void loadHeader_Controls(View root) {
        ImageView btnPower = root.findViewById(R.id.btnPower);
        TextView txtHeader = root.findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));
        btnPower.setOnClickListener(view -> Out());
    }

    void loadMain_Controls() {
        try {
            binding.lstEvents.setLayoutManager(new LinearLayoutManager(getContext()));
            binding.lstEvents.setItemAnimator(new DefaultItemAnimator());

            binding.swiperefresh.setOnRefreshListener(() -> {
                // The swipe spinner is dismissed at once, because RefreshMethod shows its own
                // "Loading Records..." status view.
                binding.swiperefresh.setRefreshing(false);
                RefreshMethod(last_page);
            });

            binding.edtWords.setOnKeyListener((v, keyCode, event) -> {
                // Only the key-down event searches, so one press of Enter or Search runs one
                // query, and returning true consumes it. The typed text is trimmed, and every new
                // search starts again at page 1.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    query = Objects.requireNonNull(binding.edtWords.getText()).toString().trim();
                    RefreshMethod(1);
                    return true;
                }
                return false;
            });
            binding.edtWords.setText(query);
            binding.edtWords.setOnClickListener(v -> {
                try {
                    // The on-screen keyboard reports back in a SparseArray: key 0 holds the status
                    // ("0" is success), key 1 the error message and key 2 the typed text, which
                    // becomes the query without trimming.
                    Utils.OpenFullKeyboard(curActivity, binding.edtWords, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> P) {
                            String status = Utils.Number_Map_String(P, 0);
                            String msg = Utils.Number_Map_String(P, 1);
                            String data = Utils.Number_Map_String(P, 2);
                            if (status.equalsIgnoreCase("0")) {
                                binding.edtWords.setText(data);
                                query = data;
                                RefreshMethod(1);
                                binding.edtWords.requestFocus();
                            } else {
                                curActivity.dlg.ErrorDialog(msg);
                            }
                        }

                        @Override
                        public void onActionError(Throwable e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    });
                } catch (Exception ex) {
                    curActivity.dlg.ErrorDialog(ex.getMessage());
                }
            });
            binding.edtWords.requestFocus();
            binding.subCancel.setOnClickListener(view -> CancelAllMeters());

            // First load of page 1, made once all the listeners are in place.
            RefreshMethod(1);
        } catch (Exception ex) {
            curActivity.dlg.ErrorDialog(ex.getMessage());
            ex.fillInStackTrace();
            Toast.makeText(getContext(), "Window Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void CloseActions() {
        // Shuts the vwActions panel before an action starts.
        binding.vwActions.close(true);
    }

    /**
     * Every meter sale on the device, whatever the search box holds: a paid one is removed locally,
     * an unpaid one is reversed on the server first and removed only when that succeeds.
     */
    void CancelAllMeters() {
        CloseActions();
        try {
            // The status view stays up until onNext or onError. The loop below runs on an io
            // thread because each unpaid sale makes a server call.
            curActivity.dlg.StatusView(true, "Please wait...");

            Observable.fromCallable(() -> {
                SparseArray<String> objReturn = new SparseArray<>();
                try {
                    StringBuilder builder = new StringBuilder();
                    // Passes an empty query with 0 for page and size, unlike the paged call with
                    // the current query in RefreshMethod.
                    List<BlueMeterStock> meters = myDB.searchBlueMeterStocks("", 0, 0);
                    for (BlueMeterStock item : meters) {
                        // Paid sales make no server call and are deleted at once.
                        if (item.PAID.equalsIgnoreCase("Y")) {
                            myDB.deleteBlueMeterStock(item.RecID);
                            continue;
                        }
                        // A sale whose reversal fails keeps its local row and adds one line to
                        // builder: the server message, or a default naming its TransRef when the
                        // message is empty. Example: with three unpaid sales where only the second
                        // fails, one row is left and the result is "Ex" with the header and one
                        // line.
                        SparseArray<String> objCancel = GENESIS.connection.CancelBlueLabelMeter(item.TransRef);
                        String Status = Utils.Number_Map_String(objCancel, 0);
                        String Message = Utils.Number_Map_String(objCancel, 1);
                        if (!Status.equalsIgnoreCase("0")) {
                            builder.append(Message.isEmpty() ? "Failed to cancel meter sale[" + item.TransRef + "]" : Message).append("<br/>");
                            continue;
                        }
                        myDB.deleteBlueMeterStock(item.RecID);
                    }
                    if (!builder.toString().isEmpty()) {
                        objReturn.put(0, "Ex");
                        objReturn.put(1, "[BLUE LABEL METER REVERSAL]<br/>" + builder);
                        return objReturn;
                    }
                    objReturn.put(0, "0");
                    objReturn.put(1, "Done");
                } catch (Exception e) {
                    e.fillInStackTrace();
                    objReturn.put(0, "Ex");
                    objReturn.put(1, e.getMessage());
                }
                return objReturn;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(SparseArray<String> objReturn) {
                    curActivity.dlg.StatusView(false, "");
                    try {
                        String Status = Utils.Number_Map_String(objReturn, 0);
                        String Message = Utils.Number_Map_String(objReturn, 1);
                        if (Status.equalsIgnoreCase("0")) {
                            RefreshMethod(last_page);
                            return;
                        }
                        // The sales that were reversed are gone, so the list is reloaded before
                        // the failures are shown.
                        RefreshMethod(last_page);
                        curActivity.dlg.ErrorDialog(Message.isEmpty() ? "Failed To Cancel Meter Sales" : Message);
                    } catch (Exception e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    curActivity.dlg.StatusView(false, "");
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

    private void ShowRecords(boolean HasRecords) {
        // The empty-state text is reset on every load; HasRecords switches between showing the
        // list and showing EmptyForm.
        binding.txtEmpty.setText(Utils.fromHtml("No meter sales found!!"));
        if (HasRecords) {
            binding.lstEvents.setVisibility(View.VISIBLE);
            binding.EmptyForm.setVisibility(View.GONE);
        } else {
            binding.lstEvents.setVisibility(View.GONE);
            binding.EmptyForm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pager of the last search (myDB.PAGE_NUM / TOTAL_PAGES): "<<", the previous page, the current
     * page, the next page and ">>".
     */
    private void ShowPagination(int CurPageNo, List<BlueMeterStock> Items) {
        LinearLayout vwPager = binding.pagePager;
        // The counts come from the search RefreshMethod just ran, so this must follow it. With
        // TOTAL_PAGES 5 and page 3 the row is "<<", "2", "3", "4", ">>". On page 1 it is "1", "2",
        // ">>". On page 4 it is "<<", "3", "4", "5", ">>", where the next page and the last page
        // are both 5.
        if (myDB.TOTAL_PAGES > 0) {
            binding.txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
            vwPager.removeAllViews();
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.setMargins(5, 5, 5, 5);
            // A single page gets the "1/1" footer but no buttons, and a page number past
            // TOTAL_PAGES leaves the row empty.
            if (myDB.TOTAL_PAGES != 1 && CurPageNo <= myDB.TOTAL_PAGES) {
                if (CurPageNo > 1) {
                    vwPager.addView(PageButton(layoutParam, 1, "<<", "First Page"));
                    vwPager.addView(PageButton(layoutParam, CurPageNo - 1, String.valueOf(CurPageNo - 1), "Page " + (CurPageNo - 1)));
                }
                // The current page is drawn in the accent style and gets no click listener.
                Button btnTag = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                btnTag.setLayoutParams(layoutParam);
                btnTag.setTag(CurPageNo);
                btnTag.setText(String.valueOf(CurPageNo));
                btnTag.setHint("Page " + CurPageNo);
                vwPager.addView(btnTag);
                if (CurPageNo + 1 <= myDB.TOTAL_PAGES) {
                    vwPager.addView(PageButton(layoutParam, CurPageNo + 1, String.valueOf(CurPageNo + 1), "Page " + (CurPageNo + 1)));
                }
                if (CurPageNo < myDB.TOTAL_PAGES) {
                    vwPager.addView(PageButton(layoutParam, myDB.TOTAL_PAGES, ">>", "Last Page"));
                }
            }
        } else {
            // With no page count, the footer shows the number of rows loaded instead, e.g.
            // "Records 7".
            binding.txtFooter.setText(Utils.fromHtml("Records <b>" + Items.size() + "</b>"));
            vwPager.removeAllViews();
        }
    }

    private Button PageButton(LinearLayout.LayoutParams layoutParam, int page, String label, String hint) {
        Button btnTag = new Button(curActivity);
        btnTag.setLayoutParams(layoutParam);
        btnTag.setTag(page);
        btnTag.setText(label);
        btnTag.setHint(hint);
        // The target page is kept in the button's tag and unboxed on click.
        btnTag.setOnClickListener(view -> RefreshMethod(((Integer) view.getTag())));
        return btnTag;
    }

    private void RefreshMethod(int page_num) {
        last_page = page_num;
        curActivity.dlg.StatusView(true, "Loading Records...");
        // The search runs on an io thread. Any exception becomes an empty list, which shows the
        // empty state rather than an error dialog.
        Observable.fromCallable(() -> {
            try {
                return myDB.searchBlueMeterStocks(query, page_num, page_max);
            } catch (Exception e) {
                e.fillInStackTrace();
                return new ArrayList<BlueMeterStock>();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<BlueMeterStock>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<BlueMeterStock> lst) {
                curActivity.dlg.StatusView(false, "");
                try {
                    ShowPagination(page_num, lst);
                    // The card title shows the TransRef in bold. The body reads "Paid" when PAID
                    // is "Y" in any case, and bold "Not Paid" otherwise.
                    objAdapter = new ItemCardAdapter<>(lst, item -> "Ref: <b>" + item.TransRef + "</b>", item -> item.PAID.equalsIgnoreCase("Y") ? "Paid" : "<b>Not Paid</b>", null, false);
                    binding.lstEvents.setAdapter(objAdapter);
                    ShowRecords(!lst.isEmpty());
                } catch (Exception e) {
                    // A failure while building the list hides it, shows the empty state and
                    // reports the message.
                    ShowRecords(false);
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                curActivity.dlg.StatusView(false, "");
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releases the database opened in onCreateView; a failure here is swallowed.
            myDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

}
