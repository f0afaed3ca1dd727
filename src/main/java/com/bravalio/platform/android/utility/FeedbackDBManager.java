package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravalio.platform.android.model.Feedback;

/**
 * Keeps the requests that could not be sent in the feedback table, so they can be sent later.
 */
public class FeedbackDBManager {
	private static final String DB_NAME = "xinyd_feedback.db";
	private static final String TABLE = "feedback";

	/**
	 * The class-wide lock keeps concurrent callers from opening and closing the database at the
	 * same time. The finally block closes the database even when building the row or inserting it
	 * throws.
	 */
	public static synchronized void insertFeedback(Context context, Feedback feedback) {
		SQLiteDatabase db = new FeedbackDBHelper(context).getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("code", feedback.getCode());
			values.put("post", feedback.getPost());
			values.put("time", feedback.getTime());
			// Each call adds a new row; _id counts up on its own, so the same feedback inserted
			// twice is stored twice.
			db.insert(TABLE, null, values);
		} finally {
			db.close();
		}
	}

	private static class FeedbackDBHelper extends SQLiteOpenHelper {
		FeedbackDBHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created at version 1; onUpgrade is empty,
			// so this schema stays as it is.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, post TEXT, time TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
