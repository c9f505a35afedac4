/*
 * Robolectric tests that open hubDB as the app does. They cover paged log search, deleting logs
 * and notifications by age, document number series, and the SYS parameter table after a fresh
 * create and after an upgrade from version 1. Each test keeps its hubDB in db so tearDown can
 * close it. raw() opens the same file directly, to plant rows or read schema that hubDB does not
 * expose. The upgrade test writes its version 1 core.db before any hubDB is made, so that hubDB
 * finds that file and upgrades it.
 */
package za.co.melsania.genesissystems.control.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.model.AppLogs;

/** The hubDB rules the jobs rest on, through hubDB as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HubDBJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private hubDB db;

    @After
    public void tearDown() {
        // Closes only when the test got as far as creating a hubDB.
        if (db != null) db.close();
    }

    private SQLiteDatabase raw() {
        // A second connection to the same file; each caller closes it before relying on hubDB
        // again.
        return SQLiteDatabase.openDatabase(ctx.getDatabasePath(hubDB.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Returns the date the given number of days back, in GENESIS.dateFormat, the form the tests
     * write into DTODATE.
     */
    private static String daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -days);
        return GENESIS.dateFormat.format(cal.getTime());
    }

    @Test
    public void searchesPageAndFilter() {
        db = new hubDB(ctx);
        // Writes Log 1 to Log 5; only Log 3 carries the message "special", so filtering on it
        // finds one row.
        for (int i = 1; i <= 5; i++) db.createAppLogs("INFO", "Log " + i, "sum", i == 3 ? "special" : "msg", "", "");
        // Besides returning the page, searchAppLogs(filter, page, size) sets PAGE_NUM and
        // TOTAL_PAGES on db, which are read right after the call.
        List<AppLogs> page2 = db.searchAppLogs("", 2, 2);
        assertEquals(2, page2.size());
        assertEquals(2, db.PAGE_NUM);
        assertEquals(3, db.TOTAL_PAGES);
        assertEquals("Log 3", page2.get(0).TITLE); // newest first: 5,4 | 3,2 | 1
        // Page 3 holds the one leftover row, and page 4 lies past the end and gives an empty list
        // rather than an error.
        assertEquals(1, db.searchAppLogs("", 3, 2).size());
        assertEquals(0, db.searchAppLogs("", 4, 2).size());
        List<AppLogs> found = db.searchAppLogs("special", 1, 2);
        assertEquals(1, found.size());
        assertEquals(1, db.TOTAL_PAGES);
        // Page 0 with size 0 returns every row and counts as a single page.
        assertEquals(5, db.searchAppLogs("", 0, 0).size());
        assertEquals(1, db.TOTAL_PAGES);
        // A filter that matches nothing gives zero pages, not one.
        db.searchAppLogs("nothing-like-this", 1, 10);
        assertEquals(0, db.TOTAL_PAGES);
    }

    @Test
    public void inDaysDeletesOnlyOlderRows() {
        db = new hubDB(ctx);
        // Old and edge are then backdated through raw() to 8 and 7 days ago, while new keeps the
        // date it was written with.
        db.createAppLogs("INFO", "new", "", "", "", "");
        db.createAppLogs("INFO", "old", "", "", "", "");
        db.createAppLogs("INFO", "edge", "", "", "", "");
        SQLiteDatabase sql = raw();
        ContentValues v = new ContentValues();
        v.put("DTODATE", daysAgo(8));
        sql.update("AppLogs", v, "TITLE=?", new String[]{"old"});
        v.put("DTODATE", daysAgo(7));
        sql.update("AppLogs", v, "TITLE=?", new String[]{"edge"});
        sql.insert("AppNotifications", null, notification("old", daysAgo(30)));
        sql.insert("AppNotifications", null, notification("today", GENESIS.dateFormat.format(new java.util.Date())));
        sql.close();

        // With 7 days, the row 8 days old goes and the row exactly 7 days old stays, so only rows
        // strictly older than the cutoff are removed.
        assertTrue(db.deleteAppLogs_InDays(7));
        List<AppLogs> left = db.searchAppLogs("", 0, 0);
        assertEquals(2, left.size());
        for (AppLogs log : left) assertFalse(log.TITLE.equals("old"));
        // The method returns false when it deletes nothing.
        assertFalse("nothing more to remove", db.deleteAppLogs_InDays(7));

        // Notifications follow the same rule: the one 30 days old goes and today's stays.
        assertTrue(db.deleteAppNotifications_InDays(7));
        assertEquals(1, db.searchAppNotifications("", "", 0, 0).size());
        assertEquals("today", db.searchAppNotifications("", "", 0, 0).get(0).TITLE);
    }

    private static ContentValues notification(String title, String date) {
        ContentValues v = new ContentValues();
        v.put("TITLE", title);
        v.put("DTODATE", date);
        return v;
    }

    @Test
    public void docNumbersRunPerSeriesBranchAndTill() {
        db = new hubDB(ctx);
        // Each CO, branch and series keeps its own counter, so branch 02 and series GRV start
        // again at 1 while STKADJ on branch 01 goes on to 2.
        assertEquals("1", db.GenerateDocNo("01", "01", "STKADJ", "STK"));
        assertEquals("2", db.GenerateDocNo("01", "01", "STKADJ", "STK"));
        assertEquals("1", db.GenerateDocNo("01", "02", "STKADJ", "STK"));
        assertEquals("1", db.GenerateDocNo("01", "01", "GRV", "STK"));
        // The extra argument is the first number of a new series: NEWSTK starts at 10000, then
        // gives 10001.
        assertEquals("10000", db.GenerateDocNo("01", "01", "NEWSTK", "STK", 10000));
        assertEquals("10001", db.GenerateDocNo("01", "01", "NEWSTK", "STK", 10000));
        // per till, with the till number in front
        assertEquals("5000001", db.GenerateDocNo("01", "01", "POSCSH", "5", "Y", ""));
        // Till 5 goes on to 5000002 while till 6 starts its own series at 6000001: the till number
        // followed by a six-digit counter.
        assertEquals("5000002", db.GenerateDocNo("01", "01", "POSCSH", "5", "Y", ""));
        assertEquals("6000001", db.GenerateDocNo("01", "01", "POSCSH", "6", "Y", ""));
        // branch-wide: one series whatever the till
        assertEquals("1", db.GenerateDocNo("01", "01", "POSINV", "5", "", "Y"));
        // Tills 5 and 6 draw 1 and then 2 from one shared POSINV series, with no till number in
        // front.
        assertEquals("2", db.GenerateDocNo("01", "01", "POSINV", "6", "", "Y"));
        // numbers survive a reopen
        db.close();
        // A new hubDB on the same file carries STKADJ on to 3, so the counters live in the
        // database rather than in the hubDB object.
        db = new hubDB(ctx);
        assertEquals("3", db.GenerateDocNo("01", "01", "STKADJ", "STK"));
    }

    /** Every SYS parameter of the TEMP_PARAMS seed, num to value, read from the asset itself. */
    private SparseArray<String> seedParams() throws Exception {
        SparseArray<String> map = new SparseArray<>();
        // Reads the same asset that hubDB seeds from, so the expected values follow whatever the
        // asset holds.
        try (InputStream in = ctx.getAssets().open(hubDB.DB_FILE)) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only elements with num first, mod="SYS" right after it and value later in the tag
            // are matched; other attribute orders are skipped.
            Matcher m = Pattern.compile("<PARAM num=\"(\\d+)\" mod=\"SYS\"[^>]*? value=\"([^\"]*)\"").matcher(xml);
            while (m.find()) map.put(Integer.parseInt(m.group(1)), m.group(2));
        }
        return map;
    }

    @Test
    public void sysSettingsAfterFreshCreate() throws Exception {
        db = new hubDB(ctx);
        SparseArray<String> sys = db.getAppParamArray("SYS", "SYS");
        SparseArray<String> seed = seedParams();
        // Requiring more than 50 entries stops an empty match from passing the comparisons below.
        assertTrue(seed.size() > 50);
        assertEquals(seed.size(), sys.size());
        // Every seeded value must come back unchanged under its own number.
        for (int i = 0; i < seed.size(); i++) assertEquals("param " + seed.keyAt(i), seed.valueAt(i), sys.get(seed.keyAt(i)));
        assertEquals("Y", sys.get(70));
        assertEquals("-1", sys.get(13));
        // what GENESIS.ini reads from it
        GENESIS.ini(ctx, "STOCK", "STK");
        // SYSTEM_SETTINGS and SERVER_RELATIONSHIP are static in GENESIS; key 1 holds the time zone
        // id, and a fresh database gives relationship None.
        assertEquals("Africa/Johannesburg", GENESIS.SYSTEM_SETTINGS.get(1));
        assertEquals(za.co.melsania.genesissystems.control.SERVER_RELATION.None, GENESIS.SERVER_RELATIONSHIP);
        // a setting changed by the app is what the map gives next time
        assertTrue(db.updateAppParam("SYS", "SYS", 13, "0"));
        // The update changes the existing row: the new value shows, and the count stays the
        // seed's.
        assertEquals("0", db.getAppParamArray("SYS", "SYS").get(13));
        assertEquals(seed.size(), db.getAppParamArray("SYS", "SYS").size());
    }

    @Test
    public void sysSettingsAfterUpgradeKeepValuesAndAddNewOnes() throws Exception {
        // A core.db left by version 1: fewer tables, two SYS parameters, one set by the user.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(hubDB.DB_NAME).getPath(), null);
        old.execSQL("CREATE TABLE APPParam(RECID INTEGER PRIMARY KEY AUTOINCREMENT, CO TEXT, MODCODE TEXT, ParamNo int, ParamValue TEXT, FieldType TEXT)");
        old.execSQL("INSERT INTO APPParam(CO, MODCODE, ParamNo, ParamValue, FieldType) VALUES ('SYS','SYS',70,'N','TEXT')");
        old.execSQL("INSERT INTO APPParam(CO, MODCODE, ParamNo, ParamValue, FieldType) VALUES ('SYS','SYS',999,'kept','TEXT')");
        old.execSQL("CREATE TABLE AppTrigger(RECID INTEGER PRIMARY KEY AUTOINCREMENT, TASK TEXT, STATUS TEXT)");
        old.execSQL("INSERT INTO AppTrigger(TASK, STATUS) VALUES ('APP_PARAM','0')");
        old.execSQL("INSERT INTO AppTrigger(TASK, STATUS) VALUES ('STK_MASTER','0')");
        // Version 1 makes the next open run hubDB's upgrade.
        old.setVersion(1);
        old.close();

        db = new hubDB(ctx);
        SparseArray<String> sys = db.getAppParamArray("SYS", "SYS");
        SparseArray<String> seed = seedParams();
        // The upgrade merges. Existing values (70 = N) and numbers not in the seed (999) stay,
        // missing seed numbers are added, so the size is the seed count plus one.
        assertEquals("the user's value survives", "N", sys.get(70));
        assertEquals("kept", sys.get(999));
        assertEquals("new parameters arrive with their defaults", "Africa/Johannesburg", sys.get(1));
        assertEquals(seed.size() + 1, sys.size());

        SQLiteDatabase check = raw();
        // The definition columns of an existing row are refreshed from the seed while its value is
        // kept.
        try (Cursor c = check.rawQuery("SELECT FieldType, FieldDetails FROM APPParam WHERE ParamNo=70", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("definition refreshed", "SWITCH", c.getString(0));
            assertEquals("Y-Yes;N-No", c.getString(1));
        }
        try (Cursor c = check.rawQuery("SELECT TASK FROM AppTrigger", null)) {
            assertEquals("APP_PARAM triggers cleared, others kept", 1, c.getCount());
            c.moveToFirst();
            assertEquals("STK_MASTER", c.getString(0));
        }
        // The index is checked both by name and by its CREATE UNIQUE INDEX text.
        try (Cursor c = check.rawQuery("SELECT name FROM sqlite_master WHERE type='index' AND name='IX_APPParam_KEY' AND sql LIKE 'CREATE UNIQUE INDEX%'", null)) {
            assertEquals("unique key index made", 1, c.getCount());
        }
        assertEquals(hubDB.DB_VERSION, check.getVersion());
        // insert returns -1 when the unique index refuses a second CO, MODCODE and ParamNo row.
        ContentValues dup = new ContentValues();
        dup.put("CO", "SYS");
        dup.put("MODCODE", "SYS");
        dup.put("ParamNo", 70);
        assertEquals("a second row for the key is refused", -1, check.insert("APPParam", null, dup));
        check.close();
        // After the upgrade an update still touches one row: the value changes and the count stays
        // at the seed count plus one.
        assertTrue(db.updateAppParam("SYS", "SYS", 70, "Y"));
        assertEquals("Y", db.getAppParamArray("SYS", "SYS").get(70));
        assertEquals(seed.size() + 1, db.getAppParamArray("SYS", "SYS").size());
    }
}
