/*
 * Connects to RabbitMQ with the settings in GENESIS.SYSTEM_SETTINGS, declares and consumes this
 * device's queue, and turns each message into an app broadcast through Deliver. consumeTrigger
 * does its work on a new thread and records the outcome in GENESIS.IS_RABBIT_CONNECTED,
 * CURRENT_RABBIT_QUEUE and its time, then reports them with UpdateShopDevice. close shuts the
 * channel and connection and clears the flag. It releases only what that thread has already stored
 * in the fields.
 */
package za.co.melsania.genesissystems.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Utils;

/**
 * Consumes this device's RabbitMQ queue (settings SYS 80 host, 85 port, 83 user, 82 password,
 * 84 virtual host). Each message is a JSON object (TITLE, BODY, ACTION and any further values)
 * that is handed on as the app-local "rabbit_trigger" broadcast with the same extras.
 */
public class RabbitMQConsumer {
    private static final String TAG = "RABBITMQ";
    private final Context context;
    private Connection connection;
    private Channel channel;

    public RabbitMQConsumer(Context context) {
        // The application context is kept, not the caller's, so the consumer does not hold on to
        // the screen that made it.
        this.context = context.getApplicationContext();
    }

    /** The queue of this device: company, branch and device id. */
    String QueueName() {
        // Read from GENESIS.CurrentProfile and GENESIS.DEVICE_ID at call time; for example,
        // company A, branch 1 and device X give DEVICE.A.1.X.
        return "DEVICE." + GENESIS.CurrentProfile.CO + "." + GENESIS.CurrentProfile.BRANCH + "." + GENESIS.DEVICE_ID;
    }

    /** Connects on a background thread and reports the queue to the server once it is consumed. */
    public void consumeTrigger() {
        // The network calls block, so they run on a new thread and the method returns at once.
        // Each call starts its own thread and connection, and the fields keep the latest.
        new Thread(() -> {
            try {
                ConnectionFactory factory = new ConnectionFactory();
                factory.setHost(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 80));
                int port = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 85));
                // A port not above 0 leaves the factory's default port.
                if (port > 0) factory.setPort(port);
                factory.setUsername(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 83));
                factory.setPassword(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 82));
                String vhost = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 84);
                // An empty virtual host leaves the factory's default.
                if (!vhost.isEmpty()) factory.setVirtualHost(vhost);
                // With automatic recovery, the client reconnects and restores the channel and
                // consumer after a dropped connection.
                factory.setAutomaticRecoveryEnabled(true);
                connection = factory.newConnection();
                channel = connection.createChannel();
                String queue = QueueName();
                // Declared durable, not exclusive and not auto-deleted, so the queue stays on the
                // broker after this consumer goes.
                channel.queueDeclare(queue, true, false, false, null);
                // Each body is decoded as UTF-8 text and handed to Deliver.
                DeliverCallback onMessage = (tag, delivery) -> Deliver(new String(delivery.getBody(), StandardCharsets.UTF_8));
                // autoAck is true, so a message counts as delivered once sent, and one that
                // Deliver cannot parse is not redelivered. The cancel callback clears the
                // connected flag when the broker cancels the consumer.
                channel.basicConsume(queue, true, onMessage, tag -> GENESIS.IS_RABBIT_CONNECTED = false);
                // Set only after basicConsume has succeeded.
                GENESIS.IS_RABBIT_CONNECTED = true;
                GENESIS.CURRENT_RABBIT_QUEUE = queue;
                GENESIS.CURRENT_RABBIT_QUEUE_TIME = GENESIS.dateFormat.format(new java.util.Date()) + " " + GENESIS.timeFormat.format(new java.util.Date());
                // The server is told the queue and time only when a shared connection exists;
                // without one, the queue is still consumed.
                if (GENESIS.connection != null) {
                    GENESIS.connection.UpdateShopDevice(GENESIS.CURRENT_RABBIT_QUEUE, GENESIS.CURRENT_RABBIT_QUEUE_TIME, GENESIS.CurrentProfile.S2SCODE, "", "", "");
                }
            } catch (Exception e) {
                // Any setup failure leaves the flag false and is only logged; nothing here
                // retries.
                GENESIS.IS_RABBIT_CONNECTED = false;
                Log.e(TAG, "Consume failed: " + e.getMessage());
            }
        }).start();
    }

    void Deliver(String body) {
        try {
            // A body that is not a JSON object throws, is logged, and sends no broadcast.
            JSONObject message = new JSONObject(body);
            Intent intent = new Intent("rabbit_trigger");
            intent.setPackage(context.getPackageName());
            Iterator<String> keys = message.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns every value into a string extra; for example,
                // {"ACTION":"X","PARAM1":5} gives ACTION "X" and PARAM1 "5".
                intent.putExtra(key, message.optString(key));
            }
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Bad message: " + e.getMessage());
        }
    }

    public void close() {
        try {
            // The channel is closed before its connection, each only while still open.
            if (channel != null && channel.isOpen()) channel.close();
            if (connection != null && connection.isOpen()) connection.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            // The finally block clears the fields and the flag even when closing throws, so the
            // consumer reads as disconnected afterwards.
            channel = null;
            connection = null;
            GENESIS.IS_RABBIT_CONNECTED = false;
        }
    }
}
