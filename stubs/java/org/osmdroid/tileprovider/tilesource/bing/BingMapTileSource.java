/*
 * Stand-in for osmdroid-third-party 3.0.10 class
 * org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource (that jar is not used): written after
 * the osmdroid original (LGPL), with the static setBingKey that this app calls and no served version
 * has. Bing Maps road tiles addressed by quadkey; the tile URL pattern comes from the Bing imagery
 * metadata service, fetched once with the key on first use.
 */
package org.osmdroid.tileprovider.tilesource.bing;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.IStyledTileSource;
import org.osmdroid.tileprovider.tilesource.QuadTreeTileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BingMapTileSource extends QuadTreeTileSource implements IStyledTileSource<String> {

    private static final Logger logger = LoggerFactory.getLogger(BingMapTileSource.class);

    /** Aerial imagery mode **/
    public static final String IMAGERYSET_AERIAL = "Aerial";
    /** Aerial imagery with road overlay mode **/
    public static final String IMAGERYSET_AERIALWITHLABELS = "AerialWithLabels";
    /** Roads imagery mode **/
    public static final String IMAGERYSET_ROAD = "Road";

    // Bing Map REST services return jpeg images
    private static final String FILENAME_ENDING = ".jpeg";

    // URL of the imagery metadata, which holds the tile URL pattern
    private static final String BASE_URL_PATTERN = "http://dev.virtualearth.net/REST/V1/Imagery/Metadata/%s?mapVersion=v1&output=json&key=%s";

    private static String mBingMapKey = "";

    private String mStyle = IMAGERYSET_ROAD;
    private final String mLocale;

    // resolved from the metadata; null until it has been read
    private String mUrl;
    private String mBaseUrl;
    private String[] mSubDomains;
    private int mSubDomainIndex;
    private int mZoomMin = 1;
    private int mZoomMax = 22;
    private int mTileSize = 256;

    /**
     * @param aLocale The culture of the tile labels; null means the system default locale.
     */
    public BingMapTileSource(final String aLocale) {
        super("BingMap", ResourceProxy.string.bing, -1, -1, -1, FILENAME_ENDING, (String[]) null);
        mLocale = aLocale != null ? aLocale
                : Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    public static String getBingKey() {
        return mBingMapKey;
    }

    public static void setBingKey(final String key) {
        mBingMapKey = key;
    }

    @Override
    protected String getBaseUrl() {
        initMetaData();
        return mBaseUrl;
    }

    @Override
    public String getTileURLString(final MapTile pTile) {
        if (!initMetaData()) {
            return null;
        }
        String subDomain = "";
        if (mSubDomains.length > 0) {
            synchronized (this) {
                subDomain = mSubDomains[mSubDomainIndex];
                mSubDomainIndex = (mSubDomainIndex + 1) % mSubDomains.length;
            }
        }
        return mUrl.replace("{subdomain}", subDomain).replace("{quadkey}", quadTree(pTile))
                .replace("{culture}", mLocale);
    }

    @Override
    public int getMinimumZoomLevel() {
        return mZoomMin;
    }

    @Override
    public int getMaximumZoomLevel() {
        return mZoomMax;
    }

    @Override
    public int getTileSizePixels() {
        return mTileSize;
    }

    @Override
    public String pathBase() {
        return mName + mStyle;
    }

    @Override
    public void setStyle(final String pStyle) {
        if (!pStyle.equals(mStyle)) {
            synchronized (this) {
                mUrl = null;
                mBaseUrl = null;
            }
        }
        mStyle = pStyle;
    }

    @Override
    public String getStyle() {
        return mStyle;
    }

    /** Reads the imagery metadata once; false when it could not be had. */
    private synchronized boolean initMetaData() {
        if (mUrl != null) {
            return true;
        }
        try {
            final URL url = new URL(String.format(BASE_URL_PATTERN, mStyle, mBingMapKey));
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                final InputStream in = connection.getInputStream();
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    data.write(buffer, 0, n);
                }
                in.close();
            } finally {
                connection.disconnect();
            }
            final JSONObject resource = new JSONObject(data.toString("UTF-8"))
                    .getJSONArray("resourceSets").getJSONObject(0)
                    .getJSONArray("resources").getJSONObject(0);
            final JSONArray subDomains = resource.optJSONArray("imageUrlSubdomains");
            mSubDomains = new String[subDomains == null ? 0 : subDomains.length()];
            for (int i = 0; i < mSubDomains.length; i++) {
                mSubDomains[i] = subDomains.getString(i);
            }
            mZoomMin = resource.optInt("zoomMin", mZoomMin);
            mZoomMax = resource.optInt("zoomMax", mZoomMax);
            mTileSize = resource.optInt("imageHeight", mTileSize);
            mUrl = resource.getString("imageUrl");
            final String first = mUrl.replace("{subdomain}", mSubDomains.length > 0 ? mSubDomains[0] : "");
            final int idx = first.lastIndexOf('/');
            mBaseUrl = idx > 0 ? first.substring(0, idx) : first;
            return true;
        } catch (final Exception e) {
            logger.error("Error getting imagery meta data", e);
            return false;
        }
    }
}
