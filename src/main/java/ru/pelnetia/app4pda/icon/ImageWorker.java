/*
 * Fills image views for nodes: loadImage cancels the view's earlier load, shows a memory hit at
 * once, otherwise shows a placeholder and queues a LoadTask on a private two-thread executor. The
 * task waits while paused, reads the disk cache, falls back to the subclass's processBitmap,
 * stores the result and posts it to the main thread, where it is applied only if it is still the
 * view's current task. viewTasks ties each view to its newest task and is locked on itself.
 * Opening, flushing and closing the cache run on the same executor, so they queue behind loads;
 * before openCache no caching happens.
 */
package ru.pelnetia.app4pda.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pelnetia.app4pda.backup.PackageHelper;
import ru.pelnetia.app4pda.items.Node;

/**
 * Loads images for nodes into image views off the main thread, through a memory and disk cache
 * (ImageCache). Subclasses make the bitmap of a node in processBitmap.
 */
public abstract class ImageWorker {
    /**
     * At density 2.0 this is 96 pixels.
     */
    private static final int DEFAULT_IMAGE_SIZE_DP = 48;

    /**
     * The application context is kept so the worker does not hold an activity.
     */
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Core and maximum are equal with an unbounded queue, so at most two jobs run at once and the
     * rest wait in order.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "ImageWorker");
        }
    });
    /**
     * Weak keys let a discarded view drop its entry; each view maps to its latest task.
     */
    private final Map<ImageView, LoadTask> viewTasks = new WeakHashMap<>();
    private final Object pauseLock = new Object();
    /**
     * Guarded by pauseLock.
     */
    private boolean pauseWork = false;
    private ImageCache imageCache;
    /**
     * Guarded by this; true between openCache and shutdown.
     */
    private boolean cacheOpen = false;

    public interface ImageLoadCallback {
        void onImageLoaded(Drawable drawable);
    }

    public ImageWorker(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Sets up the image cache named cacheName with a disk cache of size bytes, and opens it and
     * the subclass caches in the background. Later calls only reopen caches closed by shutdown.
     */
    public void openCache(FragmentActivity activity, String cacheName, int size) {
        // Locked so concurrent callers neither create two caches nor queue initialize twice.
        synchronized (this) {
            if (imageCache == null) {
                // Created only once; later cacheName and size values are ignored.
                imageCache = new ImageCache(context, cacheName, size);
            }
            if (cacheOpen) {
                return;
            }
            cacheOpen = true;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor because opening the disk cache does disk work.
                initialize();
            }
        });
    }

    public void loadImage(Node node, ImageView imageView) {
        loadImage(node, imageView, null);
    }

    /**
     * Shows the node's image in the view, at once when it is in memory, else when it is loaded.
     * The callback gets the drawable, or null when there is none; the node's position, when
     * positive, is a drawable shown meanwhile and in place of a missing image.
     */
    public void loadImage(Node node, ImageView imageView, ImageLoadCallback callback) {
        if (node == null || imageView == null) {
            return;
        }
        final String key = cacheKey(node);
        // Done first so an older load cannot later overwrite this view.
        cancelWork(imageView);
        // A memory hit is served synchronously on the calling thread.
        BitmapDrawable cached = imageCache != null && key != null ? imageCache.getBitmapFromMemCache(key) : null;
        if (cached != null) {
            imageView.setImageDrawable(cached);
            if (callback != null) {
                callback.onImageLoaded(cached);
            }
            return;
        }
        if (node.getPosition() > 0) {
            imageView.setImageResource(node.getPosition());
        } else {
            // Cleared so a reused view does not keep its previous image.
            imageView.setImageDrawable(null);
        }
        if (key == null) {
            // With no key there is nothing to load, so the callback gets null at once.
            if (callback != null) {
                callback.onImageLoaded(null);
            }
            return;
        }
        // The size is measured now, on the calling thread.
        LoadTask task = new LoadTask(node, key, imageView, imageSizeOf(imageView), callback);
        synchronized (viewTasks) {
            // Registered before execution so the finished task can find itself as this view's
            // current task.
            viewTasks.put(imageView, task);
        }
        executor.execute(task);
    }

    /**
     * The installed package's icon, kept in the memory cache; null when it has none.
     */
    public BitmapDrawable getIcon(String packageName) {
        // Node keys begin with a level number, so the "package/" prefix cannot collide with them.
        String key = "package/" + packageName;
        BitmapDrawable cached = imageCache != null ? imageCache.getBitmapFromMemCache(key) : null;
        if (cached != null) {
            return cached;
        }
        // Loaded at the screen density; only the memory cache is checked first, never the disk.
        Drawable drawable = PackageHelper.getInstance(context).getDrawable(packageName, context.getResources().getDisplayMetrics().densityDpi);
        if (drawable == null) {
            return null;
        }
        BitmapDrawable icon = toBitmapDrawable(drawable);
        if (imageCache != null) {
            // Also written to disk as PNG when the disk cache is open.
            imageCache.addBitmapToCache(key, icon);
        }
        return icon;
    }

    private BitmapDrawable toBitmapDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return (BitmapDrawable) drawable;
        }
        // Drawables without an intrinsic size report -1, which becomes 1 pixel.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static String cacheKey(Node node) {
        // The title is preferred over the value.
        Object id = node.getTitle() != null ? node.getTitle() : node.getValue();
        // && binds tighter than ||, so an invalid node below level 6 gets no key while one at
        // level 6 or above still does: invalid level 7 with title "x" gives "7/x", invalid level 3
        // gives null.
        if (id == null || !node.isValid() && node.getLevel() < 6) {
            return null;
        }
        return node.getLevel() + "/" + id;
    }

    private int imageSizeOf(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative and so skipped, leaving the larger fixed
        // dimension, then the measured width, then the default.
        if (params != null && Math.max(params.width, params.height) > 0) {
            return Math.max(params.width, params.height);
        }
        if (imageView.getWidth() > 0) {
            return imageView.getWidth();
        }
        return Math.round(DEFAULT_IMAGE_SIZE_DP * context.getResources().getDisplayMetrics().density);
    }

    private void cancelWork(ImageView imageView) {
        synchronized (viewTasks) {
            LoadTask task = viewTasks.remove(imageView);
            if (task != null) {
                // The flag stops a running task at its next check; remove drops it if still
                // queued.
                task.cancelled = true;
                executor.remove(task);
            }
        }
    }

    /**
     * While paused, loads wait before they start (for example while a list flings).
     */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                // Only resuming wakes waiting tasks; each rechecks the flag.
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Drops every load that has not finished.
     */
    public void cancelPending() {
        synchronized (viewTasks) {
            for (LoadTask task : viewTasks.values()) {
                // Tasks already running still finish, but their posted result is discarded.
                task.cancelled = true;
            }
            viewTasks.clear();
        }
        for (Runnable queued : executor.getQueue()) {
            if (queued instanceof LoadTask) {
                // Only loads are removed; queued cache open, flush and close jobs stay.
                executor.remove(queued);
            }
        }
    }

    /**
     * Writes pending cache changes to disk in the background.
     */
    public void flushPending() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                flushCache();
            }
        });
    }

    /**
     * Closes the caches in the background; openCache(activity, ...) opens them again.
     */
    public void shutdown() {
        synchronized (this) {
            // Lets the next openCache queue initialize again.
            cacheOpen = false;
        }
        // Unpausing lets waiting loads finish so the close job is not stuck behind them.
        setPauseWork(false);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeCache();
            }
        });
    }

    /**
     * Bytes, raised by ImageCache to at least 1 MiB.
     */
    public void setMaxCacheSize(int size) {
        if (imageCache != null) {
            imageCache.setMaxSize(size);
        }
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * Runs on the executor from openCache; an override that skips this leaves diskCacheStarting
     * set, so disk reads would wait indefinitely.
     */
    protected void initialize() {
        if (imageCache != null) {
            imageCache.initDiskCache();
        }
    }

    protected abstract Bitmap processBitmap(Node node, int imageSize);

    /**
     * Runs on the calling thread and reopens the disk cache there.
     */
    public void clearCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    protected void flushCache() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    protected void closeCache() {
        if (imageCache != null) {
            imageCache.close();
        }
    }

    public long getCacheSize() {
        return imageCache != null ? imageCache.getSize() : 0;
    }

    private class LoadTask implements Runnable {
        private final Node node;
        private final String key;
        private final ImageView imageView;
        private final int imageSize;
        private final ImageLoadCallback callback;
        /**
         * Set under the viewTasks lock on other threads and read here without it, hence volatile.
         */
        volatile boolean cancelled;

        LoadTask(Node node, String key, ImageView imageView, int imageSize, ImageLoadCallback callback) {
            this.node = node;
            this.key = key;
            this.imageView = imageView;
            this.imageSize = imageSize;
            this.callback = callback;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            synchronized (pauseLock) {
                // Both flags are rechecked after each wake-up, and interrupts are ignored.
                while (pauseWork && !cancelled) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            if (cancelled) {
                return;
            }
            BitmapDrawable drawable = null;
            try {
                // Blocks until the disk cache has finished opening.
                Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromDiskCache(key) : null;
                // Cancellation is checked again before the costly processBitmap.
                if (bitmap == null && !cancelled) {
                    bitmap = processBitmap(node, imageSize);
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(context.getResources(), bitmap);
                        if (imageCache != null) {
                            // Stored so later loads of this key hit memory or disk.
                            imageCache.addBitmapToCache(key, drawable);
                        }
                    }
                } else if (bitmap != null) {
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                    // A disk hit is put back into memory; the disk write is skipped because the
                    // entry exists.
                    imageCache.addBitmapToCache(key, drawable);
                }
            } catch (Exception e) {
                // Any failure leaves the result null, which is still delivered.
                e.printStackTrace();
            }
            final BitmapDrawable result = drawable;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (viewTasks) {
                        // A result from a cancelled or superseded task is dropped, and its
                        // callback is not called.
                        if (cancelled || viewTasks.get(imageView) != LoadTask.this) {
                            return;
                        }
                        viewTasks.remove(imageView);
                    }
                    if (result != null) {
                        // A null result leaves the placeholder in place.
                        imageView.setImageDrawable(result);
                    }
                    if (callback != null) {
                        callback.onImageLoaded(result);
                    }
                }
            });
        }
    }
}
