/*
 * Screen for defining a composite planet: a name, a picture chosen from a grid, and one or two
 * condition editors selected by the launching intent's action. Ok runs buildCompositePlanet, which
 * checks the name and picture, creates a Planet with an id from the shared planet list, and lets
 * each condition view write its condition into it. The result is sent as the "planet" extra of a
 * local ACTION_COMPLETE broadcast and the activity finishes. Cancel finishes without sending
 * anything. The picture grid lists the extra drawables the planet list offers and highlights the
 * one held in mPlanetDrawableId.
 */
package com.pelnedor.AstroTab.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.ui.widget.EditCompositeConditionView;
import com.pelnedor.AstroTab.ui.widget.ExpandableHeightGridView;
import com.pelnedor.AstroTab.ui.widget.PlanetPreference;
import com.pelnedor.AstroTab.util.AnalyticsUtils;
import com.pelnedor.AstroTab.util.UIUtils;

public class EditCompositeActivity extends FragmentActivity {

    /**
     * Action of the local broadcast that carries the finished planet to receivers in this process.
     */
    public final static String ACTION_COMPLETE = "com.pelnedor.AstroTab.ui.EditCompositeActivity.action.COMPLETE";
    /**
     * Intent actions choosing the form: ACTION_SIMPLE for one condition editor,
     * ACTION_CONDITONNAL_2 for two.
     */
    public final static String ACTION_SIMPLE = "cond_1";
    public final static String ACTION_CONDITONNAL_2 = "cond_2";
    /**
     * Boolean intent extra, false when absent; it is passed to the new Planet, to its id
     * allocation and to each condition view.
     */
    public static final String SECONDARY = "secondary";

    private EditText mCompositeNameEdit;
    private ExpandableHeightGridView mCompositeImageGrid;
    private LinearLayout mConditionGroup;
    private Button mOk;
    private Button mCancel;

    private boolean mIsSecondary;
    private PlanetList mPlanetList;
    private ImageAdapter gridAdapter;
    /**
     * Resource name of the chosen picture; null until the user taps one, and buildCompositePlanet
     * refuses to build while it is null.
     */
    private String mPlanetDrawableId;

    private Planet mCompositePlanet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.composite_edit_view);
        // Must run before anything below uses the view fields.
        findAllViewsById();
        AnalyticsUtils.getInstance(this).trackPageView("/EditComposite");

        // get the mIsSecondary parameter
        mIsSecondary = getIntent().getBooleanExtra(SECONDARY, false);

        // Get the planetlist applying this composite calculation: the one the planet preference
        // edits, which holds the composites already added there.
        mPlanetList = PlanetPreference.getPlanetList();

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

        // Create the condition view group
        // one condition
        if (getIntent().getAction().equals(ACTION_SIMPLE)) {
            // The third argument is the condition's index: 0 for the single-condition form, and 1
            // and 2 for the two conditions of the paired form. Any other action leaves the group
            // empty, so Ok then builds a planet with no conditions.
            EditCompositeConditionView ecv = new EditCompositeConditionView(
                    EditCompositeActivity.this, mIsSecondary, 0);
            ecv.setScrollView(scrollView);
            mConditionGroup.addView(ecv);
        }
        // two conditions
        else if (getIntent().getAction().equals(ACTION_CONDITONNAL_2)) {
            EditCompositeConditionView ecv = new EditCompositeConditionView(
                    EditCompositeActivity.this, mIsSecondary, 1);
            ecv.setScrollView(scrollView);
            mConditionGroup.addView(ecv);

            EditCompositeConditionView ecv2 = new EditCompositeConditionView(
                    EditCompositeActivity.this, mIsSecondary, 2);
            ecv2.setScrollView(scrollView);
            mConditionGroup.addView(ecv2);
        }

        // Create the planet drawable picker
        gridAdapter = new ImageAdapter(this);
        mCompositeImageGrid.setAdapter(gridAdapter);
        mCompositeImageGrid.setExpanded(true);
        mCompositeImageGrid
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @TargetApi(11)
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {
                        // On Honeycomb and later the grid's checked state marks the choice; on
                        // older versions the adapter is redrawn so getView's background highlight
                        // follows mPlanetDrawableId, which is set below before the redraw runs.
                        if (UIUtils.isHoneycomb())
                            mCompositeImageGrid.setItemChecked(position, true);
                        else
                            gridAdapter.notifyDataSetChanged();
                        v.setSelected(true);
                        // The stored value is the drawable's resource name, the same string the
                        // adapter lists, later passed to setDrawableName.
                        mPlanetDrawableId = (String) gridAdapter
                                .getItem(position);
                    }
                });

        // Create the Ok button
        mOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // collect all the parameters
                if (buildCompositePlanet()) {
                    // return the object to the parent
                    Intent intent = new Intent(ACTION_COMPLETE);
                    // The planet travels as an intent extra, so Planet must be Parcelable or
                    // Serializable; LocalBroadcastManager delivers only within this app's process,
                    // and finish runs only after a successful build.
                    intent.putExtra("planet", mCompositePlanet);
                    LocalBroadcastManager.getInstance(
                            EditCompositeActivity.this).sendBroadcast(intent);
                    // end this acitivity
                    finish();
                }
            }
        });
        // Create the Cancel button
        mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // just end this activity without any impact
                finish();

            }
        });

    }

    /**
     * Returns true only when the name is non-empty, a picture is chosen and setId succeeds; on
     * true, mCompositePlanet holds the finished planet. The checks run in order and stop at the
     * first failure, each with its own toast.
     */
    protected boolean buildCompositePlanet() {
        boolean ret = false;
        // any composite planet should have a label.
        if (mCompositeNameEdit.getText().toString().equals("")) {
            // Only the empty string is refused; a name made of blanks passes.
            Toast toast = Toast.makeText(getApplicationContext(),
                    "enter a name for the new planet", Toast.LENGTH_LONG);
            toast.show();
        } else
            // any composite planet should have a picture.
            if (mPlanetDrawableId == null) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "select a picture for the new planet",
                        Toast.LENGTH_LONG);
                toast.show();
            } else {
                // create a planet for the composite
                mCompositePlanet = new Planet(mIsSecondary);
                // this planet id is the next available
                if (mCompositePlanet.setId(mPlanetList, mIsSecondary)) {
                    // store in this new object the attributes initialized in
                    // this activity.
                    mCompositePlanet
                            .setName(mCompositeNameEdit.getText().toString());
                    mCompositePlanet.setDrawableName(mPlanetDrawableId);
                    // fill the tree of conditions
                    EditCompositeConditionView ecv;
                    // Conditions are written in the order the views were added: index 0 alone, or
                    // 1 then 2.
                    for (int ix = 0; ix < mConditionGroup.getChildCount(); ix++) {
                        ecv = (EditCompositeConditionView) mConditionGroup
                                .getChildAt(ix);
                        ecv.setCondition(mCompositePlanet);
                    }
                    // Reached only when setId succeeds; otherwise ret stays false, no toast is
                    // shown and the new planet is left without a name or conditions.
                    ret = true;
                }
            }
        return ret;
    }

    /**
     * Its names are read once, at construction, from mPlanetList, which onCreate sets before
     * creating this adapter.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private String[] mThumbIds;

        public ImageAdapter(Context c) {
            mContext = c;
            mThumbIds = mPlanetList.getAvailableExtraDrawable();
        }

        public int getCount() {
            return mThumbIds.length;
        }

        public Object getItem(int position) {
            return mThumbIds[position];
        }

        /**
         * Every id is 0; items are identified by position, not by id.
         */
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled views keep their size, scale type and padding, so only new views are set
            // up.
            if (convertView == null) { // if it's not recycled, initialize some
                // attributes
                imageView = new ImageView(mContext);
                int pictSize = (int) getResources().getDimension(
                        R.dimen.sign_image_size);
                imageView.setLayoutParams(new AbsListView.LayoutParams(pictSize,
                        pictSize));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }
            // The name is resolved to a drawable id each time the view is bound; a name with no
            // matching drawable gives 0.
            int resID = getResources().getIdentifier(mThumbIds[position],
                    "drawable", getPackageName());

            imageView.setImageBitmap(BitmapFactory.decodeResource(
                    getResources(), resID));
            // The highlight is recomputed from mPlanetDrawableId on every bind, so a recycled view
            // never keeps a stale one; unselected views have their background cleared with
            // resource 0.
            boolean selected = mThumbIds[position].equals(mPlanetDrawableId);
            imageView.setSelected(selected);
            if (selected)
                imageView
                        .setBackgroundColor(getResources().getColor(
                                R.color.divider));
            else
                imageView.setBackgroundResource(0);
            return imageView;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    private void findAllViewsById() {
        mCompositeNameEdit = (EditText) findViewById(R.id.CompositeName);
        mCompositeImageGrid = (ExpandableHeightGridView) findViewById(R.id.CompositeImageGrid);
        mConditionGroup = (LinearLayout) findViewById(R.id.ConditionGroup);
        mOk = (Button) findViewById(R.id.Ok);
        mCancel = (Button) findViewById(R.id.Cancel);
    }

}
