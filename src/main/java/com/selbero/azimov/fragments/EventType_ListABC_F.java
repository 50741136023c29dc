/*
 * Shows the event types of one event category as a list and opens Event_Activity for the tapped
 * entry. The category serial comes from the fragment arguments in onActivityCreated. initDataset
 * builds the cursor from that serial and, when the setting is on, the selected top filter.
 * EventType_ListCat_F reads getSerial to decide whether this pane must be replaced.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.view.IndexAdapter;

public class EventType_ListABC_F extends AzimovList_F {
  private SQLiteCursor cursor_eventtype;
  /**
   * Stays -1 when no argument is given, and is passed on unchanged to Index.event_types.
   */
  private int event_category_serial = -1;

  public EventType_ListABC_F() {}

  public int getSerial() {
    return event_category_serial;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // get the argument to select an event category
    if (getArguments() != null && getArguments().containsKey("event_category_serial")) {
      // This is read before the superclass call, so the serial is already set for anything that
      // call does.
      event_category_serial = getArguments().getInt("event_category_serial");
    }
    super.onActivityCreated(savedInstanceState);
  }


  @Override
  public void initDataset() {
    // This stays -1 unless the top-filter setting is enabled.
    int topfilter_serial = -1;
    if (Settings.getBoolean("CONFIG_enable_index_tab_top_filter",false))
    {
        topfilter_serial = TopFilter.getSelected(getActivity()); 
    }
    cursor_eventtype = Index.event_types(event_category_serial,topfilter_serial );
    
    CursorAdapter adapter = new IndexAdapter(getActivity(), cursor_eventtype, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Object o = v.getTag();
        // Tags that are null or not an Index are ignored, so the tap does nothing.
        if(o != null && o instanceof Index){
          Index index = (Index) o;
          Intent intent = new Intent(getActivity(), Event_Activity.class);
          intent.putExtra("com.selbero.azimov.model.Index.KEY_SERIAL", index.serial());
          startActivity(intent);
        }
      }
    });
    setListAdapter(adapter);
    // With a host activity, the activity takes over the cursor's lifecycle; without one, the
    // cursor is closed at once.
    if (getActivity() != null) {
      getActivity().startManagingCursor(cursor_eventtype);
    } else {
      cursor_eventtype.close();
    }
  }

}
