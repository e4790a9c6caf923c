/*
 * Builds an editor for one planet-in-sign search criterion from a two-parameter layout, with a
 * planet spinner, a sign spinner and an inclusive/exclusive radio group. The spinner and radio
 * listeners keep mPlanet, mSign and mIsExclusive in step with the widgets. setPlanet, setSign and
 * setExclusive push stored values back into the widgets. getCriteria wraps the three current
 * values without checking them, so mPlanet or mSign is null until its spinner fires or its setter
 * runs.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Services.SearchCriteria;
import com.pelnedor.AstroTab.util.AppFeatureHelper;

/**
 * EditSearchSignView is the GUI class for editing a planet-in-sign search criteria.
 */
public class EditSearchSignView extends FrameLayout
{
	private Context mContext;

	private Spinner mPlanetSpinner;
	private Spinner mSignSpinner;
	private RadioGroup mIncExcGroup;

	private Sign mSign = null;
	private Planet mPlanet = null;
	private boolean mIsExclusive = false;

	public EditSearchSignView (Context pContext, SearchCriteria pCriteria)
	{
		super(pContext);
		mContext = pContext;

		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.search_edit_dual_item, this, true);

		TextView lTitle = (TextView) findViewById(R.id.ItemTitle);
		lTitle.setText(mContext.getString(R.string.search_criteria_sign_title));
		TextView lLabel1 = (TextView) findViewById(R.id.ParamLabel1);
		lLabel1.setText(mContext.getString(R.string.search_criteria_base));
		TextView lLabel2 = (TextView) findViewById(R.id.ParamLabel2);
		lLabel2.setText(mContext.getString(R.string.search_criteria_sign));

		mIncExcGroup = (RadioGroup) findViewById(R.id.IncExcGroup);
        mIncExcGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener()
        {
        	public void onCheckedChanged(RadioGroup group, int checkedId)
			{
        		// Any checked id other than the exclusive button, including -1 when the group is
        		// cleared, counts as inclusive.
        		mIsExclusive = (checkedId == R.id.ExclusiveButton);
			}
		});

		// Create the spinner for planet selection
		final int[] allPlanets = AppFeatureHelper.getComputablePlanetList(mContext, true);
		String[] lPlanets = new String[allPlanets.length];

		for (int index = 0; index < allPlanets.length; index++)
		{
			lPlanets[index] = (new Planet(mContext, allPlanets[index], false)).getName();
		}
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, lPlanets);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPlanetSpinner = (Spinner) findViewById(R.id.ParamSpinner1);
        mPlanetSpinner.setAdapter(adapter1);

        mPlanetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long arg3)
            {
				// Positions past the end of the list map to planet id 100.
				if (position >= allPlanets.length)
				{
					mPlanet = new Planet(mContext, 100, false);
				}
				else
				{
					mPlanet = new Planet(mContext, allPlanets[position], false);
				}
            }

            public void onNothingSelected(AdapterView<?> adapterView) {}
         });

		// Configure the sign selector
		String[] lSigns = mContext.getResources().getStringArray(R.array.signs);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, lSigns);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSignSpinner = (Spinner) findViewById(R.id.ParamSpinner2);
        mSignSpinner.setAdapter(adapter2);

        mSignSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long arg3)
            {
				// Replaces any Sign loaded by setSign with a new one built from the position.
				mSign = new Sign(mContext, position, false);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {}
         });

   		if (pCriteria != null)
        {
			// Only type 4 criteria fill the editor, and other types leave both spinners at their
			// first entries.
			if (pCriteria.getCriteriaType() == 4)	// Only deal with planet sign entry
			{
				setSign(pCriteria.getSign());
				setPlanet(pCriteria.getPlanet());
				setExclusive(pCriteria.isExclusive());
			}
        }
	}

	public void setSign(Sign pSign)
	{
		if (pSign != null)
		{
			mSign = pSign;
			// When getSign() returns -1, the position comes from getType() instead. For example,
			// getSign() -1 with getType() 2 selects position 2.
			int lSign = (mSign.getSign() != -1)? mSign.getSign() : mSign.getType();
			mSignSpinner.setSelection(lSign);
		}
	}

	public Sign getSign()
	{
		return mSign;
	}

	public boolean isExclusive()
	{
		return mIsExclusive;
	}

	public void setExclusive(boolean pIsExclusive)
	{
		mIsExclusive = pIsExclusive;
		if (mIsExclusive)
		{
			mIncExcGroup.check(R.id.ExclusiveButton);
		}
		else
		{
			mIncExcGroup.check(R.id.InclusiveButton);
		}
	}

	public void setPlanet(Planet pPlanet)
	{
		if (pPlanet != null)
		{
			// The planet is stored even when its id is absent from the list, and then the spinner
			// keeps its position.
			mPlanet = pPlanet;
			final int[] allPlanets = AppFeatureHelper.getComputablePlanetList(mContext, true);
			for (int index = 0; index < allPlanets.length; index++)
			{
				if (allPlanets[index] == mPlanet.getId())
				{
					mPlanetSpinner.setSelection(index);
				}
			}
		}
	}

	public Planet getPlanet()
	{
		return mPlanet;
	}

	public SearchCriteria getCriteria()
	{
		// Either value may be null if its spinner never fired and no setter supplied one.
		return (new SearchCriteria(mIsExclusive, mPlanet, mSign));
	}
}
