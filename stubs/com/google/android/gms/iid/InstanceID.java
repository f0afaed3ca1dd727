/*
 * Stand-in for Google Play services' instance ID (Google's push service, not served): a token
 * per sender and scope for this app, made once and kept in the app's preferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final Context context;

	private InstanceID(Context context) {
		this.context = context.getApplicationContext();
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (TextUtils.isEmpty(authorizedEntity)) {
			throw new IOException("MISSING_SENDER");
		}
		synchronized (InstanceID.class) {
			SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
			String key = authorizedEntity + "|" + scope;
			String token = prefs.getString(key, null);
			if (token == null) {
				token = context.getPackageName() + ":" + UUID.randomUUID();
				prefs.edit().putString(key, token).commit();
			}
			return token;
		}
	}
}
