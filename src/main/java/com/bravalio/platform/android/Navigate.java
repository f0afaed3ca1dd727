package com.bravalio.platform.android;

/**
 * The login windows' navigation.
 */
public class Navigate {
	/** Told when a login window closes, with the window's number and a message. */
	public interface OnWindowEventListener {
		void onWindowClose(int window, String msg, String extras);
	}
}
