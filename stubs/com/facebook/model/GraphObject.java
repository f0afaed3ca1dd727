/*
 * Stand-in for the Facebook SDK's GraphObject (a sign-in service, not rebuilt here): a Graph
 * answer's JSON object.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	/** The property's value (a JSONArray for a list), or null. */
	public Object getProperty(String name) {
		return json.opt(name);
	}
}
