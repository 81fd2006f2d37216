/*
 * Immutable value for one playlist track; PlaylistFile writes and reads its four strings in field
 * order, the list shows title, and path is what the screen reports as the track's path.
 */
package com.renrorel.suaraayamhutanpikatan;

/**
 * One track of a playlist: where its sound file is, its title, description and track type.
 */
public class AudioItem {
    final String path;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
