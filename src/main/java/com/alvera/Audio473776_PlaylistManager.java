/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE intents.
 * Loading and saving go through loadPlaylist and savePlaylist, which use Playlist.PlaylistLoader;
 * expansion uses Playlist.PlaylistExpander fed from string-array resources. Every status change is
 * kept both in a volatile field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding queries can read it from any context. The playlist that was loaded or expanded is
 * held in a static field shared with callers, and CANCEL is acted on in onStartCommand on the main
 * thread so queued intents see it.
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

public class Audio473776_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.alvera";
	private static final String EXTRA_PREFIX = "PlaylistManager.extra";
	private static final String ACTION_PREFIX = "Audio473776.PlaylistManager.";
	/**
	 * Extra keys are package plus prefix plus suffix; for example, EXTRA_FILENAME becomes
	 * "com.alvera.PlaylistManager.extra.FILENAME".
	 */
	private static final String EXTRA_FILENAME = PACKAGE + "." +
			EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + "." +
			EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = PACKAGE + "." +
			EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE + "." +
			EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE + "." +
			EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "." +
			EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + "." +
			EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE + "." +
			EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "." +
			EXTRA_PREFIX +	".SAVE_AFTER_EXPANDING";
	/**
	 * Actions take the form "com.alvera.Audio473776.PlaylistManager.action.LOAD" and so on, while
	 * broadcasts use the same "com.alvera.Audio473776.PlaylistManager." prefix followed by
	 * "broadcast.", which is what getActionPrefix returns.
	 */
	private static final String ACTION_ = PACKAGE + "." +
			ACTION_PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_ + "LOAD";
	private static final String ACTION_EXPAND = ACTION_ + "EXPAND";
	private static final String ACTION_SAVE = ACTION_ + "SAVE";
	private static final String ACTION_CANCEL = ACTION_ + "CANCEL";
	private static final String ACTION_PRIVATE_PREFIX = PACKAGE + "." +
			ACTION_PREFIX;
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PRIVATE_PREFIX +
			"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PRIVATE_PREFIX +
			"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PRIVATE_PREFIX +
			"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PRIVATE_PREFIX +
			"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PRIVATE_PREFIX +
			"broadcast.ERROR";
	private static final String SHARED_PREFS_FILE_NAME = PACKAGE +
			".Audio473776.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it applies only when a LOAD intent lacks the
	 * max-age extra, and createLoadIntent always supplies 0.
	 */
	private static final long   DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * cancelled is written by onStartCommand on the main thread and read by onHandleIntent on the
	 * worker thread, hence volatile. Nothing here resets it, so later LOAD or EXPAND intents
	 * handled by the same instance take their cancelled branches.
	 */
	private volatile boolean cancelled;
	/**
	 * status mirrors the last setStatus call, and its name is copied into NOT_LOADED and ERROR
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holding the in-flight loader and expander lets onStartCommand and onDestroy signal them from
	 * the main thread; loadPlaylist and savePlaylist each replace loader with a new instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	//-------------------------------------------------------------------------
	//	Static
	//
	
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 makes loadPlaylist skip its staleness check, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio473776_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PRIVATE_PREFIX;
	}
	
	/**
	 * These queries read the persisted status rather than the field, so they answer even when no
	 * service instance exists; they see UNKNOWN before any status has been stored.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//------------------------------------------------------------------------------
	// IntentService interface
	//

	public Audio473776_PlaylistManager() {
		super("Audio473776_PlaylistManager");
	}

	//------------------------------------------------------------------------------
	// Service interface
	//

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is still passed to super after cancelling, so it is queued, and
		// onHandleIntent then ignores CANCEL.
		if (intent != null) {
			String action = intent.getAction();
			// canceling is done immediately so that other intents following this one
			// are not processed when canceling is in order
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so an in-progress save is not marked
		// cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	//------------------------------------------------------------------------------
	// IntentService interface
	//

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist loadedPlaylist = null;
			String action = intent.getAction();
			String fileName;
			Intent broadcastIntent;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty file name ends the request with ERROR_LOADING and an error
				// broadcast carrying no playlist id.
				if ((fileName != null) && !"".equals(fileName)) {
					loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Cancellation can come from the flag, the loader or the expander. If none is set,
				// a null result is reported as NOT_LOADED with the status that loadPlaylist left
				// behind, for example STALE or NOT_FOUND.
				if (!cancelled && (loader == null || !loader.isCancelled()) && 
						(expander == null || !expander.isCancelled())) {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion source is whatever playlist is currently held; without one, the
				// request fails with ERROR_EXPANDING and no id.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					int files_resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_resId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes_resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows expansion only when the flag is set and the file name is not
					// empty. A null file name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(fileName)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(files_resId);
								String[] titles = resources.getStringArray(titles_resId);
								String[] descriptions = resources.getStringArray(descriptions_resId);
    							String[] trackTypes = resources.getStringArray(trackTypes_resId);
								// The expander inherits the source's modes and owner class name,
								// so the built playlist keeps them.
								expander.expandMode = sourcePlaylist.expandMode;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled mid-run takes precedence over any playlist it
					// produced.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the source playlist, not the expanded
							// one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (expandedPlaylist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving after expansion moves the status on from EXPANDED to SAVING
							// and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
								return;
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist rejects a null currentPlaylist or a missing file name with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// this action is handled in the overridden onStartCommand() method
			}
		}
	}
	
	//-------------------------------------------------------------------------
	//	Internal methods
	//

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// Returns null when loading is cancelled, fails, is stale, is not found or hits an I/O
		// error; only the status tells these cases apart.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before load. For example, with a max age of 86,400,000 ms and a
				// file timestamp 25 hours back, age is 90,000,000, which is over the limit, so the
				// result is STALE and null.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					if (maxAgeMillisecs > 0) {
						// A negative age, meaning a timestamp later than now, is also treated as
						// stale; a max age of 0 or less skips both checks.
						if ((age < 0) || (age > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || 
				"".equals(fileName)) {
			// invalid parameters
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			// SAVING is set before the loader is replaced, which keeps onDestroy from cancelling
			// this save.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// Success ends with SAVED and a saved broadcast; an IOException falls through
					// to ERROR_SAVING and an error broadcast.
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is always included; the file name and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor statusEditor = prefs.edit();
			if (statusEditor != null) {
				statusEditor.putString(statusKey, status.name());
				// commit writes synchronously, so readStatus from another context sees the new
				// value once setStatus returns.
				statusEditor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE_NAME,
				MODE_PRIVATE);
		// UNKNOWN is returned when the key is absent; only enum names are ever stored under it,
		// which valueOf maps back.
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, //$NON-NLS-1$
					PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}
	
}
