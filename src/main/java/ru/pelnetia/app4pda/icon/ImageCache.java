/*
 * Keeps images under one string key at two levels: a size-bounded in-memory LRU of drawables, and
 * a disk LRU whose entry name is the MD5 hex of that key. The disk cache is opened only by
 * initDiskCache, which should run off the main thread; until it finishes, getBitmapFromDiskCache
 * blocks on diskCacheLock, and the lock also guards every other disk operation. Writes go to
 * memory first and then, when the disk cache is open, to disk if the entry is absent. Mutable
 * bitmaps removed from memory go into a soft set that findReusableBitmap searches for decoder
 * reuse.
 */
package ru.pelnetia.app4pda.icon;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Processed images: a memory cache of drawables over a disk cache of PNG files. Bitmaps that
 * leave the memory cache are kept softly for the decoder to reuse.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    private final File diskCacheDir;
    /**
     * Disk limit in bytes, never below 1 MiB; applied both when the cache opens and in setMaxSize.
     */
    private long diskCacheSize;
    /**
     * Guards diskCache and diskCacheStarting, and is the monitor that waitForDiskCache waits on.
     */
    private final Object diskCacheLock = new Object();
    private DiskLruCache diskCache;
    /**
     * True from construction until initDiskCache ends, and again while clearCache deletes; disk
     * readers wait while it is true.
     */
    private boolean diskCacheStarting = true;
    private final LruCache<String, BitmapDrawable> memoryCache;
    /**
     * The set is synchronized per call, but iteration must hold its monitor, as findReusableBitmap
     * does.
     */
    private final Set<SoftReference<Bitmap>> reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

    public ImageCache(Context context, String uniqueName, long diskCacheSize) {
        this.diskCacheDir = getDiskCacheDir(context, uniqueName);
        // For example, 500000 becomes 1048576.
        this.diskCacheSize = Math.max(diskCacheSize, 1024 * 1024);
        // an eighth of the heap, in kilobytes
        int memorySize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        // Capacity and sizeOf are both in kilobytes, so the limit compares like with like.
        memoryCache = new LruCache<String, BitmapDrawable>(memorySize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                // Runs on eviction, on replacement by put and on evictAll alike, since the evicted
                // flag is not checked; only mutable bitmaps can receive decoded pixels.
                if (CompatUtils.hasHoneycomb() && oldValue.getBitmap().isMutable()) {
                    reusableBitmaps.add(new SoftReference<>(oldValue.getBitmap()));
                }
            }

            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                // A 48x48 ARGB_8888 bitmap has 192 row bytes, so 192 * 48 / 1024 = 9 KB; the floor
                // of 1 keeps tiny bitmaps from counting as zero.
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            }
        };
    }

    /**
     * Opens the disk cache. Runs off the main thread.
     */
    public void initDiskCache() {
        synchronized (diskCacheLock) {
            // Does nothing when already open, so repeated calls are harmless.
            if (diskCache == null || diskCache.isClosed()) {
                if (!diskCacheDir.exists()) {
                    diskCacheDir.mkdirs();
                }
                // With too little free space the cache stays null, and later disk reads and writes
                // become no-ops.
                if (getUsableSpace(diskCacheDir) > diskCacheSize) {
                    try {
                        diskCache = DiskLruCache.open(diskCacheDir, 1, 1, diskCacheSize);
                    } catch (IOException e) {
                        diskCache = null;
                        Log.e(TAG, "initDiskCache - " + e);
                    }
                }
            }
            // Cleared on every path, including a failed open, so waiting readers always wake.
            diskCacheStarting = false;
            diskCacheLock.notifyAll();
        }
    }

    /**
     * Must be called holding diskCacheLock; wait releases it so initDiskCache can enter, and
     * interrupts are ignored so the loop keeps waiting.
     */
    private void waitForDiskCache() {
        while (diskCacheStarting) {
            try {
                diskCacheLock.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public void addBitmapToCache(String key, BitmapDrawable value) {
        if (key == null || value == null) {
            return;
        }
        // The memory entry is made even when the disk cache is not open.
        memoryCache.put(key, value);
        String diskKey = toDiskKey(key);
        synchronized (diskCacheLock) {
            if (diskCache == null) {
                return;
            }
            try {
                // An existing entry is kept unchanged, so a key is written to disk at most once
                // until deleted.
                DiskLruCache.Snapshot snapshot = diskCache.get(diskKey);
                if (snapshot == null) {
                    // edit can return null when another edit of this entry is open, in which case
                    // nothing is written.
                    DiskLruCache.Editor editor = diskCache.edit(diskKey);
                    if (editor != null) {
                        OutputStream out = editor.newOutputStream(0);
                        try {
                            value.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                        } finally {
                            out.close();
                        }
                        // The stream is closed before commit so the written file is complete.
                        editor.commit();
                    }
                } else {
                    snapshot.close();
                }
            } catch (Exception e) {
                // Any failure only logs; the memory entry stays.
                Log.e(TAG, "addBitmapToCache - " + e);
            }
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return key != null ? memoryCache.get(key) : null;
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        if (key == null) {
            return null;
        }
        String diskKey = toDiskKey(key);
        synchronized (diskCacheLock) {
            // Blocks until initDiskCache has finished.
            waitForDiskCache();
            if (diskCache == null) {
                return null;
            }
            InputStream in = null;
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(diskKey);
                if (snapshot != null) {
                    in = snapshot.getInputStream(0);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if (CompatUtils.hasHoneycomb()) {
                        // Decoded bitmaps are made mutable so that, once cached and later evicted
                        // from memory, they can join reusableBitmaps.
                        options.inMutable = true;
                    }
                    return BitmapFactory.decodeStream(in, null, options);
                }
            } catch (IOException e) {
                Log.e(TAG, "getBitmapFromDiskCache - " + e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
        // Null when the entry is absent, the cache is not open, or reading fails.
        return null;
    }

    /**
     * A bitmap that left the memory cache and can take the decoded pixels, or null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Bitmap findReusableBitmap(BitmapFactory.Options options) {
        synchronized (reusableBitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap item = iterator.next().get();
                // Cleared references and immutable bitmaps are dropped as the scan passes them.
                if (item == null || !item.isMutable()) {
                    iterator.remove();
                } else if (canUseForInBitmap(item, options)) {
                    // The first match is removed so it is never handed to two decoders.
                    iterator.remove();
                    return item;
                }
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options options) {
        // Unknown source dimensions never match.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        // An inSampleSize of 0 is treated as 1.
        int sample = Math.max(options.inSampleSize, 1);
        int width = options.outWidth / sample;
        int height = options.outHeight / sample;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before KitKat the candidate must have exactly the decoded size and no sampling may
            // be used.
            return candidate.getWidth() == width && candidate.getHeight() == height && sample == 1;
        }
        int bytesPerPixel = candidate.getConfig() == Bitmap.Config.RGB_565 ? 2 : 4;
        // From KitKat only the byte count matters: 1000x800 with sample 2 decodes to 500x400,
        // needing 500 * 400 * 4 = 800000 bytes, so any candidate allocation of at least that fits.
        return (long) width * height * bytesPerPixel <= candidate.getAllocationByteCount();
    }

    public void clearCache() {
        // evictAll calls entryRemoved, so mutable bitmaps move into reusableBitmaps.
        memoryCache.evictAll();
        synchronized (diskCacheLock) {
            // Set before deleting so readers arriving after the lock is released wait for the
            // reopen instead of finding no cache.
            diskCacheStarting = true;
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    // delete removes the cached files; nulling the field lets initDiskCache open a
                    // new empty cache.
                    diskCache.delete();
                } catch (IOException e) {
                    Log.e(TAG, "clearCache - " + e);
                }
                diskCache = null;
            }
        }
        // Reopens on the calling thread, so clearCache does disk work there.
        initDiskCache();
    }

    public void flush() {
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    Log.e(TAG, "flush - " + e);
                }
            }
        }
    }

    public void close() {
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "close - " + e);
                }
                // After close, disk reads return null without waiting, since diskCacheStarting is
                // not set again; initDiskCache can reopen.
                diskCache = null;
            }
        }
    }

    public long getSize() {
        synchronized (diskCacheLock) {
            // Bytes currently stored on disk, or 0 when not open.
            return diskCache != null ? diskCache.size() : 0;
        }
    }

    public void setMaxSize(long size) {
        // Applies at once to an open cache and otherwise to the next open.
        diskCacheSize = Math.max(size, 1024 * 1024);
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                diskCache.setMaxSize(diskCacheSize);
            }
        }
    }

    /**
     * The app's cache directory on external storage when it is mounted, else the internal one.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalCacheDir can return null, handled by the fallback below.
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        // Each uniqueName gets its own subdirectory.
        return new File(cacheDir.getPath() + File.separator + uniqueName);
    }

    /**
     * A key DiskLruCache accepts: the MD5 of the text in hex. Null for null.
     */
    public static String toDiskKey(String key) {
        if (key == null) {
            return null;
        }
        try {
            // MD5 yields 16 bytes, so the key is 32 lowercase hex characters whatever the input
            // length.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking gives the unsigned value, so byte -1 becomes 255 and prints as "ff".
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Fallback to the decimal hash code, under which different keys can share one entry.
            return String.valueOf(key.hashCode());
        }
    }

    public static long getUsableSpace(File path) {
        // Bytes usable by this process on the partition; initDiskCache creates the directory
        // first.
        return path.getUsableSpace();
    }
}
