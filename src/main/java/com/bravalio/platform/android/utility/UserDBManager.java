/*
 * Keeps device users in two SQLite tables: user, keyed by uid, and tp_account, keyed by uid and
 * account type. insertUser replaces the user's row, then passes its Facebook account (slot 1) to
 * updateUserTpAccount, which replaces the row for that pair. Each call opens its own connection
 * and closes it. Both methods lock the class, so the call from insertUser enters the same lock
 * again, which Java allows.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravalio.platform.android.model.XinydUser;

/**
 * The users signed in on this device and their third-party accounts, in SQLite.
 */
public class UserDBManager {
	public static final String DB_NAME = "xinyd_user.db";

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// These primary keys are what lets CONFLICT_REPLACE below overwrite an existing row
			// instead of adding a second one.
			db.execSQL("CREATE TABLE user (uid TEXT PRIMARY KEY, user_type INTEGER, last_login_time INTEGER)");
			db.execSQL("CREATE TABLE tp_account (uid TEXT, tp_type TEXT, tp_user_id TEXT, tp_data TEXT, PRIMARY KEY (uid, tp_type))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** Writes the user, replacing an earlier row of that uid, with its Facebook account. */
	public static synchronized void insertUser(Context context, XinydUser user) {
		SQLiteDatabase db = new Helper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("uid", user.getUserId());
		values.put("user_type", user.getUserType());
		values.put("last_login_time", user.getLastLoginTime());
		db.insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		// The connection is closed before the account is written, because updateUserTpAccount
		// opens its own.
		db.close();
		// Only slot 1 is saved here; accounts in the user's other slots are not written.
		if (user.getTpUser(1) != null) {
			// The type is stored as the text "1", while XinydUser keys its accounts by int.
			updateUserTpAccount(context, user.getUserId(), "1", user.getTpUser(1));
		}
	}

	/** Keeps the user's third-party account of that type (1 is Facebook). */
	public static synchronized void updateUserTpAccount(Context context, String uid, String tpType, XinydUser.TpUser account) {
		SQLiteDatabase db = new Helper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("tp_type", tpType);
		values.put("tp_user_id", account.getTpUserId());
		values.put("tp_data", account.getTpData());
		// Saving the same uid and type again replaces the earlier tp_user_id and tp_data.
		db.insertWithOnConflict("tp_account", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}
}
