/*
 * Drives the playlist manager by calling its handlers directly. SAVE writes the static current
 * playlist to a file. LOAD reads it back subject to a maximum age. EXPAND builds a list from
 * resource arrays, one entry of which the StubHostServer serves, and CANCEL makes the next EXPAND
 * report cancellation. Each outcome is checked twice: as the last local broadcast, and as the
 * status that readStatus returns. The last test repeats the cycle on the Audio473776 manager,
 * which uses its own action prefix.
 */
package com.alvera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.alvera.stubs.StubHostServer;

import java.util.ArrayList;
import java.util.List;

/** Audio473779_PlaylistManager, driven with its intents as IntentService delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are PREFIX + "action." + name, and broadcasts are PREFIX + "broadcast." + name.
     */
    private static final String PREFIX = Audio473779_PlaylistManager.getActionPrefix();
    private static final String FILE = "Audio473779_playlist.json";

    /**
     * Shared by every receiver that record() registers, in delivery order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio473779_PlaylistManager manager;

    @Before
    public void setUp() {
        AppHarness.newProcess();
        manager = Robolectric.buildService(Audio473779_PlaylistManager.class).create().get();
        // ERROR is recorded too, so the cancellation test can see its report.
        record(manager, PREFIX, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // The current playlist is static and shared. Each test starts from this one-track list
        // with the id "Audio473779:list".
        Audio473779_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio473779:list", "list")
                .expand(new String[] {"http://localhost:8707/audio/tone-a.wav"}, new String[] {"Tone A"},
                        new String[] {"A tone"}, new String[] {"file"}).build());
    }

    private Intent request(String action, long maxAge) {
        // The explicit component targets the manager. Every request carries the file name and a
        // maximum age in milliseconds.
        return new Intent(PREFIX + "action." + action, null, manager, Audio473779_PlaylistManager.class)
                .putExtra(Audio473779_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio473779_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    /**
     * Renders the latest broadcast as its action without the prefix, plus the status extra if
     * there is one. A STALE load, for example, becomes "broadcast.PLAYLIST_NOT_LOADED STALE".
     * Throws if nothing was recorded.
     */
    private String lastBroadcast() {
        // Local broadcasts are posted to the main looper, so they must be drained first.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra(Audio473779_PlaylistManager.EXTRA_STATUS);
        return last.getAction().substring(PREFIX.length()) + (status != null ? " " + status : "");
    }

    @Test
    public void savesAndLoadsThePlaylistWithBroadcastsAndStatus() {
        // Runs synchronously on the test thread, as IntentService's worker would run it.
        manager.onHandleIntent(request("SAVE", 0));
        assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, Audio473779_PlaylistManager.readStatus(manager));

        // Cleared so that the list checked at 233 can only have come from the file.
        Audio473779_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(request("LOAD", 60_000));
        assertEquals("broadcast.PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, Audio473779_PlaylistManager.readStatus(manager));
        Playlist loaded = Audio473779_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio473779:list", loaded.id);
        assertEquals("Tone A", loaded.getItem(0).title);
    }

    @Test
    public void anExpiredOrMissingFileIsNotLoaded() throws InterruptedException {
        manager.onHandleIntent(request("SAVE", 0));
        // After 20 ms the saved file is older than the 10 ms limit, so the load reports STALE.
        Thread.sleep(20);
        manager.onHandleIntent(request("LOAD", 10));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        // With the file gone, even the LOAD whose age is 0 reports NOT_FOUND, and that status
        // persists for readStatus.
        manager.deleteFile(FILE);
        manager.onHandleIntent(request("LOAD", 0));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio473779_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandsTheM3uEntryServedByTheHostAndKeepsTheListsModes() {
        // The EXPAND below needs the host, since one entry in the track files is fetched from it.
        StubHostServer.start();
        // Set before expanding, so the asserts can show that expansion keeps the list's id and
        // repeat mode.
        Audio473779_PlaylistManager.getCurrentPlaylist().repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        manager.onHandleIntent(request("EXPAND", 0)
                .putExtra(Audio473779_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio473779_track_files)
                .putExtra(Audio473779_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio473779_track_titles)
                .putExtra(Audio473779_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.Audio473779_track_descriptions)
                .putExtra(Audio473779_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio473779_track_types));
        assertEquals("broadcast.PLAYLIST_EXPANDED", lastBroadcast());
        assertEquals(PlaylistStatus.EXPANDED, Audio473779_PlaylistManager.readStatus(manager));
        Playlist expanded = Audio473779_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio473779:list", expanded.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // The arrays expand to four tracks, and the last one (index 3) is tone-b from the host.
        assertEquals(4, expanded.size());
        assertEquals("http://localhost:8707/audio/tone-b.wav", expanded.getUri(3));
    }

    @Test
    public void aCancelledExpansionReportsOnlyItsCancellation() {
        // CANCEL goes through onStartCommand rather than the handler, so it is recorded before the
        // queued EXPAND runs. Clearing the list afterwards makes the size check count only what
        // that EXPAND sends.
        manager.onStartCommand(request("CANCEL", 0), 0, 1);
        broadcasts.clear();
        manager.onHandleIntent(request("EXPAND", 0));
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", lastBroadcast());
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio473779_PlaylistManager.readStatus(manager));
    }

    @Test
    public void theManagerWithoutAScreenAnswersItsIntentsToo() {
        StubHostServer.start();
        // A second manager with its own prefix and status. It is given the same playlist object.
        Audio473776_PlaylistManager orphan = Robolectric.buildService(Audio473776_PlaylistManager.class).create().get();
        String prefix = "com.alvera.Audio473776.PlaylistManager.";
        record(orphan, prefix, "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        Audio473776_PlaylistManager.setCurrentPlaylist(Audio473779_PlaylistManager.getCurrentPlaylist());
        // These intents name no component, since onHandleIntent is called directly. The LOAD
        // carries no max-age extra and still gives FRESH.
        orphan.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(Audio473779_PlaylistManager.EXTRA_FILENAME,
                "Audio473776_playlist.json"));
        orphan.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(Audio473779_PlaylistManager.EXTRA_FILENAME,
                "Audio473776_playlist.json"));
        assertEquals(PlaylistStatus.FRESH, Audio473776_PlaylistManager.readStatus(orphan));
        orphan.onHandleIntent(new Intent(prefix + "action.EXPAND")
                .putExtra(Audio473779_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio473779_track_files)
                .putExtra(Audio473779_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio473779_track_titles)
                .putExtra(Audio473779_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.Audio473779_track_descriptions)
                .putExtra(Audio473779_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio473779_track_types));
        assertEquals(PlaylistStatus.EXPANDED, Audio473776_PlaylistManager.readStatus(orphan));
        assertEquals(4, Audio473776_PlaylistManager.getCurrentPlaylist().size());
        orphan.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // An EXPAND with no resource extras, after CANCEL, ends as CANCELLED_EXPANDING.
        orphan.onHandleIntent(new Intent(prefix + "action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio473776_PlaylistManager.readStatus(orphan));
        // One idle delivers all four queued broadcasts at once. The expected string ends in a
        // space because each action is followed by one.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder answers = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            answers.append(broadcast.getAction().substring(prefix.length())).append(' ');
        }
        assertEquals("broadcast.PLAYLIST_SAVED broadcast.PLAYLIST_LOADED broadcast.PLAYLIST_EXPANDED broadcast.ERROR ",
                answers.toString());
    }

    /** Keeps the broadcasts with these names that a manager with that prefix sends. */
    private void record(Context context, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        // Adding CATEGORY_DEFAULT does not shut out broadcasts that carry no category, because an
        // intent without categories matches any filter's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : names) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }
}
