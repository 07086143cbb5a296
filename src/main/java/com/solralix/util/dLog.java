/*
 * Static wrappers hand a tag and message to android.util.Log at info, debug, error or warn level.
 * String.valueOf turns a null message into the text "null", and w always logs under the fixed TAG.
 */
package com.solralix.util;

import android.util.Log;

/**
 * The app's log calls, through android.util.Log.
 */
public class dLog {

	public static final String TAG = "dLog";

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}
}
