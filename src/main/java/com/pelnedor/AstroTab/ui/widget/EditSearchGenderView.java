/*
 * Inflates a gender picker for search criteria. The radio group and an int code (-1 undefined, 1
 * man, 0 woman) are kept in step in both directions: the group's listener writes the code, and
 * setGender writes the code and checks the matching button. getCriteria wraps the current code in
 * a new SearchCriteria.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.SearchCriteria;

public class EditSearchGenderView extends FrameLayout {

	private RadioGroup mGenderGroup;
	// -1: undefined, 1: man, 0: woman
	private int mGender = -1;

	public EditSearchGenderView(Context pContext, SearchCriteria criteria) {
		super(pContext);

		// Get LayoutInflater
		LayoutInflater li = (LayoutInflater) pContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.search_edit_gender, this, true);

	    mGenderGroup = (RadioGroup) findViewById(R.id.genderGroup);
	    mGenderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    @Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
		        if (checkedId == R.id.radioUndef) {
		        	mGender = -1;
		        } else if (checkedId == R.id.radioMan) {
		        	mGender = 1;
		        } else if (checkedId == R.id.radioWoman) {
		        	mGender = 0;
		        } else {
		        	// Unknown button IDs fall back to undefined (-1).
		        	mGender = -1;
		        }
		    }
		});

	    // Only a criterion of type 1 prefills the picker; null or other types leave it at
	    // undefined.
	    if((criteria!=null) && (criteria.getCriteriaType() == 1))
	    	setGender(criteria.getGender());

	}

	public int getGender() {
		return mGender;
	}

	public void setGender(int pGender) {
		mGender = pGender;
		// Checking a different button fires the group listener, which rewrites mGender from the
		// button, so the two stay consistent.
		updateRadioButton();
	}

	public void setGender(boolean pGender) {
		if (pGender == true)
			mGender = 1;
		else
			mGender = 0;
		updateRadioButton();
	}

	private void updateRadioButton() {

        int gender;
		 // Set gender (if any)
        if (mGender == -1)
        	gender = (R.id.radioUndef);
        else if (mGender == 1)
        	gender = (R.id.radioMan);
        else if (mGender == 0)
        	gender = (R.id.radioWoman);
        else
        	gender = (R.id.radioUndef);
        mGenderGroup.check(gender);

	}

	public SearchCriteria getCriteria() {
		return  new SearchCriteria(mGender);
	}

}
