/*
 * Stand-in for the vendor's API server (the company server the app's control.ServerConnection
 * talks to, and the vendor's cloud host for registration, versions, shop devices and the GenChat
 * support chat), for runs and tests on this machine. It is a licence server that never grants a
 * licence: sign-in without the bypass flag, and any company data call without
 * GENESIS.API_LICENSE_SKIP "Y", is refused with code X-LIC; only the device-trigger event stream
 * (SSE-DEVICETRIGGERS) and the local images (LOCAL-IMAGE) are served without that check. The
 * company data lives in StubDatabase (H2 in MSSQLServer mode, seeded from stubs/server/seed.sql),
 * which also runs the T-SQL the app sends.
 *
 * Run: java -cp <test class path> stubs.server.ApiServer [port] [seed.sql]   (port 8089 by default)
 * and start the app with -Dgenesis.cloudhost=http://127.0.0.1:<port>/ ; a shop registered through
 * it gets this server as its company server. Tests: ApiServer.start(0) (a free port), port(),
 * url(), stop().
 *
 * Every path is /V2/NAME; answers are {"CODE": "0" when done, "MESSAGE", "RESULT"}. Routing: one
 * handler method per path, registered in routes().
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class ApiServer {

    public static final String API_VERSION = "V2";
    public static final String LICENCE_REFUSED = "X-LIC";

    private static ApiServer instance;

    private final HttpServer server;
    private final ExecutorService executor;
    private final StubDatabase db;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 1000000);
    private volatile boolean running = true;

    /** One API path: reads the request, does the work, returns the answer. */
    public interface Handler {
        void handle(Request request) throws Exception;
    }

    //region "Start and stop"

    public ApiServer(int port, Path seed) throws IOException, SQLException {
        db = new StubDatabase(seed);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        routes();
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** Starts the shared instance on port (0 picks a free port) with the default seed. */
    public static synchronized ApiServer start(int port) throws IOException, SQLException {
        return start(port, defaultSeed());
    }

    public static synchronized ApiServer start(int port, Path seed) throws IOException, SQLException {
        stop();
        instance = new ApiServer(port, seed);
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.shutdown();
            instance = null;
        }
    }

    public static synchronized ApiServer get() {
        return instance;
    }

    /** stubs/server/seed.sql under the working folder (the project folder), or the genesis.stub.seed property. */
    public static Path defaultSeed() {
        String property = System.getProperty("genesis.stub.seed", "");
        if (!property.isEmpty()) return Paths.get(property);
        return Paths.get("stubs", "server", "seed.sql");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base address of this server, e.g. http://127.0.0.1:8089/ */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public StubDatabase database() {
        return db;
    }

    public void shutdown() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
        db.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path seed = args.length > 1 ? Paths.get(args[1]) : defaultSeed();
        ApiServer api = start(port, seed);
        System.out.println("Stand-in API server on " + api.url() + " (seed " + seed.toAbsolutePath() + ")");
        System.out.println("Point the app at it with -D" + "genesis.cloudhost=" + api.url());
    }

    //endregion

    //region "Routing"

    /** One entry per path: name after /V2/ to its handler. */
    private void routes() {
        // connection
        route("PING", this::ping);
        // cloud host: registry, versions, devices, RabbitMQ, genCHAT
        route("CLIENT-SHOPCODE", this::clientShopCode);
        route("CLIENT-VALIDATE", this::clientValidate);
        route("GENCHAT-SHOPS", this::genchatShops);
        route("RABBITMQ-MASTERS", this::rabbitMqMasters);
        route("APP-VERSION", this::appVersion);
        route("APP-VERSION-NOTES", this::appVersionNotes);
        route("SHOP-DEVICE", this::shopDevice);
        route("SHOP-DEVICE-EOD", this::shopDeviceEod);
        route("FCM-TOKEN", this::fcmToken);
        route("GENCHAT-TICKET", this::genchatTicket);
        route("GENCHAT-CHATS", this::genchatChats);
        route("GENCHAT-MESSAGE", this::genchatMessage);
        route("GENCHAT-FILE", this::genchatFile);
        route("GENCHAT-FILE-DATA", this::genchatFileData);
        route("GENCHAT-END", this::genchatEnd);
        route("GENCHAT-STATUS", this::genchatStatus);
        // company server: sign-in and licence
        route("SIGNIN-USER", this::signInUser);
        route("SIGNIN-DEBTOR", this::signInDebtor);
        route("LICENSE-RELEASE", this::licenseRelease);
        route("LICENSE-RELEASE-OLD", this::licenseReleaseOld);
        // company server: parameters, SQL, numbers
        route("PARAMETERS", this::parameters);
        route("SQL-JSON", this::sqlJson);
        route("SQL-JSON-BODY", this::sqlJsonBody);
        route("SQL-RESULT", this::sqlResult);
        route("SQL-EXECUTE", this::sqlExecute);
        route("GENERATE-NUMBER", this::generateNumber);
        // company server: stock
        route("STK-IMAGES", this::stkImages);
        route("LOCAL-IMAGE", this::localImage);
        route("STK-ENQUIRY", this::stkEnquiry);
        route("POS-DEVICE-TXANS", this::posDeviceTxans);
        // company server: maintenance
        route("FIX-DB-ISSUES", this::fixDbIssues);
        route("REMOVE-DUPLICATE-TXANS", this::removeDuplicateTxans);
        route("PARK-GRV-3RD-PARTY", this::parkGrv3rdParty);
        // company server: Blue Label
        route("BLUELABEL-ACCOUNT", this::blueLabelAccount);
        route("BLUELABEL-VOUCHERS", this::blueLabelVouchers);
        route("BLUELABEL-TRANSTYPES", this::blueLabelTransTypes);
        route("BLUELABEL-VOUCHER", this::blueLabelVoucher);
        route("BLUELABEL-CANCEL", this::blueLabelCancel);
        route("BLUELABEL-METER-CANCEL", this::blueLabelMeterCancel);
        // company server: device triggers (server-sent events)
        route("SSE-DEVICETRIGGERS", this::sseDeviceTriggers);
        TriggerApi.register(this); // stock look-up/export, trigger upload, device triggers, audit
        CardServiceApi.register(this); // Shop2Shop card service: token and the shop's card terminals
    }

    /** Adds (or replaces) the handler of /V2/name; other stand-in parts register their paths here. */
    public void route(String name, Handler handler) {
        routes.put(name.toUpperCase(Locale.ROOT), handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.replaceFirst("^/+", "").split("/");
            Handler handler = null;
            if (parts.length >= 2 && parts[0].equalsIgnoreCase(API_VERSION)) {
                handler = routes.get(parts[1].toUpperCase(Locale.ROOT));
                request.pathParts = parts;
            }
            if (handler == null) {
                request.status = 404;
                request.reply("404", "No Such API: " + path, null);
                return;
            }
            handler.handle(request);
        } catch (Exception e) {
            request.reply("E-500", "Server Error: " + e.getMessage(), null);
        } finally {
            exchange.close();
        }
    }

    //endregion

    //region "Requests"

    /** One HTTP exchange: query and form parameters, body, and the reply. */
    public static class Request {
        public final HttpExchange exchange;
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final byte[] body;
        public String[] pathParts = new String[0];
        public int status = 200;
        private final List<Part> parts = new ArrayList<>();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            parseQuery(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = header("Content-Type");
            if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(type);
            } else if (type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parseQuery(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(key.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(value);
            }
        }

        private void parseMultipart(String type) {
            int at = type.indexOf("boundary=");
            if (at < 0) return;
            String boundary = type.substring(at + 9).replace("\"", "").trim();
            byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, marker, 0);
            while (pos >= 0) {
                int start = pos + marker.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the boundary
                int next = indexOf(body, marker, start);
                if (next < 0) break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > next) break;
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int dataStart = headerEnd + 4;
                int dataEnd = next - 2; // CRLF before the boundary
                byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                Part part = new Part();
                part.name = headerValue(headers, "name");
                part.filename = headerValue(headers, "filename");
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) part.contentType = line.substring(13).trim();
                }
                part.data = data;
                if (part.filename == null) {
                    params.computeIfAbsent(part.name.toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                            .add(new String(data, StandardCharsets.UTF_8));
                } else {
                    parts.add(part);
                }
                pos = next;
            }
        }

        private static String headerValue(String headers, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        /** First value of a query or form parameter; "" when absent. */
        public String p(String name) {
            List<String> values = params.get(name.toLowerCase(Locale.ROOT));
            return values == null || values.isEmpty() || values.get(0) == null ? "" : values.get(0);
        }

        public List<String> all(String name) {
            List<String> values = params.get(name.toLowerCase(Locale.ROOT));
            return values == null ? new ArrayList<>() : values;
        }

        public List<Part> files() {
            return parts;
        }

        public String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        /** The request body as a JSON object (empty when it is not one). */
        public JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        }

        /** {CODE, MESSAGE, RESULT} as the app reads it. */
        public void reply(String code, String message, JsonElement result) throws IOException {
            JsonObject json = new JsonObject();
            json.addProperty("CODE", code);
            json.addProperty("MESSAGE", message);
            if (result != null) json.add("RESULT", result);
            send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void ok(String message, JsonElement result) throws IOException {
            reply("0", message, result);
        }

        public void send(int code, String contentType, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
        }

        /** The host:port the client used, for addresses that point back at this server. */
        public String host() {
            String host = header("Host");
            return host.isEmpty() ? "127.0.0.1:" + exchange.getLocalAddress().getPort() : host;
        }
    }

    /** A file part of a multipart request. */
    public static class Part {
        public String name = "", filename, contentType = "application/octet-stream";
        public byte[] data = new byte[0];
    }

    //endregion

    //region "Common checks"

    private static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    private static String time() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    private static String s(JsonObject row, String key) {
        if (row == null || !row.has(key) || row.get(key).isJsonNull()) return "";
        return row.get(key).getAsString();
    }

    private static double d(JsonObject row, String key) {
        try {
            return Double.parseDouble(s(row, key));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The licence check of a data call: this stand-in holds no free seat, so a call that does not
     * skip the licence ("licenseskip" other than "Y") is refused. True when the call may go on.
     */
    private boolean licensed(Request r, String skipFlag) throws IOException {
        if ("Y".equalsIgnoreCase(skipFlag)) return true;
        refuseLicence(r);
        return false;
    }

    private void refuseLicence(Request r) throws IOException {
        String app = r.p("appid"), device = r.p("deviceid"), client = r.p("client");
        r.reply(LICENCE_REFUSED, "Licence Refused: no free licence for <b>" + app + "</b> on device <b>" + device
                + "</b> (client " + client + "). Please contact your administrator to assign a licence.", null);
    }

    private static JsonObject row(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Number) o.addProperty(String.valueOf(keyValues[i]), (Number) v);
            else o.addProperty(String.valueOf(keyValues[i]), v == null ? "" : String.valueOf(v));
        }
        return o;
    }

    //endregion

    //region "Connection"

    private void ping(Request r) throws IOException {
        r.ok("Online", row("DTO", now()));
    }

    //endregion

    //region "Cloud host: registration"

    /** Registration by shop code: the shop's client, company, branch and server. */
    private void clientShopCode(Request r) throws Exception {
        String code = r.p("shopcode").trim();
        if (code.isEmpty()) {
            r.reply("X-NULL", "Sorry, Please Enter A Shop Code!!", null);
            return;
        }
        JsonObject client = db.first("SELECT * FROM [CLIENTS] WHERE UPPER([SHOPCODE])=UPPER(?) ORDER BY [RECID]", code);
        replyClient(r, client, "Sorry, Shop Code <b>" + code + "</b> Is Not Registered!!");
    }

    /** Registration by customer number (and company and branch when given). */
    private void clientValidate(Request r) throws Exception {
        String client = r.p("client").trim(), co = r.p("co").trim(), branch = r.p("branch").trim();
        if (client.isEmpty()) {
            r.reply("X-NULL", "Sorry, Please Enter A Customer Number!!", null);
            return;
        }
        JsonObject row = db.first("SELECT * FROM [CLIENTS] WHERE UPPER([CLIENT])=UPPER(?) AND (?='' OR [CO]=?) AND (?='' OR [BRANCH]=?) ORDER BY [RECID]",
                client, co, co, branch, branch);
        replyClient(r, row, "Sorry, Customer Number <b>" + client + "</b> Is Not Registered!!");
    }

    private void replyClient(Request r, JsonObject client, String notFound) throws IOException {
        if (client == null) {
            r.reply("X-NULL", notFound, null);
            return;
        }
        if (!s(client, "STATUS").equalsIgnoreCase("A")) {
            r.reply("X-INACTIVE", "Sorry, <b>" + s(client, "NAME") + "</b> Is Not Active!!", null);
            return;
        }
        boolean here = s(client, "SERVERHOST").isEmpty();
        String group = s(client, "PROFILE_GROUP").isEmpty() ? r.p("group") : s(client, "PROFILE_GROUP");
        r.ok("Registered", row(
                "NAME", s(client, "NAME"),
                "SERVERHOST", here ? r.host() : s(client, "SERVERHOST"),
                "PROTOCOL", here ? "http://" : s(client, "PROTOCOL").isEmpty() ? r.p("protocol") : s(client, "PROTOCOL"),
                "DB_HOST", s(client, "DB_HOST"), "DB_PORT", s(client, "DB_PORT"), "DB_NAME", s(client, "DB_NAME"),
                "DB_USER", s(client, "DB_USER"), "DB_PWD", s(client, "DB_PWD"),
                "CO", s(client, "CO"), "BRANCH", s(client, "BRANCH"), "SERVERCODE", s(client, "CLIENT"),
                "PROFILE_GROUP", group, "SHOPCODE", s(client, "SHOPCODE")));
    }

    //endregion

    //region "Cloud host: genCHAT shop, RabbitMQ, versions, devices"

    private void genchatShops(Request r) throws Exception {
        String code = r.p("code");
        JsonObject shop = db.first("SELECT * FROM [GENCHAT_SHOPS] WHERE UPPER([SHOPCODE])=UPPER(?) OR UPPER([CLIENT])=UPPER(?) ORDER BY [RECID]", code, code);
        if (shop == null) {
            r.reply("X-NULL", "No genCHAT Account For <b>" + code + "</b>", null);
            return;
        }
        r.ok("genCHAT Account Found", shop);
    }

    private void rabbitMqMasters(Request r) throws Exception {
        r.ok("Done", db.query("SELECT [NAME],[DEF_Payment_URL],[DEF_Payment_Card_URL],[DEF_Token_URL],[DEF_VAS_URL],"
                + "[DEF_Token_Client_ID],[DEF_Token_Client_Secret],[DEF_VAS_API_Key] FROM [RABBITMQMASTERS] ORDER BY [NAME]"));
    }

    private void appVersion(Request r) throws Exception {
        JsonObject version = db.first("SELECT [VERSION],[NOTES] FROM [APPVERSIONS] WHERE UPPER([APPID])=UPPER(?) ORDER BY [RECID] DESC", r.p("appid"));
        if (version == null) {
            r.reply("X-NULL", "No Version For <b>" + r.p("appid") + "</b>", null);
            return;
        }
        r.ok("Version " + s(version, "VERSION"), version);
    }

    private void appVersionNotes(Request r) throws Exception {
        int line = 0;
        try {
            line = Integer.parseInt(r.p("line"));
        } catch (NumberFormatException ignored) {
            // no line: every note
        }
        r.ok("Done", db.query("SELECT [AppID],[MODULE],[VERSION],[LINE],[NOTE_TYPE],[NOTES],[STATUS] FROM [APPNOTES] "
                + "WHERE UPPER([AppID])=UPPER(?) AND [LINE]>? ORDER BY [LINE]", r.p("appid"), line));
    }

    /** Creates or updates this shop device's row; returns it. */
    private JsonObject device(Request r) throws SQLException {
        String shop = r.p("shopcode"), device = r.p("deviceid");
        if (db.update("UPDATE [SHOPDEVICES] SET [DEVICENAME]=?,[APPID]=?,[VERSION]=?,[CLIENT]=?,[DTO]=? WHERE [SHOPCODE]=? AND [DEVICEID]=?",
                r.p("devicename"), r.p("appid"), r.p("version"), r.p("client"), now(), shop, device) == 0) {
            db.update("INSERT INTO [SHOPDEVICES] ([SHOPCODE],[CLIENT],[DEVICEID],[DEVICENAME],[APPID],[VERSION],[DTO]) VALUES (?,?,?,?,?,?,?)",
                    shop, r.p("client"), device, r.p("devicename"), r.p("appid"), r.p("version"), now());
        }
        return db.first("SELECT * FROM [SHOPDEVICES] WHERE [SHOPCODE]=? AND [DEVICEID]=?", shop, device);
    }

    private void shopDevice(Request r) throws Exception {
        device(r);
        db.update("UPDATE [SHOPDEVICES] SET [QUEUE]=?,[QUEUETIME]=?,[PARAM1]=?,[PARAM2]=?,[PARAM3]=? WHERE [SHOPCODE]=? AND [DEVICEID]=?",
                r.p("queue"), r.p("queuetime"), r.p("param1"), r.p("param2"), r.p("param3"), r.p("shopcode"), r.p("deviceid"));
        r.ok("Device Updated", device(r));
    }

    private void shopDeviceEod(Request r) throws Exception {
        device(r);
        db.update("UPDATE [SHOPDEVICES] SET [LASTEOD]=? WHERE [SHOPCODE]=? AND [DEVICEID]=?", r.p("dto"), r.p("shopcode"), r.p("deviceid"));
        r.ok("Device Pinged", device(r));
    }

    private void fcmToken(Request r) throws Exception {
        device(r);
        boolean remove = r.p("remove").equalsIgnoreCase("Y");
        db.update("UPDATE [SHOPDEVICES] SET [FCMTOKEN]=?,[FCMPROJECT]=?,[FCMSTATUS]=? WHERE [SHOPCODE]=? AND [DEVICEID]=?",
                remove ? "" : r.p("token"), remove ? "" : r.p("project"), r.p("status"), r.p("shopcode"), r.p("deviceid"));
        r.ok(remove ? "Token Removed" : "Token Saved", device(r));
    }

    //endregion

    //region "Cloud host: genCHAT support chat"

    private void genchatTicket(Request r) throws Exception {
        if (r.p("cell").isEmpty() || r.p("name").isEmpty()) {
            r.reply("X-NULL", "Phone Number And Name Required!", null);
            return;
        }
        String ticket = "T" + sequence.incrementAndGet();
        db.update("INSERT INTO [GENCHAT_TICKETS] ([TICKET],[GENCHAT_CO],[SHOPCODE],[DEVICEID],[CELL],[NAME],[STATUS],[OPENED]) VALUES (?,?,?,?,?,?,'O',?)",
                ticket, r.p("genchatco"), r.p("shopcode"), r.p("deviceid"), r.p("cell"), r.p("name"), now());
        r.ok("Ticket <b>#" + ticket + "</b> Opened", row("TICKET", ticket));
    }

    private JsonObject openTicket(Request r, String ticket) throws Exception {
        JsonObject row = db.first("SELECT * FROM [GENCHAT_TICKETS] WHERE [TICKET]=?", ticket);
        if (row == null) {
            r.reply("X-NULL", "Ticket <b>#" + ticket + "</b> Not Found!!", null);
            return null;
        }
        if (!s(row, "STATUS").equals("O")) {
            r.reply("X-CLOSED", "Ticket <b>#" + ticket + "</b> Is Closed!!", null);
            return null;
        }
        return row;
    }

    private void genchatChats(Request r) throws Exception {
        String ticket = r.p("ticket");
        if (db.first("SELECT [TICKET] FROM [GENCHAT_TICKETS] WHERE [TICKET]=?", ticket) == null) {
            r.reply("X-NULL", "Ticket <b>#" + ticket + "</b> Not Found!!", null);
            return;
        }
        long lastId = parseLong(r.p("lastid"));
        int max = (int) parseLong(r.p("max"));
        String search = r.p("search");
        JsonArray rows = db.query("SELECT [RECID],[TICKET],[CODE],[SENDER],[MSG_TEXT],[TIMESTAMP],[FILE_MIME] FROM [GENCHAT_CHATS] "
                + "WHERE [TICKET]=? AND [RECID]>? AND (?='' OR [MSG_TEXT] LIKE ?) ORDER BY [RECID]"
                + " OFFSET 0 ROWS FETCH NEXT ? ROWS ONLY", ticket, lastId, search, "%" + search + "%", max > 0 ? max : Integer.MAX_VALUE);
        JsonArray chats = new JsonArray();
        for (JsonElement e : rows) {
            JsonObject c = e.getAsJsonObject();
            JsonObject chat = row("ID", c.get("RECID").getAsLong(), "TICKET", s(c, "TICKET"), "CODE", s(c, "CODE"),
                    "FROM", s(c, "SENDER"), "TIMESTAMP", c.get("TIMESTAMP").getAsLong());
            chat.addProperty("MSG_TEXT", s(c, "FILE_MIME").isEmpty() ? s(c, "MSG_TEXT")
                    : "http://" + r.host() + "/" + API_VERSION + "/GENCHAT-FILE-DATA?id=" + c.get("RECID").getAsLong());
            chats.add(chat);
        }
        r.ok("Done", chats);
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private void genchatMessage(Request r) throws Exception {
        JsonObject msg = r.json();
        String ticket = s(msg, "TICKET");
        if (openTicket(r, ticket) == null) return;
        if (s(msg, "MSG_TEXT").isEmpty()) {
            r.reply("X-NULL", "Please Enter Something!", null);
            return;
        }
        long stamp = msg.has("TIMESTAMP") ? msg.get("TIMESTAMP").getAsLong() : System.currentTimeMillis() / 1000;
        db.update("INSERT INTO [GENCHAT_CHATS] ([TICKET],[CODE],[SENDER],[MSG_TEXT],[TIMESTAMP]) VALUES (?,?,?,?,?)",
                ticket, s(msg, "CODE"), s(msg, "FROM"), s(msg, "MSG_TEXT"), stamp);
        JsonObject id = db.first("SELECT MAX([RECID]) AS [ID] FROM [GENCHAT_CHATS] WHERE [TICKET]=?", ticket);
        r.ok("Sent", row("ID", s(id, "ID")));
    }

    private void genchatFile(Request r) throws Exception {
        String ticket = r.p("ticket");
        if (openTicket(r, ticket) == null) return;
        if (r.files().isEmpty()) {
            r.reply("X-NULL", "No File Received!!", null);
            return;
        }
        Part file = r.files().get(0);
        String mime = r.p("mime").isEmpty() ? file.contentType : r.p("mime");
        db.update("INSERT INTO [GENCHAT_CHATS] ([TICKET],[CODE],[SENDER],[MSG_TEXT],[TIMESTAMP],[FILE_MIME],[FILE_DATA]) VALUES (?,?,?,?,?,?,?)",
                ticket, r.p("from"), r.p("from"), file.filename, System.currentTimeMillis() / 1000, mime, file.data);
        JsonObject id = db.first("SELECT MAX([RECID]) AS [ID] FROM [GENCHAT_CHATS] WHERE [TICKET]=?", ticket);
        r.ok("File Sent", row("ID", s(id, "ID")));
    }

    private void genchatFileData(Request r) throws Exception {
        JsonObject row = db.first("SELECT [FILE_MIME] FROM [GENCHAT_CHATS] WHERE [RECID]=?", parseLong(r.p("id")));
        byte[] data = db.bytes("SELECT [FILE_DATA] FROM [GENCHAT_CHATS] WHERE [RECID]=?", parseLong(r.p("id")));
        if (row == null || data == null) {
            r.send(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        r.send(200, s(row, "FILE_MIME"), data);
    }

    private void genchatStatus(Request r) throws Exception {
        JsonObject row = db.first("SELECT [TICKET],[STATUS] FROM [GENCHAT_TICKETS] WHERE [TICKET]=?", r.p("ticket"));
        if (row == null) {
            r.reply("1", "Ticket <b>#" + r.p("ticket") + "</b> Not Found!!", null);
            return;
        }
        r.ok("", row);
    }

    private void genchatEnd(Request r) throws Exception {
        String ticket = r.p("ticket");
        if (openTicket(r, ticket) == null) return;
        db.update("UPDATE [GENCHAT_TICKETS] SET [STATUS]='C',[CLOSED]=? WHERE [TICKET]=?", now(), ticket);
        r.ok("Ticket <b>#" + ticket + "</b> Closed", null);
    }

    //endregion

    //region "Company server: sign-in and licence"

    /**
     * Checks the user's code, status and password, then the licence: without the bypass flag the
     * licence is refused. With it the sign-in is logged on the user and the user's details returned.
     */
    private void signInUser(Request r) throws Exception {
        JsonObject body = r.json();
        String user = s(body, "USERCODE"), pwd = s(body, "PASSWORD"), co = r.p("co"), branch = r.p("branch");
        JsonObject u = db.first("SELECT * FROM [SYSUser] WHERE UPPER([USERCODE])=UPPER(?) AND [DEFCO] IN (?,'') AND [DEFBRANCH] IN (?,'') ORDER BY [RECID]",
                user, co, branch);
        if (u == null) {
            r.reply("X-NULL", "Sorry, User Not Found...Please Enter Valid Credentials!!", null);
            return;
        }
        if (!s(u, "STATUS").equals("A")) {
            r.reply("X-NULL", "Sorry, User Not <b>Active</b>...Please Contact Administrator To Help With Your Profile!!", null);
            return;
        }
        if (s(u, "USERPSWD").isEmpty() || !s(u, "USERPSWD").equalsIgnoreCase(pwd)) {
            r.reply("X-NULL", "Sorry, Invalid User/Password...Please Enter Valid Credentials!!", null);
            return;
        }
        // The user's till still open (not closed) from a cash-up on another device: X-TILL with the till.
        JsonObject open = db.first("SELECT [TILLNO],[OTLLICKEY] FROM [POSTillMaster] WHERE [CO]=? AND [BRANCH]=? AND [TILLNO]=? AND [CASHUPNO]<>0"
                + " AND ISNULL([STATUS],'')<>'C' AND ISNULL([OTLLICKEY],'')<>'' AND UPPER([OTLLICKEY])<>UPPER(?)", co, branch, s(u, "DEFTILLNO"), r.p("deviceid"));
        if (open != null) {
            r.reply("X-TILL", "TILL Is Used By Other Device(<b>" + s(open, "OTLLICKEY") + "</b>)!!", row("TILLNO", s(open, "TILLNO")));
            return;
        }
        if (!licensed(r, r.p("licenseskip"))) return;

        db.update("UPDATE [SYSUser] SET [LASTLOGDATE]=?,[LASTLOGTIME]=?,[LASTLOGMACID]=?,[LASTLOGEXE]=? WHERE [RECID]=?",
                today(), time(), r.p("deviceid"), r.p("appid"), u.get("RECID").getAsInt());
        String till = s(u, "DEFTILLNO");
        JsonObject reg = db.first("SELECT * FROM [SYSTILLREG] WHERE [CO]=? AND [Branch]=? AND [TillNo]=?", co, branch, till);
        r.ok("Welcome", row("USERCODE", s(u, "USERCODE"), "USERNAME", s(u, "USERNAME"), "USERGROUP", s(u, "USERGROUP"),
                "USERSUPER", s(u, "SUPERVISOR"), "TILLNO", till, "TILLMAC", s(reg, "TillMacID"), "TILLPORTNO", s(reg, "PortNo"),
                "TILLATTACHSCALE", s(reg, "AttachScale"), "DEFACCOUNT", s(u, "DEFACCOUNT"), "PRICECODE", "",
                "CO", co, "BRANCH", branch, "DEFSALESREP", s(u, "DEFSALESREP"), "DEFWH", s(u, "DEFWH"),
                "USERID", s(u, "USERID"), "ROTATE_PWD", s(u, "USERPSWD").equalsIgnoreCase("ABC123") ? "Y" : "N",
                "SUPERVISOR", s(u, "SUPERVISOR"), "SUPERCARDNO", s(u, "SUPERCARDNO")));
    }

    /** A debtor (customer account) sign-in: account, web password, then the licence as for users. */
    private void signInDebtor(Request r) throws Exception {
        JsonObject body = r.json();
        String account = s(body, "ACCOUNT"), pwd = s(body, "PASSWORD"), co = r.p("co"), branch = r.p("branch");
        JsonObject d = db.first("SELECT * FROM [DEBMaster] WHERE UPPER([ACCOUNT])=UPPER(?) AND [CO]=? AND [BRANCH] IN (?,'') ORDER BY [RECID]",
                account, co, branch);
        if (d == null) {
            r.reply("X-NULL", "Sorry, Account Not Found...Please Enter Valid Credentials!!", null);
            return;
        }
        if (!s(d, "STATUS").equals("A")) {
            r.reply("X-NULL", "Sorry, Account Not <b>Active</b>!!", null);
            return;
        }
        if (s(d, "WEBPASSWORD").isEmpty() || !s(d, "WEBPASSWORD").equalsIgnoreCase(pwd)) {
            r.reply("X-NULL", "Sorry, Invalid Account/Password...Please Enter Valid Credentials!!", null);
            return;
        }
        if (!licensed(r, r.p("licenseskip"))) return;
        r.ok("Welcome", row("ACCOUNT", s(d, "ACCOUNT"), "NAME", s(d, "NAME"), "VATINDICATOR", s(d, "VATINDICATOR"),
                "TYPE", s(d, "DEBTORTYPE"), "CO", co, "BRANCH", branch, "USERCODE", s(d, "ACCOUNT"), "USERNAME", s(d, "NAME"),
                "USERGROUP", "DEBTOR", "USERSUPER", "N", "TILLNO", "", "DEFACCOUNT", s(d, "ACCOUNT"), "PRICECODE", s(d, "PRICECODE"),
                "DEFSALESREP", s(d, "SALESREP"), "DEBGROUPCODE", s(d, "GROUPCODE"), "ACCOUNTTYPE", s(d, "ACCOUNTTYPE"),
                "DEFWH", s(d, "DEFWH"), "USERID", s(d, "RECID"), "ROTATE_PWD", "N", "SUPERVISOR", "", "SUPERCARDNO", ""));
    }

    /** Frees the seats this device holds for the client's app. */
    private void licenseRelease(Request r) throws Exception {
        int freed = db.update("DELETE FROM [LICENSES] WHERE [CLIENT]=? AND [APPID]=? AND [DEVICEID]=?", r.p("client"), r.p("appid"), r.p("deviceid"));
        r.ok(freed + " Licence(s) Released", row("RELEASED", freed));
    }

    /** Frees the client's seats not seen for the given minutes. */
    private void licenseReleaseOld(Request r) throws Exception {
        long minutes = parseLong(r.p("minutes"));
        Timestamp before = new Timestamp(System.currentTimeMillis() - minutes * 60000L);
        int freed = db.update("DELETE FROM [LICENSES] WHERE [CLIENT]=? AND [LASTSEEN]<?", r.p("client"), before);
        r.ok(freed + " Licence(s) Released", row("RELEASED", freed));
    }

    //endregion

    //region "Company server: parameters, SQL, numbers"

    private void parameters(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        String co = r.p("co"), branch = r.p("branch");
        JsonObject result = new JsonObject();
        JsonArray params = db.query("SELECT [CO],[BRANCH],[MODCODE],[PARAMNO],[PARAMVALUE] FROM [SYSPARAMS] WHERE [CO]=? AND [BRANCH] IN (?,'') ORDER BY [RECID]", co, branch);
        // "{SERVER}" in a value stands for this stand-in's own address (its card service paths).
        for (JsonElement p : params) {
            JsonObject row = p.getAsJsonObject();
            row.addProperty("PARAMVALUE", s(row, "PARAMVALUE").replace("{SERVER}", "http://" + r.host() + "/"));
        }
        result.add("PARAMS", params);
        result.add("BRANCHES", db.query("SELECT [CO],[Branch],[BRName],[ShortName],[BRBusAddress1],[BRBusAddress2],[BRBusAddress3],[BRBusAddress4],"
                + "[BREmail],[BRTel],[BRRegNo],[BRVATNo],[BRFax] FROM [SYSBRANCH] WHERE [CO]=? ORDER BY [Branch]", co));
        r.ok("Done", result);
    }

    private void runSql(Request r, String sql) throws IOException {
        if (!licensed(r, r.p("licenseskip"))) return;
        if (sql.trim().isEmpty()) {
            r.reply("X-NULL", "No SQL Statement!!", null);
            return;
        }
        try {
            r.ok("Done", db.runAppSql(sql));
        } catch (SQLException e) {
            r.reply("E-SQL", "SQL ERROR: " + e.getMessage(), null);
        }
    }

    private void sqlJson(Request r) throws Exception {
        runSql(r, r.p("sql"));
    }

    private void sqlJsonBody(Request r) throws Exception {
        runSql(r, s(r.json(), "SQL"));
    }

    private void sqlResult(Request r) throws Exception {
        runSql(r, r.p("sql"));
    }

    private void sqlExecute(Request r) throws Exception {
        runSql(r, s(r.json(), "SQL"));
    }

    /** Takes the next number of the series (SysNumbers), creating the series at 1. */
    private void generateNumber(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        String co = r.p("co"), branch = r.p("branch"), mod = r.p("modcode"), txtp = r.p("txtp");
        Number next = db.transaction(t -> {
            if (t.update("UPDATE [SysNumbers] SET [Number]=[Number]+1 WHERE [CO]=? AND [Branch]=? AND [ModCode]=? AND [TxTp]=?", co, branch, mod, txtp) == 0) {
                t.update("INSERT INTO [SysNumbers] ([CO],[Branch],[ModCode],[TxTp],[Number]) VALUES (?,?,?,?,1)", co, branch, mod, txtp);
            }
            JsonObject n = t.first("SELECT [Number] FROM [SysNumbers] WHERE [CO]=? AND [Branch]=? AND [ModCode]=? AND [TxTp]=?", co, branch, mod, txtp);
            return n.get("Number").getAsLong();
        });
        r.ok("Done", row("NUMBER", String.valueOf(next)));
    }

    //endregion

    //region "Company server: stock"

    private void stkImages(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        r.ok("Done", db.query("SELECT [SEQ],[MIME],[DESCRIPTION] FROM [STKImages] WHERE [STOCKCODE]=? AND [LINKCODE]=? ORDER BY [SEQ]",
                r.p("stockcode"), r.p("linkcode")));
    }

    /**
     * Pictures: /V2/LOCAL-IMAGE/{appid}/STK/{stockcode}/{linkcode}[?seq=n] (the first picture by
     * default) and /V2/LOCAL-IMAGE/{appid}/IMAGESMALL (the company logo of client and co).
     */
    private void localImage(Request r) throws Exception {
        String[] p = r.pathParts;
        byte[] data = null;
        String mime = "image/png";
        if (p.length >= 6 && p[3].equalsIgnoreCase("STK")) {
            String link = p[5].replaceFirst("\\.[A-Za-z]+$", "");
            int seq = (int) parseLong(r.p("seq"));
            JsonObject img = db.first("SELECT [RECID],[MIME] FROM [STKImages] WHERE [STOCKCODE]=? AND [LINKCODE]=? AND (?=0 OR [SEQ]=?) ORDER BY [SEQ]",
                    p[4], link, seq, seq);
            if (img != null) {
                data = db.bytes("SELECT [DATA] FROM [STKImages] WHERE [RECID]=?", img.get("RECID").getAsInt());
                mime = s(img, "MIME");
            }
        } else if (p.length >= 4 && p[3].equalsIgnoreCase("IMAGESMALL")) {
            JsonObject logo = db.first("SELECT [RECID],[MIME] FROM [COMPANYLOGOS] WHERE [CLIENT]=? AND [CO]=?", r.p("client"), r.p("co"));
            if (logo != null) {
                data = db.bytes("SELECT [DATA] FROM [COMPANYLOGOS] WHERE [RECID]=?", logo.get("RECID").getAsInt());
                mime = s(logo, "MIME");
            }
        }
        if (data == null) {
            r.send(404, "text/plain", "No Image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        r.send(200, mime, data);
    }

    /** A new-item enquiry with its photos: the enquiry row, and the photos as the item's pictures. */
    private void stkEnquiry(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        JsonObject e;
        try {
            e = JsonParser.parseString(r.p("enquiry")).getAsJsonObject();
        } catch (Exception ex) {
            r.reply("X-NULL", "No Enquiry Received!!", null);
            return;
        }
        saveEnquiry(e, r.p("deviceid"));
        List<Part> files = r.files();
        List<String> types = r.all("file_type_arr[]");
        int seq = 0;
        JsonObject last = db.first("SELECT MAX([SEQ]) AS [SEQ] FROM [STKImages] WHERE [STOCKCODE]=? AND [LINKCODE]=''", s(e, "STOCKCODE"));
        if (last != null && !s(last, "SEQ").isEmpty()) seq = (int) d(last, "SEQ");
        for (int i = 0; i < files.size(); i++) {
            Part f = files.get(i);
            String mime = i < types.size() && !types.get(i).isEmpty() ? types.get(i) : f.contentType;
            db.update("INSERT INTO [STKImages] ([CO],[BRANCH],[STOCKCODE],[LINKCODE],[SEQ],[MIME],[DESCRIPTION],[DATA]) VALUES (?,?,?,'',?,?,?,?)",
                    s(e, "CO"), s(e, "BRANCH"), s(e, "STOCKCODE"), ++seq, mime, s(e, "Description1"), f.data);
        }
        r.ok("Enquiry <b>" + s(e, "STOCKCODE") + "</b> Sent With " + files.size() + " Picture(s)", row("STOCKCODE", s(e, "STOCKCODE"), "IMAGES", files.size()));
    }

    private void saveEnquiry(JsonObject e, String device) throws SQLException {
        db.update("INSERT INTO [STKEnquiryHistory] ([CO],[BRANCH],[MODCODE],[TXTP],[Description1],[Description2],[Account],[STOCKCODE],[ACTION],"
                        + "[VALUE1],[VALUE2],[VALUE3],[VALUE4],[VALUE5],[TEXT1],[TEXT2],[TEXT3],[TEXT4],[TEXT5],[DTOUSER],[DTO],[STATUS],[PriceCode],[DEVICEID]) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                s(e, "CO"), s(e, "BRANCH"), s(e, "MODCODE"), s(e, "TXTP"), s(e, "Description1"), s(e, "Description2"), s(e, "Account"),
                s(e, "STOCKCODE"), s(e, "ACTION"), d(e, "VALUE1"), d(e, "VALUE2"), d(e, "VALUE3"), d(e, "VALUE4"), d(e, "VALUE5"),
                s(e, "TEXT1"), s(e, "TEXT2"), s(e, "TEXT3"), s(e, "TEXT4"), s(e, "TEXT5"), s(e, "DTOUSER"), s(e, "DTO"), s(e, "STATUS"),
                s(e, "PriceCode"), device);
    }

    /** A stock enquiry / price check of a device. */
    private void posDeviceTxans(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        JsonObject e = r.json();
        if (s(e, "STOCKCODE").isEmpty() && s(e, "Description1").isEmpty()) {
            r.reply("X-NULL", "No Enquiry Received!!", null);
            return;
        }
        saveEnquiry(e, r.p("deviceid"));
        r.ok("Enquiry <b>" + s(e, "STOCKCODE") + "</b> Saved", null);
    }

    //endregion

    //region "Company server: maintenance"

    /** Removes prices, barcodes, alternative codes and sizes left without their stock master. */
    private void fixDbIssues(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        int rows = 0;
        for (String table : new String[]{"STKPrice", "STKAltBarcodes", "STKAltStockCodes", "STKMstSizes"}) {
            rows += db.update("DELETE FROM [" + table + "] WHERE NOT EXISTS (SELECT 1 FROM [STKMaster] S0 WHERE S0.[CO]=[" + table + "].[CO] "
                    + "AND S0.[BRANCH]=[" + table + "].[BRANCH] AND S0.[STOCKCODE]=[" + table + "].[STOCKCODE])");
        }
        r.ok(rows + " Orphan Row(s) Removed", row("ROWS", rows));
    }

    /** Removes repeated transactions (same company, branch, key, type, document and values), keeping the first. */
    private void removeDuplicateTxans(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        String table, key;
        switch (r.p("modcode").toUpperCase(Locale.ROOT)) {
            case "DEB": table = "DEBTxan"; key = "[ACCOUNT],[TXTP],[DOCNO],[TRANDATE],[AMOUNT],[DRCR]"; break;
            case "CRD": table = "CRDTxan"; key = "[ACCOUNT],[TXTP],[DOCNO],[TRANDATE],[AMOUNT],[DRCR]"; break;
            case "STK": table = "STKTxan"; key = "[STOCKCODE],[TXTP],[DOCNO],[LINENO],[TranDate],[QTY],[DRCR]"; break;
            default:
                r.reply("X-NULL", "Unknown Module <b>" + r.p("modcode") + "</b>", null);
                return;
        }
        int rows = db.update("DELETE FROM [" + table + "] WHERE [CO]=? AND [BRANCH]=? AND [RECID] NOT IN "
                + "(SELECT MIN([RECID]) FROM [" + table + "] WHERE [CO]=? AND [BRANCH]=? GROUP BY [CO],[BRANCH]," + key + ")",
                r.p("co"), r.p("branch"), r.p("co"), r.p("branch"));
        r.ok(rows + " Duplicate(s) Removed", row("ROWS", rows));
    }

    /** Parks the source's third-party GRVs dated in the range that are not parked yet. */
    private void parkGrv3rdParty(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        int rows = db.update("UPDATE [GRV3RDPARTY] SET [STATUS]='P' WHERE [CO]=? AND [BRANCH]=? AND [SOURCE]=? AND [DOCDATE]>=? AND [DOCDATE]<=? AND [STATUS]=''",
                r.p("co"), r.p("branch"), r.p("source"), r.p("fromdate"), r.p("todate"));
        r.ok(rows + " GRV(s) Parked", row("ROWS", rows));
    }

    //endregion

    //region "Company server: Blue Label"

    private JsonObject blueAccount(Request r) throws SQLException {
        return db.first("SELECT * FROM [BLUELABELACCOUNT] WHERE [CLIENT]=? AND [CO]=?", r.p("client"), r.p("co"));
    }

    private void blueLabelAccount(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        JsonObject a = blueAccount(r);
        if (a == null) {
            r.reply("X-NULL", "No Blue Label Account For This Company!!", null);
            return;
        }
        double available = d(a, "TOTALBALANCE") + d(a, "OVERDRAFTLIMIT") - d(a, "RESERVEDAMOUNT");
        r.ok("Done", row("ACCOUNTNR", s(a, "ACCOUNTNR"), "TOTALBALANCE", money(d(a, "TOTALBALANCE")),
                "OVERDRAFTLIMIT", money(d(a, "OVERDRAFTLIMIT")), "SECURITYDEPOSIT", money(d(a, "SECURITYDEPOSIT")),
                "RESERVEDAMOUNT", money(d(a, "RESERVEDAMOUNT")), "AVAILABLEBALANCE", money(available)));
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private void blueLabelVouchers(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        r.ok("Done", db.query("SELECT [MANUFACTURER_CODE],[MANUFACTURER_NAME],[CATEGORY_CODE],[CATEGORY_NAME],[PRODUCT_CODE],[DESCRIPTION],[VALUE] "
                + "FROM [BLUELABELVOUCHERS] ORDER BY [MANUFACTURER_CODE],[CATEGORY_CODE],[VALUE]"));
    }

    private void blueLabelTransTypes(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        r.ok("Done", db.query("SELECT [CODE],[NAME] FROM [BLUELABELTRANSTYPES] ORDER BY [NAME]"));
    }

    /** Sells a voucher: checks the product and the available balance, debits it and issues a PIN. */
    private void blueLabelVoucher(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        JsonObject v = r.json();
        JsonObject product = db.first("SELECT * FROM [BLUELABELVOUCHERS] WHERE [PRODUCT_CODE]=?", s(v, "PRODUCT_CODE"));
        if (product == null) {
            product = db.first("SELECT * FROM [BLUELABELVOUCHERS] WHERE [MANUFACTURER_CODE]=? AND [CATEGORY_CODE]=? AND [VALUE]=?",
                    s(v, "MANUFACTURER_CODE"), s(v, "CATEGORY_CODE"), d(v, "VALUE"));
        }
        if (product == null) {
            r.reply("X-NULL", "Invalid Voucher!!", null);
            return;
        }
        JsonObject a = blueAccount(r);
        if (a == null) {
            r.reply("X-NULL", "No Blue Label Account For This Company!!", null);
            return;
        }
        double value = d(product, "VALUE");
        double available = d(a, "TOTALBALANCE") + d(a, "OVERDRAFTLIMIT") - d(a, "RESERVEDAMOUNT");
        if (available < value) {
            r.reply("X-FUNDS", "Insufficient funds on Blue Label Account!!", null);
            return;
        }
        long n = sequence.incrementAndGet();
        // The reference, PIN, serial and one-year expiry are made up from the local sequence, and
        // no voucher provider is called, as a real Blue Label sale would do.
        String transRef = "BLV-" + n, pin = String.format(Locale.ROOT, "%016d", (n * 7919L) % 10000000000000000L),
                serial = "SN" + n, expiry = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + 365L * 86400000L));
        final JsonObject p = product;
        db.transaction(t -> {
            t.update("UPDATE [BLUELABELACCOUNT] SET [TOTALBALANCE]=[TOTALBALANCE]-? WHERE [RECID]=?", value, a.get("RECID").getAsInt());
            t.update("INSERT INTO [BLUELABELSALES] ([CLIENT],[CO],[BRANCH],[DEVICEID],[TRANSREF],[REFERENCE],[SERIAL],[EXPIRY],[PRODUCT_CODE],[VALUE],[TXTP],[DOCNO],[STATUS],[DTO]) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,'A',?)", r.p("client"), r.p("co"), r.p("branch"), r.p("deviceid"), transRef, pin, serial, expiry,
                    s(p, "PRODUCT_CODE"), value, r.p("txtp"), r.p("docno"), now());
            return null;
        });
        r.ok(s(product, "DESCRIPTION") + " Issued", row("TRANSREF", transRef, "REFERENCE", pin, "SERIAL", serial, "EXPIRY", expiry,
                "PRODUCT_CODE", s(product, "PRODUCT_CODE"), "VALUE", value));
    }

    /** Reverses a voucher sale and credits the account. */
    private void blueLabelCancel(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        JsonObject sale = db.first("SELECT * FROM [BLUELABELSALES] WHERE [TRANSREF]=? AND [REFERENCE]=? AND [CLIENT]=?",
                r.p("transref"), r.p("reference"), r.p("client"));
        if (sale == null) {
            r.reply("X-NULL", "Voucher <b>" + r.p("transref") + "</b> Not Found!!", null);
            return;
        }
        if (!s(sale, "STATUS").equals("A")) {
            r.reply("X-CANCELLED", "Voucher <b>" + r.p("transref") + "</b> Is Already Cancelled!!", null);
            return;
        }
        db.transaction(t -> {
            t.update("UPDATE [BLUELABELSALES] SET [STATUS]='X' WHERE [RECID]=?", sale.get("RECID").getAsInt());
            t.update("UPDATE [BLUELABELACCOUNT] SET [TOTALBALANCE]=[TOTALBALANCE]+? WHERE [CLIENT]=? AND [CO]=?", d(sale, "VALUE"), s(sale, "CLIENT"), s(sale, "CO"));
            return null;
        });
        r.ok("Voucher <b>" + r.p("transref") + "</b> Cancelled", null);
    }

    /** Reverses a prepaid-electricity sale and credits the account. */
    private void blueLabelMeterCancel(Request r) throws Exception {
        if (!licensed(r, r.p("licenseskip"))) return;
        JsonObject sale = db.first("SELECT * FROM [BLUELABELMETERSALES] WHERE [TRANSREF]=? AND [CLIENT]=?", r.p("transref"), r.p("client"));
        if (sale == null) {
            r.reply("X-NULL", "Electricity Sale <b>" + r.p("transref") + "</b> Not Found!!", null);
            return;
        }
        if (!s(sale, "STATUS").equals("A")) {
            r.reply("X-CANCELLED", "Electricity Sale <b>" + r.p("transref") + "</b> Is Already Cancelled!!", null);
            return;
        }
        db.transaction(t -> {
            t.update("UPDATE [BLUELABELMETERSALES] SET [STATUS]='X' WHERE [RECID]=?", sale.get("RECID").getAsInt());
            t.update("UPDATE [BLUELABELACCOUNT] SET [TOTALBALANCE]=[TOTALBALANCE]+? WHERE [CLIENT]=? AND [CO]=?", d(sale, "AMOUNT"), s(sale, "CLIENT"), s(sale, "CO"));
            return null;
        });
        r.ok("Electricity Sale <b>" + r.p("transref") + "</b> Cancelled", null);
    }

    //endregion

    //region "Company server: device triggers"

    /**
     * A server-sent-event stream of the device's pending triggers (STATUS '0', for this device or
     * for every device of the company and branch): the pending ones first, then new ones as they are
     * queued, each batch as one "triggers" event {CODE, MESSAGE, RESULT:[triggers]}.
     */
    private void sseDeviceTriggers(Request r) throws Exception {
        HttpExchange ex = r.exchange;
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        long lastId = 0;
        try {
            while (running) {
                JsonArray rows = db.query("SELECT [RECID] AS [RecID],[CO],[BRANCH],[TASK],[TASK_ACTION],[TXTP],[DOCNO],[STOCKCODE],[LINKCODE],"
                                + "[PARAM_1],[PARAM_2],[PARAM_3],[PARAM_4],[PARAM_5],[STATUS] FROM [DEVICETRIGGERS] "
                                + "WHERE [CO]=? AND [BRANCH]=? AND [DEVICEID] IN (?,'') AND [STATUS]='0' AND [RECID]>? ORDER BY [RECID]",
                        r.p("co"), r.p("branch"), r.p("deviceid"), lastId);
                if (rows.size() > 0) {
                    lastId = rows.get(rows.size() - 1).getAsJsonObject().get("RecID").getAsLong();
                    JsonObject event = new JsonObject();
                    event.addProperty("CODE", "0");
                    event.addProperty("MESSAGE", rows.size() + " Trigger(s)");
                    event.add("RESULT", rows);
                    out.write(("event: triggers\ndata: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
                } else {
                    out.write(": keep-alive\n\n".getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
                Thread.sleep(2000);
            }
        } catch (IOException | InterruptedException closed) {
            // the device went away or the server stops
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    //endregion
}
