/*
 * Stand-in for the Simple Facebook library's configuration (not rebuilt here): the app id and
 * the permissions the app asks for.
 */
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {
	private final String appId;
	private final Permission[] permissions;

	private SimpleFacebookConfiguration(String appId, Permission[] permissions) {
		this.appId = appId;
		this.permissions = permissions;
	}

	public static class Builder {
		private String appId;
		private Permission[] permissions;

		public Builder setAppId(String appId) {
			this.appId = appId;
			return this;
		}

		public Builder setPermissions(Permission[] permissions) {
			this.permissions = permissions;
			return this;
		}

		public SimpleFacebookConfiguration build() {
			return new SimpleFacebookConfiguration(appId, permissions);
		}
	}
}
