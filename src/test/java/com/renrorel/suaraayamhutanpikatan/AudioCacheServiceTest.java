/*
 * Tests AudioCacheService by sending it intents directly and then running the services it starts.
 * The cases are downloads from a local TrackServer, refused MIME types and failed requests,
 * deletes that finish on another thread, a load queued behind a save, and status changes seen by a
 * bound listener. Each test gets a fresh cache service whose binder is registered for binds, plus
 * a new server that is closed afterwards. Results are read from the service's getters and from the
 * broadcasts Robolectric recorded.
 */
package com.renrorel.suaraayamhutanpikatan;

import static com.renrorel.suaraayamhutanpikatan.AndroidHost.app;
import static com.renrorel.suaraayamhutanpikatan.AndroidHost.lastBroadcast;
import static com.renrorel.suaraayamhutanpikatan.AndroidHost.run;
import static com.renrorel.suaraayamhutanpikatan.AndroidHost.runStartedServices;
import static com.renrorel.suaraayamhutanpikatan.AndroidHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renrorel.suaraayamhutanpikatan.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's actions and broadcasts; a name such as DOWNLOAD is appended to
     * each.
     */
    private static final String ACTION = "com.exampledev.suaraayamhutanpikatan.AudioCache.action.";
    private static final String BROADCAST = "com.exampledev.suaraayamhutanpikatan.AudioCache.broadcast.";
    private static final String TRACK = TrackServer.BASE + "kokok.wav";
    /**
     * Eight bytes that are compared byte for byte with the file the download writes.
     */
    private static final byte[] SOUND = {'R', 'I', 'F', 'F', 1, 2, 3, 4};

    private final TrackServer server;
    private AudioCacheService cache;

    public AudioCacheServiceTest() throws Exception {
        server = new TrackServer();
    }

    @Before
    public void setUp() {
        cache = AndroidHost.startCacheService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds one request from the action prefix plus the name, with a single string extra under
     * the extra prefix plus its name, e.g. intent("DOWNLOAD", "FROM_URI", TRACK).
     */
    private static Intent intent(String action, String extra, String value) {
        return new Intent(ACTION + action).putExtra("com.exampledev.suaraayamhutanpikatan.extra." + extra, value);
    }

    private void download(String uri) throws Exception {
        run(cache, intent("DOWNLOAD", "FROM_URI", uri));
        // run alone leaves the track QUEUED, as the bound-client test shows. Running the started
        // services completes the download before this returns.
        runStartedServices();
    }

    @Test
    public void downloadStoresTheServedFileThenFindsItInTheCache() throws Exception {
        server.serve("kokok.wav", "audio/wav", SOUND);
        download(TRACK);

        // A fresh download ends DOWNLOADED, after a DOWNLOADING broadcast, and the DOWNLOADED
        // broadcast carries the source URI.
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(TRACK));
        assertTrue(cache.isCached(TRACK));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(cache.getFilePath(TRACK)).toPath()));
        assertNotNull(lastBroadcast(BROADCAST + "DOWNLOADING"));
        assertEquals(TRACK, lastBroadcast(BROADCAST + "DOWNLOADED").getStringExtra(FileDownloader.EXTRA_FROM_URI));

        download(TRACK);
        // A second download of a cached track broadcasts ALREADY_IN_CACHE with the cached path and
        // sets the status to READY rather than DOWNLOADED.
        Intent again = lastBroadcast(BROADCAST + "ALREADY_IN_CACHE");
        assertEquals(cache.getFilePath(TRACK), again.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(CacheStatus.READY, cache.getStatus(TRACK));
    }

    @Test
    public void aRefusedMimeTypeOrAFailedRequestEndsInError() throws Exception {
        // An HTML response is refused by its MIME type: the status is ERROR, nothing is cached and
        // an ERROR broadcast is sent.
        server.serve("page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
        download(TrackServer.BASE + "page.html");
        assertEquals(CacheStatus.ERROR, cache.getStatus(TrackServer.BASE + "page.html"));
        assertFalse(cache.isCached(TrackServer.BASE + "page.html"));
        assertNotNull(lastBroadcast(BROADCAST + "ERROR"));

        // A path the server does not serve fails the request, which also ends in ERROR.
        download(TrackServer.BASE + "missing.wav");
        assertEquals(CacheStatus.ERROR, cache.getStatus(TrackServer.BASE + "missing.wav"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        server.serve("kokok.wav", "audio/wav", SOUND);
        download(TRACK);
        File file = new File(cache.getFilePath(TRACK));

        run(cache, intent("DELETE", "FROM_URI", TRACK));
        // The delete finishes off the main thread, so until polls for the DELETED broadcast.
        until(() -> lastBroadcast(BROADCAST + "DELETED") != null);

        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK));
        // Afterwards the track is no longer cached, yet its status reads READY.
        assertEquals(CacheStatus.READY, cache.getStatus(TRACK));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillReportsIt() throws Exception {
        server.serve("kokok.wav", "audio/wav", SOUND);
        download(TRACK);
        File file = new File(cache.getFilePath(TRACK));

        cache.deleteItem(TRACK);
        // Destroying the service right after the delete starts must not stop the file removal or
        // its broadcast.
        cache.onDestroy();
        until(() -> lastBroadcast(BROADCAST + "DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void aLoadAskedForDuringASaveRunsAfterItAndGivesBackTheItems() throws Exception {
        cache.setPath(TRACK, "/cache/kokok.wav");
        cache.setFlag(TRACK, true);
        CacheStore before = cache.cache;

        run(cache, intent("SAVE_CACHE", "FILENAME", "cache.dat"));
        run(cache, intent("LOAD_CACHE", "FILENAME", "cache.dat"));
        // Only the save runs yet; the load waits for its answer.
        assertEquals(1, shadowOf(app()).getAllStartedServices().size());
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app()).peekNextStartedService().getComponent().getClassName());
        // Runs the save, then the load that waited for it, which reads the saved items back into a
        // new store.
        runStartedServices();

        assertNotNull(lastBroadcast(BROADCAST + "SAVED"));
        assertNotNull(lastBroadcast(BROADCAST + "LOADED"));
        assertNotSame(before, cache.cache);
        assertTrue(cache.isCached(TRACK));
        assertEquals("/cache/kokok.wav", cache.getFilePath(TRACK));

        // On destroy the cache is saved under the name it was last loaded from.
        cache.onDestroy();
        // runStartedServices drained the queue, so the next started service is the one onDestroy
        // asked for.
        Intent save = shadowOf(app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("cache.dat", save.getStringExtra(AudioCacheSaver.EXTRA_FILENAME));
    }

    @Test
    public void loadingAMissingCacheFileEndsInError() throws Exception {
        run(cache, intent("LOAD_CACHE", "FILENAME", "missing.dat"));
        runStartedServices();
        assertNotNull(lastBroadcast(BROADCAST + "ERROR"));
        // The missing file's name is not recorded as the last loaded file.
        assertEquals("", cache.loadedFileName);
    }

    @Test
    public void aBoundClientGetsTheServiceAndItsStatusChanges() {
        ServiceBinder<?> binder = (ServiceBinder<?>) cache.onBind(new Intent());
        assertSame(cache, binder.getService());
        List<CacheStatus> seen = new ArrayList<>();
        cache.setListener((uri, status) -> seen.add(status));

        run(cache, intent("DOWNLOAD", "FROM_URI", TRACK));

        // Because the started services are not run, the listener and the STATUS_CHANGE broadcast
        // see only QUEUED, the status set when the request arrives. The broadcast carries that
        // status as the enum name in a string.
        assertEquals(Arrays.asList(CacheStatus.QUEUED), seen);
        Intent change = lastBroadcast(BROADCAST + "STATUS_CHANGE");
        assertEquals(TRACK, change.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.STATUS"));
    }
}
