/*
 * Runs one audio playlist screen: it gets a playlist, shows it in a RecyclerView and drives
 * playback through a bound AudioService, while a bound AudioCacheService tracks downloads and
 * cached copies. A fixed playlist is built from resource arrays in onCreate. An expandable one is
 * loaded or expanded by Audio473786_PlaylistManager, which answers with local broadcasts that
 * replace the playlist field. The playlist, audioService and audioCacheService fields are shared
 * by the service callbacks, the broadcast receivers, CacheStateTask and the click handlers.
 * onStart binds both services and registers the receivers, and onStop saves, cancels, unbinds and
 * unregisters in the reverse direction. Long-press actions lead through write-settings and storage
 * permission dialogs to SetRingtoneService.
 */
package com.alvera;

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

public class Audio473786 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour of the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Last text handed to setStatusText, kept even when the title view is missing so that
     * onSaveInstanceState can store it. updatePlayerControls and the receivers compare it with the
     * no_track string to decide whether to replace it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it can
     * still refer to the service after an unbind.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by the cache connection callbacks and cleared in onStop; onStart binds again only while
     * it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Non-null only between the cache service connecting and disconnecting. Every cache action
     * falls back to an explicit service intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * checkCache starts a task only while this is null, and only onStop sets it back to null, so
     * at most one reconciliation runs per start unless onStop intervenes.
     */
    private CacheStateTask cacheStateTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Inflated once when dialog 2 is created and filled again by onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState, reset to 0
     * for new info and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by setTrackInfo, read by onPrepareDialog and carried
     * across recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while progress dialog 3 is in use, and
     * a non-null value restored from the bundle makes onCreate load the playlist with age 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The fetch running for gettingTrackInfo. The dialog's cancel listener and onDestroy cancel
     * it.
     */
    FetchTask trackInfoTask;
    /**
     * Compared by isNewUrl to decide whether a live stream's description is fetched again. It is
     * volatile because it can be read and written on different threads, and it is kept across
     * recreation.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand. It
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistIsExpandable;
    /**
     * Set to false in onCreate, and every auto-play path clears it after use.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when the menu drops it. It carries
     * the progress action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh item existed. onCreateOptionsMenu
     * applies it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True for expandable playlists. It keeps the refresh item in the menu and is restored from
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is showing. The OK button and cancelling clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the station name used for share text, resolved in onCreate while it is still
     * -1.
     */
    int appNameId = -1;
    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and -1 means nothing is
     * pending. It is kept together with pendingTrackIndex across the permission and settings round
     * trips.
     */
    private int pendingRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. applyControlColor replaces this default with the theme or swatch
     * colour.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from controlColor in
     * applyControlColor.
     */
    private int indicatorColor = 0xDFFFFFFF;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Phase of the time blink; each tick of timeBlinker flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the runnables posted by showTrackInfo and onPrepareDialog run
     * on the activity's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed once, either when the
     * service connects or when the playlist view is updated.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the local playlist with the service's playlist when the service binds, then
     * applies any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. The reference it holds may return null, so the
            // code below checks audioService before each use.
            Audio473786.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio473786.this.audioServiceBound = true;
            Audio473786.this.updatePlayerControls();
            checkSeekBar();
            // A service that is paused on this playlist restarts the blinking time, which onStop
            // had ended.
            if (Audio473786.this.audioService != null && Audio473786.this.isPlayingThisPlaylist()
                    && Audio473786.this.audioService.getState() == AudioService.State.Paused) {
                Audio473786.this.startTimeBlink();
            }
            // Nothing is reconciled until both the playlist and the service exist. When the
            // playlist arrives later, PlaylistManagerReceiver does the same work.
            if (Audio473786.this.playlist != null && Audio473786.this.audioService != null) {
                Playlist servicePlaylist = Audio473786.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a list with the same content, the activity
                    // adopts the service's object, so both share its current index and state. A
                    // different non-empty list is left alone, and this screen then counts as not
                    // playing.
                    if (Audio473786.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio473786.this.playlist = servicePlaylist;
                        // A fresh error count and auto-play turned off apply whichever list the
                        // service ends up with.
                        Audio473786.this.audioService.errorCount = 0;
                        Audio473786.this.audioService.setAutoPlay(false);
                        checkCache();
                        // The adapter is pointed at the service's object so the rows reflect its
                        // current track and state.
                        AudioListAdapter adapter = (AudioListAdapter) Audio473786.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the local list.
                    Audio473786.this.audioService.setPlaylist(Audio473786.this.playlist);
                    Audio473786.this.audioService.errorCount = 0;
                    Audio473786.this.audioService.setAutoPlay(false);
                }
                // This second call starts nothing if the call above already created a task,
                // because checkCache requires cacheStateTask to be null.
                checkCache();
                // A specific track takes precedence over the first track. Both flags are cleared,
                // so the auto-play happens only once. For example, AutoPlayTrack 4 plays index 4
                // even when autoPlayFirstTrack is set.
                if (Audio473786.this.autoPlayTrack >= 0) {
                    Audio473786.this.playTrack(Audio473786.this.autoPlayTrack);
                    Audio473786.this.autoPlayTrack = -1;
                    Audio473786.this.autoPlayFirstTrack = false;
                } else if (Audio473786.this.autoPlayFirstTrack) {
                    Audio473786.this.playTrack(0);
                    Audio473786.this.autoPlayFirstTrack = false;
                }
            }
            // The indicators are drawn from the saved modes, which are independent of the
            // connection.
            Audio473786.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference, so code that checks only
            // for null still reaches the old object.
            Audio473786.this.audioServiceBound = false;
        }
    };

    /**
     * Connects to the cache service and reconciles the cache records with the playlist once it is
     * available.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio473786.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio473786.this.cacheServiceBound = true;
            // The shared cache file becomes active before the records under this screen's own file
            // name go to mergeAndDelete, and checkCache then works from the resulting records.
            Audio473786.this.audioCacheService.setActiveFile("audio_cache.dat");
            Audio473786.this.audioCacheService.mergeAndDelete("Audio473786_cache.dat");
            checkCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio473786.this.cacheServiceBound = false;
            // With the field null, checkCache starts no task and the cache actions fall back to
            // service intents.
            Audio473786.this.audioCacheService = null;
            checkCache();
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio473786.this.currentTimeView != null) {
                int visibility;
                if (Audio473786.this.blinkVisible) {
                    // INVISIBLE keeps the view's space, so the controls do not shift while the time
                    // blinks.
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Audio473786.this.currentTimeView.setVisibility(visibility);
                // The flag flips after each tick, so the time alternates. Starting from false, the
                // first tick hides the time, the second shows it, the third hides it again.
                Audio473786.this.blinkVisible = !Audio473786.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time once a second while the service plays. It reposts itself only
     * while isPlaying is true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio473786.this.audioService != null) {
                if (Audio473786.this.seekBar != null) {
                    int position = Audio473786.this.audioService.getCurrentPosition();
                    // -1 means the service has no position yet.
                    if (position != -1) {
                        Audio473786.this.seekBar.setProgress(position);
                        Audio473786.this.setCurrentTimeText(formatTime(position));
                    } else {
                        // ProgressBar clamps values below its minimum, so -1 shows as an empty
                        // bar.
                        Audio473786.this.seekBar.setProgress(position);
                        Audio473786.this.setCurrentTimeText("0:00");
                    }
                    if (Audio473786.this.audioService.isPlaying()) {
                        Audio473786.this.seekBar.postDelayed(Audio473786.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Reached only when the seek bar was dropped, for example by onStop, in which case
                // the loop ends here.
                checkSeekBar();
            }
        }
    };

    /**
     * Builds the share sentence for one item. For title "Song", artist "Ann" and year "1999", the
     * text is "Song (Ann, 1999)", followed by a space and the URI when the item has a shareable
     * URI. With no title, the bare URI is used. The result is always passed through the
     * listening_to format, and a null item formats an empty string.
     */
    private String getShareText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album and year is
                // non-empty, and the parts are joined in that order with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                    title = info;
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                // Without a title the URI is used whether or not hasShareableUri would allow it.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the pending action, then either asks for WRITE_EXTERNAL_STORAGE or, when it is
     * already granted, sets the sound at once and clears the pending state. When a request is
     * made, onRequestPermissionsResult finishes the job with the same request code.
     */
    private void requestStoragePermission(int request, int index) {
        this.pendingRequest = request;
        this.pendingTrackIndex = index;
        // Any result other than PERMISSION_GRANTED means the storage permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the reason is explained first. Only the
            // positive button goes on to the system dialog. The request code equals the
            // pending request, so the result callback can tell the three sound types apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The code comes from the field rather than the parameter, so any
                            // pending state still set when the button is pressed is what
                            // onRequestPermissionsResult receives.
                            ActivityCompat.requestPermissions(Audio473786.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio473786.this.pendingRequest);
                            break;
                        default:
                            Audio473786.this.pendingRequest = -1;
                            Audio473786.this.pendingTrackIndex = -1;
                            break;
                        // The negative button, any other button and cancelling the dialog all drop
                        // the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio473786.this.pendingRequest = -1;
                            Audio473786.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio473786.this.pendingRequest = -1;
                        Audio473786.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system dialog opens directly, using the request code that
            // was passed in.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Request codes 1, 2 and 3 map to the RingtoneManager types for ringtone, notification
        // and alarm.
        switch (request) {
        case 1:
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Reached only on the granted path, after the sound has been handled or the code ignored.
        this.pendingRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
     * is younger than maxAge milliseconds. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.alvera.Audio473786.PlaylistManager.action.LOAD", null, this,
                Audio473786_PlaylistManager.class);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME", "Audio473786_playlist.json");
        intent.putExtra("com.alvera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog shows for an item and its optional station
     * data.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String metadata;
        // ShoutcastInfo.empty() counts as no data. With data, the title gets the current song after
        // an empty line, so "Station" and "Song" become "Station", two line separators, then
        // "Song". The metadata block lists status, listeners, peak, maximum and bitrate, one per
        // line. Any non-zero status counts as online.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // An empty current song leaves the title as the item title alone.
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            metadata = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            metadata = "";
        }
        // Artist, album and year are always cleared here, so those sections are hidden in the
        // dialog that follows, and the description comes straight from the item.
        this.trackInfoShoutcast = metadata;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Finishes a fetch: it is called with the result and moves the dialog work onto the handler's
     * thread. The task and pending item are cleared first, so a cancel of dialog 3 that arrives
     * afterwards finds no task to cancel.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog destroys the progress dialog, so the next request creates it
                    // again, and onPrepareDialog then starts a new fetch.
                    Audio473786.this.removeDialog(3);
                    Audio473786.this.setTrackInfo(item, info);
                    // New info always opens at the top, while the saved offset applies only to a
                    // restored dialog.
                    Audio473786.this.trackInfoScrollY = 0;
                    Audio473786.this.showingTrackInfo = true;
                    Audio473786.this.showDialog(2);
                    Audio473786.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Redraws the shuffle button. SHUFFLE gets the active controlColor and keeps its drawable.
     * SEQUENTIAL, and any other value, resets the shuffle drawable and gets the dimmer
     * indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                case SHUFFLE:
                    color = this.controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, saves the mode under PLAYLIST_MODE, and shows the message when it is non-empty.
     * Turning shuffle off only changes the mode field; the order that results depends on Playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when it is not the local one itself, which
            // was shuffled just above and must not be shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.equals(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is written so that getSavedShuffleMode can read it back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Redraws the repeat button. OFF shows the plain repeat icon in indicatorColor. ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending in controlColor
     * through the filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = this.controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, which receives it directly rather than through its
     * playlist, and to the local playlist. It then redraws, saves the mode under REPEAT_MODE and
     * shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist, play shows otherwise, and the other button is GONE. Both buttons
     * are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean checkPlayback() {
        return true;
    }

    /**
     * Touches the file system, which is why CacheStateTask calls it off the main thread. It is
     * false without the cache service and for a null or empty path.
     */
    private boolean isCachedFile(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Null is never new. Any other URL is new unless it equals lastBad7Html, which decides in
     * onPrepareDialog whether a live stream's description is fetched.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Keeps the pending action while the user visits the system write-settings screen.
     * onActivityResult with code 50 checks the permission again and continues into
     * requestStoragePermission with the stored values.
     */
    private void requestWriteSettingsPermission(int request, int index) {
        this.pendingRequest = request;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                // Every button other than the positive one, and cancelling, clears the pending
                // request.
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI opens the settings page of this app in particular.
                    intent.setData(Uri.parse("package:com.alvera"));
                    Audio473786.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Audio473786.this.pendingRequest = -1;
                    Audio473786.this.pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio473786.this.pendingRequest = -1;
                Audio473786.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds another object than the local one, the new list is handed
                // over only if it has the same content as the service's. Otherwise the method
                // returns and the service keeps its own list.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URI. For example, with URI X at index 3 of the old
                    // list and index 5 of the new one, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An item that is not found gives -1, which fails isValidIndex, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied into the new list so that its rows match the
                // player, whether or not the list was the local object.
                newPlaylist.playerState = this.audioService.getState();
            }
            // A service with no playlist also receives the new list here, since only a mismatch in
            // content returns early.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused so a new message replaces the one shown instead of queueing
            // behind it.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean checkSeekBar() {
        return false;
    }

    /**
     * Chooses the control colours and tints every control. -1 means the colour is taken from the
     * primary text colour of the toolbar theme, and when the theme attribute is missing the
     * current controlColor stays. indicatorColor is derived from controlColor as its inactive
     * form.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        // Without a toolbar theme the indicators use the same colour as the controls.
        this.indicatorColor = this.controlColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), this.controlColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.controlColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.controlColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive tint here whatever their mode. updateModeIndicators
        // applies the active tint again.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for ringtones (TYPE_RINGTONE). Each failure shows a long toast and stops.
     * type must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, since getRingtoneTypeName
     * throws for anything else.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the copying and the settings change off this screen,
                    // and reports back with the RINGTONE_SET or ERROR broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.alvera.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder goes with the item so the service can find asset files that live
                    // under it.
                    intent.putExtra("com.alvera.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.alvera.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached. onStop does not drop it.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private static boolean checkNowPlaying() {
        return true;
    }

    /**
     * Starts one track of this playlist on the service. The local index is set first so the list
     * handed over already points at the track. Nothing is sent unless the adapter has an item at
     * the index and a service reference exists; recyclerView must already be set up by onCreate.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            // The intent names the service's own class and its play action, with the index as an
            // extra, so the service starts even when it is not bound.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.alvera.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlayerControls take the now-playing text
            // from the service again.
            this.trackTitleView = null;
            // If the activity is not bound yet, it binds with BIND_AUTO_CREATE, and
            // onServiceConnected then updates the controls.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                // Binding with the play intent recreates the connection, and onServiceConnected
                // then refreshes the controls.
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * The view is looked up on first use and cached until the activity is gone. The blinker and
     * progressUpdater reach it through this field.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /** Reconciles the cache records with the playlist once both the cache service and the playlist are known. */
    private void checkCache() {
        // All three conditions must hold: a playlist to walk, a cache service to ask, and no task
        // already created.
        if (this.playlist != null && this.audioCacheService != null && this.cacheStateTask == null) {
            this.cacheStateTask = new CacheStateTask();
            this.cacheStateTask.activity = this;
            this.cacheStateTask.execute();
        }
    }

    /**
     * Lowercasing the literal gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * This accepts only the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     * Anything else throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The text is recorded even when the view cannot be found, so onSaveInstanceState still has
     * it.
     */
    private void setStatusText(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
     * JSON. A template playlist with this screen's name, modes and class is put in place first.
     * The spinner started at the end is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.alvera.Audio473786.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio473786_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio473786/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The template is stored before the service is started, so it is in place when the EXPAND
        // intent arrives.
        Audio473786_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.alvera.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473786_track_files);
        intent.putExtra("com.alvera.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473786_track_titles);
        intent.putExtra("com.alvera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473786_track_descriptions);
        intent.putExtra("com.alvera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473786_track_types);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME", "Audio473786_playlist.json");
        // Saving after expanding is requested, which is why the PLAYLIST_EXPANDED handler does not
        // save again itself.
        intent.putExtra("com.alvera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist and handles pending auto-play. The adapter is created once and
     * only has its playlist swapped afterwards. The saved scroll position is then restored.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio473786));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Unlike onServiceConnected, a pending auto-play starts only when the service is
            // stopped, or paused on another list, so a session of this list that is playing or
            // paused is left as it is. The flags are cleared either way.
            if (this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayFirstTrack = false;
            } else if (this.autoPlayFirstTrack) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                this.autoPlayFirstTrack = false;
            }
        }
    }

    /**
     * Uses a file named after the audio screens in general rather than this class, so any activity
     * using the same name shares the saved shuffle and repeat modes.
     */
    protected SharedPreferences getSharedPreferences() {
        return this.getSharedPreferences("com.alvera.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Effective repeat mode. The fallbacks to the playlist, the service and OFF run only when no
     * preferences object is returned, because a missing key already reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Effective shuffle mode, resolved in the same order as getRepeatMode, with SEQUENTIAL as the
     * final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not one of the enum names.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getSharedPreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getSharedPreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row that saveListPosition stored, or to row 0 when
     * nothing was stored.
     */
    private void restoreListPosition() {
        // getPreferences(Context.MODE_PRIVATE) is this activity's private file, which also holds
        // playerState and currentTrack.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the top row and, when a playlist exists, its player state and current index, in this
     * activity's private preferences. Called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION (no item fully visible) is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Compares content with isSamePlaylist rather than identity, so a freshly loaded copy of the
     * same list still counts. It is false when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 write access to system settings is granted at install time, so only newer
     * versions need the settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // "phone" is the telephony service name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Called when playback pauses on this playlist, and undone by stopTimeBlink.
     */
    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * "mounted" is the state string Environment reports for readable and writable external
     * storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh icon with a progress layout. When the menu item does not exist yet, the
     * request is kept in startProgressWhenActionReady and applied by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenActionReady = false;
        } else {
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * The flag is cleared as well, so a later menu creation does not start a spinner again.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Brings every control in line with the service. The seek bar is looked up each time because
     * onStop drops it. When the service plays this playlist, its duration, position, status and
     * play state are shown; otherwise the controls are reset to no track.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The status is taken from the service only when the view was dropped, no text
                    // exists yet, or the text is the no_track placeholder, so an error message
                    // already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setStatusText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // -1 means an unknown duration, shown as "0:00".
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the progressUpdater loop, which then reposts itself each second
                        // while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user are handled, so programmatic setProgress calls do
                        // not seek. Seeking happens only while the service holds this playlist.
                        if (fromUser && Audio473786.this.audioService != null) {
                            if (Audio473786.this.isPlayingThisPlaylist()) {
                                Audio473786.this.audioService.seekTo(progress);
                            }
                            Audio473786.this.setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) { }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopTimeBlink();
            // recyclerView is dereferenced here without a check, so this path needs onCreate to
            // have run.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager, which writes Audio473786_playlist.json and
     * answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.alvera.Audio473786.PlaylistManager.action.SAVE", null, this,
                Audio473786_PlaylistManager.class);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME", "Audio473786_playlist.json");
        Audio473786_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Draws both indicators from the effective modes, which prefer the saved values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both the blinker and the looked-up time view are needed. The view is made visible again so
     * the time is never left hidden halfway through a blink.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each action is a group id (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info) and each item id is the track index, which
     * onContextItemSelected uses to find the track.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsRingtone.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473786_activity_title);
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

    /**
     * The "material" argument is passed to the shared parentChecker with this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and an action is pending, it
     * moves on to the storage permission step; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequest != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons by view id. Play, pause and stop need a service reference and
     * send intents to the service's own class. Prev and next move the service when it holds this
     * playlist, and otherwise only the local index and rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the local playlist to the service first, so pressing play
                    // switches the service to this list at its current index, or at 0 when there
                    // is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.alvera.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.alvera.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    // Without playback, moving the selection only redraws rows and starts nothing.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and shows a toast for the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles long-press choices: the group id picks the action and the item id is the track
     * index. Groups 1 to 3 go through write-settings, then storage permission, then setAsRingtone.
     * 4 shares, 11 downloads then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16
     * to 18 pause, stop or restart, 19 deletes the cached file, and 6 opens track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // The write-settings permission is checked before the storage
                            // permission, and the same request code is carried through both steps.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (this.shareTrackEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = getShareText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, StationNames.getName(this, this.appNameId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            // Downloads are offered only for downloadable items that are not live
                            // streams.
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code. Extras are not
                                // part of PendingIntent matching, so a reused code with flags 0
                                // would return an earlier intent carrying old extras.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.alvera.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.alvera.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.alvera.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.alvera.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.alvera.extra.PLAYLIST_MANAGER_PREFIX", Audio473786_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.alvera.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio473786_PlaylistManager.createLoadIntent(this, "Audio473786_playlist.json");
                                // A nested PendingIntent lets the play action reload this playlist
                                // from its JSON file first.
                                playIntent.putExtra("com.alvera.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    if (this.audioCacheService != null) {
                                        // When bound, the cache service starts the download
                                        // itself. When not bound, a DOWNLOAD intent starts the
                                        // service with the same URI, auto-play flag and
                                        // PendingIntent.
                                        this.audioCacheService.startDownload(selected.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.alvera.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.alvera.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.alvera.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.alvera.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.alvera.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.alvera.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.alvera.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    this.audioCacheService.download(selected.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                this.audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only when this track is the service's current track
                        // from this playlist, so they never touch other playback. The error
                        // count is reset and auto resume turned off before the command is sent.
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            // Restarting the current track of this playlist seeks the player to 0
                            // and resets its stored progress. Any other track only has its stored
                            // progress reset, which needs the cache service.
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.errorCount = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                if (this.audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.alvera.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.alvera.extra.FROM_URI", selected.uri);
                                    startService(deleteIntent);
                                } else {
                                    this.audioCacheService.deleteItem(selected.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // The info fetch itself runs in onPrepareDialog for dialog 3, which reads
                // gettingTrackInfo.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.gettingTrackInfo = selected;
                    showDialog(3);
                }
            }
            // Every handled group returns true, even when the action was turned off or found no
            // item.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: controls inflated from the stub, buttons wired, list prepared,
     * bundle state restored, auto-play read from the intent, playlist obtained, and colours
     * applied last. The buttons must come after the stub is inflated, because they live in the
     * inflated layout.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio473786_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id from the inflated layout instead of overriding it.
            stub.setInflatedId(View.NO_ID);
            // The stub is hidden if inflation yields no view.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the RecyclerView itself when the adapter
        // contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = StationNames.getNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                // A fetch that was still running counts as restoring the info, which later makes
                // the playlist load accept a saved file of any age.
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // The restored status is shown at once, before any service has connected.
                setStatusText(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirstTrack = false;
        // While the manager is neither loading nor expanding, an expandable playlist is loaded
        // from Audio473786_playlist.json. The age limit is 86400000 ms (24 hours), or 0 while track
        // info is being restored. A fixed playlist is built directly from the resource arrays.
        if (!Audio473786_PlaylistManager.isLoadingOrExpanding(this)) {
            // The resource arrays decide whether the playlist needs the manager.
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio473786_track_types, R.array.Audio473786_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio473786/playlist_4";
                // addTracks reads the four arrays in the order files, titles, descriptions, types,
                // and returns the expander that build turns into the playlist.
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio473786_track_files,
                        R.array.Audio473786_track_titles, R.array.Audio473786_track_descriptions, R.array.Audio473786_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start while the manager is at work, only the flags are recomputed.
            // After recreation they come from the bundle.
            if (bundle == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio473786_track_types,
                        R.array.Audio473786_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            // A playlist that the manager already holds is shown until its work reports.
            if (Audio473786_PlaylistManager.getCurrentPlaylist() != null) {
                this.playlist = Audio473786_PlaylistManager.getCurrentPlaylist();
                updatePlaylistView();
            }
            if (Audio473786_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is placed in contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service name. The rotation is read from the default display.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme colours until onToolbarSwatchReady supplies swatch colours.
        applyControlColor(-1);
    }

    /**
     * Creates managed dialog 2 (track info) and dialog 3 (indeterminate progress while fetching).
     * Each is created once and reused until removeDialog. onPrepareDialog fills dialog 2 and
     * starts the fetch for dialog 3 every time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not shown
                        // again after recreation.
                        Audio473786.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio473786.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops the fetch and forgets the item, so no result arrives
                        // later and onCreate does not count it as restoring.
                        if (Audio473786.this.trackInfoTask != null) {
                            Audio473786.this.trackInfoTask.cancel(true);
                            Audio473786.this.trackInfoTask = null;
                            Audio473786.this.gettingTrackInfo = null;
                            Audio473786.this.removeDialog(3);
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

    /**
     * Inflates the options menu. Share is always shown on the bar when enabled, and refresh exists
     * only for expandable playlists. A spinner requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The second check and setShowAsAction inside repeat the outer ones before the icon is
        // set.
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the fetch and the service reference are dropped here; unbinding and unregistering
     * happen in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position before expanding. The shuffle
     * choices report false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices count as handled only when a playlist exists; without one they go
                // on to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text comes from the service's now-playing text and current item when it
                // has a track. Otherwise it comes from the local current item, and otherwise from
                // the station name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a song.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = getShareText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, this.appNameId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and player state even when the process ends
        // without onStop.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The info dialog is filled from the trackInfo fields. Each section's heading, line
            // and text are shown only when its text is non-empty, and set to GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new text is not laid out yet, and
                        // scrolling earlier would be limited by the old height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio473786.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch that matches the item. A live stream with a new URL gets
            // FetchDescriptionTask. A live stream matching lastBad7Html shows empty station info
            // at once. An asset gets AssetInfoTask, and anything else gets FileInfoTask with its
            // URI. With no item, the failure runnable is posted.
            AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.gettingTrackInfo = item;
                        Audio473786_DescriptionListener listener = new Audio473786_DescriptionListener(this, item);
                        FetchDescriptionTask task = new FetchDescriptionTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfo = item;
                // Both non-stream fetches report through the same callback for this item.
                Audio473786_TrackInfoCallback listener = new Audio473786_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        // A playlist still loading after a recreation gives no folder.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For folder "music" and URI "a.mp3" the asset path is "music/a.mp3"; a
                        // null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio473786_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio473786_UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens. Repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
     * Finishes the storage permission request. Codes 1 to 3 set the sound for pendingTrackIndex
     * when granted. Pending state is cleared after every code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted, so its length is
                // checked before reading the first entry. The request codes map to ringtone types
                // as in requestStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again and
        // a SAVED status reloads with a 24 hour limit; other statuses change nothing.
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio473786_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back, under the same keys. The item being fetched is stored
     * only when set, and the info scroll offset only when the dialog is showing, read live from
     * its scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the receivers, each only when not already done.
     * audioServiceBinding stops a second bind while the first is waiting for its callback. The
     * controls are refreshed at the end with whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // START with player type 0 is the intent used for binding; it does not start playback.
            Intent intent = new Intent("com.alvera.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alvera.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // The DEFAULT category is added to each filter. All receivers use the local broadcast
            // manager, so they only receive broadcasts sent within this process.
            IntentFilter intentFilter = new IntentFilter("com.alvera.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alvera.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alvera.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alvera.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alvera.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, AudioCacheService.newBroadcastFilter());
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alvera.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.alvera.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alvera.Audio473786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alvera.Audio473786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alvera.Audio473786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alvera.Audio473786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alvera.Audio473786.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updatePlayerControls();
    }

    /**
     * Undoes onStart in order: save an expandable playlist, cancel the cache task, unbind both
     * services, unregister all four receivers, stop the blink, drop cached views and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out before the activity stops, unless the manager is
        // already saving or expanding it.
        if (this.playlistIsExpandable && !Audio473786_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            // Clearing the field lets the next checkCache start a new task.
            this.cacheStateTask = null;
        }
        // The binding flag is included so a bind still waiting for its callback is undone too.
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blinking stops with the screen; the next connection to the service starts it again.
        stopTimeBlink();
        // Dropping these views forces new lookups and makes updatePlayerControls take the status
        // from the service again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls bar as it is, and the foreground always goes to
     * applyControlColor, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            this.controlsBackgroundColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyControlColor(foreground);
    }

    @Override
    protected void onUserLeaveHint() { }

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
     * Applies the playlist manager's answers to this screen: a loaded or expanded list replaces
     * the local one, a missing saved file leads to expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.alvera.Audio473786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the local playlist is replaced, because isSamePlaylist compares
                // the service's playlist with the old local one. The loaded list is pushed to the
                // service only when the service had no playlist or was already playing this list.
                // A null service also lands here, which keeps the setPlaylist call further down
                // from running on a null service.
                if (Audio473786.this.audioService == null
                        || Audio473786.this.audioService.getPlaylist() != null
                        && !Audio473786.this.audioService.getPlaylist().isSamePlaylist(Audio473786.this.playlist)) {
                    updateService = false;
                }
                // The effective modes are read before the playlist is replaced, so modes from the
                // preferences or the old list carry over to the new one.
                Playlist.RepeatMode repeatMode = Audio473786.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio473786.this.getShuffleMode();
                Playlist loaded = Audio473786_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio473786.this.playlist = loaded;
                    Audio473786.this.playlist.repeatMode = repeatMode;
                    Audio473786.this.playlist.shuffleMode = shuffleMode;
                    Audio473786.this.syncPlaylistWithService(Audio473786.this.playlist);
                    Audio473786.this.updatePlaylistView();
                    Audio473786.this.updateModeIndicators();
                    // The loaded list is saved again right away.
                    Audio473786.this.savePlaylist();
                    if (updateService) {
                        Audio473786.this.audioService.setPlaylist(Audio473786.this.playlist);
                        Audio473786.this.audioService.errorCount = 0;
                    }
                    checkPlayback();
                    Audio473786.this.updatePlayerControls();
                    checkSeekBar();
                    if (Audio473786.this.audioService != null && Audio473786.this.isPlayingThisPlaylist()
                            && Audio473786.this.audioService.getState() == AudioService.State.Paused) {
                        Audio473786.this.startTimeBlink();
                    }
                    checkCache();
                }
                return;
            }
            if ("com.alvera.Audio473786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio473786.this.expandPlaylist();
                return;
            }
            // Works like PLAYLIST_LOADED, but without saving or refreshing the controls, and the
            // spinner stops even when no playlist came back.
            if ("com.alvera.Audio473786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio473786.this.audioService == null
                        || Audio473786.this.audioService.getPlaylist() != null
                        && !Audio473786.this.audioService.getPlaylist().isSamePlaylist(Audio473786.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio473786.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio473786.this.getShuffleMode();
                Playlist expanded = Audio473786_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio473786.this.playlist = expanded;
                    Audio473786.this.playlist.repeatMode = repeatMode;
                    Audio473786.this.playlist.shuffleMode = shuffleMode;
                    Audio473786.this.syncPlaylistWithService(Audio473786.this.playlist);
                    Audio473786.this.updatePlaylistView();
                    Audio473786.this.updateModeIndicators();
                    if (updateService) {
                        Audio473786.this.audioService.setPlaylist(Audio473786.this.playlist);
                        Audio473786.this.audioService.errorCount = 0;
                    }
                    checkCache();
                }
                Audio473786.this.stopRefreshProgress();
                return;
            }
            if (!"com.alvera.Audio473786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alvera.Audio473786.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.alvera.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING acts.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio473786.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast asks for reconciliation, which starts only if no task exists yet.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkCache();
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service holds this playlist,
     * so another screen's playback does not change them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio473786.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.alvera.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.alvera.extra.STATE");
                intent.getIntExtra("com.alvera.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra: a missing value throws NullPointerException and
                // an unknown one throws IllegalArgumentException.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new text and the pause button, and resets the time while
                    // the track loads.
                    case Preparing:
                        if (Audio473786.this.audioService != null) {
                            Audio473786.this.setStatusText(Audio473786.this.audioService.getNowPlayingText());
                        }
                        Audio473786.this.updatePlayPauseButtons(true);
                        Audio473786.this.stopTimeBlink();
                        if (Audio473786.this.seekBar != null) {
                            Audio473786.this.seekBar.setProgress(0);
                        }
                        Audio473786.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio473786.this.resetProgress();
                        Audio473786.this.updatePlayPauseButtons(false);
                        Audio473786.this.stopTimeBlink();
                        // A stop clears the status, unless it already shows no_track.
                        if (Audio473786.this.statusText != null
                                && !Audio473786.this.statusText.equals(Audio473786.this.getString(R.string.no_track))) {
                            Audio473786.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        checkPlayback();
                        // Playing refreshes every control, which also starts the progressUpdater
                        // loop.
                        Audio473786.this.updatePlayerControls();
                        Audio473786.this.updatePlayPauseButtons(true);
                        Audio473786.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio473786.this.updatePlayPauseButtons(false);
                        Audio473786.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row shows its player state.
                RecyclerView.Adapter adapter = Audio473786.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.alvera.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio473786.this.seekBar != null) {
                    // A missing position reads as 0.
                    int position = intent.getIntExtra("com.alvera.extra.SEEK_POSITION", 0);
                    Audio473786.this.seekBar.setProgress(position);
                    Audio473786.this.setCurrentTimeText(formatTime(position));
                    return;
                }
                checkSeekBar();
                return;
            }
            if ("com.alvera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                checkNowPlaying();
                String text = intent.getStringExtra("com.alvera.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While the player is stopped, a non-empty text clears the status instead of
                    // appearing, unless the status is no_track. An empty or missing text shows
                    // no_track.
                    if (Audio473786.this.audioService != null && Audio473786.this.audioService.getState() == AudioService.State.Stopped
                            && Audio473786.this.statusText != null
                            && !Audio473786.this.statusText.equals(Audio473786.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio473786.this.getString(R.string.no_track);
                }
                Audio473786.this.setStatusText(text);
                return;
            }
            // TRACK_CHANGED changes nothing here. ERROR shows its message in the status when the
            // message is present.
            if (!"com.alvera.broadcast.TRACK_CHANGED".equals(action)
                    && "com.alvera.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.alvera.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio473786.this.setStatusText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheStateTask extends AsyncTask {
        Audio473786 activity;

        /**
         * Runs off the main thread and reads the activity's fields directly. With a service it
         * reconciles flags, starts queued downloads and sets player states. Without one it only
         * reconciles flags against the files. It returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean canDownload = CachePolicy.resumeQueued();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each track, so the cancel in onStop ends the
                    // loop between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A track marked cached loses that flag when its file is gone or
                                // caching is off (CachePolicy).
                                if (cacheItem.cached) {
                                    // A flagged item keeps its flag only while caching is on and
                                    // its file exists.
                                    if (!(cachingEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A download that finished becomes cached when its file
                                    // exists. Otherwise it goes back to NONE so it can be
                                    // downloaded again.
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when CachePolicy allows it and
                                // the track is downloadable and not a live stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. A stopped current track is left as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file and flag checks run; queued downloads and
                    // player states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed and comes back as a Boolean in onPostExecute.
            return changed;
        }

        /**
         * A cancelled task ends with no UI update.
         */
        @Override
        protected final void onCancelled() { }

        /**
         * Runs on the main thread and redraws the rows only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
