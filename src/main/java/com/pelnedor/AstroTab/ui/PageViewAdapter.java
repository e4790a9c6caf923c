package com.pelnedor.AstroTab.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelnedor.AstroTab.util.FragmentList;

/**
 * Pager adapter of the main screen. Its pages are the fragments of the FragmentList handed in by
 * PageListFragment, in list order, and each page title is the fragment's "title" argument.
 */
public class PageViewAdapter extends FragmentStatePagerAdapter {
    private SlidingMenuActivity mActivity;
    private FragmentList mFragmentList = new FragmentList();

    public PageViewAdapter(SlidingMenuActivity a) {
        super(a.getSupportFragmentManager());
        mActivity = a;
    }

    /**
     * The list is kept by reference, so later edits of it show at the next refresh. Every page is
     * rebuilt.
     */
    public void setFragmentList(FragmentList fragmentList) {
        mFragmentList = fragmentList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    /**
     * A fresh fragment of the same class and arguments as the list entry. The list keeps its own
     * instances across refreshes, and an instance still attached to the pager cannot be added
     * again.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = mFragmentList.get(position);
        return Fragment.instantiate(mActivity, fragment.getClass().getName(),
                new Bundle(fragment.getArguments()));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentList.get(position).getArguments().getString("title");
    }

    /**
     * POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so a reordered or
     * shortened list is shown as it is.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
