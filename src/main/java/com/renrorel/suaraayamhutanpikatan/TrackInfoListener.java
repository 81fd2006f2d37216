/*
 * Single callback through which tag reading returns its result.
 */
package com.renrorel.suaraayamhutanpikatan;

/**
 * Receives a track's tags on the main thread; null when the file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
