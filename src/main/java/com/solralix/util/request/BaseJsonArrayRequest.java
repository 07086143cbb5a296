/*
 * Base for replies whose JSON holds a status code, a message and an array under "attachment". A
 * subclass's parse calls parseBaseConstructure first and then walks availableJsonArray into its
 * own typed list.
 */
package com.solralix.util.request;

import com.solralix.util.dLog;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseJsonArrayRequest implements JsonParseAble{

	public static final String LOGTAG = "BaseJsonRequest";
	protected int status;
	protected String message;
	protected JSONArray availableJsonArray;

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
	
	public JSONArray getAvailableJsonArray() {
		return availableJsonArray;
	}
	
	/**
	 * Null input is logged and leaves every field as it was. Missing keys give status 0 and
	 * message "", and a missing or non-array attachment gives a null array.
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
		availableJsonArray = jb.optJSONArray("attachment");
	
	}
}
