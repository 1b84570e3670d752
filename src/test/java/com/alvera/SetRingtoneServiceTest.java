/*
 * Checks SetRingtoneService with a provider registered under MediaStore's authority that records
 * inserted rows. Each test runs one intent synchronously, then checks several things: the reply
 * broadcast, the file copied into the public folder for the sound type, the row that the new
 * default URI names, and the toast. The sources covered are a bundled asset, a file fetched from
 * the host, a file only in the audio cache, and a missing host file that leaves the default unset.
 */
package com.alvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.alvera.stubs.StubHostServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private Application app;
    /**
     * Set by setUp so the tests can read back the rows the service inserted.
     */
    private MediaStoreStandIn media;
    private final List<String> replies = new ArrayList<>();

    /** The device's MediaStore as an app that targets API 28 sees it: legacy storage, rows name their file. */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Answers with the MIME type the service itself wrote into the row.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        AppHarness.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Registered under MediaStore.AUTHORITY, so the service's MediaStore inserts land in this
        // provider.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter("com.alvera.SetRingtoneService.RINGTONE_SET");
        // The failure reply is recorded as well, so replies.get(0) shows which outcome came first.
        filter.addAction("com.alvera.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    /** The intent setAsSound builds. */
    private void setAsSound(AudioItem item, String folder, int type) {
        // Built as the app's setAsSound builds it. The three extras are the item, the folder an
        // asset is read from, and the RingtoneManager type.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.alvera.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.alvera.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.alvera.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, and the idle that follows
        // delivers its local broadcasts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheAlarmSound() {
        // An asset is read from the given folder and copied into the Alarms folder under its own
        // file name.
        setAsSound(new AudioItem("Chime", "", "chime.wav", AudioItem.Type.ASSET), "Audio473779/playlist_1",
                RingtoneManager.TYPE_ALARM);

        assertEquals("com.alvera.SetRingtoneService.RINGTONE_SET", replies.get(0));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "chime.wav");
        assertTrue(file.length() > 0);
        // The default alarm URI names the inserted row, whose DATA is the copied file's path. Only
        // the alarm default is set; the ringtone default stays null.
        ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(app.getString(R.string.ringtone_set_alarm, "Chime"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteFileBecomesTheNotificationSound() {
        StubHostServer.start();
        // A FILE item needs no folder. The copy is named after the URL's last path segment,
        // tone-a.wav.
        setAsSound(new AudioItem("Tone A", "", "http://localhost:8707/audio/tone-a.wav", AudioItem.Type.FILE), null,
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("com.alvera.SetRingtoneService.RINGTONE_SET", replies.get(0));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone-a.wav");
        assertTrue(file.length() > 0);
        ContentValues row =
                media.row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    }

    @Test
    public void cachedTrackIsTakenFromItsCacheFile() throws Exception {
        // The host is not started in this test, so the 3-byte copy can only have come from the
        // cache file.
        String uri = "http://localhost:8707/audio/only-in-cache.wav";
        File cached = new File(app.getCacheDir(), "only-in-cache.wav");
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.setPath(uri, cached.getPath());
        // Without the saved flag, the entry would not count as a saved cache file.
        cache.setSaved(uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            setAsSound(new AudioItem("Cached", "", uri, AudioItem.Type.FILE), null, RingtoneManager.TYPE_RINGTONE);
        } finally {
            // The registry is static, so the entry is removed even if the service throws, and
            // later tests do not see it.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }

        assertEquals("com.alvera.SetRingtoneService.RINGTONE_SET", replies.get(0));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "only-in-cache.wav");
        assertEquals(3, file.length());
    }

    @Test
    public void missingFileEndsInErrorAndKeepsTheDefault() {
        StubHostServer.start();
        // The host has no missing.wav. The service replies ERROR, leaves the ringtone default null
        // and shows the error toast.
        setAsSound(new AudioItem("Gone", "", "http://localhost:8707/audio/missing.wav", AudioItem.Type.FILE), "",
                RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.alvera.SetRingtoneService.ERROR", replies.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(app.getString(R.string.ringtone_error, "Gone"), ShadowToast.getTextOfLatestToast());
    }
}
