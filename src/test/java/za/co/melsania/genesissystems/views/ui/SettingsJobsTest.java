/*
 * Robolectric tests that sign in against the host's server, pass the admin gate to the settings
 * dashboard, drive its screens by clicking view ids, and then check the result in the local SQLite
 * databases through rows(), in the server database, in the last dialog shown and in the printer's
 * received jobs. The setup marks the active network as internet-capable before it starts the
 * server and signs in, and each test then begins from the home screen. Tests reach settings
 * through openSettings, which needs the home screen on top. The teardown stops the host and the
 * printer after every test.
 */
package za.co.melsania.genesissystems.views.ui;

import static za.co.melsania.standalonestock.ProgramHost.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.printer.NetPrinterStandIn;
import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.ServiceTask;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.SysModule;
import za.co.melsania.genesissystems.model.SysTax;
import za.co.melsania.genesissystems.views.ServerImportActivity;
import za.co.melsania.genesissystems.views.SettingsActivity;
import za.co.melsania.genesissystems.views.TillHistoryActivity;
import za.co.melsania.genesissystems.views.UserParametersActivity;
import za.co.melsania.standalonestock.MainActivity;
import za.co.melsania.standalonestock.ProgramHost;
import za.co.melsania.standalonestock.SignedIn;

/**
 * Jobs 43-47: the settings screens, reached from the home screen's menu (Settings) through the
 * admin gate (system sign-in), then the dashboard's buttons.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsJobsTest {
    /** What the app sends as this device's id. */
    static final String DEVICE = SignedIn.DEVICE_ID;
    /**
     * The Robolectric application, shared by the connectivity setup, hubDB, ServiceTask, the
     * database path lookup and the fallback export directory.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ProgramHost host = new ProgramHost();
    /**
     * Only job45_tillMasters starts this printer, and it reads the printer's host and port back
     * from it after the start rather than fixing them here.
     */
    private final NetPrinterStandIn printer = new NetPrinterStandIn(0);

    @Before
    public void signIn() throws Exception {
        // Gives the active network the INTERNET capability before sign-in, so any code that checks
        // connectivity sees the device as online.
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The server must be running before SignedIn.signIn, and every test starts from the screen
        // that sign-in leaves on top.
        host.startServer();
        SignedIn.signIn(host);
    }

    /** Home menu -> Settings -> the admin gate -> the settings dashboard. */
    private void openSettings() {
        host.click(R.id.btnMenu);
        host.click(R.id.btnFullSettings);
        // ADMIN holds no settings access: the admin gate asks for a system sign-in
        host.type(R.id.txtCode, "SYSADMIN");
        // The password is the current time run through GENESIS.PinFormat, so it is worked out at
        // call time; a pin formatted earlier could go stale.
        host.type(R.id.txtPassword, GENESIS.PinFormat.format(new Date()));
        host.click(R.id.button);
        // Checking that the Users button is shown proves the dashboard itself opened, not only the
        // activity. Closing the dialogs afterwards keeps the gate's leftovers out of later
        // lastDialogText calls.
        assertTrue(host.screen(), host.top() instanceof SettingsActivity && host.find(R.id.btnUsers).isShown());
        host.closeDialogs();
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so the host and the printer's socket do not
        // leak into the next test.
        host.stop();
        printer.stop();
    }

    /**
     * Joins the object's values with '|' in keySet order; for example TASK=USER, DOCNO=ADMIN,
     * ROWS=1 gives "USER|ADMIN|1", with a bar added only once the builder already holds text.
     */
    static String row(JsonObject json) {
        StringBuilder out = new StringBuilder();
        for (String key : json.keySet()) out.append(out.length() == 0 ? "" : "|").append(json.get(key).getAsString());
        return out.toString();
    }

    /**
     * Fails the test, with the screen dump as its message, when no dialog is showing; otherwise it
     * reads R.id.message of the most recently shown dialog, or "" if that dialog has none.
     */
    private String lastDialogText() {
        List<Dialog> shown = ProgramHost.dialogs();
        assertFalse(host.screen(), shown.isEmpty());
        TextView message = shown.get(shown.size() - 1).findViewById(R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Job 43: the settings menu's Server Import, every data set ticked. */
    @Test
    public void job43_serverImportOfEveryDataSet() {
        openSettings();
        host.click(R.id.btnMenu);
        host.click(R.id.btnServerImport);
        assertTrue(host.top() instanceof ServerImportActivity);
        ListView list = (ListView) host.find(R.id.listViewChecklist);
        // The checklist offers 24 data sets, all ticked when it opens, so pressing OK imports
        // every one of them.
        assertEquals(24, list.getCount());
        host.click(R.id.btnOk); // all 24 start ticked
        String summary = lastDialogText();
        // Any set whose summary line contains Failed or ERROR fails the whole test.
        assertFalse(summary, summary.contains("Failed") || summary.contains("ERROR"));
        assertTrue(summary, summary.contains("Stock Document Lines 1 Imported!"));
        assertEquals(List.of("REP1|Thabo Mokoena", "REP2|Lerato Dlamini"),
                rows("core.db", "SELECT CODE, DESCRIPTION FROM SysCodeMaster WHERE CODETYPE='SYSREP' ORDER BY CODE"));
        assertEquals(List.of("01|Main Store", "02|Back Room"),
                rows("core.db", "SELECT CODE, DESCRIPTION FROM SysCodeMaster WHERE CODETYPE='SYSWH' ORDER BY CODE"));
        assertEquals(List.of("0|0", "1|15"), rows("core.db", "SELECT taxCode, taxRate FROM SysTAX ORDER BY taxCode"));
        // The imported card device is tied to this device's id through DEFAULTMACID.
        assertEquals(List.of("CD-3001"), rows("core.db", "SELECT DEVICEID FROM SysCardDevices WHERE DEFAULTMACID=?", DEVICE));
        assertEquals(List.of("Y"), rows("core.db", "SELECT SHVIP FROM SYSBRSHARE WHERE BRANCH='02'"));
        // history comes for the last days only: the 2020 document stays on the server
        assertEquals(List.of("7001"), rows("document.db", "SELECT DocNo FROM STKDocHdr"));
        // The one line of document 7001 carries stock code 1001 at quantity -2.
        assertEquals(List.of("1001|-2"), rows("document.db", "SELECT StockCode, Quantity FROM STKDocDet"));
        assertEquals(List.of("D100|Spaza Mart"), rows("account.db", "SELECT Account, Name FROM DEBMaster WHERE Account='D100'"));
    }

    /** Job 44: users, their access, and a new user (which gets a password and a till of its own). */
    @Test
    public void job44_usersAccessAndNewUser() throws Exception {
        openSettings();
        host.click(R.id.btnUsers);
        // the server's CELLNO is the user's phone
        assertEquals(List.of("CASH1|0825550102"), rows("core.db", "SELECT USERCODE, PHONE FROM SYSUser WHERE USERCODE='CASH1'"));
        host.click(R.id.btn1); // a user's details: put on hold
        String code = ((TextView) host.find(R.id.txtCode)).getText().toString();
        Spinner status = (Spinner) host.find(R.id.spStatus);
        // Position 1 of the status spinner is the on-hold entry; saving it stores STATUS H for the
        // user whose code is read from txtCode.
        assertEquals("H=On Hold", status.getItemAtPosition(1));
        status.setSelection(1);
        host.type(R.id.txtPhone, "0825550199");
        host.click(R.id.button);
        assertEquals(List.of("H"), rows("core.db", "SELECT STATUS FROM SYSUser WHERE USERCODE=?", code));
        // API_LICENSE_SKIP is a static field, so it stays set for the rest of the test process.
        GENESIS.API_LICENSE_SKIP = "Y"; // behind the licence, as the sync workers upload
        new ServiceTask(ctx).RunLocalTrigger(); // the phone goes up as the server's CELLNO
        assertEquals("0825550199", host.server.database().first("SELECT [CELLNO] FROM [SYSUser] WHERE [USERCODE]=?", code).get("CELLNO").getAsString());
        host.click(R.id.btn4); // ADMIN's access
        assertTrue(host.top() instanceof UserParametersActivity);
        Spinner modules = (Spinner) host.find(R.id.spModule);
        // Chooses the STK module by MODCODE rather than by position; if no entry matches, the
        // selection stays unchanged.
        for (int i = 0; i < modules.getCount(); i++) {
            if (((SysModule) modules.getItemAtPosition(i)).MODCODE.equals("STK")) modules.setSelection(i);
        }
        // Settling lets the access list reload for STK before the screen text is captured.
        host.settle();
        // The screen is captured before btnPower leaves the access screen, and the assertion reads
        // the captured text.
        String access = host.screen();
        host.click(R.id.btnPower);
        assertTrue(access, access.contains("Module: STK\nUser: ADMIN\nValue: Y"));

        host.click(R.id.subNew);
        host.type(R.id.txtCode, "clerk2");
        host.type(R.id.txtDesc, "Second Clerk");
        host.click(R.id.button);
        assertTrue(host.screen(), lastDialogText().startsWith("Password is"));
        // The code typed as clerk2 is stored upper-cased as CLERK2 with status A. With tills 1 and
        // 2 already present, the user's own till is number 3.
        assertEquals(List.of("CLERK2|Second Clerk|A|3"), rows("core.db", "SELECT USERCODE, USERNAME, STATUS, DEFTILLNO FROM SYSUser WHERE USERCODE='CLERK2'"));
        // The new user's till is named after the user with the suffix " - TILL" and starts with
        // status C.
        assertEquals(List.of("Second Clerk - TILL|C"), rows("core.db", "SELECT NAME, STATUS FROM POSTillMaster WHERE TILLNO='3'"));
        // Exactly one USER trigger is queued for the new user's upload.
        assertEquals(1, rows("core.db", "SELECT RECID FROM AppTrigger WHERE TASK='USER' AND DOCNO='CLERK2'").size());
    }

    /** Job 45: till masters: close an open till (till report to the printer, auto-close), its history, edit, import, CSV export. */
    @Test
    public void job45_tillMasters() throws Exception {
        // the receipt printer, set up as the home menu's printer setup does (job 38)
        printer.start();
        host.click(R.id.btnMenu);
        host.click(R.id.btnPrinterSettings);
        Spinner types = (Spinner) host.find(R.id.spPrinterTypes);
        // Picks the network printer type by its "NET=" prefix, not by position, and points it at
        // the printer's host and port.
        for (int i = 0; i < types.getCount(); i++) if (String.valueOf(types.getItemAtPosition(i)).startsWith("NET=")) types.setSelection(i);
        host.type(R.id.edtPrinterIP, printer.getHost());
        host.type(R.id.edtPrinterPort, String.valueOf(printer.getPort()));
        host.click(R.id.button);
        host.closeDialogs();
        openSettings();
        host.click(R.id.btnTills);
        // Counting the jobs first separates the till report from anything printed during setup.
        int before = printer.getJobs().size();
        host.click(R.id.btn2); // Close on till 1: its till report is printed and the till closed
        host.closeDialogs();
        List<byte[]> jobs = printer.getJobs();
        // Decodes the newest job with the printer's slip charset so the till name can be searched
        // as text.
        String report = new String(jobs.get(jobs.size() - 1), NetPrinterStandIn.SLIP_CHARSET);
        assertEquals(1, jobs.size() - before);
        assertTrue(report, report.contains("Front Till"));
        // Closing till 1 sets it to C at cash-up 12, and till 2 stays A at 7.
        assertEquals(List.of("1|C|12", "2|A|7"), rows("core.db", "SELECT TILLNO, STATUS, CASHUPNO FROM POSTillMaster ORDER BY TILLNO"));
        // The close also writes a matching history row for till 1.
        assertEquals(List.of("1|C|12"), rows("core.db", "SELECT TILLNO, STATUS, CASHUPNO FROM POSTillHistory WHERE TILLNO='1'"));

        host.click(R.id.btn4); // its history
        assertTrue(host.top() instanceof TillHistoryActivity);
        assertTrue(host.screen(), host.screen().contains("Cash-Up NO.: 12"));
        host.click(R.id.btnPower);

        host.click(R.id.btn1); // a closed till can be edited
        host.type(R.id.txtDesc, "Front Till East");
        host.click(R.id.button);
        assertEquals(List.of("Front Till East"), rows("core.db", "SELECT NAME FROM POSTillMaster WHERE TILLNO='1'"));
        // By now till 1 has two TILL triggers queued, one after its close and one after this edit.
        assertEquals(2, rows("core.db", "SELECT RECID FROM AppTrigger WHERE TASK='TILL' AND DOCNO='1'").size());

        host.click(R.id.subImport); // the server's tills come back over the local ones
        assertTrue(lastDialogText(), lastDialogText().contains("Till Masters 2 Imported!"));
        host.closeDialogs();
        // The import replaced the local edit, so till 1 is back to "Front Till" with status A.
        assertEquals(List.of("Front Till|A"), rows("core.db", "SELECT NAME, STATUS FROM POSTillMaster WHERE TILLNO='1'"));

        // Storage permissions are granted before the export, which writes a file to disk.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        host.click(R.id.subExportCSV);
        String exported = lastDialogText();
        assertTrue(exported, exported.contains("2 Records Exported"));
        // Looks for the export in GENESIS.EXPORTS_DIR when it is set, and otherwise in the app's
        // external files directory.
        File dir = GENESIS.EXPORTS_DIR != null ? GENESIS.EXPORTS_DIR : ctx.getExternalFilesDir(null);
        File[] csv = dir.listFiles((d, name) -> name.startsWith("TILLMASTERS_"));
        assertEquals(1, csv.length);
        List<String> lines = Files.readAllLines(csv[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertTrue(lines.get(1), lines.get(1).contains("Front Till"));
    }

    /** Job 46: card devices: import (the shop's Shop2Shop terminals and this device's server ones), a new device, delete. */
    @Test
    public void job46_cardDevices() {
        openSettings();
        host.click(R.id.btnCardDevices);
        host.click(R.id.subImport);
        assertTrue(lastDialogText(), lastDialogText().contains("Card Devices 2 Imported!"));
        host.closeDialogs();
        // CD-1001 exists before the import and is left out; both imported devices carry this
        // device's id.
        assertEquals(List.of("CD-2001|SHOP2SHOP|" + DEVICE, "CD-3001|BANK|" + DEVICE),
                rows("core.db", "SELECT DEVICEID, ISSUER, DEFAULTMACID FROM SysCardDevices WHERE DEVICEID<>'CD-1001' ORDER BY DEVICEID"));

        host.click(R.id.subNew);
        host.type(R.id.txtCode, "CD-4001");
        host.type(R.id.txtDesc, "Third Bank");
        host.type(R.id.txtHostAddress, "127.0.0.1");
        host.click(R.id.button); // no MAC id typed: this device's id is taken
        assertEquals(List.of("Third Bank|" + DEVICE + "|Y"), rows("core.db", "SELECT BANKNAME, DEFAULTMACID, STATUS FROM SysCardDevices WHERE DEVICEID='CD-4001'"));

        // The first device by RECID is read before the delete so the check names the row that btn3
        // removes.
        String first = rows("core.db", "SELECT DEVICEID FROM SysCardDevices ORDER BY RECID").get(0);
        host.click(R.id.btn3); // delete the first
        assertTrue(rows("core.db", "SELECT RECID FROM SysCardDevices WHERE DEVICEID=?", first).isEmpty());
        // Deleting a device queues a CREDITCARD trigger with action REMOVE for its id.
        assertEquals(List.of("CREDITCARD|REMOVE"), rows("core.db", "SELECT TASK, TASK_ACTION FROM AppTrigger WHERE DOCNO=?", first));
    }

    /** Job 47: the trigger queue: run local and server triggers, reset the failed ones, remove the done ones. */
    @Test
    public void job47_triggerQueue() throws Exception {
        hubDB db = new hubDB(ctx);
        // A trigger for a task no handler knows is created before the screen opens, so it is
        // listed and its run ends in a different status from the USER trigger.
        db.createAppTrigger("01", "01", "NOSUCHTASK", "UPDATE", "", "X1", "", "", "", "", "");
        db.close();
        openSettings();
        host.click(R.id.btnTriggers);
        assertTrue(host.screen(), host.screen().contains("NOSUCHTASK - UPDATE"));
        host.click(R.id.subRunAll); // local triggers to the server, then the server's triggers for this device
        // After the run, the USER trigger for ADMIN ends with status 9 and NOSUCHTASK with status
        // 5.
        assertEquals(List.of("USER|ADMIN|9", "NOSUCHTASK|X1|5"), rows("core.db", "SELECT TASK, DOCNO, STATUS FROM AppTrigger ORDER BY RECID"));
        assertEquals("the user went up", "USER|ADMIN|1", row(host.server.database().first("SELECT [TASK],[DOCNO],[ROWS] FROM [DEVICEUPLOADS] WHERE [DEVICEID]=?", DEVICE)));
        assertEquals("the server's trigger was taken", "9",
                host.server.database().first("SELECT [STATUS] FROM [DEVICETRIGGERS] WHERE [TASK]='STKMST'").get("STATUS").getAsString());
        host.click(R.id.subResetError5);
        host.click(R.id.subRemoveSuccess);
        // The two actions together remove the status-9 USER row and move the NOSUCHTASK row from 5
        // to 0.
        assertEquals(List.of("NOSUCHTASK|X1|0"), rows("core.db", "SELECT TASK, DOCNO, STATUS FROM AppTrigger ORDER BY RECID"));
    }

    /** The admin gate: a wrong system password is refused, and closing the gate leaves settings. */
    @Test
    public void adminGateRefusesAWrongPassword() {
        host.click(R.id.btnMenu);
        host.click(R.id.btnFullSettings);
        host.type(R.id.txtCode, "SYSADMIN");
        host.type(R.id.txtPassword, "999999"); // HHddMM: never an hour 99
        host.click(R.id.button);
        // The refusal shows as an error on the password field, not as a dialog.
        assertEquals("Enter valid password!", String.valueOf(((TextView) host.find(R.id.txtPassword)).getError()));
        host.click(R.id.btnClose);
        assertTrue(host.screen(), host.top() instanceof MainActivity);
    }

    /** A module admin who is no system user passes no gate; the network status shows, and the system-only entries stay hidden. */
    @Test
    public void moduleAdminSeesNoSystemOnlyEntries() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("core.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Gives ADMIN the UTL access directly in core.db for the current profile's company and
        // branch, so settings opens without the system sign-in.
        db.execSQL("INSERT INTO SYSUSERACCESS(CO, Branch, USERCODE, MODCODE, AccessNO, AccessValue) VALUES(?, ?, 'ADMIN', 'UTL', 1, 'Y')",
                new Object[]{GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH});
        db.close();
        host.click(R.id.btnMenu);
        host.click(R.id.btnFullSettings);
        assertTrue(host.screen(), host.top() instanceof SettingsActivity);
        Menu menu = ((NavigationView) host.find(R.id.nav_view)).getMenu();
        // Users stays visible to this module admin, while Templates and Profiles are hidden from
        // anyone who is not a system user.
        assertTrue(menu.findItem(R.id.nav_users).isVisible());
        assertFalse(menu.findItem(R.id.nav_templates).isVisible());
        assertFalse(menu.findItem(R.id.nav_profiles).isVisible());
        // The network status logo is expected to be cloud_ok_32 because the setup gave the network
        // the internet capability.
        assertEquals(R.drawable.cloud_ok_32, shadowOf(((ImageView) host.find(R.id.imgLogo)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Server import: "remove old data" clears a ticked core set before it is imported again; a set
     * the server fails is reported while the other sets still import, and the screen stays open.
     */
    @Test
    public void serverImportReportsAFailedSetAndClearsOldData() throws Exception {
        hubDB db = new hubDB(ctx);
        // Seeds tax code 9 locally so the test can show that removing old data cleared it.
        SysTax old = new SysTax("9");
        old.taxRate = 9;
        assertTrue(db.updateSysTAX(old));
        db.close();
        // Dropping the server's SYSBRSHARE table makes the Branch Shares set fail during import.
        host.server.database().update("DROP TABLE [SYSBRSHARE]");
        openSettings();
        host.click(R.id.btnMenu);
        host.click(R.id.btnServerImport);
        ListView list = (ListView) host.find(R.id.listViewChecklist);
        host.click(R.id.btnSelectAll); // clear all
        for (int i = 0; i < list.getCount(); i++) {
            String set = String.valueOf(list.getItemAtPosition(i));
            // Ticks only the two sets with these labels; each click toggles one row.
            if (set.equals("Company And Branches") || set.equals("Tax")) list.performItemClick(null, i, i);
        }
        ((CompoundButton) host.find(R.id.swtCheck)).setChecked(true);
        host.click(R.id.btnOk);
        String error = lastDialogText();
        // The error dialog names only Branch Shares, so the Tax set did not fail.
        assertTrue(error, error.startsWith("Branch Shares:") && !error.contains("Tax"));
        assertTrue(host.top() instanceof ServerImportActivity);
        String info = ((TextView) host.find(R.id.lblInfo)).getText().toString();
        // The other sets still import, and their results appear in lblInfo on the screen that
        // stays open.
        assertTrue(info, info.contains("Branches 2 Imported!") && info.contains("Tax 2 Imported!"));
        // Only the server's tax codes 0 and 1 remain; the local code 9 was cleared before the
        // reimport.
        assertEquals(List.of("0", "1"), rows("core.db", "SELECT taxCode FROM SysTAX ORDER BY taxCode"));
    }

    /** New user: reserved and existing user codes are refused and nothing is stored. */
    @Test
    public void newUserRefusesReservedAndExistingCodes() {
        openSettings();
        host.click(R.id.btnUsers);
        host.click(R.id.subNew);
        host.type(R.id.txtDesc, "Someone");
        host.type(R.id.txtCode, "root");
        host.click(R.id.button);
        assertTrue(lastDialogText().startsWith("Please use different usercode..usercode provided not allowed!"));
        // The dialog is dismissed so that the next lastDialogText reads the new refusal rather
        // than this one.
        ProgramHost.dialogs().get(ProgramHost.dialogs().size() - 1).dismiss();
        // The lower-case cash1 is refused as a duplicate of CASH1.
        host.type(R.id.txtCode, "cash1");
        host.click(R.id.button);
        assertTrue(lastDialogText().startsWith("Usercode already exists"));
        assertEquals(List.of("ADMIN", "CASH1"), rows("core.db", "SELECT USERCODE FROM SYSUser ORDER BY USERCODE"));
        // Neither refused code stored a user or queued a USER trigger.
        assertTrue(rows("core.db", "SELECT RECID FROM AppTrigger WHERE TASK='USER' AND DOCNO IN ('ROOT','CASH1')").isEmpty());
    }
}
