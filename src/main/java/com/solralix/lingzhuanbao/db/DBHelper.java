/*
 * Opens the app database at version 1 with two tables: user, for the signed-in user, and address,
 * for the area list. The managers in this package reach it only through getInstance, which ties
 * the helper to the current application object.
 */
package com.solralix.lingzhuanbao.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solralix.lingzhuanbao.MoneyTreeApplication;

/** The app's one database: the current user and the area list. */
class DBHelper extends SQLiteOpenHelper {

	static final String TABLE_USER = "user";
	static final String TABLE_ADDRESS = "address";

	private static DBHelper instance;
	private final Context context;

	/** A new helper when the application object changed (each test run of the app has its own). */
	static synchronized DBHelper getInstance() {
		// The helper is rebuilt whenever app changes, so it never keeps a context from an earlier
		// Application instance.
		if (instance == null || instance.context != MoneyTreeApplication.app) {
			instance = new DBHelper(MoneyTreeApplication.app);
		}
		return instance;
	}

	private DBHelper(Context context) {
		super(context, "app.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// uid is not a key in this table; UserInfoManager keeps a single row by deleting before it
		// inserts.
		db.execSQL("CREATE TABLE " + TABLE_USER
				+ " (uid TEXT, token TEXT, mobile TEXT, isLogin INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_ADDRESS
				+ " (id INTEGER PRIMARY KEY, name TEXT, pid INTEGER, remark TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
