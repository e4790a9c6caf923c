package com.pelnedor.AstroTab.ui.phone;

import android.annotation.SuppressLint;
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

import com.google.android.gms.ads.AdView;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.tablet.PlanetDetailFragment;
import com.pelnedor.AstroTab.util.AdManager;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * ZodiaComputeService : bound service that notifies this fragment when planets are recomputed
 * PlanetListAdapter : Display the list of planets
 *
 *
 */

@SuppressLint("NewApi")
public class PlanetListFragment extends Fragment {
	/**
	 * Lists either the primary or the secondary planets, chosen by the LIST_SECONDARY argument,
	 * and refreshes when the service reports that list was recomputed.
	 */
	public static final String TAG = PlanetListFragment.class.getSimpleName();
	public static final String LIST_SECONDARY = "isSecondary";

	private static final String LIST_POSITION = "choice";

	/**
	 * Saved under LIST_POSITION and restored in onCreateView; it starts at 0, so the first
	 * landscape resume shows the first planet.
	 */
	private int mCurCheckPosition = 0;
	private boolean isSecondary;
	private AdView mAdview;

	private ListView mPlanetList;
	private PlanetListAdapter ListAdapter;
	private PlanetDetailFragment mPlanetDetails;

	// Bound service that sends planet computation updates
	private Intent intentZodiaComputeService;
	private Messenger mService = null;
	boolean mBound;
	/**
	 * The handler holds the fragment only weakly, so the Messenger handed to the service does not
	 * keep a destroyed fragment alive.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler(this));

	// this is the event driven section use to communicate with the service
	// every time it sends a message
	static class IncomingHandler extends Handler {
		private WeakReference<PlanetListFragment> mFrag;

		IncomingHandler(PlanetListFragment aFragment) {
			mFrag = new WeakReference<PlanetListFragment>(aFragment);
		}


		@Override
		public void handleMessage(Message msg) {
			if (mFrag != null) {
				PlanetListFragment theFrag = mFrag.get();
				// mBound is set in onStart, after onCreateView has created ListAdapter, and
				// cleared in onStop, so messages queued after onStop are dropped and ListAdapter
				// is never null here.
				if (theFrag != null && theFrag.mBound) {
					switch (msg.what) {
					// Each list reacts only to its own code: 8 refreshes the primary list and 9
					// refreshes the secondary list.
					case ZodiaComputeService.MSG_NOTIF_PRIMARY: // primary planets updated
						if (!theFrag.isSecondary) {
							theFrag.ListAdapter.notifyDataSetChanged();
						}
						break;
					case ZodiaComputeService.MSG_NOTIF_SECONDARY: // secondary planets updated
						if (theFrag.isSecondary) {
							theFrag.ListAdapter.notifyDataSetChanged();
						}
						break;
					default:
						super.handleMessage(msg);
					}
				}
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Register with code 1 and replyTo, so the service knows where to send codes 8 and 9.
			mService = new Messenger(service);
			try {
				// register this client with the service
				Message msg = Message.obtain(null, ZodiaComputeService.MSG_REGISTER_CLIENT);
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
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		intentZodiaComputeService = new Intent(activity, ZodiaComputeService.class);
		// The fragment must be built through newInstance, because getArguments() is null otherwise
		// and this line would throw.
		isSecondary = getArguments().getBoolean(LIST_SECONDARY);
	}

	@Override
	public void onStart() {
		super.onStart();
		// bindService returning true does not mean connected yet; mService stays null until
		// onServiceConnected runs.
		mBound = getActivity().bindService(intentZodiaComputeService, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Code 2 undoes the code 1 registration sent in onServiceConnected.
		if (mBound) {
			if (mService != null) {
			try {
				// unregister this client from the service
				Message msg = Message.obtain(null, ZodiaComputeService.MSG_UNREGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
			}

			// Detach our existing connection.
			getActivity().unbindService(mConnection);
			// Clearing mBound makes IncomingHandler ignore any update still queued.
			mBound = false;
		}
	}

	public static PlanetListFragment newInstance(Context context, boolean _isSecondary) {
		PlanetListFragment f = new PlanetListFragment();

		// Supply the secondary flag as an argument.
		Bundle args = new Bundle();
		args.putBoolean(LIST_SECONDARY, _isSecondary);
		// Check Current Mode and change title accordingly
		int mode = ModeManager.getInstance().getMode();
		if (!_isSecondary) {
			String[] stringArray = context.getResources().getStringArray(R.array.primary_list_view_title);
			// A negative mode falls back to the first title (-1 becomes 0). There is no upper
			// check, so mode must stay below the title array's length.
			if (mode < 0) mode = 0;
			args.putString("title", stringArray[mode]);
		} else {
			String[] stringArray = context.getResources().getStringArray(R.array.secondary_list_view_title);
			if (mode < 0) mode = 0;
			args.putString("title", stringArray[mode]);
		}

		// keep TAG
		args.putString("TAG", TAG);

		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.native_detail_view, container, false);

		findAllViewsById(root);

		if (AppFeatureHelper.isAdvertisementDisplayed(getActivity()))
			AdManager.getInstance(getActivity()).handleViewAd(mAdview);
		else
			mAdview.setVisibility(View.GONE);

		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurCheckPosition = savedInstanceState.getInt(LIST_POSITION, 0);
		}

		mPlanetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				showDetails(position);
			}
		});

		// initiate the list using the planet list adapter.
		ListAdapter = new PlanetListAdapter(getActivity(), isSecondary);
		mPlanetList.setAdapter(ListAdapter);

		return root;
	}

	private void findAllViewsById(View root) {
		mPlanetList = (ListView) root.findViewById(R.id.PlanetList);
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
		// Updates are ignored while stopped, so the list is redrawn on resume to pick up any
		// recomputation missed while unbound.
		ListAdapter.notifyDataSetChanged();

		// Check what fragment is currently shown, replace if needed.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// If we are in the landscape mode change the list of choice.
			mPlanetList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// We can display everything in-place with fragments,
			// so update the view to highlight the selected item
			// and show the details.
			if (isMenuVisible()) {
				// Only a fragment whose menu is visible fills the detail pane, so a fragment that
				// is not on screen does not replace it.
				showDetails(mCurCheckPosition);
			}
		}
	}

	/**
	 * Helper function to show the details of a selected item, either by
	 * displaying a fragment in place in the current UI, or starting a whole new
	 * activity in which it is displayed.
	 */
	void showDetails(int planetPosition) {
		// Recorded before the orientation branch, so the portrait selection is also what gets
		// saved and later shown in landscape.
		mCurCheckPosition = planetPosition;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mPlanetList.setItemChecked(planetPosition, true);

			// Check what fragment is currently shown, replace if needed.
			Fragment displayedFragment = getChildFragmentManager().findFragmentById(R.id.fragment_detail);
			if (displayedFragment instanceof PlanetDetailFragment) {
				mPlanetDetails = (PlanetDetailFragment) displayedFragment;
			} else {
				mPlanetDetails = null;
			}

			// Replace the pane only when it holds no PlanetDetailFragment, shows another index, or
			// shows the other list. Otherwise the existing fragment is refreshed in place.
			if (mPlanetDetails == null || mPlanetDetails.getShownIndex() != planetPosition || mPlanetDetails.isSecondary() != isSecondary) {
				mPlanetDetails = PlanetDetailFragment.newInstance(planetPosition, isSecondary, 1);

				Log.i("debug", "planet position : " + planetPosition + " secondary : " + isSecondary);

				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_detail, mPlanetDetails);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// showDetails can run from onResume and from clicks. If state was already saved,
				// this transaction may be lost rather than throwing.
				ft.commitAllowingStateLoss();
			} else if (mPlanetDetails.isVisible()) {
				mPlanetDetails.refreshFragment();
			}
		} else {
			// Otherwise we need to launch a new activity to display
			// the selected item.
			Intent intent = new Intent();
			intent.setClass(getActivity(), DetailPagerActivity.class);
			intent.setAction("DetailPagerActivity.PLANET");
			// The title comes from the arguments written by newInstance.
			intent.putExtra("title", getArguments().getString("title"));
			intent.putExtra("index", planetPosition);
			intent.putExtra("secondary", isSecondary);
			startActivity(intent);
		}
	}

	// THIS IS THE CLASS USE IN DISPLAYING AND REFRESHING THE LIST OF THE
	// PLANETS
	static private class PlanetListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Sign> signs;
		private PlanetList planets;
		private PlanetList oppositePlanets;
		private ZodiaCompute.Builder builder;
		private boolean isSecondary;

		public PlanetListAdapter(Context context, boolean _isSecondary) {
			isSecondary = _isSecondary;
			mInflater = LayoutInflater.from(context);
			signs = Sign.getSignsArray(context);
			builder = ZodiaCompute.Builder.getInstance(isSecondary);
			// The list is fetched once. Later notifyDataSetChanged calls re-read this same object.
			planets = builder.getComputedPlanets(true);
			try {
				oppositePlanets = builder.getOppositeZodiaCompute().getPlanets();
			} catch (Exception e) {
				Log.w(TAG, "could not get opposite planets");
				// Without opposite planets, the secondary differences are computed against this
				// list itself.
				oppositePlanets = planets;
			}
		}

		public int getCount() {
			// A null list shows as empty.
			return planets == null ? 0 : planets.size();
		}

		public Planet getItem(int position) {
			return planets.get(position);
		}

		public long getItemId(int position) {
			return planets.get(position).getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.planet_list_item, parent, false);
				// Creates a ViewHolder and store references to the children views
				// Sets the holder as tag
				holder = new ViewHolder();
				holder.PlanetIcon = (ImageView) convertView.findViewById(R.id.PlanetIcon);
				holder.PlanetDiff = (TextView) convertView.findViewById(R.id.PlanetOffset);
				holder.PlanetPosition = (TextView) convertView.findViewById(R.id.PlanetPosition);
				holder.PlanetSign = (ImageView) convertView.findViewById(R.id.PlanetSign);
				holder.PlanetHouse = (TextView) convertView.findViewById(R.id.PlanetHouse);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the views
				holder = (ViewHolder) convertView.getTag();
			}

			if (getCount() != 0) {
				// synchronize to prevent concurrent update
				synchronized (builder.getResult()) {
					Planet planet = planets.get(position);

					// logging
					if (AppFeatureHelper.DEBUG_LOG) {
						Log.v(TAG, String.format("refreshing %-12s (%.2f)...", planet.getName(), planet.getLongitude()));
					}

					// Bind the planet icon
					holder.PlanetIcon.setImageBitmap(DisplayHelper.getPlanetDrawable(convertView.getContext(), planet));
					holder.PlanetIcon.setColorFilter(planet.getPaint().getColorFilter());

					// The adapter's isSecondary never changes, so a recycled row never needs
					// PlanetDiff made visible again.
					if (isSecondary) // Bind planet difference from primary planet
						holder.PlanetDiff.setText(DisplayHelper.DisplayPlanetDiff(oppositePlanets, planet));
					else
						holder.PlanetDiff.setVisibility(View.GONE);

					// Bind planet position & retrograde status
					holder.PlanetPosition.setText(DisplayHelper.DisplayPlanetLongitude(planet) + " " + DisplayHelper.GetRetrograde(planet));

					// Bind sign drawable
					if (planet.getSignIndex() > -1 && planet.getSignIndex() < signs.size()) {
						Sign sign = signs.get(planet.getSignIndex());
						holder.PlanetSign.setImageBitmap(DisplayHelper.getSignDrawable(convertView.getResources(), sign));
						holder.PlanetSign.setColorFilter(sign.getPaint().getColorFilter());
					}

					if (isSecondary) // Bind house
						holder.PlanetHouse.setText(DisplayHelper.GetHouse(convertView.getResources(), planet));
					else
						// Bind house
						holder.PlanetHouse.setText(DisplayHelper.GetHouse(convertView.getResources(), planet));
				}
			} else {
				holder.PlanetPosition.setText("---- --");
				holder.PlanetHouse.setText("---");
			}
			return convertView;
		}

		// ViewHolder keeps the item's child views to avoid repeated lookups.
		static class ViewHolder {
			ImageView PlanetIcon;
			ImageView PlanetSign;
			TextView PlanetDiff;
			TextView PlanetPosition;
			TextView PlanetHouse;
		}
	}
}
