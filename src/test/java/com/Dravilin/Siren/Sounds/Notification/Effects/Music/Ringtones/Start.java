/*
 * Drives the app through its first screens as a user would and prints each one. A launcher intent
 * starts the splash activity, and the main looper is run five seconds ahead so the splash can move
 * on. The first dashboard row is then clicked to reach the soundboard. The public print writes the
 * class name and any action bar title, then hands the decor view to the private print, which walks
 * the view tree depth first.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The start: launches the app from its launcher intent as a user would, follows the splash screen
 * to the dashboard and on to the soundboard, and prints what each screen shows.
 * Run with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host host = new Host();
        // The MAIN action and LAUNCHER category give the splash the same start a home-screen tap
        // would, and setClassName ties the intent to the app's package from host.app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, SplashScreenActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        print(splash);
        // Robolectric's main looper does not advance by itself; idling five seconds of clock time
        // lets the splash's delayed work run before the next activity is taken.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);

        Activity dashboard = host.next(splash);
        print(dashboard);
        ((android.widget.ListView) dashboard.findViewById(R.id.dashboard_list))
                .performItemClick(null, 0, 0);

        Activity soundboard = host.next(dashboard);
        print(soundboard);
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        // getSupportActionBar exists only on AppCompat activities and returns null when the theme
        // has no action bar, so both checks come before the title is read.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("[toolbar] " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View view, Activity activity) {
        // A view that is not VISIBLE is skipped along with all its children, so GONE or INVISIBLE
        // subtrees print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views print nothing. Image views print only when they have an id, because
        // getResourceEntryName throws for NO_ID.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getId() != View.NO_ID) {
            Drawable drawable = ((ImageView) view).getDrawable();
            System.out.println("  [" + activity.getResources().getResourceEntryName(view.getId()) + "] "
                    + (drawable != null ? "shows an image" : "empty"));
        }
        // Children are printed in index order after the group itself, so output follows layout
        // order with a flat two-space indent.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), activity);
            }
        }
    }
}
