/*
 * Shows the aspect grid as ViewPager pages, one per chart in the current mode, and keeps them in
 * step with the computation service. While started, the activity is bound to ZodiaComputeService
 * and registered through a Messenger. The service's primary or secondary notifications reach
 * IncomingHandler, which calls RefreshFragment. That refresh makes the adapter drop and rebuild
 * every page, because getItemPosition answers POSITION_NONE, but it is skipped while the pager is
 * dragged or settling. Page count and titles come from the shared ModeManager.
 */
package com.pelnedor.AstroTab.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.SlidingDrawer;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.util.AnalyticsUtils;
import com.pelnedor.AstroTab.util.CustomActionBarActivity;
import com.pelnedor.AstroTab.util.ModeManager;

public class AspectGridActivity extends CustomActionBarActivity {
    private PageViewAdapter mAdapter;
    private ViewPager mPager;
    private boolean isScrolling = false;
    /**
     * Service-side Messenger; null until onServiceConnected and again after the service process
     * dies, which onStop checks before sending.
     */
    private Messenger mService;
    /**
     * Result of bindService: true means a bind was made that onStop must pair with unbindService.
     */
    private boolean mBound;
    /**
     * Service notifications arrive through this Messenger; its Handler uses the looper of the
     * thread that constructs the activity, so messages are handled there.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target
    // we
    // publish
    // for
    // clients
    private static ModeManager mode;

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the service
        Intent intent = new Intent(this, ZodiaComputeService.class);
        // Binds on every start and unbinds in onStop, so the connection lives only while the
        // activity is started; BIND_AUTO_CREATE creates the service if it is not running.
        mBound = bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (mBound) {
            // Unregisters before unbinding so the service stops sending to mMessenger; a null
            // mService means the connection never came up or was lost, so there is nothing to
            // unregister.
            if (mService != null) {
                try {
                    // unregister this client
                    Message msg = Message.obtain(null, ZodiaComputeService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // The service has crashed.
                }
            }
            // Clearing mBound here also makes IncomingHandler ignore any notification still
            // queued.
            unbindService(mConnection);
            mBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service. We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mService = new Messenger(service);
            try {
                // register this client
                Message msg = Message.obtain(null, ZodiaComputeService.MSG_REGISTER_CLIENT);
                // replyTo tells the service where to send notifications; without this registration
                // no MSG_NOTIF_* message arrives and the service never triggers a refresh.
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even
                // do anything with it
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_aspect_grid);
        mode = ModeManager.getInstance();
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetInPixel) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is ViewPager's idle state; any other state (dragging or settling) counts
                // as scrolling, so RefreshFragment holds off.
                if (state == 0)
                    isScrolling = false;
                else
                    isScrolling = true;
            }
        });
        
        AnalyticsUtils.getInstance(this).trackPageView("/Aspect grid");

        mAdapter = new PageViewAdapter(this);

        mPager.setAdapter(mAdapter);
        // In dual-chart mode the pager opens on index 1, which AspectGridFragment fills with the
        // transit grid; otherwise it opens on index 0.
        mPager.setCurrentItem(mode.isDualChart() ? 1 : 0, true);

        // Hide the transit data drawer if the mode is not timed.
        final SlidingDrawer lDrawer = (SlidingDrawer) findViewById(R.id.drawer);
        lDrawer.setVisibility(mode.isTimed() ? View.VISIBLE : View.GONE);

        // blur what is behind the window
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // Forces one rebuild at creation; isScrolling is still false at this point.
        RefreshFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity declared for this one rather than simply
                // finishing.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * A refresh requested during a scroll is dropped, not deferred; the next service notification
     * that arrives while the pager is idle brings the pages up to date.
     */
    private void RefreshFragment() {
        if (!isScrolling)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Pager adapter for the Aspect grid pages
     * 
     */
    public static class PageViewAdapter extends FragmentStatePagerAdapter {
        private AspectGridActivity mActivity;

        public PageViewAdapter(AspectGridActivity a) {
            super(a.getSupportFragmentManager());
            this.mActivity = a;
        }

        /**
         * Modes 0 and 1 give one page, mode 2 gives two and mode 3 gives three; any other mode
         * value gives zero pages.
         */
        @Override
        public int getCount() {
            int count = 0;
            switch (mode.getMode()) {
                case 0:
                case 1:
                    count = 1;
                    break;
                case 2:
                    count = 2;
                    break;
                case 3:
                    count = 3;
                    break;
            }
            return count;
        }

        /**
         * The title is read by position from a string array chosen by mode: asptran1 for mode 0,
         * asptran2 for modes 1 and 2, asptran3 for mode 3. Each array needs at least getCount()
         * entries for its mode, and any other mode gets an empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Resources r = mActivity.getResources();
            String title = "";
            switch (mode.getMode()) {
                case 0:
                    title = r.getStringArray(R.array.asptran1)[position];
                    break;
                case 1:
                case 2:
                    title = r.getStringArray(R.array.asptran2)[position];
                    break;
                case 3:
                    title = r.getStringArray(R.array.asptran3)[position];
                    break;
            }
            return title;
        }

        @Override
        public int getItemPosition(Object object) {
            // Enable the fragments to be re-instantiated when displayed
            return PageViewAdapter.POSITION_NONE;
        }

        /**
         * The page index is passed straight to the fragment, which chooses the grid type from it.
         */
        @Override
        public Fragment getItem(int index) {
            return AspectGridFragment.newInstance(index);
        }

    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // refresh requests from the service
                case ZodiaComputeService.MSG_NOTIF_PRIMARY:
                case ZodiaComputeService.MSG_NOTIF_SECONDARY:
                    // Messages handled after onStop has cleared mBound are ignored.
                    if (mBound) {
                        RefreshFragment();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
