// Stand-in for the share SDK, written for this project: it does only what the app calls.
package com.umeng.socialize.utils;

public class Log {

	/** Turns the SDK's own logging on; the stand-in logs nothing. */
	public static boolean LOG = false;
}
