/*
 * Its fillThis takes a JSON object and keeps nothing.
 */
package com.solralix.lingzhuanbao.entity;

import org.json.JSONObject;

/** 晒单: filled by SunOrderRequest; no screen reads its fields, so it keeps none. */
public class SunInfo {

	public void fillThis(JSONObject json) {
	}
}
