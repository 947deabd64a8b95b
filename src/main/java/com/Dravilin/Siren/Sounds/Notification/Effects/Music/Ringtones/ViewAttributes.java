package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

final class ViewAttributes {

    private ViewAttributes() {
    }

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
