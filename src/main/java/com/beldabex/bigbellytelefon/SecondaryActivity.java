/*
 * Runs the driver's main screen after login: it connects to the MQTT broker, shows an orders list,
 * a map and an order history as action-bar tabs, and keeps a status strip for GPS, battery and
 * broker connection. Orders and messages are fetched over HTTP on the shared Volley queue, written
 * to local databases and shown through cursor adapters held in public static fields. Broker
 * messages reach onMesajMqttPrimit and are handled on a five-thread pool, where they remove
 * finished orders, refetch the order list or pop up a driver message. Logout (inchideAplicatia)
 * and onDestroy release the same resources, and a timer forces logout between 2:00 and 7:59.
 */
package com.beldabex.bigbellytelefon;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.beldabex.bigbellytelefon.db.ComenziCursorAdapter;
import com.beldabex.bigbellytelefon.db.ComenziDbAdapter;
import com.beldabex.bigbellytelefon.db.MesajeCursorAdapter;
import com.beldabex.bigbellytelefon.db.MesajeDbAdapter;
import com.beldabex.bigbellytelefon.dialogs.ListaMesajeDialog;
import com.beldabex.bigbellytelefon.dialogs.MesajDialog;
import com.beldabex.bigbellytelefon.fragments.ListaComenziFragment;
import com.beldabex.bigbellytelefon.fragments.ListaIstoricComenziFragment;
import com.beldabex.bigbellytelefon.fragments.MapFragment2;
import com.beldabex.bigbellytelefon.httppost.PostVolleyLogoutRequest;
import com.beldabex.bigbellytelefon.httppost.PostVolleyOrdersRequest;
import com.beldabex.bigbellytelefon.httppost.PostVolleyServerRequest;
import com.beldabex.bigbellytelefon.interfaces.DialogCallback;
import com.beldabex.bigbellytelefon.mqtt.MQTTManager;
import com.beldabex.bigbellytelefon.services.GPSLoggerService;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.beldabex.bigbellytelefon.Comun.idSofer;
import static com.beldabex.bigbellytelefon.Comun.isListaMesajeShowing;
import static com.beldabex.bigbellytelefon.Comun.nrComenziNeconfirmate;
import static com.beldabex.bigbellytelefon.Comun.nrInmatriculare;
import static com.beldabex.bigbellytelefon.Comun.numeSofer;
import static com.beldabex.bigbellytelefon.Comun.smartQueue;
import static com.beldabex.bigbellytelefon.Comun.telefonSofer;
import static com.beldabex.bigbellytelefon.Comun.tokenSofer;
import static com.beldabex.bigbellytelefon.fragments.ListaComenziFragment.changeComenziColor;
import static com.beldabex.bigbellytelefon.fragments.ListaIstoricComenziFragment.changeIstoricComenziColor;
import static com.beldabex.bigbellytelefon.fragments.MapFragment2.changeMapColor;

/**
 * Receives broker traffic and connection changes through the DialogCallback.MqttListener methods;
 * the MQTTManager singleton is handed this instance through init(this) in onCreate. Most state is
 * static, so it is shared with other classes and outlives a single instance.
 */
public class SecondaryActivity extends Activity implements DialogCallback.MqttListener {

    /**
     * Each fragment is created once per activity instance. Its SmartTabListener adds and removes
     * that same object on every tab switch instead of building a new one.
     */
    private final Fragment lista_comenzi = new ListaComenziFragment();
    private final Fragment harta = new MapFragment2();
    private final Fragment lista_istoric_comenzi = new ListaIstoricComenziFragment();

    /**
     * Assigned in onCreate before the first performPostOrdersRequest, which calls
     * fm.getFragments() and would fail on a null manager. Dialogs shown from pool threads also go
     * through this field via runOnUiThread.
     */
    public static FragmentManager fm;

    /**
     * Replaced each time the orders are reloaded. Its row count decides whether the one-second
     * list refresh keeps running.
     */
    private static Cursor comenziCursor;
    public static ComenziCursorAdapter comenziDataAdapter;
    protected static ComenziDbAdapter comenzidbHelper;

    /**
     * Still null when the messages adapter is built in onCreate. It is only assigned later, in
     * processServerResponseDataForMesaje, so the messages list starts empty.
     */
    private static Cursor mesajeCursor;
    public static MesajeCursorAdapter mesajeDataAdapter;
    protected static MesajeDbAdapter mesajedbHelper;

    /**
     * Both are read once in onCreate, copied into Comun, and sent with every messages request.
     */
    private String device_id, cod_pin;
    protected static final String TAG = "SecondaryActivity";

    private static RelativeLayout secondaryLayout;
    /**
     * Created in onCreate and released in both teardown paths. Each start() call is guarded by a
     * null check.
     */
    private static MediaPlayer alertaComanda, alertaMesaj;

    private static ImageButton butonMesaje;
    private static TextView numarSatelitiFolositi, numarMesajeNoi;
    public static TextView afisareNumeSofer, afisareNumarInmatriculare;
    private static ImageView statusGPS;

    /**
     * Set true by the first onResume. It goes back to false in the teardown paths, or in onStop
     * while the screen is interactive. While it stays true, onResume skips restarting the GPS
     * service.
     */
    public static boolean isRunning;

    /**
     * Loaded from the "prefIsLight" preference in onCreate and flipped at the end of each
     * changeWorkModeClickEvent.
     */
    private static boolean isLight = true;
    private static Timer timerVerificareProgram;
    /**
     * Five fixed worker threads, created in onCreate and shut down in onDestroy. Broker messages
     * and the rebuild of the messages table run here, off the UI thread.
     */
    private static ThreadPoolExecutor poolExecutor;
    private SharedPreferences settings;
    private MQTTManager mqtt;

    private static MesajDialog mesajDialog;
    private static ListaMesajeDialog listaMesaje;

    private static Intent gps_logger_intent;

    private GPSLoggerService mGPSService;
    /**
     * Set by the ServiceConnection callbacks. It is checked before unbindService so that the two
     * teardown paths do not both unbind.
     */
    private boolean isBound = false;

    /**
     * Holds the last GPS state shown: 0 initial, 1 searching, 2 off, 3 on. Icon and counter
     * updates are skipped when the state would not change.
     */
    private int gps_status_id = 0;

    /**
     * SystemClock.elapsedRealtime() of the last accepted tap on the messages button. A tap within
     * 1000 ms of it is ignored.
     */
    private long lastButonMesajeApasat = 0;


    private ImageView icon_stare_conexiune, nivel_baterie;
    private static SmartGPSStatusListener gpsListener;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread
     * even when posted from a pool worker.
     */
    final Handler timerHandler = new Handler();
    /**
     * Reposts itself every 1000 ms, so it runs until removeCallbacksAndMessages(null) clears it.
     * Every place that posts it first clears the handler, so at most one chain runs at a time.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Forces the orders list to rebind its rows once a second, even when the cursor has
            // not changed.
            comenziDataAdapter.notifyDataSetChanged();
            timerHandler.postDelayed(this, 1000);
        }
    };


    /**
     * Set to null in both teardown paths. The GPS listener checks for null to ignore events that
     * arrive after shutdown.
     */
    private LocationManager mLocationManager = null;

    //la deblocarea ecranului sau la schimbarea conexiunii wifi
    private final BroadcastReceiver mUserPresentAndWifiReceiver = new BroadcastReceiver() {
        // Screen unlock refetches the orders. Any change of the Wi-Fi supplicant connection logs
        // the driver out and closes every activity in the task.
        @Override public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
                try {
                    performPostOrdersRequest();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)){
                Log.e(TAG, "WifiChanged");
                inchideAplicatia();
            }
        }
    };

    /**
     * Setup order matters: the broker connection starts first, then the layout, and fm is set
     * before the first orders request. The order databases are opened after that request is
     * queued; the response handler checks isDatabaseOpen before writing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mqtt = MQTTManager.getInstance();
        mqtt.init(this);
        mqtt.connectOnMqttThread();

        setContentView(R.layout.secondary_activity);

        fm = getFragmentManager();

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        afisareNumeSofer = findViewById(R.id.numeSofer);
        afisareNumarInmatriculare = findViewById(R.id.numarInmatriculare);

        butonMesaje = findViewById(R.id.mesajeButton);
        numarSatelitiFolositi = findViewById(R.id.numar_sateliti_folositi);
        numarMesajeNoi = findViewById(R.id.numarMesajeNoi);

        statusGPS = findViewById(R.id.status_gps);

        butonMesaje.setVisibility(View.VISIBLE);
        // Debounce example: an accepted tap at 5000 ms ignores a tap at 5600 ms (600 is not >
        // 1000) and accepts one at 6100 ms.
        butonMesaje.setOnClickListener(v -> {

            if (SystemClock.elapsedRealtime() - lastButonMesajeApasat > 1000) {
                lastButonMesajeApasat = SystemClock.elapsedRealtime();
                listaMesaje = new ListaMesajeDialog();
                listaMesaje.show(fm, "ListaMesajeDialog");
                // Opening the list hides the new-messages badge and puts the plain icon back, as
                // if the messages were read.
                numarMesajeNoi.setVisibility(View.GONE);
                butonMesaje.setImageResource(R.drawable.mesaje);
            }
        });

        secondaryLayout = findViewById(R.id.secondary_layout);

        // Name and phone come from Comun, padded with spaces, with the phone in brackets.
        afisareNumeSofer.setText(" " + numeSofer + " (" + telefonSofer + ") ");
        afisareNumarInmatriculare.setText(nrInmatriculare);

        ActionBar actionBar = getActionBar();
        // The title reads as the logout label. The home button, enabled further down, leads to
        // inchideAplicatia through onOptionsItemSelected.
        actionBar.setTitle(Html.fromHtml("<big><font color='#00000'><b>DELOGARE</b></font></big>"));
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#707070")));
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Falls back to "0000" when the preference was never written. Comun gets the same value.
        cod_pin = settings.getString("prefCodPin", "0000");
        Comun.cod_pin = cod_pin;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(SecondaryActivity.TELEPHONY_SERVICE);

        device_id = telephonyManager.getImei();
        Comun.device_id = device_id;

        // A JSONException while building the request body is only printed, and the activity
        // carries on with an empty list.
        try {
            this.performPostOrdersRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        comenzidbHelper = new ComenziDbAdapter(getApplicationContext());
        mesajedbHelper = new MesajeDbAdapter(getApplicationContext());

        comenzidbHelper.open();
        mesajedbHelper.open();
        // The clear runs before incarcaComenzi, so the first cursor is read after it.
        comenzidbHelper.stergeToateComenzile();

        comenziCursor = comenzidbHelper.incarcaComenzi();

        // The same check appears in onResume and processOrdersResponseData. The one-second refresh
        // runs only while at least one order is loaded, and clearing first keeps a second chain
        // from starting.
        if (comenziCursor != null && comenziCursor.getCount() > 0) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler.post(timerRunnable);
        } else {
            timerHandler.removeCallbacksAndMessages(null);
        }

        comenziDataAdapter = new ComenziCursorAdapter(this, comenziCursor, 0);
        mesajeDataAdapter = new MesajeCursorAdapter(this, mesajeCursor, 0);

        // Tabs are created as history, list, map but added as list, map, history. The first tab
        // added becomes selected, so the orders fragment is shown first.
        ActionBar.Tab tab_istoric_comenzi = actionBar.newTab();
        ActionBar.Tab tab_lista_comenzi = actionBar.newTab();
        ActionBar.Tab tab_harta = actionBar.newTab();

        tab_lista_comenzi.setText("COMENZI");
        tab_harta.setText("HARTĂ");
        tab_istoric_comenzi.setText("ISTORIC");

        tab_lista_comenzi.setTabListener(new SmartTabListener(lista_comenzi));
        tab_harta.setTabListener(new SmartTabListener(harta));
        tab_istoric_comenzi.setTabListener(new SmartTabListener(lista_istoric_comenzi));

        actionBar.addTab(tab_lista_comenzi);
        actionBar.addTab(tab_harta);
        actionBar.addTab(tab_istoric_comenzi);

        icon_stare_conexiune  = findViewById(R.id.stare_conexiune);
        nivel_baterie = findViewById(R.id.nivel_baterie);

        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        alertaMesaj = MediaPlayer.create(this, R.raw.alerta_mesaj);
        alertaComanda = MediaPlayer.create(this, R.raw.store_door);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Kept so that onResume can stop, start and bind the GPS service with the same intent.
        gps_logger_intent = new Intent(this, GPSLoggerService.class);

        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state as soon
        // as it is registered.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // One receiver serves both screen unlock and Wi-Fi supplicant changes, and is told apart
        // by action in onReceive.
        final IntentFilter mDoubleFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        mDoubleFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        registerReceiver(mUserPresentAndWifiReceiver, mDoubleFilter);

        // The cast holds because newFixedThreadPool returns a ThreadPoolExecutor. The cast is
        // needed for the isShutdown check used in onMesajMqttPrimit.
        poolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);

        mLocationManager = (LocationManager) getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);

        gpsListener = new SmartGPSStatusListener();
        mLocationManager.addGpsStatusListener(gpsListener);

        // Records the time of this messages query in preferences before the messages request at
        // the end of onCreate.
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("prefLastInterogareMesaje", System.currentTimeMillis());
        editor.apply();
        editor.commit();

        isLight = settings.getBoolean("prefIsLight", true);

        // The timer runs on its own thread. It first fires after 10 minutes and then every 10
        // minutes.
        timerVerificareProgram = new Timer();

        // la fiecare 10 minute: aplicatia se inchide intre orele 2 si 7
        timerVerificareProgram.schedule(new TimerTask() {
            @Override
            public void run() {

                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);

                // Hours 2 through 7 close the app. For example, 1:59 gives hour 1 and nothing
                // happens, 2:10 and 7:50 log out, and 8:00 does not. The call goes through
                // runOnUiThread because inchideAplicatia touches views and services.
                if (hour > 1 && hour < 8) {
                    runOnUiThread(() -> inchideAplicatia());
                }
            }
        }, DateUtils.MINUTE_IN_MILLIS * 10, DateUtils.MINUTE_IN_MILLIS * 10);

        performPostMesajeRequest();
    }

    /**
     * Registered on every start. It is unregistered in onStop, only when the screen is interactive
     * and the queue exists, and again in onDestroy.
     */
    @Override protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(firebaseMessageReceiver, new IntentFilter("ComandaFirebase"));
    }

    /**
     * Hides status and navigation bars. On API 30 and later it uses the insets controller and the
     * bars come back briefly on a swipe. On older versions it reapplies the immersive flags each
     * time system UI visibility changes.
     */
    public void UiChangeListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            final WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {

            final View decorView = getWindow().getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                /*
                 * Hide the status and navigation bars again whenever the
                 * system UI visibility changes.
                 */
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                );
            });
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home button is the logout path.
            case android.R.id.home:

                inchideAplicatia();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does not call super, so back never leaves this screen; the driver is told to use the logout
     * button instead.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, "Apăsați pe \"DELOGARE\" din aplicație", Toast.LENGTH_LONG).show();
    }

    /**
     * A stop with the screen interactive counts as leaving the app: pending tagged requests are
     * cancelled and isRunning is cleared, so the next onResume restarts the GPS service. A stop
     * caused by the screen turning off keeps isRunning true, so unlocking the screen does not
     * restart the service.
     */
    @Override protected void onStop() {

        Log.d(TAG, "OnStop SecondaryActivity");

        final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (pm.isInteractive()) {

            isRunning = false;

            if (smartQueue != null) {
                smartQueue.cancelAll("SmartTaxi");
                LocalBroadcastManager.getInstance(this).unregisterReceiver(firebaseMessageReceiver);
            }
        } else {
            Log.d(TAG, "OnStop SecondaryActivity >>>>> pm.isInteractive este false");
        }

        super.onStop();
    }

    /**
     * Logout sequence. It publishes the driver id on the logout topic, queues the HTTP logout,
     * then releases the timer, GPS, databases, service, broker connection, sounds and receivers,
     * and finishes the task. The publish and the logout request come before mqtt.disconnect and
     * cancelAll so that neither is dropped.
     */
    public void inchideAplicatia() {

        isRunning = false;

        // Once cancelled, the Timer cannot be scheduled again. onDestroy cancels it a second time,
        // which has no further effect.
        timerVerificareProgram.cancel();
        timerVerificareProgram.purge();

        // The message is passed to the MQTTManager messenger with what = 1 and arg1 = 0, and the
        // payload and topic are carried in the bundle. With idSofer 42 the payload is [{"id":42}].
        Message msg = Message.obtain();
        msg.what = 1;

        Bundle bundle = new Bundle();
        bundle.putString("msg", "[{\"id\":" + idSofer + "}]");
        bundle.putString("topic", "driver_logout_channel");

        msg.setData(bundle);
        msg.arg1 = 0;

        try {
            MQTTManager.getInstance().getMessenger().send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        performLogoutPostRequest(telefonSofer, tokenSofer);

        // The listener is removed first, and the field is then nulled so that any event already in
        // flight returns early.
        if (mLocationManager != null)
            mLocationManager.removeGpsStatusListener(gpsListener);

        mLocationManager = null;

        timerHandler.removeCallbacksAndMessages(null);

        if (smartQueue != null) {
            smartQueue.cancelAll("SmartTaxi");
        }

        if (null != comenzidbHelper) {
            comenzidbHelper.close();
        }

        if (null != mesajedbHelper) {
            mesajedbHelper.close();
        }

        if (isBound) {
            unbindService(mGPSLoggerServiceConnection);
            isBound = false;
        }

        if (null != mGPSService) {
            mGPSService.stopSelf();
        }

        mqtt.disconnect(false);

        if (alertaComanda != null) {
            alertaComanda.release();
        }
        if (alertaMesaj != null) {
            alertaMesaj.release();
        }

        // Both receivers are in one try block. If the first unregister throws, the second is
        // skipped as well.
        try {
            unregisterReceiver(mBatInfoReceiver);
            unregisterReceiver(mUserPresentAndWifiReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Finishes this activity and those below it in the task with the same affinity. onDestroy
        // then runs the cleanup again, which the null and isBound checks tolerate.
        finishAffinity();
    }

    /**
     * Repeats the logout cleanup without the logout messages. It also drops the local broadcast
     * receiver and shuts the pool down, so it works both after inchideAplicatia and when the
     * system destroys the activity.
     */
    @Override protected void onDestroy() {
        Log.d(TAG, "OnDestroy SecondaryActivity");
        isRunning = false;

        timerVerificareProgram.cancel();
        timerVerificareProgram.purge();

        if (mLocationManager != null)
            mLocationManager.removeGpsStatusListener(gpsListener);

        mLocationManager = null;

        timerHandler.removeCallbacksAndMessages(null);

        if (smartQueue != null) {
            smartQueue.cancelAll("SmartTaxi");
        }

        if (null != comenzidbHelper) {
            comenzidbHelper.close();
        }

        if (null != mesajedbHelper) {
            mesajedbHelper.close();
        }

        if (isBound) {
            unbindService(mGPSLoggerServiceConnection);
            isBound = false;
        }

        if (null != mGPSService)
            mGPSService.stopSelf();

        mqtt.disconnect(false);

        if (alertaComanda != null) {
            alertaComanda.release();
        }
        if (alertaMesaj != null) {
            alertaMesaj.release();
        }

        // After a logout both are already unregistered, and the first call throws.
        try {
            unregisterReceiver(mBatInfoReceiver);
            unregisterReceiver(mUserPresentAndWifiReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firebaseMessageReceiver);
        // Tasks already queued still run after shutdown. onMesajMqttPrimit stops handing in new
        // ones once isShutdown is true.
        poolExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Runs the restart block only when isRunning is false, that is on the first resume or after an
     * interactive onStop. stopService followed by startService forces a fresh service start.
     * bindService with flags 0 does not create the service; it relies on the startService just
     * before it.
     */
    @Override protected void onResume() {
        Log.d(TAG, "OnResume SecondaryActivity");

        if (!isRunning) {
            isRunning = true;

            stopService(gps_logger_intent);
            startService(gps_logger_intent);
            bindService(gps_logger_intent, mGPSLoggerServiceConnection, 0);

            if (comenziCursor != null && comenziCursor.getCount() > 0) {
                timerHandler.removeCallbacksAndMessages(null);
                timerHandler.post(timerRunnable);
            } else {
                timerHandler.removeCallbacksAndMessages(null);
            }

            // The immersive flags are applied once here, and UiChangeListener keeps them in place
            // afterwards.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);

            UiChangeListener();
        }

        super.onResume();
    }

    /**
     * Not calling super means the framework saves no view or fragment state for this activity.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    //Baterie
    private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        // The raw "level" extra is divided by 10 with integer division. For example, 57 gives 5
        // and shows lic_50, 100 gives 10 and shows lic_100, and 9 gives 0, which leaves the
        // background unchanged. The charging overlay shows only while plugged in and while the
        // quotient is below 10.
        @Override
        public void onReceive(Context arg0, Intent intent) {
            int level = intent.getIntExtra("level", 0) / 10;
            final int batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            if (batteryPlugged > 0 && level < 10) {
                nivel_baterie.setImageResource(R.drawable.charge);
            } else {
                nivel_baterie.setImageResource(0);
            }

            switch (level) {
                case 0:
                    break;
                case 1:
                    nivel_baterie.setBackgroundResource(R.drawable.lic_10);
                    break;
                case 2:
                    nivel_baterie.setBackgroundResource(R.drawable.lic_20);
                    break;
                case 3:
                    nivel_baterie.setBackgroundResource(R.drawable.lic_30);
                    break;
                case 4:
                    nivel_baterie.setBackgroundResource(R.drawable.lic_40);
                    break;
                case 5:
                    nivel_baterie.setBackgroundResource(R.drawable.lic_50);
                    break;
                case 6:
                    nivel_baterie.setBackgroundResource(R.drawable.lic_60);
                    break;
                case 7:
                    nivel_baterie.setBackgroundResource(R.drawable.lic_70);
                    break;
                case 8:
                    nivel_baterie.setBackgroundResource(R.drawable.lic_80);
                    break;
                case 9:
                    nivel_baterie.setBackgroundResource(R.drawable.lic_90);
                    break;
                case 10:
                    nivel_baterie.setBackgroundResource(R.drawable.lic_100);
                    break;
            }
        }
    };

    /**
     * Turns GPS status events into the status icon and the count of satellites used in the fix.
     */
    private class SmartGPSStatusListener implements GpsStatus.Listener {

        @Override
        public void onGpsStatusChanged(int event) {

            // Events that arrive after teardown nulled the location manager are ignored.
            if (mLocationManager == null) {
                return;
            }

            switch (event) {
                // The "on" icon is set on every first fix, but the counter is reset to "--" only
                // when the state changes to 3.
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    Log.d(TAG, "GPS Status: first fix");
                    statusGPS.setImageDrawable(getResources().getDrawable(R.drawable.status_gps_on));

                    if (gps_status_id != 3) {
                        gps_status_id = 3;
                        numarSatelitiFolositi.setText("--");
                    }

                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    Log.d(TAG, "GPS Status: started");

                    if (gps_status_id != 1) {
                        gps_status_id = 1;
                        statusGPS.setImageDrawable(getResources().getDrawable(R.drawable.status_gps_searching));
                        numarSatelitiFolositi.setText("--");
                    }
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    Log.d(TAG, "GPS Status: stoped");

                    if (gps_status_id != 2) {
                        gps_status_id = 2;
                        statusGPS.setImageDrawable(getResources().getDrawable(R.drawable.status_gps_off));
                        numarSatelitiFolositi.setText("");
                    }
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

                    // Passing null makes getGpsStatus return a new status object for each
                    // satellite event.
                    GpsStatus status = mLocationManager.getGpsStatus(null);

                    Iterable<GpsSatellite> sats = status.getSatellites();

                    int[] s = getNumarSateliti(sats);

                    // Shows the number of satellites used in the fix; with 9 visible and 3 used,
                    // the counter reads "3". When none are used and the state is 1 (searching),
                    // nothing changes; in any other state it moves to 2 with the off icon and an
                    // empty counter.
                    if ((s[1] > 0)) {
                        if (gps_status_id != 3) {
                            gps_status_id = 3;
                            statusGPS.setImageDrawable(getResources().getDrawable(R.drawable.status_gps_on));
                        }

                        numarSatelitiFolositi.setText(String.valueOf(s[1]));
                    } else {
                        if (gps_status_id != 1) {
                            gps_status_id = 2;
                            statusGPS.setImageDrawable(getResources().getDrawable(R.drawable.status_gps_off));
                            numarSatelitiFolositi.setText("");
                        }
                    }

                    break;
            }
        }

        // intoarce {numar sateliti vazuti, numar sateliti folositi la fix}
        private int[] getNumarSateliti(Iterable<GpsSatellite> sats) {

            // One pass over the iterable counts every satellite, and also those with usedInFix().
            // For example, 9 satellites with 3 in the fix give {9, 3}.
            int satsNo = 0;
            int satsInFix = 0;

            Iterator<GpsSatellite> satI = sats.iterator();

            while (satI.hasNext()) {
                GpsSatellite s = satI.next();
                satsNo++;

                if (s.usedInFix()) {
                    satsInFix++;
                }
            }

            return new int[]{satsNo, satsInFix};
        }
    }

    ///////////////// SERVICIU GPS

    //Conectare la serviciu GPS
    private final ServiceConnection mGPSLoggerServiceConnection = new ServiceConnection() {
        // The cast to the local binder only holds when the service runs in this process. The
        // service reference is then kept for stopSelf during teardown.
        @Override public void onServiceConnected(ComponentName className, IBinder mIBinder) {
            GPSLoggerService.GPSLoggerLocalBinder mGPSLoggerServiceBinder = (GPSLoggerService.GPSLoggerLocalBinder) mIBinder;
            mGPSService = mGPSLoggerServiceBinder.getService();

            isBound = true;
        }

        // Only clears the flag. mGPSService keeps its old reference, so teardown can still call
        // stopSelf on it.
        @Override public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        }
    };

    ///////////////
    //de primit mesaje de la serviciul de notificari FIREBASE

    private final BroadcastReceiver firebaseMessageReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
        }
    };

    //broker
    @Override public void onMesajMqttPrimit(String t, byte[] m) {

        // Messages arriving before onCreate creates the pool, or after onDestroy shuts it down, are
        // dropped.
        if (poolExecutor == null || poolExecutor.isShutdown()) {
            return;
        }

        // The payload bytes are decoded with the platform default charset, which is UTF-8 on
        // Android.
        poolExecutor.execute(() -> {
            String msg = new String(m);
            Log.e(TAG, "Msg primit pe topic " + t + ": " + msg);

            switch (t) {

                // Reads the first element of a JSON array. A status of 5 or 6 removes that order
                // on the UI thread whatever its driver; for example, status 5 with order_id 77
                // removes order 77. Any other status triggers a refetch only when driver_id equals
                // idSofer. A missing field throws and is printed.
                case "order_status":
                    try {
                        JSONObject obj = (JSONObject) new JSONArray(msg).get(0);

                        if (obj.getInt("order_status") >= 5 && obj.getInt("order_status") < 7) {

                            final int orderId = obj.getInt("order_id");
                            runOnUiThread(() -> stergeComandaCuRefresh(orderId));
                        } else if (obj.getInt("driver_id") == idSofer) {
                            try {
                                performPostOrdersRequest();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                // Only messages whose driver_id matches idSofer are handled. The message list is
                // refetched, a popup without a reply button is shown unless the list dialog is
                // already open, and the message sound plays.
                case "driver_message_reverse_channel":

                    try {
                        JSONObject obj = (JSONObject) new JSONArray(msg).get(0);

                        if (idSofer == obj.getInt("driver_id")) {
                            String mesaj_continut = obj.getString("message");
                            performPostMesajeRequest();

                            if (!isListaMesajeShowing) {
                                mesajDialog = new MesajDialog();

                                Bundle args = new Bundle();
                                args.putString("title", "Mesaj de la BigBelly");
                                args.putString("continut_mesaj", mesaj_continut);
                                args.putString("tip_mesaj", "mesaj");
                                args.putString("id_mesaj", "0");
                                args.putString("showRaspunde", "false");
                                mesajDialog.setArguments(args);

                                // The dialog is built on the pool thread but shown on the UI
                                // thread through the static fm.
                                runOnUiThread(() -> mesajDialog.show(fm, "MesajDialogClient"));
                            }

                            if (alertaMesaj != null) {
                                alertaMesaj.start();
                            }
                        }
                        // Both the try and the catch end with break, so this case never falls
                        // through into slot_updated.
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }

                // "store" and "update" carry driver_id, while "change_slot" carries both the old
                // and the new driver. For example, a change_slot from 42 to 57 refetches on both
                // drivers' phones. Any other action leaves both ids at 0, so it matches only when
                // idSofer is 0.
                case "slot_updated":

                    try {

                        JSONObject obj = (JSONObject) new JSONArray(msg).get(0);

                        String action = obj.getString("action");

                        int driver_id_edit = 0;
                        int driver_id_newSlot = 0;

                        if (action.equals("store") || action.equals("update")) {
                            driver_id_edit = obj.getInt("driver_id");
                        } else if (action.equals("change_slot")) {
                            driver_id_edit = obj.getInt("current_driver_id");
                            driver_id_newSlot = obj.getInt("new_driver_id");

                        }

                        if (idSofer == driver_id_edit || idSofer == driver_id_newSlot) {
                            try {
                                try {
                                    performPostOrdersRequest();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (alertaComanda != null) {
                                    alertaComanda.start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        });
    }

    /**
     * Static, so it can be called without an instance; here it runs on the UI thread. It acts only
     * when the database is open and orders are loaded. It deletes the order, reloads the cursor,
     * stores the new row count in nrComenziNeconfirmate and swaps the cursor into the adapter.
     */
    public static void stergeComandaCuRefresh(int idComandaDeSters) {

        if (comenzidbHelper != null && comenzidbHelper.isDatabaseOpen() && comenziCursor != null &&
                comenziCursor.getCount() > 0) {

            comenzidbHelper.stergeComanda(idComandaDeSters);
            comenziCursor = comenzidbHelper.incarcaComenzi();
            nrComenziNeconfirmate = comenziCursor.getCount();

            comenziDataAdapter.changeCursor(comenziCursor);
            comenziDataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The status can arrive off the UI thread, so the icon swap is posted to it.
     */
    @Override public void onPahoStatusChanged(boolean online) {
        runOnUiThread(() -> {
            if (online) {
                icon_stare_conexiune.setImageResource(R.drawable.success_512);
            } else {
                icon_stare_conexiune.setImageResource(R.drawable.error_512);
            }
        });
    }

    /**
     * Closes every open dialog, then asks the server for this driver's orders with finished set to
     * [0, 1] in the current working day. The response goes through VolleyOrdersRequestListener to
     * processOrdersResponseData. When fm returns no fragment list, no request is sent.
     */
    private void performPostOrdersRequest() throws JSONException {

        Response.ErrorListener errorListener = error -> Log.e(TAG, "Eroare volley: " + error.getMessage());

        List<Fragment> fragmentList = fm.getFragments();

        if (null != fragmentList) {
            for (Fragment frg : fragmentList) {
                if (frg instanceof DialogFragment) {
                    ((DialogFragment) frg).dismiss();
                }
            }

            JSONArray orderStatusArr = new JSONArray();
            orderStatusArr.put(0);
            orderStatusArr.put(1);

            long currentTime = System.currentTimeMillis();
            String orderDateFrom, orderDateTo;

            // The "H" pattern gives the hour from 0 to 23, without padding.
            int currentHour = Integer.parseInt((String) DateFormat.format("H", currentTime));

            // ziua de lucru incepe la ora 4
            if (currentHour >= 4) {

                orderDateFrom = (String) DateFormat.format("yyyy-MM-dd", currentTime);
                orderDateTo = (String) DateFormat.format("yyyy-MM-dd", (currentTime + DateUtils.DAY_IN_MILLIS));
            } else {

                currentTime -= DateUtils.HOUR_IN_MILLIS * 24;
                orderDateFrom = (String) DateFormat.format("yyyy-MM-dd", currentTime);

                currentTime += DateUtils.HOUR_IN_MILLIS * 24;
                orderDateTo = (String) DateFormat.format("yyyy-MM-dd", currentTime);
            }

            // The same time suffix, with a lowercase z, is appended to both dates as plain text.
            orderDateFrom += "T04:00:00z";
            orderDateTo += "T04:00:00z";

            JSONObject requestBody = new JSONObject();
            requestBody.put("dateFrom", orderDateFrom);
            requestBody.put("dateTo", orderDateTo);
            requestBody.put("route", "search");
            requestBody.put("driver_phone", telefonSofer);
            requestBody.put("driver_token", tokenSofer);
            requestBody.put("finished", orderStatusArr);

            PostVolleyOrdersRequest request = new PostVolleyOrdersRequest(new VolleyOrdersRequestListener(), errorListener, requestBody);
            // The shared tag lets onStop and the teardown paths cancel this request with
            // cancelAll.
            request.setTag("SmartTaxi");

            if (smartQueue != null) {
                smartQueue.add(request);
            }
        }
    }

    /**
     * Asks the server for the conversation with the dispatch; processServerResponseDataForMesaje
     * fills the list and the new-messages badge from the reply.
     */
    private void performPostMesajeRequest() {

        Response.ErrorListener errorListener = error -> Log.e(TAG, "Eroare volley: " + error.getMessage());

        // The constructor arguments are positional, and the version sent is "2.0." followed by
        // MainActivity.APP_VERSION. The reply string is handed to
        // processServerResponseDataForMesaje.
        PostVolleyServerRequest request = new PostVolleyServerRequest(this::processServerResponseDataForMesaje, errorListener,
                telefonSofer, cod_pin, device_id, "mesaje", String.valueOf(idSofer), tokenSofer, "2.0." + MainActivity.APP_VERSION);
        request.setTag("SmartTaxi");

        if (smartQueue != null) {
            smartQueue.add(request);
        }
    }

    /**
     * Forwards the Volley reply to processOrdersResponseData.
     */
    private final class VolleyOrdersRequestListener implements Response.Listener<JSONObject> {
        @Override public void onResponse(JSONObject jsonObj) {
            processOrdersResponseData(jsonObj);
        }
    }

    /**
     * Replaces all local orders with the server's "data" array. For each order it builds one
     * address line and the amount to collect, then stores the row, reloads the cursor and
     * refreshes the list on the UI thread. A missing field in any order throws and jumps to the
     * catch, which leaves the orders inserted so far in the database without reloading the cursor.
     */
    public void processOrdersResponseData(JSONObject jsonResponse) {
        try {

            Log.e(TAG, "processOrdersResponseData" + jsonResponse.toString());

            JSONArray orderArr = jsonResponse.getJSONArray("data");

            String order_start, order_total_de_plata, client_name = "", client_phone = "", order_localities = "", order_gps, order_mention = "";
            int order_no, slot_id, order_source, order_packets, order_id, order_payment_methode_id, estimated_time, order_status;
            double order_total, order_partial;

            if (comenzidbHelper != null && comenzidbHelper.isDatabaseOpen()) {
                comenzidbHelper.stergeToateComenzile();
            }

            // Set to the array length before insertion, so it counts orders received, not rows
            // written.
            nrComenziNeconfirmate = orderArr.length();

            for (int i = 0; i < orderArr.length(); i++) {
                JSONObject orderObj = (JSONObject) orderArr.get(i);

                order_start = orderObj.getString("order_start");

                order_no = orderObj.getInt("order_no");
                slot_id = orderObj.getInt("slot_id");
                estimated_time = orderObj.getInt("estimated_time");

                client_name = orderObj.getString("client_name");

                String localitateAdresaClient = orderObj.getString("locality_name");
                // Localities whose lowercase name starts with "cluj" get no prefix. Any other
                // gives, for example, "Town - Street 12 bl. B2 ap. 3 " for a town, street, number,
                // block and flat.
                boolean isCluj = localitateAdresaClient.toLowerCase().startsWith("cluj");

                if (!isCluj) {
                    order_localities += localitateAdresaClient + " - ";
                }

                if (!orderObj.getString("street_name").isEmpty()) {
                    order_localities += orderObj.getString("street_name") + " ";
                }

                if (!orderObj.getString("address_no").isEmpty()) {
                    order_localities += orderObj.getString("address_no") + " ";
                }

                if (!orderObj.getString("address_block").isEmpty()) {
                    order_localities += "bl. " + orderObj.getString("address_block") + " ";
                }

                if (!orderObj.getString("address_section").isEmpty()) {
                    order_localities += "sc. " + orderObj.getString("address_section") + " ";
                }

                if (!orderObj.getString("address_flat").isEmpty()) {
                    order_localities += "ap. " + orderObj.getString("address_flat") + " ";
                }

                if (!orderObj.getString("address_level").isEmpty()) {
                    order_localities += "et." + orderObj.getString("address_level") + " ";
                }

                // The literal text "null" counts as no mention. With a mention, the address is
                // trimmed and becomes "Street 12; ring twice ", and the mention is also kept on
                // its own.
                if (orderObj.has("address_mention") && !orderObj.getString("address_mention").isEmpty() &&
                        !orderObj.getString("address_mention").equals("null")) {
                    order_localities = order_localities.trim() + "; " + orderObj.getString("address_mention") + " ";

                    order_mention = orderObj.getString("address_mention");
                }

                client_phone = orderObj.getString("order_phone");

                order_gps = orderObj.getString("address_latitude") + "," + orderObj.getString("address_longitude");

                order_total = orderObj.getDouble("order_total");
                order_partial = orderObj.getDouble("order_partial");

                // With a partial payment, the rest is due: 50.00 − 20.00 gives "30.00". With no
                // partial payment, online orders owe "0.00", and any other method owes the full
                // total; 45.5 gives "45.50". Locale.ENGLISH keeps the decimal point a dot.
                if (order_partial > 0) {
                    order_total_de_plata = String.format(Locale.ENGLISH, "%.2f", (order_total - order_partial));
                } else {
                    order_total_de_plata = "0.00";

                    if (!orderObj.getString("payment_method_name").equalsIgnoreCase("online")) {
                        order_total_de_plata = String.format(Locale.ENGLISH, "%.2f", (order_total - order_partial));
                    }
                }

                order_payment_methode_id = orderObj.getInt("payment_method_id");

                order_source = orderObj.getInt("order_source");

                order_packets = orderObj.getInt("order_packets");

                double order_tip = orderObj.getDouble("order_tip");

                order_id = orderObj.getInt("order_id");

                order_status = orderObj.getInt("order_status");

                if (comenzidbHelper != null && comenzidbHelper.isDatabaseOpen()) {
                    comenzidbHelper.addComanda(order_start, order_no, client_name, order_localities, order_mention,
                            order_gps, client_phone, order_total_de_plata, order_payment_methode_id, order_source,
                            order_packets, order_id, slot_id, estimated_time, order_tip, order_status);
                }

                // These two build up with += inside the loop, so they are reset after each order.
                // The other per-order values are overwritten on each pass.
                order_localities = "";
                order_mention = "";
            }

            if (comenzidbHelper != null && comenzidbHelper.isDatabaseOpen()) {
                comenziCursor = comenzidbHelper.incarcaComenzi();
            }

            // The adapter is only touched on the UI thread. The handler calls between the two
            // posts are allowed from any thread, because the handler is bound to the main looper.
            runOnUiThread(() -> comenziDataAdapter.changeCursor(comenziCursor));

            if (comenziCursor != null && comenziCursor.getCount() > 0) {
                timerHandler.removeCallbacksAndMessages(null);
                timerHandler.post(timerRunnable);
            } else {
                timerHandler.removeCallbacksAndMessages(null);
            }

            runOnUiThread(() -> comenziDataAdapter.notifyDataSetChanged());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // dubleaza apostrofurile ca valoarea sa ramana un singur literal SQL
    private static String escapeSql(String value) {
        // Example: it's becomes it''s, so the value stays inside one quoted SQL literal.
        return value.replace("'", "''");
    }

    /**
     * Runs on the pool. It empties the messages table and rebuilds it from a JSON array of day
     * groups: "a" holds the date, and "b" holds messages with id "c", text "d", type "e" and
     * status "f". Both levels are walked from last to first, and each message adds a tuple such as
     * ('1', '15', 'text', '0'), . Every tuple ends with ", ", including the last, and the string
     * goes to addMesaje unchanged.
     */
    public void processServerResponseDataForMesaje(String str) {
        poolExecutor.execute(() -> {
            mesajedbHelper.stergeMesajele();

            if (str != null && !str.isEmpty()) {

                try {
                    // Today's date in "dd.MM.yyyy" form, compared with each group's "a" to decide
                    // whether a date separator row is added.
                    String valoare_curenta_data = "", valoare_curenta_data_mesaj_nou = (String) DateFormat.format("dd.MM.yyyy", System.currentTimeMillis());

                    StringBuilder mesajeBuilder = new StringBuilder();

                    JSONArray jsonArr = new JSONArray(str);

                    for (int i = jsonArr.length() - 1; i > -1; i--) {

                        JSONObject jsonMain = jsonArr.getJSONObject(i);

                        valoare_curenta_data = jsonMain.getString("a");

                        JSONArray jsonSub = jsonMain.getJSONArray("b");

                        for (int j = jsonSub.length() - 1; j > -1; j--) {

                            JSONObject jsonDate = jsonSub.getJSONObject(j);

                            String idMesaj = jsonDate.getString("c"), valoare_mesaj = jsonDate.getString("d"),
                                    valoare_tip_mesaj = jsonDate.getString("e"), valoare_status_mesaj = jsonDate.getString("f");

                            // An empty status is stored as "0".
                            if (valoare_status_mesaj.isEmpty()) {
                                valoare_status_mesaj = "0";
                            }

                            mesajeBuilder.append("('").append(escapeSql(valoare_tip_mesaj)).append("', '").append(escapeSql(idMesaj)).append("', '")
                                    .append(escapeSql(valoare_mesaj)).append("', '").append(escapeSql(valoare_status_mesaj)).append("'), ");
                        }

                        // separator cu data pentru zilele anterioare
                        if (!valoare_curenta_data.equals(valoare_curenta_data_mesaj_nou)) {
                            // The separator is a row of type '2' with id '0' whose text is the
                            // group's date, written after that group's messages. Groups dated
                            // today get none.
                            mesajeBuilder.append("('2', '0', '").append(escapeSql(valoare_curenta_data)).append("', '0'), ");
                        }
                    }
                    if (mesajedbHelper.isDatabaseOpen()) {
                        mesajedbHelper.addMesaje(mesajeBuilder.toString());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "A crapat in processServerResponseDataForMesaje: " + e.getMessage());
                }
            }

            // The cursor is reloaded even when the reply was empty or failed to parse, so the list
            // shows the table as it was left after the clear.
            if (mesajedbHelper.isDatabaseOpen()) {
                mesajeCursor = mesajedbHelper.incarcaMesajele();
                // Positions the new cursor on its first row before it is passed to the adapter.
                mesajeCursor.moveToFirst();

                // The cursor swap and refresh go through the UI thread because this runs on the
                // pool.
                runOnUiThread(() -> mesajeDataAdapter.changeCursor(mesajeCursor));

                runOnUiThread(() -> mesajeDataAdapter.notifyDataSetChanged());

                // Counted on the pool thread from the database and preferences, then captured for
                // the badge update on the UI thread.
                final long numar_mesaje = mesajedbHelper.getNumarMesajeNoi(settings);
                Log.w(TAG, "Sunt " + numar_mesaje + " mesaje noi.");

                runOnUiThread(() -> {
                    butonMesaje.setVisibility(View.VISIBLE);

                    // A count of 1 to 9 shows that digit, and 10 or more shows "9+"; for example,
                    // 12 gives "9+". A count of zero hides the badge and shows the plain icon.
                    if (numar_mesaje > 0 && numar_mesaje < 10) {
                        numarMesajeNoi.setText("" + numar_mesaje);
                        numarMesajeNoi.setVisibility(View.VISIBLE);
                        butonMesaje.setImageResource(R.drawable.mesaje_noi);
                    } else if (numar_mesaje >= 10) {
                        numarMesajeNoi.setText("9+");
                        butonMesaje.setImageResource(R.drawable.mesaje_noi);
                        numarMesajeNoi.setVisibility(View.VISIBLE);
                    } else {
                        butonMesaje.setImageResource(R.drawable.mesaje);
                        numarMesajeNoi.setVisibility(View.GONE);
                    }

                });
            }
        });
    }

    ////////////////////

    public void changeWorkModeClickEvent(MenuItem item) {
        setTheme(!isLight ? R.style.SmartTaxi : R.style.SmartTaxiDark);

        changeComenziColor(isLight);
        changeMapColor(isLight);
        changeIstoricComenziColor(isLight);
        changeActivityColor();

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("prefIsLight", isLight);
        editor.apply();
        editor.commit();

        isLight = !isLight;
    }

    private void performLogoutPostRequest(String... params) {

        Response.ErrorListener errorListener = error -> Log.e(TAG, "Eroare volley: " + error.getMessage());

        // The response listener is null, so only failures are handled, by logging. The phone and
        // token are passed through in the order given.
        PostVolleyLogoutRequest request = new PostVolleyLogoutRequest(null, errorListener, params);
        // Left untagged, so the cancelAll("SmartTaxi") that follows in inchideAplicatia does not drop it.

        smartQueue.add(request);
    }

    /**
     * Shows its fragment in the container while its tab is selected. A Bundle put on the tab as
     * its tag becomes the fragment's arguments.
     */
    private static class SmartTabListener implements ActionBar.TabListener {

        private final Fragment fragment;

        SmartTabListener(Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The transaction comes from the action bar, which commits it after this callback returns.
         * The fragment is added to fragment_container.
         */
        @Override public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (tab.getTag() instanceof Bundle) {
                fragment.setArguments((Bundle) tab.getTag());
            }
            ft.add(R.id.fragment_container, fragment);
        }

        /**
         * Removing the fragment on unselect keeps only one tab's fragment in the container. The
         * same object is added back when its tab is selected again.
         */
        @Override public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.remove(fragment);
        }

        /**
         * Reselecting the current tab leaves the container as it is.
         */
        @Override public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * With isLight true the background is black, and with false it is white.
     * changeWorkModeClickEvent calls this before it flips the flag.
     */
    private static void changeActivityColor() {

        if (secondaryLayout != null) {
            secondaryLayout.setBackgroundColor(isLight ? Color.BLACK : Color.WHITE);
        }
    }
}
