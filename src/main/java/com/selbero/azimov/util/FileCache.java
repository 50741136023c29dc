/*
 * Caches downloaded files on disk, one file per URL, and lets concurrent requests for the same
 * uncached URL share one download. A request first checks the disk. On a miss, the URL and its
 * listeners go into mPending, and a FileDownloader that writes to a .tmp file is queued on
 * HttpQueue. When the download ends, onFinish renames the temp file into place, removes the URL
 * from mPending and calls every collected listener from the download thread.
 */
package com.selbero.azimov.util;

import android.graphics.Bitmap;

import com.selbero.azimov.interfaces.OnFileDownloadingListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.HttpQueue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Files downloaded from URLs, kept in Model.CACHE_FOLDER under the MD5 of their URL (plus the
 * URL's extension). getFile answers at once from the cache; otherwise it queues one download per
 * URL on the HttpQueue and tells every listener waiting for that URL when it ends.
 */
public class FileCache {

    /**
     * Told when a file is ready: newThread is false when the file was already cached (the call
     * comes from the caller's thread), true when it comes from the download thread; the file is
     * null if the download failed.
     */
    public interface Listener {
        void resourceLoaded(String uri, File file, boolean newThread);
    }

    /**
     * Like Listener, with the file decoded to a bitmap (null if it could not be had).
     */
    public interface ListenerBitmap {
        void resourceLoaded(String uri, Bitmap bitmap, boolean newThread);
    }

    private static FileCache sInstance;

    // Listeners waiting for each URL being downloaded; guarded by itself
    private final HashMap<String, ArrayList<Listener>> mPending = new HashMap<String, ArrayList<Listener>>();

    public static synchronized FileCache getInstance() {
        if (sInstance == null) {
            sInstance = new FileCache();
        }
        return sInstance;
    }

    private FileCache() {
    }

    /**
     * Where the file of a URL is (or will be) kept.
     */
    File cacheFile(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Only the last path segment, without its query, is inspected, and a dot counts as an
        // extension when at most four characters follow it: "/img/a.png?v=2" keeps ".png", while
        // "/x/a.backup" keeps none. The MD5 covers the whole URL, query included, so URLs that
        // differ only in their query get separate files.
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        return new File(Model.CACHE_FOLDER, MathUtil.md5(url) + extension);
    }

    public boolean fileExists(String url) {
        File file = cacheFile(url);
        // An empty file counts as absent, so it is downloaded again.
        return file.exists() && file.length() > 0;
    }

    /**
     * Stores the stream as the file of the URL; null if it could not be written.
     */
    public File addFileToCache(String url, InputStream input) {
        File file = cacheFile(url);
        // Writing under a temporary name and renaming means a partly written file never sits under
        // the final name, where fileExists would accept it.
        File temp = new File(file.getPath() + ".tmp");
        try {
            temp.getParentFile().mkdirs();
            FileUtil.writeInputToFile(input, temp);
            // The old file is deleted first because File.renameTo is not guaranteed to replace an
            // existing target. If the rename still fails, null is returned and the earlier cached
            // file is already gone.
            file.delete();
            if (!temp.renameTo(file)) {
                return null;
            }
        } catch (IOException e) {
            Logger.e("FileCache.addFileToCache(" + url + ")", e);
            temp.delete();
            return null;
        }
        return file;
    }

    public File getFile(String url, int priority, Listener listener) {
        return getFile(url, priority, listener, null);
    }

    /**
     * The cached file of the URL (the listener is then told at once, newThread false), or null
     * while it is downloaded at the given HttpQueue priority (the listener is told when that ends).
     */
    public File getFile(final String url, int priority, Listener listener, OnFileDownloadingListener progressListener) {
        if (fileExists(url)) {
            File file = cacheFile(url);
            if (listener != null) {
                listener.resourceLoaded(url, file, false);
            }
            return file;
        }

        synchronized (mPending) {
            ArrayList<Listener> waiting = mPending.get(url);
            // A download for this URL is already queued: the listener joins its list and is told
            // by that download's onFinish.
            if (waiting != null) {
                // already being downloaded
                if (listener != null) {
                    waiting.add(listener);
                }
                return null;
            }
            waiting = new ArrayList<Listener>();
            if (listener != null) {
                waiting.add(listener);
            }
            // The URL is registered even without a listener, so later callers join this download
            // instead of queueing another.
            mPending.put(url, waiting);
        }

        final File file = cacheFile(url);
        final File temp = new File(file.getPath() + ".tmp");
        temp.getParentFile().mkdirs();
        HttpQueue.addPriorityTask(priority, new FileDownloader(temp, url, progressListener) {
            @Override
            protected void onFinish(boolean success) {
                File result = null;
                // A download reported as successful but with no temp file, or a failed rename,
                // gives every listener a null file.
                if (success && temp.exists()) {
                    file.delete();
                    if (temp.renameTo(file)) {
                        result = file;
                    }
                }
                // Removes a partial or failed temp file; after a successful rename there is
                // nothing left to delete.
                temp.delete();
                ArrayList<Listener> waiting;
                synchronized (mPending) {
                    // Because the entry is removed under the lock before the listeners are called,
                    // a getFile after this point starts fresh: it finds the file on disk or, after
                    // a failure, queues a new download.
                    waiting = mPending.remove(url);
                }
                // Listeners run outside the lock, on the download thread, so they can call getFile
                // again without deadlock.
                for (Listener l : waiting) {
                    l.resourceLoaded(url, result, true);
                }
            }
        });
        return null;
    }
}
