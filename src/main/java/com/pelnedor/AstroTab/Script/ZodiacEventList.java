/*
 * Keeps ZodiacEvents newest-first, optionally capped in length, merging an event with an earlier
 * entry for the same subject so the two halves of an event become one begin-to-end record. It also
 * tracks which events are still unread and turns events into display strings.
 */
package com.pelnedor.AstroTab.Script;

import android.content.res.Resources;

import com.pelnedor.AstroTab.util.DisplayHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class ZodiacEventList extends LinkedList<ZodiacEvent>
{
	private static final long serialVersionUID = 5820584232104269893L;
	/**
	 * Maximum length; 0 (the no-argument constructor) means unbounded.
	 */
	private int mSize;
	
	public ZodiacEventList(int pSize)
	{
		super();
		mSize = pSize;
	}
	
	public ZodiacEventList()
	{
		super();
	}
	
	/**
	 * On a match with an open start, the new event gets start pJD and the old end; with an open
	 * end, the old start and end pJD. E.g. old 2450000 to -1, pJD 2450010 gives 2450000 to
	 * 2450010. The old entry is replaced. Without a match the event opens at pJD with end -1.
	 */
	public void addEvent(ZodiacEvent pNewEvent, double pJD)
	{
		ZodiacEvent factorizedEvent = hasSameEvent(pNewEvent);
		
		if(factorizedEvent != null)
		{
			if(factorizedEvent.getFromJD() == -1)
			{
				pNewEvent.setFromJD(pJD);
				pNewEvent.setToJD(factorizedEvent.getToJD());
			}
			
			if(factorizedEvent.getToJD() == -1)
			{
				pNewEvent.setToJD(pJD);
				pNewEvent.setFromJD(factorizedEvent.getFromJD());
			}
			remove(factorizedEvent);
		}
		else
		{
			pNewEvent.setFromJD(pJD);
			pNewEvent.setToJD(-1);
		}
		addFirst(pNewEvent);
	}
	
	/**
	 * Fills only the new event's missing dates from the matching entry, then replaces that entry
	 * with it.
	 */
	public void addEvent(ZodiacEvent pNewEvent)
	{
		ZodiacEvent factorizedEvent = hasSameEvent(pNewEvent);
		
		if(factorizedEvent != null)
		{
			if(pNewEvent.getFromJD() == -1 && factorizedEvent.getFromJD() != -1)
				pNewEvent.setFromJD(factorizedEvent.getFromJD());
			
			if(pNewEvent.getToJD() == -1 && factorizedEvent.getToJD() != -1)
				pNewEvent.setToJD(factorizedEvent.getToJD());
			remove(factorizedEvent);
		}
		addFirst(pNewEvent);
	}
	
	public ZodiacEvent readEvent(int pIndex)
	{
		ZodiacEvent lEvent = super.get(pIndex);
		lEvent.setRead();
		return lEvent;
	}
	
	public void readAll()
	{
		for(Iterator<ZodiacEvent> itr = this.iterator(); itr.hasNext();)
		{
			ZodiacEvent event = itr.next();
			if(event.isNew())
				event.setRead();
		}
	}
	
	@Override
	public void addFirst(ZodiacEvent pNewEvent)
	{
		// Drops events already present by ZodiacEvent.equals (type and dates) and evicts the tail
		// when full, so the oldest entries fall off. List.add bypasses this override.
		if(!contains(pNewEvent))
		{
			if(mSize > 0 && size() >= mSize)
				removeLast();
			super.addFirst(pNewEvent);
		}
	}

	public ZodiacEventList getNewEventList()
	{
		ZodiacEventList newElements = new ZodiacEventList();
		
		for(ZodiacEvent elem : this)
		{
			if(elem.isNew() == true)
				newElements.add(elem);
			else
				elem.setRead();
		}
		return newElements;
	}
	
	/**
	 * Each entry is the string DisplayHelper returns for the event at the index given by
	 * getLastUpdated.
	 */
	public String[] toArray(Resources pResources, Date pTransitDate)
	{
		int position = 0;
		String[] tmpArray = new String[size()];
		for(ZodiacEvent event : this)
			tmpArray[position++] = DisplayHelper.DisplayZodiacEvent(pResources, event, pTransitDate)[event.getLastUpdated()];
		return tmpArray;
	}
	
	/**
	 * Matches on type and subject only (house and planet, aspect, or sign and planet), ignoring
	 * dates; COMBINED and UNDEFINED events never match.
	 */
	private ZodiacEvent hasSameEvent(ZodiacEvent newElem)
	{
		for(Iterator<ZodiacEvent> itr = this.iterator(); itr.hasNext();)
		{
			ZodiacEvent elem = itr.next();
			
			if(elem.getEventType() != newElem.getEventType())
				continue;
			
			switch(newElem.getEventType())
			{
			case ZodiacEvent.HOUSE_TYPE:
				if(!(elem.getHouse().equals(newElem.getHouse()) && elem.getPlanet().equals(newElem.getPlanet())))
					continue;
				
				else
					return elem;
			case ZodiacEvent.PLANET_TYPE:
				if(!elem.getAspect().equals(newElem.getAspect()))
					continue;
				else
					return elem; 
			case ZodiacEvent.SIGN_TYPE:
				if(!(elem.getSign().equals(newElem.getSign()) && elem.getPlanet().equals(newElem.getPlanet())))
					continue;
				else
					return elem;
			}
			
		}
		return null;
	}
}
