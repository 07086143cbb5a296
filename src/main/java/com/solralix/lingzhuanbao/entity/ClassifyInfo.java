/*
 * Its fillThis takes a JSON object and keeps nothing, so instances carry no data.
 */
package com.solralix.lingzhuanbao.entity;

import org.json.JSONObject;

/** 商品分类: filled by ClassifyRequest; no screen reads its fields, so it keeps none. */
public class ClassifyInfo {

	public void fillThis(JSONObject json) {
	}
}
