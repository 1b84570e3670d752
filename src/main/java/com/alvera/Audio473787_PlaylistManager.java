/*
 * An IntentService that loads, expands, saves and cancels playlists on its worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action. A
 * load reads a file through a Playlist.PlaylistLoader and checks its age. An expand builds a new
 * playlist from four string-array resources, using the settings of the current playlist. A save
 * writes the current playlist to a file. Every status change goes through setStatus, which keeps a
 * volatile field and a SharedPreferences entry in step, so static helpers such as isLoading can
 * query it from any ContextWrapper; the static currentPlaylist carries a loaded playlist into
 * later expand and save requests, while cancel requests are acted on in onStartCommand.
 */
package com.alvera;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio473787_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.alvera.Audio473787.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.alvera.Audio473787.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.alvera.Audio473787.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.alvera.Audio473787.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.alvera.Audio473787.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alvera.Audio473787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.alvera.Audio473787.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.alvera.Audio473787.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.alvera.Audio473787.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PREFIX = "com.alvera.PlaylistManager.extra.";
	/** The name of the playlist file to load/save. */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";// String
	/** The id of the playlist that was loaded, expanded or failed. */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";// String
	/** The maximum allowable time (in milliseconds) between the current time and a playlist's load time. */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";// long
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";// boolean
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";// int
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";// int
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";// int
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";// int
	/** The name of the manager's status at the time of the broadcast. */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";// String
	public static final String PREFS_NAME = "com.alvera.Audio473787.PlaylistManager";
	public static final String PREFS_STATUS_KEY = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * These volatile fields are written by onHandleIntent on the worker thread and read or changed
	 * by onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never reset within this class, so it also makes later load and
	 * expand requests handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance; loads, expansions and setCurrentPlaylist
	 * set it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist; // the playlist most recently loaded or expanded by this PlaylistManager

	public Audio473787_PlaylistManager() {
		super("Audio473787_PlaylistManager");
	}
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist because only a
	 * positive max age can reject a playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio473787_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename); // create an intent to load the playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns a playlist, and notifies AudioService, only on the FRESH path; stale, missing,
	 * unreadable, cancelled or failed loads all return null. After a cancelled or failed load the
	 * status stays at whatever the caller set, normally LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				final boolean cancelledLoading = loader.isCancelled();
				final boolean failedLoading = loader.hasFailed();
				if (!cancelledLoading && !failedLoading) {
					// For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
					// before loadStartTime, the age of 90,000,000 exceeds the limit and the
					// playlist is marked STALE.
					final long loadedPlaylistAgeMillis = loadStartTime - loader.timestamp;
					// a positive max age rejects playlists that are too old or stamped in the future
					if (maxAgeMillis > 0L && (loadedPlaylistAgeMillis < 0 || loadedPlaylistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// read the status written to SharedPreferences by setStatus
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
    /** @return "com.alvera.Audio473787.PlaylistManager." */
    public static String getPrefix()
	{
		return "com.alvera.Audio" + 473787 + ".PlaylistManager.";
	}
    static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING before any
     * loader is created.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the wrapper in the shared loader field lets a cancel request reach it, while
		// onDestroy leaves it alone because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    /**
     * The field is updated first and then persisted; commit writes synchronously, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS_KEY, status);
	}
    private void saveStatus(final String key, final PlaylistStatus value) {
		// write the status to SharedPreferences so that readStatus can see it
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
    /**
     * Carries the current status name so receivers can tell the cause apart; filename and id are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    /** Returns true if the stored status is EXPANDING. */
    static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
    /** Returns true if the stored status is LOADING or EXPANDING. */
    static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    /** Returns true if the stored status is SAVING or EXPANDING. */
    static boolean isBusy(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this manager, which is safe because IntentService runs
		// onHandleIntent only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// stop any unfinished load or expansion unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
		}
		// The expander is cancelled whatever the status, including while a save is running.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is validated, so isLoading reports true as
				// soon as handling starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// max age is in milliseconds, 1000 * 60 * 60 * 24 = 86 400 000 ms in a day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a playlist that finished
					// loading before a cancel is still discarded as CANCELLED_LOADING. The
					// expander check also counts an expansion cancelled during an earlier request,
					// since the field persists.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// save the associated Playlist object as the "current playlist"
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion works from currentPlaylist, so a load or setCurrentPlaylist must come
				// first; without one the request ends as ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// The caller must supply all four resource ids; 0 is only the fallback when an
				// extra is missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String exportFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A missing (null) filename passes this test,
				// but savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(exportFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copying the modes and owner onto the expander makes the expanded
							// playlist keep the source playlist's settings.
							expander.expandMode = playlist.expandMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.ownerClassName = playlist.ownerClassName;
							// The expansion runs synchronously on the worker thread; a cancel from
							// onStartCommand can mark the expander cancelled meanwhile, which is
							// checked just below.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// save the associated Playlist object as the "current playlist"
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so receivers see the
						// expansion before the SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, exportFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If currentPlaylist is null, savePlaylist immediately replaces SAVING with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect even while the worker is busy. The intent is still passed to super and reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asking the service to stop leads to onDestroy, which cancels any load or expansion
			// still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
