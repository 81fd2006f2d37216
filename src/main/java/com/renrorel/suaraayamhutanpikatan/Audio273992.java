/*
 * Main screen: it lists the playlist's track titles and, when a track is tapped, fetches that
 * track through PlaylistLoader, reads its tags and shows them in dialog 2. onCreate registers a
 * receiver for the playlist manager's broadcasts and asks the manager to load PLAYLIST_FILE. A
 * not-loaded answer makes expandPlaylist request a playlist built from string arrays, and any
 * other answer fills the list from the current playlist. A tap shows progress dialog 3 and posts a
 * time-out. TrackLoadListener then hands the cached file to readTrackInfo, whose worker thread
 * posts TrackInfoShower or TrackWithoutInfoShower to the main thread; either one stores the track
 * fields, cancels the time-out and shows dialog 2.
 */
package com.renrorel.suaraayamhutanpikatan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 Layar utama: gambar kepala di atas judul lagu daftar putar. Mengetuk lagu mengambilnya ke cache
 audio dan menampilkan info lagunya (dialog 2).
*/

public class Audio273992 extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Name of the app file that the manager loads the playlist from, and that an expanded playlist
     * is saved to.
     */
    static final String PLAYLIST_FILE = "com.renrorel.suaraayamhutanpikatan_playlist.dat";
    /**
     * Id given to the empty playlist that expandPlaylist makes current.
     */
    static final String PLAYLIST_ID = "suara_ayam_hutan_pikatan";
    /** How long a track may take to show its info before TrackInfoTimeout gives up. */
    static final long TRACK_INFO_TIMEOUT_MS = 30000L;

    // Info of the selected track, which dialog 2 shows; errorMessage keeps the last failed source.
    String errorMessage;
    String trackTitle = "";
    String artist = "";
    String album = "";
    String genre = "";
    String albumArt = "";
    String path = "";
    /**
     * Set to true just before dialog 2 is shown, by both showers; nothing in this class sets it
     * back to false.
     */
    boolean loaded;

    /**
     * Main-thread handler that runs the time-out; cancelTimeout must remove it from this same
     * handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The time-out posted by the latest tap; each tap replaces it, and cancelTimeout removes
     * whatever instance it holds.
     */
    private Runnable timeout;
    private PlaylistLoader loader;
    /**
     * Starts empty, so no position can be looked up before showPlaylist has filled both this list
     * and the adapter.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private ListView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // BROADCAST_PLAYLIST_NOT_LOADED means there is no saved playlist to use, so one is
            // expanded; LOADED and EXPANDED both lead to showing the current playlist.
            if (Audio273992_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio273992);
        trackList = findViewById(R.id.tracks);
        trackList.setOnItemClickListener(this);
        loader = new PlaylistLoader(this);

        IntentFilter filter = new IntentFilter(Audio273992_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio273992_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio273992_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // As AudioCacheService registers its receivers: only this app's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 the receiver is guarded by a permission named after the package,
            // so only senders holding it can reach it.
            registerReceiver(playlistReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // The load is requested only after the receiver is registered, so the manager's answer
        // cannot arrive while nobody is listening.
        startService(new Intent(this, Audio273992_PlaylistManager.class)
                .setAction(Audio273992_PlaylistManager.ACTION_LOAD)
                .putExtra(Audio273992_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // After destruction, manager broadcasts are no longer delivered here, and a pending
        // time-out can no longer remove a dialog or show a toast.
        unregisterReceiver(playlistReceiver);
        loader.release();
        cancelTimeout(this);
        super.onDestroy();
    }

    /** No saved playlist to use: an empty one is expanded from the string arrays and saved. */
    private void expandPlaylist() {
        // The empty playlist is made current before the expand request is sent; once EXPANDED
        // arrives, showPlaylist reads the current playlist again.
        Audio273992_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
        // The four array resources are passed by id, and EXTRA_SAVE_AFTER_EXPANDING together with
        // EXTRA_FILENAME asks for the result to be written to PLAYLIST_FILE.
        startService(new Intent(this, Audio273992_PlaylistManager.class)
                .setAction(Audio273992_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio273992_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audio273992_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audio273992_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audio273992_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audio273992_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audio273992_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist() {
        Playlist playlist = Audio273992_PlaylistManager.getCurrentPlaylist();
        // A broadcast can arrive while no playlist is current; the list is then left as it is.
        if (playlist == null) return;
        // tracks and the adapter's titles come from the same list in the same order, so a click
        // position in onItemClick names the same track.
        tracks = playlist.tracks;
        List<String> titles = new ArrayList<>();
        for (AudioItem track : tracks) {
            titles.add(track.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dialog 3 and the time-out are set up before the load starts, so a fast answer from the
        // loader still finds both to remove.
        AudioItem track = tracks.get(position);
        showDialog(3);
        timeout = new TrackInfoTimeout(this);
        // After 30000 ms, TrackInfoTimeout removes dialog 3 and shows a toast, unless one of the
        // showers has cancelled it first.
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MS);
        loader.load(track, new TrackLoadListener(this, track));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds each id once and reuses it. Dialog 2 reads the track fields only when
        // it is built, which is why the showers call removeDialog(2) before showDialog(2).
        switch (id) {
            case 2:
                return new AlertDialog.Builder(this)
                        .setTitle(trackTitle)
                        .setMessage(getString(R.string.track_info, artist, album, genre, path))
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.fetching_track_info));
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /** Reads the tags of the result's file off the main thread and shows them on it. */
    static void readTrackInfo(final Audio273992 audio, final AudioItem item, final LoadResult result) {
        new Thread(() -> {
            // Runs on a new thread because setDataSource and extractMetadata read the file. Every
            // field or dialog change is posted back with runOnUiThread.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(result.path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // When no tag is present at all, info is null, and TrackInfoShower turns that into
                // empty artist, album and genre. When at least one tag is present, the missing
                // ones stay null inside TrackInfo.
                TrackInfo info = artist == null && album == null && genre == null
                        ? null : new TrackInfo(artist, album, genre);
                audio.runOnUiThread(() -> new TrackInfoShower(audio, item).onTrackInfo(info));
            } catch (RuntimeException e) {
                // The file can't be read for tags at all.
                audio.runOnUiThread(new TrackWithoutInfoShower(audio, item));
            } finally {
                try {
                    // Runs on every path, including after setDataSource has failed.
                    retriever.release();
                } catch (IOException ignored) {
                    // Nothing is left to free.
                }
            }
        }).start();
    }

    /** Cancels the pending time-out. */
    static void cancelTimeout(Audio273992 audio) {
        // Removes only the Runnable instance currently held in timeout from the handler's queue.
        audio.handler.removeCallbacks(audio.timeout);
    }

    /** Shows the selected track's title in the title bar. */
    static void showTitle(Audio273992 audio) {
        audio.setTitle(audio.trackTitle);
    }

    /** Drops dialog 2, so that showDialog(2) builds it afresh with the new track info. */
    static void dropTrackInfoDialog(Audio273992 audio) {
        audio.removeDialog(2);
    }

    /**
     * Carries the tapped item into the loader's callbacks, because LoadResult holds only the
     * cached path.
     */
    static final class TrackLoadListener implements PlaylistLoader.PlaylistLoadListener {
        final Audio273992 audio;
        final AudioItem item;

        TrackLoadListener(Audio273992 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result) {
            // Passes the result on together with the item this listener was created for.
            readTrackInfo(this.audio, this.item, result);
        }

        @Override
        public final void onError(String sumber, int code) {
            // Only codes -3 and -1 store the source text in errorMessage. All other codes are ignored.
            switch (code) {
                case -3:
                case -1:
                    this.audio.errorMessage = sumber;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the main thread, posted by readTrackInfo, once the cached file has been read for
     * tags.
     */
    static final class TrackInfoShower implements TrackInfoListener
    {
        final Audio273992 audio;
        final AudioItem item;

        TrackInfoShower(Audio273992 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Dialog 3 is removed before any field changes, and dialog 2 is shown only after loaded is
            // set.
            audio.removeDialog(3);
            cancelTimeout(audio);
            audio.trackTitle = item.title;
            // A null info clears artist, album and genre so no values from an earlier track remain.
            if (info != null) {
                audio.artist = info.artist;
                audio.album = info.album;
                audio.genre = info.genre;
            } else {
                audio.artist = "";
                audio.album = "";
                audio.genre = "";
            }
            // Album art is cleared whether or not track info arrived.
            audio.albumArt = "";
            audio.path = item.path;
            showTitle(audio);
            audio.loaded = true;
            // Rebuilding dialog 2 makes its title and message use the fields set above; without
            // this, a second tap would show the first track's info again.
            dropTrackInfoDialog(audio);
            audio.showDialog(2);
        }
    }

    /**
     * Counterpart of TrackInfoShower, used when the file cannot be read for tags; it leaves the
     * same state behind, with artist, album and genre empty.
     */
    static final class TrackWithoutInfoShower implements Runnable
    {
        final Audio273992 audio;
        final AudioItem item;

        TrackWithoutInfoShower(Audio273992 audio, AudioItem item) {
            this.audio = audio; this.item = item;
        }

        @Override
        public final void run() {
            // This path has no track info: all metadata is cleared and only the item's title and path are
            // kept.
            audio.removeDialog(3);
            cancelTimeout(audio);
            dropTrackInfoDialog(audio);
            audio.trackTitle = item.title;
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
            audio.albumArt = "";
            audio.path = item.path;
            showTitle(audio);
            audio.loaded = true;
            audio.showDialog(2);
        }
    }

    /**
     * Posted by onItemClick; it runs only if neither shower has cancelled it within
     * TRACK_INFO_TIMEOUT_MS.
     */
    static final class TrackInfoTimeout implements Runnable 
    {
        final Audio273992 audio;

        TrackInfoTimeout(Audio273992 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() 
        {
            // Only the progress dialog is closed here; the load keeps running, so a late answer
            // can still fill the fields and show dialog 2.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
