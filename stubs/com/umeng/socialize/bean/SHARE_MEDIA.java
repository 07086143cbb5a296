// Stand-in for the share SDK, written for this project: it does only what the app calls.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	/**
	 * Only these four here; the SDK's enum also has others, such as SINA and SMS.
	 */
	WEIXIN, WEIXIN_CIRCLE, QZONE, QQ
}
