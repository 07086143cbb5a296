/*
 * The current user's uid, token and phone, plus the isLogin flag. UserInfoManager stores and loads
 * it, and parseThis fills it from a JSON reply.
 */
package com.solralix.lingzhuanbao.entity;

import org.json.JSONObject;

/** 当前用户 */
public class UserInfo {

	private String uid;
	private String token;
	private String telphoneNum;
	/** 1 once the user has logged in */
	public int isLogin;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTelphoneNum() {
		return telphoneNum;
	}

	public void setTelphoneNum(String telphoneNum) {
		this.telphoneNum = telphoneNum;
	}

	/** Reads uid, token and mobile; with a uid and a token the user is signed in. A null object changes nothing. */
	public void parseThis(JSONObject json) {
		if (json == null) {
			return;
		}
		uid = json.optString("uid");
		token = json.optString("token");
		telphoneNum = json.optString("mobile");
		// Absent keys give empty strings, so these length checks never meet null. parseThis only
		// ever raises isLogin to 1, so a reply without a token leaves an earlier 1 in place.
		if (uid.length() > 0 && token.length() > 0) {
			isLogin = 1;
		}
	}
}
