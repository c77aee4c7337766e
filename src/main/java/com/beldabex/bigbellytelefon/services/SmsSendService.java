/*
 * Service that declares no work of its own; onBind returns null, so no client can bind to it.
 */
package com.beldabex.bigbellytelefon.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SmsSendService extends Service {
	public SmsSendService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
