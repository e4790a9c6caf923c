package com.pelnedor.AstroTab.Services;

import android.os.Handler;

import java.util.Calendar;

/**
 * Simulated clock driven by a Handler. Each tick advances the time by ComputStep * TimeSpeed ms
 * and passes the new date to the listener.
 */
public class cTimeMachine{
	
	
	
	/***
	 * Update value in ms when planet are updated, as a kind of framerate. Will be adjusted automatically depending
	 * on compute speed.
	 */
	private int timer = 10;
	
	/***
	 * Gives time in ms. to be compared between two moments.
	 */
	private long Lasttime;
	
	private static cTimeMachine TM;
	private int iYear;
	private int iMonth;
	private int iDay;
	private int iHour;
	private int iMinute;
	int [] date = new int [6];
	private int iSecond = 0;
	private int iMsecond = 0;
	/**
	 * Handler() binds to the Looper of the constructing thread, so construction must happen on a
	 * thread with a Looper; ticks run on that thread.
	 */
	private Handler mHandler = new Handler();
	private int TimeSpeed = 1; //is a multiplier applied on milliseconds
	private boolean isrunning = false;

	private Runnable mUpdateTimeTask = new Runnable() {

		int timeInstant;

		public void run() {

			Lasttime = System.currentTimeMillis();
			
			
			// The step shrinks by 10 ms per tick down to the last measured tick duration. Example:
			// step 100 and timer 30 give 90, 80, and so on down to 30.
			ComputStep = ComputStep - 10 ;
			if (ComputStep < timer)
				ComputStep = timer;
			if (ComputStep < 1)
				ComputStep = 1;
			
			// The next tick is queued before this one computes, and only while running. When
			// stopped, SetStep and SetTimeSpeed produce a single tick.
			if (isrunning)
				mHandler.postDelayed(mUpdateTimeTask,ComputStep );
			
				// Time of day in ms. Example: 10:00:00.000 with step 10 and speed 3600 adds 36000
				// ms, giving 10:00:36.000.
				timeInstant = (iHour * 60 * 60 * 1000 + iMinute* 60 * 1000 + iSecond * 1000 + iMsecond );
				timeInstant += (ComputStep * TimeSpeed);
				iHour = (int) Math.floor(timeInstant / 60 / 60 / 1000);
				iMinute = (timeInstant - iHour * 60 * 60 * 1000) / 60 / 1000 ;
				iSecond = (timeInstant - iHour * 60 * 60 * 1000 - iMinute * 60 * 1000) / 1000 ;
				iMsecond = timeInstant - iHour * 60 * 60 * 1000 - iMinute * 60 * 1000 - iSecond * 1000;
		
				// Forward speeds carry into day, month and year; backward speeds borrow from them.
				if(TimeSpeed>0)
					timeAdjust(true);
					if(TimeSpeed<1)
					timeAdjust(false);
					
				// update transitdata
				date[0] =  iYear ;
				date[1] = iMonth ;
				date[2] =  iDay ;
				date[3] =  iHour ;
				date[4] = iMinute ;
				
				OnUserChecked(date);
				
				// Duration of this tick including the listener call. It becomes the lower bound
				// for ComputStep on the next tick.
				timer = (int) (System.currentTimeMillis() - Lasttime) ;
		}

	};

	OnTransitUpdateListener onTransitUpdateListener = null;

	int ComputStep = 10;
	
	public void SetTimeSpeed(int timeSpeed)
	{
		// A speed of 0 is ignored and the previous speed kept, but a tick is still posted.
		if (timeSpeed != 0)
			TimeSpeed = timeSpeed;
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}

	public cTimeMachine() {
		super();
		final Calendar c = Calendar.getInstance();
		iYear = c.get(Calendar.YEAR);
		// Calendar months run 0 to 11; this class stores 1 to 12.
		iMonth = c.get(Calendar.MONTH) + 1;
		// month is from 0 to 11 on calendar
		iDay = c.get(Calendar.DAY_OF_MONTH);
		iHour = c.get(Calendar.HOUR_OF_DAY);
		iMinute = c.get(Calendar.MINUTE);
		iSecond = c.get(Calendar.SECOND);
		iMsecond = c.get(Calendar.MILLISECOND);
	}

	public void Start() {
		isrunning	= true;
		// Removing pending callbacks before posting keeps repeated Start calls from stacking
		// several tick loops.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}
	public void Stop() {
		isrunning = false;
		mHandler.removeCallbacks(mUpdateTimeTask);
	}
	
	/***
	 * gives time in ms consumed by transit computation
	 * @return
	 */
	public int GetComputeTime()
	{
		return timer;
	}
	
	/***
	 * set internal step for magic computation
	 * WARNING: should be in sync-block
	 * @param ms
	 */
	public void setComputeStep(int ms)
	{
		synchronized(mUpdateTimeTask){
			this.ComputStep = ms;
		}
	}
	
	/***
	 * Do the daddy job of adjusting milliseconds/seconds/minutes/hours to their right date value
	 * @param accelerated
	 */
	private void timeAdjust(boolean accelerated)
	{
		Calendar c = Calendar.getInstance();
		// The month length is taken before any carry changes the month.
		c.set(iYear, iMonth-1, iDay);
		int lastDayMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (!accelerated)
		{
			if (iMinute <0)
			{
				iMinute += 60;
				iHour--;
			}
			if (iHour <0)
			{
				iHour += 24;
				iDay--;
			}
			if (iDay < 1)
			{
				// Borrowing a day moves to the last day of the previous month, e.g. from March
				// into February 28 or 29.
				iMonth--;
				if (iMonth == 0) {
				      iMonth = 12;
				      iYear--;
				    }
				c.set(iYear, iMonth-1, 1);
				iDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			}
			if (iMonth< 1)
			{
				iMonth = 12;
				iYear--;
			}
		}
		else
		{
			// Each field carries at most once per tick.
			if (iMinute > 60)
			{
				iMinute -= 60;
				iHour++;
			}
			if (iHour > 23)
			{
				iHour -= 24;
				iDay++;
			}
			if (iDay > lastDayMonth)
			{
				iDay = 1;
				iMonth++;
			}
			if (iMonth> 12)
			{
				iMonth = 1;
				iYear++;
			}
			
		}
	}

	/**
	 * Seconds and milliseconds keep their previous values.
	 */
	public void SetDate(int iYear, int iMonth, int iDay, int iHour,
			int iMinute) {
		this.iYear = iYear;
		this.iMonth = iMonth;
		this.iDay = iDay;
		this.iHour = iHour;
		this.iMinute = iMinute;
	}

	/**
	 * Step index to multiplier. 1 runs one minute per real second, 2 an hour, 3 a day, 4 ten days;
	 * negatives run backward and 0 is real time. Any other index keeps the current speed but still
	 * restarts the tick.
	 */
	public void SetStep(int i) {
		switch (i) {
		case -4:
			TimeSpeed = -864000;
			break;
		case -3:
			TimeSpeed = -86400;
			break;
		case -2:
			TimeSpeed = -3600;
			break;
		case -1:
			TimeSpeed = -60;
			break;
		case 0:
			TimeSpeed = 1;
			break;
		case 1:
			TimeSpeed = 60;
			break;
		case 2:
			TimeSpeed = 3600;
			break;
		case 3:
			TimeSpeed = 86400;
			break;
		case 4:
			TimeSpeed = 864000;
			break;

		}
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}

	public int GetTimeSpeed() {
		return TimeSpeed;
	}
	
	public boolean isRunning()
	{
		return isrunning;
	}

	/**
	 * Return the timemachine, for who wish to use it as a singleton.
	 * @return a time machine object
	 */
	public static cTimeMachine getInstance()
	{
		// Created lazily without locking; the first caller's thread owns the Handler.
		if(TM==null)	
			TM = new cTimeMachine();

		return TM;
	}	

	
	/***
	 * main class registers its update method, then is updated at compute frequency.
	 * a new date is passed in parameter
	 * @param date
	 */
	private void OnUserChecked(int[] date) {
		// the listener may not be intialized yet
		if(onTransitUpdateListener != null){
			// The same array instance is passed every tick and overwritten on the next one; slot 5
			// is never written.
			onTransitUpdateListener.onTransitUpdated(date);
		}
	}

	public interface OnTransitUpdateListener {
		public void onTransitUpdated(int[] date);
	}

	public void setOnTransitUpdateListener(OnTransitUpdateListener listener) {
		this.onTransitUpdateListener = listener;
	}	
	
	
	
	
}
