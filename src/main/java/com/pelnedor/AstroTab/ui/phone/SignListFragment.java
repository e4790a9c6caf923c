/*
 * Shows a list of signs whose rows draw the primary chart's planets, plus the secondary chart's
 * planets when this is a secondary list, and opens the detail of a tapped row. Between onStart and
 * onStop the fragment binds to ZodiaComputeService and registers mMessenger, so the service's
 * chart-computed notifications reach IncomingHandler, which redraws the list only for the chart
 * this list shows. onAttach reads the list flag from the arguments, so the fragment needs the
 * Bundle that newInstance sets. In landscape a tap fills a child detail pane beside the list;
 * otherwise it starts DetailPagerActivity.
 */
package com.pelnedor.AstroTab.ui.phone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.tablet.SignDetailFragment;
import com.pelnedor.AstroTab.ui.widget.OrderedPlanetView;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SignListFragment extends Fragment {

	public static final String TAG = SignListFragment.class.getSimpleName();
	/**
	 * Argument key for the flag that selects the secondary chart's list; newInstance writes it and
	 * onAttach reads it.
	 */
	public static final String LIST_SECONDARY  = "isSecondary";	
		
	/**
	 * Saved-state key for mCurCheckPosition, written in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	private static final String LIST_POSITION = "choice";
	
	private SignListAdapter ListAdapter;	
	/**
	 * Decides which service notification redraws the list, whether rows show secondary planets,
	 * and which chart the detail view opens.
	 */
	private boolean isSecondary;

    private Intent intentZodiaComputeService;
	
	private ListView mSignList;
	private SignDetailFragment mSignDetails;
	/**
	 * Index of the last shown row; it defaults to the first row, is restored from saved state, and
	 * onResume shows it again in landscape.
	 */
	private int mCurCheckPosition = 0; 	
	private AdView mAdview;
	
    // Messenger for communicating with the service
    private Messenger mService = null;
 
    // Flag indicating whether we have called bind on the service
    boolean mBound;
    /**
     * Sent as replyTo on register and unregister so the service can reach this fragment; the
     * handler holds the fragment only through a WeakReference, so a queued message does not keep a
     * destroyed fragment in memory.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    
    /**
     * Drops a message if the fragment has been collected or is no longer bound; otherwise each
     * notification redraws the adapter only when it concerns this list's chart, so a primary list
     * ignores secondary results and the reverse.
     */
    static class IncomingHandler extends Handler {
        private WeakReference <SignListFragment> mFrag;

        IncomingHandler(SignListFragment aFragment) {
            mFrag = new WeakReference<SignListFragment>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
	        if (mFrag != null) {
	        	SignListFragment theFrag  = mFrag.get();
	        	if ( theFrag != null) {
		        	// onStop clears mBound, so notifications that are still queued after unbinding
		        	// are ignored.
		        	if (theFrag.mBound)
		        	{
			            switch (msg.what) {
			                case ZodiaComputeService.MSG_NOTIF_PRIMARY: // Primary Chart Computed
			                	if  (!theFrag.isSecondary)
			                		theFrag.ListAdapter.notifyDataSetChanged();
			                   break;
			                case ZodiaComputeService.MSG_NOTIF_SECONDARY: // Secondary Chart Computed                	
			                	if  (theFrag.isSecondary)
			                		theFrag.ListAdapter.notifyDataSetChanged();
			                   break;	                      
			                default:
			                   super.handleMessage(msg);
			            }
		        	}
	        	}
	        }
        }
    }
	
    
    /**
     * onServiceConnected wraps the binder in a Messenger and registers mMessenger, which is what
     * lets the service send notifications back; onServiceDisconnected only clears mService, so
     * mBound stays true until onStop unbinds.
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
	
	@Override 
	public void onAttach(Activity activity) {   		
		super.onAttach(activity);
		
		// Built once per attach and reused by every bind in onStart.
		intentZodiaComputeService = new Intent(activity, ZodiaComputeService.class);
		
		// A missing key reads as false, which gives the primary list.
		isSecondary = getArguments().getBoolean(LIST_SECONDARY);
	}
	
    /**
     * mBound records whether bindService succeeded, and onStop unbinds only in that case;
     * notifications therefore arrive only while the fragment is started.
     */
    @Override
    public void onStart() 
    {
        super.onStart();
        
        // Bind to the service
        mBound = getActivity().bindService(intentZodiaComputeService, mConnection, Context.BIND_AUTO_CREATE);
    }
    
	   /**
	    * Unregisters before unbinding so the service drops mMessenger; if the connection never
	    * came up, mService is still null and only the unbind is done.
	    */
	   @Override
	    public void onStop() 
	    {
	        super.onStop();
	        
	        // Unbind from the service
	        if (mBound) 
	        {
	        	// Unregistering happens only after onServiceConnected has supplied mService.
	        	if (mService != null)
	        	{
	        		// if service is started, send a msg to unregister ourself
		            try {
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
     * Builds the arguments from the list flag, a title taken from R.array.sign_list_view_title at
     * the current ModeManager mode, and this class's TAG; a negative mode is clamped to 0, so a
     * mode of -1 takes the first title.
     */
    public static SignListFragment newInstance(Context context, boolean _isSecondary) {
    	SignListFragment f = new SignListFragment();
    	
    	 // Supply _isSecondary as an argument. 
        Bundle args = new Bundle();
        args.putBoolean(LIST_SECONDARY, _isSecondary);
        
        int mode = ModeManager.getInstance().getMode();
        String[] stringArray = context.getResources().getStringArray(R.array.sign_list_view_title);
		if (mode < 0) {
			mode = 0;
		}

        // showDetails passes this title on to DetailPagerActivity.
        args.putString("title", stringArray[mode]);
        args.putString("TAG", TAG);
        
        f.setArguments(args);
        
    	return f;
	}
 	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View root = inflater.inflate(R.layout.native_detail_view, container, false);	
    	
    	findAllViewsById(root);

		// When ads are off the AdView is set to GONE, so it takes no layout space.
		if (AppFeatureHelper.isAdvertisementDisplayed(getActivity())) {
			AdRequest adRequest = new AdRequest.Builder()
			.build();
			mAdview.loadAd(adRequest);
			mAdview.setVisibility(View.VISIBLE);
		}
		else {
			mAdview.setVisibility(View.GONE);
		}

		// Check for retained choice
		if (savedInstanceState != null) {
			// A saved position replaces the default 0, and onResume then shows that row again in
			// landscape.
			mCurCheckPosition = savedInstanceState.getInt(LIST_POSITION, 0);
		} 
 
    	mSignList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) 
	        {
				showDetails(position);
	        } 
	    });

		// The adapter keeps the planet lists it fetches in its constructor; later refreshes only
		// call notifyDataSetChanged and do not fetch them again.
		ListAdapter = new SignListAdapter(getActivity(), isSecondary);
		mSignList.setAdapter(ListAdapter);
    			      	
		return root;
    }  

	private void findAllViewsById(View root) {
        mSignList = (ListView)root.findViewById(R.id.PlanetList);
		mAdview = (AdView) root.findViewById(R.id.adPlanet);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(LIST_POSITION, mCurCheckPosition);
        super.onSaveInstanceState(outState);
    }	
	
	@Override 
	public void onResume()
	{
		super.onResume();
		
		// Redraws the rows in case charts were computed while the fragment was stopped, when
		// notifications were ignored.
		ListAdapter.notifyDataSetChanged();
		
		// In landscape the list keeps one checked row and the detail pane is filled for the saved
		// position, but only while this fragment's menu is visible.
		if ( this.getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_LANDSCAPE ) {
			mSignList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	       
	        if (this.isMenuVisible()) {
	            showDetails(mCurCheckPosition);
	        }
		}
	}
	
    /**
     * Records the position first, so onSaveInstanceState and a later onResume use it whichever
     * orientation handles the tap.
     */
    void showDetails(int housePosition) {
    	   	
    	mCurCheckPosition = housePosition;
    	
    	 if (this.getResources().getConfiguration().orientation ==
                 Configuration.ORIENTATION_LANDSCAPE ) {
			 mSignList.setItemChecked(housePosition, true);

             // The shown child fragment is kept only when it is a SignDetailFragment with the same
             // index and the same chart; for example, a tap on row 3 of a primary list while
             // primary row 3 is shown just refreshes it, but secondary row 3 in the pane would be
             // replaced.
             Fragment displayedFragment = getChildFragmentManager().findFragmentById(R.id.fragment_detail);
             if (displayedFragment instanceof SignDetailFragment)
                 mSignDetails = (SignDetailFragment)displayedFragment;
             else
                 mSignDetails = null;

			// Check what fragment is shown, replace if needed.
			if (mSignDetails == null || mSignDetails.getShownIndex() != housePosition || mSignDetails.isSecondary() != isSecondary) {
				// Make new fragment to show this selection.
				mSignDetails = SignDetailFragment.newInstance(housePosition, isSecondary, 1);

                Log.i("debug", "planet position : " + housePosition + " secondary : " + isSecondary);

                // Execute a transaction, replacing any existing fragment
                // with this one inside the frame.
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_detail, mSignDetails);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
								
				// commitAllowingStateLoss lets the replace run even after state has been saved,
				// where commit would throw; the change may then be missing after a restore.
				ft.commitAllowingStateLoss();
			}
			else if (mSignDetails.isVisible()) {
				// Only a visible matching fragment is refreshed; a hidden one is left as it is.
				mSignDetails.refreshFragment();
			}
		} else {
			// use intent to launch new activity.
			Intent intent = new Intent();
			intent.setClass(getActivity(), DetailPagerActivity.class);
			
	        intent.setAction("DetailPagerActivity.SIGN");							
			
			// The receiving activity gets the title, the row index and the chart flag as extras.
			intent.putExtra("title", this.getArguments().getString("title"));
			intent.putExtra("index", housePosition);
			intent.putExtra("secondary", isSecondary);
			startActivity(intent);	       
		}   
    }

	/**
	 * One row per Sign from Sign.getSignsArray; each row shows the sign bitmap tinted with the
	 * sign's paint color filter and OrderedPlanetViews that get the sign as container and a planet
	 * list.
	 */
	private static class SignListAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    private ArrayList<Sign> signs;
	    private PlanetList primaryPlanets;
	    private PlanetList secondaryPlanets;
	    
	    private boolean isSecondary;

		public SignListAdapter(Context context, boolean _isSecondary) {	        
	    	isSecondary = _isSecondary;
	    	
	    	mInflater = LayoutInflater.from(context);
	    	signs = Sign.getSignsArray(context);
	    	// Primary planets are fetched for both kinds of list, so a secondary list shows both
	    	// charts; for a primary list secondaryPlanets stays null, and getView uses that to
	    	// hide the second planet view.
	    	primaryPlanets = ZodiaCompute.Builder.getInstance(false).getComputedPlanets(true);
	    	// only get secondary planets for the secondary list
	    	if (isSecondary) {
		    	secondaryPlanets = ZodiaCompute.Builder.getInstance(true).getComputedPlanets(true);
	    	}
	    }

	    @Override
	    public int getCount() {
	        // A null sign array gives an empty list rather than an exception.
	        return (signs == null) ? 0 : signs.size();
	    }

	    @Override
	    public Sign getItem(int position) {
	        return signs.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        // Every row has id 0; the click listener works by position only.
	        return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;

	        // Recycled rows keep their ViewHolder in the view tag, so findViewById runs once per
	        // inflated row; every field is set again below, including the second view's
	        // visibility, because a recycled row may carry settings from another position.
	        if (convertView == null) {	            
	            convertView = mInflater.inflate(R.layout.sign_list_item, parent, false);
	            holder = new ViewHolder();
	            holder.Sign = (ImageView)convertView.findViewById(R.id.HouseSign);
	            holder.PrimaryPlanets = (OrderedPlanetView)convertView.findViewById(R.id.PrimaryPlanets);
	            holder.SecondaryPlanets = (OrderedPlanetView)convertView.findViewById(R.id.SecondaryPlanets);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder)convertView.getTag();
	        }

	        Sign sign = signs.get(position);
	        
	       	holder.Sign.setImageBitmap(DisplayHelper.getSignDrawable(convertView.getResources(), sign));
			holder.Sign.setColorFilter(sign.getPaint().getColorFilter());
			
			holder.PrimaryPlanets.setType(2);
			holder.PrimaryPlanets.showBadge(true);
			holder.PrimaryPlanets.setContainer(sign);
			holder.PrimaryPlanets.setPlanets(primaryPlanets, true);

			if (secondaryPlanets != null) {
				holder.SecondaryPlanets.setType(2);	
				holder.SecondaryPlanets.setVisibility(View.VISIBLE);
				holder.SecondaryPlanets.showBadge(true);							
				holder.SecondaryPlanets.setContainer(sign);
				holder.SecondaryPlanets.setPlanets(secondaryPlanets, true);				
			}
			else
				holder.SecondaryPlanets.setVisibility(View.GONE);
					
	        return convertView;
	    }

	    static class ViewHolder {
	        ImageView Sign;
	        OrderedPlanetView PrimaryPlanets;
	        OrderedPlanetView SecondaryPlanets;
		}	    
	}
}
