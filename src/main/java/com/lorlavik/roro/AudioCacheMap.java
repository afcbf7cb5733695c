package com.lorlavik.roro;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file by URI, least recently used first. A worker thread reads or writes
 * the map while the service changes it, so every access holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onFileDeleted(String fromUri, String toFile, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Told of every status set.
     */
    public volatile StatusListener statusListener;
    /**
     * Told of the outcome when the file of a dropped item is deleted.
     */
    public volatile DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    /**
     * @param maxSize The most items the map holds. One more drops the least recently used item
     *                and deletes its file.
     */
    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                final boolean remove = (this.size() > maxSize);
                if (remove)
                    AudioCacheMap.this.deleteFile(eldest.getKey(), eldest.getValue().path);
                return remove;
            }
        };
    }

    private void deleteFile(final String fromUri, final String path) {
        if ((path.length() > 0) && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.ResultListener() {
                @Override
                public void onResult(boolean success) {
                    final DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null)
                        callback.onFileDeleted(fromUri, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * Get the item of the specified URI, adding it if the map doesn't hold it.
     */
    private CacheItem itemToSet(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.CacheStatus status) {
        final StatusListener listener = this.statusListener;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    /**
     * Copy the items of the other map into this one, replacing those under the same URI.
     */
    public void merge(AudioCacheMap other) {
        final Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            this.items.putAll(otherItems);
        }
    }

    /**
     * @return The folder that holds the downloaded files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lorlavik.roro/cache/audio").getAbsolutePath();
    }

    /**
     * @return A path in the cache directory, distinct for distinct URIs.
     */
    public String createPath(String fromUri) {
        return new File(this.getDirectory(),
                UUID.nameUUIDFromBytes(fromUri.getBytes(UTF_8)).toString()).getAbsolutePath();
    }

    public synchronized boolean contains(String fromUri) {
        return this.items.containsKey(fromUri);
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        synchronized (this) {
            this.itemToSet(fromUri).status = status;
        }
        this.notifyStatus(fromUri, status);
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            final CacheItem item = this.itemToSet(fromUri);
            item.progress = progress;
            item.status = status;
        }
        this.notifyStatus(fromUri, status);
    }

    public synchronized void setProgress(String fromUri, int progress) {
        this.itemToSet(fromUri).progress = progress;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        this.itemToSet(fromUri).cached = cached;
    }

    public synchronized void setPath(String fromUri, String path) {
        this.itemToSet(fromUri).path = path;
    }

    public synchronized boolean isCached(String fromUri) {
        return this.getItem(fromUri).cached;
    }

    public synchronized String getPath(String fromUri) {
        return this.getItem(fromUri).path;
    }

    public String getName(String fromUri) {
        return AudioCacheService.baseName(this.getPath(fromUri));
    }

    /**
     * @return The item of the specified URI, or CacheItem.empty() if the map doesn't hold it.
     */
    public synchronized CacheItem getItem(String fromUri) {
        final CacheItem item = this.items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Write the items, least recently used first, as a JSON array.
     */
    public synchronized void write(OutputStream out) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("cached", item.cached).put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(UTF_8));
    }

    /**
     * Add the items that write wrote to the stream.
     */
    public void read(InputStream in) throws IOException {
        try {
            final JSONArray array = new JSONArray(readText(in));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject object = array.getJSONObject(i);
                    final CacheItem item = new CacheItem();
                    item.path = object.getString("path");
                    item.cached = object.getBoolean("cached");
                    item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                    this.items.put(object.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    static String readText(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0)
            bytes.write(buffer, 0, count);
        return new String(bytes.toByteArray(), UTF_8);
    }
}
