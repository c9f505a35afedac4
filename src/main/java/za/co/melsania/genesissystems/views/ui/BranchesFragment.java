/*
 * Lists the current company's branches from the local hubDB ten per page, with search, a pager,
 * and New, Import and Export actions. RefreshMethod is the single loader: it queries on an io
 * thread, then on the main thread rebuilds the pager from the counts the search leaves in myDB and
 * sets an ItemCardAdapter whose tap opens EditItem. Import and Export each run one background job
 * that returns a SparseArray with a code at key 0 and a message at key 1. Code "0" is shown in a
 * success dialog and any other code in an error dialog. onCreateView must run first, since it sets
 * curActivity, its dialog helper and myDB, which every action uses.
 */
package za.co.melsania.genesissystems.views.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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
import za.co.melsania.genesissystems.databinding.FragmentBranchesBinding;
import za.co.melsania.genesissystems.model.SYSBRSHARE;
import za.co.melsania.genesissystems.model.SysBranch;
import za.co.melsania.genesissystems.views.MyStoreActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * The company's branches (stores), paged with search. A branch is edited in the store screen
 * (MyStoreActivity with the BRANCH extra); New asks for the new branch's code first. Import brings
 * the company's branches and their share settings from the server; Export writes them to CSV.
 */
public class BranchesFragment extends Fragment {

    private MyAppActivity curActivity;
    private FragmentBranchesBinding binding;
    hubDB myDB;
    /**
     * Page of the latest RefreshMethod call. Swipe refresh and the return from the store screen
     * reload this page.
     */
    int last_page = 1;
    final int page_max = 10;
    /**
     * Current search text. It filters both the list and the CSV export, and it is put back into
     * the search box when the view is rebuilt.
     */
    String query = "";
    ItemCardAdapter<SysBranch> objAdapter;

    /**
     * The store screen returns no result; the list is reloaded whenever it closes.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> RefreshMethod(last_page));

    void Out() {
        // Leaves the screen by popping this fragment off the parent's back stack.
        getParentFragmentManager().popBackStack();
    }

    void loadHeader_Controls(View T) {
        ImageView btnPower = T.findViewById(R.id.btnPower);
        TextView txtHeader = T.findViewById(R.id.txtHeader);
        // Copies the activity title into the header; onCreateView sets that title just before
        // calling this.
        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));
        btnPower.setOnClickListener(v -> Out());
    }

    void loadMain_Controls() {
        try {
            binding.lstEvents.setLayoutManager(new LinearLayoutManager(getContext()));
            binding.lstEvents.setItemAnimator(new DefaultItemAnimator());

            binding.swiperefresh.setOnRefreshListener(() -> {
                // The swipe spinner is dismissed at once, because RefreshMethod shows its own
                // status view while loading.
                binding.swiperefresh.setRefreshing(false);
                RefreshMethod(last_page);
            });

            // Each action starts by calling CloseActions, which shuts the vwActions panel.
            binding.subNew.setOnClickListener(v -> NewItem());
            binding.subImport.setOnClickListener(v -> actImportRecord());
            binding.subExportCSV.setOnClickListener(v -> actExportCSVRecord());

            binding.edtWords.setOnKeyListener((v, keyCode, event) -> {
                // Only the key-down event searches, so one press of Enter or Search runs one
                // query, and returning true consumes it. The text is trimmed, and every new search
                // restarts at page 1.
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
                    // The keyboard callback returns status at key 0 ("0" is success), the error
                    // message at key 1 and the typed text at key 2. The typed text becomes the
                    // query as given and reloads page 1.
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

            // First load of page 1, made once every listener is set.
            RefreshMethod(1);
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
            e.fillInStackTrace();
            Toast.makeText(getContext(), "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void CloseActions() {
        binding.vwActions.close(true);
    }

    /**
     * Brings the company's [SysBranch] and [SYSBRSHARE] rows from the server into the local store.
     * Rows without a branch code are skipped; rows without a company take the current one.
     */
    void actImportRecord() {
        CloseActions();
        try {
            curActivity.dlg.StatusView(true, "Please wait...");
            Observable.fromCallable(() -> {
                SparseArray<String> P = new SparseArray<>();
                try {
                    // Without a registered profile there is no company to import for, so the job
                    // ends with code E-0006 before any server call.
                    if (GENESIS.CurrentProfile == null) {
                        P.put(0, "E-0006");
                        P.put(1, "Sorry, App is Not Registered!");
                        return P;
                    }
                    // GENESIS.API_LICENSE_SKIP is set to "Y" for the two queries and put back to
                    // its saved value after them.
                    String bkpLicense = GENESIS.API_LICENSE_SKIP;
                    GENESIS.API_LICENSE_SKIP = "Y";
                    // The company code is upper-cased. When it is empty, the queries carry no
                    // WHERE clause and bring back rows of every company.
                    String CO = GENESIS.CurrentProfile.CO.toUpperCase();
                    StringBuilder ErrorLOGs = new StringBuilder(), ResultLOGs = new StringBuilder();

                    //region "Branches"
                    curActivity.dlg.StatusView(true, "Importing <strong>Branches</strong>...");
                    StringBuilder sb = new StringBuilder();
                    sb.append("SELECT [CO], [Branch], [BRName], [ShortName], [BRBusAddress1], [BRBusAddress2], [BRBusAddress3], [BRBusAddress4], [BREmail], [BRTel], [BRRegNo], [BRVATNo], [BRFax] ");
                    sb.append(" FROM [SysBranch] WITH(NOLOCK) ");
                    if (!CO.isEmpty()) {
                        sb.append(" WHERE [CO]=").append(Utils.QuotedStr(CO)).append(" ");
                    }
                    // A null response adds nothing to either log. A CODE other than "0" adds the
                    // server's MESSAGE to ErrorLOGs. A RESULT that is not an array is passed over
                    // silently.
                    JsonObject myResponse = GENESIS.connection.GetSQLResultJson(sb.toString(), "T");
                    if (myResponse != null) {
                        if (Utils.JSON_String(myResponse, "CODE").equalsIgnoreCase("0")) {
                            if (myResponse.get("RESULT") instanceof JsonArray) {
                                JsonArray myJSONOBJ = myResponse.getAsJsonArray("RESULT");
                                for (int i = 0; i < myJSONOBJ.size(); i++) {
                                    JsonObject c = myJSONOBJ.get(i).getAsJsonObject();
                                    if (c != null) {
                                        SysBranch obj = new SysBranch();
                                        obj.CO = Utils.JSON_String(c, "CO");
                                        obj.Branch = Utils.JSON_String(c, "Branch");
                                        obj.BRName = Utils.JSON_String(c, "BRName");
                                        obj.ShortName = Utils.JSON_String(c, "ShortName");
                                        obj.BRBusAddress1 = Utils.JSON_String(c, "BRBusAddress1");
                                        obj.BRBusAddress2 = Utils.JSON_String(c, "BRBusAddress2");
                                        obj.BRBusAddress3 = Utils.JSON_String(c, "BRBusAddress3");
                                        obj.BRBusAddress4 = Utils.JSON_String(c, "BRBusAddress4");
                                        obj.BREmail = Utils.JSON_String(c, "BREmail");
                                        obj.BRTel = Utils.JSON_String(c, "BRTel");
                                        obj.BRRegNo = Utils.JSON_String(c, "BRRegNo");
                                        obj.BRVATNo = Utils.JSON_String(c, "BRVATNo");
                                        obj.BRFax = Utils.JSON_String(c, "BRFax");
                                        // Rows without a branch code are skipped, and rows without
                                        // a company take CO. A failed updateSysBranch logs the
                                        // branch name and code, and the loop carries on with the
                                        // next row.
                                        if (!obj.Branch.isEmpty()) {
                                            if (obj.CO.isEmpty()) {
                                                obj.CO = CO;
                                            }
                                            if (!myDB.updateSysBranch(obj)) {
                                                ErrorLOGs.append("Failed Local Save <strong>").append(obj.BRName).append("(").append(obj.Branch).append(")</strong>!<br/>");
                                            }
                                        }
                                    }
                                }
                                // The count is the number of rows returned, skipped ones included.
                                // For example, 5 rows with one lacking a Branch report "Branches 5
                                // Imported!" while 4 are saved.
                                ResultLOGs.append("Branches <strong>").append(myJSONOBJ.size()).append("</strong> Imported!<br/>");
                            }
                        } else {
                            ErrorLOGs.append(Utils.JSON_String(myResponse, "MESSAGE"));
                        }
                    }
                    //endregion

                    //region "Branch Shares"
                    curActivity.dlg.StatusView(true, "Importing <strong>Branch Shares</strong>...");
                    sb = new StringBuilder();
                    sb.append("SELECT [CO], [BRANCH], [SHSTK], [SHCRD], [SHDEB], [SHGLG], [SHPUR], [SHVIP] ");
                    sb.append(" FROM [SYSBRSHARE] WITH(NOLOCK) ");
                    if (!CO.isEmpty()) {
                        sb.append(" WHERE [CO]=").append(Utils.QuotedStr(CO)).append(" ");
                    }
                    // The share table is read the same way, keyed by BRANCH. Its import goes ahead
                    // even when the branch import logged errors.
                    myResponse = GENESIS.connection.GetSQLResultJson(sb.toString(), "T");
                    if (myResponse != null) {
                        if (Utils.JSON_String(myResponse, "CODE").equalsIgnoreCase("0")) {
                            if (myResponse.get("RESULT") instanceof JsonArray) {
                                JsonArray myJSONOBJ = myResponse.getAsJsonArray("RESULT");
                                for (int i = 0; i < myJSONOBJ.size(); i++) {
                                    JsonObject c = myJSONOBJ.get(i).getAsJsonObject();
                                    if (c != null) {
                                        SYSBRSHARE obj = new SYSBRSHARE();
                                        obj.CO = Utils.JSON_String(c, "CO");
                                        obj.BRANCH = Utils.JSON_String(c, "BRANCH");
                                        obj.SHSTK = Utils.JSON_String(c, "SHSTK");
                                        obj.SHCRD = Utils.JSON_String(c, "SHCRD");
                                        obj.SHDEB = Utils.JSON_String(c, "SHDEB");
                                        obj.SHGLG = Utils.JSON_String(c, "SHGLG");
                                        obj.SHPUR = Utils.JSON_String(c, "SHPUR");
                                        obj.SHVIP = Utils.JSON_String(c, "SHVIP");
                                        if (!obj.BRANCH.isEmpty()) {
                                            if (obj.CO.isEmpty()) {
                                                obj.CO = CO;
                                            }
                                            if (!myDB.updateSysBrShare(obj)) {
                                                ErrorLOGs.append("Failed Local Save <strong>Share (").append(obj.BRANCH).append(")</strong>!<br/>");
                                            }
                                        }
                                    }
                                }
                                ResultLOGs.append("Branch Shares <strong>").append(myJSONOBJ.size()).append("</strong> Imported!<br/>");
                            }
                        } else {
                            ErrorLOGs.append(Utils.JSON_String(myResponse, "MESSAGE"));
                        }
                    }
                    //endregion
                    GENESIS.API_LICENSE_SKIP = bkpLicense;

                    // Any logged error turns the whole result into "X" showing only the errors,
                    // even if other rows were saved. With no errors and nothing counted, the
                    // message says nothing was found.
                    if (ErrorLOGs.toString().isEmpty()) {
                        P.put(0, "0");
                        P.put(1, ResultLOGs.toString().isEmpty() ? "Done, Noting Found To Imported" : ResultLOGs.toString());
                    } else {
                        P.put(0, "X");
                        P.put(1, ErrorLOGs.toString());
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                    // Any exception, including a failed server call, ends the job with code E-0006
                    // and the exception message.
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
                                // After a success dialog the list is reloaded from page 1, whether
                                // the dialog closes or fails. An error result leaves the list as
                                // it was.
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

    private boolean hasFilePermission() {
        // From Android 11 (VERSION_CODES.R) no runtime check is made; below that,
        // WRITE_EXTERNAL_STORAGE must already be granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || ContextCompat.checkSelfPermission(curActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes the company's branches matching the search (at most 1000) to a CSV file in the exports
     * folder and opens that folder.
     */
    void actExportCSVRecord() {
        CloseActions();
        try {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            // Without permission, both storage permissions are requested with request code 1 and
            // the method returns without exporting.
            if (!hasFilePermission()) {
                Toast.makeText(curActivity, "[FILE] Permission Required", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(curActivity, permissions, 1);
                return;
            }

            curActivity.dlg.StatusView(true, "Please wait...");
            Observable.fromCallable(() -> {
                SparseArray<String> P = new SparseArray<>();
                try {
                    // Filters by the current company and the search text and writes at most 1000
                    // rows. The returned array replaces P, and P is filled here only if the call
                    // throws.
                    P = myDB.exportSysBranchesToCSV(GENESIS.CurrentProfile.CO, query, 1000);
                } catch (Exception e) {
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
                                // After a successful export, the exports folder opens when the
                                // dialog closes or if the dialog fails.
                                if (Code.equalsIgnoreCase("0")) {
                                    curActivity.dlg.SuccessDialog(Message, new DialogUtils.DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            Utils.OpenFolder(curActivity, GENESIS.EXPORTS_DIR.getAbsolutePath());
                                        }

                                        @Override
                                        public void onError(Throwable T) {
                                            Utils.OpenFolder(curActivity, GENESIS.EXPORTS_DIR.getAbsolutePath());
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
     * Asks for the code of a new branch of the current company and opens the store screen on it.
     * A code the company already has is refused.
     */
    void NewItem() {
        CloseActions();
        try {
            GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_input);

            TextView txtTitle = dialog.findViewById(R.id.title);
            TextView message = dialog.findViewById(R.id.message);
            TextInputLayout vwInput = dialog.findViewById(R.id.vwInput);
            final TextInputEditText txtInput = dialog.findViewById(R.id.txtInput);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            Button button = dialog.findViewById(R.id.button);

            message.setVisibility(View.GONE);
            vwInput.setHint("Branch Code");
            btnClose.setOnClickListener(v -> dialog.dismiss());
            button.setOnClickListener(v -> {
                // The code is trimmed and upper-cased. An empty or already used code shows an
                // error and leaves the input dialog open for another try.
                String code = Objects.requireNonNull(txtInput.getText()).toString().trim().toUpperCase();
                if (code.isEmpty()) {
                    curActivity.dlg.ErrorDialog("Branch Code Is Required!");
                    return;
                }
                // Duplicates are checked only within the current profile's company.
                if (myDB.getSysBranch(GENESIS.CurrentProfile.CO, code) != null) {
                    curActivity.dlg.ErrorDialog("Branch <strong>" + code + "</strong> Already Exists!");
                    return;
                }
                dialog.dismiss();
                // Only CO and Branch are filled; the other fields keep whatever new SysBranch()
                // gives them.
                SysBranch branch = new SysBranch();
                branch.CO = GENESIS.CurrentProfile.CO;
                branch.Branch = code;
                EditItem(branch);
            });
            txtTitle.setText(Utils.fromHtml("New Branch"));
            dialog.show();
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    void EditItem(SysBranch obj) {
        try {
            Intent intent = new Intent(curActivity, MyStoreActivity.class);
            // The branch is sent as the BRANCH extra, so SysBranch must be Serializable or
            // Parcelable for putExtra to accept it. launchActivity reloads last_page when the
            // screen closes, whatever result it returns.
            intent.putExtra("BRANCH", obj);
            launchActivity.launch(intent);
        } catch (Exception e) {
            Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void ShowRecords(boolean hasRecords) {
        // Unlike the meter list, this also returns focus to the search box after every load.
        binding.txtEmpty.setText(Utils.fromHtml("No branches found!!"));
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
    private void ShowPagination(int PAGE_NUM, List<SysBranch> results) {
        LinearLayout vwPager = binding.pagePager;
        // The counts come from the search RefreshMethod just ran, so this must follow it. With
        // TOTAL_PAGES 5 and page 3 the row is "<<", "2", "3", "4", ">>". On page 1 it is "1", "2",
        // ">>". On page 4 it is "<<", "3", "4", "5", ">>", where the next page and the last page
        // are both 5.
        if (myDB.TOTAL_PAGES > 0) {
            binding.txtFooter.setText(Utils.fromHtml("<b>" + myDB.PAGE_NUM + "/" + myDB.TOTAL_PAGES + "</b>"));
            vwPager.removeAllViews();
            LinearLayout.LayoutParams buttonpage = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonpage.setMargins(5, 5, 5, 5);
            // A single page gets the "1/1" footer but no buttons, and a page number beyond
            // TOTAL_PAGES leaves the row empty.
            if (myDB.TOTAL_PAGES != 1 && PAGE_NUM <= myDB.TOTAL_PAGES) {
                if (PAGE_NUM > 1) {
                    vwPager.addView(PageButton(buttonpage, 1, "<<", "First Page"));
                    vwPager.addView(PageButton(buttonpage, PAGE_NUM - 1, String.valueOf(PAGE_NUM - 1), "Page " + (PAGE_NUM - 1)));
                }
                // The current page uses the accent style and has no click listener.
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
            // With no page count, the footer shows the number of rows loaded instead, e.g.
            // "Records 3".
            binding.txtFooter.setText(Utils.fromHtml("Records <b>" + results.size() + "</b>"));
            vwPager.removeAllViews();
        }
    }

    private Button PageButton(LinearLayout.LayoutParams params, int page, String label, String hint) {
        Button btnPages = new Button(curActivity);
        btnPages.setLayoutParams(params);
        btnPages.setTag(page);
        btnPages.setText(label);
        btnPages.setHint(hint);
        // The page number set as the tag is unboxed from its Integer on click.
        btnPages.setOnClickListener(v -> RefreshMethod((int) v.getTag()));
        return btnPages;
    }

    private void RefreshMethod(int PAGE_NO) {
        last_page = PAGE_NO;
        curActivity.dlg.StatusView(true, "Loading Records...");
        // Searches only the current profile's company. Any exception, including a missing profile,
        // gives an empty list and so shows the empty state instead of an error.
        Observable.fromCallable(() -> {
            try {
                return myDB.searchSysBranches(GENESIS.CurrentProfile.CO, query, PAGE_NO, page_max);
            } catch (Exception e) {
                e.fillInStackTrace();
                return new ArrayList<SysBranch>();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SysBranch>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<SysBranch> results) {
                        curActivity.dlg.StatusView(false, "");
                        try {
                            ShowPagination(PAGE_NO, results);
                            // The card title is the bold branch code followed by its name, the
                            // body comes from Details, and a tap opens the branch through
                            // EditItem.
                            objAdapter = new ItemCardAdapter<>(results, item -> "<b>" + item.Branch + "</b> - " + item.BRName, BranchesFragment::Details, obj -> EditItem(obj), false);
                            binding.lstEvents.setAdapter(objAdapter);
                            ShowRecords(!results.isEmpty());
                        } catch (Exception e) {
                            // A failure while building the list hides it, shows the empty state
                            // and reports the message.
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
        binding = FragmentBranchesBinding.inflate(inflater, container, false);
        View T = binding.getRoot();
        // Without a MyAppActivity host only the bare layout is returned: nothing is wired and myDB
        // stays null, so the close in onDestroy fails inside its try.
        curActivity = (MyAppActivity) getActivity();
        if (curActivity != null) {
            // The title must be set before loadHeader_Controls, which reads it back for the
            // header.
            curActivity.setTitle("Stores");
            curActivity.dlg = new DialogUtils(curActivity);
            myDB = new hubDB(curActivity);
            // When GENESIS asks for it, parameters are reloaded before loadMain_Controls triggers
            // the first search.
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
            // Releases the database opened in onCreateView; any failure is swallowed.
            myDB.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /** A branch's card body: its address on one line, then phone and e-mail. */
    static String Details(SysBranch item) {
        // Blank address lines are dropped, and kept ones are trimmed and joined with commas: "12
        // Main St", "", " Town ", "" give "12 Main St, Town". Tel and e-mail are each added on
        // their own line, untrimmed, only when not empty.
        StringBuilder body = new StringBuilder();
        for (String line : new String[]{item.BRBusAddress1, item.BRBusAddress2, item.BRBusAddress3, item.BRBusAddress4}) {
            if (!line.trim().isEmpty()) {
                if (body.length() > 0) body.append(", ");
                body.append(line.trim());
            }
        }
        if (!item.BRTel.isEmpty()) body.append("<br/>Tel: <b>").append(item.BRTel).append("</b>");
        if (!item.BREmail.isEmpty()) body.append("<br/>Email: <b>").append(item.BREmail).append("</b>");
        return body.toString();
    }
}
