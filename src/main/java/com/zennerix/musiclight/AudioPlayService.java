/*
 * Runs music playback as an Android service that owns one MediaPlayer, the song queue and the
 * index of the current song, and hands itself to in-process clients through a binder. Track
 * changes go through playTrackAt, which loads and prepares the song and then pushes the new state
 * to the ongoing notification, to any home-screen widgets, to the media session and to activities
 * by local broadcast. Control arrives from bound callers, from start intents and from a broadcast
 * receiver that handles the notification buttons, headset plugging and noisy-audio events, while
 * audio focus changes pause and resume playback. The queue, index, seek offset, shuffle and repeat
 * settings are saved to default shared preferences when the service is destroyed or the sleep
 * timer ends playback. They are restored in onCreate, where the saved audio effects are also
 * attached to the player's session.
 */
package com.zennerix.musiclight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.target.NotificationTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zennerix.musiclight.activities.MainActivity;
import com.zennerix.musiclight.model.Song;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class AudioPlayService extends Service implements AudioManager.OnAudioFocusChangeListener{
    /**
     * These are instance constants, not static ones, so other classes need a service reference to
     * read them. The chosen mode is saved and restored under REPEAT_STATE.
     */
    public final int REPEAT_NONE = 0;
    public final int REPEAT_ALL = 1;
    /**
     * onBind hands out this one object, so every bound client reaches the same live service
     * through it.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Holds the last timer made by startSleepTimer. The flag below turns true on that timer's
     * ticks and false when it finishes.
     */
    private CountDownTimer sleepTimer;
    private boolean sleepTimerActive;
    private int repeatMode;
    private boolean shuffleEnabled;
    /**
     * These queue marks are zero after construction, after either shuffle and after
     * resetQueueMarks.
     */
    private int libraryQueueMark;
    private long queueAlbumId;
    private long queueArtistId;
    private MediaSessionCompat mediaSession;
    /**
     * Set only when a focus loss paused a playing track. A later focus gain resumes playback only
     * in that case, and a headset unplug clears the flag so playback stays paused.
     */
    private boolean pausedByFocusLoss;
    /**
     * Glide targets for the collapsed and expanded notification images. They are kept in fields so
     * the failure listeners can load the placeholder into the same target.
     */
    private NotificationTarget notificationImageTarget;
    private NotificationTarget expandedImageTarget;
    /**
     * Audio effects bound to the player's audio session in onCreate when their switches are on,
     * and released in onDestroy.
     */
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private Equalizer equalizer;
    /**
     * True once startService has been issued. It stops repeated start calls and is cleared when
     * the service is stopped from the notification or by the sleep timer.
     */
    private boolean serviceStarted = false;
    private MediaPlayer mediaPlayer;
    /**
     * The live play order, which currentIndex points into. It is null only between construction
     * and onCreate.
     */
    private ArrayList<Song> playlist;
    /**
     * A copy of the queue taken before shuffling. restoreQueueOrder swaps it back in, and it is
     * saved only while shuffle is on.
     */
    private ArrayList<Song> originalQueue;
    /**
     * Playback offset in milliseconds read from preferences. Only restorePlaybackState writes it,
     * and prepareTrack seeks to it.
     */
    private int seekPosition;
    private AudioManager audioManager;
    private int currentIndex;

    /**
     * Runs before onCreate. Leaving playlist null here is what makes onCreate restore the saved
     * queue.
     */
    public AudioPlayService() {
        setSleepTimerActive(false);
        setRepeatMode(REPEAT_NONE);
        shuffleEnabled = false;
        setLibraryQueueMark(0);
        setQueueAlbumId(0);
        setQueueArtistId(0);
        playlist = null;
    }

    public CountDownTimer getSleepTimer() {
        return sleepTimer;
    }

    public AudioPlayService setSleepTimer(CountDownTimer sleepTimer) {
        this.sleepTimer = sleepTimer;
        return this;
    }

    public AudioPlayService setSleepTimerActive(boolean sleepTimerActive) {
        this.sleepTimerActive = sleepTimerActive;
        return this;
    }

    public BassBoost getBassBoost() {
        return bassBoost;
    }

    public AudioPlayService setBassBoost(BassBoost bassBoost) {
        this.bassBoost = bassBoost;
        return this;
    }

    public Virtualizer getVirtualizer() {
        return virtualizer;
    }

    public AudioPlayService setVirtualizer(Virtualizer virtualizer) {
        this.virtualizer = virtualizer;
        return this;
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    public AudioPlayService setEqualizer(Equalizer equalizer) {
        this.equalizer = equalizer;
        return this;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    /**
     * The new mode takes effect when the current track completes, in onTrackCompleted.
     */
    public AudioPlayService setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public int getLibraryQueueMark() {
        return libraryQueueMark;
    }

    public AudioPlayService setLibraryQueueMark(int libraryQueueMark) {
        this.libraryQueueMark = libraryQueueMark;
        return this;
    }

    public long getQueueAlbumId() {
        return queueAlbumId;
    }

    public AudioPlayService setQueueAlbumId(long queueAlbumId) {
        this.queueAlbumId = queueAlbumId;
        return this;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter the queue directly.
     */
    public ArrayList<Song> getPlaylist() {
        return playlist;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not touch the queue.
     * currentIndex, shuffle state and originalQueue are left as they were, so callers set the
     * index separately.
     */
    public AudioPlayService setPlaylist(ArrayList<Song> playlist) {
        this.playlist = new ArrayList<Song>(playlist);
        return this;
    }

    public AudioPlayService setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    public long getQueueArtistId() {
        return queueArtistId;
    }

    public AudioPlayService setQueueArtistId(long queueArtistId) {
        this.queueArtistId = queueArtistId;
        return this;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    /**
     * Shuffles in place while keeping the current song: the song at currentIndex is read from the
     * pre-shuffle copy and then found again in the new order. For example, with queue A B C and
     * index 1 (B), a shuffle to C A B sets the index to 2. It needs a non-empty queue and a valid
     * index.
     */
    public void shuffleQueue() {
        originalQueue = new ArrayList<Song>(playlist);
        Collections.shuffle(playlist);
        shuffleEnabled = true;
        Song originalSong = originalQueue.get(currentIndex);
        // indexOf returns the first match, so a song listed twice puts the index on its first
        // copy.
        currentIndex = playlist.indexOf(originalSong);
        libraryQueueMark = 0;
        queueAlbumId = 0;
        queueArtistId = 0;
    }

    /**
     * Unlike shuffleQueue, the current song is not kept: the player is reset and whichever song
     * lands first after the shuffle starts playing.
     */
    public void shuffleAndPlay(){
        originalQueue = new ArrayList<Song>(playlist);
        Collections.shuffle(playlist);
        shuffleEnabled = true;
        libraryQueueMark = 0;
        queueAlbumId = 0;
        queueArtistId = 0;
        // reset returns the player to the idle state that setDataSource in playTrackAt needs.
        mediaPlayer.reset();
        playTrackAt(0);
    }

    /**
     * Undoes a shuffle by putting originalQueue back and finding the playing song in it. Songs
     * added while shuffled exist only in the shuffled list, so they drop out of the queue here. It
     * relies on a shuffle having set originalQueue first.
     */
    public void restoreQueueOrder() {
        Song new_position_song = playlist.get(currentIndex);
        playlist = null;
        playlist = originalQueue;
        shuffleEnabled = false;
        int old_position = playlist.indexOf(new_position_song);
        // If the song is not found by equality, the first song with the same title is used. If no
        // title matches either, currentIndex stays unchanged.
        if(old_position == -1){
            for(int i = 0; i < playlist.size(); ++i){
                if(new_position_song.getTitle().equals(playlist.get(i).getTitle())){
                    currentIndex = i;
                    return;
                }
            }
        }else {
            currentIndex = old_position;
        }
    }

    public boolean isSleepTimerActive() {
        return sleepTimerActive;
    }

    /**
     * Clears the marks by which a screen recognises its own list in the queue. Every queue change
     * and every shuffle calls this.
     */
    public void resetQueueMarks() {
        setQueueAlbumId(0);
        setQueueArtistId(0);
        setLibraryQueueMark(0);
    }

    /**
     * Lets in-process clients get the service object itself after binding, so they call its public
     * methods directly instead of sending intents.
     */
    public class LocalBinder extends Binder {
        public AudioPlayService getService() {
            // Return this instance so clients can call public methods
            return AudioPlayService.this;
        }
    }
    /**
     * Focus loss codes are negative and gain codes positive, so the sign alone splits the two
     * cases. Each branch also refreshes notification, widget and session through onPlaybackPaused
     * or onPlaybackResumed, and tells activities the new play state by local broadcast.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange <= 0) {
            // Focus lost: pause playback
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    // Remembered so that only this kind of pause is undone when focus comes back.
                    pausedByFocusLoss = true;
                    onPlaybackPaused();
                    Intent intent = new Intent("com.zennerix.activity_update_play_button_broadcast");
                    intent.putExtra("isPlaying", false);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        } else if (mediaPlayer != null) {
            // Focus gained: resume only if playback was paused by a focus loss
            if (!mediaPlayer.isPlaying() && pausedByFocusLoss) {
                mediaPlayer.start();
                pausedByFocusLoss = false;
                onPlaybackResumed();
                Intent intent = new Intent("com.zennerix.activity_update_play_button_broadcast");
                intent.putExtra("isPlaying", true);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Creates the player and restores state before anything reads playlist: the saved queue is
     * loaded and the saved track prepared at its saved offset without starting. Effects are then
     * attached, the receiver and media session set up, first metadata published and audio focus
     * requested.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // A new player each time the service is created. Its audio session id is what the effects
        // below attach to.
        mediaPlayer = new MediaPlayer();
        if (playlist == null){
            playlist = new ArrayList<>();
            // Must come before prepareTrack, which reads the currentIndex and seekPosition that
            // this sets.
            restorePlaybackState();
            // Prepares without starting, so the saved track waits at its saved offset until play
            // is pressed.
            prepareTrack(currentIndex);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An effect is created only when its switch is on and none exists yet. All three use
        // priority 0 and this player's session id, which is why they follow the player's creation.
        if (preferences.getBoolean("EQUALIZER_SWITCH", false) && equalizer == null) {
            try {
                equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                equalizer.setEnabled(true);
                /* Set Equalizer Bands */
                setEqualizerBand(preferences.getInt("SEEKBAR_60HZ", 0), 60000);
                // A missing preference reads as 0, which setEqualizerBand maps to the lowest
                // level, not to flat.
                setEqualizerBand(preferences.getInt("SEEKBAR_230HZ", 0), 230000);
                setEqualizerBand(preferences.getInt("SEEKBAR_910HZ", 0), 910000);
                setEqualizerBand(preferences.getInt("SEEKBAR_3_6KHZ", 0), 3600000);
                setEqualizerBand(preferences.getInt("SEEKBAR_14KHZ", 0), 14000000);
            } catch (IllegalArgumentException | UnsupportedOperationException e){
                // An effect the device cannot create is only logged. Playback goes on without it,
                // and when the constructor throws the field stays null.
                e.printStackTrace();
            }
        }
        if (preferences.getBoolean("BASS_BOOST_SWITCH", false) && bassBoost == null){
            try{
                bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                bassBoost.setEnabled(true);
                // BassBoost and Virtualizer strengths run from 0 to 1000. The stored int is cast
                // to short unchanged.
                bassBoost.setStrength((short)preferences.getInt("BASS_SEEK_POSITION", 0));
            }catch (IllegalArgumentException | UnsupportedOperationException e){
                e.printStackTrace();
            }
        }
        if(preferences.getBoolean("VIRTUALIZER_SWITCH",false) && virtualizer == null){
            try{
                virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                virtualizer.setEnabled(true);
                virtualizer.setStrength((short)preferences.getInt("VIRTUALIZER_SEEK_POSITION", 0));
            }catch (IllegalArgumentException | UnsupportedOperationException e){
                e.printStackTrace();
            }
        }
        // The first four actions are sent by the notification buttons built in
        // showForegroundNotification. The other two are system events for headset plugging and
        // audio becoming noisy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zennerix.play_pause");
        intentFilter.addAction("com.zennerix.next");
        intentFilter.addAction("com.zennerix.previous");
        intentFilter.addAction("com.zennerix.stop_service");
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Unregistered in onDestroy. HEADSET_PLUG is sticky, so registering delivers the current
        // plug state at once.
        registerReceiver(headsetReceiver, intentFilter);
        // Media button events for the session are routed to RemoteClientReceiver in this package.
        ComponentName myEventReceiver = new ComponentName(getPackageName(), RemoteClientReceiver.class.getName());
        mediaSession = new MediaSessionCompat(this, "PlayerService", myEventReceiver, null);
        mediaSession.setFlags(3);
        // Tell the system about supported playback states and actions
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(311L)
                .setState(PlaybackStateCompat.STATE_PLAYING, 1L, 1.0f)
                .build();
        // The session starts out marked as playing whatever the player's real state is.
        // updateMediaSession and the pause and resume helpers correct it later.
        mediaSession.setPlaybackState(state);
        // With an empty queue, playlist.get throws while the request is being built, before Glide
        // starts, and currentIndex falls back to 0.
        try {
            Glide.with(getApplicationContext())
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playlist.get(currentIndex).getAlbumId()))
                    .asBitmap()
                    .error(R.drawable.ic_album_white_48dp)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> c) {
                            // The callback reads currentIndex when the image arrives, so if the
                            // track changed in the meantime the metadata describes the newer
                            // track. The session gets a separate immutable RGB_565 copy of the
                            // bitmap.
                            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                    .putString("android.media.metadata.ARTIST", playlist.get(currentIndex).getArtist())
                                    .putString("android.media.metadata.ALBUM", playlist.get(currentIndex).getAlbum())
                                    .putString("android.media.metadata.TITLE", playlist.get(currentIndex).getTitle())
                                    .putLong("android.media.metadata.DURATION", playlist.get(currentIndex).getDuration())
                                    .putBitmap("android.media.metadata.ALBUM_ART", bitmap.copy(Bitmap.Config.RGB_565, false))
                                    .build());
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            // On a failed load the same text metadata is sent, with the error
                            // drawable drawn into a 96 by 96 bitmap by
                            // MediaUtils.drawableToBitmap.
                            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                    .putString("android.media.metadata.ARTIST", playlist.get(currentIndex).getArtist())
                                    .putString("android.media.metadata.ALBUM", playlist.get(currentIndex).getAlbum())
                                    .putString("android.media.metadata.TITLE", playlist.get(currentIndex).getTitle())
                                    .putLong("android.media.metadata.DURATION", playlist.get(currentIndex).getDuration())
                                    .putBitmap("android.media.metadata.ALBUM_ART", MediaUtils.drawableToBitmap(errorDrawable, 96, 96))
                                    .build());
                        }
                    });
        }catch (IndexOutOfBoundsException e){
            currentIndex = 0;
        }
        // Focus is requested once here for the whole life of the service and given up in
        // onDestroy. The result of the request is not checked.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaSession.setActive(true);
    }
    /**
     * The session state follows isPlaying. Metadata is published with the
     * loaded album art, or with the placeholder when loading fails.
     */
    private void updateMediaSession(boolean isPlaying) {
        // Reads playlist.get(currentIndex) without a guard, so it needs a non-empty queue.
        // playTrackAt and refreshPlaybackState call it.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(311L)
                .setState(isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 1L, 1.0f)
                .build();
        mediaSession.setPlaybackState(state);
        Glide.with(getApplicationContext())
                .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playlist.get(currentIndex).getAlbumId()))
                .asBitmap()
                .error(R.drawable.ic_album_white_48dp)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> c) {
                        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                .putString("android.media.metadata.ARTIST", playlist.get(currentIndex).getArtist())
                                .putString("android.media.metadata.ALBUM", playlist.get(currentIndex).getAlbum())
                                .putString("android.media.metadata.TITLE", playlist.get(currentIndex).getTitle())
                                .putLong("android.media.metadata.DURATION", playlist.get(currentIndex).getDuration())
                                .putBitmap("android.media.metadata.ALBUM_ART", bitmap.copy(Bitmap.Config.RGB_565, false))
                                .build());
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                .putString("android.media.metadata.ARTIST", playlist.get(currentIndex).getArtist())
                                .putString("android.media.metadata.ALBUM", playlist.get(currentIndex).getAlbum())
                                .putString("android.media.metadata.TITLE", playlist.get(currentIndex).getTitle())
                                .putLong("android.media.metadata.DURATION", playlist.get(currentIndex).getDuration())
                                .putBitmap("android.media.metadata.ALBUM_ART", MediaUtils.drawableToBitmap(errorDrawable, 96, 96))
                                .build());
                    }
                });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binder given to clients
        return binder;
    }
    /**
     * Handles startService calls, both from ensureServiceStarted with no action and from intents
     * carrying one of the notification actions. Every start first puts the service in the
     * foreground with a playing notification. When the play/pause branch pauses, it corrects that
     * notification through onPlaybackPaused.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Now to show the notification
        try {
            // An empty queue makes playlist.get throw while the notification is built. That start
            // then runs on without a foreground notification.
            showForegroundNotification(true);
        } catch (IndexOutOfBoundsException ignore){}
        // A restarted service may be given a null intent. action then stays null and matches no
        // branch.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if ("com.zennerix.play_pause".equals(action)) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                onPlaybackPaused();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.zennerix.activity_update_play_button_broadcast"));
            } else {
                mediaPlayer.start();
                onPlaybackResumed();
                Intent intent2 = new Intent("com.zennerix.activity_update_play_button_broadcast");
                intent2.putExtra("isPlaying", true);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent2);
            }
        } else if ("com.zennerix.next".equals(action)) {
            playNext();
        } else if ("com.zennerix.previous".equals(action)) {
            playPrevious();
        }
        // Keeps the default restart behaviour of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Order matters: savePlaybackState reads the player's current position, so it runs before stop
     * and release. The player is nulled afterwards, and the focus callback and the sleep timer
     * check for null before using it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(headsetReceiver);
        audioManager.abandonAudioFocus(this);
        savePlaybackState();
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        if(mediaSession != null){
            mediaSession.release();
        }
        if(equalizer != null){
            equalizer.release();
        }
        if(bassBoost != null){
            bassBoost.release();
        }
        if(virtualizer != null){
            virtualizer.release();
        }
    }

    /**
     * Plays the queue entry at position. The player must be idle, which is why each caller in this
     * class resets it first. setDataSource in any other state throws, and the broad catch below
     * swallows that. On an IOException the user sees a toast and the method carries on. start() is
     * issued only from the prepared listener. After that the notification, widget, media session
     * and activities are all updated.
     */
    public void playTrackAt(int position) {
        currentIndex = position;
        // The stream type has to be set before prepare for it to apply.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(playlist.get(position).getPath());
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Unable to play " + playlist.get(position).getTitle(), Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            //empty catch
        }
        // Both listeners are set again on every call, replacing the earlier ones.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        try {
            // Prepares synchronously. A failure is swallowed, and the UI updates below still run.
            mediaPlayer.prepare();
        } catch (Exception e){
            //empty catch
        }
        // The first play with songs in the queue starts the service, and onStartCommand then shows
        // the foreground notification. Later plays only refresh the notification that already
        // exists.
        if (!serviceStarted && !playlist.isEmpty()){
            ensureServiceStarted();
        }else {
            updateNotification(true);
        }
        updateWidget(true);
        updateMediaSession(true);
        // Tells activities registered for this action that the track has changed.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.zennerix.activity_update_broadcast"));
    }

    /**
     * Reads isPlaying for each of the three outputs, so all of them match the player's current
     * state.
     */
    public void refreshPlaybackState(){
        updateNotification(mediaPlayer.isPlaying());
        updateWidget(mediaPlayer.isPlaying());
        updateMediaSession(mediaPlayer.isPlaying());
    }

    /**
     * Loads and prepares the track at position without starting it, then seeks to seekPosition.
     * onCreate uses it on a fresh player, so it neither resets the player nor sets a prepared
     * listener, and errors such as an empty queue are only logged. Only restorePlaybackState sets
     * seekPosition, so any other call also seeks to the restored offset.
     */
    public void prepareTrack(final int position) {
        currentIndex = position;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(playlist.get(position).getPath());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaPlayer.seekTo(seekPosition);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
    }

    /**
     * startService keeps the service running after clients unbind and leads to onStartCommand,
     * which raises the foreground notification.
     */
    public void ensureServiceStarted() {
        Intent i = new Intent(getApplicationContext(), AudioPlayService.class);
        startService(i);
        serviceStarted = true;
    }
    /**
     * Moves forward and wraps around: with five songs and currentIndex 4, the next call plays
     * index 0. On an empty queue size()-1 is -1, so the first test fails for index 0 and the empty
     * check shows a toast instead of playing.
     */
    public void playNext() {
        if(currentIndex < (playlist.size() - 1)) {
            mediaPlayer.reset();
            playTrackAt(currentIndex + 1);
        }else if (playlist.isEmpty()){
            Toast.makeText(getApplicationContext(), "Queue is Empty", Toast.LENGTH_SHORT).show();
        }else {
            mediaPlayer.reset();
            playTrackAt(0);
        }
    }
    /**
     * Mirror of playNext. From index 0 it wraps to the last song, so with five songs it plays
     * index 4.
     */
    public void playPrevious() {
        if(currentIndex > 0) {
            mediaPlayer.reset();
            playTrackAt(currentIndex - 1);
        }else if (playlist.isEmpty()){
            Toast.makeText(getApplicationContext(), "Queue is Empty", Toast.LENGTH_SHORT).show();
        }else {
            mediaPlayer.reset();
            playTrackAt(playlist.size() - 1);
        }
    }
    /**
     * Builds the ongoing player notification and makes the service foreground with it. Its buttons
     * send implicit broadcasts with the four custom actions, which headsetReceiver handles. The
     * fixed id is shared with updateNotification, so later updates replace this notification
     * instead of adding another. Album art is loaded afterwards into Glide notification targets,
     * which fill the image view when the bitmap arrives. It needs a non-empty queue, or
     * playlist.get throws.
     */
    public void showForegroundNotification(boolean isPlaying) {
        int notificationId = 921;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.ic_play_circle_outline_white_48dp);
        Intent goToMainActivity = new Intent(AudioPlayService.this, MainActivity.class);
        // Tapping the notification body opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, goToMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        RemoteViews collapsed_remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        RemoteViews expanded_remoteViews = new RemoteViews(getPackageName(), R.layout.notification_expanded);
        // Dark background on Lollipop and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            expanded_remoteViews.setInt(R.id.notification_expanded_main_layout, "setBackgroundColor", Color.DKGRAY);
            collapsed_remoteViews.setInt(R.id.notification_base, "setBackgroundColor", Color.DKGRAY);
        }
        // Prev Action
        Intent previousIntent = new Intent();
        previousIntent.setAction("com.zennerix.previous");
        // All four broadcast PendingIntents use request code 0. They stay distinct because
        // PendingIntent matching compares their actions, which differ.
        PendingIntent ppreviousIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                previousIntent, 0);
        collapsed_remoteViews.setOnClickPendingIntent(R.id.notification_base_previous, ppreviousIntent);
        expanded_remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_previous, ppreviousIntent);
        // Play Pause Action
        Intent playIntent = new Intent();
        playIntent.setAction("com.zennerix.play_pause");
        PendingIntent pplayIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                playIntent, 0);
        collapsed_remoteViews.setOnClickPendingIntent(R.id.notification_base_play, pplayIntent);
        expanded_remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_play, pplayIntent);
        // Next Action
        Intent nextIntent = new Intent();
        nextIntent.setAction("com.zennerix.next");
        PendingIntent pnextIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                nextIntent, 0);
        collapsed_remoteViews.setOnClickPendingIntent(R.id.notification_base_next, pnextIntent);
        expanded_remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_next, pnextIntent);
        // Collapse Action
        Intent stopIntent = new Intent();
        stopIntent.setAction("com.zennerix.stop_service");
        PendingIntent pstopIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                stopIntent, 0);
        collapsed_remoteViews.setOnClickPendingIntent(R.id.notification_base_collapse, pstopIntent);
        expanded_remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, pstopIntent);
        // Shows the pause icon while playing and the play icon while paused, so the button shows
        // what a tap will do.
        if (isPlaying) {
            collapsed_remoteViews.setImageViewResource(R.id.notification_base_play, R.drawable.ic_pause_white_36dp);
            expanded_remoteViews.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_pause_white_48dp);
        } else {
            collapsed_remoteViews.setImageViewResource(R.id.notification_base_play, R.drawable.ic_play_arrow_white_36dp);
            expanded_remoteViews.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_play_arrow_white_48dp);
        }
        // Track title and artist of the current song
        collapsed_remoteViews.setTextViewText(R.id.notification_base_line_one, playlist.get(currentIndex).getTitle());
        collapsed_remoteViews.setTextViewText(R.id.notification_base_line_two, playlist.get(currentIndex).getArtist());
        expanded_remoteViews.setTextViewText(R.id.notification_expanded_base_line_one, playlist.get(currentIndex).getTitle());
        expanded_remoteViews.setTextViewText(R.id.notification_expanded_base_line_two, playlist.get(currentIndex).getArtist());
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Jelly Bean and newer also get the expanded layout as bigContentView. Older versions show
        // only the collapsed layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setContent(collapsed_remoteViews);
            Notification notification = builder.build();
            notification.bigContentView = expanded_remoteViews;
            // The flags are assigned on the built object, replacing the flags the builder set.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            notificationManager.notify(notificationId, notification);
            // notify and startForeground use the same id, so this one notification also serves as
            // the foreground notice.
            startForeground(notificationId, notification);
            // The target is tied to this notification object and id, so an image that arrives late
            // updates this same notification.
            notificationImageTarget = new NotificationTarget(getApplicationContext(), collapsed_remoteViews, R.id.notification_base_image, notification, notificationId);
            Glide.with(getApplicationContext())
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playlist.get(currentIndex).getAlbumId()))
                    .asBitmap()
                    .listener(new RequestListener<Uri, Bitmap>() {
                        // If the album art fails to load, the placeholder is loaded into the same
                        // target. Returning false also lets Glide apply the error drawable.
                        @Override
                        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                            Glide.with(getApplicationContext())
                                    .load(Integer.valueOf(R.drawable.ic_album_white_48dp))
                                    .asBitmap()
                                    .into(notificationImageTarget);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .placeholder(R.drawable.ic_album_white_48dp)
                    .error(R.drawable.ic_album_white_48dp)
                    .into(notificationImageTarget);
            // A second target for the image in the expanded layout. The two loads run
            // independently of each other.
            expandedImageTarget = new NotificationTarget(getApplicationContext(), expanded_remoteViews, R.id.notification_expanded_base_image, notification, notificationId);
            Glide.with(getApplicationContext())
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playlist.get(currentIndex).getAlbumId()))
                    .asBitmap()
                    .listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                            Glide.with(getApplicationContext())
                                    .load(Integer.valueOf(R.drawable.ic_album_white_48dp))
                                    .asBitmap()
                                    .into(expandedImageTarget);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .placeholder(R.drawable.ic_album_white_48dp)
                    .error(R.drawable.ic_album_white_48dp)
                    .into(expandedImageTarget);
        } else {
            builder.setContent(collapsed_remoteViews);
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            notificationManager.notify(notificationId, notification);
            startForeground(notificationId, notification);
            notificationImageTarget = new NotificationTarget(getApplicationContext(), collapsed_remoteViews, R.id.notification_base_image, notification, notificationId);
            Glide.with(getApplicationContext())
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playlist.get(currentIndex).getAlbumId()))
                    .asBitmap()
                    .listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                            Glide.with(getApplicationContext())
                                    .load(Integer.valueOf(R.drawable.ic_album_white_48dp))
                                    .asBitmap()
                                    .into(notificationImageTarget);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .placeholder(R.drawable.ic_album_white_48dp)
                    .error(R.drawable.ic_album_white_48dp)
                    .into(notificationImageTarget);
        }

    }

    /**
     * Rebuilds the same notification with the current track and play state but does not call
     * startForeground, so the foreground state is left as it is. playTrackAt calls it once the
     * service is started, and the pause and resume helpers call it too. Apart from that and the
     * flags of the content PendingIntent, it builds the same views as showForegroundNotification.
     */
    public void updateNotification(boolean isPlaying) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.ic_play_circle_outline_white_48dp);
        Intent goToMainActivity = new Intent(AudioPlayService.this, MainActivity.class);
        // With flags 0 an existing matching PendingIntent is reused as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, goToMainActivity, 0);
        builder.setContentIntent(pendingIntent);
        RemoteViews collapsed_remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        RemoteViews expanded_remoteViews = new RemoteViews(getPackageName(), R.layout.notification_expanded);
        // Dark background on Lollipop and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            expanded_remoteViews.setInt(R.id.notification_expanded_main_layout, "setBackgroundColor", Color.DKGRAY);
            collapsed_remoteViews.setInt(R.id.notification_base, "setBackgroundColor", Color.DKGRAY);
        }
        // Prev Action
        Intent previousIntent = new Intent();
        previousIntent.setAction("com.zennerix.previous");
        PendingIntent ppreviousIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                previousIntent, 0);
        collapsed_remoteViews.setOnClickPendingIntent(R.id.notification_base_previous, ppreviousIntent);
        expanded_remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_previous, ppreviousIntent);
        // Play Pause Action
        Intent playIntent = new Intent();
        playIntent.setAction("com.zennerix.play_pause");
        PendingIntent pplayIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                playIntent, 0);
        collapsed_remoteViews.setOnClickPendingIntent(R.id.notification_base_play, pplayIntent);
        expanded_remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_play, pplayIntent);
        // Next Action
        Intent nextIntent = new Intent();
        nextIntent.setAction("com.zennerix.next");
        PendingIntent pnextIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                nextIntent, 0);
        collapsed_remoteViews.setOnClickPendingIntent(R.id.notification_base_next, pnextIntent);
        expanded_remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_next, pnextIntent);
        // Collapse Action
        Intent stopIntent = new Intent();
        stopIntent.setAction("com.zennerix.stop_service");
        PendingIntent pstopIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                stopIntent, 0);
        collapsed_remoteViews.setOnClickPendingIntent(R.id.notification_base_collapse, pstopIntent);
        expanded_remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, pstopIntent);

        collapsed_remoteViews.setTextViewText(R.id.notification_base_line_one, playlist.get(currentIndex).getTitle());
        collapsed_remoteViews.setTextViewText(R.id.notification_base_line_two, playlist.get(currentIndex).getArtist());
        expanded_remoteViews.setTextViewText(R.id.notification_expanded_base_line_one, playlist.get(currentIndex).getTitle());
        expanded_remoteViews.setTextViewText(R.id.notification_expanded_base_line_two, playlist.get(currentIndex).getArtist());
        if (isPlaying) {
            collapsed_remoteViews.setImageViewResource(R.id.notification_base_play, R.drawable.ic_pause_white_36dp);
            expanded_remoteViews.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_pause_white_48dp);
        } else {
            collapsed_remoteViews.setImageViewResource(R.id.notification_base_play, R.drawable.ic_play_arrow_white_36dp);
            expanded_remoteViews.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_play_arrow_white_48dp);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int notificationId = 921;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setContent(collapsed_remoteViews);
            Notification notification = builder.build();
            notification.bigContentView = expanded_remoteViews;
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            notificationManager.notify(notificationId, notification);
            // A new target is made on each call and stored in the field the listener reads, so the
            // placeholder after a failed load goes to this call's notification.
            notificationImageTarget = new NotificationTarget(getApplicationContext(), collapsed_remoteViews, R.id.notification_base_image, notification, notificationId);
            Glide.with(getApplicationContext())
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playlist.get(currentIndex).getAlbumId()))
                    .asBitmap()
                    .listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                            Glide.with(getApplicationContext())
                                    .load(Integer.valueOf(R.drawable.ic_album_white_48dp))
                                    .asBitmap()
                                    .into(notificationImageTarget);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .error(R.drawable.ic_album_white_48dp)
                    .placeholder(R.drawable.ic_album_white_48dp)
                    .into(notificationImageTarget);
            expandedImageTarget = new NotificationTarget(getApplicationContext(), expanded_remoteViews, R.id.notification_expanded_base_image, notification, notificationId);
            Glide.with(getApplicationContext())
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playlist.get(currentIndex).getAlbumId()))
                    .asBitmap()
                    .listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                            Glide.with(getApplicationContext())
                                    .load(Integer.valueOf(R.drawable.ic_album_white_48dp))
                                    .asBitmap()
                                    .into(expandedImageTarget);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .placeholder(R.drawable.ic_album_white_48dp)
                    .error(R.drawable.ic_album_white_48dp)
                    .into(expandedImageTarget);
        } else {
            // On older versions this method calls no notify. The built notification is only passed
            // to the Glide target.
            builder.setContent(collapsed_remoteViews);
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            notificationImageTarget = new NotificationTarget(getApplicationContext(), collapsed_remoteViews, R.id.notification_base_image, notification, notificationId);
            Glide.with(getApplicationContext())
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playlist.get(currentIndex).getAlbumId()))
                    .asBitmap()
                    .listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                            Glide.with(getApplicationContext())
                                    .load(Integer.valueOf(R.drawable.ic_album_white_48dp))
                                    .asBitmap()
                                    .into(notificationImageTarget);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .error(R.drawable.ic_album_white_48dp)
                    .placeholder(R.drawable.ic_album_white_48dp)
                    .into(notificationImageTarget);
        }
    }

    /**
     * Called when a track finishes. With REPEAT_NONE it advances until the last track and then
     * stops there. With REPEAT_ALL it goes through playNext, which wraps from the last track back
     * to the first. Any other mode value restarts the same track without preparing it again.
     */
    public void onTrackCompleted() {
        if(repeatMode == REPEAT_NONE) {
            // Example with five songs: after index 3 finishes index 4 plays, and after index 4
            // finishes playback is left paused on the last song.
            if (currentIndex < playlist.size() - 1) {
                mediaPlayer.reset();
                playTrackAt(currentIndex + 1);
            } else {
                // The player stopped by itself, so only the notification, widget, session and
                // activities are told that playback is paused.
                onPlaybackPaused();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.zennerix.activity_update_play_button_broadcast"));
            }
        }else if (repeatMode == REPEAT_ALL){
            playNext();
        }else {
            // After completion, start() replays the same prepared track from its beginning.
            mediaPlayer.start();
        }
    }
    /**
     * Refreshes every placed instance of WidgetProviderZennerix with title, play button and album
     * art. It does nothing when no widget is placed.
     */
    private void updateWidget(boolean isPlaying) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        final ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetProviderZennerix.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds.length > 0) {
            RemoteViews remoteViews = WidgetProviderZennerix.buildRemoteViews(getApplicationContext());
            // If currentIndex is past the end, the title falls back to the last song, or to empty
            // text when the queue is empty.
            try {
                remoteViews.setTextViewText(R.id.widget_textView_track_title, playlist.get(currentIndex).getTitle());
            }catch (IndexOutOfBoundsException e){
                if (playlist.isEmpty()){
                    remoteViews.setTextViewText(R.id.widget_textView_track_title, "");
                }else {
                    remoteViews.setTextViewText(R.id.widget_textView_track_title, playlist.get(playlist.size() - 1).getTitle());
                }
                e.printStackTrace();
            }
            if (isPlaying) {
                remoteViews.setImageViewResource(R.id.widget_button_play, R.drawable.ic_pause_white_48dp);
            } else {
                remoteViews.setImageViewResource(R.id.widget_button_play, R.drawable.ic_play_arrow_white_48dp);
            }
            // Fetches the widget ids again for the image target, so the art reaches the same
            // widgets as the text update.
            final AppWidgetTarget widgetImageTarget = new AppWidgetTarget(getApplicationContext(), remoteViews, R.id.widget_imageView_album_art, appWidgetManager.getAppWidgetIds(thisWidget));
            Glide.with(getApplicationContext())
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playlist.get(currentIndex).getAlbumId()))
                    .asBitmap()
                    .override(150, 150)
                    .listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                            Glide.with(getApplicationContext())
                                    .load(Integer.valueOf(R.drawable.ic_album_white_48dp))
                                    .asBitmap()
                                    .override(150, 150)
                                    .into(widgetImageTarget);
                            // Returning true marks the failure as handled, so Glide does not also
                            // apply the error drawable and the placeholder load above fills the
                            // view instead.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .error(R.drawable.ic_album_white_48dp)
                    .into(widgetImageTarget);
            // Pushes the text and button at once. The art arrives later through the target.
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
        }
    }
    /**
     * Writes the queue as JSON with Gson, plus the index, the player position, and the shuffle and
     * repeat state. restorePlaybackState reads the same keys. apply() writes in the background, so
     * the call returns before the data reaches storage.
     */
    private void savePlaybackState(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(playlist);
        editor.putString("SONGS", json);
        editor.putInt("SONG_POSITION_AT", currentIndex);
        // Needs a live player, which is why onDestroy calls this before releasing it.
        editor.putInt("SEEK_BAR_POSITION", mediaPlayer.getCurrentPosition());
        editor.putBoolean("SHUFFLE_STATE", shuffleEnabled);
        editor.putInt("REPEAT_STATE", repeatMode);
        // The unshuffled order is written only while shuffle is on. With shuffle off, an older
        // value under this key stays stored but is not read back.
        if (shuffleEnabled){
            editor.putString("unShuffledTracks", gson.toJson(originalQueue));
        }
        editor.apply();
    }

    /**
     * Called from onCreate. It fills playlist, currentIndex, seekPosition, shuffleEnabled,
     * repeatMode and originalQueue from the keys that savePlaybackState writes.
     */
    private void restorePlaybackState() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String json = preferences.getString("SONGS", "");
        Type type = new TypeToken<ArrayList<Song>>() {}.getType();
        // Malformed JSON is logged and leaves playlist as it was, which is the empty list onCreate
        // set.
        try {
            playlist = gson.fromJson(json, type);
        }catch (JsonSyntaxException | NumberFormatException e){
            e.printStackTrace();
        }
        // When there is no saved queue, the data is unreadable or the saved list is empty, the
        // queue is rebuilt with MediaUtils.querySongs and starts at index 0. The seek offset and
        // shuffle keep their defaults.
        if(playlist == null || playlist.isEmpty()){
            playlist = MediaUtils.querySongs(getApplicationContext(), "track");
            currentIndex = 0;
        }else {
            currentIndex = preferences.getInt("SONG_POSITION_AT", 0);
            seekPosition = preferences.getInt("SEEK_BAR_POSITION", 0);
            shuffleEnabled = preferences.getBoolean("SHUFFLE_STATE", false);
        }
        // The repeat mode is restored in both cases.
        repeatMode = preferences.getInt("REPEAT_STATE", REPEAT_NONE);
        // Only a restored shuffle reads the pre-shuffle queue. After the fallback shuffleEnabled
        // is still false.
        if (shuffleEnabled) {
            type = new TypeToken<ArrayList<Song>>() {}.getType();
            gson = new Gson();
            originalQueue = gson.fromJson(preferences.getString("unShuffledTracks", ""), type);
        }
    }
    /**
     * Registered in onCreate for the notification button actions and for headset and noisy-audio
     * events. Pause and resume go through onPlaybackPaused and onPlaybackResumed, so notification,
     * widget and session follow, and activities get a local broadcast.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zennerix.play_pause".equals(action)) {
                Intent intent2 = new Intent("com.zennerix.activity_update_play_button_broadcast");
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    intent2.putExtra("isPlaying", false);
                    onPlaybackPaused();
                } else {
                    mediaPlayer.start();
                    intent2.putExtra("isPlaying", true);
                    onPlaybackResumed();
                }
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent2);
            } else if ("com.zennerix.next".equals(action)) {
                playNext();
            } else if ("com.zennerix.previous".equals(action)) {
                playPrevious();
            } else if ("com.zennerix.stop_service".equals(action)) {
                // Stop from the notification removes the notification and asks the service to
                // stop. A bound service keeps running until its clients unbind, so the player is
                // also paused here. serviceStarted is cleared so the next play starts the service
                // again.
                stopForeground(true);
                stopSelf();
                serviceStarted = false;
                mediaPlayer.pause();
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The state extra is 0 for unplugged and 1 for plugged. A missing extra gives -1,
                // which matches neither case.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        // Cleared so that a later focus gain does not resume playback after an
                        // unplug.
                        pausedByFocusLoss = false;
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            onPlaybackPaused();
                            LocalBroadcastManager.getInstance(getApplicationContext()).
                                    sendBroadcast(new Intent("com.zennerix.activity_update_play_button_broadcast"));
                        }
                        break;
                    case 1:
                        // The plug state already present when the receiver is registered is only
                        // a report, not a plug-in, so it starts nothing.
                        if (!mediaPlayer.isPlaying() && !isInitialStickyBroadcast()) {
                            mediaPlayer.start();
                            onPlaybackResumed();
                            Intent intent2 = new Intent("com.zennerix.activity_update_play_button_broadcast");
                            intent2.putExtra("isPlaying", true);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent2);
                        }
                        break;
                }
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)){
                // The system sends this when audio output is about to change to a louder route. It
                // is handled like an unplug.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    onPlaybackPaused();
                    LocalBroadcastManager.getInstance(getApplicationContext()).
                            sendBroadcast(new Intent("com.zennerix.activity_update_play_button_broadcast"));
                }
            }
        }
    };

    /**
     * Called after the player has been started elsewhere. It makes sure the service is started,
     * marks the session as playing, and refreshes the notification and widget when there is a song
     * to show.
     */
    public void onPlaybackResumed() {
        if (!serviceStarted && !playlist.isEmpty()) {
            ensureServiceStarted();
        }
        // Unlike updateMediaSession, this uses position 0 and a different action value, and it
        // leaves the metadata unchanged.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1.0f)
                .setActions(823L)
                .build());
        if (!playlist.isEmpty()) {
            // If updateNotification throws for an out-of-range index, that is ignored here.
            try {
                updateNotification(true);
            }catch (IndexOutOfBoundsException ignore){}
            updateWidget(true);
        }
    }

    /**
     * Marks the session paused with speed 0 and switches the notification and widget to the play
     * icon. The caller pauses the player itself.
     */
    public void onPlaybackPaused() {
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 0L, 0.0f)
                .setActions(823L)
                .build());
        if (!playlist.isEmpty()) {
            updateNotification(false);
            updateWidget(false);
        }
    }
    /**
     * Maps a seek-bar value from 0 to 31 onto a band level in millibels, 100 per step around the
     * midpoint 16. For example 10 gives -(16-10)*100 = -600, 20 gives (20-16)*100 = 400 and 31
     * gives 1500. Value 0 is pinned to -1500 where the formula would give -1600, so the range runs
     * from -1500 to 1500. Values outside 0 to 31 change nothing, and any exception, such as a
     * level the device rejects, is ignored.
     */
    private void setEqualizerBand(int value, int frequency){
        try {
            // The frequency is in milliHertz, so 3600000 selects the band
            // containing 3.6 kHz. The result is that band's index, which setBandLevel then needs.
            short bandNumber = equalizer.getBand(frequency);
            if ((value >= 0 && value <= 31)) {
                if (value == 16) {
                    equalizer.setBandLevel(bandNumber, (short) 0);
                } else if (value < 16) {
                    if (value == 0) {
                        equalizer.setBandLevel(bandNumber, (short) -1500);
                    } else {
                        equalizer.setBandLevel(bandNumber, (short) -((16 - value) * 100));
                    }
                } else if (value > 16) {
                    equalizer.setBandLevel(bandNumber, (short) ((value - 16) * 100));
                }
            }
        }catch (Exception ignore){}
    }

    /**
     * Starts a countdown of the given number of minutes that ticks once a second. Each call makes
     * a new timer and stores it in the field.
     */
    public void startSleepTimer(int timerDurationMins){
        // For example, 30 minutes becomes 1,800,000 milliseconds.
        long timerDuration = TimeUnit.MINUTES.toMillis(timerDurationMins);
        sleepTimer = new CountDownTimer(timerDuration, 1000) {
            @Override
            public void onTick(long mls) {
                // The flag is set on ticks, not when the timer is started.
                sleepTimerActive = true;
            }

            @Override
            public void onFinish(){
                sleepTimerActive = false;
                // At the end a playing player is paused, its state saved, and the service taken
                // out of the foreground and stopped. If nothing is playing, the timer only clears
                // its flag.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.zennerix.activity_update_play_button_broadcast"));
                    stopForeground(true);
                    savePlaybackState();
                    serviceStarted = false;
                    stopSelf();
                }
            }
        };
        sleepTimer.start();
    }
    /**
     * Inserts the song right after the current one: with currentIndex 2 it goes to index 3 and
     * plays next. On an empty queue it goes to currentIndex, which ArrayList accepts only when
     * that index is 0.
     */
    public void addToPlayNext(Song song){
        if (!playlist.isEmpty()) {
            playlist.add(currentIndex+1, song);
        }else {
            playlist.add(currentIndex, song);
        }
        // The queue no longer equals any screen's list, so the marks are cleared.
        resetQueueMarks();
        Toast.makeText(getApplicationContext(), "Added to play next", Toast.LENGTH_SHORT).show();
    }
    /**
     * Same as addToPlayNext for a list. The songs keep their given order, so with currentIndex 2
     * the first goes to index 3 and the second to index 4.
     */
    public void addAllToPlayNext(ArrayList<Song> songs){
        if (!playlist.isEmpty()) {
            playlist.addAll(currentIndex + 1, songs);
        }else {
            playlist.addAll(currentIndex, songs);
        }
        resetQueueMarks();
        Toast.makeText(getApplicationContext(), "Added to play next", Toast.LENGTH_SHORT).show();
    }
    /**
     * Appends the song to the end, so it plays after every song already queued. Undoing a shuffle
     * later drops it, since it is not in originalQueue.
     */
    public void addToQueue(Song song){
        playlist.add(song);
        resetQueueMarks();
        Toast.makeText(getApplicationContext(), "Added to queue", Toast.LENGTH_SHORT).show();
    }
    /**
     * Appends all songs at the end in their given order.
     */
    public void addAllToQueue(ArrayList<Song> songs){
        playlist.addAll(songs);
        resetQueueMarks();
        Toast.makeText(getApplicationContext(), "Added to queue", Toast.LENGTH_SHORT).show();
    }
}
