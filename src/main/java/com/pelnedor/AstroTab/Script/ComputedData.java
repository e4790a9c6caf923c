/*
 * Stores one dated float value with an integer storing type for ComputedDataList, printed as the
 * formatted date, an equals sign and the value.
 */
package com.pelnedor.AstroTab.Script;

import com.pelnedor.AstroTab.util.DisplayHelper;

import java.util.Date;

public class ComputedData {

	Date mDate;
	
	float mValue;
	
	int mStoringType;
	
	public ComputedData(Date date, float value, int storingType){
		
		mDate = date;
		mValue = value;
		mStoringType = storingType;
		
	}
	
	public Date getDate(){
		
		return mDate;
		
	}
	public float getValue(){
		
		return mValue;
	}
	public int getStoringType(){
		
		return mStoringType;
	}
	
	public String toString(){
		
		return (DisplayHelper.DisplayDate(mDate)+ "= " + Float.toString(mValue));
	}
	
	@Override
	public boolean equals(Object o)
	{
        // Two entries are equal when their dates are equal, whatever their values or storing
        // types.
        return o == this || o instanceof ComputedData && mDate.equals((((ComputedData) o).mDate));
	}	
}
