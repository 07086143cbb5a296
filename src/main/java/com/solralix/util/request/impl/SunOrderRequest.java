/*
 * Reads an order-showing reply: a list of SunInfo from "attachment.list" plus a title, a title
 * link and a new-item count. The same object shape is read by SunWinsRequest.
 */
package com.solralix.util.request.impl;

import com.solralix.lingzhuanbao.entity.SunInfo;
import com.solralix.util.request.BaseJsonRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SunOrderRequest extends BaseJsonRequest {
	
	private ArrayList<SunInfo> suns = new ArrayList<SunInfo>();
	/**
	 * These three stay null or 0 until a reply with an attachment is parsed.
	 */
	private String title;
	private String url;
	private int updateSunNum;
	
	public ArrayList<SunInfo> getSuns() {
		return suns;
	}
	
	
	public String getTitle() {
		return title;
	}


	public String getUrl() {
		return url;
	}
	
	
	public int getUpdateSunNum() {
		return updateSunNum;
	}


	@Override
	public void parse(JSONObject json) {
		parseBaseConstructure(json);
		if(availableJsonObject != null){
			JSONArray jSuns = availableJsonObject.optJSONArray("list");
			// Read even when the list is absent; missing keys give "" for the texts and 0 for the
			// count.
			title = availableJsonObject.optString("title");
			// The link comes from the "titleUrl" key, not "url".
			url = availableJsonObject.optString("titleUrl");
			// The count comes from the "newCount" key.
			updateSunNum = availableJsonObject.optInt("newCount");
			if(jSuns != null && jSuns.length() > 0){
				// Entries are appended in server order and never cleared.
				for(int i=0; i<jSuns.length(); i++){
					SunInfo info = new SunInfo();
					info.fillThis(jSuns.optJSONObject(i));
					suns.add(info);
				}
			}
		}
	}
}
