/*
 * Preference page shown for a header on Honeycomb and later. It loads the XML resource named by
 * its "resource" argument, then hides the sidereal, planet and house selections when
 * AppFeatureHelper reports them unavailable, and turns the version entry into a store link, in the
 * same way as PreferencesActivity.
 */
package com.pelnedor.AstroTab.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.util.AppFeatureHelper;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preference XML named by the "resource" argument
        int res = getActivity().getResources().getIdentifier(
                getArguments().getString("resource"), "xml",
                getActivity().getPackageName());

        // The "resource" argument must name an existing XML file in this package; getIdentifier
        // returns 0 for an unknown name, which is not a valid resource.
        addPreferencesFromResource(res);

        // Hide selections whose features are not unlocked
        final PreferenceScreen screen = getPreferenceScreen();

        // A key absent from the loaded XML gives null and is skipped; a present one is removed
        // from the root screen when its feature is not available.
        Preference siderealSelection = findPreference("SiderealActivation");
        if (siderealSelection != null) {
            boolean siderealAvailable = AppFeatureHelper
                    .isSiderealEphemeris(getActivity());
            if (!siderealAvailable) {
                screen.removePreference(siderealSelection);
            }
        }

        Preference PlanetSelection = findPreference("planetSelection");
        if (PlanetSelection != null) {
            boolean planetAvailable = AppFeatureHelper
                    .isPlanetSelectable(getActivity());
            if (!planetAvailable) {
                screen.removePreference(PlanetSelection);
            }
        }

        Preference houseSelection = findPreference("house_system");
        if (houseSelection != null) {
            boolean houseAvailable = AppFeatureHelper
                    .isHouseSystemSelectable(getActivity());
            if (!houseAvailable) {
                screen.removePreference(houseSelection);
            }
        }

        Preference versionPref = findPreference("versionPref");
        if (versionPref != null) {
            // The version name comes from cPrefsManager and becomes the summary, with the app name
            // as title.
            String versionName = cPrefsManager.GetCurrentVersion();
            versionPref.setSummary("Version: " + versionName);
            versionPref.setTitle(R.string.app_name);

            versionPref
                    .setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Package names containing "Dev" link to the pro listing; any other
                            // package links to its own store page.
                            if (!getActivity().getPackageName()
                                    .contains("Dev"))
                                intent.setData(Uri.parse("market://details?id="
                                        + getActivity().getPackageName()));
                            else
                                intent.setData(Uri
                                        .parse("market://details?id=com.pelnedor.AstroTab.pro"));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // No app on this device can open the store link
                            }
                            // Returning true marks the click as handled, even when no app could
                            // open the link.
                            return true;
                        }
                    });
        }
    }
}
