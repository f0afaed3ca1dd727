package com.bravalio.platform.android;

import android.app.Activity;

import com.bravalio.platform.android.helper.DocumentObject;
import com.bravalio.platform.android.model.XinydUser;
import com.facebook.AppEventsLogger;
import com.facebook.NewAccessToken;

/**
 * The SDK's shared settings and state. A game sets them before it calls the SDK.
 */
public class Constant {
	public static Activity activity;
	public static String packageName = "";
	/** The package whose resources are looked up by name. */
	public static String resPackageName = "";
	public static int gameID;
	public static String deviceID = "";
	/** The platform's address; it ends with "/". */
	public static String platformURL = "";
	public static String fbAppID = "";
	public static String mode = "normal";
	public static XinydUser CURRENT_USER = new XinydUser();
	public static boolean isIntoFbListener = false;
	public static boolean isIntoFbLogin = false;
	public static NewAccessToken fbAccessToken;
	public static AppEventsLogger fbAppEventsLogger;
	/** The help node the help screen opens first; set when the help list is read. */
	public static DocumentObject targetDocumentObject;
	public static String helperTargetTiele = "";
	public static int helperTargetId = -1;
}
