/*
 * Holds one saved search and can be serialized or cloned. It keeps the search's kind (LIST for
 * name results, TIME for zodiac-event results), a time stamp, the criteria used, a description and
 * the results.
 */
package com.pelnedor.AstroTab.Services;

import com.pelnedor.AstroTab.Script.ZodiacEventList;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchHistoryEntry implements Serializable, Cloneable
{
	private static final long serialVersionUID = -4742467590488422907L;

	public static final int LIST = 0;
	public static final int TIME = 1;
	public static final int UNDEFINED = -1;
	
	private String mSearchDescription = "";
	private int mSearchType = UNDEFINED;
	private long mSearchTime = 0l;
	private ArrayList<SearchCriteria> mSearchCriteriaList = new ArrayList<SearchCriteria>();
	private ZodiacEventList mZodiacEventList = new ZodiacEventList();
	private NameList mNameList = new NameList();
	
	/**
	 * Stores a shallow copy of the criteria list, so later adds or removes on the caller's list
	 * don't show here; the results start empty.
	 */
	public SearchHistoryEntry(int pSearchType, long pSearchTime, ArrayList<SearchCriteria> pSearchCriteriaList)
	{
		mSearchType = pSearchType;
		mSearchTime = pSearchTime;
		mSearchCriteriaList = (ArrayList<SearchCriteria>) pSearchCriteriaList.clone();
	}

	/**
	 * Keeps the passed lists themselves, so later changes made by the caller are visible in this
	 * entry.
	 */
	public SearchHistoryEntry(int pSearchType, long pSearchTime, ArrayList<SearchCriteria> pSearchCriteriaList, NameList pNameList, ZodiacEventList pZodiacEventList)
	{
		mSearchType = pSearchType;
		mSearchTime = pSearchTime;
		mSearchCriteriaList = pSearchCriteriaList;
		mNameList = pNameList;
		mZodiacEventList = pZodiacEventList;
	}

	/**
	 * Field-by-field copy from Object.clone, so the copy shares the same lists; if cloning fails,
	 * the entry itself is returned.
	 */
	@Override
	public SearchHistoryEntry clone()
	{
		SearchHistoryEntry clone = this;
		try {
			clone = (SearchHistoryEntry) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}
	
	public int getSearchType()
	{
		return mSearchType;
	}

	public ArrayList<SearchCriteria> getSearchCriteriaList()
	{
		return mSearchCriteriaList;
	}

	public long getSearchTime()
	{
		return mSearchTime;
	}

	public NameList getNameList()
	{
		return mNameList;
	}

	public ZodiacEventList getZodiacEventList()
	{
		return mZodiacEventList;
	}

	public String getSearchDescription() 
	{
		return mSearchDescription;
	}

	public void setSearchDesciption(CharSequence charSequence) 
	{
		mSearchDescription = charSequence.toString();
	}

	/**
	 * Counts names for LIST and events for TIME; any other type, including UNDEFINED, returns -1.
	 */
	public int getSearchResultCount()
	{
		if (mSearchType == LIST)
		{
			return mNameList.size();
		}
		else if (mSearchType == TIME)
		{
			return mZodiacEventList.size();
		}
		
		return UNDEFINED;
	}

	/**
	 * Both setters store what the passed list's clone() returns, not the list itself.
	 */
	public void setZodiacEventsList(ZodiacEventList pZodiacEvents) 
	{
		this.mZodiacEventList = (ZodiacEventList) pZodiacEvents.clone();
	}

	public void setFoundNamesList(NameList pFoundNames) 
	{
		this.mNameList = (NameList) pFoundNames.clone();
	}

}
