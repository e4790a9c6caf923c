/*
 * Deprecated concrete AbstractNameEntry that stores a name, gender, a date split into day,
 * one-based month, year, hour and minute, a float offset, coordinates, place names, application
 * flags and categories. Entries are saved through writeEntry and read through the stream
 * constructor, which handle thirteen values in one fixed order; selection, categories and the
 * primary and secondary flags are not in that stream. complete fills in missing place names or
 * coordinates through cLocationManager lookups and TimeUtils, and isValid checks the name and the
 * date range.
 */
package com.pelnedor.AstroTab.Services;

import android.content.Context;
import android.util.Log;

import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.geonames.InsufficientStyleException;
import org.geonames.Toponym;

@Deprecated
public class NameEntry extends AbstractNameEntry implements Serializable {
	
	private static final long serialVersionUID = -180431119405677332L;
	// data entry
	private String mName;
	private boolean mGender;
	private int mDay;
	private int mMonth;
	private int mYear;
	private int mHour;
	private int mMinute;
	private float mOffset;
	private double lat;
	private double lon;
	private String sLocality;
	private String sAdmin;
	private String sCountry;
	
	// application related
	private boolean mIsPrimary;
	/**
	 * Neither flag is written by writeObject, so both read back as false.
	 */
	private boolean mIsSecondary;
	private transient boolean mIsSelected;
	private transient ArrayList<String> mCategory;
	
	
	/**
	 * Called directly by writeEntry, so only the raw values go into the stream, with no class
	 * header. The getters turn null strings into an empty string, because writeUTF cannot write
	 * null.
	 */
	private void writeObject(ObjectOutputStream objectOutputStream) throws IOException{
		objectOutputStream.writeUTF(getName());
		objectOutputStream.writeBoolean(mGender);
		objectOutputStream.writeInt(mDay);
		objectOutputStream.writeInt(mMonth);
		objectOutputStream.writeInt(mYear);
		objectOutputStream.writeInt(mHour);
		objectOutputStream.writeInt(mMinute);
		objectOutputStream.writeFloat(mOffset);
		objectOutputStream.writeDouble(lat);
		objectOutputStream.writeDouble(lon);
		objectOutputStream.writeUTF(getLocality());
		objectOutputStream.writeUTF(getAdmin());
		objectOutputStream.writeUTF(getCountry());
	}
	/**
	 * Must read in exactly the order writeObject writes; reading a value of the wrong type or size
	 * breaks every later field.
	 */
	private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
		mName = objectInputStream.readUTF();
		mGender = objectInputStream.readBoolean();
		mDay = objectInputStream.readInt();
		mMonth = objectInputStream.readInt();
		mYear = objectInputStream.readInt();
		mHour = objectInputStream.readInt();
		mMinute = objectInputStream.readInt();
		mOffset = objectInputStream.readFloat();
		lat = objectInputStream.readDouble();
		lon = objectInputStream.readDouble();
		sLocality = objectInputStream.readUTF();
		sAdmin = objectInputStream.readUTF();
		sCountry = objectInputStream.readUTF();
	}
	
	@Deprecated
	public NameEntry() { 
	}
	
	@Deprecated
	public NameEntry(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
		// The super constructor reads nothing, so this object's values start at the current stream
		// position.
		super(objectInputStream);
		readObject(objectInputStream);
	}
	@Override
	public void writeEntry(ObjectOutputStream objectOutputStream)  throws IOException{
		writeObject(objectOutputStream);
	}
	
	@Deprecated
	public NameEntry(   String name,
						boolean man,
 						int day,
						int month,
						int year,
						int hour,
						int minute,
						float offset,										    	
						double latitude,
						double longitude,
						String locality,
						String admin,
						String country) {
    	
		// A null name, locality, admin or country is stored as an empty string, so the equals("")
		// checks in complete and isValid work.
		if (name == null)
			mName = "";
		else
			mName = name;
		mGender = man;
		mDay = day;
		mMonth = month;
		mYear = year;
		mHour = hour;
		mMinute = minute;
    	mOffset = offset;
    	lat = latitude;
    	lon = longitude;
    	if (locality == null)
    		this.sLocality = "";
    	else
    		this.sLocality = locality;
    	if (admin == null)
    		this.sAdmin = "";
    	else
    		this.sAdmin = admin;
    	if (country == null)
    		this.sCountry = "";
    	else
    		this.sCountry = country;
    	
	}
	@Override
	public String toString() {
		// Lines end with a bare carriage return; getOffset is printed in hours.
		String string = "### " + getName() + " (" + getClass().getSimpleName() + ") ###\r";
		string += DisplayHelper.DisplayDate(getDate()) + "(offset " + getOffset() +"h)\r";
		string += sLocality + " " + sAdmin + " " + sCountry + "\r";
		return string;
	}
	@Override
	public Object getEntry() {
		return this;
	}

	//
	// data entry
	//
	@Override
	public String getName() {
		return mName != null ? mName : "";
	}
	@Override
	public boolean isMan() {
		return mGender;
	}
	@Override
	public Date getDate() {
		Calendar cal =  Calendar.getInstance();
		// The month is stored one-based and converted here. The calendar uses the default time
		// zone, and its seconds and milliseconds keep the values of the current instant because
		// they are not cleared.
		cal.set(mYear, mMonth - 1, mDay, mHour, mMinute);
		return cal.getTime();
	}
	@Override
	public int getDay() {
		return mDay;
	}
	@Override
	public int getMonth() {
		return mMonth - 1;		// january is 01 instead of 00
	}
	@Override
	public int getYear() {
		return mYear;
	}
	@Override
	public int getHour() {
		return mHour;
	}
	@Override
	public int getMinute() {
		return mMinute;
	}
	@Override
	public float getOffset() {
		return mOffset;
	}
	@Override
	public double getLatitude() {
		return lat;
	}
	@Override
	public double getLongitude() {
		return lon;
	}
	@Override
	public String getLocality() {
		return sLocality != null ? sLocality : "";
	}
	@Override
	public String getAdmin() {
		return sAdmin != null ? sAdmin : "";
	}
	@Override
	public String getCountry() {
		return sCountry != null ? sCountry : "";
	}
	@Override
	public void setName(String name) {
		mName = name;
	}
	@Override
	public void setGender(boolean man) {
		mGender = man;
	}
	@Override
	public void setDate(Date date) {
		Calendar cal =  Calendar.getInstance();
		cal.setTime(date);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		// For example, Calendar.MONTH 0 (January) is stored as 1.
		mMonth = cal.get(Calendar.MONTH) + 1;		// january is 01 instead of 00
		mYear = cal.get(Calendar.YEAR);
		mHour = cal.get(Calendar.HOUR_OF_DAY);
		mMinute = cal.get(Calendar.MINUTE);
	}
	@Override
	public void setDay(int day) {
		mDay = day;		
	}
	@Override
	public void setMonth(int month) {
		// The argument is zero-based: setMonth(11) stores 12 for December, and getMonth gives 11
		// back.
		mMonth = month + 1;		// january is 01 instead of 00
	}
	@Override
	public void setYear(int year) {
		mYear = year;		
	}
	@Override
	public void setHour(int hour) {
		mHour = hour;		
	}
	@Override
	public void setMinute(int minute) {
		mMinute = minute;		
	}
	@Override
	public void setOffset(float offset) {
		mOffset = offset;
	}
	@Override
	public void setLatitude(double latitude) {
		lat = latitude;
	}
	@Override
	public void setLongitude(double longitude) {
		lon = longitude;
	}
	@Override
	public void setLocality(String locality) {
		sLocality = locality;
	}
	@Override
	public void setAdmin(String admin) {
		sAdmin = admin;
	}
	@Override
	public void setCountry(String country) {
		sCountry = country;
	}
	@Override
	public AbstractNameEntry complete(Context context) {

		// Coordinates of (0, 0) mean none are known. With coordinates, a reverse lookup runs only
		// when locality or country is empty. Without them, a name lookup also sets lat and lon.
		cLocationManager LM = new cLocationManager(context);
		// try to get localization information
		if (!(lat == 0.0 && lon == 0.0) ) {
			if (sLocality.equals("") || sCountry.equals("")) {
				// get precise location information
				Toponym toponym = LM.getLocation(lat, lon);
				// A null toponym leaves every field unchanged; if InsufficientStyleException is
				// thrown, the fields already assigned keep their new values.
				if (toponym != null) {
					try {
						sLocality = toponym.getName();
						sAdmin = toponym.getAdminName1();
						sCountry = toponym.getCountryName();
						mOffset = TimeUtils.GetLocalTimeOffset(toponym, getDate());
					} catch (InsufficientStyleException e) {
					}
				} 
			}
		}
		else {
			// local time from localization from name
			String searchString = sLocality + " " + sAdmin +  " " + sCountry;
			// The parts are joined with single spaces even when some are empty: locality "Paris",
			// an empty admin and country "France" give "Paris  France".
			Toponym toponym = LM.getLocation(searchString);
			if (toponym != null) {
				lat = toponym.getLatitude();
				lon  = toponym.getLongitude();
				try {
					sLocality = toponym.getName();
					sAdmin = toponym.getAdminName1();
					sCountry = toponym.getCountryName();
					mOffset = TimeUtils.GetLocalTimeOffset(toponym, getDate());
				} catch (InsufficientStyleException e) {
				}
			}
		}
		return this;
	}
	@Override
	public boolean isValid() {

		boolean bReturn = false;
		if (getName().equals("")) {		// invalid name
			return false;
		}
		
		Date date = getDate();
		// The month argument is zero-based, so this is 1 February of year 1.
		GregorianCalendar minGreg = new GregorianCalendar(1,1,1);
		if (date.before(minGreg.getTime()))	// date too old
			return false;
		// Only the year changes, so the upper bound is 1 February 2032: an entry dated 2032-01-15
		// passes and one dated 2032-03-01 fails.
		minGreg.set(Calendar.YEAR, 2032);
		if (date.after(minGreg.getTime()))	// date too far in the future
			return false;
		
		// A missing location only logs a warning and does not make the entry invalid.
		if (lat == 0.0 && lon == 0.0 && sLocality.equals("") && sCountry.equals("")) {
			Log.w("NameEntry", "there is no localization!!");
		}
		
		bReturn = true;
		return bReturn;
	}

	//
	// application related
	//
	@Override
	public boolean isPrimary() {
		return mIsPrimary;
	}
	@Override
	public boolean isSecondary() {
		return mIsSecondary;
	}
	@Override
	public void setPrimary(boolean isChecked) {
		mIsPrimary = isChecked;
		
	}
	@Override
	public void setSecondary(boolean isChecked) {
		mIsSecondary = isChecked;
		
	}
	@Override
	public void setSelected(boolean isSelected) {
		mIsSelected = isSelected;
		
	}
	@Override
	public boolean isSelected() {
		return mIsSelected;
	}
	@Override
	public void addCategory(String categoryName) {
		if (mCategory == null)
			mCategory = new ArrayList<String>();
		mCategory.add(categoryName);
	}
	@Override
	public void removeCategory(String categoryName) {
		if (mCategory != null)
			mCategory.remove(categoryName);
	}
	@Override
	public void setCategoryString (String categories) {
		
		// Categories are added to the current list, not put in its place: with ["x"] already
		// present, "a;b" gives ["x","a","b"]. An empty string adds nothing.
		if (!categories.equals("")) {
			if (mCategory == null)
				mCategory = new ArrayList<String>();
			
			String[] temp = categories.split(";");
			
			for (String string : temp) {
				mCategory.add(string);
			}
		}
		
	}
	@Override
	public String getCategoryString () {
		String string ="";
		
		if (mCategory != null && !mCategory.isEmpty()) {
			for (String category : mCategory) {
				string += category +";";
			}
			// Removes the trailing separator: ["a","b"] builds "a;b;" and returns "a;b". With no
			// categories the result is an empty string.
			string = string.substring(0, string.length()-1);
		} 
		
		return string;
	}
	@Override
	public ArrayList<String> getCategoryList() {
		// Creates the list on first use and returns the list itself, so changes the caller makes
		// affect this entry.
		if (mCategory == null)
			mCategory = new ArrayList<String>();
		return mCategory;
	}
	
	
	
}
