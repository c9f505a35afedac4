/*
 * Tests of the quick-menus screen reached from the home screen's Quick Menus button. Each test
 * runs AdjustPrintJobsTest.online, starts the local server, signs in and opens the screen. It then
 * drives the screen through grid taps, option buttons and the stock picker. Results are checked on
 * three sides: the grid's item count, STKQuickScan and STKQuickScanSubMenu rows in stock.db, and
 * AppTrigger rows in core.db. The imported data starts with four buttons, one of them the DRINKS
 * menu holding stock 1001.
 */
package za.co.melsania.standalonestock.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static za.co.melsania.standalonestock.AdjustPrintJobsTest.exec;
import static za.co.melsania.standalonestock.ProgramHost.rows;

import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;
import java.util.List;

import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKQuickScan;
import za.co.melsania.standalonestock.AdjustPrintJobsTest;
import za.co.melsania.standalonestock.ProgramHost;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.SignedIn;
import za.co.melsania.standalonestock.views.selects.SelectStockActivity;
import za.co.melsania.standalonestock.views.stk.QuickStkSubMenuActivity;

/** Jobs 30-35: the quick menus screen, from the home screen's Quick Menus button. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuickMenusJobsTest {
    private final ProgramHost host = new ProgramHost();

    @Before
    public void open() throws Exception {
        AdjustPrintJobsTest.online();
        host.startServer();
        SignedIn.signIn(host);
        host.click(R.id.btnQuickMenuList);
        assertTrue(host.screen(), host.top() instanceof QuickMenusActivity);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private AdapterView<?> grid() {
        // The quick menus grid, the sub-menu grid and the stock picker all use lstEvents, so this
        // returns whichever of them is on top.
        return (AdapterView<?>) host.find(R.id.lstEvents);
    }

    /** Taps the grid button of the menu code / stock code and picks option btn. */
    private void option(String code, int btn) {
        // A menu button has an empty STOCKCODE and is matched by MENUCODE, so "DRINKS" finds the
        // menu; a stock button is matched by its stock code, such as "1001". Only the first match
        // is tapped, and settle shows its options dialog before btn is clicked.
        AdapterView<?> grid = grid();
        for (int i = 0; i < grid.getCount(); i++) {
            STKQuickScan item = (STKQuickScan) grid.getItemAtPosition(i);
            if (code.equals(item.STOCKCODE.isEmpty() ? item.MENUCODE : item.STOCKCODE)) {
                grid.performItemClick(null, i, i);
                host.settle();
                host.click(btn);
                return;
            }
        }
        throw new AssertionError(code + " not on\n" + host.screen());
    }

    /** In the stock picker: taps the row of the stock code. */
    private void pick(String stockCode) {
        assertTrue(host.top() instanceof SelectStockActivity);
        AdapterView<?> list = (AdapterView<?>) host.find(R.id.lstEvents);
        // The loop does not stop at a match, so every row with the code is tapped, and settle runs
        // once after the loop.
        for (int i = 0; i < list.getCount(); i++) {
            if (((STKMaster) list.getItemAtPosition(i)).STOCKCODE.equals(stockCode)) list.performItemClick(null, i, i);
        }
        host.settle();
    }

    private static List<String> menu() {
        // Ordered by BUTTONSEQ and then RECID, so a list index follows button order; the fifth
        // button created after the initial four is index 4.
        return rows("stock.db", "SELECT MENUCODE, STOCKCODE, ShortName, ITEMTYPE, BUTTONSEQ FROM STKQuickScan ORDER BY BUTTONSEQ, RECID");
    }

    @Test
    public void listsAndSearches() {
        // Four buttons before searching; the "milk" search with Enter leaves only the DAIRY button
        // with stock 1003.
        assertEquals(4, grid().getCount());
        EditText words = (EditText) host.find(R.id.edtWords);
        words.setText("milk");
        words.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        host.settle();
        assertEquals(1, grid().getCount());
        assertEquals("1003", ((STKQuickScan) grid().getItemAtPosition(0)).STOCKCODE);
    }

    @Test
    public void createsAndEditsAMenu() {
        host.click(R.id.subNew);
        host.type(R.id.edtMenuCode, "SNACKS");
        host.type(R.id.edtShortName, "Snacks");
        host.click(R.id.button);
        // A new menu gets BUTTONSEQ 5, one past the four imported buttons, an empty stock code and
        // type M.
        assertEquals("SNACKS||Snacks|M|5", menu().get(4)); // the next button after the last
        option("SNACKS", R.id.btn2);
        host.type(R.id.edtShortName, "Chips & Snacks");
        host.click(R.id.button);
        assertEquals("SNACKS||Chips & Snacks|M|5", menu().get(4));
        assertEquals(5, menu().size());
        // Two UPDATE triggers for SNACKS: one from creating it and one from the edit.
        assertEquals(2, rows("core.db", "SELECT 1 FROM AppTrigger WHERE TASK='STKQCKMENU' AND TASK_ACTION='UPDATE' AND PARAM_1='SNACKS'").size());
    }

    @Test
    public void refusesAStockButtonForUnknownStock() {
        host.click(R.id.subNew);
        ((Spinner) host.find(R.id.spType)).setSelection(0);
        host.settle();
        host.type(R.id.edtStockCode, "9999");
        host.click(R.id.button);
        assertTrue(host.screen(), host.screen().contains("Whoops, Stock[9999/] Not Found!"));
        assertTrue(host.find(R.id.edtStockCode).isShown()); // the edit dialog stays open for correction
        // Still four rows: the refused stock code saved nothing.
        assertEquals(4, menu().size());
    }

    @Test
    public void deletesAMenuWithItsProducts() {
        // Deleting the menu also removes its product rows and queues one REMOVE trigger for it.
        option("DRINKS", R.id.btn3);
        assertEquals(3, menu().size());
        assertEquals(0, rows("stock.db", "SELECT 1 FROM STKQuickScanSubMenu WHERE MENUCODE='DRINKS'").size());
        assertEquals(1, rows("core.db", "SELECT 1 FROM AppTrigger WHERE TASK='STKQCKMENU' AND TASK_ACTION='REMOVE' AND PARAM_1='DRINKS'").size());
        assertEquals(3, grid().getCount());
    }

    @Test
    public void addsASelectedStockItem() {
        host.click(R.id.subSelect);
        pick("1001");
        // The picked stock becomes button 5 of type S, named from the stock record with an empty
        // menu code.
        assertEquals("|1001|Cola 2L|S|5", menu().get(4));
        assertEquals(5, grid().getCount());
    }

    @Test
    public void importsTheMenusFromTheServer() {
        // Both tables are emptied first, so the rows checked afterwards come only from the import.
        exec("stock.db", "DELETE FROM STKQuickScan");
        exec("stock.db", "DELETE FROM STKQuickScanSubMenu");
        host.click(R.id.subImport);
        assertTrue(host.screen(), host.screen().contains("Quick Scans4 Imported!"));
        host.click(R.id.btnYes);
        // Buttons come back in server sequence 1 to 4, and the DRINKS menu has its 1001 product
        // again.
        assertEquals(Arrays.asList("FRUIT|1004|BANANAS|S|1", "BAKERY|1002|BREAD|S|2", "DAIRY|1003|MILK|S|3", "DRINKS||DRINKS|M|4"), menu());
        assertEquals(1, rows("stock.db", "SELECT 1 FROM STKQuickScanSubMenu WHERE MENUCODE='DRINKS' AND STOCKCODE='1001'").size());
        assertEquals(4, grid().getCount());
    }

    @Test
    public void managesASubMenusProducts() {
        // btn1 on a menu opens its product grid, where the same option helper then works by stock
        // code.
        option("DRINKS", R.id.btn1);
        assertTrue(host.top() instanceof QuickStkSubMenuActivity);
        assertEquals(1, grid().getCount()); // Cola
        host.click(R.id.subSelect);
        pick("1002");
        // The added product takes sequence 2, after Cola's 1.
        assertEquals(Arrays.asList("1001|1", "1002|2"), rows("stock.db", "SELECT STOCKCODE, BUTTONSEQ FROM STKQuickScanSubMenu WHERE MENUCODE='DRINKS' ORDER BY BUTTONSEQ"));
        option("1001", R.id.btn3);
        // Removing 1001 leaves 1002 at sequence 2; the remaining products are not renumbered.
        assertEquals(Arrays.asList("1002|2"), rows("stock.db", "SELECT STOCKCODE, BUTTONSEQ FROM STKQuickScanSubMenu WHERE MENUCODE='DRINKS'"));
        assertEquals(1, rows("core.db", "SELECT 1 FROM AppTrigger WHERE TASK='STKQCKMENUSUB' AND TASK_ACTION='REMOVE' AND STOCKCODE='1001'").size());
        assertEquals(1, grid().getCount());
    }
}
