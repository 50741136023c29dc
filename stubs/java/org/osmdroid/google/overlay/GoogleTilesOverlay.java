/*
 * Stand-in for osmdroid-third-party 3.0.10 class org.osmdroid.google.overlay.GoogleTilesOverlay
 * (that jar is not used): after the osmdroid original (LGPL), with the members this app's subclass
 * com.selbero.azimov.map.GoogleTilesOverlay uses. That subclass draws the tiles itself.
 */
package org.osmdroid.google.overlay;

import android.content.Context;

import com.google.android.maps.Overlay;

import org.osmdroid.tileprovider.MapTileProviderBase;

/**
 * Keeps only the tile provider and has no draw of its own, unlike osmdroid's, which draws the
 * provider's tiles; aContext is ignored.
 */
public class GoogleTilesOverlay extends Overlay {

    /** Current tile source */
    protected final MapTileProviderBase mTileProvider;

    public GoogleTilesOverlay(final MapTileProviderBase aTileProvider, final Context aContext) {
        if (aTileProvider == null) {
            throw new IllegalArgumentException("You must pass a valid tile provider to the tiles overlay.");
        }
        this.mTileProvider = aTileProvider;
    }
}
