package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.widget.Toast;

public class XinydToastUtil {
	/** Shows msg as a short toast, posted to the activity's UI thread. */
	public static void showMessage(final Activity activity, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
