/*
 * Builds list rows for index entries from a cursor of ids, keeping one built row view per position
 * and returning that same view on later calls. The constructor sizes the caches from the cursor
 * count and starts a Loader thread that builds rows in order, while getView builds any row the
 * list asks for first. Both paths go through the synchronized load, which only ever moves the
 * cursor forward. Thumbnails that are not cached yet get a shared placeholder and are recorded by
 * URL; resourceLoaded later posts the row to a Handler that swaps in the downloaded picture.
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
import com.selbero.azimov.model.Index;
import com.selbero.azimov.util.FileCache;

import java.io.File;
import java.util.Hashtable;

public class EventTypeAdapter2 extends BaseAdapter implements FileCache.Listener {

    private static final String TAG = "EventTypeAdapter2";

    private static final int MSG_UPDATE_THUMB = 1;

    private final Context context_;
    private final SQLiteCursor cursor_;
    private final Index[] event_types_;
    /**
     * Built row per position, null until load or the Loader fills it; getView returns it as is, so
     * convertView is never used.
     */
    private final View[] views_;
    private final View.OnClickListener item_click_listener_;
    /**
     * Flips the favorite flag of the Index stored as the button's tag and shows the matching
     * bitmap; load sets that tag before it attaches this listener.
     */
    private final View.OnClickListener favorite_click_listener_ =
        new View.OnClickListener() {
            @Override
    		public void onClick(final View v) {
                final Index type = (Index) v.getTag();
                type.invertFavorite(v.getContext());
                ((ImageButton) v).setImageBitmap(
                    type.isFavorite(context_) ? Art.FAVORITE_ON : Art.FAVORITE);
            }
        };
    /**
     * Maps a picture URL to the row waiting for it; it holds one view per URL, so a second row
     * with the same URL replaces the first entry.
     */
    private final Hashtable<String, View> uri_lookup_ = new Hashtable<String, View>();

    private Bitmap placeholder_;
    /**
     * Index of the last cursor row read into event_types_; it starts at -1 so the first load reads
     * row 0, and it is only changed under the cursor_ lock.
     */
    private int cur_row_;

    /**
     * Created in a field initializer, so it handles messages on the Looper of the thread that
     * constructs the adapter; resourceLoaded uses it to move thumbnail updates onto that thread.
     */
    private Handler handler_ = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_THUMB:
                final View root = (View) msg.obj;
                final Index type = (Index) root.getTag();
                final ImageView thumbnail = (ImageView) root.findViewById(R.id.thumbnail);
                // Called with no listener; a null result leaves the placeholder in place.
                final Bitmap thumb = type.picture(null);
                if (thumb != null) {
                    thumbnail.setImageBitmap(thumb);
                }
                break;
            }
        }
    };

    public EventTypeAdapter2(
        final Context context,
        final SQLiteCursor cursor,
        final View.OnClickListener item_click_listener) {
        context_ = context;
        cursor_ = cursor;
        cur_row_ = -1;
        event_types_ = new Index[cursor_.getCount()];
        views_ = new View[event_types_.length];
        item_click_listener_ = item_click_listener;
        // Pre-building starts at once, so rows may be inflated before the list asks for them.
        final Loader loader = new Loader();
        loader.start();
    }

    private final class Loader extends Thread {
        @Override
        public void run() {
            final int count = views_.length;
            for (int ii = 0; ii < count; ++ii) {
                // Skips rows getView has already built; load checks again under the lock.
                if (views_[ii] == null) {
                    views_[ii] = load(ii);
                }
                // Gives other threads, such as one calling getView, a chance to run between rows.
                yield();
            }
        }
    }

    /**
     * Synchronized on the adapter, like getView, so the Loader and the list never build the same
     * row at once; the null check inside is what makes the Loader's unlocked check harmless.
     */
    private synchronized View load(final int position) {
        View view = null;
        try {
            view = views_[position];
            if (view == null) {
                final LayoutInflater inflate = (LayoutInflater)
                    context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflate.inflate(R.layout.index_row, null);
                views_[position] = view;
                view.setOnClickListener(item_click_listener_);
                // Each row up to position is read once and stored, so a later, lower position
                // finds its Index already in event_types_. For example, with cur_row_ at -1,
                // loading position 2 calls moveToNext three times and fills entries 0, 1 and 2; a
                // failed move leaves that entry null.
                synchronized (cursor_) {
                    while (cur_row_ < position) {
                        ++cur_row_;
                        if (cursor_.moveToNext()) {
                            event_types_[cur_row_] = new Index(cursor_.getInt(0));
                        }
                    }
                }
                final Index type = event_types_[position];
                view.setTag(type);
                final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                Bitmap thumb = type.picture(this);
                if (thumb == null) {
                    if (type.picture_url() != null) {
                        // Only rows that have a URL can be updated later.
                        uri_lookup_.put(type.picture_url(), view);
                    }
                    // The placeholder is decoded once and shared by every row still waiting for a
                    // picture.
                    if (placeholder_ == null) {
                        placeholder_ = BitmapFactory.decodeResource(
                            context_.getResources(), R.drawable.placeholder_generic);
                    }
                    thumb = placeholder_;
                }
                thumbnail.setImageBitmap(thumb);
                final TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(type.name());
                final TextView shows = (TextView) view.findViewById(R.id.shows);
                shows.setText(context_.getString(R.string.fmt_x_events, type.eventCount()));
                final ImageButton favorite = (ImageButton) view.findViewById(R.id.favorite);
                favorite.setTag(type);
                favorite.setImageBitmap(
                    type.isFavorite(context_) ? Art.FAVORITE_ON : Art.FAVORITE);
                favorite.setOnClickListener(favorite_click_listener_);
            }
        } catch (final Throwable t) {
            // A failure while building is logged and null is returned to the caller.
            Log.e(TAG, "newView", t);
            view = null;
        }
        return view;
    }

    @Override
    public synchronized View getView(final int position, final View convertView, final ViewGroup parent) {
        // Returns the stored row if there is one, otherwise builds and stores it.
        return views_[position] != null ? views_[position] :
            (views_[position] = load(position));
    }

    @Override
    public int getCount() {
        return event_types_.length;
    }

    @Override
    public Object getItem(final int position) {
        return event_types_[position];
    }

    @Override
    public long getItemId(int position) {
        return event_types_[position].serial();
    }

    @Override
    public void resourceLoaded(final String uri, final File downloaded, final boolean content_hit) {
        // Called for any finished download; URLs that no row is waiting for are ignored.
        View view = uri_lookup_.get(uri);
        if (view != null) {
            final Message msg = Message.obtain();
            msg.setTarget(handler_);
            msg.what = MSG_UPDATE_THUMB;
            msg.obj = view;
            msg.sendToTarget();
            // Removing the entry means a row waiting on a URL is updated once for it.
            uri_lookup_.remove(uri);
        }
    }
}
