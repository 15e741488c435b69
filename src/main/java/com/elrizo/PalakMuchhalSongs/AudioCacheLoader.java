package com.elrizo.PalakMuchhalSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME, one of the app's private files, off the main thread, registers
 * the loaded map with AudioCacheService under that name, and answers with AudioCacheLoader
 * broadcasts that carry the request's extras back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent("com.elrizo.PalakMuchhalSongs.AudioCacheLoader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FILENAME");
        // The short-circuit keeps a null or empty name away from getFileStreamPath. A missing file
        // answers FILE_NOT_FOUND, not ERROR.
        if (filename == null || filename.length() == 0 || !getFileStreamPath(filename).exists()) {
            broadcast("FILE_NOT_FOUND", request);
            return;
        }
        // There is no delete listener, so lines past maxCacheSize evict items unreported, though
        // their files are deleted.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.maxCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            cacheMap.read(in);
        }
        catch (IOException e) {
            broadcast("ERROR", request);
            return;
        }
        // Registered only after the whole file is read, so a failed read registers nothing.
        AudioCacheService.registerCache(filename, cacheMap);
        broadcast("LOADED", request);
    }
}
