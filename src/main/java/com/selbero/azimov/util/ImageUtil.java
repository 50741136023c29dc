/*
 * Gets images through the FileCache and turns them into what the UI shows: bitmaps decoded at
 * reduced size, square thumbnails, ImageView contents and rotated map markers. Loading goes from a
 * URL to FileCache.getFile, then to decoding in the listener, and for views on to the main thread
 * through MAIN_HANDLER. Listeners can run at once on the caller's thread for cached files, or
 * later on a download thread, so every view change is routed through the main looper.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.view.maps.GMapOverlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmaps from URLs through the FileCache, and what is done with them: decoding (down-sampled to
 * a maximum size, 0 for none), display in image views and map markers, scaling.
 */
public class ImageUtil {

    /**
     * View tag key holding the URL an ImageView is waiting for.
     */
    public static final int TAG_IMAGE_URL = R.id.tag_image_url;

    /**
     * The handler is bound to the main looper, so posted runnables run on the UI thread wherever
     * they are posted from.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // ------------------------------------------------------------------------
    // Loading
    // ------------------------------------------------------------------------

    /**
     * The bitmap of the URL if its file is cached, else null: the file is then downloaded and the
     * listener, if any, told when it is there (newThread true); the bitmap is read again from the
     * cache by the listener.
     */
    public static Bitmap getBitmapFromUrl(String url, FileCache.Listener listener, int maxSize) {
        // An empty or null URL returns null without touching the cache or the listener.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        FileCache cache = FileCache.getInstance();
        if (cache.fileExists(url)) {
            // The cached path decodes here and never calls the listener; the listener is used only
            // when a download is started.
            return decodeFile(cache.cacheFile(url), maxSize);
        }
        // If a download for this URL is already running, the listener is added to it instead of a
        // second download being started.
        cache.getFile(url, HttpQueue.PRIORITY_RESOURCE, listener);
        return null;
    }

    public static void loadBitmapFromUrl(String url, FileCache.ListenerBitmap listener, int maxSize) {
        loadBitmapFromUrl(url, listener, maxSize, HttpQueue.PRIORITY_RESOURCE);
    }

    /**
     * Gives the listener the decoded bitmap of the URL: at once if its file is cached (newThread
     * false), else from the download thread at the given HttpQueue priority (null if the download
     * failed).
     */
    public static void loadBitmapFromUrl(String url, final FileCache.ListenerBitmap listener, final int maxSize,
            int priority) {
        FileCache.getInstance().getFile(url, priority, new FileCache.Listener() {
            @Override
            public void resourceLoaded(String uri, File file, boolean newThread) {
                // Decoding happens on whichever thread reports the file, so for a fresh download
                // it runs on the download thread; a failed decode also gives null.
                listener.resourceLoaded(uri, file == null ? null : decodeFile(file, maxSize), newThread);
            }
        });
    }

    // ------------------------------------------------------------------------
    // Decoding and processing
    // ------------------------------------------------------------------------

    /**
     * Decodes the file, down-sampled by a power of two so that its larger side is at most about
     * maxSize (0: full size).
     */
    public static Bitmap decodeImage(File file, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the image header to learn its size without allocating
            // pixels; the stream is then reopened for the real decode.
            bounds.inJustDecodeBounds = true;
            InputStream input = new FileInputStream(file);
            try {
                BitmapFactory.decodeStream(input, null, bounds);
            } finally {
                input.close();
            }
            int sampleSize = 1;
            // Doubling stops once another halving would bring the larger side below maxSize, so an
            // image at least maxSize in size is decoded with its larger side between maxSize and
            // twice maxSize. For example, 2000x1500 with maxSize 400 gives sample 4 and 500x375.
            // If the bounds can't be read, outWidth is -1 and the sample stays 1.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
        }
        InputStream input = new FileInputStream(file);
        try {
            // decodeStream returns null when the data can't be decoded as an image.
            return BitmapFactory.decodeStream(input, null, options);
        } finally {
            input.close();
        }
    }

    private static Bitmap decodeFile(File file, int maxSize) {
        try {
            return decodeImage(file, maxSize);
        } catch (IOException e) {
            Logger.e("ImageUtil.decodeFile(" + file + ")", e);
        } catch (OutOfMemoryError e) {
            Logger.e("ImageUtil.decodeFile(" + file + ")", e);
        }
        return null;
    }

    /**
     * A thumbnail for display: the bitmap cut to its centred square (null stays null).
     */
    public static Bitmap prepareImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == height) {
            return bitmap;
        }
        int side = Math.min(width, height);
        // The offsets centre the crop: 400x300 gives a 300x300 square starting at x 50, y 0.
        return Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
    }

    /**
     * The bitmap scaled so that its larger side is maxSize; the bitmap itself if it is not larger.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize, boolean filter) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int larger = Math.max(width, height);
        if (larger <= maxSize) {
            return bitmap;
        }
        // For example, 1000x500 with maxSize 200 gives scale 0.2 and 200x100. Math.max keeps a
        // thin side at least one pixel, so 1000x2 becomes 200x1 rather than 200x0.
        float scale = (float) maxSize / larger;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), filter);
    }

    // ------------------------------------------------------------------------
    // Screen-sized images
    // ------------------------------------------------------------------------

    /**
     * Screen width and height in pixels.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The URL asking for the image at the screen's size (width and height query parameters).
     */
    public static String getOptimizedBitmapUrl(String url, Point screenSize) {
        // The separator depends on whether a query already exists: a URL with "?v=1" gets
        // "&width=720&height=1280" appended, and one without gets "?width=..."; the values are
        // pixels from getScreenSize.
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "width=" + screenSize.x + "&height=" + screenSize.y;
    }

    // ------------------------------------------------------------------------
    // Image views
    // ------------------------------------------------------------------------

    public static Runnable makeBitmapDisplayer(ImageView imageView, Bitmap bitmap) {
        return makeBitmapDisplayer(imageView, bitmap, null);
    }

    /**
     * Shows the bitmap, if there is one, and then hides the progress view; without a bitmap the
     * view is left as it is.
     */
    public static Runnable makeBitmapDisplayer(final ImageView imageView, final Bitmap bitmap,
            final ImageView progressView) {
        return new Runnable() {
            @Override
            public void run() {
                // With a null bitmap nothing changes, so the progress view stays visible.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                }
            }
        };
    }

    public static void populateImageView(ImageView imageView, String url) {
        populateImageView(imageView, url, R.drawable.placeholder_generic);
    }

    public static void populateImageView(ImageView imageView, String url, int defaultResId) {
        populateImageView(imageView, url, 0, defaultResId);
    }

    /**
     * Shows the image of the URL in the view once loaded (down-sampled to maxSize, 0 for none), or
     * the default drawable (0: none) for an empty URL or when loading fails. The URL is kept under
     * TAG_IMAGE_URL, so a late image is not shown in a view since reused for another. May be called
     * from any thread: the view is changed on the main thread.
     */
    public static void populateImageView(final ImageView imageView, String url, int maxSize, final int defaultResId) {
        if (TextUtils.isEmpty(url)) {
            // The tag is cleared so that a load still running for the view's previous URL does not
            // overwrite the default.
            imageView.setTag(TAG_IMAGE_URL, null);
            showInImageView(imageView, null, defaultResId);
            return;
        }
        // The tag is set before loading starts, because a cached file calls the listener at once,
        // inside loadBitmapFromUrl.
        imageView.setTag(TAG_IMAGE_URL, url);
        loadBitmapFromUrl(url, new FileCache.ListenerBitmap() {
            @Override
            public void resourceLoaded(String uri, Bitmap bitmap, boolean newThread) {
                // Only the latest URL requested for this view is shown; a reused list row that has
                // moved on to another URL ignores this result.
                if (uri.equals(imageView.getTag(TAG_IMAGE_URL))) {
                    showInImageView(imageView, bitmap, defaultResId);
                }
            }
        }, maxSize);
    }

    private static void showInImageView(final ImageView imageView, final Bitmap bitmap, final int defaultResId) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else if (defaultResId != 0) {
                    imageView.setImageResource(defaultResId);
                }
            }
        };
        // Cached images arrive on the caller's thread and downloads on another; on the main thread
        // the view is set directly instead of waiting for a post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            MAIN_HANDLER.post(show);
        }
    }

    // ------------------------------------------------------------------------
    // Map markers
    // ------------------------------------------------------------------------

    /**
     * Adds the venue's item to the overlay with the venue's pin picture as marker (else its
     * category's; else the overlay's default marker).
     */
    public static void populateMapViewMarker(MapView mapView, GMapOverlay overlay, Context context,
            OverlayItem item, Venue venue, boolean populate) {
        String pinUrl = venue.pinPictureUrl();
        if (TextUtils.isEmpty(pinUrl)) {
            // A venue without its own pin falls back to its category's pin URL; if that is empty
            // too, the overlay's default marker is used.
            pinUrl = new VenueCategory(venue.venueCategoryRef()).pinPictureUrl();
        }
        populateMapViewMarker(mapView, overlay, context, item, pinUrl, populate, 0);
    }

    /**
     * Adds the item to the overlay with the picture of the URL, turned by heading degrees, as
     * marker. When the picture has still to be downloaded the item first gets the overlay's default
     * marker and is updated once the picture is there.
     */
    public static void populateMapViewMarker(final MapView mapView, final GMapOverlay overlay, final Context context,
            final OverlayItem item, String url, boolean populate, final int heading) {
        if (TextUtils.isEmpty(url)) {
            // With no picture, the item keeps the overlay's default marker.
            overlay.add(item, populate);
            return;
        }
        Bitmap bitmap = getBitmapFromUrl(url, new FileCache.Listener() {
            @Override
            public void resourceLoaded(String uri, File file, boolean newThread) {
                // The file argument is ignored: the bitmap is decoded again through the cache, at
                // full size. After a failed download this gives null and the default marker stays.
                final Bitmap loaded = getBitmapFromUrl(uri, null, 0);
                if (loaded != null) {
                    // The callback runs on the download thread, so the overlay change is posted to
                    // the main thread.
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            overlay.updateMarker(item, markerDrawable(context, loaded, heading));
                            mapView.postInvalidate();
                        }
                    });
                }
            }
        }, 0);
        // A cached picture was decoded synchronously above and is used now; otherwise the default
        // marker is shown until the listener replaces it.
        if (bitmap != null) {
            overlay.addWithMarker(item, markerDrawable(context, bitmap, heading), populate);
        } else {
            overlay.add(item, populate);
        }
    }

    private static Drawable markerDrawable(Context context, Bitmap bitmap, int heading) {
        if (heading != 0) {
            Matrix matrix = new Matrix();
            // Rotation is clockwise in degrees. createBitmap grows the result to hold the turned
            // corners, so a 32x32 pin at 45 degrees becomes about 46x46.
            matrix.postRotate(heading);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // The bounds are the bitmap's own pixel size, not scaled for screen density, so the marker
        // is drawn at that size.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return drawable;
    }
}
