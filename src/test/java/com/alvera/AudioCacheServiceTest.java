/*
 * Runs AudioCacheService against the stub host server and checks downloading, deleting, failed and
 * cancelled downloads, and saving, loading and merging the cache map across a restart. The service
 * passes its work to other services it starts, and the test runs each one through
 * runNextStartedService because Robolectric does not run started services by itself. Results
 * arrive as local broadcasts. The receiver collects them, and await polls for them while idling
 * the main looper, since the work finishes in the background. Each test starts the server, begins
 * as a new process and creates a fresh service; tearDown destroys it and drops the registered
 * cache.
 */
package com.alvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alvera.stubs.StubHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * TONE is the file most tests download. ACTIVE is the cache-map file the service is pointed
     * at, and OLD is a second map file that is merged into it and then deleted.
     */
    private static final String TONE = "http://localhost:8707/audio/tone-a.wav";
    private static final String ACTIVE = "audio_cache.dat";
    private static final String OLD = "Audio473779_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Iteration over a CopyOnWriteArrayList works on a snapshot, so awaitBroadcast can remove the
     * matched intent inside its loop.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        StubHostServer.start();
        AppHarness.newProcess();
        // The filter matches the saver's SAVED action and each of the four cache result actions,
        // so one receiver hears every result the tests wait for.
        IntentFilter filter = new IntentFilter("com.alvera.AudioCacheSaver.broadcast.SAVED");
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction("com.alvera.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = startCacheService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Dropping the registered map for ACTIVE means the next test does not find it, as if it
        // ran in a new process.
        AudioCacheService.registerCache(ACTIVE, null);
    }

    @Test
    public void downloadIntentLeavesTheFileInTheCache() {
        String path = download(TONE, "DOWNLOADED").getStringExtra("com.alvera.extra.TO_PATH");
        // The cached file must be exactly as long as the stub host's source file, and it must lie
        // under the app's files directory.
        assertEquals(new File("stubs/data/audio/tone-a.wav").length(), new File(path).length());
        assertTrue(path.startsWith(app.getFilesDir().getPath()));
        CacheItem item = service.getCacheItem(TONE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // A screen looks the file up by the item's file name.
        assertEquals(path, service.getItemPath(item.fileName));
        // Asked again, the file is found in the cache: nothing is downloaded and the service leaves the foreground.
        assertTrue(service.download(TONE));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheFile() {
        String path = download(TONE, "DOWNLOADED").getStringExtra("com.alvera.extra.TO_PATH");
        // Deleting goes through an intent carrying the same URI, and the DELETED broadcast marks
        // when the file is gone.
        controller.withIntent(new Intent("com.alvera.AudioCache.action.DELETE")
                .putExtra("com.alvera.extra.FROM_URI", TONE)).startCommand(0, 2);
        await("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(TONE).cached);
    }

    @Test
    public void failedDownloadEndsInErrorAndLeavesNoFile() {
        // A missing file and an HTML page must both end in ERROR, and the cache directory must be
        // empty after each one, so a failed download leaves no partial file behind.
        for (String uri : new String[] {"http://localhost:8707/audio/missing.wav", "http://localhost:8707/page.html"}) {
            download(uri, "ERROR");
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertEquals(0, new File(service.getCacheDirectory()).list().length);
        }
    }

    @Test
    public void cancelStopsTheRunningDownloadAtOnce() {
        String stream = "http://localhost:8707/stream"; // never ends
        // The stream never finishes, so the download stays DOWNLOADING until it is cancelled.
        service.download(stream);
        ServiceController<? extends Service> downloader = runNextStartedService();
        await(() -> service.getCacheItem(stream).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(stream);
        // cancelDownload starts a further service intent. It is delivered to the downloader that
        // is already running rather than to a new instance, which is how the running download is
        // reached.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> service.getCacheItem(stream).state == CacheItem.CacheState.CANCELLED);
        await(() -> new File(service.getCacheDirectory()).list().length == 0);
    }

    @Test
    public void cacheMapSurvivesRestartAndOldFileIsMergedOnce() throws Exception {
        // A map with tone-b queued is saved under the old file name, to be merged later.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setState("http://localhost:8707/audio/tone-b.wav", CacheItem.CacheState.QUEUED);
        AudioCacheSaver.save(app, OLD, old);

        service.setItemState(TONE, CacheItem.CacheState.QUEUED); // before any file is active
        service.setActiveFile(ACTIVE);
        assertTrue(service.hasItem(TONE));
        runNextStartedService();
        await("ERROR"); // the loader finds no file yet
        // PAUSED is set after the failed load, so it is the state the saver writes out when the
        // service is destroyed.
        service.setItemState(TONE, CacheItem.CacheState.PAUSED);
        controller.destroy(); // saves the changed map
        // This runs the saver started by the destroy, and SAVED confirms the map was written.
        runNextStartedService();
        awaitBroadcast("com.alvera.AudioCacheSaver.broadcast.SAVED");

        AudioCacheService.registerCache(ACTIVE, null); // as in a new process
        // A new service is pointed at ACTIVE, and running its loader must bring back the PAUSED
        // state saved before.
        service = startCacheService();
        service.setActiveFile(ACTIVE);
        runNextStartedService();
        await("LOADED");
        assertEquals(CacheItem.CacheState.PAUSED, service.getCacheItem(TONE).state);

        // Merging OLD adds tone-b as QUEUED while keeping TONE. OLD is deleted in the background,
        // so its absence is polled for.
        service.mergeAndDelete(OLD);
        runNextStartedService();
        await("LOADED");
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://localhost:8707/audio/tone-b.wav").state);
        assertTrue(service.hasItem(TONE));
        await(() -> !app.getFileStreamPath(OLD).exists());
        // A second merge, with OLD already gone, starts no service at all.
        service.mergeAndDelete(OLD);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Creates the service and takes it from its binder, as the screens do. */
    private AudioCacheService startCacheService() {
        // The service is only created and never started with a command. The screens reach it the
        // same way, through the reference the binder holds.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceReference.get();
    }

    private Intent download(String uri, String result) {
        // The DOWNLOAD intent is sent with start id 1, then the downloader it starts is run. The
        // result broadcast is returned so callers can read extras such as the target path.
        controller.withIntent(new Intent("com.alvera.AudioCache.action.DOWNLOAD")
                .putExtra("com.alvera.extra.FROM_URI", uri)).startCommand(0, 1);
        runNextStartedService(); // FileDownloader
        return await(result);
    }

    /** Runs the service that the cache service started, as Android would. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> runNextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        try {
            // The class comes from the started intent's component, and the service is built with
            // that same intent so its extras arrive in onStartCommand.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Intent await(String result) {
        return awaitBroadcast("com.alvera.AudioCache.broadcast." + result);
    }

    private Intent awaitBroadcast(String action) {
        // A one-element array lets the lambda hand back the match. The matched broadcast is
        // removed, so a later wait for the same action needs a new one.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action)) {
                    broadcasts.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until the background work has met the condition. */
    private static void await(BooleanSupplier condition) {
        // Each pass has a 10-second deadline. It idles the main looper so that broadcasts posted
        // from background threads are delivered, checks the condition, then sleeps 10 ms; past the
        // deadline the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
