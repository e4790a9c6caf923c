/*
 * Tests one search criterion against a computed chart and turns the run of true/false answers over
 * time into zodiac events. SearchCriteriaHelper.createInstance picks a subclass by criteria type:
 * time window, gender, aspect, house or sign. The caller hands it each chart with
 * setZodiacComputeResult, plus an optional gender and date through putExtra, and then calls
 * computeZodiacEvent or smartComputeZodiacEvent for each step. An event opens on the step where
 * the test turns true and closes, with a middle date, on the step where it turns false; finish
 * closes one that is still open. The collected events are read back through
 * getAssociatedZodiacEvents.
 */
package com.pelnedor.AstroTab.Services;

import android.content.res.Resources;
import android.util.Log;

import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.AspectList;
import com.pelnedor.AstroTab.Script.House;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Script.ZodiaCompute.ResultContainer;
import com.pelnedor.AstroTab.Script.ZodiacEvent;
import com.pelnedor.AstroTab.Script.ZodiacEventList;
import com.pelnedor.AstroTab.util.ModeManager;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.util.Date;

public class SearchCriteriaManager
{
	/**
	 * Keys accepted by SearchCriteriaHelper.putExtra; any other key is ignored.
	 */
	public static final String GENDER = "genderExtra";
	public static final String DATE = "dateExtra";
	
	/**
	 * Matches when the criterion's planet sits in the criterion's sign or in a sign of the
	 * criterion's type. When the chart has no such planet, it matches when the criterion's sign
	 * includes any of the chart's planets.
	 */
	private class SignSearch extends SearchCriteriaHelper
	{
		public SignSearch(SearchCriteria pCriteria)
		{
			super(pCriteria);
		}
		@Override
		public boolean isTrue()
		{
			return SearchForSign(mZodiaCompute);
		}
		@Override
		public float getEstimatedPreviousChange()
		{
	    	return -mSearchAccuracy;
		}
		@Override
		public float getEstimatedNextChange()
		{
			return mSearchAccuracy;
		}	    
	    private boolean SearchForSign(ResultContainer computedChart)
	    {		
			// A lookup that yields no planet is taken as the any-planet case and falls through to
			// the whole-list check.
			Planet planetToFind = computedChart.getPlanets().get(mCriteria.getPlanet());
			if (planetToFind == null) 
			{
				final Planet[] planetList = computedChart.getPlanets().toArray(new Planet[computedChart.getPlanets().size()]);
				if (mCriteria.getSign().isIncluded(planetList))
				{
					return TRUE;
				}
			}
			else
			{
				// Wraps the planet's sign index in a bare Sign so that the sign id and the sign
				// type can each be compared; either one matching is enough.
				Sign planetSign = new Sign(null, planetToFind.getSignIndex(), false);
				if (planetSign.isSign(mCriteria.getSign().getSign()))
				{
					return TRUE;
				}
				if (planetSign.isType(mCriteria.getSign().getType()))
				{
					return TRUE;
				}
			}
			return FALSE;
	    }
	}
	/**
	 * Matches a planet, or any planet, against a house. In dual-chart mode the house comes from
	 * the natal chart, while the planets come from the chart being searched.
	 */
	private class HouseSearch extends SearchCriteriaHelper
	{
		public HouseSearch(SearchCriteria pCriteria)
		{
			super(pCriteria);
		}
		@Override
		public boolean isTrue()
		{
			return SearchForHouse(mZodiaCompute);
		}
		@Override
		public float getEstimatedPreviousChange()
		{
	    	return -mSearchAccuracy;
		}
		@Override
		public float getEstimatedNextChange()
		{
			return mSearchAccuracy;
		}	    
	    private boolean SearchForHouse(ResultContainer computedChart)
	    {
	    	Planet planetToFind = computedChart.getPlanets().get(mCriteria.getPlanet());
			if (planetToFind == null) 
			{
				final Planet[] planetList = computedChart.getPlanets().toArray(new Planet[computedChart.getPlanets().size()]);
				if (!mMode.isDualChart())
				{
					// House numbers are 1-based and the house list is 0-based, so house 1 reads
					// index 0.
					House foundHouse = computedChart.getHouses().get(mCriteria.getHouse().getHouseNumber() - 1);
					if (foundHouse.isIncluded(planetList))
					{				
						return TRUE;
					}
				}
				else
				{
					// Must compute house within natal chart, not transit chart!!
					ResultContainer natalChart = ZodiaCompute.Builder.getInstance(false).getResult();
					House foundHouse = natalChart.getHouses().get(mCriteria.getHouse().getHouseNumber() - 1);
					if (foundHouse.isIncluded(planetList))
					{				
						return TRUE;
					}			
				}
			}
			else
			{
				if (!mMode.isDualChart())
				{
					// Compares the whole part of the planet's house position, so a value of 3.7
					// counts as house 3.
					if (Math.floor(planetToFind.getHouse()) == mCriteria.getHouse().getHouseNumber() )
					{
						return TRUE;
					}
				}
				else
				{
					// Must compute house within natal chart, not transit chart!!
					ResultContainer natalChart = ZodiaCompute.Builder.getInstance(false).getResult();
					House foundHouse = natalChart.getHouses().get(mCriteria.getHouse().getHouseNumber() - 1);
					if (foundHouse.isIncluded(planetToFind))
					{				
						return TRUE;
					}		
				}
			}
			return FALSE;
	    }
	}
	/**
	 * Matches when the chart has an aspect of the criterion's kind between the criterion's two
	 * planets, either of which may be Planet.ALL.
	 */
	private class PlanetSearch extends SearchCriteriaHelper
	{
		public PlanetSearch(SearchCriteria pCriteria)
		{
			super(pCriteria);
		}
		@Override
		public boolean isTrue()
		{
			return SearchForRelation(mZodiaCompute);
		}
		@Override
		public float getEstimatedPreviousChange()
		{
	    	return -mSearchAccuracy;
		}
		@Override
		public float getEstimatedNextChange()
		{
			return mSearchAccuracy;
		}	    
		private boolean SearchForRelation(ResultContainer computedChart)
		{
			Planet planet1 = mCriteria.getAspect().getFirstPlanet();
			Planet planet2 = mCriteria.getAspect().getSecondPlanet();
			// Single-chart mode searches the natal aspects; dual-chart mode searches the transit
			// aspects.
			AspectList relationList = (!mMode.isDualChart() ? computedChart.getNatalAspects() : computedChart.getTransitAspects());
	
			// planet id 100 stands for any planet
			switch(mCriteria.getAspect().getAspectType())
			{
			// Harmonic and disharmonic aspects are picked by their effect value, not their aspect
			// type.
			case Aspect.HARMONIC :
				for (Aspect harmonicAspect : relationList)
				{
					if (harmonicAspect.getEffect() == Aspect.HARMONIC)
					{
						// With planet1 as ALL, any aspect touching planet2 counts, and with
						// planet2 as ALL, any aspect touching planet1 counts. Otherwise both ends
						// must be among the two planets, in either order, so Sun–Moon and Moon–Sun
						// both match a Sun/Moon criterion.
						if (planet1.getId() == Planet.ALL)
						{
							if (harmonicAspect.getFirstPlanet().equals(planet2) || harmonicAspect.getSecondPlanet().equals(planet2))
							{	
								return TRUE;
							}		
						}
						else if (planet2.getId() == Planet.ALL)
						{
							if (harmonicAspect.getFirstPlanet().equals(planet1) || harmonicAspect.getSecondPlanet().equals(planet1))
							{	
								return TRUE;
							}		
						}
						else
						{
							if ((harmonicAspect.getFirstPlanet().equals(planet1) || harmonicAspect.getFirstPlanet().equals(planet2)) 
								&& (harmonicAspect.getSecondPlanet().equals(planet1) || harmonicAspect.getSecondPlanet().equals(planet2)))
							{	
								return TRUE;
							}
						}
					}
				}
				break;
			case Aspect.DISHARMONIC :
				for (Aspect disharmonicAspect : relationList)
				{
					if (disharmonicAspect.getEffect() == Aspect.DISHARMONIC)
					{
						if (planet1.getId() == Planet.ALL)
						{
							if (disharmonicAspect.getFirstPlanet().equals(planet2) || disharmonicAspect.getSecondPlanet().equals(planet2))
							{	
								return TRUE;
							}		
						}
						else if (planet2.getId() == Planet.ALL)
						{
							if (disharmonicAspect.getFirstPlanet().equals(planet1) || disharmonicAspect.getSecondPlanet().equals(planet1))
							{	
								return TRUE;
							}		
						}
						else
						{
							if ((disharmonicAspect.getFirstPlanet().equals(planet1) || disharmonicAspect.getFirstPlanet().equals(planet2)) 
								&& (disharmonicAspect.getSecondPlanet().equals(planet1) || disharmonicAspect.getSecondPlanet().equals(planet2)))
							{	
								return TRUE;
							}
						}
					}
				}
				break;
			// ALL skips the aspect filter, so every aspect in the list goes through the same
			// planet test.
			case Aspect.ALL :
				for (Aspect aspect : relationList)
				{
					if (planet1.getId() == Planet.ALL)
					{
						if (aspect.getFirstPlanet().equals(planet2) || aspect.getSecondPlanet().equals(planet2))
						{	
							return TRUE;
						}		
					}
					else if (planet2.getId() == Planet.ALL)
					{
						if (aspect.getFirstPlanet().equals(planet1) || aspect.getSecondPlanet().equals(planet1))
						{	
							return TRUE;
						}		
					}
					else
					{
						if ((aspect.getFirstPlanet().equals(planet1) || aspect.getFirstPlanet().equals(planet2)) 
							&& (aspect.getSecondPlanet().equals(planet1) || aspect.getSecondPlanet().equals(planet2)))
						{	
							return TRUE;
						}
					}
				}
				break;
			// Any other value must equal the aspect's own type exactly.
			default :
				for (Aspect aspect : relationList)
				{
					if (aspect.getAspectType() == mCriteria.getAspect().getAspectType())
					{
						if (planet1.getId() == Planet.ALL)
						{
							if (aspect.getFirstPlanet().equals(planet2) || aspect.getSecondPlanet().equals(planet2))
							{	
								return TRUE;
							}		
						}
						else if (planet2.getId() == Planet.ALL)
						{
							if (aspect.getFirstPlanet().equals(planet1) || aspect.getSecondPlanet().equals(planet1))
							{	
								return TRUE;
							}		
						}
						else
						{
							if ((aspect.getFirstPlanet().equals(planet1) || aspect.getFirstPlanet().equals(planet2)) 
								&& (aspect.getSecondPlanet().equals(planet1) || aspect.getSecondPlanet().equals(planet2)))
							{	
								return TRUE;
							}
						}
					}
				}
				break;
			}
			return FALSE;
		}
	}
	/**
	 * A criterion gender of -1 matches anything. A gender of 0 or 1 must equal the gender given
	 * through putExtra, which stays -1 until then and so matches neither.
	 */
	private class GenderSearch extends SearchCriteriaHelper
	{
		public GenderSearch(SearchCriteria pCriteria)
		{
			super(pCriteria);
		}
		@Override
		public boolean isTrue()
		{
			int lCriteriaGender = mCriteria.getGender(); 
			return lCriteriaGender == -1 || lCriteriaGender == mFoundGender;
		}
		@Override
		public float getEstimatedPreviousChange()
		{
	    	return -mSearchAccuracy;
		}
		@Override
		public float getEstimatedNextChange()
		{
			return mSearchAccuracy;
		}	    
	}
	/**
	 * Uses the chart's local date when a chart is set, and otherwise the date passed with
	 * putExtra(DATE); one of the two must be present. Both bounds are exclusive, so a date equal
	 * to the begin or end date does not match.
	 */
	private class TimeSearchWindow extends SearchCriteriaHelper
	{
		public TimeSearchWindow(SearchCriteria pCriteria)
		{
			super(pCriteria);
		}
		@Override
		public boolean isTrue()
		{
			if (mZodiaCompute != null)
			{
				mDate = mZodiaCompute.getBuilder().getLocalDate();
			}
			return ((mCriteria.getBeginDate().before(mDate)) && (mCriteria.getEndDate().after(mDate)));
		}
		@Override
		public float getEstimatedPreviousChange()
		{
	    	return -mSearchAccuracy;
		}
		@Override
		public float getEstimatedNextChange()
		{
			return mSearchAccuracy;
		}	    
	}
	
	/**
	 * Base for all criterion tests. It holds the criterion, the current chart and the event being
	 * built, and turns successive isTrue answers into ZodiacEvents.
	 */
	public abstract static class SearchCriteriaHelper
	{
		protected ResultContainer mZodiaCompute;
		/**
		 * Stays -1 until putExtra(GENDER, ...) sets it to 1 for true or 0 for false.
		 */
		protected int mFoundGender = -1;
		protected int mSearchMode = 0;
		protected Date mDate;
		private long mTimeOffset;
		private boolean mLastResult = false;
		private Date mLastDate;
		protected ModeManager mMode;
		
		private ZodiacEvent mCurrentZodiacEvent;
		
		/**
		 * Step size that each subclass returns, positive or negative, from its change estimates;
		 * it also scales the forward offset.
		 */
		protected float mSearchAccuracy = 1.0f;
		
		protected SearchCriteria mCriteria;
	
		private ZodiacEventList mZodiacEvents = new ZodiacEventList();
		
		/**
		 * Values the subclasses return for no match and for a match. For an exclusive criterion
		 * they swap, so a match yields false and isTrue is inverted without each subclass handling
		 * it.
		 */
		protected boolean FALSE;
		protected boolean TRUE;
		
		public SearchCriteriaHelper(SearchCriteria pCriteria)
		{
			mCriteria = pCriteria;
			FALSE = mCriteria.isExclusive();
			TRUE = !FALSE;
		}
		
		/**
		 * Inner subclasses need an enclosing instance, so a throwaway SearchCriteriaManager is
		 * made on each call. Type 0 is the time window, 1 gender, 2 aspect, 3 house and 4 sign;
		 * any other type returns null.
		 */
		static SearchCriteriaHelper createInstance(SearchCriteria pCriteria)
		{
			SearchCriteriaManager lFactory = new SearchCriteriaManager();
			SearchCriteriaHelper lReturn = null;
			switch (pCriteria.getCriteriaType())
			{
			case 0 :
				lReturn = lFactory.new TimeSearchWindow(pCriteria);
				break;
			case 1 :
				lReturn = lFactory.new GenderSearch(pCriteria);
				break;
			case 2 :
				lReturn = lFactory.new PlanetSearch(pCriteria);
				break;
			case 3 :
				lReturn = lFactory.new HouseSearch(pCriteria);
				break;
			case 4 :
				lReturn = lFactory.new SignSearch(pCriteria);
				break;
			}	
			return lReturn;
		}
		
		public abstract boolean isTrue();
		public abstract float getEstimatedNextChange();
		public abstract float getEstimatedPreviousChange();

		/**
		 * Must be called before isTrue on the chart-based searches and before either compute
		 * method, since these read the chart and its builder's context.
		 */
		public void setZodiacComputeResult(ResultContainer pResult)
		{
			this.mZodiaCompute = pResult;
			this.mMode = ModeManager.getInstance(mZodiaCompute.getBuilder().getContext());
		}
		
		public void setSearchMode(int pCurrentSearchType)
		{
			this.mSearchMode = pCurrentSearchType;
		}
		
		public ZodiacEventList getAssociatedZodiacEvents()
		{
			return mZodiacEvents;
		}
		public SearchCriteria getSearchCriteria()
		{
			return mCriteria;
		}

		public void putExtra(String pKey, boolean pValue) 
		{
			if (pKey.equals(SearchCriteriaManager.GENDER))
			{
				if (pValue)
				{
					mFoundGender = 1;
				}
				else
				{
					mFoundGender = 0;
				}
			}
		}
		
		/**
		 * A null date is ignored and the previous date is kept.
		 */
		public void putExtra(String pKey, Date pDate) 
		{
			if (pKey.equals(SearchCriteriaManager.DATE))
			{
				if (pDate != null)
				{
					mDate = pDate;
				}
			}
		}

		/**
		 * Edge-driven stepping. On the first true step it opens an event with that step's date as
		 * begin. On the first false step after that it sets the end and a middle date from
		 * TimeUtils.getAverageDate, then files the event. Returns the step to the next chart time
		 * from getForwardTimeOffset.
		 */
		public long computeZodiacEvent(long pTimeOffset) 
		{
			boolean lResult = isTrue();
			Date lCurrentDate = mZodiaCompute.getBuilder().getLocalDate();
			
			if (mLastDate == null)
			{
				mLastDate = lCurrentDate;
			}
			
			if (lResult && mCurrentZodiacEvent == null)
			{
				mCurrentZodiacEvent = new ZodiacEvent(mCriteria);
				Resources res = mZodiaCompute.getBuilder().getContext().getResources();
				
				mCurrentZodiacEvent.setNameFromCriteria(res, mCriteria);
				
				mCurrentZodiacEvent.setBeginDate(lCurrentDate);
			}
			else if (!lResult && mCurrentZodiacEvent != null)
			{
				mCurrentZodiacEvent.setMiddleDate(TimeUtils.getAverageDate(mCurrentZodiacEvent.getBeginDate(), lCurrentDate));
				
				mCurrentZodiacEvent.setEndDate(lCurrentDate);
				mZodiacEvents.add(mCurrentZodiacEvent);
				mCurrentZodiacEvent = null;
			}

			mLastResult = lResult;
			mLastDate = lCurrentDate;
			
			return getForwardTimeOffset(pTimeOffset);
		}

		/**
		 * Variant for a search that may step back. It returns -mSearchAccuracy right after the
		 * answer flips, so the caller can back up, and +mSearchAccuracy otherwise. A step to an
		 * earlier date only moves mLastDate and ignores that step's answer, so a flip is judged
		 * against the last answer recorded going forward.
		 */
		public float smartComputeZodiacEvent() 
		{
			boolean lResult = isTrue();
			Date lCurrentDate = mZodiaCompute.getBuilder().getLocalDate();
			float lReturn = 0;
			
			if (mLastDate == null)
			{
				mLastDate = lCurrentDate;
			}
			
			if (lCurrentDate.before(mLastDate))
			{
				mLastDate = lCurrentDate;
				lReturn = getEstimatedNextChange();
			}
			else if (lResult != mLastResult)
			{
				if (lResult) // change from false to true means beginning of date
				{
					mCurrentZodiacEvent = new ZodiacEvent(mCriteria);
					Resources res = mZodiaCompute.getBuilder().getContext().getResources();
			
					mCurrentZodiacEvent.setNameFromCriteria(res, mCriteria);
					mCurrentZodiacEvent.setBeginDate(lCurrentDate);
				}
				else // transition true to false means ending date
				{
					if (mCurrentZodiacEvent != null)
					{
						mCurrentZodiacEvent.setMiddleDate(TimeUtils.getAverageDate(mCurrentZodiacEvent.getBeginDate(), lCurrentDate));
						mCurrentZodiacEvent.setEndDate(lCurrentDate);
						mZodiacEvents.add(mCurrentZodiacEvent);
						mCurrentZodiacEvent = null;
					}
				}
				mLastResult = lResult;
				mLastDate = lCurrentDate;				
				lReturn = getEstimatedPreviousChange();
			}
			else
			{
				mLastDate = lCurrentDate;
				lReturn = getEstimatedNextChange();
			}
			
			return lReturn;
		}
		/**
		 * Divides the requested offset by the fastest relative planet speed, so faster charts take
		 * smaller steps. For example, 3,600,000 ms with accuracy 1.0 and a top speed of 2 gives
		 * 1,800,000 ms. Because the maximum starts at -180, an empty planet list divides by -180.
		 */
		private long getForwardTimeOffset(long pTimeOffset)
		{
			PlanetList planetList = mZodiaCompute.getPlanets();
			float minSpeed = 180;
			float maxSpeed = -180;
			
			for (Planet planet : planetList)
			{
				minSpeed = Math.min(minSpeed, planet.getSpeed());
				maxSpeed = Math.max(maxSpeed, planet.getRelativeSpeed());
			}
			if (maxSpeed == 0)
			{
				mTimeOffset = pTimeOffset;
			}
			else
			{
				mTimeOffset = (long)((pTimeOffset * mSearchAccuracy) / maxSpeed);
			}
			
			// The offset is made non-negative here, so the negative branch below only runs for
			// zero, which ends as -60,000 ms.
			mTimeOffset = Math.abs(mTimeOffset);

			// suspicious time offset, there must have been a problem!!
			if (mTimeOffset > 31536000000L || mTimeOffset < -31536000000L)
			{
				Log.e("getForwardTimeOffset", "oups!! a year is way too much");
			}
			// Positive offsets are clamped to between one minute (60,000 ms) and 365 days
			// (31,536,000,000 ms). For example, 30,000 becomes 60,000 and 40,000,000,000 becomes
			// 31,536,000,000. The log above runs on the value before this clamp.
			if (mTimeOffset > 0)
			{
				// avoid to calculate less than per minute, which could be a bit too much repetition... 
				mTimeOffset = Math.max(60 * 1000, mTimeOffset);
				// a year is already way too much!!
				mTimeOffset = Math.min(31536000000L, mTimeOffset); 
			}
			else
			{
				// avoid to calculate less than per minute, which could be a bit too much repetition... 
				mTimeOffset = Math.min(-60 * 1000, mTimeOffset);
				// a year is already way too much!!
				mTimeOffset = Math.max(-31536000000L, mTimeOffset); 
			}
			return mTimeOffset;
		}

		/**
		 * Closes an event still open after the last step, ending it at that step's date; call it
		 * once, after the final compute call.
		 */
		public void finish()
		{
			if (mCurrentZodiacEvent != null)
			{
				mCurrentZodiacEvent.setMiddleDate(TimeUtils.getAverageDate(mCurrentZodiacEvent.getBeginDate(), mLastDate));
				mCurrentZodiacEvent.setEndDate(mLastDate);
				mZodiacEvents.add(mCurrentZodiacEvent);
			}
		}
	}

}
