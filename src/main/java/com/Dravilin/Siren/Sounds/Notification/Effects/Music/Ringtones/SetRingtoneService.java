/*
 * Sets a sound from the app as the device ringtone, notification or alarm sound. Each intent is
 * handled on the IntentService worker thread. The intent carries an AudioItem, an optional asset
 * folder and a RingtoneManager type. The audio is copied into the public external directory for
 * that type, then registered with MediaStore. The resulting URI is made the default for that type.
 * The outcome goes out as a local broadcast: RINGTONE_SET with the type and URI, or ERROR with a
 * message.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER");
        // A request without a type extra is treated as a ringtone.
        int type = intent.getIntExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Without an item nothing happens and no broadcast is sent, so a listener waiting for a
        // result hears nothing.
        if (item != null) {
            try {
                File file = copyToPublicFolder(item, folder, type);
                Uri newUri = addToMediaStore(file, item.title, type);
                // The MediaStore insert can return null, and then the default sound is left
                // unchanged.
                if (newUri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
                    broadcastRingtoneSet(type, newUri);
                }
                else {
                    broadcastError(getString(R.string.error_could_not_set_ringtone));
                }
            }
            catch (IOException | SecurityException e) {
                e.printStackTrace();
                broadcastError(e.getMessage() != null ? e.getMessage() :
                        getString(R.string.error_could_not_set_ringtone));
            }
        }
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        // The copy takes the last path segment of the item URI as its name; for example,
        // "sounds/bell.mp3" gives "bell.mp3". A URI with no path gives null.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null) {
            throw new FileNotFoundException(item.uri);
        }
        // The directory depends on the type. The result of mkdirs is ignored, so a directory that
        // can't be created surfaces as an IOException when the output stream opens.
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        dir.mkdirs();
        // An earlier copy with the same name is overwritten.
        File file = new File(dir, fileName);

        InputStream in;
        // For an asset, the URI is a path inside the assets, prefixed with a non-empty folder;
        // folder "tones" and URI "bell.mp3" open "tones/bell.mp3". Any other item is opened as a
        // URL.
        if (item.isAsset()) {
            String assetPath = item.uri;
            if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
            }
            in = getAssets().open(assetPath);
        }
        else {
            in = new URL(item.uri).openStream();
        }
        // In the nested finally blocks the output closes before the input, and the input still
        // closes if the output file cannot be opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        return file;
    }

    /**
     * Called only after the copy completes, since the file size is read from the copied file.
     */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Of the three flags, only the one matching the type is set, and a type other than these
        // three sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath chooses the internal or external audio table from the file path.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }

    /**
     * Only the notification and alarm types get their own directories; ringtone and any other
     * value go to Ringtones.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getMimeType(String fileName) {
        String extension = "";
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        }
        switch (extension) {
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/x-wav";
            case "m4a":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "flac":
                return "audio/flac";
            case "mid":
            case "midi":
                return "audio/midi";
            case "amr":
                return "audio/amr";
            default:
                return "audio/*";
        }
    }

    private void broadcastRingtoneSet(int type, Uri uri) {
        Intent intent = new Intent();
        // Only receivers registered with LocalBroadcastManager for this action see it; the URI is
        // sent as a string.
        intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", type);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_URI", uri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message is stored under an extra key whose prefix differs from the service's other
        // extras, so receivers must read exactly this key.
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
