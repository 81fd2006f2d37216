/*
 * Mutable per-URI record that AudioCacheMap keeps and parcels field by field; a new item starts
 * with status NONE, progress 0, an empty path and downloaded false.
 */
package com.renrorel.suaraayamhutanpikatan;

/**
 * The cache entry of one URI: its status, download progress, file path and downloaded flag.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    CacheStatus status = CacheStatus.NONE;
    int progress;
    String path = "";
    boolean downloaded;

    /** A fresh item for a URI that the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
