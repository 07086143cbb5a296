/*
 * Formats an epoch-millisecond time with a SimpleDateFormat pattern in the default locale and time
 * zone, using a new formatter on each call.
 */
package com.solralix.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting.
 */
public class TimeUtil {

	/** time in milliseconds, as System.currentTimeMillis(). */
	public static String formatDateTime(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
