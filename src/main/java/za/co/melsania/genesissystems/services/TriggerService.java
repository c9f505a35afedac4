/*
 * Keeps a server-sent-events stream open to the server's device-trigger endpoint and runs each
 * trigger it pushes. onStartCommand creates the ServiceTask and then calls StartEvent. StartEvent
 * refreshes GENESIS if needed, opens the local database, builds the URL from the current profile
 * and connects an SSEClient. Each event is parsed on the main looper: a CODE of "0" runs every
 * RESULT entry through ServiceTask and then sends one "server_trigger" broadcast, and any other
 * code is written to the app log. When the stream closes, the client reconnects after the
 * configured delay; onDestroy closes both the client and the database.
 */
package za.co.melsania.genesissystems.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Response;
import okhttp3.sse.EventSource;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.JSONObjectConvert;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.SSEClient;
import za.co.melsania.genesissystems.control.ServiceTask;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.ServerTrigger;

public class TriggerService extends Service {
    /**
     * Local database, used for error logging; it is closed before each trigger batch and again
     * whenever the stream closes.
     */
    private hubDB myDB;
    private Context context;
    private LOCAL_SESSION session;
    /**
     * Replaced on each StartEvent that finds a profile, and the previous client is closed first.
     */
    SSEClient sseClient;
    /**
     * Created in onStartCommand before StartEvent runs, so it is set before any event can be
     * handled.
     */
    ServiceTask svrTask;

    /**
     * Closes myDB if it exists and ignores any failure; the field keeps the closed instance rather
     * than being set to null.
     */
    void CloseAllDB(){
        try{
            if(this.myDB!=null){
                this.myDB.close();
            }
        }catch(Exception e){
            e.fillInStackTrace();
        }
    }

    void StartEvent(){
        try{
            // Reloaded on every start so APP_ID and APP_MODULE come from the stored session before
            // GENESIS is re-initialised with them.
            session=new LOCAL_SESSION(this.context);

            // GENESIS is refreshed first because the settings, connection URL, profile and device
            // ID read below all come from it.
            if(GENESIS.NeedsRestart()){
                GENESIS.ini(this.context,session.APP_ID,session.APP_MODULE);
            }

            CloseAllDB();

            // CloseAllDB does not clear the field, so a new hubDB is created here only on the
            // first start.
            if(this.myDB==null){
                this.myDB= new hubDB(this.context);
            }
            // Setting 18 is read once here; the onClosed callback captures this value, so a
            // changed setting applies only after StartEvent runs again.
            int DELAY = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,18));

            if(GENESIS.CurrentProfile!=null) {

                // The query carries company, branch, device ID, the profile's server code and the
                // app ID.
                String serviceUrl =GENESIS.connection.ServerURL + "V2/SSE-DEVICETRIGGERS?co=" + GENESIS.CurrentProfile.CO + "&branch=" + GENESIS.CurrentProfile.BRANCH + "&deviceid=" + GENESIS.DEVICE_ID + "&client="+GENESIS.CurrentProfile.ServerCode+"&appid=" + GENESIS.CURRENT_APPID;
                Log.d("APP-HUB", "Server Service URL: " + serviceUrl);

                // Closes the client from an earlier start before the field is overwritten, so
                // repeated start commands do not leave the old stream open.
                if (this.sseClient != null) this.sseClient.close();
                this.sseClient = new SSEClient(serviceUrl, new SSEClient.SSECallback() {
                    @Override
                    public void onEvent(String event, String data) {
                        try {
                            // Parsing, trigger handling and the broadcast are posted to the main
                            // looper, so batches are handled one at a time, in arrival order, on
                            // the main thread.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    JsonObject json = JsonParser.parseString(data).getAsJsonObject();
                                    String CODE = Utils.JSON_String(json,"CODE");
                                    String MESSAGE =Utils.JSON_String(json,"MESSAGE");

                                    // Example: {"CODE":"0","RESULT":[a,b]} runs a and then b
                                    // through ServiceTask and sends a single refresh broadcast;
                                    // {"CODE":"1","MESSAGE":m} only logs m, with a copy passed
                                    // through WrapText with a width of 150.
                                    if(CODE.equalsIgnoreCase("0")){
                                        CloseAllDB();
                                        JsonArray result = json.getAsJsonArray("RESULT");
                                        session=new LOCAL_SESSION(context);
                                        for (int i = 0; i < result.size(); i++) {
                                            JsonObject jObj = result.get(i).getAsJsonObject();
                                            ServerTrigger trigger = JSONObjectConvert.JSON2ServerTrigger(jObj);
                                            svrTask.ServerTriggerTask(trigger);
                                        }

                                        RefreshActivity();
                                    }else{
                                        myDB.createAppLogs("ERROR", "Trigger Service Error", Utils.WrapText(MESSAGE,150), MESSAGE, "","");
                                    }
                                }catch (Exception e){
                                    e.fillInStackTrace();
                                }
                            });
                        }catch (Exception e){
                            e.fillInStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable ex) {
                        if(ex==null){

                        }else{
                            try {
                                Log.e("APP-HUB", "Server Service ERROR: "+ex.getMessage());
                            }catch (Exception e){
                                e.fillInStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onClosed() {
                        Log.e("APP-HUB", "Server Service Closed!");

                        try{
                            myDB.close();
                        }catch(Exception e){
                            e.fillInStackTrace();
                        }

                        // DELAY is configured in seconds
                        sseClient.reconnect(DELAY*1000);
                    }

                    @Override
                    public void onOpening(EventSource eventSource, Response response) {
                        try {
                            Log.d("APP-HUB", "Server Service Ready: " + response.message());
                        }catch (Exception e){
                            e.fillInStackTrace();
                        }
                    }
                });
            }else{
                Log.e("APP-HUB", "Server Service ERROR: Missing App Profile");
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }

        // Kept in its own try block so that a failure above still reaches this step; when no
        // profile was found, it connects whatever client the field still holds from an earlier
        // start, if there is one.
        try{
            if(this.sseClient!=null){
                this.sseClient.connect();
            }
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    void RefreshActivity(){
        try{
            Intent intent = new Intent("server_trigger");
            intent.putExtra("REFRESH", true);
            sendBroadcast(intent);
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try{
            // permitAll lifts StrictMode thread checks, so the database calls in the main-looper
            // event handler are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.context = getApplicationContext();
        svrTask = new ServiceTask(this.context);

        StartEvent();
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // ignores its intent, so a restart with a null intent follows the same path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("APP-HUB", "Server Service DESTROYED");

        if (sseClient != null) sseClient.close();
        CloseAllDB();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
