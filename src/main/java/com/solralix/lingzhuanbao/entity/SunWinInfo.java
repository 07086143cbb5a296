/*
 * Its fillThis takes a JSON object and keeps nothing.
 */
package com.solralix.lingzhuanbao.entity;

import org.json.JSONObject;

/** 中奖晒单: filled by SunWinsRequest; no screen reads its fields, so it keeps none. */
public class SunWinInfo {

	public void fillThis(JSONObject json) {
	}
}
