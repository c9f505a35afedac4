/*
 * Checks stockDB directly, with no screen involved, against a Robolectric application context.
 * Each test starts from the same seed written in open: thirty Soap bar items and Tea T1 in company
 * 01 branch 01, one S01 in branch 02, two tea prices and two warehouse balances. The tests then
 * drive search, paging, pricing, balances, history folding, duplicate removal and CSV export
 * through stockDB's public methods, and every count asserted rests on that seed. stockDB keeps its
 * rows in a file under the context's database path, so a raw SQLiteDatabase opened on that path
 * sees and changes the same rows. close releases the handle after every test.
 */
package za.co.melsania.standalonestock.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.STKTxan;

/** The stockDB rules the stock list jobs rest on, through stockDB as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class StockDBJobsTest {
    /**
     * Locates the database file that stockDB and the raw connection in
     * duplicateMastersLeaveTheNewestOnly both open; the counts below assume the seed in open is
     * the only data present.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new instance is made before each test and closed after it; TOTAL_PAGES and PAGE_NUM, read
     * in the search test, are left on this instance by its most recent searchSTKMasters call.
     */
    private stockDB db;

    @Before
    public void open() {
        db = new stockDB(context);
        // String.format pads the codes to S01 to S30, so code order follows the number while
        // description order does not: "Soap bar 10" sorts before "Soap bar 2".
        for (int i = 1; i <= 30; i++) master("01", "01", String.format("S%02d", i), "Soap bar " + i);
        // The same code S01 in branch 02. Branch 01 searches and counts must not include it, and
        // duplicate removal must leave it alone.
        master("01", "02", "S01", "Soap bar other branch");
        master("01", "01", "T1", "Tea 100s");
        // Two price codes for T1, so a search takes DEFAULT_INCL from its price-code argument:
        // 30.0 under code 1 and 27.5 under code 2.
        price("T1", "1", 30.0);
        price("T1", "2", 27.5);
        // Warehouse 01 holds 10 on hand and 2 on sales order, and warehouse 02 holds 5. A search
        // with an empty warehouse is expected to add the two to 15.
        balance("T1", "01", 10, 2);
        balance("T1", "02", 5, 0);
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void searchFiltersByWordsAndPagesByPageSize() {
        // The arguments are company, branch, price code, warehouse, words, page and page size. The
        // 30 branch 01 soaps match "soap", so at 25 a page, page 1 holds 25 and page 2 holds the
        // remaining 5, giving TOTAL_PAGES 2.
        List<STKMaster> page2 = db.searchSTKMasters("01", "01", "1", "", "soap", 2, 25);
        assertEquals(5, page2.size());
        assertEquals(2, db.TOTAL_PAGES);
        assertEquals(2, db.PAGE_NUM);
        assertEquals("Soap bar 5", page2.get(0).DESCRIPTION1); // sorted by description: 1, 10-19, 2, 20-29, 3, 30, 4 | 5-9
        // Each word must appear, but not as a phrase. "Soap bar 12" has no "bar 2" in sequence yet
        // still matches, so the count is 12 rather than the 11 a phrase match would give.
        assertEquals(12, db.searchSTKMasters("01", "01", "1", "", "bar 2", 1, 25).size()); // every word: 2, 12, 20-29
        assertEquals(0, db.searchSTKMasters("01", "01", "1", "", "coffee", 1, 25).size());
        // An empty result leaves TOTAL_PAGES at 0 rather than 1.
        assertEquals(0, db.TOTAL_PAGES);
        // With no words, every branch 01 item counts: 30 soaps plus T1 make 31, and the branch 02
        // S01 stays out.
        assertEquals(31, db.searchSTKMasters("01", "01", "1", "", "", 0, 0).size()); // no page: everything (export all)
        // S01 is not among the matches, because "S1" does not occur in it; only S10 to S19 contain
        // it.
        assertEquals(10, db.searchSTKMasters("01", "01", "1", "", "S1", 1, 25).size()); // part of a code: S10-S19
        // After this, one code equals the word exactly, and the search returns that item alone
        // instead of the ten partial matches.
        master("01", "01", "S1", "Sponge");
        assertEquals("[S1]", codes(db.searchSTKMasters("01", "01", "1", "", "S1", 1, 25)).toString()); // a whole code (a scan): just its item
    }

    @Test
    public void searchTakesPriceCodeAndWarehouse() {
        // Price code 2 with warehouse 01 gives the tea the 27.5 price and only warehouse 01's
        // on-hand and sales-order figures.
        STKMaster tea = db.searchSTKMasters("01", "01", "2", "01", "tea", 1, 25).get(0);
        assertEquals(27.5, tea.DEFAULT_INCL, 0.001);
        assertEquals(10, tea.DEFAULT_ONHAND, 0.001);
        assertEquals(2, tea.DEFAULT_ONSALES, 0.001);
        tea = db.searchSTKMasters("01", "01", "1", "", "tea", 1, 25).get(0);
        assertEquals(30.0, tea.DEFAULT_INCL, 0.001);
        assertEquals(15, tea.DEFAULT_ONHAND, 0.001); // every warehouse
    }

    @Test
    public void balanceAddsUpTransactionsInBaseUnits() {
        List<STKTxan> txans = new ArrayList<>();
        // QTY is in the transaction's units and LINKQTY in base units, and the balance is expected
        // to use LINKQTY.
        txans.add(txan("GRV", "G1", "D", 2, 24, 12, "2020/01/10")); // 2 cases of 12
        txans.add(txan("INV", "I1", "C", 5, 5, 1, "2020/01/11"));
        // This invoice is dated far ahead, yet it still counts in the balance and survives the
        // folding below as its own row.
        txans.add(txan("INV", "I2", "C", 3, 3, 1, "2099/01/01"));
        txans.add(txan("GRV", "G2", "D", 9, 9, 1, "2020/01/12"));
        txans.get(3).WH = "02"; // another warehouse
        assertTrue(db.createSTKTxan(txans));
        // Warehouse 01 has debit 24 less credits 5 and 3, which gives 16.
        assertEquals(16, db.CalcSTKBalance("01", "01", "S05", "01").Onhand, 0.001);
        // Only G2's 9 was moved to warehouse 02.
        assertEquals(9, db.CalcSTKBalance("01", "01", "S05", "02").Onhand, 0.001);
        // T1 has no transactions, so the 10 written through updateSTKBalance in open is what comes
        // back.
        assertEquals(10, db.CalcSTKBalance("01", "01", "T1", "01").Onhand, 0.001); // a stored balance stands

        assertTrue(db.sumSTKTxan("01", "01", 7)); // fold the old history into summaries
        // Folding into summaries must leave the balance unchanged at 16.
        assertEquals(16, db.CalcSTKBalance("01", "01", "S05", "01").Onhand, 0.001);
        List<String> kept = new ArrayList<>();
        // Empty filters with page 0 and size 0 return all of S05's rows; each is labelled by its
        // type and base quantity.
        for (STKTxan t : db.searchSTKTxan("01", "01", "S05", "", "", 0, 0)) kept.add(t.TXTP + ":" + t.LINKQTY);
        // The three older rows appear as OLD DEBIT or OLD CREDIT rows carrying their base
        // quantities, and the far-dated invoice keeps its INV type. The list is sorted first, so
        // the order the search returns does not matter.
        assertEquals("[INV:3.0, OLD CREDIT:5.0, OLD DEBIT:24.0, OLD DEBIT:9.0]", sorted(kept));
        // Total_STKTxan counts the same four rows.
        assertEquals(4, db.Total_STKTxan("01", "01", "S05", ""));
    }

    @Test
    public void duplicateMastersLeaveTheNewestOnly() {
        // A second connection on the same file, used to insert two more S01 rows beside the seeded
        // one without going through updateSTKMaster.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath(stockDB.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Same company, branch and code as the seeded S01, with the empty link code that
        // getSTKMaster later asks for: a duplicate inserted after it.
        raw.execSQL("INSERT INTO STKMaster (CO,BRANCH,STOCKCODE,LINKCODE,DESCRIPTION1) VALUES ('01','01','S01','','Soap bar 1 again')");
        // Same code but a different link code, so this row is a family member and not a duplicate.
        raw.execSQL("INSERT INTO STKMaster (CO,BRANCH,STOCKCODE,LINKCODE,DESCRIPTION1) VALUES ('01','01','S01','S01-6','Soap 6 pack')");
        raw.close();
        // 31 seeded branch 01 rows plus the two inserts give 33 when null is passed as the third
        // argument.
        assertEquals(33, db.Total_STKMasters("01", "01", null));
        assertTrue(db.deleteSTKMasters_Duplicates("01", "01"));
        // Exactly one row goes, the older S01 (33 - 1 = 32), and the later insert's description is
        // the one that remains.
        assertEquals(32, db.Total_STKMasters("01", "01", null));
        assertEquals("Soap bar 1 again", db.getSTKMaster("01", "01", "S01", "").DESCRIPTION1);
        assertEquals(2, db.getSTKMasters_Family("01", "01", "S01").size()); // another link code is no duplicate
        assertEquals(1, db.Total_STKMasters("01", "02", null)); // the other branch keeps its row
    }

    @Test
    public void csvExportWritesEveryMatchingRow() throws Exception {
        // A description containing quotes and a comma. It must be written as one quoted CSV field
        // with its inner quotes doubled.
        master("01", "01", "Q1", "Tea \"Rooibos\", 80s");
        // EXPORTS_DIR is a static field, so this folder stays set for later tests in the same
        // process.
        GENESIS.EXPORTS_DIR = new File(context.getFilesDir(), "EXPORTS");
        // The test reads "0" under key 0 and the written file's path under key 2. The empty map
        // applies no column filter.
        SparseArray<String> result = db.exportSTKMastersToCSV("01", "01", "2", "01", new HashMap<>(), "tea", 1000);
        assertEquals("0", result.get(0));
        File file = new File(result.get(2));
        assertEquals(GENESIS.EXPORTS_DIR, file.getParentFile());
        List<String> lines = Files.readAllLines(file.toPath());
        // A header plus the two tea matches. Q1 comes first because a quote character sorts before
        // "1" in "Tea 100s".
        assertEquals(3, lines.size());
        List<String> header = List.of(lines.get(0).split(","));
        // Columns are found by header name, so the checks below do not depend on column order;
        // RECID must not be exported.
        assertTrue(header.contains("STOCKCODE") && header.contains("DEFAULT_INCL") && !header.contains("RECID"));
        assertTrue(lines.get(1), lines.get(1).contains(",\"Tea \"\"Rooibos\"\", 80s\","));
        // T1's row has no quoted commas, so a plain split lines up with the header.
        String[] tea = lines.get(2).split(",");
        assertEquals("T1", tea[header.indexOf("STOCKCODE")]);
        // The price code 2 and warehouse 01 passed to the export apply to its figures too: 27.5
        // and 10.
        assertEquals(27.5, Double.parseDouble(tea[header.indexOf("DEFAULT_INCL")]), 0.001);
        assertEquals(10, Double.parseDouble(tea[header.indexOf("DEFAULT_ONHAND")]), 0.001);
        HashMap<String, String> filter = new HashMap<>();
        filter.put("STOCKCODE", "S07");
        // A filter entry STOCKCODE=S07 on an unpaged export with no words leaves the header and
        // one row.
        assertEquals(2, Files.readAllLines(new File(db.exportSTKMastersToCSV("01", "01", "1", "", filter, "", 0).get(2)).toPath()).size());
    }

    // ---- data as the app stores it ----

    private void master(String co, String branch, String code, String desc) {
        STKMaster m = new STKMaster();
        // The fields a normal single-unit item needs. The assert inside makes a failed save stop
        // the seed in open before any test body runs.
        m.CO = co; m.BRANCH = branch; m.STOCKCODE = code; m.DESCRIPTION1 = desc; m.STOCKTYPE = "N"; m.UNITS = 1;
        assertTrue(db.updateSTKMaster(m));
    }

    private void price(String code, String priceCode, double incl) {
        STKPrice p = new STKPrice();
        p.CO = "01"; p.BRANCH = "01"; p.STOCKCODE = code; p.PRICECODE = priceCode; p.INCL = incl; p.FROMDATE = "2020/01/01";
        assertTrue(db.updateSTKPrice(p));
    }

    private void balance(String code, String wh, double onhand, double onSales) {
        STKBalance b = new STKBalance();
        // SalesOrder is what a search later reports as DEFAULT_ONSALES.
        b.CO = "01"; b.BRANCH = "01"; b.STOCKCODE = code; b.WH = wh; b.Onhand = onhand; b.SalesOrder = onSales;
        assertTrue(db.updateSTKBalance(b));
    }

    private static STKTxan txan(String txtp, String docno, String drcr, double qty, double linkQty, int units, String date) {
        STKTxan t = new STKTxan();
        // Every transaction is for S05 in warehouse 01 unless the caller changes WH afterwards, as
        // the balance test does for G2.
        t.CO = "01"; t.BRANCH = "01"; t.STOCKCODE = "S05"; t.TXTP = txtp; t.DOCNO = docno; t.DRCR = drcr; t.WH = "01";
        t.QTY = qty; t.LINKQTY = linkQty; t.UNITS = units; t.TRANDATE = date;
        return t;
    }

    private static List<String> codes(List<STKMaster> rows) {
        List<String> out = new ArrayList<>();
        // Codes are kept in returned order, so the toString comparison also checks the order.
        for (STKMaster m : rows) out.add(m.STOCKCODE);
        return out;
    }

    private static String sorted(List<String> items) {
        // Sorts the caller's list in place before printing, which makes the expected string
        // independent of the order in which rows were returned.
        java.util.Collections.sort(items);
        return items.toString();
    }
}
