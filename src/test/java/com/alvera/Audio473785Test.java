/*
 * Drives the Audio473785 screen through Robolectric the way a user would. It checks that the
 * playlist manager expands the playlist into four rows, and that the play, pause, next and stop
 * buttons reach the shared AudioService. It also covers the shuffle, repeat and refresh menus, the
 * track-info dialog, the notification sound and sharing. Each test starts from a new AppHarness
 * and a newly opened screen, so playback and dialog state do not carry over. The playlist manager
 * is reached only through static calls, so tests that clear its playlist or change its folder
 * change that shared state.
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
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio473785 opened from the launcher and driven as a user would. Its playlist is expandable: stream, M3U, asset. */
@RunWith(RobolectricTestRunner.class)
public class Audio473785Test {

    /**
     * All clicks, context-menu choices, service lookups and looper pumping go through the harness,
     * so every test acts on the app as a whole rather than on the activity alone.
     */
    private AppHarness harness;
    private ActivityController<Audio473785> controller;
    private Audio473785 screen;

    @Before
    public void open() {
        harness = new AppHarness();
        // The controller is kept so the rotation tests can recreate the activity through it.
        // `screen` is the live instance that the harness helpers act on.
        controller = harness.open(Audio473785.class, 2);
        screen = controller.get();
    }

    @Test
    public void showsThePlaylistExpandedByItsManager() {
        assertEquals(PlaylistStatus.SAVED, Audio473785_PlaylistManager.getStatus(screen));
        // Three playlist entries become four rows. The M3U entry yields two tracks, at rows 1 and
        // 2, between the stream at row 0 and the asset at row 3.
        assertEquals(4, screen.recycler.getAdapter().getItemCount());
        assertEquals("Alvera Live", AppHarness.rowTitle(screen, 0));
        assertEquals("Stub Host - Tone B", AppHarness.rowTitle(screen, 2));
        assertEquals("Gong", AppHarness.rowTitle(screen, 3));
    }

    @Test
    public void playsPausesMovesOnAndStops() {
        AudioService service = harness.service(AudioService.class);
        // Play starts at row 0, so the current item is the stream. The title view shows the
        // service's own now-playing text, not the row title.
        harness.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Alvera Live", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(service.getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText());

        harness.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next from row 0 moves to row 1, the first track taken from the M3U.
        harness.click(screen, R.id.next);
        assertEquals("Stub Host - Tone A", service.getCurrentItem().title);
        harness.click(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        // Turning shuffle on is confirmed only by a toast. One click on the repeat indicator gives
        // ONE_TRACK, and the menu items then set each mode directly instead of stepping through
        // the modes.
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.service(AudioService.class).getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service(AudioService.class).getRepeatMode());

        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so that the check marks are rebuilt from the
        // modes the menu clicks just set.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Clearing the current playlist makes the refresh expand from nothing. Pumping lets that
        // expansion finish before the status and the size are read.
        Audio473785_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        harness.pump();
        assertEquals(PlaylistStatus.SAVED, Audio473785_PlaylistManager.getStatus(screen));
        assertEquals(4, Audio473785_PlaylistManager.getCurrentPlaylist().size());
        // Once the expansion has finished, the refresh item has no action view.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void showsAStreamsStatus() {
        // The stream's dialog starts with its title and includes the bitrate 64, formatted through
        // the metadata_bitrate string.
        harness.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertTrue(AppHarness.dialogText(R.id.title_text).startsWith("Alvera Live"));
        assertTrue(AppHarness.dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() {
        AudioItem stream = ((AudioListAdapter) screen.recycler.getAdapter()).getItem(0);
        // The listener is built by hand so that its error path can be driven without a real fetch.
        TrackInfoDownloadListener listener = new TrackInfoDownloadListener(screen, stream);
        // An error code of -2 leaves lastBadHtml null. A following -3 is enough to make the next
        // track-info request start no loader and show only the title.
        listener.onError(stream.uri, -2);
        assertNull(screen.lastBadHtml);
        listener.onError(stream.uri, -3);
        harness.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertNull(screen.trackInfoLoader);
        assertEquals("Alvera Live", AppHarness.dialogText(R.id.title_text));
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        // Tags are attached to the asset's path under the playlist folder. The dialog therefore
        // shows what the retriever reads from that file, and no track item is left pending
        // afterwards.
        AppHarness.tagAsset(screen, "Audio473785/playlist_3/gong.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Temple");
        AppHarness.tagAsset(screen, "Audio473785/playlist_3/gong.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        harness.contextMenu(screen, 3, R.string.audio_context_menu_track_info);
        assertEquals("Gong", AppHarness.dialogText(R.id.title_text));
        assertEquals("Temple", AppHarness.dialogText(R.id.artist_text));
        assertEquals("2026", AppHarness.dialogText(R.id.year_text));
        assertNull(screen.pendingTrackItem);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() {
        // Pointing the playlist folder at a name with no assets makes the asset unreadable. The
        // dialog then falls back to the title and description and hides the artist line.
        Audio473785_PlaylistManager.getCurrentPlaylist().folder = "missing";
        harness.contextMenu(screen, 3, R.string.audio_context_menu_track_info);
        assertEquals("Gong", AppHarness.dialogText(R.id.title_text));
        assertEquals("A gong from the app", AppHarness.dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        AppHarness.choose(screen, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The task is captured before cancelling so it can still be checked afterwards. After the
        // pump, the task is cancelled, no item is pending and the screen is no longer showing
        // track info.
        FetchTask task = screen.trackInfoLoader;
        progress.cancel();
        harness.pump();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTrackItem);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void setsANotificationSound() {
        harness.assertSetsNotificationSound(screen, 3);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        // Sharing a row sends "Listening to" followed by the row title and its URI. Sharing what
        // is playing uses the service's now-playing text and the current item's URI instead.
        assertEquals("Listening to Stub Host - Tone A http://localhost:8707/audio/tone-a.wav",
                harness.shareRow(screen, 1).getStringExtra(Intent.EXTRA_TEXT));
        String nowPlaying = harness.sharePlaying(screen).getStringExtra(Intent.EXTRA_TEXT);
        AudioService service = harness.service(AudioService.class);
        assertEquals("Listening to " + service.getNowPlayingText() + " " + service.getCurrentItem().uri, nowPlaying);
    }

    @Test
    public void rotationWhileAnAssetIsReadBeforeThePlaylistIsBack() {
        // Track info is chosen for the asset and the activity is then recreated while that fetch
        // is running. The new instance must still show all four expanded rows.
        AppHarness.choose(screen, 3, R.string.audio_context_menu_track_info);
        assertEquals(4, harness.recreateFetching(controller).recycler.getAdapter().getItemCount());
    }

    @Test
    public void rotationKeepsTheInfoDialog() {
        harness.assertRecreationKeepsTrackInfo(controller, 0, R.id.title_text);
    }
}
