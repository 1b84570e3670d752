/*
 * Drives the Audio473787 screen, whose playlist manager expands an M3U entry, a stream and an
 * asset into four rows, with the M3U's two tracks first. It makes the same user-level checks as
 * the other expandable screen. It adds that a refresh keeps the playing track at its index and
 * playing, that the shuffle mode is read from the service's playlist, and that stop clears the
 * title label. The manager's status and playlist are reached through static calls.
 */
package com.alvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio473787 opened from the launcher and driven as a user would. Its playlist is expandable: M3U, stream, asset. */
@RunWith(RobolectricTestRunner.class)
public class Audio473787Test {

    private AppHarness harness;
    private ActivityController<Audio473787> controller;
    private Audio473787 screen;

    @Before
    public void open() {
        harness = new AppHarness();
        controller = harness.open(Audio473787.class, 4);
        screen = controller.get();
    }

    @Test
    public void showsThePlaylistExpandedByItsManager() {
        // The status here is read with readStatus. SAVED shows that the expansion finished while
        // the screen was being opened.
        assertEquals(PlaylistStatus.SAVED, Audio473787_PlaylistManager.readStatus(screen));
        // The rows are Tone A at row 0 and Tone B at row 1, both from the M3U, then the stream at
        // row 2 and the asset at row 3.
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Stub Host - Tone A", AppHarness.rowTitle(screen, 0));
        assertEquals("Alvera Live", AppHarness.rowTitle(screen, 2));
        assertEquals("Harp", AppHarness.rowTitle(screen, 3));
    }

    @Test
    public void playsPausesMovesOnAndStops() {
        AudioService service = harness.service(AudioService.class);
        harness.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Stub Host - Tone A", service.getCurrentItem().title);
        assertEquals(service.getNowPlayingText(), AppHarness.text(screen, R.id.track_title));
        harness.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        harness.click(screen, R.id.next);
        assertEquals("Stub Host - Tone B", service.getCurrentItem().title);
        harness.click(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After stop the title label is emptied rather than left on the last track.
        assertEquals("", AppHarness.text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        AudioService service = harness.service(AudioService.class);
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each mode change is checked on the service straight away. Turning shuffle off through
        // the menu puts the playlist back to SEQUENTIAL.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
    }

    @Test
    public void refreshExpandsAgainAndKeepsThePlayingTrack() {
        // Clicking row 1 starts Tone B, and pumping lets the service start it.
        AppHarness.row(screen, 1).itemView.performClick();
        harness.pump();
        Audio473787_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        harness.pump();
        Playlist expanded = Audio473787_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio473787_PlaylistManager.readStatus(screen));
        assertEquals(4, expanded.size());
        // After the playlist is cleared and expanded again, the current index is still 1 and
        // playback goes on, so refresh does not move the queue back to the start.
        assertEquals(1, expanded.getCurrentIndex());
        assertTrue(harness.service(AudioService.class).isPlaying());
    }

    @Test
    public void showsAStreamsStatus() {
        harness.contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        assertTrue(AppHarness.dialogText(R.id.title_text).startsWith("Alvera Live"));
        assertTrue(AppHarness.dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() {
        // The stream is at row 2 on this screen.
        AudioItem stream = ((AudioListAdapter) screen.recyclerView.getAdapter()).getItem(2);
        Audio473787_DescriptionListener listener = new Audio473787_DescriptionListener(screen, stream);
        // An error code of -2 leaves lastBadHtml null. A following -1 makes the next request start
        // no fetch task and show only the title.
        listener.onError(stream.uri, -2);
        assertNull(screen.lastBadHtml);
        listener.onError(stream.uri, -1);
        harness.contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        assertNull(screen.fetchTask);
        assertEquals("Alvera Live", AppHarness.dialogText(R.id.title_text));
    }

    @Test
    public void showsTheTagsOfAnAssetFromItsPlaylistFolder() throws Exception {
        // The asset is read from the playlist_5 folder under this screen's asset directory. The
        // description comes from the app's data, not from the tags.
        AppHarness.tagAsset(screen, "Audio473787/playlist_5/harp.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Strings");
        AppHarness.tagAsset(screen, "Audio473787/playlist_5/harp.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        harness.contextMenu(screen, 3, R.string.audio_context_menu_track_info);
        assertEquals("Strings", AppHarness.dialogText(R.id.album_text));
        assertEquals("2026", AppHarness.dialogText(R.id.year_text));
        assertEquals("A harp from the app", AppHarness.dialogText(R.id.description_text));
        assertNull(screen.pendingTrackItem);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        AppHarness.choose(screen, 2, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The task is captured first so it can be checked after the cancel. After the pump, it is
        // cancelled, no item is pending and no track info is showing.
        FetchTask task = screen.fetchTask;
        progress.cancel();
        harness.pump();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTrackItem);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void setsTheAssetAsNotificationSound() {
        harness.assertSetsNotificationSound(screen, 3);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        // Row 0 is the first M3U track, so its shared text carries that track's title and URI.
        assertEquals("Listening to Stub Host - Tone A http://localhost:8707/audio/tone-a.wav",
                harness.shareRow(screen, 0).getStringExtra(Intent.EXTRA_TEXT));
        String nowPlaying = harness.sharePlaying(screen).getStringExtra(Intent.EXTRA_TEXT);
        AudioService service = harness.service(AudioService.class);
        assertEquals("Listening to " + service.getNowPlayingText() + " " + service.getCurrentItem().uri, nowPlaying);
    }

    @Test
    public void rotationWhileAnAssetIsReadBeforeThePlaylistIsBack() {
        AppHarness.choose(screen, 3, R.string.audio_context_menu_track_info);
        // Recreating while the asset's tags are being read must still give the new instance all
        // four expanded rows.
        assertEquals(4, harness.recreateFetching(controller).recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void rotationKeepsTheInfoDialog() {
        harness.assertRecreationKeepsTrackInfo(controller, 2, R.id.title_text);
    }
}
