/*
 * A RecyclerView that drops its adapter when it is detached from its window, so the adapter no
 * longer holds this view.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the adapter so it no longer references this view once detached.
        swapAdapter(null, true);
    }
}
