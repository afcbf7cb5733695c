/*
 * Works on the IntentService worker thread. For each intent it opens an HTTP connection to the
 * source URI, rejects responses with a non-2xx code or a listed MIME type, and streams the body
 * into the target path. Each stage is reported in a local broadcast carrying the source, target
 * and cache file name. Progress broadcasts are throttled by time, and a flag set in onDestroy ends
 * the copy loop. Any IOException deletes the target file and turns into a CANCELLED or ERROR
 * reply.
 */
package com.lorlavik.roro;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time and replies DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    /**
     * Minimum gap between interim progress broadcasts. For example, a copy lasting one second
     * sends about four of them plus the final one.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Volatile because onDestroy runs on the main thread while the copy loop reads it on the
     * worker thread. Only onDestroy sets it, and nothing clears it.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // A running transfer stops at its next read. The worker thread then removes the partial
        // file.
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.lorlavik.roro.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.lorlavik.roro.extra.TO_PATH");
        final String filename = intent.getStringExtra("com.lorlavik.roro.extra.AUDIO_CACHE_FILENAME");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lorlavik.roro.extra.UNACCEPTABLE_MIME_TYPES");
        // Made before the try so the catch can delete the file.
        final File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.lorlavik.roro.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // This call sends the request. A bad URL or a connection failure throws IOException
            // and ends as ERROR.
            final int code = connection.getResponseCode();
            // Only codes 200 to 299 pass. A 404, for example, gives an ERROR whose message is
            // "HTTP 404" followed by the server's reason text.
            if ((code < 200) || (code > 299))
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            final String contentType = connection.getContentType();
            // Only the media type before any parameters is compared, trimmed and matched exactly.
            // For example, "audio/mpeg; charset=x" is checked as "audio/mpeg".
            if ((contentType != null) && (unacceptable != null)
                    && unacceptable.contains(contentType.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + contentType);

            // getContentLength gives -1 when the length is unknown or larger than an int, so
            // TOTAL_BYTES can be -1.
            final long totalBytes = connection.getContentLength();
            // Sent only after the checks pass, so a rejected response produces just an ERROR
            // broadcast.
            this.broadcast(this.reply("DOWNLOADING", fromUri, toPath, filename));
            long progressBytes = 0;
            long lastProgressTime = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so after onDestroy at most the buffer
                // already read is written.
                while (!this.cancelled && ((count = in.read(buffer)) > 0)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // The clock starts before the stream opens, so the first interim progress
                    // comes at least 250 ms after that.
                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = System.currentTimeMillis();
                        this.broadcastProgress(fromUri, toPath, filename, progressBytes, totalBytes);
                    }
                }
            }
            // Thrown after both streams are closed, so the partial file is closed before the catch
            // deletes it.
            if (this.cancelled)
                throw new IOException("Cancelled");
            // Sent whatever the throttle says, so receivers always see the final byte count before
            // DOWNLOADED.
            this.broadcastProgress(fromUri, toPath, filename, progressBytes, totalBytes);

            final Intent downloaded = this.reply("DOWNLOADED", fromUri, toPath, filename);
            downloaded.putExtra("com.lorlavik.roro.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.lorlavik.roro.extra.AUTOPLAY", false));
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorlavik.roro.extra.AUTOPLAY_INTENT");
            downloaded.putExtra("com.lorlavik.roro.extra.AUTOPLAY_INTENT", autoplayIntent);
            this.broadcast(downloaded);
        } catch (IOException e) {
            // Runs for cancels and errors alike; the result is ignored and the file may not exist
            // yet.
            file.delete();
            if (this.cancelled) {
                this.broadcast(this.reply("CANCELLED", fromUri, toPath, filename));
            } else {
                final Intent error = this.reply("ERROR", fromUri, toPath, filename);
                // String.valueOf turns a null message into the text "null".
                error.putExtra("com.lorlavik.roro.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
                this.broadcast(error);
            }
        } finally {
            // Runs on every outcome, including success.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent reply(String name, String fromUri, String toPath, String filename) {
        // Receivers match on the full action, the prefix followed by the stage name.
        final Intent intent = new Intent("com.lorlavik.roro.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlavik.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorlavik.roro.extra.TO_PATH", toPath);
        intent.putExtra("com.lorlavik.roro.extra.AUDIO_CACHE_FILENAME", filename);
        return intent;
    }

    private void broadcastProgress(String fromUri, String toPath, String filename,
                                   long progressBytes, long totalBytes) {
        final Intent progress = this.reply("PROGRESS", fromUri, toPath, filename);
        progress.putExtra("com.lorlavik.roro.extra.PROGRESS_BYTES", progressBytes);
        progress.putExtra("com.lorlavik.roro.extra.TOTAL_BYTES", totalBytes);
        this.broadcast(progress);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
