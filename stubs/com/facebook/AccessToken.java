/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt here): a token
 * string and the permissions it carries.
 */
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {
	private final String token;
	private final List<String> permissions;

	private AccessToken(String token, List<String> permissions) {
		this.token = token;
		this.permissions = permissions;
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, permissions);
	}

	public String getToken() {
		return token;
	}

	public List<String> getPermissions() {
		return permissions;
	}
}
