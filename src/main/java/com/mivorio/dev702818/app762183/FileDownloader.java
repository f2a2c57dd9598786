/*
 * Queues each download request on a single worker thread, so files are fetched one after another,
 * and stops the service for that request's start id when it ends. A cancel request only records
 * the uri in a shared set, which the copy loop polls between reads. Each download writes to a
 * ".part" file beside the target and renames it to the target only after the whole body is copied;
 * a cancelled or failed copy deletes the part file. Every outcome is broadcast with the request's
 * uri, path and autoplay flag.
 */
package com.mivorio.dev702818.app762183;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and reports DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR by broadcast. The CANCEL action is handled at once, so it
 * reaches the download that is running.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.mivorio.dev702818.app762183.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Synchronized because the main thread adds cancel marks while the worker thread removes them.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null) {
            if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
                // A mark for a uri that is still queued is wiped when its download starts, so a
                // cancel only stops a copy already under way.
                cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
            } else {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(intent);
                        // stopSelf(startId) stops the service only if no later start has arrived,
                        // so queued requests keep it alive.
                        stopSelf(startId);
                    }
                });
            }
        }
        // After being killed the service is not restarted; the null check covers any null intent
        // that still arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // Clears any stale cancel mark left by an earlier request for the same uri.
        cancelled.remove(uri);
        File target = new File(toPath);
        // An existing target counts as downloaded unless the request sets OVERWRITE.
        if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            reply("DOWNLOADED", request, null);
            return;
        }
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    reply("ERROR", request, getString(R.string.download_error_http, uri, code));
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, lowercased: "Text/HTML; charset=UTF-8" becomes
                // "text/html". The refused list must therefore hold lowercase types.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    reply("ERROR", request, getString(R.string.download_error_type, uri, type));
                    return;
                }
                reply("DOWNLOADING", request, null);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked once per buffer, so a cancel takes effect only after the current
                        // read returns.
                        if (cancelled.remove(uri)) {
                            out.close();
                            part.delete();
                            reply("CANCELLED", request, null);
                            return;
                        }
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            // A failed rename takes the IOException path, so the part file is deleted and ERROR is
            // broadcast.
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + toPath);
            }
            reply("DOWNLOADED", request, null);
        } catch (IOException e) {
            part.delete();
            reply("ERROR", request, getString(R.string.download_error, uri));
        }
    }

    private void reply(String broadcast, Intent request, String errorMessage) {
        // The action is PREFIX plus "FileDownloader.broadcast." plus the outcome, such as "ERROR".
        // setPackage limits delivery to this app.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + broadcast)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName())
                .putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI))
                .putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH))
                .putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        if (errorMessage != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
