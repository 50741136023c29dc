/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.DrawableLoader (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver. The SDK's bundled button
 * images are not available: an image is taken from the app's drawables by its name if the app has
 * one, else a plain rounded box of the standard +1 button size stands in.
 */
package com.google.api.android.plus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class DrawableLoader {

    DrawableLoader(Context context) {
    }

    /**
     * The image with this name (e.g. "ic_plusone_standard_on").
     */
    Drawable load(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id != 0) {
            return context.getResources().getDrawable(id);
        }
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable box = new GradientDrawable();
        box.setColor(name.endsWith("_on") ? Color.parseColor("#DD4B39") : Color.parseColor("#EEEEEE"));
        box.setStroke(Math.max(1, (int) density), Color.parseColor("#CCCCCC"));
        box.setCornerRadius(3 * density);
        box.setSize((int) (38 * density), (int) (24 * density));
        return box;
    }

    /**
     * The same image darkened, for the pressed state.
     */
    static Drawable createPressedDrawable(Drawable drawable) {
        Drawable pressed = drawable.getConstantState() != null
                ? drawable.getConstantState().newDrawable().mutate() : drawable;
        pressed.setColorFilter(Color.argb(0x40, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        return pressed;
    }
}
