package com.pelnedor.AstroTab.ui.phone;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.widget.PlotChartView;
import com.pelnedor.AstroTab.util.ModeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Redraws the plot chart whenever the bound service reports an update with code 8, 9 or 10.
 */
public class PlotChartFragment extends Fragment {
	public static final String TAG = PlotChartFragment.class.getSimpleName();

	private LinearLayout mRangeLabels;
	private PlotChartView mPlotChartView;

	private Intent intentZodiaComputeService;
	private Messenger mService = null;
	boolean mBound;
	/**
	 * The weak reference in IncomingHandler keeps the service's reply Messenger from holding this
	 * fragment alive.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

	// //////////////////////////////////////////////////////////////////////
	// OVERRIDDEN FUNCTION
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		intentZodiaComputeService = new Intent(activity, ZodiaComputeService.class);
	}

	@Override
	public void onStart() {
		super.onStart();
		mBound = getActivity().bindService(intentZodiaComputeService, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Code 2 unregisters the replyTo that was registered with code 1 in onServiceConnected.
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
			// Once cleared, queued updates no longer trigger a redraw.
			mBound = false;
		}
	}

	public static PlotChartFragment newInstance(Context context) {
		PlotChartFragment f = new PlotChartFragment();

		// Supply the title as an argument.
		Bundle args = new Bundle();
		// Check Current Mode and change title accordingly
		int mode = ModeManager.getInstance().getMode();
		String[] stringArray = context.getResources().getStringArray(R.array.Plotchart_view_title);
		// A negative mode uses the first title. Mode must stay below the title array's length.
		if (mode < 0) mode = 0;
		args.putString("title", stringArray[mode]);
		// keep TAG
		args.putString("TAG", TAG);

		f.setArguments(args);
		return f;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.plot_chart_view, container, false);

		findAllViewsById(root);
		// The graph is initialised before any refreshFragment call can reach update().
		mPlotChartView.initGraph();

		// setup labels
		mRangeLabels.removeAllViews();

		float size = getActivity().getResources().getDimension(R.dimen.sign_image_size);
		// Width is the sign image size. A height of 0 with weight 1 gives every sign label an
		// equal share of the layout's height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) size, 0, 1f);

		ArrayList<Sign> signs = Sign.getSignsArray(getActivity());
		for (Sign sign : signs) {
			ImageView view = new ImageView(getActivity());
			view.setImageBitmap(sign.getBitmap(getActivity()));
			// Inserting at index 0 reverses the order: with 12 signs, the first sign ends up last
			// and the twelfth first.
			mRangeLabels.addView(view, 0, params);
		}

		return root;
	}

	private void findAllViewsById(ViewGroup root) {
		mPlotChartView = (PlotChartView) root.findViewById(R.id.PlotChartView);
		mRangeLabels = (LinearLayout) root.findViewById(R.id.RangeLabels);
	}

	public void refreshFragment() {
		mPlotChartView.update();
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// SERVICE RELATED METHODS
	static class IncomingHandler extends Handler {
		private WeakReference<PlotChartFragment> mFrag;

		IncomingHandler(PlotChartFragment aFragment) {
			mFrag = new WeakReference<PlotChartFragment>(aFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mFrag != null) {
				PlotChartFragment theFrag = mFrag.get();
				if (theFrag != null) {
					switch (msg.what) {
					// computation updates from the service
					case ZodiaComputeService.MSG_NOTIF_PRIMARY:
					// Unlike the planet list, this chart also redraws on code 10.
					case ZodiaComputeService.MSG_NOTIF_SECONDARY:
					case ZodiaComputeService.MSG_NOTIF_WINDOW:
						// Updates arriving after onStop are ignored.
						if (theFrag.mBound) theFrag.refreshFragment();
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
			// mService stays null until this runs, and onStop sends the unregister message only when it is set.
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
}
