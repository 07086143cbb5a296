// Stand-in for the push SDK, written for this project: it does only what the app calls.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

	public String msg_id;

	public UMessage(JSONObject json) {
		// Only msg_id is read here; the SDK's UMessage also reads title, text and its other
		// fields.
		msg_id = json.optString("msg_id");
	}
}
