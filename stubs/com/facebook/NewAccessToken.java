/*
 * Stand-in for the maker's modified Facebook SDK (not available): an access token kept by the
 * SDK once the platform confirmed it.
 */
package com.facebook;

import java.util.Collection;
import java.util.Date;

public class NewAccessToken {
	private final String token;

	public NewAccessToken(String token, String applicationId, String userId, Collection<String> permissions,
			Collection<String> declinedPermissions, String source, Date expirationTime, Date lastRefreshTime) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
