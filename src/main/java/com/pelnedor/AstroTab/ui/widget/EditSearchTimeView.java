/*
 * Builds an editor for a begin/end date range criterion. Tapping a date label loads that date, or
 * now when none is set, into the shared mCalendar and opens a DatePickerDialog. The dialog's
 * listener writes year, month and day into mCalendar, stores the resulting Date and shows it
 * formatted. The two listeners keep begin no later than end by moving the other date along. Both
 * listeners and both setters reuse mCalendar, so each one reloads it before use.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.SearchCriteria;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * EditSearchTimeView is the GUI class for editing the time range search criteria.
 */
public class EditSearchTimeView extends FrameLayout
{
	private Context mContext;
	/**
	 * A scratch calendar for seeding dialogs and building dates. A picked date keeps the time of
	 * day that this calendar held when its dialog opened.
	 */
	private Calendar mCalendar;
	private DateFormat mDateFormat;

	private TextView mBeginDateDisplay;
	private TextView mEndDateDisplay;
	private Date mBeginDate;
	private Date mEndDate;
	
	private DatePickerDialog.OnDateSetListener mBeginDateSetListener = new DatePickerDialog.OnDateSetListener() 
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, monthOfYear);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			mDateFormat.setCalendar(mCalendar);
			mBeginDate = mCalendar.getTime();
			mBeginDateDisplay.setText(mDateFormat.format(mBeginDate));
			
			// If the new begin passes the end, the end is moved to match; for example, begin 10
			// March with end 5 March makes both 10 March.
			if (mEndDate != null && mBeginDate.after(mEndDate))
			{
				setEndDate(mBeginDate);
			}
		}
	};
	
	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() 
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, monthOfYear);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			mDateFormat.setCalendar(mCalendar);
			mEndDate = mCalendar.getTime();
			mEndDateDisplay.setText(mDateFormat.format(mEndDate));
			// If the new end falls before the begin, the begin is pulled back to the same date.
			if (mBeginDate != null && mEndDate.before(mBeginDate))
			{
				setBeginDate(mEndDate);
			}
		}
	};
	
	public EditSearchTimeView (Context pContext, SearchCriteria pCriteria)
	{
		super(pContext);
		mContext = pContext;
		
		mDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		mCalendar = Calendar.getInstance();

		// Show the layout
		LayoutInflater inflater = (LayoutInflater)pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.search_edit_time_item, this, true);

		mBeginDateDisplay = (TextView) findViewById(R.id.BeginDate);
		mEndDateDisplay = (TextView) findViewById(R.id.EndDate);
		mBeginDateDisplay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Seeds the dialog with the current begin date, or now if none is set, and the
				// picked date carries this time of day.
				mCalendar.setTime(mBeginDate != null ? mBeginDate : new Date());
				showDialog(mBeginDateSetListener);
			}
		});
		
		mEndDateDisplay.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				mCalendar.setTime(mEndDate != null ? mEndDate : new Date());
				showDialog(mEndDateSetListener);
			}
		});
		
   		if (pCriteria != null)
        {
			// Only type 0 criteria fill the editor, and other types leave both dates null.
			if (pCriteria.getCriteriaType() == 0)	// Only deal with time range criteria
			{
				setBeginDate(pCriteria.getBeginDate());
				setEndDate(pCriteria.getEndDate());
			}
        }
	}
	
	/**
	 * Opens the picker at whatever date mCalendar holds, so callers must load mCalendar first.
	 */
	private void showDialog(DatePickerDialog.OnDateSetListener callback)
	{
        DatePickerDialog dialog = 
        	new DatePickerDialog(mContext,
        						 callback,
        						 mCalendar.get(Calendar.YEAR),
        						 mCalendar.get(Calendar.MONTH), 
        						 mCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }
	
	/**
	 * A null is ignored and keeps the previous date. The setters, unlike the dialog listeners, do
	 * not enforce begin before end.
	 */
	public void setBeginDate(Date date)
	{
		if (date != null)
		{
			mBeginDate = date;
			mCalendar.setTime(mBeginDate);
			mDateFormat.setCalendar(mCalendar);
			mBeginDateDisplay.setText(mDateFormat.format(mBeginDate));
		}
	}
	
	public void setEndDate(Date date)
	{
		if (date != null)
		{
			mEndDate = date;
			mCalendar.setTime(mEndDate);
			mDateFormat.setCalendar(mCalendar);
			mEndDateDisplay.setText(mDateFormat.format(mEndDate));
		}
	}
	
	public Date getBeginDate()
	{
		return mBeginDate;
	}
	
	public Date getEndDate()
	{
		return mEndDate;
	}

	public SearchCriteria getCriteria()
	{
		// Either date may be null if it was never set.
		return (new SearchCriteria(mBeginDate, mEndDate));
	}
}
