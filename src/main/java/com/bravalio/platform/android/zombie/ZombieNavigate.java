package com.bravalio.platform.android.zombie;

/**
 * The navigation of the zombie games' login windows.
 */
public class ZombieNavigate {
	/** Told when a login window closes, with the window's number and a message. */
	public interface OnZombieWindowEventListener {
		void onWindowClose(int window, String msg, String extras);
	}
}
