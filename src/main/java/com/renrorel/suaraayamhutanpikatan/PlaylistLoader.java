/*
 * Loads one track at a time into the audio cache. load stores the track and its listener, binds
 * AudioCacheService on first use, and once the service is connected asks it to download the
 * track's path. Status changes come back through onStatusChanged, which matches them against the
 * pending track and ends the load with a file path or an error code. release unbinds the service
 * and detaches this loader from it.
 */
package com.renrorel.suaraayamhutanpikatan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Fetches a track into the audio cache through a bound AudioCacheService and tells its listener
 * where the cached file is, or why the track could not be had.
 */
final class PlaylistLoader implements ServiceConnection, CacheStore.CacheListener {
    interface PlaylistLoadListener {
        void onLoaded(LoadResult result);

        /** code: -1 the download failed, -2 it was cancelled, -3 it could not be started. */
        void onError(String source, int code);
    }

    private final Context context;
    private AudioCacheService service;
    private boolean bound;
    /** The track being loaded and who waits for it; null when no load is pending. */
    private AudioItem item;
    private PlaylistLoadListener listener;

    PlaylistLoader(Context context) {
        this.context = context;
    }

    /** Loads the track, binding the cache service first when it isn't bound yet. */
    void load(AudioItem item, PlaylistLoadListener listener) {
        // A load that comes before the previous one ends replaces it, and the earlier listener is
        // never called.
        this.item = item;
        this.listener = listener;
        if (service != null) {
            startDownload();
        } else if (!bound) {
            bound = context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    /** Unbinds the cache service; the activity calls it when it is destroyed. */
    void release() {
        if (bound) {
            if (service != null) {
                service.setListener(null);
            }
            context.unbindService(this);
            bound = false;
            service = null;
        }
    }

    private void startDownload() {
        // A track that is cached already turns READY inside startDownload.
        if (!service.startDownload(item.path, false, false)) {
            finish().onError(item.path, -3);
        }
    }

    /** Ends the pending load and hands back its listener. */
    private PlaylistLoadListener finish() {
        // Clearing before the caller invokes the listener lets that listener start a new load
        // without it being wiped. It also makes later statuses for the same path fall through the
        // null check in onStatusChanged.
        PlaylistLoadListener waiting = listener;
        item = null;
        listener = null;
        return waiting;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((ServiceBinder<AudioCacheService>) binder).getService();
        service.setListener(this);
        if (item != null) {
            startDownload();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
        if (item == null || !item.path.equals(fromUri)) return;
        switch (status) {
            case READY:
            case DOWNLOADED:
                finish().onLoaded(new LoadResult(service.getFilePath(fromUri)));
                break;
            case ERROR:
                finish().onError(fromUri, -1);
                break;
            case CANCELLED:
                finish().onError(fromUri, -2);
                break;
            default:
                break;
        }
    }
}
