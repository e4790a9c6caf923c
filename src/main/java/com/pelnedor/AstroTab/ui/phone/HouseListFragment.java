/*
 * Lists the houses of either the primary or the secondary chart and opens one house's details, in
 * an embedded child fragment in landscape or in DetailPagerActivity otherwise. The isSecondary
 * flag is written into the arguments by newInstance and read back in onAttach, so instances must
 * come from newInstance. Between onStart and onStop the fragment binds to ZodiaComputeService and
 * registers mMessenger. The service's notifications then reach IncomingHandler, which redraws the
 * adapter only when the notification's chart side matches isSecondary. The adapter reads its
 * houses and planets once, in its constructor, so a redraw shows those same objects again.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.House;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.tablet.HouseDetailFragment;
import com.pelnedor.AstroTab.ui.widget.OrderedPlanetView;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HouseListFragment extends Fragment {

	public static final String TAG = HouseListFragment.class.getSimpleName();
	/**
	 * Argument key written by newInstance and read by onAttach; both sides must use this constant.
	 */
	public static final String LIST_SECONDARY = "isSecondary";	
	/**
	 * onCreateView restores with the literal "choice", so this value and that literal must stay
	 * equal.
	 */
	private static final String LIST_POSITION="choice";
	
	/**
	 * True only while a bindService call from onStart has succeeded and onStop has not yet
	 * unbound; IncomingHandler drops notifications while it is false.
	 */
	boolean mBound;
	
	private ListView mHouseList;
	/**
	 * Index of the last house picked; it survives recreation through onSaveInstanceState and is
	 * shown again by onResume in landscape.
	 */
	private int mCurCheckPosition = 0;
	private HouseDetailFragment mHouseDetails; 
	private AdView mAdview;

	private Intent intentZodiaComputeService;
	/**
	 * mMessenger is sent as replyTo in both the register and the unregister message, so the
	 * service can address this fragment and later drop it.
	 */
	private Messenger mService = null;final Messenger mMessenger = new Messenger(new IncomingHandler(this));
	private HouseListAdapter ListAdapter;
	private boolean isSecondary;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		intentZodiaComputeService = new Intent(activity, ZodiaComputeService.class);
		// getArguments() is only non-null when the fragment was built by newInstance.
		isSecondary = getArguments().getBoolean(LIST_SECONDARY);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The connection completes later through mConnection, so mService may still be null when
		// onStop runs.
		mBound = getActivity().bindService(intentZodiaComputeService, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mBound)
		{
			// mService is null if the connection never completed or was lost; in that case the
			// unregister message is skipped but the binding is still released.
			if (mService != null)
			{
				try {
					// unregister this client from the service
					Message msg = Message.obtain(null, ZodiaComputeService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			getActivity().unbindService(mConnection);
			mBound=false;
		}
	}
	
	/**
	 * Picks the title from the primary or secondary string array, indexed by the current mode, and
	 * clamps any negative mode to 0. For example, mode -1 uses the first title. The title is later
	 * passed on to DetailPagerActivity.
	 */
	public static HouseListFragment newInstance(Context mContext, boolean _isSecondary) {
		HouseListFragment f = new HouseListFragment();

		Bundle args = new Bundle();
		args.putBoolean(LIST_SECONDARY, _isSecondary);
		int mode = ModeManager.getInstance().getMode();
		if (!_isSecondary)
		{
			String[]strArray = mContext.getResources().getStringArray(R.array.primary_house_list_view_title);
			if (mode < 0)
				mode = 0;
			args.putString("title", strArray[mode]);
		}
		else
		{
			String[]strArray = mContext.getResources().getStringArray(R.array.secondary_house_list_view_title);
			if (mode < 0)
				mode = 0;
			args.putString("title", strArray[mode]);
		}
		args.putString("TAG", TAG);
		f.setArguments(args);		
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.native_detail_view, container,false);
						
		findAllViewsById(root);
		
		if (AppFeatureHelper.isAdvertisementDisplayed(getActivity()))
		{
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdview.loadAd(adRequest);
				mAdview.setVisibility(View.VISIBLE);			
		}
		else
			mAdview.setVisibility(View.GONE);
		
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurCheckPosition = savedInstanceState.getInt("choice", 0);
		}
		
		mHouseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> arg0, View v, int position,long id) {
	            showDetails(position);
	        }				  
	    });
		
		// A new adapter is built each time the view is created, so house data is fetched again at
		// that point.
		ListAdapter = new HouseListAdapter(getActivity(), isSecondary);		
	    mHouseList.setAdapter(ListAdapter);	    
	    
		return root;
	}

	private void findAllViewsById(View root)
	{
		mHouseList = (ListView) root.findViewById(R.id.PlanetList);
		mAdview = (AdView) root.findViewById(R.id.adPlanet);
	}
	
	 @Override
	 public void onSaveInstanceState(Bundle outState) {
		 outState.putInt(LIST_POSITION, mCurCheckPosition);
		 super.onSaveInstanceState(outState);
	 }
	
	@Override
	public void onResume() {
		super.onResume();		
		// Notifications sent while the fragment was stopped were never received, so the list is
		// redrawn on every resume.
		ListAdapter.notifyDataSetChanged();		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mHouseList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			// The detail pane is only filled while this fragment's menu is marked visible.
			if (isMenuVisible())
				showDetails(mCurCheckPosition);
		}	    
	}

	/**
	 * Records the selection first, so a later save or resume reuses it. Landscape shows the house
	 * in the child detail container. Other orientations start DetailPagerActivity.
	 */
	void showDetails(int housePosition) {
		mCurCheckPosition = housePosition;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mHouseList.setItemChecked(housePosition, true);			
			
			// this fetches the fragment already displayed			
			Fragment displayedFragment = getChildFragmentManager().findFragmentById(R.id.fragment_detail);
		    if (displayedFragment instanceof HouseDetailFragment)
		    {
		    	mHouseDetails = (HouseDetailFragment)displayedFragment;
		    }
		    else
		    {
		    	mHouseDetails = null;
		    }
		    		    
			// Replaces the detail fragment when none is shown, or when it shows another index or
			// the other chart side. For example, if house 3 of the primary chart is shown and
			// house 3 is picked in the secondary list, isSecondary differs and the fragment is
			// replaced.
			if ((mHouseDetails == null) || (mHouseDetails.getShownIndex() != housePosition) || (mHouseDetails.isSecondary() != isSecondary)) {
				
				// the fragment is not displayed
				
				mHouseDetails = HouseDetailFragment.newInstance(housePosition, isSecondary, 1);
				
				Log.i("debug", "planet position : " + housePosition + " secondary : " + isSecondary);
				
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_detail, mHouseDetails);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// This also runs from onResume, so committing while state loss is allowed avoids
				// an exception. The selection itself is kept separately in mCurCheckPosition.
				ft.commitAllowingStateLoss();
			} 
			else
			{
				// The displayed fragment already shows this house,
				// we'll only refresh the fragment
				if (mHouseDetails.isVisible())					
					mHouseDetails.refreshFragment();
			}
		} else {
			// Otherwise we need to launch a new activity to display
			// the selected house.
			Intent intent = new Intent();
		    // The pager activity receives the title, the house index and the chart side as extras.
		    intent.setClass(getActivity(), DetailPagerActivity.class);
			intent.setAction("DetailPagerActivity.HOUSE");
		    intent.putExtra("title", getArguments().getString("title"));
		    intent.putExtra("index", housePosition);
		    intent.putExtra("secondary", isSecondary);
		    startActivity(intent);
		}
	}
	
	/**
	 * Fetches signs, planets and houses once from the builder that
	 * ZodiaCompute.Builder.getInstance returns for the chart side. For the secondary side, houses
	 * come from the opposite compute. If that throws any exception, the builder's own computed
	 * houses are used instead.
	 */
	private static class HouseListAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    private ArrayList<Sign>signs;
	    private ArrayList<House> houses;
	    private PlanetList planets;
	    private ZodiaCompute.Builder builder;
	    private boolean isSecondary;
	    
	    public HouseListAdapter(Context context, boolean _isSecondary) {
	    	isSecondary = _isSecondary;
	        mInflater = LayoutInflater.from(context);
	        signs=Sign.getSignsArray(context);
	        builder=ZodiaCompute.Builder.getInstance(isSecondary);	        
	        planets=builder.getComputedPlanets(true);
	        if(!isSecondary)
	        	houses=builder.getComputedHouses();	        
	        else{
	        	try{
	        		houses=builder.getOppositeZodiaCompute().getHouses();
	        	}catch (Exception e){
	        		Log.w(TAG, "could not get opposite houses");
	        		houses=builder.getComputedHouses();
	        	}
	        }
	    }

	    public int getCount() {
	        // A null house list yields an empty list rather than a failure.
	        return (houses==null)?0:houses.size();
	    }

	    public House getItem(int position) {
	        return houses.get(position);
	    }

	    public long getItemId(int position) {
	        // Every row reports id 0, so rows can only be told apart by position.
	        return 0;
	    }

	    /**
	     * Inflates a row only when no recycled view is offered and caches its child views in a
	     * ViewHolder tag. Every field is set again on each call, so a recycled row keeps nothing
	     * from its previous house.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.house_list_item, parent, false);	          
	            holder = new ViewHolder();
	            holder.HouseNumber = (TextView)convertView.findViewById(R.id.HouseNumber);
	            holder.HouseBegin = (TextView)convertView.findViewById(R.id.HouseBegin);
	            holder.HouseSign = (ImageView)convertView.findViewById(R.id.HouseSign);
	            holder.HousePlanets=(OrderedPlanetView)convertView.findViewById(R.id.HousePlanets);	            
	            convertView.setTag(holder);	            
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        House h=houses.get(position);
	        
	        holder.HouseNumber.setText(h.getName());
	        holder.HouseBegin.setText(DisplayHelper.DisplayHousetLongitude(h));
	        // The house's sign index selects the entry in the signs list loaded in the
	        // constructor.
	        Sign sign=signs.get(h.getSignIndex());
            holder.HouseSign.setImageBitmap(DisplayHelper.getSignDrawable(convertView.getResources(), sign));
            holder.HouseSign.setColorFilter(sign.getPaint().getColorFilter());
            
            // house list display type
            holder.HousePlanets.setType(3);            
            holder.HousePlanets.showBadge(true);
            holder.HousePlanets.setContainer(h);
            holder.HousePlanets.setPlanets(planets, true);
	        
	        return convertView;
	    }
	    
	    static class ViewHolder {
	        TextView HouseNumber;
	        TextView HouseBegin;
	        ImageView HouseSign;
	        OrderedPlanetView HousePlanets;
	    }
	}
	
	/**
	 * Holds the fragment through a WeakReference, so the Messenger given to the service does not
	 * keep a discarded fragment reachable.
	 */
	static class IncomingHandler extends Handler {
		private WeakReference<HouseListFragment> mFrag;
		
		IncomingHandler(HouseListFragment aFragment) {
			mFrag = new WeakReference<HouseListFragment>(aFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			
			if (mFrag == null)
				return;
			
			HouseListFragment theFrag = mFrag.get();
			
			if (theFrag == null)
				return;
			
			// Messages that arrive after onStop has unbound are ignored.
			if (theFrag.mBound)
			{
				switch (msg.what) {			
				case ZodiaComputeService.MSG_NOTIF_PRIMARY:
					if (!theFrag.isSecondary)
						theFrag.ListAdapter.notifyDataSetChanged();
					break;
				case ZodiaComputeService.MSG_NOTIF_SECONDARY:
					if (theFrag.isSecondary)
						theFrag.ListAdapter.notifyDataSetChanged();
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Once connected, sends the register message with mMessenger as replyTo. A RemoteException
	 * there leaves the fragment without notifications until the next bind.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mService = new Messenger(service);
			
			try {
				// register this client with the service
				Message msg = Message.obtain(null, ZodiaComputeService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			}			
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// While this is null, onStop skips the unregister message but still unbinds.
			mService = null;
		}
	};
}
