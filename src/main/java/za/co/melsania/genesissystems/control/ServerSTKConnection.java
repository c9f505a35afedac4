/*
 * Builds stock requests for the server and reads their answers through the inherited HTTP helper.
 * Every call sends the query parameters from Params, gathered from the GENESIS globals, to a URL
 * made by ServerPath. Search turns one returned row into an STKMaster through JSONObjectConvert.
 * For uploads, Keys, Rows and Table assemble each table entry, and UpdateStkMaster sends nine of
 * them as one TABLES body in a single request. Result turns that reply into a SparseArray keyed 0
 * to 2, while failed searches append the server's message to the inherited ErrorMessage.
 */
package za.co.melsania.genesissystems.control;

import android.util.SparseArray;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKAltSuppliers;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKDailyStats;
import za.co.melsania.genesissystems.model.STKKitMaster;
import za.co.melsania.genesissystems.model.STKKitSales;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKPrice;

/**
 * Stock calls on the company server (GENESIS.connection.ServerURL): looking a code up in the
 * company's stock master or in the global stock master (GSM), and sending one item with its
 * related rows to the company's master.
 * <p>
 * Rows go to the server as "tables": {TABLE: name, MODE, KEYS: {column: value}, ROWS: [rows]}.
 * MODE "REPLACE" removes the rows matching KEYS and stores ROWS; "MERGE" updates each row found by
 * its KEYS columns, or adds it; "DELETE" only removes the rows matching KEYS; "INSERT" adds ROWS.
 * The answer is
 * {CODE: "0" when done, MESSAGE, RESULT}.
 */
public class ServerSTKConnection extends WebRequests {

    /**
     * The four MODE values a table entry can carry; UpdateStkMaster only uses MERGE and REPLACE.
     */
    static final String REPLACE = "REPLACE", MERGE = "MERGE", DELETE = "DELETE", INSERT = "INSERT";

    public ServerSTKConnection() {
        super();
    }

    /**
     * Null becomes empty text, so every parameter and key is still sent rather than dropped.
     */
    private static String nz(String value) {
        return value == null ? "" : value;
    }

    /**
     * The three parts are joined with no separator before the version, so ServerURL must supply
     * any slash it needs. The global is read on every call, so a changed connection applies at
     * once.
     */
    static String ServerPath(String name) {
        return GENESIS.connection.ServerURL + GENESIS.API_VERSION + "/" + name;
    }

    /** The parameters every call carries: app, device, user, licence flag and the profile keys. */
    static ListMultimap<String, String> Params() {
        ListMultimap<String, String> params = ArrayListMultimap.create();
        params.put("appid", nz(GENESIS.CURRENT_APPID));
        params.put("module", nz(GENESIS.CURRENT_MODULE));
        params.put("deviceid", nz(GENESIS.DEVICE_ID));
        params.put("devicename", nz(GENESIS.DEVICE_NAME));
        params.put("version", nz(GENESIS.APP_VERSION));
        params.put("usercode", nz(GENESIS.CURRENT_USERCODE));
        params.put("licenseskip", nz(GENESIS.API_LICENSE_SKIP));
        // With no profile loaded, the four profile keys are left out entirely rather than sent
        // empty.
        if (GENESIS.CurrentProfile != null) {
            params.put("client", nz(GENESIS.CurrentProfile.ServerCode));
            params.put("shopcode", nz(GENESIS.CurrentProfile.S2SCODE));
            params.put("co", nz(GENESIS.CurrentProfile.CO));
            params.put("branch", nz(GENESIS.CurrentProfile.BRANCH));
        }
        return params;
    }

    /** One table of an upload: its rows and the key columns that say which server rows they replace. */
    static JsonObject Table(String table, String mode, JsonObject keys, JsonArray rows) {
        JsonObject entry = new JsonObject();
        entry.addProperty("TABLE", table);
        entry.addProperty("MODE", mode);
        // Null keys or rows become an empty object or array, so every entry always carries all
        // four fields.
        entry.add("KEYS", keys == null ? new JsonObject() : keys);
        entry.add("ROWS", rows == null ? new JsonArray() : rows);
        return entry;
    }

    /** Key columns from name/value pairs: Keys("CO", co, "BRANCH", branch). */
    static JsonObject Keys(String... pairs) {
        JsonObject keys = new JsonObject();
        // The i + 1 bound drops a trailing name that has no value: Keys("CO", "1", "BRANCH")
        // yields only CO. A repeated name keeps its last value, because addProperty replaces it.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            keys.addProperty(pairs[i], nz(pairs[i + 1]));
        }
        return keys;
    }

    /** Model objects as JSON rows (public fields by name). */
    static JsonArray Rows(List<?> list) {
        JsonArray rows = new JsonArray();
        if (list != null) {
            // Gson leaves out fields that are null by default, so such columns are absent from the
            // row rather than sent as null. Null list elements are skipped.
            Gson gson = new Gson();
            for (Object row : list) {
                if (row != null) rows.add(gson.toJsonTree(row));
            }
        }
        return rows;
    }

    /**
     * Overloads are chosen at compile time, so a List whose static type is Object would land here
     * and become one row.
     */
    static JsonArray Rows(Object row) {
        JsonArray rows = new JsonArray();
        if (row != null) rows.add(new Gson().toJsonTree(row));
        return rows;
    }

    /** The answer as the app's result map: 0 the code, 1 the message, 2 the rows stored. */
    static SparseArray<String> Result(JsonObject json) {
        SparseArray<String> result = new SparseArray<>();
        // A missing reply gets its own code, X-NULL, so callers can tell it apart from any code
        // the server sent.
        if (json == null) {
            result.put(0, "X-NULL");
            result.put(1, "Sorry, No Response From Server!!");
            result.put(2, "");
            return result;
        }
        result.put(0, Utils.JSON_String(json, "CODE"));
        result.put(1, Utils.JSON_String(json, "MESSAGE"));
        String rows = "";
        JsonElement data = json.get("RESULT");
        // The stored-row count is filled only when RESULT is an object; otherwise slot 2 stays
        // empty.
        if (data != null && data.isJsonObject()) rows = Utils.JSON_String(data.getAsJsonObject(), "ROWS");
        result.put(2, rows);
        return result;
    }

    /** Looks a code up in the company's stock master; null when the server has no such item. */
    public STKMaster SearchStkMaster(String Code, String PriceCode) {
        return Search("STK-SEARCH", Code, PriceCode);
    }

    /** Looks a code up in the global stock master (GSM); null when it has no such item. */
    public STKMaster SearchGSMMaster(String Code, String PriceCode) {
        return Search("GSM-SEARCH", Code, PriceCode);
    }

    /**
     * The server finds the item by stock code, barcode or alternative barcode; its price for
     * PriceCode comes back as DEFAULT_INCL / DEFAULT_EXCL.
     */
    private STKMaster Search(String name, String Code, String PriceCode) {
        ListMultimap<String, String> params = Params();
        params.put("code", nz(Code));
        params.put("pricecode", nz(PriceCode));
        JsonObject json = HttpRequestJsonObject(ServerPath(name), params, "{}");
        // A non-"0" code is treated like a missing item, returning null, but its message is
        // appended to ErrorMessage so callers can tell the two apart.
        if (json == null || !Utils.JSON_String(json, "CODE").equals("0")) {
            if (json != null) ErrorMessage.append(Utils.JSON_String(json, "MESSAGE"));
            return null;
        }
        // RESULT may be an array, whose first element is taken, or a single object. An empty array
        // stays an array, fails the isJsonObject test and yields null.
        JsonElement row = json.get("RESULT");
        if (row != null && row.isJsonArray() && row.getAsJsonArray().size() > 0) {
            row = row.getAsJsonArray().get(0);
        }
        if (row == null || !row.isJsonObject() || row.getAsJsonObject().size() == 0) {
            return null;
        }
        return JSONObjectConvert.JSON2STOCK(row.getAsJsonObject());
    }

    /**
     * Sends one item to the company's stock master with its prices, alternative suppliers,
     * barcodes and codes, balances, kit sales, daily statistics and kit lines; each set replaces
     * what the server holds for the item.
     */
    public SparseArray<String> UpdateStkMaster(String CO, String Branch, STKMaster Stock, List<STKPrice> Prices,
                                               List<STKAltSuppliers> AltSuppliers, List<STKAltBarcode> AltBarcodes,
                                               List<STKAltStockCode> AltStockCodes, List<STKBalance> Balances,
                                               List<STKKitSales> KitSales, List<STKDailyStats> DailyStats,
                                               List<STKKitMaster> KitMasters) {
        // Stock must not be null; its STOCKCODE and LINKCODE key every table below.
        String code = Stock.STOCKCODE, link = Stock.LINKCODE;
        JsonObject item = Keys("CO", CO, "BRANCH", Branch, "STOCKCODE", code, "LINKCODE", link);
        // These keys leave out LINKCODE, so replacing by them clears every row under the stock
        // code, whatever its link code.
        JsonObject family = Keys("CO", CO, "BRANCH", Branch, "STOCKCODE", code);

        // Alternative suppliers are kept without the item's codes on the device.
        JsonArray suppliers = Rows(AltSuppliers);
        // Each serialized supplier gets the item's codes added; addProperty overwrites any value
        // already in the row.
        for (JsonElement row : suppliers) {
            row.getAsJsonObject().addProperty("STOCKCODE", code);
            row.getAsJsonObject().addProperty("LINKCODE", link);
        }

        JsonArray tables = new JsonArray();
        // MERGE updates the existing master row or adds it, where REPLACE would first delete it.
        tables.add(Table("STKMaster", MERGE, item, Rows(Stock)));
        tables.add(Table("STKPrice", REPLACE, item, Rows(Prices)));
        tables.add(Table("STKAltSuppliers", REPLACE, item, suppliers));
        tables.add(Table("STKAltBarcodes", REPLACE, item, Rows(AltBarcodes)));
        tables.add(Table("STKAltStockCodes", REPLACE, item, Rows(AltStockCodes)));
        tables.add(Table("STKBalance", REPLACE, family, Rows(Balances)));
        // These two tables' key names are in mixed case, and they are sent exactly as spelled
        // here.
        tables.add(Table("STKKitSales", REPLACE, Keys("CO", CO, "Branch", Branch, "StockCode", code), Rows(KitSales)));
        tables.add(Table("STKDailyStats", REPLACE, Keys("CO", CO, "Branch", Branch, "StockCode", code, "LinkCode", link), Rows(DailyStats)));
        // An empty or null list still sends a REPLACE entry with no rows, so the server's matching
        // rows are removed and nothing takes their place.
        tables.add(Table("STKKitMaster", REPLACE, family, Rows(KitMasters)));

        JsonObject body = new JsonObject();
        body.add("TABLES", tables);
        JsonObject json = HttpRequestJsonObject(ServerPath("STK-UPDATE"), Params(), body.toString());
        SparseArray<String> result = Result(json);
        // Result always fills slot 0, and X-NULL never equals "0". The success text is therefore
        // added only when the server reports success and gives no message of its own.
        if (result.get(0).equals("0") && result.get(1).isEmpty()) {
            result.put(1, "Stock <b>" + code + "</b> Exported!");
        }
        return result;
    }
}
