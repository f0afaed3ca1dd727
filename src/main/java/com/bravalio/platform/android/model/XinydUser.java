package com.bravalio.platform.android.model;

import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;

/**
 * The platform user signed in on this device, with the third-party accounts tied to it (slot 1
 * is Facebook) and the login request that signed it in.
 */
public class XinydUser {
	private String userId = "";
	private int userType;
	private long lastLoginTime;
	private final HashMap<Integer, TpUser> tpUsers = new HashMap<Integer, TpUser>();
	private LoginSession session = new LoginSession("", 0);

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public void addTpUser(int tpType, String tpUserId, String tpData) {
		tpUsers.put(tpType, new TpUser(tpUserId, tpData));
	}

	public TpUser getTpUser(int tpType) {
		return tpUsers.get(tpType);
	}

	/** The id of the Facebook account (slot 1), "" when none is tied. */
	public String getFacebookUserId() {
		TpUser fb = tpUsers.get(1);
		return fb == null ? "" : fb.getTpUserId();
	}

	public LoginSession getSession() {
		return session;
	}

	public void setSession(LoginSession session) {
		this.session = session;
	}

	public void show() {
		XinydUtils.logE("user:" + userId + ",type:" + userType + ",last login:" + lastLoginTime
				+ ",facebook:" + getFacebookUserId());
	}

	/** A third-party account: its id there and the profile data sent with it. */
	public static class TpUser {
		private final String tpUserId;
		private final String tpData;

		public TpUser(String tpUserId, String tpData) {
			this.tpUserId = tpUserId;
			this.tpData = tpData;
		}

		public String getTpUserId() {
			return tpUserId;
		}

		public String getTpData() {
			return tpData;
		}
	}

	/** The login request body and login type, kept to sign in again; cleared before a new login. */
	public static class LoginSession {
		private String post;
		private int type;

		public LoginSession(String post, int type) {
			this.post = post;
			this.type = type;
		}

		public void clearSession() {
			post = "";
			type = 0;
		}
	}
}
