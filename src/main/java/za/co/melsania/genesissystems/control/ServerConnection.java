/*
 * Builds each API request from the shared Params() set plus call-specific keys and sends it
 * through the WebRequests transport to either the profile's server or the cloud host. The {CODE,
 * MESSAGE, RESULT} answer is turned into a SparseArray result, a list or a raw JSON object.
 * ServerURL and ServerHost are instance state: ResetGlobals sets them and each sign-in replaces
 * them, so a server call made before either goes to a path with no host. Failed answers are
 * appended to the inherited ErrorMessage, which ResetGlobals clears. Most downloads write their
 * rows straight into the hubDB passed in.
 */
package za.co.melsania.genesissystems.control;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.AppNote;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.model.BitmapDesc;
import za.co.melsania.genesissystems.model.BlueLabelTransType;
import za.co.melsania.genesissystems.model.BlueLabelVoucher;
import za.co.melsania.genesissystems.model.BlueStock;
import za.co.melsania.genesissystems.model.DOCHeader;
import za.co.melsania.genesissystems.model.PostFileObject;
import za.co.melsania.genesissystems.model.STKEnquiryHistory;
import za.co.melsania.genesissystems.model.SysBranch;
import za.co.melsania.genesissystems.model.SysRabbitMQMaster;
import za.co.melsania.genesissystems.model.genchat_CHATS;

/**
 * The app's API client (GENESIS.connection), on the WebRequests transport.
 * <p>
 * Two hosts are used. The company's own API server is ServerURL, built from the current profile
 * (protocol + host + "/"): sign-in, licence, parameters, SQL, stock, Blue Label and device calls go
 * there. The vendor's cloud host holds the registry of shops and clients, app versions, shop
 * devices, RabbitMQ masters and the GenChat support chat; it is "https://" + GENESIS.CLOUDHOST +
 * "/", or the value of the Java system property {@code genesis.cloudhost} (for example
 * {@code http://127.0.0.1:8089/}) when that is set, so a run can point it elsewhere.
 * <p>
 * Every path is {base}V2/NAME. The server answers {"CODE": "0" when done, "MESSAGE": text,
 * "RESULT": object or array}. Calls to the company server carry the licence flag
 * GENESIS.API_LICENSE_SKIP as "licenseskip": when it is not "Y" the server checks the device's
 * licence first; sign-in carries the caller's bypass flag instead.
 * <p>
 * Most methods return the app's result map: 0 the code ("0" is OK), 1 the message, and further
 * keys as each method documents.
 */
public class ServerConnection extends WebRequests {

    /**
     * CloudURL reads this property on every call, so setting it while the app runs redirects the
     * next cloud request.
     */
    public static final String CLOUD_HOST_PROPERTY = "genesis.cloudhost";

    /**
     * The bare host of the profile in use, kept beside ServerURL; both change together in
     * ResetGlobals and in the sign-ins.
     */
    public String ServerHost = "";
    public String ServerURL = "";
    /**
     * The chat company sent as genchatco with new tickets. It is set from SYS 187 or by
     * CheckGenChatShops, and it is left unchanged when SYS 187 is empty.
     */
    public String GENCHAT_API_CO = "";

    /** Receives progress text for a status view; an empty text means the work is finished. */
    public interface StatusListener {
        void onStatus(String status);
    }

    public ServerConnection() {
        super();
        // Runs at once so that a connection made after a profile is loaded can reach its server
        // without further setup.
        ResetGlobals();
    }

    /**
     * Clears the last error and takes the server address from the current profile; the GenChat
     * company comes from the genCHAT interface parameters (SYS 187) when they are loaded.
     */
    public void ResetGlobals() {
        // A new builder drops the errors collected by earlier calls.
        ErrorMessage = new StringBuilder();
        try {
            // A profile without a host leaves ServerURL and ServerHost as they were. Any exception
            // is swallowed, keeping whatever was assigned before it.
            if (GENESIS.CurrentProfile != null && GENESIS.CurrentProfile.ServerHost != null
                    && !GENESIS.CurrentProfile.ServerHost.isEmpty()) {
                ServerURL = ProfileURL(GENESIS.CurrentProfile);
                ServerHost = GENESIS.CurrentProfile.ServerHost;
            }
            String genchatCO = GENESIS.SYS_Param.get(187, "");
            // An empty value keeps the chat company already held, for example one set by
            // CheckGenChatShops.
            if (genchatCO != null && !genchatCO.isEmpty()) {
                GENCHAT_API_CO = genchatCO;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    //region "Addresses and common parts"

    /** The cloud host: the genesis.cloudhost system property, else https://CLOUDHOST/. */
    public static String CloudURL() {
        // A blank property falls back to the built-in host. The value is trimmed and given a
        // trailing slash when it has none, so paths can be appended directly.
        String url = System.getProperty(CLOUD_HOST_PROPERTY, "");
        if (url == null || url.trim().isEmpty()) {
            url = "https://" + GENESIS.CLOUDHOST + "/";
        }
        url = url.trim();
        if (!url.endsWith("/")) {
            url += "/";
        }
        return url;
    }

    private static String ProfileURL(AppProfile profile) {
        String protocol = profile.ServerProtocol == null || profile.ServerProtocol.isEmpty() ? "https://" : profile.ServerProtocol;
        return protocol + profile.ServerHost + "/";
    }

    private String ServerPath(String name) {
        // While ServerURL is still empty, this yields a path with no host.
        return ServerURL + GENESIS.API_VERSION + "/" + name;
    }

    private static String CloudPath(String name) {
        return CloudURL() + GENESIS.API_VERSION + "/" + name;
    }

    private static String nz(String value) {
        // Every value sent passes through here, so a null field travels as an empty string.
        return value == null ? "" : value;
    }

    /** The parameters every call carries: app, device, user, licence flag and the profile keys. */
    private ListMultimap<String, String> Params() {
        // A multimap keeps every value put under a key, so a second put adds a value instead of
        // replacing the first; callers override these base keys with replaceValues. The four
        // profile keys are absent when no profile is current.
        ListMultimap<String, String> params = ArrayListMultimap.create();
        params.put("appid", nz(GENESIS.CURRENT_APPID));
        params.put("module", nz(GENESIS.CURRENT_MODULE));
        params.put("deviceid", nz(GENESIS.DEVICE_ID));
        params.put("devicename", nz(GENESIS.DEVICE_NAME));
        params.put("version", nz(GENESIS.APP_VERSION));
        params.put("usercode", nz(GENESIS.CURRENT_USERCODE));
        params.put("licenseskip", nz(GENESIS.API_LICENSE_SKIP));
        if (GENESIS.CurrentProfile != null) {
            params.put("client", nz(GENESIS.CurrentProfile.ServerCode));
            params.put("shopcode", nz(GENESIS.CurrentProfile.S2SCODE));
            params.put("co", nz(GENESIS.CurrentProfile.CO));
            params.put("branch", nz(GENESIS.CurrentProfile.BRANCH));
        }
        return params;
    }

    /** Params() with the keys of one profile instead of the current one. */
    private ListMultimap<String, String> Params(AppProfile profile) {
        ListMultimap<String, String> params = Params();
        // replaceValues also adds a key that is missing, so the profile keys are present even
        // without a current profile.
        params.replaceValues("client", Collections.singletonList(nz(profile.ServerCode)));
        params.replaceValues("shopcode", Collections.singletonList(nz(profile.S2SCODE)));
        params.replaceValues("co", Collections.singletonList(nz(profile.CO)));
        params.replaceValues("branch", Collections.singletonList(nz(profile.BRANCH)));
        return params;
    }

    private static String Str(JSONObject json, String key) {
        // JSON null is guarded because optString would turn it into the text "null". Numbers come
        // back as text, so 0 becomes "0". A null object or a missing key gives "".
        if (json == null || !json.has(key) || json.isNull(key)) return "";
        return json.optString(key, "");
    }

    /** Code and message of an answer; a missing answer gives "X-NULL". */
    private SparseArray<String> Result(JSONObject json) {
        // Key 0 is the code, 1 the message, and 2 is preset to "" so callers can read it after any
        // failure.
        SparseArray<String> result = new SparseArray<>();
        if (json == null) {
            result.put(0, "X-NULL");
            result.put(1, "Sorry, No Response From Server!!");
            result.put(2, "");
            return result;
        }
        result.put(0, Str(json, "CODE"));
        result.put(1, Str(json, "MESSAGE"));
        result.put(2, "");
        // Only a code other than "0" appends its message, so ErrorMessage collects the failures of
        // every call since the last ResetGlobals. A missing answer adds nothing.
        if (!Str(json, "CODE").equals("0")) {
            ErrorMessage.append(Str(json, "MESSAGE"));
        }
        return result;
    }

    private static boolean IsOK(JSONObject json) {
        // A numeric CODE of 0 passes too, because Str turns it into "0"; anything else, "00"
        // included, fails.
        return json != null && Str(json, "CODE").equals("0");
    }

    private static JSONObject ResultObject(JSONObject json) {
        // Null when RESULT is missing or is an array.
        return json == null ? null : json.optJSONObject("RESULT");
    }

    private static JSONArray ResultArray(JSONObject json) {
        // Never null: a missing answer or a RESULT that is not an array gives an empty array, so
        // the download loops simply save nothing.
        if (json == null) return new JSONArray();
        JSONArray array = json.optJSONArray("RESULT");
        return array == null ? new JSONArray() : array;
    }

    private static JSONObject Error(String code, String message) {
        // Shapes a local failure like a server answer, so callers of the SQL methods read CODE and
        // MESSAGE the same way whatever went wrong.
        JSONObject json = new JSONObject();
        try {
            json.put("CODE", code);
            json.put("MESSAGE", message == null ? "" : message);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return json;
    }

    /** A server row as a model object: keys fill the fields of the same name. */
    private static <T> T Row(JSONObject row, Class<T> cls) {
        // Gson matches keys to field names with exact case, unlike JSONObjectConvert, so a
        // "StockCode" key would not fill STOCKCODE; keys with no matching field are ignored.
        return new Gson().fromJson(row.toString(), cls);
    }

    private static void Status(StatusListener listener, String status) {
        try {
            // A listener that throws cannot stop the download it is reporting on.
            if (listener != null) listener.onStatus(status);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    private static void LogResult(hubDB db, String title, SparseArray<String> result) {
        try {
            // Only failures are logged, and only when a store is given. A missing answer is
            // written as "[X-NULL] Sorry, No Response From Server!!", followed by the message and
            // the code as separate values.
            if (db != null && !"0".equals(result.get(0))) {
                db.createAppLogs("API", title, "[" + result.get(0) + "] " + nz(result.get(1)), nz(result.get(1)), nz(result.get(0)), "");
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    //endregion

    //region "Connection"

    /** True when the company server (or, before registration, the cloud host) answers its ping. */
    public boolean IsOnline() {
        try {
            // Before registration ServerURL is empty, so the cloud host is asked instead; any
            // exception counts as offline.
            String url = ServerURL.isEmpty() ? CloudPath("PING") : ServerPath("PING");
            JSONObject json = HttpRequest(url, Params());
            return IsOK(json);
        } catch (Exception e) {
            e.fillInStackTrace();
            return false;
        }
    }

    //endregion

    //region "Registration (cloud host)"

    /**
     * Registers by shop code. The answer: 2 company name, 3 server host, 4..8 database host, port,
     * name, user, password, 9 server protocol, 10 company, 11 branch, 12 customer (server) number,
     * 13 profile group, 14 shop code.
     */
    public SparseArray<String> ValidateClientShopCode(hubDB db, String Protocol, String S2SCode, String ProfileGroup, String DebtorAccount) {
        ListMultimap<String, String> params = Params();
        // The shop code typed at registration replaces the current profile's one. The other
        // details go as extra parameters with an empty JSON body.
        params.replaceValues("shopcode", Collections.singletonList(nz(S2SCode)));
        params.put("protocol", nz(Protocol));
        params.put("group", nz(ProfileGroup));
        params.put("account", nz(DebtorAccount));
        JSONObject json = HttpRequestJSON(CloudPath("CLIENT-SHOPCODE"), params, "{}");
        SparseArray<String> result = ProfileResult(json);
        LogResult(db, "Register Shop Code " + S2SCode, result);
        return result;
    }

    /** Registers by customer number (and company and branch when given); same answer as by shop code. */
    public SparseArray<String> ValidateClient(hubDB db, String Protocol, String CO, String Branch, String Client, String DebtorAccount) {
        ListMultimap<String, String> params = Params();
        // The customer, company and branch given replace any values taken from the current
        // profile.
        params.replaceValues("client", Collections.singletonList(nz(Client)));
        params.replaceValues("co", Collections.singletonList(nz(CO)));
        params.replaceValues("branch", Collections.singletonList(nz(Branch)));
        params.put("protocol", nz(Protocol));
        params.put("account", nz(DebtorAccount));
        JSONObject json = HttpRequestJSON(CloudPath("CLIENT-VALIDATE"), params, "{}");
        SparseArray<String> result = ProfileResult(json);
        LogResult(db, "Register Client " + Client, result);
        return result;
    }

    private SparseArray<String> ProfileResult(JSONObject json) {
        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        // Keys 3 to 14 are set only for a successful answer with a RESULT object. Otherwise
        // SparseArray.get returns null for them, and key 2 stays "".
        if (IsOK(json) && row != null) {
            result.put(2, Str(row, "NAME"));
            result.put(3, Str(row, "SERVERHOST"));
            result.put(4, Str(row, "DB_HOST"));
            result.put(5, Str(row, "DB_PORT"));
            result.put(6, Str(row, "DB_NAME"));
            result.put(7, Str(row, "DB_USER"));
            result.put(8, Str(row, "DB_PWD"));
            result.put(9, Str(row, "PROTOCOL"));
            result.put(10, Str(row, "CO"));
            result.put(11, Str(row, "BRANCH"));
            result.put(12, Str(row, "SERVERCODE"));
            result.put(13, Str(row, "PROFILE_GROUP"));
            result.put(14, Str(row, "SHOPCODE"));
        }
        return result;
    }

    /**
     * Looks up the shop's genCHAT account by shop code or customer number and stores the genCHAT
     * interface parameters (SYS 186 URL, 187 company, 188 user, 189 API key, 190 token, 197 active)
     * for the shop's company and branch. 2 is the genCHAT company.
     */
    public SparseArray<String> CheckGenChatShops(hubDB db, String Code) {
        ListMultimap<String, String> params = Params();
        params.put("code", nz(Code));
        JSONObject json = HttpRequestJSON(CloudPath("GENCHAT-SHOPS"), params, "{}");
        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        if (IsOK(json) && row != null) {
            // The parameters are written under the row's company and branch, not the current
            // profile's. GENCHAT_API_CO is updated even without a store, so ticket calls use the
            // new company at once.
            String co = Str(row, "CO"), branch = Str(row, "BRANCH");
            GENCHAT_API_CO = Str(row, "GENCHAT_CO");
            if (db != null) {
                db.updateSysParameter(co, branch, "SYS", 186, Str(row, "BASEURL"));
                db.updateSysParameter(co, branch, "SYS", 187, GENCHAT_API_CO);
                db.updateSysParameter(co, branch, "SYS", 188, Str(row, "USERCODE"));
                db.updateSysParameter(co, branch, "SYS", 189, Str(row, "APIKEY"));
                db.updateSysParameter(co, branch, "SYS", 190, Str(row, "AUTHTOKEN"));
                db.updateSysParameter(co, branch, "SYS", 197, Str(row, "ACTIVE"));
            }
            result.put(2, GENCHAT_API_CO);
        }
        LogResult(db, "genCHAT Shop " + Code, result);
        return result;
    }

    /** Downloads the RabbitMQ / payment endpoint masters into the local store. 2 is the count. */
    public SparseArray<String> getSysRabbitMQMaster(hubDB db) {
        JSONObject json = HttpRequestJSON(CloudPath("RABBITMQ-MASTERS"), Params(), "{}");
        SparseArray<String> result = Result(json);
        if (IsOK(json)) {
            JSONArray rows = ResultArray(json);
            int saved = 0;
            // Rows without a NAME are skipped, and the count holds only the rows the store
            // accepted; db must not be null once the answer succeeds.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                SysRabbitMQMaster master = Row(row, SysRabbitMQMaster.class);
                if (master.NAME != null && !master.NAME.isEmpty() && db.updateSysRabbitMQMaster(master)) saved++;
            }
            result.put(2, String.valueOf(saved));
        }
        LogResult(db, "RabbitMQ Masters", result);
        return result;
    }

    //endregion

    //region "Sign-in and licence (company server)"

    /**
     * Signs a user in on the profile's server; the server checks the licence unless ByPassLicense
     * is "Y". The answer: 2 user code, 3 name, 4 group, 5 supervisor flag, 6 till, 7 till MAC,
     * 8 till port, 9 till scale, 10 default account, 11 price code, 12 company, 13 branch,
     * 14 sales rep, 15 warehouse, 16 user id, 101 "Y" for a forced password change,
     * 198 supervisor, 199 supervisor card.
     */
    public SparseArray<String> UserSignIn(hubDB db, AppProfile profile, String UserCode, String Password, String ByPassLicense, StatusListener listener) {
        Status(listener, "Signing In <b>" + nz(UserCode) + "</b>...");
        // The connection switches to the profile's server before the request, so it stays pointed
        // there whether or not the sign-in succeeds.
        ServerURL = ProfileURL(profile);
        ServerHost = profile.ServerHost;

        ListMultimap<String, String> params = Params(profile);
        // The typed user and the caller's licence flag replace the global ones. The credentials go
        // in the JSON body, not in the parameters.
        params.replaceValues("usercode", Collections.singletonList(nz(UserCode)));
        params.replaceValues("licenseskip", Collections.singletonList(nz(ByPassLicense)));
        JsonObject body = new JsonObject();
        body.addProperty("USERCODE", nz(UserCode));
        body.addProperty("PASSWORD", nz(Password));
        JSONObject json = HttpRequestJSON(profile, ServerPath("SIGNIN-USER"), params, body.toString());

        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        if (IsOK(json) && row != null) {
            result.put(2, Str(row, "USERCODE"));
            result.put(3, Str(row, "USERNAME"));
            result.put(4, Str(row, "USERGROUP"));
            result.put(5, Str(row, "USERSUPER"));
            result.put(6, Str(row, "TILLNO"));
            result.put(7, Str(row, "TILLMAC"));
            result.put(8, Str(row, "TILLPORTNO"));
            result.put(9, Str(row, "TILLATTACHSCALE"));
            result.put(10, Str(row, "DEFACCOUNT"));
            result.put(11, Str(row, "PRICECODE"));
            result.put(12, Str(row, "CO"));
            result.put(13, Str(row, "BRANCH"));
            result.put(14, Str(row, "DEFSALESREP"));
            result.put(15, Str(row, "DEFWH"));
            result.put(16, Str(row, "USERID"));
            result.put(101, Str(row, "ROTATE_PWD"));
            result.put(198, Str(row, "SUPERVISOR"));
            result.put(199, Str(row, "SUPERCARDNO"));
        } else if (row != null) {
            result.put(6, Str(row, "TILLNO")); // X-TILL: the till still open elsewhere
        }
        LogResult(db, "Sign In " + UserCode, result);
        return result;
    }

    /**
     * Signs a debtor (customer account) in; licence as for users. The answer: 2 account, 3 name,
     * 4 VAT indicator, 5 debtor type, 6 company, 7 branch, 8 user code, 9 user name, 10 group,
     * 11 supervisor flag, 12 till, 13 default account, 14 price code, 15 sales rep, 16 debtor
     * group, 17 account type, 18 warehouse, 19 user id, 101, 198, 199 as for users.
     */
    public SparseArray<String> DebtorSignIn(hubDB db, AppProfile profile, String Account, String Password, String ByPassLicense, StatusListener listener) {
        Status(listener, "Signing In <b>" + nz(Account) + "</b>...");
        ServerURL = ProfileURL(profile);
        ServerHost = profile.ServerHost;

        ListMultimap<String, String> params = Params(profile);
        // The account is sent as usercode as well as in the body. Unlike UserSignIn, a failed
        // answer adds nothing beyond the code and message.
        params.replaceValues("usercode", Collections.singletonList(nz(Account)));
        params.replaceValues("licenseskip", Collections.singletonList(nz(ByPassLicense)));
        JsonObject body = new JsonObject();
        body.addProperty("ACCOUNT", nz(Account));
        body.addProperty("PASSWORD", nz(Password));
        JSONObject json = HttpRequestJSON(profile, ServerPath("SIGNIN-DEBTOR"), params, body.toString());

        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        if (IsOK(json) && row != null) {
            result.put(2, Str(row, "ACCOUNT"));
            result.put(3, Str(row, "NAME"));
            result.put(4, Str(row, "VATINDICATOR"));
            result.put(5, Str(row, "TYPE"));
            result.put(6, Str(row, "CO"));
            result.put(7, Str(row, "BRANCH"));
            result.put(8, Str(row, "USERCODE"));
            result.put(9, Str(row, "USERNAME"));
            result.put(10, Str(row, "USERGROUP"));
            result.put(11, Str(row, "USERSUPER"));
            result.put(12, Str(row, "TILLNO"));
            result.put(13, Str(row, "DEFACCOUNT"));
            result.put(14, Str(row, "PRICECODE"));
            result.put(15, Str(row, "DEFSALESREP"));
            result.put(16, Str(row, "DEBGROUPCODE"));
            result.put(17, Str(row, "ACCOUNTTYPE"));
            result.put(18, Str(row, "DEFWH"));
            result.put(19, Str(row, "USERID"));
            result.put(101, Str(row, "ROTATE_PWD"));
            result.put(198, Str(row, "SUPERVISOR"));
            result.put(199, Str(row, "SUPERCARDNO"));
        }
        LogResult(db, "Debtor Sign In " + Account, result);
        return result;
    }

    /** Frees this device's licence seat on the profile's server. 2 is the number of seats freed. */
    public SparseArray<String> ReleaseLicense(AppProfile profile) {
        // The path is built from the profile, not ServerURL, so a seat can be freed on another
        // profile's server without changing where this connection points.
        JSONObject json = HttpRequestJSON(profile, ProfileURL(profile) + GENESIS.API_VERSION + "/LICENSE-RELEASE", Params(profile), "{}");
        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        // RELEASED is read even from a failed answer, as long as it carries a RESULT object.
        if (row != null) result.put(2, Str(row, "RELEASED"));
        return result;
    }

    /** Frees the client's seats not used for Minutes minutes. 2 is the number of seats freed. */
    public SparseArray<String> ReleaseLicenseOld(AppProfile profile, int Minutes) {
        ListMultimap<String, String> params = Params(profile);
        params.put("minutes", String.valueOf(Minutes));
        // Uses the same path rule as ReleaseLicense, with the age limit sent as the minutes
        // parameter.
        JSONObject json = HttpRequestJSON(profile, ProfileURL(profile) + GENESIS.API_VERSION + "/LICENSE-RELEASE-OLD", params, "{}");
        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        if (row != null) result.put(2, Str(row, "RELEASED"));
        return result;
    }

    //endregion

    //region "Parameters and versions"

    /**
     * Downloads the company's and branch's system parameters (every module) and its branches into
     * the local store. 2 is the number of parameters stored.
     */
    public SparseArray<String> LoadParameters(hubDB db, String UserCode, String CO, String Branch, StatusListener listener) {
        Status(listener, "Downloading <b>Parameters</b>...");
        ListMultimap<String, String> params = Params();
        params.replaceValues("usercode", Collections.singletonList(nz(UserCode)));
        params.replaceValues("co", Collections.singletonList(nz(CO)));
        params.replaceValues("branch", Collections.singletonList(nz(Branch)));
        // The answer's RESULT is an object that holds a PARAMS array and a BRANCHES array.
        JSONObject json = HttpRequestJSON(ServerPath("PARAMETERS"), params, "{}");

        SparseArray<String> result = Result(json);
        JSONObject data = ResultObject(json);
        if (IsOK(json) && data != null) {
            JSONArray rows = data.optJSONArray("PARAMS");
            int saved = 0;
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) continue;
                    // Progress is reported every 50 rows, so 120 rows report [0/120], [50/120] and
                    // [100/120].
                    if (i % 50 == 0) Status(listener, "Saving <b>Parameters</b> [" + i + "/" + rows.length() + "]...");
                    // optInt accepts a number or numeric text, so "12" gives 12; a missing or
                    // non-numeric PARAMNO gives 0. Only the parameters the store accepted are
                    // counted.
                    if (db.updateSysParameter(Str(row, "CO"), Str(row, "BRANCH"), Str(row, "MODCODE"),
                            row.optInt("PARAMNO"), Str(row, "PARAMVALUE"))) saved++;
                }
            }
            JSONArray branches = data.optJSONArray("BRANCHES");
            if (branches != null) {
                Status(listener, "Saving <b>Branches</b>...");
                for (int i = 0; i < branches.length(); i++) {
                    JSONObject row = branches.optJSONObject(i);
                    // Branch saves are not counted, and their results are ignored.
                    if (row != null) db.updateSysBranch(Row(row, SysBranch.class));
                }
            }
            result.put(2, String.valueOf(saved));
        }
        LogResult(db, "Load Parameters " + CO + "/" + Branch, result);
        // The empty status is sent on failure too, so the view always learns that the work has
        // ended.
        Status(listener, "");
        return result;
    }

    /** The app's current version on the cloud host: 2 version name, 3 update notes. */
    public SparseArray<String> CheckVersion(hubDB db, String AppID) {
        ListMultimap<String, String> params = Params();
        // AppID replaces the running app's id, so the version of another app can be asked for.
        params.replaceValues("appid", Collections.singletonList(nz(AppID)));
        JSONObject json = HttpRequestJSON(CloudPath("APP-VERSION"), params, "{}");
        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        if (IsOK(json) && row != null) {
            result.put(2, Str(row, "VERSION"));
            result.put(3, Str(row, "NOTES"));
        }
        LogResult(db, "Check Version " + AppID, result);
        return result;
    }

    /** Downloads the app's release notes after line LastLine into the local notes. 2 is the count. */
    public SparseArray<String> CheckVersionNotes(hubDB db, String AppID, String Version, int LastLine) {
        ListMultimap<String, String> params = Params();
        params.replaceValues("appid", Collections.singletonList(nz(AppID)));
        params.put("appversion", nz(Version));
        params.put("line", String.valueOf(LastLine));
        JSONObject json = HttpRequestJSON(CloudPath("APP-VERSION-NOTES"), params, "{}");
        SparseArray<String> result = Result(json);
        if (IsOK(json)) {
            JSONArray rows = ResultArray(json);
            int saved = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // Notes that the store rejects are skipped and not counted.
                if (row != null && db.updateAppNote(Row(row, AppNote.class), false)) saved++;
            }
            result.put(2, String.valueOf(saved));
        }
        LogResult(db, "Version Notes " + AppID, result);
        return result;
    }

    //endregion

    //region "SQL on the company server"

    /** Runs a query sent in the URL; {CODE, MESSAGE, RESULT:[rows]}. */
    public JsonObject GetSQLResultJson(String SQL, String UserCode) {
        ListMultimap<String, String> params = Params();
        params.put("sql", nz(SQL));
        params.put("sqluser", nz(UserCode));
        // The statement travels as a parameter; GetSQLResultJsonBody sends it in the body instead.
        // The transport's answer is returned as it is, with no null check here.
        return HttpRequestJsonObject(ServerPath("SQL-JSON"), params, "{}");
    }

    /** Runs a query sent in the request body (for long statements); {CODE, MESSAGE, RESULT:[rows]}. */
    public JsonObject GetSQLResultJsonBody(String SQL, String UserCode) {
        ListMultimap<String, String> params = Params();
        params.put("sqluser", nz(UserCode));
        JsonObject body = new JsonObject();
        body.addProperty("SQL", nz(SQL));
        return HttpRequestJsonObject(ServerPath("SQL-JSON-BODY"), params, body.toString());
    }

    /** Runs a query; {CODE, MESSAGE, RESULT:[rows]} as org.json. */
    public JSONObject GetSQLResult(String SQL, String UserCode) {
        try {
            ListMultimap<String, String> params = Params();
            params.put("sql", nz(SQL));
            params.put("sqluser", nz(UserCode));
            JSONObject json = HttpRequest(ServerPath("SQL-RESULT"), params);
            // A missing answer becomes X-NULL, and an exception becomes code 13.5 with its
            // message, so the caller always gets a JSON object.
            return json == null ? Error("X-NULL", "Sorry, No Response From Server!!") : json;
        } catch (Exception e) {
            e.fillInStackTrace();
            return Error("13.5", e.getMessage());
        }
    }

    /** Runs a statement that changes data; RESULT holds {ROWS: rows affected}. */
    public JSONObject ExecuteSQLResult(String SQL, String UserCode) {
        ListMultimap<String, String> params = Params();
        params.put("sqluser", nz(UserCode));
        JsonObject body = new JsonObject();
        body.addProperty("SQL", nz(SQL));
        JSONObject json = HttpRequestJSON(ServerPath("SQL-EXECUTE"), params, body.toString());
        // Only a missing answer is replaced here; the statement goes in the body, and its user
        // goes as sqluser.
        return json == null ? Error("X-NULL", "Sorry, No Response From Server!!") : json;
    }

    /** Takes the next number of a server number series (SysNumbers); "" when it failed. */
    public String GENERATE_NUMBER(hubDB db, String CO, String Branch, String ModCode, String TxTp) {
        ListMultimap<String, String> params = Params();
        params.replaceValues("co", Collections.singletonList(nz(CO)));
        params.replaceValues("branch", Collections.singletonList(nz(Branch)));
        params.put("modcode", nz(ModCode));
        params.put("txtp", nz(TxTp));
        JSONObject json = HttpRequestJSON(ServerPath("GENERATE-NUMBER"), params, "{}");
        SparseArray<String> result = Result(json);
        // The result is logged before the number is read. A failed answer and an OK answer without
        // NUMBER both return "", so callers must treat "" as no number.
        LogResult(db, "Generate Number " + ModCode + "/" + TxTp, result);
        JSONObject row = ResultObject(json);
        if (IsOK(json) && row != null) {
            return Str(row, "NUMBER");
        }
        return "";
    }

    //endregion

    //region "Stock"

    /** The addresses of the item's pictures on the server, Height pixels high. */
    public List<String> GetStockImages_URL(String StockCode, String LinkCode, int Height) {
        List<String> urls = new ArrayList<>();
        ListMultimap<String, String> params = Params();
        params.put("stockcode", nz(StockCode));
        params.put("linkcode", nz(LinkCode));
        JSONObject json = HttpRequestJSON(ServerPath("STK-IMAGES"), params, "{}");
        if (IsOK(json)) {
            JSONArray rows = ResultArray(json);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                // Builds one address per picture row, carrying the height, the sequence and the
                // profile keys in its query so it can be loaded on its own. Height 300 and SEQ 2
                // give "...?h=300&seq=2&client=..."; a row without SEQ gives seq=0.
                String url = ServerPath("LOCAL-IMAGE/" + GENESIS.CURRENT_APPID + "/STK/" + nz(StockCode) + "/" + nz(LinkCode))
                        + "?h=" + Height + "&seq=" + row.optInt("SEQ");
                if (GENESIS.CurrentProfile != null) {
                    url += "&client=" + GENESIS.CurrentProfile.ServerCode + "&co=" + GENESIS.CurrentProfile.CO + "&branch=" + GENESIS.CurrentProfile.BRANCH;
                }
                urls.add(url);
            }
        } else if (json != null) {
            // A missing answer returns an empty list and adds nothing to ErrorMessage.
            ErrorMessage.append(Str(json, "MESSAGE"));
        }
        return urls;
    }

    /** Sends a new-item enquiry with its photos (JPEG) to the server. */
    public SparseArray<String> SaveSTKEnquiry(STKEnquiryHistory enquiry, List<BitmapDesc> images) {
        List<PostFileObject> files = new ArrayList<>();
        if (images != null) {
            for (BitmapDesc image : images) {
                if (image == null || image.DATA == null) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Each picture is compressed to JPEG at quality 90 in memory and sent as a byte
                // stream. Pictures without data are skipped, and Param1 carries the picture's ID.
                image.DATA.compress(Bitmap.CompressFormat.JPEG, 90, out);
                PostFileObject file = new PostFileObject();
                file.CO = enquiry.CO;
                file.Branch = enquiry.BRANCH;
                file.Data = new ByteArrayInputStream(out.toByteArray());
                file.FileType = "image/jpeg";
                file.Extension = "jpg";
                file.Code = enquiry.STOCKCODE;
                file.Description = nz(image.DESC);
                file.Title = enquiry.Description1;
                file.Param1 = String.valueOf(image.ID);
                files.add(file);
            }
        }
        ListMultimap<String, String> params = Params();
        // The enquiry itself goes as JSON in the enquiry parameter, alongside the files.
        params.put("enquiry", new Gson().toJson(enquiry));
        JSONObject json = HttpRequest(ServerPath("STK-ENQUIRY"), files, params);
        return Result(json);
    }

    /** Sends a stock enquiry / price-check row of this device to the server. */
    public SparseArray<String> SavePOSDeviceTxans(STKEnquiryHistory header) {
        // The row goes as the JSON body, with its keys named after its fields.
        JSONObject json = HttpRequestJSON(ServerPath("POS-DEVICE-TXANS"), Params(), new Gson().toJson(header));
        return Result(json);
    }

    //endregion

    //region "Server maintenance"

    /** Asks the server to remove rows left without their stock master. 2 is the rows removed. */
    public SparseArray<String> FixDBIssues() {
        JSONObject json = HttpRequestJSON(ServerPath("FIX-DB-ISSUES"), Params(), "{}");
        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        // ROWS is read whenever RESULT is an object, even for a failed code.
        if (row != null) result.put(2, Str(row, "ROWS"));
        return result;
    }

    /** Asks the server to remove duplicate transactions of a module (DEB, CRD, STK). 2 is the rows removed. */
    public SparseArray<String> REMOVE_DUPLICATE_TXANS(String ModCode) {
        ListMultimap<String, String> params = Params();
        params.put("modcode", nz(ModCode));
        JSONObject json = HttpRequestJSON(ServerPath("REMOVE-DUPLICATE-TXANS"), params, "{}");
        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        if (row != null) result.put(2, Str(row, "ROWS"));
        return result;
    }

    /** Parks the third-party (Source) GRVs dated FromDate..ToDate on the server. 2 is the count. */
    public SparseArray<String> PARK_GRV_3RD_PARTY(String CO, String Branch, String Source, String FromDate, String ToDate) {
        ListMultimap<String, String> params = Params();
        params.replaceValues("co", Collections.singletonList(nz(CO)));
        params.replaceValues("branch", Collections.singletonList(nz(Branch)));
        params.put("source", nz(Source));
        params.put("fromdate", nz(FromDate));
        params.put("todate", nz(ToDate));
        // The dates are passed on as the given text; no format is checked here.
        JSONObject json = HttpRequestJSON(ServerPath("PARK-GRV-3RD-PARTY"), params, "{}");
        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        if (row != null) result.put(2, Str(row, "ROWS"));
        return result;
    }

    //endregion

    //region "Shop devices (cloud host)"

    /** Records this device of the shop with its RabbitMQ queue on the cloud host. */
    public SparseArray<String> UpdateShopDevice(String Queue, String QueueTime, String S2SCode, String Param1, String Param2, String Param3) {
        ListMultimap<String, String> params = Params();
        // The given shop code replaces the current profile's shopcode, and the queue details go as
        // their own parameters.
        params.replaceValues("shopcode", Collections.singletonList(nz(S2SCode)));
        params.put("queue", nz(Queue));
        params.put("queuetime", nz(QueueTime));
        params.put("param1", nz(Param1));
        params.put("param2", nz(Param2));
        params.put("param3", nz(Param3));
        JSONObject json = HttpRequestJSON(CloudPath("SHOP-DEVICE"), params, "{}");
        return Result(json);
    }

    /** The end-of-day ping of this device of the shop. */
    public SparseArray<String> UpdateShopDeviceEOD(String DTO, String S2SCode) {
        ListMultimap<String, String> params = Params();
        params.replaceValues("shopcode", Collections.singletonList(nz(S2SCode)));
        params.put("dto", nz(DTO));
        JSONObject json = HttpRequestJSON(CloudPath("SHOP-DEVICE-EOD"), params, "{}");
        return Result(json);
    }

    /** Stores (or with Remove, deletes) this device's push token on the cloud host. */
    public SparseArray<String> UpdateFCM(hubDB db, boolean Remove, String Token, String ProjectID, String Status) {
        ListMultimap<String, String> params = Params();
        params.put("token", nz(Token));
        params.put("project", nz(ProjectID));
        params.put("status", nz(Status));
        // Remove is sent as "Y" or "N", so the same path serves both storing and deleting.
        params.put("remove", Remove ? "Y" : "N");
        JSONObject json = HttpRequestJSON(CloudPath("FCM-TOKEN"), params, "{}");
        SparseArray<String> result = Result(json);
        LogResult(db, "FCM Token", result);
        return result;
    }

    //endregion

    //region "Blue Label (company server)"

    /** The Blue Label account: CODE, MSG, ACCOUNTNR and the balances. */
    public HashMap<String, String> GetBlueLabelAccountInfo() {
        HashMap<String, String> map = new HashMap<>();
        JSONObject json = HttpRequestJSON(ServerPath("BLUELABEL-ACCOUNT"), Params(), "{}");
        // CODE and MSG are put first and the RESULT keys are copied after them, so a RESULT key
        // named CODE would replace the code. Every value is copied as text.
        map.put("CODE", json == null ? "X-NULL" : Str(json, "CODE"));
        map.put("MSG", json == null ? "Sorry, No Response From Server!!" : Str(json, "MESSAGE"));
        JSONObject row = ResultObject(json);
        if (IsOK(json) && row != null) {
            Iterator<String> keys = row.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, Str(row, key));
            }
        }
        return map;
    }

    /** The available balance of the Blue Label account; 0 when it can't be read. */
    public double GetBlueLabelAccountBalance() {
        HashMap<String, String> info = GetBlueLabelAccountInfo();
        try {
            if ("0".equals(info.get("CODE"))) {
                // A missing or non-numeric AVAILABLEBALANCE throws and returns 0, as does any
                // failed code, so 0 can mean either an empty account or no reading.
                return Double.parseDouble(nz(info.get("AVAILABLEBALANCE")));
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return 0;
    }

    /** Downloads the voucher catalogue (manufacturers, categories, products) into the local store. */
    public SparseArray<String> GetBlueLabelVoucherList(hubDB db) {
        JSONObject json = HttpRequestJSON(ServerPath("BLUELABEL-VOUCHERS"), Params(), "{}");
        SparseArray<String> result = Result(json);
        if (IsOK(json)) {
            JSONArray rows = ResultArray(json);
            int saved = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // Rows that the store rejects are not counted.
                if (row != null && db.updateBlueLabelVoucher(Row(row, BlueLabelVoucher.class))) saved++;
            }
            result.put(2, String.valueOf(saved));
        }
        LogResult(db, "Blue Label Vouchers", result);
        return result;
    }

    /** Downloads the Blue Label transaction types into the local store. */
    public SparseArray<String> GetBlueLabelTransTypes(hubDB db) {
        JSONObject json = HttpRequestJSON(ServerPath("BLUELABEL-TRANSTYPES"), Params(), "{}");
        SparseArray<String> result = Result(json);
        if (IsOK(json)) {
            JSONArray rows = ResultArray(json);
            int saved = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null && db.updateBlueLabelTransType(Row(row, BlueLabelTransType.class))) saved++;
            }
            result.put(2, String.valueOf(saved));
        }
        LogResult(db, "Blue Label Transaction Types", result);
        return result;
    }

    /**
     * Buys a voucher for the document and logs it as an unpaid voucher sale of that document.
     * 2 transaction reference, 3 voucher PIN (reference), 4 serial, 5 expiry.
     */
    public SparseArray<String> GetBlueLabelVoucher(hubDB db, BlueLabelVoucher voucher, DOCHeader document) {
        ListMultimap<String, String> params = Params();
        // Without a document, the purchase carries no document keys, and the sale is logged with
        // an empty type and number.
        if (document != null) {
            params.put("txtp", nz(document.TXTP));
            params.put("docno", nz(document.DocNo));
            params.put("tillno", nz(document.TillNo));
        }
        JSONObject json = HttpRequestJSON(ServerPath("BLUELABEL-VOUCHER"), params, new Gson().toJson(voucher));
        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        if (IsOK(json) && row != null) {
            result.put(2, Str(row, "TRANSREF"));
            result.put(3, Str(row, "REFERENCE"));
            result.put(4, Str(row, "SERIAL"));
            result.put(5, Str(row, "EXPIRY"));

            // The sale record starts from the voucher's own fields and adds the document,
            // references and time. Company and branch come from the document, else the current
            // profile, else "". Gson maps by exact name, so TransRef and Reference must match the
            // fields of BlueStock.
            JsonObject sale = new Gson().toJsonTree(voucher).getAsJsonObject();
            sale.addProperty("CO", document != null ? nz(document.CO) : GENESIS.CurrentProfile != null ? nz(GENESIS.CurrentProfile.CO) : "");
            sale.addProperty("BRANCH", document != null ? nz(document.BRANCH) : GENESIS.CurrentProfile != null ? nz(GENESIS.CurrentProfile.BRANCH) : "");
            sale.addProperty("TXTP", document != null ? nz(document.TXTP) : "");
            sale.addProperty("DOCNO", document != null ? nz(document.DocNo) : "");
            sale.addProperty("TransRef", Str(row, "TRANSREF"));
            sale.addProperty("Reference", Str(row, "REFERENCE"));
            sale.addProperty("SERIAL", Str(row, "SERIAL"));
            sale.addProperty("EXPIRY", Str(row, "EXPIRY"));
            sale.addProperty("PAID", "N");
            sale.addProperty("DTODATE", GENESIS.dateFormat.format(new Date()));
            sale.addProperty("DTOTIME", GENESIS.timeFormat.format(new Date()));
            BlueStock stock = new Gson().fromJson(sale, BlueStock.class);
            // A save failure turns the code into X-DB, while keys 2 to 5 still hold the bought
            // voucher's details for the caller.
            if (!db.updateBlueStock_ID(stock)) {
                result.put(0, "X-DB");
                result.put(1, "Voucher " + Str(row, "TRANSREF") + " Bought But Not Logged: " + db.DBERROR);
            }
        }
        LogResult(db, "Blue Label Voucher", result);
        return result;
    }

    /** Cancels (reverses) a voucher sale. */
    public SparseArray<String> CancelBlueLabelVoucher(String TransRef, String Reference) {
        ListMultimap<String, String> params = Params();
        params.put("transref", nz(TransRef));
        params.put("reference", nz(Reference));
        // Only the code and message come back.
        JSONObject json = HttpRequestJSON(ServerPath("BLUELABEL-CANCEL"), params, "{}");
        return Result(json);
    }

    /** Cancels (reverses) a prepaid-electricity sale. */
    public SparseArray<String> CancelBlueLabelMeter(String TransRef) {
        ListMultimap<String, String> params = Params();
        params.put("transref", nz(TransRef));
        JSONObject json = HttpRequestJSON(ServerPath("BLUELABEL-METER-CANCEL"), params, "{}");
        return Result(json);
    }

    //endregion

    //region "GenChat support chat (cloud host)"

    /** Opens a support ticket for the shop. 2 is the ticket number. */
    public SparseArray<String> GenerateGenChatTicket(String Cell, String Name) {
        ListMultimap<String, String> params = Params();
        params.put("cell", nz(Cell));
        params.put("name", nz(Name));
        // Sent as genchatco; it is empty until ResetGlobals reads SYS 187 or CheckGenChatShops
        // sets it.
        params.put("genchatco", nz(GENCHAT_API_CO));
        JSONObject json = HttpRequestJSON(CloudPath("GENCHAT-TICKET"), params, "{}");
        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        if (IsOK(json) && row != null) result.put(2, Str(row, "TICKET"));
        return result;
    }

    /**
     * The ticket's messages, oldest first: after message LastID when above 0, at most MaxRows when
     * above 0, containing Search when given. A failure leaves its message in ErrorMessage.
     */
    public List<genchat_CHATS> Get_GenChat_Chats(String Ticket, long LastID, int MaxRows, String Search) {
        List<genchat_CHATS> list = new ArrayList<>();
        ListMultimap<String, String> params = Params();
        params.put("ticket", nz(Ticket));
        params.put("lastid", String.valueOf(LastID));
        params.put("max", String.valueOf(MaxRows));
        params.put("search", nz(Search));
        JSONObject json = HttpRequestJSON(CloudPath("GENCHAT-CHATS"), params, "{}");
        if (IsOK(json)) {
            JSONArray rows = ResultArray(json);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) list.add(Row(row, genchat_CHATS.class));
            }
        } else {
            // Unlike Result, a missing answer is written to ErrorMessage here too, and the list is
            // empty on any failure.
            ErrorMessage.append(json == null ? "Sorry, No Response From Server!!" : Str(json, "MESSAGE"));
        }
        return list;
    }

    /** Sends a text message on the message's ticket. 2 is the message id. */
    public SparseArray<String> GenChat_SendMessage(genchat_CHATS message, String Cell, String Name) {
        ListMultimap<String, String> params = Params();
        params.put("cell", nz(Cell));
        params.put("name", nz(Name));
        // The message goes as the JSON body, with the sender's cell and name as parameters.
        JSONObject json = HttpRequestJSON(CloudPath("GENCHAT-MESSAGE"), params, new Gson().toJson(message));
        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        if (IsOK(json) && row != null) result.put(2, Str(row, "ID"));
        return result;
    }

    /** Sends a file on the ticket. 2 is the message id. */
    public SparseArray<String> GenChat_SendFile(InputStream in, String MimeType, String From, String Ticket) {
        try {
            ListMultimap<String, String> params = Params();
            params.put("from", nz(From));
            params.put("ticket", nz(Ticket));
            params.put("mime", nz(MimeType));
            // The stream is posted under the name "file" with its MIME type, and the ticket and
            // sender go as parameters.
            JSONObject json = HttpRequest(CloudPath("GENCHAT-FILE"), "file", in, MimeType, params);
            SparseArray<String> result = Result(json);
            JSONObject row = ResultObject(json);
            if (IsOK(json) && row != null) result.put(2, Str(row, "ID"));
            return result;
        } catch (Exception e) {
            Log.e(GENESIS.TAG, "genCHAT file: " + e.getMessage());
            SparseArray<String> result = new SparseArray<>();
            // An exception gives code 13.5 with its message and, unlike Result, no key 2, so
            // get(2) returns null.
            result.put(0, "13.5");
            result.put(1, e.getMessage());
            return result;
        }
    }

    /** Closes the ticket. */
    /** The ticket's header: 2 is its status ("O" while open). */
    public SparseArray<String> GenChat_TicketStatus(String Ticket) {
        ListMultimap<String, String> params = Params();
        params.put("ticket", nz(Ticket));
        JSONObject json = HttpRequestJSON(CloudPath("GENCHAT-STATUS"), params, "{}");
        SparseArray<String> result = Result(json);
        JSONObject row = ResultObject(json);
        // STATUS is read even for a failed code when RESULT is an object.
        if (row != null) result.put(2, Str(row, "STATUS"));
        return result;
    }

    public SparseArray<String> GenChat_EndTicket(String Ticket) {
        ListMultimap<String, String> params = Params();
        params.put("ticket", nz(Ticket));
        JSONObject json = HttpRequestJSON(CloudPath("GENCHAT-END"), params, "{}");
        // Only the code and message come back.
        return Result(json);
    }

    //endregion
}
