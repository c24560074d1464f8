package com.torvalin.lagubetrandpeto;

import android.content.Context;

/**
 * Looks up facts of the app's screens, which R.array.activity_000_classes lists.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /**
     * Returns the title of the screen at the index of the class list (its
     * "ClassName_activity_title" string), or the app's name if there is none.
     */
    public static String getActivityTitle(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((activityIndex >= 0) && (activityIndex < classNames.length)) {
            int id = context.getResources().getIdentifier(classNames[activityIndex] + "_activity_title",
                    "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
