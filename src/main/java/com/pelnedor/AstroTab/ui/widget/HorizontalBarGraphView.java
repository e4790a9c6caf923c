/*
 * A titled vertical bar chart with one progress bar per Sign, for sign ids 12 through 20.
 * initGraph must run first: it stores the PlanetList, sets the title and builds one BarItem per
 * Sign. Each call to update recomputes every sign's power from that list and scales each bar
 * against the largest power. BarItems read the shared mMaxPower field, which update sets before it
 * refreshes any bar.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.util.ModeManager;

import java.util.ArrayList;

public class HorizontalBarGraphView extends LinearLayout {

    private TextView mBarGraphTitle;
    private LinearLayout mBarGraphContent;

    private PlanetList mPlanetList;
    /**
     * Largest power in the last update; bars are drawn relative to it, so the strongest sign fills
     * its bar.
     */
    private int mMaxPower;
    private ArrayList<Sign> signTypes = new ArrayList<Sign>();

    class BarItem extends LinearLayout {
        private Sign mSign;

        public BarItem(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addView(inflater.inflate(R.layout.bar_item_horizontal_view, this, false));
        }

        public void setObject(Sign sign) {
            mSign = sign;

            TextView name = (TextView) findViewById(R.id.textView);
            name.setText(getResources().getString(R.string.sign_title, sign.getName()));
        }

        /**
         * Scales this sign's power to the bar's range with integer division. For example, max 100,
         * power 3 and mMaxPower 6 give 50, while power 1 of 3 gives 33. Posting defers setProgress
         * to the bar's message queue.
         */
        public void update() {
            final ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
            final int progressValue = (bar.getMax() * mSign.getPower()) / mMaxPower;

            bar.post(new Runnable() {
                @Override
                public void run() {
                    bar.setProgress(progressValue);
                }
            });
        }
    }

    public HorizontalBarGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.bar_graph_view, this, false));
    }

    /**
     * Initialize the graph, view binding and other PlanetList specific information
     */
    public void initGraph(PlanetList planetList) {
        mPlanetList = planetList;

        mBarGraphTitle = (TextView) findViewById(R.id.barGraphTitle);
        final int modeIndex = ModeManager.getInstance().getMode();

        // Secondary lists keep the title from the layout; primary ones get the entry for the
        // current mode index.
        if (!planetList.isSecondary())
            mBarGraphTitle.setText(getResources().getStringArray(R.array.primary_zodiac_dominants)[modeIndex]);

        // Inclusive loop, so nine Sign objects for ids 12 to 20, in that order.
        for (int i=12; i<=20; ++i) {
            signTypes.add(new Sign(getContext(), i, false));
        }

        mBarGraphContent = (LinearLayout) findViewById(R.id.barGraphContent);
        mBarGraphContent.setOrientation(VERTICAL);

        for (Sign sign : signTypes) {
            BarItem item = new BarItem(getContext());
            item.setObject(sign);

            mBarGraphContent.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Does nothing until initGraph has supplied a PlanetList.
     */
    public void update() {
        if (mPlanetList == null)
            return;
        mMaxPower = 0;

        for (Sign sign : signTypes) {
            sign.setPower(mPlanetList);
            mMaxPower = Math.max(mMaxPower, sign.getPower());
        }

        // With every power at zero the bars are left as they were, which avoids dividing by zero
        // in BarItem.update.
        if (mMaxPower > 0) {
            for (int i=0; i< mBarGraphContent.getChildCount(); ++i) {
                // Other children of the content layout are skipped; only BarItems are refreshed.
                if (mBarGraphContent.getChildAt(i) instanceof BarItem) {
                    BarItem item = (BarItem) mBarGraphContent.getChildAt(i);
                    item.update();
                }
            }
        }
    }
}
