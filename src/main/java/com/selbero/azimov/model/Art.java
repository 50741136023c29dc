/*
 * Decodes the shared button and placeholder bitmaps from app resources once. init must run before
 * any field is read, or the fields are still null. The event, event-type and venue placeholders
 * all point to the same generic bitmap object.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selbero.azimov.R;

public class Art {

    public static final void init(Context context) {
        Resources res = context.getResources();
        FAVORITE = BitmapFactory.decodeResource(res, R.drawable.btn_favorite_normal);
        FAVORITE_ON = BitmapFactory.decodeResource(res, R.drawable.btn_favorite_on);

        PLACEHOLDER_GENERIC = BitmapFactory.decodeResource(res, R.drawable.placeholder_generic);
        PLACEHOLDER_EVENT = PLACEHOLDER_GENERIC;
        PLACEHOLDER_EVENT_TYPE = PLACEHOLDER_GENERIC;
        PLACEHOLDER_VENUE = PLACEHOLDER_GENERIC;
    }

    public static Bitmap PLACEHOLDER_GENERIC = null;
    public static Bitmap PLACEHOLDER_EVENT = null;
    public static Bitmap PLACEHOLDER_EVENT_TYPE = null;
    public static Bitmap PLACEHOLDER_VENUE = null;

    public static Bitmap FAVORITE = null;
    public static Bitmap FAVORITE_ON = null;

}
