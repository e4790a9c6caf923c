package com.pelnedor.AstroTab.ui.widget;

import android.app.Activity;

/**
 * Allow A widget configuration
 */
public class SkymapAppWidgetConfigure extends Activity {
    
}
