/*
 * Keeps a per-URI map of audio cache entries and runs downloads, cache saves and cache loads by
 * handing each job to a helper service (FileDownloader, AudioCacheSaver, AudioCacheLoader) through
 * startService. Results come back as broadcasts, which three inner receivers turn into map updates
 * and service-level AudioCache broadcasts. Every status change in the map goes out as a
 * STATUS_CHANGE broadcast and to one optional listener. Commands arrive either as intent actions
 * in onStartCommand or as direct calls through the binder. Switching cache files first saves the
 * loaded file, and the saver receiver loads the pending file once that save ends.
 */
package com.zalmerex.walispesialramdhan;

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

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Registered once in onCreate, unregistered in onDestroy and reset to null there, so a later
     * onCreate registers it again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Every AudioCacheStore method below delegates to this store. A finished load replaces it
     * outright and onDestroy sets it to null, which is why each delegate checks for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * Cache file whose contents are currently in the map. It stays empty until the first matching
     * LOADED broadcast, and it is the file saved before a switch and in onDestroy.
     */
    private String loadedFileName = "";
    private boolean loading;
    /**
     * Name of the load in flight, or empty. Loader broadcasts for any other name are ignored, and
     * a second request for the same name is dropped.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    /**
     * Name of the save in flight, or empty. Saver broadcasts for any other name are ignored, and a
     * second request for the same name is dropped.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File to load once the current save finishes. selectCacheFile sets it, and it is cleared when
     * its load starts or completes, or when the loaded file is selected again.
     */
    private String pendingFileName = "";
    /**
     * Single observer set through setListener. It is called after the STATUS_CHANGE broadcast for
     * each status change.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        // A fresh map replaces a null field or AudioCacheMap.DEFAULT, so the relay below is never
        // attached to that shared default instance.
        if (cache == null || cache == AudioCacheMap.DEFAULT) {
            cache = new AudioCacheMap();
        }
        // Relay order is broadcast first, then the listener. The loader receiver attaches the same
        // relay to each newly loaded map.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(final String uri, final CacheItem.Status status) {
                broadcastStatus(uri, status);
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // The null checks keep each receiver from being registered twice while the service lives.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderIntentFilter = new IntentFilter("com.zalmerex.walispesialramdhan.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.zalmerex.walispesialramdhan.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.zalmerex.walispesialramdhan.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.zalmerex.walispesialramdhan.FileDownloader.broadcast.ERROR");
            // An intent matches only if each of its categories is in the filter. Adding
            // CATEGORY_DEFAULT lets broadcasts that carry it, like the ones this class sends, be
            // delivered.
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter saverIntentFilter = new IntentFilter("com.zalmerex.walispesialramdhan.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.zalmerex.walispesialramdhan.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.zalmerex.walispesialramdhan.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverIntentFilter);
                // Registration resets save tracking, so a stale name cannot make saveCache skip a
                // new request.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderIntentFilter = new IntentFilter("com.zalmerex.walispesialramdhan.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.zalmerex.walispesialramdhan.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.zalmerex.walispesialramdhan.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderIntentFilter);
                // Load tracking is reset the same way, so loadCache is not blocked by an old
                // loadingFileName.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps are
     * not delivered to it. Older platforms use the two-argument overload, which has no such flag.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START and SET_ITEM do nothing beyond getting the service started. An unrecognised action
        // also ends at the return.
        final String action = intent.getAction();
        if (action.equals("com.zalmerex.walispesialramdhan.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action.equals("com.zalmerex.walispesialramdhan.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name, the
            // same for save and load.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.zalmerex.walispesialramdhan_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.zalmerex.walispesialramdhan.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.zalmerex.walispesialramdhan_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.zalmerex.walispesialramdhan.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.zalmerex.walispesialramdhan.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI");
            // Both flags are false when their extras are absent.
            final boolean overwrite = intent.getBooleanExtra("com.zalmerex.walispesialramdhan.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.zalmerex.walispesialramdhan.extra.AUTOPLAY", false);
            download(uri, overwrite, autoplay);
        } else if (action.equals("com.zalmerex.walispesialramdhan.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheSaver with the whole map and records the target in savingFileName; the
     * outcome returns through AudioCacheSaverReceiver. A null or empty name, or a null store, does
     * nothing. A name equal to the save in flight is ignored. A different name replaces the
     * tracked one, and then only the newer name's broadcasts are acted on.
     */
    private void saveCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The store goes out as an AudioCacheMap extra, which is the type this class
                // creates and receives from the loader.
                saveIntent.putExtra("com.zalmerex.walispesialramdhan.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saveIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
                startService(saveIntent);
            }
        }
    }

    /**
     * Each of SAVED, CANCELLED and ERROR acts only when its file name equals savingFileName. It
     * then clears the save state and starts any pending load, so a file switch goes ahead whether
     * or not the save succeeded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zalmerex.walispesialramdhan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Success is re-broadcast as an AudioCache SAVED event carrying the same file
                    // name.
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zalmerex.walispesialramdhan.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingFileName = "";
                    // Example: with "a.dat" loaded, selectCacheFile("b.dat") sets pending to
                    // "b.dat" and saves "a.dat". When SAVED for "a.dat" arrives,
                    // loadCache("b.dat") runs here.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // loadCache clears the pending name only when it actually starts a load.
                        // Clearing it here also covers the case where that name was already
                        // loading and loadCache returned early.
                        pendingFileName = "";
                    }
                }
            } else if ("com.zalmerex.walispesialramdhan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.zalmerex.walispesialramdhan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // broadcastError sends no file name, so listeners cannot tell which save
                    // failed.
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file. The map is not touched until the matching LOADED
     * broadcast swaps it. A null or empty name, or a null store (after onDestroy), does nothing. A
     * name already loading is ignored.
     */
    final void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(loadingFileName)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(loadIntent);
                // Clearing the pending name once its load starts keeps the saver receiver from
                // starting the same load a second time.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Switches the active cache file; fileName must not be null, and an empty name does nothing.
     * With nothing loaded yet, the file loads at once. With a different file loaded, that file is
     * saved first and the new one loads when the save ends. Selecting the loaded file again drops
     * any pending switch.
     */
    public final void selectCacheFile(final String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else {
                if (!fileName.equals(loadedFileName)) {
                    pendingFileName = fileName;
                    saveCache(loadedFileName);
                } else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Returns true when the file is already usable or a download was started. It returns false for
     * a null store, a null or empty URI, or no network when a download is needed.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
        if (cache != null && uri != null && uri.length() > 0) {
            // The shortcut needs both the map's cached flag and the file on disk. If the file is
            // gone, control falls through to a fresh download.
            if (overwrite == false && cache.isCached(uri)) {// No need to download anything.
                final String toPath = cache.getCachePath(uri);
                if (new File(toPath).exists()) {
                    // Setting READY fires the status relay before ALREADY_IN_CACHE is sent. That
                    // broadcast carries the autoplay flag so a receiver can start playback.
                    cache.setStatus(uri, CacheItem.Status.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.zalmerex.walispesialramdhan.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", uri);
                    intent.putExtra("com.zalmerex.walispesialramdhan.extra.TO_PATH", toPath);
                    intent.putExtra("com.zalmerex.walispesialramdhan.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Without a network the method returns false and leaves the item's status as it was.
            if (NetworkUtil.isAvailable()) {
                // QUEUED is set before the downloader starts. Its DOWNLOADING broadcast later
                // moves the item on.
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                // The cache directory is created before a path inside it is handed to the
                // downloader.
                new File(cache.getCacheDirectory()).mkdirs();
                // The new path is stored on the item first, so the TO_PATH read back from the map
                // below is where the downloader writes.
                final String toPath = cache.createCachePath(uri);
                cache.setPath(uri, toPath);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.zalmerex.walispesialramdhan.extra.TO_PATH", cache.getCachePath(uri));
                downloadIntent.putExtra("com.zalmerex.walispesialramdhan.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.zalmerex.walispesialramdhan.extra.AUTOPLAY", autoplay);
                // The caller's overwrite flag only decides whether the shortcut above is skipped;
                // the downloader always receives false here.
                downloadIntent.putExtra("com.zalmerex.walispesialramdhan.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypeList = new ArrayList<String>();
                unacceptableTypeList.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zalmerex.walispesialramdhan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypeList);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * A CANCEL action goes to FileDownloader only when the item is DOWNLOADING; QUEUED and every
     * other status lead to no action. The result comes back as a CANCELLED broadcast handled by
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            final CacheItem.Status s = cache.getStatus(uri);
            if (s != CacheItem.Status.QUEUED) {
                if (s == CacheItem.Status.DOWNLOADING) {
                    final Intent intent = new Intent("com.zalmerex.walispesialramdhan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", uri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Deletion runs in the background, and its outcome arrives as a DELETED or ERROR broadcast.
     * The method returns true as soon as a cached item is found, even if its path is empty.
     */
    public final boolean deleteCachedFile(final String uri) {
        // Only items the map reports as cached are handled. An existing file is deleted by
        // FileDeleteTask, while a file already gone is just marked in the map.
        if (cache != null && uri != null && uri.length() > 0 && cache.isCached(uri)) {
            final String path = cache.getCachePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    final FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        @Override
                        public void onFinished(final boolean success) {
                            // On success the item becomes not downloaded and READY, then DELETED
                            // is sent with the URI and path. On failure the item is left as it
                            // was, and ERROR carries a formatted message with the URI in FILE.
                            if (success) {
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                final Intent intent = new Intent();
                                intent.setAction("com.zalmerex.walispesialramdhan.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", uri);
                                intent.putExtra("com.zalmerex.walispesialramdhan.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            } else {
                                final String error = getString(R.string.unable_to_delete_file, path);
                                final Intent intent = new Intent();
                                intent.setAction("com.zalmerex.walispesialramdhan.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.zalmerex.walispesialramdhan.extra.ERROR_MESSAGE", error);
                                intent.putExtra("com.zalmerex.walispesialramdhan.extra.FILE", uri);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    delTask.execute(path);
                } else {
                    // A vanished file gets the same map update as a successful delete, but only
                    // the status relay reports it; no DELETED broadcast is sent.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This and the delegates below forward to the current map. While the map is null they return a
     * neutral value: empty string, CacheItem.empty(), false or NONE, or they do nothing.
     */
    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    @Override
    public final CacheItem getItem(final String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        // An empty item is returned instead of null while no map exists.
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(final String uri) {
        if (cache != null) {
            return cache.containsItem(uri);
        }
        return false;
    }

    @Override
    public final boolean isCached(final String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    @Override
    public final void setDownloaded(final String uri, final boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, isDownloaded);
        }
    }

    @Override
    public final void setProgress(final String uri, final int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final CacheItem.Status getStatus(final String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        return CacheItem.Status.NONE;
    }

    @Override
    public final void setStatus(final String uri, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setStatusWithProgress(final String uri, final int progress, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusWithProgress(uri, progress, status);
        }
    }

    @Override
    public final void setPath(final String uri, final String cachePath) {
        if (cache != null) {
            cache.setPath(uri, cachePath);
        }
    }

    @Override
    public final String getCachePath(final String uri) {
        if (cache != null) {
            return cache.getCachePath(uri);
        }
        return "";
    }

    @Override
    public final String getTempPath(final String uri) {
        if (cache != null) {
            return cache.getTempPath(uri);
        }
        return "";
    }

    @Override
    public final String createCachePath(final String uri) {
        if (cache != null) {
            return cache.createCachePath(uri);
        }
        return "";
    }

    /**
     * Turns downloader broadcasts into map updates and AudioCache broadcasts. This happens only
     * for URIs already in the map; unknown or empty URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zalmerex.walispesialramdhan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.containsItem(uri)) {
                        final String path = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.TO_PATH");
                        // Setting DOWNLOADING fires the STATUS_CHANGE relay. The separate
                        // DOWNLOADING broadcast adds the target path.
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.zalmerex.walispesialramdhan.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.zalmerex.walispesialramdhan.extra.TO_PATH", path);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }
            // This is a separate if rather than else-if, but an intent has one action, so at most
            // one branch runs.
            if ("com.zalmerex.walispesialramdhan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.containsItem(uri)) {
                        final String path = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.TO_PATH");
                        // The downloaded flag is set before the status changes, so anything
                        // reacting to the DOWNLOADED status sees the item already marked.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.zalmerex.walispesialramdhan.extra.AUTOPLAY", false);
                        final Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.zalmerex.walispesialramdhan.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", uri);
                        downloadedIntent.putExtra("com.zalmerex.walispesialramdhan.extra.TO_PATH", path);
                        downloadedIntent.putExtra("com.zalmerex.walispesialramdhan.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloadedIntent);
                    }
                }
            } else if ("com.zalmerex.walispesialramdhan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.containsItem(uri)) {
                        // Cancellation only changes the status, so the STATUS_CHANGE relay is its
                        // only broadcast.
                        cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.zalmerex.walispesialramdhan.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.containsItem(uri)) {
                        cache.setStatus(uri, CacheItem.Status.ERROR);
                        final String error = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.ERROR_MESSAGE");
                        // A downloader message is forwarded with the URI. Without one, a generic
                        // ERROR with an empty FILE is sent.
                        if (error != null && error.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.zalmerex.walispesialramdhan.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.zalmerex.walispesialramdhan.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FILE", uri);
                            sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * A LOADED broadcast matching loadingFileName replaces the whole map with the loaded one and
     * records its name. CANCELLED and ERROR only clear the load state and report, leaving the map
     * and loadedFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zalmerex.walispesialramdhan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // Entries of the previous map are discarded, not merged. Unsaved status
                    // changes since the last save are lost.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.zalmerex.walispesialramdhan.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The relay is attached to the new map so its status changes keep reaching
                    // broadcasts and the listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(final String uri, final CacheItem.Status status) {
                            broadcastStatus(uri, status);
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.zalmerex.walispesialramdhan.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.zalmerex.walispesialramdhan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.zalmerex.walispesialramdhan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * The receivers are unregistered first, so results of the final save are not handled here.
     * saveCache still runs because it needs the map, and the map is nulled only afterwards. An
     * empty loadedFileName makes the save a no-op.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Save tracking was just cleared, so this save is not skipped as a duplicate of one still
        // in flight.
        saveCache(loadedFileName);
        if (cache != null) {
            // Detaching the listener means later changes to that map no longer reach this service.
            cache.setListener((StatusListener) null);
        }
        cache = null;
    }

    @Override
    public final void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Wraps this service in a LocalBinder for bound clients.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    final void broadcastStatus(final String uri, final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.zalmerex.walispesialramdhan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string under STATUS and the URI under FILE.
        intent.putExtra("com.zalmerex.walispesialramdhan.extra.STATUS", status.name());
        intent.putExtra("com.zalmerex.walispesialramdhan.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.zalmerex.walispesialramdhan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalmerex.walispesialramdhan.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.zalmerex.walispesialramdhan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks a generic error, unlike the per-URI errors from the downloader and
        // deleteCachedFile.
        intent.putExtra("com.zalmerex.walispesialramdhan.extra.FILE", "");
        sendBroadcast(intent);
    }

}
