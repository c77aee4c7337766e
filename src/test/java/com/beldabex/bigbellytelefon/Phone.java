package com.beldabex.bigbellytelefon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.beldabex.bigbellytelefon.mqtt.MQTTManager;
import com.beldabex.bigbellytelefon.services.GPSLoggerService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: a phone set up as a driver's phone is, the stubs' data, and the
 * steps a driver takes to reach the orders screen.
 */
final class Phone {
    /** Ion Popescu in stubs/seed.json: open orders 101-108, messages. */
    static final String DRIVER = "0740000001";
    /** Maria Ionescu: only ended orders (201-203), for the history. */
    static final String DRIVER_HISTORY = "0740000002";
    static final File WWW = new File("stubs/run/www");

    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Permissions granted, automatic time, 24-hour clock, a SIM, the default SMS role, mobile data. */
    static void setUp() {
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.WRITE_SETTINGS);
        ContentResolver resolver = app.getContentResolver();
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, 1);
        ShadowSettings.set24HourTimeFormat(true);
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setImei("356938035643809");
        shadowOf(tm).setSimSerialNumber("89400123456789012345");
        shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // the phone's SMS service, on subscription 1
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == IBinder.class ? new Binder() : null));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    static File mapFile() {
        return new File(app().getFilesDir(), "romania.map");
    }

    /** The update site's current map, already on the phone. */
    static void putCurrentMap() throws IOException {
        Files.copy(new File(WWW, "harta_out_nou.map").toPath(), mapFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static void setPhoneNumber(String phone) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefTelefon", phone).commit();
    }

    /** The phone loses its connection: from now on the app's requests fail. */
    static void loseConnection() {
        Comun.smartQueue = new RequestQueue(new NoCache(), request -> {
            throw new NoConnectionError();
        });
        Comun.smartQueue.start();
    }

    /** Idles the main looper, where Volley and the app's threads deliver, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the AsyncTasks queued so far have run, then delivers their results. */
    private static void drainAsyncTasks() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        shadowOf(getMainLooper()).idle();
    }

    /** The first mobile-data connection: MainActivity's update and map checks run to their end. */
    static void connectMobileData() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        drainAsyncTasks();
        drainAsyncTasks();
    }

    /** The login screen, on a driver's phone that has the current map and the given number set. */
    static ActivityController<MainActivity> openLogin(String phone) throws IOException {
        setUp();
        putCurrentMap();
        setPhoneNumber(phone);
        ActivityController<MainActivity> login = Robolectric.buildActivity(MainActivity.class).setup();
        connectMobileData();
        return login;
    }

    /** CONECTARE, then the reply: the intent that opens the orders screen, or null. */
    static Intent clickConnect(MainActivity main) {
        main.findViewById(R.id.conectare).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                || main.getFragmentManager().findFragmentByTag("eroare conectare") != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Logs the driver in and opens the orders screen, with the GPS service bound as on a phone. */
    static Session logIn(String phone) throws IOException {
        Intent orders = clickConnect(openLogin(phone).get());
        Application app = app();
        GPSLoggerService service = Robolectric.setupService(GPSLoggerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSLoggerService.class),
                service.onBind(orders));
        Map<String, Request<?>> requests = watchRequests();
        Session session = new Session(Robolectric.buildActivity(SecondaryActivity.class, orders).setup(), service);
        waitFor(() -> requests.containsKey("search") && requests.containsKey("api"));
        return session;
    }

    /** The orders screen of one login; close() ends it as the system would. */
    static final class Session implements AutoCloseable {
        final ActivityController<SecondaryActivity> controller;
        final GPSLoggerService service;

        Session(ActivityController<SecondaryActivity> controller, GPSLoggerService service) {
            this.controller = controller;
            this.service = service;
        }

        SecondaryActivity activity() {
            return controller.get();
        }

        @Override
        public void close() throws Exception {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
            service.onDestroy();
            // lets the MQTT thread close the link before the host resets its loopers for the next test
            CountDownLatch closed = new CountDownLatch(1);
            MQTTManager.getInstance().getMessenger().send(Message.obtain(null, closed::countDown));
            assertTrue(closed.await(30, TimeUnit.SECONDS));
        }
    }

    /** A fix from the phone's location provider, as the GPS service keeps it in Comun.currentLocation. */
    static Location fix(double latitude, double longitude) {
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        return fix;
    }

    /** The list row of an order, as the orders tab's adapter binds it; null when it is not listed. */
    static View row(int orderId) {
        CursorAdapter adapter = SecondaryActivity.comenziDataAdapter;
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor cursor = (Cursor) adapter.getItem(i);
            if (cursor.getInt(cursor.getColumnIndexOrThrow("id_comanda")) == orderId) {
                return adapter.getView(i, null, new ListView(app()));
            }
        }
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The app's requests as they finish from now on, the last one of each route (its URL's end). */
    static Map<String, Request<?>> watchRequests() {
        Map<String, Request<?>> last = new ConcurrentHashMap<>();
        Comun.smartQueue.addRequestFinishedListener(request ->
                last.put(request.getUrl().substring(request.getUrl().lastIndexOf('/') + 1), request));
        return last;
    }

    /** Unlocking the screen, which reloads the orders; returns the request once its reply is listed. */
    static JSONObject unlockScreen() throws Exception {
        Map<String, Request<?>> requests = watchRequests();
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        waitFor(() -> requests.containsKey("search"));
        return new JSONObject(new String(requests.get("search").getBody(), StandardCharsets.UTF_8));
    }

    /** A JSON request to the stub server, as the dispatch or a second device would send it. */
    static JSONObject api(String route, JSONObject body) throws Exception {
        return new JSONObject(post("https://server.example/api/" + route, body.toString(), "application/json"));
    }

    static String post(String url, String body, String type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
