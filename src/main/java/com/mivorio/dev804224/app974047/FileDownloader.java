/*
 * Handles download requests one after another on the IntentService worker thread. Each request
 * follows its own redirects, rejects replies that are not 200 or that have a listed content type,
 * streams the body into a .part file beside the target, and then renames it into place. Along the
 * way it broadcasts DOWNLOADING, throttled PROGRESS, and then DOWNLOADED, CANCELLED or ERROR.
 * Cancels arrive through onStartCommand on the main thread and reach the worker through a
 * concurrent set of URIs.
 */
package com.mivorio.dev804224.app974047;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Every result broadcast carries
 * all extras of its request, so AudioCacheService gets back FROM_URI, TO_PATH, AUTOPLAY,
 * AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService
{
    /**
     * A CANCEL names its download by FROM_URI. Any intent with another action is handled as a
     * download request.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev804224.app974047.FileDownloader.action.CANCEL";
    /**
     * Result actions. Each one carries every extra of the request, plus PROGRESS_BYTES and
     * TOTAL_BYTES for PROGRESS and ERROR_MESSAGE for ERROR.
     */
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev804224.app974047.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev804224.app974047.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev804224.app974047.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev804224.app974047.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev804224.app974047.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev804224.app974047.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev804224.app974047.extra.TO_PATH";
    /**
     * Optional request extras: an Accept header value, and a list of media types whose replies are
     * refused.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev804224.app974047.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev804224.app974047.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev804224.app974047.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev804224.app974047.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev804224.app974047.extra.ERROR_MESSAGE";

    /**
     * Five redirects are followed. A sixth redirect is returned as it is and fails the 200 check
     * as an HTTP error.
     */
    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL = 500;  //Milliseconds between PROGRESS broadcasts

    //URIs asked to stop. A running download checks it between reads, a queued one when it starts.
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader()
    {
        // Names the IntentService worker thread.
        super("FileDownloader");
    }

    /**
     * Runs on the main thread while onHandleIntent works, so a CANCEL reaches a running download.
     * The CANCEL intent is still queued: handling it after the download it targeted clears a
     * cancel that came too late.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null)
                cancelledUris.add(fromUri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A restart with a null intent has nothing to do.
        if (intent == null)
            return;

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null)
                cancelledUris.remove(fromUri);
            return;
        }

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Even this error carries the request's extras back.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "No URI or path to download");
            return;
        }

        // A CANCEL that arrived while this request waited in the queue stops it here, before any
        // connection is made. Removing the URI consumes the cancel.
        if (cancelledUris.remove(fromUri)) {
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }

        broadcast(intent, BROADCAST_DOWNLOADING);

        File target = new File(toPath);
        // The body is written to TO_PATH plus ".part", so a partial download never sits at
        // TO_PATH.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = connect(fromUri, intent.getStringExtra(EXTRA_ACCEPT_HEADER));

            int code = connection.getResponseCode();
            // Only 200 is accepted. Any other code, including an unfollowed redirect, is reported
            // with its status line.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }

            //An unknown length is sent as 0
            long total = Math.max(0, connection.getContentLengthLong());
            // Because lastProgressTime starts at 0, the first read sends a PROGRESS at once.
            long received = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;

            // Missing parent folders are created. If that fails, opening the FileOutputStream
            // throws and the request ends as ERROR.
            File dir = target.getAbsoluteFile().getParentFile();
            if (dir != null)
                dir.mkdirs();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so the bytes of that read are
                    // dropped and the cancel is consumed.
                    if (cancelledUris.remove(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;

                    long now = System.currentTimeMillis();
                    // With 500 ms, reads at 0, 200 and 600 ms send PROGRESS for the first and the
                    // last only.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        Intent progress = resultIntent(intent, BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, received);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                // Reached whether the loop ends, breaks on a cancel, or throws.
                out.close();
                in.close();
            }

            if (cancelled) {
                // A cancelled download leaves any earlier file at TO_PATH untouched.
                partFile.delete();
                broadcast(intent, BROADCAST_CANCELLED);
                return;
            }

            //The finished file replaces any older one at the path
            if (target.exists())
                target.delete();
            // A failed rename becomes an IOException, which deletes the part file and reports
            // ERROR below.
            if (!partFile.renameTo(target))
                throw new IOException("Unable to write " + toPath);

            broadcast(intent, BROADCAST_DOWNLOADED);
        } catch (IOException | RuntimeException e) {
            // RuntimeExceptions are caught too, so such a failure also deletes the part file and
            // ends in an ERROR broadcast.
            partFile.delete();
            String message = e.getMessage();
            // An exception without a message is described by toString instead.
            broadcastError(intent, (message != null && message.length() > 0) ? message : e.toString());
        } finally {
            // Runs on every return path, including the early HTTP and content-type errors.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Opens fromUri, following redirects itself (HttpURLConnection does not follow one between
     * http and https).
     */
    private static HttpURLConnection connect(String fromUri, String acceptHeader) throws IOException
    {
        // Each hop opens a new connection. A relative Location is resolved against the URL that
        // answered; for example, "/b.mp3" keeps its scheme and host.
        URL url = new URL(fromUri);
        for (int i = 0; ; i++) {
            URLConnection urlConnection = url.openConnection();
            // Schemes that give other connection types are refused. https connections are
            // HttpURLConnections too.
            if (!(urlConnection instanceof HttpURLConnection))
                throw new IOException("Not an HTTP URI: " + fromUri);
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            // Redirects are followed by this loop instead.
            connection.setInstanceFollowRedirects(false);
            // Allows 15 s to connect. The 30 s read timeout also bounds each read of the body
            // later.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            boolean redirect = (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308);
            String location = connection.getHeaderField("Location");
            // A redirect code without a Location header is returned as it is.
            if (!redirect || location == null || i >= MAX_REDIRECTS)
                return connection;

            // The redirecting reply is dropped before the next hop.
            connection.disconnect();
            url = new URL(url, location);
        }
    }

    /**
     * Compares the media type without its parameters. A listed type ending in "/*" matches its
     * whole family, e.g. "text/*" matches "text/html; charset=utf-8".
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable)
    {
        boolean value = false;
        // A missing content type or a missing list means the reply is acceptable.
        if (contentType != null && unacceptable != null) {
            String type = contentType;
            int semicolon = type.indexOf(';');
            if (semicolon >= 0)
                type = type.substring(0, semicolon);
            type = type.trim().toLowerCase(Locale.US);
            for (String entry : unacceptable) {
                if (entry == null)
                    continue;
                String mime = entry.trim().toLowerCase(Locale.US);
                if (mime.endsWith("/*") ? type.startsWith(mime.substring(0, mime.length() - 1)) : type.equals(mime)) {
                    value = true;
                    break;
                }
            }
        }
        return value;
    }

    private static Intent resultIntent(Intent request, String action)
    {
        // Every result starts as a copy of the request's extras, with the default category added.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null)
            intent.putExtras(extras);
        return intent;
    }

    private void broadcast(Intent request, String action)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent(request, action));
    }

    private void broadcastError(Intent request, String message)
    {
        Intent intent = resultIntent(request, BROADCAST_ERROR);
        // ERROR is the only result with a message extra.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
