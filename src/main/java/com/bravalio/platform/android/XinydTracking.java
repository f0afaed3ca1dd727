/*
 * Sends user events to the ad-events logger. Each public method passes an event name, a value and
 * a uid to track. track creates the shared Constant.fbAppEventsLogger from Constant.activity the
 * first time it is needed and reuses it after that.
 */
package com.bravalio.platform.android;

import android.os.Bundle;

import com.bravalio.platform.android.model.XinydUser;
import com.facebook.AppEventsLogger;

/**
 * Hands the user's registration, login and invites to the ad-events logger.
 */
public class XinydTracking {
	public static void registerTracking(XinydUser user) {
		track("register", 1, user.getUserId());
	}

	public static void loginTracking(XinydUser user) {
		track("login", 1, user.getUserId());
	}

	/** count: how many friends were invited. */
	public static void inviteTracking(String uid, String count) {
		// For example, "3" is logged with the value 3.0; a count that isn't a number throws
		// NumberFormatException.
		track("invite", Double.parseDouble(count), uid);
	}

	private static void track(String event, double value, String uid) {
		if (Constant.fbAppEventsLogger == null) {
			Constant.fbAppEventsLogger = AppEventsLogger.newLogger(Constant.activity);
		}
		Bundle parameters = new Bundle();
		parameters.putString("uid", uid);
		Constant.fbAppEventsLogger.logEvent(event, value, parameters);
	}
}
