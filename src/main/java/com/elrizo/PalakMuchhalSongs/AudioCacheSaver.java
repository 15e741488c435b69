package com.elrizo.PalakMuchhalSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to that file, one of the app's private files, off the
 * main thread, as a foreground service, and answers with AudioCacheSaver broadcasts that carry the
 * request's extras back.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Distinct from the updater's 3, so both notifications can show at once.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent("com.elrizo.PalakMuchhalSongs.AudioCacheSaver.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Foreground is entered on every start, before the intent is queued for the worker thread.
     */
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
        String filename = request.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // A name with no registered cache gives ERROR and leaves the file untouched.
        if (cacheMap == null) {
            broadcast("ERROR", request);
            return;
        }
        // MODE_PRIVATE replaces the file's contents. Writing holds the map's lock, so the
        // service's changes wait for it.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cacheMap.write(out);
        }
        catch (IOException e) {
            broadcast("ERROR", request);
            return;
        }
        broadcast("SAVED", request);
    }
}
