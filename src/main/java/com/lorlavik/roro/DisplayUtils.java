package com.lorlavik.roro;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen.
 */
public class DisplayUtils {

    /**
     * @return <code>true</code> if the screen's size class is large or bigger.
     */
    public static boolean isLargeScreen(Context context) {
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (size >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * @return The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
