// Stand-in for the push SDK, written for this project: it does only what the app calls.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

public class UmengRegistrar {

	static final String KEY_ID = "registration_id";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
	}

	/** The id PushAgent.enable() assigned, "" before that. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_ID, "");
	}
}
