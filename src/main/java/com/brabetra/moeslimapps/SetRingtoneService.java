/*
 * Runs on the IntentService worker thread and handles one intent at a time. It maps the requested
 * sound type to a shared folder and a media flag. It then opens the track, either from the app's
 * assets or from its downloaded copy in the audio cache. The track is copied into the media store
 * and the new entry becomes the default for that type. On Android Q and later the copy is written
 * through the media store; before that it goes straight to the public directory. Each intent ends
 * in one local broadcast: RINGTONE_SET on success, ERROR otherwise.
 */
package com.brabetra.moeslimapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/** Copies a track to the shared folder of a sound type, registers it and makes it that type's default. */
public class SetRingtoneService extends IntentService {
    /**
     * The extra and action names share this prefix, so they can't collide with other components'
     * extras.
     */
    private static final String PREFIX = "com.brabetra.moeslimapps.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Any failure (unknown type, missing asset, no cached copy, a failed copy or insert) ends in
     * the ERROR broadcast; nothing is made the default then.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless every step up to setting the default succeeds, and it alone decides
        // which broadcast is sent.
        boolean done = false;
        try {
            AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // The fallback of -1 matches none of the three types, so a missing extra reaches the
            // default case and throws.
            int type = intent.getIntExtra(RINGTONE_TYPE, -1);
            String directory;
            String flag;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.Media.IS_RINGTONE;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.Media.IS_ALARM;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }

            InputStream in;
            if (audioItem.isAsset()) {
                String assetPath = audioItem.uri;
                // A missing or empty folder leaves the asset name as it is; otherwise folder
                // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                if (folder != null && folder.length() > 0)
                    assetPath = folder + "/" + assetPath;
                in = getAssets().open(assetPath);
            } else {
                // A track that isn't an asset must already be in the map registered under this
                // name; a missing map or an uncached uri throws, which ends in the ERROR
                // broadcast.
                AudioCacheMap cacheMap = AudioCacheService.findMap("audio_cache.dat");
                if (cacheMap == null || !cacheMap.isCached(audioItem.uri))
                    throw new FileNotFoundException("Not downloaded: " + audioItem.uri);
                in = new FileInputStream(cacheMap.getItemPath(audioItem.uri));
            }

            Uri soundUri;
            try {
                // The uri's last path segment names the copy, stands in for a missing title and
                // supplies the extension for the MIME type.
                String name = Uri.parse(audioItem.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null ? audioItem.title : name);
                // The extension is the text after the last dot, lower-cased, so "Track.MP3" gives
                // "mp3"; with no dot, lastIndexOf is -1 and the whole name is looked up.
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
                values.put(flag, true);
                ContentResolver resolver = getContentResolver();
                Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store places the file in the type's shared
                    // folder, and the copy is written through it while the entry is pending.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    soundUri = resolver.insert(contentUri, values);
                    out = resolver.openOutputStream(soundUri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is ignored; a folder that can't be made shows up as the
                    // FileOutputStream throwing.
                    dir.mkdirs();
                    String path = new File(dir, name).getAbsolutePath();
                    out = new FileOutputStream(path);
                    // On these versions DATA ties the entry to the file's absolute path, and the
                    // delete below finds an older entry by that same path.
                    values.put(MediaStore.MediaColumns.DATA, path);
                    // A copy set before is registered again, so its old entry goes first.
                    resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    soundUri = resolver.insert(contentUri, values);
                }
                try {
                    byte[] buffer = new byte[8192];
                    // The copy runs in 8 KB chunks until read returns -1 at the end of the stream.
                    for (int count; (count = in.read(buffer)) > 0; )
                        out.write(buffer, 0, count);
                } finally {
                    // Closing in finally releases the output even when a read or write throws.
                    out.close();
                }
                // The pending flag is cleared only after all bytes are written, so the entry
                // appears to other apps with its full contents.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(soundUri, values, null, null);
                }
            } finally {
                // The input is closed on every path, including a failed insert or copy.
                in.close();
            }
            // On older versions the file is written before the insert, so a null uri from a failed
            // insert is caught only here; it is turned into an error so null never becomes the
            // default.
            if (soundUri == null)
                throw new FileNotFoundException("Not registered: " + audioItem.uri);

            // This runs only once the entry exists and holds the whole copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            done = true;
        } catch (Exception e) {
            // Every failure is logged and swallowed, leaving done false.
            Log.w("SetRingtoneService", "Unable to set the sound", e);
        }

        // Exactly one broadcast goes out for each intent, whether it succeeded or failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }
}
