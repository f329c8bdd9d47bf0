/*
 * Supplies the common startup of the app's screens. onCreate lets the subclass install its layout
 * through setContentView, then either hides the action bar or shows the up arrow, depending on
 * isToolbarEnabled and isParentReachable. Subclasses answer the abstract hooks, and
 * NavigationHelper lets them compute isParentReachable from getParentClassNamesArray. The
 * remaining hooks have empty or pass-through bodies here.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the action bar, and declares the hooks a
 * screen answers.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent among the app's screens to go up to.
     */
    static class NavigationHelper {

        /**
         * True when the activity's parent list names a screen other than itself. The style name
         * is accepted for callers; this build has one navigation style.
         */
        boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            // Parent names are relative to the package, so each is prefixed with getPackageName
            // before the comparison. For example, in package p the name Main becomes p.Main and is
            // skipped only when it is the activity's own class. An empty array gives false.
            String ownName = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!ownName.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar so that whatever layout the subclass installs is in
        // place when the bar is read.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can be null, for example under a theme without an action bar; then
        // neither the up arrow nor the hiding is applied.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called by a screen's onCreateOptionsMenu once it has inflated its own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommon) {
        // Ignores inflater and inflateCommon and defers to the framework's onCreateOptionsMenu,
        // whose result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
