/*
 * Keeps the texts searched for in Main in a SQLite table and serves them back to the system search
 * dialog as suggestions. insert stores a text with the current time, query filters the texts by
 * prefix and returns the newest first, and delete clears rows. onCreate only builds the helper;
 * the database file is opened by the first query, insert or delete.
 */
package cz.renlebex.apps.fdb.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Earlier searches of Main, offered again as suggestions by the search dialog.
 */
public class SearchProvider extends ContentProvider
{
	public static final String AUTHORITY = "cz.renlebex.apps.fdb.data.SearchProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/search");

	private static final String TABLE = "search";
	private static final String DATE = "date";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate()
	{
		mHelper = new SQLiteOpenHelper(getContext(), "search.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// The text column is UNIQUE, so each text has one row; insert relies on this to
				// move a repeated search to the top.
				db.execSQL("CREATE TABLE " + TABLE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT UNIQUE NOT NULL, " + DATE + " INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// The search framework puts the typed text after the suggest path segment, e.g.
		// search_suggest_query/ab gives "ab" and the pattern "ab%"; with nothing typed there is
		// one segment and every row matches.
		String text = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "";
		if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(text))
			text = "";
		String limit = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);
		// The text column is returned a second time as SUGGEST_COLUMN_INTENT_DATA, so picking a
		// suggestion hands its text on as the intent data; a null limit means no limit.
		return mHelper.getReadableDatabase().query(TABLE, new String[] { BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_1 + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA },
				SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ?", new String[] { text + "%" }, null, null,
				DATE + " DESC", limit);
	}

	@Override
	public String getType(Uri uri)
	{
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String text = values.getAsString(SearchManager.SUGGEST_COLUMN_TEXT_1);
		if (text == null || text.length() == 0)
			return null;
		values.put(DATE, System.currentTimeMillis());
		// With CONFLICT_REPLACE a repeated text loses its old row and gets a new one with a new
		// _id and the fresh date, e.g. searching "news" again puts it first in query's DATE DESC
		// order.
		long id = mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// SQLite's delete with "1" as the where clause removes every row and still returns how
		// many went.
		return mHelper.getWritableDatabase().delete(TABLE, selection == null || selection.length() == 0 ? "1" : selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
