/*
 * Decides which features the app unlocks from two stored preferences: the build's behavior
 * ("free", "full" or "pro") and a registered flag. checkAllowance writes both: it derives behavior
 * from the package name, sets registered from whether an installer package is known, and reports
 * the outcome as an analytics event. The feature helpers then map each feature to a level from 0
 * to 3 that isAllowed checks. The list helpers return the planet and aspect IDs to compute at the
 * current level.
 */
package com.pelnedor.AstroTab.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelnedor.AstroTab.Services.cPrefsManager;

/**
 * Helper to get the allowed feature for User Level/Lite/Pro
 */
public class AppFeatureHelper {
	/**
	 * Level 0 is open to everyone and level 1 needs registration. Level 2 also needs a full or pro
	 * behavior, and level 3 needs pro.
	 */
	private static final int LEVEL_0=0;
	private static final int LEVEL_1=1;
	private static final int LEVEL_2=2;
	private static final int LEVEL_3=3;
	private static final String CATEGORY_3 = "Licencing";
	public static boolean DEBUG_LOG = false;
	
	private static boolean isAllowed(Context context, int levelAllowance){
		cPrefsManager preference = cPrefsManager.getInstance(context);
		boolean lIsAllowed = preference.isRegistered();
		String behavior = preference.getBehavior();
		switch(levelAllowance){
			case LEVEL_0:
				return true;
			case LEVEL_1: 
				return lIsAllowed;
			// For "pro" or "full" the answer is the registered flag; "free" is refused.
			case LEVEL_2:
				if (behavior.equals("pro") || behavior.equals("full"))
					return lIsAllowed;
				else if (behavior.equals("free"))
					return false;
			case LEVEL_3:
				// Only a registered pro behavior passes level 3.
				if (behavior.equals("pro"))
					return lIsAllowed;
				else if (behavior.equals("full"))
					return false;
				else if (behavior.equals("free"))
					return false;
		}
		// Levels outside 0 to 3 are refused.
		return false;
	}
	
	public static boolean checkAllowance(Context context){
		
		String behavior;
		PackageManager pm = context.getPackageManager();
		String installer = pm.getInstallerPackageName(context.getPackageName());
		boolean allow = true;
		
		cPrefsManager preference = cPrefsManager.getInstance(context);
		AnalyticsUtils tracker = AnalyticsUtils.getInstance(context);
		
		 // The order of checks matters: a name containing both "free" and "pro" is treated as
		 // free, and "Dev" builds behave as pro unless an earlier substring matched.
		 if (context.getPackageName().contains("free")){
			 behavior="free";
			 preference.SetPreference("behavior",behavior);
		} else 
		if (context.getPackageName().contains("pro")){
				behavior="pro";
				preference.SetPreference("behavior",behavior);
		} else 
		if (context.getPackageName().contains("Dev")){
			behavior="pro";
			preference.SetPreference("behavior",behavior);
		} else{
			behavior="full";
			preference.SetPreference("behavior",behavior);
		}
		 
		// A null installer means the package manager knows no installing package. Dev builds then
		// keep their stored registered flag. Other builds are marked unregistered, and only free
		// builds are allowed.
		if(installer == null){
			if (context.getPackageName().contains("Dev")){
				if(preference.getBehavior().equals("free"))
					allow = true; //FREE behave as service
				else if(preference.isRegistered()){ //SetByPass!
					allow = true;
				}
				else
					allow = false;
			}
			else {
				// The missing installer is reported with the literal label "null".
				installer="null";
				preference.SetPreference("registered", false);
				tracker.trackEvent(CATEGORY_3, "unpayed", installer, 0);
				//FREE BEHAVIOR INSTALLED WITHOUT GOOGLE PLAY
				if (context.getPackageName().contains("free")){
					allow = true; //FREE behave as service
				}else
				allow = false;
			}
		}else{
			// Any known installer marks the app as registered, and the installer's package name
			// becomes the event label.
			if (context.getPackageName().contains("free")){
				preference.SetPreference("registered", true);
				tracker.trackEvent(CATEGORY_3, "free", installer, 0);
				//FREE builds stuff
			} else {
				preference.SetPreference("registered", true);
				tracker.trackEvent(CATEGORY_3, "payed", installer, 0);
				//RELEASE builds stuff
			}
		}
		
		return allow;
	}
	
	public static int[] getComputablePlanetList(Context context, boolean isAllItemIncluded){
		
		// Planet IDs come from fixed arrays. The level-3 lists also include 10, 11, 12, 13, 15
		// through 20, 24, 25 and 68. isAllItemIncluded only adds the trailing 100.
		int mComputablePlanets[] = {};

		if(isAllowed(context,3)){
			if(isAllItemIncluded){
				mComputablePlanets = new int[] {
					70, 69,
					0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
					24, 25, 12, 13, 15, 16, 17,
					18, 19, 20, 68, 100};
			} else{
				mComputablePlanets = new int[] {
						70, 69,
						0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
						24, 25, 12, 13, 15, 16, 17,
						18, 19, 20, 68};
			}
		} else{
			if(isAllItemIncluded){
				mComputablePlanets = new int[] {
					0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
					69, 70,
					100};
			} else{
				mComputablePlanets = new int[] {
						0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
						69, 70};
			}
		}
		
		
	return mComputablePlanets;
	}
	
	public static int[] getComputableAspectList(Context context){
		
		// At level 3 the aspect IDs run from 0 to 14; otherwise only 0 to 4 are returned.
		int mComputableAspects[] = {};
		
		if(isAllowed(context,3)){
			mComputableAspects = new int[] {
					0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14
		};
						
		} else{
			mComputableAspects = new int[] {
					0, 1, 2, 3, 4};
		}
	return mComputableAspects;
}
	/**
	 * Search needs level 2, meaning a registered full or pro behavior.
	 */
	public static boolean isSearchAllowed(Context context){
		
		return isAllowed(context,2);
	}
	
	public static boolean isAdvertisementDisplayed(Context context){
		
		// Ads show exactly when level 2 is not met, so registered full and pro builds hide them.
		return !isAllowed(context,2);
	}
	
	public static boolean isPlanetPropertiesEditable(Context context){
		
		return isAllowed(context,3);
	}
	
	public static boolean isSiderealEphemeris(Context context){
		
		return isAllowed(context,3);
	}
	
	public static boolean isHouseSystemSelectable(Context context){
		
		return isAllowed(context,3);
	}
	
	public static boolean isPlanetSelectable(Context context){
		
		return isAllowed(context,3);
	}
	
	public static boolean isZodiacEventsNotified(Context context){
		
		return isAllowed(context,3);
	}
	
	public static boolean isZomModeAllowed(Context context){
		
		return isAllowed(context,2);
	}
	/**
	 * Sharing needs only the registered flag, whatever the behavior.
	 */
	public static boolean isSharingAllowed(Context context){
		
		return isAllowed(context,1);
	}
}
