/*
 * Tests Audio273992_PlaylistManager by handing intents straight to one service instance. It covers
 * expanding the static current playlist from four resource arrays, saving and loading it through a
 * private file, the statuses a load reports for a missing, stale or unreadable file, and
 * cancelling. Results are read from the last recorded broadcast and from the status stored in
 * SharedPreferences. Because the current playlist is static, setUp resets it for each test.
 */
package com.renrorel.suaraayamhutanpikatan;

import static com.renrorel.suaraayamhutanpikatan.AndroidHost.app;
import static com.renrorel.suaraayamhutanpikatan.AndroidHost.lastBroadcast;
import static com.renrorel.suaraayamhutanpikatan.AndroidHost.run;
import static com.renrorel.suaraayamhutanpikatan.Audio273992_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Error broadcasts are matched by this spelled-out action.
     */
    private static final String ERROR = "com.renrorel.suaraayamhutanpikatan.Audio273992.PlaylistManager.broadcast.ERROR";
    private static final String FILE = "playlist.dat";

    private Audio273992_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audio273992_PlaylistManager.class).create().get();
        setCurrentPlaylist(new Playlist("pikatan", "Pikatan"));
    }

    /**
     * Entries at the same index of the four arrays make up one track.
     */
    private static Intent expand() {
        return new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    private void send(String action, String filename) {
        run(manager, new Intent(action).putExtra(EXTRA_FILENAME, filename));
    }

    /**
     * A load that declines the file reports why in the not-loaded broadcast's EXTRA_STATUS, as the
     * enum name.
     */
    private String notLoadedStatus(String filename) {
        send(ACTION_LOAD, filename);
        return lastBroadcast(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSaveWritesWhatLoadReadsBack() {
        run(manager, expand());
        assertNotNull(lastBroadcast(BROADCAST_PLAYLIST_EXPANDED));
        // Track index 1 takes index 1 of each array, which shows that the arrays line up by
        // position.
        AudioItem second = getCurrentPlaylist().tracks.get(1);
        assertEquals(app().getResources().getStringArray(R.array.playlist_files)[1], second.path);
        assertEquals(app().getResources().getStringArray(R.array.playlist_titles)[1], second.title);
        assertEquals(app().getResources().getStringArray(R.array.playlist_descriptions)[1], second.description);
        assertEquals(app().getResources().getStringArray(R.array.playlist_track_types)[1], second.trackType);

        send(ACTION_SAVE, FILE);
        assertEquals(FILE, lastBroadcast(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));

        // Clearing the playlist before loading proves that the loaded id and the three tracks come
        // from the file.
        setCurrentPlaylist(null);
        send(ACTION_LOAD, FILE);
        assertNotNull(lastBroadcast(BROADCAST_PLAYLIST_LOADED));
        assertEquals(PlaylistStatus.FRESH, readStatus(app()));
        assertEquals("pikatan", getCurrentPlaylist().id);
        assertEquals(3, getCurrentPlaylist().tracks.size());
        assertEquals(second.title, getCurrentPlaylist().tracks.get(1).title);
    }

    @Test
    public void aStaleMissingOrBrokenFileIsNotLoadedWithItsStatusAndNoNameIsAnError() throws Exception {
        // No file has been saved yet, so the load reports NOT_FOUND.
        assertEquals("NOT_FOUND", notLoadedStatus(FILE));

        send(ACTION_SAVE, FILE);
        // Backdating the file by 25 × 3,600,000 ms = 90,000,000 ms, which is 25 hours, makes the
        // load report STALE.
        assertTrue(app().getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 25 * 3600000L));
        assertEquals("STALE", notLoadedStatus(FILE));

        // Overwriting the file with three bytes that are no saved playlist makes the load report
        // ERROR_LOADING.
        try (FileOutputStream out = app().openFileOutput(FILE, 0)) {
            out.write(new byte[] {0, 9, 'b'});
        }
        assertEquals("ERROR_LOADING", notLoadedStatus(FILE));

        // An empty name is not a not-loaded case but an error broadcast with ERROR_LOADING.
        send(ACTION_LOAD, "");
        assertEquals("ERROR_LOADING", lastBroadcast(ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        setCurrentPlaylist(null);
        run(manager, expand());
        assertEquals("ERROR_EXPANDING", lastBroadcast(ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(lastBroadcast(BROADCAST_PLAYLIST_EXPANDED));
    }

    @Test
    public void cancelEndsTheLoadCancelledAndTheStatusReadersFollowTheStoredStatus() {
        send(ACTION_SAVE, FILE);
        // The cancel comes before the load and still ends it as CANCELLED_LOADING, with no LOADED
        // broadcast.
        send(ACTION_CANCEL, null);
        send(ACTION_LOAD, FILE);
        assertEquals("CANCELLED_LOADING", lastBroadcast(ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(lastBroadcast(BROADCAST_PLAYLIST_LOADED));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app()));
        assertFalse(isLoading(app()));

        // commit writes synchronously, so the status readers see EXPANDING at once, and all three
        // of them report true for it.
        app().getSharedPreferences(PREFS_PLAYLIST, 0).edit().putString(PREFS_PLAYLIST_STATUS, "EXPANDING").commit();
        assertTrue(isLoading(app()));
        assertTrue(isExpanding(app()));
        assertTrue(isSaving(app()));
    }
}
