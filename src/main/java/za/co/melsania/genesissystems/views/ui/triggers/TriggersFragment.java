/*
 * Screen for viewing and managing stored app triggers, filtered by a status picked from a spinner.
 * onCreateView builds the database helpers and session, then wires the header, the empty-state
 * view and the main controls; every change to the data (run all, reset, delete, status edit, swipe
 * refresh, spinner change) ends by calling DisplayResults, which re-queries hubDB and swaps in a
 * fresh adapter. Running all triggers is done on an RxJava io thread with a status overlay, and
 * the outcome comes back on the main thread as a code/message SparseArray. onDestroy closes each
 * database helper on its own.
 */
package za.co.melsania.genesissystems.views.ui.triggers;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.ServiceTask;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.AppTrigger;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.RecyclerTriggersAdapter;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

public class TriggersFragment extends Fragment {
    /**
     * Session whose APP_ID and APP_MODULE are passed to GENESIS.ini when the run-all action finds
     * that a restart is needed.
     */
    private LOCAL_SESSION mSession;
    private RecyclerView listDoc;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Spinner spStatus;
    /**
     * Hosting activity cast to MyAppActivity; its dlg field shows the status overlay and error
     * dialogs for the run-all action, and it is the context for the helpers and dialogs.
     */
    private MyAppActivity curActivity;

    /**
     * Opened in onCreateView and closed in onDestroy; nothing else in this screen reads them.
     */
    private accountDB ACCDB;
    private documentDB DOCDB;
    private stockDB STKDB;

    private View vwEmpty;
    private TextView txtEmpty;
    /**
     * Floating action menu holding all of the bulk run, reset and remove buttons; CloseActions
     * collapses it before each action runs.
     */
    private FloatingActionMenu vwActions;

    /**
     * Dialog helper used by the trigger row actions, kept apart from curActivity.dlg, which the
     * run-all path uses.
     */
    DialogUtils dlgUtils;

    /**
     * Trigger store that every query, update, reset and delete on this screen goes through.
     */
    hubDB myDB;
    /**
     * Runs the local and then the server triggers for the run-all action.
     */
    ServiceTask svrTask;

    /**
     * Leaves the screen by popping this fragment off the parent's back stack.
     */
    void Out()
    {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Sets the header text from the activity title, which onCreateView has already set to
     * "Triggers", and makes the power icon act as a back button.
     */
    void loadHeader_Controls(View view)
    {
        ImageView btnBack = view.findViewById(R.id.btnPower);
        TextView txtHeader = view.findViewById(R.id.txtHeader);

        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Out();
            }
        });
    }

    /**
     * Looks up the empty-state container and its text, which ShowRecords shows in place of the
     * list when a query returns no rows.
     */
    void loadEmpty_Controls(View view)
    {
        vwEmpty=view.findViewById(R.id.EmptyForm);
        txtEmpty=view.findViewById(R.id.txtEmpty);
    }

    /**
     * Collapses the action menu with animation so it is not left open over the refreshed list.
     */
    void CloseActions(){
        vwActions.close(true);
    }

    /**
     * Finds the list, the refresh layout, the status spinner and the action buttons, then attaches
     * their listeners. The whole setup sits in one try, so a missing view stops the wiring partway
     * and only a toast is shown.
     */
    void loadMain_Controls(View view){
        try{
            this.spStatus=view.findViewById(R.id.spStatus);
            this.listDoc=view.findViewById(R.id.lstEvents);

            this.swipeRefreshLayout=view.findViewById(R.id.swiperefresh);
            this.vwActions=view.findViewById(R.id.vwActions);

            FloatingActionButton vwActionResetAll = view.findViewById(R.id.subResetAll);
            FloatingActionButton vwActionResetErrors1 = view.findViewById(R.id.subResetError2);
            FloatingActionButton vwActionResetErrors2 = view.findViewById(R.id.subResetError5);

            FloatingActionButton vwActionRemoveErrors1 = view.findViewById(R.id.subRemoveError2);
            FloatingActionButton vwActionRemoveErrors2 = view.findViewById(R.id.subRemoveError5);

            FloatingActionButton vwActionRunAll = view.findViewById(R.id.subRunAll);
            FloatingActionButton vwActionRemoveSucc = view.findViewById(R.id.subRemoveSuccess);

            // Run-all action: shows a status overlay, runs both trigger sets off the main thread,
            // and reloads the list if they succeed.
            vwActionRunAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CloseActions();
                    curActivity.dlg.StatusView(true,"Running Trigger...");

                    // The callable always returns a map instead of throwing: key 0 holds the
                    // result code and key 1 the message, so failures come through onNext rather
                    // than onError.
                    Observable<SparseArray<String>> validate = Observable.fromCallable(() -> {
                        SparseArray<String> xChekResponse = new SparseArray<>();
                        try {

                            // Re-initialises GENESIS with this session's app id and module before
                            // the run when it reports that it needs a restart.
                            if (GENESIS.NeedsRestart()){
                                GENESIS.ini(curActivity,mSession.APP_ID,mSession.APP_MODULE);
                            }
                            // The license-skip flag and the current user code are global; they are
                            // saved here, set to "Y" and, if the user code is empty, to "T" for
                            // the run, and then put back after both trigger runs.
                            String BackUp_licenseSkip = GENESIS.API_LICENSE_SKIP;
                            GENESIS.API_LICENSE_SKIP = "Y";

                            String BackUp_currentUser =GENESIS.CURRENT_USERCODE;
                            if (GENESIS.CURRENT_USERCODE.isEmpty()) { GENESIS.CURRENT_USERCODE="T"; }
                            // Housekeeping before the run: old successful triggers go through
                            // deleteAppTriggerOldSuccess(2), and old licenses through
                            // ReleaseLicenseOld for the current profile with 30.
                            myDB.deleteAppTriggerOldSuccess(2);
                            GENESIS.connection.ReleaseLicenseOld(GENESIS.CurrentProfile,30);
                            // Local triggers run before the server triggers, on the same io
                            // thread, one after the other.
                            svrTask.RunLocalTrigger(); //RUN ALL LOCAL TRIGGERS

                            svrTask.RunServerTrigger(); //RUN ALL SERVER SIDE

                            GENESIS.API_LICENSE_SKIP = BackUp_licenseSkip;
                            GENESIS.CURRENT_USERCODE = BackUp_currentUser;

                            // Success result: code "0" with the message "Done".
                            xChekResponse.put(0,"0");
                            xChekResponse.put(1,"Done");

                        }
                        catch (Exception ex) {
                            ex.fillInStackTrace();

                            // Failure result: code "E-0006, the exception message under key 1, and
                            // an empty entry under key 2.
                            xChekResponse.put(0, "E-0006");
                            xChekResponse.put(1, ex.getMessage());
                            xChekResponse.put(2, "");
                        }
                        return xChekResponse;
                    });
                    // The work runs on the io scheduler and the result is delivered on the main
                    // thread, so the dialogs and DisplayResults run on the UI thread.
                    validate
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<SparseArray<String>>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }
                                @Override
                                public void onNext(SparseArray<String> validateResponse) {
                                    // The status overlay is hidden before the result is looked at,
                                    // so it is removed on both success and failure.
                                    curActivity.dlg.StatusView(false,"");
                                    try {
                                        // Reads the code and message by key. Only the code "0"
                                        // (matched without regard to case) refreshes the list; an
                                        // empty code or any other code shows the message in an
                                        // error dialog.
                                        String RetCode =Utils.Number_Map_String(validateResponse,0);
                                        String RtnMsg =Utils.Number_Map_String(validateResponse,1);
                                        if (!RetCode.isEmpty()) {
                                                if (RetCode.equalsIgnoreCase("0")) {
                                                    DisplayResults();
                                                } else {
                                                    curActivity.dlg.ErrorDialog(RtnMsg);
                                                }
                                        } else
                                        {
                                            curActivity.dlg.ErrorDialog(RtnMsg);
                                        }
                                    }
                                    catch (Exception ex) {
                                        curActivity.dlg.ErrorDialog(ex.getMessage());
                                    }
                                }
                                @Override
                                public void onError(Throwable e) {
                                    // Reached only if the stream itself fails; the overlay shown
                                    // at the start is not hidden on this path.
                                    curActivity.dlg.ErrorDialog(e.getMessage());
                                }
                                @Override
                                public void onComplete() {

                                }
                            });
                }
            });

            // Resets triggers in statuses "2" and "5" together, the union of the two single-status
            // reset buttons below.
            vwActionResetAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CloseActions();
                    myDB.resetAppTrigger(new String[]{"2","5"});
                    DisplayResults();
                }
            });

            // Resets only the triggers with status "2".
            vwActionResetErrors1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CloseActions();
                    myDB.resetAppTrigger(new String[]{"2"});
                    DisplayResults();
                }
            });

            // Resets only the triggers with status "5".
            vwActionResetErrors2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CloseActions();
                    myDB.resetAppTrigger(new String[]{"5"});
                    DisplayResults();
                }
            });

            // Deletes all triggers with status "2" and then reloads the list.
            vwActionRemoveErrors1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CloseActions();
                    myDB.deleteAppTrigger(new String[]{"2"});
                    DisplayResults();
                }
            });

            // Deletes all triggers with status "5" and then reloads the list.
            vwActionRemoveErrors2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CloseActions();
                    myDB.deleteAppTrigger(new String[]{"5"});
                    DisplayResults();
                }
            });

            // Deletes all triggers with status "9" and then reloads the list.
            vwActionRemoveSucc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CloseActions();
                        myDB.deleteAppTrigger(new String[]{"9"});
                        DisplayResults();
                    }
            });

            this.listDoc.setLayoutManager(new LinearLayoutManager(getContext()));
            this.listDoc.setItemAnimator(new DefaultItemAnimator());

            // DisplayResults reloads synchronously, so the refresh spinner is turned off at once
            // instead of waiting for a callback.
            this.swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            swipeRefreshLayout.setRefreshing(false);
                            DisplayResults();
                        }
                    }
            );

            // Each change of the status filter re-queries the list with the newly selected status.
            spStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    DisplayResults();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Nothing in onCreateView calls DisplayResults directly; the first load depends on the
            // spinner's selection callback.
            this.spStatus.setSelection(0);



        }
        catch (Exception ex)
    {
        ex.fillInStackTrace();
        Toast.makeText(getContext(),"Window Error: "+ex.getMessage(),Toast.LENGTH_LONG).show();
    }

    }

    /**
     * Shows either the trigger list or the empty-state view, never both; the empty text is reset
     * on every call.
     */
    private void ShowRecords(boolean bDisplay)
    {
        txtEmpty.setText(Utils.fromHtml("No Triggers Found!!"));

        if (bDisplay)
        {
            listDoc.setVisibility(View.VISIBLE);
            vwEmpty.setVisibility(View.GONE);
        }
        else
        {
            listDoc.setVisibility(View.GONE);
            vwEmpty.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Rebuilds the list for the selected status. The spinner text is passed through
     * Utils.StripCode to get the status used by the query, the newest rows come first, and a new
     * adapter replaces the old one each time. The row listeners capture this profileList, so a
     * position always indexes the list that built the adapter now on screen.
     */
    void DisplayResults()
    {
        String cs = Utils.StripCode(this.spStatus.getSelectedItem().toString());
        List<AppTrigger> profileList = myDB.getAppTriggers_SortByNew(cs);
        // create the recyclerView Adapter and set it to the recycler_view
        RecyclerTriggersAdapter mAdapter = new RecyclerTriggersAdapter(profileList);

        listDoc.setAdapter(mAdapter);

        // Row taps do nothing; only the edit and delete buttons act.
        mAdapter.setOnClickListner(new RecyclerTriggersAdapter.ClickListener() {
            @Override
            public void onItemClick(View v, int pos) {

            }

            @Override
            public void onEditClick(View v, int pos) {
                // Edit: opens a dialog that lists the trigger's details and lets the user pick a
                // new status.
                AppTrigger record = profileList.get(pos);
                try {
                    if (record!=null) {

                        final GenesisDialog dlg = new GenesisDialog(curActivity, Gravity.CENTER);
                        dlg.setContentView(R.layout.dialog_change_status);

                        TextView mTitle=dlg.findViewById(R.id.title);
                        Spinner mStatus=dlg.findViewById(R.id.spStatus);
                        TextView mMessage=dlg.findViewById(R.id.message);

                        StringBuilder DocInfo= new StringBuilder();

                        // Each optional field is added as a bold HTML line only when it is neither
                        // null nor empty, so blank fields are left out of the dialog.
                        if (record.TASK!=null) {
                            if (!record.TASK.isEmpty()){
                                DocInfo.append("Task: <b>").append(record.TASK).append("</b><br/>");
                            }
                        }

                        if (record.TASK_ACTION!=null) {
                            if (!record.TASK_ACTION.isEmpty()){
                                DocInfo.append("Task's Action: <b>").append(record.TASK_ACTION).append("</b><br/>");
                            }
                        }

                        if (record.TXTP!=null) {
                            if (!record.TXTP.isEmpty()){
                                DocInfo.append("TxTp: <b>").append(record.TXTP).append("</b><br/>");
                            }
                        }

                        if (record.DOCNO!=null) {
                            if (!record.DOCNO.isEmpty()){
                                DocInfo.append("Doc.No.: <b>").append(record.DOCNO).append("</b><br/>");
                            }
                        }

                        if (record.STOCKCODE!=null) {
                            if (!record.STOCKCODE.isEmpty()){
                                DocInfo.append("Code: <b>").append(record.STOCKCODE).append("</b><br/>");
                            }
                        }

                        if (record.LINKCODE!=null) {
                            if (!record.LINKCODE.isEmpty()){
                                DocInfo.append("Link Code: <b>").append(record.LINKCODE).append("</b><br/>");
                            }
                        }

                        if (record.PARAM_1!=null) {
                            if (!record.PARAM_1.isEmpty()){
                                DocInfo.append("Param #1: <b>").append(record.PARAM_1).append("</b><br/>");
                            }
                        }

                        if (record.PARAM_2!=null) {
                            if (!record.PARAM_2.isEmpty()){
                                DocInfo.append("Param #2: <b>").append(record.PARAM_2).append("</b><br/>");
                            }
                        }

                        if (record.PARAM_3!=null) {
                            if (!record.PARAM_3.isEmpty()){
                                DocInfo.append("Param #3: <b>").append(record.PARAM_3).append("</b><br/>");
                            }
                        }

                        if (record.PARAM_4!=null) {
                            if (!record.PARAM_4.isEmpty()){
                                DocInfo.append("Param #4: <b>").append(record.PARAM_4).append("</b><br/>");
                            }
                        }

                        if (record.PARAM_5!=null) {
                            if (!record.PARAM_5.isEmpty()){
                                DocInfo.append("Param #5: <b>").append(record.PARAM_5).append("</b><br/>");
                            }
                        }

                        // The request line is always added, even when its date, time or user is
                        // null.
                        DocInfo.append("Req.Time: <b>").append(record.REQ_DATE).append(" ").append(record.REQ_TIME).append(" By:").append(record.REQ_USER).append("</b><br/>");

                        // The response line appears only when RES_DATE is set; the time and user
                        // are added beside it without their own checks.
                        if (record.RES_DATE!=null) {
                            if (!record.RES_DATE.isEmpty()){
                                DocInfo.append("Resp.Time: <b>").append(record.RES_DATE).append(" ").append(record.RES_TIME).append(" By:").append(record.RES_USER).append("</b><br/>");
                            }
                        }

                        if (record.RES_MSG!=null) {
                            if (!record.RES_MSG.isEmpty()){
                                DocInfo.append("Resp.MSG: <b>").append(record.RES_MSG).append("</b><br/>");
                            }
                        }

                        ImageButton mClose=dlg.findViewById(R.id.btnClose);
                        mClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dlg.dismiss();
                            }
                        });

                        mMessage.setText(Utils.fromHtml(DocInfo.toString()));

                        Button btnOk= dlg.findViewById(R.id.button);

                        // Maps the stored status to a spinner position: "0" goes to 0, "2" to 2
                        // and "9" to 3, and any other value, such as "5", goes to 1. For example,
                        // a trigger with STATUS " 9 " is trimmed to "9" and opens with item 3
                        // selected. STATUS must not be null here, or the catch below shows an
                        // error.
                        String crStatus= record.STATUS.trim();

                        switch(crStatus){
                            case "0":
                                mStatus.setSelection(0);
                                break;
                            case "2":
                                mStatus.setSelection(2);
                                break;
                            case "9":
                                mStatus.setSelection(3);
                                break;
                            default:
                                mStatus.setSelection(1);
                        }

                        // Saving takes the status from the dialog spinner's text through
                        // StripCode, writes the record, reloads the list and then closes the
                        // dialog; on failure the dialog is closed after the error is shown.
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    record.STATUS = Utils.StripCode(mStatus.getSelectedItem().toString());
                                    myDB.updateAppTrigger(record);
                                    DisplayResults();
                                    dlg.dismiss();
                                }
                                catch(Exception ex)
                                {
                                    dlgUtils.ErrorDialog(ex.getMessage());
                                    dlg.dismiss();
                                }
                            }
                        });

                        // The title shows the record id, for example "Trigger: #12" for RecID 12.
                        mTitle.setText(Utils.fromHtml("Trigger: #" + record.RecID));
                        dlgUtils.StatusView(false,"");
                        dlg.show();
                        // Asks for the keyboard on the status spinner once the dialog reports it
                        // is shown.
                        dlg.setOnShowListener(dialog -> {
                            Utils.showKeyboardFrom(curActivity, mStatus);
                        });


                    }
                    else
                    {
                        dlgUtils.StatusView(false,"");
                    }
                }
                catch (Exception ex){
                    dlgUtils.StatusView(false,"");
                    dlgUtils.ErrorDialog(ex.getMessage());
                }

            }

            // Delete: removes the one trigger by RecID and reloads; errors are shown through
            // dlgUtils.
            @Override
            public void onDeleteClick(View v, int pos) {
                AppTrigger record = profileList.get(pos);
                try {
                    if (record!=null) {
                        myDB.deleteAppTrigger(record.RecID);
                        DisplayResults();
                    }
                    else
                    {
                        dlgUtils.StatusView(false,"");
                    }
                }
                catch (Exception ex){
                    dlgUtils.StatusView(false,"");
                    dlgUtils.ErrorDialog(ex.getMessage());
                }
            }
        });
        // The visibility is updated after the adapter is set, based on whether the query returned
        // any rows.
        ShowRecords(!profileList.isEmpty());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, then, if the host activity is present, sets the title, creates the
     * helpers and wires the controls. If there is no activity, only a toast is shown and the
     * unwired view is returned, with the helper fields left null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View  rootView = inflater.inflate(R.layout.fragment_triggers, container, false);
        curActivity = (MyAppActivity) getActivity();
        if (curActivity!=null)
        {
            curActivity.setTitle("Triggers");
            dlgUtils=new DialogUtils(curActivity);
            myDB = new hubDB(curActivity);
            mSession=new LOCAL_SESSION(curActivity);

            svrTask = new ServiceTask(curActivity);
            myDB = new hubDB(curActivity);
            DOCDB = new documentDB(curActivity);
            STKDB = new stockDB(curActivity);
            ACCDB = new accountDB(curActivity);

            loadHeader_Controls(rootView);
            loadEmpty_Controls(rootView);
            loadMain_Controls(rootView);

            return rootView;
        }
        else
        {
            Toast.makeText(getContext(),"Invalid Parent Activity",Toast.LENGTH_LONG).show();
            return rootView;
        }
    }

    /**
     * Closes each database helper in its own try, so a failure, including a null helper when setup
     * was skipped, does not stop the rest from being closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try{
            DOCDB.close();
        }catch (Exception e)
        {
            e.fillInStackTrace();
        }

        try{
            myDB.close();
        }catch (Exception e)
        {
            e.fillInStackTrace();
        }
        try{
            STKDB.close();
        }catch (Exception e)
        {
            e.fillInStackTrace();
        }

        try{
            ACCDB.close();
        }catch (Exception e)
        {
            e.fillInStackTrace();
        }

    }
}
