/*
 * Keeps a started service that prepares the shared GENESIS state, a mail helper and four database
 * helpers. onCreate relaxes the main-thread StrictMode policy. onStartCommand sets up the objects
 * on each start and asks to be restarted if it is killed. onDestroy closes the databases.
 */
package za.co.melsania.genesissystems.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.StrictMode;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Email_Util;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;

public class MailService extends Service {
    private static final String TAG = "MailService";
    private hubDB myDB;
    private documentDB DOCDB;
    private stockDB STKDB;
    private accountDB ACCDB;
    private LOCAL_SESSION session;
    private Context context;
    Email_Util myEmail;

    void CloseAllDB() {
        try {
            if (myDB != null) {
                myDB.close();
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

        try {
            if (STKDB != null) {
                STKDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        try {
            if (ACCDB != null) {
                ACCDB.close();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;

        try {
            session = new LOCAL_SESSION(context);

            if(GENESIS.NeedsRestart()) {GENESIS.ini(context, session.APP_ID, session.APP_MODULE);}

            // On a repeat start, the helpers from the last start are closed here. Their fields
            // stay set, so the null checks below keep those same instances instead of creating new
            // ones.
            CloseAllDB();

            myEmail = new Email_Util(context);

            if (myDB == null) {myDB = new hubDB(context);}
            if (DOCDB == null) {DOCDB = new documentDB(context);}
            if (STKDB == null) {STKDB = new stockDB(context);}
            if (ACCDB == null) {ACCDB = new accountDB(context);}
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // is then called again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Permits disk and network access on the main thread, where onStartCommand and the
            // helpers it creates run.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CloseAllDB();
    }
}
