/*
 * Holds one Facebook friend's name, id and picture address, set at construction and never changed;
 * OnUnbindFriendListener passes lists of these.
 */
package com.bravalio.platform.android.fb;

/**
 * A Facebook friend: name, id and picture address.
 */
public class FacebookUser {
	private final String name;
	private final String id;
	private final String img;

	public FacebookUser(String name, String id, String img) {
		this.name = name;
		this.id = id;
		this.img = img;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getImg() {
		return img;
	}
}
