/*
 * An SQLiteOpenHelper over one table of (STOCKCODE, LINKCODE) pairs. setChecked adds or removes a
 * pair, clearCheckedItems empties the table, and getCheckedItems reads every pair back in
 * insertion order as CheckItem objects.
 */
package za.co.melsania.standalonestock.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import za.co.melsania.genesissystems.model.CheckItem;

/**
 * Small local store of the stock items ticked in a multi-select stock picker, read back by the
 * screen that asked for them.
 */
public class SQLliteDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "db_checked";
    private static final String DB_TABLE = "checked_items";
    private static final int DATABASE_VERSION = 1;

    public SQLliteDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows each stock and link pair only once.
        db.execSQL("CREATE TABLE " + DB_TABLE + "(STOCKCODE TEXT NOT NULL, LINKCODE TEXT NOT NULL, PRIMARY KEY (STOCKCODE, LINKCODE));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops every stored tick; the table is rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
        onCreate(db);
    }

    /** Ticks or unticks one item. */
    public void setChecked(String stockCode, String linkCode, boolean checked) {
        SQLiteDatabase db = getWritableDatabase();
        if (checked) {
            ContentValues values = new ContentValues();
            values.put("STOCKCODE", stockCode);
            values.put("LINKCODE", linkCode);
            // REPLACE means ticking a pair twice leaves one row. SQLite deletes the old row and
            // inserts a new one, so the pair moves to the end of the rowid order.
            db.insertWithOnConflict(DB_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.delete(DB_TABLE, "STOCKCODE = ? AND LINKCODE = ?", new String[]{stockCode, linkCode});
        }
    }

    public void clearCheckedItems() {
        getWritableDatabase().delete(DB_TABLE, null, null);
    }

    public List<CheckItem> getCheckedItems() {
        List<CheckItem> items = new ArrayList<>();
        // Ordered by rowid, so items come back in the order they were ticked; try-with-resources
        // closes the cursor even if reading fails.
        try (Cursor cursor = getReadableDatabase().query(DB_TABLE, new String[]{"STOCKCODE", "LINKCODE"}, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                CheckItem item = new CheckItem();
                item.STOCKCODE = cursor.getString(0);
                item.LINKCODE = cursor.getString(1);
                items.add(item);
            }
        }
        return items;
    }
}
