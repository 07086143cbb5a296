/*
 * Lazily created singleton that writes the area list to the address table through DBHelper,
 * replacing every row in one transaction.
 */
package com.solralix.lingzhuanbao.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.solralix.lingzhuanbao.db.entity.DBAddress;

import java.util.ArrayList;

/** Keeps the area list in the database. */
public class DBAddressManager {

	private static DBAddressManager instance;

	public static synchronized DBAddressManager getInstance() {
		if (instance == null) {
			instance = new DBAddressManager();
		}
		return instance;
	}

	/** Replaces the stored area list with these rows. */
	public synchronized void insertData(ArrayList<DBAddress> list) {
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(DBHelper.TABLE_ADDRESS, null, null);
			// One ContentValues is reused. Each row sets all four keys, so no value carries over
			// from the previous row.
			ContentValues values = new ContentValues();
			for (DBAddress a : list) {
				values.put("id", a.getId());
				values.put("name", a.getName());
				values.put("pid", a.getPid());
				values.put("remark", a.getRemark());
				db.insert(DBHelper.TABLE_ADDRESS, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			// If an exception stops the loop before setTransactionSuccessful, endTransaction rolls
			// back and the old list stays.
			db.endTransaction();
		}
	}
}
