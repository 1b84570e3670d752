/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. It reports each outcome through local broadcasts and mirrors its status into shared
 * preferences, so other components can query it with readStatus and the is… helpers. A load reads
 * a file through Playlist.PlaylistLoader, checks its age and publishes it as the static
 * currentPlaylist. An expand builds a full playlist from resource string arrays, replaces
 * currentPlaylist and may save it, while a save writes currentPlaylist. Cancel requests act in
 * onStartCommand on the main thread, which is why the shared fields are volatile.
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

public class Audio473779_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.alvera.Audio473779";

	/**
	 * Both ACTION_PREFIX and BROADCAST_ACTION_PREFIX begin with this string, so getActionPrefix
	 * lets a receiver recognise any of the service's actions or broadcasts by prefix.
	 */
	private static final String PACKAGE_ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	static final String EXTRA_PREFIX = "com.alvera.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action.";
	private static final String BROADCAST_ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";

	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * setStatus writes the status under PREFS_KEY_STATUS in this preferences file, and readStatus
	 * reads it back from any ContextWrapper.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives a service instance between requests. It is replaced by
	 * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read in onDestroy and onStartCommand on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * This field holds the loader for loads and also the loader that wraps a playlist for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio473779_PlaylistManager() {
		super("Audio473779_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PACKAGE_ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service; receivers learn the result only from the
		// broadcasts.
		Intent ret = new Intent(ACTION_LOAD, null, context, Audio473779_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);

		/* A max age of 0 indicates (by convention) that any previous
		 * playlist must be reloaded regardless of age:
		 */
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every broadcast helper sends through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* 
		 * Cancel a loader or expander that is still busy; a running save is left alone.
		 */ 
		if ((this.status != PlaylistStatus.SAVING) 
				&& (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
		}
		else {
			// A null intent is dropped without a status change or a broadcast.
			return;
		}

		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, a playlist older than 86,400,000 ms (one day) counts as
			// stale; createLoadIntent instead always passes 0.
			final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					MILLISECS_PER_DAY);

			Playlist loadedPlaylist;
			// Both null and "" end here, so the error broadcast carries no filename or an empty
			// one.
			if ((filename == null) || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);

				return;
			}
			else {
				loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
			}

			// Checked after loadPlaylist returns, so it overrides the status loadPlaylist set, and
			// a cancelled load never becomes currentPlaylist. A cancelled expander left from an
			// earlier request also counts here.
			if (this.cancelled || 
					((this.loader != null) && this.loader.isCancelled()) 
					|| ((this.expander != null) && this.expander.isCancelled())
			) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);

				return;
			}

			if (loadedPlaylist != null) {
				this.broadcastPlaylistLoaded(filename, loadedPlaylist);
			}
			else {
				// A null result comes with the status loadPlaylist left, such as STALE, NOT_FOUND
				// or ERROR_LOADING, and that status goes out in the broadcast.
				this.broadcastPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);

			// Expansion needs a bare-bones playlist already published by a load or by
			// setCurrentPlaylist.
			Playlist bareBonesPlaylist = Audio473779_PlaylistManager.currentPlaylist;
			if (bareBonesPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}

			// Kept apart so the error broadcasts below name the bare-bones playlist.
			String bareBonesPlaylistId = bareBonesPlaylist.id;
			Playlist fullyExpandedPlaylist = null;

			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filenameForStoringPlaylist = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the "" test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = 
				!"".equals(filenameForStoringPlaylist)
				&& 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Catches a cancel that arrived before expansion began.
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, bareBonesPlaylist.id);
				return;
			}
			else {
				Resources res = this.getResources();

				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(bareBonesPlaylist.id, 
							bareBonesPlaylist.name);
					if (this.expander != null) {
						String[] filenames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypesArray = res.getStringArray(trackTypesResId);

						// Copying the modes lets the expanded playlist keep the bare-bones
						// playlist's playback settings.
						expander.expandMode = bareBonesPlaylist.expandMode;
						expander.shuffleMode = bareBonesPlaylist.shuffleMode;
						expander.repeatMode = bareBonesPlaylist.repeatMode;
						expander.ownerClassName = bareBonesPlaylist.ownerClassName;

						// The four arrays are passed side by side to the expander, and build()
						// produces the finished playlist.
						fullyExpandedPlaylist = this.expander.
								expand(filenames, titles, descriptions, 
										trackTypesArray).build();
					}
				}
			}

			// Catches a cancel that arrived while expand() was running, and sends no expanded
			// broadcast.
			if ((this.expander != null) && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, bareBonesPlaylistId);
				return;
			}

			if (fullyExpandedPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast, so currentPlaylist still holds the
				// bare-bones playlist at that moment.
				AudioService.onPlaylistExpanded(bareBonesPlaylist);

				this.broadcastPlaylistExpanded(fullyExpandedPlaylist);

				// Saving comes after the broadcast, so status moves EXPANDED, then SAVING, then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					this.savePlaylist(fullyExpandedPlaylist, filenameForStoringPlaylist);
				}
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, bareBonesPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);

			String filenameForStoringPlaylist = intent.getStringExtra(EXTRA_FILENAME);

			// If no playlist is current, savePlaylist reports ERROR_SAVING.
			this.savePlaylist(Audio473779_PlaylistManager.currentPlaylist, filenameForStoringPlaylist);
		}
		else if (ACTION_CANCEL.equals(action)) {
			/* Nothing to do here: cancelling is handled in onStartCommand(),
			 * before the request is queued behind the running work.
			 */
		}
	}

	/** 
	 * Handles cancel requests right away, before they are queued, so that
	 * the running load or expansion stops.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// The cancel intent still goes to super and is queued, and onHandleIntent then ignores
			// it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stopping leads to onDestroy, which cancels any loader or expander that is still
				// busy.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((p != null) && p.contains(PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string names no
			// PlaylistStatus.
			ret = PlaylistStatus.valueOf(p.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	/**
	 * These helpers read the last persisted status, which nothing resets when the service stops.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return Audio473779_PlaylistManager.currentPlaylist;
	}

	/**
	 * Lets callers seed the playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio473779_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			Intent loadSucceededIntent = new Intent();
			loadSucceededIntent.setAction(Audio473779_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
			loadSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Published before sending, so a receiver can fetch it at once with
			// getCurrentPlaylist.
			Audio473779_PlaylistManager.currentPlaylist = loadedPlaylist;
			loadSucceededIntent.putExtra(Audio473779_PlaylistManager.EXTRA_FILENAME, filename);
			loadSucceededIntent.putExtra(Audio473779_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);

			this.broadcastManager.sendBroadcast(loadSucceededIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent loadFailedIntent = new Intent();
		loadFailedIntent.setAction(Audio473779_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		loadFailedIntent.putExtra(Audio473779_PlaylistManager.EXTRA_STATUS, this.status.name());
		loadFailedIntent.putExtra(Audio473779_PlaylistManager.EXTRA_FILENAME, filename);

		this.broadcastManager.sendBroadcast(loadFailedIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent expandSucceededIntent = new Intent();
		expandSucceededIntent.setAction(Audio473779_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
		expandSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);

		Audio473779_PlaylistManager.currentPlaylist = playlist;
		expandSucceededIntent.putExtra(Audio473779_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

		this.broadcastManager.sendBroadcast(expandSucceededIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedPlaylistIntent = new Intent();
		savedPlaylistIntent.setAction(Audio473779_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
		savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedPlaylistIntent.putExtra(Audio473779_PlaylistManager.EXTRA_FILENAME, filename);

		this.broadcastManager.sendBroadcast(savedPlaylistIntent);
	}

	/**
	 * Filename and playlist id are added only when non-null; the status extra carries the reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio473779_PlaylistManager.BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(Audio473779_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio473779_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio473779_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(errorIntent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit() writes synchronously, so a readStatus that follows sees the new value.
		this.persistStatus(PREFS_KEY_STATUS, this.status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(Audio473779_PlaylistManager.PREFS_NAME, 
				Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Age is measured from the time before the load starts. With maxAgeMillisecs 86,400,000 and a
	 * timestamp two days old, age is 172,800,000, so the result is STALE and null. A future
	 * timestamp gives a negative age and is also STALE, while a maxAgeMillisecs of 0 accepts any
	 * age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long nowMillisecs = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = nowMillisecs - loader.timestamp;
					if ((maxAgeMillisecs > 0) //maxAgeMillisecs == 0 convention used 
											  // to indicate that load should be forced, 
											  // regardless of age
							&& ((age < 0)
								|| (age > maxAgeMillisecs)
							)
					) {
						/* Too old (or dated in the future): report it as stale
						 * and return no playlist.
						 */
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// SAVING is set before the loader is replaced, so an onDestroy during the save leaves
			// it running.
			this.setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				this.broadcastPlaylistSaved(filename);

				// This return skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);

		return;
	}
}
