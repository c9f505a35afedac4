/*
 * Gives the app's SQLite stores a shared base that turns cursor rows into plain model objects by
 * reflection and builds parameterised SQL fragments. A subclass passes its store's name, version
 * and asset to the constructor, then builds a WHERE tail with likeClause, wordsClause, inClause
 * and limitClause, which append their arguments to one list in the same order as their
 * placeholders. arr turns that list into selection arguments, and queryPage, queryList or queryOne
 * run the SQL and map each row through cursorToRow. Writes run the other way: toValues, then
 * upsert or insert, then setRecID copies the new key back. The open handle, the column cache,
 * DBERROR and the paging fields belong to one instance and are overwritten by each call, while the
 * field cache is static and guarded by its own lock.
 */
package za.co.melsania.genesissystems.control.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;

/**
 * What the app's stores (hubDB, stockDB, documentDB, accountDB) share: each is one SQLite file that
 * DBSETUP builds and upgrades from an XML asset, opened through open() and reopened by every method
 * when it is not open, in the way LocalIMGDB does.
 * <p>
 * Rows are moved between SQLite and the model classes by name: a column fills the public field of
 * the same name (compared case-insensitively), and a write takes every public field whose name is
 * a column of the table. RECID is the table's own key and is never written from a model; after a
 * write the model's RecID field, when it has one, gets the row's RECID.
 * <p>
 * Search methods page their results through queryPage: page and page_max above zero give LIMIT
 * page_max OFFSET (page - 1) * page_max, and set PAGE_NUM to page and TOTAL_PAGES to the number of
 * pages the whole result fills (0 when nothing matches). A page or page_max of 0 returns every row,
 * with PAGE_NUM and TOTAL_PAGES set to 1. Failures are kept in DBERROR for callers to show.
 */
public abstract class ModelDB {

    /**
     * Only queryPage resets this to ""; the other methods set it on failure but never clear it, so
     * a message can remain from an earlier call.
     */
    public String DBERROR = "";
    /**
     * Written only by queryPage; other queries leave the values from the last paged search.
     */
    public int PAGE_NUM = 0, TOTAL_PAGES = 0;

    Context context;
    SQLiteDatabase database;
    private DBSETUP dbHelper;
    /**
     * Per table, the upper-case column name mapped to the declared name; open() clears it so the
     * schema is read again after every reopen.
     */
    private final Map<String, Map<String, String>> tableColumns = new HashMap<>();
    /**
     * Shared by every store and thread, which is why fieldsOf synchronises on this map.
     */
    private static final Map<Class<?>, Map<String, Field>> FIELD_CACHE = new HashMap<>();

    /** Names the store: its db file, schema version and XML asset, as DBSETUP takes them. */
    ModelDB(Context ctx, String dbName, int dbVersion, String dbFile) {
        // If DBSETUP's constructor throws, dbHelper and context stay null, and open() then leaves
        // database null.
        try {
            dbHelper = new DBSETUP(ctx, dbName, dbVersion, dbFile);
            context = ctx;
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Ends any transaction this thread holds, closes the helper, then reopens for writing. If
     * reopening fails, database stays null.
     */
    public void open() {
        try {
            if (database != null) {
                if (database.isOpen()) {
                    // endTransaction acts on the calling thread's transaction, so it is called
                    // only when this thread holds one.
                    if (database.isDbLockedByCurrentThread() && database.inTransaction()) database.endTransaction();
                }
            }
            // Closing the helper also closes the handle it gave out, so the old handle is never
            // reused.
            if (dbHelper != null) dbHelper.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        database = null;
        tableColumns.clear();

        try {
            if (dbHelper != null) database = Objects.requireNonNull(dbHelper).getWritableDatabase();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Closing the helper closes the database; the next call reopens it through open().
     */
    public void close() {
        try {
            // A null helper throws here and is swallowed. The field still refers to the closed
            // handle, whose isOpen() is false, so ensureOpen reopens on the next call.
            dbHelper.close();
        } catch (Exception ignored) {
        }
    }

    void ensureOpen() {
        // Every read and write path runs this first; a reopen also empties the column cache.
        if (database == null || !database.isOpen()) open();
    }

    //region "Row mapping"

    static Map<String, Field> fieldsOf(Class<?> cls) {
        // getFields includes inherited public fields. The LinkedHashMap keeps the order they come
        // back in, and toValues writes columns in that order.
        synchronized (FIELD_CACHE) {
            Map<String, Field> map = FIELD_CACHE.get(cls);
            if (map == null) {
                map = new LinkedHashMap<>();
                for (Field f : cls.getFields()) {
                    int mod = f.getModifiers();
                    // Static fields are not per row, and Field.set on a final instance field
                    // throws IllegalAccessException, so both are left out.
                    if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
                    String key = f.getName().toUpperCase(Locale.ROOT);
                    // Names differing only in case, such as Code and CODE, share one key; the
                    // first returned by getFields wins.
                    if (!map.containsKey(key)) map.put(key, f);
                }
                FIELD_CACHE.put(cls, map);
            }
            return map;
        }
    }

    /** Upper-case column name to the name as the table declares it. */
    Map<String, String> columnsOf(String table) {
        Map<String, String> cols = tableColumns.get(table);
        if (cols == null) {
            cols = new HashMap<>();
            Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
            int nameIdx = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIdx);
                cols.put(name.toUpperCase(Locale.ROOT), name);
            }
            cursor.close();
            tableColumns.put(table, cols);
        }
        return cols;
    }

    /**
     * Arguments for newRow: zero or "" for the listed types, null for any other type.
     */
    private static Object defaultFor(Class<?> type) {
        if (type == String.class) return "";
        if (type == int.class || type == Integer.class) return 0;
        if (type == long.class || type == Long.class) return 0L;
        if (type == double.class || type == Double.class) return 0d;
        if (type == float.class || type == Float.class) return 0f;
        if (type == short.class || type == Short.class) return (short) 0;
        if (type == boolean.class || type == Boolean.class) return false;
        return null;
    }

    /** Builds an empty model through its constructor with the fewest parameters. */
    private static <T> T newRow(Class<T> cls) throws Exception {
        // Ties keep the first constructor found; a no-argument constructor wins whenever there is
        // one. For a (String, int) constructor the call is new X("", 0).
        Constructor<?> best = null;
        for (Constructor<?> c : cls.getConstructors()) {
            if (best == null || c.getParameterTypes().length < best.getParameterTypes().length) best = c;
        }
        // Reached for interfaces and for classes without a public constructor.
        if (best == null) throw new InstantiationException("No public constructor: " + cls.getName());
        Class<?>[] types = best.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) args[i] = defaultFor(types[i]);
        return cls.cast(best.newInstance(args));
    }

    /**
     * Columns are matched to fields by upper-case name, so a SELECT alias decides which field a
     * column fills. Columns without a field are ignored, fields without a column keep what the
     * constructor set, and field types not listed below are left untouched.
     */
    static <T> T cursorToRow(Cursor cursor, Class<T> cls) throws Exception {
        T row = newRow(cls);
        Map<String, Field> fields = fieldsOf(cls);
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            Field f = fields.get(cursor.getColumnName(i).toUpperCase(Locale.ROOT));
            if (f == null) continue;
            Class<?> t = f.getType();
            boolean isNull = cursor.isNull(i);
            if (t == String.class) {
                f.set(row, isNull ? "" : cursor.getString(i));
            } else if (t == int.class || t == Integer.class) {
                f.set(row, isNull ? 0 : cursor.getInt(i));
            } else if (t == long.class || t == Long.class) {
                f.set(row, isNull ? 0L : cursor.getLong(i));
            } else if (t == double.class || t == Double.class) {
                f.set(row, isNull ? 0d : cursor.getDouble(i));
            } else if (t == float.class || t == Float.class) {
                f.set(row, isNull ? 0f : cursor.getFloat(i));
            } else if (t == short.class || t == Short.class) {
                f.set(row, isNull ? (short) 0 : cursor.getShort(i));
            } else if (t == boolean.class || t == Boolean.class) {
                // Read as text: "1", or "Y" or "true" in any case, gives true; NULL, "N", "0" and
                // anything else give false. This matches the "Y"/"N" that toValues writes.
                String v = isNull ? "" : cursor.getString(i);
                f.set(row, v.equals("1") || v.equalsIgnoreCase("Y") || v.equalsIgnoreCase("true"));
            }
        }
        return row;
    }

    /** Every public field of row whose name is a column of table, except RECID. */
    ContentValues toValues(Object row, String table) throws IllegalAccessException {
        // Keys are upper case on both sides. RECID is skipped so an insert lets the table assign
        // it and an update never changes it.
        Map<String, String> cols = columnsOf(table);
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> entry : fieldsOf(row.getClass()).entrySet()) {
            String column = cols.get(entry.getKey());
            if (column == null || entry.getKey().equals("RECID")) continue;
            Object v = entry.getValue().get(row);
            // Whole numbers are widened to long and floats to double. Booleans are stored as
            // "Y"/"N" text, and other types go through String.valueOf.
            if (v == null) values.putNull(column);
            else if (v instanceof String) values.put(column, (String) v);
            else if (v instanceof Integer || v instanceof Long || v instanceof Short) values.put(column, ((Number) v).longValue());
            else if (v instanceof Double || v instanceof Float) values.put(column, ((Number) v).doubleValue());
            else if (v instanceof Boolean) values.put(column, ((Boolean) v) ? "Y" : "N");
            else values.put(column, String.valueOf(v));
        }
        return values;
    }

    /**
     * Only a numeric RecID is read; no such field, a String field or any error gives 0.
     */
    static long getRecID(Object row) {
        try {
            Field f = fieldsOf(row.getClass()).get("RECID");
            if (f != null) {
                Object v = f.get(row);
                if (v instanceof Number) return ((Number) v).longValue();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return 0;
    }

    /**
     * A long id is narrowed by the int cast for int fields. A field of any other type, such as
     * double, is left unchanged.
     */
    static void setRecID(Object row, long id) {
        try {
            Field f = fieldsOf(row.getClass()).get("RECID");
            if (f == null) return;
            Class<?> t = f.getType();
            if (t == int.class || t == Integer.class) f.set(row, (int) id);
            else if (t == long.class || t == Long.class) f.set(row, id);
            else if (t == String.class) f.set(row, String.valueOf(id));
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * The value of row's public field name (any case) as text, or null when the model has no such
     * field. Whole doubles are written without ".0" so they match integer key columns.
     */
    static String fieldValue(Object row, String name) {
        // 12.0 becomes "12", while 12.5 stays "12.5". A null value gives "" but a missing field
        // gives null, which lets callers tell the two apart.
        try {
            Field f = fieldsOf(row.getClass()).get(name.toUpperCase(Locale.ROOT));
            if (f != null) {
                Object v = f.get(row);
                if (v instanceof Double || v instanceof Float) {
                    double d = ((Number) v).doubleValue();
                    if (d == Math.rint(d)) return String.valueOf((long) d);
                }
                return v == null ? "" : String.valueOf(v);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    /** The value of row's public field name (any case) as text, "" when it has none. */
    static String fieldText(Object row, String name) {
        return nz(fieldValue(row, name));
    }

    //endregion

    //region "SQL helpers"

    <T> List<T> queryList(Class<T> cls, String sql, String[] args) {
        // Rows are mapped one at a time. A mapping failure stops the loop, keeps the rows mapped
        // so far and sets DBERROR. rawQuery runs outside the try, so SQL errors reach the caller.
        List<T> list = new ArrayList<>();
        ensureOpen();
        Cursor cursor = database.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                list.add(cursorToRow(cursor, cls));
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        } finally {
            cursor.close();
        }
        return list;
    }

    <T> T queryOne(Class<T> cls, String sql, String[] args) {
        // sql must not already carry a LIMIT. The result is null when no row matches or when the
        // first row fails to map.
        List<T> list = queryList(cls, sql + " LIMIT 1", args);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * First column of the first row; 0 when there is no row or the value is NULL, as with MAX over
     * an empty table.
     */
    long queryLong(String sql, String[] args) {
        ensureOpen();
        long result = 0;
        Cursor cursor = database.rawQuery(sql, args);
        if (cursor.moveToFirst() && !cursor.isNull(0)) result = cursor.getLong(0);
        cursor.close();
        return result;
    }

    /**
     * Runs sql (which carries its own ORDER BY) for one page and sets PAGE_NUM and TOTAL_PAGES.
     * A page or page_max of 0 returns every row with PAGE_NUM and TOTAL_PAGES set to 1.
     */
    <T> List<T> queryPage(Class<T> cls, String sql, String[] args, int page, int page_max) {
        DBERROR = "";
        ensureOpen();
        if (page <= 0 || page_max <= 0) {
            List<T> list = queryList(cls, sql, args);
            PAGE_NUM = 1;
            TOTAL_PAGES = 1;
            return list;
        }
        // The count wraps sql as a subquery with the same arguments, so its ORDER BY is kept. With
        // 45 rows and page_max 20 there are (45+19)/20 = 3 pages, and page 3 has offset 40 and
        // returns 5 rows. A page past TOTAL_PAGES returns an empty list with PAGE_NUM still set to
        // it.
        long total = queryLong("SELECT COUNT(*) FROM (" + sql + ")", args);
        TOTAL_PAGES = (int) ((total + page_max - 1) / page_max);
        PAGE_NUM = page;
        long offset = (long) (page - 1) * page_max;
        // LIMIT and OFFSET are bound last because their placeholders follow every placeholder in
        // sql.
        String[] paged = Arrays.copyOf(args, args.length + 2);
        paged[args.length] = String.valueOf(page_max);
        paged[args.length + 1] = String.valueOf(offset);
        return queryList(cls, sql + " LIMIT ? OFFSET ?", paged);
    }

    /** " LIMIT ?" with limit added to args, or "" when limit is 0 or less (every row). */
    static String limitClause(int limit, List<String> args) {
        // Call this after the clauses whose placeholders come earlier in the SQL, so args stays in
        // placeholder order.
        if (limit <= 0) return "";
        args.add(String.valueOf(limit));
        return " LIMIT ?";
    }

    /**
     * Updates the rows matching where; when none matches, inserts. Returns the RECID of the row
     * written, or -1 on failure.
     */
    long upsert(String table, ContentValues values, String where, String[] args) {
        ensureOpen();
        // When several rows match, all are updated and the lowest RECID among them is returned.
        // database.insert returns -1 on failure.
        int updated = database.update(table, values, where, args);
        if (updated > 0) {
            // where must not be empty, since it follows WHERE directly, and args are reused for
            // the read-back.
            return queryLong("SELECT RECID FROM " + table + " WHERE " + where + " ORDER BY RECID LIMIT 1", args);
        }
        return database.insert(table, null, values);
    }

    /** Saves row into table by the key where; on success the row's RecID gets the RECID. */
    boolean saveRow(Object row, String table, String where, String[] args) {
        try {
            ensureOpen();
            long id = upsert(table, toValues(row, table), where, args);
            // Both -1 and 0 count as failure, and the model's RecID is then left unchanged.
            if (id > 0) {
                setRecID(row, id);
                return true;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /** Inserts row into table; on success the row's RecID gets the new RECID. */
    boolean insertRow(Object row, String table) {
        return insertRow(row, table, null);
    }

    /** Inserts row into table with the extra values (when not null) added to its columns. */
    boolean insertRow(Object row, String table, ContentValues extra) {
        try {
            ensureOpen();
            ContentValues values = toValues(row, table);
            // Extra entries replace model values for the same column and can set columns the model
            // lacks.
            if (extra != null) values.putAll(extra);
            long id = database.insert(table, null, values);
            if (id > 0) {
                setRecID(row, id);
                return true;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /** Deletes the rows matching where; true when any was deleted. */
    boolean delete(String table, String where, String[] args) {
        try {
            ensureOpen();
            // As with SQLiteDatabase.delete, a null where removes every row of the table.
            return database.delete(table, where, args) > 0;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    int count(String table, String where, String[] args) {
        try {
            // An empty where counts every row. A null where or an SQL error ends in the catch,
            // which returns 0 without setting DBERROR.
            return (int) queryLong("SELECT COUNT(*) FROM " + table + (where.isEmpty() ? "" : " WHERE " + where), args);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return 0;
    }

    /** " AND (A LIKE ? OR B LIKE ?)" with one %query% argument per column added to args. */
    static String likeClause(String query, List<String> args, String... columns) {
        // A blank query adds nothing and no arguments. "milk" over two columns adds "%milk%"
        // twice. % and _ typed by the user still act as LIKE wildcards.
        if (query == null || query.trim().isEmpty()) return "";
        StringBuilder sb = new StringBuilder(" AND (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) sb.append(" OR ");
            sb.append(columns[i]).append(" LIKE ?");
            args.add("%" + query.trim() + "%");
        }
        return sb.append(")").toString();
    }

    /**
     * One " AND (A LIKE ? OR B LIKE ?)" per word of query, so every word must appear in one of
     * the columns. "milk 2l" finds "FRESH MILK 2L" but not "MILK 1L".
     */
    static String wordsClause(String query, List<String> args, String... columns) {
        if (query == null || query.trim().isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        // Words split on runs of whitespace, and each word adds one argument per column, so 2
        // words over 3 columns add 6.
        for (String word : query.trim().split("\\s+")) {
            sb.append(" AND (");
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) sb.append(" OR ");
                sb.append(columns[i]).append(" LIKE ?");
                args.add("%" + word + "%");
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /** " AND column IN (?,?)" for a non-empty list of codes. */
    static String inClause(String column, String[] codes, List<String> args) {
        return inClause(column, codes, args, false);
    }

    /** " AND column IN (?,?)", or NOT IN, for a non-empty list of codes. */
    static String inClause(String column, String[] codes, List<String> args, boolean not) {
        // A null or empty list adds no filter at all, so every row passes rather than none.
        if (codes == null || codes.length == 0) return "";
        StringBuilder sb = new StringBuilder(" AND ").append(column).append(not ? " NOT IN (" : " IN (");
        for (int i = 0; i < codes.length; i++) {
            if (i > 0) sb.append(",");
            sb.append("?");
            args.add(codes[i]);
        }
        return sb.append(")").toString();
    }

    /**
     * Turns the list filled by the clause builders into rawQuery's selection arguments.
     */
    static String[] arr(List<String> args) {
        return args.toArray(new String[0]);
    }

    /** The arguments as selection arguments, null ones as "". */
    static String[] arr(String... args) {
        String[] out = new String[args.length];
        // rawQuery refuses null bind values with IllegalArgumentException, so nulls are bound as
        // "".
        for (int i = 0; i < args.length; i++) out[i] = nz(args[i]);
        return out;
    }

    /** The date days before today, as stored in the yyyy/MM/dd date columns. */
    static String daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        // Calendar rolls across months and years. 0 gives the same date as today(), and a negative
        // count gives a future date.
        cal.add(Calendar.DAY_OF_YEAR, -days);
        return GENESIS.dateFormat.format(cal.getTime());
    }

    static String today() {
        return GENESIS.dateFormat.format(new Date());
    }

    static String now() {
        return GENESIS.timeFormat.format(new Date());
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    //endregion

    //region "CSV export"

    private static String csvField(String value) {
        // Fields with a comma, quote, CR or LF are quoted, with inner quotes doubled: He said
        // "hi", ok becomes "He said ""hi"", ok".
        String v = value == null ? "" : value;
        if (v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r")) {
            v = "\"" + v.replace("\"", "\"\"") + "\"";
        }
        return v;
    }

    /**
     * Writes every column of the query except the skipped ones, with a header row, to
     * name_yyyyMMdd_HHmmss.csv in GENESIS.EXPORTS_DIR (the app's files folder when that is not set).
     * Result: 0 = "0", 1 = message, 2 = file path. Failures are thrown for exportFailed.
     */
    SparseArray<String> writeCSV(String name, String sql, String[] args, String[] skip) throws Exception {
        SparseArray<String> result = new SparseArray<>();
        File dir = GENESIS.EXPORTS_DIR;
        // Falls back to app-specific external storage, and to internal storage when that is
        // unavailable.
        if (dir == null) {
            dir = context.getExternalFilesDir(null);
            if (dir == null) dir = context.getFilesDir();
        }
        // The result of mkdirs is not checked; if the folder still is not there, the
        // FileOutputStream below throws to the caller.
        if (!dir.exists()) dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        File file = new File(dir, name + "_" + stamp + ".csv");

        int rows = 0;
        // The cursor is opened before the writer, so the finally closes it even when the file
        // cannot be created.
        Cursor cursor = database.rawQuery(sql, args);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            List<Integer> columns = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                boolean skipped = false;
                // Skipped names are compared case-insensitively with the cursor's column names,
                // aliases included. skip must not be null; an empty array keeps every column.
                for (String s : skip) if (s.equalsIgnoreCase(cursor.getColumnName(i))) skipped = true;
                if (skipped) continue;
                if (line.length() > 0) line.append(",");
                line.append(csvField(cursor.getColumnName(i)));
                columns.add(i);
            }
            // The header is written even when no row matches, giving a header-only file and a
            // count of 0.
            writer.write(line.append("\r\n").toString());
            while (cursor.moveToNext()) {
                line.setLength(0);
                for (int c = 0; c < columns.size(); c++) {
                    if (c > 0) line.append(",");
                    int i = columns.get(c);
                    // columns holds the cursor positions kept, so skipped columns do not shift the
                    // values. NULL is written as an empty field, the same as "".
                    line.append(csvField(cursor.isNull(i) ? "" : cursor.getString(i)));
                }
                writer.write(line.append("\r\n").toString());
                rows++;
            }
        } finally {
            cursor.close();
        }
        // Slot 0 "0" marks success, and slot 1 is HTML-marked text for display.
        result.put(0, "0");
        result.put(1, "<b>" + rows + "</b> Records Exported To <b>" + file.getName() + "</b>");
        result.put(2, file.getAbsolutePath());
        return result;
    }

    /** The result of an export that failed: 0 = "E-0006", 1 = the message, 2 = "". */
    static SparseArray<String> exportFailed(Exception e) {
        // The message can be null, and it is stored in slot 1 as it is.
        e.fillInStackTrace();
        SparseArray<String> result = new SparseArray<>();
        result.put(0, "E-0006");
        result.put(1, e.getMessage());
        result.put(2, "");
        return result;
    }

    //endregion
}
