/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and keeps it only if it is no older than a maximum age. EXPAND builds a larger
 * playlist from the current one plus four string-array resources, and SAVE writes the current
 * playlist to a file. Results go out as local broadcasts, and the loaded or expanded playlist is
 * held in a static field so the next EXPAND or SAVE, or other classes in the package, can reach it
 * after the service instance is gone. Each status change is held in a field and also written to
 * private shared preferences, which the static readStatus and is… helpers read back. CANCEL is
 * taken in onStartCommand on the main thread, which flags the running loader or expander and stops
 * the service; the worker checks those flags after each load or expand.
 */
package com.alvera;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for managing playlists: it loads a playlist from a file,
 * expands it with the contents of string array resources, and saves it back to a file.</p>
 *
 * <p>Handled actions: {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE} and
 * {@link #ACTION_CANCEL}.</p>
 *
 * <p>Results are sent as local broadcasts: {@link #BROADCAST_ACTION_PLAYLIST_LOADED},
 * {@link #BROADCAST_ACTION_PLAYLIST_NOT_LOADED}, {@link #BROADCAST_ACTION_PLAYLIST_EXPANDED},
 * {@link #BROADCAST_ACTION_PLAYLIST_SAVED} and {@link #BROADCAST_ACTION_ERROR}.</p>
 *
 * <p>The current status of this service is persisted in the shared preferences and can be read
 * with {@link #readStatus(ContextWrapper)}.</p>
 */
public class Audio473784_PlaylistManager extends IntentService {

	/**
	 * <p>Constructor (no-arg).</p>
	 */

	public Audio473784_PlaylistManager() {
		// The name is given to IntentService's worker thread, on which onHandleIntent runs.
		super("Audio473784_PlaylistManager");
	}

	/**
	 * Mirrors the last status passed to setStatus; onDestroy and the broadcasts read it, while
	 * other components read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a CANCEL and read on the worker thread, hence volatile; nothing
	 * clears it, so later LOAD and EXPAND intents handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by each load and each save, so a CANCEL marks whichever loader was created last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Left set after an expand finishes, so a later LOAD also treats an earlier, cancelled
	 * expander as a cancellation.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty;
	 * written by broadcastLoaded, broadcastExpanded and setCurrentPlaylist, and read by EXPAND and
	 * SAVE.
	 */
	private static Playlist currentPlaylist;

	@Override
	public void onCreate(){

		super.onCreate();

		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	static Intent createLoadIntent(Context context, String playlistFileName){
		// A max age of 0 disables the age check in loadPlaylist, so the file is accepted however
		// old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio473784_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)){ // A request to load and cache a Playlist object

				setStatus(PlaylistStatus.LOADING);

				final String inputPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, a file older than one day (86,400,000 ms) is treated as
				// stale.
				final long maxAgeInMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

				// No loader is created for a null or empty name, and the error broadcast then
				// carries no filename.
				if (inputPlaylistFileName == null || "".equals(inputPlaylistFileName)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputPlaylistFileName, null);
					return;
				}

				// Read the playlist file, unless it is older than the allowed maximum age
				Playlist inputPlaylist = loadPlaylist(inputPlaylistFileName, maxAgeInMillisecs);
				// && binds tighter than ||, so any one of the three cancellation signals ends the
				// load as CANCELLED_LOADING, even when a playlist was read.
				if (cancelled || this.playlistLoader != null && playlistLoader.isCancelled() ||
							this.playlistBuilder != null && playlistBuilder.isCancelled()
						){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(inputPlaylistFileName, null);
					return;
				}
				// loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and that status
				// travels in the not-loaded broadcast.
				if (inputPlaylist == null){
					broadcastPlaylistNotLoaded(inputPlaylistFileName);
					return;
				}
				// Also makes the playlist current for later EXPAND and SAVE intents.
				broadcastLoaded(inputPlaylist, inputPlaylistFileName);

			} else if (ACTION_EXPAND.equals(action)){ // expand the current playlist with the given resource arrays

				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a playlist that a LOAD, an earlier EXPAND or setCurrentPlaylist has
				// made current.
				Playlist inputPlaylist = getCurrentPlaylist();
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String inputPlaylistId = inputPlaylist.id;

				// All four ids are required: getStringArray throws Resources.NotFoundException for
				// an id that names no array, including the default 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off; a null name keeps the flag, and savePlaylist
				// then reports ERROR_SAVING after the expanded broadcast.
				final boolean saveAfterExpansion = "".equals(playlistFileName) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
					return;
				} else if (inputPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistBuilder =
								new Playlist.PlaylistExpander(inputPlaylist.id,
										inputPlaylist.name);
						if (playlistBuilder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The metadata is copied so the expanded playlist keeps the expand
							// mode, play modes and owner of the input.
							playlistBuilder.expandMode = inputPlaylist.expandMode;
							playlistBuilder.shuffleMode = inputPlaylist.shuffleMode;
							playlistBuilder.repeatMode = inputPlaylist.repeatMode;
							playlistBuilder.ownerClassName = inputPlaylist.ownerClassName;
							expanded = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The expander may be cancelled from the main thread while expand runs, so this
				// check comes before the result is used.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Order: AudioService gets the input playlist first, then the expanded one
					// becomes current and is broadcast, and only then is it saved.
					AudioService.onPlaylistExpanded(inputPlaylist);
					broadcastExpanded(expanded);
					if (saveAfterExpansion){
						savePlaylist(expanded, playlistFileName);
					}
					return;

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)){

				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist broadcasts an error with status
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFileName);

			} else if (ACTION_CANCEL.equals(action)){

				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would only
		// reach the cancel after the work it is meant to stop.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
				// Will be checked at onHandleIntent() after calls to the read/load methods.
			}
			if (this.playlistBuilder != null) {
				this.playlistBuilder.cancel();
			}

			// Stops the service, so onDestroy runs; the worker thread only notices through the
			// flags set above.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// While the status is SAVING the loader is not marked cancelled, so a save in progress is
		// not flagged.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())){
			playlistLoader.state =
					Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())){
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(
			final String fileName, final long maxAgeInMillisecs) {

		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Taken before load so the time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();

				this.playlistLoader.load(this, fileName);

				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {

					final long diff = now - this.playlistLoader.timestamp;
					// Example: with a max age of 86,400,000 ms, a timestamp 3,600,000 ms old is
					// FRESH, one 90,000,000 ms old is STALE, and a timestamp later than now
					// (negative diff) is STALE unless the max age is 0 or less.
					if (maxAgeInMillisecs <= 0 || (diff >= 0 && diff <= maxAgeInMillisecs)) {
						playlist = this.playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Only a fresh playlist reaches AudioService; stale or failed loads return
						// null.
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it is caught first to give
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFileName) {

		// A null playlist, a null or empty name, or an IOException all fall through to the
		// ERROR_SAVING broadcast below.
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a CANCEL or onDestroy during the save sees this saving
			// loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null){
				return;
			}
				try {
					playlistLoader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Persisted so readStatus and the is… helpers see it from other components and after the
		// service has stopped.
		putStatus(CACHE_STATUS_KEY, status);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null){
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker moves on.
				spe.commit();
			}
		}
	}

	private void broadcastLoaded(Playlist playlist, String playlistFileName){
		if (playlist != null){
			Intent broadcastIntent = new Intent(BROADCAST_ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String playlistFileName){
		Intent broadcastIntent = new Intent(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String playlistFileName, String playlistId){
		Intent broadcastIntent = new Intent(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when known, so receivers must allow for either being absent.
		if (playlistFileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist playlist){

		if (playlist != null){
			Intent broadcastIntent = new Intent(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String playlistFileName){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(CACHE_STATUS_KEY)) {
			String statusName = sp.getString(CACHE_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status, so they report the last recorded state even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Handled by onHandleIntent, except CANCEL, which onStartCommand acts on.
	 */
	static final String ACTION_LOAD =
			"com.alvera.Audio473784.PlaylistManager.action.LOAD";

	static final String ACTION_EXPAND =
			"com.alvera.Audio473784.PlaylistManager.action.EXPAND";

	static final String ACTION_SAVE =
			"com.alvera.Audio473784.PlaylistManager.action.SAVE";

	static final String ACTION_CANCEL =
			"com.alvera.Audio473784.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			"com.alvera.Audio473784.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			"com.alvera.Audio473784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			"com.alvera.Audio473784.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			"com.alvera.Audio473784.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ACTION_ERROR =
			"com.alvera.Audio473784.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID =
			"com.alvera.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			"com.alvera.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.alvera.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.alvera.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.alvera.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID =
			"com.alvera.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILENAME =
			"com.alvera.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.alvera.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS =
			"com.alvera.PlaylistManager.extra.STATUS";

	/**
	 * Key inside the PREFS_NAME preferences that holds the status name.
	 */
	private static final String CACHE_STATUS_KEY = "STATUS";

	private static final String PREFS_NAME =
			"com.alvera.Audio473784.PlaylistManager";

	/**
	 * Returns PREFS_NAME followed by a dot.
	 */
	public static String getKeyPrefix() {
		return
				"com.alvera.Audio473784.PlaylistManager.";
	}

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int before widening to long.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;
}
