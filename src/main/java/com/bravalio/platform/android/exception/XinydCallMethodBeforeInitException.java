package com.bravalio.platform.android.exception;

/** Thrown when a game calls the SDK before setting it up (no Constant.activity). */
public class XinydCallMethodBeforeInitException extends Exception {
	public XinydCallMethodBeforeInitException(String method) {
		super(method + " called before the SDK was set up");
	}
}
