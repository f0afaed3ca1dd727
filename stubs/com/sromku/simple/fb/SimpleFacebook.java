/*
 * Stand-in for the Simple Facebook library (a wrapper of the Facebook sign-in service, not
 * rebuilt here): it signs in the account handed to FacebookHolder, answers its profile, and
 * keeps what it publishes; no dialogs are shown.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookHolder;
import com.facebook.Session;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.Arrays;

public class SimpleFacebook {
	private static SimpleFacebook instance;
	private static SimpleFacebookConfiguration configuration;
	private static int invites;
	private Activity activity;

	public static synchronized void initialize(Activity activity) {
		getInstance(activity);
	}

	public static void setConfiguration(SimpleFacebookConfiguration simpleFacebookConfiguration) {
		configuration = simpleFacebookConfiguration;
	}

	public static synchronized SimpleFacebook getInstance(Activity activity) {
		if (instance == null) {
			instance = new SimpleFacebook();
		}
		instance.activity = activity;
		return instance;
	}

	/** Opens the active session with the handed-in account's token, or fails without one. */
	public void login(OnLoginListener onLoginListener) {
		onLoginListener.onThinking();
		FacebookHolder.Account account = FacebookHolder.account();
		if (account == null) {
			onLoginListener.onFail("no Facebook account signed in");
			return;
		}
		Session.openActiveSessionWithAccessToken(activity, AccessToken.createFromExistingAccessToken(
				account.getToken(), null, null, null, FacebookHolder.granted()), null);
		onLoginListener.onLogin();
	}

	/** The signed-in account's profile with the asked properties; null when none is signed in. */
	public void getProfile(Profile.Properties properties, OnProfileListener onProfileListener) {
		FacebookHolder.Account account = FacebookHolder.account();
		onProfileListener.onComplete(account == null || !isOpened() ? null : new Profile(properties, account));
	}

	/** Keeps the feed and answers its post id; null with no open session. */
	public void publish(Feed feed, boolean withDialog, OnPublishListener onPublishListener) {
		onPublishListener.onComplete(isOpened() ? FacebookHolder.post(feed) : null);
	}

	/** Answers the ids it was given, with the invite's request id. */
	public void invite(String[] to, String message, OnInviteListener onInviteListener, String data) {
		if (!isOpened()) {
			onInviteListener.onFail("no open session");
			return;
		}
		onInviteListener.onComplete(to == null ? null : Arrays.asList(to), "invite_" + (++invites));
	}

	/** The stand-in opens no dialogs, so no result is waiting here. */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	private static boolean isOpened() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}
}
