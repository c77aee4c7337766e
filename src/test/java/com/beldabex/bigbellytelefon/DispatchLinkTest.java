/*
 * Logs the seed driver in before each test and closes the session at the end of its try block. A
 * second MQTT client, connected before every test, listens on the channels the app publishes to.
 * It records each payload per topic, and it publishes on the topics the app subscribes to. The
 * tests then wait on the screen, on recorded server requests or on the recorded payloads.
 */
package com.beldabex.bigbellytelefon;

import static com.beldabex.bigbellytelefon.Phone.row;
import static com.beldabex.bigbellytelefon.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The MQTT link, with a second client on the stubs' broker playing the dispatch. */
@RunWith(RobolectricTestRunner.class)
public class DispatchLinkTest {
    /**
     * Paho's callback thread writes these lists while the test thread polls them, hence the
     * concurrent map and copy-on-write lists.
     */
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private MqttClient dispatch;

    @Before
    public void connectTheDispatch() throws MqttException {
        dispatch = new MqttClient("tcp://server.example:1883", MqttClient.generateClientId(), new MemoryPersistence());
        dispatch.connect();
        // Subscribes with QoS 1; each payload is decoded as UTF-8 and appended in the order it
        // arrives.
        for (String topic : new String[] {"driver_position_channel", "driver_position_channel_test", "driver_logout_channel"}) {
            dispatch.subscribe(topic, 1, (t, message) -> received(t).add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        }
        // Comun's static fields survive from one test to the next, so a position left over from an
        // earlier test is cleared before anything is sent.
        Comun.currentLocation = null;
    }

    @After
    public void disconnectTheDispatch() throws MqttException {
        dispatch.disconnect();
        dispatch.close();
    }

    private List<String> received(String topic) {
        // Creates the list on first use, so a wait can read its size before any message has
        // arrived.
        return received.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
    }

    private void publish(String topic, String message) throws MqttException {
        dispatch.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Test
    public void theDispatchsUpdatesReachTheOrdersScreen() throws Exception {
        try (Phone.Session session = Phone.logIn(Phone.DRIVER)) {
            ImageView link = session.activity().findViewById(R.id.stare_conexiune);
            // The icon turns to success_512 only once the app reports the link as up, which
            // happens after it has subscribed, so the publishes below are not lost.
            waitFor(() -> shadowOf(link.getDrawable()).getCreatedFromResId() == R.drawable.success_512);

            publish("order_status", "[{\"order_id\":105,\"order_status\":5,\"driver_id\":7}]");
            // An order_status update for order 105 of driver 7 takes that order's row off the
            // list.
            waitFor(() -> row(105) == null);

            // Watching starts before the publish, so the search that the slot update triggers is
            // recorded.
            Map<String, Request<?>> requests = Phone.watchRequests();
            publish("slot_updated", "[{\"action\":\"update\",\"driver_id\":7}]");
            waitFor(() -> requests.containsKey("search"));

            publish("driver_message_reverse_channel", "[{\"driver_id\":7,\"message\":\"Treci pe la restaurant\"}]");
            // The message both opens its dialog and sends an "api" request; the test waits for the
            // two together.
            waitFor(() -> SecondaryActivity.fm.findFragmentByTag("MesajDialogClient") != null && requests.containsKey("api"));
            AlertDialog message = (AlertDialog) ((DialogFragment) SecondaryActivity.fm.findFragmentByTag("MesajDialogClient")).getDialog();
            TextView text = (TextView) ((ScrollView) shadowOf(message).getView()).getChildAt(0);
            assertEquals("Treci pe la restaurant", text.getText().toString().trim());
        }
    }

    @Test
    public void theServiceSendsThePositionEvery2SecondsWhileTheScreenRuns() throws Exception {
        try (Phone.Session session = Phone.logIn(Phone.DRIVER)) {
            Comun.currentLocation = Phone.fix(46.7705, 23.589);

            waitFor(() -> received("driver_position_channel").size() >= 5);
            // every fifth position also goes to the test channel
            assertEquals(1, received("driver_position_channel_test").size());
            JSONObject position = new JSONArray(received("driver_position_channel").get(0)).getJSONObject(0);
            assertEquals(7, position.getInt("driver_id"));
            // Coordinates go out as strings with six decimals, so 46.7705 becomes "46.770500".
            assertEquals("46.770500", position.getString("driver_latitude"));
            assertEquals("23.589000", position.getString("driver_longitude"));

            session.controller.pause().stop();
            int sent = received("driver_position_channel").size();
            // After the screen stops, 4500 ms would leave room for two more sends at the
            // two-second pace; at most one, already under way, may still arrive.
            Thread.sleep(4500);
            assertTrue(received("driver_position_channel").size() <= sent + 1);
        }
    }

    @Test
    public void loggingOutTellsTheDispatchAndTheServerThenCloses() throws Exception {
        try (Phone.Session session = Phone.logIn(Phone.DRIVER)) {
            // Built while the login is still valid, so the same search, with the same token, can
            // be retried after the logout.
            JSONObject search = new JSONObject().put("driver_phone", Phone.DRIVER).put("driver_token", Comun.tokenSofer)
                    .put("dateFrom", "2000-01-01T04:00:00z").put("dateTo", "2100-01-01T04:00:00z").put("finished", new JSONArray());

            shadowOf(session.activity()).clickMenuItem(android.R.id.home);

            waitFor(() -> received("driver_logout_channel").size() == 1);
            // The logout payload carries only the driver's id, 7.
            assertEquals("[{\"id\":7}]", received("driver_logout_channel").get(0));
            waitFor(() -> {
                try {
                    // Polls until the server answers the old token with "error", which shows that
                    // the logout reached it.
                    return Phone.api("search", search).has("error");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            assertTrue(session.activity().isFinishing());
            assertTrue(shadowOf(session.service).isStoppedBySelf());
        }
    }

    @Test
    public void aWifiChangeLogsTheDriverOut() throws Exception {
        try (Phone.Session session = Phone.logIn(Phone.DRIVER)) {
            // A Wi-Fi supplicant connection change alone logs the driver out and finishes the
            // orders screen.
            Phone.app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));

            waitFor(() -> received("driver_logout_channel").size() == 1);
            assertTrue(session.activity().isFinishing());
        }
    }
}
