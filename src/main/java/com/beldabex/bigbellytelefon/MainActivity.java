/*
 * Runs the login screen of a driver app. It checks device settings and runtime permissions, then
 * sends the driver's phone number, stored password and device identifiers to the server, and opens
 * SecondaryActivity when the reply is a JSON object. On the first mobile-data connection, a
 * broadcast receiver starts two background jobs. The first downloads an APK, which is installed
 * only if its signers match this package. The second compares a remote checksum line with the MD5
 * of the local map file and downloads the map again when they differ or the local hash is empty.
 * The flags are_permisiuni, harta_ok and mobile_on are shared by these callbacks and gate the
 * login click, and login results are kept in the static fields of Comun for later screens.
 */
package com.beldabex.bigbellytelefon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.beldabex.bigbellytelefon.dialogs.OKDialog;
import com.beldabex.bigbellytelefon.dialogs.WaitDialog;
import com.beldabex.bigbellytelefon.dialogs.WriteSettingsOKDialog;
import com.beldabex.bigbellytelefon.httppost.PostVolleyLoginRequest;
import com.beldabex.bigbellytelefon.httppost.VolleyOkHttp3Stack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that owns the login button, the update download, and the map checksum and
 * download tasks. All of them report back through the fields below.
 */
public class MainActivity extends Activity {
    /**
     * Request code for the system dialog that asks the user to change location settings, started
     * from the settings check at the end of onCreate.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    private static final String TAG = "MainActivity";
    /**
     * Used twice: shown on screen as "v. 2.0.27" and sent to the server as the version string
     * "2.0.27".
     */
    static final int APP_VERSION = 27;
    /**
     * Request code given to the Google Play services error dialog when the services are missing or
     * too old.
     */
    final int RQS_GooglePlayServices = 0;
    private PowerManager pm;
    private SharedPreferences settings;
    private Button conectare;
    private Button setari;
    private Button inchide;
    private TextView gps;
    private TextView gsm_3g;
    private WaitDialog asteapta;
    private FragmentManager fm;
    /**
     * Makes the receiver's work run only once per activity instance. It is set before the
     * downloads start and reset to false in onCreate.
     */
    private boolean mobile_on = false;
    /**
     * Becomes true only when Dexter reports that every requested permission is granted. The login
     * click sets it back to false on API 29+ if background location is not granted.
     */
    private boolean are_permisiuni = false;
    /**
     * Stays false until the checksum task finds the local map current, or the map download
     * finishes without error. The login click refuses to connect while it is false.
     */
    private boolean harta_ok = false;
    /**
     * Created by the receiver before DownloadUpdateTask is executed. The task's onPreExecute shows
     * it, so it must exist before execute is called.
     */
    private ProgressDialog dialogCheckUpdate;
    /**
     * Created in DownloadChecksumTask.onPostExecute just before DownloadHartaTask runs, because
     * that task's onPreExecute and onProgressUpdate use it.
     */
    private ProgressDialog dialogDescarcareHarta;
    /**
     * Listens for CONNECTIVITY_ACTION. On the first broadcast that finds an active mobile network,
     * it starts the update and checksum jobs, removes itself and enables the login button.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // Wi-Fi or no active network does nothing here. Only a mobile network, seen while
            // mobile_on is still false, starts the jobs.
            if (!mobile_on && (networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {   //networkInfo not null check for preventing null pointer Exception
                mobile_on = true;
                Log.d("Netowk Available ", "Datele mobile sunt disponibile!");
                // The map lives in internal app storage. The same path is hashed here and handed
                // to the checksum task, which may replace the file.
                String locatie_harta = getFilesDir() + "/romania.map";
                dialogCheckUpdate = new ProgressDialog(MainActivity.this);
                dialogCheckUpdate.setMessage("Se descarc\u0103 ultimele actualiz\u0103ri pentru aplica\u0163ie ...");
                dialogCheckUpdate.setIndeterminate(true);
                dialogCheckUpdate.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialogCheckUpdate.setCancelable(false);
                dialogCheckUpdate.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                // Any APK left from an earlier run is deleted first, so the download always writes
                // a fresh file at this path.
                String locatie_fisier = getExternalFilesDir("/").getAbsolutePath() + "/update_bigbelly.apk";
                File fileToDelete = new File(locatie_fisier);
                if (fileToDelete.exists()) {
                    fileToDelete.delete();
                }
                // AsyncTask.execute runs tasks one after another on a single background thread.
                // The checksum task therefore starts only after the APK download ends.
                DownloadUpdateTask downloadUpdateTask = new DownloadUpdateTask();
                downloadUpdateTask.execute("https://app2.updates.example/bbtel28.apk", locatie_fisier);    //apelez downlaod task
                Log.d(TAG, "Local checksum este: " + fileToMD5(locatie_harta));
                // Arguments are the checksum URL, the local map path and the local MD5. The MD5 is
                // empty when the map file is missing or unreadable, and the task then forces a map
                // download.
                new DownloadChecksumTask().execute("https://app2.updates.example/checksum_nou", locatie_harta, fileToMD5(locatie_harta));

                try {
                    // Removing the receiver here means later connectivity changes are ignored.
                    // onDestroy's own unregister call then throws, and that exception is swallowed
                    // there.
                    unregisterReceiver(this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Enables the button even if the location mode check disabled it. The click
                // handler does the remaining checks.
                conectare.setEnabled(true);
                conectare.getBackground().setColorFilter(null);
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fm = getFragmentManager();
        pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));

        // Permissions needed for calls, SMS, the call log, storage and location. Background
        // location and foreground service are added only on API 29 and above.
        final List<String> permiteRequiredList = new ArrayList<>();
        permiteRequiredList.add(Manifest.permission.READ_PHONE_STATE);
        permiteRequiredList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permiteRequiredList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permiteRequiredList.add(Manifest.permission.CALL_PHONE);
        permiteRequiredList.add(Manifest.permission.READ_CALL_LOG);
        permiteRequiredList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permiteRequiredList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permiteRequiredList.add(Manifest.permission.SEND_SMS);
        if (Build.VERSION.SDK_INT > 28) {
            permiteRequiredList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            permiteRequiredList.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        String[] permisiuni_Necesare = permiteRequiredList.toArray(new String[0]);

        // Dexter asks for the permissions asynchronously. Its listener may run after onCreate has
        // finished.
        Dexter.withContext(MainActivity.this).withPermissions(permisiuni_Necesare)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        // If any permission is refused, are_permisiuni stays false and the login
                        // click shows the permissions dialog. The write-settings check is made
                        // only after a full grant.
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            are_permisiuni = true;
                            // Guard for a callback that arrives before findViewById has assigned
                            // the button further down in onCreate.
                            if (conectare != null) {
                                conectare.setEnabled(true);
                                conectare.getBackground().setColorFilter(null);
                            }
                            checkSystemWritePermission();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // Continues straight to the system prompt without showing a custom
                        // explanation first.
                        permissionToken.continuePermissionRequest();
                    }
                })
                .check();

        // Shared Volley queue backed by OkHttp. performLoginPostRequest adds to it, so it must be
        // created before the login button can be used.
        Comun.smartQueue = Volley.newRequestQueue(getApplicationContext(), new VolleyOkHttp3Stack());

        //iau ultima locatie cunoscuta
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // Asynchronous. Comun.currentLocation is left unchanged when the provider has no last
        // location.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, location -> {
            // Got last known location. In some rare situations this can be null.
            if (location != null) {
                Comun.currentLocation = location;
            }
        });


        // Clears the driver, car and order data in Comun, so values from an earlier session never
        // reach the login or later screens.
        mobile_on = false;
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        Comun.idSofer = 0;
        Comun.idMasina = 0;
        Comun.idSoferMasina = 0;
        Comun.nrInmatriculare = "";
        Comun.numeSofer = "";
        Comun.isListaMesajeShowing = false;
        Comun.currentOrderUniqueid = "";
        Comun.bitmapAvatarSofer = null;

        boolean isModAvionActive;
        isModAvionActive = android.provider.Settings.Global.getInt(getApplicationContext().getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        boolean isTimeAutoSynced = android.provider.Settings.Global.getInt(getApplicationContext().getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        boolean isTimeZoneAutoSynced = android.provider.Settings.Global.getInt(getApplicationContext().getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) == 1;
        boolean ora24h = android.text.format.DateFormat.is24HourFormat(this);
        // Checks if user enabled Data Saver on Settings
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean isDataSaverDisabled;
        isDataSaverDisabled = manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED;

        // Only the first failing condition gets a dialog, in this order: airplane mode, automatic
        // time, automatic time zone, 24-hour format, Data Saver. Setup continues in every case,
        // and the user is asked to restart the app.
        if (isModAvionActive) {
            OKDialog mesaj = new OKDialog();
            Bundle argumente = new Bundle();
            argumente.putString("title", "MODUL AVION ESTE ACTIV");
            argumente.putString("message", "   Dezactiva\u021bi MODUL AVION \u0219i reporni\u021bi aplica\u021bia BigBelly.");
            mesaj.setArguments(argumente);
            if (!isDestroyed()) {
                mesaj.show(fm, "lipsa indicativ");
            }
        } else if (!isTimeAutoSynced) {
            OKDialog mesaj = new OKDialog();
            Bundle argumente = new Bundle();
            argumente.putString("title", "ORA NU ESTE SINCRONIZAT\u0102");
            argumente.putString("message", "   Activa\u021bi \"Dat\u0103 \u0219i or\u0103 automate\" din set\u0103rile telefonului \u0219i reporni\u021bi aplica\u021bia BigBelly.");
            mesaj.setArguments(argumente);
            if (!isDestroyed()) {
                mesaj.show(fm, "lipsa indicativ");
            }
        } else if (!isTimeZoneAutoSynced) {
            OKDialog mesaj = new OKDialog();
            Bundle argumente = new Bundle();
            argumente.putString("title", "ORA NU ESTE SINCRONIZAT\u0102");
            argumente.putString("message", "   Activa\u021bi \"Fus orar automat\" din set\u0103rile telefonului \u0219i reporni\u021bi aplica\u021bia BigBelly.");
            mesaj.setArguments(argumente);
            if (!isDestroyed()) {
                mesaj.show(fm, "lipsa autotimezone");
            }
        } else if (!ora24h) {
            OKDialog mesaj = new OKDialog();
            Bundle argumente = new Bundle();
            argumente.putString("title", "FORMATUL OREI ESTE INCORECT");
            argumente.putString("message", "   Activa\u021bi \"Utilizare format de 24 de ore\" din set\u0103rile telefonului \u0219i reporni\u021bi aplica\u021bia BigBelly.");
            mesaj.setArguments(argumente);
            if (!isDestroyed()) {
                mesaj.show(fm, "lipsa format24hActiv");
            }
        } else if (!isDataSaverDisabled) {
            OKDialog mesaj = new OKDialog();
            Bundle argumente = new Bundle();
            argumente.putString("title", "ECONOMIZOR DE DATE ACTIV");
            argumente.putString("message", "Dezactiva\u021bi economizorul de date \u0219i reporni\u021bi aplica\u021bia BigBelly.");
            mesaj.setArguments(argumente);
            if (!isDestroyed()) {
                mesaj.show(fm, "economizor date pornit");
            }
        }

        // The title is given as HTML, so the font and bold markup are rendered in the action bar.
        getActionBar().setTitle(Html.fromHtml("<big><font color='#000000'><b>\u015eofer BigBelly</b></font></big>"));
        setContentView(R.layout.autentificare_layout);
        // bypass file system
        try {
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        gps = findViewById(R.id.text_gps);
        gsm_3g = findViewById(R.id.text_gsm_3g);
        conectare = findViewById(R.id.conectare);
        setari = findViewById(R.id.setari);
        inchide = findViewById(R.id.inchide);
        TextView versiuneAplicatie = findViewById(R.id.versiuneAplicatie);
        // For example, APP_VERSION 27 gives the label "v. 2.0.27".
        String versiune = "v. 2.0." + APP_VERSION;
        versiuneAplicatie.setText(versiune);

        try {
            // Only high-accuracy mode gets the OK icon. Any other mode shows the error icon and
            // disables the button. A missing setting is only logged and leaves the icons as they
            // are.
            int locationMode = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                gps.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ok_icon, 0);
                conectare.getBackground().setColorFilter(null);
            } else {
                gps.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.delete_icon, 0);
                conectare.setEnabled(false);
                conectare.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.DARKEN);
            }
        } catch (Settings.SettingNotFoundException ex) {
            ex.printStackTrace();
        }

        // Declared final because the login click lambda below reads the IMEI and SIM serial
        // through it.
        @SuppressLint("HardwareIds") final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The icon is only ever set to OK here. Otherwise the layout's default stays.
        if (tm.getDataState() != TelephonyManager.DATA_DISCONNECTED) { // poate fi DATA_CONNECTING, DATA_DISCONNECTED, DATA_CONNECTED, DATA_SUSPENDED
            gsm_3g.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ok_icon, 0);
        }

        // Each tap runs the checks in order and stops at the first that fails: default SMS role,
        // phone number, permissions, map ready, battery optimization. Only when all pass is the
        // login request sent.
        conectare.setOnClickListener(v -> {
            // onCreate stores 123456 in this preference when no password is stored yet.
            final String parola = settings.getString("prefParola", "123456");
            Comun.telefonSofer = settings.getString("prefTelefon", "");

            boolean is_app_sms = true;
            // is_app_sms starts true, so on API 28 and below the role check never blocks login.
            if (Build.VERSION.SDK_INT > 28) {
                try {
                    // If no default SMS package is set, the null result throws here. The exception
                    // is caught and the flag stays true.
                    is_app_sms = Telephony.Sms.getDefaultSmsPackage(getApplicationContext()).equals(getPackageName());
                } catch (Exception ex) {
                    // ignora. Default ii true. Ca sa nu mai intre in if sa ceara permisiunile

                }
            }
            if (Build.VERSION.SDK_INT > 28 && !is_app_sms) {
                Toast.makeText(getApplicationContext(), "Aplica\u021bia prestabilit\u0103 pentru SMS nu este setat\u0103 corect.", Toast.LENGTH_LONG).show();
                // Asks the system to make this app the SMS role holder, with request code 12. This
                // tap stops here, and the user must tap again afterwards.
                startActivityForResult(getApplicationContext().getSystemService(RoleManager.class).createRequestRoleIntent("android.app.role.SMS"), 12);
                return;
            }

            final String imei = tm.getImei();
            Comun.device_id = imei;
            @SuppressLint("HardwareIds") final String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            String simSerialNumber = tm.getSimSerialNumber();
            if (simSerialNumber != null) {
                // Keeps only the first 19 characters of the SIM serial before it is sent.
                simSerialNumber = simSerialNumber.substring(0, 19);
            }
            if (Build.VERSION.SDK_INT > 28) {
                // Background location can be revoked on its own after the initial grant, so it is
                // checked again on every tap.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    are_permisiuni = false;
                }
            }
            // A phone number must be saved in settings before anything else is checked.
            if ((Comun.telefonSofer == null) || (Comun.telefonSofer.isEmpty())) {
                OKDialog lipsaNumarTelefon = new OKDialog();
                Bundle argumente = new Bundle();
                argumente.putString("title", "Aten\u0163ionare");
                argumente.putString("message", "Nu a\u0163i setat num\u0103rul de telefon. Intra\u0163i la set\u0103ri \u015fi trece\u0163i num\u0103rul dumneavoastr\u0103 de telefon.");
                lipsaNumarTelefon.setArguments(argumente);
                if (!isDestroyed()) {
                    lipsaNumarTelefon.show(fm, "lipsa nrInmatriculare");
                }
            } else {
                if (!are_permisiuni) {
                    OKDialog permisiuni = new OKDialog();
                    Bundle argumente = new Bundle();
                    argumente.putString("title", "Aten\u0163ionare");
                    argumente.putString("message", "Aplica\u021bia nu a primit permisiunile necesare. Ap\u0103sa\u021bi \"Permite\u021bi\" c\u00e2nd v\u0103 sunt cerute.");
                    permisiuni.setArguments(argumente);
                    if (!isDestroyed()) {
                        permisiuni.show(fm, "lipsa permisiuni");
                    }
                } else if (!harta_ok) {
                    OKDialog harta = new OKDialog();
                    Bundle argumente = new Bundle();
                    argumente.putString("title", "Aten\u0163ionare");
                    argumente.putString("message", "Harta nu a fost desc\u0103rcat\u0103 integral. V\u0103 rug\u0103m s\u0103 \u00eenchide\u021bi aplica\u021bia \u0219i s\u0103 o redeschide\u021bi.");
                    harta.setArguments(argumente);
                    if (!isDestroyed()) {
                        harta.show(fm, "lipsa harta");
                    }
                } else if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Intent intent1 = new Intent();
                    intent1.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent1.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent1);
                } else {
                    // Disabling the button blocks repeated taps while the request is pending. Only
                    // the failure branch of processServerResponseData enables it again.
                    conectare.setEnabled(false);
                    conectare.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.DARKEN);
                    asteapta = new WaitDialog();
                    Bundle argumente = new Bundle();
                    argumente.putString("mesaj", "Se realizeaz\u0103 conexiunea cu serverul ...");
                    asteapta.setArguments(argumente);
                    if (!isDestroyed()) {
                        asteapta.show(fm, "Wait_Dialog");
                    }
                    // A fresh OkHttpClient is kept in Comun for later code. The login itself goes
                    // through smartQueue.
                    Comun.client = new OkHttpClient();
                    // The parameter order is phone, password, version string, IMEI, SIM serial and
                    // Android ID. PostVolleyLoginRequest receives them in this order.
                    performLoginPostRequest(Comun.telefonSofer, parola, "2.0." + APP_VERSION, imei, simSerialNumber, android_id);
                }
            }
        });

        // The method reference works because showSetari takes the clicked View.
        setari.setOnClickListener(this::showSetari);

        inchide.setOnClickListener(v -> {
            // Finishes this activity and every activity below it in the same task, which is the
            // only exit because Back is overridden.
            finishAffinity();
        });

        // In airplane mode no receiver is registered. No update or map download happens, and
        // harta_ok stays false, so login keeps asking for a restart.
        if (!isModAvionActive) {
            registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // Reading with the default and writing the value back keeps an existing password
        // unchanged, and stores the default only when none exists.
        SharedPreferences.Editor editor = settings.edit(); //folosit pentru a seta o nouă valoare în Preferinţe
        editor.putString("prefParola", settings.getString("prefParola", "123456"));
        editor.apply();

        // The button always ends onCreate disabled, whatever the location check did. It is enabled
        // later by a full Dexter grant or by the first mobile-data broadcast.
        conectare.setEnabled(false);
        conectare.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.DARKEN);
        // verificare daca este instalat google play services
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Requires at least the given Play services version. Any result other than SUCCESS leads
        // to the error dialog below.
        int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext(), 261700000);
        if (result == ConnectionResult.SUCCESS) {
            // aici e partea de get location enabled automat
            LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L).setMaxUpdates(1).build();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            // Asks the settings client to always offer the change dialog when a resolution is
            // possible.
            builder.setAlwaysShow(true);
            final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this)
                    .checkLocationSettings(builder.build());
            // getResult throws ApiException when the settings are not satisfied. Only
            // RESOLUTION_REQUIRED is acted on, by showing the system dialog, and other status
            // codes are silently ignored.
            task.addOnCompleteListener(task1 -> {
                try {
                    task1.getResult(ApiException.class);
                } catch (final ApiException ex) {
                    switch (ex.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                final ResolvableApiException resolvableApiException = (ResolvableApiException) ex;
                                resolvableApiException.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                            } catch (final IntentSender.SendIntentException | ClassCastException sendEx) {
                                //ignora
                            }
                            break;
                    }
                }
            });
        } else {                  // nu are google play services installat
            // Play services' own dialog, which explains the missing or outdated services.
            Dialog dialog = googleAPI.getErrorDialog(this, result, RQS_GooglePlayServices);
            dialog.show();
        }
    } //onCreate

    /**
     * Sends the login request through the shared queue. The reply goes to
     * processServerResponseData; a network or server error is handled there as a refused login.
     */
    private void performLoginPostRequest(String... params) {
        // On success the reply string goes to processServerResponseData. On error an empty string
        // goes there instead; it does not start with "{", so the failure dialog is shown.
        Response.Listener<String> listener = new VolleyRequestListener();
        Response.ErrorListener errorListener = error -> {
            Log.e(TAG, "Eroare volley: " + error.getMessage());
            processServerResponseData("");
        };

        PostVolleyLoginRequest postVolleyRequest = new PostVolleyLoginRequest(listener, errorListener, params);
        // The tag lets the queue cancel these requests as a group with cancelAll.
        postVolleyRequest.setTag("SmartTaxi");
        Comun.smartQueue.add(postVolleyRequest);
    }

    /**
     * Stores no instance state, so a recreated activity starts again from onCreate's defaults.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Already removed after the first mobile-data connection, or never registered in
            // airplane mode; unregisterReceiver then throws.
            unregisterReceiver(networkChangeReceiver);
        } catch (Exception ex) {
            //ignora
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive full screen: status and navigation bars are hidden, and the layout is drawn as
        // if they were absent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE);
        UiChangeListener();
    }

    /**
     * When the system shows the bars again, the listener clears SYSTEM_UI_FLAG_FULLSCREEN from the
     * visibility value, and the same flags are reapplied.
     */
    public void UiChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener
                (visibility -> {
                    // A zero result means the status bar has become visible.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                View.SYSTEM_UI_FLAG_IMMERSIVE);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back never closes this screen; it only shows a hint to use the close button.
        Toast.makeText(this, "Folosi\u0163i butonul \u00ceNCHIDE pentru a ie\u015fi din aplica\u0163ie", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Opens the next screen after a successful login. This activity stays in the stack.
     */
    private void showFereastraComenzi() {
        Intent myIntent = new Intent(this, SecondaryActivity.class);
        startActivity(myIntent);
    }

    /**
     * A reply that starts with "{" counts as a successful login, and anything else, including the
     * empty string from the Volley error listener, counts as a failure. For example, "  {...}  "
     * is trimmed and parsed, while an empty reply or an HTML error page shows the error dialog.
     */
    public void processServerResponseData(final String jsonData) {
        final String json = jsonData.trim();
        Log.e(TAG, "Raspunsul la autentificare a fost primit");

        if (json.startsWith("{")) {     //cazul in care parola este ok

            // A reply of just "{" skips parsing, yet still dismisses the wait dialog and opens the
            // next screen.
            if (!(json.substring(1)).isEmpty()) {   // e true cand json.substring(1).isEmpty() == false;
                try {
                    final JSONObject mJsonObj = new JSONObject(json);
                    Comun.idSofer = mJsonObj.getInt("id");
                    // A missing car_id becomes -1, which selects the fixed no-car label below
                    // instead of reading car_no.
                    Comun.idMasina = mJsonObj.optInt("car_id", -1);
                    Comun.numeSofer = mJsonObj.getString("driver_first_name") + " " + mJsonObj.getString("driver_last_name");
                    Comun.tokenSofer = mJsonObj.getString("driver_token");
                    if (Comun.idMasina >= 0) {
                        Comun.nrInmatriculare = mJsonObj.getString("car_no");
                    } else {
                        Comun.nrInmatriculare = "F\u0102R\u0102 MA\u0218IN\u0102";
                    }
                } catch (JSONException ex) {
                    // On a parse error, fields set before the failing key keep their new values,
                    // the others keep the reset values from onCreate, and the next screen still
                    // opens.
                    ex.printStackTrace();
                }
            }
            // asteapta is the wait dialog created by the login click, which is the only path that
            // sends the request leading here.
            if (!isDestroyed()) {
                asteapta.dismiss();
            }
            showFereastraComenzi();
        } else {
            if (!isDestroyed()) {
                asteapta.dismiss();
            }
            OKDialog dialog = new OKDialog();
            Bundle argumente = new Bundle();
            argumente.putString("title", "Eroare");
            argumente.putString("message", "Nu s-a putut realiza conectarea la server. Verifica\u0163i dac\u0103 datele de conectare sunt introduse corect");
            dialog.setArguments(argumente);
            if (!isDestroyed()) {
                dialog.show(fm, "eroare conectare");
            }
            // Only this branch enables the button again, so the driver can retry.
            conectare.setEnabled(true);
            conectare.getBackground().setColorFilter(null);
        }
    }

    /**
     * Returns the MD5 of the file as 32 lowercase hex characters, or an empty string on any
     * failure, such as a missing file. The caller treats the empty string as "no usable local
     * map".
     */
    private static String fileToMD5(String filePath) {
        InputStream inputStream = null; // evitam scurgere de resurse
        try {
            inputStream = Files.newInputStream(Paths.get(filePath));
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // read returns -1 at end of file, which ends the loop. A zero-length read adds nothing
            // to the digest.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            return convertHashToString(md5Bytes);
        } catch (Exception ex) {
            return "";
        } finally {
            // The stream is closed in finally, so it is released on the error path as well.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Each byte becomes two hex digits. 0x0A gives 10 + 256 = 266, "10a", then "0a". The byte -1
     * masks to 255, plus 256 is 511, "1ff", then "ff".
     */
    private static String convertHashToString(byte[] md5Bytes) {
        StringBuilder returnVal = new StringBuilder();
        for (byte b : md5Bytes) {
            returnVal.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return returnVal.toString();
    }

    /**
     * Called only after a full permission grant. If the app cannot write system settings, it shows
     * a dialog, and that dialog class handles sending the user to the system screen.
     */
    private void checkSystemWritePermission() {
        boolean retVal = Settings.System.canWrite(this);
        Log.d(TAG, "Can Write Settings: " + retVal);
        if (!retVal) {
            WriteSettingsOKDialog permisiuni = new WriteSettingsOKDialog();
            Bundle argumente = new Bundle();
            argumente.putString("title", "PERMISIUNE NECESAR\u0102");
            argumente.putString("message", "Aplica\u021bia BigBelly are nevoie s\u0103 modifice set\u0103rile telefonului." +
                    " Selecta\u021bi \"DA\" \u00een ferestra urm\u0103toare \u0219i ap\u0103sa\u021bi butonul de \u00eentoarcere (primul din st\u00e2nga jos) ca s\u0103 reveni\u021bi la aplica\u021bie. Dac\u0103 este deja setat pe \"DA\" muta\u021bi-l pe \"NU\" \u0219i \u00eenapoi pe \"DA\".");
            permisiuni.setArguments(argumente);
            if (!isDestroyed()) {
                permisiuni.show(fm, "lipsa write settings");
            }
        }
    }

    /**
     * Takes a View so it can serve as the settings button's click listener.
     */
    private void showSetari(View view) {
        Intent myIntent = new Intent(getApplicationContext(), SetariActivity.class);
        startActivity(myIntent);
    }

    /**
     * Accepts the downloaded APK only if it can be parsed, has this app's package name, and is
     * signed by exactly the same set of signers as the installed package. Any exception gives
     * false.
     */
    @SuppressWarnings("deprecation")
    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo archive = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            // A parse failure, another package name or a missing signature list rejects the file
            // before the installed package is read.
            if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Comparing as sets ignores order and duplicates. Signers {A, B} match an installed
            // {B, A}, but {A} does not match {A, B}.
            return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Forwards a successful Volley reply to processServerResponseData on the main thread.
     */
    private final class VolleyRequestListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            processServerResponseData(response);
        }
    }

    /**
     * Downloads the update APK from sUrl[0] to sUrl[1] while showing dialogCheckUpdate. After a
     * successful download it verifies the signers and starts the system package installer.
     */
    private class DownloadUpdateTask extends AsyncTask<String, Integer, String> {  //in 1 pun link ul de unde downloadez in celalt pun calea unde vreau sa o salvez
        private WakeLock mWakeLock;
        /**
         * Output path, kept so that onPostExecute can verify and install the same file.
         */
        private String fisier;

        public DownloadUpdateTask() {
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                fisier = sUrl[1];
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return "Nu exist\u0103 actualiz\u0103ri pentru aplica\u0163ie";
                }
                // Is -1 when the server sends no length; progress is then not published and the
                // dialog stays indeterminate.
                int fileLength = connection.getContentLength();  // this will be useful to display download percentage       may -1
                // download the file
                input = connection.getInputStream();
                output = Files.newOutputStream(Paths.get(fisier));

                byte[] data = new byte[4096];   //4096
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        return null;
                    }
                    // total is a long, so total * 100 cannot overflow. For example, 2048 of 4096
                    // bytes gives 2048 * 100 / 4096 = 50 percent.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {  // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception ex) {
                return ex.toString();
            } finally {
                // Output and input are closed before the connection is dropped. The same finally
                // block runs on success, error and cancel.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ex) {
                    //ignora
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user presses the power button during download
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            mWakeLock.acquire();
            if (!isDestroyed()) {
                dialogCheckUpdate.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            dialogCheckUpdate.setIndeterminate(false);
            dialogCheckUpdate.setMax(100);
            dialogCheckUpdate.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            if (!isDestroyed()) {
                dialogCheckUpdate.dismiss();
            }

            if (result == null) {
                File file = new File(fisier);
                // A file that fails the signer check is deleted, and the installer is never
                // started.
                if (!isSignedLikeThisApp(fisier)) {
                    if (file.exists()) {
                        file.delete();
                    }
                    Toast.makeText(MainActivity.this, "Actualizarea nu a putut fi verificat\u0103.", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(MainActivity.this, "Actualizarea a fost desc\u0103rcat\u0103 cu succes.", Toast.LENGTH_SHORT).show();
                //instaleaza automat actualizare

                file.setReadable(true, false);
                // One Intent is built for both branches below.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT > 28) {
                    // On API 29+, if this app may not install packages, the user is sent to that
                    // setting with request code 1234. No install happens on this run.
                    boolean isAllowed = getPackageManager().canRequestPackageInstalls();
                    if (!isAllowed) {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))), 1234);
                    } else {
                        // The content URI's authority is the package name plus ".provider", which
                        // must match a FileProvider entry declared for this app. The grant flags
                        // let the installer read it.
                        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    startActivity(intent);
                    // The process ends right after the installer is launched.
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Downloads the map file from sUrl[0] to sUrl[1] with dialogDescarcareHarta showing progress.
     * Its result decides harta_ok.
     */
    private class DownloadHartaTask extends AsyncTask<String, Integer, String> {

        private PowerManager.WakeLock mWakeLock;

        public DownloadHartaTask() {
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            HttpURLConnection connection = null;
            OutputStream output = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    // This text, or an exception's text, is shown in the error toast by
                    // onPostExecute.
                    return "Server returned HTTP error";
                }
                int fileLength = connection.getContentLength();  // this will be useful to display download percentage
                                                                 // might be -1: server did not report the length
                // download the file
                input = connection.getInputStream();
                // The target is the map path that was deleted just before this task started, so a
                // failed download leaves a partial file or none.
                output = Files.newOutputStream(Paths.get(sUrl[1]));
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {  // only if total length is known
                        // Same percentage rule as the update task: the value is published only
                        // when the server reported a length.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception ex) {
                return ex.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ex) {
                    //ignora
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user presses the power button during download
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            mWakeLock.acquire();
            if (!isDestroyed()) {
                dialogDescarcareHarta.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            dialogDescarcareHarta.setIndeterminate(false);
            dialogDescarcareHarta.setMax(100);
            dialogDescarcareHarta.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            if (!isDestroyed()) {
                dialogDescarcareHarta.dismiss();
            }
            if (result != null) {
                Toast.makeText(MainActivity.this, "Eroare descarcare: " + result, Toast.LENGTH_LONG).show();
            } else {          // result == null
                Toast.makeText(MainActivity.this, "Harta a fost desc\u0103rcat\u0103 cu succes.", Toast.LENGTH_SHORT).show();
            }
            // Only a complete download makes the map usable; after an error the login asks for a
            // restart, which downloads the map again.
            harta_ok = result == null;
        }
    }

    /**
     * Fetches a one-line remote checksum, sUrl[0], and compares it with the local map's MD5,
     * sUrl[2]. It either marks the map ready or starts DownloadHartaTask for the path in sUrl[1].
     */
    private class DownloadChecksumTask extends AsyncTask<String, Integer, String> {  //parametri: link checksum, calea hartii locale, checksum local
        /**
         * Stored in doInBackground so that onPostExecute, on the main thread, can delete and
         * re-download this path.
         */
        private String locatie_harta;
        private String local_checksum;
        private WakeLock mWakeLock;

        public DownloadChecksumTask() {

        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                URL fisier = new URL(sUrl[0]);
                locatie_harta = sUrl[1];
                local_checksum = sUrl[2];
                String remote_checksum;
                // Only the first line is read. An empty response makes readLine return null, which
                // is handled the same way as a network failure.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(fisier.openStream()))) {
                    remote_checksum = in.readLine();
                }
                // Returns the first line of the remote file. Returns null on any URL or I/O failure,
                // which onPostExecute treats as "no remote checksum".
                return remote_checksum;

            } catch (MalformedURLException me) {
                Log.d(TAG, "MalformExceptionError " + me.getMessage());
                return null;
            } catch (IOException ioe) {
                Log.d(TAG, "IOException " + ioe.getMessage());
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user presses the power button during download
            // Held until onPostExecute releases it.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected void onPostExecute(String remote_checksum) {
            mWakeLock.release();
            Log.d(TAG, "Remote checksum este: " + remote_checksum);
            // A download is needed if the local hash is empty, or the remote value is present,
            // non-empty and different. With local "" it always downloads. With local "abc" and
            // remote null or "abc", the existing map is kept.
            if (local_checksum.isEmpty() || ((remote_checksum != null) && (!remote_checksum.isEmpty()) && (!remote_checksum.equals(local_checksum)))) {
                //trebuie sa stergi fisierul local si sa descarci si downloadezi mapa.
                File fileToDelete = new File(locatie_harta);
                if (fileToDelete.exists()) {
                    fileToDelete.delete();
                }
                // The dialog must exist before execute, because DownloadHartaTask shows and
                // updates it.
                dialogDescarcareHarta = new ProgressDialog(MainActivity.this);
                dialogDescarcareHarta.setMessage("Se descarc\u0103 harta...");
                dialogDescarcareHarta.setIndeterminate(true);
                dialogDescarcareHarta.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialogDescarcareHarta.setCancelable(false);
                dialogDescarcareHarta.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                DownloadHartaTask downloadTask = new DownloadHartaTask();
                downloadTask.execute("https://app2.updates.example/harta_out_nou.map", locatie_harta);
            } else {
                // A failed checksum fetch still accepts the existing local map.
                harta_ok = true;
            }
        }
    }
}  //MainActivity
