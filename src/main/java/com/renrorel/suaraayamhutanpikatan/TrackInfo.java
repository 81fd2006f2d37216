/*
 * Holds a track's artist, album and genre, turning each null tag into an empty string so the tags
 * can be formatted without null checks.
 */
package com.renrorel.suaraayamhutanpikatan;

/**
 * The tags read from a track's file; a tag the file lacks is an empty string.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }
}
