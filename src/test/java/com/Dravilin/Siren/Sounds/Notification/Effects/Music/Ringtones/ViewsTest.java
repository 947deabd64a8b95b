/*
 * Checks soundboard views against activity state: the controls panel's visibility across recreate,
 * row icon tints, and the list dropping its adapter on destroy. It also checks that Glide finds
 * GlideConfiguration through the manifest, and that ThemeUtils contrast and blend colours tint the
 * toolbar controls. soundboard builds Audio530061 from a plain intent and calls host.run before
 * returning its controller.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Tints are compared as SRC_IN colour filters, so assertEquals relies on the filter comparing
     * colour and mode.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static ActivityController<Audio530061> soundboard(Host host) {
        ActivityController<Audio530061> controller = Robolectric.buildActivity(Audio530061.class,
                new Intent(host.app, Audio530061.class)).setup();
        host.run();
        return controller;
    }

    @Test
    public void controlsPanelKeepsItsVisibilityAcrossRecreate() {
        ActivityController<Audio530061> controller = soundboard(new Host());
        View panel = controller.get().findViewById(R.id.music_controls);
        assertTrue(panel instanceof SlidingPanel);
        // The panel is hidden by hand, and the recreated activity must restore GONE from saved
        // state.
        panel.setVisibility(View.GONE);
        controller.recreate();
        assertEquals(View.GONE, controller.get().findViewById(R.id.music_controls).getVisibility());
    }

    @Test
    public void rowIconIsTintedByItsStateAndTheListDropsItsAdapterOnDestroy() {
        ActivityController<Audio530061> controller = soundboard(new Host());
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The first sound plays on a first start, so its row is the selected one.
        ImageView current = (ImageView) recycler.getChildAt(0).findViewById(R.id.item_icon);
        ImageView other = (ImageView) recycler.getChildAt(1).findViewById(R.id.item_icon);
        // The selected row takes the accent colour. Other rows take 0x8A000000, black at alpha
        // 0x8A (138 of 255, about 54 percent).
        assertEquals(tint(ContextCompat.getColor(controller.get(), R.color.colorAccent)), current.getColorFilter());
        assertEquals(tint(0x8A000000), other.getColorFilter());

        controller.pause().stop().destroy();
        // The recycler reference is kept from before destroy, so this checks that the same list
        // view was detached from its adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationModule() {
        boolean found = false;
        // ManifestParser reads GlideModule entries from the app's manifest metadata, and found is
        // OR-ed, so a match anywhere in the list passes.
        for (GlideModule module : new ManifestParser(new Host().app).parse()) {
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
    }

    @Test
    public void controlColoursContrastWithTheToolbar() {
        assertEquals(Color.BLACK, ThemeUtils.getContrastColor(Color.WHITE));
        assertEquals(Color.WHITE, ThemeUtils.getContrastColor(Color.BLACK));
        // 0xFF7F7F7F matches halving 0 plus 255 to 127 (0x7F) in each colour channel, with alpha
        // kept at FF.
        assertEquals(0xFF7F7F7F, ThemeUtils.blendColor(Color.BLACK, Color.WHITE));

        Audio530061 activity = soundboard(new Host()).get();
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);
        // The primary colour calls for white, so the next button is tinted white.
        assertEquals(Color.WHITE, ThemeUtils.getContrastColor(primary));
        assertEquals(tint(Color.WHITE), ((ImageView) activity.findViewById(R.id.next)).getColorFilter());
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        assertNotNull(shuffle.getColorFilter());
        // The shuffle indicator uses the blend of primary and white, a tone between the toolbar
        // colour and the next button's white.
        assertEquals(tint(ThemeUtils.blendColor(primary, Color.WHITE)), shuffle.getColorFilter());
    }
}
