package com.bravalio.platform.android;

import java.util.Arrays;
import java.util.List;

/**
 * The method ids of the platform's methods. Error codes carry the id in their upper 16 bits, so
 * each id stays below 0x8000.
 */
public class XinydMid {
	private static final List<String> METHODS = Arrays.asList(
			"tp_user_login",
			"get_user_tp_info",
			"tp_user_bind",
			"get_fb_token",
			"update_third_token",
			"get_player_info_by_tp_user_id",
			"get_list_of_help_system",
			"record_share_data");

	/** The id of the named method, or -1 for a name the platform doesn't have. */
	public static int mid(String method) {
		int index = METHODS.indexOf(method);
		return index < 0 ? -1 : 0x100 + index;
	}
}
