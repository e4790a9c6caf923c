/*
 * Opens a screen that shows one name list from SearchManager's search list inside a
 * NameListFragment. The SearchItemPosition extra picks the list. The ListType extra decides
 * whether the page view is tracked as a search result or as the full list, and whether the
 * search-result title is set.
 */
package com.pelnedor.AstroTab.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.View;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.NameList;
import com.pelnedor.AstroTab.Services.SearchManager;
import com.pelnedor.AstroTab.util.AnalyticsUtils;

public class NameListActivity extends ActionBarActivity {
	public static final String FOUND_NAMES = "foundNames";
	
	/**********************
	 * ACTIVITY LIFE CYCLE
	 **********************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.name_list_frame);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		boolean search;
		String type = getIntent().getStringExtra("ListType");
		// Falls back to the first list when the extra is absent.
		int listPosition = getIntent().getIntExtra("SearchItemPosition", 0);

		if (type.equals("search")) {
			search = true;
		} else
			search = false;

		NameList mFoundEntryList;
		mFoundEntryList = SearchManager.getInstance().getSearchList(this).getNameList(listPosition);

		// GA
		if (search) {
			AnalyticsUtils.getInstance(this).trackPageView("/NameList/Search");
		} else {
			AnalyticsUtils.getInstance(this).trackPageView("/NameList/Full");
		}

		if (search) {
			setTitle(R.string.search_result_title);
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		NameListFragment fragment = new NameListFragment();
		
		Bundle args = new Bundle();
		// The list is handed to the fragment as a Serializable argument under FOUND_NAMES.
		args.putSerializable(FOUND_NAMES, mFoundEntryList);
		fragment.setArguments(args);
		
		ft.replace(R.id.name_list_frame, fragment);
		ft.commit();

	}

	// Context Menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Removes every item added so far, including any added by the superclass call.
		menu.clear();
	}

}
