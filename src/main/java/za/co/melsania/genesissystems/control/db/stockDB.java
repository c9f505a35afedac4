/*
 * Keeps the device's stock data: item masters with their prices, balances and transaction history,
 * alternate codes and suppliers, sizes, kits, daily figures, quick-scan menus, lookup codes and
 * contract promotions. Each public method builds one SQL statement, or a short transaction, from
 * its keys and hands it to the inherited ModelDB helpers, which move rows to and from the model
 * classes. Values are added to the argument list in the same order their placeholders appear in
 * the SQL text. The master queries share priceSub, balanceSub and masterSelect, which add their
 * own values first, so callers add their WHERE values afterwards. Stock on hand comes from
 * STKBalance when a row is stored, and otherwise from the signed base-unit sum of STKTxan, which
 * sumSTKTxan compacts without changing that sum.
 */
package za.co.melsania.genesissystems.control.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.model.PROMO_CONTRACT_SUPPLIER;
import za.co.melsania.genesissystems.model.STKAdjReason;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKAltSuppliers;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKBrand;
import za.co.melsania.genesissystems.model.STKCategory0;
import za.co.melsania.genesissystems.model.STKCategory1;
import za.co.melsania.genesissystems.model.STKCategory2;
import za.co.melsania.genesissystems.model.STKCprDet;
import za.co.melsania.genesissystems.model.STKDEPT;
import za.co.melsania.genesissystems.model.STKDailyStats;
import za.co.melsania.genesissystems.model.STKKitMaster;
import za.co.melsania.genesissystems.model.STKKitSales;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKMasterSum;
import za.co.melsania.genesissystems.model.STKMstSize;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.STKQuickScan;
import za.co.melsania.genesissystems.model.STKSUBDEPT;
import za.co.melsania.genesissystems.model.STKTxan;

/**
 * The stock store, stock.db. DBSETUP builds and upgrades its tables, columns and indexes from the
 * asset db/stockdb.xml. Each method opens the database itself when it is not already open, in the
 * way LocalIMGDB does.
 * <p>
 * Rows are moved between SQLite and the model classes by name: a column fills the public field of
 * the same name (compared case-insensitively), and a write takes every public field whose name is
 * a column of the table. RECID is the table's own key and is never written from a model.
 * <p>
 * Search methods page their results: page and page_max above zero give LIMIT page_max OFFSET
 * (page - 1) * page_max, and set PAGE_NUM to page and TOTAL_PAGES to the number of pages the
 * whole result fills (0 when nothing matches). A page or page_max of 0 returns every row, with
 * PAGE_NUM and TOTAL_PAGES set to 1.
 * <p>
 * Stock transactions carry their direction in DRCR: "D" brings stock in, "C" takes it out, and
 * the quantity itself is positive. LINKQTY is the quantity in base units; a row whose LINKQTY is
 * below its QTY counts QTY x UNITS, the same rule DocumentUtil applies when it builds them.
 */
public class stockDB extends ModelDB {

    /**
     * Name handed to ModelDB through the constructor; changing it points every method at a
     * different file.
     */
    public static final String DB_NAME = "stock.db";
    public static final String DB_FILE = "db/stockdb.xml";
    /**
     * Raising this makes DBSETUP run onUpgrade, which re-reads the XML: new tables and columns are
     * added and indexes rebuilt.
     */
    public static final int DB_VERSION = 1;

    /** Base-unit quantity of a STKTxan row T. */
    private static final String LINKQTY =
            "(CASE WHEN IFNULL(T.LINKQTY,0) < IFNULL(T.QTY,0) THEN IFNULL(T.QTY,0) * (CASE WHEN IFNULL(T.UNITS,0) > 0 THEN T.UNITS ELSE 1 END) ELSE IFNULL(T.LINKQTY,0) END)";
    /** Base-unit quantity of a STKTxan row T, signed by its direction. */
    private static final String SIGNED_LINKQTY =
            LINKQTY + " * (CASE WHEN T.DRCR='D' THEN 1 WHEN T.DRCR='C' THEN -1 ELSE 0 END)";

    /**
     * Passes the fixed name, version and XML description to ModelDB, so every instance works on
     * the same stock.db.
     */
    public stockDB(Context ctx) {
        super(ctx, DB_NAME, DB_VERSION, DB_FILE);
    }

    //region "SQL helpers"

    /**
     * Saves row by its RECID when it has one and that row still belongs to the same item (the
     * item columns given match); otherwise by the natural key where.
     */
    private boolean saveRowByID(Object row, String table, String[] itemColumns, String where, String[] args) {
        try {
            // Needed because the update below uses database directly rather than going through a
            // helper.
            ensureOpen();
            // A RECID of 0 or below means the row has not been stored yet, and the save goes
            // straight to the natural-key path.
            long recId = getRecID(row);
            if (recId > 0) {
                StringBuilder idWhere = new StringBuilder("RECID=?");
                List<String> idArgs = new ArrayList<>();
                idArgs.add(String.valueOf(recId));
                // Each item column adds IFNULL(column,'')=? with the row's own value, so a RECID
                // carried over from another item does not match. Example: a price with RECID 7 and
                // STOCKCODE B, where row 7 belongs to item A, updates nothing and falls through to
                // saveRow.
                for (String column : itemColumns) {
                    idWhere.append(" AND IFNULL(").append(column).append(",'')=?");
                    idArgs.add(fieldText(row, column));
                }
                // update returns the number of rows changed; only a positive count ends the save
                // here, so a deleted or foreign row falls through.
                if (database.update(table, toValues(row, table), idWhere.toString(), arr(idArgs)) > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            // An exception ends the save with false and DBERROR set; the natural-key save is not
            // tried.
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
            return false;
        }
        // Reached when there was no RECID, or when the RECID update changed no row.
        return saveRow(row, table, where, args);
    }

    /**
     * Sub-select of one price column (EXCL or INCL) of the master aliased M for a price code, as
     * two parameters (price code, today, today) added to args. A price valid today wins over one
     * that is not; among those the latest FROMDATE wins.
     */
    private static String priceSub(String column, String PRICECODE, List<String> args) {
        // The three values follow the placeholder order inside the returned text: the price code,
        // then today for the FROMDATE test, then today for the TODATE test. Callers must call this
        // before adding values for placeholders that appear later in their SQL.
        args.add(nz(PRICECODE));
        args.add(today());
        args.add(today());
        // The boolean in ORDER BY is 1 for a price valid today and 0 otherwise, so DESC puts valid
        // prices first. Example: a price from last month with no TODATE beats one starting next
        // week, although the later FROMDATE sorts higher. With no price at all, IFNULL gives 0.
        return "IFNULL((SELECT P." + column + " FROM STKPrice P WHERE P.CO=M.CO AND P.BRANCH=M.BRANCH"
                + " AND P.STOCKCODE=M.STOCKCODE AND IFNULL(P.LINKCODE,'')=IFNULL(M.LINKCODE,'') AND P.PRICECODE=?"
                + " ORDER BY (IFNULL(P.FROMDATE,'')<=? AND (IFNULL(P.TODATE,'')='' OR P.TODATE>=?)) DESC,"
                + " IFNULL(P.FROMDATE,'') DESC, P.RECID DESC LIMIT 1),0)";
    }

    /**
     * Sub-select summing one balance column of the master aliased M over warehouse WH, or over
     * every warehouse when WH is empty. Adds WH twice to args.
     */
    private static String balanceSub(String column, String WH, List<String> args) {
        // WH goes in twice: once for the ?='' test that turns the warehouse filter off, and once
        // for B.WH=?.
        args.add(nz(WH));
        args.add(nz(WH));
        // SUM over no rows is NULL, which IFNULL turns into 0, so an item with no balance rows
        // reports 0.
        return "IFNULL((SELECT SUM(B." + column + ") FROM STKBalance B WHERE B.CO=M.CO AND B.BRANCH=M.BRANCH"
                + " AND B.STOCKCODE=M.STOCKCODE AND (?='' OR B.WH=?)),0)";
    }

    /** SELECT of the masters (aliased M) with their DEFAULT_* price and balance figures. */
    private static String masterSelect(String PRICECODE, String WH, List<String> args) {
        // Adds ten values to args in this order: the price code and today twice for EXCL, the same
        // three for INCL, then WH twice for Onhand and twice for SalesOrder. WHERE values must be
        // added after this call.
        return "SELECT M.*, " + priceSub("EXCL", PRICECODE, args) + " AS DEFAULT_EXCL, "
                + priceSub("INCL", PRICECODE, args) + " AS DEFAULT_INCL, "
                + balanceSub("Onhand", WH, args) + " AS DEFAULT_ONHAND, "
                + balanceSub("SalesOrder", WH, args) + " AS DEFAULT_ONSALES"
                + " FROM STKMaster M";
    }

    //endregion

    //region "Stock masters (STKMaster)"

    /**
     * One page of the company and branch's stock, with DEFAULT_EXCL/INCL from price code
     * PRICECODE and DEFAULT_ONHAND/ONSALES from warehouse WH (all warehouses when WH is empty).
     * A single-word query that equals a stock code, link code, barcode, alternate barcode or
     * alternate stock code returns just those items, so a scan finds its item; otherwise every
     * word of query must appear in the codes, barcode or descriptions. Sorted by description.
     */
    public List<STKMaster> searchSTKMasters(String CO, String BRANCH, String PRICECODE, String WH, String query, int page, int page_max) {
        try {
            // Cleared so that after the call DBERROR holds only this search's failure.
            DBERROR = "";
            String q = nz(query).trim();
            String where = " WHERE M.CO=? AND M.BRANCH=?";
            // Only a single word can be a code; a query containing a space always goes to the word
            // search.
            if (!q.isEmpty() && !q.contains(" ")) {
                List<String> args = new ArrayList<>();
                // Alternate barcodes and codes match when they are for this link code or for the
                // whole stock code (empty link code).
                String sql = masterSelect(PRICECODE, WH, args) + where
                        + " AND (M.STOCKCODE=? OR M.LINKCODE=? OR M.BARCODE=?"
                        + " OR EXISTS(SELECT 1 FROM STKAltBarcodes A WHERE A.CO=M.CO AND A.BRANCH=M.BRANCH AND A.STOCKCODE=M.STOCKCODE"
                        + " AND (IFNULL(A.LINKCODE,'')='' OR A.LINKCODE=M.LINKCODE) AND A.BARCODE=?)"
                        + " OR EXISTS(SELECT 1 FROM STKAltStockCodes S WHERE S.CO=M.CO AND S.BRANCH=M.BRANCH AND S.STOCKCODE=M.STOCKCODE"
                        + " AND (IFNULL(S.LINKCODE,'')='' OR S.LINKCODE=M.LINKCODE) AND S.ALTCODE=?))"
                        + " ORDER BY M.DESCRIPTION1, M.STOCKCODE, M.LINKCODE";
                // CO and BRANCH follow the ten masterSelect values, and the five copies of q fill
                // the five code placeholders in order.
                args.add(nz(CO));
                args.add(nz(BRANCH));
                for (int i = 0; i < 5; i++) args.add(q);
                ensureOpen();
                // The count runs the same SQL as a subquery, so a scan that matches nothing falls
                // through to the word search instead of returning an empty page.
                if (queryLong("SELECT COUNT(*) FROM (" + sql + ")", arr(args)) > 0) {
                    return queryPage(STKMaster.class, sql, arr(args), page, page_max);
                }
            }
            // A fresh list is needed because the exact-match values belong to different SQL text.
            List<String> args = new ArrayList<>();
            String sql = masterSelect(PRICECODE, WH, args) + where;
            args.add(nz(CO));
            args.add(nz(BRANCH));
            // The word condition is appended after CO=? AND BRANCH=?, so its values must follow
            // those two in args.
            sql += wordsClause(q, args, "M.STOCKCODE", "M.LINKCODE", "M.BARCODE", "M.DESCRIPTION1", "M.DESCRIPTION2");
            sql += " ORDER BY M.DESCRIPTION1, M.STOCKCODE, M.LINKCODE";
            return queryPage(STKMaster.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        // Reached only after an exception.
        return new ArrayList<>();
    }

    /** Number of the company and branch's masters, counting only the given statuses when any. */
    public int Total_STKMasters(String CO, String BRANCH, String[] STATUSES) {
        List<String> args = new ArrayList<>();
        args.add(nz(CO));
        args.add(nz(BRANCH));
        // IFNULL makes a NULL status compare as empty, so an empty string among STATUSES counts
        // the masters that have no status.
        String where = "CO=? AND BRANCH=?" + inClause("IFNULL(STATUS,'')", STATUSES, args);
        return count("STKMaster", where, arr(args));
    }

    /** True when the stock code is already used as a stock or link code in the branch. */
    public boolean checkSTKMasterCode(String CO, String BRANCH, String STOCKCODE) {
        // The code is bound twice, so a new stock code that already exists as some item's link
        // code also counts as taken.
        return count("STKMaster", "CO=? AND BRANCH=? AND (STOCKCODE=? OR LINKCODE=?)", arr(CO, BRANCH, STOCKCODE, STOCKCODE)) > 0;
    }

    /**
     * The master of a stock code and link code. An empty LINKCODE takes the stock code's master,
     * preferring the one without a link code. Returns null when there is none.
     */
    public STKMaster getSTKMaster(String CO, String BRANCH, String STOCKCODE, String LINKCODE) {
        try {
            // LINKCODE is bound three times: for the filter, for the ?='' switch that drops the
            // filter, and for the first sort key. Example: STOCKCODE A with an empty LINKCODE and
            // masters linked '', 'A' and 'A6' returns the '' row. With only 'A' and 'A6' it
            // returns 'A', since a link code equal to the stock code sorts next. Remaining ties go
            // to the highest RECID.
            return queryOne(STKMaster.class, "SELECT M.* FROM STKMaster M WHERE M.CO=? AND M.BRANCH=? AND M.STOCKCODE=?"
                            + " AND (IFNULL(M.LINKCODE,'')=? OR ?='')"
                            + " ORDER BY (IFNULL(M.LINKCODE,'')=?) DESC, (IFNULL(M.LINKCODE,'') IN ('', M.STOCKCODE)) DESC, M.RECID DESC",
                    arr(CO, BRANCH, STOCKCODE, LINKCODE, LINKCODE, LINKCODE));
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return null;
    }

    /**
     * As getSTKMaster, with DEFAULT_EXCL/INCL from price code PRICECODE and DEFAULT_ONHAND/ONSALES
     * from warehouse WH (all warehouses when WH is empty).
     */
    public STKMaster getSTKMaster(String CO, String BRANCH, String PRICECODE, String WH, String STOCKCODE, String LINKCODE) {
        try {
            List<String> args = new ArrayList<>();
            // The item WHERE comes after masterSelect's SELECT list, so its six values are added
            // after the ten that masterSelect put in.
            String sql = masterSelect(PRICECODE, WH, args)
                    + " WHERE M.CO=? AND M.BRANCH=? AND M.STOCKCODE=? AND (IFNULL(M.LINKCODE,'')=? OR ?='')"
                    + " ORDER BY (IFNULL(M.LINKCODE,'')=?) DESC, (IFNULL(M.LINKCODE,'') IN ('', M.STOCKCODE)) DESC, M.RECID DESC";
            args.add(nz(CO));
            args.add(nz(BRANCH));
            args.add(nz(STOCKCODE));
            args.add(nz(LINKCODE));
            args.add(nz(LINKCODE));
            args.add(nz(LINKCODE));
            return queryOne(STKMaster.class, sql, arr(args));
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return null;
    }

    /** Every master sharing the stock code: the item and its link codes (pack sizes). */
    public List<STKMaster> getSTKMasters_Family(String CO, String BRANCH, String STOCKCODE) {
        // An item's own master with an empty or NULL link code sorts first, because SQLite orders
        // NULL and empty text before other text.
        return queryList(STKMaster.class, "SELECT * FROM STKMaster WHERE CO=? AND BRANCH=? AND STOCKCODE=? ORDER BY LINKCODE",
                arr(CO, BRANCH, STOCKCODE));
    }

    /** Saves the master by company, branch, stock code and link code. */
    public boolean updateSTKMaster(STKMaster stock) {
        // IFNULL lets an empty LINKCODE find a master stored with a NULL link code.
        return saveRow(stock, "STKMaster", "CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(LINKCODE,'')=?",
                arr(stock.CO, stock.BRANCH, stock.STOCKCODE, stock.LINKCODE));
    }

    /**
     * Deletes the item (stock code and link code) with its prices, sizes, alternate barcodes,
     * alternate codes and alternate suppliers. True when a master row was removed.
     */
    public boolean deleteSTKMaster(String CO, String BRANCH, String STOCKCODE, String LINKCODE) {
        // The same key is used for every child table, so rows kept for the whole stock code (empty
        // link code) are removed only when LINKCODE itself is empty.
        String where = "CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(LINKCODE,'')=?";
        String[] args = arr(CO, BRANCH, STOCKCODE, LINKCODE);
        try {
            ensureOpen();
            // All six deletes run in one transaction: an exception before setTransactionSuccessful
            // makes endTransaction roll back, so the master and its children are never separated.
            database.beginTransaction();
            try {
                // Only the master count decides the result; child rows without a master are still
                // removed.
                int removed = database.delete("STKMaster", where, args);
                database.delete("STKPrice", where, args);
                database.delete("STKMstSizes", where, args);
                database.delete("STKAltBarcodes", where, args);
                database.delete("STKAltStockCodes", where, args);
                database.delete("STKAltSuppliers", where, args);
                database.setTransactionSuccessful();
                // The return runs after setTransactionSuccessful, and the finally block's
                // endTransaction then commits.
                return removed > 0;
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /**
     * Removes duplicate masters: of the rows sharing company, branch, stock code and link code
     * only the newest (highest RECID) stays.
     */
    public boolean deleteSTKMasters_Duplicates(String CO, String BRANCH) {
        try {
            ensureOpen();
            // A row is deleted when another row with the same key has a higher RECID. Example:
            // RECIDs 4, 9 and 12 for one item lose 4 and 9. The link code compares through IFNULL,
            // so NULL and empty count as the same key.
            database.execSQL("DELETE FROM STKMaster WHERE CO=? AND BRANCH=? AND EXISTS(SELECT 1 FROM STKMaster D"
                            + " WHERE D.CO=STKMaster.CO AND D.BRANCH=STKMaster.BRANCH AND D.STOCKCODE=STKMaster.STOCKCODE"
                            + " AND IFNULL(D.LINKCODE,'')=IFNULL(STKMaster.LINKCODE,'') AND D.RECID>STKMaster.RECID)",
                    new Object[]{nz(CO), nz(BRANCH)});
            // True means the statement ran, not that any row was removed.
            return true;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /**
     * Writes the branch's stock (at most limit rows, 0 for all) to STOCK_yyyyMMdd_HHmmss.csv in
     * GENESIS.EXPORTS_DIR: every master column plus DEFAULT_EXCL, DEFAULT_INCL, DEFAULT_ONHAND and
     * DEFAULT_ONSALES for PRICECODE and WH. filters holds column = value conditions on the master
     * (names that are not master columns are ignored); every word of query must match as in
     * searchSTKMasters. Result: 0 = "0" or an error code, 1 = message, 2 = file path.
     */
    public SparseArray<String> exportSTKMastersToCSV(String CO, String BRANCH, String PRICECODE, String WH, HashMap<String, String> filters, String query, int limit) {
        try {
            ensureOpen();
            List<String> args = new ArrayList<>();
            // masterSelect's values go in first, then CO and BRANCH, then the filters and words in
            // the order their text is appended.
            StringBuilder sql = new StringBuilder(masterSelect(PRICECODE, WH, args)).append(" WHERE M.CO=? AND M.BRANCH=?");
            args.add(nz(CO));
            args.add(nz(BRANCH));
            if (filters != null) {
                // Filter names are looked up upper-cased in the table's column map; only column
                // names found there reach the SQL text, while the filter values are bound.
                Map<String, String> cols = columnsOf("STKMaster");
                for (Map.Entry<String, String> filter : filters.entrySet()) {
                    String column = cols.get(nz(filter.getKey()).toUpperCase(Locale.ROOT));
                    // Unknown names are skipped, so an unrecognised filter widens the export
                    // rather than failing it.
                    if (column == null) continue;
                    sql.append(" AND IFNULL(M.").append(column).append(",'')=?");
                    args.add(nz(filter.getValue()));
                }
            }
            sql.append(wordsClause(query, args, "M.STOCKCODE", "M.LINKCODE", "M.BARCODE", "M.DESCRIPTION1", "M.DESCRIPTION2"));
            sql.append(" ORDER BY M.DESCRIPTION1, M.STOCKCODE, M.LINKCODE");
            // limit is an int, so appending it to the text cannot alter the statement; 0 or below
            // adds no LIMIT.
            if (limit > 0) sql.append(" LIMIT ").append(limit);
            return writeCSV("STOCK", sql.toString(), arr(args), new String[]{"RECID"});
        } catch (Exception e) {
            // Failures are returned through exportFailed rather than thrown.
            return exportFailed(e);
        }
    }

    /**
     * Best sellers of the branch by value: per item, the quantity sold (POSCSH and POSASL) less
     * the quantity returned (POSCSR and POSART) in warehouse WH (all warehouses when WH is empty),
     * valued at the item's price for PRICECODE. The ten highest positive totals, optionally
     * limited to descriptions matching every word of query.
     */
    public List<STKMasterSum> bestSellingSTKMasters(String CO, String BRANCH, String PRICECODE, String WH, String query) {
        try {
            List<String> args = new ArrayList<>();
            // The description comes from the newest master of the stock and link code; when there
            // is no master, the stock code is shown instead.
            String description = "IFNULL((SELECT M.DESCRIPTION1 FROM STKMaster M WHERE M.CO=S.CO AND M.BRANCH=S.BRANCH"
                    + " AND M.STOCKCODE=S.STOCKCODE AND IFNULL(M.LINKCODE,'')=S.LINKCODE ORDER BY M.RECID DESC LIMIT 1), S.STOCKCODE)";
            // These three values fill the price sub-select, which sits in the SELECT list ahead of
            // the inner WHERE, so they are added before CO and BRANCH.
            args.add(nz(PRICECODE));
            args.add(today());
            args.add(today());
            String price = "IFNULL((SELECT P.INCL FROM STKPrice P WHERE P.CO=S.CO AND P.BRANCH=S.BRANCH AND P.STOCKCODE=S.STOCKCODE"
                    + " AND IFNULL(P.LINKCODE,'')=S.LINKCODE AND P.PRICECODE=?"
                    + " ORDER BY (IFNULL(P.FROMDATE,'')<=? AND (IFNULL(P.TODATE,'')='' OR P.TODATE>=?)) DESC,"
                    + " IFNULL(P.FROMDATE,'') DESC, P.RECID DESC LIMIT 1),0)";
            // SOLD counts QTY in each line's own unit, not in base units, and is valued at the
            // INCL price of the link code it is grouped on. Example: 5 sold and 1 returned at an
            // INCL of 10 give a TOTAL of 40.
            StringBuilder sql = new StringBuilder("SELECT ").append(description).append(" AS DESCRIPTION1, S.SOLD * ").append(price).append(" AS TOTAL")
                    .append(" FROM (SELECT T.CO, T.BRANCH, T.STOCKCODE, IFNULL(T.LINKCODE,'') AS LINKCODE,")
                    .append(" SUM(CASE WHEN T.TXTP IN ('POSCSH','POSASL') THEN IFNULL(T.QTY,0) WHEN T.TXTP IN ('POSCSR','POSART') THEN -IFNULL(T.QTY,0) ELSE 0 END) AS SOLD")
                    .append(" FROM STKTxan T WHERE T.CO=? AND T.BRANCH=? AND (?='' OR T.WH=?)")
                    .append(" GROUP BY T.CO, T.BRANCH, T.STOCKCODE, IFNULL(T.LINKCODE,'')) S");
            // The four values of the inner WHERE; WH is added twice, for the ?='' switch and for
            // the match.
            args.add(nz(CO));
            args.add(nz(BRANCH));
            args.add(nz(WH));
            args.add(nz(WH));
            // Filtering on TOTAL in an outer query keeps items that were net returned or have no
            // price (TOTAL 0 or below) out of the list, and lets the word filter work on the
            // computed description.
            StringBuilder outer = new StringBuilder("SELECT * FROM (").append(sql).append(") R WHERE R.TOTAL > 0");
            outer.append(wordsClause(query, args, "R.DESCRIPTION1"));
            outer.append(" ORDER BY R.TOTAL DESC LIMIT 10");
            return queryList(STKMasterSum.class, outer.toString(), arr(args));
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return new ArrayList<>();
    }

    //endregion

    //region "Prices (STKPrice)"

    /** Every price of the item, by price code and then newest FROMDATE first. */
    public List<STKPrice> getSTKPrices(String CO, String BRANCH, String STOCKCODE, String LINKCODE) {
        // Within a price code, rows with no FROMDATE sort last, because the empty text comes last
        // in descending order.
        return queryList(STKPrice.class, "SELECT * FROM STKPrice WHERE CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(LINKCODE,'')=?"
                + " ORDER BY PRICECODE, IFNULL(FROMDATE,'') DESC, RECID DESC", arr(CO, BRANCH, STOCKCODE, LINKCODE));
    }

    /**
     * The item's prices for one price code: the ones valid today first, then by newest FROMDATE,
     * so the first entry is the price in force.
     */
    public List<STKPrice> getSTKPrices(String CO, String BRANCH, String STOCKCODE, String LINKCODE, String PRICECODE) {
        // One value of today serves both ends of the validity test, so the two checks cannot see
        // different days around midnight.
        String day = today();
        return queryList(STKPrice.class, "SELECT * FROM STKPrice WHERE CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(LINKCODE,'')=? AND PRICECODE=?"
                        + " ORDER BY (IFNULL(FROMDATE,'')<=? AND (IFNULL(TODATE,'')='' OR TODATE>=?)) DESC, IFNULL(FROMDATE,'') DESC, RECID DESC",
                arr(CO, BRANCH, STOCKCODE, LINKCODE, PRICECODE, day, day));
    }

    /**
     * Saves the price: by its RECID when it has one of this item, otherwise by item, price code
     * and FROMDATE.
     */
    public boolean updateSTKPrice(STKPrice price) {
        // Only CO, BRANCH and STOCKCODE guard the RECID update, so a save by RECID may change the
        // link code, price code or FROMDATE of an existing price. Without a RECID those fields
        // form the key, and a changed FROMDATE adds a new row.
        return saveRowByID(price, "STKPrice", new String[]{"CO", "BRANCH", "STOCKCODE"},
                "CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(LINKCODE,'')=? AND PRICECODE=? AND IFNULL(FROMDATE,'')=?",
                arr(price.CO, price.BRANCH, price.STOCKCODE, price.LINKCODE, price.PRICECODE, price.FROMDATE));
    }

    public boolean deleteSTKPrice(long RECID) {
        return delete("STKPrice", "RECID=?", new String[]{String.valueOf(RECID)});
    }

    //endregion

    //region "Balances (STKBalance) and transactions (STKTxan)"

    /** The stored balance of the stock code in the warehouse, or null when there is none. */
    public STKBalance getSTKBalance(String CO, String BRANCH, String STOCKCODE, String WH) {
        // Sorted by RECID descending, so when a key has duplicate rows the newest balance comes
        // first.
        return queryOne(STKBalance.class, "SELECT * FROM STKBalance WHERE CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(WH,'')=? ORDER BY RECID DESC",
                arr(CO, BRANCH, STOCKCODE, WH));
    }

    /** The stored balances of the stock code, one per warehouse. */
    public List<STKBalance> getSTKBalances(String CO, String BRANCH, String STOCKCODE) {
        return queryList(STKBalance.class, "SELECT * FROM STKBalance WHERE CO=? AND BRANCH=? AND STOCKCODE=? ORDER BY WH",
                arr(CO, BRANCH, STOCKCODE));
    }

    /**
     * The balance of the stock code in the warehouse. A stored balance is returned as it stands
     * (the callers add each document line's movement to it and store it again). When none is
     * stored yet, one is built for the key with Onhand the sum of the stock transactions: stock in
     * ("D") less stock out ("C"), in base units; 0 when there are none. Returns null only when the
     * database cannot be read.
     */
    public STKBalance CalcSTKBalance(String CO, String BRANCH, String STOCKCODE, String WH) {
        try {
            // Cleared so that the check below sees only an error from getSTKBalance.
            DBERROR = "";
            STKBalance balance = getSTKBalance(CO, BRANCH, STOCKCODE, WH);
            if (!DBERROR.isEmpty()) return null;
            // A stored balance is returned even if later transactions disagree with it; the sum is
            // taken only when the key has no stored row.
            if (balance != null) return balance;

            // The built balance is not written here; until a caller stores it, each call sums the
            // transactions again.
            balance = new STKBalance();
            balance.CO = nz(CO);
            balance.BRANCH = nz(BRANCH);
            balance.STOCKCODE = nz(STOCKCODE);
            balance.WH = nz(WH);
            ensureOpen();
            // Every link code of the stock code is summed, which is why base units are used.
            // Example: a D line of 2 boxes with UNITS 12 and LINKQTY 0 gives 24, and a C line of 5
            // with LINKQTY 5 gives -5, so Onhand is 19.
            Cursor cursor = database.rawQuery("SELECT SUM(" + SIGNED_LINKQTY + ") FROM STKTxan T"
                    + " WHERE T.CO=? AND T.BRANCH=? AND T.STOCKCODE=? AND IFNULL(T.WH,'')=?", arr(CO, BRANCH, STOCKCODE, WH));
            try {
                // SUM over no rows is NULL, so in that case Onhand stays as the new model has it.
                if (cursor.moveToFirst() && !cursor.isNull(0)) balance.Onhand = cursor.getDouble(0);
            } finally {
                cursor.close();
            }
            return balance;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return null;
    }

    /** Saves the balance by company, branch, stock code and warehouse. */
    public boolean updateSTKBalance(STKBalance balance) {
        return saveRow(balance, "STKBalance", "CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(WH,'')=?",
                arr(balance.CO, balance.BRANCH, balance.STOCKCODE, balance.WH));
    }

    /** Inserts every transaction of the list in one transaction; false when any insert fails. */
    public boolean createSTKTxan(List<STKTxan> txans) {
        // A null list fails; an empty list commits an empty transaction and returns true.
        if (txans == null) return false;
        try {
            ensureOpen();
            database.beginTransaction();
            try {
                for (STKTxan txan : txans) {
                    // Returning false here skips setTransactionSuccessful, so endTransaction rolls
                    // back the inserts already made for this list.
                    if (database.insert("STKTxan", null, toValues(txan, "STKTxan")) <= 0) return false;
                }
                database.setTransactionSuccessful();
                return true;
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /**
     * Saves a transaction by company, branch, stock code, link code, type, document number,
     * warehouse and direction, so importing it again replaces it.
     */
    public boolean updateSTKTxan(STKTxan txan) {
        // With this key a document keeps one row per item, warehouse and direction; a second line
        // of the same item saved this way replaces the first.
        return saveRow(txan, "STKTxan",
                "CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(LINKCODE,'')=? AND TXTP=? AND IFNULL(DOCNO,'')=? AND IFNULL(WH,'')=? AND IFNULL(DRCR,'')=?",
                arr(txan.CO, txan.BRANCH, txan.STOCKCODE, txan.LINKCODE, txan.TXTP, txan.DOCNO, txan.WH, txan.DRCR));
    }

    /** Removes the transactions of one document. True when any were removed. */
    public boolean deleteSTKTxan(String CO, String BRANCH, String TXTP, String DOCNO) {
        return delete("STKTxan", "CO=? AND BRANCH=? AND TXTP=? AND IFNULL(DOCNO,'')=?", arr(CO, BRANCH, TXTP, DOCNO));
    }

    /**
     * Before a stock history import: removes the summary rows (OldTxan "Y") and every transaction
     * dated before td, for the company and branch when both are given, else for all. The import
     * then brings the detail from td on and fresh summaries of what is older.
     */
    public boolean deleteSTKTxan_OldTXAN(String CO, String BRANCH, Date td) {
        List<String> args = new ArrayList<>();
        String where = "(IFNULL(OldTxan,'')='Y' OR IFNULL(TRANDATE,'')<?)";
        // TRANDATE is compared as text with td formatted by GENESIS.dateFormat, so stored dates
        // must use the same text form for '<' to order them by day.
        args.add(GENESIS.dateFormat.format(td));
        // Both codes are needed to narrow the delete; with only one given, every company and
        // branch is cleared.
        if (!nz(CO).isEmpty() && !nz(BRANCH).isEmpty()) {
            where += " AND CO=? AND BRANCH=?";
            args.add(CO);
            args.add(BRANCH);
        }
        try {
            ensureOpen();
            // The number of rows deleted is not checked; true means the statement ran.
            database.delete("STKTxan", where, arr(args));
            return true;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /**
     * One page of the transactions of an item (stock and link code as Total_STKTxan matches them),
     * newest first, matching the words of query on type, document, reference, details or warehouse.
     */
    public List<STKTxan> searchSTKTxan(String CO, String BRANCH, String STOCKCODE, String LINKCODE, String query, int page, int page_max) {
        try {
            DBERROR = "";
            List<String> args = new ArrayList<>();
            args.add(nz(CO));
            args.add(nz(BRANCH));
            args.add(nz(STOCKCODE));
            args.add(nz(LINKCODE));
            // The four item values come before the word values in args because their placeholders
            // come first in the text.
            String sql = "SELECT * FROM STKTxan WHERE CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(LINKCODE,'')=?"
                    + wordsClause(query, args, "TXTP", "DOCNO", "REFNO", "DETAILS", "WH")
                    + " ORDER BY IFNULL(TRANDATE,'') DESC, IFNULL(TRANTIME,'') DESC, RECID DESC";
            return queryPage(STKTxan.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return new ArrayList<>();
    }

    /** Number of transactions of the stock code and link code. */
    public int Total_STKTxan(String CO, String BRANCH, String STOCKCODE, String LINKCODE) {
        return count("STKTxan", "CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(LINKCODE,'')=?", arr(CO, BRANCH, STOCKCODE, LINKCODE));
    }

    /**
     * Folds the branch's transactions dated more than days ago into one summary row per stock
     * code, warehouse and direction ("OLD DEBIT" / "OLD CREDIT", OldTxan "Y"), as the server
     * sends old history: quantities, base-unit quantities, amounts and tax are added up, price
     * and tax rate averaged, the date is the latest one folded. The stock the transactions add up
     * to is unchanged. A group that is already a single summary row is left alone.
     */
    public boolean sumSTKTxan(String CO, String BRANCH, int days) {
        // Rows dated on or after the cutoff keep their detail.
        String cutoff = daysAgo(days);
        // The same condition is reused for the deletes, so they cover exactly the rows the
        // grouping read. Only C and D rows are folded; rows with any other direction keep their
        // detail.
        String where = "CO=? AND BRANCH=? AND IFNULL(TRANDATE,'')<? AND DRCR IN ('C','D')";
        try {
            ensureOpen();
            // One transaction: if any step throws, endTransaction rolls back every delete and
            // insert, so no group loses its rows without gaining its summary.
            database.beginTransaction();
            try {
                List<ContentValues> summaries = new ArrayList<>();
                List<String[]> keys = new ArrayList<>();
                // Columns by index: 0 stock code, 1 warehouse, 2 direction, 3 latest date, 4
                // largest AP, 5 quantity, 6 base-unit quantity, 7 amount, 8 tax, 9 average price,
                // 10 average tax rate, 11 rows in the group, 12 rows that are not summaries. Link
                // codes are merged, because base units make them comparable.
                Cursor cursor = database.rawQuery("SELECT T.STOCKCODE, IFNULL(T.WH,'') AS WH, T.DRCR, MAX(T.TRANDATE), MAX(T.AP),"
                        + " SUM(IFNULL(T.QTY,0)), SUM(" + LINKQTY + "),"
                        + " SUM(IFNULL(T.AMOUNT,0)), SUM(IFNULL(T.TAXAMOUNT,0)), AVG(IFNULL(T.PRICE,0)), AVG(IFNULL(T.TAXRATE,0)),"
                        + " COUNT(*), SUM(CASE WHEN IFNULL(T.OldTxan,'')='Y' THEN 0 ELSE 1 END)"
                        + " FROM STKTxan T WHERE T.CO=? AND T.BRANCH=? AND IFNULL(T.TRANDATE,'')<? AND T.DRCR IN ('C','D')"
                        + " GROUP BY T.STOCKCODE, IFNULL(T.WH,''), T.DRCR", arr(CO, BRANCH, cutoff));
                try {
                    while (cursor.moveToNext()) {
                        // Skips a group that consists of one existing summary row. A single
                        // ordinary row is still rewritten as a summary, and two summaries with the
                        // same key are merged into one.
                        if (cursor.getLong(11) <= 1 && cursor.getLong(12) == 0) continue;
                        String drcr = cursor.getString(2);
                        // drcr is never null here, because the query keeps only C and D rows.
                        String title = drcr.equals("C") ? "OLD CREDIT" : "OLD DEBIT";
                        ContentValues v = new ContentValues();
                        v.put("CO", nz(CO));
                        v.put("BRANCH", nz(BRANCH));
                        v.put("STOCKCODE", cursor.getString(0));
                        // The summary stands for the whole stock code; with UNITS 0 and LINKQTY
                        // set, its base quantity is read back from LINKQTY.
                        v.put("LINKCODE", "");
                        v.put("WH", cursor.getString(1));
                        v.put("DRCR", drcr);
                        v.put("TXTP", title);
                        v.put("DETAILS", title);
                        v.put("DOCNO", "");
                        v.put("REFNO", "");
                        // The latest folded date is before the cutoff, so a later run folds this
                        // summary again together with rows that have aged since.
                        v.put("TRANDATE", cursor.getString(3));
                        v.put("AP", cursor.getLong(4));
                        v.put("QTY", cursor.getDouble(5));
                        // Summed base units are never below summed QTY, since each row's base
                        // quantity is at least its QTY, so the LINKQTY rule reads this value back
                        // unchanged. Example: QTY 2 UNITS 12 LINKQTY 0 (24) and QTY 3 LINKQTY 3
                        // (3) fold into QTY 5 and LINKQTY 27, and the stock sums see 27.
                        v.put("LINKQTY", cursor.getDouble(6));
                        v.put("UNITS", 0);
                        v.put("AMOUNT", cursor.getDouble(7));
                        v.put("TAXAMOUNT", cursor.getDouble(8));
                        v.put("PRICE", cursor.getDouble(9));
                        v.put("TAXRATE", cursor.getDouble(10));
                        v.put("OldTxan", "Y");
                        // Stamps the summary with today's date and time, the current user code and
                        // the device ID.
                        v.put("DTODate", today());
                        v.put("DTOTime", now());
                        v.put("DTOUser", nz(GENESIS.CURRENT_USERCODE));
                        v.put("DTOMacID", nz(GENESIS.DEVICE_ID));
                        summaries.add(v);
                        // Keys are kept beside the values so the deletes can run after the cursor
                        // is closed; nothing in STKTxan changes while it is being read.
                        keys.add(new String[]{cursor.getString(0), cursor.getString(1), drcr});
                    }
                } finally {
                    cursor.close();
                }
                for (int i = 0; i < summaries.size(); i++) {
                    String[] key = keys.get(i);
                    // Removes every old row of the group, earlier summaries included, before the
                    // group's single summary is inserted.
                    database.delete("STKTxan", where + " AND STOCKCODE=? AND IFNULL(WH,'')=? AND DRCR=?",
                            arr(CO, BRANCH, cutoff, key[0], key[1], key[2]));
                    database.insert("STKTxan", null, summaries.get(i));
                }
                database.setTransactionSuccessful();
                return true;
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    //endregion

    //region "Alternate barcodes, codes and suppliers, sizes"

    public List<STKAltBarcode> getSTKAltBarcodes(String CO, String BRANCH, String STOCKCODE, String LINKCODE) {
        // Barcodes with an empty link code belong to every link code of the stock code, so they
        // are listed whatever LINKCODE is asked for.
        return queryList(STKAltBarcode.class, "SELECT * FROM STKAltBarcodes WHERE CO=? AND BRANCH=? AND STOCKCODE=?"
                + " AND (IFNULL(LINKCODE,'')=? OR IFNULL(LINKCODE,'')='') ORDER BY BARCODE", arr(CO, BRANCH, STOCKCODE, LINKCODE));
    }

    /** Saves by RECID when it has one of this item, otherwise by item and barcode. */
    public boolean updateSTKAltBarcodes(STKAltBarcode barcode) {
        // Guarded by the stock code only, so a save by RECID may move a barcode between link codes
        // of the same item.
        return saveRowByID(barcode, "STKAltBarcodes", new String[]{"CO", "BRANCH", "STOCKCODE"},
                "CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(LINKCODE,'')=? AND BARCODE=?",
                arr(barcode.CO, barcode.BRANCH, barcode.STOCKCODE, barcode.LINKCODE, barcode.BARCODE));
    }

    public boolean deleteSTKAltBarcodes(long RECID) {
        return delete("STKAltBarcodes", "RECID=?", new String[]{String.valueOf(RECID)});
    }

    public List<STKAltStockCode> getSTKAltStockCodes(String CO, String BRANCH, String STOCKCODE, String LINKCODE) {
        // As with barcodes, codes kept for the whole stock code are included alongside those of
        // this link code.
        return queryList(STKAltStockCode.class, "SELECT * FROM STKAltStockCodes WHERE CO=? AND BRANCH=? AND STOCKCODE=?"
                + " AND (IFNULL(LINKCODE,'')=? OR IFNULL(LINKCODE,'')='') ORDER BY ALTCODE", arr(CO, BRANCH, STOCKCODE, LINKCODE));
    }

    /** Saves by RECID when it has one of this item, otherwise by item and alternate code. */
    public boolean updateSTKAltStockCodes(STKAltStockCode code) {
        // The same RECID guard as barcodes: the alternate code may move between link codes of its
        // item.
        return saveRowByID(code, "STKAltStockCodes", new String[]{"CO", "BRANCH", "STOCKCODE"},
                "CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(LINKCODE,'')=? AND ALTCODE=?",
                arr(code.CO, code.BRANCH, code.STOCKCODE, code.LINKCODE, code.ALTCODE));
    }

    public boolean deleteSTKAltStockCodes(long RECID) {
        return delete("STKAltStockCodes", "RECID=?", new String[]{String.valueOf(RECID)});
    }

    public List<STKAltSuppliers> getSTKAltSuppliers(String CO, String BRANCH, String STOCKCODE, String LINKCODE) {
        // Supplier rows kept for the whole stock code are included alongside those of this link
        // code.
        return queryList(STKAltSuppliers.class, "SELECT * FROM STKAltSuppliers WHERE CO=? AND BRANCH=? AND STOCKCODE=?"
                + " AND (IFNULL(LINKCODE,'')=? OR IFNULL(LINKCODE,'')='') ORDER BY ACCOUNT, SUPPCODE", arr(CO, BRANCH, STOCKCODE, LINKCODE));
    }

    /** Saves by item, supplier account and supplier code. */
    public boolean updateSTKAltSuppliers(STKAltSuppliers supplier) {
        // STOCKCODE, LINKCODE and ACCOUNT are read by name with fieldText and compared through
        // IFNULL, so NULL and empty stored values match.
        return saveRow(supplier, "STKAltSuppliers",
                "CO=? AND BRANCH=? AND IFNULL(STOCKCODE,'')=? AND IFNULL(LINKCODE,'')=? AND IFNULL(ACCOUNT,'')=? AND IFNULL(SUPPCODE,'')=?",
                arr(supplier.CO, supplier.BRANCH, fieldText(supplier, "STOCKCODE"), fieldText(supplier, "LINKCODE"),
                        fieldText(supplier, "ACCOUNT"), supplier.SUPPCODE));
    }

    public List<STKMstSize> getSTKMstSizes(String CO, String BRANCH, String STOCKCODE, String LINKCODE) {
        // Sizes of the whole stock code are included; a size with no SEQ sorts as SEQ 0.
        return queryList(STKMstSize.class, "SELECT * FROM STKMstSizes WHERE CO=? AND BRANCH=? AND STOCKCODE=?"
                + " AND (IFNULL(LINKCODE,'')=? OR IFNULL(LINKCODE,'')='') ORDER BY IFNULL(SEQ,0), SIZECODE", arr(CO, BRANCH, STOCKCODE, LINKCODE));
    }

    /** Saves by item and size code. */
    public boolean updateSTKMstSizes(STKMstSize size) {
        // Sizes have no RECID path: changing a size code saves a new row and leaves the old one in
        // place.
        return saveRow(size, "STKMstSizes", "CO=? AND BRANCH=? AND IFNULL(STOCKCODE,'')=? AND IFNULL(LINKCODE,'')=? AND SIZECODE=?",
                arr(size.CO, size.BRANCH, fieldText(size, "STOCKCODE"), fieldText(size, "LINKCODE"), size.SIZECODE));
    }

    //endregion

    //region "Kits (STKKitMaster, STKKitSales) and daily statistics (STKDailyStats)"

    /** One page of the components of kit STOCKCODE, matching query on the component codes. */
    public List<STKKitMaster> searchSTKKitMaster(String CO, String BRANCH, String STOCKCODE, String query, int page, int page_max) {
        List<String> args = new ArrayList<>();
        args.add(nz(CO));
        args.add(nz(BRANCH));
        args.add(nz(STOCKCODE));
        String sql = "SELECT * FROM STKKitMaster WHERE CO=? AND BRANCH=? AND STOCKCODE=?"
                + wordsClause(query, args, "KITSTOCKCODE", "KITLINKCODE") + " ORDER BY RECID";
        return queryPage(STKKitMaster.class, sql, arr(args), page, page_max);
    }

    /** Saves a kit component by kit, component stock code and component link code. */
    public boolean updateSTKKitMaster(STKKitMaster kit) {
        // A kit holds one row per component stock and link code; saving the same component again
        // replaces that row.
        return saveRow(kit, "STKKitMaster", "CO=? AND BRANCH=? AND STOCKCODE=? AND IFNULL(KITSTOCKCODE,'')=? AND IFNULL(KITLINKCODE,'')=?",
                arr(kit.CO, kit.BRANCH, kit.STOCKCODE, kit.KITSTOCKCODE, kit.KITLINKCODE));
    }

    /** The kit sales of the stock code on one day (period yyyyMM, day of month), or null. */
    public STKKitSales getSTKKitSales(String CO, String BRANCH, String StockCode, int Period, int DayNo) {
        // Sorted by RECID, so when a day has more than one row the first one stored is returned.
        return queryOne(STKKitSales.class, "SELECT * FROM STKKitSales WHERE CO=? AND Branch=? AND StockCode=? AND Period=? AND DayNo=? ORDER BY RECID",
                arr(CO, BRANCH, StockCode, String.valueOf(Period), String.valueOf(DayNo)));
    }

    /**
     * One page of the stock code's kit sales; Period and DayNo above 0 narrow it to that period
     * and day.
     */
    public List<STKKitSales> searchSTKKitSales(String CO, String BRANCH, String StockCode, int Period, int DayNo, String query, int page, int page_max) {
        List<String> args = new ArrayList<>();
        args.add(nz(CO));
        args.add(nz(BRANCH));
        args.add(nz(StockCode));
        StringBuilder sql = new StringBuilder("SELECT * FROM STKKitSales WHERE CO=? AND Branch=? AND StockCode=?");
        // Each optional condition adds its placeholder and its value together, which keeps args in
        // the order of the text.
        if (Period > 0) {
            sql.append(" AND Period=?");
            args.add(String.valueOf(Period));
        }
        if (DayNo > 0) {
            sql.append(" AND DayNo=?");
            args.add(String.valueOf(DayNo));
        }
        sql.append(wordsClause(query, args, "StockCode"));
        sql.append(" ORDER BY Period DESC, DayNo DESC");
        return queryPage(STKKitSales.class, sql.toString(), arr(args), page, page_max);
    }

    /**
     * Saves the kit sales of a stock code and day. insert_only true adds the row without looking
     * for the existing one of that day.
     */
    public boolean updateSTKKitSales(STKKitSales sales, boolean insert_only) {
        // insert_only skips the lookup; used for a day that already has a row, it adds a second
        // one, and getSTKKitSales then returns the earlier one.
        if (insert_only) return insertRow(sales, "STKKitSales");
        return saveRow(sales, "STKKitSales", "CO=? AND Branch=? AND StockCode=? AND Period=? AND DayNo=?",
                arr(sales.CO, sales.Branch, sales.StockCode, String.valueOf(sales.Period), String.valueOf(sales.DayNo)));
    }

    /** Removes kit sales of days more than days ago. */
    public boolean deleteSTKKitSales_Days(int days) {
        // Goes through deleteByDay, which compares Period*100+DayNo as a number.
        return deleteByDay("STKKitSales", days);
    }

    /** The daily statistics of the item on one day (period yyyyMM, day of month), or null. */
    public STKDailyStats getSTKDailyStats(String CO, String BRANCH, String StockCode, String LinkCode, int Period, int DayNo) {
        // LinkCode compares through IFNULL, so an empty LinkCode finds a row stored with NULL.
        return queryOne(STKDailyStats.class, "SELECT * FROM STKDailyStats WHERE CO=? AND Branch=? AND StockCode=? AND IFNULL(LinkCode,'')=?"
                        + " AND Period=? AND DayNo=? ORDER BY RECID",
                arr(CO, BRANCH, StockCode, LinkCode, String.valueOf(Period), String.valueOf(DayNo)));
    }

    /**
     * One page of the stock code's daily statistics (all its link codes); Period and DayNo above 0
     * narrow it to that period and day, query matches the link code.
     */
    public List<STKDailyStats> searchSTKDailyStats(String CO, String BRANCH, String StockCode, int Period, int DayNo, String query, int page, int page_max) {
        List<String> args = new ArrayList<>();
        args.add(nz(CO));
        args.add(nz(BRANCH));
        args.add(nz(StockCode));
        StringBuilder sql = new StringBuilder("SELECT * FROM STKDailyStats WHERE CO=? AND Branch=? AND StockCode=?");
        if (Period > 0) {
            sql.append(" AND Period=?");
            args.add(String.valueOf(Period));
        }
        if (DayNo > 0) {
            sql.append(" AND DayNo=?");
            args.add(String.valueOf(DayNo));
        }
        // The query words match only the link code; the stock code, period and day come from the
        // parameters.
        sql.append(wordsClause(query, args, "LinkCode"));
        sql.append(" ORDER BY Period DESC, DayNo DESC, LinkCode");
        return queryPage(STKDailyStats.class, sql.toString(), arr(args), page, page_max);
    }

    /**
     * Saves the daily statistics of an item and day. insert_only true adds the row without
     * looking for the existing one of that day.
     */
    public boolean updateSTKDailyStats(STKDailyStats stats, boolean insert_only) {
        // Same insert_only rule as updateSTKKitSales, keyed here by link code as well.
        if (insert_only) return insertRow(stats, "STKDailyStats");
        return saveRow(stats, "STKDailyStats", "CO=? AND Branch=? AND StockCode=? AND IFNULL(LinkCode,'')=? AND Period=? AND DayNo=?",
                arr(stats.CO, stats.Branch, stats.StockCode, stats.LinkCode, String.valueOf(stats.Period), String.valueOf(stats.DayNo)));
    }

    /** Removes daily statistics of days more than days ago. */
    public boolean deleteSTKDailyStats_Days(int days) {
        return deleteByDay("STKDailyStats", days);
    }

    /** Deletes rows whose Period (yyyyMM) and DayNo fall before the day days ago. */
    private boolean deleteByDay(String table, int days) {
        // Calendar.getInstance uses the device's clock and time zone, so the cutoff follows local
        // days.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -days);
        // Builds yyyyMMdd as one number; MONTH is zero-based, hence the +1. A row's
        // Period*100+DayNo has the same shape, so the numbers order the same way the days do. With
        // days at 0 the cutoff is today, and only earlier days are removed.
        long cutoff = cal.get(Calendar.YEAR) * 10000L + (cal.get(Calendar.MONTH) + 1) * 100L + cal.get(Calendar.DAY_OF_MONTH);
        try {
            ensureOpen();
            // Bound as a number: a text parameter would compare greater than every number.
            database.execSQL("DELETE FROM " + table + " WHERE (IFNULL(Period,0) * 100 + IFNULL(DayNo,0)) < ?", new Object[]{cutoff});
            // True means the delete ran; the number of rows removed is not reported.
            return true;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    //endregion

    //region "Quick menus (STKQuickScan, STKQuickScanSubMenu)"

    /** One page of the quick menu, in button order, matching query on codes and names. */
    public List<STKQuickScan> searchSTKQuickScan(String CO, String BRANCH, String query, int page, int page_max) {
        List<String> args = new ArrayList<>();
        args.add(nz(CO));
        args.add(nz(BRANCH));
        String sql = "SELECT * FROM STKQuickScan WHERE CO=? AND BRANCH=?"
                + wordsClause(query, args, "MENUCODE", "STOCKCODE", "LINKCODE", "ShortName", "DESCRIPTION1")
                + " ORDER BY IFNULL(BUTTONSEQ,0), RECID";
        return queryPage(STKQuickScan.class, sql, arr(args), page, page_max);
    }

    /** One page of the products of sub-menu MENUCODE, in button order, matching query. */
    public List<STKQuickScan> searchSTKQuickScanSubMenu(String CO, String BRANCH, String MENUCODE, String query, int page, int page_max) {
        List<String> args = new ArrayList<>();
        args.add(nz(CO));
        args.add(nz(BRANCH));
        args.add(nz(MENUCODE));
        String sql = "SELECT * FROM STKQuickScanSubMenu WHERE CO=? AND BRANCH=? AND IFNULL(MENUCODE,'')=?"
                + wordsClause(query, args, "STOCKCODE", "LINKCODE", "ShortName", "DESCRIPTION1")
                + " ORDER BY IFNULL(BUTTONSEQ,0), RECID";
        // Sub-menu rows use the STKQuickScan model, so both tables map onto the same fields.
        return queryPage(STKQuickScan.class, sql, arr(args), page, page_max);
    }

    public int Total_STKQuickScan(String CO, String BRANCH) {
        return count("STKQuickScan", "CO=? AND BRANCH=?", arr(CO, BRANCH));
    }

    /** Highest button sequence of the quick menu, within menu MENUCODE when one is given. */
    public int LAST_STKQuickScan_SEQ(String CO, String BRANCH, String MENUCODE) {
        return lastSeq("STKQuickScan", CO, BRANCH, MENUCODE);
    }

    /** Highest button sequence of the sub-menus, within sub-menu MENUCODE when one is given. */
    public int LAST_STKQuickScanSubMenu_SEQ(String CO, String BRANCH, String MENUCODE) {
        return lastSeq("STKQuickScanSubMenu", CO, BRANCH, MENUCODE);
    }

    /**
     * With MENUCODE empty, the maximum is taken over the whole branch. queryLong's long is
     * narrowed to int, and any exception gives 0 with DBERROR set.
     */
    private int lastSeq(String table, String CO, String BRANCH, String MENUCODE) {
        try {
            if (nz(MENUCODE).isEmpty()) {
                // The table name is joined into the text; both callers pass a fixed table name.
                return (int) queryLong("SELECT MAX(IFNULL(BUTTONSEQ,0)) FROM " + table + " WHERE CO=? AND BRANCH=?", arr(CO, BRANCH));
            }
            return (int) queryLong("SELECT MAX(IFNULL(BUTTONSEQ,0)) FROM " + table + " WHERE CO=? AND BRANCH=? AND IFNULL(MENUCODE,'')=?",
                    arr(CO, BRANCH, MENUCODE));
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return 0;
    }

    /** Saves an entry by its RECID when it has one, otherwise by menu code, stock and link code. */
    public boolean updateSTKQuickScan(STKQuickScan entry) {
        // Only CO and BRANCH guard the RECID update, so a save by RECID can move an entry to
        // another menu code or product.
        return saveRowByID(entry, "STKQuickScan", new String[]{"CO", "BRANCH"},
                "CO=? AND BRANCH=? AND IFNULL(MENUCODE,'')=? AND IFNULL(STOCKCODE,'')=? AND IFNULL(LINKCODE,'')=?",
                arr(entry.CO, entry.BRANCH, entry.MENUCODE, entry.STOCKCODE, entry.LINKCODE));
    }

    /** Saves a sub-menu product by its RECID when it has one, otherwise by menu, stock and link code. */
    public boolean updateSTKQuickScanSubMenu(STKQuickScan entry) {
        // The same rule applies to sub-menu rows, checked against STKQuickScanSubMenu's own
        // RECIDs.
        return saveRowByID(entry, "STKQuickScanSubMenu", new String[]{"CO", "BRANCH"},
                "CO=? AND BRANCH=? AND IFNULL(MENUCODE,'')=? AND IFNULL(STOCKCODE,'')=? AND IFNULL(LINKCODE,'')=?",
                arr(entry.CO, entry.BRANCH, entry.MENUCODE, entry.STOCKCODE, entry.LINKCODE));
    }

    public boolean deleteSTKQuickScan(long RECID) {
        return delete("STKQuickScan", "RECID=?", new String[]{String.valueOf(RECID)});
    }

    /** Removes every product of sub-menu MENUCODE. */
    public boolean deleteSTKQuickScanSubMenu(String CO, String BRANCH, String MENUCODE) {
        // IFNULL lets an empty MENUCODE also clear products stored with a NULL menu code.
        return delete("STKQuickScanSubMenu", "CO=? AND BRANCH=? AND IFNULL(MENUCODE,'')=?", arr(CO, BRANCH, MENUCODE));
    }

    /** Removes one sub-menu product. */
    public boolean deleteSTKQuickScanSubMenus(long RECID) {
        return delete("STKQuickScanSubMenu", "RECID=?", new String[]{String.valueOf(RECID)});
    }

    //endregion

    //region "Lookups: adjustment reasons, brands, categories, departments"

    /** One page of the company's stock adjustment reasons (and those of no company), by code. */
    public List<STKAdjReason> searchSTKAdjReasons(String CO, String query, int page, int page_max) {
        List<String> args = new ArrayList<>();
        args.add(nz(CO));
        // IFNULL with IN (?,'') takes the company's rows together with those stored with an empty
        // or NULL company.
        String sql = "SELECT * FROM STKAdjReason WHERE IFNULL(CO,'') IN (?,'')"
                + wordsClause(query, args, "Code", "Description") + " ORDER BY Code";
        return queryPage(STKAdjReason.class, sql, arr(args), page, page_max);
    }

    /** Saves a company's adjustment reason by its code (the server import brings them). */
    public boolean updateSTKAdjReason(String CO, STKAdjReason reason) {
        try {
            // The model's own CO is replaced by the parameter, so the row is saved under the given
            // company whatever the model held.
            ContentValues values = toValues(reason, "STKAdjReason");
            values.put("CO", nz(CO));
            // Success requires upsert to report a positive count.
            return upsert("STKAdjReason", values, "IFNULL(CO,'')=? AND Code=?", arr(nz(CO), nz(reason.Code))) > 0;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /**
     * The distinct codes of a lookup: the rows of its own table plus the values the company's
     * stock masters use, each once, sorted. parentColumn narrows both to one parent code.
     */
    private <T> List<T> searchCodes(Class<T> cls, String table, String column, String masterColumn,
                                    String parentColumn, String masterParent, String parent,
                                    String CO, String query, int page, int page_max) {
        // args collects the inner values: CO, and the parent code when there is one, for the
        // lookup table, then the same for the masters, in the order their text is joined.
        List<String> args = new ArrayList<>();
        StringBuilder own = new StringBuilder("SELECT ").append(column).append(" AS CODE FROM ").append(table).append(" WHERE CO=?");
        args.add(nz(CO));
        if (parentColumn != null) {
            own.append(" AND IFNULL(").append(parentColumn).append(",'')=?");
            args.add(nz(parent));
        }
        StringBuilder used = new StringBuilder("SELECT ").append(masterColumn).append(" AS CODE FROM STKMaster WHERE CO=?");
        args.add(nz(CO));
        if (parentColumn != null) {
            used.append(" AND IFNULL(").append(masterParent).append(",'')=?");
            args.add(nz(parent));
        }
        // The outer SELECT puts CO, and the parent code when there is one, on every row as bound
        // constants, so each returned model carries the company and parent asked for.
        StringBuilder sql = new StringBuilder("SELECT ? AS CO");
        List<String> all = new ArrayList<>();
        all.add(nz(CO));
        if (parentColumn != null) {
            sql.append(", ? AS ").append(parentColumn);
            all.add(nz(parent));
        }
        // all starts with the outer placeholders' values, then takes the inner values, then the
        // word values, matching the order of the text.
        all.addAll(args);
        // UNION drops duplicates, so a code that is both in the table and in use on masters
        // appears once; empty and NULL codes are filtered out. Example: table codes A and B with
        // masters using B and C give A, B, C.
        sql.append(", CODE AS ").append(column).append(" FROM (").append(own).append(" UNION ").append(used)
                .append(") WHERE IFNULL(CODE,'')<>''");
        sql.append(wordsClause(query, all, "CODE"));
        sql.append(" ORDER BY CODE");
        return queryPage(cls, sql.toString(), arr(all), page, page_max);
    }

    public List<STKBrand> searchSTKBrands(String CO, String query, int page, int page_max) {
        // Brands have no parent, so every parent argument is null and only CO narrows the codes.
        return searchCodes(STKBrand.class, "STKBrand", "BrandID", "BRANDID", null, null, null, CO, query, page, page_max);
    }

    public List<STKCategory0> searchSTKCategory0(String CO, String query, int page, int page_max) {
        return searchCodes(STKCategory0.class, "STKCategory0", "Category0", "CATEGORY0", null, null, null, CO, query, page, page_max);
    }

    /** Level-1 categories under Category0. */
    public List<STKCategory1> searchSTKCategory1(String CO, String Category0, String query, int page, int page_max) {
        // Category0 is the parent column in STKCategory1; CATEGORY0 holds the same value on the
        // master.
        return searchCodes(STKCategory1.class, "STKCategory1", "Category1", "CATEGORY1", "Category0", "CATEGORY0", Category0, CO, query, page, page_max);
    }

    /** Level-2 categories under Category1. */
    public List<STKCategory2> searchSTKCategory2(String CO, String Category1, String query, int page, int page_max) {
        return searchCodes(STKCategory2.class, "STKCategory2", "Category2", "CATEGORY2", "Category1", "CATEGORY1", Category1, CO, query, page, page_max);
    }

    public List<STKDEPT> searchSTKDEPT(String CO, String query, int page, int page_max) {
        return searchCodes(STKDEPT.class, "STKDEPT", "DEPTCODE", "DEPTCODE", null, null, null, CO, query, page, page_max);
    }

    /** Sub-departments of department DEPTCODE. */
    public List<STKSUBDEPT> searchSTKSUBDEPT(String CO, String DEPTCODE, String query, int page, int page_max) {
        return searchCodes(STKSUBDEPT.class, "STKSUBDEPT", "SUBDEPT", "SUBDEPT", "DEPTCODE", "DEPTCODE", DEPTCODE, CO, query, page, page_max);
    }

    //endregion

    //region "Contract promotions (STKCprHdr, STKCprDet, PROMO_CONTRACT_SUPPLIER)"

    /**
     * The contract prices that apply to the item today. A contract applies when its header is
     * active (STATUS empty or "A"), today lies within its FROMDATE..TODATE (an empty date is open)
     * and it is for this branch or for every branch (empty BRANCH); its lines apply when they are
     * for this link code or for the whole stock code. Exclusion lines (PriceRule "D") come first,
     * since a buyer stops at one; then lines for this link code before stock-code-wide ones,
     * then by FROMQTY. Within a contract a link-code line replaces a stock-code-wide line of the
     * same quantity break. A TOQTY of 0 means no upper limit (999999). The name (CPRNONAME) and
     * type (CPRTYPE) come from the header, and so does Scale when the line has none ("N" when
     * neither has one).
     */
    public List<STKCprDet> getPROMO_CONTRACT_PRICE(String CO, String BRANCH, String STOCKCODE, String LINKCODE) {
        List<STKCprDet> result = new ArrayList<>();
        try {
            String day = today();
            // The two LINKCODE values in the SELECT list come first in args. EXACT_LINK is 1 only
            // for a line of this link code, and 0 for every line when LINKCODE is empty, so then
            // no line outranks another on it. The header and the line must both be for this branch
            // or for every branch.
            List<STKCprDet> lines = queryList(STKCprDet.class,
                    "SELECT D.*, H.CPRNONAME AS CPRNONAME, H.CPRTYPE AS CPRTYPE,"
                            + " CASE WHEN IFNULL(D.Scale,'')='' THEN IFNULL(H.Scale,'') ELSE D.Scale END AS Scale,"
                            + " (IFNULL(D.LINKCODE,'')=? AND ?<>'') AS EXACT_LINK"
                            + " FROM STKCprDet D JOIN STKCprHdr H ON H.CO=D.CO AND H.CPRNO=D.CPRNO"
                            + " WHERE D.CO=? AND IFNULL(H.BRANCH,'') IN (?,'') AND IFNULL(D.BRANCH,'') IN (?,'')"
                            + " AND D.STOCKCODE=? AND (IFNULL(D.LINKCODE,'')=? OR IFNULL(D.LINKCODE,'')='')"
                            + " AND IFNULL(H.STATUS,'') IN ('','A')"
                            + " AND (IFNULL(H.FROMDATE,'')='' OR H.FROMDATE<=?) AND (IFNULL(H.TODATE,'')='' OR H.TODATE>=?)"
                            + " ORDER BY (IFNULL(D.PriceRule,'')='D') DESC, EXACT_LINK DESC, IFNULL(D.FROMQTY,0), D.CPRNO, D.RECID",
                    arr(LINKCODE, LINKCODE, CO, BRANCH, BRANCH, STOCKCODE, LINKCODE, day, day));
            // Keys seen so far: contract, quantity break and price rule. Because of the sort, the
            // first line of each key is the link-code line when there is one, and a later
            // stock-code-wide line with the same key is dropped. Example: contract 5 with a
            // stock-wide line and a link line, both from quantity 1, keeps only the link line.
            Set<String> breaks = new HashSet<>();
            for (STKCprDet line : lines) {
                String key = line.CPRNO + "|" + line.FROMQTY + "|" + line.PriceRule;
                if (!breaks.add(key)) continue;
                // A negative TOQTY is treated like 0; lines are changed in place before they are
                // returned.
                if (line.TOQTY <= 0) line.TOQTY = 999999;
                // The SQL never yields a NULL Scale, because both of its branches are non-null
                // text.
                if (line.Scale.isEmpty()) line.Scale = "N";
                result.add(line);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        // On an exception, the lines kept before it are returned, with DBERROR set.
        return result;
    }

    /**
     * The supplier contract rules of supplier SUPPLIER in force today: active (STATUS empty or
     * "A"), within FROMDATE..TODATE (an empty date is open), for this branch or every branch.
     * Forced-price rules come first.
     */
    public List<PROMO_CONTRACT_SUPPLIER> getPROMO_CONTRACT_SUPPLIERS(String CO, String BRANCH, String SUPPLIER) {
        String day = today();
        // Within the forced and unforced groups, rules keep their stored order by RECID; the
        // branch, status and date tests match those of getPROMO_CONTRACT_PRICE.
        return queryList(PROMO_CONTRACT_SUPPLIER.class, "SELECT * FROM PROMO_CONTRACT_SUPPLIER WHERE CO=? AND IFNULL(BRANCH,'') IN (?,'')"
                        + " AND SUPPLIER=? AND IFNULL(STATUS,'') IN ('','A')"
                        + " AND (IFNULL(FROMDATE,'')='' OR FROMDATE<=?) AND (IFNULL(TODATE,'')='' OR TODATE>=?)"
                        + " ORDER BY (IFNULL(FORCEPRICE,'')='Y') DESC, RECID",
                arr(CO, BRANCH, SUPPLIER, day, day));
    }

    //endregion
}
