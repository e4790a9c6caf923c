/*
 * Shows a list of zodiac events taken either from a saved search entry or from the events computed
 * by ZodiaCompute, chosen by the intent action in onCreate. onStart binds to ZodiaComputeService,
 * and on connection the activity registers its Messenger; onStop unregisters and unbinds. Service
 * messages only make the adapter redraw. Tapping a row opens its context menu, whose entries
 * return the row to the caller, show a details dialog or add a calendar event. In notification
 * view, new events get a dark gray row background that fades out.
 */
package com.pelnedor.AstroTab.ui;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Script.ZodiacEvent;
import com.pelnedor.AstroTab.Script.ZodiacEventList;
import com.pelnedor.AstroTab.Services.SearchHistoryEntry;
import com.pelnedor.AstroTab.Services.SearchHistoryList;
import com.pelnedor.AstroTab.Services.SearchManager;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.util.ActionBarListActivity;
import com.pelnedor.AstroTab.util.AnalyticsUtils;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;
import com.pelnedor.AstroTab.util.UIUtils;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ZodiacEventListActivity extends ActionBarListActivity {

	/**
	 * Intent action values: onCreate uses them to pick the data source, and the adapter uses them
	 * to decide on highlighting; ITEM names an int extra read in notification view.
	 */
	public static final String NOTIFICATION_VIEW = "ZodiacEventListActivity.notication";
	public static final String SEARCH_VIEW = "ZodiacEventListActivity.search";
	public static final String ITEM = "ZodiacEventListActivity.item";

	/**
	 * Item ids shared by the options menu (DELETE_ALL) and the context menu handlers.
	 */
	private static final int DELETE_ALL = 0;
	private static final int GO_TO_DATE = 1;
	private static final int GO_TO_BEGIN = 2;
	private static final int GO_TO_END = 3;
	private static final int DETAILS = 4;
	private static final int SET_AS_CALENDAR = 5;

	private ZodiacEventList mZodiacEventList;
	private ZodiacEventListAdapter mZodiacEventAdapter;
	/**
	 * Static so the static adapter class can read it when formatting rows; onCreate must set it
	 * before the list is drawn.
	 */
	private static Date mDate;
	/**
	 * Set only in notification view, defaulting to 0 when the extra is absent.
	 */
	private int mItem;
	private Intent intentZodiaComputeService;
	/**
	 * Holds the result of bindService, so onStop unbinds only after a bind that succeeded.
	 */
	private boolean mBound;
	/**
	 * Null until onServiceConnected runs, and again after the service disconnects.
	 */
	private Messenger mService = null;
	// receives messages from the compute service
	final Messenger mMessenger = new Messenger(new IncomingHandler(this));

	@Override
	protected void onStart() {
		super.onStart();

		intentZodiaComputeService = new Intent(this, ZodiaComputeService.class);

		if (!mBound) {
			// BIND_AUTO_CREATE starts the service if needed; the guard prevents a second binding
			// on the same connection.
			mBound = bindService(intentZodiaComputeService, mConnection,
					Context.BIND_AUTO_CREATE);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		// If we have received the service, and hence registered with it, then
		// now is the time to unregister.
		if (mBound) {
			if (mService != null) {
				try {
					// Carries the same mMessenger that was registered in onServiceConnected, so
					// the service can match the client to drop.
					Message msg = Message.obtain(null, ZodiaComputeService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			// Reset so the next onStart binds again.
			mBound = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		AnalyticsUtils.getInstance(this).trackPageView("/ZodiacEventList");

		// Index into the search history, defaulting to 0.
		int searchListPosition = getIntent().getIntExtra("SearchItemPosition",
				0);
		String action = getIntent().getAction();
		// The action decides where the events come from; the adapter below reads the list, so one
		// of these branches has to set it.
		if (action.equals(SEARCH_VIEW)) {
			SearchHistoryList<SearchHistoryEntry> mSearchEntryList = SearchManager
					.getInstance().getSearchList(this);
			mZodiacEventList = mSearchEntryList
					.getZodiacEventList(searchListPosition);
			// Search results are formatted against the current time.
			mDate = new Date();
		} else if (action
				.equals(ZodiacEventListActivity.NOTIFICATION_VIEW)) {
			// notification view shows the events computed by ZodiaCompute
			mZodiacEventList = ZodiaCompute.Builder.getInstance(
					ModeManager.getInstance().isDualChart()).getComputedZodiacEvents();
			// Notification view formats events against the date the service put in the intent.
			mDate = (Date) getIntent().getSerializableExtra(
					ZodiaComputeService.DATE_EXTRA);
			mItem = getIntent().getIntExtra(
					ZodiacEventListActivity.ITEM, 0);
		}

		// An empty list shows the no-result title instead of the event title.
		if (mZodiacEventList.size() == 0)
			setTitle(R.string.search_no_result);
		else
			setTitle(R.string.zodiac_event_title);

		// The ArrayAdapter keeps this list object, so clearing or changing mZodiacEventList and
		// then calling notifyDataSetChanged redraws from it.
		mZodiacEventAdapter = new ZodiacEventListAdapter(this, mZodiacEventList,
				action);
		this.setListAdapter(mZodiacEventAdapter);
		// [M] long toque
		registerForContextMenu(this.getListView());

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// [M] com List top vazia so tem o delete
		MenuItemCompat.setShowAsAction(
			menu.add(Menu.NONE, DELETE_ALL, Menu.FIRST, getString(R.string.notif_list_delete))
			.setIcon(android.R.drawable.ic_menu_delete), MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Up navigation starts MainActivity with CLEAR_TOP, which brings back an existing
		// instance, and then closes this screen.
		if (item.getItemId() == android.R.id.home) {
			Intent parentActivityIntent = new Intent(this,
					MainActivity.class);
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			        Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(parentActivityIntent);
			finish();
			return true;
		}

		// Empties the shared list and redraws; the call then still goes on to the superclass.
		if (item.getItemId() == ZodiacEventListActivity.DELETE_ALL) {
			mZodiacEventList.clear();
			mZodiacEventAdapter.notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The position identifies which row the menu was opened for.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ZodiacEvent E = mZodiacEventAdapter.getItem(info.position);

		DisplayHelper.DisplayZodiacEvent(getResources(), E, mDate);

		// [A] contextmenu
		if (E.getEventType() == 3) {

			menu.add(0, GO_TO_DATE, 0,
					getString(R.string.zodiac_event_goto));
			menu.add(0, DETAILS, 0,
					getString(R.string.zodiac_event_details));

			// The calendar entry is offered only when UIUtils.isICS reports a new enough platform.
			if (UIUtils.isICS()) {
				menu.add(0, SET_AS_CALENDAR, 0,
						getString(R.string.zodiac_event_calendar));
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		ZodiacEvent E = mZodiacEventAdapter.getItem(info.position);

		// The three go-to items return the row position and a "where" hint to the calling
		// activity, and finish closes this screen so the caller receives the result.
		if (item.getItemId() == GO_TO_DATE) {
			setResult(
					RESULT_OK,
					new Intent().putExtra("row", info.position).putExtra(
							"where", "middle"));
			finish();
			return true;
		} else if (item.getItemId() == GO_TO_BEGIN) {
			setResult(
					RESULT_OK,
					new Intent().putExtra("row", info.position).putExtra(
							"where", "begin"));
			finish();
			return true;
		} else if (item.getItemId() == GO_TO_END) {
			setResult(
					RESULT_OK,
					new Intent().putExtra("row", info.position).putExtra(
							"where", "end"));
			finish();
			return true;
		} else if (item.getItemId() == DETAILS) {
			// Builds the details text from the event and mDate and shows it in a
			// HelpDialogFragment.
			CharSequence text = DisplayHelper.DisplayZodiacEventInformations(getResources(),
					E, mDate, false);

			String title = getString(R.string.zodiac_event_popup_title);
			HelpDialogFragment helpDialog = HelpDialogFragment.newInstance(
					title, text);
			helpDialog.show(getSupportFragmentManager(), "zodiacevent");
			return true;

		} else if (item.getItemId() == SET_AS_CALENDAR) {
			E.setAsCalendarEvent(this);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	private static class ZodiacEventListAdapter extends
			ArrayAdapter<ZodiacEvent> {

		/**
		 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
		 */
		static class ViewHolder {
			TextView fromText;
			TextView toText;
			ImageView icon;
			LinearLayout root;
		}

		private LayoutInflater mInflater;
		/**
		 * Decoded once in the constructor and set as the icon of every row.
		 */
		private Bitmap mIconUnknown;
		private String mActivityAction;

		public ZodiacEventListAdapter(Context context, ZodiacEventList objects,
				String activityAction) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);

			mActivityAction = activityAction;
			Resources res = context.getResources();
			mIconUnknown = BitmapFactory.decodeResource(res,
					R.drawable.icon_unknown);
		}

		/**
		 * Replaces the adapter's contents; addAll needs Honeycomb, so older platforms add the
		 * events one at a time.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void update(ZodiacEventList mZodiacEventList) {
			this.clear();
			if (UIUtils.isHoneycomb())
				this.addAll(mZodiacEventList);
			else
				for (ZodiacEvent e : mZodiacEventList) {
					this.add(e);
				}
		}

		/**
		 * Fades a view's dark gray background: alpha goes from 255 to 1 in steps of 1, with a 20
		 * ms sleep between steps, which takes about 255 × 20 ms ≈ 5.1 s. publishProgress hands
		 * each colour to onProgressUpdate on the UI thread.
		 */
		private class ChangeColor extends AsyncTask<View, Integer, Void> {
			private View view;

			@Override
			protected Void doInBackground(View... params) {
				view = params[0];
				int r, g, b, a = 255, factor = 1;
				r = Color.red(Color.DKGRAY);
				g = Color.green(Color.DKGRAY);
				b = Color.blue(Color.DKGRAY);
				while (a > 0) {
					publishProgress(Color.argb(a, r, g, b));
					a -= factor;
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						Log.i("TAG", "InterruptedException");
					}
				}
				// 0 equals Color.TRANSPARENT, so the fade ends fully clear.
				publishProgress(0);
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				view.setBackgroundColor(values[0]);
				super.onProgressUpdate(values);
			}
		}

		// Helper method to start color animation
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void startChangeColor(View v) {
			// From Honeycomb on, execute runs tasks one after another, so the thread pool is used
			// to let several rows fade at the same time.
			if (UIUtils.isHoneycomb())
				new ChangeColor()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, v);
			else
				new ChangeColor().execute(v);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new row is inflated only when the list has no recycled view to reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.event_list_item,
						parent, false);
				holder = new ViewHolder();
				holder.fromText = (TextView) convertView.findViewById(R.id.from);
				holder.toText = (TextView) convertView.findViewById(R.id.to);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.root = (LinearLayout) convertView
						.findViewById(R.id.itemRoot);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Set again on every bind, so a plain tap opens the same context menu as a long press.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// [M] toque a Row mostra menu
					v.showContextMenu();
				}
			});

			// Bind the data efficiently with the holder.
			if (mActivityAction.equals(NOTIFICATION_VIEW)
					&& getItem(position).isNew()) {
				holder.root.setBackgroundColor(Color.DKGRAY);
				startChangeColor(holder.root);
			} else
				holder.root.setBackgroundColor(Color.TRANSPARENT);

			// setRead returns the event, and that returned event is used for the text below.
			final ZodiacEvent E = getItem(position).setRead();

			// The first string goes into the "from" view and the second into the "to" view.
			String[] text = DisplayHelper.DisplayZodiacEvent(
					convertView.getResources(), E, mDate);

			holder.fromText.setText(text[0]);
			holder.toText.setText(text[1]);
			holder.icon.setImageBitmap(mIconUnknown);

			return convertView;
		}// zodiaevent getView
	}// ZodiacEventListAdapter

	/**
	 * Holds the activity through a weak reference, so queued messages do not keep a finished
	 * activity in memory.
	 */
	static class IncomingHandler extends Handler { 		 
		private WeakReference<ZodiacEventListActivity> weakRef;

		IncomingHandler(ZodiacEventListActivity activity) {
			weakRef = new WeakReference<ZodiacEventListActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			ZodiacEventListActivity mActivity = null;
			if (weakRef != null) {
				mActivity = weakRef.get();
				// Messages that arrive after the activity has been collected are ignored.
				if (mActivity == null) return;
			}			
			// [M2] ver onstart - onstop
			switch (msg.what) { 				 
			// Both notification kinds just redraw the list from the adapter's current data.
			case ZodiaComputeService.MSG_NOTIF_PRIMARY:
				if (mActivity != null)
					mActivity.mZodiacEventAdapter.notifyDataSetChanged();
				break;
			case ZodiaComputeService.MSG_NOTIF_SECONDARY:
				if (mActivity != null)
					mActivity.mZodiacEventAdapter.notifyDataSetChanged();
				break;
			default:
				// Unknown message codes go to the default Handler behaviour.
				super.handleMessage(msg);
			}
		}
	}

	// Handles the connection to the compute service

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			mService = new Messenger(service);

			// We want to monitor the service for as long as we are
			// connected to it.
			try {
				// Registers this client: replyTo gives the service the Messenger to reply to, and
				// the bundle names the activity under "class".
				Message msg = Message.obtain(null, ZodiaComputeService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;

				Bundle b = new Bundle();
				String activityClass = "ZodiacEventListActivity";
				b.putString("class", activityClass);
				msg.setData(b);

				mService.send(msg);

			} catch (RemoteException e) {
			}
		}

		// Only mService is cleared here; mBound stays true, so onStop still unbinds.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
		}
	};
}
