/*
 * Background service that writes an AudioCacheMap, received as a Parcelable extra, to a private
 * app file. The map is written into a Parcel, and the marshalled bytes are stored as they are, in
 * the form AudioCacheLoader unmarshalls. The reply carries the filename, and its action is SAVED,
 * ERROR when writing fails or the map extra is missing, or CANCELLED when the service was stopped
 * meanwhile.
 */
package com.renrorel.suaraayamhutanpikatan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map of AudioCacheService to the app's private file FILENAME and answers
 * with SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_AUDIO_CACHE = "com.exampledev.suaraayamhutanpikatan.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.exampledev.suaraayamhutanpikatan.extra.FILENAME";

    public static final String BROADCAST_SAVED = "com.exampledev.suaraayamhutanpikatan.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.exampledev.suaraayamhutanpikatan.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.exampledev.suaraayamhutanpikatan.AudioCacheSaver.broadcast.ERROR";

    /** Set when the service is stopped; the save in progress then ends CANCELLED. */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = BROADCAST_SAVED;
        Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces whatever the file held before.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            // The file holds the map as AudioCacheMap.writeToParcel lays it out.
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            result = BROADCAST_ERROR;
        } finally {
            parcel.recycle();
        }
        // A stop overrides both SAVED and ERROR.
        Intent reply = new Intent(stopped ? BROADCAST_CANCELLED : result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
