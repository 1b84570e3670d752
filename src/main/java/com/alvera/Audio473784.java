/*
 * Runs a music player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService through intents, keeping the seek bar, time labels, title and play/pause buttons in
 * step with it. The playlist is either built at once from string-array resources or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio473784_PlaylistManager, which reports
 * back through local broadcasts handled by PlaylistManagerReceiver. onStart binds the playback and
 * cache services and registers four receivers, and onStop saves the playlist and undoes all of
 * that. Shuffle and repeat modes live in shared preferences and are copied to both the on-screen
 * playlist and the service's one. Each row's context menu offers track info fetched by background
 * tasks behind managed dialogs, setting a ringtone, notification or alarm sound after permission
 * checks, sharing, and further item ids for downloads and playback control, while
 * PlaylistCacheTask reconciles cache records off the main thread.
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
import android.graphics.drawable.Drawable;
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

/**
 * Activity for audio streams with playlist.
 */
public class Audio473784 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {
    /**
     * Static, so a single checker is shared by every instance of this screen; isParentReachable
     * asks it about the "material" key each time it is called.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Fixed answers for the base activity: a toolbar is used, this is not a detail screen, and no
     * custom window colour is handled here.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Obtained once in onCreate. Every receiver in this class is registered and unregistered
     * through it in onStart and onStop, so each one receives only broadcasts sent through this
     * in-process manager, not system-wide ones.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means not looked up yet; onCreate resolves it through StationNames, and both share paths
     * use the name it points to as fallback text when no track text is available.
     */
    int appNameRes = -1;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It lies
     * outside 1 to 3, the codes used for storage permission requests, so the two kinds of result
     * cannot be mistaken for each other.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Sound action (1 ringtone, 2 notification, 3 alarm) and list row waiting for a permission
     * answer. -1 in either means nothing is pending; the dialog cancel paths and
     * onRequestPermissionsResult reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Instance-state keys: onSaveInstanceState writes each of these and onCreate reads it back
     * when the activity is recreated, for example after a rotation, so both methods must keep
     * using the same constant.
     */
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds the parcelled currentTrackItem; its presence on restore means a track info fetch was
     * under way when the activity went away.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Cache index file handed to AudioCacheService.setActiveFile when the cache service connects;
     * at the same moment the older file named by CACHE_DOWNLOAD_FILENAME_OLD is merged into it and
     * deleted.
     */
    private static final String CACHE_DOWNLOAD_FILENAME = "audio_cache.dat";
    /**
     * File the playlist manager saves the playlist to and loads it from; expandPlaylist,
     * loadPlaylistIfStale, savePlaylist and the download path in onContextItemSelected all pass
     * this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio473784_playlist.json";
    private static final String CACHE_DOWNLOAD_FILENAME_OLD = "Audio473784_cache.dat";
    /**
     * toolbarColor changes only when a toolbar swatch other than opaque white arrives. iconColor
     * and inactiveColor start as a translucent white and are recomputed by applyThemeColors in
     * onCreate and on each swatch callback.
     */
    private int toolbarColor;
    private int iconColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Managed dialog ids for showDialog and onCreateDialog: TRACK_INFO_DIALOG shows gathered track
     * details, GETTING_TRACK_INFO_DIALOG is the progress dialog shown while a background task
     * gathers them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Keys in the activity's own preferences file from getPreferences; saveListPosition writes all
     * three, restoreListPosition reads the list index.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Shared preferences file holding the shuffle and repeat modes as enum constant names;
     * getShuffleMode and getRepeatMode read these before any other source.
     */
    private static final String AUDIO_PLAYER_PREFS = "com.alvera.AudioActivity";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Extra naming the player type; every intent built in this class puts 0 in it.
     */
    private static final String PLAYER_TYPE_EXTRA = "com.alvera.extra.PLAYER_TYPE";

    /**
     * KEY_AUTO_PLAY is read from the launching intent in onCreate as the row to start playing, -1
     * when the extra is absent.
     */
    private static final String KEY_AUTO_PLAY = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle, whether or not a view showed it. It is saved in the
     * bundle, and compared with the no_track string to decide whether text from the service may
     * replace it.
     */
    private String statusText;

    /**
     * Extra carrying the sound type (RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION or
     * TYPE_ALARM) to SetRingtoneService.
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.alvera.SetRingtoneService.RINGTONE_TYPE";

    private TextView trackTitleView;

    private TextView totalTimeView;

    /**
     * Created on the first showToast call and reused afterwards, so a new message updates the same
     * toast rather than making another one.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;

    /**
     * serviceBound is set in onServiceConnected; serviceBinding marks a bindService call made in
     * onStart or playTrackAt. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Switches for the context menu entries and for pinning Share to the action bar; all start
     * true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    /**
     * Playlist shown in the list. It is built from resource arrays in onCreate, taken from
     * Audio473784_PlaylistManager, or swapped for the service's own object in onServiceConnected
     * when both name the same playlist; it stays null until one of these happens.
     */
    private Playlist currentPlaylist;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Text shown by the track info dialog. showTrackInfo sets it, and the bundle carries it
     * through recreation so a reopened dialog shows the same data, scrolled to trackInfoScrollY.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Non-null means a fetch is pending: onCreate then
     * treats track info as showing, and onPrepareDialog for GETTING_TRACK_INFO_DIALOG starts a
     * task for it.
     */
    AudioItem currentTrackItem;
    /**
     * Running fetch task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it; showTrackInfo clears it when a result arrives.
     */
    FetchTask trackInfoTask;
    /**
     * Compared in isNewHtml: a live stream whose uri equals this value skips the description
     * fetch. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager. It keeps the refresh action, makes
     * onStop save the playlist and lets onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or onServiceConnected that has both a playlist and a
     * service starts row 0; onCreate sets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * startProgressWhenReady records a refresh spinner request made before the menu item existed,
     * and onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh item stays
     * in the menu; refreshMenuItem is null whenever that item was removed.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is open; showTrackInfo sets it and the dialog's button or
     * cancel clears it.
     */
    boolean showingTrackInfo;

    private AudioCacheControl audioCacheControl;
    private boolean cacheBound;
    /**
     * Bound playback service, taken from the binder's serviceReference. It is cleared in onDestroy
     * but not on disconnect, and most controls do nothing while it is null.
     */
    private AudioService audioService;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one cache task runs: syncCache starts one only while this is null, and onStop
     * cancels and clears it.
     */
    private PlaylistCacheTask playlistCacheTask;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private TextView currentTimeView;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Rebuilds seek bar, times, title and play/pause state from the service. When the service
     * plays this screen's playlist and has a track, the bar's maximum is getDuration and its
     * progress getCurrentPosition, both shown through TimeFormatter. Otherwise everything returns
     * to 0:00 with the no_track title and the rows redraw. Called from onStart,
     * onServiceConnected, playTrackAt, the Playing broadcast and PLAYLIST_LOADED.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing or no_track is shown, so an error
                    // text stays. playTrackAt and onStop set trackTitleView to null, which makes
                    // the next call here refresh the title.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position yet; the bar and label then show zero.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // -1 means the duration is unknown, shown as 0:00.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // One tick a second; progressUpdater posts itself again for as long as
                        // playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // A service without a track leaves the bar enabled at zero.
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the previous one on each call, so repeated refreshes
                // do not stack listeners.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls made by this class also arrive here, with fromUser
                        // false; only a drag by the user seeks. The label follows the drag even
                        // when the service has switched to another playlist, but seeking is
                        // limited to a matching one.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow the service's playing flag, further checked against the playlist
                // in updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service, or one busy with another playlist: the bar is disabled and reset,
                // the title shows no_track and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs on the main thread through seekBar.postDelayed. It returns when audioService is null,
     * does nothing after onStop has cleared seekBar, and posts itself again one second later only
     * while the service reports playing, so a pause ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Rotation of the default display when onCreate ran.
     */
    private int displayRotation = -1;

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays. A
     * playlist with the shared name and the current modes, built here without adding tracks, is
     * first published through setCurrentPlaylist; the service is told to save its result to
     * PLAYLIST_FILENAME, and its PLAYLIST_EXPANDED or ERROR broadcast stops the spinner started at
     * the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.alvera.Audio473784.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio473784_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        // The same name onCreate gives its resource-built playlist.
        playlistExpander.name = "Audio473784/playlist_2";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist playlist = playlistExpander.build();
        Audio473784_PlaylistManager.setCurrentPlaylist(playlist);

        // The manager receives resource ids, not the arrays, and reads the files, titles,
        // descriptions and types itself.
        intent.putExtra("com.alvera.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473784_track_files);
        intent.putExtra("com.alvera.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473784_track_titles);
        intent.putExtra("com.alvera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473784_track_descriptions);
        intent.putExtra("com.alvera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473784_track_types);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.alvera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Modes live in a private app-wide file, unlike the list position, which uses the per-activity
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PLAYER_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL and any other value show the shuffle icon in inactiveColor; SHUFFLE recolours the
     * drawable already set with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the on-screen playlist, the service's
     * playlist, the indicator and PREF_KEY_PLAYLIST_MODE. Because getShuffleMode reads the
     * preference first, the stored name decides what later calls see. The toast is skipped for
     * null or empty text, as passed from the options menu.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it is not the very object
            // currentPlaylist, which was shuffled just above. When onServiceConnected made them
            // one object, a second shuffle would reorder it again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist == null || !playlist.equals(currentPlaylist))) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously and returns only after the preference is stored.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Asks the playlist manager to load the saved PLAYLIST_FILENAME, passing maxAgeMillisecs for
     * its staleness test: one day from onRestart, 0 or one day from onCreate. PLAYLIST_LOADED
     * makes PlaylistManagerReceiver adopt the result, and PLAYLIST_NOT_LOADED makes it call
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("com.alvera.Audio473784.PlaylistManager.action.LOAD", null, this, Audio473784_PlaylistManager.class);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.alvera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * iconColor, ALL_TRACKS the plain icon in iconColor; any other value falls back to the OFF
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode, to the on-screen playlist by field,
     * and to PREF_KEY_REPEAT_MODE, which getRepeatMode reads first. Unlike shuffle, nothing is
     * reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers dismissal with the back key or a touch outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets up the controls and list, restores bundle state, then picks the playlist source. When
     * the manager is idle, Playlist.isExpandable decides between asking the manager to load the
     * saved file and building the list at once from resource arrays. When the manager is already
     * loading or expanding, its current playlist is shown and the spinner resumes. Services are
     * bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio473784_activity_title);

        final ViewStub topControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (topControlsStub != null) {
            topControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id given in their own layout.
            topControlsStub.setInflatedId(View.NO_ID);
            View topControls = topControlsStub.inflate();
            if (topControls == null) {
                topControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not yet cached and each is wired only if the layout has
        // it.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: recyclerView is used without a null check here
        // and in later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = StationNames.getNameResId(this);
        }

        // This local starts from the saved flag and also turns true when a fetch was pending; the
        // maxAge choice below checks both it and the field.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A pending fetch item survives recreation; onPrepareDialog restarts its fetch when
            // the managed progress dialog is shown again.
            currentTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (currentTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The saved status text goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        // Row to play on start, from the intent; -1 means none. Whichever of refreshAdapter and
        // onServiceConnected first sees both a playlist and a service consumes it.
        int autoPlayTrack = -1;

        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra(KEY_AUTO_PLAY, -1);
            startIntent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // 86,400,000 ms: one day as the staleness limit for the saved playlist.
        final long oneDayMillisecs = 1000 * 60 * 60 * 24;

        this.autoPlayTrack = autoPlayTrack;

        // The manager is idle, so this screen decides how to obtain the playlist.
        if (!Audio473784_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio473784_track_types, R.array.Audio473784_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh action in the menu.
                needRefreshAction = true;
                // 0 instead of one day while track info is open or pending.
                long maxAgeMillisecs =
                        (this.showingTrackInfo || showingTrackInfo) ?
                                0 : oneDayMillisecs;
                loadPlaylistIfStale(maxAgeMillisecs);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, so
                // refreshAdapter can show them at once.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio473784/playlist_2";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio473784_track_files, R.array.Audio473784_track_titles, R.array.Audio473784_track_descriptions, R.array.Audio473784_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                currentPlaylist = playlistExpander.build();

                refreshAdapter();
            }
        } else {
            // After recreation the restored bundle values are kept; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio473784_track_types, R.array.Audio473784_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A playlist that the manager already holds is shown until its work reports.
            if (Audio473784_PlaylistManager.getCurrentPlaylist() != null) {
                currentPlaylist = Audio473784_PlaylistManager.getCurrentPlaylist();
                refreshAdapter();
            }
            if (Audio473784_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows the spinner, or queues it until the menu
                // exists.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        final WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = mgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Opaque white stands for no swatch, so applyThemeColors derives colours from the toolbar
        // theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(0xffffffff);
    }

    /**
     * Opaque white is treated as no swatch: the controls keep their background and
     * applyThemeColors falls back to the theme. Any other value becomes toolbarColor and the
     * controls' background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgba, int swatchTitleRgba) {
        if (swatchRgba != 0xffffffff) {
            toolbarColor = swatchRgba;

            LinearLayout topControls = (LinearLayout) findViewById(R.id.music_controls);
            if (topControls != null) {
                topControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleRgba);
    }

    /**
     * Opaque white means iconColor comes from the toolbar theme's primary text colour; without a
     * toolbar theme iconColor keeps its previous value. Any other value is used directly.
     * inactiveColor starts equal to iconColor and is dimmed through ThemeUtils.getInactiveColor
     * when a theme exists. Shuffle and repeat start inactive here; the indicator methods recolour
     * them to match the actual modes.
     */
    private void applyThemeColors(int swatchTitleRgba) {
        if (swatchTitleRgba == 0xFFFFFFFF) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchTitleRgba = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                iconColor = swatchTitleRgba;
            }
        } else {
            iconColor = swatchTitleRgba;
        }

        inactiveColor = iconColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), iconColor);
        }

        // Update play/pause buttons.
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(iconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }

        ImageView previousIndicator = (ImageView) findViewById(R.id.prev);
        if (previousIndicator != null) {
            previousIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }
    }

    /**
     * Share is pinned to the action bar or removed. The refresh item stays only while
     * needRefreshAction is true, and a spinner request made before the menu existed is applied now
     * that the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Kept so startRefreshAnimation and stopRefreshAnimation can swap its action view
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // With the item removed, refreshMenuItem stays null and spinner requests are only
            // recorded.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Repeat items act only when a playlist exists. Shuffle items change the mode but leave result
     * false, so the item is also passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        int menuItemId = menuItem.getItemId();
        if (menuItemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (menuItemId == R.id.refresh) {
            // The list position is stored first because refreshAdapter restores it when the
            // expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (menuItemId == R.id.repeat_mode_off) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (menuItemId == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (menuItemId == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (menuItemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (menuItemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (menuItemId == R.id.stop) {
            if (audioService != null) {
                // Stop goes through startService with the service's own action and class rather
                // than a direct call.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
        } else if (menuItemId == R.id.share) {
            // Share text precedence: the service's now-playing text plus a shareable uri; else the
            // playlist's current item through buildNowPlayingText; else the station name. Example:
            // now-playing "Song" with shareable uri U gives listening_to("Song") followed by a
            // space and U.
            String listeningTo = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                // Text equal to no_track is not shared as a title.
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }

                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.hasShareableUri()) {
                    String url = item.uri;
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += url;
                }
            } else if (currentPlaylist != null) {
                // -1 means no track is selected, leaving the station name fallback.
                int pos = currentPlaylist.getCurrentIndex();
                if (pos != -1) {
                    AudioItem item = currentPlaylist.getCurrentItem();
                    listeningTo = buildNowPlayingText(item);
                }
            }
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to,
                        StationNames.getName(this, appNameRes));
            }
            // A plain-text ACTION_SEND intent lets the user choose the app that receives the text.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(sendIntent);
            result = true;
        }

        return (result || super.onOptionsItemSelected(menuItem));
    }

    /**
     * Formats an item for sharing, wrapped in the listening_to string. Example: title "T", album
     * "A", no artist, year "Y" gives "T (A, Y)", and a shareable uri U adds a space and U. Without
     * a title the uri alone is used; a null item, or one with neither title nor uri, yields
     * listening_to of an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one of album, artist and year is
                // non-empty, and the order is always album, artist, year, joined by commas.
                if (hasAlbum || hasArtist || hasYear) {
                    String withAlbum = title + " (";
                    if (hasAlbum) {
                        withAlbum += album;
                        if (hasArtist) {
                            withAlbum += ", " + artist;
                        }
                        if (hasYear) {
                            withAlbum += ", " + year;
                        }
                    } else if (hasArtist) {
                        withAlbum += artist;
                        if (hasYear) {
                            withAlbum += ", " + year;
                        }
                    } else if (hasYear) {
                        withAlbum += year;
                    }
                    withAlbum += ")";
                    title = withAlbum;
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    String link = item.uri;
                    title += link;
                }
                nowPlaying = title;
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Builds the managed dialogs once per id. TRACK_INFO_DIALOG holds a freshly inflated view that
     * onPrepareDialog fills; both its OK button and cancel clear showingTrackInfo, so
     * onSaveInstanceState records it as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == TRACK_INFO_DIALOG) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // An indeterminate progress dialog, shown while a fetch task runs.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the dialog also cancels the running track info task.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // removeDialog drops the managed instance, so the next showDialog builds a new
                    // progress dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        currentTrackItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog, including one restored after recreation. For
     * TRACK_INFO_DIALOG it fills the five sections from the trackInfo fields; for
     * GETTING_TRACK_INFO_DIALOG it starts the fetch for currentTrackItem, or removes the dialog
     * when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String titleText = trackInfoTitle;
                    // An empty or missing title is shown as track_has_no_title.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    title.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the view has not been laid out yet; it
                            // restores the offset saved in onSaveInstanceState, or 0 for fresh
                            // data.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            if (currentTrackItem == null) {
                // Posted so the dialog is removed after this preparation returns, not while it
                // runs.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            } else {
                final AudioItem itemInfo = currentTrackItem;
                // Live streams fetch a description from their uri unless it equals lastBadHtml, in
                // which case empty stream info is shown at once.
                if (itemInfo.type.isLiveStream()) {
                    if (isNewHtml(itemInfo.uri)) {
                        currentTrackItem = itemInfo;
                        FetchDescriptionTask metadataTask =
                                new FetchDescriptionTask(new DescriptionDownloadCallback(this, itemInfo));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(itemInfo.uri);
                    } else {
                        showTrackInfo(itemInfo, ShoutcastInfo.empty());
                    }
                } else {
                    currentTrackItem = itemInfo;
                    // Files and assets share one callback; only the task that reads them differs.
                    TrackInfoCallback listener = new TrackInfoCallbackImpl(this, itemInfo);
                    // Items outside the app's assets go to FileInfoTask by uri; assets are opened
                    // as a descriptor, prefixed by the playlist folder. Example: folder "audio"
                    // and uri "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the uri as
                    // is.
                    if (!itemInfo.isAsset()) {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(itemInfo.uri);
                    } else {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String path = itemInfo.uri;
                            // A playlist still loading after a recreation gives no folder.
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            currentTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ShowTrackInfoRunnable(this, itemInfo));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Result of the write-settings screen. Without the right granted the pending action is
     * dropped; with it, the pending sound action continues to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                setSoundWithStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the sound actions passed to requestPermissions, and a grant applies
     * that sound to pendingTrackIndex. Other codes go to super. Pending state is cleared for every
     * code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Below API level M there is no runtime check and true is returned; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause, before the screen may be stopped or destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is taken from the live view
     * and saved only while track info is showing; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending fetch item is stored only when one exists, so its absence on restore means
        // no fetch.
        if (currentTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, currentTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The pause button appears only when playback runs and the service plays this screen's
     * playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both time labels are looked up on first use and kept; onStop does not clear them.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Play hands currentPlaylist to the service, resets its error count and sends the play action
     * with the current index, 0 without a playlist. Previous and next go to the service when it
     * plays this playlist; otherwise only the on-screen cursor moves and the rows redraw, without
     * starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.alvera.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toast describes the new mode: from SEQUENTIAL the message is
                // audio_shuffle_is_on and the mode becomes SHUFFLE, and the other way round.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String toastMessage =
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                getString(R.string.audio_shuffle_is_on) :
                                getString(R.string.audio_shuffle_is_off);
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(shuffleMode, toastMessage);
            } else if (id == R.id.indicator_repeat) {
                // Each click advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Binds the playback and cache services, each guarded by its flags, and registers the four
     * receivers once each; onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later in playbackConnection.
            Intent intent = new Intent("com.alvera.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, which onStop restores, so a
        // receiver is never registered twice.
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

        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.newBroadcastFilter());
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvera.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alvera.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.alvera.Audio473784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alvera.Audio473784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alvera.Audio473784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alvera.Audio473784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alvera.Audio473784.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // Binding is asynchronous, so this refresh uses whatever audioService holds now;
        // onServiceConnected refreshes again once connected.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds both services, unregisters every receiver and clears the cached title and seek
     * bar views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio473784_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // serviceBinding also covers a bind that has not connected yet; unbinding it releases that
        // pending bind too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBinding = false;
            serviceBound = false;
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
        resetStatusBlink();
        // Clearing these makes later calls look the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs when returning from stopped. For a manager-backed playlist the ad is refreshed and the
     * manager's recorded status decides: EXPANDED re-expands, SAVED reloads the file if older than
     * a day, other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio473784_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long oneDayMillisecs = 1000 * 60 * 60 * 24;
                loadPlaylistIfStale(oneDayMillisecs);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Checks the shuffle and repeat submenu items that match the current modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = subMenu.findItem(modeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The row position becomes each item's id and the group id names the action;
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (only with telephony),
     * 2 notification sound, 3 alarm, 4 share. An invalid position, or no playlist, adds nothing.
     */
    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        if (currentPlaylist != null) {
            if (!currentPlaylist.isValidIndex(position)) {
                return;
            }

            AudioItem rowItemObject = currentPlaylist.getItem(position);
            if (rowItemObject != null) {
                contextMenu.setHeaderTitle(rowItemObject.title);

                int groupId = 6;
                int order = 0;
                contextMenu.add(groupId, position, order, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasCellular()) {
                    int groupId = 1;
                    int order = 0;
                    contextMenu.add(groupId, position, order, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                int groupId = 2;
                int order = 0;
                contextMenu.add(groupId, position, order, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                int groupId = 3;
                int order = 0;
                contextMenu.add(groupId, position, order, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                int groupId = 4;
                int order = 0;
                contextMenu.add(groupId, position, order, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id is the row position, group id the action. Groups 1 to 3 run the permission chain
     * before setting a sound, 4 shares, 6 fetches track info, 11 to 19 drive downloads and
     * playback, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;

        Intent resultIntent = null;

        int id = menuItem.getItemId();
        if (id != -1) {
            int groupId = menuItem.getGroupId();
            // Setting currentTrackItem before showDialog is needed: onPrepareDialog starts the
            // fetch for that item.
            if (groupId == 6) {
                // Track Info

                if (currentPlaylist != null) {
                    AudioItem rowItemObject = currentPlaylist.getItem(id);
                    if (rowItemObject != null) {
                        currentTrackItem = rowItemObject;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                result = true;
            } else {
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Write-settings comes first; after it, setSoundWithStoragePermission
                            // checks storage and then sets the sound.
                            if (!canWriteSettings()) {
                                requestWriteSettingsPermission(1, id);
                            } else {
                                setSoundWithStoragePermission(1, id);
                            }
                        }
                        result = true;
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (!canWriteSettings()) {
                                requestWriteSettingsPermission(2, id);
                            } else {
                                setSoundWithStoragePermission(2, id);
                            }
                        }
                        result = true;
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (!canWriteSettings()) {
                                requestWriteSettingsPermission(3, id);
                            } else {
                                setSoundWithStoragePermission(3, id);
                            }
                        }
                        result = true;
                        break;
                    case 4:
                        if (shareEnabled) {
                            // The share text is built for the selected row, not for the track now
                            // playing.
                            String listeningTo = "";

                            if (currentPlaylist != null) {
                                AudioItem rowItemObject = currentPlaylist.getItem(id);
                                if (rowItemObject != null) {
                                    listeningTo = buildNowPlayingText(rowItemObject);
                                    if (listeningTo.length() == 0) {
                                        listeningTo = getString(R.string.listening_to,
                                                StationNames.getName(this, appNameRes));
                                    }

                                    resultIntent = new Intent(Intent.ACTION_SEND);
                                    resultIntent.setType("text/plain");
                                    resultIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (resultIntent != null) {
                                startActivity(resultIntent);
                            }
                        }
                        result = true;
                        break;
                    default:
                        // Sub-actions may leave a serviceIntent to start and a trackEvent flag,
                        // both acted on after the inner switch.
                        Intent serviceIntent = null;
                        boolean trackEvent = false;
                        boolean needUpdate = false;

                        switch (groupId) {
                            // Download followed by playback, skipped for live streams. A play
                            // intent for this row, carrying playlist id, manager key prefix, title
                            // and a PendingIntent for loading PLAYLIST_FILENAME, is wrapped in a
                            // PendingIntent and given to the cache service, or sent with a
                            // DOWNLOAD intent when that service is not bound.
                            case 11:
                                if (currentPlaylist != null) {
                                    AudioItem rowItemObject = currentPlaylist.getItem(id);
                                    if (rowItemObject != null && rowItemObject.isDownloadable()) {
                                        if (!rowItemObject.type.isLiveStream()) {
                                            // Each PendingIntent gets its own request code from
                                            // RequestCodes. PendingIntents that differ only in extras
                                            // count as the same one and would overwrite each
                                            // other's track index.
                                            int notificationId = RequestCodes.next();
                                            Playlist playlist = currentPlaylist;
                                            String title = rowItemObject.title;
                                            Intent playIntent = new Intent(
                                                    "com.alvera.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.alvera.extra.TRACK_INDEX", id);
                                            playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                                            if (playlist != null) {
                                                playIntent.putExtra("com.alvera.extra.PLAYLIST_ID", playlist.id);
                                            }
                                            playIntent.putExtra("com.alvera.extra.PLAYLIST_MANAGER_PREFIX", Audio473784_PlaylistManager.getKeyPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.alvera.extra.TITLE", title);
                                            }
                                            Intent loadIntent =
                                                    Audio473784_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                            int loadRequestCode = RequestCodes.next();
                                            PendingIntent pendingLoadIntent =
                                                    PendingIntent.getService(
                                                            this,
                                                            loadRequestCode,
                                                            loadIntent,
                                                            0);
                                            playIntent.putExtra(
                                                    "com.alvera.extra.PLAYLIST_LOAD_INTENT",
                                                    pendingLoadIntent);
                                            PendingIntent pendingIntent = PendingIntent.getService(
                                                    this,
                                                    notificationId,
                                                    playIntent,
                                                    0);
                                            if (pendingIntent == null) {
                                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            } else {
                                                if (audioCacheService != null) {
                                                    audioCacheService.startDownload(
                                                            rowItemObject.uri, false, true,
                                                            pendingIntent);
                                                } else {
                                                    Intent downloadService = new Intent(
                                                            "com.alvera.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                                    downloadService.putExtra("com.alvera.extra.FROM_URI", rowItemObject.uri);
                                                    downloadService.putExtra(
                                                            "com.alvera.extra.AUTOPLAY", true);
                                                    downloadService.putExtra(
                                                            "com.alvera.extra.AUTOPLAY_INTENT",
                                                            pendingIntent);
                                                    startService(downloadService);
                                                }
                                                trackEvent = true;
                                            }
                                        }
                                    }
                                }
                                result = true;
                                break;
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            case 13:
                                if (currentPlaylist != null) {
                                    if (audioCacheService != null) {
                                        AudioItem rowItemObject = currentPlaylist.getItem(id);
                                        if (rowItemObject != null) {
                                            audioCacheService.cancelDownload(rowItemObject.uri);
                                        }
                                    }
                                }
                                result = true;
                                break;
                            // Download without autoplay; when the cache service is not bound, the
                            // DOWNLOAD intent is started after the switch.
                            case 12:
                                if (currentPlaylist != null) {
                                    AudioItem rowItemObject = currentPlaylist.getItem(id);
                                    if (rowItemObject != null && rowItemObject.isDownloadable()) {
                                        if (!rowItemObject.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(rowItemObject.uri);
                                            } else {
                                                serviceIntent = new Intent(
                                                        "com.alvera.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                                serviceIntent.putExtra("com.alvera.extra.FROM_URI", rowItemObject.uri);
                                                serviceIntent.putExtra(
                                                        "com.alvera.extra.AUTOPLAY",
                                                        false);
                                            }
                                        }
                                    }
                                }
                                result = true;
                                break;
                            // Both groups play the row through playTrackAt.
                            case 14:
                            case 15:
                                playTrackAt(id);
                                trackEvent = true;
                                result = true;
                                break;
                            // Stop here and pause in group 16 act only when the row is the current
                            // track of the playlist the service is playing; autoplay is turned off
                            // and the error count reset before the intent is sent.
                            case 17:
                                if (audioService != null) {
                                    if (currentPlaylist != null) {
                                        boolean playingCurrentThisList =
                                                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                                        if (playingCurrentThisList && currentPlaylist.isCurrentIndex(id)) {
                                            audioService.errorCount = 0;
                                            audioService.setAutoPlay(false);
                                            serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass());
                                        }
                                    }
                                }
                                result = true;
                                break;
                            case 16:
                                if (audioService != null) {
                                    if (currentPlaylist != null) {
                                        boolean playingCurrentThisList =
                                                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                                        if (playingCurrentThisList && currentPlaylist.isCurrentIndex(id)) {
                                            audioService.errorCount = 0;
                                            audioService.setAutoPlay(false);
                                            serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass());
                                        }
                                    }
                                }
                                result = true;
                                break;
                            // Deletes the row's cached item through the bound cache service, or
                            // through a DELETE intent started after the switch when it is not
                            // bound.
                            case 19:
                                if (currentPlaylist != null) {
                                    AudioItem rowItemObject = currentPlaylist.getItem(id);
                                    if (rowItemObject != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteItem(rowItemObject.uri);
                                        } else {
                                            serviceIntent = new Intent(
                                                    "com.alvera.AudioCache.action.DELETE",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            serviceIntent.putExtra("com.alvera.extra.FROM_URI", rowItemObject.uri);
                                        }
                                    }
                                }
                                result = true;
                                break;
                            // Resets stored progress to 0. For the track now playing from this
                            // playlist the service also seeks to 0; the progress reset needs the
                            // bound cache service, and the rows redraw when anything changed.
                            case 18:
                                if (audioService != null) {
                                    if (currentPlaylist != null) {
                                        boolean playingCurrentThisList =
                                                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                                        boolean playingItem =
                                                playingCurrentThisList && currentPlaylist.isCurrentIndex(id);
                                        if (playingItem) {
                                            audioService.errorCount = 0;
                                            audioService.setAutoPlay(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setItemProgress(currentPlaylist.getUri(id), 0);
                                            }
                                            needUpdate = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(currentPlaylist.getUri(id), 0);
                                            needUpdate = true;
                                        }
                                        if (needUpdate) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                                result = true;
                                break;
                            // Unknown groups return super's answer at once, skipping the intent
                            // and analytics steps below.
                            default:
                                return super.onContextItemSelected(menuItem);
                        }

                        if (serviceIntent != null) {
                            startService(serviceIntent);
                        }

                        if (trackEvent) {
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        break;
                }
            }
        }

        return (result || super.onContextItemSelected(menuItem));
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473784_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist cursor, then, if the adapter has that row and a service exists, hands the
     * playlist to the service with autoplay off and sends the play action with the index. If the
     * service is not bound, it is bound with the same intent and onServiceConnected refreshes the
     * UI.
     */
    private void playTrackAt(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem rowItemObject = null;
        if (adapter != null) {
            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            rowItemObject = listAdapter.getItem(index);
        }

        if (rowItemObject != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.alvera.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                trackTitleView = null;
                // Without a bound service, the UI refresh waits for onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service holds the same playlist by isSamePlaylist;
     * controls use this to choose between commanding the service and moving the local cursor.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    private static final int RINGTONE_TYPE = 1;

    /**
     * Checks that shared external storage is mounted for reading and writing.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, that storage is mounted, the row is valid, it is not a live stream, and a
     * ringtone is not requested without telephony; each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type, and answers by
     * broadcast.
     */
    private void setSoundFromItem(int rowposition, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem rowItemObject = null;
            if (currentPlaylist.isValidIndex(rowposition)) {
                rowItemObject = currentPlaylist.getItem(rowposition);
            }
            if (rowItemObject != null) {
                boolean hasLiveStream = rowItemObject.type.isLiveStream();

                if (hasLiveStream) {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasCellular() && soundType == RINGTONE_TYPE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.alvera.SetRingtoneService.AUDIO_ITEM", rowItemObject);
                    serviceIntent.putExtra("com.alvera.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    serviceIntent.putExtra(EXTRA_RINGTONE_TYPE, soundType);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three throws IllegalArgumentException; every caller in this class
     * passes one of them.
     */
    private String getSoundTypeName(int soundType) {
        int textId = 0;
        switch (soundType) {
            case RINGTONE_TYPE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(textId);
    }

    /**
     * Counts as cellular unless the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * also counts as cellular.
     */
    private boolean hasCellular() {
        boolean result = true;

        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
            if (telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Creates or updates the list adapter, restores the saved position and starts a cache sync.
     * With both a playlist and a service, a start track plays only if the service is stopped, or
     * paused on another playlist. Example: autoPlayTrack 3 while the service is paused on this
     * same playlist leaves playback alone, yet 3 is still discarded.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio473784));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();
        syncCache();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentThisList =
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentThisList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing to auto-play, so the flag is left as it is.
                if (!autoPlayPending) {
                    return;
                }

                boolean playingCurrentThisList =
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentThisList)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private int autoPlayTrack = -1;

    /**
     * Reads the stored mode first. loadShuffleMode gives SEQUENTIAL when no mode was stored, so
     * the playlist and service fallbacks are reached only when getPrefs gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Cancels a running track info fetch and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        currentTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Same order as getShuffleMode: the preference first, defaulting to OFF when none is stored,
     * then the playlist, the service and OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(
                    PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible (-1), with the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (currentPlaylist != null) {
                        editor.putString(KEY_PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes currentPlaylist through the manager's static slot before starting the SAVE action,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.alvera.Audio473784.PlaylistManager.action.SAVE", null, this, Audio473784_PlaylistManager.class);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio473784_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Stores the pending action, then asks for confirmation. OK opens the system screen for
     * managing write settings for this package, whose result comes back in onActivityResult;
     * Cancel and dismissal clear the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.alvera"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Without WRITE_EXTERNAL_STORAGE, asks for it, first explaining in a dialog when the system
     * says a rationale should be shown; the request code is the sound action, so
     * onRequestPermissionsResult can map it back. With the permission already granted, the sound
     * is set at once and pending state is cleared.
     */
    private void setSoundWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio473784.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSoundFromItem(trackIndex, RINGTONE_TYPE);
                    break;
                case 2:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stops the blinking and leaves the current time visible; needs both the controller and the
     * label.
     */
    private void resetStatusBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Reconciles the cache records with the playlist once both the cache service and the playlist are known. */
    private void syncCache() {
        // Called when the cache service connects and whenever refreshAdapter shows a playlist, so
        // whichever of the two arrives second starts the task.
        if (currentPlaylist != null && audioCacheService != null && playlistCacheTask == null) {
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = this;
            playlistCacheTask.execute();
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the service's path for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Brings the service's playlist in line with a newly loaded or expanded one.
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without both a service and a playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not the very object on screen, the new list's current
                // index is taken from what the service is really playing, so the highlighted row
                // follows playback.
                if (!servicePlaylist.equals(currentPlaylist)) {
                    // A service playing some other playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int servicePlaylistCurrent = servicePlaylist.getCurrentIndex();
                    // Example: the service's cursor is 4 but its current item now sits at index 2
                    // of the new list: indexOf finds 2, or indexOfUri matches by uri when no
                    // identical item exists; -1 when neither finds it.
                    if (servicePlaylistCurrent == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(servicePlaylistCurrent),
                                    audioService.getCurrentItem())) {
                        int serviceIndex = -1;
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceIndex = playlist.indexOf(audioItem);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                        servicePlaylistCurrent = serviceIndex;
                    }
                    // An index of -1 or out of range leaves the new list's own cursor.
                    if (playlist.isValidIndex(servicePlaylistCurrent)) {
                        playlist.setCurrentIndex(servicePlaylistCurrent);
                    }
                }
                // The player state is copied from the service whether or not the cursor moved.
                playlist.playerState = audioService.getState();
            }

            // errorCount is reset together with every playlist hand-over, as elsewhere in this
            // class.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Keeps the service, refreshes the UI and starts the blink if it is paused on this
        // playlist. An empty service takes this playlist; one holding the same playlist lends its
        // own object to the screen so both share one cursor. Pending auto-play runs afterwards,
        // then the indicators catch up with the stored modes.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (currentPlaylist != null &&
                    audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean isSamePlaylist =
                            currentPlaylist.isSamePlaylist(servicePlaylist);
                    if (isSamePlaylist) {
                        // From here the list shows the service's object, so cursor moves made by
                        // the service show up in the rows.
                        currentPlaylist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A start track still set here means the playlist arrived before the service.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; the first tick hides
     * it because blinkOn starts false. Timing lives in BlinkController.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
        }
    });

    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so work posted to it runs there; fetch results
     * use it to touch views.
     */
    private final Handler mainHandler = new Handler();

    private AudioCacheService audioCacheService;

    /**
     * Keeps the cache service, points it at the shared cache file after merging in the older
     * per-screen one, then tries a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setActiveFile(CACHE_DOWNLOAD_FILENAME);
            audioCacheService.mergeAndDelete(CACHE_DOWNLOAD_FILENAME_OLD);
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * statusText is updated even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * With the refresh item present, shows a progress view in its place; otherwise records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * False for a null uri or for the uri held in lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Finishes a fetch: clears the task state, then on the main thread removes the progress
     * dialog, fills the trackInfo fields and shows TRACK_INFO_DIALOG. Artist, album and year are
     * cleared. With stream info, the song title follows a blank line, so "Station" and "Song" give
     * "Station", two line breaks, then "Song", and status, listener and bitrate lines fill
     * trackInfoShoutcast.
     */
    void showTrackInfo(final AudioItem itemInfo, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        currentTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    if (shoutcastInfo == null ||
                            shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = itemInfo.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = itemInfo.title;
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + shoutcastInfo.getSongTitle();
                        }
                        trackInfoShoutcast =
                                getString((shoutcastInfo.status != 0) ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newline
                                        + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                        + newline
                                        + getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners)
                                        + newline
                                        + getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners
                        )
                                        + newline
                                        + getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemInfo.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(itemInfo.uri);
                }
            });
        }
    }

    /**
     * Ignores every broadcast while the service plays a different playlist, so playback started
     * elsewhere does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.alvera.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.alvera.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the time, before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped clears the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.alvera.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.alvera.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.alvera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlayingText = intent.getStringExtra("com.alvera.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. New text arriving while stopped blanks the title
                // instead, unless no_track is shown.
                if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
                    newNowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))) {
                        newNowPlayingText = "";
                    }
                }

                setTrackTitle(newNowPlayingText);
            } else if ("com.alvera.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.alvera.broadcast.ERROR".equals(action)) {
                // The error message replaces the title and stays until the service sends new text.
                String errorText = intent.getStringExtra("com.alvera.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt its playlist with the stored modes,
     * sync the service and redraw; LOADED also saves and refreshes playback UI. NOT_LOADED falls
     * back to expanding. EXPANDED and ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alvera.Audio473784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist changes: true when the service has no playlist
                // or holds the one shown until now.
                boolean isSameList = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio473784_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is written back to PLAYLIST_FILENAME.
                    savePlaylist();

                    // isSameList implies audioService is non-null.
                    if (isSameList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.alvera.Audio473784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.alvera.Audio473784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameList = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio473784_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSameList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager published no playlist.
                stopRefreshAnimation();
            } else if ("com.alvera.Audio473784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alvera.Audio473784.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.alvera.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must hold the exact name of a PlaylistStatus
                    // constant; valueOf throws IllegalArgumentException on anything else.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Reconciles cache records with the files on disk and with playback, off the main thread,
     * reading the activity's fields directly. doInBackground returns whether any record changed;
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio473784 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.currentPlaylist == null ||
                    activity.audioCacheService == null) {
                if (activity.currentPlaylist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // CachePolicy decides whether cached files count and whether queued downloads
                // resume.
                boolean useFiles =
                        CachePolicy.isCachingEnabled();
                boolean useFullQueue =
                        CachePolicy.resumeQueued();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.currentPlaylist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    final AudioItem currentItem =
                            isCurrentList ?
                                    activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.currentPlaylist.size();
                    // The loop checks isCancelled on each row, so onStop ends it early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem rowItemObject =
                                activity.currentPlaylist.getItem(i);
                        if (rowItemObject != null) {
                            String url = rowItemObject.uri;
                            boolean isCurrentItem =
                                    rowItemObject.isSameAs(currentItem);
                            boolean cacheExists =
                                    activity.audioCacheService.hasItem(url);
                            // A record flagged cached loses the flag when its file is missing or
                            // file use is off. A DOWNLOADED record without the flag gains it when
                            // the file exists, else drops back to NONE.
                            if (cacheExists) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean reallyHasFile =
                                            useFiles && activity.cacheFileExists(cacheItem.fileName);
                                    if (!reallyHasFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean reallyHasFile =
                                            useFiles && activity.cacheFileExists(cacheItem.fileName);
                                    if (reallyHasFile) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloadable non-live items restart when the queue
                                // resumes; PLAYING or STREAMING marks on any row that is not now
                                // playing become STOPPED.
                                if (useFullQueue &&
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    if (rowItemObject.isDownloadable() && !rowItemObject.type.isLiveStream()) {
                                        activity.audioCacheService.download(rowItemObject.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentList || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing row gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves its record as is.
                            if (isCurrentList && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run.
                    int itemCount = activity.currentPlaylist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem rowItemObject =
                                activity.currentPlaylist.getItem(i);
                        if (rowItemObject != null) {
                            String url = rowItemObject.uri;
                            boolean cacheExists =
                                    activity.audioCacheService.hasItem(url);
                            if (cacheExists) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean reallyHasFile =
                                            useFiles && activity.cacheFileExists(cacheItem.fileName);
                                    if (!reallyHasFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean reallyHasFile =
                                            useFiles && activity.cacheFileExists(cacheItem.fileName);
                                    if (reallyHasFile) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // changed is the Boolean returned by doInBackground.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
