/*
 * Defines the abstract record for one named person: name, gender, date and time fields, time
 * offset, coordinates, place names, primary, secondary and selected flags, and a list of
 * categories, plus hooks to write the record to a stream, fill in its location and check it. The
 * two static createEntry factories build NameEntry3 objects, one from values and one by reading an
 * ObjectInputStream, and store the newest one in a shared static field. Two entries count as equal
 * when their names match.
 */
package com.pelnedor.AstroTab.Services;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public abstract class AbstractNameEntry {

	
	
	private static final String TAG = "AbstractNameEntry";
		
	/**
	 * Shared by both factories; each createEntry call overwrites it with the entry it builds, or
	 * with null when a stream read fails.
	 */
	private static AbstractNameEntry entry = null;
	
	protected AbstractNameEntry() { }
	/**
	 * Reads nothing itself: subclasses pass the stream up and then read their own fields from it,
	 * as NameEntry does.
	 */
	public AbstractNameEntry(ObjectInputStream objectInputStream) {	}
	
	/**
	 * Builds a NameEntry3 from the given values, keeps it in the static field and returns it.
	 */
	public static AbstractNameEntry createEntry(String name,
										    		boolean man,
										    		Calendar cal,
										    		float offset,										    	
										    		float latitude,
										    		float longitude,
										    		String locality,
										    		String admin,
										    		String country) {
		entry = new NameEntry3( name,
								man, 
								cal,
								offset,										    	
								latitude,
								longitude,
								locality,
								admin,
								country);		
		return entry;
	}
	
	/**
	 * Reads one entry by constructing a NameEntry3 from the stream. An IOException is logged and a
	 * ClassNotFoundException is dropped without logging; in both cases the result is null, so
	 * callers must handle null.
	 */
	public static AbstractNameEntry createEntry(ObjectInputStream objectInputStream) {
		// Clearing the field first means a failed read returns null rather than the entry from an
		// earlier call.
		entry = null;
		try {
			entry = new NameEntry3(objectInputStream);
			if (entry != null)
				return entry;
		} catch (IOException e) {
			Log.i(TAG, "could not deserialize AbstractNameEntry", e);
		} catch (ClassNotFoundException e2) {
		}		
		return entry;
	}
	/**
	 * Implementations write what their stream constructor reads back, in the same order; in
	 * NameEntry that is thirteen values.
	 */
	public abstract void writeEntry(ObjectOutputStream objectOutputStream)  throws IOException;
	public abstract Object getEntry();

	@Override
	public boolean equals(Object obj) {
		// Only names are compared, with case-sensitive String.equals, so entries that differ in
		// date or place still compare equal; obj is cast without a type check.
		return this.getName().equals(((AbstractNameEntry)obj).getName());
	}

	
	//
	// data entry
	//
	public abstract void setName(String name);
	public abstract void setGender(boolean man);
	
	public abstract void setDay(int day);
	/**
	 * NameEntry takes this month zero-based, as Calendar.MONTH does, and stores it one-based.
	 */
	public abstract void setMonth(int month);
	public abstract void setYear(int year);
	public abstract void setHour(int hour);
	public abstract void setMinute(int minute);
	
	// date
	public abstract void setDate(Date date);
	
	public abstract void setOffset(float offset);
	public abstract void setLatitude(double latitude);
	public abstract void setLongitude(double longitude);
	public abstract void setLocality(String sLocality);
	public abstract void setAdmin(String sAdmin);
	public abstract void setCountry(String sCountry);
	
	public abstract void setPrimary(boolean isChecked);
	public abstract void setSecondary(boolean isChecked);
	public abstract void setSelected(boolean isSelected);
	
	public abstract void addCategory(String string);
	public abstract void removeCategory(String string);
	public abstract void setCategoryString(String string);
	public abstract String getCategoryString();
	public abstract ArrayList<String> getCategoryList();
	
	//
	// result
	//
	public abstract String getName();
	public abstract boolean isMan();
	
	public abstract int getDay();
	public abstract int getMonth();
	public abstract int getYear();
	public abstract int getHour();
	public abstract int getMinute();

	// date
	public abstract Date getDate();	
	public abstract float getOffset();
	public abstract double getLatitude();
	public abstract double getLongitude();
	public abstract String getLocality();
	public abstract String getAdmin();
	public abstract String getCountry();
	
	public abstract boolean isPrimary();
	public abstract boolean isSecondary();
	public abstract boolean isSelected();
	
	//
	// fill the location and compute the offset
	//
	public abstract AbstractNameEntry complete(Context context);
	public abstract boolean isValid();

}
