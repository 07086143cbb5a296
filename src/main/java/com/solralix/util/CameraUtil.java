/*
 * Turns an image Uri into a filesystem path: file URIs give their path directly, and other URIs
 * are looked up through the content resolver's MediaStore DATA column.
 */
package com.solralix.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class CameraUtil {

	/** 图片Uri(file或content)对应的文件路径 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// No cursor or no matching row leaves path null; whenever a cursor is returned, it is
		// closed.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
