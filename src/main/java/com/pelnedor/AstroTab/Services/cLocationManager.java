/*
 * Turns coordinates or a place name into GeoNames toponyms and remembers the first result in the
 * default shared preferences: its latitude, longitude, name, country and time zone ID. When a new
 * point lies within 2000 m of the remembered one, the remembered toponym is rebuilt from the
 * preferences and no network call is made. The search methods put their results in toponyms, and
 * their first result in toponym through setStoredLocation. The getLocation wrappers run a search
 * and then read toponym. A search needs an active network and returns null when there is none or
 * when the web service throws.
 */
package com.pelnedor.AstroTab.Services;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.geonames.InsufficientStyleException;
import org.geonames.Style;
import org.geonames.Timezone;
import org.geonames.Toponym;
import org.geonames.ToponymSearchCriteria;
import org.geonames.ToponymSearchResult;
import org.geonames.WebService;

public class cLocationManager {
    private static final String TAG =
            cLocationManager.class.getSimpleName();
    /**
     * Set only by the LocationManager search, from the provider's last known location.
     */
    public double latitude;
    public double longitude;
    private Context context;
    private Toponym toponym;
    /**
     * Holds the latest search result; toString prints it. A nearby-cache hit in
     * getLocation(double, double) leaves it unchanged.
     */
    private List<Toponym> toponyms = new ArrayList<>();

    private static final String GEONAMES_MAIN_SERVER = "ws.geonames.net";
    private static final String GEONAMES_FAILOVER_SERVER = "ws.geonames.org";
    /** Preference naming one server, such as "127.0.0.1:8089", to use for both of the above. */
    public static final String GEONAMES_SERVER = "GeonamesServer";


    public cLocationManager(Context context) {
        this.context = context;
    }

    /**
     * One value in the GEONAMES_SERVER preference replaces both the main and the failover server;
     * without it each keeps its own default.
     */
    private String getGeonamesServer(String defaultServer) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(GEONAMES_SERVER, defaultServer);
    }

    /**
     * Null when the device has no active network; the search methods then return null without
     * calling the service.
     */
    private NetworkInfo getActiveNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    public Toponym getLocation(double latitude, double longitude) {
        // A cache hit returns a toponym rebuilt from preferences, with only coordinates, name,
        // country and time zone ID filled.
        if (isNearbyStoredLocation(latitude, longitude)) {
            toponym = getStoredLocation();
            return toponym;
        }
        // Returns this search's first toponym, or null when the search failed or found none.
        return getLocations(latitude, longitude)!=null && !toponyms.isEmpty()?toponym:null;
    }

    public Toponym getLocation(LocationManager locationManager) {
        return getLocations(locationManager)!=null && !toponyms.isEmpty()?toponym:null;
    }

    public Toponym getLocation(String location) {
        return getLocations(location)!=null && !toponyms.isEmpty()?toponym:null;
    }

    /**
     * Tries the enabled providers in the order getProviders gives them. The first one with a last
     * known location decides the result, and later providers are not tried. Returns null if none
     * has a fix.
     */
    public List<Toponym> getLocations(LocationManager locationManager) {
        List<String> providerList = locationManager.getProviders(true);
        for (String provider :  providerList) {
            Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
            Log.d(TAG, "Provider : " + provider);
            if (lastKnownLocation != null) {
                Log.d(TAG, "Provider used : " + provider);
                latitude = lastKnownLocation.getLatitude();
                longitude = lastKnownLocation.getLongitude();

                if (isNearbyStoredLocation(latitude, longitude)) {
                    toponym = getStoredLocation();
                    toponyms.clear();
                    toponyms.add(toponym);
                    return toponyms;
                }

                return getLocations(latitude, longitude);
            }
        }
        return null;
    }

    public List<Toponym> getLocations(double latitude, double longitude) {
        Log.d(TAG, "Search for location at " + latitude + " - " + longitude);
        if (getActiveNetwork() != null) {
            try {
                // FULL style is set before the query so that results carry time zone data for
                // setStoredLocation.
                WebService.setDefaultStyle(Style.FULL);
                WebService.setUserName("YOUR_GEONAMES_USERNAME");
                WebService.setGeoNamesServer(getGeonamesServer(GEONAMES_MAIN_SERVER));
                WebService.setGeoNamesServerFailover(getGeonamesServer(GEONAMES_FAILOVER_SERVER));

                // A non-empty result replaces the stored location and the toponym field with the
                // first place found.
                toponyms = WebService.findNearbyPlaceName(latitude, longitude, 10, 0);
                if (toponyms.size() > 0) {
                    setStoredLocation(toponyms.get(0));
                }
                return toponyms;
            } catch (Exception e) {
                handleGeonamesException(e);
            }
        }
        return null;
    }

    /**
     * Free-text search for up to 10 places, with names in the device's default language. Its first
     * result becomes the stored location.
     */
    public List<Toponym> getLocations(String location) {
        Log.d(TAG, "Search for location at " + location);
        if (getActiveNetwork() != null) {
            try {
                ToponymSearchCriteria searchCriteria = new ToponymSearchCriteria();

                searchCriteria.setQ(location);
                searchCriteria.setMaxRows(10);
                searchCriteria.setStyle(Style.FULL);
                String LanguageString = Locale.getDefault().getLanguage();
                searchCriteria.setLanguage(LanguageString);
                WebService.setUserName("YOUR_GEONAMES_USERNAME");
                WebService.setGeoNamesServer(getGeonamesServer(GEONAMES_MAIN_SERVER));
                WebService.setGeoNamesServerFailover(getGeonamesServer(GEONAMES_FAILOVER_SERVER));
                ToponymSearchResult searchResult = WebService.search(searchCriteria);
                // If the search throws, this stays as the list from the previous call, and the
                // catch returns null instead.
                toponyms = searchResult.getToponyms();
                if (toponyms.size() > 0) {
                    setStoredLocation(toponyms.get(0));
                }
            } catch (Exception e) {
                handleGeonamesException(e);
                return null;
            }
            return toponyms;
        }
        return null;
    }

    private void handleGeonamesException(Exception e) {
        e.printStackTrace();
    }

    private static final String LONGITUDE = "stored_longitude";
    private static final String LATITUDE = "stored_latitude";
    private static final String LOCALITY = "stored_locality";
    private static final String COUNTRY = "stored_country";
    private static final String TIME_ZONE = "stored_timeZone";

    /**
     * Coordinates are stored as floats, so the cached position keeps about 7 significant digits.
     * If the toponym lacks time zone data, the exception is printed and the time zone ID already
     * stored is kept.
     */
    private Toponym setStoredLocation(Toponym newToponym) {
        toponym = newToponym;
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putFloat(LONGITUDE, (float) toponym.getLongitude());
        editor.putFloat(LATITUDE, (float) toponym.getLatitude());
        editor.putString(LOCALITY, toponym.getName());
        editor.putString(COUNTRY, toponym.getCountryName());
        try {
            editor.putString(TIME_ZONE, toponym.getTimezone().getTimezoneId());
        } catch (InsufficientStyleException e) {
            e.printStackTrace();
        }
        editor.apply();
        return toponym;
    }

    /**
     * Values never stored come back as 0 and an empty string, including an empty time zone ID.
     */
    private Toponym getStoredLocation() {
        Toponym lToponym = new Toponym();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        lToponym.setLatitude(mPrefs.getFloat(LATITUDE, 0));
        lToponym.setLongitude(mPrefs.getFloat(LONGITUDE, 0));
        lToponym.setName(mPrefs.getString(LOCALITY, ""));
        lToponym.setCountryName(mPrefs.getString(COUNTRY, ""));
        Timezone timeZone = new Timezone();
        timeZone.setTimezoneId(mPrefs.getString(TIME_ZONE, ""));
        lToponym.setTimezone(timeZone);
        return lToponym;
    }

    /**
     * distanceTo gives metres. For example, if 48.8566, 2.3522 is stored and 48.8666, 2.3522
     * arrives, 0.01° of latitude is about 1112 m, under 2000, so it counts as nearby. With nothing
     * stored, the reference point is (0, 0).
     */
    private boolean isNearbyStoredLocation(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Location storedLocation = new Location("");
        storedLocation.setLatitude(mPrefs.getFloat(LATITUDE, 0));
        storedLocation.setLongitude(mPrefs.getFloat(LONGITUDE, 0));

        float distance = location.distanceTo(storedLocation);
        Log.d(TAG, "Stored location is at " + distance + " meters");

        return distance < 2000;
    }

    @Override
    public String toString() {
        // One line per toponym in the latest list, as name, a space, then country.
        String ret = "";
        for (Toponym toponym : toponyms) {
            ret += toponym.getName() + " " + toponym.getCountryName() + "\n";
        }
        return ret;
    }

}
