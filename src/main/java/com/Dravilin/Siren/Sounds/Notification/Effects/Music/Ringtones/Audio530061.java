/*
 * Shows a screen that plays a list of bundled audio tracks. It builds or loads a Playlist, shows
 * it in a RecyclerView, and sends play, pause, skip, seek and mode changes to a bound AudioService
 * as start-service intents. Updates come back as local broadcasts from the audio service, the
 * playlist manager service and the ringtone service; onStart registers these receivers and binds
 * the audio and cache services, and onStop undoes all of it. Shuffle and repeat modes are stored
 * in shared preferences and copied into both the local and the service playlist. Long-press
 * actions set a track as a system sound, share it, show its metadata in a dialog, or drive the
 * audio cache service.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * PlaylistAdapter reports taps and long-presses back through these interfaces, always by list
 * position. The same activity also handles its own player buttons through View.OnClickListener.
 */
public class Audio530061 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes.
     * getAudioPreferences opens it in private mode. It is separate from the per-activity
     * preferences that restoreListPosition and saveListPosition use for the scroll row.
     */
    private final static String PLAYLIST_PREFS = "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioActivity";
    /**
     * Stores RepeatMode.name(). readSavedRepeatMode passes the stored string to valueOf, so the
     * value must be a constant name or the read throws.
     */
    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Stores ShuffleMode.name(), read back with valueOf by readSavedShuffleMode.
     */
    private final static String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Each code is used twice: as the storage permission request code and as the pending action in
     * pendingRequestCode. setSystemSound and onRequestPermissionsResult turn it into one of the
     * TYPE_* sound types.
     */
    private final static int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    private final static int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
    private final static int REQUEST_WRITE_PERMISSION_ALARM = 3;

    /**
     * Sound types passed to setAsRingtone, SetRingtoneService and getTypeLabel. getTypeLabel
     * throws for any value other than these three.
     */
    private final static int TYPE_RINGTONE = 1;
    private final static int TYPE_NOTIFICATION = 2;
    private final static int TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * parked sound action.
     */
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids of the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them on
     * every show.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    // State restored from bundle or override methods.
    int activityIndex = -1;
    private static boolean firstRun = true;
    /**
     * Static, so all instances share it. isParentReachable asks it whether the material theme is
     * in use.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * The list shown by the adapter. It is replaced when the playlist manager reports a load or an
     * expansion, and when the connected service already holds a non-empty matching list.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver field is non-null only between onStart and onStop. The null checks in onStart
     * keep each receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A sound action waiting on a permission or settings result, stored as a
     * REQUEST_WRITE_PERMISSION_* code. Both fields go back to -1 once the action runs or the user
     * declines.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index targeted by the parked sound action, or -1 when none is waiting.
     */
    private int pendingRequestArg = -1;
    /**
     * True when Playlist reports saved state on disk. It gates saving in onStop and reloading in
     * onRestart, and is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Last swatch color from onToolbarSwatchReady, painted as the background of the music
     * controls.
     */
    private int toolbarColor;

    private TextView titleView;
    /**
     * Copy of the text in the title label. setTrackTitle keeps the two in step, so it survives
     * recreation and can be compared with the no-track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * Tint for enabled controls and time labels. applyToolbarTheme replaces it using the toolbar
     * theme or the swatch control color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. It is blended from the
     * toolbar color and activeColor when a toolbar theme exists.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Held only while the options menu contains the refresh item. When it is null,
     * showRefreshAction just records progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * expands the item once it is inflated, and the flag is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. Set when a saved playlist exists.
     */
    private boolean refreshNeeded;
    /**
     * Armed only on a fresh launch that did not come from the notification. The first service
     * connection or playlist refresh that finds the service idle plays track 0, then clears the
     * flag.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when absent. It takes precedence over
     * autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Uri of the last live stream whose status fetch returned no metadata. hasNewErrorHtml
     * compares against it so that stream is not queried again. It is kept in the saved instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * Set when a non-configuration instance is handed over; cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Flipped by each blinker tick to flash the current-time label while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Content view of the track info dialog. onCreateDialog creates it; onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until OK or cancel. onCreate reads it back to
     * force an immediate playlist reload.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the info dialog sections. A null or empty value hides that section together with
     * its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is saved with the instance state and applied again
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when the fetch ends, so a non-null value on restore means a fetch was cut short.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoTask trackInfoTask;

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    // settings
    private boolean canSetRingtone = true;
    /**
     * Feature switches. Each one gates both a context-menu entry and the branch that handles it.
     */
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most player actions do
     * nothing while it is null.
     */
    private AudioService audioService;
    /**
     * True from connection until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind still in flight, so onStart does not issue a second bindService before the
     * connection arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Bound cache service, or null. Cache actions fall back to start-service intents when it is
     * null.
     */
    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value, so onStop unbinds only a bind that was accepted.
     */
    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheWatcher cacheWatcher;

    /**
     * Cancelled and dropped in onStop, so a sync never outlives the started state.
     */
    private CacheSyncTask syncTask;

    /**
     * Built during field initialisation on the main thread, so it posts to the UI thread. Task
     * callbacks use it before touching dialogs or fields the UI reads.
     */
    private final Handler handler = new Handler();

    /**
     * Wires the controls and finds this class's index in the configured class list. It then
     * restores the dialog and refresh state, and either asks the playlist manager for the saved
     * playlist or builds one directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(
                R.string.Audio530061_activity_title
        );

        // The controls layout is inflated into the stub. If inflation returns no view, the stub is
        // hidden instead.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout rather than
            // giving it the stub's id.
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons swaps their
        // visibility often. The null checks keep an earlier lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are optional in the layout; each is wired only if
        // found.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is required. Nothing checks it for null, and later code calls
        // getAdapter on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Item changes do not resize the RecyclerView itself, which lets it skip relayout of its
        // own bounds when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the runtime class name against package prefix plus each entry of
        // activity_000_classes. For example, entries {Home, Audio530061} in this package give
        // index 1. No match leaves -1, which share and the app-name lookup then receive.
        if (activityIndex == -1) { 	// -1 means we haven't figured it out yet
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            final String className = getClass().getName();
            final String pkgPrefix = getPackageName() + ".";
            int i, count = classNames.length;
            for (i = 0; i < count; ++i) {
                if (className.equals(pkgPrefix + classNames[i])) {
                    break;
                }
            }
            // The loop ran past the last entry, so nothing matched.
            if (i == count) {
                i = -1;
            }
            activityIndex = i;
        }

        // True while track info was shown or still being fetched when the state was saved.
        boolean restoringTrackInfo = false;
        // Restores dialog text and the refresh flags. A saved pending item counts as restoring
        // track info even when the info dialog itself was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status back into the title label; setTrackTitle also stores it in
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no particular track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is armed only on first creation and only when the launch did not
        // come from the notification. A recreated activity or a notification tap leaves current
        // playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is still loading, its result arrives later through
        // PlaylistManagerReceiver, so nothing is built here.
        if (!Audio530061_PlaylistManager.isLoading(this)) {
            // A saved playlist means the manager owns the list. Ask it to load the file and keep
            // the refresh item in the menu.
            playlistExpandable = Playlist.hasSavedState(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Age limit passed to the manager's load. It is a day normally and zero when track
                // info is being restored.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L; // reload now
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // With no saved state, the playlist is built here from four parallel resource
                // arrays, with modes taken from preferences.
                Playlist.Builder builder = new Playlist.Builder(this);

                // expandPlaylist uses the same radio name, so lists from both paths compare equal
                // on this field in applyPlaylistToService.
                builder.radioName = "Audio530061/playlist_0";
                builder.itemsSource = Playlist.Builder.ItemsSource.RESOURCES;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio530061_track_files);
                String[] titles = res.getStringArray(R.array.Audio530061_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio530061_track_descriptions);
                String[] typeNames = res.getStringArray(R.array.Audio530061_track_types);

                builder.setItems(files, titles, descriptions, typeNames);

                builder.origin = Playlist.Origin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityName = this.getClass().getName();

                // refreshPlaylistView then attaches the adapter. It may start auto-play if the
                // service is already bound.
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // On first creation during a load, the presence of a saved file decides whether the
            // refresh item is offered.
            if (savedInstanceState == null) {  // 1st time
                refreshNeeded = playlistExpandable = Playlist.hasSavedState(this);
            }
            // Shows the refresh spinner while the manager is still writing a save.
            if (Audio530061_PlaylistManager.isSaving(this)) {
                showRefreshAction();
            }
        }

        // Volume buttons adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places the content ad in its container. onDelayedAdLoad repeats this for ads that load
        // later.
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // getDefaultDisplay may return null, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme derive control colors from the toolbar theme, because
        // no swatch exists yet.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads that finish loading after onCreate get the same container.
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A color of -1 means no swatch color, and the controls background is left as is. controlColor
     * still drives the tints; if it is also -1, the theme path is used.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int controlColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(controlColor);
    }

    /**
     * Computes activeColor from the swatch color or from the contrast of the toolbar theme color.
     * It then blends inactiveColor from the toolbar color, tints play, pause, previous, next and
     * the labels with activeColor, and tints the two mode indicators with inactiveColor.
     */
    private void applyToolbarTheme(int controlColor) {
        if (controlColor == -1) {
            // If the theme has no toolbar_theme attribute (0), activeColor keeps its previous
            // value.
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int color = ThemeUtils.getThemeColor(this, toolbarTheme);
                activeColor = ThemeUtils.getContrastColor(color);
            }
        }
        else {
            activeColor = controlColor;
        }
        // inactiveColor starts equal to activeColor and is blended only when a toolbar theme
        // exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int color = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.blendColor(color, activeColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView)findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        playIcon = (ImageView)findViewById(R.id.prev);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView)findViewById(R.id.next);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (playIcon != null) {
            playIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (playIcon != null) {
            playIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Routes each control by view id. Play, pause and stop go to the service as start intents.
     * Previous and next go to the service only when it is on this playlist; otherwise they move
     * the local cursor. The mode indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first gives the whole local playlist to the service. It then asks the
                    // service to play from the playlist's current index (0 when there is no
                    // playlist) with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // If the service is on this playlist, it rewinds there. Otherwise only the local
                // cursor moves back and the list redraws to show the new selection.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // No playlist has been loaded or built yet.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.next) {
                // Skip works the same way as previous: the service advances when it is on this
                // playlist, otherwise the local cursor advances with a MANUAL reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other value becomes
                // SEQUENTIAL. Each change shows a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step shows a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, stores it in preferences
     * and updates the icon. The lists are reshuffled only when switching to SHUFFLE; switching off
     * leaves any shuffled order in place.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist shufflePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            shufflePlaylist = audioService.getPlaylist();
        }
        // The service list takes the local shuffle order when it is empty or the sizes match, so
        // both play in the same order. For example, 12 local shuffled items and 12 service items
        // are copied. With 10 service items, the service list shuffles on its own.
        if (shufflePlaylist != null) {
            shufflePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleCopied = false;
                if (playlist != null) {
                    if (playlist.shuffledItems != null) {
                        if (shufflePlaylist.items == null ||
                                shufflePlaylist.items.size() == 0 ||
                                playlist.shuffledItems.size() == shufflePlaylist.items.size()) {
                            // Reuse the local shuffle order so both playlists agree.
                            shufflePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                            shuffleCopied = true;
                        }
                    }
                }
                if (!shuffleCopied) {
                    shufflePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored as the enum name and read back with valueOf. commit writes synchronously, so a
        // following read sees the new mode.
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                edit.commit();
            }
        }

        // Menu selections pass null, so they change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the icon with activeColor. SEQUENTIAL and any other value reset the drawable
     * and tint it with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, then redraws the icon and stores it,
     * in the same order as applyShuffleMode.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE_PREF, repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable. ALL_TRACKS and ONE_TRACK are tinted with
     * activeColor, while OFF and any other value are tinted with inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes again, preferences first, and redraws the two indicators.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reuses one Toast, so quick mode changes replace its text instead of queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and repaints the
     * player. onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while a connection is pending. On connect, the
        // binder's service reference is cast to AudioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The return value records whether the bind was accepted, so onStop only unbinds a
            // real binding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // AudioServiceReceiver gets the state, now-playing text, position, track-change and error
        // broadcasts. They come through LocalBroadcastManager, so only this process can deliver
        // them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receives the ringtone service's success and error broadcasts while the activity is
        // started.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the disabled no-track state until the service connects, or the live state if the
        // service is already known.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row, so restoreListPosition can scroll back after the list is
     * rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist and cancels the cache sync. It then unbinds both services,
     * unregisters all three receivers and drops cached views, so nothing from this screen runs
     * while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is expanding, because expandPlaylist already asks
        // the manager to save once expansion ends.
        if (playlistExpandable &&
                !Audio530061_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The label and seek bar are looked up again on next use; setTrackTitle and
        // refreshPlayerUi refill these fields.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressPending, since the menu may be rebuilt before
        // the next start.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task and clearing the pending item keeps a late callback from
        // showing a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio530061_activity_title);
    }

    /**
     * Up navigation is offered only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called during a configuration change before the activity is torn down. The flag it sets is
     * reset in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Coming back from stopped, an expandable playlist follows the manager's last status. EXPANDED
     * runs expandPlaylist again, SAVED reloads the file with a one-day age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio530061_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Builds each managed dialog once. onPrepareDialog fills its content every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so a later
                                // onSaveInstanceState no longer restores the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate spinner shown while metadata loads. Cancelling it stops the task
                // and removes the dialog, so it is rebuilt fresh next time.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the cached instance instead of just hiding it.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section that has text and hides the rest. For the progress
     * dialog, starts the metadata fetch suited to the pending track: the stream status page for
     * live streams, or file tags for assets and remote files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String text;
                    // A null or empty title falls back to the placeholder string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    }
                    else {
                        text = getString(R.string.track_has_no_title);
                    }
                    title.setText(text);
                }

                // Each optional section has a heading, a divider and a text view. All three are
                // shown or hidden together, using the same pattern for artist, album, year, stream
                // status and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The saved offset is applied from a posted runnable, so it runs after the
                        // new text has been laid out and has a height to scroll within.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) { // progress
            // Copied into a final local, so the callbacks below still hold the item after
            // pendingTrackItem is cleared.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // A live stream's status page is fetched at most once per failing uri. A uri
                // already recorded in lastBadHtml goes straight to an info dialog with no status
                // block.
                if (track.source.isLiveStream()) {
                    if (hasNewErrorHtml(track.uri)) {
                        pendingTrackItem = track;
                        ShoutcastInfoTask shoutcast = new ShoutcastInfoTask(new ShoutcastInfoTask.Callback() {
                            @Override
                            public void onComplete(StreamMetadata metadata) {
                                if (metadata == null) {
                                    // Remember the stream so its status page is not requested again.
                                    lastBadHtml = track.uri;
                                    metadata = StreamMetadata.empty();
                                }
                                showTrackInfoFor(track, metadata);
                            }
                        });
                        trackInfoTask = shoutcast;
                        // Stored in trackInfoTask before execute, so cancelling the spinner can
                        // reach it.
                        shoutcast.execute(track.uri);
                    }
                    else {
                        showTrackInfoFor(track, StreamMetadata.empty());
                    }
                }
                else {
                    // The callback fills artist, album and year after calling showTrackInfo,
                    // because showTrackInfo resets those three fields to empty.
                    pendingTrackItem = track;
                    InfoTask.Callback getInfoCallback = new InfoTask.Callback() {
                        @Override
                        public void onComplete(final String artist, final String album, final String year) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Posted to the handler, so dialog work runs on the UI thread
                                // whatever thread the task calls back on.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(track, StreamMetadata.empty());
                                        trackInfoArtist = artist != null ? artist : "";
                                        trackInfoAlbum = album != null ? album : "";
                                        trackInfoYear = year != null ? year : "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as file descriptors, with any non-empty playlist folder
                    // prefixed. For example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask getInfoTask = new AssetInfoTask(getInfoCallback);
                        trackInfoTask = getInfoTask;
                        try {
                            String assetPath = track.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            getInfoTask.execute(getAssets().openFd(assetPath));
                        }
                        catch(IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(track, StreamMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Tracks that are neither live streams nor assets are read through their
                        // uri by the remote task.
                        RemoteInfoTask getInfoTask = new RemoteInfoTask(getInfoCallback);
                        trackInfoTask = getInfoTask;
                        getInfoTask.execute(track.uri);
                    }
                }
            }
            else {
                // With no pending track there is nothing to fetch, so the spinner is removed from
                // a posted runnable instead.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Finishes a live-stream fetch. It clears the task state now, then on the UI thread replaces
     * the spinner with the info dialog built from the metadata.
     */
    private void showTrackInfoFor(final AudioItem track, final StreamMetadata meta) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    showTrackInfo(track, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewErrorHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the track. When metadata exists, it puts the server name under
     * the title and builds a status block. Artist, album and year are always reset to empty.
     */
    private void showTrackInfo(AudioItem track, StreamMetadata meta) {
        String shoutcastInfo;
        String title;
        // Metadata counts as present only when it is non-null and is not the same object that
        // StreamMetadata.empty() returns.
        if (meta != null && meta != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, title "Radio" and server "Main" give "Radio", two line separators, then
            // "Main". An empty server name leaves the title alone.
            if (meta.getServerName().length() > 0) {
                title = track.title + lineSeparator + lineSeparator + meta.getServerName();
            }
            else {
                title = track.title;
            }
            StringBuilder buf = new StringBuilder();
            // The status block holds one entry per line: online or offline, current out of total
            // listeners, peak, maximum and bitrate.
            buf.append(getString(meta.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline));
            buf.append(lineSeparator);
            buf.append(getString(R.string.metadata_current_listeners, meta.currentListeners,
                    meta.totalListeners));
            buf.append(lineSeparator);
            buf.append(getString(R.string.metadata_peak_listeners, meta.peakListeners));
            buf.append(lineSeparator);
            buf.append(getString(R.string.metadata_max_listeners, meta.maxListeners));
            buf.append(lineSeparator);
            buf.append(getString(R.string.metadata_bitrate, meta.bitrate));
            shoutcastInfo = buf.toString();
        }
        else {
            title = track.title;
            shoutcastInfo = "";
        }
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * True for any non-null uri other than the last failed one. After a failed fetch for uri X, X
     * gives false and every other uri gives true.
     */
    private boolean hasNewErrorHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Saves every value onCreate reads back: the pending item, the last failed stream, dialog
     * texts and scroll, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is read from the live view just before saving, so the restored
                // dialog reopens at the same position.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Keeps share as an always-visible action when enabled, and keeps refresh only while
     * refreshNeeded is set. A spinner requested before the menu existed is shown now that the item
     * does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem sendItem = menu.findItem(R.id.share);
            if (sendItem != null) {
                sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                sendItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes. Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        int id;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the mode, stop, refresh and share items. Any item that leaves result false is also
     * passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The mode is applied first; result false still lets the base class see the
                // shuffle item.
                result = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // Menu repeat changes need a loaded playlist. Without one, the base class handles
                // the item instead.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh stores the scroll row, then asks the manager to rebuild the playlist from
            // resources with the spinner showing.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // The share text tries the service's current title and uri first, then the local
                // current item, and falls back to the app name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The uri is appended only for items that choose to show it.
                    if (currentItem != null && currentItem.showsUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem currentItem = playlist.currentItem();
                    message = describeItem(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ActivityNames.getAppName(this, activityIndex));
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(send);
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The menu group selects the action and the item id carries the playlist position, as set in
     * onCreateItemContextMenu. An id of -1 goes to the base class. The group numbers here must
     * stay in step with the menu builder.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int groupId = item.getGroupId();
        int index = item.getItemId();
        if (index == -1) {
            result = super.onContextItemSelected(item);
        }
        else if (groupId == 6) { // Track info
            if (playlist != null) {
                AudioItem selection = playlist.itemAt(index);
                if (selection != null) {
                    // The fetch itself starts in onPrepareDialog once the progress dialog is
                    // shown.
                    pendingTrackItem = selection;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        }
        else if (groupId == 1) { // Ringtone
            // Each system-sound action first needs permission to write system settings. Without
            // it, the user is sent to the settings screen and the action waits in the pending
            // fields.
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    setSystemSound(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                }
                else {
                    requestWriteSettings(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                }
            }
        }
        else if (groupId == 2) { // Notification sound
            if (canSetNotificationSound) {
                if (canWriteSettings()) {
                    setSystemSound(REQUEST_WRITE_PERMISSION_NOTIFICATION, index);
                }
                else {
                    requestWriteSettings(REQUEST_WRITE_PERMISSION_NOTIFICATION, index);
                }
            }
        }
        else if (groupId == 3) { // Alarm sound
            if (canSetAlarmSound) {
                if (canWriteSettings()) {
                    setSystemSound(REQUEST_WRITE_PERMISSION_ALARM, index);
                }
                else {
                    requestWriteSettings(REQUEST_WRITE_PERMISSION_ALARM, index);
                }
            }
        }
        else if (groupId == 4) { // Share
            // Sharing one row uses describeItem's text, or the app name if the item gives no text.
            if (canShare) {
                Intent send = null;
                if (this.playlist != null) {
                    AudioItem track = this.playlist.itemAt(index);
                    if (track != null) {
                        String message = describeItem(track);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    ActivityNames.getAppName(this, activityIndex));
                        }
                        send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                if (send != null) {
                    startActivity(send);
                }
            }
        }
        else if (groupId == 11) { // Download
            // Download and play: starts a cache download that fires a PendingIntent to play this
            // index once ready. That intent carries the playlist id, the manager's action prefix,
            // the title and a second PendingIntent that reloads the saved playlist file.
            if (this.playlist != null) {
                AudioItem track = this.playlist.itemAt(index);
                if (track != null && track.isCacheable() && !track.source.isLiveStream()){
                    // Each PendingIntent gets a fresh request code from RequestCodes.next, so it
                    // is not merged with an earlier one built from a similar intent.
                    int requestCode = RequestCodes.next();
                    Playlist playerList = this.playlist;
                    String albumName = track.title;
                    Intent playIntent = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                    if (playerList != null) {
                        playIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                playerList.playlistId);
                    }
                    playIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio530061_PlaylistManager.getActionPrefix());
                    if (albumName != null && !albumName.isEmpty()) {
                        playIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", albumName);
                    }
                    Intent loadPlaylist =
                            Audio530061_PlaylistManager.loadIntent(this, "Audio530061_playlist.json");
                    PendingIntent loader = PendingIntent.getService(this,
                            RequestCodes.next(), loadPlaylist, 0);
                    playIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT", loader);
                    PendingIntent startPlayback = PendingIntent.getService(this, requestCode,
                            playIntent, 0);

                    if (startPlayback != null) {
                        // Uses the bound cache service when there is one; otherwise it starts the
                        // service with a download intent carrying the same playback PendingIntent.
                        if (cacheService != null) {
                            cacheService.start(track.uri, false, true, startPlayback);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                    startPlayback);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        // getService returned null, so there is no intent to fire when the
                        // download finishes.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
        else if (groupId == 12) { // Queue download
            // Queues a download without auto-play, through the same two routes. Live streams and
            // non-cacheable items are ignored.
            if (this.playlist != null) {
                AudioItem track = this.playlist.itemAt(index);
                if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.start(track.uri);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
        }
        else if (groupId == 19) { // Delete
            // Removes the item's cached copy, directly or through a DELETE intent.
            if (this.playlist != null) {
                AudioItem track = this.playlist.itemAt(index);
                if (track != null) {
                    if (cacheService != null) {
                        cacheService.delete(track.uri);
                    }
                    else {
                        Intent stopIntent = new Intent(
                                "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        stopIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", track.uri);
                        startService(stopIntent);
                    }
                }
            }
        }
        else if (groupId == 13) { // Stop download
            // Needs the bound service to read the item's cache state. Only queued or downloading
            // items get a cancel intent, stamped with the current time and the current cache file
            // name.
            if (this.playlist != null && cacheService != null) {
                AudioItem track = this.playlist.itemAt(index);
                if (track != null) {
                    AudioCacheService service = cacheService;
                    String uri = track.uri;
                    if (service.cacheMap != null && uri != null && uri.length() > 0) {
                        CacheItem.CacheState state = service.cacheMap.getState(uri);
                        if (state == CacheItem.CacheState.QUEUED ||
                                state == CacheItem.CacheState.DOWNLOADING) {
                            Intent intent = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null,
                                    service.getApplicationContext(), FileDownloader.class);
                            intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                            intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                            intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFileName);
                            service.startService(intent);
                        }
                    }
                }
            }
        }
        else if (groupId == 14 || groupId == 15) { // Play or Info/Play
            // Both the play and info/play entries start the track at this index.
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (groupId == 16) { // Pause
            // Pause, stop and rewind act only when the service holds a matching playlist and the
            // index is playable. Each one also turns off resume-on-load.
            if (audioService != null && playlist != null) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(index);
                if (isPlaying) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        else if (groupId == 17) { // Stop
            if (audioService != null && playlist != null) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(index);
                if (isPlaying) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        else if (groupId == 18) { // Rewind
            // Rewind seeks the service to 0 when it is on this list. In both cases the cached
            // position of the item is set to 0 when the cache service is bound, and the list
            // redraws.
            if (audioService != null && playlist != null) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(index);
                if (isPlaying) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.update(playlist.uriAt(index), 0);
                    }
                    isPlaying = true;
                }
                else if (cacheService != null) {
                    cacheService.update(playlist.uriAt(index), 0);
                    isPlaying = true;
                }
                if (isPlaying) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Runs the sound action once storage permission is granted. Otherwise it asks for the
     * permission, with an explanation first when the system advises one, and parks the action for
     * onRequestPermissionsResult.
     */
    private void setSystemSound(int type, int index) { // REQUEST_WRITE_PERMISSION_*
        // Stored before any prompt, so the permission callbacks know which action and which index
        // to resume.
        pendingRequestCode = type;
        pendingRequestArg = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio530061.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // The type doubles as the permission request code, so the result maps straight
                // back to the action.
                ActivityCompat.requestPermissions(Audio530061.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Maps the request code to a sound type. An unknown code runs nothing but still clears
            // the pending fields.
            switch (type) {
                case REQUEST_WRITE_PERMISSION_RINGTONE:
                    setAsRingtone(index, TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                    setAsRingtone(index, TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_PERMISSION_ALARM:
                    setAsRingtone(index, TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings and opens this package's page for it.
     * onActivityResult resumes the parked action once the permission holds.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRequestCode = type;
        pendingRequestArg = index;
        String infoMsg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(infoMsg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settings.setData(Uri.parse("package:com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones"));
                                startActivityForResult(settings, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Only the fully mounted state counts; a read-only mount gives false.
     */
    private static boolean isExternalStorageWritable() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * Runs the parked sound action when the first result is a grant. The pending fields are
     * cleared in every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsRingtone(pendingRequestArg, TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsRingtone(pendingRequestArg, TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsRingtone(pendingRequestArg, TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Back from the settings screen, it retries setSystemSound, which may still have to ask for
     * storage permission. Without the settings permission, the parked action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setSystemSound(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the long-press menu for a valid position. Its group ids must match the branches of
     * onContextItemSelected, and the ringtone entry appears only when the device has telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The runtime check Settings.System.canWrite exists from API 23 (M); on older versions this
     * returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device counts as having telephony when its phone type is not NONE, or when no
     * TelephonyManager is returned.
     */
    @SuppressWarnings("deprecation")
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the JSON file named in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.action.SAVE",
                null, this, Audio530061_PlaylistManager.class);

        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio530061_playlist.json");
        Audio530061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service is bound and its playlist matches the local one, whatever the player
     * state.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.matches(servicePlaylist);
        }
        return false;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the age limit.
     * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.action.LOAD",
                null, this, Audio530061_PlaylistManager.class);
        loadIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio530061_playlist.json");
        loadIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Takes in playlists that the manager publishes. On a load or an expansion it adopts the
     * manager's current playlist, applies the saved modes again, syncs the service and redraws. A
     * not-loaded result starts an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service is updated only when it has no playlist or one matching the old
                // local list. For example, a null service gives false, a service with a null
                // playlist gives true, and a service on a different list gives false and is left
                // alone.
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // Modes are read before the playlist is replaced, so the preferences or the old
                // list decide them rather than the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio530061_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is written back through savePlaylist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldRefreshPlayerUi();
                    refreshPlayerUi();
                    checkSeekBar();
                    // A service paused on this playlist makes the time label blink right away.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    requestCacheSync();
                }
            }
            else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy, so rebuild the list from resources.
                expandPlaylist();
            }
            else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio530061_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    requestCacheSync();
                }
                // Expansion is over, so the spinner stops even if the manager had no playlist to
                // publish.
                hideRefreshAction();
            }
            else if (!"com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only the ERROR_EXPANDING status changes anything: it stops the spinner. valueOf
                // throws if the extra is not a PlaylistStatus name.
                String statusKey = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestCacheSync();
        }
    }

    /**
     * Moves the seek bar and time label to the service position, and reposts itself every second
     * while the service plays. A position of -1 shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the loop to that view; once playback stops,
                        // the next run does not repost and the chain ends.
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                    return;
                }
                checkSeekBar();
            }
        }
    };

    /**
     * Schedules the first tick only when the blinker is not running, so repeated Paused events do
     * not stack ticks.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Stops the ticks and makes the label visible again, since a tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Zeroes the seek bar and time label, looking up the seek bar if it was dropped in onStop.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When the service plays this playlist, enables seeking and sets the maximum, position, times
     * and title, and starts the progress loop if playing. Otherwise it resets everything to the
     * disabled no-track state and stops blinking.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when no label is cached, no status is
                    // set, or the status is the no-track placeholder. Any other status, such as an
                    // error message, is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    // An unknown duration (-1) shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }
                else {
                    // With no track loaded, only the progress resets; the title and time labels
                    // keep their text.
                    seekBar.setProgress(0);
                }

                // A drag by the user seeks the service only when it is on this playlist. The label
                // follows the thumb in both cases as long as the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // No service, or a service on another playlist: seeking is disabled and the labels
                // show the no-track state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. It then
     * turns player states into button, blinking and title changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateKey = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                // valueOf throws on a null or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateKey);
                switch (state) {
                    case Playing:
                        shouldRefreshPlayerUi();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetPosition();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real title is cleared to empty, while the no-track
                        // placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows pause straight away and zeroes the position before audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The list redraws after each state change, so the rows match the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    checkSeekBar();
                }
            }
            else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Non-empty text is blanked when the
                // service has stopped and a real title is showing, matching the Stopped branch
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                // The error text replaces the title until a later title update.
                String error = intent.getStringExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Keeps statusText in step with the label and caches the label lookup. With no label in the
     * layout, the text is still recorded.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Caches the label lookup, so the once-a-second progress loop does not search the view tree on
     * every tick.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Builds share text: the title, then in brackets whichever of artist, album and year are
     * present, then the uri if the item shows it. For example, title T, album A and year Y give "T
     * (A, Y)" inside the listening_to string. Without a title the uri is used, and an empty result
     * returns "" so callers can fall back to the app name.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                else {
                    message = title;
                }
                if (item.showsUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Selects the index locally, gives the playlist to the service and starts playback there. It
     * binds if not yet bound, and otherwise repaints the player. The adapter item is read only to
     * check that the index resolves to a track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached label makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Binding with the play intent lets onServiceConnected finish the UI update once
                // the service is up.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * On connect, takes the service from the binder and repaints, then reconciles playlists. A
     * non-empty matching service list replaces the local one; a missing or empty one is replaced
     * by the local list. Any pending auto-play runs last, and the mode icons are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            checkSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // The service keeps its own playlist; the local copy is kept as well.
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that does not match is left as it is, and the local
                // list stays too.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        // requestCacheSync returns false, so this turns resume-on-load off.
                        audioService.setResumeOnLoad(requestCacheSync());
                        requestCacheSync();
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(requestCacheSync());
                }
                requestCacheSync();
                // A track requested by the intent wins over the default auto-play of track 0. Both
                // flags clear after use, so a reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at audio_cache.dat, saving and registering any other
     * current map first. It then merges and deletes the older per-activity cache file when it is
     * not known to be missing and is not the current file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            AudioCacheService cache = cacheService;
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                if (cache.cacheMap != null) {
                    if (!cacheFile.equals(cache.currentFileName)) {
                        // With no current file name, selectCacheFile gets true. With a different
                        // current file, that map is registered and saved under its own name first,
                        // and the switch uses false.
                        if (cache.currentFileName == null || cache.currentFileName.length() <= 0) {
                            cache.selectCacheFile(cacheFile, true);
                        }
                        else {
                            AudioCacheService.registerCacheMap(cache.currentFileName, cache.cacheMap);
                            cache.saveCache(cache.currentFileName);
                            cache.selectCacheFile(cacheFile, false);
                        }
                    }
                }
                else {
                    // No map loaded yet, so the cache file is selected with false.
                    cache.selectCacheFile(cacheFile, false);
                }
            }

            AudioCacheService migrating = cacheService;
            String oldCacheFile = "Audio530061_cache.dat";
            // wasNotFound skips the merge for a file already known to be absent.
            if (oldCacheFile.length() > 0 && !AudioCacheService.wasNotFound(migrating, oldCacheFile)
                    && !oldCacheFile.equals(migrating.currentFileName)) {
                Intent intent = new Intent(migrating, AudioCacheLoader.class);
                intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        oldCacheFile);
                intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
                        true);
                migrating.startService(intent);
            }
            requestCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheWatcher = null;
            requestCacheSync();
        }
    };

    /**
     * OK and Cancel share one click handler, which tells them apart by the button constant. Back
     * or a touch outside goes to the cancel handler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Pushes a new playlist into the service. If the local and service lists differ in any field,
     * the new list must match the service's list or nothing happens. The new list is then pointed
     * at the item the service is playing, found by equality or by case-insensitive uri.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = playlist;
                boolean same = true;
                // The same object counts as the same list. Otherwise every field is compared; for
                // example, a different repeatMode alone is enough to treat them as different.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualsUtil.areEqual(servicePlaylist.radioName, current.radioName)
                                || !EqualsUtil.areEqual(servicePlaylist.playlistId, current.playlistId)
                                || !EqualsUtil.areEqual(servicePlaylist.origin, current.origin)
                                || !EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsUtil.areEqual(servicePlaylist.activityName, current.activityName)
                                || !EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtil.areEqual(servicePlaylist.itemsSource, current.itemsSource)
                                || !EqualsUtil.areEqual(servicePlaylist.items, current.items)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffledItems, current.shuffledItems)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int index = servicePlaylist.currentIndex();
                    // The service's own index is kept when it still names the service's current
                    // item; otherwise the new list is searched.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Second pass: compares uris ignoring case, for items that are not
                            // equal as objects.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's current state whenever the service already has
                // a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when the cache service is bound and the named file exists in its cache directory. A
     * null or empty name gives false.
     */
    private boolean isFileCached(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(new File(cacheService.getCacheDirectory(), fileName).getPath()).exists();
    }

    private static boolean shouldRefreshPlayerUi() {
        return true;
    }

    private static boolean checkSeekBar() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Always returns false. serviceConnection passes this value to setResumeOnLoad.
     */
    private static boolean requestCacheSync() {
        return false;
    }

    /**
     * Preferences win. readSavedRepeatMode returns OFF when nothing is stored, so the playlist and
     * service fallbacks apply only when there is no preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode. A missing stored value reads as SEQUENTIAL, so the fallbacks
     * apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            // valueOf throws if the stored string is not a RepeatMode name.
            String modeName = pref.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            // valueOf throws if the stored string is not a ShuffleMode name.
            String modeName = pref.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Uses the activity's own preferences from getPreferences, not PLAYLIST_PREFS. With nothing
     * stored, it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int position = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * A value of -1 means no row is fully visible, for example an empty list, and is stored as 0.
     * It also records the player state name and current track index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Attaches a new adapter the first time and swaps the playlist into it later, then restores
     * the scroll. If the service is bound, it runs auto-play: the requested track, or track 0,
     * plays when the service is stopped, or when it is paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||. A stopped service always qualifies; a paused one
                // qualifies only when it is on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared whether or not it played, so it is tried only
                // once.
                autoPlayTrack = -1;
            }
            else {
                // Without pending auto-play, nothing plays and the flag is left unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Expands the refresh item to show progress. With no item yet, it sets progressPending so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Gives the manager an empty built playlist with the same name, origin, modes and activity,
     * then asks it to fill that list from the four resource arrays by id and save the result. The
     * spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.Audio530061.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio530061_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.radioName = "Audio530061/playlist_0";
        builder.origin = Playlist.Origin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityName = this.getClass().getName();

        Audio530061_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio530061_track_files);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio530061_track_titles);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio530061_track_descriptions);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio530061_track_types);
        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio530061_playlist.json");

        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Checks storage, the playlist and the index, then refuses live streams and refuses ringtones
     * on devices without telephony. Otherwise it hands the item, folder and type to
     * SetRingtoneService. Every refusal shows a toast giving the reason.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageWritable()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.itemAt(position) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    else if (hasTelephony() || type != TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reconciles cache entries with the playlist away from the UI thread. It uncaches entries
     * whose files are gone, confirms downloaded files, restarts queued downloads when allowed, and
     * marks the current track as streaming, playing or paused. onPostExecute redraws the list when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Audio530061 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean externalStorageReady = false;
                // Read-only mounts count as ready here, because only file existence is checked.
                String storageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    externalStorageReady = true;
                }
                // Decides whether queued entries may start downloading during this pass.
                boolean downloadAllowed = DownloadPolicy.canDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (isCurrentPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // With the service on another playlist, isCurrentPlaylist is false, and
                        // that alone keeps the current-track branches below from running.
                        audioItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isSameTrack = false;
                            if (audioItem != null && item.uri != null && audioItem.uri != null) {
                                // Both uris are normalized and then compared ignoring case.
                                isSameTrack = AudioItem.normalize(item.uri).equalsIgnoreCase(
                                        AudioItem.normalize(audioItem.uri));
                            }

                            if (activity.cacheService.containsKey(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Streamed entries are uncached when storage is not ready or the
                                // file is missing.
                                if (cacheItem.streaming) {
                                    // A streamed item whose cache file is gone is no longer cached.
                                    if (!(externalStorageReady && activity.isFileCached(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageReady && activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items restart only when downloads are allowed. A PLAYING
                                // or STREAMING mark on any row other than the service's current
                                // track becomes STOPPED.
                                if (downloadAllowed &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.start(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isSameTrack)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track follows the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run. Streamed entries whose
                    // file is gone are uncached, and downloaded entries are confirmed or reset.
                    // Every other entry is skipped with continue and does not count as a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsKey(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.streaming) {
                                    if (externalStorageReady && activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageReady && activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Skips the redraw when cancelled, when nothing changed, or when the list view is
            // gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Gives the label for a sound type, used in the toasts. Any type other than the three
     * constants throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int stringResId;
        switch (type) {
            case TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }
}
