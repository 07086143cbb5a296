/*
 * Base for replies whose JSON holds a status code, a message and an object under "attachment". A
 * subclass's parse calls parseBaseConstructure first and then reads its own fields out of
 * availableJsonObject.
 */
package com.solralix.util.request;

import com.solralix.util.dLog;

import org.json.JSONObject;

public abstract class BaseJsonRequest implements JsonParseAble{

	public static final String LOGTAG = "BaseJsonRequest";
	protected int status;
	protected String message;
	protected JSONObject availableJsonObject;

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
	
	public JSONObject getAvailableJsonObject() {
		return availableJsonObject;
	}
	
	/**
	 * Null input is logged and leaves earlier values untouched. Missing keys give status 0 and
	 * message "", and a non-object attachment gives null.
	 */
	protected void parseBaseConstructure(JSONObject jb)
	{
		if (jb == null) {
			dLog.e(LOGTAG, "JsonObject is null");
			return;
		}
		dLog.i(LOGTAG, jb.toString());
		status = jb.optInt("status");
		message = jb.optString("message");
		availableJsonObject = jb.optJSONObject("attachment");
	
	}
}
