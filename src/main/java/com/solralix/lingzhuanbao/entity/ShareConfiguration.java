/*
 * Share settings read from JSON. weixin and qqzone are kept as the raw strings, unsplit, and the
 * two amounts are in hundredths.
 */
package com.solralix.lingzhuanbao.entity;

import org.json.JSONObject;

/** 文章分享的配置 */
public class ShareConfiguration {

	private String help;
	private String domain;
	/** "appId,appKey" */
	private String weixin;
	/** "appId,appKey" */
	private String qqzone;
	/** in hundredths */
	private Integer shareMoney;
	/** in hundredths */
	private Integer readerMoney;

	/** Reads the keys named as the getters; a null object changes nothing. */
	public void fillThis(JSONObject json) {
		if (json == null) {
			return;
		}
		help = json.optString("help");
		domain = json.optString("domain");
		weixin = json.optString("weixin");
		qqzone = json.optString("qqzone");
		// Null before any fill. optInt turns an absent amount into 0, so after a fill neither
		// amount is null; a value of 150 means 1.50.
		shareMoney = json.optInt("shareMoney");
		readerMoney = json.optInt("readerMoney");
	}

	public String getHelp() {
		return help;
	}

	public String getDomain() {
		return domain;
	}

	public String getWeixin() {
		return weixin;
	}

	public String getQqzone() {
		return qqzone;
	}

	public Integer getShareMoney() {
		return shareMoney;
	}

	public Integer getReaderMoney() {
		return readerMoney;
	}
}
