/*
 * Models one astrological event found by a search: a planet entering a house or a sign, or an
 * aspect between two planets, with begin, middle and end dates and an optional list of child
 * events for combined results. Events are built from a SearchCriteria, get their dates through the
 * Julian-day setters and get a display name from string resources. writeObject and readObject
 * stream the fields and then the children recursively, so the two must keep the same order.
 * associate gathers overlapping events as children and derives a shared middle date from them.
 */
package com.pelnedor.AstroTab.Script;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.SearchCriteria;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class ZodiacEvent implements Serializable, Cloneable
{
	/**
	 * Event kinds held in mEventType; PLANET_TYPE marks an aspect between two planets, and
	 * COMBINED marks an event whose meaning lies in its children.
	 */
	public static final int UNDEFINED = -1;
	public static final int PLANET_TYPE = 0;
	public static final int HOUSE_TYPE = 1;
	public static final int SIGN_TYPE = 2;
	public static final int COMBINED = 3;
	private static final long serialVersionUID = -5816119237251529760L;
	
	private int mEventType = UNDEFINED;
	private String mName;
	
	/**
	 * Child events; filled by associate or addZodiacEventChild and used by toString for COMBINED
	 * events.
	 */
	private ZodiacEventList mZodiacEventList = new ZodiacEventList();
	/**
	 * True until setRead is called; the list uses it to split unread events from read ones.
	 */
	private boolean isNew = true;
	/**
	 * Records whether setToJD (true) or setFromJD (false) ran last; only toString reports it.
	 */
	private boolean isEndLast = false;
	private Sign mSign;
	private House mHouse;
	private Aspect mAspect;
	private Planet mPlanet;
	/**
	 * Whether the event belongs to a two-chart (transit) search rather than a single natal chart;
	 * it picks the string variants in setNameFromCriteria.
	 */
	private boolean mIsDual = false;
	
	private Date mBeginDate;
	private Date mMiddleDate;
	private Date mEndDate;
	
	/**
	 * Writes type, dual flag, the three dates, the aspect, planet, sign and house, then the child
	 * count and each child in turn. mName, isNew and isEndLast are not written, so they come back
	 * with their defaults.
	 */
	public void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeInt(mEventType);
		out.writeBoolean(mIsDual);
		out.writeObject(mBeginDate);
		out.writeObject(mMiddleDate);
		out.writeObject(mEndDate);
		out.writeObject(mAspect);
		out.writeObject(mPlanet);
		out.writeObject(mSign);
		out.writeObject(mHouse);
		
		// The count goes before the children so readObject knows how many nested records to read.
		final int lCount = mZodiacEventList.size();
		out.writeInt(lCount);
		
		for(ZodiacEvent e : mZodiacEventList)
			e.writeObject(out);
	}
	
	/**
	 * Reads back exactly the sequence writeObject produced and returns this, so it can be chained
	 * on a fresh instance. Children are appended to the existing list, so calling it on an event
	 * that already has children keeps the old ones.
	 */
	public ZodiacEvent readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		mEventType = in.readInt();
		mIsDual = in.readBoolean();
		mBeginDate = (Date)in.readObject();
		mMiddleDate = (Date)in.readObject();
		mEndDate = (Date)in.readObject();
		mAspect = (Aspect)in.readObject();
		mPlanet = (Planet)in.readObject();
		mSign = (Sign)in.readObject();
		mHouse = (House)in.readObject();
		
		int lCount = 0;
		lCount = in.readInt();
		
		// Each child is rebuilt by a fresh event that reads its own nested record, including its
		// own children.
		for(int i = 0; i < lCount; i++)
		{
			ZodiacEvent lEvent = new ZodiacEvent();
			lEvent = lEvent.readObject(in);
			mZodiacEventList.add(lEvent);
		}
		return this;
	}
	
	/**
	 * The dual flag is taken from the global mode at construction time, not at serialization time.
	 */
	public ZodiacEvent()
	{
		mIsDual = ModeManager.getInstance().isDualChart();
	}
	
	public ZodiacEvent(SearchCriteria pSearchCriteria)
	{
		mIsDual = ModeManager.getInstance().isDualChart();
		// Criteria types 2, 3 and 4 map to aspect, house and sign events; any other type leaves
		// mEventType at UNDEFINED and no subject set.
		switch(pSearchCriteria.getCriteriaType())
		{
			case 2: // aspect criteria
				mEventType = PLANET_TYPE;
				mAspect = pSearchCriteria.getAspect();
				break;
			case 3: // house criteria
				mEventType = HOUSE_TYPE;
				mPlanet = pSearchCriteria.getPlanet();
				mHouse = pSearchCriteria.getHouse();
				break;
			case 4: // sign criteria
				mEventType = SIGN_TYPE;
				mPlanet = pSearchCriteria.getPlanet();
				mSign = pSearchCriteria.getSign();
				break;
		}
	}
	
	/**
	 * Copies only the type, dual flag and subject (sign, house, aspect, planet); dates, name and
	 * children stay empty, and the subject objects are shared, not copied.
	 */
	public ZodiacEvent(ZodiacEvent pEvent)
	{
		mEventType = pEvent.getEventType();
		mIsDual = pEvent.isDual();
		mSign = pEvent.getSign();
		mHouse = pEvent.getHouse();
		mAspect = pEvent.getAspect();
		mPlanet = pEvent.getPlanet();
	}
	
	/**
	 * Builds mName from a format string chosen by two flags: exclusive criteria pick the "_inv"
	 * variants, and mIsDual picks the transit variants over the natal ones. A criteria type other
	 * than 2, 3 or 4 leaves mName unchanged.
	 */
	public void setNameFromCriteria(Resources pRes, SearchCriteria pSearchCriteria)
	{
		if(!pSearchCriteria.isExclusive())
		{
			switch(pSearchCriteria.getCriteriaType())
			{
			case 2: // aspect criteria
				Aspect lAsp = pSearchCriteria.getAspect();
				if(mIsDual == false)
					mName = pRes.getString(R.string.search_aspect_natal_entry,  pSearchCriteria.getAspect().getFirstPlanet().getName(), lAsp.getName(), pSearchCriteria.getAspect().getSecondPlanet().getName());
				else
					mName = pRes.getString(R.string.search_aspect_transit_entry,  pSearchCriteria.getAspect().getFirstPlanet().getName(), lAsp.getName(), pSearchCriteria.getAspect().getSecondPlanet().getName());
				break;
			case 3: // house criteria
				if(mIsDual == false)
					mName = pRes.getString(R.string.search_house_entry, pSearchCriteria.getPlanet().getName(), pSearchCriteria.getHouse().getName());
				else
					mName = pRes.getString(R.string.search_house_transit_entry, pSearchCriteria.getPlanet().getName(), pSearchCriteria.getHouse().getName());
				break;
			case 4: // sign criteria
				if(mIsDual == false)
					mName = pRes.getString(R.string.search_sign_entry, pSearchCriteria.getPlanet().getName(), pSearchCriteria.getSign().getName());
				else
					mName = pRes.getString(R.string.search_sign_transit_entry, pSearchCriteria.getPlanet().getName(), pSearchCriteria.getSign().getName());
				break;
			}
		}
		else
		{
			switch(pSearchCriteria.getCriteriaType())
			{
			case 2: // aspect criteria
				Aspect lAsp = pSearchCriteria.getAspect();
				if(mIsDual == false)
					mName = pRes.getString(R.string.search_aspect_natal_entry_inv,  pSearchCriteria.getAspect().getFirstPlanet().getName(), lAsp.getName(), pSearchCriteria.getAspect().getSecondPlanet().getName());
				else
					mName = pRes.getString(R.string.search_aspect_transit_entry_inv,  pSearchCriteria.getAspect().getFirstPlanet().getName(), lAsp.getName(), pSearchCriteria.getAspect().getSecondPlanet().getName());
				break;
			case 3: // house criteria
				if(mIsDual == false)
					mName = pRes.getString(R.string.search_house_entry_inv, pSearchCriteria.getPlanet().getName(), pSearchCriteria.getHouse().getName());
				else
					mName = pRes.getString(R.string.search_house_transit_entry_inv, pSearchCriteria.getPlanet().getName(), pSearchCriteria.getHouse().getName());
				break;
			case 4: // sign criteria
				if(mIsDual == false)
					mName = pRes.getString(R.string.search_sign_entry_inv, pSearchCriteria.getPlanet().getName(), pSearchCriteria.getSign().getName());
				else
					mName = pRes.getString(R.string.search_sign_transit_entry_inv, pSearchCriteria.getPlanet().getName(), pSearchCriteria.getSign().getName());
				break;
			}
		}
	}
	
	@Override
	public String toString()
	{
		String lString = "### ZODIAC EVENT DESCRIPTION ###\n";
		
		// A COMBINED event concatenates the full descriptions of its children, each with its own
		// header, before its own dates.
		if(getEventType() == ZodiacEvent.COMBINED)
		{
			for(ZodiacEvent e : mZodiacEventList)
				lString += e.toString();
		}
		else if(getEventType() == ZodiacEvent.HOUSE_TYPE)
		{
			lString += getPlanet().getName() + " into House " + getHouse().getName();
		}
		else if(getEventType() == ZodiacEvent.PLANET_TYPE)
		{
			lString += getAspect().getFirstPlanet().getName() + " " + getAspect().getName() + " " + getAspect().getSecondPlanet().getName();
		}
		else if(getEventType() == ZodiacEvent.SIGN_TYPE)
		{
			lString += getPlanet().getName() + " into Sign " + getSign().getName();
		}
		else
		{
			lString += "undefined";
		}
		
		lString += "\n";
		lString += "start : " + (mBeginDate == null ? "undefined" : DateFormat.getDateTimeInstance().format(mBeginDate));
		lString += "\n";
		lString += "ends : " + (mEndDate == null ? "undefined" : DateFormat.getDateTimeInstance().format(mEndDate));
		lString += "\n";
		// Reports which date setter ran last.
		lString += "Last update : " + (isEndLast == true ? "end" : "start");
		lString += "\n";
		
		return lString;
	}
	
	/**
	 * Object.clone copies the fields shallowly, so the copy shares the child list, dates and
	 * subject objects with this event. If cloning throws, this same instance is returned.
	 */
	@Override
	public ZodiacEvent clone()
	{
		ZodiacEvent z = this;
		try 
		{
			z = (ZodiacEvent)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		return z;
	}
	
	/**
	 * Two events are equal when type, begin and end match; a missing date counts as -1, so two
	 * events of one type with no dates are equal. Subject (planet, sign, house, aspect) is not
	 * compared.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof ZodiacEvent)
		{
			ZodiacEvent event = (ZodiacEvent)obj;
			return (getEventType() == event.getEventType()) && (getFromJD() == event.getFromJD()) && (getToJD() == event.getToJD());
		}
		return false;
	}
	
	public boolean hasChildrens()
	{
		return (mZodiacEventList != null) && (mZodiacEventList.size() > 0);
	}
	
	public boolean isNew()
	{
		return isNew;
	}
	
	/**
	 * Returns 1 when begin is before end, 0 when begin is after end, 1 if only end is set and 0 if
	 * only begin is set. Equal dates or two missing dates give -1. ZodiacEventList.toArray uses
	 * the result as an index.
	 */
	public int getLastUpdated()
	{
		if(getBeginDate() != null && (getEndDate() != null))
		{
			if(getBeginDate().before(getEndDate()))
				return 1;
			else if(getBeginDate().after(getEndDate()))
				return 0;
		}
		else if(getBeginDate() == null && (getEndDate() != null))
			return 1;
		else if(getBeginDate() != null && (getEndDate() == null))
			return 0;
		return -1;
	}
	
	public boolean isDual()
	{
		return mIsDual;
	}
	
	public int getEventType()
	{
		return mEventType;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public ZodiacEventList getZodiacEventChildList()
	{
		return mZodiacEventList;
	}
	
	public void setZodiacEventChildList(ZodiacEventList pZodiacEventList)
	{
		mZodiacEventList = pZodiacEventList;
	}
	
	public void addZodiacEventChild(ZodiacEvent pZodiacEvent)
	{
		mZodiacEventList.add(pZodiacEvent);
	}
	
	/**
	 * Missing dates are reported as -1, which callers test to find the open end of an event.
	 */
	public double getFromJD()
	{
		return (mBeginDate == null ? -1 : TimeUtils.getJulianDate(mBeginDate));
	}
	
	public double getToJD()
	{
		return (mEndDate == null ? -1 : TimeUtils.getJulianDate(mEndDate));
	}
	
	public Date getBeginDate()
	{
		return mBeginDate;
	}
	
	public Date getMiddleDate()
	{
		return mMiddleDate;
	}
	
	public Date getEndDate()
	{
		return mEndDate;
	}
	
	/**
	 * Keeps begin not after end by pulling end back to begin; e.g. end Mar 1 and a new begin of
	 * Mar 5 makes both Mar 5.
	 */
	public void setFromJD(double pFromJD)
	{
		mBeginDate = TimeUtils.getGregorianDate(pFromJD);
		if(mEndDate != null && mBeginDate != null)
		{
			if(mEndDate.before(mBeginDate))
				mEndDate = mBeginDate;
		}
		isEndLast = false;
	}
	
	/**
	 * Mirror of setFromJD: a new end earlier than begin pulls begin forward to it.
	 */
	public void setToJD(double pToJD)
	{
		mEndDate = TimeUtils.getGregorianDate(pToJD);
		if(mBeginDate != null && mEndDate != null)
		{
			if(mBeginDate.after(mEndDate))
				mBeginDate = mEndDate;
		}
		isEndLast = true;
	}
	
	public void setSign(Sign pSign)
	{
		mSign = pSign;
	}
	
	public void setHouse(House pHouse)
	{
		mHouse = pHouse;
	}
	
	public void setAspect(Aspect pAspect)
	{
		mAspect = pAspect;
	}
	
	public void setPlanet(Planet pPlanet)
	{
		mPlanet = pPlanet;
	}
	
	public ZodiacEvent setRead()
	{
		isNew = false;
		return this;
	}
	
	public void setEventType(int pEventType)
	{
		mEventType = pEventType;
	}
	
	/**
	 * Opens the device calendar's insert screen prefilled with this event's span in epoch
	 * milliseconds, a generic title and the detailed description. Both begin and end dates must be
	 * set. The location field is the default locale's country name.
	 */
	@TargetApi(14)
	public void setAsCalendarEvent(Context pContext)
	{
		Intent intent = new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI)
		        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mBeginDate.getTime())
		        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mEndDate.getTime())
		        .putExtra(Events.TITLE, pContext.getString(R.string.zodiac_event))
		        .putExtra(Events.DESCRIPTION, DisplayHelper.DisplayZodiacEventInformations(pContext.getResources(), this, null, true))
		        .putExtra(Events.EVENT_LOCATION, Locale.getDefault().getDisplayCountry())
		        .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
		pContext.startActivity(intent);
	}
	
	public Sign getSign()
	{
		return mSign;
	}
	
	public House getHouse()
	{
		return mHouse;
	}
	
	public Aspect getAspect()
	{
		return mAspect;
	}
	
	public Planet getPlanet()
	{
		return mPlanet;
	}

	public void setBeginDate(Date mBeginDate)
	{
		this.mBeginDate = mBeginDate;
	}

	public void setMiddleDate(Date mMiddleDate)
	{
		this.mMiddleDate = mMiddleDate;
	}

	public void setEndDate(Date mEndDate)
	{
		this.mEndDate = mEndDate;
	}

	/**
	 * Adds every event from pEventList that overlaps this event's span, then sets mMiddleDate from
	 * the children. Any child type other than UNDEFINED takes part, and this event's own begin and
	 * end dates must be set or nothing is added.
	 */
	public void associate(ZodiacEventList pEventList)
	{
		for(ZodiacEvent event : pEventList)
		{
			if(contains(event))
				mZodiacEventList.add(event);
		}
		
		// The first defined child supplies the starting middle date; each further one is folded in
		// pairwise through TimeUtils.getAverageDate.
		boolean isFirst = true;
		for(ZodiacEvent event : mZodiacEventList)
		{
			if(event.getEventType() != ZodiacEvent.UNDEFINED)
			{
				if(isFirst)
				{
					mMiddleDate = event.getMiddleDate();
					isFirst = false;
				}
				else
					mMiddleDate = TimeUtils.getAverageDate(mMiddleDate, event.getMiddleDate());
			}
		}

		// Clamps the middle date into each child's span in list order, so a later child's clamp
		// can move it out of an earlier child's span.
		for(ZodiacEvent event : mZodiacEventList)
		{
			if(event.getEventType() != ZodiacEvent.UNDEFINED)
			{
				if(mMiddleDate.before(event.getBeginDate()))
					mMiddleDate = event.getBeginDate();
				
				if(mMiddleDate.after(event.getEndDate()))
					mMiddleDate = event.getEndDate();
			}
		}
	}
	
	/**
	 * Tests overlap of the open spans: same begin or same end, other begin strictly inside, other
	 * span strictly wrapping this one, or other end strictly inside. E.g. this Jan 10–20: Jan
	 * 15–25 overlaps; Jan 5–10 does not, since touching ends only count when they are equal ends.
	 * Any missing date gives false and an error log.
	 */
	private boolean contains(ZodiacEvent pEvent)
	{
		boolean lContain = true;
		if(mBeginDate != null && mEndDate != null && pEvent.mBeginDate != null && pEvent.mEndDate != null)
		{
			if(pEvent.mBeginDate.equals(mBeginDate) || pEvent.mEndDate.equals(mEndDate))
				return true;
			if(pEvent.mBeginDate.after(mBeginDate) && pEvent.mBeginDate.before(mEndDate))
				return true;
			if(pEvent.mBeginDate.before(mBeginDate) && pEvent.mEndDate.after(mEndDate))
				return true;
			if(pEvent.mEndDate.after(mBeginDate) && pEvent.mEndDate.before(mEndDate))
				return true;
			lContain = false;
		}
		else
		{
			lContain = false;
			Log.e("ZodiacEvent", "Both begin date and end date MUST be known!!");
		}
		return lContain;
	}
}
