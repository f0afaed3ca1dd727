package com.bravalio.platform.android.extra;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Set;

/**
 * Receives push messages, logs each entry, then hands the bundle to XinydExtra for display.
 */
public class MyGcmListenerService extends GcmListenerService {
	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 *             For Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		if (data != null) {
			Set<String> keys = data.keySet();
			for (String key : keys) {
				// getString yields null for non-string values, so those entries log as null.
				String msg = "key:" + key + ",value:" + data.getString(key);
				Log.e("xydSDKExtra", msg);
			}
		}

		XinydExtra.pushNotification(this, data);

		super.onMessageReceived(from, data);
	}
}
