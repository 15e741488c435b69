package com.elrizo.PalakMuchhalSongs;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached songs by URI, least recently used first. Past maxSize items the eldest one is removed
 * and its file deleted. The methods are synchronized, since the saver and the updater write a map
 * from their own threads while the service changes it.
 */
public class AudioCacheMap {
    // shared empty map, never written to
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheDeleteListener {
        void onDeleted(String uri, String filePath, boolean deleted);
    }

    CacheDeleteListener deleteListener;
    AudioCacheController.CacheStatusListener statusListener;
    private final Map<String,CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: get and put make an entry the most recently used, but containsKey does
        // not. removeEldestEntry runs after each put.
        this.items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
                if (size() > maxSize) {
                    // The file is deleted while the caller holds this map's lock. deleted is true
                    // whenever the file no longer exists, even if it never did.
                    File file = new File(eldest.getValue().path);
                    file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), eldest.getValue().path, !file.exists());
                    }
                    return true;
                }
                return false;
            }
        };
    }

    // the item of uri, created when it is absent
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // A new item is the most recent, so this put can evict the eldest.
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Reading an item counts as use and moves it last. An absent URI gets a new unattached item,
     * and nothing is added.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheItemStatus status) {
        item(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    // other's items join this map, replacing those of the same URI
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // Locks this map, then other. putAll can evict and delete files, and both maps then
            // share the copied CacheItem objects.
            items.putAll(other.items);
        }
    }

    // a folder for the app on external storage
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.elrizo.PalakMuchhalSongs/files/audio_cache").getAbsolutePath();
    }

    // a path in the cache folder named after the URI's last segment, that no file holds yet
    public String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a leading dot in the base, so ".ogg" becomes ".ogg-1". "song.mp3" becomes
        // "song-1.mp3", then "song-2.mp3".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    // cache file format: one line per item, least recently used first: URI, path and cached flag, separated by tabs
    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
            writer.write(entry.getKey() + "\t" + entry.getValue().path + "\t" + entry.getValue().cached + "\n");
        }
        // Flushed but not closed, since the caller owns the stream.
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so such a line still has three. Lines
            // before a bad one stay in the map.
            String[] fields = line.split("\t", -1);
            if (fields.length != 3) {
                throw new IOException("Bad cache line: " + line);
            }
            CacheItem item = new CacheItem();
            item.path = fields[1];
            // Any text but "true", in any case, reads as false.
            item.cached = Boolean.parseBoolean(fields[2]);
            // Lines are put in file order, so the first line ends up eldest. Past maxSize the
            // earliest lines are evicted and their files deleted.
            items.put(fields[0], item);
        }
    }
}
