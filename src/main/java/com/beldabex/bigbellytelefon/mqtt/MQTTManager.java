/*
 * Keeps one MQTT client per process behind a single eager instance. The listener must come first
 * through init, then connectOnMqttThread builds the thread and posts a connect. Every use of the
 * client runs in turn on that one HandlerThread: connect, subscribe, publishing through the
 * Messenger, and the close posted by disconnect. The client and handler fields are therefore only
 * changed on that thread. Paho's callbacks arrive on Paho's own thread, so connectComplete hands
 * the subscribe back to the handler, while arriving messages and link losses go straight to the
 * listener.
 */
package com.beldabex.bigbellytelefon.mqtt;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.beldabex.bigbellytelefon.interfaces.DialogCallback;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The app's one MQTT link to the dispatch broker. Connecting, publishing and closing run in turn
 * on the manager's own thread; received messages and the link's state go to the listener.
 */
public class MQTTManager {
    private static final String TAG = "MQTTManager";
    private static final String BROKER = "tcp://server.example:1883";
    private static final String[] TOPICS = {"order_status", "slot_updated", "driver_message_reverse_channel"};
    /**
     * The instance is built when the class loads, so every caller of getInstance gets the same
     * client, thread and listener.
     */
    private static final MQTTManager instance = new MQTTManager();

    private DialogCallback.MqttListener listener;
    private Handler handler;
    private Messenger messenger;
    private MqttClient client;
    // Paho reconnects by itself only after a first connection, so the first is retried with this.
    private final Runnable reconectare = this::connect;

    public static MQTTManager getInstance() {
        return instance;
    }

    /**
     * Call this before connectOnMqttThread, because connect, subscribe, disconnect and the
     * client's callbacks all call the listener.
     */
    public void init(DialogCallback.MqttListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the manager's thread if needed and connects on it. A Message with what == 1 sent to
     * the messenger publishes its data's "msg" on its data's "topic".
     */
    public synchronized void connectOnMqttThread() {
        // The thread and handler are made only once; later calls just post another connect onto
        // the same thread.
        if (handler == null) {
            HandlerThread mqttThread = new HandlerThread("MQTT");
            mqttThread.start();
            handler = new Handler(mqttThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Other message codes are dropped. Publishing from here keeps the client
                    // confined to the MQTT thread.
                    if (msg.what == 1) {
                        publish(msg.getData().getString("topic"), msg.getData().getString("msg"));
                    }
                }
            };
            messenger = new Messenger(handler);
        }
        // MqttClient.connect blocks until the broker answers or fails, so it runs on the MQTT
        // thread instead of the caller's.
        handler.post(this::connect);
    }

    public synchronized Messenger getMessenger() {
        return messenger;
    }

    /**
     * Closes the link once the messages already queued are sent, or before them when imediat is
     * true.
     */
    public synchronized void disconnect(boolean imediat) {
        // Before the first connectOnMqttThread there is no thread, so nothing is closed and the
        // listener is not told anything.
        if (handler == null) {
            return;
        }
        Runnable inchide = () -> {
            // Removes a pending first-connection retry, so it cannot reopen the link after this
            // close.
            handler.removeCallbacks(reconectare);
            try {
                if (client != null) {
                    if (client.isConnected()) {
                        client.disconnect();
                    }
                    // Close runs even when the link is already down. Setting client to null
                    // afterwards makes publish and subscribe return early, and the next connect
                    // builds a fresh client.
                    client.close();
                }
            } catch (MqttException e) {
                Log.e(TAG, "Eroare la deconectare: " + e.getMessage());
            }
            client = null;
            listener.onPahoStatusChanged(false);
        };
        if (imediat) {
            // The close goes ahead of any publishes waiting on the thread; those then find client
            // null and are skipped.
            handler.postAtFrontOfQueue(inchide);
        } else {
            handler.post(inchide);
        }
    }

    private void connect() {
        try {
            // The client and its callback are built once and kept, so a retry after a failed
            // connect reuses the same client id.
            if (client == null) {
                client = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
                client.setCallback(new MqttCallbackExtended() {
                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        // Runs after the first connect and after every automatic reconnect. With a
                        // clean session the broker drops the subscriptions, so they are made again
                        // here, on the MQTT thread.
                        handler.post(MQTTManager.this::subscribe);
                    }

                    @Override
                    public void connectionLost(Throwable cause) {
                        // Automatic reconnect then takes over, and a successful reconnect
                        // resubscribes and reports the link as up again.
                        listener.onPahoStatusChanged(false);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        listener.onMesajMqttPrimit(topic, message.getPayload());
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            client.connect(options);
        } catch (MqttException e) {
            Log.e(TAG, "Conectarea la broker a esuat: " + e.getMessage());
            listener.onPahoStatusChanged(false);
            // Retries every 5000 ms until a connect succeeds or disconnect removes the retry.
            handler.postDelayed(reconectare, 5000);
        }
    }

    private void subscribe() {
        if (client == null) {
            return;
        }
        try {
            client.subscribe(TOPICS);
            // The link is reported as up only after all three topics are subscribed, not as soon
            // as the connect completes.
            listener.onPahoStatusChanged(true);
        } catch (MqttException e) {
            Log.e(TAG, "Abonarea a esuat: " + e.getMessage());
        }
    }

    private void publish(String topic, String mesaj) {
        if (client == null) {
            return;
        }
        try {
            // QoS 1 and not retained: the broker gets the message at least once and does not keep
            // it for clients that subscribe later.
            client.publish(topic, mesaj.getBytes(), 1, false);
        } catch (MqttException e) {
            Log.e(TAG, "Publicarea pe " + topic + " a esuat: " + e.getMessage());
        }
    }
}
