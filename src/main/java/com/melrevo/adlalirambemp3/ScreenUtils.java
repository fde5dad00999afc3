/*
 * Static helpers that give layout code the display width and a boolean resource for sizing grid
 * columns, both read from the context's current resources.
 */
package com.melrevo.adlalirambemp3;

import android.content.Context;

/*
    Screen measurements for the layout managers
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /*
        The display's width in pixels
     */
    public static int getScreenWidth(Context context) {
        // widthPixels follows the current configuration, so the value changes with rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /*
        Whether grids size their columns to the screen (R.bool.auto_columns)
     */
    public static boolean hasAutoColumns(Context context) {
        return context.getResources().getBoolean(R.bool.auto_columns);
    }
}
