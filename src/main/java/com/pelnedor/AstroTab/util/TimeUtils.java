package com.pelnedor.AstroTab.util;

import android.util.Log;

import com.pelnedor.AstroTab.Services.AbstractNameEntry;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.geonames.InsufficientStyleException;
import org.geonames.Toponym;

public class TimeUtils {
	public static final long MILLISECONDS_IN_SECOND = 1000;
	public static final long MILLISECONDS_IN_MINUTE = 60 * MILLISECONDS_IN_SECOND;
	public static final long MILLISECONDS_IN_HOUR = 60 * MILLISECONDS_IN_MINUTE;
	public static final long MILLISECONDS_IN_DAY = 24 * MILLISECONDS_IN_HOUR;
	/**
	 * Fixed approximations: a year is always 365 days and a month 30 days, with no leap years or
	 * calendar months.
	 */
	public static final long MILLISECONDS_IN_YEAR = 365 * MILLISECONDS_IN_DAY;
	public static final long MILLISECONDS_IN_MONTH = 30 * MILLISECONDS_IN_DAY;
	
	
	public static final String CUSTOM_TZ = "custom";
	
	public static final String TAG = TimeUtils.class.getName();
	private final static int HOURS_IN_DAY = 24;
	private final static int DAYS_IN_YEAR = 365;

	private final static int MILLIS_IN_SECOND = 1000;
	private final static int SECONDS_IN_MINUTE = 60;
	private final static int MINUTES_IN_HOUR = 60;

	@Deprecated
	public static Date getDate(int year, int month, int day, int hour,
			int minute, int second) {

		Calendar c = Calendar.getInstance();
		c.set(year, month, day, hour, minute, second);
		return c.getTime();
	}

	public static float GetDSTOffset(Toponym topo, Date date)
			throws InsufficientStyleException {
		// Get the Date as a Calendar
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(topo
				.getTimezone().getTimezoneId()));
		// get DST offset
		cal.setTime(date);
		String sDate = DateFormat.getDateInstance(DateFormat.LONG).format(
				date);
		String sTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		Log.i(TAG + "#GetTimeOffset(Toponym topo, Date date)", "For Date : "
				+ sDate + " and time : " + sTime);
		Log.i(TAG + "#GetTimeOffset(Toponym topo, Date date)", "DST offset = "
				+ cal.get(Calendar.DST_OFFSET) / 60 / 60 / 1000 + " h.");
		// The logged value above uses integer division and truncates, so a 30-minute DST shift
		// logs 0 h, while this float keeps 0.5.
		float LocaleDSTOffset = cal.get(Calendar.DST_OFFSET) / 60.0f / 60.0f / 1000.0f;
		Log.d("Compute time offset", "offset en heures: " + LocaleDSTOffset);

		return LocaleDSTOffset;
	}

	public static Calendar getGregorianCalendar(double JD, String timeZoneID) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZoneID));
		c.setTime(getGregorianDate(JD));
		return c;
	}

	public static Date getGregorianDate(double jd) {		
		int year = 0000;
		int month = 00;
		int day = 00;
		int hour = 00;
		int minute = 0;
		int second = 0;
		double wjd, depoch, quadricent, dqc, cent, dcent, quad, dquad;
		double yindex, yearday, leapadj;

		Date date = null;

		Calendar c = Calendar.getInstance();

		// -1 is the sentinel for no date and yields null.
		if (jd == -1) {
			date = null;
		} else {
			// Snaps to the preceding .5, which is midnight of the civil day, since Julian days
			// start at noon. For example, 2451545.0 becomes 2451544.5.
			wjd = Math.floor(jd - 0.5) + 0.5;
			// 1721425.5 equals gregorian_to_jd(1, 1, 1), so depoch counts days from 1 January of
			// year 1.
			depoch = wjd - 1721425.5;

			// Peels off whole cycles: 146097 days per 400 years, 36524 per century and 1461 per 4
			// years, then 365 per year.
			quadricent = Math.floor(depoch / 146097);
			dqc = mod(depoch, 146097);
			cent = Math.floor(dqc / 36524);
			dcent = mod(dqc, 36524);
			quad = Math.floor(dcent / 1461);
			dquad = mod(dcent, 1461);
			yindex = Math.floor(dquad / 365);
			year = (int) (quadricent * 400 + cent * 100 + quad * 4 + yindex);

			// cent or yindex reaches 4 only on the last day of a 400- or 4-year cycle. That day
			// still belongs to the year already counted, so there is no increment.
			if (!(cent == 4 || yindex == 4)) {
				year++;
			}

			yearday = wjd - gregorian_to_jd(year, 1, 1);
			// Days after February are shifted so one month formula fits all months: 0 before 1
			// March, 1 in a leap year, 2 otherwise.
			leapadj = ((wjd < gregorian_to_jd(year, 3, 1)) ? 0
					: (leap_gregorian(year) ? 1 : 2));
			// For example, yearday 31 gives floor((372 + 373) / 367) = 2, which is February.
			month = (int) Math.floor((((yearday + leapadj) * 12) + 373) / 367);
			day = (int) (wjd - gregorian_to_jd(year, month, 1) + 1);

			// Moves the fraction to count from midnight instead of noon. The added 0.5 s rounds to
			// the nearest second, so jd 2451545.0 gives 43200.5 s, which is 12:00:00.
			jd += 0.5;
			double secondsOfDay = (jd - Math.floor(jd)) * 24 * 60 * 60 + 0.5;
			hour = (int) Math.floor(secondsOfDay / 3600);
			minute = (int) Math.floor(secondsOfDay / 60 % 60);
			second = (int) Math.floor(secondsOfDay % 60);
			// Calendar months are 0-based, and the fields are set in the default time zone.
			c.set(year, month - 1, day, hour, minute, second);

			date = c.getTime();

		}

		return date;
	}

	public static double getJulianDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		// gregorian_to_jd returns midnight of the day, so (2000, 1, 1) gives 2451544.5.
		double jD = gregorian_to_jd(year, month, day);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Seconds are dropped, so 06:30 adds 6.5 / 24 ≈ 0.2708 day.
		jD += (hour + minute / 60.0f) / 24.0f;

		return jD;
	}

	public static double getJulianDate(long mMilliSecond) {
		// This is a duration in days with no epoch added: 43200000 ms gives 0.5. It is computed in
		// float, so precision is limited.
		return (mMilliSecond / 60.0f / 60.0f / 1000.0f) / 24.0f;
	}

	public static Date getLocalDate(Date rawDate, float Offset) {
		Calendar c = Calendar.getInstance();
		c.setTime(rawDate);

		// Offset is in hours, so 5.5 adds 19800000 ms. getRawDate applies the reverse shift.
		long updatedMsecond = c.getTimeInMillis()
				+ (long) (3600000f * Offset);
		c.setTimeInMillis(updatedMsecond);

		return c.getTime();
	}

	/**
	 * get the local date (for plain form and natal name entry)
	 * 
	 * @param entry
	 * @return the local date included in the entry
	 */
	public static Date GetLocalDateFromName(AbstractNameEntry entry) {
		Calendar c = new GregorianCalendar(entry.getYear(), entry.getMonth(),
				entry.getDay(), entry.getHour(), entry.getMinute());

		return c.getTime();
	}

	public static Date GetLocalizedDate(Toponym topo, Date date)
			throws InsufficientStyleException {
		// Get the Date as a Calendar
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(topo
				.getTimezone().getTimezoneId()));
		cal.setTime(date);
		String sDate = DateFormat.getDateInstance(DateFormat.LONG).format(
				date);
		String sTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		Log.d("GetTimeOffset", "date: " + sDate);
		Log.d("GetTimeOffset", " Time : " + sTime);

		return cal.getTime();
	}

	/**
	 * 
	 * @param c
	 *            Calendar object
	 * @return time offset (daylight saving time included) in hours
	 */
	public static float GetLocalTimeOffset(Calendar c,boolean calendarMethod) {
		
		float iOffset;
		
	    // true gives the current raw offset plus DST savings when the instant is in DST. false
	    // gives the zone's full offset at that instant, which also follows past changes to the raw
	    // offset. The two can differ, and changeTimeZone compares them.
	    if (calendarMethod) {
	    	
			TimeZone timeZone = c.getTimeZone();
	
			int DSToffset = 0;
	
			if (timeZone.inDaylightTime(c.getTime())) {
				DSToffset = timeZone.getDSTSavings();
			}
	
			int zoneOffset = timeZone.getRawOffset();
			
			float rawTimeOffset = zoneOffset / 3600000f;
			float DSToffset_h = DSToffset / 3600000f;
			
			iOffset = rawTimeOffset + DSToffset_h;   
	    }else{
	    	
	    	TimeZone timeZone = c.getTimeZone();
	    	
			int currentOffset = timeZone.getOffset(c.getTimeInMillis());
			iOffset = currentOffset / 3600000f;
	    }

		return iOffset;
	}
	
	/**
	 * 
	 * @param date
	 *            Date object
	 * @param timeZone
	 *            time zone to compute the offset in
	 * @return time offset (daylight saving time included) in hours
	 */
	public static float GetLocalTimeOffset(Date date,TimeZone timeZone,boolean calendarMethod) {
		
		float iOffset;
		
	    if (calendarMethod) {
	    	
			int DSToffset = 0;
	
			if (timeZone.inDaylightTime(date)) {
				DSToffset = timeZone.getDSTSavings();
			}
	
			int zoneOffset = timeZone.getRawOffset();
			
			float rawTimeOffset = zoneOffset / 3600000f;
			float DSToffset_h = DSToffset / 3600000f;
			
			iOffset = rawTimeOffset + DSToffset_h;   
	    }else{
	    	
			int currentOffset = timeZone.getOffset(date.getTime());
			iOffset = currentOffset / 3600000f;
	    }

		return iOffset;
	}

	/**
	 * @param topo
	 *            geonames topo object for timezone info
	 * @param date
	 *            UTC Date
	 * @return time offset in hours
	 * @throws InsufficientStyleException
	 */
	public static float GetLocalTimeOffset(Toponym topo, Date date)
			throws InsufficientStyleException {
		// Get the Date as a Calendar
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(topo
				.getTimezone().getTimezoneId()));
		cal.setTime(date);
		// get time zone offset and DST offset
		String sDate = DateFormat.getDateInstance(DateFormat.LONG).format(date);
		String sTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		Log.i(TAG + "#GetTimeOffset(Toponym topo, Date date)", "For Date : " + sDate
				+ " and time : " + sTime);
		Log.i(TAG + "#GetTimeOffset(Toponym topo, Date date)", "Time Zone offset = "
				+ cal.get(Calendar.ZONE_OFFSET) / 60 / 60 / 1000 + " h. and DST offset : "
				+ cal.get(Calendar.DST_OFFSET) / 60 / 60 / 1000 + " h." );
		// Zone and DST offsets are taken at the given instant in the topo zone, so 3600000 +
		// 3600000 ms gives 2.0 h.
		float LocaleTimeOffset = (cal.get(Calendar.ZONE_OFFSET) + cal
				.get(Calendar.DST_OFFSET)) / 60.0f / 60.0f / 1000.0f;
		Log.d("Compute time offset", "offset en heures: " + LocaleTimeOffset);

		return LocaleTimeOffset;
	}

	public static Date getRawDate(Date localDate, float Offset) {
		Calendar c = Calendar.getInstance();
		c.setTime(localDate);

		long updatedMsecond = c.getTimeInMillis() - (long) (Offset * 60 * 60
				* 1000);

		c.setTimeInMillis(updatedMsecond);

		return c.getTime();

	}

	/**
	 * get the Raw date (for plain form and natal name entry)
	 * 
	 * @param entry
	 * @return the raw date included in the entry
	 */
	public static Date GetRawDateFromName(AbstractNameEntry entry) {
		Calendar c = Calendar.getInstance();
		// The entry month goes straight into Calendar, so it is 0-based. The offset is cut to
		// whole minutes before subtracting, so 5.75 h removes 345 minutes.
		c.set(entry.getYear(), entry.getMonth(), entry.getDay(),
				entry.getHour(), entry.getMinute(), 0);
		// compute raw date
		c.add(Calendar.MINUTE, -(int) (entry.getOffset() * 60.0f));

		return c.getTime();
	}

	/**
	 * 
	 * @param c
	 *            Calendar object
	 * @return raw time offset (daylight saving time excluded) in hours
	 */
	public static float GetRawTimeOffset(Calendar c) {

		TimeZone timeZone = c.getTimeZone();

		int zoneOffset = timeZone.getRawOffset();

		return zoneOffset / 3600000f;
	}

	/**
	 * @param topo
	 *            geonames topo object for timezone info
	 * @param date
	 *            UTC Date
	 * @return raw time offset in hours
	 * @throws InsufficientStyleException
	 */
	public static float GetRawTimeOffset(Toponym topo, Date date)
			throws InsufficientStyleException {
		// Get the Date as a Calendar
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(topo
				.getTimezone().getTimezoneId()));

		cal.setTime(date);
		// get time zone offset
		String sDate = DateFormat.getDateInstance(DateFormat.LONG).format(date);
		String sTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		Log.i(TAG + "#GetTimeOffset(Toponym topo, Date date)", "For Date : "
				+ sDate + " and time : " + sTime);
		Log.i(TAG + "#GetTimeOffset(Toponym topo, Date date)", "Time Zone offset = "
				+ cal.get(Calendar.ZONE_OFFSET) / 60 / 60 / 1000 + " h.");
		float LocaleTimeOffset = cal.get(Calendar.ZONE_OFFSET) / 60.0f
				/ 60.0f / 1000.0f;
		Log.d("Compute time offset", "offset en heures: " + LocaleTimeOffset);

		return LocaleTimeOffset;
	}

	/**
	 * get float value of time in 24h hours decimal time format (for rise, sunset
	 * & Moon phase) from rawdate
	 * 
	 * @param rawDate
	 * @return decimal hours of the day
	 */
	public static float getTime(Date rawDate) {
		Calendar c = Calendar.getInstance();
		c.setTime(rawDate);

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		// For example, 13:45:36 gives 13 + 0.75 + 0.01 = 13.76.
		return hour + (minute / 60.0f) + (second / 60.0f / 60.0f);
	}

	/**
	 * generate a Date offset by the parameter specified
	 * 
	 * @param date
	 *            the origin date
	 * @param increment
	 *            true if time offset progressive false otherwise
	 * @param step
	 *            time step in "less","minute","hour","day" or "month"
	 * @return the Date offset from the origin date by step specified
	 */
	public static Date getTransitOffsetDate(Date date, boolean increment,
			String step) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		// Steps are matched case-sensitively, and an unknown step returns the date unchanged.
		if (step.equals("less")) {
			c.add(Calendar.MINUTE, increment ? 2 : -2);
		} else if (step.equals("minute")) {
			c.add(Calendar.MINUTE, increment ? 30 : -30);
		} else if (step.equals("hour")) {
			c.add(Calendar.HOUR_OF_DAY, increment ? 1 : -1);
		} else if (step.equals("day")) {
			c.add(Calendar.DATE, increment ? 1 : -1);
		} else if (step.equals("month")) {
			c.add(Calendar.MONTH, increment ? 1 : -1);
		}

		return c.getTime();
	}

	/**
	 * generate a Date offset by the parameter specified
	 * 
	 * @param date
	 *            the origin date
	 * @param mSecond
	 *            milliseconds to add
	 * @return the Date offset from the origin date by step specified
	 */
	public static Date getTransitOffsetDate(Date date, long mSecond) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		long updatedMsecond = c.getTimeInMillis() + mSecond;
		c.setTimeInMillis(updatedMsecond);

		return c.getTime();
	}

	public static double getTransitOffsetDate(double jD, float mHour) {
		// Converts hours to days, so 6 h adds 0.25.
		float offset = mHour / 24.0f;
		return offset + jD;
	}

	public static double getTransitOffsetDate(double jD, long mMilliSecond) {
		float mHour = mMilliSecond / 60.0f / 60.0f / 1000.0f;

		float offset = mHour / 24.0f;
		return jD + offset;
	}

	private static double gregorian_to_jd(int year, int month, int day) {
		// (year - 1) / 4 and the other divisions are integer divisions before floor. The month
		// term plus the -1/-2 correction counts the days before the month, and the result is
		// always at midnight (.5).
		double jd = 1721425.5 - 1
				+ (365 * (year - 1) + Math.floor((year - 1) / 4)
						+ (-Math.floor((year - 1) / 100))
						+ Math.floor((year - 1) / 400)
						+ Math.floor(((367 * month) - 362) / 12)
						+ (month <= 2 ? 0 : (leap_gregorian(year) ? -1 : -2)) + day);

		return (jd);
	}

	private static boolean leap_gregorian(int year) {
		// A leap year is divisible by 4, except centuries not divisible by 400: 1900 is not, 2000
		// is.
		return ((year % 4) == 0)
				&& (!(((year % 100) == 0) && ((year % 400) != 0)));
	}

	private static double mod(double a, double b) {
		// Floor-based modulo, so the result takes the sign of b: mod(-1, 146097) = 146096, unlike
		// Java %.
		return a - Math.floor(a / b) * b;
	}
	
	public static Date getLocalDate(Calendar calendar) {
		GregorianCalendar cal = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		return cal.getTime();
	}
	
	/**
	 * change the timezoneID to the input timezoneID without
	 * changing the date but changing it's current offset
	 * 
	 * @param calendar
	 * @param newTZ
	 * @return calendar with new time zone but same date
	 */	
	public static Calendar changeTimeZone(Calendar calendar,TimeZone newTZ) {
		
		// Only wall-clock fields are copied. Seconds and milliseconds come from the current time.
		Calendar changedCalendar = Calendar.getInstance(newTZ);
		
		changedCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		changedCalendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR));
		changedCalendar.set(Calendar.HOUR_OF_DAY,calendar.get(Calendar.HOUR_OF_DAY));
		changedCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
		// force the calendar fields to be recomputed
		changedCalendar.get(Calendar.DAY_OF_MONTH);
		
		// Both offsets are taken at the source calendar's instant, but in the new zone.
		long newOffset = (long) (GetLocalTimeOffset(calendar.getTime(), newTZ,false)*3600000f);
		long calendarOffset = (long) (GetLocalTimeOffset(calendar.getTime(), newTZ,true)*3600000f);
		
		// On disagreement the timezone-method offset wins and becomes the raw offset of a
		// replacement zone whose ID is CUSTOM_TZ.
		if(newOffset != calendarOffset) {
			Log.w("changeTimeZone", "error on offset computation");
			Log.w("changeTimeZone", "timezone method : " + newOffset/3600000f);
			Log.w("changeTimeZone", "calendar method : " + calendarOffset/3600000f);
			
			changedCalendar.setTimeZone(TimeZone.getTimeZone(""));
			changedCalendar.getTimeZone().setRawOffset((int)newOffset);
			changedCalendar.getTimeZone().setID(CUSTOM_TZ);
		}
		
		return changedCalendar;
	}

	public static Calendar updateCustomTimeZone(Calendar cal) {

		// Writes the full offset, DST included, at the calendar's instant into the raw offset.
		// This changes the calendar's own zone object.
		long newOffset = (long) (GetLocalTimeOffset(cal,false)*3600000f);
		cal.getTimeZone().setRawOffset((int)newOffset);
		return cal;
	}


	/**
	 * The offset is in hours, cut to whole milliseconds, so 5.5 searches 19800000 ms. The last
	 * matching ID containing "GMT" wins; otherwise the first ID is used, or, with no ID for that
	 * offset, a custom zone (CUSTOM_TZ) with that raw offset.
	 */
	public static TimeZone getTimeZone(float timeOffset) {
		// ommit DST for offset search
		String[] timeZones = TimeZone.getAvailableIDs((int) (3600000f * timeOffset));
		TimeZone newTZ = null;
		// take last timeZone containing the keyword GMT
		for (int i = 0;i < timeZones.length;i++) {
			if(timeZones[i].contains("GMT"))
				newTZ = TimeZone.getTimeZone(timeZones[i]);
		}
		if (newTZ == null) {
			if (timeZones.length == 0) {
				Log.w("getTimeZone", "no timeZone found for this offset, use a custom one");
				newTZ = TimeZone.getTimeZone("");
				newTZ.setRawOffset((int) (3600000f * timeOffset));
				newTZ.setID(CUSTOM_TZ);
			} else {
				Log.w("getTimeZone", "no right timeZone found, automatically pick the first");
				newTZ = TimeZone.getTimeZone(timeZones[0]);
			}
		}

		return newTZ;
	}
	
	/**
	 * Longitude is in degrees, and 15° adds 1 h. The century count uses 0h UT of jD's day, and the
	 * time of day is added back scaled by 1.002737908. The sum is not reduced to 0–24.
	 */
	public static double getSideralTime(double jD, double pLongitude) {
		double sideralTime;
		// Get Greenwich sideral time
		// real Time in centuries counted from J2000
		double Tts = (Math.floor(0.5 + jD) - 0.5 - 2451545) / 36525;

		// Greenwich Sideral Hour
		double HSH = (24110.54841 + 8640184.812866 * Tts + 0.093104 * (Tts
				* Tts) - 0.0000062 * (Tts * Tts * Tts)) / 3600;
		 // Reduces the Greenwich value to the range [0, 24) hours.
		 double HS = (HSH / 24 - Math.floor(HSH / 24)) * 24;

		// Local Sideral Time
		double LHS = HS + 24 * pLongitude / 360;
		
		// UT is read through getTime, which uses the default-zone fields of the Date built from
		// jD.
		double UT = getTime(getGregorianDate(jD));
		double rSummerTime = 1.002737908;

		sideralTime = UT * rSummerTime + LHS;
		
		return sideralTime;
	}
	
	/**
	 * Same computation as the longitude version, with longitude 0.
	 */
	public static double getSideralTime(double jD) {
		double sideralTime;
		// Get Greenwich sideral time
		// real Time in centuries counted from J2000
		double Tts = (Math.floor(0.5 + jD) - 0.5 - 2451545) / 36525;

		// Greenwich Sideral Hour
		double HSH = (24110.54841 + 8640184.812866 * Tts + 0.093104 * (Tts
				* Tts) - 0.0000062 * (Tts * Tts * Tts)) / 3600;
		double HS = (HSH / 24 - Math.floor(HSH / 24)) * 24;

		// Local Sideral Time
		double LHS = HS + 24 * 0 / 360;
		
		double UT = getTime(getGregorianDate(jD));
		double rSummerTime = 1.002737908;

		sideralTime = UT * rSummerTime + LHS;
		
		return sideralTime;
	}

	/**
	 * Get the average date 
	 * 
	 * @param dates
	 * @return average
	 */
	public static Date getAverageDate(Date... dates) {
		long mSec = 0;
		for(Date date:dates)
			mSec += date.getTime();
		
		// dates must hold at least one element. The mean is the integer division of the summed
		// milliseconds.
		return new Date(mSec/dates.length);
	}
}
