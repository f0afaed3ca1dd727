/*
 * Stand-in for the maker's modified Facebook SDK class com.facebook.android.Facebook (not
 * available): it keeps the app id and the package whose resources the SDK's dialogs use.
 */
package com.facebook.android;

public class Facebook {
	private static String resPackageName;
	private static String defaultAppId;

	public Facebook(String appId, String resPackageName) {
		setDefaultFacebookAppId(appId);
		setResPackageName(resPackageName);
	}

	public static void setResPackageName(String packageName) {
		resPackageName = packageName;
	}

	public static void setDefaultFacebookAppId(String appId) {
		defaultAppId = appId;
	}
}
