/*
 * Filter screen for places that builds the list from config flags and saves or clears venue
 * filters. initDataset adds a title, top-filter tabs and venue categories, and the base Filters_F
 * is given the venue category loader, type and selection through overrides. saveFilters writes
 * only what differs from the stored selection and sends one refresh broadcast if anything changed.
 * clearFilters resets to the ALL top filter with no categories and always broadcasts.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;

/**
 * Places Filters
 *
 */
public class PlacesFilters_F extends Filters_F {

    @Override
    protected void initDataset() {

        MergeAdapter mergeAdapter = new MergeAdapter();

        // header
        if (isDialog()) {
            // In a dialog the title goes on the dialog itself; otherwise it becomes the first list
            // row.
            getDialog().setTitle(R.string.placesfilters_title);
        } else {
            // header item
            View title = ViewUtil.makeListLabelItem(getActivity(), R.string.placesfilters_title, Color.BLACK, 20);
            mergeAdapter.addView(title);
        }

        // do have a top filter?
        if (Settings.getBoolean("CONFIG_filter_screen_filter_top_filter", false)) {
            initTopFilterTabs(mergeAdapter, false);
        }

        // tags
        if (Settings.getBoolean("CONFIG_filter_screen_filter_categories", false)) {
            initCategories(mergeAdapter);
        }

        // empty item
        View emptyView = ViewUtil.makeEmptyListViewItem(getActivity(), 150);
        // A blank item is added at the end of the list.
        mergeAdapter.addView(emptyView);

        // done! update adapter
        setListAdapter(mergeAdapter);
    }

    @Override
    protected SqlCursorLoader getCategoriesCursorLoader() {
        return VenueCategory.venueCategoriesCursorLoader(getActivity(), getTopFilter(), false);
    }

    @Override
    protected String getCategoriesType() {
        return "venue";
    }

    @Override
    protected ArrayList<Integer> getCategoriesSelected() {
        return VenueCategory.getSelected(getActivity());
    }

    @Override
    protected boolean haveCategoriesChanged(Context context) {
        // The lists are compared as comma-joined strings, so order counts: selections [1,2] and
        // [2,1] give "1,2" and "2,1" and count as changed.
        return !ArrayUtil.joinArrayList(this.getCategories(), ",").equals(ArrayUtil.joinArrayList(VenueCategory.getSelected(context), ","));
    }

    @Override
    public boolean haveFiltersChanged() {
        Context context = getActivity();
        // Short-circuits: categories are not compared once the top filter is known to differ.
        return haveTopFiltersChanged(context) || haveCategoriesChanged(context);
    }

    @Override
    public void saveFilters() {

        boolean mapDataChanged = false;

        // compare tabs
        Context context = getActivity();
        if (haveTopFiltersChanged(context)) {
            TopFilter.select(context, getTopFilter());
            // The class's simple name is passed along with the new top filter when the change is
            // broadcast.
            TopFilter.broadcastChange(context, getTopFilter(), getClass().getSimpleName());

            mapDataChanged = true;
        }

        // compare tags
        if (haveCategoriesChanged(context)) {
            VenueCategory.setSelected(context, this.getCategories());
            mapDataChanged = true;
        }

        // send broadcast
        if (mapDataChanged) {
            // One data broadcast covers both kinds of change.
            sendDataChangedBroadcast();
        }

    }

    @Override
    public void clearFilters() {
        Context context = getActivity();

        // Unlike saveFilters, this runs unconditionally and always broadcasts, even when nothing
        // was selected.
        TopFilter.select(context, TopFilter.ALL_serial);

        // broadcast change
        TopFilter.broadcastChange(context, TopFilter.ALL_serial, getClass().getSimpleName());

        VenueCategory.clearSelection(context);
        sendDataChangedBroadcast();
    }

    /**
     * Does the places filter have any filters set
     */
    public static boolean isPlacesFilterSet(Context context) {
        // Each kind of filter counts only when its config flag is on; selected categories with the
        // categories flag off give false.
        return (Settings.getBoolean("CONFIG_filter_screen_filter_top_filter", false) && TopFilter.getSelected(context) != TopFilter.ALL_serial) || (Settings.getBoolean("CONFIG_filter_screen_filter_categories", false) && VenueCategory.getSelected(context).size() > 0);
    }

    @Override
    public void sendDataChangedBroadcast() {
        // Sends the refresh action named after AzimovMapExtended_F.
        getActivity().sendBroadcast(new Intent("com.selbero.azimov.fragments.AzimovMapExtended_F.REFRESH_DATA_INTENT"));
    }

}
