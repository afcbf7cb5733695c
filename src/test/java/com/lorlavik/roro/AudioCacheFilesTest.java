/*
 * Checks that the audio cache service writes its items to app-private files and reads them back.
 * Each test binds a fresh service and asks for a save, load or merge through onStartCommand,
 * switchToCache, or a loader intent passed to handle. The work runs in started services, which
 * AndroidHost's runStartedServices or handle carries out, so nothing happens until one of them is
 * called. Results are checked through the recorded local broadcasts and through readFile, which
 * reads a file without going through the service. Maps held in memory are reached by filename
 * through AudioCacheService.putCache and getCache.
 */
package com.lorlavik.roro;

import static com.lorlavik.roro.AudioCacheServiceTest.BROADCAST;
import static com.lorlavik.roro.AudioCacheServiceTest.EXTRA;
import static com.lorlavik.roro.AudioCacheServiceTest.SONG;
import static com.lorlavik.roro.AudioCacheServiceTest.bind;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AudioCacheFilesTest extends AndroidHost {

    /**
     * Action names are appended to this prefix, as in ACTION + "SAVE_CACHE".
     */
    static final String ACTION = "com.lorlavik.roro.AudioCache.action.";
    static final String OTHER = "http://example.org/other.mp3";

    /**
     * Builds an empty map of the default size with no status listener and fills it from the
     * private file, so a test can check what was written without the service's in-memory copy.
     */
    AudioCacheMap readFile(String filename) throws Exception {
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = this.app.openFileInput(filename)) {
            cache.read(in);
        }
        return cache;
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        // Registered before any save is started, so the first SAVED broadcast is recorded.
        final Broadcasts broadcasts = new Broadcasts(BROADCAST + "SAVED", BROADCAST + "LOADED");
        final AudioCacheService service = bind();
        service.setItemPinned(SONG, true);
        service.setItemStatus(SONG, CacheItem.CacheStatus.DOWNLOADED);
        // Only queues a started service, and the file exists after runStartedServices has run it.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 1);
        this.runStartedServices();
        assertEquals(Arrays.asList("SAVED"), broadcasts.names());
        assertTrue(this.readFile("saved.cache").isCached(SONG));

        // As in a new process: nothing held in memory, the items come from the file.
        AudioCacheService.putCache("saved.cache", null);
        final AudioCacheService next = bind();
        next.setItemStatus(OTHER, CacheItem.CacheStatus.QUEUED);
        next.switchToCache("saved.cache", false);
        this.runStartedServices();
        assertEquals(Arrays.asList("SAVED", "LOADED"), broadcasts.names());
        assertTrue(next.isItemCached(SONG));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, next.getItem(SONG).status);

        // No filename is given, and the broadcast still names saved.cache, so the load uses the
        // file chosen by the last switchToCache.
        next.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 2);
        this.runStartedServices();
        assertEquals(Arrays.asList("SAVED", "LOADED", "LOADED"), broadcasts.names());
        assertEquals("saved.cache", broadcasts.last().getStringExtra(EXTRA + "FILENAME"));
        assertTrue(next.isItemCached(SONG));
    }

    @Test
    public void saveOfTheCurrentFileOnlyIfChanged() throws Exception {
        final Broadcasts broadcasts = new Broadcasts(BROADCAST + "SAVED", BROADCAST + "ERROR");
        final AudioCacheService service = bind();
        // current.cache does not exist yet, so the loader that this switch starts reports ERROR.
        service.switchToCache("current.cache", false);
        this.runStartedServices();
        assertEquals("no file to load", Arrays.asList("ERROR"), broadcasts.names());

        final Intent saveIfChanged = new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // This status change is what lets the ONLY_IF_CHANGED save go ahead.
        service.setItemStatus(SONG, CacheItem.CacheStatus.QUEUED);
        service.onStartCommand(saveIfChanged, 0, 1);
        this.runStartedServices();
        assertEquals(Arrays.asList("ERROR", "SAVED"), broadcasts.names());
        assertEquals("current.cache", broadcasts.last().getStringExtra(EXTRA + "FILENAME"));
        assertTrue(this.readFile("current.cache").contains(SONG));

        // Nothing has changed since the last save, so this request starts no service at all.
        service.onStartCommand(saveIfChanged, 0, 2);
        assertNull("unchanged", shadowOf(this.app).getNextStartedService());
    }

    @Test
    public void loaderMergesAnOldFileAndDeletesIt() throws Exception {
        // The old file is written straight from an AudioCacheMap holding one item with a path,
        // marked cached.
        final AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setPath(SONG, "/music/song.mp3");
        old.setCached(SONG, true);
        try (OutputStream out = this.app.openFileOutput("old.cache", Context.MODE_PRIVATE)) {
            old.write(out);
        }
        final Broadcasts broadcasts = new Broadcasts(BROADCAST + "LOADED");
        final AudioCacheService service = bind();
        service.switchToCache("merged.cache", false);
        // Drops the loader that the switch started for the missing merged.cache, so only the
        // loader handled below runs.
        shadowOf(this.app).clearStartedServices();
        // This item is held only in memory, to show that merging keeps what the current cache
        // already holds.
        service.setItemStatus(OTHER, CacheItem.CacheStatus.QUEUED);

        this.handle(new Intent(this.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // Polls for up to five seconds, so the test does not rely on the old file being gone when
        // handle returns.
        await(() -> !this.app.getFileStreamPath("old.cache").exists());

        assertFalse(this.app.getFileStreamPath("old.cache").exists());
        assertEquals(Arrays.asList("LOADED"), broadcasts.names());
        assertEquals("/music/song.mp3", service.getItemPath(SONG));
        assertTrue(service.containsItem(OTHER));
        // The merged items are held under the current filename, not under old.cache.
        assertTrue(AudioCacheService.getCache("merged.cache").isCached(SONG));
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        final Broadcasts broadcasts = new Broadcasts(BROADCAST + "DOWNLOADED");
        final AudioCacheService service = bind();
        // Stands in for the downloader reporting a finished download that belongs to a cache file
        // other than the current one.
        service.broadcastManager.sendBroadcast(
                new Intent("com.lorlavik.roro.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "another.cache")
                        .putExtra(EXTRA + "FROM_URI", SONG)
                        .putExtra(EXTRA + "TO_PATH", "/music/song.mp3"));
        // idle delivers the broadcast to the service's receiver, and runStartedServices then runs
        // any service that the receiver started.
        idle();
        this.runStartedServices();

        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.names());
        assertEquals("/music/song.mp3", broadcasts.last().getStringExtra(EXTRA + "TO_PATH"));
        // The current cache stays untouched, and the item is recorded only in another.cache.
        assertFalse(service.containsItem(SONG));
        final AudioCacheMap another = this.readFile("another.cache");
        assertTrue(another.isCached(SONG));
        assertEquals("/music/song.mp3", another.getPath(SONG));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, another.getItem(SONG).status);
    }
}
