// Stand-in for the ad SDK, written for this project: it does only what the app calls.
package com.sixth.adwoad;

public interface InterstitialAdListener {

	void onReceiveAd();

	void onLoadAdComplete();

	void onFailedToReceiveAd(ErrorCode errorCode);

	void onAdDismiss();

	void OnShow();
}
