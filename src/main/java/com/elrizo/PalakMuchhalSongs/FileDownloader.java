/*
 * Each request runs on the IntentService's worker thread. It opens an HTTP connection to FROM_URI,
 * sending ACCEPT_HEADER as Accept when one is given. A non-2xx status, or a Content-Type that
 * isAcceptable rejects, ends in an ERROR broadcast whose ERROR_MESSAGE says why. An accepted
 * answer is announced with DOWNLOADING and streamed into TO_PATH, with throttled PROGRESS
 * broadcasts of byte counts. The transfer ends as DOWNLOADED at end of stream, as CANCELLED once
 * onDestroy sets the volatile cancelled flag shared with the worker thread, or as ERROR on any
 * IOException.
 */
package com.elrizo.PalakMuchhalSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH off the main thread, one request after the other, and answers
 * with FileDownloader broadcasts that carry the request's extras back. No partial file is left.
 */
public class FileDownloader extends IntentService {
    // set when the service is destroyed, so the running transfer stops
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent("com.elrizo.PalakMuchhalSongs.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Content-Type must match the accepted type, such as "audio/*", and be none of the unacceptable ones
    private static boolean isAcceptable(String contentType, String acceptHeader, ArrayList<String> unacceptableMimeTypes) {
        String type = (contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "");
        if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
            return false;
        }
        if (acceptHeader == null || acceptHeader.length() == 0 || acceptHeader.equals("*/*") || acceptHeader.equals(type)) {
            return true;
        }
        return (acceptHeader.endsWith("/*") && type.startsWith(acceptHeader.substring(0, acceptHeader.length() - 1)));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fromUri = request.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.FROM_URI");
        String toPath = request.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.TO_PATH");
        String acceptHeader = request.getStringExtra("com.elrizo.PalakMuchhalSongs.extra.ACCEPT_HEADER");
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            // A malformed FROM_URI or a failed connection throws IOException, which the catch
            // below reports as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                // The message goes onto request itself, so putExtras in broadcast carries it along
                // with the original extras.
                request.putExtra("com.elrizo.PalakMuchhalSongs.extra.ERROR_MESSAGE", "HTTP " + responseCode + " " + connection.getResponseMessage());
                broadcast("ERROR", request);
                return;
            }
            String contentType = connection.getContentType();
            if (!isAcceptable(contentType, acceptHeader, request.getStringArrayListExtra("com.elrizo.PalakMuchhalSongs.extra.UNACCEPTABLE_MIME_TYPES"))) {
                request.putExtra("com.elrizo.PalakMuchhalSongs.extra.ERROR_MESSAGE", "Unacceptable Content-Type: " + contentType);
                broadcast("ERROR", request);
                return;
            }
            broadcast("DOWNLOADING", request);
            // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // at most two progress broadcasts a second
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk is always reported. The
                    // last bytes may never be, so DOWNLOADED, not PROGRESS, marks the end.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        // This is a copy, so the progress extras never reach the DOWNLOADED
                        // broadcast, which is built from request.
                        Intent progress = new Intent(request);
                        progress.putExtra("com.elrizo.PalakMuchhalSongs.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.elrizo.PalakMuchhalSongs.extra.TOTAL_BYTES", totalBytes);
                        broadcast("PROGRESS", progress);
                    }
                }
                // This is read after the loop, so a cancel that arrives after the last read still
                // counts as cancelled.
                complete = !cancelled;
            }
            if (complete) {
                broadcast("DOWNLOADED", request);
            }
            else {
                // This runs after try-with-resources has closed the output stream.
                file.delete();
                broadcast("CANCELLED", request);
            }
        }
        catch (IOException e) {
            file.delete();
            request.putExtra("com.elrizo.PalakMuchhalSongs.extra.ERROR_MESSAGE", e.toString());
            broadcast("ERROR", request);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while the copy loop runs on the worker thread;
        // volatile makes this write visible to the loop.
        cancelled = true;
        super.onDestroy();
    }
}
