/*
 * Robolectric tests for the tools reached from the settings dashboard: reports, web pages and
 * their certificate check, logs, release notes, the manual, About with live chat, and the diary
 * calendar. Every test signs in against the host's server; most then pass the admin gate and pick
 * a dashboard menu entry. With the looper paused, the tests settle after each step, and the live
 * chat test polls with waitFor while the host's chat service runs. Checks compare screen text
 * against the local databases and the server's database, read back through table, web view and SSL
 * helpers.
 */
package za.co.melsania.genesissystems.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.DOCHeader;
import za.co.melsania.genesissystems.model.SysModule;
import za.co.melsania.genesissystems.services.GenChatService;
import za.co.melsania.genesissystems.widgets.componets.tableview.SortableTableView;
import za.co.melsania.standalonestock.ProgramHost;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.SignedIn;

/**
 * Job 50 (part): reports with charts and tables, web reports, logs, app notes, the manual, About
 * with live chat, and the diary calendar; each reached from the settings menu as the program opens
 * them (the calendar is opened by no screen, so it is started directly).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ToolsJobsTest {
    /**
     * A new instance per test method gives every test its own host.
     */
    private final ProgramHost host = new ProgramHost();

    @Before
    public void signIn() throws Exception {
        host.startServer();
        SignedIn.signIn(host);
        host.closeDialogs();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Home menu -> Settings (through the admin gate) -> the dashboard's menu -> an entry. */
    void settingsMenu(int id) {
        host.click(R.id.btnMenu);
        host.click(R.id.btnFullSettings);
        host.type(R.id.txtCode, "SYSADMIN");
        // The gate's password is today's date formatted with GENESIS.PinFormat, so the test
        // computes it the same way on every run.
        host.type(R.id.txtPassword, GENESIS.PinFormat.format(new Date()));
        host.click(R.id.button);
        // Dialogs are closed after the gate so that the dashboard's menu button can be reached.
        host.closeDialogs();
        host.click(R.id.btnMenu);
        host.click(id);
    }

    String text(int id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /** The visible rows of a table, cells joined by "|". */
    static List<String> rows(SortableTableView<?> table) {
        // Assumes the table's second child holds a container whose first child has one ViewGroup
        // per row, each cell a TextView. An hour row reads, for example, "10H00 - 11H00|115.00".
        ViewGroup data = (ViewGroup) ((ViewGroup) table.getChildAt(1)).getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int r = 0; r < data.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) data.getChildAt(r);
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < row.getChildCount(); c++) line.append(c == 0 ? "" : "|").append(((TextView) row.getChildAt(c)).getText());
            out.add(line.toString());
        }
        return out;
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void reportsShowTodaysSalesInLabelsTablesAndSort() {
        DOCHeader sale = new DOCHeader();
        sale.CO = "01";
        sale.BRANCH = "01";
        sale.TXTP = "POSCSH";
        sale.DocNo = "INV1";
        // The sale is dated today, which the report screen needs before it counts the sale.
        sale.TranDate = GENESIS.dateFormat.format(new Date());
        // 10:15 falls in the 10H00 - 11H00 bucket; the 24 hour rows run from hour 0, so that
        // bucket is row 10.
        sale.TranTime = "10:15:00";
        sale.DrCr = "D";
        sale.TotalIncl = 115;
        sale.TotalVAT = 15;
        sale.Cash = 115;
        documentDB docs = new documentDB(RuntimeEnvironment.getApplication());
        assertTrue(docs.DBERROR, docs.updateDOCHeader(sale, false));

        settingsMenu(R.id.btnReports);
        assertTrue(host.screen(), host.top() instanceof ReportsActivity);
        assertTrue(text(R.id.lblTotalSales), text(R.id.lblTotalSales).contains("1"));
        assertTrue(text(R.id.lblTotalSalesValue), text(R.id.lblTotalSalesValue).contains("115.00"));
        SortableTableView<?> hours = (SortableTableView<?>) host.find(R.id.tblHours);
        assertEquals(24, rows(hours).size());
        assertEquals("10H00 - 11H00|115.00", rows(hours).get(10));

        // The header's second cell is the value column; each click flips the sort, so the one hour
        // with a sale moves to the last row (23), then to the first.
        View valueHeader = ((ViewGroup) hours.getChildAt(0)).getChildAt(1);
        valueHeader.performClick(); // ascending
        assertEquals("10H00 - 11H00|115.00", rows(hours).get(23));
        valueHeader.performClick(); // descending
        assertEquals("10H00 - 11H00|115.00", rows(hours).get(0));
    }

    @Test
    public void webReportsOpenTheServersDashboard() {
        settingsMenu(R.id.btnReports);
        host.click(R.id.btnWebDashboard);
        assertTrue(host.screen(), host.top() instanceof WebActivity);
        String url = shadowOf(webView(host.top().getWindow().getDecorView())).getLastLoadedUrl();
        // startsWith is used so that more query parameters may follow client, co and branch.
        assertTrue(url, url.startsWith(host.server.url() + "Reports?appid=" + GENESIS.CURRENT_APPID + "&client=C1001&co=01&branch=01"));
    }

    @Test
    public void webPagesTrustOnlyCertificatesOfTheBundledCa() throws Exception {
        settingsMenu(R.id.btnMelsaNia);
        assertTrue(host.screen(), host.top() instanceof WebActivity);
        WebViewClient client = shadowOf(webView(host.top().getWindow().getDecorView())).getWebViewClient();
        // Only an untrusted-chain error on a certificate from the bundled CA proceeds; a foreign
        // certificate, or a host-name mismatch even on the bundled certificate, cancels.
        assertEquals("proceed", sslAnswer(client, SslError.SSL_UNTRUSTED, "localhost.crt"));
        assertEquals("cancel", sslAnswer(client, SslError.SSL_UNTRUSTED, "foreign.crt"));
        assertEquals("cancel", sslAnswer(client, SslError.SSL_IDMISMATCH, "localhost.crt"));
    }

    /**
     * Loads the certificate from the test resources and reports which handler method the client
     * called. The error always starts as SSL_UNTRUSTED, so passing SSL_UNTRUSTED leaves a single
     * error, while SSL_IDMISMATCH adds a second. Returns "" when the client calls neither method,
     * and the WebView passed is null.
     */
    static String sslAnswer(WebViewClient client, int error, String certFile) throws Exception {
        X509Certificate cert;
        try (InputStream in = ToolsJobsTest.class.getResourceAsStream("/certs/" + certFile)) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        SslError sslError = new SslError(SslError.SSL_UNTRUSTED, cert, "https://localhost/");
        sslError.addError(error);
        // A one-element array lets the anonymous handler record its answer, because a local
        // captured by an inner class must be effectively final.
        String[] answer = {""};
        client.onReceivedSslError(null, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        }, sslError);
        return answer[0];
    }

    @Test
    public void logsListSearchAndClear() {
        settingsMenu(R.id.btnLogFile);
        assertTrue(host.screen(), host.top() instanceof LogFileActivity);
        // The log already holds a "Licence Refused" entry when the screen opens, so the list
        // starts out non-empty.
        assertTrue(host.screen(), host.screen().contains("Licence Refused"));
        host.type(R.id.edtWords, "no such log");
        host.settle();
        assertEquals(0, ((RecyclerView) host.find(R.id.lstEvents)).getAdapter().getItemCount());
        host.click(R.id.subClear);
        // After clearing, an empty search of the logs returns nothing.
        assertEquals(0, new hubDB(host.top()).searchAppLogs("", 1, 10).size());
    }

    @Test
    public void appNotesListTheServersReleaseNotes() {
        hubDB db = new hubDB(RuntimeEnvironment.getApplication());
        db.open();
        // The server's release notes are fetched directly first; the third element of the returned
        // list is "3", the count the notes screen then lists.
        assertEquals("3", GENESIS.connection.CheckVersionNotes(db, GENESIS.CURRENT_APPID, GENESIS.APP_VERSION, 0).get(2));
        settingsMenu(R.id.btnWhatsNew);
        assertTrue(host.screen(), host.top() instanceof AppNotesActivity);
        assertEquals(3, ((RecyclerView) host.find(R.id.lstEvents)).getAdapter().getItemCount());
        host.type(R.id.edtWords, "paging");
        host.settle();
        assertEquals(1, ((RecyclerView) host.find(R.id.lstEvents)).getAdapter().getItemCount());
    }

    @Test
    public void manualPdfIsOpenedFromTheAppAssets() throws Exception {
        settingsMenu(R.id.btnAppManual);
        assertTrue(host.screen(), host.top() instanceof PDFViewerActivity);
        byte[] asset;
        try (InputStream in = host.top().getAssets().open("MANUAL.pdf")) {
            asset = in.readAllBytes();
        }
        // The viewer copies the asset to TEMP_PDF.pdf in GENESIS.PDF_DIR before showing it, so the
        // two byte arrays must be equal.
        assertArrayEquals(asset, Files.readAllBytes(new File(GENESIS.PDF_DIR, "TEMP_PDF.pdf").toPath()));
    }

    @Test
    public void aboutAndLiveChatWithSupport() throws Exception {
        settingsMenu(R.id.btnAbout);
        assertTrue(host.screen(), host.top() instanceof AboutActivity);
        assertTrue(host.screen(), host.screen().contains("CURRENT PROFILE SERVER CODE: C1001"));
        host.click(R.id.btnLiveChats);
        assertTrue(host.screen(), host.top() instanceof LiveChatActivity);

        host.type(R.id.txtCell, "0825550101");
        host.type(R.id.txtName, "Thandi");
        host.click(R.id.button);
        // The ticket number is read from the local session and then used to find the server's
        // ticket row, which must hold the cell number typed in.
        String ticket = new LOCAL_SESSION(host.top()).GENCHAT_TICKET;
        assertEquals("0825550101", host.server.database().first("SELECT [CELL] FROM [GENCHAT_TICKETS] WHERE [TICKET]=?", ticket).get("CELL").getAsString());

        host.type(R.id.txtMessage, "The printer is offline");
        host.click(R.id.btnSend);
        assertEquals(1, host.server.database().query("SELECT [RECID] FROM [GENCHAT_CHATS] WHERE [TICKET]=? AND [MSG_TEXT]='The printer is offline'", ticket).size());

        // The host runs the service the screen started: its polls bring the support agent's reply.
        host.runServices();
        assertTrue(host.services.containsKey(GenChatService.class));
        // Waiting for the first poll before the agent's reply is inserted means a later poll picks
        // the reply up; the timestamp is in seconds.
        waitFor(() -> new LOCAL_SESSION(host.top()).GENCHAT_LAST_TIME != 0);
        host.server.database().update("INSERT INTO [GENCHAT_CHATS] ([TICKET],[CODE],[SENDER],[MSG_TEXT],[TIMESTAMP]) VALUES (?,?,?,?,?)",
                ticket, "AGENT", "AGENT", "Please restart it", System.currentTimeMillis() / 1000);
        RecyclerView chats = (RecyclerView) host.find(R.id.lstEvents);
        // Two items are expected: the message sent and the agent's reply.
        waitFor(() -> chats.getAdapter().getItemCount() == 2);

        host.click(R.id.btnDone);
        // Ending the chat and confirming closes the ticket on the server, which sets STATUS to
        // "C".
        host.click(R.id.btnYes);
        assertEquals("C", host.server.database().first("SELECT [STATUS] FROM [GENCHAT_TICKETS] WHERE [TICKET]=?", ticket).get("STATUS").getAsString());
    }

    interface Check {
        boolean ok();
    }

    /**
     * Re-checks every 100 ms for up to 15 seconds and throws AssertionError on timeout. Each round
     * idles the paused main looper so UI updates posted by background work run, and the sleep
     * gives service threads time to progress.
     */
    static void waitFor(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    @Test
    public void calendarImportsDiariesAndSavesANewOne() {
        // No screen opens the calendar: it is started as Android would start it.
        host.top().startActivity(new Intent(host.top(), CalenderActivity.class));
        host.settle();
        assertTrue(host.screen(), host.top() instanceof CalenderActivity);
        host.closeDialogs();
        // Importing brings in two diaries, and the search from 2000 to 2100 with no words then
        // finds exactly those two.
        host.click(R.id.subImport);
        assertTrue(host.screen(), host.screen().contains("Diaries 2 Imported!"));
        host.closeDialogs();
        hubDB db = new hubDB(host.top());
        assertEquals(2, db.searchSYSDIARY("01", "01", "2000/01/01", "2100/01/01", "", 0, 0).size());

        host.click(R.id.subNew);
        host.type(R.id.txtTitle, "Count the freezer");
        host.type(R.id.txtDueDate, "2099/03/01");
        Spinner module = (Spinner) host.find(R.id.spModule);
        // The last module is picked and its MODCODE kept, so the saved diary can be checked
        // against it.
        module.setSelection(module.getCount() - 1);
        String chosen = ((SysModule) module.getSelectedItem()).MODCODE;
        host.click(R.id.button);
        assertEquals(3, db.searchSYSDIARY("01", "01", "2000/01/01", "2100/01/01", "", 0, 0).size());
        // Narrowing the search to the due date and the word "freezer" finds only the new diary.
        assertEquals(chosen, db.searchSYSDIARY("01", "01", "2099/03/01", "2099/03/01", "freezer", 0, 0).get(0).MODCODE);
    }

    @Test
    public void diaryNeedsATitleAndADueDate() {
        host.top().startActivity(new Intent(host.top(), CalenderActivity.class));
        host.settle();
        host.closeDialogs();
        host.click(R.id.subNew);
        // Validation reports the title first and the due date only once a title is given, and
        // nothing is saved either time.
        host.click(R.id.button);
        assertEquals("Please enter title!", String.valueOf(((TextView) host.find(R.id.txtTitle)).getError()));
        host.type(R.id.txtTitle, "No date");
        host.click(R.id.button);
        assertEquals("Please enter due date!", String.valueOf(((TextView) host.find(R.id.txtDueDate)).getError()));
        assertFalse(new hubDB(host.top()).searchSYSDIARY("01", "01", "2000/01/01", "2100/01/01", "", 0, 0).size() > 0);
    }
}
