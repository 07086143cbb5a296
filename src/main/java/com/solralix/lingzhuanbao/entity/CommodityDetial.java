/*
 * Serializable product record filled from JSON by FillThis, which the detail reader reuses.
 */
package com.solralix.lingzhuanbao.entity;

import java.io.Serializable;

import org.json.JSONObject;

/** 商品 */
public class CommodityDetial implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	/** image id */
	private String thumb;

	/** Reads id, name and thumb; a null object changes nothing. */
	public void FillThis(JSONObject json) {
		if (json == null) {
			return;
		}
		// Absent keys give 0 or the empty string, so every fill replaces all three fields.
		id = json.optInt("id");
		name = json.optString("name");
		thumb = json.optString("thumb");
	}

	/** The detail answer has the same keys. */
	public void fillCommodityDetail(JSONObject json) {
		FillThis(json);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getThumb() {
		return thumb;
	}
}
