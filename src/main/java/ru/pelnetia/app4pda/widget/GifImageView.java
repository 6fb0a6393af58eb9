/*
 * Downloads image bytes on a background thread, then on the UI thread decodes them as a Movie when
 * it has a positive duration and size, and otherwise as a bitmap. setGifUrl resets the view and
 * records the requested url, and the posted callback compares against it so that only the latest
 * request is shown. While a movie is set, onMeasure sizes the view to the frame plus padding, and
 * onDraw picks the frame from elapsed uptime, draws it scaled to fit, and invalidates so the next
 * frame follows.
 */
package ru.pelnetia.app4pda.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ImageView that downloads an image (a captcha) and plays it when it is an animated GIF. Movie
 * needs a software layer, which the callers set. A still image is shown as a plain bitmap.
 */
public class GifImageView extends ImageView {
    private static final String tag = "GifImageView";
    /**
     * Non-null only while an animated image is shown; onMeasure and onDraw switch on it.
     */
    private Movie movie;
    /**
     * Uptime of the first drawn frame, where 0 means not started yet, so the next onDraw sets it.
     */
    private long movieStart;
    /**
     * Latest requested url, written and compared on the UI thread only.
     */
    private String gifUrl;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Clears the current image and loads the one at url in the background. A result that arrives
     * after another url was set is dropped.
     */
    public void setGifUrl(final String url) {
        gifUrl = url;
        // Cleared before loading so the previous image is not shown while the new one downloads.
        movie = null;
        setImageDrawable(null);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Each call starts its own thread, and an earlier thread still finishes, but the url check
        // drops its result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] data = download(url);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: url A is set, then url B, and A's bytes arrive last, so
                        // "A".equals("B") fails and A is not shown. Null data from a failed load
                        // shows nothing.
                        if (data != null && url.equals(gifUrl)) {
                            showImage(data);
                        }
                    }
                });
            }
        }).start();
    }

    private void showImage(byte[] data) {
        Movie decoded = Movie.decodeByteArray(data, 0, data.length);
        // A zero duration would make the modulo in onDraw divide by zero, so such data, and data
        // with no usable size, goes to BitmapFactory instead.
        if (decoded != null && decoded.duration() > 0 && decoded.width() > 0 && decoded.height() > 0) {
            movie = decoded;
            // Restarts timing so the new movie begins at its first frame.
            movieStart = 0;
            // The measured size depends on the movie, so layout must run again.
            requestLayout();
            invalidate();
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                setImageBitmap(bitmap);
            } else {
                Log.w(tag, "Not an image: " + gifUrl);
            }
        }
    }

    private static byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // With both timeouts at 15 s, a stalled server ends in an IOException and a null
            // result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(tag, "Load failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            // Example: a 120x40 movie with 8 px padding on each side asks for 136x56, which
            // resolveSize caps under an AT_MOST spec or replaces under an EXACTLY spec.
            setMeasuredDimension(resolveSize(movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // Example: with a 1000 ms duration and 2350 ms elapsed, the frame at 350 ms is drawn.
        // Taking the modulo before the cast keeps the value within int.
        movie.setTime((int) ((now - movieStart) % movie.duration()));
        // The frame is scaled down to fit the view, keeping its proportions, and centred.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: 100x50 content and a 200x40 movie give min(0.5, 1.25) = 0.5, and the cap at 1
        // never enlarges. The offsets become (100-100)/2 = 0 and (50-20)/2 = 15.
        float scale = Math.min(1f, Math.min((float) width / movie.width(), (float) height / movie.height()));
        canvas.save();
        canvas.translate(getPaddingLeft() + (width - movie.width() * scale) / 2,
                getPaddingTop() + (height - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Schedules another draw, so the animation keeps running as long as a movie is set.
        invalidate();
    }
}
