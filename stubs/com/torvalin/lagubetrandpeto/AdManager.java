package com.torvalin.lagubetrandpeto;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads and leaves the ad layout empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
