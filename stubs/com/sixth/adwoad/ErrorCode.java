// Stand-in for the ad SDK, written for this project: it does only what the app calls.
package com.sixth.adwoad;

public class ErrorCode {

	private final int errorCode;
	private final String errorString;

	public ErrorCode(int errorCode, String errorString) {
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorString() {
		return errorString;
	}
}
