/*
 * Opens the SQLite database that keeps one row per camera and creates its single table on first
 * open. Reads return live cursors that the caller owns, while each static write opens its own
 * helper and closes it when done. Callers read columns by index, so the column order in the CREATE
 * statement fixes those indexes: 0 is _id, 1 is chan_name, 2 is dev_id, and so on through 7,
 * local_relayserv.
 */
package com.tutk.VideoViewerLZJ;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * IPCam列表数据库：表ipcam_setting，列的顺序即调用者按下标读取的顺序。
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "ipcam.db";
	/**
	 * Version 1 goes with an empty onUpgrade, so raising this number would run onUpgrade and leave
	 * the table as it is.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE = "ipcam_setting";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT ids start at 1 and are not reused after a delete, so the first two saves
		// in a fresh database get ids 1 and 2.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, chan_name TEXT,"
				+ " dev_id TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, local_p2pserv TEXT, local_relayserv TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 所有通道名(_id, chan_name) */
	public Cursor loadAllName() {
		// Rows come back ordered by _id, so the list order follows insertion order.
		return getReadableDatabase().query(TABLE, new String[] { "_id", "chan_name" }, null, null, null, null, "_id");
	}

	/** 按_id读取一行的所有列 */
	public Cursor query(int id) {
		// The database is left open here because the returned cursor still reads from it.
		return getReadableDatabase().query(TABLE, null, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
	}

	/** 按通道名读取 */
	public Cursor query(String chanName) {
		// The name is bound as a ? argument, so quotes need no escaping and only an exact,
		// case-sensitive match returns a row: "O'Brien" matches, but "o'brien" and "O'Brie" do
		// not.
		return getReadableDatabase().query(TABLE, null, "chan_name=?", new String[] { chanName }, null, null, null);
	}

	public static long insert(Context context, String table, ContentValues values) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			// insertOrThrow throws on a failed insert instead of returning -1, and the finally
			// block closes the helper in both cases.
			return helper.getWritableDatabase().insertOrThrow(table, null, values);
		} finally {
			helper.close();
		}
	}

	public static int update(Context context, String table, ContentValues values, int id) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			// The caller names the table, but the row is always chosen by _id; the result is the
			// number of rows changed, which is 0 for an unknown id.
			return helper.getWritableDatabase().update(table, values, "_id=?", new String[] { String.valueOf(id) });
		} finally {
			helper.close();
		}
	}

	public static int delete(Context context, int id) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			// Unlike insert and update, this always deletes from the camera table.
			return helper.getWritableDatabase().delete(TABLE, "_id=?", new String[] { String.valueOf(id) });
		} finally {
			helper.close();
		}
	}

	public static int getCount(Context context, String table) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			// queryNumEntries returns a long, which is cast down to int.
			return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table);
		} finally {
			helper.close();
		}
	}
}
