/*
 * Stand-in for the Facebook SDK's Graph Response (a sign-in service, not rebuilt here): the raw
 * JSON answer, and the error when the request failed.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	private final String rawResponse;
	private final FacebookRequestError error;

	Response(String rawResponse, FacebookRequestError error) {
		this.rawResponse = rawResponse;
		this.error = error;
	}

	static Response error(int code, String type, String userTitle, String message) {
		try {
			String raw = new JSONObject().put("error",
					new JSONObject().put("message", message).put("type", type).put("code", code)).toString();
			return new Response(raw, new FacebookRequestError(code, type, userTitle, message));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public FacebookRequestError getError() {
		return error;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	/** The answer as a Graph object; null for an error. */
	public GraphObject getGraphObject() {
		try {
			return error == null ? new GraphObject(new JSONObject(rawResponse)) : null;
		} catch (JSONException e) {
			return null;
		}
	}
}
