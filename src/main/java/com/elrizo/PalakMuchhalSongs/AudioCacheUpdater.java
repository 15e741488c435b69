package com.elrizo.PalakMuchhalSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME, which is not the one in use, that KEY was
 * downloaded to PATH. It works off the main thread, as a foreground service, and answers with
 * AudioCacheUpdater broadcasts that carry the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent("com.elrizo.PalakMuchhalSongs.AudioCacheUpdater.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // "audio_cache" is the channel that AudioCacheService creates
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Other actions are dropped with no broadcast.
        if (!"com.elrizo.PalakMuchhalSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.KEY");
        String path = request.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.PATH");
        try {
            // the registered cache, else the one in its file, else a new one
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                // Built with no delete listener, so evictions here go unreported, though the
                // evicted files are deleted.
                cacheMap = new AudioCacheMap(AudioCacheService.maxCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        // A failed read ends in ERROR before anything is written, so the file
                        // keeps its lines.
                        cacheMap.read(in);
                    }
                }
            }
            // Setting the path creates the item as most recent, which can evict the eldest. A
            // registered map changes in place too.
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            // The whole map is written back, replacing the file's contents.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.write(out);
            }
        }
        catch (IOException e) {
            broadcast("ERROR", request);
            return;
        }
        // Sent only once the write and close finish without an IOException.
        broadcast("SAVED", request);
    }
}
