/*
 * Stores bitmaps with a description in the db_images table and reads them back. Every write first
 * shrinks the bitmap with reduceBitmapSize, using a limit taken from system setting 52, then
 * stores the bytes; every read decodes the bytes with BitmapFactory. Each public method opens the
 * database lazily when it is null or closed, and open() always closes the helper before reopening.
 * getImages lists ids and names, then loads each blob with its own query.
 */
package za.co.melsania.standalonestock.control;

import static za.co.melsania.genesissystems.GENESIS.SYSTEM_SETTINGS;
import static za.co.melsania.genesissystems.control.Utils.Number_Map_String;
import static za.co.melsania.genesissystems.control.Utils.String2Int;
import static za.co.melsania.genesissystems.control.Utils.getCursorBLOB;
import static za.co.melsania.genesissystems.control.Utils.getCursorINT;
import static za.co.melsania.genesissystems.control.Utils.getCursorString;
import static za.co.melsania.genesissystems.control.Utils.reduceBitmapSize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.model.BitmapDesc;

public class LocalIMGDB {

    /**
     * Only builds the helper; nothing is opened until the first call. If construction fails,
     * dbHelper stays null, open() leaves database null, and deleteImage and createImages, which do
     * not catch, throw a NullPointerException to the caller.
     */
    public LocalIMGDB(Context ctx) {
        try {
            dbHelper = new DatabaseImgHelper(ctx);
            context = ctx;
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    // Database fields

    Context context;
    private SQLiteDatabase database;
    private DatabaseImgHelper dbHelper;
    /**
     * The listing projection leaves out the blob, so the cursor in getImages carries only ids and
     * names.
     */
    private final String[] allImages = {DatabaseImgHelper.KEY_ID, DatabaseImgHelper.KEY_NAME};

    /**
     * Before reopening, it ends any transaction held by the current thread and closes the helper.
     * Calling open() while a transaction is pending therefore ends it without it being marked
     * successful, which rolls it back.
     */
    public void open() {

        try {
            if (database != null) {
                if (database.isOpen()) {
                    if (database.isDbLockedByCurrentThread()) database.endTransaction();
                }
            }
            if (dbHelper != null) dbHelper.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        database = null;

        try {
            if (dbHelper != null) database = Objects.requireNonNull(dbHelper).getWritableDatabase();
        } catch (Exception e) {
            e.fillInStackTrace();
        }

    }

    /**
     * Leaves the database field set but closed, so the isOpen checks in the other methods reopen
     * it on the next call.
     */
    public void close() {

        try {
            dbHelper.close();
        } catch (Exception ignored) {
        }

    }

    public void clearImages() {
        try {
            if (database == null || !database.isOpen()) open();
            // A null where clause deletes every row. With AUTOINCREMENT, the ids of deleted rows
            // are not handed out again.
            database.delete(DatabaseImgHelper.DB_TABLE, null, null);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    public void deleteImage(int ID) {
        if (database == null || !database.isOpen()) open();

        // The id is compared as quoted text; image_id='5' still matches row 5 because the INTEGER
        // column's affinity converts the text before comparing.
        database.delete(DatabaseImgHelper.DB_TABLE, DatabaseImgHelper.KEY_ID + "='" + ID + "'  ", null);
    }

    /**
     * Returns true only when insert returns a row id above zero. A null attachment, a failed
     * insert (-1) or any exception gives false. An empty DESC is replaced with "unknown" on the
     * caller's object itself.
     */
    public boolean createImage(BitmapDesc attachment) {
        try {
            // The size limit is read again on every call, so a changed setting applies to the next
            // write.
            int MAX_IMAGE_SIZE = String2Int(Number_Map_String(SYSTEM_SETTINGS, 52));
            if (database == null || !database.isOpen()) open();
            ContentValues newValues;
            if (attachment != null) {
                newValues = new ContentValues();

                if (attachment.DESC.isEmpty()) attachment.DESC = "unknown";
                newValues.put(DatabaseImgHelper.KEY_NAME, attachment.DESC);
                byte[] imageInByteFormat = reduceBitmapSize(attachment.DATA, attachment.DATA.getWidth(), attachment.DATA.getHeight(), MAX_IMAGE_SIZE);
                newValues.put(DatabaseImgHelper.KEY_IMAGE, imageInByteFormat);

                if (database.insert(DatabaseImgHelper.DB_TABLE, null, newValues) > 0)
                    return true;
            }

        } catch (Exception e) {
            e.fillInStackTrace();

        }

        return false;
    }

    /**
     * Inserts all items in one transaction. An item that throws is skipped and the others are
     * still committed, and the method returns true whatever happens. Unlike createImage, an empty
     * DESC is stored as-is.
     */
    public boolean createImages(List<BitmapDesc> attachments) {

        int MAX_IMAGE_SIZE = String2Int(Number_Map_String(SYSTEM_SETTINGS, 52));
        Date CDATE = new Date();

        ContentValues newValues;
        if (database == null || !database.isOpen()) open();
        database.beginTransaction();

        for (BitmapDesc item : attachments) {

            try {

                newValues = new ContentValues();
                newValues.put(DatabaseImgHelper.KEY_NAME, item.DESC);
                byte[] imageInByteFormat = reduceBitmapSize(item.DATA, item.DATA.getWidth(), item.DATA.getHeight(), MAX_IMAGE_SIZE);
                newValues.put(DatabaseImgHelper.KEY_IMAGE, imageInByteFormat);

                database.insert(DatabaseImgHelper.DB_TABLE, null, newValues);

            } catch (Exception e) {
                e.fillInStackTrace();
            }

        }

        // Marking the transaction successful before endTransaction makes it commit; without it,
        // endTransaction would roll every insert back.
        database.setTransactionSuccessful();
        database.endTransaction();

        return true;
    }

    /**
     * Returns true only for an ID above zero whose row exists; an ID of zero or below returns
     * false without a query.
     */
    public boolean checkImage(BitmapDesc attachment) {
        boolean res = false;

        try {

            if (attachment != null) {

                if (attachment.ID > 0) {

                    if (database == null || !database.isOpen()) open();
                    Cursor recordSet = database.query(DatabaseImgHelper.DB_TABLE, new String[]{DatabaseImgHelper.KEY_ID}, DatabaseImgHelper.KEY_ID + "='" + attachment.ID + "'  ", null, null, null, null);

                    if (recordSet.getCount() > 0) res = true;

                    recordSet.close();
                }
            }

        } catch (Exception e) {
            e.fillInStackTrace();
        }

        return res;
    }

    /**
     * Works as an upsert: an existing ID gets its name and blob replaced. A missing ID goes to
     * createImage, which inserts a new row with the next auto-increment id. For example, ID 7 with
     * no row 7 yields a row with a fresh id, while attachment.ID stays 7.
     */
    public void updateImage(BitmapDesc attachment) {

        try {

            if (attachment != null) {

                int MAX_IMAGE_SIZE = String2Int(Number_Map_String(SYSTEM_SETTINGS, 52));

                if (database == null || !database.isOpen()) open();

                if (checkImage(attachment)) {

                    ContentValues updateValues = new ContentValues();

                    if (attachment.DESC.isEmpty()) attachment.DESC = "unknown";
                    updateValues.put(DatabaseImgHelper.KEY_NAME, attachment.DESC);
                    byte[] imageInByteFormat = reduceBitmapSize(attachment.DATA, attachment.DATA.getWidth(), attachment.DATA.getHeight(), MAX_IMAGE_SIZE);
                    updateValues.put(DatabaseImgHelper.KEY_IMAGE, imageInByteFormat);

                    database.update(DatabaseImgHelper.DB_TABLE, updateValues, DatabaseImgHelper.KEY_ID + "='" + attachment.ID + "'  ", null);

                } else {
                    createImage(attachment);
                }
            }

        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Needs a cursor that includes the id and name columns. Each call runs one more query through
     * getImageData to load that row's bitmap.
     */
    private BitmapDesc cursorToImage(Cursor cursor) {
        BitmapDesc attachment = new BitmapDesc();

        attachment.ID = getCursorINT(cursor, DatabaseImgHelper.KEY_ID);
        attachment.DESC = getCursorString(cursor, DatabaseImgHelper.KEY_NAME);

        attachment.DATA = getImageData(attachment.ID);

        return attachment;
    }

    /**
     * Costs one list query plus one blob query per row. It returns an empty list for an empty
     * table, and on an exception it returns whatever rows were read so far.
     */
    public List<BitmapDesc> getImages() {
        List<BitmapDesc> media = new ArrayList<>();
        Cursor cursor;
        try {
            if (database == null || !database.isOpen()) open();

            cursor = database.query(DatabaseImgHelper.DB_TABLE, allImages, null, null, null, null, null);

            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                BitmapDesc attachment = cursorToImage(cursor);
                media.add(attachment);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            return media;

        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return media;
    }

    /**
     * Decodes every matching row and keeps the last. Since id is the primary key, at most one row
     * matches. Returns null when there is no row or when an exception occurs.
     */
    public Bitmap getImageData(int id) {
        Bitmap result = null;
        Cursor cursor;
        try {
            if (database == null || !database.isOpen()) open();

            cursor = database.query(DatabaseImgHelper.DB_TABLE, new String[]{DatabaseImgHelper.KEY_IMAGE}, DatabaseImgHelper.KEY_ID + "='" + id + "'", null, null, null, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                result = getImage(getCursorBLOB(cursor, DatabaseImgHelper.KEY_IMAGE));
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            return result;

        } catch (Exception e) {
            e.fillInStackTrace();
            return result;
        }
    }

    /**
     * decodeByteArray returns null for bytes that are not a decodable image, while a null array
     * throws on image.length; inside getImageData that exception is caught and yields null.
     */
    public static Bitmap getImage(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }
}
