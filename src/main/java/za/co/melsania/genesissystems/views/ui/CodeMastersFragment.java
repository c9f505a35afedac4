/*
 * Shows a paged, searchable list of SysCodeMaster rows of one code type from the local hubDB
 * store, and lets the user add, edit or import them. onCreateView binds the activity, its dialog
 * helper and the database, then loadMain_Controls sets the listeners, fills the type spinner and
 * loads page 1. Every reload goes through RefreshMethod, which reads the shared fields codetype,
 * query and last_page, searches on an io thread and rebuilds the adapter and pager on the main
 * thread. New, Edit and Import all end by calling LoadTypes and RefreshMethod, so rows just
 * written appear; changing codetype or query without a RefreshMethod call leaves the list stale.
 */
package za.co.melsania.genesissystems.views.ui;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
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
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.databinding.FragmentCodeMastersBinding;
import za.co.melsania.genesissystems.model.SysCodeMaster;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * The company's code masters (code and description per code type, e.g. SYSPRC price codes), one
 * type at a time from the Type spinner, paged with search. New adds a code of the shown type, Edit
 * changes a description, Import brings the company's codes from the server.
 */
public class CodeMastersFragment extends Fragment {

    /**
     * The type offered when the device holds no codes yet: the price codes the stock screens read.
     */
    static final String DEFAULT_CODETYPE = "SYSPRC";

    /**
     * Set once in onCreateView; every dialog and status view goes through its dlg field, which
     * onCreateView replaces with a DialogUtils bound to this activity.
     */
    private MyAppActivity curActivity;
    private FragmentCodeMastersBinding binding;
    /**
     * Opened in onCreateView and closed in onDestroy; besides rows, it keeps PAGE_NUM, TOTAL_PAGES
     * and DBERROR from its last call, which ShowPagination and EditItem read right after a call.
     */
    hubDB myDB;
    /**
     * Page last asked of RefreshMethod; pull-to-refresh and a saved edit reload this page, while a
     * type change, a search or an import go back to page 1.
     */
    int last_page = 1;
    /**
     * Rows per page passed to searchSysCodeMasters.
     */
    final int page_max = 10;
    /**
     * Search text used by every reload; it starts empty, which the search receives as is.
     */
    String query = "";
    /**
     * Type whose codes are listed; LoadTypes puts it in the spinner even when the store holds no
     * code of it.
     */
    String codetype = DEFAULT_CODETYPE;
    /**
     * Replaced by a new adapter on every load rather than updated in place.
     */
    ItemCardAdapter<SysCodeMaster> objAdapter;

    /**
     * Pops this fragment off the parent manager's back stack, leaving the screen.
     */
    void Out() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * T is the root view; the header text comes from the activity title, which onCreateView sets
     * to "Code Masters" just before calling this, so that order matters.
     */
    void loadHeader_Controls(View T) {
        ImageView btnPower = T.findViewById(R.id.btnPower);
        TextView txtHeader = T.findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));
        btnPower.setOnClickListener(v -> Out());
    }

    void loadMain_Controls() {
        try {
            // The RecyclerView needs a layout manager before any adapter set by RefreshMethod can
            // show rows.
            binding.lstEvents.setLayoutManager(new LinearLayoutManager(getContext()));
            binding.lstEvents.setItemAnimator(new DefaultItemAnimator());

            binding.swiperefresh.setOnRefreshListener(() -> {
                // The swipe spinner is stopped at once because RefreshMethod shows its own status
                // view while it loads.
                binding.swiperefresh.setRefreshing(false);
                RefreshMethod(last_page);
            });

            binding.subNew.setOnClickListener(v -> NewItem());
            binding.subImport.setOnClickListener(v -> actImportRecord());

            // The spinner also reports a selection when LoadTypes calls setSelection and on first
            // layout; comparing with codetype stops those from starting a second load of the type
            // already shown.
            binding.spTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selected = String.valueOf(parent.getItemAtPosition(position));
                    if (!selected.equals(codetype)) {
                        codetype = selected;
                        // A new type starts at page 1 because last_page may be beyond that type's
                        // page count.
                        RefreshMethod(1);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            binding.edtWords.setOnKeyListener((v, keyCode, event) -> {
                // The key listener sees both press and release; checking ACTION_DOWN runs one
                // search per key press, and returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    // Trimmed, so "  ab " searches for "ab".
                    query = Objects.requireNonNull(binding.edtWords.getText()).toString().trim();
                    RefreshMethod(1);
                    return true;
                }
                return false;
            });
            // Puts the kept query back in the box, so the box and the text RefreshMethod searches
            // with agree.
            binding.edtWords.setText(query);
            binding.edtWords.setOnClickListener(v -> {
                try {
                    // The callback's P holds a status in slot 0 ("0" on success), a message in
                    // slot 1 and the typed text in slot 2, the same layout PromptInput and
                    // actImportRecord build.
                    Utils.OpenFullKeyboard(curActivity, binding.edtWords, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> P) {
                            String status = Utils.Number_Map_String(P, 0);
                            String msg = Utils.Number_Map_String(P, 1);
                            String data = Utils.Number_Map_String(P, 2);
                            if (status.equalsIgnoreCase("0")) {
                                binding.edtWords.setText(data);
                                // Unlike the Enter path, the keyboard's text is taken as given,
                                // without trimming.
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

            // LoadTypes runs first so the spinner already selects codetype; its selection event
            // then matches and does not start a load of its own beside this one.
            LoadTypes();
            RefreshMethod(1);
        } catch (Exception e) {
            // A failure here shows both a dialog and a toast, and listeners after the failing step
            // stay unset.
            curActivity.dlg.ErrorDialog(e.getMessage());
            e.fillInStackTrace();
            Toast.makeText(getContext(), "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the Type spinner with the code types the company has, keeping the shown type selected.
     */
    void LoadTypes() {
        List<String> types = myDB.getSysCodeMasterTypes(GENESIS.CurrentProfile.CO);
        // Example: stored types ["ABC", "XYZ"] with codetype "SYSPRC" give ["SYSPRC", "ABC",
        // "XYZ"] and selection 0.
        if (!types.contains(codetype)) {
            types.add(0, codetype);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(curActivity, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spTypes.setAdapter(adapter);
        // After the step above the list always contains codetype, so indexOf never returns -1.
        binding.spTypes.setSelection(types.indexOf(codetype));
    }

    void CloseActions() {
        // Called first by New, Edit and Import.
        binding.vwActions.close(true);
    }

    /**
     * Brings the company's [SysCodeMaster] rows of every type from the server into the local
     * store. Rows without a code are skipped; rows without a company take the current one.
     */
    void actImportRecord() {
        CloseActions();
        try {
            // The status view is shown before the background work is subscribed.
            curActivity.dlg.StatusView(true, "Please wait...");
            // The callable runs on an io thread and its P is delivered on the main thread, where
            // the dialogs are handled.
            Observable.fromCallable(() -> {
                SparseArray<String> P = new SparseArray<>();
                try {
                    // Without a profile the import stops here with an error, before the license
                    // flag is touched.
                    if (GENESIS.CurrentProfile == null) {
                        P.put(0, "E-0006");
                        P.put(1, "Sorry, App is Not Registered!");
                        return P;
                    }
                    // The global API_LICENSE_SKIP is saved and forced to "Y" for the server call,
                    // then put back after the response is read; other code reading it meanwhile
                    // sees "Y".
                    String bkpLicense = GENESIS.API_LICENSE_SKIP;
                    GENESIS.API_LICENSE_SKIP = "Y";
                    // Upper-cased once; used both in the WHERE clause and as the fallback for rows
                    // that come back without CO.
                    String CO = GENESIS.CurrentProfile.CO.toUpperCase();
                    StringBuilder ErrorLOGs = new StringBuilder(), ResultLOGs = new StringBuilder();

                    curActivity.dlg.StatusView(true, "Importing <strong>Code Masters</strong>...");
                    StringBuilder sb = new StringBuilder();
                    sb.append("SELECT [CO], [CODETYPE], [CODE], [DESCRIPTION] ");
                    // WITH(NOLOCK) is a SQL Server table hint that reads without taking shared
                    // locks.
                    sb.append(" FROM [SysCodeMaster] WITH(NOLOCK) ");
                    // An empty CO leaves the query without a WHERE clause, so every row of the
                    // table is asked for.
                    if (!CO.isEmpty()) {
                        sb.append(" WHERE [CO]=").append(Utils.QuotedStr(CO)).append(" ");
                    }
                    // The response is read as CODE ("0" for success), RESULT (an array of row
                    // objects) and MESSAGE on failure.
                    JsonObject myResponse = GENESIS.connection.GetSQLResultJson(sb.toString(), "T");
                    // A null response adds nothing to either log, so it ends as a success with the
                    // nothing-found message.
                    if (myResponse != null) {
                        if (Utils.JSON_String(myResponse, "CODE").equalsIgnoreCase("0")) {
                            // When RESULT is missing or not an array, nothing is saved and no
                            // count is logged.
                            if (myResponse.get("RESULT") instanceof JsonArray) {
                                JsonArray myJSONOBJ = myResponse.getAsJsonArray("RESULT");
                                for (int i = 0; i < myJSONOBJ.size(); i++) {
                                    JsonObject c = myJSONOBJ.get(i).getAsJsonObject();
                                    if (c != null) {
                                        SysCodeMaster obj = new SysCodeMaster(Utils.JSON_String(c, "CO"), Utils.JSON_String(c, "CODETYPE"), Utils.JSON_String(c, "CODE"));
                                        obj.DESCRIPTION = Utils.JSON_String(c, "DESCRIPTION");
                                        // Rows with an empty code are skipped without being
                                        // logged.
                                        if (!obj.CODE.isEmpty()) {
                                            if (obj.CO.isEmpty()) {
                                                obj.CO = CO;
                                            }
                                            // The same update call serves new and existing rows; a
                                            // failed save is logged with its type and code and the
                                            // loop goes on to the next row.
                                            if (!myDB.updateSysCodeMaster(obj)) {
                                                ErrorLOGs.append("Failed Local Save <strong>").append(obj.CODETYPE).append("/").append(obj.CODE).append("</strong>!<br/>");
                                            }
                                        }
                                    }
                                }
                                // The count is the size of RESULT, skipped and failed rows
                                // included; 12 rows with 2 lacking a code still report 12.
                                ResultLOGs.append("Code Masters <strong>").append(myJSONOBJ.size()).append("</strong> Imported!<br/>");
                            }
                        } else {
                            ErrorLOGs.append(Utils.JSON_String(myResponse, "MESSAGE"));
                        }
                    }
                    GENESIS.API_LICENSE_SKIP = bkpLicense;

                    // Any logged error turns the whole import into status "X", though rows already
                    // saved stay saved.
                    if (ErrorLOGs.toString().isEmpty()) {
                        P.put(0, "0");
                        P.put(1, ResultLOGs.toString().isEmpty() ? "Done, Noting Found To Imported" : ResultLOGs.toString());
                    } else {
                        P.put(0, "X");
                        P.put(1, ErrorLOGs.toString());
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                    P.put(0, "E-0006");
                    P.put(1, e.getMessage());
                    // Slot 2 is cleared so no stale data travels with the error.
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
                                // Only "0" counts as success; "X" and the error codes above all go
                                // to the error dialog.
                                if (Code.equalsIgnoreCase("0")) {
                                    // The spinner and list reload after the success dialog goes
                                    // away, through either callback, so imported types appear and
                                    // the list returns to page 1.
                                    curActivity.dlg.SuccessDialog(Message, new DialogUtils.DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            LoadTypes();
                                            RefreshMethod(1);
                                        }

                                        @Override
                                        public void onError(Throwable T) {
                                            LoadTypes();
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
     * Asks for one value in the input dialog; done receives the trimmed text once it is not empty.
     */
    void PromptInput(String title, String hint, String value, ActionListenerCallback done) {
        // A fresh centered dialog is built on every call.
        GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_input);

        TextView txtTitle = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.message);
        TextInputLayout vwInput = dialog.findViewById(R.id.vwInput);
        final TextInputEditText txtInput = dialog.findViewById(R.id.txtInput);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        Button button = dialog.findViewById(R.id.button);

        // The message line is hidden; the dialog shows only the title, the input field and the
        // buttons.
        message.setVisibility(View.GONE);
        vwInput.setHint(hint);
        txtInput.setText(value);
        btnClose.setOnClickListener(v -> dialog.dismiss());
        button.setOnClickListener(v -> {
            String text = Objects.requireNonNull(txtInput.getText()).toString().trim();
            // An empty value keeps the dialog open with an error so the user can retry; done is
            // not called.
            if (text.isEmpty()) {
                curActivity.dlg.ErrorDialog(hint + " Is Required!");
                return;
            }
            // The dialog is dismissed before done runs, so a dialog opened by done (NewItem
            // opening EditItem) is not stacked over this one.
            dialog.dismiss();
            // Only onActionComplete is ever called; onActionError is never reached from here.
            SparseArray<String> P = new SparseArray<>();
            P.put(0, "0");
            P.put(1, "");
            P.put(2, text);
            done.onActionComplete(P);
        });
        txtTitle.setText(Utils.fromHtml(title));
        dialog.show();
    }

    /**
     * A new code of the shown type: first its code (which may not exist yet), then its description.
     */
    void NewItem() {
        CloseActions();
        PromptInput("New <strong>" + codetype + "</strong> Code", "Code", "", new ActionListenerCallback() {
            @Override
            public void onActionComplete(SparseArray<String> P) {
                // The code is upper-cased, so "abc" is stored as "ABC".
                String code = Utils.Number_Map_String(P, 2).toUpperCase();
                SysCodeMaster obj = new SysCodeMaster(GENESIS.CurrentProfile.CO, codetype, code);
                // Every stored code of this type is checked; what counts as the same code rests on
                // SysCodeMaster.equals, with CODETYPE compared too.
                for (SysCodeMaster existing : myDB.getSysCodeMasters(obj.CO, obj.CODETYPE)) {
                    if (existing.equals(obj) && existing.CODETYPE.equals(obj.CODETYPE)) {
                        curActivity.dlg.ErrorDialog("Code <strong>" + code + "</strong> Already Exists!");
                        return;
                    }
                }
                // Nothing is saved yet: the row is written only when EditItem's description is
                // accepted, so closing that dialog leaves no new row.
                EditItem(obj);
            }

            @Override
            public void onActionError(Throwable e) {
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });
    }

    /**
     * Changes the description of obj and saves it.
     */
    void EditItem(SysCodeMaster obj) {
        CloseActions();
        PromptInput("Code <strong>" + obj.CODETYPE + "/" + obj.CODE + "</strong>", "Description", obj.DESCRIPTION, new ActionListenerCallback() {
            @Override
            public void onActionComplete(SparseArray<String> P) {
                // obj is changed in place before the save, so a failed save still leaves the new
                // text on this object until the list reloads.
                obj.DESCRIPTION = Utils.Number_Map_String(P, 2);
                curActivity.dlg.StatusView(true, "Please Wait...");
                // The save runs on an io thread; its Boolean result comes back on the main thread.
                Observable.fromCallable(() -> myDB.updateSysCodeMaster(obj))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(Boolean saved) {
                                curActivity.dlg.StatusView(false, "");
                                if (saved) {
                                    // The spinner is reloaded and the list stays on the page it
                                    // was on.
                                    LoadTypes();
                                    RefreshMethod(last_page);
                                } else {
                                    // DBERROR is read after the failed update, so it holds the
                                    // reason from that call.
                                    curActivity.dlg.ErrorDialog("Failed To Update Code! " + myDB.DBERROR);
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

            @Override
            public void onActionError(Throwable e) {
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });
    }

    private void ShowRecords(boolean hasRecords) {
        // The empty-list text is set on every call, whatever the outcome.
        binding.txtEmpty.setText(Utils.fromHtml("No codes found!!"));
        if (hasRecords) {
            binding.lstEvents.setVisibility(View.VISIBLE);
            binding.EmptyForm.setVisibility(View.GONE);
        } else {
            binding.lstEvents.setVisibility(View.GONE);
            binding.EmptyForm.setVisibility(View.VISIBLE);
        }
        binding.edtWords.requestFocus();
    }

    /**
     * Pager of the last search (myDB.PAGE_NUM / TOTAL_PAGES): "<<", the previous page, the current
     * page, the next page and ">>".
     */
    private void ShowPagination(int PAGE_NUM, List<SysCodeMaster> results) {
        LinearLayout vwPager = binding.pagePager;
        // TOTAL_PAGES comes from the search RefreshMethod just ran; zero shows a record count in
        // place of page buttons.
        if (myDB.TOTAL_PAGES > 0) {
            binding.txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
            vwPager.removeAllViews();
            LinearLayout.LayoutParams buttonpage = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonpage.setMargins(5, 5, 5, 5);
            // Example: page 3 of 5 gives "<<", "2", "3", "4", ">>"; page 1 of 2 gives "1", "2",
            // ">>"; one page, or a page past the total, shows only the footer.
            if (myDB.TOTAL_PAGES != 1 && PAGE_NUM <= myDB.TOTAL_PAGES) {
                if (PAGE_NUM > 1) {
                    vwPager.addView(PageButton(buttonpage, 1, "<<", "First Page"));
                    vwPager.addView(PageButton(buttonpage, PAGE_NUM - 1, String.valueOf(PAGE_NUM - 1), "Page " + (PAGE_NUM - 1)));
                }
                // The current page button gets the accent style and no click listener, so it only
                // marks the page.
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
     * The tag holds the page number, which the click reads back to reload that page.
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
        // last_page is set before the search, so it keeps the asked page even if the load fails.
        last_page = PAGE_NO;
        curActivity.dlg.StatusView(true, "Loading Records...");
        Observable.fromCallable(() -> {
            try {
                // A failing search becomes an empty list, so the screen shows the empty view
                // rather than an error; onError is reached only for failures outside this
                // callable.
                return myDB.searchSysCodeMasters(GENESIS.CurrentProfile.CO, codetype, query, PAGE_NO, page_max);
            } catch (Exception e) {
                e.fillInStackTrace();
                return new ArrayList<SysCodeMaster>();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SysCodeMaster>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<SysCodeMaster> results) {
                        curActivity.dlg.StatusView(false, "");
                        try {
                            // The buttons are built from PAGE_NO as asked, while the footer text
                            // uses myDB.PAGE_NUM.
                            ShowPagination(PAGE_NO, results);
                            // Each card shows the code in bold over its description, and tapping
                            // it opens EditItem on that row.
                            objAdapter = new ItemCardAdapter<>(results, item -> "<b>" + item.CODE + "</b>", item -> item.DESCRIPTION, obj -> EditItem(obj), true);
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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentCodeMastersBinding.inflate(inflater, container, false);
        View T = binding.getRoot();
        // The controls are wired only when an activity is present; otherwise only a toast is shown
        // and the bare view is returned.
        curActivity = (MyAppActivity) getActivity();
        if (curActivity != null) {
            curActivity.setTitle("Code Masters");
            curActivity.dlg = new DialogUtils(curActivity);
            myDB = new hubDB(curActivity);
            // Local parameters are reloaded, when GENESIS says they are needed, before any control
            // reads them.
            if (GENESIS.NeedsParamRestart()) {
                GENESIS.LoadLocalParameters(curActivity);
            }
            loadHeader_Controls(T);
            loadMain_Controls();
        } else {
            Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();
        }
        return T;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // When onCreateView found no activity, myDB is still null and the resulting exception
            // is caught here.
            myDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

}
