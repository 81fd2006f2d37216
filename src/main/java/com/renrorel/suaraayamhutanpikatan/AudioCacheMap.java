/*
 * Keeps one CacheItem per URI string, in insertion order, and implements CacheStore on top of it.
 * Setters create the item on first use through itemFor, while getters hand back a fresh empty item
 * for an unknown URI without storing it, so reading never adds entries. Of all the setters, only
 * setStatus notifies the listener. writeToParcel and CREATOR use the same field order, with the
 * count first; this is also the file layout used by the saver and the loader. The listener is not
 * parcelled.
 */
package com.renrorel.suaraayamhutanpikatan;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URI. Parcelable, so that AudioCacheSaver and AudioCacheLoader can
 * hand it over in an intent and keep it in a file.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /** Sentinel for "no map yet"; AudioCacheService.onCreate replaces it with a new map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so the parcel and the file list the items in the order their URIs
     * were first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item returned here is not stored, so changing it has no effect on the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The URI's item, created when the map does not hold it yet. */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public void setListener(CacheListener cacheListener) {
        this.listener = cacheListener;
    }

    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.renrorel.suaraayamhutanpikatan/cache").getPath();
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    /** Every call tells the listener, also when the status stays the same. */
    @Override
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        itemFor(fromUri).status = status;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setStatusAndProgress(String fromUri, int progress, CacheItem.CacheStatus status) {
        // Progress is stored before setStatus notifies the listener, so a listener that reads the
        // item already sees the new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String path) {
        itemFor(fromUri).path = path;
    }

    @Override
    public void setFlag(String fromUri, boolean downloaded) {
        itemFor(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        // An unknown URI gives false, because an empty item's flag is false.
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    /** The last segment of the URI's path, e.g. "a.wav" for http://host/sounds/a.wav. */
    @Override
    public String getFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public String createPath(String fromUri) {
        return new File(getCacheFolder(), getFileName(fromUri)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // The status is stored by its enum name and read back with valueOf, so renaming a
            // CacheStatus constant makes existing data fail to parse with
            // IllegalArgumentException.
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // A count of 0 or less gives an empty map.
            for (int count = source.readInt(); count > 0; count--) {
                // itemFor stores the item under its key; a key that appears twice updates the same
                // item, and the later values win.
                CacheItem item = map.itemFor(source.readString());
                item.status = CacheItem.CacheStatus.valueOf(source.readString());
                item.progress = source.readInt();
                item.path = source.readString();
                item.downloaded = source.readInt() == 1;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
