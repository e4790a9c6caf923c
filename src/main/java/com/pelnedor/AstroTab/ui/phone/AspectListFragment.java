/*
 * Shows a list of aspects: natal aspects, or transit aspects when the isSecondary argument is
 * true. Tapping a row opens that aspect's details. In onStart it binds to ZodiaComputeService and
 * registers its Messenger. The service's recompute notifications reach IncomingHandler, which
 * makes the adapter reload a copy of the builder's aspects and sort it by orb. In landscape the
 * details go into a child AspectDetailFragment in the same layout; otherwise DetailPagerActivity
 * is started with the row index. Build it through newInstance, because onAttach and onCreateView
 * read arguments that only newInstance sets.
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
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.AspectList;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.tablet.AspectDetailFragment;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.lang.ref.WeakReference;

public class AspectListFragment extends Fragment {

	/**
	 * Created in onCreateView; it holds no data until onResume or IncomingHandler calls
	 * notifyDataSetChanged, which does the actual loading.
	 */
	private AspectListAdapter ListAdapter;
	private Intent intentZodiaComputeService;
	/**
	 * True for transit aspects and false for natal ones; read in onAttach and passed on to the
	 * adapter, the detail fragment and the detail activity.
	 */
	private boolean isSecondary;
	/**
	 * Row last opened; it is saved under LIST_POSITION so that onResume in landscape can reopen
	 * the same detail after a rotation or restore.
	 */
	private int mCurCheckPosition = 0;
	public static final String TAG = AspectListFragment.class.getSimpleName();

	private static final String LIST_POSITION = "choice";
	public static final String LIST_SECONDARY = "isSecondary";
	public static final String LIST_SORT = "sorting";
	/**
	 * Values for the LIST_SORT argument; the adapter only acts on LIST_SORT_ORB, and any other
	 * value keeps the builder's order.
	 */
	public static final int LIST_SORT_ASPECT = 0;
	public static final int LIST_SORT_ORB = 1;
	public static final int LIST_SORT_PLANET = 2;

	private ListView mAspectList;

	private AspectDetailFragment mAspectDetails;
	private AdView mAdview;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		intentZodiaComputeService = new Intent(activity, ZodiaComputeService.class);
		isSecondary = getArguments().getBoolean(LIST_SECONDARY);
	}

	/**
	 * Result of bindService in onStart, reset in onStop; IncomingHandler drops every message while
	 * it is false.
	 */
	boolean mBound;
	/**
	 * Set once the connection completes and cleared if the service process dies; onStop sends the
	 * unregister message only while it is non-null.
	 */
	private Messenger mService = null;
	/**
	 * Sent as replyTo in the register and unregister messages so the service knows where to post
	 * notifications for this fragment.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
        	mService = new Messenger(service);
            try {
                // Register this fragment as a client of the service
                Message msg = Message.obtain(null, ZodiaComputeService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
        	  mService = null;
        }
    };
	
	@Override
	public void onStart(){
		super.onStart();
		// BIND_AUTO_CREATE starts the service if needed; registration happens later in
		// onServiceConnected, so no notification can arrive before that callback.
		mBound = getActivity().bindService(intentZodiaComputeService, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Unregister comes before unbind; if the connection never completed, only the unbind is
		// done.
		if(mBound){
			if(mService != null){
            try {
                // Unregister this fragment from the service
                Message msg = Message.obtain(null, ZodiaComputeService.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
			}
            getActivity().unbindService(mConnection);
            // Reset so a later onStop does not unbind again and so late messages are ignored by
            // IncomingHandler.
            mBound = false;
        }
	}
	
	public static AspectListFragment newInstance(Context context, boolean _isSecondary) {
		AspectListFragment f = new AspectListFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putBoolean(LIST_SECONDARY, _isSecondary);
		// The mode picks the title from a string array, and a negative mode is clamped to 0; for
		// example, mode -1 uses the first entry.
		int mode = ModeManager.getInstance().getMode();
		
		if(_isSecondary == false){
			String[] stringArray = context.getResources().getStringArray(R.array.aspect_list_view_title);
			if(mode < 0) mode = 0;
			args.putString("title", stringArray[mode]);
		}else{
			String[] stringArray = context.getResources().getStringArray(R.array.transit_list_view_title);
			if(mode < 0) mode = 0;
			args.putString("title", stringArray[mode]);
		}
		// This list is always built with orb sorting.
		args.putInt(LIST_SORT, LIST_SORT_ORB);
		args.putString("TAG", TAG);
		
		f.setArguments(args);

		return f;
	}

	public AspectListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.native_detail_view, container,
				false);
		findAllViewsById(root);
		// The ad is requested only when the feature helper allows it; otherwise the view is set to
		// GONE so it takes no layout space.
		if(AppFeatureHelper.isAdvertisementDisplayed(getActivity())){
	        AdRequest adRequest = new AdRequest.Builder()
	    	.build();
	    	mAdview.loadAd(adRequest);
	    	mAdview.setVisibility(View.VISIBLE);
		}else{
			mAdview.setVisibility(View.GONE);
		}
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurCheckPosition = savedInstanceState.getInt(LIST_POSITION, 0);
		}

		mAspectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				showDetails(position);
			}
		});

		// The sort type comes from the arguments written by newInstance, which is LIST_SORT_ORB
		// here.
		ListAdapter = new AspectListAdapter(getActivity(),isSecondary, getArguments().getInt(LIST_SORT));
		mAspectList.setAdapter(ListAdapter);
		return root;
	}

	private void findAllViewsById(View root) {
		mAspectList = (ListView) root.findViewById(R.id.PlanetList);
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
		// Reloads on every resume, because notifications sent while stopped are lost once onStop
		// has unregistered.
		ListAdapter.notifyDataSetChanged();
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mAspectList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Reopens the saved row only for the visible page and only if it still exists; for
			// example, a saved position 5 is skipped when the list now has 3 rows.
			if(isMenuVisible() && mCurCheckPosition < ListAdapter.getCount()){
				showDetails(mCurCheckPosition);
			}
		}

	}
	
	/**
	 * Records the position, then either updates the in-layout detail pane (landscape) or starts
	 * the detail activity (other orientations).
	 */
	void showDetails(int aspectPosition) {
		mCurCheckPosition = aspectPosition;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// We can display everything in-place with fragments, so update
			// the list to highlight the selected item and show the data.
			mAspectList.setItemChecked(aspectPosition, true);

			// An existing detail child is reused only if it is an AspectDetailFragment; anything
			// else counts as absent.
			Fragment displayedFragment = getChildFragmentManager().findFragmentById(R.id.fragment_detail);

			if (displayedFragment instanceof AspectDetailFragment) {
				mAspectDetails = (AspectDetailFragment)displayedFragment;
			}else{
				mAspectDetails = null;
			}

			// A new detail fragment is needed when none is shown, when it shows another index, or
			// when it shows the other natal/transit side; otherwise a visible one is just
			// refreshed.
			if (mAspectDetails == null || mAspectDetails.getShownIndex() != aspectPosition || mAspectDetails.isSecondary() != isSecondary) {
				// Make new fragment to show this selection.
				mAspectDetails = AspectDetailFragment.newInstance(ListAdapter.getItem(aspectPosition), isSecondary, 1);
				Log.i(TAG, (isSecondary?"transit":"aspect") +"aspect position : " + aspectPosition);
				// Execute a transaction, replacing any existing fragment
				// with this one inside the frame.
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_detail, mAspectDetails);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// commitAllowingStateLoss lets the replace go through even when this runs after
				// the state has been saved, where commit would throw.
				ft.commitAllowingStateLoss();
			}else if(mAspectDetails.isVisible()){
				mAspectDetails.refreshFragment();
			}

		} else {
			// Otherwise we need to launch a new activity to display
			// the dialog fragment with selected text.

			Intent intent = new Intent();
			// Only the row index and the natal/transit flag are passed, not the Aspect itself, so
			// the index refers to this list's orb-sorted order.
			intent.setClass(getActivity(), DetailPagerActivity.class);
			intent.setAction("DetailPagerActivity.ASPECT");
			intent.putExtra("title", getArguments().getString("title"));
			intent.putExtra("index", aspectPosition);
			intent.putExtra("secondary", isSecondary);
			startActivity(intent);
		}
	}

	/**
	 * Keeps its own clone of the builder's computed aspects and renders each one as a row of two
	 * planet icons, an aspect icon, the orb and its dynamics.
	 */
	private static class AspectListAdapter extends BaseAdapter {

		/**
		 * Empty until the first notifyDataSetChanged, so the list shows no rows before onResume.
		 */
		private AspectList aspectList = new AspectList();
		private LayoutInflater mInflater;
		static class ViewHolder {
			ImageView FirstPlanetIcon;
			ImageView AspectIcon;
			ImageView SecondPlanetIcon;
			TextView AspectOrb;
			TextView AspectDynamicsText;
			ImageView AspectDynamicsIcon;
		}
		private ZodiaCompute.Builder builder;
		private boolean isSecondary;

		private int mSortingType = LIST_SORT_ASPECT;
		public AspectListAdapter(Context context,boolean _isSecondary ,int sort) {
			isSecondary = _isSecondary;
			mSortingType = sort;
			mInflater = LayoutInflater.from(context);
			// One builder instance per side, chosen by isSecondary.
			builder = ZodiaCompute.Builder.getInstance(isSecondary);
		}
		
		@Override
		public void notifyDataSetChanged() {
			AspectList tempList;
			if(isSecondary){
				tempList = builder.getComputedTransitAspects();
			}else
				tempList = builder.getComputedNatalAspects();

			aspectList = (tempList).clone();
			if(mSortingType == LIST_SORT_ORB)
				aspectList.orbSort();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return aspectList == null? 0 : aspectList.size();
		}

		@Override
		public Aspect getItem(int position) {
			return aspectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0; clicks use the position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The inflated row keeps its ViewHolder in its tag, so recycled rows skip the
			// findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.aspect_list_item, parent, false);
				holder = new ViewHolder();
				holder.FirstPlanetIcon = (ImageView) convertView.findViewById(R.id.FirstPlanetIcon);
				holder.AspectIcon = (ImageView) convertView.findViewById(R.id.AspectIcon);
				holder.SecondPlanetIcon = (ImageView) convertView.findViewById(R.id.SecondPlanetIcon);
				holder.AspectOrb = (TextView) convertView.findViewById(R.id.AspectOrb);
				holder.AspectDynamicsText = (TextView) convertView.findViewById(R.id.AspectDynamicsText);
				holder.AspectDynamicsIcon = (ImageView) convertView.findViewById(R.id.AspectDynamicsIcon);

				convertView.setTag(holder);
			} else {
				// get holder back...much faster than inflate
				holder = (ViewHolder) convertView.getTag();
			}
			// Reads the aspect fields while holding the lock on the builder's result object, so
			// the reads share a monitor with any code that synchronizes on it.
			synchronized(builder.getResult()){
				final Aspect aspect = aspectList.get(position);
				holder.FirstPlanetIcon.setImageBitmap(DisplayHelper.getPlanetDrawable(convertView.getContext(),
						aspect.getFirstPlanet()));
				holder.FirstPlanetIcon.setColorFilter(aspect.getFirstPlanet().getPaint().getColorFilter());
				holder.AspectIcon.setImageBitmap(DisplayHelper.getAspectDrawable(convertView.getResources(),
						aspect.getAspectType())
						);
				holder.AspectIcon.setColorFilter(aspect.getPaint().getColorFilter());
				holder.SecondPlanetIcon.setImageBitmap(DisplayHelper.getPlanetDrawable(convertView.getContext(),
						aspect.getSecondPlanet()));
				holder.SecondPlanetIcon.setColorFilter(aspect.getSecondPlanet().getPaint().getColorFilter());
				holder.AspectOrb.setText(DisplayHelper.DisplaySexadecimal(aspect.getOrb(), 2));
				holder.AspectDynamicsText.setText(aspect.getDynamicsText());

				// The dynamics icon is hidden while the service runs at a speed other than 1; the
				// dynamics text is set in both cases.
				if(ZodiaComputeService.isRunning() && ZodiaComputeService.getSpeed() != 1){
					holder.AspectDynamicsIcon.setVisibility(View.INVISIBLE);
				}else{
					holder.AspectDynamicsIcon.setVisibility(View.VISIBLE);
					holder.AspectDynamicsIcon.setImageBitmap(DisplayHelper.getAspectDynamicsDrawable(convertView.getResources(),
							aspect.getDynamics()));
				}

				return convertView;
			}


		}
	}
	
    /**
     * Static class with a weak reference, so pending messages do not keep a destroyed fragment
     * alive.
     */
    static class IncomingHandler extends Handler {
    	private WeakReference<AspectListFragment> mFrag;
        IncomingHandler(AspectListFragment aFragment) {
            mFrag = new WeakReference<AspectListFragment>(aFragment);
        }
        @Override
        public void handleMessage(Message msg) {
        	if(mFrag != null){
        		AspectListFragment theFrag = mFrag.get();
        		// Ignores the message if the fragment has been collected or is no longer bound.
        		if(theFrag != null && theFrag.mBound){
		            switch (msg.what) {
		                // Chart or offset recomputed by the service
		                case ZodiaComputeService.MSG_NOTIF_PRIMARY:
		                case ZodiaComputeService.MSG_NOTIF_SECONDARY:
		                	
		                	// Both primary and secondary notifications reload the list, whichever
		                	// side this fragment shows.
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
