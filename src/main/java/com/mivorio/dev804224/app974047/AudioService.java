/*
 * Keeps a single MediaPlayer on the main thread and moves it through Stopped, Preparing, Playing
 * and Paused as start intents, bound calls and player callbacks arrive. A PLAY intent either
 * resumes the paused track, plays an index of the held Playlist, or parks the request and fires a
 * load PendingIntent, whose result comes back through the static onPlaylistLoaded hook. play()
 * builds a new player for each track and prepares it asynchronously; onPrepared starts it,
 * onCompletion asks the playlist for the next index, and errors retry or stop. Every state change
 * is copied into the playlist's playerState and sent as a local broadcast. The service enters the
 * foreground when playback starts and leaves it on pause or stop.
 */
package com.mivorio.dev804224.app974047;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. The screens start it with the actions below,
 * bind to it through ServiceBinder and follow it by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Its name goes out in every STATE_CHANGED broadcast, and setState copies it into the held
     * Playlist.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String PACKAGE = "com.mivorio.dev804224.app974047";
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    /**
     * Extras read by onPlay: the track index, which is -1 when absent; the id of the playlist to
     * play; and a PendingIntent that loads that playlist.
     */
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    /**
     * Sent through send(). STATE_CHANGED carries the state name, NOW_PLAYING_TEXT_CHANGED the
     * title, POSITION_CHANGED the requested seek position and ERROR a message.
     */
    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Bounds retryCount in onPlaybackError. Counting from 0, the first three failures each retry
     * the track, and the fourth stops playback.
     */
    private static final int MAX_RETRIES = 3;

    /** The running service, for the PlaylistManagers' static hooks. */
    private static volatile AudioService instance;

    public int retryCount;
    /**
     * The static hooks post onto this main-thread handler so that they touch the player on the
     * main thread. onDestroy drops whatever is still queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Used only while no playlist is held; the getters prefer the playlist's own modes.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    /**
     * When true, onPlaybackError retries the current track instead of stopping.
     */
    private boolean autoResume;
    /**
     * Set by a pause that arrives during Preparing, so onPrepared goes to Paused without starting
     * the player. play() clears it for each new track.
     */
    private boolean pauseWhenPrepared;
    /**
     * The playlist a PLAY is waiting for and the index it asked for. When the index is -1,
     * onPlaylistLoaded plays the loaded playlist's current index instead.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published at creation so that onPlaylistLoaded and onPlaylistExpanded can find the
        // running service.
        instance = this;
        // Android O and later need a channel before a notification can be posted with CHANNEL_ID.
        // IMPORTANCE_LOW shows it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only starts the service; PLAYER_TYPE is ignored, there is one player.
        String action = intent != null ? intent.getAction() : null;
        // NEXT and PREVIOUS are ignored while no playlist is held. play() itself does nothing for
        // an index that names no item.
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            play(playlist.next(Playlist.AdvanceMode.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            play(playlist.previous());
        }
        // The system does not recreate the service after killing it, unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued hook work is dropped first, so it cannot run after the player is released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        // Cleared only if it still points here, so a newer instance published by its own onCreate
        // stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Callers build start intents with these getters because the constants are private.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Preparing counts as active, so a track that is still loading is not reported as stopped.
     */
    public boolean isActive() {
        return state != State.Stopped;
    }

    /**
     * A live stream, or an item with a shareable uri, counts as streaming whatever the player
     * state is.
     */
    public boolean isStreaming() {
        return currentItem != null && (currentItem.trackType == AudioItem.TrackType.LIVE_STREAM || currentItem.isShareableUri());
    }

    /**
     * Returns -1 until a track is prepared. isPrepared accepts only Playing and Paused, so a
     * preparing player is never asked.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Ignored unless a track is prepared. The broadcast carries the requested msec, not the
     * position the player actually reaches.
     */
    public void seekTo(int msec) {
        if (isPrepared()) {
            player.seekTo(msec);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(PACKAGE + ".extra.SEEK_POSITION", msec));
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** The track loaded in the player; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The current state is copied in at once, because setState only updates the playlist on later
     * changes.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * The playlist's mode wins; the field answers only while no playlist is held.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored in both places, so the mode is kept while no playlist is held.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public static void onPlaylistLoaded(final Playlist loaded) {
        // The instance is read once, so the null check and the post use the same service.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // The managers call from their worker thread; the player lives on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null id never matches the pending one, so such a playlist can only be
                    // adopted. For example, a pendingIndex of -1 with a loaded current index of -1
                    // plays index 0 through Math.max.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex != -1 ? service.pendingIndex : Math.max(loaded.getCurrentIndex(), 0));
                    } else {
                        service.adopt(loaded);
                    }
                }
            });
        }
    }

    /**
     * Posted to the main thread like onPlaylistLoaded. An expanded playlist is only adopted, never
     * started.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(expanded);
                }
            });
        }
    }

    // A new instance of the service's own playlist replaces it and keeps the current track by uri;
    // the empty playlist a manager expands from is no replacement.
    private void adopt(Playlist newPlaylist) {
        // Returns without change when no playlist is held, when it is the very same object, when
        // isSamePlaylist says it is a different playlist, or when it is empty.
        if (playlist == null || playlist == newPlaylist || !playlist.isSamePlaylist(newPlaylist) || newPlaylist.size() == 0) {
            return;
        }
        // While stopped, currentItem is null, so the held playlist's current item is used as the
        // anchor.
        AudioItem current = currentItem != null ? currentItem : playlist.getCurrentItem();
        // For example, if the anchor's uri sits at index 4 of the new playlist, index 4 becomes
        // its current index. A uri that is not found leaves the new playlist's own index as it is.
        if (current != null && newPlaylist.isValidIndex(newPlaylist.indexOfUri(current.uri))) {
            newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(current.uri));
        }
        setPlaylist(newPlaylist);
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A PLAY after a cache download may name a playlist the service does not hold: load it,
        // and play once onPlaylistLoaded delivers it.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Stored so that onPlaylistLoaded can recognise the playlist and start the requested
            // index. On cancel, the id is cleared so that no later load is taken for this request.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Playlist load was cancelled", e);
                pendingPlaylistId = null;
            }
            return;
        }
        // Without a track PLAY resumes; the play button sends the current index, so the paused
        // track itself resumes too.
        if (state == State.Paused && (index == -1 || AudioItem.areSame(currentItem, playlist != null ? playlist.getItem(index) : null))) {
            resume();
        } else if (playlist != null) {
            // An index of -1 falls back to the playlist's current index, and a current index of -1
            // falls back to 0.
            play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Compared before currentItem is replaced. Replaying the same track, as repeat-one or a
        // retry does, sends no TRACK_CHANGED.
        boolean trackChanged = !AudioItem.areSame(item, currentItem);
        playlist.setCurrentIndex(index);
        // Each track gets a newly built player. The old one is released first, so only one exists
        // at a time.
        releasePlayer();
        // A pause aimed at the previous, still-preparing track must not hold this one.
        pauseWhenPrepared = false;
        currentItem = item;
        if (trackChanged) {
            send(new Intent(BROADCAST_TRACK_CHANGED));
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets resolve under the playlist's folder when it has one; for example, folder
                // "music" and uri "a.mp3" open "music/a.mp3". Other uris go to the player as
                // given.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot open " + item.uri, e);
            onPlaybackError();
            return;
        }
        // The state and title go out before prepareAsync. onPrepared later moves on to Playing or
        // Paused.
        setState(State.Preparing);
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    /**
     * Called from onPrepared and for a PLAY while Paused. The notification is rebuilt each time so
     * that it shows the current title.
     */
    private void resume() {
        player.start();
        setState(State.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Only Playing and Preparing react; a pause while Paused or Stopped does nothing.
     * stopForeground(false) leaves the notification visible.
     */
    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            stopForeground(false);
        } else if (state == State.Preparing) {
            // The screens show pause while a track prepares: it stays paused once prepared.
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing currentItem makes getNowPlayingText show the no-track text, and makes adopt
        // fall back to the playlist's current item.
        currentItem = null;
        setState(State.Stopped);
        // true removes the notification as well.
        stopForeground(true);
    }

    // With autoResume the same track is tried again, up to three times; otherwise playback stops.
    private void onPlaybackError() {
        // Captured first, because stop() clears currentItem before the message is built.
        AudioItem item = currentItem;
        if (autoResume && retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }
        stop();
        // The message names the title, else the uri, else nothing when no track was loaded.
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        send(new Intent(BROADCAST_ERROR).putExtra(PACKAGE + ".extra.ERROR_MESSAGE", getString(R.string.unable_to_play, name)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pause during preparation wins: the player is left unstarted in Paused, and a later
        // PLAY resumes it.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(State.Paused);
        } else {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat-one gives the same index again; -1 is the end of the playlist.
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        // -1 stops and clears the track. Any other index, including the same one, is played with a
        // new player.
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        onPlaybackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    private boolean isPrepared() {
        // Playing and Paused are the only states with a prepared player; Preparing and Stopped are
        // excluded.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        // Every change is mirrored into the held playlist and broadcast with PLAYER_TYPE 0.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(PACKAGE + ".extra.STATE", newState.name())
                .putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        // The default category is added to every broadcast, so a receiver's filter has to list it
        // in order to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // The notification opens the screen that owns the playlist.
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // Without an owner class, tapping the notification opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            // SINGLE_TOP reuses the owner screen when it is already on top, and fromNotification
            // tells it where it was opened from.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each rebuild.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
