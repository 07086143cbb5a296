/*
 * Reports whether the device has a connected network. Each getInstance call makes a new object
 * that holds the given context for checkNetwork.
 */
package com.solralix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network.
 */
public class NetUtil {

	private Context context;

	private NetUtil(Context context) {
		this.context = context;
	}

	public static NetUtil getInstance(Context context) {
		return new NetUtil(context);
	}

	public boolean checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, info is null and the result is false; a network that is still
		// connecting also gives false.
		return info != null && info.isConnected();
	}
}
