/*
 * Tests the download path from AudioCacheService to FileDownloader against a local HTTP server on
 * a port the system picks. Before each test, startServer registers handlers that send half of a
 * body, flush, then send the rest. The /slow handler pauses between the halves until the release
 * latch opens. The tests queue downloads through the service and run the resulting started-service
 * intents through the AndroidHost helpers. They then check the broadcasts sent, the progress
 * notification, the bytes on disk and each item's cache status. stopServer opens the latch, so a
 * held /slow handler can finish before the server stops.
 */
package com.lorlavik.roro;

import static com.lorlavik.roro.AudioCacheServiceTest.BROADCAST;
import static com.lorlavik.roro.AudioCacheServiceTest.EXTRA;
import static com.lorlavik.roro.AudioCacheServiceTest.bind;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FileDownloaderTest extends AndroidHost {

    /**
     * Holds 30000 bytes, all set to 7 in startServer; the progress notification's maximum is
     * expected to equal this length, and half of it, 15000, is where /slow pauses.
     */
    static final byte[] FIRST = new byte[30000];
    static final byte[] SECOND = "second".getBytes();

    /**
     * Created anew for each test on port 0; url() reads back the port that was actually bound.
     */
    HttpServer server;
    /**
     * A one-shot gate for the /slow handler, opened either by the cancelling test or by
     * stopServer.
     */
    final CountDownLatch release = new CountDownLatch(1);

    void serve(String path, String type, byte[] body) {
        this.server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The full length is sent as Content-Length before any body bytes, so the client knows
            // the total size while only the first half has arrived.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow file's second half waits until the test releases it.
                out.write(body, 0, body.length / 2);
                out.flush();
                // The wait is capped at 5 seconds; if the thread is interrupted instead, the catch
                // skips the second half and the stream closes with only half the body sent.
                if (path.equals("/slow"))
                    this.release.await(5, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException ignore) {
            }
        });
    }

    @Before
    public void startServer() throws Exception {
        Arrays.fill(FIRST, (byte) 7);
        // A backlog of 0 lets the JDK server use the system default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.serve("/first.mp3", "audio/mpeg", FIRST);
        this.serve("/second.mp3", "audio/mpeg", SECOND);
        // Serves ordinary bytes under an HTML content type, so the refusal test can check that the
        // downloader rejects a non-audio type.
        this.serve("/page", "text/html; charset=utf-8", SECOND);
        this.server.start();
    }

    @After
    public void stopServer() {
        // Releasing the latch first lets any /slow handler still waiting finish at once instead of
        // running out its 5-second timeout.
        this.release.countDown();
        this.server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    @Test
    public void downloadsEachFileOnce() throws Exception {
        final Broadcasts broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING",
                BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        final AudioCacheService service = bind();
        final PendingIntent play = PendingIntent.getBroadcast(this.app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        final String first = this.url("/first.mp3");
        final String second = this.url("/second.mp3");
        // The first file is queued through onStartCommand with the autoplay extras, and the second
        // through download(). Both become started-service intents, which are handled in the order
        // queued.
        service.onStartCommand(new Intent("com.lorlavik.roro.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", first).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        assertTrue(service.download(second));

        // Handling the first intent should broadcast DOWNLOADING then DOWNLOADED and fire the
        // autoplay intent. Foreground is not stopped while the second download is still to run,
        // and the notification's maximum equals the 30000-byte length.
        this.handle(shadowOf(this.app).getNextStartedService());
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts.names());
        assertEquals("test.PLAY", shadowOf(this.app).getBroadcastIntents().get(0).getAction());
        assertFalse(shadowOf(service).isForegroundStopped());
        final NotificationManager notifications =
                (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(FIRST.length, shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getMax());

        // After the second file, the last broadcast names its URI and cache path, and foreground
        // is stopped. The broadcast-intent count stays at 1, so the play intent went out only for
        // the first file, which asked for autoplay.
        this.handle(shadowOf(this.app).getNextStartedService());
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), broadcasts.names());
        assertEquals(second, broadcasts.last().getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getItemPath(second), broadcasts.last().getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, shadowOf(this.app).getBroadcastIntents().size());
        for (String uri : new String[] {first, second}) {
            assertTrue(service.isItemCached(uri));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        }
        assertArrayEquals(FIRST, Files.readAllBytes(new File(service.getItemPath(first)).toPath()));
        assertArrayEquals(SECOND, Files.readAllBytes(new File(service.getItemPath(second)).toPath()));
        assertEquals(new File(service.getItemPath(second)).getName(), service.getItemName(second));

        // Asking again for a cached URI still returns true but only broadcasts ALREADY_IN_CACHE,
        // the fifth name at index 4.
        assertTrue(service.download(second));
        assertEquals("ALREADY_IN_CACHE", broadcasts.names().get(4));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsLeaveNoFile() throws Exception {
        final Broadcasts broadcasts = new Broadcasts(BROADCAST + "ERROR");
        final AudioCacheService service = bind();
        // No context matches /missing.mp3, so the JDK server answers 404, while /page answers 200
        // with text/html. Each attempt must end in ERROR with no file left at the item's path.
        for (String uri : new String[] {this.url("/missing.mp3"), this.url("/page")}) {
            service.download(uri);
            this.runStartedServices();
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.names());
        // The FILE extra of each error carries the reason: the status code for the first attempt
        // and the content type for the second.
        assertTrue(broadcasts.received.get(0).getStringExtra(EXTRA + "FILE").contains("404"));
        assertTrue(broadcasts.last().getStringExtra(EXTRA + "FILE").contains("text/html"));
    }

    @Test
    public void stoppingTheDownloaderCancelsTheTransfer() throws Exception {
        // A context can be added after the server has started; this one sends FIRST in two halves
        // around the latch.
        this.serve("/slow", "audio/mpeg", FIRST);
        final AudioCacheService service = bind();
        final String slow = this.url("/slow");
        service.download(slow);
        final Intent intent = shadowOf(this.app).getNextStartedService();
        final ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, intent).create();
        // The downloader runs on its own thread, so this thread can destroy it in the middle of
        // the transfer.
        final Thread worker = new Thread(() -> downloader.get().onHandleIntent(intent));
        worker.start();
        final File partial = new File(service.getItemPath(slow));
        // Polls until exactly half, 15000 bytes, is on disk, which means the server is paused at
        // the latch.
        await(() -> partial.length() == FIRST.length / 2);

        // The service is destroyed while the second half is still held back. Only then does the
        // latch open, the join wait up to 5 seconds for the worker, and idle() run the main-looper
        // work that follows.
        downloader.destroy();
        this.release.countDown();
        worker.join(5000);
        idle();

        assertFalse(partial.exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(slow).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
