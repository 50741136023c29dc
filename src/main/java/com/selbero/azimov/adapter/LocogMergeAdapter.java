package com.selbero.azimov.adapter;

import android.view.View;
import android.widget.ListAdapter;

import com.commonsware.cwac.merge.MergeAdapter;

/**
 * Add methods missing from CommonsWare MergeAdapter, allowing on-the-fly
 * removal of views from the adapter.
 * 
 *
 */
public class LocogMergeAdapter extends MergeAdapter {
    
    /**
     * Removes the first piece that holds only this view and stops right after, since removing
     * while iterating is only safe when the loop ends at once.
     */
    public void removeView(View view) {
        for (ListAdapter a: pieces) {
            // Compares by identity, so only the exact view instance matches.
            if (a.getCount() == 1 && a.getItem(0) == view) {
                pieces.remove(a);
                notifyDataSetChanged();
                break;
            }
        }
    }
}
