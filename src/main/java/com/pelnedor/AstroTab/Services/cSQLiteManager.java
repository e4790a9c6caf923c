/*
 * Looks up interpretation texts and transit scores in the bundled database interpret.db through
 * the inner DataBaseHelper. Every public lookup opens a fresh helper, runs an equality query on
 * three columns, reads only the first matching row, and then closes the cursor and the helper.
 * Text columns are picked by device language, French or English, so one row holds both. A lookup
 * with no match returns an empty string or a zero score array.
 */
package com.pelnedor.AstroTab.Services;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnedor.AstroTab.util.SQLiteAssetHelper;

import java.util.Locale;

public class cSQLiteManager {
	private Context mContext;
	
	public cSQLiteManager(Context _context)
	{
			// Only the context is kept; no database stays open between calls.
			mContext = _context;
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	public void close()
	{
		// Builds a new helper and closes it; each lookup already closes its own helper after its
		// query.
		DataBaseHelper dbHelper = new DataBaseHelper(mContext);
		dbHelper.close();
	}
	
	public String GetSunNatalText(String det, boolean moon_polarity)
	{
		// Sun rows are split by polarity, "m" when moon_polarity is true and "w" otherwise, while
		// the Asc and moon lookups use "na".
		String polarity;
		if (moon_polarity)
		{
			polarity = "m";
		}
		else
		{
			polarity = "w";
		}
		
		String s_ret = "";
		DataBaseHelper dbHelper = new DataBaseHelper(mContext);
		Cursor cursor = dbHelper.GetNatalText("Sun", det, polarity);
		
		
		
		// Column 0 is the single language column chosen by getLangage; with no row the empty
		// string is returned.
		if (cursor.moveToFirst())
			s_ret = cursor.getString(0);
		
		cursor.close();
		dbHelper.close();
		
		return s_ret;

	}
	
	public String GetAscNatalText(String det)
	{			
		String s_ret = "";
		DataBaseHelper dbHelper = new DataBaseHelper(mContext);
		// Type "Asc" with polarity "na", so only rows stored under that polarity value match.
		Cursor cursor = dbHelper.GetNatalText("Asc", det, "na");
		
		if (cursor.moveToFirst())
			s_ret = cursor.getString(0);
		
		cursor.close();
		dbHelper.close();
		
		return s_ret;

	}

	public String GetMoonNatalText(String det)
	{			
		String s_ret = "";
		DataBaseHelper dbHelper = new DataBaseHelper(mContext);
		Cursor cursor = dbHelper.GetNatalText("moon", det, "na");
		
		if (cursor.moveToFirst())
			s_ret = cursor.getString(0);
		
		cursor.close();
		dbHelper.close();
		
		return s_ret;

	}

	public String GetEventTransitText(String firstPlanet, String det,
			String secondPlanet) {
			
		
		String s_ret = "";
		DataBaseHelper dbHelper = new DataBaseHelper(mContext);
		// Queries the transit table by transiting planet, aspect and natal planet, in that order.
		Cursor cursor = dbHelper.GetTransitText(firstPlanet, det, secondPlanet);
			

		if (cursor.moveToFirst())
			s_ret = cursor.getString(0);
		
		cursor.close();
		dbHelper.close();
		
		return s_ret;
	}
	
	public String GetHumorTransitText(String firstPlanet, String det,
			String secondPlanet) {
			
		
		String s_ret = "";
		DataBaseHelper dbHelper = new DataBaseHelper(mContext);
		// Runs the same transit lookup and reads the same column as GetEventTransitText.
		Cursor cursor = dbHelper.GetTransitText(firstPlanet, det, secondPlanet);
			

		if (cursor.moveToFirst())
			s_ret = cursor.getString(0);
		
		cursor.close();
		dbHelper.close();
		
		return s_ret;
	}
	
	
	public int[] GetHWL(String firstPlanet, String det,
			String secondPlanet) {
			
		// Stays {0,0,0} when no row matches.
		int[] table = {0,0,0};
		DataBaseHelper dbHelper = new DataBaseHelper(mContext);
		Cursor cursor = dbHelper.GetHWL(firstPlanet, det, secondPlanet);
			

		if (cursor.moveToFirst())
		{
			// Column 0 is LEVEL, and columns 1 to 3 are HEALTH, WORK and LOVE.
			int level  = cursor.getInt(0);
			// apply level factor to each score
			
			for (int i = 0; i < table.length; i++)
			{
				// Each score is shifted up by one and then scaled by the level, e.g. LEVEL 2 with
				// HEALTH 0, WORK 1 and LOVE -1 gives {2, 4, 0}.
				table[i] = (cursor.getInt(i+1)+1)*level;
			}
		}
		
		cursor.close();
		dbHelper.close();
		
		return table;
	}
	
	
	public String GetSynastryWord(String natal_1, String aspect, String
			natal_2) {
			
		
		String s_ret = "";
		DataBaseHelper dbHelper = new DataBaseHelper(mContext);
		// Reads the synastry table keyed by first natal planet, aspect and second natal planet.
		Cursor cursor = dbHelper.GetSynastryWord(natal_1, aspect, natal_2);
			

		if (cursor.moveToFirst())
			s_ret = cursor.getString(0);
		
		cursor.close();
		dbHelper.close();
		
		return s_ret;
	}
	
	/**
	 * SQLiteAssetHelper subclass that opens interpret.db at version 3; each lookup gets a readable
	 * database and returns the cursor for the caller to close.
	 */
	public class DataBaseHelper extends SQLiteAssetHelper  {

		private static final String TABLE_NATAL_NAME = "natal";
		private static final String TABLE_TRANSIT_NAME = "transit";
		private static final String TABLE_SYNASTRY_NAME = "synastry";
		private static final String DB_NAME = "interpret.db";
		private static final int DB_VERSION = 3;

		public DataBaseHelper(Context context) {
			
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Builds a one-element column list, "FRA" when the default locale's language is French and
		 * "ENG" for any other, so queries return a single text column.
		 */
		private String[] getLangage(){
			String [] ret = new String[1];
			String lang = Locale.getDefault().getLanguage();
			if (lang.equals(Locale.FRENCH.getLanguage())){
				ret[0]="FRA";
			}
			else{
				ret[0]="ENG";
			}
			return ret;
		}
		
		
		
		
		private Cursor GetNatalText(String type, String discrim, String polarity)
		{
			SQLiteDatabase db = getReadableDatabase();
			
			String selection = "TYPE = ? AND DISCR = ? AND POL = ?";
			
			String [] selectionArgs = {type,discrim,polarity};
		
			
			return db.query(TABLE_NATAL_NAME,
				getLangage(), selection, selectionArgs, null, null, null);
		}
		
		private Cursor GetTransitText(String transit, String aspType, String natal)
		{
			SQLiteDatabase db = getReadableDatabase();
			
			String selection = "TRANSIT = ? AND ASPECT = ? AND NATAL = ?";
			
			String [] selectionArgs = {transit,aspType,natal};
		
			
			return db.query(TABLE_TRANSIT_NAME, getLangage(), selection, selectionArgs, null, null, null);
		}
		
		/**
		 * Unlike the text lookups, this uses a fixed column list that does not depend on locale.
		 */
		private Cursor GetHWL(String transit, String aspType, String natal)
		{
			SQLiteDatabase db = getReadableDatabase();
				
				String [] columns = {
								"LEVEL",
								"HEALTH",
								"WORK",
								"LOVE"
								};
			
			String selection = "TRANSIT = ? AND ASPECT = ? AND NATAL = ?";
			
			String [] selectionArgs = {transit,aspType,natal};
		
			return db.query(TABLE_TRANSIT_NAME, columns, selection, selectionArgs, null, null, null);
		}
		

		private Cursor GetSynastryWord(String natal_1, String aspect, String
				natal_2) {
				
			
			SQLiteDatabase db = getReadableDatabase();
			
			String selection = "NATAL_1 = ? AND ASPECT = ? AND NATAL_2 = ?";
			
			String [] selectionArgs = {natal_1,aspect,natal_2};
				
			return db.query(TABLE_SYNASTRY_NAME, getLangage(), selection, selectionArgs, null, null, null);
	
		}		

	}
}
