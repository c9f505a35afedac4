/*
 * Shows a searchable, paged list of system parameters for one level, and lets the user edit one
 * row or re-import every parameter. The Type spinner sets `type`, which levelBranch and
 * levelModule turn into the branch and module keys used by both search and update. RefreshMethod
 * runs the search on an IO thread, then on the main thread rebuilds the pager and the list
 * adapter. EditItem and the import both write to the local store, reload the GENESIS parameter
 * maps, and refresh the list. `type`, `query` and `last_page` carry the screen state between these
 * calls; myDB is opened in onCreateView and closed in onDestroy.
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
import za.co.melsania.genesissystems.databinding.FragmentParametersBinding;
import za.co.melsania.genesissystems.model.SysParameter;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerParametersAdapter;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * The system parameters of the current company and branch, one level at a time from the Type
 * spinner: company level, branch level, or one module of the branch (the levels GENESIS loads into
 * CO_Param, BR_Param and the module maps). A tap on a row changes its value; Import downloads the
 * company's and branch's parameters from the server again.
 */
public class ParametersFragment extends Fragment {

    /**
     * These spinner labels double as level keys; any other spinner value is treated as a module
     * code.
     */
    static final String TYPE_COMPANY = "Company";
    static final String TYPE_BRANCH = "Branch";

    private MyAppActivity curActivity;
    private FragmentParametersBinding binding;
    hubDB myDB;
    /**
     * The page most recently requested; swipe-to-refresh and a saved edit reload this page instead
     * of going back to page 1.
     */
    int last_page = 1;
    /**
     * Rows per page, passed to searchSysParams as the page size.
     */
    final int page_max = 10;
    /**
     * Trimmed search text; it survives refreshes and is written back into edtWords when the
     * controls load.
     */
    String query = "";
    /**
     * TYPE_COMPANY, TYPE_BRANCH or a module code.
     */
    String type = TYPE_BRANCH;
    /**
     * Replaced with a new adapter on every refresh.
     */
    RecyclerParametersAdapter objAdapter;

    void Out() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * The header copies the activity title, so this must run after onCreateView has set that
     * title.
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

            binding.swiperefresh.setOnRefreshListener(() -> {
                // The pull indicator is stopped at once because RefreshMethod shows its own status
                // view while it loads.
                binding.swiperefresh.setRefreshing(false);
                RefreshMethod(last_page);
            });

            binding.subImport.setOnClickListener(v -> actImportRecord());

            binding.spTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selected = String.valueOf(parent.getItemAtPosition(position));
                    if (!selected.equals(type)) {
                        type = selected;
                        RefreshMethod(1);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            binding.edtWords.setOnKeyListener((v, keyCode, event) -> {
                // Only ACTION_DOWN is handled, so one press of Enter or Search runs one search;
                // returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    query = Objects.requireNonNull(binding.edtWords.getText()).toString().trim();
                    RefreshMethod(1);
                    return true;
                }
                return false;
            });
            binding.edtWords.setText(query);
            // The full keyboard reports a result code at key 0, a message at key 1 and the entered
            // text at key 2. Code "0" applies the text as the new query and reloads page 1; any
            // other code shows the message.
            binding.edtWords.setOnClickListener(v -> {
                try {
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
                        public void onActionError(Throwable T) {
                            curActivity.dlg.ErrorDialog(T.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            binding.edtWords.requestFocus();

            // LoadTypes runs first because it may reset `type` to Branch, and the first search
            // must use the corrected level.
            LoadTypes();
            RefreshMethod(1);
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
            e.fillInStackTrace();
            Toast.makeText(getContext(), "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Company, Branch, then every module the branch has parameters for.
     */
    void LoadTypes() {
        // Builds the spinner list and keeps `type` valid. For example, if `type` is a module that
        // the store no longer returns after an import, it falls back to Branch. The indexOf call
        // is then always non-negative, because `type` is guaranteed to be in the list.
        List<String> types = new ArrayList<>();
        types.add(TYPE_COMPANY);
        types.add(TYPE_BRANCH);
        types.addAll(myDB.getSysParamModules(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH));
        if (!types.contains(type)) {
            type = TYPE_BRANCH;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(curActivity, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spTypes.setAdapter(adapter);
        binding.spTypes.setSelection(types.indexOf(type));
    }

    /** The branch of the shown level: empty for company level. */
    String levelBranch() {
        // For a module level, the current branch is still returned, so module parameters are keyed
        // by company, branch and module.
        return type.equals(TYPE_COMPANY) ? "" : GENESIS.CurrentProfile.BRANCH;
    }

    /** The module of the shown level: empty for company and branch level. */
    String levelModule() {
        return (type.equals(TYPE_COMPANY) || type.equals(TYPE_BRANCH)) ? "" : type;
    }

    void CloseActions() {
        // Closes the actions panel before an import or edit starts.
        binding.vwActions.close(true);
    }

    /**
     * Downloads the company's and branch's parameters (every module) and branches from the server
     * into the local store, then reloads them into GENESIS.
     */
    void actImportRecord() {
        CloseActions();
        try {
            curActivity.dlg.StatusView(true, "Please wait...");
            Observable.fromCallable(() -> {
                SparseArray<String> P = new SparseArray<>();
                try {
                    // Without a registered profile the import stops before any server call and
                    // reports E-0006.
                    if (GENESIS.CurrentProfile == null) {
                        P.put(0, "E-0006");
                        P.put(1, "Sorry, App is Not Registered!");
                        return P;
                    }
                    // The skip flag is forced to "Y" for the LoadParameters call; the previous
                    // value is saved here and put back after the call returns.
                    String bkpLicense = GENESIS.API_LICENSE_SKIP;
                    GENESIS.API_LICENSE_SKIP = "Y";
                    SparseArray<String> R1 = GENESIS.connection.LoadParameters(myDB, GENESIS.CURRENT_USERCODE,
                            GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, feedback -> {
                                // Empty progress messages are ignored, so the status text keeps
                                // the last real message.
                                if (!feedback.isEmpty()) {
                                    curActivity.dlg.StatusView(true, feedback);
                                }
                            });
                    GENESIS.API_LICENSE_SKIP = bkpLicense;

                    // A result code of "0" at key 0 of R1 means success; key 2 of R1 is shown in
                    // bold in the success message.
                    if (Utils.Number_Map_String(R1, 0).equalsIgnoreCase("0")) {
                        // Duplicates left by earlier imports are dropped before the maps are
                        // reloaded.
                        myDB.deleteSysParams_Duplicates(GENESIS.CurrentProfile.CO);
                        P.put(0, "0");
                        P.put(1, "Parameters <strong>" + Utils.Number_Map_String(R1, 2) + "</strong> Imported!");
                    } else {
                        // Server failures are reported with code "X" and the server's message from
                        // key 1.
                        P.put(0, "X");
                        P.put(1, Utils.Number_Map_String(R1, 1));
                    }
                } catch (Exception e) {
                    // Exceptions are turned into an E-0006 result, so they reach onNext and its
                    // error dialog rather than the observer's onError.
                    e.fillInStackTrace();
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
                                if (Code.equalsIgnoreCase("0")) {
                                    // The GENESIS maps are reloaded before the dialog opens.
                                    // Closing the dialog, or a dialog error, rebuilds the module
                                    // list and shows page 1, since the import may have added or
                                    // removed modules.
                                    GENESIS.LoadLocalParameters(curActivity);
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
     * Changes the value of one parameter of the shown level, queues it for the server (SYS_PARAM
     * trigger) and reloads the parameters into GENESIS.
     */
    void EditItem(SysParameter obj) {
        try {
            CloseActions();
            // Builds a one-field input dialog prefilled with the current value; saving happens on
            // an IO thread.
            GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_input);

            TextView txtTitle = dialog.findViewById(R.id.title);
            TextView message = dialog.findViewById(R.id.message);
            TextInputLayout vwInput = dialog.findViewById(R.id.vwInput);
            final TextInputEditText txtInput = dialog.findViewById(R.id.txtInput);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            Button button = dialog.findViewById(R.id.button);

            message.setText(Utils.fromHtml("Level: <b>" + type + "</b>"));
            vwInput.setHint("Value");
            txtInput.setText(obj.paramValue);
            btnClose.setOnClickListener(v -> dialog.dismiss());
            button.setOnClickListener(v -> {
                final String value = Objects.requireNonNull(txtInput.getText()).toString().trim();
                // Company, branch and module are captured when Save is pressed, so the update
                // targets the level shown at that moment.
                final String co = GENESIS.CurrentProfile.CO;
                final String branch = levelBranch();
                final String modcode = levelModule();
                curActivity.dlg.StatusView(true, "Please Wait...");
                Observable.fromCallable(() -> {
                    // The SYS_PARAM trigger is created only when the local update succeeds. The
                    // parameter number goes in as text, and the module code fills the fifth
                    // argument.
                    if (myDB.updateSysParameter(co, branch, modcode, obj.paramNO, value)) {
                        myDB.createAppTrigger(co, branch, "SYS_PARAM", "UPDATE", modcode, "", "", "", "", String.valueOf(obj.paramNO), "");
                        return true;
                    }
                    return false;
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(Boolean saved) {
                                curActivity.dlg.StatusView(false, "");
                                // After a save the dialog closes, the GENESIS maps reload, the
                                // same page is shown again, and one-time server work is registered
                                // under a name built from the app id.
                                if (saved) {
                                    dialog.dismiss();
                                    GENESIS.LoadLocalParameters(curActivity);
                                    RefreshMethod(last_page);
                                    Utils.RegisterOnceServerWork(curActivity, "ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);
                                } else {
                                    // A false result from the update shows the store's last
                                    // DBERROR text with the message.
                                    curActivity.dlg.ErrorDialog("Failed To Update Parameter! " + myDB.DBERROR);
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
            txtTitle.setText(Utils.fromHtml("Parameter <strong>" + obj.paramNO + "</strong>"));
            dialog.show();
        } catch (Exception e) {
            // Hides any status view left open if building the dialog throws.
            curActivity.dlg.StatusView(false, "");
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    private void ShowRecords(boolean hasRecords) {
        // Switches between the list and the empty form; focus always returns to the search box.
        binding.txtEmpty.setText(Utils.fromHtml("No parameters found!!"));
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
    private void ShowPagination(int PAGE_NUM, List<SysParameter> results) {
        LinearLayout vwPager = binding.pagePager;
        // TOTAL_PAGES of 0 means the search was not paged, so only the record count of the current
        // results is shown. For a single page, the footer shows 1/1 and no buttons are added.
        if (myDB.TOTAL_PAGES > 0) {
            binding.txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
            vwPager.removeAllViews();
            LinearLayout.LayoutParams buttonpage = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonpage.setMargins(5, 5, 5, 5);
            // Example: page 3 of 5 gives "<<", "2", "3", "4", ">>"; page 5 of 5 gives "<<", "4",
            // "5"; page 1 of 5 gives "1", "2", ">>".
            if (myDB.TOTAL_PAGES != 1 && PAGE_NUM <= myDB.TOTAL_PAGES) {
                if (PAGE_NUM > 1) {
                    vwPager.addView(PageButton(buttonpage, 1, "<<", "First Page"));
                    vwPager.addView(PageButton(buttonpage, PAGE_NUM - 1, String.valueOf(PAGE_NUM - 1), "Page " + (PAGE_NUM - 1)));
                }
                // The current page button gets the accent style and no click listener, so it marks
                // the position without reloading.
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
     * The target page is stored in the button's tag, and the click handler reads it back from the
     * tag to load that page.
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
        // last_page is recorded before the load, so a later swipe or edit repeats this page even
        // if the search fails.
        last_page = PAGE_NO;
        // Branch and module are read on the main thread before the background work, so a spinner
        // change during the query cannot mix levels.
        final String branch = levelBranch();
        final String modcode = levelModule();
        curActivity.dlg.StatusView(true, "Loading Records...");
        Observable.fromCallable(() -> {
            try {
                // Besides returning the rows, this search sets PAGE_NUM and TOTAL_PAGES on myDB,
                // which ShowPagination then reads.
                return myDB.searchSysParams(GENESIS.CurrentProfile.CO, branch, modcode, query, PAGE_NO, page_max);
            } catch (Exception e) {
                e.fillInStackTrace();
                // A failed search yields an empty list, so the user sees the empty form rather
                // than an error.
                return new ArrayList<SysParameter>();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SysParameter>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<SysParameter> results) {
                        curActivity.dlg.StatusView(false, "");
                        try {
                            ShowPagination(PAGE_NO, results);
                            // A new adapter is bound to this result list; both a row tap and its
                            // edit action open EditItem for the tapped row, while long-press and
                            // delete do nothing.
                            objAdapter = new RecyclerParametersAdapter(false, results);
                            binding.lstEvents.setAdapter(objAdapter);
                            objAdapter.setOnClickListener(new RecyclerParametersAdapter.ClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    EditItem(results.get(position));
                                }

                                @Override
                                public void onItemLongClick(View view, int position) {
                                }

                                @Override
                                public void onEditClick(View view, int position) {
                                    EditItem(results.get(position));
                                }

                                @Override
                                public void onDeleteClick(View view, int position) {
                                }
                            });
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
        // The dialog helper and myDB are created before loadMain_Controls, because its first load
        // uses both.
        binding = FragmentParametersBinding.inflate(inflater, container, false);
        View T = binding.getRoot();
        curActivity = (MyAppActivity) getActivity();
        if (curActivity != null) {
            curActivity.setTitle("Parameters");
            curActivity.dlg = new DialogUtils(curActivity);
            myDB = new hubDB(curActivity);
            // The GENESIS maps are reloaded on entry only when GENESIS reports that they need it.
            if (GENESIS.NeedsParamRestart()) {
                GENESIS.LoadLocalParameters(curActivity);
            }
            loadHeader_Controls(T);
            loadMain_Controls();
        } else {
            // Without a MyAppActivity no controls are wired and myDB stays null; the close in
            // onDestroy then throws, and its catch absorbs that.
            Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();
        }
        return T;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Closes the store opened in onCreateView; failures here are caught and not shown.
            myDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }
}
