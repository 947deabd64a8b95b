/*
 * Two nulls count as equal; otherwise a non-null first argument's equals method decides.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Null-safe equality.
 */
public final class EqualsUtil {

    private EqualsUtil() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
