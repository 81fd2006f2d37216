/*
 * Contract for the per-URI audio cache state, implemented by AudioCacheMap: setters update one
 * URI's item, getters read it, and the listener hears of status changes.
 */
package com.renrorel.suaraayamhutanpikatan;

/**
 * The audio cache: one CacheItem for each URI, and the cache folder that holds the files.
 */
public interface CacheStore {
    /**
     * AudioCacheMap calls this on every setStatus, including calls made through
     * setStatusAndProgress.
     */
    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    /**
     * In AudioCacheMap, an unknown URI yields an empty item that is not stored.
     */
    CacheItem getItem(String fromUri);

    void setListener(CacheListener cacheListener);

    String getCacheFolder();

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setStatusAndProgress(String fromUri, int progress, CacheItem.CacheStatus status);

    void setPath(String fromUri, String path);

    /** The downloaded flag: set when the file is in the cache folder. */
    void setFlag(String fromUri, boolean downloaded);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /** A path in the cache folder for the URI's file. */
    String createPath(String fromUri);
}
