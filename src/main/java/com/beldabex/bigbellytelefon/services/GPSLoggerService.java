/*
 * Runs as a foreground service that keeps a current location fix and publishes it over MQTT every
 * two seconds. Fused location updates reach the callback, which hands the newest fix to
 * onLocationChanged; accepted fixes are posted to the main-thread handler and stored in the shared
 * Comun.currentLocation. A Timer task reads that field, builds a one-element JSON array with
 * writeJSON and sends it through MQTTManager's messenger. The Timer and fused updates stop when
 * SecondaryActivity.isRunning is false or in onDestroy, which also unregisters the GPS-provider
 * listener.
 */
package com.beldabex.bigbellytelefon.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.beldabex.bigbellytelefon.Comun;
import com.beldabex.bigbellytelefon.R;
import com.beldabex.bigbellytelefon.SecondaryActivity;
import com.beldabex.bigbellytelefon.mqtt.MQTTManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSLoggerService extends Service {
	private static final String TAG = "GPSLoggerService";

	private static LocationListener listener;
	private LocationManager mLocationManager;
	/**
	 * Static counter that cycles 0..4 across publishes and selects the extra publish to the test
	 * topic when it is 0.
	 */
	private static int nr_update = 0;

	private final IBinder mBinder = new GPSLoggerLocalBinder();

    /**
     * Fixes whose reported accuracy radius exceeds this many metres are never stored by
     * onLocationChanged.
     */
    private final float minAccuracyMeters = 500.0f;


    private FusedLocationProviderClient mFusedLocationClient;

	private LocationCallback mLocationCallback;

	/**
	 * Bound in onCreate to the looper of the thread running it, so every runOnUiThread post runs
	 * there in order.
	 */
	private Handler handler;
	private Timer timerInfoPozitie;

	private LocationRequest mLocationRequest;






	private void startLoggerService(){
		Log.e(TAG, "GPSLogger pornit" );

		// Needs mLocationRequest and mLocationCallback to be built first; onCreate calls
		// createLocationCallback and createLocationRequest just before this, on the main thread,
		// so results arrive on the main looper.
		mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());

	}

	/**
	 * Stops the Timer, the fused updates and the foreground state only; the service itself and the
	 * GPS-provider listener stay alive until onDestroy.
	 */
	private void shutdownLoggerService(){
		if(timerInfoPozitie != null) timerInfoPozitie.cancel();
		mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		stopForeground(true);

	}


	/**
	 * Asks for high-accuracy fixes about every second, with no fastest-interval or
	 * minimum-distance limit.
	 */
	protected void createLocationRequest(){
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setInterval(1_000L);
		mLocationRequest.setFastestInterval(0L);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setSmallestDisplacement(0.0f);
	}

	private void createLocationCallback(){
		mLocationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);
				final Location currentLocation = locationResult.getLastLocation();
				// Called even for a null fix; onLocationChanged checks for null itself.
				onLocationChanged(currentLocation);


				// Real non-null fixes are stored by onLocationChanged, within minAccuracyMeters only.
				if(currentLocation == null || currentLocation.isFromMockProvider())
					runOnUiThread(() -> {
						// The handler runs posts in order, so for an in-range mock fix this
						// mutates the (0,0) Location that the earlier onLocationChanged post
						// installed.
						Comun.currentLocation.setLatitude(46.815491);
						Comun.currentLocation.setLongitude(23.570311);
					});

			}
		};
	}

	public void onLocationChanged(Location location) {
		// A fix is kept only if it is non-null, reports an accuracy, and that accuracy is at most
		// 500 m; a fix of 600 m, for example, leaves the previous location in place.
		if (location != null && location.hasAccuracy() && location.getAccuracy()<=minAccuracyMeters) {
			runOnUiThread(() -> {
				if(location.isFromMockProvider()){
					Toast.makeText(getApplicationContext(),"GPS fals detectat! Se ignoră locația curentă.", Toast.LENGTH_SHORT).show();

					// A mock fix is replaced by a new Location at 0,0 rather than discarded, so
					// the Timer still publishes.
					Location l = new Location("");
					l.setLatitude(0);
					l.setLongitude(0);

					Comun.currentLocation = l;
				}
				else {

					Comun.currentLocation = location;
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();

		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		createLocationCallback();
		createLocationRequest();

		startLoggerService();

		listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					runOnUiThread(() -> { });
				}
			}

			@Override
			public void onProviderDisabled(String provider) { }

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}
		};
		mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		// Minimum time 0 ms and minimum distance 0 m; this registration lasts until onDestroy
		// removes it.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, listener);



		timerInfoPozitie = new Timer();
		// Start delay ranges from 0 to 1999 ms; at 1234567 ms of wall-clock time it is 567 ms,
		// after which the task repeats every 2000 ms.
		final long delayTimerInfoPozitie = System.currentTimeMillis()%2000;
		Log.e(TAG,"delayTimerInfoPozitie are valoarea "+ delayTimerInfoPozitie);
		timerInfoPozitie.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread. The field is written from the handler thread, so one
				// reading of it gives the latitude, longitude and accuracy of the same fix.
				final Location location = Comun.currentLocation;
				if(location!=null){
					if(!SecondaryActivity.isRunning){
						// Returning here skips this tick; the Timer is cancelled, so no further
						// ticks follow.
						shutdownLoggerService();
						return;
					}
					try {
						// A fix without accuracy publishes nothing and leaves nr_update unchanged.
						if(location.hasAccuracy()){

							JSONArray json = writeJSON(location.getLatitude(), location.getLongitude(), location.getAccuracy());

							// The counter runs 0,1,2,3,4,0 over publishes, so the test topic gets
							// one message for every five on the main topic, about every 10 s while
							// fixes keep coming.
							if (nr_update==0){
								Message msg = Message.obtain();

								msg.what = 1;
								Bundle b = new Bundle();
								b.putString("msg",json.toString());
								b.putString("topic", "driver_position_channel_test");
								msg.setData(b);

								msg.arg1 = 0;
								// The message carries what=1, arg1=0, and a Bundle with the JSON
								// text under "msg" and the topic under "topic".
								MQTTManager.getInstance().getMessenger().send(msg);


							}

							Message msg = Message.obtain();

							msg.what = 1;
							Bundle b = new Bundle();
							b.putString("msg",json.toString());
							b.putString("topic", "driver_position_channel");
							msg.setData(b);

							msg.arg1 = 0;
							MQTTManager.getInstance().getMessenger().send(msg);

							if (nr_update==4) nr_update = 0;
							else nr_update+=1;


						}
					} catch (Exception e) {
						// Any failure, including from MQTTManager or the send, is only logged; if
						// it occurs before the counter update, nr_update stays as it was.
						Log.e(TAG,e.toString());
					}
				}
				else{
					Log.e(TAG,"Locatia este null...");
				}

			}
		},delayTimerInfoPozitie, 2000L);


		String NOTIFICATION_CHANNEL_ID = createNotificationChannel((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));

		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setOngoing(true)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setContentText("Aplicația este pornită.")
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
		// Notification id 502; the channel it uses is created just above.
		startForeground(502, notification);
	}


	private void runOnUiThread(Runnable runnable) {
		// The handler belongs to the thread that ran onCreate, so this is how callbacks and the
		// Timer hand writes of Comun.currentLocation to that one thread.
		handler.post(runnable);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "OnDestroy");

		// The Timer may already have been cancelled by its own task; Timer.cancel has no further
		// effect when called again.
		shutdownLoggerService();
		mLocationManager.removeUpdates(listener);
		mLocationManager = null;

	}


	public class GPSLoggerLocalBinder extends Binder {
		public GPSLoggerService getService() {
			// Hands the running instance to clients in the same process that bind via onBind.
			return GPSLoggerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}


	/**
	 * Builds an array whose only element holds the driver id, formatted coordinates, device-local
	 * timestamp, zero slot and record ids, the unconfirmed-order count from Comun, and a nested
	 * "driver" object with the Comun driver fields.
	 */
	private JSONArray writeJSON(double latitude, double longitude,float accuracy) {

		JSONArray jsonArray=new JSONArray();

		JSONObject json_sofer = new JSONObject();
		JSONObject json_info_sofer = new JSONObject();
		// At least two integer digits and exactly six decimals: 7.5 gives 07.500000, -23.57 gives
		// -23.570000 and 123.4 gives 123.400000.
		DecimalFormat df = new DecimalFormat("00.000000");
		DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols();
		// Forces a dot separator so locales with a decimal comma still produce the same text.
		dfSymbols.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfSymbols);

		String s = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss",System.currentTimeMillis());

		try {
			json_sofer.put("id",Comun.idSofer);
			json_sofer.put("driver_name", Comun.numeSofer );
			json_sofer.put("driver_phone",Comun.telefonSofer);
			json_sofer.put("car_no",Comun.nrInmatriculare);

			json_info_sofer.put("driver_id",Comun.idSofer);
			json_info_sofer.put("driver_latitude", df.format(latitude));
			json_info_sofer.put("driver_longitude", df.format(longitude));
			json_info_sofer.put("driver_date", s);
			json_info_sofer.put("slot_id", 0);
			json_info_sofer.put("id", 0);



			json_info_sofer.put("driver", json_sofer);

			// With org.json, putting a null value removes the name, so these two keys are absent
			// from the output.
			json_info_sofer.put("route_slot_start", null);
			json_info_sofer.put("route_slot_end", null);
			json_info_sofer.put("noOrdersUndeliveryByDriver",Comun.nrComenziNeconfirmate);


			jsonArray.put(0,json_info_sofer);
		} catch (JSONException e) {
			// On a JSON error the array returned is empty, since element 0 is only set after every
			// put succeeds.
			e.printStackTrace();
		}

		return jsonArray;

	}

	private String createNotificationChannel(NotificationManager notificationManager){
		String channelId = "my_service_channelid";
		String channelName = "My Foreground Service";
		NotificationChannel channel = new NotificationChannel(channelId,
				channelName, NotificationManager.IMPORTANCE_HIGH);
		// Importance is lowered to none before the channel is registered, so the channel is
		// created at that level.
		channel.setImportance(NotificationManager.IMPORTANCE_NONE);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		notificationManager.createNotificationChannel(channel);
		return channelId;
	}

}
