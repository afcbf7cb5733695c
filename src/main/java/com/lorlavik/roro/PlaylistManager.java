/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it, handling one intent at a time on a worker thread.
 * Each step records a status both in a field and in SharedPreferences, so the static isLoading,
 * isExpanding and isSaving queries can read the state from other components. Results go out as
 * local broadcasts, and the latest loaded or expanded playlist is kept in a static field shared
 * with callers. Cancel requests are acted on in onStartCommand on the main thread, which flags the
 * loader, expander and a volatile field that the worker checks after each load or expansion.
 */
package com.lorlavik.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name for the stored status and as the prefix of
     * every action and broadcast name.
     */
    private static final String NAME = "com.lorlavik.roro.Audioplayer_1604078537_57a16746b8.PlaylistManager";
    private static final String ACTION_EXPAND = NAME + ".action.EXPAND";
    private static final String ACTION_LOAD = NAME + ".action.LOAD";
    private static final String ACTION_SAVE = NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = NAME + ".action.CANCEL";
    private static final String BROADCAST_PREFIX = NAME + ".broadcast";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.lorlavik.roro.PlaylistManager.extra";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    /**
     * Static, so it outlives a single service instance; successful loads and expansions replace
     * it, saves read it, and other components reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy, on the main thread, read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared in this class, so once set, each later load
     * or expansion handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the stored status; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, whereas an intent without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // Forms a load playlist intent.
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when loading completed, was not cancelled, did not fail and passed
     * the age check; every other path returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Loads the playlist.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        try {
            final long start = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms before
                // start is STALE, and so is one stamped after start (a negative age). When the
                // loader is cancelled or failed, no status is set here, so the caller's LOADING
                // stays.
                final long age = start - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    // Playlist file is not fresh. Return.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is loaded.
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (final FileNotFoundException fnf) {
            // Caught ahead of the general IOException handler, since it is a subclass, so a
            // missing file reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper cWrap) {
        // Reads the status off persistent storage.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name NAME and the key "STATUS" must match saveStatus.
        SharedPreferences prefs = cWrap.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf needs the stored string to be an exact constant name; any other string
            // throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Returns the string constant which represents the common prefix for
        // all actions.
        return NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Sets the current playlist with the given instance.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
     * error broadcast. The loader field is replaced by one wrapping the playlist, and onDestroy
     * leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Saves the playlist to the given filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save it.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes through to storage on every call so the static status queries, run from other
     * components, see each new state.
     */
    private void setStatus(PlaylistStatus status) {
        // Sets the status to the given new status
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcasts that the playlist was saved.
        final Intent bintent = new Intent();
        bintent.setAction(BROADCAST_PLAYLIST_SAVED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bintent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Saves the given key/status to persistent storage.
        SharedPreferences prefs = getSharedPreferences(NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the failing status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcasts an error.
        final Intent bintent = new Intent();
        bintent.setAction(BROADCAST_ERROR);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bintent);
    }

    static Playlist getCurrentPlaylist() {
        // Returns the current playlist.
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cWrap) {
        // Determines whether the manager is in the middle of expanding a
        // playlist.
        PlaylistStatus status = readStatus(cWrap);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cWrap) {
        // Determines whether the manager is in a loading state.
        PlaylistStatus status = readStatus(cWrap);
        // EXPANDING counts as loading here and also as saving in isSaving, since an expansion may
        // go on to save.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cWrap) {
        // Determines whether the manager is in saving state.
        PlaylistStatus status = readStatus(cWrap);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result is reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running load cancelled unless a save is under way; a pending or
        // running expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                        loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the extras are read, so a load that ends without setting another
                // status still reports LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // If it was cancelled:
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Any of the three cancel signals overrides the load result, even a
                        // success; currentPlaylist is then left as it was, though loadPlaylist has
                        // already passed a loaded playlist to AudioService.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        //
                        // Broadcast a playlistLoaded event.
                        //
                        final Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success and before the broadcast, so receivers calling
                        // getCurrentPlaylist get this playlist.
                        currentPlaylist = playlist;
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bintent);
                    } else {
                        //
                        // Broadcast that the playlist was not loaded.
                        //
                        final Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed without an exception.
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bintent);
                    }
                } else {
                    // Reached for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                //
                // Handle action with intent extra.
                //
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept because playlist may become null below, and the error broadcasts still
                    // need the id.
                    final String playlistId = playlist.id;
                    // Each missing resource-id extra defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist is still called and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the current playlist's id, title and metadata,
                            // then addTracks and build make a new playlist from four parallel
                            // string arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            // Expand the playlist given the resource ids.
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.subtitle = playlist.subtitle;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.category = playlist.category;
                            //
                            // Expand the playlist.
                            //
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                    // Checked after expansion because onStartCommand or onDestroy can cancel the
                    // expander from the main thread while this thread is inside addTracks or
                    // build.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        //
                        // Broadcast a playlistExpanded event.
                        //
                        final Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bintent);
                        //
                        // Now, save the playlist if desired.
                        //
                        if (saveAfterExpanding) {
                            // Saves the just-expanded playlist; its outcome is reported by a
                            // separate saved or error broadcast after the expanded one.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and saves the static currentPlaylist, which stays
                // null until a load or expansion succeeds or setCurrentPlaylist is called.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //
                // Cancel is handled in onStartCommand, since a signal will not
                // make it here until the current task is completed.
                //
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                //
                // Handle cancel from here, since onHandleIntent will be
                // blocked until the current task completes.
                //
                cancelled = true;
                // Marks the loader cancelled whatever its state, unlike onDestroy, which spares a
                // save in progress; stopSelf then ends the service.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it for onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
