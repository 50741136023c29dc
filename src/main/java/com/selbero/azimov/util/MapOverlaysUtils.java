package com.selbero.azimov.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFileDownloadedListener;
import com.selbero.azimov.interfaces.OnFileDownloadingListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.map.GoogleTilesOverlay;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.OverlayMap;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.HttpQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/**
 * Utility class that stores methods handling the map tile based overlays functionality.
 */
public class MapOverlaysUtils {

    public final static String osmdroidFolder = Environment.getExternalStorageDirectory().toString() + File.separator + "osmdroid" + File.separator;

    public final static String assetsOverlayExtension = ".mp3";

    public static String getOsmdroidFolder() {
        File folder = new File(osmdroidFolder);
        if (!folder.exists()) {
            // Created lazily because download targets are written straight into this folder.
            folder.mkdirs();
        }
        return osmdroidFolder;
    }

    public static String getOsmdroidFileName() {
        String pid = Model.CONTEXT.getString(R.string.pid);
        return osmdroidFolder + pid + ".zip";
    }

    public static String getOverlayFileName() {
        return Settings.getString("cid");
    }

    /**
     * Checks whether the zip file size is different compared to the one in
     * assets. Helps to save as few file writes as possible.
     * 
     * @param zipFileDestination
     * @param zipLength          the size of the zip file in the application assets folder.
     */
    public static boolean isFileSizeDifferent(File zipFileDestination, long zipLength) {
        try {
            if (zipFileDestination.exists()) {
                long fileSize = zipFileDestination.length();
                return (zipLength != fileSize);
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when checking the file throws, in which case no copy is made.
        return false;

    }

    /**
     * Add the map overlays that are in the assets folder to the cache.
     * 
     * @param context
     */
    public static void initMapOverlays(Context context) {

        // Check the assets folder first.
        String packageFileCache = getOverlayFileName();
        AssetManager assetManager = context.getAssets();
        String files[] = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If listing the assets failed, files stays null and this loop throws.
        for (String f : files) {
            // Overlay zips ship in assets with an ".mp3" extension and must start with the overlay
            // file name.
            if (f.startsWith(packageFileCache) && f.endsWith(assetsOverlayExtension)) {
                // It's the tiles zip file candidate.
                long zipLength = -1;
                try {
                    AssetFileDescriptor fd = assetManager.openFd(f);
                    zipLength = fd.getLength();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // Copy only if the sd card is mounted and the file differs from the one in assets.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    File zipFileDestination = new File(osmdroidFolder + packageFileCache + ".zip");
                    // Files of equal size are assumed identical and left in place, to avoid
                    // rewriting the card on every start.
                    if (isFileSizeDifferent(zipFileDestination, zipLength)) {
                        InputStream input = null;
                        // The folder name check reads through the zip stream, so a separate stream
                        // is needed to copy the file from its start.
                        InputStream input2 = null; // Need 2 of them as one is used to check folder name.
                        try {
                            input = assetManager.open(f);
                            input2 = assetManager.open(f);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (input != null && input2 != null) {
                            // Copy the new file to the sd-card.
                            String zipFolderName = FileUtil.getZipFolderName(input2);
                            copyZipToOsmdroidFolder(input, zipFolderName);
                        }
                    }

                }
            }
        }

        // Check the cache now.
        Cursor c = OverlayMap.overlaysUrls();
        while (c.moveToNext()) {
            String url = c.getString(0);

            // Only urls not yet in the file cache are seeded from assets, so a downloaded copy is
            // never replaced.
            if (!FileCache.getInstance().fileExists(url)) { // If the file has not been downloaded previously, check the assets.
                // The asset is named after the url's last path segment plus the asset extension.
                String assetsName = new File(url).getName() + assetsOverlayExtension;
                InputStream input = null;
                try {
                    input = assetManager.open(assetsName);
                } catch (IOException e) {
                }
                if (input != null) {
                    File zipFile = FileCache.getInstance().addFileToCache(url, input);
                    copyZipToOsmdroidFolder(zipFile);
                }
            }
        }
        // The cursor is closed only when the loop finishes without throwing.
        c.close();
    }

    /**
     * {@link File} version of {@link #copyZipToOsmdroidFolder(InputStream, String)}.
     */
    public static File copyZipToOsmdroidFolder(File zipFile) {
        File dir = null;
        if (zipFile != null) {
            InputStream fileCache = null;
            try {
                fileCache = new FileInputStream(zipFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (fileCache != null) {
                String zipFolderName = FileUtil.getZipFolderName(zipFile);
                dir = copyZipToOsmdroidFolder(fileCache, zipFolderName);
            }
        }
        return dir;
    }

    /**
     * Write the zip file to the osmdroid folder on the sd card.
     * 
     * @param fileCache
     * @param zipFolderName
     * @return the tiles folder, or null if it couldn't be written.
     */
    public static File copyZipToOsmdroidFolder(InputStream fileCache, String zipFolderName) {
        File dir = null;
        // Without a folder name nothing is written and null is returned.
        if (zipFolderName != null) {
            // Create the destination directory.
            File zipFileOsmdroid = new File(osmdroidFolder, zipFolderName + ".zip");
            zipFileOsmdroid.getParentFile().mkdirs();

            // Write the map tiles to the zip file in the osmdroid folder.
            try {
                // Create the .nomedia file in the osmdroid folder that prevents the media scanner from scanning the map
                // tiles.
                new FileWriter(osmdroidFolder + ".nomedia");
                // Copy the map tiles to the destination file.
                FileUtil.writeInputToFile(fileCache, zipFileOsmdroid);

                // Points at a folder named after the zip, not the zip file that was written.
                dir = new File(osmdroidFolder, zipFolderName);

                Log.i("MapUtil", "New map overlay initialised: " + zipFileOsmdroid.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dir;
    }

    public static void unzipTilesPackage(final Context context, final File zipFileCache, final OnFileDownloadedListener listener) {
        AsyncTask<File, Void, File> task = new AsyncTask<File, Void, File>() {

            @Override
            protected File doInBackground(File... params) {

                File osmdroidDir = FileUtil.getSdcardDir(context, "osmdroid");
                File dir = null;

                try {
                    FileInputStream fileCache = new FileInputStream(zipFileCache);
                    dir = FileUtil.unzip(fileCache, osmdroidDir);
                } catch (MalformedURLException e) {
                    Logger.e("MapUtil.downloadTilesPackage", "Wrong url: " + zipFileCache.getPath());
                } catch (FileNotFoundException e) {
                    Logger.e("MapUtil.downloadTilesPackage", "File not found: " + zipFileCache.getPath());
                } catch (IOException e) {
                    Logger.e("MapUtil.downloadTilesPackage", "Failed to unzip from: " + zipFileCache.getPath());
                }
                return dir;
            }

            @Override
            protected void onPostExecute(File result) {
                // Called on the main thread with null when the unzip failed.
                listener.onFileDownloaded(result, false);
            }
        };

        task.execute(zipFileCache);
    }

    /**
     * Download the tiles zip package.
     * 
     * @param activity
     * @param url
     * @param stringListener
     */
    public static void downloadTilesPackage(final Activity activity, final String url, final OnStringListener stringListener) {
        /** Preferences key storing the downloaded overlay name (the zip file name without extension). */
        final String PREFS_TILES_DOWNLOADED = url + "_tiles_downloaded";

        URL url2;

        try {
            url2 = new URL(url);
        } catch (MalformedURLException e) {
            // On every path the listener receives null on failure; the second argument is true
            // only when a download was attempted.
            if (stringListener != null) {
                // Inform the listener that an error has occurred.
                stringListener.onStringReady(null, false);
            }
            return;
        }

        // Check whether the file has been downloaded previously.
        if (Prefs.getInstance(activity).contains(PREFS_TILES_DOWNLOADED)) {
            String overlayFileNameNoExtension = Prefs.getInstance(activity).get(PREFS_TILES_DOWNLOADED, null);
            if (stringListener != null) {
                stringListener.onStringReady(overlayFileNameNoExtension, false);
            }
        } else if (!NetworkUtil.isInternetConnected(activity)) {
            Toast.makeText(activity, "An internet connection is required to view this area in details", Toast.LENGTH_SHORT).show();
            if (stringListener != null) {
                // Inform the listener that an error has occurred.
                stringListener.onStringReady(null, false);
            }
        } else {
            // Show the progress dialog.
            final ProgressDialog progressDialogDownload = new ProgressDialog(activity);
            progressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialogDownload.setTitle("Downloading map overlay...");
            progressDialogDownload.setCancelable(false);
            progressDialogDownload.show();
            final OnFileDownloadingListener fileDownloadingListener = new OnFileDownloadingListener() {

                @Override
                public void onFileDownloading(long contentDownloaded, long contentLength) {
                    // Percentage of bytes received, e.g. 512 of 2048 gives 25; a contentLength of
                    // 0 would divide by zero.
                    progressDialogDownload.setProgress((int) (100L * contentDownloaded / contentLength));
                }
            };

            // Get the maps zip folder name to be stored in the preferences later stage.
            String overlayFileName = new File(url2.getFile()).getName();
            // Removes every ".zip" in the name, not only a trailing one.
            final String overlayFileNameNoExtension = overlayFileName.replace(".zip", "");

            File zipFileDestination = new File(getOsmdroidFolder() + overlayFileName);
            // The zip is saved under its url file name in the osmdroid folder, which matches the
            // tile source name used later.
            HttpQueue.addPriorityTask(HttpQueue.PRIORITY_RESOURCE, new FileDownloader(zipFileDestination, url, fileDownloadingListener) {

                @Override
                public void onFinish(boolean isSuccess) {
                    if (progressDialogDownload.isShowing())
                        progressDialogDownload.dismiss();

                    if (isSuccess) {
                        // Stored only on success, so a failed download is retried on the next
                        // call.
                        Prefs.getInstance(activity).put(PREFS_TILES_DOWNLOADED, overlayFileNameNoExtension);

                        // Save the min/max zoom levels for the overlay.
                        OverlayMap.getOverlayMinMaxZooms(activity, url);

                        if (stringListener != null) {
                            // Precious data is now ready - pass it further.
                            stringListener.onStringReady(overlayFileNameNoExtension, true);
                        }
                    } else if (stringListener != null) {
                        // Inform the listener that the download failed.
                        stringListener.onStringReady(null, true);
                    }
                }
            });
        }

    }

    /**
     * Add the Google tiles overlay to an existing {@link MapView}.
     * 
     * @param context
     * @param mapView the map view to add the Google tiles overlay to.
     */
    public static void setupTilesOverlay(Context context, MapView mapView, String overlayFileNameNoExtension, boolean autoFixZooming) {
        GoogleTilesOverlay tilesOverlay = getTilesOverlay(context, mapView, overlayFileNameNoExtension, autoFixZooming);
        mapView.getOverlays().add(tilesOverlay);
        mapView.postInvalidate();
    }

    /**
     * Create the tiles overlay for a given tiles package.
     * 
     * @param context
     * @param mapView
     * @param overlayFileNameNoExtension
     * @return the new tiles overlay.
     */
    public static GoogleTilesOverlay getTilesOverlay(final Context context, final MapView mapView, String overlayFileNameNoExtension, boolean autoFixZooming) {
        return getTilesOverlay(context, mapView, overlayFileNameNoExtension, null, autoFixZooming);
    }

    /**
     * Create the tiles overlay using the given tile provider, or a new one that redraws the map view whenever a tile
     * request completes.
     * 
     * @param mapView
     * @param context
     */
    public static GoogleTilesOverlay getTilesOverlay(final Context context, final MapView mapView, String overlayFileNameNoExtension, MapTileProviderBasic mProvider, boolean autoFixZooming) {

            // A provider passed in is reused as is, without the redraw-on-tile hook.
            if (mProvider == null) {
                mProvider = new MapTileProviderBasic(context) {

                    @Override
                    public void mapTileRequestCompleted(MapTileRequestState aState, Drawable aDrawable) {
                        super.mapTileRequestCompleted(aState, aDrawable);
                        // Redraws once each tile arrives so tiles loaded in the background become
                        // visible.
                        mapView.postInvalidate();
                    }
                };

            }

            // Tile source name must equal the zip name without extension; tiles cover zoom 0 to 18
            // at 256 pixels in PNG.
            BitmapTileSourceBase CUSTOM = new BitmapTileSourceBase(overlayFileNameNoExtension, null, 0, 18, 256, ".png") {};
            // TMS numbering counts tile rows from the bottom, as in the packaged zips.
            CUSTOM.isSourceTMS = true;
            mProvider.setTileSource(CUSTOM);

            // Don't append the web url to the directory.
            mProvider.setUseDataConnection(false);

            return new GoogleTilesOverlay(mProvider, context, autoFixZooming);
    }

    /**
     * Replace the tiles overlay of a given map view with the one for the current overlay file, if it exists.
     * 
     * @param mapView
     * @param context
     */
    public static void setupTilesOverlay(final Context context, final MapView mapView) {

        // Remove the previous tile overlay.
        removeTilesOverlays(mapView);

        String overlayFileNameNoExtension = getOverlayFileName();
        File zipFileDestination = new File(osmdroidFolder + overlayFileNameNoExtension + ".zip");
        // Nothing is added when the zip is missing, but the old overlay has already been removed.
        if (zipFileDestination.exists()) {

            MapTileProviderBasic mProvider = new MapTileProviderBasic(context);

            BitmapTileSourceBase CUSTOM = new BitmapTileSourceBase(overlayFileNameNoExtension, null, 0, 18, 256, ".png") {};
            CUSTOM.isSourceTMS = true;
            mProvider.setTileSource(CUSTOM);

            // Don't append the web url to the directory.
            mProvider.setUseDataConnection(false);

            GoogleTilesOverlay mTilesOverlay = new GoogleTilesOverlay(mProvider, context);

            // Added at index 0 so the tiles draw below every other overlay.
            mapView.getOverlays().add(0, mTilesOverlay);

            mapView.postInvalidate();
        }
    }

    /**
     * Remove the first {@link GoogleTilesOverlay} from a given {@link MapView} and unlink its tile provider.
     * 
     * @param mapView
     */
    public static void removeTilesOverlays(MapView mapView) {
        // Removes only the first tiles overlay found, even if there are more.
        removeTilesOverlays(mapView, true, false);
    }

    /**
     * Count how many map tile overlays the map view has.
     * 
     * @param mapView
     */
    public static int countTilesOverlays(MapView mapView) {
        int counter = 0;
        List<Overlay> overlays = mapView.getOverlays();
        for (Overlay overlay : overlays) {

            if (overlay != null && overlay instanceof GoogleTilesOverlay) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Removes all the {@link GoogleTilesOverlay}s from the map view except a particular one.
     * 
     * @param mapView
     * @param dontRemove
     */
    public static void removeTilesOverlaysExceptThisOne(MapView mapView, GoogleTilesOverlay dontRemove) {
        List<Overlay> overlays = mapView.getOverlays();
        for (Overlay overlay : overlays) {

            if (overlay != null && overlay instanceof GoogleTilesOverlay && !overlay.equals(dontRemove)) {
                overlays.remove(overlay);
                // Removing inside a for-each invalidates the iterator, so the loop breaks at once
                // and restarts from the beginning through recursion, one removal per call.
                removeTilesOverlaysExceptThisOne(mapView, dontRemove); // Recursion after first found item.
                break;
            }
        }
    }

    /**
     * Remove the first tiles overlay, and optionally the next one too, from the map view.
     * 
     * @param mapView
     * @param unlink           whether to unlink the tile provider of each removed overlay.
     * @param twoTilesOverlays whether to remove a second tiles overlay as well.
     */
    public static void removeTilesOverlays(MapView mapView, boolean unlink, boolean twoTilesOverlays) {
        List<Overlay> overlays = mapView.getOverlays();

        Iterator<Overlay> iterator = overlays.iterator();
        while (iterator.hasNext()) {
            Overlay overlay = iterator.next();
            if (overlay != null && overlay instanceof GoogleTilesOverlay) {
                // Removal goes through the list rather than the iterator, which is why the loop
                // breaks immediately afterwards.
                overlays.remove(overlay);
                GoogleTilesOverlay gOverlay = (GoogleTilesOverlay) overlay;
                if (unlink) {
                    gOverlay.unlinkTileProvider();
                }
                break;
            }
        }

        // The second pass searches again from the start, so it removes the next remaining tiles
        // overlay after the first one is gone.
        if (twoTilesOverlays) {
            List<Overlay> overlays2 = mapView.getOverlays();
            iterator = overlays2.iterator();
            while (iterator.hasNext()) {
                Overlay overlay = iterator.next();
                if (overlay != null && overlay instanceof GoogleTilesOverlay) {
                    // Removes from the first list reference, which is the same list
                    // mapView.getOverlays() returned above.
                    overlays.remove(overlay);
                    GoogleTilesOverlay gOverlay = (GoogleTilesOverlay) overlay;
                    if (unlink) {
                        gOverlay.unlinkTileProvider();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Get the min and max zooms of the tiles overlay by looking at the map tile folders in the map overlay zip file.
     * 
     * @param zipFileDestination
     * @return the int array with two elements: index 0 is min and index 1 is max.
     */
    public static int[] getOverlayMinMaxZoom(File zipFileDestination) {

        // Starts above any expected level so the first parsed zoom replaces it; if no zoom folder
        // is found the result stays {19, 0}, with min above max.
        int minZoom = 19;
        int maxZoom = 0;

        String topLevelZipFolderName = null;

        try {

            // Create the stream to read the zip file.
            FileInputStream fis;
            fis = new FileInputStream(zipFileDestination);

            ZipInputStream zin = new ZipInputStream(fis);
            ZipEntry zentry;
            // Walk through all the zip entries.
            while ((zentry = zin.getNextEntry()) != null) {

                // Only the first entry is taken as the top level folder; a zip whose first entry
                // is not that folder gives wrong name lengths below.
                if (topLevelZipFolderName == null) {
                    // The first entry is the top level zip folder.
                    topLevelZipFolderName = zentry.getName();

                } else if (zentry.isDirectory()) {

                    // Keep looking at the zips folder names while searching for format z/x/y.
                    // Try to parse the zoom level.

                    String name = zentry.getName();

                    // A zoom folder entry is the top folder name plus at most two characters and a
                    // slash, e.g. "tiles/" (6) gives "tiles/12/" (9); deeper x/y folders are
                    // longer and skipped.
                    if (name.length() == topLevelZipFolderName.length() + 3) {
                        String nameComp[] = name.split("/");

                        int zoom = 0;
                        // Try to convert the parent tiles folder name into a zoom level.
                        try {
                            // The parsed folder number is lowered by one before use, so folder
                            // "12" records zoom 11; a non-numeric name leaves zoom at 0.
                            zoom = Integer.parseInt(nameComp[1]) - 1;
                        } catch (NumberFormatException e) {}

                        // Zero doubles as "not parsed", so a folder that yields zoom 0 never
                        // updates the range.
                        if (zoom != 0) {
                            // Update the min and max zoom levels.
                            if (zoom < minZoom) {
                                minZoom = zoom;
                            }

                            if (zoom > maxZoom) {
                                maxZoom = zoom;
                            }
                        }

                    }

                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Also returned after an IOException, holding whatever range was found before the failure.
        return new int[] {minZoom, maxZoom};
    }

}
