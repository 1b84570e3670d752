/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps each track's download and play records in
 * step with the list. The playlist is either built at once from resource arrays in onCreate or
 * loaded and expanded by a playlist manager service, which reports back through local broadcasts.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them again. The service connection merges this activity's playlist with the one the
 * service already holds and runs any pending auto-play. Context-menu group ids route to setting a
 * sound (behind write-settings and storage permission), sharing, the track-info dialogs and cache
 * downloads. Shuffle and repeat modes are stored in shared preferences and read back whenever a
 * mode is needed.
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

/**
 * The activity is its own click listener for the transport buttons and its own item and
 * context-menu listener for AudioListAdapter. The adapter calls onItemClick and onItemContextMenu
 * with playlist positions, and the context menu carries those positions back as menu item ids.
 */
public class Audio473785 extends AndromoActivity implements View.OnClickListener,
                                                          AudioListAdapter.ItemClickListener,
                                                          AudioListAdapter.ItemContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by onToolbarSwatchReady when a swatch colour other than -1 arrives, and used there
     * to paint the music-controls background.
     */
    private int toolbarColor;
    /**
     * -1 means not loaded yet; onCreate fills it once from StationNames.getNameResId and the share
     * fallbacks pass it to StationNames.getName.
     */
    int appNameResId = -1;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It becomes true
     * when the playlist is expandable, and it survives recreation through the saved-state key
     * "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True when showRefreshProgress ran before the refresh menu item existed. onCreateOptionsMenu
     * replays the spinner once the item is found, and hideRefreshProgress clears the flag.
     */
    private boolean showRefreshProgress;
    /**
     * Mirrors the last text passed to setTrackTitle. Other code compares it with the no_track
     * string to decide whether the title may be overwritten or cleared, and it is saved as
     * "StatusText".
     */
    private String statusText;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. onPrepareDialog fills
     * the dialog only while it is set, and onCreate restores it so a rotated screen reopens the
     * dialog content.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * The list shown in the recycler. It can be replaced by the playlist manager's broadcast or
     * swapped for the service's own instance in onServiceConnected, so any code holding an older
     * reference may be looking at a different object.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected. It stays null until then, and onDestroy clears
     * it; disconnection alone only clears serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheControl cacheLink;
    private boolean changingConfiguration;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog and onSaveInstanceState read its child
     * views, so it is null until the info dialog has been created at least once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's text. onSaveInstanceState captures it, onCreate
     * restores it, onPrepareDialog applies it after layout, and showTrackInfo resets it to 0 for a
     * new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. showTrackInfo fills them and onCreate restores them
     * from the bundle, so the dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * A stream URI that equals this value is not fetched again; isNewHtml reports it as old and
     * the dialog shows basic info instead. Marked volatile so that a write made off the main
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO),
     * and onPrepareDialog reads it to start the loader. It is saved as a parcelable so that a
     * fetch interrupted by recreation starts again.
     */
    AudioItem        pendingTrackItem;
    /**
     * The running info task. Cancelling the progress dialog and onDestroy both cancel it, while
     * showTrackInfo only drops the reference.
     */
    FetchTask        trackInfoLoader;
    /**
     * syncCache starts a task only while this is null, and only onStop cancels and clears it, so
     * at most one sync runs in each start-to-stop cycle.
     */
    private CacheSyncTask cacheTask;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set, and null otherwise. The
     * spinner methods swap its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean autoPlayPending;
    /**
     * -1 means no request is pending, and the two fields are always set and cleared together.
     * pendingTrackIndex carries the playlist index of the chosen track. The sound type comes from
     * pendingRequestType (1 ringtone, 2 notification, 3 alarm).
     */
    private int pendingRequestType = -1, pendingTrackIndex = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 when there is none. It is
     * consumed once, by onServiceConnected or by setupRecycler, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The four receivers are created and registered in onStart only while null, and onStop
     * unregisters and nulls them, so each is registered at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * One Toast is reused so that a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called. Together they stop onStart from binding a second time while a bind is
     * in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean boundToCacheService = false;

    /**
     * Menu switches, all true here. onItemContextMenu adds only the enabled entries, and
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareButton = true;

    /**
     * View references are looked up lazily. onStop nulls trackTitleView and seekBar so that they
     * are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility that the blinker applies on its next tick; each tick applies it and then flips
     * it.
     */
    private            boolean              blinkVisible = false;

    /**
     * Created while the activity is built on the main thread, so runnables posted here run on the
     * main thread; the info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Ticks the seek bar and elapsed time once a second. It re-posts itself through the seek bar
     * only while the service reports playing, so a pause or stop ends the loop, and updateControls
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            final int position = audioService.getCurrentPosition();
            // The service returns -1 when it has no position; the label then shows "0:00" instead
            // of a formatted negative time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Starting tint for the controls. applyToolbarColors replaces it, and the repeat and shuffle
     * indicators read it to mark active modes.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;

    /**
     * A primaryColor of -1 asks for the toolbar theme's primary text colour. When the theme
     * attribute is missing, primaryIconColor keeps its previous value. The secondary colour is the
     * theme's inactive variant of the primary, or equal to the primary when there is no toolbar
     * theme. The primary tints play, pause, prev, next, the title and both times; the secondary
     * tints the shuffle and repeat indicators, which updateRepeatIndicator and
     * updateShuffleIndicator later recolour by mode.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Context themed = ThemeUtils.createThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryTextColor(themed);
                primaryIconColor = primaryColor;
            }
        }
        else {
            primaryIconColor = primaryColor;
        }
        // Derived from the field, not the argument, so a failed theme lookup makes the secondary
        // colour follow the old primary.
        final int secondaryColor = primaryIconColor;
        secondaryIconColor = secondaryColor;
        final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context themed = ThemeUtils.createThemedContext(this, toolbarTheme);
            secondaryIconColor = ThemeUtils.getInactiveColor(themed, secondaryColor);
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryIconColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryIconColor);
        }
        final ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryIconColor);
        }
    }

    /**
     * Managed-dialog ids shared by showDialog, onCreateDialog and onPrepareDialog;
     * DIALOG_GET_TRACK_INFO is the progress dialog shown while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, and get() can yield null.
            // updateControls and the checks below tolerate a null service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist merge so that the controls reflect whatever the service is
            // already doing.
            updateControls();
            if (audioService != null) {
                // onStop stops the blink, so a service that is still paused on this playlist
                // restarts it here.
                if (isPlayingThisPlaylist()) {
                    final AudioService.State state = audioService.getState();
                    if (state == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist receives ours, with the error count reset and
                // auto-play off, so nothing starts on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both sides describe the same playlist, the service's instance is
                    // adopted so that the current index and state are shared; the adapter is
                    // switched to that same object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        final AudioListAdapter audioListAdapter = (AudioListAdapter) recycler.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Pending auto-play is consumed only here or in setupRecycler. An explicit track
                // index wins over a plain auto-play, which starts at index 0.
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

            // Indicators are redrawn from the saved preferences, since the service may have been
            // using other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The shared cache file is made active first and the per-playlist file is then merged
            // in and deleted. syncCache runs last because it requires a non-null
            // audioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            boundToCacheService = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio473785_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            boundToCacheService = false;
            audioCacheService = null;
        }
    };
    /**
     * The value 1 serves three purposes: context-menu group id, permission request code and
     * pendingRequestType, so onRequestPermissionsResult can tell which sound to set.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;

    /**
     * Sets a ringtone, notification or alarm sound once storage permission is held. Without it the
     * method asks, showing a rationale dialog first when the system suggests one, and uses the
     * request type as the request code. With permission it applies the sound at once and clears
     * the pending pair.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK requests the permission; the Cancel button and a dismiss both clear the
                // pending pair so that a stale request cannot fire later.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The stored pendingRequestType becomes the request
                                                  // code, matching the cases in
                                                  // onRequestPermissionsResult.
                                                  ActivityCompat.requestPermissions(Audio473785.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingRequestType);
                                                  break;
                                              default:
                                                  pendingRequestType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRequestType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            }
            else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestType);
            }
        }
        else {
            // Request types other than 1 to 3 do nothing, but they still clear the pending state.
            switch (requestType) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, giving it a maximum age
     * in milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. Callers pass 86400000 (24 × 60 × 60 × 1000 ms, one day)
     * or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.alvera.Audio473785.PlaylistManager.action.LOAD",
                                         null,
                                         this,
                                         Audio473785_PlaylistManager.class);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME", "Audio473785_playlist.json");
        intent.putExtra("com.alvera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the share text "title (album, artist, year) uri", dropping empty parts and their
     * commas. Example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann, 1999)".
     * The URI is appended only when the item reports a shareable URI. Without a title, only the
     * URI is used. The result is always passed through the listening_to format.
     */
    private String describeTrack(final AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean foundAlbum = album != null && album.length() > 0;
                final boolean foundArtist = artist != null && artist.length() > 0;
                final boolean foundYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays as it is.
                if (foundAlbum || foundArtist || foundYear) {
                    title += " (";
                    if (foundAlbum) {
                        title += album;
                        if (foundArtist) {
                            title += ", " + artist;
                            if (foundYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (foundYear) {
                                title += ", " + year;
                            }
                        }
                    }
                    else if (foundArtist) {
                        title += artist;
                        if (foundYear) {
                            title += ", " + year;
                        }
                    }
                    else if (foundYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                description = title;
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneMenu && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its name
     * under "REPEAT_MODE" with a synchronous commit. The toast appears only for a non-empty
     * message; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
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
     * ONE_TRACK switches to the repeat-one icon, and every other mode uses the plain repeat icon.
     * For ALL_TRACKS the final setColorFilter replaces the colorPrimary filter, so the icon ends
     * tinted with primaryIconColor. OFF uses the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = 0;
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;

                // Any mode not named above gets the plain icon in the secondary colour.
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons and the saved
     * state still see the text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A true local showPlay means "show pause". The pause button appears only when the service is
     * playing this playlist; playback of another playlist leaves the play button visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPlay = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                showPlay = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only recolours it; SEQUENTIAL and any other mode
     * reset the icon and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = 0;
            switch (mode) {
                case SHUFFLE:
                    color = primaryIconColor;
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Choosing SHUFFLE always reshuffles the local playlist. The service's playlist is reshuffled
     * only when it is not the very same object as ours. After onServiceConnected both can be the
     * same instance, which was just shuffled above.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                final boolean equal;
                if (playlist != null) {
                    equal = servicePlaylist.equals(playlist);
                }
                else {
                    equal = false;
                }
                if (!equal) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are skipped, and the shared Toast is created on first use.
     */
    private void showToast(final String message) {
        if (message == null || message.length() == 0) {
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
     * Compares playlist identity through isSamePlaylist, not by reference, and does not check
     * whether anything is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Re-expands the playlist from the resource arrays. The expander is stored through the static
     * setCurrentPlaylist before the EXPAND intent is sent. Its name "Audio473785/playlist_3" matches
     * the one onCreate uses for the non-expandable path. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, and both hide the refresh spinner.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.alvera.Audio473785.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio473785_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio473785/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio473785_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.alvera.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473785_track_files);
        intent.putExtra("com.alvera.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473785_track_titles);
        intent.putExtra("com.alvera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473785_track_descriptions);
        intent.putExtra("com.alvera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473785_track_types);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME", "Audio473785_playlist.json");
        intent.putExtra("com.alvera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
     * device without a phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter the first time and otherwise hands it the new playlist, then restores
     * the scroll position and starts a cache sync. Pending auto-play runs only when the service is
     * stopped, or paused on a different playlist, so a playing service is never interrupted.
     * autoPlayTrack is cleared whether or not it played. Without a service, auto-play waits for
     * onServiceConnected.
     */
    private void setupRecycler() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            AudioListAdapter audioListAdapter = new AudioListAdapter(this,
                                                                     this,
                                                                     this,
                                                                     playlist,
                                                                     R.layout.audio_list_row_audio473785);
            recycler.setAdapter(audioListAdapter);
        }
        else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recycler.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        syncCache();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing was pending, so autoPlayPending needs no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A preferences file with a fixed name, not tied to this playlist, so shuffle and repeat
     * choices are shared with any code that reads the same file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.alvera.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode substitutes OFF when nothing is stored, so the playlist and service
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved value wins, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences preferences = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a constant name, so
        // the key must hold only names written by setRepeatMode.
        return preferences != null ?
               Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
               null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences preferences = getPrefs();
        return preferences != null ?
               Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                                                                  Playlist.ShuffleMode.SEQUENTIAL.name())) :
               null;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Besides stopping the blinker it forces the elapsed time visible, since a blink may have left
     * it invisible; it does nothing while either object is null.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again on each call. When the service is not on this playlist,
     * everything resets to zero and "no track". Otherwise it sets the maximum, position and
     * duration, starts the once-a-second updater while playing, and installs the seek listener.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // recycler is assigned in onCreate and is used here without a null check.
            final RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text is written only when no title is shown yet or the
            // title still reads no_track, so an error message or cleared title stays in place.
            if ((trackTitleView == null) ||
                (statusText == null) ||
                (statusText != null && statusText.equals(getString(R.string.no_track))))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            final int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            final int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            }
            else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                // fromTouch filters out the progress updates made by the updater and by the
                // broadcasts, so those do not seek the player back to where it already is.
                if (fromTouch) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // Dragging while another playlist plays only moves the label; it seeks
                            // nothing.
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }
        });
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, while the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                                                                .setPositiveButton(android.R.string.ok, clickListener)
                                                                .setNegativeButton(android.R.string.cancel, clickListener)
                                                                .setOnCancelListener(cancelListener)
                                                                .create();
        dialog.show();
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so only newer
     * versions are asked.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * 50 keeps the settings-screen result apart from request types 1 to 3 in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;

    /**
     * Stores the pending pair, then after confirmation opens the system screen that grants
     * write-settings access to this package. The answer returns through onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          final Intent requestPermissionIntent =
                                          new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          requestPermissionIntent.setData(Uri.parse("package:com.alvera"));
                                          startActivityForResult(requestPermissionIntent, REQUEST_WRITE_SETTINGS);
                                          break;
                                      default:
                                          pendingRequestType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Back from the settings screen: if access is now granted, the stored pair continues to the
     * storage-permission step; otherwise the pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts its play action at the playlist's
            // current index, or 0 when there is no playlist, with player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                final int requestedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.alvera.extra.TRACK_INDEX", requestedIndex);
                intent.putExtra("com.alvera.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Prev and next go to the service only when it is on this playlist. Otherwise only the
            // local current index moves and the list redraws its highlight, with no sound.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; the toast names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // The info entry stores the item and shows the progress dialog; onPrepareDialog then
        // starts the loader. The event counts as handled even when there is no playlist.
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // The group id doubles as request type. Write-settings access is secured first, then
            // storage, and each step keeps the track index in pendingTrackIndex.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_ALARM_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, itemId);
                    }
                }
                break;

            case 4:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String trackDescription = describeTrack(trackItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                                             StationNames.getName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads and then plays the track; live streams and non-downloadable items are
            // skipped. Both PendingIntents get fresh request codes from RequestCodes,
            // because PendingIntents that differ only in extras would otherwise match and reuse
            // one another. The play intent carries the playlist id, the manager prefix, and a
            // PendingIntent for loading the saved playlist.
            case 11:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Drawn before the second RequestCodes.next() call, so the play and load
                        // PendingIntents get different codes.
                        final int requestCode = RequestCodes.next();
                        final String title = trackItem.title;
                        final Intent playIntent = new Intent("com.alvera.audio.action.PLAY",
                                                             null,
                                                             this,
                                                             AudioService.class);
                        playIntent.putExtra("com.alvera.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.alvera.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.alvera.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.alvera.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio473785_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.alvera.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio473785_PlaylistManager.createLoadIntent(this,
                                                                                               "Audio473785_playlist.json");
                        playIntent.putExtra("com.alvera.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound, the download is started directly.
                            // Otherwise the service is started with a DOWNLOAD intent carrying the
                            // same auto-play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, pendingPlayIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.alvera.AudioCache.action.DOWNLOAD",
                                                                         null,
                                                                         getApplicationContext(),
                                                                         AudioCacheService.class);
                                downloadIntent.putExtra("com.alvera.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.alvera.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.alvera.extra.AUTOPLAY_INTENT",
                                                        pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with auto-play off, under the same downloadable and non-live checks
            // as the case above.
            case 12:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.alvera.AudioCache.action.DOWNLOAD",
                                                                     null,
                                                                     getApplicationContext(),
                                                                     AudioCacheService.class);
                            downloadIntent.putExtra("com.alvera.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.alvera.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.download(trackItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; an unbound one leaves the download running.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Both group ids simply play the chosen track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the chosen position is the service's current track of this
            // playlist; any other position does nothing.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restart from the beginning. The current track is also seeked to 0, while any other
            // track only has its stored progress reset, which needs the cache service. The list
            // redraws only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, through the bound service or, when unbound, a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.alvera.AudioCache.action.DELETE",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                            deleteIntent.putExtra("com.alvera.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteItem(trackItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio473785_activity_title);

        // The music controls are inflated from a ViewStub. NO_ID lets the inflated root keep its
        // own layout id, which onToolbarSwatchReady later finds as R.id.music_controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button listeners can only be attached after inflation, since the buttons live in the
        // inflated layout.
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
        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is assumed present; later code calls recycler.getAdapter() without checks.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = StationNames.getNameResId(this);
        }

        // True when the info dialog was open or an info fetch was pending at save time; it makes
        // the load below pass a maximum age of 0 instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded asynchronously and shows the
        // refresh action; a plain one is built at once from the resource arrays and shown.
        if (!Audio473785_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio473785_track_types,
                                                       R.array.Audio473785_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // The name must equal the one used by expandPlaylist so that both paths produce
                // the same playlist identity.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio473785/playlist_3";
                final Playlist.PlaylistExpander loaded = expander.addTracks(this,
                                                                                    R.array.Audio473785_track_files,
                                                                                    R.array.Audio473785_track_titles,
                                                                                    R.array.Audio473785_track_descriptions,
                                                                                    R.array.Audio473785_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupRecycler();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Both flags are set here only on a fresh start, because a restored bundle already
                // held them.
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio473785_track_types,
                                                           R.array.Audio473785_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A playlist that the manager already holds is shown until its work reports.
            if (Audio473785_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio473785_PlaylistManager.getCurrentPlaylist();
                setupRecycler();
            }
            // If the manager is expanding right now, the spinner is requested; without a menu item
            // yet it is deferred to onCreateOptionsMenu.
            if (Audio473785_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colours come from the toolbar theme until a palette swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Stored in the field so that onPrepareDialog and onSaveInstanceState can reach
                // the dialog's child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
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
                break;
            // Cancelling stops the loader and removes the dialog so the next request builds and
            // prepares a fresh one; nothing happens if no loader is running.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareButton) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // A spinner requested before the menu existed is applied now that refreshMenuItem is
        // known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshProgress();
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
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
            }
            break;

            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // The scroll position is saved first, so the list returns to the same row after the
            // expanded playlist arrives.
            case R.id.refresh: {
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Prefers the service's now-playing text plus the current item's shareable URI.
            // Without a service track it falls back to describeTrack on the local current item,
            // and finally to the app name.
            case R.id.share: {
                handled = true;
                String trackDescription = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.uri;
                    }
                }
                // Otherwise use the current track
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        trackDescription = describeTrack(currentItem);
                    }
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                                                 StationNames.getName(this, appNameResId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        changingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                                  getString(R.string.track_has_no_title));
                        }

                        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                        artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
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

                        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                        albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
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

                        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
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

                        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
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

                        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                            // The scroll is posted so that it runs after layout,
                                            // when the description's height and scroll range are
                                            // known.
                                            final ScrollView scrollView =
                                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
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
                }
            }
            break;

            // Starts the info fetch for pendingTrackItem. A live stream fetches its description
            // page unless the URI matches lastBadHtml; an asset or file gets a metadata task. When
            // there is no item, an "unable to get info" runnable is posted.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoDownloadListener callback = new TrackInfoDownloadListener(this, item);
                            FetchDescriptionTask task = new FetchDescriptionTask(callback);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // Known-bad stream: shows title and description only, without stream
                            // statistics.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoLoader = task;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                                // folder leaves the uri as it is.
                                // A playlist still loading after a recreation gives no folder.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                // openFd throws for assets stored compressed; the catch below then
                                // shows the basic info instead.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new UnableToGetInfoRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * A null URI returns false, so it is handled like a known-bad page.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the loader state at once, then posts the UI work to the main thread: it removes the
     * progress dialog, fills the dialog fields and shows the info dialog. A null info, or the
     * instance returned by ShoutcastInfo.empty() (compared by reference), gives a title-only view.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    final String newline = System.getProperty("line.separator");
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song "Tune" become "Radio One",
                            // a blank line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online.
                        final String statusText =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = statusText +
                                             newline +
                                             getString(R.string.metadata_current_listeners,
                                                       info.currentListeners,
                                                       info.uniqueListeners) +
                                             newline +
                                             getString(R.string.metadata_peak_listeners,
                                                       info.peakListeners) +
                                             newline +
                                             getString(R.string.metadata_max_listeners, info.maxListeners) +
                                             newline +
                                             getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // These fields are cleared because this path only has title, stream statistics
                    // and description to show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                MenuItem item = shuffleSubMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
                                                        R.id.shuffle_mode_off :
                                                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeat = getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item = repeatSubMenu.findItem(repeatMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            // The track index comes from pendingTrackIndex, not from the request.
            case REQUEST_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio473785_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none) with the player state and current index in
     * this activity's own preferences file, separate from getPrefs.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Only the row index is read back here.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        changingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.alvera.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class);
            startIntent.putExtra("com.alvera.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!boundToCacheService) {
            // Bound again on each start while not bound; onStop releases it.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Prepare the broadcast receiver to handle broadcasts.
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

        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.newBroadcastFilter());
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
            new IntentFilter("com.alvera.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.alvera.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
            new IntentFilter("com.alvera.Audio473785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alvera.Audio473785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alvera.Audio473785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alvera.Audio473785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alvera.Audio473785.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio473785_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds a completed or pending binding, and resets both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            // Unbinding while a bind is still pending also cancels it.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (boundToCacheService) {
            unbindService(cacheServiceConnection);
            boundToCacheService = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        stopBlink();
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int vibrant, final int primaryIcon) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryIcon);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473785_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist, so another playlist's
     * playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.alvera.broadcast.STATE_CHANGED".equals(action)) {
                final String newState = intent.getStringExtra("com.alvera.extra.STATE");

                // valueOf throws for a null or unknown state name, so the service and this code
                // must share State names.
                final AudioService.State playbackState =
                AudioService.State.valueOf(newState);
                switch (playbackState) {
                    // Stopped resets the seek bar and time and clears the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and resets the position, before the
                    // track has started.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // A pause blinks the elapsed time until playback or a stop calls stopBlink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // The list is redrawn after each state change so the row highlight follows
                // playback.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.alvera.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.alvera.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.alvera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                intent.getStringExtra("com.alvera.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        final AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.alvera.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.alvera.broadcast.ERROR".equals(action)) {
                // Errors take the title slot; a missing message leaves the title unchanged.
                final String message = intent.getStringExtra("com.alvera.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the current track.
     * If the service holds a different playlist, nothing is handed over. Otherwise the service's
     * index is kept when its item matches the service's current item; if not, the current item is
     * searched for in the new list, first as an item and then by URI. The player state is copied
     * across as well.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's playlist equals ours, no index mapping is done; only the player
            // state is copied.
            if (!servicePlaylist.equals(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Example: the service is at index 3 and its item there is the current item, so
                // the new playlist is set to index 3 if that index is valid in it.
                int newPlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                if (newPlaylistTrackIndex == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(newPlaylistTrackIndex),
                                        audioService.getCurrentItem()))
                {
                    final AudioItem currentTrackItem = audioService.getCurrentItem();
                    newPlaylistTrackIndex = -1;
                    if (currentTrackItem != null) {
                        newPlaylistTrackIndex = newPlaylist.indexOf(currentTrackItem);
                        if (newPlaylistTrackIndex == -1) {
                            newPlaylistTrackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                        }
                    }
                }
                if (newPlaylist.isValidIndex(newPlaylistTrackIndex)) {
                    newPlaylist.setCurrentIndex(newPlaylistTrackIndex);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    /**
     * Handles the playlist manager's load, expand and error broadcasts; loading and expanding both
     * replace the playlist and refresh the list and indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alvera.Audio473785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one.
                boolean wasPlaying = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                // The modes are read before the field changes, because getRepeatMode and
                // getShuffleMode may fall back to the current playlist's values.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local variable shadows the field, so every write to the field goes through
                // Audio473785.this.
                Playlist playlist = Audio473785_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio473785.this.playlist = playlist;
                    Audio473785.this.playlist.repeatMode = repeatMode;
                    Audio473785.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio473785.this.playlist);
                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved right away, while an expanded one is saved by the
                    // manager because expandPlaylist requests SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(Audio473785.this.playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();

                    // Resumes the elapsed-time blink if the service is paused on the new playlist.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            final AudioService.State state = audioService.getState();
                            if (state == AudioService.State.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.alvera.Audio473785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.alvera.Audio473785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio473785_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio473785.this.playlist = playlist;
                    Audio473785.this.playlist.repeatMode = repeatMode;
                    Audio473785.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio473785.this.playlist);
                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(Audio473785.this.playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.alvera.Audio473785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.alvera.Audio473785.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString;
                final PlaylistStatus status;
                // valueOf throws for an unknown status name; only ERROR_EXPANDING hides the
                // spinner.
                if ((statusString = intent.getStringExtra("com.alvera.PlaylistManager.extra.STATUS")) != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alvera.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.alvera.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Before starting SetRingtoneService with the item, the playlist folder and the sound type, it
     * checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the device has telephony when a ringtone is requested. Each
     * failed check shows its own toast.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item == null) {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
                else {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream,
                                                   typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.alvera.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.alvera.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.alvera.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeStringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeStringId);
    }

    /**
     * Each tick applies blinkVisible to the elapsed-time label and then flips it; BlinkController
     * decides when ticks happen.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The local index is set first, and the item is then looked up through the adapter, so a
     * missing adapter or item stops here with the index already moved. When the service exists, it
     * receives the playlist and a play intent; a service that is not bound yet is bound with that
     * same intent, otherwise the controls refresh at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final AudioListAdapter audioListAdapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem trackItem = null;
        if (audioListAdapter != null) {
            trackItem = audioListAdapter.getItem(trackIndex);
        }
        if (trackItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                                             null,
                                             Audio473785.this,
                                             audioService.getClass());
            intent.putExtra("com.alvera.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces setTrackTitle to look up the title view again on its next call.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * With the refresh item present, its action view becomes the progress layout; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean wait = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            wait = false;
        }
        showRefreshProgress = wait;
    }

    /**
     * Restores the normal refresh icon and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        showRefreshProgress = false;
    }

    /**
     * The playlist is handed over through the static setCurrentPlaylist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.alvera.Audio473785.PlaylistManager.action.SAVE",
                                         null,
                                         this,
                                         Audio473785_PlaylistManager.class);
        intent.putExtra("com.alvera.PlaylistManager.extra.FILENAME",  "Audio473785_playlist.json");
        Audio473785_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Reconciles the cache records with the playlist once both the cache service and the playlist are known. */
    private void syncCache() {
        // Needs both the playlist and the cache service; a task already held in cacheTask blocks a
        // new one.
        if (playlist != null && audioCacheService != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Runs on a background thread through the activity reference set before execute. It walks the
     * playlist and reconciles each track's cache record with the files on disk and with the
     * service's playback. It returns whether any record changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio473785 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean enablecache = CachePolicy.isCachingEnabled();
                boolean autodownload = CachePolicy.resumeQueued();
                int count;
                String name;
                AudioItem audioitem;
                CacheItem.CacheState cachestate;
                if (activity.audioService != null) {
                    boolean isplaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used so that no
                    // row counts as the current one.
                    AudioItem nowplaying = (isplaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();
                    int i = 0;
                    while (i < count) {
                        if (isCancelled()) {
                            break;
                        }
                        audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            name = audioitem.uri;
                            boolean ishighlighted = audioitem.isSameAs(nowplaying);
                            if (activity.audioCacheService.hasItem(name)) {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(name);
                                if (cacheitem.cached) {
                                    boolean fileUsable = false;
                                    // A cached file counts as usable only while caching is
                                    // enabled, the record names a non-empty file and that file
                                    // exists under the cache path. Example: a record flagged
                                    // cached whose file was deleted loses its flag.
                                    if ((enablecache) && (activity.audioCacheService != null) && (cacheitem.fileName != null) && (cacheitem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheitem.fileName)).exists())) {
                                        fileUsable = true;
                                    }
                                    if (!fileUsable) {
                                        activity.audioCacheService.setItemFlag(name, false);
                                        anyChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the cached flag is flagged when
                                    // its file exists and reset to NONE when it does not; either
                                    // way it counts as a change.
                                    if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileUsable = false;
                                        if ((enablecache) && (activity.audioCacheService != null) && (cacheitem.fileName != null) && (cacheitem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheitem.fileName)).exists())) {
                                            fileUsable = true;
                                        }
                                        if (fileUsable) {
                                            activity.audioCacheService.setItemFlag(name, true);
                                        } else {
                                            activity.audioCacheService.setItemState(name, CacheItem.CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }
                                cachestate = cacheitem.state;
                                // Queued tracks resume downloading only when the policy allows it,
                                // and never for live streams or non-downloadable items.
                                if ((autodownload) && (cachestate == CacheItem.CacheState.QUEUED)) {
                                    if ((audioitem.isDownloadable()) && (!audioitem.type.isLiveStream())) {
                                        activity.audioCacheService.download(audioitem.uri);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING) || (cachestate == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record on any track other than the
                                    // service's current one is marked STOPPED.
                                    if ((!isplaying) || (!ishighlighted)) {
                                        activity.audioCacheService.setItemState(name, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current track's state follows the service whether or not it had
                            // a cache record: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if ((isplaying) && (ishighlighted)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {

                                        activity.audioCacheService.setItemState(name, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(name, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(name, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                        i += 1;
                    }
                } else {
                    // Without an audio service, only the file checks run; there is no queue
                    // resumption and no playing states.
                    count = activity.playlist.size();
                    int i = 0;
                    while (i < count) {
                        if (isCancelled()) {
                            break;
                        }
                        audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            name = audioitem.uri;
                            if (activity.audioCacheService.hasItem(name)) {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(name);
                                if (cacheitem.cached) {
                                    boolean fileUsable = false;
                                    if ((enablecache) && (activity.audioCacheService != null) && (cacheitem.fileName != null) && (cacheitem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheitem.fileName)).exists())) {
                                        fileUsable = true;
                                    }
                                    if (!fileUsable) {
                                        activity.audioCacheService.setItemFlag(name, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileUsable = false;
                                    if ((enablecache) && (activity.audioCacheService != null) && (cacheitem.fileName != null) && (cacheitem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheitem.fileName)).exists())) {
                                        fileUsable = true;
                                    }
                                    if (fileUsable) {
                                        activity.audioCacheService.setItemFlag(name, true);
                                    } else {
                                        activity.audioCacheService.setItemState(name, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                        i += 1;
                    }
                }
            }
            return anyChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean)result;
            if (!isCancelled()) {
                if (anyChanged.booleanValue()) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
