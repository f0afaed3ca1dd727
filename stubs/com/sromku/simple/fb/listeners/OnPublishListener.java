/*
 * Stand-in for the Simple Facebook library's publish listener (not rebuilt here).
 */
package com.sromku.simple.fb.listeners;

public interface OnPublishListener {
	/** The post id, or null when nothing was published. */
	void onComplete(String postId);
}
