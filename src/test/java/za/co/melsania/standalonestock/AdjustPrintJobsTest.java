package za.co.melsania.standalonestock;

import static za.co.melsania.standalonestock.ProgramHost.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import android.util.SparseArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stubs.printer.NetPrinterStandIn;
import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.DocumentUtil;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.printers.MyPrinter;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.STKDocDet;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.standalonestock.views.selects.SelectStockActivity;
import za.co.melsania.standalonestock.views.terminals.DOCTerminalActivity;

/** Jobs 36 (stock adjustment terminal), 38 (printer setup + test print), 39 (slip setup). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AdjustPrintJobsTest {
    /**
     * Shared UI driver; its find, click, type, settle, screen and top calls are how every test
     * reaches the activity in front.
     */
    private final ProgramHost host = new ProgramHost();
    private final NetPrinterStandIn printer = new NetPrinterStandIn(0);

    /** The device is on a network with internet (Robolectric's connectivity service has no capabilities by default). */
    public static void online() {
        // Without this setup, Robolectric's connectivity service reports no capabilities, so the
        // active network has no internet capability.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Attaches the internet capability to whatever network getActiveNetwork returns.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Order matters: the network is marked online and the printer and server are started before
     * signing in.
     */
    @Before
    public void signIn() throws Exception {
        online();
        printer.start();
        host.startServer();
        SignedIn.signIn(host);
    }

    @After
    public void tearDown() {
        // The host is stopped before the printer, the reverse of startup order.
        host.stop();
        printer.stop();
    }

    /**
     * Opens the named app database file directly, read-write, runs one SQL statement and closes
     * it; used to seed rows that no app screen writes.
     */
    public static void exec(String db, String sql) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        d.execSQL(sql);
        d.close();
    }

    private void enter(int id, String text) {
        EditText edit = (EditText) host.find(id);
        edit.setText(text);
        // Only an ACTION_DOWN Enter is sent; the field's key handling is what reacts to it.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // In PAUSED looper mode, work posted by the key handling does not run until settle.
        host.settle();
    }

    private void select(int spinnerId, String code) {
        Spinner spinner = (Spinner) host.find(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by the prefix code followed by "="; the loop does not stop at the
            // first match, so if several items match, the last one stays selected.
            if (String.valueOf(spinner.getItemAtPosition(i)).startsWith(code + "=")) spinner.setSelection(i);
        }
        host.settle();
    }

    /** Job 38 through the home menu: printer type NET pointed at the stand-in, Test. */
    private void setupNetPrinter() {
        host.click(R.id.btnMenu);
        host.click(R.id.btnPrinterSettings);
        select(R.id.spPrinterTypes, "NET");
        host.type(R.id.edtPrinterIP, printer.getHost());
        host.type(R.id.edtPrinterPort, String.valueOf(printer.getPort()));
        // The same button id is used on the printer screen for the test print.
        host.click(R.id.button);
    }

    /** Enters qty of the line's item in the quantity dialog with the adjust type (C counts) and saves it. */
    private void adjust(String qty, String type) {
        // The quantity dialog must already be open, which enter or an item pick in the stock
        // browser does.
        host.type(R.id.txtQty, qty);
        select(R.id.spAdjustType, type);
        host.click(R.id.button);
    }

    @Test
    public void printerSetupSavesNetAndPrintsTheTestSlip() throws Exception {
        setupNetPrinter();
        assertTrue(host.screen(), printer.awaitJobs(2, 5000));
        assertTrue(printer.getReceivedText().contains("THOBELA"));
        hubDB db = new hubDB(host.top());
        // Settings 30 and 31 are read back from hubDB, and setting 32 from the in-memory
        // GENESIS.SYSTEM_SETTINGS, so both stores are covered.
        assertEquals("NET", db.getAppParam("SYS", "SYS", 30).ParamValue);
        assertEquals(printer.getHost(), db.getAppParam("SYS", "SYS", 31).ParamValue);
        assertEquals(String.valueOf(printer.getPort()), GENESIS.SYSTEM_SETTINGS.get(32));
        db.close();
    }

    @Test
    public void printerTestToAClosedPortSavesNothing() throws Exception {
        // The port is captured before stopping the printer so the test print targets a port
        // nothing listens on.
        int port = printer.getPort();
        printer.stop();
        host.click(R.id.btnMenu);
        host.click(R.id.btnPrinterSettings);
        select(R.id.spPrinterTypes, "NET");
        host.type(R.id.edtPrinterIP, "127.0.0.1");
        host.type(R.id.edtPrinterPort, String.valueOf(port));
        host.click(R.id.button);
        assertTrue(host.screen(), host.screen().contains("Can Not Connect To Printer[127.0.0.1:" + port + "]"));
        // A failed test print leaves the printer type at NONE.
        assertEquals("NONE", GENESIS.SYSTEM_SETTINGS.get(30));
    }

    @Test
    public void printerSetupSavesTheAp80Service() {
        host.click(R.id.btnMenu);
        host.click(R.id.btnPrinterSettings);
        select(R.id.spPrinterTypes, "AP80");
        host.click(R.id.button);
        assertEquals("AP80", GENESIS.SYSTEM_SETTINGS.get(30));
    }

    @Test
    public void slipSetupSavesCutTotalsAndLineCharacter() {
        host.click(R.id.btnMenu);
        host.click(R.id.btnSlipSettings);
        // A two-character line character is typed first so the refusal can be checked before a
        // valid save.
        host.type(R.id.edtReceiptLineChar, "==");
        host.click(R.id.button);
        assertEquals("-", GENESIS.SYSTEM_SETTINGS.get(42)); // two characters are refused
        host.type(R.id.edtReceiptLineChar, "=");
        // Leading zero is dropped on save: "048" is stored as "48".
        host.type(R.id.edtReceiptTotals, "048");
        ((android.widget.CompoundButton) host.find(R.id.swtCutReceipt)).setChecked(false);
        host.click(R.id.button);
        assertEquals("N", GENESIS.SYSTEM_SETTINGS.get(40));
        assertEquals("48", GENESIS.SYSTEM_SETTINGS.get(41));
        assertEquals("=", GENESIS.SYSTEM_SETTINGS.get(42));
    }

    @Test
    public void adjustmentTerminalCompletesAndPrintsTheSlip() throws Exception {
        setupNetPrinter();
        printer.clear();
        host.click(R.id.btnAdjStock);
        ListView reasons = (ListView) host.find(R.id.lstResults);
        // Position 1 is pressed through its row's own button view, obtained from the adapter,
        // rather than a list click.
        assertEquals(3, reasons.getCount()); // imported from the server
        reasons.getAdapter().getView(1, null, reasons).findViewById(R.id.btn).performClick(); // DAMAGED
        host.settle();
        assertTrue(host.screen(), host.top() instanceof DOCTerminalActivity);

        // Counting 45 against 48 on hand gives a credit of 3 (STKADC); the expected rows below
        // check this.
        enter(R.id.edtStockcode, "6001000000011"); // Cola 2L by barcode, 48 on hand
        adjust("45", "C");
        // "?" opens the stock browser instead of looking up a code.
        enter(R.id.edtStockcode, "?"); // the stock browser
        assertTrue(host.top() instanceof SelectStockActivity);
        ListView stock = (ListView) host.find(R.id.lstEvents);
        for (int i = 0; i < stock.getCount(); i++) {
            if (((STKMaster) stock.getItemAtPosition(i)).STOCKCODE.equals("1002")) {
                stock.performItemClick(null, i, i);
                break;
            }
        }
        host.settle();
        // Type A adds: 5 here plus the row's + later gives 6, so bread goes from 20 to 26 as a
        // debit (STKADD).
        adjust("5", "A"); // White Bread, 20 on hand: add 5
        enter(R.id.edtStockcode, "1004");
        // Type S takes 2 away: 12.5 becomes 10.5, posted as a credit of 2.
        adjust("2", "S"); // 12.5 on hand: take 2
        RecyclerView lines = (RecyclerView) host.find(R.id.lstEvents);
        // Measuring and laying out by hand is what creates view holders; without it
        // findViewHolderForAdapterPosition finds none.
        lines.measure(0, 0);
        lines.layout(0, 0, 1000, 2000);
        // Adapter position 1 is the bread line, added second.
        assertEquals("5.000", ((TextView) lines.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txtQty)).getText().toString());
        lines.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnQtyAdd).performClick(); // the row's +: 6
        host.settle();

        host.click(R.id.btnDone);
        host.click(R.id.btnYes); // complete
        host.click(R.id.btnYes); // print
        // The slip must reach the printer before the cut question is answered.
        assertTrue(printer.awaitJobs(1, 5000));
        host.click(R.id.btnYes); // cut the receipt
        assertTrue(host.top() instanceof MainActivity);

        String slip = printer.getReceivedText();
        assertTrue(slip, slip.contains("STOCK ADJUSTMENT") && slip.contains("Adj. Reason: ") && slip.contains("DAMAGED"));
        assertTrue(slip, slip.contains("Cola 2L") && slip.contains("White Bread 700g"));
        // One STKADJ header, completed (C), with three lines and the chosen reason.
        assertEquals(Arrays.asList("C|3|DAMAGED"), rows("document.db", "SELECT Status, DetailLines, AdjReason FROM STKDocHdr WHERE TxTp='STKADJ'"));
        assertEquals(Arrays.asList("1001|1|3|STKADC", "1002|2|6|STKADD", "1004|3|2|STKADC"),
                rows("document.db", "SELECT StockCode, LineNo, Quantity, TxTp FROM STKDocDet ORDER BY LineNo"));
        assertEquals(Arrays.asList("1001|45", "1002|26", "1004|10.5"), rows("stock.db", "SELECT STOCKCODE, ONHAND FROM STKBalance WHERE STOCKCODE IN ('1001','1002','1004') ORDER BY STOCKCODE"));
        assertEquals(Arrays.asList("1001|C|3", "1002|D|6", "1004|C|2"), rows("stock.db", "SELECT STOCKCODE, DRCR, LINKQTY FROM STKTxan WHERE TXTP IN ('STKADC','STKADD') ORDER BY STOCKCODE"));
        // one upload when the document was opened, one when it was completed
        assertEquals(2, rows("core.db", "SELECT 1 FROM AppTrigger WHERE TASK='STKDOC' AND TASK_ACTION='UPLOAD' AND TXTP='STKADJ'").size());
        // After completion the session's open document number is empty.
        assertEquals("", new za.co.melsania.genesissystems.control.LOCAL_SESSION(host.top()).LOCAL_DOCNO);
    }

    /** A document saved open (status 0) moves no stock; completed, its lines are renumbered and posted. */
    @Test
    public void saveSTKDocPostsOnlyCompletedAdjustments() {
        hubDB hub = new hubDB(host.top());
        documentDB docs = new documentDB(host.top());
        stockDB stock = new stockDB(host.top());
        STKDocHdr hdr = new STKDocHdr();
        // Status "0" saves the document as open, so no stock should move.
        hdr.CO = "01"; hdr.BRANCH = "01"; hdr.TxTp = "STKADJ"; hdr.FromWH = "01"; hdr.Status = "0"; hdr.TranDate = "2024/12/05";
        STKDocDet line = new STKDocDet();
        line.StockCode = "1003"; line.LinkCode = "1003"; line.TxTp = "STKADC"; line.Quantity = 4; line.LinkQty = 4;
        // LineNo 9 is deliberate: completing renumbers lines from 1.
        line.Price = 14.777; line.TotalExcl = 59.108; line.TotalVAT = 8.8662; line.TotalIncl = 67.9742; line.LineNo = 9;
        // The result array holds a status code at key 0, a message at key 1 and the document
        // number at key 2.
        SparseArray<String> res = new DocumentUtil().SaveSTKDoc(hub, docs, stock, hdr, new ArrayList<>(Arrays.asList(line)), "ADMIN");
        assertEquals("0", res.get(0));
        long docNo = Long.parseLong(res.get(2));
        // Balance stays at 35 and no STKTxan rows exist while the document is open.
        assertEquals(35.0, stock.getSTKBalance("01", "01", "1003", "01").Onhand, 0.001);
        assertEquals(0, rows("stock.db", "SELECT 1 FROM STKTxan WHERE DOCNO=?", String.valueOf(docNo)).size());

        hdr.Status = "C";
        // The second save reloads the stored lines and passes them with status C.
        res = new DocumentUtil().SaveSTKDoc(hub, docs, stock, hdr, docs.getSTKDocDets("01", "01", "STKADJ", docNo), "ADMIN");
        assertEquals("Saved!", res.get(1));
        STKDocHdr saved = docs.getSTKDocHdr("01", "01", "STKADJ", docNo);
        // Totals are rounded to two decimals: 67.9742 gives 67.97 and 59.108 gives 59.11.
        assertEquals(67.97, saved.TotalIncl, 0.0001);
        assertEquals(59.11, saved.TotalExcl, 0.0001);
        assertEquals("ADMIN", saved.AuthUser);
        assertEquals(1, docs.getSTKDocDets("01", "01", "STKADJ", docNo).get(0).LineNo);
        // Completing posts the 4-unit credit: 35 - 4 = 31.
        assertEquals(31.0, stock.getSTKBalance("01", "01", "1003", "01").Onhand, 0.001);
        assertEquals(Arrays.asList("STKADC|C|4|2024/12/05"), rows("stock.db", "SELECT TXTP, DRCR, LINKQTY, TRANDATE FROM STKTxan WHERE DOCNO=?", String.valueOf(docNo)));
        // Each of the two saves records one STKDOC trigger for this document.
        assertEquals(2, rows("core.db", "SELECT 1 FROM AppTrigger WHERE TASK='STKDOC' AND DOCNO=?", String.valueOf(docNo)).size());
        assertTrue(rows("core.db", "SELECT 1 FROM AppTrigger WHERE TASK='STKBAL' AND STOCKCODE='1003'").size() > 0);

        hdr.CO = "";
        // An empty CO is rejected with this message at key 1; an empty line list is passed here.
        assertEquals("Missing [CO] On Header!", new DocumentUtil().SaveSTKDoc(hub, docs, stock, hdr, new ArrayList<>(), "ADMIN").get(1));
        hub.close(); docs.close(); stock.close();
    }

    /** The till report prints the till's totals, the payouts of its cash-up and whether it balances. */
    @Test
    public void tillReportPrintsTotalsPayoutsAndVariance() {
        documentDB docs = new documentDB(host.top());
        docs.open();
        // Payout for cash-up 3, the one reported; the next row belongs to cash-up 2 and must not
        // appear.
        exec("document.db", "INSERT INTO POSPayouts (CO, BRANCH, TILLNO, CASHUPNO, PAYOUTCODE, REFERENCE, DETAILS, AMOUNT, PAYDATE, PAYTIME) VALUES ('01','01','1',3,'P01','INV9','Fuel',50,'2024/12/05','10:00:00')");
        exec("document.db", "INSERT INTO POSPayouts (CO, BRANCH, TILLNO, CASHUPNO, PAYOUTCODE, REFERENCE, DETAILS, AMOUNT, PAYDATE, PAYTIME) VALUES ('01','01','1',2,'P01','OLD','Earlier cash-up',70,'2024/12/04','10:00:00')");
        hubDB hub = new hubDB(host.top());
        POSTillMaster till = new POSTillMaster();
        till.CO = "01"; till.Branch = "01"; till.TILLNO = "1"; till.CASHUPNO = 3; till.NAME = "Front";
        till.OPENFLOAT = 100; till.CASH = 1000; till.CASHCOUNT = 1000; till.PICKUPS = 200; till.PAYOUTS = 50; till.CREDITCARDS = 100;
        // The payouts passed in come only from searchPOSPayouts for till 1, cash-up 3.
        String report = new MyPrinter(host.top()).MyTillReport(hub, till, hub.getSysBranch("01", "01"),
                docs.searchPOSPayouts("01", "01", "1", 3, new HashMap<>(), "", 0, 0)).toString();
        assertTrue(report, report.contains("[P01/INV9] Fuel") && !report.contains("Earlier cash-up"));
        // The test expects 1100.00 and an over variance of 50.00 from the totals set on the till
        // above.
        assertTrue(report, report.contains("1100.00") && report.contains("Till OVER By 50.00"));
        hub.close(); docs.close();
    }
}
