/*
 * Shows the chart in a SkymapView with a header and footers whose text depends on the current
 * mode. Between onStart and onStop the fragment binds to ZodiaComputeService and registers
 * mMessenger; while bound, either chart-computed notification calls refreshFragment, and onResume
 * calls it too. A long press mirrors the chart view's zoom mode in an indicator and, while zoomed,
 * turns off MainActivity's view pager and both sliding menus. The popup button opens a menu that
 * writes horizon and house preferences or opens help.
 */
package com.pelnedor.AstroTab.ui.phone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.ui.HelpDialogFragment;
import com.pelnedor.AstroTab.ui.MainActivity;
import com.pelnedor.AstroTab.ui.widget.SkymapView;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;
import com.pelnedor.AstroTab.util.UIUtils;

import java.lang.ref.WeakReference;

public class SkyMapFragment extends Fragment implements PopupMenu.OnMenuItemClickListener
{
	public static final String TAG = SkyMapFragment.class.getSimpleName();
    private Intent intentZodiaComputeService;
	   
	private SkymapView mChartView;
	
	private TextView mNameDesc;
	private TextView mPrimaryDetailNativeDesc;
	private TextView mSecondaryDetailNativeDesc;
	private ViewFlipper textFlipper;
	
	private FrameLayout mZoomIndicator;
	
	private ImageButton mChartPopupButton;
	
	/**
	 * Zoom mode as last read from the chart view on a long press; only the long-click listener
	 * uses it.
	 */
	private boolean viewEditMode = false;

    // Flag indicating whether we have called bind on the service
    boolean mBound;
    // Messenger for communicating with the service
    private Messenger mService = null;
 
    /**
     * Sent as replyTo so the service can reach this fragment; the WeakReference in the handler
     * keeps a queued message from holding a destroyed fragment in memory.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    
    /**
     * Both notification kinds lead to the same refresh, because the footers can show primary and
     * secondary data together; messages that arrive after onStop has cleared mBound are dropped.
     */
    static class IncomingHandler extends Handler {
        private WeakReference<SkyMapFragment> mFrag;

        IncomingHandler(SkyMapFragment aFragment) {
            mFrag = new WeakReference<SkyMapFragment>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
	        if (mFrag != null)
	        {
	        	SkyMapFragment theFrag  = mFrag.get();
	        	if ( theFrag != null)
	        	{
		        	switch (msg.what) 
		        	{
		                case ZodiaComputeService.MSG_NOTIF_PRIMARY: // Primary Chart Computed
		                case ZodiaComputeService.MSG_NOTIF_SECONDARY: // Secondary Chart Computed
		                	if ( theFrag.mBound ) 
		                		theFrag.refreshFragment(); 
		                   break;
		                default:
		                   super.handleMessage(msg);
		        	}
	        	}
	        }
        }
    }

    /**
     * Registers mMessenger as soon as the service Messenger exists; a disconnect only clears
     * mService and leaves mBound for onStop to reset.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
        {
            mService = new Messenger(service);
 
            try 
            {
                // register this client with the service
                Message msg = Message.obtain(null, ZodiaComputeService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } 
            catch (RemoteException e) 
            {
                // In this case the service has crashed before we could even do anything with it
            }			
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	}; 
	
    /**
     * Set in onCreateView; the popup menu and its click handler read and write through it, so they
     * need the view to have been created.
     */
    private cPrefsManager pref;	 
    
	@Override 
	public void onAttach(Activity activity) {   		
		super.onAttach(activity);

		// Built once per attach and reused by every bind in onStart.
		intentZodiaComputeService = new Intent(activity, ZodiaComputeService.class);
	}
	
    /**
     * mBound records whether bindService succeeded, and onStop unbinds only in that case.
     */
    @Override
    public void onStart() 
    {
        super.onStart();
        
        // Bind to the service
        mBound = getActivity().bindService(intentZodiaComputeService, mConnection, Context.BIND_AUTO_CREATE);
    }
    
	   @Override
	    public void onStop() 
	    {
	        super.onStop();
	        
	        // Unbind from the service
	        if (mBound) 
	        {
	        	// mService stays null until onServiceConnected runs, so a quick start and stop
	        	// unbinds without sending the unregister message.
	        	if (mService != null)
	        	{
	        		// if service is started, send a msg to unregister ourself
		            try 
		            {
		                Message msg = Message.obtain(null, ZodiaComputeService.MSG_UNREGISTER_CLIENT);
		                msg.replyTo = mMessenger;
		                mService.send(msg);
		            } 
		            catch (RemoteException e) 
		            {
		                // There is nothing special we need to do if the service has crashed.
		            }    	    
	        	}
		        
	            // Detach our existing connection.
	            getActivity().unbindService(mConnection);
	            mBound = false;
	        }
	    }	
	   
    /**
     * The title is added only in portrait, taken from R.array.Skymap_view_title at the current
     * mode with negatives clamped to 0; in landscape the arguments hold only TAG.
     */
    public static SkyMapFragment newInstance(Context context) {
    	SkyMapFragment f = new SkyMapFragment();
    	 
		Bundle args = new Bundle();	    		    		
        // place title parameter if the phone is in Portrait orientation.            
		if ( UIUtils.isPortrait(context) ) {
			int mode = ModeManager.getInstance().getMode();
			String[] stringArray = context.getResources().getStringArray(R.array.Skymap_view_title);
			if (mode < 0) {
				mode = 0;
			}

			args.putString("title", stringArray[mode]);
		}		
		
		 args.putString("TAG", TAG);
		 
 	     f.setArguments(args);
		 
		return f;
	}
	   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.native_chart_view, container, false);
	
	    findAllViewsById(root);
	    
	    pref = cPrefsManager.getInstance(getActivity());

		// only flip the header text on larger screens for the non-pro version
	    if ( UIUtils.hasSmallScreen(getActivity()) || ((getActivity().getPackageName()).contains("pro"))) {
            textFlipper.setVisibility(View.GONE);
        }
	    else {
			textFlipper.startFlipping();
			textFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in));
			textFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_out));
			textFlipper.setVisibility(View.VISIBLE);
	    }
	                 
		mChartView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// If zoom mode is not allowed the listener returns false and leaves the long press
				// unconsumed.
				if (AppFeatureHelper.isZomModeAllowed(getActivity())) {
					SkymapView skyMap = (SkymapView) view;
					// The listener does not change zoom mode itself; it reads SkymapView's state
					// and mirrors it in the indicator, the pager and the menus.
					viewEditMode = skyMap.getZoomMode();

					if (viewEditMode) {
						mZoomIndicator.setVisibility(View.VISIBLE);
					} else {
						mZoomIndicator.setVisibility(View.INVISIBLE);
					}

					// disable paging and the sliding menus while in zoom mode.
					ViewPager lPagerPort = (ViewPager) getActivity().findViewById(R.id.customViewPager);
					lPagerPort.setEnabled(!viewEditMode);

					SlidingMenu nameMenu = ((MainActivity) getActivity()).getNameSlidingMenu();
					SlidingMenu pageMenu = ((MainActivity) getActivity()).getPageSlidingMenu();

					nameMenu.setSlidingEnabled(!viewEditMode);
					pageMenu.setSlidingEnabled(!viewEditMode);

					return true;
				} else {
					return false;
				}
			}
		});
		
		mChartPopupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupMenu(v);
			}
		});

	    return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on every resume, since notifications are ignored while the fragment is
		// stopped.
		refreshFragment();
	}

	private void findAllViewsById(View root) {
		mNameDesc = (TextView)root.findViewById(R.id.NameDesc);
		textFlipper = (ViewFlipper) root.findViewById(R.id.text_flipper);
	    mPrimaryDetailNativeDesc = (TextView)root.findViewById(R.id.PrimaryNameDetailDesc);
	    mSecondaryDetailNativeDesc = (TextView)root.findViewById(R.id.SecondaryNameDetailDesc); 
	    mChartView = (SkymapView)root.findViewById(R.id.SurfaceView01);
        mZoomIndicator = (FrameLayout)root.findViewById(R.id.zoomIndicator);
        mChartPopupButton = (ImageButton)root.findViewById(R.id.chartPopupButton);
	}
 
	/**
	 * Titles are chosen each time the menu opens, from the current preferences: a value of 1 shows
	 * the secondary wording, and any other value shows the primary wording.
	 */
	private void showPopupMenu(final View view) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), view);
		popupMenu.getMenuInflater().inflate(R.menu.chart_popup_menu, popupMenu.getMenu());

		MenuItem item_1 = popupMenu.getMenu().findItem(R.id.popup_menu_horizon);
		MenuItem item_2 = popupMenu.getMenu().findItem(R.id.popup_menu_house);
		
		if ( pref.getHorizonAlignment() == 1 ) {
			item_1.setTitle(R.string.menu_horizon_secondary);
		}
		else {
			item_1.setTitle(R.string.menu_horizon_primary);
		}
		
		if ( pref.getHouseDisplay() == 1 ) {
			item_2.setTitle(R.string.menu_house_secondary);
		}	
		else {
			item_2.setTitle(R.string.menu_house_primary);
		}

		popupMenu.setOnMenuItemClickListener(this);
		popupMenu.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean menuItemSelected = true;
		
		 if ( item.getItemId() == R.id.popup_menu_horizon ) {
		        if ( pref.getHorizonAlignment() == 1 ) {
					pref.SetPreference( "horizon", "secondary" );
				}
				else {
					pref.SetPreference("horizon", "primary");
				}
					
				mChartView.invalidate();		
		 }			
		 else if ( item.getItemId() == R.id.popup_menu_house ) {			
				if (pref.getHouseDisplay() == 1) {
					pref.SetPreference("house_display_2", "secondary");
				} else {
					pref.SetPreference("house_display_2", "primary");
				}
				
				mChartView.invalidate();			
		 }		 
		 else if ( item.getItemId() == R.id.popup_menu_help ) {
			 HelpDialogFragment helpDialog = HelpDialogFragment.newInstance(4);
			 helpDialog.show(getFragmentManager(), "chart_view");
		 }
		 else {
			menuItemSelected = false;
		 }

		return menuItemSelected;
	}

    /**
     * Does nothing unless the fragment is added, because notifications and calls may arrive when
     * it has no activity. The header is always reset, while the footers follow the mode: modes 0
     * and 1 show only the primary footer, 2 hides both, 3 shows both, and any other mode leaves
     * them as they were.
     */
    public void refreshFragment()
    {
    	if ( isAdded() ) 
    	{
    		mNameDesc.setText(DisplayHelper.DisplayChartHeader(getActivity()));

			int mode = ModeManager.getInstance().getMode();

			switch (mode) {
				case 0:
				case 1:
					mPrimaryDetailNativeDesc.setVisibility(View.VISIBLE);
      	    		mPrimaryDetailNativeDesc.setText(DisplayHelper.DisplayPrimaryChartFooter(getResources()));
					mSecondaryDetailNativeDesc.setVisibility(View.GONE);
					break;

				case 2:
					mPrimaryDetailNativeDesc.setVisibility(View.GONE);
					mSecondaryDetailNativeDesc.setVisibility(View.GONE);
					break;

				case 3:
					mPrimaryDetailNativeDesc.setVisibility(View.VISIBLE);
					mPrimaryDetailNativeDesc.setText(DisplayHelper.DisplayPrimaryChartFooter(getResources()));
					mSecondaryDetailNativeDesc.setVisibility(View.VISIBLE);
					mSecondaryDetailNativeDesc.setText(DisplayHelper.DisplaySecondaryChartFooter(getResources()));
					break;
			}
    	}	
    }
}
