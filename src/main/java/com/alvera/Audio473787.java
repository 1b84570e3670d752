/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and keeps the seek bar, time labels, title
 * and play/pause buttons in step with the service's local broadcasts. The playlist either comes
 * from Audio473787_PlaylistManager, which loads a saved JSON file or expands the track arrays and
 * reports back through PlaylistManagerReceiver, or is built here from the resource arrays in
 * onCreate. onStart binds both services and registers the receivers; onStop saves an expandable
 * playlist, cancels the cache sync and undoes every binding and registration. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both the local playlist and the service's.
 * Ringtone, notification and alarm requests from the context menu pass through the write-settings
 * and storage permission steps before SetRingtoneService is started.
 */
package com.alvera;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own view click listener and also the adapter's item-click and context-menu
 * listener, which is why refreshListAdapter passes this for all three roles when it creates the
 * AudioListAdapter.
 */
public class Audio473787
        extends AndromoActivity
        implements
            View.OnClickListener,
            AudioListAdapter.ItemClickListener,
            AudioListAdapter.ItemContextMenuListener {

    // Request codes
    private static final int REQUEST_READ_EXTERNAL_STORAGE_SET_RINGTONE = 1;
    /**
     * Codes 1 to 3 do double duty: each is the permission request code given to requestPermissions
     * and also the value kept in pendingRequestType. onRequestPermissionsResult and
     * requestStorageThenSetSound both switch on them, and each code maps to one RingtoneManager
     * type.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_READ_EXTERNAL_STORAGE_SET_ALARM_SOUND = 3;
    /**
     * Kept apart from codes 1 to 3; onActivityResult reacts only to this code, which marks a
     * return from the system write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
     * the progress dialog starts the info fetch, and the fetch result later leads to showDialog
     * with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * The group id tells onContextItemSelected which action was picked, while the item id carries
     * the playlist row. onItemContextMenu in this class adds the track-info, ringtone,
     * notification, alarm and share groups.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK_PLUS = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). Passed as the maximum age for a saved
     * playlist load; onCreate passes 0 instead when a track info dialog or a pending fetch is
     * being restored.
     */
    private static final long DAY_MILLISECONDS = 86400000L;
    /**
     * The same name goes into the LOAD, SAVE and EXPAND intents and into createLoadIntent, so
     * every manager action works on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio473787_playlist.json";
    /**
     * Name (key) given to built playlists, which also take it as their asset folder; onPrepareDialog
     * prefixes it to item uris when opening asset files.
     */
    private static final String PLAYLIST_FOLDER = "Audio473787/playlist_5";

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Data
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a title may be overwritten, and it is kept in the saved state so the title
     * survives recreation.
     */
    private String statusText;
    /**
     * The trackInfo fields hold the contents of the track info dialog: showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog reads
     * them to build the view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set before the progress dialog is shown and read when that dialog is prepared; cleared by
     * showTrackInfo, by cancelling the dialog, by a failed asset open and in onDestroy. Saved as
     * GettingTrackInfo so a fetch can resume after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The info fetch in progress; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    FetchTask fetchTask;
    /**
     * A live stream whose uri equals this value gets an empty info at once instead of a Shoutcast
     * fetch. Declared volatile, so a write made on any thread is seen by the others.
     */
    volatile String lastBadHtml;

    // Services and Receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Taken from the binder in playerConnection and null until the service connects; nearly every
     * playback path checks it before use, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until it disconnects or onStop unbinds;
     * onStart binds only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Resource id of the station name used in share text; looked up once in onCreate and reused
     * for every share.
     */
    int appNameId = -1;
    /**
     * Tint for play, pause, previous, next and the title and time texts, and for shuffle and
     * repeat when they are on; applyToolbarTheme replaces the starting value.
     */
    private int defaultTintColor = -536870913;
    /**
     * Tint for shuffle and repeat when they are off; applyToolbarTheme derives it from
     * defaultTintColor through ThemeUtils.getInactiveColor.
     */
    private int activeTintColor = -536870913;

    // Service State
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType, remembers which row and which sound type wait for a
     * permission answer or for the write-settings screen. -1 means nothing waits, and each
     * outcome, granted, denied or cancelled, resets both to -1.
     */
    private int pendingPosition = -1;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection reports. onStart binds only when
     * neither this nor serviceBound is set, and onStop unbinds when either is set, so a connection
     * still in progress is undone too.
     */
    private boolean serviceBinding = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Settings
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide both which entries onItemContextMenu offers and whether
     * onContextItemSelected acts on them; shareInMenu decides whether the options menu keeps the
     * share item pinned or removes it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * True when Playlist.isExpandable says the track arrays need expanding. Then the playlist
     * comes through the manager, onRestart may reload it and onStop saves it. Kept in the saved
     * state so a recreated activity knows it while the manager is busy.
     */
    private boolean playlistExpandable;

    // UI
    private Toast toast = null;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * syncCache starts a task only while this is null, and onStop is where it is set back to null,
     * so at most one sync task runs between an onStart and the following onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean configRetained;
    private boolean autoPlayPending;
    /**
     * Row index from the AutoPlayTrack intent extra, -1 for none. Whichever of refreshListAdapter
     * and the service connection first sees both playlist and service consumes it and resets it to
     * -1; autoPlayPending instead asks for row 0 and is cleared in onCreate.
     */
    private int autoPlayTrack = -1;
    private boolean needRefreshAction;
    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshPending records that
     * the progress spinner was asked for before the menu item existed, so onCreateOptionsMenu
     * shows it once the item is found; both survive recreation through the saved state.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only when it is
     * set, and a restored true makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Visibility the next blink gives the current-time label: true shows it, false hides it,
     * flipping on each run.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity's own thread, so the dialog work that fetch callbacks post through
     * it runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The list shown by the adapter. It is replaced by loaded, expanded or locally built
     * playlists, and by the service's own instance when the service already plays the same list,
     * so both then share one current index and player state.
     */
    private Playlist playlist;
    private int lastRotation = -1;

    // Controls
    private AudioCacheControl cacheStatusListener;
    /**
     * Views looked up lazily on first use; onStop nulls trackTitleView and seekBar so the next
     * update finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each run flips the current-time label between visible and invisible; BlinkController sets
     * the timing. It runs while this list is paused and is stopped by stopTitleBlink, which also
     * leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Toggle visibility of the current time
            if (Audio473787.this.currentTimeView != null) {
                Audio473787.this.currentTimeView.setVisibility(
                    blinkState
                        ? View.VISIBLE
                        : View.INVISIBLE);
                Audio473787.this.blinkState = !blinkState;
            }
        }
    });

    //region Private Static Methods

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * setAsSound refuses to start SetRingtoneService unless external storage reports
     * MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    //endregion

    //region Private Methods

    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Pushes the mode to the service and the local playlist, repaints the icon, then stores
        // the enum name under REPEAT_MODE so getCurrentRepeatMode reads it back later and after a
        // restart. A null or empty message shows no toast, which is how the options-menu items
        // change the mode silently.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // commit writes synchronously, so the stored mode is already in place for the next
        // getCurrentRepeatMode call.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null &&
            message.length() > 0) {
            showToast(message);
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        // SHUFFLE reorders the local list at once; switching to SEQUENTIAL only sets the mode and
        // leaves the current order.
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null)
            ? audioService.getPlaylist()
            : null;
        // The service's list gets the mode too. It is shuffled only when it is not equal to the
        // local playlist, since an equal list was already shuffled above and a second shuffle
        // would reorder it again.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                (this.playlist == null ||
                 !servicePlaylist.equals(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null &&
            message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A color of -1 means none was given: the primary text color of the toolbar theme becomes the
     * default tint, and if the theme attribute is missing the previous default stays. Any other
     * color is used as given.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
                defaultTintColor = color;
            }
        }
        else {
            defaultTintColor = color;
        }
        // The inactive tint starts equal to the default and is derived from it whenever a toolbar
        // theme exists, so both tints always follow the same base color.
        activeTintColor = defaultTintColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeTintColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createThemedContext(this, themeResId),
                    defaultTintColor);
        }

        // Play, pause, previous, next, title and both time labels take the default tint; shuffle
        // and repeat take the inactive tint until updateShuffleIcon or updateRepeatIcon paint them
        // for the current mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultTintColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(defaultTintColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(defaultTintColor);
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path from getItemPath
     * exists on disk; CacheSyncTask uses it to check cache records against the files.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Below Android M (API 23) there is no runtime write-settings permission, so the answer is
     * true; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hands the manager a playlist built with the folder name and the current modes through
     * setCurrentPlaylist, then starts the EXPAND action with the four track array ids and the file
     * name; SAVE_AFTER_EXPANDING asks the manager to write the result. The spinner shown here is
     * hidden when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.alvera.Audio473787.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio473787_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio473787_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.alvera.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio473787_track_files);
        intent.putExtra(
                "com.alvera.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio473787_track_titles);
        intent.putExtra(
                "com.alvera.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio473787_track_descriptions);
        intent.putExtra(
                "com.alvera.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio473787_track_types);
        intent.putExtra(
                "com.alvera.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.alvera.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the uri when the item
     * says it can be shared, and wraps the text in the listening_to string. Example: title "Song",
     * no album, artist "Band", year "1999" gives "Song (Band, 1999)". An item without a title is
     * described by its bare uri, and a null item by an empty text before wrapping.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null &&
                title.length() > 0) {

                boolean hasAlbum = item.album != null &&
                    item.album.length() > 0;
                boolean hasArtist = item.artist != null &&
                    item.artist.length() > 0;
                boolean hasYear = item.year != null &&
                    item.year.length() > 0;

                if (hasAlbum ||
                    hasArtist ||
                    hasYear) {

                    title += " (";
                    if (hasAlbum) {
                        title += item.album;
                        if (hasArtist) {
                            title += ", " + item.artist;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        title += item.artist;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }
                    title += ")";
                }

                trackDescription = title;
                if (item.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
            else if (item.uri != null &&
                     item.uri.length() > 0) {
                trackDescription = item.uri;
            }
        }

        trackDescription = getString(
            R.string.listening_to,
            trackDescription);
        return trackDescription;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row and tries a cache sync. With both playlist and service present it consumes
     * any auto-play request, starting playback only when the service is stopped, or paused on
     * another list, so a paused track of this list is not restarted; the request is cleared either
     * way.
     */
    private void refreshListAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio473787)
            );
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        syncCache();

        if (playlist == null ||
            audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean curPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() &&
                 !curPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending) {
            boolean curPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() &&
                 !curPlaylist)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference wins. Since loadSavedShuffleMode falls back to SEQUENTIAL whenever
     * preferences exist, the playlist and service branches are reached only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode curMode = loadSavedShuffleMode();
        if (curMode == null) {
            if (playlist != null) {
                curMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                curMode = audioService.getShuffleMode();
            }
            else {
                curMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return curMode;
    }

    /**
     * Same order as for shuffle: stored value first, falling back to OFF inside
     * loadSavedRepeatMode, and playlist or service only when no preferences are available.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode curMode = loadSavedRepeatMode();
        if (curMode == null) {
            if (playlist != null) {
                curMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                curMode = audioService.getRepeatMode();
            }
            else {
                curMode = Playlist.RepeatMode.OFF;
            }
        }
        return curMode;
    }

    /**
     * A fixed file name shared across activities, unlike getPreferences used for the list
     * position, so these modes are read back by any code that opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.alvera.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeLabel(int type) {
        int descriptionResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                descriptionResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                descriptionResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(descriptionResId);
    }

    /**
     * Removes the spinner view and clears refreshPending so a later onCreateOptionsMenu does not
     * bring it back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having phone service. The ringtone menu entry and setAsSound depend on it.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * True when the service's playlist is the same list as this one, whatever the player state;
     * the broadcast receiver, the previous and next buttons and the seek bar act on the service
     * only then.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null uri counts as not different, so onPrepareDialog shows such a stream with an empty
     * info instead of fetching.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null &&
            !uri.equals(lastBadHtml);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
     * constant; the default keeps a first run at SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return playlistMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * Gives a freshly loaded or expanded list to the service while keeping the service's current
     * track selected in it. Nothing happens without a service or a list.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService == null ||
            newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // Index mapping is needed only when the service holds another object. If that object
            // is a different playlist, the service is left untouched; if it is the same playlist,
            // its current track is located in the new object.
            if (!servicePlaylist.equals(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    // Not the current playlist
                    return;
                }

                // Keep the track the service is playing selected
                int curIndex = servicePlaylist.getCurrentIndex();
                // The service list's own index is trusted only while it still points at the item
                // being played. Otherwise the item is searched in the new list, first as an item
                // and then by uri; -1 or an out-of-range result leaves the new list's index as it
                // was.
                if (curIndex == -1 ||
                    !AudioItem.areSame(
                        servicePlaylist.getItem(curIndex),
                        audioService.getCurrentItem())) {
                    AudioItem curServiceItem = audioService.getCurrentItem();
                    if (curServiceItem != null) {
                        curIndex = newPlaylist.indexOf(curServiceItem);
                        if (curIndex == -1) {
                            curIndex = newPlaylist.indexOfUri(curServiceItem.uri);
                        }
                    }
                    else {
                        curIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(curIndex)) {
                    newPlaylist.setCurrentIndex(curIndex);
                }
            }

            // The player state is copied whenever the service has a playlist, so the new list
            // reports playing, paused or stopped like the one it replaces.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached also when the service has no playlist yet; errorCount restarts at 0 for every
        // list handed over.
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    /**
     * Stores the request so the permission answer can find the row. Without WRITE_EXTERNAL_STORAGE
     * it asks for it, first through an explanation dialog when the system says a rationale is due;
     * with the permission granted it sets the sound at once and clears the pending pair. The
     * request type doubles as the permission request code.
     */
    private void requestStorageThenSetSound(int requestType, int position) {
        this.pendingRequestType = requestType;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored type as the request code;
                                    // onRequestPermissionsResult maps it back to the sound type
                                    // and clears the pair afterwards.
                                    ActivityCompat.requestPermissions(
                                            Audio473787.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingPosition = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // An unknown request type matches no case and only clears the pending pair.
            switch (requestType) {
                case REQUEST_READ_EXTERNAL_STORAGE_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_READ_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_READ_EXTERNAL_STORAGE_SET_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * On OK opens the system write-settings screen; onActivityResult with REQUEST_WRITE_SETTINGS
     * rechecks canWriteSettings and continues with the storage step using the stored row and type.
     * Cancel, back or an outside tap clear the pair.
     */
    private void requestWriteSettingsThenSetSound(int requestType, int position) {
        this.pendingRequestType = requestType;
        this.pendingPosition = position;
        showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int choice) {
                    switch (choice) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri tells the settings screen whose write-settings
                            // switch to show.
                            intent.setData(Uri.parse("package:com.alvera"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingPosition = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Sends the file name and maxAgeMillis as MAX_AGE_MILLISECS to the manager.
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, and for PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.alvera.Audio473787.PlaylistManager.action.LOAD",
            null,
            this,
            Audio473787_PlaylistManager.class);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.alvera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads the row stored by saveListPosition from this activity's own preferences; 0 when
     * nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * player state and current index. Called from onPause and before a refresh, so the list
     * reopens where it was left.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the list to save is handed over through
     * setCurrentPlaylist just before the service starts.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(
            "com.alvera.Audio473787.PlaylistManager.action.SAVE",
            null,
            this,
            Audio473787_PlaylistManager.class);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio473787_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid row, not a live stream, and for
     * ringtones a phone. Each failure shows a long toast naming the sound type where relevant. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        if (!hasPhoneService() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(
                            this,
                            SetRingtoneService.class);

                    intent.putExtra(
                            "com.alvera.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra(
                            "com.alvera.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.alvera.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(intent);
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so checks against the no_track
     * string still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers back presses and outside taps, so every way out
     * is handled.
     */
    private void showChoiceDialog(
            String text,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {

        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Without the menu item yet, only refreshPending records the request and onCreateOptionsMenu
     * replays it; with the item, the spinner shows at once.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * One Toast is reused, so fast repeated mode changes replace its text instead of queueing a
     * toast per change. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null ||
            message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler so it runs on the
     * activity's thread whichever thread calls this. A null or empty info gives only the item
     * title; otherwise the song title follows the item title after a blank line and a status block
     * lists online state, current and unique listeners, peak, maximum and bitrate. Artist, album
     * and year are emptied, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        fetchTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final ShoutcastInfo finalInfo = shoutcastInfo;
            handler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            String lineSep = System.getProperty("line.separator");
                            String shoutcast = "";
                            if (finalInfo == null ||
                                    finalInfo == ShoutcastInfo.empty()) {
                                trackInfoTitle = finalItem.title;
                            } else {
                                trackInfoTitle = (finalInfo.getSongTitle().length() > 0)
                                        ? finalItem.title + lineSep + lineSep + finalInfo.getSongTitle()
                                        : finalItem.title;
                                // A status of 0 reads as offline; any other value as online.
                                shoutcast = getString(finalInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                                shoutcast += lineSep;
                                shoutcast += getString(
                                        R.string.metadata_current_listeners,
                                        finalInfo.currentListeners,
                                        finalInfo.uniqueListeners);
                                shoutcast += lineSep;
                                shoutcast += getString(
                                        R.string.metadata_peak_listeners,
                                        finalInfo.peakListeners);
                                shoutcast += lineSep;
                                shoutcast += getString(
                                        R.string.metadata_max_listeners,
                                        finalInfo.maxListeners);
                                shoutcast += lineSep;
                                shoutcast += getString(
                                        R.string.metadata_bitrate,
                                        finalInfo.bitrate);
                            }
                            trackInfoShoutcast = shoutcast;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = finalItem.description;
                            // A newly shown info starts at the top; only a dialog restored after
                            // recreation keeps its saved scroll offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            isDifferentFromLastBad(finalItem.uri);
                        }
                    });
        }
    }

    /**
     * Makes the row current, gives the whole playlist to the service with the error count reset
     * and auto-play off, and sends the play action with TRACK_INDEX. If the service is not bound,
     * the same intent is used to bind and playerConnection refreshes the controls on connect;
     * otherwise they refresh now. Nothing is sent when the adapter has no item at that index or no
     * service is connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)
            ? adapter.getItem(index)
            : null;
        if (item != null &&
            audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.alvera.extra.TRACK_INDEX", index);
            startService(intent);

            // Look the title view up again on the next update
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /** Reconciles the cache records with the playlist once both the cache service and the playlist are known. */
    private void syncCache() {
        // The playlist arrives from onCreate or a manager broadcast and the cache service from its
        // binding; whichever comes second reaches here with both set and starts the task. A task
        // already stored blocks a new one until onStop clears it.
        if (playlist != null && audioCacheService != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * The blinker is started whenever this list's service is paused: on a Paused broadcast, after
     * a load and on connect.
     */
    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopTitleBlink() {
        // Making the label visible again keeps a stop during the hidden phase from leaving the
        // time blank. Skipped when the label was never looked up.
        if (blinker != null &&
                this.currentTimeView != null) {
            blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayerControls() {
        // The seek bar is looked up again on every call. With no service, or another list playing,
        // every control goes to the no-track state and the rows redraw. Otherwise duration,
        // position and total time come from the service, with -1 shown as 0:00, and while playing
        // progressUpdater is scheduled one second later.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null ||
            !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when it was never shown or still reads no_track, so a
            // title or error message set by a broadcast is kept.
            if (trackTitleView == null ||
                statusText == null ||
                statusText.equals(getString(R.string.no_track))) {

                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition;
            String positionText;
            currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                positionText = TimeFormatter.format(currentPosition);
            }
            else {
                seekBar.setProgress(0);
                positionText = "0:00";
            }
            setCurrentTime(positionText);

            int totalTime = audioService.getDuration();
            positionText = (totalTime != -1)
                ? TimeFormatter.format(totalTime)
                : "0:00";
            setTotalTime(positionText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // The listener is set again on every update. A user drag seeks the service only while this
        // list is the one playing, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {

                        if (fromUser &&
                                audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing
                    }
                }
        );

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only when the caller says playing
        // and this list is the service's.
        int visibility = View.VISIBLE;
        playing = (playing && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            visibility = playing
                ? View.GONE
                : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            visibility = playing
                ? View.VISIBLE
                : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK and ALL_TRACKS show their own icons in the default tint; OFF and any other
        // value show the plain repeat icon in the inactive tint.
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only changes the tint and keeps the image already set; SEQUENTIAL also resets
        // the image to the shuffle icon and uses the inactive tint.
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleImage.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //endregion

    //region Event Handlers

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself one second later while the service is playing, so the loop ends once
            // playback pauses or stops. It does nothing once the service is gone or onStop has
            // cleared the seek bar.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition;
                String positionText;
                currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    positionText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(currentPosition);
                    positionText = "0:00";
                }
                setCurrentTime(positionText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Updates the player controls from the audio service's
     * broadcasts while this activity's playlist is the one
     * being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts while another list plays are ignored, so this screen mirrors only its own
            // playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.alvera.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.alvera.extra.STATE");
                intent.getIntExtra("com.alvera.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException and an unknown
                // name IllegalArgumentException.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // A stop resets progress and clears the title to empty, unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full update, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // A pause shows play again and marks the paused state by blinking the time
                    // label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state broadcast, including states the switch
                // leaves alone.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.alvera.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.alvera.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.alvera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.alvera.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text arriving while the service is stopped and a
                // real title is on screen is replaced by empty text, matching what the Stopped
                // case set.
                if (title == null ||
                        title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Invalid status update after STOP
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.alvera.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            }
            else if ("com.alvera.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.alvera.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.alvera.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.alvera.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playIfReady;

            if ("com.alvera.Audio473787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playIfReady is computed before the field is replaced, so it compares the
                // service's list with the old playlist: the service takes the new list only if it
                // had none or held that same playlist.
                playIfReady = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio473787_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshListAdapter();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    // A loaded list is saved again at once; the expanded case below does not call
                    // this, since its EXPAND intent already asked the manager to save.
                    savePlaylistState();

                    if (playIfReady) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerControls();

                    // If this list's service is paused, the time label starts blinking to show it.
                    if (audioService != null &&
                        isCurrentPlaylistPlaying() &&
                        audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.alvera.Audio473787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is rebuilt by expansion, which also shows the
                // refresh spinner.
                expandPlaylist();
            }
            else if ("com.alvera.Audio473787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playIfReady = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio473787_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshListAdapter();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    if (playIfReady) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner is hidden even when no list came back.
                hideRefreshAction();
            }
            else if ("com.alvera.Audio473787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            }
            else if ("com.alvera.Audio473787.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.alvera.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING hides the spinner, other errors leave it as it is.
                    switch (PlaylistStatus.valueOf(stringStatus)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the checks below tolerate
            // audioService being null.
            ServiceBinder binderBridge = (ServiceBinder)binder;
            audioService = (AudioService) binderBridge.serviceReference.get();
            serviceBound = true;
            updatePlayerControls();

            if (audioService != null &&
                    isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }

            // If the service already plays a non-empty list that is the same playlist, its
            // instance replaces the local one so both share the current index and state. With no
            // list or an empty one, the local playlist is handed over. A different non-empty list
            // is left playing.
            if (playlist != null &&
                    audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play here starts whether or not the service is already playing, unlike
                // refreshListAdapter, which starts only when the service is stopped or paused on
                // another list.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binderBridge = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) binderBridge.serviceReference.get();
            cacheBound = true;
            // The active file is set first, then mergeAndDelete handles the per-screen file, then
            // the sync runs, so the sync reads records from audio_cache.dat after that call.
            String oldCacheFile = "Audio473787_cache.dat";
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(oldCacheFile);
            syncCache();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Walks the playlist on a worker thread, correcting cache records against the files on disk
     * and against the player, and on the UI thread redraws the rows when any record changed. It
     * reads the activity's fields directly, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio473787 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // With caching off, every cached flag is cleared and DOWNLOADED records fall back
                // to NONE, since cachedFileExists is consulted only when caching is on.
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean backgroundEnabled = CachePolicy.resumeQueued();

                if (activity.audioService != null) {
                    boolean currentPlaylistPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list playing, the current item is AudioItem.empty(), so no row
                    // of this playlist counts as current.
                    AudioItem currentItem = currentPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean itemIsCurrent = item.isSameAs(currentItem);
                        // Check the state of the item
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A cached flag is kept only while caching is on and the file exists.
                            // A DOWNLOADED record without the flag gets the flag when the file
                            // exists, or drops back to NONE.
                            if (cacheItem.cached) {
                                if (!(cachingEnabled &&
                                        activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED records resume downloading when background resume is on, but
                            // only for downloadable, non-live items. A PLAYING or STREAMING record
                            // for any item that is not the one now playing from this list becomes
                            // STOPPED.
                            if (backgroundEnabled &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!currentPlaylistPlaying || !itemIsCurrent)) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's record mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused, and untouched otherwise.
                        if (currentPlaylistPlaying && itemIsCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            activity.audioCacheService.setItemState(url, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service, only cached flags and DOWNLOADED records are checked;
                    // play states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (cachingEnabled &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // A cancelled task or unchanged records skip the redraw; so does a missing list view.
            if (!isCancelled() &&
                    changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

    //region Overrides

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473787_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen continues a stored request through the storage
        // step if writing is now allowed; otherwise the request is dropped. Every code is passed
        // on to the superclass afterwards.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 &&
                            pendingPosition != -1) {
                        requestStorageThenSetSound(pendingRequestType, pendingPosition);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        String title;
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play always hands the local playlist to the service first and starts at its current
            // index, 0 without a playlist, so a selection moved by previous or next while idle is
            // what plays.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.alvera.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.alvera.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                title = getEventName();
                title = getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // With this list playing, the service moves to the previous track; otherwise only the
            // local selection moves and the rows redraw, so a later play starts from there. The
            // next button below works the same way.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                applyShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast,
            // starting from the stored mode.
            switch (getCurrentRepeatMode()) {
                case OFF:
                    applyRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio473787_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; unlike the other views it is used without a null
        // check, here and in several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = StationNames.getNameResId(this);
        }

        // Restore state
        boolean fetchingDescription = false;
        // Restored fields let an open info dialog or a pending fetch survive recreation; a
        // restored pending item marks the fetch as running, which makes the playlist load below
        // use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                fetchingDescription = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Checking for any arguments, like a track
        // number to play, left by an intent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                intent.getIntExtra(
                    "AutoPlayTrack",
                    -1);
            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable track list is loaded through the manager, accepting
        // a saved file up to a day old, or with a maximum age of 0 while a dialog or fetch is
        // being restored. A fixed list is built here from the arrays with the stored modes and
        // shown at once.
        if (!Audio473787_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                        this,
                        R.array.Audio473787_track_types,
                        R.array.Audio473787_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                long millisecs =
                    (!showingTrackInfo &&
                     !fetchingDescription)
                        ? DAY_MILLISECONDS
                        : 0;
                requestPlaylistLoad(millisecs);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_FOLDER;
                expander = expander.addTracks(
                        this,
                        R.array.Audio473787_track_files,
                        R.array.Audio473787_track_titles,
                        R.array.Audio473787_track_descriptions,
                        R.array.Audio473787_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getCurrentShuffleMode();
                expander.repeatMode = getCurrentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshListAdapter();
            }
        }
        else {
            // While the manager is busy, expandability is worked out only on a fresh start, since
            // a restored bundle already carries it.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio473787_track_types,
                            R.array.Audio473787_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A playlist that the manager already holds is shown until its work reports.
            if (Audio473787_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio473787_PlaylistManager.getCurrentPlaylist();
                refreshListAdapter();
            }
            boolean expanding = Audio473787_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the theme's own text color; onToolbarSwatchReady may repaint with a swatch
        // color later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so onPrepareDialog and
                            // the next onCreate treat the dialog as closed.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                return dialog;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog so the next showDialog
                // prepares it afresh; with no fetch running the dialog simply closes.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (fetchTask != null) {
                                    fetchTask.cancel(true);
                                    fetchTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist row index set in onItemContextMenu; -1 means the item carries
        // no row.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        int menuGroupId = menuItem.getGroupId();
        switch (menuGroupId) {
            // Each of the three sound groups takes the write-settings route first when writing is
            // not yet allowed, otherwise goes straight to the storage step; a disabled type is
            // ignored.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(
                            REQUEST_READ_EXTERNAL_STORAGE_SET_RINGTONE,
                            position);
                    }
                    else {
                        requestWriteSettingsThenSetSound(
                            REQUEST_READ_EXTERNAL_STORAGE_SET_RINGTONE,
                            position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(
                            REQUEST_READ_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND,
                            position);
                    }
                    else {
                        requestWriteSettingsThenSetSound(
                            REQUEST_READ_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND,
                            position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(
                            REQUEST_READ_EXTERNAL_STORAGE_SET_ALARM_SOUND,
                            position);
                    }
                    else {
                        requestWriteSettingsThenSetSound(
                            REQUEST_READ_EXTERNAL_STORAGE_SET_ALARM_SOUND,
                            position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                // A row without an item shows an error toast; otherwise its description is shared
                // as plain text, with the station name used when the description is empty.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int messageResId;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item == null) {
                            messageResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG)
                                .show();
                        }
                        else {
                            String trackDescription = describeTrack(item);
                            if (trackDescription.length() == 0) {
                                String announcement = StationNames.getName(
                                    this,
                                    appNameId);
                                trackDescription =
                                    getString(
                                        R.string.listening_to,
                                        announcement);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    trackDescription);
                        }
                    } else {
                        messageResId = R.string.error_no_playlist;
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null &&
                            item.isDownloadable() &&
                            !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes. With flags
                        // 0, an existing PendingIntent with a matching intent and code would be
                        // returned with its old extras, so a new index or title would be lost.
                        int requestCode = RequestCodes.next();
                        // The play intent carries the row, the playlist id, the manager prefix,
                        // the title when present and a PendingIntent that loads PLAYLIST_FILENAME;
                        // all of it travels inside the PendingIntent given to the cache service
                        // for when the download completes.
                        String title = item.title;
                        Intent playIntent = new Intent(
                                "com.alvera.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.alvera.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.alvera.extra.PLAYER_TYPE",
                                0);
                        playIntent.putExtra(
                                "com.alvera.extra.PLAYLIST_ID",
                                playlist.id);
                        playIntent.putExtra(
                                "com.alvera.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio473787_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.alvera.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio473787_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra(
                                "com.alvera.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);
                        if (playPendingIntent != null) {
                            // A bound cache service starts the download directly; unbound, the
                            // DOWNLOAD action is sent with AUTOPLAY and the same pending play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        item.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            }
                            else {
                                intent = new Intent(
                                        "com.alvera.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.alvera.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra(
                                        "com.alvera.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.alvera.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null &&
                            item.isDownloadable() &&
                            !item.type.isLiveStream()) {
                        // A plain download uses the DOWNLOAD action with AUTOPLAY false when the
                        // cache service is unbound, and the bound service's download otherwise;
                        // live and non-downloadable items are skipped.
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.alvera.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.alvera.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra(
                                    "com.alvera.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Both play groups start the row the same way as a tap on it.
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
            case CONTEXT_MENU_GROUP_PLAY_TRACK_PLUS:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                // Pause and stop act only when the chosen row is the current row of the list the
                // service is playing; any other row is ignored.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_GROUP_RESET_POSITION:
                // Resetting the playing row also seeks the player to 0 and zeroes its stored
                // progress; any other row only has its stored progress zeroed, which needs the
                // bound cache service. Rows redraw only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updateUi = false;
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsCurrent && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updateUi = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                // Deletion goes through the bound cache service or, when unbound, through the
                // DELETE action.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            intent = new Intent(
                                "com.alvera.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.alvera.extra.FROM_URI",
                                item.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass; every handled group returns true even when its
            // checks let nothing happen.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Binds the audio and cache services and registers the four local receivers once each. onStop
     * undoes both.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read on every start, so a preference changed elsewhere applies when
        // the screen comes back.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while the first connection is still pending.
        if (!serviceBound &&
            !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                "com.alvera.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra(
                "com.alvera.extra.PLAYER_TYPE",
                0);
            bindService(
                intent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain intent; its connection sets the active file and
        // starts the first sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls all four, so a start never registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvera.broadcast.STATE_CHANGED");
            filter.addAction("com.alvera.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alvera.broadcast.POSITION_CHANGED");
            filter.addAction("com.alvera.broadcast.TRACK_CHANGED");
            filter.addAction("com.alvera.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvera.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alvera.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.newBroadcastFilter());
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvera.Audio473787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alvera.Audio473787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alvera.Audio473787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alvera.Audio473787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alvera.Audio473787.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls right away, usually in the no-track state; they are drawn again when
        // the service connects.
        updatePlayerControls();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                int shuffleItemId =
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleMenu.findItem(shuffleItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(repeatItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        // The row comes from pendingPosition, stored before the request. A denial or an empty
        // result array does nothing but the reset at the end.
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_READ_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_READ_EXTERNAL_STORAGE_SET_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including those handed to the superclass.
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background with an expandable list, the manager's last status decides:
        // EXPANDED expands again, SAVED reloads with a one-day limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio473787_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DAY_MILLISECONDS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch waits, so onCreate marks a fetch as running
        // only when one was.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // offset is saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info view from the trackInfo fields each time the dialog is shown. An optional
        // section with no text is hidden together with its heading and divider.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo &&
                    trackInfoView != null) {
                TextView textView;
                View viewHeading;
                View viewLine;

                // Title is required
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                        trackInfoTitle != null &&
                            trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                }

                // Item artist is optional, so we must show/hide
                // the label and the view.
                viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album is optional, too
                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year is optional, too
                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description is optional, too
                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out, restoring
                            // trackInfoScrollY, which is 0 for a new dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts whenever the progress dialog is prepared, which covers both a fresh
            // request and the dialog shown again after recreation.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch Shoutcast info unless their uri matches lastBadHtml; other
                // items read track info, assets from the app's asset folder and everything else
                // from its uri.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        FetchDescriptionTask shoutcastTask = new FetchDescriptionTask(new Audio473787_DescriptionListener(this, item));
                        fetchTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoCallback receiver = new Audio473787_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        fetchTask = assetTask;
                        try {
                            String uri = item.uri;
                            // For playlists built here, the folder is PLAYLIST_FOLDER, so an item
                            // uri "a.mp3" opens as "Audio473787/playlist_5/a.mp3". An empty or
                            // null folder, or a playlist still loading after a recreation, leaves the uri as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null &&
                                !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri)});
                        }
                        catch (IOException ioe) {
                            // An asset that cannot be opened ends the fetch; closing the dialog
                            // and the error toast are posted so they run after this preparation
                            // finishes.
                            ioe.printStackTrace();
                            fetchTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask remoteTask = new FileInfoTask(receiver);
                        fetchTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null) {
                // With no pending item there is nothing to fetch, so the dialog is removed after
                // preparation finishes.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on every stop, except while the manager reports itself busy.
        if (playlistExpandable) {
            if (!Audio473787_PlaylistManager.isBusy(this)) {
                savePlaylistState();
            }
        }

        // Cancelling and clearing the task lets the next start run a fresh sync.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding also covers a bind still in progress, so it is undone as well.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinking stops with the screen; the next connection to the service starts it again.
        stopTitleBlink();
        // The views are forgotten so the next update looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Dropping the spinner also clears refreshPending, so it does not reappear when the menu
        // is rebuilt.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A real swatch color paints the controls bar; the text color is always reapplied to the
        // tints, with -1 meaning the toolbar theme's own text color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInMenu the share item is pinned to the action bar with its icon; otherwise it
        // is removed.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a spinner asked for before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        String title;
        String innerText;
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // No jump takes place; the item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            // Shuffle items always report unhandled, so the superclass sees them too; repeat items
            // do so only without a playlist, in which case the mode stays unchanged.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            // Refresh saves the scroll row, then rebuilds the list by expansion, which shows the
            // spinner until the manager replies.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                title = getEventName();
                title = getActivityTitleForAnalytics();
                break;

            case R.id.share:
                innerText = "";
                // The service's track wins when it has one, with the no-track placeholder skipped.
                // Otherwise the playlist's current item is described. Empty text falls back to the
                // station name from appNameId.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        innerText =
                            getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (innerText.length() > 0) {
                            innerText += " ";
                        }
                        innerText += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    innerText = describeTrack(
                        playlist.getCurrentItem());
                }
                if (innerText.length() == 0) {
                    String announcement = StationNames.getName(this, appNameId);
                    innerText = getString(R.string.listening_to, announcement);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    innerText);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }
        // The superclass is asked only for items not marked handled.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and playlist state each time the screen leaves the foreground, so
        // onCreate and refreshListAdapter can restore it.
        saveListPosition();
        configRetained = false;
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        // Only offer actions for an existing item.
        if (playlist != null &&
                playlist.isValidIndex(index)) {
            // A valid row whose item is null still offers the sound and share entries, under a
            // generic header and without track info.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        CONTEXT_MENU_GROUP_TRACK_INFO,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Each entry's item id is the row index, which onContextItemSelected reads back as the
            // position. The ringtone entry also needs phone service.
            if (ringtoneEnabled &&
                    hasPhoneService()) {
                menu.add(
                        CONTEXT_MENU_GROUP_RINGTONE,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        CONTEXT_MENU_GROUP_ALARM_SOUND,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        CONTEXT_MENU_GROUP_SHARE,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other row starts playing through playTrackAt.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        String title = getEventName();
        title = getActivityTitleForAnalytics();
    }

    //endregion
}
