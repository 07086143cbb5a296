/*
 * Holds one request's outcome text, set only in the constructor by AjaxCallback.fetch and read
 * back through getMessage.
 */
package com.solralix.util.androidquery.callback;

/**
 * How a request ended: "OK", or the HTTP code and message, or the error.
 */
public class AjaxStatus {

	private String message;

	public AjaxStatus(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
