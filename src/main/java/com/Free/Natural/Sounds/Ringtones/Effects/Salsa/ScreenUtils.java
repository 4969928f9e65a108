package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts the controls size themselves by.
 */
public final class ScreenUtils {
    private ScreenUtils() { }

    /** The configuration's screen-size class is LARGE or more. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels when the device is held upright: the shorter side. */
    public static int getPortraitScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
