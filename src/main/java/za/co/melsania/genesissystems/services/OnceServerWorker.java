/*
 * Runs a single local and server trigger pass as a WorkManager job, then broadcasts a refresh when
 * the ServiceTask asks for one. RunTrigger initialises GENESIS if needed and runs both triggers
 * under the GENESIS.class lock with overridden license and user values. It then writes the run
 * time into the SYS settings and reloads them. The one hub database helper is closed in finally,
 * when the job is stopped and on finalisation.
 */
package za.co.melsania.genesissystems.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Date;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.ServiceTask;
import za.co.melsania.genesissystems.control.db.hubDB;

public class OnceServerWorker extends Worker {

    private Context mContext;
    private LOCAL_SESSION session;
    private hubDB myDB;
    /**
     * RunTrigger runs both triggers on this task, and RefreshActivity then reads its REFRESH flag.
     */
    ServiceTask svrTask;

    void RunTrigger() {
        try {
            Log.i("GENESIS-SYSTEMS", "START: Server Check Once[" + GENESIS.DTO.format(new Date()) + "]");

            // Initialises GENESIS when a restart is flagged or no connection exists. If there is
            // still no connection afterwards, only an error is logged.
            if(GENESIS.NeedsRestart() || GENESIS.connection == null) {GENESIS.ini(mContext, session.APP_ID, session.APP_MODULE);}

            if (GENESIS.connection != null) {
                CloseAllDB();

                myDB.deleteAppTriggerOldSuccess(2);

                // The license-skip flag and user code are overridden only for the trigger calls
                // and restored straight after them. The fallback user "T" is used when none is
                // set. The workers share one lock, so their sections never overlap.
                synchronized (GENESIS.class) {
                String API_LICENSE = GENESIS.API_LICENSE_SKIP;
                GENESIS.API_LICENSE_SKIP = "Y";
                String USER = GENESIS.CURRENT_USERCODE;
                if (USER.isEmpty()) {
                    GENESIS.CURRENT_USERCODE = "T";
                }

                svrTask.RunLocalTrigger();
                svrTask.RunServerTrigger();

                GENESIS.API_LICENSE_SKIP = API_LICENSE;
                GENESIS.CURRENT_USERCODE = USER;
                }

                // Records the run time in SYS parameter 17 and reloads GENESIS.SYSTEM_SETTINGS
                // from the stored values.
                myDB.updateAppParam("SYS", "SYS", 17, GENESIS.DTO.format(new Date()));
                GENESIS.SYSTEM_SETTINGS = myDB.getAppParamArray("SYS", "SYS");

                Log.i("GENESIS-SYSTEMS", "DONE: Server Check Once [" + GENESIS.DTO.format(new Date()) + "]");
            } else {
                Log.e("GENESIS-SYSTEMS", "NO CONNECTION");
            }
        } catch (Exception t) {
            Log.e("GENESIS-SYSTEMS", Objects.requireNonNull(t.getMessage()));
            // Unlike the other workers, this one reinitialises GENESIS after a failure, before
            // finally closes the database.
            GENESIS.ini(mContext, session.APP_ID, session.APP_MODULE);
        } finally {
            CloseAllDB();
        }
    }

    void RefreshActivity() {
        try {
            // The "server_trigger" broadcast is sent only when REFRESH is set. Its extras carry
            // true and the current timestamp.
            if (svrTask.REFRESH) {
                Intent I = new Intent("server_trigger");
                I.putExtra("REFRESH", true);
                I.putExtra("DTO", GENESIS.DTO.format(new Date()));
                mContext.sendBroadcast(I);
                Log.i("GENESIS-SYSTEMS", "REFRESH: Server POST[" + GENESIS.DTO.format(new Date()) + "]");
            } else {
                Log.i("GENESIS-SYSTEMS", "REFRESH: [NOT NEEDED] Server");
            }

        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Only the hub helper belongs to this worker. Its field stays set after closing.
     */
    void CloseAllDB() {
        try {
            if (myDB != null) {
                myDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    public OnceServerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        try {
            mContext = context;
            session = new LOCAL_SESSION(mContext);
            svrTask = new ServiceTask(mContext);

            // In a fresh instance the field is still null, so this close does nothing and the
            // helper is created once.
            CloseAllDB();
            if (myDB == null) {
                myDB = new hubDB(context);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            CloseAllDB();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // The triggers run on the worker's background thread, and the result is returned once
        // they finish.
        try {
            // A job stopped before it begins skips both steps and still returns success.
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
        CloseAllDB();
        Log.i("GENESIS-SYSTEMS", "END: ONCE Server Check");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        CloseAllDB();
    }
}
