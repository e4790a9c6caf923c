/*
 * Shows an explanatory text chosen by the "SearchType" extra: 0 and 1 each select their own text
 * with tappable links, and any other value, including the default -1 when the extra is absent,
 * only logs an error.
 */
package com.pelnedor.AstroTab.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;

public class FreeDisplayActivity extends FragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_view);

		int lSearchType = getIntent().getIntExtra("SearchType", -1);
		TextView free = (TextView) findViewById(R.id.free_search_text);

		// 0 and 1 match the PLANET_SEARCH and HOUSE_SEARCH values EditSearchActivity sends.
		if (lSearchType == 0) {
			free.setText(R.string.free_search_chart_text);
			free.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (lSearchType == 1) {
			free.setText(R.string.free_search_event_text);
			free.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			Log.e("freeDisplay", "unknown search type");
		}
	}
}
