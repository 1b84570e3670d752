/*
 * Owns one MediaPlayer for a playlist and moves it through Preparing, Playing, Paused and Stopped.
 * A PLAY does one of three things: it resumes the paused track, it prepares a track through
 * playTrack, or, for a list the service does not hold, it records a pending request, fires that
 * list's load PendingIntent and waits for onPlaylistLoaded to post the list to the main thread.
 * Track ends and errors go through onCompletion, onError and playNext, which choose the next index
 * from the repeat mode. Every state change goes through setState, which mirrors the state into the
 * playlist, broadcasts it and switches foreground mode and position updates.
 */
package com.alvera;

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

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. The screens bind to it (START) to read its state and start it with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it answers with local broadcasts. While playing it runs in the
 * foreground with a notification that reopens the screen owning the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Each constant's name() is what STATE_CHANGED carries, so renaming a constant changes the
     * broadcast.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.alvera.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.alvera.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.alvera.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.alvera.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.alvera.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.alvera.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.alvera.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.alvera.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.alvera.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.alvera.extra.PLAYLIST_LOAD_INTENT";

    private static final String NOTIFICATION_CHANNEL = "com.alvera.audio.playback";
    private static final int NOTIFICATION_ID = 4737;
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, for the hooks the playlist managers call on their worker thread. */
    private static volatile AudioService running;

    /** Failed tracks in a row; each one is skipped until every track of the playlist has failed. */
    public int errorCount;

    /**
     * onPlaylistLoaded posts through this main-looper handler, so playPending runs on the same
     * thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Never null: setNowPlayingText turns null into an empty string, because both the notification
     * and the broadcast read this text.
     */
    private String nowPlayingText = "";
    /** A PLAY for a list not held yet waits for that list: its id and track, until a user command clears it. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * Holds -1 when the PLAY had no TRACK_INDEX; playPending then starts at 0.
     */
    private int pendingIndex;

    /**
     * The updater reposts itself only while Playing. setState removes it on every change and posts
     * it again on Playing, so at most one chain runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                broadcast(new Intent("com.alvera.broadcast.POSITION_CHANGED")
                        .putExtra("com.alvera.extra.SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** Called by the playlist managers on their worker thread with a freshly loaded playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The instance is read once into a local, so onDestroy clearing running cannot null it
        // between the check and the post.
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist managers on their worker thread with the list that was expanded. Nothing to do: the
     * screens hand the expanded list over with setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist source) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with an unknown action, does nothing but return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous() and next() only move the playlist's current index. playTrack then
                // prepares whatever index the playlist reports, or stops if that index has no
                // item.
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = null;
        // Removing every callback stops the position updater and any playPending still queued from
        // the hooks.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the service's playlist, or resumes it when it is the paused track. A PLAY naming a list
     * the service does not hold fires its PLAYLIST_LOAD_INTENT and plays once onPlaylistLoaded brings that list.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The load path needs both an id and a load intent, and an id that differs from the held
        // list. Otherwise PLAY works on the current list, and it does nothing when there is no
        // list.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            // The title from the intent is shown at once, before the list exists.
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent drops the pending request, so a later load of that
                // list does not start playback.
                autoPlay = false;
                broadcastError(getString(R.string.audio_error_loading_playlist));
            }
        } else if (playlist != null) {
            // Without TRACK_INDEX the current index is used, and -1 becomes 0. Example: an index
            // of -1 with current index 3 plays track 3.
            int track = index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0);
            // Resuming needs a Paused state and the same track. Any other track, or any other
            // state, rebuilds the player from scratch.
            if (state == State.Paused && AudioItem.areSame(playlist.getItem(track), currentItem)) {
                player.start();
                setState(State.Playing);
            } else {
                playTrack(track);
            }
        }
    }

    private void playPending(Playlist loaded) {
        // A loaded list is taken only while autoPlay is set and its id matches the pending one.
        // Loads of other lists, or any load after setAutoPlay(false), leave the held list alone.
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            playlist = loaded;
            playTrack(Math.max(pendingIndex, 0));
        }
    }

    /** Starts preparing the playlist's track at index: an asset from its file in the assets, any other from its uri. */
    private void playTrack(int index) {
        // The service keeps only one player, so the previous one is released before a new one is
        // made.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // An index with no item stops the service instead of preparing nothing.
        if (currentItem == null) {
            stop();
            return;
        }
        setNowPlayingText(currentItem.title);
        broadcast(new Intent("com.alvera.broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                // From API level 24 MediaPlayer takes the AssetFileDescriptor itself. Older levels
                // need its descriptor, offset and length, because an asset is a slice of the
                // package file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // MediaPlayer leaves closing the descriptor to the caller, and it may be closed
                // once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // A source that cannot be set is handled like a playback error: it counts toward
            // errorCount and skips ahead. The return keeps prepareAsync off the failed player.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        setState(State.Preparing);
        // prepareAsync returns at once, and onPrepared starts playback later, so the state stays
        // Preparing until then.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepared track ends the run of failures, so errorCount counts only consecutive
        // failures.
        errorCount = 0;
        mp.start();
        setState(State.Playing);
    }

    /** At a track's end ONE_TRACK plays it again, ALL_TRACKS goes on and wraps, OFF goes on and stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // ONE_TRACK builds a fresh player for the same index rather than seeking back.
            playTrack(playlist.getCurrentIndex());
        } else {
            playNext();
        }
    }

    /** A track that fails is reported and skipped, until every track of the playlist has failed in a row. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorCount++;
        broadcastError(getString(R.string.audio_error_playing, currentItem.title));
        // Example: in a 3-track list where every track fails, errorCount reaches 1 and then 2 with
        // a skip each time, and 3 stops the service. Skips go through playNext, so with repeat OFF
        // a failure on the last track stops even below the list size.
        if (errorCount < playlist.size()) {
            playNext();
        } else {
            stop();
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    /**
     * Steps one past the current index. Past the end only ALL_TRACKS wraps to 0; otherwise the
     * service stops. Example: with size 4 and current index 3, next is 4, which is invalid.
     */
    private void playNext() {
        int next = playlist.getCurrentIndex() + 1;
        if (playlist.isValidIndex(next)) {
            playTrack(next);
        } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            playTrack(0);
        } else {
            stop();
        }
    }

    private void pause() {
        // A pause in Preparing or Stopped is ignored, because no playback has started.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        // stopSelf ends the service once no client stays bound, and onDestroy then clears running
        // for the static hooks.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Broadcasts the new state; while playing, the service stays in the foreground and sends its position. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state so the list adapter can draw its mark without
            // asking the service.
            playlist.playerState = newState;
        }
        broadcast(new Intent("com.alvera.broadcast.STATE_CHANGED")
                .putExtra("com.alvera.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
        // The updater is removed before anything else, so no chain outlives the state that started
        // it.
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Preparing || newState == State.Playing) {
            // Preparing also enters the foreground, so the service is already there while a track
            // loads. Repeated calls reuse the same notification id.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        if (newState == State.Playing) {
            handler.post(positionUpdater);
        } else if (newState == State.Paused) {
            // Paused leaves the foreground but keeps the notification; Stopped removes it as well.
            stopForeground(false);
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent("com.alvera.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.alvera.extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcastError(String message) {
        broadcast(new Intent("com.alvera.broadcast.ERROR").putExtra("com.alvera.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The notification of the playing track; tapping it opens the screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        // Notification channels exist from API level 26. Creating one with an existing id again
        // keeps the user's settings for it, so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.audio_notification_title))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        // Without an owner class the notification opens nothing when tapped.
        if (playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one PendingIntent
            // and replace its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track being played, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    /** The playlist's shuffle mode: a shuffled list is already in its played order. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** In ms; -1 when no track is playing or paused. */
    public int getCurrentPosition() {
        // The player is queried only while hasTrack holds, never while Preparing or after release.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** True while a prepared track is playing or paused, so its position and duration are known. */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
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

    /** True when the track comes over the network rather than from the assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** False clears a PLAY still waiting for its playlist to load; the screens clear it before each command. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The action strings are private, so the screens get them from these getters to build their
     * start intents.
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
