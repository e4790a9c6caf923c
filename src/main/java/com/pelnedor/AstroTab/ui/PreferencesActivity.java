/*
 * Settings screen that picks one of four preference XML files from the launching intent's action,
 * or loads a legacy header list on pre-Honeycomb platforms when no action is given. On Honeycomb
 * and later, headers come from onBuildHeaders, and their pages are shown by PreferencesFragment.
 * After an XML page loads, preferences for features that AppFeatureHelper reports unavailable are
 * removed, and the version entry becomes a store link. While resumed, it listens to the default
 * shared preferences and starts the location or computation services when related keys change.
 */
package com.pelnedor.AstroTab.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.LocationUpdaterService;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.util.AnalyticsUtils;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.UIUtils;

import java.util.List;

/*
 * supporting backwards compability is always a pain!
 */
@SuppressWarnings({
        "deprecation"
        })
public class PreferencesActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    // Intent actions compared in onCreate to choose which preference XML to load.
    static final String PREFS1 = "com.pelnedor.AstroTab.ui.PreferencesActivity.PREFS1";
    static final String PREFS2 = "com.pelnedor.AstroTab.ui.PreferencesActivity.PREFS2";
    static final String PREFS3 = "com.pelnedor.AstroTab.ui.PreferencesActivity.PREFS3";
    static final String PREFS4 = "com.pelnedor.AstroTab.ui.PreferencesActivity.PREFS4";

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned manager is not kept; it is obtained before the static GetCurrentVersion
        // call further down.
        cPrefsManager.getInstance(this);

        if (UIUtils.isHoneycomb()) {
            if (null != getActionBar()) {
                final ActionBar bar = getActionBar();
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setTitle(getResources().getString(R.string.menu_settings));
            }
        }

        // A null action means no single page was requested, so the header branch at the bottom
        // runs instead.
        String action = getIntent().getAction();
        if (action != null) {
            if (action.equals(PREFS1)) {
                addPreferencesFromResource(R.xml.preference_1);
            }
            else if (action.equals(PREFS2)) {
                addPreferencesFromResource(R.xml.preference_2);
            }
            else if (action.equals(PREFS3)) {
                addPreferencesFromResource(R.xml.preference_3);
            }
            else if (action.equals(PREFS4)) {
                addPreferencesFromResource(R.xml.preference_4);
            }

            /*
             * disable selection when features are not unlocked
             */
            final PreferenceScreen screen = getPreferenceScreen();

            // Each optional preference is looked up by key and removed from the root screen when
            // its feature check fails; a missing key is skipped.
            Preference siderealSelection = findPreference("SiderealActivation");
            if (siderealSelection != null) {
                boolean siderealAvailable = AppFeatureHelper.isSiderealEphemeris(this);
                if (!siderealAvailable) {
                    screen.removePreference(siderealSelection);
                }
            }

            Preference PlanetSelection = findPreference("planetSelection");
            if (PlanetSelection != null) {
                boolean planetAvailable = AppFeatureHelper.isPlanetSelectable(this);
                if (!planetAvailable) {
                    screen.removePreference(PlanetSelection);
                }
            }

            Preference houseSelection = findPreference("house_system");
            if (houseSelection != null) {
                boolean houseAvailable = AppFeatureHelper.isHouseSystemSelectable(this);
                if (!houseAvailable) {
                    screen.removePreference(houseSelection);
                }
            }

            Preference versionPref = findPreference("versionPref");
            if (versionPref != null) {
                // The version name is read from cPrefsManager and shown as the summary, with the
                // app name as title.
                String versionName = cPrefsManager.GetCurrentVersion();
                versionPref.setSummary("Version: " + versionName);
                versionPref.setTitle(R.string.app_name);

                versionPref
                        .setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Package names containing "Dev" open the pro listing; any other
                                // package opens its own store page.
                                if (!getPackageName().contains("Dev"))
                                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                else
                                    intent.setData(Uri.parse("market://details?id=com.pelnedor.AstroTab.pro"));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // No app can open store links on this device.
                                }
                                // Returning true marks the click as handled.
                                return true;
                            }
                        });
            }

        }
        else {
            // Honeycomb and later get their header list from onBuildHeaders, so only older
            // platforms load the legacy headers as a plain preference list.
            if (!UIUtils.isHoneycomb()) {
                addPreferencesFromResource(R.xml.preference_headers_legacy);
            }
        }

        final AnalyticsUtils analytics = AnalyticsUtils.getInstance(this);
        analytics.trackPageView("/Settings");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                result = true;
                // Returns to the parent activity declared for this one, in the same task.
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Used only on Honeycomb and later; each header opens PreferencesFragment with its
        // arguments.
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    /**
     * Listen for preference changes while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and removed in onPause, so changes are handled only while this screen is
        // in the foreground.
        p.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        p.unregisterOnSharedPreferenceChangeListener(this);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only PreferencesFragment may be launched from a header; any other fragment name is
        // rejected.
        return fragmentName.equals(PreferencesFragment.class.getName());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("LocationMode") || key.equals("CustomLocation")) {
            // Location settings changes restart the location service so it picks up the new mode
            // or custom location.
            startService(new Intent(this, LocationUpdaterService.class));

        }

        if (key.equals("house_system") || key.equals("EphemerisMode")
                || key.equals("ayanamsha")) {
            // update ZodiaCompute singletones
            ZodiaCompute.Builder.getInstance(true).setContext(this);
            // Both builder instances, for true and for false, get this context again so later
            // computations read the new house system, ephemeris mode or ayanamsha, then the
            // computation service is started.
            ZodiaCompute.Builder.getInstance(false).setContext(this);

            // update services
            startService(new Intent(this, ZodiaComputeService.class));
        }

    }
}
