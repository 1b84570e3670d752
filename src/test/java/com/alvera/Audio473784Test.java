/*
 * Opens the Audio473784 screen from launcher row 1 before each test and drives its three-row
 * playlist. The tests cover playback, the mode buttons and menu, the absent refresh entry, and
 * track info for the stream and the asset. They also cover cancelling a fetch, the notification
 * sound, sharing and recreation, each on a fresh harness.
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

/** Audio473784 opened from the launcher and driven as a user would. Its playlist is plain: a file, a stream, an asset. */
@RunWith(RobolectricTestRunner.class)
public class Audio473784Test {

    private AppHarness harness;
    private ActivityController<Audio473784> controller;
    private Audio473784 screen;

    @Before
    public void open() {
        harness = new AppHarness();
        controller = harness.open(Audio473784.class, 1);
        screen = controller.get();
    }

    @Test
    public void showsThePlaylistBuiltFromItsArrays() {
        // Rows 0, 1 and 2 are the file, the stream and the asset, as the later tests rely on.
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Tone A", AppHarness.rowTitle(screen, 0));
        assertEquals("Alvera Live", AppHarness.rowTitle(screen, 1));
        assertEquals("Bells", AppHarness.rowTitle(screen, 2));
    }

    @Test
    public void playsPausesMovesOnAndStops() {
        AudioService service = harness.service(AudioService.class);
        harness.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(service.getNowPlayingText(), AppHarness.text(screen, R.id.track_title));

        harness.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next from the first row moves to the stream at row 1.
        harness.click(screen, R.id.next);
        assertEquals("Alvera Live", service.getCurrentItem().title);
        harness.click(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.service(AudioService.class).getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // The menu's ALL_TRACKS replaces the ONE_TRACK set by the indicator tap.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service(AudioService.class).getRepeatMode());

        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        // Called directly so the checks reflect the modes chosen on this same screen.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void aPlainPlaylistOffersNoRefresh() {
        // findItem gives null because this screen's options menu holds no refresh entry.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void showsAStreamsStatus() {
        harness.contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        assertTrue(AppHarness.dialogText(R.id.title_text).startsWith("Alvera Live"));
        // The stream's title starts with its row name, and its status text holds the figure for
        // bitrate 64.
        assertTrue(AppHarness.dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() {
        AudioItem stream = ((AudioListAdapter) screen.recyclerView.getAdapter()).getItem(1);
        // The callback is driven directly: an error code of -2 leaves lastBadHtml unset, while -1
        // marks the stream so that no task runs later.
        DescriptionDownloadCallback callback = new DescriptionDownloadCallback(screen, stream);
        callback.onError(stream.uri, -2);
        assertNull(screen.lastBadHtml);
        callback.onError(stream.uri, -1);
        harness.contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        assertNull(screen.trackInfoTask);
        // With the fetch skipped, the dialog falls back to the row's title.
        assertEquals("Alvera Live", AppHarness.dialogText(R.id.title_text));
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        AppHarness.tagAsset(screen, "Audio473784/playlist_2/bells.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        AppHarness.tagAsset(screen, "Audio473784/playlist_2/bells.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // Album and year come from the tags. Title and description are not tagged, so they come
        // from the screen's own data for the row.
        harness.contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Bells", AppHarness.dialogText(R.id.title_text));
        assertEquals("Chimes", AppHarness.dialogText(R.id.album_text));
        assertEquals("2026", AppHarness.dialogText(R.id.year_text));
        assertEquals("Bells from the app", AppHarness.dialogText(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        // The fetch for the stream is left pending so the progress dialog can be cancelled.
        AppHarness.choose(screen, 1, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        FetchTask task = screen.trackInfoTask;
        progress.cancel();
        harness.pump();
        assertTrue(task.isCancelled());
        // Cancelling also clears the item the screen was fetching for.
        assertNull(screen.currentTrackItem);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void setsANotificationSound() {
        // Row 2 is the asset track.
        harness.assertSetsNotificationSound(screen, 2);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        assertEquals("Listening to Tone A http://localhost:8707/audio/tone-a.wav",
                harness.shareRow(screen, 0).getStringExtra(Intent.EXTRA_TEXT));
        String nowPlaying = harness.sharePlaying(screen).getStringExtra(Intent.EXTRA_TEXT);
        AudioService service = harness.service(AudioService.class);
        // Here the now-playing share text ends with the playing item's address, unlike on the
        // Audio473779 screen.
        assertEquals("Listening to " + service.getNowPlayingText() + " " + service.getCurrentItem().uri, nowPlaying);
    }

    @Test
    public void rotationKeepsTheInfoDialog() {
        // Row 1, the stream, is the row whose title text must survive recreation.
        harness.assertRecreationKeepsTrackInfo(controller, 1, R.id.title_text);
    }
}
