/*
 * Keeps a map of cached audio items keyed by source URI, starts downloads through FileDownloader,
 * saves and loads each map through AudioCacheSaver and AudioCacheLoader, and reports every outcome
 * as a local broadcast. startDownload marks an item QUEUED, stores its target path, starts the
 * downloader, adds the URI to the pending set and raises the foreground download count. The
 * receivers then update the active map from the helpers' broadcasts; when the last pending
 * download ends, the service saves the map if it changed and leaves the foreground. State shared
 * across these paths is the active map `cache`, activeFilename, the pending set and counter, the
 * saverFilename and loaderFilename guards, and the static registry of maps by file name. onCreate
 * must run first, since it sets the maps' storage directory, creates the notification channel and
 * registers the receivers.
 */
package com.alvera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl over whichever map `cache` points at, so after switchCache or a
 * merge-and-delete load the same item calls reach a different map.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Size argument used for the initial map, the fresh map in switchCache and the map onCreate
	 * builds.
	 */
	static int getDefaultCacheSize() { return 1024; }
	/**
	 * Given to every map this service creates or adopts; a successful delete becomes a DELETED
	 * broadcast with URI and path, a failed one an ERROR broadcast with a formatted message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
			{
				@Override
				public void onDelete(String fromUri, String toPath, boolean deleted)
				{
					if (deleted) broadcastDeleted(fromUri, toPath);
					else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
				}
			};
    /**
     * Field initializers run before onCreate; onCreate keeps this map unless it is null or
     * AudioCacheMap.EMPTY, and switchCache replaces it once a file is chosen.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * An empty name means no file is chosen yet; setActiveFile then merges the current items into
     * the chosen map instead of saving them first.
     */
    private String activeFilename = "";
    /**
     * Stamped with System.currentTimeMillis() on every item status change and on each load;
     * compared with lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the tracked save was started; changes after it may be missing from the saved file. */
    private long saveStartTime;
    /**
     * Name of the file whose save is in flight, or "" when none; startSaving drops a second save
     * of this name and the saver receiver ignores replies for any other name.
     */
    private String saverFilename;
    /**
     * Each receiver field stays null until onCreate registers it; the null checks there keep a
     * receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose load is in flight, or ""; startLoading skips a repeat load of this
     * name and the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loaderFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A file waiting to be loaded after the current save; each saver reply (SAVED, CANCELLED,
     * ERROR) starts it and clears it.
     */
    private String queuedFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download is in progress; set back to null whenever it empties, so every use
     * checks for null first.
     */
    private Set<String> pendingFiles;
    /**
     * Counts foreground notification starts not yet matched by a finish; each finish path
     * decrements it and, on reaching zero or below, clamps it to 0, saves if needed and stops the
     * foreground state.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; every broadcast method needs it, so none may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Attached to each map made active; each state change stamps lastChangeTime, broadcasts
     * STATUS_CHANGE with the state's enum name, then forwards to statusListener when one is set.
     */
    private AudioCacheControl.StatusListener statusChangeListener = new AudioCacheControl.StatusListener()
            {
                @Override
                public void onStatusChange(String fromUri, CacheItem.CacheState newState)
                {
                    // This stamp is what later makes hasUnsavedChanges true, so any state change
                    // leads to a save once downloads finish.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStateChange(fromUri, newState.name());
                    if (statusListener != null)
                        statusListener.onStatusChange(fromUri, newState);
                }
            };

    /**
     * This and the item accessors below fall back when `cache` is null, as after onDestroy: false,
     * "", CacheItem.empty(), or no effect for setters.
     */
    @Override
    public boolean hasItem(String fromUri)
    {
        if (cache != null) return cache.contains(fromUri);
        else return false;
    }

    public boolean isItemSaved(String fromUri)
    {
        if (cache != null) return cache.isSaved(fromUri);
        else return false;
    }

    public String getItemPath(String fromUri)
    {
        if (cache != null) return cache.getPath(fromUri);
        else return "";
    }

    public String getItemFileName(String fromUri)
    {
        if (cache != null) return cache.getFileName(fromUri);
        else return "";
    }

    public CacheItem getCacheItem(String fromUri)
    {
        if (cache != null) return cache.getItem(fromUri);
        else return CacheItem.empty();
    }

    public void setItemFlag(String fromUri, boolean saved)
    {
        if (cache != null) cache.setSaved(fromUri, saved);
    }

    @Override
    public void setItemState(String fromUri, CacheItem.CacheState newState)
    {
        if (cache != null) cache.setState(fromUri, newState);
    }

    @Override
    public void setItemProgress(String fromUri, int progress)
    {
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    @Override
    public void setItemProgressAndState(String fromUri, int progress, CacheItem.CacheState newState)
    {
        if (cache != null) cache.setProgressAndState(fromUri, progress, newState);
    }

    /**
     * Returns true when the URI is already pending, already saved with its file on disk, or handed
     * to FileDownloader. Returns false for a null or empty URI, a null cache, or when CachePolicy
     * forbids downloading. Only a download handed to FileDownloader goes through
     * startForegroundNotification and raises activeDownloads.
     */
    @Override
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already in the pending set returns true at once, so a repeated request adds no
        // second notification and no second count.
        if (isPending(fromUri)) return true;

        // Check if already in Audio Cache.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, a saved item is only reused when its file still exists; if the
            // file is gone the code falls through and downloads it again.
            if (!overwrite && cache.isSaved(fromUri)) {
                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // Is it OK to download right now?
            if (CachePolicy.canDownload()) {
                // QUEUED is set before the downloader starts, so cancelDownload, which acts only
                // on QUEUED or DOWNLOADING, can already cancel it.
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                String cacheDirectory = cache.getDirectory();
                // The mkdirs result is not checked; an existing directory is fine.
                new File(cacheDirectory).mkdirs();
                // The path is stored in the map before the intent is built, so the TO_PATH extra
                // reads back the stored value.
                String toPath = cache.makePath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.alvera.extra.FROM_URI", fromUri);
                intent.putExtra("com.alvera.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.alvera.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.alvera.extra.AUTOPLAY", autoplay);
                // Tags the download with the file name active at start; FileDownloaderReceiver
                // compares it with activeFilename to decide whether the result goes to the current
                // map or to AudioCacheUpdater.
                intent.putExtra("com.alvera.extra.AUDIO_CACHE_FILENAME", activeFilename);
                intent.putExtra("com.alvera.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.alvera.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.alvera.extra.OVERWRITE", false);

                // Do not save HTML files.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.alvera.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Start notification to keep foreground service.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count rises before the downloader starts. Example: two downloads started
                // gives activeDownloads 2; the first DOWNLOADED leaves 1 and the service stays
                // foreground; the second brings it to 0, runs saveIfChanged and calls
                // stopForeground.
                startForegroundNotification(notification);
                startService(intent);
                // Added after startService; the isPending check at the top of this method relies
                // on this entry to suppress duplicates.
                addPending(fromUri);
                return true;
            }
        }
        // Reached for a null or empty URI, a null cache, or when CachePolicy.canDownload() is
        // false; nothing is queued or counted.
        return false;
    }

    /**
     * Created lazily; being a set, a URI added twice, as by startDownload and then a DOWNLOADING
     * broadcast, is held once.
     */
    private void addPending(String fromUri)
    {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<String>();
        }
        pendingFiles.add(fromUri);
    }

    /**
     * False when the set is null or the URI is null.
     */
    boolean isPending(String fromUri)
    {
        boolean isPending = false;
        if (pendingFiles != null && fromUri != null) {
            isPending = pendingFiles.contains(fromUri);
        }
        return isPending;
    }

    /**
     * Null or empty names are ignored, and a name already being loaded is not started twice; a
     * matching queued name is cleared since its load is now under way.
     */
    void startLoading(String filename)
    {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loaderFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.alvera.extra.FILENAME", filename);
                loaderFilename = filename;
                startService(intent);

                if (filename.equals(queuedFilename)) queuedFilename = "";
            }
        }
    }

    /**
     * Called when the download count drops to zero and in onDestroy; saves only when a change is
     * newer than the last completed save.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaving(activeFilename, cache);
        }
    }

    /**
     * Registers the current map under the active name before saving, so the registry still holds
     * it for a later switch back to this file.
     */
    private void saveCurrent()
    {
        registerCache(activeFilename, cache);
        saveCache(activeFilename);
    }

    private void saveCache(String filename)
    {
        startSaving(filename, cache);
    }

    /**
     * Registers the map under the name, records the name in saverFilename and stamps saveStartTime
     * before starting the saver as a foreground service. Example: save starts at 1000, an item
     * changes at 1500, SAVED sets lastSaveTime to 1000, so 1500 > 1000 keeps the change counted as
     * unsaved.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null) {
            // Skip if this file is already being saved.
            if (!filename.equals(saverFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.alvera.extra.FILENAME", filename);
                saverFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * lastSaveTime is set when the tracked save reports SAVED, using the time that save was
     * started.
     */
    private boolean hasUnsavedChanges()
    {
        // Both stamps start at 0, so there are no unsaved changes until the first status change;
        // after a change at time t it stays true until a save started at or after t reports SAVED.
        return lastChangeTime > lastSaveTime;
    }

    // Shared preference keys.
    private static final String AUDIO_CACHE_SERVICE_PREFERENCES_NAME = "AudioCacheService";
    /**
     * Full key is this prefix plus the file name, such as "notfound_" + "a.cache".
     */
    private static final String NOT_FOUND_PREFERENCE_KEY = "notfound_";

    // Cache registry contains AudioCacheMap objects keyed by cache file name.
    // Being static, it persists over AudioCacheService destroy/create.
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Null or empty names are ignored; the map is created lazily as a ConcurrentHashMap, and a
     * null cache removes the entry instead of storing it.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cache != null) cacheRegistry.put(filename, cache);
                else cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unregistered name.
     */
    public static AudioCacheMap findCache(String filename)
    {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cache = cacheRegistry.get(filename);
        }
        return cache;
    }

    /**
     * Stores a true flag in the private "AudioCacheService" preferences; apply() writes it in the
     * background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AUDIO_CACHE_SERVICE_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFERENCE_KEY + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Defaults to false when the name is null, empty or never flagged.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        boolean isNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AUDIO_CACHE_SERVICE_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                isNotFound = preferences.getBoolean(NOT_FOUND_PREFERENCE_KEY + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * An empty name is ignored and the active name returns early. With no active file yet,
     * switchCache merges the current items into the chosen map; otherwise the current map is
     * registered and saved, then switched to without a merge. With a null cache the code skips
     * straight to switchCache without saving.
     */
    public void setActiveFile(String filename)
    {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(activeFilename)) return;
                if (activeFilename == null || activeFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(filename, false);
        }
    }

    /**
     * Returns "" when there is no map.
     */
    public String getCacheDirectory()
    {
        String cacheDir = "";
        if (cache != null) {
            cacheDir = cache.getDirectory();
        }
        return cacheDir;
    }

    /**
     * An unknown file gets a fresh map, registered at once, and a load is started; the loaded
     * data is applied when LOADED arrives. A known map is reused as it is. Either map takes in
     * the current items when asked to merge.
     */
    private void switchCache(String filename, boolean mergeCurrent)
    {
        AudioCacheMap newCache = findCache(filename);
        if (newCache == null) {
            // The constructor already attaches deleteListener, so only statusListener is set here.
            // Registering before startLoading means the LOADED handler finds this same map under
            // the name.
            newCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (mergeCurrent && cache != null) {
                newCache.merge(cache);
            }
            cache = newCache;
            cache.statusListener = statusChangeListener;
            registerCache(filename, cache);
            startLoading(filename);
        }
        else {
            // Listeners are reattached because a map in the static registry can outlive the
            // service instance that set them; onDestroy clears them.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusChangeListener;
            // The identity check stops a map from merging into itself, as when the LOADED handler
            // calls switchCache for the file that is already active.
            if (mergeCurrent && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set last, after `cache` points at the new map.
        activeFilename = filename;
    }

    /**
     * Returns true whenever the item is marked saved and has a non-empty path, even though a
     * background delete may still fail and report through an ERROR broadcast. A file that is
     * already gone just clears the saved flag and resets the state, with no broadcast.
     */
    @Override
    public boolean deleteItem(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0 && CachePolicy.canDownload()) {
            if (cache.isSaved(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (!file.exists()) {
                        cache.setSaved(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                    }
                    else {
                        // Do the deletion in the background.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                {
                                    @Override
                                    public void onComplete(boolean success)
                                    {
                                        if (success) {
                                            // Runs when FileDeleteTask completes and uses whatever
                                            // map `cache` points at then.
                                            cache.setSaved(fromUri, false);
                                            cache.setState(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        }
                                        else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });

                        // Tell it to get on with the business.
                        deleteTask.execute(path);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the state is not changed here but when
     * FileDownloader answers with CANCELLED, which also releases the pending entry and count.
     */
    public void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // Cancel the FileDownloader.
                Intent intent = new Intent("com.alvera.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.alvera.extra.FROM_URI", fromUri);
                intent.putExtra("com.alvera.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.alvera.extra.AUDIO_CACHE_FILENAME", activeFilename);
                startService(intent);
            }
        }
    }

    @Override
    public boolean download(String fromUri)
    {
        // Plain download: no overwrite, no autoplay, no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Optional outside listener; statusChangeListener forwards each status change to it when it is
     * not null.
     */
    private AudioCacheControl.StatusListener statusListener;

    public void mergeAndDelete(String filename)
    {
        if (filename.length() > 0) {
            // The persisted not-found flag makes this a one-time step per file name, even across
            // service restarts.
            if (!isNotFound(this, filename)) {
                // The active file is never merged into itself.
                if (!filename.equals(activeFilename)) {
                    // Load and merge the named cache, then delete the file. Upon completion will store a "not found"
                    // shared preference against the file name so that we don't try to do it again.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.alvera.extra.FILENAME", filename);
                    intent.putExtra("com.alvera.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /*********************
     ****  Receivers  ****
     ***/

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * A broadcast counts as `current` when its cache file name equals activeFilename; for
         * other files an event is still applied when the active map holds the URI. `cache` is used
         * without a null check, which holds because onDestroy unregisters this receiver before
         * nulling `cache`.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            String filename = intent.getStringExtra("com.alvera.extra.AUDIO_CACHE_FILENAME");
            boolean current =  (filename != null && filename.equals(activeFilename));

            if ("com.alvera.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alvera.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.alvera.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI pending so the later DOWNLOADED, CANCELLED or ERROR
                        // broadcast releases it.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.alvera.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alvera.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    boolean wasPending = false;
                    if (current || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.alvera.extra.TO_PATH");
                        // Saved flag and DOWNLOADED state are set before autoplay and before the
                        // DOWNLOADED broadcast.
                        cache.setSaved(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.alvera.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvera.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled autoplay intent only skips playback; the
                                    // download result still stands.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Taken before the URI leaves the set, since isPending would be false
                        // afterwards.
                        wasPending = current || isPending(fromUri);
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) pendingFiles = null;
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            // Remove the foreground service notification.
                            --activeDownloads;
                            // The clamp keeps the count from going negative when finishes
                            // outnumber the starts counted in startForegroundNotification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!current) {
                        // The download belongs to an inactive cache file, so have the updater record it.
                        String path = intent.getStringExtra("com.alvera.extra.TO_PATH");
                        // All three values must be non-empty. The original extras, including any
                        // AUTOPLAY flag and AUTOPLAY_INTENT, are copied first, then the file name,
                        // KEY and PATH are put on top. If the active map did not hold the URI, its
                        // pending entry stays and is released when AudioCacheUpdaterReceiver gets
                        // the updater's reply.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.alvera.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.alvera.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.alvera.extra.KEY", fromUri);
                            updateIntent.putExtra("com.alvera.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            if ("com.alvera.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alvera.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.alvera.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.alvera.extra.TOTAL_BYTES", 0);
                        String path = "";
                        String toPath = intent.getStringExtra("com.alvera.extra.TO_PATH");
                        if (toPath != null) {
                            path = toPath;
                            // Keeps only the file name for the notification text, trying '/' and
                            // then '\\'. Example: "/files/audio_cache/track.mp3" becomes
                            // "track.mp3"; a path with no separator is shown whole.
                            int sepIndex = path.lastIndexOf('/');
                            if (sepIndex < 0) sepIndex = path.lastIndexOf('\\');
                            if (sepIndex >= 0) {
                                path = path.substring(sepIndex + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(path).setProgress((int) totalBytes,(int) progressBytes, false).build();
                        // Same id as the foreground notification, so the progress replaces its
                        // content rather than adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.alvera.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alvera.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!current && !cache.contains(fromUri)) return;
                // The state is set to CANCELLED even when the URI is not pending; only a current
                // or pending download releases the count.
                cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                if (current || isPending(fromUri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    // Remove the foreground service notification.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.alvera.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alvera.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!current && !cache.contains(fromUri)) return;
                cache.setState(fromUri, CacheItem.CacheState.ERROR);

                String errorMessage = intent.getStringExtra("com.alvera.extra.ERROR_MESSAGE");

                // A non-empty message goes out as the FILE extra of the ERROR broadcast; otherwise
                // FILE is "".
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastError(errorMessage);
                }
                else {
                    broadcastError();
                }

                if (current || isPending(fromUri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    // Remove the foreground service notification.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Only replies for saverFilename count; replies for other names are ignored. Every outcome
     * clears the guard and starts any queued load, but only SAVED advances lastSaveTime, so after
     * CANCELLED or ERROR the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.alvera.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.alvera.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // Uses the start time, not the arrival time, so changes made while the save
                    // ran remain unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    saverFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.alvera.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.alvera.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastCancelled(filename);
                    saverFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.alvera.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.alvera.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastError();
                    saverFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * A merge-and-delete load is handled only for a non-active file that findCache returns; if
         * none is registered under the name, nothing happens and the name is not flagged.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.alvera.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.alvera.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.alvera.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (!filename.equals(activeFilename)) {
                            AudioCacheMap cache = findCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusChangeListener;
                                    // The loaded map becomes the active map after taking in the
                                    // active items, and is registered under the active name.
                                    // Example: with "main.cache" active, merging "old.cache" makes
                                    // the old map hold both sets of items, registers it as
                                    // "main.cache" and removes the "old.cache" entry.
                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        cache.merge(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cache;
                                    registerCache(activeFilename, AudioCacheService.this.cache);
                                }
                                // Delete the cache file.
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                String toPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Do the deletion in the background.
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback()
                                            {
                                                @Override
                                                public void onComplete(boolean success)
                                                {
                                                    // The result is not used.
                                                }
                                            }
                                    );

                                    // Tell it to get on with the business.
                                    deleteTask.execute(toPath);
                                }
                                // Remember the file so that it is not merged again.
                                markNotFound(AudioCacheService.this, filename);
                                // Unregister the deleted cache.
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                // Stamped so the merged result counts as unsaved and a later
                                // saveIfChanged writes it under the active name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                return;
                            }
                        }
                    }
                    else if (filename.equals(activeFilename)) {
                        // switchCache finds the map registered under this name and reattaches its
                        // listeners; it merges only if a different map is active. LOADED for any
                        // other name is not handled here.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFilename = "";
                    }
                }
                return;
            }

            if ("com.alvera.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.alvera.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
                return;
            }

            if ("com.alvera.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.alvera.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.alvera.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Flag file's name as "not found" in shared preferences so we don't try to merge it again.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // Only the tracked load reports an ERROR broadcast; a reply for another name is
                // dropped.
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
                return;
            }

            if ("com.alvera.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.alvera.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.alvera.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are dropped without flagging the name, so a later
                // mergeAndDelete tries again.
                if (mergeAndDelete) {
                    return;
                }

                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles replies for downloads recorded into an inactive cache file. SAVED fires any
         * autoplay intent and always broadcasts DOWNLOADED; CANCELLED and ERROR only release the
         * pending entry and count, and only when the URI is still pending.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.alvera.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alvera.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.alvera.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.alvera.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.alvera.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URI already released by FileDownloaderReceiver is not pending here, so the
                    // count is not decremented twice.
                    if (isPending(fromUri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) pendingFiles = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Remove the foreground service notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(fromUri, toPath);
                }
                return;
            }

            if ("com.alvera.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alvera.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    // Remove the foreground service notification.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.alvera.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alvera.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    // Remove the foreground service notification.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**********************
     *****  Service  *****
     ***/

    @Override
    public void onCreate()
    {
        // The channel, the storage directory and the receivers are all set up here, before any
        // download, save or load can report back.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; the id "audio_cache" must match the one given
        // to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }

        // The maps put downloaded files in the app's internal storage.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        // Sets the static directory before any map builds a path, since makePath and getDirectory
        // are read from the maps later.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.alvera.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.alvera.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.alvera.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.alvera.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.alvera.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.alvera.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.alvera.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.alvera.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A new instance tracks no save or load, so both guards start empty.
                saverFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.alvera.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.alvera.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.alvera.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.alvera.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.alvera.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.alvera.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.alvera.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before `cache` is nulled below, so no receiver runs against a
        // null map.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while `cache` is still set, since startSaving needs a non-null map; the listeners
        // are then detached because the map may stay in the static registry after this instance is
        // gone.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // SAVE_CACHE and LOAD_CACHE default to the active file when no name is given; if both are
        // empty, startSaving and startLoading ignore the call.
        final String action = intent.getAction();

        if (action.equals("com.alvera.AudioCache.action.START")) {
            // Nothing to do.
        }
        else if (action.equals("com.alvera.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.alvera.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (activeFilename != null && activeFilename.length() > 0) filename = activeFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.alvera.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true; without it
            // the save always starts.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.alvera.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.alvera.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (activeFilename != null && activeFilename.length() > 0) filename = activeFilename;
            }
            startLoading(filename);
        }
        else if (action.equals("com.alvera.AudioCache.action.SET_ITEM")) {
            // Does nothing right now.
        }
        else if (action.equals("com.alvera.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.alvera.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.alvera.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.alvera.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvera.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.alvera.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.alvera.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // Android does not recreate the service after it is killed unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**********************************
     ****  Receiver Events    **********
     *****************/

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvera.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvera.extra.FROM_URI", fromUri);
        intent.putExtra("com.alvera.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when FileDownloader reports DOWNLOADING for an item the service handles.
     */
    void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvera.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvera.extra.FROM_URI", fromUri);
        intent.putExtra("com.alvera.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** The broadcasts this service sends, DOWNLOADED, DELETED, STATUS_CHANGE and ERROR, for the screens' receivers. */
    static IntentFilter newBroadcastFilter()
    {
        // Receivers built from this filter do not get LOADED, SAVED, CANCELLED, DOWNLOADING or
        // ALREADY_IN_CACHE.
        IntentFilter filter = new IntentFilter("com.alvera.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.alvera.AudioCache.broadcast.DELETED");
        filter.addAction("com.alvera.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.alvera.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

   /**
    * Sent by FileDownloaderReceiver and by AudioCacheUpdaterReceiver, always with FROM_URI and
    * TO_PATH.
    */
   void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvera.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvera.extra.FROM_URI", fromUri);
        intent.putExtra("com.alvera.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvera.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvera.extra.FROM_URI", fromUri);
        intent.putExtra("com.alvera.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike most broadcasts here, the URI goes in FILE and the state's enum name in STATUS.
     */
    void broadcastStateChange(String fromUri, String state)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvera.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvera.extra.STATUS", state);
        intent.putExtra("com.alvera.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the active file and after a merge-and-delete.
     */
    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvera.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvera.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvera.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvera.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled saves and loads, carrying only the file name.
     */
    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvera.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvera.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    // For errors without details; sends an empty file.
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.alvera.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvera.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends the given text as the file extra.
    void broadcastError(String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvera.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvera.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the URI in FILE and the text in ERROR_MESSAGE, whereas broadcastError(String) puts its
     * text in FILE.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvera.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvera.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.alvera.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /***********************
     ****  Notification ****
    ***/

    private void startForegroundNotification(Notification notification)
    {
        // Every call raises the count; each finish path in the receivers lowers it again, and the
        // foreground state ends only at zero.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and shared, so values set by one build stay for later ones; startDownload resets
     * the content text to "" and progress updates set text and progress each time.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder  = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

}
