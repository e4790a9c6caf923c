/*
 * Reduces a fragment to the two arguments needed to recreate it, its "TAG" string and
 * "isSecondary" flag, so that an ordered list of fragments can be serialized. The constructor
 * reads both from the fragment's argument bundle. getFragment later maps the TAG back to that
 * fragment type's newInstance factory.
 */
package com.pelnedor.AstroTab.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnedor.AstroTab.ui.phone.AspectListFragment;
import com.pelnedor.AstroTab.ui.phone.AspectTableFragment;
import com.pelnedor.AstroTab.ui.phone.ChartStatFragment;
import com.pelnedor.AstroTab.ui.phone.HouseListFragment;
import com.pelnedor.AstroTab.ui.phone.InterpretationTextFragment;
import com.pelnedor.AstroTab.ui.phone.PlanetListFragment;
import com.pelnedor.AstroTab.ui.phone.PlotChartFragment;
import com.pelnedor.AstroTab.ui.phone.SignListFragment;
import com.pelnedor.AstroTab.ui.phone.SkyMapFragment;

import java.io.Serializable;

public class FragmentDummy implements Serializable {
	private static final long serialVersionUID = 3710688440692273532L;
	boolean isSecondary;
	String fragmentName;
	
	/**
	 * The fragment must have an arguments bundle, or the next line throws. A bundle without "TAG"
	 * leaves fragmentName null, which makes getFragment throw.
	 */
	public FragmentDummy(Fragment pFragment){
		Bundle bundle = pFragment.getArguments();
		fragmentName = bundle.getString("TAG");
		isSecondary=bundle.getBoolean("isSecondary");
	}
	
	/**
	 * Returns null for a TAG that matches none of the nine types. Only five types take
	 * isSecondary; for the other four the stored flag is ignored.
	 */
	public Fragment getFragment(Context pContext){
		Fragment ret = null;
		if(fragmentName.equals(SkyMapFragment.TAG))
			ret = SkyMapFragment.newInstance(pContext);
		else if(fragmentName.equals(ChartStatFragment.TAG))
			ret = ChartStatFragment.newInstance(pContext);
		else if(fragmentName.equals(PlotChartFragment.TAG))
			ret = PlotChartFragment.newInstance(pContext);
		else if(fragmentName.equals(PlanetListFragment.TAG))
			ret = PlanetListFragment.newInstance(pContext, isSecondary);
		else if(fragmentName.equals(AspectListFragment.TAG))
			ret = AspectListFragment.newInstance(pContext, isSecondary);
		else if(fragmentName.equals(SignListFragment.TAG))
			ret = SignListFragment.newInstance(pContext, isSecondary);
		else if(fragmentName.equals(AspectTableFragment.TAG))
			ret = AspectTableFragment.newInstance(pContext, isSecondary);
		else if(fragmentName.equals(HouseListFragment.TAG))
			ret = HouseListFragment.newInstance(pContext, isSecondary);
		else if(fragmentName.equals(InterpretationTextFragment.TAG))
			ret = InterpretationTextFragment.newInstance(pContext);
		return ret;
	}
	
}
