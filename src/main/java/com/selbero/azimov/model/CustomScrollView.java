/*
 * ScrollView subclass that adds no behaviour; its three constructors pass straight through, so it
 * can be built in code or inflated from XML with or without a style.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView used as the root of the venue details layout.
 */
public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
