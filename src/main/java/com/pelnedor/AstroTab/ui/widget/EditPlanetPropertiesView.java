/*
 * A FrameLayout that inflates a planet-editing form and binds its chart checkbox, color swatch,
 * aspect multiplier seek bar and three notification checkboxes to one Planet. init builds the
 * views and loads the computed planet list. setParameters then loads the planet's values into the
 * controls and attaches listeners that write edits straight back into that Planet. Every edit
 * raises isPropertiesChanged, and notification edits also raise isNotificationsChanged; callers
 * poll both through read-and-clear getters. buildAspectText writes a summary of which planets have
 * planet notifications switched on, using the list loaded in init.
 */
package com.pelnedor.AstroTab.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.ZodiaCompute;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.widget.AmbilWarnaPrefWidgetView;

public class EditPlanetPropertiesView extends FrameLayout {
    private TextView mNotificationPlanetText;
    private AmbilWarnaPrefWidgetView mColorWidget;
    private CheckBox mHouseNotifisplay;
    private CheckBox mSignNotifisplay;
    private CheckBox mPlanetNotifisplay;
    private CheckBox mChartDisplay;
    private TextView mAspectMutiplicatorValue;
    private SeekBar mAspectSeekBar;

    /**
     * Loaded once in init from the non-secondary builder and read by buildAspectText for both
     * radix and secondary planets, so it is not reloaded when setParameters switches charts.
     */
    private PlanetList planets;
    private boolean isPropertiesChanged = false;
    private boolean isNotificationsChanged;
    /**
     * Set by setParameters and consulted by setEnabled, so a locked house box stays disabled even
     * after setEnabled(true).
     */
    private boolean mHouseLocked;
    private AmbilWarnaDialog mAmbilWarnaDialog;

    public EditPlanetPropertiesView(Context context) {
        super(context);
        init(context);
    }

    public EditPlanetPropertiesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context pContext) {

        // Get LayoutInflater
        LayoutInflater li = (LayoutInflater) pContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.planet_detail_edit, this, true);

        // Always fetched with getInstance(false), independent of the isSecondary later passed to
        // setParameters.
        planets = ZodiaCompute.Builder.getInstance(false).getComputedPlanets(true);

        //Chart display
        mChartDisplay = (CheckBox) findViewById(R.id.CheckBoxChart);

        //Color
        mColorWidget = (AmbilWarnaPrefWidgetView) this.findViewById(R.id.ambilWarnaPrefWidgetView);
        mColorWidget.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is only created in setParameters, so setParameters must have run
                // before the swatch can be clicked.
                mAmbilWarnaDialog.show();
            }

        });

        //Notifications
        mHouseNotifisplay = (CheckBox) findViewById(R.id.checkBoxHouse);
        mSignNotifisplay = (CheckBox) findViewById(R.id.checkBoxSign);
        mPlanetNotifisplay = (CheckBox) findViewById(R.id.checkBoxPlanet);
        mNotificationPlanetText = (TextView) findViewById(R.id.NotificationPlanetText);
    }

    /**
     * Read-and-clear: returns whether any edit happened since the last call, then resets, so an
     * immediate second call returns false.
     */
    public boolean isPropertiesChanged() {
        boolean ret = isPropertiesChanged;
        isPropertiesChanged = false;
        return ret;
    }

    public boolean isNotificationsChanged() {
        boolean ret = isNotificationsChanged;
        isNotificationsChanged = false;
        return ret;
    }

    /**
     * Binds the controls to the planet. Each box's listener is detached while its value is
     * loaded, so loading the current values does not count as a change.
     */
    public void setParameters(final Planet planet, final boolean isSecondary) {
        // Builder for the chart being edited; only used to recompute after the multiplier seek bar
        // is released.
        final ZodiaCompute.Builder zc = ZodiaCompute.Builder.getInstance(isSecondary);
        //Chart display
        mChartDisplay.setOnCheckedChangeListener(null);
        // The listener is detached first so loading the stored flag does not fire the old listener
        // and mark a change.
        mChartDisplay.setChecked(planet.getFlag(Planet.flags.SHOW_PLANET));
        mChartDisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPropertiesChanged = true;
                planet.setFlag(Planet.flags.SHOW_PLANET, isChecked);
            }

        });

        //Color
        mColorWidget.setBackgroundColor(planet.getColor());
        /*
         * Create the AmbiWarnaDialog
         */
        mAmbilWarnaDialog = new AmbilWarnaDialog(getContext(), planet.getColor(),
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    // Only OK writes the new color into the planet and the swatch; cancelling
                    // leaves both untouched.
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        isPropertiesChanged = true;
                        planet.setColor(color);
                        mColorWidget.setBackgroundColor(color);
                    }

                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                });

        //Mutiplication factor
        mAspectMutiplicatorValue = (TextView) findViewById(R.id.MultiplicatorValue);
        // A multiplier of 0 shows the "none" label; any other value shows "x" plus the float, e.g.
        // 1.5 gives "x1.5".
        if(planet.getAspectMultiplicator() == 0) {
            mAspectMutiplicatorValue.setText(R.string.pref_orb_none);
        } else {
            mAspectMutiplicatorValue.setText("x" + planet.getAspectMultiplicator());
        }


        mAspectSeekBar = (SeekBar) findViewById(R.id.seekBarMultiplicator);
        // The bar works in tenths: a multiplier of 1.5 becomes progress 15, and the int cast
        // truncates, so 1.25 becomes 12.
        mAspectSeekBar.setProgress((int) (planet.getAspectMultiplicator() * 10));
        mAspectSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // Only refreshes the label while dragging; the planet is not written here, and
                // fromUser is ignored.
                if(progress==0) {
                    mAspectMutiplicatorValue.setText(R.string.pref_orb_none);
                } else {
                    Float floatValue = Float.valueOf((float) progress / 10);
                    mAspectMutiplicatorValue.setText("x" + floatValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The planet is written only when the touch ends: progress 15 becomes 1.5f, then
                // computeMode recomputes the chart with the new multiplier.
                Float floatValue = Float.valueOf((float) seekBar.getProgress() / 10);
                planet.setAspectMultiplicator(floatValue);
                isPropertiesChanged = true;
                zc.computeMode();
            }

        });

        mHouseNotifisplay.setOnCheckedChangeListener(null);
        mHouseNotifisplay.setChecked(planet.getFlag(Planet.flags.SHOW_NOTIF_HOUSE));
        mHouseNotifisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Notification boxes raise both flags, so callers polling either getter see the
                // edit.
                isPropertiesChanged = isNotificationsChanged = true;
                planet.setFlag(Planet.flags.SHOW_NOTIF_HOUSE, isChecked);
            }
        });

        mSignNotifisplay.setOnCheckedChangeListener(null);
        mSignNotifisplay.setChecked(planet.getFlag(Planet.flags.SHOW_NOTIF_SIGN));
        mSignNotifisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPropertiesChanged = isNotificationsChanged = true;
                planet.setFlag(Planet.flags.SHOW_NOTIF_SIGN, isChecked);
            }
        });

        mPlanetNotifisplay.setOnCheckedChangeListener(null);
        mPlanetNotifisplay.setChecked(planet.getFlag(Planet.flags.SHOW_NOTIF_PLANET));
        mPlanetNotifisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPropertiesChanged = isNotificationsChanged = true;
                planet.setFlag(Planet.flags.SHOW_NOTIF_PLANET, isChecked);
                // The summary text is rebuilt on every toggle, because it depends on whether this
                // box is checked.
                buildAspectText(isChecked, planet, isSecondary);
            }
        });
        // Initial summary, using the box state just loaded from the planet.
        buildAspectText(mPlanetNotifisplay.isChecked(), planet, isSecondary);

        // On the radix chart (not secondary), ASC and MC cannot have house notifications. The
        // listener is already attached here, so if the box was checked, unchecking it also clears
        // the planet's house flag and raises both change flags.
        mHouseLocked = !isSecondary && (planet.getId() == Planet.ASC || planet.getId() == Planet.MC);
        if(mHouseLocked) {
            mHouseNotifisplay.setChecked(false);
            mHouseNotifisplay.setEnabled(false);
        }
    }

    /**
     * @param isChecked
     */
    protected void buildAspectText(boolean isChecked, Planet planet, boolean isSecondary) {
        // Names are joined with ", ". pIndex counts the names added, so the separator goes before
        // the second and later names only; for example, Sun and Moon flagged gives "Sun, Moon". An
        // empty result selects the "ko" string, which takes only the edited planet's name.
        String text = "";
        if(!isSecondary) {
            //Radix
            if(isChecked) {
                int pIndex = 1;
                for (Planet p : planets) {
                    // Radix: every flagged planet except the one being edited is listed.
                    if(p.getFlag(Planet.flags.SHOW_NOTIF_PLANET) && !p.equals(planet)) {
                        if(pIndex > 1) {
                            text += ", ";
                        }
                        text += p.getName();
                        pIndex++;
                    }
                }
                if(!text.equals("")) {
                    mNotificationPlanetText.setText(getResources().getString(R.string.pref_planet_aspect_notify_enable_ok, planet.getName(), text));
                } else {
                    mNotificationPlanetText.setText(getResources().getString(R.string.pref_planet_aspect_notify_enable_ko, planet.getName()));
                }
            } else {
                // Unchecked: a fixed message naming only the edited planet, with no list.
                mNotificationPlanetText.setText(getResources().getString(R.string.pref_planet_aspect_notify_disable, planet.getName()));
            }

        }

        else {
            if(isChecked) {
                int pIndex = 1;
                for (Planet p : planets) {
                    // Secondary: every flagged planet in the list is included, with no exclusion
                    // of the edited planet.
                    if(p.getFlag(Planet.flags.SHOW_NOTIF_PLANET)) {
                        if(pIndex > 1) {
                            text += ", ";
                        }
                        text += p.getName();
                        pIndex++;
                    }
                }
                if(!text.equals("")) {
                    mNotificationPlanetText.setText(getResources().getString(R.string.pref_planet_transit_notify_enable_ok, planet.getName(), text));
                } else {
                    mNotificationPlanetText.setText(getResources().getString(R.string.pref_planet_transit_notify_enable_ko, planet.getName()));
                }
            } else {
                mNotificationPlanetText.setText(getResources().getString(R.string.pref_planet_transit_notify_disable, planet.getName()));
            }

        }

    }


    /* (non-Javadoc)
     * @see android.view.View#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled) {
        mChartDisplay.setEnabled(enabled);
        mColorWidget.setEnabled(enabled);
        // The house box is enabled only if the view is enabled and the planet is not house-locked.
        mHouseNotifisplay.setEnabled(enabled && !mHouseLocked);
        mSignNotifisplay.setEnabled(enabled);
        mPlanetNotifisplay.setEnabled(enabled);
    }

}
