package za.co.melsania.genesissystems.control;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;


import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.AppParam;
import za.co.melsania.genesissystems.model.DOCDetails;
import za.co.melsania.genesissystems.model.DOCImports;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.PriceGrid;
import za.co.melsania.genesissystems.model.STKDocDet;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.STKGRVDETL;
import za.co.melsania.genesissystems.model.STKGRVHEAD;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.STKTxan;
import za.co.melsania.genesissystems.model.SysTax;
import za.co.melsania.genesissystems.model.TrolleyImports;
import za.co.melsania.genesissystems.model.TrolleyItem;
import za.co.melsania.genesissystems.services.EODWorker;
import za.co.melsania.genesissystems.services.OnceServerWorker;
import za.co.melsania.genesissystems.services.ServerWorker;
import za.co.melsania.genesissystems.views.AboutActivity;
import za.co.melsania.genesissystems.views.AppNotesActivity;
import za.co.melsania.genesissystems.views.ManualProfileActivity;
import za.co.melsania.genesissystems.views.PDFViewerActivity;
import za.co.melsania.genesissystems.views.ServerImportActivity;
import za.co.melsania.genesissystems.views.WebActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * Shared static helpers: value parsing and formatting, cursor and JSON readers, pricing and VAT
 * rules, device and file helpers, the screen and keyboard openers, work registration and the
 * document/till helpers of DocumentUtil and the till screens.
 * Response arrays follow the app's convention: 0 = status ("0" is success), 1 = message, 2 = value.
 */
public class Utils {

    //region Maps and parsing
    public static String Number_Map_String(SparseArray<String> map, int key) {
        if (map == null) return "";
        String v = map.get(key);
        return v == null ? "" : v;
    }

    public static double Number_Map_Double(SparseArray<Double> map, int key) {
        if (map == null) return 0;
        Double v = map.get(key);
        return v == null ? 0 : v;
    }

    public static String Map_String(Map<String, String> map, String key) {
        if (map == null) return "";
        String v = map.get(key);
        return v == null ? "" : v;
    }

    public static String ValidateValue(String value, String defaultValue) {
        return (value == null || value.trim().isEmpty()) ? defaultValue : value;
    }

    public static int String2Int(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return (int) String2Double(value);
        }
    }

    /**
     * Compares two dotted versions part by part as numbers ("1.10" is above "1.9.5"); a missing
     * part counts as 0.
     */
    public static int compareVersions(String a, String b) {
        String[] x = a.split("\\."); String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = (i < x.length) ? String2Int(x[i]) : 0;
            int q = (i < y.length) ? String2Int(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    public static long String2Long(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return (long) String2Double(value);
        }
    }

    public static double String2Double(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float String2Float(String value) {
        return (float) String2Double(value);
    }

    public static boolean isNumber(String value) {
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null when the text does not parse with the pattern.
     */
    public static Date String2Date(String pattern, String value) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static Date IncrementDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date IncrementMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /**
     * The hour of a "HH:mm:ss" time.
     */
    public static int getHour(String time) {
        return String2Int(time.trim().split(":")[0]);
    }

    /**
     * Seconds since midnight of a "HH:mm:ss" time.
     */
    public static long getTimeInSeconds(String time) {
        String[] p = time.trim().split(":");
        long seconds = 0;
        for (int i = 0; i < 3; i++) seconds = seconds * 60 + (i < p.length ? String2Long(p[i]) : 0);
        return seconds;
    }

    public static boolean containsValue(int[] values, int value) {
        for (int v : values) if (v == value) return true;
        return false;
    }

    public static boolean hasStringStartingWith(String[] values, String prefix) {
        for (String v : values) if (v != null && v.startsWith(prefix)) return true;
        return false;
    }

    /**
     * Position of the option whose code (see StripCode) or whole text is the value; 0 when none.
     */
    public static int getIndex(String[] options, String value) {
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(value) || StripCode(options[i]).equalsIgnoreCase(value)) return i;
        }
        return 0;
    }

    /**
     * Position of the device file with the path; 0 when none.
     */
    public static int getIndex(List<File> files, String path) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getAbsolutePath().equals(path)) return i;
        }
        return 0;
    }

    public static Map<String, Float> sortMap(Map<String, Float> map, boolean descending) {
        List<Map.Entry<String, Float>> entries = new ArrayList<>(map.entrySet());
        entries.sort((a, b) -> descending ? Float.compare(b.getValue(), a.getValue()) : Float.compare(a.getValue(), b.getValue()));
        Map<String, Float> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, Float> e : entries) sorted.put(e.getKey(), e.getValue());
        return sorted;
    }
    //endregion

    //region Text and formatting
    /**
     * SQL string literal: single quotes doubled.
     */
    public static String QuotedStr(String value) {
        return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
    }

    /**
     * Escapes text for use inside a JSON string.
     */
    public static String escape(CharSequence value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The code part of an option text: "AP80=AP80 Service" gives "AP80", "0-Offline" gives "0";
     * text without "=" or "-" is returned trimmed.
     */
    public static String StripCode(String value) {
        if (value == null) return "";
        int i = value.indexOf('=');
        if (i < 0) i = value.indexOf('-');
        return (i < 0 ? value : value.substring(0, i)).trim();
    }

    /**
     * A record code as stored: upper case, letters and digits only.
     */
    public static String CodeFormat(String value) {
        return value == null ? "" : value.trim().toUpperCase().replaceAll("[^A-Z0-9]", "");
    }

    /**
     * The text cut to at most the given length.
     */
    public static String WrapText(String value, int length) {
        if (value == null) return "";
        return value.length() > length ? value.substring(0, length) : value;
    }

    public static String CharReplicate(String value, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(value);
        return sb.toString();
    }

    /**
     * Right-aligned: the text padded on the left with the fill to the length (not cut).
     */
    public static String FullSizeString(String value, String fill, int length) {
        StringBuilder sb = new StringBuilder(value == null ? "" : value);
        while (!fill.isEmpty() && sb.length() < length) sb.insert(0, fill);
        return sb.toString();
    }

    /**
     * Left-aligned: the text padded on the right with the fill and cut to the length.
     */
    public static String FullSizeString_END(String value, String fill, int length) {
        StringBuilder sb = new StringBuilder(value == null ? "" : value);
        while (!fill.isEmpty() && sb.length() < length) sb.append(fill);
        return sb.length() > length ? sb.substring(0, Math.max(length, 0)) : sb.toString();
    }

    /**
     * Centred in the length with the fill on both sides, cut to the length.
     */
    public static String FullSizeString_CENTER(String value, String fill, int length) {
        String text = value == null ? "" : value;
        if (text.length() >= length) return text.substring(0, Math.max(length, 0));
        int left = (length - text.length()) / 2;
        return FullSizeString_END(CharReplicate(fill, left) + text, fill, length);
    }

    public static String Cp1252String(byte[] bytes) {
        return new String(bytes, Charset.forName("windows-1252"));
    }

    public static String format2Decimal(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    public static String formatDecimal(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    public static String formatDecimal(double value, int decimals) {
        return String.format(Locale.US, "%." + Math.max(decimals, 0) + "f", value);
    }

    /**
     * Whole numbers without decimals, others with up to two: 3.0 gives "3", 2.5 gives "2.5".
     */
    public static String formatDecimalSmart(double value) {
        return new BigDecimal(String.format(Locale.US, "%.2f", value)).stripTrailingZeros().toPlainString();
    }

    public static String formatWeight(double value) {
        return String.format(Locale.US, "%.3f", value);
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Rounds half up to the given decimals: sg_RoundTo(2.345, 2) gives 2.35.
     */
    public static double sg_RoundTo(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * A number of the given count of random digits (the first is never 0).
     */
    public static String GenerateRandomNumbersKeys(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(i == 0 ? 1 + random.nextInt(9) : random.nextInt(10));
        return sb.toString();
    }

    public static String createTransactionID() {
        return UUID.randomUUID().toString().toUpperCase();
    }
    //endregion

    //region Colours and drawables
    public static String getColorHex(Context context, int colorRes) {
        return String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, colorRes));
    }

    public static boolean isColorDark(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5;
    }

    /**
     * A CSS "rgb(r, g, b)" or "rgba(r, g, b, a)" value as a colour int.
     */
    public static int parseRGB(String rgb) {
        String[] p = rgb.substring(rgb.indexOf('(') + 1, rgb.indexOf(')')).split(",");
        return Color.rgb(String2Int(p[0]), String2Int(p[1]), String2Int(p[2]));
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }
    //endregion

    //region Cursor and JSON readers
    public static String getCursorString(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        if (i < 0 || cursor.isNull(i)) return "";
        return cursor.getString(i);
    }

    public static int getCursorINT(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        return (i < 0 || cursor.isNull(i)) ? 0 : cursor.getInt(i);
    }

    public static byte[] getCursorBLOB(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        return (i < 0 || cursor.isNull(i)) ? null : cursor.getBlob(i);
    }

    public static String JSON_String(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) return "";
        return json.optString(key, "");
    }

    /**
     * The key's value of a JSON object as text; "" when missing or null.
     */
    public static String JSON_String(JsonElement json, String key) {
        if (json == null || !json.isJsonObject()) return "";
        JsonElement v = json.getAsJsonObject().get(key);
        if (v == null || v.isJsonNull()) return "";
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    public static int JSON_Int(JsonElement json, String key) {
        return String2Int(JSON_String(json, key));
    }

    public static double JSON_Double(JSONObject json, String key) {
        return String2Double(JSON_String(json, key));
    }

    public static float JSON_Float(JSONObject json, String key) {
        return String2Float(JSON_String(json, key));
    }

    public static boolean isJSONValid(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (Exception e) {
            try {
                new JSONArray(text);
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }
    //endregion

    //region Pricing and VAT
    public static double CalculateIncl(double excl, double vatRate) {
        return excl * (1 + vatRate / 100.0);
    }

    public static double CalculateExcl(double incl, double vatRate) {
        return incl / (1 + vatRate / 100.0);
    }

    /**
     * The VAT rate (percent) of the VAT code; 0 for an unknown code.
     */
    public static double sld_GetVATRate(hubDB db, String vatCode) {
        for (SysTax tax : db.getSysTAXes()) {
            if (tax.taxCode.equalsIgnoreCase(vatCode)) return tax.taxRate;
        }
        return 0;
    }

    /**
     * Rounds a selling price by its rounding rule: "0" or "" none, "1" to 5 cents, "2" to 10
     * cents, "3" to 50 cents, "4" to 2 decimals, "5" to the rand, "6" up to .99, "9" up to the next
     * rand.
     */
    public static double sld_Price_Rounding(double price, String rule) {
        switch (rule == null ? "" : rule.trim()) {
            case "1": return sg_RoundTo(Math.round(price / 0.05) * 0.05, 2);
            case "2": return sg_RoundTo(Math.round(price / 0.10) * 0.10, 2);
            case "3": return sg_RoundTo(Math.round(price / 0.50) * 0.50, 2);
            case "4": return sg_RoundTo(price, 2);
            case "5": return Math.round(price);
            case "6": return price <= 0 ? price : sg_RoundTo(Math.ceil(sg_RoundTo(price, 2) + 0.01) - 0.01, 2);
            case "9": return Math.ceil(sg_RoundTo(price, 2));
            default: return price;
        }
    }

    /**
     * The shelf cost code of a cost: its cents written with letters, 1=A .. 9=I, 0=J
     * (12.50 gives "ABEJJ").
     */
    public static String sld_CostCode(double cost) {
        String digits = String.valueOf(Math.abs(Math.round(cost * 100)));
        StringBuilder sb = new StringBuilder();
        for (char c : digits.toCharArray()) sb.append(c == '0' ? 'J' : (char) ('A' + (c - '1')));
        return sb.toString();
    }

    /**
     * Fills the price from its INCL (else EXCL) and the VAT rate, and its markup and GP against
     * the inclusive cost.
     */
    public static void CalculateSTKPrice(STKPrice price, double vatRate, double costIncl) {
        if (price.INCL > 0) price.EXCL = sg_RoundTo(CalculateExcl(price.INCL, vatRate), 2);
        else if (price.EXCL > 0) price.INCL = sg_RoundTo(CalculateIncl(price.EXCL, vatRate), 2);
        double dif = price.INCL - costIncl;
        price.MUP = costIncl > 0 ? sg_RoundTo(dif / costIncl * 100, 2) : 0;
        price.GP = price.INCL > 0 ? sg_RoundTo(dif / price.INCL * 100, 2) : 0;
    }

    /**
     * Line totals of a trolley line: price and costs times quantity.
     */
    public static void CalculateLineTotal_LITE(TrolleyItem item) {
        item.LineTotal = sg_RoundTo(item.Price * item.Quantity, 2);
        item.LineTotalCostExcl = sg_RoundTo(item.CostExcl * item.Quantity, 5);
        item.LineTotalCostIncl = sg_RoundTo(item.CostIncl * item.Quantity, 5);
    }

    /**
     * From GENESIS.PRICEGRID, the price valid for the quantity (FromQty..ToQty, MinBuy reached by
     * buyQty) with the lowest effective price; forced prices (Prty "0") win over all others.
     * Null when none applies.
     */
    public static PriceGrid spg_PickLowestPrice(double qty, double buyQty) {
        PriceGrid best = null;
        for (PriceGrid p : GENESIS.PRICEGRID) {
            if (qty < p.FromQty || qty > p.ToQty || buyQty < p.MinBuy) continue;
            boolean forced = "0".equals(p.Prty), bestForced = best != null && "0".equals(best.Prty);
            if (best == null || (forced && !bestForced) || (forced == bestForced && p.Effective_Price_Excl < best.Effective_Price_Excl)) best = p;
        }
        return best;
    }
    //endregion

    //region Documents and tills
    /**
     * A trolley line for a stock item: cost from the last (costBase "L") or average cost, price
     * exclusive (vatIndicator "E") or inclusive, credit for the return types POSCSR/POSART.
     */
    public static TrolleyItem GetTrolleyItem(hubDB db, STKMaster m, String costBase, String vatIndicator, String txtp, double qty) {
        TrolleyItem t = new TrolleyItem();
        t.CO = m.CO;
        t.Branch = m.BRANCH;
        t.WH = m.DEFAULTWH;
        t.StockCode = m.STOCKCODE;
        t.LinkCode = m.LINKCODE;
        t.UUID = m.LINKCODE.isEmpty() ? m.STOCKCODE : m.LINKCODE;
        t.Barcode = m.BARCODE;
        t.Description1 = m.DESCRIPTION1;
        t.Description2 = m.DESCRIPTION2;
        t.Units = m.UNITS;
        t.StockType = m.STOCKTYPE;
        t.SizeItem = m.SizeItem;
        t.Supplier = m.SUPPLIER;
        t.SellDecimal = m.SELLDECIMAL;
        t.VATCode = m.VATCODE;
        t.VATRate = sld_GetVATRate(db, m.VATCODE);
        t.onHand = m.DEFAULT_ONHAND;
        t.AvgCostExcl = m.AvgCostExcl;
        t.AvgCostIncl = m.AvgCostIncl;
        t.CostExcl = "L".equalsIgnoreCase(costBase) ? m.LastCostExcl : m.AvgCostExcl;
        t.CostIncl = "L".equalsIgnoreCase(costBase) ? m.LastCostIncl : m.AvgCostIncl;
        t.Excl = m.DEFAULT_EXCL;
        t.Incl = m.DEFAULT_INCL;
        t.Price = "E".equalsIgnoreCase(vatIndicator) ? t.Excl : t.Incl;
        t.Quantity = qty;
        t.DRCR = (txtp.equalsIgnoreCase("POSCSR") || txtp.equalsIgnoreCase("POSART")) ? "C" : "D";
        t.LineTotal = sg_RoundTo(t.Price * qty, Math.max(t.SellDecimal, 2));
        t.LineTotalCostExcl = t.CostExcl * qty;
        t.LineTotalCostIncl = t.CostIncl * qty;
        return t;
    }

    /**
     * A document line from a trolley line: quantities, prices, line totals (exclusive, inclusive,
     * VAT) and costs. The caller adds the document keys.
     */
    public static DOCDetails GetDOCDetails(TrolleyItem t) {
        DOCDetails d = new DOCDetails();
        d.CO = t.CO;
        d.BRANCH = t.Branch;
        d.Wh = t.WH;
        d.StockCode = t.StockCode;
        d.LinkCode = t.LinkCode;
        d.BarCode = t.Barcode;
        d.Description1 = t.Description1;
        d.Description2 = t.Description2;
        d.StockType = t.StockType;
        d.Units = t.Units;
        d.VATRate = t.VATRate;
        d.Quantity = t.Quantity;
        d.LinkQty = t.Quantity * (t.Units > 0 ? t.Units : 1);
        d.Price = t.Price;
        d.PriceExcl = t.Excl;
        d.LineTotal = t.LineTotal;
        d.LineTotalExcl = sg_RoundTo(t.Excl * t.Quantity, 2);
        d.LineTotalIncl = sg_RoundTo(t.Incl * t.Quantity, 2);
        d.LineVAT = sg_RoundTo(d.LineTotalIncl - d.LineTotalExcl, 2);
        d.TotalCostExcl = t.LineTotalCostExcl != 0 ? t.LineTotalCostExcl : t.CostExcl * t.Quantity;
        d.TotalCostIncl = t.LineTotalCostIncl != 0 ? t.LineTotalCostIncl : t.CostIncl * t.Quantity;
        d.Promotion = t.Promotion;
        d.Supervisor = t.SUPERVISOR;
        d.DRCR = t.DRCR;
        d.BASEREF = t.BASEREF;
        d.BASETYPE = t.BASETYPE;
        d.BasePrice = t.Price;
        d.BasePriceCode = t.PriceCode;
        d.LoyaltyPnts = t.LoyaltyPnts;
        d.QtyInvoice = t.Quantity;
        return d;
    }

    public static DOCImports GetDOCImport(TrolleyImports t) {
        DOCImports d = new DOCImports();
        d.ImpTxTp = t.TxTp;
        d.ImpDocNo = t.DocNo;
        return d;
    }

    /**
     * A stock-adjustment line for a stock item, valued at its average cost.
     */
    public static STKDocDet GetDocDetail(hubDB db, STKMaster m) {
        STKDocDet d = new STKDocDet();
        d.CO = m.CO;
        d.BRANCH = m.BRANCH;
        d.StockCode = m.STOCKCODE;
        d.LinkCode = m.LINKCODE;
        d.BarCode = m.BARCODE;
        d.Description1 = m.DESCRIPTION1;
        d.Description2 = m.DESCRIPTION2;
        d.StockType = m.STOCKTYPE;
        d.Units = m.UNITS > 0 ? m.UNITS : 1;
        d.VATCode = m.VATCODE;
        d.VATRate = sld_GetVATRate(db, m.VATCODE);
        d.LastCostExcl = m.LastCostExcl;
        d.LastCostIncl = m.LastCostIncl;
        d.AvgCostExcl = m.AvgCostExcl;
        d.AvgCostIncl = m.AvgCostIncl;
        d.Price = m.AvgCostExcl;
        d.Onhand = m.DEFAULT_ONHAND / d.Units;
        d.SuppCode = m.SUPPCODE;
        d.Sqmbox = m.SQMBOX;
        d.SizeItem = m.SizeItem;
        d.SerialTrack = m.SERIALTRACK;
        d.TileItem = m.TileItem;
        d.TileBatchTrack = m.TileBatchTrack;
        d.Virtualcard = m.VirtualCard;
        return d;
    }

    /**
     * The stock transaction of a sales document line (exclusive price and amount, VAT).
     */
    public static STKTxan GetSTKTxan(DOCDetails d) {
        STKTxan x = new STKTxan();
        x.CO = d.CO;
        x.BRANCH = d.BRANCH;
        x.STOCKCODE = d.StockCode;
        x.LINKCODE = d.LinkCode;
        x.TXTP = d.TXTP;
        x.DOCNO = d.DocNo;
        x.AP = d.AP;
        x.TRANDATE = d.TranDate;
        x.WH = d.Wh;
        x.QTY = d.Quantity;
        x.LINKQTY = d.LinkQty;
        x.UNITS = d.Units;
        x.PRICE = d.PriceExcl;
        x.AMOUNT = d.LineTotalExcl;
        x.TAXAMOUNT = d.LineVAT;
        x.TAXRATE = d.VATRate;
        x.TAXINDICATOR = d.VATIndicator;
        x.SUPERVISOR = d.Supervisor;
        x.AVGCostExcl = d.Quantity != 0 ? d.TotalCostExcl / d.Quantity : 0;
        x.AVGCostIncl = d.Quantity != 0 ? d.TotalCostIncl / d.Quantity : 0;
        return x;
    }

    /**
     * The stock transaction of a GRV line.
     */
    public static STKTxan GetSTKTxan(STKGRVDETL d, STKGRVHEAD h) {
        STKTxan x = new STKTxan();
        x.CO = d.CO;
        x.BRANCH = d.Branch;
        x.STOCKCODE = d.STOCKCODE;
        x.LINKCODE = d.LINKCODE;
        x.TXTP = d.TXTP;
        x.DOCNO = d.GRVNO;
        x.AP = h.AP;
        x.TRANDATE = h.GRVDATE;
        x.WH = d.WH.isEmpty() ? h.WH : d.WH;
        x.REFNO = h.DOCREFERENCE;
        x.QTY = d.RECVQTY;
        x.LINKQTY = d.RECVQTY * d.UNITS;
        x.UNITS = (int) d.UNITS;
        x.PRICE = d.RECVPRICE;
        x.TAXRATE = d.TAXRATE;
        x.TAXINDICATOR = h.TAXINDICATOR;
        return x;
    }

    /**
     * The stock transaction of a stock document (adjustment) line; the line's own type
     * (STKADD/STKADC) when it has one.
     */
    public static STKTxan GetSTKTxan(STKDocDet d, STKDocHdr h) {
        STKTxan x = new STKTxan();
        x.CO = d.CO;
        x.BRANCH = d.BRANCH;
        x.STOCKCODE = d.StockCode;
        x.LINKCODE = d.LinkCode;
        x.TXTP = d.TxTp.isEmpty() ? h.TxTp : d.TxTp;
        x.DOCNO = String.valueOf(h.DocNo);
        x.AP = h.AP;
        x.TRANDATE = d.TranDate.isEmpty() ? h.TranDate : d.TranDate;
        x.WH = h.FromWH;
        x.REFNO = h.Reference;
        x.QTY = d.Quantity;
        x.LINKQTY = d.LinkQty;
        x.UNITS = d.Units;
        x.PRICE = d.Price;
        x.AMOUNT = d.TotalExcl;
        x.TAXAMOUNT = d.TotalVAT;
        x.TAXRATE = d.VATRate;
        x.Onhand = d.Onhand;
        x.LastCostExcl = d.LastCostExcl;
        x.LastCostIncl = d.LastCostIncl;
        x.AVGCostExcl = d.AvgCostExcl;
        x.AVGCostIncl = d.AvgCostIncl;
        return x;
    }

    /**
     * Closes a till that was left open: every count is taken as the system amount, so the till
     * balances, the float carries over as closing float, status "C" with today's close stamp; the
     * till is saved and queued (TILL/UPDATE trigger) for the server.
     */
    public static SparseArray<String> AutoClose(POSTillMaster till, hubDB db) {
        SparseArray<String> Response = new SparseArray<>();
        try {
            Date now = new Date();
            till.CASHCOUNT = till.CASH + till.OPENFLOAT + till.PAYOUTS - till.PICKUPS;
            till.CHEQUESCOUNT = till.CHEQUES;
            till.CREDITCARDSCOUNT = till.CREDITCARDS;
            till.TRANSFERSCOUNT = till.TRANSFERS;
            till.WalletsCount = till.Wallets;
            till.TENDER1COUNT = till.TENDERAMOUNT1;
            till.TENDER2COUNT = till.TENDERAMOUNT2;
            till.TENDER3COUNT = till.TENDERAMOUNT3;
            till.TENDER4COUNT = till.TENDERAMOUNT4;
            till.CLOSEFLOAT = till.OPENFLOAT;
            till.STATUS = "C";
            till.DATECLOSE = GENESIS.dateFormat.format(now);
            till.TIMECLOSE = GENESIS.timeFormat.format(now);
            till.DTODATE = till.DATECLOSE;
            till.DTOTIME = till.TIMECLOSE;
            till.DTOUSER = GENESIS.CURRENT_USERCODE;
            till.DTOMACID = GENESIS.DEVICE_ID;
            if (db.updatePOSTillMaster(till)) {
                db.createAppTrigger(till.CO, till.Branch, "TILL", "UPDATE", "", till.TILLNO,
                        String.valueOf(till.CASHUPNO), "", "", "", "");
                Response.put(0, "0");
                Response.put(1, "Till " + till.TILLNO + " Closed");
            } else {
                Response.put(0, "X");
                Response.put(1, "Failed To Close Till " + till.TILLNO + "!");
            }
        } catch (Exception e) {
            Response.put(0, "E-0010");
            Response.put(1, e.getMessage());
        }
        return Response;
    }

    /**
     * Bearer token of the card service (Shop2Shop): client-credentials request to the token URL
     * (SYS 225) with the client id and secret (SYS 226, 227). The token is kept in SYS 899 and
     * reused unless force is set. Response 2 holds the token.
     */
    public static SparseArray<String> AuthS2S(hubDB db, boolean force) {
        SparseArray<String> Response = new SparseArray<>();
        try {
            AppParam saved = db.getAppParam("SYS", "SYS", 899);
            if (!force && saved != null && !saved.ParamValue.isEmpty()) {
                Response.put(0, "0");
                Response.put(1, "Ready!!");
                Response.put(2, saved.ParamValue);
                return Response;
            }
            String url = Number_Map_String(GENESIS.SYS_Param, 225);
            if (url.isEmpty()) {
                Response.put(0, "X");
                Response.put(1, "Shop2Shop Token URL Not Set!");
                return Response;
            }
            FormBody body = new FormBody.Builder()
                    .add("grant_type", "client_credentials")
                    .add("client_id", Number_Map_String(GENESIS.SYS_Param, 226))
                    .add("client_secret", Number_Map_String(GENESIS.SYS_Param, 227))
                    .build();
            try (Response res = getOkHttpClient(GENESIS.NET_TIMEOUT).newCall(new Request.Builder().url(url).post(body).build()).execute()) {
                String text = res.body() != null ? res.body().string() : "";
                String token = isJSONValid(text) ? JSON_String(JsonParser.parseString(text), "access_token") : "";
                if (res.isSuccessful() && !token.isEmpty()) {
                    db.updateAppParam("SYS", "SYS", 899, token);
                    Response.put(0, "0");
                    Response.put(1, "Ready!!");
                    Response.put(2, token);
                } else {
                    Response.put(0, String.valueOf(res.code()));
                    Response.put(1, "Shop2Shop Authentication Failed: " + res.message());
                }
            }
        } catch (Exception e) {
            Response.put(0, "E-0010");
            Response.put(1, e.getMessage());
        }
        return Response;
    }
    //endregion

    //region State checks and work
    /**
     * The device is registered for the app when a profile of the app is stored.
     */
    public static boolean is_registered(Context context, String appId) {
        hubDB db = new hubDB(context);
        try {
            return !db.getAppProfiles(appId).isEmpty();
        } finally {
            db.close();
        }
    }

    /**
     * The saved session holds a signed-in user (user code and sign-in time) of this module.
     */
    public static boolean isSigned(LOCAL_SESSION session, String module) {
        return !session.USERCODE.isEmpty() && !session.SIGN_TIME.isEmpty()
                && (session.APP_MODULE.isEmpty() || session.APP_MODULE.equalsIgnoreCase(module));
    }

    private static WorkManager workManager(Context context) {
        try {
            return WorkManager.getInstance(context);
        } catch (IllegalStateException e) {
            // The app's manifest has no androidx.startup provider, so WorkManager starts here.
            WorkManager.initialize(context.getApplicationContext(), new androidx.work.Configuration.Builder().build());
            return WorkManager.getInstance(context);
        }
    }

    /**
     * Periodic server sync (ServerWorker) every given minutes (WorkManager's minimum is 15) while
     * the network is up; one job per tag, a new interval replaces the old one.
     */
    public static void RegisterServerWork(Context context, String tag, int minutes) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ServerWorker.class, Math.max(minutes, 15), TimeUnit.MINUTES)
                .setConstraints(constraints).addTag(tag).build();
        workManager(context).enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    /**
     * Daily end-of-day housekeeping (EODWorker); one job per tag.
     */
    public static void RegisterEODWork(Context context, String tag) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(EODWorker.class, 1, TimeUnit.DAYS).addTag(tag).build();
        workManager(context).enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * One sync (OnceServerWorker) as soon as the network is up; a pending one of the tag is
     * replaced.
     */
    public static void RegisterOnceServerWork(Context context, String tag) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OnceServerWorker.class).setConstraints(constraints).addTag(tag).build();
        workManager(context).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * OkHttp client with the platform's certificate and host name checks (the system CAs and the
     * bundled CA, res/xml/network_security_config.xml), with the given timeout in seconds.
     */
    public static OkHttpClient getOkHttpClient(int timeout) {
        int t = timeout > 0 ? timeout : 60;
        return new OkHttpClient.Builder()
                .connectTimeout(t, TimeUnit.SECONDS).readTimeout(t, TimeUnit.SECONDS).writeTimeout(t, TimeUnit.SECONDS)
                .build();
    }
    //endregion

    //region Device
    /**
     * The device id: the Wi-Fi MAC address where the system gives it, else the Android id.
     */
    public static String getMAC_Address(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) break;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) sb.append(String.format("%02X:", b));
                String address = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
                if (!address.isEmpty() && !address.equals("02:00:00:00:00:00")) return address;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id.toUpperCase();
    }

    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        if (name != null && !name.isEmpty()) return name;
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getMyVersion(Context context) {
        try {
            String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * The host accepts a TCP connection on the port within the timeout (milliseconds). The
     * connection is tried on its own thread, so this may be called from the main thread.
     */
    public static boolean serverAvailable_Network(Context context, String host, int port, int timeout) {
        if (!isNetworkConnected(context)) return false;
        AtomicBoolean reachable = new AtomicBoolean(false);
        Thread probe = new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), timeout);
                reachable.set(true);
            } catch (Exception e) {
                reachable.set(false);
            }
        });
        probe.start();
        try {
            probe.join(timeout + 500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return reachable.get();
    }

    /**
     * The paired Bluetooth device with the address (or name); null when none.
     */
    @SuppressWarnings("MissingPermission")
    public static BluetoothDevice getBT_Device(Context context, String addressOrName) {
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            if (adapter == null || addressOrName == null || addressOrName.isEmpty()) return null;
            for (BluetoothDevice d : adapter.getBondedDevices()) {
                if (d.getAddress().equalsIgnoreCase(addressOrName) || addressOrName.equalsIgnoreCase(d.getName())) return d;
            }
        } catch (SecurityException e) {
            e.fillInStackTrace();
        }
        return null;
    }

    /**
     * The attached USB device with the product and vendor id (the order its callers pass them); null when none.
     */
    public static UsbDevice getUSB_Device(Context context, String productId, String vendorId) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) return null;
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getVendorId() == String2Int(vendorId) && d.getProductId() == String2Int(productId)) return d;
        }
        return null;
    }

    /**
     * The Sunmi printer symbology for the code: 0 UPC-A (12 digits), 2 EAN-13 (13 digits),
     * 3 EAN-8 (8 digits), 8 CODE128 otherwise.
     */
    public static int getSumniBarcodeSymbology(String code) {
        if (code != null && code.matches("\\d+")) {
            switch (code.length()) {
                case 12: return 0;
                case 13: return 2;
                case 8: return 3;
            }
        }
        return 8;
    }

    /**
     * Tiles in a box: the box's square metres over one tile's area. The tile size is "WxH" in
     * the unit given ("mm" when empty, "cm" or "m"). 0 when the size does not parse.
     */
    public static int NumberOfTiles(double sqmBox, String tileSize, String unit) {
        String[] p = tileSize.toUpperCase().replace("*", "X").split("X");
        if (p.length < 2) return 0;
        double toMetre = "m".equalsIgnoreCase(unit) ? 1 : "cm".equalsIgnoreCase(unit) ? 0.01 : 0.001;
        double area = String2Double(p[0]) * toMetre * String2Double(p[1]) * toMetre;
        return area > 0 ? (int) Math.round(sqmBox / area) : 0;
    }

    /**
     * Status bar icons dark on a light status bar, light on a dark one.
     */
    @SuppressWarnings("deprecation")
    public static void StatusTextColor(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (isColorDark(activity.getWindow().getStatusBarColor())) flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Shows the status bar, or hides it for a full-screen window.
     */
    @SuppressWarnings("deprecation")
    public static void WindowFlags(Activity activity, boolean statusBar) {
        if (statusBar) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Input type of a parameter field from its field details: "NUMBER"/"INT", "DECIMAL"/"FLOAT"/
     * "DOUBLE", "PHONE", "EMAIL", "PASSWORD", "URL"/"IP", "DATE", else text. A number is taken as
     * the InputType value itself.
     */
    public static void SetInputType(EditText field, String fieldDetails) {
        String d = fieldDetails == null ? "" : fieldDetails.trim().toUpperCase();
        int type;
        if (d.matches("\\d+")) type = String2Int(d);
        else if (d.contains("DECIMAL") || d.contains("FLOAT") || d.contains("DOUBLE")) type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        else if (d.contains("NUMBER") || d.contains("INT")) type = InputType.TYPE_CLASS_NUMBER;
        else if (d.contains("PHONE")) type = InputType.TYPE_CLASS_PHONE;
        else if (d.contains("EMAIL")) type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        else if (d.contains("PASSWORD")) type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        else if (d.contains("URL") || d.contains("IP")) type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        else if (d.contains("DATE")) type = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
        else type = InputType.TYPE_CLASS_TEXT;
        field.setInputType(type);
    }

    /**
     * Fills a spinner with the options.
     */
    public static void SetInputType(Context context, Spinner spinner, String[] options) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public static void showKeyboardFrom(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void ForceGC() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Adds a diary entry to the device's first calendar as an all-day event on its due date (the
     * completed date when it has no due date), titled with its module. Needs WRITE_CALENDAR; does
     * nothing without it.
     */
    public static void addEventToCalendar(Context context, hubDB db, Date completeDate, Date dueDate, String title, String notes, String module) {
        Date day = dueDate != null ? dueDate : completeDate;
        if (day == null || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) return;
        long calendarId;
        try (Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            if (c == null || !c.moveToFirst()) return;
            calendarId = c.getLong(0);
        }
        Calendar start = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        Calendar local = Calendar.getInstance();
        local.setTime(day);
        start.clear();
        start.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, (module == null || module.isEmpty() ? "" : module + ": ") + title);
        values.put(CalendarContract.Events.DESCRIPTION, notes);
        values.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
        values.put(CalendarContract.Events.ALL_DAY, 1);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }
    //endregion

    //region Files
    /**
     * Whether the folder exists, creating it first when create is set.
     */
    public static boolean check_dir(String path, boolean create) {
        File dir = new File(path);
        if (!dir.exists() && create) return dir.mkdirs();
        return dir.isDirectory();
    }

    public static void copyInputStreamToFile(InputStream in, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * The file's text (UTF-8), or the default when it cannot be read.
     */
    public static String getFileContent(File file, String defaultValue) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getFileName(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) return c.getString(0);
            }
        }
        String name = uri.getLastPathSegment();
        return name == null ? "" : name;
    }

    public static String getMimeType(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) return context.getContentResolver().getType(uri);
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
    }

    public static String getFileExtensionFromMimeType(String mimeType) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return ext == null ? "bin" : ext;
    }

    public static boolean ShareFile(Activity activity, File file) {
        String name = file.getName();
        return ShareFile(activity, name.contains(".") ? name.substring(name.lastIndexOf('.')) : "", file);
    }

    public static boolean ShareFile(Activity activity, String ext, File file) {
        try {
            return ShareFile(activity, ext, FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Offers the file to the apps that can receive it; false when none can.
     */
    public static boolean ShareFile(Activity activity, String ext, Uri uri) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.replace(".", "").toLowerCase());
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime == null ? "*/*" : mime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(send, "Share"));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a downloaded file with the app that views its type (extension such as ".pdf").
     */
    public static void OpenFile(Activity activity, String path, String ext, ActivityResultLauncher<Intent> launcher) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.replace(".", "").toLowerCase());
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, mime == null ? "*/*" : mime);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        launcher.launch(view);
    }

    /**
     * Opens the folder in a file manager, or the document picker where none handles folders.
     */
    public static void OpenFolder(Context context, String path) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse(path), "resource/folder");
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(view);
        } catch (ActivityNotFoundException e) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setDataAndType(Uri.parse(path), "*/*");
            pick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(Intent.createChooser(pick, "Open Folder").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException ignore) {
                ignore.fillInStackTrace();
            }
        }
    }

    /**
     * Starts the package installer for the APK; false when it cannot be started.
     */
    public static boolean installApk(Activity activity, String path, ActivityResultLauncher<Intent> launcher) {
        try {
            File apk = new File(path);
            if (!apk.exists()) return false;
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (install.resolveActivity(activity.getPackageManager()) == null) return false;
            launcher.launch(install);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Empties the app's cache folder.
     */
    public static void deleteCache(Context context) {
        Deque<File> pending = new ArrayDeque<>();
        List<File> found = new ArrayList<>();
        File[] top = context.getCacheDir().listFiles();
        if (top != null) Collections.addAll(pending, top);
        while (!pending.isEmpty()) {
            File f = pending.pop();
            found.add(f);
            File[] children = f.isDirectory() ? f.listFiles() : null;
            if (children != null) Collections.addAll(pending, children);
        }
        for (int i = found.size() - 1; i >= 0; i--) {
            if (!found.get(i).delete()) found.get(i).deleteOnExit();
        }
    }
    //endregion

    //region Images
    /**
     * The bitmap as JPEG, its quality lowered until it fits in maxSizeKB kilobytes (no limit when
     * 0); a bitmap that still does not fit at the lowest quality is scaled down by halves.
     */
    public static byte[] reduceBitmapSize(Bitmap bitmap, int width, int height, int maxSizeKB) {
        Bitmap image = bitmap;
        int w = width, h = height;
        while (true) {
            for (int quality = 95; quality >= 15; quality -= 10) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, quality, out);
                if (maxSizeKB <= 0 || out.size() <= maxSizeKB * 1024 || w < 64 || h < 64) return out.toByteArray();
            }
            w = w / 2;
            h = h / 2;
            image = Bitmap.createScaledBitmap(bitmap, Math.max(w, 1), Math.max(h, 1), true);
        }
    }

    /**
     * The bitmap scaled to fit in width x height, keeping its proportions.
     */
    public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        if (width <= 0 || height <= 0) return bitmap;
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static Bitmap RotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Loads the image of the URL in the background and shows it in the view.
     */
    public static void DisplayImage(Context context, String url, ImageView view) {
        if (url == null || url.isEmpty()) return;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (Response res = getOkHttpClient(GENESIS.NET_TIMEOUT).newCall(new Request.Builder().url(url).build()).execute()) {
                if (!res.isSuccessful() || res.body() == null) return;
                Bitmap bitmap = BitmapFactory.decodeStream(res.body().byteStream());
                if (bitmap != null) main.post(() -> view.setImageBitmap(bitmap));
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }).start();
    }
    //endregion

    //region Screens
    public static void OpenAbout(Activity activity, String info) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    public static void OpenAbout(Activity activity, String info, ActivityResultLauncher<Intent> launcher) {
        launcher.launch(new Intent(activity, AboutActivity.class));
    }

    public static void OpenAppNotes(Activity activity, ActivityResultLauncher<Intent> launcher) {
        launcher.launch(new Intent(activity, AppNotesActivity.class));
    }

    /**
     * Server import; closeAfterImport closes it when the import is done, allBranches imports every
     * branch (branch chosen at sign-in).
     */
    public static void OpenServerImport(Activity activity, boolean closeAfterImport, boolean allBranches, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(activity, ServerImportActivity.class);
        intent.putExtra("CLOSE_AFTER_IMPORT", closeAfterImport);
        intent.putExtra("IMPORT_ALL_BRANCHES", allBranches);
        launcher.launch(intent);
    }

    /**
     * The server host and database profile: the current profile, or a new one when isNew.
     */
    public static void OpenServerHost(Activity activity, boolean isNew, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(activity, ManualProfileActivity.class);
        if (!isNew && GENESIS.CurrentProfile != null) intent.putExtra("PROFILE", GENESIS.CurrentProfile);
        launcher.launch(intent);
    }

    /**
     * The server's apps page for this client, company and branch in the web screen.
     */
    public static void OpenServerApps(Activity activity, boolean viewTools, ActivityResultLauncher<Intent> launcher) {
        if (GENESIS.CurrentProfile == null) return;
        String url = GENESIS.CurrentProfile.ServerProtocol + GENESIS.CurrentProfile.ServerHost + "/Apps?appid=" + GENESIS.CURRENT_APPID
                + "&client=" + GENESIS.CurrentProfile.ServerCode + "&co=" + GENESIS.CurrentProfile.CO + "&branch=" + GENESIS.CurrentProfile.BRANCH;
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("VIEW_TOOLS", viewTools);
        launcher.launch(intent);
    }

    public static void OpenManualPDF(Activity activity, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(activity, PDFViewerActivity.class);
        intent.putExtra("MANUAL", true);
        launcher.launch(intent);
    }

    /**
     * Date picker seeded with the date (today when null); returns the picked date in the format
     * (GENESIS date format "yyyy/MM/dd" when empty).
     */
    public static void OpenDatePicker(Activity activity, String title, String format, Date initial, ActionListenerCallback callback) {
        Calendar c = Calendar.getInstance();
        if (initial != null) c.setTime(initial);
        DatePickerDialog picker = new DatePickerDialog(activity, (view, year, month, day) -> {
            SparseArray<String> Response = new SparseArray<>();
            Calendar picked = Calendar.getInstance();
            picked.set(year, month, day);
            Response.put(0, "0");
            Response.put(1, "Ready!!");
            Response.put(2, format == null || format.isEmpty() ? GENESIS.dateFormat.format(picked.getTime())
                    : new SimpleDateFormat(format, Locale.getDefault()).format(picked.getTime()));
            callback.onActionComplete(Response);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.setTitle(title);
        picker.show();
    }

    /**
     * Full keyboard for a text field, seeded with its text; show_keyboard puts the on-screen keys
     * in the dialog, else the system keyboard is used.
     */
    public static void OpenFullKeyboard(Activity activity, TextView field, boolean show_keyboard, ActionListenerCallback callback) {
        String hint = field.getHint() != null ? field.getHint().toString() : "";
        Keyboard(activity, hint, field.getText().toString(), InputType.TYPE_CLASS_TEXT, 0,
                new String[]{"1234567890", "QWERTYUIOP", "ASDFGHJKL-", "ZXCVBNM.@/"}, show_keyboard, callback);
    }

    /**
     * Number pad of at most maxLength characters, seeded with the value (empty when 0).
     */
    public static void OpenNumberKeyboard(Activity activity, int maxLength, String title, boolean show_keyboard, double value, ActionListenerCallback callback) {
        String seed = value == 0 ? "" : new BigDecimal(String.format(Locale.US, "%.6f", value)).stripTrailingZeros().toPlainString();
        Keyboard(activity, title, seed, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, maxLength,
                new String[]{"789", "456", "123", "-0."}, show_keyboard, callback);
    }

    /**
     * Password keyboard of at most maxLength characters, the text hidden.
     */
    public static void OpenPasswordKeyboard(Activity activity, int maxLength, String title, boolean show_keyboard, String value, ActionListenerCallback callback) {
        Keyboard(activity, title, value, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, maxLength,
                new String[]{"1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"}, show_keyboard, callback);
    }

    /**
     * The keyboard dialog: title, input and (when show_keyboard) rows of keys plus space, delete
     * and clear; OK or Enter return "0"/"Ready!!"/text, a number keyboard refuses text that is no
     * number with "E-0006". Closing without OK returns nothing.
     */
    private static void Keyboard(Activity activity, String title, String value, int inputType, int maxLength, String[] rows,
                                 boolean show_keyboard, ActionListenerCallback callback) {
        try {
            GenesisDialog dialog = new GenesisDialog(activity, Gravity.CENTER);
            int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(pad, pad, pad, pad);

            TextView lblTitle = new TextView(activity);
            lblTitle.setText(fromHtml(title));
            lblTitle.setTextSize(18);
            root.addView(lblTitle);

            EditText input = new EditText(activity);
            input.setInputType(inputType);
            if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD && (inputType & InputType.TYPE_CLASS_TEXT) != 0)
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            if (maxLength > 0) input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            input.setSingleLine(true);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setText(value == null ? "" : value);
            input.setSelection(input.getText().length());
            input.setShowSoftInputOnFocus(!show_keyboard);
            root.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            boolean numeric = (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER;
            Runnable done = () -> {
                SparseArray<String> Response = new SparseArray<>();
                String text = input.getText().toString().trim();
                if (numeric && !text.isEmpty() && !isNumber(text)) {
                    Response.put(0, "E-0006");
                    Response.put(1, "Invalid Number [" + text + "]!");
                } else {
                    Response.put(0, "0");
                    Response.put(1, "Ready!!");
                }
                Response.put(2, text);
                dialog.dismiss();
                callback.onActionComplete(Response);
            };

            List<String[]> keyRows = new ArrayList<>();
            if (show_keyboard) {
                for (String row : rows) {
                    String[] keys = new String[row.length()];
                    for (int i = 0; i < row.length(); i++) keys[i] = String.valueOf(row.charAt(i));
                    keyRows.add(keys);
                }
                keyRows.add(numeric ? new String[]{"DEL", "CLR"} : new String[]{"SPACE", "DEL", "CLR"});
            }
            keyRows.add(new String[]{"CANCEL", "OK"});
            for (String[] keys : keyRows) {
                LinearLayout line = new LinearLayout(activity);
                line.setOrientation(LinearLayout.HORIZONTAL);
                for (String key : keys) {
                    Button b = new Button(activity);
                    b.setText(key);
                    b.setAllCaps(false);
                    b.setOnClickListener(v -> {
                        int start = Math.max(input.getSelectionStart(), 0), end = Math.max(input.getSelectionEnd(), 0);
                        switch (key) {
                            case "OK": done.run(); break;
                            case "CANCEL": dialog.dismiss(); break;
                            case "CLR": input.setText(""); break;
                            case "DEL":
                                if (start != end) input.getText().delete(Math.min(start, end), Math.max(start, end));
                                else if (start > 0) input.getText().delete(start - 1, start);
                                break;
                            default:
                                input.getText().replace(Math.min(start, end), Math.max(start, end), key.equals("SPACE") ? " " : key);
                        }
                    });
                    line.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
                root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            input.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    done.run();
                    return true;
                }
                return false;
            });

            dialog.setContentView(root);
            dialog.setOnShowListener(d -> {
                input.requestFocus();
                if (!show_keyboard) showKeyboardFrom(activity, input);
            });
            dialog.show();
        } catch (Exception e) {
            SparseArray<String> Response = new SparseArray<>();
            Response.put(0, "E-0006");
            Response.put(1, e.getMessage());
            callback.onActionComplete(Response);
        }
    }
    //endregion
}
