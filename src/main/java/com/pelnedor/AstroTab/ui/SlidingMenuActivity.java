/*
 * Main screen: a pager of pages set between two sliding menus, with a name-list fragment on the
 * left and a page-list fragment on the right, plus a drawer of time controls. Scrolling the pager
 * moves a background view and decides when each side menu may be opened by swiping: fully on the
 * first or last page, only at the edge in landscape, and not at all in portrait. The share action
 * in the options menu uses one intent that buildImageTask fills in the background with a snapshot
 * of the chart view, a subject and a body. setShareIntent starts that task from the options menu
 * and from onRestart, and only when the chart has been computed.
 */
package com.pelnedor.AstroTab.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.cFileManager;
import com.pelnedor.AstroTab.ui.phone.ViewPagerBackground;
import com.pelnedor.AstroTab.ui.widget.SkymapView;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.CustomActionBarActivity;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;
import com.pelnedor.AstroTab.util.UIUtils;

import java.lang.ref.WeakReference;

public class SlidingMenuActivity extends CustomActionBarActivity{

    private SkymapView mChartView;
    /**
     * Held weakly, so every use goes through get() and a null check.
     */
    private WeakReference<ViewPagerBackground> backgroundRef;
    private CustomViewPager mPager;
    private PagerTabStrip mPagerTabStrip;
    private PageViewAdapter mAdapter;
    private SlidingDrawer mDrawer;
    private ImageView mTimeControlDisplay;
    protected cFileManager FM;
    /**
     * Static, so every instance shares it; it is reassigned in each onCreate.
     */
    private static ModeManager mode;
    private Intent mShareIntent;
    private ShareActionProvider mShareActionProvider;
    
    private SlidingMenu mNameList;
    private NameListFragment mNameListFragment;
    
    private SlidingMenu mPageList;
    private PageListFragment mPageListFragment;
    
    /**
     * Find all Layouts, Views, and ViewGroups via their IDs  
     */
    private void findAllViewsById(){
    	/* Layouts and Views */
    	backgroundRef = new WeakReference<ViewPagerBackground>((ViewPagerBackground)findViewById(R.id.ViewPagerBackground));
        // May be null if the layout lacks this view; setShareIntent looks it up again before using
        // it.
        mChartView = (SkymapView) findViewById(R.id.SurfaceView01);
        mPagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        mPager = (CustomViewPager)findViewById(R.id.customViewPager);
        mDrawer = (SlidingDrawer) findViewById(R.id.drawer);
        mTimeControlDisplay = (ImageView)findViewById(R.id.toggleButton1);
    }
    
    /**
     * @return the PageViewAdapter backing the pager
     */
    public PageViewAdapter getAdapter(){
    	return mAdapter;
    }
    
    public SlidingMenu getNameSlidingMenu(){
    	return mNameList;
    }
    
    public SlidingMenu getPageSlidingMenu(){
    	return mPageList;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		/* Find all Views */
		findAllViewsById();
		
		/* Connect to the Global mode and file manager */
		mode = ModeManager.getInstance(getApplicationContext());
		FM = cFileManager.getInstance(getApplicationContext());
		mShareIntent = new Intent(android.content.Intent.ACTION_SEND);
		mShareIntent.setType("text/plain");
		
		/* Set up Left Nav */
		mNameList = new SlidingMenu(this);
		// The left menu starts with swipe opening disabled (TOUCHMODE_NONE below); onPageScrolled
		// turns it on per page.
		mNameList.setMode(SlidingMenu.LEFT);
		mNameList.setShadowDrawable(R.drawable.shadow);
		mNameList.setShadowWidthRes(R.dimen.shadow_width);
		// In portrait the menu is sized by how much of the content stays visible beside it; in
		// landscape it gets a fixed width.
		if(UIUtils.isPortrait(this)){
			mNameList.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		}else{
			mNameList.setBehindWidthRes(R.dimen.slidingmenu_width);
		}
		mNameList.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mNameList.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		mNameList.setFadeDegree(0.35f);
		// setMenu inflates the frame that the fragment transaction below fills, so it has to run
		// before the replace.
		mNameList.setMenu(R.layout.name_list_frame);

		FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
		mNameListFragment = new NameListFragment();
		ft1.replace(R.id.name_list_frame, mNameListFragment);
		ft1.commit();
		
		/* Set up Right Nav */
		mPageList = new SlidingMenu(this);
		mPageList.setMode(SlidingMenu.RIGHT);
		mPageList.setShadowDrawable(R.drawable.shadow);
		mPageList.setShadowWidthRes(R.dimen.shadow_width);
		if(UIUtils.isPortrait(this)){
			mPageList.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		}else{
			mPageList.setBehindWidthRes(R.dimen.slidingmenu_width);
		}
		mPageList.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mPageList.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		mPageList.setFadeDegree(0.35f);
		// Closing the right menu refreshes the page list.
		mPageList.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			
			@Override
			public void onClosed() {
				mPageListFragment.update();				
			}
		});
		mPageList.setMenu(R.layout.page_list_frame);

		FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
		mPageListFragment = new PageListFragment();
		ft2.replace(R.id.page_list_frame, mPageListFragment);
		ft2.commit();
		
		/* Set up Time Controls Drawer */
		mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				// The handle icon follows the drawer state: expand while open, collapse while
				// closed.
				mTimeControlDisplay.setImageResource(R.drawable.ic_media_group_expand);
			}
		});
		mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				mTimeControlDisplay.setImageResource(R.drawable.ic_media_group_collapse);
			}
		});
		
		/* Set up ViewPager and Adapter */
		mAdapter = new PageViewAdapter(this);
		// The adapter receives this activity.
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {}

			// Runs on every scroll frame. The left menu opens by full-screen swipe only on page 0,
			// and the right menu only on the last page. On other pages swiping is limited to the
			// margin in landscape and disabled in portrait. With 5 pages, position 4 gives the
			// right menu full screen, and position 2 in landscape gives both menus margin mode.
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				ViewPagerBackground mBackground = null;		
				if (backgroundRef != null) 
					mBackground = backgroundRef.get(); 
				if (mBackground != null)
					mBackground.setScroll(position, mAdapter.getCount(), positionOffset, positionOffsetPixels);
				if (position == 0) {
					mNameList.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				} else{ 
					if (!UIUtils.isPortrait(getApplicationContext())) {
						mNameList.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);	
					} else {
						mNameList.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
					}
				}
				if (position == mAdapter.getCount()-1) {
					mPageList.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				} else {
					if (!UIUtils.isPortrait(getApplicationContext())) {
						mPageList.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);	
					} else {
						mPageList.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
			
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

    	/* Set up the sharing options */
		MenuItem item = menu.findItem(R.id.menu_share);
		// The provider holds the same intent object whose extras buildImageTask fills in later.
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
    	mShareActionProvider.setShareIntent(mShareIntent);
    	mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source,
					Intent intent) {
				// Invalidating the menu runs onCreateOptionsMenu again, which rebuilds the share
				// intent for the next share.
				supportInvalidateOptionsMenu();
				return false;
			}
		});
    	
    	// When sharing is not allowed, the item is hidden and no chart image is built.
    	if(!AppFeatureHelper.isSharingAllowed(this)){
	    	mShareActionProvider = null;
            item.setVisible(false);
    	} else{ setShareIntent(); }

        return super.onCreateOptionsMenu(menu);
	}
	
	protected void onModeChanged() {
		// The time-control drawer is visible only in timed mode.
		mDrawer.setVisibility(mode.isTimed()?View.VISIBLE:View.GONE);
		mPageListFragment.update();
	}

    @Override
    protected void onRestart() {
    	super.onRestart();
		// Rebuilds the share contents so that a share after returning to the activity uses the
		// current chart.
		setShareIntent();    	
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	mNameList.setSlidingEnabled(true);
		ViewPagerBackground mBackground = null;
		if (backgroundRef != null) mBackground = backgroundRef.get();
		if (mBackground != null) mBackground.refreshBackground();
    	// Refreshes the pager pages and both side lists each time the activity resumes.
    	mAdapter.notifyDataSetChanged();
    	mPager.setEnabled(true);
    	mNameListFragment.update();
    	mPageListFragment.update();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
		// Closing on stop means the drawer is shut when the activity comes back.
		mDrawer.close();
    }
    
	/**
	 * Returns without doing anything if no chart view exists. The image is built only when the
	 * builder for the current mode has computed results; otherwise the intent keeps the extras it
	 * already had.
	 */
	protected void setShareIntent(){
		if (mChartView == null){
			mChartView = (SkymapView) findViewById(R.id.SurfaceView01);
			if (mChartView == null) return;
		}
		ZodiaCompute.Builder zc = ZodiaCompute.Builder.getInstance(mode.isDualChart());
		if(zc.isComputed()){
			View[] param = {mChartView};
		    new buildImageTask().execute(param);	
		}
	}
	
	/*
	 * AsyncTask that builds a Bitmap of the chart and puts it, with subject and body, into the share Intent extras
	 */
	private class buildImageTask extends AsyncTask<View, Void, Bitmap> {
		/**
		 * A copy of the view's drawing cache, taken on the UI thread in onPreExecute.
		 */
		private Bitmap mBitmap;
		private int mKey;
	@Override
		protected void onPreExecute() {
	    	// The cache bitmap belongs to the view and is destroyed in onPostExecute, so a mutable
	    	// copy is kept instead. mBitmap is null when no cache could be built.
	    	mChartView.buildDrawingCache();
			Bitmap cache = mChartView.getDrawingCache();
			mBitmap = (cache == null) ? null : cache.copy(cache.getConfig(), true);
		}

		@Override
		protected Bitmap doInBackground(View... view) {
            // Works on the copy from onPreExecute. Storing it happens off the UI thread, and mKey
            // keeps the handle that onPostExecute needs to get the URI.
            Bitmap bitmap = mBitmap;
			if(bitmap != null){
				mKey = FM.storeBitmap(bitmap, false);
			}
            return bitmap;		
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Subject and text are set even when there is no bitmap; the image stream is attached
			// only when one was stored.
			mShareIntent.putExtra(Intent.EXTRA_SUBJECT, DisplayHelper.getHtmlSubject(getApplicationContext()));
			mShareIntent.putExtra(Intent.EXTRA_TEXT, DisplayHelper.getSpannedBody(getApplicationContext(), bitmap));
			if(bitmap != null){
				mShareIntent.putExtra(android.content.Intent.EXTRA_STREAM, FM.getBitmapUri(mKey));
			}
			// Frees the drawing cache built in onPreExecute.
			mChartView.destroyDrawingCache();
		}
	}

	protected boolean isSlidingMenusShowing() {
		return mNameList.isMenuShowing() || mPageList.isMenuShowing();
	}
	
	protected void closeSlidingMenus() {
		// toggle would open a closed menu, so each menu is toggled only if it is showing, and the
		// closing is animated.
		if (mNameList.isMenuShowing()) mNameList.toggle(true);
		if (mPageList.isMenuShowing()) mPageList.toggle(true);		
	}
	
	protected void showNameSlidingMenu() {
		// If sliding is disabled the menu is not opened; a toast message is shown instead.
		if (mNameList.isSlidingEnabled())
			mNameList.showMenu(true);
		else Toast.makeText(this, getString(R.string.menu_name_list_error), Toast.LENGTH_LONG).show();
	}	

}
