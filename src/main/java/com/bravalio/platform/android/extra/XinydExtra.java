/*
 * Shows a system notification built from a push message's JSON payload, and starts the token
 * registration flow. initExtra sets the sender ID that RegistrationIntentService needs, then, when
 * an activity is known, starts that service and broadcasts an activation intent. pushNotification
 * picks the HTML or plain payload, resolves which activity a tap opens, builds the notification
 * with channel, icons, text and sound, and posts it. When the payload has a notice id, it also
 * reports receipt to the platform server, storing the request as feedback when reporting fails.
 */
package com.bravalio.platform.android.extra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.model.Feedback;
import com.bravalio.platform.android.utility.FeedbackDBManager;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class XinydExtra {
	/**
	 * Empty until initExtra runs; RegistrationIntentService checks it to decide whether initExtra
	 * must run first.
	 */
	public static String senderID = "";
	/**
	 * When false, pushNotification does nothing: no notification is shown and no receipt is
	 * reported.
	 */
	public static boolean shouldPushNotification = true;

	public static void initExtra() {
		try {
			// Set before the service starts, so the service's empty check sees a value and does
			// not call back into initExtra.
			senderID = "YOUR_GCM_SENDER_ID";
			// Without an activity only the sender ID is set; neither the service nor the broadcast
			// is started.
			if(Constant.activity != null)
			{
				Intent intent = new Intent(Constant.activity, RegistrationIntentService.class);
				Constant.activity.startService(intent);

				Intent i = new Intent();
				i.setAction("com.bravalio.platform.android.broadcast.active");
				i.addCategory(Constant.packageName);
				try{
					Constant.activity.sendBroadcast(i);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Grows by one for each notification posted during the life of the process and is never reset,
	 * which keeps each tap intent distinct.
	 */
	private static int notificationCount = 0;

	public static void pushNotification(Context context, Bundle data) {
		if (shouldPushNotification) {
			final String defaultString = data.getString("default");
			final String dataString = data.getString("html");
			try {
				JSONObject noticeObj = null;
				boolean isHtml = false;
				// The html field is tried first, and default is used only if html fails to parse
				// as JSON. For example, an html value of "oops" with a JSON default shows the
				// default payload as plain text. If neither parses, nothing is shown.
				try {
					noticeObj = new JSONObject(dataString);
				} catch (Exception e) {
				}
				if (noticeObj == null) {
					try {
						noticeObj = new JSONObject(defaultString);
					} catch (Exception e) {
					}
				} else {
					isHtml = true;
				}

				if (noticeObj != null) {
					String text = noticeObj.optString("text", "");
					String title = noticeObj.optString("title", "");
					String subtitle = noticeObj.optString("subtitle", "");
					// Without notify_id every notification uses 2234, and the tag chosen at notify
					// decides whether it replaces an earlier one.
					int notifyId = noticeObj.optInt("notify_id", 2234);
					boolean overwrite = noticeObj.optBoolean("overwrite", false);
					final String noticeId = noticeObj.optString("notice_id", "");
					String frontEndParams = noticeObj.optString("frontend_params", "");
					String soundName = noticeObj.optString("soundName", "");
					String iconImg = noticeObj.optString("icon_img", "");

					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

					Intent launchIntent = new Intent(Intent.ACTION_MAIN);
					String launcherClassName = "";
					// The launcher is org.cocos2dx.lua.AppActivity if that class loads, else the
					// class of Constant.activity, else the package's MainActivity.
					try{
						Class.forName("org.cocos2dx.lua.AppActivity");
						launcherClassName = "org.cocos2dx.lua.AppActivity";
					}catch (Exception e){
						if(Constant.activity != null)
						{
							launcherClassName = Constant.activity.getClass().getName();
						}
					}
					if(TextUtils.isEmpty(launcherClassName))
					{
						launcherClassName = context.getPackageName() + ".MainActivity";
					}
					Log.e("xydSDKExtra", "push activity:" + launcherClassName);
					if(TextUtils.isEmpty(Constant.packageName))
					{
						launchIntent.setComponent(new ComponentName(context.getPackageName(), launcherClassName));
					}
					else
					{
						launchIntent.setComponent(new ComponentName(Constant.packageName, launcherClassName));
					}
					// NEW_TASK is needed because the intent is started from a non-activity
					// context.
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					launchIntent.putExtra("notice_id", noticeId);
					launchIntent.putExtra("frontend_params", frontEndParams);
					// Intents that differ only in extras are the same PendingIntent, so the count is
					// also the request code: each notification keeps its own extras. Android 12 on
					// needs the PendingIntent's mutability given.
					launchIntent.putExtra("xinyd_notification_count", notificationCount);
					notificationCount++;
					// The counter is increased before use, so the first notification carries extra
					// 0 and request code 1.
					PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationCount, launchIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					Notification.Builder builder;
					if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
						// Creating channel "1" again on each call does not reset settings Android
						// already keeps for that channel; setChannelId below must name the same
						// id.
						NotificationChannel channel1 = new NotificationChannel("1", "channel1", NotificationManager.IMPORTANCE_MAX);
						channel1.enableLights(true);
						channel1.setLightColor(Color.GREEN);
						channel1.setShowBadge(true); //是否在久按桌面图标时显示此渠道的通知
						channel1.setBypassDnd(true);
						channel1.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
						mNotificationManager.createNotificationChannel(channel1);

						builder = new Notification.Builder(context,"1");
					}
					else
					{
						builder = new Notification.Builder(context);
					}
					// The string is empty at the check, so resources are always looked up in the
					// context's own package.
					String packageName = "";
					if(TextUtils.isEmpty(packageName))
					{
						packageName = context.getPackageName();
					}
					try {
						// getIdentifier returns 0 for a missing name, so the search falls through
						// ic_stat_name in drawable then mipmap, then platform in drawable then
						// mipmap.
						int iconId = context.getResources().getIdentifier("ic_stat_name", "drawable", packageName);
						if (iconId == 0) {

							iconId = context.getResources().getIdentifier("ic_stat_name", "mipmap", packageName);
						}
						if (iconId == 0) {

							iconId = context.getResources().getIdentifier("platform", "drawable", packageName);
						}
						if (iconId == 0) {

							iconId = context.getResources().getIdentifier("platform", "mipmap", packageName);
						}

						builder.setSmallIcon(iconId);
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						Bitmap bmp = null;
						// icon_img is tried in drawable, then mipmap, and ic_launcher is used when
						// icon_img is empty or finds nothing. An exception here leaves the
						// notification without a large icon.
						if (!TextUtils.isEmpty(iconImg)) {
							bmp = BitmapFactory.decodeResource(context.getResources(),
									context.getResources().getIdentifier(iconImg, "drawable", packageName));
							if (bmp == null) {
								bmp = BitmapFactory.decodeResource(context.getResources(),
										context.getResources().getIdentifier(iconImg, "mipmap", packageName));
							}
						}
						if (bmp == null) {
							bmp = BitmapFactory.decodeResource(context.getResources(),
									context.getResources().getIdentifier("ic_launcher", "drawable", packageName));
						}
						if (bmp == null) {
							bmp = BitmapFactory.decodeResource(context.getResources(),
									context.getResources().getIdentifier("ic_launcher", "mipmap", packageName));
						}
						builder.setLargeIcon(bmp);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (!isHtml) {//如果不是html版，直接设置几个参数
						// Plain payloads show title and text as given; only the ticker and the
						// expanded view are parsed as HTML, with the subtitle in bold.
						builder.setContentText(text)
								.setContentTitle(title)
								.setTicker(Html.fromHtml(text));
						if (!TextUtils.isEmpty(subtitle)) {
							CharSequence subText = Html.fromHtml("<b>" + subtitle + "</b><br>" + text);
							builder.setStyle(new Notification.BigTextStyle().bigText(subText));
						}

					} else {
						builder.setContentText(Html.fromHtml(text))
								.setContentTitle(Html.fromHtml(title))
								.setTicker(Html.fromHtml(text));
						if (!TextUtils.isEmpty(subtitle)) {
							CharSequence subText = Html.fromHtml(subtitle + "<br>" + text);
							builder.setStyle(new Notification.BigTextStyle().bigText(subText));
						}
					}

					Uri soundUri = null;
					// An empty or unknown soundName gives id 0, so the default sound is used.
					int soundResId = context.getResources().getIdentifier(soundName, "raw", packageName);
					if (soundResId > 0) {
						soundUri = Uri.parse("android.resource://" + packageName + "/" + soundResId);
					}
					int defaultNum;
					if (soundUri == null) {
						defaultNum = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
					} else {
						builder.setSound(soundUri);
						// The default-sound flag is left out here so it does not replace the
						// custom sound set above.
						defaultNum = Notification.DEFAULT_VIBRATE;
					}

					Notification notification;
					if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
						notification =  builder.setPriority(Notification.PRIORITY_HIGH)
								.setContentIntent(resultPendingIntent)
								.setAutoCancel(true)
								.setDefaults(defaultNum)
								.setChannelId("1")
								.build();
					}
					else {
						notification = builder.setPriority(Notification.PRIORITY_HIGH)
								.setContentIntent(resultPendingIntent)
								.setAutoCancel(true)
								.setDefaults(defaultNum)
								.build();
					}
					// With overwrite, the fixed tag makes each notification with the same
					// notify_id replace the last one. Otherwise the text is the tag, so only a
					// repeat of the same text and id replaces one.
					if (overwrite) {
						mNotificationManager.notify("SDK notification", notifyId, notification);
					} else {
						mNotificationManager.notify(text, notifyId, notification);
					}

					Log.e("xydSDKextra", "noticeId:" + noticeId);
					if (!TextUtils.isEmpty(noticeId)) {
						Log.e("xydSDKextra", "has noticeId:" + noticeId);
						final HashMap params = new HashMap();
						params.put("type", "receive");
						params.put("notice_id", noticeId);
						params.put("game_id", Constant.gameID);
						params.put("device_id", Constant.deviceID);
						// Without a device id or platform URL no request is sent, and the receipt
						// goes straight to the feedback store with code -1.
						if (!TextUtils.isEmpty("" + Constant.gameID) && !TextUtils.isEmpty(Constant.deviceID)
								&& !TextUtils.isEmpty(Constant.platformURL)) {
							Thread t = new Thread() {
								@Override
								public void run() {
									// Up to three attempts, stopping at error_code 0; an attempt
									// that throws keeps the code from the attempt before, which
									// starts at -1.
									int errorCode = -1;
									for (int i = 0; i < 3; i++) {
										try {
											String result = XinydUtils.makeRequest(Constant.platformURL, params, 65325);
											Log.e("xydSDKextra", "record receive res:" + result);
											final JSONObject responseObj = new JSONObject(result);
											errorCode = responseObj.optInt("error_code", -1);
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (errorCode == 0) {
											break;
										}
									}
									// After three failures the request body is stored with the
									// last error code and the current time in the feedback
									// database; errors while storing are dropped.
									if (errorCode != 0) {
										try {
											Log.e("xydSDKExtra", "error code:" + errorCode + " ,log to feed back");
											String post = XinydUtils.getFeedbackBody(params, 65325);
											FeedbackDBManager.insertFeedback(context, new Feedback(String.valueOf(errorCode), post, String.valueOf(System.currentTimeMillis())));
										} catch (Exception e) {
										}
									}
								}
							};
							t.start();
						} else {
							try {
								Log.e("xydSDKExtra", "missing params,log to feed back");
								String post = XinydUtils.getFeedbackBody(params, 65325);
								FeedbackDBManager.insertFeedback(context, new Feedback(String.valueOf(-1), post, String.valueOf(System.currentTimeMillis())));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

			} catch (Exception e) {
				// Any other exception while building or posting is only logged.
				e.printStackTrace();
				Log.e("xydSDKextra", "notification_error" + e.getMessage());
			}
		}
	}
}
