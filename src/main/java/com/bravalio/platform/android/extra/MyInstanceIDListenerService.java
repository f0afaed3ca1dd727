/*
 * Starts RegistrationIntentService whenever the instance ID token is refreshed, so a new token is
 * fetched and sent to the platform server.
 */
package com.bravalio.platform.android.extra;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
	@Override
	public void onTokenRefresh() {
		Log.e("xydSDKExtra", "token refreshed");
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
		super.onTokenRefresh();
	}
}
