/*
 * Exercises StockViewActivity, the single stock item screen, along the whole user path. open()
 * marks the device online, starts the host's server, registers, imports the sets plus Tax, signs
 * in as ADMIN, opens the stock list and picks the item's View option. Each test then changes
 * prices, costs, details, codes or the PFI share. It checks the result in stockDB, the hubDB
 * trigger queue, core.db's audit, the server database or the files written to the share folder.
 * The share tests need an SMB service already serving SHARE. The helpers answer keyboard dialogs,
 * tap controls inside list rows, and repeat settle until background work shows its message.
 */
package za.co.melsania.standalonestock.views.stk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.AppTrigger;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.SysCodeMaster;
import za.co.melsania.standalonestock.ProgramHost;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.SignedIn;

/**
 * Jobs 19-29: the stock item screen, opened from the stock list as the user does after signing in.
 * The SMB tests need tools/start-samba.sh to have run (share PFI on 127.0.0.1, user pfi/pfi123).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StockViewJobsTest {
    /**
     * The folder the SMB share serves; the pfi.share system property replaces the default path.
     * Tests empty it before sending, so the files found afterwards come from that send.
     */
    static final File SHARE = new File(System.getProperty("pfi.share", "/tmp/genesis-pfi"));
    private final ProgramHost host = new ProgramHost();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs in, opens the stock list from home and the item's "View" option. */
    StockViewActivity open(String code) throws Exception {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Set before the server, registration and sign-in steps, so anything online during them
        // sees a connected network with internet capability.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps); // the device is online
        host.startServer();
        // Registers the device; the button that follows confirms the registration.
        SignedIn.register(host);
        host.click(R.id.button);
        // A copy, so adding Tax does not touch SignedIn.SETS itself.
        List<String> sets = new java.util.ArrayList<>(SignedIn.SETS);
        sets.add("Tax"); // the items' VAT rates
        SignedIn.importSets(host, sets);
        SignedIn.signInAs(host, "ADMIN", "1234");
        host.click(R.id.btnStockList);
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) host.find(R.id.lstEvents);
        // Finds the row holding the code and taps it. If the code is absent, nothing is tapped and
        // the StockViewActivity check below fails with the screen dump.
        for (int i = 0; i < list.getCount(); i++) {
            if (((STKMaster) list.getItemAtPosition(i)).STOCKCODE.equals(code)) {
                list.performItemClick(list.getChildAt(i), i, i);
                break;
            }
        }
        // btn1 is the View option in the item's options dialog.
        host.click(R.id.btn1);
        assertTrue(host.screen(), host.top() instanceof StockViewActivity);
        return (StockViewActivity) host.top();
    }

    /** Types into the newest keyboard dialog and presses OK. */
    void key(String text) {
        ViewGroup root = (ViewGroup) last().getWindow().getDecorView();
        ((EditText) all(root, EditText.class).get(0)).setText(text);
        for (View b : all(root, Button.class)) if (((Button) b).getText().toString().equals("OK")) b.performClick();
        host.settle();
    }

    /** Lets background work that waits on the network (SMB, server) finish until the text shows. */
    void waitFor(String text) {
        // Up to 100 rounds of settle, stopping as soon as the text shows; the assert then fails
        // with the screen dump if it never did.
        for (int i = 0; i < 100 && !host.screen().contains(text); i++) host.settle();
        assertTrue(host.screen(), host.screen().contains(text));
    }

    static Dialog last() {
        List<Dialog> shown = ProgramHost.dialogs();
        // With no dialog showing, the index is -1 and get throws.
        return shown.get(shown.size() - 1);
    }

    static List<View> all(View view, Class<?> type) {
        List<View> found = new java.util.ArrayList<>();
        // Collects every match depth-first, each parent before its children.
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** Clicks a view of one row of a list, as a tap on that row's control. */
    void row(int list, int position, int id) {
        ListView lst = (ListView) host.find(list);
        // The adapter builds a fresh view for the row, and the click runs the listener that view
        // carries, whether or not the row is laid out on screen.
        View row = lst.getAdapter().getView(position, null, lst);
        row.findViewById(id).performClick();
        host.settle();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    List<AppTrigger> triggers(String task, String action) {
        List<AppTrigger> out = new java.util.ArrayList<>();
        // A new hubDB reads the queue as it stands now; a trigger counts only if both task and
        // action match.
        for (AppTrigger t : new hubDB(context).getAppTriggers_SortByNew("")) if (t.TASK.equals(task) && t.TASK_ACTION.equals(action)) out.add(t);
        return out;
    }

    STKPrice price(String code) {
        // Always reads item 1001 with link code 1001; the argument is the price code, and null
        // means that price does not exist.
        for (STKPrice p : new stockDB(context).getSTKPrices("01", "01", "1001", "1001")) if (p.PRICECODE.equals(code)) return p;
        return null;
    }

    // Job 19
    @Test
    public void viewShowsInfoSizesBalancesCodesCostsPromotionsPricesAndPicture() throws Exception {
        StockViewActivity view = open("1001");
        // A promotion written straight into the item database: header P1 with status A, and a
        // detail row pricing 1001 at 20.00 inclusive.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(stockDB.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("INSERT INTO STKCprHdr (CO, BRANCH, CPRNO, CPRNONAME, STATUS) VALUES ('01','01','P1','Summer Special','A')");
            db.execSQL("INSERT INTO STKCprDet (CO, BRANCH, CPRNO, STOCKCODE, LINKCODE, PRICEEXCL, PRICEINCL) VALUES ('01','01','P1','1001','1001',17.39,20.00)");
        }
        // RefreshPrices rereads the prices so the new promotion shows without reopening the
        // screen.
        view.RefreshPrices();
        String info = text(host.find(R.id.lblInfo));
        assertTrue(info, info.contains("Stock Code:") && info.contains("1001") && info.contains("Cola 2L") && info.contains("6001000000011"));
        assertTrue(text(host.find(R.id.lblSize)).contains("6PK"));
        assertTrue(text(host.find(R.id.lblBalances)).contains("Warehouse - 01"));
        String prices = text(host.find(R.id.lblPrices));
        // Average cost 15.65 is the figure the price tests below calculate markup and GP against.
        assertTrue(prices, prices.contains("AVG. COST") && prices.contains("15.65") && prices.contains("Summer Special") && prices.contains("20.00"));
        // One price row in the list.
        assertEquals(1, ((ListView) host.find(R.id.lstPrices)).getCount());
        // The barcodes panel shows because 1001 has a barcode; the alternative-codes panel is gone
        // because it has none.
        assertEquals(View.VISIBLE, host.find(R.id.pnlBarcodes).getVisibility());
        assertEquals(View.GONE, host.find(R.id.pnlAltCodes).getVisibility());
        assertTrue(((ImageView) host.find(R.id.picMain)).getDrawable() instanceof BitmapDrawable);
    }

    // Job 20
    @Test
    public void pictureOpensTheServersImages() throws Exception {
        open("1001");
        SignedIn.behindLicence(context);
        host.click(R.id.picMain);
        ViewPager pager = (ViewPager) host.find(R.id.viewPage);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("CODE: 1001", text(host.find(R.id.title)));
    }

    // Job 21: edit the retail price from its inclusive figure; EXCL, markup and GP follow
    @Test
    public void editPriceDerivesExclMarkupAndGp() throws Exception {
        open("1001");
        // The EXCL before editing, which the audit row must keep.
        double before = price("1").EXCL;
        // A tap on the first price row's main view opens that price for editing.
        row(R.id.lstPrices, 0, R.id.viewMain);
        host.click(R.id.txtIncl);
        // 28.75 inclusive becomes 25.00 exclusive, a 15% rate: 25.00 × 1.15 = 28.75.
        key("28.75");
        assertEquals("25.00", text(host.find(R.id.txtExcl)));
        host.click(R.id.button);
        STKPrice p = price("1");
        assertEquals(28.75, p.INCL, 0.001);
        assertEquals(25.00, p.EXCL, 0.001);
        // Markup is the margin over cost: (25.00 - 15.65) / 15.65 = 9.35 / 15.65 = 59.74%.
        assertEquals(59.74, p.MUP, 0.001); // against the average cost 15.65 (company parameter 3 = A)
        // GP is the same margin over the selling EXCL: 9.35 / 25.00 = 37.40%.
        assertEquals(37.40, p.GP, 0.001);
        assertEquals(1, triggers("STKPRICE", "UPDATE").size());
        // ProgramHost.rows reads core.db. The SELLPRICE audit's OldValue must equal the EXCL read
        // before the edit.
        List<String> audit = ProgramHost.rows("core.db", "SELECT OldValue FROM SysAudit WHERE FieldName='SELLPRICE'");
        assertEquals("the audit keeps the price before the edit", before, Double.parseDouble(audit.get(0)), 0.001);
    }

    // Job 21: a new price under a price code
    @Test
    public void newPriceIsSavedUnderTheChosenCode() throws Exception {
        // A price code 2 in the SYSPRC codes, written after open and before the new-price form
        // opens, so the form can offer it.
        SysCodeMaster code = new SysCodeMaster("01", "SYSPRC", "2");
        code.DESCRIPTION = "Wholesale";
        open("1001");
        new hubDB(context).updateSysCodeMaster(code);
        host.click(R.id.subChangePrice);
        host.click(R.id.txtExcl);
        // 20 exclusive at 15% gives 23.00 inclusive.
        key("20");
        host.click(R.id.button);
        STKPrice p = price("2");
        assertNotNull(p);
        assertEquals(23.00, p.INCL, 0.001);
        // The new price takes its description from the price code.
        assertEquals("Wholesale", p.DESCRIPTION);
    }

    // Job 22
    @Test
    public void deletePriceAfterConfirming() throws Exception {
        open("1001");
        // btnSelect on a price row asks whether to delete it; Yes confirms.
        row(R.id.lstPrices, 0, R.id.btnSelect);
        host.click(R.id.btnYes);
        assertEquals(null, price("1"));
        assertEquals(1, triggers("STKPRICE", "DELETE").size());
        // With no price left, the price list is hidden.
        assertEquals(View.GONE, host.find(R.id.lstPrices).getVisibility());
    }

    // Job 23
    @Test
    public void changeLastCostFromExcl() throws Exception {
        open("1001");
        host.click(R.id.subChangeCost);
        ((Spinner) host.find(R.id.spPriceCode)).setSelection(1);
        host.settle();
        host.click(R.id.txtExcl);
        key("16");
        // 16 × 1.15 = 18.40.
        assertEquals("18.40", text(host.find(R.id.txtIncl)));
        host.click(R.id.button);
        STKMaster m = new stockDB(context).getSTKMaster("01", "01", "1001", "1001");
        assertEquals(16.0, m.LastCostExcl, 0.001);
        assertEquals(18.40, m.LastCostIncl, 0.001);
        assertTrue(text(host.find(R.id.lblPrices)).contains("16.00"));
        assertEquals(1, triggers("STKMST", "UPDATE").size());
    }

    // Job 24
    @Test
    public void editDetailsSavesTheItem() throws Exception {
        open("1001");
        host.click(R.id.btnEdit);
        host.click(R.id.txtDesc);
        key("COLA 2L ZERO");
        // An emptied pack size is saved as EACH.
        host.type(R.id.txtPackSize, "");
        // 5.2 must come back as 5.2 and not as a float rounding such as 5.19.
        host.type(R.id.txtWeight, "5.2");
        host.click(R.id.button);
        STKMaster m = new stockDB(context).getSTKMaster("01", "01", "1001", "1001");
        assertEquals("COLA 2L ZERO", m.DESCRIPTION1);
        String info = text(host.find(R.id.lblInfo));
        assertTrue(info, info.contains("Weight:") && info.contains("5.2") && !info.contains("5.19"));
        assertEquals("EACH", m.PACKSIZE);
        assertTrue(text(host.find(R.id.txtHeader)).contains("COLA 2L ZERO"));
        assertEquals(1, triggers("STKMST", "UPDATE").size());
    }

    // Job 24: the description is required
    @Test
    public void editDetailsRefusesAnEmptyDescription() throws Exception {
        open("1001");
        host.click(R.id.btnEdit);
        // The description is cleared by typing into the field directly, without the keyboard
        // dialog.
        host.type(R.id.txtDesc, "");
        host.click(R.id.button);
        assertTrue(host.screen(), host.screen().contains("Description Is Required"));
        // The refused save writes nothing and queues no trigger.
        assertEquals("Cola 2L", new stockDB(context).getSTKMaster("01", "01", "1001", "1001").DESCRIPTION1);
        assertEquals(0, triggers("STKMST", "UPDATE").size());
    }

    // Jobs 25 and 26: alternative barcode and alternative stock code, added and removed
    @Test
    public void addAndRemoveAlternativeBarcodeAndStockCode() throws Exception {
        open("1001");
        stockDB db = new stockDB(context);
        host.click(R.id.subAddAltBarcode);
        host.click(R.id.txtCode);
        // A second barcode next to 1001's own, so both the database and the list count two.
        key("6001000000929");
        assertEquals(2, db.getSTKAltBarcodes("01", "01", "1001", "1001").size());
        assertEquals(2, ((ListView) host.find(R.id.lstBarcodes)).getCount());
        host.click(R.id.subAddAltStockCode);
        host.click(R.id.txtCode);
        key("COLA2");
        assertEquals("COLA2", db.getSTKAltStockCodes("01", "01", "1001", "1001").get(0).ALTCODE);
        assertEquals(View.VISIBLE, host.find(R.id.pnlAltCodes).getVisibility());

        // Removing the only alternative code hides its panel again.
        row(R.id.lstAltCodes, 0, R.id.btnSelect);
        assertTrue(db.getSTKAltStockCodes("01", "01", "1001", "1001").isEmpty());
        assertEquals(View.GONE, host.find(R.id.pnlAltCodes).getVisibility());
        // Removes the first barcode row, leaving one.
        row(R.id.lstBarcodes, 0, R.id.btnSelect);
        assertEquals(1, db.getSTKAltBarcodes("01", "01", "1001", "1001").size());
        // Each add and each remove queued exactly one trigger with its own action.
        assertEquals(1, triggers("STKALTBAR", "UPDATE").size());
        assertEquals(1, triggers("STKALTBAR", "DELETE").size());
        assertEquals(1, triggers("STKALTCODE", "UPDATE").size());
        assertEquals(1, triggers("STKALTCODE", "DELETE").size());
    }

    // Job 27: the server's newer price and description come down for this item only
    @Test
    public void syncBringsTheItemFromTheServer() throws Exception {
        open("1001");
        // On the server, price 1 becomes 26.00 inclusive, and every server STKMaster row gets "
        // Server" appended along with new last costs.
        host.server.database().update("UPDATE [STKPrice] SET [INCL]=?, [EXCL]=? WHERE [STOCKCODE]=? AND [PRICECODE]=?", 26.0, 22.61, "1001", "1");
        host.server.database().update("UPDATE [STKMaster] SET [DESCRIPTION1]=[DESCRIPTION1] + ' Server', [LASTCOSTEXCL]=16.52, [LASTCOSTINCL]=19.0");
        host.click(R.id.subSync);
        waitFor("Stock Prices");
        assertEquals(26.0, price("1").INCL, 0.001);
        assertEquals("Cola 2L Server", new stockDB(context).getSTKMaster("01", "01", "1001", "1001").DESCRIPTION1);
        // Only the opened item is synced: 1002 keeps its local name even though the server changed
        // it too.
        assertEquals("White Bread 700g", new stockDB(context).getSTKMaster("01", "01", "1002", "1002").DESCRIPTION1);
        // Yes rebuilds the page from the synced item.
        host.click(R.id.btnYes); // the page is set up again with the synced item
        assertTrue(text(host.find(R.id.txtHeader)).contains("Cola 2L Server"));
        host.click(R.id.subChangeCost); // a following save: the buy cost
        host.click(R.id.txtExcl);
        key("14");
        host.click(R.id.button);
        STKMaster m = new stockDB(context).getSTKMaster("01", "01", "1001", "1001");
        // The later cost save keeps the synced description and last cost and sets only the buy
        // cost, to 14.
        assertEquals("Cola 2L Server", m.DESCRIPTION1);
        assertEquals(19.0, m.LastCostIncl, 0.001);
        assertEquals(14.0, m.BuyCostExcl, 0.001);
    }

    /** The tools menu's PFI folder setup, filled in for the samba share and tested. */
    void setUpShare(String password) {
        // Fills the share form and presses button; the screen then tries the share and reports
        // "Ready For" with the share, or the sign-in error.
        host.click(R.id.subSharedPFIFolder);
        host.type(R.id.txtHost, "127.0.0.1");
        host.type(R.id.txtShareName, "PFI");
        host.type(R.id.txtUsername, "pfi");
        host.type(R.id.txtPassword, password);
        host.click(R.id.button);
    }

    /** Sends the first price to the shelf-label share; returns the I1 file's record. */
    String sendFirstPrice() throws Exception {
        // The share is emptied first, so the single .I1 read below is this send's. The first
        // result row's btnSelect sends it.
        for (File f : SHARE.listFiles()) f.delete();
        host.click(R.id.subPFIFile);
        row(R.id.lstResults, 0, R.id.btnSelect);
        waitFor("PFI Files Extracted To 127.0.0.1/PFI");
        // Expects at least one .I1 file and reads the record as UTF-8.
        File[] i1 = SHARE.listFiles((dir, name) -> name.endsWith(".I1"));
        return new String(Files.readAllBytes(i1[0].toPath()), StandardCharsets.UTF_8);
    }

    // Jobs 29 and 28: configure the share, then send the price to it as PFI files
    @Test
    public void configureShareThenSendPriceAsPfiFiles() throws Exception {
        // Cleared before anything is written, so only this test's files are counted.
        for (File f : SHARE.listFiles()) f.delete();
        StockViewActivity view = open("1001");
        SignedIn.behindLicence(context);
        setUpShare("pfi123");
        waitFor("Ready For 127.0.0.1/PFI");
        // A share that signs in is saved: its host and share name are read back from the app
        // parameters and system settings.
        assertEquals("127.0.0.1", new hubDB(context).getAppParam("SYS", "SYS", 60).ParamValue);
        assertEquals("PFI", za.co.melsania.genesissystems.control.Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 64));

        STKPrice retail = price("1"); // cents that are not whole in binary
        // Expected in the record as 6999.0 and 6086.0, the prices in cents.
        retail.INCL = 69.99;
        retail.EXCL = 60.86;
        new stockDB(context).updateSTKPrice(retail);
        view.RefreshPrices();
        String i1 = sendFirstPrice();
        // The record starts with the four-digit sign 0018, which matches the server's STKPFI
        // number of 18 checked below.
        assertTrue(i1, i1.startsWith("0018 1001  7 0 |Cola 2L| 4 0 |6001000000011|") && i1.contains(" 44 0 |48|") && i1.contains(" 23 0 |6999.0|") && i1.contains(" 85 0 |6086.0|"));
        File[] m1 = SHARE.listFiles((dir, name) -> name.endsWith(".M1"));
        assertEquals(1, m1.length);
        String m = new String(Files.readAllBytes(m1[0].toPath()), StandardCharsets.UTF_8);
        // The .M1 file is a single UPDATE line naming the sign and the .I1 data file and .R1
        // result file that share its base name.
        assertTrue(m, m.equals("UPDATE,0018,,C:\\Pricer\\PFIFiles\\DataFiles\\" + m1[0].getName().replace(".M1", ".I1")
                + ",C:\\Pricer\\PFIFiles\\Resultfiles\\" + m1[0].getName().replace(".M1", ".R1") + ","));
        assertEquals(18.0, host.server.database().first("SELECT [Number] AS N FROM [SysNumbers] WHERE [TxTp]=?", "STKPFI").get("N").getAsDouble(), 0.001);
    }

    // Job 28: the label sign has four digits; past 9999 the server's series starts again at 1
    @Test
    public void pfiSignPast9999StartsAgainAtOne() throws Exception {
        open("1001");
        SignedIn.behindLicence(context);
        setUpShare("pfi123");
        waitFor("Ready For");
        // The server's number is set to 9999 so that this send passes the four-digit limit.
        host.server.database().update("UPDATE [SysNumbers] SET [Number]=9999 WHERE [TxTp]=?", "STKPFI");
        assertTrue(sendFirstPrice().startsWith("0001 1001 "));
        // After the sign wraps to 0001, the server's stored number is expected to read 0.
        assertEquals(0.0, host.server.database().first("SELECT [Number] AS N FROM [SysNumbers] WHERE [TxTp]=?", "STKPFI").get("N").getAsDouble(), 0.001);
    }

    // Job 21's rule: with no typed price, markup then GP build the price from cost; rounding acts on INCL
    @Test
    public void calcPriceFromMarkupOrGpWithRounding() throws Exception {
        StockViewActivity view = open("1001");
        STKPrice byMarkup = new STKPrice();
        byMarkup.MUP = 25;
        // With Rounding "1", INCL is brought to the nearest 5 cents, as the expected 22.50 shows.
        byMarkup.Rounding = "1";
        byMarkup = view.CalcPrice(byMarkup);
        assertEquals(22.50, byMarkup.INCL, 0.001); // 15.65 * 1.25 = 19.56 excl, 22.49 incl, to 5 cents
        // EXCL is taken back from the rounded INCL: 22.50 / 1.15 = 19.565, giving 19.57. Markup
        // then follows from it: (19.57 - 15.65) / 15.65 = 25.05%.
        assertEquals(19.57, byMarkup.EXCL, 0.001);
        assertEquals(25.05, byMarkup.MUP, 0.001);
        STKPrice byGp = new STKPrice();
        // Only GP is set and no Rounding, so INCL stays at its calculated value.
        byGp.GP = 20;
        byGp = view.CalcPrice(byGp);
        assertEquals(19.56, byGp.EXCL, 0.001); // 15.65 / 80 * 100
        assertEquals(22.49, byGp.INCL, 0.001);
        // Markup from the resulting EXCL: (19.56 - 15.65) / 15.65 = 3.91 / 15.65 = 24.98%; INCL is
        // 19.56 × 1.15 = 22.49.
        assertEquals(24.98, byGp.MUP, 0.001);
    }

    // Job 29: a share that refuses the sign-in is not saved, and the price send asks for a share
    @Test
    public void shareThatRefusesSignInIsNotSaved() throws Exception {
        open("1001");
        setUpShare("wrong");
        // The SMB sign-in error is shown on screen.
        waitFor("STATUS_LOGON_FAILURE");
        // A refused share leaves the host setting empty.
        assertEquals("", za.co.melsania.genesissystems.control.Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 60));
        // Dismisses every dialog so the next click reaches the item screen.
        for (Dialog d : ProgramHost.dialogs()) d.dismiss();
        host.click(R.id.subPFIFile);
        // With no share saved, sending prices opens the share form instead of the price list.
        assertNotNull(host.find(R.id.txtShareName));
        assertFalse(host.screen().contains("Prices:"));
    }
}
