/*
 * Immutable holder for the cached file path that readTrackInfo passes to MediaMetadataRetriever.
 */
package com.renrorel.suaraayamhutanpikatan;

/**
 * What PlaylistLoader hands on once a track is in the audio cache: the cached file's path.
 */
final class LoadResult {
    final String path;

    LoadResult(String path) {
        this.path = path;
    }
}
