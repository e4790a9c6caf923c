/*
 * Shows a swipeable pager of detail pages for planets, signs, houses or aspects, chosen by the
 * starting intent's action string. onCreate reads the title, the secondary flag and the start
 * index from extras, then builds PageViewAdapter, whose constructor loads only the list that
 * action needs. getCount, getItem and getPageTitle repeat the same action test, so they agree on
 * which list backs the pages. onResume asks the adapter to rebuild its pages when the pager's
 * child count differs from the adapter's count.
 */
package com.pelnedor.AstroTab.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.WindowManager;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.AspectList;
import com.pelnedor.AstroTab.Script.House;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.ui.tablet.AspectDetailFragment;
import com.pelnedor.AstroTab.ui.tablet.HouseDetailFragment;
import com.pelnedor.AstroTab.ui.tablet.PlanetDetailFragment;
import com.pelnedor.AstroTab.ui.tablet.SignDetailFragment;
import com.pelnedor.AstroTab.util.AnalyticsUtils;
import com.pelnedor.AstroTab.util.CustomActionBarActivity;

import java.util.ArrayList;

public class DetailPagerActivity extends CustomActionBarActivity {

    public final static String PLANET_VIEW = "DetailPagerActivity.PLANET";
    public final static String SIGN_VIEW = "DetailPagerActivity.SIGN";
    public final static String HOUSE_VIEW = "DetailPagerActivity.HOUSE";
    public final static String ASPECT_VIEW = "DetailPagerActivity.ASPECT";

    /**
     * Inner class so it can read the activity's intent and isSecondary; it must be created after
     * onCreate sets isSecondary, because the constructor already uses it.
     */
    public class PageViewAdapter extends FragmentStatePagerAdapter {

        private PlanetList mPlanetList;
        private ArrayList<Sign> mSignList;
        private ArrayList<House> mHouseList;
        private AspectList mAspectList;

        public PageViewAdapter(FragmentManager fm) {
            super(fm);
            if (PLANET_VIEW.equals(getIntent().getAction())) {
                mPlanetList = ZodiaCompute.Builder.getInstance(isSecondary).getComputedPlanets(true);
            } else if (SIGN_VIEW.equals(getIntent().getAction())) {
                mSignList = Sign.getSignsArray(getApplicationContext());
            } else if (HOUSE_VIEW.equals(getIntent().getAction())) {
                mHouseList = ZodiaCompute.Builder.getInstance(isSecondary).getComputedHouses();
            } else if (ASPECT_VIEW.equals(getIntent().getAction())) {
                // Primary charts page through natal aspects and secondary charts through transit
                // aspects; the adapter keeps the clone that clone() returns.
                if (!isSecondary) {
                    mAspectList = ZodiaCompute.Builder.getInstance(false).getComputedNatalAspects().clone();
                } else {
                    mAspectList = ZodiaCompute.Builder.getInstance(true).getComputedTransitAspects().clone();
                }
            }
        }

        @Override
        public int getCount() {
            // The initial 12 is always replaced: planets and aspects use their list size, signs
            // and houses a fixed 12, and an unrecognised action yields 0 pages.
            int count = 12;
            if (PLANET_VIEW.equals(getIntent().getAction())) {
                count = mPlanetList.size();
            } else if (SIGN_VIEW.equals(getIntent().getAction()) || HOUSE_VIEW.equals(getIntent().getAction())) {
                count = 12;
            } else if (ASPECT_VIEW.equals(getIntent().getAction())) {
                count = mAspectList.size();
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            if (PLANET_VIEW.equals(getIntent().getAction())) {
                // Planet, sign and house pages are identified by position alone, while aspect
                // pages receive the aspect object itself.
                return PlanetDetailFragment.newInstance(position, isSecondary, 0);
            } else if (SIGN_VIEW.equals(getIntent().getAction())) {
                return SignDetailFragment.newInstance(position, isSecondary, 0);
            } else if (HOUSE_VIEW.equals(getIntent().getAction())) {
                return HouseDetailFragment.newInstance(position, isSecondary, 0);
            } else if (ASPECT_VIEW.equals(getIntent().getAction())) {
                return AspectDetailFragment.newInstance(mAspectList.get(position), isSecondary, 0);
            }
            // Reached only for an unrecognised action, for which getCount returns 0.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and recreate every page instead of
            // keeping the existing fragments.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (PLANET_VIEW.equals(getIntent().getAction())) {
                return mPlanetList.get(position).getName();
            } else if (SIGN_VIEW.equals(getIntent().getAction())) {
                return getString(R.string.sign_title, mSignList.get(position).getName());
            } else if (HOUSE_VIEW.equals(getIntent().getAction())) {
                return mHouseList.get(position).getName();
            } else if (ASPECT_VIEW.equals(getIntent().getAction())) {
                return mAspectList.get(position).getName();
            }
            return "";
        }
    }

    /**
     * The adapter that provides a detail fragment for each page.
     */
    private PageViewAdapter mAdapter;

    /**
     * The pager that will host the section contents.
     */
    private DetailViewPager mPager;
    private boolean isSecondary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_planet_detail);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getIntent().getStringExtra("title"));

        // Must be read before the adapter is constructed below, since its constructor picks the
        // chart instance from this flag.
        isSecondary = getIntent().getBooleanExtra("secondary", false);

        if (isSecondary) {
            AnalyticsUtils.getInstance(this).trackPageView("/PlanetDetail/Outer");
        } else {
            AnalyticsUtils.getInstance(this).trackPageView("/PlanetDetail/Inner");
        }

        // Create the adapter that will return a fragment for each of the
        // primary sections.
        mAdapter = new PageViewAdapter(getSupportFragmentManager());

        mPager = (DetailViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Opens on the page given by the index extra, default 0, without the scroll animation.
        mPager.setCurrentItem(getIntent().getIntExtra("index", 0), false);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On a mismatch between the pager's child view count and the adapter count,
        // notifyDataSetChanged triggers a full rebuild, which with POSITION_NONE recreates all
        // pages.
        if (mPager.getChildCount() != mAdapter.getCount()) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
