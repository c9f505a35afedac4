/*
 * Runs CheckNetwork on one background thread, at once and then ten seconds after each check ends,
 * until the service is destroyed. Each check reads the device's network state, asks the shared
 * GENESIS.connection whether the server is online, and sends both answers in one broadcast.
 */
package za.co.melsania.genesissystems.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Utils;

/**
 * Checks the device's network and the server every few seconds while screens keep it started, and
 * broadcasts "network_status" with the extras "connected" (a network is up) and
 * "server_reachable" (the server answers).
 */
public class NetworkCheckService extends Service {
    private static final int INTERVAL_SECONDS = 10;
    private ScheduledExecutorService scheduler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start keeps the running schedule, so only one checker ever runs.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(this::CheckNetwork, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
        return START_NOT_STICKY;
    }

    void CheckNetwork() {
        try {
            boolean connected = Utils.isNetworkConnected(this);
            // The server is asked only when a network is up and a shared connection exists;
            // otherwise reachable is false without any call.
            boolean reachable = connected && GENESIS.connection != null && GENESIS.connection.IsOnline();
            Intent status = new Intent("network_status");
            // setPackage keeps the broadcast within this app.
            status.setPackage(getPackageName());
            status.putExtra("connected", connected);
            status.putExtra("server_reachable", reachable);
            sendBroadcast(status);
        } catch (Exception e) {
            // A failed check sends nothing this round, and catching it keeps later checks
            // scheduled.
            e.fillInStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (scheduler != null) {
            // Clearing the field lets a fresh start create a new scheduler.
            scheduler.shutdownNow();
            scheduler = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
