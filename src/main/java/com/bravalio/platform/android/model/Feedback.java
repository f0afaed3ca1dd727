package com.bravalio.platform.android.model;

/**
 * A request that could not be sent: the code it failed with, its form body and when it failed
 * (milliseconds).
 */
public class Feedback {
	private final String code;
	private final String post;
	private final String time;

	public Feedback(String code, String post, String time) {
		this.code = code;
		this.post = post;
		this.time = time;
	}

	public String getCode() {
		return code;
	}

	public String getPost() {
		return post;
	}

	public String getTime() {
		return time;
	}
}
