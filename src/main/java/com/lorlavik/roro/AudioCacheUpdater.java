/*
 * Acts only on SET_DOWNLOADED; any other action just enters and leaves the foreground. It records
 * the key's path, cached flag and DOWNLOADED status in the file's cache, rewrites the whole file,
 * and broadcasts SAVED with the path and autoplay details, or ERROR carrying only the key.
 */
package com.lorlavik.roro;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a downloaded item in a cache file other than the current one, then replies SAVED or
 * ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Differs from the id that AudioCacheSaver uses.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        if ("com.lorlavik.roro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String filename = intent.getStringExtra("com.lorlavik.roro.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.lorlavik.roro.extra.KEY");
            final String path = intent.getStringExtra("com.lorlavik.roro.extra.PATH");
            final Intent replyIntent = new Intent();
            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            replyIntent.putExtra("com.lorlavik.roro.extra.KEY", key);
            try {
                // The cache held under the name, else the one in its file, else a new one.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    // A missing file leaves this map empty. With a null delete callback, a file
                    // holding more than the default size drops its least recently used items and
                    // deletes their files without reporting.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try (InputStream in = this.openFileInput(filename)) {
                        cache.read(in);
                    } catch (FileNotFoundException ignore) {
                    }
                }
                // Each setter adds the item if it is absent. setStatus comes last because it alone
                // notifies the status listener, which then sees the path and the cached flag
                // already set.
                cache.setPath(key, path);
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // MODE_PRIVATE replaces the file, which then holds every item of the map, not just
                // this key.
                try (OutputStream out = this.openFileOutput(filename, MODE_PRIVATE)) {
                    cache.write(out);
                }
                replyIntent.setAction("com.lorlavik.roro.AudioCacheUpdater.broadcast.SAVED");
                replyIntent.putExtra("com.lorlavik.roro.extra.PATH", path);
                replyIntent.putExtra("com.lorlavik.roro.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.lorlavik.roro.extra.AUTOPLAY", false));
                // Forwarded unchanged, so it is null if the request had none.
                final PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorlavik.roro.extra.AUTOPLAY_INTENT");
                replyIntent.putExtra("com.lorlavik.roro.extra.AUTOPLAY_INTENT", autoplayIntent);
            } catch (IOException e) {
                // Reached when the existing file cannot be parsed or the write fails. In the parse
                // case, the file is left as it was.
                replyIntent.setAction("com.lorlavik.roro.AudioCacheUpdater.broadcast.ERROR");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
        }
        this.stopForeground(true);
    }
}
