/*
 * Caches decoded image drawables in memory by URL and raw image bytes on disk, and avoids starting
 * a second background load for a URL that is already loading. load checks pendingLoads first, so a
 * repeat request for the same URL joins the running task; next it checks the memory cache, and
 * only on a miss does it start an ImageLoadTask. put stores the finished drawable and clears the
 * pending entry, so later load calls hit the memory cache. init must run before saveBytes,
 * loadBytes or remove, since those resolve files under cacheDir.
 */
package com.talbevan.meet;

import android.view.View;

import com.talbevan.DrawableLruCache;
import com.talbevan.FileUtils;
import com.talbevan.RecyclableBitmapDrawable;
import com.talbevan.net.ImageLoadTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class DiskImageCache {
    /**
     * Keyed by URL and holding RecyclableBitmapDrawable values; the constructor fixes its size.
     */
    private final android.support.v4.util.LruCache memoryCache;

    /**
     * Set by init and set again after the disk cache is wiped; null until init runs.
     */
    private File cacheDir;

    /**
     * Running total of bytes written to disk; zero means the next save recounts it from the
     * directory.
     */
    private long cacheSize;

    /**
     * Maps a URL to the ImageLoadTask fetching it; an entry stays until put is called for that
     * URL.
     */
    private final Map pendingLoads = new HashMap();

    public DiskImageCache(int memoryCacheSize) {
        memoryCache = new DrawableLruCache(memoryCacheSize);
    }

    private static byte[] readFile(File file) {
        byte[] result = null;
        BufferedInputStream in = null;
        try {

            in = new BufferedInputStream(new FileInputStream(file));
            // The array is sized from the file length up front, and the loop fills it in chunks
            // because read may return fewer bytes than asked.
            result = new byte[(int)file.length()];
            int reallyRead = 0;
            int count;
            while (reallyRead < result.length) {
                count = in.read(result, reallyRead, result.length - reallyRead);
                // A count of -1 marks end of stream, which ends the loop even if the array is not
                // yet full.
                if (count != -1) {
                    reallyRead += count;
                } else break;
            }

        } catch (IOException e) {
            //do nothing
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        // Null only when the stream cannot be opened; a read error after allocation still returns
        // the array.
        return result;
    }

    private static File getCacheDirectory() {
        File dir = MeetApp.getInstance().getCacheDir();
        if (dir != null && dir.isDirectory()) {
            // An empty .nomedia file tells Android's media scanner to skip the directory, so
            // cached images stay out of galleries.
            File noMedia = new File(dir, ".nomedia");
            if (!noMedia.exists()) {
                try {
                    noMedia.createNewFile();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return dir;
    }

    private File fileFor(String url) {
        // The name is the URL's hashCode in hex, e.g. a hash of 255 gives "ff"; a negative hash
        // gives eight hex digits, since toHexString reads the int as unsigned.
        return new File(cacheDir, Integer.toHexString(url.hashCode()));
    }

    public final RecyclableBitmapDrawable getBitmap(String url) {
        // Memory only; this never reads the disk.
        return (RecyclableBitmapDrawable)memoryCache.get(url);
    }

    public final void init() {
        cacheDir = getCacheDirectory();
    }

    public final void load(String url, View view) {
        RecyclableBitmapDrawable drawable;

        ImageLoadTask task = (ImageLoadTask)pendingLoads.get(url);
        if (task != null) {
            task.addView(view);
            return;
        }

        drawable = (RecyclableBitmapDrawable)memoryCache.get(url);
        if (drawable != null) {
            AppNavigator.setDrawable(view, drawable);
            return;
        }

        // The task starts with this view; views for the same URL that arrive later are added
        // through addView above.
        task = new ImageLoadTask(view);
        pendingLoads.put(url, task);
        task.execute(new String[] {url});
    }

    public final void put(String url, RecyclableBitmapDrawable drawable) {
        // A null drawable is not cached but still clears the pending entry, so the next load for
        // that URL starts a fresh task.
        if (drawable != null) {
            memoryCache.put(url, drawable);
        }
        pendingLoads.remove(url);
    }

    public final synchronized void saveBytes(String url, byte[] bytes) {
        // The first save after start or after a wipe sums the sizes of the files already on disk.
        if (cacheSize == 0) {
            File[] files = cacheDir.listFiles();
            for (File file : files) {
                cacheSize += file.length();
            }
        }

        // Above 10 MB (10,485,760 bytes) the whole directory is deleted and fetched again, and the
        // count restarts at zero before this file is written.
        if (cacheSize > 10*1024*1024) { // 10 mb
            FileUtils.deleteDirectory(cacheDir);
            cacheDir = getCacheDirectory();
            cacheSize = 0;
        }

        File file = fileFor(url);
        BufferedOutputStream out = null;

        try {
            // This method and loadBytes are synchronized on this cache, so a read never overlaps a
            // write made through it.
            out = new BufferedOutputStream(new FileOutputStream(file));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // a part-written file is not kept
            file.delete();
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        // Counted once the write succeeded.
        cacheSize += bytes.length;
    }

    public final void clearMemory() {
        memoryCache.evictAll();
    }

    public final void remove(String url) {
        // Drops both the memory entry and the disk file for the URL.
        memoryCache.remove(url);
        File file = fileFor(url);
        file.delete();
    }
    
    public final synchronized byte[] loadBytes(String url) {
        File file = fileFor(url);
        byte[] data = null;
        // A missing or empty file gives null, which callers can treat as a miss.
        if (file.exists() && file.length() > 0) {
            data = readFile(file);
        }

        return data;
    }

}
