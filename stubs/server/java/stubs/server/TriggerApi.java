/*
 * Stand-in for the vendor API server's stock and sync paths: the ones the app's
 * control.ServerSTKConnection and control.ServiceTask call (stock look-ups, stock-master export,
 * the upload of the device's trigger queue, the server's device triggers and the audit trail).
 * Registered on ApiServer by TriggerApi.register(api).
 *
 * Uploads carry "tables": {TABLE, MODE, KEYS: {column: value}, ROWS: [rows]}. MODE REPLACE
 * deletes the rows matching KEYS and inserts ROWS; MERGE updates each row found by its own values
 * of the KEYS columns, or inserts it; DELETE only deletes the rows matching KEYS; INSERT adds ROWS.
 * A table or column the company database does not have yet is added (numbers as FLOAT, text as
 * NVARCHAR), so every device row is kept as sent.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every path first applies the licence rule, then either reads company rows or writes uploaded
 * tables. Writes go through writeTables, which runs all table entries in one transaction. For each
 * entry, writeTable first widens the schema through prepareTable, then deletes, updates or
 * inserts, mapping device column names through SERVER_COLUMNS and shaping each value by the
 * column's numeric flag. deviceTriggers lists the status-'0' triggers for the device or for all
 * devices. deviceTriggerData turns a trigger into row filters by way of TRIGGER_DATA.
 * deviceTriggerStatus writes the device's answer into the RES_ columns that register adds.
 */
public class TriggerApi {

    private final StubDatabase db;

    /** Device column names that the company tables name otherwise: table -> device column -> server column. */
    private static final Map<String, Map<String, String>> SERVER_COLUMNS = new HashMap<>();

    static {
        Map<String, String> altCodes = new HashMap<>();
        altCodes.put("ALTCODE", "ALTSTOCKCODE");
        SERVER_COLUMNS.put("STKALTSTOCKCODES", altCodes);
    }

    /**
     * What a server trigger gives the device, by TASK: table, then pairs of column and trigger
     * field; a field written "?FIELD" is only used when the trigger has a value in it.
     */
    private static final Map<String, String[][]> TRIGGER_DATA = new HashMap<>();

    static {
        String[][] stock = {
                {"STKMaster", "CO", "CO", "BRANCH", "BRANCH", "STOCKCODE", "STOCKCODE", "LINKCODE", "?LINKCODE"},
                {"STKPrice", "CO", "CO", "BRANCH", "BRANCH", "STOCKCODE", "STOCKCODE", "LINKCODE", "?LINKCODE"},
                {"STKAltBarcodes", "CO", "CO", "BRANCH", "BRANCH", "STOCKCODE", "STOCKCODE", "LINKCODE", "?LINKCODE"},
                {"STKAltStockCodes", "CO", "CO", "BRANCH", "BRANCH", "STOCKCODE", "STOCKCODE", "LINKCODE", "?LINKCODE"}};
        TRIGGER_DATA.put("STKMST", stock);
        TRIGGER_DATA.put("STKMASTER", stock);
        TRIGGER_DATA.put("NEWSTKMST", stock);
        TRIGGER_DATA.put("STKPRICE", new String[][]{{"STKPrice", "CO", "CO", "BRANCH", "BRANCH", "STOCKCODE", "STOCKCODE", "LINKCODE", "?LINKCODE", "PRICECODE", "?DOCNO"}});
        TRIGGER_DATA.put("STKBAL", new String[][]{{"STKBalance", "CO", "CO", "BRANCH", "BRANCH", "STOCKCODE", "STOCKCODE"}});
        TRIGGER_DATA.put("STKALTBAR", new String[][]{{"STKAltBarcodes", "CO", "CO", "BRANCH", "BRANCH", "STOCKCODE", "STOCKCODE", "BARCODE", "?DOCNO"}});
        TRIGGER_DATA.put("STKALTCODE", new String[][]{{"STKAltStockCodes", "CO", "CO", "BRANCH", "BRANCH", "STOCKCODE", "STOCKCODE", "ALTSTOCKCODE", "?DOCNO"}});
        TRIGGER_DATA.put("STKQCKMENU", new String[][]{{"STKQuickScan", "CO", "CO", "BRANCH", "BRANCH", "MENUCODE", "?PARAM_1", "STOCKCODE", "?STOCKCODE"}});
        TRIGGER_DATA.put("STKQCKMENUSUB", new String[][]{{"STKQuickScanSubMenu", "CO", "CO", "BRANCH", "BRANCH", "MENUCODE", "?PARAM_1", "STOCKCODE", "?STOCKCODE"}});
        TRIGGER_DATA.put("USER", new String[][]{{"SYSUser", "USERCODE", "DOCNO"}});
        TRIGGER_DATA.put("USERPWD", new String[][]{{"SYSUser", "USERCODE", "DOCNO"}});
        TRIGGER_DATA.put("TILL", new String[][]{{"POSTillMaster", "CO", "CO", "BRANCH", "BRANCH", "TILLNO", "DOCNO"}});
        TRIGGER_DATA.put("TILLREG", new String[][]{{"SYSTILLREG", "CO", "CO", "Branch", "BRANCH", "TillNo", "?DOCNO"}});
        TRIGGER_DATA.put("CREDITCARD", new String[][]{{"SysCardDevices", "CO", "CO", "DEVICEID", "DOCNO"}});
        TRIGGER_DATA.put("SYSDIARY", new String[][]{{"SYSDIARY", "CO", "CO", "BRANCH", "BRANCH", "USERCODE", "?DOCNO", "TITLE", "?PARAM_2"}});
        TRIGGER_DATA.put("SYS_PARAM", new String[][]{{"SYSPARAMS", "CO", "CO", "BRANCH", "BRANCH", "MODCODE", "?TXTP", "PARAMNO", "?PARAM_2"}});
        TRIGGER_DATA.put("BRANCH", new String[][]{{"SYSBRANCH", "CO", "CO", "Branch", "BRANCH"}});
    }

    public TriggerApi(StubDatabase db) {
        this.db = db;
    }

    /** Adds this part's paths to the server, and the answer columns to its DEVICETRIGGERS. */
    public static void register(ApiServer api) {
        TriggerApi part = new TriggerApi(api.database());
        try {
            for (String column : new String[]{"RES_DATE", "RES_TIME", "RES_DEVICE", "RES_MSG"}) {
                api.database().update("ALTER TABLE [DEVICETRIGGERS] ADD COLUMN IF NOT EXISTS [" + column + "] NVARCHAR(255) DEFAULT ''");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        api.route("STK-SEARCH", part::stkSearch);
        api.route("GSM-SEARCH", part::gsmSearch);
        api.route("STK-UPDATE", part::stkUpdate);
        api.route("TRIGGER-UPLOAD", part::triggerUpload);
        api.route("SYS-AUDIT", part::sysAudit);
        api.route("DEVICE-TRIGGERS", part::deviceTriggers);
        api.route("DEVICE-TRIGGER-DATA", part::deviceTriggerData);
        api.route("DEVICE-TRIGGER-STATUS", part::deviceTriggerStatus);
    }

    //region "Common"

    /** The company-server licence rule of this stand-in: only calls that skip the licence get data. */
    private static boolean licensed(ApiServer.Request r) throws Exception {
        if ("Y".equalsIgnoreCase(r.p("licenseskip"))) return true;
        r.reply(ApiServer.LICENCE_REFUSED, "Licence Refused: no free licence for <b>" + r.p("appid") + "</b> on device <b>"
                + r.p("deviceid") + "</b> (client " + r.p("client") + "). Please contact your administrator to assign a licence.", null);
        return false;
    }

    private static String s(JsonObject row, String key) {
        if (row == null) return "";
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue().isJsonNull() ? "" : e.getValue().getAsString();
            }
        }
        return "";
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** A column of a company table: its name as declared and whether it holds numbers. */
    private static class Column {
        final String name;
        final boolean numeric;

        Column(String name, boolean numeric) {
            this.name = name;
            this.numeric = numeric;
        }
    }

    /** The table's name as declared, or null when the company database has no such table. */
    private String tableName(String table) throws SQLException {
        JsonObject row = db.first("SELECT [TABLE_NAME] FROM INFORMATION_SCHEMA.TABLES WHERE UPPER([TABLE_NAME])=UPPER(?)"
                + " AND [TABLE_SCHEMA]<>'INFORMATION_SCHEMA'", table);
        return row == null ? null : s(row, "TABLE_NAME");
    }

    /** Upper-case column name to the column. */
    private Map<String, Column> columns(String table) throws SQLException {
        Map<String, Column> map = new LinkedHashMap<>();
        for (JsonElement e : db.query("SELECT [COLUMN_NAME],[DATA_TYPE] FROM INFORMATION_SCHEMA.COLUMNS WHERE [TABLE_NAME]=?"
                + " AND [TABLE_SCHEMA]<>'INFORMATION_SCHEMA' ORDER BY [ORDINAL_POSITION]", table)) {
            String name = s(e.getAsJsonObject(), "COLUMN_NAME");
            String type = s(e.getAsJsonObject(), "DATA_TYPE").toUpperCase(Locale.ROOT);
            boolean numeric = type.contains("INT") || type.contains("DOUBLE") || type.contains("FLOAT")
                    || type.contains("REAL") || type.contains("DECIMAL") || type.contains("NUMERIC");
            map.put(name.toUpperCase(Locale.ROOT), new Column(name, numeric));
        }
        return map;
    }

    /** The device's column name as the company table names it. */
    private static String serverColumn(String table, String column) {
        Map<String, String> names = SERVER_COLUMNS.get(table.toUpperCase(Locale.ROOT));
        if (names == null) return column;
        String name = names.get(column.toUpperCase(Locale.ROOT));
        return name == null ? column : name;
    }

    /** A device JSON value as the column takes it: numbers for numeric columns, text otherwise. */
    private static Object value(Column column, JsonElement v) {
        if (v == null || v.isJsonNull()) return column.numeric ? 0 : "";
        JsonPrimitive p = v.getAsJsonPrimitive();
        if (column.numeric) {
            if (p.isNumber()) return p.getAsDouble();
            if (p.isBoolean()) return p.getAsBoolean() ? 1 : 0;
            try {
                return Double.parseDouble(p.getAsString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        if (p.isBoolean()) return p.getAsBoolean() ? "Y" : "N";
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        return p.getAsString();
    }

    /** Makes sure the table exists and holds a column for every key of the rows and keys. */
    private String prepareTable(String table, JsonObject keys, JsonArray rows) throws SQLException {
        String name = tableName(table);
        if (name == null) {
            name = table;
            db.update("CREATE TABLE [" + name + "] (RECID INT IDENTITY(1,1) PRIMARY KEY)");
        }
        Map<String, Column> columns = columns(name);
        List<Map.Entry<String, JsonElement>> wanted = new ArrayList<>(keys.entrySet());
        for (JsonElement row : rows) wanted.addAll(row.getAsJsonObject().entrySet());
        for (Map.Entry<String, JsonElement> e : wanted) {
            String column = serverColumn(name, e.getKey());
            if (column.equalsIgnoreCase("RECID") || columns.containsKey(column.toUpperCase(Locale.ROOT))) continue;
            boolean numeric = e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber();
            db.update("ALTER TABLE [" + name + "] ADD COLUMN [" + column + "] " + (numeric ? "FLOAT DEFAULT 0" : "NVARCHAR(4000) DEFAULT ''"));
            columns.put(column.toUpperCase(Locale.ROOT), new Column(column, numeric));
        }
        return name;
    }

    /** " WHERE col=? AND ..." for the given column values (text compared with NULL as ''). */
    private static String where(Map<String, Column> columns, String table, JsonObject values, List<Object> args) {
        StringBuilder sql = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            Column column = columns.get(serverColumn(table, e.getKey()).toUpperCase(Locale.ROOT));
            if (column == null) continue;
            sql.append(sql.length() == 0 ? " WHERE " : " AND ");
            sql.append(column.numeric ? "[" + column.name + "]=?" : "ISNULL([" + column.name + "],'')=?");
            args.add(value(column, e.getValue()));
        }
        return sql.toString();
    }

    /** Writes one upload table; the number of rows written or deleted. */
    private int writeTable(StubDatabase t, JsonObject entry) throws SQLException {
        String table = s(entry, "TABLE");
        String mode = s(entry, "MODE").toUpperCase(Locale.ROOT);
        JsonObject keys = entry.has("KEYS") && entry.get("KEYS").isJsonObject() ? entry.getAsJsonObject("KEYS") : new JsonObject();
        JsonArray rows = entry.has("ROWS") && entry.get("ROWS").isJsonArray() ? entry.getAsJsonArray("ROWS") : new JsonArray();
        if (table.isEmpty()) throw new SQLException("Upload Table Without A Name");
        if ((mode.equals("REPLACE") || mode.equals("DELETE")) && keys.size() == 0) {
            throw new SQLException("Table " + table + ": " + mode + " Needs Keys");
        }
        String name = prepareTable(table, keys, rows);
        Map<String, Column> columns = columns(name);
        int count = 0;

        if (mode.equals("REPLACE") || mode.equals("DELETE")) {
            List<Object> args = new ArrayList<>();
            String sql = "DELETE FROM [" + name + "]" + where(columns, name, keys, args);
            count += t.update(sql, args.toArray());
            if (mode.equals("DELETE")) return count;
        }
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            if (mode.equals("MERGE")) {
                JsonObject match = new JsonObject();
                for (Map.Entry<String, JsonElement> key : keys.entrySet()) {
                    JsonElement own = null;
                    for (Map.Entry<String, JsonElement> e : row.entrySet()) {
                        if (e.getKey().equalsIgnoreCase(key.getKey())) own = e.getValue();
                    }
                    match.add(key.getKey(), own != null ? own : key.getValue());
                }
                List<Object> args = new ArrayList<>();
                StringBuilder set = new StringBuilder();
                for (Map.Entry<String, JsonElement> e : row.entrySet()) {
                    Column column = columns.get(serverColumn(name, e.getKey()).toUpperCase(Locale.ROOT));
                    if (column == null || column.name.equalsIgnoreCase("RECID")) continue;
                    set.append(set.length() == 0 ? "" : ",").append("[").append(column.name).append("]=?");
                    args.add(value(column, e.getValue()));
                }
                String cond = where(columns, name, match, args);
                if (set.length() > 0 && t.update("UPDATE [" + name + "] SET " + set + cond, args.toArray()) > 0) {
                    count++;
                    continue;
                }
            }
            List<Object> args = new ArrayList<>();
            StringBuilder names = new StringBuilder(), marks = new StringBuilder();
            Map<String, Boolean> seen = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : row.entrySet()) {
                Column column = columns.get(serverColumn(name, e.getKey()).toUpperCase(Locale.ROOT));
                if (column == null || column.name.equalsIgnoreCase("RECID") || seen.containsKey(column.name)) continue;
                seen.put(column.name, true);
                names.append(names.length() == 0 ? "" : ",").append("[").append(column.name).append("]");
                marks.append(marks.length() == 0 ? "" : ",").append("?");
                args.add(value(column, e.getValue()));
            }
            if (names.length() == 0) continue;
            count += t.update("INSERT INTO [" + name + "] (" + names + ") VALUES (" + marks + ")", args.toArray());
        }
        return count;
    }

    /** Writes every table of the body in one transaction; the rows written. */
    private int writeTables(JsonObject body) throws SQLException {
        JsonArray tables = body.has("TABLES") && body.get("TABLES").isJsonArray() ? body.getAsJsonArray("TABLES") : new JsonArray();
        return db.transaction(t -> {
            int count = 0;
            for (JsonElement entry : tables) {
                count += writeTable(t, entry.getAsJsonObject());
            }
            return count;
        });
    }

    private static JsonObject rowsResult(int rows) {
        JsonObject result = new JsonObject();
        result.addProperty("ROWS", rows);
        return result;
    }

    //endregion

    //region "Stock look-up and export (ServerSTKConnection)"

    /** A company stock item by stock code, barcode or alternative barcode, priced at pricecode. */
    private void stkSearch(ApiServer.Request r) throws Exception {
        if (!licensed(r)) return;
        String co = r.p("co"), branch = r.p("branch"), code = r.p("code");
        JsonObject stock = db.first("SELECT * FROM [STKMaster] S WHERE S.[CO]=? AND S.[BRANCH]=? AND ISNULL(S.[STATUS],'')<>'X' AND "
                        + "(S.[STOCKCODE]=? OR S.[BARCODE]=? OR EXISTS(SELECT A.[RECID] FROM [STKAltBarcodes] A WHERE A.[CO]=S.[CO] "
                        + "AND A.[BRANCH]=S.[BRANCH] AND A.[STOCKCODE]=S.[STOCKCODE] AND A.[LINKCODE]=S.[LINKCODE] AND A.[BARCODE]=?)) ORDER BY S.[RECID]",
                co, branch, code, code, code);
        if (stock == null) {
            r.ok("Stock " + code + " Not Found", new JsonObject());
            return;
        }
        price(stock, co, branch, s(stock, "STOCKCODE"), s(stock, "LINKCODE"), r.p("pricecode"));
        r.ok("Done", stock);
    }

    /** A global stock master item by stock code, barcode or alternative barcode. */
    private void gsmSearch(ApiServer.Request r) throws Exception {
        if (!licensed(r)) return;
        String code = r.p("code");
        JsonObject stock = db.first("SELECT * FROM [GSMMASTER] S WHERE ISNULL(S.[STATUS],'')<>'X' AND (S.[STOCKCODE]=? OR S.[BARCODE]=? "
                + "OR EXISTS(SELECT A.[RECID] FROM [GSMALTBARCODES] A WHERE A.[STOCKCODE]=S.[STOCKCODE] AND A.[LINKCODE]=S.[LINKCODE] "
                + "AND A.[BARCODE]=?)) ORDER BY S.[RECID]", code, code, code);
        if (stock == null) {
            r.ok("Stock " + code + " Not Found", new JsonObject());
            return;
        }
        price(stock, r.p("co"), r.p("branch"), s(stock, "STOCKCODE"), s(stock, "LINKCODE"), r.p("pricecode"));
        r.ok("Done", stock);
    }

    /** DEFAULT_INCL / DEFAULT_EXCL from the company's price of the item at the price code (0 without one). */
    private void price(JsonObject stock, String co, String branch, String code, String link, String priceCode) throws SQLException {
        String sql = "SELECT [INCL],[EXCL] FROM [STKPrice] WHERE [CO]=? AND [BRANCH]=? AND [STOCKCODE]=? AND [LINKCODE]=?";
        JsonObject price = priceCode.isEmpty()
                ? db.first(sql + " ORDER BY [PRICECODE],[RECID]", co, branch, code, link)
                : db.first(sql + " AND [PRICECODE]=? ORDER BY [RECID]", co, branch, code, link, priceCode);
        stock.addProperty("DEFAULT_INCL", price == null ? 0 : Double.parseDouble(s(price, "INCL").isEmpty() ? "0" : s(price, "INCL")));
        stock.addProperty("DEFAULT_EXCL", price == null ? 0 : Double.parseDouble(s(price, "EXCL").isEmpty() ? "0" : s(price, "EXCL")));
    }

    /** One item with its prices, alternatives, balances, kits and statistics, into the company tables. */
    private void stkUpdate(ApiServer.Request r) throws Exception {
        if (!licensed(r)) return;
        try {
            int rows = writeTables(r.json());
            r.ok("Stock Exported!", rowsResult(rows));
        } catch (SQLException e) {
            r.reply("E-SQL", "Export Failed: " + e.getMessage(), null);
        }
    }

    //endregion

    //region "Device trigger queue and audit (ServiceTask)"

    /** One queued trigger of the device: its tables are written and the trigger is logged in DEVICEUPLOADS. */
    private void triggerUpload(ApiServer.Request r) throws Exception {
        if (!licensed(r)) return;
        JsonObject body = r.json();
        JsonObject trigger = body.has("TRIGGER") && body.get("TRIGGER").isJsonObject() ? body.getAsJsonObject("TRIGGER") : new JsonObject();
        try {
            int rows = writeTables(body);
            JsonObject log = new JsonObject();
            log.addProperty("DEVICEID", r.p("deviceid"));
            log.addProperty("APPID", r.p("appid"));
            for (String key : new String[]{"CO", "BRANCH", "TASK", "TASK_ACTION", "TXTP", "DOCNO", "STOCKCODE", "LINKCODE",
                    "PARAM_1", "PARAM_2", "PARAM_3", "PARAM_4", "PARAM_5", "REQ_DATE", "REQ_TIME", "REQ_USER"}) {
                log.addProperty(key, s(trigger, key));
            }
            log.addProperty("DEVICE_RECID", s(trigger, "RecID"));
            log.addProperty("ROWS", String.valueOf(rows));
            log.addProperty("DTO", now("yyyy/MM/dd HH:mm:ss"));
            JsonObject entry = new JsonObject();
            entry.addProperty("TABLE", "DEVICEUPLOADS");
            entry.addProperty("MODE", "INSERT");
            entry.add("KEYS", new JsonObject());
            JsonArray logRows = new JsonArray();
            logRows.add(log);
            entry.add("ROWS", logRows);
            db.transaction(t -> writeTable(t, entry));
            r.ok(s(trigger, "TASK") + " " + s(trigger, "TASK_ACTION") + ": " + rows + " Row(s) Stored", rowsResult(rows));
        } catch (SQLException e) {
            r.reply("E-SQL", "Upload Failed: " + e.getMessage(), null);
        }
    }

    /** The device's audit trail rows, added to SysAudit. */
    private void sysAudit(ApiServer.Request r) throws Exception {
        if (!licensed(r)) return;
        try {
            int rows = writeTables(r.json());
            r.ok(rows + " Audit Row(s) Stored", rowsResult(rows));
        } catch (SQLException e) {
            r.reply("E-SQL", "Audit Failed: " + e.getMessage(), null);
        }
    }

    /** The waiting triggers for the device (or for every device) of the company and branch. */
    private void deviceTriggers(ApiServer.Request r) throws Exception {
        if (!licensed(r)) return;
        JsonArray rows = db.query("SELECT [RECID] AS [RecID],[CO],[BRANCH],[TASK],[TASK_ACTION],[TXTP],[DOCNO],[STOCKCODE],[LINKCODE],"
                        + "[PARAM_1],[PARAM_2],[PARAM_3],[PARAM_4],[PARAM_5],[STATUS] FROM [DEVICETRIGGERS] "
                        + "WHERE [CO]=? AND [BRANCH]=? AND [DEVICEID] IN (?,'') AND [STATUS]='0' ORDER BY [RECID]",
                r.p("co"), r.p("branch"), r.p("deviceid"));
        r.ok(rows.size() + " Trigger(s)", rows);
    }

    /** The company rows a server trigger hands the device (body: the trigger), as {TABLES: [{TABLE, ROWS}]}. */
    private void deviceTriggerData(ApiServer.Request r) throws Exception {
        if (!licensed(r)) return;
        JsonObject trigger = r.json();
        String task = s(trigger, "TASK").toUpperCase(Locale.ROOT);
        String[][] spec = TRIGGER_DATA.get(task);
        if (spec == null) {
            r.reply("X-TASK", "No Data For Task " + task, null);
            return;
        }
        JsonArray tables = new JsonArray();
        for (String[] table : spec) {
            JsonObject values = new JsonObject();
            for (int i = 1; i + 1 < table.length; i += 2) {
                String field = table[i + 1];
                boolean optional = field.startsWith("?");
                String value = s(trigger, optional ? field.substring(1) : field);
                if (optional && value.isEmpty()) continue;
                values.addProperty(table[i], value);
            }
            String name = tableName(table[0]);
            JsonArray rows = new JsonArray();
            if (name != null) {
                List<Object> args = new ArrayList<>();
                String cond = where(columns(name), name, values, args);
                rows = db.query("SELECT * FROM [" + name + "]" + cond + " ORDER BY [RECID]", args.toArray());
                if (SERVER_COLUMNS.containsKey(name.toUpperCase(Locale.ROOT))) {
                    // The device's names of renamed columns go along with the company's.
                    for (JsonElement row : rows) {
                        for (Map.Entry<String, String> rename : SERVER_COLUMNS.get(name.toUpperCase(Locale.ROOT)).entrySet()) {
                            row.getAsJsonObject().addProperty(rename.getKey(), s(row.getAsJsonObject(), rename.getValue()));
                        }
                    }
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("TABLE", table[0]);
            entry.add("ROWS", rows);
            tables.add(entry);
        }
        JsonObject result = new JsonObject();
        result.add("TABLES", tables);
        r.ok("Done", result);
    }

    /** The device's answer to a trigger: "9" done, "2" failed, with its message. */
    private void deviceTriggerStatus(ApiServer.Request r) throws Exception {
        if (!licensed(r)) return;
        int rows = db.update("UPDATE [DEVICETRIGGERS] SET [STATUS]=?,[RES_DATE]=?,[RES_TIME]=?,[RES_DEVICE]=?,[RES_MSG]=? WHERE [RECID]=?",
                r.p("status"), now("yyyy/MM/dd"), now("HH:mm:ss"), r.p("deviceid"), r.p("message"), r.p("recid"));
        if (rows == 0) {
            r.reply("X-NULL", "Trigger " + r.p("recid") + " Not Found", null);
            return;
        }
        r.ok("Done", rowsResult(rows));
    }

    //endregion
}
