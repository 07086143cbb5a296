// Stand-in for the push SDK, written for this project: it does only what the app calls.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class PushAgent {

	private final Context context;

	private PushAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Its state lives in SharedPreferences, so each call may hand out a new agent. */
	public static PushAgent getInstance(Context context) {
		return new PushAgent(context);
	}

	/** Gives this device a registration id on first use and keeps it. */
	public void enable() {
		if (UmengRegistrar.getRegistrationId(context).isEmpty()) {
			UmengRegistrar.prefs(context).edit()
					.putString(UmengRegistrar.KEY_ID, UUID.randomUUID().toString().replace("-", ""))
					.commit();
		}
	}

	/**
	 * Here this only logs and returns true, while the Umeng SDK registers the alias with its
	 * server.
	 */
	public boolean addAlias(String alias, String type) throws Exception {
		Log.i("PushAgent", "addAlias " + alias + " " + type);
		return true;
	}
}
