package com.bravalio.platform.android.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bravalio.platform.android.Constant;

/** Pictures and views the SDK's windows load: from the resources, or downloaded from the platform. */
public class XinydPictureUtils {

	/** The drawable of that name in Constant.resPackageName, or null when there is none. */
	public static Drawable getDrawableFromResource(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", Constant.resPackageName);
		return id == 0 ? null : context.getResources().getDrawable(id);
	}
}
