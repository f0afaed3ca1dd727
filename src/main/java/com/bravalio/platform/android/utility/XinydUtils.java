package com.bravalio.platform.android.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.bravalio.platform.android.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
}
