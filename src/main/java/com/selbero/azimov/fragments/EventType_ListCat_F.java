package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.selbero.azimov.EventType_ListABC_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.view.EventCategoryAdapter;

@Deprecated
public class EventType_ListCat_F extends AzimovList_F {

  private static final String TAG = "EventType_ListCat_F";

  private Cursor cursor_cat;

  private int mCurCheckPosition = -1;
  private Object mCurCheckTag;
  private boolean mDualPane;

  public EventType_ListCat_F() {}

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // See if any events fragment exists on the right.
    View eventArea = getActivity().findViewById(R.id.layoutright);
    mDualPane = eventArea != null && eventArea.getVisibility() == View.VISIBLE;
    // If we have saved state, reload position from there
    if (savedInstanceState != null) {
      mCurCheckPosition = savedInstanceState.getInt("position", 0);
      getListView().setSelection(
          mCurCheckPosition);
      if (!mDualPane) {
        getListView().setItemChecked(
            mCurCheckPosition, true);
      }
    }
    // If we have no real events fragment, create
    // one to display whatever the currently
    // selected entry is.
    if (mDualPane) {
      // In dual-pane mode, the list view highlights
      // the selected item.
      getListView().setChoiceMode(
          ListView.CHOICE_MODE_SINGLE);
      // Make sure our UI is in the correct state and
      // show selected event
      if (cursor_cat != null && cursor_cat.getCount() > 0) {
        // Dual pane with nothing selected yet falls back to the first row so the right pane always
        // shows a category.
        if (mCurCheckPosition == -1) {
          mCurCheckPosition = 0;
        }
        Cursor cat = (Cursor) getListView()
            .getItemAtPosition(mCurCheckPosition);
        // Column 0 of the category cursor is taken as the category serial.
        int event_category_serial = cat.getInt(0);
        showEventCategories(event_category_serial);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves -1 when nothing was picked; a restore then selects and checks position -1.
    outState.putInt("position", mCurCheckPosition);
  }

  void showEventCategories(int event_category_serial) {

    if (mDualPane) {
      // We can display everything in-place with fragments.
      // Have the list highlight this item and show the data.
      getListView().setItemChecked(mCurCheckPosition, true);
      EventType_ListABC_F listeventtypes_fragment = (EventType_ListABC_F) getFragmentManager()
          .findFragmentById(R.id.layoutright);
      
      // Only replaces the right pane when it is empty or shows another category, so tapping the
      // shown category again does not rebuild it.
      if (listeventtypes_fragment == null
          || listeventtypes_fragment.getSerial() != event_category_serial) {
        // Make new fragment to show this selection.
        final EventType_ListABC_F newFragment = new EventType_ListABC_F();
        Bundle args = new Bundle();
        args.putInt("event_category_serial", event_category_serial);
        newFragment.setArguments(args);
        // Execute a transaction, replacing any existing fragment
        // with this one inside the frame.
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.layoutright, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
      }

    } else {
      // Otherwise we need to launch a new activity to display
      // the event type view
      Intent intent = new Intent(getActivity(),
          EventType_ListABC_Activity.class);
      // The key must match the one EventType_ListABC_F reads from its arguments, or the new screen
      // lists every category.
      intent.putExtra("event_category_serial", event_category_serial);
      startActivity(intent);

      // We still need to set it checked when view comes back
      getListView().setItemChecked(
          mCurCheckPosition, true);
    }
  }

  @Override
  public void initDataset() {

    int topfilter_serial = -1;
    if (Settings.getBoolean("CONFIG_enable_index_tab_top_filter",false))
    {
        topfilter_serial = TopFilter.getSelected(getActivity()); 
    }
    
    cursor_cat = EventCategory.event_categories(topfilter_serial);

    CursorAdapter adapter = new EventCategoryAdapter(getActivity(),
        cursor_cat, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mCurCheckTag = v.getTag();
            // The position is looked up from the tagged view so the checked row survives the
            // switch to another pane or activity.
            mCurCheckPosition = getListView().getPositionForView(
                getListView().findViewWithTag(mCurCheckTag));

            // Stays 0 when the tag is neither an EventCategory nor an Integer.
            int event_category_serial = 0;
            if (v.getTag() instanceof EventCategory) {
              EventCategory category = (EventCategory) v.getTag();
              event_category_serial = category.serial();
            } else if (v.getTag() instanceof Integer) {
              event_category_serial = (Integer) v.getTag();
            }
            showEventCategories(event_category_serial);
          }
        });
    setListAdapter(adapter);
    if (getActivity() != null) {
      getActivity().startManagingCursor(cursor_cat);
    } else {
      cursor_cat.close();
    }

  }
}
