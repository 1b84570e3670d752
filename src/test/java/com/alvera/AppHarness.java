/*
 * Gives each screen test a simulated Android around the app, plus user-level actions and shared
 * checks. The constructor resets static state, starts the HTTP host, registers media durations, a
 * MediaStore provider and the service binders. Each action then ends in pump, which cycles through
 * the main looper, queued service starts and paused AsyncTask work until a round finds none. One
 * instance of each service lives in a map, so starts, binds and assertions all reach the same
 * object.
 */
package com.alvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvera.stubs.StubHostServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part for the screen tests: every intent the app starts a service with reaches that service's
 * onStartCommand (an IntentService's worker runs it), the bound services hand over their binders, AsyncTasks run,
 * the host's media player knows the tracks' media, and the device's MediaStore takes the sounds set. AudioService binds for any intent, AudioCacheService for the
 * screens' cache intent. The stand-in server serves the remote tracks.
 */
final class AppHarness {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so a start, a bind and a test's service() call all reach
     * the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * AsyncTask work waits here until pump calls runAll, so tests can act while a fetch is still
     * pending.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /** Robolectric records bindService intents among the started ones: these two only bind, and are not started. */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    /**
     * Grows by one for each handled start, so onStartCommand sees ids 1, 2, 3 and so on.
     */
    private int startId;

    AppHarness() {
        // The host runs before any screen opens, since remote rows and track info read from it.
        StubHostServer.start();
        newProcess();
        // Installed before any screen exists, so no AsyncTask the app runs slips past pump.
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            // Each asset track gets a 3000 ms duration, which a screen shows as 0:03; the
            // simulated player refuses a source with no entry.
            for (String track : new String[] {"Audio473779/playlist_1/chime.wav", "Audio473784/playlist_2/bells.wav",
                    "Audio473785/playlist_3/gong.wav", "Audio473786/playlist_4/drum.wav",
                    "Audio473787/playlist_5/harp.wav"}) {
                try (AssetFileDescriptor asset = app.getAssets().openFd(track)) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset),
                            new ShadowMediaPlayer.MediaInfo(3000, 0));
                }
            }
        } catch (IOException e) {
            // A missing asset stops the harness at once rather than leaving a track without media.
            throw new IllegalStateException(e);
        }
        for (String file : new String[] {"tone-a.wav", "tone-b.wav", "tone-c.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8707/audio/" + file),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // The stream gets 600000 ms, ten minutes, against the files' 3000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8707/stream"),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Writes to the MediaStore authority, such as setting a ringtone, land in this provider
        // class.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ComponentName player = new ComponentName(app, AudioService.class);
        // Binding AudioService by component hands out the binder of the same instance that
        // service() returns.
        shadowOf(app).setComponentNameAndServiceForBindService(player,
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        Intent cache = new Intent(app, AudioCacheService.class);
        // This binding is tied to the cache intent itself, not only to the component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        binds.add(new Intent.FilterComparison(cache));
        // pump skips intents equal to these under filterEquals; extras play no part in that
        // comparison.
        binds.add(new Intent.FilterComparison(new Intent("com.alvera.audio.action.START", null, app, AudioService.class)));
    }

    /**
     * A new test is a new process: no local broadcast receivers, no cache map registered, and the managers hold no
     * playlist yet. Robolectric gives each test a new application, but the app's static state stays.
     */
    static void newProcess() {
        // The shared cache name, and below each manager's, is paired with null so that no map from
        // an earlier test carries over.
        AudioCacheService.registerCache("audio_cache.dat", null);
        try {
            // Nulling LocalBroadcastManager's private static mInstance makes the next getInstance
            // build a fresh manager with no receivers.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Each suffix completes both a cache file name and a manager class: 76 gives
        // Audio473776_cache.dat and com.alvera.Audio473776_PlaylistManager.
        for (String manager : new String[] {"76", "79", "84", "85", "86", "87"}) {
            AudioCacheService.registerCache("Audio4737" + manager + "_cache.dat", null);
            try {
                java.lang.reflect.Method reset = Class.forName("com.alvera.Audio4737" + manager + "_PlaylistManager")
                        .getDeclaredMethod("setCurrentPlaylist", Playlist.class);
                reset.setAccessible(true);
                // The receiver is null because the method is static; the cast makes null the
                // single argument rather than the argument array.
                reset.invoke(null, (Playlist) null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The running service of the class, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Built and created, with onCreate run, on the first request only; later calls return that
        // same instance.
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Runs what the app has set going until nothing more happens: started services, the main looper and tasks. */
    void pump() {
        // Bounded at 100 rounds, so work that keeps starting more work ends the pump quietly
        // instead of hanging.
        for (int round = 0; round < 100; round++) {
            // Main-thread callbacks run first; they may start services or queue tasks that the
            // rest of the round picks up.
            shadowOf(Looper.getMainLooper()).idle();
            // Only one started intent is handled per round, and the looper is idled again before
            // the next one.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // Bind-only intents are taken off the queue without calling onStartCommand.
                if (!binds.contains(new Intent.FilterComparison(started))) {
                    start(started);
                }
            } else if (background.runAll() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    private void start(Intent intent) {
        try {
            // The intent must name a component. The class there must be a Service, or asSubclass
            // throws ClassCastException.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(type);
            service.onStartCommand(intent, 0, ++startId);
            // An IntentService hands the intent to its own looper; idling that private looper runs
            // the work before start returns.
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the launcher and chooses the screen at the position, as a user does; the screen then starts up. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, int position) {
        // setup() takes the launcher through create, start and resume, so its list is ready to
        // click.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both the id and the position are the position; the launcher decides which screen that
        // row opens.
        launcher.getListView().performItemClick(null, position, position);
        shadowOf(launcher).getNextStartedActivityForResult();
        // The screen is built with the very intent the launcher started, so its extras match a
        // real launch.
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                shadowOf(launcher).getNextStartedActivity()).setup();
        pump();
        return controller;
    }

    /**
     * Recreates the screen while its progress dialog (id 3) shows. Android shows that dialog again at once, before the
     * playlist is back; Robolectric keeps no managed dialogs, so it is shown here.
     */
    <T extends Activity> T recreateFetching(ActivityController<T> controller) {
        controller.recreate();
        controller.get().showDialog(3);
        // Pumping after the dialog shows lets the playlist come back while the dialog is up.
        pump();
        return controller.get();
    }

    /** Shows the row's track info, recreates the screen as a rotation does, and checks the dialog shows that text again. */
    void assertRecreationKeepsTrackInfo(ActivityController<? extends Activity> controller, int position, int textId) {
        contextMenu(controller.get(), position, R.string.audio_context_menu_track_info);
        // The text is captured before recreation, so the check compares what the user saw with
        // what the new screen shows.
        String text = dialogText(textId);
        controller.recreate();
        pump();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(text, dialogText(textId));
    }

    /** Sets the row's track as the notification sound, with the storage mounted and writable, and checks it is set. */
    void assertSetsNotificationSound(Activity screen, int position) {
        // Storage and permission are both set before the menu choice, so the screen finds neither
        // missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(screen, position, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Shares the row's track from its context menu; the intent that the screen starts. */
    Intent shareRow(Activity screen, int position) {
        contextMenu(screen, position, R.string.audio_context_menu_share);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Plays, then shares what plays from the options menu; the intent that the screen starts. */
    Intent sharePlaying(Activity screen) {
        // Play is pumped first so that something is playing when share is chosen; the menu click
        // itself is not pumped.
        click(screen, R.id.play);
        shadowOf(screen).clickMenuItem(R.id.share);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The playlist's row at the position. */
    static RecyclerView.ViewHolder row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list makes no row holders until it is laid out, so it is measured and laid out at
        // 480 by 2000 px first. A row outside that area has no holder, and null comes back.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The title that the playlist's row at the position shows. */
    static String rowTitle(Activity screen, int position) {
        return ((TextView) row(screen, position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses the row, chooses the context menu entry with that title and lets the app run. */
    void contextMenu(Activity screen, int position, int titleRes) {
        choose(screen, position, titleRes);
        pump();
    }

    /** Long-presses the row and chooses the context menu entry with that title. */
    static void choose(Activity screen, int position, int titleRes) {
        row(screen, position).itemView.performLongClick();
        // The long press shows the context menu as the latest dialog, an android.app.AlertDialog
        // whose list holds the menu items.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = screen.getString(titleRes);
        // Entries are matched by their shown title, and the first match is clicked; no match ends
        // in the AssertionError below.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) entries.getAdapter().getItem(i)).getTitle()))) {
                entries.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No context menu entry " + title);
    }

    /** The text that the view with that id shows on the screen. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the view with that id and lets the app run. */
    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /** The text that the view with that id shows in the dialog shown last. */
    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Gives an asset a tag that the metadata retriever reads from the asset's file descriptor. */
    static void tagAsset(Activity screen, String path, int key, String value) throws IOException {
        // The host tells file descriptors apart by their offset here.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // The transform must be set before toDataSource, because it builds the key that the app's
        // retriever looks up. The descriptor is closed after registration. Two calls for one path
        // add two keys to one source.
        try (AssetFileDescriptor asset = screen.getAssets().openFd(path)) {
            ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                    key, value);
        }
    }
}
