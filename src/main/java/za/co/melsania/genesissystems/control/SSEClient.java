package za.co.melsania.genesissystems.control;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import za.co.melsania.genesissystems.GENESIS;

/**
 * Server-sent-events client on okhttp-sse. connect() opens the stream at the URL; every event is
 * handed to the callback with its type and data. A stream that ends, or fails to open or breaks,
 * is reported through onClosed (after onError for a failure), where the owner decides when to
 * reconnect().
 */
public class SSEClient {

    /** What the owner of the stream receives. */
    public static abstract class SSECallback {
        public SSECallback() {
        }

        /** The server accepted the request; the stream is open. */
        public abstract void onOpening(EventSource eventSource, Response response);

        /** One event: its type ("message" when the server names none) and its data. */
        public abstract void onEvent(String event, String data);

        /** The stream failed; ex is null when the server answered without an error of its own. */
        public abstract void onError(Throwable ex);

        /** The stream has ended. */
        public abstract void onClosed();
    }

    private final String url;
    private final SSECallback callback;
    private final OkHttpClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile EventSource eventSource;

    public SSEClient(String url, SSECallback callback) {
        this.url = url;
        this.callback = callback;
        // The stream stays open while the server has nothing to send, so reads never time out.
        this.client = Utils.getOkHttpClient(GENESIS.NET_TIMEOUT).newBuilder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /** Opens the stream; a stream still open is cancelled first. */
    public synchronized void connect() {
        close();
        Request.Builder builder = new Request.Builder().url(url)
                .header("Accept", "text/event-stream")
                .addHeader("User-Agent", GENESIS.CURRENT_APPID)
                .addHeader("app-id", GENESIS.CURRENT_APPID);
        if (GENESIS.CurrentProfile != null) {
            builder.addHeader("shopcode", GENESIS.CurrentProfile.S2SCODE);
            builder.addHeader("client-group", GENESIS.CurrentProfile.PROFILE_GROUP);
            builder.addHeader("client", GENESIS.CurrentProfile.ServerCode);
        }
        eventSource = EventSources.createFactory(client).newEventSource(builder.build(), new EventSourceListener() {
            @Override
            public void onOpen(EventSource source, Response response) {
                if (source != eventSource) return;
                callback.onOpening(source, response);
            }

            @Override
            public void onEvent(EventSource source, String id, String type, String data) {
                if (source != eventSource) return;
                callback.onEvent(type == null ? "message" : type, data);
            }

            @Override
            public void onClosed(EventSource source) {
                if (source != eventSource) return;
                callback.onClosed();
            }

            @Override
            public void onFailure(EventSource source, Throwable t, Response response) {
                // A stream this client cancelled itself (reconnect, close) reports nothing.
                if (source != eventSource) return;
                if (t == null && response != null) {
                    Log.e("APP-HUB", "SSE refused: " + response.code() + " " + response.message());
                }
                callback.onError(t);
                callback.onClosed();
            }
        });
    }

    /** Opens the stream again after delay milliseconds. */
    public void reconnect(long delay) {
        close();
        handler.postDelayed(this::connect, Math.max(delay, 0));
    }

    /** Cancels the stream, if one is open, and a reconnect that is still waiting. */
    public synchronized void close() {
        handler.removeCallbacksAndMessages(null);
        EventSource open = eventSource;
        eventSource = null;
        if (open != null) {
            open.cancel();
        }
    }
}
