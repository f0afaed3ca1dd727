/*
 * Groups the callback types through which FacebookFunction reports back. Most of them take a
 * XinydResponse, whose isSuccess checks that the lower 16 bits of its code are zero.
 */
package com.bravalio.platform.android.fb;

import com.bravalio.platform.android.XinydResponse;

import java.util.List;

/**
 * The listeners through which FacebookFunction hands its results to the game.
 */
public class FacebookInterface {
	public interface FbLoginListener {
		void onComplete(XinydResponse response);
	}

	/**
	 * Declares no methods.
	 */
	public interface FbLogoutListener {
	}

	public interface FbIsBindListener {
		void onComplete(XinydResponse response);
	}

	public interface InviteCompleteListener {
		/** The invited ids, or null when the invite did not go through. */
		void onComplete(XinydResponse response, List<String> invitedIds);
	}

	/**
	 * Passes the message, code and exception alongside the response.
	 */
	public interface OnCheckInfoListener {
		void onComplete(XinydResponse response, String msg, int code, Exception e);
	}

	/**
	 * Reports its outcome through three separate methods instead of a XinydResponse.
	 */
	public interface OnUpdateTokenListener {
		void onSuccess();

		void onError(int errorCode, String errorMessage);

		void onCancel();
	}

	public interface OnFbPublishListener {
		void onComplete(XinydResponse response);
	}

	public interface OnBindCompleteListener {
		void onComplete(XinydResponse response);
	}

	public interface OnUnbindFriendListener {
		void onComplete(XinydResponse response, List<FacebookUser> friends);
	}

	/**
	 * Xinyd.getFacebookLikeAmount parses this response's extras as the like count with
	 * Integer.parseInt.
	 */
	public interface OnPublicCompleteListener {
		void onComplete(XinydResponse response);
	}
}
