/*
 * Full-screen list showing either a fixed array of LineBarItem rows or the rows of an SQL query.
 * launchArrayList passes the items as a parcelable array, which createAdapter turns into a
 * LineBarAdapter. launchCursorList passes the SQL, its arguments and a ShowMoreCursorAdapter
 * subclass, which createAdapter instantiates by reflection and expands. In that query mode,
 * onCreateLoader runs the SQL on the app database and the loader callbacks swap the resulting
 * cursor into the adapter.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selbero.azimov.adapter.LineBarAdapter;
import com.selbero.azimov.adapter.LineBarAdapter.LineBarItem;
import com.selbero.azimov.adapter.ShowMoreCursorAdapter;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.SqlCursorLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class ShowMoreList_Activity extends Azimov_Activity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = ShowMoreList_Activity.class.getSimpleName();
    private static final String EXTRA_ITEMS = "items";
    private static final String EXTRA_SQL = "mSql";
    private static final String EXTRA_SELECTION_ARGS = "selectionArgs";
    private static final String EXTRA_ADAPTER_CLASS = "adapterClass";

    /**
     * This is static and also passed as an intent extra; the extra takes precedence, so a
     * recreated activity restores its own adapter class. launchArrayList does not reset it; the items extra
     * takes precedence instead.
     */
    private static Class<? extends ShowMoreCursorAdapter> sAdapterClass;

    private ListView mListView;

    private ListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_AzimovTheme_Light);
        setContentView(R.layout.show_more_list);

        mListView = (ListView) findViewById(android.R.id.list);
        // A hint of 0 is transparent, so rows are not drawn over a solid color while scrolling.
        mListView.setCacheColorHint(0);

        mAdapter = createAdapter();
        mListView.setAdapter(mAdapter);
    }

    private ListAdapter createAdapter() {
        ListAdapter adapter = null;
        // The presence of the items extra decides the mode; when it is set, the query extras are
        // ignored.
        final Parcelable[] items = getIntent().getParcelableArrayExtra(EXTRA_ITEMS);
        if (items != null) {
            adapter = new LineBarAdapter();
            ArrayList<LineBarItem> itemList = new ArrayList<LineBarItem>();
            for (Parcelable i : items) {
                // The extra comes back as Parcelable[], so elements are cast one by one; any
                // element that is not a LineBarItem throws ClassCastException.
                itemList.add((LineBarItem) i);
            }
            ((LineBarAdapter) adapter).setItems(itemList);
        } else {
            @SuppressWarnings("unchecked")
            Class<? extends ShowMoreCursorAdapter> intentClass =
                    (Class<? extends ShowMoreCursorAdapter>) getIntent().getSerializableExtra(EXTRA_ADAPTER_CLASS);
            if (intentClass != null) {
                sAdapterClass = intentClass;
            }
            if (sAdapterClass == null) {
                throw new IllegalStateException(
                        "wrong intent argument: itmes=null, sAdapterClasss=null");
            } else {
                try {
                    // The adapter class needs a public constructor taking a Context, since
                    // getConstructor finds only public ones; any reflection failure is logged and
                    // ends in the IllegalStateException below.
                    Constructor<? extends ShowMoreCursorAdapter> ctor = sAdapterClass.getConstructor(Context.class);
                    adapter = ctor.newInstance(this);
                    ((ShowMoreCursorAdapter) adapter).setExpanded(true);
                } catch (NoSuchMethodException e) {
                    Log.e(LOG_TAG, "failed to create adapter", e);
                } catch (InvocationTargetException e) {
                    Log.e(LOG_TAG, "failed to create adapter", e);
                } catch (InstantiationException e) {
                    Log.e(LOG_TAG, "failed to create adapter", e);
                } catch (IllegalAccessException e) {
                    Log.e(LOG_TAG, "failed to create adapter", e);
                }
                if (adapter == null) {
                    throw new IllegalStateException("adapter=null");
                } else {
                    // The loader starts only in query mode, so the callbacks below only ever run
                    // with the cursor adapter.
                    getSupportLoaderManager().initLoader(0, null, this);
                }
            }
        }
        return adapter;
    }

    /**
     * items must be non-null; an empty list still selects array mode and shows an empty list.
     */
    public static void launchArrayList(Context context, List<LineBarItem> items) {
        Intent intent = new Intent(context, ShowMoreList_Activity.class);

        intent.putExtra(EXTRA_ITEMS,
                items.toArray(new LineBarItem[0]));
        context.startActivity(intent);
    }

    public static void launchCursorList(Context context, String sql, String[] selectionArgs,
            Class<? extends ShowMoreCursorAdapter> adapterClass) {
        Intent intent = new Intent(context, ShowMoreList_Activity.class);

        intent.putExtra(EXTRA_SQL, sql);
        intent.putExtra(EXTRA_SELECTION_ARGS, selectionArgs);
        intent.putExtra(EXTRA_ADAPTER_CLASS, adapterClass);
        sAdapterClass = adapterClass;
        context.startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sql = getIntent().getStringExtra(EXTRA_SQL);
        String[] selectionArgs = getIntent().getStringArrayExtra(EXTRA_SELECTION_ARGS);
        // SQL and arguments are read from the intent on each call, so a recreated loader runs the
        // same query.
        return new SqlCursorLoader(this, Database.DB.get_sqlite_database(), sql, selectionArgs);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CursorAdapter) mAdapter).swapCursor(data);
    }

    /**
     * Swapping in null drops the adapter's reference to the cursor the loader is releasing;
     * swapCursor itself does not close the old cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter) mAdapter).swapCursor(null);
    }
}
