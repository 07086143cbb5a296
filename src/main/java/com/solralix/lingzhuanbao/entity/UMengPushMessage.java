/*
 * Push message body with public title, content and type, filled from JSON and Serializable so it
 * can be carried in an intent.
 */
package com.solralix.lingzhuanbao.entity;

import java.io.Serializable;

import org.json.JSONObject;

/** 推送消息 */
public class UMengPushMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public String title;
	public String content;
	public int type;

	/** Reads title, content and type; a null object changes nothing. */
	public void fillThis(JSONObject json) {
		if (json == null) {
			return;
		}
		title = json.optString("title");
		content = json.optString("content");
		// An absent type reads as 0, and absent strings as empty.
		type = json.optInt("type");
	}
}
