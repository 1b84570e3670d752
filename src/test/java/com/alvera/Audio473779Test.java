/*
 * Opens the Audio473779 screen from launcher row 0 before every test and checks its playlist,
 * player controls, modes, sharing, ringtone, track info and recreation. Each test gets a fresh
 * harness, so services and static managers start empty. The harness's pump lets the app finish
 * each step, while tests that must catch work in flight call choose or recreate without it.
 */
package com.alvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import com.alvera.stubs.StubHostServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio473779 opened from the launcher and driven as a user would. Its playlist is expandable. */
@RunWith(RobolectricTestRunner.class)
public class Audio473779Test {

    private AppHarness harness;
    /**
     * The controller is kept for recreation and shutdown; screen is its activity as opened and
     * goes stale after a recreate.
     */
    private ActivityController<Audio473779> controller;
    private Audio473779 screen;

    @Before
    public void open() {
        harness = new AppHarness();
        controller = harness.open(Audio473779.class, 0);
        screen = controller.get();
    }

    @Test
    public void showsThePlaylistExpandedByItsManager() {
        // SAVED status and four rows come from the manager's expansion; row 2 names a file on the
        // local host.
        assertEquals(PlaylistStatus.SAVED, Audio473779_PlaylistManager.readStatus(screen));
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Morning Chime", AppHarness.rowTitle(screen, 0));
        assertEquals("Stub Host - Tone A", AppHarness.rowTitle(screen, 2));
    }

    @Test
    public void playsPausesSeeksMovesAndStops() {
        AudioService service = harness.service(AudioService.class);
        harness.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(service.getNowPlayingText(), AppHarness.text(screen, R.id.track_title));
        // 0:03 is the 3000 ms the harness registered for this track.
        assertEquals("0:03", AppHarness.text(screen, R.id.time_total));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a user drag; 1500 ms then shows as 0:01
        // because seconds are truncated.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        harness.pump();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", AppHarness.text(screen, R.id.time_current));

        harness.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // With shuffle off, next from index 0 gives 1 and prev brings it back.
        harness.click(screen, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        harness.click(screen, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        harness.click(screen, R.id.stop);
        assertTrue(service.isStopped());
        // Stop resets the shown position to 0:00 and switches the button back to play.
        assertEquals("0:00", AppHarness.text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Tapping a row plays it; row 2 is the remote Tone A file.
        AppHarness.row(screen, 2).itemView.performClick();
        harness.pump();
        assertEquals("Stub Host - Tone A", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() {
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.service(AudioService.class).getRepeatMode());
        // The menu choices come last, so they are what the reopened screen must show.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);

        // Destroying the screen and reopening it from the launcher makes a new screen; only what
        // the app kept survives.
        controller.pause().stop().destroy();
        Audio473779 again = harness.open(Audio473779.class, 0).get();
        android.view.Menu menu = shadowOf(again).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so the check marks reflect the new screen's
        // state.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // With the manager's playlist cleared first, the four items can only come from the new
        // expansion that refresh starts.
        Audio473779_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        harness.pump();
        assertEquals(PlaylistStatus.SAVED, Audio473779_PlaylistManager.readStatus(screen));
        assertEquals(4, Audio473779_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void setsARingtoneThroughThePermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS denied, confirming the dialog must send the user to the write
        // settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        harness.contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        harness.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Allowing the op before the result returns makes the screen move on to asking for storage
        // permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand, with the request code the screen used, because granting
        // alone does not call back.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        harness.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        // The row's share text is the prefix, the title and the track's address, separated by
        // spaces.
        Intent share = harness.shareRow(screen, 2);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Stub Host - Tone A http://localhost:8707/audio/tone-a.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
        String nowPlaying = harness.sharePlaying(screen).getStringExtra(Intent.EXTRA_TEXT);
        AudioService service = harness.service(AudioService.class);
        // On this screen the now-playing share text carries no address after the title.
        assertEquals("Listening to " + service.getNowPlayingText(), nowPlaying);
    }

    @Test
    public void showsAStreamsStatusFiguresAndSongTitle() {
        harness.contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        // Row 1 is a stream. Its info dialog shows the file name and a status figure formatted
        // with bitrate 64.
        assertTrue(AppHarness.dialogText(R.id.title_text).endsWith("stream.wav"));
        assertTrue(AppHarness.dialogText(R.id.shoutcast_text)
                .contains(screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void skipsTheFetchForAStreamWhoseStatusPageFailed() {
        // With the host down, the status page fails and the screen records the stream's address in
        // lastBadHtml.
        StubHostServer.stop();
        try {
            harness.contextMenu(screen, 1, R.string.audio_context_menu_track_info);
            assertEquals("http://localhost:8707/stream", screen.lastBadHtml);
            ShadowDialog.getLatestDialog().dismiss();
            harness.contextMenu(screen, 1, R.string.audio_context_menu_track_info);
            // The second request starts no task and falls back to the row's own title.
            assertNull(screen.trackInfoTask);
            assertEquals("Alvera Live", AppHarness.dialogText(R.id.title_text));
        } finally {
            // The finally restarts the host even when an assertion fails.
            StubHostServer.start();
        }
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        // Both tags attach to the chime asset's data source before its info is asked for.
        AppHarness.tagAsset(screen, "Audio473779/playlist_1/chime.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Alvera Band");
        AppHarness.tagAsset(screen, "Audio473779/playlist_1/chime.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        harness.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Alvera Band", AppHarness.dialogText(R.id.artist_text));
        assertEquals("2026", AppHarness.dialogText(R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        // Calling choose without pump leaves the fetch pending, so the progress dialog is still up
        // to cancel.
        AppHarness.choose(screen, 1, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        FetchTask task = screen.trackInfoTask;
        progress.cancel();
        // Pumping after the cancel lets the screen handle it before its flags are checked.
        harness.pump();
        assertTrue(task.isCancelled());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void rotationKeepsTheInfoDialog() {
        harness.assertRecreationKeepsTrackInfo(controller, 1, R.id.title_text);
    }

    @Test
    public void rotationWhileAnAssetIsReadBeforeThePlaylistIsBack() {
        // The asset read stays queued in the paused executor while the screen is recreated.
        AppHarness.choose(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals(4, harness.recreateFetching(controller).recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void rotationWhileItsManagerWorksShowsThePlaylistItHolds() {
        // The manager's worker is still expanding, as it has written, when the screen is made again.
        harness.app.getSharedPreferences("com.alvera.Audio473779.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // No pump follows; the four rows come from the playlist the manager already holds from
        // opening.
        controller.recreate();
        assertEquals(4, controller.get().recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
