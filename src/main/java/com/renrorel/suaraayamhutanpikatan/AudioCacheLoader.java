/*
 * Background service that reads an AudioCacheMap back from the app file named by EXTRA_FILENAME
 * and broadcasts it. The file holds the raw Parcel bytes that AudioCacheSaver marshalled, so they
 * are unmarshalled into a Parcel, rewound and given to AudioCacheMap.CREATOR. The reply always
 * carries the filename; any read or parse failure turns it into ERROR, and a stop of the service
 * turns it into CANCELLED.
 */
package com.renrorel.suaraayamhutanpikatan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app's private file FILENAME and hands it to
 * AudioCacheService with LOADED (FILENAME, AUDIO_CACHE), or answers ERROR or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.exampledev.suaraayamhutanpikatan.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.exampledev.suaraayamhutanpikatan.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.exampledev.suaraayamhutanpikatan.AudioCacheLoader.broadcast.ERROR";

    /** Set when the service is stopped; the load in progress then ends CANCELLED. */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        Intent reply = new Intent(BROADCAST_LOADED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        Parcel parcel = Parcel.obtain();
        // A missing file throws FileNotFoundException and ends ERROR.
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            // The buffer is sized from the file's length so that readFully takes the whole file;
            // if the file turns out shorter, readFully throws EOFException and the reply is ERROR.
            byte[] bytes = new byte[(int) getFileStreamPath(filename).length()];
            in.readFully(bytes);
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the data position at the end, so it must be rewound before
            // createFromParcel reads the leading count.
            parcel.setDataPosition(0);
            reply.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            reply.setAction(BROADCAST_ERROR);
        } finally {
            // Returns the pooled parcel whether or not the read succeeded.
            parcel.recycle();
        }
        // Checked after the read has finished, so a stop overrides both LOADED and ERROR.
        if (stopped) {
            reply.setAction(BROADCAST_CANCELLED);
        }
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
