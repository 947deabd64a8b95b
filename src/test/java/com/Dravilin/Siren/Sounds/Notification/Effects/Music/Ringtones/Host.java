package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part under Robolectric, and no more: it creates the services that the app binds
 * or starts, hands their binders to the binds, delivers the recorded start intents, builds the
 * activities that the app starts, and lets posted work run. MediaPlayer gets a media info provider.
 */
final class Host {
    static final int SOUND_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class, made on first use, so binds and start commands reach the same
     * service object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    // Robolectric records binds among the started services; Android delivers them to onBind only.
    private final List<Intent> bindIntents = new ArrayList<>();

    Host() {
        // A new process: no receivers that earlier runs' components registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source reports a 2000 ms sound and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(app.getApplicationInfo().icon));
        // The soundboard is bound with its START action intent; deliver skips exactly the intents
        // that filter-equal a bind intent.
        bindable(new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                null, app, SoundboardService.class), SoundboardService.class);
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    private void bindable(Intent intent, Class<? extends Service> cls) {
        bindIntents.add(intent);
        ComponentName name = new ComponentName(app, cls);
        // onBind runs once per service here; the same binder answers every later bind.
        android.os.IBinder binder = service(cls).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        if (cls == SoundboardService.class) {
            // Binds whose intent has no entry of its own also get the soundboard's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        }
    }

    /** Runs posted work and delivers every recorded start intent until none is left. */
    Host run() {
        // Capped at 200 rounds, because services that keep starting each other would otherwise
        // loop forever.
        for (int i = 0; i < 200; i++) {
            // Posted work runs first, so start intents it records are delivered in the same round.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return this;
            }
            deliver(intent);
        }
        throw new AssertionError("services keep starting each other");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void deliver(Intent intent) {
        for (Intent bind : bindIntents) {
            // filterEquals ignores extras, so a bind intent recorded with extras is still
            // recognised and skipped.
            if (bind.filterEquals(intent)) {
                return;
            }
        }
        try {
            Class cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // An intent service gets a new instance per intent that handles it on this thread
                // and is destroyed, as Android stops it once its queue is empty.
                Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
            } else {
                // Other services get the shared instance, with flags 0 and start id 0.
                service(cls).onStartCommand(intent, 0, 0);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds and shows the activity that {@code from} started last. */
    Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return launch(intent);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    Activity launch(Intent intent) {
        try {
            Class cls = Class.forName(intent.getComponent().getClassName());
            // setup runs the activity up to resumed; run then delivers what it started.
            Activity activity = (Activity) Robolectric.buildActivity(cls, intent).setup().get();
            run();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Android's own managed dialogs (Activity.showDialog/removeDialog), which Robolectric's ShadowActivity
     * replaces with its own: that one prepares a dialog only when first made, does not dismiss it on
     * removeDialog and keeps nothing for a recreate. Named in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's own code instead of the shadow's replacement.
            return reflector(RealActivity.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(RealActivity.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface RealActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
