/*
 * Drives the Audio273992 screen end to end under Robolectric. It covers the playlist listed from
 * resource arrays and then from the saved file, and a tapped track downloaded from a local
 * TrackServer through the cache service with its tags shown in a dialog. It also covers the
 * time-out toast when the download never runs, and which error messages the load listener keeps.
 * Tests that tap a track start the cache service before the activity, so that the activity's bind
 * reaches that instance.
 */
package com.renrorel.suaraayamhutanpikatan;

import static com.renrorel.suaraayamhutanpikatan.AndroidHost.app;
import static com.renrorel.suaraayamhutanpikatan.AndroidHost.runStartedServices;
import static com.renrorel.suaraayamhutanpikatan.AndroidHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio273992Test {
    private final TrackServer server;

    public Audio273992Test() throws Exception {
        // JUnit makes a new instance for each test, so each test gets its own server, which
        // tearDown closes.
        server = new TrackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static ActivityController<Audio273992> start() throws Exception {
        // The current playlist is static and would otherwise carry over from an earlier test in
        // the same run.
        Audio273992_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Audio273992> screen = Robolectric.buildActivity(Audio273992.class).setup();
        // Runs the playlist manager work that the activity's start queued, so the track list is
        // filled on return.
        runStartedServices();
        return screen;
    }

    private static List<String> titles(Audio273992 activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.tracks)).getAdapter();
        List<String> titles = new ArrayList<>();
        // With no adapter set, the result is an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add((String) adapter.getItem(i));
        }
        return titles;
    }

    /** Taps the first track, whose file the test server serves. */
    private Audio273992 tapFirstTrack() throws Exception {
        // The shadowed tag reader never parses the file, so a few header bytes are enough content.
        server.serve("kokok-pagi.wav", "audio/wav", new byte[] {'R', 'I', 'F', 'F'});
        AndroidHost.startCacheService();
        Audio273992 activity = start().get();
        ListView list = activity.findViewById(R.id.tracks);
        list.performItemClick(null, 0, 0);
        return activity;
    }

    private static String firstTrackPath() {
        return app().getResources().getStringArray(R.array.playlist_files)[0];
    }

    @Test
    public void theFirstStartListsTheTracksFromTheArraysAndTheNextFromTheSavedFile() throws Exception {
        List<String> expected = Arrays.asList(app().getResources().getStringArray(R.array.playlist_titles));
        ActivityController<Audio273992> first = start();
        assertEquals(expected, titles(first.get()));
        assertTrue(app().getFileStreamPath(Audio273992.PLAYLIST_FILE).exists());
        first.destroy();

        assertEquals(expected, titles(start().get()));
        assertEquals(PlaylistStatus.FRESH, Audio273992_PlaylistManager.readStatus(app()));
    }

    @Test
    public void tappingATrackShowsItsTagsInDialogTwo() throws Exception {
        // Tags are registered under the path that AudioCacheMap.createPath derives from the track
        // path. The cache service must store the download there for the shadow to return these
        // tags.
        String cached = new AudioCacheMap().createPath(firstTrackPath());
        ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pak Renro");
        ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pikatan");
        ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_GENRE, "Alam");

        Audio273992 activity = tapFirstTrack();
        // The download runs on another thread, so until polls until the activity reports the track
        // as loaded.
        until(() -> activity.loaded);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Kokok Pagi", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.track_info, "Pak Renro", "Pikatan", "Alam", firstTrackPath()),
                shadowOf(dialog).getMessage().toString());
        assertEquals("Kokok Pagi", activity.getTitle().toString());
        // The time-out was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio273992.TRACK_INFO_TIMEOUT_MS));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFileThatCannotBeReadForTagsShowsTitleAndPathOnly() throws Exception {
        String cached = new AudioCacheMap().createPath(firstTrackPath());
        // Every tag read of the cached file now throws, and the expected message has an empty
        // artist, album and genre.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cached), new IllegalArgumentException());

        Audio273992 activity = tapFirstTrack();
        until(() -> activity.loaded);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kokok Pagi", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.track_info, "", "", "", firstTrackPath()),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aLoadThatNeverAnswersEndsInTheTimeOutToast() throws Exception {
        Audio273992 activity = tapFirstTrack();
        // Dialog 3 shows while the load is pending.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());

        // The download that the cache service asked for is never run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio273992.TRACK_INFO_TIMEOUT_MS));

        // Advancing by exactly the time-out fires it: the toast appears and dialog 3 is removed.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.loaded);
    }

    @Test
    public void onErrorKeepsTheMessageForCodesMinusOneAndMinusThreeOnly() throws Exception {
        Audio273992 activity = start().get();
        // The listener is built directly, with null as its second argument, so that it can be fed
        // error codes.
        PlaylistLoader.PlaylistLoadListener listener = new Audio273992.TrackLoadListener(activity, null);
        listener.onError("download failed", -1);
        // Code -2 leaves the message from -1 in place, and -3 then replaces it.
        listener.onError("cancelled", -2);
        assertEquals("download failed", activity.errorMessage);
        listener.onError("not started", -3);
        assertEquals("not started", activity.errorMessage);
    }
}
