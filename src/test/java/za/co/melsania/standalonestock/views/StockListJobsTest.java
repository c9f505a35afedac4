/*
 * Drives the stock list screen end to end under Robolectric with a paused main looper. ProgramHost
 * starts a local server, SignedIn signs in, and each test starts on the StockListActivity that the
 * home screen's stock list button opens. Tests act through the host (click, type, find, screen,
 * settle) and through private helpers that copy the user's typing, scanning, row taps and
 * on-screen keyboard answers. Results are checked in stockDB, the hubDB trigger queue, the
 * server's database or the exported file. Because the looper is paused, helpers call host.settle()
 * after acting so that posted work runs before anything is checked. Items 1001 to 1004 are already
 * present when each test body starts.
 */
package za.co.melsania.standalonestock.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.AppTrigger;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKQuickScan;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.standalonestock.ProgramHost;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.SignedIn;
import za.co.melsania.standalonestock.views.selects.SelectSTKQuickScanActivity;
import za.co.melsania.standalonestock.views.stk.NewStockActivity;
import za.co.melsania.standalonestock.views.stk.STKTransactionsActivity;

/** Jobs 7-18: the stock list, opened from the home screen of a signed-in session. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StockListJobsTest {
    /**
     * One host per test, stopped in tearDown.
     */
    private final ProgramHost host = new ProgramHost();
    /**
     * The activity reached from the home screen; the helpers find its grid, search field and pager
     * by id.
     */
    private StockListActivity list;
    /**
     * Opened on the activity itself, so these read and write the same databases the screen uses;
     * checks go to them directly instead of through the screen.
     */
    private stockDB db;
    private hubDB hub;

    @Before
    public void openStockList() throws Exception {
        host.startServer();
        SignedIn.signIn(host);
        host.closeDialogs();
        // Reached as a user would, so the list starts with whatever the screen shows when it first
        // opens.
        host.click(R.id.btnStockList);
        // The cast fails set-up at once if the button brought up anything other than the stock
        // list.
        list = (StockListActivity) host.top();
        db = new stockDB(list);
        hub = new hubDB(list);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // job 7: typed + Enter, scanned, and paging
    @Test
    public void listSearchAndPage() throws Exception {
        // The grid's initial order of the four items, which later tests also expect after reloads.
        assertEquals("[1004, 1001, 1003, 1002]", shown().toString());
        // Position 1 is 1001 by the order just asserted. The grid's items are the STKMaster rows
        // themselves, carrying the price and on-hand figures.
        STKMaster cola = (STKMaster) ((GridView) list.findViewById(R.id.lstEvents)).getItemAtPosition(1);
        assertEquals(24.0, cola.DEFAULT_INCL, 0.001); // branch price code 1
        assertEquals(48.0, cola.DEFAULT_ONHAND, 0.001); // branch warehouse 01
        // Typing a word and pressing Enter narrows the grid to matching items.
        search("milk");
        assertEquals("[1003]", shown().toString());
        search("coffee"); // a word nobody has: the empty view, no server lookup
        assertEquals("[]", shown().toString());
        // The unknown word left the list on top: no other screen was opened for it.
        assertTrue(host.top() instanceof StockListActivity);
        scan("6001000000912"); // alternative barcode of 1001
        assertEquals("[1001]", shown().toString());
        // Thirty items, Z10 to Z39, written straight to the database so that the next empty search
        // has 34 items to page through.
        for (int i = 10; i < 40; i++) {
            STKMaster m = new STKMaster();
            m.CO = "01"; m.BRANCH = "01"; m.STOCKCODE = "Z" + i; m.DESCRIPTION1 = "Zinc item " + i; m.STOCKTYPE = "N";
            db.updateSTKMaster(m);
        }
        // An empty search lists everything, 4 + 30 = 34 items, with 25 on the first page.
        search("");
        assertEquals(25, shown().size());
        // The footer reads current page over total pages.
        assertEquals("1/2", text(R.id.txtFooter));
        // The button is found by its label; the click's work runs at the settle that follows.
        pagerButton("2").performClick();
        host.settle();
        // The last page holds 34 - 25 = 9 items, with Z39 at the end.
        assertEquals(9, shown().size());
        assertEquals("2/2", text(R.id.txtFooter));
        assertEquals("Z39", shown().get(8));
    }

    // job 8: a barcode the company master knows updates the local item
    @Test
    public void unknownBarcodeFromCompanyMasterUpdates() throws Exception {
        // The local 1002 is renamed first, so the barcode prompt has a difference to overwrite.
        STKMaster bread = db.getSTKMaster("01", "01", "1002", "1002");
        bread.DESCRIPTION1 = "Stale name";
        db.updateSTKMaster(bread);
        promptBarcode("6001000000028");
        assertEquals("White Bread 700g", db.getSTKMaster("01", "01", "1002", "1002").DESCRIPTION1);
        // Updating from the company master also queues an STKMST trigger for 1002.
        assertNotNull(trigger("STKMST", "1002"));
        assertTrue(host.screen(), host.screen().contains("Stock Saved"));
    }

    // job 9: a barcode only the global master knows: imported with opening stock
    @Test
    public void globalItemImportedWithOpeningStock() throws Exception {
        // This barcode is unknown locally and to the company master; the global master supplies
        // the item.
        promptBarcode("6009000000011");
        assertTrue(host.screen(), host.screen().contains("Peanut Butter 400g"));
        // The on-hand and price boxes are filled below whichever way the dialog opens; the
        // keyboard branch only answers the prompt that may come first.
        if (lastDialog().findViewById(R.id.txtOnHand) == null) keyboard("39.99"); // an item without a price opens its keyboard
        ((TextView) host.find(R.id.txtOnHand)).setText("5");
        ((TextView) host.find(R.id.txtPrice)).setText("39.99");
        host.click(R.id.button);
        // The imported item is stored with code and link code both G2001.
        STKMaster pb = db.getSTKMaster("01", "01", "G2001", "G2001");
        assertNotNull(host.screen(), pb);
        assertEquals(39.99, db.getSTKPrices("01", "01", "G2001", "G2001").get(0).INCL, 0.001);
        // The import records one alternative barcode for the new item.
        assertEquals(1, db.getSTKAltBarcodes("01", "01", "G2001", "G2001").size());
        // The opening stock of 5 is expected in the warehouse held in GENESIS.BR_Param under key
        // 2.
        assertEquals(5, db.CalcSTKBalance("01", "01", "G2001", GENESIS.BR_Param.get(2)).Onhand, 0.001);
        assertNotNull(trigger("NEWSTKMST", "G2001"));
        assertEquals("N", GENESIS.API_LICENSE_SKIP); // the import's licence skip is put back
    }

    // job 10: a new local item, Normal and Empty
    @Test
    public void createLocalNormalAndEmptyStock() throws Exception {
        // btn1 gives a Normal item and btn2 an Empty one, as the STOCKTYPE checks show. newLocal
        // answers code, description, units, price and cost in that order.
        newLocal(R.id.btn1, "LOC1", "Local Samoosa", "1", "12.5", "6");
        newLocal(R.id.btn2, "EMP1", "Crate Deposit", "1", "20", "20");
        // A local item is stored with an empty link code, unlike the server items whose link code
        // equals their code.
        STKMaster normal = db.getSTKMaster("01", "01", "LOC1", "");
        assertEquals("Local Samoosa", normal.DESCRIPTION1);
        assertEquals("N", normal.STOCKTYPE);
        assertEquals(12.5, db.getSTKPrices("01", "01", "LOC1", "").get(0).INCL, 0.001);
        assertEquals("E", db.getSTKMaster("01", "01", "EMP1", "").STOCKTYPE);
        assertNotNull(trigger("STKMST", "EMP1"));
        newLocal(R.id.btn1, "1001", "Not Cola", "1", "1", "1"); // a code in use is refused
        assertTrue(host.screen().contains("Stock Code Already Exists!"));
        // The refused save leaves the existing 1001 untouched.
        assertEquals("Cola 2L", db.getSTKMaster("01", "01", "1001", "1001").DESCRIPTION1);
        // Clears the error dialog so the next attempt starts from the list.
        host.closeDialogs();
        newLocal(R.id.btn1, "LOC2", "", "1", "1", "1"); // no description: refused, the entries stay to be corrected
        assertTrue(host.screen(), host.screen().contains("Stock Description Missing!"));
        // The code typed earlier stays in the form for correction.
        assertEquals("LOC2", text(R.id.txtCode));
    }

    // job 11: a barcode nobody knows opens the stock enquiry; with a photo it goes to the server
    @Test
    public void stockEnquiryWithPhoto() throws Exception {
        SignedIn.behindLicence(list);
        // A barcode nobody knows, entered through the search box, opens NewStockActivity with that
        // barcode filled in.
        search("6001999999999");
        NewStockActivity enquiry = (NewStockActivity) host.top();
        assertEquals("6001999999999", text(R.id.txtBarcode));
        host.click(R.id.btnAdd);
        host.click(R.id.btnSelect); // a picture from the gallery
        // Robolectric records the gallery request, and its result is delivered by hand below.
        Intent pick = shadowOf(enquiry).getNextStartedActivityForResult().intent;
        File picture = new File(list.getCacheDir(), "snack.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A small PNG written to the cache folder; its file Uri is returned as the picked
            // picture.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(enquiry).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        host.settle();
        host.type(R.id.edtDesc, "front");
        host.click(R.id.btnSave);
        host.type(R.id.txtDescription, "Mystery Snack");
        host.click(R.id.btnDone);
        // The enquiry is found on the server by ACCOUNT, which holds the scanned barcode. Its
        // STOCKCODE then finds the single uploaded image.
        JsonObject row = host.server.database().first("SELECT * FROM STKEnquiryHistory WHERE ACCOUNT=?", "6001999999999");
        assertNotNull(host.screen(), row);
        assertEquals("Mystery Snack", row.get("Description1").getAsString());
        assertEquals(1, host.server.database().query("SELECT * FROM STKImages WHERE STOCKCODE=?", row.get("STOCKCODE").getAsString()).size());
    }

    // job 12: delete, refused while the item has transactions
    @Test
    public void deleteItemUnlessItHasTransactions() throws Exception {
        options("1001");
        // btn4 is delete. 1001 has transactions (viewTransactions sees two), so the delete is
        // refused and the item stays.
        host.click(R.id.btn4);
        assertTrue(host.screen().contains("Sorry, You can not delete item with transactions!"));
        assertNotNull(db.getSTKMaster("01", "01", "1001", "1001"));
        host.closeDialogs();
        options("1003");
        // 1003 has no transactions, so it is deleted, the list reloads without it, and a DELETE
        // trigger is queued.
        host.click(R.id.btn4);
        assertNull(db.getSTKMaster("01", "01", "1003", "1003"));
        assertEquals("[1004, 1001, 1002]", shown().toString());
        assertEquals("DELETE", trigger("STKMST", "1003").TASK_ACTION);
    }

    // job 13: add an item to a quick menu
    @Test
    public void addItemToQuickMenu() throws Exception {
        options("1002");
        // btn2 opens the quick-menu picker over the list.
        host.click(R.id.btn2);
        assertTrue(host.top() instanceof SelectSTKQuickScanActivity);
        GridView menus = host.top().findViewById(R.id.lstEvents);
        assertEquals("DRINKS", ((STKQuickScan) menus.getItemAtPosition(0)).MENUCODE);
        // Choosing the first menu, DRINKS, adds the item to it and returns to the stock list.
        menus.performItemClick(null, 0, 0);
        host.settle();
        assertTrue(host.top() instanceof StockListActivity);
        List<String> codes = new ArrayList<>();
        // Every sub-menu row of DRINKS, unpaged.
        for (STKQuickScan q : db.searchSTKQuickScanSubMenu("01", "01", "DRINKS", "", 0, 0)) codes.add(q.STOCKCODE);
        assertTrue(codes.toString(), codes.contains("1002"));
        assertNotNull(trigger("STKQCKMENUSUB", "1002"));
    }

    // job 14: view an item's transactions
    @Test
    public void viewTransactions() throws Exception {
        options("1001");
        // btn3 opens the item's transactions; 1001 has two rows, one of them GRV0001.
        host.click(R.id.btn3);
        assertTrue(host.top() instanceof STKTransactionsActivity);
        ListView rows = host.top().findViewById(R.id.lstEvents);
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(host.screen(), host.screen().contains("GRV0001"));
    }

    // job 15: long-press the options title to push the item to the server
    @Test
    public void pushOneItemToServer() throws Exception {
        STKMaster milk = db.getSTKMaster("01", "01", "1003", "1003");
        milk.DESCRIPTION1 = "Full Cream Milk 1L Fresh";
        // Changed only on the device, so the server's description can show that the push happened.
        db.updateSTKMaster(milk);
        // An empty search reloads the grid after the direct database write.
        search("");
        options("1003");
        SignedIn.behindLicence(list);
        // A long press on the options dialog's title sends this item to the server.
        host.find(R.id.title).performLongClick();
        host.settle();
        assertTrue(host.screen(), host.screen().contains("Exported"));
        assertEquals("Full Cream Milk 1L Fresh", host.server.database()
                .first("SELECT DESCRIPTION1 FROM STKMaster WHERE CO='01' AND BRANCH='01' AND STOCKCODE='1003'").get("DESCRIPTION1").getAsString());
    }

    // job 16: queue every item for export
    @Test
    public void queueAllForExport() throws Exception {
        // Emptying the queue first makes the count below exactly the triggers the export queues.
        hub.clearAppTriggers();
        host.click(R.id.subExport);
        // In the export menu, btn2 queues every item.
        host.click(R.id.btn2);
        List<AppTrigger> queued = hub.getAppTriggers_SortByNew("");
        // One NEWSTKMST trigger for each of the four items.
        assertEquals(4, queued.size());
        for (AppTrigger t : queued) assertEquals("NEWSTKMST", t.TASK);
    }

    // job 17: import all stock from the server
    @Test
    public void importAllStock() throws Exception {
        // Each item's link code equals its code.
        for (String code : new String[]{"1001", "1002", "1003", "1004"}) db.deleteSTKMaster("01", "01", code, code);
        search("");
        assertEquals(0, shown().size());
        host.click(R.id.subImport);
        assertTrue(host.screen(), host.screen().contains("Stocks 4 Imported!"));
        // Confirming the import message reloads the list in its usual order, with prices restored.
        host.click(R.id.btnYes);
        assertEquals("[1004, 1001, 1003, 1002]", shown().toString());
        assertEquals(24.0, db.getSTKPrices("01", "01", "1001", "1001").get(0).INCL, 0.001);
    }

    // job 18: export the stock to a CSV file
    @Test
    public void exportStockToCsv() throws Exception {
        // Grants the storage permission the CSV export asks for.
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.click(R.id.subExportCSV);
        // The count is accepted with or without the bold tags, depending on how screen() renders
        // the message.
        assertTrue(host.screen(), host.screen().contains("4</b> Records Exported") || host.screen().contains("4 Records Exported"));
        // The export names its file STOCK_ followed by .csv in GENESIS.EXPORTS_DIR; exactly one
        // such file is expected.
        File[] files = GENESIS.EXPORTS_DIR.listFiles((d, n) -> n.startsWith("STOCK_") && n.endsWith(".csv"));
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        // A header plus the four items.
        assertEquals(5, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("STOCKCODE") && lines.get(0).contains("DEFAULT_INCL"));
        // Line index 2 is the second item in the list's order, 1001, with its 24 price.
        assertTrue(lines.get(2), lines.get(2).contains("Cola 2L") && lines.get(2).contains("24"));
    }

    // ---- the user's hands ----

    private List<String> shown() {
        GridView grid = list.findViewById(R.id.lstEvents);
        List<String> codes = new ArrayList<>();
        // A grid with no adapter, or one that is not visible, counts as showing nothing; this is
        // how an empty search reads as [].
        if (grid.getAdapter() == null || grid.getVisibility() != View.VISIBLE) return codes;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) codes.add(((STKMaster) grid.getAdapter().getItem(i)).STOCKCODE);
        return codes;
    }

    private String text(int id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private void search(String words) {
        EditText field = list.findViewById(R.id.edtWords);
        field.setText(words);
        // A key-down Enter is sent after the text is set, and settle lets the search it starts
        // finish.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        host.settle();
    }

    /** The device scanner hands its code to the screen's scan listener. */
    private void scan(String code) throws Exception {
        // scanListener is a private field of MyAppActivity, reached by reflection so a code can be
        // delivered the way the device scanner delivers it, along with its format name.
        java.lang.reflect.Field field = MyAppActivity.class.getDeclaredField("scanListener");
        field.setAccessible(true);
        ((MyAppActivity.ScanListener) field.get(list)).onScanCompleted(code, "EAN_13");
        host.settle();
    }

    /**
     * Matches the label exactly, and throws instead of returning null, so a missing page fails
     * with its label.
     */
    private Button pagerButton(String label) {
        LinearLayout pager = list.findViewById(R.id.pagePager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            Button b = (Button) pager.getChildAt(i);
            if (b.getText().toString().equals(label)) return b;
        }
        throw new AssertionError("No page button " + label);
    }

    private void promptBarcode(String barcode) {
        // subNew opens an input dialog; the barcode goes into txtInput and button confirms it.
        host.click(R.id.subNew);
        host.type(R.id.txtInput, barcode);
        host.click(R.id.button);
    }

    /**
     * Answers the keyboard prompts in the order the screen asks: code, description, units, price,
     * cost. button then saves.
     */
    private void newLocal(int choice, String code, String desc, String units, String price, String cost) {
        host.click(R.id.subNewLocal);
        host.click(choice);
        keyboard(code);
        keyboard(desc);
        keyboard(units);
        keyboard(price);
        keyboard(cost);
        host.click(R.id.button);
    }

    private void options(String code) {
        List<String> codes = shown();
        GridView grid = list.findViewById(R.id.lstEvents);
        // Tapping the code's position opens the item's options. indexOf gives -1 if the code is
        // not shown, and then no real row is tapped.
        grid.performItemClick(null, codes.indexOf(code), 0);
        host.settle();
    }

    private static Dialog lastDialog() {
        List<Dialog> shown = ProgramHost.dialogs();
        // The newest dialog, or null when none is showing.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static EditText findEdit(Dialog dialog) {
        return (EditText) findIn(dialog.getWindow().getDecorView(), EditText.class, null);
    }

    private static View findIn(View view, Class<?> type, String text) {
        // Depth-first: the view itself first, then its children in order. A non-null text also
        // requires an exact text match, and the cast then assumes the type is a TextView kind such
        // as Button.
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findIn(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers the on-screen keyboard dialog with the text and OK. */
    private void keyboard(String value) {
        // Only the newest dialog is answered, so calls must follow the screen's prompts one at a
        // time.
        Dialog keys = lastDialog();
        findEdit(keys).setText(value);
        findIn(keys.getWindow().getDecorView(), Button.class, "OK").performClick();
        host.settle();
    }

    private AppTrigger trigger(String task, String code) {
        // Returns the first match in the order getAppTriggers_SortByNew gives for an empty
        // argument, or null when no trigger has this task and code.
        for (AppTrigger t : hub.getAppTriggers_SortByNew("")) {
            if (t.TASK.equals(task) && t.STOCKCODE.equals(code)) return t;
        }
        return null;
    }
}
