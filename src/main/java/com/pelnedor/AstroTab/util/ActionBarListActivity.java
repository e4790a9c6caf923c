package com.pelnedor.AstroTab.util;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * An ActionBarActivity whose content is a single ListView, as a ListActivity with an action bar.
 * Subclasses add header views through getListView() and receive taps in onListItemClick.
 */
public class ActionBarListActivity extends ActionBarActivity {

	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = new ListView(this);
		mListView.setId(android.R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick((ListView) parent, view, position, id);
			}
		});
		setContentView(mListView);
	}

	public ListView getListView() {
		return mListView;
	}

	public void setListAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	/**
	 * The position counts header views, as the ListView reports it. This default does nothing.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
