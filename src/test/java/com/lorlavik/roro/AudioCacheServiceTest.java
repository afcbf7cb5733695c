/*
 * Checks the calls a bound client makes on AudioCacheService: setting and reading items, the
 * status listener and STATUS_CHANGE broadcasts, deleting an item's file, and evicting the oldest
 * item once the cache is over its default size. bind gives each test a fresh service instance
 * taken from its ServiceBinder. cacheFile creates a real empty file on disk and points a pinned
 * item at it, so deletions can be seen on disk. Work that the service reports by broadcast is
 * waited for with await before anything is asserted.
 */
package com.lorlavik.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheServiceTest extends AndroidHost {

    /**
     * Shared with AudioCacheFilesTest through static imports, and each broadcast or extra name is
     * appended to its prefix.
     */
    static final String BROADCAST = "com.lorlavik.roro.AudioCache.broadcast.";
    static final String EXTRA = "com.lorlavik.roro.extra.";
    static final String SONG = "http://example.org/song.mp3";

    @SuppressWarnings("unchecked")
    static AudioCacheService bind() {
        final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    /**
     * Give the current cache an item whose file is on disk at the given path.
     */
    static void cacheFile(AudioCacheService service, String fromUri, File file) throws Exception {
        // mkdirs covers nested paths such as folder/inside, and createNewFile must return true, so
        // the file cannot be left over from earlier.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // The path is set on the cache map directly, and pinning follows, after which the tests
        // expect the item to count as cached.
        service.cache.setPath(fromUri, file.getPath());
        service.setItemPinned(fromUri, true);
    }

    @Test
    public void boundClientSetsAndQueriesItems() {
        final AudioCacheService service = bind();
        final Broadcasts broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE");
        final List<String> heard = new ArrayList<>();
        service.setExternalListener((key, status) -> heard.add(key + " " + status));

        service.setItemStatus(SONG, CacheItem.CacheStatus.QUEUED);
        service.setItemProgressAndStatus(SONG, 40, CacheItem.CacheStatus.DOWNLOADING);
        // Pinning sets no status, so the listener and the broadcasts each see only the two status
        // changes.
        service.setItemPinned(SONG, true);

        assertEquals(Arrays.asList(SONG + " QUEUED", SONG + " DOWNLOADING"), heard);
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), broadcasts.names());
        assertEquals("DOWNLOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(SONG, broadcasts.last().getStringExtra(EXTRA + "FILE"));
        assertTrue(service.containsItem(SONG));
        assertTrue(service.isItemCached(SONG));
        assertEquals(40, service.getItem(SONG).progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getItem(SONG).status);

        final String other = "http://example.org/other.mp3";
        assertFalse(service.containsItem(other));
        assertFalse(service.isItemCached(other));
        // An item the cache does not hold still yields a value: empty path and name, and status
        // READY.
        assertEquals("", service.getItemPath(other));
        assertEquals("", service.getItemName(other));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(other).status);
        assertTrue(service.getCacheDirectory().length() > 0);
    }

    @Test
    public void deleteRemovesTheFileOfACachedItem() throws Exception {
        final AudioCacheService service = bind();
        final Broadcasts broadcasts = new Broadcasts(BROADCAST + "DELETED", BROADCAST + "ERROR");
        final File file = new File(service.cache.createPath(SONG));
        cacheFile(service, SONG, file);

        service.onStartCommand(new Intent("com.lorlavik.roro.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", SONG), 0, 1);
        // The deletion is reported by broadcast, so the test waits until one arrives, for up to
        // five seconds.
        await(() -> !broadcasts.received.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isItemCached(SONG));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(SONG).status);
        assertEquals(Arrays.asList("DELETED"), broadcasts.names());
        assertEquals(SONG, broadcasts.last().getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), broadcasts.last().getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deleteOfAMissingFileOrAnItemNotCached() throws Exception {
        final AudioCacheService service = bind();
        final Broadcasts broadcasts = new Broadcasts(BROADCAST + "DELETED", BROADCAST + "ERROR");
        // The path names a file that does not exist.
        service.cache.setPath(SONG, new File(service.getCacheDirectory(), "gone").getPath());
        service.setItemPinned(SONG, true);
        service.setItemStatus(SONG, CacheItem.CacheStatus.DOWNLOADED);

        // A missing file still counts as deleted, and the item returns to not cached and READY.
        assertTrue(service.deleteItem(SONG));
        assertFalse(service.isItemCached(SONG));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(SONG).status);
        // The item is no longer cached, so a second delete is refused with false.
        assertFalse("refused: not cached", service.deleteItem(SONG));

        // A folder that holds a file can't be deleted: the service reports the path.
        final File folder = new File(service.getCacheDirectory(), "folder");
        cacheFile(service, SONG, new File(folder, "inside"));
        // The item now points at a folder that holds a file, so File.delete on it fails.
        service.cache.setPath(SONG, folder.getPath());
        // The request is accepted with true, but the failure comes back as an ERROR broadcast and
        // the item stays cached.
        assertTrue(service.deleteItem(SONG));
        await(() -> !broadcasts.received.isEmpty());
        assertEquals(Arrays.asList("ERROR"), broadcasts.names());
        assertEquals("Unable to delete file " + folder.getPath(),
                broadcasts.last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isItemCached(SONG));
    }

    @Test
    public void oneItemMoreThanTheCacheHoldsDeletesTheOldestFile() throws Exception {
        final AudioCacheService service = bind();
        final Broadcasts broadcasts = new Broadcasts(BROADCAST + "DELETED");
        final File file = new File(service.cache.createPath(SONG));
        cacheFile(service, SONG, file);

        // SONG plus the default size in new items puts one item over capacity, as with a size of N
        // giving N+1 items. The oldest item, SONG, is removed and its file deleted, while item 0
        // stays.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
            service.setItemStatus("http://example.org/" + i, CacheItem.CacheStatus.QUEUED);
        await(() -> !broadcasts.received.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.containsItem(SONG));
        assertTrue(service.containsItem("http://example.org/0"));
        assertEquals(Arrays.asList("DELETED"), broadcasts.names());
        assertEquals(SONG, broadcasts.last().getStringExtra(EXTRA + "FROM_URI"));
    }
}
