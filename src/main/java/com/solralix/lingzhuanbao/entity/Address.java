/*
 * Serializable placeholder whose fillThis accepts a JSON object and stores nothing from it.
 */
package com.solralix.lingzhuanbao.entity;

import java.io.Serializable;

import org.json.JSONObject;

/** 收货地址: filled by AddressListRequest; no screen reads its fields, so it keeps none. */
public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	public void fillThis(JSONObject json) {
	}
}
