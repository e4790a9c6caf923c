package com.pelnedor.AstroTab.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Script.ZodiacEvent;
import com.pelnedor.AstroTab.Script.ZodiacEventList;
import com.pelnedor.AstroTab.Services.SearchHistoryEntry;
import com.pelnedor.AstroTab.Services.SearchHistoryList;
import com.pelnedor.AstroTab.Services.SearchManager;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cFileManager;
import com.pelnedor.AstroTab.util.ActionBarListActivity;
import com.pelnedor.AstroTab.util.AnalyticsUtils;
import com.pelnedor.AstroTab.util.ModeManager;

import java.util.Date;

/*
 * Class that displays the list of saved searches
 * It presents the list of parameters and launches new activities to input the search parameters
 */
public class SearchListActivity extends ActionBarListActivity {
	/* 
	 * Public variables
	 */
	public static final int NEW_SEARCH_CREATED = 0;
	/**
	 * Request codes share one switch in onActivityResult with NAME_SELECTED (2) and
	 * ZEVENT_SELECTED (3), so all four values must stay distinct.
	 */
	public static final int SEARCH_MODIFICATION = 1;
	
	/* 
	 * Private variables
	 */
	private static ModeManager mMode;
	/**
	 * Created in onCreate before buildSearchHistoryList, which calls notifyDataSetChanged on it.
	 */
	private EfficientAdapter adapter;
	private ZodiacEventList mZodiacEventList = new ZodiacEventList();  // This Search Result list is a temp storage for the selected search
	// Saved search entry
	private static SearchHistoryList<SearchHistoryEntry> mSearchList = new SearchHistoryList<SearchHistoryEntry>();
	private Intent searchIntent;
	private String sName;
	private Date date;
	
	private int mCurrentSelectedItem;
	
	/* 
	 * constants
	 */
	private static final int SHOW_RESULT = 0;
	/**
	 * Options-menu ids (NEW_SEARCH, DELETE_ALL, HELP) and context-menu ids (SHOW_RESULT, MODIFY,
	 * DELETE) overlap in value, so each set is only matched in its own handler.
	 */
	private static final int MODIFY = 1;
	private static final int DELETE = 2;
	/**
	 * HELP is passed to showDialog and matched against HELP_DIALOG, so both must keep the value 2.
	 */
	private static final int HELP = 2;
	private static final int DELETE_ALL = 1;
	private static final int NEW_SEARCH = 0;
	
	protected static final String SEARCH_LIST_ITEM = "SearchItemPosition";
	
	private static final int ZEVENT_SELECTED = 3;
	private static final int NAME_SELECTED = 2;
	
	/**
	 * This list inflates the list of saved parameters
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		
        //Strings and code that are mode dependent
		mMode = ModeManager.getInstance();

		// Add the header title action
		LayoutInflater inflater = LayoutInflater.from(this);
		TextView addTextView = (TextView)inflater.inflate(R.layout.list_add_item, null);
		addTextView.setText(getString(mMode.isTimed() ? R.string.search_time_new : R.string.search_list_new));
		// The header takes list position 0, so every saved search sits one position higher than
		// its index in mSearchList.
		getListView().addHeaderView(addTextView, null, true);
		
		switch (mMode.getMode()) {
		case 0: // Skymap
			AnalyticsUtils.getInstance(this).trackPageView("/Search/Skymap");
			bar.setTitle(R.string.search_time);
			searchIntent = new Intent(SearchListActivity.this, ZodiacEventListActivity.class);
			searchIntent.setAction("ZodiacEventListActivity.search");			
			break;
		case 1: // Natal chart
			AnalyticsUtils.getInstance(this).trackPageView("/Search/Natal");
			bar.setTitle(R.string.search_list);
			// Open the list of names
			searchIntent = new Intent(SearchListActivity.this, NameListActivity.class).putExtra("ListType", "search");
			break;
		case 2: // Transit
			AnalyticsUtils.getInstance(this).trackPageView("/Search/Transit");
			bar.setTitle(R.string.search_time);
			searchIntent = new Intent(SearchListActivity.this, ZodiacEventListActivity.class);
			searchIntent.setAction("ZodiacEventListActivity.search");
			break;
		case 3: // Synastry
			AnalyticsUtils.getInstance(this).trackPageView("/Search/synastry");
			bar.setTitle(R.string.search_list);
			// Open the list of names
			searchIntent = new Intent(SearchListActivity.this, NameListActivity.class).putExtra("ListType", "search");
			break;
		}
        
		// build the required variables
		adapter = new EfficientAdapter(this);
		setListAdapter(adapter);
		
		// Long-pressing a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		// Populate the historical list of searches
		buildSearchHistoryList();
	}
	
	/*
	 * Special management of the first item that lanches the search process
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// We do this offset because we've added our own custom item too
		if (position == 0) {
			// Construct the intent
			// Search Parameters overlay
			Intent intent = new Intent (SearchListActivity.this, EditSearchActivity.class);
			// Goes through the overridden startActivityForResult, which also stamps the request
			// code and mode into the intent.
			startActivityForResult(intent, SearchListActivity.NEW_SEARCH_CREATED);
		} else {
			// A tap on a saved search opens the same context menu as a long press.
			v.showContextMenu();
		}
	}
	
	// Menu additions
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result = true;
		// Handle navigation in the Action Bar
	    if (item.getItemId() == android.R.id.home) 
	    {
	    	NavUtils.navigateUpFromSameTask(this);
	    }    // Erase Search List
		else if (item.getItemId() == DELETE_ALL) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SearchListActivity.this);
			builder.setMessage("Really want to delete all searches?");
			builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					// The adapter is refreshed only when the erase succeeds; on failure a toast is
					// shown and the list is left as it was.
					if (mSearchList.eraseList(getBaseContext(), mMode.getModeName())){
						adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.search_file_error), Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.show();		
		}
		else {
			// Add New search
			if (item.getItemId() == NEW_SEARCH) {
				Intent intent = new Intent(SearchListActivity.this, EditSearchActivity.class);
				startActivityForResult(intent, SearchListActivity.NEW_SEARCH_CREATED);
			} // Help
			else if (item.getItemId() == HELP) {
				showDialog (HELP);
			}
			// Even after handling NEW_SEARCH or HELP, the call falls through to super, and its
			// return value becomes the result.
			result = super.onOptionsItemSelected(item); 
		}
		return result;
	}

	static final private int HELP_DIALOG = 2;
	/**
	 * Create the correct help dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The help text is the common part plus one mode-specific part. Managed dialogs are
		// created once per id, so the text reflects the mode at the time of first creation.
		String help_common = getString(R.string.help_search_common);
		switch (mMode.getMode()) {
		case 0: // Skymap
			help_common += getString(R.string.help_search_skymap);
			break;
		case 1: // Natal chart
			help_common += getString(R.string.help_search_natal);
			break;
		case 2: // Transit
			help_common += getString(R.string.help_search_transit);
			break;
		case 3: // Synastry
			help_common += getString(R.string.help_search_synastry);
			break;
		}
		
		AlertDialog helpDialog = null;
		switch (id) {
		case HELP_DIALOG:
			helpDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.help_title)
			.setMessage(Html.fromHtml(help_common))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// dismissDialog keeps the managed dialog, so later showDialog calls reuse it.
				public void onClick(DialogInterface dialog, int whichButton) {

					/* User clicked OK so close the dialog */
					SearchListActivity.this.dismissDialog(id);
				}
			})
			.create(); 
			break;
		default:
			break;
		}
		return helpDialog;
	}	
	
	/*
	 * Menu items settings
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		String add_text, delete_text;
		if (mMode.isTimed()) {
			add_text = getString(R.string.search_time_new);
			delete_text = getString(R.string.search_time_delete);
		} else {
			add_text = getString(R.string.search_list_new);
			delete_text = getString(R.string.search_list_delete);
		}
		// Add a new search
		MenuItem addMenu = menu.add(Menu.NONE, NEW_SEARCH, 0, add_text).setIcon(android.R.drawable.ic_menu_add);
		MenuItemCompat.setShowAsAction(addMenu, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		// Erase the current search history
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, DELETE_ALL, 1, delete_text)
				.setIcon(android.R.drawable.ic_menu_delete), 
				MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		// Help
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, HELP, 2, getString(R.string.help_title))
				.setIcon(android.R.drawable.ic_menu_help), 
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}	
	
	/**
	 * Set the context menu for the saved searches
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.add(Menu.NONE, SHOW_RESULT, 0, getString(R.string.context_menu_show));
		menu.add(Menu.NONE, MODIFY, 1, getString(R.string.context_menu_modify));
		menu.add(Menu.NONE, DELETE, 2, getString(R.string.context_menu_delete));
	}	

	/*
	 * The context menus to be added here
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
	    // info.position counts the header row, so position 2 maps to list index 1.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // subtract one to take the Add module column into account 
	    int listPosition = info.position - 1;
	    // The header row has no saved search behind it
	    if (listPosition < 0) {
	    	return super.onContextItemSelected(item);
	    }
	    
	    if (item.getItemId() == SHOW_RESULT) {
	    	// build the search result list from the search history
	    	onSelectedSearchListItem(listPosition);
	    }
	    else if (item.getItemId() == MODIFY) {
			// Construct the intent
			// Search Parameters overlay
	    	// Assign it the currently selected item's position
	    	Intent intent = new Intent(SearchListActivity.this, EditSearchActivity.class);
	    	// The list index, not the ListView position, is sent to EditSearchActivity.
	    	intent.putExtra(SEARCH_LIST_ITEM, listPosition);

			startActivityForResult(intent, SearchListActivity.SEARCH_MODIFICATION);
	    }
	    else if (item.getItemId() == DELETE) {
	    	// The removal is persisted through SearchManager before the adapter is refreshed.
	    	mSearchList.remove(listPosition);
	    	SearchManager.getInstance().setSearchList(this, mSearchList);
            adapter.notifyDataSetChanged();    
	    } else {
	    	result = super.onContextItemSelected(item);
	    }
	    return result;
	}

	/**
	 * mCurrentSelectedItem is stored so the ZEVENT_SELECTED result can find the same search again.
	 * A count of -1 only logs, 0 only shows a toast, and only a positive count opens the result
	 * screen.
	 */
	protected void onSelectedSearchListItem(int listPosition) {
		
		mCurrentSelectedItem = listPosition;
    	// check if the search list still contains search results
    	if (mSearchList.size() > 0) {
    		// A result count of -1 marks an invalid search
    		if (mSearchList.get(mCurrentSelectedItem).getSearchResultCount() == -1) {
    			Log.e("SearchListActivity", "error while selecting a search");
    		}
    		// Empty search so no need to do the search
    		else if (mSearchList.get(mCurrentSelectedItem).getSearchResultCount() == 0) {
    			Toast.makeText(this, R.string.search_no_result, Toast.LENGTH_LONG).show();
    		}
    		else {
    			// searchIntent is reused, so the SEARCH_LIST_ITEM extra is overwritten on each
    			// selection.
    			if (mMode.isTimed()) 
    			{
    				// pass the list of zodiac events
    				searchIntent.putExtra(SEARCH_LIST_ITEM, mCurrentSelectedItem);
    				startActivityForResult(searchIntent, ZEVENT_SELECTED);
    			} 
    			else {
    				searchIntent.putExtra(SEARCH_LIST_ITEM, mCurrentSelectedItem);
    				startActivityForResult(searchIntent, NAME_SELECTED);
    			}
    		}
    	}
    	// the search list is not expected to be empty here
    	else {
    		Log.e("SearchListActivity", mSearchList.getMode() + " Search List is not supposed to be empty");
    	}
	}
	
	/**
	 * Every request started from this activity carries "requestCode" and "requestMode" extras, so
	 * the started activity can tell why and in which mode it was opened.
	 */
	@Override
	public void 
	startActivityForResult(Intent intent, int requestCode) {
		
        final String REQUEST_CODE = "requestCode";
        final String REQUEST_MODE = "requestMode";
		intent.putExtra(REQUEST_CODE, requestCode);
		intent.putExtra(REQUEST_MODE, mMode.getMode());
		
		super.startActivityForResult(intent, requestCode);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result reloads the list whatever the request was, because the other activity
		// may still have changed saved searches.
		if (resultCode == RESULT_CANCELED) {
			// rebuild the list to be on the safe side
			buildSearchHistoryList();
		}
		else {
			// in order to rebuild the results list when the search is saved
			switch (requestCode) {
			// Index 0 is treated as the newly created search.
			case SearchListActivity.NEW_SEARCH_CREATED:
				// rebuild the list
				buildSearchHistoryList();
				// reselect the newly created item
				onSelectedSearchListItem(0);
				break;
			case SearchListActivity.SEARCH_MODIFICATION:
				// rebuild the list
				buildSearchHistoryList();
				// reselect the last selected item
				int listPosition = data.getIntExtra("position", 0);
				onSelectedSearchListItem(listPosition);
				break;
			case NAME_SELECTED:
				// same as from the name list activity
				sName = data.getAction();
				ZodiaCompute.Builder builder = ZodiaCompute.Builder.getInstance(mMode.isDualChart());
				cFileManager fileManager = cFileManager.getInstance(getApplicationContext());
		
	           // parse the data for the string
	           builder.clearEntriesList();
	           // The entry list is cleared first, so the shared builder holds only this name when
	           // the service computes.
	           builder.addNameEntry(fileManager.GetNameEntry(sName));
	           
	           // run the computing service now that we have our info 
	           startService(new Intent(this, ZodiaComputeService.class));
	           
	           // The activity closes right after starting the service.
	           finish();
	           break;
			// Relies on mCurrentSelectedItem still holding the index set in
			// onSelectedSearchListItem.
			case ZEVENT_SELECTED:
				// Get the search list according to the selection
				mZodiacEventList = mSearchList.getZodiacEventList(mCurrentSelectedItem);
				// Get the value
				int Row = data.getIntExtra("row",0);
				// Process the event that was selected
				ZodiacEvent zodiacEvent = mZodiacEventList.get(Row);
				// Only "middle", "begin" and "end" set date. Any other value leaves date as it was
				// from an earlier use, or null on the first.
				String loc = data.getStringExtra ("where");
				if (loc.equals("middle"))
					date = zodiacEvent.getMiddleDate();
				else if (loc.equals("begin"))
					date = zodiacEvent.getBeginDate();
				else if (loc.equals("end"))
					date = zodiacEvent.getEndDate();
				// Tell the service to update its output with the new date
				startService(new Intent(this, ZodiaComputeService.class)
	      			  .putExtra(ZodiaComputeService.DATE_EXTRA, date));
				finish();
				break;
			}
		}
	}
	

	/**
	 * Functions used to populate the history of searches
	 */
	private void buildSearchHistoryList() {
		// The list is fetched fresh from SearchManager each time, then the adapter is told to
		// redraw.
		mSearchList = SearchManager.getInstance().getSearchList(this);
		adapter.notifyDataSetChanged();
	}

	
	/**
	 * The adapter that displays the saved searches
	 */
	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Resources res;

	    public EfficientAdapter(Context context) 
	    {
	        mInflater = LayoutInflater.from(context);
	        res = context.getResources();
	    }

	    public int getCount() {
	        // Counts only saved searches; the ListView adds the header row itself.
	        return mSearchList.size();
	    }

	    public Object getItem(int position) {
	        return mSearchList.get(position);
	    }

	    public long getItemId(int position) {
	        // The id is the index in mSearchList, not the ListView position.
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        // A ViewHolder keeps references to children views to avoid unneccessary calls
	        // to findViewById() on each row.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.name_list_item, null);

	            // Creates a ViewHolder and store references to the two children views
	            // we want to bind data to.
	            holder = new ViewHolder();
	            holder.text = (TextView) convertView.findViewById(R.id.text);
	            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

	            convertView.setTag(holder);
	        } else {
	            // Get the ViewHolder back to get fast access to the TextViews.
	            holder = (ViewHolder) convertView.getTag();
	        }
	        // Bind the data efficiently with the holder
        	SearchHistoryEntry entry = mSearchList.get(position);
            holder.text.setText(entry.getSearchDescription());
        	// The icon depends only on the mode, not on the entry.
        	holder.icon.setImageDrawable(mMode.isTimed() ? res.getDrawable(R.drawable.ic_menu_timed) : res.getDrawable(R.drawable.ic_menu_friendslist));
            
	        return convertView;
	    }

	    static class ViewHolder {
	        TextView text;
	        ImageView icon;
	    }
	}	
}
