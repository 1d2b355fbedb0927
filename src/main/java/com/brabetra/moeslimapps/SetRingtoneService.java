package com.brabetra.moeslimapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

/**
 * Copies a track to the shared folder of a sound type, registers it with the media store and makes
 * it the default sound of that type, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.brabetra.moeslimapps.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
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
        boolean done = false;
        try {
            AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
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
                if (folder != null && folder.length() > 0)
                    assetPath = folder + "/" + assetPath;
                in = getAssets().open(assetPath);
            } else {
                AudioCacheMap cacheMap = AudioCacheService.findMap("audio_cache.dat");
                if (cacheMap == null || !cacheMap.isCached(audioItem.uri))
                    throw new FileNotFoundException("Not downloaded: " + audioItem.uri);
                in = new FileInputStream(cacheMap.getItemPath(audioItem.uri));
            }

            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            String name = Uri.parse(audioItem.uri).getLastPathSegment();
            File file = new File(dir, name);
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
            } finally {
                in.close();
                if (out != null)
                    out.close();
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null ? audioItem.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
            values.put(flag, true);

            // A copy set before is registered again, so drop its old row first.
            ContentResolver resolver = getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri soundUri = resolver.insert(contentUri, values);
            if (soundUri == null)
                throw new IllegalStateException("Media store refused " + path);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            done = true;
        } catch (Exception e) {
            Log.w("SetRingtoneService", "Unable to set the sound", e);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }
}
