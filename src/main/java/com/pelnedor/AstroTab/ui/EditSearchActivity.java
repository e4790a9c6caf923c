/*
 * Builds or edits a list of search criteria shown as views in an ExtendedScrollView, then runs the
 * search and stores it. Intent extras say whether the search is new or taken from history, which
 * mode it belongs to, and which history position it occupies; the mode fixes the search type and
 * the title. addSearchCriteria turns a SearchCriteria into a view, and getCriteria turns views
 * back into criteria. These are used both to save instance state and to feed
 * SearchManager.Builder. When the search finishes, the result is stored under the typed name,
 * computed lists are reset, ZodiaComputeService is restarted and the activity closes.
 */
package com.pelnedor.AstroTab.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.SearchCriteria;
import com.pelnedor.AstroTab.Services.SearchHistoryEntry;
import com.pelnedor.AstroTab.Services.SearchHistoryList;
import com.pelnedor.AstroTab.Services.SearchManager;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.widget.EditSearchGenderView;
import com.pelnedor.AstroTab.ui.widget.EditSearchHouseView;
import com.pelnedor.AstroTab.ui.widget.EditSearchPlanetView;
import com.pelnedor.AstroTab.ui.widget.EditSearchSignView;
import com.pelnedor.AstroTab.ui.widget.EditSearchTimeView;
import com.pelnedor.AstroTab.ui.widget.ExtendedScrollView;
import com.pelnedor.AstroTab.util.AnalyticsUtils;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.util.ArrayList;

public class EditSearchActivity extends FragmentActivity {
	/**
	 * These values serve as the search type; 0, 1 and 2 also serve as criteria types in
	 * addSearchCriteria.
	 */
	private final static int	GENDER_SEARCH =-1;
	private final static int TIME_SEARCH = -2;

	private final static int PLANET_SEARCH = 0;
	private final static int HOUSE_SEARCH = 1;
	private final static int SIGN_SEARCH = 2;

	private ExtendedScrollView	mExtendedScrollView;
	private EditText			mSearchNameEdit;
	private Button				mStoreOnly;
	private Button				mStoreDisplay;
	/**
	 * Menu of criteria kinds shown when the header row is tapped.
	 */
	private AlertDialog.Builder builder;

	private int mOpeningType;
	private int mSearchMode;
	private int mSearchType;
	private int mItemPosition;

	private ExtendedScrollView.OnItemClickListener onClick = new ExtendedScrollView.OnItemClickListener(){
		@Override
		public void onItemClick(ExtendedScrollView parent, View view, int position) {
			// Position 0 is the "new criterion" header added in onCreate.
			if( position == 0) {
				builder.show();
			}
		}
	};

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_edit_view);
		findAllViewsById();

		AnalyticsUtils.getInstance(this).trackPageView("/EditSearch");

		// requestCode 0 means a new search; any other value edits the history entry at
		// SearchItemPosition.
		mOpeningType  = getIntent().getIntExtra("requestCode" , 0);
		mSearchMode	  = getIntent().getIntExtra("requestMode" , 0);
		mItemPosition = getIntent().getIntExtra("SearchItemPosition" , 0);

		mExtendedScrollView.setClickRemoveId(R.id.remove_handle);
		mExtendedScrollView.setOnItemClickListener(onClick);

		TextView addCriteria = (TextView)LayoutInflater.from(this).inflate(R.layout.list_add_item, null);
		addCriteria.setText(getString(R.string.search_criteria_new));
		mExtendedScrollView.addHeaderView(addCriteria, null, true);

		builder =new AlertDialog.Builder(this);
		String[] lCriteria = getResources().getStringArray(R.array.add_criteria_menu);
		builder.setItems(lCriteria, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item) {
				// Menu index plus two gives the criteria type: item 0 becomes type 2, an
				// EditSearchPlanetView, and items 1 and 2 become types 3 and 4, so types 0 and 1
				// are never added from the menu.
				addSearchCriteria(new SearchCriteria().setCriteriaType(item+2));
				mExtendedScrollView.scrollToBottom();
			}
		}).create();

		// Modes 0 and 2 give HOUSE_SEARCH and modes 1 and 3 give PLANET_SEARCH; any other mode
		// gives GENDER_SEARCH and keeps the default title.
		switch (mSearchMode) {
		case 0:
		case 2:
			mSearchType = HOUSE_SEARCH;
			setTitle(R.string.search_time_new);
			break;
		case 1:
		case 3:
			mSearchType = PLANET_SEARCH;
			setTitle(R.string.search_list_new);
			break;
		default:
			mSearchType = GENDER_SEARCH;
			break;
		}
		//restore Activity
		if(savedInstanceState == null) { 
			// A new search starts with one criterion: type 0, an EditSearchTimeView, for
			// HOUSE_SEARCH, otherwise type 1, an EditSearchGenderView.
			if (mOpeningType == 0) {
				if (mSearchType == HOUSE_SEARCH) {
					addSearchCriteria(new SearchCriteria().setCriteriaType(PLANET_SEARCH));
				} else {
					addSearchCriteria(new SearchCriteria().setCriteriaType(HOUSE_SEARCH));
				}
			} else {
				updateFromSearchHistory();
			}
		} else {
			// Rebuilds the views from the list written by onSaveInstanceState, in the same order.
			ArrayList<SearchCriteria> lCriteriaList = (ArrayList<SearchCriteria>) savedInstanceState.getSerializable("criteriaList");
			for ( SearchCriteria criteria : lCriteriaList) {
				addSearchCriteria(criteria);
			}
		}

		mStoreOnly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//check if list is empty
				if(mExtendedScrollView.getCount() <= 2) {
					Toast.makeText(getApplicationContext(), 
							R.string.search_edit_empty, 
							Toast.LENGTH_LONG).show();					
				} else {
					// Store-only returns RESULT_CANCELED to the caller, while store-and-display
					// returns RESULT_OK.
					computeData(RESULT_CANCELED);
				}
			}
		});

		mStoreDisplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//check if list is empty
				if(mExtendedScrollView.getCount() <= 2) {
					Toast.makeText(getApplicationContext(), 
							R.string.search_edit_empty, 
							Toast.LENGTH_LONG).show();					
				} else {
					computeData(RESULT_OK);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		ArrayList<SearchCriteria> lCriteriaList = new ArrayList<SearchCriteria>();
		// Children that are not criterion views, such as the header, give null and are left out of
		// the saved list.
		for (int index= 0; index < mExtendedScrollView.getCount(); index++) { 
			SearchCriteria criteria = getCriteria(mExtendedScrollView.getChildAt(index)); 

			if(criteria != null) {
				lCriteriaList.add(criteria);
			}
		}
		savedInstanceState.putSerializable("criteriaList", lCriteriaList);
	}

	private void updateFromSearchHistory() {

		SearchHistoryList<SearchHistoryEntry> searchList = new SearchHistoryList<SearchHistoryEntry> ();
		// History is kept per mode name, and mItemPosition indexes into that mode's list.
		searchList.readList(this, ModeManager.getModeName(mSearchMode));
		
		SearchHistoryEntry lSearchEntry = searchList.get(mItemPosition);
		mSearchNameEdit.setText(lSearchEntry.getSearchDescription());
		ArrayList<SearchCriteria> lCriteriaList = lSearchEntry.getSearchCriteriaList();

		for (SearchCriteria criteria : lCriteriaList) {
			addSearchCriteria(criteria);
		}
	}

	private void addSearchCriteria(SearchCriteria criteria) {
		View view = null;

		switch (criteria.getCriteriaType()) {
		case PLANET_SEARCH:
			view = new EditSearchTimeView(this, criteria);
			break;
		case HOUSE_SEARCH:
			view = new EditSearchGenderView(this, criteria);
			break;
		case SIGN_SEARCH:
			view = new EditSearchPlanetView(this, criteria);
			break;
		case 3:
			view = new EditSearchHouseView(this, criteria);
			break;
		case 4:
			view = new EditSearchSignView(this, criteria);
			break;
		default:
			break;
		}
		// Views are appended, so criteria appear in the order they were added.
		mExtendedScrollView.addView(view); 

	}

	private void computeData(final int result) {

		// When searching isn't allowed, the free-version screen is shown for this search type and
		// this activity closes without storing anything.
		if (!AppFeatureHelper.isSearchAllowed(this)) {
			Intent intent = new Intent(this, FreeDisplayActivity.class).putExtra("SearchType", mSearchType);
			startActivity(intent);
			finish();			
		} else {
			// The compute service is paused during the search and started again with SPEED_EXTRA 1
			// once it finishes.
			ZodiaComputeService.pause();
			final SearchManager searchManager = SearchManager.getInstance();
			final SearchManager.Builder searchBuilder = new SearchManager.Builder(this);
			searchBuilder.setSearchType(mSearchType);
			searchBuilder.setOnSearchFinishedListener( new SearchManager.OnSearchFinishedListener() {
				@Override
				public void onSearchFinished() {
					String lSearchName = mSearchNameEdit.getText().toString();

					// Position -1 stores a new history entry; otherwise the entry at mItemPosition
					// is replaced.
					if (mOpeningType == 0) {
						searchManager.storeResult(-1,lSearchName);
					} else {
						searchManager.storeResult(mItemPosition,lSearchName);
					}
					//return the result to the caller
					setResult(result, new Intent().putExtra("position", mItemPosition));	

					// Both shared builder instances drop their computed lists so the restarted
					// service recomputes them.
					ZodiaCompute.Builder.getInstance(true).resetComputedLists();
					ZodiaCompute.Builder.getInstance(false).resetComputedLists();

					Intent intent = new Intent(EditSearchActivity.this , ZodiaComputeService.class);
					intent.putExtra(ZodiaComputeService.SPEED_EXTRA, 1);
					startService(intent);
					finish();				
				}

			});
			// Every criterion must be added to the builder before launchSearch, because the search
			// starts from the builder's contents.
			for (int index = 0; index < mExtendedScrollView.getCount(); index++) {
				SearchCriteria criteria = getCriteria(mExtendedScrollView.getChildAt(index));
				if(criteria != null) {
					searchBuilder.setNewCriteria(criteria);
				}
			}
			searchManager.launchSearch(searchBuilder);
		}
	}

	/**
	 * Maps a criterion view back to its SearchCriteria by view class; any other view gives null.
	 */
	private SearchCriteria getCriteria(View view) {
		SearchCriteria criteria = null;
		if (view instanceof EditSearchGenderView) {
			criteria = ((EditSearchGenderView)view).getCriteria()   ;
		} else if (view instanceof EditSearchTimeView) {
			criteria = ((EditSearchTimeView)view).getCriteria() ;
		}		
		else if (view instanceof EditSearchPlanetView) {
			criteria = ((EditSearchPlanetView)view).getCriteria() ;
		}		
		else if (view instanceof EditSearchHouseView) {
			criteria = ((EditSearchHouseView)view).getCriteria()    ;
		}
		else if (view instanceof EditSearchSignView) {
			criteria = ((EditSearchSignView)view).getCriteria() ;
		}

		return criteria;
	}

	private void findAllViewsById() {
		mExtendedScrollView = (ExtendedScrollView) findViewById(R.id.ExtendedScrollView);
		mSearchNameEdit = (EditText)  findViewById(R.id.SearchName);
		mStoreOnly = (Button)  findViewById(R.id.StoreOnly);
		mStoreDisplay = (Button)  findViewById(R.id.StoreDisplay);
	}
}
