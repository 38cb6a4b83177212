/*
 * Sets a playlist track as the ringtone, notification or alarm sound from a queued intent, on the
 * IntentService worker thread. onHandleIntent first checks the write-settings permission and the
 * item, then opens the sound with openSound, copies it into a public folder and the media store
 * with store, and makes the returned URI the default for the type through RingtoneManager. Except
 * when the intent itself is null, each run ends in one local broadcast, RINGTONE_SET with the type
 * and URI or ERROR with the type and message, and in a toast posted to the main thread.
 */
package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm sound: the sound (an asset,
 * the cached download of a remote track, or a local file) is copied into the public Ringtones,
 * Notifications or Alarms folder, entered in the media store and made the default with
 * RingtoneManager. It answers with the local broadcast RINGTONE_SET or ERROR and a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras read from the request (item, asset folder, RingtoneManager type) and written into the
     * result broadcasts (type, URI, message).
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_URI = "com.mivorio.dev661033.app997082.SetRingtoneService.URI";
    public static final String EXTRA_MESSAGE = "com.mivorio.dev661033.app997082.SetRingtoneService.MESSAGE";
    /**
     * Both result broadcasts carry the DEFAULT category, so a receiver's filter has to list that
     * category to match them.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev661033.app997082.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name only labels the worker thread; queued intents are handled one after another on
        // it.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type given, the ringtone is set; any value other than alarm or notification is
        // named as a ringtone and filed in the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // From Android 6 (M) on, changing the default sound needs the user-granted write-settings
        // access; it is checked before the item, so without it nothing is copied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            reportError(type, getString(R.string.write_settings_permission_request));
            return;
        }
        if (item == null) {
            reportError(type, getString(R.string.error_could_not_get_selected_item));
            return;
        }
        try {
            InputStream in = openSound(item, folder);
            // Null means a remote track with no cached download, which is reported as not
            // downloaded rather than as a failed copy.
            if (in == null) {
                reportError(type, getString(R.string.ringtone_track_not_downloaded, typeName));
                return;
            }
            Uri uri;
            // The inner finally closes the input whether store returns or throws; an exception
            // from store or from close still reaches the outer catch.
            try {
                uri = store(in, item, type);
            } finally {
                in.close();
            }
            // The default changes only after the sound is stored, so a failed copy leaves the
            // previous default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent result = new Intent(BROADCAST_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
            toast(getString(R.string.ringtone_set_as, item.title, typeName));
        } catch (IOException | RuntimeException e) {
            reportError(type, getString(R.string.ringtone_could_not_set, typeName));
        }
    }

    /**
     * An asset in the playlist's folder, the cached file of a remote track, or a local file; null
     * for a remote track that is not downloaded, which is not streamed.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        // An asset path is taken relative to the playlist's folder when one is given; a null or
        // empty folder opens item.uri from the asset root, e.g. folder "songs" and uri "a.mp3"
        // open "songs/a.mp3".
        if (item.isAsset())
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        if (item.isRemote()) {
            // A remote track is never streamed: only the path AudioService.cachedPath gives is
            // read, and no path gives null.
            String path = AudioService.cachedPath(item.uri);
            return path != null ? new FileInputStream(path) : null;
        }
        Uri uri = Uri.parse(item.uri);
        if ("content".equals(uri.getScheme()))
            return getContentResolver().openInputStream(uri);
        return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
    }

    /**
     * Copies the sound into the public Ringtones, Notifications or Alarms folder and enters it in
     * the media store: from Android 10 on through a media store entry the sound is written to,
     * before that as a file whose path is entered (a row for that path is replaced).
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Same choice of type as the name in onHandleIntent: alarm, notification, and Ringtones
        // for any other value.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String extension = getExtension(item.uri);
        // The title becomes a file name by replacing each character that is not a letter, digit,
        // space, dot, underscore or hyphen with "_", e.g. "Rock/Roll?" gives "Rock_Roll_"; a null
        // or all-blank title gives "sound".
        String base = item.title != null ? item.title.replaceAll("[^\\p{L}\\p{N} ._-]", "_").trim() : "";
        if (base.isEmpty())
            base = "sound";
        String fileName = extension.isEmpty() ? base : base + "." + extension;
        // When MimeTypeMap knows no type for the extension, audio/mpeg is stored instead.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : base);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // Only the flag for the chosen type is set; a type other than the three sets none of them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // From Android 10 (Q) on, the row names the file and its folder relative to shared
        // storage, and the bytes are written through the URI that insert returns rather than to a
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
            Uri uri = getContentResolver().insert(table, values);
            // A null URI means no row was made; it becomes an IOException so onHandleIntent
            // reports the failure.
            if (uri == null)
                throw new IOException("The media store did not take " + fileName);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(in, out);
            }
            return uri;
        }
        // Before Android 10 the file is written straight into the public folder, which is created
        // when missing.
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        // A file of the same name in that folder is overwritten.
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The length is read after the output is closed, so SIZE is the full copied size.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null)
            throw new IOException("The media store did not take " + file);
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads in 8 KiB chunks and writes each chunk whole; neither stream is closed here,
        // because the callers own them.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }

    /**
     * Lower-case letters and digits after the last dot of the location's last segment, or "".
     */
    private static String getExtension(String location) {
        String name = location.substring(location.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        return extension.matches("[a-z0-9]{1,5}") ? extension : "";
    }

    /**
     * Sends the ERROR broadcast and shows the same message as a toast, so a screen that is not
     * listening still tells the user.
     */
    private void reportError(int type, String message) {
        Intent result = new Intent(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        result.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        toast(message);
    }

    private void toast(final String message) {
        // onHandleIntent runs on a worker thread without a looper, so the toast is posted to the
        // main looper; the application context is used because the service may already be gone
        // when the toast runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
