/*
 * Turns the "attachment" array of a category reply into ClassifyInfo objects in array order.
 */
package com.solralix.util.request.impl;

import com.solralix.lingzhuanbao.entity.ClassifyInfo;
import com.solralix.util.request.BaseJsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONObject;

/** 分类的响应参数类 */
public class ClassifyRequest extends BaseJsonArrayRequest{
	
	/**
	 * parse appends to this list and never empties it, so it accumulates across repeated parses.
	 */
	private ArrayList<ClassifyInfo> infos = new ArrayList<ClassifyInfo>();
	
	public ArrayList<ClassifyInfo> getClassifes() {
		return infos;
	}

	@Override
	public void parse(JSONObject json) {
		// Unlike AddressListRequest there is no null check here; a null json is handled by the
		// base method, which logs it.
		parseBaseConstructure(json);
		if(availableJsonArray != null && availableJsonArray.length() > 0){
			ClassifyInfo info;
			for (int i = 0; i < availableJsonArray.length(); i++) {
				info = new ClassifyInfo();
				info.fillThis(availableJsonArray.optJSONObject(i));
				infos.add(info);
			}
		}
	}
}
