/*
 * Runs one intent at a time on the IntentService worker thread. It parses the named file into a
 * new map and registers that map with AudioCacheService only if the parse succeeds. It then sends
 * a local broadcast whose action ends in the outcome and which echoes the file name and the merge
 * flag.
 */
package com.lorlavik.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files folder into a new AudioCacheMap, publishes it with
 * AudioCacheService.putCache, then replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.lorlavik.roro.extra.FILENAME");
        String reply;
        try (InputStream in = this.openFileInput(filename)) {
            // The delete callback is null, so if the file holds more items than the default size,
            // the least recently used items are dropped and their files are deleted without anyone
            // being told.
            final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cache.read(in);
            AudioCacheService.putCache(filename, cache);
            reply = "LOADED";
        } catch (FileNotFoundException e) {
            // This catch comes before IOException, its superclass, so a missing file is reported
            // on its own.
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            reply = "ERROR";
        }
        final Intent replyIntent = new Intent("com.lorlavik.roro.AudioCacheLoader.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.lorlavik.roro.extra.FILENAME", filename);
        // Passed back unchanged, or false when the request lacks it.
        replyIntent.putExtra("com.lorlavik.roro.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lorlavik.roro.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
