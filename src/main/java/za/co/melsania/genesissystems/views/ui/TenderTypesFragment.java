/*
 * Lists the current company's tender types from the local hubDB ten rows at a time, filtered by
 * the search text, and lets the user add, edit or re-import them. Every load goes through
 * RefreshMethod, which runs the search on an io thread and then, on the main thread, swaps in a
 * new adapter, the rows list that taps index into, and the pager. last_page and query are the
 * state shared by swipe-refresh, save and the pager buttons. Edits and imports also save on an io
 * thread, report back as a SparseArray with a status code at key 0 and a message at key 1, and
 * then reload. onCreateView must run first, since it creates myDB and curActivity.dlg, which every
 * other method uses.
 */
package za.co.melsania.genesissystems.views.ui;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.databinding.DialogEditTenderTypeBinding;
import za.co.melsania.genesissystems.databinding.FragmentTenderTypesBinding;
import za.co.melsania.genesissystems.model.SysTender;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerTenderTypeAdapter;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * Paged list of the company's tender types, in display order, with search. A tap on a row edits
 * it; New adds one; Import replaces the local rows of the company with the server's.
 */
public class TenderTypesFragment extends Fragment {

    /**
     * The forms a tender can be taken in, offered by the edit dialog.
     */
    static final String[] TENDER_FORMS = {"CASH", "CHEQUE", "CARD", "VOUCHER", "TRANSFER", "WALLET"};

    /**
     * Host activity, set in onCreateView; its dlg shows the status, error and success dialogs used
     * throughout.
     */
    private MyAppActivity curActivity;
    private FragmentTenderTypesBinding binding;
    /**
     * Local database, created in onCreateView and closed in onDestroy; after each search the pager
     * reads its PAGE_NUM and TOTAL_PAGES.
     */
    hubDB myDB;
    /**
     * Page of the last load, so swipe-refresh and a save reload the same page instead of going
     * back to page 1.
     */
    int last_page = 1;
    /**
     * Rows per page passed to searchSysTenders.
     */
    final int page_max = 10;
    /**
     * Search text of the list; loadMain_Controls writes it back into edtWords, so it survives the
     * view being rebuilt.
     */
    String query = "";
    RecyclerTenderTypeAdapter objAdapter;
    /**
     * The rows shown by the last load; a tap on row i edits rows.get(i).
     */
    List<SysTender> rows = new ArrayList<>();

    /**
     * Returns to the previous screen by popping this fragment off the back stack.
     */
    void Out() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * The header shows the title set in onCreateView, and the power icon leaves the screen.
     */
    void loadHeader_Controls(View T) {
        ImageView btnPower = T.findViewById(R.id.btnPower);
        TextView txtHeader = T.findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));
        btnPower.setOnClickListener(v -> Out());
    }

    void loadMain_Controls() {
        try {
            binding.lstEvents.setLayoutManager(new LinearLayoutManager(getContext()));
            binding.lstEvents.setItemAnimator(new DefaultItemAnimator());

            // The tender adapter has no click callbacks, so a single tap is read off the list.
            final GestureDetector tapDetector = new GestureDetector(curActivity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(@NonNull MotionEvent e) {
                    // Returning true makes onTouchEvent report only the lift of a single tap, so a
                    // row opens on release and not on touch-down or during a scroll.
                    return true;
                }
            });
            binding.lstEvents.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    // Intercepting takes the whole tap from the list; returning false for anything
                    // else leaves scrolling and swiping to the list.
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && tapDetector.onTouchEvent(e)) {
                        int position = rv.getChildAdapterPosition(child);
                        // rows is set together with the adapter in RefreshMethod, so a child's
                        // adapter position indexes the same row; the size check stops a position
                        // past the end of the list.
                        if (position != RecyclerView.NO_POSITION && position < rows.size()) {
                            EditItem(rows.get(position));
                            return true;
                        }
                    }
                    return false;
                }
            });

            binding.swiperefresh.setOnRefreshListener(() -> {
                // The spinner stops at once because RefreshMethod shows its own status view; the
                // current page is reloaded with the same search text.
                binding.swiperefresh.setRefreshing(false);
                RefreshMethod(last_page);
            });

            // A null item makes EditItem open an empty form for a new tender type.
            binding.subNew.setOnClickListener(v -> EditItem(null));
            binding.subImport.setOnClickListener(v -> actImportRecord());

            binding.edtWords.setOnKeyListener((v, keyCode, event) -> {
                // Enter, numpad Enter or Search on key-down takes the trimmed text as the new
                // query and restarts at page 1, since the old page may not exist in the new
                // results; other keys and key-up events are left unhandled.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    query = Objects.requireNonNull(binding.edtWords.getText()).toString().trim();
                    RefreshMethod(1);
                    return true;
                }
                return false;
            });
            // Puts the last query back into the field when the view is recreated.
            binding.edtWords.setText(query);
            binding.edtWords.setOnClickListener(v -> {
                try {
                    // A tap opens the app's own keyboard; its callback returns a status at key 0,
                    // a message at key 1 and the typed text at key 2.
                    Utils.OpenFullKeyboard(curActivity, binding.edtWords, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> P) {
                            String status = Utils.Number_Map_String(P, 0);
                            String msg = Utils.Number_Map_String(P, 1);
                            String data = Utils.Number_Map_String(P, 2);
                            // Status "0" means the text was accepted: it becomes the query and the
                            // search restarts at page 1. Any other status shows its message.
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
                        public void onActionError(Throwable T) {
                            curActivity.dlg.ErrorDialog(T.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            binding.edtWords.requestFocus();

            // The first load shows page 1 of the current query.
            RefreshMethod(1);
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
            e.fillInStackTrace();
            Toast.makeText(getContext(), "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes vwActions; called before an import or edit starts.
     */
    void CloseActions() {
        binding.vwActions.close(true);
    }

    /**
     * Replaces the company's tender types with the server's [SysTender] rows. Rows without a code
     * are skipped; rows without a company take the current one.
     */
    void actImportRecord() {
        CloseActions();
        try {
            // The status view stays up until onNext or onError hides it on the main thread.
            curActivity.dlg.StatusView(true, "Please wait...");
            Observable.fromCallable(() -> {
                SparseArray<String> P = new SparseArray<>();
                try {
                    // Without a registered profile there is no company to import for, so the
                    // callable returns the error at once and never calls the server.
                    if (GENESIS.CurrentProfile == null) {
                        P.put(0, "E-0006");
                        P.put(1, "Sorry, App is Not Registered!");
                        return P;
                    }
                    // API_LICENSE_SKIP is set to "Y" only around the server call and then set back
                    // to its saved value.
                    String bkpLicense = GENESIS.API_LICENSE_SKIP;
                    GENESIS.API_LICENSE_SKIP = "Y";
                    // The company code is upper-cased for both the query and the clear. When it is
                    // blank the WHERE clause is left out and the server returns the rows of every
                    // company.
                    String CO = GENESIS.CurrentProfile.CO.toUpperCase();
                    StringBuilder ErrorLOGs = new StringBuilder(), ResultLOGs = new StringBuilder();

                    curActivity.dlg.StatusView(true, "Importing <strong>Tender Types</strong>...");
                    StringBuilder sb = new StringBuilder();
                    sb.append("SELECT [CO], [TENDERCODE], [TENDERDESC], [TENDERFORM], [GLACCOUNT], [DISPLAYSEQ] ");
                    sb.append(" FROM [SysTender] WITH(NOLOCK) ");
                    if (!CO.isEmpty()) {
                        sb.append(" WHERE [CO]=").append(Utils.QuotedStr(CO)).append(" ");
                    }
                    // The response is read for CODE, for MESSAGE and, on success, for a RESULT
                    // array of row objects.
                    JsonObject myResponse = GENESIS.connection.GetSQLResultJson(sb.toString(), "T");
                    if (myResponse != null) {
                        if (Utils.JSON_String(myResponse, "CODE").equalsIgnoreCase("0")) {
                            if (myResponse.get("RESULT") instanceof JsonArray) {
                                JsonArray myJSONOBJ = myResponse.getAsJsonArray("RESULT");
                                // The company's rows are cleared only once the server has answered
                                // with a list.
                                myDB.clearSysTenders(CO);
                                for (int i = 0; i < myJSONOBJ.size(); i++) {
                                    JsonObject c = myJSONOBJ.get(i).getAsJsonObject();
                                    if (c != null) {
                                        SysTender obj = new SysTender();
                                        obj.CO = Utils.JSON_String(c, "CO");
                                        obj.TENDERCODE = Utils.JSON_String(c, "TENDERCODE");
                                        obj.TENDERDESC = Utils.JSON_String(c, "TENDERDESC");
                                        obj.TENDERFORM = Utils.JSON_String(c, "TENDERFORM");
                                        obj.GLACCOUNT = Utils.JSON_String(c, "GLACCOUNT");
                                        obj.DISPLAYSEQ = Utils.JSON_Int(c, "DISPLAYSEQ");
                                        // Rows with a blank code are skipped, because the code is
                                        // the key, as in EditItem.
                                        if (!obj.TENDERCODE.isEmpty()) {
                                            if (obj.CO.isEmpty()) {
                                                obj.CO = CO;
                                            }
                                            // A failed save is only logged and the loop goes on,
                                            // so one bad row does not stop the rest.
                                            if (!myDB.updateSysTender(obj)) {
                                                ErrorLOGs.append("Failed Local Save <strong>").append(obj.TENDERDESC).append("(").append(obj.TENDERCODE).append(")</strong>!<br/>");
                                            }
                                        }
                                    }
                                }
                                // The count is the size of the server list, so rows skipped for a
                                // blank code are counted too.
                                ResultLOGs.append("Tender Types <strong>").append(myJSONOBJ.size()).append("</strong> Imported!<br/>");
                            }
                        } else {
                            // A CODE other than "0" leaves the local rows untouched and reports
                            // the server's MESSAGE.
                            ErrorLOGs.append(Utils.JSON_String(myResponse, "MESSAGE"));
                        }
                    }
                    GENESIS.API_LICENSE_SKIP = bkpLicense;

                    // Status is "0" when no error was logged and "X" when any was. A null
                    // response, or a RESULT that is not an array, logs nothing, so it ends as "0"
                    // with the nothing-found message.
                    if (ErrorLOGs.toString().isEmpty()) {
                        P.put(0, "0");
                        P.put(1, ResultLOGs.toString().isEmpty() ? "Done, Noting Found To Imported" : ResultLOGs.toString());
                    } else {
                        P.put(0, "X");
                        P.put(1, ErrorLOGs.toString());
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                    // An exception anywhere above also returns "E-0006", with the exception's
                    // message.
                    P.put(0, "E-0006");
                    P.put(1, e.getMessage());
                    P.put(2, "");
                }
                return P;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(SparseArray<String> P) {
                            try {
                                curActivity.dlg.StatusView(false, "");
                                String Code = Utils.Number_Map_String(P, 0);
                                String Message = Utils.Number_Map_String(P, 1);
                                // After success the list goes back to page 1 once the dialog
                                // closes, whether normally or with an error, since the number of
                                // rows and pages may have changed.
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
                            } catch (Exception e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        // Errors inside the callable are caught there and arrive through onNext,
                        // so this handles only failures of the stream itself.
                        @Override
                        public void onError(Throwable T) {
                            curActivity.dlg.StatusView(false, "");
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
     * Edits obj, or a new tender type of the current company when obj is null. The code is the
     * key, so it can be typed only for a new one; code and description are required.
     */
    void EditItem(SysTender obj) {
        try {
            CloseActions();
            final boolean isNew = (obj == null);
            // An existing row is edited in place: the form writes into the same object held in
            // rows, so after a failed save that row keeps the typed values until the next load.
            final SysTender item = isNew ? new SysTender() : obj;

            GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
            DialogEditTenderTypeBinding edit = DialogEditTenderTypeBinding.inflate(getLayoutInflater());
            dialog.setContentView(edit.getRoot());

            TextView txtTitle = dialog.findViewById(R.id.title);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dialog.dismiss());

            ArrayAdapter<String> forms = new ArrayAdapter<>(curActivity, android.R.layout.simple_spinner_item, TENDER_FORMS);
            forms.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            edit.spForm.setAdapter(forms);

            edit.txtCode.setText(item.TENDERCODE);
            // The code field is locked for an existing row so its key cannot change.
            edit.txtCode.setEnabled(isNew);
            edit.txtDesc.setText(item.TENDERDESC);
            edit.txtGLAccount.setText(item.GLACCOUNT);
            edit.txtDisplaySeq.setText(String.valueOf(item.DISPLAYSEQ));
            // The form is matched upper-cased against TENDER_FORMS. An unknown form gives -1,
            // which Math.max turns into 0, so the spinner shows CASH; "card", for example, gives
            // index 2, CARD.
            int form = Arrays.asList(TENDER_FORMS).indexOf(item.TENDERFORM.toUpperCase());
            edit.spForm.setSelection(Math.max(form, 0));

            edit.button.setOnClickListener(v -> {
                // The code is trimmed and upper-cased before the checks, so " cash " and "CASH"
                // are the same key.
                String code = Objects.requireNonNull(edit.txtCode.getText()).toString().trim().toUpperCase();
                String desc = Objects.requireNonNull(edit.txtDesc.getText()).toString().trim();
                if (code.isEmpty()) {
                    curActivity.dlg.ErrorDialog("Tender Code Is Required!");
                    return;
                }
                if (desc.isEmpty()) {
                    curActivity.dlg.ErrorDialog("Description Is Required!");
                    return;
                }
                // The row is always stored under the current profile's company, also when an
                // existing row is edited.
                item.CO = GENESIS.CurrentProfile.CO;
                item.TENDERCODE = code;
                item.TENDERDESC = desc;
                item.TENDERFORM = edit.spForm.getSelectedItem() != null ? edit.spForm.getSelectedItem().toString() : "";
                item.GLACCOUNT = Objects.requireNonNull(edit.txtGLAccount.getText()).toString().trim();
                // The display order is parsed from the trimmed text by Utils.String2Int.
                item.DISPLAYSEQ = Utils.String2Int(Objects.requireNonNull(edit.txtDisplaySeq.getText()).toString().trim());

                curActivity.dlg.StatusView(true, "Please Wait...");
                Observable.fromCallable(() -> {
                    SparseArray<String> P = new SparseArray<>();
                    try {
                        // A new code may not take over a tender type the company already has.
                        if (isNew && myDB.getSysTender(item.CO, item.TENDERCODE) != null) {
                            P.put(0, "EX");
                            P.put(1, "Tender Code <strong>" + item.TENDERCODE + "</strong> Already Exists!");
                            return P;
                        }
                        // updateSysTender is used for both new and existing rows; on failure
                        // myDB.DBERROR is added to the message.
                        if (myDB.updateSysTender(item)) {
                            P.put(0, "0");
                            P.put(1, "Done");
                        } else {
                            P.put(0, "EX");
                            P.put(1, "Failed To Update Tender Type! " + myDB.DBERROR);
                        }
                    } catch (Exception e) {
                        P.put(0, "EX");
                        P.put(1, e.getMessage());
                    }
                    return P;
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(SparseArray<String> P) {
                                curActivity.dlg.StatusView(false, "");
                                // On success the dialog closes and the page the user was on is
                                // reloaded. On failure the dialog stays open so the values can be
                                // corrected.
                                if (Utils.Number_Map_String(P, 0).equalsIgnoreCase("0")) {
                                    dialog.dismiss();
                                    RefreshMethod(last_page);
                                } else {
                                    curActivity.dlg.ErrorDialog(Utils.Number_Map_String(P, 1));
                                }
                            }

                            @Override
                            public void onError(Throwable T) {
                                curActivity.dlg.StatusView(false, "");
                                curActivity.dlg.ErrorDialog(T.getMessage());
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            });

            // Only an existing row shows its code in the title.
            txtTitle.setText(Utils.fromHtml(isNew ? "New Tender Type" : "Edit Tender Type: " + item.TENDERCODE));
            dialog.show();
        } catch (Exception e) {
            curActivity.dlg.StatusView(false, "");
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    private void ShowRecords(boolean hasRecords) {
        binding.txtEmpty.setText(Utils.fromHtml("No tender types found!!"));
        if (hasRecords) {
            binding.lstEvents.setVisibility(View.VISIBLE);
            binding.EmptyForm.setVisibility(View.GONE);
        } else {
            binding.lstEvents.setVisibility(View.GONE);
            binding.EmptyForm.setVisibility(View.VISIBLE);
        }
        // Focus goes back to the search field after every load, so the next Enter starts a search.
        binding.edtWords.requestFocus();
    }

    /**
     * Pager of the last search (myDB.PAGE_NUM / TOTAL_PAGES): "<<", the previous page, the current
     * page, the next page and ">>".
     */
    private void ShowPagination(int PAGE_NUM, List<SysTender> results) {
        LinearLayout vwPager = binding.pagePager;
        // A TOTAL_PAGES of 0 means no paging: the footer shows the row count and the pager is
        // emptied.
        if (myDB.TOTAL_PAGES > 0) {
            // The footer uses myDB.PAGE_NUM, while the buttons use the page that was asked for.
            binding.txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
            vwPager.removeAllViews();
            LinearLayout.LayoutParams buttonpage = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonpage.setMargins(5, 5, 5, 5);
            // A single page gets the footer but no buttons, and so does a requested page past the
            // last one. Page 3 of 5 gives "<<", "2", "3", "4", ">>"; page 1 of 5 gives "1", "2",
            // ">>"; page 5 of 5 gives "<<", "4", "5".
            if (myDB.TOTAL_PAGES != 1 && PAGE_NUM <= myDB.TOTAL_PAGES) {
                if (PAGE_NUM > 1) {
                    vwPager.addView(PageButton(buttonpage, 1, "<<", "First Page"));
                    vwPager.addView(PageButton(buttonpage, PAGE_NUM - 1, String.valueOf(PAGE_NUM - 1), "Page " + (PAGE_NUM - 1)));
                }
                // The current page is drawn in the accent style and has no click listener, so
                // pressing it does nothing.
                Button btnPages = new Button(new ContextThemeWrapper(curActivity, R.style.buttonAccent), null, R.style.buttonAccent);
                btnPages.setLayoutParams(buttonpage);
                btnPages.setTag(PAGE_NUM);
                btnPages.setText(String.valueOf(PAGE_NUM));
                btnPages.setHint("Page " + PAGE_NUM);
                vwPager.addView(btnPages);
                if (PAGE_NUM + 1 <= myDB.TOTAL_PAGES) {
                    vwPager.addView(PageButton(buttonpage, PAGE_NUM + 1, String.valueOf(PAGE_NUM + 1), "Page " + (PAGE_NUM + 1)));
                }
                if (PAGE_NUM < myDB.TOTAL_PAGES) {
                    vwPager.addView(PageButton(buttonpage, myDB.TOTAL_PAGES, ">>", "Last Page"));
                }
            }
        } else {
            binding.txtFooter.setText(Utils.fromHtml("Records <b>" + results.size() + "</b>"));
            vwPager.removeAllViews();
        }
    }

    /**
     * The page number is kept in the tag and read back on click, so each button loads the page it
     * shows.
     */
    private Button PageButton(LinearLayout.LayoutParams params, int page, String label, String hint) {
        Button btnPages = new Button(curActivity);
        btnPages.setLayoutParams(params);
        btnPages.setTag(page);
        btnPages.setText(label);
        btnPages.setHint(hint);
        btnPages.setOnClickListener(v -> RefreshMethod((int) v.getTag()));
        return btnPages;
    }

    private void RefreshMethod(int PAGE_NO) {
        // Stored before the load so that swipe-refresh and a save come back to this page.
        last_page = PAGE_NO;
        curActivity.dlg.StatusView(true, "Loading Records...");
        Observable.fromCallable(() -> {
            try {
                // Runs on an io thread. A search error yields an empty list, so the screen shows
                // the empty message and not an error dialog.
                return myDB.searchSysTenders(GENESIS.CurrentProfile.CO, query, PAGE_NO, page_max);
            } catch (Exception e) {
                e.fillInStackTrace();
                return new ArrayList<SysTender>();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SysTender>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<SysTender> results) {
                        curActivity.dlg.StatusView(false, "");
                        try {
                            // The pager is drawn first; rows and a new adapter are then set
                            // together, so taps index the list that is shown.
                            ShowPagination(PAGE_NO, results);
                            rows = results;
                            objAdapter = new RecyclerTenderTypeAdapter(results);
                            binding.lstEvents.setAdapter(objAdapter);
                            ShowRecords(!results.isEmpty());
                        } catch (Exception e) {
                            ShowRecords(false);
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable T) {
                        curActivity.dlg.StatusView(false, "");
                        curActivity.dlg.ErrorDialog(T.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Builds the view. Only when the host activity is present does it set the title, a new
     * DialogUtils and the database before wiring the controls, since loadMain_Controls starts the
     * first load at once.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentTenderTypesBinding.inflate(inflater, container, false);
        View T = binding.getRoot();
        curActivity = (MyAppActivity) getActivity();
        if (curActivity != null) {
            curActivity.setTitle("Tender Types");
            curActivity.dlg = new DialogUtils(curActivity);
            myDB = new hubDB(curActivity);
            // Local parameters are loaded again first when GENESIS.NeedsParamRestart reports it.
            if (GENESIS.NeedsParamRestart()) {
                GENESIS.LoadLocalParameters(curActivity);
            }
            loadHeader_Controls(T);
            loadMain_Controls();
        } else {
            // Without a host activity only a toast shows; no controls are wired and myDB stays
            // null.
            Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();
        }
        return T;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing can fail, for example when myDB was never created; the error is swallowed so
        // that destruction goes on.
        try {
            myDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }
}
