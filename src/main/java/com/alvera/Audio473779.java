/*
 * Runs a playlist screen for audio tracks: a RecyclerView of rows plus play, pause, previous,
 * next, shuffle and repeat controls, a seek bar and time labels. onStart binds AudioService for
 * playback and AudioCacheService for downloads and registers local broadcast receivers; onStop
 * saves, unbinds and unregisters them, so service references are reliable only between those
 * calls. The playlist is built from resource arrays in onCreate or obtained through
 * Audio473779_PlaylistManager, whose load, expand and save results come back as broadcasts to
 * PlaylistManagerReceiver. Row context menus fetch track info in background tasks, set system
 * sounds after permission prompts, share, and manage cached downloads, while CacheSyncTask
 * reconciles cache records with the playlist.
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

public class Audio473779 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {

    private static boolean firstRun = true;

    // store parent chain in class variable to avoid repeated lookup
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Maximum age passed to the playlist manager's load request from onCreate and onRestart; the
     * manager is handed 0 instead when track info is being restored.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000;                                    // 1 day in ms
    /**
     * Sentinel for stationId until onCreate resolves a station name resource through StationNames;
     * the share actions use that id when no track text is available.
     */
    private static final int STATION_NONE = -1;

    /**
     * Active record file for the cache service, set as soon as the cache connection opens; records
     * from the per-activity file name are merged into it and that file is then deleted.
     */
    private static final String sCacheFilename = "audio_cache.dat";

    /**
     * Intent extra read in onCreate holding a row index to start playing once both the playlist
     * and the playback service are available; -1 means no autoplay.
     */
    protected static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    protected static final String KEY_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys of the Bundle written in onSaveInstanceState and read back in onCreate;
     * KEY_GETTING_TRACK_INFO holds the AudioItem whose info fetch was in flight when the activity
     * was torn down.
     */
    protected static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    protected static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    protected static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    protected static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    protected static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    protected static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    protected static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    protected static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    protected static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    protected static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    protected static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    protected static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * These request codes serve both as the type argument of trySetSound and as permission request
     * codes, so onRequestPermissionsResult can map them back to the matching RINGTONE_* value.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult checks it and retries the pending sound request.
     */
    private static final int REQUEST_SYSTEM_SETTINGS_PERMISSION = 50;
    /**
     * Ids for the managed dialogs: the info dialog shown by showTrackInfo, and the progress dialog
     * whose onPrepareDialog starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Sound types sent to SetRingtoneService and named by getSoundTypeName; they differ from the
     * request codes, since the alarm is 4 here but 3 as a request code.
     */
    static final int RINGTONE_PHONE = 1;
    static final int RINGTONE_NOTIFICATION = 2;
    static final int RINGTONE_ALARM = 4;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, saved under KEY_STATUS_TEXT; several paths compare it
     * with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running or finished cache reconciliation; it is cleared only in onStop, so syncCache starts
     * at most one task between onStop calls.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, read in onSaveInstanceState and reapplied by the post in
     * onPrepareDialog once the layout exists.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, filled by fillTrackInfo or the track info callback and saved
     * across recreation so a reopened dialog shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info fetch is in progress; while it is non-null, onSaveInstanceState records it
     * so onCreate treats the fetch as something to restore.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch for the progress dialog, cancelled with interruption when that dialog is
     * cancelled or the activity is destroyed.
     */
    FetchTask trackInfoTask;
    /**
     * A stream URI equal to this value skips the status-page fetch and shows empty stream info;
     * volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expansion by the playlist manager; it gates the load in
     * onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh spinner depends on these three: startRefreshAnimation sets refreshPending when
     * the menu does not exist yet, and onCreateOptionsMenu replays it only if refreshNeeded kept
     * the refresh item.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean refreshNeeded;
    // for saving in instance state
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int stationId = STATION_NONE;
    /**
     * Sound request held across permission prompts and the settings screen, one of the
     * REQUEST_STORAGE_PERMISSION_* codes and a row index; -1 in both means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingSoundIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyColors, which onCreate calls, before the indicators are
     * first tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set once the connection reports; bindRequested stops a second bindService
     * while the first is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both the context menu entry in onItemContextMenu and the matching action in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posts run on the thread that created it; showTrackInfo and the
     * fetch error path use it to do dialog work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from KEY_AUTOPLAY_TRACK; whichever of refreshList or the connection callback sees
     * both playlist and service first consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback connection: it keeps the service reference, refreshes the controls, and reconciles
     * the playlist, adopting the service's object when it is the same list so both share one
     * current index and state.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries a reference to the service object itself, which is only usable
            // because the service runs in this process.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // keep the busy indicator in sync with player
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // sync the service playlist and index with ours
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means later index changes made here, such as
                    // in playTrack, act on the list the service is playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives ours, with the error
                    // count reset and autoplay off so nothing starts by itself.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An autoplay request takes precedence over the refresh request, and either one
                // clears the refresh flag so a later refreshList does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
            // Indicators are redrawn here because currentShuffleMode and currentRepeatMode may now
            // fall back on the service's modes.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Cache connection: the order is set the active file, fold in the old per-activity
        // records, then reconcile, so syncCache sees the merged records.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setActiveFile(sCacheFilename);
            audioCacheService.mergeAndDelete("Audio473779_cache.dat");
            // syncCache does nothing until the playlist is known; refreshList calls it again when
            // the playlist arrives later.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // toggles the current time display while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so with the BlinkController repeating, the current time
            // flashes on and off; stopBlinking leaves it visible.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself only while the service reports playing, so the loop ends on pause
            // or stop; updatePlaybackUi posts it again when playback resumes.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, and the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio473779.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text from title, album, artist and year. With title "Song", no album,
     * artist "Band" and year "1999" the result is "Song (Band, 1999)"; with only an album "LP" it
     * is "Song (LP)". A shareable URI follows after a space; with no title the URI alone is used.
     * The result is always formatted through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audio) {
        String nowPlaying = "";
        if (audio != null) {
            String track = audio.title;
            if (track != null && track.length() > 0) {
                String album = audio.album;
                String artist = audio.artist;
                String year = audio.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String tempText = track + " (";
                    if (hasAlbum) {
                        tempText += album;
                        if (hasArtist) {
                            tempText += ", " + artist;
                        }
                        if (hasYear) {
                            tempText += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            tempText += year;
                        }
                    } else {
                        tempText += artist;
                        if (hasYear) {
                            tempText += ", " + year;
                        }
                    }
                    track = tempText + ")";
                }
                // When the item has a shareable URI it is appended, separated by a space only if
                // the track text is not empty.
                nowPlaying = audio.hasShareableUri() ? (track.length() > 0 ? track + " " : track) + audio.uri : track;
            } else {
                String url = audio.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audio.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Takes a REQUEST_STORAGE_PERMISSION_* code as type. Without storage permission it either
     * shows a rationale dialog or requests the permission directly with type as request code, and
     * onRequestPermissionsResult finishes the job; with permission it maps the code to a
     * RINGTONE_* value and calls setAsSound.
     */
    private void trySetSound(int type, int itemIndex) {
        this.pendingSoundType = type;
        this.pendingSoundIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale path returns at once; only the positive button requests the
                // permission, and any other button or a cancel clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission request code is the pending type, so the
                                        // result returns to the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio473779.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        return;
                                    default:
                                        pendingSoundType = -1;
                                        pendingSoundIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        switch (type) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                setAsSound(itemIndex, RINGTONE_PHONE);
                break;
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                setAsSound(itemIndex, RINGTONE_NOTIFICATION);
                break;
            case REQUEST_STORAGE_PERMISSION_ALARM:
                setAsSound(itemIndex, RINGTONE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the direct path only; the prompt paths above keep the pending values for
        // the permission or settings callbacks.
        this.pendingSoundType = -1;
        this.pendingSoundIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if younger than maxAge;
     * the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.alvera.Audio473779.PlaylistManager.action.LOAD", null, this,
                Audio473779_PlaylistManager.class);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME", "Audio473779_playlist.json");
        intent.putExtra("com.alvera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog texts for a live stream. With real stream info the title gets the current
     * song after a blank line, and the stream text lists five lines: online status, current and
     * unique listeners, peak, maximum and bitrate. Without it the title is the item's own and the
     * stream text is empty.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        // ShoutcastInfo.empty() is compared by reference, so only that exact object counts as no
        // info.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are emptied so onPrepareDialog hides those sections for streams.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the task and the in-flight item before posting, so a save in between no longer
     * records a pending fetch; the posted work removes the progress dialog and shows the info
     * dialog from the top.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(trackInfoItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive color and SHUFFLE tints the current
     * icon active; any other mode falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Our list is shuffled when the mode becomes SHUFFLE. The service's list is shuffled too,
     * unless it is the very same object as ours; with no playlist of ours, it is
     * always shuffled. The mode is saved under PLAYLIST_MODE with commit, which writes before
     * returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        // The service's list is read here, after ours has been shuffled, so the equals test below
        // compares against the updated list.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.equals(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The shared preference file keeps the mode for currentShuffleMode, which reads it before
        // any playlist or service mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first and then on our playlist, so both agree even when they
     * are different objects, then saves it as REPEAT_MODE for currentRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which must switch on the button id; dismissing with
     * back or outside calls only cancelListener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing our own playlist; buttons are looked
     * up lazily so this works before and after onStop clears references.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean usePauseIcon = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePauseIcon) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePauseIcon) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Static and given the activity so CacheSyncTask can call it from its background thread; true
     * only when the cache service is bound, the name is not empty and the file at the service's
     * path exists.
     */
    private static boolean isCachedFile(Audio473779 activity, String name) {
        return activity.audioCacheService != null && name != null && name.length() > 0
                && new File(activity.audioCacheService.getItemPath(name)).exists();
    }

    /**
     * A null URL counts as bad, so a stream without a URI never starts a status-page fetch.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks for consent; OK opens the system screen for this
     * package's write-settings permission, and onActivityResult resumes through trySetSound when
     * the permission was granted.
     */
    private void requestWriteSettings(int type, int index) {
        pendingSoundType = type;
        pendingSoundIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.alvera"));
                                startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_PERMISSION);
                                return;
                            default:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                    }
                });
    }

    // hands the newly loaded playlist to the service, keeping the current track where possible
    private void mergeIntoService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a list equal to ours, which the receivers have
                // just set to the new one, the index search is skipped and only the player state
                // is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A track missing from the new list gives -1, which fails the validity test,
                    // so the new list keeps its own index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // errorCount is reset every time a playlist is handed to the service, as in the other
            // setPlaylist calls in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A paletteColor of -1 means no swatch color: the active color then comes from the primary
     * text color of the toolbar theme, and keeps its previous value when no such theme is set. The
     * inactive color is derived from the active one in that theme context, or equals it without a
     * theme.
     */
    private void applyColors(int paletteColor) {
        if (paletteColor == -1) {
            int controlsTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (controlsTheme != 0) {
                paletteColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, controlsTheme));
                activeColor = paletteColor;
            }
        } else {
            activeColor = paletteColor;
        }
        inactiveColor = activeColor;
        int controlsTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (controlsTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, controlsTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * phone capability for ringtones; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RINGTONE_* type.
     */
    private void setAsSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audio = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RINGTONE_PHONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                            "com.alvera.SetRingtoneService.AUDIO_ITEM", audio);
                    setRingtoneIntent.putExtra(
                            "com.alvera.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra(
                            "com.alvera.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Our current index moves even when playback cannot start, so the list highlights the chosen
     * row. Playback requires an adapter row at that index and a service; the service gets our
     * playlist and a play action carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            // have player service start itself on the new track
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.alvera.extra.TRACK_INDEX", index);
            startService(service);
            // Clearing the view reference makes updatePlaybackUi treat the title as unset and
            // fetch the service's now-playing text again.
            trackTitleView = null;
            // Without a bound service the UI refresh waits for onServiceConnected, which binding
            // triggers.
            if (!serviceBound) {
                bindRequested = true;
                bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns "audio_event"; the lowercase is applied to the constant at run time.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes a RINGTONE_* value, not a request code; any value other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RINGTONE_ALARM) {
            switch (type) {
                case RINGTONE_PHONE:
                    resId = R.string.ringtone;
                    break;
                case RINGTONE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the view is missing, so the text survives into the saved
     * state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The manager receives an empty playlist with the current modes and owner through
     * setCurrentPlaylist before the service starts. The intent carries the resource ids of the
     * same four track arrays that onCreate passes to addTracks. Load, save and expand all use the
     * same file name, so they work on one saved playlist. The spinner starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.alvera.Audio473779.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio473779_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio473779/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio473779_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.alvera.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio473779_track_files);
        expand.putExtra("com.alvera.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio473779_track_titles);
        expand.putExtra("com.alvera.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio473779_track_descriptions);
        expand.putExtra("com.alvera.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio473779_track_types);
        expand.putExtra("com.alvera.PlaylistManager.extra.FILENAME", "Audio473779_playlist.json");
        expand.putExtra("com.alvera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshAnimation();
    }

    /**
     * Puts our playlist in the adapter, creating the adapter on first use with this activity as
     * click and context menu listener, restores the scroll position and reconciles the cache. With
     * both playlist and service present it then consumes an autoplay index or the refresh request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // fill the list with our playlist before trying to get service playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio473779));
        } else {
            AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        syncCache();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !isSamePlaylist), since && binds
                // tighter than ||. Playback starts only while the service is stopped, or while it
                // is paused on another playlist, so current playback is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay index is consumed even when playback was not started, so it is
                // tried at most once.
                autoPlayTrack = -1;
            } else {
                if (!needsPlaylistRefresh) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            needsPlaylistRefresh = false;
        }
    }

    /**
     * A preference file shared under a fixed name, holding shuffle and repeat modes; list position
     * uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.alvera.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value wins when preferences exist, since savedRepeatMode falls back to OFF for a
     * missing key; the playlist, service and OFF fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as currentRepeatMode: stored value, our playlist, the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus our playlist's player state and
     * current index; commit writes before returning, which matters in onPause.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Looks up the seek bar lazily because onStop clears the reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The check used across this class to tell whether the service works on our list; broadcasts
     * and controls about another list are ignored or handled locally.
     */
    protected boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so it is treated as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // utility routine to detect player type
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    // utility routine to detect storage availability
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner as the refresh item's action view; before the options menu exists it
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * Looks up the seek bar each call. While the service plays our list it sets range, position,
     * times and the title, arms progressUpdater during playback and installs the seek listener;
     * otherwise it disables the bar, zeroes the times, shows no_track, stops blinking and redraws
     * the rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when the title is unset or shows
                    // no_track, so an error message or cleared title set by a broadcast stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on our own playlist; the time label
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPause(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn because their state depends on whether the service plays this
            // playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The static setCurrentPlaylist hands the object to the manager before the SAVE action starts,
     * since the intent only carries the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.alvera.Audio473779.PlaylistManager.action.SAVE", null, this,
                Audio473779_PlaylistManager.class);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME", "Audio473779_playlist.json");
        Audio473779_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Reconciles the cache records with the playlist once both the cache service and the playlist are known. */
    private void syncCache() {
        // Needs both the playlist and the cache service, which can arrive in either order, so the
        // connection callback and refreshList both call this.
        if (playlist != null && audioCacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices mean no row and are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid row; the group id selects the action and the item id carries
     * the row index, which onContextItemSelected uses as the playlist index.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone capability, matching the check in setAsSound.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473779_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // return parent class name for Up action to search with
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system screen: with the permission granted and a request pending, it
        // continues to the storage permission check; otherwise the request is dropped.
        if (requestCode == REQUEST_SYSTEM_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingSoundIndex != -1) {
                    trySetSound(pendingSoundType, pendingSoundIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // be sure service is set up correctly
                    audioService.setPlaylist(playlist);
                    // reset flag to pause on STATE_STOPPED
                    audioService.errorCount = 0;

                    Intent service = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    service.putExtra("com.alvera.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.alvera.extra.PLAYER_TYPE", 0);
                    startService(service);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service is not on our list, previous and next only move our playlist's
                // current index and redraw the rows; no playback starts.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the group id of the chosen entry and uses the item id as the playlist row; id
     * -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The info fetch itself starts in onPrepareDialog, which reads the item stored here.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audio = playlist.getItem(itemId);
                if (audio != null) {
                    trackInfoItem = audio;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Setting a sound first needs the write-settings permission; trySetSound then
                // handles storage permission, so up to two prompts may precede the actual change.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        trySetSound(REQUEST_STORAGE_PERMISSION_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        trySetSound(REQUEST_STORAGE_PERMISSION_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        trySetSound(REQUEST_STORAGE_PERMISSION_ALARM, itemId);
                    } else {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_ALARM, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(itemId);
                        if (audio != null) {
                            String nowPlaying = buildNowPlayingText(audio);
                            String text = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                                    : nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download then play: a PendingIntent for AudioService's play action is built with the
            // row, playlist id, manager prefix, optional title, and a nested PendingIntent that
            // reloads the playlist file. Fresh request codes from RequestCodes.next keep these
            // PendingIntents apart, since intents that differ only in extras would otherwise match
            // an existing one.
            case 11:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(itemId);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audio.title;
                        Intent playIntent = new Intent("com.alvera.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.alvera.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.alvera.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.alvera.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.alvera.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio473779_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.alvera.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio473779_PlaylistManager.createLoadIntent(this,
                                "Audio473779_playlist.json");
                        playIntent.putExtra("com.alvera.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // DOWNLOAD action is started with the same URI and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audio.uri, false, true, service);
                            } else {
                                Intent download = new Intent("com.alvera.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.alvera.extra.FROM_URI", audio.uri);
                                download.putExtra("com.alvera.extra.AUTOPLAY", true);
                                download.putExtra("com.alvera.extra.AUTOPLAY_INTENT", service);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download without playing; live streams and items not downloadable are skipped.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(itemId);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent download = new Intent("com.alvera.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.alvera.extra.FROM_URI", audio.uri);
                            download.putExtra("com.alvera.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            audioCacheService.download(audio.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audio = playlist.getItem(itemId);
                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // For the service's current track the player rewinds and the stored progress
                // resets; for any other row only the stored progress resets, and only with a bound
                // cache service.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, directly when the cache service is bound or through its
                // DELETE action otherwise.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(itemId);
                    if (audio != null) {
                        if (audioCacheService == null) {
                            Intent delete = new Intent("com.alvera.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.alvera.extra.FROM_URI", audio.uri);
                            startService(delete);
                        } else {
                            audioCacheService.deleteItem(audio.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist: through the
     * manager when the tracks need expanding, or built straight from the four track arrays
     * otherwise. While the manager is busy, its current playlist is shown and the spinner resumes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio473779_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout; if inflation
            // yields nothing the stub is hidden.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list uses a fixed size and a vertical LinearLayoutManager, which saveListPosition
        // and restoreListPosition read and scroll.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == STATION_NONE) {
            stationId = StationNames.getNameResId(this);
        }

        // restore state after tilt
        boolean restoringTrackInfo;
        // restoringTrackInfo ends up true when the info dialog was showing or a fetch was in flight.
        // Only in those cases is the playlist load below requested with a max age of 0 instead of
        // a day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A non-null item means a fetch was in progress, which also counts as restoring track
            // info.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner and refresh item state come back so onCreateOptionsMenu can rebuild
            // them.
            refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so no autoplay.
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        // Refresh-driven playback is off at creation; only autoplay can start a track from this
        // path.
        needsPlaylistRefresh = false;
        // While the manager is idle it is safe to start a new load or to build the playlist here;
        // while it is busy its broadcast will deliver the result.
        if (!Audio473779_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio473779_track_types,
                    R.array.Audio473779_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // triggers a background load/expand sequence via broadcast receiver
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the track files,
                // titles, descriptions and types with the current modes and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio473779/playlist_1";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio473779_track_files,
                        R.array.Audio473779_track_titles,
                        R.array.Audio473779_track_descriptions,
                        R.array.Audio473779_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the expandable flags came from the Bundle; only a fresh start
            // computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio473779_track_types, R.array.Audio473779_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A playlist that the manager already holds is shown until its work reports.
            if (Audio473779_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio473779_PlaylistManager.getCurrentPlaylist();
                refreshList();
            }
            if (Audio473779_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch color yet; onToolbarSwatchReady applies the real colors later.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its texts and scroll view.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // reopening the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling aborts the fetch with interruption, drops the item so
                        // recreation will not retry, and removes the dialog so the next show
                        // creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing shown, the share item is forced into the toolbar with its icon; otherwise
        // it is removed.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when an expandable playlist was found; a spinner requested
        // before the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a late result from posting dialogs to a destroyed activity; the
        // service reference is also dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first because expansion ends in refreshList, which
                // restores it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries act only with a playlist; without one the base class handles
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share text prefers the service's now-playing text plus a shareable URI;
                // otherwise the current row of our list; otherwise the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                        : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saved on pause so restoreListPosition finds the latest scroll position when the list is
     * refilled.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Info dialog: fills each section from the saved texts, hiding heading, divider and text when
     * a value is empty. Progress dialog: starts the fetch for trackInfoItem, or removes itself
     * when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textview != null) {
                // An empty title falls back to the track_has_no_title string rather than a blank
                // line.
                textview.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            textview = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // fillTrackInfo sets artist, album and year to "" for stream info; the tags of an
            // asset or file fill them through Audio473779_TrackInfoCallback.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackArtist);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            textview = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackAlbum);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            textview = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackYear);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackShoutcast);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            textview = (TextView) trackInfoView.findViewById(R.id.description_text);

            // Only the description section restores the scroll offset, since it is the part long
            // enough to scroll.
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackDescription);
                    textview.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // restore the saved scroll position once laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // onPrepareDialog runs on every showDialog for this id, so the fetch for trackInfoItem
            // starts here, once per show. A stream gets its status page fetched, an asset is read
            // through its file descriptor, and anything else goes through FileInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams go to FetchDescriptionTask unless the URI is the last bad page, in
                // which case empty stream info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadHtml(item.uri)) {
                        trackInfoItem = item;
                        FetchDescriptionTask task = new FetchDescriptionTask(new Audio473779_DescriptionListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback listener = new Audio473779_TrackInfoCallback(this, item);
                // Assets are opened by path, prefixed with the playlist folder when one is set; an
                // IOException shows the dialog without tags through a posted runnable.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        // A playlist still loading after a recreation gives no folder.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio473779_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog removes itself on the next pass of the
            // handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The storage prompt's request code is the pending sound type; on a grant the pending row is
     * set as the matching sound. Pending values are cleared on every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundIndex, RINGTONE_PHONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundIndex, RINGTONE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundIndex, RINGTONE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    /**
     * When coming back to a stopped screen, an expanded status expands the playlist again and a
     * saved status reloads it with the normal age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio473779_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the base class's object unchanged; the flag records that a configuration change is
     * retaining the instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Recorded only while a fetch is in flight; onCreate uses its presence to restore the
        // fetch.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read only while the dialog shows and its view exists; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four receivers, each only once thanks to null checks,
     * then refreshes the controls; onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // initialize service connection
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Start and bind to AudioService
            Intent startIntent = new Intent("com.alvera.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.alvera.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache binding is repeated on each start because onStop always unbinds it.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alvera.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alvera.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alvera.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alvera.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alvera.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            // The cache service supplies its own broadcast filter.
            broadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.newBroadcastFilter());
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alvera.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.alvera.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // set up broadcast handler for playlist management
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.alvera.Audio473779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alvera.Audio473779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alvera.Audio473779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alvera.Audio473779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alvera.Audio473779.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes with whatever service state is known now; onServiceConnected refreshes again
        // once the binding completes.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops cache
     * reconciliation, unbinds, unregisters every receiver and drops view references that
     * updatePlaybackUi looks up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio473779_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinding releases this binding only, or one still pending. A service started with startService by the
            // play actions keeps running after it.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinking stops with the screen; the next connection to the service starts it again.
        stopBlinking();
        // Clearing these forces fresh lookups on the next start, as the views may have been
        // recreated.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A title color of -1 means the swatch has none and the controls keep their background; the
     * body color still goes to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyTextColor) {
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    // base class defines its own setContentView()
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces ours, keeps the
     * current modes, is merged into the service and refreshes the list; a not-loaded result starts
     * expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvera.Audio473779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before our playlist is replaced, so the test compares the service's
                // list with the old playlist; only then does the service take the new one as well.
                boolean syncServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap because their fallback reads our old playlist.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist savedPlaylist = Audio473779_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoService(playlist);
                    refreshList();
                    updateIndicators();
                    // save the open-time list
                    savePlaylist();
                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    // keep the busy indicator in sync with player
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.alvera.Audio473779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.alvera.Audio473779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // No save follows an expansion because the expand request asked the manager to
                // save afterwards.
                Playlist expandedPlaylist = Audio473779_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoService(playlist);
                    refreshList();
                    updateIndicators();
                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
                return;
            }
            if (!"com.alvera.Audio473779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alvera.Audio473779.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.alvera.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING ends
                    // the spinner.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's state in the controls while it plays our playlist: state changes drive
     * play and pause icons, blinking and titles; position and now-playing broadcasts update the
     * bar and title; errors show as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // stray broadcast, focus is on another playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.alvera.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.alvera.extra.STATE");
                intent.getIntExtra("com.alvera.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateString)) {
                    // The pause icon appears while preparing, before playback begins, and the
                    // position resets to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPause(false);
                        stopBlinking();
                        // A real title is cleared on stop; the no_track placeholder is kept.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // The full refresh also posts progressUpdater again, which stopped
                        // rescheduling itself during the pause.
                        updatePlaybackUi();
                        updatePlayPause(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPause(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change since each row reflects whether it is
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.alvera.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.alvera.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.alvera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlaying = intent.getStringExtra("com.alvera.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text is blanked while the service is
                // stopped and a real title is shown, matching the Stopped case above.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.alvera.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.alvera.broadcast.ERROR".equals(intentAction)) {
                String errorMsg = intent.getStringExtra("com.alvera.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Runs off the main thread and reads the activity's playlist and services directly; results
     * are flagged so onPostExecute redraws rows only when a record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio473779 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean cacheWasUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepCache decides whether downloaded files stay pinned, and resumeQueued whether
                // queued downloads restart.
                boolean keepCache = CachePolicy.isCachingEnabled();
                boolean resumeQueued = CachePolicy.resumeQueued();
                if (activity.audioService != null) {
                    boolean isSameTrackList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // serviceTrack is AudioItem.empty() when the service plays another list;
                    // isAudioServiceTrack is only used together with isSameTrackList below.
                    AudioItem serviceTrack = isSameTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        boolean isAudioServiceTrack = audioItem.isSameAs(serviceTrack);
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
                            // A pinned item stays pinned only if caching is on and its file still
                            // exists. An unpinned DOWNLOADED item is pinned under the same test,
                            // or reset to NONE otherwise. Example: caching off and DOWNLOADED
                            // gives NONE.
                            if (item.cached) {
                                // a pin requires the file to still be present
                                if (!(keepCache && isCachedFile(activity, item.fileName))) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    cacheWasUpdated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCache && isCachedFile(activity, item.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                                cacheWasUpdated = true;
                            }
                            CacheItem.CacheState state = item.state;
                            if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isSameTrackList || !isAudioServiceTrack)) {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                cacheWasUpdated = true;
                            }
                        }
                        // For the service's own track the record mirrors the player: STREAMING or
                        // PLAYING while playing, PAUSED when paused; a stopped player leaves the
                        // record unchanged.
                        if (isSameTrackList && isAudioServiceTrack) {
                            // also sync up other state transitions
                            CacheItem.CacheState serviceState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    serviceState = CacheItem.CacheState.STREAMING;
                                } else {
                                    serviceState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                serviceState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(fromUri, serviceState);
                            cacheWasUpdated = true;
                        }
                    }
                } else {
                    // Without a service only the pin and DOWNLOADED reconciliation runs; playing
                    // and queued states are left as they are.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
                            if (item.cached) {
                                if (keepCache && isCachedFile(activity, item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fromUri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCache && isCachedFile(activity, item.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheWasUpdated = true;
                        }
                    }
                }
            }
            return cacheWasUpdated;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled task, no changes or a missing list view skip the redraw.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // redraw the cache status icons
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
