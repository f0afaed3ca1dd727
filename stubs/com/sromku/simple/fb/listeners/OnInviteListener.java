/*
 * Stand-in for the Simple Facebook library's invite listener (not rebuilt here).
 */
package com.sromku.simple.fb.listeners;

import java.util.List;

public interface OnInviteListener {
	void onComplete(List<String> invitedFriends, String requestId);

	void onCancel();

	void onException(Throwable throwable);

	void onFail(String reason);
}
