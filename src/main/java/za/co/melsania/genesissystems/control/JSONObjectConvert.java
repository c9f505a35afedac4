/*
 * Fills model objects from server rows by reflection. Each JSON2 method creates an empty model and
 * hands it, with the row, to fill; a few then patch fields whose server key differs from the field
 * name. fill indexes the row by upper-case key, walks the model's public fields and converts each
 * primitive JSON value to the field's type. The chat variant first turns an org.json object into a
 * Gson object by printing and re-parsing it.
 */
package za.co.melsania.genesissystems.control;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKAltSuppliers;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKDailyStats;
import za.co.melsania.genesissystems.model.STKKitMaster;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKMstSize;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.STKQuickScan;
import za.co.melsania.genesissystems.model.STKTxan;
import za.co.melsania.genesissystems.model.SYSDIARY;
import za.co.melsania.genesissystems.model.ServerTrigger;
import za.co.melsania.genesissystems.model.SysCardDevice;
import za.co.melsania.genesissystems.model.SysModule;
import za.co.melsania.genesissystems.model.SysUser;
import za.co.melsania.genesissystems.model.SysUserGroup;
import za.co.melsania.genesissystems.model.genchat_CHATS;

/**
 * Server JSON rows to model objects. The model fields are named after the server columns, so each
 * public field takes the value of the key with the same name, compared without case ([RECID] fills
 * RecID). Missing keys and JSON nulls leave the field at its default; numbers sent as text are
 * parsed, and a boolean field takes true, "Y", "1" or "TRUE".
 */
public class JSONObjectConvert {

    private static <T> T fill(T target, JsonObject json) {
        Map<String, JsonElement> values = new HashMap<>();
        // Keys are upper-cased once so every lookup ignores case. Two keys that differ only in
        // case collapse to one, and the later one in iteration order wins.
        for (Map.Entry<String, JsonElement> e : json.entrySet()) values.put(e.getKey().toUpperCase(), e.getValue());
        // getFields covers public fields only, inherited ones included; non-public fields are
        // never touched.
        for (Field f : target.getClass().getFields()) {
            // A static field would be shared by every row and a final one can't be set this way,
            // so both are skipped.
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            JsonElement v = values.get(f.getName().toUpperCase());
            // A missing key, a JSON null, an object or an array all leave the field at its
            // default.
            if (v == null || !v.isJsonPrimitive()) continue;
            JsonPrimitive p = v.getAsJsonPrimitive();
            try {
                Class<?> t = f.getType();
                // Each value is read as text and then converted, so 12 and "12" fill the field the
                // same way. An int goes through double and is cut toward zero, so "12.7" gives 12.
                // Fields of any type other than these six are left alone.
                if (t == String.class) f.set(target, p.getAsString());
                else if (t == int.class) f.setInt(target, (int) Utils.String2Double(p.getAsString()));
                else if (t == long.class) f.setLong(target, Utils.String2Long(p.getAsString()));
                else if (t == double.class) f.setDouble(target, Utils.String2Double(p.getAsString()));
                else if (t == float.class) f.setFloat(target, Utils.String2Float(p.getAsString()));
                else if (t == boolean.class) f.setBoolean(target, p.isBoolean() ? p.getAsBoolean()
                        : p.getAsString().equalsIgnoreCase("Y") || p.getAsString().equals("1") || p.getAsString().equalsIgnoreCase("TRUE"));
            } catch (IllegalAccessException e) {
                // A field that can't be set keeps its default, and the rest of the row still
                // fills.
                e.fillInStackTrace();
            }
        }
        return target;
    }

    public static STKMaster JSON2STOCK(JsonObject json) {
        return fill(new STKMaster(), json);
    }

    public static STKPrice JSON2STOCKPRICE(JsonObject json) {
        return fill(new STKPrice(), json);
    }

    public static STKMstSize JSON2STOCKSIZE(JsonObject json) {
        return fill(new STKMstSize(), json);
    }

    public static STKTxan JSON2STOCKTXAN(JsonObject json) {
        return fill(new STKTxan(), json);
    }

    public static STKBalance JSON2STOCKBAL(JsonObject json) {
        return fill(new STKBalance(), json);
    }

    public static STKAltBarcode JSON2ALTBARCDOE(JsonObject json) {
        return fill(new STKAltBarcode(), json);
    }

    /** The server names the alternative code ALTSTOCKCODE. */
    public static STKAltStockCode JSON2ALTCDOE(JsonObject json) {
        STKAltStockCode code = fill(new STKAltStockCode(), json);
        // The fallback key is matched with exact case, unlike in fill, and it is used only when
        // fill left ALTCODE empty.
        if (code.ALTCODE.isEmpty() && json.has("ALTSTOCKCODE") && !json.get("ALTSTOCKCODE").isJsonNull()) {
            code.ALTCODE = json.get("ALTSTOCKCODE").getAsString();
        }
        return code;
    }

    public static STKAltSuppliers JSON2ALTSUPPLIER(JsonObject json) {
        return fill(new STKAltSuppliers(), json);
    }

    public static STKDailyStats JSON2DAILYSTATS(JsonObject json) {
        return fill(new STKDailyStats(), json);
    }

    public static STKKitMaster JSON2KITMST(JsonObject json) {
        return fill(new STKKitMaster(), json);
    }

    public static STKQuickScan JSON2QUICKSCAN(JsonObject json) {
        return fill(new STKQuickScan(), json);
    }

    public static POSTillMaster JSON2TILL(JsonObject json) {
        return fill(new POSTillMaster(), json);
    }

    /** A user row; the server keeps the user's phone number in CELLNO. */
    public static SysUser JSON2USER(JsonObject json) {
        SysUser user = fill(new SysUser(), json);
        // This runs after fill, so PHONE always takes CELLNO's value, even when the row also has a
        // PHONE key.
        user.PHONE = Utils.JSON_String(json, "CELLNO");
        return user;
    }

    public static SysUserGroup JSON2USERGROUP(JsonObject json) {
        return fill(new SysUserGroup(), json);
    }

    public static SysModule JSON2MOD(JsonObject json) {
        return fill(new SysModule(), json);
    }

    public static SYSDIARY JSON2SYSDIARY(JsonObject json) {
        return fill(new SYSDIARY(), json);
    }

    public static ServerTrigger JSON2ServerTrigger(JsonObject json) {
        return fill(new ServerTrigger(), json);
    }

    public static SysCardDevice JSON2CARDDEVICE(JsonObject json) {
        return fill(new SysCardDevice(), json);
    }

    /**
     * A terminal from the card-service API (keys such as deviceId, bankName, issuer, hostAddress,
     * status); a terminal sent with terminalId or serialNumber instead of deviceId takes that as
     * DEVICEID.
     */
    public static SysCardDevice JSON2CARDDEVICE_S2S(JsonObject json) {
        SysCardDevice device = fill(new SysCardDevice(), json);
        // fill has already matched deviceId to DEVICEID without regard to case; terminalId is
        // tried next, then serialNumber.
        if (device.DEVICEID.isEmpty()) device.DEVICEID = Utils.JSON_String(json, "terminalId");
        if (device.DEVICEID.isEmpty()) device.DEVICEID = Utils.JSON_String(json, "serialNumber");
        return device;
    }

    public static genchat_CHATS JSON2GENCHAT_CHAT(JSONObject json) {
        // The org.json object is printed and re-parsed into a Gson tree so that the same fill can
        // serve it.
        return fill(new genchat_CHATS(), JsonParser.parseString(json.toString()).getAsJsonObject());
    }
}
