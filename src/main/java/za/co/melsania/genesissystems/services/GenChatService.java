/*
 * Runs PollChats on one background thread, at once and then after a fixed delay, for as long as
 * the service lives. Each poll reads the current ticket from LOCAL_SESSION, checks its status and
 * fetches all its messages. It then works out which messages are new from the counters in shared
 * preferences, saves the counters and broadcasts the new ones. lastTicket and lastStatus are
 * touched only on that thread and are reset whenever the ticket changes.
 */
package za.co.melsania.genesissystems.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.SparseArray;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.ServerConnection;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.model.genchat_CHATS;

/**
 * Polls the live chat of the current ticket (shared preferences GENCHAT_TICKET) every few seconds
 * while LiveChatActivity keeps it started, and broadcasts:
 * <ul>
 * <li>"view_chats" with "chats", a JSON array of the messages that arrived since the last poll
 * (fields as genchat_CHATS). The device's own messages are left out: the screen shows them when it
 * sends them.</li>
 * <li>"header_chats" with "status", the ticket's status, whenever it changes ("O" while open).</li>
 * </ul>
 * GENCHAT_LASTID holds how many messages of the ticket have been seen and GENCHAT_LAST_TIME the
 * newest message time. The screen sets both to 0 when it loads the whole ticket itself; the next
 * poll then only takes the count, so nothing it already shows is sent again.
 */
public class GenChatService extends Service {
    /**
     * Seconds from the end of one poll to the start of the next, so a slow server lengthens the
     * cycle instead of stacking polls.
     */
    private static final int INTERVAL_SECONDS = 5;
    private ScheduledExecutorService scheduler;
    private String lastTicket = "";
    private String lastStatus = "";
    private ServerConnection connection;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start finds the scheduler already set and keeps the one schedule, so extra
        // startService calls never add pollers.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(this::PollChats, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
        // With START_NOT_STICKY the system does not restart the service by itself after the
        // process is killed; it runs again only when started again.
        return START_NOT_STICKY;
    }

    /**
     * The preferences file that SaveCounters writes, named by the app_name string.
     */
    private SharedPreferences Prefs() {
        return getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    void PollChats() {
        try {
            LOCAL_SESSION session = new LOCAL_SESSION(this);
            String ticket = session.GENCHAT_TICKET;
            // With no ticket, both memories are cleared, so a later ticket, even the same one,
            // gets its status broadcast afresh.
            if (ticket == null || ticket.isEmpty()) {
                lastTicket = "";
                lastStatus = "";
                return;
            }
            // Clearing lastStatus on a new ticket makes its first status always go out.
            if (!ticket.equals(lastTicket)) {
                lastTicket = ticket;
                lastStatus = "";
            }
            // A connection of its own, so the polls never mix their errors into a screen's.
            if (connection == null) connection = new ServerConnection();
            connection.ResetGlobals();

            // Header first: a ticket that is no longer open is not read any further.
            SparseArray<String> header = connection.GenChat_TicketStatus(ticket);
            // Only an answer whose element 0 is "0" is used. Any other answer skips the status
            // step and goes on to read messages.
            if (Utils.Number_Map_String(header, 0).equals("0")) {
                String status = Utils.Number_Map_String(header, 2);
                // Case is ignored, so "o" after "O" sends nothing.
                if (!status.equalsIgnoreCase(lastStatus)) {
                    lastStatus = status;
                    Intent intent = new Intent("header_chats");
                    intent.setPackage(getPackageName());
                    intent.putExtra("status", status);
                    sendBroadcast(intent);
                }
                // A status other than O ends this poll before any messages are fetched.
                if (!status.equalsIgnoreCase("O")) return;
            }

            // Cleared again so an error left by the header call does not stop the message step
            // below.
            connection.ResetGlobals();
            // The whole message list of the ticket is fetched each time; the counters, not the
            // request, decide what is new.
            List<genchat_CHATS> chats = connection.Get_GenChat_Chats(ticket, 0, 0, "");
            // On any error this poll saves nothing and sends nothing, so the same messages are
            // compared again next time.
            if (connection.ErrorMessage.length() > 0) return;

            // The screen may have changed the ticket or reset the counters meanwhile.
            session = new LOCAL_SESSION(this);
            if (!ticket.equals(session.GENCHAT_TICKET)) return;
            // Counters are read from the fresh session, so a reset made by the screen during the
            // fetch is honoured.
            long seen = session.GENCHAT_LASTID;
            long lastTime = session.GENCHAT_LAST_TIME;
            // newest starts from the saved time, so it never moves backwards, even when the list
            // is empty or holds only older messages.
            long newest = lastTime;
            for (genchat_CHATS c : chats) newest = Math.max(newest, c.TIMESTAMP);

            if (seen == 0 && lastTime == 0) {
                // The screen has just loaded the whole ticket.
                SaveCounters(chats.size(), newest);
                return;
            }
            List<genchat_CHATS> fresh = new ArrayList<>();
            // Example: seen 3 with 5 messages fetched takes indexes 3 and 4 as new; seen 5 with 5
            // fetched takes none; seen 6 with 5 fetched takes those with a TIMESTAMP above the
            // saved time.
            if (chats.size() >= seen) {
                for (int i = (int) seen; i < chats.size(); i++) fresh.add(chats.get(i));
            } else {
                // Fewer messages than counted (the server dropped some): go by time instead.
                for (genchat_CHATS c : chats) if (c.TIMESTAMP > lastTime) fresh.add(c);
            }
            // Saved before the sender filter, so this device's own messages count as seen too.
            SaveCounters(chats.size(), newest);

            List<genchat_CHATS> others = new ArrayList<>();
            for (genchat_CHATS c : fresh) {
                // A message with no sender is kept.
                if (c.FROM == null || !c.FROM.equals(GENESIS.DEVICE_ID)) others.add(c);
            }
            // Nothing is broadcast when every new message came from this device.
            if (!others.isEmpty()) {
                Intent intent = new Intent("view_chats");
                intent.setPackage(getPackageName());
                intent.putExtra("chats", new Gson().toJson(others));
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            // A failure ends only this poll; catching it keeps the fixed-delay schedule alive,
            // since an uncaught exception would stop all later runs.
            e.fillInStackTrace();
        }
    }

    /**
     * When newest is 0 (no messages and no saved time), the current time in seconds is stored
     * instead. An empty ticket thus saves seen 0 with a non-zero time, and the next poll is not
     * taken for a fresh load again.
     */
    private void SaveCounters(long seen, long newest) {
        // 0/0 means "reload": a ticket with no messages yet still counts as read.
        Prefs().edit()
                .putLong("GENCHAT_LASTID", seen)
                .putLong("GENCHAT_LAST_TIME", newest == 0 ? System.currentTimeMillis() / 1000 : newest)
                .apply();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a poll in progress and cancels the schedule; clearing the field
        // lets a later start build a new scheduler.
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
