/*
 * Article list entry read from JSON; the "cover" key goes into coverUrl.
 */
package com.solralix.lingzhuanbao.entity;

import org.json.JSONObject;

/** 文章列表的一条 */
public class NewsInfo {

	private long id;
	private String title;
	/** comma-separated image urls */
	private String coverUrl;
	private int view;
	private long pubTime;

	/** Reads id, title, cover, view and pubTime; a null object changes nothing. */
	public void fillThis(JSONObject json) {
		if (json == null) {
			return;
		}
		// Absent keys give 0 or the empty string, so every fill replaces all five fields.
		id = json.optLong("id");
		title = json.optString("title");
		coverUrl = json.optString("cover");
		view = json.optInt("view");
		// Read as a long with no unit conversion.
		pubTime = json.optLong("pubTime");
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public int getView() {
		return view;
	}

	public long getPubTime() {
		return pubTime;
	}
}
