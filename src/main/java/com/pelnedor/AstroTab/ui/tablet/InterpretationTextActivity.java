/*
 * Single-pane activity that hosts InterpretationTextFragment in an empty layout and records a page
 * view. The fragment is added to root_container only on first creation; on recreation the fragment
 * manager restores the existing one, so it is not added twice.
 */
package com.pelnedor.AstroTab.ui.tablet;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.ui.phone.InterpretationTextFragment;
import com.pelnedor.AstroTab.util.AnalyticsUtils;

public class InterpretationTextActivity extends FragmentActivity {

    private InterpretationTextFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_singlepane_empty);

        /* track this screen in analytics */
        AnalyticsUtils.getInstance(this).trackPageView("/Interpretation");

        if (null == savedInstanceState) {
            mFragment = InterpretationTextFragment.newInstance(this);
            getSupportFragmentManager().beginTransaction().add(R.id.root_container,mFragment).commit();
        }
    }
}
