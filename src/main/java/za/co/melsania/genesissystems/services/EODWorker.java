/*
 * Runs the end-of-day housekeeping as a WorkManager job that shares the static GENESIS state with
 * the other workers. The constructor creates four database helpers. doWork calls RunTrigger and
 * then RefreshActivity unless the job was already stopped. RunTrigger initialises GENESIS when
 * needed, runs server-side fixes and the audit upload under the GENESIS.class lock, refreshes
 * settings and version notes, prunes and sums local tables, settles Blue Label stock rows and
 * pings the shop server. CloseAllDB closes the helpers at the end of RunTrigger, when the job is
 * stopped and on finalisation.
 */
package za.co.melsania.genesissystems.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.ServiceTask;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.BlueMeterStock;
import za.co.melsania.genesissystems.model.BlueStock;

public class EODWorker extends Worker {
    private Context mContext;
    private LOCAL_SESSION session;
    private hubDB myDB;
    private stockDB STKDB;
    private documentDB DOCDB;
    private accountDB ACCDB;
    /**
     * RunTrigger uploads the audit through this task, and RefreshActivity later reads its REFRESH
     * flag.
     */
    ServiceTask svrTask;

    /**
     * Each helper is closed in its own try block, so one failing close does not stop the others.
     * The fields stay set, so the same instances remain referenced after closing.
     */
    void CloseAllDB() {
        try {
            if (ACCDB != null) {
                ACCDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        try {
            if (myDB != null) {
                myDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        try {
            if (STKDB != null) {
                STKDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        try {
            if (DOCDB != null) {
                DOCDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    void RunTrigger() {
        try {
            Log.i("GENESIS-SYSTEMS", "START: EOD[" + GENESIS.DTO.format(new Date()) + "]");

            // GENESIS is initialised when it reports that a restart is needed or has no connection
            // yet. The check below then decides whether any further step runs.
            if(GENESIS.NeedsRestart() || GENESIS.connection == null) {GENESIS.ini(mContext, session.APP_ID, session.APP_MODULE);}

            if (GENESIS.connection != null) {
                CloseAllDB();

                myDB.deleteAppTriggerOldSuccess(2);

                // Old licenses are released only when a profile is loaded. The value 15 is passed
                // through unchanged.
                if(GENESIS.CurrentProfile != null ){
                    GENESIS.connection.ReleaseLicenseOld(GENESIS.CurrentProfile,15);
                }

                // Saves the global license-skip flag and user code, then forces the skip flag to
                // "Y" and uses the fallback user "T" when none is set. Both are put back after the
                // audit upload, so the rest of the app sees its own values again. The workers share
                // one lock, so their sections never overlap.
                synchronized (GENESIS.class) {
                String API_LICENSE = GENESIS.API_LICENSE_SKIP;
                GENESIS.API_LICENSE_SKIP = "Y";
                String USER = GENESIS.CURRENT_USERCODE;
                if (USER.isEmpty()) {
                    GENESIS.CURRENT_USERCODE = "T";
                }

                GENESIS.connection.FixDBIssues();
                GENESIS.connection.REMOVE_DUPLICATE_TXANS("DEB");
                GENESIS.connection.REMOVE_DUPLICATE_TXANS("CRD");
                GENESIS.connection.REMOVE_DUPLICATE_TXANS("STK");

                svrTask.UploadSysAudit();

                GENESIS.API_LICENSE_SKIP = API_LICENSE;
                GENESIS.CURRENT_USERCODE = USER;
                }

                // Stores the current timestamp in SYS parameter 17, then reloads
                // GENESIS.SYSTEM_SETTINGS so the in-memory settings include the value just
                // written.
                myDB.updateAppParam("SYS", "SYS", 17, GENESIS.DTO.format(new Date()));
                GENESIS.SYSTEM_SETTINGS = myDB.getAppParamArray("SYS", "SYS");

                // Takes the entry at 2 of the CheckVersion reply as a string. CheckVersionNotes
                // receives it together with the last stored note line for the app.
                String VER = Utils.Number_Map_String(GENESIS.connection.CheckVersion(myDB, GENESIS.CURRENT_APPID),2);
                int VER_LINE = myDB.lastAppNotes_LINE(GENESIS.CURRENT_APPID);
                GENESIS.connection.CheckVersionNotes(myDB, GENESIS.CURRENT_APPID, VER, VER_LINE);

                GENESIS.connection.CheckGenChatShops(myDB, GENESIS.CurrentProfile.ServerCode);

                // Pruning and summing share one try block. The first failure skips the remaining
                // steps of this block, but the Blue Label pass below still runs.
                try {
                    myDB.deleteAppLogs_InDays(7);
                    myDB.deleteAppNotifications_InDays(7);
                    myDB.deleteAPILogs_InDays(7);
                    myDB.deleteSysParams_Duplicates(GENESIS.CurrentProfile.CO);

                    STKDB.deleteSTKMasters_Duplicates(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH);
                    // The summing calls get 7, the same value the log deletions above receive.
                    STKDB.sumSTKTxan(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, 7);
                    ACCDB.sumCRDTxans(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, 7);
                    ACCDB.sumDEBTxans(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, 7);
                    ACCDB.sumVIPTxans(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, 7);
                    DOCDB.sumGLGAccTxans(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, 7);

                    STKDB.deleteSTKDailyStats_Days(7);
                    STKDB.deleteSTKKitSales_Days(7);

                    // Order and document headers, parked documents, vouchers, VIP documents and
                    // payouts are given 60 instead of 7.
                    DOCDB.deleteORDHeader_Days(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, 60);
                    DOCDB.deleteDOCHeader_Days(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, 60);
                    DOCDB.deleteParkDOCHeader_Days(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, 60);

                    DOCDB.deletePOSVoucher_Days(GENESIS.CurrentProfile.CO, 60);
                    DOCDB.deletePOSVIPDocs_Days(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, 60);
                    DOCDB.deletePOSPayouts_Days(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, 60);

                } catch (Exception e) {
                    e.fillInStackTrace();
                }

                try {
                    // Loads the meter rows with 7 and empty filter arguments, then settles them
                    // one at a time.
                    List<BlueMeterStock> BLUE_METER_UNPAID = myDB.searchBlueMeterStocks_InDays(7, "", 0, 0);

                    for (BlueMeterStock blue : BLUE_METER_UNPAID) {
                        // A paid row needs no cancellation and is simply removed locally.
                        if (blue.PAID.equalsIgnoreCase("Y")) {
                            myDB.deleteBlueMeterStock(blue.RecID);
                            continue;
                        }

                        // An unpaid row is cancelled on the server by TransRef. The row is deleted
                        // only when the reply's entry at 0 reads "0", so a failed cancel leaves
                        // the row for the next run.
                        SparseArray<String> BLUE_CANCEL = GENESIS.connection.CancelBlueLabelMeter(blue.TransRef);
                        if (Utils.Number_Map_String(BLUE_CANCEL, 0).equalsIgnoreCase("0")) {
                            myDB.deleteBlueMeterStock(blue.RecID);
                        }
                    }

                    List<BlueStock> BLUE_UNPAID = myDB.searchBlueStocks_InDays(7, "", 0, 0);

                    for (BlueStock blue : BLUE_UNPAID) {
                        if (blue.PAID.equalsIgnoreCase("Y")) {
                            myDB.deleteBlueStock(blue.RecID);
                            continue;
                        }

                        // Vouchers are cancelled with both TransRef and Reference and follow the
                        // same "0" rule as meters.
                        SparseArray<String> BLUE_CANCEL = GENESIS.connection.CancelBlueLabelVoucher(blue.TransRef, blue.Reference);
                        if (Utils.Number_Map_String(BLUE_CANCEL, 0).equalsIgnoreCase("0")) {
                            myDB.deleteBlueStock(blue.RecID);
                        }
                    }
                } catch (Exception e) {
                    // One exception here abandons the remaining rows of both lists.
                    e.fillInStackTrace();
                }

                //SHOP PING
                GENESIS.connection.UpdateShopDeviceEOD(GENESIS.DTO.format(new Date()), GENESIS.CurrentProfile.S2SCODE);

                Log.i("GENESIS-SYSTEMS", "DONE: EOD[" + GENESIS.DTO.format(new Date()) + "]");
            } else {
                Log.e("GENESIS-SYSTEMS", "NO CONNECTION");
            }
        } catch (Throwable e) {
            Log.e("GENESIS-SYSTEMS", Objects.requireNonNull(e.getMessage()));
        } finally {
            // The helpers are closed whether the run finished, found no connection or failed.
            CloseAllDB();
        }
    }

    void RefreshActivity() {
        try {
            // The "server_trigger" action is broadcast with REFRESH true and the current timestamp
            // only when svrTask has REFRESH set. Otherwise the method only logs.
            if (svrTask.REFRESH) {
                Intent I = new Intent("server_trigger");
                I.putExtra("REFRESH", true);
                I.putExtra("DTO", GENESIS.DTO.format(new Date()));
                mContext.sendBroadcast(I);
                Log.i("GENESIS-SYSTEMS", "REFRESH: Server POST[" + GENESIS.DTO.format(new Date()) + "]");
            } else {
                Log.i("GENESIS-SYSTEMS", "REFRESH: [NOT NEEDED] Server");
            }

        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * WorkManager builds a new instance for each run, so the fields start null. CloseAllDB is a
     * no-op here, and each helper is created once.
     */
    public EODWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        try {
            mContext = context;
            session = new LOCAL_SESSION(mContext);
            svrTask = new ServiceTask(mContext);

            CloseAllDB();
            if (myDB == null) {myDB = new hubDB(context);}
            if (STKDB == null) {STKDB = new stockDB(mContext);}
            if (DOCDB == null) {DOCDB = new documentDB(mContext);}
            if (ACCDB == null) {ACCDB = new accountDB(mContext);}
        } catch (Exception e) {
            e.fillInStackTrace();
            CloseAllDB();
        }
    }

    /**
     * The work runs on the worker's background thread; a failure that escapes it asks for a retry,
     * otherwise success is returned once RunTrigger has ended.
     */
    @NonNull
    @SuppressLint("RestrictedApi")
    @Override
    public Result doWork() {
        try {
            // A job stopped before it begins skips both steps and still reports success.
            if (!isStopped()) {
                RunTrigger();
                RefreshActivity();
            }
        } catch (Throwable e) {
            e.fillInStackTrace();
            return Result.retry();
        }

        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Closes the helpers when WorkManager stops the job. The log line marks the end of the
        // run.
        CloseAllDB();
        Log.i("GENESIS-SYSTEMS", "END: EOD");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the helpers again when the worker is garbage-collected.
        CloseAllDB();
    }
}
