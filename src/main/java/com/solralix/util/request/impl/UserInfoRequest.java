/*
 * Builds a UserInfo from the "attachment" object of a user-info reply, via UserInfo.parseThis.
 */
package com.solralix.util.request.impl;

import com.solralix.lingzhuanbao.entity.UserInfo;
import com.solralix.util.request.BaseJsonRequest;

import org.json.JSONObject;

/** 获取用户信息 */
public class UserInfoRequest extends BaseJsonRequest{
	
	/**
	 * Stays null until a reply with an attachment is parsed. Each such parse replaces it with a
	 * new object.
	 */
	UserInfo userInfo;
	
	public UserInfo getUserInfo() {
		return userInfo;
	}

	@Override
	public void parse(JSONObject json) {
		if(json != null)
			parseBaseConstructure(json);
		if(availableJsonObject != null){
			userInfo = new UserInfo();
			userInfo.parseThis(availableJsonObject);
		}
	}

}
