/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * folder and type extras, and setSound picks the public directory and MediaStore flag for the
 * type. copyTrack then fills the target file from an asset, the audio cache or the network, and
 * the file is registered and made the default. Every outcome, failure included, is reported by a
 * local broadcast rather than a return value.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track to the public folder of a ringtone type, adds it to MediaStore and makes it the
 * default sound of that type. Answers with RINGTONE_SET or ERROR (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // An item without a URI fails early with a localized message, sent as ERROR.
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras onto the reply, so a receiver can tell which item and type
        // the answer is for.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Each type maps to its public folder and to the MediaStore column that marks files of
        // that kind.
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
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Creates the folder when missing, and fails if it is neither present nor creatable.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Named after the URI's last path segment, so "songs/bell.ogg" gives "bell.ogg"; an
        // existing file of that name is overwritten.
        File target = new File(dir, name != null ? name : "sound");
        copyTrack(item, folder, target);

        // Replace an earlier row for the same file, then add this one.
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = target.getAbsolutePath();
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        String mimeType = URLConnection.guessContentTypeFromName(path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Marks the row as that kind of sound.
        values.put(flag, true);
        Uri uri = resolver.insert(table, values);
        // A null URI from insert means no row was added, so the default is left untouched.
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        // Points the default sound of this type at the new row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** A bundled asset, else a downloaded copy from the audio cache, else a fresh download. */
    private void copyTrack(AudioItem item, String folder, File target) throws IOException {
        if (item.isAsset()) {
            // Asset URIs are relative to the assets root, under folder when one was passed.
            copy(getAssets().open(folder != null ? folder + "/" + item.uri : item.uri), target);
            return;
        }
        // The cache map may not exist, and an entry whose file is gone falls through to a
        // download.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        if (cache != null && cache.isInCache(item.uri)) {
            File cached = new File(cache.getFilePath(item.uri));
            if (cached.isFile()) {
                copy(new FileInputStream(cached), target);
                return;
            }
        }
        HttpDownloader.download(item.uri, target, "audio/*", null, null);
    }

    private static void copy(InputStream in, File target) throws IOException {
        // Takes ownership of in and closes it even when copying fails; a failed copy leaves a
        // partial target.
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
