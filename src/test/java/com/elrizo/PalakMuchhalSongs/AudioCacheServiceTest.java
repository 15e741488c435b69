/*
 * Robolectric tests that drive AudioCacheService through its start intents and controller methods,
 * and check the AudioCache broadcasts it sends, collected in order in broadcasts. The service is
 * created once per test with a START intent, and send hands each further intent to that same
 * instance. Worker services the app starts are taken one at a time from the shadow application and
 * run by runNext, so each test fixes their order and asserts which class comes next. Downloads go
 * to a local HttpServer. Background results are awaited with waitFor, which idles the main looper
 * between polls.
 */
package com.elrizo.PalakMuchhalSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The service's jobs, run as its callers run them: intents and binding, with the worker services
 * it starts run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These are the prefixes the names below are built from, as ACTION + "DOWNLOAD" or EXTRA +
     * "FROM_URI".
     */
    private static final String ACTION = "com.elrizo.PalakMuchhalSongs.AudioCache.action.";
    private static final String BROADCAST = "com.elrizo.PalakMuchhalSongs.AudioCache.broadcast.";
    private static final String EXTRA = "com.elrizo.PalakMuchhalSongs.extra.";
    /**
     * This is the body of every served answer; downloads are compared with it byte for byte.
     */
    private static final byte[] SONG = "ID3 not really an mp3, but bytes all the same".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Only AudioCache broadcasts are collected, so waiting for SAVED or LOADED waits for that
        // AudioCache broadcast, not the worker service's own.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent matches only if each of its categories is in the filter, so this admits
        // intents that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The notification channel that the first test looks for must exist after this create and
        // START alone.
        service = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // This stops without waiting for open exchanges; a test that serves more than once
            // stops each earlier server itself.
            server.stop(0);
        }
    }

    private String serve(String contentType, int code) throws Exception {
        // Port 0 picks a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Passing SONG.length sends a Content-Length, so the downloader's total is the real
            // size; the body is sent even with an error status.
            exchange.sendResponseHeaders(code, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        // The last segment is song.mp3, the file name the eviction test expects the cached file to
        // get.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/song.mp3";
    }

    private void send(Intent intent) {
        // This calls onStartCommand on the one instance rather than building a new service, so all
        // intents share its cache state.
        service.onStartCommand(intent, 0, 2);
    }

    private static Intent action(String name, String extra, String value) {
        return new Intent(ACTION + name).putExtra(EXTRA + extra, value);
    }

    // the next service that was started, run as the system would run it
    @SuppressWarnings("unchecked")
    private Intent runNext(Class<? extends Service> expected) {
        // This removes the intent from the shadow's list, so each call takes the next start in
        // order; peekNextStartedService looks without removing.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The started IntentService handles the intent on its own worker thread, so results are
        // awaited with waitFor, not taken on return.
        Robolectric.buildService(expected, intent).create().startCommand(0, 1);
        return intent;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are at most 1000 polls 10 ms apart, about ten seconds. Each idle delivers posted
        // work and local broadcasts, and the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // For example, BROADCAST + "SAVED" becomes "SAVED".
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // The latest match is kept, so repeated broadcasts yield the newest; the result is
            // null when none was sent.
            if (intent.getAction().equals(BROADCAST + action)) {
                found = intent;
            }
        }
        return found;
    }

    private void waitForBroadcast(String action) throws InterruptedException {
        waitFor(() -> actions().contains(action));
    }

    // a DOWNLOAD intent, with its downloader run to the end
    private void download(String uri) throws InterruptedException {
        send(action("DOWNLOAD", "FROM_URI", uri));
        // The DOWNLOAD must start a FileDownloader next, or runNext fails.
        runNext(FileDownloader.class);
        waitForBroadcast("DOWNLOADED");
    }

    private static AudioCacheMap readCacheFile(File file) throws Exception {
        // This uses the service's own limit, so reading a file the service wrote evicts nothing.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.maxCacheSize(), null);
        try (FileInputStream in = new FileInputStream(file)) {
            cacheMap.read(in);
        }
        return cacheMap;
    }

    // a cache file as an earlier run of the app left it, with uri cached at path
    private void writeCacheFile(String filename, String uri, String path) throws Exception {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.maxCacheSize(), null);
        cacheMap.setPath(uri, path);
        cacheMap.setCached(uri, true);
        // openFileOutput writes into the same private files folder that the workers open by name.
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cacheMap.write(out);
        }
    }

    @Test
    public void startCreatesTheChannelAndBindingHandsBackTheController() {
        // The channel id is "audio_cache", the one whose notifications AudioCacheSaver and
        // AudioCacheUpdater build.
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        // Binding returns a ServiceBinder whose getService is the service object itself, usable as
        // the controller.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        AudioCacheController controller = (AudioCacheController) binder.getService();
        assertSame(service, controller);
    }

    @Test
    public void downloadStoresTheSongThenSavesTheCurrentCache() throws Exception {
        String uri = serve("audio/mpeg", 200);
        send(action("SAVE_CACHE", "FILENAME", "download.cache"));
        send(action("LOAD_CACHE", "FILENAME", "download.cache"));
        // Only the saver comes first. The LOAD_CACHE of the same name starts no loader, since the
        // next starts the test takes are the downloader and then a saver.
        runNext(AudioCacheSaver.class);
        waitForBroadcast("SAVED");

        download(uri);
        assertTrue(actions().indexOf("DOWNLOADING") < actions().indexOf("DOWNLOADED"));
        String path = service.getCachePath(uri);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
        // After the download, a saver is started for download.cache.
        assertEquals("download.cache", runNext(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
        // The service has left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedSongIsNotDownloadedAgain() throws Exception {
        String uri = serve("audio/mpeg", 200);
        download(uri);
        broadcasts.clear();
        send(action("DOWNLOAD", "FROM_URI", uri));
        // Idling delivers the ALREADY_IN_CACHE broadcast; no worker runs, so there is nothing else
        // to wait for.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions().contains("ALREADY_IN_CACHE"));
        // The status is READY after this request, where it was DOWNLOADED after the download.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(uri).status);
        assertNull(shadowOf(app).getNextStartedService());
        // no download runs, so no notification is left up
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRefusedAnswerIsAnErrorAndLeavesNoFile() throws Exception {
        // text/html with 200 is refused for its content type, and audio/mpeg with 404 for its
        // status; both end as ERROR.
        for (String[] answer : new String[][] {{"text/html", "200"}, {"audio/mpeg", "404"}}) {
            String uri = serve(answer[0], Integer.parseInt(answer[1]));
            broadcasts.clear();
            send(action("DOWNLOAD", "FROM_URI", uri));
            runNext(FileDownloader.class);
            waitForBroadcast("ERROR");
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getCachePath(uri)).exists());
            assertFalse(service.isCached(uri));
            // Each round stops its server before serve makes the next one; tearDown only stops the
            // last.
            server.stop(0);
        }
    }

    @Test
    public void autoplaySendsThePendingIntentOnceDownloaded() throws Exception {
        String uri = serve("audio/mpeg", 200);
        // This PendingIntent broadcasts through the app context, so the shadow records it, unlike
        // local broadcasts; get(0) requires it to be the first such broadcast.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        send(action("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        runNext(FileDownloader.class);
        waitForBroadcast("DOWNLOADED");
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void noNetworkStartsNoDownload() {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkChecker.isAvailable is false, so no downloader is started
        // and port 1 is never contacted.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertFalse(service.downloadIfAbsent("http://127.0.0.1:1/song.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedFlag() throws Exception {
        String uri = serve("audio/mpeg", 200);
        download(uri);
        String path = service.getCachePath(uri);
        send(action("DELETE", "FROM_URI", uri));
        waitForBroadcast("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Deleting leaves the item in the map with status READY and the cached flag cleared.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(uri).status);
    }

    @Test
    public void itemsAreReadAndSetThroughTheController() {
        String uri = "http://127.0.0.1:1/songs/item.mp3";
        assertFalse(service.hasItem(uri));
        // Both setters create the item, so hasItem turns true with no download, and the saved flag
        // set here is what isCached reads back.
        service.setProgressStatus(uri, 40, CacheItem.CacheItemStatus.DOWNLOADING);
        service.setSaved(uri, true);
        assertTrue(service.hasItem(uri));
        assertTrue(service.isCached(uri));
        assertEquals(40, service.getItem(uri).progress);
        // STATUS_CHANGE is a local broadcast, delivered only when the main looper is idled; STATUS
        // carries the enum name and FILE the URI.
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = last("STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void theLeastRecentlyUsedSongIsEvicted() throws Exception {
        String uri = serve("audio/mpeg", 200);
        download(uri);
        String path = service.getCachePath(uri);
        assertEquals("song.mp3", service.getFileName(uri));
        // Together with the downloaded song these make maxCacheSize() + 1 items, one over the
        // limit. The song, used least recently, is therefore evicted: its item and file go, and
        // DELETED carries its path in TO_PATH.
        for (int i = 0; i < AudioCacheService.maxCacheSize(); i++) {
            service.setSaved("http://127.0.0.1:1/other/" + i, true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.hasItem(uri));
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void saveWritesTheCacheFileAndAQueuedReloadWaitsForIt() throws Exception {
        String uri = "http://127.0.0.1:1/songs/saved.mp3";
        service.setSaved(uri, true);
        send(action("SAVE_CACHE", "FILENAME", "saved.cache"));
        send(action("LOAD_CACHE", "FILENAME", "saved.cache"));
        send(action("LOAD_CACHE", "FILENAME", ""));
        runNext(AudioCacheSaver.class);
        // No loader is started while the save is pending; both LOAD_CACHE requests wait behind it.
        assertNull(shadowOf(app).peekNextStartedService());
        waitForBroadcast("SAVED");
        assertEquals("saved.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readCacheFile(app.getFileStreamPath("saved.cache")).isCached(uri));
        // After SAVED, a loader is started for the queued reload.
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        // Setting a status counts as a change, so the first ONLY_IF_CHANGED save runs; the second,
        // with nothing changed since, starts no saver.
        service.setStatus("http://127.0.0.1:1/songs/changed.mp3", CacheItem.CacheItemStatus.READY);
        Intent save = action("SAVE_CACHE", "FILENAME", "changed.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        send(save);
        runNext(AudioCacheSaver.class);
        waitForBroadcast("SAVED");
        send(save);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadOpensACacheFile() throws Exception {
        String uri = "http://127.0.0.1:1/songs/loaded.mp3";
        writeCacheFile("loaded.cache", uri, "/music/loaded.mp3");
        send(action("LOAD_CACHE", "FILENAME", "loaded.cache"));
        runNext(AudioCacheLoader.class);
        waitForBroadcast("LOADED");
        // The item read from the file shows through the service's controller.
        assertTrue(service.isCached(uri));
        assertEquals("/music/loaded.mp3", service.getCachePath(uri));
    }

    @Test
    public void loadOfAMissingFileIsAnError() throws Exception {
        send(action("LOAD_CACHE", "FILENAME", "missing.cache"));
        runNext(AudioCacheLoader.class);
        // The loader's FILE_NOT_FOUND for a missing file comes back as an AudioCache ERROR.
        waitForBroadcast("ERROR");
    }

    @Test
    public void aCacheLoadedWhileAnotherIsOpenCanBeReloaded() throws Exception {
        writeCacheFile("closed.cache", "http://127.0.0.1:1/songs/closed.mp3", "/music/closed.mp3");
        send(action("LOAD_CACHE", "FILENAME", "open.cache"));
        runNext(AudioCacheLoader.class);
        // open.cache does not exist, so this first load ends in ERROR.
        waitForBroadcast("ERROR");
        send(action("LOAD_CACHE", "FILENAME", "closed.cache"));
        send(action("LOAD_CACHE", "FILENAME", "open.cache"));
        // closed.cache's load ends while open.cache is open
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        send(action("LOAD_CACHE", "FILENAME", "closed.cache"));
        send(action("LOAD_CACHE", "FILENAME", "closed.cache"));
        // After those two requests a loader must still be started, or runNext fails.
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void mergeJoinsAnotherCacheFileAndDeletesIt() throws Exception {
        String uri = "http://127.0.0.1:1/songs/merged.mp3";
        writeCacheFile("other.cache", uri, "/music/merged.mp3");
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // The loader is started directly, not through the service, with MERGE_AND_DELETE set; its
        // LOADED carries that extra back.
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
        waitForBroadcast("LOADED");
        assertTrue(service.isCached(uri));
        // A notfound_other.cache flag is set in the AudioCacheService preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.cache", false));
        // The file's removal is polled for, since it can come after LOADED.
        waitFor(() -> !app.getFileStreamPath("other.cache").exists());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        String uri = serve("audio/mpeg", 200);
        send(action("LOAD_CACHE", "FILENAME", "a.cache"));
        send(action("DOWNLOAD", "FROM_URI", uri));
        send(action("LOAD_CACHE", "FILENAME", "b.cache"));
        // The starts come in request order: a loader for a.cache, the downloader, then a loader
        // for b.cache.
        runNext(AudioCacheLoader.class);
        runNext(FileDownloader.class);
        runNext(AudioCacheLoader.class);
        // The next start, the updater, happens after the download on another thread, so it is
        // polled for.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runNext(AudioCacheUpdater.class);
        waitForBroadcast("DOWNLOADED");
        String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        AudioCacheMap a = readCacheFile(app.getFileStreamPath("a.cache"));
        // The download is recorded in a.cache, named before the DOWNLOAD request, while the
        // service's own map, after b.cache was named, lacks the song.
        assertTrue(a.isCached(uri));
        assertEquals(path, a.getPath(uri));
        assertFalse(service.hasItem(uri));
    }
}
