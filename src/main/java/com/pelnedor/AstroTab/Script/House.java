/*
 * Models one house cusp of a chart: its number and Roman name, a single-char house-system code,
 * begin, end and span longitudes, and the sign position derived from the begin. SEcompute drives
 * the work: the native sweCalcHouse fills this object, setSign turns mBegin into mSign, and
 * storeResult appends the cusp to a ComputedDataList and notifies Observable listeners when the
 * shared ZodiaCompute.Builder asks for storing. getSignIndex and getRuler read mSign, so they give
 * a computed answer only after setSign. Focus and screen bounds are transient UI state, and
 * equality rests on the house number alone.
 */
package com.pelnedor.AstroTab.Script;

import android.graphics.Rect;
import android.util.Log;

import com.pelnedor.AstroTab.util.DisplayHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;

public class House extends Observable implements Serializable, Cloneable {	
	private static final long serialVersionUID = 9056005192431623268L;
	/**
	 * Single-character house-system codes, each taken as the first char of a one-letter string;
	 * mHouseSystem starts as PLACIDUS and only the two-argument constructor or setSystem replaces
	 * it.
	 */
	public static final char PLACIDUS      = "P".toCharArray()[0];
	public static final char KOCH          = "K".toCharArray()[0];
	public static final char EQUAL         = "E".toCharArray()[0];
	public static final char EQUAL_WHOLE_SIGN = "W".toCharArray()[0];
	public static final char CAMPANUS      = "C".toCharArray()[0];
	public static final char REGIOMONTANUS = "R".toCharArray()[0];
	/**
	 * House numbers 1 to 12; setHouseNumber gives each its Roman name and gives any other value,
	 * UNDEFINED included, the name "-".
	 */
	public static final int UNDEFINED       = 0;
	public static final int I               = 1;
	public static final int II              = 2;
	public static final int III             = 3;
	public static final int IV              = 4;
	public static final int V               = 5;
	public static final int VI              = 6;
	public static final int VII             = 7;
	public static final int VIII            = 8;
	public static final int IX              = 9;
	public static final int X               = 10;
	public static final int XI              = 11;
	public static final int XII             = 12;
	
	int mHouseNumber = 0;
	String mHouseName = "";
	/**
	 * Cusp longitude in degrees, read by setSign, storeResult and LONGITUDE_COMPARATOR; mEnd and
	 * mSpan are only set through their setters here and shown by toString.
	 */
	double mBegin = 0.0;
	double mEnd = 0.0;
	double mSpan = 0.0;
	char mHouseSystem = PLACIDUS;
	/**
	 * Sign index plus fraction inside the sign, filled by setSign; it stays 0 until then, so
	 * getSignIndex and getRuler treat an uncomputed house as sign 0.
	 */
	private double mSign;
	/**
	 * Transient fields are not serialized, so after readObject mBounds is null, mIsFocused is
	 * false and mComputedDataList is null until getResult or storeResult recreates it.
	 */
	private transient Rect mBounds;
	private transient boolean mIsFocused;
	private transient ComputedDataList mComputedDataList;
	private static final Comparator<House> LONGITUDE_COMPARATOR =
		       new Comparator<House>() 
		{
		       public int compare(House long1, House long2) {
		           return Double.compare(long1.getBegin(), long2.getBegin());
		       }
		};
	
	/**
	 * Subtracting the small house numbers gives the order directly, e.g. 3 - 11 = -8 puts III
	 * before XI.
	 */
	private static final Comparator<House> NUMBER_COMPARATOR =
		       new Comparator<House>() 
		{
		       public int compare(House num1, House num2) {
		           return num1.getHouseNumber() - num2.getHouseNumber();
		       }
		};
		
	/**
	 * Default serialization only; the transient fields are skipped on write and left at their
	 * defaults on read.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
			in.defaultReadObject();
	}
	
	/**
	 * Runs the native cusp computation on this object; only when it does not return JNI_ERR are
	 * the sign derived and the result stored, in that order, since storeResult records the new
	 * mBegin. Returns this on success and null on failure.
	 */
	public House SEcompute() {
		if(sweCalcHouse(this) != ZodiaCompute.JNI_ERR) {
			setSign();
			storeResult();
			
			return this;
		}
		
		return null;
	}
	
	@Override
	public House clone() {
        House clone = this;
        try {
            clone = (House)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return clone;
    }
	
	@Override
	public boolean equals(Object paramObject1) {
		if(paramObject1 instanceof House) {
			House other = (House) paramObject1;
			if(getHouseNumber() == other.getHouseNumber())return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return getHouseNumber();
	}
	
	public House Zcompute() {
		return this;
	}
	
	public House(int h) {
		setHouseNumber(h);
	}
	
	public House(int h, char type) {
		setHouseNumber(h);
		mHouseSystem = type;
	}
	
	public int getHouseNumber()
	{
		return mHouseNumber;
	}
	
	private void setHouseNumber(int number)
	{
		mHouseNumber = number;
		if(mHouseNumber == I) {
			mHouseName = "I";
		}
		else if (mHouseNumber == II) {
			mHouseName = "II";
		}
		
		else if (mHouseNumber == III) {
			mHouseName = "III";
		}
		
		else if (mHouseNumber == IV) {
			mHouseName = "IV";
		}
		
		else if (mHouseNumber == V) {
			mHouseName = "V";
		}
		
		else if (mHouseNumber == VI) {
			mHouseName = "VI";
		}
		
		else if (mHouseNumber == VII) {
			mHouseName = "VII";
		}
		
		else if (mHouseNumber == VIII) {
			mHouseName = "VIII";
		}
		
		else if (mHouseNumber == IX) {
			mHouseName = "IX";
		}
		
		else if (mHouseNumber == X) {
			mHouseName = "X";
		}
		
		else if (mHouseNumber == XI) {
			mHouseName = "XI";
		}
		
		else if (mHouseNumber == XII) {
			mHouseName = "XII";
		}
		else
			mHouseName = "-";
	}
	
	public char getSystem()
	{
		return mHouseSystem;
	}
	
	public String getName()
	{
		return mHouseName;
	}
	
	public void setHouseName(String name)
	{
		mHouseName = name;
	}
	
	public double getBegin() {
		return mBegin;
	}
	
	public void setBegin(double value)
	{
		mBegin = value;
	}
	
	public double getEnd()
	{
		return mEnd;
	}
	
	public void setEnd(double value)
	{
		mEnd = value;
	}
	
	public double getSpan()
	{
		return mSpan;
	}
	
	public void setSpan(double value)
	{
		mSpan = value;
	}
	
	/**
	 * Returns the house-system char widened to its int code.
	 */
	public int getType() {
		return mHouseSystem;
	}
	
	public void setBound(Rect cellRect)	{
		mBounds = cellRect;
	}

	public Rect getBound() {
		return mBounds;
	}
	
	public void setSystem(char system) {
		mHouseSystem = system;
	}
	
	public double getSign() {
		return mSign;
	}
	
	public int getSignIndex() {
		// Floor of mSign, e.g. 1.5 gives 1; for longitudes in [0, 360] setSign keeps mSign below
		// 12, so the index stays in 0 to 11.
		return (int)Math.floor(mSign);
	}

	/**
	 * Each sign covers (i*30, i*30+30]. For example, 45 gives i=1 and mSign = 1 + 15/30 = 1.5,
	 * while 30 gives 1.0. A longitude of 0 or 360 gives 0. Any other longitude outside (0, 360]
	 * matches nothing and leaves mSign as it was.
	 */
	public void setSign() {
		final double lon = getBegin();
		if(lon == 0 || lon == 360) {
			mSign = 0;
			return;
		}
		for(int i = 0; i < 12; ++i) {
			if(lon > i * 30 && lon <= i * 30 + 30) {
				mSign = i + (lon - i * 30) / 30;
				break;
			}
		}
	}
	
	// planet id ruling the sign of the cusp
	public int getRuler() {
		// Fixed table from sign index 0 to 11 to a planet id; e.g. a cusp at 45 degrees has mSign
		// 1.5, index 1, and returns 3. An index outside 0 to 11 logs an error and returns -1.
		int masterIndex = -1;
		if(getSignIndex() == 0){
			masterIndex = 4;
		}
		else if(getSignIndex() == 1){
			masterIndex = 3;
		}
		else if(getSignIndex() == 2){
			masterIndex = 2;
		}
		else if(getSignIndex() == 3){
			masterIndex = 1;
		}
		else if(getSignIndex() == 4){
			masterIndex = 0;
		}
		else if(getSignIndex() == 5) {
			masterIndex = 2;
		}
		
		else if(getSignIndex() == 6) {
			masterIndex = 3;			
		}
		
		else if(getSignIndex() == 7) {
			masterIndex = 9;
		}
		
		else if(getSignIndex() == 8) {
			masterIndex = 5;
		}
		
		else if(getSignIndex() == 9) {
			masterIndex = 6;
		}
		
		else if(getSignIndex() == 10) {
			masterIndex = 7;			
		}
		
		else if(getSignIndex() == 11) {
			masterIndex = 8;
		}
		else{
			Log.e("planet","undefined master is not possible");
		}	
		return masterIndex;
	}
	
	@Override
	public String toString()
	{   
	    // Longitudes are cast to float, so fewer digits are printed than for the doubles.
	    return mHouseName + "=>" + (float)mBegin + "|" + (float)mEnd + "|" + (float)mSpan;
	}
	
	/**
	 * True as soon as one given planet lies inside this house, tested by wrapping this house in a
	 * one-element array for Planet.isInside; calling with no planets gives false.
	 */
	public boolean isIncluded(Planet... planetary) {
		for(Planet planet : planetary) {
			if(planet.isInside(new House[]{this})) return true;
		}
		
		return false;
	}
	
	public void setFocus(boolean f) {
		mIsFocused = f;
	}
	
	public boolean isFocused() {
		return mIsFocused;
	}
	
	public void toggleFocus() {
		mIsFocused = !mIsFocused;
	}
	
	/**
	 * Both branches yield a new list holding the same House objects, so sorting never reorders
	 * orig and the houses themselves are not cloned.
	 */
	public static ArrayList<House> getHouseSortedbyLongitude(ArrayList<House> orig, boolean clone) {
		ArrayList<House> LongitudeSorted = new ArrayList<House>(orig);
		if(clone) LongitudeSorted = (ArrayList<House>)orig.clone();
		Collections.sort(LongitudeSorted, LONGITUDE_COMPARATOR);
		return LongitudeSorted;
	}
	
	public static ArrayList<House> getHouseSortedbyHouseNumber(ArrayList<House> orig, boolean clone) {
		ArrayList<House> NumberSorted = new ArrayList<House>(orig);
		if(clone) NumberSorted = (ArrayList<House>)orig.clone();
		Collections.sort(NumberSorted, NUMBER_COMPARATOR);
		return NumberSorted;
	}
	
	/**
	 * Acts only when the shared Builder's storing type is non-zero: it appends the local date with
	 * mBegin as a float to the lazily created list, then marks this Observable changed and
	 * notifies observers; a rejected entry logs a warning and notifies no one.
	 */
	private void storeResult() { 
		final ZodiaCompute.Builder builder = ZodiaCompute.Builder.getInstance(false);
		if(builder.getStoringType() != 0) {
			final Date time = builder.getLocalDate();
			
			if(mComputedDataList == null) {
				mComputedDataList = new ComputedDataList();
			}
			
			if(mComputedDataList.addEntry(time, (float) mBegin, builder.getStoringType()) == true) {
				setChanged();
				notifyObservers();				
			}
			else {
				Log.w("House", "cannot insert " + DisplayHelper.DisplayDate(time));
			}
		}
	}
	
	/**
	 * Creates the list on first use so callers never get null, including after deserialization
	 * left the transient field null.
	 */
	public ComputedDataList getResult() {
		if(mComputedDataList == null)
			mComputedDataList = new ComputedDataList();
		
		return mComputedDataList;	
	}
	
	private native int sweCalcHouse(House house); // house cusps computed in native code
}
