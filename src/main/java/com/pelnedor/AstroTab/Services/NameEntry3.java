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
 * Serializable entry holding a name, gender, one date, an hour offset and a place. Months here are
 * 0-based both when set and when read.
 */
public class NameEntry3
    extends AbstractNameEntry
    implements Serializable
{

    /**
     * Streams written with a different value fail to load with InvalidClassException, so saved
     * entries depend on this number.
     */
    private static final long serialVersionUID=64515450361278622L;

    /**
     * default constructor
     */
    public NameEntry3(){}

    /**
     * constructor to recover serialized object
     * will deserialize the class either as is or element wise
     * @param ois the ObjectInputStream to be read
     * @throws IOException gets thrown by deserialization
     * @throws ClassNotFoundException gets thrown by deserialization
     */
    public NameEntry3(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // The base class reads its part first, and the fields below follow where it stops.
        super(ois);
        // Called directly, so defaultReadObject throws NotActiveException and the element-wise
        // branch reads the fields.
        readObject(ois);
    }

    @Override
    public void writeEntry(ObjectOutputStream oos) throws IOException
    {
        // Direct call outside ObjectOutputStream.writeObject, so the element-wise branch writes
        // the data.
        writeObject(oos);
    }


    //Custom serialization implementation
    private void writeObject(ObjectOutputStream out)
            throws IOException
    {
        try
        {
            // Throws NotActiveException unless this object is being serialized by the stream. The
            // catch block then writes each field.
            out.defaultWriteObject(); // fails when not called during serialization
        }
        catch(NotActiveException e)
        {
            //now write the serialized data manually

            Log.i(TAG, "object serialization failed, try element serialization");
            // The order must match readObject. The getters give "" instead of null, which writeUTF
            // rejects. Strings are limited to 65535 bytes of modified UTF-8.
            out.writeUTF(getName());
            out.writeBoolean(this.mGender);
            // A null date is written as null and read back as null.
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
            // Throws NotActiveException when reached through the constructor, which selects the
            // element-wise branch.
            in.defaultReadObject(); // fails when not called during deserialization
        }
        catch(NotActiveException e)
        {
            // now rebuild from element into object
            // read out in the order the elements were serialized!

            Log.i(TAG, "object deserialization failed, try element deserialization");
            // Mirrors the write order. Primary and secondary flags are not part of this form and
            // stay false.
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

    private static final String TAG="NameEntry3";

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
     * Transient, so it is false after deserialization.
     */
    transient private boolean mIsSelected;

    /**
     * The list of categories for this nameEntry
     * Transient, so it is not serialized
     */
    transient private ArrayList<String> mCategory;

    /////////////////////
    //Constructors
    /////////////////////

    /**
     * The constructor to create this class
     * @param name the name
     * @param gender the gender
     * @param cal the date including day, month, year, hour, and minute
     * @param offset the timezone offset
     * @param lat the latitude of the geolocation
     * @param lon the longitude of the geolocation
     * @param sLocal the locality
     * @param sAdmin the main administrational level
     * @param country the country
     */
    public NameEntry3(String name,
                      boolean gender,
                      Calendar cal,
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
        // The date comes from the given Calendar through TimeUtils.getLocalDate. The offset is
        // stored separately and is not applied here.
        this.mGender = gender;
        //creates the date object
        this.mDate = TimeUtils.getLocalDate(cal);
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

    /////////////////////
    //end constructors
    /////////////////////


    /**
     * Creates a string representation of the entry
     * @return returns the string
     */
    @Override
    public String toString()
    {
        // "\r" separates the lines. Location fields are read directly, so null ones print as
        // "null".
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
        // Maps null to "" for readers. setName can still store null.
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
        //set offset to compute with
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
        //set offset to compute with
        c.set(Calendar.ZONE_OFFSET, (int)(this.mOffset*(60*60*1000)));
        c.setTime(this.mDate);
        // Calendar's own 0-based month is returned unchanged, which matches setMonth.
        return c.get(Calendar.MONTH);
    }

    /**
     * Gets the year of this nameEntry
     * @return the year in local time
     */
    @Override
    public int getYear() {
        Calendar c = Calendar.getInstance();
        //set offset to compute with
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
        //set offset to compute with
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
        //set offset to compute with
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
    @Deprecated
    @Override
    public void setDay(int day) {
        // Works in the default time zone rather than mOffset. With no date yet, it starts from the
        // current time, including its seconds and milliseconds.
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
    @Deprecated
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
    @Deprecated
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
    @Deprecated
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
    @Deprecated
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
     * Completes the information given in this entry
     * with the geonames API
     * @param ctx the context
     * @return returns itself
     */
    @Override
    public AbstractNameEntry complete(Context ctx) {
        // Coordinates are treated as present only when both are non-zero. A latitude or longitude
        // of exactly 0 sends the entry to the name lookup.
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
                    // Assignments happen in order. A throwing getter leaves earlier fields updated
                    // and later ones unchanged. mOffset is set only when every step succeeded.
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
            // Empty parts still add spaces. All three empty makes the query two spaces.
            Toponym toponym = LM.getLocation(locStr);
            if (toponym!=null)
            {
                // Set before the try block, so the new coordinates stay even if the name lookups
                // throw.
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
        // constructor and the setters can leave either null.
        Date d = getDate();

        //check name - if we have a valid name
        if (getName().equals(""))
            return false;//we have no name!
        //check first if the date was computed at all
        GregorianCalendar c = new GregorianCalendar(1, 1, 1); //lower bound: year 1
        // GregorianCalendar(1, 1, 1) means 1 February of year 1 at midnight, since months start at
        // 0.
        if (d.before(c.getTime()))
            return false;//early date
        // Changing only the year gives 1 February 2032 at midnight as the latest accepted date.
        c.set(Calendar.YEAR, 2032);//upper bound: year 2032
        if (d.after(c.getTime()))
            return false; //date too far in the future

        //if we have no localisation this is of intend and we don't force it - thus assume, we know what we are doing!
        if (lat==0 && lon==0 && this.sLocality.equals("") && this.sCountry.equals(""))
            Log.w(TAG, "there is no localization!!");
        // Location is never required. A missing one only produces a warning.
        return true;
    }

    @Override
    public boolean isPrimary()
    {
        return mIsPrimary;
    }

    @Override
    public boolean isSecondary
            ()
    {
        return mIsSecondary;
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

        // A category already held is not added again, so one removeCategory takes it away. The
        // list is created lazily because it is transient and null after deserialization.
        if (!mCategory.contains(category))
            mCategory.add(category);
    }

    /**
     * Removes a category from this item, if present
     * @param category the name of the category to remove
     */
    @Override
    public void removeCategory(String category)
    {
        // Removes only the first matching entry.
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
        // Null and "" add nothing. Otherwise the parts not held yet are appended to the categories.
        if(categoryList!=null && !categoryList.equals(""))
        {
            //init if needed
            if (mCategory==null)
                mCategory = new ArrayList<String>();

            // Trailing empty parts are dropped: "x;y;" gives [x, y], "x;;y" keeps an empty middle
            // entry, and ";" gives none.
            for (String cat : categoryList.split(";"))
            {
                addCategory(cat);
            }
        }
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
        // The caller receives the live list, so edits to it change this entry.
        return mCategory;
    }

    /**
     * Gets the list of categories, as a single String of categories separated
     * by a semicolon
     * @return the string of the categories
     */
    @Override
    public String getCategoryString()
    {
        // [x, y] gives "x;y". A category containing ';' comes back as several after a round trip
        // through setCategoryString.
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



}
