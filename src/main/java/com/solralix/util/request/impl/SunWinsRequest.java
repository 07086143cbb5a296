/*
 * Reads a winners reply: a list of SunWinInfo from "attachment.list" plus a title, a title link
 * and a total count. It follows the same steps as SunOrderRequest.
 */
package com.solralix.util.request.impl;

import com.solralix.lingzhuanbao.entity.SunWinInfo;
import com.solralix.util.request.BaseJsonRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SunWinsRequest extends BaseJsonRequest {
	
	private ArrayList<SunWinInfo> sws = new ArrayList<SunWinInfo>();
	/**
	 * These three stay null or 0 until a reply with an attachment is parsed.
	 */
	private String title;
	private String url;
	private int count;
	
	public ArrayList<SunWinInfo> getSunWins() {
		return sws;
	}
	
	public String getTitle() {
		return title;
	}


	public String getUrl() {
		return url;
	}


	public int getCount() {
		return count;
	}


	@Override
	public void parse(JSONObject json) {
		parseBaseConstructure(json);
		if(availableJsonObject != null){
			JSONArray jSWs = availableJsonObject.optJSONArray("list");
			// Read even when the list is absent; missing keys give "" for the texts and 0 for the
			// count.
			title = availableJsonObject.optString("title");
			// The link comes from the "titleUrl" key.
			url = availableJsonObject.optString("titleUrl");
			// The count comes from the "count" key, unlike SunOrderRequest's "newCount".
			count = availableJsonObject.optInt("count");
			if(jSWs != null && jSWs.length() > 0){
				// Entries are appended in server order and never cleared.
				for(int i=0; i<jSWs.length(); i++){
					SunWinInfo info = new SunWinInfo();
					info.fillThis(jSWs.optJSONObject(i));
					sws.add(info);
				}
			}
		}
	}
	
}
