/*
 * Checks setting a sound as ringtone (context menu group 1), notification sound (group 2) or alarm
 * (group 3) from a row's long-press menu. The Media provider, registered under MediaStore's
 * "media" authority, keeps every row the app inserts. A test can then follow the URI stored as a
 * system default back to the row and file behind it. Other tests walk the failure toasts, the
 * write-settings confirmation with its settings screen, and the storage-permission request with
 * and without a rationale. In those, success means SetRingtoneService was started with the row's
 * file and the right type.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /** Plays the system's MediaStore: keeps the inserted rows, answers getType with their MIME type. */
    public static class Media extends ContentProvider {
        /**
         * Static so that the tests read what the provider stored. A row's id is its 1-based
         * position, and setUp clears the list.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert returns id 1, which is why getType and the tests subtract 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    Host host;
    Audio530061 a;

    @Before
    public void setUp() {
        Media.rows.clear();
        // "media" is MediaStore's authority, so MediaStore URIs the app uses reach this provider.
        Robolectric.setupContentProvider(Media.class, "media");
        // Storage is mounted and the storage permission is granted, so the default path reaches
        // the file copy. Tests then take these away one at a time.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = (Audio530061) host.launch(new Intent(host.app, Audio530061.class).putExtra("fromNotification", true));
    }


    /**
     * Sets the WRITE_SETTINGS app op for this app's uid. ERRORED makes the write-settings check
     * fail, and ALLOWED makes it pass.
     */
    void canWrite(boolean yes) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), yes ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Builds the row's context menu and returns its first item in the given group, or null when
     * the row offers none there.
     */
    MenuItem longPress(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        View row = a.recyclerView.findViewHolderForAdapterPosition(position).itemView;
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    @Test
    public void notificationSoundIsTheCopiedFile() throws Exception {
        a.onContextItemSelected(longPress(1, 2));
        host.run();
        // Reads the notification default back from the system settings.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(uri);
        ContentValues row = Media.rows.get((int) ContentUris.parseId(uri) - 1);
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The sound is copied under its asset name into the public Notifications directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "ambulance_siren.wav"), file);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The copy must have the asset's full length.
        assertEquals(a.getAssets().openFd("ambulance_siren.wav").getLength(), file.length());
    }

    /**
     * Prefix of SetRingtoneService's extras.
     */
    static final String X = "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    /** The SetRingtoneService start since the last call, null when none. */
    Intent started() {
        Intent found = null;
        // Drains every queued start and keeps only the last SetRingtoneService one, so the next
        // call sees only later starts.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName())) found = i;
        }
        return found;
    }

    void assertSet(int position, int type) {
        Intent i = started();
        // Falls back to 0 when the extra is missing, which matches no RingtoneManager type.
        assertEquals(type, i.getIntExtra(X + "RINGTONE_TYPE", 0));
        assertEquals(a.getResources().getStringArray(R.array.Audio530061_track_files)[position],
                ((AudioItem) i.getParcelableExtra(X + "AUDIO_ITEM")).uri);
    }

    /** Answers the latest confirm dialog, returns its message. */
    String confirm(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    void assertToast(int id, Object... args) {
        // The args fill the placeholders in the string, just as they do in the app's message.
        assertEquals(a.getString(id, args), ShadowToast.getTextOfLatestToast());
        // Each failure must leave SetRingtoneService unstarted.
        assertNull(started());
    }

    @Test
    public void errorBranchesSetNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        a.onContextItemSelected(longPress(0, 2));
        assertToast(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((AudioItem) ((PlaylistAdapter) a.recyclerView.getAdapter()).getItem(0)).source = AudioItem.Source.STREAM;
        a.onContextItemSelected(longPress(0, 3));
        assertToast(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound));

        // Ringtone is offered only where the device has telephony ("hasTelephony" is true then)
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        // The item is taken while telephony is still reported, then selected after PHONE_TYPE_NONE
        // removes it from the menu. This reaches the handler's own telephony check.
        MenuItem ringtone = longPress(1, 1);
        assertNotNull(ringtone);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(longPress(1, 1));
        a.onContextItemSelected(ringtone);
        assertToast(R.string.unable_to_set_ringtone_on_wifi);
    }

    @Test
    public void writeSettingsConfirmedThenAllowed() {
        canWrite(false);
        a.onContextItemSelected(longPress(2, 2));
        assertEquals(a.getString(R.string.write_settings_permission_request), confirm(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
        // A cancelled result with writing still blocked must start nothing.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(started());

        a.onContextItemSelected(longPress(2, 2));
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Writing is allowed before the settings screen returns, so the second result goes on to
        // set the sound.
        canWrite(true);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertSet(2, RingtoneManager.TYPE_NOTIFICATION);
    }

    /** Answers the app's storage permission request the way Android does. */
    void answerPermission(int result) {
        // Takes the permission request activity and answers it with the names and results extras
        // that Android's permission dialog returns.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {PERM}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {PERM})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    static final String PERM = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void storagePermissionAskedDeniedThenGrantedAfterRationale() {
        shadowOf(host.app).denyPermissions(PERM);
        a.onContextItemSelected(longPress(3, 3));
        // Without a rationale the app asks straight away, and a denial starts nothing.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertNull(started());

        // With a rationale, a confirm dialog comes first and the request follows its positive
        // button.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, true);
        a.onContextItemSelected(longPress(3, 3));
        assertEquals(a.getString(R.string.file_save_permission_request), confirm(DialogInterface.BUTTON_POSITIVE));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertSet(3, RingtoneManager.TYPE_ALARM);
    }
}
