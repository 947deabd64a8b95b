/*
 * Builds each screen in a fixed order: the framework's own creation, then the subclass's
 * setContentView() hook, then the toolbar lookup and Up setup when the toolbar is enabled. Both
 * the Up arrow and the home menu item depend on isParentReachable(), which is false here, so a
 * subclass has to override it before Up appears or finishes the screen. The remaining hooks return
 * neutral defaults for subclasses to override. ThemeHelper reads the theme resource name from the
 * activity's manifest entry.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook and
 * makes the layout's toolbar the action bar, with Up when the parent can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook must run before the toolbar lookup, because R.id.toolbar can only be found once
        // the layout is set; the null check below covers layouts without one.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // getSupportActionBar can still be null, and Up is shown only when a subclass
                // reports a reachable parent.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen instead of starting the parent, returning to whatever is beneath
        // it; when no parent is reachable the item falls through to default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int color, int controlColor) {
    }

    protected String getActivityTypeForAnalytics() {
        // Uses the runtime class, so each subclass reports its own name.
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    static class ThemeHelper {
        // True when the activity's theme name contains the word, e.g. "material".
        boolean hasTheme(Context context, String word) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                try {
                    // The theme comes from the activity's manifest entry; 0 means none is
                    // declared, and the method then falls through to false.
                    int theme = activity.getPackageManager()
                            .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                    if (theme != 0) {
                        String name = activity.getResources().getResourceEntryName(theme);
                        // Both sides are lowercased with Locale.US, so the match ignores case in
                        // the same way under every device locale.
                        return name.toLowerCase(Locale.US).contains(word.toLowerCase(Locale.US));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
            return false;
        }
    }
}
