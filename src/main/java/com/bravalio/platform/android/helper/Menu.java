package com.bravalio.platform.android.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A help list node with "children": each child with its own "children" is a Menu, else a Document. */
public class Menu extends DocumentObject {

	public Menu(JSONObject json, Menu parent, int siblingsNo) throws JSONException {
		super(json, parent, siblingsNo);
		JSONArray children = json.getJSONArray("children");
		for(int i=0;i<children.length();i++){
			JSONObject child = children.getJSONObject(i);
			subObjects.add(child.has("children")? new Menu(child, this, i) : new Document(child, this, i));
		}
	}
}
