/*
 * Turns an index into the activity_000_classes string array into a display name. It asks the
 * package manager for the label of the matching activity in this package. Dashboard_000 calls it
 * once per array entry to fill its list.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {

    private ActivityNames() {
    }

    // The manifest label of activity_000_classes[index]; the application label when out of range.
    static String getAppName(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                // Array entries hold class names relative to the package, so an entry "Foo"
                // becomes the component <package>.Foo.
                ComponentName component = new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classNames[index]);
                // An activity with no label of its own answers with the application's label, so an
                // entry can show the same text as the fallback below.
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the application label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
