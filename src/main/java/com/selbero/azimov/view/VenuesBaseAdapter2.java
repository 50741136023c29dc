package com.selbero.azimov.view;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Art;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.FileCache;

import java.io.File;
import java.util.Hashtable;

/**
 * The venues base adapter loads the venues asynchronously.
 *
 */
public class VenuesBaseAdapter2 extends BaseAdapter implements FileCache.Listener {
    private static final String TAG = "VenuesBaseAdapter2";

    private final Context context_;
    private final SQLiteCursor cursor_;
    /**
     * One slot per cursor row, filled lazily in cursor order by load(); a slot stays null if the
     * cursor runs out early.
     */
    private final Venue[] venues_;
    /**
     * Views are cached per position and never recycled, so convert_view is ignored and each row
     * keeps its own view for the adapter's lifetime.
     */
    private final View[] views_;
    /**
     * Index of the last cursor row turned into a Venue; -1 means the cursor has not been advanced
     * yet.
     */
    private int cur_row_;
    private Bitmap placeholder_;

    private final View.OnClickListener item_click_listener_;

    /**
     * Construct the adapter.
     *
     * @param context The android context.
     * @param cursor The query cursor.
     * @param item_click_listener The list item callback.
     */
    public VenuesBaseAdapter2(
            Context context,
            SQLiteCursor cursor,
            View.OnClickListener item_click_listener) {

        context_ = context;
        cursor_ = cursor;
        cur_row_ = -1;
        // The array sizes are fixed from the cursor count at construction, so getCount() never
        // changes afterwards.
        venues_ = new Venue[cursor_.getCount()];
        views_ = new View[venues_.length];

        item_click_listener_ = item_click_listener;

        // create a background thread for loading the adapter
        (new Loader()).start();
    }

    /**
     * The favorite click.
     */
    private final View.OnClickListener favorite_click_listener_ = new View.OnClickListener() {
        public void onClick(View view) {
            Venue venue = (Venue) view.getTag();

            // invert the favorite
            venue.invertFavorite(view.getContext());

            // set the image
            ((ImageButton) view).setImageBitmap(venue.isFavorite(context_)
                ? Art.FAVORITE_ON : Art.FAVORITE);
        }
    };

    /**
     * Map to lookup async resources when they complete.
     */
    private final Hashtable<String, View> uri_lookup_ = new Hashtable<String, View>();

    /**
     * Handle the different types of messages.
     */
    private Handler handler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_THUMB:
                    // update the thumbnail
                    View view = (View) msg.obj;
                    Venue venue = (Venue) view.getTag();

                    ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                    // Passing null here means no new load listener is registered; only an already
                    // cached bitmap is read back.
                    Bitmap thumb_bitmap = venue.picture(null);

                    if (thumb_bitmap != null) {
                        thumbnail.setImageBitmap(thumb_bitmap);
                    }
                    break;
            }
        }
    };

    // message to update the thumbnail bitmap
    private static final int MSG_UPDATE_THUMB = 1;

    /**
     * Load the view.
     *
     * @param position The position.
     * @return The view.
     */
    private synchronized View load(int position) {
        View view = null;

        /*
         * In case of any leaks make sure we don't crash and burn.
         */
        try {
            view = views_[position];

            if (view == null) {
                LayoutInflater vi = (LayoutInflater) context_.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

                view = vi.inflate(R.layout.venue_row, null);
                views_[position] = view;

                view.setOnClickListener(item_click_listener_);

                // load the object instance
                while (cur_row_ < position) {
                    ++cur_row_;

                    if (cursor_.moveToNext()) {
                        venues_[cur_row_] = new Venue(cursor_.getInt(0));
                    }
                }

                // Null if the cursor had fewer rows than its count; the resulting exception is
                // caught below and the row stays unfilled.
                Venue venue = venues_[position];
                view.setTag(venue);

                // set the bitmap thumbnail
                ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                // Passing this registers the adapter for resourceLoaded() when the picture is not
                // yet available.
                Bitmap bmp = venue.picture(this);

                if (bmp == null) {
                    if (venue.picture_url() != null) {
                        // Keyed by URL, so two rows with the same picture URL keep only the last
                        // view, and only that row is refreshed.
                        uri_lookup_.put(venue.picture_url(), view);
                    }

                    // Decoded once and shared by every row still waiting for its picture.
                    if (placeholder_ == null) {
                        placeholder_ = BitmapFactory.decodeResource(context_.getResources(),
                                R.drawable.placeholder_generic);
                    }

                    bmp = placeholder_;
                }

                thumbnail.setImageBitmap(bmp);

                // set the name
                TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(venue.name());

                // set the subtitle
                TextView text_view = (TextView) view.findViewById(R.id.subtitle);
                text_view.setText(venue.address());

                // add the favorite button callback
                ImageButton image_button = (ImageButton) view.findViewById(R.id.favorite);
                image_button.setTag(venue);
                image_button.setImageBitmap(venue.isFavorite(context_)
                    ? Art.FAVORITE_ON : Art.FAVORITE);
                image_button.setOnClickListener(favorite_click_listener_);
            }
        } catch (Throwable t) {
            Log.e(TAG, "newView", t);
            // A failed row keeps its inflated, unfilled view rather than propagating the error
            // out of getView() or the loader thread; the list never gets a null view.
        }

        return view;
    }


    @Override
    public synchronized View getView(int position, View convert_view, ViewGroup parent) {
        View view;

        // load() is also called from the Loader thread; both are synchronized, so a row is built
        // once.
        if (views_[position] == null) {
            views_[position] = load(position);
            view = views_[position];
        } else {
            view = views_[position];
        }

        return view;
    }

    /**
     * Get the total count.
     *
     * @return The count.
     */
    @Override
    public int getCount() {
        return venues_.length;
    }

    /**
     * Get the venue row item.
     *
     * @param pos The position.
     * @return The venue.
     */
    @Override
    public Object getItem(int pos) {
        return venues_[pos];
    }

    /**
     * Get the item id.
     *
     * @param pos The position.
     * @return The venue serial.
     */
    @Override
    public long getItemId(int pos) {
        // Throws NullPointerException if the venue at pos has not been loaded yet.
        return venues_[pos].serial();
    }

    /**
     * The resource was loaded.
     *
     * @param url The url.
     * @param file The file that was loaded.
     * @param newThread True if new thread.
     */
    @Override
    public void resourceLoaded(String url, File file, boolean newThread) {
        View view = uri_lookup_.get(url);

        if (view != null) {
            // The callback may arrive off the UI thread, so the view update is posted through the
            // handler rather than done here.
            Message msg = Message.obtain();
            msg.setTarget(handler_);
            msg.what = MSG_UPDATE_THUMB;
            msg.obj = view;
            msg.sendToTarget();

            // Each URL triggers at most one refresh; a second load of the same URL finds no entry.
            uri_lookup_.remove(url);
        }
    }

    /**
     * Loads the bitmap views in a background thread.
     */
    private final class Loader extends Thread {
        @Override
        public void run() {
            int i, n;

            // Walks every row in order, so on its own it ends up loading the whole cursor.
            for (i = 0, n = views_.length; i < n; ++i) {
                if (views_[i] == null) {
                    views_[i] = load(i);
                }

                Thread.yield(); // just let other things run smoothly.
            }
        }
    }
}
