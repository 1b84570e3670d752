/*
 * Drives the Audio473786 screen, whose playlist comes straight from arrays with no expansion step,
 * so it has three rows and no refresh item. Besides the player controls and mode menus shared with
 * the other screens, it checks the time labels and that the paused-time label blinks only while
 * the screen is started. It also covers a track-info failure caused by stopping the stub host
 * server, and the full settings-and-permission flow for setting a notification sound. The test
 * that stops the server starts it again in a finally block, so later tests can still reach it.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import com.alvera.stubs.StubHostServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Audio473786 opened from the launcher and driven as a user would. Its playlist is plain: asset, file, stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio473786Test {

    /**
     * Each test opens its own screen through a fresh harness. The controller is kept for the
     * lifecycle and rotation tests.
     */
    private AppHarness harness;
    private ActivityController<Audio473786> controller;
    private Audio473786 screen;

    @Before
    public void open() {
        harness = new AppHarness();
        controller = harness.open(Audio473786.class, 3);
        screen = controller.get();
    }

    @Test
    public void showsItsPlaylistFromTheArrays() {
        // There is one row per array entry: the asset at row 0, the Tone C row at row 1 and the
        // stream at row 2.
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Alvera Live", AppHarness.rowTitle(screen, 2));
    }

    @Test
    public void playsPausesMovesOnAndStops() {
        AudioService service = harness.service(AudioService.class);
        harness.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Drum", service.getCurrentItem().title);
        assertEquals(service.getNowPlayingText(), AppHarness.text(screen, R.id.track_title));
        // Play starts at the asset row. The total-time label shows that track's length as minutes
        // and seconds, 0:03, and after stop the current-time label is back to 0:00.
        assertEquals("0:03", AppHarness.text(screen, R.id.time_total));
        harness.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        harness.click(screen, R.id.next);
        assertEquals("Tone C", service.getCurrentItem().title);
        harness.click(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", AppHarness.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        harness.click(screen, R.id.indicator_repeat);
        // A single click on the repeat indicator gives ONE_TRACK in the other screens' tests; the
        // second click here reaches ALL_TRACKS.
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service(AudioService.class).getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void offersNoRefreshForItsPlainPlaylist() {
        // The options menu has no refresh item at all, not merely a disabled one.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void showsAStreamsStatusFiguresAndSongTitle() {
        harness.contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        assertTrue(AppHarness.dialogText(R.id.title_text).startsWith("Alvera Live"));
        // The title line starts with the stream's title and ends with stream.wav, the song title
        // taken from the status page.
        assertTrue(AppHarness.dialogText(R.id.title_text).endsWith("stream.wav"));
        assertTrue(AppHarness.dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        // The album comes from the tag on the asset file, while the description comes from the
        // app's own data for the row.
        AppHarness.tagAsset(screen, "Audio473786/playlist_4/drum.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Drums");
        harness.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Drums", AppHarness.dialogText(R.id.album_text));
        assertEquals("A drum from the app", AppHarness.dialogText(R.id.description_text));
    }

    @Test
    public void skipsTheFetchForAStreamWhoseStatusPageFailed() {
        // With the host stopped, the status page cannot be fetched, and the stream's URI is
        // recorded in lastBad7Html. The first dialog is dismissed so that the later title read
        // comes from the second dialog, for which no task is started.
        StubHostServer.stop();
        try {
            harness.contextMenu(screen, 2, R.string.audio_context_menu_track_info);
            assertEquals("http://localhost:8707/stream", screen.lastBad7Html);
            ShadowDialog.getLatestDialog().dismiss();
            harness.contextMenu(screen, 2, R.string.audio_context_menu_track_info);
            assertNull(screen.trackInfoTask);
            assertEquals("Alvera Live", AppHarness.dialogText(R.id.title_text));
        } finally {
            // The server is started again even if an assertion fails, because every later test
            // expects it to be running.
            StubHostServer.start();
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        AppHarness.choose(screen, 2, R.string.audio_context_menu_track_info);
        // The task is captured before cancelling, because the check after the pump is on that task
        // object itself.
        FetchTask task = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        harness.pump();
        assertTrue(task.isCancelled());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void setsANotificationSoundThroughThePermissionFlow() {
        // Storage is mounted and the WRITE_SETTINGS app-op is set to errored, so choosing
        // notification sound first shows a dialog. Its positive button sends the user to the
        // system write-settings screen for a result.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        harness.contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The app-op is then allowed and the settings result is delivered. The storage-permission
        // answer reuses the request code the screen actually sent, and only after the final pump
        // is a default notification sound set.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        harness.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        // Storage is mounted and permission granted here, so the refusal comes from the item being
        // a live stream. It is reported by a toast naming the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        harness.contextMenu(screen, 2, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        assertEquals("Listening to Tone C http://localhost:8707/audio/tone-c.wav",
                harness.shareRow(screen, 1).getStringExtra(Intent.EXTRA_TEXT));
        Intent share = harness.sharePlaying(screen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // On this screen, sharing what is playing sends only the now-playing text, with no URI
        // after it.
        assertEquals("Listening to " + harness.service(AudioService.class).getNowPlayingText(),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsShown() {
        // Play followed by pause puts the current-time label into its blinking state.
        harness.click(screen, R.id.play);
        harness.click(screen, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While the activity is stopped, two 500 ms ticks leave the label visible, so the blink
        // does not run in the background. After restart and resume, one tick hides it again.
        controller.pause().stop();
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.restart().resume();
        harness.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void rotationKeepsTheInfoDialog() {
        // The dialog kept across recreation is checked through its shoutcast line, for the stream
        // row.
        harness.assertRecreationKeepsTrackInfo(controller, 2, R.id.shoutcast_text);
    }
}
