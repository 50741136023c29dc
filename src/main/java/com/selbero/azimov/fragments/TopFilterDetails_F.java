package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.selbero.azimov.interfaces.HasSerial;

/**
 * The serial can only be set before onActivityCreated; later calls are ignored.
 */
public class TopFilterDetails_F extends AzimovList_F implements HasSerial {

    private ListAdapter mAdapter;
    private Cursor mTopFilterCursor;
    private long mTopFilterSerial;
    private boolean mActivityCreated;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityCreated = true;
    }

    @Override
    protected void initDataset() {
    }

    @Override
    public void setSerial(long topFilterSerial) {
        if (!mActivityCreated) {
            mTopFilterSerial = topFilterSerial;
        }
    }

    @Override
    public long getSerial() {
        return mTopFilterSerial;
    }
}
