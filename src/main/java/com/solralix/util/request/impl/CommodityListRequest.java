/*
 * Builds a commodity list from the "list" array nested inside the "attachment" object. Each
 * element is filled through CommodityDetial.FillThis.
 */
package com.solralix.util.request.impl;

import com.solralix.lingzhuanbao.entity.CommodityDetial;
import com.solralix.util.request.BaseJsonRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommodityListRequest extends BaseJsonRequest{
	
	/**
	 * The list is appended to on each parse and is never cleared here.
	 */
	private ArrayList<CommodityDetial> commodities = new ArrayList<CommodityDetial>();
	
	public ArrayList<CommodityDetial> getCommodities() {
		return commodities;
	}

	@Override
	public void parse(JSONObject json) {
		parseBaseConstructure(json);
		if(availableJsonObject != null){
			// A missing "list" key, or an empty array, leaves the list unchanged.
			JSONArray listArray = availableJsonObject.optJSONArray("list");
			if(listArray != null && listArray.length() > 0){
				for(int i=0; i<listArray.length(); i++){
					CommodityDetial commodityDetial = new CommodityDetial();
					commodityDetial.FillThis(listArray.optJSONObject(i));
					commodities.add(commodityDetial);
				}
			}
		}
	}
}
