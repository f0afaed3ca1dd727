/*
 * Stand-in for the Simple Facebook library's profile listener (not rebuilt here).
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public interface OnProfileListener {
	void onComplete(Profile profile);
}
