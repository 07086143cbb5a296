// Stand-in for the ad SDK, written for this project: it does only what the app calls.
package com.sixth.adwoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** No ad is served here: prepareAd() always reports onFailedToReceiveAd. */
public class InterstitialAd {

	private final InterstitialAdListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable noAd = new Runnable() {
		@Override
		public void run() {
			listener.onFailedToReceiveAd(new ErrorCode(-1, "no ad"));
		}
	};

	public InterstitialAd(Context context, String appId, boolean testMode,
			InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void setDesireAdForm(byte form) {
	}

	/** Reports onFailedToReceiveAd later on the main thread. */
	public void prepareAd() {
		handler.post(noAd);
	}

	/** Never reached here, as no ad loads. */
	public void displayAd() {
	}

	/** Drops a report not yet delivered. */
	public void dismiss() {
		handler.removeCallbacks(noAd);
	}
}
