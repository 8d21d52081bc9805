package com.tordator.djfeelinggood.viraltiktok;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayHelper {
    private DisplayHelper() {
    }

    /**
     * @return true when the screen layout size is large or more
     */
    public static boolean isLargeDisplay(Context context) {
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the display's width in pixels
     */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
