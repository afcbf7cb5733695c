/*
 * Tests PlaylistManager's load, save, expand and cancel actions by calling onHandleIntent directly
 * on a Robolectric-built service and reading the broadcasts it sends back. The current playlist is
 * static and shared between tests, so createManager clears it before each one. action() builds an
 * intent from the manager's action prefix with a FILENAME extra, and lastStatus() reads the STATUS
 * extra of the latest broadcast. morning() gives a one-track playlist that several tests save
 * first. The tests also check that loaded and expanded playlists reach AudioService.playlist.
 */
package com.lorlavik.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.util.Arrays;

public class PlaylistManagerTest extends AndroidHost {

    static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * Extra keys are written out here in full, while action names come from the manager's own
     * prefix.
     */
    static final String EXTRA = "com.lorlavik.roro.PlaylistManager.extra.";

    PlaylistManager manager;
    Broadcasts broadcasts;

    @Before
    public void createManager() {
        PlaylistManager.setCurrentPlaylist(null);
        this.manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // Listens for the five result broadcasts; names() reports each by its last segment, such
        // as PLAYLIST_SAVED.
        this.broadcasts = new Broadcasts(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PREFIX + "broadcast.PLAYLIST_SAVED");
    }

    /**
     * A null filename still adds the extra with a null value, as the CANCEL intent does.
     */
    Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    String lastStatus() {
        return this.broadcasts.last().getStringExtra(EXTRA + "STATUS");
    }

    /**
     * The expander takes parallel arrays with one entry per track, here file a.mp3, title A,
     * description first and type audio, under id morning and category news.
     */
    static Playlist morning() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("morning", "Morning");
        expander.category = "news";
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"},
                new String[] {"audio"}).build();
    }

    @Test
    public void savedPlaylistLoadsBack() {
        PlaylistManager.setCurrentPlaylist(morning());
        this.manager.onHandleIntent(this.action("SAVE", "morning.json"));
        // Clearing the current playlist means the loaded one can only have come from the saved
        // file.
        PlaylistManager.setCurrentPlaylist(null);
        this.manager.onHandleIntent(PlaylistManager.createLoadIntent(this.app, "morning.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), this.broadcasts.names());
        assertEquals("morning.json", this.broadcasts.last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals("morning", this.broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("news", loaded.category);
        assertEquals("a.mp3", loaded.tracks.get(0).file);
        assertEquals("first", loaded.tracks.get(0).description);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(this.app));
        // The same object, not a copy, must be handed on to the player.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadsThatFindNoPlaylist() throws Exception {
        PlaylistManager.setCurrentPlaylist(morning());
        this.manager.onHandleIntent(this.action("SAVE", "old.json"));
        // Waiting 5 ms makes the saved file older than the 1 ms maximum age given next, so the
        // load reports STALE. The PLAYLIST_NOT_LOADED broadcast comes at index 1, after the save.
        Thread.sleep(5);
        this.manager.onHandleIntent(this.action("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED", this.broadcasts.names().get(1));
        assertEquals("STALE", this.lastStatus());

        // A name with no file behind it gives NOT_FOUND rather than STALE.
        this.manager.onHandleIntent(this.action("LOAD", "none.json"));
        assertEquals("NOT_FOUND", this.lastStatus());

        // An empty filename is handled as a load error: an ERROR broadcast at index 3 with
        // ERROR_LOADING, not NOT_FOUND.
        this.manager.onHandleIntent(this.action("LOAD", ""));
        assertEquals("ERROR", this.broadcasts.names().get(3));
        assertEquals("ERROR_LOADING", this.lastStatus());

        // A file that is not a playlist ends the load with the status still LOADING.
        try (OutputStream out = this.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Written into the app's private files, where a LOAD by this name finds it, so the
            // load gets past the NOT_FOUND case.
            out.write("not a playlist".getBytes());
        }
        this.manager.onHandleIntent(this.action("LOAD", "broken.json"));
        assertEquals("LOADING", this.lastStatus());
        assertTrue(PlaylistManager.isLoading(this.app));
        assertFalse(PlaylistManager.isSaving(this.app));
        assertFalse(PlaylistManager.isExpanding(this.app));
    }

    @Test
    public void expandedPlaylistIsSaved() throws Exception {
        PlaylistManager.setCurrentPlaylist(morning());
        // The four resource arrays supply the new tracks' files, titles, descriptions and types.
        // SAVE_AFTER_EXPANDING chains a save to the same filename, which gives two broadcasts in
        // that order.
        this.manager.onHandleIntent(this.action("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.broadcasts.names());
        assertEquals(2, AudioService.playlist.tracks.size());
        assertSame(AudioService.playlist, PlaylistManager.getCurrentPlaylist());
        // The saved file is read back on its own through PlaylistLoader. It keeps morning's id and
        // category, and its second track is track2.mp3 titled Track 2.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(this.app, "expanded.json");
        final Playlist saved = new Playlist(loader, this.app);
        assertEquals("morning", saved.id);
        assertEquals("news", saved.category);
        assertEquals("track2.mp3", saved.tracks.get(1).file);
        assertEquals("Track 2", saved.tracks.get(1).title);
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // createManager left no current playlist, so both EXPAND and SAVE fail, each with its own
        // status.
        this.manager.onHandleIntent(this.action("EXPAND", "x.json"));
        assertEquals("ERROR_EXPANDING", this.lastStatus());
        this.manager.onHandleIntent(this.action("SAVE", "x.json"));
        assertEquals("ERROR_SAVING", this.lastStatus());
        assertEquals(Arrays.asList("ERROR", "ERROR"), this.broadcasts.names());
    }

    @Test
    public void cancelStopsTheNextLoad() {
        PlaylistManager.setCurrentPlaylist(morning());
        this.manager.onHandleIntent(this.action("SAVE", "morning.json"));
        // CANCEL goes through onStartCommand rather than onHandleIntent. The load handled next
        // then ends with an ERROR broadcast and CANCELLED_LOADING, even though the file was just
        // saved.
        this.manager.onStartCommand(this.action("CANCEL", null), 0, 1);
        this.manager.onHandleIntent(this.action("LOAD", "morning.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR"), this.broadcasts.names());
        assertEquals("CANCELLED_LOADING", this.lastStatus());
    }
}
