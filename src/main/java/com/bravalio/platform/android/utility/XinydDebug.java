package com.bravalio.platform.android.utility;

import android.util.Log;

/** Debug logging; level 1 is an error, 2 is information, anything else debug. */
public class XinydDebug {
	public static void log(String tag, String msg, int level) {
		if (level == 1) {
			Log.e(tag, msg);
		} else if (level == 2) {
			Log.i(tag, msg);
		} else {
			Log.d(tag, msg);
		}
	}
}
