/*
 * Builds an editor for one planet-relation search criterion from a three-parameter layout, with a
 * relation spinner, two planet spinners and an inclusive/exclusive radio group. Each listener
 * rewrites its matching field (mAspect, mPlanet1, mPlanet2, mIsExclusive), and the setters push
 * stored values back into the widgets. The search mode stored by setMode sets the planet labels
 * and the dual-chart flag of a newly made aspect and second planet. It also decides whether
 * picking the same planet twice is refused. getAspect and getCriteria copy the two current planets
 * into mAspect before handing it out.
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
import android.widget.Toast;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Services.SearchCriteria;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.ModeManager;

/**
 * EditSearchPlanetView is the GUI class for editing a planet relation (aspect) search criteria.
 */
public class EditSearchPlanetView extends FrameLayout
{
	private Context   mContext;
	
	private RadioGroup mIncExcGroup;
	
	private TextView lLabel2;
	private TextView lLabel3;
	private Spinner mRelationSpinner;
	private Spinner mPlanetSpinner1;
	private Spinner mPlanetSpinner2;
	
	/**
	 * Aspect names sit at their aspect-id index, followed by the extra relation names, so a
	 * relation spinner position indexes straight into this array.
	 */
	private String[] mRelationNames;
	
	/**
	 * 0 and 1 put both planets in one chart, 2 pairs natal with transit, 3 pairs primary with
	 * secondary; see setMode.
	 */
	private int mSearchMode;
	private Planet mPlanet1 = null;
	private Planet mPlanet2 = null;
	/**
	 * Stays null until a relation is picked or setAspect runs, and getAspect and getCriteria
	 * dereference it.
	 */
	private Aspect mAspect = null;
	private boolean mIsExclusive = false;
	
	public EditSearchPlanetView (Context context, SearchCriteria pCriteria)
	{
		super(context);
		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the layout to this FrameLayout lets the findViewById calls below search it.
		inflater.inflate(R.layout.search_edit_triple_item, this, true);
		
		TextView lTitle = (TextView) findViewById(R.id.ItemTitle);
		lTitle.setText(mContext.getString(R.string.search_criteria_planet_title));
		
		TextView lLabel1 = (TextView) findViewById(R.id.ParamLabel1);
		lLabel1.setText(mContext.getString(R.string.search_criteria_base));
		// Planet labels depend on the search mode, see setMode()
		lLabel2 = (TextView) findViewById(R.id.ParamLabel2);
		lLabel3 = (TextView) findViewById(R.id.ParamLabel3);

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
        
		// Must run before the adapter below is built, because that adapter reads mRelationNames.
		setAspectNameList(); // Populate the aspect types
		
		// Spinner to select aspect type
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mRelationNames);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRelationSpinner = (Spinner) findViewById(R.id.ParamSpinner1);
        mRelationSpinner.setAdapter(adapter2); 
        
        mRelationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long arg3) 
            {
				// The first pick builds the aspect with the dual-chart flag of the current mode.
				// Later picks only change its type and keep the planets and flag already in it.
				if (mAspect == null) 
				{
					mAspect = new Aspect(mContext, 
										 mRelationNames[position],
										 ModeManager.isDualChart(mSearchMode));
				}
				else
				{
					mAspect.setAspectType(mContext, mRelationNames[position]);
				}
            }

            public void onNothingSelected(AdapterView<?> adapterView) {}
         });
        
		
		// Create the spinner for first planet selection
		final int[] allPlanets = AppFeatureHelper.getComputablePlanetList(mContext, true);
		String[] lPlanets = new String[allPlanets.length];
				
		for (int index = 0; index < allPlanets.length; index++)
		{
			lPlanets[index] = (new Planet(mContext, allPlanets[index], false)).getName();
		}
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, lPlanets);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPlanetSpinner1 = (Spinner) findViewById(R.id.ParamSpinner2);
        mPlanetSpinner1.setAdapter(adapter1); 
        
        mPlanetSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long arg3) 
            {
				Planet lTempPlanet = mPlanet1;
				// Positions past the end of the list map to planet id 100.
				if (position >= allPlanets.length)
				{
					mPlanet1 = new Planet(mContext, 100, false);
				}
				else
				{
					mPlanet1 = new Planet(mContext, allPlanets[position], false);
				}
				// On a clash the previous planet is restored and the spinner moved back to it. If
				// there was no previous planet, setFirstPlanet ignores the null and the spinner
				// stays where it is.
				if (isPlanetConflict() == true)
				{
					mPlanet1 = lTempPlanet;
					setFirstPlanet(lTempPlanet);
				}
            }

            public void onNothingSelected(AdapterView<?> adapterView) {}
         });
        // The defaults are list positions 2 and 3, so the two planets start out different.
        mPlanetSpinner1.setSelection(2);
	   
        // Second selector spinner for secondary planet
        mPlanetSpinner2 = (Spinner) findViewById(R.id.ParamSpinner3);
        mPlanetSpinner2.setAdapter(adapter1); 
        
        mPlanetSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long arg3) 
            {
				Planet lTempPlanet = mPlanet2;
				if (position >= allPlanets.length)
				{
					// Unlike the first planet, the second takes its dual-chart flag from
					// ModeManager.isDualChart for the current mode.
					mPlanet2 = new Planet(mContext, 100, ModeManager.isDualChart(mSearchMode));
				}
				else
				{
					mPlanet2 = new Planet(mContext, allPlanets[position], ModeManager.isDualChart(mSearchMode));
				}
				if (isPlanetConflict() == true)
				{
					mPlanet2 = lTempPlanet;
					setSecondPlanet(lTempPlanet);
				}
            }

            public void onNothingSelected(AdapterView<?> adapterView) {}
         });
        mPlanetSpinner2.setSelection(3);
        
   		if (pCriteria != null)
        {
			// Only type 2 criteria fill the editor. setMode runs first, so the labels and the
			// conflict rule follow the stored mode before the aspect and its planets are selected.
			if (pCriteria.getCriteriaType() == 2)	// Only deal with planet relation
			{
        		setMode(pCriteria.getMode());
				setAspect(pCriteria.getAspect());
				setExclusive(pCriteria.isExclusive());
			}
        }
	}
	
	/**
	 * Stores the mode and relabels the planet spinners, and values outside 0 to 3 keep the
	 * previous labels. Planets and an aspect already built keep the dual-chart flag they were made
	 * with.
	 */
	public void setMode(int pSearchMode)
	{
		mSearchMode = pSearchMode;
		switch (mSearchMode)
		{
		case 0:	// Both planets in the same chart
		case 1:
			lLabel2.setText(mContext.getString(R.string.search_criteria_first_planet));
			lLabel3.setText(mContext.getString(R.string.search_criteria_second_planet));
			break;
		case 2:	// Search events between two charts - first planet in natal chart, second in transiting chart
			lLabel2.setText(mContext.getString(R.string.search_criteria_natal_planet));
			lLabel3.setText(mContext.getString(R.string.search_criteria_transit_planet));
			break;
		case 3:	// Search events between two charts - first planet in primary chart, second in secondary chart
			lLabel2.setText(mContext.getString(R.string.search_criteria_primary_planet));
			lLabel3.setText(mContext.getString(R.string.search_criteria_secondary_planet));
			break;
		}
	}
   
	/**
	 * Each computable aspect id i goes at index i, and the extra names follow the last id in the
	 * list. For example, ids {0,1,2} with two extras give a five-entry array, with aspects at 0 to
	 * 2 and extras at 3 and 4.
	 */
	private void setAspectNameList()
	{
		// Get the valid aspect types
		int[] list = AppFeatureHelper.getComputableAspectList(mContext);
		
		// Extra relation names, appended after the aspects
		String[] globals = getResources().getStringArray(R.array.aspects_extention);
		
        mRelationNames = new String[list.length  + globals.length];
        int aspect = 0;
        
        for (int i : list)
        {
        	mRelationNames[i] = mContext.getResources().getStringArray(R.array.aspects)[i];
        	aspect = i;
        }
        for (String s : globals)
        {
        	mRelationNames[++aspect] = s;
        }
	}

	public void setAspect(Aspect pAspect)
	{
		if (pAspect != null)
		{
			mAspect = pAspect;
			
			// There is no break, so if several names match, the last one is selected; with no
			// match the spinner keeps its position.
			for (int index = 0; index < mRelationNames.length; index++)
			{
				if (mRelationNames[index].equals(pAspect.getName()))
				{
					mRelationSpinner.setSelection(index);
				}
			}
			// The planets are applied after the relation so the planet spinners show the aspect's
			// own planets.
			setFirstPlanet(mAspect.getFirstPlanet());
			setSecondPlanet(mAspect.getSecondPlanet());
		}
	}
	
	public Aspect getAspect()
	{
		// The returned object is mAspect itself, altered in place with the planets currently
		// chosen in the spinners.
		mAspect.setFirstPlanet(mPlanet1);
		mAspect.setSecondPlanet(mPlanet2);
		return mAspect;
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
	
	/**
	 * Same-planet picks are refused only in modes 0 and 1, where both planets come from one chart.
	 * Each clash it reports also shows a toast.
	 */
	private boolean isPlanetConflict()
	{
		if (mPlanet1.equals(mPlanet2) && ((mSearchMode == 0) || (mSearchMode == 1)) )
		{	// The two planets can't be the same
			Toast.makeText(mContext, R.string.search_criteria_planet_error, Toast.LENGTH_LONG).show();
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The planet is stored even when its id is not in the computable list, and in that case the
	 * spinner keeps its current position.
	 */
	private void setFirstPlanet(Planet pPlanet)
	{
		if (pPlanet != null)
		{
			mPlanet1 = pPlanet;
			final int[] allPlanets = AppFeatureHelper.getComputablePlanetList(mContext, true);
			for (int index = 0; index < allPlanets.length; index++)
			{
				if (allPlanets[index] == mPlanet1.getId())
				{
					mPlanetSpinner1.setSelection(index);
				}
			}
		}
	}
	
	private void setSecondPlanet(Planet pPlanet)
	{
		if (pPlanet != null)
		{
			mPlanet2 = pPlanet;
			final int[] allPlanets = AppFeatureHelper.getComputablePlanetList(mContext, true);
			for (int index = 0; index < allPlanets.length; index++)
			{
				if (allPlanets[index] == mPlanet2.getId())
				{
					mPlanetSpinner2.setSelection(index);
				}
			}
		}
	}
	
	/**
	 * Copies the planets into the aspect as getAspect does, then wraps the aspect with the
	 * inclusive/exclusive flag.
	 */
	public SearchCriteria getCriteria()
	{
		mAspect.setFirstPlanet(mPlanet1);
		mAspect.setSecondPlanet(mPlanet2);
		return (new SearchCriteria(mIsExclusive, mAspect));
	}
}
