/*
 * Wraps the app's default SharedPreferences behind a single process-wide instance, with typed
 * getters that apply a default per key and setters that commit each write at once. getInstance
 * must run before anything else, because the constructor fills the static preferences and package
 * info that GetCurrentVersion also reads. Orbs for aspects and transits are stored per aspect
 * index under prefixed keys and read back into arrays sized by the computable aspect list. The
 * transit date and display mode persist across restarts through saveDate/retreiveDate and
 * saveMode/retreiveMode.
 */
package com.pelnedor.AstroTab.Services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.util.AppFeatureHelper;

import java.util.Date;

public class cPrefsManager {

	/**
	 * Order matters: getAyanamsha returns the position of the stored name in this array, so
	 * reordering the entries changes the index handed to callers.
	 */
	public final static String[] AYANAMSHA = new String[] {
			"FAGAN_BRADLEY",
			"LAHIRI",
			"DELUCE",
			"RAMAN",
			"USHASHASHI",
			};
	public static final String MODE = "mode";
    public static final String DATE = "date";
    public static final String TIME_ZONE = "timeZone";
    public static final String TIME_STEP = "transit_time_step";
    public static final String LATITUDE = "latitude";
    public static final String LOCALITY = "locality";
    public static final String LONGITUDE = "longitude";
    public static final String COUNTRY = "country";
    public static final String HORIZON_ALIGN = "horizon";
    public static final String TRANSIT_TRANSPARENCY = "transit_transparency";
    public static final String FIRST_RUN = "firstRun";
    public static final String COMPOSITE_ALLOWED = "composite";
    public static final int PLANETCOMPUTE = 0;
    /**
     * PRIMARY and SECONDARY are the results of getHorizonAlignment and getHouseDisplay, which
     * return NONE for any other stored string.
     */
    public static final int PRIMARY = 1;
    public static final int SECONDARY = 2;
    public static final String HOUSE_DISPLAY = "house_display";
    public static final String HOUSE_DISPLAY_2 = "house_display_2";
    public static final int NONE = 0;
    public static final String FREE = "free";
    public static final String REGISTERED = "registered";
    public static final String PRO = "pro";
    public static final String FULL = "full";
    public static final String LOCATION_MODE = "LocationMode";
    public static final String HOUSE_SYSTEM = "house_system";
    public static final String EPHEMRIS_MODE = "EphemerisMode";
    public static final String LAST_PRIMARY_NAME = "LastName";
    public static final String LAST_SECONDARY_NAME = "LastSecondaryName";
    public static final String ASPECT_TRANSPARENCY = "aspect_transparency";
    public static final String BACKGROUND = "background";
    public static final String EXTERNAL_PATH = "ExternalPath";
    public static final int CHARTDISPLAY = 1;
    public static final int TRANSITDISPLAY = 3;
    public static final int ASPECTDISPLAY = 2;
    /**
     * Set once by getInstance; mPrefs and mPackageInfo are static but assigned only in the
     * constructor, so static readers see them only after the first getInstance call.
     */
    private static cPrefsManager sInstance;
    private static SharedPreferences mPrefs;
    private Context mContext;
    private static PackageInfo mPackageInfo;
    
    private cPrefsManager(Context context)
    {
    	mContext = context;
    	// Uses the default shared preferences file, the same one that PreferenceManager-based
    	// settings screens write to.
    	mPrefs = PreferenceManager.getDefaultSharedPreferences(context);	
    	
    	try {
    		// Of the package info, only versionName is read later; on NameNotFoundException only a
    		// warning is logged and mPackageInfo keeps its previous value.
    		mPackageInfo = mContext.getPackageManager().getPackageInfo(
      				mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
    	} catch (PackageManager.NameNotFoundException e) {
    		Log.w("prefefence manager", "unable to get Package informations", e);
    	}
    }
    
    
    /***
     * Has user lauch application for first time after install or update
     * @return true if true
     */
    public boolean isFirstLaunched()
    {
    	boolean ret = false;
    	Boolean welcomeScreenShown = mPrefs.getBoolean("welcomeScreenShownPref", false);
        String CurrentVersionName = mPackageInfo.versionName;
        String StoredVersionName =  mPrefs.getString("welcomeScreenShownVers", "");
        
        // True when the welcome flag was never set or the stored version name differs from the
        // installed one, e.g. stored "1.2" and current "1.3"; both values are then written, so the
        // next call returns false until the version changes again.
        if (! welcomeScreenShown || CurrentVersionName.compareTo(StoredVersionName) !=0 )
        {
        	SetPreference("welcomeScreenShownPref", true);
        	SetPreference("welcomeScreenShownVers", CurrentVersionName);
        	ret = true;
        	
        }
        return ret;
    }
    
    /**
     * Static, so it needs no instance, but it reads the package info loaded by the constructor
     * that getInstance runs.
     */
    public static String GetCurrentVersion()
    {
    	return mPackageInfo.versionName;
    }
    
    public static cPrefsManager getInstance(Context context) {
	     if ( sInstance == null) 
	     {
	       // The application context is kept so the singleton does not hold on to an Activity
	       // passed by the caller; later calls ignore their context argument.
	       sInstance = new cPrefsManager(context.getApplicationContext());
	     }	  
	     return sInstance;
   }
    
    /**
     * commit() writes synchronously on the calling thread, so the value is stored when the method
     * returns; the boolean and float overloads below work the same way.
     */
    public void SetPreference(final String key, final String value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(key, value).commit();
	}
    
    public void SetPreference(final String key, final boolean value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(key, value).commit();
	}
    
    public void SetPreference(final String key, final float value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putFloat(key, value).commit();
	}
    
    /**
     * Only the listed keys are read; any other key returns "" whatever is stored. Defaults differ
     * per key, e.g. an unset TIME_STEP gives "day", TIME_ZONE gives "Europe/London" and
     * EXTERNAL_PATH gives "/pelnedor/".
     */
    public String GetString(final String key) {
    	String ret = "";
    	if (key.equals(LAST_PRIMARY_NAME))
    	{
    		ret =  mPrefs.getString(key, "");
    		return ret;
    	}
    	if (key.equals(LAST_SECONDARY_NAME))
    	{
    		ret =  mPrefs.getString(key, "");
    		return ret;
    	}
    	if (key.equals(TIME_STEP))
    	{
    		ret = mPrefs.getString(key, "day");
    		return ret;
    	}
    	if (key.equals(LOCALITY))
    	{
    		ret = mPrefs.getString(key, "");
    		return ret;
    	}
    	if (key.equals(COUNTRY))
    	{
    		ret = mPrefs.getString(key, "");
    		return ret;
    	}
    	if (key.equals(EXTERNAL_PATH))
    	{
    		ret = mPrefs.getString(key, "/pelnedor/");
    		return ret;
    	}

    	if (key.equals(TIME_ZONE))
    	{
    		ret = mPrefs.getString(key, "Europe/London");
    		return ret;
    	}

		return ret;
	}
    
    
    /**
     * Only the listed keys are read, and any other key returns false even when it is stored as
     * true. ASPECT_TRANSPARENCY, BACKGROUND, FIRST_RUN, COMPOSITE_ALLOWED and the three
     * notification and service keys default to true; the rest default to false.
     */
    public boolean GetBoolean(final String key) {
    	boolean ret = false;
    	if (key.equals(ASPECT_TRANSPARENCY))
    	{
    		ret = mPrefs.getBoolean(key, true );
    		return ret;
    	}
    	if (key.equals(TRANSIT_TRANSPARENCY))
    	{
    		ret =  mPrefs.getBoolean(key, false );
    		return ret;
    	}
    	if (key.equals(LOCATION_MODE))
    	{
    		ret = mPrefs.getBoolean(key, false);
    		return ret;
    	}
    	if (key.equals(BACKGROUND))
    	{
    		ret = mPrefs.getBoolean(key, true);
    		return ret;
    	}
    	if (key.equals(REGISTERED))
    	{
    		ret = mPrefs.getBoolean(key, false);
    		return ret;
    	}
    	if (key.equals(FIRST_RUN))
    	{
    		ret = mPrefs.getBoolean(key, true);
    		return ret;
    	}
    	if (key.equals(COMPOSITE_ALLOWED))
    	{
    		ret = mPrefs.getBoolean(key, true);
    		return ret;
    	}
    	if (key.equals("NotifActivation"))
    	{
    		ret = mPrefs.getBoolean(key, true);
    		return ret;
    	}
    	if (key.equals("TickerDisplayed"))
    	{
    		ret = mPrefs.getBoolean(key, true);
    		return ret;
    	}
    	if (key.equals("ServiceAutoRestart"))
    	{
    		ret = mPrefs.getBoolean(key, true);
    		return ret;
    	}


    	return ret;
	}
    
    @Deprecated
    public boolean isNativeHousesUsedForTransit(){
    	// Reads HOUSE_DISPLAY as a boolean, whereas getHouseDisplay reads HOUSE_DISPLAY_2 as a
    	// string.
    	return mPrefs.getBoolean(cPrefsManager.HOUSE_DISPLAY, true);
    }
    
    public boolean isRegistered(){
    	return GetBoolean(REGISTERED);
    }
    
    public int getHorizonAlignment()
    {
    	// Stored as a string: "primary", which is also the default, maps to PRIMARY, "secondary"
    	// maps to SECONDARY, and anything else maps to NONE.
    	String pref = mPrefs.getString(HORIZON_ALIGN, "primary");
    	if (pref.equals("primary"))
    		return PRIMARY;
    	else if (pref.equals("secondary"))
    		return SECONDARY;
    	else
    		return NONE;
    }
    
    public int getHouseDisplay()
    {
    	String pref = mPrefs.getString(HOUSE_DISPLAY_2, "primary");
    	if (pref.equals("primary"))
    		return PRIMARY;
    	else if (pref.equals("secondary"))
    		return SECONDARY;
    	else
    		return NONE;
    }
    
    public char GetHouseSystem() {
	     // Only the first character of the stored value is returned; with nothing stored the
	     // result is 'P'.
	     return mPrefs.getString(HOUSE_SYSTEM, "P").toCharArray()[0];
   }
    
    public boolean getEphemrisMode(){
    	return mPrefs.getBoolean(EPHEMRIS_MODE, false);
    }
    

    public int getAyanamsha(){
    	// Linear lookup of the stored name, e.g. "RAMAN" gives 3; a missing or unknown name gives
    	// 0, the FAGAN_BRADLEY entry.
    	String temp = mPrefs.getString("ayanamsha", AYANAMSHA[0]);
    	for (int i = 0; i < AYANAMSHA.length; i++) {
    		if (AYANAMSHA[i].equals(temp))
    			return i;
    		
    	}
    
    	return 0;
    }
    
    public int getSignElementColor(int element){
    	// Elements other than the four Sign constants, and any colour not yet set, give
    	// Color.YELLOW.
    	int ret = Color.YELLOW;
    	if (element == Sign.FIRE)
    		ret = mPrefs.getInt("sign_color_fire", Color.YELLOW);
    	else if (element == Sign.AIR)
    		ret = mPrefs.getInt("sign_color_air", Color.YELLOW);
    	else if (element == Sign.WATER)
    		ret = mPrefs.getInt("sign_color_water", Color.YELLOW);
    	else if (element == Sign.EARTH)
    		ret =mPrefs.getInt("sign_color_earth", Color.YELLOW);
    	return ret;
    	
    }
    
    public void SetTransit(int aspect, int value)
    {
    	SharedPreferences.Editor editor = mPrefs.edit();
    	// The key is "TraOrb" followed by the aspect index, e.g. aspect 2 is stored under
    	// "TraOrb2", matching what GetTransits reads.
    	editor.putInt("TraOrb" + aspect, value).commit();
    }
    
    /***
     * get user defined orbs. Array as same long as computable aspect count.
     */
   
    public int[] GetTransits() { 	
    	// Defaults by aspect index, where only the first five indices have a nonzero orb; e.g.
    	// index 2 with nothing stored gives 3.
    	int[] preconf = { 5,5,3,3,1,0,0,0,0,0,0,0,0,0,0 };

    	// The result length follows AppFeatureHelper's computable aspect list, and index i is read
    	// from "TraOrb" + i.
    	int[] tempArray = new int[AppFeatureHelper.getComputableAspectList(mContext).length]; 

    	for (int i = 0; i < tempArray.length ; i++ )
    	{
			tempArray[i] = mPrefs.getInt("TraOrb"+i, preconf[i]);  		
    	}
    	
    	return tempArray;
    }
    
    public void SetAspect(int aspect, int value)
    {
    
    	SharedPreferences.Editor editor = mPrefs.edit();
    	editor.putInt("AspOrb"+aspect, value).commit();

    }
    
    public int[] GetAspects() { 
    	

    	// Same layout as GetTransits but with "AspOrb" keys and wider defaults, e.g. an unset
    	// index 0 gives 10 here against 5 for transits.
    	int[] preconf = { 10,10,8,8,5,0,0,0,0,0,0,0,0,0,0 };
    	
    	int[] tempArray = new int[AppFeatureHelper.getComputableAspectList(mContext).length]; 
    	
    	for (int i = 0; i < tempArray.length ; i++ )
    	{
			tempArray[i] = mPrefs.getInt("AspOrb"+i, preconf[i]);  		
    	}
    	
    	return tempArray;
    }
    
    public float GetFloat(String key) { 	
    	Float ret = null;
    	
    	// Any key that has not been set yields 0.
    	ret =  mPrefs.getFloat(key, 0);
    	
    	return ret;
    }
    
    public String getBehavior(){
    	// Returns the raw behavior string, or FREE when nothing is stored.
    	String ret = mPrefs.getString("behavior", FREE);
    	return ret;
    }
    
    public void saveDate(Date transitDate)
    {

    	SharedPreferences.Editor editor = mPrefs.edit();
    	// Stored as epoch milliseconds under DATE.
    	editor.putLong(DATE, transitDate.getTime()).commit();
    }
    
    public Date retreiveDate()
    { 	
    	long value = mPrefs.getLong(DATE, 0);    
    	
    	// 0 means nothing was saved, so the current time is returned instead; a date saved at
    	// exactly the epoch also reads back as now.
    	if (value == 0)
    		return new Date();
    	
    	return new Date(value);
    }
    
    public void saveMode(int mode)
    {
       	SharedPreferences.Editor editor = mPrefs.edit();
    	editor.putInt(MODE, mode).commit();
    }
    
    public int retreiveMode()
    { 	
    	// -1 signals that no mode was ever saved.
    	int value = mPrefs.getInt(MODE, -1);    
    	return value;
    }

}
