/*
 * Drives one MediaPlayer through the PlayerState cycle and reports each change as a local
 * broadcast. Commands such as startPlayback, skipTrack, rewind and playUrl pick a track and hand
 * it to playItem, which replaces the player and starts asynchronous preparation. setPlaybackState
 * is where the player is started or paused; it mirrors the state into the playlist and broadcasts
 * STATE_CHANGED. When a track completes, playback advances through the Playlist, and player errors
 * stop playback with an ERROR broadcast. A static reference to the live instance lets playlists
 * loaded elsewhere replace its own, and AudioFocusHelper pauses and resumes playback on focus
 * changes.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of a Playlist with one MediaPlayer and reports what it does through local broadcasts.
 * Subclasses name their actions, audio usage and focus handling, and react to the playback hooks.
 */
public abstract class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    /**
     * Preparing spans the gap between prepareAsync and the player being started; during it
     * getPosition reads 0 and getDuration reads -1.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    enum FocusState { FOCUSED, NO_FOCUS }

    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL_ID =
            "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.audio.channel.PLAYBACK";

    // The running instance, which adopts playlists loaded or expanded elsewhere.
    private static volatile AudioService runningService;

    PlayerState playbackState = PlayerState.Stopped;
    /**
     * Fallback for startPlayback when neither the intent nor the playlist names a track.
     */
    int startIndex;
    PlaybackControls playbackControls;  // set while the player is prepared
    /**
     * Written by the focus listener below as focus is gained or lost.
     */
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHelper focusHelper;

    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;        // the track the player holds, null when stopped
    private boolean currentFromPlaylist;  // false for a track started by playUrl
    /**
     * When set and the service is paused, the next matching playlist adoption resumes playback
     * once and clears the flag.
     */
    private boolean resumeOnLoad;
    /**
     * Shown as the text of the foreground notification; empty until a caller sets it.
     */
    private String notificationText = "";

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract int getUsage();

    abstract int getContentType();

    abstract AudioFocusRequest buildFocusRequest();

    abstract void requestFocus();

    abstract void abandonFocus();

    protected abstract void onMediaEvent(String eventAction, long milliseconds);

    protected abstract void onPlaybackStarted();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackCompleted();

    protected abstract void onSourceChanged(String path);

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper();
        // onDestroy clears this only while it still points to this instance, so destroying an
        // older instance never clears a newer one.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // The player is released and focus abandoned here as well, so a service destroyed
        // mid-playback keeps neither.
        releasePlayer();
        currentItem = null;
        playbackState = PlayerState.Stopped;
        abandonFocus();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        adoptPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        adoptPlaylist(playlist);
    }

    // A running service takes a new copy of its own playlist, keeping the track it is on.
    private static void adoptPlaylist(Playlist newPlaylist) {
        AudioService service = runningService;
        // Only a playlist with the same id replaces the current one, and matches() treats two null
        // ids as equal; any other playlist is ignored.
        if (service != null && newPlaylist != null && service.playlist != null
                && service.playlist.matches(newPlaylist)) {
            // The index carries over only for a track that came from the playlist, not for a
            // playUrl track. indexOf uses equals, so with duplicate items the first equal one is
            // chosen.
            if (service.currentItem != null && service.currentFromPlaylist && newPlaylist.items != null) {
                int index = newPlaylist.items.indexOf(service.currentItem);
                if (index != -1) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new copy takes the live state, so anything reading playlist.playerState sees
            // what the service is doing.
            newPlaylist.playerState = service.playbackState;
            service.playlist = newPlaylist;
            // Example: paused with resumeOnLoad set, adopting a matching reload starts playback
            // again and clears the flag, so a later reload does not resume a second time.
            if (service.resumeOnLoad && service.isPaused()) {
                service.resumeOnLoad = false;
                service.setPlaybackState(PlayerState.Playing);
            }
        }
    }

    public final void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public final Playlist getPlaylist() { return playlist; }

    public final void setResumeOnLoad(boolean resume) { resumeOnLoad = resume; }

    public final void setNotificationText(String text) { notificationText = text; }

    public final PlayerState getState() { return playbackState; }

    public final boolean isPlaying() { return playbackState == PlayerState.Playing; }

    public final boolean isPaused() { return playbackState == PlayerState.Paused; }

    public final boolean isStopped() { return playbackState == PlayerState.Stopped; }

    public final boolean hasTrack() { return currentItem != null; }

    public final AudioItem getCurrentItem() { return currentItem; }

    public final boolean isStreaming() {
        return currentItem != null && currentItem.source != null && currentItem.source.isLiveStream();
    }

    public final String getTitle() {
        if (currentItem != null) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public final int getPosition() {
        if (mediaPlayer == null) {
            return -1;
        }
        if (playbackControls == null) {
            return 0;  // still preparing
        }
        return mediaPlayer.getCurrentPosition();
    }

    public final int getDuration() {
        if (mediaPlayer == null || playbackControls == null) {
            return -1;
        }
        return mediaPlayer.getDuration();
    }

    public final Playlist.RepeatMode getRepeatMode() {
        if (playlist != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public final Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Plays the playlist track named by extra.TRACK_INDEX (the current one when absent or negative).
    // The track the player already holds resumes; any other is prepared.
    void startPlayback(Intent intent) {
        // Without a playlist there is nothing to index, and the command is dropped with no
        // broadcast.
        if (playlist == null) {
            return;
        }
        int index = -1;
        if (intent != null) {
            index = intent.getIntExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", -1);
        }
        // Example: no extra, playlist currentIndex -1 and startIndex 2 with 5 items plays index 2;
        // with startIndex 7 the validity check below returns without playing.
        if (index < 0) {
            index = playlist.currentIndex();
        }
        if (index < 0) {
            index = startIndex;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.itemAt(index);
        // This needs currentFromPlaylist, so the same URI earlier started by playUrl is prepared
        // again as a playlist track.
        boolean holdsItem = currentFromPlaylist && item != null && item.equals(currentItem);
        if (holdsItem && (playbackState == PlayerState.Paused || playbackState == PlayerState.Playing)) {
            setPlaybackState(PlayerState.Playing);
        }
        else if (!(holdsItem && playbackState == PlayerState.Preparing)) {
            // A track that is already preparing is left alone, so its pending prepareAsync is not
            // restarted; another track, or a stopped one, gets a fresh player.
            playItem(item, true);
        }
    }

    /**
     * Only Playing is paused. When Stopped and ignoreIfStopped is false, the Stopped branch runs
     * again and re-broadcasts STATE_CHANGED; Preparing and Paused are left unchanged.
     */
    final void pause(boolean ignoreIfStopped) {
        if (playbackState == PlayerState.Playing) {
            setPlaybackState(PlayerState.Paused);
        }
        else if (playbackState == PlayerState.Stopped && !ignoreIfStopped) {
            setPlaybackState(PlayerState.Stopped);
        }
    }

    final void pauseIfPlaying() {
        if (isPlaying()) {
            setPlaybackState(PlayerState.Paused);
        }
    }

    final void playIfPaused(Intent intent) {
        if (isPaused()) {
            setPlaybackState(PlayerState.Playing);
        }
    }

    final void skipTrack() {
        // A MANUAL advance wraps past the last track whatever the repeat mode, so skipping on the
        // last track goes to the first.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.currentItem(), true);
        }
    }

    final void rewind() {
        // previous() wraps from the first play position to the last.
        if (playlist != null && playlist.previous()) {
            playItem(playlist.currentItem(), true);
        }
    }

    final void stopPlayback() {
        setPlaybackState(PlayerState.Stopped);
    }

    // Plays the intent's data URI on its own, outside the playlist.
    final void playUrl(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null) {
            return;
        }
        String uri = data.toString();
        String scheme = data.getScheme();
        // A URI with no scheme or with file: is treated as FILE; any other scheme, such as http or
        // content, as STREAM.
        AudioItem.Source source = (scheme == null || "file".equals(scheme)) ?
                AudioItem.Source.FILE : AudioItem.Source.STREAM;
        String title = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE");
        if (title == null || title.length() == 0) {
            // Without a title extra, the URI string itself is shown.
            title = uri;
        }
        // fromPlaylist is false, so completion stops instead of advancing, and adoptPlaylist
        // leaves the playlist index where it was.
        playItem(new AudioItem(uri, title, "", source), false);
    }

    public final void seekTo(int milliseconds) {
        // playbackControls exists only after the prepared transition, so a seek while preparing or
        // stopped is dropped and nothing is broadcast.
        if (playbackControls != null && playbackControls.isCommandSupported(PlaybackControls.Command.SEEK_TO)) {
            playbackControls.seekTo(milliseconds);
            Intent intent = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", milliseconds);
            sendLocalBroadcast(intent);
        }
    }

    // Sets a new data source and prepares it; onPrepared then moves on to Playing.
    @SuppressWarnings("deprecation")
    private void playItem(AudioItem item, boolean fromPlaylist) {
        if (item == null) {
            return;
        }
        // Compared before currentItem is replaced: replaying the same item, as ONE_TRACK repeat
        // does, builds a new player but sends no TRACK_CHANGED.
        boolean trackChanged = !item.equals(currentItem);
        // Only one player is held at a time, and releasing it also clears playbackControls, which
        // blocks seeks until the new one is ready.
        releasePlayer();
        currentItem = item;
        currentFromPlaylist = fromPlaylist;

        mediaPlayer = new MediaPlayer();
        // AudioAttributes exist only from Lollipop on; older releases fall back to the music
        // stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(buildAudioAttributes());
        }
        else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        String path = item.uri;
        try {
            if (item.isAsset()) {
                // Example: folder "sirens" and uri "a.mp3" open the asset "sirens/a.mp3"; a null
                // or empty folder opens from the asset root. onSourceChanged gets the joined path.
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && folder.length() > 0) {
                    path = folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // so it is closed here whether the call succeeded or failed.
                    fd.close();
                }
            }
            else {
                mediaPlayer.setDataSource(path);
            }
        }
        catch (Exception e) {
            // Any failure to open or set the source stops playback and broadcasts ERROR instead of
            // preparing.
            failTrack(item);
            return;
        }
        onSourceChanged(path);

        if (trackChanged) {
            Intent changed = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            sendLocalBroadcast(changed);
        }
        // The state becomes Preparing before prepareAsync, so the later move to Playing knows to
        // create PlaybackControls.
        setPlaybackState(PlayerState.Preparing);
        Intent text = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT", item.title);
        sendLocalBroadcast(text);

        // Returns at once; the prepared callback fires later on the listener registered above.
        mediaPlayer.prepareAsync();
    }

    private void failTrack(AudioItem item) {
        String title = item != null ? item.title : "";
        // The title is read first, because the Stopped transition clears currentItem.
        setPlaybackState(PlayerState.Stopped);
        Intent error = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
        error.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, title));
        sendLocalBroadcast(error);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The controls wrap the player, so they are dropped together with it.
        playbackControls = null;
    }

    // Starts a prepared player (Playing), pauses it (Paused) or releases it (Stopped),
    // then broadcasts the state.
    @SuppressWarnings("deprecation")
    void setPlaybackState(PlayerState state) {
        switch (state) {
            case Playing:
                // With no player, as after a stop, the request is ignored and no broadcast is
                // sent.
                if (mediaPlayer == null) {
                    return;
                }
                if (playbackState == PlayerState.Preparing) {
                    // Only onPrepared moves a preparing player on to Playing.
                    playbackControls = new PlaybackControls(mediaPlayer);
                }
                // Focus is requested before each start, resumes included.
                requestFocus();
                mediaPlayer.start();
                playbackState = state;
                onPlaybackStarted();
                onMediaEvent(getPlayAction(), getPosition());
                break;
            case Paused:
                // While preparing, playbackControls is still null, so the pause returns with no
                // change and no broadcast.
                if (mediaPlayer == null || playbackControls == null) {
                    return;
                }
                mediaPlayer.pause();
                playbackState = state;
                onPlaybackPaused();
                onMediaEvent(getPauseAction(), getPosition());
                break;
            case Stopped:
                // The position is read before the release, since getPosition returns -1 with no
                // player; a negative value is reported as 0.
                int position = getPosition();
                releasePlayer();
                currentItem = null;
                abandonFocus();
                // Also removes the notification posted by showNotification.
                stopForeground(true);
                playbackState = state;
                onPlaybackStopped();
                onMediaEvent(getStopAction(), position < 0 ? 0 : position);
                break;
            default:
                // Only Preparing arrives here: the field changes, then the shared broadcast below
                // runs.
                playbackState = state;
                break;
        }
        // The playlist keeps a copy of the state, so a CacheFile taken from it records the last
        // state.
        if (playlist != null) {
            playlist.playerState = playbackState;
        }
        Intent intent = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.STATE", playbackState.name());
        // From this class the player type is always 0.
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
        sendLocalBroadcast(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // Only playlist tracks advance. With ONE_TRACK, advance returns true without moving, so
        // the same item is prepared again; past the last track without ALL_TRACKS it returns false
        // and playback stops.
        if (currentFromPlaylist && playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playItem(playlist.currentItem(), true);
        }
        else {
            setPlaybackState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failTrack(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    final AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getUsage())
                .setContentType(getContentType())
                .build();
    }

    final void showNotification() {
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
        // Notification channels exist only from Android O on; the channel is created on every
        // call, and the platform keeps a single channel per id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, appName,
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(appName)
                .setContentText(notificationText)
                .setOngoing(true);
        // A tap opens the playlist's activity, which knows it came from here.
        if (playlist != null && playlist.activityName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.activityName);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request
            // code 0; FLAG_IMMUTABLE is available only from M on.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        // Makes this a foreground service; the Stopped transition takes it out of the foreground
        // again.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void sendLocalBroadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter has to list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Holds the audio focus requests. Losing focus pauses playback; after a transient loss
     * regaining focus resumes it.
     */
    final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Can be null, and then every request and abandon call reports false.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        private boolean resumeOnGain;

        final boolean request(AudioFocusRequest request) {
            return audioManager != null &&
                    audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        final boolean request(int streamType) {
            return audioManager != null &&
                    audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        final boolean abandon(AudioFocusRequest request) {
            return audioManager != null &&
                    audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        final boolean abandon() {
            return audioManager != null &&
                    audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.FOCUSED;
                    // Only a transient loss sets resumeOnGain, so a gain after a permanent loss,
                    // or on a first request, does not start playback.
                    if (resumeOnGain) {
                        resumeOnGain = false;
                        if (isPaused()) {
                            setPlaybackState(PlayerState.Playing);
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // The request is gone for good: it has to be made again to play.
                    focusState = FocusState.NO_FOCUS;
                    resumeOnGain = false;
                    if (isPlaying()) {
                        setPlaybackState(PlayerState.Paused);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Ducking is handled like a transient loss: playback pauses instead of lowering
                // its volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // The request stands and focus comes back with AUDIOFOCUS_GAIN.
                    if (isPlaying()) {
                        // Set only while actually playing, so a track the user had paused stays
                        // paused when focus returns.
                        resumeOnGain = true;
                        setPlaybackState(PlayerState.Paused);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
