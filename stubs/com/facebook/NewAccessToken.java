/*
 * Stand-in for the maker's modified Facebook SDK (not available): an access token kept by the
 * SDK once the platform confirmed it.
 */
package com.facebook;

import java.util.Collection;
import java.util.Date;

public class NewAccessToken {
	private final String token;
	private final String applicationId;
	private final String userId;
	private final Collection<String> permissions;

	public NewAccessToken(String token, String applicationId, String userId, Collection<String> permissions,
			Collection<String> declinedPermissions, String source, Date expirationTime, Date lastRefreshTime) {
		this.token = token;
		this.applicationId = applicationId;
		this.userId = userId;
		this.permissions = permissions;
	}

	public String getToken() {
		return token;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getUserId() {
		return userId;
	}

	public Collection<String> getPermissions() {
		return permissions;
	}
}
