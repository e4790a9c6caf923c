/*
 * Shows interpretation texts chosen by the current ModeManager mode, and in mode 2 also three
 * progress bars filled from database-derived values. The ad and the free-version popup are set up
 * once in onCreateView. onStart binds to ZodiaComputeService and calls refreshFragment. Once the
 * connection registers mMessenger, either chart notification re-runs refreshFragment while bound.
 * Each refresh opens its own cSQLiteManager and closes it at the end.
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
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cSQLiteManager;
import com.pelnedor.AstroTab.util.AdManager;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.lang.ref.WeakReference;

public class InterpretationTextFragment extends Fragment {

	public static final String TAG = InterpretationTextFragment.class.getSimpleName();
		
	/**
	 * True only between a successful bindService in onStart and the unbind in onStop; refreshes
	 * from the handler are skipped while it is false.
	 */
	boolean mBound;

	private Messenger mService = null;
	final Messenger mMessenger = new Messenger(new IncomingHandler(this));
	private Intent intentZodiaComputeService;

	private LinearLayout mTransitBars;
	private TextView mSunInterp;
	private RelativeLayout mFreePopup;
	private TextView mFreeText;
	private TextView mAscInterp;
	private TextView mMoonInterp;
	private ProgressBar mHealthBar;
	private ProgressBar mWorkBar;
	private ProgressBar mLoveBar;
	private AdView mAdview;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		intentZodiaComputeService = new Intent(activity, ZodiaComputeService.class);
	}	

	@Override
	public void onStart() {
		super.onStart();
		mBound = getActivity().bindService(intentZodiaComputeService, mConnection, Context.BIND_AUTO_CREATE);
		// The views already exist because onCreateView runs before onStart. Refreshing here covers
		// changes made while the fragment was stopped and received no notifications.
		refreshFragment();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mBound)
		{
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
			mBound = false;
		}		
	}
	
	/**
	 * Picks the title from the interpretation title array by the current mode, treating mode -1 as
	 * 0.
	 */
	public static InterpretationTextFragment newInstance(Context mContext) {
		InterpretationTextFragment f = new InterpretationTextFragment();

		Bundle args = new Bundle();
		int mode = ModeManager.getInstance().getMode();
		String[]strArray = mContext.getResources().getStringArray(R.array.interpretation_view_title);
		if (mode == -1)
			mode = 0;
		args.putString("title", strArray[mode]);
		args.putString("TAG", TAG);
		f.setArguments(args);
		
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
				
		View root = inflater.inflate(R.layout.native_text_view, container,false);
						
		findAllViewsById(root);
		
		// handleViewAd's result decides whether the free-version popup is shown. When ads are off,
		// both the popup and the ad view are hidden.
		if (AppFeatureHelper.isAdvertisementDisplayed(getActivity()))
		{
			if (AdManager.getInstance(getActivity()).handleViewAd(mAdview))
			{
				mFreePopup.setVisibility(View.VISIBLE);
			}
			else
				mFreePopup.setVisibility(View.GONE);
		}
		else
		{
			mFreePopup.setVisibility(View.GONE);
			mAdview.setVisibility(View.GONE);
		}
		
		return root;		
	}

	private void findAllViewsById(View root)
	{
		mSunInterp = (TextView) root.findViewById(R.id.sun_text);
		mAscInterp = (TextView) root.findViewById(R.id.asc_text);
		mMoonInterp = (TextView) root.findViewById(R.id.moon_text);
		mTransitBars = (LinearLayout) root.findViewById(R.id.transitBars);
		mHealthBar = (ProgressBar) root.findViewById(R.id.healthBar);
		mWorkBar = (ProgressBar) root.findViewById(R.id.workBar);
		mLoveBar = (ProgressBar) root.findViewById(R.id.loveBar);		
		mFreePopup = (RelativeLayout) root.findViewById(R.id.free_popup);
		mAdview = (AdView) root.findViewById(R.id.adText);
		mFreeText = (TextView) root.findViewById(R.id.free_text);
	}
	
	/**
	 * Returns early when the fragment is not added, because the handler may call it at other
	 * times. The transit bars are hidden first and made visible again only in case 2. A mode
	 * matching none of the cases leaves every text unchanged but still closes the database.
	 */
	private void refreshFragment() throws IllegalStateException
	{
		if (!isAdded()) {
			return;
		}
		
		mTransitBars.setVisibility(View.GONE);

		cSQLiteManager dbManager = new cSQLiteManager(getActivity());
		
		switch (ModeManager.getInstance().getMode())
		{
		case 2:
			mTransitBars.setVisibility(View.VISIBLE);
			// The table is read in order as health, work and love.
			int[] table = DisplayHelper.GetHWLInterpretation(dbManager);
			mHealthBar.setProgress(table[0]);
			mWorkBar.setProgress(table[1]);
			mLoveBar.setProgress(table[2]);
			
			mSunInterp.setText(DisplayHelper.GetEventInterpretation(dbManager, 0));
			
			String moodString = DisplayHelper.GetHumorInterpretation(getActivity(), 0);	
			// An empty mood string leaves mAscInterp showing whatever text it had before.
			if (!moodString.equals(""))
				mAscInterp.setText(getResources().getString(R.string.transit_mood, moodString));
			mMoonInterp.setText("");
			mFreeText.setText(R.string.free_text_transit);
			mFreeText.setMovementMethod(LinkMovementMethod.getInstance());
			break;
		case 3:
			String moodStringSyn = DisplayHelper.GetSynastryInterpretation(dbManager, 5);
			// As with the mood above, an empty result leaves the previous sun text in place.
			if (!moodStringSyn.equals(""))
				mSunInterp.setText(getResources().getString(R.string.synastry, moodStringSyn));
			mAscInterp.setText("");
			mMoonInterp.setText("");
			mFreeText.setText(R.string.free_text_transit);
			mFreeText.setMovementMethod(LinkMovementMethod.getInstance());	
			break;	
		case 1:			
			mSunInterp.setText(DisplayHelper.GetSunInterpretation(dbManager));
			mAscInterp.setText(DisplayHelper.GetAscInterpretation(dbManager));
			mMoonInterp.setText(DisplayHelper.GetMoonInterpretation(dbManager));
			mFreeText.setText(R.string.free_text_natal);
			mFreeText.setMovementMethod(LinkMovementMethod.getInstance());
			break;
		// Clears the three texts but leaves the free text untouched.
		case 0:
			mSunInterp.setText("");
			mAscInterp.setText("");
			mMoonInterp.setText("");
			break;
		}
		
		// Runs after every branch, so each refresh releases the database it opened.
		dbManager.close();
	}

	/**
	 * Unlike the house list, both the primary and the secondary notification trigger a full
	 * refresh.
	 */
	static class IncomingHandler extends Handler {
		private WeakReference<InterpretationTextFragment> mFrag;
		
		IncomingHandler(InterpretationTextFragment aFragment) {
			mFrag = new WeakReference<InterpretationTextFragment>(aFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			
			if (mFrag == null)
				return;
			
			InterpretationTextFragment theFrag = mFrag.get();
			
			if (theFrag == null)
				return;
			
			switch (msg.what) {			
					
			case ZodiaComputeService.MSG_NOTIF_PRIMARY:						
			case ZodiaComputeService.MSG_NOTIF_SECONDARY:
				if (theFrag.mBound)
					theFrag.refreshFragment();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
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
