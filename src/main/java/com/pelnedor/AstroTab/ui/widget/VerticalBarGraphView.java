/*
 * Shows one bar per planet in a given list, each filled in proportion to the planet's power
 * relative to the strongest planet in that list. initGraph stores the list, picks the title by
 * primary or secondary list and by mode, and adds one BarItem per planet. update recomputes
 * mMaxPower, which the inner BarItems read, and then refreshes each bar, so initGraph must come
 * before update.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.util.Iterator;

/**
 * {@code BarItem} is a {@link LinearLayout} for Dash Board object power information (max dominant is displayed to a max width)
 */
public class VerticalBarGraphView extends LinearLayout {

	private TextView mBarGraphTitle;
	private LinearLayout mBarGraphContent;
	private PlanetList mPlanetList;
	private int mMaxPower;


	public VerticalBarGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.bar_graph_view, this, false);
		addView(view);
	}

	public void initGraph(PlanetList planetList) {
		// Kept by reference; update reads the planets' powers as they are at that time.
		mPlanetList = planetList;

		mBarGraphTitle = (TextView) findViewById(R.id.barGraphTitle);
		int index = ModeManager.getInstance().getMode();
		if (!planetList.isSecondary()){
			mBarGraphTitle.setText(getResources().getStringArray(R.array.primary_planetary_dominants)[index]);
		}else {
			mBarGraphTitle.setText(getResources().getStringArray(R.array.secondary_planetary_dominants)[index]);
		}
		mBarGraphContent = (LinearLayout) findViewById(R.id.barGraphContent);
		Iterator<Planet> iterator = mPlanetList.iterator();
		while(iterator.hasNext()) {
			BarItem item = new BarItem(getContext());
			item.setObject(iterator.next());
			// Each call adds more items without removing those from an earlier call.
			mBarGraphContent.addView(item, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void update() {
		if(mPlanetList != null) {
			// Reset so the maximum comes from this pass only. If no power is above 0, the bars are
			// not touched, which avoids dividing by zero in BarItem.update, and they keep their
			// old progress.
			mMaxPower = 0;
			Iterator<Planet> iterator = mPlanetList.iterator();
			while(iterator.hasNext()) {
				mMaxPower = Math.max(mMaxPower, iterator.next().getPower());
			}

			if(mMaxPower > 0) {
				for (int i = 0; i < mBarGraphContent.getChildCount(); i++) {
					if (mBarGraphContent.getChildAt(i) instanceof BarItem) {
						BarItem item = (BarItem) mBarGraphContent.getChildAt(i);
						item.update();
					}
				}
			}
		}
	}

	/**
	 * One planet's icon and progress bar; it reads the outer view's mMaxPower, so it must be
	 * updated only after that value is computed.
	 */
	class BarItem extends LinearLayout{

		private Planet mPlanet;

		public BarItem(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.bar_item_view, this, false);
			addView(view);
		}

		public void setObject(Planet planet) {
			mPlanet = planet;
			ImageView planetIcon = (ImageView)findViewById(R.id.imageView);
			planetIcon.setImageBitmap(DisplayHelper.getPlanetDrawable(getContext(), mPlanet));
		}
		
		public void update() {
			final ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar);
			// Multiplying before dividing keeps integer precision; e.g. power 30, max 120 and a
			// bar maximum of 100 give 25.
			final int progressValue = (mPlanet.getPower()*bar.getMax())/mMaxPower;
			// The progress is set through the bar's message queue rather than directly.
			bar.post(new Runnable() {
				@Override
				public void run() {
                bar.setProgress(progressValue);
			}
		});
		}
	}
}
