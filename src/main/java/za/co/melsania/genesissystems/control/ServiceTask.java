/*
 * Moves data between the device's local SQLite stores and the server in both directions, and also
 * pushes the audit trail one way. RunLocalTrigger walks the queued AppTrigger rows. Tables builds
 * the JSON table list for each one, either through the typed database getters or through the
 * generic LocalTables and ReadRows reader, and Finish records the outcome. RunServerTrigger
 * fetches the server's list and hands each entry to ServerTriggerTask, which branches to
 * DeleteLocal, to queuing a new AppTrigger, or to SaveServerRows and SaveRow, and then reports the
 * status back. UploadSysAudit works on its own. The only state kept between calls is REFRESH, and
 * nothing in this class clears it.
 */
package za.co.melsania.genesissystems.control;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.google.common.collect.ListMultimap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.AppParam;
import za.co.melsania.genesissystems.model.AppTrigger;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.POSVoucher;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.STKQuickScan;
import za.co.melsania.genesissystems.model.SYSDIARY;
import za.co.melsania.genesissystems.model.ServerTrigger;
import za.co.melsania.genesissystems.model.SysBranch;
import za.co.melsania.genesissystems.model.SysCardDevice;
import za.co.melsania.genesissystems.model.SysTillReg;
import za.co.melsania.genesissystems.model.SysUser;

/**
 * The device's side of the sync with the company server, run by the workers, TriggerService and
 * the trigger screen.
 * <p>
 * Local triggers (AppTrigger) queue what the device has to send: TASK names the data, TASK_ACTION
 * is "UPLOAD" (a document), "UPDATE" (a master row) or "DELETE"/"REMOVE"; the other columns carry
 * its keys as each caller of hubDB.createAppTrigger writes them. RunLocalTrigger sends the
 * waiting ones (STATUS "0"), oldest first, to {server}V2/TRIGGER-UPLOAD as
 * {TRIGGER, TABLES: [{TABLE, MODE, KEYS, ROWS}]} (see ServerSTKConnection) and marks each: "9"
 * done, "2" refused by the server, "5" not sendable (its data is gone from the device or the task
 * is unknown). When the server can't be reached the trigger stays "0" for the next run.
 * <p>
 * Server triggers (ServerTrigger, the server's DEVICETRIGGERS for this device) tell the device to
 * take a change: "UPDATE" stores the rows the server gives for the trigger, "DELETE"/"REMOVE"
 * removes the local rows, "UPLOAD" queues the named document to be sent again. Each one is
 * answered with its status ("9" or "2") so the server does not send it again. REFRESH is set once
 * one has changed local data, so the screens can reload.
 */
public class ServiceTask {

    /**
     * Written to AppTrigger.STATUS and sent back as a server trigger's status. RunLocalTrigger
     * only asks the hub for STATUS_WAITING rows, so once a trigger gets any other value it is not
     * picked up again.
     */
    public static final String STATUS_WAITING = "0", STATUS_FAILED = "2", STATUS_NOT_SENDABLE = "5", STATUS_DONE = "9";

    /**
     * Set by ServerTriggerTask whenever a server trigger ends as STATUS_DONE. That includes an
     * UPLOAD that only queued a local trigger. It is never reset here, so once true it stays true
     * for this instance.
     */
    public boolean REFRESH = false;

    /**
     * Used to build the database helpers and to find database files by name in LocalTables and
     * UploadSysAudit.
     */
    private final Context context;
    /**
     * One connection object is shared by every request this instance makes, both the local uploads
     * and the server trigger calls.
     */
    private final ServerSTKConnection server = new ServerSTKConnection();
    /**
     * Serialises whole AppTrigger and ServerTrigger objects into request bodies, and maps server
     * rows straight onto SysBranch and SysTillReg by field name.
     */
    private final Gson gson = new Gson();

    public ServiceTask(Context context) {
        this.context = context;
    }

    /**
     * Turns null into an empty string so that comparisons and toUpperCase on optional trigger
     * columns cannot throw. As a result, a null key and an empty column count as equal:
     * nz(null).equals(nz("")) is true.
     */
    private static String nz(String value) {
        return value == null ? "" : value;
    }

    /** Thrown when the data a trigger names is no longer on the device. */
    private static class MissingData extends Exception {
        /**
         * Its message becomes the trigger's RES_MSG through the catch in RunLocalTrigger, so each
         * message names the missing item for whoever reads the trigger list.
         */
        MissingData(String message) {
            super(message);
        }
    }

    //region "Local triggers"

    /** Sends every waiting local trigger, oldest first, and marks it done or failed. */
    public void RunLocalTrigger() {
        // All three helpers stay open for the whole run so that Tables and Finish can share them
        // across every trigger. They are closed together in the finally, even when a trigger
        // throws out of the loop.
        hubDB hub = new hubDB(context);
        stockDB stk = new stockDB(context);
        documentDB doc = new documentDB(context);
        try {
            // The getter returns the newest first, and reversing the list sends triggers in the
            // order they were queued. Because the loop stops at the first unreachable send, the
            // later triggers keep their place behind it.
            List<AppTrigger> triggers = hub.getAppTriggers_SortByNew(STATUS_WAITING);
            Collections.reverse(triggers);
            for (AppTrigger trigger : triggers) {
                JsonArray tables;
                // Any exception while reading local data, whether MissingData or a database error,
                // marks only this trigger as not sendable, with the exception message, and the
                // loop moves on to the next trigger.
                try {
                    tables = Tables(trigger, hub, stk, doc);
                } catch (Exception e) {
                    e.fillInStackTrace();
                    Finish(hub, trigger, STATUS_NOT_SENDABLE, e.getMessage());
                    continue;
                }
                // Null comes only from the default branch of Tables, meaning a TASK value this
                // device has no sender for.
                if (tables == null) {
                    Finish(hub, trigger, STATUS_NOT_SENDABLE, "Unknown Task " + trigger.TASK + "/" + trigger.TASK_ACTION);
                    continue;
                }

                // The trigger travels as a JSON tree beside its tables, so the server receives its
                // keys, task and action as well as the rows.
                JsonObject body = new JsonObject();
                body.add("TRIGGER", gson.toJsonTree(trigger));
                body.add("TABLES", tables);
                JsonObject json = server.HttpRequestJsonObject(ServerSTKConnection.ServerPath("TRIGGER-UPLOAD"),
                        ServerSTKConnection.Params(), body.toString());
                // Result splits the reply into a code at index 0 and a message at index 1. The
                // branches below compare only the code.
                SparseArray<String> result = ServerSTKConnection.Result(json);
                String code = result.get(0), message = result.get(1);

                // Code "0" is success. A blank message is stored as "Done" so the trigger list
                // always shows a result text.
                if (code.equals("0")) {
                    Finish(hub, trigger, STATUS_DONE, message.isEmpty() ? "Done" : message);
                } else if (code.equals("X-NULL") || code.startsWith("13.")) {
                    // No answer from the server: the trigger waits for the next run, and so do the
                    // ones after it.
                    trigger.RES_MSG = Utils.WrapText(message, 250);
                    // Only RES_MSG changes here. STATUS stays waiting, so this trigger is sent
                    // again on the next run. The break means no later trigger is tried in this
                    // run, which keeps the queue order.
                    hub.updateAppTrigger(trigger);
                    Log.e(GENESIS.TAG, "Trigger Upload Stopped: " + message);
                    break;
                } else {
                    // Any other code is the server refusing the data. The trigger becomes
                    // STATUS_FAILED and drops out of the waiting list, so it is not retried on its
                    // own.
                    Finish(hub, trigger, STATUS_FAILED, message);
                }
            }
        } finally {
            hub.close();
            stk.close();
            doc.close();
        }
    }

    /**
     * Stamps the outcome with the current date, time and user, then writes the whole trigger back.
     * The message is passed through Utils.WrapText with 250, and a null message is stored as empty
     * rather than null.
     */
    private void Finish(hubDB hub, AppTrigger trigger, String status, String message) {
        trigger.STATUS = status;
        trigger.RES_DATE = GENESIS.dateFormat.format(new Date());
        trigger.RES_TIME = GENESIS.timeFormat.format(new Date());
        trigger.RES_USER = GENESIS.CURRENT_USERCODE;
        trigger.RES_MSG = Utils.WrapText(nz(message), 250);
        hub.updateAppTrigger(trigger);
    }

    /**
     * Case-insensitive, so "Delete", "REMOVE" and "remove" all count. Callers pass values that
     * have already gone through nz, so action is never null here.
     */
    private static boolean IsDelete(String action) {
        return action.equalsIgnoreCase("DELETE") || action.equalsIgnoreCase("REMOVE");
    }

    /** The tables a local trigger sends; null for a task this device does not send. */
    private JsonArray Tables(AppTrigger t, hubDB hub, stockDB stk, documentDB doc) throws Exception {
        // The task is upper-cased so that stored case does not matter in the switch. Only branches
        // that pass mode follow the action. Branches that name a fixed mode, such as STKDOC or the
        // LocalTables documents, send their data with that mode whatever TASK_ACTION says.
        String task = nz(t.TASK).toUpperCase(), action = nz(t.TASK_ACTION);
        boolean delete = IsDelete(action);
        String mode = delete ? ServerSTKConnection.DELETE : ServerSTKConnection.REPLACE;
        JsonArray tables = new JsonArray();
        JsonObject keys;

        switch (task) {
            case "STKDOC": {
                // Both tables share the same four keys, so the server can match the header and its
                // detail lines together. DOCNO is stored as text and parsed to a long for the
                // document lookups.
                keys = ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "TxTp", t.TXTP, "DocNo", t.DOCNO);
                STKDocHdr header = doc.getSTKDocHdr(t.CO, t.BRANCH, t.TXTP, Utils.String2Long(t.DOCNO));
                // Only the header is required. An empty detail list is still sent with REPLACE,
                // carrying zero rows.
                if (header == null) throw new MissingData("Stock Document " + t.TXTP + " " + t.DOCNO + " Not Found!");
                tables.add(ServerSTKConnection.Table("STKDocHdr", ServerSTKConnection.REPLACE, keys, ServerSTKConnection.Rows(header)));
                tables.add(ServerSTKConnection.Table("STKDocDet", ServerSTKConnection.REPLACE, keys,
                        ServerSTKConnection.Rows(doc.getSTKDocDets(t.CO, t.BRANCH, t.TXTP, Utils.String2Long(t.DOCNO)))));
                return tables;
            }
            case "SALES":
                // DocumentTables puts the header table first because LocalTables insists that its
                // first table has rows. The rest are the document's line tables.
                return DocumentTables(t, documentDB.DB_NAME, "DOCHeader", "DOCDetails", "DOCImports", "DOCPayments", "DOCSerials", "DOCSizes");
            case "PARKSALES":
                return DocumentTables(t, documentDB.DB_NAME, "ParkDOCHeader", "ParkDOCDetails", "ParkDOCImports", "ParkDOCSerials", "ParkDOCSizes");
            case "ORDERS":
                return DocumentTables(t, documentDB.DB_NAME, "ORDHeader", "ORDDetails", "ORDImports", "ORDSerials", "ORDSizes");
            case "STKGRV": {
                // These key names differ from the sales documents ("Branch", "GRVNO") because
                // LocalTables turns each key name into a column in the WHERE clause, so they must
                // match the GRV tables' columns.
                keys = ServerSTKConnection.Keys("CO", t.CO, "Branch", t.BRANCH, "TXTP", t.TXTP, "GRVNO", t.DOCNO);
                return LocalTables(documentDB.DB_NAME, keys, "STKGRVHEAD", "STKGRVDETL", "STKGRVDAvgCosts", "STKGRVDPrice",
                        "STKGRVHCHG", "STKGRVDDISC", "STKGLOG");
            }
            case "PURORD": {
                keys = ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "ORDERNO", t.DOCNO);
                return LocalTables(documentDB.DB_NAME, keys, "PURORDHDR", "PURORDDET");
            }
            case "GL": {
                // The GL trace number travels in PARAM_2, not in DOCNO, and branch is matched on
                // the SourceBranch column.
                keys = ServerSTKConnection.Keys("CO", t.CO, "SourceBranch", t.BRANCH, "GLTrace", t.PARAM_2);
                return LocalTables(documentDB.DB_NAME, keys, "GLGAccTxans");
            }
            case "VIPDOCS": {
                keys = ServerSTKConnection.Keys("CO", t.CO, "SourceBranch", t.BRANCH, "TxTp", t.TXTP, "DocNo", t.DOCNO);
                return LocalTables(documentDB.DB_NAME, keys, "POSVIPDocs");
            }
            case "VIP": {
                keys = ServerSTKConnection.Keys("CO", t.CO, "VIPNo", t.DOCNO);
                // VIP rows are read from a separate database file, account.db, rather than the
                // document database.
                return LocalTables("account.db", keys, "VIPMaster");
            }
            case "POSVOUCHER": {
                // The voucher is looked up by company, branch and number, but the keys sent carry
                // only company and voucher number, and the row is merged rather than replaced.
                keys = ServerSTKConnection.Keys("CO", t.CO, "VOUCHERNO", t.DOCNO);
                POSVoucher voucher = doc.getPOSVoucher(t.CO, t.BRANCH, t.DOCNO);
                if (voucher == null) throw new MissingData("Voucher " + t.DOCNO + " Not Found!");
                tables.add(ServerSTKConnection.Table("POSVoucher", ServerSTKConnection.MERGE, keys, ServerSTKConnection.Rows(voucher)));
                return tables;
            }
            case "STKMST":
            case "NEWSTKMST": {
                keys = ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "STOCKCODE", t.STOCKCODE, "LINKCODE", t.LINKCODE);
                // A deleted item sends four DELETE tables with no rows. All four share the same
                // item keys, so prices, barcodes and alternative codes go along with the master
                // row.
                if (delete) {
                    for (String table : new String[]{"STKMaster", "STKPrice", "STKAltBarcodes", "STKAltStockCodes"}) {
                        tables.add(ServerSTKConnection.Table(table, ServerSTKConnection.DELETE, keys, null));
                    }
                    return tables;
                }
                List<STKMaster> stocks = new ArrayList<>();
                // PARAM_2 "Y" sends the whole family returned by getSTKMasters_Family for the
                // stock code. Otherwise only the one item with the given link code is sent. Either
                // way, an empty result is reported as missing.
                if (nz(t.PARAM_2).equalsIgnoreCase("Y")) {
                    stocks.addAll(stk.getSTKMasters_Family(t.CO, t.BRANCH, t.STOCKCODE));
                } else {
                    STKMaster stock = stk.getSTKMaster(t.CO, t.BRANCH, t.STOCKCODE, t.LINKCODE);
                    if (stock != null) stocks.add(stock);
                }
                if (stocks.isEmpty()) throw new MissingData("Stock " + t.STOCKCODE + " Not Found!");
                tables.add(ServerSTKConnection.Table("STKMaster", ServerSTKConnection.MERGE, keys, ServerSTKConnection.Rows(stocks)));
                if (task.equals("NEWSTKMST")) {
                    // A new item takes its prices, barcodes and balances along.
                    for (STKMaster stock : stocks) {
                        JsonObject item = ServerSTKConnection.Keys("CO", stock.CO, "BRANCH", stock.BRANCH, "STOCKCODE", stock.STOCKCODE, "LINKCODE", stock.LINKCODE);
                        tables.add(ServerSTKConnection.Table("STKPrice", ServerSTKConnection.REPLACE, item,
                                ServerSTKConnection.Rows(stk.getSTKPrices(stock.CO, stock.BRANCH, stock.STOCKCODE, stock.LINKCODE))));
                        tables.add(ServerSTKConnection.Table("STKAltBarcodes", ServerSTKConnection.REPLACE, item,
                                ServerSTKConnection.Rows(stk.getSTKAltBarcodes(stock.CO, stock.BRANCH, stock.STOCKCODE, stock.LINKCODE))));
                    }
                    tables.add(ServerSTKConnection.Table("STKBalance", ServerSTKConnection.REPLACE,
                            ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "STOCKCODE", t.STOCKCODE),
                            ServerSTKConnection.Rows(stk.getSTKBalances(t.CO, t.BRANCH, t.STOCKCODE))));
                }
                return tables;
            }
            case "STKPRICE": {
                // The price code travels in DOCNO. A delete sends null rows, and any other action
                // sends that item's prices for that code.
                keys = ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "STOCKCODE", t.STOCKCODE, "LINKCODE", t.LINKCODE, "PRICECODE", t.DOCNO);
                JsonArray rows = delete ? null : ServerSTKConnection.Rows(stk.getSTKPrices(t.CO, t.BRANCH, t.STOCKCODE, t.LINKCODE, t.DOCNO));
                tables.add(ServerSTKConnection.Table("STKPrice", mode, keys, rows));
                return tables;
            }
            case "STKBAL": {
                // No existence check here: with no local balance rows, REPLACE is sent with an
                // empty row list.
                keys = ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "STOCKCODE", t.STOCKCODE);
                tables.add(ServerSTKConnection.Table("STKBalance", mode, keys,
                        delete ? null : ServerSTKConnection.Rows(stk.getSTKBalances(t.CO, t.BRANCH, t.STOCKCODE))));
                return tables;
            }
            case "STKALTBAR": {
                keys = ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "STOCKCODE", t.STOCKCODE, "LINKCODE", t.LINKCODE, "BARCODE", t.DOCNO);
                // The item's barcodes are filtered down to the exact one in DOCNO. For a delete
                // the list stays empty and is sent as-is with DELETE mode, as an empty array
                // rather than null.
                List<STKAltBarcode> rows = new ArrayList<>();
                if (!delete) {
                    for (STKAltBarcode row : stk.getSTKAltBarcodes(t.CO, t.BRANCH, t.STOCKCODE, t.LINKCODE)) {
                        if (nz(row.BARCODE).equals(t.DOCNO)) rows.add(row);
                    }
                    if (rows.isEmpty()) throw new MissingData("Barcode " + t.DOCNO + " Not Found!");
                }
                tables.add(ServerSTKConnection.Table("STKAltBarcodes", mode, keys, ServerSTKConnection.Rows(rows)));
                return tables;
            }
            case "STKALTCODE": {
                keys = ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "STOCKCODE", t.STOCKCODE, "LINKCODE", t.LINKCODE, "ALTCODE", t.DOCNO);
                List<STKAltStockCode> rows = new ArrayList<>();
                if (!delete) {
                    for (STKAltStockCode row : stk.getSTKAltStockCodes(t.CO, t.BRANCH, t.STOCKCODE, t.LINKCODE)) {
                        if (nz(row.ALTCODE).equals(t.DOCNO)) rows.add(row);
                    }
                    if (rows.isEmpty()) throw new MissingData("Code " + t.DOCNO + " Not Found!");
                }
                tables.add(ServerSTKConnection.Table("STKAltStockCodes", mode, keys, ServerSTKConnection.Rows(rows)));
                return tables;
            }
            case "STKQCKMENU":
            case "STKQCKMENUSUB": {
                // The menu code is in PARAM_1. The sub-menu search is already scoped by menu code,
                // the top-level search is not, and both results are filtered on menu, stock and
                // link code, with null equal to empty.
                boolean sub = task.equals("STKQCKMENUSUB");
                String table = sub ? "STKQuickScanSubMenu" : "STKQuickScan";
                keys = ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "MENUCODE", t.PARAM_1, "STOCKCODE", t.STOCKCODE, "LINKCODE", t.LINKCODE);
                List<STKQuickScan> rows = new ArrayList<>();
                if (!delete) {
                    List<STKQuickScan> menu = sub ? stk.searchSTKQuickScanSubMenu(t.CO, t.BRANCH, t.PARAM_1, "", 0, 0)
                            : stk.searchSTKQuickScan(t.CO, t.BRANCH, "", 0, 0);
                    for (STKQuickScan row : menu) {
                        if (nz(row.MENUCODE).equals(nz(t.PARAM_1)) && nz(row.STOCKCODE).equals(nz(t.STOCKCODE))
                                && nz(row.LINKCODE).equals(nz(t.LINKCODE))) rows.add(row);
                    }
                    if (rows.isEmpty()) throw new MissingData("Quick Menu " + t.PARAM_1 + "/" + t.STOCKCODE + " Not Found!");
                }
                tables.add(ServerSTKConnection.Table(table, mode, keys, ServerSTKConnection.Rows(rows)));
                return tables;
            }
            case "USER":
            case "USERPWD": {
                // Users are keyed by USERCODE alone. USERPWD sends the same full user row as USER,
                // merged on the server.
                keys = ServerSTKConnection.Keys("USERCODE", t.DOCNO);
                SysUser user = hub.getSysUser_All(t.DOCNO);
                if (user == null) throw new MissingData("User " + t.DOCNO + " Not Found!");
                JsonArray rows = ServerSTKConnection.Rows(user);
                rows.get(0).getAsJsonObject().addProperty("CELLNO", user.PHONE); // the server's column for PHONE
                tables.add(ServerSTKConnection.Table("SYSUser", ServerSTKConnection.MERGE, keys, rows));
                return tables;
            }
            case "TILL": {
                keys = ServerSTKConnection.Keys("CO", t.CO, "Branch", t.BRANCH, "TILLNO", t.DOCNO);
                POSTillMaster till = hub.getPOSTillMaster(t.CO, t.BRANCH, t.DOCNO);
                if (till == null) throw new MissingData("Till " + t.DOCNO + " Not Found!");
                tables.add(ServerSTKConnection.Table("POSTillMaster", ServerSTKConnection.MERGE, keys, ServerSTKConnection.Rows(till)));
                return tables;
            }
            case "TILLREG": {
                // A blank DOCNO means this device's own registration, and otherwise the named
                // till's. The keys come from the row that was found, not from the trigger, so
                // TillMacID is the value stored locally.
                SysTillReg reg = nz(t.DOCNO).isEmpty() ? hub.getSysTillReg_Me(t.CO, t.BRANCH) : hub.getSysTillReg_Till(t.CO, t.BRANCH, t.DOCNO);
                if (reg == null) throw new MissingData("Till Registration Not Found!");
                keys = ServerSTKConnection.Keys("CO", reg.CO, "Branch", reg.Branch, "TillMacID", reg.TillMacID);
                tables.add(ServerSTKConnection.Table("SYSTILLREG", ServerSTKConnection.MERGE, keys, ServerSTKConnection.Rows(reg)));
                return tables;
            }
            case "BRANCH": {
                keys = ServerSTKConnection.Keys("CO", t.CO, "Branch", t.BRANCH);
                SysBranch branch = hub.getSysBranch(t.CO, t.BRANCH);
                if (branch == null) throw new MissingData("Branch " + t.BRANCH + " Not Found!");
                tables.add(ServerSTKConnection.Table("SYSBRANCH", ServerSTKConnection.MERGE, keys, ServerSTKConnection.Rows(branch)));
                return tables;
            }
            case "CREDITCARD": {
                // The search results are narrowed to an exact DEVICEID match. A delete sends
                // DELETE with an empty list, and any other action merges the found rows.
                keys = ServerSTKConnection.Keys("CO", t.CO, "DEVICEID", t.DOCNO);
                List<SysCardDevice> rows = new ArrayList<>();
                if (!delete) {
                    for (SysCardDevice row : hub.searchSysCardDevice(t.CO, t.DOCNO, 0, 0)) {
                        if (nz(row.DEVICEID).equals(t.DOCNO)) rows.add(row);
                    }
                    if (rows.isEmpty()) throw new MissingData("Card Device " + t.DOCNO + " Not Found!");
                }
                tables.add(ServerSTKConnection.Table("SysCardDevices", delete ? mode : ServerSTKConnection.MERGE, keys, ServerSTKConnection.Rows(rows)));
                return tables;
            }
            case "SYSDIARY": {
                // A diary entry is identified by six columns. The local search uses PARAM_4 as
                // both ends of its date range, and DiaryMatches then keeps only exact matches on
                // user, account, title and entry date.
                keys = ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "USERCODE", t.DOCNO, "ACCOUNT", t.PARAM_1,
                        "TITLE", t.PARAM_2, "ENTRYDATE", t.PARAM_3);
                List<SYSDIARY> rows = new ArrayList<>();
                if (!delete) {
                    for (SYSDIARY row : hub.searchSYSDIARY(t.CO, t.BRANCH, t.PARAM_4, t.PARAM_4, "", 0, 0)) {
                        if (DiaryMatches(row, t.DOCNO, t.PARAM_1, t.PARAM_2, t.PARAM_3)) rows.add(row);
                    }
                    if (rows.isEmpty()) throw new MissingData("Diary Entry " + t.PARAM_2 + " Not Found!");
                }
                tables.add(ServerSTKConnection.Table("SYSDIARY", mode, keys, ServerSTKConnection.Rows(rows)));
                return tables;
            }
            case "APP_PARAM": {
                // This device's own settings, kept on the server per device.
                int number = Utils.String2Int(t.PARAM_2);
                AppParam param = hub.getAppParam("SYS", "SYS", number);
                if (param == null) throw new MissingData("Setting " + t.PARAM_2 + " Not Found!");
                keys = ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "DEVICEID", GENESIS.DEVICE_ID,
                        "APPID", GENESIS.CURRENT_APPID, "PARAMNO", String.valueOf(number));
                // The row starts as a copy of the keys. Without deepCopy the added value columns
                // would also land in the keys object that is sent with the table.
                JsonObject row = keys.deepCopy();
                row.addProperty("MODCODE", nz(param.MODCODE));
                row.addProperty("PARAMNAME", nz(param.ParamName));
                row.addProperty("PARAMVALUE", nz(param.ParamValue));
                JsonArray rows = new JsonArray();
                rows.add(row);
                tables.add(ServerSTKConnection.Table("DEVICEPARAMS", ServerSTKConnection.MERGE, keys, rows));
                return tables;
            }
            case "SYS_PARAM": {
                int number = Utils.String2Int(t.PARAM_2);
                // A blank TXTP falls back to module "SYS". The value is read from that module's
                // parameter map by number, with no existence check, so a missing parameter is sent
                // with whatever Number_Map_String returns.
                String module = nz(t.TXTP).isEmpty() ? "SYS" : t.TXTP;
                keys = ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "MODCODE", module, "PARAMNO", String.valueOf(number));
                JsonObject row = keys.deepCopy();
                row.addProperty("PARAMVALUE", Utils.Number_Map_String(hub.getSysParams(t.CO, t.BRANCH, module), number));
                JsonArray rows = new JsonArray();
                rows.add(row);
                tables.add(ServerSTKConnection.Table("SYSPARAMS", ServerSTKConnection.MERGE, keys, rows));
                return tables;
            }
            default:
                // RunLocalTrigger treats null as an unknown task and marks the trigger not
                // sendable.
                return null;
        }
    }

    /**
     * Compares the four fields that identify a diary entry, with null and empty treated as equal.
     * Both the upload filter and the server-side delete and save use this so they agree on what
     * counts as the same entry.
     */
    private static boolean DiaryMatches(SYSDIARY row, String user, String account, String title, String entry) {
        return nz(row.USERCODE).equals(nz(user)) && nz(row.ACCOUNT).equals(nz(account))
                && nz(row.TITLE).equals(nz(title)) && nz(row.ENTRYDATE).equals(nz(entry));
    }

    /** A sales-type document: header (which must exist) and its line tables, by company, branch, type and number. */
    private JsonArray DocumentTables(AppTrigger t, String dbName, String... tableNames) throws Exception {
        // The sales-type tables share these four key columns, so one key object serves the header
        // and every line table.
        JsonObject keys = ServerSTKConnection.Keys("CO", t.CO, "BRANCH", t.BRANCH, "TXTP", t.TXTP, "DocNo", t.DOCNO);
        return LocalTables(dbName, keys, tableNames);
    }

    /**
     * The rows of each table matching keys, read from the device database file dbName; the first
     * table is the document's header and must have a row.
     */
    private JsonArray LocalTables(String dbName, JsonObject keys, String... tableNames) throws Exception {
        // Opens the named file directly and read-only, without the typed helpers, so any table can
        // be read by name. The finally closes it even when MissingData is thrown for an empty
        // header.
        JsonArray tables = new JsonArray();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            for (int i = 0; i < tableNames.length; i++) {
                List<String> args = new ArrayList<>();
                StringBuilder where = new StringBuilder();
                // Every key becomes a bound parameter, in the key object's order, with the column
                // name in brackets. IFNULL lets a NULL column match an empty key. For keys
                // {CO:"01", Branch:"A"} the clause is " WHERE IFNULL([CO],'')=? AND
                // IFNULL([Branch],'')=?" with args ["01","A"].
                for (Map.Entry<String, JsonElement> key : keys.entrySet()) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append("IFNULL([").append(key.getKey()).append("],'')=?");
                    args.add(key.getValue().getAsString());
                }
                // Ordering by RECID keeps the local insertion order of the lines, so every table
                // named here must have a RECID column.
                JsonArray rows = ReadRows(db, "SELECT * FROM [" + tableNames[i] + "]" + where + " ORDER BY RECID", args.toArray(new String[0]));
                // Only the first table, the header, must have rows. Line tables may come back
                // empty and are still sent, so a REPLACE on the server clears their old lines.
                if (i == 0 && rows.size() == 0) {
                    throw new MissingData(tableNames[0] + " " + keys + " Not Found!");
                }
                tables.add(ServerSTKConnection.Table(tableNames[i], ServerSTKConnection.REPLACE, keys, rows));
            }
        } finally {
            db.close();
        }
        return tables;
    }

    /** A query's rows as JSON objects by column name, without the device's own RECID. */
    private static JsonArray ReadRows(SQLiteDatabase db, String sql, String[] args) {
        // Maps each row to a JSON object by column name and SQLite storage type: integers as long,
        // reals as double and text as string. NULL and blob columns are left out of the object.
        // RECID is dropped in any case, because local row ids mean nothing to the server.
        JsonArray rows = new JsonArray();
        // Try-with-resources closes the cursor even if a column read throws.
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                JsonObject row = new JsonObject();
                for (int c = 0; c < cursor.getColumnCount(); c++) {
                    String name = cursor.getColumnName(c);
                    if (name.equalsIgnoreCase("RECID")) continue;
                    switch (cursor.getType(c)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.addProperty(name, cursor.getLong(c));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.addProperty(name, cursor.getDouble(c));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.addProperty(name, cursor.getString(c));
                            break;
                        default:
                            break;
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    //endregion

    //region "Server triggers"

    /** Takes the server's waiting triggers for this device and applies each one. */
    public void RunServerTrigger() {
        // Posts an empty JSON body. A missing reply or any code other than "0" is logged and
        // nothing is applied, so nothing is marked either and the server's list stays as it was.
        JsonObject json = server.HttpRequestJsonObject(ServerSTKConnection.ServerPath("DEVICE-TRIGGERS"),
                ServerSTKConnection.Params(), "{}");
        if (json == null || !Utils.JSON_String(json, "CODE").equals("0")) {
            Log.e(GENESIS.TAG, "Server Triggers: " + (json == null ? "No Response" : Utils.JSON_String(json, "MESSAGE")));
            return;
        }
        JsonElement result = json.get("RESULT");
        // Entries that are not JSON objects are skipped. Each remaining one is applied and
        // answered separately, in the server's order.
        if (result == null || !result.isJsonArray()) return;
        for (JsonElement row : result.getAsJsonArray()) {
            if (row.isJsonObject()) {
                ServerTriggerTask(JSONObjectConvert.JSON2ServerTrigger(row.getAsJsonObject()));
            }
        }
    }

    /** Applies one server trigger on the device and answers the server with its status. */
    public boolean ServerTriggerTask(ServerTrigger trigger) {
        // Starts as done. Only an unknown delete task, a failed queue insert, a failed save or an
        // exception lowers it to failed.
        String status = STATUS_DONE, message = "Done";
        hubDB hub = new hubDB(context);
        stockDB stk = new stockDB(context);
        try {
            String action = nz(trigger.TASK_ACTION);
            if (IsDelete(action)) {
                if (!DeleteLocal(trigger, hub, stk)) {
                    status = STATUS_FAILED;
                    message = "Unknown Task " + trigger.TASK + "/" + trigger.TASK_ACTION;
                }
            } else if (action.equalsIgnoreCase("UPLOAD")) {
                // The server wants a document again: it is queued as the device queues its own.
                AppTrigger upload = new AppTrigger();
                upload.CO = trigger.CO;
                upload.BRANCH = trigger.BRANCH;
                upload.TASK = trigger.TASK;
                upload.TASK_ACTION = "UPLOAD";
                upload.TXTP = trigger.TXTP;
                upload.DOCNO = trigger.DOCNO;
                upload.STOCKCODE = trigger.STOCKCODE;
                upload.LINKCODE = trigger.LINKCODE;
                upload.PARAM_1 = trigger.PARAM_1;
                upload.PARAM_2 = trigger.PARAM_2;
                upload.PARAM_3 = trigger.PARAM_3;
                upload.PARAM_4 = trigger.PARAM_4;
                upload.PARAM_5 = trigger.PARAM_5;
                upload.REQ_DATE = GENESIS.dateFormat.format(new Date());
                upload.REQ_TIME = GENESIS.timeFormat.format(new Date());
                upload.REQ_USER = GENESIS.CURRENT_USERCODE;
                upload.STATUS = STATUS_WAITING;
                if (!hub.createAppTrigger(upload)) {
                    status = STATUS_FAILED;
                    message = "Failed To Queue Upload: " + hub.DBERROR;
                }
            } else {
                // Any action other than delete or upload, including "UPDATE" and a blank one, is
                // treated as fetching and storing rows.
                SparseArray<String> saved = SaveServerRows(trigger, hub, stk);
                status = saved.get(0);
                message = saved.get(1);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            status = STATUS_FAILED;
            message = nz(e.getMessage());
        } finally {
            // Each server trigger opens and closes its own helpers, so RunServerTrigger holds no
            // database open between triggers.
            hub.close();
            stk.close();
        }
        if (status.equals(STATUS_DONE)) REFRESH = true;

        // The status is always reported back, whatever the outcome, keyed by the server's RecID.
        // The reply to this report is not read, and the return value reflects only the local
        // result.
        ListMultimap<String, String> params = ServerSTKConnection.Params();
        params.put("recid", String.valueOf(trigger.RecID));
        params.put("status", status);
        params.put("message", Utils.WrapText(message, 250));
        server.HttpRequestJsonObject(ServerSTKConnection.ServerPath("DEVICE-TRIGGER-STATUS"), params, "{}");
        return status.equals(STATUS_DONE);
    }

    /** Gets the rows of an "UPDATE" trigger from the server and stores each in its local table. */
    private SparseArray<String> SaveServerRows(ServerTrigger trigger, hubDB hub, stockDB stk) {
        // Returns the same code-and-message pair shape as ServerSTKConnection.Result, filled with
        // this class's own status values, so ServerTriggerTask can copy both straight into its
        // report.
        SparseArray<String> result = new SparseArray<>();
        ListMultimap<String, String> params = ServerSTKConnection.Params();
        params.put("recid", String.valueOf(trigger.RecID));
        // The whole trigger is posted as the body, and its RecID is also sent as a parameter.
        JsonObject json = server.HttpRequestJsonObject(ServerSTKConnection.ServerPath("DEVICE-TRIGGER-DATA"), params, gson.toJson(trigger));
        if (json == null || !Utils.JSON_String(json, "CODE").equals("0")) {
            result.put(0, STATUS_FAILED);
            result.put(1, json == null ? "Sorry, No Response From Server!!" : Utils.JSON_String(json, "MESSAGE"));
            return result;
        }
        int saved = 0;
        StringBuilder failed = new StringBuilder();
        JsonElement data = json.get("RESULT");
        // Expects RESULT to be an object holding TABLES, an array of {TABLE, ROWS}. If either is
        // missing nothing is saved, and the trigger still ends as done with "0 Row(s) Saved".
        JsonElement tables = data != null && data.isJsonObject() ? data.getAsJsonObject().get("TABLES") : null;
        if (tables != null && tables.isJsonArray()) {
            for (JsonElement entry : tables.getAsJsonArray()) {
                String table = Utils.JSON_String(entry, "TABLE");
                JsonElement rows = entry.getAsJsonObject().get("ROWS");
                if (rows == null || !rows.isJsonArray()) continue;
                for (JsonElement row : rows.getAsJsonArray()) {
                    // The copy lets RECID be stripped without changing the parsed reply.
                    JsonObject values = row.getAsJsonObject().deepCopy();
                    // The server's own row id says nothing about the device's rows.
                    for (String key : new ArrayList<>(values.keySet())) {
                        if (key.equalsIgnoreCase("RECID")) values.remove(key);
                    }
                    // A failed row does not stop the rest, and rows already saved stay saved even
                    // when the trigger ends failed. Each failure adds its table name, so two bad
                    // STKPrice rows give "Not Saved: STKPrice STKPrice".
                    if (SaveRow(table, values, hub, stk)) saved++;
                    else failed.append(table).append(' ');
                }
            }
        }
        if (failed.length() > 0) {
            result.put(0, STATUS_FAILED);
            result.put(1, "Not Saved: " + failed.toString().trim());
        } else {
            result.put(0, STATUS_DONE);
            result.put(1, saved + " Row(s) Saved");
        }
        return result;
    }

    /** Stores one server row through the device table's own update method. */
    private boolean SaveRow(String table, JsonObject row, hubDB hub, stockDB stk) {
        // The table name is matched case-insensitively. Each row goes through a typed converter
        // and the helper's own update method. An unlisted table returns false, which
        // SaveServerRows counts as a failed row.
        switch (table.toUpperCase()) {
            case "STKMASTER":
                return stk.updateSTKMaster(JSONObjectConvert.JSON2STOCK(row));
            case "STKPRICE":
                return stk.updateSTKPrice(JSONObjectConvert.JSON2STOCKPRICE(row));
            case "STKALTBARCODES":
                return stk.updateSTKAltBarcodes(JSONObjectConvert.JSON2ALTBARCDOE(row));
            case "STKALTSTOCKCODES":
                return stk.updateSTKAltStockCodes(JSONObjectConvert.JSON2ALTCDOE(row));
            case "STKALTSUPPLIERS":
                return stk.updateSTKAltSuppliers(JSONObjectConvert.JSON2ALTSUPPLIER(row));
            case "STKBALANCE":
                return stk.updateSTKBalance(JSONObjectConvert.JSON2STOCKBAL(row));
            case "STKMSTSIZES":
                return stk.updateSTKMstSizes(JSONObjectConvert.JSON2STOCKSIZE(row));
            case "STKKITMASTER":
                return stk.updateSTKKitMaster(JSONObjectConvert.JSON2KITMST(row));
            case "STKQUICKSCAN":
                return stk.updateSTKQuickScan(JSONObjectConvert.JSON2QUICKSCAN(row));
            case "STKQUICKSCANSUBMENU":
                return stk.updateSTKQuickScanSubMenu(JSONObjectConvert.JSON2QUICKSCAN(row));
            case "SYSUSER":
                return hub.updateSysUser(JSONObjectConvert.JSON2USER(row));
            case "POSTILLMASTER":
                return hub.updatePOSTillMaster(JSONObjectConvert.JSON2TILL(row));
            case "SYSCARDDEVICES":
                return hub.updateSysCardDevice(JSONObjectConvert.JSON2CARDDEVICE(row));
            case "SYSDIARY": {
                SYSDIARY diary = JSONObjectConvert.JSON2SYSDIARY(row);
                // Diary rows are saved by RECID: an entry the device already has keeps its row.
                for (SYSDIARY local : hub.searchSYSDIARY(diary.CO, diary.BRANCH, diary.DUEDATE, diary.DUEDATE, "", 0, 0)) {
                    if (DiaryMatches(local, diary.USERCODE, diary.ACCOUNT, diary.TITLE, diary.ENTRYDATE)) diary.RECID = local.RECID;
                }
                return hub.updateSYSDIARY(diary);
            }
            case "SYSPARAMS":
                // Read field by field rather than through a converter. PARAMNO arrives as text and
                // is parsed to an int before the update.
                return hub.updateSysParameter(Utils.JSON_String(row, "CO"), Utils.JSON_String(row, "BRANCH"),
                        Utils.JSON_String(row, "MODCODE"), Utils.String2Int(Utils.JSON_String(row, "PARAMNO")),
                        Utils.JSON_String(row, "PARAMVALUE"));
            case "SYSBRANCH":
                // Gson fills the fields whose names match the row's keys, and any others stay at
                // their defaults.
                return hub.updateSysBranch(gson.fromJson(row, SysBranch.class));
            case "SYSTILLREG":
                return hub.updateSysTillReg(gson.fromJson(row, SysTillReg.class));
            default:
                return false;
        }
    }

    /** Removes the local rows a "DELETE"/"REMOVE" server trigger names; false for an unknown task. */
    private boolean DeleteLocal(ServerTrigger t, hubDB hub, stockDB stk) {
        // Rows are first found by their keys and then deleted one by one by local RECID. A
        // recognised task returns true even when nothing matched. Only an unrecognised task, such
        // as NEWSTKMST, returns false, and that makes the trigger fail.
        switch (nz(t.TASK).toUpperCase()) {
            case "STKMST":
                // A single call by item keys. Unlike the upload side, no price, barcode or code
                // rows are removed here.
                stk.deleteSTKMaster(t.CO, t.BRANCH, t.STOCKCODE, t.LINKCODE);
                return true;
            case "STKPRICE":
                for (STKPrice price : stk.getSTKPrices(t.CO, t.BRANCH, t.STOCKCODE, t.LINKCODE, t.DOCNO)) {
                    stk.deleteSTKPrice(price.RECID);
                }
                return true;
            case "STKALTBAR":
                for (STKAltBarcode row : stk.getSTKAltBarcodes(t.CO, t.BRANCH, t.STOCKCODE, t.LINKCODE)) {
                    if (nz(row.BARCODE).equals(t.DOCNO)) stk.deleteSTKAltBarcodes(row.RECID);
                }
                return true;
            case "STKALTCODE":
                for (STKAltStockCode row : stk.getSTKAltStockCodes(t.CO, t.BRANCH, t.STOCKCODE, t.LINKCODE)) {
                    if (nz(row.ALTCODE).equals(t.DOCNO)) stk.deleteSTKAltStockCodes(row.RECID);
                }
                return true;
            case "STKQCKMENU":
                for (STKQuickScan row : stk.searchSTKQuickScan(t.CO, t.BRANCH, "", 0, 0)) {
                    if (nz(row.MENUCODE).equals(nz(t.PARAM_1)) && nz(row.STOCKCODE).equals(nz(t.STOCKCODE))
                            && nz(row.LINKCODE).equals(nz(t.LINKCODE))) stk.deleteSTKQuickScan(row.RECID);
                }
                return true;
            case "STKQCKMENUSUB":
                // The sub-menu search is already scoped by the menu code in PARAM_1, so the filter
                // only compares stock and link codes.
                for (STKQuickScan row : stk.searchSTKQuickScanSubMenu(t.CO, t.BRANCH, t.PARAM_1, "", 0, 0)) {
                    if (nz(row.STOCKCODE).equals(nz(t.STOCKCODE)) && nz(row.LINKCODE).equals(nz(t.LINKCODE))) {
                        stk.deleteSTKQuickScanSubMenus(row.RECID);
                    }
                }
                return true;
            case "CREDITCARD":
                for (SysCardDevice row : hub.searchSysCardDevice(t.CO, t.DOCNO, 0, 0)) {
                    if (nz(row.DEVICEID).equals(t.DOCNO)) hub.deleteSysCardDevice(row.RECID);
                }
                return true;
            case "SYSDIARY":
                for (SYSDIARY row : hub.searchSYSDIARY(t.CO, t.BRANCH, t.PARAM_4, t.PARAM_4, "", 0, 0)) {
                    if (DiaryMatches(row, t.DOCNO, t.PARAM_1, t.PARAM_2, t.PARAM_3)) hub.deleteSYSDIARY(row.RECID);
                }
                return true;
            default:
                return false;
        }
    }

    //endregion

    //region "Audit"

    /**
     * Sends the device's audit trail (SysAudit) to the server and, once the server has stored it,
     * removes the rows sent.
     */
    public void UploadSysAudit() {
        // Captures MAX(RECID) first, sends every row up to it, and deletes up to that same id only
        // when the server answers "0". Rows written in the meantime are kept for the next call.
        // With a max of 120, rows up to 120 are sent and removed, and row 121 stays.
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(context.getDatabasePath(hubDB.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            long last = 0;
            try (Cursor cursor = db.rawQuery("SELECT MAX(RECID) FROM SysAudit", null)) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) last = cursor.getLong(0);
            }
            // An empty table gives a NULL max, which leaves last at 0, and the method returns at
            // once. The finally still closes the database.
            if (last == 0) return;
            JsonArray rows = ReadRows(db, "SELECT * FROM SysAudit WHERE RECID<=? ORDER BY RECID", new String[]{String.valueOf(last)});
            for (JsonElement row : rows) {
                // Each audit row is tagged with this device and app, since audit rows from many
                // devices are stored together on the server.
                row.getAsJsonObject().addProperty("DEVICEID", GENESIS.DEVICE_ID);
                row.getAsJsonObject().addProperty("APPID", GENESIS.CURRENT_APPID);
            }
            JsonArray tables = new JsonArray();
            // INSERT mode with no keys appends the rows rather than matching existing ones.
            tables.add(ServerSTKConnection.Table("SysAudit", ServerSTKConnection.INSERT, null, rows));
            JsonObject body = new JsonObject();
            body.add("TABLES", tables);
            JsonObject json = server.HttpRequestJsonObject(ServerSTKConnection.ServerPath("SYS-AUDIT"),
                    ServerSTKConnection.Params(), body.toString());
            SparseArray<String> result = ServerSTKConnection.Result(json);
            if (result.get(0).equals("0")) {
                db.delete("SysAudit", "RECID<=?", new String[]{String.valueOf(last)});
            } else {
                Log.e(GENESIS.TAG, "Audit Upload: " + result.get(1));
            }
        } catch (Exception e) {
            // Any failure is only logged. The rows stay in SysAudit and are sent again on the next
            // call.
            Log.e(GENESIS.TAG, "Audit Upload: " + e.getMessage());
        } finally {
            if (db != null) db.close();
        }
    }

    //endregion
}
