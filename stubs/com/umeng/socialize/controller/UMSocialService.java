// Stand-in for the share SDK, written for this project: it does only what the app calls.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

/**
 * Nothing leaves the device: directShare keeps what was shared, readable through
 * getSharedPlatform() and getSharedContent(), and reports success.
 */
public class UMSocialService {

	private BaseShareContent shareMedia;
	private SHARE_MEDIA sharedPlatform;
	private BaseShareContent sharedContent;

	UMSocialService() {
	}

	public void setShareMedia(BaseShareContent media) {
		shareMedia = media;
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	/** Calls onStart() now, then onComplete(platform, 200, entity) later on the main thread. */
	public void directShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		sharedPlatform = platform;
		sharedContent = shareMedia;
		listener.onStart();
		// The SDK calls back only once the platform's own client returns, with that platform's
		// result code.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, 200, new SocializeEntity());
			}
		});
	}

	/** The platform of the last directShare, null before one. */
	public SHARE_MEDIA getSharedPlatform() {
		return sharedPlatform;
	}

	/** The content set for the last directShare, null before one. */
	public BaseShareContent getSharedContent() {
		return sharedContent;
	}
}
