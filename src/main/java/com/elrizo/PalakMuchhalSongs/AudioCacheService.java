/*
 * Keeps a cache of downloaded audio files as an Android service. One current AudioCacheMap, tied
 * to the name in currentFilename, records each URI's path, cached flag and status, and a static
 * registry holds maps by file name. Downloads, saves, loads and cross-cache updates run in the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. The inner
 * receivers filter their local broadcasts by action, update the map and rebroadcast the results
 * under the AudioCache actions. A counter of running downloads keeps a foreground progress
 * notification up; when it reaches zero, the map is saved if lastChangeTime is newer than
 * lastSaveTime. pendingSaveName and pendingLoadName stop a second save or load of the same name
 * while one is pending, and a load asked for during its save waits in queuedFilename.
 */
package com.elrizo.PalakMuchhalSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Registry of maps by cache file name, static so it outlives any one service instance. It is
     * created on the first registerCache and never holds null keys or values, because
     * registerCache ignores empty names and removes the entry instead of storing null.
     */
    private static Map<String,AudioCacheMap> caches;
    /**
     * Set in onCreate; every receiver registration and every outgoing broadcast goes through it,
     * so none of them work before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the current map belongs to, empty until switchCache sets it.
     * download() tags each downloader intent with it, so a reply can be told apart from one
     * started for another cache.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight, or empty. startSaver refuses a second save of this name and
     * loadCache queues a load of it; it is reset in onCreate, in onDestroy and when the saver
     * replies.
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight, or empty; loadCache will not start the same name again until a
     * loader reply clears it.
     */
    private String pendingLoadName;
    /**
     * Holds one load deferred by loadCache because its file was being saved; the saver receiver
     * starts it when that save ends, however it ends.
     */
    private String queuedFilename = "";
    /**
     * Epoch milliseconds at which the last confirmed save started, read from the TIMESTAMP extra
     * of the saver's SAVED reply.
     */
    private long lastSaveTime;
    /**
     * Epoch milliseconds of the last status change or completed load; hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    private CacheStatusListener statusListener;
    private Set<String> pendingDownloads; // a set of URIs that are currently downloading
    private int activeDownloads; // when 0 the notification is removed

    //maximum number of items in the cache
    static int maxCacheSize() {
        // Capacity of every map this service creates: in the field initializer, in onCreate and in
        // switchCache.
        return 1024;
    }

    // items were pushed out of the cache, and are thus no longer present
    private AudioCacheMap.CacheDeleteListener mapListener = new AudioCacheMap.CacheDeleteListener() {
        // Turns each eviction into a DELETED broadcast, or into an ERROR broadcast naming the file
        // when the map could not remove it. switchCache and mergeAndDelete also attach it to maps
        // taken from the registry, so their evictions are reported here as well.
        @Override
        public void onDeleted(String uri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, filePath);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Created at construction with mapListener, replaced by switchCache or mergeAndDelete, and set
     * to null in onDestroy; the controller accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(maxCacheSize(), mapListener);

    private void showForegroundNotification(Notification notification) {
        // Each call counts one more running download, which onDownloadFinished undoes. All calls
        // and the progress updates use the same notification id, so they replace one notification
        // instead of adding more.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void startUpdater(String filename, String from_uri, String to_path, Intent rcv_intent) {
        // All three values must be non-empty; otherwise nothing is started, and the download
        // result is not written into the other cache.
        if (filename != null && !filename.isEmpty() && from_uri != null && !from_uri.isEmpty() && to_path != null && !to_path.isEmpty()) {
            Intent intent = new Intent("com.elrizo.PalakMuchhalSongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (rcv_intent != null) {
                // The downloader broadcast's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
                // copied first, so the three values put below override any key of the same name.
                intent.putExtras(rcv_intent.getExtras());
            }
            intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.KEY", from_uri);
            intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.PATH", to_path);
            // On Android 8 and later ContextCompat starts the updater as a foreground service, so
            // it can start while the app is in the background; on older versions it starts as an
            // ordinary service.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // another cache needs to be merged in with it (main cache)
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        // Example: registerCache("a", m) stores m, registerCache("a", null) removes the entry, and
        // registerCache("", m) does nothing.
        if (filename != null && filename.length()>0) {
            if (caches==null) {
                caches= new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMap != null) {
                caches.put(filename, cacheMap);
            }
            else {
                caches.remove(filename);
            }
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Stores a flag under the key notfound_ followed by the file name in the private
            // AudioCacheService preferences. It is set for a merged cache whose file is being
            // deleted and for a merge load whose file was missing; apply writes it in the
            // background.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // start an AudioCacheSaver to save in a file in the cache directory
    // used pendingSaveName to ensure that there is only one instance ot run for each cache (don't save twice the same cache at the same time)
    private void startSaver(String filename, AudioCacheMap cache) {
        // Skips an empty name, a null map and a second save of the name already being saved. The
        // map is registered first because the intent carries only the name and a start timestamp;
        // the TIMESTAMP of the SAVED reply becomes lastSaveTime.
        if (filename != null && filename.length()>0 && cache != null && !filename.equals(pendingSaveName)) {

            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME", filename);
            intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.TIMESTAMP", System.currentTimeMillis());
            // Set before the saver starts, so any later loadCache or startSaver for this name
            // already sees the save as pending.
            pendingSaveName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Gives null for an empty name, before any registration, or when nothing is registered
        // under the name.
        return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
    }

    // once an AudioCacheLoader loaded a cache in memory, merge it into the main one
    // the file of the other cache is deleted and the cache is unregistered
    private boolean mergeAndDelete(String filename) {
        // filter out empty names and the currently loaded cache name
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            // Returns false when nothing is registered under the name, and also for an empty name
            // or the current one.
            AudioCacheMap cacheMap = getCache(filename);
            if (cacheMap != null) {
                // The loaded map is about to become current, so it gets this service's eviction
                // and status listeners.
                cacheMap.deleteListener = mapListener;
                cacheMap.statusListener = broadcastStatusListener;
                // merge this cache with the current one
                if (cacheMap != this.cacheMap && this.cacheMap != null) {
                    // Skipped when the registered map already is the current one, so a map is
                    // never merged with itself.
                    cacheMap.merge(this.cacheMap);
                }
                this.cacheMap = cacheMap;
                // Registering under the current name replaces the old current map in the registry;
                // if currentFilename is empty, registerCache ignores the call.
                registerCache(currentFilename, this.cacheMap);
                // delete file
                File sourceFile = getFileStreamPath(filename);
                String sourcePath = sourceFile.getAbsolutePath();
                if (sourceFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                        }
                    }).execute(new String[] { sourcePath });
                }
                // The merged name is flagged in the preferences and removed from the registry, so
                // a later getCache of it returns null.
                markNotFound(this, filename);
                caches.remove(filename);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.PalakMuchhalSongs.AudioCache.broadcast.DELETED");
        // Every broadcast here carries CATEGORY_DEFAULT. A receiver's filter must list that
        // category to match, as the filters in onCreate do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads of the current cache and for results confirmed by the updater for
     * another cache.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.PalakMuchhalSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reply to a download request whose file was already cached and still present on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.PalakMuchhalSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with no details: FILE is empty and no ERROR_MESSAGE extra is set.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.PalakMuchhalSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one URI, with a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.PalakMuchhalSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.PalakMuchhalSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike, keyed by file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.PalakMuchhalSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private AudioCacheController.CacheStatusListener broadcastStatusListener = new AudioCacheController.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status) {
            // Every status change stamps lastChangeTime, so hasUnsavedChanges stays true until a
            // save that started after this change is confirmed. The status travels in the
            // broadcast as its enum constant name.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elrizo.PalakMuchhalSongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.STATUS", status.name());
            intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            // After the broadcast, an extra listener gets the same change when one is set.
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    private void saveIfChanged() {
        // Saves the current map under currentFilename only if something changed since the last
        // confirmed save; startSaver still skips an empty name or a save already running.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 5000 ms and a save at 4000 ms give true. Once SAVED arrives,
        // lastSaveTime becomes the time that save started, and this returns false until the next
        // change. A save that is cancelled or fails leaves the value true.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder createNotificationBuilder() {
        // Built once and reused, so download() and the progress updates change the same builder.
        // audio_cache is the channel created in onCreate, and setOnlyAlertOnce keeps the repeated
        // progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        // Example: "/music/a/song.mp3" gives "song.mp3"; "C:\dir\song.mp3" also gives "song.mp3",
        // because no '/' is found and the backslash is used; "song.mp3" comes back whole, and null
        // gives "".
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        return (i >= 0 ? path.substring(i + 1) : path);
    }

    private void addPendingDownload(String uri) {
        // The set is created on first use and set back to null once it empties, so null means no
        // download is pending.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    // when the last download is over, save the cache and remove the notification
    private void onDownloadFinished() {
        // Example: two downloads raise the counter to 2. The first end lowers it to 1 and the
        // notification stays; the second lowers it to 0, saves if needed and removes the
        // notification. The clamp keeps extra finish calls from driving the counter negative.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // interface methods

    final void saveCache(String filename) {
        // Saves the current map under the given name, which may differ from currentFilename; empty
        // names and duplicates are skipped by startSaver.
        startSaver(filename, cacheMap);
    }

    final boolean isPendingDownload(String fromUri) {
        // A URI counts as pending once download() or a DOWNLOADING broadcast adds it, until a
        // DOWNLOADED, CANCELLED or ERROR reply removes it.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    final void loadCache(String filename) {
        // A file that is being saved is loaded only once the save ends.
        if (filename != null && filename.length() > 0 && filename.equals(pendingSaveName)) {
            // Only one name can wait; a later request for another name being saved replaces it.
            queuedFilename = filename;
            return;
        }
        // never load the same one twice
        if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadName)) {
            // The loader starts as an ordinary service with only the name. Its replies arrive at
            // AudioCacheLoaderReceiver, which frees pendingLoadName again.
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME", filename);
            pendingLoadName = filename;
            startService(intent);
            // A queued request that is served here is cleared, so the saver receiver does not
            // start it a second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    final void switchCache(String filename, boolean mergeAndDelete) {
        // Example: switching to "b" with nothing registered creates an empty map, registers it as
        // "b" and starts a load of "b". If "b" is registered, that map is reused, and with
        // mergeAndDelete true its merge is called with the current map when the two are different
        // objects.
        AudioCacheMap registeredCache = AudioCacheService.getCache(filename);
        if (registeredCache == null) {
            // A fresh map is used at once, so the service keeps working while the file loads.
            // mapListener goes into the constructor, and only the status listener is set
            // afterwards.
            this.cacheMap = new AudioCacheMap(maxCacheSize(), mapListener);
            this.cacheMap.statusListener = broadcastStatusListener;
            AudioCacheService.registerCache(filename, this.cacheMap);
            loadCache(filename);
        }
        else {
            // onDestroy clears the listeners of the map it held, and a registered map may be that
            // one, so both listeners are set again here.
            registeredCache.deleteListener = mapListener;
            registeredCache.statusListener = broadcastStatusListener;
            if (mergeAndDelete && this.cacheMap != null && registeredCache != this.cacheMap) {
                registeredCache.merge(this.cacheMap);
            }
            this.cacheMap = registeredCache;
        }
        // currentFilename changes only after the map is in place; from then on, downloader replies
        // tagged with the old name count as another cache.
        currentFilename = filename;
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) { // do not restart it in that case
            return true;
        }
        // Returns false for a null or empty URI, or when there is no map.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached item whose file still exists counts as done: it is set READY,
            // ALREADY_IN_CACHE is broadcast and true is returned. If the file is gone or overwrite
            // is set, a new download is started.
            if (!overwrite && cacheMap.isCached(uri)) {
                String to_path = cacheMap.getPath(uri);
                if (new File(to_path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(uri, to_path);
                    return true;
                }
            }
            // While offline, the item is left untouched and false is returned.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
                // Makes sure the cache directory exists before a new path is generated and stored
                // for the item.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // A new path is generated on every download, so a re-download replaces the path
                // stored for the item.
                String to_path = cacheMap.generatePath(uri);
                cacheMap.setPath(uri, to_path);
                // cached file doesn't exist or should be over-written -> (re-)download it into the cache
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI", uri);
                intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.ACCEPT_HEADER", "audio/*"); // Content-Type must be audio/*
                intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // above whether an existing cached copy is skipped.
                intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.OVERWRITE", false);
                // responses of these MIME types are rejected
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.elrizo.PalakMuchhalSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The notification is shown and the counter raised only for a download that
                // starts, so each one is lowered again when it ends.
                Notification notification = createNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);
                startService(intent);
                // Marked pending once the download has started, so a second call for this URI
                // returns true early and starts no second download.
                addPendingDownload(uri);
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    @Override
    public final boolean downloadIfAbsent(String uri) {
        // Never overwrites an existing cached copy, never autoplays, and returns what download()
        // returns.
        return download(uri, false, false, null);
    }

    @Override
    public final boolean deleteCached(String uri) {
        // Returns false while offline, for an empty URI, with no map, or when the item is not
        // cached. True means only that deletion was taken up; the outcome arrives later as a
        // DELETED or ERROR broadcast.
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs in the background. The callback clears the cached flag and
                    // sets READY only if the file was actually removed.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setCached(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[]{ path });
                }
                else {
                    // A cached item whose file is already missing is only marked not cached, and
                    // nothing is broadcast.
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        // cacheMap is null only after onDestroy; this accessor and the ones below then return
        // empty defaults instead of throwing.
        if (cacheMap !=null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        if (cacheMap !=null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (cacheMap !=null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap !=null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public final String getCachePath(String uri) {
        if (cacheMap !=null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    @Override
    public final String getFileName(String uri) {
        if (cacheMap !=null) {
            return cacheMap.getFileName(uri);
        }
        return "";
    }

    @Override
    public final void setSaved(String uri, boolean newState) {
        if (cacheMap !=null) {
            // The saved flag of the controller interface is stored as the map's cached flag.
            cacheMap.setCached(uri, newState);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheItemStatus status) {
        if (cacheMap !=null) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cacheMap !=null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
        if (cacheMap !=null) {
            cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }


    // service methods

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service as its AudioCacheController.
        return new ServiceBinder<AudioCacheController>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below are registered and before
        // any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        NetworkChecker.init(AudioCacheService.this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later need the audio_cache channel before the builder's notifications can
        // show. It has low importance, is hidden on the lock screen and has no badge, light or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally supplies the map; it is replaced here only if it is
        // missing or is the shared EMPTY map.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(maxCacheSize(), mapListener);
        }
        this.cacheMap.statusListener = broadcastStatusListener;
        // Each receiver is registered once, guarded by its null field, and unregistered in
        // onDestroy. Downloader broadcasts for every cache name reach this receiver, which sorts
        // them by AUDIO_CACHE_FILENAME.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.PalakMuchhalSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elrizo.PalakMuchhalSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elrizo.PalakMuchhalSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elrizo.PalakMuchhalSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.PalakMuchhalSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.PalakMuchhalSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elrizo.PalakMuchhalSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elrizo.PalakMuchhalSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A new instance has no save or load pending, so both names start empty.
            pendingSaveName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.PalakMuchhalSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elrizo.PalakMuchhalSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elrizo.PalakMuchhalSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.PalakMuchhalSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            pendingLoadName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.PalakMuchhalSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elrizo.PalakMuchhalSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elrizo.PalakMuchhalSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply reaches the service while it is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = ""; // just in case it was blocked for ever
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = ""; // just in case it was blocked for ever
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save the cache if it changed
        saveIfChanged();
        // A registered map stays in the static registry after the service is gone, so its
        // listeners are cleared to stop it from calling back into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM do nothing here.
        String action = intent.getAction();
        if (action.equals("com.elrizo.PalakMuchhalSongs.AudioCache.action.START")) {
        }
        else if (action.equals("com.elrizo.PalakMuchhalSongs.AudioCache.action.SAVE_CACHE")) { // only save if changed, or regardless
            String filename = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache name.
            if ((filename==null||filename.length()==0) && currentFilename != null && currentFilename.length()>0) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even when nothing
            // changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elrizo.PalakMuchhalSongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.elrizo.PalakMuchhalSongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME");
            if ((filename==null||filename.length()==0) && this.currentFilename != null && this.currentFilename.length()>0) {
                filename = this.currentFilename;
            }
            // Another cache is opened through switchCache: a fresh map is used at once and its
            // file is loaded. The current one is reloaded.
            if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
                switchCache(filename, false);
            }
            else {
                // Reloading the current name goes through loadCache, which still refuses a load
                // that is already pending or queues it behind a running save.
                loadCache(filename);
            }
        }
        else if (action.equals("com.elrizo.PalakMuchhalSongs.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.elrizo.PalakMuchhalSongs.AudioCache.action.DOWNLOAD")) { // overwrite==false by default = download only if absent from cache
            // Missing extras mean no overwrite, no autoplay and no PendingIntent; the boolean
            // result is dropped.
            download(intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elrizo.PalakMuchhalSongs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elrizo.PalakMuchhalSongs.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.elrizo.PalakMuchhalSongs.extra.AUTOPLAY_INTENT")
                    );
        }
        else if (action.equals("com.elrizo.PalakMuchhalSongs.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI");
            // deleteCached ignores a null or empty URI.
            deleteCached(uri);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

   // broadcast receivers

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reply for a download that was tagged with another cache. AUTOPLAY_INTENT is sent
            // when AUTOPLAY is set, and a cancelled PendingIntent is ignored.
            if ("com.elrizo.PalakMuchhalSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.PATH");
                    if (intent.getBooleanExtra("com.elrizo.PalakMuchhalSongs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.PalakMuchhalSongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Only a download still counted as pending lowers the counter; otherwise the
                    // result is just rebroadcast.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.elrizo.PalakMuchhalSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.KEY");
                // A cancelled or failed update only ends the pending download and sends no
                // broadcast of its own.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
                return;
            }
            if ("com.elrizo.PalakMuchhalSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache name the download was tagged with in download().
            String cacheFilename = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.AUDIO_CACHE_FILENAME");
            // downloads started for another cache are handed to the AudioCacheUpdater
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.elrizo.PalakMuchhalSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI");
                // Downloads of another cache with a URI unknown here are ignored. Known ones are
                // marked DOWNLOADING and pending, then rebroadcast as AudioCache DOWNLOADING with
                // their target path.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent notif_intent = new Intent();
                    notif_intent.setAction("com.elrizo.PalakMuchhalSongs.AudioCache.broadcast.DOWNLOADING");
                    notif_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    notif_intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI", fromUri);
                    notif_intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(notif_intent);
                }
            }
            if ("com.elrizo.PalakMuchhalSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.TO_PATH");
                        // The item is marked cached and DOWNLOADED, and the autoplay PendingIntent
                        // is fired if asked for; a cancelled one is ignored.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.elrizo.PalakMuchhalSongs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.PalakMuchhalSongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // For the current cache, the counter drops even if the URI was never in
                        // pendingDownloads; for another cache it drops only when the URI was
                        // pending.
                        boolean wasPending = isCurrentCache || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            onDownloadFinished();
                        }
                    }
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.TO_PATH");
                        // The other cache's file must also record the result, so the updater is
                        // started with that cache's name. Its SAVED reply finishes the download if
                        // the URI is still pending.
                        startUpdater(cacheFilename, fromUri, toPath, intent);
                    }
                }
                return;
            }
            if ("com.elrizo.PalakMuchhalSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.elrizo.PalakMuchhalSongs.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.elrizo.PalakMuchhalSongs.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.TO_PATH");
                    // Example: TO_PATH "/x/cache/track.mp3" shows "track.mp3". The bar uses total
                    // and received bytes as a determinate progress, under the foreground
                    // notification's id, so that notification is updated in place.
                    String text = toPath != null ? baseName(toPath) : "";
                    Notification notification = createNotificationBuilder().setContentText(text)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.elrizo.PalakMuchhalSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    // Marked CANCELLED; the counter then drops under the same rule as for
                    // DOWNLOADED.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
                return;
            }
            if ("com.elrizo.PalakMuchhalSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    // The downloader's message, when present, is rebroadcast in the FILE extra of
                    // an AudioCache ERROR; otherwise a blank error is sent.
                    String errorMessage = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent notif_intent = new Intent();
                        notif_intent.setAction("com.elrizo.PalakMuchhalSongs.AudioCache.broadcast.ERROR");
                        notif_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        notif_intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(notif_intent);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrizo.PalakMuchhalSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    // The load of this name has ended, whichever cache is open now, so it may be
                    // loaded again.
                    if (loadedFilename.equals(pendingLoadName)) {
                        pendingLoadName = "";
                    }
                    // A MERGE_AND_DELETE load brings another cache file into the current one. On
                    // success the change time is stamped so the merged map gets saved, and LOADED
                    // is rebroadcast; on failure nothing is broadcast.
                    if (intent.getBooleanExtra("com.elrizo.PalakMuchhalSongs.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(loadedFilename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                            return;
                        }
                    }
                    else if (loadedFilename.equals(currentFilename)) {
                        // A load of the current cache ends by making the map registered under this
                        // name current, calling its merge with the map used so far when they
                        // differ. A LOADED reply for a name that is neither merged nor current
                        // only frees pendingLoadName.
                        switchCache(loadedFilename, true);
                        if (loadedFilename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Stamped so the loaded content counts as unsaved until the next confirmed
                        // save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFilename);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.elrizo.PalakMuchhalSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME");
                // Only the load this service is waiting for is reported as cancelled.
                if (loadedFilename != null && loadedFilename.equals(pendingLoadName)) {
                    broadcastCancelled(loadedFilename);
                    pendingLoadName = "";
                }
                return;
            }
            if ("com.elrizo.PalakMuchhalSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME");
                // A missing file for a merge is only flagged in the preferences; a missing file
                // for the pending load becomes a blank ERROR broadcast and frees the name.
                if (intent.getBooleanExtra("com.elrizo.PalakMuchhalSongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, loadedFilename);
                    return;
                }
                if (loadedFilename != null && loadedFilename.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
                return;
            }
            if ("com.elrizo.PalakMuchhalSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME");
                // Errors of merge loads are ignored; an error of the pending load is broadcast and
                // frees the name.
                if (!intent.getBooleanExtra("com.elrizo.PalakMuchhalSongs.extra.MERGE_AND_DELETE", false)
                        && loadedFilename != null && loadedFilename.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrizo.PalakMuchhalSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME");
                // Replies for any name other than the pending save are ignored, so an old reply
                // cannot free the slot of a newer save.
                if (savedFilename != null && savedFilename.equals(pendingSaveName)) {
                    // Stamped with the time the save started, so a change made during the save
                    // is still unsaved.
                    lastSaveTime = intent.getLongExtra("com.elrizo.PalakMuchhalSongs.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent notif_intent = new Intent();
                    notif_intent.setAction("com.elrizo.PalakMuchhalSongs.AudioCache.broadcast.SAVED");
                    notif_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    notif_intent.putExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME", savedFilename);
                    broadcastManager.sendBroadcast(notif_intent);
                    // The slot is freed before the queued load starts, because loadCache would
                    // queue the name again while it is still the pending save.
                    pendingSaveName="";
                    if (queuedFilename != null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename="";
                    }
                }
            }
            else if ("com.elrizo.PalakMuchhalSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(pendingSaveName)) {
                    // Cancelled and failed saves also free the slot and start the queued load, but
                    // leave lastSaveTime unchanged, so the changes still count as unsaved.
                    broadcastCancelled(savedFilename);
                    pendingSaveName="";
                    if (queuedFilename != null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename="";
                    }
                }
            }
            else if ("com.elrizo.PalakMuchhalSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFilename = intent.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName="";
                    if (queuedFilename != null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
