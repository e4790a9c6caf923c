/*
 * Holds the ordered fragments shown for a chart mode in the current screen orientation, and saves
 * or restores that order through FragmentDummyList. writeList reduces each fragment to its TAG and
 * isSecondary pair before saving. readList rebuilds fragments from those pairs, or falls back to a
 * default set when no readable file exists. getMissingFragment compares the full catalogue for a
 * mode with the current list to find the fragments not yet shown. Fragments are matched by their
 * TAG and isSecondary arguments rather than by instance, so every fragment placed here needs an
 * argument bundle holding both.
 */
package com.pelnedor.AstroTab.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.pelnedor.AstroTab.ui.phone.AspectListFragment;
import com.pelnedor.AstroTab.ui.phone.AspectTableFragment;
import com.pelnedor.AstroTab.ui.phone.ChartStatFragment;
import com.pelnedor.AstroTab.ui.phone.HouseListFragment;
import com.pelnedor.AstroTab.ui.phone.InterpretationTextFragment;
import com.pelnedor.AstroTab.ui.phone.PlanetListFragment;
import com.pelnedor.AstroTab.ui.phone.PlotChartFragment;
import com.pelnedor.AstroTab.ui.phone.SignListFragment;
import com.pelnedor.AstroTab.ui.phone.SkyMapFragment;

import java.io.File;
import java.util.ArrayList;

public class FragmentList extends ArrayList<Fragment>{
	private static final long serialVersionUID = 6518145980254742181L;
	public static final String TAG = FragmentList.class.getSimpleName();
	/**
	 * Shared by every read and write: it is cleared before each write and overwritten by each
	 * successful read.
	 */
	private FragmentDummyList mFragmentDummyList = new FragmentDummyList();
	
	public FragmentList(){
	}
	
	/**
	 * For example, a dual-chart mode that is not interpreted gives three fragments in portrait
	 * (sky map and two planet lists) and two in landscape (the planet lists only).
	 */
	private void buildDefaultFramentList(Context pContext, int pMode){
		this.clear();
		if(UIUtils.isPortrait(pContext)){
			this.add(SkyMapFragment.newInstance(pContext));
			this.add(PlanetListFragment.newInstance(pContext, false));
			if(ModeManager.isDualChart(pMode))	this.add(PlanetListFragment.newInstance(pContext, true));
			if(ModeManager.isInterpreted(pMode)) this.add(InterpretationTextFragment.newInstance(pContext));
		}else{
			this.add(PlanetListFragment.newInstance(pContext, false));
			if(ModeManager.isDualChart(pMode))	this.add(PlanetListFragment.newInstance(pContext, true));
		}
	}
	
	/**
	 * In landscape the full set never includes the sky map or the interpretation text. The house,
	 * sign and aspect fragments are flagged secondary whenever the mode is dual-chart, and the
	 * planet list is the only type that can appear twice.
	 */
	private FragmentList buildFullFragmentList(Context pContext, int pMode){
		FragmentList ret = new FragmentList();
		{
			if(UIUtils.isPortrait(pContext)){
				ret.add(SkyMapFragment.newInstance(pContext));
				ret.add(ChartStatFragment.newInstance(pContext));
				ret.add(PlotChartFragment.newInstance(pContext));
				ret.add(PlanetListFragment.newInstance(pContext, false));
				if(ModeManager.isDualChart(pMode))	ret.add(PlanetListFragment.newInstance(pContext, true));
				ret.add(HouseListFragment.newInstance(pContext, ModeManager.isDualChart(pMode)));
				ret.add(SignListFragment.newInstance(pContext, ModeManager.isDualChart(pMode)));
				ret.add(AspectListFragment.newInstance(pContext, ModeManager.isDualChart(pMode)));
				ret.add(AspectTableFragment.newInstance(pContext, ModeManager.isDualChart(pMode)));
				if(ModeManager.isInterpreted(pMode)) ret.add(InterpretationTextFragment.newInstance(pContext));
			}else{
				ret.add(ChartStatFragment.newInstance(pContext));
				ret.add(PlotChartFragment.newInstance(pContext));
				ret.add(PlanetListFragment.newInstance(pContext, false));
				if(ModeManager.isDualChart(pMode))	ret.add(PlanetListFragment.newInstance(pContext, true));
				ret.add(HouseListFragment.newInstance(pContext, ModeManager.isDualChart(pMode)));
				ret.add(SignListFragment.newInstance(pContext, ModeManager.isDualChart(pMode)));
				ret.add(AspectListFragment.newInstance(pContext, ModeManager.isDualChart(pMode)));
				ret.add(AspectTableFragment.newInstance(pContext, ModeManager.isDualChart(pMode)));
			}
		}
		return ret;
	}
	
	private String getOrientationSuffix(Context pContext){
		return UIUtils.isPortrait(pContext)?"_port":"_land";
	}
	
	public void eraseAll(Context pContext){
		// Modes 0 to 3 are erased, but only for the current orientation. Each call rebuilds the
		// defaults, so afterwards this list holds the defaults for mode 3.
		for(int mode=0; mode<4; mode++){
			erase(pContext, mode);
		}
	}
	
	public void erase(Context pContext, int pMode){
		// This name has to match the one FragmentDummyList builds, or the saved file would survive
		// the erase.
		String sFileName = "fragment_list_"+ModeManager.getModeName(pMode)+getOrientationSuffix(pContext);
		File file = new File(pContext.getFilesDir(), sFileName);
		// The default list is rebuilt, whether or not the list was ever saved.
		if(file.delete()){
			Log.i(TAG, sFileName+" succesfully deleted, generate the default list");
		}
		buildDefaultFramentList(pContext, pMode);
	}

	public FragmentList getMissingFragment(Context pContext, int pMode){
		FragmentList ret = new FragmentList();
		FragmentList fullList = buildFullFragmentList(pContext, pMode);
		for(Fragment fragment : fullList){
			// Uses the TAG/isSecondary contains below, so a fragment counts as present even when
			// this list holds a different instance of it.
			if(!this.contains(fragment)) ret.add(fragment);
		}
		return ret;
	}
	
	/**
	 * This overloads ArrayList.contains(Object). Only calls whose argument is typed as Fragment
	 * resolve here. For example, a planet list with isSecondary true does not match one with
	 * false.
	 */
	public boolean contains(Fragment pCheckedFragment){
		boolean ret = false;
		Bundle checkedBundle = pCheckedFragment.getArguments();
		for(Fragment fragment : this){
			Bundle bundle = fragment.getArguments();
			if(bundle.getString("TAG").equals(checkedBundle.getString("TAG"))
					&&
					bundle.getBoolean("isSecondary") == checkedBundle.getBoolean("isSecondary")){
				ret=true;
				break;
			}
		}
		return ret;
	}

	public String[] getNameList() {
		String[] ret = new String[this.size()];
		for(Fragment fragment : this){
			Bundle bundle = fragment.getArguments();
			// Titles come from each fragment's "title" argument, placed in list order.
			ret[this.indexOf(fragment)]=bundle.getString("title");
		}
		return ret;
	}
	
	public boolean writeList(Context pContext, int pMode){
		mFragmentDummyList.clear();
		for(Fragment fragment : this){
			mFragmentDummyList.add(new FragmentDummy(fragment));
		}
		// The orientation suffix gives portrait and landscape separate saved orders for the same
		// mode.
		return mFragmentDummyList.writeList(pContext, pMode, getOrientationSuffix(pContext));
	}
	
	public void readList(Context pContext, int pMode){
		// Cleared first, so after a successful read only the saved fragments remain. Entries whose
		// TAG no longer maps to a factory are skipped.
		this.clear();
		boolean success = mFragmentDummyList.readList(pContext, pMode, getOrientationSuffix(pContext));
		if(success){
			for(FragmentDummy df : mFragmentDummyList){
				Fragment frag = df.getFragment(pContext);
				if(frag!=null) this.add(frag);
			}
		}else{
			buildDefaultFramentList(pContext, pMode);
		}
	}
}
