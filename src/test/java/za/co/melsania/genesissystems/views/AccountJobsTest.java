/*
 * Drives the app through ProgramHost, which starts a server in setUp and reports the activity
 * stack and screen text. The tests cover device registration, offline and online sign-in, a forced
 * password change, auto-closing a till left open elsewhere, and unlinking. Results are read back
 * through a hubDB on the application context; triggers from getAppTriggers_SortByNew("0") show
 * what was queued for the server. SignedIn supplies the shared steps (boot, register, import sets,
 * sign in), and the helpers here pick the server relationship and cut the screen text down to
 * dialogs. setUp starts the server before hubDB opens, and tearDown closes them in reverse order.
 */
package za.co.melsania.genesissystems.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.ServiceTask;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.model.AppTrigger;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.SysUser;
import za.co.melsania.standalonestock.MainActivity;
import za.co.melsania.standalonestock.ProgramHost;
import za.co.melsania.standalonestock.SignedIn;

import stubs.printer.NetPrinterStandIn;

/** Jobs 1-5 (device and account) from the program's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountJobsTest {
    /**
     * Profiles are looked up by this app id, and each test expects exactly one after registering.
     */
    private static final String APPID = "STANDALONESTOCK";
    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh host with no
     * screens left over.
     */
    private final ProgramHost host = new ProgramHost();
    private hubDB db;

    @Before
    public void setUp() throws Exception {
        host.startServer();
        db = new hubDB(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.close();
        host.stop();
    }

    private String serverHost() {
        URI uri = URI.create(host.server.url());
        return uri.getHost() + ":" + uri.getPort();
    }

    private AppProfile profile() {
        List<AppProfile> profiles = db.getAppProfiles(APPID);
        // Failing here means registration saved no profile, or more than one.
        assertEquals(1, profiles.size());
        return profiles.get(0);
    }

    /** What the showing dialogs say (the screen from its first dialog on). */
    private String dialogText() {
        String screen = host.screen();
        // indexOf gives -1 when no dialog shows; max(0, ...) then keeps the whole screen, so
        // failure messages still say where the flow went.
        return screen.substring(Math.max(0, screen.indexOf("Dialog:")));
    }

    /** Registered with SHOP01, chooses the server relationship (0, 1 or 2) in the first-use dialog. */
    private void registerWithRelationship(int choice) {
        // Registration should show the first-use dialog with the spStatus spinner; if it is
        // missing, the screen text is thrown to show what appeared instead.
        SignedIn.register(host);
        if (host.find(R.id.spStatus) == null) throw new AssertionError(host.screen());
        ((Spinner) host.find(R.id.spStatus)).setSelection(choice);
        host.click(R.id.button);
    }

    private List<AppTrigger> triggers(String task) {
        List<AppTrigger> found = new java.util.ArrayList<>();
        // Keeps, in the order returned, only the triggers whose TASK equals the given task.
        for (AppTrigger t : db.getAppTriggers_SortByNew("0")) if (t.TASK.equals(task)) found.add(t);
        return found;
    }

    // Job 1: a wrong shop code is refused by the server and nothing is saved; SHOP01 registers.
    @Test
    public void registerByShopCode() {
        SignedIn.boot(host);
        // For an unknown shop code the server's refusal shows as a dialog, the screen stays on
        // SetupActivity and no profile row is written.
        host.type(R.id.edtS2SCode, "NOPE99");
        host.click(R.id.btnOk);
        assertTrue(host.top() instanceof SetupActivity);
        assertTrue(dialogText(), dialogText().contains("Shop Code NOPE99 Is Not Registered"));
        assertTrue(db.getAppProfiles(APPID).isEmpty());
        host.closeDialogs();

        host.type(R.id.edtS2SCode, "SHOP01");
        host.click(R.id.btnOk);
        assertTrue(host.screen(), host.top() instanceof AuthActivity);
        AppProfile p = profile();
        assertEquals("SHOP01", p.S2SCODE);
        assertEquals("C1001", p.ServerCode);
        assertEquals("01", p.CO);
        assertEquals("01", p.BRANCH);
        assertEquals(serverHost(), p.ServerHost);
        assertEquals("http://", p.ServerProtocol);
    }

    // Job 1: client / company / branch (a build with use_shopcode N opens SetupActivity so).
    @Test
    public void registerByClientCompanyBranch() {
        SignedIn.boot(host);
        // Built directly with USE_SHOPCODE false to get the client, company and branch fields,
        // outside the host's stack, so its result intent can be read.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class)
                .putExtra("PROFILE_GROUP", "STOCK").putExtra("USE_SHOPCODE", false);
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class, intent).setup();
        SetupActivity setup = controller.get();
        ((android.widget.TextView) setup.findViewById(R.id.edtClient)).setText("C1001");
        ((android.widget.TextView) setup.findViewById(R.id.edtCO)).setText("01");
        ((android.widget.TextView) setup.findViewById(R.id.edtBranch)).setText("02");
        // ProgramHost.idle() runs the work the click queued, since the looper is PAUSED.
        setup.findViewById(R.id.btnOk).performClick();
        ProgramHost.idle();
        assertTrue(setup.isFinishing());
        // The activity ends with Status "XX" in its result, and the saved profile group is
        // GENESIS, not the STOCK passed in.
        assertEquals("XX", shadowOf(setup).getResultIntent().getStringExtra("Status"));
        AppProfile p = profile();
        assertEquals("02", p.BRANCH);
        assertEquals("C1001", p.ServerCode);
        assertEquals("GENESIS", p.PROFILE_GROUP);
        // Driven to destroy by hand, because the host did not start this activity.
        controller.pause().stop().destroy();
    }

    // Job 1: a scanned QR profile that carries the whole server profile is saved without the server.
    @Test
    public void registerByQrProfile() throws Exception {
        SignedIn.boot(host);
        host.click(R.id.btnScanQR);
        Activity scanner = host.top();
        assertTrue(host.screen(), scanner instanceof MLKITActivity);
        // A JSON profile carrying server and database fields; LOCALSERVER points at the test
        // server so the later steps can reach it.
        String qr = "{\"SHOP_CODE\":\"SHOP01\",\"CO\":\"01\",\"BRANCH\":\"01\",\"PROFILE_GROUP\":\"S2S\",\"SERVER_CODE\":\"C1001\","
                + "\"APPID\":\"" + APPID + "\",\"LOCALPROTOCOL\":\"http://\",\"NAME\":\"Corner Shop QR\",\"LOCALSERVER\":\"" + serverHost() + "\","
                + "\"PRIMARY_DB_HOST\":\"db.local\",\"PRIMARY_DB_PORT\":\"1433\",\"PRIMARY_DB_USER\":\"sa\",\"PRIMARY_DB_PWD\":\"x\",\"PRIMARY_DB_NAME\":\"SHOP\"}";
        // The scanner's private callback is read by reflection and given a BarcodeResult, in place
        // of a camera scan.
        Field callback = MLKITActivity.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner)).barcodeResult(new BarcodeResult(new Result(qr, null, null, BarcodeFormat.QR_CODE), null));
        // settle lets the saving and the move to AuthActivity finish before the checks.
        host.settle();
        assertTrue(host.screen(), host.top() instanceof AuthActivity);
        AppProfile p = profile();
        assertEquals("Corner Shop QR", p.Name);
        assertEquals(serverHost(), p.ServerHost);
        assertEquals("SHOP", p.Primary_DB_NAME);
    }

    // Job 1: a manual profile; only the server code is required.
    @Test
    public void registerByManualProfile() {
        SignedIn.boot(host);
        host.click(R.id.btnManual);
        assertTrue(host.top() instanceof ManualProfileActivity);
        // Pressing OK with every field empty is refused, and the screen stays.
        host.click(R.id.btnOk);
        assertTrue(host.top() instanceof ManualProfileActivity); // no server code: refused
        host.type(R.id.edtClient, "C1001");
        host.type(R.id.edtCO, "01");
        host.type(R.id.edtBranch, "01");
        host.type(R.id.edtCompanyName, "Corner Shop Manual");
        host.type(R.id.edtLocalServer, serverHost());
        host.click(R.id.btnOk);
        assertTrue(host.screen(), host.top() instanceof AuthActivity);
        AppProfile p = profile();
        assertEquals("Corner Shop Manual", p.Name);
        assertEquals("http://", p.ServerProtocol);
        assertEquals(serverHost(), p.ServerHost);
    }

    // Job 2: offline (SYS 13 = 1): the server import opens, users come through GetSQLResultJson,
    // a wrong password is refused and ADMIN signs in against the local SysUser row.
    @Test
    public void signInOffline() {
        // Choice 1 stores SYS parameter 13 as "1" and opens ServerImportActivity at once.
        registerWithRelationship(1);
        assertEquals("1", db.getAppParam("SYS", "SYS", 13).ParamValue);
        assertTrue(host.top() instanceof ServerImportActivity);
        // Importing SignedIn.SETS fills the local SysUser table, checked here through CASH1.
        SignedIn.importSets(host, SignedIn.SETS);
        AppProfile p = profile();
        SysUser cash = db.getSysUser(p.CO, p.BRANCH, "CASH1");
        assertNotNull(cash);
        assertEquals("Thandi Cashier", cash.USERNAME);

        // A wrong password keeps AuthActivity with an Invalid User/Password dialog, which is
        // closed before the next try.
        SignedIn.signInAs(host, "ADMIN", "0000");
        assertTrue(host.top() instanceof AuthActivity);
        assertTrue(dialogText().contains("Invalid User/Password"));
        host.closeDialogs();

        // The right password opens MainActivity, stores ADMIN in LOCAL_SESSION, writes the device
        // id to LastLogMacID and queues a USER trigger.
        SignedIn.signInAs(host, "ADMIN", "1234");
        assertTrue(host.screen(), host.top() instanceof MainActivity);
        assertEquals("ADMIN", new LOCAL_SESSION(RuntimeEnvironment.getApplication()).USERCODE);
        assertEquals(SignedIn.DEVICE_ID, db.getSysUser(p.CO, p.BRANCH, "ADMIN").LastLogMacID);
        assertFalse(triggers("USER").isEmpty());
    }

    /**
     * Online (SYS 13 = 2): no import at first use; closed and started again, the sign-in screen
     * opens the server import (no local users) and the usual sets are imported. Ends on AuthActivity.
     */
    private void onlineAndImported() {
        registerWithRelationship(2);
        assertTrue(host.screen(), host.top() instanceof AuthActivity);
        // Confirming the power button empties the stack; host.boot() then starts the app again as
        // a new launch.
        host.click(R.id.btnPower);
        host.click(R.id.btnYes); // close the app
        assertTrue(host.stack.isEmpty());
        host.boot();
        assertTrue(host.screen(), host.top() instanceof ServerImportActivity);
        SignedIn.importSets(host, SignedIn.SETS);
    }

    // Job 2: online (SYS 13 = 2): the sign-in goes to the server, which refuses the licence; the refusal is shown.
    @Test
    public void signInOnlineIsRefusedForTheLicence() {
        onlineAndImported();
        assertEquals("2", db.getAppParam("SYS", "SYS", 13).ParamValue);
        SignedIn.signInAs(host, "ADMIN", "1234");
        assertTrue(host.top() instanceof AuthActivity);
        // After the refusal LOCAL_SESSION's user code stays empty, so no one is signed in.
        assertTrue(dialogText(), dialogText().contains("Licence Refused"));
        assertEquals("", new LOCAL_SESSION(RuntimeEnvironment.getApplication()).USERCODE);
    }

    // Job 5: ADMIN's till 1 was left open by another device: the server answers X-TILL; auto-close
    // prints the till report, closes the till locally (queued for the server) and signs in again.
    @Test
    public void autoCloseAnUnclosedTill() throws Exception {
        NetPrinterStandIn printer = new NetPrinterStandIn(0).start();
        try {
            // On the server, till 1 of 01/01 is made open by device TAB-OTHER with cash-up 7 and
            // CASH 120; the sign-in below reports it.
            host.server.database().update("UPDATE [POSTillMaster] SET [CASHUPNO]=7,[STATUS]='O',[OTLLICKEY]='TAB-OTHER',[CASH]=120"
                    + " WHERE [CO]='01' AND [BRANCH]='01' AND [TILLNO]='1'");
            // SYS 30 to 32 point printing at the test printer as type NET with its host and port,
            // set before the online setup runs.
            db.updateAppParam("SYS", "SYS", 30, "NET");
            db.updateAppParam("SYS", "SYS", 31, printer.getHost());
            db.updateAppParam("SYS", "SYS", 32, String.valueOf(printer.getPort()));
            onlineAndImported();
            SignedIn.signInAs(host, "ADMIN", "1234");
            assertTrue(dialogText(), dialogText().contains("TILL Is Used By Other Device(TAB-OTHER)"));
            host.click(R.id.btnAutoClose);
            // Waits up to 5000 ms for one print job, whose text must contain Front Till.
            assertTrue(printer.awaitJobs(1, 5000));
            assertTrue(new String(printer.getJobs().get(0), NetPrinterStandIn.SLIP_CHARSET).contains("Front Till"));
            // The local copy of till 1 is closed with CASHCOUNT 620, and a TILL trigger for till 1
            // is queued.
            POSTillMaster till = db.getPOSTillMaster("01", "01", "1");
            assertEquals("C", till.STATUS);
            assertEquals(620, till.CASHCOUNT, 0.001);
            assertEquals("1", triggers("TILL").get(0).DOCNO);
            // the sign-in is tried again at once and the server still has the till open until the
            // background sync (job 52) uploads the closed till; after it, the sign-in goes on to the licence
            assertTrue(dialogText(), dialogText().contains("TILL Is Used By Other Device"));
            // API_LICENSE_SKIP is static, so it is saved and restored around RunLocalTrigger, and
            // the later sign-in still meets the licence check.
            String skip = GENESIS.API_LICENSE_SKIP;
            GENESIS.API_LICENSE_SKIP = "Y"; // as OnceServerWorker runs the local triggers
            new ServiceTask(RuntimeEnvironment.getApplication()).RunLocalTrigger();
            GENESIS.API_LICENSE_SKIP = skip;
            // After the triggers run, the server's till row is closed as well, so the next sign-in
            // gets past the till check to the licence refusal.
            assertEquals("C", host.server.database().first("SELECT [STATUS] FROM [POSTillMaster] WHERE [CO]='01' AND [BRANCH]='01' AND [TILLNO]='1'")
                    .get("STATUS").getAsString());
            host.closeDialogs();
            SignedIn.signInAs(host, "ADMIN", "1234");
            assertTrue(dialogText(), dialogText().contains("Licence Refused"));
        } finally {
            // Stops the printer even when an assertion fails.
            printer.stop();
        }
    }

    // Job 3: CASH1 still has the issued password: the change is forced, then the sign-in goes on.
    @Test
    public void forcedPasswordChange() {
        // With choice 0 the sets are imported straight after registering.
        registerWithRelationship(0);
        SignedIn.importSets(host, SignedIn.SETS);
        // CASH1 still has its issued password ABC123, so sign-in goes to PasswordActivity first.
        SignedIn.signInAs(host, "CASH1", "ABC123");
        assertTrue(host.screen(), host.top() instanceof PasswordActivity);
        // A confirm that does not match (5678 against 5679) is refused with a dialog, and only the
        // confirm field is typed again.
        host.type(R.id.edtPWD, "5678");
        host.type(R.id.edtConfirm, "5679");
        host.click(R.id.btnOk);
        assertTrue(dialogText().contains("passwords do not match"));
        host.closeDialogs();
        host.type(R.id.edtConfirm, "5678");
        host.click(R.id.btnOk);
        assertTrue(host.screen(), host.top() instanceof MainActivity);
        AppProfile p = profile();
        // The new password is saved locally, and a USERPWD trigger carries CASH1 for the server.
        assertEquals("5678", db.getSysUser(p.CO, p.BRANCH, "CASH1").USERPSWD);
        assertEquals("CASH1", triggers("USERPWD").get(0).DOCNO);
        assertEquals("CASH1", new LOCAL_SESSION(RuntimeEnvironment.getApplication()).USERCODE);
    }

    // Job 4: unlinking clears the profile, users and parameters and goes back to registration.
    @Test
    public void unlinkDevice() {
        registerWithRelationship(0);
        // Only the company and user sets are imported, enough for Total_SysUsersAll to be above
        // zero.
        SignedIn.importSets(host, Arrays.asList("Company And Branches", "Users"));
        assertTrue(db.Total_SysUsersAll() > 0);
        // Unlinking removes the profile and every user, returns to SetupActivity and queues
        // exactly one TILLREG trigger.
        host.click(R.id.btnUnlink);
        assertTrue(host.screen(), host.top() instanceof SetupActivity);
        assertTrue(db.getAppProfiles(APPID).isEmpty());
        assertEquals(0, db.Total_SysUsersAll());
        assertEquals(1, triggers("TILLREG").size());
    }
}
