/*
 * Runs once per received message: it builds the row from the data map, writes it through hubDB,
 * closes the database and only then sends the broadcast. As a result, the row is written before
 * any receiver is told.
 */
package za.co.melsania.genesissystems.services;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.AppNotifications;

/**
 * The app's Firebase messaging service: each push message is kept as an AppNotifications row (its
 * data keys named as the row's columns; a shown notification gives the title and body) and the home
 * screen is told with a "notification_trigger" broadcast carrying ACTION and PARAM1.
 */
public class FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        RemoteMessage.Notification shown = message.getNotification();
        AppNotifications row = new AppNotifications();
        // Objects.toString with a default turns a missing key into "", so no column is set to
        // null.
        row.NOTIFY_TYPE = Objects.toString(data.get("NOTIFY_TYPE"), "");
        // When the message has a notification part, its title and body win over the TITLE and BODY
        // data keys; a null title there becomes "" rather than falling back to the data key.
        row.TITLE = Objects.toString(shown != null ? shown.getTitle() : data.get("TITLE"), "");
        row.BODY = Objects.toString(shown != null ? shown.getBody() : data.get("BODY"), "");
        row.ACTION = Objects.toString(data.get("ACTION"), "");
        row.PARAM1 = Objects.toString(data.get("PARAM1"), "");
        row.PARAM2 = Objects.toString(data.get("PARAM2"), "");
        row.PARAM3 = Objects.toString(data.get("PARAM3"), "");
        // A new hubDB for each message, closed straight after the write, so nothing stays open
        // between messages.
        hubDB db = new hubDB(this);
        db.updateAppNotifications(row);
        db.close();
        // setPackage keeps the broadcast inside this app. Only ACTION and PARAM1 travel with it;
        // the other values are in the stored row.
        sendBroadcast(new Intent("notification_trigger").setPackage(getPackageName())
                .putExtra("ACTION", row.ACTION).putExtra("PARAM1", row.PARAM1));
    }
}
