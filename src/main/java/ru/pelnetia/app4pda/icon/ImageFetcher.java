/*
 * Turns tree nodes into bitmaps, picking the source by the node's level. Level 1 renders a named
 * resource drawable, level 2 loads an installed package's icon, levels 4 and 5 download and decode
 * an icon directly, and levels 3 and 6 go through a DiskLruCache filled over HTTP by
 * downloadToStream. File-backed decoding samples the image down by powers of two and may reuse a
 * bitmap offered by ImageCache. The disk cache is opened in initialize(), and readers block on
 * cacheLock until that has finished. Levels 1 and 2 also report non-null results to the registered
 * BitmapListener.
 */
package ru.pelnetia.app4pda.icon;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.backup.NetworkUtils;
import ru.pelnetia.app4pda.backup.PackageHelper;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.items.ExtendedNode;
import ru.pelnetia.app4pda.items.Node;
import ru.pelnetia.app4pda.items.PackageItem;

public class ImageFetcher extends ImageWorker {
    private static final String DISK_CACHE_DIR = "http";
    /**
     * Stays true until initDiskCache finishes, whether or not that succeeds; loadFromDiskCache
     * waits on cacheLock while it is true, and clearCache sets it again before reopening.
     */
    private boolean cacheLoading = true;
    /**
     * Monitor guarding diskCache and cacheLoading, also used for wait/notifyAll between
     * initDiskCache and loadFromDiskCache.
     */
    private final Object cacheLock = new Object();
    /**
     * Weak references, so a cleared helper is fetched again on next use (see getSettings).
     */
    private WeakReference<HttpHelper> httpHelperRef;
    private WeakReference<PrefHelper> settingsRef;
    private PackageHelper packageHelper;
    private File cacheDir;
    /**
     * Filled by getInstance on first call; the public constructor can still create further
     * instances.
     */
    private static ImageFetcher instance;

    private DiskLruCache diskCache;

    /**
     * Target bounds for level-6 decoding only, set through setImageSize; level 3 uses the per-call
     * imageSize instead.
     */
    protected int reqWidth;
    protected int reqHeight;

    private Context context;

    public ImageFetcher(Context context) {
        super(context);
        init(context);
        this.context = context;
    }

    /**
     * Example: a 1000x800 image with a 100x100 request gives halves 500x400; the loop doubles
     * 1→2→4 and stops when 400/4 = 100 is no longer above 100, returning 4 (decoded about
     * 250x200). If both requested sizes are 0 or the image already fits, the result is 1.
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth,
                                            final int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if ((height > reqHeight && reqHeight > 0) || (width > reqWidth && reqWidth > 0)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * imageSize 0 keeps the bitmap as is; only wider bitmaps are shrunk, and always to a square
     * imageSize x imageSize, so the aspect ratio is not preserved.
     */
    private Bitmap scaleBitmap(final Bitmap src, int imageSize) {
        if (src == null)
            return null;
        if (imageSize == 0)
            imageSize = src.getWidth();
        if (src.getWidth() > imageSize && imageSize > 0)
            return Bitmap.createScaledBitmap(src, imageSize, imageSize, false);
        return src;
    }

    /**
     * A size of 0 means the drawable's intrinsic width, and any size is capped at 1024. The
     * drawable's own bitmap is returned only when it is a BitmapDrawable of exactly that width;
     * otherwise the drawable is drawn into a new square ARGB_8888 bitmap.
     */
    private Bitmap drawableToBitmap (final Drawable drawable, int imageSize) {
        if (drawable == null) {
            return null;
        }

        if (imageSize == 0)
            imageSize = drawable.getIntrinsicWidth();

        if (imageSize > 1024)
            imageSize = 1024;

        if (drawable.getIntrinsicWidth() == imageSize && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Two passes over the same descriptor: the first reads only the dimensions into options, the
     * second decodes with the computed inSampleSize. Any decode exception yields null.
     */
    public static Bitmap decodeSampledFileDescriptor(final FileDescriptor fd, final int reqWidth, final int reqHeight, final ImageCache cache) {
        Bitmap bitmap = null;
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        if (CompatUtils.hasHoneycomb()) {
            setInBitmap(options, cache);
        }
        try {
            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
        } catch (Exception ignored) {}

        return bitmap;
    }

    /**
     * Same as decodeSampledFileDescriptor but at full size, with a null result on any exception.
     */
    public static Bitmap decodeFileDescriptor(final FileDescriptor fd, final ImageCache cache) {
        // Decode the bitmap at full size
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        if (CompatUtils.hasHoneycomb()) {
            setInBitmap(options, cache);
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
        } catch (Exception ignored) {}
        return bitmap;
    }

    public static ImageFetcher getInstance(Context context) {
        if (instance == null)
            instance = new ImageFetcher(context);
        return instance;
    }

    public interface BitmapListener {
        void onBitmapReady(Bitmap drawable, ExtendedNode sender);
    }
    private BitmapListener listener;

    /**
     * Only non-null bitmaps for ExtendedNode senders reach the listener; processBitmap calls this
     * just for levels 1 and 2.
     */
    private void notifyListener(Bitmap image, Node sender) {
        if (image != null && listener != null && sender instanceof ExtendedNode) {
            listener.onBitmapReady(image, (ExtendedNode) sender);
        }
    }

    /**
     * Makes the decoded bitmap mutable and lets the decoder reuse a bitmap from the cache.
     *
     * @param options - BitmapFactory.Options with out* options populated
     * @param cache - cache to take a reusable bitmap from, may be null
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void setInBitmap(BitmapFactory.Options options, final ImageCache cache) {
        // A bitmap must be mutable to be reused later as inBitmap, so every decode that goes
        // through here produces mutable bitmaps.
        options.inMutable = true;

        if (cache != null) {
            // Try to find a bitmap to use for inBitmap
            Bitmap inBitmap = cache.findReusableBitmap(options);
            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }
        }
    }

    /**
     * Returns null without connecting when offline or when image loading is disabled in settings;
     * an IOException is logged and also gives null. The stream is decoded at full size, with no
     * sampling.
     */
    private Bitmap downloadBitmap(String url)
    {
        if (!NetworkUtils.isConnected(context)) {
            return null;
        }

        if (getSettings().isImageLoadingDisabled()) {
            return null;
        }

        HttpURLConnection urlConnection = null;
        Bitmap item = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            final InputStream icoStream = urlConnection.getInputStream();

            item = BitmapFactory.decodeStream(icoStream);
        } catch (IOException e) {
            Log.e("ImageFetcher", "Error in downloadIcon - " + e);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return item;
    }

    private Bitmap loadResourceIcon(Node node, int imageSize) {
        if (node.getValue() instanceof String) {
            // load from resources
            final String resourceName = (String) node.getValue();
            // Maps the size to a density in 48px steps: 96 gives round(2)·160 = 320, 72 gives
            // round(1.5)·160 = 320, and anything below 24 gives 0.
            int densityDpi = Math.round(imageSize / 48f) * 160;
            final Drawable drawable = packageHelper.getDrawable(resourceName, densityDpi);
            if (drawable != null) {
                return drawableToBitmap(drawable, imageSize);
            }
        }
        return null;
    }

    /**
     * Resolves the disk cache directory and helpers only; the DiskLruCache itself is not opened
     * until initialize().
     */
    private void init(Context context) {
        this.context = context;
        checkConnection(context);
        cacheDir = ImageCache.getDiskCacheDir(context, DISK_CACHE_DIR);
        packageHelper = PackageHelper.getInstance(context);
        httpHelperRef = new WeakReference<HttpHelper>(HttpHelper.getInstance(context));
    }

    private Bitmap loadPackageIcon(Node node, int imageSize) {
        if (node.getValue() instanceof PackageInfo) {
            final PackageInfo packageInfo = (PackageInfo) node.getValue();
            int densityDpi = Math.round(imageSize / 48f) * 160;
            final Bitmap bitmap = packageHelper.getIcon(packageInfo, densityDpi);
            return scaleBitmap(bitmap, imageSize);
        }
        return null;
    }

    /**
     * Connects and, on a 301 or 302, disconnects and recurses on the Location header, so the
     * caller receives the connection of the final hop.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection transport = null;
        if (url.startsWith("https://"))
            transport = (HttpsURLConnection)(new URL(url)).openConnection();
        else
            transport = (HttpURLConnection)(new URL(url)).openConnection();

        transport.connect();
        if (transport.getResponseCode()==HttpURLConnection.HTTP_MOVED_PERM
                || transport.getResponseCode()==HttpURLConnection.HTTP_MOVED_TEMP) {
            // follow the redirect recursively
            url = transport.getHeaderField("Location");
            transport.disconnect();
            return openConnection(url);
        }
        return transport;
    }

    /**
     * Only logs when there is no active network; it never blocks construction.
     */
    private void checkConnection(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connInfo = connManager.getActiveNetworkInfo();

        if (connInfo == null || !connInfo.isConnectedOrConnecting()) {
            Log.e("ImageFetcher", "checkConnection - no connection found");
        }
    }

    private Bitmap loadRemoteIcon(Node node, int imageSize) {
        Bitmap bitmap = null;
        if (node.getValue() instanceof String) {
            // download from remote host
            final String icoName = (String) node.getValue();
            // The server base comes from the "icon_server_url" setting with "{n}" replaced by the
            // master server id, followed by "icons/<name>.png"; a failed download passes null to
            // scaleBitmap, which returns null.
            bitmap = downloadBitmap(getSettings().getString("icon_server_url", "https://srv{n}.iconserver.example/app4pda.v3/").replace("{n}", String.valueOf(getSettings().getMasterServerId())) + "icons/" + icoName + ".png");
        }
        return scaleBitmap(bitmap, imageSize);
    }

    /**
     * The cache key comes from the node title, while the node value is the download URL. On a miss
     * the entry is downloaded into an editor, committed or aborted, then read again. All of this
     * runs under cacheLock, so misses download one at a time. The input stream stays open past the
     * lock so its descriptor can be decoded, and it is closed at the end.
     */
    private Bitmap loadFromDiskCache(Node node, int imageSize) {
        Bitmap bitmap = null;
        if (!(node.getValue() instanceof String))
            return null;

        final String key = ImageCache.toDiskKey(node.getTitle());
        if (key == null)
            return null;

        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        DiskLruCache.Snapshot snapshot;
        synchronized (cacheLock) {
            // Wait for diskCache to initialize
            while (cacheLoading) {
                try {
                    cacheLock.wait();
                } catch (InterruptedException ignored) {}
            }

            if (diskCache != null) {
                try {
                    snapshot = diskCache.get(key);
                    if (snapshot == null) {
                        final DiskLruCache.Editor editor = diskCache.edit(key);
                        if (editor != null) {
                            if (downloadToStream(node, editor.newOutputStream(0)))
                                editor.commit();
                            else
                                editor.abort();
                        }
                        snapshot = diskCache.get(key);
                    }
                    if (snapshot != null) {
                        fileInputStream = (FileInputStream) snapshot.getInputStream(0);
                        fileDescriptor = fileInputStream.getFD();
                    }
                } catch (IOException e) {
                    Log.e("ImageFetcher", "processBitmapFromUrl - " + e);
                } catch (IllegalStateException e) {
                    Log.e("ImageFetcher", "processBitmapFromUrl - " + e);
                } finally {
                    // The stream is closed here only when no descriptor was obtained; otherwise it
                    // must stay open until decoding below is done.
                    if (fileDescriptor == null && fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException ignored) {}
                    }
                }
            }
        }

        if (fileDescriptor != null) {
            int reqWidth = 0;
            int reqHeight = 0;
            // Level 3 samples to imageSize, level 6 to the setImageSize bounds; any other level
            // leaves both at 0, which means no sampling.
            switch (node.getLevel()) {
                case 3:
                    reqWidth = reqHeight = imageSize;
                    break;
                case 6:
                    reqHeight = this.reqHeight;
                    reqWidth = this.reqWidth;
                    break;
            }

            bitmap = decodeSampledFileDescriptor(fileDescriptor, reqWidth, reqHeight, getImageCache());
            bitmap = scaleBitmap(bitmap, imageSize);
        }

        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException ignored) {}
        }

        return bitmap;
    }

    /**
     * The cache is opened with a 10 MB limit only if more than 10 MB is usable; otherwise
     * diskCache stays null and level 3/6 loads return null. cacheLoading is cleared and waiters
     * are notified in every case, so they never wait forever on a failed open.
     */
    private void initDiskCache() {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        synchronized (cacheLock) {
            // 10 MB
            if (ImageCache.getUsableSpace(cacheDir) > 10485760L) {
                try {
                    diskCache = DiskLruCache.open(cacheDir, 1, 1, 10485760L);
                } catch (IOException e) {
                    diskCache = null;
                }
            }
            cacheLoading = false;
            cacheLock.notifyAll();
        }
    }

    /**
     * Levels outside 1–6 fall through and return null. Level 6 passes imageSize 0, so scaleBitmap
     * leaves the decoded bitmap at its sampled size.
     */
    @Override
    protected Bitmap processBitmap(Node node, int imageSize) {
        Bitmap bitmap = null;
        switch (node.getLevel()) {
            case 1:
                bitmap = loadResourceIcon(node, imageSize);
                notifyListener(bitmap, node);
                break;
            case 2:
                bitmap = loadPackageIcon(node, imageSize);
                notifyListener(bitmap, node);
                break;
            case 3:
                bitmap = loadFromDiskCache(node, imageSize);
                break;
            case 4:
                bitmap = loadRemoteIcon(node, imageSize);
                break;
            case 5:
                bitmap = loadRemoteIcon(node, imageSize);
                break;
            case 6:
                bitmap = loadFromDiskCache(node, 0);
                break;
        }
        return bitmap;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Runs after the superclass setup, and is what releases threads waiting in
        // loadFromDiskCache.
        initDiskCache();
    }

    /**
     * Sets the target image width and height for decoding.
     *
     * @param w width and height
     */
    public void setImageSize(int w) {
        // Uses the same value for width and height.
        setImageSize(w, w);
    }

    /**
     * Sets the target image size for decoding.
     *
     * @param w width
     * @param h height
     */
    public void setImageSize(int w, int h) {
        reqWidth = w;
        reqHeight = h;
    }

    @Override
    public void openCache(FragmentActivity activity, String cacheName, int cacheSize) {
        // Takes the 10485760 bytes that the disk cache is opened with away from the requested
        // size, so passing 15 MB gives the superclass 5 MB.
        super.openCache(activity, cacheName, cacheSize - 10485760);
    }

    public void setListener(BitmapListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the response byte by byte through 8 KB buffers and returns true only after the whole
     * body is read. Buffered bytes still sitting in out are flushed by the close in finally, which
     * runs before the caller commits. A FileNotFoundException for a level-3 PackageItem also sends
     * a setAppInfo.php request with app_url set to the item's count and an empty icon_url.
     */
    public boolean downloadToStream(Node node, OutputStream fileStream) {
        if (getSettings().isImageLoadingDisabled()) {
            return false;
        }

        if (!(node.getValue() instanceof String))
            return false;
        String url = (String) node.getValue();

        disableKeepAlive();

        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            urlConnection = openConnection(url);
            in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
            out = new BufferedOutputStream(fileStream, 8*1024);
            int b;
            while((b = in.read())!=-1)
                out.write(b);

            return true;
        } catch (FileNotFoundException e) {
            if (node.getLevel() == 3 && node instanceof PackageItem) {
                final HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(context);
                request.setScriptName("setAppInfo.php");
                final PackageItem packageItem = (PackageItem) node;
                request.addParam("app_url", packageItem.getCount());
                request.addParam("icon_url", "");
                if (httpHelperRef.get() != null) {
                    httpHelperRef.get().requestJson(request, null);
                }
            }
            return false;
        } catch (IOException e) {
            Log.w("ImageFetcher", "Error in downloadBitmap - " + e + " (" + url + ")");
            return false;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException ignored) { }
        }
    }

    public static void disableKeepAlive() {
        // Has an effect only on Android versions before Froyo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Re-fetches PrefHelper whenever the weak reference is missing or cleared, then keeps a new
     * weak reference to it.
     */
    private PrefHelper getSettings() {
        PrefHelper settings = null;
        if (settingsRef == null || settingsRef.get() == null) {
            settings = PrefHelper.getInstance(context);
            settingsRef = new WeakReference<PrefHelper>(settings);
        } else {
            settings = settingsRef.get();
        }
        return settings;
    }

    @Override
    public void clearCache() {
        super.clearCache();
        // Only an open cache is deleted and reopened. initDiskCache takes cacheLock again, which
        // works because Java monitors are reentrant, and setting cacheLoading first makes
        // concurrent readers wait for the reopen.
        synchronized (cacheLock) {
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    diskCache.delete();
                } catch (IOException e) {
                    Log.e("ImageFetcher", "clearCacheInternal - " + e);
                }
                diskCache = null;
                cacheLoading = true;
                initDiskCache();
            }
        }
    }

    @Override
    protected void flushCache() {
        super.flushCache();
        synchronized (cacheLock) {
            // Writes the journal of the disk cache; a failure is only logged.
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    Log.e("ImageFetcher", "flush - " + e);
                }
            }
        }
    }

    @Override
    protected void closeCache() {
        super.closeCache();
        synchronized (cacheLock) {
            if (diskCache != null) {
                try {
                    // diskCache is set to null only after a successful close; if close throws, the
                    // field keeps the old instance.
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        diskCache = null;
                    }
                } catch (IOException e) {
                    Log.e("ImageFetcher", "closeCacheInternal - " + e);
                }
            }
        }
    }

    @Override
    public long getCacheSize() {
        long totalSize = super.getCacheSize();

        // Read once into a local so the null check and size() use the same instance; the total is
        // the superclass size plus the disk bytes.
        final DiskLruCache cache = diskCache;
        if (cache != null)
            totalSize += cache.size();

        return totalSize;
    }

}
