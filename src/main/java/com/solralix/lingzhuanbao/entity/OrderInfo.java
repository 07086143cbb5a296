/*
 * Serializable order record filled from JSON by fillThis.
 */
package com.solralix.lingzhuanbao.entity;

import java.io.Serializable;

import org.json.JSONObject;

/** 订单 */
public class OrderInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	/** image id */
	private int icon;
	private String name;
	private String receiverMobile;

	/** Reads the keys named as the getters; a null object changes nothing. */
	public void fillThis(JSONObject json) {
		if (json == null) {
			return;
		}
		id = json.optInt("id");
		// Read as an integer, unlike the string thumb of CommodityDetial.
		icon = json.optInt("icon");
		name = json.optString("name");
		receiverMobile = json.optString("receiverMobile");
	}

	public int getId() {
		return id;
	}

	public int getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public String getReceiverMobile() {
		return receiverMobile;
	}
}
