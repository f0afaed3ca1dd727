package com.bravalio.platform.android.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.XinydUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class XinydUtils {
	private static final String TAG = "XinydUtils";

	/** Posts the params, the method id and the current user's uid to the platform. */
	public static String makeRequest(String url, Map params, int mid) throws IOException {
		return makeRequest(url, params, mid, true);
	}

	/**
	 * Posts the params and the method id as a form to url and returns the reply's body; withUid
	 * also sends the current user's uid, unless the params carry one.
	 */
	public static String makeRequest(String url, Map params, int mid, boolean withUid) throws IOException {
		Map<Object, Object> form = new LinkedHashMap<Object, Object>();
		if (withUid) {
			form.put("uid", Constant.CURRENT_USER.getUserId());
		}
		form.putAll(params);
		byte[] body = getFeedbackBody(form, mid).getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			reply.write(buffer, 0, n);
		}
		in.close();
		return reply.toString("UTF-8");
	}

	/** The form body that makeRequest posts for these params, kept so it can be sent again. */
	public static String getFeedbackBody(Map params, int mid) throws UnsupportedEncodingException {
		StringBuilder body = new StringBuilder("mid=").append(mid);
		for (Object entry : params.entrySet()) {
			Map.Entry e = (Map.Entry) entry;
			body.append('&').append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8"))
					.append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		return body.toString();
	}

	public static void logE(String msg) {
		Log.e(TAG, msg);
	}

	/** The string resource of that name in the SDK's resource package. */
	public static String getWords(String key) {
		Context context = Constant.activity;
		return context.getString(context.getResources().getIdentifier(key, "string", Constant.resPackageName));
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int sp2px(Context context, float sp) {
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	/** The login request to keep in the user's session: the form body of params and mid, and the login type. */
	public static XinydUser.LoginSession getLoginSession(Map params, int mid, int type) throws UnsupportedEncodingException {
		return new XinydUser.LoginSession(getFeedbackBody(params, mid), type);
	}

	/** A loading dialog (a spinner and msg) that the user can't cancel. */
	public static Dialog createLoadingDialog(Context context, String msg) {
		return createLoadingDialog(context, msg, false);
	}

	/** A loading dialog: a spinner and msg; cancelable lets the user close it with back. */
	public static Dialog createLoadingDialog(Context context, String msg, boolean cancelable) {
		int padding = dip2px(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setPadding(padding, 0, 0, 0);
		text.setText(msg);
		layout.addView(text);
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/** Sends a share's result (success, the player and the share's type) to the platform, off the main thread. */
	public static void recordShareData(final boolean success, final String playerId, final String type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("game_id", String.valueOf(Constant.gameID));
				params.put("player_id", playerId);
				params.put("type", type);
				params.put("success", success ? "1" : "0");
				try {
					logE("record share data: " + makeRequest(Constant.platformURL, params, XinydMid.mid("record_share_data")));
				} catch (IOException e) {
					logE("record share data failed: " + e);
				}
			}
		}).start();
	}
}
