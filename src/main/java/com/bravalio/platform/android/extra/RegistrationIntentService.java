/*
 * Fetches a GCM registration token for XinydExtra.senderID on the intent service's worker thread.
 * It then posts the token, with the OS type, to Constant.platformURL, sending the request up to
 * three times.
 */
package com.bravalio.platform.android.extra;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {
	public RegistrationIntentService() {
		super(null);
	}

	public RegistrationIntentService(String name) {
		super("gcmtest");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e("xydSDKExtra", "on handle intent");
		// Needs XinydExtra.senderID, which initExtra sets; a token refresh may start this service
		// in a process where it never ran.
		if (TextUtils.isEmpty(XinydExtra.senderID)) {
			XinydExtra.initExtra();
		}
		InstanceID instanceID = InstanceID.getInstance(this);
		try {
			Log.e("xydSDKExtra", "senderid:" + XinydExtra.senderID);
			String token = instanceID.getToken(
					XinydExtra.senderID,
					"GCM", null);

			Log.e("xydSDKExtra", "GCM Registration Token: " + (TextUtils.isEmpty(token) ? "empty" : "received"));
			if (!TextUtils.isEmpty(token)) {
				HashMap<String, String> params = new HashMap<>();
				params.put("reg_id", token);
				params.put("os_type", "android");
				int count = 0;
				int errorCode;
				// retry only while the response carries no error code
				do {
					String res = XinydUtils.makeRequest(Constant.platformURL, params, 65290);
					// optInt gives -1 when error_code is absent or not a number. For example, a
					// response with no code followed by one with code 5 makes two requests and
					// stops, while three responses with no code stop after the third.
					errorCode = (new JSONObject(res)).optInt("error_code", -1);
					if (errorCode == 0) {
						return;
					}
					count++;
				} while (errorCode == -1 && count < 3);
			}
		} catch (Exception e) {
			// A failed request, or a response that is not JSON, ends every attempt at once, since
			// this catch sits outside the loop.
			Log.e("xydSDKExtra", "Exception occured:" + (e == null ? "null" : e.getMessage()));
			e.printStackTrace();
		}
	}
}
