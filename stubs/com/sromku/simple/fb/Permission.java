/*
 * Stand-in for the Simple Facebook library's Permission (not rebuilt here): the permissions the
 * app asks for, and the kinds of permission a user can refuse.
 */
package com.sromku.simple.fb;

public enum Permission {
	EMAIL, USER_FRIENDS, PUBLISH_ACTION, PUBLIC_PROFILE;

	public enum Type {
		READ, PUBLISH
	}
}
