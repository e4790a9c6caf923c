/*
 * Keeps ComputedData entries in ascending date order as each is added, and timeSort can re-sort
 * them by date; adding, clearing and sorting are synchronized on the list.
 */
package com.pelnedor.AstroTab.Script;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ComputedDataList extends ArrayList<ComputedData> {
	
	private static final long serialVersionUID = 1L;
	private static final boolean INSERTION_ALLOWED = true;

	private boolean mIsSorted = false;

	public synchronized boolean addEntry(Date date, float value, int storingType) {

		if (this.size() == 0) {

			super.add(new ComputedData(date, value, storingType));
			mIsSorted = false;
			
		} else if (this.get(0).getDate().after(date)){
			
			super.add(0, new ComputedData(date, value, storingType));
			mIsSorted = false;
			
		} else if (this.get(this.size()-1).getDate().before(date)){
			
			super.add(this.size(), new ComputedData(date, value, storingType));
			mIsSorted = false;
			
		} else {
			// Example: with dates 1, 3, 5, a new date 4 passes the first and last checks, the scan
			// stops at index 2, and the list becomes 1, 3, 4, 5; a date equal to an existing one
			// goes before it.
			int i=0;
			
			while (this.get(i).getDate().before(date)) i++;
			
			super.add(i, new ComputedData(date, value, storingType));
			mIsSorted = false;
		}
		
		// Always reports success.
		return INSERTION_ALLOWED;

	}
	
	public synchronized void clear(){
		
		super.clear();
		
	}
	
	public synchronized ComputedDataList timeSort(){
		
		// Sorts only while the flag is false; since every addEntry clears it, a call after any add
		// sorts again, and a sort that throws empties the list.
		if (mIsSorted == false)
			// sort it !
			try{
			
				Collections.sort(this,new Comparator<ComputedData>(){
					public int compare(ComputedData A, ComputedData B) {
					
						return A.getDate().compareTo(B.getDate()); }});
					mIsSorted = true;
				} catch (Exception e) {
				
				Log.e("ComputedDataList", "unable to time sort computed list,  clear it", e);
				super.clear();
			}
			
		return this;
	
	}
}
