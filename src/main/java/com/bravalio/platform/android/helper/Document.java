package com.bravalio.platform.android.helper;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import org.json.JSONObject;

/** A help list leaf: its "type" is shown in the title bar, its "content" (HTML) in the page. */
public class Document extends DocumentObject {
	private String type;
	private String content;

	public Document(JSONObject json, Menu parent, int siblingsNo) {
		super(json, parent, siblingsNo);
		type = json.optString("type", "");
		content = json.optString("content", "");
	}

	public String getType() {
		return type;
	}

	/** Writes the content into the view, its HTML turned into styled text. */
	public void showContent(Context context, TextView view) {
		view.setText(Html.fromHtml(content));
	}
}
