/*
 * Lists the contents of one top filter, chosen by serial, as a merged list of its indexes followed
 * by its venue categories. The serial must be given through setSerial before the activity is
 * created, since initDataset reads it to build both cursors. Item taps are forwarded to the host
 * activity, which must implement OnIndexSelectedListener and OnVenueCategorySelectedListener.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.interfaces.HasSerial;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnVenueCategorySelectedListener;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.view.IndexWithSubtitlesAdapter;
import com.selbero.azimov.view.VenueCategoryAdapter;

public class TopFilterDetails_F extends AzimovList_F implements HasSerial {

    private ListAdapter mAdapter;
    private Cursor mTopFilterCursor;
    private long mTopFilterSerial;
    private boolean mActivityCreated;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag turns on only after super returns, so setSerial calls made up to this point
        // still take effect.
        mActivityCreated = true;
    }

    @Override
    protected void initDataset() {
        // The top filter's indexes, then its venue categories; taps go to the host activity.
        mTopFilterCursor = Index.event_types(-1, (int) mTopFilterSerial);
        final MergeAdapter adapter = new MergeAdapter();
        adapter.addAdapter(new IndexWithSubtitlesAdapter(getActivity(), mTopFilterCursor, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row's tag carries its Index; both its serial and its top filter reference
                // are passed on.
                final Index idx = (Index) v.getTag();
                ((OnIndexSelectedListener) getActivity()).onIndexSelected(idx.serial(), idx.top_filter_ref());
            }
        }, null));
        adapter.addAdapter(new VenueCategoryAdapter(getActivity(),
                VenueCategory.venueCategoriesCursor(getActivity(), (int) mTopFilterSerial, false),
                (OnVenueCategorySelectedListener) getActivity()));
        mAdapter = adapter;
        setListAdapter(mAdapter);
    }

    @Override
    public void setSerial(long topFilterSerial) {
        // Once the activity is created the serial is fixed and later calls are ignored.
        if (!mActivityCreated) {
            mTopFilterSerial = topFilterSerial;
        }
    }

    @Override
    public long getSerial() {
        return mTopFilterSerial;
    }
}
