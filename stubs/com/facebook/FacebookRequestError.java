/*
 * Stand-in for the Facebook SDK's FacebookRequestError (a sign-in service, not rebuilt here).
 */
package com.facebook;

/**
 * Holds a failed Graph request's code, type, title and message.
 */
public class FacebookRequestError {
	private final int errorCode;
	private final String errorType;
	private final String errorUserTitle;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorType, String errorUserTitle, String errorMessage) {
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorUserTitle = errorUserTitle;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getErrorUserTitle() {
		return errorUserTitle;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
