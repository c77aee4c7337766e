/*
 * Logs a seed driver in, then exercises the parts of SecondaryActivity around the order list.
 * These are the history tab and its totals, the dispatch messages, the battery, GPS and unlock
 * handling, the working-day date range, and the work-mode colours. texts builds every adapter row
 * to read one view's text. setLocalTime moves the default time zone so that the local clock shows
 * a chosen time. The tests that change the zone or the stored preferences set them up before or
 * during the session and check them through Phone's helpers.
 */
package com.beldabex.bigbellytelefon;

import static com.beldabex.bigbellytelefon.Phone.text;
import static com.beldabex.bigbellytelefon.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The orders screen around the list: the history tab, the messages, the phone's state. */
@RunWith(RobolectricTestRunner.class)
public class OrdersScreenTest {

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Each row is built fresh with no view to recycle, so every row's text is read, not only
        // the rows on screen.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Rows without this view, such as rows of another layout, are skipped rather than read
            // as null.
            if (row.findViewById(id) != null) {
                texts.add(text(row, id));
            }
        }
        return texts;
    }

    @Test
    public void theHistoryListsTheDaysEndedOrdersAndTotals() throws Exception {
        try (Phone.Session session = Phone.logIn(Phone.DRIVER_HISTORY)) {
            Map<String, Request<?>> requests = Phone.watchRequests();
            // the driver leaves the tab before the server answers, then comes back
            Comun.smartQueue.stop();
            session.activity().getActionBar().setSelectedNavigationItem(2);
            shadowOf(Looper.getMainLooper()).idle();
            session.activity().getActionBar().setSelectedNavigationItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            // Restarting the queue lets the pending search go out, and the wait confirms that it
            // was sent.
            Comun.smartQueue.start();
            waitFor(() -> requests.containsKey("search"));
            // Clearing the record and opening the tab again checks that a fresh search is sent for
            // the history shown below.
            requests.clear();
            session.activity().getActionBar().setSelectedNavigationItem(2);
            waitFor(() -> requests.containsKey("search"));

            View history = session.activity().findViewById(R.id.istoricComenziLayout);
            assertEquals(List.of("Livrat\u0103", "Livrat\u0103", "Nelivrat\u0103"),
                    texts(history.findViewById(R.id.istoricComenziListView), R.id.istoricStatus));
            // Two of the three orders count as delivered.
            assertEquals("Com. livrate: 2 din 3", text(history, R.id.istoricComenziNrComenzi));
            // 55 cash collected, 20 already handed over; tips of the delivered orders only
            assertEquals("Cash de predat: 35.00 lei", text(history, R.id.istoricComenziTotalCashDePredat));
            assertEquals("Card: 80.00 lei", text(history, R.id.istoricComenziTotalCardIncasat));
            assertEquals("Tips: 10.00 lei", text(history, R.id.istoricComenziTotalTipsIncasat));
            assertEquals("Cash predat: 20.00 lei", text(history, R.id.istoricComenziTotalCashPredat));
        }
    }

    @Test
    public void showsTheNewMessagesAndSendsOneToTheDispatch() throws Exception {
        // at an earlier login the phone saw the dispatch's messages up to id 9; the next is 11
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Phone.app());
        settings.edit().putLong("prefLastIdMesaj", 9).commit();
        try (Phone.Session session = Phone.logIn(Phone.DRIVER)) {
            SecondaryActivity orders = session.activity();
            waitFor(() -> orders.findViewById(R.id.numarMesajeNoi).getVisibility() == View.VISIBLE);
            assertEquals("1", text(orders.getWindow().getDecorView(), R.id.numarMesajeNoi));
            // Once the new message is counted, the stored last id moves from 9 to 11.
            assertEquals(11, settings.getLong("prefLastIdMesaj", 0));

            // the button ignores taps within a second of the last one, counted from the phone's boot
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            orders.findViewById(R.id.mesajeButton).performClick();
            waitFor(() -> SecondaryActivity.fm.findFragmentByTag("ListaMesajeDialog") != null);
            View chat = ((DialogFragment) SecondaryActivity.fm.findFragmentByTag("ListaMesajeDialog")).getView();
            List<String> messages = texts(chat.findViewById(R.id.chat_list_view), R.id.message_text);
            assertTrue(messages.toString(), messages.containsAll(List.of("Am \u00een\u021beles.",
                    "Ai o comand\u0103 nou\u0103 pe Memorandumului.", "Preia \u0219i comanda de pe Horea.")));
            // under a dispatch message, its time as the server gives it
            assertEquals("10:41", texts(chat.findViewById(R.id.chat_list_view), R.id.time_text)
                    .get(messages.indexOf("Preia \u0219i comanda de pe Horea.")));

            Map<String, Request<?>> requests = Phone.watchRequests();
            // Opens the input for a message to the dispatch before text is typed into it.
            chat.findViewById(R.id.adauga_mesaj_dispecerat).performClick();
            ((EditText) chat.findViewById(R.id.chat_edit_text)).setText("Am ajuns la client");
            chat.findViewById(R.id.trimite_mesaj).performClick();
            // The message is saved through a "saveDriverMessage" request.
            waitFor(() -> requests.containsKey("saveDriverMessage"));
            // Reads the conversation back from the server with the driver's current token, so the
            // sent text must appear in it.
            String conversation = Phone.post("https://server.example/api", "username=" + Phone.DRIVER
                    + "&password=0000&device_id=1&request=mesaje&param1=7&param2=" + Comun.tokenSofer + "&versiune=2.0.27",
                    "application/x-www-form-urlencoded");
            assertTrue(conversation, conversation.contains("Am ajuns la client"));

            // back closes the list and its fragment
            ((DialogFragment) SecondaryActivity.fm.findFragmentByTag("ListaMesajeDialog")).getDialog().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // After back, the fragment manager no longer holds the list.
            assertNull(SecondaryActivity.fm.findFragmentByTag("ListaMesajeDialog"));
        }
    }

    @Test
    public void theScreenFollowsTheBatteryTheGpsAndTheUnlocking() throws Exception {
        try (Phone.Session session = Phone.logIn(Phone.DRIVER)) {
            SecondaryActivity orders = session.activity();
            // A sticky broadcast reaches receivers registered later too. Level 57 on AC power
            // shows the lic_50 background with the charge overlay.
            Phone.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
            shadowOf(Looper.getMainLooper()).idle();
            ImageView battery = orders.findViewById(R.id.nivel_baterie);
            assertEquals(R.drawable.lic_50, shadowOf(battery.getBackground()).getCreatedFromResId());
            assertEquals(R.drawable.charge, shadowOf(battery.getDrawable()).getCreatedFromResId());

            // Goes through the LocationManager shadow to reach the GPS status listeners that the
            // screen registered.
            ShadowLocationManagerTargetSdk gps = Shadow.extract(Phone.app().getSystemService(LocationManager.class));
            // A GPS_EVENT_STARTED event turns the icon to the searching state.
            gps.getGpsStatusListeners().forEach(listener -> listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED));
            ImageView gpsIcon = orders.findViewById(R.id.status_gps);
            assertEquals(R.drawable.status_gps_searching, shadowOf(gpsIcon.getDrawable()).getCreatedFromResId());

            // Unlocking the screen sends a search whose finished filter is [0,1].
            assertEquals("[0,1]", Phone.unlockScreen().getJSONArray("finished").toString());
        }
    }

    private static void setLocalTime(int hour, int minute) {
        // Minutes since midnight UTC, from 0 to 1439; the seconds are dropped.
        int utc = (int) (System.currentTimeMillis() / 60_000 % 1440);
        // The offset is kept in the range -720 to 719 minutes. For example, at 23:00 UTC (1380)
        // with a target of 03:30 (210), 210 - 1380 + 720 = -450, which floorMod turns into 990,
        // giving 990 - 720 = 270, that is GMT+04:30.
        int offset = Math.floorMod(hour * 60 + minute - utc + 720, 1440) - 720;
        // Builds a custom id such as "GMT+04:30"; the sign comes from the offset and the hours and
        // minutes from its absolute value.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%c%02d:%02d",
                offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    @Test
    public void theOrdersOfTheWorkingDayThatStartsAt4AreAskedFor() throws Exception {
        // The default zone is shared by the whole JVM, so it is saved here and restored in finally
        // for the tests that follow.
        TimeZone zone = TimeZone.getDefault();
        try (Phone.Session session = Phone.logIn(Phone.DRIVER)) {
            setLocalTime(3, 30);
            LocalDate today = LocalDate.now(TimeZone.getDefault().toZoneId());
            JSONObject night = Phone.unlockScreen();
            // At 03:30 the working day began at 04:00 yesterday, so the range runs from yesterday
            // 04:00 to today 04:00, both written with a literal "z".
            assertEquals(today.minusDays(1) + "T04:00:00z", night.getString("dateFrom"));
            assertEquals(today + "T04:00:00z", night.getString("dateTo"));

            setLocalTime(10, 0);
            today = LocalDate.now(TimeZone.getDefault().toZoneId());
            JSONObject day = Phone.unlockScreen();
            // At 10:00 the day began at 04:00 today, so the range runs from today 04:00 to
            // tomorrow 04:00.
            assertEquals(today + "T04:00:00z", day.getString("dateFrom"));
            assertEquals(today.plusDays(1) + "T04:00:00z", day.getString("dateTo"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** An opaque colour's alpha after setAlpha(value), as a ColorDrawable keeps it. */
    private static int alpha(int value) {
        ColorDrawable colour = new ColorDrawable(Color.BLACK);
        colour.setAlpha(value);
        return colour.getAlpha();
    }

    private static int background(SecondaryActivity orders, int id) {
        // Reads the colour directly, which assumes the layout's background is a ColorDrawable.
        return ((ColorDrawable) orders.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void theWorkModeRecoloursTheTabsAndTheLayoutAndIsKept() throws Exception {
        try (Phone.Session session = Phone.logIn(Phone.DRIVER)) {
            SecondaryActivity orders = session.activity();
            Menu menu = shadowOf(orders).getOptionsMenu();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(orders);

            // The first toggle turns the screen black, makes the order list's background alpha 20,
            // and stores prefIsLight as true.
            menu.performIdentifierAction(R.id.mod_lucru, 0);
            assertEquals(Color.BLACK, background(orders, R.id.secondary_layout));
            assertEquals(alpha(20), orders.findViewById(R.id.comenziLayout).getBackground().getAlpha());
            assertTrue(settings.getBoolean("prefIsLight", false));
            orders.getActionBar().setSelectedNavigationItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            MapView map = (MapView) orders.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
            // The map is created after the toggle yet is already black, because MapFragment2 keeps
            // the choice in a static field and applies it when its view is built.
            assertEquals(Color.BLACK, map.getModel().displayModel.getBackgroundColor());
            orders.getActionBar().setSelectedNavigationItem(2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Color.BLACK, background(orders, R.id.istoricComenziLayout));

            // The second toggle turns the layouts white; the history tab, already open, is
            // recoloured without being selected again.
            menu.performIdentifierAction(R.id.mod_lucru, 0);
            assertEquals(Color.WHITE, background(orders, R.id.secondary_layout));
            assertEquals(Color.WHITE, background(orders, R.id.istoricComenziLayout));
            orders.getActionBar().setSelectedNavigationItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            // Back in the light mode, the order list's background alpha becomes 25, and
            // prefIsLight is stored as false.
            assertEquals(alpha(25), orders.findViewById(R.id.comenziLayout).getBackground().getAlpha());
            assertFalse(settings.getBoolean("prefIsLight", true));
        }
    }
}
