/*
 * Runs an Android service that keeps a per-URI cache of downloaded audio files and coordinates
 * three helper services through intents and broadcasts. Every CacheStore call is forwarded to the
 * delegate held in cache, which onCreate creates and onDestroy saves and drops. Downloads, cache
 * saves and cache loads are started with startService and finish asynchronously. Inner receivers
 * registered in onCreate catch the helpers' broadcasts, update the delegate and send matching
 * AudioCache broadcasts. Save and load state lives in shared fields, so a load requested during a
 * save is queued and started once the save ends in any way.
 */
package com.renrorel.suaraayamhutanpikatan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegation, so bound clients can use the service as a cache while a
 * completed load swaps the delegate underneath them.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy; the null checks stop a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * saving and pendingSaveName describe the save in flight. pendingSaveName is empty when idle
     * and is matched against the FILENAME extra of saver broadcasts, so results for any other name
     * are dropped.
     */
    private boolean saving;
    private String pendingSaveName;
    /**
     * loading and pendingLoadName work like the save pair, matched against the FILENAME extra of
     * loader broadcasts.
     */
    private boolean loading;
    private String pendingLoadName;
    /**
     * Optional external listener, may be null; it is called after the STATUS_CHANGE broadcast for
     * each status change the delegate reports.
     */
    private CacheListener listener;

    /**
     * Name of the last cache file loaded successfully; onDestroy saves the cache back under it,
     * and while it is empty that save is skipped.
     */
    String loadedFileName = "";
    /**
     * Load requested while a save was running; empty means none. Example: LOAD_CACHE arrives while
     * saving is true, so the name waits here until the saver's SAVED, CANCELLED or ERROR broadcast
     * starts it.
     */
    String queuedLoadName = "";

    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String fromUri) {
        // Each CacheStore method here delegates to cache and, when cache is null as it is after
        // onDestroy, returns a neutral value (empty item, false, NONE or an empty string) or does
        // nothing.
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Delegate holding the items; a completed load replaces it wholesale, so no caller should hold
     * on to an older map. The casts in saveCache and the loader receiver require it to be an
     * AudioCacheMap.
     */
    CacheStore cache = new AudioCacheMap();

    @Override
    public final void setListener(CacheListener cacheListener) {
        this.listener = cacheListener;
    }

    @Override
    public final String getCacheFolder() {
        return this.cache != null ? this.cache.getCacheFolder() : "";
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus cacheStatus) {
        if (this.cache == null) return;
        this.cache.setStatus(fromUri, cacheStatus);
    }

    @Override
    public final void setStatusAndProgress(String fromUri, int progress, CacheItem.CacheStatus cacheStatus) {
        if (this.cache != null) {
            this.cache.setStatusAndProgress(fromUri, progress, cacheStatus);
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (this.cache != null) {
            this.cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setFlag(String fromUri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setFlag(fromUri, downloaded);
        }
    }

    /**
     * Returns true when the file is already present or a download was handed to FileDownloader,
     * false for a null or empty URI, a null cache, or no network. overwriteExisting only decides
     * whether the cached-file shortcut is tried; an item marked cached whose file has vanished
     * falls through to a fresh download.
     */
    public final boolean startDownload(String fromUri, boolean overwriteExisting, boolean autoPlay) {
        if (!(this.cache == null || fromUri == null || fromUri.length() <= 0)) {
            if (!overwriteExisting && isCached(fromUri)) {
                String existingPath = getFilePath(fromUri);
                File existingFile = new File(existingPath);
                if (existingFile.exists()) {
                    // The item is marked READY and an ALREADY_IN_CACHE broadcast carries the
                    // existing path and the autoPlay flag, so the requester can use the file
                    // straight away.
                    setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.exampledev.suaraayamhutanpikatan.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FROM_URI", fromUri);
                    intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.TO_PATH", existingPath);
                    intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // The item stays QUEUED until the downloader reports DOWNLOADING. The folder is
                // created before the downloader starts, so the target directory exists when it
                // writes.
                setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                new File(getCacheFolder()).mkdirs();
                // createPath derives the target for this URI and setPath stores it, so getFilePath
                // a few lines below reads back the same path.
                String cacheFilePath = createPath(fromUri);
                setPath(fromUri, cacheFilePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.TO_PATH", getFilePath(fromUri));
                downloadIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.AUTOPLAY", autoPlay);
                downloadIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("text/html");
                downloadIntent.putStringArrayListExtra("com.exampledev.suaraayamhutanpikatan.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when no message or file
     * name is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.suaraayamhutanpikatan.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so a receiver can turn it back with
     * CacheStatus.valueOf.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.suaraayamhutanpikatan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.STATUS", status.name());
        intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean containsItem(String fromUri) {
        return this.cache != null ? this.cache.containsItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return this.cache != null ? this.cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri) {
        return this.cache != null ? this.cache.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return this.cache != null ? this.cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return this.cache != null ? this.cache.getFileName(fromUri) : "";
    }

    @Override
    public final String createPath(String fromUri) {
        return this.cache != null ? this.cache.createPath(fromUri) : "";
    }

    /**
     * Skipped for a null or empty name, a null cache, or a name equal to the save already pending,
     * so repeated SAVE_CACHE requests for one file start one save. The map travels as an intent
     * extra, and the saver answers by broadcast with the same FILENAME.
     */
    final void saveCache(String cacheName) {
        if (!(cacheName == null || cacheName.length() <= 0 || this.cache == null || cacheName.equals(this.pendingSaveName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME", cacheName);
            this.saving = true;
            this.pendingSaveName = cacheName;
            startService(intent);
        }
    }

    /**
     * Same guards as saveCache but against pendingLoadName. Nothing here checks saving;
     * onStartCommand does that before calling. A load that starts clears a matching queued name so
     * the saver receiver does not start it again.
     */
    final void loadCache(String cacheName) {
        if (!(cacheName == null || cacheName.length() <= 0 || this.cache == null || cacheName.equals(this.pendingLoadName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME", cacheName);
            this.loading = true;
            this.pendingLoadName = cacheName;
            startService(intent);
            if (cacheName.equals(this.queuedLoadName)) {
                this.queuedLoadName = "";
            }
        }
    }

    /**
     * Returns false when the cache is null, the URI is empty, no network is reported or the item
     * is not marked cached. Otherwise it returns true, even when the stored path is empty and
     * nothing happens. When the file exists, a FileDeleteTask deletes it and the outcome arrives
     * later through the callback, not through the return value.
     */
    public final boolean deleteItem(String fromUri) {
        boolean result = true;
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()
                && this.cache.isCached(fromUri)) {
            String filePath = this.cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            // On success the item stays in the map but is unflagged and READY, and
                            // a DELETED broadcast carries the URI and the old path.
                            if (result) {
                                setFlag(fromUri, false);
                                setStatus(fromUri, CacheItem.CacheStatus.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.exampledev.suaraayamhutanpikatan.AudioCache.broadcast.DELETED");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FROM_URI", fromUri);
                                intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.TO_PATH", filePath);
                                sendBroadcast(intent);
                                return;
                            }
                            // On failure the item is left unchanged and an ERROR broadcast carries
                            // a message built from the unable_to_delete_file string and the path.
                            String message = getString(R.string.unable_to_delete_file, filePath);
                            Intent intent = new Intent();
                            intent.setAction("com.exampledev.suaraayamhutanpikatan.AudioCache.broadcast.ERROR");
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.ERROR_MESSAGE", message);
                            intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FILE", fromUri);
                            sendBroadcast(intent);
                        }
                    }).execute(filePath);
                } else {
                    // The file is already gone, so the item is reset on the delegate directly; no
                    // DELETED broadcast is sent on this path.
                    this.cache.setFlag(fromUri, false);
                    this.cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Shared by saver and loader cancellations; the extra holds the cache file name, not a URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.suaraayamhutanpikatan.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this instance and can call its public
        // methods, such as startDownload, directly.
        return new ServiceBinder<>(this);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The exported flag can only be passed from API 33 onward. NOT_EXPORTED limits these
        // receivers to broadcasts from this app; below API 33 a signature permission that only this
        // app holds does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onCreate() {
        // EMPTY is compared by reference; a null or EMPTY delegate is replaced by a fresh map so
        // the service starts with a map of its own.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Each status change of the delegate becomes a STATUS_CHANGE broadcast and then a call on
        // the external listener, if one is set. AudioCacheLoaderReceiver sets the same forwarding
        // listener on a loaded map.
        this.cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                broadcastStatus(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        // One receiver per helper service, each filtering only its helper's actions in the DEFAULT
        // category.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.exampledev.suaraayamhutanpikatan.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.exampledev.suaraayamhutanpikatan.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.exampledev.suaraayamhutanpikatan.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.exampledev.suaraayamhutanpikatan.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.exampledev.suaraayamhutanpikatan.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.exampledev.suaraayamhutanpikatan.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.exampledev.suaraayamhutanpikatan.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, intentFilter);
                // Save state starts idle when its receiver is first registered; the loader block
                // below does the same for load state.
                this.saving = false;
                this.pendingSaveName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.exampledev.suaraayamhutanpikatan.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.exampledev.suaraayamhutanpikatan.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.exampledev.suaraayamhutanpikatan.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.pendingLoadName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.pendingSaveName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.pendingLoadName = "";
        }
        // Runs after pendingSaveName was cleared above, so the duplicate-name guard cannot block
        // it, and before cache is nulled, because saveCache does nothing without a delegate. If
        // nothing was loaded, loadedFileName is empty and no save starts. The saver's reply is not
        // handled, because its receiver is already unregistered.
        saveCache(this.loadedFileName);
        if (this.cache != null) {
            // Detaching the listener keeps the old delegate from calling back into a destroyed
            // service.
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, since the action is dereferenced directly.
        // START only starts the service; SET_ITEM and unknown actions are ignored.
        String action = intent.getAction();
        if (!action.equals("com.exampledev.suaraayamhutanpikatan.AudioCache.action.START")) {
            if (action.equals("com.exampledev.suaraayamhutanpikatan.AudioCache.action.SAVE_CACHE")) {
                String cacheName = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME");
                if (cacheName == null || cacheName.length() == 0) {
                    // A missing or empty FILENAME falls back to one default cache file name, which
                    // LOAD_CACHE uses as well.
                    cacheName = "com.exampledev.suaraayamhutanpikatan_cache.dat";
                }
                saveCache(cacheName);
            } else if (action.equals("com.exampledev.suaraayamhutanpikatan.AudioCache.action.LOAD_CACHE")) {
                String cacheName = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME");
                if (cacheName == null || cacheName.length() == 0) {
                    cacheName = "com.exampledev.suaraayamhutanpikatan_cache.dat";
                }
                // A load that arrives during a save waits in queuedLoadName, so it reads the file
                // only after the write has ended; only the latest queued name is kept.
                if (this.saving) this.queuedLoadName = cacheName; else loadCache(cacheName);
            } else if (!action.equals("com.exampledev.suaraayamhutanpikatan.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.exampledev.suaraayamhutanpikatan.AudioCache.action.DOWNLOAD")) {
                    // The boolean results of startDownload and deleteItem are dropped here;
                    // callers that go through intents learn the outcome from broadcasts.
                    startDownload(intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FROM_URI"), intent.getBooleanExtra("com.exampledev.suaraayamhutanpikatan.extra.OVERWRITE", false), intent.getBooleanExtra("com.exampledev.suaraayamhutanpikatan.extra.AUTOPLAY", false));
                } else if (action.equals("com.exampledev.suaraayamhutanpikatan.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }


    /**
     * Completes loads started by loadCache. Each action is handled only when its FILENAME equals
     * pendingLoadName, so replies for any other load are dropped, and each handled action returns
     * the service to idle.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.suaraayamhutanpikatan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    loadedFileName = filename;
                    // The loaded map replaces the delegate entirely, and loadedFileName is set so
                    // onDestroy saves back to the same file.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.exampledev.suaraayamhutanpikatan.extra.AUDIO_CACHE");
                    if (filename.equals(queuedLoadName)) {
                        queuedLoadName = "";
                    }
                    // onCreate set the forwarding listener only on the previous delegate, so the
                    // new map gets it here.
                    cache.setListener(new CacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.exampledev.suaraayamhutanpikatan.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    loadedIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.exampledev.suaraayamhutanpikatan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.exampledev.suaraayamhutanpikatan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Finishes saves started by saveCache; results whose FILENAME differs from pendingSaveName are
     * dropped. Whether the save succeeded, was cancelled or failed, the service becomes idle and
     * any queued load starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.suaraayamhutanpikatan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.exampledev.suaraayamhutanpikatan.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    saving = false;
                    pendingSaveName = "";
                    // Starts the load deferred by onStartCommand. Example: a save of the default
                    // file is pending and a LOAD_CACHE for it is queued; SAVED clears the save
                    // state and loadCache then reads the freshly written file. The name is cleared
                    // even when loadCache skipped it as a duplicate.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.exampledev.suaraayamhutanpikatan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.exampledev.suaraayamhutanpikatan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader broadcasts to the delegate and rebroadcasts them as AudioCache
     * events. Events for URIs the current delegate does not contain are ignored, including
     * downloads started before a load replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING is tested in its own if; the chain below can match only the other three
            // actions, so at most one branch runs per broadcast.
            if ("com.exampledev.suaraayamhutanpikatan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0 || !cache.containsItem(fromUri))) {
                    String filePath = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.exampledev.suaraayamhutanpikatan.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.TO_PATH", filePath);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.exampledev.suaraayamhutanpikatan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0 || !cache.containsItem(fromUri))) {
                    String filePath = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.TO_PATH");
                    // The downloaded flag is set before the status, so a listener reacting to the
                    // DOWNLOADED status already finds the flag set.
                    cache.setFlag(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.exampledev.suaraayamhutanpikatan.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.exampledev.suaraayamhutanpikatan.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory("android.intent.category.DEFAULT");
                    downloadedIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.TO_PATH", filePath);
                    downloadedIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            } else if ("com.exampledev.suaraayamhutanpikatan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0 || !cache.containsItem(fromUri))) {
                    // A cancelled download only gets a new status; no separate AudioCache
                    // broadcast is sent here.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.exampledev.suaraayamhutanpikatan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0 || !cache.containsItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.exampledev.suaraayamhutanpikatan.extra.ERROR_MESSAGE");
                    // When the downloader supplied a message, it is passed on with the URI;
                    // otherwise the generic error broadcast goes out, and that one carries no URI.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.exampledev.suaraayamhutanpikatan.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.exampledev.suaraayamhutanpikatan.extra.FILE", fromUri);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
}
