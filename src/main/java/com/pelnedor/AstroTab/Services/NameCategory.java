/*
 * Groups name entries under one category label, backed by a NameList that holds the entries and
 * reports how many are in the primary and secondary groups. toString prints the label, a CRLF and
 * then the list.
 */
package com.pelnedor.AstroTab.Services;

public class NameCategory {
	private NameList mNameList;
	private String mNameCategory;

	NameCategory(String nameCategory){
		mNameList = new NameList ();
		mNameCategory = nameCategory;
	}
	public String getName () {
		return mNameCategory;
	}
	public void addNameEntry (AbstractNameEntry nameEntry) {
		mNameList.add(nameEntry);
	}
	public void setNameList (NameList nameList) {
		mNameList = nameList;
	}
	public int getEntryNumber () {
		return mNameList.size();
	}
	public AbstractNameEntry getNameEntry (int entryIndex) {
		return mNameList.get(entryIndex);
	}
	public int getPrimaryNumber () {
		return mNameList.getGroupSize(false);
	}
	public int getSecondaryNumber () {
		return mNameList.getGroupSize(true);
	}
	@Override
	public String toString() {
		String string = mNameCategory +"\r\n";
		string += mNameList.toString();
		return string;
	}
	
}
