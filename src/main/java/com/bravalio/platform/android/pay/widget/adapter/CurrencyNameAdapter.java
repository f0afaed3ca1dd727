/*
 * Supplies the rows of a list of currency names, building every row in code as a white,
 * scaled-height layout with the name on the left and a selection icon on the right. The name equal
 * to the one passed in as selected gets the selected icon, and all others get the unselected one.
 * A grey divider runs under each row except the last.
 */
package com.bravalio.platform.android.pay.widget.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.platform.android.pay.utils.PayUtils;
import com.bravalio.platform.android.utility.XinydPictureUtils;

import java.util.ArrayList;

public class CurrencyNameAdapter extends BaseAdapter{
	private Activity mActivity;
	/**
	 * Compared with equals against each entry, so a null here leaves no row marked selected.
	 */
	private String mSelected;
	private ArrayList<String> mList = new ArrayList<String>();
	
	public CurrencyNameAdapter(Activity activity,String selected,ArrayList<String> arrayList){
		mActivity = activity;
		mSelected = selected;
		// The caller's list is kept as is, so the default empty list is replaced and later changes
		// to the caller's list show up in getCount and getView.
		mList = arrayList;
	}
	
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null entry would throw at the equals check below.
		String content = mList.get(position);
		
		// A fresh row is built on every call and convertView is never reused.
		RelativeLayout main = new RelativeLayout(mActivity);
		main.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, PayUtils.getPXHeight(mActivity,120)));
		main.setBackgroundColor(Color.WHITE);
		// Sets a drawable over the white colour set on the line before.
		main.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity, "new_purchase_background"));
		
		TextView tv = new TextView(mActivity);
		RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvLp.addRule(RelativeLayout.CENTER_VERTICAL);
		tvLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tvLp.setMargins(PayUtils.getPXWidth(mActivity,50), 0, 0, 0);
		tv.setLayoutParams(tvLp);
		tv.setTextColor(Color.rgb(49,49,49));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,PayUtils.getPXHeight(mActivity,42));
		tv.setText(content);
		
		
		ImageView icon = new ImageView(mActivity);
		// Both sides are scaled from the height, so the icon stays square at any screen ratio.
		RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(
				PayUtils.getPXHeight(mActivity,40), PayUtils.getPXHeight(mActivity,40));
		iconLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iconLp.addRule(RelativeLayout.CENTER_VERTICAL);
		iconLp.setMargins(0, 0,  PayUtils.getPXWidth(mActivity,50), 0);

		icon.setLayoutParams(iconLp);
		if(content.equals(mSelected)){
			icon.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity,
					"select_window_selected"));
		}else{
			icon.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity,
					"select_window_unselected"));
		}
		
		View lineView = new View(mActivity);
		// The divider is a fixed 2 pixels tall and is not scaled like the other sizes.
		RelativeLayout.LayoutParams lineViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
		lineViewLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lineView.setLayoutParams(lineViewLp);

		lineView.setBackgroundColor(Color.rgb(229,229,229));

		
		main.addView(tv);
		main.addView(icon);
		// Skipping the last position leaves no divider under the final row.
		if(position != mList.size() - 1)
			main.addView(lineView);
		
		
		return main;
	}

}
