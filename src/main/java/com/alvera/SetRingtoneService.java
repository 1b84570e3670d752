/*
 * Handles each request on the IntentService worker thread, one at a time: open picks the source
 * stream, its bytes go to a file in the public folder for the sound type, insert registers that
 * file, and RingtoneManager makes the new entry the default. Success and failure both end in
 * finish, which broadcasts locally and posts a Toast; on failure the partly written file is
 * deleted.
 */
package com.alvera;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. Started by the screens'
 * setAsSound with the track, its playlist's asset folder and the RingtoneManager.TYPE_* value. The
 * track's bytes are copied into the matching public folder and entered in MediaStore as that kind
 * of sound. The screens' receivers do nothing, so the result is also shown as a Toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.alvera.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.alvera.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.alvera.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.alvera.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.alvera.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.alvera.extra.ERROR_MESSAGE";
    /** The active cache file, under which the screens have AudioCacheService register its map. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is a ringtone; an unknown value fails in directoryFor before
        // any file is written.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Declared outside the try so the catch can delete a file that was partly written or not
        // registered.
        File file = null;
        try (InputStream in = open(item, folder)) {
            File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // Testing isDirectory first matters because mkdirs returns false for a folder that
            // already exists.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            // A uri of "sounds/bell.mp3" gives the name "bell.mp3"; a uri with no path segments
            // falls back to the title.
            String name = Uri.parse(item.uri).getLastPathSegment();
            file = new File(directory, name != null ? name : item.title);
            // The inner try closes the copy before MediaStore is told about the file; a file of
            // the same name is overwritten.
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, insert(file, item.title, type));
        } catch (IOException e) {
            if (file != null) {
                file.delete();
            }
            // The broadcast carries the exception text, while the Toast shows the localized
            // message naming the track.
            finish(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString()),
                    getString(R.string.ringtone_error, item.title));
            return;
        }
        finish(new Intent(BROADCAST_RINGTONE_SET), getString(messageFor(type), item.title));
    }

    /** The asset, else the file AudioCacheService keeps for the URL, else the URL itself. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "chimes" with uri "bell.ogg" opens "chimes/bell.ogg"; a null or empty folder
            // opens the uri at the assets root.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        // A null cache, or a URL not yet saved to it, sends the read to the network.
        if (cache != null && cache.isSaved(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Enters the file in MediaStore flagged as the given kind of sound. The app targets API 28, so it
     * keeps legacy storage and names the file by its path.
     */
    private Uri insert(File file, String title, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type comes from the name's extension, so "bell.mp3" gives audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // Exactly one of the three flags is true, matching the folder directoryFor chose.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + file);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    private static String directoryFor(int type) throws IOException {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // An IOException, so an unknown type takes the same error path as a failed copy.
                throw new IOException("Unknown sound type " + type);
        }
    }

    private static int messageFor(int type) {
        // Any type other than notification or alarm gets the ringtone message; it is used only
        // after directoryFor accepted the type.
        return type == RingtoneManager.TYPE_NOTIFICATION ? R.string.ringtone_set_notification
                : type == RingtoneManager.TYPE_ALARM ? R.string.ringtone_set_alarm : R.string.ringtone_set_ringtone;
    }

    /** Sends the broadcast, and shows the message on the main thread since this one has no Looper. */
    private void finish(Intent broadcast, final String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
