/*
 * Handles each request on the IntentService worker thread. It checks the audio item and sound
 * type, derives a file name and MIME type, and copies the audio from an asset, an http(s) URL or a
 * file into the matching public folder. It then registers the copy in the media store and sets it
 * as the default ringtone, notification or alarm sound. From Android 10 the media store row is
 * created first and the copy written through it; before that, the file is written directly and the
 * row added afterwards. Each rejected request and each caught failure sends one ACTION_ERROR
 * broadcast with a message; success sends one ACTION_RINGTONE_SET broadcast with the type and the
 * new content URI.
 */
package com.mivorio.dev804224.app974047;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies an audio item into the public ringtone, notification or alarm folder, adds it to the
 * media store and makes it the default sound of that kind. Reports by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev804224.app974047.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_URI = PREFIX + "URI";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * Milliseconds: 15 s to connect and 30 s between reads of an http(s) source, so a stalled
     * server ends the request with an error instead of holding the worker thread.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            sendError("No request");
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 matches none of the RingtoneManager types, so a missing extra falls through to the
        // "Invalid type: -1" error below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        if ((item == null) || (item.uri == null) || (item.uri.length() == 0)) {
            sendError("No audio item");
            return;
        }
        // A null trackType is accepted; only a type that reports a live stream is rejected, since
        // the copy reads until the end of the stream.
        if ((item.trackType != null) && item.trackType.isLiveStream()) {
            sendError("A live stream cannot be set as a sound");
            return;
        }
        String directoryType = getDirectoryType(type);
        if (directoryType == null) {
            sendError("Invalid type: " + type);
            return;
        }

        String fileName = getFileName(item);
        // target is written and cleaned up only before Android 10; from Android 10 the file's
        // place comes from RELATIVE_PATH instead.
        File target = new File(Environment.getExternalStoragePublicDirectory(directoryType), fileName);
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                ((item.title != null) && (item.title.length() > 0)) ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // Since type passed getDirectoryType, exactly one of the three IS_ flags is true, the one
        // for the chosen type; IS_MUSIC is false so the copy is not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri inserted = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store refuses a DATA path and places the file in the
                // public folder itself, so the row comes first and the copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
                inserted = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (inserted != null) {
                    copy(item, folder, resolver.openOutputStream(inserted));
                }
            } else {
                // The mkdirs result is ignored; if the folder cannot be made, FileOutputStream
                // throws FileNotFoundException and the catch below reports it.
                target.getParentFile().mkdirs();
                copy(item, folder, new FileOutputStream(target));
                // A row left from an earlier copy to the same path is replaced.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
                // DATA tells the pre-Android-10 media store where the already written file lies.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                inserted = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // On Android 10 and later a null insert means nothing was copied.
            if (inserted == null) {
                sendError("Could not add the sound to the media store");
                return;
            }
            // The default sound of this type now points at the new row's content URI, the same URI
            // the success broadcast reports.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
        } catch (IOException | RuntimeException e) {
            // Deleting the row deletes its file too; before API 29 the copy may have no row yet.
            if (inserted != null) {
                resolver.delete(inserted, null, null);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                target.delete();
            }
            sendError("Could not set the sound: " + e.getMessage());
            return;
        }

        Intent result = new Intent(ACTION_RINGTONE_SET);
        // Local broadcasts match categories too, so a receiver's filter must include
        // CATEGORY_DEFAULT to get this or the error broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        result.putExtra(EXTRA_URI, inserted.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Maps a RingtoneManager type to its public folder; any other value, such as TYPE_ALL or -1,
     * gives null and the request is rejected.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    // An asset is relative to the folder when the folder is set; otherwise the uri is an http(s)
    // URL or a file path.
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            if (item.isAsset()) {
                // Example: folder "sounds" and uri "bell.ogg" open the asset "sounds/bell.ogg"; a
                // null or empty folder opens "bell.ogg".
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(path);
            } else if (isHttp(item.uri)) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                // getResponseCode performs the request; any status other than 200 throws, e.g. 404
                // becomes "HTTP 404" and reaches the error broadcast as "Could not set the sound:
                // HTTP 404".
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(item.uri);
            }
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream, so the whole source is copied in
            // chunks of at most 8192 bytes.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is closed here even when opening the source failed, so the caller hands over
            // ownership of the stream it passes in.
            out.close();
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The title (made safe for a file name) or else the uri's last segment, with the extension of
     * the uri's last segment.
     */
    private static String getFileName(AudioItem item) {
        String segment = isHttp(item.uri) ? Uri.parse(item.uri).getLastPathSegment()
                : item.uri.substring(item.uri.lastIndexOf('/') + 1);
        if ((segment == null) || (segment.length() == 0)) {
            segment = "sound";
        }
        int dot = segment.lastIndexOf('.');
        // dot > 0, so a segment whose only dot is its first character, such as ".ogg", counts as
        // having no extension.
        String extension = (dot > 0) ? segment.substring(dot) : "";
        String name = (item.title != null) ? item.title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim() : "";
        if (name.length() == 0) {
            return segment.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        }
        // The comparison ignores case, so title "Bell.mp3" with a uri ending "bell.MP3" does not
        // get a second extension.
        if ((extension.length() > 0) && !name.toLowerCase(Locale.US).endsWith(extension.toLowerCase(Locale.US))) {
            name = name + extension;
        }
        return name;
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        }
        return (mimeType != null) ? mimeType : "audio/*";
    }

    private static boolean isHttp(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    private void sendError(String message) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
