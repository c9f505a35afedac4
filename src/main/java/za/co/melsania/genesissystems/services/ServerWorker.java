/*
 * Runs the periodic server check as a WorkManager job. The check covers local and server triggers,
 * a PARK_GRV_3RD_PARTY call for S2S profiles, a settings timestamp and a version check. RunTrigger
 * does this work with GENESIS initialised when needed, holding the license and user overrides
 * under the GENESIS.class lock. RefreshActivity then broadcasts a refresh if the ServiceTask flags
 * one. The one hub database helper is closed after the run, when the job is stopped and on
 * finalisation.
 */
package za.co.melsania.genesissystems.services;

import android.annotation.SuppressLint;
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

public class ServerWorker extends Worker {
    private Context mContext;
    private LOCAL_SESSION session;
    private hubDB myDB;
    /**
     * RunTrigger runs the triggers on this task, and RefreshActivity reads its REFRESH flag after
     * them.
     */
    ServiceTask svrTask;

    void CloseAllDB() {
        try {
            if (myDB != null) {
                myDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    void RunTrigger() {
        try {
            Log.i("GENESIS-SYSTEMS", "START: Server Check[" + GENESIS.DTO.format(new Date()) + "]");

            // Reinitialises GENESIS when a restart is flagged or no connection exists. If there is
            // still no connection afterwards, only an error is logged.
            if(GENESIS.NeedsRestart() || GENESIS.connection == null) {GENESIS.ini(mContext, session.APP_ID, session.APP_MODULE);}

            if (GENESIS.connection != null) {
                CloseAllDB();

                // The license-skip flag and user code are saved before being overridden, and
                // restored after the triggers and parking calls, under the lock the workers share.
                synchronized (GENESIS.class) {
                String API_LICENSE = GENESIS.API_LICENSE_SKIP;
                String USER = GENESIS.CURRENT_USERCODE;

                GENESIS.API_LICENSE_SKIP = "Y";
                // The fallback user "T" is set only when the saved code is empty. Both saved
                // values are put back below.
                if (USER.isEmpty()) {
                    GENESIS.CURRENT_USERCODE = "T";
                }

                svrTask.RunLocalTrigger();
                svrTask.RunServerTrigger();

                // Parking runs only for a loaded profile whose group is S2S, with case ignored.
                if (GENESIS.CurrentProfile != null && GENESIS.CurrentProfile.PROFILE_GROUP.equalsIgnoreCase("S2S")) {
                    // Today's date, formatted with GENESIS.dateFormat, is passed as both date
                    // arguments.
                    String PARK_DATE = GENESIS.dateFormat.format(new Date());
                    GENESIS.connection.PARK_GRV_3RD_PARTY(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,
                            "BRAND2MARKET", PARK_DATE, PARK_DATE);
                }

                GENESIS.API_LICENSE_SKIP = API_LICENSE;
                GENESIS.CURRENT_USERCODE = USER;
                }

                // Records the run time in SYS parameter 17 and reloads GENESIS.SYSTEM_SETTINGS so
                // the in-memory copy matches the stored value.
                myDB.updateAppParam("SYS", "SYS", 17, GENESIS.DTO.format(new Date()));
                GENESIS.SYSTEM_SETTINGS = myDB.getAppParamArray("SYS", "SYS");

                // The CheckVersion reply is not used here, unlike in the end-of-day run.
                GENESIS.connection.CheckVersion(myDB, GENESIS.CURRENT_APPID);

                Log.i("GENESIS-SYSTEMS", "DONE: Server Check[" + GENESIS.DTO.format(new Date()) + "]");
            } else {
                Log.e("GENESIS-SYSTEMS", "NO CONNECTION");
            }
        } catch (Throwable e) {
            Log.e("GENESIS-SYSTEMS", Objects.requireNonNull(e.getMessage()));
        } finally {
            // The hub helper is closed whether the run finished, found no connection or failed.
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

        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    public ServerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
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
    @SuppressLint("RestrictedApi")
    @Override
    public Result doWork() {
        // The trigger work runs on the worker's own background thread. A failure that escapes
        // it asks for a retry; otherwise success is returned once the work has completed.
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
        // Closes the hub helper when WorkManager stops the job. The log line marks the end of the
        // check.
        CloseAllDB();
        Log.i("GENESIS-SYSTEMS", "END: Server Check");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the hub helper again when the worker is garbage-collected.
        CloseAllDB();
    }
}
