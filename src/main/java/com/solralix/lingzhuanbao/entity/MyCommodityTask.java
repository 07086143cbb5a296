/*
 * Its fillThis takes a JSON object and keeps nothing.
 */
package com.solralix.lingzhuanbao.entity;

import org.json.JSONObject;

/** 我的奖品: filled by MyCommodityTaskRequest; no screen reads its fields, so it keeps none. */
public class MyCommodityTask {

	public void fillThis(JSONObject json) {
	}
}
