/*
 * Sends prepaid chat messages, either a PDF or plain text, and fetches the prepaid account through
 * a remote HTTP API, with every call gated by a Y flag in GENESIS.SYS_Param. Each method reads the
 * base URL, company code, user code, API key and auth token from the same parameter keys. It
 * builds a query-string URL around the current profile's S2SCODE, posts it synchronously with a
 * bearer header and closes the response in finally. The two send methods return a SparseArray of
 * code, message, ticket and balance; getAccount returns a filled genChatPrepaid or null.
 */
package za.co.melsania.genesissystems.control;

import android.util.SparseArray;

import java.io.File;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.model.genChatPrepaid;

public class GenChatUtil {

    /**
     * Key 0 holds a status: the server CODE, X-NULL for an empty or unparsable reply, or EX when
     * the flag is off or the request throws. Key 1 holds a message text. Key 2 holds the ticket,
     * which is empty on server failure and absent on EX. Key 3 holds the last balance, set only on
     * CODE 0.
     */
    public static SparseArray<String> SendPrepaidPDF (String S2SPhone, String Title, String Message, File path) {
        Exception error = null;
        SparseArray<String> results = new SparseArray<>();
        // Declared outside the try so the finally block can close it whatever path is taken; it
        // stays null if execute never returns.
        Response response = null;

        try {

            // Any value other than Y, compared case-insensitively, aborts before any network work
            // and surfaces as an EX result carrying this text.
            if (!Utils.Number_Map_String(GENESIS.SYS_Param, 197).equalsIgnoreCase("Y"))
                throw new Exception("genCHAT Interface Not Active");

            String BaseURL = Utils.Number_Map_String(GENESIS.SYS_Param, 186);
            String CoCode = Utils.Number_Map_String(GENESIS.SYS_Param, 187);
            String UserCode = Utils.Number_Map_String(GENESIS.SYS_Param, 188);
            String APIKey = Utils.Number_Map_String(GENESIS.SYS_Param, 189);
            String AuthToken = Utils.Number_Map_String(GENESIS.SYS_Param, 190);

            // Build URL with variables
            String urlLink = BaseURL + "/API/" + AuthToken + "/Chat_PUT/?action=SEND_PREPAID_PDF" +
                    "&co=" + CoCode + "&usercode=" + UserCode + "&account=" + GENESIS.CurrentProfile.S2SCODE +
                    "&phone=" + S2SPhone + "&title=" + URLParamEncoder.encode(Title) + "&message=" + URLParamEncoder.encode(Message) +
                    "&messenger=&deviceid&version";

            // A new client is created per call; execute below blocks the calling thread until the
            // server answers, so this has to run off the Android main thread.
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
            // The file at path is sent as the binary form part named pdf; title and message travel
            // in the URL encoded with URLParamEncoder, while phone and the other parameters are
            // appended as given.
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("pdf", "/path/to/file", RequestBody.create(path, MediaType.parse("application/octet-stream")))
                    .build();
            okhttp3.Request.Builder postBuilder = new okhttp3.Request.Builder().url(urlLink);
            postBuilder.addHeader("Authorization", "Bearer " + APIKey);
            postBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);
            okhttp3.Request request = postBuilder.post(body).build();

            // Trigger request and wait for response
            response = client.newCall(request).execute();
            // string() reads the whole body into memory; a missing body makes requireNonNull
            // throw, and the outer catch turns that into an EX result.
            String ResponseJson = Objects.requireNonNull(response.body()).string();

            // Parse Response
            if (ResponseJson.isEmpty()) {
                // An empty body is reported as X-NULL rather than handed to the JSON parser.
                results.put(0, "X-NULL");
                results.put(1, "Sorry, Failed To Get Result From genChat Server!!");
                results.put(2, "");
            }
            else {
                try {
                    JSONObject resultJson = new JSONObject(ResponseJson);
                    // CODE 0 is the only success case and the only one that fills key 3; for
                    // example, a reply with CODE 0, a TICKET and LAST-BALANCE 12.50 yields four
                    // entries.
                    if (Utils.JSON_String(resultJson, "CODE").equalsIgnoreCase("0")) {
                        results.put(0, Utils.JSON_String(resultJson, "CODE"));
                        results.put(1, Utils.JSON_String(resultJson, "MESSAGE"));
                        results.put(2, Utils.JSON_String(resultJson, "TICKET"));
                        results.put(3, Utils.JSON_String(resultJson, "LAST-BALANCE"));
                    }
                    else {
                        // A non-zero code keeps the server's MESSAGE when it is present and
                        // substitutes a fixed text when it is empty.
                        if(!Utils.JSON_String(resultJson, "MESSAGE").isEmpty()) {
                            results.put(0, Utils.JSON_String(resultJson, "CODE"));
                            results.put(1, Utils.JSON_String(resultJson, "MESSAGE"));
                            results.put(2, "");
                        }
                        else {
                            results.put(0, Utils.JSON_String(resultJson, "CODE"));
                            results.put(1, "[CLOUD] Failed To Get Message!!");
                            results.put(2, "");
                        }
                    }

                } catch (Throwable throwable) {
                    // Malformed JSON, or any other throwable from parsing, lands here and is
                    // reported as X-NULL, not EX.
                    results.put(0, "X-NULL");
                    results.put(1, "Sorry, Invalid genChat Response!!");
                    results.put(2, "");
                }
            }
        }
        catch (Exception ex) {
            error = ex;
            // Only keys 0 and 1 are set here; getMessage may return null, so key 1 can hold null.
            results.put(0, "EX");
            results.put(1, error.getMessage());
        }
        finally {
            // Closing releases the connection; an error while closing is swallowed so it cannot
            // replace the result being returned.
            try {
                if(response != null){
                    response.close();
                }
            } catch (Throwable e) {
                e.fillInStackTrace();
            }
        }
        return results;
    }

    /**
     * Uses the same gate, parameters, URL scheme and result layout as SendPrepaidPDF, but the
     * action is SEND_PREPAID_TEXT and the POST carries an empty JSON body instead of a file.
     */
    public static SparseArray<String> SendPrepaidText (String S2SPhone, String Title, String Message) {
        Exception error = null;
        SparseArray<String> results = new SparseArray<>();
        Response response = null;

        try {

            if (!Utils.Number_Map_String(GENESIS.SYS_Param, 197).equalsIgnoreCase("Y"))
                throw new Exception("genCHAT Interface Not Active");

            String BaseURL = Utils.Number_Map_String(GENESIS.SYS_Param, 186);
            String CoCode = Utils.Number_Map_String(GENESIS.SYS_Param, 187);
            String UserCode = Utils.Number_Map_String(GENESIS.SYS_Param, 188);
            String APIKey = Utils.Number_Map_String(GENESIS.SYS_Param, 189);
            String AuthToken = Utils.Number_Map_String(GENESIS.SYS_Param, 190);

            // Build URL with variables
            String urlLink = BaseURL + "/API/" + AuthToken + "/Chat_PUT/?action=SEND_PREPAID_TEXT" +
                    "&co=" + CoCode + "&usercode=" + UserCode + "&account=" + GENESIS.CurrentProfile.S2SCODE +
                    "&phone=" + S2SPhone + "&title=" + URLParamEncoder.encode(Title) + "&message=" + URLParamEncoder.encode(Message) +
                    "&messenger=&deviceid&version";

            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
            // An empty body is still needed because OkHttp rejects a POST without a request body.
            RequestBody body = RequestBody.create("", MediaType.parse("application/json"));
            okhttp3.Request.Builder postBuilder = new okhttp3.Request.Builder().url(urlLink);
            postBuilder.addHeader("Authorization", "Bearer " + APIKey);
            postBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);
            okhttp3.Request request = postBuilder.post(body).build();

            // Trigger request and wait for response
            response = client.newCall(request).execute();
            String ResponseJson = Objects.requireNonNull(response.body()).string();

            // Parse Response
            if (ResponseJson.isEmpty()) {
                results.put(0, "X-NULL");
                results.put(1, "Sorry, Failed To Get Result From genChat Server!!");
                results.put(2, "");
            }
            else {
                try {
                    JSONObject resultJson = new JSONObject(ResponseJson);
                    // Success is decided by CODE equal to 0, ignoring case; only then are TICKET
                    // and LAST-BALANCE copied.
                    if (Utils.JSON_String(resultJson, "CODE").equalsIgnoreCase("0")) {
                        results.put(0, Utils.JSON_String(resultJson, "CODE"));
                        results.put(1, Utils.JSON_String(resultJson, "MESSAGE"));
                        results.put(2, Utils.JSON_String(resultJson, "TICKET"));
                        results.put(3, Utils.JSON_String(resultJson, "LAST-BALANCE"));
                    }
                    else {
                        if(!Utils.JSON_String(resultJson, "MESSAGE").isEmpty()) {
                            results.put(0, Utils.JSON_String(resultJson, "CODE"));
                            results.put(1, Utils.JSON_String(resultJson, "MESSAGE"));
                            results.put(2, "");
                        }
                        else {
                            results.put(0, Utils.JSON_String(resultJson, "CODE"));
                            results.put(1, "[CLOUD] Failed To Get Message!!");
                            results.put(2, "");
                        }
                    }

                } catch (Throwable throwable) {
                    // As in the PDF variant, a parse failure gives X-NULL with an empty ticket,
                    // keeping key 2 present.
                    results.put(0, "X-NULL");
                    results.put(1, "Sorry, Invalid genChat Response!!");
                    results.put(2, "");
                }
            }
        }
        catch (Exception ex) {
            error = ex;
            results.put(0, "EX");
            results.put(1, error.getMessage());
        }
        finally {
            try {
                if(response != null){
                    response.close();
                }
            } catch (Throwable e) {
                e.fillInStackTrace();
            }
        }
        return results;
    }


    /**
     * Unlike the send methods, every failure collapses to null, so callers cannot tell the reasons
     * apart: the flag being off, an empty or non-zero reply, bad JSON, or a request exception. A
     * non-null result always has its fields set from a CODE 0 reply.
     */
    public static genChatPrepaid getAccount () {
        genChatPrepaid results = new genChatPrepaid();
        Response response = null;

        try {

            if (!Utils.Number_Map_String(GENESIS.SYS_Param, 197).equalsIgnoreCase("Y"))
                return null;


            String BaseURL = Utils.Number_Map_String(GENESIS.SYS_Param, 186);
            String CoCode = Utils.Number_Map_String(GENESIS.SYS_Param, 187);
            String UserCode = Utils.Number_Map_String(GENESIS.SYS_Param, 188);
            String APIKey = Utils.Number_Map_String(GENESIS.SYS_Param, 189);
            String AuthToken = Utils.Number_Map_String(GENESIS.SYS_Param, 190);

            // Build URL with variables
            String urlLink = BaseURL + "/API/" + AuthToken + "/GET_CMS/?action=PREPAID_ACCOUNT" +
                    "&co=" + CoCode + "&usercode=" + UserCode + "&account=" + GENESIS.CurrentProfile.S2SCODE +
                    "&messenger=&deviceid&version";

            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
            // This is the same empty JSON body as in SendPrepaidText; all request data sits in the
            // query string of the GET_CMS endpoint.
            RequestBody body = RequestBody.create("", MediaType.parse("application/json"));
            okhttp3.Request.Builder postBuilder = new okhttp3.Request.Builder().url(urlLink);
            postBuilder.addHeader("Authorization", "Bearer " + APIKey);
            postBuilder.addHeader("User-Agent", GENESIS.CURRENT_APPID);
            okhttp3.Request request = postBuilder.post(body).build();

            // Trigger request and wait for response
            response = client.newCall(request).execute();
            String ResponseJson = Objects.requireNonNull(response.body()).string();

            // Parse Response
            if (ResponseJson.isEmpty())
                return null;
            else {
                try {
                    JSONObject resultJson = new JSONObject(ResponseJson);
                    if (Utils.JSON_String(resultJson, "CODE").equalsIgnoreCase("0")) {
                        results.ACCOUNT = Utils.JSON_String(resultJson, "ACCOUNT");
                        results.NAME = Utils.JSON_String(resultJson, "NAME");
                        results.STATUS = Utils.JSON_String(resultJson, "STATUS");
                        results.JOIN_DTO = Utils.JSON_String(resultJson, "JOIN_DTO");
                        // CHAT_RATE and BALANCE are read as doubles through Utils.JSON_Double; the
                        // other fields are kept as strings.
                        results.CHAT_RATE = Utils.JSON_Double(resultJson, "CHAT_RATE");
                        results.BALANCE = Utils.JSON_Double(resultJson, "BALANCE");
                        results.RATE_CURRENCY = Utils.JSON_String(resultJson, "RATE_CURRENCY");
                    }
                    else
                        return null;

                } catch (Throwable throwable) {
                    // Returning inside the try still runs the finally block, so the response is
                    // closed on these early null returns too.
                    return null;
                }
            }
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            try {
                if(response != null){
                    response.close();
                }
            } catch (Throwable e) {
                e.fillInStackTrace();
            }
        }
        // This is reached only after the CODE 0 branch, since every other branch has already
        // returned null.
        return results;
    }

}
