/*
 * Builds and keeps one row view for each cursor row instead of recycling. The constructor sizes
 * its arrays to the cursor count and starts a Loader thread that inflates rows in order, while
 * getView inflates on demand. Both paths go through the synchronized load, which advances the
 * cursor forward to the requested position and caches an Event for each row read. A row whose
 * thumbnail is not ready shows a placeholder and is recorded under its picture URL; resourceLoaded
 * later sends that row to a Handler, which sets the picture on the handler's thread.
 */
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
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.FileCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class EventAdapter2 extends BaseAdapter implements FileCache.Listener {

    /**
     * A single formatter is shared by the loader and UI threads, so each use locks on it because
     * SimpleDateFormat is not thread-safe; a start of 14:05 prints as 2:05 PM.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");

    private static final String TAG = "EventAdapter2";

    private final Context context_;
    private final SQLiteCursor cursor_;
    private final Event[] events_;
    private final View[] views_;
    private Bitmap placeholder_;
    /**
     * Index of the last row read from the cursor, -1 before any read; it only increases, so each
     * row is read once, in order.
     */
    private int cur_row_;
    private final View.OnClickListener item_click_listener_;

    /**
     * load tags each button with its Event; after toggling, the icon is redrawn from the stored
     * favorite state.
     */
    private final View.OnClickListener favorite_click_listener_ = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Event e = (Event) v.getTag();
            e.invertFavorite(v.getContext());
            ((ImageButton) v).setImageBitmap(e.isFavorite(context_) ? Art.FAVORITE_ON : Art.FAVORITE);
        }
    };

    public EventAdapter2(Context context, SQLiteCursor cursor, View.OnClickListener item_click_listener) {
        context_ = context;
        cursor_ = cursor;
        cur_row_ = -1;
        events_ = new Event[cursor_.getCount()];
        views_ = new View[events_.length];
        item_click_listener_ = item_click_listener;

        // pre-instantiate the views to balance out load time
        new Loader().start();
    }

    /**
     * Maps a pending picture URL to the row waiting for it, and resourceLoaded removes the entry
     * once it handles it. Hashtable's synchronized methods matter because load and resourceLoaded
     * can run on different threads.
     */
    private final Hashtable<String, View> uri_lookup_ = new Hashtable<String, View>();

    /**
     * Synchronized on the adapter, so the Loader and getView never inflate the same row at once.
     */
    private synchronized View load(int position) {
        View view = null;
        try {
            view = views_[position];
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context_
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.event_row, null);
                views_[position] = view;

                view.setOnClickListener(item_click_listener_);

                // advance the cursor to make ensure that the current event
                // matches the requested position
                Event e;
                synchronized (cursor_) {
                    // Reads forward until cur_row_ reaches position: asking for row 3 with
                    // cur_row_ at 0 reads rows 1, 2 and 3 and caches each, while an earlier
                    // position is already cached and skips the loop.
                    while (cur_row_ < position) {
                        cur_row_++;
                        if (cursor_.moveToNext()) {
                            events_[cur_row_] = new Event(cursor_.getInt(0));
                        }
                    }

                    e = events_[position];
                }
                view.setTag(e);

                ImageView thumbnail = (ImageView)
                        view.findViewById(R.id.thumbnail);
                // When no bitmap is ready, the row shows a placeholder that is decoded once and
                // shared, and the row is recorded under its URL; a later row with the same URL
                // replaces the earlier entry.
                Bitmap picture = e.picture(this);

                if (picture == null) {
                    if (e.picture_url() != null) {
                        uri_lookup_.put(e.picture_url(), view);
                    }
                    if (placeholder_ == null) {
                        placeholder_ = BitmapFactory.decodeResource(
                                context_.getResources(), R.drawable.placeholder_generic);
                    }
                    picture = placeholder_;
                }

                thumbnail.setImageBitmap(picture);

                TextView time_start = (TextView) view.findViewById(R.id.date);
                String time_text;
                synchronized (TIME_FORMAT) {
                    time_text = TIME_FORMAT.format(e.timeStart());
                }
                time_start.setText(time_text);

                TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(e.name());

                TextView venue_name = (TextView) view.findViewById(R.id.subtitle);
                // The venue name is looked up for each row through a new Venue built from the
                // event's venue serial.
                Venue venue = new Venue(e.venue_serial());
                venue_name.setText(venue.name());

                ImageButton favorite = (ImageButton) view.findViewById(R.id.favorite);
                favorite.setTag(e);
                favorite.setImageBitmap(e.isFavorite(context_) ? Art.FAVORITE_ON : Art.FAVORITE);
                favorite.setOnClickListener(favorite_click_listener_);
            }
        } catch (Throwable t) {
            Log.e(TAG, "newView", t);
            view = null;
        }
        return view;
    }

    @Override
    public synchronized View getView(int position, View unused, ViewGroup parent) {
        // convertView is ignored, and every position keeps its own cached view.
        View view = null;

        // load runs on both the Loader thread and here; both are synchronized, so a position is
        // inflated once.
        if (views_[position] == null) {
            // load the row index view
            view = load(position);
            views_[position] = view;

        } else {
            view = views_[position];
        }
        return view;
    }

    @Override
    public int getCount() {
        // The count is fixed at construction from the cursor's row count.
        return events_.length;
    }

    @Override
    public Object getItem(int position) {
        return events_[position];
    }

    @Override
    public long getItemId(int position) {
        return events_[position].serial();
    }

    /**
     * The Handler binds to the Looper of the thread that constructs the adapter, so thumbnail
     * updates are applied on that thread. It reads the picture again with picture(null) and keeps
     * the placeholder if that still gives null.
     */
    private Handler handler_ = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_THUMB: {
                    View view = (View) msg.obj;
                    Event e = (Event) view.getTag();

                    ImageView thumbnail = (ImageView)
                            view.findViewById(R.id.thumbnail);
                    Bitmap thumb = e.picture(null);
                    if (thumb != null) {
                        thumbnail.setImageBitmap(thumb);
                    }
                    break;
                }
            }
        }
    };
    private static final int MSG_UPDATE_THUMB = 1;

    @Override
    public void resourceLoaded(String uri, File fileDownloaded, boolean fromStreamingFile) {
        // Update the view
        View view = uri_lookup_.get(uri);
        // A URL with no waiting row is ignored; otherwise its entry is removed after the message
        // is sent, so each recorded row is updated once.
        if (view != null) {
            Message msg = Message.obtain();
            msg.setTarget(handler_);
            msg.what = MSG_UPDATE_THUMB;
            msg.obj = view;
            msg.sendToTarget();
            uri_lookup_.remove(uri);
        }
    }

    private final class Loader extends Thread {

        @Override
        public void run() {
            // Loads rows in index order so the cursor is walked forward once, yielding after each
            // row so other threads such as getView callers can take the lock.
            int size = views_.length;
            for (int ii = 0; ii < size; ii++) {
                if (views_[ii] == null) {
                    views_[ii] = load(ii);
                }
                Thread.yield();
            }
        }
    }
}
