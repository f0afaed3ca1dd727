/*
 * Stand-in for the Facebook SDK's Graph Request (a sign-in service, not rebuilt here): answered
 * from FacebookHolder, with the callback run on the main thread like the SDK's.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {
	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = FacebookHolder.answer(session, graphPath, parameters.getString("fields"),
						parameters.getString("object"), httpMethod);
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}
}
