/*
 * Stand-in for the Facebook SDK's like button, com.facebook.widget.LikeView (a sign-in service,
 * not rebuilt here): a view showing the word Like; pressing it likes its object (a page's URL
 * counting as the page) through FacebookHolder. It draws one style and no count beside it.
 */
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.TextView;

import com.facebook.FacebookHolder;

public class LikeView extends TextView {
	public enum Style {
		BUTTON
	}

	public enum AuxiliaryViewPosition {
		INLINE
	}

	private String objectId;

	public LikeView(Context context) {
		super(context);
		setText("Like");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xff29487d));
		background.addState(new int[0], new ColorDrawable(0xff4267b2));
		setBackground(background);
		setClickable(true);
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setLikeViewStyle(Style style) {
	}

	public void setAuxiliaryViewPosition(AuxiliaryViewPosition position) {
	}

	@Override
	public boolean performClick() {
		// A Facebook page's URL (...facebook.com/<page id>) stands for that page.
		Uri url = Uri.parse(objectId);
		FacebookHolder.like(url.getHost() != null && url.getHost().endsWith("facebook.com") ? url.getLastPathSegment() : objectId);
		return super.performClick();
	}

	/** The stand-in opens no like dialog, so no activity result is its own. */
	public static boolean handleOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
