/*
 * Keeps a map of audio download entries keyed by source URI, serves it to bound clients and to
 * start intents, and turns file downloader, cache saver and cache loader results into its own
 * broadcasts. Every CacheBindingHandle method delegates to the map held in cache, with empty or
 * default answers once onDestroy has set it to null. Downloads, saves and loads run in other
 * services started with intents, and their replies come back through three receivers registered in
 * onCreate and unregistered in onDestroy. Save and load each track one in-flight filename, and a
 * load named in pendingFileName starts when a matching save reply arrives. Status changes reported
 * by the map are rebroadcast and passed to an optional listener.
 */
package com.altarex.allbirdsoundsready;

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

public class AudioCacheService extends Service
implements CacheBindingHandle {

    /**
     * Name of the cache file last loaded successfully. onDestroy saves the map back under this
     * name; while it is still empty, that final save is skipped because saveCache rejects empty
     * names.
     */
    String currentFileName = "";
    /**
     * Filename of a load waiting for a save to end. Each saver reply that matches savingFileName
     * loads it and clears it, and loadCache clears it when it starts that same file directly.
     */
    String pendingFileName = "";

    /**
     * Optional external observer; the map's own listener forwards each status change to it after
     * broadcasting it.
     */
    private Listener listener;
    /**
     * Backing map for every delegated call. It is replaced by the parcelled map on each successful
     * load and set to null in onDestroy, which is why the delegating methods check for null.
     */
    CacheBindingHandle cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean saving;
    /**
     * Filename of the save in flight. saveCache refuses to start a second save of the same name,
     * and saver replies for any other name are ignored. It is reset to empty when the save ends or
     * when the receiver is registered or released.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Filename of the load in flight, used the same way as savingFileName: it drops repeat
     * loadCache calls and filters loader replies.
     */
    private String loadingFileName;

    public AudioCacheService () {
    }

    ////////////////////////////////////////////
    // cache access, delegated to the cache map
    ////////////////////////////////////////////
    /**
     * Get the cache item for the uri
     * @return the cached item, or an empty item if the cache is destroyed
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        return (cache != null ? cache.getItem(fromUri) : CacheItem.empty());
    }

    /**
     * If exists return the full path of the cache directory.
     *
     * @return Full path for the cache directory if the cache is initialized
     * or empty string if the cache is destroyed
     */
    @Override
    public final String getCacheDirectory () {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String path, int progress) {
        if (cache != null) {
            cache.setProgress(path, progress);
        }
    }

    @Override
    public final void setItemStatusAt(String path, int pos, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setItemStatusAt(path, pos, state);
        }
    }

    @Override
    public final void setItemStatus(String path, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatus(path, status);
        }
    }

    @Override
    public final void setItemPath(String cacheName, String path) {
        if (cache != null) {
            cache.setItemPath(cacheName, path);
        }
    }

    @Override
    public final void setItemComplete(String path, boolean complete) {
        if (cache != null) {
            cache.setItemComplete(path, complete);
        }
    }

    /**
     * Start the FileDownloaderService if cache is initialized and network is available
     *
     * @param fromUri       the url of the file to download
     * @param overwrite     if true then download file even if cached
     * @param autoplay      if true then enable autoplay of file when loaded
     * @return              true if the file is already cached or the downloader service is started, false otherwise.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
        // Null or empty URIs and a released cache give false without touching the map.
        if (cache != null && fromUri != null && fromUri.length() > 0) {

            // if not overwriting and the file already exists, broadcast that status
            if (!overwrite && cache.isCached(fromUri)) {
                // An entry counts as already cached only when the file at its stored path still
                // exists; otherwise the code falls through to a fresh download.
                String toPath = cache.getItemPath(fromUri);
                if ((new File(toPath)).exists()) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.READY);

                    // broadcast already in cache message
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.altarex.allbirdsoundsready.AudioCache.broadcast.ALREADY_IN_CACHE");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.FROM_URI", fromUri);
                    messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.TO_PATH", toPath);
                    messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(messageIntent);

                    return true;
                }
            }

            // without the network there is no way to pull down the file

            if (!NetworkUtil.isAvailable()) {
                // When offline the map is left untouched, so the entry keeps whatever status it
                // had before this call.
                return false;
            }

            // set the status of the cached or overwritten file to QUEUED
            cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

            // generate the path for the destination file
            // The directory is created so the downloader can write into it. If it already exists
            // this changes nothing, and the result is not checked.
            new File(cache.getCacheDirectory()).mkdirs();
            // The path is regenerated even when overwriting an existing entry. It is stored before
            // the intent is built so the TO_PATH extra reads it back from the map.
            String toPath = cache.generatePath(fromUri);
            cache.setItemPath(fromUri, toPath);

            Intent fileDownloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            fileDownloaderIntent.putExtra("com.altarex.allbirdsoundsready.extra.FROM_URI", fromUri);
            fileDownloaderIntent.putExtra("com.altarex.allbirdsoundsready.extra.TO_PATH", cache.getItemPath(fromUri));
            fileDownloaderIntent.putExtra("com.altarex.allbirdsoundsready.extra.ACCEPT_HEADER", "audio/*");
            fileDownloaderIntent.putExtra("com.altarex.allbirdsoundsready.extra.AUTOPLAY", autoplay);
            // The downloader is always told not to overwrite, whatever the overwrite argument was;
            // that argument only decides whether the cached copy above is skipped.
            fileDownloaderIntent.putExtra("com.altarex.allbirdsoundsready.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypeList = new ArrayList<>();
            unacceptableMimeTypeList.add( "text/html");
            fileDownloaderIntent.putStringArrayListExtra("com.altarex.allbirdsoundsready.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypeList);
            startService(fileDownloaderIntent);
            // True here only means the downloader was started. The outcome arrives later through
            // FileDownloaderReceiver.
            return true;
        }
        return false;
    }

    /**
     * Generic error broadcast with an empty FILE extra and no ERROR_MESSAGE. It is used for saver
     * and loader errors and for downloader errors that carry no message.
     */
    final void broadcastError () {

        Intent messageIntent = new Intent();
        messageIntent.setAction("com.altarex.allbirdsoundsready.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.FILE", "");

        AudioCacheService.this.sendBroadcast(messageIntent);
    }

    /**
     * Called from the map's listener, so each status change on the current map produces one
     * STATUS_CHANGE broadcast carrying the enum name, for example "DOWNLOADING".
     */
    final void broadcastStatusChange(String uri, CacheItem.CacheState status) {

        // broadcast that the status has changed
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.altarex.allbirdsoundsready.AudioCache.broadcast.STATUS_CHANGE");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.STATUS", status.name());
        messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.FILE", uri);
        AudioCacheService.this.sendBroadcast(messageIntent);
    }

    @Override
    public final boolean hasItem(String value) {
        return cache != null && cache.hasItem(value);
    }

    @Override
    public final boolean isCached(String value) {
        return cache != null && cache.isCached(value);
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String value) {
        // A released cache reports status NONE for every URI.
        return (cache != null ? cache.getItemStatus(value) : CacheItem.CacheState.NONE);
    }

    @Override
    public final String getItemPath(String value) { return (cache != null ? cache.getItemPath(value) : ""); }

    @Override
    public final String getItemName(String value) { return (cache != null ? cache.getItemName(value) : ""); }

    @Override
    public final String generatePath(String value) { return (cache != null ? cache.generatePath(value) : ""); }

    /**
     * Starts AudioCacheSaver with the whole map as a parcel. A repeat call for the name already
     * being saved is dropped, so two SAVE_CACHE intents for the default file start one save. A
     * different name starts another save and replaces savingFileName, so replies for the earlier
     * name are then ignored.
     */
    final void saveCache (String filename) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The cast relies on cache holding an AudioCacheMap, the only type this class ever
            // assigns to it.
            saverIntent.putExtra("com.altarex.allbirdsoundsready.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saverIntent.putExtra("com.altarex.allbirdsoundsready.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(saverIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for the file; the new map arrives later in AudioCacheLoaderReceiver,
     * which replaces cache. A repeat call for the name already being loaded is dropped.
     */
    final void loadCache (String filename) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.altarex.allbirdsoundsready.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(loaderIntent);
            // Starting the pending file directly means the saver reply handlers find nothing left
            // to start.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true whenever the URI has a cached entry, even if its path is empty or the deletion
     * later fails. The outcome is reported through DELETED or ERROR broadcasts only when a file
     * was actually present.
     */
    public final boolean deleteItem(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && cache.isCached(uri)) {
            final String path = cache.getItemPath(uri);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // The file is deleted by FileDeleteTask and the callback runs later. uri and
                    // path are final so the callback can report which entry and file were
                    // involved.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // After deletion the entry stays in the map, marked incomplete
                                // with status READY. The delegating setters skip a cache that
                                // onDestroy has already released.
                                setItemComplete(uri, false);
                                setItemStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                // The error text comes from a string resource formatted with the
                                // path that could not be removed.
                                broadcastDeletedError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleteTask.execute(path);
                } else {
                    // A missing file needs no deletion task, so the entry is reset at once through
                    // the map and no DELETED broadcast is sent.
                    cache.setItemComplete(uri, false);
                    cache.setItemStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shares the ERROR action with broadcastError but carries the URI and a readable message.
     */
    private void broadcastDeletedError(String from, String error) {
        // broadcast that the file could not be deleted
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.altarex.allbirdsoundsready.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.ERROR_MESSAGE", error);
        messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.FILE", from);
        AudioCacheService.this.sendBroadcast(messageIntent);
    }

    /**
     * TO_PATH holds the file that was removed, captured before the entry was reset.
     */
    private void broadcastDeleted(String from, String to) {
        // broadcast that the file has been deleted
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.altarex.allbirdsoundsready.AudioCache.broadcast.DELETED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.FROM_URI", from);
        messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.TO_PATH", to);
        AudioCacheService.this.sendBroadcast(messageIntent);
    }

    /**
     * Shared by the saver and loader receivers; the FILENAME extra carries the cache file name,
     * not a download URI.
     */
    final void broadcastCancelled (String filename) {
        // broadcast that the operation has been cancelled
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.altarex.allbirdsoundsready.AudioCache.broadcast.CANCELLED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.FILENAME", filename);
        sendBroadcast(messageIntent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Service related callbacks
    ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new LocalBinder wrapping this service, so bound clients call the
        // methods above directly.
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onCreate() {
        // The service is being created

        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            // Both a released cache and the EMPTY_CACHE constant are swapped for a new map before
            // the listener is attached.
            cache = new AudioCacheMap();
        }

        // This listener belongs to the current map instance only, so AudioCacheLoaderReceiver
        // attaches an identical one whenever a load replaces the map.
        cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                AudioCacheService.this.broadcastStatusChange(fromUri, status);
                if (listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // The null guards keep each receiver from being registered twice; onDestroy unregisters it
        // and clears the field.
        if (downloaderReceiver == null) {
            // Covers all four results FileDownloader reports, in the default category that the
            // service's own broadcasts also use.
            IntentFilter intentFilter = new IntentFilter( "com.altarex.allbirdsoundsready.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction("com.altarex.allbirdsoundsready.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.altarex.allbirdsoundsready.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.altarex.allbirdsoundsready.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if( saverReceiver == null ) {
            IntentFilter cacheSavedIntentFilter = new IntentFilter( "com.altarex.allbirdsoundsready.AudioCacheSaver.broadcast.SAVED" );
            cacheSavedIntentFilter.addAction( "com.altarex.allbirdsoundsready.AudioCacheSaver.broadcast.CANCELLED" );
            cacheSavedIntentFilter.addAction( "com.altarex.allbirdsoundsready.AudioCacheSaver.broadcast.ERROR" );
            cacheSavedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, cacheSavedIntentFilter);
                // Registering the saver receiver also resets the in-flight save, so saveCache
                // starts without a leftover name blocking it.
                saving = false;
                savingFileName = "";
            }
        }
        if( loaderReceiver == null ) {
            IntentFilter cacheLoadedIntentFilter = new IntentFilter( "com.altarex.allbirdsoundsready.AudioCacheLoader.broadcast.LOADED" );
            cacheLoadedIntentFilter.addAction( "com.altarex.allbirdsoundsready.AudioCacheLoader.broadcast.CANCELLED" );
            cacheLoadedIntentFilter.addAction( "com.altarex.allbirdsoundsready.AudioCacheLoader.broadcast.ERROR" );
            cacheLoadedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, cacheLoadedIntentFilter);
                // Same reset for the loader state.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) the receiver is registered as not exported, so broadcasts from
     * other apps are not delivered to it. Older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        // START carries no work; delivering it is enough to create the service, and onCreate does
        // the setup.
        if (action.equals("com.altarex.allbirdsoundsready.AudioCache.action.START")) {
        }

        // Save the current cache to the filesystem using the filename in the extra.
        // If the name hasn't been supplied use the default.
        else if (action.equals("com.altarex.allbirdsoundsready.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default file name, so a default
                // save and a default load refer to one file.
                filename = "com.altarex.allbirdsoundsready_cache.dat";
            }

            saveCache(filename);
        }

        // Load the cache from the filesystem using the filename in the extra.
        // If the name hasn't been supplied use the default.
        else if (action.equals("com.altarex.allbirdsoundsready.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.altarex.allbirdsoundsready_cache.dat";
            }

            loadCache(filename);
        }
        else if (action.equals("com.altarex.allbirdsoundsready.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.altarex.allbirdsoundsready.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra("com.altarex.allbirdsoundsready.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.altarex.allbirdsoundsready.extra.AUTOPLAY", false );
            startDownload(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.altarex.allbirdsoundsready.AudioCache.action.DELETE")) {
            // The boolean result of deleteItem is dropped here; callers learn the outcome only
            // from the broadcasts.
            deleteItem(intent.getStringExtra("com.altarex.allbirdsoundsready.extra.FROM_URI"));
        }

        // Not sticky: if the process is killed, the system does not recreate the service unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so no downloader, saver or loader reply can reach
            // the map after it is released. As a result, the SAVED reply for the final save below
            // is not handled by this instance.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName here lets the final save run even if a save of the same name
            // was still in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // save the current cache
        saveCache( currentFileName );

        // The service is no longer used and is being destroyed
        if (cache != null) {
            // The map is detached and nulled only after the final save has parcelled it. After
            // this, every delegating method returns its empty default.
            cache.setListener( null);
        }
        cache = null;
    }

    /**
     * Mirrors FileDownloader results into the map and rebroadcasts them under AudioCache actions.
     * Reports for URIs the map does not hold are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // DOWNLOADING is tested in its own if, separate from the else-if chain below. The
            // actions differ, so at most one branch runs for an intent.
            if ("com.altarex.allbirdsoundsready.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String from = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.FROM_URI");

                // only handle the from url if it exists and it is in the cache
                if (from != null && from.length() > 0 && cache.hasItem(from)) {

                    String to = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.TO_PATH");

                    // set the status of the cached or overwritten file to DOWNLOADING
                    cache.setItemStatus(from, CacheItem.CacheState.DOWNLOADING);

                    // broadcast that the file is downloading
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.altarex.allbirdsoundsready.AudioCache.broadcast.DOWNLOADING");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.FROM_URI", from);
                    messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.TO_PATH", to);
                    AudioCacheService.this.sendBroadcast(messageIntent);
                }
            }

            if ("com.altarex.allbirdsoundsready.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.FROM_URI");

                // only handle the from url if it exists and it is in the cache
                if (from != null && from.length() > 0 && cache.hasItem(from)) {

                    String to = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.TO_PATH");

                    // set the status of the cached or overwritten file to DOWNLOADED
                    cache.setItemComplete(from, true);
                    // The item is marked complete before its status moves to DOWNLOADED.
                    // deleteItem undoes both, clearing complete and setting READY.
                    cache.setItemStatus(from, CacheItem.CacheState.DOWNLOADED);

                    // Autoplay is not stored in the map. It travels with the download intents and
                    // is read back from the reply here.
                    boolean autoplay = intent.getBooleanExtra("com.altarex.allbirdsoundsready.extra.AUTOPLAY", false );

                    // broadcast that the file has been downloaded
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.altarex.allbirdsoundsready.AudioCache.broadcast.DOWNLOADED");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.FROM_URI", from);
                    messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.TO_PATH", to);
                    messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(messageIntent);
                }
            }

            else if ("com.altarex.allbirdsoundsready.FileDownloader.broadcast.CANCELLED".equals(action) ) {

                String from = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.FROM_URI");

                // only handle the from url if it exists and it is in the cache
                if (from != null && from.length() > 0 && cache.hasItem(from)) {
                    // Cancellation only updates the status; any broadcast about it comes from the
                    // map's status listener.
                    cache.setItemStatus(from, CacheItem.CacheState.CANCELLED);

                }
            }
            else if ("com.altarex.allbirdsoundsready.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.FROM_URI");

                // only handle the from url if it exists and it is in the cache
                if (from != null && from.length() > 0 && cache.hasItem(from)) {
                    cache.setItemStatus(from, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.ERROR_MESSAGE");
                    // With no message from the downloader, the generic error is sent instead, and
                    // its FILE extra is empty rather than this URI.
                    if (error != null && error.length() > 0) {
                        // broadcast an error message
                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.altarex.allbirdsoundsready.AudioCache.broadcast.ERROR");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.ERROR_MESSAGE", error);
                        messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.FILE", from);

                        AudioCacheService.this.sendBroadcast(messageIntent);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Each reply is checked against savingFileName, so a reply
     * from an earlier, superseded save does nothing. A matching reply of any kind ends the save
     * and starts a pending load if one was queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.altarex.allbirdsoundsready.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra( "com.altarex.allbirdsoundsready.extra.FILENAME" );
                // A reply without FILENAME is dropped and leaves the save marked as in flight.
                if( filename != null ) {

                    // exit if the filename isn't the one being saved
                    if( !filename.equals(savingFileName) ) {
                        return;
                    }

                    // broadcast that the file has been saved
                    Intent messageIntent = new Intent();
                    messageIntent.setAction( "com.altarex.allbirdsoundsready.AudioCache.broadcast.SAVED" );
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra( "com.altarex.allbirdsoundsready.extra.FILENAME", filename );
                    AudioCacheService.this.sendBroadcast(messageIntent);

                    saving = false;
                    savingFileName = "";
                    // The queued load begins only once this save has ended. loadCache may already
                    // have cleared pendingFileName, and it is cleared again here either way.
                    if( pendingFileName != null && pendingFileName.length() > 0 ) {
                        loadCache( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
            else if( "com.altarex.allbirdsoundsready.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {

                String filename = intent.getStringExtra( "com.altarex.allbirdsoundsready.extra.FILENAME" );
                if( filename != null ) {
                    if( !filename.equals(savingFileName) ) {
                        return;
                    }
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    // Cancel and error end the save the same way as success, so a queued load
                    // still runs.
                    if( pendingFileName != null && pendingFileName.length() > 0 ) {
                        loadCache( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
            else if( "com.altarex.allbirdsoundsready.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra( "com.altarex.allbirdsoundsready.extra.FILENAME" );
                if( filename != null ) {
                    if( !filename.equals(savingFileName) ) {
                        return;
                    }
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if( pendingFileName != null && pendingFileName.length() > 0 ) {
                        loadCache( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies, ignoring any reply whose FILENAME differs from
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.altarex.allbirdsoundsready.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra( "com.altarex.allbirdsoundsready.extra.FILENAME" );
                if( filename != null ) {
                    if( !filename.equals(loadingFileName) ) {
                        return;
                    }

                    // Remembering the loaded name makes onDestroy save the map back to the file it
                    // came from.
                    currentFileName = filename;

                    // The loaded map replaces the current one outright; entries and statuses of
                    // the previous map are not merged into it.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.altarex.allbirdsoundsready.extra.AUDIO_CACHE");
                    if( pendingFileName != null && pendingFileName.equals( filename) ) {
                        pendingFileName = "";
                    }
                    // The new map gets the same forwarding listener as in onCreate, so its status
                    // changes are broadcast and passed on as before.
                    cache.setListener(new Listener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            AudioCacheService.this.broadcastStatusChange(fromUri, status);
                            if (listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    // broadcast that the cache has been loaded
                    Intent messageIntent = new Intent();
                    messageIntent.setAction( "com.altarex.allbirdsoundsready.AudioCache.broadcast.LOADED" );
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra( "com.altarex.allbirdsoundsready.extra.FILENAME", filename );
                    AudioCacheService.this.sendBroadcast(messageIntent);
                    // The loading state is cleared only after the LOADED broadcast, so a loadCache
                    // call for the same name made during that broadcast is still dropped.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if( "com.altarex.allbirdsoundsready.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra( "com.altarex.allbirdsoundsready.extra.FILENAME" );
                if( filename != null ) {
                    if( !filename.equals(loadingFileName) ) {
                        return;
                    }
                    // Cancel and error leave the current map and currentFileName unchanged and
                    // only end the load.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if( "com.altarex.allbirdsoundsready.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra( "com.altarex.allbirdsoundsready.extra.FILENAME" );
                if( filename != null ) {
                    if( !filename.equals(loadingFileName) ) {
                        return;
                    }
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
