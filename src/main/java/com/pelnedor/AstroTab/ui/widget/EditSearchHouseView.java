/*
 * Inflates a two-spinner form that edits a "planet in house" search criterion plus an
 * inclusive/exclusive choice. The planet spinner lists names of the computable planets in the same
 * order as the id array, so a position maps back to an id by index. House position p maps to house
 * p+1 in the house system read from preferences. Selections update mPlanet, mHouse and
 * mIsExclusive; the setters push values back into the widgets. getCriteria combines the three
 * fields.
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
import com.pelnedor.AstroTab.Script.House;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Services.SearchCriteria;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.util.AppFeatureHelper;

public class EditSearchHouseView extends FrameLayout {

	private Context mContext;
	/**
	 * Null until a planet selection is delivered or setPlanet receives a non-null planet, so
	 * getCriteria can carry a null planet.
	 */
	private Planet mPlanet = null;
	private House mHouse = null;
	private boolean mIsExclusive = false;

	private Spinner mPlanetSpinner;
	private Spinner mHouseSpinner;
	private RadioGroup mIncExcGroup;

	public EditSearchHouseView(Context pContext, SearchCriteria criteria) {
		super(pContext);

		// Get Context
		mContext = pContext;
		
		// Get LayoutInflater
		LayoutInflater li = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.search_edit_dual_item, this, true);
	    
		final TextView lTitle = (TextView) findViewById(R.id.ItemTitle);		
		lTitle.setText(mContext.getString(R.string.search_criteria_house_title));

	    final TextView lLabel1 = (TextView) findViewById(R.id.ParamLabel1);		
	    lLabel1.setText(mContext.getString(R.string.search_criteria_base));

	    final TextView lLabel2 = (TextView) findViewById(R.id.ParamLabel2);
	    lLabel2.setText(mContext.getString(R.string.search_criteria_house));
		
	    mIncExcGroup = (RadioGroup) findViewById(R.id.IncExcGroup);
	    mIncExcGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    @Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
		        if (checkedId == R.id.InclusiveButton) {
		        	mIsExclusive = false;
		        } else if (checkedId == R.id.ExclusiveButton) {
		        	mIsExclusive = true;
		        } else {
		        	mIsExclusive = false;
		        }
		    }
		});
	    
	 	// Get Planet Names
		final int allPlanets[] = AppFeatureHelper.getComputablePlanetList(mContext, true);

		// Each name comes from a throwaway Planet built from the id, so lPlanets[i] always
		// corresponds to allPlanets[i].
		String lPlanets[] = new String[allPlanets.length];
		for(int i = 0; i < allPlanets.length; i++) {
			Planet p = new Planet(mContext, allPlanets[i], false);
			lPlanets[i] = p.getName();
		}

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, lPlanets);
	    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPlanetSpinner = (Spinner) findViewById(R.id.ParamSpinner1);
        mPlanetSpinner.setAdapter(adapter1);
        mPlanetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				// A position past the id list falls back to a Planet with id 100.
				if(position>=allPlanets.length)
					mPlanet = new Planet(mContext, 100, false);
				else
					mPlanet = new Planet(mContext, allPlanets[position], false);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
		 // Get House
		 mHouse = new House(1, cPrefsManager.getInstance(mContext).GetHouseSystem());

        // mHouse already defaults to house 1, so a house exists before any spinner callback.
        final String[] lHouses = mContext.getResources().getStringArray(R.array.houses);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, lHouses);
	    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mHouseSpinner = (Spinner) findViewById(R.id.ParamSpinner2);
        mHouseSpinner.setAdapter(adapter2);        
        mHouseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
					// Position 0 is house 1. The house system is reread from preferences on each
					// selection.
					mHouse = new House(position+1, cPrefsManager.getInstance(mContext).GetHouseSystem());
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });

        // Only a criterion of type 3 prefills the form. House, planet and mode are restored in
        // that order.
        if((criteria!=null) && (criteria.getCriteriaType() == 3))
        	 {
	        	setHouse(criteria.getHouse());
	        	setPlanet(criteria.getPlanet());
				setExclusive(criteria.isExclusive());
        	 } 

	}

	public void setHouse(House pHouse) {
		if(pHouse!=null) {
			mHouse = pHouse;
	        // house
	    	int lHouse = mHouse.getHouseNumber() - 1;   
	        mHouseSpinner.setSelection(lHouse);			
		}
	}	
	
	public House getHouse() {
		return mHouse;
	}	
	
	public boolean isExclusive() {
		return mIsExclusive;
	}

	public void setExclusive(boolean pIsExclusive) {
		mIsExclusive = pIsExclusive;
		// Checking the button also fires the group listener, which sets the same value.
		if (mIsExclusive)
			mIncExcGroup.check(R.id.ExclusiveButton);
		else
			mIncExcGroup.check(R.id.InclusiveButton);
	}	

	public void setPlanet(Planet planet) {
		// A null planet is ignored. A planet whose id is not in the list is still stored, but the
		// spinner keeps its current position.
		if(planet!=null) {
			mPlanet = planet;
			
			// Get Planet Names
			int allPlanets[] = AppFeatureHelper.getComputablePlanetList(mContext, true);
	        // Planet
	        for(int position = 0; position < allPlanets.length; position++)
	        	if(allPlanets[position] == mPlanet.getId())
	        		mPlanetSpinner.setSelection(position);
		}
	}
	
	public Planet getPlanet() {
		return mPlanet;
	}

	public SearchCriteria getCriteria() {
		// Built fresh from the current fields on each call; mPlanet may be null if nothing has
		// been selected.
		return new SearchCriteria(mIsExclusive, mPlanet, mHouse);
	}

}
