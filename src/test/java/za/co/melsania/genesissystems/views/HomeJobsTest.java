/*
 * Robolectric tests that drive the signed-in home screen through a ProgramHost, then check both
 * what the screen shows and the rows the app wrote to its own SQLite files. Each test starts the
 * host's server and signs in first, and stops the host afterwards. The looper is paused, so work
 * the app posts only runs when the host clicks, types or settles; that is why every check comes
 * after a settle. The helpers open a menu entry, make a child screen hand a result back to home,
 * read one value by SQL, deliver a push message to the app's messaging service, or store a
 * notification directly.
 */
package za.co.melsania.genesissystems.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.AppNotifications;
import za.co.melsania.genesissystems.model.CRDMaster;
import za.co.melsania.standalonestock.MainActivity;
import za.co.melsania.standalonestock.ProgramHost;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.SignedIn;
import za.co.melsania.standalonestock.views.NewGRVActivity;
import za.co.melsania.standalonestock.views.terminals.GRVTerminalActivity;

/** Jobs 37, 40, 41, 42: the home screen's GRV results, store details, notifications and update check. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeJobsTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own host and
     * nothing carries over between tests.
     */
    private final ProgramHost host = new ProgramHost();

    @Before
    public void signIn() throws Exception {
        // The order matters: the server runs first, then sign-in, and any dialogs left over from
        // sign-in are closed so the home screen is on top.
        host.startServer();
        SignedIn.signIn(host);
        host.closeDialogs();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Home menu button, then one of its entries. */
    void menu(int id) {
        // The entry only exists once the menu button has opened the menu, so the two clicks must
        // come in this order.
        host.click(R.id.btnMenu);
        host.click(id);
    }

    String text(int id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    static String one(String db, String sql, String... args) {
        // Opens the named database read-only from the app's database directory and returns column
        // 0 of the first row as a string, or null when no row matches. COUNT(*) queries therefore
        // come back as "0" or "1", which is why the tests compare them as strings. The
        // try-with-resources closes both the cursor and the database.
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A child screen of home returns the given result, as GRV-capable screens do. */
    void childReturns(Intent data) {
        menu(R.id.btnMyStore);
        // My Store is used only as a screen that sits above home; setting the result before
        // finish() and then settling is what makes home receive the intent.
        Activity child = host.top();
        child.setResult(Activity.RESULT_OK, data);
        child.finish();
        host.settle();
    }

    // Job 37
    @Test
    public void grvTerminalAndNewGrvOpenFromHomeResults() {
        // "Status" "0" together with OPENGRV takes home to the GRV terminal; the back press then
        // returns to home so the second result can be delivered.
        childReturns(new Intent().putExtra("Status", "0").putExtra("OPENGRV", true));
        assertTrue(host.screen(), host.top() instanceof GRVTerminalActivity);
        ((androidx.activity.ComponentActivity) host.top()).getOnBackPressedDispatcher().onBackPressed();
        host.settle();

        CRDMaster supplier = new CRDMaster("01", "01", "SUP001");
        supplier.Name = "Fresh Bakery";
        // Status "O" marks an open account; the next test shows that "C" is refused.
        supplier.Status = "O";
        supplier.VATIndicator = "E";
        childReturns(new Intent().putExtra("Status", "0").putExtra("CRDMASTER", supplier));
        assertTrue(host.screen(), host.top() instanceof NewGRVActivity);
        host.type(R.id.edtGRVStockCode, "1001");
        host.type(R.id.edtGRVQty, "5");
        host.type(R.id.edtGRVPrice, "10");
        host.click(R.id.btnGRVAddLine);
        host.click(R.id.btnGRVSave);

        assertTrue(host.screen(), host.top() instanceof MainActivity);
        assertTrue(host.screen(), host.screen().contains("Saved!"));
        // Only a pending ('P') header for SUP001 is looked up; the following queries use its
        // number to find the detail line and its single upload trigger.
        String grvNo = one("document.db", "SELECT GRVNO FROM STKGRVHEAD WHERE Account='SUP001' AND GRVSTATUS='P'");
        assertEquals(5.0, Double.parseDouble(one("document.db", "SELECT RECVQTY FROM STKGRVDETL WHERE GRVNO=? AND STOCKCODE='1001'", grvNo)), 0);
        assertEquals("1", one("core.db", "SELECT COUNT(*) FROM AppTrigger WHERE TASK='STKGRV' AND TASK_ACTION='UPLOAD' AND DOCNO=?", grvNo));
    }

    @Test
    public void grvRefusedForAnAccountThatIsNotOpen() {
        CRDMaster supplier = new CRDMaster("01", "01", "SUP001");
        // A closed account opens no GRV screen: home stays on top and shows the refusal.
        supplier.Status = "C";
        childReturns(new Intent().putExtra("Status", "0").putExtra("CRDMASTER", supplier));
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(host.screen(), host.screen().contains("Account is not OPEN"));
    }

    // Job 40
    @Test
    public void editStoreDetails() {
        menu(R.id.btnMyStore);
        assertTrue(host.top() instanceof MyStoreActivity);
        host.type(R.id.txtName, "Corner Shop Gardens");
        host.type(R.id.txtPhone, "021 555 0199");
        host.click(R.id.btnDone);

        assertTrue(host.screen(), host.screen().contains("Store Updated"));
        // Saving writes to the SysBranch row for company 01, branch 01, and queues exactly one
        // BRANCH UPDATE trigger.
        assertEquals("Corner Shop Gardens", one("core.db", "SELECT BRName FROM SysBranch WHERE CO='01' AND Branch='01'"));
        assertEquals("021 555 0199", one("core.db", "SELECT BRTel FROM SysBranch WHERE CO='01' AND Branch='01'"));
        assertEquals("1", one("core.db", "SELECT COUNT(*) FROM AppTrigger WHERE TASK='BRANCH' AND TASK_ACTION='UPDATE'"));
    }

    @Test
    public void storeWithoutShortNameIsNotSaved() {
        menu(R.id.btnMyStore);
        host.type(R.id.txtName, "Renamed");
        host.type(R.id.txtShortname, "");
        host.click(R.id.btnDone);
        assertEquals("Missing Short Name!", String.valueOf(((TextView) host.find(R.id.txtShortname)).getError()));
        // "Corner Shop Main" is the branch name before the edit, so the failed validation left the
        // row unchanged and queued no trigger.
        assertEquals("Corner Shop Main", one("core.db", "SELECT BRName FROM SysBranch WHERE CO='01' AND Branch='01'"));
        assertEquals("0", one("core.db", "SELECT COUNT(*) FROM AppTrigger WHERE TASK='BRANCH'"));
    }

    // Job 41: push messages, handed to the app's messaging service as Firebase would
    @Test
    public void notificationsListSearchMarkSeenAndClear() throws Exception {
        receive("Price change");
        receive("Delivery due");
        host.closeDialogs();
        // After two received messages the menu badge is visible and shows the unseen count, 2.
        assertEquals(View.VISIBLE, host.find(R.id.badgeMenu).getVisibility());
        assertEquals("2", ((TextView) host.find(R.id.badgeMenu)).getText().toString());
        menu(R.id.btnNotifications);
        assertTrue(host.top() instanceof NotificationListActivity);
        RecyclerView list = (RecyclerView) host.find(R.id.lstEvents);
        assertEquals(2, list.getAdapter().getItemCount());
        // Opening the list marks every notification as seen.
        assertEquals("0", one("core.db", "SELECT COUNT(*) FROM AppNotifications WHERE IFNULL(SEEN,'')<>'Y'"));

        // "deliv" matches only "Delivery due" even though the case differs, so the search ignores
        // letter case.
        host.type(R.id.edtWords, "deliv");
        host.settle();
        list = (RecyclerView) host.find(R.id.lstEvents);
        assertEquals(1, list.getAdapter().getItemCount());

        // Clearing deletes every stored notification and shows the empty form; back on home, with
        // nothing unseen, the badge is hidden.
        host.click(R.id.subClear);
        assertEquals("0", one("core.db", "SELECT COUNT(*) FROM AppNotifications"));
        assertEquals(View.VISIBLE, host.find(R.id.EmptyForm).getVisibility());
        host.click(R.id.btnPower);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(View.GONE, host.find(R.id.badgeMenu).getVisibility());
    }

    @Test
    public void deleteOldRemovesOnlyNotificationsOverAWeekOld() {
        // Only "Stale" carries a date long past, and it is the only row the delete removes.
        notify("Stale", "2020/01/01");
        notify("Fresh", "");
        menu(R.id.btnNotifications);
        host.click(R.id.subDeleteOld);
        assertEquals("Fresh", one("core.db", "SELECT GROUP_CONCAT(TITLE) FROM AppNotifications"));
    }

    /** Firebase finds the app's service by the manifest's MESSAGING_EVENT action and hands it the message. */
    void receive(String title) throws Exception {
        // The service class is found through the package manager by the MESSAGING_EVENT action, so
        // the test follows whatever the manifest registers; with no match, resolveService returns
        // null and the test fails here.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name;
        // create() runs the service's onCreate before the message is handed over.
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("shop@fcm.googleapis.com").addData("TITLE", title)
                .addData("BODY", title + " today").addData("NOTIFY_TYPE", "INFO").addData("ACTION", "INFO").build());
        host.settle();
    }

    static void notify(String title, String date) {
        // Stores a notification straight through hubDB instead of the messaging service; if the
        // update fails, the assertion message is DBERROR.
        hubDB db = new hubDB(RuntimeEnvironment.getApplication());
        db.open();
        AppNotifications n = new AppNotifications();
        n.TITLE = title;
        n.BODY = title + " today";
        n.NOTIFY_TYPE = "INFO";
        n.DTODATE = date;
        assertTrue(db.DBERROR, db.updateAppNotifications(n));
        db.close();
    }

    // Job 42
    @Test
    public void checkForUpdateAgainstTheServerVersion() throws Exception {
        // Clicking the version label compares the installed version with the APPVERSIONS row on
        // the server.
        host.click(R.id.lblVersion);
        assertTrue(host.screen(), host.screen().contains("You Are Up To Date!"));
        host.closeDialogs();

        host.server.database().update("UPDATE [APPVERSIONS] SET [VERSION]='1.2'");
        host.click(R.id.lblVersion);
        assertTrue(host.screen(), host.screen().contains("New Version Is Available 1.2"));
        host.closeDialogs();

        // "2" has fewer characters than the installed "1.0" yet is still reported as newer.
        host.server.database().update("UPDATE [APPVERSIONS] SET [VERSION]='2'"); // fewer digits than the installed 1.0
        host.click(R.id.lblVersion);
        assertTrue(host.screen(), host.screen().contains("New Version Is Available 2"));
    }

    @Test
    public void playUpdateIsStartedThenInstalledFromTheSnackbar() {
        MainActivity home = (MainActivity) host.top();
        FakeAppUpdateManager play = new FakeAppUpdateManager(home);
        play.setUpdateAvailable(2);
        // The fake manager must replace the real one before inAppSetup() runs, because setup reads
        // mAppUpdateManager.
        home.updateUtil.mAppUpdateManager = play;
        home.updateUtil.inAppSetup();
        host.settle();
        assertTrue(play.isConfirmationDialogVisible());

        // The fake walks through acceptance, download start and download completion in that order;
        // only a completed download brings up the snackbar whose action installs the update.
        play.userAcceptsUpdate();
        play.downloadStarts();
        play.downloadCompletes();
        host.settle();
        assertTrue(host.screen(), host.screen().contains("An update has just been downloaded."));
        host.click(com.google.android.material.R.id.snackbar_action);
        assertTrue(play.isInstallSplashScreenVisible());
    }
}
