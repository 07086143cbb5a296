// Stand-in for the push SDK, written for this project: it does only what the app calls.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {

	private static UTrack instance;

	public static synchronized UTrack getInstance(Context context) {
		if (instance == null) {
			instance = new UTrack();
		}
		return instance;
	}

	public void trackMsgClick(UMessage message) {
		// Only logs the click here; the SDK's trackMsgClick reports it to its push service.
		Log.i("UTrack", "trackMsgClick " + message.msg_id);
	}
}
