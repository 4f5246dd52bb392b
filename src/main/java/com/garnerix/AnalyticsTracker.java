/*
 * Queues analytics events as complete request URLs in a local SQLite table, so they are kept until
 * something removes them. startSession and endSession each insert one row built from the event
 * name, the device's ANDROID_ID and the current time in milliseconds. endSession then starts an
 * EventPostThread with this tracker, which reaches the stored rows through eventDb.
 */
package com.garnerix;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import com.talbevan.net.HttpTransport;

import java.util.ArrayList;
import java.util.List;

/**
 * Records session events (startSession(), endSession()) as event URLs in SQLite; endSession() posts
 * all stored events through EventPostThread.
 */
public final class AnalyticsTracker {

	/**
	 * Package-private so EventPostThread can read and delete rows through it.
	 */
	final EventDb eventDb;
	/**
	 * Read once in the constructor and put into every event URL as the uid parameter.
	 */
	private final String uid;

	public AnalyticsTracker(Context context) {
		eventDb = new EventDb(context);
		uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public final void startSession() {
		record("session_start");
	}

	public final void endSession() {
		record("session_end");
		new EventPostThread(this).start();
	}

	private void record(String name) {
		// The URL goes in as a bind argument, so characters in it cannot change the SQL statement.
		eventDb.getWritableDatabase().execSQL("INSERT INTO events (url) VALUES (?)", new Object[] {
				HttpTransport.resolve("https://s0.service.example/app/analytics/event?name=" + name
						+ "&uid=" + uid + "&time=" + System.currentTimeMillis())});
	}

	static final class EventDb extends SQLiteOpenHelper {

		EventDb(Context context) {
			super(context, "garnerix_events.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created: one text column holding the whole
			// URL.
			db.execSQL("CREATE TABLE events (url TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		final List<String> getEvents() {
			final List<String> events = new ArrayList<String>();
			final Cursor cursor = getReadableDatabase().rawQuery("SELECT url FROM events", null);
			while (cursor.moveToNext()) {
				events.add(cursor.getString(0));
			}
			// The cursor is closed once every row is copied, so callers get a plain list.
			cursor.close();
			return events;
		}

		/**
		 * Matches on the full URL, so every row with that exact text is removed; the millisecond
		 * time in each URL normally keeps rows apart.
		 */
		final void deleteEvent(String url) {
			getWritableDatabase().execSQL("DELETE FROM events WHERE url = ?", new Object[] {url});
		}
	}
}
