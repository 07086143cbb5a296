// Stand-in for the share SDK, written for this project: it does only what the app calls.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

/** A platform's handler; no sign-in happens here, so no activity result ever comes back. */
public abstract class UMSsoHandler {

	protected SHARE_MEDIA platform;

	protected UMSsoHandler(SHARE_MEDIA platform) {
		this.platform = platform;
	}

	public SHARE_MEDIA getPlatform() {
		return platform;
	}

	/** The request code a sign-in for this platform would use. */
	public int getRequestCode() {
		return 5650 + platform.ordinal();
	}

	/** Registers the platform. */
	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	/**
	 * Does nothing here; the SDK's handler finishes the platform's sign-in from this result.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
