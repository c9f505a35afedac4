/*
 * Stand-in for the Shop2Shop card service that CardDevicesFragment.actImportRecord and
 * Utils.AuthS2S call for a shop of profile group S2S: an OAuth client-credentials token
 * (SYS 225 = its address, SYS 226/227 = client id and secret) and the shop's card terminals
 * (SYS 224 = the service's base address, + "api/pos/shopcode/{shop code}/terminals", Bearer token).
 * Served by the stand-in API server under /V2/S2S-CARD/: /V2/S2S-CARD/token and
 * /V2/S2S-CARD/api/pos/shopcode/{code}/terminals. The terminals are the shop's SHOP2SHOP rows of
 * [SysCardDevices] (its company and branch from [CLIENTS]).
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dispatches on the path segments after the route: the token path adds a random token to a shared
 * set, and the terminals path accepts only a Bearer token from that set, so a token must be
 * fetched first.
 */
public class CardServiceApi {

    private final StubDatabase db;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private CardServiceApi(StubDatabase db) {
        this.db = db;
    }

    public static void register(ApiServer api) {
        CardServiceApi service = new CardServiceApi(api.database());
        api.route("S2S-CARD", service::handle);
    }

    private void handle(ApiServer.Request r) throws Exception {
        String[] parts = r.pathParts;
        if (parts.length == 3 && parts[2].equalsIgnoreCase("token")) {
            token(r);
        } else if (parts.length == 7 && parts[2].equalsIgnoreCase("api") && parts[3].equalsIgnoreCase("pos")
                && parts[4].equalsIgnoreCase("shopcode") && parts[6].equalsIgnoreCase("terminals")) {
            terminals(r, parts[5]);
        } else {
            json(r, 404, "{\"error\":\"not_found\"}");
        }
    }

    /** grant_type=client_credentials with a client id gives a bearer token. */
    private void token(ApiServer.Request r) throws Exception {
        // The client_secret is never checked here, unlike a real client-credentials grant, which
        // authenticates the client.
        if (!r.p("grant_type").equals("client_credentials") || r.p("client_id").isEmpty()) {
            json(r, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        // Tokens are never removed, so they stay valid despite the expires_in sent.
        tokens.add(token);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("token_type", "Bearer");
        out.addProperty("expires_in", 3600);
        json(r, 200, out.toString());
    }

    private void terminals(ApiServer.Request r, String shopCode) throws Exception {
        String auth = r.header("Authorization");
        if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            json(r, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        JsonObject shop = db.first("SELECT [CO],[BRANCH] FROM [CLIENTS] WHERE [SHOPCODE]=?", shopCode);
        if (shop == null) {
            json(r, 404, "{\"error\":\"unknown_shop\"}");
            return;
        }
        json(r, 200, db.query("SELECT [DEVICEID] AS [terminalId],[SERIALNO] AS [serialNumber],[BANKNAME],[DEVICETYPE],[ISSUER],"
                        + "[HOSTADDRESS],[UNIQUEID],[STATUS] FROM [SysCardDevices] WHERE [CO]=? AND [BRANCH]=? AND [ISSUER]='SHOP2SHOP' ORDER BY [RECID]",
                shop.get("CO").getAsString(), shop.get("BRANCH").getAsString()).toString());
    }

    private static void json(ApiServer.Request r, int status, String text) throws Exception {
        r.send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
