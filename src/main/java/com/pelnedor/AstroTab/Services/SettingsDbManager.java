/*
 * Stores the app's settings in a SQLite database with tables for aspects, signs, planets and
 * shared key/value pairs, and converts between those rows and in-memory Aspect, Planet and Sign
 * objects. Each public method builds a fresh SettingsOpenHelper, opens the database, runs its
 * query, insert, update or delete, and closes it again, so no connection is held between calls.
 * List writers replace a whole group of rows: they delete that group (transit or natal aspects,
 * secondary or primary planets, or every sign) and insert one row per object. List readers rebuild
 * objects from those rows. The writers that take a single Aspect or Sign only update the color
 * column of rows that already exist.
 */
package com.pelnedor.AstroTab.Services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.AspectList;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.Sign;

import java.util.ArrayList;

public class SettingsDbManager {

    /**
     * Each type suffix starts with a space so it can be appended directly after a column name in
     * the CREATE strings.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INT";
    private static final String REAL_TYPE = " REAL";
    private static final String COMMA = ", ";
    private static final String DATABASE_NAME = "settings.db";
    /**
     * Raising this makes the platform call onUpgrade on databases created with a lower version, so
     * onUpgrade must handle every step up to this number.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Used to open the database and passed to the Aspect, Planet and Sign constructors when rows
     * are turned back into objects.
     */
    private Context mContext;

    public SettingsDbManager(Context context)
    {
        mContext = context;
    }

    /**
     * Declared as an inner class rather than a static one because its constructor reads the outer
     * mContext, so it can only be created from a SettingsDbManager instance.
     */
    public class SettingsOpenHelper extends SQLiteOpenHelper {

        /**
         * Key/value table whose value column is an integer; _ID is an INTEGER PRIMARY KEY, so
         * SQLite fills it with the rowid.
         */
        private static final String SHARED_TABLE_CREATE =
                "CREATE TABLE " + SettingsDbReaderContract.SharedEntry.TABLE_NAME + " (" +
                        SettingsDbReaderContract.SharedEntry._ID + " INTEGER PRIMARY KEY" + COMMA +
                        SettingsDbReaderContract.SharedEntry.KEY + TEXT_TYPE + COMMA +
                        SettingsDbReaderContract.SharedEntry.VALUE + INT_TYPE +
                ");";

        /**
         * The color column here must match the one onUpgrade adds, because fresh installs get it
         * from this statement and version 1 databases get it from the ALTER TABLE.
         */
        private static final String ASPECT_TABLE_CREATE =
                "CREATE TABLE " + SettingsDbReaderContract.AspectEntry.TABLE_NAME + " (" +
                        SettingsDbReaderContract.AspectEntry._ID + " INTEGER PRIMARY KEY" + COMMA +
                        SettingsDbReaderContract.AspectEntry.ASPECT_ID + INT_TYPE + COMMA +
                        SettingsDbReaderContract.AspectEntry.NAME + TEXT_TYPE + COMMA +
                        SettingsDbReaderContract.AspectEntry.TYPE + TEXT_TYPE + COMMA +
                        SettingsDbReaderContract.AspectEntry.EFFECT + TEXT_TYPE + COMMA +
                        SettingsDbReaderContract.AspectEntry.MAX_ORB + INT_TYPE + COMMA +
                        SettingsDbReaderContract.AspectEntry.COLOR + INT_TYPE + COMMA +
                        SettingsDbReaderContract.AspectEntry.IS_TRANSIT + INT_TYPE +
                        ");";

        /**
         * Element, type and polarity are declared INT, but the sign writer stores the label
         * strings from the contract, which SQLite's loose typing keeps as text.
         */
        private static final String SIGN_TABLE_CREATE =
                "CREATE TABLE " + SettingsDbReaderContract.SignEntry.TABLE_NAME + " (" +
                        SettingsDbReaderContract.SignEntry._ID + " INTEGER PRIMARY KEY" + COMMA +
                        SettingsDbReaderContract.SignEntry.NAME + TEXT_TYPE + COMMA +
                        SettingsDbReaderContract.SignEntry.ELEMENT + INT_TYPE + COMMA +
                        SettingsDbReaderContract.SignEntry.TYPE + INT_TYPE + COMMA +
                        SettingsDbReaderContract.SignEntry.POLARITY + INT_TYPE + COMMA +
                        SettingsDbReaderContract.SignEntry.COLOR + INT_TYPE +
                        ");";

        /**
         * Childrens and ascendance are free-form text; an empty ascendance marks a planet that the
         * reader builds from its stored planet id.
         */
        private static final String PLANET_TABLE_CREATE =
                "CREATE TABLE " + SettingsDbReaderContract.PlanetEntry.TABLE_NAME + " (" +
                        SettingsDbReaderContract.PlanetEntry._ID + " INTEGER PRIMARY KEY" + COMMA +
                        SettingsDbReaderContract.PlanetEntry.PLANET_ID + INT_TYPE + COMMA +
                        SettingsDbReaderContract.PlanetEntry.NAME + TEXT_TYPE + COMMA +
                        SettingsDbReaderContract.PlanetEntry.MULTIPLICATOR + REAL_TYPE + COMMA +
                        SettingsDbReaderContract.PlanetEntry.DRAWABLE + TEXT_TYPE + COMMA +
                        SettingsDbReaderContract.PlanetEntry.COLOR + INT_TYPE + COMMA +
                        SettingsDbReaderContract.PlanetEntry.IS_SECONDARY + INT_TYPE + COMMA +
                        SettingsDbReaderContract.PlanetEntry.CHILDRENS + TEXT_TYPE + COMMA +
                        SettingsDbReaderContract.PlanetEntry.ASCENDANCE + TEXT_TYPE +
                        ");";

        SettingsOpenHelper()
        {
            super(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet, creating all four tables in one
         * pass; a table added here also needs an onUpgrade step for databases that already exist.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(ASPECT_TABLE_CREATE);
            db.execSQL(SHARED_TABLE_CREATE);
            db.execSQL(SIGN_TABLE_CREATE);
            db.execSQL(PLANET_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // This is the only upgrade path, so any other pair of versions leaves the schema as it
            // is.
            if (oldVersion == 1 && newVersion ==2)
            {
                // Adds the color column that version 1 aspect tables lack; rows that already exist
                // get no color value until the aspects are rewritten.
                sqLiteDatabase.execSQL("ALTER TABLE " +
                        SettingsDbReaderContract.AspectEntry.TABLE_NAME + " ADD " +
                        SettingsDbReaderContract.AspectEntry.COLOR + " " + INT_TYPE);
            }
        }
    }

    /**
     * Counts the stored aspect rows in the transit group or the natal group; the count comes from
     * the table, not from the list passed in.
     */
    public int getNumberEntries(AspectList aspects, boolean transit)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sortOrder = null;

        String[] projection = {
                SettingsDbReaderContract.AspectEntry.IS_TRANSIT,
        };

        // With no wildcards in the argument, LIKE against "1" or "0" matches the integer flag
        // exactly, so this works as an equality test.
        String selection = SettingsDbReaderContract.AspectEntry.IS_TRANSIT + " LIKE ?";

        // For example, transit == true binds "1" and counts only the rows written with is_transit
        // 1.
        int isTransit = (transit)?1:0;
        String[] selectionArgs = {
                String.valueOf(isTransit)
        };
        Cursor cur = db.query(
                SettingsDbReaderContract.AspectEntry.TABLE_NAME,  // The table to query
                projection,                                       // The columns to return
                selection,                                        // The columns for the where clause
                selectionArgs,                                    // The values for the where clause
                null,                                             // don't group the rows
                null,                                             // don't filter by row groups
                sortOrder);                                       // The sort order

        // The number of rows the query matched; the cursor and database are closed before
        // returning so no handle leaks between calls.
        int cnt = cur.getCount();
        cur.close();
        db.close();
        return cnt;
    }

    /**
     * Counts the stored planet rows in the secondary or primary group, using the same LIKE-on-flag
     * test as the aspect count.
     */
    public int getNumberEntries(PlanetList planets, boolean secondary)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sortOrder = null;

        String[] projection = {
                SettingsDbReaderContract.PlanetEntry.IS_SECONDARY,
        };

        String selection = SettingsDbReaderContract.PlanetEntry.IS_SECONDARY + " LIKE ?";

        int isSecondary = (secondary)?1:0;
        String[] selectionArgs = {
                String.valueOf(isSecondary)
        };
        Cursor cur = db.query(
                SettingsDbReaderContract.PlanetEntry.TABLE_NAME,  // The table to query
                projection,                                       // The columns to return
                selection,                                        // The columns for the where clause
                selectionArgs,                                    // The values for the where clause
                null,                                             // don't group the rows
                null,                                             // don't filter by row groups
                sortOrder);                                       // The sort order

        int cnt = cur.getCount();
        cur.close();
        db.close();
        return cnt;
    }
    /**
     * Counts every sign row with an unfiltered SELECT, whatever the list passed in holds.
     */
    public int getNumberEntries(ArrayList<Sign> signList)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String countQuery = "SELECT  * FROM " + SettingsDbReaderContract.SignEntry.TABLE_NAME;
        Cursor cur = db.rawQuery(countQuery, null);

        int cnt = cur.getCount();
        cur.close();
        db.close();
        return cnt;
    }



    /**
     * Clears the list first, so afterwards it holds only the rows of the chosen group, in
     * ascending aspect id order; returns how many were loaded.
     */
    public int readFromDB(AspectList aspects, boolean transit)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        aspects.clear();

        String[] projection = {
                SettingsDbReaderContract.AspectEntry._ID,
                SettingsDbReaderContract.AspectEntry.ASPECT_ID,
                SettingsDbReaderContract.AspectEntry.COLOR,
                SettingsDbReaderContract.AspectEntry.MAX_ORB,
                SettingsDbReaderContract.AspectEntry.IS_TRANSIT
        };

        String selection = SettingsDbReaderContract.AspectEntry.IS_TRANSIT + " LIKE ?";
        int isTransit = (transit)?1:0;
        String[] selectionArgs = {
               String.valueOf(isTransit)
        };

        String sortOrder =
                SettingsDbReaderContract.AspectEntry.ASPECT_ID  + " ASC";

        // Zero matching rows leaves the list empty and returns 0.
        Cursor cur = db.query(
                SettingsDbReaderContract.AspectEntry.TABLE_NAME,  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the where clause
                selectionArgs,                            // The values for the where clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder                                 // The sort order
        );

        while (cur.moveToNext())
        {
            int aspectID = cur.getInt(
                    cur.getColumnIndexOrThrow(SettingsDbReaderContract.AspectEntry.ASPECT_ID));
            int color = cur.getInt(
                    cur.getColumnIndexOrThrow(SettingsDbReaderContract.AspectEntry.COLOR));
            int maxOrb = cur.getInt(
                    cur.getColumnIndexOrThrow(SettingsDbReaderContract.AspectEntry.MAX_ORB));
            // The flag comes from the row, which matches the transit argument because of the
            // selection.
            boolean iT = cur.getInt(
                    cur.getColumnIndexOrThrow(SettingsDbReaderContract.AspectEntry.IS_TRANSIT)) == 1;

            // The aspect is rebuilt from its id, and then the color and max orb stored in the row
            // are applied; the name, type and effect columns are written but not read back.
            Aspect aspect = new Aspect(mContext, aspectID, iT);
            aspect.setColor(color);
            aspect.setMaxOrb(maxOrb);
            aspects.add(aspect);
        }

        cur.close();
        db.close();
        return aspects.size();
    }

    /**
     * Rebuilds planets of one group into the list, reusing any planet the list already holds with
     * the same id; unlike the aspect reader it does not clear the list first.
     */
    public int readFromDB(PlanetList planets, boolean secondary)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                SettingsDbReaderContract.PlanetEntry._ID,
                SettingsDbReaderContract.PlanetEntry.PLANET_ID,
                SettingsDbReaderContract.PlanetEntry.NAME,
                SettingsDbReaderContract.PlanetEntry.MULTIPLICATOR,
                SettingsDbReaderContract.PlanetEntry.DRAWABLE,
                SettingsDbReaderContract.PlanetEntry.COLOR,
                SettingsDbReaderContract.PlanetEntry.CHILDRENS,
                SettingsDbReaderContract.PlanetEntry.ASCENDANCE,
                SettingsDbReaderContract.PlanetEntry.IS_SECONDARY
        };

        String selection = SettingsDbReaderContract.PlanetEntry.IS_SECONDARY + " LIKE ?";
        int isSecondary = (secondary)?1:0;
        String[] selectionArgs = {
                String.valueOf(isSecondary)
        };

        // No sort order is given, so rows come back in whatever order SQLite returns them.
        Cursor cur = db.query(
                SettingsDbReaderContract.PlanetEntry.TABLE_NAME,  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the where clause
                selectionArgs,                            // The values for the where clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
                );

        while (cur.moveToNext())
        {
            int planetId = cur.getInt(
                    cur.getColumnIndexOrThrow(SettingsDbReaderContract.PlanetEntry.PLANET_ID));
            String name = cur.getString(
                    cur.getColumnIndexOrThrow(SettingsDbReaderContract.PlanetEntry.NAME));
            float mult = cur.getFloat(
                    cur.getColumnIndexOrThrow(SettingsDbReaderContract.PlanetEntry.MULTIPLICATOR));
            String drawable = cur.getString(
                    cur.getColumnIndexOrThrow(SettingsDbReaderContract.PlanetEntry.DRAWABLE));
            int color = cur.getInt(
                    cur.getColumnIndexOrThrow(SettingsDbReaderContract.PlanetEntry.COLOR));
            boolean isSec = cur.getInt(
                    cur.getColumnIndexOrThrow(SettingsDbReaderContract.PlanetEntry.IS_SECONDARY))
                    == 1;
            String childrens = cur.getString(
                    cur.getColumnIndexOrThrow(SettingsDbReaderContract.PlanetEntry.CHILDRENS));
            String ascendance = cur.getString(
                    cur.getColumnIndexOrThrow(SettingsDbReaderContract.PlanetEntry.ASCENDANCE));

            // Looks up an existing planet by the stored id so its object is reused rather than
            // replaced.
            Planet p = planets.getId(planetId);
            // ascendance is never null for rows written by writeToDB, which stores "" when a
            // planet has no ascendance; a non-empty value means the planet is defined by that XML
            // definition.
            if (!ascendance.equals(""))
            {
                if (p == null)
                    p = new Planet(isSec);
                p.setName(name);
                // The ascendance definition is parsed against the same list, so planets it refers
                // to should already be loaded when this row is read.
                p.getAscendance().setXMLdefinition(mContext, planets, ascendance);
                // In this branch the id is assigned through setId with the list and flag instead
                // of being taken from the stored planet_id.
                p.setId(planets, isSec);
                p.setDrawableName(drawable);
            } else {
                 // A planet without an ascendance is built from its stored id, as the aspect
                 // reader does.
                 if (p == null)
                    p = new Planet(mContext, planetId, isSec);
            }
            // Children, multiplier and color from the row are applied in both branches, overriding
            // whatever the found or new planet held.
            p.setChildrensList(childrens);
            p.setAspectMultiplicator(mult);
            p.setColor(color);
            planets.add(p);
        }

        cur.close();
        db.close();
        return  planets.size();
    }

    /**
     * Replaces the list's contents with one Sign per stored row and always returns true, even when
     * the table is empty.
     */
    public boolean readFromDB(ArrayList<Sign> signs)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                SettingsDbReaderContract.SignEntry._ID,
                SettingsDbReaderContract.SignEntry.NAME,
                SettingsDbReaderContract.SignEntry.TYPE,
                SettingsDbReaderContract.SignEntry.ELEMENT,
                SettingsDbReaderContract.SignEntry.POLARITY,
                SettingsDbReaderContract.SignEntry.COLOR
        };

        signs.clear();
        Cursor cur = db.query(
                SettingsDbReaderContract.SignEntry.TABLE_NAME,  // The table to query
                projection,                               // The columns to return
                null,                                // The columns for the where clause
                null,                            // The values for the where clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );

        while (cur.moveToNext())
        {
            int id = cur.getInt(cur.getColumnIndexOrThrow(SettingsDbReaderContract.SignEntry._ID));
            String name = cur.getString(cur.getColumnIndexOrThrow(SettingsDbReaderContract.SignEntry.NAME));
            // Element, type and polarity are read as strings because writeToDB stores the
            // contract's label strings in these columns.
            String element = cur.getString(cur.getColumnIndexOrThrow(SettingsDbReaderContract.SignEntry.ELEMENT));
            String type = cur.getString(cur.getColumnIndexOrThrow(SettingsDbReaderContract.SignEntry.TYPE));
            String polarity = cur.getString(cur.getColumnIndexOrThrow(SettingsDbReaderContract.SignEntry.POLARITY));
            int color = cur.getInt(cur.getColumnIndexOrThrow(SettingsDbReaderContract.SignEntry.COLOR));

            // The sign index is taken as _ID minus one. writeToDB empties the table before
            // inserting, and SQLite then gives the rows rowids 1, 2, 3 and so on, so the row with
            // _ID 5 becomes index 4 when the signs were inserted in index order.
            Sign s = new Sign(mContext, id-1, false);
            s.name = name;
            s.element = element;
            s.type = type;
            s.polarity = polarity;
            s.setColor(color);
            signs.add(s);
        }

        cur.close();
        db.close();
        return true;
    }

    /**
     * Loads only the color of one sign, finding its row by the contract name at s.getSign(); if no
     * row matches, s is left unchanged, and the method returns true either way.
     */
    public boolean readFromDB(Sign s)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                SettingsDbReaderContract.SignEntry._ID,
                SettingsDbReaderContract.SignEntry.NAME,
                SettingsDbReaderContract.SignEntry.COLOR
        };


        String selection = SettingsDbReaderContract.SignEntry.NAME + " LIKE ?";
        // For example, getSign() == 0 binds "ARIES"; an index outside 0..11 throws
        // ArrayIndexOutOfBoundsException before the query runs.
        String[] selectionArgs = {
                String.valueOf(SettingsDbReaderContract.SignEntry.value.NAME[s.getSign()])
        };

        Cursor cur = db.query(
                SettingsDbReaderContract.SignEntry.TABLE_NAME,  // The table to query
                projection,                               // The columns to return
                selection,                                // The columns for the where clause
                selectionArgs,                            // The values for the where clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );
        if (cur.moveToFirst())
        {
            int color = cur.getInt(cur.getColumnIndexOrThrow(SettingsDbReaderContract.SignEntry.COLOR));
            s.setColor(color);
        }
        cur.close();
        db.close();
        return true;
    }

    /**
     * Replaces every row of one aspect group with the contents of the list; always returns true.
     */
    public boolean writeToDB(AspectList aspects, boolean transit)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selection = SettingsDbReaderContract.AspectEntry.IS_TRANSIT + " LIKE ?";
        int isTransit = (transit)?1:0;
        String[] selectionArgs = {
                String.valueOf(isTransit)
        };
        // Removing the whole group first means aspects dropped from the list also disappear from
        // the table.
        db.delete(SettingsDbReaderContract.AspectEntry.TABLE_NAME, selection, selectionArgs);
        ContentValues values = new ContentValues();
        for (Aspect a : aspects)
        {
           // One ContentValues is reused for every row, so it is cleared first to keep columns
           // from the previous aspect out of the next insert.
           values.clear();
            values.put(SettingsDbReaderContract.AspectEntry.ASPECT_ID, a.getAspectType());
            values.put(SettingsDbReaderContract.AspectEntry.NAME, a.getName());
            // The type column holds the MAJOR or MINOR label from the contract, chosen by
            // isMinor().
            values.put(SettingsDbReaderContract.AspectEntry.TYPE,
                    (a.isMinor())? SettingsDbReaderContract.AspectEntry.value.MINOR: SettingsDbReaderContract.AspectEntry.value.MAJOR);
            values.put(SettingsDbReaderContract.AspectEntry.EFFECT, a.getEffectString());
            values.put(SettingsDbReaderContract.AspectEntry.COLOR, a.getColor());
            values.put(SettingsDbReaderContract.AspectEntry.MAX_ORB, a.getMaxOrb());
            // The stored flag comes from each aspect's own isTransit(), not from the transit
            // argument, so an aspect whose flag differs is stored in the other group.
            isTransit = (a.isTransit())?1:0;
            values.put(SettingsDbReaderContract.AspectEntry.IS_TRANSIT, isTransit);
            db.insert(SettingsDbReaderContract.AspectEntry.TABLE_NAME,
                    SettingsDbReaderContract.AspectEntry.NULLABLE, values);
        }
        db.close();
        return true;
    }

    /**
     * Updates only the color of the aspect rows in a's transit group whose column equals param.
     * The column name is placed into the WHERE text as given, so it must be a column of the
     * aspects table, while param is bound as an argument. Returns true whatever number of rows
     * changed.
     */
    public boolean writeToDB(Aspect a, String column, String param)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selection =
                SettingsDbReaderContract.AspectEntry.IS_TRANSIT + " = ? and " + column + " = ?";
        String[] selectionArgs = {
                String.valueOf((a.isTransit())?1:0),
                param
        };
        ContentValues values = new ContentValues();
        values.put(SettingsDbReaderContract.AspectEntry.COLOR, a.getColor());

        db.update(SettingsDbReaderContract.AspectEntry.TABLE_NAME, values, selection, selectionArgs);
        db.close();
        return true;
    }

    /**
     * Sets s's color on every sign row whose column named by which equals sign; which is placed
     * into the SQL as given and must name a column of the signs table.
     */
    public boolean writeToDB(Sign s, String which, String sign)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selection = which + " = ?";
        String[] selectionArgs = {
                sign
        };
        ContentValues values = new ContentValues();
        values.put(SettingsDbReaderContract.SignEntry.COLOR, s.getColor());

        db.update(SettingsDbReaderContract.SignEntry.TABLE_NAME, values, selection, selectionArgs);
        db.close();
        return true;
    }

    /**
     * Replaces every row of one planet group with the list's planets; always returns true.
     */
    public boolean writeToDB(PlanetList planets, boolean secondary)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selection = SettingsDbReaderContract.PlanetEntry.IS_SECONDARY + " LIKE ?";
        int isSecondary = (secondary)?1:0;
        String[] selectionArgs = {
                String.valueOf(isSecondary)
        };
        db.delete(SettingsDbReaderContract.PlanetEntry.TABLE_NAME, selection, selectionArgs);

        ContentValues values = new ContentValues();
        for (Planet p : planets)
        {
            values.clear();
            values.put(SettingsDbReaderContract.PlanetEntry.PLANET_ID, p.getId());
            values.put(SettingsDbReaderContract.PlanetEntry.NAME, p.getName());
            values.put(SettingsDbReaderContract.PlanetEntry.MULTIPLICATOR, p.getAspectMultiplicator());
            values.put(SettingsDbReaderContract.PlanetEntry.DRAWABLE, p.getDrawableName());
            values.put(SettingsDbReaderContract.PlanetEntry.COLOR, p.getColor());
            // Unlike the aspect writer, the stored flag comes from the secondary argument, so
            // every planet in the list is filed under that group.
            isSecondary = (secondary)?1:0;
            values.put(SettingsDbReaderContract.PlanetEntry.IS_SECONDARY, isSecondary);
            values.put(SettingsDbReaderContract.PlanetEntry.CHILDRENS, p.getChildrensList());
            // A null ascendance is stored as "", which readFromDB treats as a planet to rebuild
            // from its planet id.
            values.put(SettingsDbReaderContract.PlanetEntry.ASCENDANCE,
                    (p.getAscendance() == null) ? "" : p.getAscendance().getXMLdefinition());
            db.insert(SettingsDbReaderContract.PlanetEntry.TABLE_NAME,
                    SettingsDbReaderContract.PlanetEntry.NULLABLE, values);
        }
        db.close();
        return true;
    }

    /**
     * Rewrites the whole signs table from the list, filling the name, element, type and polarity
     * labels from the contract for each sign's index.
     */
    public void writeToDB(ArrayList<Sign> signs)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Row i holds NAME[i], ELEMENT[i % 4], TYPE[i % 3] and POLARITY[i % 2]. For example, i = 5
        // gives VIRGO, EARTH, MUTABLES and NEGATIVES.
        final String[][] TABLE = {
                {SettingsDbReaderContract.SignEntry.value.NAME[0],
                        SettingsDbReaderContract.SignEntry.value.ELEMENT[0],
                        SettingsDbReaderContract.SignEntry.value.TYPE[0],
                        SettingsDbReaderContract.SignEntry.value.POLARITY[0]},
                {SettingsDbReaderContract.SignEntry.value.NAME[1],
                        SettingsDbReaderContract.SignEntry.value.ELEMENT[1],
                        SettingsDbReaderContract.SignEntry.value.TYPE[1],
                        SettingsDbReaderContract.SignEntry.value.POLARITY[1]},
                {SettingsDbReaderContract.SignEntry.value.NAME[2],
                        SettingsDbReaderContract.SignEntry.value.ELEMENT[2],
                        SettingsDbReaderContract.SignEntry.value.TYPE[2],
                        SettingsDbReaderContract.SignEntry.value.POLARITY[0]},
                {SettingsDbReaderContract.SignEntry.value.NAME[3],
                        SettingsDbReaderContract.SignEntry.value.ELEMENT[3],
                        SettingsDbReaderContract.SignEntry.value.TYPE[0],
                        SettingsDbReaderContract.SignEntry.value.POLARITY[1]},
                {SettingsDbReaderContract.SignEntry.value.NAME[4],
                        SettingsDbReaderContract.SignEntry.value.ELEMENT[0],
                        SettingsDbReaderContract.SignEntry.value.TYPE[1],
                        SettingsDbReaderContract.SignEntry.value.POLARITY[0]},
                {SettingsDbReaderContract.SignEntry.value.NAME[5],
                        SettingsDbReaderContract.SignEntry.value.ELEMENT[1],
                        SettingsDbReaderContract.SignEntry.value.TYPE[2],
                        SettingsDbReaderContract.SignEntry.value.POLARITY[1]},
                {SettingsDbReaderContract.SignEntry.value.NAME[6],
                        SettingsDbReaderContract.SignEntry.value.ELEMENT[2],
                        SettingsDbReaderContract.SignEntry.value.TYPE[0],
                        SettingsDbReaderContract.SignEntry.value.POLARITY[0]},
                {SettingsDbReaderContract.SignEntry.value.NAME[7],
                        SettingsDbReaderContract.SignEntry.value.ELEMENT[3],
                        SettingsDbReaderContract.SignEntry.value.TYPE[1],
                        SettingsDbReaderContract.SignEntry.value.POLARITY[1]},
                {SettingsDbReaderContract.SignEntry.value.NAME[8],
                        SettingsDbReaderContract.SignEntry.value.ELEMENT[0],
                        SettingsDbReaderContract.SignEntry.value.TYPE[2],
                        SettingsDbReaderContract.SignEntry.value.POLARITY[0]},
                {SettingsDbReaderContract.SignEntry.value.NAME[9],
                        SettingsDbReaderContract.SignEntry.value.ELEMENT[1],
                        SettingsDbReaderContract.SignEntry.value.TYPE[0],
                        SettingsDbReaderContract.SignEntry.value.POLARITY[1]},
                {SettingsDbReaderContract.SignEntry.value.NAME[10],
                        SettingsDbReaderContract.SignEntry.value.ELEMENT[2],
                        SettingsDbReaderContract.SignEntry.value.TYPE[1],
                        SettingsDbReaderContract.SignEntry.value.POLARITY[0]},
                {SettingsDbReaderContract.SignEntry.value.NAME[11],
                        SettingsDbReaderContract.SignEntry.value.ELEMENT[3],
                        SettingsDbReaderContract.SignEntry.value.TYPE[2],
                        SettingsDbReaderContract.SignEntry.value.POLARITY[1]}
        };

        // Deleting every row leaves the table empty, so the inserts below get rowids from 1 in
        // list order, which readFromDB turns back into indexes by subtracting one.
        db.delete(SettingsDbReaderContract.SignEntry.TABLE_NAME, null, null);
        ContentValues values = new ContentValues();
        for (Sign s : signs)
        {
            values.clear();
            // s.getSign() has to be in 0..11 to index TABLE, or the loop throws partway through,
            // after the old rows have already been deleted.
            values.put(SettingsDbReaderContract.SignEntry.NAME, TABLE[s.getSign()][0]);
            values.put(SettingsDbReaderContract.SignEntry.ELEMENT, TABLE[s.getSign()][1]);
            values.put(SettingsDbReaderContract.SignEntry.TYPE, TABLE[s.getSign()][2]);
            values.put(SettingsDbReaderContract.SignEntry.POLARITY, TABLE[s.getSign()][3]);
            values.put(SettingsDbReaderContract.SignEntry.COLOR, s.getColor());

            db.insert(SettingsDbReaderContract.SignEntry.TABLE_NAME,
                    SettingsDbReaderContract.SignEntry.NULLABLE, values);
        }

        db.close();
        return ;
    }

    /**
     * Updates the color of the one sign row whose name is the contract name at s.getSign(); if no
     * row has that name, nothing changes.
     */
    public boolean writeToDB(Sign s)
    {
        SettingsOpenHelper dbHelper = new SettingsOpenHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selection = SettingsDbReaderContract.SignEntry.NAME + " LIKE ?";
        String[] selectionArgs = {
                SettingsDbReaderContract.SignEntry.value.NAME[s.getSign()]
        };

        ContentValues values = new ContentValues();
        values.put(SettingsDbReaderContract.SignEntry.COLOR, s.getColor());

        db.update(SettingsDbReaderContract.SignEntry.TABLE_NAME, values, selection, selectionArgs);
        db.close();

        return true;
    }

    /**
     * Removes the whole settings database file. The next method that opens a helper recreates the
     * empty tables through onCreate.
     */
    public static boolean deleteSettings(Context myContext)
    {
        return myContext.deleteDatabase(SettingsDbManager.DATABASE_NAME);
    }
}
