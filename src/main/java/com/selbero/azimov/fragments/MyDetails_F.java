/*
 * Builds a profile list from three parts, in call order: a details header, a bio section made of a
 * list header and an expandable text, and an actions list header. Each part is added as a plain
 * view to one MergeAdapter, which then becomes the list adapter.
 */
package com.selbero.azimov.fragments;

import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.util.ViewUtil;

/**
 * User profile page
 */
public class MyDetails_F extends AzimovList_F {
    @Override
    protected void initDataset() {
        MergeAdapter mergeAdapter = new MergeAdapter();
        addHeader(mergeAdapter);
        addDescription(mergeAdapter);
        addActionButtons(mergeAdapter);
        setListAdapter(mergeAdapter);
    }
    protected void addHeader(MergeAdapter adapter) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.details_header, null, false);
        adapter.addView(v);
    }

    protected void addDescription(MergeAdapter adapter) {
        View header = ViewUtil.makeListHeaderItem(getActivity(), R.string.bio);
        adapter.addView(header);
        String bio = "Fake text, fake text, fake text, Fake text, fake text, fake text, Fake text, fake text, fake text, Fake text, fake text, fake text ";
        View description = ViewUtil.makeExpandableTextView(getActivity(), bio, 100);
        adapter.addView(description);
    }

    /**
     * Adds only the section header; no action rows follow it.
     */
    protected void addActionButtons(MergeAdapter adapter) {
        View header = ViewUtil.makeListHeaderItem(getActivity(), R.string.actions);
        adapter.addView(header);
    }
}
