/*
 * Adds nothing to EventCategoryAdapter: the constructor passes context, cursor and click listener
 * straight through, so all row behaviour is the parent's.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.selbero.azimov.view.EventCategoryAdapter;

public class EventCategoryAdapterCheckable extends EventCategoryAdapter {

    /**
     * Create a  new instance
     * 
     * @param context
     * @param c
     * @param on_click_listener
     */
    public EventCategoryAdapterCheckable(final Context context, final Cursor c, final View.OnClickListener on_click_listener) {
        super( context, c, on_click_listener );
    }
    
}
