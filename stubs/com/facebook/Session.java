/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt here): the active
 * session holds the access token it was opened with; the account and its permissions come from
 * FacebookHolder.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class Session {
	private static Session activeSession;

	private String accessToken;
	private SessionState state;

	private Session(String accessToken) {
		this.accessToken = accessToken;
		this.state = SessionState.OPENED;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** A request for more read permissions, answered through its callback. */
	public static class NewPermissionsRequest {
		private final List<String> permissions;
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Opens a session with the token and makes it the active one. */
	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken, StatusCallback callback) {
		Session session = new Session(accessToken.getToken());
		setActiveSession(session);
		if (callback != null) {
			callback.call(session, session.state, null);
		}
		return session;
	}

	public synchronized boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	public synchronized void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
	}

	/** The account grants the permissions; the session gets the account's new token. */
	public void requestNewReadPermissions(NewPermissionsRequest request) {
		synchronized (this) {
			if (!isOpened()) {
				throw new IllegalStateException("the session is not open");
			}
			FacebookHolder.grant(request.permissions);
			accessToken = FacebookHolder.renewToken();
			state = SessionState.OPENED_TOKEN_UPDATED;
		}
		if (request.callback != null) {
			request.callback.call(this, SessionState.OPENED_TOKEN_UPDATED, null);
		}
	}
}
