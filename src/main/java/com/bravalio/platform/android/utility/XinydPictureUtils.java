package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;

import com.bravalio.platform.android.Constant;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.util.ArrayList;

/** Pictures and views the SDK's windows load: from the resources, or downloaded from the platform. */
public class XinydPictureUtils {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/**
	 * Builds the views of the downloaded layout file folder + name + ".xml": each element becomes a
	 * view of its class (android.widget or android.view when the name has no package), with its
	 * android:id, android:layout_width and android:layout_height, inside its parent element's view.
	 * Returns null when the file can't be read.
	 */
	public static View getXmlPaserView(Activity activity, String folder, String name) {
		View root = null;
		ArrayList<View> parents = new ArrayList<View>();
		try {
			FileInputStream in = new FileInputStream(folder + name + ".xml");
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(in, "UTF-8");
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						View view = createView(activity, parser.getName());
						String id = parser.getAttributeValue(ANDROID_NS, "id");
						if (id != null) {
							view.setId(getResourceId(activity, id.substring(id.indexOf('/') + 1)));
						}
						view.setLayoutParams(new ViewGroup.LayoutParams(
								getSize(activity, parser.getAttributeValue(ANDROID_NS, "layout_width")),
								getSize(activity, parser.getAttributeValue(ANDROID_NS, "layout_height"))));
						if (parents.isEmpty()) {
							root = view;
						} else {
							((ViewGroup) parents.get(parents.size() - 1)).addView(view);
						}
						parents.add(view);
					} else if (event == XmlPullParser.END_TAG) {
						parents.remove(parents.size() - 1);
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			XinydUtils.logE("read layout " + name + " failed: " + e);
			return null;
		}
		return root;
	}

	private static View createView(Activity activity, String className) throws Exception {
		Class<?> viewClass;
		if (className.contains(".")) {
			viewClass = Class.forName(className);
		} else {
			try {
				viewClass = Class.forName("android.widget." + className);
			} catch (ClassNotFoundException e) {
				viewClass = Class.forName("android.view." + className);
			}
		}
		return (View) viewClass.getConstructor(Context.class).newInstance(activity);
	}

	/** match_parent / fill_parent, wrap_content (also when absent), "<n>dp" or "<n>px". */
	private static int getSize(Activity activity, String value) {
		if (value == null || "wrap_content".equals(value)) {
			return ViewGroup.LayoutParams.WRAP_CONTENT;
		} else if ("match_parent".equals(value) || "fill_parent".equals(value)) {
			return ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (value.endsWith("dp") || value.endsWith("dip")) {
			return XinydUtils.dip2px(activity, Float.parseFloat(value.substring(0, value.indexOf('d'))));
		}
		return (int) Float.parseFloat(value.replace("px", ""));
	}

	/** The id resource of that name in the SDK's resource package; 0 when there is none. */
	public static int getResourceId(Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", Constant.resPackageName);
	}

	/** The downloaded picture file (its name with the suffix) from the windows' download folder; null when missing. */
	public static Drawable createDrawableWithSuffix(Activity activity, String file) {
		Bitmap bitmap = BitmapFactory.decodeFile(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
				.getAbsolutePath() + "/image/" + file);
		return bitmap == null ? null : new BitmapDrawable(activity.getResources(), bitmap);
	}

	/** createDrawableWithSuffix with the SDK's activity. */
	public static Drawable getDrawable(String file) {
		return createDrawableWithSuffix(Constant.activity, file);
	}

	/** The drawable of that name in Constant.resPackageName, or null when there is none. */
	public static Drawable getDrawableFromResource(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", Constant.resPackageName);
		return id == 0 ? null : context.getResources().getDrawable(id);
	}
}
