/*
 * Hosts the main screen: an action-bar dropdown picks a chart mode, mode changes are relayed to a
 * background compute service, and menu entries open other screens or the help dialog. onCreate
 * registers this activity as the ModeManager listener and then selects the initial dropdown item.
 * Selection runs onNavigationItemSelected, which checks for names before calling mode.setMode, and
 * onModeChanged starts ZodiaComputeService with the new mode. The current mode lives in
 * mCurrentMode and is saved under "mode". Back asks for confirmation and stops the service before
 * finishing, and onDestroy cancels notification 0 and stores the service's date.
 */
package com.pelnedor.AstroTab.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.ui.tablet.InterpretationTextActivity;
import com.pelnedor.AstroTab.util.AdManager;
import com.pelnedor.AstroTab.util.AnalyticsUtils;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.ModeManager;
import com.pelnedor.AstroTab.util.UIUtils;

public class MainActivity extends SlidingMenuActivity implements
        ModeManager.OnModeChangedListener {

	private cPrefsManager preference;
	/**
	 * One Intent is reused throughout: each mode change overwrites its extras before starting the
	 * service, and the quit dialog passes the same Intent to stopService.
	 */
	private Intent intentZodiaComputeService;
	private AnalyticsUtils tracker;
	
	private ActionBar actionBar;
	private ModeManager mode;
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Holds -1 until onCreate assigns it from saved state or from ModeManager.
	 */
	private int mCurrentMode = -1;
	/**
	 * Analytics - A string used as the primary key to group data by Category.
	 */
	private static final String CATEGORY_1 = "StoredData";
	private static final String CATEGORY_2 = "Navigation";
	private static final String CATEGORY_3 = "Licencing";

	/**
	 * database version
	 */
	private static final int SQLiteDataBaseVersion = 5;
	/**
	 * AlertDialog identifiers
	 */
	// application not allowed dialog
	private static final int NOT_ALLOWED_DIALOG_ID = 200;

	@Override
	public void onBackPressed() {
		// Back first closes an open sliding menu; the quit prompt appears only when no sliding
		// menu is showing.
		if (isSlidingMenusShowing()) {
			closeSlidingMenus();
		} else {
			CharSequence QuitText = getResources().getText(R.string.QuitText);
			new AlertDialog.Builder(this)
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setMessage(QuitText)
			        .setPositiveButton(android.R.string.ok,
			                new DialogInterface.OnClickListener() {

				                @Override
				                public void onClick(DialogInterface dialog,
				                        int which) {
					                // In this class the service is stopped only here, on a
					                // confirmed quit.
					                stopService(intentZodiaComputeService);
					                finish();
				                }

			                })
			        .setNegativeButton(android.R.string.no,
			                new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog,
				                        int which) {
				                }
			                }).show();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// lock the orientation to portrait unless we are on a tablet
		if (!UIUtils.isTablet(getApplicationContext())) {
			// Phones are locked to portrait; tablets keep free rotation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// split the action bar on devices without a hardware menu key
		if (UIUtils.isICS()
		        && !ViewConfiguration.get(this).hasPermanentMenuKey()) {
			// Uses the same ICS and no-menu-key test as onCreateOptionsMenu, so the split bar
			// appears exactly when the overflow menu is used.
			getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		}

		super.onCreate(savedInstanceState);

		// intent used to start the service
		intentZodiaComputeService = new Intent(this, ZodiaComputeService.class);

		// initialize Ad Manager
		AdManager.getInstance(MainActivity.this);

		// Get tracker.
		tracker = AnalyticsUtils.getInstance(getApplicationContext());

		tracker.trackEvent(CATEGORY_1, "chart", "natal", FM.GetNameCount());

		// initialize aspect library
		ZodiaCompute.Builder.getInstance(false).setContext(this);
		ZodiaCompute.Builder.getInstance(true).setContext(this);

		mode = ModeManager.getInstance(getApplicationContext());
		// Registered before the dropdown selection at the end of onCreate, so a mode set during
		// that selection can reach onModeChanged.
		mode.setOnModeChangedListener(this);

		preference = cPrefsManager.getInstance(getApplicationContext());

		// check if app was launched for the first time
		if (preference.isFirstLaunched()) {

			// tracking app version
			try {
				PackageManager pm = getPackageManager();
				String version = pm.getPackageInfo(getPackageName(), 0).versionName;
				tracker.trackEvent(CATEGORY_2, "version", version, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			String whatsNewTitle = getResources().getString(R.string.WelcomeTitle);
			String whatsNewText = getResources().getString(R.string.WelcomeText);

			new AlertDialog.Builder(this)
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setTitle(whatsNewTitle)
			        .setMessage(Html.fromHtml(whatsNewText))
			        .setPositiveButton(android.R.string.ok,
			                new DialogInterface.OnClickListener() {

				                @Override
				                public void onClick(DialogInterface dialog,
				                        int whichButton) {
					                dialog.dismiss();
				                }
			                }).show();

		}

		// before everything starts up, make sure that the user is allowed
		// to use the app
		if (!AppFeatureHelper.checkAllowance(getApplicationContext())) {
			// showDialog routes through onCreateDialog with this id. Neither of that dialog's
			// buttons finishes the activity, so startup continues either way.
			showDialog(NOT_ALLOWED_DIALOG_ID);
		}

		actionBar = getSupportActionBar();

		// Set up the action bar to show a dropdown list.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// Hide the title in the action bar.
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

		// Set up the dropdown list navigation in the action bar.
		SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(
		        MainActivity.this, R.array.modes,
		        R.layout.support_simple_spinner_dropdown_item);
		actionBar.setListNavigationCallbacks(mSpinnerAdapter,
		        new ActionBar.OnNavigationListener() {

			        @Override
			        public boolean onNavigationItemSelected(int position, long id) {
				        new Intent(MainActivity.this, NameListActivity.class)
				                .putExtra("ListType", "full");
				        // Position 0 needs no names. Natal (1) and composite (2) need at least one
				        // entry in the group requested with false, and synastry (3) needs entries
				        // in both groups. If a check fails, the names menu opens and the dropdown
				        // is moved back: to 0 from 1 or 2, and to 1 from 3. Returning false then
				        // tells the action bar the selection was not handled.
				        switch (position) {
				        // actual charts
				        // check if there are any names in the list and start
				        // natal chart
				        case 1: // natal
				        case 2: // composite
					        if (FM.getNameEntries().getGroupSize(false) == 0) {
						        showNameSlidingMenu();
						        actionBar.setSelectedNavigationItem(0);
						        return false;
					        }
					        break;
				        // check if there are any names in the list and start
				        // synastry chart
				        case 3: // synastry
					        if (FM.getNameEntries().getGroupSize(false) == 0
					                || FM.getNameEntries().getGroupSize(true) == 0) {
						        showNameSlidingMenu();
						        actionBar.setSelectedNavigationItem(1);
						        return false;
					        }
					        break;
				        }
				        // Reached only when the name checks pass, so ModeManager never receives a
				        // chart mode that was refused here.
				        mCurrentMode = position;
				        mode.setMode(mCurrentMode);
				        return true;
			        }
		        });

		// A fresh start takes the mode stored by ModeManager; a recreated activity takes the value
		// written in onSaveInstanceState.
		if (savedInstanceState == null) {
			// Restore the previously selected mode
			mCurrentMode = mode.getMode();
		} else {
			mCurrentMode = savedInstanceState.getInt("mode");
		}

		// Selecting the item runs the navigation callback, so a restored mode goes through the
		// same name checks as a user choice.
		actionBar.setSelectedNavigationItem(mCurrentMode);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than NOT_ALLOWED_DIALOG_ID returns null.
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {
		case NOT_ALLOWED_DIALOG_ID: // dialog informing the user that he isn't
									// allowed to use this application
			builder = new AlertDialog.Builder(this)
			        .setTitle(R.string.licence_title)
			        .setMessage(R.string.licence_text)
			        .setPositiveButton(R.string.licence_buy,
			                new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialog,
				                        int which) {
					                tracker.trackEvent(CATEGORY_3,
					                        "NotAllowed", "buy", 0);
					                // Opens the store page for this package through a market: URI.
					                Intent intent = new Intent(
					                        Intent.ACTION_VIEW,
					                        Uri.parse("market://details?id="
					                                + getPackageName()));
					                startActivity(intent);
				                }
			                })
			        .setNegativeButton(R.string.licence_continue,
			                new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog,
				                        int whichButton) {
					                tracker.trackEvent(CATEGORY_3,
					                        "NotAllowed", "continue", 0);
				                }
			                });
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// use the overflow menu on devices without a hardware menu key
		MenuInflater inflater = getMenuInflater();
		// The overflow variant is inflated on ICS and later devices that have no hardware menu
		// key, matching the split action bar set up in onCreate.
		if (UIUtils.isICS()
		        && !ViewConfiguration.get(this).hasPermanentMenuKey()) {
			inflater.inflate(R.menu.main_menu_overflow, menu);
		} else {
			inflater.inflate(R.menu.main_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (GooglePlayServicesUtil
		        .isGooglePlayServicesAvailable(MainActivity.this) == ConnectionResult.SUCCESS) {
			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationManager mNM;
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.cancel(0);
		// Stores the service's current date through the preferences manager as the activity is
		// destroyed.
		preference.saveDate(ZodiaComputeService.getDate());
		tracker.closeInstance();
	}

	@Override
	public void onModeChanged(int oldMode, int newMode) {
		super.onModeChanged();
		mCurrentMode = newMode;

		// Extras sent on every change: the new mode, speed 1 and window true. Calling startService
		// on a running service delivers a new start command to it rather than creating a second
		// instance.
		intentZodiaComputeService.putExtra(ZodiaComputeService.MODE_EXTRA,
		        mCurrentMode);
		intentZodiaComputeService.putExtra(ZodiaComputeService.SPEED_EXTRA, 1);
		intentZodiaComputeService.putExtra(ZodiaComputeService.WINDOW_EXTRA,
		        true);
		startService(intentZodiaComputeService);
		// switch the display in the action bar
		if (actionBar.getSelectedNavigationIndex() != mCurrentMode) {
			actionBar.setSelectedNavigationItem(mCurrentMode);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button restarts this activity with the Intent that launched it.
			startActivity(getIntent());
			return true;
		case R.id.menu_name_list:
			// start name list
			showNameSlidingMenu();
			return true;
		case R.id.menu_text:
			// start text display
			intent = new Intent(this, InterpretationTextActivity.class);
			startActivity(intent);
			return true;
		case R.id.menu_aspects_list:
			// start aspects layer table
			intent = new Intent(this, AspectGridActivity.class);
			startActivity(intent);
			return true;
		case R.id.menu_search:
			// start search activity
			intent = new Intent(this, SearchListActivity.class);
			startActivity(intent);
			return true;
		case R.id.menu_help:
			// show help dialog
			HelpDialogFragment newFragment = HelpDialogFragment
			        .newInstance(HelpDialogFragment.MAIN);
			newFragment.show(getSupportFragmentManager(), "main");
			return true;
		case R.id.menu_preferences:
			// start preferences activity
			intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
			return true;
		default:
			return false;
		}
	}
  /**
	 * Called to save the state of the activity before the activity is paused.
	 * 
	 * @param savedInstanceState
	 *            Bundle storing the currently selected mode.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate when the activity is recreated, so the dropdown returns to the
		// same mode.
		savedInstanceState.putInt("mode", mCurrentMode);
	}
}
