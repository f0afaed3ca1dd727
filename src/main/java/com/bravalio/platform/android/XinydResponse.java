package com.bravalio.platform.android;

/**
 * A result handed to a game's listener: the code carries the method id in its upper 16 bits and
 * the local result in the lower 16, which are zero on success.
 */
public class XinydResponse {
	private final int code;
	private final String msg;
	private final String extras;

	public XinydResponse(int code, String msg, String extras) {
		this.code = code;
		this.msg = msg;
		this.extras = extras;
	}

	public boolean isSuccess() {
		return (code & 0xffff) == 0;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getExtras() {
		return extras;
	}
}
