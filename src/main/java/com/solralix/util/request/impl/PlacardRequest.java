/*
 * Builds Placard objects from the "list" array inside the "attachment" object, keeping array
 * order.
 */
package com.solralix.util.request.impl;

import com.solralix.lingzhuanbao.entity.Placard;
import com.solralix.util.request.BaseJsonRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 公文告的请求参数类 */
public class PlacardRequest extends BaseJsonRequest {

	/**
	 * Filled only by parse, which appends; repeated parses accumulate entries.
	 */
	private ArrayList<Placard> placards = new ArrayList<Placard>();

	public ArrayList<Placard> getPlacards() {
		return placards;
	}

	@Override
	public void parse(JSONObject json) {
		parseBaseConstructure(json);
		if (availableJsonObject != null) {
			// When "list" is missing or empty, the placards are left as they were.
			JSONArray listArray = availableJsonObject.optJSONArray("list");
			if (listArray != null && listArray.length() > 0) {
				for (int i = 0; i < listArray.length(); i++) {
					Placard placard = new Placard();
					placard.fillThis(listArray.optJSONObject(i));
					placards.add(placard);
				}
			}
		}
	}
}
