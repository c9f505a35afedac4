/*
 * Reads and writes the app's core store for the rest of the program: parameters, profiles, queued
 * triggers, logs, notifications, notes, users and their rights, branches, codes, tills, document
 * numbers, card devices, diary entries, audits and voucher sales. Nearly every method wraps one
 * SQL statement around ModelDB helpers and the shared database handle. Lookups swallow failures
 * and give null, an empty list or an empty map. Writes give false and often leave the message in
 * DBERROR. Stored rows are saved either by a business key through saveRow or by their RecID
 * through saveRowByID. Stamps and device-specific queries read GENESIS.CURRENT_USERCODE,
 * GENESIS.DEVICE_ID and GENESIS.BR_Param, so those must be set before the write or lookup that
 * uses them.
 */
package za.co.melsania.genesissystems.control.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.model.AppLogs;
import za.co.melsania.genesissystems.model.AppNote;
import za.co.melsania.genesissystems.model.AppNotifications;
import za.co.melsania.genesissystems.model.AppParam;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.model.AppTrigger;
import za.co.melsania.genesissystems.model.BlueLabelCategory;
import za.co.melsania.genesissystems.model.BlueLabelManufacturer;
import za.co.melsania.genesissystems.model.BlueLabelTransType;
import za.co.melsania.genesissystems.model.BlueLabelVoucher;
import za.co.melsania.genesissystems.model.BlueMeterStock;
import za.co.melsania.genesissystems.model.BlueStock;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.STKEnquiryHistory;
import za.co.melsania.genesissystems.model.SYSBRSHARE;
import za.co.melsania.genesissystems.model.SYSDIARY;
import za.co.melsania.genesissystems.model.SysAccess;
import za.co.melsania.genesissystems.model.SysAudit;
import za.co.melsania.genesissystems.model.SysBranch;
import za.co.melsania.genesissystems.model.SysCardDevice;
import za.co.melsania.genesissystems.model.SysCodeMaster;
import za.co.melsania.genesissystems.model.SysModule;
import za.co.melsania.genesissystems.model.SysParameter;
import za.co.melsania.genesissystems.model.SysRabbitMQMaster;
import za.co.melsania.genesissystems.model.SysTax;
import za.co.melsania.genesissystems.model.SysTender;
import za.co.melsania.genesissystems.model.SysTillReg;
import za.co.melsania.genesissystems.model.SysTxTp;
import za.co.melsania.genesissystems.model.SysUser;
import za.co.melsania.genesissystems.model.SysUserGroup;

/**
 * The app's core store, core.db. DBSETUP builds and upgrades its tables, columns, indexes and seed
 * rows from the asset db/coredb.xml. Each method opens the database itself when it is not already
 * open, in the way LocalIMGDB does.
 * <p>
 * Rows are moved between SQLite and the model classes by name: a column fills the public field of
 * the same name (compared case-insensitively), and a write takes every public field whose name is
 * a column of the table. RECID is the table's own key and is never written from a model; after a
 * write the model's RecID field gets the row's RECID.
 * <p>
 * Search methods page their results: page and page_max above zero give LIMIT page_max OFFSET
 * (page - 1) * page_max, and set PAGE_NUM to page and TOTAL_PAGES to the number of pages the
 * whole result fills (0 when nothing matches). A page or page_max of 0 returns every row, with
 * PAGE_NUM and TOTAL_PAGES set to 1.
 */
public class hubDB extends ModelDB {

    /**
     * Every hubDB instance opens this file name, so all methods here share one store; changing it
     * points them all at a different file.
     */
    public static final String DB_NAME = "core.db";
    /**
     * Asset path of the table definitions and seed rows. Edits to that XML reach existing installs
     * only when DB_VERSION is raised as well.
     */
    public static final String DB_FILE = "db/coredb.xml";
    /**
     * Raising this makes DBSETUP run onUpgrade, which re-reads the XML: new tables and columns
     * are added, indexes rebuilt, new TEMP_PARAMS rows inserted and existing ones refreshed.
     * A core.db made at version 1 is therefore brought up to this schema on first open.
     */
    public static final int DB_VERSION = 2;

    /**
     * The constructor runs no query itself; every method below either calls ensureOpen before
     * touching database directly or goes through a ModelDB helper.
     */
    public hubDB(Context ctx) {
        super(ctx, DB_NAME, DB_VERSION, DB_FILE);
    }

    //region "Row mapping"

    /** Puts value under column only when the table has that column. */
    private void putIfColumn(ContentValues values, String table, String column, String value) {
        // columnsOf is looked up by the upper-cased name and the value goes under the spelling it
        // returns, so "DTODate" reaches a column stored as "DTODATE". Locale.ROOT keeps the
        // upper-casing the same on every device language; under a Turkish locale, for example, "i"
        // would become a dotted capital and miss the key.
        String name = columnsOf(table).get(column.toUpperCase(Locale.ROOT));
        // A table without the column gets nothing, so one set of stamp calls serves tables that
        // carry only some of the stamp columns.
        if (name != null) values.put(name, value);
    }

    /** Sets row's public String field name (any case) when it has one. */
    private static void setFieldText(Object row, String name, String value) {
        try {
            // Same case-blind lookup as for columns: fieldsOf is keyed by upper-cased names, so
            // "DTODate" finds a field declared DTODATE or DTODate.
            Field f = fieldsOf(row.getClass()).get(name.toUpperCase(Locale.ROOT));
            // Only String fields are written. A name that matches an int or double field is
            // skipped rather than set to text, and a name with no field is skipped as well.
            if (f != null && f.getType() == String.class) f.set(row, value);
        } catch (Exception e) {
            // Reflection failures are swallowed. The field keeps its old value and the caller
            // still goes on to save the row.
            e.fillInStackTrace();
        }
    }

    //endregion

    //region "SQL helpers"

    /** Saves row by its RecID when that row exists, otherwise inserts it as a new row. */
    private boolean saveRowByID(Object row, String table) {
        try {
            // database is used directly below, so it has to be opened first rather than left to a
            // helper.
            ensureOpen();
            // A RecID of 0 or less means the model was never stored. The update is then skipped
            // and the row goes straight to insert.
            long recId = getRecID(row);
            ContentValues values = toValues(row, table);
            // The update only counts when a row really had that RECID. If RecID 12 was deleted
            // meanwhile, the update changes 0 rows and the code falls through to insert, so the
            // model ends up with a fresh RECID such as 40, not 12.
            if (recId > 0 && database.update(table, values, "RECID=?", new String[]{String.valueOf(recId)}) > 0) {
                return true;
            }
            // RECID is never taken from the model, so SQLite assigns it. A constraint failure
            // makes insert return -1, which skips the branch and leads to false.
            long id = database.insert(table, null, values);
            if (id > 0) {
                // Writing the new RECID back means a second save of the same model object updates
                // this row instead of inserting a duplicate.
                setRecID(row, id);
                return true;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            // DBERROR holds the last failure's message for callers to show. String.valueOf turns a
            // null message into the text "null", so the field is never set to null here.
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    //endregion

    //region "App parameters (APPParam) and system parameters (SysParams)"

    public AppParam getAppParam(String CO, String MODCODE, int ParamNo) {
        try {
            // Ordering by RECID keeps the choice among rows with a duplicated key stable from call
            // to call. A failure or no match gives null.
            return queryOne(AppParam.class, "SELECT * FROM APPParam WHERE CO=? AND MODCODE=? AND ParamNo=? ORDER BY RECID",
                    new String[]{CO, MODCODE, String.valueOf(ParamNo)});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    /** ParamNo to ParamValue for every parameter of CO and MODCODE; the SYS settings map. */
    public SparseArray<String> getAppParamArray(String CO, String MODCODE) {
        // Created before the query, so a failure returns whatever was read so far, possibly an
        // empty map, but never null.
        SparseArray<String> result = new SparseArray<>();
        try {
            ensureOpen();
            Cursor cursor = database.rawQuery("SELECT ParamNo, ParamValue FROM APPParam WHERE CO=? AND MODCODE=? ORDER BY RECID",
                    new String[]{CO, MODCODE});
            while (cursor.moveToNext()) {
                // Rows come in ascending RECID and put replaces an existing key, so when a ParamNo
                // is stored twice the newest row's value wins. A NULL value is kept as "", so a
                // stored but empty parameter differs from an absent one, which SparseArray.get
                // reports as null.
                result.put(cursor.getInt(0), cursor.isNull(1) ? "" : cursor.getString(1));
            }
            cursor.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return result;
    }

    /** Writes the whole parameter row, keyed by CO, MODCODE and ParamNo. */
    public boolean updateAppParam(AppParam param) {
        // The stamps go onto the model first because saveRow writes the model's public fields. A
        // model class lacking these fields is still saved, only without the stamp.
        setFieldText(param, "DTODate", today());
        setFieldText(param, "DTOTime", now());
        setFieldText(param, "DTOUser", GENESIS.CURRENT_USERCODE);
        // The key is read back from the model's own CO, MODCODE and ParamNo as text. Changing one
        // of those on the model therefore targets a different row; it does not rename the stored
        // one.
        return saveRow(param, "APPParam", "CO=? AND MODCODE=? AND ParamNo=?",
                new String[]{fieldText(param, "CO"), fieldText(param, "MODCODE"), fieldText(param, "ParamNo")});
    }

    /** Sets one parameter's value; a parameter not yet stored is added. */
    public boolean updateAppParam(String CO, String MODCODE, int ParamNo, String ParamValue) {
        try {
            ensureOpen();
            // Only the value and the stamps go into the update, so the stored row's other columns
            // keep their contents.
            ContentValues values = new ContentValues();
            values.put("ParamValue", ParamValue);
            values.put("DTODate", today());
            values.put("DTOTime", now());
            values.put("DTOUser", GENESIS.CURRENT_USERCODE);
            String[] key = new String[]{CO, MODCODE, String.valueOf(ParamNo)};
            // Update first. A count of zero means no such parameter yet, and only then are the key
            // columns added for the insert that follows.
            if (database.update("APPParam", values, "CO=? AND MODCODE=? AND ParamNo=?", key) > 0) return true;
            values.put("CO", CO);
            values.put("MODCODE", MODCODE);
            // ParamNo is stored as a number here but is passed as text in the where clause above.
            // SQLite's column affinity lets both forms match an integer column.
            values.put("ParamNo", ParamNo);
            // insert returns -1 on failure, which the comparison maps to false.
            return database.insert("APPParam", null, values) > 0;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /** Removes the company's parameters: its SysParams rows and its APPParam rows. */
    public boolean clearAppParams(String CO) {
        // Both deletes always run. The result is true when either reports success, so true does
        // not mean that both tables were cleared.
        boolean a = delete("SysParams", "CO=?", new String[]{CO});
        boolean b = delete("APPParam", "CO=?", new String[]{CO});
        return a || b;
    }

    /**
     * ParamNo to ParamValue for one level of system parameters: company level with an empty
     * branch and module, branch level with an empty module, or a module of the branch.
     */
    public SparseArray<String> getSysParams(String CO, String BRANCH, String MODCODE) {
        SparseArray<String> result = new SparseArray<>();
        try {
            ensureOpen();
            // The three key parts pass through nz exactly as updateSysParameter's do, so a lookup
            // finds the rows that method writes for the same arguments.
            Cursor cursor = database.rawQuery("SELECT ParamNo, ParamValue FROM SysParams WHERE CO=? AND BRANCH=? AND MODCODE=? ORDER BY RECID",
                    new String[]{nz(CO), nz(BRANCH), nz(MODCODE)});
            while (cursor.moveToNext()) {
                // As in getAppParamArray, later RECIDs overwrite earlier ones, so the newest
                // duplicate of a ParamNo wins until deleteSysParams_Duplicates removes the older
                // rows.
                result.put(cursor.getInt(0), cursor.isNull(1) ? "" : cursor.getString(1));
            }
            cursor.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return result;
    }

    public boolean updateSysParameter(String CO, String BRANCH, String MODCODE, int ParamNo, String ParamValue) {
        try {
            ensureOpen();
            ContentValues values = new ContentValues();
            // The key columns go into values as well as into the where clause, so an inserted row
            // carries the same key it was looked up by.
            values.put("CO", nz(CO));
            values.put("BRANCH", nz(BRANCH));
            values.put("MODCODE", nz(MODCODE));
            values.put("ParamNo", ParamNo);
            values.put("ParamValue", ParamValue);
            values.put("DTODate", today());
            values.put("DTOTime", now());
            values.put("DTOUser", GENESIS.CURRENT_USERCODE);
            // Success is an upsert result above 0. An exception is recorded in DBERROR and gives
            // false.
            return upsert("SysParams", values, "CO=? AND BRANCH=? AND MODCODE=? AND ParamNo=?",
                    new String[]{nz(CO), nz(BRANCH), nz(MODCODE), String.valueOf(ParamNo)}) > 0;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /** Keeps only the newest row of each CO, BRANCH, MODCODE and ParamNo of the company. */
    public boolean deleteSysParams_Duplicates(String CO) {
        // Example: rows with RECID 3 and 8 share CO "01", branch "", module "SYS" and ParamNo 5.
        // The subquery's MAX gives 8 for that group, so row 3 is deleted. A row alone in its group
        // is its own MAX and survives. CO is bound twice, once for the outer filter and once for
        // the subquery.
        return delete("SysParams", "CO=? AND RECID NOT IN (SELECT MAX(RECID) FROM SysParams WHERE CO=? GROUP BY CO, BRANCH, MODCODE, ParamNo)",
                new String[]{CO, CO});
    }

    //endregion

    //region "Profiles (AppProfile)"

    public List<AppProfile> getAppProfiles(String AppID) {
        try {
            // A failure gives an empty list rather than null, so callers can loop over the result
            // without a check.
            return queryList(AppProfile.class, "SELECT * FROM AppProfile WHERE AppID=? ORDER BY RECID", new String[]{AppID});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** The app's profiles of one client (server code). */
    public List<AppProfile> getAppProfiles(String AppID, String ServerCode) {
        try {
            return queryList(AppProfile.class, "SELECT * FROM AppProfile WHERE AppID=? AND ServerCode=? ORDER BY RECID", new String[]{AppID, ServerCode});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * The app's profile for the client (server code), debtor account and shop code. An empty
     * argument does not filter. Null when none matches.
     */
    public AppProfile getAppProfile(String AppID, String ServerCode, String Account, String S2SCODE) {
        try {
            List<String> args = new ArrayList<>();
            // Each optional filter appends its clause and its argument together, which keeps the ?
            // marks and args in the same order. For example, ServerCode "A1", an empty Account and
            // S2SCODE "X" give "AppID=? AND ServerCode=? AND S2SCODE=?" with three arguments.
            StringBuilder sql = new StringBuilder("SELECT * FROM AppProfile WHERE AppID=?");
            args.add(AppID);
            if (!nz(ServerCode).isEmpty()) { sql.append(" AND ServerCode=?"); args.add(ServerCode); }
            if (!nz(Account).isEmpty()) { sql.append(" AND Account=?"); args.add(Account); }
            if (!nz(S2SCODE).isEmpty()) { sql.append(" AND S2SCODE=?"); args.add(S2SCODE); }
            sql.append(" ORDER BY RECID");
            return queryOne(AppProfile.class, sql.toString(), arr(args));
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    /** Saves a profile keyed by app, client, company and branch. */
    public boolean updateAppProfile(AppProfile profile) {
        // CO and BRANCH are part of the key, so the same app and client in two branches keeps two
        // profile rows.
        return saveRow(profile, "AppProfile", "AppID=? AND ServerCode=? AND CO=? AND BRANCH=?",
                new String[]{nz(profile.AppID), nz(profile.ServerCode), nz(profile.CO), nz(profile.BRANCH)});
    }

    /** Saves a profile over the row with its RecID. */
    public boolean updateAppProfile_ID(AppProfile profile) {
        // A profile that never came from this database has no RecID and is always inserted, even
        // where the keyed updateAppProfile would have replaced an existing row.
        return saveRowByID(profile, "AppProfile");
    }

    public boolean clearAppProfiles() {
        // Called without a condition, unlike the company-scoped clears elsewhere in this class.
        return delete("AppProfile", null, null);
    }

    //endregion

    //region "Triggers (AppTrigger)"

    /** Queues a trigger as given (status, request stamps and all). */
    public boolean createAppTrigger(AppTrigger trigger) {
        // The model's fields are written as they are. Unlike the overload that takes strings,
        // nothing here sets STATUS or the request stamps.
        return insertRow(trigger, "AppTrigger", null);
    }

    public boolean createAppTrigger(String CO, String BRANCH, String TASK, String TASK_ACTION, String TXTP, String DOCNO,
                                    String STOCKCODE, String LINKCODE, String PARAM_1, String PARAM_2, String PARAM_3) {
        // The same queueing with PARAM_4 left empty.
        return createAppTrigger(CO, BRANCH, TASK, TASK_ACTION, TXTP, DOCNO, STOCKCODE, LINKCODE, PARAM_1, PARAM_2, PARAM_3, "");
    }

    /** Queues a new trigger with status 0, stamped now by the current user. */
    public boolean createAppTrigger(String CO, String BRANCH, String TASK, String TASK_ACTION, String TXTP, String DOCNO,
                                    String STOCKCODE, String LINKCODE, String PARAM_1, String PARAM_2, String PARAM_3, String PARAM_4) {
        try {
            ensureOpen();
            ContentValues values = new ContentValues();
            values.put("CO", nz(CO));
            values.put("BRANCH", nz(BRANCH));
            values.put("TASK", nz(TASK));
            values.put("TASK_ACTION", nz(TASK_ACTION));
            values.put("TXTP", nz(TXTP));
            values.put("DOCNO", nz(DOCNO));
            values.put("STOCKCODE", nz(STOCKCODE));
            values.put("LINKCODE", nz(LINKCODE));
            values.put("PARAM_1", nz(PARAM_1));
            values.put("PARAM_2", nz(PARAM_2));
            values.put("PARAM_3", nz(PARAM_3));
            values.put("PARAM_4", nz(PARAM_4));
            values.put("PARAM_5", "");
            // STATUS is stored as the text "0", in the same form as the string statuses that the
            // status queries and resetAppTrigger bind.
            values.put("STATUS", "0");
            values.put("REQ_DATE", today());
            values.put("REQ_TIME", now());
            values.put("REQ_USER", GENESIS.CURRENT_USERCODE);
            // Each call inserts a new row. Nothing checks for an identical pending trigger, so two
            // calls queue the work twice.
            return database.insert("AppTrigger", null, values) > 0;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /** Saves a trigger over its RecID row; a trigger not yet stored is queued. */
    public boolean updateAppTrigger(AppTrigger trigger) {
        // Goes through saveRowByID: a trigger with a live RecID is overwritten in place, and any
        // other trigger is inserted and given its new RECID.
        return saveRowByID(trigger, "AppTrigger");
    }

    /** Triggers with the status, or every trigger for an empty status, newest first. */
    public List<AppTrigger> getAppTriggers_SortByNew(String STATUS) {
        try {
            // An empty status drops the WHERE clause altogether; it does not look for triggers
            // whose status is empty.
            if (nz(STATUS).isEmpty())
                return queryList(AppTrigger.class, "SELECT * FROM AppTrigger ORDER BY RECID DESC", null);
            return queryList(AppTrigger.class, "SELECT * FROM AppTrigger WHERE STATUS=? ORDER BY RECID DESC", new String[]{STATUS});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Puts the triggers with any of the statuses back to status 0 so they run again. */
    public boolean resetAppTrigger(String[] STATUSES) {
        try {
            ensureOpen();
            List<String> args = new ArrayList<>();
            // inClause adds its values to args, and "1=1" gives its text a condition to attach to.
            // When no trigger matches, update returns 0 and the method returns false, so false
            // does not always mean an error.
            String in = inClause("STATUS", STATUSES, args);
            ContentValues values = new ContentValues();
            values.put("STATUS", "0");
            // The result fields are cleared so a trigger that runs again does not show the
            // previous attempt's outcome.
            values.put("RES_DATE", "");
            values.put("RES_TIME", "");
            values.put("RES_USER", "");
            values.put("RES_MSG", "");
            return database.update("AppTrigger", values, "1=1" + in, arr(args)) > 0;
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return false;
    }

    public boolean deleteAppTrigger(String[] STATUSES) {
        List<String> args = new ArrayList<>();
        // Built the same way as in resetAppTrigger, so the same statuses select the same rows for
        // deletion.
        String in = inClause("STATUS", STATUSES, args);
        return delete("AppTrigger", "1=1" + in, arr(args));
    }

    public boolean deleteAppTrigger(int RecID) {
        // The row with this RECID is deleted whatever its status.
        return delete("AppTrigger", "RECID=?", new String[]{String.valueOf(RecID)});
    }

    /** Removes successful triggers (status 9) requested more than days ago. */
    public boolean deleteAppTriggerOldSuccess(int days) {
        // REQ_DATE is compared as text. The cutoff works only while both dates are written year
        // first, and rows with any status other than '9' are kept however old they are.
        return delete("AppTrigger", "STATUS='9' AND REQ_DATE<?", new String[]{daysAgo(days)});
    }

    public boolean clearAppTriggers() {
        return delete("AppTrigger", null, null);
    }

    //endregion

    //region "Logs (AppLogs, APILogs)"

    public boolean createAppLogs(String LOGTYPE, String TITLE, String SUMMARY, String MESSAGE, String PARAM1, String PARAM2) {
        try {
            ensureOpen();
            ContentValues values = new ContentValues();
            values.put("LOGTYPE", nz(LOGTYPE));
            values.put("TITLE", nz(TITLE));
            values.put("SUMMARY", nz(SUMMARY));
            // SUMMARY is written to both SUMMARY and DESCRIPTION, so a reader of either column
            // sees the same text.
            values.put("DESCRIPTION", nz(SUMMARY));
            values.put("MESSAGE", nz(MESSAGE));
            values.put("PARAM1", nz(PARAM1));
            values.put("PARAM2", nz(PARAM2));
            // This stamp is the date that deleteAppLogs_InDays compares, so entries age from the
            // moment they are written.
            values.put("DTODATE", today());
            values.put("DTOTIME", now());
            values.put("DTOUSER", GENESIS.CURRENT_USERCODE);
            return database.insert("AppLogs", null, values) > 0;
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return false;
    }

    public List<AppLogs> searchAppLogs(String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // "1=1" lets likeClause append its text directly. The query is matched against four
            // columns, and RECID DESC puts the newest entries first.
            String sql = "SELECT * FROM AppLogs WHERE 1=1" + likeClause(query, args, "LOGTYPE", "TITLE", "SUMMARY", "MESSAGE")
                    + " ORDER BY RECID DESC";
            return queryPage(AppLogs.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Removes log entries dated more than days ago. */
    public boolean deleteAppLogs_InDays(int days) {
        // Removes rows whose DTODATE sorts before daysAgo(days), using the same year-first text
        // comparison as the trigger cleanup.
        return delete("AppLogs", "DTODATE<?", new String[]{daysAgo(days)});
    }

    /** Removes server call logs dated more than days ago. */
    public boolean deleteAPILogs_InDays(int days) {
        return delete("APILogs", "DTODATE<?", new String[]{daysAgo(days)});
    }

    public boolean clearAppLogs() {
        return delete("AppLogs", null, null);
    }

    //endregion

    //region "Notifications (AppNotifications)"

    /** Notifications of a type (all types when empty), newest first. */
    public List<AppNotifications> searchAppNotifications(String NOTIFY_TYPE, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT * FROM AppNotifications WHERE 1=1");
            // The type filter and its argument are added before likeClause runs, so its ? comes
            // first in both the SQL and args.
            if (!nz(NOTIFY_TYPE).isEmpty()) { sql.append(" AND NOTIFY_TYPE=?"); args.add(NOTIFY_TYPE); }
            sql.append(likeClause(query, args, "TITLE", "BODY"));
            sql.append(" ORDER BY RECID DESC");
            return queryPage(AppNotifications.class, sql.toString(), arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Saves a notification over its RecID row; a new one is stored with today's stamp. */
    public boolean updateAppNotifications(AppNotifications notification) {
        // The stamp is set only when DTODATE is empty. Re-saving a stored notification, for
        // example after marking it seen, keeps its original date and therefore its age for
        // deleteAppNotifications_InDays.
        if (fieldText(notification, "DTODATE").isEmpty()) {
            setFieldText(notification, "DTODATE", today());
            setFieldText(notification, "DTOTIME", now());
        }
        return saveRowByID(notification, "AppNotifications");
    }

    public int totAppNotifications_Unseen() {
        // Because of IFNULL, a NULL SEEN counts as unseen, as does any value other than 'Y', such
        // as 'N' or lower-case 'y'.
        return count("AppNotifications", "IFNULL(SEEN,'')<>'Y'", null);
    }

    /** Removes notifications dated more than days ago. */
    public boolean deleteAppNotifications_InDays(int days) {
        return delete("AppNotifications", "DTODATE<?", new String[]{daysAgo(days)});
    }

    public boolean clearAppNotifications() {
        return delete("AppNotifications", null, null);
    }

    //endregion

    //region "App notes (AppNotes)"

    /** Notes of the app and module with the status, in line order. */
    public List<AppNote> getAppNotes(String AppID, String MODULE, String STATUS) {
        try {
            // All three filters are exact matches, and LINE orders the notes as they are to be
            // read.
            return queryList(AppNote.class, "SELECT * FROM AppNotes WHERE AppID=? AND MODULE=? AND STATUS=? ORDER BY LINE",
                    new String[]{AppID, MODULE, STATUS});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Notes of the app for one version with the status, whatever their module, in line order; the
     * notes shown with an update offer.
     */
    public List<AppNote> getAppNotes_Force(String AppID, String VERSION, String STATUS) {
        try {
            // MODULE is not filtered, so notes from every module of that version come back
            // together.
            return queryList(AppNote.class, "SELECT * FROM AppNotes WHERE AppID=? AND VERSION=? AND STATUS=? ORDER BY LINE",
                    new String[]{AppID, VERSION, STATUS});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Notes of the app (and module and note types when given), newest line first. */
    public List<AppNote> searchAppNotes(String AppID, String MODULE, String[] NOTE_TYPES, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // AppID is bound first, and each optional clause that follows adds its own arguments
            // in the order its ? marks appear.
            StringBuilder sql = new StringBuilder("SELECT * FROM AppNotes WHERE AppID=?");
            args.add(AppID);
            if (!nz(MODULE).isEmpty()) { sql.append(" AND MODULE=?"); args.add(MODULE); }
            sql.append(inClause("NOTE_TYPE", NOTE_TYPES, args));
            sql.append(likeClause(query, args, "NOTES", "VERSION"));
            // RECID DESC breaks ties between notes that share a LINE, so the order stays fixed
            // between pages.
            sql.append(" ORDER BY LINE DESC, RECID DESC");
            return queryPage(AppNote.class, sql.toString(), arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** The highest note line stored for the app, 0 when it has none. */
    public int lastAppNotes_LINE(String AppID) {
        try {
            // The long from queryLong is narrowed to int, which fits any line count a note list
            // can hold.
            return (int) queryLong("SELECT MAX(LINE) FROM AppNotes WHERE AppID=?", new String[]{AppID});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return 0;
    }

    /**
     * Saves a note. isStored true writes over the note's RecID row (a note read from this
     * database); false keys it by app and line, so a note downloaded again replaces its row.
     */
    public boolean updateAppNote(AppNote note, boolean isStored) {
        // isStored alone is not enough: a note flagged as stored but with RecID 0 falls through to
        // the keyed save, so it replaces the row with its app and line instead of being inserted
        // again.
        if (isStored && getRecID(note) > 0) return saveRowByID(note, "AppNotes");
        return saveRow(note, "AppNotes", "AppID=? AND LINE=?", new String[]{fieldText(note, "AppID"), fieldText(note, "LINE")});
    }

    //endregion

    //region "Users (SYSUser, SYSUSERGROUP, access and parameters)"

    /** The active or inactive user of the code whose default company and branch match or are blank. */
    public SysUser getSysUser(String CO, String BRANCH, String USERCODE) {
        try {
            // Example: CO "01" and BRANCH "B2" match a user whose DEFCO is "01" or blank and whose
            // DEFBRANCH is "B2" or blank. IFNULL makes a NULL default count as blank. A user with
            // DEFCO "02" does not match.
            return queryOne(SysUser.class, "SELECT * FROM SYSUser WHERE USERCODE=? AND IFNULL(DEFCO,'') IN (?,'') AND IFNULL(DEFBRANCH,'') IN (?,'') ORDER BY RECID",
                    new String[]{USERCODE, nz(CO), nz(BRANCH)});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    /** The user of the code in any company and branch. */
    public SysUser getSysUser_All(String USERCODE) {
        try {
            return queryOne(SysUser.class, "SELECT * FROM SYSUser WHERE USERCODE=? ORDER BY RECID", new String[]{USERCODE});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    /** The user whose default till is TILLNO. */
    public SysUser getSysUser_ByTill(String TILLNO) {
        try {
            // An empty till returns null at once; otherwise the query would match any user whose
            // DEFTILLNO is stored as "".
            if (nz(TILLNO).isEmpty()) return null;
            return queryOne(SysUser.class, "SELECT * FROM SYSUser WHERE DEFTILLNO=? ORDER BY RECID", new String[]{TILLNO});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    public List<SysUser> getSysUsers() {
        try {
            return queryList(SysUser.class, "SELECT * FROM SYSUser ORDER BY USERCODE", null);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    private String sysUserWhere(String CO, String BRANCH, String[] STATUSES, String query, List<String> args) {
        // CO and BRANCH have to go into args before inClause and likeClause add theirs, because
        // their two ? marks come first in the returned clause.
        args.add(nz(CO));
        args.add(nz(BRANCH));
        return " WHERE IFNULL(DEFCO,'') IN (?,'') AND IFNULL(DEFBRANCH,'') IN (?,'')" + inClause("STATUS", STATUSES, args)
                + likeClause(query, args, "USERCODE", "USERNAME", "EMAIL");
    }

    /** Users of the company and branch, limited to the statuses when given, by user code. */
    public List<SysUser> searchSysUsers(String CO, String BRANCH, String[] STATUSES, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // The where clause and args come back together from sysUserWhere, so the two always
            // line up.
            String sql = "SELECT * FROM SYSUser" + sysUserWhere(CO, BRANCH, STATUSES, query, args) + " ORDER BY USERCODE";
            return queryPage(SysUser.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    public boolean checkSysUser_UserExist(int USERID) {
        // Checks USERID, the numeric id, not USERCODE.
        return count("SYSUser", "USERID=?", new String[]{String.valueOf(USERID)}) > 0;
    }

    /** Saves a user keyed by user code. */
    public boolean updateSysUser(SysUser user) {
        // Keyed by USERCODE alone, so one code is one row across all companies. A code changed on
        // the model writes a different row.
        return saveRow(user, "SYSUser", "USERCODE=?", new String[]{nz(user.USERCODE)});
    }

    public boolean clearSysUser() {
        return delete("SYSUser", null, null);
    }

    public int Total_SysUsers(String CO, String BRANCH) {
        // Uses the same blank-or-equal rule for DEFCO and DEFBRANCH as getSysUser, so the count
        // agrees with searchSysUsers when no status or query is given.
        return count("SYSUser", "IFNULL(DEFCO,'') IN (?,'') AND IFNULL(DEFBRANCH,'') IN (?,'')", new String[]{nz(CO), nz(BRANCH)});
    }

    public int Total_SysUsersAll() {
        return count("SYSUser", "", null);
    }

    /**
     * Writes the company's users (at most limit, matching query and statuses) to a CSV file in
     * GENESIS.EXPORTS_DIR. Result: 0 = "0" or an error code, 1 = message, 2 = file path.
     */
    public SparseArray<String> exportSysUsersToCSV(String CO, String BRANCH, String[] STATUSES, String query, int limit) {
        List<String> args = new ArrayList<>();
        // limitClause runs last, so anything it adds to args follows the WHERE arguments, in the
        // same order as the SQL.
        String sql = "SELECT * FROM SYSUser" + sysUserWhere(CO, BRANCH, STATUSES, query, args) + " ORDER BY USERCODE"
                + limitClause(limit, args);
        // RECID and USERPSWD are listed as skipped, so neither the row key nor the password column
        // goes into the file.
        return exportToCSV("USERS", sql, arr(args), new String[]{"RECID", "USERPSWD"});
    }

    public List<SysUserGroup> getSysUserGroups(String CO) {
        try {
            // Groups are per company with no branch part, ordered by group code.
            return queryList(SysUserGroup.class, "SELECT * FROM SYSUSERGROUP WHERE CO=? ORDER BY USERGROUP", new String[]{CO});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    public SysUserGroup getSysUserGroup(String CO, String USERGROUP) {
        try {
            return queryOne(SysUserGroup.class, "SELECT * FROM SYSUSERGROUP WHERE CO=? AND USERGROUP=? ORDER BY RECID", new String[]{CO, USERGROUP});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    public boolean updateSysUserGroup(SysUserGroup group) {
        // Keyed by company and group code.
        return saveRow(group, "SYSUSERGROUP", "CO=? AND USERGROUP=?", new String[]{nz(group.CO), nz(group.USERGROUP)});
    }

    private boolean insertRows(String table, List<?> rows) {
        // Starts true, and a single failed row turns it false for the whole batch.
        boolean ok = true;
        ensureOpen();
        // One transaction makes the whole list a single commit instead of one per row.
        database.beginTransaction();
        try {
            for (Object row : rows) {
                // A row that fails does not stop the loop, and the transaction is still marked
                // successful, so the rows that did insert are kept.
                if (!insertRow(row, table, null)) ok = false;
            }
            database.setTransactionSuccessful();
        } finally {
            // If insertRow throws, setTransactionSuccessful is skipped, so endTransaction rolls
            // back every row of the batch and the exception reaches the caller.
            database.endTransaction();
        }
        return ok;
    }

    public boolean createSysUserAccess(List<SysAccess> rows) {
        // Rows are inserted, never matched against stored ones, so loading the same list twice
        // doubles it unless clearSysUserAccess runs first.
        return insertRows("SYSUSERACCESS", rows);
    }

    public boolean createSysUserGroupAccess(List<SysAccess> rows) {
        return insertRows("SYSGrpAccess", rows);
    }

    public boolean createSysUserParam(List<SysParameter> rows) {
        return insertRows("SysUserParam", rows);
    }

    public boolean createSysUserGroupParam(List<SysParameter> rows) {
        return insertRows("SYSGRPPARAM", rows);
    }

    public boolean clearSysUserAccess(String CO) {
        // Removes a company's rows in every branch and for every user.
        return delete("SYSUSERACCESS", "CO=?", new String[]{CO});
    }

    public boolean clearSysUserGroupAccess(String CO) {
        return delete("SYSGrpAccess", "CO=?", new String[]{CO});
    }

    public boolean clearSysUserParam(String CO) {
        return delete("SysUserParam", "CO=?", new String[]{CO});
    }

    public boolean clearSysUserGroupParam(String CO) {
        return delete("SYSGRPPARAM", "CO=?", new String[]{CO});
    }

    /** The user's group code in the company, "" when the user is not stored. */
    private String userGroupOf(String CO, String BRANCH, String USERCODE) {
        // The group comes from getSysUser, which follows the same blank-or-equal default company
        // and branch rule. An unknown user gives "", so the group query then matches only rows
        // stored with an empty group.
        SysUser user = getSysUser(CO, BRANCH, USERCODE);
        return user == null ? "" : nz(user.USERGROUP);
    }

    /**
     * AccessNO to AccessValue for the user in a module: the user's group access, with the user's
     * own access rows taking precedence.
     */
    public SparseArray<String> getSysUserAccess(String CO, String BRANCH, String USERCODE, String MODCODE) {
        SparseArray<String> result = new SparseArray<>();
        try {
            ensureOpen();
            // Group rows are read first and the user's own rows second. Because put replaces
            // existing keys, a user row overrides the group's value for the same AccessNO.
            // Example: group 5 = "N" and user 5 = "Y" gives "Y".
            String group = userGroupOf(CO, BRANCH, USERCODE);
            Cursor cursor = database.rawQuery("SELECT AccessNO, AccessValue FROM SYSGrpAccess WHERE CO=? AND USERGROUP=? AND MODCODE=? ORDER BY RECID",
                    new String[]{CO, group, MODCODE});
            while (cursor.moveToNext()) result.put(cursor.getInt(0), cursor.isNull(1) ? "" : cursor.getString(1));
            cursor.close();
            // Only the user's rows are filtered by Branch; group access applies across the
            // company.
            cursor = database.rawQuery("SELECT AccessNO, AccessValue FROM SYSUSERACCESS WHERE CO=? AND Branch=? AND USERCODE=? AND MODCODE=? ORDER BY RECID",
                    new String[]{CO, BRANCH, USERCODE, MODCODE});
            while (cursor.moveToNext()) result.put(cursor.getInt(0), cursor.isNull(1) ? "" : cursor.getString(1));
            cursor.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return result;
    }

    /**
     * paramNO to paramValue for the user in a module: the user's group parameters, with the
     * user's own parameters taking precedence.
     */
    public SparseArray<String> getSysUserParams(String CO, String BRANCH, String USERCODE, String MODCODE) {
        SparseArray<String> result = new SparseArray<>();
        try {
            ensureOpen();
            // Same two-step merge as for access: group parameters first, then the user's own,
            // which override on the same paramNO.
            String group = userGroupOf(CO, BRANCH, USERCODE);
            Cursor cursor = database.rawQuery("SELECT paramNO, paramValue FROM SYSGRPPARAM WHERE CO=? AND USERGROUP=? AND MODCODE=? ORDER BY RECID",
                    new String[]{CO, group, MODCODE});
            while (cursor.moveToNext()) result.put(cursor.getInt(0), cursor.isNull(1) ? "" : cursor.getString(1));
            cursor.close();
            // As with access, the branch filter applies only to the user's own parameters.
            cursor = database.rawQuery("SELECT paramNO, paramValue FROM SysUserParam WHERE CO=? AND Branch=? AND USERCODE=? AND MODCODE=? ORDER BY RECID",
                    new String[]{CO, BRANCH, USERCODE, MODCODE});
            while (cursor.moveToNext()) result.put(cursor.getInt(0), cursor.isNull(1) ? "" : cursor.getString(1));
            cursor.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return result;
    }

    /** The user's own access rows, in a module when given, by access number. */
    public List<SysAccess> searchSysUserAccess(String CO, String BRANCH, String USERCODE, String MODCODE, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // CO, BRANCH and USERCODE are bound first, so they must stay ahead of the optional
            // module and likeClause arguments.
            StringBuilder sql = new StringBuilder("SELECT * FROM SYSUSERACCESS WHERE CO=? AND Branch=? AND USERCODE=?");
            args.add(CO);
            args.add(BRANCH);
            args.add(USERCODE);
            if (!nz(MODCODE).isEmpty()) { sql.append(" AND MODCODE=?"); args.add(MODCODE); }
            sql.append(likeClause(query, args, "AccessName", "AccessNO", "AccessValue"));
            // Ordering by MODCODE first keeps each module's rows together when no module is given.
            sql.append(" ORDER BY MODCODE, AccessNO");
            return queryPage(SysAccess.class, sql.toString(), arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** The user's own parameter rows, in a module when given, by parameter number. */
    public List<SysParameter> searchSysUserParams(String CO, String BRANCH, String USERCODE, String MODCODE, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // Built like searchSysUserAccess, over the parameter table and its columns.
            StringBuilder sql = new StringBuilder("SELECT * FROM SysUserParam WHERE CO=? AND Branch=? AND USERCODE=?");
            args.add(CO);
            args.add(BRANCH);
            args.add(USERCODE);
            if (!nz(MODCODE).isEmpty()) { sql.append(" AND MODCODE=?"); args.add(MODCODE); }
            sql.append(likeClause(query, args, "paramNO", "paramValue"));
            sql.append(" ORDER BY MODCODE, paramNO");
            return queryPage(SysParameter.class, sql.toString(), arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    //endregion

    //region "Modules, branches, codes, taxes, tenders, transaction types"

    public List<SysModule> searchSysModule(String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // Modules are not split by company, so every module row in the store can match.
            String sql = "SELECT * FROM SYSMODULES WHERE 1=1" + likeClause(query, args, "MODCODE", "MODNAME") + " ORDER BY MODCODE";
            return queryPage(SysModule.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    public boolean updateSysModule(SysModule module) {
        // Keyed by MODCODE alone.
        return saveRow(module, "SYSMODULES", "MODCODE=?", new String[]{nz(module.MODCODE)});
    }

    public SysBranch getSysBranch(String CO, String BRANCH) {
        try {
            // Branch codes are per company, so both parts are needed to pick a single branch.
            return queryOne(SysBranch.class, "SELECT * FROM SysBranch WHERE CO=? AND Branch=? ORDER BY RECID", new String[]{CO, BRANCH});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    public List<SysBranch> getSysBranches(String CO) {
        try {
            return queryList(SysBranch.class, "SELECT * FROM SysBranch WHERE CO=? ORDER BY Branch", new String[]{CO});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    public boolean updateSysBranch(SysBranch branch) {
        // Keyed by company and branch code.
        return saveRow(branch, "SysBranch", "CO=? AND Branch=?", new String[]{nz(branch.CO), nz(branch.Branch)});
    }

    public int Total_SysBranches() {
        // Counts branches of every company.
        return count("SysBranch", "", null);
    }

    public int Total_SysBranches(String CO) {
        return count("SysBranch", "CO=?", new String[]{CO});
    }

    public SYSBRSHARE getSysBrShare(String CO, String BRANCH) {
        try {
            // The share settings of one branch, or null when that branch has none.
            return queryOne(SYSBRSHARE.class, "SELECT * FROM SYSBRSHARE WHERE CO=? AND BRANCH=? ORDER BY RECID", new String[]{CO, BRANCH});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    public List<SysCodeMaster> getSysCodeMasters(String CO, String CODETYPE) {
        try {
            // Codes of one type, ordered by code.
            return queryList(SysCodeMaster.class, "SELECT * FROM SysCodeMaster WHERE CO=? AND CODETYPE=? ORDER BY CODE", new String[]{CO, CODETYPE});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    public List<SysTax> getSysTAXes() {
        try {
            // Tax rates have no company column in this query, so every stored rate comes back.
            return queryList(SysTax.class, "SELECT * FROM SysTAX ORDER BY taxCode", null);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    public SysTender getSysTender(String CO, String TENDERCODE) {
        try {
            // A TENDERCODE of null or "" is bound through nz, as in the other lookups that pass
            // their arguments through it.
            return queryOne(SysTender.class, "SELECT * FROM SysTender WHERE CO=? AND TENDERCODE=? ORDER BY RECID", new String[]{CO, nz(TENDERCODE)});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    public SysTxTp getSysTxtp(String MODCODE, String TXTP) {
        try {
            // Transaction types are keyed by module and type, without a company.
            return queryOne(SysTxTp.class, "SELECT * FROM SysTxTp WHERE MODCODE=? AND TXTP=? ORDER BY RECID", new String[]{MODCODE, TXTP});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    public List<SysRabbitMQMaster> searchSysRabbitMQMaster(String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // Matched by name only, ordered by name.
            String sql = "SELECT * FROM SysRabbitMQMaster WHERE 1=1" + likeClause(query, args, "NAME") + " ORDER BY NAME";
            return queryPage(SysRabbitMQMaster.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    public SysRabbitMQMaster getSysRabbitMQMaster_NAME(String NAME) {
        try {
            // The name goes through nz before binding, as in the keyed save
            // updateSysRabbitMQMaster.
            return queryOne(SysRabbitMQMaster.class, "SELECT * FROM SysRabbitMQMaster WHERE NAME=? ORDER BY RECID", new String[]{nz(NAME)});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    //endregion

    //region "Till registration (SysTillReg)"

    /** This device's till registration in the company and branch. */
    public SysTillReg getSysTillReg_Me(String CO, String BRANCH) {
        try {
            // Only the registration whose TillMacID equals GENESIS.DEVICE_ID matches, so other
            // devices of the same branch are never returned here.
            return queryOne(SysTillReg.class, "SELECT * FROM SysTillReg WHERE CO=? AND Branch=? AND TillMacID=? ORDER BY RECID",
                    new String[]{CO, BRANCH, GENESIS.DEVICE_ID});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    /** The registration holding the till number in the company and branch. */
    public SysTillReg getSysTillReg_Till(String CO, String BRANCH, String TILLNO) {
        try {
            // The same empty-argument guard as getSysUser_ByTill, so a blank till number cannot
            // match rows with an empty TillNo.
            if (nz(TILLNO).isEmpty()) return null;
            return queryOne(SysTillReg.class, "SELECT * FROM SysTillReg WHERE CO=? AND Branch=? AND TillNo=? ORDER BY RECID",
                    new String[]{CO, BRANCH, TILLNO});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    /** Saves a device's registration, keyed by company, branch and device id. */
    public boolean updateSysTillReg(SysTillReg reg) {
        // Keyed by device id, not till number, so registering the same device again updates its
        // row while a new device gets one of its own.
        return saveRow(reg, "SysTillReg", "CO=? AND Branch=? AND TillMacID=?", new String[]{nz(reg.CO), nz(reg.Branch), nz(reg.TillMacID)});
    }

    //endregion

    //region "Tills (POSTillMaster, POSTillHistory)"

    public POSTillMaster getPOSTillMaster(String CO, String BRANCH, String TILLNO) {
        try {
            // Reads only the master row, which carries the till's current state.
            return queryOne(POSTillMaster.class, "SELECT * FROM POSTillMaster WHERE CO=? AND Branch=? AND TILLNO=? ORDER BY RECID",
                    new String[]{CO, BRANCH, TILLNO});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    /** The till during one cash-up: the master row while that cash-up is current, else its history row. */
    public POSTillMaster getPOSTillMaster(String CO, String BRANCH, String TILLNO, int CASHUPNO) {
        try {
            String[] args = new String[]{CO, BRANCH, TILLNO, String.valueOf(CASHUPNO)};
            // The master row is tried first because it holds the cash-up in progress; any other
            // cash-up is looked up in the history table. Example: master at CASHUPNO 15 and a
            // request for 14 reads the history row; a request for 15 reads the master.
            POSTillMaster till = queryOne(POSTillMaster.class, "SELECT * FROM POSTillMaster WHERE CO=? AND Branch=? AND TILLNO=? AND CASHUPNO=? ORDER BY RECID", args);
            if (till == null)
                till = queryOne(POSTillMaster.class, "SELECT * FROM POSTillHistory WHERE CO=? AND Branch=? AND TILLNO=? AND CASHUPNO=? ORDER BY RECID", args);
            return till;
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return null;
    }

    /**
     * Saves a till keyed by company, branch and till number. A till in a cash-up (CASHUPNO above
     * 0) also has that cash-up's row in POSTillHistory written.
     */
    public boolean updatePOSTillMaster(POSTillMaster till) {
        // The master row is saved first, and the history write depends on its success.
        boolean saved = saveRow(till, "POSTillMaster", "CO=? AND Branch=? AND TILLNO=?",
                new String[]{nz(till.CO), nz(till.Branch), nz(till.TILLNO)});
        // A CASHUPNO of 0 or less means no cash-up, so only the master row is written.
        if (saved && till.CASHUPNO > 0) {
            try {
                // toValues is given the history table, so only columns that table has are copied
                // from the till. A failure here is swallowed, and the result still reports only
                // the master save.
                upsert("POSTillHistory", toValues(till, "POSTillHistory"), "CO=? AND Branch=? AND TILLNO=? AND CASHUPNO=?",
                        new String[]{nz(till.CO), nz(till.Branch), nz(till.TILLNO), String.valueOf(till.CASHUPNO)});
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }
        return saved;
    }

    private String tillWhere(String CO, String BRANCH, String[] STATUSES, String query, List<String> args) {
        // CO and BRANCH go into args before the status and query arguments, in the order of the ?
        // marks in the returned clause.
        args.add(CO);
        args.add(BRANCH);
        return " WHERE CO=? AND Branch=?" + inClause("STATUS", STATUSES, args) + likeClause(query, args, "TILLNO", "NAME");
    }

    /** Tills of the company and branch, limited to the statuses when given, by till number. */
    public List<POSTillMaster> searchPOSTillMasters(String CO, String BRANCH, String[] STATUSES, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // Casting TILLNO sorts numeric tills as numbers, so "2" comes before "10". Non-numeric
            // till numbers cast to 0 in SQLite and are then ordered by the raw text.
            String sql = "SELECT * FROM POSTillMaster" + tillWhere(CO, BRANCH, STATUSES, query, args) + " ORDER BY CAST(TILLNO AS INTEGER), TILLNO";
            return queryPage(POSTillMaster.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** The cash-ups of one till, newest first. */
    public List<POSTillMaster> searchPOSTillHistories(String CO, String BRANCH, String TILLNO, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            args.add(CO);
            args.add(BRANCH);
            args.add(TILLNO);
            // The three key arguments are added before likeClause adds the search terms, matching
            // the order of the ? marks.
            String sql = "SELECT * FROM POSTillHistory WHERE CO=? AND Branch=? AND TILLNO=?"
                    + likeClause(query, args, "CASHUPNO", "DATEOPEN", "DATECLOSE", "DTOUSER")
                    + " ORDER BY CASHUPNO DESC";
            return queryPage(POSTillMaster.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Tills of the company and branch that no user has as default till, plus USERCODE's own. */
    public List<POSTillMaster> getPOSTillMastersWithNoUser(String CO, String BRANCH, String USERCODE) {
        try {
            // Example: user A's default till is "3" and user B's is "5". Asking for B drops till 3
            // and keeps till 5. IFNULL and the <>'' test keep NULLs out of the NOT IN list,
            // because a single NULL there would make NOT IN match no till at all.
            return queryList(POSTillMaster.class, "SELECT * FROM POSTillMaster WHERE CO=? AND Branch=? AND TILLNO NOT IN "
                            + "(SELECT IFNULL(DEFTILLNO,'') FROM SYSUser WHERE USERCODE<>? AND IFNULL(DEFTILLNO,'')<>'') ORDER BY CAST(TILLNO AS INTEGER), TILLNO",
                    new String[]{CO, BRANCH, nz(USERCODE)});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    public boolean checkTillNoExist(String CO, String BRANCH, String TILLNO) {
        // An exact match on company, branch and till number; "01" and "1" count as different
        // tills.
        return count("POSTillMaster", "CO=? AND Branch=? AND TILLNO=?", new String[]{CO, BRANCH, TILLNO}) > 0;
    }

    /** The highest numeric till number of the company and branch, 0 when there is none. */
    public int LAST_POSTillMaster_TILLNO(String CO, String BRANCH) {
        try {
            // Uses the same cast as the ordering above, so a non-numeric till counts as 0 and
            // cannot raise the maximum.
            return (int) queryLong("SELECT MAX(CAST(TILLNO AS INTEGER)) FROM POSTillMaster WHERE CO=? AND Branch=?", new String[]{CO, BRANCH});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return 0;
    }

    public int Total_POSTillMasters(String CO, String BRANCH) {
        // Counts tills of every status.
        return count("POSTillMaster", "CO=? AND Branch=?", new String[]{CO, BRANCH});
    }

    /** Writes the tills (at most limit) to a CSV file in GENESIS.EXPORTS_DIR; result as for users. */
    public SparseArray<String> exportPOSTillMastersToCSV(String CO, String BRANCH, String[] STATUSES, String query, int limit) {
        List<String> args = new ArrayList<>();
        String sql = "SELECT * FROM POSTillMaster" + tillWhere(CO, BRANCH, STATUSES, query, args) + " ORDER BY CAST(TILLNO AS INTEGER), TILLNO"
                + limitClause(limit, args);
        // Only RECID is skipped; unlike the user export, every other column goes into the file.
        return exportToCSV("TILLMASTERS", sql, arr(args), new String[]{"RECID"});
    }

    /** Writes every column of the query except the skipped ones, with a header row. */
    private SparseArray<String> exportToCSV(String name, String sql, String[] args, String[] skip) {
        try {
            ensureOpen();
            // writeCSV runs only after ensureOpen, and any exception turns into exportFailed's
            // result, so export callers always get a result array instead of an exception.
            return writeCSV(name, sql, args, skip);
        } catch (Exception e) {
            return exportFailed(e);
        }
    }

    //endregion

    //region "Document numbers (SysNumbers)"

    /**
     * Hands out the next number of a series kept per company, branch, series and sub-series: the
     * last one handed out plus 1, and never below START (START 0 starts at 1).
     */
    private synchronized String NextNumber(String CO, String BRANCH, String SERIES, String SUBSERIES, String MODCODE, long START) {
        // synchronized serialises callers that share this hubDB instance, so two of them cannot
        // read the same last number. The transaction makes the read and the write one commit.
        try {
            ensureOpen();
            database.beginTransaction();
            try {
                String[] key = new String[]{nz(CO), nz(BRANCH), nz(SERIES), nz(SUBSERIES)};
                // MAX over the key covers the case where more than one row shares the key; the
                // highest LASTNO decides.
                long last = queryLong("SELECT MAX(LASTNO) FROM SysNumbers WHERE CO=? AND BRANCH=? AND SERIES=? AND SUBSERIES=?", key);
                // Example: last 41 and START 0 give max(42, 1) = 42. With last 0, START 100 gives
                // 100. START 5 when last is already 41 is ignored and 42 is handed out, so a
                // series never goes backwards.
                long next = Math.max(last + 1, Math.max(START, 1));
                ContentValues values = new ContentValues();
                values.put("CO", nz(CO));
                values.put("BRANCH", nz(BRANCH));
                values.put("SERIES", nz(SERIES));
                values.put("SUBSERIES", nz(SUBSERIES));
                // MODCODE is stored but is not part of the key, so every module shares one
                // sequence per series and sub-series.
                values.put("MODCODE", nz(MODCODE));
                values.put("LASTNO", next);
                values.put("DTODATE", today());
                values.put("DTOTIME", now());
                values.put("DTOUSER", GENESIS.CURRENT_USERCODE);
                // A failed write returns "" before setTransactionSuccessful, so endTransaction
                // rolls back the number. Callers must treat "" as no number issued.
                if (upsert("SysNumbers", values, "CO=? AND BRANCH=? AND SERIES=? AND SUBSERIES=?", key) <= 0) return "";
                database.setTransactionSuccessful();
                // The number is returned inside the transaction; the finally block's
                // endTransaction commits it before the caller gets it.
                return String.valueOf(next);
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return "";
    }

    /** Next number of the series (a TXTP or other series code) of the company and branch. */
    public String GenerateDocNo(String CO, String BRANCH, String SERIES, String MODCODE) {
        // SUBSERIES "" gives one sequence per company, branch and series.
        return NextNumber(CO, BRANCH, SERIES, "", MODCODE, 0);
    }

    /** As above; the series starts at START. */
    public String GenerateDocNo(String CO, String BRANCH, String SERIES, String MODCODE, int START) {
        // START only matters while the series is below it, for example when a new series should
        // begin at 1000.
        return NextNumber(CO, BRANCH, SERIES, "", MODCODE, START);
    }

    /**
     * Next number of the series kept per PREFIX (a till number, document prefix or user), or per
     * branch when BRANCHWIDE is "Y". With TILLPREFIX "Y" the number is PREFIX followed by the
     * number padded to six digits.
     */
    public String GenerateDocNo(String CO, String BRANCH, String SERIES, String PREFIX, String TILLPREFIX, String BRANCHWIDE) {
        // With BRANCHWIDE "Y" the sub-series is "", so these numbers share the sequence used by
        // the four-argument GenerateDocNo for the same series. Here MODCODE is stored as "".
        String docNo = NextNumber(CO, BRANCH, SERIES, nz(BRANCHWIDE).equalsIgnoreCase("Y") ? "" : nz(PREFIX), "", 0);
        if (!docNo.isEmpty() && nz(TILLPREFIX).equalsIgnoreCase("Y") && !nz(PREFIX).isEmpty()) {
            // The number is padded, never cut. PREFIX "3" with 42 gives "3000042", and with
            // 1234567 gives "31234567".
            docNo = PREFIX + String.format(Locale.ROOT, "%06d", Long.parseLong(docNo));
        }
        return docNo;
    }

    /**
     * Number of a POS document of type TXTP at a till. Branch parameter 78 "Y" makes POSASL share
     * the POSCSH series and POSART the POSCSR series; parameter 76 "Y" moves cash-type sales with
     * no cash to POSCCS/POSCCR unless the debtor group equals parameter 77. Branch parameters 62
     * (till prefix) and 70 (branch-wide numbering) then pick the series as above.
     */
    public String GenerateDocNo(String CO, String BRANCH, String TXTP, String TILLNO, String DEBGROUPCODE, double CASH) {
        String series = nz(TXTP);
        // GENESIS.BR_Param is shared state read at call time, so the branch parameters must be
        // loaded first. A missing parameter reads as "".
        String p76 = GENESIS.BR_Param.get(76, ""), p77 = GENESIS.BR_Param.get(77, ""), p78 = GENESIS.BR_Param.get(78, "");
        if (nz(p78).equalsIgnoreCase("Y")) {
            // With parameter 78 set, the account sale and the cash sale draw from one sequence,
            // and likewise the two return types below.
            if (series.equalsIgnoreCase("POSCSH") || series.equalsIgnoreCase("POSASL")) series = "POSCSH";
            if (series.equalsIgnoreCase("POSCSR") || series.equalsIgnoreCase("POSART")) series = "POSCSR";
        }
        // These checks test the original TXTP, not series, so their outcome overrides the
        // parameter 78 mapping above.
        if (nz(p76).equalsIgnoreCase("Y")) {
            boolean groupMatch = !nz(p77).isEmpty() && p77.equalsIgnoreCase(nz(DEBGROUPCODE));
            if (TXTP.equalsIgnoreCase("POSCSH")) {
                // The group test comes after the zero-cash test, so a matching debtor group wins.
                // Example: POSCSH with CASH 0 and group "STAFF" equal to parameter 77 stays
                // POSCSH; with any other group it becomes POSCCS.
                if (CASH == 0) series = "POSCCS";
                if (groupMatch) series = "POSCSH";
            }
            // Without a group match POSASL keeps its own series, or POSCSH if parameter 78 already
            // mapped it.
            if (TXTP.equalsIgnoreCase("POSASL") && groupMatch) series = "POSCSH";
            if (TXTP.equalsIgnoreCase("POSCSR")) {
                if (CASH == 0) series = "POSCCR";
                if (groupMatch) series = "POSCSR";
            }
            if (TXTP.equalsIgnoreCase("POSART") && groupMatch) series = "POSCSR";
        }
        // TILLNO becomes PREFIX, and parameters 62 and 70 arrive as TILLPREFIX and BRANCHWIDE.
        // Each till therefore keeps its own sequence unless branch-wide numbering is on.
        return GenerateDocNo(CO, BRANCH, series, TILLNO, GENESIS.BR_Param.get(62, ""), GENESIS.BR_Param.get(70, ""));
    }

    //endregion

    //region "Card devices (SysCardDevices)"

    public List<SysCardDevice> searchSysCardDevice(String CO, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            args.add(CO);
            // CO is bound first, ahead of likeClause's arguments. Ordering by bank keeps each
            // bank's devices together.
            String sql = "SELECT * FROM SysCardDevices WHERE CO=?" + likeClause(query, args, "DEVICEID", "BANKNAME", "ISSUER", "DEFAULTMACID")
                    + " ORDER BY BANKNAME, DEVICEID";
            return queryPage(SysCardDevice.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Saves a card device keyed by company and device id. */
    public boolean updateSysCardDevice(SysCardDevice device) {
        // The keyed save matches by company and device id, so a device read from elsewhere
        // replaces its stored row. updateSysCardDevice_ID matches by RECID instead.
        return saveRow(device, "SysCardDevices", "CO=? AND DEVICEID=?", new String[]{nz(device.CO), nz(device.DEVICEID)});
    }

    /** Saves a card device over its RECID row; a new device is inserted. */
    public boolean updateSysCardDevice_ID(SysCardDevice device) {
        return saveRowByID(device, "SysCardDevices");
    }

    public boolean deleteSysCardDevice(int RECID) {
        // Deletes by RECID only, whatever the company.
        return delete("SysCardDevices", "RECID=?", new String[]{String.valueOf(RECID)});
    }

    //endregion

    //region "Diary (SYSDIARY)"

    /** Diary entries of the company and branch due from FROMDATE to TODATE (yyyy/MM/dd). */
    public List<SYSDIARY> searchSYSDIARY(String CO, String BRANCH, String FROMDATE, String TODATE, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            args.add(CO);
            args.add(BRANCH);
            args.add(FROMDATE);
            args.add(TODATE);
            // Both ends of the range are inclusive and compared as text, which orders correctly
            // because the dates are written year first.
            String sql = "SELECT * FROM SYSDIARY WHERE CO=? AND BRANCH=? AND DUEDATE>=? AND DUEDATE<=?"
                    + likeClause(query, args, "TITLE", "NOTEPAD", "ACCOUNT") + " ORDER BY DUEDATE, RECID";
            return queryPage(SYSDIARY.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Saves a diary entry over its RECID row; a new entry is inserted. */
    public boolean updateSYSDIARY(SYSDIARY diary) {
        // Entries are saved by RecID only; two entries with the same content and date stay
        // separate rows.
        return saveRowByID(diary, "SYSDIARY");
    }

    public boolean deleteSYSDIARY(int RECID) {
        return delete("SYSDIARY", "RECID=?", new String[]{String.valueOf(RECID)});
    }

    //endregion

    //region "Audit, stock enquiries"

    public boolean createSysAudit(SysAudit audit) {
        try {
            ensureOpen();
            ContentValues stamp = new ContentValues();
            // The stamp carries date, time, user and device only for the columns SysAudit actually
            // has, and is passed to insertRow together with the audit row.
            putIfColumn(stamp, "SysAudit", "DTODate", today());
            putIfColumn(stamp, "SysAudit", "DTOTime", now());
            putIfColumn(stamp, "SysAudit", "DTOUser", GENESIS.CURRENT_USERCODE);
            putIfColumn(stamp, "SysAudit", "DTOMacID", GENESIS.DEVICE_ID);
            // Audits are always inserted; nothing here updates a stored audit.
            return insertRow(audit, "SysAudit", stamp);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return false;
    }

    /** Saves a stock enquiry over its RecID row; a new enquiry is inserted. */
    public boolean updateSTKEnquiryHistory(STKEnquiryHistory enquiry) {
        return saveRowByID(enquiry, "STKEnquiryHistory");
    }

    //endregion

    //region "Blue Label (vouchers, transaction types, sales logs)"

    /** Manufacturers of the stored voucher products. */
    public List<BlueLabelManufacturer> searchBlueLabelManufacturer(String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // Example: code "V1" on rows named "Alpha" and "Alpha Ltd" comes back once, with MAX
            // picking "Alpha Ltd". The aliases CODE and NAME fill the model fields of those names,
            // and ORDER BY NAME sorts on the alias.
            String sql = "SELECT MANUFACTURER_CODE AS CODE, MAX(MANUFACTURER_NAME) AS NAME FROM BlueLabelVoucher WHERE 1=1"
                    + likeClause(query, args, "MANUFACTURER_CODE", "MANUFACTURER_NAME")
                    + " GROUP BY MANUFACTURER_CODE ORDER BY NAME";
            return queryPage(BlueLabelManufacturer.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return new ArrayList<>();
    }

    /** Categories of a manufacturer's stored voucher products. */
    public List<BlueLabelCategory> searchBlueLabelCategory(String MANUFACTURER_CODE) {
        try {
            // The same grouping per category, limited to one manufacturer. MAX chooses one name
            // when the rows of a category disagree.
            return queryList(BlueLabelCategory.class, "SELECT CATEGORY_CODE, MAX(CATEGORY_NAME) AS CATEGORY_NAME FROM BlueLabelVoucher WHERE MANUFACTURER_CODE=? "
                    + "GROUP BY CATEGORY_CODE ORDER BY CATEGORY_CODE", new String[]{nz(MANUFACTURER_CODE)});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Voucher products of a manufacturer and category, by value. */
    public List<BlueLabelVoucher> searchBlueLabelVoucher(String MANUFACTURER_CODE, String CATEGORY_CODE, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            args.add(nz(MANUFACTURER_CODE));
            args.add(nz(CATEGORY_CODE));
            String sql = "SELECT * FROM BlueLabelVoucher WHERE MANUFACTURER_CODE=? AND CATEGORY_CODE=?"
                    + likeClause(query, args, "DESCRIPTION", "PRODUCT_CODE", "VALUE") + " ORDER BY CAST(VALUE AS REAL), DESCRIPTION";
            return queryPage(BlueLabelVoucher.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return new ArrayList<>();
    }

    public List<BlueLabelTransType> searchBlueLabelType(String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // Matched by code or name, and ordered by name.
            String sql = "SELECT * FROM BlueLabelTransType WHERE 1=1" + likeClause(query, args, "CODE", "NAME") + " ORDER BY NAME";
            return queryPage(BlueLabelTransType.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return new ArrayList<>();
    }

    /** Voucher sales of one document. */
    public List<BlueStock> getBlueStocks(String CO, String BRANCH, String TXTP, String DOCNO) {
        try {
            // All voucher sales of one document, in the order they were stored.
            return queryList(BlueStock.class, "SELECT * FROM BlueStock WHERE CO=? AND BRANCH=? AND TXTP=? AND DOCNO=? ORDER BY RECID",
                    new String[]{CO, BRANCH, TXTP, DOCNO});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Electricity sales of one document. */
    public List<BlueMeterStock> getBlueMeterStocks(String CO, String BRANCH, String TXTP, String DOCNO) {
        try {
            return queryList(BlueMeterStock.class, "SELECT * FROM BlueMeterStock WHERE CO=? AND BRANCH=? AND TXTP=? AND DOCNO=? ORDER BY RECID",
                    new String[]{CO, BRANCH, TXTP, DOCNO});
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    public List<BlueStock> searchBlueStocks(String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // Searches every company and branch, newest first.
            String sql = "SELECT * FROM BlueStock WHERE 1=1" + likeClause(query, args, "TransRef", "Reference", "DOCNO") + " ORDER BY RECID DESC";
            return queryPage(BlueStock.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Voucher sales dated within the last days. */
    public List<BlueStock> searchBlueStocks_InDays(int days, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // The cutoff date is added before likeClause's arguments because DTODATE>=? is the
            // first ? in the SQL. Rows dated on the cutoff day are included.
            args.add(daysAgo(days));
            String sql = "SELECT * FROM BlueStock WHERE DTODATE>=?" + likeClause(query, args, "TransRef", "Reference", "DOCNO") + " ORDER BY RECID DESC";
            return queryPage(BlueStock.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Electricity sales dated within the last days. */
    public List<BlueMeterStock> searchBlueMeterStocks_InDays(int days, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            args.add(daysAgo(days));
            // Same cutoff as for voucher sales, but the search covers only TransRef and DOCNO.
            String sql = "SELECT * FROM BlueMeterStock WHERE DTODATE>=?" + likeClause(query, args, "TransRef", "DOCNO") + " ORDER BY RECID DESC";
            return queryPage(BlueMeterStock.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Saves a voucher sale over its RecID row; a new one is inserted. */
    public boolean updateBlueStock_ID(BlueStock stock) {
        // Like the other _ID saves: a sale with a live RecID is overwritten, and any other is
        // inserted and given its new RECID.
        return saveRowByID(stock, "BlueStock");
    }

    public boolean updateBlueMeterStock_ID(BlueMeterStock stock) {
        return saveRowByID(stock, "BlueMeterStock");
    }

    public boolean deleteBlueStock(int RecID) {
        // Deletes one voucher sale row by RECID.
        return delete("BlueStock", "RECID=?", new String[]{String.valueOf(RecID)});
    }

    public boolean deleteBlueMeterStock(int RecID) {
        return delete("BlueMeterStock", "RECID=?", new String[]{String.valueOf(RecID)});
    }

    //endregion

    //region "Server import and settings lists: branches, codes, taxes, tenders, transaction types, parameters, RabbitMQ"

    /** The company's branches matching query, by branch code. */
    public List<SysBranch> searchSysBranches(String CO, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            args.add(nz(CO));
            // CO goes in first so its ? precedes the search terms.
            String sql = "SELECT * FROM SysBranch WHERE CO=?" + likeClause(query, args, "Branch", "BRName", "ShortName", "BREmail", "BRTel")
                    + " ORDER BY Branch";
            return queryPage(SysBranch.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Writes the company's branches (at most limit, matching query) to a CSV file; result as for users. */
    public SparseArray<String> exportSysBranchesToCSV(String CO, String query, int limit) {
        List<String> args = new ArrayList<>();
        args.add(nz(CO));
        // The same filter as searchSysBranches, with limitClause last so its arguments follow.
        String sql = "SELECT * FROM SysBranch WHERE CO=?" + likeClause(query, args, "Branch", "BRName", "ShortName", "BREmail", "BRTel")
                + " ORDER BY Branch" + limitClause(limit, args);
        return exportToCSV("BRANCHES", sql, arr(args), new String[]{"RECID"});
    }

    /** Removes the company's branches and their share settings. */
    public boolean clearSysBranches(String CO) {
        boolean a = delete("SysBranch", "CO=?", new String[]{nz(CO)});
        // Both deletes always run. true when either reports success, as in clearAppParams.
        boolean b = delete("SYSBRSHARE", "CO=?", new String[]{nz(CO)});
        return a || b;
    }

    /** Saves a branch's share settings keyed by company and branch. */
    public boolean updateSysBrShare(SYSBRSHARE share) {
        return saveRow(share, "SYSBRSHARE", "CO=? AND BRANCH=?", new String[]{nz(share.CO), nz(share.BRANCH)});
    }

    /** The code types the company has codes for, in order. */
    public List<String> getSysCodeMasterTypes(String CO) {
        List<String> list = new ArrayList<>();
        try {
            ensureOpen();
            // DISTINCT gives each type once, and the IFNULL test leaves out rows whose type is
            // empty or NULL.
            Cursor cursor = database.rawQuery("SELECT DISTINCT CODETYPE FROM SysCodeMaster WHERE CO=? AND IFNULL(CODETYPE,'')<>'' ORDER BY CODETYPE",
                    new String[]{nz(CO)});
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return list;
    }

    /** The company's codes of one type matching query, by code. */
    public List<SysCodeMaster> searchSysCodeMasters(String CO, String CODETYPE, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            args.add(nz(CO));
            args.add(nz(CODETYPE));
            // CO and CODETYPE are bound in this order before the search terms.
            String sql = "SELECT * FROM SysCodeMaster WHERE CO=? AND CODETYPE=?" + likeClause(query, args, "CODE", "DESCRIPTION")
                    + " ORDER BY CODE";
            return queryPage(SysCodeMaster.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Saves a code keyed by company, type and code. */
    public boolean updateSysCodeMaster(SysCodeMaster code) {
        // Keyed by company, type and code, so the same code under two types stays two rows.
        return saveRow(code, "SysCodeMaster", "CO=? AND CODETYPE=? AND CODE=?",
                new String[]{nz(code.CO), nz(code.CODETYPE), nz(code.CODE)});
    }

    /** Removes the company's codes of one type. */
    public boolean clearSysCodeMasters(String CO, String CODETYPE) {
        // Only the one type is removed; the company's other code types stay.
        return delete("SysCodeMaster", "CO=? AND CODETYPE=?", new String[]{nz(CO), nz(CODETYPE)});
    }

    /** Saves a tax rate keyed by its tax code. */
    public boolean updateSysTAX(SysTax tax) {
        // Keyed by taxCode alone, matching getSysTAXes, which lists rates without a company.
        return saveRow(tax, "SysTAX", "taxCode=?", new String[]{nz(tax.taxCode)});
    }

    public boolean clearSysTAXes() {
        // "1=1" as the condition removes every rate.
        return delete("SysTAX", "1=1", null);
    }

    /** The company's tender types matching query, in display order. */
    public List<SysTender> searchSysTenders(String CO, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            args.add(nz(CO));
            String sql = "SELECT * FROM SysTender WHERE CO=?" + likeClause(query, args, "TENDERCODE", "TENDERDESC", "TENDERFORM")
                    + " ORDER BY DISPLAYSEQ, TENDERCODE";
            return queryPage(SysTender.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** Saves a tender type keyed by company and tender code. */
    public boolean updateSysTender(SysTender tender) {
        // Keyed by company and tender code, as used by getSysTender.
        return saveRow(tender, "SysTender", "CO=? AND TENDERCODE=?", new String[]{nz(tender.CO), nz(tender.TENDERCODE)});
    }

    public boolean clearSysTenders(String CO) {
        return delete("SysTender", "CO=?", new String[]{nz(CO)});
    }

    /** Saves a transaction type keyed by module and type. */
    public boolean updateSysTxTp(SysTxTp txtp) {
        // Keyed by module and type, as used by getSysTxtp.
        return saveRow(txtp, "SysTxTp", "MODCODE=? AND TXTP=?", new String[]{nz(txtp.MODCODE), nz(txtp.TXTP)});
    }

    public boolean clearSysTxTps() {
        // "1=1" removes every transaction type of every module.
        return delete("SysTxTp", "1=1", null);
    }

    /** Saves a RabbitMQ master keyed by its name. */
    public boolean updateSysRabbitMQMaster(SysRabbitMQMaster master) {
        // Keyed by NAME, as used by getSysRabbitMQMaster_NAME.
        return saveRow(master, "SysRabbitMQMaster", "NAME=?", new String[]{nz(master.NAME)});
    }

    public boolean updateBlueLabelVoucher(BlueLabelVoucher voucher) {
        // A voucher is identified by manufacturer, category and product, so the same product code
        // under two categories is kept twice.
        return saveRow(voucher, "BlueLabelVoucher", "MANUFACTURER_CODE=? AND CATEGORY_CODE=? AND PRODUCT_CODE=?",
                new String[]{nz(voucher.MANUFACTURER_CODE), nz(voucher.CATEGORY_CODE), nz(voucher.PRODUCT_CODE)});
    }

    public boolean updateBlueLabelTransType(BlueLabelTransType type) {
        // Keyed by CODE alone.
        return saveRow(type, "BlueLabelTransType", "CODE=?", new String[]{nz(type.CODE)});
    }

    /**
     * One level of system parameters (company level: empty branch and module; branch level:
     * empty module; or a module of the branch) matching query, by parameter number.
     */
    public List<SysParameter> searchSysParams(String CO, String BRANCH, String MODCODE, String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            args.add(nz(CO));
            args.add(nz(BRANCH));
            args.add(nz(MODCODE));
            // The three level arguments are bound in the order of the ? marks, ahead of the search
            // terms, and pass through nz as getSysParams does.
            String sql = "SELECT * FROM SysParams WHERE CO=? AND BRANCH=? AND MODCODE=?" + likeClause(query, args, "ParamNo", "ParamName", "ParamValue")
                    + " ORDER BY ParamNo";
            return queryPage(SysParameter.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    /** The modules the branch has parameters for, in order. */
    public List<String> getSysParamModules(String CO, String BRANCH) {
        List<String> list = new ArrayList<>();
        try {
            ensureOpen();
            // Lists only module-level parameters. Company and branch rows have an empty MODCODE
            // and are left out by the IFNULL test.
            Cursor cursor = database.rawQuery("SELECT DISTINCT MODCODE FROM SysParams WHERE CO=? AND BRANCH=? AND IFNULL(MODCODE,'')<>'' ORDER BY MODCODE",
                    new String[]{nz(CO), nz(BRANCH)});
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return list;
    }

    /** Every prepaid-electricity sale kept on the device matching query, newest first. */
    public List<BlueMeterStock> searchBlueMeterStocks(String query, int page, int page_max) {
        try {
            List<String> args = new ArrayList<>();
            // "1=1" lets likeClause append its text. The search spans every company and branch,
            // newest first.
            String sql = "SELECT * FROM BlueMeterStock WHERE 1=1" + likeClause(query, args, "TransRef", "DOCNO") + " ORDER BY RECID DESC";
            return queryPage(BlueMeterStock.class, sql, arr(args), page, page_max);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return new ArrayList<>();
    }

    //endregion
}
