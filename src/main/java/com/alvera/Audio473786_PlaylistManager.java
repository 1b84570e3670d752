/*
 * Runs playlist work for the app on the IntentService worker thread, one intent at a time: LOAD
 * reads a playlist file, EXPAND builds a new playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. All three share the static
 * currentPlaylist: LOAD and EXPAND replace it and SAVE writes it out. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, which lets the static is...()
 * helpers answer without the running service. Results go out as local broadcasts, so
 * broadcastManager from onCreate must exist first. CANCEL is handled on the main thread in
 * onStartCommand by setting flags that the worker checks between steps.
 */
package com.alvera;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <P>
 * An {@link IntentService} subclass that loads, expands and saves the current
 * playlist on a separate handler thread.
 * </P>
 * <P>
 * Progress and results are reported through local broadcasts, and the last
 * status is kept in SharedPreferences so callers can query it later.
 * </P>
 */
public class Audio473786_PlaylistManager extends IntentService {

    // Intents Actions and Data

    private static final String ACTION_PREFIX = "com.alvera.Audio473786.PlaylistManager.";
    /**
     * Extras use a prefix different from the actions, so receivers must read them through these
     * constants rather than building names from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.alvera.PlaylistManager.extra.";

    /**
     * Outgoing broadcast actions are this prefix plus a name, for example
     * "com.alvera.Audio473786.PlaylistManager.broadcast.PLAYLIST_SAVED".
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // ACTIONS FOR INTENTS SENT TO THIS SERVICE:
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * CANCEL is acted on in onStartCommand as soon as it arrives, without waiting behind queued
     * work.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The status of the manager is kept in SharedPreferences, so these checks
     * can be made without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the last status committed to preferences, so it reflects the latest setStatus call
        // made by any instance of the service.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND intent is being handled, since both set their status before
     * doing any work.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True during a SAVE, and also during an EXPAND, which may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    // MEMBER DATA
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Stays null until onCreate; every broadcast method relies on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // CURRENT PLAYLIST
    private static Playlist currentPlaylist = null;

    // Loads and persists playlists.
    private volatile Playlist.PlaylistLoader loader;

    // Generates playlists; kept as a member so a running expansion can be
    // cancelled (ACTION_CANCEL)
    private volatile Playlist.PlaylistExpander expander;

    // Set when a cancel request has been received
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio473786_PlaylistManager() {
        super(Audio473786_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an explicit intent for this service with the load action and the
     * passed in filename, for callers to then pass to context.startService().
     *
     * @param context  the current Android context.
     * @param filename the filename of the playlist file to load.
     * @return Intent for callers to then pass to context.startService().
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent: action, no data URI, and this class as the target component.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio473786_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Age 0 disables the staleness check, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Loads the playlist stored in the given file.
     *
     * @param filename a file containing the serialized playlist
     * @return the loaded playlist, or null if it could not be loaded or is
     * older than the given maximum age
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        // A new loader replaces the field on every load, so onStartCommand and onDestroy cancel
        // the loader that is currently running.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        long startStopWatchLoad = 0;
        try {
            if (loader != null) {
                startStopWatchLoad = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader was cancelled or failed, playlist stays null and the status is
                // left at LOADING; the caller then reports cancel or not-loaded.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is the load start time minus the file's stored timestamp; with start
                    // 10,000 ms and timestamp 4,000 ms the age is 6,000 ms.
                    long startStopWatchLoadAge = startStopWatchLoad - loader.timestamp;
                    if (maxAgeMilliSeconds > 0) {
                        // With a 5,000 ms maximum, an age of 6,000 ms is STALE; a negative age,
                        // meaning a timestamp later than now, is STALE as well.
                        if (startStopWatchLoadAge < 0
                                || startStopWatchLoadAge > maxAgeMilliSeconds) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException missingFile) {
            // A missing file is reported as NOT_FOUND instead of a load error; the null return
            // leads the caller to send PLAYLIST_NOT_LOADED carrying this status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Get the current shared preferences status for the background tasks. This
     * returns PlaylistStatus.UNKNOWN if there are no saved values yet.
     *
     * @param contextWrapper
     * @return the read status code for the playlist manager.
     * @see #setStatus(PlaylistStatus)
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Must use the same preferences name as saveStatusPref, or reads would always return
        // UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.alvera.Audio473786.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // Enum valueOf throws IllegalArgumentException for a string that is not a
                // PlaylistStatus name, so only setStatus should write this key.
                playlistStatus = PlaylistStatus.valueOf(statusStr);
            }
        }
        return playlistStatus;
    }

    /**
     * The package and class scoped action prefix:<br>
     * "com.alvera.Audio473786.PlaylistManager."
     *
     * @return the package and class scoped action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that later EXPAND and SAVE intents will work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio473786_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast
        // and no write.
        if ((playlist == null) || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // No playlist ID
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader alone, so a write in progress is
        // not marked cancelled.
        setStatus(PlaylistStatus.SAVING);

        // The loader field is replaced by one wrapping the playlist to save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The broadcast goes out only after SAVED is committed, so receivers that query the
            // status see the final value.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the playlist manager's status to the passed in code and store it in
     * SharedPreferences.
     *
     * @param newPlaylistStatus
     */
    private void setStatus(PlaylistStatus newPlaylistStatus) {
        // The field must be set before any broadcastError call, because that method reads status
        // from this field.
        status = newPlaylistStatus;
        saveStatusPref("STATUS", newPlaylistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.alvera.Audio473786.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // to broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PREFIX + "ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before the call, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Returns the current playlist, or null if none has been loaded or
     * expanded yet.
     *
     * @return
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**************************************************************************
     *
     * Service Lifecycle
     *
     **************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        // Services run onCreate before any intent reaches onHandleIntent, so the broadcast manager
        // is ready for every handler.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loader or expander that is still working.
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The loader is marked cancelled by setting its state directly, except while saving.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the service's background thread.
     *
     * @param intent the intent that was passed to startService(Intent).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its working status first, so the is...() helpers report it during the
        // whole operation.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // One day is used only when the extra is missing; createLoadIntent always sets 0.
                long maxAgeMilliSeconds = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                // Cancellation is checked after loading and wins even when a playlist was read, so
                // nothing is stored or announced as loaded.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // No playlist ID to send at this point
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent statusIntent = new Intent();
                        statusIntent
                                .setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        statusIntent.putExtra(
                                EXTRA_FILENAME,
                                filename);
                        statusIntent
                                .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                } else {
                    // The status sent is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                    // loader failed without throwing.
                    Intent statusIntent = new Intent();
                    statusIntent
                            .setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or setCurrentPlaylist stored; if nothing is stored
                // the branch ends as ERROR_EXPANDING.
                Playlist inputPlaylist = currentPlaylist;
                Playlist outputPlaylist;
                int csvFilesResId = 0;
                int csvTitlesResId = 0;
                int csvDescriptionsResId = 0;
                int csvTrackTypesResId = 0;
                if (inputPlaylist != null) {
                    String playlistId = inputPlaylist.id;
                    // All four array IDs default to 0, which names no resource, so the caller must
                    // supply each one for getStringArray to succeed.
                    csvFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    csvTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    csvDescriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    csvTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; with the flag set, savePlaylist then
                    // reports ERROR_SAVING.
                    boolean savePlaylistIfExpanded = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // A cancel received before expansion starts stops here, before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Kept in the field so a cancel arriving during expand() can reach
                            // this expander.
                            expander = new Playlist.PlaylistExpander(
                                    inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                String[] csvFiles = res.getStringArray(csvFilesResId);
                                String[] csvTitles = res.getStringArray(csvTitlesResId);
                                String[] csvDescriptions = res
                                        .getStringArray(csvDescriptionsResId);
                                String[] csvTrackTypes = res
                                        .getStringArray(csvTrackTypesResId);
                                // Carry the input playlist's settings over to the expander
                                expander.expandMode = inputPlaylist.expandMode;
                                expander.shuffleMode = inputPlaylist.shuffleMode;
                                expander.repeatMode = inputPlaylist.repeatMode;
                                expander.ownerClassName = inputPlaylist.ownerClassName;
                                // expand fills the expander from the four parallel arrays and
                                // build produces the new playlist; the input playlist is left as
                                // it was.
                                outputPlaylist = expander.expand(csvFiles, csvTitles,
                                        csvDescriptions, csvTrackTypes)
                                        .build();
                            } else {
                                outputPlaylist = null;
                            }
                        } else {
                            outputPlaylist = null;
                        }
                    } else {
                        outputPlaylist = null;
                    }
                    // Checked after expand, so a cancel during expansion discards any output and
                    // currentPlaylist keeps the input playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != outputPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the input playlist, before currentPlaylist is
                        // switched to the output.
                        AudioService.onPlaylistExpanded(inputPlaylist);

                        if (null != outputPlaylist) {
                            Intent statusIntent = new Intent();
                            statusIntent
                                    .setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = outputPlaylist;
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    outputPlaylist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                        if (savePlaylistIfExpanded) {
                            // The save runs after EXPANDED is set and moves the status on to SAVED
                            // or ERROR_SAVING, so preferences end with the save result.
                            savePlaylist(outputPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // When currentPlaylist is null, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while the worker thread
        // is still busy with earlier work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The volatile flag is read by the worker between steps; nothing here clears it again.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels the loader and expander
            // again.
            stopSelf();
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
