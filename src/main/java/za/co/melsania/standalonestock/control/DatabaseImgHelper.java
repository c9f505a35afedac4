/*
 * Defines the SQLite database db_images with one table of images: auto-increment id, name, path
 * and image blob. The table is created on first open. On any version change the table is dropped
 * and recreated, so every stored image is lost.
 */
package za.co.melsania.standalonestock.control;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseImgHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "db_images";

    public static final String DB_TABLE = "table_image";

    public static final String KEY_ID = "image_id";
    public static final String KEY_NAME = "image_name";
    public static final String KEY_PATH = "image_path";
    public static final String KEY_IMAGE = "image_data";

    private static final int DATABASE_VERSION = 2;

    private static final String CREATE_TABLE_IMAGE = "CREATE TABLE " + DB_TABLE + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NAME + " TEXT,"
            + KEY_PATH + " TEXT," + KEY_IMAGE + " BLOB);";

    public DatabaseImgHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_IMAGE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Going from version 1 to 2, or through any later bump, deletes all rows instead of
        // migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
        onCreate(db);
    }

}
