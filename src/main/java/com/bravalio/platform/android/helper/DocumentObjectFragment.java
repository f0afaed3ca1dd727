/*
 * Builds the screen for one node of a document tree. A Menu becomes a ListView of its sub-objects,
 * and a Document becomes a title above scrolling body text. onCreateView first takes the object
 * from the saved-state bundle key "documentObject" when a bundle exists, then dispatches on its
 * runtime type; anything else falls back to the default Fragment view. Tapping a list row passes
 * that child to the hosting GameHelperDocumentActivity through loadDocumentObject. When
 * Constant.gameID is 107, both views use offsets and drawable backgrounds; otherwise they use
 * plain coloured text.
 */
package com.bravalio.platform.android.helper;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydUtils;

public class DocumentObjectFragment extends Fragment {

	/**
	 * The node this fragment displays, set by the constructor or restored from the saved bundle;
	 * while it is null, onCreateView returns the default Fragment view.
	 */
	DocumentObject object = null;

	/**
	 * Leaves object null, so a view is built only if a saved bundle later supplies the parcel.
	 */
	public DocumentObjectFragment() {

	}

	public DocumentObjectFragment(DocumentObject o) {
		object = o;
		XinydUtils.logE("object fragment new instance:"
				+ (object == null ? "null object" : object.getTitle()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A saved bundle replaces whatever the constructor set, so after recreation the parcelled
		// object is the one shown.
		if (savedInstanceState != null)
			object = savedInstanceState.getParcelable("documentObject");

		if (object == null)
			return super.onCreateView(inflater, container, savedInstanceState);

		XinydUtils.logE("Document fragment on create view,object title:"
				+ object.getTitle());

		// Menu is tested before Document; any other DocumentObject subtype gets the default view.
		if (object instanceof Menu) {
			XinydUtils.logE("perpareMenu");
			return perpareMenuView((Menu) object);
		} else if (object instanceof Document) {
			XinydUtils.logE("perpareDocument");
			return perpareDocumentView((Document) object);
		} else
			return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Creates a new ListView on each call. Because the adapter reads menu.getSubObjects() whenever
	 * it counts or draws, rows reflect the list's contents at draw time.
	 */
	private View perpareMenuView(final Menu menu) {

		// For game 107 the list is pushed down 60dp, and each row is a RelativeLayout wrapping a
		// label with a drawable background.
		if (Constant.gameID == 107) {
			ListView listView = new ListView(getActivity());
			LinearLayout.LayoutParams listViewLP = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			listViewLP
					.setMargins(
							0,
							XinydUtils.dip2px(getActivity(),
									60), 0, 0);
			listView.setLayoutParams(listViewLP);

			final BaseAdapter adapter = new BaseAdapter() {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					try {
						final DocumentObject object = menu
								.getSubObjects().get(position);

						RelativeLayout listItem = null;

						// Only the RelativeLayout container is recycled; a new TextView is built
						// every time and swapped in after the old children are removed below.
						if (convertView == null) {
							listItem = new RelativeLayout(getActivity());

							// Rows are 82dp on tablets and 60dp otherwise, while the label inside
							// is 62dp or 40dp, leaving vertical room around it.
							android.widget.AbsListView.LayoutParams listItemLP = new android.widget.AbsListView.LayoutParams(
									LayoutParams.MATCH_PARENT,
									XinydUtils
											.isTablet(getActivity()) ? XinydUtils
											.dip2px(getActivity(),
													82) : XinydUtils
											.dip2px(getActivity(),
													60));
							listItem.setLayoutParams(listItemLP);
							listItem.setBackgroundColor(Color.TRANSPARENT);
						} else
							listItem = (RelativeLayout) convertView;

						TextView temp = new TextView(getActivity());
						RelativeLayout.LayoutParams tempLp = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								XinydUtils.isTablet(getActivity()) ? XinydUtils
										.dip2px(getActivity(),
												62) : XinydUtils.dip2px(
										getActivity(), 40));
						// Top-level menus (no parent) centre the label in the row; submenu labels
						// are only centred vertically and rely on the 20dp left padding.
						if (menu.getParentMenu() == null)
							tempLp.addRule(RelativeLayout.CENTER_IN_PARENT);
						else
							tempLp.addRule(RelativeLayout.CENTER_VERTICAL);
						temp.setLayoutParams(tempLp);
						temp.setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								XinydUtils
										.isTablet(getActivity()) ? XinydUtils
										.sp2px(getActivity(),
												22) : XinydUtils.sp2px(
										getActivity(), 16));
						temp.setPadding(
								XinydUtils.dip2px(getActivity(), 20),
								0, 0, 0);
						temp.setTextColor(Color.rgb(65, 32, 13));

						if (menu.getParentMenu() == null) {
							// top-level titles may carry a "[?]" or "[!]" marker selecting the background
							if (object.getTitle().contains("?")) {
								temp.setText(object.getTitle().replace("[?]", ""));
								temp.setBackground(XinydPictureUtils
										.getDrawableFromResource(getActivity(),
												"document_list_question"));
							} else if (object.getTitle().contains("!")) {
								temp.setText(object.getTitle().replace("[!]", ""));
								temp.setBackground(XinydPictureUtils
										.getDrawableFromResource(getActivity(),
												"document_list_introduce"));
							} else {
								temp.setText(object.getTitle());
								temp.setBackground(XinydPictureUtils
										.getDrawableFromResource(getActivity(),
												"document_list_item_background"));
							}
							temp.setGravity(Gravity.CENTER_HORIZONTAL
									| Gravity.CENTER);
						} else {
							temp.setText(object.getTitle());
							temp.setBackground(XinydPictureUtils
									.getDrawableFromResource(getActivity(),
											"document_list_item_background"));
							temp.setGravity(Gravity.CENTER_VERTICAL);
						}

						// The click is handled on the label itself. The activity is cast to
						// GameHelperDocumentActivity, so hosting this fragment in another activity
						// throws ClassCastException on the first tap.
						temp.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								XinydUtils.logE("click:" + object.getTitle()
										+ ",class:" + object.getClass());
								((GameHelperDocumentActivity) getActivity())
										.loadDocumentObject(object);
							}
						});
						listItem.removeAllViews();
						listItem.addView(temp);
						return listItem;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public long getItemId(int position) {
					// Ids and items are not used: rows are identified only by position, and each
					// row's own listener handles its click.
					return 0;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public int getCount() {
					// The row count is read live from the menu, so it matches the list getView
					// indexes into.
					return menu.getSubObjects().size();
				}
			};

			listView.setAdapter(adapter);
			// Removing the divider lets the row backgrounds sit next to each other with no line
			// between them.
			listView.setDivider(null);
			// remove click touch background
			listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			// A transparent cache colour hint keeps scrolling from painting a solid colour behind the
			// transparent rows.
			listView.setCacheColorHint(Color.TRANSPARENT);

			ViewGroup parent = ((ViewGroup) listView.getParent());
			if (parent != null)
				parent.removeView(listView);
			return listView;
		} else {
			// For other games the list fills its parent with no offset, and each row is a bare
			// TextView, 55dp tall on tablets and 40dp otherwise.
			ListView listView = new ListView(getActivity());
			LinearLayout.LayoutParams listViewLP = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			listView.setLayoutParams(listViewLP);

			final BaseAdapter adapter = new BaseAdapter() {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					try {
						final DocumentObject object = menu
								.getSubObjects().get(position);

						TextView temp = null;
						// A recycled TextView keeps its size, colour and gravity; only the text
						// and click listener are reset for the new position.
						if (convertView == null) {
							temp = new TextView(getActivity());

							android.widget.AbsListView.LayoutParams tempLP = new android.widget.AbsListView.LayoutParams(
									LayoutParams.MATCH_PARENT,
									XinydUtils
											.isTablet(getActivity()) ? XinydUtils
											.dip2px(getActivity(),
													55) : XinydUtils
											.dip2px(getActivity(),
													40));
							temp.setLayoutParams(tempLP);
							temp.setTextSize(
									TypedValue.COMPLEX_UNIT_PX,
									XinydUtils
											.isTablet(getActivity()) ? XinydUtils
											.sp2px(getActivity(),
													22) : XinydUtils.sp2px(
											getActivity(), 16));
							temp.setTextColor(Color.BLACK);

							temp.setGravity(Gravity.CENTER_VERTICAL);
						} else
							temp = (TextView) convertView;

						temp.setText(object.getTitle());

						temp.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								XinydUtils.logE("click:" + object.getTitle()
										+ ",class:" + object.getClass());
								((GameHelperDocumentActivity) getActivity())
										.loadDocumentObject(object);
							}
						});
						return temp;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public int getCount() {
					return menu.getSubObjects().size();
				}
			};

			listView.setAdapter(adapter);
			// remove click touch background
			listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			listView.setCacheColorHint(Color.TRANSPARENT);

			ViewGroup parent = ((ViewGroup) listView.getParent());
			if (parent != null)
				parent.removeView(listView);
			return listView;
		}
	}

	/**
	 * Stacks the title above a ScrollView holding one body TextView. The body's content is filled
	 * by document.showContent after the TextView has been styled and added to the ScrollView.
	 */
	private View perpareDocumentView(final Document document) {
		LinearLayout bodyLayout = new LinearLayout(getActivity());
		bodyLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		bodyLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		bodyLayout.setOrientation(LinearLayout.VERTICAL);

		final TextView documentTitle = new TextView(getActivity());

		android.widget.LinearLayout.LayoutParams documentTitleLp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Game 107 adds a 20dp top margin to the title and later gives it a centred, gold-coloured
		// text on a background drawable.
		if (Constant.gameID == 107)
			documentTitleLp
					.setMargins(
							0,
							XinydUtils.dip2px(getActivity(),
									20), 0, 0);

		documentTitle
				.setLayoutParams(documentTitleLp);
		// Sizes are converted from sp to pixels and applied as raw pixels: 28sp on tablets and
		// 18sp otherwise.
		documentTitle
				.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						XinydUtils.isTablet(getActivity()) ? XinydUtils.sp2px(
								getActivity(), 28) : XinydUtils.sp2px(
								getActivity(), 18));
		if (Constant.gameID == 107) {
			documentTitle.setTextColor(Color.rgb(253, 175, 5));
			documentTitle.setGravity(Gravity.CENTER);
			documentTitle.setBackgroundDrawable(XinydPictureUtils
					.getDrawableFromResource(getActivity(),
							"document_content_title_bg"));
		} else
			documentTitle.setTextColor(Color.BLACK);

		documentTitle.setText(document.getTitle());

		XinydUtils.logE("istablet: " + XinydUtils.isTablet(getActivity()));

		ScrollView sv = new ScrollView(getActivity());
		sv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		final TextView tv = new TextView(getActivity());
		tv.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Body text is 26sp on tablets and 16sp otherwise, converted to pixels in the same way as
		// the title.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, XinydUtils.isTablet(getActivity()) ? XinydUtils.sp2px(getActivity(), 26) : XinydUtils.sp2px(getActivity(), 16));
		// Game 107 uses 25dp top padding and light text to suit its dark styling; other games use
		// 5dp padding and dark brown text.
		if (Constant.gameID == 107) {
			tv.setPadding(0, XinydUtils.dip2px(getActivity(), 25), 0, 0);
			tv.setTextColor(Color.rgb(254, 249, 219));
		} else {
			tv.setPadding(0, XinydUtils.dip2px(getActivity(), 5), 0, 0);
			tv.setTextColor(Color.rgb(72, 28, 18));
		}
		// Spacing multiplier 1.3 with no extra spacing, so each line takes 1.3 times its normal
		// height.
		tv.setLineSpacing(0, 1.3f);
		sv.addView(tv);

		if (document != null)
			document.showContent(getActivity(), tv);

		// The order in which the views are added fixes the layout: title on top, then the
		// scrolling body, which fills the remaining height.
		bodyLayout.addView(documentTitle);
		bodyLayout.addView(sv);
		return bodyLayout;
	}

	/**
	 * Returns a left-to-right linear gradient across the given colours, inset horizontally by the
	 * two paddings in pixels and not inset vertically. For example, paddings of 10 and 10 draw the
	 * gradient starting 10px in from each side of the bounds.
	 */
	public Drawable drawGradientLine(int[] colors, int paddingLeft,
			int paddingRight) {
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, colors);
		gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		InsetDrawable inset = new InsetDrawable(gd, paddingLeft, 0, paddingRight, 0);

		return inset;
	}
}
