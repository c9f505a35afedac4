package za.co.melsania.genesissystems.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.printer.NetPrinterStandIn;
import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.views.NFCReaderActivity;
import za.co.melsania.genesissystems.views.SettingsActivity;
import za.co.melsania.genesissystems.views.SetupActivity;
import za.co.melsania.standalonestock.ProgramHost;
import za.co.melsania.standalonestock.SignedIn;

/**
 * Jobs 48 and 51: the parameter screens (general with RabbitMQ, UI, camera, scale, printer) with
 * their saves and Reset from assets/db/coredb.xml, and every settings-dashboard tile. Reached from
 * the home screen's menu (Settings) through the admin gate (system sign-in).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsScreensJobsTest {
    private final ProgramHost host = new ProgramHost();
    private final NetPrinterStandIn printer = new NetPrinterStandIn(0);
    /**
     * The settings activity captured after the gate. The tile test uses it for its navigation
     * controller and for the intents it starts.
     */
    private Activity settings;

    @Before
    public void openSettings() throws Exception {
        ProgramHost.network(true); // the printer test reaches the printer stand-in over the network
        host.startServer();
        SignedIn.signIn(host);
        // the user allows the Bluetooth prompt the printer screens raise
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        host.click(R.id.btnMenu);
        host.click(R.id.btnFullSettings);
        host.type(R.id.txtCode, "SYSADMIN");
        // The system password is the current time in GENESIS.PinFormat, computed when it is typed.
        host.type(R.id.txtPassword, GENESIS.PinFormat.format(new Date()));
        host.click(R.id.button);
        settings = host.top();
        assertTrue(host.screen(), settings instanceof SettingsActivity && host.find(R.id.btnGeneral).isShown());
    }

    @After
    public void tearDown() {
        host.stop();
        printer.stop();
    }

    /**
     * The same pipe-joined row lookup, always run against core.db.
     */
    static List<String> rows(String sql, String... args) {
        return ProgramHost.rows("core.db", sql, args);
    }

    /**
     * One SYS parameter's value by its number. get(0) throws when no such parameter row exists.
     * For example, param(10) gives "60" after a Reset.
     */
    static String param(int num) {
        return rows("SELECT ParamValue FROM APPParam WHERE CO='SYS' AND MODCODE='SYS' AND ParamNo=?", String.valueOf(num)).get(0);
    }

    /**
     * The parameter numbers queued for sync, in queue order. The list is empty when nothing has
     * been saved.
     */
    static List<String> paramTriggers() {
        return rows("SELECT PARAM_2 FROM AppTrigger WHERE TASK='APP_PARAM' AND TASK_ACTION='UPDATE' ORDER BY RECID");
    }

    /**
     * Unlike a failing lookup, this returns "" when no dialog is showing or the dialog has no
     * message view, so a test can check that the text is empty. The text is trimmed.
     */
    private String dialogText() {
        List<Dialog> shown = ProgramHost.dialogs();
        TextView message = shown.isEmpty() ? null : shown.get(shown.size() - 1).findViewById(R.id.message);
        return message == null ? "" : message.getText().toString().trim();
    }

    /** The newest dialog's message begins with the text (a footer with time, user and device follows). */
    private void assertDialog(String expected) {
        String shown = dialogText();
        assertTrue("expected " + expected + " but was " + shown, shown.startsWith(expected));
    }

    /** Presses the dialog's Ok, as the user closes a success or error message. */
    private void ok() {
        host.click(R.id.btnYes);
    }

    /**
     * Compares each item's text, passed through Utils.StripCode, with the code. On a match it
     * selects the item and settles, so the spinner's listener has run before the next step.
     * Without a match it throws.
     */
    private void pick(int spinnerId, String code) {
        Spinner spinner = (Spinner) host.find(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (Utils.StripCode(String.valueOf(spinner.getItemAtPosition(i))).equals(code)) {
                spinner.setSelection(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("No " + code + " in spinner " + spinnerId);
    }

    /**
     * Works for any Checkable view, such as the screens' switches.
     */
    private void check(int id, boolean on) {
        ((Checkable) host.find(id)).setChecked(on);
    }

    private String text(int id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /** Job 48, general settings: RabbitMQ connection saved (what the consumer connects with), network timeout saved, Reset restores the timeout. */
    @Test
    public void job48_generalSettingsRabbitMQAndReset() {
        host.click(R.id.btnGeneral);
        assertTrue(host.screen(), host.find(R.id.edtRabbitHOST).isShown());
        host.type(R.id.edtRabbitHOST, "127.0.0.1");
        host.type(R.id.edtRabbitPort, "5672");
        host.type(R.id.edtRabbitUser, "guest");
        host.type(R.id.edtRabbitPWD, "guest");
        host.type(R.id.edtRabbitVirtual, "/");
        check(R.id.swtEnableRabbit, true);
        host.click(R.id.btnOk_Rabbit);
        assertDialog("RabbitMQ Settings are saved!!");
        ok();
        // Host, port, user, password and virtual host are saved as parameters 80, 85, 83, 82 and
        // 84, and the enable switch as 89.
        assertEquals(List.of("127.0.0.1", "5672", "guest", "guest", "/", "Y"),
                List.of(param(80), param(85), param(83), param(82), param(84), param(89)));
        // The in-memory GENESIS.SYSTEM_SETTINGS is updated too, not only the database.
        assertEquals("127.0.0.1", Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 80));
        // Exactly 80 to 85 are queued for sync, so parameter 89 is saved without a trigger.
        assertEquals(List.of("80", "81", "82", "83", "84", "85"), paramTriggers());

        host.type(R.id.edtNetTimeout, "120");
        host.click(R.id.btnOk_Network);
        assertDialog("Network Settings are saved!!");
        ok();
        assertEquals("120", param(10));

        host.click(R.id.btnReset);
        assertDialog("Reset was successful!!");
        ok();
        // The timeout goes back to 60 both in the database and in the field on screen.
        assertEquals("60", param(10));
        assertEquals("60", text(R.id.edtNetTimeout));
        assertEquals("127.0.0.1", param(80)); // RabbitMQ is not among the reset parameters
    }

    /** The network limits are checked before anything is written. */
    @Test
    public void networkSaveRefusesCardWaitUnder90Seconds() {
        host.click(R.id.btnGeneral);
        host.type(R.id.edtNetTimeout, "30");
        host.type(R.id.edtCardResponseWait, "89");
        host.click(R.id.btnOk_Network);
        assertDialog("Default Card Wait Time Cannot Be Less Than 90 Seconds");
        // Neither the timeout (10) nor the card wait (19) changed, even though the timeout of 30
        // was typed first, and nothing was queued.
        assertEquals(List.of("60", "90"), List.of(param(10), param(19)));
        assertEquals(List.of(), paramTriggers());
    }

    /** Job 48, UI, camera and scale screens: their spinners are filled from the parameters' field details, saves land in the parameters, Reset restores. */
    @Test
    public void job48_uiCameraScaleSettings() {
        host.click(R.id.btnUISet);
        check(R.id.swtPlaySoundOnKeyPress, true);
        host.type(R.id.edtLCDwidth, "160");
        host.click(R.id.btnOk_Device);
        // The values are already stored before the dialog's Ok is pressed.
        assertEquals("Y", param(915));
        assertEquals("160", param(912));
        ok();
        host.click(R.id.btnReset);
        assertDialog("Reset was successful!!");
        ok();
        // Reset restores both values changed above: 915 to N and 912 to 120.
        assertEquals(List.of("N", "120"), List.of(param(915), param(912)));
        check(R.id.swtAllowOrder, true);
        host.click(R.id.btnOkParam);
        assertEquals("Y", param(935));
        assertTrue("the allow-order change is queued to sync", paramTriggers().contains("935"));
        ok();
        host.click(R.id.btnPower);

        host.click(R.id.btnCamera);
        pick(R.id.spCameraTypes, "EXTERNAL");
        host.type(R.id.edtImageWidth, "640");
        host.click(R.id.btnOkImageParam);
        ok();
        assertEquals(List.of("EXTERNAL", "640"), List.of(param(50), param(54)));
        host.click(R.id.btnPower);

        host.click(R.id.btnScale);
        // The baud rate spinner must offer exactly 8 rates.
        assertEquals(8, ((Spinner) host.find(R.id.edtSerialBaudrate)).getCount());
        pick(R.id.spScaleTypes, "SERIAL");
        pick(R.id.edtSerialBaudrate, "19200");
        host.click(R.id.btnOkScaleParam); // Save scale
        assertDialog("Scale Settings are saved!!");
        ok();
        assertEquals(List.of("SERIAL", "19200"), List.of(param(65), param(69)));
        pick(R.id.spScaleWeight, "KG");
        host.type(R.id.edtScaleTare, "0.25");
        host.click(R.id.btnOkScaleSet); // Save weighing
        ok();
        assertEquals(List.of("KG", "0.25"), List.of(param(75), param(76)));
        host.click(R.id.btnReset);
        ok();
        // Reset restores scale type 65, baud rate 69 and weight unit 75. The tare in 76 is not
        // checked.
        assertEquals(List.of("NONE", "9600", "G"), List.of(param(65), param(69), param(75)));
    }

    /** Job 48, printer: a network printer is saved only after its test slip reached the printer; printing parameters and Reset. */
    @Test
    public void job48_printerSettingsTestPrintAndReset() throws Exception {
        printer.start();
        host.click(R.id.btnPrinters);
        // Every printer spinner must have been filled. The resource name of a failing spinner is
        // used as the message.
        for (int id : new int[]{R.id.spPrinterTypes, R.id.spPrinterLanguage, R.id.spPrinterMethod, R.id.spPrintDensity,
                R.id.spPrintOrientation, R.id.edtCPCLPaperSize, R.id.edtCPCLPaperType, R.id.edtSerialBaudrate, R.id.edtBTPrinters}) {
            assertTrue(settings.getResources().getResourceEntryName(id), ((Spinner) host.find(id)).getCount() > 0);
        }
        pick(R.id.spPrinterTypes, "NET");
        host.type(R.id.edtPrinterIP, "127.0.0.1");
        host.type(R.id.edtPrinterPort, String.valueOf(printer.getPort()));
        host.click(R.id.btnOkPrinter);
        assertDialog("Printer Settings are saved!!");
        ok();
        assertTrue(printer.awaitJobs(1, 5000));
        assertEquals(List.of("NET", "127.0.0.1", String.valueOf(printer.getPort())), List.of(param(30), param(31), param(32)));

        pick(R.id.spPrinterLanguage, "CPCL");
        host.type(R.id.edtReceiptTotals, "42");
        host.click(R.id.btnOkPrinterParam);
        assertDialog("Printer's Parameters are saved!!");
        ok();
        assertEquals(List.of("CPCL", "42"), List.of(param(37), param(41)));

        host.click(R.id.btnReset);
        ok();
        // Reset returns type, address, language and receipt totals to their defaults.
        assertEquals(List.of("NONE", "", "ESC", "32"), List.of(param(30), param(31), param(37), param(41)));
    }

    /** A network printer that does not answer is not saved. */
    @Test
    public void printerThatFailsItsTestIsNotSaved() throws Exception {
        printer.start();
        int port = printer.getPort();
        printer.stop(); // nothing listens there now
        host.click(R.id.btnPrinters);
        pick(R.id.spPrinterTypes, "NET");
        host.type(R.id.edtPrinterIP, "127.0.0.1");
        host.type(R.id.edtPrinterPort, String.valueOf(port));
        host.click(R.id.btnOkPrinter);
        assertTrue(host.screen(), !dialogText().isEmpty() && !dialogText().contains("saved"));
        assertEquals(List.of("NONE", ""), List.of(param(30), param(31)));
    }

    /** Job 51: every dashboard tile reaches its screen through the settings navigation graph. */
    @Test
    public void job51_everyDashboardTileReachesItsScreen() {
        // Each tile paired with either the navigation destination it must open, or the Activity
        // class for the two tiles that start a separate screen.
        Object[][] tiles = {
                {R.id.btnGeneral, R.id.nav_general}, {R.id.btnUISet, R.id.nav_ui_settings},
                {R.id.btnPrinters, R.id.nav_printer}, {R.id.btnCamera, R.id.nav_camera},
                {R.id.btnScale, R.id.nav_scale}, {R.id.btnCardDevices, R.id.nav_card_devices},
                {R.id.btnTills, R.id.nav_till_master}, {R.id.btnUsers, R.id.nav_users},
                {R.id.btnTriggers, R.id.nav_triggers}, {R.id.btnTemplates, R.id.nav_templates},
                {R.id.btnTenderTypes, R.id.nav_tender_types}, {R.id.btnCodes, R.id.nav_codemaster},
                {R.id.btnParams, R.id.nav_parameter}, {R.id.btnStores, R.id.nav_stores},
                {R.id.btnBlueLabel, R.id.nav_bluelabel_voucher}, {R.id.btnBlueLabelMeter, R.id.nav_bluelabel_meter},
                {R.id.btnScanner, NFCReaderActivity.class}, {R.id.btnProfiles, SetupActivity.class}};
        NavController nav = Navigation.findNavController(settings, R.id.nav_host_fragment_content_settings);
        for (Object[] tile : tiles) {
            host.click((Integer) tile[0]);
            String name = settings.getResources().getResourceEntryName((Integer) tile[0]);
            if (tile[1] instanceof Class) {
                assertEquals(name, tile[1], host.top().getClass());
                // A separate screen is finished and the looper settled, to return to the
                // dashboard.
                host.top().finish();
                host.settle();
            } else {
                assertEquals(name, tile[1], nav.getCurrentDestination().getId());
                TextView header = (TextView) host.find(R.id.txtHeader);
                assertTrue(name, header.isShown() && header.getText().length() > 0);
                nav.popBackStack();
                host.settle();
            }
            // Every tile must end back on the dashboard before the next one is clicked.
            assertEquals(name, R.id.nav_set_dash, nav.getCurrentDestination().getId());
        }
        // the navigation drawer's items are joined to the graph
        com.google.android.material.navigation.NavigationView drawer = settings.findViewById(R.id.nav_view);
        // Opens the users entry through the drawer menu and expects the same destination as the
        // tile.
        drawer.getMenu().performIdentifierAction(R.id.nav_users, 0);
        host.settle();
        assertEquals(R.id.nav_users, nav.getCurrentDestination().getId());
        nav.popBackStack();
        host.settle();
        // the dashboard's menu: each entry opens its screen
        int[] entries = {R.id.btnNotifications, R.id.btnServerImport, R.id.btnApiHost, R.id.btnAppManual, R.id.btnMelsaNia,
                R.id.btnWhatsNew, R.id.btnLogFile, R.id.btnAbout, R.id.btnReports};
        for (int entry : entries) {
            // Clicked and idled directly, so that the menu is open before its entry is clicked.
            host.find(R.id.btnMenu).performClick();
            ProgramHost.idle();
            host.find(entry).performClick();
            // Takes the intent the entry started and requires only that the package manager
            // resolves it to an activity. The screen itself is not launched.
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertTrue(settings.getResources().getResourceEntryName(entry), started != null && started.getComponent() != null
                    && ((FragmentActivity) settings).getPackageManager().resolveActivity(started, 0) != null);
        }
    }
}
