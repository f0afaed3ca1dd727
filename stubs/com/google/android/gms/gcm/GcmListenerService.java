/*
 * Stand-in for Google Play services' GCM message listener (Google's push service, not served):
 * each intent the service is started with is one message; its "from" and the rest of its extras
 * go to onMessageReceived, one message after another, off the main thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle data = intent == null || intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
					String from = data.getString("from");
					data.remove("from");
					onMessageReceived(from, data);
				} finally {
					stopSelf(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
