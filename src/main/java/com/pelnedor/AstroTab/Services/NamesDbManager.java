/*
 * Stores and loads the app's list of name entries in a local SQLite table. Each public method
 * builds its own NamesOpenHelper, works on the database and closes it before returning, so no
 * connection is kept between calls. buildNameEntryValues turns an entry into column values, either
 * every column for a full insert or only chosen columns for an update. readFromDB turns rows back
 * into entries sorted by name. Updates find their rows by the name column, so names act as the key
 * even though the table has its own integer id.
 */
package com.pelnedor.AstroTab.Services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnedor.AstroTab.Services.NamesDbReaderContract.NameEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class NamesDbManager {

    private static final String TEXT_TYPE = " TEXT";
    private static final String REAL_TYPE = " REAL";
    private static final String INT_TYPE = " INT";
    private static final String COMMA = ", ";
    private static final String DATABASE_NAME = "names.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Dates are stored as text in this pattern, for example 2001-03-04 05:06:07, and readFromDB
     * parses them with the same object, so writing and reading must keep one pattern. Locale.US
     * keeps the digits and separators the same on every device locale.
     */
    private static final SimpleDateFormat SQLdateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Context handed to every NamesOpenHelper; the helper is an inner class and reads this field
     * in its constructor.
     */
    private Context mContext;

    public NamesDbManager(Context context) {
        mContext = context;
    }


    /**
     * Updates only the named columns of each listed entry, finding rows by name; values holds
     * column names from NameEntry, so writeToDB(list, NameEntry.PRIMARY) rewrites just the primary
     * flag. An entry whose name has no row changes nothing, because update never inserts, and a
     * name held by several rows updates all of them. Returns true.
     */
    public boolean writeToDB(NameList names, String... values) {

        NamesOpenHelper mDbHelper = new NamesOpenHelper();
        // Gets the data repository in write mode
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // One ContentValues is reused for every entry; buildNameEntryValues clears it first, so
        // columns from the previous entry don't carry into the next update.
        ContentValues valuesP = new ContentValues();
        for (AbstractNameEntry enter : names) {
            buildNameEntryValues(enter, valuesP, Arrays.asList(values));
            String selection = NameEntry.NAME + " = ?";
            String[] selectionArgs = {enter.getName()};

            db.update(NameEntry.TABLE_NAME, valuesP, selection, selectionArgs);
        }

        db.close();

        return true;
    }

    /**
     * Same partial update as the list form, for a single entry, with rows found by its name.
     */
    public boolean writeToDB(AbstractNameEntry enter, String... values) {

        NamesOpenHelper mDbHelper = new NamesOpenHelper();
        // Gets the data repository in write mode
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues valuesP = new ContentValues();
        buildNameEntryValues(enter, valuesP, Arrays.asList(values));
        String selection = NameEntry.NAME + " = ?";
        String[] selectionArgs = {enter.getName()};

        db.update(NameEntry.TABLE_NAME, valuesP, selection, selectionArgs);

        db.close();

        return true;
    }

    /**
     * Replaces the whole table with the given list: all rows are deleted first, then each entry is
     * inserted with every column. Without the delete, a second call would add duplicate rows for
     * the same names. An empty list leaves the table empty.
     */
    public boolean writeToDB(NameList names) {
        NamesOpenHelper mDbHelper = new NamesOpenHelper();
        // Gets the data repository in write mode
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(NameEntry.TABLE_NAME, null, null);

        ContentValues values = new ContentValues();
        for (AbstractNameEntry enter : names) {
            // A null column list writes every column.
            buildNameEntryValues(enter, values, null);
            // Each inserted row gets a new _ID from the INTEGER PRIMARY KEY column.
            db.insert(NameEntry.TABLE_NAME, NameEntry.NULLABLE, values);
        }

        db.close();

        return true;
    }


    /**
     * Build ContentValues from NameEntry
     *
     * @param names   input NameEntry
     * @param values  result ContentValues
     * @param toWrite if not null write only the names fields given in this list from the NameEntry
     */
    private void buildNameEntryValues(AbstractNameEntry names, ContentValues values, List<String> toWrite) {
        // Clearing is needed because callers reuse one ContentValues across several entries.
        values.clear();
        if (toWrite == null) {
            values.put(NameEntry.NAME, names.getName());
            // Booleans are stored as 1 or 0, and readFromDB reads only 1 as true.
            values.put(NameEntry.GENDER, (names.isMan() ? 1 : 0));
            values.put(NameEntry.CATEGORY, names.getCategoryString());
            values.put(NameEntry.DATE, SQLdateFormat.format(names.getDate()));
            values.put(NameEntry.OFFSET, names.getOffset());
            values.put(NameEntry.LATITUDE, names.getLatitude());
            values.put(NameEntry.LONGITUDE, names.getLongitude());
            values.put(NameEntry.LOCALITY, names.getLocality());
            values.put(NameEntry.ADMIN, names.getAdmin());
            values.put(NameEntry.COUNTRY, names.getCountry());
            values.put(NameEntry.PRIMARY, (names.isPrimary() ? 1 : 0));
            values.put(NameEntry.SECONDARY, (names.isSecondary() ? 1 : 0));
        } else {
            // Columns not listed are skipped, and names in toWrite that match no column are
            // ignored.
            if (toWrite.contains(NameEntry.NAME)) {
                values.put(NameEntry.NAME, names.getName());
            }
            if (toWrite.contains(NameEntry.GENDER)) {
                values.put(NameEntry.GENDER, (names.isMan() ? 1 : 0));
            }
            if (toWrite.contains(NameEntry.CATEGORY)) {
                values.put(NameEntry.CATEGORY, names.getCategoryString());

            }
            if (toWrite.contains(NameEntry.DATE)) {
                values.put(NameEntry.DATE, SQLdateFormat.format(names.getDate()));
            }
            if (toWrite.contains(NameEntry.OFFSET)) {
                values.put(NameEntry.OFFSET, names.getOffset());
            }
            if (toWrite.contains(NameEntry.LATITUDE)) {
                values.put(NameEntry.LATITUDE, names.getLatitude());
            }
            if (toWrite.contains(NameEntry.LONGITUDE)) {
                values.put(NameEntry.LONGITUDE, names.getLongitude());
            }
            if (toWrite.contains(NameEntry.LOCALITY)) {
                values.put(NameEntry.LOCALITY, names.getLocality());
            }
            if (toWrite.contains(NameEntry.ADMIN)) {
                values.put(NameEntry.ADMIN, names.getAdmin());
            }
            if (toWrite.contains(NameEntry.COUNTRY)) {
                values.put(NameEntry.COUNTRY, names.getCountry());
            }
            if (toWrite.contains(NameEntry.PRIMARY)) {
                values.put(NameEntry.PRIMARY, (names.isPrimary() ? 1 : 0));
            }
            if (toWrite.contains(NameEntry.SECONDARY)) {
                values.put(NameEntry.SECONDARY, (names.isSecondary() ? 1 : 0));
            }
        }
    }

    /**
     * Counts rows by running SELECT * and reading the cursor's row count, so no row data reaches
     * the caller. An empty table gives 0.
     */
    public int getNumberEntries() {

        NamesOpenHelper mDbHelper = new NamesOpenHelper();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String countQuery = "SELECT  * FROM " + NameEntry.TABLE_NAME;

        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        db.close();

        return cnt;
    }

    /**
     * Replaces the contents of names with every row, ordered by name ascending. The list is
     * cleared before the query, so an empty table leaves it empty. Returns true.
     */
    public boolean readFromDB(NameList names) {
        NamesOpenHelper mDbHelper = new NamesOpenHelper();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        names.clear();

        String[] projection = new String[]{
                NameEntry._ID,
                NameEntry.NAME,
                NameEntry.GENDER,
                NameEntry.CATEGORY,
                NameEntry.DATE,
                NameEntry.OFFSET,
                NameEntry.LATITUDE,
                NameEntry.LONGITUDE,
                NameEntry.LOCALITY,
                NameEntry.ADMIN,
                NameEntry.COUNTRY,
                NameEntry.PRIMARY,
                NameEntry.SECONDARY,
        };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = NameEntry.NAME + " ASC";
        Cursor cursor = db.query(
                NameEntry.TABLE_NAME,   // The table to query
                projection,             // The columns to return
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );
        // Birth date of the current row; kept unchanged if the stored date can't be parsed
        Calendar mDay = Calendar.getInstance();
        while (cursor.moveToNext()) {
            String tmpName = cursor.getString(cursor.getColumnIndexOrThrow(NameEntry.NAME));
            // Any stored value other than 1, including 0, reads as false.
            boolean tmpGender = cursor.getInt(cursor.getColumnIndexOrThrow(NameEntry.GENDER)) == 1;

            String tmpDay = cursor.getString(cursor.getColumnIndexOrThrow(NameEntry.DATE));
            // On the first row a parse failure leaves the current time that Calendar.getInstance()
            // returned.
            try {
                mDay.setTime(SQLdateFormat.parse(tmpDay));
            } catch (ParseException e) {
            }
            String tmpCategory = cursor.getString(cursor.getColumnIndexOrThrow(NameEntry.CATEGORY));
            float tmpOffset = cursor.getFloat(cursor.getColumnIndexOrThrow(NameEntry.OFFSET));
            float tmpLatitude = cursor.getFloat(cursor.getColumnIndexOrThrow(NameEntry.LATITUDE));
            float tmpLongitude = cursor.getFloat(cursor.getColumnIndexOrThrow(NameEntry.LONGITUDE));
            String tmpLocality = cursor.getString(cursor.getColumnIndexOrThrow(NameEntry.LOCALITY));
            String tmpAdmin = cursor.getString(cursor.getColumnIndexOrThrow(NameEntry.ADMIN));
            String tmpCountry = cursor.getString(cursor.getColumnIndexOrThrow(NameEntry.COUNTRY));

            // The primary and secondary flags and the category are set after creation because
            // createEntry takes none of them.
            AbstractNameEntry tmpEnter = AbstractNameEntry.createEntry(tmpName, tmpGender, mDay, tmpOffset, tmpLatitude, tmpLongitude, tmpLocality, tmpAdmin, tmpCountry);
            tmpEnter.setPrimary(cursor.getInt(cursor.getColumnIndexOrThrow(NameEntry.PRIMARY)) == 1);
            tmpEnter.setSecondary(cursor.getInt(cursor.getColumnIndexOrThrow(NameEntry.SECONDARY)) == 1);

            tmpEnter.setCategoryString(tmpCategory);

            names.add(tmpEnter);
        }

        cursor.close();
        db.close();

        return true;
    }


    /**
     * Built anew for each operation; onCreate creates the table only when the database file is
     * first created.
     */
    public class NamesOpenHelper extends SQLiteOpenHelper {
        /**
         * An _ID declared INTEGER PRIMARY KEY gets its value from SQLite on insert. The column
         * order here differs from the read projection, which works because readFromDB looks each
         * column up by name.
         */
        private static final String NAME_TABLE_CREATE = "CREATE TABLE " + NameEntry.TABLE_NAME + " (" +
                NameEntry._ID + " INTEGER PRIMARY KEY, " +
                NameEntry.NAME + TEXT_TYPE + COMMA +
                NameEntry.CATEGORY + TEXT_TYPE + COMMA +
                NameEntry.GENDER + INT_TYPE + COMMA +
                NameEntry.DATE + TEXT_TYPE + COMMA +
                NameEntry.OFFSET + REAL_TYPE + COMMA +
                NameEntry.LATITUDE + REAL_TYPE + COMMA +
                NameEntry.LONGITUDE + REAL_TYPE + COMMA +
                NameEntry.LOCALITY + TEXT_TYPE + COMMA +
                NameEntry.ADMIN + TEXT_TYPE + COMMA +
                NameEntry.COUNTRY + TEXT_TYPE + COMMA +
                NameEntry.TIMEZONE + TEXT_TYPE + COMMA +
                NameEntry.PRIMARY + INT_TYPE + COMMA +
                NameEntry.SECONDARY + INT_TYPE + ");";


        NamesOpenHelper() {
            // Uses the outer instance's context, so a helper can only be built from a
            // NamesDbManager.
            super(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(NAME_TABLE_CREATE);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * The NamesDbReaderContract database is still at initial version so to downgrade
         * simply drop and ( re )create the tables.
         *
         * @param db         The database.
         * @param oldVersion The old database version.
         * @param newVersion The new database version.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping the table discards every stored entry before the empty table is created
            // again.
            db.execSQL("DROP TABLE IF EXISTS " + NameEntry.TABLE_NAME);
            db.execSQL(NAME_TABLE_CREATE);
        }
    }

}
