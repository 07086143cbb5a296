/*
 * Singleton that stores and loads the current user in the user table, which holds at most one row.
 * updateUserInfo deletes and then inserts inside one transaction, and getUserInfo reads the first
 * row back into a fresh UserInfo. MoneyTreeApplication.initUser calls getUserInfo to set the
 * shared user.
 */
package com.solralix.lingzhuanbao.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solralix.lingzhuanbao.entity.UserInfo;

/** Keeps the one current user in the database. */
public class UserInfoManager {

	private static UserInfoManager instance;

	public static synchronized UserInfoManager getInstance() {
		if (instance == null) {
			instance = new UserInfoManager();
		}
		return instance;
	}

	/** Replaces the stored user with this one. */
	public synchronized void updateUserInfo(UserInfo user) {
		ContentValues values = new ContentValues();
		values.put("uid", user.getUid());
		values.put("token", user.getToken());
		values.put("mobile", user.getTelphoneNum());
		// Stored as an integer, 1 once the user has signed in.
		values.put("isLogin", user.isLogin);
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		db.beginTransaction();
		try {
			// Delete and insert share one transaction, so a failure between them rolls both back
			// and the old user stays.
			db.delete(DBHelper.TABLE_USER, null, null);
			db.insert(DBHelper.TABLE_USER, null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The stored user, or a new UserInfo when none is stored. */
	public synchronized UserInfo getUserInfo() {
		UserInfo user = new UserInfo();
		Cursor c = DBHelper.getInstance().getReadableDatabase().query(DBHelper.TABLE_USER,
				new String[] { "uid", "token", "mobile", "isLogin" }, null, null, null, null, null);
		try {
			// With no row the defaults stay: null strings and isLogin 0.
			if (c.moveToFirst()) {
				user.setUid(c.getString(0));
				user.setToken(c.getString(1));
				user.setTelphoneNum(c.getString(2));
				user.isLogin = c.getInt(3);
			}
		} finally {
			// Closed in finally, so the cursor is released even if a getter throws.
			c.close();
		}
		return user;
	}
}
