package com.pelnedor.AstroTab.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.List;

public class UIUtils {

    private static final int BRIGHTNESS_THRESHOLD = 130;

    /**
     * Calculates the brightness of the color and compares this to the brightness
     * threshold. If it is less than or equal to the threshold the color is considered as being a dark color.
     *
     * @param color the color to compare
     * @return boolean if color is dark or not
     */
    public static boolean isColorDark(int color) {
        // Weights 30/59/11 sum to 100, so brightness stays within 0..255. Pure red gives 76 and
        // counts as dark; mid grey 128 also counts as dark because the test is inclusive.
        final int brightness = (Color.red(color) * 30 + Color
                .green(color) * 59 + Color.blue(color) * 11) / 100;
        return brightness <= BRIGHTNESS_THRESHOLD;
    }

    /**
     * Calculates whenever or not the Honeycomb elements can be used.
     *
     * @return boolean
     */
    public static boolean isHoneycomb() {
        // Honeycomb is API level 11.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Calculates whenever or not the Ice Cream Sandwich elements can be used.
     *
     * @return boolean
     */
    public static boolean isICS() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH; }

    /**
     * Check if device is in the portrait orientation.
     *
     * @param context
     * @return boolean
     */
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Check if the device is a tablet.
     *
     * @param context
     * @return boolean
     */
    public static boolean isTablet(Context context) {
        // Size buckets are ordered, so both large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Check if the device has a small screen.
     *
     * @param context
     * @return boolean
     */
    public static boolean hasSmallScreen(Context context) {
        // An undefined size (0) also passes this test.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL;
    }


    /**
     * Check if the device is Honeycomb and a tablet.
     *
     * @param context
     * @return boolean
     */
    public static boolean isHoneycombTablet(Context context) {
        return isHoneycomb() && isTablet(context);
    }

    /**
     * Check if the device is ICS and a tablet.
     *
     * @param context
     * @return boolean
     */
    public static boolean isICSTablet(Context context) {
        return isICS() && isTablet(context);
    }

    /**
     * Retrieve the current device time.
     *
     * @param context
     * @return long
     */
    public static long getCurrentTime(final Context context) {
        // The context is not used; this is wall-clock time in milliseconds since the epoch.
        return System.currentTimeMillis();
    }

    /**
     * Gets the icon set by the app, which is determined by its Intent.
     *
     * @param context
     * @param intent
     * @return Drawable
     */
    public static Drawable getIconForIntent(final Context context, final Intent intent) {
        PackageManager packMan = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT.
        List<ResolveInfo> resolved = packMan.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Drawable d = null;
        if (resolved.size() > 0) {
            // Only the first match is used. When nothing resolves, null is returned.
            ResolveInfo mResolveInfo = resolved.get(0);
            d = mResolveInfo.loadIcon(packMan);
        }
        return d;
    }

}
