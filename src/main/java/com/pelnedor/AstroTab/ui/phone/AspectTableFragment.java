/*
 * Shows natal or transit aspects as a grid whose cells are either planets or aspects, and opens
 * details for a tapped cell. It binds to ZodiaComputeService and registers its Messenger the same
 * way the list fragment does. Service notifications reach IncomingHandler, which refreshes the
 * grid adapter. showDetails switches on the cell type: 0 is a planet and 1 or 2 is an aspect. In
 * landscape the details go into a child fragment in the same layout; otherwise DetailPagerActivity
 * is started, and cells of any other type do nothing.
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
import android.widget.GridView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.tablet.AspectDetailFragment;
import com.pelnedor.AstroTab.ui.tablet.PlanetDetailFragment;
import com.pelnedor.AstroTab.util.AspectGridAdapter;
import com.pelnedor.AstroTab.util.AspectGridItem;
import com.pelnedor.AstroTab.util.ModeManager;
import com.pelnedor.AstroTab.util.TransitGridAdapter;

import java.lang.ref.WeakReference;

public class AspectTableFragment extends Fragment{

	private Intent intentZodiaComputeService;
	
	/**
	 * Typed as BaseAdapter because onCreateView picks one of two adapter classes by isSecondary.
	 */
	private BaseAdapter mGridAdapter;
	/**
	 * Grid position of the last tapped cell, not the planet or aspect index; onResume looks the
	 * cell up again by this position.
	 */
	private int mCurCheckPosition = 0;
	public static final String TAG = AspectTableFragment.class.getSimpleName();
	/**
	 * Read from the arguments in onAttach; it selects the adapter class and, through newInstance,
	 * the title array.
	 */
	private boolean isSecondary;
	private static final String LIST_POSITION = "choice";
	public static final String LIST_SECONDARY = "isSecondary";

	private GridView mAspectGrid;
	private AspectDetailFragment mAspectDetails;
	private PlanetDetailFragment mPlanetDetails;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		intentZodiaComputeService = new Intent(activity, ZodiaComputeService.class);
		isSecondary = getArguments().getBoolean(LIST_SECONDARY);
	}
	
	/**
	 * Set by bindService in onStart and reset in onStop; IncomingHandler ignores messages while it
	 * is false.
	 */
	boolean mBound;
	private Messenger mService = null;
	/**
	 * Given as replyTo when registering and unregistering, so the service can post notifications
	 * back to this fragment.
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
		mBound = getActivity().bindService(intentZodiaComputeService, mConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	public void onStop(){
		super.onStop();
		if(mBound){
            // Unregister only if the connection completed; the unbind always follows while bound.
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
            mBound = false;
        }
	}



	/**
	 * The title comes from the table title arrays indexed by mode, with a negative mode clamped to
	 * 0; unlike the list, no sort argument is written.
	 */
	public static AspectTableFragment newInstance(Context context, boolean _isSecondary) {
		AspectTableFragment f = new AspectTableFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putBoolean(LIST_SECONDARY, _isSecondary);
		int mode = ModeManager.getInstance().getMode();
		if(!_isSecondary){
			String[] stringArray = context.getResources().getStringArray(R.array.aspect_table_view_title);
			if(mode < 0) mode = 0;
			args.putString("title", stringArray[mode]);
		}else{
			String[] stringArray = context.getResources().getStringArray(R.array.transit_table_view_title);
			if(mode < 0) mode = 0;
			args.putString("title", stringArray[mode]);
		}
		args.putString("TAG", TAG);

		f.setArguments(args);

		return f;
	}

	public AspectTableFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.aspect_grid, container, false);

		findAllViewsById(root);
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurCheckPosition = savedInstanceState.getInt(LIST_POSITION, 0);
		}

		mAspectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				// The cell is fetched by grid position, and the position is stored before
				// showDetails so onResume can reopen the same cell.
				AspectGridItem cell = (AspectGridItem) mAspectGrid.getAdapter().getItem(position);
				mCurCheckPosition = position;
				showDetails(cell);
			}
		});

		// ContentAdapter
		if(!isSecondary)
			mGridAdapter = new AspectGridAdapter(mAspectGrid, false, true);
		else
			mGridAdapter = new TransitGridAdapter(mAspectGrid, true, true);

		// GridView spacing is in pixels: 2 px between columns and rows.
		mAspectGrid.setHorizontalSpacing(2);
		mAspectGrid.setVerticalSpacing(2);
		mAspectGrid.setAdapter(mGridAdapter);

		return root;
	}

	private void findAllViewsById(View root) {
		mAspectGrid = (GridView) root.findViewById(R.id.aspectGrid);
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(LIST_POSITION, mCurCheckPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on resume, since notifications are not received between onStop and onStart.
		mGridAdapter.notifyDataSetChanged();
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Reopens the saved cell only for the visible page and only while that position is
			// still inside the adapter's count.
			if(isMenuVisible() && mCurCheckPosition < mGridAdapter.getCount()){
				showDetails((AspectGridItem)mAspectGrid.getAdapter().getItem(mCurCheckPosition));
			}
		}


	}

	void showDetails(AspectGridItem gridItem) {
		switch(gridItem.getType()){
		// Planet cell
		case 0:
			// The cell's own index, not its grid position, identifies the planet in the detail
			// views.
			int planetPosition = gridItem.getIndex();

			// Shadows the field: the natal/transit side comes from the planet in the cell, not
			// from the fragment.
			boolean isSecondary =((Planet) gridItem.getObject()).isSecondary();
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// We can display everything in-place with fragments, so update
				// the list to highlight the selected item and show the data.
				Fragment displayedFragment = getChildFragmentManager().findFragmentById(R.id.fragment_detail);

				if (displayedFragment instanceof PlanetDetailFragment) {
					mPlanetDetails = (PlanetDetailFragment)displayedFragment;
				}else{
					mPlanetDetails = null;
				}
				// The detail is replaced when none is shown, when it shows another planet, or when
				// it shows the other side; otherwise a visible one is refreshed.
				if (mPlanetDetails == null || mPlanetDetails.getShownIndex() != planetPosition || mPlanetDetails.isSecondary() != isSecondary) {
					// Make new fragment to show this selection.
					mPlanetDetails = PlanetDetailFragment.newInstance(planetPosition, isSecondary, 1);

					Log.i("debug", "planet position : " + planetPosition +" secondary : " + isSecondary);
					// Execute a transaction, replacing any existing fragment
					// with this one inside the frame.
					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_detail, mPlanetDetails);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					// commitAllowingStateLoss avoids the exception commit throws when this runs
					// after the state has been saved.
					ft.commitAllowingStateLoss();
				}else if(mPlanetDetails.isVisible()){
					mPlanetDetails.refreshFragment();
				}

			} else {
				// Otherwise we need to launch a new activity to display
				// the dialog fragment with selected text.
				Intent intent = new Intent();
				intent.setClass(getActivity(), DetailPagerActivity.class);
				intent.setAction("DetailPagerActivity.PLANET");
				String title;
				// In this branch the title is chosen from the planet list arrays by the planet's
				// side, not from this grid's title; a negative mode is clamped to 0.
				int mode = ModeManager.getInstance().getMode();
				if(!isSecondary){
					String[] stringArray = getResources().getStringArray(R.array.primary_list_view_title);
					if(mode < 0) mode = 0;
					title = stringArray[mode];
				}else{
					String[] stringArray = getResources().getStringArray(R.array.secondary_list_view_title);
					if(mode < 0) mode = 0;
					title = stringArray[mode];
				}
				intent.putExtra("title", title);
				intent.putExtra("index", planetPosition);
				intent.putExtra("secondary", isSecondary);
				startActivity(intent);
			}

			break;
		// Natal and transit aspect cells
		case 1:
		case 2:
			// Aspect cells of both types take the same path, with their side given by the aspect's
			// isTransit flag.
			int aspectPosition = gridItem.getIndex();

			boolean isTransit = ((Aspect) gridItem.getObject()).isTransit();

			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// We can display everything in-place with fragments, so update
				// the list to highlight the selected item and show the data.
				Fragment displayedFragment = getChildFragmentManager().findFragmentById(R.id.fragment_detail);

				if (displayedFragment instanceof AspectDetailFragment) {
					mAspectDetails = (AspectDetailFragment)displayedFragment;
				}else{
					mAspectDetails = null;
				}
				// The detail is replaced when none is shown, when it shows another index, or when
				// it shows the other natal/transit side.
				if (mAspectDetails == null || mAspectDetails.getShownIndex() != aspectPosition || mAspectDetails.isSecondary() != isTransit) {
					// Make new fragment to show this selection.
					mAspectDetails = AspectDetailFragment.newInstance((Aspect) gridItem.getObject(), isTransit, 1);

					Log.i("debug", (isTransit?"transit":"aspect") +"aspect position : " + aspectPosition);
					// Execute a transaction, replacing any existing fragment
					// with this one inside the frame.
					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_detail, mAspectDetails);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
				}else if(mAspectDetails.isVisible()){
					mAspectDetails.refreshFragment();
				}

			} else {
				// Otherwise we need to launch a new activity to display
				// the dialog fragment with selected text.
				Intent intent = new Intent();
				intent.setClass(getActivity(), DetailPagerActivity.class);
				intent.setAction("DetailPagerActivity.ASPECT");
				// Aspect details reuse this grid's own title from the arguments.
				intent.putExtra("title", getArguments().getString("title"));
				intent.putExtra("index", aspectPosition);
				intent.putExtra("secondary", isTransit);
				startActivity(intent);
			}
			break;
		}

	}



    /**
     * Holds the fragment weakly, so queued service messages do not keep it alive after
     * destruction.
     */
    static class IncomingHandler extends Handler {
    	private WeakReference<AspectTableFragment> mFrag;
        IncomingHandler(AspectTableFragment aFragment) {
            mFrag = new WeakReference<AspectTableFragment>(aFragment);
        }
        @Override
        public void handleMessage(Message msg) {
        	if(mFrag != null){
        		AspectTableFragment theFrag = mFrag.get();
        		if(theFrag != null && theFrag.mBound){
		            switch (msg.what) {
		                // Chart or offset recomputed by the service
		                case ZodiaComputeService.MSG_NOTIF_PRIMARY:
		                case ZodiaComputeService.MSG_NOTIF_SECONDARY:
		                	
		                	// Either notification rebuilds the grid, whether or not it concerns
		                	// the side shown here.
		                	theFrag.mGridAdapter.notifyDataSetChanged();
		                    break;
		                default:
		                    super.handleMessage(msg);
		            }
        		}
        	}
        }
    }

}
