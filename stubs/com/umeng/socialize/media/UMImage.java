// Stand-in for the share SDK, written for this project: it does only what the app calls.
package com.umeng.socialize.media;

import android.content.Context;

/** An image given by its url. */
public class UMImage {

	private final String url;

	public UMImage(Context context, String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return url;
	}
}
