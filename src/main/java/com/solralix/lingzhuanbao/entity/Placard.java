/*
 * Its fillThis takes a JSON object and keeps nothing.
 */
package com.solralix.lingzhuanbao.entity;

import org.json.JSONObject;

/** 公告: filled by PlacardRequest; no screen reads its fields, so it keeps none. */
public class Placard {

	public void fillThis(JSONObject json) {
	}
}
