package com.pelnedor.AstroTab.ui.widget;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.EditCompositeActivity;
import com.pelnedor.AstroTab.util.AnalyticsUtils;
import com.pelnedor.AstroTab.util.AppFeatureHelper;

/**
 * A custom preference that provides an interface to adjust planet list
 */
public class PlanetPreference extends DialogPreference {

	/**
	 * Static, so every instance and the static adapter share them. The adapter reads this list
	 * directly, and each bind replaces it with a fresh clone.
	 */
	private static PlanetList mPlanetList = new PlanetList();
	private static boolean isSecondary;
	private DragSortListView mDslv;
	private EfficientAdapter adapter;
	/**
	 * Equal positions are skipped; otherwise the item is taken out and reinserted at the target
	 * position.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				Planet item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
			}
		}
	};

	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Children are removed by id before the item itself, so none of them stay in the list
			// without it.
			Planet item = adapter.getItem(which);

			/* First remove the child planets */
			for (Integer id : item.getChildrens()) {
				// remove(int) ignores an id of -1.
				adapter.remove(id.intValue());
			}

			/* Remove this item from childrens as well if we have a child */
			if (!item.isAdult()) {
				for (Planet.Ascendance.Condition c : item.getAscendance().getConditionList()) {
					for (Planet.Ascendance.Parent p : c.getParentsList()) {
						if (!p.getPlanet().equals(item)) {
							p.getPlanet().removeChild(item.getId());
						}
					}
				}
			}
			adapter.remove(item);
		}
	};

	private Intent mCompositeIntent;

	/**
	 * Receives the planet built by EditCompositeActivity and links it to parents in the current
	 * list before adding it. Without a "planet" extra, the receiver only refreshes the rows.
	 */
	private BroadcastReceiver onEvent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();

			/* Add this new planet to my main list */
			Planet newPlanet = (Planet) extras.getSerializable("planet");
			if (newPlanet != null) {
				newPlanet.setParentToList(mPlanetList);
				mPlanetList.add(newPlanet);
			}
			adapter.notifyDataSetChanged();
		}
	};

	public PlanetPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Set the default buttons
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	/**
	 * The list the dialog edits, with the composites already added there: EditCompositeActivity
	 * numbers a new composite in it.
	 */
	public static PlanetList getPlanetList() {
		return mPlanetList;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onEvent);
		// Only OK applies changes. Cancel discards them, because the next bind clones the list
		// again. The service is stopped before the builder gets the list and restarted afterwards,
		// so it never runs while the list changes.
		if (positiveResult) {
			/* Intent for launching background computing */
			Intent intent = new Intent(this.getContext(), ZodiaComputeService.class);

			/* Stop service first to avoid conflict */
			getContext().stopService(intent);

			/* Modify the list */
			ZodiaCompute.Builder.getInstance(isSecondary).setComputedPlanets(mPlanetList, false);

			/* Restart the service */
			getContext().startService(intent);
		}
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Retrieve the View object from its XML description
		View root = inflater.inflate(R.layout.planet_preference, null, false);

		mDslv = (DragSortListView) root.findViewById(R.id.PlanetListView);

		/* Build controller */
		DragSortController mController = buildController(mDslv);
		mDslv.setFloatViewManager(mController);
		mDslv.setOnTouchListener(mController);
		mDslv.setDragEnabled(true);
		mDslv.setCacheColorHint(Color.TRANSPARENT);

		/* Header for adding */
		TextView item = (TextView) inflater.inflate(R.layout.planet_display_list_add_item, null);
		// The two header rows take positions 0 and 1, which the click handler below relies on.
		mDslv.addHeaderView(item, null, true);
		TextView itemComposite = (TextView) inflater.inflate(R.layout.planet_display_list_add_item, null);
		itemComposite.setText(R.string.pref_planet_add_composite_to_list);
		mDslv.addHeaderView(itemComposite, null, true);

		mDslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					displayPlanetListPopup();
				} else if (position == 1) {
					displayCompositeListPopup();
				}
			}
		});

		return root;
	}

	private DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		// Without this, onRemove never fires.
		controller.setRemoveEnabled(true);
		return controller;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		AnalyticsUtils.getInstance(getContext()).trackPageView("/PlanetPreference");

		/* First check the setting type interface */
		isSecondary = this.getKey().equals("transit");

		/* Get the full list */
		mPlanetList = ZodiaCompute.Builder.getInstance(isSecondary).init().getComputedPlanets(true).clone();

		/* Then create and set the adapter */
		adapter = new EfficientAdapter(getContext());

		// Set only after the static list has been replaced, because the adapter reads it on every
		// call.
		mDslv.setDropListener(onDrop);
		mDslv.setRemoveListener(onRemove);
		mDslv.setAdapter(adapter);
	}

	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		static class ViewHolder {
			TextView planetName;
		}

		private EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mPlanetList.size();
		}

		@Override
		public Planet getItem(int position) {
			return mPlanetList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are planet ids, so a planet id must appear only once in the list.
			return mPlanetList.get(position).getId();
		}

		public void remove(Planet planet) {
			mPlanetList.remove(planet);
			notifyDataSetChanged();
		}

		public void remove(int id) {
			if (id != -1) {
				mPlanetList.remove(mPlanetList.getId(id));
				notifyDataSetChanged();
			}
		}

		public void insert(Planet planet, int position) {
			mPlanetList.add(position, planet);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A ViewHolder keeps references to children views to avoid
			// unnecessary calls to findViewById() on each row.

			// When convertView is not null, we can reuse it directly, there is
			// no need to re-inflate it. We only inflate a new View when the
			// convertView supplied by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.planet_display_list_item, null);
				// Creates a ViewHolder and store references to the child view
				// we want to bind data to.
				holder = new ViewHolder();
				holder.planetName = (TextView) convertView.findViewById(R.id.planetName);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder
			Planet planet = mPlanetList.get(position);
			holder.planetName.setText(planet.getName());

			return convertView;
		}
	}

	private void displayCompositeListPopup() {
		mCompositeIntent = new Intent();
		mCompositeIntent.setClass(getContext(), EditCompositeActivity.class);
		// Tells EditCompositeActivity which builder the new planet belongs to.
		mCompositeIntent.putExtra("secondary", isSecondary);

		String[] compositeList = getContext().getResources().getStringArray(R.array.add_composite_menu);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		AlertDialog dialogList = builder.setItems(compositeList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The receiver is registered before the activity starts, so its completion
				// broadcast reaches onEvent. Choices other than 0 and 1 register it without
				// starting anything.
				IntentFilter filter = new IntentFilter("com.pelnedor.AstroTab.ui.EditCompositeActivity.action.COMPLETE");
				LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onEvent);
				LocalBroadcastManager.getInstance(getContext()).registerReceiver(onEvent, filter);
				switch (which) {
				case 0:
					mCompositeIntent.setAction("cond_1");
					getContext().startActivity(mCompositeIntent);
					break;
				case 1:
					mCompositeIntent.setAction("cond_2");
					getContext().startActivity(mCompositeIntent);
					break;
				}
			}
		}).create();

		dialogList.show();
	}

	private void displayPlanetListPopup() {
		final PlanetList planetAvailable = new PlanetList();

		// Only computable planets not already in the list are offered. If none remain, a toast is
		// shown instead of a dialog.
		int[] allPlanet = AppFeatureHelper.getComputablePlanetList(getContext(), false);

		// Create a PlanetList of available planet
		for (int planetid : allPlanet) {
			if (!mPlanetList.contains(planetid)) {
				planetAvailable.add(new Planet(getContext(), planetid, isSecondary));
			}
		}

		String[] items = planetAvailable.getNames();

		if (items.length == 0) {
			Toast.makeText(getContext(), R.string.pref_planet_add_no_more, Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		AlertDialog dialogList = builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Planet newPlanet = planetAvailable.get(which);

				// Some planets need a parent planet in the list
				switch (newPlanet.getId()) {
				// Ids 24 and 25 need a parent (ids 10 and 11). One already in the list is reused,
				// otherwise a new one is created, and the parent is added before the child.
				case 24:
					Planet parent = mPlanetList.getId(10);
					if (parent == null)
						parent = new Planet(getContext(), 10, isSecondary);
					mPlanetList.add(parent);
					newPlanet.setParent(0, parent, 0, 180);
					break;

				case 25:
					Planet parentMoon = mPlanetList.getId(11);
					if (parentMoon == null) {
						parentMoon = new Planet(getContext(), 11, isSecondary);
					}
					mPlanetList.add(parentMoon);
					newPlanet.setParent(0, parentMoon, 0, 180);
					break;
				}

				mPlanetList.add(newPlanet);
				adapter.notifyDataSetChanged();
			}
		}).create();

		dialogList.show();
	}
}
