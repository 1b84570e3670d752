/*
 * Exercises AudioService under Robolectric through the same bind and start-command paths a screen
 * uses. setUp gives the MediaPlayer shadow a duration for each track so that preparing and
 * completing can happen, binds the service and records every state broadcast it sends. It also
 * builds a two-track playlist. send() delivers one command and then drains the main looper, so the
 * asserts see the posted callbacks and broadcasts. The tests walk play, pause, next and stop; the
 * three repeat modes at a track's end; and a play whose playlist must first be loaded from a file.
 */
package com.alvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService, bound and started as the screens do, playing tracks that the host's MediaPlayer shadow knows. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Parallel to the titles and types given at 66. Index 0 is an asset name resolved inside the
     * playlist folder, and index 1 is a URL served by the host.
     */
    private static final String[] FILES = {"chime.wav", "http://localhost:8707/audio/tone-b.wav"};

    /**
     * Filled in arrival order, so the tests can compare whole sequences of states.
     */
    private final List<String> states = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        AppHarness.newProcess();
        // The asset path must be the folder from 64 joined with FILES[0], so that the shadow's
        // data source matches what the service opens.
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio473779/playlist_1/chime.wav")) {
            // MediaInfo(3000, 0) gives a 3000 ms duration with no preparation delay. The
            // idleFor(3000) steps below rely on this to reach a track's end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[1]), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // One intent serves both as the controller's start intent and as the bind intent.
        Intent bind = new Intent("com.alvera.audio.action.START").putExtra("com.alvera.extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(bind);
        // The test keeps the instance that the binder hands out, as a bound screen would.
        service = (AudioService) binder.serviceReference.get();
        // LocalBroadcastManager delivers through the main looper, so states grows only when that
        // looper is idled.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.alvera.extra.STATE"));
            }
        }, new IntentFilter("com.alvera.broadcast.STATE_CHANGED"));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio473779:list",
                "Audio473779/playlist_1");
        // The notification's content intent opens this class, as checked at 84.
        expander.ownerClassName = "com.alvera.Audio473779";
        playlist = expander.expand(FILES, new String[] {"Chime", "Tone B"}, new String[] {"", ""},
                new String[] {"asset", "file"}).build();
    }

    /**
     * Commands that take no track pass index -1.
     */
    private void send(String action, int index) {
        controller.withIntent(new Intent(action, null, service, AudioService.class)
                .putExtra("com.alvera.extra.TRACK_INDEX", index)).startCommand(0, 1);
        // Runs the queued preparation, completion and broadcast callbacks before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseNextAndStopMoveThroughTheStatesAndBroadcastThem() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getNowPlayingText());
        // The foreground notification's tap intent must reopen the owning screen and mark itself
        // with fromNotification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.alvera.Audio473779", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getStopAction(), -1);
        // Next passes through Preparing again before Playing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Preparing", "Playing", "Stopped"), states);
        assertTrue(service.isStopped());
    }

    @Test
    public void atATracksEndRepeatModeChoosesTheNextTrack() {
        service.setPlaylist(playlist);
        // With ONE_TRACK, the end of track 1 after 3000 ms leaves track 1 current.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertSame(playlist.getItem(1), service.getCurrentItem());

        // With ALL_TRACKS, ending the last track (index 1) wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertSame(playlist.getItem(0), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(service.isStopped());
        // Nine states, counted as Preparing and Playing for each of the four starts plus the final
        // Stopped.
        assertEquals(9, states.size());
    }

    @Test
    public void aPlayForAListNotHeldYetLoadsItThenPlays() {
        // Saves the playlist to a file first, so the load intent has something to read.
        Audio473779_PlaylistManager manager =
                Robolectric.buildService(Audio473779_PlaylistManager.class).create().get();
        Audio473779_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(new Intent(Audio473779_PlaylistManager.ACTION_SAVE)
                .putExtra(Audio473779_PlaylistManager.EXTRA_FILENAME, "Audio473779_playlist.json"));
        Intent load = Audio473779_PlaylistManager.createLoadIntent(service, "Audio473779_playlist.json");

        // The service was never given this playlist. It shows the TITLE extra at once (129) and
        // fires the load PendingIntent.
        controller.withIntent(new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra("com.alvera.extra.TRACK_INDEX", 1)
                .putExtra("com.alvera.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.alvera.extra.TITLE", "Tone B")
                .putExtra("com.alvera.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 0, load, 0)))
                .startCommand(0, 1);
        assertEquals("Tone B", service.getNowPlayingText());
        // Under Robolectric the pending intent only records a started service. The test hands that
        // intent to the manager itself, and idling then delivers the loaded list so playback can
        // start.
        manager.onHandleIntent(shadowOf(service).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
        // The loaded list is a new instance that isSamePlaylist still matches.
        assertTrue(service.getPlaylist() != playlist && service.getPlaylist().isSamePlaylist(playlist));
    }
}
