/*
 * Binds category rows from a cursor into one-line list rows, all on the calling thread. newView
 * inflates a row with the shared click listener and a placeholder title. bindView builds a
 * Category from the configured category type and the row's serial, and tags the view with it. It
 * then shows the Category's picture or a generic placeholder, and sets the Category's name.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.view.RowAdapter;

public class CategorySimpleAdapter extends RowAdapter {
    private static final String TAG = "CategorySimpleAdapter";
    
    private final View.OnClickListener mOnItemClickListener;
    private String mCategoryType;    
    
    /**
     * Create a new instance
     * 
     * @param context
     * @param c
     * @param item_click_listener
     * @param category_type
     */
    public CategorySimpleAdapter(final Context context, final Cursor c, final View.OnClickListener item_click_listener, String category_type) {
        super(context, c);
        this.mOnItemClickListener = item_click_listener;
        this.mCategoryType = category_type;
    }
    

    /* (non-Javadoc)
     * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        try {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.row_1line, parent, false);
            view.setOnClickListener(mOnItemClickListener);
            ((TextView) view.findViewById(R.id.title)).setText("Loading...");
            return view;
        } catch (Throwable e) {
            Logger.e("CategorySimpleAdapter.newView()", e.toString() );
            // Inflation errors are logged and turned into a null view rather than rethrown.
            return null;
        }
    }
    
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        thumbnail.setVisibility(View.VISIBLE);
        final TextView event_category_name = (TextView) view.findViewById(R.id.title);
        // get the fields to display
        final int serial = cursor.getInt(0);
        final Category event_category = new Category( mCategoryType, serial );
        view.setTag(event_category);

        // picture is given this adapter and yields a Bitmap or null; null leads to the placeholder
        // below.
        Bitmap category_picture = event_category.picture( this );
        if( category_picture != null ) thumbnail.setImageBitmap( category_picture );
        else {
            thumbnail.setImageResource(R.drawable.placeholder_generic);
            if( event_category.picture_url() != null ) {
                // With no picture yet but a known URL, the row's view is recorded in the inherited
                // uri_lookup_ under that URL; with a null URL nothing is recorded.
                uri_lookup_.put( event_category.picture_url(), view );
            }
        }
        
        event_category_name.setText(event_category.name());
    }
}
