/*
 * Loads country-code and time-zone-name records from an XML resource once, at construction, and
 * answers time-zone lookups from them. inflateXML walks the parser events and appends one record
 * per "item" element to the shared timeZones list. GetTimeZoneName then picks a zone for a country
 * code: longitude bands for "US", and a first-match scan of that list for any other code, with
 * "Europe/Paris" as the fallback.
 */
package com.pelnedor.AstroTab.Services;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.pelnedor.AstroTab.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class cTimeZone {
	
	/**
	 * Filled by inflateXML and read by GetTimeZoneName; each inflateXML call appends to it rather
	 * than replacing it, so calling it again after the constructor duplicates every entry.
	 */
	ArrayList<timezone> timeZones = new ArrayList<timezone>();
	private Context mContext;

	public cTimeZone(Context applicationContext) {
		mContext = applicationContext;
		// Must run before any GetTimeZoneName call, since the lookup only scans what this loaded.
		inflateXML();
	}

	public List<timezone> inflateXML()
    {
        XmlResourceParser timezoneXml = mContext.getResources().getXml(R.xml.timezone);
        // Starting at -1, which matches no parser event, makes the first pass skip the tag check
        // and go straight to next(), which reads the first event.
        int eventType = -1;
        timezone tz;
        int TimeZoneId;
        String CountryCode, TimeZoneName;
        while (eventType != XmlResourceParser.END_DOCUMENT) {
            if (eventType == XmlResourceParser.START_TAG) {
                if (timezoneXml.getName().equals("item")) {
                	// A missing tzId attribute becomes 0; a missing Cc or TzName comes back as
                	// null.
                	TimeZoneId = timezoneXml.getAttributeIntValue(null, "tzId", 0);
                	CountryCode = timezoneXml.getAttributeValue(null, "Cc");
                	TimeZoneName = timezoneXml.getAttributeValue(null, "TzName");
                    tz = new timezone(CountryCode, TimeZoneId, TimeZoneName);
                    timeZones.add(tz);
                }
            }
            try {
				// Advances to the next event; the loop ends once this returns END_DOCUMENT.
				eventType = timezoneXml.next();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        // Releases the parser; the returned list is the same object held in timeZones.
        timezoneXml.close();
		  return timeZones;
    }
	
	/**
	 * For "US" the answer depends only on longitude in whole degrees, and the bands below cover
	 * every int value. For any other code it returns the zone of the first record whose country
	 * code matches requestedCc exactly, case-sensitively; otherwise it logs an error and returns
	 * "Europe/Paris".
	 */
	public String GetTimeZoneName(String requestedCc, int Lat, int Lon)
	{
		String currentCc;
		timezone currItem;
        boolean itemFound = false;
        Iterator<timezone> iter = timeZones.iterator();
        
        if (requestedCc.compareTo("US") == 0)
        {
            // Bands are half-open with the lower bound included. For example, Lon -120 fails <
            // -170, -170..-150 and -150..-125, then matches -125 <= -120 < -115, giving
            // America/Los_Angeles; Lon -85 lands in America/New_York.
            if (Lon < -170)
                return "America/Adak";
            else if (-170 <= Lon && Lon < -150)
                return "Pacific/Honolulu";
            else if (-150 <= Lon && Lon < -125)
                return "America/Anchorage";
            else if (-125 <= Lon && Lon < -115)
                return "America/Los_Angeles";
            else if (-115 <= Lon && Lon < -105)
                return "America/Denver";
            else if (-105 <= Lon && Lon < -85)
                return "America/Chicago";
            else if (-85 <= Lon)
                return "America/New_York";
            }
        else
        {
    		while (iter.hasNext())
    		{
                currItem = (timezone)iter.next();
                currentCc = currItem.getCountryCode();
                if (currentCc.compareTo(requestedCc) == 0)
                {
                    itemFound = true;
                    return currItem.getTimeZoneName();
                }
            }
        }
		if (itemFound == false)
		{
            Log.e("timezone", "no results containing criteria");
        }
		return "Europe/Paris";
	}
	
	/**
	 * Plain holder for one XML item: country code, numeric id and zone name; as a non-static inner
	 * class, each instance is tied to a cTimeZone.
	 */
	public class timezone
	{
        private String CountryCode; // country code
        private int TimeZoneId; // integer id of timezone
        private String TimeZoneName; // timezone name
        public timezone(String countryCode, int timeZoneId, String timeZoneName)
        {
        	this.CountryCode = countryCode;
        	this.TimeZoneId = timeZoneId;
        	this.TimeZoneName = timeZoneName;
        }
		public String getCountryCode() {
			return CountryCode;
		}
		public void setCountryCode(String countryCode) {
			CountryCode = countryCode;
		}
		public int getTimeZoneId() {
			return TimeZoneId;
		}
		public void setTimeZoneId(int timeZoneId) {
			TimeZoneId = timeZoneId;
		}
		public String getTimeZoneName() {
			return TimeZoneName;
		}
		public void setTimeZoneName(String timeZoneName) {
			TimeZoneName = timeZoneName;
		}
	}
}
