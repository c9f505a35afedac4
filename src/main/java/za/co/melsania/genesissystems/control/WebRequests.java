/*
 * Wraps OkHttp to send GET, POST, JSON and multipart upload requests to a server and turn every
 * reply into a JSON object. Most methods follow the same path. They add the non-null query or form
 * values, set the app-id and User-Agent headers, and copy shop and client headers from
 * GENESIS.CurrentProfile when it is set. They then execute the call and parse the body, and a body
 * that is empty or cannot be parsed becomes a synthetic object with a CODE and an HTML MESSAGE.
 * Short calls use quick_client and uploads use long_client. getAuthToken is separate: it trades
 * client credentials for a bearer token that the token-taking methods can send.
 */
package za.co.melsania.genesissystems.control;

import android.util.Log;
import android.util.SparseArray;

import com.google.common.collect.ListMultimap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.model.AppProfile;
import za.co.melsania.genesissystems.model.PostFileObject;

/**
 * Holds two OkHttp clients and the tip text for error messages. Each request method builds a new
 * Request from its arguments and the static GENESIS state, so one instance can serve many calls in
 * turn.
 */
public class WebRequests {

    /**
     * Used by HttpRequestLong and by every multipart upload method, where sending the body may
     * take longer than the normal network timeout.
     */
    final OkHttpClient long_client;
    /**
     * Used by the plain GET, the POST and JSON methods, and getAuthToken, so those calls fail with
     * an exception once GENESIS.NET_TIMEOUT is exceeded.
     */
    final OkHttpClient quick_client;
    /**
     * A single double-quote character, concatenated around CODE and MESSAGE values when some
     * methods build their fallback JSON text by hand.
     */
    public final String ESC_QUOT = "\"";

    /**
     * Content type given to each stream part in the multi-stream upload and to the Data part of
     * PostFileObject uploads.
     */
    public final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");
    /**
     * Built once in the constructor and never changed afterwards. It is appended, escaped, to the
     * empty-response (13.4) messages of the quick-client methods and to every NET ERROR message.
     */
    public final StringBuilder FailedResultTips = new StringBuilder();
    public StringBuilder ErrorMessage = new StringBuilder();

    public WebRequests()
    {
        // The tips are HTML, so any screen that shows a MESSAGE holding them must render markup
        // for the bold text and line breaks to show as intended.
        FailedResultTips.append("<h3>***Tip***</h3>")
                .append("#1 Check Network Connection On <b>The Device</b> And On <b>The Server</b>.<br/>")
                .append("#2 Check Internet Speed On <b>The Device</b> And On <b>The Server</b>.<br/>")
                .append("#3 Check If The Server Is <b>Connected Genesis</b>.<br/>")
                .append("#4 Check If The Server Has <b>Valid Genesis Database</b>.<br/>")
                .append("#5 Check Your <b>Network</b> Speed.<br/>");

        // long_client has no timeout, quick_client uses the global network timeout
        this.long_client = Utils.getOkHttpClient(0);
        this.quick_client = Utils.getOkHttpClient(GENESIS.NET_TIMEOUT);
    }

    /**
     * Sends a GET to url with params as query string and returns the parsed body. The result has
     * CODE "13.4" if the body is empty and CODE "13.3" with the escaped raw body if it is not a
     * JSON object. The HTTP status is not examined, so an error page with a JSON body is returned
     * like a success. An invalid url throws NullPointerException and network failures throw
     * IOException to the caller. The method returns null only when a fallback literal itself fails
     * to parse.
     */
    public JSONObject HttpRequest(String url, ListMultimap<String, String> params) throws IOException
    {
        JSONObject jsonObject = null;       // init
        // HttpUrl.parse gives null for a malformed or non-http(s) URL, and requireNonNull turns
        // that into a NullPointerException before any request is made.
        HttpUrl.Builder httpBuilder = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder(); // base url

        for (String key : params.keySet())                                              // check by key
        {
            for (String item : params.get(key))                                            // check by value
            {
                if (item != null) {
                    httpBuilder.addQueryParameter(key, item);                           // append
                }
            }
        }

        ErrorMessage = new StringBuilder();
        url = httpBuilder.build().toString();
        Request.Builder requestBuilder = new Request.Builder().url(url);
        // The same CURRENT_APPID value goes in both User-Agent and app-id.
        requestBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);
        requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);

        try {
            // Profile headers are sent only when a profile is loaded. If adding one of them
            // throws, the catch swallows it, the remaining profile headers are left out, and the
            // request is still sent.
            if (GENESIS.CurrentProfile != null)
            {
                requestBuilder.addHeader("shopcode", GENESIS.CurrentProfile.S2SCODE);
                requestBuilder.addHeader("client-group", GENESIS.CurrentProfile.PROFILE_GROUP);
                requestBuilder.addHeader("client", GENESIS.CurrentProfile.ServerCode);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        Request request = requestBuilder.build();
        // execute blocks the calling thread until the reply arrives or the quick client's timeout
        // expires, so this must not run on the main thread.
        Response response = quick_client.newCall(request).execute();
        String resjson = Objects.requireNonNull(response.body()).string();

        // The body is read fully into a String first, so its size is limited by memory. An empty
        // string, rather than a null body, is what selects the 13.4 branch.
        if (!resjson.isEmpty()) {
            try {
                jsonObject = new JSONObject(resjson);
            } catch (Throwable t) {
                try {
                    // A body that is not a JSON object, such as HTML or a top-level JSON array, is
                    // wrapped so the caller still gets CODE and MESSAGE keys. If the escaped text
                    // does not form valid JSON, the exception is ignored and null is returned.
                    jsonObject = new JSONObject("{" + "\"CODE\": " + ESC_QUOT + "13.3" + ESC_QUOT + "," + "\"MESSAGE\": \"API ERROR: <br>" + Utils.escape(resjson) + ESC_QUOT + "}");
                } catch (Throwable ignored) {
                }
            }
        } else {
            try {
                // An empty body gets the tip list as its message, so the user sees connection
                // advice instead of a blank error.
                jsonObject = new JSONObject("{" + "\"CODE\": " + ESC_QUOT + "13.4" + ESC_QUOT + "," + "\"MESSAGE\": \"Empty HTTP Response<br>" + Utils.escape(FailedResultTips) + ESC_QUOT + "}");
            } catch (Throwable ignored) {
            }
        }

        // A failure while closing is rethrown unchecked, so it reaches the caller even though the
        // body was already parsed.
        try {
            response.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return jsonObject;
    }

    /**
     * Like the GET variant, but it POSTs body with the content type parsed from mediaType. The
     * query parameters, header rules, fallback codes 13.3 and 13.4, and the exceptions that escape
     * (invalid URL, IOException) are all the same.
     */
    public JSONObject HttpRequestPost(String url, ListMultimap<String, String> params, String mediaType, String body) throws IOException
    {
        JSONObject jsonObject = null;                  // init
        // MediaType.parse returns null for a malformed type string, and RequestBody.create then
        // builds the body with no media type of its own.
        RequestBody bodyPost = RequestBody.create(body, MediaType.parse(mediaType));

        ErrorMessage = new StringBuilder();
        HttpUrl.Builder httpBuilder = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder(); // base url

        for (String key : params.keySet())                                              // check by key
        {
            for (String item : params.get(key))                                            // check by value
            {
                if (item != null) {
                    httpBuilder.addQueryParameter(key, item);                           // append
                }
            }
        }

        url = httpBuilder.build().toString();
        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.addHeader("content-type", "application/json");
        requestBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);
        requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);

        try {
            if (GENESIS.CurrentProfile != null)
            {
                requestBuilder.addHeader("shopcode", GENESIS.CurrentProfile.S2SCODE);
                requestBuilder.addHeader("client-group", GENESIS.CurrentProfile.PROFILE_GROUP);
                requestBuilder.addHeader("client", GENESIS.CurrentProfile.ServerCode);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        // Only here is the body attached and the method set to POST. Everything before this point
        // only prepares the URL and headers.
        Request request = requestBuilder.method("POST", bodyPost).build();
        Response response = quick_client.newCall(request).execute();
        String resjson = Objects.requireNonNull(response.body()).string();

        // Same parse-or-wrap rules as the GET variant. In this case the fallback strings are
        // written out with literal quotes instead of ESC_QUOT.
        if (!resjson.isEmpty()) {
            try {
                jsonObject = new JSONObject(resjson);
            } catch (Throwable t) {
                try {
                    jsonObject = new JSONObject("{" + "\"CODE\": \"13.3\"," + "\"MESSAGE\": \"API ERROR: <br>" + Utils.escape(resjson) + "\"}");
                } catch (Throwable ignored) {
                }
            }
        } else {
            try {
                jsonObject = new JSONObject("{" + "\"CODE\": \"13.4\"," + "\"MESSAGE\": \"Empty HTTP Response<br>" + Utils.escape(FailedResultTips) + "\"}");
            } catch (Throwable ignored) {
            }
        }

        response.close();
        return jsonObject;
    }

    /**
     * POSTs jsonData as application/json to the URL built from url and params, using
     * GENESIS.CurrentProfile for headers. Every Throwable is caught, including a bad URL, so
     * callers never get an exception. A network failure comes back as CODE "13.3" with a NET ERROR
     * message and the tips.
     */
    public JSONObject HttpRequestJSON(String url, ListMultimap<String, String> params, String jsonData)
    {
        String resjson;         // Response JSON
        JSONObject jsonObject = null;

        try {
            ErrorMessage = new StringBuilder();
            HttpUrl.Builder httpBuilder = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder(); // base url

            for (String key : params.keySet())                                              // check by key
            {
                for (String item : params.get(key))                                            // check by value
                {
                    if (item != null) {
                        httpBuilder.addQueryParameter(key, item);                           // append
                    }
                }
            }

            // The built URL is used directly and url is not reassigned, so the error log in the
            // outer catch shows the URL without its query string.
            Request.Builder requestBuilder = new Request.Builder().url(httpBuilder.build().toString());    // init request builder
            RequestBody body = RequestBody.create(jsonData, MediaType.parse("application/json; charset=utf-8")); // body
            requestBuilder.method("POST", body);                                // method

            // add headers
            requestBuilder.addHeader("Content-Type", "application/json");

            try {
                if (GENESIS.CurrentProfile != null)
                {
                    requestBuilder.addHeader("shopcode", GENESIS.CurrentProfile.S2SCODE);
                    requestBuilder.addHeader("client-group", GENESIS.CurrentProfile.PROFILE_GROUP);
                    requestBuilder.addHeader("client", GENESIS.CurrentProfile.ServerCode);

                    // app-id comes from the profile's own AppID when it is non-empty, and from
                    // CURRENT_APPID otherwise. For example, AppID "" gives CURRENT_APPID. A null
                    // AppID throws in isEmpty, and the catch below still adds app-id from
                    // CURRENT_APPID, after the three profile headers are already in place.
                    if (GENESIS.CurrentProfile.AppID.isEmpty()) {
                        requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);
                    }
                    else {
                        requestBuilder.addHeader("app-id", GENESIS.CurrentProfile.AppID);
                    }
                }
                else {
                    requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);
                }
            } catch (Exception e) {
                e.fillInStackTrace();
                // This keeps an app-id header on the request even when reading the profile failed
                // partway.
                requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);
            }
            
            Request request = requestBuilder.post(body).build();                // build request
            Response response = quick_client.newCall(request).execute();        // execute request
            resjson = Objects.requireNonNull(response.body()).string();

            // The empty check comes before parsing because an empty string is not valid JSON.
            // Without this order, empty replies would become 13.3 API ERROR rather than 13.4.
            if (resjson.isEmpty())
            {
                try {
                    jsonObject = new JSONObject("{\"CODE\": \"13.4\"," + "\"MESSAGE\": \"Empty HTTP Response<br>" + Utils.escape(FailedResultTips) + "\"}");
                } catch (Throwable t) {
                    t.fillInStackTrace();
                }
            }
            else {
                try {
                    jsonObject = new JSONObject(resjson);
                } catch (Throwable t) {
                    try {
                        // An unparseable body is kept, escaped, in MESSAGE under code 13.3, so the
                        // server's raw text can be shown to the user.
                        jsonObject = new JSONObject("{\"CODE\": \"13.3\"," + "\"MESSAGE\": \"API ERROR: <br>" + Utils.escape(resjson) + "\"}");
                    } catch (Throwable e) {
                        e.fillInStackTrace();
                    }
                }
            }

            try {
                response.close();
            } catch (Throwable e) {
                e.fillInStackTrace();
            }
        } catch (Throwable e) {
            // Reached when URL parsing, header building, the network call or body reading fails.
            // The error is logged under the HTTP_ERROR tag.
            Log.e("HTTP_ERROR", "URL: " + url);
            e.printStackTrace();
            try {
                // The exception message and the tips are escaped together and placed in MESSAGE.
                // If that text still fails to parse, the method returns null.
                jsonObject = new JSONObject("{\"CODE\": \"13.3\"," + "\"MESSAGE\": \"" + Utils.escape("NET ERROR: <br>" + e.getMessage() + "<br>" + FailedResultTips) + "\"}");
            } catch (JSONException je) {
                je.fillInStackTrace();
            }
        }
        return jsonObject;                      // return Object
    }

    /**
     * The same as the JSON POST above, but it takes the header values from the given profile
     * instead of GENESIS.CurrentProfile, so a request can be sent for a profile other than the
     * current one. A null profile sends only User-Agent and app-id from CURRENT_APPID.
     */
    public JSONObject HttpRequestJSON(AppProfile profile, String url, ListMultimap<String, String> params, String jsonData)
    {
        String resjson;         // Response JSON
        JSONObject jsonObject = null;

        try {
            ErrorMessage = new StringBuilder();
            HttpUrl.Builder httpBuilder = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder(); // base url

            for (String key : params.keySet())
            {
                for (String Value : params.get(key))
                {
                    if (Value != null) {
                        httpBuilder.addQueryParameter(key, Value);
                    }
                }
            }

            // Unlike the CurrentProfile overload, this one sets User-Agent and adds no separate
            // Content-Type header. The JSON type comes only from the request body created below.
            Request.Builder requestBuilder = new Request.Builder().url(httpBuilder.build().toString());
            requestBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);

            try {
                if (profile != null)
                {
                    requestBuilder.addHeader("shopcode", profile.S2SCODE);
                    requestBuilder.addHeader("client-group", profile.PROFILE_GROUP);
                    requestBuilder.addHeader("client", profile.ServerCode);

                    // A null AppID makes isEmpty throw. The catch then adds CURRENT_APPID as
                    // app-id, after the three profile headers have already been added.
                    if (profile.AppID.isEmpty()) {
                        requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);
                    }
                    else {
                        requestBuilder.addHeader("app-id", profile.AppID);
                    }
                }
                else {
                    requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);
                }
            } catch (Exception e) {
                e.fillInStackTrace();
                requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);
            }

            // The body is created with "application/json" and no charset. The whole request is
            // built, executed and its body read in these two lines, so any failure here goes to
            // the outer catch.
            Response response = quick_client.newCall(requestBuilder.post(RequestBody.create(jsonData, MediaType.parse("application/json"))).build()).execute();
            resjson = Objects.requireNonNull(response.body()).string();           // execute request

            if (resjson.isEmpty()) {
                try {
                    jsonObject = new JSONObject("{\"CODE\": \"13.4\"," + "\"MESSAGE\": \"Empty HTTP Response<br>" + Utils.escape(FailedResultTips) + "\"}");
                } catch (Throwable t) {
                    t.fillInStackTrace();
                }
            }
            else {
                try {
                    jsonObject = new JSONObject(resjson);
                } catch (Throwable t) {
                    try {
                        jsonObject = new JSONObject("{\"CODE\": \"13.3\"," + "\"MESSAGE\": \"API ERROR: <br>" + Utils.escape(resjson) + "\"}");
                    } catch (Throwable e) {
                        e.fillInStackTrace();
                    }
                }
            }
            
            try {
                response.close();
            } catch (Throwable e) {
                e.fillInStackTrace();
            }
        } catch (Throwable e) {
            // The logged URL is the url argument without its query parameters, because the built
            // URL was never stored back into url.
            Log.e("HTTP_ERROR", "URL: " + url);
            e.printStackTrace();
            try {
                jsonObject = new JSONObject("{\"CODE\": \"13.3\"," + "\"MESSAGE\": \"" + Utils.escape("NET ERROR: <br>" + e.getMessage() + "<br>" + FailedResultTips) + "\"}");
            } catch (JSONException je) {
                je.fillInStackTrace();
            }
        }
        return jsonObject;                      // return Object
    }

    /**
     * Returns a Gson JsonObject instead of an org.json JSONObject, for callers that work with
     * Gson, and otherwise follows the CurrentProfile JSON POST flow. Error objects use the same
     * codes: 13.4 for an empty body and 13.3 for an unparseable body or any thrown failure.
     */
    public JsonObject HttpRequestJsonObject(String url, ListMultimap<String, String> params, String jsonData)
    {
        String resjson;         // Response JSON
        JsonObject jsonObject = null;

        try {
            ErrorMessage = new StringBuilder();
            HttpUrl.Builder httpBuilder = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder(); // base url

            for (String key : params.keySet())
            {
                for (String Value : params.get(key))
                {
                    if (Value != null) {
                        httpBuilder.addQueryParameter(key, Value);
                    }
                }
            }

            url = httpBuilder.build().toString();

            Request.Builder requestBuilder = new Request.Builder().url(url);
            requestBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);
            requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);

            try {
                if (GENESIS.CurrentProfile != null)
                {
                    requestBuilder.addHeader("shopcode", GENESIS.CurrentProfile.S2SCODE);
                    requestBuilder.addHeader("client-group", GENESIS.CurrentProfile.PROFILE_GROUP);
                    requestBuilder.addHeader("client", GENESIS.CurrentProfile.ServerCode);
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }

            // Posts jsonData as application/json on the quick client, with headers that come only
            // from GENESIS.CurrentProfile and CURRENT_APPID.
            Response response = quick_client.newCall(requestBuilder.post(RequestBody.create(jsonData, MediaType.parse("application/json"))).build()).execute();
            resjson = Objects.requireNonNull(response.body()).string();                 // execute request

            if (resjson.isEmpty()) {
                try {
                    jsonObject = JsonParser.parseString("{\"CODE\": \"13.4\"," + "\"MESSAGE\": \"Empty HTTP Response<br>" + Utils.escape(FailedResultTips) + "\"}").getAsJsonObject();
                } catch (Throwable t) {
                    t.fillInStackTrace();
                }
            }
            else {
                try {
                    // getAsJsonObject throws IllegalStateException when the reply is valid JSON
                    // but not an object. For example, "[1,2]" parses but then fails here, so an
                    // array reply becomes a 13.3 API ERROR.
                    jsonObject = JsonParser.parseString(resjson).getAsJsonObject();
                } catch (Throwable t) {
                    try {
                        jsonObject = JsonParser.parseString("{\"CODE\": \"13.3\"," + "\"MESSAGE\": \"API ERROR: <br>" + Utils.escape(resjson) + "\"}").getAsJsonObject();
                    } catch (Throwable e) {
                        e.fillInStackTrace();
                    }
                }
            }

            try {
                response.close();
            } catch (Throwable e) {
                e.fillInStackTrace();
            }
        } catch (Throwable e) {
            // Unlike the org.json overloads, this catch writes no log entry. The failure reaches
            // the caller only through the NET ERROR message.
            e.fillInStackTrace();
            try {
                jsonObject = JsonParser.parseString("{\"CODE\": \"13.3\"," + "\"MESSAGE\": \"" + Utils.escape("NET ERROR: <br>" + e.getMessage() + "<br>" + FailedResultTips) + "\"}").getAsJsonObject();
            } catch (Exception je) {
                je.fillInStackTrace();
            }
        }
        return jsonObject;                      // return Object
    }

    /**
     * POSTs jsonBody as application/json with an "Authorization: Bearer" header built from
     * access_token, for example one returned in slot 2 of getAuthToken. Its empty-reply message
     * carries no tips. Any Throwable becomes a 13.3 NET ERROR object, and only a failure to parse
     * that object escapes, as a RuntimeException.
     */
    public JSONObject HttpRequestJSON(String url, String access_token, ListMultimap<String, String> params, String jsonBody)
    {
        try {
            String resjson;
            JSONObject jsonObject = null;
            ErrorMessage = new StringBuilder();
            HttpUrl.Builder httpBuilder = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder(); // base url

            for (String key : params.keySet())                                              // check by key
            {
                for (String item : params.get(key))                                            // check by value
                {
                    if (item != null) {
                        httpBuilder.addQueryParameter(key, item);                           // append
                    }
                }
            }

            url = httpBuilder.build().toString();
            RequestBody body = RequestBody.create(jsonBody, MediaType.parse("application/json"));

            Request.Builder requestBuilder = new Request.Builder().url(url);
            // The token is concatenated as given. A null access_token sends the literal text
            // "Bearer null", and an empty one sends "Bearer ".
            requestBuilder.addHeader("Authorization", "Bearer " + access_token);
            requestBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);
            requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);

            try {
                if (GENESIS.CurrentProfile != null)
                {
                    requestBuilder.addHeader("shopcode", GENESIS.CurrentProfile.S2SCODE);
                    requestBuilder.addHeader("client-group", GENESIS.CurrentProfile.PROFILE_GROUP);
                    requestBuilder.addHeader("client", GENESIS.CurrentProfile.ServerCode);
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            
            Request request = requestBuilder.post(body).build();
            Response response = quick_client.newCall(request).execute();
            resjson = Objects.requireNonNull(response.body()).string();           // execute request

            if (resjson.isEmpty()) {
                try {
                    // Unlike the CurrentProfile JSON methods, this empty-response message has no
                    // tip list.
                    jsonObject = new JSONObject("{\"CODE\": \"13.4\"," + "\"MESSAGE\": \"Empty HTTP Response\"}");
                } catch (Throwable ignored) {
                }
            } else {
                try {
                    jsonObject = new JSONObject(resjson);
                } catch (Throwable t) {
                    try {
                        jsonObject = new JSONObject("{\"CODE\": \"13.3\"," + "\"MESSAGE\": \"API ERROR: <br>" + Utils.escape(resjson) + "\"}");
                    } catch (Throwable ignored) {
                    }
                }
            }

            try {
                response.close();
            } catch (Throwable e) {
                e.fillInStackTrace();
            }
            
            // This return lives inside the try, so a failure at any step above skips it and the
            // catch supplies the result instead.
            return jsonObject;
        } catch (Throwable e) {
            try {
                e.fillInStackTrace();
                // If even this fallback literal cannot be parsed, the JSONException is wrapped and
                // rethrown. This is the only way this overload throws.
                return new JSONObject("{\"CODE\": \"13.3\"," + "\"MESSAGE\": \"" + Utils.escape("NET ERROR: <br>" + e.getMessage() + "<br>" + FailedResultTips) + "\"}");
            } catch (JSONException ge) {
                throw new RuntimeException(ge);
            }
        }
    }

    /**
     * The same GET as HttpRequest(url, params) but on long_client, for server calls that can run
     * past the normal network timeout. When a body is not valid JSON, the 13.3 message holds the
     * parser's exception text, not the raw body. Its empty-body message has no tips.
     */
    public JSONObject HttpRequestLong(String url, ListMultimap<String, String> params) throws IOException
    {
        JSONObject jsonObject = null;   // init
        HttpUrl.Builder httpBuilder = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder(); // base url

        for (String key : params.keySet())                                              // check by key
        {
            for (String item : params.get(key))                                            // check by value
            {
                if (item != null) {
                    httpBuilder.addQueryParameter(key, item);                           // append
                }
            }
        }

        ErrorMessage = new StringBuilder();
        url = httpBuilder.build().toString();
        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);       // add header param
        requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);

        try {
            if (GENESIS.CurrentProfile != null) {
                requestBuilder.addHeader("shopcode", GENESIS.CurrentProfile.S2SCODE);
                requestBuilder.addHeader("client-group", GENESIS.CurrentProfile.PROFILE_GROUP);
                requestBuilder.addHeader("client", GENESIS.CurrentProfile.ServerCode);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        Request request = requestBuilder.build();
        // long_client is the no-timeout client set up in the constructor, so this call can block
        // its thread for as long as the server takes.
        Response response = long_client.newCall(request).execute();
        String resjson = Objects.requireNonNull(response.body()).string();

        if (resjson.isEmpty()) {
            try {
                jsonObject = new JSONObject("{" + "\"CODE\": \"13.4\"," + "\"MESSAGE\": \"Empty HTTP Response\"}");
            } catch (Throwable ignored) {
            }
        }
        else {
            try {
                jsonObject = new JSONObject(resjson);
            } catch (Throwable t) {
                try {
                    // requireNonNull throws when the parse exception has no message. The outer
                    // ignore then leaves jsonObject null, and the method returns null.
                    jsonObject = new JSONObject("{" + "\"CODE\": \"13.3\"," + "\"MESSAGE\": \"JSON ERROR: <br>" + Utils.escape(Objects.requireNonNull(t.getMessage())) + "\"}");
                } catch (Throwable ignored) {
                }
            }
        }

        try {
            response.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return jsonObject;
    }

    /**
     * Uploads one stream as a multipart form under the field name serverParam, adding params as
     * extra text fields, and parses the reply like HttpRequestLong. An invalid url makes
     * Request.Builder.url throw, and that exception goes to the caller along with any IOException.
     */
    public JSONObject HttpRequest(String url, String serverParam, InputStream inputStream, String mime, final ListMultimap<String, String> params) throws IOException
    {
        JSONObject jsonObject = null;               // init
        ErrorMessage = new StringBuilder();

        // FORM sets the body type to multipart/form-data, the encoding a server expects for file
        // uploads.
        MultipartBody.Builder mBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The part's filename is "gen_file." followed by whatever
        // Utils.getFileExtensionFromMimeType returns for mime. The content is read from
        // inputStream through RequestBodyUtil when the body is written.
        mBodyBuilder.addFormDataPart(serverParam, "gen_file." + Utils.getFileExtensionFromMimeType(mime), RequestBodyUtil.create(MediaType.parse(mime), inputStream)).build();

        // Null values are skipped. A key with several values adds one form field per value, in
        // list order.
        for (String key : params.keySet())
        {
            for (String item : params.get(key))                                            // check by value
            {
                if (item != null) {
                    mBodyBuilder.addFormDataPart(key, item);
                }
            }
        }

        Request.Builder requestBuilder = new Request.Builder().url(url);        // init request builder
        requestBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);       // add header param
        requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);

        try {
            if (GENESIS.CurrentProfile != null) {
                requestBuilder.addHeader("shopcode", GENESIS.CurrentProfile.S2SCODE);
                requestBuilder.addHeader("client-group", GENESIS.CurrentProfile.PROFILE_GROUP);
                requestBuilder.addHeader("client", GENESIS.CurrentProfile.ServerCode);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        // The url goes in unchanged, because params here become form fields, not query parameters.
        Request request = requestBuilder.post(mBodyBuilder.build()).build();
        Response response = long_client.newCall(request).execute();
        String resjson = Objects.requireNonNull(response.body()).string();

        if (resjson.isEmpty()) {
            try {
                jsonObject = new JSONObject("{" + "\"CODE\": \"13.4\"," + "\"MESSAGE\": \"Empty HTTP Response\"}");
            } catch (Throwable ignored) {
            }
        }
        else {
            try {
                jsonObject = new JSONObject(resjson);
            } catch (Throwable t) {
                try {
                    jsonObject = new JSONObject("{" + "\"CODE\": \"13.3\"," + "\"MESSAGE\": \"JSON ERROR: <br>" + Utils.escape(Objects.requireNonNull(t.getMessage())) + "\"}");
                } catch (Throwable ignored) {
                }
            }
        }

        try {
            response.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return jsonObject;
    }

    /**
     * The same single-stream multipart upload as the overload above, plus an "Authorization:
     * Bearer" header built from token.
     */
    public JSONObject HttpRequestToken(String url, String token, String serverParam, InputStream inputStream, String mime, final ListMultimap<String, String> params) throws IOException
    {
        JSONObject jsonObject = null;
        ErrorMessage = new StringBuilder();

        MultipartBody.Builder mBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);       // init mBodyBuilder
        mBodyBuilder.addFormDataPart(serverParam, "gen_file." + Utils.getFileExtensionFromMimeType(mime), RequestBodyUtil.create(MediaType.parse(mime), inputStream)).build();

        for (String key : params.keySet())                                              // check by key
        {
            for (String item : params.get(key))                                            // check by value
            {
                if (item != null) {
                    mBodyBuilder.addFormDataPart(key, item);
                }
            }
        }

        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.addHeader("Authorization", "Bearer " + token);
        requestBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);
        requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);

        try {
            if (GENESIS.CurrentProfile != null)
            {
                requestBuilder.addHeader("shopcode", GENESIS.CurrentProfile.S2SCODE);
                requestBuilder.addHeader("client-group", GENESIS.CurrentProfile.PROFILE_GROUP);
                requestBuilder.addHeader("client", GENESIS.CurrentProfile.ServerCode);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        Request request = requestBuilder.post(mBodyBuilder.build()).build();
        // The upload runs on long_client, so a slow transfer of the stream is not cut off by the
        // quick client's timeout.
        Response response = long_client.newCall(request).execute();
        String resjson = Objects.requireNonNull(response.body()).string();           // execute request

        if (resjson.isEmpty()) {
            try {
                jsonObject = new JSONObject("{\"CODE\": \"13.4\"," + "\"MESSAGE\": \"Empty HTTP Response\"}");
            } catch (Throwable ignored) {
            }
        }
        else {
            try {
                jsonObject = new JSONObject(resjson);
            } catch (Throwable t) {
                try {
                    jsonObject = new JSONObject("{\"CODE\": \"13.3\"," + "\"MESSAGE\": \"JSON ERROR: <br>" + Utils.escape(Objects.requireNonNull(t.getMessage())) + "\"}");
                } catch (Throwable ignored) {
                }
            }
        }

        try {
            response.close();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        return jsonObject;
    }

    /**
     * Uploads several streams in one multipart form. Each key is a stream and each of its non-null
     * string values is a filename. The params become extra text fields, and the reply is parsed as
     * in the other upload methods.
     */
    public JSONObject HttpRequest(String url, ListMultimap<InputStream, String> inputStreams, final ListMultimap<String, String> params) throws IOException
    {
        JSONObject jsonObject = null;               // init
        ErrorMessage = new StringBuilder();

        MultipartBody.Builder mBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // Each non-null filename adds one "data_arr[]" part reading from its key stream. The []
        // suffix lets the server receive all parts under a single array field.
        for (InputStream key : inputStreams.keySet())
        {
            for (String item : inputStreams.get(key))                                            // check by value
            {
                if (item != null) {
                    mBodyBuilder.addFormDataPart("data_arr[]", item, RequestBodyUtil.create(MEDIA_TYPE_MARKDOWN, key)).build();
                }
            }
        }

        // The text fields are added after all file parts, so in the body every file part comes
        // before any plain field.
        for (String key : params.keySet())
        {
            for (String item : params.get(key))                                            // check by value
            {
                if (item != null) {
                    mBodyBuilder.addFormDataPart(key, item);
                }
            }
        }

        Request.Builder requestBuilder = new Request.Builder().url(url);        // init request builder
        requestBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);       // add header param
        requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);

        try {
            if (GENESIS.CurrentProfile != null) {
                requestBuilder.addHeader("shopcode", GENESIS.CurrentProfile.S2SCODE);
                requestBuilder.addHeader("client-group", GENESIS.CurrentProfile.PROFILE_GROUP);
                requestBuilder.addHeader("client", GENESIS.CurrentProfile.ServerCode);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        Request request = requestBuilder.post(mBodyBuilder.build()).build();
        Response response = long_client.newCall(request).execute();
        String resjson = Objects.requireNonNull(response.body()).string();

        if (resjson.isEmpty()) {
            try {
                jsonObject = new JSONObject("{" + "\"CODE\": \"13.4\"," + "\"MESSAGE\": \"Empty HTTP Response\"}");
            } catch (Throwable ignored) {
            }
        }
        else {
            try {
                jsonObject = new JSONObject(resjson);
            } catch (Throwable t) {
                try {
                    jsonObject = new JSONObject("{" + "\"CODE\": \"13.3\"," + "\"MESSAGE\": \"JSON ERROR: <br>" + Utils.escape(Objects.requireNonNull(t.getMessage())) + "\"}");
                } catch (Throwable ignored) {
                }
            }
        }

        try {
            response.close();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        return jsonObject;
    }

    /**
     * Uploads a list of PostFileObject records as parallel form arrays and adds params as text
     * fields. Any Exception becomes an object with CODE "13.5" whose MESSAGE is the escaped
     * exception message, so the method does not throw a checked exception.
     */
    public JSONObject HttpRequest(String url, List<PostFileObject> post, final ListMultimap<String, String> params)
    {
        JSONObject jsonObject = null;               // init
        String resjson;                             // result json String
        ErrorMessage = new StringBuilder();

        try {
            MultipartBody.Builder mBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Entries that are null or have null Data are skipped and add nothing, so the i-th
            // item of every *_arr[] field belongs to the same record.
            for (PostFileObject fo : post) {
                // Each accepted record adds 18 parts: its data, then 17 text fields. Every
                // file_data_arr[] part is sent with the filename "untitled".
                if (fo != null && fo.Data != null) {
                    mBodyBuilder.addFormDataPart("file_data_arr[]", "untitled", RequestBodyUtil.create(MEDIA_TYPE_MARKDOWN, fo.Data)).build();
                    mBodyBuilder.addFormDataPart("file_type_arr[]", fo.FileType);
                    mBodyBuilder.addFormDataPart("file_ext_arr[]", fo.Extension);
                    mBodyBuilder.addFormDataPart("file_code_arr[]", fo.Code);
                    mBodyBuilder.addFormDataPart("file_param1_arr[]", fo.Param1);
                    mBodyBuilder.addFormDataPart("file_param2_arr[]", fo.Param2);
                    mBodyBuilder.addFormDataPart("file_param3_arr[]", fo.Param3);
                    mBodyBuilder.addFormDataPart("file_param4_arr[]", fo.Param4);
                    mBodyBuilder.addFormDataPart("file_param5_arr[]", fo.Param5);
                    mBodyBuilder.addFormDataPart("file_description_arr[]", fo.Description);
                    mBodyBuilder.addFormDataPart("file_title_arr[]", fo.Title);
                    mBodyBuilder.addFormDataPart("file_co_arr[]", fo.CO);
                    mBodyBuilder.addFormDataPart("file_branch_arr[]", fo.Branch);
                    mBodyBuilder.addFormDataPart("file_param6_arr[]", fo.Param6);
                    mBodyBuilder.addFormDataPart("file_param7_arr[]", fo.Param7);
                    mBodyBuilder.addFormDataPart("file_param8_arr[]", fo.Param8);
                    mBodyBuilder.addFormDataPart("file_param9_arr[]", fo.Param9);
                    mBodyBuilder.addFormDataPart("file_param10_arr[]", fo.Param10);
                }
            }
            // The text fields from params follow after all the file records.
            for (String key : params.keySet()) {
                for (String item : params.get(key)) {
                    if (item != null) {
                        mBodyBuilder.addFormDataPart(key, item);
                    }
                }
            }

            Request.Builder requestBuilder = new Request.Builder().url(url);        // init request builder
            requestBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);       // add header param
            requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);

            try {
                if (GENESIS.CurrentProfile != null) {
                    requestBuilder.addHeader("shopcode", GENESIS.CurrentProfile.S2SCODE);
                    requestBuilder.addHeader("client-group", GENESIS.CurrentProfile.PROFILE_GROUP);
                    requestBuilder.addHeader("client", GENESIS.CurrentProfile.ServerCode);
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }

            Request request = requestBuilder.post(mBodyBuilder.build()).build();
            // This runs on long_client, so there is no timeout even if many records make the
            // upload large.
            Response response = long_client.newCall(request).execute();
            resjson = Objects.requireNonNull(response.body()).string();

            if (resjson.isEmpty()) {
                try {
                    jsonObject = new JSONObject("{" + "\"CODE\": \"13.4\"," + "\"MESSAGE\": \"Empty HTTP Response\"}");
                } catch (Throwable ignored) {
                }
            }
            else {
                try {
                    jsonObject = new JSONObject(resjson);
                } catch (Throwable t) {
                    try {
                        jsonObject = new JSONObject("{" + "\"CODE\": \"13.3\"," + "\"MESSAGE\": \"JSON ERROR: <br>" + Utils.escape(Objects.requireNonNull(t.getMessage())) + "\"}");
                    } catch (Throwable ignored) {
                    }
                }
            }

            try {
                response.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            try {
                // Covers any failure above, including a bad URL, a network error, or a
                // RuntimeException raised while closing the response.
                jsonObject = new JSONObject("{" + "\"CODE\": \"13.5\"," + "\"MESSAGE\": " + ESC_QUOT + Utils.escape(e.getMessage()) + ESC_QUOT + "}");
            } catch (Throwable ignored) {
            }
        }
        return jsonObject;
    }

    /**
     * Uploads at most one PostFileObject under the field name "file", plus params as text fields,
     * and returns 13.5 on any Exception, like the list overload.
     */
    public JSONObject HttpRequest(String url, PostFileObject post, final ListMultimap<String, String> params)
    {
        JSONObject jsonObject = null;
        ErrorMessage = new StringBuilder();

        try {
            MultipartBody.Builder mBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);       // init mBodyBuilder
            // When post or its Data is null, no file part is added and only the params are sent.
            if (post != null && post.Data != null) {
                // The record's Description is used as the filename of the uploaded part.
                mBodyBuilder.addFormDataPart("file", post.Description, RequestBodyUtil.create(MEDIA_TYPE_MARKDOWN, post.Data)).build();
            }

            for (String key : params.keySet()) {
                for (String item : params.get(key)) {
                    if (item != null) {
                        mBodyBuilder.addFormDataPart(key, item);
                    }
                }
            }

            Request.Builder requestBuilder = new Request.Builder().url(url);
            requestBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);       // add header param
            requestBuilder.addHeader("app-id", GENESIS.CURRENT_APPID);

            try {
                if (GENESIS.CurrentProfile != null) {
                    requestBuilder.addHeader("shopcode", GENESIS.CurrentProfile.S2SCODE);
                    requestBuilder.addHeader("client-group", GENESIS.CurrentProfile.PROFILE_GROUP);
                    requestBuilder.addHeader("client", GENESIS.CurrentProfile.ServerCode);
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }

            Request request = requestBuilder.post(mBodyBuilder.build()).build();
            Response response = long_client.newCall(request).execute();
            String resjson = Objects.requireNonNull(response.body()).string();           // execute request

            if (resjson.isEmpty()) {
                try {
                    jsonObject = new JSONObject("{\"CODE\": \"13.4\"," + "\"MESSAGE\": \"Empty HTTP Response\"}");
                } catch (Throwable ignored) {
                }
            }
            else {
                try {
                    jsonObject = new JSONObject(resjson);
                } catch (Throwable t) {
                    try {
                        jsonObject = new JSONObject("{\"CODE\": \"13.3\"," + "\"MESSAGE\": \"JSON ERROR: <br>" + Utils.escape(Objects.requireNonNull(t.getMessage())) + "\"}");
                    } catch (Throwable ignored) {
                    }
                }
            }

            try {
                response.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            try {
                // The exception message is escaped and placed between ESC_QUOT characters, giving
                // CODE "13.5" for any failure in this method.
                jsonObject = new JSONObject("{\"CODE\": \"13.5\"," + "\"MESSAGE\": " + ESC_QUOT + Utils.escape(e.getMessage()) + ESC_QUOT + "}");
            } catch (Throwable ignored) {
            }
        }
        return jsonObject;
    }

    /**
     * Requests a bearer token with a client-credentials form POST. The result has three slots:
     * index 0 is a status code, index 1 a message, and index 2 the token, which is empty except on
     * success. Every path that returns normally overwrites all three slots, and failures are
     * reported only through them, not by throwing.
     */
    public SparseArray<String> getAuthToken(String url, String client_id, String client_secret)
    {
        // These starting values are placeholders. Each branch below replaces all three before the
        // method returns.
        SparseArray<String> output = new SparseArray<>();
        output.put(0, "X-000");
        output.put(1, "Failed To Connect");
        output.put(2, "");

        try {
            // FormBody sends these fields url-encoded, which matches the Content-Type header added
            // below.
            RequestBody formBody = new FormBody.Builder()
                    .add("grant_type",   "client_credentials")
                    .add("client_id", client_id)
                    .add("client_secret", client_secret)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .build();

            // try-with-resources closes the response on every path, including when reading or
            // parsing the body throws.
            try (Response response = quick_client.newCall(request).execute())
            {

                // Only a 2xx status counts as success. Any other status gives "X-00X" with the
                // numeric code. For example, a 401 reply gives "Error: 401".
                if (response.isSuccessful())
                {
                    String resjson = Objects.requireNonNull(response.body()).string();
                    JSONObject jres = new JSONObject(resjson);
                    // getString throws JSONException when access_token is missing. The outer catch
                    // then reports "X-00X" with that exception's message.
                    String access_token = jres.getString("access_token");

                    output.put(0, "0");
                    output.put(1, "Success");
                    output.put(2, access_token);
                }
                else {
                    output.put(0, "X-00X");
                    output.put(1, "Error: " + response.code());
                    output.put(2, "");
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            // Connection failures, timeouts and body parse errors all end here. Slot 1 holds the
            // exception message, which may be null.
            output.put(0, "X-00X");
            output.put(1, e.getMessage());
            output.put(2, "");
        }

        return output;
    }
}
