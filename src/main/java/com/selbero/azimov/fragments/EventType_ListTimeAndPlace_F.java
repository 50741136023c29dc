/*
 * Lists the events of one index entry, each with its time and place, and scrolls to the next event
 * after now. The entry serial comes from the fragment arguments. Tapping a row opens
 * Venue_Activity with the event's venue serial. It also passes the host intent's previousPosition
 * and, under the key firstEventDate, the event serial.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.selbero.azimov.Venue_Activity;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.view.TimePlaceAdapter;

import java.util.Date;

public final class EventType_ListTimeAndPlace_F extends AzimovList_F {
  public static String TAG = "EventType_ListTimeAndPlace_F"; 

  /**
   * Stays 0 when the arguments or the key are missing.
   */
  public int serial;
  private Index index;

  public EventType_ListTimeAndPlace_F() {}

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    try{
      this.serial = getArguments().getInt("serial");
    }
    catch(NullPointerException e){
      // Missing arguments are only logged, so the list is built for serial 0.
      Logger.e(TAG, e.getMessage());
    }
    super.onActivityCreated(savedInstanceState);
  }


  @Override
  public void initDataset(){
    index = new Index(this.serial);

    // get the cursor for display
    SQLiteCursor cursor = index.events();

    CursorAdapter adapter = new TimePlaceAdapter(getActivity(), cursor, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         Event event = (Event) v.getTag();
         Intent intent = new Intent(v.getContext(), Venue_Activity.class);
         intent.putExtra("serial", event.venue_serial());
         // Defaults to 0 when the host intent has no previousPosition extra.
         int previousPosition = 0;
         if(getActivity().getIntent().getExtras().containsKey("previousPosition")){
           previousPosition = getActivity().getIntent().getExtras().getInt("previousPosition");
         }
         intent.putExtra("previousPosition", previousPosition);
         intent.putExtra("firstEventDate", event.serial());
         startActivity(intent);
      }
    });
    setListAdapter(adapter);
    
    // select the next event to occur -- from the time of execution
    // starting the cursor at the beginning
    if (cursor.getCount() > 0) {
      // The cursor starts before the first row. Each step parses column 1 as an ISO datetime, and
      // the loop stops on the first row later than now.
      while(cursor.moveToNext()){
        Date current = DateUtil.datetime_from_iso(cursor.getString(1));
        if(current.after(new Date())){
          break;
        }
      }
      // If every event is past, moveToNext leaves the position at getCount and nothing is
      // selected. For example, 3 past rows stop at 3, which equals the count. With the second row
      // in the future, the loop stops at position 1 and that row is selected.
      if(cursor.getPosition() != cursor.getCount()){
        setSelection(cursor.getPosition());
      }
    }
    if (getActivity() != null) {
      // The managing activity handles the cursor from here on. With no activity, it is closed
      // straight away.
      getActivity().startManagingCursor(cursor);
    } else {
      cursor.close();
    }
  }

}
