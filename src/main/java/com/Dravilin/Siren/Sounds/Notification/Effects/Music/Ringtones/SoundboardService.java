/*
 * A media-usage audio service that turns intent actions into playback calls inherited from
 * AudioService. onStartCommand matches each action string against the soundboard action names and
 * runs the matching method. The noisy-audio receiver is registered in onCreate and removed in
 * onDestroy, and it feeds a PAUSE intent through the same dispatcher. Audio focus is tracked in
 * focusState and requested or abandoned through focusHelper, with a cached AudioFocusRequest on
 * Android O and later and the music stream type on older releases.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	protected AudioFocusRequest focusRequest = null;
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		public final void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY"))
			{
				Intent pauseIntent = new Intent("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// The intent goes straight to onStartCommand and is not sent through the system,
				// so only its action string decides what runs, and PAUSE leads to pause(true).
				SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
			}
		}
	};
	
	@Override
	final void startPlayback(Intent intent)
	{
		// Restart from the beginning when already playing
		if ((playbackState == PlayerState.Playing) && (playbackControls != null) && (playbackControls.isCommandSupported(PlaybackControls.Command.SEEK_TO))) {
			playbackControls.seekTo(0);
		}
		super.startPlayback(intent);
	}
	
	protected final void onMediaEvent(String eventAction, long milliseconds)
	{
	}
	
	final int getUsage()
	{
		return AudioAttributes.USAGE_MEDIA;
	}
	
	final int getContentType()
	{
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}
	
	public final String getPlayAction()
	{
		return "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PLAY";
	}
	
	public final String getPauseAction()
	{
		return "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PAUSE";
	}
	
	public final String getStopAction()
	{
		return "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.STOP";
	}
	
	public final String getSkipAction()
	{
		return "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.SKIP";
	}
	
	public final String getRewindAction()
	{
		return "com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.REWIND";
	}
	
	/**
	 * Built once and cached in focusRequest, so abandonFocus passes the same object that
	 * requestFocus used, and AudioManager matches an abandon to that request. It asks for
	 * transient focus that lets others duck, accepts a delayed grant and pauses instead of
	 * ducking.
	 */
	final AudioFocusRequest buildFocusRequest()
	{
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(buildAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusHelper).build();
		}
		return focusRequest;
	}
	
	/**
	 * focusState becomes FOCUSED only when focusHelper reports success; a call while already
	 * focused or with no helper does nothing.
	 */
	final void requestFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if ((focusState != FocusState.FOCUSED) && (focusHelper != null) && (focusHelper.request(buildFocusRequest()))) {
				focusState = FocusState.FOCUSED;
			}
		}
		else if ((focusState != FocusState.FOCUSED) && (focusHelper != null) && (focusHelper.request(AudioManager.STREAM_MUSIC))) {
			focusState = FocusState.FOCUSED;
		}
	}
	
	/**
	 * Mirrors requestFocus: the state returns to NO_FOCUS only after a successful abandon, so a
	 * failed abandon leaves FOCUSED and a later call tries again.
	 */
	final void abandonFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if ((focusState == FocusState.FOCUSED) && (focusHelper != null) && (focusHelper.abandon(buildFocusRequest()))) {
				focusState = FocusState.NO_FOCUS;
			}
		}
		else if ((focusState == FocusState.FOCUSED) && (focusHelper != null) && (focusHelper.abandon())) {
			focusState = FocusState.NO_FOCUS;
		}
	}
	
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(SoundboardService.this);
	}
	
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// Paired with the unregister in onDestroy; any failure is swallowed, and the service
			// then runs without pausing on noisy audio.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
		}
		catch (Exception e)
		{
		}
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// unregisterReceiver throws for a receiver that was never registered, as when
			// registration failed in onCreate, and the catch absorbs it.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception e)
		{
		}
	}
	
	protected final void onPlaybackStarted() { }
	
	protected final void onSourceChanged(String path) { }
	
	protected final void onPlaybackPaused() { }
	
	protected final void onPlaybackStopped() { }
	
	protected final void onPlaybackCompleted() { }
	
	/**
	 * Marks the state Playing, then shows a notification with the title followed by the playing
	 * label in parentheses.
	 */
	public void onPrepared(MediaPlayer mp)
	{
		setPlaybackState(PlayerState.Playing);
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, or an action that matches none of the names below, is ignored.
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PLAY".equals(action)) {
				startPlayback(intent);
			} else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.SKIP".equals(action)) {
				skipTrack();
			} else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.STOP".equals(action)) {
				stopPlayback();
			} else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// After killing the service the system does not recreate it, so playback resumes only on a
		// new command.
		return START_NOT_STICKY;
	}
}
