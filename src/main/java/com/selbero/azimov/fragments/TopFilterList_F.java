/*
 * Shows every top filter in a list, using an adapter class that can be named in the arguments and
 * otherwise TopFiltersDefaultAdapter. Either adapter receives the cursor of all top filters and
 * the host activity as OnTopFilterSelectedListener, so the activity handles selection.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.selbero.azimov.adapter.TopFiltersDefaultAdapter;
import com.selbero.azimov.interfaces.OnTopFilterSelectedListener;
import com.selbero.azimov.model.TopFilter;

import java.lang.reflect.Constructor;

public class TopFilterList_F extends AzimovList_F {

    /**
     * Argument key for a fully qualified adapter class name; the class needs a public constructor
     * taking a Context, a Cursor and an OnTopFilterSelectedListener, and must implement
     * ListAdapter.
     */
    public static final String KEY_ADAPTER_NAME = "adapterName";
    private OnTopFilterSelectedListener mListener;
    private ListAdapter mAdapter;
    private Cursor mTopFilterCursor;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The activity must implement OnTopFilterSelectedListener; set before super, whose
        // initDataset hands it to the adapter.
        mListener = (OnTopFilterSelectedListener) getActivity();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initDataset() {

        mTopFilterCursor = TopFilter.all();

        Bundle args = getArguments();

        if (args != null) {
            args.getParcelable("fake");
            String adapterClassName = args.getString(KEY_ADAPTER_NAME);

            if (adapterClassName != null) {

                // Any reflection failure, such as an unknown class, a missing constructor or a
                // type that is not a ListAdapter, is printed and leaves mAdapter null, so the
                // default adapter is used.
                try {
                    final Class<?> cl = Class.forName(adapterClassName);
                    final Constructor<?> ctor = cl.getConstructor(Context.class, Cursor.class, OnTopFilterSelectedListener.class);

                    mAdapter = (ListAdapter) ctor.newInstance(getActivity(), mTopFilterCursor, mListener);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (mAdapter == null) {
            mAdapter = new TopFiltersDefaultAdapter(getActivity(), mTopFilterCursor, mListener);
        }

        setListAdapter(mAdapter);
    }
}
