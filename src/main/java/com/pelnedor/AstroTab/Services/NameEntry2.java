package com.pelnedor.AstroTab.Services;

import android.content.Context;
import android.util.Log;

import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.geonames.InsufficientStyleException;
import org.geonames.Toponym;

/**
 * Serializable entry holding a name, gender, one date, an hour offset and a place, kept by
 * coordinates and by names. Deprecated; its constructor points to NameEntry3.
 */
@Deprecated
public class NameEntry2
    extends AbstractNameEntry
    implements Serializable
{

    /**
     * Streams written with a different value fail to load with InvalidClassException, so existing
     * saved entries depend on this number staying as it is.
     */
    private static final long serialVersionUID=344732935536232028L;
    /**
     * default constructor
     */
    public NameEntry2(){}

    /**
     * constructor to recover serialized object
     * will deserialize the class either as is or element wise
     * @param ois the ObjectInputStream to be read
     * @throws IOException gets thrown by deserialization
     * @throws ClassNotFoundException gets thrown by deserialization
     */
    public NameEntry2(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // The base class reads its part of the stream first, so the fields below are read from
        // where it stops.
        super(ois);
        // Called directly rather than by the serialization machinery, so defaultReadObject throws
        // NotActiveException and the element-wise branch does the reading.
        readObject(ois);
    }

    @Override
    public void writeEntry(ObjectOutputStream oos) throws IOException
    {
        // Direct call outside ObjectOutputStream.writeObject, so the element-wise branch in
        // writeObject is the one that writes.
        writeObject(oos);
    }


    //Custom serialization implementation
    private void writeObject(ObjectOutputStream out)
            throws IOException
    {
        try
        {
            // Throws NotActiveException unless the stream is currently serializing this object.
            // The catch block then writes the fields one by one.
            out.defaultWriteObject(); // fails when not called during serialization
        }
        catch(NotActiveException e)
        {
            //now write the serialized data manually

            Log.i(TAG, "object serialization failed, try element serialization");
            // This order must match readObject exactly. The getters turn null strings into "",
            // because writeUTF rejects null. Each string must fit in 65535 bytes of modified
            // UTF-8.
            out.writeUTF(getName());
            out.writeBoolean(this.mGender);
            // Written as an object rather than a primitive, so a null date is kept and reads back
            // as null.
            out.writeObject(mDate);
            out.writeFloat(mOffset);
            out.writeDouble(lat);
            out.writeDouble(lon);
            out.writeUTF(getLocality());
            out.writeUTF(getAdmin());
            out.writeUTF(getCountry());
        }
    }

    // implement the Java readObject - to deserialize object
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        try
        {
            // Throws NotActiveException when called from the constructor, which sends reading into
            // the element-wise branch.
            in.defaultReadObject(); // fails when not called during deserialization
        }
        catch(NotActiveException e)
        {
            // now rebuild from element into object
            // read out in the order the elements were serialized!

            Log.i(TAG, "object deserialization failed, try element deserialization");
            // Same order as writeObject. The primary and secondary flags are not in the element
            // form, so an entry read this way has both false.
            this.mName = in.readUTF();
            this.mGender = in.readBoolean();
            this.mDate  = (Date)in.readObject();
            this.mOffset = in.readFloat();
            this.lat = in.readDouble();
            this.lon = in.readDouble();
            this.sLocality = in.readUTF();
            this.sAdmin = in.readUTF();
            this.sCountry = in.readUTF();
        }
    }
    //Custom implementation done

    private static final String TAG="NameEntry2";

    /**
     * The name, first and last name or hole name
     */
    private String mName;
    /**
     * True if the entry is male, false if it is female
     */
    private boolean mGender;
    /**
     * The date saved as a Date object
     */
    private java.util.Date mDate;
    /**
     * The offset from GMT time
     */
    private float mOffset;
    /**
     * The latitude of the soudning
     */
    private double lat;
    /**
     * The longitude of the soudning
     */
    private double lon;
    /**
     * The string of the locality
     */
    private String sLocality;
    /**
     * The string of the main admin
     */
    private String sAdmin;
    /**
     * The string of the country
     */
    private String sCountry;
    /**
     * The flag if this is the dominant entry
     */
    private boolean mIsPrimary;
    /**
     * The flag if this is a secondary entry
     */
    private boolean mIsSecondary;
    /**
     * Transient, so it is false after any deserialization.
     */
    transient private boolean mIsSelected;
    /**
     * The list of categories for this nameEntry
     * Transient, so it is not serialized
     */
    transient private ArrayList<String> mCategory;

    /**
     * The constructor to create this class, deprecated please use NameEntry3 instead
     * @param name the name of the entry
     * @param gender the gender
     * @param day the day
     * @param month the month (computation-wise, January=0)
     * @param year the year
     * @param hour the hour
     * @param min the minute
     * @param offset the offset from GMT
     * @param lat the latitude
     * @param lon the longitude
     * @param sLocal the locality
     * @param sAdmin the admin name
     * @param country the country
     */
    @Deprecated
    public NameEntry2(String name,
                      boolean gender,
                      int day,
                      int month,
                      int year,
                      int hour,
                      int min,
                      float offset,
                      double lat,
                      double lon,
                      String sLocal,
                      String sAdmin,
                      String country) {

        if (name==null)
            this.mName = "";
        else
            this.mName = name;
        // The date is built next by the setters. Each one starts from the current time in the
        // default time zone, so seconds and milliseconds come from the moment of construction.
        // The day starts at 1 and is set once month and year are, so a 31st is not resolved
        // against the current month.
        this.mGender = gender;
        //creates the date object
        setDay(1);
        setMonth(month);
        setYear(year);
        setDay(day);
        setHour(hour);
        setMinute(min);
        //set the location to the given values
        this.mOffset = offset;
        this.lat = lat;
        this.lon = lon;
        //set the localization to the given values
        if (sLocal == null)
            this.sLocality = "";
        else
            this.sLocality = sLocal;
        if (sAdmin == null)
            this.sAdmin = "";
        else
            this.sAdmin = sAdmin;
        if (country == null)
            this.sCountry = "";
        else
            this.sCountry = country;
    }

    /**
     * Creates a string representation of the entry
     * @return returns the string
     */
    @Override
    public String toString()
    {
        // Lines are separated by "\r". The location line reads the fields directly, so a field set
        // to null prints as "null".
        String str = "### " + getName() + " (" + getClass().getSimpleName() + ") ###\r";
        str += DisplayHelper.DisplayDate(getDate()) + "(offset " + getOffset() + "h)\r";
        str += this.sLocality + " " + this.sAdmin + " " + this.sCountry + "\r";
        return str;
    }

    /**
     * Gets the nameEntry
     * @return Returns the nameEntry itself
     */
    @Override
    public Object getEntry() {
        return this;
    }

    /**
     * Returns the name of the entry
     * @return the full name of the entry
     */
    @Override
    public String getName() {
        // Null is turned into "" here only. setName can still store null.
        return this.mName != null ? this.mName : "";
    }

    /**
     * Return the gender
     * @return true if the entry is male, false otherwise
     */
    @Override
    public boolean isMan() {
        return this.mGender;
    }

    /**
     * Gets the date of this nameEntry
     * @return the date in UTC of this entry
     */
    @Override
    public Date getDate() {
        return this.mDate;
    }

    /**
     * Gets the day of this nameEntry
     * @return the day in local time
     */
    @Override
    public int getDay() {
        Calendar c = Calendar.getInstance();
        // Converts offset hours to milliseconds, e.g. 5.5 h gives 19,800,000 ms. A fractional
        // millisecond is dropped by the int cast.
        c.set(Calendar.ZONE_OFFSET, (int)(this.mOffset*(60*60*1000)));
        c.setTime(this.mDate);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Gets the month of this nameEntry
     * @return the month in local time 0 -> January
     */
    @Override
    public int getMonth() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.ZONE_OFFSET, (int)(this.mOffset*(60*60*1000)));
        c.setTime(this.mDate);
        return c.get(Calendar.MONTH);
    }

    /**
     * Gets the year of this nameEntry
     * @return the year in local time
     */
    @Override
    public int getYear() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.ZONE_OFFSET, (int)(this.mOffset*(60*60*1000)));
        c.setTime(this.mDate);
        return c.get(Calendar.YEAR);
    }

    /**
     * Gets the hour of this nameEntry
     * @return the hour in local time, 24h basis
     */
    @Override
    public int getHour() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.ZONE_OFFSET, (int)(this.mOffset*(60*60*1000)));
        c.setTime(this.mDate);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Gets the minute of this nameEntry
     * @return the minute in local time
     */
    @Override
    public int getMinute() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.ZONE_OFFSET, (int)(this.mOffset*(60*60*1000)));
        c.setTime(this.mDate);
        return c.get(Calendar.MINUTE);
    }

    /**
     * Gets the hour-offset of this nameEntry
     * @return the hour-offset from UTC time
     */
    @Override
    public float getOffset() {
        return this.mOffset;
    }

    /**
     * Gets the latitude of this nameEntry
     * @return the latitude
     */
    @Override
    public double getLatitude() {
        return this.lat;
    }

    /**
     * Gets the longitude of this nameEntry
     * @return the longitude
     */
    @Override
    public double getLongitude() {
        return this.lon;
    }

    /**
     * Gets the locality of this nameEntry
     * @return the locality name of this entry
     */
    @Override
    public String getLocality() {
        return this.sLocality != null ? this.sLocality : "";
    }

    /**
     * Gets the admin of this nameEntry
     * @return the admin name of this entry
     */
    @Override
    public String getAdmin() {
        return this.sAdmin != null ? this.sAdmin : "";
    }

    /**
     * Gets the country of this nameEntry
     * @return the country name of this entry
     */
    @Override
    public String getCountry() {
        return this.sCountry != null ? this.sCountry : "";
    }

    /**
     * Sets the name of this nameEntry
     * @param name the new name
     */
    @Override
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Sets the gender of this nameEntry
     * @param gender the gender
     */
    @Override
    public void setGender(boolean gender) {
        this.mGender = gender;
    }

    /**
     * Sets the date of this nameentry
     * @param date the new date
     */
    @Override
    public void setDate(Date date) {
        this.mDate = date;
    }

    /**
     * Sets the day for the nameEntry
     * @param day the new day
     */
    @Override
    public void setDay(int day) {
        // The setters work in the device's default time zone, not in mOffset. Each one resolves
        // the date at once, so later setters build on this result.
        Calendar c = Calendar.getInstance();
        if (this.mDate != null)
            c.setTime(this.mDate);
        c.set(Calendar.DAY_OF_MONTH, day);
        this.mDate = c.getTime();
    }

    /**
     * Sets the month for the nameEntry
     * @param month the new month
     */
    @Override
    public void setMonth(int month) {
        Calendar c = Calendar.getInstance();
        if (this.mDate != null)
            c.setTime(this.mDate);
        //month is zero based
        c.set(Calendar.MONTH, month);
        this.mDate = c.getTime();
    }

    /**
     * Sets the year for the nameEntry
     * @param year the new year
     */
    @Override
    public void setYear(int year) {
        Calendar c = Calendar.getInstance();
        if (this.mDate != null)
            c.setTime(this.mDate);
        c.set(Calendar.YEAR, year);
        this.mDate = c.getTime();
    }

    /**
     * Sets the hour for the nameEntry
     * @param hour the new hour
     */
    @Override
    public void setHour(int hour) {
        Calendar c = Calendar.getInstance();
        if (this.mDate != null)
            c.setTime(this.mDate);

        c.set(Calendar.HOUR_OF_DAY, hour);
        this.mDate = c.getTime();
    }

    /**
     * Sets the minute for the nameEntry
     * @param minute the new minute
     */
    @Override
    public void setMinute(int minute) {
        Calendar c = Calendar.getInstance();
        if (this.mDate != null)
            c.setTime(this.mDate);
        c.set(Calendar.MINUTE, minute);
        this.mDate = c.getTime();
    }

    /**
     * Sets the offset for the nameEntry
     * @param offset the new offset
     */
    @Override
    public void setOffset(float offset) {
        this.mOffset = offset;
    }

    /**
     * Sets the latitude for the nameEntry
     * @param latitude the new latitude
     */
    @Override
    public void setLatitude(double latitude) {
        this.lat = latitude;
    }

    /**
     * Sets the longitude for the nameEntry
     * @param longitude the new longitude
     */
    @Override
    public void setLongitude(double longitude) {
        this.lon = longitude;
    }

    /**
     * Sets the locality for the nameEntry
     * @param locality the new locality
     */
    @Override
    public void setLocality(String locality) {
        this.sLocality = locality;
    }

    /**
     * Sets the admin for the nameEntry
     * @param admin the new admin
     */
    @Override
    public void setAdmin(String admin) {
        this.sAdmin = admin;
    }

    /**
     * Sets the country for the nameEntry
     * @param country the new country
     */
    @Override
    public void setCountry(String country) {
        this.sCountry = country;
    }

    /**
     * Completes the information given in this entry
     * with the geonames API
     */
    @Override
    public AbstractNameEntry complete(Context ctx) {
        // Coordinates count as present only if both are non-zero, so a point with latitude 0 or
        // longitude 0 goes to the name lookup instead.
        cLocationManager LM = new cLocationManager(ctx);

        //check if coordinates are there
        if (this.lat!=0 && this.lon!=0)
        {
            //search and update localization if needed
            if (this.sLocality.equals("") || this.sCountry.equals(""))
            {
                //nothing to search, we should only look up the the placenames from the coordinates
                //backsearch locality
                Toponym toponym = LM.getLocation(lat, lon);
                if (toponym!=null)
                {
                    // Fields are assigned in order. If a getter throws, earlier assignments stay
                    // and later ones keep their old values. mOffset changes only if nothing above
                    // it threw.
                    try {
                        this.sLocality = toponym.getName();
                        this.sAdmin = toponym.getAdminName1();
                        this.sCountry = toponym.getCountryName();
                        this.mOffset = TimeUtils.GetLocalTimeOffset(toponym, this.getDate());
                    } catch (InsufficientStyleException e) {
                    }
                }
            }
        }
        //if coordinates are not in place, we should look up the coordinates from the names
        else
        {
            //build search string from the localization this only works if we have a localization
            String locStr = this.sLocality + " " + this.sAdmin + " " + this.sCountry;
            // Empty parts leave extra spaces in the query. With all three empty, the search string
            // is just two spaces.
            Toponym toponym = LM.getLocation(locStr);
            if (toponym!=null)
            {
                // The coordinates are taken before the try block, so they are kept even when the
                // name lookups throw.
                this.lat = toponym.getLatitude();
                this.lon = toponym.getLongitude();
                try {
                    this.sLocality = toponym.getName();
                    this.sAdmin = toponym.getAdminName1();
                    this.sCountry = toponym.getCountryName();
                    this.mOffset = TimeUtils.GetLocalTimeOffset(toponym, this.getDate());
                } catch (InsufficientStyleException e) {
                }
            }
        }
        //return itself
        return this;
    }
    /**
     * This checks for a valid NameEntry meaning:
     * - Date valid
     * - Name valid
     * - Missing localization is only logged
     * @return returns true if this is a valid and containing object, false otherwise
     */
    @Override
    public boolean isValid()
    {
        // A null name reads as "" and gives false; the date must be non-null. The no-argument
        // constructor leaves both null, and setName or setDate can set them to null.
        Date d = getDate();

        //check name - if we have a valid name
        if (getName().equals(""))
            return false;//we have no name!
        //check first if the date was computed at all
        GregorianCalendar c = new GregorianCalendar(1,1,1); //lower bound: year 1
        // GregorianCalendar(1, 1, 1) is 1 February of year 1, because months count from 0. Its
        // time of day is midnight.
        if (d.before(c.getTime()))
            return false;//early date
        // Only the year changes, so the upper bound is 1 February 2032 at midnight, and later
        // dates fail.
        c.set(Calendar.YEAR, 2032);//upper bound: year 2032
        if (d.after(c.getTime()))
            return false; //date too far in the future

        //if we have no localisation this is of intend and we don't force it - thus assume, we know what we are doing!
        if (lat==0 && lon==0 && this.sLocality.equals("") && this.sCountry.equals(""))
            Log.w(TAG, "there is no localization!!");
        // Missing location is never a reason to reject. Only a name and a date in range are
        // required.
        return true;
    }

    @Override
    public boolean isPrimary
            ()
    {
        return this.mIsPrimary;
    }

    @Override
    public boolean isSecondary
            ()
    {
        return this.mIsSecondary;
    }

    @Override
    public void setPrimary(boolean isChecked)
    {
        this.mIsPrimary = isChecked;
    }

    @Override
    public void setSecondary(boolean isChecked)
    {
        this.mIsSecondary = isChecked;
    }

    /**
     * Sets the Selected flag, which is a transient.
     * @param isSelected the new selected state
     */
    @Override
    public void setSelected(boolean isSelected)
    {
        this.mIsSelected = isSelected;
    }
    /**
     * Checks if the field was selected. As is transient, it is not meaningful
     * for a nameList.
     * @return true if selected
     */
    @Override
    public boolean isSelected()
    {
        return mIsSelected;
    }


    /**
     * Adds a category to this item
     * @param category the name of the category to add
     */
    @Override
    public void addCategory(String category)
    {
        //init if needed
        if (mCategory==null)
            mCategory = new ArrayList<String>();

        // Duplicates are kept. The list is created on first use because it is transient and null
        // after deserialization.
        mCategory.add(category);
    }

    /**
     * Removes a category from this item, if present
     * @param category the name of the category to remove
     */
    @Override
    public void removeCategory(String category)
    {
        // ArrayList.remove(Object) removes only the first equal entry.
        if (mCategory!=null)
            mCategory.remove(category);
    }

    /**
     * Sets the list of categories, as a String of categories separated
     * by a semicolon
     * @param categoryList a string of the categories
     */
    @Override
    public void setCategoryString(String categoryList)
    {
        // Throws NullPointerException for null. Categories are added to any existing ones, not
        // replaced.
        if(!categoryList.equals(""))
        {
            //init if needed
            if (mCategory==null)
                mCategory = new ArrayList<String>();

            // split drops trailing empty parts: "a;b;" gives [a, b], "a;;b" gives [a, "", b], and
            // ";" gives nothing.
            for (String cat : categoryList.split(";"))
            {
                mCategory.add(cat);
            }
        }
    }

    /**
     * Gets the list of categories, as a single String of categories separated
     * by a semicolon
     * @return the string of the categories
     */
    @Override
    public String getCategoryString()
    {
        // Joins as "a;b" for [a, b]. A category that itself contains ';' splits into several when
        // read back by setCategoryString.
        String str ="";
        if (mCategory!=null && !mCategory.isEmpty())
        {
            //concatenate the list do it in one loop
            for (String cat : mCategory)
            {
                str += cat + ";";
            }
            //cut last ; away
            str=str.substring(0, str.length()-1);
        }
        return str;
    }


    /**
     * Gets the list of categories, as a list of String of categories
     * @return the list of the categories
     */
    @Override
    public ArrayList<String> getCategoryList()
    {
        //init if needed
        if (mCategory==null)
            mCategory = new ArrayList<String>();
        // Returns the live list, so changes made by the caller change this entry.
        return mCategory;
    }
}
