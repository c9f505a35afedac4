/*
 * Reads and writes the document database through a few private helpers that every public method
 * funnels into. saveRow and saveRowByID save one model, insertRows adds a list in one transaction,
 * delete and exists run keyed deletes and counts, and queryDouble feeds the report totals. Queries
 * with optional filters build their SQL text and their argument list side by side, so each clause
 * appends its placeholders and its values in the same order. Every failure is caught, its message
 * is kept in DBERROR, and the method answers false, 0, null or an empty list instead of throwing.
 * The create* methods only insert, so rewriting a document's lines, imports, payments, serials or
 * sizes needs the matching clear* call first, or the old rows stay beside the new ones.
 */
package za.co.melsania.genesissystems.control.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.model.DOCDetails;
import za.co.melsania.genesissystems.model.DOCHeader;
import za.co.melsania.genesissystems.model.DOCImports;
import za.co.melsania.genesissystems.model.DOCSizes;
import za.co.melsania.genesissystems.model.GLGAccMaster;
import za.co.melsania.genesissystems.model.GLGAccMasterSum;
import za.co.melsania.genesissystems.model.GLGAccTxans;
import za.co.melsania.genesissystems.model.GLGTxTpLinks;
import za.co.melsania.genesissystems.model.POSPayout;
import za.co.melsania.genesissystems.model.POSVIPDocs;
import za.co.melsania.genesissystems.model.POSVoucher;
import za.co.melsania.genesissystems.model.PURORDDET;
import za.co.melsania.genesissystems.model.PURORDHDR;
import za.co.melsania.genesissystems.model.STKDocDet;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.STKGLOG;
import za.co.melsania.genesissystems.model.STKGRVDAvgCosts;
import za.co.melsania.genesissystems.model.STKGRVDETL;
import za.co.melsania.genesissystems.model.STKGRVDPrice;
import za.co.melsania.genesissystems.model.STKGRVHCHG;
import za.co.melsania.genesissystems.model.STKGRVHEAD;
import za.co.melsania.genesissystems.model.TempPayments;
import za.co.melsania.genesissystems.model.TempSerials;

/**
 * The document store, document.db. DBSETUP builds and upgrades its tables, columns and indexes
 * from the asset db/documentdb.xml. It holds the sales documents (DOC*), the orders (ORD*) and the
 * parked sales (ParkDOC*) with their lines, imports, payments, serials and sizes, the till payouts,
 * VIP documents and vouchers, the purchase orders, the stock documents (STKDocHdr/STKDocDet), the
 * GRV tables and the general ledger (accounts, transaction-type links and transactions). Each
 * method opens the database itself when it is not already open, in the way LocalIMGDB does.
 * <p>
 * Rows are moved between SQLite and the model classes by name: a column fills the public field of
 * the same name (compared case-insensitively), and a write takes every public field whose name is
 * a column of the table. RECID is the table's own key and is never written from a model; after a
 * write the model's RecID field, when it has one, gets the row's RECID.
 * <p>
 * update*(row, is_update) saves a row under its document key: the row with that key is updated,
 * and when there is none the row is inserted, unless is_update is true, in which case only an
 * existing row is updated. Dates are stored as GENESIS.dateFormat text (yyyy/MM/dd), so "today"
 * and "n days ago" compare as text.
 */
public class documentDB extends ModelDB {

    public static final String DB_NAME = "document.db";
    /**
     * Asset path of the XML schema that ModelDB receives together with DB_NAME and DB_VERSION.
     */
    public static final String DB_FILE = "db/documentdb.xml";
    /**
     * Raising this makes DBSETUP run onUpgrade, which re-reads the XML: new tables and columns
     * are added and the indexes rebuilt.
     */
    public static final int DB_VERSION = 1;

    /** The sales document types: invoices (POSCSH, POSASL) and returns (POSCSR, POSART). */
    private static final String[] SALE_TXTPS = {"POSCSH", "POSASL", "POSCSR", "POSART"};
    /** Transaction type of the rows that sumGLGAccTxans writes in place of older transactions. */
    private static final String GL_SUMMARY_TXTP = "GLGSUM";
    /** How many accounts topGLGAccMasters returns. */
    private static final int TOP_ROWS = 10;

    /**
     * All schema work is left to ModelDB; the constructor only names the file, the version and the
     * XML schema.
     */
    public documentDB(Context ctx) {
        super(ctx, DB_NAME, DB_VERSION, DB_FILE);
    }

    //region "SQL helpers"

    private double queryDouble(String sql, String[] args) {
        // Opened here because callers such as totalHeaders and totalPayouts reach this method
        // without opening the database themselves.
        ensureOpen();
        double result = 0;
        Cursor cursor = database.rawQuery(sql, args);
        // A query with no row, or a SUM over no rows (which yields NULL), leaves the result at 0.
        // For example, SUM(AMOUNT) with no payouts today gives 0 rather than an error.
        if (cursor.moveToFirst() && !cursor.isNull(0)) result = cursor.getDouble(0);
        cursor.close();
        return result;
    }

    /**
     * Saves row into table under its key. keys are column names; each one the model has as a
     * field takes part in the match, with the field's value. The matching row is updated; with no
     * match the row is inserted, unless updateOnly is set. With no key field at all the row is
     * inserted. On success the row's RecID gets the RECID.
     */
    private boolean saveRow(Object row, String table, String[] keys, boolean updateOnly) {
        try {
            ensureOpen();
            // Every column the model has is written, including the key columns, so the update
            // below rewrites the key with the same values it matched on.
            ContentValues values = toValues(row, table);
            StringBuilder where = new StringBuilder();
            List<String> args = new ArrayList<>();
            // Builds the match from the keys in their given order. For DOCHeader with CO 01,
            // BRANCH B1, TXTP POSCSH and DocNo 100, this gives CO=? AND BRANCH=? AND TXTP=? AND
            // DocNo=? bound to those four values.
            for (String key : keys) {
                String value = fieldValue(row, key);
                // A key without a value is dropped from the match rather than compared, which
                // widens the match. When every key is dropped, the row goes straight to insert.
                if (value == null) continue;
                if (where.length() > 0) where.append(" AND ");
                where.append(key).append("=?");
                args.add(value);
            }
            if (where.length() > 0) {
                String[] a = arr(args);
                // Every row that matches is overwritten, not only the first one.
                if (database.update(table, values, where.toString(), a) > 0) {
                    // When several rows matched, the model takes the lowest RECID among them.
                    setRecID(row, queryLong("SELECT RECID FROM " + table + " WHERE " + where + " ORDER BY RECID LIMIT 1", a));
                    return true;
                }
            }
            // Reached when nothing matched or there was no key. With updateOnly (the callers'
            // is_update), a missing row is not created and the answer is false.
            if (updateOnly) return false;
            // SQLiteDatabase.insert reports failure as -1 instead of throwing, hence the id check
            // before RecID is set.
            long id = database.insert(table, null, values);
            if (id > 0) {
                setRecID(row, id);
                return true;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            // The message is kept for callers to read, and the method falls through to return
            // false; the other helpers and queries below handle errors the same way.
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /**
     * Saves row by its RecID when that row exists. A row without one (or whose RecID is gone) is
     * saved under its key columns as saveRow does.
     */
    private boolean saveRowByID(Object row, String table, String[] keys) {
        try {
            ensureOpen();
            long recId = getRecID(row);
            // A RecID of 0 or less marks a model that was never stored, so it skips the id update.
            if (recId > 0) {
                ContentValues values = toValues(row, table);
                // Matching on RECID alone lets the key columns themselves change, which a
                // key-based save through saveRow could not do.
                if (database.update(table, values, "RECID=?", new String[]{String.valueOf(recId)}) > 0) {
                    return true;
                }
                // The stored row is gone, so the stale RecID is cleared before the row is written
                // afresh below.
                setRecID(row, 0);
            }
            // A model that declares a RECID field, as fieldsOf reports it, is always inserted here
            // and never matched by key. The key columns serve only models without one.
            if (fieldsOf(row.getClass()).containsKey("RECID")) {
                long id = database.insert(table, null, toValues(row, table));
                if (id > 0) {
                    setRecID(row, id);
                    return true;
                }
                return false;
            }
            // With no RECID field there is no id to keep, so the row is saved under its key
            // columns, and it is inserted when no key row matches.
            return saveRow(row, table, keys, false);
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /** Inserts every row in one transaction; a null list writes nothing. */
    private boolean insertRows(List<?> rows, String table) {
        // A null list answers false, while an empty list commits an empty transaction and answers
        // true.
        if (rows == null) return false;
        try {
            ensureOpen();
            // One transaction makes all the rows of a list commit together or not at all.
            database.beginTransaction();
            try {
                for (Object row : rows) {
                    // Null entries are skipped rather than failing the whole list.
                    if (row == null) continue;
                    long id = database.insert(table, null, toValues(row, table));
                    // A row whose insert returned -1 keeps its old RecID and the transaction still
                    // commits, so true means no exception was raised, not that every row was
                    // written.
                    if (id > 0) setRecID(row, id);
                }
                database.setTransactionSuccessful();
            } finally {
                // endTransaction rolls back unless setTransactionSuccessful was reached, so an
                // exception part-way through the list writes none of the rows.
                database.endTransaction();
            }
            return true;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /** Deletes the rows matching where; true unless the delete failed, even when no row matched. */
    @Override
    boolean delete(String table, String where, String[] args) {
        try {
            ensureOpen();
            // The count of deleted rows is ignored, which is why a key that matches nothing still
            // answers true.
            database.delete(table, where, args);
            return true;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    private boolean exists(String table, String where, String[] args) {
        try {
            // Any count above zero answers true, so a key that was stored twice still reads as
            // existing.
            return queryLong("SELECT COUNT(*) FROM " + table + " WHERE " + where, args) > 0;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /**
     * " AND column=?" for each criteria entry whose key is a column of table (any case); other
     * keys are left out.
     */
    private String criteriaClause(String table, String alias, HashMap<String, String> criteria, List<String> args) {
        // With no criteria the clause is empty and args is left untouched.
        if (criteria == null || criteria.isEmpty()) return "";
        // columnsOf is looked up by the upper-cased key, and its value is what goes into the SQL.
        // So a criteria key typed in any case is written as the table's own column name.
        Map<String, String> cols = columnsOf(table);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : criteria.entrySet()) {
            if (entry.getKey() == null) continue;
            String column = cols.get(entry.getKey().toUpperCase(Locale.ROOT));
            // Unknown keys are dropped here, so only names the table really has can reach the SQL
            // text.
            if (column == null) continue;
            // alias is prepended exactly as given, so a caller passes it with its dot (such as H.)
            // or as an empty string.
            sb.append(" AND ").append(alias).append(column).append("=?");
            // The value is added in the same loop pass as its clause, so placeholders and args
            // stay in step whatever order the HashMap iterates in.
            args.add(nz(entry.getValue()));
        }
        return sb.toString();
    }

    /** column signed by the header's DrCr: credit ("C") documents count negative. */
    private static String signed(String alias, String column) {
        // Example: a header with DrCr c and TotalIncl 50 gives -50, one with DrCr D gives 50, and
        // a NULL column gives 0. A NULL DrCr makes UPPER return NULL, so that row takes the ELSE
        // branch and counts positive.
        return "CASE WHEN UPPER(" + alias + "DrCr)='C' THEN -IFNULL(" + alias + column + ",0) ELSE IFNULL(" + alias + column + ",0) END";
    }

    //endregion

    //region "Document sets: DOC (sales), ORD (orders), ParkDOC (parked sales)"

    private static final String DOC_KEY = "CO=? AND BRANCH=? AND TXTP=? AND DocNo=?";
    /**
     * The field names that saveRow reads off a header model, in the same order as the placeholders
     * of DOC_KEY.
     */
    private static final String[] DOC_KEYS = {"CO", "BRANCH", "TXTP", "DocNo"};

    private static String[] docKey(String CO, String BRANCH, String TXTP, String DocNo) {
        // The order must follow the placeholders of DOC_KEY: company, branch, type, number.
        return new String[]{nz(CO), nz(BRANCH), nz(TXTP), nz(DocNo)};
    }

    private boolean clearDocRows(String table, String CO, String BRANCH, String TXTP, String DocNo) {
        // Removes every row of one document from one child table; all the clear* methods of the
        // three document sets go through here.
        return delete(table, DOC_KEY, docKey(CO, BRANCH, TXTP, DocNo));
    }

    /**
     * Deletes the headers of prefix (DOC, ORD or ParkDOC) for CO and BRANCH dated before days
     * ago, together with their lines, imports, serials, sizes and (for DOC) payments.
     */
    private boolean deleteDocSet_Days(String prefix, String CO, String BRANCH, int days) {
        String header = prefix + "Header";
        // Only the sales set has a payments table, so DOC lists its children by name while ORD and
        // ParkDOC build theirs from the prefix.
        String[] children = prefix.equals("DOC")
                ? new String[]{"DOCDetails", "DOCImports", "DOCPayments", "DOCSerials", "DOCSizes"}
                : new String[]{prefix + "Details", prefix + "Imports", prefix + "Serials", prefix + "Sizes"};
        // The same three values serve each child delete and the header delete, since each has CO,
        // BRANCH and TranDate placeholders in that order. The cutoff is compared as text, which
        // follows date order because dates are stored as yyyy/MM/dd.
        String[] args = new String[]{nz(CO), nz(BRANCH), daysAgo(days)};
        try {
            ensureOpen();
            database.beginTransaction();
            try {
                // Children go first because the EXISTS test finds them through headers that must
                // still be present. Deleting the headers first would leave their children behind
                // for good.
                for (String child : children) {
                    // A child row is tied to its header on all four key columns, so only the
                    // children of the headers being purged are removed.
                    database.execSQL("DELETE FROM " + child + " WHERE EXISTS (SELECT 1 FROM " + header + " H"
                            + " WHERE H.CO=? AND H.BRANCH=? AND H.TranDate<?"
                            + " AND H.CO=" + child + ".CO AND H.BRANCH=" + child + ".BRANCH"
                            + " AND H.TXTP=" + child + ".TXTP AND H.DocNo=" + child + ".DocNo)", args);
                }
                // The comparison is strictly before the cutoff, so headers dated exactly
                // daysAgo(days) are kept.
                database.delete(header, "CO=? AND BRANCH=? AND TranDate<?", args);
                // All the deletes commit together; an exception in any of them rolls every table
                // back.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return true;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    //endregion

    //region "Sales documents (DOCHeader, DOCDetails, DOCImports, DOCPayments, DOCSerials, DOCSizes)"

    public boolean checkDOCHeader_CodeExist(String CO, String BRANCH, String TXTP, String DocNo) {
        return exists("DOCHeader", DOC_KEY, docKey(CO, BRANCH, TXTP, DocNo));
    }

    /**
     * A sales header is saved under CO, BRANCH, TXTP and DocNo by the update-or-insert rule of
     * saveRow.
     */
    public boolean updateDOCHeader(DOCHeader header, boolean is_update) {
        return saveRow(header, "DOCHeader", DOC_KEYS, is_update);
    }

    /**
     * Headers of CO (every branch) of the types TxTps (all types when empty) and not of
     * ExTxTps, matching query in the number, account, name or reference and every criteria
     * column, newest first.
     */
    public List<DOCHeader> searchDOCHeaders(String CO, String[] TxTps, String[] ExTxTps, String query,
                                            HashMap<String, String> criteria, int page, int page_max) {
        try {
            ensureOpen();
            // args starts with CO and then grows in the same left-to-right order in which the
            // clauses below are concatenated.
            List<String> args = new ArrayList<>();
            args.add(nz(CO));
            // There is no BRANCH filter, so the search spans every branch of the company unless a
            // criteria entry adds one.
            String sql = "SELECT * FROM DOCHeader WHERE CO=?"
                    + inClause("TXTP", TxTps, args, false)
                    + inClause("TXTP", ExTxTps, args, true)
                    + criteriaClause("DOCHeader", "", criteria, args)
                    + likeClause(query, args, "DocNo", "Account", "Name", "Reference")
                    + " ORDER BY TranDate DESC, TranTime DESC, RECID DESC";
            return queryPage(DOCHeader.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        // Any failure gives an empty list, so a caller can tell an error from no matches only
        // through DBERROR.
        return new ArrayList<>();
    }

    /**
     * Each clear/create pair of a sales document works on one child table. clear removes the
     * document's rows by the four-part key, and create inserts the new rows with the key fields
     * they already carry.
     */
    public boolean clearDOCDetails(String CO, String BRANCH, String TXTP, String DocNo) {
        return clearDocRows("DOCDetails", CO, BRANCH, TXTP, DocNo);
    }

    public boolean createDOCDetails(List<DOCDetails> details) {
        return insertRows(details, "DOCDetails");
    }

    public boolean clearDOCImports(String CO, String BRANCH, String TXTP, String DocNo) {
        return clearDocRows("DOCImports", CO, BRANCH, TXTP, DocNo);
    }

    public boolean createDOCImports(List<DOCImports> imports) {
        return insertRows(imports, "DOCImports");
    }

    public boolean clearDOCPayments(String CO, String BRANCH, String TXTP, String DocNo) {
        return clearDocRows("DOCPayments", CO, BRANCH, TXTP, DocNo);
    }

    /** The payments are stored as given: each carries its own document key. */
    public boolean createDOCPayments(List<TempPayments> payments) {
        // TempPayments models are written into DOCPayments; only the fields whose names are
        // DOCPayments columns are stored.
        return insertRows(payments, "DOCPayments");
    }

    public boolean clearDOCSerials(String CO, String BRANCH, String TXTP, String DocNo) {
        return clearDocRows("DOCSerials", CO, BRANCH, TXTP, DocNo);
    }

    public boolean createDOCSerials(List<TempSerials> serials) {
        // TempSerials models are stored in DOCSerials, column by matching field name.
        return insertRows(serials, "DOCSerials");
    }

    public boolean clearDOCSizes(String CO, String BRANCH, String TXTP, String DocNo) {
        return clearDocRows("DOCSizes", CO, BRANCH, TXTP, DocNo);
    }

    public boolean createDOCSizes(List<DOCSizes> sizes) {
        return insertRows(sizes, "DOCSizes");
    }

    public boolean deleteDOCHeader_Days(String CO, String BRANCH, int days) {
        // Purges sales documents older than days, together with all their child rows, in one
        // transaction.
        return deleteDocSet_Days("DOC", CO, BRANCH, days);
    }

    //endregion

    //region "Orders (ORDHeader, ORDDetails, ORDImports, ORDSerials, ORDSizes)"

    public boolean updateORDHeader(DOCHeader header, boolean is_update) {
        // Orders reuse the DOCHeader model but are stored in ORDHeader under the same four-part
        // key.
        return saveRow(header, "ORDHeader", DOC_KEYS, is_update);
    }

    public boolean clearORDDetails(String CO, String BRANCH, String TXTP, String DocNo) {
        // The order tables mirror the sales ones: clear by the four-part key, then create inserts
        // the new rows.
        return clearDocRows("ORDDetails", CO, BRANCH, TXTP, DocNo);
    }

    public boolean createORDDetails(List<DOCDetails> details) {
        return insertRows(details, "ORDDetails");
    }

    public boolean clearORDImports(String CO, String BRANCH, String TXTP, String DocNo) {
        return clearDocRows("ORDImports", CO, BRANCH, TXTP, DocNo);
    }

    public boolean createORDImports(List<DOCImports> imports) {
        return insertRows(imports, "ORDImports");
    }

    public boolean clearORDSerials(String CO, String BRANCH, String TXTP, String DocNo) {
        return clearDocRows("ORDSerials", CO, BRANCH, TXTP, DocNo);
    }

    public boolean createORDSerials(List<TempSerials> serials) {
        return insertRows(serials, "ORDSerials");
    }

    public boolean clearORDSizes(String CO, String BRANCH, String TXTP, String DocNo) {
        return clearDocRows("ORDSizes", CO, BRANCH, TXTP, DocNo);
    }

    public boolean createORDSizes(List<DOCSizes> sizes) {
        return insertRows(sizes, "ORDSizes");
    }

    public boolean deleteORDHeader_Days(String CO, String BRANCH, int days) {
        // Orders have no payments table, so the purge removes details, imports, serials and sizes
        // only.
        return deleteDocSet_Days("ORD", CO, BRANCH, days);
    }

    //endregion

    //region "Parked sales (ParkDOCHeader, ParkDOCDetails, ParkDOCImports, ParkDOCSerials, ParkDOCSizes)"

    public boolean checkParkDOCHeader_CodeExist(String CO, String BRANCH, String TXTP, String DocNo) {
        return exists("ParkDOCHeader", DOC_KEY, docKey(CO, BRANCH, TXTP, DocNo));
    }

    /** The parked header with that key, or null. */
    public DOCHeader getParkDOCHeader_DOCNO(String CO, String BRANCH, String TXTP, String DocNo) {
        try {
            // ORDER BY RECID fixes which row comes first when a key was stored more than once.
            return queryOne(DOCHeader.class, "SELECT * FROM ParkDOCHeader WHERE " + DOC_KEY + " ORDER BY RECID",
                    docKey(CO, BRANCH, TXTP, DocNo));
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return null;
    }

    public boolean updateParkDOCHeader(DOCHeader header, boolean is_update) {
        // Parked sales are stored in ParkDOCHeader under the same four-part key as sales headers,
        // using the same DOCHeader model.
        return saveRow(header, "ParkDOCHeader", DOC_KEYS, is_update);
    }

    public boolean clearParkDOCDetails(String CO, String BRANCH, String TXTP, String DocNo) {
        // Parked sale children follow the same clear-then-create pattern as the sales tables.
        return clearDocRows("ParkDOCDetails", CO, BRANCH, TXTP, DocNo);
    }

    public boolean createParkDOCDetails(List<DOCDetails> details) {
        return insertRows(details, "ParkDOCDetails");
    }

    public boolean clearParkDOCImports(String CO, String BRANCH, String TXTP, String DocNo) {
        return clearDocRows("ParkDOCImports", CO, BRANCH, TXTP, DocNo);
    }

    public boolean createParkDOCImports(List<DOCImports> imports) {
        return insertRows(imports, "ParkDOCImports");
    }

    public boolean clearParkDOCSerials(String CO, String BRANCH, String TXTP, String DocNo) {
        return clearDocRows("ParkDOCSerials", CO, BRANCH, TXTP, DocNo);
    }

    public boolean createParkDOCSerials(List<TempSerials> serials) {
        return insertRows(serials, "ParkDOCSerials");
    }

    public boolean clearParkDOCSizes(String CO, String BRANCH, String TXTP, String DocNo) {
        return clearDocRows("ParkDOCSizes", CO, BRANCH, TXTP, DocNo);
    }

    public boolean createParkDOCSizes(List<DOCSizes> sizes) {
        return insertRows(sizes, "ParkDOCSizes");
    }

    public boolean deleteParkDOCHeader_Days(String CO, String BRANCH, int days) {
        // Purges parked sales older than days along with their details, imports, serials and
        // sizes.
        return deleteDocSet_Days("ParkDOC", CO, BRANCH, days);
    }

    //endregion

    //region "Report totals: today for the branch, and today for this device"

    /**
     * Runs "SELECT expr" over today's DOCHeader rows of CO and BRANCH of the types TxTps (all
     * when empty) and not of ExTxTps. With device set only the documents this device wrote
     * (DTOMacID) count.
     */
    private double totalHeaders(String expr, String CO, String BRANCH, String[] TxTps, String[] ExTxTps, boolean device) {
        try {
            List<String> args = new ArrayList<>();
            args.add(nz(CO));
            args.add(nz(BRANCH));
            // today() is compared as text with TranDate, so only documents stamped with today's
            // date in the stored format count.
            args.add(today());
            // expr goes into the SQL text as given. Every caller passes a fixed expression built
            // from signed() and known column names.
            StringBuilder sql = new StringBuilder("SELECT ").append(expr)
                    .append(" FROM DOCHeader WHERE CO=? AND BRANCH=? AND TranDate=?");
            // A device total keeps only rows whose DTOMacID equals GENESIS.DEVICE_ID.
            if (device) {
                sql.append(" AND DTOMacID=?");
                args.add(nz(GENESIS.DEVICE_ID));
            }
            // The type-list placeholders come after the device one, matching the order in which
            // args was filled.
            sql.append(inClause("TXTP", TxTps, args, false));
            sql.append(inClause("TXTP", ExTxTps, args, true));
            // COUNT(*) comes back as a double here and is cast to int by the count methods.
            return queryDouble(sql.toString(), arr(args));
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return 0;
    }

    /** The DOCHeader tender column for a tender name as the reports pass it, or null. */
    private static String tenderColumn(String tender) {
        // Upper-casing with Locale.ROOT lets cash or Cash match, and keeps the match the same
        // under any device locale.
        switch (nz(tender).toUpperCase(Locale.ROOT)) {
            case "CASH": return "Cash";
            case "CHEQUES": return "Cheques";
            case "CREDITCARDS": return "CreditCards";
            case "VOUCHERS": return "Vouchers";
            case "TRANSFERS":
            // Both spellings resolve to the Transfers column.
            case "TRANSAFERS": return "Transfers";
            case "WALLETS": return "Wallets";
            case "TENDERAMOUNT1": return "TenderAmount1";
            case "TENDERAMOUNT2": return "TenderAmount2";
            case "TENDERAMOUNT3": return "TenderAmount3";
            case "TENDERAMOUNT4": return "TenderAmount4";
            // An unknown tender yields null, and the callers answer 0 without running a query.
            default: return null;
        }
    }

    /**
     * Discounts given today on the sales documents: document discounts plus line discounts, a
     * return counting negative.
     */
    private double totalDiscounts(String CO, String BRANCH, boolean device) {
        try {
            List<String> args = new ArrayList<>();
            // The where text is written once with the H alias and reused by both queries below,
            // which both name DOCHeader as H.
            StringBuilder where = new StringBuilder(" WHERE H.CO=? AND H.BRANCH=? AND H.TranDate=?");
            args.add(nz(CO));
            args.add(nz(BRANCH));
            args.add(today());
            if (device) {
                where.append(" AND H.DTOMacID=?");
                args.add(nz(GENESIS.DEVICE_ID));
            }
            where.append(inClause("H.TXTP", SALE_TXTPS, args, false));
            // One argument array serves both queries because their placeholders are identical.
            String[] a = arr(args);
            // Document-level discounts, each signed by its own header's DrCr.
            double docDiscounts = queryDouble("SELECT SUM(" + signed("H.", "DocDiscount") + ") FROM DOCHeader H" + where, a);
            // Line discounts take their sign from the header, and a line with no matching header
            // drops out of the inner join. Example: an invoice with DocDiscount 10 and line
            // discounts 2 and 3, plus a credit with DocDiscount 4, gives 10 - 4 + 5 = 11.
            double lineDiscounts = queryDouble("SELECT SUM(CASE WHEN UPPER(H.DrCr)='C' THEN -IFNULL(D.LineDiscount,0) ELSE IFNULL(D.LineDiscount,0) END)"
                    + " FROM DOCDetails D INNER JOIN DOCHeader H ON H.CO=D.CO AND H.BRANCH=D.BRANCH AND H.TXTP=D.TXTP AND H.DocNo=D.DocNo" + where, a);
            return docDiscounts + lineDiscounts;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return 0;
    }

    /** Number of documents today. */
    public int Total_DOCHeaders_Today(String CO, String BRANCH, String[] TxTps, String[] ExTxTps) {
        // A whole-number count; 0 when nothing matched or the query failed.
        return (int) totalHeaders("COUNT(*)", CO, BRANCH, TxTps, ExTxTps, false);
    }

    /** Value (TotalIncl) of today's documents; returns count negative. */
    public double Total_DOCHeaders_Today_Value(String CO, String BRANCH, String[] TxTps, String[] ExTxTps) {
        // Example: an invoice of 100 and a return of 30 with DrCr C today give 70.
        return totalHeaders("SUM(" + signed("", "TotalIncl") + ")", CO, BRANCH, TxTps, ExTxTps, false);
    }

    public double Total_DOCHeaders_Today_Profit(String CO, String BRANCH, String[] TxTps, String[] ExTxTps) {
        // Profit is signed like the value, so returns reduce it.
        return totalHeaders("SUM(" + signed("", "Profit") + ")", CO, BRANCH, TxTps, ExTxTps, false);
    }

    public double Total_DOCHeaders_Today_VAT(String CO, String BRANCH, String[] TxTps, String[] ExTxTps) {
        return totalHeaders("SUM(" + signed("", "TotalVAT") + ")", CO, BRANCH, TxTps, ExTxTps, false);
    }

    /** Today's takings of one tender (CASH, CHEQUES, CREDITCARDS, VOUCHERS, TRANSAFERS, TENDERAMOUNT1-4). */
    public float Total_DOCHeaders_Today_Tender(String CO, String BRANCH, String[] TxTps, String[] ExTxTps, String Tender) {
        // The tender name is resolved to a fixed column first, so the caller's text never enters
        // the SQL.
        String column = tenderColumn(Tender);
        if (column == null) return 0;
        // The signed sum is narrowed to float for the callers.
        return (float) totalHeaders("SUM(" + signed("", column) + ")", CO, BRANCH, TxTps, ExTxTps, false);
    }

    /**
     * The Device methods repeat the Today totals, counting only documents whose DTOMacID is this
     * device's id.
     */
    public int Total_DOCHeaders_Device(String CO, String BRANCH, String[] TxTps, String[] ExTxTps) {
        return (int) totalHeaders("COUNT(*)", CO, BRANCH, TxTps, ExTxTps, true);
    }

    public double Total_DOCHeaders_Device_Value(String CO, String BRANCH, String[] TxTps, String[] ExTxTps) {
        return totalHeaders("SUM(" + signed("", "TotalIncl") + ")", CO, BRANCH, TxTps, ExTxTps, true);
    }

    public double Total_DOCHeaders_Device_Profit(String CO, String BRANCH, String[] TxTps, String[] ExTxTps) {
        return totalHeaders("SUM(" + signed("", "Profit") + ")", CO, BRANCH, TxTps, ExTxTps, true);
    }

    public double Total_DOCHeaders_Device_VAT(String CO, String BRANCH, String[] TxTps, String[] ExTxTps) {
        return totalHeaders("SUM(" + signed("", "TotalVAT") + ")", CO, BRANCH, TxTps, ExTxTps, true);
    }

    public float Total_DOCHeaders_Device_Tender(String CO, String BRANCH, String[] TxTps, String[] ExTxTps, String Tender) {
        String column = tenderColumn(Tender);
        if (column == null) return 0;
        return (float) totalHeaders("SUM(" + signed("", column) + ")", CO, BRANCH, TxTps, ExTxTps, true);
    }

    public double Total_Invoice_Discounts_Today(String CO, String BRANCH) {
        return totalDiscounts(CO, BRANCH, false);
    }

    public double Total_Invoice_Discounts_Device(String CO, String BRANCH) {
        return totalDiscounts(CO, BRANCH, true);
    }

    /** Loyalty points earned today on sales documents with a VIP number. */
    public double Total_Invoice_VIPPoints_Today(String CO, String BRANCH) {
        // IFNULL treats a missing Vipno as empty, so only documents with a VIP number add points,
        // and a return takes its points off.
        return totalHeaders("SUM(CASE WHEN IFNULL(Vipno,'')<>'' THEN " + signed("", "LoyaltyPnts") + " ELSE 0 END)",
                CO, BRANCH, SALE_TXTPS, null, false);
    }

    public double Total_Invoice_VIPPoints_Device(String CO, String BRANCH) {
        return totalHeaders("SUM(CASE WHEN IFNULL(Vipno,'')<>'' THEN " + signed("", "LoyaltyPnts") + " ELSE 0 END)",
                CO, BRANCH, SALE_TXTPS, null, true);
    }

    /** Transport fees charged today on the sales documents (DOCHeader.TransportFee). */
    public double Total_TransportFee_Today(String CO, String BRANCH) {
        // Only the four sales types count, signed by DrCr, so a return's transport fee is
        // subtracted.
        return totalHeaders("SUM(" + signed("", "TransportFee") + ")", CO, BRANCH, SALE_TXTPS, null, false);
    }

    public double Total_TransportFee_Device(String CO, String BRANCH) {
        return totalHeaders("SUM(" + signed("", "TransportFee") + ")", CO, BRANCH, SALE_TXTPS, null, true);
    }

    /**
     * Amount paid out today for CO and BRANCH, of the types TxTps (all when empty) and not of
     * ExTxTps. With device set only this device's till (GENESIS.TILL_PROFILE) counts.
     */
    private double totalPayouts(String CO, String BRANCH, String[] TxTps, String[] ExTxTps, boolean device) {
        try {
            List<String> args = new ArrayList<>();
            args.add(nz(CO));
            args.add(nz(BRANCH));
            args.add(today());
            // Payout amounts are summed as stored, with no DrCr sign, and dated by PAYDATE rather
            // than TranDate.
            StringBuilder sql = new StringBuilder("SELECT SUM(AMOUNT) FROM POSPayouts WHERE CO=? AND BRANCH=? AND PAYDATE=?");
            if (device) {
                sql.append(" AND TILLNO=?");
                // With no till profile the filter becomes TILLNO equal to an empty string, so only
                // payouts stored without a till number count.
                args.add(GENESIS.TILL_PROFILE == null ? "" : nz(GENESIS.TILL_PROFILE.TillNo));
            }
            sql.append(inClause("TXTP", TxTps, args, false));
            sql.append(inClause("TXTP", ExTxTps, args, true));
            // Gives 0 when no payout matched, because SUM over no rows is NULL.
            return queryDouble(sql.toString(), arr(args));
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return 0;
    }

    public double Total_POSPayouts_Today_Value(String CO, String BRANCH, String[] TxTps, String[] ExTxTps) {
        return totalPayouts(CO, BRANCH, TxTps, ExTxTps, false);
    }

    public double Total_POSPayouts_Device_Value(String CO, String BRANCH, String[] TxTps, String[] ExTxTps) {
        return totalPayouts(CO, BRANCH, TxTps, ExTxTps, true);
    }

    //endregion

    //region "Till payouts (POSPayouts)"

    /**
     * The payouts of one till cash-up, matching query in the details, code, reference, payee or
     * number and every criteria column, in the order they were paid.
     */
    public List<POSPayout> searchPOSPayouts(String CO, String BRANCH, String TILLNO, int CASHUPNO,
                                            HashMap<String, String> criteria, String query, int page, int page_max) {
        try {
            ensureOpen();
            List<String> args = new ArrayList<>();
            args.add(nz(CO));
            args.add(nz(BRANCH));
            args.add(nz(TILLNO));
            // The cash-up number is bound as its decimal text, like every other argument.
            args.add(String.valueOf(CASHUPNO));
            // Criteria and query are appended after the fixed key, and their values follow the
            // four key values in args.
            String sql = "SELECT * FROM POSPayouts WHERE CO=? AND BRANCH=? AND TILLNO=? AND CASHUPNO=?"
                    + criteriaClause("POSPayouts", "", criteria, args)
                    + likeClause(query, args, "DETAILS", "PAYOUTCODE", "REFERENCE", "PAYEE", "DocNo")
                    + " ORDER BY PAYDATE, PAYTIME, RECID";
            return queryPage(POSPayout.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return new ArrayList<>();
    }

    public boolean deletePOSPayouts_Days(String CO, String BRANCH, int days) {
        // Drops payouts dated strictly before the cutoff, compared as text.
        return delete("POSPayouts", "CO=? AND BRANCH=? AND PAYDATE<?", new String[]{nz(CO), nz(BRANCH), daysAgo(days)});
    }

    //endregion

    //region "VIP documents (POSVIPDocs)"

    public boolean updatePOSVIPDocs(POSVIPDocs doc, boolean is_update) {
        // VIP documents are keyed by SourceBranch and TxTp, the names this table uses, rather than
        // BRANCH and TXTP.
        return saveRow(doc, "POSVIPDocs", new String[]{"CO", "SourceBranch", "TxTp", "DocNo"}, is_update);
    }

    public boolean deletePOSVIPDocs_Days(String CO, String BRANCH, int days) {
        // The branch argument is matched against SourceBranch.
        return delete("POSVIPDocs", "CO=? AND SourceBranch=? AND TranDate<?", new String[]{nz(CO), nz(BRANCH), daysAgo(days)});
    }

    //endregion

    //region "Vouchers (POSVoucher)"

    /** True when CO already has a voucher with that number, in any branch. */
    public boolean checkPOSVoucher_CodeExist(String CO, String VOUCHERNO) {
        // The check spans the whole company, while getPOSVoucher and updatePOSVoucher work within
        // VOUCHERBRANCH. So a number used in another branch still reads as taken.
        return exists("POSVoucher", "CO=? AND VOUCHERNO=?", new String[]{nz(CO), nz(VOUCHERNO)});
    }

    /** The voucher of the branch with that number, or null. */
    public POSVoucher getPOSVoucher(String CO, String BRANCH, String VOUCHERNO) {
        try {
            // BRANCH is matched against the VOUCHERBRANCH column.
            return queryOne(POSVoucher.class, "SELECT * FROM POSVoucher WHERE CO=? AND VOUCHERBRANCH=? AND VOUCHERNO=? ORDER BY RECID",
                    new String[]{nz(CO), nz(BRANCH), nz(VOUCHERNO)});
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return null;
    }

    public boolean updatePOSVoucher(POSVoucher voucher, boolean is_update) {
        // Saved under company, voucher branch and number by the update-or-insert rule of saveRow.
        return saveRow(voucher, "POSVoucher", new String[]{"CO", "VOUCHERBRANCH", "VOUCHERNO"}, is_update);
    }

    /** Removes the vouchers of CO created before days ago. */
    public boolean deletePOSVoucher_Days(String CO, int days) {
        // Covers every branch of CO, removing vouchers whose DATECREATED is strictly before the
        // cutoff.
        return delete("POSVoucher", "CO=? AND DATECREATED<?", new String[]{nz(CO), daysAgo(days)});
    }

    //endregion

    //region "Purchase orders (PURORDHDR, PURORDDET)"

    public boolean checkPURORDHDR_CodeExist(String CO, String BRANCH, int ORDERNO) {
        // ORDERNO is bound as its decimal text.
        return exists("PURORDHDR", "CO=? AND BRANCH=? AND ORDERNO=?", new String[]{nz(CO), nz(BRANCH), String.valueOf(ORDERNO)});
    }

    public boolean updatePURORDHDR(PURORDHDR header, boolean is_update) {
        // A purchase order header is saved under company, branch and order number.
        return saveRow(header, "PURORDHDR", new String[]{"CO", "BRANCH", "ORDERNO"}, is_update);
    }

    /** The order line for the stock and link code, or null. */
    public PURORDDET getPURORDDET(String CO, String BRANCH, int ORDERNO, String STOCKCODE, String LINKCODE) {
        try {
            // Both the stock code and the link code must match.
            return queryOne(PURORDDET.class, "SELECT * FROM PURORDDET WHERE CO=? AND BRANCH=? AND ORDERNO=? AND STOCKCODE=? AND LINKCODE=? ORDER BY RECID",
                    new String[]{nz(CO), nz(BRANCH), String.valueOf(ORDERNO), nz(STOCKCODE), nz(LINKCODE)});
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return null;
    }

    /** Saves an order line under its order, stock code and link code. */
    public boolean updatePURORDDET(PURORDDET line) {
        // There is no update-only mode, so a line not found by its five key columns is always
        // inserted.
        return saveRow(line, "PURORDDET", new String[]{"CO", "BRANCH", "ORDERNO", "STOCKCODE", "LINKCODE"}, false);
    }

    //endregion

    //region "Stock documents (STKDocHdr, STKDocDet)"

    private static final String STKDOC_KEY = "CO=? AND BRANCH=? AND TxTp=? AND DocNo=?";

    private static String[] stkDocKey(String CO, String BRANCH, String TxTp, long DocNo) {
        // Argument order follows STKDOC_KEY: company, branch, type, number, with DocNo bound as
        // its decimal text.
        return new String[]{nz(CO), nz(BRANCH), nz(TxTp), String.valueOf(DocNo)};
    }

    /**
     * The lines of a stock document. A line's own TxTp is its movement (STKADD, STKADC, ...), so
     * the lines are those of CO, BRANCH and DocNo under a header of the document type TxTp.
     */
    private static final String STKDOCDET_OF_HEADER = "CO=? AND BRANCH=? AND DocNo=?"
            + " AND EXISTS (SELECT 1 FROM STKDocHdr H WHERE H.CO=STKDocDet.CO AND H.BRANCH=STKDocDet.BRANCH"
            + " AND H.DocNo=STKDocDet.DocNo AND H.TxTp=?)";

    public boolean checkSTKDocHdr_CodeExist(String CO, String BRANCH, String TxTp, long DocNo) {
        return exists("STKDocHdr", STKDOC_KEY, stkDocKey(CO, BRANCH, TxTp, DocNo));
    }

    /** The stock document header, or null when there is none. */
    public STKDocHdr getSTKDocHdr(String CO, String BRANCH, String TxTp, long DocNo) {
        try {
            // A header is found by the document type, unlike its lines, whose TxTp is the
            // movement.
            return queryOne(STKDocHdr.class, "SELECT * FROM STKDocHdr WHERE " + STKDOC_KEY + " ORDER BY RECID",
                    stkDocKey(CO, BRANCH, TxTp, DocNo));
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return null;
    }

    public boolean updateSTKDocHdr(STKDocHdr header, boolean is_update) {
        // TxTp here is the header's document type, part of its four-column key.
        return saveRow(header, "STKDocHdr", new String[]{"CO", "BRANCH", "TxTp", "DocNo"}, is_update);
    }

    /** The document's lines in the order they were captured. */
    public List<STKDocDet> getSTKDocDets(String CO, String BRANCH, String TxTp, long DocNo) {
        try {
            // STKDOCDET_OF_HEADER puts DocNo before TxTp, so this array is built here rather than
            // by stkDocKey, whose order would bind the type to DocNo.
            return queryList(STKDocDet.class, "SELECT * FROM STKDocDet WHERE " + STKDOCDET_OF_HEADER + " ORDER BY RECID",
                    new String[]{nz(CO), nz(BRANCH), String.valueOf(DocNo), nz(TxTp)});
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return new ArrayList<>();
    }

    /** The document's line for the stock and link code, or null. */
    public STKDocDet getSTKDocDet(String CO, String BRANCH, String TxTp, long DocNo, String StockCode, String LinkCode) {
        try {
            // Same leading order as getSTKDocDets, followed by the stock and link codes.
            return queryOne(STKDocDet.class, "SELECT * FROM STKDocDet WHERE " + STKDOCDET_OF_HEADER
                            + " AND StockCode=? AND LinkCode=? ORDER BY RECID",
                    new String[]{nz(CO), nz(BRANCH), String.valueOf(DocNo), nz(TxTp), nz(StockCode), nz(LinkCode)});
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return null;
    }

    /** Saves the line over its RecID row; a line not yet stored is inserted and gets its RecID. */
    public boolean updateSTKDocDet_ID(STKDocDet line) {
        // The key columns use LineNo, and they matter only for a model without a RECID field.
        return saveRowByID(line, "STKDocDet", new String[]{"CO", "BRANCH", "DocNo", "LineNo"});
    }

    public boolean deleteSTKDocDet(int RecID) {
        // Deletes one line by its row id, answering true even when no row had that id.
        return delete("STKDocDet", "RECID=?", new String[]{String.valueOf(RecID)});
    }

    //endregion

    //region "Goods received (STKGRVHEAD, STKGRVDETL, STKGRVDAvgCosts, STKGRVDPrice, STKGRVHCHG, STKGRVDDISC, STKGLOG)"

    private static final String[] GRV_KEYS = {"CO", "Branch", "TXTP", "GRVNO"};

    public boolean checkSTKGRVHEAD_CodeExist(String CO, String Branch, String TXTP, String GRVNO) {
        return exists("STKGRVHEAD", "CO=? AND Branch=? AND TXTP=? AND GRVNO=?", new String[]{nz(CO), nz(Branch), nz(TXTP), nz(GRVNO)});
    }

    public boolean updateSTKGRVHEAD(STKGRVHEAD header, boolean is_update) {
        // A GRV header is saved under GRV_KEYS: company, Branch, TXTP and GRVNO.
        return saveRow(header, "STKGRVHEAD", GRV_KEYS, is_update);
    }

    /** Saves a GRV line by its RecID when it has one, otherwise under GRV and line number. */
    public boolean updateSTKGRVDETL_ID(STKGRVDETL line) {
        // LINENO joins the GRV key for a model without a RECID field.
        return saveRowByID(line, "STKGRVDETL", new String[]{"CO", "Branch", "TXTP", "GRVNO", "LINENO"});
    }

    public boolean updateSTKGRVDAvgCosts(STKGRVDAvgCosts costs) {
        // Average costs are kept per stock and link code within one GRV.
        return saveRow(costs, "STKGRVDAvgCosts", new String[]{"CO", "Branch", "TXTP", "GRVNO", "StockCode", "LinkCode"}, false);
    }

    public boolean updateSTKGRVDPrice(STKGRVDPrice price) {
        // The price code joins the key, so one item of a GRV can hold a row for each price code.
        return saveRow(price, "STKGRVDPrice", new String[]{"CO", "Branch", "TXTP", "GRVNO", "StockCode", "LinkCode", "PriceCode"}, false);
    }

    /** Saves a GRV charge under its GRV and charge code. */
    public boolean updateSTKGRVHCHG(STKGRVHCHG charge) {
        return saveRow(charge, "STKGRVHCHG", new String[]{"CO", "Branch", "TXTP", "GRVNO", "CHGCODE"}, false);
    }

    /**
     * Sums the line discounts (STKGRVDDISC) given on one GRV item: 1 = discount percentages,
     * 2 = VAT, 3 = exclusive amount, 4 = inclusive amount. Every key is present, 0 when the item
     * has no discounts.
     */
    public SparseArray<Double> sagrv_Sum_LineDiscounts(String CO, String Branch, String TXTP, String GRVNO, String STOCKCODE, String LINKCODE) {
        // All four keys are filled with 0 before the query, so get(1) to get(4) never return null,
        // even when the query fails.
        SparseArray<Double> sums = new SparseArray<>();
        sums.put(1, 0d);
        sums.put(2, 0d);
        sums.put(3, 0d);
        sums.put(4, 0d);
        try {
            ensureOpen();
            // SUM over no matching rows still returns one row of NULLs, which the isNull test
            // below leaves at 0.
            Cursor cursor = database.rawQuery("SELECT SUM(DISCPERC), SUM(DISCVAT), SUM(DISCEXCL), SUM(DISCINCL) FROM STKGRVDDISC"
                            + " WHERE CO=? AND Branch=? AND TXTP=? AND GRVNO=? AND STOCKCODE=? AND LINKCODE=?",
                    new String[]{nz(CO), nz(Branch), nz(TXTP), nz(GRVNO), nz(STOCKCODE), nz(LINKCODE)});
            if (cursor.moveToFirst()) {
                // Result column i lands under key i+1. For example, two discount rows with
                // DISCEXCL 10 and 5 put 15 under key 3.
                for (int i = 0; i < 4; i++) {
                    if (!cursor.isNull(i)) sums.put(i + 1, cursor.getDouble(i));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        // On failure, whatever sums were set so far, or the zeros, are returned.
        return sums;
    }

    /** The GRV log row, or null. */
    public STKGLOG getSTKGLOG(String CO, String Branch, String TXTP, String GRVNO) {
        try {
            // The lowest RECID wins if one GRV has more than one log row.
            return queryOne(STKGLOG.class, "SELECT * FROM STKGLOG WHERE CO=? AND Branch=? AND TXTP=? AND GRVNO=? ORDER BY RECID",
                    new String[]{nz(CO), nz(Branch), nz(TXTP), nz(GRVNO)});
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return null;
    }

    public boolean updateSTKGLOG(STKGLOG log) {
        // The log is saved under the same four keys as the GRV header and is inserted when
        // missing.
        return saveRow(log, "STKGLOG", GRV_KEYS, false);
    }

    //endregion

    //region "General ledger (GLGAccMaster, GLGTxTpLinks, GLGAccTxans)"

    /** The GL accounts of CO with that number. */
    public List<GLGAccMaster> getGLGAccMasters(String CO, int GLAccNo) {
        try {
            // GLAccNo is bound as its decimal text; every matching row is returned, oldest first.
            return queryList(GLGAccMaster.class, "SELECT * FROM GLGAccMaster WHERE CO=? AND GLAccNo=? ORDER BY RECID",
                    new String[]{nz(CO), String.valueOf(GLAccNo)});
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return new ArrayList<>();
    }

    /** The GL accounts a transaction type posts to, in their stored order. */
    public List<GLGTxTpLinks> searchGLGTxTpLinks(String CO, String TxTp) {
        try {
            // The links come back in the order they were stored (by RECID).
            return queryList(GLGTxTpLinks.class, "SELECT * FROM GLGTxTpLinks WHERE CO=? AND TxTp=? ORDER BY RECID",
                    new String[]{nz(CO), nz(TxTp)});
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return new ArrayList<>();
    }

    /** True when CO and the branch already have GL transactions under that trace number. */
    public boolean checkGLGAccTxans_CodeExist(String CO, String SourceBranch, int GLTrace) {
        // GLTrace is bound as its decimal text.
        return exists("GLGAccTxans", "CO=? AND SourceBranch=? AND GLTrace=?", new String[]{nz(CO), nz(SourceBranch), String.valueOf(GLTrace)});
    }

    /**
     * Writes one GL transaction. A posting writes several rows under one trace, possibly on the
     * same account, so is_update false always adds a row; is_update true rewrites the row of that
     * trace, account, sub-account and side.
     */
    public boolean updateGLGAccTxans(GLGAccTxans txan, boolean is_update) {
        // With is_update true nothing is ever inserted: a missing row leaves the table unchanged
        // and answers false.
        if (is_update) {
            // DrCr is part of the key, so a debit and a credit on one account under one trace stay
            // separate rows.
            return saveRow(txan, "GLGAccTxans", new String[]{"CO", "SourceBranch", "GLTrace", "GLAccNo", "GLSubAccNo", "DrCr"}, true);
        }
        // Plain insert with no key match, so repeating a posting writes a second row.
        return insertRow(txan, "GLGAccTxans");
    }

    /**
     * Posts Amount to one GL account on the DrCr side under trace GLTrace: TxTp is the posting
     * type, DocTxTp/DocNo the document, Details the description (also the remarks) and Reference
     * the item it concerns (Ref1). Stamped now by the current user on this device.
     */
    public boolean postGL(int GLAccNo, int GLTrace, int AP, String CO, String SourceBranch, String DrCr, String TranDate,
                          String TxTp, String DocTxTp, String DocNo, String Account, String Details, String Reference, double Amount) {
        GLGAccTxans txan = new GLGAccTxans();
        txan.CO = nz(CO);
        txan.SourceBranch = nz(SourceBranch);
        txan.GLTrace = GLTrace;
        txan.GLAccNo = GLAccNo;
        // Sub-account is always 0 for postings made here.
        txan.GLSubAccNo = 0;
        txan.AP = AP;
        txan.TranDate = nz(TranDate);
        txan.TxTp = nz(TxTp);
        txan.Details = nz(Details);
        // Remarks repeats Details.
        txan.Remarks = nz(Details);
        txan.DrCr = nz(DrCr);
        // Amount is stored as passed, without a sign; the side is carried by DrCr and by Debit or
        // Credit.
        txan.Amount = Amount;
        // Only D, in either case, is a debit; any other side, an empty one included, is booked as
        // a credit. Example: DrCr d with Amount 120 gives Debit 120 and Credit 0, while DrCr C
        // gives Debit 0 and Credit 120.
        if (txan.DrCr.equalsIgnoreCase("D")) {
            txan.Debit = Amount;
            txan.Credit = 0;
        } else {
            txan.Debit = 0;
            txan.Credit = Amount;
        }
        txan.Account = nz(Account);
        txan.DocNo = nz(DocNo);
        txan.DocTxTp = nz(DocTxTp);
        txan.Ref1 = nz(Reference);
        // A new posting is marked as neither a reversal nor reconciled.
        txan.Reversal = "N";
        txan.Recon = "N";
        // PostingDate and the DTO stamps take the current day and time, while TranDate keeps the
        // caller's date.
        txan.PostingDate = today();
        txan.DTODate = today();
        txan.DTOTime = now();
        txan.DTOUser = GENESIS.CURRENT_USERCODE;
        txan.DTOMacID = GENESIS.DEVICE_ID;
        // Goes through the insert path, so each call adds a new row.
        return updateGLGAccTxans(txan, false);
    }

    /**
     * Folds the GL transactions of CO and the branch dated before days ago into one brought-forward
     * row per account and sub-account (TxTp GLGSUM, dated the last day folded in), carrying the
     * summed debits and credits and the net amount on its side. Earlier summary rows fold in too.
     */
    public boolean sumGLGAccTxans(String CO, String SourceBranch, int days) {
        // The cutoff is text and is compared with TranDate as text, which follows date order in
        // the stored format.
        String[] args = new String[]{nz(CO), nz(SourceBranch), daysAgo(days)};
        String where = "CO=? AND SourceBranch=? AND TranDate<?";
        try {
            ensureOpen();
            // Reading, deleting and re-inserting run in one transaction, so a failure part-way
            // leaves the original transactions in place.
            database.beginTransaction();
            try {
                List<GLGAccTxans> summaries = new ArrayList<>();
                // Grouping by account and sub-account merges every trace, document and side into
                // one row per pair. MAX(TranDate) is the latest folded date because the text
                // format sorts in date order.
                Cursor cursor = database.rawQuery("SELECT GLAccNo, GLSubAccNo, SUM(IFNULL(Debit,0)), SUM(IFNULL(Credit,0)), MAX(TranDate), MAX(AP)"
                        + " FROM GLGAccTxans WHERE " + where + " GROUP BY GLAccNo, GLSubAccNo", args);
                while (cursor.moveToNext()) {
                    GLGAccTxans txan = new GLGAccTxans();
                    txan.CO = nz(CO);
                    txan.SourceBranch = nz(SourceBranch);
                    // A summary belongs to no posting, so its trace is 0.
                    txan.GLTrace = 0;
                    txan.GLAccNo = cursor.getInt(0);
                    txan.GLSubAccNo = cursor.getInt(1);
                    // Debits and credits stay separate, so a later fold adds both into the next
                    // summary without losing either side.
                    txan.Debit = cursor.getDouble(2);
                    txan.Credit = cursor.getDouble(3);
                    txan.TranDate = cursor.isNull(4) ? "" : cursor.getString(4);
                    txan.AP = cursor.getInt(5);
                    // Example: debits of 300 and credits of 500 give a net of -200, so the summary
                    // is a credit of 200 that still carries Debit 300 and Credit 500.
                    double net = txan.Debit - txan.Credit;
                    // A zero net is written as a debit of 0.
                    txan.DrCr = net < 0 ? "C" : "D";
                    txan.Amount = Math.abs(net);
                    txan.TxTp = GL_SUMMARY_TXTP;
                    txan.Details = "Balance brought forward";
                    // args[2] is the cutoff date text.
                    txan.Remarks = "Transactions before " + args[2];
                    txan.Reversal = "N";
                    txan.Recon = "N";
                    txan.PostingDate = today();
                    txan.DTODate = today();
                    txan.DTOTime = now();
                    txan.DTOUser = GENESIS.CURRENT_USERCODE;
                    txan.DTOMacID = GENESIS.DEVICE_ID;
                    summaries.add(txan);
                }
                // Every sum is collected in memory before the delete, because the delete removes
                // exactly the rows the sums come from.
                cursor.close();
                // Uses the same where and args as the grouping query, so exactly the folded rows
                // go, any earlier summaries among them.
                database.delete("GLGAccTxans", where, args);
                for (GLGAccTxans txan : summaries) {
                    // Each summary is dated its last folded day, which is before the cutoff, so a
                    // later call with the same days folds it again together with newer old rows.
                    database.insert("GLGAccTxans", null, toValues(txan, "GLGAccTxans"));
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return true;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /**
     * The GL accounts with the most posted (Amount) in CO and the branch, largest first, each with
     * its description (the account number when the account master is missing). A non-empty query
     * keeps the accounts whose description contains it.
     */
    public List<GLGAccMasterSum> topGLGAccMasters(String CO, String SourceBranch, String query) {
        try {
            List<String> args = new ArrayList<>();
            args.add(nz(CO));
            args.add(nz(SourceBranch));
            // The inner query sums Amount per account whatever its side. It takes the description
            // from the account master with the lowest RECID, or the account number as text when
            // there is none.
            String sql = "SELECT * FROM (SELECT IFNULL((SELECT M.Description FROM GLGAccMaster M WHERE M.CO=T.CO AND M.GLAccNo=T.GLAccNo"
                    + " ORDER BY M.RECID LIMIT 1), CAST(T.GLAccNo AS TEXT)) AS Description, SUM(IFNULL(T.Amount,0)) AS TOTAL"
                    + " FROM GLGAccTxans T WHERE T.CO=? AND T.SourceBranch=? GROUP BY T.GLAccNo) WHERE 1=1"
                    + likeClause(query, args, "Description")
                    + " ORDER BY TOTAL DESC LIMIT " + TOP_ROWS;
            // The result columns Description and TOTAL fill the GLGAccMasterSum fields of those
            // names.
            return queryList(GLGAccMasterSum.class, sql, arr(args));
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return new ArrayList<>();
    }

    //endregion

    // --- for ServerImportActivity.server_import: the GL data set ---

    /** Saves a GL account keyed by company and account number. */
    public boolean updateGLGAccMaster(GLGAccMaster account) {
        // Never update-only, so an import creates any account that is missing and overwrites one
        // already stored.
        return saveRow(account, "GLGAccMaster", new String[]{"CO", "GLAccNo"}, false);
    }

    /** Saves a transaction type's GL link keyed by company, type, account, amount type and side. */
    public boolean updateGLGTxTpLinks(GLGTxTpLinks link) {
        // With DrCr in the key, one account can hold separate debit and credit links for the same
        // type and amount type.
        return saveRow(link, "GLGTxTpLinks", new String[]{"CO", "TxTp", "GLAccNo", "AmountType", "DrCr"}, false);
    }
}
