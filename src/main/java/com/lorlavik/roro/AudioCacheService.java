package com.lorlavik.roro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheService class manages the download and storage of audio files
 * in a cache directory.
 */
public class AudioCacheService extends Service
        implements AudioCacheCallback {

    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private static final int MAX_CACHE_SIZE = 1024;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private long lastSaveTime;
    private long lastUpdateTime;
    /**
     * Incremented in startForegroundNotification and decremented in finishDownload. Reaching zero
     * saves the cache and leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * Null whenever empty. addPendingDownload creates it lazily and removePendingDownload drops it
     * again.
     */
    private Set<String> pendingDownloads;
    /**
     * An empty string means no save is in progress. Saver replies are accepted only for the name
     * held here.
     */
    private String savingFile;
    /**
     * An empty string means no load is in progress. loadFile will not restart a load for the name
     * held here.
     */
    private String loadingFile;
    /**
     * A non-empty name is loaded after the save in progress finishes, whether it succeeded, failed
     * or was cancelled. It is cleared once that load starts.
     */
    private String queuedFile = "";
    /**
     * Called after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener externalListener;

    /**
     * The local broadcast manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the current cache file
     */
    String currentFile = "";

    /**
     * Caches by the name of their file
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to every cache the service adopts. It turns the outcome of an item deletion into a
     * DELETED or an ERROR broadcast.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String fromUri, String toFile, boolean success) {
            if (success)
                AudioCacheService.this.broadcastDeleted(fromUri, toFile);
            else
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file,
                        toFile));
        }
    };

    /**
     * The current file cache
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);

    /**
     * Every status change of the current cache goes through here. This is what makes
     * hasUnsavedChanges true.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // The cache is marked updated before anyone is notified, so a save triggered by a
            // listener sees the change.
            AudioCacheService.this.markUpdated();

            final Intent intent = new Intent();
            intent.setAction("com.lorlavik.roro.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorlavik.roro.extra.STATUS", status.name());
            intent.putExtra("com.lorlavik.roro.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.externalListener != null)
                AudioCacheService.this.externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Default constructor.
     */
    public AudioCacheService() {
    }

    /**
     * @return The return value is an interface pointer for communicating with the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for every bind. Each one references this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Allocate resources used by the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. Older versions use the builder's
        // settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Download progress stays off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        //Create a new cache
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
            // The field initializer already built a cache. A new one is made only if it was
            // cleared or is the EMPTY instance.
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
        }
        // The field initializer passes only the delete callback, so the status listener has to be
        // attached here.
        this.cache.statusListener = this.statusListener;

        //Create the receivers and register any local receivers
        if (this.downloaderReceiver == null) {
            // Each receiver is registered only while its field is null. onDestroy clears the
            // fields, so a receiver is never registered twice.
            final IntentFilter downloadFilter = new IntentFilter("com.lorlavik.roro.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.lorlavik.roro.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.lorlavik.roro.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.lorlavik.roro.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.lorlavik.roro.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, downloadFilter);
        }
        if (this.saverReceiver == null) {
            final IntentFilter savedFilter = new IntentFilter("com.lorlavik.roro.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.lorlavik.roro.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.lorlavik.roro.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, savedFilter);
            // Starts with no save in progress. startSaving compares new requests against this
            // value.
            this.savingFile = "";
        }
        if (this.loaderReceiver == null) {
            final IntentFilter loadedFilter = new IntentFilter("com.lorlavik.roro.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.lorlavik.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.lorlavik.roro.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.lorlavik.roro.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, loadedFilter);
            this.loadingFile = "";
        }
        if (this.updaterReceiver == null) {
            final IntentFilter updatedFilter = new IntentFilter("com.lorlavik.roro.AudioCacheUpdater.broadcast.SAVED");
            updatedFilter.addAction("com.lorlavik.roro.AudioCacheUpdater.broadcast.CANCELLED");
            updatedFilter.addAction("com.lorlavik.roro.AudioCacheUpdater.broadcast.ERROR");
            updatedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, updatedFilter);
        }
    }

    /**
     * Perform a final clean-up before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        //Unregister any local receivers
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // This runs after the receivers are unregistered, so the SAVED reply from this save never
        // reaches this instance. The saver works from the cache published in cacheMaps, not from
        // this object.
        this.saveIfChanged();

        // Detach the callbacks because the cache stays reachable through the static cacheMaps
        // after the service is gone. Otherwise it would keep calling into a destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;

        super.onDestroy();
    }

    /**
     * Handle a low memory condition.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handle a request sent to the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Handle any requests from the client
        String action = intent.getAction();
        // START only brings the service up. Unknown actions are ignored.
        if (action.equals("com.lorlavik.roro.AudioCache.action.START")) {
            //Simply continue
        } else if (action.equals("com.lorlavik.roro.AudioCache.action.SAVE_CACHE")) {
            //Save the cache to a file
            String filename = intent.getStringExtra("com.lorlavik.roro.extra.FILENAME");
            // An empty or missing name falls back to currentFile. If both are empty, startSaving
            // does nothing.
            if ((filename == null) || (filename.length() == 0)) {
                if ((this.currentFile != null) && (this.currentFile.length() > 0))
                    filename = this.currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only if the cache changed since the last
            // confirmed save. Otherwise it always runs.
            if ((intent.getBooleanExtra("com.lorlavik.roro.extra.ONLY_IF_CHANGED", false) == false)
                    || (this.hasUnsavedChanges()))
                this.saveCache(filename);
        } else if (action.equals("com.lorlavik.roro.AudioCache.action.LOAD_CACHE")) {
            //Retrieve a cache from a file
            String filename = intent.getStringExtra("com.lorlavik.roro.extra.FILENAME");
            // Same fallback as for saving. With no name at all, loadFile ignores the request.
            if ((filename == null) || (filename.length() == 0)) {
                if ((this.currentFile != null) && (this.currentFile.length() > 0))
                    filename = this.currentFile;
            }
            this.loadFile(filename);
        } else if (action.equals("com.lorlavik.roro.AudioCache.action.SET_ITEM")) {
            //Nothing to do
        } else if (action.equals("com.lorlavik.roro.AudioCache.action.DOWNLOAD")) {
            //Download the specified file to the file cache
            final String fromUri = intent.getStringExtra("com.lorlavik.roro.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.lorlavik.roro.extra.OVERWRITE",
                    false);
            final boolean autoplay = intent.getBooleanExtra("com.lorlavik.roro.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorlavik.roro.extra.AUTOPLAY_INTENT");
            this.startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lorlavik.roro.AudioCache.action.DELETE")) {
            //Delete the specified file from the file cache
            final String fromUri = intent.getStringExtra("com.lorlavik.roro.extra.FROM_URI");
            this.deleteItem(fromUri);
        }

        // After being killed, the system does not restart the service to redeliver this request.
        return START_NOT_STICKY;
    }

    /**
     * This method is called if the user removes the app's task.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unbind the specified Service class.
     * @return Return <code>true</code> if <code>onRebind(Intent)</code> should be
     * called for subsequent clients.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later clients get onRebind instead of onBind.
        return true;
    }

    /**
     * Get the default cache size.
     */
    static int defaultCacheSize() {
        return AudioCacheService.MAX_CACHE_SIZE;
    }

    /**
     * Mark the state of the cache as updated.
     */
    private void markUpdated() {
        this.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Mark the current state of the cache as saved.
     */
    private void markSaved() {
        this.lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Indicate whether the current cache has unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a fresh service reports no unsaved changes until the first
        // status change. An update in the same millisecond as a save counts as saved.
        return (this.lastUpdateTime > this.lastSaveTime);
    }

    /**
     * Save the cache if it has unsaved changes.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges())
            this.startSaving(this.currentFile, this.cache);
    }

    /**
     * Start the service which saves the cache to a file.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        // Nothing happens for an empty name or a null cache. A save of the name already in
        // savingFile is skipped, not repeated. A different name replaces savingFile, so only that
        // save's reply is matched later.
        if ((filename == null) || (filename.length() <= 0) || (cache == null))
            ;
        else if (!filename.equals(this.savingFile)) {
            //Start service which saves the cache to a file
            final Intent intent = new Intent(this, AudioCacheSaver.class);

            //Save the intended state of the cache for later use.
            putCache(filename, cache);
            // The saver intent carries only the file name. The cache itself is published in
            // cacheMaps just above, under that same name, before the saver starts.
            intent.putExtra("com.lorlavik.roro.extra.FILENAME", filename);
            this.savingFile = filename;
            // On API 26 and later a service started this way must call startForeground soon after
            // it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Get the cache-manager object associated with the specified cache-file
     * name.
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name, before any cache was stored, or when nothing is stored
        // under that name.
        AudioCacheMap currentCache = null;
        if ((filename == null) || (filename.length() <= 0))
            ;
        else if (AudioCacheService.cacheMaps != null) {
            currentCache = AudioCacheService.cacheMaps.get(filename);
        }
        return currentCache;
    }

    /**
     * Store the specified cache object under the specified file name, or remove
     * the entry if the cache is null.
     */
    public static void putCache(String fileName, AudioCacheMap currentCache) {
        // An empty name is ignored. The map is created lazily on first use.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (AudioCacheService.cacheMaps == null)
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            // ConcurrentHashMap rejects null values, so a null cache is stored as a removal.
            if (currentCache != null)
                AudioCacheService.cacheMaps.put(fileName, currentCache);
            else {
                //Must remove to avoid null value error
                AudioCacheService.cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Mark the specified file as not found in the service's preferences.
     */
    private static void markFileNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // The key is the file name with a prefix, so "a.cache" becomes "notfound_a.cache".
            final SharedPreferences appSettings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (appSettings != null) {
                final SharedPreferences.Editor appEditor = appSettings.edit();
                if (appEditor != null) {
                    final String preferenceTag = "notfound_" + filename;
                    appEditor.putBoolean(preferenceTag, true);
                    // apply writes asynchronously, so the flag may not be on disk yet when this
                    // method returns.
                    appEditor.apply();
                }
            }
        }
    }

    /**
     * Start the service that loads the cache from the specified file.
     */
    void loadFile(String newFilename) {
        // Empty names and a repeat of the load already running are ignored. loadingFile is cleared
        // again by the loader replies.
        if ((newFilename != null) && (newFilename.length() > 0)) {
            if (!newFilename.equals(this.loadingFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lorlavik.roro.extra.FILENAME", newFilename);
                this.loadingFile = newFilename;
                this.startService(intent);
                // A queued load of the same file is now running, so it must not start again after
                // the next save.
                if (newFilename.equals(this.queuedFile))
                    this.queuedFile = "";
            }
        }
    }

    /**
     * Merge the current cache into the cache loaded from the specified file,
     * make the latter the current cache, and delete the file.
     *
     * @param filename the name of the file containing the loaded cache.
     * @return <code>true</code> if the loaded cache was found and merged.
     */
    private boolean mergeAndDelete(String filename) {
        // Returns true whenever the loaded cache was found in cacheMaps, even if its file was
        // already gone.
        boolean deleteStarted = false;
        if ((filename == null) || (filename.length() <= 0))
            ;
        else if (filename.equals(this.currentFile))
            ;
        else {
            final AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
            if (loadedCache != null) {
                loadedCache.deleteCallback = this.deleteCallback;
                loadedCache.statusListener = this.statusListener;
                // The current entries are merged into the loaded cache, and then the loaded
                // cache replaces the current one under currentFile.
                if ((loadedCache != this.cache) && (this.cache != null))
                    loadedCache.merge(this.cache);
                this.cache = loadedCache;
                AudioCacheService.putCache(this.currentFile, this.cache);

                //Now delete the cache file
                final File deleteFile = this.getFileStreamPath(filename);
                final String path = deleteFile.getAbsolutePath();
                if (deleteFile.exists()) {
                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultListener() {
                        @Override
                        public void onResult(boolean success) {
                        }
                    });
                    // Deletion runs in the background and its result is ignored.
                    deleteTask.execute(path);
                }
                // The merged file is recorded as not found and dropped from cacheMaps, so it will
                // not be merged again.
                AudioCacheService.markFileNotFound(this, filename);
                AudioCacheService.putCache(filename, null);
                deleteStarted = true;
            }
        }

        return deleteStarted;
    }

    /**
     * Save the current cache to the specified file.
     */
    final void saveCache(String filename) {
        this.startSaving(filename, this.cache);
    }

    /**
     * @return The return value is the path to the cache directory.
     */
    public final String getCacheDirectory() {
        // Without a cache, the directory is an empty string.
        String path = "";
        if (this.cache != null)
            path = this.cache.getDirectory();
        return path;
    }

    /**
     * Switch the cache to the specified file.
     */
    final void switchToCache(String newFilename, boolean updateMap) {
        // With nothing stored for the name, a fresh empty cache is registered and loaded from
        // file. Otherwise the stored cache is adopted.
        AudioCacheMap newCache = AudioCacheService.getCache(newFilename);
        if (newCache == null) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteCallback);
            this.cache.statusListener = this.statusListener;
            AudioCacheService.putCache(newFilename, this.cache);
            //Load the cache from file
            this.loadFile(newFilename);
        } else {
            newCache.deleteCallback = this.deleteCallback;
            newCache.statusListener = this.statusListener;
            // The previous cache is merged in only when updateMap is set. The identity check
            // avoids merging a cache into itself.
            if (updateMap && (this.cache != null) && (newCache != this.cache))
                newCache.merge(this.cache);
            this.cache = newCache;
        }
        // currentFile is set on both paths, after the cache has been swapped.
        this.currentFile = newFilename;
    }

    /**
     * Add the specified item to the queue of pending downloads.
     */
    private void addPendingDownload(String fromUri) {
        // A set is used so that repeated adds of the same URI keep a single entry.
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Remove the specified item from the queue of pending downloads.
     */
    private void removePendingDownload(String fromUri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(fromUri);
            if (this.pendingDownloads.isEmpty())
                this.pendingDownloads = null;
        }
    }

    /**
     * Indicate whether the specified URI matches an audio cache item in the
     * queue of pending downloads.
     */
    final boolean isPending(String fromUri) {
        boolean isPending = false;
        if ((this.pendingDownloads != null) && (fromUri != null)) {
            if (this.pendingDownloads.contains(fromUri))
                isPending = true;
        }
        return isPending;
    }

    /**
     * Figure out if we've finished downloading items.
     */
    private void finishDownload() {
        // The counter is clamped at 0, so extra finish calls cannot push it negative. When the
        // last download ends, pending changes are saved and the shared notification is removed.
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Listener for the FileDownloader broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Constructor.
         */
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            //Check the filename
            final String filename = intent.getStringExtra("com.lorlavik.roro.extra.AUDIO_CACHE_FILENAME");
            // A null filename never matches. Downloads for other files are still handled below if
            // the current cache holds the URI.
            final boolean matched = ((filename != null) && filename.equals(AudioCacheService.this.currentFile));
            if ("com.lorlavik.roro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //The downloader began downloading the file
                String fromUri = intent.getStringExtra("com.lorlavik.roro.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Status changes apply only to URIs the current cache knows, or to downloads
                    // started for the current file.
                    if ((matched == true) || (AudioCacheService.this.cache.contains(fromUri))) {
                        final String toPath = intent.getStringExtra("com.lorlavik.roro.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.lorlavik.roro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorlavik.roro.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean found = false;

                    if ((matched) || (AudioCacheService.this.cache.contains(fromUri))) {
                        final String toPath = intent.getStringExtra("com.lorlavik.roro.extra.TO_PATH");
                        AudioCacheService.this.cache.setCached(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.lorlavik.roro.extra.AUTOPLAY", false);
                        if (autoplay) {
                            //Play the file
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorlavik.roro.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) { }
                            }
                        }

                        //Is this a download started locally?
                        if ((matched == true) || (AudioCacheService.this.isPending(fromUri) == true))
                            found = true;

                        // The isPending test above must come before this removal. After removal
                        // the URI no longer counts as started here, and activeDownloads would
                        // never be decremented for it.
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        //Decrement the number of downloads
                        if (found == true)
                            AudioCacheService.this.finishDownload();
                    }

                    //The file was downloaded for another cache file
                    if (matched == false) {
                        // A download for another cache file is handed to the updater so that file
                        // records it. This also runs when the current cache holds the same URI, so
                        // both caches get updated.
                        final String toPath = intent.getStringExtra("com.lorlavik.roro.extra.TO_PATH");
                        // The whole download broadcast is passed along so its AUTOPLAY and
                        // AUTOPLAY_INTENT extras reach the updater through startUpdater.
                        AudioCacheService.this.startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.lorlavik.roro.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorlavik.roro.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((matched) || (AudioCacheService.this.cache.contains(fromUri))) {
                        final long progressBytes = intent.getLongExtra("com.lorlavik.roro.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.lorlavik.roro.extra.TOTAL_BYTES", 0L);

                        //Update the notification
                        String toFile = "";
                        final String toPath = intent.getStringExtra("com.lorlavik.roro.extra.TO_PATH");
                        if (toPath != null)
                            toFile = AudioCacheService.baseName(toPath);

                        // The setters return the shared builder, so the text and progress set here
                        // stay on it for later builds.
                        final Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(toFile)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // This uses the same id as the foreground notification, so the progress
                        // replaces it in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.lorlavik.roro.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorlavik.roro.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((matched) || (AudioCacheService.this.cache.contains(fromUri))) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Only downloads counted in activeDownloads, those for the current file or
                        // still pending here, may decrement it.
                        if ((matched) || (AudioCacheService.this.isPending(fromUri))) {
                            AudioCacheService.this.removePendingDownload(fromUri);
                            AudioCacheService.this.finishDownload();
                        }
                    }
                }
            }


            if ("com.lorlavik.roro.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorlavik.roro.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((matched) || (AudioCacheService.this.cache.contains(fromUri))) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        //Broadcast this message to help with troubleshooting
                        final String errorMessage = intent.getStringExtra("com.lorlavik.roro.extra.ERROR_MESSAGE");
                        // Here the message travels in the FILE extra. With no message, the generic
                        // error goes out with an empty FILE.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lorlavik.roro.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lorlavik.roro.extra.FILE", errorMessage);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            AudioCacheService.this.broadcastError();
                        }

                        if ((matched) || (AudioCacheService.this.isPending(fromUri))) {
                            AudioCacheService.this.removePendingDownload(fromUri);
                            AudioCacheService.this.finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Listener for the AudioCacheSaver broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorlavik.roro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                //The cache was saved successfully
                final String filename = intent.getStringExtra("com.lorlavik.roro.extra.FILENAME");
                // Replies for any name other than the save in progress are ignored, which includes
                // superseded saves.
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFile))) {
                    AudioCacheService.this.markSaved();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFile = "";

                    //Start any queued operations
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        AudioCacheService.this.loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.lorlavik.roro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                //Saving the cache was cancelled
                final String filename = intent.getStringExtra("com.lorlavik.roro.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFile))) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";

                    //Start any queued operations
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        AudioCacheService.this.loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.lorlavik.roro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                //Saving the cache encountered an error
                final String filename = intent.getStringExtra("com.lorlavik.roro.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFile))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";

                    //Start any queued operations
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        AudioCacheService.this.loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Listener for the AudioCacheLoader broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorlavik.roro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                //The cache was loaded successfully
                final String filename = intent.getStringExtra("com.lorlavik.roro.extra.FILENAME");
                // Merge loads go through mergeAndDelete and leave loadingFile alone.
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorlavik.roro.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    //Merge current cache with the loaded cache
                    if (AudioCacheService.this.mergeAndDelete(filename)) {
                        AudioCacheService.this.markUpdated();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else if ((filename != null) && (filename.length() > 0)
                        && (filename.equals(AudioCacheService.this.currentFile))) {
                    // This adopts the loaded cache from cacheMaps and merges the current entries
                    // into it. A load for a file switched away from in the meantime is dropped by
                    // the check above.
                    AudioCacheService.this.switchToCache(filename, true);
                    if (filename.equals(queuedFile))
                        queuedFile = "";
                    AudioCacheService.this.markUpdated();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.lorlavik.roro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                //Loading the cache was cancelled
                final String filename = intent.getStringExtra("com.lorlavik.roro.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFile))) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.lorlavik.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                //Attempt to load cache file that does not exist
                final String filename = intent.getStringExtra("com.lorlavik.roro.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorlavik.roro.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge load is only recorded in preferences. Nothing is
                // broadcast.
                if (mergeAndDelete) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFile))) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.lorlavik.roro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                //Loading the cache encountered an error
                final String filename = intent.getStringExtra("com.lorlavik.roro.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorlavik.roro.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFile))) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Listener for the AudioCacheUpdater broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lorlavik.roro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                //The cache was updated successfully
                final String fromUri = intent.getStringExtra("com.lorlavik.roro.extra.KEY");
                // The KEY extra holds the item's URI and PATH holds its local file.
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    //Retrieve the path to the saved file
                    final String toFile = intent.getStringExtra("com.lorlavik.roro.extra.PATH");

                    //Autoplay the file
                    final boolean autoplay = intent.getBooleanExtra("com.lorlavik.roro.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorlavik.roro.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    //Is this download in the queue of pending downloads?
                    boolean found = false;
                    // Read the pending state before removePendingDownload clears it. Only
                    // downloads counted in activeDownloads may call finishDownload.
                    if (AudioCacheService.this.isPending(fromUri) == true) {
                        found = true;
                    }

                    AudioCacheService.this.removePendingDownload(fromUri);

                    //Broadcast that the file was downloaded
                    AudioCacheService.this.broadcastDownloaded(fromUri, toFile);

                    //Decrement the number of downloads
                    if (found == true)
                        AudioCacheService.this.finishDownload();
                }
            } else if ("com.lorlavik.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                //Updating the cache was cancelled
                final String key = intent.getStringExtra("com.lorlavik.roro.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    //Is this download in the queue of pending downloads?
                    if (AudioCacheService.this.isPending(key) == true) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ("com.lorlavik.roro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                //Updating the cache encountered an error
                final String key = intent.getStringExtra("com.lorlavik.roro.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    //Is this download in the queue of pending downloads?
                    if (AudioCacheService.this.isPending(key) == true) {
                        AudioCacheService.this.removePendingDownload(key);
                        //Decrement the number of downloads
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Return the file name from the specified path.
     */
    static String baseName(String path) {
        // Tries '/' first and then '\\'. For example, "/a/b/song.mp3" gives "song.mp3", a name
        // with no separator is returned whole, a trailing separator gives "", and null gives "".
        String filename = "";
        if (path != null) {
            int index = path.lastIndexOf('/');
            if (index < 0) {
                //Try again with the DOS delimiter
                index = path.lastIndexOf('\\');
            }
            if (index >= 0) {
                filename = path.substring(index + 1);
            } else {
                filename = path;
            }
        }
        return filename;
    }

    /**
     * Indicate whether the specified item is cached.
     *
     * @param fromUri The Uri of the item in the <em>network</em> file system
     * @return <code>true</code> if the specified item is cached.
     */
    public final boolean isItemCached(String fromUri) {
        boolean isCached = false;
        if (this.cache != null)
            isCached = this.cache.isCached(fromUri);
        return isCached;
    }

    /**
     * Indicate whether the service contains the specified item.
     *
     * @param fromUri The Uri of the item in the <em>network</em> file system
     * @return <code>true</code> if the service contains the specified item
     */
    public final boolean containsItem(String fromUri) {
        boolean contains = false;
        if (this.cache != null)
            contains = this.cache.contains(fromUri);
        return contains;
    }

    /**
     * Download the specified file to the file cache. If the specified file is
     * already cached, then it is not downloaded again.
     *
     * @param fromUri The Uri of the item in the <em>network</em> file system.
     *
     * @return <code>true</code> if either the download request was accepted or the
     * file is already in the local file system.
     */
    public final boolean download(String fromUri) {
        return this.startDownload(fromUri, false, false, null);
    }

    /**
     * Download the specified file to the file cache. If the specified file is
     * already cached and the <code>overwrite</code> flag is <code>false</code>,
     * then the file is not downloaded again.
     *
     * @param fromUri     The Uri of the item in the <em>network</em> file system.
     * @param overwrite   Indicate whether to download the file even if it is
     *                    already in the cache.
     * @param autoplay    Indicate whether to play the audio immediately upon
     *                    download
     * @param autoplayIntent An intent object which, if valid, will be sent
     *                    whenever the target file is downloaded.
     * @return <code>true</code> if either the download request was accepted or the
     * file is already in the local file system.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {

        //Do not download the file if it's already in the pending queue
        if (this.isPending(fromUri)) {
            // A URI already pending counts as accepted. No second notification is shown and
            // activeDownloads is not incremented.
            return true;
        }

        //Show the download notification
        final Notification notification = this.getNotificationBuilder().setContentText("").build();
        // Each call that gets past the pending check counts one active download and shows the
        // foreground notification. This happens before the cache, the URI or the network are
        // checked; a call that starts no download calls finishDownload before it returns.
        this.startForegroundNotification(notification);

        boolean downloading = false;
        if (this.cache == null)
            ;
        else if ((fromUri == null) || (fromUri.length() <= 0))
            ;
        else {
            //If not overwriting then check if it already exists
            if ((overwrite == false) && (this.cache.isCached(fromUri))) {
                // The cached flag alone is not trusted. If the file is missing from disk, the code
                // falls through and downloads it again.
                final String toPath = this.cache.getPath(fromUri);
                //Make sure the file isn't just in the cache, but is actually in the cache directory
                final File checkFile = new File(toPath);
                if (checkFile.exists()) {
                    this.cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    this.broadcastAlreadyInCache(fromUri, toPath);
                    this.finishDownload();
                    return true;
                }
            }

            // When offline the method returns false and leaves the item's status as it was.
            if (NetworkChecker.isConnected()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                //Make sure the cache directory exists
                new File(this.cache.getDirectory()).mkdirs();

                //Initialize output path for downloaded item
                final String toPath = this.cache.createPath(fromUri);
                // The path must be stored before the intent is built, because the TO_PATH extra
                // reads it back from the cache.
                this.cache.setPath(fromUri, toPath);

                final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.lorlavik.roro.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.lorlavik.roro.extra.TO_PATH", this.cache.getPath(fromUri));
                downloadIntent.putExtra("com.lorlavik.roro.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.lorlavik.roro.extra.AUTOPLAY", autoplay);

                //The cache file name is sent back with the download broadcasts
                downloadIntent.putExtra("com.lorlavik.roro.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFile);

                final long timestamp = System.currentTimeMillis();
                downloadIntent.putExtra("com.lorlavik.roro.extra.TIMESTAMP", timestamp);

                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.lorlavik.roro.extra.AUTOPLAY_INTENT", autoplayIntent);

                downloadIntent.putExtra("com.lorlavik.roro.extra.OVERWRITE", false);

                //Prevent files from downloading which are known to be unacceptable.
                final ArrayList<String> unacceptable = new ArrayList<String>();
                // The downloader is told to reject text/html so that an HTML response is never
                // stored as an audio file.
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.lorlavik.roro.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);
                //Send the intent to start the service
                startService(downloadIntent);
                downloading = true;
                // The URI is also added by the DOWNLOADING broadcast. The set collapses the
                // duplicate, so one finishDownload covers both adds.
                this.addPendingDownload(fromUri);
            }
        }

        // A refused download releases the count and the notification that it took above.
        if (!downloading)
            this.finishDownload();
        return downloading;
    }

    /**
     * Sets the current progress value for the specified item.
     * @param fromUri The Uri of the item.
     * @param pointer The progress value.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (this.cache != null)
            this.cache.setProgress(fromUri, progress);
    }

    /**
     * Sets the current status and progress value of the item with the
     * specified key.
     * @param fromUri The Uri of the item.
     * @param progress The progress value.
     * @param status The status of the file in question.
     **/
    public final void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (this.cache != null)
            this.cache.setProgressAndStatus(fromUri, progress, status);
    }

    /**
     * Set the status of the item in the audio cache.
     * @param fromUri The Uri of the item in the <em>network</em> file system.
     * @param status The status of the file in question.
     **/
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (this.cache != null)
            this.cache.setStatus(fromUri, status);
    }

    /**
     * Set or clear the cached flag of the specified audio cache item.
     * @param fromUri The Uri of the item in the <em>network</em> file system.
     * @param flag The new state of the flag.
     **/
    public final void setItemPinned(String fromUri, boolean flag) {
        if (this.cache != null)
            this.cache.setCached(fromUri, flag);
    }

    /**
     * Set the listener that is called after each STATUS_CHANGE broadcast.
     * @param listener The listener, or <code>null</code> for none.
     **/
    public final void setExternalListener(StatusListener listener) {
        this.externalListener = listener;
    }

    /**
     * Return the local path of the specified item.
     * @return This method returns the local path of the specified item.
     **/
    public final String getItemPath(String fromUri) {
        // Without a cache, the path is an empty string.
        String path = "";
        if (this.cache != null)
            path = this.cache.getPath(fromUri);
        return path;
    }

    /**
     * Return the file name of the specified item.
     * @param fromUri The Uri of the item in the <em>network</em> file system.
     * @return This method returns the file name of the specified item.
     **/
    public final String getItemName(String fromUri) {
        String name = "";
        if (this.cache != null)
            name = this.cache.getName(fromUri);
        return name;
    }

    /**
     * Return the specified item.
     * @param fromUri The Uri of the item in the <em>network</em> file system.
     * @return This method returns the specified item.
     **/
    public final CacheItem getItem(String fromUri) {
        // Without a cache, this returns CacheItem.empty() rather than null.
        CacheItem theItem;
        if (this.cache != null)
            theItem = this.cache.getItem(fromUri);
        else
            theItem = CacheItem.empty();
        return theItem;
    }

    /**
     * Deletes the specified file from the cache.
     *
     * @param fromUri The Uri of the item in the <em>network</em> file system.
     * @return Return <code>true</code> if the command was accepted.
     */
    public final boolean deleteItem(String fromUri) {
        // Returns true once the request is accepted, even if the file deletion later fails. It
        // returns false when offline or when the item is not marked cached.
        boolean deleted = false;
        if (this.cache == null)
            ;
        else if ((fromUri == null) || (fromUri.length() <= 0))
            ;
        else {
            if (NetworkChecker.isConnected() == false)
                ;
            else if (this.cache.isCached(fromUri) == false)
                ;
            else {
                deleted = true;
                final String toFile = this.cache.getPath(fromUri);
                if ((toFile != null) && (toFile.length() > 0)) {
                    final File checkFile = new File(toFile);
                    if (checkFile.exists()) {
                        // onDestroy clears this.cache, so the callback keeps its own reference.
                        final AudioCacheMap itemCache = this.cache;
                        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                // The cached flag and READY status change only after the file is
                                // gone. On failure they stay as they were.
                                if (success) {
                                    itemCache.setCached(fromUri, false);
                                    itemCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    AudioCacheService.this.broadcastDeleted(fromUri, toFile);
                                } else
                                    AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toFile));
                            }
                        });
                        deleteTask.execute(toFile);
                    } else {
                        //Since the file doesn't exist, mark the cache item as READY
                        this.cache.setCached(fromUri, false);
                        // A missing file clears the flags right away, and no DELETED broadcast is
                        // sent.
                        this.cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }
        return deleted;
    }

    /**
     * All downloads share one foreground notification id. The counter tracks how many are still
     * running.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused, so a setter applied anywhere carries into every
        // later build.
        if (this.notificationBuilder == null) {
            // This must use the same channel id as the channel created in onCreate.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.lorlavik.roro.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //Send the filename back so the receiver can filter for the proper cache
        intent.putExtra("com.lorlavik.roro.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.lorlavik.roro.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //Send the filename back so the receiver can filter for the proper cache
        intent.putExtra("com.lorlavik.roro.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.lorlavik.roro.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        //Send these value pairs back so that the receiver can identify replies to different downloads
        intent.putExtra("com.lorlavik.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorlavik.roro.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.lorlavik.roro.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        //Send these value pairs back so that the receiver can identify replies to different deletions
        intent.putExtra("com.lorlavik.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorlavik.roro.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.lorlavik.roro.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        //Send these value pairs back so that the receiver can identify replies to different downloads
        intent.putExtra("com.lorlavik.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorlavik.roro.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.lorlavik.roro.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        //Send these value pairs back so that the receiver can identify replies to different downloads
        intent.putExtra("com.lorlavik.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorlavik.roro.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.lorlavik.roro.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //Send these values to help the client filter out unwanted intents
        intent.putExtra("com.lorlavik.roro.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.lorlavik.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE extra. Receivers get no item or message with it.
        intent.putExtra("com.lorlavik.roro.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send the generic error message, along with the specific reason for the error
     * (for troubleshooting purposes).
     * @param filename - the filename associated with the cache item returning the
     * error.
     * @param errorMessage - a message explaining the error.
     */
    void broadcastErrorMessage(String filename, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.lorlavik.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the downloader error path, here the message has its own extra and FILE names the
        // item.
        intent.putExtra("com.lorlavik.roro.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lorlavik.roro.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Start the service which marks the downloaded item in the specified cache file.
     */
    private void startUpdater(String filename, String fromUri, String toPath, Intent downloadedIntent) {
        // All three values must be non-empty, otherwise no updater is started.
        if ((filename != null) && (filename.isEmpty() == false) &&
                (fromUri != null) && (fromUri.isEmpty() == false) &&
                (toPath != null) && (toPath.isEmpty() == false)) {
            final Intent updaterIntent = new Intent(
                    "com.lorlavik.roro.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
            // Every extra of the download broadcast is copied first. The three putExtra calls
            // below then overwrite any keys of the same name.
            if (downloadedIntent != null)
                updaterIntent.putExtras(downloadedIntent.getExtras());
            updaterIntent.putExtra("com.lorlavik.roro.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.lorlavik.roro.extra.KEY", fromUri);
            updaterIntent.putExtra("com.lorlavik.roro.extra.PATH", toPath);
            // This is started as a foreground service, so the updater must call startForeground
            // promptly on API 26 and later.
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
        }
    }
}
