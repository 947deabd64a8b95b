/*
 * Resolves theme attributes and colours, and derives new colours from them: a black-or-white
 * contrast colour and a half-and-half blend.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    // The resource id that a theme attribute points at, or 0.
    static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // The colorPrimary of a theme style.
    static int getThemeColor(Context context, int themeResId) {
        // Reads colorPrimary from the given style, or black if the style lacks it. The TypedArray
        // is recycled before the colour is returned.
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    // Black on light colours, white on dark ones.
    static int getContrastColor(int color) {
        // Uses weighted luminance from 0 to 1. For pure yellow, (0.299·255 + 0.587·255)/255 =
        // 0.886 > 0.5 gives black. For pure blue, 0.114 gives white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    // The two colours mixed half and half.
    static int blendColor(int color1, int color2) {
        // Each channel is averaged with integer division. For example, opaque red and opaque blue
        // give alpha 255, red 127, green 0 and blue 127.
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        // The attribute may point at a colour resource, read through ContextCompat, or hold the
        // colour inline in data. An attribute that doesn't resolve gives black.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
