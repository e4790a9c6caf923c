package com.pelnedor.AstroTab.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for the compute service's time windows.
 */
public class DateUtils {

	/**
	 * Rounds the date to the nearest day (Calendar.DAY_OF_MONTH or DATE) or hour (Calendar.HOUR or
	 * HOUR_OF_DAY), in the default time zone. Halves round up: 12:00 goes to the next midnight and
	 * hh:30 to the next hour. Other fields throw IllegalArgumentException.
	 */
	public static Date round(Date date, int field) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		boolean roundUp;
		switch (field) {
			case Calendar.DAY_OF_MONTH:
				roundUp = cal.get(Calendar.HOUR_OF_DAY) >= 12;
				cal.set(Calendar.HOUR_OF_DAY, 0);
				break;
			case Calendar.HOUR:
			case Calendar.HOUR_OF_DAY:
				roundUp = cal.get(Calendar.MINUTE) >= 30;
				break;
			default:
				throw new IllegalArgumentException("field " + field + " is not supported");
		}
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (roundUp)
			cal.add(field, 1);
		return cal.getTime();
	}
}
