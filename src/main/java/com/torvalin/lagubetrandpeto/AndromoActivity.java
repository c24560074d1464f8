package com.torvalin.lagubetrandpeto;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through a hook, titles the action bar and
 * colours the screen from the toolbar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is the swatch handed to the screen; -1 lets the screen take its
        // secondary colour from its toolbar theme.
        int primaryColor = ThemeUtils.colorFromAttr(this, R.attr.colorPrimary);
        onToolbarSwatchReady(getHandleCustomWindowColor() ? primaryColor : -1, -1);
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the toolbar's colours are known; -1 stands for a colour that is not.
     */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Whether the screen takes the toolbar's colour for its own parts.
     */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called when ads may be loaded after the screen has started.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Tells whether a screen can navigate up to a parent screen.
     */
    public static class ParentNavigator {
        /**
         * A parent is reachable when the screen's parent class list names another screen of the
         * app.
         */
        public boolean canReach(AndromoActivity activity, String navigationStyle) {
            String self = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!self.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
