package com.pelnedor.AstroTab.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's name for the sqliteassethelper library's helper: the database is copied from
 * assets/databases/&lt;name&gt; on first use.
 */
public class SQLiteAssetHelper extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {

	public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
}
