/*
 * Robolectric tests cover the program's background work. They check the WorkManager jobs
 * MainActivity registers, the upload of locally queued triggers, server-raised device triggers
 * applied by TriggerService, end of day, RabbitMQ and FCM messages shown on the home screen, and
 * the network status service. Each test signs in against a started server with the network on,
 * then polls a condition with waitFor while idling the looper, because the work runs on other
 * threads. The server's rows are read through server() and s(), and the local trigger queue is
 * read through triggerStatus.
 */
package za.co.melsania.standalonestock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.DocumentUtil;
import za.co.melsania.genesissystems.control.ServiceTask;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.AppTrigger;
import za.co.melsania.genesissystems.model.STKDocDet;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.services.NetworkCheckService;
import za.co.melsania.genesissystems.services.RabbitMQConsumer;
import za.co.melsania.genesissystems.services.TriggerService;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

/**
 * Jobs 52-55 (background work): the sync workers MainActivity registers, the trigger
 * service's event stream, end of day, RabbitMQ and FCM push, and the network status service.
 * RabbitMQ: tools/start-rabbitmq.sh (broker on 127.0.0.1:5672, user genesis, vhost genesis).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BackgroundJobsTest {
    /**
     * The token that the shadow FirebaseMessaging returns; the FCM test expects the server to
     * store exactly this value.
     */
    static final String FCM_TOKEN = "fcm-token-of-this-device";
    private final ProgramHost host = new ProgramHost();
    private Context app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ProgramHost.network(true);
        host.startServer();
        SignedIn.signIn(host);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Runs the services the program has started; returns the one of the class. */
    @SuppressWarnings("unchecked")
    <T extends Service> T startedService(Class<T> cls) {
        // Services the program asked to start are created and run only here, so a service the
        // program never started comes back as null.
        host.runServices();
        ProgramHost.idle();
        ServiceController<? extends Service> service = host.services.get(cls);
        return service == null ? null : (T) service.get();
    }

    /** SYS setting 17: when the last server check ran ("" before the first). */
    static String lastServerCheck(Context context) {
        hubDB hub = new hubDB(context);
        try {
            return hub.getAppParam("SYS", "SYS", 17).ParamValue;
        } finally {
            hub.close();
        }
    }

    /** The shop's last end of day on the server ("" before the first). */
    String lastEndOfDay() throws Exception {
        // Reads the shop device row on the server by device id. The result is "" until the first
        // end of day writes LASTEOD.
        return s(server("SELECT [LASTEOD] FROM [SHOPDEVICES] WHERE [DEVICEID]=?", GENESIS.DEVICE_ID), "LASTEOD");
    }

    /** The first sync and end of day have run and no worker is running. */
    boolean workersRest() throws Exception {
        // Several tests wait on this first, so that the workers started at sign-in have finished
        // before they change shared settings or the trigger queue.
        return !lastServerCheck(app).isEmpty()
                && !lastEndOfDay().isEmpty()
                && WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty();
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls every 100 ms for up to 30 seconds. Idling the looper on each pass lets main-thread
        // callbacks posted by the workers run while the test waits.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            ProgramHost.idle();
            Thread.sleep(100);
        }
    }

    JsonObject server(String sql, Object... args) throws Exception {
        return host.server.database().first(sql, args);
    }

    /** A column of a stand-in row by name in any case; "" without the row. */
    static String s(JsonObject row, String key) {
        // Column names are matched without regard to case, because the queries above mix bracketed
        // names in differing case. If the row is null or the column is missing, the result is "".
        if (row != null) for (String k : row.keySet()) if (k.equalsIgnoreCase(key)) return row.get(k).getAsString();
        return "";
    }

    String triggerStatus(String task) {
        hubDB hub = new hubDB(app);
        try {
            StringBuilder out = new StringBuilder();
            // Statuses are read in the fixed order 0, 2, 5, 9, and one character is appended per
            // trigger of the task. For example, "59" means one trigger at 5 and one at 9, whatever
            // order they were created in.
            for (String status : new String[]{"0", "2", "5", "9"}) {
                for (AppTrigger t : hub.getAppTriggers_SortByNew(status)) {
                    if (t.TASK.equals(task)) out.append(t.STATUS);
                }
            }
            return out.toString();
        } finally {
            hub.close();
        }
    }

    /** A completed stock adjustment of 1003 saved as the adjustment terminal saves it; its document number. */
    long saveAdjustment() {
        hubDB hub = new hubDB(app);
        documentDB docs = new documentDB(app);
        stockDB stock = new stockDB(app);
        STKDocHdr hdr = new STKDocHdr();
        // Status C posts at once, so the save queues STKDOC and STKBAL triggers that the sync
        // tests then upload.
        hdr.CO = "01"; hdr.BRANCH = "01"; hdr.TxTp = "STKADJ"; hdr.FromWH = "01"; hdr.Status = "C"; hdr.TranDate = "2024/12/05";
        STKDocDet line = new STKDocDet();
        line.StockCode = "1003"; line.LinkCode = "1003"; line.TxTp = "STKADC"; line.Quantity = 4; line.LinkQty = 4; line.Price = 14.78;
        SparseArray<String> res = new DocumentUtil().SaveSTKDoc(hub, docs, stock, hdr, new ArrayList<>(Arrays.asList(line)), "ADMIN");
        hub.close(); docs.close(); stock.close();
        // The save's message is used as the assertion text, so a refused save shows why it was
        // refused.
        assertEquals(res.get(1), "0", res.get(0));
        return Long.parseLong(res.get(2));
    }

    /** Job 52: MainActivity registers the periodic sync; a sync run uploads the queue and marks it done. */
    @Test
    public void syncUploadsQueuedAdjustmentAndStockMasterUpdate() throws Exception {
        List<WorkInfo> periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID).get();
        assertEquals(1, periodic.size());
        assertTrue(periodic.get(0).getTags().contains("za.co.melsania.genesissystems.services.ServerWorker"));
        // The periodic sync repeats every 15 × 60000 = 900000 ms.
        assertEquals(15 * 60000L, periodic.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        waitFor("the first periodic sync", () -> !lastServerCheck(app).isEmpty());

        long docNo = saveAdjustment();
        stockDB stock = new stockDB(app);
        STKMaster item = stock.getSTKMaster("01", "01", "1001", "1001");
        item.DESCRIPTION1 = "Cola 2L Promo";
        stock.updateSTKMaster(item);
        stock.close();
        hubDB hub = new hubDB(app);
        hub.createAppTrigger("01", "01", "STKMST", "UPDATE", "STKMST", "", "1001", "1001", item.DESCRIPTION1, "N", "");
        hub.close();

        // A one-time run of the sync worker is queued, so the test does not wait for the next
        // periodic run.
        Utils.RegisterOnceServerWork(host.top(), "ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);
        // STKMST uses endsWith because other STKMST triggers may already sit in earlier statuses;
        // only the one created here must reach 9.
        waitFor("the uploads", () -> triggerStatus("STKDOC").equals("9") && triggerStatus("STKMST").endsWith("9"));
        assertEquals("STKADJ", s(server("SELECT * FROM [STKDocHdr] WHERE [DocNo]=?", docNo), "TxTp"));
        assertEquals("1003", s(server("SELECT * FROM [STKDocDet] WHERE [DocNo]=?", docNo), "StockCode"));
        assertEquals("Cola 2L Promo", s(server("SELECT * FROM [STKMaster] WHERE [STOCKCODE]='1001'"), "DESCRIPTION1"));
        assertEquals("9", triggerStatus("STKBAL").substring(0, 1));
    }

    /** Job 52: a device trigger the server raises reaches TriggerService's event stream and is applied. */
    @Test
    public void serverDeviceTriggerIsAppliedThroughTheEventStream() throws Exception {
        waitFor("the workers started at sign-in", this::workersRest);
        // The licence check is bypassed, since the server refuses the licence and the trigger
        // service would otherwise stop there.
        GENESIS.API_LICENSE_SKIP = "Y"; // behind the licence (the stand-in refuses it)
        assertTrue(startedService(TriggerService.class) != null);
        host.server.database().update("UPDATE [STKMaster] SET [DESCRIPTION1]='White Bread 600g' WHERE [STOCKCODE]='1002'");
        // Setting the device trigger to status 0 on the server is what the event stream picks up.
        // Status 9 later shows the device applied it.
        host.server.database().update("INSERT INTO [DEVICETRIGGERS] ([CO],[BRANCH],[DEVICEID],[APPID],[TASK],[TASK_ACTION],[STOCKCODE],[LINKCODE],[STATUS]) "
                + "VALUES ('01','01',?,'STANDALONESTOCK','STKMST','UPDATE','1002','1002','0')", GENESIS.DEVICE_ID);
        waitFor("the trigger answered", () -> "9".equals(s(server("SELECT [STATUS] FROM [DEVICETRIGGERS] WHERE [STOCKCODE]='1002'"), "STATUS")));
        stockDB stock = new stockDB(app);
        assertEquals("White Bread 600g", stock.getSTKMaster("01", "01", "1002", "1002").DESCRIPTION1);
        stock.close();
        // Besides updating the local item, applying the trigger broadcasts server_trigger with
        // REFRESH set, so open screens can reload.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "server_trigger".equals(i.getAction()) && i.getBooleanExtra("REFRESH", false)));
    }

    /** Sync rules: an unreachable server leaves the trigger waiting; a trigger whose document is gone is not sendable. */
    @Test
    public void localTriggersWaitWhenOfflineAndDropWhenTheirDataIsGone() throws Exception {
        waitFor("the workers started at sign-in", this::workersRest);
        long docNo = saveAdjustment();
        hubDB hub = new hubDB(app);
        // A second STKDOC trigger points at document 999999, for which this code saves no
        // document, so its upload has nothing to send.
        hub.createAppTrigger("01", "01", "STKDOC", "UPLOAD", "STKADJ", "999999", "", "", "", "", "");
        hub.close();
        GENESIS.API_LICENSE_SKIP = "Y"; // as the sync workers run the local triggers
        String url = GENESIS.connection.ServerURL;
        // Port 9 on the local host is expected to refuse connections, which makes the server
        // unreachable for the first run.
        GENESIS.connection.ServerURL = "http://127.0.0.1:9/";
        new ServiceTask(app).RunLocalTrigger();
        // While offline, both triggers stay at 0. Once the URL is restored, the real document
        // uploads (9) and the one with no data is set to 5.
        assertEquals("00", triggerStatus("STKDOC"));
        GENESIS.connection.ServerURL = url;
        new ServiceTask(app).RunLocalTrigger();
        assertEquals("59", triggerStatus("STKDOC"));
        assertEquals("STKADJ", s(server("SELECT * FROM [STKDocHdr] WHERE [DocNo]=?", docNo), "TxTp"));
    }

    /** The sync and end-of-day workers started at sign-in run at once; each puts the licence skip back, so job 15's push stays refused. */
    @Test
    public void workersStartedAtSignInLeaveTheLicenceInForce() throws Exception {
        waitFor("the workers started at sign-in", this::workersRest);
        // Every worker that set the licence skip must have put N back, or the push below would not
        // be refused.
        assertEquals("N", GENESIS.API_LICENSE_SKIP);
        SessionJobsTest.pushFirstItem(host);
        assertTrue(host.screen(), host.screen().contains("Licence Refused"));
    }

    /** Job 53: with SYS 934 = Y MainActivity registers the daily end of day, which pings the shop. */
    @Test
    public void endOfDayRunsFromTheHomeScreen() throws Exception {
        List<WorkInfo> eod = WorkManager.getInstance(app).getWorkInfosForUniqueWork("EOD-GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID).get();
        assertEquals(1, eod.size());
        // End of day repeats every 24 × 3600000 = 86400000 ms.
        assertEquals(24 * 3600000L, eod.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        waitFor("the end of day", () -> !lastEndOfDay().isEmpty());
    }

    /** Job 54: a message published to the device's queue comes to the screen as the rabbit_trigger dialog. */
    @Test
    public void rabbitMessageShowsOnTheHomeScreen() throws Exception {
        // Fails early with a clear message if no broker is listening, instead of timing out later
        // in waitFor.
        try (java.net.Socket broker = new java.net.Socket("127.0.0.1", 5672)) {
            assertTrue(broker.isConnected());
        } catch (java.io.IOException e) {
            throw new AssertionError("No RabbitMQ broker on 127.0.0.1:5672: run tools/start-rabbitmq.sh", e);
        }
        hubDB hub = new hubDB(app);
        String[][] settings = {{"89", "Y"}, {"80", "127.0.0.1"}, {"85", "5672"}, {"83", "genesis"}, {"82", "genesis123"}, {"84", "genesis"}};
        // Writes the broker settings that the connection factory below also uses. GENESIS.ini then
        // reloads them into memory, and the home screen is recreated so it starts its consumer.
        for (String[] p : settings) hub.updateAppParam("SYS", "SYS", Integer.parseInt(p[0]), p[1]);
        hub.close();
        GENESIS.ini(app, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
        host.stack.get(host.stack.size() - 1).recreate(); // the home screen comes up again with RabbitMQ on
        host.settle();
        // The device's queue name is built from company, branch and device id. The program reports
        // it to the server once its consumer is set up, which the next wait checks.
        String queue = "DEVICE.01.01." + GENESIS.DEVICE_ID;
        waitFor("the queue on the server", () -> queue.equals(s(server("SELECT [QUEUE] FROM [SHOPDEVICES] WHERE [DEVICEID]=?", GENESIS.DEVICE_ID), "QUEUE")));

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setUsername("genesis");
        factory.setPassword("genesis123");
        factory.setVirtualHost("genesis");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // Published on the default exchange with the queue name as routing key, so the message
            // lands directly in the device's queue.
            channel.basicPublish("", queue, null,
                    "{\"TITLE\":\"Stock Count\",\"BODY\":\"Count aisle 3 before closing\",\"ACTION\":\"INFO\"}".getBytes(StandardCharsets.UTF_8));
        }
        try {
            waitFor("the message dialog", () -> host.screen().contains("Count aisle 3 before closing"));
            assertTrue(host.screen(), host.screen().contains("Stock Count"));
        } finally {
            // The consumer lives in a private field of the home activity. It is closed by
            // reflection in finally so it does not keep consuming after the test.
            Field consumer = MyAppActivity.class.getDeclaredField("consumer");
            consumer.setAccessible(true);
            ((RabbitMQConsumer) consumer.get(host.top())).close();
        }
    }

    /** Job 54: the FCM token of the device goes to the cloud host from the home screen. */
    @Test
    @Config(shadows = BackgroundJobsTest.ShadowFirebaseMessaging.class)
    public void fcmTokenIsUploadedFromTheHomeScreen() throws Exception {
        waitFor("the token upload", () -> FCM_TOKEN.equals(s(server("SELECT [FCMTOKEN] FROM [SHOPDEVICES] WHERE [DEVICEID]=?", GENESIS.DEVICE_ID), "FCMTOKEN")));
        assertEquals("genesis-standalone-stock", s(server("SELECT [FCMPROJECT] FROM [SHOPDEVICES] WHERE [DEVICEID]=?", GENESIS.DEVICE_ID), "FCMPROJECT"));
        // No Firebase error text may appear on screen once the token has been uploaded.
        assertFalse(host.screen(), host.screen().contains("Firebase"));
    }

    /** Stands in for Google's FCM registration, which needs Play services: it hands out this device's token. */
    @Implements(FirebaseMessaging.class)
    public static class ShadowFirebaseMessaging {
        @Implementation
        protected Task<String> getToken() {
            // Returns a task that is already complete, so the home screen's listener gets the
            // token with no Play services call.
            return Tasks.forResult(FCM_TOKEN);
        }
    }

    /** Job 55: the network check service tells the home screen whether the network and the server are there. */
    @Test
    public void networkStatusShowsOnTheHomeScreen() throws Exception {
        Activity home = host.top();
        TextView status = home.findViewById(R.id.vwNetworkStatus);
        NetworkCheckService service = startedService(NetworkCheckService.class);
        // Green text on the status view means both the network and the server were found.
        waitFor("server reachable", () -> status.getCurrentTextColor() == home.getColor(R.color.colorGreen));
        ProgramHost.network(false);
        // The check does not notice the network going away by itself here, so it is stopped and
        // started by hand, as the screen would do.
        service.onDestroy(); // the screen stops the check and starts it again
        service.onStartCommand(null, 0, 9);
        waitFor("network lost", () -> status.getCurrentTextColor() == home.getColor(R.color.colorRed));
        Intent last = null;
        // Only the last network_status broadcast counts, because earlier ones were sent while the
        // device was still online.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) if ("network_status".equals(i.getAction())) last = i;
        assertTrue(last != null && !last.getBooleanExtra("connected", true) && !last.getBooleanExtra("server_reachable", true));
    }
}
