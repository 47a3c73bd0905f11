package com.mivorio.dev710560.app830305;

import android.app.Activity;
import android.content.Context;

/**
 * Names of the screens the root screen lists (R.array.activity_000_screens): a screen's index in
 * that list and its title, R.string.&lt;Class&gt;_activity_title.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /** The activity's index in the root screen's list, or -1 when it is not listed. */
    public static int indexOf(Activity activity) {
        String[] screens = activity.getResources().getStringArray(R.array.activity_000_screens);
        for (int i = 0; i < screens.length; i++) {
            if (screens[i].equals(activity.getClass().getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The title of screen {@code index}; the app's name for -1 or an index out of the list. */
    public static String getName(Context context, int index) {
        String[] screens = context.getResources().getStringArray(R.array.activity_000_screens);
        if (index >= 0 && index < screens.length) {
            String simpleName = screens[index].substring(screens[index].lastIndexOf('.') + 1);
            int title = context.getResources().getIdentifier(
                    simpleName + "_activity_title", "string", context.getPackageName());
            if (title != 0) {
                return context.getString(title);
            }
        }
        return context.getString(R.string.app_name);
    }
}
